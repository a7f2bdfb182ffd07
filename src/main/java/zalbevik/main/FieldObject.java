package zalbevik.main;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Each FieldObject has a name, which describes its function.
 * It has a value, which is a piece of text string.
 * It may contain LinkObjects if it's a "WEB" field type.
 * @see FieldFormat
 *
 */
public class FieldObject {
	/**
	 * Random per instance. The importer uses it as the key for this field's offsets.
	 */
	private UUID id;	
	private int type;	
	private String value;
	private String name;
	private int state;

	//source of the field's links
	private String linkSource;

	//containing the LinkObjects for a "WEB" field
	private ArrayList<LinkObject> links;	

	public FieldObject() {
		id = UUID.randomUUID();
		state = 0;
		linkSource="";
	}
	public UUID getId(){
		return id;
	}
	public int getType(){
		return type;
	}
	public String getName(){
		return name;
	}
	public int getState(){
		return state;
	}
	public String getValue(){
		return value;
	}
	public void setType(int i){
		type = i;
	}
	public void setState(int i){
		state = i;
	}
	public void setName(String s){
		name = s.substring(0);
	}
	public void setValue(String s){
		value = s.substring(0);
	}
	public void setLinkSource(String s){
		linkSource = s.substring(0);
	}
	public String getLinkSource(){
		return linkSource;
	}

	/**
	 * Copies the list, so later changes to the caller's list do not show here.
	 */
	public void setLinks(ArrayList<LinkObject> l){
		links = new ArrayList<LinkObject> (l);
	}
	public ArrayList<LinkObject> getLinks(){
		return links;
	}
	/**
	 * links stays null until setLinks, so addLink and removeLink throw before it is called.
	 */
	public void addLink(LinkObject l){
		links.add(l);
	}
	public void removeLink(LinkObject l){
		links.remove(l);
	}
}
