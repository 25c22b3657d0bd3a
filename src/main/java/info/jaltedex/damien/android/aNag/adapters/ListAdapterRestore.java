/*
 * Lists the settings files that PreferenceSerializer reports for the app below a "Backup ..." row
 * at position 0, so file n is row n+1 in getView, getItem and getCount. refresh reloads the file
 * names before notifying, and setHasMissingPerms stores its flag and calls refresh so the backup
 * row's text is redrawn. path is only shown in that text.
 */
package info.jaltedex.damien.android.aNag.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.misc.PreferenceSerializer;

//
// List all file for restoring settings
//
public class ListAdapterRestore extends BaseAdapter implements ListAdapter {

	private LayoutInflater inflater = null;
	private String filelist[] = null;
	private String path = null;
	/**
	 * When true, row 0 adds a warning that files may not appear and backup may run into problems.
	 */
	private boolean hasMissingPerms = false;

	public ListAdapterRestore(LayoutInflater inflater, String path){

		this.inflater  = inflater;
		this.path      = path;

		refresh();

	}

	public void refresh(){

		filelist = PreferenceSerializer.getRestorableFilenames(aNag.app);

		try{ notifyDataSetChanged(); }catch(Exception e){}

	}

	public void setHasMissingPerms( boolean missing ){

		hasMissingPerms = missing;
		refresh();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if( convertView != null && convertView.getId() == R.id.view_row_standard_two_tv )			{
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.row_standard_two_tv, null);
			holder = new ViewHolder();
			holder.firstTV = (TextView) convertView.findViewById(R.id.firstTextView);
			holder.secondTV = (TextView) convertView.findViewById(R.id.secondTextView);

			convertView.setTag(holder);
		}

		if( position == 0 ){

			holder.firstTV.setText("Backup ...");

			String appendix = "";
			if( hasMissingPerms )
				appendix = "\nsome permissions seems to be missing, files can not appear and problems might occurs at backup.";

			holder.secondTV.setText("Create a backup file in " + path + appendix);

		}else{
			// Rows after the first map to filelist[position-1]; e.g. row 1 shows the first file
			// name.
			holder.firstTV.setText(filelist[position-1]);
			holder.secondTV.setText("");
		}

		return convertView;
	}

	static class ViewHolder {
		TextView firstTV;
		TextView secondTV;
	}

	@Override
	public Object getItem(int position) {
		// The backup row has no file behind it, so it yields null.
		if( position == 0 ) return null;

		return filelist[position-1];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// One row more than there are files; with an empty file list only the backup row is shown.
		return filelist.length+1;
	}

}
