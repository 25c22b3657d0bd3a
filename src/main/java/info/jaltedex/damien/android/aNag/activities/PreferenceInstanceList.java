/*
 * Lists the configured instances from the "main_prefs" shared preferences. A tap opens
 * PreferenceInstance, passing the instance name when the row has one. A long press toggles that
 * instance's "Server__<name>__enabled" flag. The adapter is refreshed after each toggle and on
 * every resume.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.adapters.ListAdapterInstance;

public class PreferenceInstanceList extends BaseActivity {	
    private ListAdapterInstance lai = null;
    private ListView lv = null;
    private SharedPreferences sharedPrefs = null;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Instance");
		setContentView(R.layout.view_simplelistview);
		applyInsets(R.id.root_layout);
		
		// MODE_MULTI_PROCESS makes the preferences file be reread when another process has changed
		// it.
		sharedPrefs = getSharedPreferences("main_prefs", Context.MODE_MULTI_PROCESS);
        
        lv = (ListView)findViewById(R.id.simplelistview);
        lai = new ListAdapterInstance(getLayoutInflater(), sharedPrefs);
        lv.setAdapter(lai);
        final Activity activity = this;
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		String instance = (String) parent.getItemAtPosition(position);
				Intent i = new Intent(activity, PreferenceInstance.class);

				// A null row item starts PreferenceInstance with no "instance" extra.
				if(instance != null) {
					i.putExtra("instance", instance);
				}
				
				startActivity(i);
        	}
        });
        
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press on the first row does nothing, but returning true still consumes
				// it.
				if(position == 0) {
					return true;
				}
				
				// toggle the enabled state of the selected instance
				String pref = "Server__" + ((String) parent.getItemAtPosition(position)) + "__enabled";
				// Only a flag that already exists is toggled, e.g. "Server__prod__enabled" true
				// becomes false.
				if( sharedPrefs.contains(pref) ) {
					Editor edit = sharedPrefs.edit();
					edit.putBoolean(pref, !sharedPrefs.getBoolean(pref, true));
					edit.commit();
				}
				
				// Refresh so the row shows the new enabled state.
				lai.refresh();
				
				return true;
			}
		});
	}
	
    public void onResume() {
        super.onResume(); 
        // Refresh on return so edits made in PreferenceInstance show up.
        lai.refresh();
    }

	protected void onPause() {
		super.onPause();
	}
}
