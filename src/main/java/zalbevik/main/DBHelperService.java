/*
 * Runs a bound Android service that owns a single DBHelper for its lifetime and gives clients a
 * Binder that forwards each data call to it. onCreate builds the helper and the binder, onBind
 * returns that binder, and onDestroy closes the helper. Every bound client therefore shares one
 * helper instance, so a close, delete or restore issued through one client's binder acts on the
 * data all clients see. Items, lists, OAuth entries, item offsets and the item title table all
 * pass through the same IDBDataProvider methods.
 */
package zalbevik.main;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.db4o.ObjectSet;

import java.util.Hashtable;
import java.util.UUID;

public class DBHelperService extends Service {
	/**
	 * Uses the fully qualified class name as the logcat tag for this service's lifecycle messages.
	 */
	public static final String LOG_TAG = DBHelperService.class.getName();

	/**
	 * Created in onCreate and closed in onDestroy; the inner binder reaches it through the outer
	 * instance, so it is the only store object behind every binder call.
	 */
	private DBHelper helper;
	
	//Binder object
	protected DBHelperServiceBinder binder;

	@Override
	public void onCreate() {
		// The helper and the binder are both created here, before onBind can run, because every
		// binder method dereferences the helper.
		super.onCreate();
		//initialise helper
		helper = new DBHelper();
		//create Binder
		binder = new DBHelperServiceBinder();
		Log.d(LOG_TAG, "Created service");
	}

	@Override
	public void onDestroy() {
		// Closes the helper when the service is torn down, releasing the store that every binder
		// method uses.
		super.onDestroy();
		//close helper
		helper.close();
		Log.d(LOG_TAG, "Destroyed service");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "On bind called");
		// Rebuilds the binder if the field is null, so onBind never returns null; on a normal
		// start onCreate has already built it.
		if(binder == null) {
			binder = new DBHelperServiceBinder();
		}
		return this.binder;
	}
	
	/**
	 * Binder is a proxy for all helper's methods
	 */
	public class DBHelperServiceBinder extends Binder implements IDBDataProvider {

		@Override
		public String db4oDBFullPath() {
			// DBHelperService.this reaches the enclosing service, so each binder call uses
			// whatever helper that service currently holds.
			return DBHelperService.this.helper.db4oDBFullPath();
		}

		@Override
		public boolean deleteDatabase() {
			return DBHelperService.this.helper.deleteDatabase();
		}

		@Override
		public void close() {
			// Closes the helper shared by the whole service, not a handle private to one client.
			DBHelperService.this.helper.close();
		}

		@Override
		public void backup(String absPathOutputFile) {
			DBHelperService.this.helper.backup(absPathOutputFile);
		}

		@Override
		public void restore(String absPathInputFile) {
			DBHelperService.this.helper.restore(absPathInputFile);
		}

		@Override
		public void restoreZalbevik(String absPathInputFolder) {
			DBHelperService.this.helper.restoreZalbevik(absPathInputFolder);
		}

		@Override
		public void backupZalbevik(String absPathOutputFolder) {
			DBHelperService.this.helper.backupZalbevik(absPathOutputFolder);
		}

		@Override
		public ObjectSet<ItemObject> fetchItemsByListId(UUID listid) {
			return DBHelperService.this.helper.fetchItemsByListId(listid);
		}

		@Override
		public ItemObject fetchItemByItemId(UUID itemid) {
			return DBHelperService.this.helper.fetchItemByItemId(itemid);
		}

		@Override
		public void storeItemObject(ItemObject item) {
			DBHelperService.this.helper.storeItemObject(item);
		}

		@Override
		public void updateItem(ItemObject item) {
			DBHelperService.this.helper.updateItem(item);
		}

		@Override
		public void refresh(Object o) {
			DBHelperService.this.helper.refresh(o);
		}

		@Override
		public void deleteItem(UUID id) {
			DBHelperService.this.helper.deleteItem(id);
		}

		@Override
		public OAuthInfoObject fetchOAuthInfoObject(String pluginName, String sourceName) {
			return DBHelperService.this.helper.fetchOAuthInfoObject(pluginName, sourceName); 
		}
		
		@Override
		public void storeOAuthInfoObject(OAuthInfoObject InfoObject) {
			DBHelperService.this.helper.storeOAuthInfoObject(InfoObject);
		}
		
		@Override
		public void removeOAuthInfoObject(OAuthInfoObject InfoObject) {
			DBHelperService.this.helper.removeOAuthInfoObject(InfoObject);
		}

		@Override
		public ObjectSet<ListObject> fetchAllLists() {
			return DBHelperService.this.helper.fetchAllLists();
		}

		@Override
		public void deleteList(UUID id) {
			DBHelperService.this.helper.deleteList(id);
		}

		@Override
		public void deleteAllLists() {
			DBHelperService.this.helper.deleteAllLists();
		}

		@Override
		public ListObject fetchList(UUID listId) {
			return DBHelperService.this.helper.fetchList(listId);
		}
		
		@Override
		public void storeListObject(ListObject list) {
			DBHelperService.this.helper.storeListObject(list);
		}
		
		@Override
		public void updateListObject(ListObject list) {
			DBHelperService.this.helper.updateListObject(list);
		}

		@Override
		public void storeItemOffsets(ItemOffsets offsets) {
			DBHelperService.this.helper.storeItemOffsets(offsets);
		}

		@Override
		public ItemOffsets fetchItemOffsets(UUID listId) {
			return DBHelperService.this.helper.fetchItemOffsets(listId);
		}

		@Override
		public Hashtable<String, Integer> fetchItemTitleTable() {
			return DBHelperService.this.helper.fetchItemTitleTable();
		}

		@Override
		public void setItemTitleTable(Hashtable<String, Integer> h) {
			DBHelperService.this.helper.setItemTitleTable(h);
		}
		
	}
}
