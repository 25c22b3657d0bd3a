/*
 * Holds the list of PatternFilter objects and stores it in SharedPreferences as one string of
 * filter strings joined by '|'. reload parses that string, and save writes toString back under the
 * same key. The match methods report whether any filter in the list applies.
 */
package info.jaltedex.damien.helpers.monitoring;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class PatternFilterHolder {
	private SharedPreferences sharedPrefs;
	private static final String PATTERN_FILTERS_KEY = "pattern_filters";
	
	/**
	 * Stays null until reload runs or the field is assigned, and toString and the match methods
	 * iterate it.
	 */
	public ArrayList<PatternFilter> filters = null;
	
	public PatternFilterHolder(SharedPreferences preferences, boolean load) {
		this.sharedPrefs = preferences;
		if(load) reload();
	}
	
	public void save() {
		SharedPreferences.Editor editor = this.sharedPrefs.edit();
		editor.putString(PATTERN_FILTERS_KEY, this.toString());
		// commit writes the value synchronously.
		editor.commit();
	}
	
	public void reload () {
		ArrayList<PatternFilter> filters = new ArrayList<PatternFilter>();
		// The '|' is escaped because split takes a regexp, and Base64 filter text cannot contain
		// it; an empty stored value gives one empty piece, which is skipped, leaving an empty
		// list.
		String[] stringFilters = this.sharedPrefs.getString(PATTERN_FILTERS_KEY, "").split("\\|");
		for(String filter : stringFilters) {
			if(filter != null && !filter.equals("")) {
				// An invalid entry throws IllegalArgumentException out of reload before the field
				// is assigned, so the previous list stays in place.
				filters.add(new PatternFilter(filter));
			}
		}
		this.filters = filters;
	}
	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for(PatternFilter filter : this.filters){
			if(first) {
				first = false;
			} else {
				builder.append("|");
			}
			builder.append(filter.toString());
		}
		return builder.toString();	
	}

	/**
	 * Checks every filter regardless of its host, service or message flags.
	 */
	public boolean matchString(String toMatch) {
		boolean ret = false;
		for(PatternFilter filter : this.filters){
			if(filter.matchString(toMatch)) ret = true;
		}
		return ret;
	}

	public boolean matchHost(Host host) {
		boolean ret = false;
		// The loop does not stop at the first match, so every filter is evaluated each time.
		for(PatternFilter filter : this.filters){
			if(filter.forHost && filter.matchString(host.hostname)) ret = true;
		}
		return ret;
	}

	public boolean matchService(Service service) {
		boolean ret = false;
		for(PatternFilter filter : this.filters){
			if(filter.forService && filter.matchString(service.servicename)) ret = true;
		}
		return ret;
	}

	public boolean matchMessage(Service service) {
		boolean ret = false;
		for(PatternFilter filter : this.filters){
			if(filter.forMessage && filter.matchString(service.message)) ret = true;
		}
		return ret;
	}
}
