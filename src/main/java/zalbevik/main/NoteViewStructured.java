/*
 * Shows one stored list's items as rows in a scrolling list, and lets the user add an item,
 * search, re-sort, pick the title field or switch to another view. onCreate reads the list id from
 * the "Id" extra and calls fillData. fillData loads the list, caches its items and offsets in the
 * shared MyApp object, sorts them in place with the comparator chosen by the list's sort type, and
 * builds title and description rows for myAdapter. The options menu starts NoteEdit or SearchUI,
 * or opens dialogs that start another view activity and finish this one. Returning from an
 * activity started for a result runs fillData again. The titleField index and the isTitle* flags
 * set by fillData are read by the comparators and the sort dialog.
 */
package zalbevik.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.db4o.ObjectSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

/**
 * State lives partly here (listObject, titleField, the isTitle* flags) and partly in the MyApp
 * application object's appItems, appListId and appItemOffsets, which outlive this activity.
 */
public class NoteViewStructured extends ZalbevikListActivity {
	/**
	 * Request codes for startActivityForResult; onActivityResult does not check them and reloads
	 * for every result.
	 */
	public static final int ACTIVITY_EDIT=1;
	public static final int ACTIVITY_VIEW=2;
	public static final int ACTIVITY_SEARCH = 3;
	/**
	 * Values of the "Status" extra for NoteEdit; this activity sends only INTENT_ADD_AN_ITEM.
	 */
	public static final String INTENT_ADD_AN_ITEM = "Add an item";
	public static final String INTENT_EDIT_THE_LIST = "Edit the list";	
	/**
	 * Choices of the List Settings dialog; positions 0, 1 and 2 pick the branches of its click
	 * handler, so reordering them means changing both.
	 */
	private static final String[] settings = {"View as note", "Set item titles", "Sort items"};
	private MyApp app;
	/**
	 * One row per item in app.appItems, in the same order; replaced with a new vector on each
	 * fillData.
	 */
	private Vector<ItemData> data;
	/**
	 * List id as a UUID string; parsed with UUID.fromString for database calls and passed on as
	 * "Id" to every activity started here.
	 */
	private String intent_id;
	ListObject listObject;
	private TextView mTitleText;
	private String title;
	Context context;
	// sorting
	public static final int SORT_EDITOR_ORDER = 0;
	/**
	 * Stored in the list object as its sort type; fillData sorts with editor order for
	 * SORT_EDITOR_ORDER and for any value other than 1 to 4.
	 */
	public static final int SORT_ALPHABETICALLY = 1;
	public static final int SORT_NUMBER = 2;
	public static final int SORT_DATE = 3;
	public static final int SORT_TIME = 4;
	
	/**
	 * Index of the field shown as each row's title and used as the sort key by the title
	 * comparators; set only from the title-field dialog and kept only in this field.
	 */
	int titleField = 0;
	
	/**
	 * Returns the runtime class name, so a subclass reports its own name.
	 */
	@Override
	public String getChildActivityName() {
		return this.getClass().getName();
	}
	
	/**
	 * Sets up the title bar font and the inflater that myAdapter needs before fillData builds any
	 * rows; without an "Id" extra it only shows a toast and sets no adapter.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_list);
        
        this.context = this;
       
        mTitleText = (TextView) findViewById(R.id.title_bar_text);
		mTitleText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ComicSansMS.ttf"));
        // Must be assigned before fillData, because myAdapter.getView inflates rows with it.
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     
        Bundle extras = getIntent().getExtras();
        intent_id=extras.getString("Id");
        if (intent_id != null) {
        	long t1 = System.currentTimeMillis();
            fillData();
            long t2 = System.currentTimeMillis();
            Log.d("TIME", "fillData:" + (t2 - t1));
        } else {
        	Toast.makeText(getApplicationContext(), "error: id=null", Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Assigned in onCreate and read only by myAdapter.getView.
	 */
	private LayoutInflater mInflater = null;
	
	/**
	 * Reloads the view: fetches the list object, reuses or refetches the cached items, sorts them,
	 * recomputes the title-type flags and rebuilds every row. It runs from onCreate, after every
	 * child result and after each title or sort choice.
	 */
	public void fillData() {
		long t1 = System.currentTimeMillis();
		listObject = dbProxy.fetchList(UUID.fromString(intent_id));
		long t2 = System.currentTimeMillis();
		Log.d("TIME", "fetch list:" + (t2 - t1));
		
		
		// An empty title shows as "(No title)"; the item count is appended further down.
		if(listObject.getTitle().equals("")) {
			this.title = "(No title)";
		} else {
			this.title = listObject.getTitle();
		}
		
		long t3 = System.currentTimeMillis();
		Log.d("TIME", "setTitle:" + (t3 - t2));
		
		app = (MyApp)getApplicationContext();
		
		// if we are coming back from the title viewer activity, probably the list 
		// (hence, items and itemOffsets) is already in memory. Otherwise, start
		// fresh, and fetch the items.
		if(app.appListId == null || (! app.appListId.toString().equals(intent_id))) {
			long tt0 = System.currentTimeMillis();
			// The old list's items are cleared before the new id is stored, so the cache never
			// holds items from two lists.
			app.appItems.clear();
			app.appListId = UUID.fromString(intent_id);
			
			long tt1 = System.currentTimeMillis();
			Log.d("TIME", "fetch: clear item and fetch list:" + (tt1 - tt0));
			
			// The ObjectSet is read to its end into app.appItems; its size is used here only in
			// the log line.
			ObjectSet<ItemObject> result = dbProxy.fetchItemsByListId(UUID.fromString(intent_id));
			while(result.hasNext()) {
				app.appItems.add(result.next());
			}
			
			long tt2 = System.currentTimeMillis();
			Log.d("TIME", "fetch: " + result.size() + " items:" + (tt2 - tt1));
			
			// Maps each item id string to text whose first token is an integer; CustomComparator
			// orders items by it for editor order.
			app.appItemOffsets = dbProxy.fetchItemOffsets(UUID.fromString(intent_id));
			
			long tt4 = System.currentTimeMillis();
			Log.d("TIME", "fetch: offsets:" + (tt4 - tt2));
		}
		// For example, list "Shopping" with 3 cached items gives the title "Shopping (3 items)".
		title += " (" + app.appItems.size() + " items)";
		mTitleText.setText(this.title);

		long tt3 = System.currentTimeMillis();
		Log.d("ZalbevikListActivity", "sortType = " + listObject.getSortType());
		// Collections.sort is stable and sorts app.appItems in place, so items with equal keys
		// keep the order left by the previous sort. onListItemClick relies on this sorted order
		// matching the rows.
		if(listObject.getSortType() == SORT_ALPHABETICALLY) {
			Log.d("ZalbevikListActivity", "sort akphabet");
			Collections.sort(app.appItems, new CustomComparatorAlphabet());
		} else if(listObject.getSortType() == SORT_NUMBER) {
			Collections.sort(app.appItems, new CustomComparatorNumber());
		} else if(listObject.getSortType() == SORT_DATE) {
			Collections.sort(app.appItems, new CustomComparatorDate());
		} else if(listObject.getSortType() == SORT_TIME) {
			Collections.sort(app.appItems, new CustomComparatorTime());
		} else {
			Collections.sort(app.appItems, new CustomComparator());
		}
		
		long t5 = System.currentTimeMillis();
		Log.d("TIME", "sort: " + (t5-tt3));
		data = new Vector<ItemData>();
		isTitleNumber = isTitleDate = isTitleTime = false;
		for (int i = 0; i < app.appItems.size(); i++) {
        	// Assumes every item has more than titleField fields.
        	String itemTitle = app.appItems.get(i).getFields().get(titleField).getValue();
        	// The flags are cleared above and set here for the current title field. A type 1, 4
        	// or 5 title field on any item adds Number, Date or Time to the sort dialog.
        	if(!this.isTitleNumber && app.appItems.get(i).getFields().get(titleField).getType() == NoteEdit.TYPE_NUMBER) {
        		this.isTitleNumber = true;
        	} else if(!this.isTitleDate && app.appItems.get(i).getFields().get(titleField).getType() == NoteEdit.TYPE_DATE) {
        		this.isTitleDate = true;
        	} else if(!this.isTitleTime && app.appItems.get(i).getFields().get(titleField).getType() == NoteEdit.TYPE_TIME) {
        		this.isTitleTime = true;
        	}
        	
            // Joins all fields except the title field as "name: value" pairs. For example, with
            // titleField 0, fields Name=Pen, Color=Blue, Price=2 give "Color: Blue, Price: 2".
            String itemDescription = "";
            for(int j = 0; j < app.appItems.get(i).getFields().size(); j++) {
            	if(j != titleField) {
            		if(itemDescription.length() > 0) {
            			itemDescription += ", ";
            		}
            		itemDescription = itemDescription + app.appItems.get(i).getFields().get(j).getName() + ": " +
		            		app.appItems.get(i).getFields().get(j).getValue();
            		// Once the text passes 55 characters it is cut to 55, "..." is appended (58
            		// characters in all) and no further fields are added.
            		if(itemDescription.length()>55) {
    					itemDescription = itemDescription.substring(0,55);
    					itemDescription += "...";
    					break;
    				}
            	}
            }
            
            data.add(new ItemData(itemTitle, itemDescription));
        }
		
		// Each row comes from notes_row3, with title and description set in myAdapter.getView.
		myAdapter adapter = new myAdapter(this, R.layout.notes_row3,R.id.itemTitle,data); 
        setListAdapter(adapter);
        
        long t6 = System.currentTimeMillis();
        Log.d("TIME","get the title and description for all items, and pass it to ListAdapter:" + (t6 - t5));
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_view, menu);
        return true;
    }
    
    /**
     * Each handled case returns true; other items go to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	boolean result = false;
        switch (item.getItemId()) {
            case R.id.add_an_item:
            	
                // Opens the editor for a new item in this list; the result triggers fillData
                // through onActivityResult.
                Intent i = new Intent(this, NoteEdit.class);
                i.putExtra("Id", intent_id);
                i.putExtra("Status", INTENT_ADD_AN_ITEM);         
                startActivityForResult(i, ACTIVITY_EDIT);
                result = true;
                break;
            case R.id.change_view:
            	AlertDialog.Builder view_dialog_builder = new AlertDialog.Builder(this);
            	view_dialog_builder.setTitle("Change view");
            	// The same comma-joined string supplies the dialog choices and is passed to the
            	// new view as "menu", so it can offer the same choices.
            	final String ss = viewsMenu();
            	final String[] views = ss.split(",");
            	// Position 0 is "List", checked at start; choosing it matches no branch below and
            	// only dismisses the dialog. Every other choice starts its view and finishes this
            	// activity.
            	view_dialog_builder.setSingleChoiceItems(views, 0, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int item) {
    					dialog.dismiss();
    					if(views[item].equals("Note")) {
    						Intent i = new Intent(context, NoteViewCompact.class);
		                	i.putExtra("Id", intent_id);
		                	i.putExtra("menu", ss);
		                	Log.d("ZalbevikListActivity", "View as note");
		                    startActivity(i);
		                    finish();
    					} else if(views[item].equals("Map")){
    						Intent i = new Intent(context, MapActivity.class);
		                	i.putExtra("Id", intent_id);
		                	i.putExtra("title", listObject.getTitle());
		                	i.putExtra("menu", ss);
		                	Log.d("ZalbevikListActivity", "View as map");
		                    startActivity(i);
		                    finish();
    					} else if(views[item].equals("Calendar (week)")) {
    						// The week view receives today's date as yyyy-MM-dd, formatted with
    						// Locale.US so the digits do not depend on the device locale.
    						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        					Date date = new Date();
        					Log.d("ZalbevikListActivity", "current date: " + dateFormat.format(date));
        					
    						Intent i = new Intent(context, CalendarView.class);
		                	i.putExtra("Id", intent_id);
		                	i.putExtra("date", dateFormat.format(date));
		                	i.putExtra("title", listObject.getTitle());
		                	i.putExtra("menu", ss);
		                	Log.d("ZalbevikListActivity", "View as calendar");
		                    startActivity(i);
		                    finish();
    					} else if(views[item].equals("Calendar (day)")) {
    						Intent i = new Intent(context, DayViewActivity.class);
		                	i.putExtra("Id", intent_id);
		                	i.putExtra("title", listObject.getTitle());
		                	i.putExtra("menu", ss);
		                	// These build comma-joined strings for the day view. calDayDates,
		                	// calDayTimes and calDayIndexes get one entry per type-5 or type-6 field,
		                	// in the same order, so entry n of each describes the same field.
		                	// calDayDifDates keeps each date only once. For example, values "5/1,
		                	// 9am" on item 0 and "10am" on item 2 give dates "5/1,none", times
		                	// "9am,10am" and indexes "0,2".
		                	String calDayDifDates ="", calDayDates ="", calDayTimes ="", calDayIndexes ="";
		    				for(int k = 0; k < app.appItems.size(); k++){
		    					ItemObject io = app.appItems.get(k);	
		    					for(int j = 0; j < io.getFields().size(); j++){
		    						if(io.getFields().get(j).getType() == NoteEdit.TYPE_DATEANDTIME || io.getFields().get(j).getType() == NoteEdit.TYPE_TIME){
		    							// A value split on commas gives either a date and a time,
		    							// or a time alone.
		    							String[] dAm = io.getFields().get(j).getValue().split(",");
		    							if(dAm.length == 2) {
		    								if(calDayDifDates.length() == 0) {
		    									calDayDifDates+=dAm[0].trim();
		    								} else if(!("," + calDayDifDates + ",").contains("," + dAm[0].trim() + ",")){
		    									calDayDifDates+=","+dAm[0].trim();
		    								}
				    						if(calDayDates.length() == 0) {
				    							calDayDates+=dAm[0].trim();
				    						} else {
				    							calDayDates+=","+dAm[0].trim();
				    						}
		    								if(calDayTimes.length() == 0) {
		    									calDayTimes+=dAm[1].trim();
		    								} else {
		    									calDayTimes+=","+dAm[1].trim();
		    								}
		    								if(calDayIndexes.length() == 0) {
		    									calDayIndexes+=k;
		    								} else {
		    									calDayIndexes+=","+k;
		    								}
		    							} else if(dAm.length == 1){
		    								if(calDayDifDates.length() == 0) {
		    									calDayDifDates+="none";
		    								} else if(!calDayDifDates.contains("none")){
		    									calDayDifDates+=",none";
		    								}
		    								if(calDayDates.length() == 0) {
				    							calDayDates+="none";
				    						} else {
				    							calDayDates+=",none";
				    						}
				    						if(calDayTimes.length() == 0) {
		    									calDayTimes+=dAm[0].trim();
		    								} else {
		    									calDayTimes+=","+dAm[0].trim();
		    								}
				    						if(calDayIndexes.length() == 0) {
		    									calDayIndexes+=k;
		    								} else {
		    									calDayIndexes+=","+k;
		    								}
		    							} else {
		    								// A value with zero or more than two comma parts is
		    								// logged and skipped in all four strings, so they stay
		    								// aligned.
		    								Log.e("ZalbevikListActivity","dAm size error");
		    							}
		    						}
		    					}
		    				}
		    				Log.d("ZalbevikListActivity", "difDates="+calDayDifDates+", dates="+calDayDates+", indexes="+calDayIndexes);
		    				i.putExtra("calDayDifDates", calDayDifDates);
		    				i.putExtra("calDayDates", calDayDates);
		    				i.putExtra("calDayTimes", calDayTimes);
		    				i.putExtra("calDayIndexes", calDayIndexes);
		    				// The day view gets the four strings built above; this activity
		    				// finishes after starting it.
		    				startActivity(i);
		    				finish();
    					}
    				}
            	});
            	AlertDialog view_alert = view_dialog_builder.create();
            	view_alert.show();
            	result = true;
            	break;
            case R.id.search_list_fromView:
            	// The search screen gets the list id and its raw title; its result reloads this
            	// view through onActivityResult.
            	Intent searchIntent = new Intent(this, SearchUI.class);
            	searchIntent.putExtra("Id", intent_id);
            	searchIntent.putExtra("Title", listObject.getTitle());
            	this.startActivityForResult(searchIntent, ACTIVITY_SEARCH);
            	result = true;
            	break;
            case R.id.view_settings:
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("List Settings");
                // -1 leaves no choice checked. Each choice dismisses this dialog and then shows
                // innerBuilder's dialog.
                builder.setSingleChoiceItems(settings, -1, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int item) {
    					AlertDialog.Builder innerBuilder = new AlertDialog.Builder(context);
    					if (item == 0) {
                        	Intent ii = new Intent(context, NoteViewCompact.class);
                        	ii.putExtra("Id", intent_id);
                        	ii.putExtra("menu", viewsMenu());
                        	Log.d("change view", "view");
                            startActivity(ii);
                            finish();
                	    } else if (item == 1) {
                	    	innerBuilder.setTitle("Choose the title field");
                	    	// find the minimum number of fields
                	    	int minField = -1;
                	    	// The smallest field count over all format suggestions limits the
                	    	// choices to field positions that every suggestion has. For example,
                	    	// suggestions with 3 and 2 fields give 2 rows.
                	    	for(int i = 0; i < listObject.getFormatSuggestions().size(); i++) {
                	    		if(minField == -1) {
                	    			minField = listObject.getFormatSuggestions().get(i).getFormatArray().size();
                	    		} else if(minField > listObject.getFormatSuggestions().get(i).getFormatArray().size()) {
                	    			minField =  listObject.getFormatSuggestions().get(i).getFormatArray().size();
                	    		}
                	    	}
                	    	// With no suggestions, or a suggestion with no fields, minField stays
                	    	// -1 or 0 and the inner dialog gets a title but no choices.
                	    	if(minField > 0) {
                	    		String[] rows = new String[minField];
                	    		int j;
                		    	for(int i = 0; i < rows.length; i++) {
                		    		// Collects the name of field i from every suggestion.
                		    		ArrayList<String> titles = new ArrayList<String>();
                		    		for(j = 0; j < listObject.getFormatSuggestions().size(); j++) {
                		    			titles.add(listObject.getFormatSuggestions().get(j).getFormatArray().get(i).getName());
                		    		}
                		    		// Passing the names through a HashSet removes duplicates; the
                		    		// order of the names left follows the set's iteration order,
                		    		// not the suggestion order.
                		    		HashSet<String> hs = new HashSet<String>();
                		    		hs.addAll(titles);
                		    		titles.clear();
                		    		titles.addAll(hs);
                		    		// Differing names give a numbered label. For example, position
                		    		// 0 named "Name" and "Title" gives "1st field (Name, Title)"
                		    		// (names in set order). A single shared name is shown as it
                		    		// is.
                		    		if(titles.size() != 1) {
                		    			if((i + 1) % 10 == 1)
                		    				rows[i] = (i + 1) + "st field (";
                		    			else if((i + 1) % 10 == 2)
                		    				rows[i] = (i + 1) + "nd field (";
                		    			else if((i + 1) % 10 == 3)
                		    				rows[i] = (i + 1) + "rd field (";
                		    			else
                		    				rows[i] = (i + 1) + "th field (";
                		    			for(j = 0; j < titles.size(); j++) {
                		    				rows[i] += titles.get(j);
                		    				if(j < titles.size() - 1)
                		    					rows[i] += ", ";
                		    			}
                		    			rows[i] += ")";
                		    		} else {
                		    			rows[i] = titles.get(0);
                		    		}
                		    	}
                	    		
	        	    			// The current titleField is checked at start.
	        	    			innerBuilder.setSingleChoiceItems(rows, titleField,
	        	    					new DialogInterface.OnClickListener() {
	        	        			public void onClick(DialogInterface dialog, int item) {
	        	        				// A new title field changes the row titles, the sort key
	        	        				// and the isTitle* flags, so fillData rebuilds everything.
	        	        				titleField = item;
	        	        				fillData();
	                	            	dialog.dismiss();
	        	        			}
	        	    			});
                	    	}
                		} else if(item == 2) {
                			innerBuilder.setTitle("Sort titles by...");
                    		// Number, Date and Time appear only when fillData found that title
                    		// type on some item; the alphabetical and editor choices are always
                    		// offered.
                    		final ArrayList<String> rows = new ArrayList<String>();
                    		int temp = -1;
                    		
                    		// set default sort type indicator
                    		if(isTitleNumber) {
                    			if(listObject.getSortType() == SORT_NUMBER)
                    				temp = rows.size();
                    			rows.add("Number");
                    		} 
                    		if(isTitleDate) {
                    			if(listObject.getSortType() == SORT_DATE)
                    				temp = rows.size();
                    			rows.add("Date");
                    		}  					
                    		if(isTitleTime) {
	        					if(listObject.getSortType() == SORT_TIME)
	        						temp = rows.size();
	        					rows.add("Time");
	        				}					
	        				if(listObject.getSortType() == SORT_ALPHABETICALLY)
	    						temp = rows.size();
	    					rows.add("Alphabetical order");
	    					if(listObject.getSortType() == SORT_EDITOR_ORDER)
	    						temp = rows.size();
	    					rows.add("Order in the editor");
                    		
                    		// Position of the list's current sort type among these rows, or -1
                    		// when that type is not offered (e.g. SORT_NUMBER saved but no number
                    		// titles now), in which case nothing is checked.
                    		final int defaultSortTypeIndex = temp;
                    		       					
                    		innerBuilder.setSingleChoiceItems(rows.toArray(new String[rows.size()]), defaultSortTypeIndex,
        	    					new DialogInterface.OnClickListener() {
        	        			public void onClick(DialogInterface dialog, int item) {
        	        				// Re-choosing the checked row skips the database write but
        	        				// still re-sorts.
        	        				if(item != defaultSortTypeIndex) {
        	        					if(rows.get(item).equals("Number")) {
        	        						listObject.setSortType(SORT_NUMBER);
        	        					} else if(rows.get(item).equals("Date")) {
        	        						listObject.setSortType(SORT_DATE);
        	        					} else if(rows.get(item).equals("Time")) {
        	        						listObject.setSortType(SORT_TIME);
        	        					} else if(rows.get(item).equals("Alphabetical order")) {
        	        						listObject.setSortType(SORT_ALPHABETICALLY);
        	        					} else if(rows.get(item).equals("Order in the editor")) {
        	        						listObject.setSortType(SORT_EDITOR_ORDER);
        	        					}
        	        					// Persists the new sort type so the next fillData, here or
        	        					// in a later visit, sorts with it.
        	        					dbProxy.updateListObject(listObject);
        	        				}
        	        				fillData();
                	            	dialog.dismiss();
        	        			}
        	    			});
                			
	        			}
                	    // Closes the settings dialog before showing the inner one built in the
                	    // chosen branch.
                	    dialog.dismiss();
	    			    Dialog d1 = innerBuilder.create();
	    			    d1.show();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                result = true;
                break;
            default:
            	result = super.onMenuItemSelected(featureId, item);            
        }
        return result;
    }

	/** The list's views, comma-joined, e.g. "List,Note,Map": the change-view choices and the "menu" extra. */
	private String viewsMenu() {
		// Only field formats of the list's format suggestions count, not the items' values. An
		// address type adds Map, a date type adds the week calendar, date-and-time adds both
		// calendars and a time type adds the day calendar.
		boolean isMap = false, isCalWeek = false, isCalDay = false;
		for(int ii = 0; ii < listObject.getFormatSuggestions().size(); ii++) {
			ArrayList<FieldFormat> format = listObject.getFormatSuggestions().get(ii).getFormatArray();
			for(int jj = 0; jj < format.size(); jj++) {
				if(format.get(jj).getType() == NoteEdit.TYPE_ADDRESS)
					isMap = true;
				else if(format.get(jj).getType() == NoteEdit.TYPE_DATE)
					isCalWeek = true;
				else if(format.get(jj).getType() == NoteEdit.TYPE_DATEANDTIME){
					isCalDay = true;
					isCalWeek = true;
				} else if(format.get(jj).getType() == NoteEdit.TYPE_TIME){
					isCalDay = true; 
				}
			}
		}
		
		// "List" and "Note" are always first; the others follow in the fixed order Map, week, day.
		ArrayList<String> views_array = new ArrayList<String>();
		views_array.add("List");
		views_array.add("Note");
		if(isMap)
			views_array.add("Map");
		if(isCalWeek) {
			views_array.add("Calendar (week)");            		
		}
		if(isCalDay) {
			views_array.add("Calendar (day)");
		}
		// Joined with commas because callers split the string on ","; a view name must therefore
		// not contain a comma.
		String[] views = views_array.toArray(new String[views_array.size()]);
		String s = ""; 
		for(int ii = 0; ii < views.length; ii++) {
			if(s.length() > 0)
				s += ",";
			s += views[ii];
		}
		return s;
	}

    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
    	// Reloads after every child activity, whatever the request or result code. When
    	// app.appListId still matches, fillData does not refetch; it re-sorts and rebuilds the
    	// rows from app.appItems.
    	super.onActivityResult(requestCode, resultCode, intent);
    	fillData();    		 
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
    	super.onListItemClick(l, v, position, id);
        
    	// start a corresponding Activity to display a detail item. 
    	
        int index = (int)id;
    	Intent i = new Intent(this, NoteViewItem.class);
        	
    	// The child gets the list id from the item itself plus the index into the shared
    	// app.appItems, with "View" as the mode.
    	i.putExtra("Id", app.appItems.get(index).getListId().toString());
    	i.putExtra("Index", index);  
        	
       	i.putExtra("Type", "View");
        
        startActivityForResult(i, ACTIVITY_VIEW);
    }
    
    @Override
    protected void onPause() {
		super.onPause();
	}
    
	/**
	 * Editor order: compares the integer first tokens stored for each item id in
	 * app.appItemOffsets, e.g. "3 ..." before "10 ...". It is an inner class so it can read app.
	 */
	public class CustomComparator implements Comparator<ItemObject> {
		@Override
		public int compare(ItemObject f1, ItemObject f2) {
            String s1 = app.appItemOffsets.getTable().get(f1.getItemId().toString());
            // When an item id has no offset entry, logs the item, the table size and every key
            // before parsing.
            if(s1 == null) {
            	Log.e("ZalbevikListActivity", "about to crash -- reading item field[0] = " + f1.getFields().get(0).getValue());
            	
            	Log.e("ZalbevikListActivity", "itemId = " + f1.getItemId().toString());
            	Log.e("ZalbevikListActivity", "app.appItemOffsets.tablesize: " + app.appItemOffsets.getTable().size());
            	String[] s = app.appItemOffsets.getTable().keySet().toArray(new String[app.appItemOffsets.getTable().keySet().size()]);

            	for (int i=0; i<s.length; i++)
            		Log.e("ZalbevikListActivity", "key " + i + ": " + s[i]);
            }
            // StringTokenizer splits on whitespace, so only the first token must be an integer.
            int i1 = Integer.parseInt(new StringTokenizer(s1).nextToken());
            String s2 = app.appItemOffsets.getTable().get(f2.getItemId().toString());
            int i2 = Integer.parseInt(new StringTokenizer(s2).nextToken());
			if (i1 == i2)
				return 0;
			else if (i1 > i2)
				return 1;
			else return -1;
		}
	}
	
	/**
	 * Orders by the title field's trimmed value with String.compareTo, which is case-sensitive
	 * ("Z" sorts before "a"). Empty values become null and sort before every non-empty one.
	 */
	public class CustomComparatorAlphabet implements Comparator<ItemObject> {
		@Override
		public int compare(ItemObject f1, ItemObject f2) {			
			Log.d("ZalbevikListActivity", "in alphabet sorter");
			String s1 = null, s2 = null;
			
            // A value of only spaces is not empty here; it trims to "" and sorts after empty
            // values but before any text.
            if(f1.getFields().get(titleField).getValue().length() > 0)
            	s1 = f1.getFields().get(titleField).getValue().trim();
            if(f2.getFields().get(titleField).getValue().length() > 0)
            	s2 = f2.getFields().get(titleField).getValue().trim();
            Log.d("ZalbevikListActivity", "s1: " + s1 + ", s2: " + s2);
            if(s1 == null && s2 == null) {         	
            	return 0;
            } else if (s1!= null && s2 == null) {
            	return 1;
            } else if(s1== null && s2 != null) {
            	return -1;
            } else {
            	return s1.compareTo(s2);
            }
		}
	}

	/**
	 * Empty title values sort first. A value Integer.parseInt cannot read counts as -1 and sorts
	 * before the parsed numbers.
	 */
	public class CustomComparatorNumber implements Comparator<ItemObject> {
		@Override
		public int compare(ItemObject f1, ItemObject f2) {			
			String s1 = null, s2 = null;
            if(f1.getFields().get(titleField).getValue().length() > 0)
            	s1 = f1.getFields().get(titleField).getValue().trim();
            if(f2.getFields().get(titleField).getValue().length() > 0)
            	s2 = f2.getFields().get(titleField).getValue().trim();
            if(s1 == null && s2 == null) {         	
            	return 0;
            } else if (s1!= null && s2 == null) {
            	return 1;
            } else if(s1== null && s2 != null) {
            	return -1;
            } else {
            	// -1 marks an unreadable value, since a failed parse leaves the initial value.
            	int i1 = -1, i2 = -1;
            	try {
            	i1 = Integer.parseInt(s1);
            	} catch(Exception e) {
            		
            	}
            	try {
            	i2 = Integer.parseInt(s2);
            	} catch(Exception e) {
            		
            	}
            	// Parsed numbers compare by difference. For example, "12" against "7" gives 5, so
            	// "7" sorts first.
            	if(i1==-1 && i2==-1)
            		return 0;
            	else if(i1!=-1 && i2==-1)
            		return 1;
            	else if(i1==-1 && i2!=-1)
            		return -1;
            	else
            		return i1-i2;
            }
		}
	}
	
	/**
	 * Orders slash-separated numeric dates on the title field; empty values sort first, as in the
	 * other comparators.
	 */
	public class CustomComparatorDate implements Comparator<ItemObject> {
		@Override
		public int compare(ItemObject f1, ItemObject f2) {			
			String s1 = null, s2 = null;
            if(f1.getFields().get(titleField).getValue().length() > 0)
            	s1 = f1.getFields().get(titleField).getValue().trim();
            if(f2.getFields().get(titleField).getValue().length() > 0)
            	s2 = f2.getFields().get(titleField).getValue().trim();
            if(s1 == null && s2 == null) {         	
            	return 0;
            } else if (s1!= null && s2 == null) {
            	return 1;
            } else if(s1== null && s2 != null) {
            	return -1;
            } else {
            	// A value with fewer slash-separated parts sorts first, so MM/DD comes before
            	// MM/DD/YYYY. A value whose parts are not all integers (e.g. "n/a") counts as having
            	// no parts, so it sorts before the dates. Values with any other part count compare
            	// as equal.
            	String[] ss1 = s1.matches("[0-9]{1,9}(/[0-9]{1,9})*") ? s1.split("/") : new String[0];
            	// The 1 to 9 digit limit per part keeps every Integer.parseInt below int overflow.
            	String[] ss2 = s2.matches("[0-9]{1,9}(/[0-9]{1,9})*") ? s2.split("/") : new String[0];
            	if(ss1.length != ss2.length)
            		return ss1.length - ss2.length;
            	else {
            		// Two parts are month then day: the month decides first and the day breaks
            		// ties.
            		if(ss1.length == 2) { // MM/DD only
                		if(Integer.parseInt(ss1[0]) > Integer.parseInt(ss2[0])) // month larger
                			return 1;
                		else if(Integer.parseInt(ss1[0]) < Integer.parseInt(ss2[0]))
                			return -1;
                		else // equal monthes
                			if(Integer.parseInt(ss1[1]) > Integer.parseInt(ss2[1])) // day larger
                				return 1;
                			else if(Integer.parseInt(ss1[1]) < Integer.parseInt(ss2[1]))
                				return -1;
                			else // equal dates
                				return 0;
                	} else if (ss1.length == 3) { //MM/DD/YYYY
                		// Three parts are month, day, year, compared year first. For example,
                		// parts 12,1,9 against 3,5,10 give -1, because 9 < 10, although month 12 >
                		// 3.
                		if(Integer.parseInt(ss1[2]) > Integer.parseInt(ss2[2])) // year larger
                			return 1;
                		else if(Integer.parseInt(ss1[2]) < Integer.parseInt(ss2[2]))
                			return -1;
                		else {
                			if(Integer.parseInt(ss1[0]) > Integer.parseInt(ss2[0])) // month larger
                    			return 1;
                    		else if(Integer.parseInt(ss1[0]) < Integer.parseInt(ss2[0]))
                    			return -1;
                    		else //equal monthes
                    			if(Integer.parseInt(ss1[1]) > Integer.parseInt(ss2[1])) // day larger
                    				return 1;
                    			else if(Integer.parseInt(ss1[1]) < Integer.parseInt(ss2[1]))
                    				return -1;
                    			else // equal
                    				return 0;
                		}
                	} else
                		return 0;
            	}
            }
		}
	}
	
	/**
	 * Uses the minuteOf keys below, so every empty or non-time value compares equal to the others
	 * of its kind.
	 */
	public class CustomComparatorTime implements Comparator<ItemObject> {
		@Override
		public int compare(ItemObject f1, ItemObject f2) {
			// Empty values sort first, then values that are no time of day (-1), then the times
			// in minutes after midnight, read as the day view reads an hour.
			return minuteOf(f1.getFields().get(titleField).getValue()) - minuteOf(f2.getFields().get(titleField).getValue());
		}

		/**
		 * Maps a value to -2 when empty, -1 when it is not a time of day or fails to parse, else
		 * hours times 60 plus minutes.
		 */
		private int minuteOf(String s) {
			if(s.length() == 0)
				return -2;
			try {
				int h = DayViewActivity.hourOf(s.trim());
				// Minutes are the digits after the first colon with everything else removed. For
				// example, "9:30pm" keeps "30" and adds it to the hour from hourOf times 60; text
				// with no digits after the colon fails to parse and gives -1.
				return h == -1 ? -1 : h * 60 + (s.contains(":") ? Integer.parseInt(s.split(":")[1].replaceAll("[^0-9]", "")) : 0);
			} catch(Exception e) {
				return -1;
			}
		}
	}
	
	/**
	 * Row text for one item, built by fillData and read by myAdapter.getView.
	 */
	private class ItemData {
		protected String itemTitle;
		protected String itemDescription;
		
		ItemData(String n, String v) {
			itemTitle = n;
			itemDescription = v;
		}
	}	
	
	/**
	 * Fills the rows from data with the activity's inflater instead of ArrayAdapter's default text
	 * binding.
	 */
	private class myAdapter extends ArrayAdapter<ItemData> {

        public myAdapter(Context context, int resource, int textViewResourceId,	List<ItemData> objects) {
                super (context, resource, textViewResourceId, objects);
        }

        @Override 
        public View getView (int position, View convertView, ViewGroup parent) {
                
                View vi = convertView;
                
                // A recycled row view is reused; a new one is inflated only when none is passed
                // in.
                if (convertView == null){
                        vi = mInflater.inflate(R.layout.notes_row3, null);
                }
                ItemData d = getItem(position);
                
                // Both text views in notes_row3 are TextViewPlus; the cast depends on the layout
                // declaring them so.
                TextViewPlus title = (TextViewPlus)vi.findViewById(R.id.itemTitle);
                title.setText(d.itemTitle);
                TextViewPlus description = (TextViewPlus)vi.findViewById(R.id.description);
                description.setText(d.itemDescription);
                return vi;
        }
	}

    /**
     * Set by fillData for the current title field and read by the sort dialog to decide which type
     * choices to offer.
     */
    private boolean isTitleNumber = false, isTitleDate = false, isTitleTime = false;
    
}
