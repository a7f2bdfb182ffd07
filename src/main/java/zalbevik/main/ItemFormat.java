package zalbevik.main;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A format suggestion for each item, containing
 * an array of FieldFormats
 * Each item format has an id, which stands for the format itself,
 * and a count number.
 * @see ListObject
 * @see FieldFormat
 */
public class ItemFormat {
	private UUID itemFormatId;
	private ArrayList<FieldFormat> formats;
	private int count;

	public ItemFormat(){
		itemFormatId = UUID.randomUUID();
		formats = new ArrayList<FieldFormat>();
		count = 0;
	}
	public UUID getItemFormatId() {
		return itemFormatId;
	}
	public void setItemFormatId(UUID id) {
		itemFormatId = id;
	}
	public void addFormat(FieldFormat f){
		formats.add(f);
	}
	public void removeFormat(FieldFormat f){
		formats.remove(f);
	}
	public int getCount(){
		return count;
	}
	/**
	 * Not tied to addFormat. The importer calls both per field, so count matches the format array
	 * only when callers pair them.
	 */
	public void addCount(){
		count ++;
	}
	public void substractCount(){
		count --;
	}
	/**
	 * Returns the live list, and callers edit field formats through it.
	 */
	public ArrayList<FieldFormat> getFormatArray(){
		return formats;
	}

}
