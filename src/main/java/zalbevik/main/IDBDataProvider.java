package zalbevik.main;

import com.db4o.ObjectSet;

import java.util.Hashtable;
import java.util.UUID;

/**
 * This provides an interface layer between DB access by the app
 *  and the underlying database
 *
 */
public interface IDBDataProvider {

	void removeOAuthInfoObject(OAuthInfoObject oauthInfoObject);

	OAuthInfoObject fetchOAuthInfoObject(String pluginName, String sourceName);

	void storeOAuthInfoObject(OAuthInfoObject object);

	void close();

	void updateItem(ItemObject item);

	/**
	 * Sets a stored object back to its stored state, as the editor's Cancel needs for the items
	 * that it changed in place.
	 */
	void refresh(Object object);

	/**
	 * Returns the items whose list id matches, as used when exporting a list.
	 */
	ObjectSet<ItemObject> fetchItemsByListId(UUID listId);

	ItemObject fetchItemByItemId(UUID itemId);

	void updateListObject(ListObject lo);

	ListObject fetchList(UUID listId);

	void storeListObject(ListObject list);

	void storeItemObject(ItemObject item);

	/**
	 * Stored per list. fetchItemOffsets finds them again by the listId they carry.
	 */
	void storeItemOffsets(ItemOffsets itemOff);

	void restore(String RestoreFileName);

	void backup(String BackupFileName);

	String db4oDBFullPath(); 

	ObjectSet<ListObject> fetchAllLists();

	void deleteList(UUID listId);

	void deleteItem(UUID itemId);

	ItemOffsets fetchItemOffsets(UUID listId);

	Hashtable<String, Integer> fetchItemTitleTable();

	void setItemTitleTable(Hashtable<String, Integer> table);

	void deleteAllLists();

	boolean deleteDatabase();

	void backupZalbevik(String BackupFolderName);

	void restoreZalbevik(String RestoreFolderName);
}
