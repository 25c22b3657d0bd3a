/*
 * Shows the exclusion filters held by UpdateService.filters in a ListView, with an "Add a filter"
 * row at position 0 and filter n at row n+1. The adapter keeps no copy: getView, getItem and
 * getCount read the holder's filters list each time, so refresh only notifies observers. The
 * holder is the one UpdateService.filters referenced when the adapter was created; a later
 * reassignment of that static field is not seen here.
 */
package info.jaltedex.damien.android.aNag.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.PatternFilter;
import info.jaltedex.damien.helpers.monitoring.PatternFilterHolder;

//
// List all pattern filters
//
public class ListAdapterPatternFilters extends BaseAdapter implements ListAdapter {

	private LayoutInflater inflater = null;
	private PatternFilterHolder filters = UpdateService.filters;

	public ListAdapterPatternFilters(LayoutInflater inflater){

		this.inflater  = inflater;

		refresh();

	}

	public void refresh(){

		try{ notifyDataSetChanged(); }catch(Exception e){}

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Only a view with the generic_dualline_row id is reused; any other view is replaced by a
		// freshly inflated row.
		if( convertView != null && convertView.getId() == R.id.generic_dualline_row )			{
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.generic_dualline_row, null);
			holder = new ViewHolder();
			holder.firstLine = (TextView) convertView.findViewById(R.id.firstLine);
			holder.secondLine = (TextView) convertView.findViewById(R.id.secondLine);
			convertView.setTag(holder);
		}

		if( position == 0 ){

			holder.firstLine.setText("Add a filter");
			holder.secondLine.setText("Add a new exclusion filter");		
			
		}else{
		
			PatternFilter pf = filters.filters.get(position-1);
			
		    if( pf.originalPattern.equals("") ){
				holder.firstLine.setText("Empty pattern");
			}else{
				holder.firstLine.setText(pf.originalPattern);
			}

			// A type of 0 is described as Regexp and any other value as String.
			holder.secondLine.setText(
					String.format("%s applyed on: %s",
							pf.type == 0 ? "Regexp" : "String",
							pf.getApplyedOnString()
							)
					);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView firstLine;
		TextView secondLine;
	}

	@Override
	public Object getItem(int position) {
		
		try{
			// Row 0 is "Add a filter", so filter n is at row n+1, as in getView; other positions
			// return null.
			return filters.filters.get(position-1);
		}catch(Exception e){
			return null;
		}
		
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// One extra row for "Add a filter", so an empty holder still gives one row.
		return filters.filters.size() + 1;
	}

}
