/*
 * Tests the parts under the front page: DummyDataLoader's .xls reading and writing, the myIndexer
 * search index, the database proxy's queries and updates, and the backup and restore calls. Most
 * tests call these directly rather than through the screens. Workbooks are built from string
 * tables with a fixed row layout: field type codes, field names and a NEXT row, then for each item
 * a row naming its format by index, a value row and a link row, closed by NEXT. The item helper
 * builds indexable items without the database, and cells reads a sheet back as text for
 * comparison.
 */
package zalbevik.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

/** The rules under the front page's jobs: the .xls layout, the index, the queries, backups. */
public class FrontRulesTest extends FrontTestBase {
	/**
	 * Separates several links written into one link cell.
	 */
	static final String S = DummyDataLoader.SEP_TAG;

	void load(File f) {
		// Loads the workbook into the same database the app uses.
		new DummyDataLoader().loadData(db(), f.getPath(), app);
	}

	List<String> titles() {
		List<String> r = new ArrayList<String>();
		for (ListObject l : all(db().fetchAllLists()))
			r.add(l.getTitle());
		return r;
	}

	@Test
	public void loaderDropsOnlyTheSheetsWithAnErrorRow() throws Exception {
		// h gives one text field (code 0), n names it "Item", and x is the NEXT row that closes
		// each block.
		String[] h = { "0" }, n = { "Item" }, x = { NEXT };
		// Every sheet after "Good" breaks one rule, apart from MoreNames. ShortItem has no link
		// row. BadLink has a link cell with three parts instead of four. LinkOnText puts a link on
		// a text field. NoNext has two items with no NEXT between them. BadIndex names a format
		// that does not exist.
		load(xls("errors.xls",
				"Good", new String[][] { h, n, x, { "0" }, { "Milk" }, { "" }, x },
				"ShortItem", new String[][] { h, n, x, { "0" }, { "Milk" }, x },
				"BadLink", new String[][] { { "9" }, n, x, { "0" }, { "a" }, { "0___1___u" }, x },
				"LinkOnText", new String[][] { h, n, x, { "0" }, { "a" }, { "0___0___1___u" }, x },
				"NoNext", new String[][] { h, n, x, { "0" }, { "a" }, { "" }, { "0" }, { "b" }, { "" }, x },
				"BadIndex", new String[][] { h, n, x, { "5" }, { "a" }, { "" }, x },
				"MoreNames", new String[][] { { "0", "1" }, { "Item", "Qty", "Extra" }, x, { "0" }, { "Tea", "3" }, { "" }, x }));
		// MoreNames is kept: it has three names but only two type codes, and its format gets two
		// fields named from the first two names.
		assertEquals(asList("Good", "MoreNames"), titles());
		ListObject more = db().fetchAllLists().get(1);
		assertEquals("Tea" + SEP + "3\n", more.getBody());
		assertEquals(2, more.getFormatSuggestions().get(0).getFormatArray().size());
		assertEquals("Qty", db().fetchItemsByListId(more.getListId()).get(0).getFields().get(1).getName());
	}

	@Test
	public void importOfASheetWithAFormatButNoItemEnds() throws Exception {
		Notepadv3 front = start(Notepadv3.class, null);
		// The sheet has a format but no items, and the import must still finish and show the list.
		xls("e.xls", "Empty", new String[][] { { "0" }, { "Item" }, { NEXT } });
		importFile(front, "e.xls");
		assertEquals(asList("Empty"), rows(front.getListView()));
	}

	@Test
	public void exportWritesTheRowsTheLoaderReads() throws Exception {
		String[][] links = { { "9", "9", "9", "0" }, { "A", "B", "C", "" }, { NEXT }, { "0" }, { "x", "y", "z", "" },
				{ "0___0___1___P_spt_1" + S + "2___0___1___P_spt_2" }, { NEXT } };
		File in = xls("in.xls", "Links", links);
		load(in);
		load(sampleXls("shop.xls"));
		// Writes every list, "Links", "Shop" and "Books", into one sheet each of backupAll.xls.
		new DummyDataLoader().writeData(db(), db().fetchAllLists(), app);
		HSSFWorkbook out = new HSSFWorkbook(new FileInputStream(new File(EdgeConstants.DIR_PATH_SDCARD_EDGE_MAIN, "backupAll.xls")));
		assertEquals(3, out.getNumberOfSheets());
		// Each written sheet must hold the same cells, row by row, as the sheet it was read from.
		assertEquals(cells(new HSSFWorkbook(new FileInputStream(in)).getSheet("Links")), cells(out.getSheet("Links")));
		HSSFWorkbook shop = new HSSFWorkbook(new FileInputStream(new File(EdgeConstants.DIR_PATH_SDCARD_EDGE_MAIN, "shop.xls")));
		assertEquals(cells(shop.getSheet("Shop")), cells(out.getSheet("Shop")));
		assertEquals(cells(shop.getSheet("Books")), cells(out.getSheet("Books")));
	}

	static List<List<String>> cells(Sheet s) {
		List<List<String>> r = new ArrayList<List<String>>();
		for (Row row : s) {
			List<String> c = new ArrayList<String>();
			for (Cell cell : row)
				c.add(cell.getStringCellValue());
			r.add(c);
		}
		return r;
	}

	/**
	 * Fields are named F0, F1 and so on in order, and option is the index option that the indexer
	 * acts on.
	 */
	static ItemObject item(UUID list, int option, String... values) {
		ArrayList<FieldObject> fo = new ArrayList<FieldObject>();
		for (String v : values) {
			FieldObject f = new FieldObject();
			f.setName("F" + fo.size());
			f.setValue(v);
			fo.add(f);
		}
		return new ItemObject(UUID.randomUUID(), null, list, "L", fo, option);
	}

	@Test
	public void searchIsLimitedToOneListOnlyWhenAListIsGiven() throws Exception {
		UUID a = UUID.randomUUID(), b = UUID.randomUUID();
		ItemObject milk = item(a, 1, "Milk", "2"), bread = item(a, 1, "Bread");
		myIndexer ix = new myIndexer();
		ix.index(milk);
		ix.index(bread);
		ix.index(item(b, 1, "Almond milk"));
		// Matching ignores case: "ILK" finds Milk and Almond milk.
		assertEquals(2, hits("ILK", null));
		assertEquals(1, hits("milk", a));
		// A blank query with a list id gives every item of that list.
		assertEquals(2, hits(" ", a));
		// A stray parenthesis in the query does not break the search.
		assertEquals(2, hits("milk (", null));

		milk.setFields(item(a, 0, "Oat").getFields());
		// With the update option, indexing again replaces Milk's entry, so Milk is now found as
		// "Oat".
		milk.setIndexOption(myIndexer.LUCENE_INDEX_UPDATE);
		ix.index(milk);
		ix.delete(bread.getItemId());
		ix.close();
		assertEquals(1, hits("", a));
		assertEquals(1, hits("oat", a));
		ix = new myIndexer();
		// Deleting by list id removes every entry of list b.
		ix.deleteAllItems(b);
		ix.close();
		assertEquals(0, hits("milk", null));
	}

	@Test
	public void searchShowsAtMost25Hits() throws Exception {
		myIndexer ix = new myIndexer();
		for (int i = 0; i < 30; i++)
			ix.index(item(UUID.randomUUID(), 1, "tea" + i));
		ix.close();
		SearchUI s = start(SearchUI.class, null);
		((TextView) s.findViewById(R.id.search_textbox)).setText("tea");
		assertEquals(25, s.getListView().getCount());
	}

	@Test
	public void dbQueriesFindTheStoredInstancesOfOneList() throws Exception {
		load(sampleXls("shop.xls"));
		ListObject shop = db().fetchAllLists().get(0), books = db().fetchAllLists().get(1);
		List<ItemObject> items = all(db().fetchItemsByListId(shop.getListId()));
		assertEquals(2, items.size());
		assertEquals("Tea", items.get(1).getFields().get(0).getValue());
		// The fetches return the stored instances themselves, so == holds.
		assertTrue(items.get(1) == db().fetchItemByItemId(items.get(1).getItemId()));
		assertTrue(shop == db().fetchList(shop.getListId()));

		Hashtable<String, String> t = new Hashtable<String, String>();
		db().storeItemOffsets(new ItemOffsets(books.getListId(), t));
		// The offsets table is stored as the same Hashtable instance.
		assertTrue(t == db().fetchItemOffsets(books.getListId()).getTable());
		db().deleteItem(items.get(0).getItemId());
		assertEquals(1, db().fetchItemsByListId(shop.getListId()).size());

		// Queries still answer after close, with the earlier deletion kept.
		db().close();
		assertEquals(asList("Shop", "Books"), titles());
		assertEquals(1, db().fetchItemsByListId(shop.getListId()).size());
		// Deleting every list also removes their items, offsets and search entries.
		db().deleteAllLists();
		assertEquals(0, db().fetchAllLists().size());
		assertEquals(0, db().fetchItemsByListId(books.getListId()).size());
		assertNull(db().fetchItemOffsets(books.getListId()));
		assertEquals(0, hits("dune", null));
	}

	@Test
	public void dbUpdatesByIdAndAnswersForMissingIds() throws Exception {
		load(sampleXls("shop.xls"));
		ListObject shop = db().fetchAllLists().get(0);
		ItemObject milk = db().fetchItemsByListId(shop.getListId()).get(0);
		db().updateItem(new ItemObject(milk.getItemId(), milk.getFormatId(), shop.getListId(), "Shop",
				item(null, 0, "Oat", "1").getFields(), 3));
		db().updateListObject(new ListObject(shop.getListId(), "Shop", "Oat", shop.getFormatSuggestions(), 0));
		assertEquals(2, db().fetchItemsByListId(shop.getListId()).size());
		assertEquals("Oat", db().fetchItemByItemId(milk.getItemId()).getFields().get(0).getValue());
		assertEquals(asList("Shop", "Books"), titles());
		assertEquals("Oat", db().fetchList(shop.getListId()).getBody());

		UUID none = UUID.randomUUID();
		assertNull(db().fetchItemByItemId(none));
		assertNull(db().fetchList(none));
		// Deleting a missing id changes nothing.
		db().deleteList(none);
		assertEquals(2, db().fetchAllLists().size());
	}

	@Test
	public void aListIsDeletedWhileAnotherWriterHoldsTheIndex() throws Exception {
		load(sampleXls("shop.xls"));
		// another writer holds the index, as an import in progress does
		myIndexer busy = new myIndexer();
		try {
			db().deleteList(db().fetchAllLists().get(0).getListId());
		} finally {
			busy.close();
		}
		assertEquals(asList("Books"), titles());
	}

	@Test
	public void backupReplacesTheOldBackupAndRestoreReplacesTheData() throws Exception {
		load(sampleXls("shop.xls"));
		String bk = EdgeConstants.DB_BACKUP_DIRECTORY;
		File stray = new File(EdgeConstants.LUCENE_INDEX_DIRECTORY, "stray");
		// The stray file lets the test tell whether a backup copies the index directory as it
		// stands.
		stray.createNewFile();
		db().backupZalbevik(bk);
		assertTrue(new File(bk + "luceneindex/stray").exists());
		stray.delete();
		// A second backup after the stray file is gone must drop it, so each backup replaces the
		// old one.
		db().backupZalbevik(bk);
		assertFalse(new File(bk + "luceneindex/stray").exists());

		db().deleteList(db().fetchAllLists().get(0).getListId());
		stray.createNewFile();
		// The restore brings back the deleted list and its index, and it drops the stray file
		// added after the backup.
		db().restoreZalbevik(bk);
		assertEquals(asList("Shop", "Books"), titles());
		assertEquals(1, hits("tea", null));
		assertFalse(stray.exists());

		// with no backup there is nothing to restore, and the lists and their index stay
		DBHelper.deleteDir(new File(bk));
		db().restoreZalbevik(bk);
		assertEquals(asList("Shop", "Books"), titles());
		assertEquals(1, hits("tea", null));

		// a database backup on another file system (tmpfs) is copied back
		String one = "/dev/shm/zalbevik-" + UUID.randomUUID() + ".db4o";
		db().backup(one);
		db().deleteAllLists();
		db().restore(one);
		assertEquals(asList("Shop", "Books"), titles());
		// The restore moves the backup file back, so it no longer exists at its old path.
		assertFalse(new File(one).exists());
		// A second restore, with the file gone, keeps the lists as they are.
		db().restore(one);
		assertEquals(asList("Shop", "Books"), titles());
	}

}
