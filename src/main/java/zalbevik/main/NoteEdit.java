package zalbevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class NoteEdit extends ZalbevikBaseActivity {
    public static final String LINK_EXTRAINFO_SPLITER = "_spt_";
	protected static final int STATE_NONE=0, STATE_USER_NAME=3, STATE_USER_TYPE=4, STATE_USER_BOTH=5;
	private int c_state=STATE_NONE;
	public static final String LOG_TAG = "NoteEdit";
	private static final String separator = "◆";
	private String c_name;
	private AlertDialog.Builder builder_type;
	/**
	 * Save takes Menu.FIRST and cancel the next id, so the two menu items never share an id.
	 */
	private static final int CANCEL_ID = Menu.FIRST+1;
	private static final int SAVE_ID = Menu.FIRST;
	private int c_type;
	private Typeface face;
	/**
	 * Qualified with the class name because TYPE_TEXT is declared further down; an unqualified
	 * forward reference in this initializer would not compile.
	 */
	protected static final int d_type = NoteEdit.TYPE_TEXT;
	protected static final int d_state = STATE_NONE;
	public static final String TIME_LOG = "TIME";
	protected static final int TYPE_TEXT=0;
    protected static final int TYPE_NUMBER=1;
    protected static final int TYPE_PHONE=2;
    protected static final int TYPE_ADDRESS=3;
    protected static final int TYPE_DATE=4;
    protected static final int TYPE_TIME=5;
    protected static final int TYPE_DATEANDTIME=6;
    protected static final int TYPE_WEBPAGE=7;
	protected static final int TYPE_EMAIL=8;
	protected static final int TYPE_LINK=9;
	private static final int DIALOG_TYPE_AND_NAME_ID = 0;
	private EditText mBodyText, mTitleText;
	private Context context;
	private AlertDialog.Builder builder_linkSource;
	private static final int MAX_DOC_SHOWN = 20;
	private static final int MAX_SUGGESTION_WORD_SHOWN = 18;
	protected static final String LINK_RELATED = "LinkRelated";
	protected static final String LINK_SOURCE_PEOPLE = "People";
	protected static final String LINK_SOURCE_ZALBEVIK = "Zalbevik";
	private HashMap<String, String> relatedLinkInfo;
	/**
	 * The color string is in #AARRGGBB form with a zero alpha byte, so this span paints a fully
	 * transparent background.
	 */
	private CharacterStyle current_edit_object = new BackgroundColorSpan(Color.parseColor("#0000bfff"));
	private TextView mHintText;
	private RelativeLayout hintButtonLayout;
	private ImageButton hintRotate;
	private int suggesterBegin;
	private int threadCount;
	private String currentLinkSource="";
	private SuggestionButton[] acbs;
	private Button b_type, b_name;
	private RelativeLayout ac_bar, b_layout;
	private RESTConnector currentPlugin;
	private ArrayList<RESTConnector> plugins;
	private boolean skipLinkSuggester=false;
	private ListObject listObject;
	private ArrayList<ItemFormat> db_itemFormats;	//item formats kept locally
	private ItemFormat hintObject;
	private String hintText;
	private int currentHintFieldIndex=0;
	private int currentdbHintIndex=0;
	private ImageButton nfbutton;
	private MyApp app;
	private ItemObject iobject_saved;
	private ArrayList<UUID> deletedItems;
	private boolean justJump=false;
	/**
	 * Created during construction, so messages posted from plugin threads are handled on the
	 * activity's main thread. A message with a null obj is dropped and the suggestors stay
	 * unchanged.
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
     * Sending any message here runs the focus handling later on the main thread rather than inside
     * the caller.
     */
    Handler mHnadlerFocus = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
    		onFocusHandler(true);
        }
    };
    private ItemOffsets itemOffsets=null;
    private int mostRecentFormatIndex;
    private SpannableStringBuilder text;
    private String textString;
    /**
     * Sending any message here queues myBackKey() on the main thread instead of calling it
     * directly.
     */
    Handler mHandlerBackKey = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	myBackKey();
        }
    };
	@Override
	public String getChildActivityName() {
		return getClass().getName();
	}
    
   
}
