/*
 * Supplies the cells of a month grid: refreshDays lays the month's day numbers into the days
 * array, with blank strings before the first day and after the last so the count is a multiple of
 * seven, and getView turns each entry into a cell. Items handed over by setItems appear as
 * underlined blue links under the day whose number equals their itemDates entry, and tapping one
 * opens NoteViewItem for that item's id. The constructor moves the given calendar to the first of
 * its month and keeps a clone with the original day, which getView highlights in white.
 */
package zalbevik.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class CalendarAdapter extends BaseAdapter {
	
	private String LOG_TAG = "CalendarAdapter";
	
	private Calendar month;
	/**
	 * Clone taken before the constructor moves month to day 1, so it still holds the day to
	 * highlight.
	 */
	private Calendar selectedDate;
	
	public String[] days;
	private ArrayList<String> items;
	private Context mContext;
	
	/**
	 * itemDates, itemTitles and itemIds are read in parallel by index, so entry k of each
	 * describes one item and the three must have the same length.
	 */
	private ArrayList<Integer> itemDates;
	private ArrayList<String> itemTitles;	
	private ArrayList<UUID> itemIds;

	
	/**
	 * Offset for the first column; at 0 the formulas in refreshDays put Sunday in the first
	 * column, since Calendar numbers Sunday as 1.
	 */
	static final int FIRST_DAY_OF_WEEK = 0;

	public CalendarAdapter(Context c, Calendar monthCalendar) {
		month = monthCalendar;
		selectedDate = (Calendar) monthCalendar.clone();
		mContext = c;
		// This also changes the caller's calendar, since month is the same instance.
		month.set(Calendar.DAY_OF_MONTH, 1);
		items = new ArrayList<String>();
		itemDates = new ArrayList<Integer>();
		itemTitles = new ArrayList<String>();
		itemIds = new ArrayList<UUID>();
		refreshDays();
	}
	
	/**
	 * The lists are kept as given, and refreshDays clears these same objects. Nothing redraws
	 * here, so the grid shows them only when getView runs again.
	 */
	public void setItems(ArrayList<Integer> itemDates, ArrayList<String> itemTitles, ArrayList<UUID> itemIds) {
		this.itemDates = itemDates;
		this.itemTitles = itemTitles;
		this.itemIds = itemIds;
		Log.d(LOG_TAG, "itemDates.size=" + itemDates.size() + ", itemTitles.size=" + itemTitles.size());

	}

	public int getCount() {
		return days.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	// create a new view for each item referenced by the Adapter
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Only a new cell is inflated; a recycled one keeps its day view and container, which are
		// reset below.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.calendar_item, null);
		}
		
		TextView dayView = (TextView) v.findViewById(R.id.date);

		LinearLayout container = (LinearLayout) v.findViewById(R.id.view_container);
		// reset old TextView
		// A recycled cell still holds the links added for the position it showed before, which
		// may be another one. Every child after the day number (child 0) is such a link.
		while(container.getChildCount() > 1)
		{
			Log.d(LOG_TAG, "remove!");
			container.removeViewAt(1);
		}
		
		// disable empty days from the beginning
		if (days[position].equals("")) {
			dayView.setClickable(false);
			dayView.setFocusable(false);
			v.setBackgroundColor(Color.parseColor("#DDffffff"));
		} else if (month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
				&& month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH)
				&& days[position].equals("" + selectedDate.get(Calendar.DAY_OF_MONTH))) {
			// Highlights the kept day only when the shown month and year are the ones it came
			// from; days holds the plain number, e.g. "7".
			v.setBackgroundColor(Color.WHITE);
		} else {
			v.setBackgroundResource(R.drawable.yellowb);
		}
		dayView.setText(days[position]);
		
		// add items into the calendar
		// create date string for comparison
		String date = days[position];
		// Pads to two digits, e.g. "7" becomes "07", which Integer.parseInt below still reads as
		// 7. Blank cells stay "".
		if(date.length() == 1) {
			date = "0" + date;
		}
		String monthStr = "" + (month.get(Calendar.MONTH) + 1);
		if(monthStr.length() == 1) {
			monthStr = "0" + monthStr;
		}
	
		// add a link for each item on this date
		int i = 0;
		for (int dd = 0; dd < itemDates.size(); dd++) {
			// Matches on the day number alone, so itemDates are expected to be days of the shown
			// month. The length check keeps parseInt off blank cells.
			if (date.length() > 0 && 
					Integer.parseInt(date) == itemDates.get(dd)) {
				TextView tx = new TextView(mContext);
				tx.setTextColor(Color.BLUE);


				SpannableString spanString = new SpannableString(itemTitles.get(dd) + "\n");

				
				spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
				
				// The item's id travels inside the link text as a span, which the click listener
				// reads back.
				ItemObject io = new ItemObject(itemIds.get(dd), null, null, null, null, 0);
				
				spanString.setSpan(io, 0, spanString.length(), 0);
				

				tx.setText(spanString);
				tx.setTextSize(10);
		        tx.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"fonts/ComicSansMS.ttf"));

		        tx.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				//concat id together
				tx.setId(position*10+i);
				Log.d(LOG_TAG, "i=" + dd + ", add item:" + itemTitles.get(dd) + ", id=" + (position*10+i));
				// i counts the links on this cell, so ids are position*10+i, e.g. the third link
				// on position 12 gets 122.
				i++;
				
				tx.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TextView t = (TextView) v;
						SpannedString s = (SpannedString) t.getText();
	
						// Opens the item only when the text carries exactly one ItemObject span,
						// passing its id as a string under "Index" with "Type" set to "Cal";
						// otherwise it only logs.
						if(s.getSpans(0, s.length(), ItemObject.class).length == 1)
						{
							Intent i = new Intent(mContext, NoteViewItem.class);
							i.putExtra("Index", s.getSpans(0, s.length(), ItemObject.class)[0].getItemId().toString());
							i.putExtra("Type", "Cal");
							mContext.startActivity(i);
						}
						else
						{
							Log.e(LOG_TAG, "no ids");
						}

					}

				});
				container.addView(tx);
			}
		}
		// Gives the cell full width and a fixed height of 300 pixels, however many links it holds.
		container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 300));
		return v;
	}

	public void refreshDays() {
		// clear items
		items.clear();
		Log.d(LOG_TAG, "days refreshed.");
		// Also empties the lists handed over by setItems, since they are the same objects.
		itemDates.clear();
		itemTitles.clear();
		itemIds.clear();
		int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Calendar numbers DAY_OF_WEEK from Sunday=1 to Saturday=7, so firstDay-1 blanks come
		// before day 1.
		int firstDay = month.get(Calendar.DAY_OF_WEEK);
		Log.d(LOG_TAG, "firstDay=" + firstDay + ", lastDay=" + lastDay);

		// figure size of the array
		if (firstDay == 1) {
			// With a Sunday 1st no blanks lead, e.g. lastDay 30 gives 30 + (7 - 2) = 35 cells.
			days = new String[lastDay + (FIRST_DAY_OF_WEEK * 6) + (7 - (lastDay + (FIRST_DAY_OF_WEEK * 6)) % 7)];
		} else {
			// Leading blanks plus days, padded up: a Wednesday 1st (4) with lastDay 31 gives 31 +
			// 3 = 34, plus 7 - 34 % 7 = 1, so 35 cells.
			days = new String[lastDay + firstDay - (FIRST_DAY_OF_WEEK + 1) + (7 - (lastDay + firstDay - (FIRST_DAY_OF_WEEK + 1)) % 7)];
		}

		for (int i = 0; i < days.length; i++) {
			days[i] = "";
		}

		// populate days
	
		int j = 1;
		if (firstDay > 1) {
			j = firstDay + FIRST_DAY_OF_WEEK;
		} 
		int d = 1;
		// Day d goes to index j-2+d, e.g. with firstDay 4 days 1..31 fill indices 3..33 and index
		// 34 stays blank.
		for (int i = j - 1; i < j - 1 + lastDay; i++) {
			days[i] = "" + d;
			d++;
		}
	}
}
