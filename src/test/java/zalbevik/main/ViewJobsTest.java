package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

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

/** One test per list-view job (V1-V8), each view opened as the app opens it. */
public class ViewJobsTest extends ViewBase {

	@Test
	public void v1ListViewShowsSortsAndRetitlesItems() {
		String addr = "1234 Very Long Avenue Name Northwest, Springfield";
		saveList("Shops", new String[] { "0:Name", "3:Address", "1:Rank" },
				"Zed" + SEP + "1 Main St" + SEP + "2", "alpha" + SEP + addr + SEP + "10", "Mid" + SEP + "3 Oak Ave" + SEP + "1");
		Notepadv3 front = start(Notepadv3.class, null);
		tap(front.getListView(), 0);
		NoteViewStructured v = next(front, NoteViewStructured.class);
		ListView lv = v.getListView();
		assertEquals("Shops (3 items)", text(v, R.id.title_bar_text));
		assertEquals("Zed|alpha|Mid", rows(lv, R.id.itemTitle));
		assertEquals("Address: 1 Main St, Rank: 2", row(lv, 0, R.id.description));
		assertEquals(("Address: " + addr + ", Rank: 10").substring(0, 55) + "...", row(lv, 1, R.id.description));

		menu(v, R.id.view_settings);
		assertEquals("View as note,Set item titles,Sort items", items());
		choose(1);
		assertEquals("Name,Address,Rank", items());
		choose(2);
		assertEquals("2|10|1", rows(lv, R.id.itemTitle));
		menu(v, R.id.view_settings);
		choose(2);
		assertEquals("Number,Alphabetical order", items());
		choose(0);
		assertEquals("1|2|10", rows(lv, R.id.itemTitle));

		menu(v, R.id.view_settings);
		choose(1);
		choose(0);
		menu(v, R.id.view_settings);
		choose(2);
		choose(1);
		assertEquals("Mid|Zed|alpha", rows(lv, R.id.itemTitle));

		tap(lv, 2);
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals("View", i.getStringExtra("Type"));
		assertEquals(2, i.getIntExtra("Index", -1));
		NoteViewItem item = start(NoteViewItem.class, i);
		assertEquals("Shops: alpha", text(item, R.id.title_bar_text));

		menu(v, R.id.view_settings);
		choose(0);
		assertEquals(NoteViewCompact.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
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

	static String dayExtras(Intent i) {
		return i.getStringExtra("calDayDifDates") + "|" + i.getStringExtra("calDayDates") + "|"
				+ i.getStringExtra("calDayTimes") + "|" + i.getStringExtra("calDayIndexes");
	}

	@Test
	public void v2ChangeViewOffersTheListsViewsBothWays() throws Exception {
		startGeocoder(new HashMap<String, double[]>());
		String id = saveList("Trip", new String[] { "0:What", "3:Where", "4:Day", "5:Time", "6:When" },
				"Museum" + SEP + "1 Main St" + SEP + "5/10" + SEP + "9am" + SEP + "5/10, 2pm").getListId().toString();
		String all = "List,Note,Map,Calendar (week),Calendar (day)", day = "none,5/10|none,5/10|9am,2pm|0,0";
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", id));
		menu(v, R.id.change_view);
		assertEquals(all, items());
		choose(0);
		assertNull(shadowOf(v).getNextStartedActivity());
		menu(v, R.id.change_view);
		choose(4);
		assertEquals(day, dayExtras(started(v, DayViewActivity.class, id, all)));
		menu(v, R.id.change_view);
		choose(2);
		Intent i = started(v, MapActivity.class, id, all);
		assertEquals("Trip", i.getStringExtra("title"));

		final MapActivity m = start(MapActivity.class, i);
		await(() -> m.lat.size() == 1);
		menu(m, R.id.change_view);
		assertEquals(all, items());
		choose(2);
		assertNull(shadowOf(m).getNextStartedActivity());
		menu(m, R.id.change_view);
		choose(4);
		assertEquals(day, dayExtras(started(m, DayViewActivity.class, id, all)));
		menu(m, R.id.change_view);
		choose(3);
		i = started(m, CalendarView.class, id, all);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), i.getStringExtra("date"));

		CalendarView c = start(CalendarView.class, i);
		menu(c, R.id.change_view);
		assertEquals(all, items());
		choose(4);
		assertEquals(day, dayExtras(started(c, DayViewActivity.class, id, all)));
		menu(c, R.id.change_view);
		choose(1);
		started(c, NoteViewCompact.class, id, all);
		menu(c, R.id.change_view);
		choose(0);
		started(c, NoteViewStructured.class, id, all);

		id = saveList("Plain", new String[] { "0:What" }, "x").getListId().toString();
		v = start(NoteViewStructured.class, new Intent().putExtra("Id", id));
		menu(v, R.id.change_view);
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
		String id = saveList("Stops", new String[] { "0:What", "3:Where", "2:Phone" },
				"Museum" + SEP + "1 Main St", "Nowhere" + SEP + "9 Unknown Rd" + SEP + "555-0100",
				"Cafe" + SEP + "2 Oak Ave, Springfield" + SEP + "555-0199").getListId().toString();
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", id));
		menu(v, R.id.change_view);
		choose(2);
		MapActivity m = next(v, MapActivity.class);
		assertEquals("Stops", text(m, R.id.title_bar_text_map));
		final GoogleMap map = ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		await(() -> map.getMarkers().size() > 0);
		List<Marker> ms = map.getMarkers();
		assertEquals(2, ms.size());
		assertEquals("Museum|1 Main St|Cafe|555-0199", ms.get(0).getTitle() + "|" + ms.get(0).getSnippet() + "|"
				+ ms.get(1).getTitle() + "|" + ms.get(1).getSnippet());
		LatLngBounds b = map.getLastCameraBounds();
		assertEquals(40.5, b.southwest.latitude, 1e-9);
		assertEquals(-74.0, b.southwest.longitude, 1e-9);
		assertEquals(41.0, b.northeast.latitude, 1e-9);
		map.performInfoWindowClick(ms.get(1));
		NoteViewItem item = next(m, NoteViewItem.class);
		assertEquals("Stops: Cafe", text(item, R.id.title_bar_text));
	}
}
