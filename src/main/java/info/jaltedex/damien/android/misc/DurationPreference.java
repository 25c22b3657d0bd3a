/*
 * Preference dialog that edits a duration stored as an int number of seconds. The dialog inflates
 * a days/hours/minutes/seconds form and fills it from the persisted value. On OK it sums the
 * fields back into seconds through DurationToolbox. durationToString gives the same split as text.
 */
package info.jaltedex.damien.android.misc;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import info.jaltedex.damien.android.aNag.R;

public class DurationPreference extends DialogPreference {
	private Context context = null;
	private View me = null;
	private EditText d = null, h = null, m = null, s = null;
	/**
	 * Used when nothing is persisted yet: 900 s shows as 0d 0h 15m 0s. Replaced when
	 * setDefaultValue receives an Integer.
	 */
	private Integer defaultValue = 900;

	public DurationPreference(Context context) {
		this(context, null);
	}

	public DurationPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DurationPreference(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		this.context = context;
		setPositiveButtonText("Ok");
		setNegativeButtonText("Cancel");
		// Makes persistInt and getPersistedInt use the shared preferences under this preference's
		// key.
		setPersistent(true);
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// Kept in a field so that onBindDialogView and onDialogClosed work on this inflated form.
		me = li.inflate(R.layout.duration_form, null, false);
		return me;
	}
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		d = (EditText)me.findViewById(R.id.et_days);
		h = (EditText)me.findViewById(R.id.et_hours);
		m = (EditText)me.findViewById(R.id.et_minutes);
		s = (EditText)me.findViewById(R.id.et_seconds);
		// Example: a persisted 3725 fills the fields 0, 1, 2 and 5.
		DurationToolbox.timestampToTextviews(getPersistedInt(defaultValue), d, h, m, s);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Blank or non-numeric fields count as 0.
			int sum = DurationToolbox.sumTextviews(d, h, m, s);
			persistInt(sum);
			// The listener's return value is ignored, and the value is already saved before it
			// runs.
			callChangeListener(sum);
		}
	}

	@Override
	public void setDefaultValue(Object value) {
		super.setDefaultValue(value);
		// Non-Integer defaults still reach the superclass but leave the local fallback at its
		// current value.
		if (!(value instanceof Integer))
			return;
		defaultValue = ((Integer)value);
	}

	public static String durationToString(int duration) {
		// Example: 90061 gives "1d 1h 1m 1s". The day count is not capped, so 100 days shows as
		// "100d ...".
		return String.format("%dd %dh %dm %ds", duration / 86400, duration % 86400 / 3600, duration % 3600 / 60, duration % 60);
	}
}
