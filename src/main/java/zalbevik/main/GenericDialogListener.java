package zalbevik.main;

import android.os.Bundle;

/**
 * Callback definitions for dialog results
 *
 */
public abstract class GenericDialogListener {
    /**
     * Empty defaults, so subclasses override only the callbacks they need.
     */
    public void onComplete(Bundle values) {
    }
    public void onError(String e) {
    }
	public void onCancel() {
	}
}
