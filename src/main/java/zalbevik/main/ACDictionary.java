package zalbevik.main;

/**
 * Word lists offered by the editor's suggestion bar.
 */
public class ACDictionary {
	public static final String[] currentInfo = {"current location", "today", "current time"};
	public static final String[] roadNames = {"Street", "Avenue", "Road", "Boulevard", "Drive", "Lane",
		"Place", "Court", "Way", "Square", "Crescent", "Terrace", "Highway", "Parkway"};
	// symbols[0] separates hours and minutes, symbols[1] the parts of a date
	public static final String[] symbols = {":", "/"};
	public static final String[] time = {"am", "pm", ":00", ":30"};
	public static final String[] date = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
		"Saturday", "Sunday"};
	public static final String[] month = {"January", "February", "March", "April", "May", "June",
		"July", "August", "September", "October", "November", "December"};
	public static final String[] year = {"2010", "2011", "2012", "2013", "2014", "2015", "2016",
		"2017", "2018", "2019", "2020", "2021", "2022", "2023", "2024", "2025", "2026"};
}
