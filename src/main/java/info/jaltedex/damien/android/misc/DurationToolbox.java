/*
 * Converts between a number of seconds and four days/hours/minutes/seconds text fields. It is used
 * by DurationPreference to fill its dialog and to read the dialog back.
 */
package info.jaltedex.damien.android.misc;

import android.widget.EditText;

public class DurationToolbox {
	// Splits a timestamp into days + hours + minutes + seconds textviews
	public static void timestampToTextviews(int timestamp, EditText d, EditText h, EditText m, EditText s) {
		// Example: 3725 s gives d=0, h=1 (3725 % 86400 / 3600), m=2 (3725 % 3600 / 60) and s=5.
		d.setText(Integer.toString(timestamp / 86400));
		h.setText(Integer.toString(timestamp % 86400 / 3600));
		m.setText(Integer.toString(timestamp % 3600 / 60));
		s.setText(Integer.toString(timestamp % 60));
	}

	// Converts days + hours + minutes + seconds textviews into a timestamp
	public static int sumTextviews(EditText d, EditText h, EditText m, EditText s) {
		// Each field is parsed on its own, so an empty or non-numeric field adds 0 without
		// affecting the others. Fields need not be normalized: 90 minutes adds 5400.
		int total = 0;
		try {
			String tmp = d.getText().toString();
			if (!"".equals(tmp))
				total += 86400 * Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
		}
		try {
			String tmp = h.getText().toString();
			if (!"".equals(tmp))
				total += 3600 * Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
		}
		try {
			String tmp = m.getText().toString();
			if (!"".equals(tmp))
				total += 60 * Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
		}
		try {
			String tmp = s.getText().toString();
			if (!"".equals(tmp))
				total += Integer.parseInt(tmp);
		} catch (NumberFormatException e) {
		}
		return total;
	}
}
