package zalbevik.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.db4o.ObjectSet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.lucene.search.TopDocs;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the Front tests: the front page's menus, the editor as a user types, .xls files. */
public abstract class FrontTestBase extends AppTestBase {
	static final String SEP = " \u25c6 ";
	/** The intent that open() started last. */
	Intent lastIntent;

	DBHelperService.DBHelperServiceBinder db() {
		return app.getDatabaseProxy();
	}

	<T extends Activity> T open(Activity from, Class<T> c) {
		lastIntent = shadowOf(from).getNextStartedActivity();
		return start(c, lastIntent);
	}

	/** The child finishes and from gets its result, as on the back key. */
	void back(Activity from, Activity child) {
		shadowOf(from).receiveResult(lastIntent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	/** Types a new list in the editor that the front page's add_list opens, then saves it. */
	void newList(Notepadv3 front, String title, String body) {
		shadowOf(front).clickMenuItem(R.id.add_list);
		NoteEdit ed = open(front, NoteEdit.class);
		((EditText) ed.findViewById(R.id.title)).setText(title);
		type(ed, 0, body);
		shadowOf(ed).clickMenuItem(1);
		back(front, ed);
	}

	/** Types text at pos in the editor's body, a separator " ◆ " at once, else char by char. */
	static void type(NoteEdit ed, int pos, String text) {
		EditText b = (EditText) ed.findViewById(R.id.body);
		b.requestFocus();
		b.setSelection(pos);
		b.performClick();
		for (int i = 0; i < text.length();) {
			int n = text.startsWith(SEP, i) ? 3 : 1;
			b.getText().insert(b.getSelectionStart(), text.substring(i, i + n));
			idle();
			i += n;
		}
	}

	static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	static List<String> rows(ListView v) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < v.getCount(); i++)
			r.add(String.valueOf(v.getItemAtPosition(i)));
		return r;
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title_bar_text)).getText().toString();
	}

	static void waitDismissed(final Dialog d) throws InterruptedException {
		waitFor(() -> !d.isShowing());
	}

	/** Clicks a button of the front page's latest AlertDialog and returns the dialog it opens. */
	static Dialog clickButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
		return latestDialog();
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Writes an .xls into edge_dir: a sheet name, then its rows of cells, for each sheet. */
	static File xls(String name, Object... sheets) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		for (int s = 0; s < sheets.length; s += 2) {
			Sheet sheet = wb.createSheet((String) sheets[s]);
			String[][] rows = (String[][]) sheets[s + 1];
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++)
					row.createCell(c).setCellValue(rows[r][c]);
			}
		}
		File f = new File(EdgeConstants.DIR_PATH_SDCARD_EDGE_MAIN, name);
		FileOutputStream out = new FileOutputStream(f);
		wb.write(out);
		out.close();
		return f;
	}

	static <T> List<T> all(ObjectSet<T> s) {
		List<T> r = new ArrayList<T>();
		for (int i = 0; i < s.size(); i++)
			r.add(s.get(i));
		return r;
	}

	/** A list as text: title, body, formats, and per item its fields and links. */
	String describe(ListObject l) {
		StringBuilder b = new StringBuilder(l.getTitle() + "|" + l.getBody() + "|");
		for (ItemFormat f : l.getFormatSuggestions())
			for (FieldFormat ff : f.getFormatArray())
				b.append(ff.getType() + ":" + ff.getName() + ",");
		for (ItemObject io : all(db().fetchItemsByListId(l.getListId()))) {
			b.append("\n").append(l.getFormatSuggestions().indexOf(formatOf(l, io)));
			for (FieldObject f : io.getFields()) {
				b.append(" " + f.getName() + "(" + f.getType() + ")=" + f.getValue());
				if (f.getLinks() != null)
					for (LinkObject k : f.getLinks())
						b.append("[" + k.getStartPos() + "-" + k.getEndPos() + " " + k.getLinkURL() + "]");
			}
		}
		return b.toString();
	}

	static ItemFormat formatOf(ListObject l, ItemObject io) {
		for (ItemFormat f : l.getFormatSuggestions())
			if (f.getItemFormatId().equals(io.getFormatId()))
				return f;
		return null;
	}

	static final String NEXT = DummyDataLoader.NEXT_TAG;

	/** Sheet "Shop": formats (Item text, Qty number) and (Item text, See link); Milk, and Tea with a
	 * link; sheet "Books": format (Title text), one item Dune. */
	static File sampleXls(String name) throws Exception {
		return xls(name, "Shop", new String[][] { { "0", "1" }, { "Item", "Qty" }, { "0", "9" },
				{ "Item", "See" }, { NEXT }, { "0" }, { "Milk", "2" }, { "" }, { NEXT }, { "1" },
				{ "Tea", "Milk" }, { "1___0___4___Shop_spt_x" }, { NEXT } },
				"Books", new String[][] { { "0" }, { "Title" }, { NEXT }, { "0" }, { "Dune" }, { "" }, { NEXT } });
	}

	/** Picks the file in the front page's import dialog and waits for the import to end. */
	void importFile(Notepadv3 front, String name) throws InterruptedException {
		shadowOf(front).clickMenuItem(R.id.import_list);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(name));
		Dialog progress = latestDialog();
		assertTrue(progress instanceof ProgressDialog && progress != d);
		waitDismissed(progress);
	}

	static int hits(String query, UUID listId) throws Exception {
		TopDocs t = new mySearcher().performMultipleTermSearch(query, listId);
		return t == null ? -1 : t.totalHits;
	}
}
