/*
 * Shows the items of one list as map markers, and lets the user open an item or switch to another
 * view of the same list. onCreate fills the shared MyApp item cache from the database when the
 * requested list differs from the cached one, then takes one address per item. It geocodes the
 * addresses on a background thread and posts to mHandlerMarkers, which places the markers and fits
 * the camera on the main thread. onInfoWindowClick maps a marker back to its item by comparing
 * rounded coordinates. The options menu starts other activities with the list id, the
 * comma-separated menu string and, for the day view, index-aligned date and time lists.
 */
package zalbevik.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.db4o.ObjectSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener, GoogleMap.OnInfoWindowClickListener {
	
	private final String LOG_TAG = "MapActivity";
	
	/**
	 * Taken from MyApp in onCreate. It is null until MyApp's service connection has fired, and in
	 * that case onCreate stops early.
	 */
	private DBHelperService.DBHelperServiceBinder dbProxy;
	private String intent_id;
	private TextView mTitle;
	private MyApp app;
	private Context context;
	/**
	 * Comma-separated view names from the "menu" extra. They are split into the change-view
	 * dialog's choices and handed on to the next view.
	 */
	private String menu;

	private GoogleMap mMap;
	// The geocoder's URL, the address appended to it. The system property zalbevik.geocode.url
	// points it elsewhere, e.g. at a local stand-in.
	private final String geocodeApi = System.getProperty("zalbevik.geocode.url",
			"http://maps.googleapis.com/maps/api/geocode/json?sensor=true&address=");
	/**
	 * address, lat and lng each hold exactly one entry per item of app.appItems, at the same
	 * index. A lat/lng of -1000.0 marks an item without a usable location.
	 */
	ArrayList<String> address;
	ArrayList<Double> lat, lng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_list);
		
		// Read before anything else so a missing proxy stops onCreate before any database call.
		dbProxy = ((MyApp) getApplicationContext()).getDatabaseProxy();
		if (dbProxy == null) {
			Log.e(LOG_TAG, "error: db proxy is null");
			return;
		}
		// The map is configured before the extras are checked, so the early returns below still
		// leave a set-up map.
		setUpMapIfNeeded();
		
		Bundle extras = getIntent().getExtras();
		intent_id = extras.getString("Id");
		menu = extras.getString("menu");
		if (intent_id == null) {
			Log.e(LOG_TAG, "error: intent id is null");
			return;
		}
		if (menu == null) {
			Log.e(LOG_TAG, "error: no menu ku");
			return;
		}
		
		//set title bar text
		mTitle = (TextView) findViewById(R.id.title_bar_text_map);
		if (extras.getString("title") != null)
			mTitle.setText(extras.getString("title"));
		
		app = (MyApp)getApplicationContext();
		// The cache is reloaded only when the cached list id differs, so reopening the same list
		// reuses app.appItems without a database query. UUID.fromString throws
		// IllegalArgumentException on a malformed id.
		if (app.appListId == null || !app.appListId.toString().equals(intent_id)) {
			long tt0 = System.currentTimeMillis();
			// app.appItems is shared through MyApp, so it is cleared before the new list's items
			// are appended.
			app.appItems.clear();
			app.appListId = UUID.fromString(intent_id);
			long tt1 = System.currentTimeMillis();
			Log.d("TIME", "fetch: clear item and fetch list:"+(tt1-tt0));
			
			//fetch items
			ObjectSet<ItemObject> result = dbProxy.fetchItemsByListId(UUID.fromString(intent_id));
			while (result.hasNext()) {
				ItemObject item = result.next();
				app.appItems.add(item);				
			}
			long tt2 = System.currentTimeMillis();
			Log.d("TIME", "fetch: "+result.size()+" items:"+(tt2-tt1));
			// Offsets are replaced together with the items so both describe the same list.
			app.appItemOffsets = dbProxy.fetchItemOffsets(UUID.fromString(intent_id));
			long tt4 = System.currentTimeMillis();
			Log.d("TIME", "fetch: offsets:"+(tt4-tt2));
		}
		context = this;
		
		lng = new ArrayList<Double>();
		lat = new ArrayList<Double>();
		address = new ArrayList<String>();
		
		//get address from items
		for (int i=0; i<app.appItems.size(); i++) {
			// Only the first address field of an item is used. An item without one gets the "kuku"
			// placeholder so that address stays index-aligned with app.appItems.
			boolean isAddress = false;
			for (int j=0; j<app.appItems.get(i).getFields().size(); j++) {
				if (app.appItems.get(i).getFields().get(j).getType() == NoteEdit.TYPE_ADDRESS) {
					address.add(app.appItems.get(i).getFields().get(j).getValue());
					isAddress=true;
					
					break;
				}
			}
			if (isAddress == false)
				address.add("kuku");
		}
		
		if (app.appItems.size() != address.size()) {
			Log.e(LOG_TAG, "address list calculate error");
			return;
		}
		
		//get lat and lng through address by Geocoding api and json, and connection thread
		new Thread(new Runnable(){
			public void run(){
				HttpClient client = new DefaultHttpClient();
				// One HttpGet is reused for every address, and its URI is reset on each iteration.
				HttpGet get = new HttpGet();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responseBody = null, api;
				JSONObject jsonObj, locationObj;
				for (int i = 0; i < address.size(); i++) {
					if (!address.get(i).equals("kuku")) {
						try {
							// URL-encodes the address, so "12 Main St" becomes "12+Main+St". The
							// fallback only turns spaces into plus signs.
							api = geocodeApi + URLEncoder.encode(address.get(i), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							api = geocodeApi + address.get(i).replace(' ', '+');
						}
						get.setURI(URI.create(api));
						// Reset so that a failed request cannot reuse the previous address's
						// response.
						responseBody = null;
						try {
							responseBody = client.execute(get, responseHandler);
						} catch (ClientProtocolException e) {
							Log.e(LOG_TAG, "Error: can't connect to Internet");
							e.printStackTrace();
						} catch (IOException e) {
							Log.e(LOG_TAG, "Error: can't connect to Internet");
							e.printStackTrace();
						}
						if (responseBody != null) {
							try {
								jsonObj = new JSONObject(responseBody);
								// Only the first geocoding result is used. An empty or absent
								// "results" array throws JSONException and yields the -1000.0
								// pair.
								locationObj = jsonObj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
								lat.add(locationObj.getDouble("lat"));
								lng.add(locationObj.getDouble("lng"));
								Log.d(LOG_TAG,"json address found: "+jsonObj.getJSONArray("results").getJSONObject(0).getString("formatted_address"));
							} catch (JSONException e) {
								//no location found
								e.printStackTrace();
								
								lat.add(-1000.0);
								lng.add(-1000.0);
							}
						}
						else {
							//no address or network error
							lat.add(-1000.0);
							lng.add(-1000.0);
						}
					}
					else {
						//no address field
						lat.add(-1000.0);
						lng.add(-1000.0);
					}
					
					// The last entry of lat and lng is the one just appended for index i.
					Log.d(LOG_TAG, "i = "+i+"; lat, lng: "+lat.get(lat.size()-1)+", "+lng.get(lng.size()-1));
				}
				
				// Each iteration appends exactly one lat and one lng, so the handler is posted
				// only after every address has its pair.
				if (lat.size() == address.size() && lng.size() == address.size()) {
					Message msg = mHandlerMarkers.obtainMessage();
					mHandlerMarkers.sendMessage(msg);
				}
				else
					Log.e(LOG_TAG, "error: lat and lng size");
				// Releases the client's connections after the loop is done.
				client.getConnectionManager().shutdown();
			}
		}).start();
	}
	
	//adds markers for geocoded items and fits the camera to them
	final Handler mHandlerMarkers = new Handler() {
		// The handler is created as a field, during construction on the main thread, so this
		// method runs where the map may be changed.
		@Override
		public void handleMessage(Message msg) {
			// No map (map services unavailable) gets only the "not ready" note.
			if (!checkReady())
				return;
			// Any size mismatch, or an empty list, leaves the map without markers.
			if (app.appItems.size() != address.size() || address.size() != lat.size() || address.size() != lng.size() || address.size() <= 0)
				return;
			ArrayList<LatLng> mlist = new ArrayList<LatLng>();
			for (int i=0; i<app.appItems.size(); i++) {
				// Items holding the -1000.0 marker get no marker and are left out of the camera
				// bounds.
				if (lat.get(i)!=-1000.0 && lng.get(i)!=-1000.0) {
					String title = "";
					String des = "";
					for (int j=0; j<app.appItems.get(i).getFields().size(); j++) {
						if (app.appItems.get(i).getFields().get(j).getType() != NoteEdit.TYPE_ADDRESS) {
							if (title.length() == 0) {
								title = app.appItems.get(i).getFields().get(j).getValue();
							}
							else {
								if (des.length() == 0)
									des = app.appItems.get(i).getFields().get(j).getValue();
							}
							if (title.length()>0 && des.length()>0)
								break;
						}
					}
					// The first non-address field becomes the title and the second becomes the
					// snippet. Example: fields Name "Cafe" and Address "X" give title "Cafe" and
					// snippet "X". With no other fields, the title is the address and the snippet
					// is empty.
					if (title.length() == 0) {
						title = address.get(i);
						des = "";
					}
					else {
						if (des.length() == 0)
							des = address.get(i);
					}
					LatLng l = new LatLng(lat.get(i), lng.get(i));
					mMap.addMarker(new MarkerOptions().position(l).title(title).snippet(des)
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
					Log.d(LOG_TAG, "Add marker "+i);
					
					mlist.add(l);
				}
			}
			if (mlist.size() > 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (int i=0; i<mlist.size(); i++)
					builder.include(mlist.get(i));
				LatLngBounds bounds = builder.build();
				// Fits every placed marker with 50 pixels of padding. A single marker gives bounds
				// of one point.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
				Log.d(LOG_TAG, "move done");
			}
		}
	};
	
	/**
     * Sets up the map if it has not already been instantiated. This ensures that
     * {@link #setUpMap()} is only called when {@link #mMap} is not null.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Configures the map UI and registers the info window click listener.
     * <p>
     * This should only be called when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        // Hide the zoom controls.
        mMap.getUiSettings().setZoomControlsEnabled(false);
        
        mMap.setOnInfoWindowClickListener(this);
    }

    /**
     * When the map is not ready the CameraUpdateFactory cannot be used. This should be called on
     * all entry points that call methods on the Google Maps API.
     */
    private boolean checkReady() {
        // Warns the user with a short toast and reports that no map calls may be made.
        if (mMap == null) {
            Toast.makeText(this, "Map is not ready.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
	public void onInfoWindowClick(Marker marker) {
		// On a match the loop breaks, so i is left as the index of the matched item in
		// app.appItems.
		boolean isDetail = false;
		int i;
		for (i=0; i<lng.size(); i++) {
			if (i < lat.size() && lat.get(i)!=-1000.0 && lng.get(i)!=-1000.0) {
				LatLng l = marker.getPosition();
				// Both positions are rounded to five decimals before comparing, so 45.1234567
				// becomes 45.12346. The first item at a matching spot wins, so two items at the
				// same rounded point both open the first one.
				if ((Math.round(l.latitude*100000.0)/100000.0) == (Math.round(lat.get(i)*100000.0)/100000.0) &&
					(Math.round(l.longitude*100000.0)/100000.0) == (Math.round(lng.get(i)*100000.0)/100000.0)) {
					isDetail = true;
					break;
				}
			}
		}
		
		if (isDetail) {
			Intent intent = new Intent(context, NoteViewItem.class);
			// The list id comes from the matched item, and "Index" is its position in
			// app.appItems.
			intent.putExtra("Id", app.appItems.get(i).getListId().toString());
			intent.putExtra("Index", i);
			intent.putExtra("Type", "View");
			startActivityForResult(intent, NoteViewStructured.ACTIVITY_VIEW);
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (!checkReady()) {
            return;
        }
        Log.i(LOG_TAG, "item selected at position "+position+ " with string " + parent.getItemAtPosition(position));
        // Child 0 of the spinner-like parent is the shown selection, and its text is set to white.
        TextView tv = (TextView) parent.getChildAt(0);
        tv.setTextColor(Color.rgb(255, 255, 255));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Don't care about nothing being selected.
    }

  //add menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_view, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			// Opens NoteEdit to add an item to the current list, and the result comes back under
			// ACTIVITY_EDIT.
			case R.id.add_an_item:
				i = new Intent(this, NoteEdit.class);
				i.putExtra("Id", intent_id);
				i.putExtra("Status", "Add an item");
				startActivityForResult(i, NoteViewStructured.ACTIVITY_EDIT);
				
				break;
			case R.id.change_view:
				//pop up a dialog to change view
				AlertDialog.Builder view_dialog_builder = new AlertDialog.Builder(MapActivity.this);
				view_dialog_builder.setTitle("Change view");
				// The dialog's choices are the menu entries in order, and index 2 is preselected.
				final String[] views = menu.split(",");
				view_dialog_builder.setSingleChoiceItems(views, 2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						
						// Each branch finishes this activity after starting the new view, so the
						// map does not stay on the back stack.
						if (views[item].equals("Note")) {
							Intent i = new Intent(context, NoteViewCompact.class);
							i.putExtra("Id", intent_id);
							Log.d(LOG_TAG, "View as note");
							i.putExtra("menu", menu);
							startActivity(i);
							finish();
						}
						else if (views[item].equals("List")) {
							// Unlike the other branches, the list view gets no menu or title
							// extra.
							Intent i = new Intent(context, NoteViewStructured.class);
							i.putExtra("Id", intent_id);
							Log.d(LOG_TAG, "View as list");
							startActivity(i);
							finish();
						}
						else if (views[item].equals("Calendar (week)")) {
							// Passes today's date formatted as yyyy-MM-dd with the US locale.
							DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							Date date = new Date();
							Log.d(LOG_TAG, "current date: "+dateFormat.format(date));
							Intent i = new Intent(context, CalendarView.class);
							i.putExtra("Id", intent_id);
							i.putExtra("date", dateFormat.format(date));
							i.putExtra("title", mTitle.getText());
							i.putExtra("menu", menu);
							Log.d(LOG_TAG, "View as calendar");
							startActivity(i);
							finish();
						}
						else if (views[item].equals("Calendar (day)")) {
							Intent i = new Intent(context, DayViewActivity.class);
							i.putExtra("Id", intent_id);
							i.putExtra("title", mTitle.getText());
							i.putExtra("menu", menu);
							//put extra calendar day view dates
							String calDayDifDates = "";
							String calDayDates = "";
							String calDayTimes = "";
							String calDayIndexes = "";
							for (int k=0; k<app.appItems.size(); k++) {
								ItemObject io = app.appItems.get(k);
								for (int j=0; j<io.getFields().size(); j++) {
									if (io.getFields().get(j).getType() == NoteEdit.TYPE_DATEANDTIME || io.getFields().get(j).getType() == NoteEdit.TYPE_TIME) {
										// A value with two comma parts is read as date and time,
										// and a value with one part is read as a time with date
										// "none". Example: item 0 "d1, 10:00", item 2 "d1, 12:00"
										// and item 3 "9:00" give difDates "d1,none", dates
										// "d1,d1,none", times "10:00,12:00,9:00" and indexes
										// "0,2,3".
										String[] dAm = io.getFields().get(j).getValue().split(",");
										if (dAm.length == 2) {
											// difDates lists each date once, in first-seen order.
											if (calDayDifDates.length()==0)
												calDayDifDates += dAm[0].trim();
											else {
												// Wrapping both sides in commas matches whole
												// entries only, so "1" is not found inside "11".
												if (!("," + calDayDifDates + ",").contains("," + dAm[0].trim() + ","))
													calDayDifDates += ","+dAm[0].trim();
											}
											if (calDayDates.length() == 0)
												calDayDates += dAm[0].trim();
											else
												calDayDates += ","+dAm[0].trim();
											if (calDayTimes.length() == 0)
												calDayTimes += dAm[1].trim();
											else
												calDayTimes += ","+dAm[1].trim();
											if (calDayIndexes.length() == 0)
												calDayIndexes += k;
											else
												calDayIndexes += ","+k;
										}
										else if (dAm.length == 1) {
											if (calDayDifDates.length() == 0)
												calDayDifDates += "none";
											else {
												// A plain substring test is enough here because
												// "none" is added only once.
												if (!calDayDifDates.contains("none"))
													calDayDifDates += ",none";
											}
											if (calDayDates.length() == 0)
												calDayDates += "none";
											else
												calDayDates += ",none";
											if (calDayTimes.length() == 0)
												calDayTimes += dAm[0].trim();
											else
												calDayTimes += ","+dAm[0].trim();
											if (calDayIndexes.length() == 0)
												calDayIndexes += k;
											else
												calDayIndexes += ","+k;
										}
										else
											Log.e(LOG_TAG, "dAm size error");
									}
								}
							}
							Log.d(LOG_TAG, "difDates="+calDayDifDates+", dates="+calDayDates
									+", indexes="+calDayIndexes);
							// Any other number of parts is logged and skipped, so the four lists
							// stay aligned.
							i.putExtra("calDayDifDates", calDayDifDates);
							i.putExtra("calDayDates", calDayDates);
							i.putExtra("calDayTimes", calDayTimes);
							i.putExtra("calDayIndexes", calDayIndexes);
							
							startActivity(i);
							finish();
						}
					}
				});
				Dialog view_dialog = view_dialog_builder.create();
				view_dialog.show();
				
				break;
			case R.id.search_list_fromView:
                // Opens the search screen for this list with the current title, and the result
                // comes back under ACTIVITY_SEARCH.
                i = new Intent(this, SearchUI.class);
                i.putExtra("Id", intent_id);
                i.putExtra("Title", mTitle.getText());
                startActivityForResult(i, NoteViewStructured.ACTIVITY_SEARCH);
				
				break;
			case R.id.view_settings:

				// Consumed with no action; the method still returns true.
				break;
			default:
				// Unhandled ids go to the default handling.
				return super.onMenuItemSelected(featureId, item);
		}
	
		return true;
	}
}
