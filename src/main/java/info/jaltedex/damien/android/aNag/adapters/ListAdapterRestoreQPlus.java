package info.jaltedex.damien.android.aNag.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import info.jaltedex.damien.android.aNag.R;

//
// List all files for restoring settings
//
public class ListAdapterRestoreQPlus extends BaseAdapter implements ListAdapter {

	private LayoutInflater inflater;
	private String path = null;
	private DocumentFile[] filelist = null;
	private Uri uri = null;
	/**
	 * Set by setUriAndDocumentFiles, with filelist, which the rows are built from.
	 */
	private DocumentFile documentFiles[] = null;
	@SuppressWarnings("CanBeFinal")
	private boolean hasMissingPerms = false;

	public ListAdapterRestoreQPlus(LayoutInflater inflater){
		this.inflater  = inflater;
		refresh();
	}

	public void refresh(){
		try{
			notifyDataSetChanged();
		}catch(Exception ignored){
		}
	}

	/**
	 * path is set only when the URI path contains exactly one ':'; otherwise the previous value
	 * stays.
	 */
	public void setUriAndDocumentFiles( Uri uri, DocumentFile[] documentFiles ){
		this.uri = uri;
		this.documentFiles = documentFiles;
		this.filelist = documentFiles;

		// /tree/primary:Directory_name
		String[] tab = uri.getPath().split(":");
		if( tab.length == 2 ) path = tab[1];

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

		// Row 0 opens a directory, row 1 creates a backup when a path is known, and files follow.
		if( position == 0 ){

			holder.firstTV.setText("Open directory");

			String appendix = "";
			if( path != null )
				appendix = "Current directory: " + path;

			holder.secondTV.setText(appendix);

		} else if( position == 1 && path != null ){

			holder.firstTV.setText("Backup ...");

			String appendix = "Create a backup file in " + path;
			holder.secondTV.setText(appendix);

		}else{
			// Files start at position 2 (1 without the backup row), so the first file is at index 0.
			holder.firstTV.setText(filelist[position-(path != null ? 2 : 1)].getName());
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
		// The action rows have no item behind them.
		int first = path != null ? 2 : 1;
		if( position < first ) return null;

		return filelist[position-first];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return (filelist != null ? filelist.length : 0) +
				1 + // "open directory" is always present
				(path != null ? 1 : 0); // "Backup" is only there when a path is known
	}

}
