package zalbevik.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

public class EditorJobsTest extends EditorBase {
	static final String ITEMS = "Field 1:0:Milk | Number:1:2 | \nField 1:0:Eggs | Number:1:12 | \nField 1:0:Bread | Number:1:1 | \n";

	@Test
	public void e1NewList() throws Exception {
		NoteEdit e = newList();
		((EditText) e.findViewById(R.id.title)).setText("Groceries");
		tap(e, 0);
		type(e, "Milk\u25c62\nEggs\u25c612\nBread\u25c61");
		save(e);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		ListObject l = onlyList();
		assertEquals("Groceries", l.getTitle());
		assertEquals("Milk \u25c6 2\nEggs \u25c6 12\nBread \u25c6 1", l.getBody());
		assertEquals(1, l.getFormatSuggestions().size());
		assertEquals(3, l.getFormatSuggestions().get(0).getCount());
		assertEquals(ITEMS, stored(l.getListId()));
		assertEquals(1, hits("eggs", l.getListId()));
		assertEquals(3, hits("", l.getListId()));

		returnTo(front, e);
		shadowOf(front.getListView()).performItemClick(0);
		NoteViewStructured v = next(front, NoteViewStructured.class);
		assertEquals("Groceries (3 items)", text(v.findViewById(R.id.title_bar_text)));
		assertEquals(3, v.getListView().getCount());
		NoteViewCompact c = start(NoteViewCompact.class, new android.content.Intent().putExtra("Id", l.getListId().toString()));
		assertEquals(l.getBody(), text(c.findViewById(R.id.content)));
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
		assertEquals("Milk \u25c6 2\nEggs \u25c6 12\n", body(e).getText().toString());
		waitFor(() -> e.findViewById(R.id.hint_text).getVisibility() == android.view.View.VISIBLE);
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
		waitFor(() -> body(e).isFocused() && body(e).getText().getSpans(0, 0, android.text.style.BulletSpan.class).length == 1);
		type(e, "Tea\u25c65");
		save(e);
		assertEquals("Tea \u25c6 5", onlyList().getBody());
		assertEquals("Field 1:0:Tea | Number:1:5 | \n", stored(l.getListId()));
	}
}
