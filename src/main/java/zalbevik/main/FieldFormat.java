package zalbevik.main;

/**
 * Field format describes the type of content in a field
 * and the name of the field.
 * @see FieldObject
 *
 */
public class FieldFormat {

	private int type;
	private String name;
	private int state;
	private String linkSource;

	public FieldFormat(){}

	/**
	 * n and ls must be non-null, or substring throws. The no-argument constructor leaves both
	 * null.
	 */
	public FieldFormat(String n, int t, int s, String ls){
		name = n.substring(0);
		type = t;
		state = s;
		linkSource = ls.substring(0);
	}	

	public int getState(){
		return state;
	}
	public String getName(){
		return name;
	}
	public int getType(){
		return type;
	}
	public void setState(int i){
		state = i;
	}
	/**
	 * Throws on null.
	 */
	public void setName(String s){
		name = s.substring(0);
	}
	public void setType(int i){
		type = i;
	}
	public void setLinkSource(String s){
		linkSource = s.substring(0);
	}
	public String getLinkSource(){
		return linkSource;
	}
}
