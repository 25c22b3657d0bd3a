package info.jaltedex.damien.helpers.monitoring;

import info.jaltedex.damien.android.aNag.services.UpdateService;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Class to store information about a Host
 * 
 */
public class Host implements Comparable<Host> {
	/**
	 * host name, displayed to user
	 */
	public String hostname = null;
	/**
	 * internal host name, used to perform host actions (recheck, sched or ack)
	 */
	public String hostname4orders = null;
	/**
	 * Host get a display name to aggregate multiple OrigHost to a single object
	 */
	public String displayname = null;
	/**
	 * Instance parent
	 */
	public Instance parent = null;

	/**
	 * Host has scheduled downtime?
	 */
	public boolean sched = false;
	/**
	 * is acknowledged?
	 */
	public boolean ack = false;
	/**
	 * Are notifications disabled ?
	 */
	public boolean notifdisabled = false;
	/**
	 * Is it flapping ?
	 */
	public boolean isFlapping = false;

	/**
	 * Holds one of the ST_* constants, and doubles as an index into STATES and STATES_SHORT.
	 */
	public byte state = 0;

	public boolean hasPNP = false;

	private ArrayList<Service> services;

	public static final byte ST_UP = 0;
	public static final byte ST_UNREACHABLE = 1;
	public static final byte ST_DOWN = 2;
	public static final byte ST_PENDING = 3;
	public static final byte MAX_STATE = 3;

	/*
	 * Array of strings used to display the state of the host
	 */
	public static final String[] STATES = { "UP", "UNREACH.", "DOWN", "PENDING" };
	/*
	 * Array of short strings used to display the state of the host
	 */
	public static final String[] STATES_SHORT = { "UP", "UN", "DO", "PE" };

	public boolean silenced;

	/*
	 * ST Type : 1 => HARD, 0 => SOFT null if not known
	 */
	public Byte state_type;

	public String peer_key = null;

	public String lastCheck = "";
	public String duration = "";
	/**
	 * -1 means the duration in seconds is not yet known.
	 */
	public int durationInSec = -1;

	// Explanatory message - for downtimes or ack
	public String statusInfo = "";

	/**
	 * true of the host has been triggered for notification
	 */
	public boolean triggeredNotif;

	/**
	 * the host Time Period it takes into account
	 */
	public int inNotificationPeriod = -1; // -1 while not known yet

	/**
	 * Init host default values
	 */
	public int UNREC = 0;
	/**
	 * These counters are not touched by updateCounters, which fills serviceCounter instead;
	 * getTotalServices sums them.
	 */
	public int OK = 0;
	public int WARN = 0;
	public int CRIT = 0;
	public int UNKN = 0;
	public int PEND = 0;

	public int totalServices = 0;

	/*
	 * int array holding the count for different threshold. 0 UNREC 1 OK 2 WARN
	 * 3 CRIT 4 UNKN
	 */
	public int[] serviceCounter = new int[5];

	/*
	 * int array holding the count that should trigger notifications 0 UNREC 1 OK 2 WARN 3 CRIT 4 UNKN
	 */
	public int[] serviceCounter4Notif = new int[5];

	/*
	 * Pattern extracting the host name or address from a host information page
	 */
	public static final Pattern HostOrIPExtractor = Pattern.compile("<DIV CLASS='data'>([^<]+)</DIV>", Pattern.CASE_INSENSITIVE);

	/**
	 * With a single name, the displayed name, display name and order name are all the same.
	 */
	public Host(String hn) {
		services = new ArrayList<Service>();

		this.hostname = hn;
		this.displayname = hn;
		this.hostname4orders = hn;
	}

	public Host(String hn, String orig) {
		services = new ArrayList<Service>();
		this.hostname = hn;
		this.displayname = hn;
		this.hostname4orders = orig;
	}

	public Host(String hn, String orig, String displayname) {
		services = new ArrayList<Service>();
		this.hostname = hn;
		this.displayname = displayname;
		this.hostname4orders = orig;
	}

	public void AddService(Service s) {
		services.add(s);
		// Automatically set parent
		if (s.parent == null) {
			s.parent = this;
		}
	}

	public void RemoveService(Service s) {
		services.remove(s);
	}

	public Iterator<Service> iterator() {
		return services.iterator();
	}

	public int getServiceCount() {
		return services.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Fails with a NullPointerException if no parent Instance was set.
		sb.append(String.format("Host(%s>%s, %s) \n", this.parent.instancename, this.hostname, this.state));

		Service s;
		for (Iterator<Service> iter = this.iterator(); iter.hasNext();) {
			s = iter.next();
			sb.append(s.toString());
		}

		return sb.toString();
	}

	/**
	 * @return the list'o'services
	 */
	public ArrayList<Service> getServices() {
		return services;
	}

	/**
	 * Update OK/WARN/... counter for the host
	 * 
	 */
	public boolean updateCounters() {
		// while parsing, before the stored silences are applied: no auto silence yet
		return updateCounters(false);
	}

	public boolean updateCounters(boolean autoSilence) {
		// Both counter arrays and the total are rebuilt from scratch on every call, so stale
		// counts never build up.
		boolean newNotif = false;

		// Reset triggered notifications counts
		Arrays.fill(this.serviceCounter, 0);
		Arrays.fill(this.serviceCounter4Notif, 0);
		this.totalServices = 0;

		for (Service s : services) {
			this.totalServices++;
			s.triggeredNotif = false;

			// NOT polled :
			if (UpdateService.skipack4notif && s.ack || (UpdateService.skiphostack4notif && s.parent.ack) || (UpdateService.skipsched4notif && s.sched)
					|| (UpdateService.skiphostsched4notif && s.parent.sched) || (UpdateService.skipnotifdisabled4notif && s.notifdisabled)
					|| (UpdateService.skiphostnotifdisabled4notif && s.parent.notifdisabled) || (UpdateService.skipflapping4notif && s.isFlapping)
					|| (UpdateService.skiphostflapping4notif && s.parent.isFlapping) || (UpdateService.skipunreachable && state == ST_UNREACHABLE) || (UpdateService.tier2_mode && s.durationInSec < UpdateService.tier2_delay)
					|| (s.silenced) || (s.parent.silenced) || (s.parent.inNotificationPeriod == 0) || (s.inNotificationPeriod == 0)) {

				// if the service has ack, sched or is flapping .. kinda ignore
				// it
				if (UpdateService.skipack && s.ack || (UpdateService.skiphostack && s.parent.ack) || (UpdateService.skipsched && s.sched)
						|| (UpdateService.skiphostsched && s.parent.sched) || (UpdateService.skipnotifdisabled && s.notifdisabled)
						|| (UpdateService.skiphostnotifdisabled && s.parent.notifdisabled) || (UpdateService.skipflapping && s.isFlapping)
						|| (UpdateService.skiphostflapping && s.parent.isFlapping) || (UpdateService.skipunreachable && this.state == Host.ST_UNREACHABLE)) {
					// ignore, don't consider service
				} else {
					// Update appropriate counter
					this.serviceCounter[s.i_status]++;
				}

			} else {
				// On this case, service triggers a notification
				this.serviceCounter4Notif[s.i_status]++; // Diff counter

				// only in service : trigger notif by ack
				s.triggeredNotif = false;

				// Only services whose natural order status reaches the configured threshold are
				// marked as triggering; lower ones are still counted.
				if (s.naturalOrderStatus >= UpdateService.natOrderTreshold) {
					s.triggeredNotif = true;

					// With auto silence on, and not delayed until opening, the service is silenced
					// right away and newNotif reports it; if silencing throws, it is neither
					// silenced nor reported.
					if (autoSilence && UpdateService.autoSilence && !UpdateService.autoSilenceOnOpen) {
						try {
							UpdateService.getSilenceManager().autoSilence(s);
							newNotif = true;
							s.silenced = true;
							newNotif = true;
						} catch (Exception exep) {
							exep.printStackTrace(); // Ignore
						}
					}
				}

				this.serviceCounter[s.i_status]++;
			}

		} // end for

		return newNotif;
	}

	/**
	 * Sums the named counters, not totalServices or serviceCounter, and leaves out PEND.
	 */
	public Integer getTotalServices() {
		return UNREC + OK + WARN + CRIT + UNKN;
	}

	/**
	 * Try to find service by name
	 * 
	 * @param sn
	 *            what is the name you're looking for ? :D
	 * @return the service or null is not found
	 */
	public Service getServiceByName(String sn) {
		Service s;
		for (Iterator<Service> iter = services.iterator(); iter.hasNext();) {
			s = iter.next();
			// Services with a null servicename cause a NullPointerException; the first match wins
			// if names repeat.
			if (s.servicename.equals(sn)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Return the "ExtInfo" : Ack, Sched, Flap, Notif Disabled...
	 * 
	 * @param mini
	 *            should mini version be used (character only)
	 * @return this extInfo formated String or an empty one
	 */
	public String extinfo(boolean mini) {
		ArrayList<String> ei = new ArrayList<String>();
		if (this.ack) {
			ei.add((mini ? "A" : "Ack"));
		}
		if (this.sched) {
			ei.add((mini ? "S" : "Sched"));
		}
		if (this.notifdisabled) {
			ei.add((mini ? "D" : "Notif dis."));
		}
		if (this.isFlapping) {
			ei.add((mini ? "F" : "Flap."));
		}
		if (this.silenced) {
			ei.add((mini ? "Si" : "Silence"));
		}
		if (this.inNotificationPeriod == 0) {
			ei.add((mini ? "!NP" : "Not in notif. per."));
		}

		StringBuilder sb = new StringBuilder();

		boolean first_element = true;
		// Parts are joined with "," in mini mode and ", " otherwise; no flags give an empty
		// string.
		for (String e : ei) {
			if (!first_element) {
				sb.append(mini ? "," : ", ");
			} else {
				first_element = false;
			}
			sb.append(e);
		}

		return sb.toString();
	}

	/**
	 * Return the "ExtInfo" : Ack, Sched, Flap, Notif Disabled... and allow before and end element to be set
	 * 
	 * @param before
	 *            text put before a non-empty extInfo
	 * @param after
	 *            text put after a non-empty extInfo
	 * @param mini
	 *            should mini version be used (character only)
	 * @return this extInfo formated String or an empty one
	 */
	public String extinfo(String before, String after, boolean mini) {
		String tmp = this.extinfo(mini);
		before = before == null ? "" : before;
		after = after == null ? "" : after;

		// before and after are added only when there is some extra info, so an empty result never
		// shows stray separators.
		return tmp.equals("") ? "" : before + tmp + after;
	}

	/**
	 * Reschedule a Host Check
	 * 
	 * @return the result given by the parent instance
	 */
	public String recheck() throws ClientProtocolException, IOException, ParseException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			org.apache.http.ParseException, JSONException {
		// All host actions are passed to the parent Instance, which must be set first.
		return this.parent.recheck(this);
	}

	public String sendCustomNoficication(String comment, boolean forced, boolean broadcast) throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			JSONException {

		return this.parent.sendCustomNoficication(this, comment, forced, broadcast);
	}

	public String sendComment(String comment, boolean persistent) throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			JSONException {
		return this.parent.sendComment(this, comment, persistent);
	}

	/**
	 * Remove the acknowledgement of this host
	 * 
	 * @return the result given by the parent instance
	 */
	public String removeAck() throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, org.apache.http.ParseException, JSONException {
		return this.parent.removeAck(this);
	}

	public String setAck(String message, boolean notify, boolean persistent, boolean sticky, String endTime) throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, JSONException {
		return this.parent.setAck(this, message, notify, persistent, sticky, endTime);
	}

	public String enableNotif() throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
		return this.parent.enableNotif(this);
	}

	public String disableNotif() throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
		return this.parent.disableNotif(this);
	}

	public CmdSubmitionResult getAckEndTime() throws ClientProtocolException, IOException, ParseException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		return this.parent.getAckEndTime(this);
	}

	public String recheckall() throws ClientProtocolException, IOException, ParseException, KeyStoreException, NoSuchAlgorithmException, CertificateException, org.apache.http.ParseException, JSONException {
		return this.parent.recheckall(this);
	}

	public String enableAllNotif() throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
		return this.parent.enableAllNotif(this);
	}

	public String disableAllNotif() throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
		return this.parent.disableAllNotif(this);
	}

	public String getHostOrIP() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return this.parent.getHostOrIP(this);
	}

	public void shrink() {
		services.trimToSize();
	}

	@Override
	public int compareTo(Host host) {
		// Orders hosts by hostname alone, case-sensitively; a null hostname throws.
		return hostname.compareTo(host.hostname);
	}

	public String sendPassiveCheck(String message, int severity) throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {

		return this.parent.sendPassiveCheck(this, message, severity);
	}

	/**
	 * Extract information to generate downtime from host
	 * 
	 * @return the downtime elements given by the parent instance
	 * @throws ParseException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public DowntimeElements getDowntimeElements() throws ParseException, ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {

		return this.parent.getDowntimeElements(this);
	}

}
