/*
 * Stand-in for the outside SeekBarPreference, which no package registry serves: a preference with
 * a seek bar from 0 to a maximum, persisting an int. Only what the app calls is here.
 */
package com.robobunny;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private int maxValue = 100;
	private int currentValue = 0;
	private TextView valueText;

	/**
	 * The attributes go only to Preference. No maximum or minimum is read from them, so the bar
	 * spans 0 to 100 until setMaxValue is called, unlike the published SeekBarPreference, which
	 * reads these attributes.
	 */
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		currentValue = restorePersistedValue ? getPersistedInt(currentValue) : (Integer) defaultValue;
		if (!restorePersistedValue)
			persistInt(currentValue);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View titleAndSummary = super.onCreateView(parent);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(titleAndSummary);

		LinearLayout row = new LinearLayout(getContext());
		SeekBar seekBar = new SeekBar(getContext());
		seekBar.setId(android.R.id.progress);
		row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		valueText = new TextView(getContext());
		row.addView(valueText);
		layout.addView(row);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = view.findViewById(android.R.id.progress);
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(maxValue);
		seekBar.setProgress(Math.min(currentValue, maxValue));
		seekBar.setEnabled(isEnabled());
		seekBar.setOnSeekBarChangeListener(this);
		valueText.setText(Integer.toString(currentValue));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser)
			return;
		if (callChangeListener(progress)) {
			currentValue = progress;
			persistInt(progress);
		} else {
			seekBar.setProgress(currentValue);
		}
		valueText.setText(Integer.toString(currentValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
