package zalbevik.main;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public class NoteEdit extends ZalbevikBaseActivity {
	// global variables
	private MyApp app;
	private Context context;
	private ListObject listObject;
	private ItemOffsets itemOffsets;
	private ArrayList<ItemFormat> db_itemFormats;
	private ArrayList<UUID> deletedItems;
	private RelativeLayout b_layout;

	// variables for holding data
	private EditText mTitleText;
	private EditText mBodyText;
	// used when saving the list (merged as String)
	private SpannableStringBuilder text;
	private String textString;
	// the item on the line under the cursor when the body gained focus
	private ItemObject iobject_saved;

	// field suggester
	private int c_state, c_type;
	private String c_name;
	private CharacterStyle current_edit_object = new BackgroundColorSpan(
			Color.parseColor("#0000bfff"));
	private String currentLinkSource = "";

	private ItemFormat hintObject;
	private int currentHintFieldIndex;
	private String hintText;

	private boolean justJump = false; // don't format txt if jumping b/n
										// multiple fields

	Handler mHandlerBackKey = new Handler() {
		public void handleMessage(Message msg) {
			myBackKey();
		}
	};

	private void myBackKey() {
		// Calls the base class directly so the saving override of onBackPressed is not entered
		// again.
		super.onBackPressed();
	}

	private void onFocusHandler(boolean hasFocus) {
		if (hasFocus) {
			Log.d("NoteEdit", "onFocusHandler - has focus");

			text = (SpannableStringBuilder) mBodyText.getText();
			textString = text.toString();

			// the cursor is on an empty line (the text may also be empty)
			if ((textString.length() == 0 && mBodyText.getSelectionStart() == 0)

					|| (textString.length() > 0
							&& ((mBodyText.getSelectionStart() == 0 && textString
									.charAt(mBodyText.getSelectionStart()) == '\n')
							|| mBodyText.getSelectionStart() == textString
									.length()
							&& textString.charAt(mBodyText.getSelectionStart() - 1) == '\n'
							|| mBodyText.getSelectionStart() > 0
							&& mBodyText.getSelectionStart() < textString
									.length()
							&& textString.charAt(mBodyText.getSelectionStart()) == '\n'
							&& textString.charAt(mBodyText.getSelectionStart() - 1) == '\n'))) {
				// if line1 doesn't have a bullet, we make the bullet
				if (text.getSpans(mBodyText.getSelectionStart(),
						mBodyText.getSelectionStart(), BulletSpan.class).length == 0) {
					// A zero-length span with inclusive flags grows as text is typed at that
					// point, so the bullet covers the new line's text.
					BulletSpan bulletSpan = new BulletSpan(10, Color.parseColor("#FF681F"));
					text.setSpan(bulletSpan, mBodyText.getSelectionStart(),
							mBodyText.getSelectionStart(),
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					Log.d("NoteEdit", "onFocusHandler: inserting a bullet");
				} else {
					Log.e("NoteEdit",
							"onFocusHandler: Empty line but already has bullet");
				}

			}
			// non-empty line. if line1 has a bullet, but is not marked as
			// inclusive, we fix it
			else {
				BulletSpan[] b = text.getSpans(
						mBodyText.getSelectionStart(),
						mBodyText.getSelectionStart(), BulletSpan.class);
				if (b.length == 1) {
					// Re-setting the same span only changes its flags, so insertions at either
					// edge extend it. This happens only when exactly one bullet is found.
					text.setSpan(b[0], text.getSpanStart(b[0]),
							text.getSpanEnd(b[0]),
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					Log.d("NoteEdit",
							"onFocusHandler: making the bullet inclusive");
				} else {
					Log.e("NoteEdit",
							"onFocusHandler: non-empty line but doesn't have bullet");
				}

			}

			// check if the cursor lands on a field. If so, adjust background &
			// current c_states and c_name
			// take care of two cases:
			// - displaying a new hint at the cursor
			// - displaying an existing field at the cursor

			// show a hint if one applies
			showHint();

			// if we are displaying existing fields
			if (hintText == null) {
				// update current field and c_states
				FieldObject[] f = text.getSpans(mBodyText.getSelectionStart(),
						mBodyText.getSelectionStart(), FieldObject.class);
				if (f.length == 1) {
					// current_edit_object is a single shared span, so setting it moves the one
					// highlight rather than adding another.
					text.setSpan(current_edit_object, text.getSpanStart(f[0]),
							text.getSpanEnd(f[0]),
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					c_state = f[0].getState();
					c_type = f[0].getType();
					if (f[0].getName() == null)
						Log.e("NoteEdit",
								"onFocusHandler: the landed field is empty!");
					if (f[0].getName().contains("Field "))
						c_name = getDefaultName();
					else
						c_name = f[0].getName();
					// Only type 9 carries a link source; every other type clears it.
					if (c_type == 9)
						currentLinkSource = f[0].getLinkSource();
					else
						currentLinkSource = "";
				} else if (f.length == 0) {
					// cursor stopping at the end of a field
					if (mBodyText.getSelectionStart() != textString.length()
							&& mBodyText.getSelectionStart() != 0
							&& textString.charAt(mBodyText.getSelectionStart()) == "◆"
									.charAt(0)
							&& textString.charAt(mBodyText.getSelectionStart() - 1) == ' ') {
						FieldObject[] f1 = text.getSpans(mBodyText
								.getSelectionStart() - 1, mBodyText
								.getSelectionStart() - 1, FieldObject.class);
						if (f1.length == 1) {
							text.setSpan(current_edit_object,
									text.getSpanStart(f1[0]),
									mBodyText.getSelectionStart(),
									Spanned.SPAN_INCLUSIVE_INCLUSIVE);
							c_state = f1[0].getState();
							c_type = f1[0].getType();
							if (f1[0].getName().contains("Field "))
								c_name = getDefaultName();
							else
								c_name = f1[0].getName();
							if (c_type == 9)
								currentLinkSource = f1[0].getLinkSource();
							else
								currentLinkSource = "";
						} else
							Log.e("NoteEdit",
									"onFocusHandler: space dot error (when setting up c_xxxx)");
					}
					// cursor stops at the beginning of a field
					else if (mBodyText.getSelectionStart() != textString
							.length()
							&& mBodyText.getSelectionStart() != 0
							&& textString.charAt(mBodyText.getSelectionStart() - 1) == "◆"
									.charAt(0)
							&& textString.charAt(mBodyText.getSelectionStart()) == ' ') {
						FieldObject[] f1 = text.getSpans(mBodyText
								.getSelectionStart() + 1, mBodyText
								.getSelectionStart() + 1, FieldObject.class);
						if (f1.length == 1) {
							text.setSpan(current_edit_object,
									mBodyText.getSelectionStart(),
									text.getSpanEnd(f1[0]),
									Spanned.SPAN_INCLUSIVE_INCLUSIVE);
							c_state = f1[0].getState();
							c_type = f1[0].getType();
							if (f1[0].getName().contains("Field "))
								c_name = getDefaultName();
							else
								c_name = f1[0].getName();
							if (c_type == 9)
								currentLinkSource = f1[0].getLinkSource();
							else
								currentLinkSource = "";
						} else
							Log.e("NoteEdit",
									"onFocusHandler: dot space error (when setting up c_xxxx)");
					}
					// no field found next to the cursor: start an empty one
					else {
						Log.e("NoteEdit",
								"onFocusHandler: unknown condition (when setting up c_xxxx)");
						// A zero-length inclusive highlight at the cursor grows into the field as
						// the user types.
						text.setSpan(current_edit_object,
								mBodyText.getSelectionStart(),
								mBodyText.getSelectionStart(),
								Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						c_state = 0;
						c_type = 0;
						c_name = getDefaultName();
						currentLinkSource = "";
					}
				} else {
					// With several fields under the cursor, the c_ values keep whatever they held
					// before.
					Log.e("NoteEdit",
							"onFocusHandler: muptiple field objects at the cursor");
				}
			}
			// if we are displaying a new hint
			else {
				text.setSpan(current_edit_object,
						mBodyText.getSelectionStart(),
						mBodyText.getSelectionStart(),
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				// A newly shown hint is expected to start at its first field.
				if (currentHintFieldIndex != 0)
					Log.e("NoteEdit",
							"onFocusHandler: currentHintFieldIndex != 0 when a hint is first shown");
				c_state = ((FieldFormat) hintObject.getFormatArray().get(currentHintFieldIndex))
						.getState();
				c_type = ((FieldFormat) hintObject.getFormatArray().get(currentHintFieldIndex))
						.getType();
				c_name = ((FieldFormat) hintObject.getFormatArray().get(currentHintFieldIndex))
						.getName();
				if (c_type == 9)
					currentLinkSource = ((FieldFormat) hintObject.getFormatArray()
							.get(currentHintFieldIndex)).getLinkSource();
				else
					currentLinkSource = "";
			}

			// place the buttons right under this field
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(getLabelX(mBodyText,
					text.getSpanStart(current_edit_object)),
					getLabelY(mBodyText,
							text.getSpanStart(current_edit_object)), 0, 0);
			b_layout.setLayoutParams(params);
			b_layout.setVisibility(View.VISIBLE);
			check_buttons();

			// if we are editing an existing item now, set iobject_saved to this
			// item
			int pos = text.getSpanStart(current_edit_object);

			int[] lineBound = getLineBound(pos);
			// No item on the line means a new item. More than one is only logged, and
			// iobject_saved keeps its old value.
			if (text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 0) // a new empty item
			{
				iobject_saved = null;
			} else if (text.getSpans(lineBound[0], lineBound[1],
					ItemObject.class).length == 1)
			{
				iobject_saved = text.getSpans(lineBound[0], lineBound[1],
						ItemObject.class)[0];
			} else
				Log.e("NoteEdit",
						"onFocusHandler: iobject_saved error - multiple item objects under cursor");

			updateSuggesterBegin(mBodyText.getSelectionStart());

			// While this stays set, losing focus skips updateField and updateItem and only updates
			// the bullet.
			justJump = true;
		} else // no focus
		{
			Log.d("NoteEdit", "onFocusHandler - no focus");

			// when this field lost focus, save it and remove the highlight

			// save the edited field if the highlight covers any text
			if (text.getSpanStart(current_edit_object) != text
					.getSpanEnd(current_edit_object)) {
				if (!justJump)
					updateField(text.getSpanStart(current_edit_object),
							text.getSpanEnd(current_edit_object));
			}

			int[] lineBound = getLineBound(text
					.getSpanStart(current_edit_object));
			if (!justJump)
				updateItem(lineBound[0], lineBound[1]);

			updateBullet(lineBound[0], lineBound[1]);

			// remove the current span by setting its interval to zero
			text.setSpan(current_edit_object, 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			b_layout.setVisibility(View.GONE);
			hideHint();

			iobject_saved = null; // no item, so reset this

			// -1 means no cursor position is being followed.
			updateSuggesterBegin(-1);
			cleanSuggesters();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, "Save");
		menu.add(0, 2, 0, "Cancel");
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retval;
		switch (item.getItemId()) {
		case 1:
			saveState();
			// -1 is Activity.RESULT_OK.
			setResult(-1);
			finish();
			retval = true;
			break;
		case 2:
			for (int i = 0; i < app.appItems.size(); i++) {
				// Any item not at index option 3 has unsaved changes, so app.appListId is cleared
				// once and the scan stops.
				if (app.appItems.get(i).getIndexOption() != 3) 
				{
					Log.e("NoteEdit",
							"cancel: app.appItems " + i
									+ " is modified. set app.appListId = null so it will reload in NoteViewStructured");
					app.appListId = null;
					break;
				}
			}
			finish();
			retval = true;
			break;
		default:
			retval = super.onMenuItemSelected(featureId, item);
			break;
		}
		return retval;
	}

	// orders fields by their end offset
	public class CustomComparator implements Comparator<FieldObject> {
		public int compare(FieldObject f1, FieldObject f2) {
			// Ties return 0. Both spans must be attached to text, since getSpanEnd gives -1
			// otherwise.
			return (text.getSpanEnd(f1) == text.getSpanEnd(f2) ? 0 : (text
					.getSpanEnd(f1) > text.getSpanEnd(f2) ? 1 : -1));
		}
	}

	// orders items by their end offset
	public class CustomComparatorItem implements Comparator<ItemObject> {
		public int compare(ItemObject f1, ItemObject f2) {
			return (text.getSpanEnd(f1) == text.getSpanEnd(f2) ? 0 : (text
					.getSpanEnd(f1) > text.getSpanEnd(f2) ? 1 : -1));
		}
	}

	@Override
	public void onBackPressed() {
		final ProgressDialog progressBar = new ProgressDialog(context);
		progressBar.setCancelable(false);
		progressBar.setMessage("Saving the list...");
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressBar.show();

		// saveState runs off the UI thread behind a non-cancelable spinner. Going back is posted
		// to mHandlerBackKey, which was created on the activity's thread, so it happens only after
		// the save returns.
		Thread t = new Thread(new Runnable() {
			public void run() {
				saveState();
				progressBar.dismiss();
				mHandlerBackKey.sendMessage(mHandlerBackKey.obtainMessage());
			}
		});
		t.start();
	}

	private void saveState() {
		/**
		 * save the list object, the item objects and the item/field offsets
		 */
		/* update listobject */
		long tt1 = System.currentTimeMillis();
		textString = text.toString();
		app.appItems.clear();
		long tt2 = System.currentTimeMillis();
		Log.d("TIME", "toString, set appListId and clear appItems: "
				+ (tt2 - tt1));

		// The offsets table is rebuilt from scratch on every save.
		itemOffsets.getTable().clear();

		// A list without an object is new: it gets a random id and is inserted. In both cases
		// app.appListId is set to the list's id.
		if (listObject == null) {
			listObject = new ListObject(UUID.randomUUID(),
					mTitleText.getText().toString(), textString,
					db_itemFormats, 0);
			dbProxy.storeListObject(listObject);
			app.appListId = listObject.getListId();
		} else {
			listObject.setTitle(mTitleText.getText().toString());
			listObject.setBody(textString);
			listObject.setFormatSuggestions(db_itemFormats);
			app.appListId = listObject.getListId();
			dbProxy.updateListObject(listObject);
		}

		long tt3 = System.currentTimeMillis();
		Log.d("TIME", "store or update list in db: " + (tt3 - tt2));

		// this is needed since the last edited item/field haven't been saved
		if (mBodyText.isFocused()) {
			int[] lineBound = getLineBound(mBodyText.getSelectionStart());
			updateField(text.getSpanStart(current_edit_object),
					text.getSpanEnd(current_edit_object));
			updateItem(lineBound[0], lineBound[1]);
		}
		long tt4 = System.currentTimeMillis();
		Log.d("TIME", "updating and saving the last edited field/item: "
				+ (tt4 - tt3));
		
		
		// getSpans does not return spans in text order, so items are sorted by end offset before
		// offsets are written.
		ItemObject[] io = text.getSpans(0, textString.length(),
				ItemObject.class);
		// only sort items
		Arrays.sort(io, new CustomComparatorItem());

		long t1 = System.currentTimeMillis();
		Log.d("TIME", "getSpans(Items) and sort: " + (t1 - tt4));

		myIndexer indexer = new myIndexer();
		for (int i = 0; i < io.length; i++) {
			// item offsets: "start end fieldId fieldId ... "
			String ioffsets = "";
			ioffsets += text.getSpanStart(io[i]) + " ";
			ioffsets += text.getSpanEnd(io[i]) + " ";

			FieldObject[] fo = text.getSpans(text.getSpanStart(io[i]), 
					text.getSpanEnd(io[i]), FieldObject.class);
			Arrays.sort(fo, new CustomComparator());
			for (int j = 0; j < fo.length; j++) {
				ioffsets += fo[j].getId().toString() + " ";
				String foffsets = "";
				foffsets += text.getSpanStart(fo[j]) + " ";
				foffsets += text.getSpanEnd(fo[j]);
				itemOffsets.getTable().put(fo[j].getId().toString(), foffsets);
			}
			// Items already at index option 3 only get their offsets recorded and are re-added to
			// app.appItems. Everything else is attached to the list, indexed and written to the
			// db.
			if (io[i].getIndexOption() != 3)
				Log.d("NoteEdit", "putting new offset key: "
						+ io[i].getItemId().toString() + ", value: " + ioffsets);
			itemOffsets.getTable().put(io[i].getItemId().toString(), ioffsets);

			if (io[i].getIndexOption() != 3) {
				// attach the list id and title to new or modified items
				io[i].setListId(listObject.getListId());
				io[i].setTitle(listObject.getTitle());

				// retrieve all the generated fields, convert to FOs and attach
				// them with the new item
				for (int j = 0; j < fo.length; j++) {
					if (fo[j].getType() == 9) {
						int s = text.getSpanStart(fo[j]);
						LinkObject[] l = text.getSpans(s, text.getSpanEnd(fo[j]),
								LinkObject.class);
						Log.d("NoteEdit", "linkObject length: " + l.length
								+ ", s=" + s + ", e=" + text.getSpanEnd(fo[j]));

						ArrayList<LinkObject> lo = new ArrayList<LinkObject>();
						for (int k = 0; k < l.length; k++) {
							// Link positions are stored relative to the field start. A field
							// starting at 40 with a link span at 43..50 stores 3 and 10.
							l[k].setStartPos(text.getSpanStart(l[k]) - s);
							l[k].setEndPos(text.getSpanEnd(l[k]) - s);
							lo.add(l[k]);
							Log.d("NoteEdit", "add an link object");
						}
						fo[j].setLinks(lo);
					}
				}
				io[i].setFields(new ArrayList<FieldObject>(Arrays.asList(fo)));
				indexer.index(io[i]);
				// Option 1 inserts and any other value other than 3 updates. Both end at 3, which
				// marks the item as matching the db.
				if (io[i].getIndexOption() == 1) {
					io[i].setIndexOption(3);
					Log.d("NoteEdit", "db: add item " + i);
					dbProxy.storeItemObject(io[i]);
					
				}
				else
				{
					io[i].setIndexOption(3);
					Log.d("NoteEdit", "db: update item " + i);
					dbProxy.updateItem(io[i]);
				}
			}

			app.appItems.add(io[i]);
		}

		// remove deleted items from the db and the index
		for (int i = 0; i < deletedItems.size(); i++) {
			dbProxy.deleteItem(deletedItems.get(i));
			indexer.delete(deletedItems.get(i));
		}
		// Closed only after the deletions, so they are applied to the index too.
		indexer.close();
		long t2 = System.currentTimeMillis();
		Log.d("TIME", "save/index items and fields:" + (t2 - t1));

		itemOffsets.setListId(listObject.getListId());
		dbProxy.storeItemOffsets(itemOffsets);

		// share the new item offsets with the app
		app.appItemOffsets.setListId(itemOffsets.getListId());
		app.appItemOffsets.setTable(itemOffsets.getTable());
	}

	/**
	 * Maps the whole file and decodes it with the platform default charset. An empty file gives an
	 * empty string. Closing the stream in finally also closes the channel.
	 */
	private static String readFileToString(File f) throws IOException {
		FileInputStream stream = new FileInputStream(f);
		try {
			FileChannel fc = stream.getChannel();
			// FileChannel.map throws for files larger than Integer.MAX_VALUE bytes.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc
					.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
			stream.close();
		}
	}

}
