/*
 * Each test stores a list through saveList, opens one of the list views (list, note, map, month,
 * day, item or search) as the app opens it, and checks what the view shows and which activity it
 * starts next. Views talk through intent extras: "Id" is the list id, "menu" the comma-joined view
 * choices offered by change_view, and "Type" with "Index" say how an item is opened and which one.
 * For "View", Index is a row position; for "Link", "Cal" and "Search" it is an item id.
 */
package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** One test per list-view job (V1-V8), each view opened as the app opens it. */
public class ViewJobsTest extends ViewBase {

	@Test
	public void v1ListViewShowsSortsAndRetitlesItems() {
		// Long enough to check that a description is cut to 55 characters and "..." is added.
		String addr = "1234 Very Long Avenue Name Northwest, Springfield";
		saveList("Shops", new String[] { "0:Name", "3:Address", "1:Rank" },
				"Zed" + SEP + "1 Main St" + SEP + "2", "alpha" + SEP + addr + SEP + "10", "Mid" + SEP + "3 Oak Ave" + SEP + "1");
		Notepadv3 front = start(Notepadv3.class, null);
		tap(front.getListView(), 0);
		NoteViewStructured v = next(front, NoteViewStructured.class);
		ListView lv = v.getListView();
		assertEquals("Shops (3 items)", text(v, R.id.title_bar_text));
		// Item titles default to the first field, in the order the items were stored.
		assertEquals("Zed|alpha|Mid", rows(lv, R.id.itemTitle));
		assertEquals("Address: 1 Main St, Rank: 2", row(lv, 0, R.id.description));
		// The description joins "Name: value" for the other fields with ", ". Here row 1 exceeds
		// 55 characters and is cut.
		assertEquals(("Address: " + addr + ", Rank: 10").substring(0, 55) + "...", row(lv, 1, R.id.description));

		menu(v, R.id.view_settings);
		assertEquals("View as note,Set item titles,Sort items", items());
		// "Set item titles" lists the fields; choosing Rank makes it the title and moves Name into
		// the description.
		choose(1);
		assertEquals("Name,Address,Rank", items());
		choose(2);
		assertEquals("2|10|1", rows(lv, R.id.itemTitle));
		assertEquals("Name: Zed, Address: 1 Main St", row(lv, 0, R.id.description));
		menu(v, R.id.view_settings);
		choose(2);
		assertEquals("Number,Alphabetical order,Order in the editor", items());
		// "Number" sorts by numeric value, so 10 comes after 2, unlike string order.
		choose(0);
		assertEquals("1|2|10", rows(lv, R.id.itemTitle));
		menu(v, R.id.view_settings);
		choose(2);
		// "Order in the editor" brings back the stored order.
		choose(2);
		assertEquals("2|10|1", rows(lv, R.id.itemTitle));

		menu(v, R.id.view_settings);
		choose(1);
		choose(0);
		menu(v, R.id.view_settings);
		choose(2);
		choose(0);
		// With Name as title again, "Alphabetical order" puts "Mid" and "Zed" before "alpha":
		// uppercase sorts first.
		assertEquals("Mid|Zed|alpha", rows(lv, R.id.itemTitle));

		tap(lv, 2);
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals("View", i.getStringExtra("Type"));
		// Index is the tapped row's position in the sorted list, 2. The item view shows "alpha",
		// the tapped row, not the third stored item, "Mid".
		assertEquals(2, i.getIntExtra("Index", -1));
		NoteViewItem item = start(NoteViewItem.class, i);
		assertEquals("Shops: alpha", text(item, R.id.title_bar_text));

		menu(v, R.id.view_settings);
		choose(0);
		assertEquals(NoteViewCompact.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
		// "View as note" starts the note view and finishes the list view.
		assertTrue(v.isFinishing());
	}

	/** The next activity a started: its class, the list id and the "menu" extra are checked. */
	static Intent started(android.app.Activity a, Class<?> c, String id, String menu) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getStringExtra("Id"));
		assertEquals(menu, i.getStringExtra("menu"));
		return i;
	}

	static String today() {
		// Formatted with the US locale, in the same form as the "date" extra.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/** The date is today's (the day it was before the choice, or now, should midnight pass). */
	static void assertToday(String before, String date) {
		assertTrue(date, date.equals(before) || date.equals(today()));
	}

	static String dayExtras(Intent i) {
		// The four day-view extras joined by "|", so one assert checks them all.
		return i.getStringExtra("calDayDifDates") + "|" + i.getStringExtra("calDayDates") + "|"
				+ i.getStringExtra("calDayTimes") + "|" + i.getStringExtra("calDayIndexes");
	}

	@Test
	public void v2ChangeViewOffersTheListsViewsBothWays() throws Exception {
		// No address is known to this geocoder.
		startGeocoder(new HashMap<String, double[]>());
		String id = saveList("Trip", new String[] { "0:What", "3:Where", "4:Day", "5:Time", "6:When" },
				"Museum" + SEP + "1 Main St" + SEP + "5/10" + SEP + "9am" + SEP + "5/10, 2pm").getListId().toString();
		// all holds the choices for a list with Where, Day, Time and When fields. day holds the
		// day-view extras for its one item, which must be the same whichever view starts the day
		// view.
		String all = "List,Note,Map,Calendar (week),Calendar (day)", day = "none,5/10|none,5/10|9am,2pm|0,0";
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", id));
		menu(v, R.id.change_view);
		assertEquals(all, items());
		choose(0);
		// Choosing the view already shown starts nothing.
		assertNull(shadowOf(v).getNextStartedActivity());
		menu(v, R.id.change_view);
		choose(4);
		assertEquals(day, dayExtras(started(v, DayViewActivity.class, id, all)));
		menu(v, R.id.change_view);
		choose(2);
		Intent i = started(v, MapActivity.class, id, all);
		assertEquals("Trip", i.getStringExtra("title"));

		final MapActivity m = start(MapActivity.class, i);
		// Waits until the map activity has loaded its one entry.
		waitFor(() -> m.lat.size() == 1);
		menu(m, R.id.change_view);
		assertEquals(all, items());
		choose(2);
		assertNull(shadowOf(m).getNextStartedActivity());
		menu(m, R.id.change_view);
		choose(4);
		assertEquals(day, dayExtras(started(m, DayViewActivity.class, id, all)));
		menu(m, R.id.change_view);
		// Taken before the choice so that a test running over midnight still passes.
		String before = today();
		choose(3);
		i = started(m, CalendarView.class, id, all);
		assertToday(before, i.getStringExtra("date"));

		CalendarView c = start(CalendarView.class, i);
		menu(c, R.id.change_view);
		assertEquals(all, items());
		choose(4);
		i = started(c, DayViewActivity.class, id, all);
		assertEquals(day, dayExtras(i));
		DayViewActivity d = start(DayViewActivity.class, i);
		menu(d, R.id.change_view);
		assertEquals(all, items());
		before = today();
		choose(3);
		assertToday(before, started(d, CalendarView.class, id, all).getStringExtra("date"));
		// The calendar activity c is still open, so its menu can also start the note view and the
		// list view with the same extras.
		menu(c, R.id.change_view);
		choose(1);
		started(c, NoteViewCompact.class, id, all);
		menu(c, R.id.change_view);
		choose(0);
		started(c, NoteViewStructured.class, id, all);

		id = saveList("Plain", new String[] { "0:What" }, "x").getListId().toString();
		v = start(NoteViewStructured.class, new Intent().putExtra("Id", id));
		menu(v, R.id.change_view);
		// A list with only a text field is offered just List and Note.
		assertEquals("List,Note", items());
		choose(1);
		started(v, NoteViewCompact.class, id, "List,Note");
	}

	@Test
	public void v5MapGeocodesAddressesAndOpensItems() throws Exception {
		HashMap<String, double[]> known = new HashMap<String, double[]>();
		known.put("1 Main St", new double[] { 40.5, -73.25 });
		known.put("2 Oak Ave, Springfield", new double[] { 41.0, -74.0 });
		startGeocoder(known);
		// The second item's address is unknown to the geocoder, and the first item has no phone.
		String id = saveList("Stops", new String[] { "0:What", "3:Where", "2:Phone" },
				"Museum" + SEP + "1 Main St", "Nowhere" + SEP + "9 Unknown Rd" + SEP + "555-0100",
				"Cafe" + SEP + "2 Oak Ave, Springfield" + SEP + "555-0199").getListId().toString();
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", id));
		menu(v, R.id.change_view);
		choose(2);
		MapActivity m = next(v, MapActivity.class);
		assertEquals("Stops", text(m, R.id.title_bar_text_map));
		final GoogleMap map = ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> map.getMarkers().size() > 0);
		List<Marker> ms = map.getMarkers();
		// The item whose address did not resolve gets no marker.
		assertEquals(2, ms.size());
		// The marker title is the first field. The snippet is the phone when the item has one,
		// else the address.
		assertEquals("Museum|1 Main St|Cafe|555-0199", ms.get(0).getTitle() + "|" + ms.get(0).getSnippet() + "|"
				+ ms.get(1).getTitle() + "|" + ms.get(1).getSnippet());
		// The camera bounds cover both markers: latitudes 40.5 and 41.0, and the western longitude
		// -74.0 from the Cafe.
		LatLngBounds b = map.getLastCameraBounds();
		assertEquals(40.5, b.southwest.latitude, 1e-9);
		assertEquals(-74.0, b.southwest.longitude, 1e-9);
		assertEquals(41.0, b.northeast.latitude, 1e-9);
		map.performInfoWindowClick(ms.get(1));
		NoteViewItem item = next(m, NoteViewItem.class);
		assertEquals("Stops: Cafe", text(item, R.id.title_bar_text));
	}

	ListObject contacts() {
		// Ann fills all six fields and Bob only name and phone. Ann's Friend value, "Bob, Carl,
		// Plug", gets a link for each name.
		ListObject l = saveList("Contacts", new String[] { "0:Name", "2:Phone", "3:Address", "8:Email", "7:Web", "9:Friend" },
				"Ann" + SEP + "555-0100" + SEP + "1 Main St" + SEP + "ann@x.org" + SEP + "http://ann.org" + SEP + "Bob, Carl, Plug",
				"Bob" + SEP + "555-0101");
		ItemObject ann = items(l).get(0);
		FieldObject friend = ann.getFields().get(5);
		// The spans are "Bob" 0-3, which links to Bob's item id in this list, "Carl" 5-9, with a
		// key from another source, and "Plug" 11-15, whose URL has a third part.
		friend.addLink(new LinkObject("Zalbevik_spt_" + items(l).get(1).getItemId(), 0, 3));
		friend.addLink(new LinkObject("People_spt_carl-key", 5, 9));
		friend.addLink(new LinkObject("Yelp_spt_plug_spt_http://127.0.0.1/plug", 11, 15));
		// Stores the links on Ann's item so the views read them.
		app.getDatabaseProxy().updateItem(ann);
		return l;
	}

	@Test
	public void v3NoteViewLinksFieldsAndItems() {
		ListObject l = contacts();
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", l.getListId().toString()));
		menu(v, R.id.change_view);
		choose(1);
		NoteViewCompact c = next(v, NoteViewCompact.class);
		assertEquals("Contacts", text(c, R.id.title_bar_text));
		Spanned t = (Spanned) ((TextView) c.findViewById(R.id.content)).getText();
		assertEquals(l.getBody(), t.toString());
		// One bullet per item.
		assertEquals(2, t.getSpans(0, t.length(), BulletSpan.class).length);
		String urls = "";
		for (URLSpan u : t.getSpans(0, t.length(), URLSpan.class))
			urls += u.getURL() + " ";
		// URL spans by field: tel for the phones, geo for the address, mailto for the email, the
		// web page as is, and the third part of Plug's link.
		for (String u : new String[] { "tel:555-0100", "geo:0,0?q=1 Main St", "mailto:ann@x.org", "http://ann.org", "http://127.0.0.1/plug", "tel:555-0101" })
			assertTrue(urls, urls.contains(u + " "));
		ForegroundColorSpan[] seps = t.getSpans(0, t.length(), ForegroundColorSpan.class);
		// Ann's line has five separators and Bob's one. Each gets a color span over just the "◆"
		// character.
		assertEquals(6, seps.length);
		for (ForegroundColorSpan f : seps)
			assertEquals("\u25c6", t.subSequence(t.getSpanStart(f), t.getSpanEnd(f)).toString());
		String links = "";
		for (ClickableSpan k : t.getSpans(0, t.length(), ClickableSpan.class))
			if (!(k instanceof URLSpan)) {
				links += t.subSequence(t.getSpanStart(k), t.getSpanEnd(k)) + ";";
				k.onClick(c.findViewById(R.id.content));
			}
		assertEquals("Bob;Carl;", links);
		Intent i = shadowOf(c).getNextStartedActivity(); // the last one first
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getData().toString().endsWith("/carl-key"));
		// Bob's link opens his item view in the same list.
		NoteViewItem bob = next(c, NoteViewItem.class);
		assertEquals("Contacts: Bob", text(bob, R.id.title_bar_text));
		menu(c, R.id.view_settings);
		// view_settings in the note view goes back to the list view with no "menu" extra and
		// finishes the note view.
		started(c, NoteViewStructured.class, l.getListId().toString(), null);
		assertTrue(c.isFinishing());
	}

	@Test
	public void v3NoteViewMenuAddsChangesViewAndSearches() {
		// The Day field adds "Calendar (week)" to the choices.
		String id = saveList("Trip", new String[] { "0:What", "4:Day" }, "Museum" + SEP + "5/10").getListId().toString();
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", id));
		menu(v, R.id.view_settings);
		choose(0);
		NoteViewCompact c = start(NoteViewCompact.class, started(v, NoteViewCompact.class, id, "List,Note,Calendar (week)"));
		menu(c, R.id.add_an_item);
		assertEquals("Add an item", started(c, NoteEdit.class, id, null).getStringExtra("Status"));
		menu(c, R.id.search_list_fromView);
		assertEquals("Trip", started(c, SearchUI.class, id, null).getStringExtra("Title"));
		menu(c, R.id.change_view);
		assertEquals("List,Note,Calendar (week)", items());
		choose(0);
		started(c, NoteViewStructured.class, id, "List,Note,Calendar (week)");
	}

	@Test
	public void v4ItemViewShowsFieldsAndEditsTheItem() {
		ListObject l = contacts();
		ItemObject bob = items(l).get(1);
		// "Link" opens an item by its id string rather than by a row position.
		NoteViewItem it = start(NoteViewItem.class, new Intent().putExtra("Type", "Link").putExtra("Index", items(l).get(0).getItemId().toString()));
		assertEquals("Contacts: Ann", text(it, R.id.title_bar_text));
		ListView lv = it.getListView();
		assertEquals("Name|Phone|Address|Email|Web|Friend", rows(lv, R.id.formatName));
		assertEquals("Ann|555-0100|1 Main St|ann@x.org|http://ann.org|Bob, Carl, Plug", rows(lv, R.id.value));
		// The expected icon for each field in order; the drawable's resource id is compared
		// through the shadow.
		int[] icons = { R.drawable.label_text, R.drawable.label_phone, R.drawable.label_address, R.drawable.label_email, R.drawable.label_webpage, R.drawable.label_link };
		for (int p = 0; p < icons.length; p++) {
			ImageView icon = (ImageView) lv.getAdapter().getView(p, null, lv).findViewById(R.id.formatIcon);
			assertEquals(icons[p], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		Spanned phone = (Spanned) ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.value)).getText();
		assertEquals("tel:555-0100", phone.getSpans(0, phone.length(), URLSpan.class)[0].getURL());

		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", l.getListId().toString()));
		// Row 1 of the list view is Bob.
		tap(v.getListView(), 1);
		it = next(v, NoteViewItem.class);
		assertEquals("Contacts: Bob", text(it, R.id.title_bar_text));
		menu(it, R.id.add_an_item_view);
		Intent i = shadowOf(it).getNextStartedActivity();
		assertEquals(l.getListId().toString() + "|Add an item", i.getStringExtra("Id") + "|" + i.getStringExtra("Status"));
		menu(it, R.id.edit_item);
		i = shadowOf(it).getNextStartedActivity();
		assertEquals(NoteEdit.class.getName(), i.getComponent().getClassName());
		assertEquals("Edit an item|" + bob.getItemId(), i.getStringExtra("Status") + "|" + i.getStringExtra("ItemId"));
		bob.getFields().get(0).setValue("Robert");
		app.getDatabaseProxy().updateItem(bob);
		// This plays the editor: the item is changed in the database and RESULT_OK is returned,
		// after which the item view must show the new value.
		shadowOf(it).receiveResult(i, android.app.Activity.RESULT_OK, null);
		idle();
		assertEquals("Contacts: Robert", text(it, R.id.title_bar_text));
		assertEquals("Robert", row(it.getListView(), 0, R.id.value));
	}

	@Test
	public void v4ItemOfASortedListStaysShownAfterTheEditorSaves() throws Exception {
		ListObject l = saveList("Shops", new String[] { "0:Name" }, "Zed", "alpha", "Mid");
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", l.getListId().toString()));
		menu(v, R.id.view_settings);
		choose(2);
		// Sorts alphabetically, so row 0 is "Mid" even though "Zed" was stored first.
		choose(0);
		tap(v.getListView(), 0);
		NoteViewItem it = next(v, NoteViewItem.class);
		assertEquals("Shops: Mid", text(it, R.id.title_bar_text));
		menu(it, R.id.edit_item);
		Intent i = shadowOf(it).getNextStartedActivity();
		NoteEdit ed = start(NoteEdit.class, i);
		// Waits until the editor has loaded the item: the body has focus and the field label reads
		// "Name".
		waitFor(() -> ed.findViewById(R.id.body).isFocused() && text(ed, R.id.label_name).equals("Name"));
		// Menu item 1 saves and finishes the editor, whose result goes back to the item view.
		shadowOf(ed).clickMenuItem(1);
		shadowOf(it).receiveResult(i, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
		idle();
		// After the save the item view still shows "Mid", not the first stored item.
		assertEquals("Shops: Mid", text(it, R.id.title_bar_text));
	}

	@Test
	public void v4AWebPageTypedWithoutSchemeOpensAsHttp() {
		ListObject l = saveList("Sites", new String[] { "0:Name", "7:Web" }, "Ann" + SEP + "www.ann.org");
		NoteViewItem it = start(NoteViewItem.class, new Intent().putExtra("Type", "Link").putExtra("Index", items(l).get(0).getItemId().toString()));
		TextView web = (TextView) it.getListView().getAdapter().getView(1, null, it.getListView()).findViewById(R.id.value);
		Spanned t = (Spanned) web.getText();
		t.getSpans(0, t.length(), URLSpan.class)[0].onClick(web);
		Intent i = shadowOf(it).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://www.ann.org", i.getAction() + " " + i.getData());
	}

	@Test
	public void v5WithoutMapServicesTheMapSaysItIsNotReady() throws Exception {
		HashMap<String, double[]> known = new HashMap<String, double[]>();
		known.put("1 Main St", new double[] { 40.5, -73.25 });
		startGeocoder(known);
		String id = saveList("Stops", new String[] { "0:What", "3:Where" }, "Museum" + SEP + "1 Main St").getListId().toString();
		// A static flag shared by all tests, so finally puts it back even when the wait fails.
		SupportMapFragment.mapServicesAvailable = false;
		try {
			start(MapActivity.class, new Intent().putExtra("Id", id).putExtra("menu", "List,Note,Map"));
			waitFor(() -> "Map is not ready.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			SupportMapFragment.mapServicesAvailable = true;
		}
	}

	/** The links in the calendar cell of the given day. */
	static LinearLayout cell(CalendarView c, String day) {
		GridView g = (GridView) c.findViewById(R.id.gridview);
		CalendarAdapter a = (CalendarAdapter) g.getAdapter();
		// Finds the first cell whose label is the given day in the adapter's days.
		return (LinearLayout) a.getView(java.util.Arrays.asList(a.days).indexOf(day), null, g);
	}

	@Test
	public void v6MonthCalendarShowsTheMonthsItemsAndOpensThem() {
		// The days come in several forms. "Old" is in 2023 and "Soon" cannot be read, so neither
		// shows in February 2024.
		ListObject l = saveList("Dates", new String[] { "0:What", "4:Day" }, "Dentist" + SEP + "2/3", "Party" + SEP + "2/20/2024",
				"Old" + SEP + "2/20/2023", "Call" + SEP + "2/14, 9am", "Spring" + SEP + "03/05", "Soon" + SEP + "n/a");
		ItemObject call = items(l).get(3);
		// Call's Day field is stored as type 6, and its value, which also has a time, must still
		// land on the 14th.
		call.getFields().get(1).setType(6);
		app.getDatabaseProxy().updateItem(call);
		CalendarView c = start(CalendarView.class, new Intent().putExtra("Id", l.getListId().toString()).putExtra("date", "2024-02-10")
				.putExtra("title", "Dates").putExtra("menu", "List,Note,Calendar (week)"));
		assertEquals("Dates", text(c, R.id.title_bar_text_cal));
		assertEquals("February 2024", text(c, R.id.title));
		// A cell's first child is its day label, so one child means that day has no items.
		assertEquals(1, cell(c, "2").getChildCount());
		assertEquals("Party\n", ((TextView) cell(c, "20").getChildAt(1)).getText().toString());
		// Only "Party" is on the 20th; 2/20/2023 is in another year.
		assertEquals(2, cell(c, "20").getChildCount());
		assertEquals("Call\n", ((TextView) cell(c, "14").getChildAt(1)).getText().toString());
		cell(c, "3").getChildAt(1).performClick();
		Intent i = shadowOf(c).getNextStartedActivity();
		// A calendar cell opens its item with Type "Cal" and the item id.
		assertEquals("Cal|" + items(l).get(0).getItemId(), i.getStringExtra("Type") + "|" + i.getStringExtra("Index"));
		assertEquals("Dates: Dentist", text(start(NoteViewItem.class, i), R.id.title_bar_text));

		c.findViewById(R.id.next).performClick();
		assertEquals("March 2024", text(c, R.id.title));
		assertEquals("Spring\n", ((TextView) cell(c, "5").getChildAt(1)).getText().toString());
		// March 3 is empty although Dentist is on 2/3, so dates without a year match only their
		// own month.
		assertEquals(1, cell(c, "3").getChildCount());
		c.findViewById(R.id.previous).performClick();
		c.findViewById(R.id.previous).performClick();
		assertEquals("January 2024", text(c, R.id.title));
		assertEquals(1, cell(c, "3").getChildCount());
	}

	@Test
	public void v7DayViewPlacesTimedItemsInTheirHours() {
		// Museum has only a time, while Lunch and Show also have a When.
		ListObject l = saveList("Days", new String[] { "0:What", "3:Where", "5:Time", "6:When", "0:Note" },
				"Museum" + SEP + "1 Main St" + SEP + "9 am", "Lunch" + SEP + "2 Oak Ave" + SEP + "1pm" + SEP + "5/10, 12:30pm" + SEP + "cheap",
				"Show" + SEP + "3 Elm St" + SEP + "9:30pm" + SEP + "5/1, 2pm");
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", l.getListId().toString()));
		menu(v, R.id.change_view);
		choose(4);
		DayViewActivity d = next(v, DayViewActivity.class);
		assertEquals("Days", text(d, R.id.title_bar_text));
		Spinner s = (Spinner) d.findViewById(R.id.s1);
		// The spinner lists "none", then the When dates of the items in stored order.
		assertEquals("none,5/10,5/1", s.getAdapter().getItem(0) + "," + s.getAdapter().getItem(1) + "," + s.getAdapter().getItem(2));
		assertEquals(24, d.getListView().getAdapter().getCount());
		View first = d.getListView().getAdapter().getView(0, null, d.getListView());
		assertEquals("9am", text(first, R.id.hourTV) + text(first, R.id.amTV));
		// With "none" selected, items sit at their Time field: 9 am at 9, 1pm at 13 and 9:30pm at
		// 21.
		assertEquals("Museum, 1 Main St;", hour(d, 9));
		assertEquals("Lunch, 2 Oak Ave;", hour(d, 13));
		assertEquals("Show, 3 Elm St;", hour(d, 21));
		assertEquals("", hour(d, 12));
		s.setSelection(1);
		idle();
		// With 5/10 selected, Lunch moves to the hour of its When time, 12:30pm, and leaves hour
		// 13.
		assertEquals("Lunch, 2 Oak Ave;", hour(d, 12));
		assertEquals("", hour(d, 13));
		s.setSelection(2);
		idle();
		// With 5/1 selected, Show's 2pm is hour 14, which is row (14 + 15) % 24 = 5.
		LinearLayout ev = (LinearLayout) d.getListView().getAdapter().getView(5, null, d.getListView()).findViewById(R.id.eventsLL);
		ev.getChildAt(0).performClick();
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals("Cal|" + items(l).get(2).getItemId(), i.getStringExtra("Type") + "|" + i.getStringExtra("Index"));
	}

	@Test
	public void v8SearchInAListFindsOnlyItsItems() {
		// A matching item in another list, which must not be found.
		saveList("Other", new String[] { "0:What" }, "Museum of Art");
		ListObject l = saveList("Trip", new String[] { "0:What", "3:Where" }, "Museum" + SEP + "1 Main St", "Zoo" + SEP + "2 Oak Ave");
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", l.getListId().toString()));
		menu(v, R.id.search_list_fromView);
		SearchUI s = next(v, SearchUI.class);
		EditText box = (EditText) s.findViewById(R.id.search_textbox);
		assertEquals("Search Trip", box.getHint().toString());
		// The search runs on the text as typed, so "mus" finds "Museum".
		box.setText("mus");
		idle();
		ListView lv = s.getListView();
		assertEquals("Museum", rows(lv, R.id.itemTitle));
		assertEquals("From the list: Trip", row(lv, 0, R.id.listTitle));
		tap(lv, 0);
		Intent i = shadowOf(s).getNextStartedActivity();
		// A search hit opens its item with Type "Search" and the item id.
		assertEquals("Search|" + items(l).get(0).getItemId(), i.getStringExtra("Type") + "|" + i.getStringExtra("Index"));
	}
}
