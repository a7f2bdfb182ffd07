package zalbevik.main;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * Base class for list activities that wait for the database connection
 * 
 *
 */
public abstract class ZalbevikBaseListActivity extends ListActivity
{
    protected DBHelperService.DBHelperServiceBinder dbProxy;
    protected ProgressDialog serviceConnectionDialog;    
    public static final String LOG_TAG = "ZalbevikBaseListActivity";
    
    /**
     * One receiver per activity instance; the same object is registered in onResume and
     * unregistered in onPause.
     */
    protected ServiceConnectedReceiver receiver = new ServiceConnectedReceiver();
    
    /**
     * Overrides the onCreate method.  Creates a reference to the DbHelper and sets the 
     * instance of dbProxy to our local copy
     * @param savedInstanceState - Passed to the by Android will either be null or will have been saved
     * 		earlier in the lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setDBProxy();  
    	
    	// The dialog appears only when the proxy is missing. It cannot be cancelled, so it stays
    	// until the receiver (registered in onResume) or onResume itself dismisses it.
    	if (dbProxy == null)
    	{	    	
	        // show dialog
	        serviceConnectionDialog = new ProgressDialog(this);
	        serviceConnectionDialog.setMessage(" Waiting for database connection ...");
	        serviceConnectionDialog.setIndeterminate(false);
	        serviceConnectionDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        serviceConnectionDialog.setCancelable(false);
	        serviceConnectionDialog.show();
    	}
    	
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // The wait dialog would otherwise leak its window with the destroyed activity.
        if (serviceConnectionDialog != null)
            serviceConnectionDialog.dismiss();
        Log.i(LOG_TAG, "On destory called for Activity " + getChildActivityName());
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        // While paused, no broadcasts reach this activity; onResume registers the receiver again.
        unregisterReceiver(receiver);
        Log.i(LOG_TAG, "On pause called for Activity " + getChildActivityName());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("ACTION");
        registerReceiver(receiver, intentFilter);
        Log.i(LOG_TAG, "On resume called for Activity " + getChildActivityName());

        // Covers the case where the proxy was missing at creation and its broadcast arrived while
        // the activity was paused: the wait dialog is closed and the list filled, as onReceive does.
        if (dbProxy == null)
        {
            setDBProxy();
            if (dbProxy != null && serviceConnectionDialog != null)
            {
                serviceConnectionDialog.dismiss();
                fillData("onResume");
            }
        }
        Log.i(LOG_TAG, "onResume() " + getChildActivityName() + " DBProxy is " + dbProxy);
    }

    /**
     * Called inside of the activity so that the base activity will have a reference to the
     * {@link DBHelperService}.  This allows us to query the database with ease.
     */
    public void setDBProxy()
    {
        // Get the global reference of the database helper
        dbProxy = ((MyApp)getApplicationContext()).getDatabaseProxy();
        if (dbProxy != null)
        {
            Log.i(getChildActivityName(), "Got database proxy successfully from the service in Activity: "
                    + getChildActivityName());
        }
        else
            Log.e(getChildActivityName(), "Database proxy is null in Activity: " + getChildActivityName());
    }

    /**
     * Lets us get the name of the derived class
     * @return This classes name
     */
    public abstract String getChildActivityName();

    /**
     * Fills data into the list contained within the derived class
     */
    public abstract void fillData(String calledFrom);

    /**
     * On an "ACTION" broadcast it fetches the proxy, closes the wait dialog and reloads the list.
     */
    class ServiceConnectedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Fetches the proxy on every broadcast, even when it is already set.
            setDBProxy();
            
            Log.e(LOG_TAG, "onRecieve called. ");
            // The dialog only exists if the proxy was missing in onCreate
            if (serviceConnectionDialog != null)
            {
                serviceConnectionDialog.dismiss();
            }
            
            Toast.makeText(ZalbevikBaseListActivity.this, "broadcast recieved, dbProxy is set",
                    Toast.LENGTH_SHORT).show();
            
            // Subclasses receive this literal text as the calledFrom argument.
            fillData("ZalbevikBaseListActivity(ServiceConnectedReceiver)");
        }
    }
   
}
