/*
 * Edits a time of day in a TimePicker dialog and persists it as a zero-padded 24-hour "HH:MM"
 * string. The picker is built when the dialog opens and loaded from the stored value or the
 * default. It is read back only when the dialog closes with Ok and the change listener accepts the
 * new value.
 */
package info.jaltedex.damien.android.misc;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A time of day, stored as "HH:MM" (24 hours).
 */
public class TimePickerPreference extends DialogPreference {
	private TimePicker picker = null;
	private String defaultValue = "00:00";

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText("Ok");
		setNegativeButtonText("Cancel");
		setPersistent(true);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Split on ':' into hours and minutes, so "07:30" sets 7 and 30.
		String[] time = getPersistedString(defaultValue).split(":");
		picker.setHour(Integer.parseInt(time[0]));
		picker.setMinute(Integer.parseInt(time[1]));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Locale.US keeps ASCII digits, so 9:05 is stored as "09:05" and splits back cleanly.
			String time = String.format(Locale.US, "%02d:%02d", picker.getHour(), picker.getMinute());
			if (callChangeListener(time))
				persistString(time);
		}
	}

	@Override
	public void setDefaultValue(Object value) {
		super.setDefaultValue(value);
		// Kept as the fallback for onBindDialogView while nothing is stored; a default that is not
		// a string leaves "00:00".
		if (value instanceof String)
			defaultValue = (String) value;
	}
}
