/*
 * Edits one list as styled text in an Android activity: each line of the body is an item, fields
 * inside a line are divided by a diamond mark, and spans of FieldObject, ItemObject, BulletSpan
 * and LinkObject record that structure on the text. A TextWatcher, a click listener and a focus
 * listener keep those spans in step with each edit, and they share the state of the field being
 * typed through c_state, c_type, c_name, currentLinkSource and the current_edit_object span. Each
 * item is matched to an ItemFormat in db_itemFormats, whose counts and order drive the grey hint
 * line and the type and name labels. A bar of twenty suggestion buttons is refilled after changes
 * from earlier values, dictionaries, contacts, a Lucene index and plugins described in JSON.
 * saveState turns the spans into offset strings, stores the list and its items through dbProxy and
 * indexes the changed items.
 */
package zalbevik.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.db4o.ObjectSet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handlers below pass nothing to each other through arguments; they share instance fields
 * instead. Each one reloads text and textString from mBodyText, then reads and moves the
 * current_edit_object span and the c_ fields, so changing the order of steps in one handler
 * changes what the next handler finds.
 */
public class NoteEdit extends ZalbevikBaseActivity {
    /**
     * Joins the parts of SuggestionButton extra info and of LinkObject URLs, as in
     * "12_spt_People_spt_key". The methods below write and split the same text as the literal
     * "_spt_" instead of using this constant, so the constant and those literals have to stay
     * equal.
     */
    public static final String LINK_EXTRAINFO_SPLITER = "_spt_";
	/**
	 * Records who fixed the current field's labels. The Ok button of the type-and-name dialog
	 * moves STATE_NONE to STATE_USER_TYPE or STATE_USER_NAME, and either of those to
	 * STATE_USER_BOTH once the other label changes too. dataDetector leaves the type alone in
	 * STATE_USER_TYPE and STATE_USER_BOTH, and leaves the name alone in STATE_USER_NAME.
	 */
	protected static final int STATE_NONE=0, STATE_USER_NAME=3, STATE_USER_TYPE=4, STATE_USER_BOTH=5;
	/**
	 * State of the field being typed. updateField copies it into the FieldObject, and every
	 * FieldFormat built from a line copies it from the field.
	 */
	private int c_state=STATE_NONE;
	public static final String LOG_TAG = "NoteEdit";
	private static final String separator = "◆";
	/**
	 * Name label of the field being typed. Names that contain "Field " are treated as automatic
	 * and renumbered by position; any other name is kept as typed.
	 */
	private String c_name;
	private AlertDialog.Builder builder_type;
	/**
	 * Option menu ids, matched in onMenuItemSelected, so the two values must differ.
	 */
	private static final int CANCEL_ID = Menu.FIRST+1;
	private static final int SAVE_ID = Menu.FIRST;
	/**
	 * Type of the field being typed, one of the TYPE_ values. onPrepareDialog uses it directly as
	 * an index into a ten-entry array of type labels, so it must stay between 0 and 9.
	 */
	private int c_type;
	private Typeface face;
	/**
	 * Default type and state of a field, equal to the TYPE_TEXT and STATE_NONE that the reset
	 * paths below assign literally.
	 */
	protected static final int d_type = NoteEdit.TYPE_TEXT;
	protected static final int d_state = STATE_NONE;
	public static final String TIME_LOG = "TIME";
	/**
	 * The values 0 to 9 double as positions in the "Text" to "Link" label arrays of onCreateDialog
	 * and onPrepareDialog. The single-choice list stores the picked position as the new type, so
	 * these constants and those arrays can only be reordered together.
	 */
	protected static final int TYPE_TEXT=0;
    protected static final int TYPE_NUMBER=1;
    protected static final int TYPE_PHONE=2;
    protected static final int TYPE_ADDRESS=3;
    protected static final int TYPE_DATE=4;
    protected static final int TYPE_TIME=5;
    protected static final int TYPE_DATEANDTIME=6;
    protected static final int TYPE_WEBPAGE=7;
	protected static final int TYPE_EMAIL=8;
	/**
	 * A TYPE_LINK field carries a source in currentLinkSource and gets link suggestions and
	 * LinkObject spans. dataDetector never retypes it.
	 */
	protected static final int TYPE_LINK=9;
	/**
	 * Id passed to showDialog. onCreateDialog builds the dialog once for it, and onPrepareDialog
	 * refills it before each showing.
	 */
	private static final int DIALOG_TYPE_AND_NAME_ID = 0;
	private EditText mBodyText, mTitleText;
	private Context context;
	/**
	 * Builder reused for the "Link to..." list of sources each time Link is picked in the type
	 * list.
	 */
	private AlertDialog.Builder builder_linkSource;
	/**
	 * Caps the search hits that internalLinkSuggestor examines; the value equals the number of
	 * suggestion buttons.
	 */
	private static final int MAX_DOC_SHOWN = 20;
	/**
	 * relatedLinkInfoSuggester shows at most this many characters of a value and appends "..."
	 * after them, so a 25-character value shows its first 18 characters.
	 */
	private static final int MAX_SUGGESTION_WORD_SHOWN = 18;
	/**
	 * These source markers are tested elsewhere through equal string literals ("LinkRelated",
	 * "People", "Zalbevik"), not through these names.
	 */
	protected static final String LINK_RELATED = "LinkRelated";
	protected static final String LINK_SOURCE_PEOPLE = "People";
	protected static final String LINK_SOURCE_ZALBEVIK = "Zalbevik";
	/**
	 * updateRelatedLinkInfo fills it from the link chosen on the current line, and
	 * relatedLinkInfoSuggester reads it. It is cleared whenever the cursor jumps to another line
	 * and whenever a newline is typed or deleted, so its entries only apply on the line they came
	 * from.
	 */
	private HashMap<String, String> relatedLinkInfo;
	// Contain email, phone (if linking a person) or other possible information from plugins (e.g. title, ID, etc.)
	private CharacterStyle current_edit_object = new BackgroundColorSpan(Color.parseColor("#0000bfff"));
	/**
	 * Grey line drawn over the body. It shows the names of the fields still to be typed on an
	 * empty or partly typed line.
	 */
	private TextView mHintText;
	private RelativeLayout hintButtonLayout;
	private ImageButton hintRotate;
    /**
     * Offset where the word being suggested for starts, or -1 when no suggestions apply.
     * wordSuggester takes the word as the text from here to the cursor.
     */
    private int suggesterBegin;
	/**
	 * Goes up by one on each text change. pluginLinker stamps each plugin request with the value
	 * current at call time, and updateSuggestors drops any reply whose stamp is below the current
	 * value, so only the reply to the latest change fills the bar.
	 */
	private int threadCount;
	/**
	 * Empty for fields that are not links. For a link field it holds a plugin sourceName, the
	 * literal "People", or a list id string, which internalLinkSuggestor and onPrepareDialog parse
	 * with UUID.fromString.
	 */
	private String currentLinkSource="";
	/**
	 * The twenty suggestion buttons, with view ids 500 to 519. The "|" label after button i has id
	 * 520 + i. The suggesters reach both through findViewById, not through this array.
	 */
	private SuggestionButton[] acbs;
	private Button b_type, b_name;
	private RelativeLayout ac_bar, b_layout;
	/**
	 * Plugin that wordSuggester picks just before calling pluginLinker. The request thread and
	 * updateSuggestors read it later, so it names the source of the reply on show.
	 */
	private RESTConnector currentPlugin;
	private ArrayList<RESTConnector> plugins;
    /**
     * True while a suggestion carrying extra info is being inserted, so that the text change the
     * insertion causes does not restart link suggestion. The button's click handler resets it
     * afterwards.
     */
    private boolean skipLinkSuggester = false;
	/**
	 * Null for a list that has not been saved; saveState creates it, and later edits update it in
	 * place.
	 */
	private ListObject listObject;
	/**
	 * Each format keeps a count of the items that point to it. Every path below that moves an item
	 * between formats adds one to the new format, subtracts one from the old, and removes a format
	 * whose count reaches 0. The list comes from listObject.getFormatSuggestions(), and saveState
	 * hands it back through setFormatSuggestions.
	 */
	private ArrayList<ItemFormat> db_itemFormats;	//item formats kept locally
	/**
	 * Format whose field names the hint line shows, or null when no hint is active.
	 */
	private ItemFormat hintObject;
	/**
	 * Text of the hint as last built by showHint or updateHintText. Null means no hint, and the
	 * click and focus handlers test for it to choose between hint values and field values.
	 */
	private String hintText;
	/**
	 * Position within the hint of the field being typed: -1 with no hint, 0 right after showHint
	 * or blankHint, and otherwise the number of diamonds before the cursor on its line.
	 */
	private int currentHintFieldIndex=0;
	/**
	 * Position in db_itemFormats of the format on show. The rotate button steps it down by one and
	 * wraps from 0 to the last format.
	 */
	private int currentdbHintIndex=0;
	private ImageButton nfbutton;
	private MyApp app;
    /**
     * Item span on the cursor's line, recorded when the cursor arrives there. When a newline is
     * deleted the text has already changed, so onTextChanged uses this record to find the item
     * whose line merged away.
     */
    private ItemObject iobject_saved;
    /**
     * Ids of items whose lines were emptied or merged away. saveState deletes them from the
     * database and from the index.
     */
    private ArrayList<UUID> deletedItems;
    /**
     * True after a click or a focus change has moved the cursor with nothing typed since. While it
     * is set, the next jump or focus loss skips updateField and updateItem, because the field and
     * item already hold what is shown. Any text change clears it, and so does a label change made
     * in the dialog.
     */
    private boolean justJump = false;
	/**
	 * A Handler built without a looper binds to the thread that constructs the activity, so
	 * handleMessage runs there. The plugin request thread posts its result list here, with the
	 * request number in arg1 and the start of the replaced text in arg2.
	 */
	final Handler mHandlerPlugin = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.obj!=null){
	        	updateSuggestors(
	        	    		(ArrayList<HashMap<String, Object>>)msg.obj,
	        	    		msg.arg1,
	        	    		msg.arg2);
        	}
        }
    };
    /**
     * Receives the message that the waiting thread in populateFields sends once mBodyText has a
     * layout. It then runs the focus setup as if the body had just gained focus.
     */
    Handler mHandlerFocus = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
    		onFocusHandler(true);
        }
    };
    /**
     * Maps item ids and field ids to offset strings. saveState empties it and refills it for the
     * whole body, then stores it under the list id.
     */
    private ItemOffsets itemOffsets=null;
    /**
     * Index in db_itemFormats of the format matched most recently, which showHint offers first.
     * Each removal of a format at a lower index shifts it down by one, so it keeps pointing at the
     * same format.
     */
    private int mostRecentFormatIndex;
	// used when saving the list (merged as String)
	private SpannableStringBuilder text;
    /**
     * String copy of text, used for character tests. It is only as fresh as the last reload, so
     * code that inserts text reloads it before testing offsets past the insertion.
     */
    private String textString;
    /**
     * onBackPressed posts the save through this handler and then sends it a message, which calls
     * myBackKey to leave the screen.
     */
    Handler mHandlerBackKey = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	myBackKey();
        }
    };
	/**
	 * Returns the name of the runtime class, so a subclass reports its own name.
	 */
	@Override
	public String getChildActivityName() {
		return getClass().getName();
	}

    /**
     * Orders FieldObjects by where their spans end in text. The fields of one line do not overlap,
     * so sorting by end puts them left to right, and the code relies on that order when it matches
     * fields to format positions.
     */
    public class CustomComparator implements Comparator<FieldObject> {

        @Override
        public int compare(FieldObject f1, FieldObject f2) {
            // Fields ending at 5 and at 12 compare as -1, so the one ending at 5 comes first.
            // getSpanEnd gives -1 for a span that is not in text, so such a field sorts ahead of
            // all the others.
            return text.getSpanEnd(f1)==text.getSpanEnd(f2)? 0 : text.getSpanEnd(f1)>text.getSpanEnd(f2) ? 1:-1;
        }
    }

    /**
     * Builds the screen in a fixed order: view lookups, then plugins from the assets and from the
     * plugin directory, then the list through populateFields, then the listeners, and last the
     * suggestion bar. populateFields can start focus handling through a thread and mHandlerFocus,
     * so the fields that handling reads are set before it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // this is for HintRotate button
        currentHintFieldIndex = -1;
        hintObject = null;
        hintText = null;
        c_type=TYPE_TEXT;
        // Placeholder for the first field. Once the body has focus, getDefaultName replaces it
        // with the number that matches the cursor's position.
        c_name = new String ("Field 1");
        c_state = STATE_NONE;
        // The one typeface loaded here is applied to the title, the hint, the body, the name
        // label, and every suggestion button and separator.
        face = Typeface.createFromAsset(getAssets(),"fonts/ComicSansMS.ttf");
        // No suggestion word exists until the body text changes or gains focus.
        suggesterBegin = -1;
        relatedLinkInfo = new HashMap<String, String>();
        threadCount = 0;


        // The layout must be inflated before any findViewById below can find its views.
        setContentView(R.layout.note_edit);
        this.setTitle("Zalbevik v1");

        mTitleText = (EditText) findViewById(R.id.title);
        mHintText = (TextView) findViewById(R.id.hint_text);
        mBodyText = (EditText) findViewById(R.id.body);

        // set the typefaces
        mTitleText.setTypeface(face);
        mHintText.setTypeface(face);
        mBodyText.setTypeface(face);
        // Hint and body use the same spacing, so the hint, placed at coordinates taken from the
        // body's layout, keeps the body's line pitch.
        mHintText.setLineSpacing(5, 1.4f); // lineAdd, lineMult
        mHintText.setTextColor(Color.LTGRAY);
        mBodyText.setLineSpacing(5, 1.4f);

        deletedItems = new ArrayList<UUID>();
        // Starts with no list id; saveState sets it before storing the table.
        itemOffsets = new ItemOffsets(null, new Hashtable<String, String>());

        // Application object shared with other screens. It caches the open list's id, its items
        // and their offsets, and holds the last known latitude and longitude.
        app = (MyApp) getApplicationContext();

        // get the hintRotate RelativeLayout and Button
        hintRotate = (ImageButton) findViewById(R.id.hintRotate);
        hintButtonLayout = (RelativeLayout) findViewById(R.id.hintButton_layout);

        mostRecentFormatIndex = 0;

        b_layout=(RelativeLayout) findViewById(R.id.button_layout);
        b_type=(Button) findViewById(R.id.label_type);
        b_name=(Button) findViewById(R.id.label_name);
        b_name.setTypeface(face);
        // Both builders are kept and reused, and each time one of their dialogs is shown its items
        // and listener are set again.
        builder_type = new AlertDialog.Builder(this);
        builder_linkSource = new AlertDialog.Builder(this);



        // plugin system
        plugins = new ArrayList<RESTConnector>();

        // Read JSON from assets
        Log.d("NoteEdit", "=========START ADDING PLUGINS==========");
        Log.d("NoteEdit", "=========READ FROM ASSETS==========");

        String[] assetFiles;
        try {
            // Reads every file in the assets folder "plugin" as one JSON object and adds a
            // RESTConnector for each. A file that fails to parse is skipped, but an IOException
            // leaves the remaining assets unread. Lookups later take the first plugin whose
            // sourceName equals a source, so of two plugins with the same name the one loaded
            // first wins.
            assetFiles = getAssets().list("plugin");
            for(int i=0; i<assetFiles.length; i++) {
                BufferedReader readerPlugin = new BufferedReader(new InputStreamReader(getAssets().open("plugin/"+assetFiles[i])));

                Log.d("NoteEdit", "length="+assetFiles.length+", i="+i);

                String mLine = readerPlugin.readLine();
                String rawJSON = "";

                while (mLine != null) {
                    // The lines are joined with nothing between them, so "{\"a\":" and "1}" become
                    // "{\"a\":1}"; a string value broken across lines loses its line break.
                    rawJSON += mLine;
                    mLine = readerPlugin.readLine();
                }
                readerPlugin.close();

                try {
                    JSONObject obj = new JSONObject(rawJSON);
                    // The parsed object builds a RESTConnector, whose sourceName then names the
                    // source in the link dialog and in link keys.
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
            // Files come in listFiles order, which is not sorted, so the load order between
            // directory plugins is not fixed.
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
        // The extras "Id", "Status" and "ItemId" select the list, whether an item is being added
        // or edited, and which item. With no extras a blank, unsaved list is opened.
        if (extras != null) {
            String id = extras.getString("Id");
            String status = extras.getString("Status");
            String itemId = extras.getString("ItemId");
            populateFields(id, status, itemId);
        } else {
            populateFields(null, null, null);
        }

		// Rotates the hint backwards through db_itemFormats from the format shown, wrapping from 0
		// to the last. Arriving at mostRecentFormatIndex shows a blank hint with default labels,
		// and the next click shows the most recent format again. With three formats and
		// mostRecentFormatIndex 1, the clicks go from format 1 to 0, then 2, then blank, then 1.
		hintRotate.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(db_itemFormats.size() == 0) {
                    Log.e("NoteEdit", "hintRotate: no existing format, shouldn't come in");
				} else {
					if(currentdbHintIndex == -1 || hintObject == null) {
                        // hint currently not shown, show the hint
                        Log.d("NoteEdit", "hintRotateButton: reshow hint");
                        // With the hint back, the new line starts from the hint's first field, so
                        // the labels take that entry's state, type, name and link source.
                        showHint();
                        c_state = hintObject.getFormatArray().get(0).getState();
                        c_type = hintObject.getFormatArray().get(0).getType();
                        c_name = hintObject.getFormatArray().get(0).getName();
                        if(c_type == TYPE_LINK) {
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
							// On the blank hint the labels fall back to an unnamed text field with
							// no user choices.
							blankHint();
                            c_state = STATE_NONE;
                            c_type = TYPE_TEXT;
                            c_name = getDefaultName();
                            currentLinkSource = "";
						} else {
                            Log.d("NoteEdit", "hintRotateButton: rotate hint");
							hintObject = db_itemFormats.get(currentdbHintIndex);
							updateHintText();
                            c_state = hintObject.getFormatArray().get(0).getState();
                            c_type = hintObject.getFormatArray().get(0).getType();
                            c_name = hintObject.getFormatArray().get(0).getName();
                            if(c_type == TYPE_LINK) {
                                currentLinkSource = hintObject.getFormatArray().get(0).getLinkSource();
                            } else {
                                currentLinkSource = "";
                            }
						}
					}
					// Repaints the type and name labels from the c_ fields just set.
					check_buttons();
				}
			}
		});

        // Both labels open the same dialog, and onPrepareDialog fills it from the c_ fields each
        // time.
        b_type.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_TYPE_AND_NAME_ID);
            }
        });

        b_name.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_TYPE_AND_NAME_ID);
            }
        });

        // mBodyText listeners
        mBodyText.setOnFocusChangeListener(new OnFocusChangeListener(){
           // Gaining focus binds the edit span and labels to the cursor; losing it stores the
           // field and item being edited.
           public void onFocusChange(View v, boolean hasFocus) {
               Log.d("NoteEdit", "onFocus called");
               onFocusHandler(hasFocus);
           }
        });

        mBodyText.setOnClickListener(new OnClickListener() {
            // A click is handled as a cursor jump. The field just left is stored, and the edit
            // span and labels move to the field under the new cursor, or to a new empty field or
            // hint entry.
            public void onClick(View v) {
                // The click may follow edits made since the last handler ran, so the span
                // container and its string are reloaded first.
                text = (SpannableStringBuilder) mBodyText.getText();
                textString = text.toString();

                // Nothing is done while the edit span is detached (its start is -1) or while the
                // body is empty.
                if(text.getSpanStart(current_edit_object) > -1 && textString.length()>0) {
                    // The suggestions on show belonged to the old cursor place.
                    cleanSuggesters();
                    if (!justJump) {
                        // Stores the text under the edit span as a field, unless the cursor has
                        // only been moved since the last jump.
                        updateField(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object));
                    } else {
                        Log.d("NoteEdit", "mBodyText.onClickListener: justJump == true. updateField and updateItem will not be called.");
                    }


                    // The bounds of the line holding the edit span decide between a move inside
                    // that line and a jump to another line.
                    int[] lineBound = getLineBound(text.getSpanStart(current_edit_object));
                    // Same line: only the edit span and labels move, to the field at the new
                    // cursor.
                    if (mBodyText.getSelectionStart() >= lineBound[0] && mBodyText.getSelectionStart() <= lineBound[1]) {
                        FieldObject[] f = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class);
                        if (f.length == 1) {
                            // The edit span takes the field's bounds and is inclusive, so typing
                            // at either end of the field widens it.
                            text.setSpan(current_edit_object, text.getSpanStart(f[0]), text.getSpanEnd(f[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            c_state = f[0].getState();
                            c_type = f[0].getType();
                            // Automatic names are renumbered from the cursor's position through
                            // getDefaultName, so a field stored as "Field 1" that is now third on
                            // its line becomes "Field 3". A name the user typed is kept.
                            if (f[0].getName().contains("Field ")) {
                                c_name = getDefaultName();
                            } else {
                                c_name = f[0].getName();
                            }
                            if (c_type == TYPE_LINK) {
                                currentLinkSource = f[0].getLinkSource();
                            } else {
                                currentLinkSource = "";
                            }
                        } else if (f.length == 0) {
                            // No field touches the cursor. If the cursor stands on a diamond with
                            // a space before it ("milk |◆"), the field ending one place left is
                            // used; if it stands after a diamond with a space after it ("◆| 2"),
                            // the field starting one place right is used.
                            if (mBodyText.getSelectionStart() != textString.length() && mBodyText.getSelectionStart() != 0 &&
                                    textString.charAt(mBodyText.getSelectionStart()) == '\u25c6' && textString.charAt(mBodyText.getSelectionStart() - 1) == ' ') {
                                FieldObject[] f1 = text.getSpans(mBodyText.getSelectionStart() - 1, mBodyText.getSelectionStart() - 1, FieldObject.class);
                                if (f1.length == 1) {
                                    // The edit span runs from that field's start to the cursor,
                                    // taking in the space before the diamond.
                                    text.setSpan(current_edit_object, text.getSpanStart(f1[0]), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    c_state = f1[0].getState();
                                    c_type = f1[0].getType();
                                    if (f1[0].getName().contains("Field ")) {
                                        c_name = getDefaultName();
                                    } else {
                                        c_name = f1[0].getName();
                                    }
                                    if (c_type == TYPE_LINK) {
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
                                    // The edit span runs from the cursor to that field's end,
                                    // taking in the space after the diamond.
                                    text.setSpan(current_edit_object, mBodyText.getSelectionStart(), text.getSpanEnd(f1[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    c_state = f1[0].getState();
                                    c_type = f1[0].getType();
                                    if (f1[0].getName().contains("Field ")) {
                                        c_name = getDefaultName();
                                    } else {
                                        c_name = f1[0].getName();
                                    }
                                    if (c_type == TYPE_LINK) {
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
                            // Stores the item of the line left behind, whose bounds are still in
                            // lineBound, and matches its fields to a format.
                            updateItem(lineBound[0], lineBound[1]);
                        }

                        // auto bullet
                        updateBullet(lineBound[0], lineBound[1]);

                        // The three tests spot an empty line: cursor at 0 before a newline, cursor
                        // at the end right after a newline, or cursor between two newlines.
                        if ((mBodyText.getSelectionStart() == 0 && textString.charAt(mBodyText.getSelectionStart()) == '\n')
                                || (mBodyText.getSelectionStart() == textString.length() && textString.charAt(mBodyText.getSelectionStart() - 1) == '\n')
                                || (mBodyText.getSelectionStart() > 0 && mBodyText.getSelectionStart() < textString.length() && textString.charAt(mBodyText.getSelectionStart()) == '\n'
                                && textString.charAt(mBodyText.getSelectionStart() - 1) == '\n')) {
                            // empty line: make sure it has a bullet
                            BulletSpan[] b = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), BulletSpan.class);
                            if (b.length == 0) {
                                BulletSpan bulletSpan = new BulletSpan(10, Color.parseColor("#FF681F"));
                                // A zero-width INCLUSIVE_INCLUSIVE bullet grows with the text
                                // typed at that point, so the new line stays bulleted as it fills.
                                text.setSpan(bulletSpan, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                Log.d("NoteEdit", "mBodyText.onClickListener: inserting a bullet");
                            } else {
                                Log.e("NoteEdit", "mBodyText.onClickListener: Empty line but already has bullet");
                            }
                        } else {
                            BulletSpan[] b = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), BulletSpan.class);
                            if (b.length == 1) {
                                // updateBullet makes a bullet exclusive when its line is left, so
                                // setting the same bullet again with inclusive flags lets text
                                // typed at the line's edges fall inside it.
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
                                if (c_type == TYPE_LINK) {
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
                                        if (c_type == TYPE_LINK) {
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
                                        if (c_type == TYPE_LINK) {
                                            currentLinkSource = f1[0].getLinkSource();
                                        } else {
                                            currentLinkSource = "";
                                        }
                                    } else {
                                        Log.e("NoteEdit", "mBodyText.onClickListener: dot space error (when setting up c_xxxx)");
                                    }
                                } else {
                                    Log.e("NoteEdit", "mBodyText.onClickListener: unknown condition (when setting up c_xxxx)");
                                    // Fallback when nothing matched: an empty edit span at the
                                    // cursor with default labels.
                                    text.setSpan(current_edit_object, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    c_state = STATE_NONE;
                                    c_type = TYPE_TEXT;
                                    c_name = getDefaultName();
                                    currentLinkSource = "";
                                }
                            } else {
                                Log.e("NoteEdit", "mBodyText.onClickListener: muptiple field objects at the cursor");
                            }
                        } else { // there is a hint
                            // With a hint, the new field starts empty at the cursor and takes its
                            // labels from the hint entry at currentHintFieldIndex, which showHint
                            // has just set to 0.
                            text.setSpan(current_edit_object, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            if (currentHintFieldIndex != 0) {
                                Log.e("NoteEdit", "mBodyText.onClickListener: currentHintFieldIndex != 0 when a hint is first shown");
                            }
                            c_state = hintObject.getFormatArray().get(currentHintFieldIndex).getState();
                            c_type = hintObject.getFormatArray().get(currentHintFieldIndex).getType();
                            c_name = hintObject.getFormatArray().get(currentHintFieldIndex).getName();
                            if (c_type == TYPE_LINK) {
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
                    // The label buttons are placed at the edit span's start; getLabelX and
                    // getLabelY return -1 when the body has no layout yet.
                    params.setMargins(getLabelX(mBodyText, text.getSpanStart(current_edit_object)), getLabelY(mBodyText, text.getSpanStart(current_edit_object)), 0, 0);
                    b_layout.setLayoutParams(params);

                    check_buttons();

                    // ---> set up iobject_saved
                    lineBound = getLineBound(mBodyText.getSelectionStart());
                    // The bounds are taken again from the cursor, not from the edit span, since
                    // the span may have ended on another line. With more than one item span on the
                    // line, the earlier iobject_saved is left as it was.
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
            // Text of the last insertion or deletion. It lives across calls, so when a change
            // keeps the length the same, neither branch below sets it and it still holds the
            // previous change's text for the code after them.
            String c = new String();
            // The whole text just before the change, taken in beforeTextChanged, so that deleted
            // characters can be read back from it.
            String s_before = new String();

            public void afterTextChanged(Editable s) {

            }

            // onTextChanged only sees the new text, so the old text is kept here for the deletion
            // branch.
            public void beforeTextChanged(CharSequence s, int start, final int count, int after) {
                s_before = s.toString();
            }

            // Keeps the spans and labels in step with each change. It first pulls a cursor that
            // left the edit span back onto a field. Then it splits fields and lines on an inserted
            // diamond or newline, or joins them on a deleted one, with item formats matched and
            // counted. Last it re-fits the hint, retypes the field, moves the suggestion start and
            // refills the bar.
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                // The text and its string are reloaded because the change has just been applied.
                text = (SpannableStringBuilder) mBodyText.getText();
                textString = text.toString();

                // Any edit means the next jump or focus loss has to store the field and the item
                // again.
                justJump = false;

                // a safe place to handle the unexpected cursor
                if ((mBodyText.getSelectionStart() > text.getSpanEnd(current_edit_object)) || mBodyText.getSelectionStart() < text.getSpanStart(current_edit_object)) { // cursor shouldn't be out of current edit object
                    // Only a plain cursor is resynced; with a selection the span is left alone.
                    // The old range is saved as a field only if it holds no separator or newline.
                    // The edit span then moves onto the field under the cursor, or covers just the
                    // text of this change (from start to the cursor) with default attributes.
                    if (mBodyText.getSelectionStart() == mBodyText.getSelectionEnd()) {
                        Log.e("NoteEdit", "onTextChange: cursor not between current_edit_object, cursor=" + mBodyText.getSelectionStart()
                                + ", ceo_start=" + text.getSpanStart(current_edit_object) + ", ceo_end=" + text.getSpanEnd(current_edit_object));

                        if (!textString.substring(text.getSpanStart(current_edit_object),
                                text.getSpanEnd(current_edit_object)).contains("\u25c6")
                                && !textString.substring(text.getSpanStart(current_edit_object),
                                text.getSpanEnd(current_edit_object)).contains("\n")) {
                            updateField(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object));

                            // put ceo after updateField
                            FieldObject[] f = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class);
                            if (f.length == 1) {
                                Log.e("NoteEdit", "(cont.) fieldObject under cursor == 1, move ceo to the field object");
                                // The field is set again with inclusive flags, so further typing
                                // at its edges extends it together with the edit span.
                                text.setSpan(f[0], text.getSpanStart(f[0]), text.getSpanEnd(f[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                text.setSpan(current_edit_object, text.getSpanStart(f[0]), text.getSpanEnd(f[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                c_state = f[0].getState();
                                c_type = f[0].getType();
                                if (f[0].getName().contains("Field ")) {
                                    c_name = getDefaultName();
                                } else {
                                    c_name = f[0].getName();
                                }
                                if (c_type == TYPE_LINK) {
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

                                // start is the change's first offset, so the edit span covers the
                                // text just typed up to the cursor; typing "x" at 8, outside the
                                // span, gives a span 8..9.
                                text.setSpan(current_edit_object, start, mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                c_name = getDefaultName();
                                c_state = STATE_NONE;
                                c_type = TYPE_TEXT;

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
                        // The cursor now sits right after the inserted mark, so a field found here
                        // is one the mark was typed into; finding none means the mark ended the
                        // field being typed.
                        FieldObject[] f = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class);
                        // The edit span's text up to the mark (the cursor minus c.length())
                        // becomes a field with the current labels, and an empty edit span starts
                        // after the mark. Typing " ◆ " after "Milk" leaves the cursor at 7, so the
                        // field covers 0..4.
                        if (f.length == 0) {
                            // create a new fieldObject since this is a new field
                            updateField(text.getSpanStart(current_edit_object), mBodyText.getSelectionStart() - c.length());

                            // update the new current_edit_object
                            text.setSpan(current_edit_object, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            c_state = STATE_NONE;
                            c_type = TYPE_TEXT;
                            c_name = getDefaultName();


                        } else if (f.length == 1) { // separator is inserted in the middle of a field object - break up an old one and create a new one
                            // End of the split field, already moved by the insertion.
                            int span_end = text.getSpanEnd(f[0]);

                            // The part of the field left of the mark ends where the mark begins,
                            // so the field is looked up there.
                            FieldObject[] f1 = text.getSpans(mBodyText.getSelectionStart() - c.length(), mBodyText.getSelectionStart() - c.length(), FieldObject.class);
                            if (f1.length == 1) {
                                // The left part keeps the labels chosen while it was typed.
                                f1[0].setState(c_state);
                                f1[0].setName(c_name);
                                f1[0].setType(c_type);
                                if (c_type == TYPE_LINK) {
                                    f1[0].setLinkSource(currentLinkSource);
                                } else {
                                    f1[0].setLinkSource("");
                                }
                                f1[0].setValue(textString.substring(text.getSpanStart(f1[0]), mBodyText.getSelectionStart() - c.length()));

                                // SPAN_POINT_MARK is the same flag as SPAN_EXCLUSIVE_EXCLUSIVE, so
                                // text typed at either edge of the left part stays outside it.
                                text.setSpan(f1[0], text.getSpanStart(f1[0]), mBodyText.getSelectionStart() - c.length(), Spanned.SPAN_POINT_MARK);

                                // create a new fieldObject to the right of the current edit object
                                c_state = STATE_NONE;
                                c_type = TYPE_TEXT;
                                c_name = getDefaultName();

                                // The right part becomes a new field with default labels, from the
                                // cursor to the old end. Splitting a "Milkshake" field (0..9) with
                                // " ◆ " at 4 gives "Milk" at 0..4 and "shake" at 7..12, the
                                // field's end having grown with the insertion.
                                FieldObject t = new FieldObject();
                                t.setState(c_state);
                                t.setName(c_name);
                                t.setType(c_type);
                                t.setValue(textString.substring(mBodyText.getSelectionStart(), span_end));
                                if (c_type == TYPE_LINK) {
                                    t.setLinkSource(currentLinkSource);
                                } else {
                                    t.setLinkSource("");
                                }
                                text.setSpan(t,
                                        mBodyText.getSelectionStart(), span_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            } else {
                                // No field left of the separator: it was typed in front of a field
                                // (e.g. "Bread" and a return at the start of "Milk"), so the edit
                                // span's text before it becomes a field, as at the end of a field.
                                updateField(text.getSpanStart(current_edit_object), mBodyText.getSelectionStart() - c.length());
                                f = text.getSpans(mBodyText.getSelectionStart() - c.length(),
                                        mBodyText.getSelectionStart() - c.length(), FieldObject.class);
                                Log.e("NoteEdit", "onTextChanged: multiple field objects at comma/new line, f.length: "+f.length);
                                for(int i=0; i<f.length; i++) {
                                    Log.e("NoteEdit", "f["+i+"] Start: "+text.getSpanStart(f[i])+", end: "+text.getSpanEnd(f[i]));
                                }
                            }
                            // The edit span follows the right part of the split.
                            text.setSpan(current_edit_object, mBodyText.getSelectionStart(), span_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else if (f.length > 0) {
                            // Reached when two or more fields touch the cursor; only a log entry
                            // is made.
                            Log.e("NoteEdit", "onTextChange: multiple field objects " + "f[0]:" + f[0].getValue() + ", " + "f[1]:" + f[1].getValue());
                        }
                    }

                    // split the original list into smaller lists
                    if (c.equals("\n")) //pos is the position of return key
                    {
                        // Offset of the newline just typed. getLineBound, starting its scan on
                        // that newline, ends the line there, so lineBound is the line the return
                        // finished.
                        int pos = mBodyText.getSelectionStart() - c.length();

                        int[] lineBound = getLineBound(pos);

                        // Any item span already on that line.
                        ItemObject[] items = text.getSpans(lineBound[0], lineBound[1], ItemObject.class);

                        if (lineBound[0] < lineBound[1]) {
                            FieldObject[] fields = text.getSpans(lineBound[0], lineBound[1], FieldObject.class);

                            // sort the fields according to the character order of this line
                            Arrays.sort(fields, new CustomComparator());


                            // set the name
                            for (int i = 0; i < fields.length; i++) {
                                // Automatic names are renumbered by position: "Field 1", "Field 1"
                                // and "Qty" become "Field 1", "Field 2" and "Qty". Any name that
                                // contains "Field " counts as automatic here.
                                if (fields[i].getName().contains("Field ")) {
                                    fields[i].setName("Field " + (i + 1));
                                }
                            }


                            // No item on the line yet: the finished line gets a new item and a
                            // format built from its fields.
                            if (items.length == 0) { // create a new format and assign it to the current object.

                                if (fields.length > 0) {

                                    ItemFormat iformat = new ItemFormat();
                                    for (int i = 0; i < fields.length; i++) {
                                        iformat.addFormat(
                                                new FieldFormat(fields[i].getName(), fields[i].getType(), fields[i].getState(), fields[i].getLinkSource())
                                        );
                                    }
                                    ItemObject iobject;
                                    // An item in an unsaved list has no list id or title yet;
                                    // saveState fills both in.
                                    if (listObject == null) {
                                        iobject = new ItemObject(UUID.randomUUID(), null, null, null, null, myIndexer.LUCENE_INDEX_ADD);
                                    } else {
                                        iobject = new ItemObject(UUID.randomUUID(), null, listObject.getListId(), listObject.getTitle(), null, myIndexer.LUCENE_INDEX_ADD);
                                    }

                                    boolean isExist = false;
                                    // A stored format matches when names and types agree at each
                                    // position over the shorter of the two lists; states and link
                                    // sources are not compared, and the first match in list order
                                    // wins. A shorter stored format is extended with the line's
                                    // extra entries, so [Item, Qty] matched by a line [Item, Qty,
                                    // Price] becomes [Item, Qty, Price], while a line [Item]
                                    // reuses a longer stored format as it is.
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
                                    // No stored format matched, so the new one is appended and its
                                    // index is the list size before the add.
                                    if (!isExist) {
                                        iobject.setFormatId(iformat.getItemFormatId());
                                        iformat.addCount();
                                        mostRecentFormatIndex = db_itemFormats.size();
                                        db_itemFormats.add(iformat);
                                    }

                                    // The item span covers the line exactly and is exclusive, so
                                    // text typed at its edges stays outside until updateItem or
                                    // this handler sets the span again.
                                    text.setSpan(iobject, lineBound[0], lineBound[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    Log.d("onTextChanged", "Empty line - not storing anything");
                                }
                            } else if (items.length == 1) {

                                // if the line is not empty, find the old format index (to be substracted count by 1)
                                int oldFormatIndex = -1;
                                // The item's current format is found so that its count can move if
                                // the line now matches another format.
                                for (int i = 0; i < db_itemFormats.size(); i++) {
                                    if (db_itemFormats.get(i).getItemFormatId().equals(items[0].getFormatId())) {
                                        oldFormatIndex = i;
                                        break;
                                    }
                                }
                                if (oldFormatIndex == -1) {
                                    Log.e("NoteEdit", "onTextChanged: Can't find the item format in db_itemFormat for an existing item");
                                }

                                // Built from the line's fields in position order, since they were
                                // sorted above.
                                ItemFormat iformat_before = new ItemFormat();
                                for (int i = 0; i < fields.length; i++) {
                                    iformat_before.addFormat(
                                            new FieldFormat(fields[i].getName(), fields[i].getType(), fields[i].getState(), fields[i].getLinkSource())
                                    );
                                }

                                boolean isExist = false;
                                // Same matching rule as for a new item. When the match is the
                                // item's own format, no count changes.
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
                                            // Moving the item adds one to the new format and
                                            // subtracts one from the old. An old format left at 0
                                            // is removed, and mostRecentFormatIndex shifts down
                                            // when it sat after it: with formats [A, B, C] and the
                                            // item moving from A (count 1) to C, the index is set
                                            // to 2, A is removed, and it becomes 1, still pointing
                                            // at C.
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

                                // Nothing matched, so the line's own format is appended and the
                                // old format loses the item.
                                if (!isExist) {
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

                                // The item is marked so that saveState indexes and stores it
                                // again.
                                items[0].setIndexOption(myIndexer.LUCENE_INDEX_UPDATE);

                                // ---> add itemObject to the fieldObject after the return
                                int pos_after = mBodyText.getSelectionStart();  // since hitting a return will push the pos to pos+1 (cursor leads after return)
                                // Bounds of the line after the return, which holds whatever text
                                // stood after the cursor.
                                int[] nextLineBound = getLineBound(pos_after);
                                items = text.getSpans(nextLineBound[0], nextLineBound[1], ItemObject.class);
                                isExist = false;
                                fields = text.getSpans(nextLineBound[0], nextLineBound[1], FieldObject.class);
                                // The span of the item before the return was just set to end at
                                // the return, so text moved after it has no item. When that text
                                // holds fields it gets a new item, matched by the same rule.
                                if (items.length == 0) {
                                    if (fields.length > 0) {

                                        ItemObject iobject;
                                        if (listObject == null) {
                                            iobject = new ItemObject(UUID.randomUUID(), null, null, null, null, myIndexer.LUCENE_INDEX_ADD);
                                        } else {
                                            iobject = new ItemObject(UUID.randomUUID(), null, listObject.getListId(), listObject.getTitle(), null, myIndexer.LUCENE_INDEX_ADD);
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
                            // Return typed on a line whose text was cleared. Its item is dropped,
                            // its format loses a count and is removed at 0, and
                            // mostRecentFormatIndex falls back to 0 if it pointed at the removed
                            // format. The item id is queued so that saveState deletes it.
                            if (items.length == 1) {
                                Log.d("NoteEdit", "onTextChange: deleting stuffs in a line and type return. create an empty line");
                                for (int i = 0; i < db_itemFormats.size(); i++) {
                                    if (db_itemFormats.get(i).getItemFormatId().equals(items[0].getFormatId())) {
                                        Log.d("NoteEdit", "onTextChange: actually find an if to delete");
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
                                deletedItems.add(items[0].getItemId());
                                text.removeSpan(items[0]);
                            }
                        }

                        // ---> set up iobject_saved
                        if (text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), ItemObject.class).length == 0) {
                            // The lookup is at the cursor, now at the start of the new line, so
                            // iobject_saved names the new line's item, or null when it has none.
                            iobject_saved = null;
                        } else if (text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), ItemObject.class).length == 1) {
                            iobject_saved = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), ItemObject.class)[0];
                        } else {
                            Log.e("NoteEdit", "onTextChanged: iobject_saved error - typing return. cause: having more than one item object in the beginning of the line");
                        }
                    }

                    // bullet
                    if (c.equals("\n")) {
                        // The bullet of the line just finished was inclusive and now reaches the
                        // cursor. If one is found, it is cut back to that line's item, or removed
                        // when that line has no item.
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
                            BulletSpan bulletSpan = new BulletSpan(10, Color.parseColor("#FF681F"));

                            text.setSpan(bulletSpan, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            Log.d("onTextChange", "inserting a bullet");
                        } else {
                            Log.d("onTextChange", "multiple bulletSpan error");
                        }
                    }

                    // clear the related link info when a return is typed
                    if (c.equals("\n")) {
                        relatedLinkInfo.clear();

                    }

                    if(c.equals("\n")) {
                        // A hint for the new empty line sets the labels from its first entry; with
                        // no hint, the labels stay as they were set when the return ended the
                        // field.
                        showHint();
                        if(hintText == null) {
                            // no hint to be displayed

                        } else {
                            // there is a hint to be displayed
                            c_state = hintObject.getFormatArray().get(0).getState();
                            c_type = hintObject.getFormatArray().get(0).getType();
                            c_name = hintObject.getFormatArray().get(0).getName();
                            if(c_type == TYPE_LINK) {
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
                        // The edit span has moved, so the label buttons follow its start.
                        params.setMargins(getLabelX(mBodyText,text.getSpanStart(current_edit_object)), getLabelY(mBodyText,text.getSpanStart(current_edit_object)), 0, 0);
                        b_layout.setLayoutParams(params);
                    }

                } else if (s.length() < s_before.length()) { // text is deleted

                    // when deleting sth - the extra change will be in-between start and start+before

                    c = s_before.substring(start, start + before);

                    // when deleting a separator, set the current_edit_object to be the right field object (if it's after the deletion)

                    if(c.contains("\u25c6") || c.equals("\n")) {
                        // A deleted mark joins fields. Unless the cursor is at the end of the text
                        // or before a newline, the text between the nearest marks on either side
                        // becomes one field.
                        if(s.length() != mBodyText.getSelectionStart() &&
                                textString.charAt(mBodyText.getSelectionStart()) != '\n') {
                            int i;
                            int ds = 0; // ds is a pointer pointing to the start of the string (not include space)
                            int de = textString.length(); // de is a pointer pointing to the end of the string (not include space)
                            int p = mBodyText.getSelectionStart(); // store the cursor

                            // This scan checks the cursor's own character first and goes down to
                            // offset 0, so a body starting with a newline gives ds 1 on line 2.
                            for (i = p; i >= 0; i--) { // try to find the first left diamond
                                if (textString.charAt(i) == '\u25c6' ||
                                        textString.charAt(i) == '\n') {
                                    ds = i + 1;
                                    break;
                                }
                            }

                            // Deleting the diamond in "Milk ◆ shake" leaves "Milk  shake" with the
                            // cursor at 5. With no mark and no newline on either side, ds stays 0
                            // and de becomes 11, so 0..11 is joined.
                            for (i = p; i < textString.length(); i++) { // try to find first right diamond
                                if (textString.charAt(i) == '\u25c6') {
                                    // Stopping one place before a diamond leaves out the space in
                                    // front of it, so a diamond at 7 gives de 6.
                                    de = i - 1;
                                    break;
                                } else if (textString.charAt(i) == '\n') {
                                    de = i;
                                    break;
                                }
                            }


                            Log.d("onTextChange", "ds=" + ds + ", de=" + de);

                            // When the two scans cross, the field between them is empty, and equal
                            // bounds mean there is nothing to join.
                            if (ds > de) {
                                de = ds;
                            }

                            if (ds == de) {
                                Log.d("onTextChange", "nothing to combine - empty field");
                            } else {

                                // update EXISTING field object
                                FieldObject[] f1 = text.getSpans(ds, de, FieldObject.class);
                                int front = -1;
                                // One field in the range: the labels come from it, and its name is
                                // kept only when the user set it.
                                if (f1.length == 1) {
                                    c_state = f1[0].getState();
                                    c_type = f1[0].getType();
                                    if (c_state == STATE_USER_BOTH || c_state == STATE_USER_NAME) {
                                        // don't reset name
                                        c_name = f1[0].getName();
                                    } else {
                                        c_name = getDefaultName();
                                    }
                                    if (c_type == TYPE_LINK) {
                                        currentLinkSource = f1[0].getLinkSource();
                                    } else {
                                        currentLinkSource = "";
                                    }

                                    // The field may start after the cursor (an empty field's
                                    // separator was deleted), so the edit span reaches back to it.
                                    text.setSpan(current_edit_object, Math.min(p, text.getSpanStart(f1[0])), text.getSpanEnd(f1[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                                } else if (f1.length == 2) {    // front is the leaving field object.

                                    // With two fields, the one that starts and ends no later is
                                    // removed. The later one is stretched over ds..de with the
                                    // merged text and keeps its own type and state.
                                    if (text.getSpanStart(f1[0]) <= text.getSpanStart(f1[1]) && text.getSpanEnd(f1[0]) <= text.getSpanEnd(f1[1])) {
                                        front = 0;
                                    } else if (text.getSpanStart(f1[0]) >= text.getSpanStart(f1[1]) && text.getSpanEnd(f1[0]) >= text.getSpanEnd(f1[1])) {
                                        front = 1;
                                    } else {
                                        Log.d("onTextChange", "deleting - just logging...");
                                    }
                                    int back = (front == 0 ? 1 : 0);
                                    text.removeSpan(f1[front]);

                                    c_state = f1[back].getState();
                                    c_type = f1[back].getType();

                                    if (c_state == STATE_USER_BOTH || c_state == STATE_USER_NAME) {
                                        // don't reset name
                                        c_name = f1[back].getName();
                                    } else {
                                        c_name = getDefaultName();
                                    }

                                    // The field that survives takes the joined text as its value.
                                    f1[back].setValue(textString.substring(ds, de));

                                    if (c_type == TYPE_LINK) {
                                        currentLinkSource = f1[back].getLinkSource();
                                    } else {
                                        currentLinkSource = "";
                                    }

                                    // The surviving field is stretched over the joined range and
                                    // made exclusive; the edit span covers the same range, but
                                    // inclusively.
                                    text.setSpan(f1[back], ds, de, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    text.setSpan(current_edit_object, ds, de, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                                }
                            }
                        } else { // update the end

                            // Cursor at the end of the text or before a newline. The labels and
                            // the edit span move to the field at the cursor, or to the field
                            // ending one place left when a diamond was deleted, or else to an
                            // empty field with default labels. Names are taken as stored here, not
                            // renumbered.
                            FieldObject[] f1 = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class);
                            if(f1.length == 1) {
                                c_state = f1[0].getState();
                                c_type = f1[0].getType();
                                c_name = f1[0].getName();
                                if(c_type == TYPE_LINK) {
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
                                    if(c_type == TYPE_LINK) {
                                        currentLinkSource = f1[0].getLinkSource();
                                    } else {
                                        currentLinkSource = "";
                                    }
                                    text.setSpan(current_edit_object, text.getSpanStart(f1[0]), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                } else {
                                    Log.d("onTextChange", "update field error - deleting last bullet");
                                }
                            } else if(f1.length == 0){
                                c_state = STATE_NONE;
                                c_type = TYPE_TEXT;
                                c_name = getDefaultName();
                                currentLinkSource = "";
                                text.setSpan(current_edit_object, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            }

                            // A mark removed at the end of a line leaves one field fewer before
                            // the cursor.
                            if (currentHintFieldIndex != -1){
                                // means there is a current hint object
                                currentHintFieldIndex--;
                            }
                        }

                    }

                    // DELETING a complete return
                    if (c.equals("\n")) {
                        // Bounds of the joined line, found from the cursor where the newline was.
                        int[] lineBound = getLineBound(mBodyText.getSelectionStart());
                        // iobject_saved is the item recorded for the cursor's line before the
                        // delete. It is dropped: its format loses a count and is removed at 0, its
                        // span goes, and its id is queued for deletion.
                        if (iobject_saved != null) {

                            Log.d("NoteEdit", "onTextChang: when deleting enter, iobject_saved.start=" + text.getSpanStart(iobject_saved) + ", end=" + text.getSpanEnd(iobject_saved));

                            Log.d("NoteEdit", "onTextChang: iobject_saved.getItemId=" + iobject_saved.getItemId());
                            for (int i = 0; i < db_itemFormats.size(); i++) {
                                if (db_itemFormats.get(i).getItemFormatId().equals(iobject_saved.getFormatId())) {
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
                                // The item left on the joined line takes the joined fields and is
                                // matched to a format again.
                                if (text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 1) {
                                    ItemObject item = text.getSpans(lineBound[0], lineBound[1], ItemObject.class)[0];
                                    FieldObject[] f1 = text.getSpans(lineBound[0], lineBound[1], FieldObject.class);
                                    item.setIndexOption(myIndexer.LUCENE_INDEX_UPDATE);
                                    ItemFormat if_insert = new ItemFormat();
                                    for (int i = 0; i < f1.length; i++) {
                                        if_insert.addFormat(new FieldFormat(f1[i].getName(), f1[i].getType(), f1[i].getState(), f1[i].getLinkSource()));
                                    }

                                    // The item's own format is counted already; it is lowered once the
                                    // merged line has been matched.
                                    ItemFormat if_old = null;
                                    for (int i = 0; i < db_itemFormats.size(); i++) {
                                        if (db_itemFormats.get(i).getItemFormatId().equals(item.getFormatId()))
                                            if_old = db_itemFormats.get(i);
                                    }

                                    // use the same logic for before and after return to update database (db_itemFormat and change itemId)
                                    boolean isExist = false;
                                    // Same matching rule as when a line is split. If the match is
                                    // the item's own format, its count goes up here and down again
                                    // below, leaving it unchanged.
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
                                    if (if_old != null) {
                                        if_old.substractCount();
                                        if (if_old.getCount() == 0) {
                                            // The index is read before the removal, so a
                                            // mostRecentFormatIndex after the removed format
                                            // shifts down and keeps its target.
                                            if (mostRecentFormatIndex > db_itemFormats.indexOf(if_old))
                                                mostRecentFormatIndex--;
                                            db_itemFormats.remove(if_old);
                                        }
                                    }
                                    // The item span now covers the whole joined line.
                                    text.setSpan(item, lineBound[0], lineBound[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                } else if(text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length==0){
                                    Log.d("NoteEdit", "onTextChanged: deleting a return and the front line has no item object - jumping within line occurs first");
                                    Log.d("NoteEdit", "onTextChanged: will update if it just to different line next");
                                } else {
                                    Log.e("NoteEdit", "onTextChanged: deleting a return but the front line has multiple item objects");
                                }
                            }
                        }
                        // iobject_saved now names the item of the joined line, or null when it has
                        // none.
                        if (text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 0) {
                            iobject_saved = null;
                        } else if (text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 1) {
                            iobject_saved = text.getSpans(lineBound[0], lineBound[1], ItemObject.class)[0];
                        } else {
                            Log.e("NoteEdit", "onTextChanged: after deleting a return, there are multiple item objects in the line");
                        }
                    }

                    if (c.equals("\n")) {

                        BulletSpan[] b = text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), BulletSpan.class);
                        // Joining two lines can leave two bullets at the cursor. The one that
                        // starts first is kept and stretched to the other's end, so bullets 0..4
                        // and 4..8 become one bullet 0..8.
                        if (b.length == 2) {
                            if (text.getSpanStart(b[0]) <= text.getSpanStart(b[1])) {
                                int laterEnd = text.getSpanEnd(b[1]);
                                text.removeSpan(b[1]);
                                text.setSpan(b[0], text.getSpanStart(b[0]), laterEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            } else {
                                int laterEnd = text.getSpanEnd(b[0]);
                                text.removeSpan(b[0]);
                                text.setSpan(b[1], text.getSpanStart(b[1]), laterEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            }
                        } else if (b.length == 1) {
                            // A single bullet is made inclusive again, so typing on the joined
                            // line stays inside it.
                            text.setSpan(b[0], text.getSpanStart(b[0]), text.getSpanEnd(b[0]), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else if (b.length == 0) {
                            // A joined line with no bullet gets a zero-width one.
                            BulletSpan bulletSpan = new BulletSpan(10, Color.parseColor("#FF681F"));

                            text.setSpan(bulletSpan, mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            Log.d("onTextChange - delete", "inserting a bullet");
                        }

                    }

                    // clear the related link info when a return is deleted
                    if(c.equals("\n")) {
                        relatedLinkInfo.clear();
                    }

                    if(c.equals("\n")) {
                        // The hint is redone for the cursor's new line; showHint only offers one
                        // when that line is empty.
                        showHint();
                        if(hintText == null) {
                            // no hint to be displayed: hide the hint line
                            hideHint();
                        } else {
                            // there is a hint to be displayed
                            c_state = hintObject.getFormatArray().get(0).getState();
                            c_type = hintObject.getFormatArray().get(0).getType();
                            c_name = hintObject.getFormatArray().get(0).getName();
                            if(c_type == TYPE_LINK) {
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

                // Bounds of the line that now holds the cursor, used to collect its fields.
                int[] lineBound = getLineBound(mBodyText.getSelectionStart());

                if(c.contains("\u25c6") && hintObject != null) {
                    // The field index is the number of diamonds between the line start and the
                    // cursor, so "Bread ◆ 2 ◆ |" gives 2.
                    currentHintFieldIndex = 0;
                    int i;
                    for (i = mBodyText.getSelectionStart() - 1; i >= 0; i--) {
                        if (textString.charAt(i) == '\u25c6') currentHintFieldIndex++;
                        if (textString.charAt(i) == '\n') break;
                    }
                    // check if the current field is the last field type a diamond
                    int missingFields = 1 - text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class).length;
                    FieldObject[] ff = text.getSpans(lineBound[0], lineBound[1], FieldObject.class);
                    Arrays.sort(ff, new CustomComparator());
                    ArrayList<FieldObject> fields = new ArrayList<FieldObject>(Arrays.asList(ff));
                    // An empty field has no FieldObject, so after one ("a ◆ ◆ ") the index can
                    // pass the fields found; no field then follows the current one.
                    if(missingFields==1 && currentHintFieldIndex <= fields.size()) {
                        // insert a null object into the list
                        fields.add(currentHintFieldIndex, null);
                    }
                    // Checks each hint entry against the line's field at the same position,
                    // skipping the current position, up to the shorter of the two lists.
                    boolean isCurrentHint = true;
                    // just setting a bool isCurrentHint in here
                    for (i = 0; i < fields.size() && i < hintObject.getFormatArray().size(); i++) {
                        if (i != currentHintFieldIndex &&
                                (hintObject.getFormatArray().get(i).getType() != fields.get(i).getType()
                                        || !hintObject.getFormatArray().get(i).getName().equals(fields.get(i).getName()))) {
                            isCurrentHint = false;
                            break;
                        }
                    }
                    if (!isCurrentHint) {
                        Log.d("NoteEdit", "onTextChange: type a diamond, is not the current hint! starting to find if there's any other hint that matches the item");
                        // The hint no longer fits the typed fields. The first other format that
                        // fits them and has an entry at the current index becomes the hint, and
                        // the labels come from that entry.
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
                                        // currentLinkSource is only set for a link; check_buttons
                                        // at the end of this handler clears it for every other
                                        // type.
                                        if(c_type == TYPE_LINK) {
                                            currentLinkSource = hintObject.getFormatArray().get(currentHintFieldIndex).getLinkSource();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // The loop ran to the end without finding a match.
                        if (i == db_itemFormats.size()) {
                            // didn't find any new hint object that matches the modified item
                            // c_xxxx remains the same
                            Log.d("NoteEdit", "onTextChange: didn't find any new hint object. c_xxxx remains the same. do nothing in here.");
                        }
                    } else { // type a diamond - is still the current hint object
                        // The hint still fits, so the labels come from its entry at the current
                        // index when it has one.
                        if (currentHintFieldIndex < hintObject.getFormatArray().size()) {
                            Log.d("NoteEdit", "onTextChange: type a bullet, is still the current hint. update c_xxxx based on the current hint");
                            // do not call showHint()
                            // keep the hintObject reference, update c_xxxx only
                            c_state = hintObject.getFormatArray().get(currentHintFieldIndex).getState();
                            c_type = hintObject.getFormatArray().get(currentHintFieldIndex).getType();
                            c_name = hintObject.getFormatArray().get(currentHintFieldIndex).getName();
                            if(c_type == TYPE_LINK) {
                                currentLinkSource = hintObject.getFormatArray().get(currentHintFieldIndex).getLinkSource();
                            }
                        } else {
                            Log.d("NoteEdit", "onTextChange: type a diamond, is still the current hint object. doesn't update c_xxxx because the currentHintFieldIndex exceeds the hint object size.");
                        }
                    }
                } else if(c.contains("\u25c6") && text.getSpans(lineBound[0], lineBound[1], ItemObject.class).length == 1){
                    // Without a hint, the same search runs on the format of the item already on
                    // the line.
                    int currentField = 0;
                    int i;
                    for (i = mBodyText.getSelectionStart() - 1; i >= 0; i--) {
                        if (textString.charAt(i) == '\u25c6') currentField++;
                        if (textString.charAt(i) == '\n') break;
                    }
                    // check if the current field is the last field

                    int missingFields = 1 - text.getSpans(mBodyText.getSelectionStart(), mBodyText.getSelectionStart(), FieldObject.class).length;
                    Log.d("NoteEdit", "missingFields="+missingFields);
                    FieldObject[] ff = text.getSpans(lineBound[0], lineBound[1], FieldObject.class);
                    Arrays.sort(ff, new CustomComparator());
                    ArrayList<FieldObject> fields = new ArrayList<>(Arrays.asList(ff));
                    if(missingFields==1 && currentField <= fields.size()) {
                        // insert a null object into the list
                        fields.add(currentField, null);
                    }

                    boolean isCurrentItemFormat = true;
                    // check if the current item format matches all the fields that are typed before the current field.
                    // if not, search for any item format.

                    int oldFormatIndex = -1;
                    // The branch's condition guarantees exactly one item on this line.
                    ItemObject item = text.getSpans(lineBound[0], lineBound[1], ItemObject.class)[0];
                    for (i = 0; i < db_itemFormats.size(); i++) {
                        if (item.getFormatId().equals(db_itemFormats.get(i).getItemFormatId())) {
                            oldFormatIndex = i;

                            // ---- ---- compare the item format and the fields
                            Log.d("NoteEdit", "oldFormatIndex="+i+", currentField="+currentField);
                            // Compares the item's format with the typed fields in the same way as
                            // the hint check above, skipping the current field.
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
                        // The item's format no longer fits, so the item is pointed at the first
                        // other format that fits and has an entry at the current field.
                        for (i = 0; i < db_itemFormats.size(); i++) {
                            // update iobject and c_xxxx
                            if ((!db_itemFormats.get(i).getItemFormatId().equals(item.getFormatId()))) {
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
                                        if(c_type == TYPE_LINK) {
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
                            // The labels come from the item's own format at the current field,
                            // when the format reaches that far.
                            if (currentField < db_itemFormats.get(oldFormatIndex).getFormatArray().size()) {
                                Log.d("NoteEdit", "onTextChange: type a diamond, is still the current item format object. update c_xxxx based on the item format object");
                                c_state = db_itemFormats.get(oldFormatIndex).getFormatArray().get(currentField).getState();
                                c_type = db_itemFormats.get(oldFormatIndex).getFormatArray().get(currentField).getType();
                                c_name = db_itemFormats.get(oldFormatIndex).getFormatArray().get(currentField).getName();
                                if (c_type == TYPE_LINK) {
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
                    // After a newline the hint has just been drawn by showHint, so it is only
                    // refreshed for other changes.
                    updateHintText();
                }


                // data detection
                if(c != null && !c.equals(" ")) {
                    // Retypes and possibly renames the field from its text after every change,
                    // except a change that was exactly one space.
                    dataDetector(textString.substring(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object)));
                }
                // Marks a new change, so plugin replies to earlier changes are dropped.
                threadCount++;

                // --------- suggestion system: the four conditions here

                int pos = mBodyText.getSelectionStart();

                if(text.getSpans(pos, pos, LinkObject.class).length!=0 && suggesterBegin != -1) {
                    Log.e("NoteEdit", "onTextChange: linkObject under cursor but suggesterBegin != -1");
                }

                // A suggestion word starts here when the cursor sits at a boundary: in empty text,
                // at the end after a space, newline or diamond, at 0 before one, or between two.
                // Otherwise the old start is kept so the word keeps growing: typing "e" after
                // "Milk " keeps the start at 5, and the word is "e".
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
                    LinkObject[] links = text.getSpans(lineBound[0], lineBound[1], LinkObject.class);
                    updateRelatedLinkInfo(links[links.length-1].getLinkURL(), links[links.length-1].getStartPos(), links[links.length-1].getEndPos());
                }



                // --------- calls the word suggestion system

                if(suggesterBegin != -1) {
                    // Fills the suggestion bar, unless no word start is known.
                    wordSuggester();
                }

                // ------------ NF button

                check_buttons();

            }


        });



        // suggestion bar
        ac_bar = new RelativeLayout(this);

        // The suggestion bar sits inside a horizontal scroll view, so buttons past the screen
        // width can be scrolled to.
        HorizontalScrollView h=(HorizontalScrollView) findViewById(R.id.hv);
        h.addView(ac_bar,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        // Twenty buttons and twenty "|" labels, laid out as button, label, button, label. Button i
        // sits right of label i - 1, whose id is button i - 1's id plus 20: button 502 is right of
        // label 521, which is right of button 501.
        acbs = new SuggestionButton[20];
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


            acbs[i].setLayoutParams(lpb);
            // The suggesters find buttons by id 500 + count, so these ids have to stay 500 to 519.
            acbs[i].setId(500+i);


            //set the style of the suggestion button
            acbs[i].setBackgroundColor(Color.TRANSPARENT);
            acbs[i].setTextSize(14f);


            acbs[i].setTypeface(face);
            acbs[i].setTextColor(Color.WHITE);

            // minimum width keeps the buttons aligned when the text is short
            acbs[i].setMinimumWidth(50);
            acbs[i].setGravity(Gravity.CENTER);
            // Hidden until a suggester calls showSuggester for this slot.
            acbs[i].setVisibility(EditText.GONE);

            if (i==0)
            {
                // The first button gets less left padding than the others.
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
            // showSuggester and cleanSuggesters find the labels by id 520 + slot.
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

            //set the function for each suggestion button
            acbs[i].setOnClickListener(new OnClickListener() {

                // Link and related-info suggestions carry extra info, and for these, link
                // suggestion is held off while the text is inserted.
                @Override
                public void onClick(View v) {
                    SuggestionButton b = (SuggestionButton) v;
                    String extraInfo = b.getExtraInfo();
                    if(!extraInfo.equals("")) {
                        skipLinkSuggester = true;
                    }
                    // Replacing text fires onTextChanged during this call, so suggestions are
                    // rebuilt while skipLinkSuggester is still set.
                    insertTextToEditView(v);

                    if(c_type == TYPE_LINK) {
                        Log.d("NoteEdit", "suggestionButton.onClick: button click when it's a type link. extraInfo="+extraInfo);
                        if(!extraInfo.equals("")) {
                            // Link extra info has the form "start_spt_source_spt_id", optionally
                            // followed by "_spt_webpage", and the LinkObject URL keeps the source,
                            // the id and any web page. "12_spt_People_spt_key" gives the URL
                            // "People_spt_key" and a link that starts at 12.
                            String[] s = extraInfo.split("_spt_");
                            String linkURL = s[1]+"_spt_"+s[2];
                            Log.d("NoteEdit","linkURLL="+linkURL);
                            if(s.length==4) {
                                linkURL += ("_spt_"+s[3]);
                            }
                            // The link runs from the start of the replaced text to the cursor as
                            // it stands after the insertion, and an underline marks it.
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
                        // Related-info extra info has the form "LinkRelated_spt_fieldName". The
                        // field takes that name and STATE_USER_NAME, so dataDetector keeps the
                        // name.
                        if(!extraInfo.equals("") && extraInfo.contains("LinkRelated")) {
                            String[] s = extraInfo.split("_spt_");
                            c_name = s[1];
                            c_state = STATE_USER_NAME;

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



            // The field-mark button inserts a diamond at the cursor, adding spaces only where they
            // are missing, and colours the diamond. At the end of "Milk" it inserts " ◆ ", between
            // "Milk " and "eggs" it inserts "◆ ", and between "Milk" and " eggs" it inserts " ◆".
            // The insertion goes through onTextChanged like typed text.
            nfbutton = (ImageButton) findViewById(R.id.nfbutton);
            nfbutton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(mBodyText.isFocused()) {
                        // The string is reloaded from text to test the cursor's neighbours, so
                        // text must already be the body's current content.
                        textString = text.toString();
                        if (mBodyText.getSelectionStart() == 0) {
                            if(mBodyText.getSelectionStart() == textString.length()) {
                                SpannableString s = new SpannableString(" \u25c6 ");

                                // Index 1 of " ◆ " is the diamond, the only character coloured.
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
                            if(textString.charAt(mBodyText.getSelectionStart()-1) == ' ') {
                                mBodyText.getText().insert(mBodyText.getSelectionStart(), "\u25c6 ");
                            } else {
                                mBodyText.getText().insert(mBodyText.getSelectionStart(), " \u25c6 ");
                            }

                            text = (SpannableStringBuilder) mBodyText.getText();
                            // After the insertion the cursor is past the trailing space, so the
                            // diamond is two places back.
                            text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), mBodyText.getSelectionStart() - 2, mBodyText.getSelectionStart() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            String t = "";
                            if(textString.charAt(mBodyText.getSelectionStart()-1) != ' ')
                                t += " ";
                            t += "\u25c6";
                            if(textString.charAt(mBodyText.getSelectionStart()) != ' ')
                                t += " ";
                            mBodyText.getText().insert(mBodyText.getSelectionStart(), t);
                            text = (SpannableStringBuilder) mBodyText.getText();
                            // The diamond is two places back when a space follows it, and one
                            // place back otherwise.
                            if(t.charAt(t.length()-1) == ' ')
                                text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), mBodyText.getSelectionStart() - 2, mBodyText.getSelectionStart() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            else
                                text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), mBodyText.getSelectionStart() - 1, mBodyText.getSelectionStart(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            });

            // Keeps the button drawn above the views added to the layout.
            nfbutton.bringToFront();

        }
    }



    /**
     * Returns {start, end} of the line holding pos in textString, with end exclusive. end is the
     * first newline at or after pos, or the length; start follows the last newline before end. For
     * "ab\ncd", pos 3 gives {3, 5} and pos 2, the newline, gives {0, 2}, so a newline belongs to
     * the line it ends, and an empty line gives start equal to end. Callers must have reloaded
     * textString first.
     */
    private int[] getLineBound(int pos) {
        int[] lineBound = new int[2];
        int s = 0;
        int e = textString.length();

        for (int i = pos; i < textString.length(); i++){
            if(textString.charAt(i) == "\n".charAt(0)) {
                e = i;
                break;
            }
        }
        for (int i = e-1; i >= 0; i--) {
            if(textString.charAt(i)  == "\n".charAt(0)){
                s = i+1;
                break;
            }
        }

        if(s>e){
            Log.d("getLineBound","s>e error, s="+s+", e="+e);
        }

        lineBound[0]=s;
        lineBound[1]=e;

        return lineBound;

    }

    /**
     * Sets suggesterBegin from a cursor position: -1 for -1 or inside a LinkObject, the position
     * itself at a word boundary (tested as in onTextChanged), and -1 otherwise. Unlike
     * onTextChanged, a position inside a word clears the start, so after a jump suggestions only
     * resume at a boundary.
     */
    private void updateSuggesterBegin(int pos){

        if(pos == -1){
            suggesterBegin = -1;
        }else if(text.getSpans(pos,pos,LinkObject.class).length !=0){
            suggesterBegin = -1;
        }

        else if(textString.length() == 0
                || (textString.length() > 0 && pos == textString.length() && (textString.charAt(pos-1) == " ".charAt(0) || textString.charAt(pos-1) == "\n".charAt(0)|| textString.charAt(pos-1) == (char)9670))
                || (pos == 0 && (textString.charAt(pos) == " ".charAt(0) || textString.charAt(pos) == "\n".charAt(0) || textString.charAt(pos) ==(char)9670 ))
                || (pos>0 && pos <textString.length() && (textString.charAt(pos-1) == " ".charAt(0) || textString.charAt(pos-1) == "\n".charAt(0) || textString.charAt(pos-1) == (char)9670)
                    && (textString.charAt(pos) == " ".charAt(0) || textString.charAt(pos) == "\n".charAt(0) || textString.charAt(pos) == (char)9670))){
            suggesterBegin = pos;
        }else{
            suggesterBegin = -1;
        }

    }

    /**
     * Narrows or drops the bullet of a line being left. On a non-empty line its single bullet is
     * set over exactly start..end as exclusive; on an empty line its single bullet is removed.
     * Finding no bullet or several is only logged.
     */
    private void updateBullet(int start, int end){
        Log.d("updateBullet","start="+start+", end="+end);
        BulletSpan[] b = text.getSpans(start,end,BulletSpan.class);

        if(start<end) { //add
           if(b.length == 1) {
                Log.d("updateBullet", "bullet exclusive");
                text.setSpan(b[0], start, end,           Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                Log.d("updateBullet","no or multiple bulletSpan found ex = "+b.length);
            }

        }else if(start == end){//remove
            if(b.length == 1) {
                Log.d("updateBullet","bullet removed");
                text.removeSpan(b[0]);
            }else{
                Log.d("updateBullet","no or multiple bulletSpan found re = "+ b.length);
            }

        }else{
            Log.d("updateBullet","start > end");
        }


    }

        /**
         * Stores start..end of textString as one field with the current labels. With no field in
         * range a new FieldObject is made; the single one found is updated and set over the range
         * again; with several nothing changes. "Milk" at 0..4 with c_type TYPE_TEXT becomes a
         * field valued "Milk".
         */
        private void updateField(int start, int end){

            FieldObject[] f = text.getSpans(start, end, FieldObject.class);
            if (f.length == 0) { //no field object exist in range, add one
                FieldObject t = new FieldObject();
                t.setState(c_state);
                t.setType(c_type);
                t.setName(c_name);
                //save text string to value
                t.setValue(textString.substring(start, end));
                // Only a link field keeps a link source; all others store an empty one.
                if (c_type == TYPE_LINK) {
                    t.setLinkSource(currentLinkSource);
                } else {
                    t.setLinkSource("");
                }
                text.setSpan(t,start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (f.length == 1){ //exist one field object, update properties
                Log.d("NoteEdit","update field = "+f.length);
                f[0].setState(c_state);
                f[0].setType(c_type);
                f[0].setName(c_name);
                //save text string to value
                f[0].setValue(textString.substring(start, end));
                if(c_type == TYPE_LINK) {
                    f[0].setLinkSource(currentLinkSource);
                } else {
                    f[0].setLinkSource("");
                }
                text.setSpan(f[0], start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }else{//multiple field object, should not happen
                Log.d("updateField","muptiple field objects");
            }
        }

        /**
         * Brings the item of one line up to date from its fields. Automatic names are renumbered,
         * and the item's format is matched again by the rule used in onTextChanged, moving counts
         * when the match changes. A line with text but no item gets a new item and format, and an
         * empty line without an item is left alone.
         */
        private void updateItem(int start, int end){
            FieldObject[] fo = text.getSpans(start,end,FieldObject.class);

            Arrays.sort(fo,new CustomComparator());
            //reassign field names to make sure they are in the right order
            for(int i=0;i<fo.length;i++){
                if( fo[i].getName().contains("Field ")){
                    fo[i].setName("Field "+(i+1));
                }
            }

            Log.d("NoteEdit", "updateItem: start of updateItem, dbItemFOrmat.size: "+db_itemFormats.size());

            ItemObject[] items = text.getSpans(start,end,ItemObject.class);
            if(items.length ==1) {
                // LUCENE_INDEX_FINISH marks a stored and indexed item; switching it to UPDATE
                // makes saveState index and store it again.
                if(items[0].getIndexOption() == myIndexer.LUCENE_INDEX_FINISH){
                    items[0].setIndexOption(myIndexer.LUCENE_INDEX_UPDATE);
                }

                ItemFormat iformat = new ItemFormat();

                //copy field objects to itemFormat object
                for(int i =0; i<fo.length;i++){
                    iformat.addFormat(new FieldFormat(fo[i].getName(),fo[i].getType(),fo[i].getState(),fo[i].getLinkSource()));
                }


                //the original formatId
                int format_index = 0;
                // Finds the item's current format; format_index stays 0 when the format id is not
                // in db_itemFormats.
                for(int i =0; i<db_itemFormats.size(); i++){
                    if(db_itemFormats.get(i).getItemFormatId().equals(items[0].getFormatId())){
                        format_index = i;
                        Log.d("NoteEdit","updateItem: locate old format="+i);
                        break;
                    }
                }


                //whether a matching format exists
                boolean isExist = false;
                //check if its in the dbItemFormat, if yes, update the exist format, update format id, change counting
                for(int i =0; i<db_itemFormats.size(); i++){
                    // Stored format shorter than the line: it matches on its own length and is
                    // extended with the line's extra entries.
                    if(db_itemFormats.get(i).getFormatArray().size()<iformat.getFormatArray().size()){

                        boolean isInclude = true;
                        for(int j = 0; j<db_itemFormats.get(i).getFormatArray().size(); j++){
                            if( !( iformat.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName()) && iformat.getFormatArray().get(j).getType() == db_itemFormats.get(i).getFormatArray().get(j).getType())){
                                isInclude = false;
                                break;
                            }
                        }
                        //if full fieldFormat match, set isExist to true, update item's format id and update the itemforamt
                        if(isInclude){
                            isExist = true;

                            //copy extra elements from the itemFormatObject when the item length is greater than the item formatArray
                            for(int j =db_itemFormats.get(i).getFormatArray().size(); j< iformat.getFormatArray().size(); j++){
                                db_itemFormats.get(i).getFormatArray().add(iformat.getFormatArray().get(j));
                            }

                            mostRecentFormatIndex = i;
                            // When the match is not the item's current format, counts move, and an
                            // emptied format is removed, shifting mostRecentFormatIndex down if it
                            // sat after that format.
                            if(i!=format_index) {
                                Log.d("NoteEdit","updateItem: found a match format, updated the matched format and assign new format id to the item");
                                items[0].setFormatId((db_itemFormats.get(i).getItemFormatId()));
                                db_itemFormats.get(i).addCount();
                                //substract count in original format and remove the original format when the count reaches 0
                                db_itemFormats.get(format_index).substractCount();
                                if (db_itemFormats.get(format_index).getCount() == 0) {
                                    if (mostRecentFormatIndex > format_index){
                                        mostRecentFormatIndex--;
                                    }
                                    db_itemFormats.remove(format_index);
                                }
                            }else{
                                Log.d("NoteEdit","updateItem: found a match format (which is the original one), updated the matched format");
                            }
                            break;
                        }
                    }else{

                        //item format's length is large or equal to current format
                        boolean isInclude = true;
                        // Stored format as long as the line or longer: it matches on the line's
                        // length and is left unchanged.
                        for(int j = 0; j<iformat.getFormatArray().size(); j++){
                            if( !( iformat.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName()) && iformat.getFormatArray().get(j).getType() == db_itemFormats.get(i).getFormatArray().get(j).getType())){
                                isInclude = false;
                                break;
                            }
                        }
                        if(isInclude){
                            isExist = true;
                            items[0].setFormatId((db_itemFormats.get(i).getItemFormatId()));
                            mostRecentFormatIndex = i;
                            if(i!=format_index) {
                                Log.d("NoteEdit","updateItem: found a match format which is equal or longer than the item. assign new format id to the item");
                                items[0].setFormatId(db_itemFormats.get(i).getItemFormatId());
                                //update counting and remove original format when the count reaches 0
                                db_itemFormats.get(i).addCount();
                                db_itemFormats.get(format_index).substractCount();
                                if (db_itemFormats.get(format_index).getCount() == 0) {
                                    if (mostRecentFormatIndex > format_index){
                                        mostRecentFormatIndex--;
                                    }
                                    db_itemFormats.remove(format_index);
                                }
                            }else{
                                Log.d("NoteEdit","updateItem: found a match format (which is the original one), updated the matched format");
                            }
                            break;
                        }
                    }
                }

                //if not exist, add item format, update item's format id and release the original format
                if(!isExist){
                    //add count
                    iformat.addCount();
                    // The new format is appended, and mostRecentFormatIndex takes its index before
                    // the old format may be removed and shift it.
                    mostRecentFormatIndex = db_itemFormats.size();
                    db_itemFormats.add(iformat);
                    items[0].setFormatId(iformat.getItemFormatId());
                    //substract count
                    db_itemFormats.get(format_index).substractCount();
                    if (db_itemFormats.get(format_index).getCount() ==0){
                        if (mostRecentFormatIndex > format_index){
                            mostRecentFormatIndex--;
                        }
                        db_itemFormats.remove(format_index);
                    }
                }

                // The item span is set again to exactly the line, since while exclusive it does
                // not follow text typed at the line's edges.
                text.setSpan(items[0], start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            }else if(items.length == 0 && start != end){//no item span exist, but field exist, add item
                // No item span on a non-empty line: a new item is made, tied to the list when one
                // exists.
                ItemObject iobject;
                if(listObject == null) {
                    iobject = new ItemObject(UUID.randomUUID(), null, null, null, null, myIndexer.LUCENE_INDEX_ADD);
                }else{
                    iobject = new ItemObject(UUID.randomUUID(), null, listObject.getListId(), listObject.getTitle(), null, myIndexer.LUCENE_INDEX_ADD);
                }
                ItemFormat iformat = new ItemFormat();

                for(int i =0; i<fo.length;i++){
                    iformat.addFormat(new FieldFormat(fo[i].getName(),fo[i].getType(),fo[i].getState(),fo[i].getLinkSource()));
                }

                boolean isExist = false;
                for(int i =0; i<db_itemFormats.size(); i++){
                    if(db_itemFormats.get(i).getFormatArray().size()<iformat.getFormatArray().size()){
                        boolean isInclude = true;
                        for(int j = 0; j<db_itemFormats.get(i).getFormatArray().size(); j++){
                            if( !( iformat.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName()) && iformat.getFormatArray().get(j).getType() == db_itemFormats.get(i).getFormatArray().get(j).getType())){
                                isInclude = false;
                                break;
                            }
                        }

                        if(isInclude){
                            isExist = true;
                            //copy extra elements from the itemFormatObject when the item length is greater than the item formatArray
                            for(int j =db_itemFormats.get(i).getFormatArray().size(); j< iformat.getFormatArray().size(); j++){
                                db_itemFormats.get(i).getFormatArray().add(iformat.getFormatArray().get(j));
                            }
                            iobject.setFormatId(db_itemFormats.get(i).getItemFormatId());
                            //add count in the matched format
                            db_itemFormats.get(i).addCount();
                            mostRecentFormatIndex = i;
                            break;
                        }
                    }else{
                        boolean isInclude = true;
                        for(int j = 0; j<iformat.getFormatArray().size(); j++){
                            if( !( iformat.getFormatArray().get(j).getName().equals(db_itemFormats.get(i).getFormatArray().get(j).getName()) && iformat.getFormatArray().get(j).getType() == db_itemFormats.get(i).getFormatArray().get(j).getType())){
                                isInclude = false;
                                break;
                            }
                        }

                        if(isInclude){
                            isExist = true;
                            iobject.setFormatId(db_itemFormats.get(i).getItemFormatId());
                            //add count in the matched format
                            db_itemFormats.get(i).addCount();
                            mostRecentFormatIndex = i;
                            break;
                        }
                    }
                }


                //if not exist, add item format, update newly formated id and update item's format id
                if(!isExist){
                    iformat.addCount();
                    mostRecentFormatIndex = db_itemFormats.size();
                    db_itemFormats.add(iformat);
                    iobject.setFormatId(iformat.getItemFormatId());
                }

                text.setSpan(iobject,start,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }else if(items.length == 0 && start == end){ //empty line
                Log.d("NoteEdit","updateItems: empty line - items.length = 0 && start == end");
            }else{
                Log.e("NoteEdit", "updateItems: items.length=" + items.length + ", start=" + start + ", end=" + end);

            }
            Log.d("NoteEdit","end of UpdateIfem: db_itemFormat.size="+db_itemFormats.size());
        }


        /**
         * Offers ACDictionary.currentInfo entries whose start equals fieldString ignoring case,
         * filling buttons from slot count and returning the next free slot. Three entries insert
         * computed text: "current location" inserts "(lat, lng)" from the app's stored
         * coordinates, "today" the date as MM/dd/yyyy, and "current time" the time as HH:mm:ss.
         * Any other entry keeps the empty insert text that cleanSuggesters left.
         */
        private int currentInfoSuggestor(String fieldString, int count, int startPos){
        int i= 0;
        while(i < ACDictionary.currentInfo.length && count < 20){
            if( fieldString.length() <=  ACDictionary.currentInfo[i].length()
                    && fieldString.equalsIgnoreCase(ACDictionary.currentInfo[i].substring(0, fieldString.length()))){
                SuggestionButton temp = (SuggestionButton) findViewById(500+count);
                temp.setText(ACDictionary.currentInfo[i]);
                if(ACDictionary.currentInfo[i].equalsIgnoreCase("current location")){
                    temp.setInsertText("(" + app.appLat + ", " + app.appLng + ")");
                    temp.setReplace(true);
                }else if(ACDictionary.currentInfo[i].equalsIgnoreCase("today")){
                    // SimpleDateFormat formats with the device's default locale.
                    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    Date date = new Date();
                    temp.setInsertText(dateFormat.format(date));
                    temp.setReplace(true);
                }else if(ACDictionary.currentInfo[i].equalsIgnoreCase("current time")){
                    DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                    Date date = new Date();
                    temp.setInsertText(dateFormat.format(date));
                    temp.setReplace(true);
                }
                temp.setTextColor(Color.parseColor("#00bfff"));
                // All these replace the field's text from its start.
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }

            i++;
        }

        return count;
    }



    /**
     * When the field ends with a house number, one word and a space, such as "12 Main ", offers
     * every road name in ACDictionary.roadNames up to the free slots. The test does not depend on
     * i, so it matches for every name or for none. Each name replaces the text from startPos, the
     * word start, to the cursor.
     */
    private int addressSuggestor(String fieldString, int count, int startPos){

        int i = 0;
        while( i < ACDictionary.roadNames.length && count < 20){
            if( fieldString.matches("((.)*(\\s))*([0-9])+(\\s)([a-zA-Z])+(\\s)")){
                SuggestionButton  temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.roadNames[i]);
                temp.setInsertText(ACDictionary.roadNames[i]);
                temp.setReplace(true);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }

            i++;
        }

        return count;

    }



    /**
     * When the word is an hour, 1 to 12 or 0 to 23, offers ACDictionary.symbols[0] and then every
     * ACDictionary.time entry, all appended at the cursor without replacing. "9" matches; "24"
     * matches neither pattern.
     */
    private int timeSuggestor(String word, int count, int startPos){

        if(count < 20){
            if(word.matches("(1[012]|0?[1-9])")
                    || word.matches("([01]?[0-9]|2[0-3])")){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                // This button has no replace start set, which does not matter because it inserts
                // at the cursor.
                temp.setText("  " + ACDictionary.symbols[0] + "  ");
                temp.setInsertText(ACDictionary.symbols[0]);
                temp.setReplace(false);
                temp.setTextColor(Color.WHITE);
                showSuggester(count);
                count++;

                int i = 0;
                while(i < ACDictionary.time.length && count < 20){
                    SuggestionButton timeButton = (SuggestionButton) findViewById(count + 500);
                    timeButton.setText(" " + ACDictionary.time[i] + " ");
                    timeButton.setInsertText(ACDictionary.time[i]);
                    timeButton.setReplace(false);
                    timeButton.setTextColor(Color.WHITE);
                    timeButton.setReplaceStart(startPos);
                    showSuggester(count);
                    count++;

                    i++;
                }
            }
        }

        return count;
    }

    /**
     * Fills date suggestions in three groups. First, ACDictionary.symbols[1] when the word is a
     * day or month number or a day/month pair. Then date words and month names whose start equals
     * the word ignoring case, which replace it. Then year entries appended after a typed slash.
     * Returns the next free slot.
     */
    private int dateSuggestor(String word, int count, int startPos){

        if(count < 20){
            if(word.matches("(0?[1-9]|[12][0-9]|3[01])") || word.matches("(0?[1-9]|1[012])")
                    || word.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])")
                    || word.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])")){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText("  " + ACDictionary.symbols[1] + "  ");
                temp.setInsertText(ACDictionary.symbols[1]);
                temp.setReplace(false);
                temp.setTextColor(Color.WHITE);

                Log.d("NoteEdit","in data suggestor count="+count);
                showSuggester(count);
                count++;
            }
        }


        int i = 0;
        while(i < ACDictionary.date.length && count < 20){
            if( word.length() <= ACDictionary.date[i].length()
                    && word.equalsIgnoreCase(ACDictionary.date[i].substring(0, word.length()))){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.date[i]);
                temp.setInsertText(ACDictionary.date[i]);
                temp.setReplace(true);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }
            i++;
        }

        i=0;
        while(i < ACDictionary.month.length && count < 20){
            if( word.length() <= ACDictionary.month[i].length()
                    && word.equalsIgnoreCase(ACDictionary.month[i].substring(0, word.length()))){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.month[i]);
                temp.setInsertText(ACDictionary.month[i]);
                temp.setReplace(true);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }
            i++;
        }

        i = 0;
        while(i < ACDictionary.year.length && count < 20){
            // A word ending in a slash after a month, a day/month or a month/day gets every full
            // year offered for appending, so "3/" offers whole years.
            if(word.matches("(0?[1-9]|1[012])/") || word.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/")
                    || word.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/") ){
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.year[i]);
                temp.setInsertText(ACDictionary.year[i]);
                temp.setReplace(false);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }else if(word.matches("(0?[1-9]|1[012])/2(0|(01))?")
                    || word.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/2(0|(01))?")
                    || word.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/2(0|(01))?") ){
                // Here the word already ends with the first digits of a year after the slash.
                SuggestionButton temp = (SuggestionButton) findViewById(count + 500);
                temp.setText(ACDictionary.year[i]);
                String insertedText = ACDictionary.year[i];
                // Skips the word.length() - j - 1 characters of the year typed after the last
                // '/', at j. "3/20" gives 4 - 1 - 1 = 2, so "2013" inserts "13"; if the skip would
                // pass the year's length, the whole year is inserted.
                for(int j = word.length()-1; j >= 0; j--){
                    if(word.charAt(j) == '/'){
                        if(word.length() - j - 1 <= ACDictionary.year[i].length()){
                            insertedText = ACDictionary.year[i].substring(word.length() - j - 1,  ACDictionary.year[i].length());
                        }
                        break;
                    }
                }
                temp.setInsertText(insertedText);
                temp.setReplace(false);
                temp.setTextColor(Color.WHITE);
                temp.setReplaceStart(startPos);
                showSuggester(count);
                count++;
            }

            i++;
        }

        return count;

    }

    /**
     * Searches the Lucene index for items of the list named by currentLinkSource and fills buttons
     * with the hits whose first value starts with key, ignoring case. Each button shows the first
     * value and, when there is one, the second field's name and value; picking it replaces the
     * typed key with the first value.
     */
    private int internalLinkSuggestor(int count, String key, int startPos) {
        TopDocs docs;

        try {
            mySearcher searcher = new mySearcher();

        try {
            // currentLinkSource holds a list id string here, since wordSuggester calls this only
            // for sources that are neither a plugin nor "People".
            docs = searcher.performMultipleTermSearch(key, UUID.fromString(currentLinkSource));
            if (docs == null || docs.totalHits == 0) {
            	Log.d("searcher", "docs == null or hits == 0");
            	return count;
            }
            ScoreDoc[] hits = docs.scoreDocs;
            int docShown;
            // Hits examined are the free slots left against all hits, e.g. count 5 with 30 hits
            // examines 20 - 5 = 15; with 8 hits, all 8. Hits failing the prefix test still use
            // up one of these.
            if (docs.totalHits > MAX_DOC_SHOWN) {
                docShown = MAX_DOC_SHOWN - count;
            } else {
                docShown = Math.min(docs.totalHits, MAX_DOC_SHOWN - count);
            }
            for (int i = 0; i < docShown; i++) {
                Document d = searcher.doc(hits[i].doc);
                // The stored fields "__VALUES_" and "__NAMES_" hold the item's values and names
                // joined by "__|_"; the bar is escaped because split takes a regular expression.
                String[] values = d.get("__VALUES_").split("__\\|_");
                //case insensitive
                if (values[0].toLowerCase().startsWith(key.toLowerCase())) {

                    String[] names = d.get("__NAMES_").split("__\\|_");

                    String firstLine = values[0];
                    String secondLine = "";

                    if (secondLine.equals("")) {
                        if (values.length > 1) {
                            secondLine += names[1] + ": " + values[1];
                        }

                    }
                    SuggestionButton b = (SuggestionButton) findViewById(500 + count);
                    b.setText(firstLine + "\n" + secondLine);
                    b.setTextColor(Color.WHITE);
                    b.setReplace(true);
                    b.setInsertText(firstLine);
                    // Start position, the literal "Zalbevik" and the item UUID, joined by "_spt_".
                    b.setExtraInfo(startPos + "_spt_" + "Zalbevik" + "_spt_" + d.get("__itemUUID_"));
                    b.setReplaceStart(startPos);

                    showSuggester(count);

                    count++;


                }

            }
        } catch (ParseException e) {
            e.printStackTrace();
            return count;
        }
        } catch (IOException e) {
            // An index that cannot be opened or read leaves the bar as it was.
            e.printStackTrace();
            return count;
        }

        return count;
    }

	/**
	 * Queries contacts whose display name starts with the trimmed key, through the filter URI and
	 * a LIKE "key%" clause, adding one button per name until twenty are filled. Each button's
	 * extra info carries the start, "People" and the contact's lookup key; the button click turns
	 * it into a LinkObject, and updateRelatedLinkInfo resolves it to an email and a phone.
	 */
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

	/**
	 * Plugin search runs on a new thread. It calls the plugin's "Search" with a "Query term" entry
	 * and posts the result to mHandlerPlugin with the request number and the start. The count
	 * comes back unchanged, since the buttons are filled only when the reply arrives.
	 */
	private int pluginLinker(int count, String key, int startPos) {
		final int requestNumber = threadCount;
		
		// prepare parameters
		Map<String, String> l = new HashMap<String, String>();
		l.put("Query term", key);
		Thread t = new Thread() {
			public void run() {
				Message msg = mHandlerPlugin.obtainMessage();
				// currentPlugin is read when the thread runs, not when it was started.
				msg.obj = currentPlugin.api("Search", l);
				msg.arg1 = requestNumber;
				msg.arg2 = startPos;
				mHandlerPlugin.sendMessage(msg);
			}
		};
		t.start();

		return count;
	}

	/**
	 * Fills buttons from slot 0 with a plugin search reply, unless a newer change has been made
	 * since the request. Entries without a title are skipped, and the first empty entry ends the
	 * list. Extra info holds the start and the source, then, in this order of preference, id and
	 * web page, id alone, description, or title.
	 */
	private void updateSuggestors(ArrayList<HashMap<String, Object>> result,
			int requestNumber, int startPos) {

		// A reply stamped 7 that arrives after two more changes, when threadCount is 9, is
		// dropped.
		if (requestNumber < threadCount) {
			Log.d("NoteEdit",
					"updateNameUI: return since not the latest based on threadCount");
			return;
		}

		int count = 0; // available suggester counts
		// The count restarts at 0, so plugin results take the first buttons.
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
				// This form has four parts, so the button click keeps the web page as the
				// LinkObject's third part.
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
	
	/**
	 * Offers values already typed in the same field position of other items with the same format.
	 * The format is that of the item under the edit span, or else the hint's; with neither nothing
	 * is added. Values are trimmed, empty ones skipped and duplicates dropped, and an empty key
	 * shows them all. With the cursor after two diamonds, each item of that format offers its
	 * third field's value.
	 */
	private int previousValuesSuggestor(int count, String key, int startPos) {
		UUID formatId;
		if (text.getSpans(text.getSpanStart(current_edit_object),
				text.getSpanEnd(current_edit_object), ItemObject.class).length == 1) {
			formatId = text.getSpans(text.getSpanStart(current_edit_object),
					text.getSpanEnd(current_edit_object), ItemObject.class)[0]
					.getFormatId();
		} else if (hintObject != null) {
			formatId = hintObject.getItemFormatId();
		} else
			return count;

		int field = 0;
		for (int i = mBodyText.getSelectionStart() - 1; i >= 0; i--) {
			if (textString.charAt(i) == "\u25c6".charAt(0))
				field++;
			if (textString.charAt(i) == '\n')
				break;
		}

		ArrayList<String> s = new ArrayList<String>();
		// Scans every item in the body.
		ItemObject[] items = text.getSpans(0, textString.length(),
				ItemObject.class);
		for (int i = 0; i < items.length; i++) {
			FieldObject f[] = text.getSpans(text.getSpanStart(items[i]),
					text.getSpanEnd(items[i]), FieldObject.class);
			// Items with too few fields for this position are skipped.
			if (items[i].getFormatId().equals(formatId) && field < f.length) {
				Arrays.sort(f, new CustomComparator());
				if (f[field].getValue().trim().length() > 0)
					s.add(f[field].getValue().trim());
			}
		}

		// Use a HashSet to remove duplicate values from the list
		HashSet<String> hs = new HashSet<String>();
		// After passing through the HashSet, the values come out in the set's iteration order, not
		// in body order.
		hs.addAll(s);
		s.clear();
		s.addAll(hs);

		for (int i = 0; (i < s.size()) && count < 20; i++) {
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

	/**
	 * Offers the values loaded for the link on this line, filtered by the start of key ignoring
	 * case. Each button shows the value, cut to MAX_SUGGESTION_WORD_SHOWN characters plus "...",
	 * above its name. Picking one also sets the field's name to that key, through the
	 * "LinkRelated" extra info.
	 */
	private int relatedLinkInfoSuggester(String key, int count, int startPos) {
		Iterator<Map.Entry<String, String>> it = relatedLinkInfo.entrySet()
				.iterator();
		while (it.hasNext() && (count < 20)) {
			Map.Entry<String, String> pairs = it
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
				// A phone value of exactly 14 characters that starts with "(" is also matched on
				// its digits alone: "(212) 555-0100" gives "2125550100", so typing "212555" finds
				// it. The general test below runs too, so one value can give two buttons.
				String tempValue = fieldValue.substring(1, 4)
						+ fieldValue.substring(6, 9)
						+ fieldValue.substring(10, 14);

				if ((key.length() > 0) && tempValue.length() >= key.length()
						&& tempValue
								.toLowerCase(Locale.getDefault())
								.substring(0, key.length())
								.equals(key.toLowerCase(Locale.getDefault()))) {
					String showText = fieldValue;
					if (fieldValue.length() > MAX_SUGGESTION_WORD_SHOWN)
						showText = fieldValue.substring(0, MAX_SUGGESTION_WORD_SHOWN) + "...";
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

			// An empty key offers every value.
			if ((key.length() == 0)
					|| ((key.length() > 0)
							&& (fieldValue.length() >= key.length()) && fieldValue
							.toLowerCase(Locale.getDefault())
							.substring(0, key.length())
							.equals(key.toLowerCase(Locale.getDefault())))) {
				String showText = fieldValue;
				if (fieldValue.length() > MAX_SUGGESTION_WORD_SHOWN)
					showText = fieldValue.substring(0, MAX_SUGGESTION_WORD_SHOWN) + "...";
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
	 * Shows the button at slot count and its "|" label.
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
	 * Empties and hides all twenty buttons and labels. A replace start of -1 marks a button with
	 * no target, which insertTextToEditView refuses.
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

	/**
	 * Refills the suggestion bar for the cursor. In a link field it searches the chosen source
	 * with the text around the cursor and returns. Otherwise it offers related link values,
	 * earlier values, current info, road names, times and dates in that order, each source filling
	 * the slots the earlier ones left.
	 */
	private void wordSuggester() {
		// The word must start at or before the cursor.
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
		if ((c_type == TYPE_LINK)
				&& !(currentLinkSource.equals(""))
				&& text.getSpans(mBodyText.getSelectionStart(),
						mBodyText.getSelectionStart(), LinkObject.class).length == 0
				&& !skipLinkSuggester) {
			// The key is the edit span narrowed to the text between the nearest LinkObjects on
			// either side of the cursor: an edit span 10..30 with a link at 12..18 and the cursor
			// at 22 gives 18..30.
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
				// Leading spaces and other characters that are not letters are skipped; with no
				// letter before e, s reaches e and nothing is searched.
				s = i;
				if (Character.isLetter(textString.charAt(i)))
					break;
			}

			// A key needs at least one character.
			if (s < e) {
				String key = textString.substring(s, e);

				// link suggestor for plugins
				boolean isPlugin = false;
				// A plugin whose name equals the source is chosen ahead of "People" and list ids.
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
		// fs is the field start. fieldString is the whole field up to the cursor, while word is
		// only the part after suggesterBegin.
		int fs = text.getSpanStart(current_edit_object);
		String fieldString = textString.substring(fs,
				mBodyText.getSelectionStart());
		Log.d("NoteEdit", "word = " + word + ", fieldString = "
				+ fieldString);

		// Related values are offered only in fields that are not links, and only once a link on
		// the line has loaded them.
		if (c_type != TYPE_LINK
				&& relatedLinkInfo.size() > 0) {
			Log.d("NoteEdit", "c_type==" + c_type
					+ ", relatedLinkInfo.size==" + relatedLinkInfo.size());
			count = relatedLinkInfoSuggester(fieldString, count, fs);
		}

		count = previousValuesSuggestor(count, fieldString, fs);
		// Current info and road names need a non-empty field.
		if ((fieldString.length() != 0) && (word.length() >= 0)) {
			count = currentInfoSuggestor(fieldString, count, fs);
			count = addressSuggestor(fieldString, count, suggesterBegin);
		}
		// Times and dates need a non-empty word.
		if (word.length() > 0) {
			count = timeSuggestor(word, count, suggesterBegin);
			count = dateSuggestor(word, count, suggesterBegin);
		}
	}

	/**
	 * Loads the values related to a link key of the form "source_spt_id...". A plugin source is
	 * asked through the plugin's "Info" call on a thread, "People" gives the contact's email and
	 * phone, and "Zalbevik" gives the linked item's fields.
	 */
	private void updateRelatedLinkInfo(String key, int start, int end) {
		String[] s = key.split("_spt_");
		if (s.length < 2) {
			Log.e("NoteEdit",
					"updateRelatedLinkInfo: key length < 2 (missing either linkType or linkId. key length = "
							+ s.length);
		} else {
			// Values of an earlier link are dropped before the new ones load.
			this.relatedLinkInfo.clear();

			Log.d("NoteEdit", "key=" + key + ", s[0]=" + s[0]);

			boolean isPlugin = false;
			for (int i = 0; i < plugins.size(); i++) {
				Log.d("NoteEdit", "pluginName=" + plugins.get(i).sourceName);
				// Only the first plugin with this sourceName is asked.
				if (s[0].equals(plugins.get(i).sourceName)) {
					final int index = i;
					isPlugin = true;

					Map<String, String> l = new HashMap<String, String>();
					l.put("ID", s[1]);
					// Plugin info is fetched off the UI thread and fills relatedLinkInfo on it when
					// it arrives, so suggestions shown before then lack these values.
					Thread t = new Thread() {
						public void run() {
							ArrayList<HashMap<String, Object>> result = plugins
									.get(index).api("Info", l);
							// A null reply leaves relatedLinkInfo empty.
							if (result == null)
								return;
							// The reply goes into relatedLinkInfo and the link span on the UI thread,
							// which reads both.
							runOnUiThread(new Runnable() {
								public void run() {
									if (result.size() != 1) {
										Log.e("NoteEdit", "item api returns "
												+ result.size() + " cells");
									} else {
										HashMap<String, Object> m = result.get(0);
										Iterator<String> ite = m.keySet().iterator();
										while (ite.hasNext()) {
											String key = ite.next();
											String value = m.get(key) == null ? null : m.get(key).toString();
											if (value != null && value.length() > 0) {
												// A "web page" value also becomes the third part of
												// the link's URL, as in "src_spt_id_spt_page".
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
							});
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
					// The contact's _ID is found from the lookup key; when several rows come back
					// the last one is used.
					String Id = "";
					Log.d("NoteEdit", "address book retrived");
					String mSelectionClause = ContactsContract.Contacts.LOOKUP_KEY
							+ "=?";
					mCursor = getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI, null,
							mSelectionClause, param, null);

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
					// The keys "Email" and "Phone" are the names relatedLinkInfoSuggester shows,
					// and "Phone" in lower case is what its phone test checks for.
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
							// The linked item's first field is skipped; each of the others gives a
							// name-to-value pair.
							for (int i = 1; i < io.getFields().size(); i++) {
								relatedLinkInfo.put(
										io.getFields().get(i).getName(),
										io.getFields().get(i).getValue());
							}
						}
					} else
						Log.d("NoteEdit", "s1 = null");
				}
			}
		}
	}

	/**
	 * Retypes the current field from its text s and renames it where allowed. Link fields and
	 * fields whose type the user set are left alone. The tests run in the order web page, address,
	 * email, date and time, date, time, phone, number, with plain text last, so "12 Main Street"
	 * counts as an address before any later test is tried.
	 */
	public void dataDetector(String s) {
		if (c_type == TYPE_LINK)
			return;

		if ((s.length() > 0) && (c_state != STATE_USER_TYPE)
				&& (c_state != STATE_USER_BOTH)) {
			if (isWebpage(s)) {
				c_type = TYPE_WEBPAGE;

				// The default name is used only when the user has not named the field and no hint
				// entry names this position, that is, with no hint or with the cursor past the
				// hint's last entry.
				if (c_state != STATE_USER_NAME
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Website";
				}
			} else if (isAddress(s)) {
				c_type = TYPE_ADDRESS;

				if (c_state != STATE_USER_NAME
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Address";
				}
			} else if (isEmail(s)) {
				c_type = TYPE_EMAIL;

				if (c_state != STATE_USER_NAME
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Email";
				}
			} else if (isDateAndTime(s)) {
				Log.d("NoteEdit", "tested!");
				c_type = TYPE_DATEANDTIME;

				if (c_state != STATE_USER_NAME
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Date and time";
				}
			} else if (isDate(s)) {
				c_type = TYPE_DATE;

				if (c_state != STATE_USER_NAME
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Date";
				}
			} else if (isTime(s)) {
				c_type = TYPE_TIME;

				if (c_state != STATE_USER_NAME
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Time";
				}
			} else if (isPhone(s)) {
				c_type = TYPE_PHONE;

				if (c_state != STATE_USER_NAME
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Phone";
				}
			} else if (isNumeric(s)) {
				c_type = TYPE_NUMBER;

				if (c_state != STATE_USER_NAME
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = "Number";
				}
			} else {
				c_type = TYPE_TEXT;
				if (c_state != STATE_USER_NAME
						&& ((hintObject != null && currentHintFieldIndex >= hintObject
								.getFormatArray().size())
						|| hintObject == null)) {
					c_name = getDefaultName();
				}
			}
		}
	}

	public boolean isWebpage(String str) {
		return str
				.matches("(\\s)?(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|](\\s)?");
	}

	public boolean isEmail(String str) {
		return str.matches("(\\s)?[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@"
				+ "[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})(\\s)?");
	}
    
    
	public boolean isAddress(String s) {
		String[] type=ACDictionary.roadNames;
		for (int i = 0; i < type.length; i++) {
			// Matches a number, whitespace, text ending in whitespace (one or more words), then a
			// road name from ACDictionary.roadNames, with the road name matched case-insensitively.
			// For example, "12 Main Street" matches. Road names are spliced in unescaped, so they
			// are read as regex syntax.
			if(s.matches("((.)*(\\s)*)([0-9])+(\\s)((.)*(\\s))(?i)("+type[i]+")(.)*")){
				Log.d("isAddress","true");
				return true;
			}
		}
		return false;
	}
	/**
	 * Accepts month/day, a comma and an hour, the hour followed either by minutes with optional am
	 * or pm, or by am or pm alone; spaces around the comma are optional.
	 */
	public boolean isDateAndTime(String s) {
		Log.d("NoteEdit", "date and time: "+s);
		if(s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])(\\s)?,(\\s)?(1[012]|0?[1-9]):[0-5][0-9](\\s)?(?i)(am|pm)?(\\s)?")||
				s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])(\\s)?,(\\s)?(1[012]|0?[1-9])(\\s)?(?i)(am|pm)(\\s)?")){
			return true;
		}
		return false;
	}
	/**
	 * Accepts a 12-hour time with optional am or pm ("9:30 pm"), a 24-hour time ("23:15"), or an
	 * hour with am or pm ("7am"); am and pm are matched ignoring case.
	 */
	public boolean isTime(String s) {
		if(s.matches("(1[012]|0?[1-9]):[0-5][0-9](\\s)?(?i)(am|pm)?(\\s)?")||
				s.matches("([01]?[0-9]|2[0-3]):[0-5][0-9](\\s)?")||
				s.matches("(1[012]|0?[1-9])(\\s)?(?i)(am|pm)(\\s)?")){
			return true;
		}
		return false;
	}
	/**
	 * Accepts numeric dates with slashes in day/month or month/day order with a two- or four-digit
	 * year or none, month-day with dashes, year-month-day, month names or abbreviations with an
	 * optional day number, and weekday names. One whitespace character may follow. In the
	 * abbreviations "." matches any character.
	 */
	public boolean isDate(String s) {
		if(s.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/(\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/((19|20)\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])/(\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|1[012])/(0?[1-9]|[12][0-9]|3[01])(\\s)?")||
				s.matches("(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])-((19|20)\\d\\d)(\\s)?")||
				s.matches("(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])(\\s)?")||
				s.matches("(\\s)?((19|20)\\d\\d)-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])(\\s)?")||
				s.matches("((Jan.)|(Feb.)|(Mar.)|(Apr.)|(May)|(Jun.)|(Jul.)|(Aug.)|(Sep.)|(Oct.)|(Nov.)|(Dec.)|(January)|(February)|(March)|(April)|(June)|(July)|(August)|(September)|(October)|(November)|(December))(\\s)?")||
				s.matches("((Jan.)|(Feb.)|(Mar.)|(Apr.)|(May)|(Jun.)|(Jul.)|(Aug.)|(Sep.)|(Oct.)|(Nov.)|(Dec.)|(January)|(February)|(March)|(April)|(June)|(July)|(August)|(September)|(October)|(November)|(December))(\\s)(([1-3]?1(st)?)|([1-2]?2(nd)?)|([1-2]?3(rd)?)|([1-3]0(th)?)|([1-2]?[4-9](th)?))(\\s)?")||
				s.matches("((Mon.)|(Tue.)|(Wed.)|(Thu.)|(Fri.)|(Sat.)|(Sun.)|(Monday)|(Tuesday)|(Wednesday)|(Thursday)|(Friday)|(Saturday)|(Sunday))(\\s)?")){	
			return true;
		}		
		return false;
	}

	/**
	 * Accepts ten digits as a three-digit area code, optionally in parentheses, a three-digit
	 * exchange and four digits, with optional dots or dashes between. The area code and exchange
	 * must start with 2 to 9, so "(212) 555-0100" matches and "123-4567" does not.
	 */
	public boolean isPhone(String s){
		String regexStr = "(?:(?:(\\s*\\(?([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])\\s*)|([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]))\\)?\\s*(?:[.-]\\s*)?)([2-9]1[02-9]|[2-9][02-9]1|[2-9][02-9]{2})\\s*(?:[.-]\\s*)?([0-9]{4})(\\s)?";
		if(s.matches(regexStr)){
			return true;
		}
		return false;
	}
	/**
	 * Anything Double.parseDouble accepts counts, including "1e5", "NaN" and "Infinity", and also
	 * values with spaces around them, since parseDouble trims them.
	 */
	public boolean isNumeric(String s){  
	    try{  
	        Double.parseDouble(s);  
	    }catch(NumberFormatException nfe){  
	        return false;  
	    }  
	    return true;  
	}  
  
	
    /**
     * Builds the type-and-name dialog once; Android keeps it and calls onPrepareDialog before each
     * showing. The type button opens a list of the ten types, and picking Link opens a second list
     * of lists, "Android People" and plugins. Ok copies the dialog's temporary type, link source
     * and name into the c_ fields and, when the checkbox is ticked, into the format and every item
     * that uses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
 
        switch(id) {
        case DIALOG_TYPE_AND_NAME_ID: {
            AlertDialog.Builder builder;
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.popup_textbox, null);
            final DropDownButton b = ((DropDownButton) textEntryView.findViewById(R.id.type_dropdown_button));
            final AutoCompleteTextView t = ((AutoCompleteTextView) textEntryView.findViewById(R.id.name_textbox));
            final MyCheckBox c = (MyCheckBox)textEntryView.findViewById(R.id.chkFormat);

            
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Positions in this list equal the TYPE_ values, so the picked position is
                	// stored as the type.
                	CharSequence[] items = {"Text", "Number", "Phone", "Address", "Date", "Time", "Date and Time", "Website", "Email", "Link"};
                	builder_type.setSingleChoiceItems(items, b.getTempType(), new DialogInterface.OnClickListener() {   
                		public void onClick(DialogInterface dialog, int item) {
                    		int i;
                    		b.setTempType(item);
                    		if(item == TYPE_LINK){
                    			ObjectSet<ListObject> allList = dbProxy.fetchAllLists();
                    			// One row per list, then "Android People", then one row per
                    			// plugin: with 3 lists and 2 plugins, rows 0 to 2 are lists, 3 is
                    			// People, and 4 and 5 are plugins.
                    			String[] linkIds = new String[allList.size() + 1 + plugins.size()];
                    			String[] titles = new String[allList.size() + 1 + plugins.size()];
                    			int currentSource = -1;
                    			if(allList.size() > 0){
                    				for(i = 0; i < allList.size(); i++){
                    					ListObject l = allList.get(i);
                    					if(l.getTitle() == null || l.getTitle().equals("")){
                    						titles[i] = "(No title)";
                    					}else{
                    						titles[i] = l.getTitle();
                    					}
                    					linkIds[i] = l.getListId().toString();
                    					// Preselects the row matching the link source chosen so
                    					// far, or no row (-1).
                    					if(currentSource==-1 && b.getTempLinkSource().equals(linkIds[i])){
                    						currentSource = i;
                    					}
                    				}
                    			}
                    			titles[allList.size()] = "Android People";
                    			linkIds[allList.size()] = "People";
                    			if(currentSource==-1 && b.getTempLinkSource().equals(linkIds[allList.size()])){
                					currentSource = allList.size();
                				}
                    			for(i = 0; i < plugins.size(); i++){
                					titles[allList.size() + 1 + i] = plugins.get(i).sourceName;
                					linkIds[allList.size() + 1 + i] = plugins.get(i).sourceName;
	                				if(currentSource==-1 && b.getTempLinkSource().equals(linkIds[allList.size() + 1 + i])){
	                					currentSource = allList.size() + 1 + i;
	                				}
                    			}
                				builder_linkSource.setTitle("Link to...");
                				builder_linkSource.setSingleChoiceItems(titles, currentSource, new DialogInterface.OnClickListener() {
                					public void onClick(DialogInterface dialog, int item) {
                						//is link
                						b.setTempLinkSource(linkIds[item]);
                						b.setTempLinkName(titles[item]);
                						b.setText("Link: " + titles[item]);
                						// Compares references. The People row holds this same
                						// literal, which Java interns, so that row fails the test.
                						if(titles[item] != "Android People"){
                							boolean isPlugin = false;
                							for(int i = 0; i < plugins.size(); i++){
                								if(linkIds[item].equals(plugins.get(i).sourceName)){
                									// A plugin row proposes the plugin's description as
                									// the field name.
                									t.setText(plugins.get(i).sourceDes);
                									isPlugin = true;
                									break;
                								}
                							}
                							if(isPlugin == false){
		                						// A list row proposes the first field name of that
		                						// list's first format, or else the list's title.
		                						if(!allList.get(item).getFormatSuggestions().isEmpty())
		                							t.setText(allList.get(item).getFormatSuggestions().get(0).getFormatArray().get(0).getName());
		                						else
		                							t.setText(titles[item]);
                							}
                						} else{
                							//isPerson
                							t.setText("Name");
                						}
                				    	//update textview list
                				    	ArrayList<String> suggestions = new ArrayList<String>();
                				    	// The name box offers every field name used with the
                				    	// chosen type in any format, without duplicates.
                				    	for(int i = 0; i < NoteEdit.this.db_itemFormats.size(); i++){
                				    		for(int j = 0; j < NoteEdit.this.db_itemFormats.get(i).getFormatArray().size(); j++){
                				    			if(b.getTempType() == NoteEdit.this.db_itemFormats.get(i).getFormatArray().get(j).getType()){
                				    				suggestions.add(NoteEdit.this.db_itemFormats.get(i).getFormatArray().get(j).getName());
                				    			}
                				    		}
                				    	}
                				    	// remove duplicated names
                				    	HashSet hs = new HashSet();
                				    	hs.addAll(suggestions);
                				    	suggestions.clear();
                				    	suggestions.addAll(hs);
                				    	Log.d("NoteEdit", "fieldName suggestion="+suggestions+", size="+suggestions.size());
                				    	for(int i = 0; i < suggestions.size(); i++){
                				    		Log.d("NoteEdit", "fieldName suggestion " + i + ": "+suggestions.get(i));
                				    	}
                				    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.drop_down_item, suggestions);
                				    	t.setAdapter(adapter);
                     					// Closes the source list; the outer type list is closed at
                     					// the end of its own click.
                     					dialog.dismiss();
                					}
                				});
                				
                				// The source list cannot be cancelled, so a source is always
                				// picked once Link is chosen.
                				builder_linkSource.setCancelable(false);
                				Dialog d_linkSource = builder_linkSource.create();
                				d_linkSource.show();
                			}else{
		                    	// Other types show their label on the button and propose it as the
		                    	// field name.
		                    	b.setText(items[item]);
		                    	t.setText(items[item]);
                			}
                    		
                			if(item != TYPE_LINK){

		                    	//update textview list
		                    	ArrayList<String> suggestions = new ArrayList<String>();
		                    	for(i = 0; i < NoteEdit.this.db_itemFormats.size(); i++){
		                    		for(int j = 0; j < NoteEdit.this.db_itemFormats.get(i).getFormatArray().size(); j++){
		                    			if(b.getTempType() == NoteEdit.this.db_itemFormats.get(i).getFormatArray().get(j).getType()){
		                    				suggestions.add(NoteEdit.this.db_itemFormats.get(i).getFormatArray().get(j).getName());
		                    			}
		                    		}
		                    	}
		                    	// remove duplicated names
		                    	HashSet hs = new HashSet();
		                    	hs.addAll(suggestions);
		                    	suggestions.clear();
		                    	suggestions.addAll(hs);
		                    	Log.d("NoteEdit", "fieldName suggestion="+suggestions+", size="+suggestions.size());
		                    	for(i = 0; i < suggestions.size(); i++){
			            			Log.d("NoteEdit", "fieldName suggestion " + i + ": "+suggestions.get(i));
			            		}
		                    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.drop_down_item, suggestions);
		                    	t.setAdapter(adapter);
                			}
        					dialog.dismiss();
        				}
        			});
                	Dialog d = builder_type.create();
                	d.show();
                }
            });
            
            
            
            builder = new AlertDialog.Builder(this)
                .setView(textEntryView)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		boolean isModified = false;
                		// The type counts as changed when it differs, or when it stays Link but
                		// the source changed.
                		if(c_type != b.getTempType() || (c_type == b.getTempType() && c_type == TYPE_LINK && !currentLinkSource.equals(b.getTempLinkSource()))){
                			c_type = b.getTempType();
                			if(b.getTempType()==TYPE_LINK){
                				currentLinkSource = b.getTempLinkSource();
                			}else{
                				currentLinkSource = "";
                			}
	                		// Changing the type marks it as user-chosen: STATE_NONE becomes
	                		// STATE_USER_TYPE and STATE_USER_NAME becomes STATE_USER_BOTH.
	                		if(c_state == STATE_NONE)
	                			c_state = STATE_USER_TYPE;
	                		else if(c_state == STATE_USER_NAME)
	                			c_state = STATE_USER_BOTH;
	                		isModified = true;
                		}
                		// The name box text replaces the name when it differs, and the name is
                		// then marked as user-chosen.
                		if(!c_name.equals(((AutoCompleteTextView) textEntryView.findViewById(R.id.name_textbox)).getText().toString())){
                			c_name = ((AutoCompleteTextView) textEntryView.findViewById(R.id.name_textbox)).getText().toString();
                    		if(c_state == STATE_NONE)
                    			c_state = STATE_USER_NAME;
                    		else if(c_state == STATE_USER_TYPE)
                    			c_state = STATE_USER_BOTH;
	                		isModified = true;
                		}
                		if(isModified){
	                		// With the checkbox ticked, the new labels apply to the field at the
	                		// cursor's position in the hint format, in the stored format named by
	                		// the checkbox, and in every item of that format, whose index option
	                		// moves to UPDATE so that saveState stores it again.
	                		if(c.getVisibility() == MyCheckBox.VISIBLE && c.isChecked() == true){
    	                		// index of the field in the current line, counted by format marks
    	                		int field = 0;
    	                		// The position is the number of diamonds before the cursor on its
    	                		// line.
    	                		for(int i = mBodyText.getSelectionStart() - 1; i >= 0; i--){
    	                			if(textString.charAt(i) == "\u25c6".charAt(0)){
    	                				field++;
    	                			}
    								if(textString.charAt(i) == '\n'){
    									break;
    								}
    							}
    	                		if(hintObject != null){
    	                			hintObject.getFormatArray().get(field).setType(c_type);
    	                			if(c_type == TYPE_LINK){
    	                				hintObject.getFormatArray().get(field).setLinkSource(currentLinkSource);
    	                			}else{
    	                				hintObject.getFormatArray().get(field).setLinkSource("");
    	                			}
    	                			hintObject.getFormatArray().get(field).setName(c_name);
    	                		}
    	                		//change item format array
    	                		for(int i = 0; i < db_itemFormats.size(); i++){
    	                			if(db_itemFormats.get(i).getItemFormatId().equals(c.getCurrentItemFormatId())){
    	                				db_itemFormats.get(i).getFormatArray().get(field).setType(c_type);
    	                				if(c_type == TYPE_LINK){
    	                					db_itemFormats.get(i).getFormatArray().get(field).setLinkSource(currentLinkSource);
    	                				}else{
    	                					db_itemFormats.get(i).getFormatArray().get(field).setLinkSource("");
    	                				}
    	                				db_itemFormats.get(i).getFormatArray().get(field).setName(c_name);
    	                			}
    	                		}
	    	                	ItemObject[] items = text.getSpans(0, textString.length(), ItemObject.class);
	    	                	for(int i = 0; i < items.length; i++){
	    	                		if(items[i].getFormatId().equals(c.getCurrentItemFormatId())){
	    	                			FieldObject f = text.getSpans(text.getSpanStart(items[i]), text.getSpanEnd(items[i]), FieldObject.class)[field];
	    	                			f.setState(c_state);
	    	                			f.setType(c_type);
	    	                			if(c_type == TYPE_LINK){
	    	                				f.setLinkSource(currentLinkSource);
	    	                			}else{
	    	                				f.setLinkSource("");
	    	                			}
	    	                			f.setName(c_name);
	    	                			if(items[i].getIndexOption() == myIndexer.LUCENE_INDEX_FINISH)
	    	                				items[i].setIndexOption(myIndexer.LUCENE_INDEX_UPDATE);
	    	                		}
	    	                	}
                			}
                		}
                		// A changed label means the field has to be stored at the next jump.
                		if(isModified)
                			justJump = false;
                		// A new link source may change the link suggestions.
                		if(c_type == TYPE_LINK && suggesterBegin != -1){
                			wordSuggester();
                		}
                		check_buttons();
                	}
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel keeps all labels as they were.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	;
                    }
                });
            dialog = builder.create();
           break;
        }
        default:
            break;
        }
        return dialog;
    }
    /**
     * Loads the dialog from the c_ fields each time it opens: the type button's text and temporary
     * type and source, the current name selected with the keyboard shown, name suggestions for the
     * type, and the checkbox. The checkbox is shown only when the field belongs to a known format,
     * and it starts unticked.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case DIALOG_TYPE_AND_NAME_ID: {
        	Log.d("NoteEdit", "onPrepareDialog called, c_state = "+c_state+", c_type = "+c_type+", c_name = "+c_name);
        	CharSequence[] items = {"Text", "Number", "Phone", "Address", "Date", "Time", "Date and Time", "Website", "Email", "Link"};
			DropDownButton b = (DropDownButton) dialog.findViewById(R.id.type_dropdown_button);
			int i;
			// Clears the temporary values left from the last showing.
			b.cleanAll();
        	if(c_type == TYPE_LINK){
				//get listTitle[currentLinkSource]
				boolean isPlugin = false;
				for(i = 0; i < plugins.size(); i++){
					if(currentLinkSource.equals(plugins.get(i).sourceName)){
						b.setTempLinkName(plugins.get(i).sourceName);
						b.setTempLinkSource(plugins.get(i).sourceName);
						isPlugin = true;
						break;
					}
				}
				if(isPlugin == false){
					if(currentLinkSource.equals("People")){
						b.setTempLinkName("People");
						b.setTempLinkSource("People");
					}else{
						// Any other source is a list id, and that list's title is shown.
						ListObject l = dbProxy.fetchList(UUID.fromString(currentLinkSource));
						b.setTempLinkName(l.getTitle());
						b.setTempLinkSource(l.getListId().toString());
					}
				}
				
				b.setText("Link: " + b.getTempLinkName());
			}else{
				b.setText(items[c_type]);
			}
			
			b.setTempType(c_type);
			
			AutoCompleteTextView e = (AutoCompleteTextView) dialog.findViewById(R.id.name_textbox);
			e.setText(c_name);
			
	    	//update textview list
	    	ArrayList<String> suggestions = new ArrayList<String>();
	    	for(i = 0; i < db_itemFormats.size(); i++){
	    		for(int j = 0; j < db_itemFormats.get(i).getFormatArray().size(); j++){
	    			if(b.getTempType() == db_itemFormats.get(i).getFormatArray().get(j).getType()){
	    				suggestions.add(db_itemFormats.get(i).getFormatArray().get(j).getName());
	    			}
	    		}
	    	}
	    	// remove duplicated names
	    	HashSet hs = new HashSet();
	    	hs.addAll(suggestions);
	    	suggestions.clear();
	    	suggestions.addAll(hs);
	    	Log.d("NoteEdit", "fieldName suggestion="+suggestions+", size="+suggestions.size());
	    	for(i = 0; i < suggestions.size(); i++){
    			Log.d("NoteEdit", "fieldName suggestion " + i + ": "+suggestions.get(i));
    		}
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.drop_down_item, suggestions);
	    	e.setAdapter(adapter);
	    	e.setFocusable(true);
			e.requestFocus();
			e.selectAll();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			UUID formatId = null;
			// The format is that of the item under the edit span, or else the hint's.
			if(text.getSpans(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object), ItemObject.class).length == 1){
				formatId = text.getSpans(text.getSpanStart(current_edit_object), text.getSpanEnd(current_edit_object), ItemObject.class)[0].getFormatId();
			}else if(hintObject != null){
				formatId = hintObject.getItemFormatId();
			}
			MyCheckBox c = ((MyCheckBox)dialog.findViewById(R.id.chkFormat));
			if(formatId == null){
				c.setVisibility(MyCheckBox.GONE);
			}else{
				c.setVisibility(MyCheckBox.VISIBLE);
				c.setChecked(false);
				c.setCurrentItemFormatId(formatId);
			}
			break;
        }
        default:
            break;
        }
    }
    
    
	/**
	 * Builds "Field n", where n - 1 is the number of diamonds before the cursor on its line:
	 * "Bread ◆ 2 ◆ |" gives "Field 3", and a cursor at 0 gives "Field 1". It reloads textString
	 * from text first.
	 */
	private String getDefaultName() {
		int count = 0;
		textString = text.toString();
		if (textString.length() == 0 || mBodyText.getSelectionStart()==0) 
			count = 0;
		else {
			int pos = mBodyText.getSelectionStart();
			for (int i = pos-1; i>=0; i--) {
				if (textString.charAt(i) == "\u25c6".charAt(0))
					count++;
				if (textString.charAt(i) == '\n')
					break;
			}
		}
		
		return "Field " + (count+1);
	}
	
	/**
	 * Redraws the type label's icon and the name label from the c_ fields, and clears
	 * currentLinkSource for every type but Link. Date and date-and-time share the date icon.
	 */
	private void check_buttons() {
		if (c_type!=TYPE_LINK)
			currentLinkSource = "";
		if (c_type == TYPE_TEXT) {
			b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_text));
        } else if (c_type == TYPE_NUMBER) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_number));
        } else if (c_type == TYPE_PHONE) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_phone));
        } else if (c_type == TYPE_ADDRESS) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_address));
        } else if (c_type == TYPE_DATE) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_date));
        } else if (c_type == TYPE_TIME) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_time));
        } else if (c_type == TYPE_DATEANDTIME) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_date));
        } else if (c_type == TYPE_LINK) {
        	b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_link));
        } else if (c_type == TYPE_EMAIL) {
			b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_email));
		} else if (c_type == TYPE_WEBPAGE) {
			b_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_webpage));
		}
		
		b_name.setText(c_name);

		RelativeLayout.LayoutParams l=(RelativeLayout.LayoutParams)b_layout.getLayoutParams();
        int top=l.topMargin;
        Log.d("NoteEdit", "a = " + l.leftMargin + ", b=" + (c_name.length()*8+22));
        // keep the label button inside the 700px wide area
        if ((l.leftMargin+(c_name.length()*8+22))>= 700) {
        	Log.d("NoteEdit", "in adjust layout. a+b later = " + (678-c_name.length()*8));
        	l.setMargins(700-(c_name.length()*8+22), top, 0, 0);
        	b_layout.setLayoutParams(l);
        }
		
	}

	
	/**
	 * Redraws the hint over a partly typed line: the line's own text, then the name of the field
	 * due next when the cursor is at the line's end in an empty field, then the remaining names
	 * joined by " ◆ ". With hint [Item, Qty, Price] and the line "Bread ◆ ", the hint reads "Bread
	 * ◆ Qty ◆ Price". Once the line holds as many marks as the hint has entries, the hint is
	 * emptied.
	 */
	private void updateHintText() {
		if (db_itemFormats.size()==0)
			return;
		if (hintObject!=null && currentHintFieldIndex!=-1 && hintText!=null) {
			int[] line_bound = getLineBound(mBodyText.getSelectionStart());
			int totalFields = 0;
			// Counts every diamond on the cursor's line, not only those before the cursor.
			for (int i=line_bound[1]-1; i>=0; i--) {
				if (textString.charAt(i) == "\u25c6".charAt(0)) {
					totalFields++;
				}
				if (textString.charAt(i) == '\n') {
					break;
				}
			}
			Log.d("NoteEdit", "updateHintText: totalFields=" + totalFields + ", currentHintFieldIndex=" + currentHintFieldIndex);
			if (totalFields<hintObject.getFormatArray().size()) {
				Log.d("NoteEdit", mBodyText.getSelectionStart() + ", " + textString.length());
				if ((textString.length() == 0 && mBodyText.getSelectionStart()==0) ||
						(textString.length() > 0 && (
								mBodyText.getSelectionStart()==0 && textString.charAt(mBodyText.getSelectionStart())=='\n' || 
								mBodyText.getSelectionStart()==textString.length() && textString.charAt(mBodyText.getSelectionStart()-1)=='\n' || 
								mBodyText.getSelectionStart()>0 && mBodyText.getSelectionStart()<textString.length() && 
									textString.charAt(mBodyText.getSelectionStart())=='\n' && textString.charAt(mBodyText.getSelectionStart()-1)=='\n'))) {
					// The rotate button is shown only on an empty line.
					hintButtonLayout.setVisibility(View.VISIBLE);
				} else {
					hintButtonLayout.setVisibility(View.GONE);
				}
				String s = "";
				s += textString.substring(line_bound[0], line_bound[1]);
				if (s.length()>0 && s.charAt(s.length()-1)=='\n')
					s = s.substring(0, s.length()-1);
				
				if ((mBodyText.getSelectionStart() == textString.length() || mBodyText.getSelectionStart()<textString.length() && textString.charAt(mBodyText.getSelectionStart()) == '\n') 
						&& text.getSpanStart(current_edit_object) == text.getSpanEnd(current_edit_object)) {
					s += hintObject.getFormatArray().get(totalFields).getName();
				}
				
				for (int i=totalFields+1; i<hintObject.getFormatArray().size(); i++) {
					s+= " \u25c6 " + hintObject.getFormatArray().get(i).getName();
				}
				
				SpannableString sp = new SpannableString(s);
				// On the last line the hint is drawn with a bullet, to line up with the body's
				// bullet.
				if (line_bound[1] == textString.length()) {
					BulletSpan bulletSpan = new BulletSpan(10);
					sp.setSpan(bulletSpan, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				mHintText.setText(sp);
				hintText = s;
			} else {
				mHintText.setText("");
			}
			
		} else if (hintObject==null && currentHintFieldIndex!=-1) {
			// With a blank hint, only the rotate button's visibility is updated.
			if ((textString.length() == 0 && mBodyText.getSelectionStart()==0) ||
					(textString.length() > 0 && (
							mBodyText.getSelectionStart()==0 && textString.charAt(mBodyText.getSelectionStart())=='\n' || 
							mBodyText.getSelectionStart()==textString.length() && textString.charAt(mBodyText.getSelectionStart()-1)=='\n' || 
							mBodyText.getSelectionStart()>0 && mBodyText.getSelectionStart()<textString.length() && 
								textString.charAt(mBodyText.getSelectionStart())=='\n' && textString.charAt(mBodyText.getSelectionStart()-1)=='\n'))) {
				hintButtonLayout.setVisibility(View.VISIBLE);
			} else {
				hintButtonLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	
	/**
	 * Ends the hint: hides its line and button, and resets the three hint fields to their "no
	 * hint" values.
	 */
	private void hideHint() {
		mHintText.setText("");
		mHintText.setVisibility(View.GONE);
		hintButtonLayout.setVisibility(View.GONE);
		currentHintFieldIndex = -1;
		hintObject = null;
		hintText = null;
	}
	
	/**
	 * Shows an empty bulleted hint with no format, so the labels revert to defaults while the
	 * rotate button can still bring a format back.
	 */
	private void blankHint() {
		SpannableString s = new SpannableString(" ");
		BulletSpan bulletSpan = new BulletSpan(10);
		s.setSpan(bulletSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mHintText.setText(s);
		currentHintFieldIndex = 0;
		hintObject = null;
		hintText = null;
	}
	
	/**
	 * On an empty line, and when formats exist, shows the most recent format's names joined by " ◆
	 * " at the cursor, as in "Item ◆ Qty", and sets the hint index to 0; anywhere else it hides
	 * the hint. An out-of-range mostRecentFormatIndex is first reset to 0.
	 */
	private void showHint() {
		if (db_itemFormats.size()>0 &&
				((textString.length() == 0 && mBodyText.getSelectionStart()==0) ||
				(textString.length() > 0 && (
						mBodyText.getSelectionStart()==0 && textString.charAt(mBodyText.getSelectionStart())=='\n' || 
						mBodyText.getSelectionStart()==textString.length() && textString.charAt(mBodyText.getSelectionStart()-1)=='\n' || 
						mBodyText.getSelectionStart()>0 && mBodyText.getSelectionStart()<textString.length() && 
							textString.charAt(mBodyText.getSelectionStart())=='\n' && textString.charAt(mBodyText.getSelectionStart()-1)=='\n')))) {
			if (mostRecentFormatIndex>=db_itemFormats.size() || mostRecentFormatIndex<0) {
				Log.e("NoteEdit", "showHint: mostRecentFormatIndex has value " + mostRecentFormatIndex + ", modify it to 0");
				mostRecentFormatIndex=0;
			}
			hintObject = db_itemFormats.get(mostRecentFormatIndex);
			currentdbHintIndex = mostRecentFormatIndex;
			hintText = "";
			for (int i=0; i<hintObject.getFormatArray().size(); i++) {
				hintText+=hintObject.getFormatArray().get(i).getName();
				if (i!=hintObject.getFormatArray().size()-1)
					hintText += " \u25c6 ";
			}
			Log.d("NoteEdit", "showhint: hintText="+hintText);
			currentHintFieldIndex = 0;
			
			SpannableString sp = new SpannableString(hintText);
			// The bullet is zero-width and is only added when the cursor is at the end of the
			// body.
			if (mBodyText.getSelectionStart() == textString.length()) {
				BulletSpan bulletSpan = new BulletSpan(10);
				sp.setSpan(bulletSpan, 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			int x = getHintX(mBodyText, mBodyText.getSelectionStart());
			int y = getHintY(mBodyText, mBodyText.getSelectionStart());
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.setMargins(x, y, 0, 0);
			mHintText.setLayoutParams(params1);
			mHintText.setText(sp);
			mHintText.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The rotate button sits 620 pixels right of the hint's start and 4 pixels above it.
			params.setMargins(x+620, y-4, 0, 0);
			hintButtonLayout.setLayoutParams(params);
			hintButtonLayout.setVisibility(View.VISIBLE);
		} else 
			hideHint();
	}
	
	
	/**
	 * Returns the x of pos in e plus 20, for the label buttons, or -1 while e has no layout:
	 * getLayout() is null then, and the exception is caught.
	 */
	private int getLabelX(EditText e, int pos) {
		int ret = -1;
		try {
			Layout layout = e.getLayout();
			float x = layout.getPrimaryHorizontal(pos);
			ret = (int) x + 20;
		} catch (Exception e1) {
			Log.d("getCursorX", e1.toString());
		}
		return ret;
	}
	
	/**
	 * Returns the top of pos's line (the baseline plus the negative ascent) plus 148, or -1
	 * without a layout. A baseline of 40 and an ascent of -30 give 10 + 148 = 158.
	 */
	private int getLabelY(EditText e, int pos) {
		int ret = -1;
		try {
			Layout layout = e.getLayout();
			int line = layout.getLineForOffset(pos);
		    int baseline = layout.getLineBaseline(line);
		    int ascent = layout.getLineAscent(line);
		    int y = baseline+ascent;
		    ret = y + 148;
		} catch (Exception e1) {
			Log.d("getCursorY", e1.toString());
		}
		return ret;
	}
	
	/**
	 * Same as getLabelX without the offset, for the hint line.
	 */
	private int getHintX(EditText e, int pos) {
		int ret = -1;
		try {
			Layout layout = e.getLayout();
			float x = layout.getPrimaryHorizontal(pos);
			ret = (int) x;
		} catch (Exception e1) {
			Log.d("getCursorX", e1.toString());
		}
		return ret;
	}
	
	/**
	 * Same as getLabelY without the offset, giving the top of the line.
	 */
	private int getHintY(EditText e, int pos) {
		int ret = -1;
		try {
			Layout layout = e.getLayout();
			int line = layout.getLineForOffset(pos);
		    int baseline = layout.getLineBaseline(line);
		    int ascent = layout.getLineAscent(line);
		    int y = baseline+ascent;
		    ret = y;
		} catch (Exception e1) {
			Log.d("getCursorY", e1.toString());
		}
		return ret;
	}
	
	
	/**
	 * Puts a suggestion into the body. A replacing button replaces the text from its replace start
	 * to the cursor and adds a space after it; any other button inserts at the cursor. Typing "mi"
	 * at 10 and picking "milk" replaces 10..12 with "milk" and adds a space. Nothing happens when
	 * the body lacks focus.
	 */
	private void insertTextToEditView(View v) {
		SuggestionButton b = (SuggestionButton)v;

		if (mBodyText.isFocused()) {
			if (b.isReplace()) {
				if (b.getReplaceStart() == -1) {
					Log.e("NoteEdit", "inserTextToEditView: replaceStart = -1 for " + b.getInsertText());
				} else {
					mBodyText.getText().replace(b.getReplaceStart(), mBodyText.getSelectionStart(), b.getInsertText());
					mBodyText.getText().insert(mBodyText.getSelectionStart(), " ");
				}
			} else {
				mBodyText.getText().insert(mBodyText.getSelectionStart(), b.getInsertText());
			}
		}
	}
	
	/**
	 * Loads the list lstId into the editor, or prepares an empty unsaved list when lstId is null.
	 * The body's spans are rebuilt from the stored offset strings: an item's entry is "start end
	 * fieldId fieldId ...", a field's entry is "start end", and links are stored relative to their
	 * field's start. Status "Add an item" puts the cursor at the end and "Edit an item" at the end
	 * of item itemId; both start focus handling once the body is laid out.
	 */
	private void populateFields(String lstId, String status, String itemId) {
		if (lstId != null) {
			long t1 = System.currentTimeMillis();
			listObject = dbProxy.fetchList(UUID.fromString(lstId));
			long t2 = System.currentTimeMillis();
			Log.d("TIME", "fetchList:" + (t2-t1));
			mTitleText.setText(listObject.getTitle());
			// When adding, the body is made to end in '\n' so the new item starts on a fresh line;
			// an empty body is already a fresh line.
			if (status.equals("Add an item")) {
				if (listObject.getBody().length()==0 || listObject.getBody().charAt(listObject.getBody().length()-1)=='\n') 
					text = new SpannableStringBuilder(listObject.getBody());
				else 
					text = new SpannableStringBuilder(listObject.getBody() + "\n");
			} else {
				text = new SpannableStringBuilder(listObject.getBody());
			}
			textString = text.toString();
			long t3 = System.currentTimeMillis();
			Log.d("TIME", "setTitleText and getBodyText:"+(t3-t2));
			
			//处理items
			if (app.appListId == null || !lstId.equals(app.appListId.toString())) {
				app.appListId = UUID.fromString(lstId);
				app.appItems.clear();
				ObjectSet<ItemObject> results = dbProxy.fetchItemsByListId(app.appListId);
				while (results.hasNext())
					app.appItems.add(results.next());
				app.appItemOffsets = dbProxy.fetchItemOffsets(app.appListId);
			}
			long tt3 = System.currentTimeMillis();
			Log.d("TIME", "fetch items:"+(tt3-t3));
			Log.d("NoteEdit", "item size="+app.appItems.size());
			for (int i=0; i<app.appItems.size(); i++) {
				String s = app.appItemOffsets.getTable().get(app.appItems.get(i).getItemId().toString());
				// The tokenizer is kept: after the item's two offsets, its next tokens are the
				// item's field ids, read in field order below.
				StringTokenizer st = new StringTokenizer(s);
				int[] offsets = new int[2];
				for (int k=0; k<offsets.length; k++) 
					if (st.hasMoreTokens()) {
						offsets[k] = Integer.parseInt(st.nextToken());
					}
				BulletSpan bulletSpan = new BulletSpan(10, Color.parseColor("#FF681F"));
				text.setSpan(bulletSpan, offsets[0], offsets[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(app.appItems.get(i), offsets[0], offsets[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				//处理fieldtags
				for (int j=0; j<app.appItems.get(i).getFields().size(); j++) {
					// Field j's offsets come from the id found at token j + 2 of the item's entry.
					String fs = app.appItemOffsets.getTable().get(st.nextToken());
					StringTokenizer fst = new StringTokenizer(fs);
					int[] foffsets = new int[2];
					foffsets[0]= Integer.parseInt(fst.nextToken());
					foffsets[1]= Integer.parseInt(fst.nextToken());
					text.setSpan(app.appItems.get(i).getFields().get(j), foffsets[0], foffsets[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (app.appItems.get(i).getFields().get(j).getType() == TYPE_LINK) {
						for (int k=0; k<app.appItems.get(i).getFields().get(j).getLinks().size(); k++) {
							// Link offsets are relative to the field start, which is added back
							// here.
							text.setSpan(app.appItems.get(i).getFields().get(j).getLinks().get(k), 
									foffsets[0]+app.appItems.get(i).getFields().get(j).getLinks().get(k).getStartPos(), 
									foffsets[0]+app.appItems.get(i).getFields().get(j).getLinks().get(k).getEndPos(), 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							text.setSpan(new UnderlineSpan(), 
									foffsets[0]+app.appItems.get(i).getFields().get(j).getLinks().get(k).getStartPos(), 
									foffsets[0]+app.appItems.get(i).getFields().get(j).getLinks().get(k).getEndPos(), 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					if (j < app.appItems.get(i).getFields().size()-1) {
						// The diamond after a field is coloured whether it stands one place after
						// the field's end (" ◆") or right at it.
						if (textString.substring(foffsets[1]+1, foffsets[1]+2).equals("\u25c6")) {
							text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), 
									foffsets[1]+1, 
									foffsets[1]+2, 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (textString.substring(foffsets[1], foffsets[1]+1).equals("\u25c6")) {
							text.setSpan(new ForegroundColorSpan(Color.parseColor("#33b5e5")), 
									foffsets[1], 
									foffsets[1]+1, 
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
			long t4 = System.currentTimeMillis();
			Log.d("TIME", "update Tags:"+(t4-t3));
			// The spans are built on text first and then handed to the body in one setText call.
			mBodyText.setText(text);
			long t5 = System.currentTimeMillis();
			Log.d("TIME", "setText:"+(t5-t4));
			db_itemFormats = listObject.getFormatSuggestions();
			Log.d("NoteEdit", "db_itemFormats.size: "+db_itemFormats.size());

			if (status.equals("Add an item")) {
				Log.d("NoteEdit", "requestFocus");
				mBodyText.requestFocus();
				// The cursor goes to the end of the body, which ends with a newline or is empty,
				// so it sits on a fresh line.
				mBodyText.setSelection(textString.length());
				
				// wait until the body text has a layout, then run the focus handler
				new Thread(new Runnable() {
					public void run() {
						// getLayout() stays null until the view is laid out. This thread checks
						// every 500 ms and then asks the UI thread, through mHandlerFocus, to run
						// onFocusHandler(true).
						while (mBodyText.getLayout()==null) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mHandlerFocus.sendMessage(mHandlerFocus.obtainMessage());
					}
				}).start();
			} else if (status.equals("Edit an item")) {
				Log.d("NoteEdit", "itemId = "+itemId);
				String s = app.appItemOffsets.getTable().get(itemId);
				// The second token of an item's entry is its end offset, so "12 30 ..." puts the
				// cursor at 30, clamped to the text.
				int pos = Integer.parseInt(s.split(" ")[1]);
				if (pos<0) pos=0;
				if (pos>textString.length()) pos=textString.length();
				mBodyText.requestFocus();
				mBodyText.setSelection(pos);
				
				new Thread(new Runnable() {
					public void run() {
						while (mBodyText.getLayout()==null) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mHandlerFocus.sendMessage(mHandlerFocus.obtainMessage());
					}
				}).start();
			} 
		} else {
			// A new list has no stored formats and an empty body.
			listObject = null;
			db_itemFormats = new ArrayList<ItemFormat>();
			text = new SpannableStringBuilder("");
		}

	}

	/**
	 * Calls the activity's own back handling directly, so the save in onBackPressed is not run
	 * again.
	 */
	private void myBackKey() {
		super.onBackPressed();
	}

	/**
	 * Gaining focus sets up editing at the cursor: it fixes the line's bullet, shows a hint or
	 * binds the edit span to the field there, places the labels, records iobject_saved and the
	 * suggestion start, and marks a fresh jump. Losing focus stores the field and item unless
	 * nothing was typed, narrows the bullet, detaches the edit span, and hides the labels, the
	 * hint and the suggestions.
	 */
	private void onFocusHandler(boolean hasFocus) {
		if (hasFocus) {
			Log.d("NoteEdit", "onFocusHandler - has focus");

			// The body may have changed since the last handler ran, so text and its string are
			// reloaded.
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
					// The bullet is zero-width and inclusive, so it grows with the line as the
					// line is typed.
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
					// Set again as inclusive, so typing at the line's edges stays inside the
					// bullet.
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
					text.setSpan(current_edit_object, text.getSpanStart(f[0]),
							text.getSpanEnd(f[0]),
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					c_state = f[0].getState();
					c_type = f[0].getType();
					if (f[0].getName() == null)
						Log.e("NoteEdit",
								"onFocusHandler: the landed field is empty!");
					// Automatic names are renumbered from the cursor's position; other names are
					// kept.
					if (f[0].getName().contains("Field "))
						c_name = getDefaultName();
					else
						c_name = f[0].getName();
					if (c_type == TYPE_LINK)
						currentLinkSource = f[0].getLinkSource();
					else
						currentLinkSource = "";
				} else if (f.length == 0) {
					// cursor stopping at the end of a field
					if (mBodyText.getSelectionStart() != textString.length()
							&& mBodyText.getSelectionStart() != 0
							&& textString.charAt(mBodyText.getSelectionStart()) == "◆"
									.charAt(0)
							&& textString.charAt(mBodyText.getSelectionStart() - 1) == ' '
							&& text.getSpans(mBodyText.getSelectionStart() - 1, mBodyText.getSelectionStart() - 1, FieldObject.class).length > 0) {
						// This branch is only taken when a field span lies on that side of the
						// cursor, a test the click handler does not make.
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
							if (c_type == TYPE_LINK)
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
							&& textString.charAt(mBodyText.getSelectionStart()) == ' '
							&& text.getSpans(mBodyText.getSelectionStart() + 1, mBodyText.getSelectionStart() + 1, FieldObject.class).length > 0) {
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
							if (c_type == TYPE_LINK)
								currentLinkSource = f1[0].getLinkSource();
							else
								currentLinkSource = "";
						} else
							Log.e("NoteEdit",
									"onFocusHandler: dot space error (when setting up c_xxxx)");
					}
					// no field found next to the cursor (or the cursor is in an empty field): start
					// an empty one
					else {
						Log.e("NoteEdit",
								"onFocusHandler: unknown condition (when setting up c_xxxx)");
						text.setSpan(current_edit_object,
								mBodyText.getSelectionStart(),
								mBodyText.getSelectionStart(),
								Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						c_state = STATE_NONE;
						c_type = TYPE_TEXT;
						c_name = getDefaultName();
						currentLinkSource = "";
					}
				} else {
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
				if (currentHintFieldIndex != 0)
					Log.e("NoteEdit",
							"onFocusHandler: currentHintFieldIndex != 0 when a hint is first shown");
				c_state = hintObject.getFormatArray().get(currentHintFieldIndex)
						.getState();
				c_type = hintObject.getFormatArray().get(currentHintFieldIndex)
						.getType();
				c_name = hintObject.getFormatArray().get(currentHintFieldIndex)
						.getName();
				if (c_type == TYPE_LINK)
					currentLinkSource = hintObject.getFormatArray()
							.get(currentHintFieldIndex).getLinkSource();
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

			// Bounds come from the edit span's start, which now lies on the cursor's line.
			int[] lineBound = getLineBound(pos);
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

			// Suggestions start only when the cursor is at a word boundary.
			updateSuggesterBegin(mBodyText.getSelectionStart());

			// The cursor has just arrived, so nothing needs storing until the text changes.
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

			// The line of the edit span, whose item is stored.
			int[] lineBound = getLineBound(text
					.getSpanStart(current_edit_object));
			if (!justJump)
				updateItem(lineBound[0], lineBound[1]);

			// Leaving the line makes its bullet exclusive, or removes the bullet if the line is
			// empty.
			updateBullet(lineBound[0], lineBound[1]);

			// remove the current span by setting its interval to zero
			text.setSpan(current_edit_object, 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			b_layout.setVisibility(View.GONE);
			hideHint();

			iobject_saved = null; // no item, so reset this

			// -1 clears the suggestion start.
			updateSuggesterBegin(-1);
			cleanSuggesters();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Save stores the list and closes the screen; Cancel closes it after reloading the stored
		// state.
		menu.add(0, SAVE_ID, 0, "Save");
		menu.add(0, CANCEL_ID, 0, "Cancel");
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retval;
		switch (item.getItemId()) {
		case SAVE_ID:
			// saveState runs before finish, so the result is reported after everything is stored.
			saveState();
			setResult(RESULT_OK);
			finish();
			retval = true;
			break;
		case CANCEL_ID:
			// If any cached item was changed and not yet stored, the cache is marked stale so the
			// list is fetched again the next time it is opened.
			for (int i = 0; i < app.appItems.size(); i++) {
				if (app.appItems.get(i).getIndexOption() != myIndexer.LUCENE_INDEX_FINISH) 
				{
					Log.e("NoteEdit",
							"cancel: app.appItems " + i
									+ " is modified. set app.appListId = null so it will reload in NoteViewStructured");
					app.appListId = null;
					break;
				}
			}
			// The editor changes the stored list and items in place, so their stored state is loaded
			// again.
			for (int i = 0; i < app.appItems.size(); i++)
				dbProxy.refresh(app.appItems.get(i));
			if (listObject != null)
				dbProxy.refresh(listObject);
			finish();
			retval = true;
			break;
		default:
			retval = super.onMenuItemSelected(featureId, item);
			break;
		}
		return retval;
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
		// A spinner that cannot be cancelled covers the screen while the list is saved.
		final ProgressDialog progressBar = new ProgressDialog(context);
		progressBar.setCancelable(false);
		progressBar.setMessage("Saving the list...");
		progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressBar.show();

		// saveState reads and changes the body's spans, so it runs on the UI thread, posted behind
		// the non-cancelable spinner. Going back is posted to mHandlerBackKey after it, so it
		// happens only after the save returns.
		mHandlerBackKey.post(new Runnable() {
			public void run() {
				saveState();
				progressBar.dismiss();
				mHandlerBackKey.sendMessage(mHandlerBackKey.obtainMessage());
			}
		});
	}

	/**
	 * Writes everything back: the list with its title, body and formats, then each item in order
	 * of its end offset with its offsets, then the deletions, then the offset table. Items not at
	 * LUCENE_INDEX_FINISH get the list id and title, their fields and link offsets, are indexed,
	 * are stored as new or updated, and are set to FINISH. Every item is put back into
	 * app.appItems.
	 */
	private void saveState() {
		/**
		 * save the list object, the item objects and the item/field offsets
		 */
		/* update listobject */
		long tt1 = System.currentTimeMillis();
		textString = text.toString();
		// The cache is refilled below with the items found in the body.
		app.appItems.clear();
		long tt2 = System.currentTimeMillis();
		Log.d("TIME", "toString, set appListId and clear appItems: "
				+ (tt2 - tt1));

		itemOffsets.getTable().clear();

		if (listObject == null) {
			// A new list gets a random id and is stored; later saves update it in place.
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

		// this is needed since the last edited item/field haven't been saved; the edit span is
		// set only once the focus handling has run, which an item editor posts after opening
		if (mBodyText.isFocused() && text.getSpanStart(current_edit_object) > -1) {
			// Bounds come from the cursor, which is on the line being edited.
			int[] lineBound = getLineBound(mBodyText.getSelectionStart());
			updateField(text.getSpanStart(current_edit_object),
					text.getSpanEnd(current_edit_object));
			updateItem(lineBound[0], lineBound[1]);
		}
		long tt4 = System.currentTimeMillis();
		Log.d("TIME", "updating and saving the last edited field/item: "
				+ (tt4 - tt3));
		
		
		// Every item span in the body, sorted by end so that offsets are written in body order.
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
			// An item over 0..14 with two fields gives "0 14 id1 id2 ", and the field entries "0
			// 5" and "8 14".
			ioffsets += text.getSpanStart(io[i]) + " ";
			ioffsets += text.getSpanEnd(io[i]) + " ";

			FieldObject[] fo = text.getSpans(text.getSpanStart(io[i]), 
					text.getSpanEnd(io[i]), FieldObject.class);
			// Fields are sorted left to right, the order populateFields relies on when it reads
			// the ids back.
			Arrays.sort(fo, new CustomComparator());
			for (int j = 0; j < fo.length; j++) {
				ioffsets += fo[j].getId().toString() + " ";
				String foffsets = "";
				foffsets += text.getSpanStart(fo[j]) + " ";
				foffsets += text.getSpanEnd(fo[j]);
				itemOffsets.getTable().put(fo[j].getId().toString(), foffsets);
			}
			// An item at index option 3 that still carries another title (the list was renamed)
			// is updated like a changed one.
			if (io[i].getIndexOption() == myIndexer.LUCENE_INDEX_FINISH && !listObject.getTitle().equals(io[i].getTitle()))
				io[i].setIndexOption(myIndexer.LUCENE_INDEX_UPDATE);
			if (io[i].getIndexOption() != myIndexer.LUCENE_INDEX_FINISH)
				Log.d("NoteEdit", "putting new offset key: "
						+ io[i].getItemId().toString() + ", value: " + ioffsets);
			itemOffsets.getTable().put(io[i].getItemId().toString(), ioffsets);

			if (io[i].getIndexOption() != myIndexer.LUCENE_INDEX_FINISH) {
				// attach the list id and title to new or modified items
				io[i].setListId(listObject.getListId());
				io[i].setTitle(listObject.getTitle());

				// retrieve all the generated fields, convert to FOs and attach
				// them with the new item
				for (int j = 0; j < fo.length; j++) {
					if (fo[j].getType() == TYPE_LINK) {
						int s = text.getSpanStart(fo[j]);
						LinkObject[] l = text.getSpans(s, text.getSpanEnd(fo[j]),
								LinkObject.class);
						Log.d("NoteEdit", "linkObject length: " + l.length
								+ ", s=" + s + ", e=" + text.getSpanEnd(fo[j]));

						ArrayList<LinkObject> lo = new ArrayList<LinkObject>();
						for (int k = 0; k < l.length; k++) {
							// Link positions are stored relative to the field's start, so a link
							// at 20..25 in a field starting at 12 is stored as 8..13.
							l[k].setStartPos(text.getSpanStart(l[k]) - s);
							l[k].setEndPos(text.getSpanEnd(l[k]) - s);
							lo.add(l[k]);
							Log.d("NoteEdit", "add an link object");
						}
						fo[j].setLinks(lo);
					}
				}
				// The item's field list is replaced by the field spans now on its line.
				io[i].setFields(new ArrayList<FieldObject>(Arrays.asList(fo)));
				indexer.index(io[i]);
				// New items are stored; changed items are updated in place.
				if (io[i].getIndexOption() == myIndexer.LUCENE_INDEX_ADD) {
					io[i].setIndexOption(myIndexer.LUCENE_INDEX_FINISH);
					Log.d("NoteEdit", "db: add item " + i);
					dbProxy.storeItemObject(io[i]);
					
				}
				else
				{
					io[i].setIndexOption(myIndexer.LUCENE_INDEX_FINISH);
					Log.d("NoteEdit", "db: update item " + i);
					dbProxy.updateItem(io[i]);
				}
			}

			// Every item, whether stored in this pass or not, goes back into the app cache.
			app.appItems.add(io[i]);
		}

		// remove deleted items from the db and the index
		for (int i = 0; i < deletedItems.size(); i++) {
			// Deleted items leave both the database and the index.
			dbProxy.deleteItem(deletedItems.get(i));
			indexer.delete(deletedItems.get(i));
		}
		// The indexer is closed once, after all the adds, updates and deletes.
		indexer.close();
		long t2 = System.currentTimeMillis();
		Log.d("TIME", "save/index items and fields:" + (t2 - t1));

		itemOffsets.setListId(listObject.getListId());
		// The offset table is stored under the list id, and the app keeps the same table for the
		// next load.
		dbProxy.storeItemOffsets(itemOffsets);

		// share the new item offsets with the app
		app.appItemOffsets = itemOffsets;
	}

	/**
	 * Reads the whole file through a read-only memory map and decodes it with the platform's
	 * default charset; the stream is closed even when mapping or decoding throws.
	 */
	private static String readFileToString(File f) throws IOException {
		FileInputStream stream = new FileInputStream(f);
		try {
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc
					.size());
			return Charset.defaultCharset().decode(bb).toString();
		} finally {
			stream.close();
		}
	}
}
