package zalbevik.main;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

/**
 * This is an application class used to store the app data
 * and hold the connection to the database service.
 *
 * @see Application
 */
public class MyApp extends Application
{
	// Log tag
	public static final String LOG_TAG = "MyApp";

	// This object stores some basic information about the application that can be accessed
	// anywhere in the application.
	// The @arg appItems holds all the items in the currently opened list.
	// The @arg appListId holds the list ID of the currently opened list.
	// The @arg indexObjects list allows us to store objects to identify the fields that have been indexed.
	// The DBProxy allows us to do database manipulation
	public ArrayList<ItemObject> appItems;
	public ArrayList<ItemObject> indexObjects;
	public UUID appListId = null;
    public ItemOffsets appItemOffsets;
    public int appSheetLastRow;
	protected DBHelperService.DBHelperServiceBinder dbProxy;

    public double appLat;
    public double appLng;
	
	private ServiceConnection serviceConnection;

    @Override
    public void onCreate() {
        // appItems, indexObjects and appItemOffsets are created before any activity runs, so
        // screens can read them without null checks.
        super.onCreate();
        this.appItems = new ArrayList<ItemObject>();
        this.indexObjects = new ArrayList<ItemObject>();
        
        appSheetLastRow = -1;
        
        // Empty offsets stand in until the first list is loaded from the database.
        this.appItemOffsets = new ItemOffsets(null, new Hashtable<String, String>());

                 
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.e(LOG_TAG, "Going to disconnect service with dbProxy " + dbProxy);
				dbProxy = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// dbProxy stays null until this callback, which arrives after onCreate returns.
				// getDatabaseProxy can therefore return null early on.
				dbProxy = (DBHelperService.DBHelperServiceBinder)service;
				Intent intent = new Intent();
				// The "ACTION" broadcast tells receivers that the database proxy is now available.
				intent.setAction("ACTION");
				sendBroadcast(intent);
				Log.e(LOG_TAG, "onServiceConnected() called and dbProxy is " + dbProxy);
			}
		};
		
		// BIND_AUTO_CREATE starts DBHelperService if needed. The binding is held for the life of
		// the application process.
		if (this.bindService(new Intent(this, DBHelperService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
			Log.i(LOG_TAG, "Service binded successfully bound and dbProxy is " + dbProxy);
		}
		else {
			Log.e(LOG_TAG, "Problem binding with service");
		}
    }
    
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
    	return super.bindService(service, conn, flags);
    }
    
    public DBHelperService.DBHelperServiceBinder getDatabaseProxy()
    {
		return dbProxy;
    }
}
