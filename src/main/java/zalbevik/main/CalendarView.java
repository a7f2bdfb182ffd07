package zalbevik.main;

import android.app.Activity;

public class CalendarView extends Activity {
}
