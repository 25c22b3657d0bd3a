package info.jaltedex.damien.android.misc;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import info.jaltedex.damien.android.aNag.R;

/**
 * Checkbox preference with a custom widget layout whose summary can wrap over many lines.
 */
public class LongSummaryCheckboxPreference extends CheckBoxPreference {
	public LongSummaryCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Each constructor sets the layout, since the preference may be created through any of
		// them.
		this.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
	}
	public LongSummaryCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
	}
	public LongSummaryCheckboxPreference(Context context) {
		super(context);
		this.setWidgetLayoutResource(R.layout.preference_custom_checkbox);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView summary = (TextView)view.findViewById(android.R.id.summary);
		// Raises the summary's line cap to 100 so that long descriptions wrap instead of being
		// cut.
		summary.setMaxLines(100);
	}
}
