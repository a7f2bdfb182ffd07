/*
 * Pairs a list id with a string table that the loader fills, keyed by field and item UUID strings,
 * with space-separated character positions in the list body.
 */
package zalbevik.main;

import java.util.Hashtable;
import java.util.UUID;

public class ItemOffsets {
	private UUID listId;
	private Hashtable<String, String> offsetTable;
	
	public ItemOffsets(UUID id, Hashtable<String, String> table){
		listId = id;
		offsetTable = table;
	}
	public void setListId(UUID id){
		listId = id;
	}
	public UUID getListId(){
		return listId;
	}
	public Hashtable<String, String> getTable(){
		return offsetTable;
	}
	public void setTable(Hashtable<String, String> t){
		offsetTable = t;
	}

}
