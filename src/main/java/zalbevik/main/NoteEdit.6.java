package zalbevik.main;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db4o.ObjectSet;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.UUID;

public class NoteEdit extends ZalbevikBaseActivity {
	private ListObject listObject;
	private String currentLinkSource = "";
	/**
	 * The leading 00 alpha byte makes this span draw nothing, so it only marks a range; an empty
	 * range (start == end) is what updateHintText checks for.
	 */
	private CharacterStyle current_edit_object = new BackgroundColorSpan(Color.parseColor("#0000bfff"));
	
    private SpannableStringBuilder text;
    private String textString;
    
    private EditText mTitleText;
    private EditText mBodyText;
    private TextView mHintText;
    private RelativeLayout hintButtonLayout;
    private ArrayList<ItemFormat> db_itemFormats;
    private ItemFormat hintObject;
    private int currentHintFieldIndex;
    private String hintText;
    private int mostRecentFormatIndex;
    private int currentdbHintIndex;
    
    private RelativeLayout b_layout;
    private Button b_name;
    private Button b_type;
    private String c_name;
    private int c_type;
	
	private MyApp app;
    
    Handler mHnadlerFocus = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		onFocusHandler(true);
    	}
    };
    
    
	private String getDefaultName() {
		int count = 0;
		textString = text.toString();
		if (textString.length() == 0 || mBodyText.getSelectionStart()==0) 
			count = 0;
		else {
			int pos = mBodyText.getSelectionStart();
			for (int i = pos-1; i>=0; i--) {
				if (textString.charAt(i) == "\u25c6".charAt(0))
					count++;
				if (textString.charAt(i) == '\n')
					break;
			}
		}
		
		return "Field " + (count+1);
	}
	
	private void check_buttons() {
		// Only type 9 (link) keeps currentLinkSource. Types 4 and 6 share the date icon.
		if (c_type!=9)
			currentLinkSource = "";
		if (c_type == 0) {
			b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_text));
        } else if (c_type == 1) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_number));
        } else if (c_type == 2) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_phone));
        } else if (c_type == 3) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_address));
        } else if (c_type == 4) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_date));
        } else if (c_type == 5) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_time));
        } else if (c_type == 6) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_date));
        } else if (c_type == 9) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_link));
        } else if (c_type == 8) {
			b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_email));
		} else if (c_type == 7) {
			b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_webpage));
		}
		
		b_name.setText(c_name);

		RelativeLayout.LayoutParams l=(RelativeLayout.LayoutParams)b_layout.getLayoutParams();
        int top=l.topMargin;
        Log.d("NoteEdit", "a = " + l.leftMargin + ", b=" + (c_name.length()*8+22));
        // keep the label button inside the 700px wide area
        if ((l.leftMargin+(c_name.length()*8+22))>= 700) {
        	Log.d("NoteEdit", "in adjust layout. a+b later = " + (678-c_name.length()*8));
        	l.setMargins(700-(c_name.length()*8+22), top, 0, 0);
        	b_layout.setLayoutParams(l);
        }
		
	}

	
	/**
	 * Needs textString to be current. totalFields is the number of markers on the cursor's line
	 * and indexes the next format field to suggest.
	 */
	private void updateHintText() {
		if (db_itemFormats.size()==0)
			return;
		if (hintObject!=null && currentHintFieldIndex!=-1 && hintText!=null) {
			int[] line_bound = getLineBound(mBodyText.getSelectionStart());
			int totalFields = 0;
			for (int i=line_bound[1]-1; i>=0; i--) {
				if (textString.charAt(i) == "\u25c6".charAt(0)) {
					totalFields++;
				}
				if (textString.charAt(i) == '\n') {
					break;
				}
			}
			Log.d("NoteEdit", "updateHintText: totalFields=" + totalFields + ", currentHintFieldIndex=" + currentHintFieldIndex);
			if (totalFields<hintObject.getFormatArray().size()) {
				Log.d("NoteEdit", mBodyText.getSelectionStart() + ", " + textString.length());
				// True when the cursor is on an empty line: the text is empty, the cursor sits
				// before a leading newline, after a trailing newline, or between two newlines.
				if ((textString.length() == 0 && mBodyText.getSelectionStart()==0) ||
						(textString.length() > 0 && (
								mBodyText.getSelectionStart()==0 && textString.charAt(mBodyText.getSelectionStart())=='\n' || 
								mBodyText.getSelectionStart()==textString.length() && textString.charAt(mBodyText.getSelectionStart()-1)=='\n' || 
								mBodyText.getSelectionStart()>0 && mBodyText.getSelectionStart()<textString.length() && 
									textString.charAt(mBodyText.getSelectionStart())=='\n' && textString.charAt(mBodyText.getSelectionStart()-1)=='\n'))) {
					hintButtonLayout.setVisibility(View.VISIBLE);
				} else {
					hintButtonLayout.setVisibility(View.GONE);
				}
				String s = "";
				s += textString.substring(line_bound[0], line_bound[1]);
				if (s.length()>0 && s.charAt(s.length()-1)=='\n')
					s = s.substring(0, s.length()-1);
				
				// The name of the field being typed is appended only when the cursor is at a line
				// end and the edit marker span is empty.
				if ((mBodyText.getSelectionStart() == textString.length() || mBodyText.getSelectionStart()<textString.length() && textString.charAt(mBodyText.getSelectionStart()) == '\n') 
						&& text.getSpanStart(current_edit_object) == text.getSpanEnd(current_edit_object)) {
					s += hintObject.getFormatArray().get(totalFields).getName();
				}
				
				for (int i=totalFields+1; i<hintObject.getFormatArray().size(); i++) {
					s+= " \u25c6 " + hintObject.getFormatArray().get(i).getName();
				}
				
				SpannableString sp = new SpannableString(s);
				// The bullet is added only when the line runs to the end of the text.
				if (line_bound[1] == textString.length()) {
					BulletSpan bulletSpan = new BulletSpan(10);
					sp.setSpan(bulletSpan, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				mHintText.setText(sp);
				hintText = s;
			} else {
				mHintText.setText("");
			}
			
		} else if (hintObject==null && currentHintFieldIndex!=-1) {
			if ((textString.length() == 0 && mBodyText.getSelectionStart()==0) ||
					(textString.length() > 0 && (
							mBodyText.getSelectionStart()==0 && textString.charAt(mBodyText.getSelectionStart())=='\n' || 
							mBodyText.getSelectionStart()==textString.length() && textString.charAt(mBodyText.getSelectionStart()-1)=='\n' || 
							mBodyText.getSelectionStart()>0 && mBodyText.getSelectionStart()<textString.length() && 
								textString.charAt(mBodyText.getSelectionStart())=='\n' && textString.charAt(mBodyText.getSelectionStart()-1)=='\n'))) {
				hintButtonLayout.setVisibility(View.VISIBLE);
			} else {
				hintButtonLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	
	/**
	 * Setting currentHintFieldIndex to -1 disables both branches of updateHintText.
	 */
	private void hideHint() {
		mHintText.setText("");
		mHintText.setVisibility(View.GONE);
		hintButtonLayout.setVisibility(View.GONE);
		currentHintFieldIndex = -1;
		hintObject = null;
		hintText = null;
	}
	
	/**
	 * Index 0 with a null hintObject makes updateHintText only toggle the hint button.
	 */
	private void blankHint() {
		SpannableString s = new SpannableString(" ");
		BulletSpan bulletSpan = new BulletSpan(10);
		s.setSpan(bulletSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mHintText.setText(s);
		currentHintFieldIndex = 0;
		hintObject = null;
		hintText = null;
	}
	
	/**
	 * The hint is shown only on an empty line and only if the list has format suggestions.
	 * Out-of-range stored indexes fall back to 0.
	 */
	private void showHint() {
		if (db_itemFormats.size()>0 &&
				((textString.length() == 0 && mBodyText.getSelectionStart()==0) ||
				(textString.length() > 0 && (
						mBodyText.getSelectionStart()==0 && textString.charAt(mBodyText.getSelectionStart())=='\n' || 
						mBodyText.getSelectionStart()==textString.length() && textString.charAt(mBodyText.getSelectionStart()-1)=='\n' || 
						mBodyText.getSelectionStart()>0 && mBodyText.getSelectionStart()<textString.length() && 
							textString.charAt(mBodyText.getSelectionStart())=='\n' && textString.charAt(mBodyText.getSelectionStart()-1)=='\n')))) {
			if (mostRecentFormatIndex>=db_itemFormats.size() || mostRecentFormatIndex<0) {
				Log.e("NoteEdit", "showHint: mostRecentFormatIndex has value " + mostRecentFormatIndex + ", modify it to 0");
				mostRecentFormatIndex=0;
			}
			hintObject = db_itemFormats.get(mostRecentFormatIndex);
			currentdbHintIndex = mostRecentFormatIndex;
			hintText = "";
			for (int i=0; i<hintObject.getFormatArray().size(); i++) {
				hintText+=hintObject.getFormatArray().get(i).getName();
				if (i!=hintObject.getFormatArray().size()-1)
					hintText += " \u25c6 ";
			}
			Log.d("NoteEdit", "showhint: hintText="+hintText);
			currentHintFieldIndex = 0;
			
			SpannableString sp = new SpannableString(hintText);
			if (mBodyText.getSelectionStart() == textString.length()) {
				BulletSpan bulletSpan = new BulletSpan(10);
				sp.setSpan(bulletSpan, 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			int x = getHintX(mBodyText, mBodyText.getSelectionStart());
			int y = getHintY(mBodyText, mBodyText.getSelectionStart());
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.setMargins(x, y, 0, 0);
			mHintText.setLayoutParams(params1);
			mHintText.setText(sp);
			mHintText.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The hint button sits 620 px right of the hint and 4 px higher.
			params.setMargins(x+620, y-4, 0, 0);
			hintButtonLayout.setLayoutParams(params);
			hintButtonLayout.setVisibility(View.VISIBLE);
		} else 
			hideHint();
	}
	
	
	/**
	 * Returns -1 when the layout is not ready, because the exception is caught. The result is
	 * offset 20 px right of the cursor.
	 */
	private int getLabelX(EditText e, int pos) {
		int ret = -1;
		try {
			Layout layout = e.getLayout();
			float x = layout.getPrimaryHorizontal(pos);
			ret = (int) x + 20;
		} catch (Exception e1) {
			Log.d("getCursorX", e1.toString());
		}
		return ret;
	}
	
	private int getLabelY(EditText e, int pos) {
		int ret = -1;
		try {
			Layout layout = e.getLayout();
			int line = layout.getLineForOffset(pos);
		    int baseline = layout.getLineBaseline(line);
		    int ascent = layout.getLineAscent(line);
		    int y = baseline+ascent;
		    // This places the label 148 px below the top of the cursor's line.
		    ret = y + 148;
		} catch (Exception e1) {
			Log.d("getCursorY", e1.toString());
		}
		return ret;
	}
	
	private int getHintX(EditText e, int pos) {
		int ret = -1;
		try {
			Layout layout = e.getLayout();
			float x = layout.getPrimaryHorizontal(pos);
			ret = (int) x;
		} catch (Exception e1) {
			Log.d("getCursorX", e1.toString());
		}
		return ret;
	}
	
	private int getHintY(EditText e, int pos) {
		int ret = -1;
		try {
			Layout layout = e.getLayout();
			int line = layout.getLineForOffset(pos);
		    int baseline = layout.getLineBaseline(line);
		    int ascent = layout.getLineAscent(line);
		    // The ascent is negative, so baseline + ascent is the top of the line.
		    int y = baseline+ascent;
		    ret = y;
		} catch (Exception e1) {
			Log.d("getCursorY", e1.toString());
		}
		return ret;
	}
	
	
	/**
	 * v must be a SuggestionButton. Nothing happens unless the body has focus. Replace mode swaps
	 * the text from replaceStart to the cursor and then adds a space, and a replaceStart of -1
	 * inserts nothing.
	 */
	private void insertTextToEditView(View v) {
		SuggestionButton b = (SuggestionButton)v;

		if (mBodyText.isFocused()) {
			if (b.isReplace()) {
				if (b.getReplaceStart() == -1) {
					Log.e("NoteEdit", "inserTextToEditView: replaceStart = -1 for " + b.getInsertText());
				} else {
					mBodyText.getText().replace(b.getReplaceStart(), mBodyText.getSelectionStart(), b.getInsertText());
					mBodyText.getText().insert(mBodyText.getSelectionStart(), " ");
				}
			} else {
				mBodyText.getText().insert(mBodyText.getSelectionStart(), b.getInsertText());
			}
		}
	}
	
	private void populateFields(String lstId, String status, String itemId) {
		if (lstId != null) {
			long t1 = System.currentTimeMillis();
			listObject = dbProxy.fetchList(UUID.fromString(lstId));
			long t2 = System.currentTimeMillis();
			Log.d("TIME", "fetchList:" + (t2-t1));
			mTitleText.setText(listObject.getTitle());
			// When adding, the body is made to end in '\n' so the new item starts on a fresh line.
			if (status.equals("Add an item")) {
				if (listObject.getBody().charAt(listObject.getBody().length()-1)=='\n') 
					text = new SpannableStringBuilder(listObject.getBody());
				else 
					text = new SpannableStringBuilder(listObject.getBody() + "\n");
			} else {
				text = new SpannableStringBuilder(listObject.getBody());
			}
			textString = text.toString();
			long t3 = System.currentTimeMillis();
			Log.d("TIME", "setTitleText and getBodyText:"+(t3-t2));
			
			//处理items
			if (!lstId.equals(app.appListId.toString())) {
				app.appListId = UUID.fromString(lstId);
				app.appItems.clear();
				ObjectSet<ItemObject> results = dbProxy.fetchItemsByListId(app.appListId);
				while (results.hasNext())
					app.appItems.add(results.next());
				app.appItemOffsets = dbProxy.fetchItemOffsets(app.appListId);
			}
			long tt3 = System.currentTimeMillis();
			Log.d("TIME", "fetch items:"+(tt3-t3));
			Log.d("NoteEdit", "item size="+app.appItems.size());
			for (int i=0; i<app.appItems.size(); i++) {
				// The offsets entry for an item is "start end fieldKey1 fieldKey2 ..." and each
				// field key looks up its own "start end" entry. If a token is missing, that offset
				// stays 0.
				String s = app.appItemOffsets.getTable().get(app.appItems.get(i).getItemId().toString());
				StringTokenizer st = new StringTokenizer(s);
				int[] offsets = new int[2];
				for (int k=0; k<offsets.length; k++) 
					if (st.hasMoreTokens()) {
						offsets[k] = Integer.parseInt(st.nextToken());
					}
				BulletSpan bulletSpan = new BulletSpan(10, Color.parseColor("#FF681F"));
				text.setSpan(bulletSpan, offsets[0], offsets[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(app.appItems.get(i), offsets[0], offsets[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				//处理fieldtags
				for (int j=0; j<app.appItems.get(i).getFields().size(); j++) {
					// This continues the tokenizer used for the item offsets, so the j-th field
					// key is the (j+3)-th token of the item's entry.
					String fs = app.appItemOffsets.getTable().get(st.nextToken());
					StringTokenizer fst = new StringTokenizer(fs);
					int[] foffsets = new int[2];
					foffsets[0]= Integer.parseInt(fst.nextToken());
					foffsets[1]= Integer.parseInt(fst.nextToken());
					text.setSpan(app.appItems.get(i).getFields().get(j), foffsets[0], foffsets[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (((FieldObject)app.appItems.get(i).getFields().get(j)).getType() == 9) {
						for (int k=0; k<((FieldObject)app.appItems.get(i).getFields().get(j)).getLinks().size(); k++) {
							// Link positions are stored relative to the field start. For example,
							// a field at 40 with a link at 3..8 is spanned at 43..48.
							text.setSpan(((FieldObject)app.appItems.get(i).getFields().get(j)).getLinks().get(k), 
									foffsets[0]+((LinkObject)((FieldObject)app.appItems.get(i).getFields().get(j)).getLinks().get(k)).getStartPos(), 
									foffsets[0]+((LinkObject)((FieldObject)app.appItems.get(i).getFields().get(j)).getLinks().get(k)).getEndPos(), 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							text.setSpan(new UnderlineSpan(), 
									foffsets[0]+((LinkObject)((FieldObject)app.appItems.get(i).getFields().get(j)).getLinks().get(k)).getStartPos(), 
									foffsets[0]+((LinkObject)((FieldObject)app.appItems.get(i).getFields().get(j)).getLinks().get(k)).getEndPos(), 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					// The separator after every field except the last is coloured. It sits either
					// one character past the field end, after a space, or right at the field end.
					if (j < app.appItems.get(i).getFields().size()-1) {
						if (textString.substring(foffsets[1]+1, foffsets[1]+2).equals("\u25c6")) {
							text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), 
									foffsets[1]+1, 
									foffsets[1]+2, 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (textString.substring(foffsets[1], foffsets[1]+1).equals("\u25c6")) {
							text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), 
									foffsets[1], 
									foffsets[1]+1, 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
			long t4 = System.currentTimeMillis();
			Log.d("TIME", "update Tags:"+(t4-t3));
			// This is set only after all spans are attached, so the view receives the fully
			// spanned text in one call.
			mBodyText.setText(text);
			long t5 = System.currentTimeMillis();
			Log.d("TIME", "setText:"+(t5-t4));
			db_itemFormats = listObject.getFormatSuggestions();
			Log.d("NoteEdit", "db_itemFormats.size: "+db_itemFormats.size());

			if (status.equals("Add an item")) {
				Log.d("NoteEdit", "requestFocus");
				mBodyText.requestFocus();
				mBodyText.setSelection(textString.length());
				
				// wait until the body text has a layout, then run the focus handler
				new Thread(new Runnable() {
					public void run() {
						while (mBodyText.getLayout()==null) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mHnadlerFocus.sendMessage(mHnadlerFocus.obtainMessage());
					}
				}).start();
			} else if (status.equals("Edit an item")) {
				Log.d("NoteEdit", "itemId = "+itemId);
				String s = app.appItemOffsets.getTable().get(itemId);
				// The second token is the item's end offset. The cursor is placed there and
				// clamped into [0, text length].
				int pos = Integer.parseInt(s.split(" ")[1]);
				if (pos<0) pos=0;
				if (pos>textString.length()) pos=textString.length();
				mBodyText.requestFocus();
				mBodyText.setSelection(pos);
				
				new Thread(new Runnable() {
					public void run() {
						while (mBodyText.getLayout()==null) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mHnadlerFocus.sendMessage(mHnadlerFocus.obtainMessage());
					}
				}).start();
			} 
		} else {
			// With no list id, the editor starts empty and has no format suggestions.
			listObject = null;
			db_itemFormats = new ArrayList<ItemFormat>();
			text = new SpannableStringBuilder("");
		}

	}
}
