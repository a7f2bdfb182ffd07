/*
 * Helpers for the view tests. saveList writes a one-format list straight to the database with the
 * text offsets and search index that the editor keeps, and startGeocoder runs a local HTTP server
 * that answers geocoding queries and puts its URL in the zalbevik.geocode.url system property. The
 * remaining static helpers read the texts of views and list rows, click menu items and dialog
 * entries, and call idle() so that posted work runs before the checks.
 */
package zalbevik.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;

/** Lists saved as the editor saves them (list, offsets, indexed items), and view helpers. */
abstract class ViewBase extends AppTestBase {
	/**
	 * The separator placed between an item's field values in a list body.
	 */
	static final String SEP = DummyDataLoader.separator;

	/**
	 * Null until startGeocoder runs; stopGeocoder checks for that.
	 */
	HttpServer geocoder;

	/** The geocoding stand-in on 127.0.0.1: the given addresses, each with its lat and lng. */
	void startGeocoder(final Map<String, double[]> known) throws Exception {
		geocoder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		geocoder.createContext("/geocode", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String q = ex.getRequestURI().getRawQuery();
				// The address is everything after "address=", decoded, so it must be the last
				// param, which is why the URL set below ends with "address=". An unknown address
				// gets an empty ZERO_RESULTS reply.
				String address = URLDecoder.decode(q.substring(q.indexOf("address=") + 8), "UTF-8");
				double[] ll = known.get(address);
				String json = ll == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
						: "{\"results\":[{\"formatted_address\":\"" + address + "\",\"geometry\":{\"location\":{\"lat\":"
								+ ll[0] + ",\"lng\":" + ll[1] + "}}}],\"status\":\"OK\"}";
				byte[] b = json.getBytes("UTF-8");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		geocoder.start();
		System.setProperty("zalbevik.geocode.url",
				"http://127.0.0.1:" + geocoder.getAddress().getPort() + "/geocode/json?sensor=true&address=");
	}

	@After
	public void stopGeocoder() {
		if (geocoder != null)
			geocoder.stop(0);
		// Cleared after each test so a later one cannot reach a stopped server through a leftover
		// URL.
		System.clearProperty("zalbevik.geocode.url");
	}

	/** fields: "type:name"; lines: an item's values joined by SEP. */
	ListObject saveList(String title, String[] fields, String... lines) {
		DBHelperService.DBHelperServiceBinder db = app.getDatabaseProxy();
		ItemFormat format = new ItemFormat();
		for (String f : fields)
			format.addFormat(new FieldFormat(f.substring(2), Integer.parseInt(f.substring(0, 1)), 0, ""));
		ArrayList<ItemFormat> formats = new ArrayList<ItemFormat>();
		formats.add(format);
		UUID lid = UUID.randomUUID();
		ItemOffsets offsets = new ItemOffsets(lid, new Hashtable<String, String>());
		ArrayList<ItemObject> items = new ArrayList<ItemObject>();
		String body = "";
		for (String line : lines) {
			// A limit of -1 keeps trailing empty values. Each value takes its name and type from
			// the format field at the same position, so a line with more values than fields
			// throws.
			String[] values = line.split(SEP, -1);
			ArrayList<FieldObject> fo = new ArrayList<FieldObject>();
			// The item's offset entry starts with where the item begins in the body. fids collects
			// its field ids.
			String ioff = body.length() + " ", fids = "";
			for (int j = 0; j < values.length; j++) {
				FieldObject f = new FieldObject();
				f.setName(format.getFormatArray().get(j).getName());
				f.setType(format.getFormatArray().get(j).getType());
				f.setValue(values[j]);
				f.setLinks(new ArrayList<LinkObject>());
				// Maps each field id to "start end" in the body. For the line "Zed", SEP, "1 Main
				// St", the name gets "0 3" and the address starts right after the separator, at 3
				// plus SEP's length.
				offsets.getTable().put(f.getId().toString(), body.length() + " " + (body.length() + values[j].length()));
				body += values[j] + (j < values.length - 1 ? SEP : "");
				fids += f.getId() + " ";
				fo.add(f);
			}
			body += "\n";
			ItemObject io = new ItemObject(UUID.randomUUID(), format.getItemFormatId(), lid, title, fo, 1);
			// The item's entry is "start end fieldId...", where end is the index of the newline
			// that closes the item.
			offsets.getTable().put(io.getItemId().toString(), ioff + (body.length() - 1) + " " + fids);
			items.add(io);
		}
		ListObject list = new ListObject(lid, title, body, formats, 0);
		db.storeListObject(list);
		db.storeItemOffsets(offsets);
		myIndexer indexer = new myIndexer();
		for (ItemObject io : items) {
			// Each item is indexed, then marked LUCENE_INDEX_FINISH before it is stored. close()
			// ends the indexing once every item is done.
			indexer.index(io);
			io.setIndexOption(myIndexer.LUCENE_INDEX_FINISH);
			db.storeItemObject(io);
		}
		indexer.close();
		return list;
	}

	ArrayList<ItemObject> items(ListObject l) {
		ArrayList<ItemObject> a = new ArrayList<ItemObject>();
		// Copies the stored items of the list in the order the proxy returns them.
		app.getDatabaseProxy().fetchItemsByListId(l.getListId()).forEachRemaining(a::add);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The events in the day view's row of the given hour (0-23). */
	static String hour(DayViewActivity d, int h) {
		ListView lv = d.getListView();
		// The day view's rows start at 9am, so hour h sits in row (h + 15) % 24. For example, 9 is
		// row 0, 13 is row 4 and 0 is row 15.
		LinearLayout ev = (LinearLayout) lv.getAdapter().getView((h + 15) % 24, null, lv).findViewById(R.id.eventsLL);
		String s = "";
		for (int k = 0; k < ev.getChildCount(); k++)
			s += ((TextView) ev.getChildAt(k)).getText().toString().trim() + ";";
		return s;
	}

	/** Text of the view id in row pos of the list. */
	static String row(ListView lv, int pos, int id) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	/** The texts of the view id in all rows, joined by "|". */
	static String rows(ListView lv, int id) {
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s += (i > 0 ? "|" : "") + row(lv, i, id);
		return s;
	}

	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		// Lets the work started by the click run before the caller checks.
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String items() {
		// The entries of the latest alert dialog, joined by ",".
		return String.join(",", shadowOf(dialog()).getItems());
	}

	static void choose(int i) {
		shadowOf(dialog()).clickOnItem(i);
		idle();
	}

	static void tap(ListView lv, int pos) {
		// Passes the adapter's id for the row, as a real tap would; the view argument is null.
		lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
		idle();
	}
}
