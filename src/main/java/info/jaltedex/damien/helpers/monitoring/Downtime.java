package info.jaltedex.damien.helpers.monitoring;

import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.misc.DurationPreference;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Downtime object to track downtimes on hosts or services
 * 
 */
public class Downtime {
	/**
	 * constant used for untyped downtimes
	 */
	public static byte UNDEF = 0;
	/**
	 * constant used for FIXED downtimes
	 */
	public static byte FIXED = 1;
	/**
	 * constant used for FLEXIBLE downtimes
	 */
	public static byte FLEXIBLE = 2;

	/**
	 * static extractor for downtimes
	 * 
	 * @param m
	 *            Matcher with all downtime '<TR CLASS...' entries
	 * @return the matched Downtime
	 */
	public static Downtime fromMatcher(Matcher m) {
		// The regex has two layouts: the id sits in group 10 or, when that group is not numeric,
		// in group 12, and the duration and trigger groups move with it.
		Downtime d = new Downtime();
		int durationGroup = 9; // The 'Duration' field is at the 9th position
								// when the id is found at the 10th one
		int idGroup = 11; // and the trigger id is then at the 11th position

		try {
			d.id = Integer.parseInt(m.group(10));
		} catch (NumberFormatException e) {
			// If group 12 is not numeric either, this NumberFormatException leaves the method
			// uncaught.
			d.id = Integer.parseInt(m.group(12)); // otherwise the id is at
													// the 12th position
			durationGroup = 10; // duration at the 10th position
			idGroup = 13; // and trigger id at the last position

		}

		d.host = m.group(1);
		d.service = m.group(2);
		d.entry_time = m.group(3);
		d.author = m.group(4);
		d.comment = m.group(5);
		d.start_time = m.group(6);
		d.end_time = m.group(7);
		d.type = m.group(8);
		d.duration = m.group(durationGroup);

		// id is extracted above

		if (m.group(idGroup).equals("null") || m.group(idGroup).equals("N/A")) {
			d.trigger_id = 0;
		} else {
			d.trigger_id = Integer.parseInt(m.group(idGroup));
		}

		return d;
	}

	/**
	 * On a JSONException the stack trace is printed and the partly filled Downtime is still
	 * returned, so later fields keep their defaults.
	 */
	public static Downtime fromJSONObject(JSONObject jso) {
		Downtime d = new Downtime();

		try {
			d.id = jso.getInt("downtime_id");
			d.host = jso.getString("host_name");

			// A downtime without "service_description" is a host downtime, and its service stays
			// null.
			if (jso.has("service_description")) {
				d.service = jso.getString("service_description");
			} else {
				d.service = null;
			}

			d.entry_time = jso.getString("entry_time");
			d.author = jso.getString("author");
			d.comment = jso.getString("comment");
			d.start_time = jso.getString("start_time");
			d.end_time = jso.getString("end_time");

			d.type = jso.getString("type");
			d.duration = jso.getString("duration");

			// trigger_id is read as a string because the source may send the literal "null", which
			// maps to 0.
			if (jso.getString("trigger_id").equals("null")) {
				d.trigger_id = 0;
			} else {
				d.trigger_id = Integer.parseInt(jso.getString("trigger_id"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return d;
	}

	public static Downtime fromThrukJSONObject(JSONObject jso, ThrukInstance inst) {
		Downtime d = new Downtime();

		try {
			d.id = jso.getInt("id");

			String peer_key = jso.getString("peer_key");

			// The peer alias is prefixed to the host name only when two or more peers exist, to
			// tell apart hosts with the same name.
			if (inst.getPeerAliasCount() < 2) {
				d.host = jso.getString("host_name");
			} else {
				d.host = inst.getPeerAlias(peer_key) + " " + jso.getString("host_name");
			}

			// An empty service description is treated the same as a missing one, meaning a host
			// downtime.
			if (!jso.has("service_description") || "".equals(jso.getString("service_description"))) {
				d.service = null;
			} else {
				d.service = jso.getString("service_description");
			}

			// Times come in seconds; the 1000L multiplier turns them into long milliseconds before
			// formatting, so the product cannot overflow an int.
			d.entry_time = aNag.ISODateFormat.format(jso.getInt("entry_time") * 1000L);
			d.author = jso.getString("author");
			d.comment = jso.getString("comment");
			d.start_time = aNag.ISODateFormat.format(jso.getInt("start_time") * 1000L);
			d.end_time = aNag.ISODateFormat.format(jso.getInt("end_time") * 1000L);

			// Any "fixed" value other than 1 is shown as Flexible.
			d.type = (jso.getInt("fixed") == 1 ? "Fixed" : "Flexible");
			d.duration = DurationPreference.durationToString(jso.getInt("duration"));

			d.trigger_id = jso.getInt("triggered_by");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return d;
	}

	public String name;
	public int id;
	public String host;
	public String service;
	public String entry_time;
	public long entry_tsms;
	public String author;
	public String comment;
	public String start_time;
	public long start_tsms;
	public String end_time;
	public long end_tsms;
	public String duration;
	public String type;
	public int trigger_id;
	public String trigger_by;

	/**
	 * Unlike the other parsers this one fills the *_tsms fields and the trigger name in
	 * trigger_by, not trigger_id.
	 */
	public static Downtime fromIcinga2APIJSONObject(JSONObject jso) {
		Downtime d = new Downtime();

		try {

			d.id = jso.getInt("legacy_id");
			d.name = jso.getString("__name");
			d.host = jso.getString("host_name");

			// Downtime applied on a service ?
			if (!"".equals(jso.optString("service_name"))) {
				d.service = jso.getString("service_name");
			} else {
				d.service = null;
			}

			// times are given in seconds, stored in milliseconds
			d.entry_tsms = (long) (jso.getDouble("entry_time") * 1000);
			d.entry_time = aNag.ISODateFormat.format(d.entry_tsms);
			d.author = jso.getString("author");
			d.comment = jso.getString("comment");
			d.start_tsms = (long) (jso.getDouble("start_time") * 1000);
			d.start_time = aNag.ISODateFormat.format(d.start_tsms);
			d.end_tsms = (long) (jso.getDouble("end_time") * 1000);
			d.end_time = aNag.ISODateFormat.format(d.end_tsms);

			d.type = (jso.getBoolean("fixed") ? "Fixed" : "Flexible");
			d.duration = DurationPreference.durationToString(jso.getInt("duration"));

			d.trigger_by = jso.getString("triggered_by");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return d;
	}

	public String peer_key = null;

	/**
	 * Nice representation of current downtime, for debugging purpose
	 */
	@Override
	public String toString() {
		return String.format("[%s: %s '%s' '%s']", super.toString(), this.id, this.host, this.service);
	}
}
