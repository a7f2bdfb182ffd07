/*
 * Starts the front page on the existing data and checks that the database proxy is bound. It
 * prints the title and rows, then checks that the title's count and the row count both match the
 * stored lists.
 */
package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The start: the launcher comes up with the service bound; it prints what the front page shows. */
public class StartTest extends AppTestBase {
	@Override
	protected boolean freshData() {
		return false;
	}

	@Test
	public void frontPageComesUpWithTheServiceBound() {
		Notepadv3 front = start(Notepadv3.class, null);
		assertNotNull(app.getDatabaseProxy());
		String title = ((TextView) front.findViewById(R.id.title_bar_text)).getText().toString();
		ListView rows = front.getListView();
		System.out.println(title);
		for (int i = 0; i < rows.getCount(); i++)
			System.out.println("  " + rows.getItemAtPosition(i));
		int n = app.getDatabaseProxy().fetchAllLists().size();
		// The word is singular for zero or one list, so an empty store shows "Zalbevik (0 list)".
		assertEquals("Zalbevik (" + n + (n <= 1 ? " list)" : " lists)"), title);
		assertEquals(n, rows.getCount());
	}
}
