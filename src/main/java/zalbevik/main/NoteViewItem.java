/*
 * Shows a single item's fields as rows of a list. Each row has a name, an icon chosen by field
 * type, and a value made tappable for phone, address, email, web and link fields. fillData reads
 * the "Type" extra: "View" takes the item from the shared MyApp.appItems by position, while any
 * other type (NoteViewCompact sends "Link") fetches it through dbProxy using the item UUID in
 * "Index". Rows are collected as fieldData objects and drawn by the inner myAdapter. The menu
 * starts NoteEdit to add or edit, and every return refills the screen.
 */
package zalbevik.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class NoteViewItem extends ZalbevikListActivity {
	
	private static final String LOG_TAG = "NoteViewItem";
	/**
	 * Request code for NoteEdit; onActivityResult refills whatever code comes back.
	 */
	private static final int ACTIVITY_EDIT=1;
	private TextView mTitleText;
	/**
	 * Assigned in onCreate before fillData runs, because myAdapter inflates rows with it.
	 */
	private LayoutInflater mInflater = null;
	
	private String intent_type;
	/**
	 * Id of the list that owns the item. It comes from the "Id" extra in View mode, or from the
	 * item's own list id in Link mode.
	 */
	private String intent_id;
	
	private MyApp app;
	private ItemObject item;
	
	private Vector<fieldData> data;
	
	private Context context;
	/**
	 * Kept across refills so the View branch can find the same item again and the edit menu knows
	 * which item to open.
	 */
	private String itemId;
	public static final String INTENT_EDIT_ITEM = "Edit an item";
	
	@Override
	public String getChildActivityName() {
	  return getClass().getName();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_list);
		setTitle("Zalbevik v1");
		app = (MyApp)getApplicationContext();
		
		// Set the title of the page
        mTitleText = (TextView) findViewById(R.id.title_bar_text);
        mTitleText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ComicSansMS.ttf"));
        
        // Inflater for the list row layout: notes_row2
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		context = this;
		// Runs after mInflater and context are set, since the adapter and the link click handlers
		// use them.
		fillData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_view_item, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent i;
		switch (item.getItemId()){
		
		case R.id.add_an_item_view:
			i = new Intent(this, NoteEdit.class);
			i.putExtra("Id", intent_id);
			i.putExtra("Status", NoteViewStructured.INTENT_ADD_AN_ITEM);
			startActivityForResult(i, ACTIVITY_EDIT);
			
			break;
		
		case R.id.edit_item:
				
			i = new Intent(this, NoteEdit.class);
			i.putExtra("Id", intent_id);
			// Editing needs both the list id and the item id; adding needs only the list id.
			i.putExtra("Status", INTENT_EDIT_ITEM);
			//  Item ID
			i.putExtra("ItemId", itemId);
			
			startActivityForResult(i, ACTIVITY_EDIT);
			
			break;
			
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		
		return true;
	}
	
	// need to refill data when going back from NoteEdit activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		fillData();
	}
	
	public void fillData() {
		
		String intent_title = "";
		
		Bundle extras = getIntent().getExtras();
		// The extras are reread on every refill, so "Index" always holds the value this screen was
		// first opened with.
		intent_type = extras.getString("Type");
		
		data = new Vector<fieldData>();
		
		if (intent_type.equals("View")) {
			// In View mode "Index" is an int position into the cached items; in Link mode it is an
			// item UUID string.
			item = app.appItems.get(extras.getInt("Index"));
			// A refill after the editor saved keeps the item shown: the editor puts app.appItems
			// back in editor order, so the position may hold another item by then.
			for (ItemObject io : app.appItems)
				if (io.getItemId().toString().equals(itemId))
					item = io;
			// On the first call itemId is still null, so the loop above matches nothing and the
			// item at the given position is kept.
			intent_id = extras.getString("Id");
			itemId = item.getItemId().toString();
			
		} else {
			
			// Link mode does not rely on the MyApp cache. It loads the item straight from the
			// database and derives the list id from it.
			item = dbProxy.fetchItemByItemId(UUID.fromString(extras.getString("Index")));
			
			intent_id = item.getListId().toString();
			
			itemId = item.getItemId().toString();
		}
		
		if (item.getTitle().equals("")) {
	        intent_title = "(No title)";
	      } else {
	        intent_title = item.getTitle();
	      }
		// The first field's value is appended to the title; for example, a title "Lunch" with a
		// first field "Friday" shows "Lunch: Friday".
		if (item.getFields().size() > 0) {
			intent_title = intent_title + ": " + item.getFields().get(0).getValue(); 
		}
		mTitleText.setText(intent_title);
		
		// Not reset for each field. A field whose type matches none of the branches reuses the
		// previous field's icon, or 0 if it is the first field.
		int rowImage = 0;
		
		if (item.getFields().size() > 0) {
			
			FieldObject [] f=new FieldObject [item.getFields().size()];
			
			for (int s=0; s<item.getFields().size(); s++){
				f[s]=item.getFields().get(s);
			}
		
			for (int i=0; i<f.length; i++) {
			
			// set up the values:
			SpannableString fieldValue = new SpannableString(f[i].getValue());
			
			// Checking the field type and set up the icon accordingly
			if (item.getFields().get(i).getType() == NoteEdit.TYPE_TEXT) {   
			
				rowImage = R.drawable.label_text;
			
			} else if (item.getFields().get(i).getType() == NoteEdit.TYPE_NUMBER) {
			
				rowImage = R.drawable.label_number;
			
			} else if (item.getFields().get(i).getType() == NoteEdit.TYPE_PHONE) {									
				rowImage = R.drawable.label_phone;		
				// The span covers the whole value, so a tap anywhere in it dials the number.
				fieldValue.setSpan(new URLSpan("tel:" + fieldValue.toString()), 0, fieldValue.toString().length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
			} else if (item.getFields().get(i).getType() == NoteEdit.TYPE_ADDRESS) {
			
				rowImage = R.drawable.label_address;
				// Uri.encode escapes spaces and punctuation so the whole address survives as one
				// query value.
				fieldValue.setSpan(new URLSpan("geo:0,0?q=" + Uri.encode(fieldValue.toString())), 0, fieldValue.toString().length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
			} else if (item.getFields().get(i).getType() == NoteEdit.TYPE_DATE) {
			
				rowImage = R.drawable.label_date;
			
			} else if (item.getFields().get(i).getType() == NoteEdit.TYPE_TIME) {
			
				rowImage = R.drawable.label_time;
				
			} else if(item.getFields().get(i).getType() == NoteEdit.TYPE_DATEANDTIME) {
			
				// Date-and-time fields use the same icon as plain date fields.
				rowImage = R.drawable.label_date;
			
			} else if(item.getFields().get(i).getType() == NoteEdit.TYPE_LINK) {
			
				rowImage = R.drawable.label_link;
			
				
				Log.d("NoteViewItem", "links size: " + item.getFields().get(i).getLinks().size());
				// Link positions here are offsets inside the field value itself, because each
				// value is its own string rather than a slice of the list body.
				for (int j=0; j<item.getFields().get(i).getLinks().size(); j++) {
				
					final String [] v = item.getFields().get(i).getLinks().get(j).getLinkURL().split("_spt_");
				
					Log.d("NoteViewItem", "links["+j+"] type: " + v[0]);
					if (v [0].equals("Zalbevik")){
					
					ClickableSpan showItem = new ClickableSpan(){
						@Override
						public void onClick(View widget) {
							Intent i;
						
							i = new Intent(context, NoteViewItem.class);
							// The target is passed as a String, which sends the new screen into
							// its non-View branch where it is parsed as a UUID.
							i.putExtra("Index", v[1]);
							i.putExtra("Type", "Link");
							startActivity(i);
							
					    }   											    		
					};
				    fieldValue.setSpan(showItem, item.getFields().get(i).getLinks().get(j).getStartPos(), item.getFields().get(i).getLinks().get(j).getEndPos(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					}
					
					else if (v [0].equals("People")){
						
						// open the linked contact
						ClickableSpan openContact = new ClickableSpan(){
	    					@Override
							public void onClick(View widget) {
	    						Intent intent = new Intent(Intent.ACTION_VIEW);
	    	    				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, v[1]);
	    	    				intent.setData(uri);
	    	    				startActivity(intent);
	    					}   											    		
				    	};
				    	fieldValue.setSpan(openContact, item.getFields().get(i).getLinks().get(j).getStartPos(), item.getFields().get(i).getLinks().get(j).getEndPos(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				    	
				    	
						}
			    	
					else if(v.length == 3){
						// Other link kinds become a plain URL span, and only when the split gave
						// exactly three parts.
						fieldValue.setSpan(new URLSpan(v[2]), item.getFields().get(i).getLinks().get(j).getStartPos(), item.getFields().get(i).getLinks().get(j).getEndPos(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					// Logs the number of parts and the last part of the split link.
					Log.d("NoteViewItem",v.length + " "+  v[v.length-1]);						
				}
			
			} else if (item.getFields().get(i).getType() == NoteEdit.TYPE_EMAIL) {
			
				rowImage = R.drawable.label_email;
				fieldValue.setSpan(new URLSpan("mailto:" + fieldValue.toString()), 0, fieldValue.toString().length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			} else if (item.getFields().get(i).getType() == NoteEdit.TYPE_WEBPAGE) {
			
				rowImage = R.drawable.label_webpage;
				// A page typed without a scheme ("www.example.org") opens as http, as a browser would.
				fieldValue.setSpan(new URLSpan(fieldValue.toString().contains("://") ? fieldValue.toString() : "http://" + fieldValue.toString()), 0, fieldValue.toString().length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			}
			
			String fieldName = item.getFields().get(i).getName();
			
			// Rows follow the order of getFields(), one row per field.
			data.add(new fieldData(fieldName, fieldValue, rowImage));
			
			}
		
		} 
		
		// notes_row2 is the row layout and formatName the text view id the ArrayAdapter base is
		// given; getView below fills all of a row's views itself.
		myAdapter adapter = new myAdapter(this, R.layout.notes_row2, R.id.formatName, data);
		setListAdapter(adapter);
			
		getListView().setSelected(false);
		// Rows are not clickable as a whole; only the link spans inside each value respond to
		// taps.
		getListView().setClickable(false);
		getListView().setTextFilterEnabled(true);
	}
	
private class myAdapter extends ArrayAdapter<fieldData> {

		public myAdapter(Context context, int resource, int textViewResourceId,
				List<fieldData> objects) {
			super(context, resource, textViewResourceId, objects);
		}		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View vi = convertView;
			// Reuses a recycled row when one is given, so only new rows are inflated.
			if(convertView == null) 
				vi = mInflater.inflate(R.layout.notes_row2, null);
			
			fieldData d = getItem(position);
	        
	        TextViewPlus name = (TextViewPlus) vi.findViewById(R.id.formatName);
	        name.setText(d.fieldName);
	        
	        TextViewPlus value = (TextViewPlus) vi.findViewById(R.id.value);
	        // Set on every row's value view so its URLSpan and ClickableSpan ranges receive taps
	        // inside the list.
	        value.setMovementMethod(LinkMovementMethod.getInstance());
	        value.setText(d.fieldValue);
	        
	        ImageView icon = (ImageView) vi.findViewById(R.id.formatIcon);
	        icon.setImageResource(d.imageSrc);
	        
	        return vi;
		}

	}

/**
 * Holds one row: the field name, the styled value with its spans, and the drawable resource id for
 * the icon.
 */
private class fieldData {
	protected String fieldName;
	protected SpannableString fieldValue;
	protected int imageSrc;
	
	fieldData(String name, SpannableString value, int imageResource) {
		fieldName = name;
		fieldValue = value;
		imageSrc = imageResource;
	}
}

}
