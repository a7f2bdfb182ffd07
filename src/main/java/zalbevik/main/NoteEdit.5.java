package zalbevik.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.db4o.ObjectSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class NoteEdit extends ZalbevikBaseActivity {
	private Context context;
    
    private AlertDialog.Builder builder_type;
    private AlertDialog.Builder builder_linkSource;
    private EditText mBodyText;
    private SpannableStringBuilder text; 
    private String textString;
    private ItemFormat hintObject;
    
	private ArrayList<RESTConnector> plugins;
	private ArrayList<ItemFormat> db_itemFormats;
    
    /**
     * The alpha byte is 00, so this span marks the edited range without visibly tinting it.
     */
    private CharacterStyle current_edit_object = new BackgroundColorSpan(Color.parseColor("#0000bfff")); 
    private int c_type, c_state;//type & state
    private String c_name, currentLinkSource = "";//fieldName
    private boolean justJump = false;
    private int suggesterBegin;
    
    
	public boolean isAddress(String s) {
		String[] type=ACDictionary.roadNames;
		for (int i = 0; i < type.length; i++) {
			// Matches a number, whitespace, one or more whitespace-terminated words, then a road
			// name from ACDictionary.roadNames, with the road name matched case-insensitively. For
			// example, "12 Main Street" matches. Road names are spliced in unescaped, so they are
			// read as regex syntax.
			if(s.matches("((.)*(\\s)*)([0-9])+(\\s)((.)*(\\s))+(?i)("+type[i]+")(.)*")){
				Log.d("isAddress","true");
				return true;
			}
		}
		return false;
	}
	public boolean isDateAndTime(String s) {
		Log.d("NoteEdit", "date and time: "+s);
		// Month/day, a comma, then an hour. With minutes, am/pm is optional ("3/14, 9:30pm");
		// without minutes it is required ("3/14,9 am"). Only one trailing whitespace is allowed.
		if(s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])(\\s)?,(\\s)?(1[012]|0?[1-9]):[0-5][0-9](\\s)?(?i)(am|pm)?(\\s)?")||
				s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])(\\s)?,(\\s)?(1[012]|0?[1-9])(\\s)?(?i)(am|pm)(\\s)?")){
			return true;
		}
		return false;
	}
	public boolean isTime(String s) {
		// Accepts 12-hour "h:mm" with optional am/pm, 24-hour "H:mm", or a bare hour that must
		// carry am/pm ("9pm").
		if(s.matches("(1[012]|0?[1-9]):[0-5][0-9](\\s)?(?i)(am|pm)?(\\s)?")||
				s.matches("([01]?[0-9]|2[0-3]):[0-5][0-9](\\s)?")||
				s.matches("(1[012]|0?[1-9])(\\s)?(?i)(am|pm)(\\s)?")){
			return true;
		}
		return false;
	}
	public boolean isDate(String s) {
		// Day-first and month-first forms are both accepted, so "5/6/2020" is true regardless of
		// which order was meant; callers get no order back.
		if(s.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/(\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/((19|20)\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/(\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])(\\s)?")||
				s.matches("(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])-((19|20)\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])(\\s)?")||
				s.matches("(\\s)?((19|20)\\d\\d)-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])(\\s)?")||
				s.matches("((Jan.)|(Feb.)|(Mar.)|(Apr.)|(May)|(Jun.)|(Jul.)|(Aug.)|(Sep.)|(Oct.)|(Nov.)|(Dec.)|(January)|(Feburary)|(March)|(April)|(June)|(July)|(August)|(September)|(October)|(November)|(December))(\\s)?")||
				s.matches("((Jan.)|(Feb.)|(Mar.)|(Apr.)|(May)|(Jun.)|(Jul.)|(Aug.)|(Sep.)|(Oct.)|(Nov.)|(Dec.)|(January)|(Feburary)|(March)|(April)|(June)|(July)|(August)|(September)|(October)|(November)|(December))(\\s)(([1-3]?1(st)?)|([1-2]?2(nd)?)|([1-2]?3(rd)?)|([1-3]0(th)?)|([1-2]?[4-9](th)?))(\\s)?")||
				s.matches("((Mon.)|(Tue.)|(Wed.)|(Thu.)|(Fri.)|(Sat.)|(Sun.)|(Monday)|(Tuesday)|(Wednesday)|(Thursday)|(Friday)|(Saturday)|(Sunday))(\\s)?")){	
			return true;
		}		
		return false;
	}

	public boolean isPhone(String s){
		// Ten digits in 3-3-4 groups, with optional parentheses, spaces, dots or dashes. The first
		// two groups must start with 2-9; for example "(212) 555-1234" matches.
		String regexStr = "(?:(?:(\\s*\\(?([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])\\s*)|([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]))\\)?\\s*(?:[.-]\\s*)?)([2-9]1[02-9]|[2-9][02-9]1|[2-9][02-9]{2})\\s*(?:[.-]\\s*)?([0-9]{4})(\\s)?";
		if(s.matches(regexStr)){
			return true;
		}
		return false;
	}
	/**
	 * Anything Double.parseDouble accepts counts, including "NaN", "Infinity", "1e5" and
	 * surrounding whitespace. A null argument throws rather than returning false.
	 */
	public boolean isNumeric(String s){  
	    try{  
	        double d = Double.parseDouble(s);  
	    }catch(NumberFormatException nfe){  
	        return false;  
	    }  
	    return true;  
	}  
  
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
 
        switch(id) {
        case 0: {
            AlertDialog.Builder builder;
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.popup_textbox, null);
            final DropDownButton b = ((DropDownButton) textEntryView.findViewById(R.id.type_dropdown_button));
            final AutoCompleteTextView t = ((AutoCompleteTextView) textEntryView.findViewById(R.id.name_textbox));
            final MyCheckBox c = (MyCheckBox)textEntryView.findViewById(R.id.chkFormat);

            
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// The array index doubles as the stored type code, so c_type and getType()
                	// values must stay in 0..9, with 9 meaning Link.
                	CharSequence[] items = {"Text", "Number", "Phone", "Address", "Date", "Time", "Date and Time", "Website", "Email", "Link"};
                	builder_type.setSingleChoiceItems(items, b.getTempType(), new DialogInterface.OnClickListener() {   
                		public void onClick(DialogInterface dialog, int item) {
                    		int i;
                    		b.setTempType(item);
                    		if(item == 9){
                    			ObjectSet<ListObject> allList = dbProxy.fetchAllLists();
                    			// Slots are laid out as lists, then one "People" entry, then
                    			// plugins. For example, 3 lists and 2 plugins give 6 slots: People
                    			// at 3 and plugins at 4 and 5.
                    			String[] linkIds = new String[allList.size() + 1 + plugins.size()];
                    			String[] titles = new String[allList.size() + 1 + plugins.size()];
                    			int currentSource = -1;
                    			if(allList.size() > 0){
                    				for(i = 0; i < allList.size(); i++){
                    					ListObject l = allList.get(i);
                    					if(l.getTitle() == null || l.getTitle().equals("")){
                    						titles[i] = "(No title)";
                    					}else{
                    						titles[i] = l.getTitle();
                    					}
                    					linkIds[i] = l.getListId().toString();
                    					if(currentSource!=-1 && b.getTempLinkSource().equals(linkIds[i])){
                    						currentSource = i;
                    					}
                    				}
                    			}
                    			titles[allList.size()] = "Android People";
                    			linkIds[allList.size()] = "People";
                    			if(currentSource!=-1 && b.getTempLinkSource().equals(linkIds[allList.size()])){
                					currentSource = allList.size();
                				}
                    			for(i = 0; i < plugins.size(); i++){
                					titles[allList.size() + 1 + i] = plugins.get(i).sourceName;
                					linkIds[allList.size() + 1 + i] = plugins.get(i).sourceName;
	                				if(currentSource!=-1 && b.getTempLinkSource().equals(linkIds[allList.size() + 2 + i])){
	                					currentSource = allList.size() + 1 + i;
	                				}
                    			}
                				builder_linkSource.setTitle("Link to...");
                				builder_linkSource.setSingleChoiceItems(titles, currentSource, new DialogInterface.OnClickListener() {
                					public void onClick(DialogInterface dialog, int item) {
                						//is link
                						b.setTempLinkSource(linkIds[item]);
                						b.setTempLinkName(titles[item]);
                						b.setText("Link: " + titles[item]);
                						if(titles[item] != "Android People"){
                							boolean isPlugin = false;
                							for(int i = 0; i < plugins.size(); i++){
                								if(linkIds[item].equals(plugins.get(i).sourceName)){
                									t.setText(plugins.get(i).sourceDes);
                									isPlugin = true;
                									break;
                								}
                							}
                							if(isPlugin == false){
		                						if(((ListObject)allList.get(item)).getFormatSuggestions().get(0) != null)
		                							t.setText(((ItemFormat)((ListObject)allList.get(item)).getFormatSuggestions().get(0)).getFormatArray().get(0).getName());
		                						else
		                							t.setText(titles[item]);
                							}
                						} else{
                							//isPerson
                							t.setText("Name");
                						}
                				    	//update textview list
                				    	ArrayList<String> suggestions = new ArrayList<String>();
                				    	for(int i = 0; i < NoteEdit.this.db_itemFormats.size(); i++){
                				    		for(int j = 0; j < NoteEdit.this.db_itemFormats.get(i).getFormatArray().size(); j++){
                				    			if(b.getTempType() == NoteEdit.this.db_itemFormats.get(i).getFormatArray().get(j).getType()){
                				    				suggestions.add(NoteEdit.this.db_itemFormats.get(i).getFormatArray().get(j).getName());
                				    			}
                				    		}
                				    	}
                				    	// remove duplicated names
                				    	HashSet hs = new HashSet();
                				    	hs.addAll(suggestions);
                				    	suggestions.clear();
                				    	suggestions.addAll(hs);
                				    	Log.d("NoteEdit", "fieldName suggestion="+suggestions+", size="+suggestions.size());
                				    	for(int i = 0; i < suggestions.size(); i++){
                				    		Log.d("NoteEdit", "fieldName suggestion " + i + ": "+suggestions.get(i));
                				    	}
                				    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_2, suggestions);
                				    	t.setAdapter(adapter);
                     					dialog.dismiss();
                					}
                				});
                				
                				// The link dialog cannot be dismissed with back, so a link source
                				// is always chosen once Link is picked.
                				builder_linkSource.setCancelable(false);
                				Dialog d_linkSource = builder_linkSource.create();
                				d_linkSource.show();
                			}else{
		                    	b.setText(items[item]);
		                    	t.setText(items[item]);
                			}
                    		
                			// For Link the suggestions are rebuilt inside the link-source callback
                			// instead, after the source is known.
                			if(item != 9){

		                    	//update textview list
		                    	ArrayList<String> suggestions = new ArrayList<String>();
		                    	for(i = 0; i < NoteEdit.this.db_itemFormats.size(); i++){
		                    		for(int j = 0; j < NoteEdit.this.db_itemFormats.get(i).getFormatArray().size(); j++){
		                    			if(b.getTempType() == NoteEdit.this.db_itemFormats.get(i).getFormatArray().get(j).getType()){
		                    				suggestions.add(NoteEdit.this.db_itemFormats.get(i).getFormatArray().get(j).getName());
		                    			}
		                    		}
		                    	}
		                    	// remove duplicated names
		                    	HashSet hs = new HashSet();
		                    	hs.addAll(suggestions);
		                    	suggestions.clear();
		                    	suggestions.addAll(hs);
		                    	Log.d("NoteEdit", "fieldName suggestion="+suggestions+", size="+suggestions.size());
		                    	for(i = 0; i < suggestions.size(); i++){
			            			Log.d("NoteEdit", "fieldName suggestion " + i + ": "+suggestions.get(i));
			            		}
		                    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_2, suggestions);
		                    	t.setAdapter(adapter);
                			}
        					// The type dialog closes even when the link-source dialog has just
        					// been opened on top of it.
        					dialog.dismiss();
        				}
        			});
                	Dialog d = builder_type.create();
                	d.show();
                }
            });
            
            
            
            builder = new AlertDialog.Builder(this)
                .setView(textEntryView)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		boolean isModified = false;
                		// A change counts as a type change either when the type differs, or when
                		// it stays Link but points at a different source.
                		if(c_type != b.getTempType() || (c_type == b.getTempType() && c_type == 9 && !currentLinkSource.equals(b.getTempLinkSource()))){
                			c_type = b.getTempType();
                			if(b.getTempType()==9){
                				currentLinkSource = b.getTempLinkSource();
                			}else{
                				currentLinkSource = "";
                			}
	                		// State codes combine as follows: 0 becomes 4 on a type change and 3
	                		// on a name change, and 3 or 4 become 5 when the other change follows.
	                		// Changing both in one Ok therefore takes 0 to 4 to 5.
	                		if(c_state == 0)
	                			c_state = 4;
	                		else if(c_state == 3)
	                			c_state = 5;
	                		isModified = true;
                		}
                		// c_name must be non-null here, or equals throws.
                		if(!c_name.equals(((AutoCompleteTextView) textEntryView.findViewById(R.id.name_textbox)).getText().toString())){
                			c_name = ((AutoCompleteTextView) textEntryView.findViewById(R.id.name_textbox)).getText().toString();
                    		if(c_state == 0)
                    			c_state = 3;
                    		else if(c_state == 4)
                    			c_state = 5;
	                		isModified = true;
                		}
                		if(isModified){
	                		// Format definitions and spans are rewritten only when the checkbox is
	                		// shown and ticked; otherwise only the c_* fields change.
	                		if(c.getVisibility() == MyCheckBox.VISIBLE && c.isChecked() == true){
    	                		// index of the field in the current line, counted by format marks
    	                		int field = 0;
    	                		// Counts the ◆ marks between the cursor and the start of its line.
    	                		// For example, "a◆b◆c" with the cursor after c gives field 2. The
    	                		// result must be a valid index into the format array and the field
    	                		// spans below.
    	                		for(int i = mBodyText.getSelectionStart() - 1; i >= 0; i--){
    	                			if(textString.charAt(i) == "\u25c6".charAt(0)){
    	                				field++;
    	                			}
    								if(textString.charAt(i) == '\n'){
    									break;
    								}
    							}
    	                		if(hintObject != null){
    	                			hintObject.getFormatArray().get(field).setType(c_type);
    	                			if(c_type == 9){
    	                				hintObject.getFormatArray().get(field).setLinkSource(currentLinkSource);
    	                			}else{
    	                				hintObject.getFormatArray().get(field).setLinkSource("");
    	                			}
    	                			hintObject.getFormatArray().get(field).setName(c_name);
    	                		}
    	                		//change item format array
    	                		for(int i = 0; i < db_itemFormats.size(); i++){
    	                			if(db_itemFormats.get(i).getItemFormatId().equals(c.getCurrentItemFormatId())){
    	                				db_itemFormats.get(i).getFormatArray().get(field).setType(c_type);
    	                				if(c_type == 9){
    	                					db_itemFormats.get(i).getFormatArray().get(field).setLinkSource(currentLinkSource);
    	                				}else{
    	                					db_itemFormats.get(i).getFormatArray().get(field).setLinkSource("");
    	                				}
    	                				db_itemFormats.get(i).getFormatArray().get(field).setName(c_name);
    	                			}
    	                		}
	    	                	// Each item span carrying the same format id gets the edited
	    	                	// field. Every such item must hold more than `field` FieldObject
	    	                	// spans.
	    	                	ItemObject[] items = text.getSpans(0, textString.length(), ItemObject.class);
	    	                	for(int i = 0; i < items.length; i++){
	    	                		if(items[i].getFormatiId().equals(c.getCurrentItemFormatId())){
	    	                			FieldObject f = text.getSpans(text.getSpanStart(items[i]), text.getSpanEnd(items[i]), FieldObject.class)[field];
	    	                			f.setState(c_state);
	    	                			f.setType(c_type);
	    	                			if(c_type == 9){
	    	                				f.setLinkSource(currentLinkSource);
	    	                			}else{
	    	                				f.setLinkSource("");
	    	                			}
	    	                			f.setName(c_name);
	    	                			// An item with index option 3 is moved to 2 once one of
	    	                			// its fields has been edited.
	    	                			if(items[i].getIndexOption() == 3)
	    	                				items[i].setIndexOption(2);
	    	                		}
	    	                	}
                			}
                		}
                		// Any accepted edit clears justJump.
                		if(isModified)
                			justJump = false;
                		// With a Link type and an active suggestion start, the suggester reruns so
                		// the suggestions reflect the new source.
                		if(c_type == 9 && suggesterBegin != -1){
                			wordSuggester();
                		}
                		check_buttons();
                	}
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	;
                    }
                });
            dialog = builder.create();
           break;
        }
        default:
            break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case 0: {
        	Log.d("NoteEdit", "onPrepareDialog called, c_state = "+c_state+", c_type = "+c_type+", c_name = "+c_name);
        	CharSequence[] items = {"Text", "Number", "Phone", "Address", "Date", "Time", "Date and Time", "Website", "Email", "Link"};
			DropDownButton b = (DropDownButton) dialog.findViewById(R.id.type_dropdown_button);
			int i;
			// The dialog is created once and reused, so temporary state from an earlier showing is
			// cleared before it is reloaded.
			b.cleanAll();
        	if(c_type == 9){
				//get listTitle[currentLinkSource]
				boolean isPlugin = false;
				for(i = 0; i < plugins.size(); i++){
					if(currentLinkSource.equals(plugins.get(i).sourceName)){
						b.setTempLinkName(plugins.get(i).sourceName);
						b.setTempLinkSource(plugins.get(i).sourceName);
						isPlugin = true;
						break;
					}
				}
				// A link source that is neither a plugin name nor "People" must be a list UUID
				// string; otherwise UUID.fromString throws.
				if(isPlugin == false){
					if(currentLinkSource.equals("People")){
						b.setTempLinkName("People");
						b.setTempLinkSource("People");
					}else{
						ListObject l = dbProxy.fetchList(UUID.fromString(currentLinkSource));
						b.setTempLinkName(l.getTitle());
						b.setTempLinkSource(l.getListId().toString());
					}
				}
				
				b.setText("Link: " + b.getTempLinkName());
			}else{
				// c_type must be in 0..9 to index items.
				b.setText(items[c_type]);
			}
			
			b.setTempType(c_type);
			
			AutoCompleteTextView e = (AutoCompleteTextView) dialog.findViewById(R.id.name_textbox);
			e.setText(c_name);
			
	    	//update textview list
	    	ArrayList<String> suggestions = new ArrayList<String>();
	    	for(i = 0; i < db_itemFormats.size(); i++){
	    		for(int j = 0; j < db_itemFormats.get(i).getFormatArray().size(); j++){
	    			if(b.getTempType() == db_itemFormats.get(i).getFormatArray().get(j).getType()){
	    				suggestions.add(db_itemFormats.get(i).getFormatArray().get(j).getName());
	    			}
	    		}
	    	}
	    	// remove duplicated names
	    	HashSet hs = new HashSet();
	    	hs.addAll(suggestions);
	    	suggestions.clear();
	    	suggestions.addAll(hs);
	    	Log.d("NoteEdit", "fieldName suggestion="+suggestions+", size="+suggestions.size());
	    	for(i = 0; i < suggestions.size(); i++){
    			Log.d("NoteEdit", "fieldName suggestion " + i + ": "+suggestions.get(i));
    		}
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.drop_down_item, suggestions);
	    	e.setAdapter(adapter);
	    	e.setFocusable(true);
			e.requestFocus();
			e.selectAll();
			// Keeps the keyboard up so the preselected name can be typed over at once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			UUID formatId = null;
			// The format id comes from the single item span under the edit marker, falling back to
			// hintObject. With no id, the "apply to format" checkbox is hidden.
			if(text.getSpans(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object), ItemObject.class).length == 1){
				formatId = text.getSpans(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object), ItemObject.class)[0].getFormatiId();
			}else if(hintObject != null){
				formatId = hintObject.getItemFormatId();
			}
			MyCheckBox c = ((MyCheckBox)dialog.findViewById(R.id.chkFormat));
			if(formatId == null){
				c.setVisibility(MyCheckBox.GONE);
			}else{
				c.setVisibility(MyCheckBox.VISIBLE);
				// The checkbox starts unticked on every showing, so format-wide changes need an
				// explicit choice each time.
				c.setChecked(false);
				c.setCurrentItemFormatId(formatId);
			}
			break;
        }
        default:
            break;
        }
    }
}
