/*
 * Tests the rules behind the list views by building lists through the ViewBase helpers and
 * asserting on rendered text. Sort comparators are checked directly on one-field ItemObjects. The
 * month grid is checked through CalendarAdapter's days array, and cell reuse by passing a used
 * LinearLayout back to getView. The day view is checked by collecting each hour's text.
 */
package zalbevik.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.junit.Test;

/** The rules the list views rest on: the sort comparators, the month grid, the day view's hours. */
public class ViewRulesTest extends ViewBase {

	/**
	 * Builds one ItemObject per value with that value as its only field, sorts, and joins the
	 * values each prefixed by "|". An empty value therefore shows as a doubled bar, so sorting ""
	 * and "a" gives "||a".
	 */
	static String sorted(Comparator<ItemObject> c, String... values) {
		ArrayList<ItemObject> l = new ArrayList<ItemObject>();
		for (String v : values) {
			FieldObject f = new FieldObject();
			f.setValue(v);
			ArrayList<FieldObject> fo = new ArrayList<FieldObject>();
			fo.add(f);
			l.add(new ItemObject(null, null, null, "", fo, 3));
		}
		Collections.sort(l, c);
		String s = "";
		for (ItemObject io : l)
			s += "|" + io.getFields().get(0).getValue();
		return s;
	}

	@Test
	public void comparatorsPutEmptyThenUnparsableThenOrderedValues() {
		NoteViewStructured v = new NoteViewStructured();
		// Unparsable values keep their input order ("x" before "abc") after the empty one; numbers
		// compare by value, so 2 comes before 10.
		assertEquals("||x|abc|2|10", sorted(v.new CustomComparatorNumber(), "10", "x", "", "2", "abc"));
		// Alphabetical order here is character order: space, then "B", then "a", then "b".
		assertEquals("|| |B|a|b", sorted(v.new CustomComparatorAlphabet(), "b", " ", "", "B", "a"));
		// Year-less dates 5/2 and 12/31 come before the dated ones, and 12/1/2023 comes before
		// 1/15/2024.
		assertEquals("||n/a|x/y|5/2|12/31|12/1/2023|1/15/2024", sorted(v.new CustomComparatorDate(),
				"12/1/2023", "n/a", "12/31", "", "1/15/2024", "5/2", "x/y"));
	}

	/** The book club in the list view, its title field set to the given field. */
	NoteViewStructured bookClub(int titleField) {
		ListObject l = saveList("Book club", new String[] { "0:Title", "1:Pages", "4:Date", "5:Time" }, "Dune" + SEP + "412" + SEP + "3/21/2026" + SEP + "7:30pm",
				"Emma" + SEP + "96" + SEP + "11/2/2025" + SEP + "6pm", "Middlemarch" + SEP + "1200" + SEP + "1/9/2026" + SEP + "10:15 am",
				"Beloved" + SEP + "324" + SEP + "7/4/2026" + SEP + "20:45", "Ulysses" + SEP + "730" + SEP + "2/2/2026" + SEP + "tba");
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", l.getListId().toString()));
		menu(v, R.id.view_settings);
		// The first choice opens the title field setting; the second picks the column, so 3 makes
		// Time the title and 1 makes Pages the title.
		choose(1);
		choose(titleField);
		return v;
	}

	@Test
	public void timeSortOrdersByTheTimeOfDay() {
		NoteViewStructured v = bookClub(3);
		menu(v, R.id.view_settings);
		choose(2);
		assertEquals("Time,Alphabetical order,Order in the editor", items());
		choose(0);
		// "tba" is unparsable and comes first; the rest are read as 10:15, 18:00, 19:30 and 20:45.
		assertEquals("tba|10:15 am|6pm|7:30pm|20:45", rows(v.getListView(), R.id.itemTitle));
	}

	@Test
	public void sortDialogOffersOnlyTheCurrentTitleFieldsSorts() {
		NoteViewStructured v = bookClub(1);
		menu(v, R.id.view_settings);
		choose(1);
		// Switching the title to Date (column 2) must change which type-specific sort the dialog
		// offers.
		choose(2);
		menu(v, R.id.view_settings);
		choose(2);
		assertEquals("Date,Alphabetical order,Order in the editor", items());
	}

	/** The grid of the month: blank cells before day 1 at index first, then 1..last, then blanks. */
	void assertGrid(int year, int month, int first, int last, int length) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, 17);
		CalendarAdapter a = new CalendarAdapter(app, c);
		assertEquals(length, a.getCount());
		// Cell i holds the day number i - first + 1 inside the month's span. For June 2015 with
		// first = 1, index 1 shows "1", index 30 shows "30", and indexes 31 to 34 are blank.
		for (int i = 0; i < length; i++)
			assertEquals(i >= first && i < first + last ? "" + (i - first + 1) : "", a.days[i]);
	}

	@Test
	public void monthGridStartsOnTheFirstsWeekday() {
		assertGrid(2015, Calendar.FEBRUARY, 0, 28, 35); // Sunday; a whole blank week follows
		assertGrid(2015, Calendar.JUNE, 1, 30, 35); // Monday
		assertGrid(2024, Calendar.FEBRUARY, 4, 29, 35); // Thursday, leap year
		// With first = 6 and 31 days, the cells reach index 36, past 35, so the grid grows to 42.
		assertGrid(2015, Calendar.AUGUST, 6, 31, 42); // Saturday
	}

	@Test
	public void aRecycledMonthCellShowsOnlyItsNewDaysItems() {
		ListObject l = saveList("Dates", new String[] { "0:What", "4:Day" }, "Dentist" + SEP + "2/3", "Party" + SEP + "2/10");
		CalendarView c = start(CalendarView.class, new Intent().putExtra("Id", l.getListId().toString()).putExtra("date", "2024-02-01"));
		GridView g = (GridView) c.findViewById(R.id.gridview);
		CalendarAdapter a = (CalendarAdapter) g.getAdapter();
		// third + 14 is day 17, which has no item, and third + 7 is day 10, which holds Party.
		int third = Arrays.asList(a.days).indexOf("3");
		LinearLayout cell = (LinearLayout) a.getView(third, null, g);
		// the grid hands a cell that scrolled off to another day
		a.getView(third + 14, cell, g);
		// Only the day label is left, so the Dentist row from day 3 was removed on reuse.
		assertEquals(1, cell.getChildCount());
		a.getView(third + 7, cell, g);
		assertEquals("10|Party\n", ((TextView) cell.getChildAt(0)).getText() + "|" + ((TextView) cell.getChildAt(1)).getText());
		assertEquals(2, cell.getChildCount());
	}

	@Test
	public void dayViewReadsAmPmAndTwentyFourHourTimes() {
		ListObject l = saveList("Hours", new String[] { "0:What", "5:Time" }, "a" + SEP + "9am", "b" + SEP + "9:30pm",
				"c" + SEP + "2 pm", "d" + SEP + "12am", "e" + SEP + "12pm", "f" + SEP + "7:15", "g" + SEP + "14:30", "h" + SEP + "noon");
		NoteViewStructured v = start(NoteViewStructured.class, new Intent().putExtra("Id", l.getListId().toString()));
		menu(v, R.id.change_view);
		assertEquals("List,Note,Calendar (day)", items());
		choose(2);
		DayViewActivity d = next(v, DayViewActivity.class);
		String all = "";
		for (int h = 0; h < 24; h++)
			all += hour(d, h).length() > 0 ? h + ":" + hour(d, h) + " " : "";
		// 12am reads as hour 0 and 12pm as hour 12. "2 pm" and 14:30 share hour 14, joined by ";".
		// "noon" lands in no hour.
		assertEquals("0:d; 7:f; 9:a; 12:e; 14:c;g; 21:b; ", all);
	}
}
