/*
 * Reads the customFont attribute from the layout and, when it is set, loads that asset path as the
 * view's typeface; a font that fails to load is only logged, leaving the default typeface.
 */
package zalbevik.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * A TextView whose customFont attribute names a font file in the assets.
 */
public class TextViewPlus extends TextView {

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		String customFont = a.getString(R.styleable.TextViewPlus_customFont);
		if (customFont != null) {
			try {
				setTypeface(Typeface.createFromAsset(context.getAssets(), customFont));
			} catch (Exception e) {
				Log.e("TextViewPlus", "Could not get typeface " + customFont + ": " + e);
			}
		}
		// The attribute array is recycled on every path, whether or not a font was named or
		// loaded.
		a.recycle();
	}
}
