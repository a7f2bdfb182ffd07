/*
 * Runs the note editor through each of its jobs as a user reaches them: from the front page, a
 * list view, an item view or a search result, using EditorBase's helpers. Tests type with ◆ as the
 * field separator, then save, cancel or go back. Most tests then check the editor's spans, the
 * stored items against their offsets in the body, and search hits together. When a test goes on to
 * a viewer, it first hands the editor's result back with returnTo.
 */
package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Each job of the editor, started as the app starts it. */
public class EditorJobsTest extends EditorBase {
	/**
	 * The stored() form of the three grocery items: one line per item, each field as
	 * name:type:value, with Field 1 typed 0 and Number typed 1.
	 */
	static final String ITEMS = "Field 1:0:Milk | Number:1:2 | \nField 1:0:Eggs | Number:1:12 | \nField 1:0:Bread | Number:1:1 | \n";

	@Test
	public void e1NewList() throws Exception {
		NoteEdit e = newList();
		((EditText) e.findViewById(R.id.title)).setText("Groceries");
		tap(e, 0);
		// Each typed ◆ becomes a field separator, and the saved body pads it as " ◆ ", so "Milk◆2"
		// is stored as "Milk ◆ 2".
		type(e, "Milk\u25c62\nEggs\u25c612\nBread\u25c61");
		save(e);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		ListObject l = list(0);
		assertEquals("Groceries", l.getTitle());
		assertEquals("Milk \u25c6 2\nEggs \u25c6 12\nBread \u25c6 1", l.getBody());
		assertEquals(1, l.getFormatSuggestions().size());
		assertEquals(3, l.getFormatSuggestions().get(0).getCount());
		assertEquals(ITEMS, stored(l.getListId()));
		// "eggs" finds the item typed as "Eggs", and an empty key matches every item of the list,
		// three here.
		assertEquals(1, hits("eggs", l.getListId()));
		assertEquals(3, hits("", l.getListId()));

		returnTo(front, e);
		shadowOf(front.getListView()).performItemClick(0);
		NoteViewStructured v = next(front, NoteViewStructured.class);
		assertEquals("Groceries (3 items)", text(v.findViewById(R.id.title_bar_text)));
		assertEquals(3, v.getListView().getCount());
		// The compact view, started with only the list id, must show the saved body unchanged.
		NoteViewCompact c = start(NoteViewCompact.class, new Intent().putExtra("Id", l.getListId().toString()));
		assertEquals(l.getBody(), text(c.findViewById(R.id.content)));
		// Context item 2 reopens the list in the editor, which must rebuild the same spans from
		// what was stored.
		contextMenu(front, 2, 0);
		NoteEdit e2 = edit(front);
		assertEquals(l.getBody(), body(e2).getText().toString());
		assertEquals(ITEMS, spans(e2));
	}

	@Test
	public void e2AddAnItem() throws Exception {
		ListObject l = makeList("Groceries", "Milk\u25c62\nEggs\u25c612");
		NoteViewStructured v = listView(0);
		shadowOf(v).clickMenuItem(R.id.add_an_item);
		NoteEdit e = edit(v);
		// Adding from the list view opens the whole body with an empty line after the last item.
		assertEquals("Milk \u25c6 2\nEggs \u25c6 12\n", body(e).getText().toString());
		// The hint appears only after work the main looper runs later, so the test waits for it
		// before reading the list's format.
		waitFor(() -> e.findViewById(R.id.hint_text).getVisibility() == View.VISIBLE);
		assertEquals("Field 1 \u25c6 Number", text(e.findViewById(R.id.hint_text)));
		type(e, "Jam\u25c63");
		save(e);
		returnTo(v, e);
		assertEquals("Field 1:0:Milk | Number:1:2 | \nField 1:0:Eggs | Number:1:12 | \nField 1:0:Jam | Number:1:3 | \n", stored(l.getListId()));
		assertEquals(1, hits("jam", l.getListId()));
		assertEquals("Groceries (3 items)", text(v.findViewById(R.id.title_bar_text)));
	}

	@Test
	public void e2AddAnItemToAnEmptyList() throws Exception {
		ListObject l = makeList("Empty", "");
		NoteViewStructured v = listView(0);
		shadowOf(v).clickMenuItem(R.id.add_an_item);
		NoteEdit e = edit(v);
		// With no format to hint, the test waits for focus and for a single bullet at the start of
		// the empty body before typing.
		waitFor(() -> body(e).isFocused() && body(e).getText().getSpans(0, 0, BulletSpan.class).length == 1);
		type(e, "Tea\u25c65");
		save(e);
		assertEquals("Tea \u25c6 5", list(0).getBody());
		assertEquals("Field 1:0:Tea | Number:1:5 | \n", stored(l.getListId()));
	}

	@Test
	public void e3EditTheList() throws Exception {
		ListObject l = makeList("Groceries", "Milk\u25c62\nEggs\u25c612\nBread\u25c61");
		contextMenu(front, 2, 0);
		NoteEdit e = edit(front);
		tap(e, 4);
		type(e, "shake");
		// After "shake" is typed at 4, Eggs' line runs from the return at 13 to 22, so tapping 23
		// and ten backspaces remove "\nEggs ◆ 12" whole.
		tap(e, 23);
		backspace(e, 10);
		tap(e, body(e).length());
		type(e, "\nJam\u25c64");
		save(e);
		assertEquals("Field 1:0:Milkshake | Number:1:2 | \nField 1:0:Bread | Number:1:1 | \nField 1:0:Jam | Number:1:4 | \n", stored(l.getListId()));
		assertEquals(1, hits("milkshake", l.getListId()));
		assertEquals(0, hits("eggs", l.getListId()));
		assertEquals(3, hits("", l.getListId()));
	}

	@Test
	public void e3LinesTypedAboveAnItem() throws Exception {
		ListObject l = makeList("Groceries", "Milk\u25c62");
		contextMenu(front, 2, 0);
		NoteEdit e = edit(front);
		tap(e, 0);
		type(e, "\n");
		// In "\nMilk ◆ 2", 7 falls just after the ◆, so one backspace removes the separator and
		// Milk keeps a single field "Milk  2".
		tap(e, 7);
		backspace(e, 1); // the separator, under an empty first line
		body(e).setSelection(0); // up to the empty line with the cursor keys
		type(e, "Bread");
		// Position 6 is the start of Milk's line below "Bread\n", so Jam becomes its own item
		// before Milk.
		tap(e, 6);
		type(e, "Jam\n"); // in front of the item's first field
		save(e);
		assertEquals("Field 1:0:Bread | \nField 1:0:Jam | \nField 1:0:Milk  2 | \n", stored(l.getListId()));
	}

	@Test
	public void e3DeletingASeparatorOrAReturnJoinsTheFields() throws Exception {
		ListObject l = makeList("Groceries", "Milk\u25c62\nEggs\u25c6\u25c612");
		contextMenu(front, 2, 0);
		NoteEdit e = edit(front);
		// tap only focuses an unfocused body, so the first tap is spent on focus and the second,
		// at 17, is the click that moves the edit field.
		tap(e, 16); // in the empty field
		tap(e, 17);
		backspace(e, 1); // the separator after it
		tap(e, 9);
		backspace(e, 1); // the return: Eggs joins Milk's line
		save(e);
		// The two items merge into one of three fields, the spaces around removed separators stay
		// in the values, and one format suggestion remains, counted once.
		assertEquals("Milk \u25c6 2Eggs \u25c6  12", list(0).getBody());
		assertEquals("Field 1:0:Milk | Field 2:0: 2Eggs | Number:1: 12 | \n", stored(l.getListId()));
		assertEquals(1, list(0).getFormatSuggestions().size());
		assertEquals(1, list(0).getFormatSuggestions().get(0).getCount());
	}

	@Test
	public void e4EditAnItem() throws Exception {
		ListObject l = makeList("Groceries", "Milk\u25c62\nEggs\u25c612\nBread\u25c61");
		NoteViewStructured v = listView(0);
		shadowOf(v.getListView()).performItemClick(1);
		NoteViewItem item = next(v, NoteViewItem.class);
		shadowOf(item).clickMenuItem(R.id.edit_item);
		NoteEdit e = edit(item);
		// The editor opened from an item puts the cursor at the end of its last field; 18 is just
		// after Eggs' 12, so two backspaces clear it.
		waitFor(() -> body(e).isFocused() && text(e.findViewById(R.id.label_name)).equals("Number"));
		assertEquals(18, body(e).getSelectionStart());
		backspace(e, 2);
		type(e, "6");
		save(e);
		returnTo(item, e);
		assertEquals("Field 1:0:Milk | Number:1:2 | \nField 1:0:Eggs | Number:1:6 | \nField 1:0:Bread | Number:1:1 | \n", stored(l.getListId()));
		assertEquals("6", text(item.getListView().getAdapter().getView(1, null, item.getListView()).findViewById(R.id.value)));
	}

	@Test
	public void e4EditAnItemFoundBySearchBeforeAnyListWasOpened() throws Exception {
		ListObject l = makeList("Groceries", "Milk\u25c62\nEggs\u25c612");
		ItemObject eggs = app.getDatabaseProxy().fetchItemsByListId(l.getListId()).get(1);
		// Clearing the cached list id gives the state of a new process, in which no list's items
		// are cached.
		app.appListId = null; // as a new process has it
		NoteViewItem item = start(NoteViewItem.class, new Intent().putExtra("Index", eggs.getItemId().toString()).putExtra("Type", "Search"));
		shadowOf(item).clickMenuItem(R.id.edit_item);
		NoteEdit e = edit(item);
		assertEquals(18, body(e).getSelectionStart());
		// Saving before the main looper runs anything must still store the items unchanged.
		save(e); // at once, before the focus handling has run
		assertEquals("Field 1:0:Milk | Number:1:2 | \nField 1:0:Eggs | Number:1:12 | \n", stored(l.getListId()));
	}

	@Test
	public void e5CancelLeavesWithoutSavingAndBackSaves() throws Exception {
		ListObject l = makeList("Groceries", "Milk\u25c62\nEggs\u25c612");
		String items = stored(l.getListId());
		contextMenu(front, 2, 0);
		NoteEdit e = edit(front);
		// The cursor is placed at 18, the end of Eggs' 12; the first tap only focuses the body,
		// and the second makes the click.
		tap(e, 18);
		tap(e, 18);
		backspace(e, 1);
		type(e, "3\nJam\u25c64");
		// Menu item 2 leaves without saving: the body and items must equal what was saved before,
		// also when read again after the proxy is closed.
		shadowOf(e).clickMenuItem(2);
		assertTrue(e.isFinishing());
		assertEquals("Milk \u25c6 2\nEggs \u25c6 12", list(0).getBody());
		assertEquals(items, stored(l.getListId()));
		app.getDatabaseProxy().close();
		assertEquals(items, stored(l.getListId()));
		returnTo(front, e);

		contextMenu(front, 2, 0);
		NoteEdit e2 = edit(front);
		// Position 8 is just after Milk's 2, so the edit turns it into 3 and adds Jam as a new
		// item between Milk and Eggs.
		tap(e2, 8);
		backspace(e2, 1);
		type(e2, "3\nJam\u25c64");
		// Back saves off the main thread behind a progress dialog, which must show at once and be
		// gone once the editor finishes.
		e2.onBackPressed();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> e2.isFinishing());
		assertFalse(progress.isShowing());
		assertEquals("Field 1:0:Milk | Number:1:3 | \nField 1:0:Jam | Number:1:4 | \nField 1:0:Eggs | Number:1:12 | \n", stored(l.getListId()));
	}

	@Test
	public void e6TypeAndNameDialogRenamesTheFieldInItsFormat() throws Exception {
		NoteEdit e = newList();
		tap(e, 0);
		// Values shaped like 212-555-1234 make the field's name Phone.
		type(e, "Ann\u25c6212-555-1234\nBob\u25c6213-555-6789");
		assertEquals("Phone", text(e.findViewById(R.id.label_name)));
		e.findViewById(R.id.label_name).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		AutoCompleteTextView name = (AutoCompleteTextView) d.findViewById(R.id.name_textbox);
		assertEquals("Phone", name.getText().toString());
		d.findViewById(R.id.type_dropdown_button).performClick();
		// After type 2 is chosen, Phone is still the name box's first offer; with chkFormat
		// checked, the name Mobile reaches both items and the list keeps one format.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Phone", text(((ArrayAdapter<?>) name.getAdapter()).getView(0, null, new FrameLayout(e))));
		name.setText("Mobile");
		((CheckBox) d.findViewById(R.id.chkFormat)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Mobile", text(e.findViewById(R.id.label_name)));
		save(e);
		assertEquals("Field 1:0:Ann | Mobile:2:212-555-1234 | \nField 1:0:Bob | Mobile:2:213-555-6789 | \n", stored(list(0).getListId()));
		assertEquals(1, list(0).getFormatSuggestions().size());
	}

	@Test
	public void e7HintLineFillsInAndRotatesToABlankHint() throws Exception {
		NoteEdit e = newList();
		tap(e, 0);
		type(e, "Milk\u25c62\n");
		View hint = e.findViewById(R.id.hint_text);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("Field 1 \u25c6 Number", text(hint));
		type(e, "Eggs");
		assertEquals("Eggs \u25c6 Number", text(hint));
		// A line holding only a link has a one-field format, so the hint becomes "Field 1";
		// rotating then shows the two-field format, a blank hint and "Field 1" again.
		type(e, "\u25c612\nhttp://a.com\n");
		assertEquals("Field 1", text(hint));
		e.findViewById(R.id.hintRotate).performClick();
		assertEquals("Field 1 \u25c6 Number", text(hint));
		e.findViewById(R.id.hintRotate).performClick();
		assertEquals(" ", text(hint));
		e.findViewById(R.id.hintRotate).performClick();
		assertEquals("Field 1", text(hint));
	}

	@Test
	public void e8SuggestionBarAndF11CurrentLocation() throws Exception {
		front = start(Notepadv3.class, null);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(43.5);
		here.setLongitude(-79.25);
		shadowOf((LocationManager) front.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		idle();
		NoteEdit e = newList();
		tap(e, 0);
		type(e, "Milk\u25c62\nM");
		// Milk, a value already typed, comes before the dictionary words starting with M, and
		// those come in dictionary order: day names, then months.
		assertEquals(Arrays.asList("Milk", "Monday", "March", "May"), offers(e));
		pick(e, "Milk");
		type(e, "\u25c6cur");
		// "today" does not start with "cur", so only the two current entries are offered.
		assertEquals(Arrays.asList("current location", "current time"), offers(e));
		pick(e, "current location");
		type(e, "\u25c6tod");
		pick(e, "today");
		type(e, "\u25c612 Main ");
		// After a house number and a word, every road name is offered.
		assertEquals(ACDictionary.roadNames.length, offers(e).size());
		pick(e, "Street");
		type(e, "\u25c69");
		// A lone digit offers the time separator, the time words and then the date separator.
		assertEquals(Arrays.asList(":", "am", "pm", ":00", ":30", "/"), offers(e));
		pick(e, ":30");
		// The expected body has current location replaced by the simulated coordinates and today
		// by the date as MM/dd/yyyy in the default locale.
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		assertEquals("Milk \u25c6 2\nMilk \u25c6 (43.5, -79.25) \u25c6 " + today + " \u25c6 12 Main Street \u25c6 9:30", body(e).getText().toString());
	}

	@Test
	public void e9LinkToAnItemOfAnotherList() throws Exception {
		// The empty list is made first so that Contacts is the second list; the link dialog then
		// runs with source 0 and then source 1.
		makeList("Nothing yet", "");
		ListObject contacts = makeList("Contacts", "Ann\u25c6ann@x.com\u25c6(212) 555-1234\nBob\u25c6bob@x.com");
		String ann = app.getDatabaseProxy().fetchItemsByListId(contacts.getListId()).get(0).getItemId().toString();
		NoteEdit e = newList();
		((EditText) e.findViewById(R.id.title)).setText("Calls");
		tap(e, 0);
		linkTo(e, 0);
		linkTo(e, 1);
		type(e, "An");
		// In the link field, typing offers the matching Contacts item with its email, and picking
		// it underlines the name under a link that holds the item's id.
		assertEquals(Arrays.asList("Ann\nEmail: ann@x.com"), offers(e));
		pick(e, "Ann");
		LinkObject[] l = body(e).getText().getSpans(0, 4, LinkObject.class);
		assertEquals("Zalbevik_spt_" + ann, l[0].getLinkURL());
		assertEquals(1, body(e).getText().getSpans(0, 4, UnderlineSpan.class).length);
		// After the separator, typing "a" offers Ann's email address.
		type(e, "\u25c6a");
		pick(e, "ann@x.com");
		save(e);
		returnTo(front, e);
		ItemObject call = app.getDatabaseProxy().fetchItemsByListId(list(2).getListId()).get(0);
		// The link field is stored with type 9 and the email field with type 8, and each value
		// ends in a space after the picked text.
		assertEquals("Field 1:9:Ann  | Email:8:ann@x.com  | \n", stored(call.getListId()));
		assertEquals(ann, call.getFields().get(0).getLinks().get(0).getLinkURL().split("_spt_")[1]);

		// A click on the link opens the Contacts item in the item view; in the compact view it
		// starts an item view whose Index is Ann's id.
		NoteViewItem item = linkedItemView(call);
		TextView value = firstValue(item);
		((Spanned) value.getText()).getSpans(0, 3, ClickableSpan.class)[0].onClick(value);
		NoteViewItem linked = next(item, NoteViewItem.class);
		assertEquals("Contacts: Ann", text(linked.findViewById(R.id.title_bar_text)));
		NoteViewCompact note = start(NoteViewCompact.class, new Intent().putExtra("Id", call.getListId().toString()));
		TextView content = (TextView) note.findViewById(R.id.content);
		((Spanned) content.getText()).getSpans(0, 3, ClickableSpan.class)[0].onClick(content);
		assertEquals(ann, shadowOf(note).getNextStartedActivity().getStringExtra("Index"));
	}
}
