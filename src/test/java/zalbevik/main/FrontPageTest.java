/*
 * Runs the front page activity, Notepadv3, through its list jobs and checks the screen and the
 * stored data after each step: the rows and the title count, the database lists, items and
 * offsets, and the search hits. Lists are created through the editor, opened by tapping, and
 * deleted or edited through context menu items. They are also moved out and back in through .xls
 * export and import and through backup and restore. Search and the network location kept in MyApp
 * are checked the same way. row, text and titles read rendered rows back from a ListView's
 * adapter.
 */
package zalbevik.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The front page's jobs, F1 to F11, through Notepadv3 as the app starts it. */
public class FrontPageTest extends FrontTestBase {

	@Test
	public void f1ListsEveryListAlsoWhenTheBindingArrivesLate() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		newList(front, "", "Milk\n");
		// The count in the title is singular for one list and plural from two lists on.
		assertEquals("Zalbevik (1 list)", title(front));
		newList(front, "Shop", "Tea\n");
		assertEquals(asList("(No title)", "Shop"), rows(front.getListView()));
		assertEquals("Zalbevik (2 lists)", title(front));

		// the service connects after the screen opened: the "ACTION" broadcast fills it
		DBHelperService.DBHelperServiceBinder binder = app.dbProxy;
		// With no proxy set, the screen starts without data and shows the wait dialog.
		app.dbProxy = null;
		Notepadv3 late = start(Notepadv3.class, null);
		Dialog wait = latestDialog();
		assertTrue(wait.isShowing());
		assertEquals(0, late.getListView().getCount());
		// setAccessible lets the test read the field whatever its access, and the connection it
		// holds is then called as the system would call it.
		Field f = MyApp.class.getDeclaredField("serviceConnection");
		f.setAccessible(true);
		((ServiceConnection) f.get(app)).onServiceConnected(null, binder);
		idle();
		assertFalse(wait.isShowing());
		assertEquals(asList("(No title)", "Shop"), rows(late.getListView()));
		assertEquals("Zalbevik (2 lists)", title(late));

		// it connects while the screen is paused: the list fills when the screen comes back
		app.dbProxy = null;
		ActivityController<Notepadv3> paused = Robolectric.buildActivity(Notepadv3.class).setup();
		wait = latestDialog();
		paused.pause();
		((ServiceConnection) f.get(app)).onServiceConnected(null, binder);
		idle();
		paused.resume();
		assertFalse(wait.isShowing());
		assertEquals(asList("(No title)", "Shop"), rows(paused.get().getListView()));
	}

	@Test
	public void f2AddListOpensTheEditorAndTheNewListShows() {
		Notepadv3 front = start(Notepadv3.class, null);
		newList(front, "Shop", "Milk" + SEP + "2\n");
		// A new list starts the editor with no extras, unlike the edit in f5, which passes "Id"
		// and "Status".
		assertNull(lastIntent.getExtras());
		assertEquals(NoteEdit.class.getName(), lastIntent.getComponent().getClassName());
		assertEquals(asList("Shop"), rows(front.getListView()));
		assertEquals("Milk" + SEP + "2\n", db().fetchAllLists().get(0).getBody());
	}

	@Test
	public void f3TapOpensTheListView() {
		Notepadv3 front = start(Notepadv3.class, null);
		newList(front, "A", "x\n");
		newList(front, "Shop", "Milk\nTea\n");
		ListView lv = front.getListView();
		lv.performItemClick(null, 1, 1);
		NoteViewStructured v = open(front, NoteViewStructured.class);
		// The second row opens with the second list's id, given as a string in the "Id" extra.
		assertEquals(db().fetchAllLists().get(1).getListId().toString(), lastIntent.getStringExtra("Id"));
		// The list view's title counts the body's two lines as two items.
		assertEquals("Shop (2 items)", title(v));
	}

	@Test
	public void f4DeleteRemovesTheListAndItsItemsFromSearch() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		newList(front, "Gone", "Milk\n");
		newList(front, "Kept", "Milky way\n");
		ListObject gone = db().fetchAllLists().get(0);
		// "milk" matches both "Milk" and "Milky way" before the delete.
		assertEquals(2, hits("milk", null));
		// Context item 1 on row 0 deletes the first list, "Gone". Its items, its offsets and its
		// search entries all go with it, while "Kept" stays.
		front.onContextItemSelected(contextItem(1, 0));
		assertEquals(asList("Kept"), rows(front.getListView()));
		assertEquals("Zalbevik (1 list)", title(front));
		assertEquals(1, hits("milk", null));
		assertEquals(0, db().fetchItemsByListId(gone.getListId()).size());
		assertNull(db().fetchItemOffsets(gone.getListId()));
	}

	@Test
	public void f5EditOpensTheEditorWithItemsInOffsetOrder() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		newList(front, "Shop", "Milk\n");
		front.onContextItemSelected(contextItem(2, 0));
		NoteEdit ed = open(front, NoteEdit.class);
		// A newline and then "Bread" are both typed at position 0, so Bread ends up on the first
		// line, above Milk.
		type(ed, 0, "\n");
		type(ed, 0, "Bread");
		shadowOf(ed).clickMenuItem(1);
		back(front, ed);
		newList(front, "Other", "x\n");
		// A second list is saved in between, so the edit must still open the shop list's own
		// items.
		front.onContextItemSelected(contextItem(2, 0));
		ed = open(front, NoteEdit.class);
		ListObject shop = db().fetchAllLists().get(0);
		assertEquals(shop.getListId().toString(), lastIntent.getStringExtra("Id"));
		// Context item 2 edits the list, and the editor is told so through the "Status" extra next
		// to the list's "Id".
		assertEquals("Edit the list", lastIntent.getStringExtra("Status"));
		assertEquals(shop.getBody(), ((TextView) ed.findViewById(R.id.body)).getText().toString());
		// stored Milk first, the new item before it in the body
		java.util.List<ItemObject> stored = all(db().fetchItemsByListId(shop.getListId()));
		assertEquals(asList(stored.get(1), stored.get(0)), app.appItems);
	}

	@Test
	public void f5RenamingAListRetitlesItsUntouchedItemsInDbAndSearch() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		newList(front, "Weekend groceries", "Milk\n");
		front.onContextItemSelected(contextItem(2, 0));
		NoteEdit ed = open(front, NoteEdit.class);
		((EditText) ed.findViewById(R.id.title)).setText("Weekend shopping");
		shadowOf(ed).clickMenuItem(1);
		back(front, ed);
		assertEquals("Weekend shopping", db().fetchItemsByListId(db().fetchAllLists().get(0).getListId()).get(0).getTitle());
		shadowOf(front).clickMenuItem(R.id.search_list);
		SearchUI s = open(front, SearchUI.class);
		((TextView) s.findViewById(R.id.search_textbox)).setText("milk");
		// The third line of a search row names the list, and here it shows the renamed title.
		assertEquals("From the list: Weekend shopping", row(s.getListView(), 0).get(2));
	}

	@Test
	public void f6ImportMakesAListPerSheet() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		sampleXls("shop.xls");
		importFile(front, "shop.xls");
		assertEquals(asList("Shop", "Books"), rows(front.getListView()));
		assertEquals("Zalbevik (2 lists)", title(front));
		ListObject shop = db().fetchAllLists().get(0);
		// The describe string holds the title, the body, the formats' code:name pairs, and each
		// item's fields. Tea's linked field "See" carries a link over characters 0 to 4 with the
		// URL "Shop_spt_x".
		assertEquals("Shop|Milk" + SEP + "2\nTea" + SEP + "Milk\n|0:Item,1:Qty,0:Item,9:See,"
				+ "\n0 Item(0)=Milk Qty(1)=2\n1 Item(0)=Tea See(9)=Milk[0-4 Shop_spt_x]", describe(shop));
		assertEquals("Shop", shop.getFormatSuggestions().get(1).getFormatArray().get(1).getLinkSource());
		ItemObject tea = db().fetchItemsByListId(shop.getListId()).get(1);
		// Tea's line starts at 9, after "Milk", SEP, "2" and the newline. Its second field,
		// "Milk", runs from 15 to 19 (end exclusive).
		String[] o = db().fetchItemOffsets(shop.getListId()).getTable().get(tea.getItemId().toString()).split(" ");
		assertEquals("9 19", o[0] + " " + o[1]);
		assertEquals("15 19", db().fetchItemOffsets(shop.getListId()).getTable().get(o[3]));
		assertEquals(1, hits("tea", null));
	}

	@Test
	public void f6ImportOffersOnlyXlsFiles() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		new File(EdgeConstants.DIR_PATH_SDCARD_EDGE_MAIN, "shop.xls").createNewFile();
		new File(EdgeConstants.DIR_PATH_SDCARD_EDGE_MAIN, "plan.xlsx").createNewFile();
		shadowOf(front).clickMenuItem(R.id.import_list);
		// The .xlsx file is left out, so the chooser lists only .xls files.
		assertEquals(asList("shop.xls"), asList(shadowOf((AlertDialog) latestDialog()).getItems()));
	}

	@Test
	public void f7ExportWritesAFileThatImportsToEqualLists() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		sampleXls("shop.xls");
		importFile(front, "shop.xls");
		newList(front, "Typed", "Jam" + SEP + "3\nOil\n");
		shadowOf(front).clickMenuItem(R.id.import_list);
		// The positive button of the same menu's dialog exports every list into backupAll.xls.
		waitDismissed(clickButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(new File(EdgeConstants.DIR_PATH_SDCARD_EDGE_MAIN, "backupAll.xls").exists());
		importFile(front, "backupAll.xls");
		// Importing the export appends a second copy of every list, so the first three lists and
		// the last three must describe the same.
		assertEquals(asList("Shop", "Books", "Typed", "Shop", "Books", "Typed"), rows(front.getListView()));
		for (int i = 0; i < 3; i++)
			assertEquals(describe(db().fetchAllLists().get(i)), describe(db().fetchAllLists().get(i + 3)));
	}

	@Test
	public void f7ExportKeepsListsWithRepeatedOrUnfitTitles() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		newList(front, "", "Milk\n");
		newList(front, "", "Tea\n");
		newList(front, "Bills 03/2024", "Gas\n");
		shadowOf(front).clickMenuItem(R.id.import_list);
		waitDismissed(clickButton(AlertDialog.BUTTON_POSITIVE));
		importFile(front, "backupAll.xls");
		// Excel sheet names must be unique and cannot hold "/". On export, empty titles become "no
		// title" and then "no title (2)", and "/" becomes a space, so no list is lost.
		assertEquals(asList("(No title)", "(No title)", "Bills 03/2024", "no title", "no title (2)", "Bills 03 2024"),
				rows(front.getListView()));
	}

	@Test
	public void f8f9BackupThenRestoreBringsTheListsBack() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		newList(front, "Keep", "Milk\n");
		shadowOf(front).clickMenuItem(R.id.settings);
		// The settings dialog's negative button makes the backup: the db4o database file and the
		// Lucene index, side by side under the backup directory.
		waitDismissed(clickButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(new File(EdgeConstants.DB_BACKUP_DIRECTORY + "database/edge_programming.db4o").exists());
		assertTrue(new File(EdgeConstants.DB_BACKUP_DIRECTORY + "luceneindex/segments.gen").exists());

		// After the backup, "Keep" is deleted and "New" is added, so a restore has something to
		// undo.
		front.onContextItemSelected(contextItem(1, 0));
		newList(front, "New", "Tea\n");
		shadowOf(front).clickMenuItem(R.id.settings);
		// The positive button restores, and it finishes off the main thread, so the test waits for
		// the rows.
		clickButton(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> rows(front.getListView()).equals(asList("Keep")));
		// The search index is restored with the database: Keep's milk is found again and New's tea
		// is gone.
		assertEquals(1, hits("milk", null));
		assertEquals(0, hits("tea", null));
	}

	@Test
	public void f10SearchAllListsAndOpenAHit() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		shadowOf(front).clickMenuItem(R.id.search_list);
		SearchUI s = open(front, SearchUI.class);
		TextView box = (TextView) s.findViewById(R.id.search_textbox);
		box.setText("milk");
		// With nothing stored yet, a search finds no rows.
		assertEquals(0, s.getListView().getCount());

		sampleXls("shop.xls");
		importFile(front, "shop.xls");
		newList(front, "Long", "Milk" + SEP + "the second field's value" + SEP + "ab\n");
		box.setText("mil");
		ListView lv = s.getListView();
		// "mil" matches as a prefix and finds three items. Tea is one of them because its "See"
		// value is "Milk".
		assertEquals(3, lv.getCount());
		assertEquals(asList("Milk", "Qty: 2", "From the list: Shop"), row(lv, 0));
		assertEquals(asList("Tea", "See: Milk", "From the list: Shop"), row(lv, 1));
		// The description lists "name: value" pairs joined by ", ". Here the full text would be 46
		// characters, and the row keeps the first 45 followed by "...".
		assertEquals(asList("Milk", "Field 2: the second field's value, Field 3: a...",
				"From the list: Long"), row(lv, 2));
		// A blank query still leaves three rows.
		box.setText(" ");
		assertEquals(3, lv.getCount());

		lv.performItemClick(null, 1, 1);
		NoteViewItem item = open(s, NoteViewItem.class);
		// The opened item view is told it came from search and is given the item's id in "Index".
		assertEquals("Search", lastIntent.getStringExtra("Type"));
		ItemObject tea = db().fetchItemsByListId(db().fetchAllLists().get(0).getListId()).get(1);
		assertEquals(tea.getItemId().toString(), lastIntent.getStringExtra("Index"));
		assertEquals("Shop: Tea", title(item));
	}

	static java.util.List<String> row(ListView lv, int i) {
		// Passing a null convertView makes the adapter build a fresh view for each row read.
		View v = lv.getAdapter().getView(i, null, lv);
		return asList(text(v, R.id.itemTitle), text(v, R.id.description), text(v, R.id.listTitle));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void f11NetworkLocationIsKeptInMyAppWhileTheFrontPageLives() {
		ActivityController<Notepadv3> front = Robolectric.buildActivity(Notepadv3.class).setup();
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(52.5);
		l.setLongitude(13.4);
		// A network-provider fix is copied into MyApp's appLat and appLng while the front page is
		// alive.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
		assertEquals(52.5, app.appLat, 0);
		assertEquals(13.4, app.appLng, 0);

		// Once the front page is destroyed, later fixes are no longer recorded, so appLat keeps
		// 52.5.
		front.pause().stop().destroy();
		Location later = new Location(LocationManager.NETWORK_PROVIDER);
		later.setLatitude(48.1);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(later);
		idle();
		assertEquals(52.5, app.appLat, 0);
	}

	@Test
	public void openingAListAfterANewListWasSavedShowsItsOwnItems() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		newList(front, "A", "Apple\nAnt\n");
		newList(front, "C", "Cat\n");
		// Row 0 is list A, and each reopening must show A's own items even after other lists were
		// saved or imported.
		front.getListView().performItemClick(null, 0, 0);
		NoteViewStructured v = open(front, NoteViewStructured.class);
		assertEquals(asList("Apple", "Ant"), FrontPageTest.titles(v.getListView()));
		back(front, v);
		newList(front, "B", "Bee\n");
		front.getListView().performItemClick(null, 0, 0);
		v = open(front, NoteViewStructured.class);
		assertEquals("A (2 items)", title(v));
		assertEquals(asList("Apple", "Ant"), titles(v.getListView()));
		back(front, v);
		sampleXls("shop.xls");
		importFile(front, "shop.xls");
		front.getListView().performItemClick(null, 0, 0);
		v = open(front, NoteViewStructured.class);
		assertEquals(asList("Apple", "Ant"), titles(v.getListView()));
		// List B's single item has one field, which gives two table entries, one for the item and
		// one for the field, so half the table size counts one item.
		assertEquals(1, db().fetchItemOffsets(db().fetchAllLists().get(2).getListId()).getTable().size() / 2);
	}

	static java.util.List<String> titles(ListView lv) {
		java.util.List<String> r = new java.util.ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			r.add(text(lv.getAdapter().getView(i, null, lv), R.id.itemTitle));
		return r;
	}
}
