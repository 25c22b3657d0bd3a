package info.jaltedex.damien.android.misc;

import java.util.Calendar;

public class DaysOfTheWeek {
	// Display order; the names are also the keys of the quiet hours/days preferences
	public static final String[] daysOfTheWeek = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };

	// Calendar.SUNDAY (1) .. Calendar.SATURDAY (7) to the day's name
	public static String constToString(int calendarDay) {
		// Calendar.MONDAY is 2: Sunday (1) gives (1-2+7)%7 = 6, "Sunday"; Saturday (7) gives 12%7
		// = 5, "Saturday".
		return daysOfTheWeek[(calendarDay - Calendar.MONDAY + 7) % 7];
	}
}
