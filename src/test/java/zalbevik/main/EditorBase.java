package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Drives the editor as a user does: typing, the ◆ button, taps, backspaces and the menu. */
@Config(shadows = EditorBase.DeviceShowDialog.class)
public abstract class EditorBase extends AppTestBase {
	/**
	 * Robolectric's showDialog calls onPrepareDialog before the dialog's onCreate and only on the
	 * first showing; a device runs Activity.showDialog itself, as this shadow does.
	 */
	@Implements(Activity.class)
	public static class DeviceShowDialog extends ShadowActivity {
		@RealObject
		Activity real;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Framework.class, real).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface Framework {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	protected Notepadv3 front;

	/** The item view opened on the item as a link to it opens it. */
	protected NoteViewItem linkedItemView(ItemObject item) {
		return start(NoteViewItem.class, new Intent().putExtra("Index", item.getItemId().toString()).putExtra("Type", "Link"));
	}

	/** The value of the item view's first row. */
	protected static TextView firstValue(NoteViewItem v) {
		return (TextView) v.getListView().getAdapter().getView(0, null, v.getListView()).findViewById(R.id.value);
	}
	protected Intent editIntent;

	/** The editor of a new list, opened from the front page's add_list. */
	protected NoteEdit newList() {
		if (front == null)
			front = start(Notepadv3.class, null);
		shadowOf(front).clickMenuItem(R.id.add_list);
		return edit(front);
	}

	/** A list written in a new editor and saved; the front page is left showing it as its last row. */
	protected ListObject makeList(String title, String body) {
		NoteEdit e = newList();
		((EditText) e.findViewById(R.id.title)).setText(title);
		if (body.length() > 0) {
			tap(e, 0);
			type(e, body);
		}
		save(e);
		returnTo(front, e);
		return list(app.getDatabaseProxy().fetchAllLists().size() - 1);
	}

	/** The list view of the front page's row. */
	protected NoteViewStructured listView(int row) {
		shadowOf(front.getListView()).performItemClick(row);
		return next(front, NoteViewStructured.class);
	}

	/** Starts the editor that from started last; its intent is kept for returnTo. */
	protected NoteEdit edit(Activity from) {
		editIntent = shadowOf(from).getNextStartedActivity();
		return start(NoteEdit.class, editIntent);
	}

	/** The editor's result handed to the activity that started it, as Android does after finish(). */
	protected void returnTo(Activity from, NoteEdit e) {
		assertTrue(e.isFinishing());
		shadowOf(from).receiveResult(editIntent, shadowOf(e).getResultCode(), null);
		idle();
	}

	/** The front page's context menu item id (1 delete, 2 edit) on row position. */
	protected void contextMenu(Notepadv3 f, int id, int position) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		f.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	protected static EditText body(NoteEdit e) {
		return (EditText) e.findViewById(R.id.body);
	}

	/** Types s at the cursor; "◆" presses the nfbutton. */
	protected static void type(NoteEdit e, String s) {
		EditText b = body(e);
		for (char c : s.toCharArray()) {
			if (c == '\u25c6')
				e.findViewById(R.id.nfbutton).performClick();
			else
				b.getText().insert(b.getSelectionStart(), String.valueOf(c));
		}
		idle();
	}

	protected static void backspace(NoteEdit e, int n) {
		EditText b = body(e);
		for (int i = 0; i < n; i++)
			b.getText().delete(b.getSelectionStart() - 1, b.getSelectionStart());
		idle();
	}

	/** A tap on the body at pos: it takes the focus first, then the click moves the edit field. */
	protected static void tap(NoteEdit e, int pos) {
		EditText b = body(e);
		b.setSelection(pos);
		if (!b.isFocused())
			b.requestFocus();
		else
			b.performClick();
		idle();
	}

	/** The texts of the suggestion buttons shown (500 to 519), trimmed. */
	protected static List<String> offers(NoteEdit e) {
		List<String> l = new ArrayList<String>();
		for (int i = 500; i < 520; i++)
			if (e.findViewById(i).getVisibility() == View.VISIBLE)
				l.add(text(e.findViewById(i)).trim());
		return l;
	}

	/** Taps the shown suggestion button whose text starts with s. */
	protected static void pick(NoteEdit e, String s) {
		for (int i = 500; i < 520; i++)
			if (e.findViewById(i).getVisibility() == View.VISIBLE && text(e.findViewById(i)).trim().startsWith(s)) {
				e.findViewById(i).performClick();
				idle();
				return;
			}
		throw new AssertionError(s + " not offered in " + offers(e));
	}

	/** Dialog 0 from the name label: type Link, source number i of the link-source dialog, Ok. */
	protected static void linkTo(NoteEdit e, int i) {
		e.findViewById(R.id.label_name).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.findViewById(R.id.type_dropdown_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static void save(NoteEdit e) {
		shadowOf(e).clickMenuItem(1);
		idle();
	}

	/** The editor's items in text order, each as its fields' "name:type:value" joined by " | ". */
	protected static String spans(NoteEdit e) {
		Editable t = body(e).getText();
		ItemObject[] items = t.getSpans(0, t.length(), ItemObject.class);
		Arrays.sort(items, (a, b) -> t.getSpanStart(a) - t.getSpanStart(b));
		StringBuilder sb = new StringBuilder();
		for (ItemObject io : items) {
			FieldObject[] fo = t.getSpans(t.getSpanStart(io), t.getSpanEnd(io), FieldObject.class);
			Arrays.sort(fo, (a, b) -> t.getSpanStart(a) - t.getSpanStart(b));
			for (FieldObject f : fo)
				sb.append(f.getName()).append(':').append(f.getType()).append(':').append(f.getValue()).append(" | ");
			sb.append('\n');
		}
		return sb.toString();
	}

	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The stored items of a list in body order, described as spans() does, checked against the offsets. */
	protected String stored(UUID listId) {
		ItemOffsets off = app.getDatabaseProxy().fetchItemOffsets(listId);
		String body = app.getDatabaseProxy().fetchList(listId).getBody();
		List<ItemObject> items = new ArrayList<ItemObject>();
		app.getDatabaseProxy().fetchItemsByListId(listId).forEachRemaining(items::add);
		items.sort(Comparator.comparingInt(io -> Integer.parseInt(off.getTable().get(io.getItemId().toString()).split(" ")[0])));
		StringBuilder sb = new StringBuilder();
		for (ItemObject io : items) {
			String[] t = off.getTable().get(io.getItemId().toString()).split(" ");
			for (int j = 0; j < io.getFields().size(); j++) {
				FieldObject f = io.getFields().get(j);
				String[] fo = off.getTable().get(t[2 + j]).split(" ");
				assertEquals(f.getValue(), body.substring(Integer.parseInt(fo[0]), Integer.parseInt(fo[1])));
				sb.append(f.getName()).append(':').append(f.getType()).append(':').append(f.getValue()).append(" | ");
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	protected static int hits(String key, UUID listId) throws Exception {
		mySearcher s = new mySearcher();
		org.apache.lucene.search.TopDocs d = s.performMultipleTermSearch(key, listId);
		s.close();
		return d.totalHits;
	}

	protected ListObject list(int i) {
		return app.getDatabaseProxy().fetchAllLists().get(i);
	}
}
