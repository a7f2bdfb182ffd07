/*
 * Shows one day of calendar events as 24 hourly list rows starting at 9 am, with a spinner to
 * choose which date is shown. onCreate reads four comma-separated intent extras into arrays, fills
 * the spinner with the difDates entries and calls refreshView, which installs an adapter whose
 * getView builds each hour row. Each row collects the events whose date matches the spinner
 * selection and whose time, parsed by hourOf, falls in that hour, and adds one labelled TextView
 * per event. Tapping an event opens NoteViewItem for the item attached to its label, and the menu
 * hands off to CalendarView to switch views.
 */
package zalbevik.main;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class DayViewActivity extends ZalbevikBaseListActivity {

	private final String LOG_TAG = "DayViewActivity";

	TextView titleText;
	/**
	 * difDates holds the spinner's date choices; dates, times and indexes are parallel arrays, so
	 * entry i of each describes one event and indexes[i] is a position in app.appItems.
	 */
	String[] difDates;
	String[] dates;
	String[] times;
	String[] indexes;
	Spinner spinner;
	String calDifDates;
	String calDates;
	String calTimes;
	String calIndexes;
	MyApp app;
	/**
	 * Sets both the row count and the modulus that wraps the 9 am start past midnight.
	 */
	private static int HOURS_PER_DAY = 24;
	Context mContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dayview);

		titleText = (TextView) findViewById(R.id.title_bar_text);

		// title
		if (titleText != null
				&& getIntent().getExtras().getString("title") != null)
			titleText.setText(getIntent().getExtras().getString("title"));
		else
			titleText.setText("kuku");

		// Each extra is one comma-separated string; the row loop reads dates, times and indexes
		// with the same i, so the three split arrays must be the same length.
		calDifDates = getIntent().getExtras().getString("calDayDifDates");
		calDates = getIntent().getExtras().getString("calDayDates");
		calTimes = getIntent().getExtras().getString("calDayTimes");
		calIndexes = getIntent().getExtras().getString("calDayIndexes");

		// all calendar extras are required
		if (calDifDates == null || calDates == null || calTimes == null
				|| calIndexes == null) {
			Log.e(LOG_TAG, "missing intent parameters");
			return;
		}

		// get app with objects
		this.app = (MyApp) this.getApplicationContext();
		if (this.app == null) {
			Log.e(LOG_TAG, "app is null");
			return;
		}

		this.difDates = calDifDates.split(",");
		this.dates = calDates.split(",");
		this.times = calTimes.split(",");
		this.indexes = calIndexes.split(",");
		Log.d(LOG_TAG, "difDates.l=" + difDates.length);

		this.spinner = (Spinner) this.findViewById(R.id.s1);

		// An empty extra still splits into one element, so this check skips the adapter only when
		// the array has no elements at all.
		if (this.difDates.length > 0) {
			ArrayAdapter<String> adt = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, difDates);

			adt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.spinner.setAdapter(adt);
			this.spinner.setSelection(0);
		}

		// Each new spinner selection rebuilds the whole adapter, so every row re-filters its
		// events against the newly chosen date.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				refreshView(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		getListView().setDividerHeight(0);

		// Fills the list straight away with the events for the first date.
		refreshView(0);

	}

	/**
	 * Replaces the list adapter with one of 24 hourly rows; the rows match events against
	 * spinner.getSelectedItemPosition() rather than the position argument, so the spinner's
	 * current state decides which date is shown.
	 */
	public void refreshView(int position) {

		Log.d(LOG_TAG, "refresh view called. start setting up adapter");
		setListAdapter(new ListAdapter() {

			// Rows report themselves disabled so the list takes no selection; taps reach only the
			// event TextViews added inside each row.
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return false;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
			}

			@Override
			public int getCount() {

				return HOURS_PER_DAY;

			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public int getItemViewType(int position) {
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				LayoutInflater inflater = getLayoutInflater();
				// convertView is ignored and a new row view is inflated on every call.
				View theView = inflater.inflate(R.layout.dayview_list_item,
						getListView(), false);

				TextView hourTV = (TextView) theView.findViewById(R.id.hourTV);
				TextView amTV = (TextView) theView.findViewById(R.id.amTV);
				hourTV.setTextColor(mContext.getResources().getColor(
						R.color.list_text_color));
				amTV.setTextColor(mContext.getResources().getColor(
						R.color.list_text_color));

				hourTV.setTypeface(Typeface.createFromAsset(getAssets(),
						"fonts/ComicSansMS.ttf"));
				amTV.setTypeface(Typeface.createFromAsset(getAssets(),
						"fonts/ComicSansMS.ttf"));

				LinearLayout eventsLL = (LinearLayout) theView
						.findViewById(R.id.eventsLL);

				// rows start at 9 am
				int hour = (position + 9) % HOURS_PER_DAY;

				// Worked example: position 0 gives hour 9 shown as "9 am", position 3 gives 12
				// shown as "12 pm", position 4 gives 13 shown as "1 pm", and position 15 wraps to
				// 0 shown as "12 am".
				if (hour < 12)
					amTV.setText("am");
				else
					amTV.setText("pm");

				if (hour == 0)
					hourTV.setText("12");
				else if (hour > 12)
					hourTV.setText(String.valueOf(hour - 12));
				else
					hourTV.setText(String.valueOf(hour));

				int ii = 0;

				boolean done = false;

				// remove event views previously added to this row
				while (!done) {
					// Event views in a row carry ids position * 10 + ii, so row 3 holds ids 30,
					// 31, 32 and so on; the loop removes them in that order and stops at the first
					// id not found.
					if (eventsLL.findViewById(position * 10 + ii) != null) {
						Log.d(LOG_TAG, "remove!");
						eventsLL.removeView(eventsLL.findViewById(position * 10
								+ ii));
					} else
						break;
					ii++;
				}

				ii = 0;

				// Scans every event and keeps those whose date string equals the selected spinner
				// date and whose parsed hour equals this row's hour; a time hourOf cannot place
				// returns -1, which never equals a row hour.
				for (int i = 0; i < dates.length; i++) {
					int eventHour = hourOf(times[i]);

					if (dates[i].equals(difDates[spinner
							.getSelectedItemPosition()])
							&& eventHour == hour) {

						TextView tx = new TextView(mContext);
						// indexes[i] must parse as an integer and be a valid position in
						// app.appItems, or this line throws.
						ItemObject io = app.appItems.get(Integer
								.parseInt(indexes[i]));
						String s = "";
						int num = 0;
						// label with the first two fields of types other than 6 and 5
						for (int j = 0; j < (io.getFields().size()); j++) {

							if ((io.getFields().get(j).getType() != NoteEdit.TYPE_DATEANDTIME && io
									.getFields().get(j).getType() != NoteEdit.TYPE_TIME))
								if (num == 0) {
									s += io.getFields().get(j).getValue();
									num++;
								} else if (num == 1) {
									s += ", " + io.getFields().get(j).getValue();
									break;
								}
						}
						// If no field qualified for the label, the event's raw time string is used
						// instead.
						if (s.length() == 0)
							s += times[i];

						SpannableString spanString = new SpannableString(s
								+ "\n");
						spanString.setSpan(new UnderlineSpan(), 0,
								spanString.length(), 0);
						// The ItemObject itself is attached as a span over the whole label, which
						// lets the click handler recover the item from the text alone.
						spanString.setSpan(io, 0, spanString.length(), 0);

						tx.setText(spanString);

						tx.setTextSize(14);

						tx.setTextColor(Color.BLUE);

						tx.setTypeface(Typeface.createFromAsset(
								mContext.getAssets(), "fonts/ComicSansMS.ttf"));

						tx.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						// Follows the id scheme the removal loop above searches for; ii counts
						// only the events added to this row.
						tx.setId(position * 10 + ii);

						Log.d(LOG_TAG,
								("i=" + i + ", add item:" + s + ", id=" + (position * 10 + ii)));

						tx.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								TextView t = (TextView) v;
								// Reads back the ItemObject span set when the label was built;
								// exactly one is expected because each label gets one.
								SpannedString s = (SpannedString) t.getText();
								ItemObject[] itemSpans = s.getSpans(0, s.length(),
										ItemObject.class);
								if (itemSpans.length == 1) {
									Intent i = new Intent(mContext,
											NoteViewItem.class);

									// NoteViewItem receives the item's id as a string and "Cal" as
									// the type.
									i.putExtra("Index", itemSpans[0].getItemId()
											.toString());
									i.putExtra("Type", "Cal");
									mContext.startActivity(i);
								} else
									Log.e(LOG_TAG, "no ids");

							}
						});

						eventsLL.addView(tx);
						ii++;
					}
				}
				// Keeps each hour row at least 60 pixels tall, so hours with no events still take
				// space.
				eventsLL.setMinimumHeight(60);
				return theView;
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the single menu entry that onMenuItemSelected handles.
		menu.add(0, R.id.change_view, 0, "Change view");
		return true;
	}

	// offers the list's other views, given in the "menu" extra, as CalendarView does
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() != R.id.change_view)
			return super.onMenuItemSelected(featureId, item);
		CalendarView.changeView(this, getIntent().getExtras().getString("Id"), titleText.getText().toString(),
				getIntent().getExtras().getString("menu"), "Calendar (day)");
		return true;
	}

	static int hourOf(String time) {
		String theTime = null;
		int hour = -1;

		// "9:30pm" parses to 9 and then becomes 21. "2pm" and "2 pm" become 14, "12am"
		// 0. A time with no ":", "am" or "pm" keeps -1 and matches no row. A
		// non-numeric hour throws NumberFormatException.
		theTime = time.toLowerCase();

		// A colon form takes the text before the first ":" as the hour, and the am and pm branches
		// below then run only when no colon was found.
		if (theTime.contains(":"))
			hour = Integer.parseInt(theTime.split(":")[0].trim());

		if (theTime.contains("pm") && hour == -1)
			hour = Integer.parseInt(theTime.split("pm")[0].trim());
		if (theTime.contains("am") && hour == -1)
			hour = Integer.parseInt(theTime.split("am")[0].trim());

		// Because the test is hour < 12, "12:15pm" stays 12 while "1:15pm" becomes 13.
		if (theTime.contains("pm") && hour < 12)
			hour += 12;
		if (theTime.contains("am") && hour == 12)
			hour = 0;
		return hour;
	}

	@Override
	public String getChildActivityName() {
		// Reports this activity's name to the base list activity.
		return "DayViewActivity";
	}

	/**
	 * Nothing to reload here, since the rows are built from intent extras in onCreate and
	 * refreshView.
	 */
	@Override
	public void fillData(String calledFrom) {

	}
}
