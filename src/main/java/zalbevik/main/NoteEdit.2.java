package zalbevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor activity for one list. The body is plain text whose structure lives in spans. Each line
 * is an item with one ItemObject, fields inside a line are separated by the diamond U+25C6 and
 * each has a FieldObject, every line has a BulletSpan, and chosen link suggestions become
 * LinkObject spans with an underline. db_itemFormats holds the distinct field layouts seen so far,
 * each with a use count, and drives the hint line.
 */
public class NoteEdit extends ZalbevikBaseActivity {

    private EditText mTitleText;
    private EditText mBodyText;
    private TextView mHintText;
    private MyApp app;
    private Context context;
	private SpannableStringBuilder text;
	private String textString;
	
	/**
	 * Attributes of the field under edit (type, name, state). They are loaded from a FieldObject,
	 * a hint format or defaults whenever the edit span moves, and copied into FieldObjects when a
	 * field is split or closed. Type 9 is the only type that keeps currentLinkSource; every other
	 * type stores an empty link source.
	 */
	private int c_type;
	private String c_name;
	private int c_state;
	
	/**
	 * The alpha byte of this colour is 00, so the span paints nothing. It only marks the range of
	 * the field being edited, and every "current field" lookup reads getSpanStart/getSpanEnd of
	 * this one instance. It is always re-set with SPAN_INCLUSIVE_INCLUSIVE so characters typed at
	 * either edge land inside it.
	 */
	private CharacterStyle current_edit_object = new BackgroundColorSpan(Color.parseColor("#0000BFFF"));
	private RelativeLayout b_layout;
	private Button b_type,b_name;
	private AlertDialog.Builder builder_type;
	private AlertDialog.Builder builder_linkSource;
	private Typeface face;	

    private RelativeLayout ac_bar;
    private SuggestionButton[] acbs;
    private ImageButton nfbutton;

    // hint state
    private int currentHintFieldIndex;
    private int currentdbHintIndex;
    private ItemFormat hintObject;
    private String hintText;
    private ImageButton hintRotate;
    private RelativeLayout hintButtonLayout;
    /**
     * Index into db_itemFormats of the format last matched or added.
     */
    private int mostRecentFormatIndex;

    /**
     * Item of the line the cursor is on, captured on tap and after each typed return. When a
     * return is deleted, this is the item that gets dropped, so it must follow the cursor to each
     * new line.
     */
    private ItemObject iobject_saved;
    private ItemOffsets itemOffsets;
    private HashMap<String, String> relatedLinkInfo;
    /**
     * Offset where the current word for suggestions began; -1 means none has started.
     */
    private int suggesterBegin;
    private int threadCount;
    private String currentLinkSource = "";
    /**
     * True only while a suggestion button is inserting its text.
     */
    private boolean skipLinkSuggester = false;
    /**
     * Set when a tap moves the cursor to another line and cleared by any text change, so repeated
     * taps without typing do not write the field or item back again.
     */
    private boolean justJump = false;

    /**
     * Orders field spans by where they end in the text, so a line's fields can be lined up with
     * positions in an ItemFormat; getSpans gives no text order. Equal ends compare as 0.
     */
    public class CustomComparator implements Comparator<FieldObject> {

        @Override
        public int compare(FieldObject f1, FieldObject f2) {
            return text.getSpanEnd(f1)==text.getSpanEnd(f2)? 0 : text.getSpanEnd(f1)>text.getSpanEnd(f2) ? 1:-1;
        }
    }

    private ArrayList<RESTConnector> plugins;

    private ListObject listObject;
    private ArrayList<ItemFormat> db_itemFormats;
    /**
     * Ids of items whose line was emptied or merged into the line above; entries are only
     * appended.
     */
    private ArrayList<UUID> deletedItems;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // this is for HintRotate button
        currentHintFieldIndex = -1;
        hintObject = null;
        hintText = null;
        c_type=0;
        c_name = new String ("Field 1");
        c_state = 0;
        face = Typeface.createFromAsset(getAssets(),"fonts/ComicSansMS.ttf");
        suggesterBegin = -1;
        relatedLinkInfo = new HashMap<String, String>();
        threadCount = 0;


        setContentView(R.layout.note_edit);
        this.setTitle("Zalbevik v1");

        mTitleText = (EditText) findViewById(R.id.title);
        mHintText = (TextView) findViewById(R.id.hint_text);
        mBodyText = (EditText) findViewById(R.id.body);

        // set the typefaces
        mTitleText.setTypeface(face);
        mHintText.setTypeface(face);
        mBodyText.setTypeface(face);
        mHintText.setLineSpacing(5, 1.4f); // lineAdd, lineMult
        mHintText.setTextColor(Color.LTGRAY);
        mBodyText.setLineSpacing(5, 1.4f);

        deletedItems = new ArrayList<UUID>();
        itemOffsets = new ItemOffsets(null, new Hashtable<String, Integer>());

        app = (MyApp) getApplicationContext();

        // get the hintRotate RelativeLayout and Button
        hintRotate = (ImageButton) findViewById(R.id.hintRotate);
        hintButtonLayout = (RelativeLayout) findViewById(R.id.hintButton_layout);

        mostRecentFormatIndex = 0;

        b_layout=(RelativeLayout) findViewById(R.id.button_layout);
        b_type=(Button) findViewById(R.id.label_type);
        b_name=(Button) findViewById(R.id.label_name);
        b_name.setTypeface(face);
        builder_type = new AlertDialog.Builder(this);
        builder_linkSource = new AlertDialog.Builder(this);



        // plugin system
        plugins = new ArrayList<RESTConnector>();

        // Read JSON from assets
        Log.d("NoteEdit", "=========START ADDING PLUGINS==========");
        Log.d("NoteEdit", "=========READ FROM ASSETS==========");

        // Plugins come from every file in the asset folder "plugin", then every file in
        // EdgeConstants.PLUGIN_DIRECTORY. Each file must hold one JSON object. A file that fails
        // to parse is logged and skipped, and the others still load. An IOException in the asset
        // pass ends that pass, but the directory pass still runs.
        String[] assetFiles;
        try {
            assetFiles = getAssets().list("plugin");
            for(int i=0; i<assetFiles.length; i++) {
                BufferedReader readerPlugin = new BufferedReader(new InputStreamReader(getAssets().open("plugin/"+assetFiles[i])));

                Log.d("NoteEdit", "length="+assetFiles.length+", i="+i);

                String mLine = readerPlugin.readLine();
                String rawJSON = "";

                while (mLine != null) {
                    // Lines are joined without their line breaks. JSON ignores whitespace between
                    // tokens, but a line break inside a string value is lost.
                    rawJSON += mLine;
                    mLine = readerPlugin.readLine();
                }

                try {
                    JSONObject obj = new JSONObject(rawJSON);
                    RESTConnector r = new RESTConnector(obj, context);
                    Log.d("NoteEdit", "Adding API: "+r.sourceName);
                    plugins.add(r);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        Log.d("NoteEdit", "=========READ FROM SD CARD==========");

        // Read JSON from SDCard
        File dir = new File(EdgeConstants.PLUGIN_DIRECTORY);
        if(dir.isDirectory()) {
            File[] files = dir.listFiles();
            for(File child : files) {
                Log.d("NoteEdit", child.getName());
                try {
                    JSONObject obj = new JSONObject(readFileToString(child));
                    RESTConnector r = new RESTConnector(obj, context);
                    Log.d("NoteEdit", "Adding API: "+r.sourceName);
                    plugins.add(r);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            Log.d("NoteEdit", "=========DONE, TOTAL: "+plugins.size()+"==========");
        } else {
            Log.d("NoteEdit", "=========DONE, TOTAL: 0==========");
        }


        // =====================
        // POPULATE OLD FIELDS
        Bundle extras = getIntent().getExtras();
        // Without extras, the screen is populated with a null id, status and item id.
        if (extras != null) {
            String id = extras.getString("Id");
            String status = extras.getString("Status");
            String itemId = extras.getString("ItemId");
            populateFields(id, status, itemId);
        } else {
            populateFields(null, null, null);
        }

		// Hint button. The first tap after the hint was hidden shows it again. Each further tap
		// steps backwards through db_itemFormats, wrapping from 0 to the last entry, and arriving
		// back at mostRecentFormatIndex shows a blank hint with default attributes. Example with
		// three formats, mostRecentFormatIndex 1, starting on format 1: taps show 0, then 2, then
		// the blank hint. After each tap, the c_ values follow the first field of whatever is
		// shown.
		hintRotate.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no formats there is nothing to rotate, so the tap is only logged.
				if(db_itemFormats.size() == 0) {
                    Log.e("NoteEdit", "hintRotate: no existing format, shouldn't come in");
				} else {
					if(currentdbHintIndex == -1 || hintObject == null) {
                        // hint currently not shown, show the hint
                        Log.d("NoteEdit", "hintRotateButton: reshow hint");
                        showHint();
                        c_state = hintObject.getFormatArray().get(0).getState();
                        c_type = hintObject.getFormatArray().get(0).getType();
                        c_name = hintObject.getFormatArray().get(0).getName();
                        if(c_type == 9) {
                            currentLinkSource = hintObject.getFormatArray().get(0).getLinkSource();
                        } else {
                            currentLinkSource = "";
                        }
					} else {
						currentdbHintIndex--;
						if(currentdbHintIndex == -1) {
							currentdbHintIndex = db_itemFormats.size()-1;
						}
						if (currentdbHintIndex == mostRecentFormatIndex) {
                            Log.d("NoteEdit", "hintRotateButton: rotate through all the existing hints, display blank hint");
							blankHint();
                            c_state = 0;
                            c_type = 0;
                            c_name = getDefaultName();
                            currentLinkSource = "";
						} else {
                            Log.d("NoteEdit", "hintRotateButton: rotate hint");
							hintObject = db_itemFormats.get(currentdbHintIndex);
							updateHintText();
                            c_state = hintObject.getFormatArray().get(0).getState();
                            c_type = hintObject.getFormatArray().get(0).getType();
                            c_name = hintObject.getFormatArray().get(0).getName();
                            if(c_type == 9) {
                                currentLinkSource = hintObject.getFormatArray().get(0).getLinkSource();
                            } else {
                                currentLinkSource = "";
                            }
						}
					}
					check_buttons();
				}
			}
		});

        // Both label buttons open the same dialog, id 0.
        b_type.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                showDialog(0);
            }
        });

        b_name.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                showDialog(0);
            }
        });

        // mBodyText listeners
        mBodyText.setOnFocusChangeListener(new OnFocusChangeListener(){
           public void onFocusChange(View v, boolean hasFocus) {
               Log.d("NoteEdit", "onFocus called");
               onFocusHandler(hasFocus);
           }
        });

        // Tap handler with two cases. If the cursor stays on the line of the edit span, only the
        // edit span moves to the field under the cursor. If it lands on another line, the old
        // line's item is written, the bullet is fixed up, the hint is rebuilt, and the edit span
        // is set from the hint or from the field under the cursor. Both cases then move the label
        // buttons and refresh iobject_saved and suggesterBegin.
        mBodyText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                text = (SpannableStringBuilder) mBodyText.getText();
                textString = text.toString();

                // Nothing happens until the edit span exists and the body is non-empty; this also
                // keeps the charAt calls below in range.
                if(text.getSpanStart(current_edit_object) > -1 && textString.length()>0) {
                    cleanSuggesters();
                    // The field's text is written back only if something has been typed since the
                    // last line jump.
                    if (!justJump) {
                        updateField(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object));
                    } else {
                        Log.d("NoteEdit", "mBodyText.onClickListener: justJump == true. updateField and updateItem will not be called.");
                    }


                    // These are the bounds of the line holding the edit span, not the cursor.
                    // Comparing the cursor against them tells an in-line move from a line jump.
                    int[] lineBound = getLineBound(text.getSpanStart(current_edit_object));
                    if (mBodyText.getSelectionStart() >= lineBound[0] && mBodyText.getSelectionStart() <= lineBound[1]) {
                        FieldObject[] f = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class);
                        if (f.length == 1) {
                            text.setSpan(current_edit_object, text.getSpanStart(f[0]), text.getSpanEnd(f[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            c_state = f[0].getState();
                            c_type = f[0].getType();
                            // Names containing "Field " are the positional names given when a
                            // return is typed ("Field 1", "Field 2", ...). They are replaced by
                            // getDefaultName() instead of being carried into c_name.
                            if (f[0].getName().contains("Field ")) {
                                c_name = getDefaultName();
                            } else {
                                c_name = f[0].getName();
                            }
                            if (c_type == 9) {
                                currentLinkSource = f[0].getLinkSource();
                            } else {
                                currentLinkSource = "";
                            }
                        } else if (f.length == 0) {
                            // With no field under the cursor, the cursor sits on a separator. On
                            // the diamond of " ◆", the field to the left is taken and the edit
                            // span ends at the cursor. Just after the diamond of "◆ ", the field
                            // to the right is taken and the edit span starts at the cursor. The
                            // two offset checks keep both charAt calls in range.
                            if (mBodyText.getSelectionStart() != textString.length() && mBodyText.getSelectionStart() != 0 &&
                                    textString.charAt(mBodyText.getSelectionStart()) == '\u25c6' && textString.charAt(mBodyText.getSelectionStart() - 1) == ' ') {
                                FieldObject[] f1 = text.getSpans(mBodyText.getSelectionStart() - 1, mBodyText.getSelectionStart() - 1, FieldObject.class);
                                if (f1.length == 1) {
                                    text.setSpan(current_edit_object, text.getSpanStart(f1[0]), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    c_state = f1[0].getState();
                                    c_type = f1[0].getType();
                                    if (f1[0].getName().contains("Field ")) {
                                        c_name = getDefaultName();
                                    } else {
                                        c_name = f1[0].getName();
                                    }
                                    if (c_type == 9) {
                                        currentLinkSource = f1[0].getLinkSource();
                                    } else {
                                        currentLinkSource = "";
                                    }
                                } else {
                                    Log.e("NoteEdit", "mBodyText.onClickListener: space dot error (when setting up c_xxxx)");
                                }
                            } else if (mBodyText.getSelectionStart() != textString.length() && mBodyText.getSelectionStart() != 0 &&
                                    textString.charAt(mBodyText.getSelectionStart() - 1) == '\u25c6' && textString.charAt(mBodyText.getSelectionStart()) == ' ') {
                                FieldObject[] f1 = text.getSpans(mBodyText.getSelectionStart() + 1, mBodyText.getSelectionStart() + 1, FieldObject.class);
                                if (f1.length == 1) {
                                    text.setSpan(current_edit_object, mBodyText.getSelectionStart(), text.getSpanEnd(f1[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    c_state = f1[0].getState();
                                    c_type = f1[0].getType();
                                    if (f1[0].getName().contains("Field ")) {
                                        c_name = getDefaultName();
                                    } else {
                                        c_name = f1[0].getName();
                                    }
                                    if (c_type == 9) {
                                        currentLinkSource = f1[0].getLinkSource();
                                    } else {
                                        currentLinkSource = "";
                                    }
                                } else {
                                    Log.e("NoteEdit", "mBodyText.onClickListener: dot space error (when setting up c_xxxx)");
                                }
                            } else {
                                Log.d("NoteEdit", "mBodyText.onClickListener: jumping at the same position at the return created by either DML or ADD AN ITEM. Do nothing");
                            }
                        } else {
                            Log.e("NoteEdit", "mBodyText.onClickListener: muptiple field objects at the cursor");
                        }
                    } else {
                        // Line jump is here - clear the related link info
                        relatedLinkInfo.clear();

                        if (!justJump) {
                            updateItem(lineBound[0], lineBound[1]);
                        }

                        // auto bullet
                        updateBullet(lineBound[0], lineBound[1]);

                        // The three shapes of an empty line: cursor at 0 before a newline, at the
                        // end after a newline, or between two newlines.
                        if ((mBodyText.getSelectionStart() == 0 && textString.charAt(mBodyText.getSelectionStart()) == '\n')
                                || (mBodyText.getSelectionStart() == textString.length() && textString.charAt(mBodyText.getSelectionStart() - 1) == '\n')
                                || (mBodyText.getSelectionStart() > 0 && mBodyText.getSelectionStart() < textString.length() && textString.charAt(mBodyText.getSelectionStart()) == '\n'
                                && textString.charAt(mBodyText.getSelectionStart() - 1) == '\n')) {
                            // empty line: make sure it has a bullet
                            BulletSpan[] b = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), BulletSpan.class);
                            if (b.length == 0) {
                                BulletSpan bulletSpan = new BulletSpan(10, Color.parseColor("#FF681F"));
                                // A zero-length bullet with inclusive ends grows over whatever is
                                // typed at that spot.
                                text.setSpan(bulletSpan, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                Log.d("NoteEdit", "mBodyText.onClickListener: inserting a bullet");
                            } else {
                                Log.e("NoteEdit", "mBodyText.onClickListener: Empty line but already has bullet");
                            }
                        } else {
                            BulletSpan[] b = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), BulletSpan.class);
                            if (b.length == 1) {
                                // Same span and same range, so re-setting it only changes its
                                // flags to inclusive; text typed at its edges then extends the
                                // bullet.
                                text.setSpan(b[0], text.getSpanStart(b[0]), text.getSpanEnd(b[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                Log.d("NoteEdit", "mBodyText.onClickListener: making the bullet inclusive");
                            } else {
                                Log.e("NoteEdit", "mBodyText.onClickListener: non-empty line but doesn't have bullet");
                            }
                        }

                        // show the hint for the new line
                        showHint();
                        if (hintText == null) {
                            // no hint: set c_xxxx from the field object under the cursor
                            FieldObject[] f = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class);
                            if (f.length == 1) {
                                text.setSpan(current_edit_object, text.getSpanStart(f[0]), text.getSpanEnd(f[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                c_state = f[0].getState();
                                c_type = f[0].getType();
                                if (f[0].getName().contains("Field ")) {
                                    c_name = getDefaultName();
                                } else {
                                    c_name = f[0].getName();
                                }
                                if (c_type == 9) {
                                    currentLinkSource = f[0].getLinkSource();
                                } else {
                                    currentLinkSource = "";
                                }
                            } else if (f.length == 0) {
                                // this is typically the cursor comes from the separator right to the left of it
                                if (mBodyText.getSelectionStart() != textString.length() && mBodyText.getSelectionStart() != 0 &&
                                        textString.charAt(mBodyText.getSelectionStart()) == '\u25c6' && textString.charAt(mBodyText.getSelectionStart() - 1) == ' ') {
                                    FieldObject[] f1 = text.getSpans(mBodyText.getSelectionStart() - 1, mBodyText.getSelectionStart() - 1, FieldObject.class);
                                    if (f1.length == 1) {
                                        text.setSpan(current_edit_object, text.getSpanStart(f1[0]), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                        c_state = f1[0].getState();
                                        c_type = f1[0].getType();
                                        if (f1[0].getName().contains("Field ")) {
                                            c_name = getDefaultName();
                                        } else {
                                            c_name = f1[0].getName();
                                        }
                                        if (c_type == 9) {
                                            currentLinkSource = f1[0].getLinkSource();
                                        } else {
                                            currentLinkSource = "";
                                        }
                                    } else {
                                        Log.e("NoteEdit", "mBodyText.onClickListener: space dot error (when setting up c_xxxx)");
                                    }
                                } else if (mBodyText.getSelectionStart() != textString.length() && mBodyText.getSelectionStart() != 0 &&
                                        textString.charAt(mBodyText.getSelectionStart() - 1) == '\u25c6' && textString.charAt(mBodyText.getSelectionStart()) == ' ') {
                                    FieldObject[] f1 = text.getSpans(mBodyText.getSelectionStart() + 1, mBodyText.getSelectionStart() + 1, FieldObject.class);
                                    if (f1.length == 1) {
                                        text.setSpan(current_edit_object, mBodyText.getSelectionStart(), text.getSpanEnd(f1[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                        c_state = f1[0].getState();
                                        c_type = f1[0].getType();
                                        if (f1[0].getName().contains("Field ")) {
                                            c_name = getDefaultName();
                                        } else {
                                            c_name = f1[0].getName();
                                        }
                                        if (c_type == 9) {
                                            currentLinkSource = f1[0].getLinkSource();
                                        } else {
                                            currentLinkSource = "";
                                        }
                                    } else {
                                        Log.e("NoteEdit", "mBodyText.onClickListener: dot space error (when setting up c_xxxx)");
                                    }
                                } else {
                                    Log.e("NoteEdit", "mBodyText.onClickListener: unknown condition (when setting up c_xxxx)");
                                    text.setSpan(current_edit_object, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    c_state = 0;
                                    c_type = 0;
                                    c_name = getDefaultName();
                                    currentLinkSource = "";
                                }
                            } else {
                                Log.e("NoteEdit", "mBodyText.onClickListener: muptiple field objects at the cursor");
                            }
                        } else { // there is a hint
                            // With a hint, the cursor starts a new empty field whose attributes
                            // come from the hint's first field. currentHintFieldIndex is expected
                            // to be 0 here.
                            text.setSpan(current_edit_object, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            if (currentHintFieldIndex != 0) {
                                Log.e("NoteEdit", "mBodyText.onClickListener: currentHintFieldIndex != 0 when a hint is first shown");
                            }
                            c_state = hintObject.getFormatArray().get(currentHintFieldIndex).getState();
                            c_type = hintObject.getFormatArray().get(currentHintFieldIndex).getType();
                            c_name = hintObject.getFormatArray().get(currentHintFieldIndex).getName();
                            if (c_type == 9) {
                                currentLinkSource = hintObject.getFormatArray().get(currentHintFieldIndex).getLinkSource();
                            } else {
                                currentLinkSource = "";
                            }
                        }
                        justJump = true; // only set once when cursor jumps to the line.
                    }

                    // set the new margin for the button_layout
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The label buttons are placed at the start of the edit span, wherever the
                    // cursor is.
                    params.setMargins(getLabelX(mBodyText, text.getSpanStart(current_edit_object)), getLabelY(mBodyText, text.getSpanStart(current_edit_object)), 0, 0);
                    b_layout.setLayoutParams(params);

                    check_buttons();

                    // ---> set up iobject_saved
                    lineBound = getLineBound(mBodyText.getSelectionStart());
                    if (text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 0) {
                        iobject_saved = null;
                    } else if (text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 1) {
                        iobject_saved = text.getSpans(lineBound[0], lineBound[1], ItemObject.class)[0];
                    } else {
                        Log.e("NoteEdit", "mBodyText.onClickListener: iobject_saved error - multiple item objects under cursor");
                    }

                    // ---> update suggesterBegin
                    updateSuggesterBegin(mBodyText.getSelectionStart());
                }
            }
        });

        // addTextChangedListener
        mBodyText.addTextChangedListener(new TextWatcher() {
            // c holds the text of the last insertion or deletion. A change that keeps the length
            // goes through neither branch, so the hint, data detection and suggestion code further
            // down then see the previous change's text.
            String c = new String();
            String s_before = new String();

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, final int count, int after) {
                // Snapshot of the text before the change; comparing lengths in onTextChanged tells
                // an insertion from a deletion.
                s_before = s.toString();
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                // text and textString are shared with the other handlers and must be refreshed
                // before any span or offset is read.
                text = (SpannableStringBuilder) mBodyText.getText();
                textString = text.toString();

                // Any typing ends the line-jump state, so the next tap writes the field back
                // again.
                justJump = false;

                // a safe place to handle the unexpected cursor
                if ((mBodyText.getSelectionStart() > text.getSpanEnd(current_edit_object)) || mBodyText.getSelectionStart() < text.getSpanStart(current_edit_object)) { // cursor shouldn't be out of current edit object
                    // Only a plain cursor is resynced; with a selection the span is left alone.
                    // The old range is saved as a field only if it holds no separator or newline.
                    // The edit span then moves onto the field under the cursor, or becomes empty
                    // at the cursor with default attributes.
                    if (mBodyText.getSelectionStart() == mBodyText.getSelectionEnd()) {
                        Log.e("NoteEdit", "onTextChange: cursor not between current_edit_object, cursor=" + mBodyText.getSelectionStart()
                                + ", ceo_start=" + text.getSpanStart(current_edit_object) + ", ce0_end=" + text.getSpanEnd(current_edit_object));

                        if (!textString.substring(text.getSpanStart(current_edit_object),
                                text.getSpanEnd(current_edit_object)).contains("\u25c6")
                                && !textString.substring(text.getSpanStart(current_edit_object),
                                text.getSpanEnd(current_edit_object)).contains("\n")) {
                            updateField(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object));

                            // put ceo after updateField
                            FieldObject[] f = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class);
                            if (f.length == 1) {
                                Log.e("NoteEdit", "(cont.) fieldObject under cursor == 1, move ceo to the field object");
                                // The field is re-set with inclusive ends so typing at its edges
                                // keeps extending it.
                                text.setSpan(f[0], text.getSpanStart(f[0]), text.getSpanEnd(f[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                text.setSpan(current_edit_object, text.getSpanStart(f[0]), text.getSpanEnd(f[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                c_state = f[0].getState();
                                c_type = f[0].getType();
                                if (f[0].getName().contains("Field ")) {
                                    c_name = getDefaultName();
                                } else {
                                    c_name = f[0].getName();
                                }
                                if (c_type == 9) {
                                    currentLinkSource = f[0].getLinkSource();
                                } else {
                                    currentLinkSource = "";
                                }

                                // set the new margin for the button_layout
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(getLabelX(mBodyText, text.getSpanStart(current_edit_object)), getLabelY(mBodyText, text.getSpanStart(current_edit_object)), 0, 0);
                                b_layout.setLayoutParams(params);

                                check_buttons();

                                Log.e("NoteEdit", "(cont.) ceo moved to " + text.getSpanStart(f[0]) + ", " + text.getSpanEnd(f[0]));

                            } else if (f.length == 0) {
                                Log.e("NoteEdit", "(cont.) fieldObject under cursor == 0, move ceo to the cursor position");

                                text.setSpan(current_edit_object, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                c_name = getDefaultName();
                                c_state = 0;
                                c_type = 0;

                                // set the new margin for the button_layout
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(getLabelX(mBodyText, text.getSpanStart(current_edit_object)), getLabelY(mBodyText, text.getSpanStart(current_edit_object)), 0, 0);
                                b_layout.setLayoutParams(params);

                                check_buttons();

                                Log.e("NoteEdit", "(cont.) ceo moved to " + mBodyText.getSelectionStart());

                            } else {
                                Log.e("NoteEdit", "(cont.) fieldObject under cursor != 0 or 1");
                            }
                        } else {
                            Log.e("NoteEdit", "(cont.) error: current_edit_object should never contain a separator or a return in this case");
                        }
                    }
                }

                // ----------------finish the safe place to cover the unexpected cursor----------------

                if (s.length() > s_before.length()) { // text is inserted

                    // when inserting sth - the extra change will be in-between start and start+count

                    c = s.toString().substring(start, start + count);

                    // if a separator diamond is inserted somewhere in the middle:
                    // check for current_edit_object, since the separator may be in the end of the current_edit_object
                    if (c.contains("\u25c6") || c.equals("\n")) {
                        // This is the field at the cursor after a separator was inserted. If there
                        // is none, the separator was typed at the end of the edit field: that
                        // field is closed up to the character before the separator, and an empty
                        // edit span with default attributes starts after it. Only a single "\n"
                        // counts as a return.
                        FieldObject[] f = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class);
                        if (f.length == 0) {
                            // create a new fieldObject since this is a new field
                            updateField(text.getSpanStart(current_edit_object), mBodyText.getSelectionStart() - c.length());

                            // update the new current_edit_object
                            text.setSpan(current_edit_object, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            c_state = 0;
                            c_type = 0;
                            c_name = getDefaultName();


                        } else if (f.length == 1) { // separator is inserted in the middle of a field object - break up an old one and create a new one
                            // Read before the left part is shrunk. Right after the insertion the
                            // inclusive field still covers both halves, so f[0] and f1[0] can be
                            // the same span, and its old end is needed for the right half.
                            // Example: field "abcd" at 10..14 with "◆" typed after "ab": the span
                            // becomes 10..15 and the cursor 13; the left part ends up 10..12 and
                            // the right part 13..15.
                            int span_end = text.getSpanEnd(f[0]);

                            FieldObject[] f1 = text.getSpans(mBodyText.getSelectionStart() - c.length(), mBodyText.getSelectionStart() - c.length(), FieldObject.class);
                            if (f1.length == 1) {
                                // The left half keeps the attributes being edited; the right half
                                // starts with default attributes.
                                f1[0].setState(c_state);
                                f1[0].setName(c_name);
                                f1[0].setType(c_type);
                                if (c_type == 9) {
                                    f1[0].setLinkSource(currentLinkSource);
                                } else {
                                    f1[0].setLinkSource("");
                                }
                                f1[0].setValue(textString.substring(text.getSpanStart(f1[0]), mBodyText.getSelectionStart() - c.length()));

                                // SPAN_POINT_MARK has the same value as SPAN_EXCLUSIVE_EXCLUSIVE,
                                // so text typed right after the closed field no longer joins it.
                                text.setSpan(f1[0], text.getSpanStart(f1[0]), mBodyText.getSelectionStart() - c.length(), Spanned.SPAN_POINT_MARK);

                                // create a new fieldObject to the right of the current edit object
                                c_state = 0;
                                c_type = 0;
                                c_name = getDefaultName();

                                FieldObject t = new FieldObject();
                                t.setState(c_state);
                                t.setName(c_name);
                                t.setType(c_type);
                                t.setValue(textString.substring(mBodyText.getSelectionStart(), span_end));
                                if (c_type == 9) {
                                    t.setLinkSource(currentLinkSource);
                                } else {
                                    t.setLinkSource("");
                                }
                                text.setSpan(t,
                                        mBodyText.getSelectionStart(), span_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            } else {
                                f = text.getSpans(mBodyText.getSelectionStart() - c.length(),
                                        mBodyText.getSelectionStart() - c.length(), FieldObject.class);
                                Log.e("NoteEdit", "onTextChanged: multiple field objects at comma/new line, f.length: "+f.length);
                                for(int i=0; i<f.length; i++) {
                                    Log.e("NoteEdit", "f["+i+"] Start: "+text.getSpanStart(f[i])+", end: "+text.getSpanEnd(f[i]));
                                }
                            }
                            text.setSpan(current_edit_object, mBodyText.getSelectionStart(), span_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else if (f.length > 0) {
                            Log.e("NoteEdit", "onTextChange: multiple field objects " + "f[0]:" + f[0].getValue() + ", " + "f[1]:" + f[1].getValue());
                        }
                    }

                    // split the original list into smaller lists
                    if (c.equals("\n")) //pos is the position of return key
                    {
                        // Offset of the typed return; the line it belongs to is the one just
                        // finished.
                        int pos = mBodyText.getSelectionStart() - c.length();

                        int[] lineBound = getLineBound(pos);

                        ItemObject[] items = text.getSpans(lineBound[0], lineBound[1], ItemObject.class);

                        if (lineBound[0] < lineBound[1]) {
                            // Only a line with text has fields to record; an empty line is handled
                            // in the branch below.
                            FieldObject[] fields = text.getSpans(lineBound[0], lineBound[1], FieldObject.class);

                            // sort the fields according to the character order of this line
                            Arrays.sort(fields, new CustomComparator());


                            // step 1 - set the name
                            for (int i = 0; i < fields.length; i++) {
                                // Auto-named fields are renumbered by position once sorted, so the
                                // third field becomes "Field 3". User-chosen names stay.
                                if (fields[i].getName().contains("Field ")) {
                                    fields[i].setName("Field " + (i + 1));
                                }
                            }


                            if (items.length == 0) { // create a new format and assign it to the current object.

                                if (fields.length > 0) {

                                    ItemFormat iformat = new ItemFormat();
                                    for (int i = 0; i < fields.length; i++) {
                                        iformat.addFormat(
                                                new FieldFormat(fields[i].getName(), fields[i].getType(), fields[i].getState(), fields[i].getLinkSource())
                                        );
                                    }
                                    ItemObject iobject;
                                    if (listObject == null) {
                                        // A new item gets a random id; the list id and title are
                                        // filled in only when a list is loaded.
                                        iobject = new ItemObject(UUID.randomUUID(), null, null, null, null, 1);
                                    } else {
                                        iobject = new ItemObject(UUID.randomUUID(), null, listObject.getListId(), listObject.getTitle(), null, 1);
                                    }

                                    // Format matching works the same way in every place a line's
                                    // layout is recorded. Two formats match when one is a prefix
                                    // of the other by field name and type; state and link source
                                    // are not compared. If the stored format is shorter, the extra
                                    // fields are appended to it in place, so every item already
                                    // pointing at it sees the longer layout. The first match in
                                    // list order wins and has its count raised. Example: stored [A
                                    // type 1, B type 2]; a line [A type 1, B type 2, C type 1]
                                    // extends it to three fields; a line [A type 1] matches it as
                                    // is; a line [B type 2] matches nothing and is added as a new
                                    // format.
                                    boolean isExist = false;
                                    for (int i = 0; i < db_itemFormats.size(); i++) {
                                        if (db_itemFormats.get(i).getFormatArray().size() < iformat.getFormatArray().size()) {
                                            boolean isInclude = true;
                                            for (int j = 0; j < db_itemFormats.get(i).getFormatArray().size(); j++) {
                                                if (!iformat.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName())
                                                        || iformat.getFormatArray().get(j).getType() != db_itemFormats.get(i).getFormatArray().get(j).getType()) {
                                                    isInclude = false;
                                                    break;
                                                }
                                            }
                                            if (isInclude) {
                                                for (int j = db_itemFormats.get(i).getFormatArray().size(); j < iformat.getFormatArray().size(); j++) {
                                                    db_itemFormats.get(i).getFormatArray().add(iformat.getFormatArray().get(j));
                                                }
                                                // set new itemFormatId to itemObject and insert the itemObject.
                                                iobject.setFormatId(db_itemFormats.get(i).getItemFormatId());
                                                // update mostRecentFormatIndex
                                                mostRecentFormatIndex = i;

                                                db_itemFormats.get(i).addCount();
                                                isExist = true;
                                                break;
                                            }
                                        } else {
                                            boolean isInclude = true;
                                            for (int j = 0; j < iformat.getFormatArray().size(); j++) {
                                                if (!iformat.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName())
                                                        || iformat.getFormatArray().get(j).getType() != db_itemFormats.get(i).getFormatArray().get(j).getType()) {
                                                    isInclude = false;
                                                    break;
                                                }
                                            }
                                            if (isInclude) {
                                                iobject.setFormatId(db_itemFormats.get(i).getItemFormatId());
                                                // update mostRecentFormatIndex
                                                mostRecentFormatIndex = i;

                                                db_itemFormats.get(i).addCount();
                                                isExist = true;
                                                break;
                                            }
                                        }
                                    }
                                    // If nothing matched, the layout becomes a format of its own
                                    // with count 1 and is now the most recent.
                                    if (!isExist) {
                                        iobject.setFormatId(iformat.getItemFormatId());
                                        iformat.addCount();
                                        mostRecentFormatIndex = db_itemFormats.size();
                                        db_itemFormats.add(iformat);
                                    }

                                    // With exclusive ends, the item range is not extended by text
                                    // typed at its edges.
                                    text.setSpan(iobject, lineBound[0], lineBound[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    Log.d("onTextChanged", "Empty line - not storing anything");
                                }
                            } else if (items.length == 1) {

                                // if the line is not empty, find the old format index (to be substracted count by 1)
                                int oldFormatIndex = -1;
                                // Counts act as reference counts. When a line changes format, the
                                // new format is raised and the old one lowered, and a format
                                // reaching 0 is removed from the list.
                                for (int i = 0; i < db_itemFormats.size(); i++) {
                                    if (items[0].getFormatiId() == db_itemFormats.get(i).getItemFormatId()) {
                                        oldFormatIndex = i;
                                        break;
                                    }
                                }
                                if (oldFormatIndex == -1) {
                                    Log.e("NoteEdit", "onTextChanged: Can't find the item format in db_itemFormat for an existing item");
                                }

                                ItemFormat iformat_before = new ItemFormat();
                                for (int i = 0; i < fields.length; i++) {
                                    iformat_before.addFormat(
                                            new FieldFormat(fields[i].getName(), fields[i].getType(), fields[i].getState(), fields[i].getLinkSource())
                                    );
                                }

                                boolean isExist = false;
                                for (int i = 0; i < db_itemFormats.size(); i++) {
                                    if (db_itemFormats.get(i).getFormatArray().size() < iformat_before.getFormatArray().size()) {
                                        boolean isInclude = true;
                                        for (int j = 0; j < db_itemFormats.get(i).getFormatArray().size(); j++) {
                                            if (!iformat_before.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName())
                                                    || iformat_before.getFormatArray().get(j).getType() != db_itemFormats.get(i).getFormatArray().get(j).getType()) {
                                                isInclude = false;
                                                break;
                                            }
                                        }
                                        if (isInclude) {
                                            isExist = true;
                                            for (int j = db_itemFormats.get(i).getFormatArray().size(); j < iformat_before.getFormatArray().size(); j++) {
                                                db_itemFormats.get(i).getFormatArray().add(iformat_before.getFormatArray().get(j));
                                            }
                                            // update mostRecentFormatIndex
                                            mostRecentFormatIndex = i;

                                            // set new itemFormatId to itemObject and insert the itemObject.
                                            items[0].setFormatId(db_itemFormats.get(i).getItemFormatId());
                                            // Counts move only when the line changes to another
                                            // format; re-matching its own format leaves them as
                                            // they are.
                                            if (i != oldFormatIndex) {
                                                db_itemFormats.get(i).addCount();
                                                db_itemFormats.get(oldFormatIndex).substractCount();
                                                if (db_itemFormats.get(oldFormatIndex).getCount() == 0) {
                                                    // Removing an entry shifts later ones down by one,
                                                    // so this keeps mostRecentFormatIndex on the same
                                                    // format.
                                                    if (mostRecentFormatIndex > oldFormatIndex) {
                                                        mostRecentFormatIndex--;
                                                    }
                                                    db_itemFormats.remove(oldFormatIndex);
                                                }
                                            }
                                            break;
                                        }
                                    } else {
                                        boolean isInclude = true;
                                        for (int j = 0; j < iformat_before.getFormatArray().size(); j++) {
                                            if (!iformat_before.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName())
                                                    || iformat_before.getFormatArray().get(j).getType() != db_itemFormats.get(i).getFormatArray().get(j).getType()) {
                                                isInclude = false;
                                                break;
                                            }
                                        }
                                        if (isInclude) {
                                            isExist = true;
                                            // set new itemFormatId to itemObject and insert the itemObject.
                                            items[0].setFormatId(db_itemFormats.get(i).getItemFormatId());
                                            // update mostRecentFormatIndex
                                            mostRecentFormatIndex = i;

                                            if (i != oldFormatIndex) {
                                                db_itemFormats.get(i).addCount();
                                                db_itemFormats.get(oldFormatIndex).substractCount();
                                                if (db_itemFormats.get(oldFormatIndex).getCount() == 0) {
                                                    if (mostRecentFormatIndex > oldFormatIndex) {
                                                        mostRecentFormatIndex--;
                                                    }
                                                    db_itemFormats.remove(oldFormatIndex);
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }

                                if (!isExist) {
                                    // The new format is appended before the old one is lowered.
                                    // mostRecentFormatIndex therefore always sits above
                                    // oldFormatIndex and is always shifted when the old one is
                                    // removed. Example: four formats, the old one at 1 with count
                                    // 1: the new one lands at 4, the old one is removed, and
                                    // mostRecentFormatIndex becomes 3, which is the new format's
                                    // index after the shift.
                                    items[0].setFormatId(iformat_before.getItemFormatId());
                                    iformat_before.addCount();
                                    mostRecentFormatIndex = db_itemFormats.size();
                                    db_itemFormats.add(iformat_before);
                                    // substract the count of the old item format and drop it when unused
                                    db_itemFormats.get(oldFormatIndex).substractCount();
                                    if (db_itemFormats.get(oldFormatIndex).getCount() == 0) {
                                        if (mostRecentFormatIndex > oldFormatIndex) {
                                            mostRecentFormatIndex--;
                                        }
                                        db_itemFormats.remove(oldFormatIndex);
                                    }
                                }
                                // store the curent focused itemObject for the item before return
                                text.setSpan(items[0], lineBound[0], lineBound[1], Spanned.SPAN_POINT_MARK);

                                items[0].setIndexOption(2);

                                // ---> add itemObject to the fieldObject after the return
                                int pos_after = mBodyText.getSelectionStart();  // since hitting a return will push the pos to pos+1 (cursor leads after return)
                                // The text after the return is a new line. If the split carried
                                // fields there, that line gets its own new item, and its format is
                                // matched the same way.
                                int[] nextLineBound = getLineBound(pos_after);
                                items = text.getSpans(nextLineBound[0], nextLineBound[1], ItemObject.class);
                                isExist = false;
                                fields = text.getSpans(nextLineBound[0], nextLineBound[1], FieldObject.class);
                                if (items.length == 0) {
                                    if (fields.length > 0) {

                                        ItemObject iobject;
                                        if (listObject == null) {
                                            iobject = new ItemObject(UUID.randomUUID(), null, null, null, null, 1);
                                        } else {
                                            iobject = new ItemObject(UUID.randomUUID(), null, listObject.getListId(), listObject.getTitle(), null, 1);
                                        }

                                        ItemFormat iformat = new ItemFormat();
                                        for (int i = 0; i < fields.length; i++) {
                                            iformat.addFormat(new FieldFormat(fields[i].getName(), fields[i].getType(), fields[i].getState(), fields[i].getLinkSource()));
                                        }

                                        for (int i = 0; i < db_itemFormats.size(); i++) {
                                            if (db_itemFormats.get(i).getFormatArray().size() < iformat.getFormatArray().size()) {
                                                boolean isInclude = true;
                                                for (int j = 0; j < db_itemFormats.get(i).getFormatArray().size(); j++) {
                                                    if (!iformat.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName())
                                                            || iformat.getFormatArray().get(j).getType() != db_itemFormats.get(i).getFormatArray().get(j).getType()) {
                                                        isInclude = false;
                                                        break;
                                                    }
                                                }
                                                if (isInclude) {
                                                    for (int j = db_itemFormats.get(i).getFormatArray().size(); j < iformat.getFormatArray().size(); j++) {
                                                        db_itemFormats.get(i).getFormatArray().add(iformat.getFormatArray().get(j));
                                                    }
                                                    // set new itemFormatId to itemObject and insert the itemObject.
                                                    iobject.setFormatId(db_itemFormats.get(i).getItemFormatId());

                                                    db_itemFormats.get(i).addCount();
                                                    // update mostRecentFormatIndex
                                                    mostRecentFormatIndex = i;
                                                    isExist = true;
                                                    break;
                                                }
                                            } else {
                                                boolean isInclude = true;
                                                for (int j = 0; j < iformat.getFormatArray().size(); j++) {
                                                    if (!iformat.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName())
                                                            || iformat.getFormatArray().get(j).getType() != db_itemFormats.get(i).getFormatArray().get(j).getType()) {
                                                        isInclude = false;
                                                        break;
                                                    }
                                                }
                                                if (isInclude) {
                                                    iobject.setFormatId(db_itemFormats.get(i).getItemFormatId());
                                                    // update mostRecentFormatIndex
                                                    mostRecentFormatIndex = i;

                                                    db_itemFormats.get(i).addCount();
                                                    isExist = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!isExist) {
                                            iformat.addCount();
                                            mostRecentFormatIndex = db_itemFormats.size();
                                            db_itemFormats.add(iformat);
                                            iobject.setFormatId(iformat.getItemFormatId());
                                        }
                                        text.setSpan(iobject, nextLineBound[0], nextLineBound[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                } else {
                                    Log.e("NoteEdit", "onTextChanged: after breaking a line into two and fix the item object before return, there's another item object after return");
                                }
                            }
                        } else if (lineBound[0] == lineBound[1]) { // empty line, just remove the itemObject if there is one
                            // A return was typed on an emptied line that still had an item: the
                            // item span is dropped, its format count is lowered, and its id goes
                            // to deletedItems.
                            if (items.length == 1) {
                                Log.d("NoteEdit", "onTextChange: deleting stuffs in a line and type return. create an empty line");
                                for (int i = 0; i < db_itemFormats.size(); i++) {
                                    if (db_itemFormats.get(i).getItemFormatId() == items[0].getFormatiId()) {
                                        Log.d("NoteEdit", "onTextChange: actually find an if to delete");
                                        db_itemFormats.get(i).substractCount();
                                        if(db_itemFormats.get(i).getCount() == 0) {
                                            // When the most recent format itself is removed, the
                                            // index falls back to 0.
                                            if (mostRecentFormatIndex>i) {
                                                mostRecentFormatIndex--;
                                            } else if (mostRecentFormatIndex==i) {
                                                mostRecentFormatIndex=0;
                                            }
                                            db_itemFormats.remove(i);
                                        }
                                        break;
                                    }
                                }
                                deletedItems.add(items[0].getItemId());
                                text.removeSpan(items[0]);
                            }
                        }

                        // ---> set up iobject_saved
                        if (text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), ItemObject.class).length == 0) {
                            // iobject_saved follows the cursor to the new line.
                            iobject_saved = null;
                        } else if (text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), ItemObject.class).length == 1) {
                            iobject_saved = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), ItemObject.class)[0];
                        } else {
                            Log.e("NoteEdit", "onTextChanged: iobject_saved error - typing return. cause: having more than one item object in the beginning of the line");
                        }
                    }

                    // bullet
                    if (c.equals("\n")) {
                        // This is the bullet at the start of the new line. An inclusive bullet
                        // that ran over the return is cut back to the previous line's item with
                        // exclusive ends; if that line has no item, the bullet is removed.
                        BulletSpan[] b = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), BulletSpan.class);
                        // if ended with a bullet span
                        if (b.length == 1) {
                            ItemObject[] i = text.getSpans(mBodyText.getSelectionStart() - 1, mBodyText.getSelectionStart() - 1, ItemObject.class);
                            // if an item exists, the bullet covers it exclusively
                            if (i.length == 1) {
                                text.setSpan(b[0], text.getSpanStart(i[0]), text.getSpanEnd(i[0]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                Log.d("onTextChange - bullet", "exclusive bullet");
                            } else if (i.length == 0) {
                                text.removeSpan(b[0]);
                                Log.d("onTextChange - bullet", "remove bullet");
                            } else {
                                Log.d("onTextChange - bullet", "multiple itemObject in the previous line when typing return");
                            }
                        }


                        // auto bullet when hitting return
                        if (text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), BulletSpan.class).length == 0) {
                            // The new line gets a zero-length inclusive bullet unless one is
                            // already at the cursor.
                            BulletSpan bulletSpan = new BulletSpan(10, Color.parseColor("#FF681F"));

                            text.setSpan(bulletSpan, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            Log.d("onTextChange", "inserting a bullet");
                        } else {
                            Log.d("onTextChange", "multiple bulletSpan error");
                        }
                    }

                    // clear the related link info when a return is typed
                    if (c.equals("\n")) {
                        // Link info belongs to one line. It is cleared whenever a return is typed
                        // or deleted, and on a line jump.
                        relatedLinkInfo.clear();

                    }

                    if(c.equals("\n")) {
                        // After a return the hint is rebuilt for the new line; with a hint, the
                        // attributes come from its first field.
                        showHint();
                        if(hintText == null) {
                            // no hint to be displayed

                        } else {
                            // there is a hint to be displayed
                            c_state = hintObject.getFormatArray().get(0).getState();
                            c_type = hintObject.getFormatArray().get(0).getType();
                            c_name = hintObject.getFormatArray().get(0).getName();
                            if(c_type == 9) {
                                currentLinkSource = hintObject.getFormatArray().get(0).getLinkSource();
                            } else {
                                currentLinkSource = "";
                            }
                        }
                    }

                    // draw the little label_buttons over the edit field object when it's a diamond or return
                    if(c.contains("\u25c6") || c.equals("\n")) {
                        // recalculate the position and set new margin for the button_layout
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(getLabelX(mBodyText,text.getSpanStart(current_edit_object)), getLabelY(mBodyText,text.getSpanStart(current_edit_object)), 0, 0);
                        b_layout.setLayoutParams(params);
                    }

                } else if (s.length() < s_before.length()) { // text is deleted

                    // when deleting sth - the extra change will be in-between start and start+before

                    c = s_before.substring(start, start + before);

                    // when deleting a separator, set the current_edit_object to be the right field object (if it's after the deletion)

                    if(c.contains("\u25c6") || c.equals("\n")) {
                        // A separator was deleted with more text after it on the same line, so the
                        // fields on both sides are merged into one covering ds..de. At the end of
                        // the text or before a newline, the edit span is only moved to the field
                        // at or before the cursor.
                        if(s.length() != mBodyText.getSelectionStart() &&
                                textString.charAt(mBodyText.getSelectionStart()) != '\n') {
                            int i;
                            int ds = 0; // ds is a pointer pointing to the start of the string (not include space)
                            int de = textString.length(); // de is a pointer pointing to the end of the string (not include space)
                            int p = mBodyText.getSelectionStart(); // store the cursor

                            // This scan checks the cursor's own character first and never looks at
                            // offset 0, so ds stays 0 when nothing is found above offset 0.
                            for (i = p; i > 0; i--) { // try to find the first left diamond
                                if (textString.charAt(i) == '\u25c6' ||
                                        textString.charAt(i) == '\n') {
                                    ds = i + 1;
                                    break;
                                }
                            }

                            for (i = p; i < textString.length(); i++) { // try to find first right diamond
                                if (textString.charAt(i) == '\u25c6') {
                                    // de stops one before the diamond, which is the space in front
                                    // of it in " ◆ "; a newline is itself the end. Example: after
                                    // deleting the "◆" from "ab ◆ cd ◆ x", the text is "ab  cd ◆
                                    // x" with the cursor at 3, giving ds 0, de 6 and the merged
                                    // value "ab  cd".
                                    de = i - 1;
                                    break;
                                } else if (textString.charAt(i) == '\n') {
                                    de = i;
                                    break;
                                }
                            }


                            Log.d("onTextChange", "ds=" + ds + ", de=" + de);

                            // With the cursor right before a diamond, the left scan finds it at p
                            // (ds = p+1) and the right scan gives de = p-1. Clamping makes ds ==
                            // de, which is treated as an empty field.
                            if (ds > de) {
                                de = ds;
                            }

                            if (ds == de) {
                                Log.d("onTextChange", "nothing to combine - empty field");
                            } else {

                                // update EXISTING field object
                                FieldObject[] f1 = text.getSpans(ds, de, FieldObject.class);
                                int front = -1;
                                // With one field left in range, the edit span moves onto it.
                                // States 3 and 5 keep the field's name; any other state gets the
                                // default name. State 3 is what a link-related suggestion sets.
                                if (f1.length == 1) {
                                    c_state = f1[0].getState();
                                    c_type = f1[0].getType();
                                    if (c_state == 5 || c_state == 3) {
                                        // don't reset name
                                        c_name = f1[0].getName();
                                    } else {
                                        c_name = getDefaultName();
                                    }
                                    if (c_type == 9) {
                                        currentLinkSource = f1[0].getLinkSource();
                                    } else {
                                        currentLinkSource = "";
                                    }

                                    text.setSpan(current_edit_object, text.getSpanStart(f1[0]), text.getSpanEnd(f1[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                                } else if (f1.length == 2) {    // front is the leaving field object.

                                    // With two fields, the one that starts and ends earlier is
                                    // removed. The later one is stretched over ds..de with the
                                    // merged text and keeps its own type and state.
                                    if (text.getSpanStart(f1[0]) < text.getSpanStart(f1[1]) && text.getSpanEnd(f1[0]) < text.getSpanEnd(f1[1])) {
                                        front = 0;
                                    } else if (text.getSpanStart(f1[0]) > text.getSpanStart(f1[1]) && text.getSpanEnd(f1[0]) > text.getSpanEnd(f1[1])) {
                                        front = 1;
                                    } else {
                                        Log.d("onTextChange", "deleting - just logging...");
                                    }
                                    int back = (front == 0 ? 1 : 0);
                                    text.removeSpan(f1[front]);

                                    c_state = f1[back].getState();
                                    c_type = f1[back].getType();

                                    if (c_state == 5 || c_state == 3) {
                                        // don't reset name
                                        c_name = f1[back].getName();
                                    } else {
                                        c_name = getDefaultName();
                                    }

                                    f1[back].setValue(textString.substring(ds, de));

                                    if (c_type == 9) {
                                        currentLinkSource = f1[back].getLinkSource();
                                    } else {
                                        currentLinkSource = "";
                                    }

                                    // Exclusive ends here, unlike the inclusive edit span set over
                                    // the same range next.
                                    text.setSpan(f1[back], ds, de, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    text.setSpan(current_edit_object, ds, de, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                                }
                            }
                        } else { // update the end

                            // The edit span goes to the field at the cursor, or, when a diamond
                            // was deleted, to the field just before it. Otherwise it becomes an
                            // empty edit span with default attributes.
                            FieldObject[] f1 = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class);
                            if(f1.length == 1) {
                                c_state = f1[0].getState();
                                c_type = f1[0].getType();
                                c_name = f1[0].getName();
                                if(c_type == 9) {
                                    currentLinkSource = f1[0].getLinkSource();
                                } else {
                                    currentLinkSource = "";
                                }
                                text.setSpan(current_edit_object, text.getSpanStart(f1[0]), text.getSpanEnd(f1[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            } else if(f1.length == 0 && mBodyText.getSelectionStart() != 0 && c.contains("\u25c6")) { // i.e. deleting a diamond
                                f1 = text.getSpans(mBodyText.getSelectionStart() - 1, mBodyText.getSelectionStart() - 1, FieldObject.class);
                                if(f1.length == 1) {
                                    c_state = f1[0].getState();
                                    c_type = f1[0].getType();
                                    c_name = f1[0].getName();
                                    if(c_type == 9) {
                                        currentLinkSource = f1[0].getLinkSource();
                                    } else {
                                        currentLinkSource = "";
                                    }
                                    text.setSpan(current_edit_object, text.getSpanStart(f1[0]), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                } else {
                                    Log.d("onTextChange", "update field error - deleting last bullet");
                                }
                            } else if(f1.length == 0){
                                c_state = 0;
                                c_type = 0;
                                c_name = getDefaultName();
                                currentLinkSource = "";
                                text.setSpan(current_edit_object, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            }

                            // One fewer field now precedes the cursor; -1 means there is no hint.
                            if (currentHintFieldIndex != -1){
                                // means there is a current hint object
                                currentHintFieldIndex--;
                            }
                        }

                    }

                    // DELETING a complete return
                    if (c.equals("\n")) {
                        // Bounds of the merged line, taken before any span is removed.
                        int[] lineBound = getLineBound(mBodyText.getSelectionStart());
                        // The deleted line's item loses its span and its format count, and its id
                        // goes to deletedItems. The item of the line above is then matched again
                        // against all fields now on the merged line.
                        if (iobject_saved != null) {

                            Log.d("NoteEdit", "onTextChang: when deleting enter, iobject_saved.start=" + text.getSpanStart(iobject_saved) + ", end=" + text.getSpanEnd(iobject_saved));

                            Log.d("NoteEdit", "onTextChang: iobject_saved.getItemId=" + iobject_saved.getItemId());
                            for (int i = 0; i < db_itemFormats.size(); i++) {
                                if (db_itemFormats.get(i).getItemFormatId() == iobject_saved.getFormatiId()) {
                                    Log.d("NoteEdit", "actually find an if to delete");
                                    db_itemFormats.get(i).substractCount();
                                    if(db_itemFormats.get(i).getCount() == 0) {
                                        if (mostRecentFormatIndex>i) {
                                            mostRecentFormatIndex--;
                                        } else if (mostRecentFormatIndex==i) {
                                            mostRecentFormatIndex=0;
                                        }
                                        db_itemFormats.remove(i);
                                    }
                                    break;
                                }
                            }
                            deletedItems.add(iobject_saved.getItemId());
                            text.removeSpan(iobject_saved);

                            //combine the two lines and assign to the previous item object

                            //<-- not at the end of the text
                            if (mBodyText.getSelectionStart() != textString.length() && textString.charAt(mBodyText.getSelectionStart()) != '\n') {
                                // combine the two lines
                                Log.d("NoteEdit", "onTextChange: deleting return and combing two lines. new lineBound = " + lineBound[0] + ", " + lineBound[1]);
                                if (text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 1) {
                                    ItemObject item = text.getSpans(lineBound[0], lineBound[1], ItemObject.class)[0];
                                    FieldObject[] f1 = text.getSpans(lineBound[0], lineBound[1], FieldObject.class);
                                    item.setIndexOption(2);
                                    ItemFormat if_insert = new ItemFormat();
                                    for (int i = 0; i < f1.length; i++) {
                                        if_insert.addFormat(new FieldFormat(f1[i].getName(), f1[i].getType(), f1[i].getState(), f1[i].getLinkSource()));
                                    }

                                    // use the same logic for before and after return to update database (db_itemFormat and change itemId)
                                    boolean isExist = false;
                                    for (int i = 0; i < db_itemFormats.size(); i++) {
                                        if (db_itemFormats.get(i).getFormatArray().size() < if_insert.getFormatArray().size()) {
                                            boolean isInclude = true;
                                            for (int j = 0; j < db_itemFormats.get(i).getFormatArray().size(); j++) {
                                                if (!if_insert.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName())
                                                        || if_insert.getFormatArray().get(j).getType() != db_itemFormats.get(i).getFormatArray().get(j).getType()) {
                                                    isInclude = false;
                                                    break;
                                                }
                                            }
                                            if (isInclude) {
                                                for (int j = db_itemFormats.get(i).getFormatArray().size(); j < if_insert.getFormatArray().size(); j++) {
                                                    db_itemFormats.get(i).getFormatArray().add(if_insert.getFormatArray().get(j));
                                                }
                                                // set new itemFormatId to itemObject and insert the itemObject.
                                                item.setFormatId(db_itemFormats.get(i).getItemFormatId());

                                                db_itemFormats.get(i).addCount();

                                                // update mostRecentFormatIndex
                                                mostRecentFormatIndex = i;

                                                isExist = true;
                                                break;
                                            }
                                        } else {
                                            boolean isInclude = true;
                                            for (int j = 0; j < if_insert.getFormatArray().size(); j++) {
                                                if (!if_insert.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName())
                                                        || if_insert.getFormatArray().get(j).getType() != db_itemFormats.get(i).getFormatArray().get(j).getType()) {
                                                    isInclude = false;
                                                    break;
                                                }
                                            }
                                            if (isInclude) {
                                                // set new itemFormatId to itemObject and insert the itemObject.
                                                item.setFormatId(db_itemFormats.get(i).getItemFormatId());
                                                // update mostRecentFormatIndex
                                                mostRecentFormatIndex = i;

                                                db_itemFormats.get(i).addCount();

                                                isExist = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!isExist) {
                                        if_insert.addCount();
                                        // update mostRecentFormatIndex
                                        mostRecentFormatIndex = db_itemFormats.size();
                                        db_itemFormats.add(if_insert);
                                        item.setFormatId(if_insert.getItemFormatId());


                                    }
                                    text.setSpan(item, lineBound[0], lineBound[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                } else if(text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length==0){
                                    Log.d("NoteEdit", "onTextChanged: deleting a return and the front line has no item object - jumping within line occurs first");
                                    Log.d("NoteEdit", "onTextChanged: will update if it just to different line next");
                                } else {
                                    Log.e("NoteEdit", "onTextChanged: deleting a return but the front line has multiple item objects");
                                }
                            }
                        }
                        // iobject_saved now points at the merged line's item, or is null.
                        if (text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 0) {
                            iobject_saved = null;
                        } else if (text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 1) {
                            iobject_saved = text.getSpans(lineBound[0], lineBound[1], ItemObject.class)[0];
                        } else {
                            Log.e("NoteEdit", "onTextChanged: after deleting a return, there are multiple item objects in the line");
                        }
                    }

                    if (c.equals("\n")) {

                        // Removing a return brings two bullets together at the cursor. The one
                        // starting earlier survives and takes the other's end; a single bullet is
                        // made inclusive again, and a missing one is added.
                        BulletSpan[] b = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), BulletSpan.class);
                        if (b.length == 2) {
                            if (text.getSpanStart(b[0]) <= text.getSpanStart(b[1])) {
                                int temp = text.getSpanEnd(b[1]);
                                text.removeSpan(b[1]);
                                text.setSpan(b[0], text.getSpanStart(b[0]), temp, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            } else {
                                int temp = text.getSpanEnd(b[0]);
                                text.removeSpan(b[0]);
                                text.setSpan(b[1], text.getSpanStart(b[1]), temp, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            }
                        } else if (b.length == 1) {
                            text.setSpan(b[0], text.getSpanStart(b[0]), text.getSpanEnd(b[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else if (b.length == 0) {
                            BulletSpan bulletSpan = new BulletSpan(10, Color.parseColor("#FF681F"));

                            text.setSpan(bulletSpan, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            Log.d("onTextChange - delete", "inserting a bullet");
                        }

                        BulletSpan[] spans = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), BulletSpan.class);
                    }

                    // clear the related link info when a return is deleted
                    if(c.equals("\n")) {
                        relatedLinkInfo.clear();
                    }

                    if(c.equals("\n")) {
                        // Deleting a return rebuilds the hint; with nothing to show, the hint line
                        // is hidden.
                        showHint();
                        if(hintText == null) {
                            // no hint to be displayed: hide the hint line
                            hideHint();
                        } else {
                            // there is a hint to be displayed
                            c_state = hintObject.getFormatArray().get(0).getState();
                            c_type = hintObject.getFormatArray().get(0).getType();
                            c_name = hintObject.getFormatArray().get(0).getName();
                            if(c_type == 9) {
                                currentLinkSource = hintObject.getFormatArray().get(0).getLinkSource();
                            } else {
                                currentLinkSource = "";
                            }
                        }
                    }

                    // draw the little label_buttons over the edit field object when it's a diamond or return
                    if(c.contains("\u25c6") || c.equals("\n")) {
                        // recalculate the position and set new margin for the button_layout
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(getLabelX(mBodyText, text.getSpanStart(current_edit_object)), getLabelY(mBodyText, text.getSpanStart(current_edit_object)), 0, 0);
                        b_layout.setLayoutParams(params);
                    }
                }

                int[] lineBound = getLineBound(mBodyText.getSelectionStart());

                // A diamond was typed while a hint is shown: check that the hint still fits the
                // line, or look for another format that does.
                if(c.contains("\u25c6") && hintObject != null) {
                    currentHintFieldIndex = 0;
                    int i;
                    // Counts the diamonds between the line start and the cursor, which gives the
                    // index of the field the cursor is in. Example: "a ◆ b ◆ " with the cursor at
                    // the end gives 2.
                    for (i = mBodyText.getSelectionStart() - 1; i >= 0; i--) {
                        if (textString.charAt(i) == '\u25c6') currentHintFieldIndex++;
                        if (textString.charAt(i) == '\n') break;
                    }
                    // check if the current field is the last field type a diamond
                    int x = 1 - text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class).length;
                    FieldObject[] ff = text.getSpans(lineBound[0], lineBound[1], FieldObject.class);
                    Arrays.sort(ff, new CustomComparator());
                    ArrayList<FieldObject> fields = new ArrayList<FieldObject>(Arrays.asList(ff));
                    if(x==1) {
                        // insert a null object into the list
                        fields.add(currentHintFieldIndex, null);
                    }
                    boolean isCurrentHint = true;
                    // just setting a bool isCurrentHint in here
                    for (i = 0; i < fields.size() && i < hintObject.getFormatArray().size(); i++) {
                        // A format fits when every field other than the current one agrees in type
                        // and name at the same position. Positions beyond the shorter of the two
                        // are not checked.
                        if (i != currentHintFieldIndex &&
                                (hintObject.getFormatArray().get(i).getType() != fields.get(i).getType()
                                        || !hintObject.getFormatArray().get(i).getName().equals(fields.get(i).getName()))) {
                            isCurrentHint = false;
                            break;
                        }
                    }
                    if (!isCurrentHint) {
                        Log.d("NoteEdit", "onTextChange: type a diamond, is not the current hint! starting to find if there's any other hint that matches the item");
                        // Only formats that have a field at the current position are tried. The
                        // first one that fits replaces hintObject and supplies the c_ values;
                        // format counts are not changed here.
                        for (i = 0; i < db_itemFormats.size(); i++) {
                            // update the hintObject and c_xxxx
                            if (!db_itemFormats.get(i).getItemFormatId().equals(hintObject.getItemFormatId()))  {
                                // update the hintObject reference first and update the c_xxxx based on the currentHintFieldIndex
                                if (currentHintFieldIndex < db_itemFormats.get(i).getFormatArray().size()) {
                                    boolean isNewHint = true;
                                    for (int j = 0; j < fields.size() && j < db_itemFormats.get(i).getFormatArray().size(); j++) {
                                        if (j != currentHintFieldIndex && (db_itemFormats.get(i).getFormatArray().get(j).getType() != fields.get(j).getType()
                                                || !db_itemFormats.get(i).getFormatArray().get(j).getName().equals(fields.get(j).getName()))) {
                                            isNewHint = false;
                                            break;
                                        }
                                    }
                                    if (isNewHint) {
                                        Log.d("NoteEdit", "onTextChange: find a new hint object! update hint object and update c_xxxx based on the new hint");
                                        hintObject = db_itemFormats.get(i);
                                        c_state = hintObject.getFormatArray().get(currentHintFieldIndex).getState();
                                        c_type = hintObject.getFormatArray().get(currentHintFieldIndex).getType();
                                        c_name = hintObject.getFormatArray().get(currentHintFieldIndex).getName();
                                        if(c_type == 9) {
                                            currentLinkSource = hintObject.getFormatArray().get(currentHintFieldIndex).getLinkSource();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // The loop reaches the end only when nothing matched, because a break
                        // leaves i below the size.
                        if (i == db_itemFormats.size()) {
                            // didn't find any new hint object that matches the modified item
                            // c_xxxx remains the same
                            Log.d("NoteEdit", "onTextChange: didn't find any new hint object. c_xxxx remains the same. do nothing in here.");
                        }
                    } else { // type a diamond - is still the current hint object
                        // If the line has more diamonds than the hint has fields, the c_ values
                        // stay as they are.
                        if (currentHintFieldIndex < hintObject.getFormatArray().size()) {
                            Log.d("NoteEdit", "onTextChange: type a bullet, is still the current hint. update c_xxxx based on the current hint");
                            // do not call showHint()
                            // keep the hintObject reference, update c_xxxx only
                            c_state = hintObject.getFormatArray().get(currentHintFieldIndex).getState();
                            c_type = hintObject.getFormatArray().get(currentHintFieldIndex).getType();
                            c_name = hintObject.getFormatArray().get(currentHintFieldIndex).getName();
                            if(c_type == 9) {
                                currentLinkSource = hintObject.getFormatArray().get(currentHintFieldIndex).getLinkSource();
                            }
                        } else {
                            Log.d("NoteEdit", "onTextChange: type a diamond, is still the current hint object. doesn't update c_xxxx because the currentHintFieldIndex exceeds the hint object size.");
                        }
                    }
                } else if(c.contains("\u25c6") && text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 1){
                    // With no hint but an item on the line, the same check runs against the item's
                    // own format. On a mismatch, the item is pointed at the first other format
                    // that fits.
                    int currentField = 0;
                    int i;
                    for (i = mBodyText.getSelectionStart() - 1; i >= 0; i--) {
                        if (textString.charAt(i) == '\u25c6') currentField++;
                        if (textString.charAt(i) == '\n') break;
                    }
                    // check if the current field is the last field

                    int x = 1 - text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class).length;
                    Log.d("NoteEdit", "x="+x);
                    FieldObject[] ff = text.getSpans(lineBound[0], lineBound[1], FieldObject.class);
                    Arrays.sort(ff, new CustomComparator());
                    ArrayList<FieldObject> fields = new ArrayList<>(Arrays.asList(ff));
                    if(x==1) {
                        // insert a null object into the list
                        fields.add(currentField, null);
                    }

                    boolean isCurrentItemFormat = true;
                    // check if the current item format matches all the fields that are typed before the current field.
                    // if not, search for any item format.

                    int oldFormatIndex = -1;
                    ItemObject item = text.getSpans(lineBound[0], lineBound[1], ItemObject.class)[0];
                    for (i = 0; i < db_itemFormats.size(); i++) {
                        if (item.getFormatiId().equals(db_itemFormats.get(i).getItemFormatId())) {
                            oldFormatIndex = i;

                            // ---- ---- compare the item format and the fields
                            Log.d("NoteEdit", "oldFormatIndex="+i+", currentField="+currentField);
                            for (int j = 0; j < fields.size() && j < db_itemFormats.get(i).getFormatArray().size(); j++) {
                                if(j!=currentField) {
                                    Log.d("NoteEdit", "j="+j);
                                    Log.d("NoteEdit", "db_type and name: "+db_itemFormats.get(i).getFormatArray().get(j).getType()+", "+db_itemFormats.get(i).getFormatArray().get(j).getName());
                                    Log.d("NoteEdit", "self type and name: "+fields.get(j).getType()+", "+fields.get(j).getName());
                                    if (db_itemFormats.get(i).getFormatArray().get(j).getType() != fields.get(j).getType()
                                            || !db_itemFormats.get(i).getFormatArray().get(j).getName().equals(fields.get(j).getName())) {
                                        Log.d("NoteEdit", "set false");
                                        isCurrentItemFormat = false;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }

                    if(!isCurrentItemFormat) {
                        Log.d("NoteEdit", "onTextChange: type a diamond, is not the current itme format! searching for any other existing item format object that fit");
                        for (i = 0; i < db_itemFormats.size(); i++) {
                            // update iobject and c_xxxx
                            if ((!db_itemFormats.get(i).getItemFormatId().equals(item.getFormatiId()))) {
                                if (currentField < db_itemFormats.get(i).getFormatArray().size()) {
                                    boolean isNewItemFormat = true;
                                    Log.d("NoteEdit", "now compare format="+i+", currentField="+currentField);
                                    for (int j = 0; j < fields.size() && j < db_itemFormats.get(i).getFormatArray().size(); j++) {
                                        if(j!=currentField) {
                                            Log.d("NoteEdit", "j="+j);
                                            Log.d("NoteEdit", "db_type and name: "+db_itemFormats.get(i).getFormatArray().get(j).getType()+", "+db_itemFormats.get(i).getFormatArray().get(j).getName());
                                            Log.d("NoteEdit", "self type and name: "+fields.get(j).getType()+", "+fields.get(j).getName());
                                            if (db_itemFormats.get(i).getFormatArray().get(j).getType() != fields.get(j).getType()
                                                    || !db_itemFormats.get(i).getFormatArray().get(j).getName().equals(fields.get(j).getName())) {
                                                Log.d("NoteEdit", "set false");
                                                isNewItemFormat = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (isNewItemFormat) {
                                        Log.d("NoteEdit", "onTextChange: find a item format that matches the current item! update c_xxxx based on the new itemFormat");
                                        // update the item object and c_xxxx; counts are not changed here
                                        item.setFormatId(db_itemFormats.get(i).getItemFormatId());
                                        c_state = db_itemFormats.get(i).getFormatArray().get(currentField).getState();
                                        c_type = db_itemFormats.get(i).getFormatArray().get(currentField).getType();
                                        c_name = db_itemFormats.get(i).getFormatArray().get(currentField).getName();
                                        if(c_type == 9) {
                                            currentLinkSource = db_itemFormats.get(i).getFormatArray().get(currentField).getLinkSource();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (i == db_itemFormats.size()) {
                            // didn't find any new item format that matches the modified item
                            // c_xxxx remains the same
                            Log.d("NoteEdit", "onTextChange: didn't find any new hint object. c_xxxx remains the same. do nothing in here.");
                        }
                    } else {
                        // type a diamond - is still the current item format
                        // only update c_xxxx if the current field fits the current item format
                        if(oldFormatIndex != -1) {
                            // The c_ values come from the item's format only while the cursor's
                            // field index is inside that format.
                            if (currentField < db_itemFormats.get(oldFormatIndex).getFormatArray().size()) {
                                Log.d("NoteEdit", "onTextChange: type a diamond, is still the current item format object. update c_xxxx based on the item format object");
                                c_state = db_itemFormats.get(oldFormatIndex).getFormatArray().get(currentField).getState();
                                c_type = db_itemFormats.get(oldFormatIndex).getFormatArray().get(currentField).getType();
                                c_name = db_itemFormats.get(oldFormatIndex).getFormatArray().get(currentField).getName();
                                if (c_type == 9) {
                                    currentLinkSource = db_itemFormats.get(oldFormatIndex).getFormatArray().get(currentField).getLinkSource();
                                }
                            } else {
                                Log.d("NoteEdit", "onTextChange: type a diamond, is still the current item format object. doesn't update c_xxxx because the current field exceeds the item format.");
                            }
                        } else {
                            Log.e("NoteEdit", "onTextChange: failed to find the original item format item from db_itemFormat");
                        }
                    }
                } else {
                    Log.d("NoteEdit","onTextChange: error protection here in hint... no existing hint object and existing item, do nothing");
                }
                // this can handle when there is / isn't a hint
                if (c == null || (c != null && !c.equals("\n"))) {
                    // A typed or deleted return has already rebuilt the hint above.
                    updateHintText();
                }


                // data detection
                if(c != null && !c.equals(" ")) {
                    // Runs on the text of the edit span after every change except a single space.
                    dataDetector(textString.substring(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object)));
                }
                threadCount++;

                // --------- suggestion system: the four conditions here

                int pos = mBodyText.getSelectionStart();

                // A link under the cursor while a word is being suggested is only logged.
                if(text.getSpans(pos, pos, LinkObject.class).length!=0 && suggesterBegin != -1) {
                    Log.e("NoteEdit", "onTextChange: linkObject under cursor but suggesterBegin != -1");
                }

                // suggesterBegin restarts at the cursor when the cursor is at a word start: the
                // text is empty; the cursor is at the end right after a space, newline or diamond;
                // it is at 0 before one of those; or there is one on each side. Otherwise the
                // current word keeps its start. Example: "milk ◆ |" restarts at the cursor, while
                // "mi|lk" keeps the old start. The length tests come first, so every charAt here
                // is in range.
                if((textString.length() == 0) || (   (textString.length()>0 && pos==textString.length() && (textString.charAt(pos-1)==' '||textString.charAt(pos-1)=='\n'||textString.charAt(pos-1)=='\u25c6'))
                        || (pos==0 && (textString.charAt(pos)==' '||textString.charAt(pos)=='\n'||textString.charAt(pos)=='\u25c6')) ||
                        (pos>0 && pos<textString.length() && (textString.charAt(pos-1)==' '||textString.charAt(pos-1)=='\n'||textString.charAt(pos-1)=='\u25c6')
                                && (textString.charAt(pos)==' '||textString.charAt(pos)=='\n'||textString.charAt(pos)=='\u25c6'))))  {
                    // case 1: just started an empty list
                    // case 2: cursor before the string
                    // case 3: already typed sth
                    // case 4: current a line with contents but put cursor before a separator
                    suggesterBegin = pos;
                    Log.d("NoteEdit", "onTextChange: suggesterBegin changes to "+suggesterBegin+", clean suggestion bar to start over");
                } else {
                    // do not change the suggesterBegin
                    Log.d("NoteEdit", "onTextChange: suggesterBegin remains "+suggesterBegin);
                }

                // ---> if c contains a separator, update relatedLinkInfo
                if(c.contains("\u25c6") && text.getSpans(lineBound[0], lineBound[1], LinkObject.class).length > 0 && relatedLinkInfo.size()==0) {
                    // Filled only while empty for this line, from the last LinkObject returned for
                    // it.
                    LinkObject[] links = text.getSpans(lineBound[0], lineBound[1], LinkObject.class);
                    updateRelatedLinkInfo(links[links.length-1].getLinkURL(), links[links.length-1].getStartPos(), links[links.length-1].getEndPos());
                }



                // --------- calls the word suggestion system

                if(suggesterBegin != -1) {
                    // Suggestions run only while a word start is known.
                    wordSuggester();
                }

                // ------------ NF button

                check_buttons();

            }


        });



        // suggestion bar
        ac_bar = new RelativeLayout(this);

        // Suggestion bar: 20 buttons with ids 500..519, each followed by a "|" label with ids
        // 520..539, chained left to right with RIGHT_OF.
        HorizontalScrollView h=(HorizontalScrollView) findViewById(R.id.hv);
        h.addView(ac_bar,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        acbs = new SuggestionButton[20];
        Typeface face = Typeface.createFromAsset(getAssets(),"fonts/ComicSansMS.ttf");
        TextView[] l=new TextView[20];

        for(int i=0 ;i<acbs.length; i++)
        {
            acbs[i] = new SuggestionButton(this);
            l[i]=new TextView(this);

            RelativeLayout.LayoutParams lpb = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            lpb.addRule(RelativeLayout.CENTER_VERTICAL);
            //set the layout for button
            if(i==0) {

            }
            else
            {
                // place the button right of the previous separator label
                lpb.addRule(RelativeLayout.RIGHT_OF, (acbs[i-1].getId()+20));
            }


            // Button i sits right of label i-1, because its rule used acbs[i-1].getId()+20; for
            // example, button 3 goes right of label 522. The previous button's id was already set
            // in the last pass.
            acbs[i].setLayoutParams(lpb);
            // Ids are fixed at 500+i and 520+i, so the +20 offset always lands on a label.
            acbs[i].setId(500+i);


            //set the style of the suggestion button
            acbs[i].setBackgroundColor(Color.TRANSPARENT);
            acbs[i].setTextSize(14f);


            acbs[i].setTypeface(face);
            acbs[i].setTextColor(Color.WHITE);

            // minimum width keeps the buttons aligned when the text is short
            acbs[i].setMinimumWidth(50);
            acbs[i].setGravity(Gravity.CENTER);
            // Buttons and labels start hidden.
            acbs[i].setVisibility(EditText.GONE);

            if (i==0)
            {
                acbs[i].setPadding(8, 0, 15, 0);
            }
            else
                acbs[i].setPadding(15, 0, 15, 0);
            //add the buttons in to  the View Group with i
            ac_bar.addView(acbs[i]);

            // separator label after each button
            RelativeLayout.LayoutParams lpb1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            lpb1.addRule(RelativeLayout.CENTER_VERTICAL);
            lpb1.addRule(RelativeLayout.RIGHT_OF, (acbs[i].getId()));
            l[i].setLayoutParams(lpb1);
            l[i].setId(520+i);
            l[i].setBackgroundColor(Color.TRANSPARENT);
            l[i].setTextSize(14f);
            l[i].setTypeface(face);
            l[i].setTextColor(Color.WHITE);
            l[i].setText("|");
            l[i].setGravity(Gravity.CENTER);
            l[i].setVisibility(EditText.GONE);
            //add the line in to the layout
            ac_bar.addView(l[i]);

            // Looked up by id after adding; the bar is inside the content view, so this is the
            // button just added.
            final SuggestionButton temp=(SuggestionButton)findViewById(acbs[i].getId());

            //set the function for each suggestion button
            temp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    SuggestionButton b = (SuggestionButton) v;
                    // extraInfo is fields joined by "_spt_", and empty means a plain word. For the
                    // link type, s[0] is the link's start offset and s[1]_spt_s[2] (plus _spt_s[3]
                    // when there are four parts) is the URL. Example: "12_spt_x_spt_y" gives a
                    // link from 12 to the cursor with the URL "x_spt_y". For other types, text
                    // containing "LinkRelated" makes s[1] the field name and sets state 3.
                    String extraInfo = b.getExtraInfo();
                    if(!extraInfo.equals("")) {
                        // Set before inserting and cleared afterwards, so it is true only during
                        // the text changes the insert triggers.
                        skipLinkSuggester = true;
                    }
                    insertTextToEditView(v);

                    if(c_type == 9) {
                        Log.d("NoteEdit", "suggestionButton.onClick: button click when it's a type link. extraInfo="+extraInfo);
                        if(!extraInfo.equals("")) {
                            String[] s = extraInfo.split("_spt_");
                            String linkURL = s[1]+"_spt_"+s[2];
                            Log.d("NoteEdit","linkURLL="+linkURL);
                            if(s.length==4) {
                                linkURL += ("_spt_"+s[3]);
                            }
                            // The link runs from the offset in extraInfo to the cursor after
                            // insertion. Both the link and the underline are exclusive, so typing
                            // next to the link does not extend it.
                            LinkObject l = new LinkObject(linkURL, Integer.parseInt(s[0]), mBodyText.getSelectionStart());
                            text.setSpan(l, l.getStartPos(), l.getEndPos(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new UnderlineSpan(), l.getStartPos(), l.getEndPos(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            Log.d("NoteEdit","suggestionButton.onClick: Link object and underline inserted");
                            Log.d("NoteEdit","suggestionButton.onClick: l.linkURL="+l.getLinkURL());
                            // replace the previous link source
                            updateRelatedLinkInfo(l.getLinkURL(), l.getStartPos(), l.getEndPos());
                        } else {
                            Log.e("NoteEdit", "suggestionButton.onClick: Link object and underline did not insert");
                        }
                    } else { // fill in the state
                        if(!extraInfo.equals("") && extraInfo.contains("LinkRelated")) {
                            String[] s = extraInfo.split("_spt_");
                            c_name = s[1];
                            c_state = 3;

                            check_buttons();

                            Log.d("NoteEdit", "suggestionButton.onClick: Link related info inserted. c_name changed to "+s[1]+" and c_state changed to state_user_name");
                        } else {
                            Log.e("NoteEdit", "suggestionButton.onClick: Incorrect b.getExtraInfo="+b.getExtraInfo());
                        }
                    }

                    if(skipLinkSuggester) {
                        skipLinkSuggester = false;
                    }
                }
            });



            nfbutton = (ImageButton) findViewById(R.id.nfbutton);
            nfbutton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Diamond button: inserts a separator with one space on each side, reusing a
                    // space already next to the cursor. The insert fires onTextChanged
                    // synchronously, so the field split runs before the colour span is applied.
                    if(mBodyText.isFocused()) {
                        textString = text.toString();
                        // At offset 0 the colour span travels on the SpannableString; elsewhere it
                        // is set afterwards by offset. An empty text or a non-space at the cursor
                        // gets " ◆ "; a space at the cursor gets only " ◆".
                        if (mBodyText.getSelectionStart() == 0) {
                            if(mBodyText.getSelectionStart() == textString.length()) {
                                SpannableString s = new SpannableString(" \u25c6 ");

                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mBodyText.getText().insert(mBodyText.getSelectionStart(), s);
                            } else if(textString.charAt(mBodyText.getSelectionStart()) == ' '){
                                SpannableString s = new SpannableString(" \u25c6");

                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mBodyText.getText().insert(mBodyText.getSelectionStart(), s);
                            } else {
                                SpannableString s = new SpannableString(" \u25c6 ");

                                s.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mBodyText.getText().insert(mBodyText.getSelectionStart(), s);
                            }
                        } else if (mBodyText.getSelectionStart() == textString.length()) {
                            // At the end, a preceding space is reused. The cursor ends past the
                            // trailing space, so the diamond is at cursor - 2. Example: "ab " plus
                            // "◆ " leaves the cursor at 5 and the diamond at 3.
                            if(textString.charAt(mBodyText.getSelectionStart()-1) == ' ') {
                                mBodyText.getText().insert(mBodyText.getSelectionStart(), "\u25c6 ");
                            } else {
                                mBodyText.getText().insert(mBodyText.getSelectionStart(), " \u25c6 ");
                            }

                            text = (SpannableStringBuilder) mBodyText.getText();
                            text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), mBodyText.getSelectionStart() - 2, mBodyText.getSelectionStart() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            // In the middle, spaces are added only on the sides that lack one.
                            // Example: "ab|cd" gets " ◆ ", leaving the cursor at 5 and the diamond
                            // at 3 (cursor - 2). "ab |cd" gets "◆ " with the same result. "ab| cd"
                            // gets " ◆", putting the diamond directly before the cursor (cursor -
                            // 1).
                            String t = "";
                            if(textString.charAt(mBodyText.getSelectionStart()-1) != ' ')
                                t += " ";
                            t += "\u25c6";
                            if(textString.charAt(mBodyText.getSelectionStart()) != ' ')
                                t += " ";
                            mBodyText.getText().insert(mBodyText.getSelectionStart(), t);
                            text = (SpannableStringBuilder) mBodyText.getText();
                            if(t.charAt(t.length()-1) == ' ')
                                text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), mBodyText.getSelectionStart() - 2, mBodyText.getSelectionStart() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            else
                                text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), mBodyText.getSelectionStart() - 1, mBodyText.getSelectionStart(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            });

            nfbutton.bringToFront();

        }
    }
}
