package zalbevik.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Base class for activities that need the database helper proxy
 * 
 *
 */
public abstract class ZalbevikBaseActivity extends Activity
{
    /**
     * Stays null until MyApp hands back a proxy; set in onCreate and retried in onResume.
     */
    protected DBHelperService.DBHelperServiceBinder dbProxy;
    
    public static final String LOG_TAG = "ZalbevikBaseActivity";
    /**
     * On Activity create we init our local copy of the database helper proxy.
     * This gives us a connection to our database.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setDBProxy();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i(LOG_TAG, "On destory called for Activity " + getChildActivityName());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.i(LOG_TAG, "On pause called for Activity " + getChildActivityName());
    }

    /**
     * If our dbProxy is not set we regrab a copy of it off of
     * the MyApp (MyApp is global).
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(LOG_TAG, "On resume called for Activity " + getChildActivityName());
        
        // The proxy can still be null after onCreate if the service was not connected yet, so each
        // resume retries until it is set.
        if (dbProxy == null)
        {
            setDBProxy();
        }
        Log.i(LOG_TAG, "onResume() " + getChildActivityName() + " DBProxy is " + dbProxy);
    }
    
    /**
     * Called inside of the activity so that the base activity will have a reference to the
     * {@link DBHelperService}.  This allows us to query the database with ease.
     */
    public void setDBProxy()
    {
        // Lets get the global reference of the database helper that we can use
        dbProxy = ((MyApp)getApplicationContext()).getDatabaseProxy();
        // A null proxy is only logged, so subclasses must check dbProxy before using it.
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
}
