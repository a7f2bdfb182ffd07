/*
 * Button that also holds suggestion state: text to insert, a replace flag, a replace start that
 * begins at -1, and free-form extra info, with no behaviour of its own.
 */
package zalbevik.main;

import android.content.Context;
import android.widget.Button;

public class SuggestionButton extends Button {
	private String insertText = "";
	private boolean replace = true;
	private String extraInfo = "";
	private int replaceStart = -1;
	public SuggestionButton(Context c) {
		super(c);
	}

	public String getInsertText() {
		return insertText;
	}
	public void setInsertText(String insertText) {
		// A null argument throws NullPointerException from substring.
		this.insertText = insertText.substring(0);
	}
	public boolean isReplace() {
		return replace;
	}
	public void setReplace(boolean replace) {
		this.replace = replace;
	}
	public void setExtraInfo(String s){
		extraInfo = s.substring(0);
	}
	public String getExtraInfo(){
		return extraInfo;
	}
	public int getReplaceStart(){
		return this.replaceStart;
	}
	public void setReplaceStart(int replaceStart){
		this.replaceStart = replaceStart;
	}
}
