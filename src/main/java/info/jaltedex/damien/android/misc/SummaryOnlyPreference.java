package info.jaltedex.damien.android.misc;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Checkbox preference that displays only its summary text, with the title and checkbox hidden, and
 * cannot be selected.
 */
public class SummaryOnlyPreference extends CheckBoxPreference {
	public SummaryOnlyPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set in each constructor so taps never toggle the stored value.
		setSelectable(false);
	}
	public SummaryOnlyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelectable(false);
	}
	public SummaryOnlyPreference(Context context) {
		super(context);
		setSelectable(false);
	}

	@Override
		protected void onBindView(View view) {
			super.onBindView(view);
			// Hides the checkbox and title, leaving only the summary.
			view.findViewById(android.R.id.checkbox).setVisibility(View.GONE);
			view.findViewById(android.R.id.title).setVisibility(View.GONE);
			TextView v = (TextView)view.findViewById(android.R.id.summary);
			// Lets long summary text wrap over up to 100 lines.
			v.setMaxLines(100);
		}
}
