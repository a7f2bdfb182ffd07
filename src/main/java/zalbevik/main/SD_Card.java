/*
 * Picks a storage directory path from the external-storage directory's name, trying that name plus
 * -ext first, then the name itself, then the name prefixed with /storage/sdcard.
 */
package zalbevik.main;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SD_Card {
    static public String Get_SD_Card_Path() 
    {
    	String SDCARD_PATH;
    	// getName keeps only the last path component, so both exists checks resolve against the
    	// process's working directory.
    	String RootPath = Environment.getExternalStorageDirectory().getName();
    	Log.d("SD_Card", "RootPath=" + RootPath);
		String ExtRootPath = RootPath + "-ext";
    	
    	if(new File(ExtRootPath).exists())
    	{
    		Log.d("SD_Card", "sdcard path: " + ExtRootPath);
    		SDCARD_PATH = ExtRootPath;
    	}
    	else if (new File(RootPath).exists())
    	{
    		Log.d("SD_Card", "sdcard path: " + RootPath);
    		SDCARD_PATH = RootPath;
    	}
    	else
    	{
    		Log.d("SD_Card", "sdcard path: " + "/storage/sdcard" + RootPath);
    		SDCARD_PATH = "/storage/sdcard" + RootPath;
    	}
    	
    	return SDCARD_PATH;
    	
    }
}
