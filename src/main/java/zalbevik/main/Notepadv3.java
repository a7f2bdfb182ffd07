/*
 * Shows every stored list as a row of titles, opens the view, edit and create screens for them,
 * and runs import, export, backup and restore from its menus. fillData rebuilds the rows from
 * dbProxy. When a row is clicked, edited or deleted, its position is used as an index into a fresh
 * fetchAllLists result. Long jobs run on background threads that post to handler, which clears the
 * cached list id and calls fillData again. The application object app holds the shared state: the
 * cached list id with its items and offsets, the sheet row count that drives progress, and the
 * last location.
 */
package zalbevik.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.db4o.ObjectSet;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

/* the main list activity (front page) */
public class Notepadv3 extends ZalbevikBaseListActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult ignores which one comes back and
     * refreshes the rows for each of them.
     */
    private static final int ACTIVITY_CREATE=0;
    private static final int ACTIVITY_EDIT=1;
    private static final int ACTIVITY_VIEW=2;
    private static final int ACTIVITY_SEARCH = 3;
    /**
     * Item ids for the row context menu, matched in onContextItemSelected.
     */
    private static final int DELETE_ID = 1;
    private static final int EDIT_ID = 2;
    /**
     * Shared by the import, export, backup and restore flows; each flow replaces it with a new
     * dialog before starting its threads.
     */
    private ProgressDialog progressBar;
    /**
     * Written by the import or export worker thread and polled by the watcher thread, hence
     * volatile; it is 0 while a job runs and 100 once the worker is done.
     */
    private volatile int progress;
    /**
     * Kept so the anonymous dialog listeners, where this is the listener, can build dialogs on the
     * activity.
     */
    private Context context;
    private MyApp app;
    private TextView title_bar_text;
    private LocationListener mlocListener;

    public static final String LOG_TAG = "Notepadv3";

    /**
     * The no-argument Handler binds to the thread that constructs the activity, so handleMessage
     * runs there and may touch the list view; the message content is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing the cached list id makes the next edit reload its items from the database,
            // since an import or restore may have changed them.
            app.appListId = null;
            fillData("onMenuItemSelected(Import) or restore");
       }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.notes_list);
        context = this;

        app = (MyApp) getApplicationContext();
        
        title_bar_text = (TextView) findViewById(R.id.title_bar_text);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/ComicSansMS.ttf");
        title_bar_text.setTypeface(tf);
     
        // Long presses on a row open the menu built in onCreateContextMenu.
        super.registerForContextMenu(getListView());

        // Acquire a reference to the system Location Manager
        LocationManager mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        mlocListener = new MyLocationListener();
        
        // Register the listener with the Location Manager to receive location updates
        mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
        
        // fillData reads from dbProxy, so the rows are filled here only once it exists; otherwise
        // they stay empty until a later call such as onActivityResult.
        if(dbProxy != null){
            this.fillData("onCreate");
        }
    }
    
    // The location updates end with the activity; a new one (e.g. after a rotation) asks again.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mlocListener);
    }
    
    @Override
	public String getChildActivityName(){
    	return getClass().getName();
    }
    
    @Override
	// fill data based on new all list
	public void fillData(String where) {
		long tt1 = System.currentTimeMillis();

		/// retrieve fresh data when calling this method
		ObjectSet<ListObject> allList = dbProxy.fetchAllLists();
		
		Log.i(LOG_TAG, "applist.size: " + allList.size());

		// One title per stored list, in the order fetchAllLists returns them; that position is
		// what the click and context-menu handlers later use as an index.
		String[] titles = new String[allList.size()];

		ListObject l;
	
		if (allList.size() > 0){
		    for(int i1 = 0; i1 < allList.size(); i1++){
		    	l = allList.get(i1);
				// A null or empty title is shown as a placeholder so the row is never blank.
				if (l.getTitle() == null || l.getTitle().equals(""))
				    titles[i1] = "(No title)";
				else
				    titles[i1] = l.getTitle(); 
			}
		}

		// ArrayAdapter reports each row's id as its position, which is why the handlers can cast
		// the id to an index.
		this.setListAdapter(new ArrayAdapter<String>(this,R.layout.notes_row,titles));

		// Zero and one both take the singular, e.g. 0 lists gives "Zalbevik (0 list)".
		if (allList.size() <= 1)
			title_bar_text.setText("Zalbevik (" + allList.size() + " list)");
		else
			title_bar_text.setText("Zalbevik (" + allList.size() + " lists)");

		long tt2 = System.currentTimeMillis();
		Log.i(LOG_TAG, "fillData called in Notepadv3 by "+ where + ", took " + (tt2-tt1) + "ms.");
	}
    
    
    // The selection of the menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =getMenuInflater();
        inflater.inflate(R.menu.menu_frontpage, menu);
        return true;
    }
    
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.add_list:
				createNote();
				return true;
	
			case R.id.import_list:
				// One dialog covers both directions: picking a file starts an import, and the
				// positive button exports.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Please select a file to import, or click \"Export\" to export all lists.");
				builder.setCancelable(true);
				
				// export button: export all DB entries
				builder.setPositiveButton("Export", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.dismiss();

						progressBar = new ProgressDialog(context);
						progressBar.setCancelable(false);
						progressBar.setMessage("Exporting...");
						progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressBar.setProgress(0);
						progressBar.setMax(100);
						progressBar.show();
						progress = 0;
					
						/// retrieve fresh data when calling this method
						final ObjectSet<ListObject> allList = dbProxy.fetchAllLists();
					
						// The worker sets progress to 100 and appSheetLastRow to -1 when writing ends.
						// This is the only thing that ends the watcher loop.
						Thread t = new Thread(new Runnable() {
							DummyDataLoader d;
							public void run() {
								d = new DummyDataLoader();
								// Runs synchronously on this worker thread; only when it returns
								// are the refresh, the final progress and the sheet reset issued.
								d.writeData(dbProxy, allList, app);
								// The message reaches handler on the UI thread, which refills the
								// rows.
								handler.sendMessage(handler.obtainMessage());
								progress = 100;
								// Leaves the shared row count non-positive, so the next job's
								// watcher computes nothing until the count is set again.
								app.appSheetLastRow = -1;
							}
						});
						t.start();
					
                       	// The watcher computes a percentage only while appSheetLastRow is positive. For
                       	// example, appSheetLastRow 52 with 25 items gives 25*100/50 = 50.
                       	Thread d = new Thread(new Runnable() {
				    		public void run() {
				    			while (progress < 100) {
				    				if (app.appSheetLastRow > 0) {
				    					// calculate the progress as a percentage; progress itself is
				    					// left to the worker, so its 100 is never overwritten
				    					progressBar.setProgress((app.appItems.size() * 100)/(app.appSheetLastRow - 2));
				    					try {
				    						Thread.sleep(1000);
				    					} catch (InterruptedException e) {
				    						e.printStackTrace();
				    					}
				    				}
				    			}
				    			// Reached only after the worker has set progress to 100.
				    			progressBar.dismiss();
				    		}
				    	});
				    	d.start();
				    }
				});
				
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
				    }
				});

				// Import candidates are the .xls names in the main directory; an absent directory
				// gives an empty choice list, leaving only Export and Cancel.
				File mPath = new File(EdgeConstants.DIR_PATH_SDCARD_EDGE_MAIN);
				String[] mFileList;
				final String[] fileNames;
				FilenameFilter filter = new FilenameFilter(){
					public boolean accept(File dir, String filename)
					{ return filename.endsWith(".xls"); } // change file format here if needed
				};
				if (mPath.exists())
					mFileList = mPath.list(filter);
				else
					mFileList = new String[0];
					
				// Copied to a final local so the choice listener can map the picked index back to
				// a name.
				fileNames = mFileList;

				// retrieve dB entries from file.
				builder.setSingleChoiceItems(mFileList, -1,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the picked row, an index into the same array the dialog shows.
						final String file = fileNames[which];
						dialog.dismiss();
						progressBar = new ProgressDialog(context);
						progressBar.setCancelable(false);
						progressBar.setMessage("Importing " + file + "...");
						progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressBar.setProgress(0);
						progressBar.setMax(100);
						progressBar.show();
						progress = 0;
						Thread t = new Thread(new Runnable() {
							DummyDataLoader d;
							public void run() {
								d = new DummyDataLoader();
								// The path is built from the SD card root and the directory name
								// rather than from mPath.
								d.loadData(dbProxy, SD_Card.Get_SD_Card_Path() + "/"+ EdgeConstants.EDGE_SDCARD_DIRECTORY_NAME + "/" + file, app);
								handler.sendMessage(handler.obtainMessage());
								progress = 100;
								app.appSheetLastRow = -1;
							}
						});
						t.start();
						Thread d = new Thread(new Runnable() {
				    		public void run() {
				    			while (progress < 100) {
				    				if (app.appSheetLastRow > 2) { // a sheet with a last row of 2 would divide by zero
				    					// calculate the progress as a percentage; progress itself is
				    					// left to the worker, so its 100 is never overwritten
				    					progressBar.setProgress((app.appItems.size() * 100)/(app.appSheetLastRow - 2));
				    					try {
				    						Thread.sleep(1000);
				    					} catch (InterruptedException e) {
				    						e.printStackTrace();
				    					}
				    				}
				    			}
				    			progressBar.dismiss();
				    			// Together with the worker's message, this asks handler for a
				    			// second refresh after the dialog closes.
				    			handler.sendMessage(handler.obtainMessage());
				    		}
				    	});
				    	d.start();
					}
				});
				Dialog d = builder.create();
				d.show();
				
				return true;
				
			case R.id.settings:
				// Restore is on the positive button and Backup on the negative one.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		 
				// set title
				alertDialogBuilder.setTitle("Backup/Restore Zalbevik DB");
		 
				// set dialog message
				alertDialogBuilder
					.setMessage("Press \"Backup\" to backup Zalbevik's database, or press \"Restore\" to restore lists form the backuped database.")
					.setCancelable(true)
					.setPositiveButton("Restore",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.dismiss();
							progressBar = new ProgressDialog(context);
							progressBar.setCancelable(false);
							progressBar.setMessage("Restoring...");
							// A spinner is used because these jobs report no progress.
							progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressBar.show();
							
							Thread t = new Thread(new Runnable() {
								public void run() {
									// Blocks this thread until the restore returns, then closes
									// the spinner and asks handler to reload the rows and drop the
									// cached list id.
									dbProxy.restoreZalbevik(EdgeConstants.DB_BACKUP_DIRECTORY);
									progressBar.dismiss();
									handler.sendMessage(handler.obtainMessage());
								}
								
							});
							t.start();
						}
					  })
					.setNegativeButton("Backup",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							progressBar = new ProgressDialog(context);
							progressBar.setCancelable(false);
							progressBar.setMessage("Backing up...");
							progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressBar.show();
							Thread t = new Thread(new Runnable() {
								public void run() {
									// No handler message follows a backup, so the rows and the
									// cached list id stay as they are.
									dbProxy.backupZalbevik(EdgeConstants.DB_BACKUP_DIRECTORY);
									progressBar.dismiss();
								}
								
							});
							t.start();
						}
					});
				
		 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
				
					// show it
					alertDialog.show();
					
					return true;
				
			case R.id.search_list:
				
				// delete current oauth session
				dbProxy.removeOAuthInfoObject(new OAuthInfoObject(null, null, null, null));
				
				//open SearchUI activity page
				Intent i = new Intent(this, SearchUI.class);
				// Started for a result so that returning from the search screen refreshes the rows
				// through onActivityResult.
				startActivityForResult(i, ACTIVITY_SEARCH);
				
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
    // The Context-sensitive menu component
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both use group 0 and order 0, so they appear in the order added: delete, then edit.
        menu.add(0, DELETE_ID, 0, R.string.menu_delete);
        menu.add(0, EDIT_ID, 0, R.string.frontmenu_edit);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {        
        ObjectSet<ListObject> allList;
        ListObject l;
        int index;
        switch(item.getItemId()) {
            case DELETE_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The row id is its position, which indexes a fresh fetch; e.g. the third row
                // gives id 2 and allList.get(2).
                index = (int)info.id;
                allList = dbProxy.fetchAllLists();
                l = allList.get(index);
                dbProxy.deleteList(l.getListId());
                // The cached list and items are cleared even when the deleted list was not the
                // cached one, so the next edit reloads.
                app.appListId = null;
    			app.appItems.clear();
                fillData("onContextItemSelected(delete)");
                return true;
       
            case EDIT_ID:
            	
            	// retrieve the list that is to be edited
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                index = (int)info.id;
                allList = dbProxy.fetchAllLists();
                l = allList.get(index);
                
                //load all information of the list to be edit.
                if (app.appListId == null || !app.appListId.equals(l.getListId())) {
	                // Reached only when no list is cached or a different one is; editing the
	                // cached list again reuses app.appItems unchanged.
	                app.appItems.clear();
	                app.appListId = l.getListId();
	                ObjectSet<ItemObject> result = dbProxy.fetchItemsByListId(app.appListId);
	                while (result.hasNext())
	                	app.appItems.add(result.next());
	                // The offsets must be fetched before the sort, since CustomComparator reads
	                // them from app.appItemOffsets.
	                app.appItemOffsets = dbProxy.fetchItemOffsets(app.appListId);
	                Collections.sort(app.appItems, new CustomComparator());
                }
                Intent j = new Intent(this, NoteEdit.class);
                // The list id travels as a string; Status labels the editor's mode.
                j.putExtra("Id", l.getListId().toString());
                j.putExtra("Status", "Edit the list");
                startActivityForResult(j, ACTIVITY_EDIT);
                
                return true;
		   
       }
      return super.onContextItemSelected(item);
    }

    private void createNote() {
        // No Id or Status extra is sent, unlike the edit path.
        Intent i = new Intent(this, NoteEdit.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }
    
    // when an item is pressed, call NoteViewActivity page
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // retrieve fresh data when calling this method
        ObjectSet<ListObject> allList = dbProxy.fetchAllLists();

        /// change ItemId to index in the db table

        int index = (int) id;
        // The id is the row position here too, as in the context menu.
        ListObject list = allList.get(index);
        Intent i = new Intent(this, NoteViewStructured.class);
        i.putExtra("Id", list.getListId().toString());
        startActivityForResult(i, ACTIVITY_VIEW);
    }
    
    // when the returning from other activities, call this
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Runs for every request code and result code, including cancelled ones.
        this.fillData("onActivityResult(return)");
    }
    
    // orders items by the first token of their stored offset
    public class CustomComparator implements Comparator<ItemObject> {
    	@Override
    	public int compare(ItemObject f1, ItemObject f2)
    	{
    		// Each item's offset string is looked up by its id; only the first
    		// whitespace-separated token counts, e.g. "12 3" sorts as 12.
    		String temp1 = app.appItemOffsets.getTable().get(f1.getItemId().toString());
    		// A missing offset is only logged, with the item's first field value and its id; the
    		// tokenizer below still receives the null.
    		if (temp1 == null) {
    			Log.d(LOG_TAG, "about to crash -- reading item field[0] = " + f1.getFields().get(0).getValue());
    			Log.d(LOG_TAG, "itemId = " + f1.getItemId().toString());
    		}
    		StringTokenizer st1 = new StringTokenizer (temp1);
    		int i1 = Integer.parseInt(st1.nextToken());
    		
    		// The second item gets no such logging.
    		String temp2 = app.appItemOffsets.getTable().get(f2.getItemId().toString());		
    		StringTokenizer st2 = new StringTokenizer (temp2);
    		int i2 = Integer.parseInt(st2.nextToken());
    		
    		// Comparing rather than subtracting keeps the result at -1, 0 or 1 with no int
    		// overflow.
    		if( i1 == i2) return 0;
    		if( i1 > i2) return 1; 
    		return -1;
    	}
    }
    
   public class MyLocationListener implements LocationListener {

	   /** Stores the latest location in the application. */
	   @Override
	   public void onLocationChanged(Location loc) {
		   // Both coordinates go to the application object, overwriting the last fix; updates come
		   // from the network provider with no time or distance threshold.
		   app.appLat = loc.getLatitude();
    
		   app.appLng = loc.getLongitude();
	   }

	   @Override
	   public void onProviderDisabled(String provider) {
		   // Provider changes are only logged and do not stop the updates.
		   Log.d(LOG_TAG, "location disabled");
	   }

	   @Override
	   public void onProviderEnabled(String provider) {
		   Log.d(LOG_TAG, "location enabled");
	   }

	   /**
	    * Status changes are ignored.
	    */
	   @Override
	   public void onStatusChanged(String provider, int status, Bundle extras) {

	   }
   }
    
}
