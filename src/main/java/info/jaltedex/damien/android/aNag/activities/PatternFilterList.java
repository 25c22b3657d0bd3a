/*
 * Edits the pattern filters held in UpdateService.filters through one dialog. Row 0 of the list is
 * the add row, so a click passes position - 1: -1 adds a filter, and 0 or more points into the
 * filters list. On Ok a new filter is built from the form and checked by parsing its string form
 * back. It is then appended or put in place of the old one, while Delete removes by index. Every
 * change is saved and the list refreshed.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.adapters.ListAdapterPatternFilters;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.PatternFilter;

/**
 * The pattern filters that leave hosts and services out of the next updates: row 0 adds one, a
 * filter's row edits or deletes it.
 */
public class PatternFilterList extends BaseActivity {
	// In the order of PatternFilter.TYPE_*
	private static final String[] TYPES = { "Regexp", "Equals", "Contains", "Starts with", "Ends with" };

	private ListAdapterPatternFilters adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pattern based filters");
		setContentView(R.layout.view_simplelistview);
		applyInsets(R.id.root_layout);

		ListView lv = (ListView) findViewById(R.id.simplelistview);
		adapter = new ListAdapterPatternFilters(getLayoutInflater());
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For row 0 the index is -1; the form is prefilled, titled "Edit" and offered a
				// Delete button only when the adapter returns a filter for the row.
				editFilter(position - 1, (PatternFilter) adapter.getItem(position));
			}
		});
	}

	/**
	 * @param index the filter's index, -1 to add one
	 */
	private void editFilter(final int index, final PatternFilter filter) {
		final View form = getLayoutInflater().inflate(R.layout.dialog_patternfilter, null);
		final Spinner type = (Spinner) form.findViewById(R.id.pf_type);
		final EditText pattern = (EditText) form.findViewById(R.id.pf_pattern);
		final CheckBox insensitive = (CheckBox) form.findViewById(R.id.pf_cb_insensitive);
		final CheckBox forHost = (CheckBox) form.findViewById(R.id.pf_cb_host);
		final CheckBox forService = (CheckBox) form.findViewById(R.id.pf_cb_service);
		final CheckBox forMessage = (CheckBox) form.findViewById(R.id.pf_cb_message);
		ArrayAdapter<String> types = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TYPES);
		types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(types);
		if (filter != null) {
			// The spinner position is the filter type, which works because TYPES follows the
			// TYPE_* order.
			type.setSelection(filter.type);
			pattern.setText(filter.originalPattern);
			insensitive.setChecked(filter.caseInsensitive);
			forHost.setChecked(filter.forHost);
			forService.setChecked(filter.forService);
			forMessage.setChecked(filter.forMessage);
		}

		AlertDialog.Builder builder = aNag.getAlertBuilder(this)
				.setTitle(filter == null ? "Add a filter" : "Edit filter")
				.setView(form)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A new object each time: an edited regexp must be compiled again
						PatternFilter edited = new PatternFilter();
						// The reverse of setSelection above: the selected position is stored as
						// the type byte.
						edited.type = (byte) type.getSelectedItemPosition();
						edited.caseInsensitive = insensitive.isChecked();
						edited.forHost = forHost.isChecked();
						edited.forService = forService.isChecked();
						edited.forMessage = forMessage.isChecked();
						edited.setPattern(pattern.getText().toString());
						// A pattern that does not parse back, such as an invalid regular
						// expression, shows the parser's message in a toast. The dialog then
						// closes without saving.
						try {
							// What reload() would refuse is not saved
							new PatternFilter(edited.toString());
						} catch (IllegalArgumentException e) {
							Toast.makeText(PatternFilterList.this, e.getMessage(), Toast.LENGTH_LONG).show();
							return;
						}
						// A negative index appends; otherwise the filter at index is replaced and
						// keeps its place in the order.
						if (index < 0)
							UpdateService.filters.filters.add(edited);
						else
							UpdateService.filters.filters.set(index, edited);
						saveAndRefresh();
					}
				});
		if (filter != null) {
			builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// index is an int, so remove drops the entry at that position rather than one
					// equal to an object.
					UpdateService.filters.filters.remove(index);
					saveAndRefresh();
				}
			});
		}
		builder.show();
	}

	private void saveAndRefresh() {
		// Saved on every change, so each Ok or Delete is stored as soon as it is made.
		UpdateService.filters.save();
		adapter.refresh();
	}
}
