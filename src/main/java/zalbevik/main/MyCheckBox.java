package zalbevik.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import java.util.UUID;

/**
 * A check box that remembers the item format it applies to.
 */
public class MyCheckBox extends CheckBox {
	private UUID currentItemFormatId;

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentItemFormatId(UUID id) {
		currentItemFormatId = id;
	}

	public UUID getCurrentItemFormatId() {
		return currentItemFormatId;
	}
}
