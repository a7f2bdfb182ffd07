/*
 * Keeps one db4o object container in a static field shared by every DBHelper, opened lazily by
 * db() and dropped by close(), and does the program's database work through it. Lookups use query
 * by example: a template object whose fields are null or zero matches on the fields that are set,
 * such as an id. Updates fetch the stored instance and copy the new state onto it before storing
 * and committing. Backup and restore either copy the single database file or copy the whole
 * database and Lucene index folders; both restores close the container first so the next db()
 * reopens the restored file.
 */
package zalbevik.main;

import android.util.Log;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.EmbeddedConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.UUID;

public class DBHelper {
	/**
	 * Shared by all instances, so closing through one helper closes it for the rest.
	 */
	private static ObjectContainer oc = null;
	public static final String LOG_TAG = DBHelper.class.getName();
	
	// make sure the database directory exists
	public DBHelper() {
		Log.d(LOG_TAG, "create directory");

		File file = new File(EdgeConstants.DB_DIRECTORY);
		if (!file.exists()) {
			boolean result;
			// mkdirs also creates missing parents; a failure is only logged, and db() tries again
			// before opening.
			result = file.mkdirs();

			if (!result) {
				Log.e(LOG_TAG,
						"DB_DIRECTORY cannot be created");
			}
		}
	}

	public ObjectContainer db() {
		ObjectContainer oc;
		try {			
			// Also reopens after a close made through the container itself, which leaves the field
			// set but closed.
			if (DBHelper.oc == null || DBHelper.oc.ext().isClosed()) {
				Log.i(LOG_TAG, "oc is null, opening db file");
				// restoreZalbevik may have removed the folder since the constructor made it
				new File(EdgeConstants.DB_DIRECTORY).mkdirs();
				DBHelper.oc = Db4oEmbedded.openFile(
						dbConfig(),
						db4oDBFullPath());
			}
			oc = DBHelper.oc;
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.toString());
			oc = null;

		}
		return oc;
	}

	private EmbeddedConfiguration dbConfig() {
		EmbeddedConfiguration config = Db4oEmbedded.newConfiguration();
		// Objects load ten references deep, and the cascade settings below make storing or
		// activating one of these classes reach into the objects it holds, so storing a list also
		// saves its changed nested objects.
		config.common().activationDepth(10);
		
		config.common().objectClass(ListObject.class.getName())
				.cascadeOnUpdate(true);
		config.common().objectClass(ListObject.class.getName())
				.cascadeOnActivate(true);

		config.common().objectClass(ItemFormat.class.getName())
		.cascadeOnUpdate(true);
		config.common().objectClass(ItemFormat.class.getName())
		.cascadeOnActivate(true);
		
		config.common().objectClass(FieldFormat.class.getName())
		.cascadeOnUpdate(true);
		config.common().objectClass(FieldFormat.class.getName())
		.cascadeOnActivate(true);

		config.common().objectClass(ItemObject.class.getName())
		.cascadeOnUpdate(true);
		config.common().objectClass(ItemObject.class.getName())
		.cascadeOnActivate(true);
		
		config.common().objectClass(FieldObject.class.getName())
		.cascadeOnUpdate(true);
		config.common().objectClass(FieldObject.class.getName())
		.cascadeOnActivate(true);
		
		config.common().objectClass(ItemOffsets.class.getName())
		.cascadeOnUpdate(true);
		config.common().objectClass(ItemOffsets.class.getName())
		.cascadeOnActivate(true);
		
		config.common().objectClass(LinkObject.class.getName())
		.cascadeOnUpdate(true);
		config.common().objectClass(LinkObject.class.getName())
		.cascadeOnActivate(true);
		
		return config;
	}

	// return the full path of the database file
	public String db4oDBFullPath() {
		// The file name is appended directly, so DB_DIRECTORY has to end with a path separator.
		return EdgeConstants.DB_DIRECTORY + "edge_programming.db4o";
	}

	// close the database connection
	public void close() {
		if (oc != null) {
			oc.close();
			// Clearing the field makes the next db() call open the file again.
			oc = null;
		}
	}

	public void backup(String path) {
		// Writes a copy of the open database to path; db() opens it first if needed.
		db().ext().backup(path);
	}
	
	public void restore(String path) {
		File src = new File(path);
		// with no backup file there is nothing to restore, and the live data stays
		if (!src.exists())
			return;
		// deleteDatabase closes the container first. The next db() call opens the moved file.
		deleteDatabase();
		File dest = new File(db4oDBFullPath());
		if (!src.renameTo(dest)) {
			// rename fails across file systems: copy instead, and keep the backup if that fails
			try {
				copyFolder(src, dest);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		// After a rename the backup path is already gone and this does nothing; after a copy it
		// removes the backup.
		new File(path).delete();
	}
	
	/**
	 * Mirrors the Lucene index folder and the database folder into path + "luceneindex/" and path
	 * + "database/", so path has to end with a separator. Each old copy is deleted first so files
	 * removed since the last backup do not linger; every I/O error is printed and the next step
	 * still runs.
	 */
	public void backupZalbevik (String path)
	{
		File mainBackup = new File(EdgeConstants.DB_BACKUP_DIRECTORY);
		if (!mainBackup.exists()) {
			Log.d(LOG_TAG, "Create backup folder...");
			// mkdir makes one level only, so its parent has to exist.
			mainBackup.mkdir();
		}

		String luceneDir = EdgeConstants.LUCENE_INDEX_DIRECTORY;
		String dbDir = EdgeConstants.DB_DIRECTORY;
		String backupLuceneDir = path + "luceneindex/";
		String backupDbDir = path + "database/";
		File luceneFile = new File(luceneDir);
		File backupLuceneFile = new File(backupLuceneDir);
		if (backupLuceneFile.exists()) {
			try {
				deleteDir(backupLuceneFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (luceneFile.exists()) {
			try {
				copyFolder(luceneFile, backupLuceneFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File dbFile = new File(dbDir);
		File backupDbFile = new File(backupDbDir);
		if (backupDbFile.exists()) {
			try {
				deleteDir(backupDbFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (dbFile.exists()) {
			try {
				copyFolder(dbFile, backupDbFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces the live index and database folders with the copies under path; both live folders
	 * are deleted before either copy starts.
	 */
	public void restoreZalbevik (String path)
	{
		// with no database backup there is nothing to restore, and the live data stays
		if (!new File(path + "database/").exists())
			return;
		// Closes the container so its file can go and the next db() opens the restored one.
		deleteDatabase();
		String luceneDir = myIndexer.LUCENE_INDEX_DIRECTORY;
		String dbDir = EdgeConstants.DB_DIRECTORY;
		File luceneFile = new File(luceneDir);
		if (luceneFile.exists()) {
			try {
				deleteDir(luceneFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File dbFile = new File(dbDir);
		if (dbFile.exists()) {
			try {
				deleteDir(dbFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String backupLuceneDir = path + "luceneindex/";
		String backupDbDir = path + "database/";
		File backupLuceneFile = new File(backupLuceneDir);
		if (backupLuceneFile.exists()) {
			try {
				copyFolder(backupLuceneFile, luceneFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File backupDbFile = new File(backupDbDir);
		if (backupDbFile.exists()) {
			try {
				copyFolder(backupDbFile, dbFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes children depth first, then the directory once list() shows it empty; a child that
	 * cannot be deleted keeps its parents in place, and no error is raised for it.
	 */
	public static void deleteDir(File dir) throws IOException {
		if (dir.isDirectory()) {
			if (dir.list().length != 0) {
				String[] children = dir.list();

				for (String temp : children) {
					File fileDelete = new File(dir, temp);
					deleteDir(fileDelete);
				}

				if (dir.list().length == 0) {
					dir.delete();
				}
			} else {
				dir.delete();
			}
		} else {
			dir.delete();
		}
	}
	
	/**
	 * Copies a file or a whole tree; folders are made with mkdir one level at a time as the
	 * recursion descends, so dest's parent has to exist.
	 */
	public static void copyFolder(File src, File dest) throws IOException {

		if (src.isDirectory()) {

			// if directory not exists, create it
			if (!dest.exists()) {
				dest.mkdir();
			}

			// list all the directory contents
			String files[] = src.list();

			for (String file : files) {
				// construct the src and dest file structure
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);
				// recursive copy
				copyFolder(srcFile, destFile);
			}

		} else {
			// if file, then copy it
			// Use bytes stream to support all file types
			// both streams are closed also when a read or write fails
			try (InputStream in = new FileInputStream(src);
					OutputStream out = new FileOutputStream(dest)) {

				byte[] buffer = new byte[1024];

				int length;
				// copy the file content in bytes
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
			}
		}
	}
	
	/**
	 * Returns true only when the file existed and was deleted; the folder itself stays.
	 */
	public boolean deleteDatabase() {
		// close database files before try to delete it
		// It will allow to delete
		close();

		Log.w(LOG_TAG, "Trying to delete db4o file " + db4oDBFullPath());

		File db4oFile = new File(db4oDBFullPath());
		boolean success = false;
		if (db4oFile.exists()) {
			success = db4oFile.delete();
		} else {
			Log.i(LOG_TAG, " The DB4O file -> " + db4oDBFullPath()
					+ " cannot be deleted because it doesn't exists. ");

		}

		if (success) {
			Log.w(LOG_TAG,
					"Successfully deleted db4o file " + db4oDBFullPath());
		} else {
			Log.w(LOG_TAG, "Problem deleting db4o file " + db4oDBFullPath());
		}
		return success;
	}
	
	/**
	 * Only the list id is set in the template, so every item of that list matches.
	 */
	public ObjectSet<ItemObject> fetchItemsByListId(UUID id) {
		return db().queryByExample(
				new ItemObject(null, null, id, null, null,0));
	}	
	
	/**
	 * Matches on plugin and source name and returns the first match, or null.
	 */
	public OAuthInfoObject fetchOAuthInfoObject(String pluginName,
			String sourceName) {
		ObjectSet<OAuthInfoObject> result = db().queryByExample(
				new OAuthInfoObject(pluginName, sourceName, null, null));
		OAuthInfoObject o = null;
		if (result.hasNext()) {
			o = result.next();
		}
		return o;
	}
	
	/**
	 * Keeps one record per plugin and source: an existing one only takes the new access and
	 * refresh tokens, otherwise o itself is stored.
	 */
	public void storeOAuthInfoObject(OAuthInfoObject o)
	{
		ObjectSet<OAuthInfoObject> result = db().queryByExample(
				new OAuthInfoObject(o.getPluginName(), o.getSourceName(), null, null));
		
		if (result.hasNext()) {
			Log.d(LOG_TAG, "update OAuthInfoObject");
			OAuthInfoObject i = result.next();
			i.setAccessToken(o.getAccessToken());
			i.setRefreshToken(o.getRefreshToken());
			db().store(i);
			db().commit();
		} else {
			Log.d(LOG_TAG, "Store OAuthInfoObject");
			db().store(o);
			db().commit();
		}		
	}
	
	public void removeOAuthInfoObject(OAuthInfoObject o)
	{
		// o's own non-null fields form the template, so every record matching them is deleted; no
		// commit is made here.
		ObjectSet<OAuthInfoObject> result = db().queryByExample(o);
		while (result.hasNext()) {
			OAuthInfoObject l = result.next();
			db().delete(l);			
		}

	}
	
	public ItemObject fetchItemByItemId(UUID id) {
		ObjectSet<ItemObject> result = db().queryByExample(
				new ItemObject(id, null,
						null, null, null, 0));
		// null when no item has the id
		return result.hasNext() ? result.next() : null;
	}
	
	/**
	 * Falls back to storing o when no item has its id.
	 */
	public void updateItem(ItemObject o)
	{
		ObjectSet<ItemObject> result = db().queryByExample(
				new ItemObject(o.getItemId(), null,
						null, null, null, 0));
		if (result.hasNext()) {
			// The stored instance takes o's state, so a new instance with the id updates it
			// instead of being stored beside it.
			ItemObject i = result.next();
			i.setFormatId(o.getFormatId());
			i.setListId(o.getListId());
			i.setTitle(o.getTitle());
			i.setFields(o.getFields());
			i.setIndexOption(o.getIndexOption());
			db().store(i);
			db().commit();
		} else {
			Log.d(LOG_TAG, "Update Item Error! Store the item instead");
			db().store(o);
			db().commit();
		}
	}

	// Sets o back to its stored state, dropping the changes made to it since.
	public void refresh(Object o) {
		// Depth 10 matches the activation depth set in dbConfig.
		db().ext().refresh(o, 10);
	}

	/**
	 * Does nothing when no item has the id.
	 */
	public void deleteItem(UUID id) {
		ObjectSet<ItemObject> result = db().queryByExample(
				new ItemObject(id, null,
						null, null, null, 0));
		if(result.hasNext()) {
			ItemObject i = result.next();
			db().delete(i);
			db().commit();
		}
	}

	public void storeItemObject(ItemObject o) {
		db().store(o);
		db().commit();
	}
	
	public ObjectSet<ListObject> fetchAllLists() {
		 Log.d(LOG_TAG, "cc xxxxxx");
		// Passing the class returns every stored ListObject.
		return db().queryByExample(ListObject.class);
	}
	
	/**
	 * Removes the list, its Lucene entries, its items and its offsets table; the database
	 * deletions are committed together at the end, while the index deletions happen before that
	 * commit.
	 */
	public void deleteList(UUID id)
	{
		long t1 = System.currentTimeMillis();
		ObjectSet<ListObject> result = db().queryByExample(
				new ListObject(id, null, null, null, 0));	
		// no list with the id: nothing to delete
		if (!result.hasNext())
			return;
		ListObject l = result.next();
		db().delete(l);
		long t2 = System.currentTimeMillis();
		Log.d(LOG_TAG, "delete list:" + (t2-t1));
		myIndexer indexer = new myIndexer();
		indexer.deleteAllItems(l.getListId());
		indexer.close();
		long t3 = System.currentTimeMillis();
		Log.d(LOG_TAG, "delete indexes:" + (t3-t2));
		
		ObjectSet<ItemObject> items = db().queryByExample(
				new ItemObject(null, null, l.getListId(), null,null, 0));
		while (items.hasNext())
			db().delete(items.next());
		
		// Only the first offsets table found for the list is deleted.
		ObjectSet<ItemOffsets> table = db().queryByExample(new ItemOffsets(id, null));
		if(table.hasNext())
		{
			ItemOffsets t = table.next();
			db().delete(t);
		}
		
		long t4 = System.currentTimeMillis();
		Log.d(LOG_TAG, "delete items:" + (t4-t3));
		
		db().commit();
		
		long t5 = System.currentTimeMillis();
		Log.d(LOG_TAG, "commit:" + (t5-t4));
		
	}
	
	/**
	 * An all-null template matches every list, and each is cleaned up as in deleteList before a
	 * single commit.
	 */
	public void deleteAllLists() {
		long t1 = System.currentTimeMillis();
		ObjectSet<ListObject> result = db().queryByExample(
				new ListObject(null, null, null, null, 0));
		while (result.hasNext()) {
			ListObject l = result.next();
			db().delete(l);
			long t2 = System.currentTimeMillis();
			Log.d(LOG_TAG, "delete list:" + (t2-t1));
	
			myIndexer indexer = new myIndexer();
			indexer.deleteAllItems(l.getListId());
			indexer.close();
			long t3 = System.currentTimeMillis();
			Log.d(LOG_TAG, "delete indexes:" + (t3-t2));
			
			ObjectSet<ItemObject> items = db().queryByExample(
					new ItemObject(null, null, l.getListId(), null,null, 0));
			while (items.hasNext())
				db().delete(items.next());
			
			ObjectSet<ItemOffsets> table = db().queryByExample(new ItemOffsets(l.getListId(), null));
			if(table.hasNext())
			{
				ItemOffsets t = table.next();
				db().delete(t);
			}
		}
		db().commit();

	}

	public ListObject fetchList(UUID id) {
		ObjectSet<ListObject> result = db().queryByExample(
				new ListObject(id, null, null, null, 0));
		// null when no list has the id
		return result.hasNext() ? result.next() : null;
	}

	public void storeListObject(ListObject o) {
		db().store(o);
		db().commit();
	}
	
	/**
	 * Expects a list with o's id to be stored already.
	 */
	public void updateListObject(ListObject o) {
		ObjectSet<ListObject> result = db().queryByExample(new ListObject(o.getListId(), null, null, null, 0));
		// The stored instance takes o's state, so a new instance with the id updates it instead of
		// being stored beside it.
		ListObject l = result.next();
		// Only title, body, format suggestions and sort type are copied; the stored list keeps its
		// other fields.
		l.setTitle(o.getTitle());
		l.setBody(o.getBody());
		l.setFormatSuggestions(o.getFormatSuggestions());
		l.setSortType(o.getSortType());
		db().store(l);
		db().commit();
	}
	
	/**
	 * Keeps one offsets record per list id: an existing one takes i's table, otherwise i itself is
	 * stored.
	 */
	public void storeItemOffsets(ItemOffsets i)
	{
		ObjectSet<ItemOffsets> result = db().queryByExample(
				new ItemOffsets(i.getListId(), null));
		if (result.hasNext()) {
			ItemOffsets t = result.next();
			t.setListId(i.getListId());
			t.setTable(i.getTable());
			Log.d(LOG_TAG, "update itemoffsets! table size = " + t.getTable().size());
			db().store(t);
			db().commit();

		} else {
			Log.d(LOG_TAG, "store itemoffsets! table size = " + i.getTable().size());
			db().store(i);
			db().commit();
		}
		
		
	}
	
	public ItemOffsets fetchItemOffsets(UUID id)
	{
		ItemOffsets i = null;
		ObjectSet<ItemOffsets> result = db().queryByExample(new ItemOffsets(id, null));
		if(result.hasNext()) {
			i = result.next();
			Log.d(LOG_TAG, "ItemOffsets found, table size:" + i.getTable().size());
		}
		else {
			Log.d(LOG_TAG, "can't find ItemOffsets");
		}
		return i;
	}
	
	/**
	 * An empty Hashtable serves as the template; the first stored match is returned, or null.
	 */
	public Hashtable<String, Integer> fetchItemTitleTable()
	{
		ObjectSet<Hashtable<String, Integer>> result = db().queryByExample(new Hashtable<String, Integer>());
		return result.hasNext() ? result.next() : null;
	}
	
	public void setItemTitleTable(Hashtable<String, Integer> h)
	{
		ObjectSet<Hashtable<String, Integer>> result = db().queryByExample(new Hashtable<String, Integer>());
		
		if(result.hasNext()) {
			Hashtable<String, Integer> i = result.next();
			// a new table replaces the stored one instead of being stored beside it
			if (i != h) db().delete(i);
			// When h is the fetched instance itself, storing it again saves its changes in place.
			db().store(h);
			db().commit();
		}
		else {
			db().store(h);
			db().commit();
		}
		
	}
}
