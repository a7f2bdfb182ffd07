package zalbevik.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for every test: the manifest's permissions granted, the real DBHelperService
 * bound to MyApp (robolectric.bindRealServices), and an empty database and search index.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MyApp app;

	@Before
	public void startHost() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS,
				Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		idle();
		if (freshData())
			wipe();
	}

	@After
	public void stopHost() throws Exception {
		if (freshData())
			wipe();
	}

	protected void wipe() throws Exception {
		app.getDatabaseProxy().deleteDatabase();
		DBHelper.deleteDir(new File(EdgeConstants.DIR_PATH_SDCARD_EDGE_MAIN));
		new File(EdgeConstants.DIR_PATH_SDCARD_EDGE_MAIN).mkdirs();
	}

	/** Whether the test starts on an empty database and index. */
	protected boolean freshData() {
		return true;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (bounded) for the app's worker threads, running what they post to the main looper. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	protected <T extends Activity> T start(Class<T> c, Intent intent) {
		ActivityController<T> ac = Robolectric.buildActivity(c, intent).setup();
		idle();
		return ac.get();
	}

	/** The activity that the given one started last, created and resumed. */
	protected <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		return start(c, i);
	}
}
