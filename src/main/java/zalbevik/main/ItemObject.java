package zalbevik.main;

import java.util.ArrayList;
import java.util.UUID;

/**
 * ItemObject contains the real content that the user enters into the app
 * It has a UUID as itemid
 * It has a formatid which corresponds to the id of one of the format
 * suggestions of its list object
 * It has a listid, which means to which ListObject it belongs
 * It has an arraylist of FieldObject
 * 
 * @see FieldObject
 *
 */
public class ItemObject {

	private UUID itemId;	//id of this ItemObject
	private UUID formatId;	//id of the current format
	private UUID listId;	//id of list which this item belongs to
	private String title;	//title of the item
	private ArrayList<FieldObject> fo; //content for this item
	private int indexOption; //indexing option for this item

	/**
	 * f may be null. The importer passes null and sets the fields later.
	 */
	public ItemObject(UUID iid, UUID fid, UUID lid, 
			String t, ArrayList<FieldObject> f, int i){
		itemId = iid;
		formatId = fid;
		listId = lid;
		title = t;
		fo = f;
		indexOption = i;
	}

	public UUID getItemId(){
		return itemId;
	}
	public UUID getListId(){
		return listId;
	}
	public void setListId(UUID lid){
		listId = lid;
	}
	public String getTitle(){
		return title;
	}
	public void setTitle(String t){
		// Throws on null, although the constructor accepts a null title.
		title = t.substring(0);
	}
	public UUID getFormatId(){
		return formatId;
	}
	public void setFormatId(UUID id){
		formatId = id;
	}
	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public void setFields(ArrayList<FieldObject> f){
		fo = f;
	}
	public ArrayList<FieldObject> getFields(){
		return fo;
	}
	public void setIndexOption(int i){
		indexOption = i;
	}
	public int getIndexOption(){
		return indexOption;
	}
}
