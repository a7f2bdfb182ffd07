package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the editor's jobs rest on: detection, suggestions, offsets and links. */
public class EditorRulesTest extends EditorBase {
	@Test
	public void typedValuesGetTheirTypeAndName() throws Exception {
		NoteEdit e = newList();
		tap(e, 0);
		type(e, "http://a.com\u25c612 Main Street\u25c6a@b.com\u25c63/14, 9:30pm\u25c6February\u25c69:30\u25c6212-555-1234\u25c642\u25c6tea");
		save(e);
		// The expected string pairs each kind with its code: website 7, email 8, date and time 6,
		// time 5, date 4, address 3, phone 2, number 1 and plain text 0. The plain value gets the
		// default name "Field 9" from its place as the ninth value.
		assertEquals("Website:7:http://a.com | Address:3:12 Main Street | Email:8:a@b.com | Date and time:6:3/14, 9:30pm | "
				+ "Date:4:February | Time:5:9:30 | Phone:2:212-555-1234 | Number:1:42 | Field 9:0:tea | \n", stored(list(0).getListId()));
	}

	@Test
	public void checksTellEachKindOfValue() {
		NoteEdit e = newList();
		// Each check is paired with a near miss that it must reject. Examples are a host with no
		// scheme, a street with no house number, a domain with no dot, a date with no time, month
		// 13, hour 24, a phone area code starting with 1, and a number with a letter in it.
		assertTrue(e.isWebpage("https://x.org/a?b=1"));
		assertFalse(e.isWebpage("x.org"));
		assertTrue(e.isAddress("5 Long Lane"));
		assertFalse(e.isAddress("Main Street"));
		assertTrue(e.isEmail("j.doe@mail.co"));
		assertFalse(e.isEmail("j.doe@mail"));
		assertTrue(e.isDateAndTime("12/31,9 am"));
		assertFalse(e.isDateAndTime("12/31"));
		assertTrue(e.isDate("February 2nd"));
		assertTrue(e.isDate("2013-3-14"));
		assertFalse(e.isDate("13/13/2013"));
		assertTrue(e.isTime("23:15"));
		assertFalse(e.isTime("24:00"));
		assertTrue(e.isPhone("(212) 555-1234"));
		assertFalse(e.isPhone("112-555-1234"));
		assertTrue(e.isNumeric("-3.5"));
		assertFalse(e.isNumeric("3a"));
	}

	@Test
	public void offsetsOfABodyStartingWithAnEmptyLine() throws Exception {
		NoteEdit e = newList();
		tap(e, 0);
		// The body opens with a newline, so every offset is shifted by one character.
		type(e, "\nMilk\u25c62");
		save(e);
		ItemOffsets off = app.getDatabaseProxy().fetchItemOffsets(list(0).getListId());
		ItemObject milk = app.getDatabaseProxy().fetchItemsByListId(list(0).getListId()).get(0);
		// The item's table entry holds its start and end followed by the keys of its fields, and
		// each field key has its own "start end" entry in the same table.
		String[] t = off.getTable().get(milk.getItemId().toString()).split(" ");
		// The item runs from 1 to 9, past the leading newline at 0. "Milk" covers 1 to 5 (end
		// exclusive), and "2" covers 8 to 9, so three characters between them hold the separator.
		assertEquals("1 9", t[0] + " " + t[1]);
		assertEquals("1 5", off.getTable().get(t[2]));
		assertEquals("8 9", off.getTable().get(t[3]));
	}

	@Test
	public void dateSuggestionsCompleteTheYear() throws Exception {
		NoteEdit e = newList();
		tap(e, 0);
		type(e, "3");
		// After "3", the only offer is "/", and picking it brings up one year offer for each entry
		// of ACDictionary.year.
		pick(e, "/");
		assertEquals(ACDictionary.year.length, offers(e).size());
		pick(e, "2013");
		// "3/2" and "3/20" are partial years, and picking "2013" replaces the partial year so that
		// both become "3/2013".
		type(e, "\u25c63/2");
		pick(e, "2013");
		type(e, "\u25c63/20");
		pick(e, "2013");
		type(e, "\u25c612/3");
		// With "12/3" the text could already be a month and a day, so only "/" is offered to go on
		// to a year.
		assertEquals(Arrays.asList("/"), offers(e));
		type(e, "/");
		pick(e, "2026");
		type(e, "\u25c6Fe");
		pick(e, "February");
		// Each picked suggestion ends with a space, which is why every value, "February" included,
		// is followed by one.
		assertEquals("3/2013 \u25c6 3/2013 \u25c6 3/2013 \u25c6 12/3/2026 \u25c6 February ", body(e).getText().toString());
	}

	/** The device's contacts: Ann Lee with an email and a phone. */
	public static class Contacts extends ContentProvider {
		/**
		 * Answers three kinds of query. A name filter matches "Ann Lee" when the last path segment
		 * is a prefix of the name. A lookup under /contacts turns the key "ann-key" into the
		 * contact id 7. A data query for id 7 gives the email under /data/emails and the phone on
		 * any other path.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			if (path.startsWith("/contacts/filter/")) {
				MatrixCursor c = new MatrixCursor(new String[] { "display_name", "lookup" });
				// The prefix match is case-sensitive, and an empty last segment matches too.
				if ("Ann Lee".startsWith(uri.getLastPathSegment()))
					c.addRow(new Object[] { "Ann Lee", "ann-key" });
				return c;
			}
			// The column set follows the path: /contacts returns id and lookup columns, and every
			// other path returns the single data1 column.
			MatrixCursor c = new MatrixCursor(path.equals("/contacts") ? new String[] { "_id", "lookup" } : new String[] { "data1" });
			if (path.equals("/contacts") && args[0].equals("ann-key"))
				c.addRow(new Object[] { "7", "ann-key" });
			else if (args[0].equals("7"))
				c.addRow(new Object[] { path.equals("/data/emails") ? "ann@x.com" : "(212) 555-1234" });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void linkToAContactOffersItsPhoneAndEmail() throws Exception {
		// Registering under ContactsContract.AUTHORITY sends the editor's contact queries to the
		// Contacts provider above.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		NoteEdit e = newList();
		tap(e, 0);
		linkTo(e, 0);
		type(e, "An");
		pick(e, "Ann Lee");
		// The link URL joins the source name and the contact's lookup key with "_spt_".
		assertEquals("People_spt_ann-key", body(e).getText().getSpans(0, 1, LinkObject.class)[0].getLinkURL());
		type(e, "\u25c62");
		// The phone offer carries its label on a second line, and it comes from the data query for
		// contact 7.
		assertEquals("(212) 555-1234\nPhone", offers(e).get(0));
		pick(e, "(212)");
		type(e, "\u25c6a");
		pick(e, "ann@x.com");
		save(e);
		ListObject l = list(0);
		// The linked name is stored with code 9, and the phone and email picked from the contact
		// keep their own codes 2 and 8.
		assertEquals("Name:9:Ann Lee  | Phone:2:(212) 555-1234  | Email:8:ann@x.com  | \n", stored(l.getListId()));
		ItemObject item = app.getDatabaseProxy().fetchItemsByListId(l.getListId()).get(0);
		NoteViewItem v = linkedItemView(item);
		TextView value = firstValue(v);
		((Spanned) value.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(value);
		// Tapping the linked value in the item view opens the contact by its lookup key.
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "ann-key"), shadowOf(v).getNextStartedActivity().getData());
	}

	@Test
	public void linkToAPluginResultTakesItsWebPage() throws Exception {
		// Port 0 lets the system choose a free port, and base is built from the port that was
		// actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", x -> {
			String q = x.getRequestURI().toString();
			// Only the two request paths the plugin is expected to send get real answers, and any
			// other path gets an empty JSON object. The info answer holds the web page that the
			// link later carries.
			byte[] b = (q.equals("/search?q=An") ? "{\"items\":[{\"title\":\"Anvil\",\"id\":\"a1\",\"desc\":\"Heavy\"}]}"
					: q.equals("/info?id=a1") ? "{\"stock\":null,\"web\":\"" + base + "/anvil\",\"price\":\"10\"}" : "{}").getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		try {
			File dir = new File(EdgeConstants.PLUGIN_DIRECTORY);
			dir.mkdirs();
			// Describes source "Shop" with two APIs: Search takes the typed query term and returns
			// a list of title, id and description, and Info takes an id and returns stock, web
			// page and price.
			Files.write(new File(dir, "shop.json").toPath(), ("{\"sources\":[{\"sourceName\":\"Shop\",\"sourceDes\":\"Product\",\"authMethod\":\"none\"}],"
					+ "\"apis\":[{\"apiName\":\"Search\",\"numOfInput\":1,\"urlBase\":\"" + base + "/search?\",\"params\":[{\"name\":\"q\",\"value\":\"_INPUT_Query term_\"}],"
					+ "\"returnFormat\":\"list\",\"model\":{\"fields\":[{\"name\":\"title\",\"path\":\"$.items[*].title\"},{\"name\":\"id\",\"path\":\"$.items[*].id\"},"
					+ "{\"name\":\"description\",\"path\":\"$.items[*].desc\"}]}},"
					+ "{\"apiName\":\"Info\",\"numOfInput\":1,\"urlBase\":\"" + base + "/info?\",\"params\":[{\"name\":\"id\",\"value\":\"_INPUT_ID_\"}],"
					+ "\"returnFormat\":\"object\",\"model\":{\"fields\":[{\"name\":\"Stock\",\"path\":\"$.stock\"},{\"name\":\"web page\",\"path\":\"$.web\"},{\"name\":\"Price\",\"path\":\"$.price\"}]}}]}").getBytes("UTF-8"));
			NoteEdit e = newList();
			tap(e, 0);
			linkTo(e, 1);
			type(e, "An");
			// Search results come back off the main thread, so the test polls until the single
			// result shows with its description on a second line.
			waitFor(() -> offers(e).equals(Arrays.asList("Anvil\nHeavy")));
			pick(e, "Anvil");
			LinkObject link = body(e).getText().getSpans(0, 1, LinkObject.class)[0];
			// The link's URL is completed once the Info call returns, and it joins source, id and
			// web page with "_spt_".
			waitFor(() -> link.getLinkURL().equals("Shop_spt_a1_spt_" + base + "/anvil"));
			type(e, "\u25c61");
			// The price from the Info answer is offered for the next value, and it is stored as a
			// number (code 1).
			pick(e, "10");
			save(e);
			ListObject l = list(0);
			// The linked field takes its name, "Product", from the source's sourceDes.
			assertEquals("Product:9:Anvil  | Price:1:10  | \n", stored(l.getListId()));
			ItemObject item = app.getDatabaseProxy().fetchItemsByListId(l.getListId()).get(0);
			TextView value = firstValue(linkedItemView(item));
			// In the item view the linked value opens the web page taken from the Info answer.
			assertEquals(base + "/anvil", ((Spanned) value.getText()).getSpans(0, 1, URLSpan.class)[0].getURL());
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
