package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules the editor's jobs rest on: detection, suggestions, offsets and links. */
public class EditorRulesTest extends EditorBase {
	@Test
	public void typedValuesGetTheirTypeAndName() throws Exception {
		NoteEdit e = newList();
		tap(e, 0);
		type(e, "http://a.com\u25c612 Main Street\u25c6a@b.com\u25c63/14, 9:30pm\u25c6February\u25c69:30\u25c6212-555-1234\u25c642\u25c6tea");
		save(e);
		assertEquals("Website:7:http://a.com | Address:3:12 Main Street | Email:8:a@b.com | Date and time:6:3/14, 9:30pm | "
				+ "Date:4:February | Time:5:9:30 | Phone:2:212-555-1234 | Number:1:42 | Field 9:0:tea | \n", stored(onlyList().getListId()));
	}

	@Test
	public void checksTellEachKindOfValue() {
		NoteEdit e = newList();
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
		type(e, "\nMilk\u25c62");
		save(e);
		ItemOffsets off = app.getDatabaseProxy().fetchItemOffsets(onlyList().getListId());
		ItemObject milk = app.getDatabaseProxy().fetchItemsByListId(onlyList().getListId()).get(0);
		String[] t = off.getTable().get(milk.getItemId().toString()).split(" ");
		assertEquals("1 9", t[0] + " " + t[1]);
		assertEquals("1 5", off.getTable().get(t[2]));
		assertEquals("8 9", off.getTable().get(t[3]));
	}

	@Test
	public void dateSuggestionsCompleteTheYear() throws Exception {
		NoteEdit e = newList();
		tap(e, 0);
		type(e, "3");
		pick(e, "/");
		assertEquals(ACDictionary.year.length, offers(e).size());
		pick(e, "2013");
		type(e, "\u25c63/2");
		pick(e, "2013");
		type(e, "\u25c63/20");
		pick(e, "2013");
		type(e, "\u25c612/3");
		assertEquals(Arrays.asList("/"), offers(e));
		type(e, "/");
		pick(e, "2026");
		type(e, "\u25c6Fe");
		pick(e, "February");
		assertEquals("3/2013 \u25c6 3/2013 \u25c6 3/2013 \u25c6 12/3/2026 \u25c6 February ", body(e).getText().toString());
	}
}
