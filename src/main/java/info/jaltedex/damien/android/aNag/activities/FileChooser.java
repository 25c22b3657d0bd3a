/*
 * A simple file picker that starts in the aNag folder under external storage, or in its nearest
 * existing parent. The path field holds the current directory. Every way of moving (the up button
 * or tapping a directory) changes path and then calls update, which refills the list backing the
 * ListView. Tapping a file returns its file: Uri with RESULT_OK; cancel returns RESULT_CANCELED.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.jaltedex.damien.android.aNag.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooser extends BaseActivity
{
	private TextView tvPath = null;
	private File path = null;
	private ArrayList<String> files = new ArrayList<String>();
	private ArrayAdapter<String> adapter = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ab.hide();

		Log.d(TAG,"onCreate");

		// init
		this.path = new File(Environment.getExternalStorageDirectory(),"aNag");
		// Climbs up until it reaches the first folder that exists.
		while(!this.path.exists())
		{
			this.path = this.path.getParentFile();
		}

		setContentView(R.layout.filechooser);
		applyInsets(R.id.root_layout);

		// directory
		tvPath = (TextView) findViewById(R.id.curentPath);

		findViewById(R.id.up).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// At the root getParentFile is null, so path stays the same and the list is
					// just refreshed.
					if (FileChooser.this.path.getParentFile() != null) FileChooser.this.path = FileChooser.this.path.getParentFile();
					FileChooser.this.update();
				}
			}
		);
		findViewById(R.id.cancel).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					FileChooser.this.finish();
				}
			}
		);

		// file list
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(this.adapter = new ArrayAdapter<String>(this, R.layout.small_listitem, this.files));
		lv.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Directory names carry a trailing "/", which java.io.File removes when it
					// normalizes the path.
					TextView tv = (TextView) view.findViewById(android.R.id.text1);
					File file = new File(FileChooser.this.path, tv.getText().toString());
					if (file.isDirectory())
					{
						FileChooser.this.path = file;
						FileChooser.this.update();
					}
					else
					{
						Intent res = new Intent();
						res.setData(Uri.fromFile(file));
						setResult(RESULT_OK,res);
						FileChooser.this.finish();
					}
				}
			}
		);

		// first update
		this.update();
	}

	public int getAdditionnalWindowFeature()
	{
		return Window.FEATURE_NO_TITLE;
	}
	public void update()
	{
		// Example: "/sdcard/aNag" is shown as "/sdcard/aNag/", but the root stays "/".
		this.tvPath.setText(this.path.toString() + (this.path.toString().equals("/") ? "" : "/"));
		// unreadable directories give no listing
		File[] listed = this.path.listFiles();
		List<File> flist = Arrays.asList(listed != null ? listed : new File[0]);
		// Entries are sorted by name ignoring case, then split so folders come first; each group
		// keeps the sorted order.
		Collections.sort(flist, new Comparator<File>() {
			public int compare(File object1, File object2) {
				return object1.getName().compareToIgnoreCase(object2.getName());
			} 
		});
		List<String> dirs = new ArrayList<String>();
		List<String> fils = new ArrayList<String>();
		String name;
		for (File f : flist)
		{
			if (f.isDirectory())
			{
				name = f.getName() + "/";
				dirs.add(name);
			}
			else
			{
				fils.add(f.getName());
			}
		}
		// The list is changed in place because the adapter wraps this same list;
		// notifyDataSetChanged then redraws it.
		this.files.clear();
		this.files.addAll(dirs);
		this.files.addAll(fils);
		this.adapter.notifyDataSetChanged();
	}
}
