/*
 * Holds one monitored service's state in public fields and forwards each of its action methods
 * (recheck, acknowledgements, comments, notification toggles, passive results, downtime and
 * acknowledgement lookups) to parent.parent, passing itself so that object can act on it. extinfo
 * builds a flag summary from this service's flags and from its parent host's matching flags, so
 * parent must be set before toString or extinfo run. updateCounters turns the text status into
 * i_status and naturalOrderStatus and bumps one of the parent's per-state counters.
 */
package info.jaltedex.damien.helpers.monitoring;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class Service {
	public static final String TAG = Service.class.getName();
    public String servicename = "", status = "";
    public byte i_status = -1; // numeric form of status (for comparisons), set by updateCounters
    /**
     * Stays -1 until updateCounters recognises the status; it is then read from
     * Constants.ST_TO_NATURAL_MAPING at the index given by i_status.
     */
    public byte naturalOrderStatus = -1;
    public String lastcheck = "", duration = "";
    public int durationInSec = -1;
    public String message = "", attempts = "";
    public boolean ack=false, sched=false, notifdisabled=false, isFlapping=false;
    /**
     * Dereferenced without null checks by toString, extinfo, updateCounters and every delegating
     * method, and those other than extinfo and updateCounters also dereference parent.parent.
     */
    public Host parent = null;
    public short current_attempt=0, total_attempt=0;
    public boolean hasPNP=false, silenced=false;
    public Byte state_type=null;

    public String service_description=null, peer_key=null;
    /**
     * extinfo flags only the value 0, so the default -1 or any other value adds nothing to the
     * summary.
     */
    public int inNotificationPeriod=-1;
    public boolean triggeredNotif = false;
    public String system_name=null;

    /**
     * Only servicename is set here; every other field keeps its default until assigned.
     */
    public Service(String st)
    {
        servicename = st;
    }
    @Override
    public String toString() {
    	// The label in brackets falls back to servicename when service_description is null, and
    	// the compact extinfo form keeps the line short, for example "A,HS".
    	return String.format( "Service(%s>%s>%s(%s), %s, %s)", this.parent.parent.instancename, this.parent.hostname,
    			this.servicename, this.service_description==null?this.servicename:this.service_description,
    			this.status, this.extinfo(true) );
    }

	/**
	 * Like the other action methods in this class, it hands this service to parent.parent and
	 * returns that call's result unchanged; exceptions propagate from there.
	 */
	public String recheck() throws ClientProtocolException, IOException, ParseException, KeyStoreException, NoSuchAlgorithmException, CertificateException, org.apache.http.ParseException, JSONException {
		return parent.parent.recheck(this);
    }

    public String sendCustomNoficication( String comment, boolean forced, boolean broadcast ) throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
    	return this.parent.parent.sendCustomNoficication(this, comment, forced, broadcast);
    }

    public String sendComment( String comment, boolean persistent ) throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
    	return this.parent.parent.sendComment(this, comment, persistent);
    }

    public String removeAck() throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
    	return parent.parent.removeAck(this);
    }

    public String setAck(String comment, boolean notify, boolean persistent, boolean sticky, String endTime) throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
    	return parent.parent.setAck(this, comment, notify, persistent, sticky, endTime);
    }

    public String enableNotif() throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
    	return parent.parent.enableNotif(this);
    }
    
    public String disableNotif() throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
    	return parent.parent.disableNotif(this);
    }
    
    /**
     * Flags are checked in fixed pairs, the service flag first and then the host's, so the order
     * of the output is stable. Example: ack on the service and sched on the host give "A,HS" when
     * small is true and "Ack, Sched on host" when it is false. With no flags set the result is "".
     */
    public String extinfo( boolean small ) {
        List<String> l = new ArrayList<String>();

        if (this.ack) {
            l.add( small?"A":"Ack" );
        }
        if (this.parent.ack) {
            l.add( small?"HA":"Ack on host" );
        }
        if (this.sched) {
            l.add( small?"S":"Sched" );
        }
        if (this.parent.sched) {
            l.add( small?"HS":"Sched on host" );
        }
        if (this.notifdisabled) {
        	l.add( small?"D":"Notif dis." );            
        }
        if (this.parent.notifdisabled) {
        	l.add( small?"HD":"Notif dis. on host" );
        }
        if (this.isFlapping) {
        	l.add( small?"F":"Flap." );            
        }
        if (this.parent.isFlapping) {
        	l.add( small?"HF":"Host flap." );
        }
        if (this.silenced) {
            l.add( small?"Si":"Silence" );
        }
        if (this.parent.silenced ) {
            l.add( small?"HSi":"Host silence" );
        }
        if (this.inNotificationPeriod == 0) {
            l.add( small?"!NP":"Not in notif. per." );
        }
        if (this.parent.inNotificationPeriod == 0) {
            l.add( small?"H!NP":"Host not in notif. per." );
        }

        StringBuilder out_str = new StringBuilder();
        // The separator is only written before the second and later entries, so the result never
        // starts with a comma.
        boolean isFirst = true;
        for (String st : l) {
            if (! isFirst) {
                out_str.append( small?",":", " );
            }
            else isFirst = false;
            out_str.append( st );
        }
        return out_str.toString();
    }

    /**
     * Null before or after counts as empty. An empty summary returns "" without the decoration, so
     * callers get no bare wrapper: before "(" and after ")" around "A" give "(A)", but around no
     * flags give "".
     */
    public String extinfo( String before, String after, boolean small ) {
        String tmp = extinfo( small );
        if( before == null ) before = "";
        if( after == null ) after = "";
        if( tmp.equals("")) return "";
        else return before + tmp + after;
    }

	public String sendPassiveCheck(String output, int rc) throws ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
		return this.parent.parent.sendPassiveCheck( this, output, rc);
	}

	public CmdSubmitionResult getAckEndTime() throws ClientProtocolException, IOException, ParseException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		return parent.parent.getAckEndTime(this);
	}

	/**
	 * update i_status, naturalOrderStatus and the parent's counters from the current status
	 * needs status to be set; unrecognized statuses leave everything unchanged
	 */
	public void updateCounters() {
    	// Each branch accepts two spellings of the same state. A status matching none of them,
    	// including the default "", leaves i_status, naturalOrderStatus and the counters as they
    	// were rather than resetting them. A null status throws here.
    	if( status.equals("OK") || status.equals("RECOVERY") ) {
    		i_status = Constants.ST_OK;
    		naturalOrderStatus = Constants.ST_TO_NATURAL_MAPING[Constants.ST_OK];
    		// Counters only ever increase: calling this twice counts the service twice, and a
    		// changed status does not decrement the previous state's counter.
    		parent.OK++;
    	} else if( status.equals("WARNING") || status.equals("ALERTA") ) {
			i_status = Constants.ST_WARN;
    		naturalOrderStatus = Constants.ST_TO_NATURAL_MAPING[Constants.ST_WARN];
    		parent.WARN++;
    	} else if( status.equals("CRITICAL") || status.equals("CR\u00cdTICO") ) {
    		i_status = Constants.ST_CRIT;
    		naturalOrderStatus = Constants.ST_TO_NATURAL_MAPING[Constants.ST_CRIT];
    		parent.CRIT++;
    	} else if( status.equals("UNKNOWN") || status.equals("DESCONHECIDO") ) {
    		i_status = Constants.ST_UNKN;
    		parent.UNKN++;
    		naturalOrderStatus = Constants.ST_TO_NATURAL_MAPING[Constants.ST_UNKN];
    	} else if( status.equals("PENDING") || status.equals("PENDENTE") ) {
    		i_status = Constants.ST_PEND;
    		naturalOrderStatus = Constants.ST_TO_NATURAL_MAPING[Constants.ST_PEND];
    		parent.PEND++;
    	}
    }

	public void parseAttempts() {
	    parent.parent.parseAttempts( this );
    }

	public DowntimeElements getDowntimeElements() throws ParseException, ClientProtocolException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
	    return parent.parent.getDowntimeElements( this );
    }

	/**
	 * The argument is forwarded as is; this service is not passed along.
	 */
	public CmdSubmitionResult interpretCmdSubmitionResponse(String toString) {
		return parent.parent.interpretCmdSubmitionResponse( toString );
	}

}
