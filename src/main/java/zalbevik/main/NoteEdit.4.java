package zalbevik.main;

import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class NoteEdit extends ZalbevikBaseActivity {

	private EditText mBodyText;
	/**
	 * Fully transparent background span (alpha 00), so it marks the span of the field being edited
	 * without changing how the text looks.
	 */
	private CharacterStyle current_edit_object = new BackgroundColorSpan(
			Color.parseColor("#0000bfff"));

	private ItemFormat hintObject;
	private int currentHintFieldIndex; // index of the hint field being entered
	private HashMap<String, String> relatedLinkInfo;
	// Contain email, phone (if linking a person) or other possible information from plugins (e.g. title, ID, etc.)
	
	/**
	 * This handler is for other links than to people or Zalbevik
	 */
	
	final Handler mHandlerPlugin = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				updateSuggestors((ArrayList<HashMap<String, Object>>) msg.obj,
						msg.arg1, msg.arg2);
			}
		}
	};

	// advanced suggester details
	private int suggesterBegin; // the starting point of the suggester

	private String currentLinkSource = "";
	private SpannableStringBuilder text;
	private String textString;
	private int c_type;
	private int threadCount;
	private boolean skipLinkSuggester = false;

	private int c_state;

	private String c_name;

	private ArrayList<RESTConnector> plugins;
	private RESTConnector currentPlugin;



	/**
	 * Orders FieldObjects by where their spans end, so sorted fields follow text order and index N
	 * is the Nth field of the item.
	 */
	public class CustomComparator implements Comparator<FieldObject> {
		@Override
		public int compare(FieldObject f1, FieldObject f2) {
			return (text.getSpanEnd(f1) == text.getSpanEnd(f2) ? 0
					: (text.getSpanEnd(f1) > text.getSpanEnd(f2) ? 1 : -1));
		}
	}

	private int peopleLinkSuggestor(int count, String key, int startPos) {
		String[] mProjection = { ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.LOOKUP_KEY };
		key=key.trim();
		// names starting with the key
		String mSelectionClause = ContactsContract.Contacts.DISPLAY_NAME
				+ " LIKE ?";

		Uri uri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(key));
		Cursor mCursor = getContentResolver().query(uri, mProjection,
				mSelectionClause, new String[] { key + "%" }, null);

		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				if (mCursor.moveToFirst()) {
					do {
						String s = mCursor
								.getString(mCursor
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

						SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
						temp.setText(s);
						temp.setInsertText(s);
						temp.setReplace(true);
						temp.setTextColor(Color.WHITE);
						temp.setExtraInfo(startPos
								+ "_spt_"
								+ "People"
								+ "_spt_"
								+ mCursor
										.getString(mCursor
												.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
						temp.setReplaceStart(startPos);
						showSuggester(count);
						count++;
					} while (count < 20 && mCursor.moveToNext());
				}
			}
		}
		mCursor.close();
		return count;
	}

	private int pluginLinker(int count, String key, int startPos) {
		// Capture the request number now; updateSuggestors drops any reply whose number is lower
		// than threadCount by then.
		final int i = threadCount;
		final int start = startPos;
		
		// prepare parameters
		Map<String, String> l = new HashMap<String, String>();
		l.put("Query term", key);
		Thread t = new Thread() {
			public void run() {
				Message msg = mHandlerPlugin.obtainMessage();
				msg.obj = currentPlugin.api("Search", l);
				msg.arg1 = i;
				msg.arg2 = start;
				mHandlerPlugin.sendMessage(msg);
			}
		};
		t.start();

		// Returns count unchanged: the plugin's buttons are filled later on the UI thread by
		// mHandlerPlugin.
		return count;
	}

	private void updateSuggestors(ArrayList<HashMap<String, Object>> result,
			int tcount, int startPos) {

		// Only the newest plugin search may fill the buttons, so a slow older reply can't
		// overwrite newer suggestions.
		if (tcount < threadCount) {
			Log.d("NoteEdit",
					"updateNameUI: return since not the latest based on threadCount");
			return;
		}

		int count = 0; // available suggester counts
		// Stops at the first empty result map as well as at the 20-slot limit.
		for (int i = 0; (i < result.size()) && count < 20
				&& result.get(i).size() != 0; i++) {
			if (result.get(i).get("title") != null
					&& result.get(i).get("title").toString().length() > 0) {
				String description = null;
				String id = null;
				String webpage = null;

				String title = result.get(i).get("title").toString();
				if (result.get(i).get("description") != null) {
					description = result.get(i).get("description").toString();
				}

				if (result.get(i).get("id") != null) {
					id = result.get(i).get("id").toString();
				}

				if (result.get(i).get("web page") != null) {
					webpage = result.get(i).get("web page").toString();
				}

				SuggestionButton b = (SuggestionButton) findViewById(count
						+ 500);

				String buttonText = "";
				buttonText += title;
				buttonText += "\n";
				if (description != null)
					buttonText += description;

				b.setText(buttonText);
				b.setInsertText(title);

				b.setReplace(true);
				b.setTextColor(Color.WHITE);
				// Extra info is "startPos_spt_source_spt_ref", with "_spt_webpage" added when
				// there is a web page; ref is the id, else the description, else the title.
				// updateRelatedLinkInfo reads source and ref back as parts 0 and 1.
				if (webpage != null && id != null) {
					// put webpage info in case of being available
					b.setExtraInfo(startPos + "_spt_"
							+ currentPlugin.sourceName
							+ "_spt_" + id
							+ "_spt_" + webpage);
				} else if (id != null) {
					b.setExtraInfo(startPos + "_spt_"
							+ currentPlugin.sourceName
							+ "_spt_" + id);
				} else if (description != null) {
					b.setExtraInfo(startPos + "_spt_"
							+ currentPlugin.sourceName
							+ "_spt_" + description);
				} else {
					b.setExtraInfo(startPos + "_spt_"
							+ currentPlugin.sourceName
							+ "_spt_" + title);
				}

				b.setReplaceStart(startPos);
				showSuggester(count);
				count++;
			}
		}
	}
	
	private int previousValuesSuggestor(int count, String key, int startPos) {
		UUID formatId;
		if (text.getSpans(text.getSpanStart(current_edit_object),
				text.getSpanEnd(current_edit_object), ItemObject.class).length == 1) {
			formatId = text.getSpans(text.getSpanStart(current_edit_object),
					text.getSpanEnd(current_edit_object), ItemObject.class)[0]
					.getFormatiId();
		} else if (hintObject != null) {
			formatId = hintObject.getItemFormatId();
		} else
			return count;

		int field = 0;
		// The field index is the number of marker characters between the cursor and the start of
		// its line; two markers before the cursor means the third field.
		for (int i = mBodyText.getSelectionStart() - 1; i >= 0; i--) {
			if (textString.charAt(i) == "\u25c6".charAt(0))
				field++;
			if (textString.charAt(i) == '\n')
				break;
		}

		ArrayList<String> s = new ArrayList<String>();
		ItemObject[] items = text.getSpans(0, textString.length(),
				ItemObject.class);
		for (int i = 0; i < items.length; i++) {
			FieldObject f[] = text.getSpans(text.getSpanStart(items[i]),
					text.getSpanEnd(items[i]), FieldObject.class);
			// Only items with the same format that have enough fields add a value, so field is
			// always a valid index into f.
			if (items[i].getFormatiId().equals(formatId) && field < f.length) {
				Arrays.sort(f, new CustomComparator());
				if (f[field].getValue().trim().length() > 0)
					s.add(f[field].getValue().trim());
			}
		}

		// Use a HashSet to remove duplicate values from the list
		HashSet<String> hs = new HashSet<String>();
		// Removing duplicates through a HashSet does not keep the order the values appeared in.
		hs.addAll(s);
		s.clear();
		s.addAll(hs);

		for (int i = 0; (i < s.size()) && count < 20; i++) {
			// An empty key offers every stored value; otherwise a value must start with the key,
			// ignoring case.
			if (key.length() == 0
					|| ((key.length() > 0)
							&& (s.get(i).length() >= key.length()) && s
							.get(i)
							.toLowerCase(Locale.getDefault())
							.substring(0, key.length())
							.equals(key.toLowerCase()))) {
				SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
				temp.setText(s.get(i));
				temp.setInsertText(s.get(i));
				temp.setReplace(true);
				temp.setTextColor(Color.WHITE);
				temp.setExtraInfo("");
				temp.setReplaceStart(startPos);
				showSuggester(count);
				count++;
			}
		}
		
		return count;
	}

	private int relatedLinkInfoSuggester(String key, int count, int startPos) {
		Iterator<Map.Entry<String, String>> it = relatedLinkInfo.entrySet()
				.iterator();
		while (it.hasNext() && (count < 20)) {
			Map.Entry<String, String> pairs = (Map.Entry<String, String>) it
					.next();

			String fieldName = pairs.getKey();
			String fieldValue = pairs.getValue();
			if (fieldName == null || fieldValue == null) {
				Log.d(
						"NoteEdit",
						"updated related link info: missing cell, skip it. "
								+ fieldName + ", " + fieldValue);
				continue;
			}

			// Special handling for phone number
			if (fieldName.toLowerCase(Locale.getDefault()).equals("phone")
					&& fieldValue.length() == 14 && fieldValue.charAt(0) == '(') {
				String tempValue = fieldValue.substring(1, 4)
						+ fieldValue.substring(6, 9)
						+ fieldValue.substring(10, 14);

				if ((key.length() > 0) && tempValue.length() >= key.length()
						&& tempValue
								.toLowerCase(Locale.getDefault())
								.substring(0, key.length())
								.equals(key.toLowerCase(Locale.getDefault()))) {
					String showText = fieldValue;
					// Button text is cut to 18 characters plus "..." and the field name goes on a
					// second line; the full value is still inserted.
					if (fieldValue.length() > 18)
						showText = fieldValue.substring(0, 18) + "...";
					showText += "\n" + fieldName;

					SuggestionButton temp = (SuggestionButton) findViewById(count
							+ 500);
					temp.setText(showText);
					temp.setInsertText(fieldValue);

					temp.setReplace(true);
					temp.setTextColor(Color.WHITE);
					temp.setExtraInfo(
							"LinkRelated"
									+ "_spt_"
									+ fieldName);
					temp.setReplaceStart(startPos);
					showSuggester(count);
					count++;
				}
			}

			if ((key.length() == 0)
					|| ((key.length() > 0)
							&& (fieldValue.length() >= key.length()) && fieldValue
							.toLowerCase(Locale.getDefault())
							.substring(0, key.length())
							.equals(key.toLowerCase(Locale.getDefault())))) {
				String showText = fieldValue;
				if (fieldValue.length() > 18)
					showText = fieldValue.substring(0, 18) + "...";
				showText += "\n" + fieldName;

				SuggestionButton temp = (SuggestionButton) findViewById(count
						+ 500);
				temp.setText(showText);
				temp.setInsertText(fieldValue);
				temp.setReplace(true);
				temp.setTextColor(Color.WHITE);
				temp.setExtraInfo("LinkRelated"
						+ "_spt_" + fieldName);
				temp.setReplaceStart(startPos);
				showSuggester(count);
				count++;
			}
		}

		return count;
	}

	/**
	 * Slot n is the button with id 500+n and its label with id 520+n; n runs from 0 to 19.
	 */
	private void showSuggester(int count) {
		SuggestionButton temp = (SuggestionButton) findViewById(count
				+ 500);
		if (temp != null)
			temp.setVisibility(View.VISIBLE);
		TextView v = (TextView) findViewById(count
				+ 520);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets all 20 slots to empty and hidden; replaceStart -1 marks a slot with no target.
	 */
	private void cleanSuggesters() {
		for (int i = 0; i < 20; i++) {
			SuggestionButton temp = (SuggestionButton) findViewById(i
					+ 500);
			if (temp != null) {
				temp.setText("");
				temp.setExtraInfo("");
				temp.setInsertText("");
				temp.setReplace(true);
				temp.setReplaceStart(-1);
				temp.setTextColor(Color.WHITE);
				temp.setVisibility(View.GONE);
			}

			TextView v = (TextView) findViewById(i
					+ 520);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

	private void wordSuggester() {
		// Both the word start and the cursor must be valid and in order before any substring is
		// taken below.
		if ((suggesterBegin > mBodyText.getSelectionStart())
				|| suggesterBegin < 0
				|| mBodyText.getSelectionStart() < 0) {
			Log.e("NoteEdit",
					"Error: wordSuggestor - suggestionStart: "
							+ suggesterBegin + ", mBodyText.getSelectionStart: "
							+ mBodyText.getSelectionStart());
			return;
		}

		int count = 0;

		Log.d("NoteEdit", "wordSuggester: In. Clean suggesters.");
		cleanSuggesters();

		// link suggestor
		if ((c_type == 9)
				&& !(currentLinkSource.equals(""))
				&& text.getSpans(mBodyText.getSelectionStart(),
						mBodyText.getSelectionStart(), LinkObject.class).length == 0
				&& !skipLinkSuggester) {
			// Narrows the edited span to the gap between the nearest LinkObject before the cursor
			// and the nearest after it, so the search key doesn't include text that is already
			// linked.
			int s = text.getSpanStart(current_edit_object);
			int e = text.getSpanEnd(current_edit_object);
			LinkObject[] l = text.getSpans(text.getSpanStart(current_edit_object),
					text.getSpanEnd(current_edit_object), LinkObject.class);
			for (int i = 0; i < l.length; i++) {
				// go to the next LinkObject
				if (text.getSpanStart(l[i]) > mBodyText.getSelectionStart()) {
					if (text.getSpanStart(l[i]) - mBodyText.getSelectionStart() < e
							- mBodyText.getSelectionStart()) {
						e = text.getSpanStart(l[i]);
					}
				}
				// go back to the previous LinkObject
				if (text.getSpanEnd(l[i]) < mBodyText.getSelectionStart()) {
					if (mBodyText.getSelectionStart() - text.getSpanEnd(l[i]) < mBodyText.getSelectionStart()
							- s) {
						s = text.getSpanEnd(l[i]);
					}
				}
			}

			// skip to the first letter
			for (int i = s; i <= e && i < textString.length(); i++) {
				s = i;
				if (Character.isLetter(textString.charAt(i)))
					break;
			}

			if (s < e) {
				String key = textString.substring(s, e);

				// link suggestor for plugins
				boolean isPlugin = false;
				for (int i = 0; i < plugins.size(); i++) {
					if (currentLinkSource.equals(plugins.get(i).sourceName)) {
						currentPlugin = plugins.get(i);
						count = pluginLinker(count, key, s);
						isPlugin = true;
						break;
					}
				}

				if (!isPlugin) { // link suggestor for people
					if (currentLinkSource.equals("People")) {
						Log.d("NoteEdit", "text to peopleLinkSuggestor: "
								+ key + "!");
						count = peopleLinkSuggestor(count, key, s);
					} else { // link suggestor for Zalbevik items
						Log.d("NoteEdit", "text to internalLinkSuggestor: "
								+ key + "!");
						count = internalLinkSuggestor(count, key, s);
					}
				}
				// Link suggestions replace every other kind: the field suggestors below never run
				// while a link is being typed.
				return;
			} else {
				Log.d("NoteEdit",
						"link suggestor s>=e - not going to any suggestor");
				return;
			}
		}

		// field suggestor
		String word = textString.substring(suggesterBegin,
				mBodyText.getSelectionStart());
		int fs = text.getSpanStart(current_edit_object);
		String fieldString = textString.substring(fs,
				mBodyText.getSelectionStart());
		Log.d("NoteEdit", "word = " + word + ", fieldString = "
				+ fieldString);

		// Values from the linked item are offered for non-link fields and come first in the slots.
		if (c_type != 9
				&& relatedLinkInfo.size() > 0) {
			Log.d("NoteEdit", "c_type==" + c_type
					+ ", relatedLinkInfo.size==" + relatedLinkInfo.size());
			count = relatedLinkInfoSuggester(fieldString, count, fs);
		}

		count = previousValuesSuggestor(count, fieldString, fs);
		// Word length is never negative, so only a non-empty field string is needed here.
		if ((fieldString.length() != 0) && (word.length() >= 0)) {
			count = currentInfoSuggestor(fieldString, count, fs);
			count = addressSuggestor(fieldString, count, suggesterBegin);
		}
		if (word.length() > 0) {
			count = timeSuggestor(word, count, suggesterBegin);
			count = dateSuggestor(word, count, suggesterBegin);
		}
	}

	private void updateRelatedLinkInfo(String key, int st, int e) {
		final int start = st;
		final int end = e;
		// Key is "source_spt_id[...]"; parts beyond the second are ignored.
		String[] s = key.split("_spt_");
		if (s.length < 2) {
			Log.e("NoteEdit",
					"updateRelatedLinkInfo: key length < 2 (missing either linkType or linkId. key length = "
							+ s.length);
		} else {
			// Cleared only when the key can be parsed; a bad key leaves the previous link's values
			// in place.
			this.relatedLinkInfo.clear();

			Log.d("NoteEdit", "key=" + key + ", s[0]=" + s[0]);

			boolean isPlugin = false;
			for (int i = 0; i < plugins.size(); i++) {
				Log.d("NoteEdit", "pluginName=" + plugins.get(i).sourceName);
				if (s[0].equals(plugins.get(i).sourceName)) {
					final int index = i;
					isPlugin = true;

					Map<String, String> l = new HashMap<String, String>();
					l.put("ID", s[1]);
					// Plugin info is fetched off the UI thread and fills relatedLinkInfo when it
					// arrives, so suggestions shown before then lack these values.
					Thread t = new Thread() {
						public void run() {
							ArrayList<HashMap<String, Object>> result = plugins
									.get(index).api("Info", l);
							if (result.size() != 1) {
								Log.e("NoteEdit", "item api returns "
										+ result.size() + " cells");
							} else {
								HashMap<String, Object> m = result.get(0);
								Iterator<String> ite = m.keySet().iterator();
								while (ite.hasNext()) {
									String key = ite.next();
									String value = m.get(key).toString();
									if (value != null && value.length() > 0) {
										// A "web page" value also rewrites the URL of the first
										// LinkObject in the linked range to
										// "source_spt_id_spt_webpage".
										if (key.equals("web page")
												&& text.getSpans(start, end,
														LinkObject.class).length > 0) {
											LinkObject link = text.getSpans(start, end,
													LinkObject.class)[0];
											link.setLinkURL(s[0]
													+ "_spt_"
													+ s[1]
													+ "_spt_"
													+ value);
										}
										relatedLinkInfo.put(key, value);
									}
								}
							}
						}
					};
					t.start();
					break;
				}
			}

			if (!isPlugin) {
				Cursor mCursor;
				if (s[0].equals("People")) {
					String[] param = { s[1] };
					String Id = "";
					Log.d("NoteEdit", "address book retrived");
					String mSelectionClause = ContactsContract.Contacts.LOOKUP_KEY
							+ "=?";
					mCursor = getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI, null,
							mSelectionClause, param, null);

					// If several contacts share the lookup key, the last _ID wins.
					while (mCursor.moveToNext()) {
						Id = mCursor
								.getString(mCursor
										.getColumnIndex(ContactsContract.Contacts._ID));
					}
					mCursor.moveToFirst();

					String email = "";
					Cursor emailCur = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID
											+ " = ?", new String[] { Id }, null);
					while (emailCur.moveToNext()) {
						// keeps the last address found
						email = emailCur.getString(emailCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}
					emailCur.close();
					relatedLinkInfo.put("Email", email);

					String phone = "";
					Cursor pCur = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = ?", new String[] { Id }, null);
					while (pCur.moveToNext()) {
						// keeps the last number found
						phone = pCur.getString(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					}
					pCur.close();
					relatedLinkInfo.put("Phone", phone);

					mCursor.close();
				} else if (s[0].equals("Zalbevik")) {

					if (s[1] != null) {
						Log.d("NoteEdit", "Item UUID="
								+ s[1]);
						ItemObject io = dbProxy
								.fetchItemByItemId(UUID
										.fromString(s[1]));
						if (io == null)
							Log.d("NoteEdit", "item is null");
						else {
							// Starts at index 1, so the item's first field is never offered as
							// related info.
							for (int i = 1; i < io.getFields().size(); i++) {
								relatedLinkInfo.put(
										((FieldObject) io.getFields().get(i)).getName(),
										((FieldObject) io.getFields().get(i)).getValue());
							}
						}
					} else
						Log.d("NoteEdit", "s1 = null");
				}
			}
		}
	}

	public void dataDetector(String s) {
		if (c_type == 9)
			return;

		// Text is not classified while c_state is 4 or 5, and link fields (c_type 9) are never
		// reclassified.
		if ((s.length() > 0) && (c_state != 4)
				&& (c_state != 5)) {
			// The checks run in order and the first match sets c_type, so a web address is never
			// classed as an email or number.
			if (isWebpage(s)) {
				c_type = 7;

				// The field name is set only when c_state isn't 3 and no hint field is left to
				// fill (no hint, or its index is past the end of the format array).
				if (c_state != 3
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Website";
				}
			} else if (isAddress(s)) {
				c_type = 3;

				if (c_state != 3
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Address";
				}
			} else if (isEmail(s)) {
				c_type = 8;

				if (c_state != 3
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Email";
				}
			} else if (isDateAndTime(s)) {
				Log.d("NoteEdit", "tested!");
				c_type = 6;

				if (c_state != 3
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Date and time";
				}
			} else if (isDate(s)) {
				c_type = 4;

				if (c_state != 3
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Date";
				}
			} else if (isTime(s)) {
				c_type = 5;

				if (c_state != 3 && hintObject != null) {
					c_name = "Time";
				}
			} else if (isPhone(s)) {
				c_type = 2;

				if (c_state != 3
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Phone";
				}
			} else if (isNumeric(s)) {
				c_type = 1;

				if (c_state != 3
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Number";
				}
			} else {
				c_type = 0;
				if (c_state != 3
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = getDefaultName();
				}
			}
		}
	}

	public boolean isWebpage(String str) {
		// One optional space is allowed at each end, so text typed with a leading or trailing
		// space still matches.
		return str
				.matches("(\\s)?(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|](\\s)?");
	}

	public boolean isEmail(String str) {
		return str.matches("(\\s)?[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@"
				+ "[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})(\\s)?");
	}
}
