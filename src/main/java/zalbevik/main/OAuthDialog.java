package zalbevik.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Dialog that displays a login page in a webview.
 * The OAuth response parameters are parsed and passed to the listener.
 */
public class OAuthDialog extends Dialog {
	/**
	 * URLs starting with this prefix end the login flow; any other URL loads normally.
	 */
	private String mCallbackUri;
    
	private static final String TAG = "OAuthDialog";

    /**
     * Sizes are in dp and are scaled by display density in onCreate.
     */
    static final float[] DIMENSIONS_LANDSCAPE = {460, 260};
    static final float[] DIMENSIONS_PORTRAIT = {280, 420};
    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    static final int MARGIN = 4;
    static final int PADDING = 2;
    static final String DISPLAY_STRING = "touch";
    static final int BG_COLOR = 0xFFCCCCCC;

    private String mUrl;
    private String source_name;
    private GenericDialogListener mListener;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private TextView mTitle;
    private LinearLayout mContent;
    
    public OAuthDialog(Context context, String url, String name, String callback, GenericDialogListener listener) {
        super(context);
        mCallbackUri = callback;
        mUrl = url;
        mListener = listener;
        if (name != null) {
        	// The trailing space makes the title read "<name> login"; a null name gives "login".
        	source_name = name + " ";
        }        
        else {
        	source_name = "";
        }
    }    

    /**
     * onCreate: creates a new Dialog
     * 
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate Dialog!!!");
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");

        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        setUpTitle();
        setUpWebView();
        
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dimensions;
        if (display.getWidth() < display.getHeight()) {
          dimensions = DIMENSIONS_PORTRAIT;
        }
        else {
          dimensions = DIMENSIONS_LANDSCAPE;
        }
        // Adding 0.5 rounds to the nearest pixel, so 280 dp at density 1.5 gives 420.5, which
        // becomes 420.
        addContentView(mContent, new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1] * scale + 0.5f)));
    }

    private void setUpTitle() {
        // A window feature must be requested before content is added. setUpTitle therefore runs
        // before addContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mTitle = new TextView(getContext());
        mTitle.setText(source_name + "login");
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setBackgroundColor(BG_COLOR);
        mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
        mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
        mContent.addView(mTitle);
    }

    
    /**
     * setUpWebView: builds webview content and event handling
     * 
     */
    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new OAuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        // All cookies are removed each time the web view is set up, so a login from an earlier
        // session is not reused.
        CookieSyncManager.createInstance(mWebView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        mContent.addView(mWebView);
    }

    /** 
     * private class OAuthWebViewClient - overrides methods of WebViewClient
     * Shows a spinner upon loading a URL.
     * When the URL denotes a complete or cancel operation (through the callback URI)
     * the Dialog will be dismissed and the appropriate GenericDialogListener event called accordingly.
     */
    private class OAuthWebViewClient extends WebViewClient {

        /**
         * onReceivedError: logs the error, tells the listener and dismisses the spinner and the dialog
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e(TAG, "error!");
            mListener.onError(description);
            mSpinner.dismiss();
            dismiss();
        }
        
        /**
         * onPageStarted: handles the callback URL and displays the spinner
         *
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted->Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            if (url.startsWith(mCallbackUri)) {
                // java.net.URL rejects unknown protocols, so the scheme is rewritten to http
                // before parsing.
                String response = url.replace("fbconnect", "http");
                Bundle values;

                try {
                	URL u = new URL(response);
                	values = decodeUrl(u.getQuery());
                	// Fragment parameters are merged over query parameters, so the fragment wins
                	// on duplicate keys.
                	values.putAll(decodeUrl(u.getRef())); // handles Facebook access token response
                } catch (MalformedURLException e) {
                	// An unparseable callback gives a bundle with only the parse error, which is then
                	// reported as an error.
                	values = new Bundle();
                	values.putString("error", e.toString());
                }
                
                String error = null;
                if (values.containsKey("error")) {
                    error = values.getString("error");
                }

                if (error == null) {
                	// "error_type" is consulted only when no "error" key is present.
                	if (values.containsKey("error_type")) {
                		error = values.getString("error_type");
                	}
                }
                
                // "complete" with the JSON bundle, "cancel" on access denied, else "error"
            	if (error == null) {
                  mListener.onComplete(values);
            	}
            	else if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
                  mListener.onCancel();
            	}
            	else {
                  mListener.onError(error);
            	}
            	try{
	                if (mSpinner != null && mSpinner.isShowing()) {
	                    mSpinner.dismiss();
	                }
            	}
            	catch (Exception ex) {
            		Log.w(TAG, "exception onPageStarted! " + ex.toString());
            	}
            	dismiss();
            	return;
            }
            mSpinner.show();
        }

        /**
         * onPageFinished: sets the text of the title of this Dialog, and removes the spinner
         * 
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished->Webview URL: " + url);
            super.onPageFinished(view, url);
            String title = mWebView.getTitle();
            // An empty or missing page title keeps the current title text.
            if (title != null && title.length() > 0) {
                mTitle.setText(title);
            }
            try{
	            if (mSpinner != null && mSpinner.isShowing()) {
	                mSpinner.dismiss();
	            }
            }
        	catch (Exception ex) {
        		Log.w(TAG, "exception onPageFinished! " + ex.toString());
        	}
        }

    }

    /**
     * decodeUrl: parses a query string into a Bundle of key/value pairs
     */
    private Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        // A null string gives an empty bundle. Anything other than exactly one "=" counts as key
        // only, so "a=b=c" stores key "a" with a single space.
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                if (v.length == 2) // ensure there's both a key and value
                	params.putString(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
                else // key only
                	params.putString(URLDecoder.decode(v[0]), " ");
            }
        }
        return params;
    }

}
