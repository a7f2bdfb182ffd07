/*
 * Shows one list as a single block of styled text. The list body is loaded through dbProxy and
 * then overlaid with bullets, per-item marker spans, tappable field links and coloured field
 * separators. onCreate reads the "Id" and "menu" extras and calls fillData, which runs again
 * whenever a started activity returns. The list's items and their character offsets are cached in
 * the shared MyApp object (appListId, appItems, appItemOffsets), so refills of the same list read
 * that shared state instead of the database. Menu entries hand off to the editor, search, a view
 * change, or NoteViewStructured.
 */
package zalbevik.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.db4o.ObjectSet;

import java.util.StringTokenizer;
import java.util.UUID;

public class NoteViewCompact extends ZalbevikBaseActivity {
	
	/**
	 * Request code for the editor; onActivityResult does not check it and refills for any result.
	 */
	private static final int ACTIVITY_EDIT=1;
	
	private MyApp app;
	
	private TextView mTitleText;
	private TextView mBodyText;
	public static final String LOG_TAG = "NoteViewCompact";
	
	/**
	 * Character placed in the list body between fields; fillData colours it where it sits at or
	 * just after a field's end offset.
	 */
	private static final String separator = "\u25C6";
	Context context;
	/**
	 * The list id as a UUID string. UUID.fromString parses it on every fetch, so it must be a
	 * valid UUID.
	 */
	private String intent_id;
	/**
	 * Not used for display here; it is only passed on to CalendarView.changeView.
	 */
	private String menu;
	
	@Override
	public String getChildActivityName() {
	  return getClass().getName();
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_view_compact);
        context = this;
        // Set the title
        mTitleText = (TextView) findViewById(R.id.title_bar_text);
        mTitleText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ComicSansMS.ttf"));
        
        // Set the content
        mBodyText = (TextView) findViewById(R.id.content);
        mBodyText.setLineSpacing(5,1.4f);
        mBodyText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ComicSansMS.ttf"));
        
        intent_id= getIntent().getExtras().getString("Id");        
        menu = getIntent().getExtras().getString("menu");
        
        // Without an id nothing is loaded: the views stay empty and only a toast reports it.
        if (intent_id != null) {
        	long t1 = System.currentTimeMillis(); //time
        	fillData();
        	long t2 = System.currentTimeMillis(); //time
        	Log.d("TIME", "fillData:" + (t2-t1)); //time
        } else {
        	Toast.makeText(getApplicationContext(), "error: id=null", Toast.LENGTH_SHORT).show();
        }
    	
    	
    }
    
    /**
     * Each call builds a new SpannableStringBuilder and replaces the previous text, so repeated
     * calls do not stack spans on one another.
     */
    public void fillData() {
    	
    	String intent_title = "";
    	
    	// get the title of the list
    	long t1 = System.currentTimeMillis(); //time
    	
    	ListObject list = dbProxy.fetchList(UUID.fromString(intent_id));
    	
    	long t2 = System.currentTimeMillis(); //time
    	Log.d("TIME", "fetch list:" + (t2-t1)); //time
    	
    	// An empty stored title is shown as a placeholder so the title bar is never blank.
    	if (list.getTitle().equals("")) {
	        intent_title = "(No title)";
	      } else {
	        intent_title = list.getTitle();
	      }
    	mTitleText.setText(intent_title);
    	
    	long t3 = System.currentTimeMillis(); //time
    	Log.d("TIME", "setTitle:" + (t3-t2)); //time
    	
    	// app
    	app = ((MyApp)getApplicationContext());
		// The cache is rebuilt only when no list is cached or a different list is cached. A refill
		// for the same list reuses whatever app.appItems and app.appItemOffsets hold at that
		// moment.
		if (app.appListId == null || !app.appListId.toString().equals(intent_id)) {
			
			long tt0 = System.currentTimeMillis(); //time
			
			// Cleared first so items of the previously cached list do not mix with this one.
			app.appItems.clear();
			
			app.appListId = UUID.fromString(intent_id);
			
			// fetch all the items by listId and put in apps
			
			long tt1 = System.currentTimeMillis(); //time
			Log.d("TIME", "fetch: clear item and fetch list:" + (tt1-tt0)); //time
			
			ObjectSet<ItemObject> result = dbProxy.fetchItemsByListId(UUID.fromString(intent_id));
			
			while (result.hasNext()) {
				app.appItems.add(result.next());
			}
			
			long tt2 = System.currentTimeMillis(); //time
			Log.d("TIME", "fetch: " + result.size() + " items:" + (tt2-tt1)); //time
			
			// The table maps keys to "start end" strings of character offsets into the list body.
			// Item ids and field keys both resolve through it.
			app.appItemOffsets = dbProxy.fetchItemOffsets(UUID.fromString(intent_id));
			
			long tt4 = System.currentTimeMillis(); //time
			Log.d("TIME", "fetch: offsets:" + (tt4-tt2)); //time
		}
		
		// initialize a SpannableString with the body of the list and style it 
		SpannableStringBuilder spanString = new SpannableStringBuilder(list.getBody());
		
		// Each item's table entry starts with its own two offsets, followed by one key per field.
		// For example, "0 25 A B" gives the item the range 0..25, and its two fields read their
		// own "start end" entries stored under A and B.
		for (int i=0; i<app.appItems.size(); i++) {
			
			String item_offset_str = app.appItemOffsets.getTable().get(app.appItems.get(i).getItemId().toString());
			
			StringTokenizer st_item = new StringTokenizer(item_offset_str);
			int[] item_offset = new int[2];
			
			// Reads at most two numbers. If the entry is shorter, the missing offset stays 0.
			for (int k=0; k<item_offset.length; k++) {
				if (st_item.hasMoreTokens()) {
					item_offset[k] = Integer.parseInt(st_item.nextToken());
				} else {
					break;
				}
			}
			
			// apply bullets to list items
			BulletSpan bulletSpan = new BulletSpan(5, Color.parseColor("#FF681F"));
			// A bullet with a 5 px gap, drawn over the item's whole range.
			spanString.setSpan(bulletSpan,item_offset[0], item_offset[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The ItemObject itself is attached as a marker span over its range, so the text
			// records which item covers which characters.
			spanString.setSpan(app.appItems.get(i), item_offset[0], item_offset[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			for (int j=0; j<app.appItems.get(i).getFields().size(); j++) {
				
				// The j-th field takes the next token after the item's two offsets. The key order
				// in the item entry must therefore match the order of getFields().
				StringTokenizer st_field = new StringTokenizer(app.appItemOffsets.getTable().get(st_item.nextToken()));
				
				int[] field_offset = new int[2];
				
				field_offset[0] = Integer.parseInt(st_field.nextToken());
				field_offset[1] = Integer.parseInt(st_field.nextToken());
				
				// Only phone, address, email, webpage and link fields become tappable; any other
				// field type keeps plain text.
				if (app.appItems.get(i).getFields().get(j).getType() == NoteEdit.TYPE_PHONE) {
					URLSpan phone = new URLSpan("tel:" + app.appItems.get(i).getFields().get(j).getValue());
					
					spanString.setSpan(phone, field_offset[0], field_offset[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				} else if (app.appItems.get(i).getFields().get(j).getType() == NoteEdit.TYPE_ADDRESS) {
				
					// "geo:0,0?q=" asks a map app to search for the address text instead of going
					// to fixed coordinates.
					URLSpan address = new URLSpan("geo:0,0?q="+ app.appItems.get(i).getFields().get(j).getValue());
				
					spanString.setSpan(address, field_offset[0], field_offset[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				} else if (app.appItems.get(i).getFields().get(j).getType() == NoteEdit.TYPE_EMAIL) {
					URLSpan email = new URLSpan("mailto:" + app.appItems.get(i).getFields().get(j).getValue());
					
					spanString.setSpan(email, field_offset[0], field_offset[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				} else if (app.appItems.get(i).getFields().get(j).getType() == NoteEdit.TYPE_WEBPAGE) {
					
					URLSpan url = new URLSpan(app.appItems.get(i).getFields().get(j).getValue());
					
					spanString.setSpan(url, field_offset[0], field_offset[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				} else if (app.appItems.get(i).getFields().get(j).getType() == NoteEdit.TYPE_LINK) {
					// Link positions are relative to the field's start. A field starting at 40
					// with a link spanning 3..9 gets its span on 43..49 of the body.
					for (int k=0; k<app.appItems.get(i).getFields().get(j).getLinks().size(); k++) {
						
						// A link URL is split on "_spt_". The first part is the kind, and for
						// "Zalbevik" and "People" the second part is the target. Other kinds become
						// a link only with exactly three parts, the third being the URL.
						final String [] v = app.appItems.get(i).getFields().get(j).getLinks().get(k).getLinkURL().split("_spt_");
						
						Log.d("NoteViewCompact", "links[" + j + "] type: " + v[0]);
						// A "Zalbevik" link opens NoteViewItem in "Link" mode. That screen fetches
						// the item from the database using the id string in v[1].
						if (v [0].equals("Zalbevik")){
							
							ClickableSpan showItem = new ClickableSpan(){
		    					@Override
								public void onClick(View widget) {
		    						Intent i;
		    						
		    						i = new Intent(context, NoteViewItem.class);
		    						i.putExtra("Index", v[1]);
		    						i.putExtra("Type", "Link");
		    						startActivity(i);
		    					}   											    		
					    	};
					    	
					    	spanString.setSpan(showItem, field_offset[0] + app.appItems.get(i).getFields().get(j).getLinks().get(k).getStartPos(), field_offset[0] + app.appItems.get(i).getFields().get(j).getLinks().get(k).getEndPos(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						
						}
						else if (v [0].equals("People")){
						
						// open the linked contact
						ClickableSpan openContact = new ClickableSpan(){
	    					@Override
							public void onClick(View widget) {
	    						Intent intent = new Intent(Intent.ACTION_VIEW);
	    	    				// v[1] is used as a contact lookup key appended to the Contacts
	    	    				// lookup URI.
	    	    				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, v[1]);
	    	    				intent.setData(uri);
	    	    				startActivity(intent);
	    					}   											    		
				    	};
				    	spanString.setSpan(openContact, field_offset[0] + app.appItems.get(i).getFields().get(j).getLinks().get(k).getStartPos(),field_offset[0] + app.appItems.get(i).getFields().get(j).getLinks().get(k).getEndPos(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						
						else if(v.length == 3){
							// Link kinds other than the two above become a plain URL span, but
							// only when the split gave exactly three parts.
							URLSpan url = new URLSpan(v[2]);
							spanString.setSpan(url, field_offset[0] + app.appItems.get(i).getFields().get(j).getLinks().get(k).getStartPos(),field_offset[0] + app.appItems.get(i).getFields().get(j).getLinks().get(k).getEndPos(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					
					}
				}
				
				// Separators exist only between fields, so the last field is skipped. For a field
				// ending at 30, the character at 31 is checked first, then the one at 30.
				if (j < app.appItems.get(i).getFields().size()-1) {
					if (list.getBody().substring(field_offset[1]+1, field_offset[1]+2).equals(separator)) {
						ForegroundColorSpan fieldSeparator = new ForegroundColorSpan(Color.parseColor("#33b5e5"));
					
						spanString.setSpan(fieldSeparator, field_offset[1]+1, field_offset[1]+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (list.getBody().substring(field_offset[1], field_offset[1]+1).equals(separator)) {
						ForegroundColorSpan fieldSeparator = new ForegroundColorSpan(Color.parseColor("#33b5e5"));
					
						spanString.setSpan(fieldSeparator, field_offset[1], field_offset[1]+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				
				}
				
			}
		
		}
		
		long t6 = System.currentTimeMillis(); //time
    	Log.d("TIME", "SpannableString and apply all the tags:" + (t6-t3)); //time
    	
		
	    // All spans are set before this single setText, so the view lays out the finished text
	    // once.
	    mBodyText.setText(spanString);	    
	    
	    long t7 = System.currentTimeMillis(); //time
	    Log.d("TIME", "setText:" + (t7-t6)); //time
	    
	    // Without LinkMovementMethod, taps on the URLSpan and ClickableSpan ranges would not reach
	    // their handlers.
	    mBodyText.setMovementMethod(LinkMovementMethod.getInstance());
	    long t8 = System.currentTimeMillis(); //time
	    Log.d("TIME", "setMovementMethod:" + (t8-t7)); //time
    	
    	
    }
    
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.menu_view, menu);
       return true;
   }
   
   @Override
   public boolean onMenuItemSelected(int featureId, MenuItem item) {
       Intent i;
       switch (item.getItemId()) {
       
       case R.id.add_an_item:
    	   i = new Intent(this, NoteEdit.class);
    	   i.putExtra("Id", intent_id);
    	   i.putExtra("Status", NoteViewStructured.INTENT_ADD_AN_ITEM);
    	   // When the editor returns, onActivityResult calls fillData to show the new item.
    	   startActivityForResult(i, ACTIVITY_EDIT);
    	   return true;
       
       case R.id.change_view:
    	   // Passes the list id, the title currently shown, the menu extra and the view kind
    	   // "Note".
    	   CalendarView.changeView(this, intent_id, mTitleText.getText().toString(), menu, "Note");
    	   return true;
       
       case R.id.search_list_fromView:
    	   i = new Intent(this, SearchUI.class);
    	   i.putExtra("Id", intent_id);
    	   i.putExtra("Title", mTitleText.getText().toString());
    	   startActivityForResult(i, NoteViewStructured.ACTIVITY_SEARCH);
    	   return true;
       
       case R.id.view_settings:
       
    	   
    	   // Replaces this screen with NoteViewStructured. finish() removes it, so going back does
    	   // not return here.
    	   i = new Intent(this, NoteViewStructured.class);	    	   
    	   i.putExtra("Id", intent_id);
    	   
    	   Log.d("change view","view");
		   
		   
		   this.startActivity(i);
		   
		   finish();
		   return true;
       
       }
       // Handle item selection
       return super.onMenuItemSelected(featureId, item);
   }
   
   // refill data when returning from a started activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Refills after any started activity, whether it saved or was cancelled.
		fillData();
	} 

}
