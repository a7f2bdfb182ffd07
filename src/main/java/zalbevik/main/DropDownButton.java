/*
 * Extends Button with three temporary values, a type plus a link name and source, which callers
 * set, read and then reset together with cleanAll. The one-argument constructor and cleanAll give
 * the same starting state: type -1 and two empty strings.
 */
package zalbevik.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DropDownButton extends Button {

	private int tempType;
	private String tempLinkName;
	private String tempLinkSource;

	public DropDownButton(Context context) {
		super(context);
		tempType = -1;
		tempLinkName = "";
		tempLinkSource = "";
	}
	
	public DropDownButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTempType(int tempTypeIn) {
		this.tempType = tempTypeIn;
	}

	public int getTempType() {
		return tempType;
	}

	public void setTempLinkName(String tempLinkNameIn) {
		// Stores a copy of the string; a null argument throws NullPointerException.
		this.tempLinkName = new String(tempLinkNameIn);
	}

	public String getTempLinkName() {
		return tempLinkName;
	}

	public void setTempLinkSource(String tempLinkSourceIn) {
		this.tempLinkSource = new String(tempLinkSourceIn);
	}

	public String getTempLinkSource() {
		return tempLinkSource;
	}

	public void cleanAll() {
		tempType = -1;
		tempLinkName = "";
		tempLinkSource = "";
	}

}
