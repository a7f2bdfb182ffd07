package zalbevik.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.db4o.ObjectSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Shows the items of one list in a month grid ("Calendar (week)"). An item is shown on the day of
 * its first date field: a type 4 value or the date part of a type 6 value, as MM/DD (any year) or
 * MM/DD/YYYY. Started with "Id", "date" (yyyy-MM-dd, the day shown first), "title" and "menu".
 */
public class CalendarView extends ZalbevikBaseActivity {

	private final String LOG_TAG = "CalendarView";

	private String intent_id;
	private String menu;
	private TextView mTitle;
	private MyApp app;
	private Calendar month;
	private CalendarAdapter adapter;

	@Override
	public String getChildActivityName() {
		return getClass().getName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);

		Bundle extras = getIntent().getExtras();
		intent_id = extras.getString("Id");
		menu = extras.getString("menu");

		mTitle = (TextView) findViewById(R.id.title_bar_text_cal);
		mTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ComicSansMS.ttf"));
		if (extras.getString("title") != null)
			mTitle.setText(extras.getString("title"));

		month = Calendar.getInstance();
		try {
			month.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(extras.getString("date")));
		} catch (ParseException e) {
			Log.e(LOG_TAG, "bad date: " + extras.getString("date"));
		}

		// The shared item cache is reloaded only when another list is opened, as in MapActivity.
		app = (MyApp) getApplicationContext();
		if (app.appListId == null || !app.appListId.toString().equals(intent_id)) {
			app.appItems.clear();
			app.appListId = UUID.fromString(intent_id);
			ObjectSet<ItemObject> result = dbProxy.fetchItemsByListId(app.appListId);
			while (result.hasNext())
				app.appItems.add(result.next());
			app.appItemOffsets = dbProxy.fetchItemOffsets(app.appListId);
		}

		// The adapter keeps month itself, so moving month and refreshing shows another month.
		adapter = new CalendarAdapter(this, month);
		((GridView) findViewById(R.id.gridview)).setAdapter(adapter);
		refreshCalendar();

		findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, -1);
				refreshCalendar();
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				month.add(Calendar.MONTH, 1);
				refreshCalendar();
			}
		});
	}

	/**
	 * Shows the month's name and year and hands the adapter the items of that month. refreshDays
	 * clears the lists given to setItems, so new lists are made after it each time.
	 */
	public void refreshCalendar() {
		((TextView) findViewById(R.id.title)).setText(android.text.format.DateFormat.format("MMMM yyyy", month));
		adapter.refreshDays();
		ArrayList<Integer> itemDates = new ArrayList<Integer>();
		ArrayList<String> itemTitles = new ArrayList<String>();
		ArrayList<UUID> itemIds = new ArrayList<UUID>();
		for (int i = 0; i < app.appItems.size(); i++) {
			// the entry's text is the first value that is no date or time, else the date
			String date = null, title = "";
			for (FieldObject f : app.appItems.get(i).getFields()) {
				if (date == null && (f.getType() == NoteEdit.TYPE_DATE || f.getType() == NoteEdit.TYPE_DATEANDTIME))
					date = f.getValue().split(",")[0].trim();
				else if (title.length() == 0 && f.getType() != NoteEdit.TYPE_DATE && f.getType() != NoteEdit.TYPE_TIME && f.getType() != NoteEdit.TYPE_DATEANDTIME)
					title = f.getValue();
			}
			if (date == null)
				continue;
			String[] d = date.split("/");
			try {
				if ((d.length == 2 || d.length == 3) && Integer.parseInt(d[0]) == month.get(Calendar.MONTH) + 1
						&& (d.length == 2 || Integer.parseInt(d[2]) == month.get(Calendar.YEAR))) {
					itemDates.add(Integer.parseInt(d[1]));
					itemTitles.add(title.length() > 0 ? title : date);
					itemIds.add(app.appItems.get(i).getItemId());
				}
			} catch (NumberFormatException e) {
				Log.d(LOG_TAG, "not a date: " + date);
			}
		}
		adapter.setItems(itemDates, itemTitles, itemIds);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		refreshCalendar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.menu_view, m);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case R.id.add_an_item:
				i = new Intent(this, NoteEdit.class);
				i.putExtra("Id", intent_id);
				i.putExtra("Status", NoteViewStructured.INTENT_ADD_AN_ITEM);
				startActivityForResult(i, NoteViewStructured.ACTIVITY_EDIT);
				break;
			case R.id.change_view:
				changeView(this, intent_id, mTitle.getText().toString(), menu, "Calendar (week)");
				break;
			case R.id.search_list_fromView:
				i = new Intent(this, SearchUI.class);
				i.putExtra("Id", intent_id);
				i.putExtra("Title", mTitle.getText().toString());
				startActivityForResult(i, NoteViewStructured.ACTIVITY_SEARCH);
				break;
			case R.id.view_settings:
				break;
			default:
				return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	/**
	 * The change-view dialog of the calendar views. The choices come from the "menu" extra, as in
	 * MapActivity, with the current view checked; another choice opens that view of the same list
	 * with the same extras and finishes this one.
	 */
	static void changeView(final Activity a, final String id, final String title, final String menu, final String current) {
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle("Change view");
		final String[] views = menu.split(",");
		builder.setSingleChoiceItems(views, Arrays.asList(views).indexOf(current), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i;
				if (views[which].equals(current))
					return;
				else if (views[which].equals("List"))
					i = new Intent(a, NoteViewStructured.class);
				else if (views[which].equals("Note"))
					i = new Intent(a, NoteViewCompact.class);
				else if (views[which].equals("Map"))
					i = new Intent(a, MapActivity.class);
				else if (views[which].equals("Calendar (week)"))
					i = new Intent(a, CalendarView.class).putExtra("date",
							new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
				else
					i = dayViewIntent(a);
				i.putExtra("Id", id);
				i.putExtra("title", title);
				i.putExtra("menu", menu);
				a.startActivity(i);
				a.finish();
			}
		});
		builder.create().show();
	}

	/**
	 * The day view with the extras MapActivity gives it: one entry per time or date-and-time
	 * field ("none" as the date of a time alone), and each date once in calDayDifDates.
	 */
	private static Intent dayViewIntent(Activity a) {
		Intent i = new Intent(a, DayViewActivity.class);
		ArrayList<ItemObject> items = ((MyApp) a.getApplicationContext()).appItems;
		String difDates = "", dates = "", times = "", indexes = "";
		for (int k = 0; k < items.size(); k++) {
			for (FieldObject f : items.get(k).getFields()) {
				String[] dAm = f.getValue().split(",");
				if ((f.getType() != NoteEdit.TYPE_TIME && f.getType() != NoteEdit.TYPE_DATEANDTIME) || dAm.length > 2)
					continue;
				String d = dAm.length == 2 ? dAm[0].trim() : "none";
				if (!("," + difDates + ",").contains("," + d + ","))
					difDates += (difDates.length() == 0 ? "" : ",") + d;
				String sep = dates.length() == 0 ? "" : ",";
				dates += sep + d;
				times += sep + dAm[dAm.length - 1].trim();
				indexes += sep + k;
			}
		}
		i.putExtra("calDayDifDates", difDates);
		i.putExtra("calDayDates", dates);
		i.putExtra("calDayTimes", times);
		i.putExtra("calDayIndexes", indexes);
		return i;
	}
}
