package zalbevik.main;

public class LinkObject {

/**
 * Should store the linked URL, the starting position of the link in the body text,
 * and the ending position of the link in the body text
 */

private String linkURL;
private int startPos;
private int endPos;

/**
 * Leaves the URL null and both positions zero until the setters run.
 */
public LinkObject(){
	
}

public LinkObject(String l, int s, int e){
// l must not be null: substring(0) dereferences it, so a null URL throws NullPointerException.
linkURL=l.substring(0);
startPos=s;
endPos=e;
}

public void setLinkURL(String s){
	linkURL=s.substring(0);
}

public String getLinkURL(){
	return linkURL;
}

public void setStartPos(int s){
	startPos=s;
}

public int getStartPos(){
	return startPos;
}

public void setEndPos(int e){
	endPos =e;
}

public int getEndPos(){
	return endPos;
}
}
