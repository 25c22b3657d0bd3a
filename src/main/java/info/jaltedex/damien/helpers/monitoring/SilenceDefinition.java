/*
 * Describes one silence for an instance, host and service triple, with an optional expiry time, a
 * sticky mode and the status seen when it was set. hasToBeRemoved decides when the silence lapses.
 * toString and fromString convert it to and from a tab-separated line with URL-encoded names. A
 * host silence has an empty service, so its short key ends in SEP.
 */
package info.jaltedex.damien.helpers.monitoring;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

public class SilenceDefinition {
	/**
	 * 0 means no time expiry: hasToBeRemoved skips the clock check.
	 */
	public int until = 0;							// epoch secs
	public byte sticky = 0;							// 0 | 1
	public String instance = "", host="", service="";
	/**
	 * In UNTIL_STATE_CHANGE mode, a current status different from this value ends the silence.
	 */
	public byte lastStatus = -1;
	
	/**
	 * Basic constructor
	 */
	public SilenceDefinition(String instance, String host, String service, int until, byte sticky_b, byte lastStatus_b) {
		this.instance = instance;
		this.host = host;
		this.service = service;
		this.until = until;
		this.sticky = sticky_b;
		this.lastStatus = lastStatus_b;
	}
	
	/**
	 * Same as above, taking integers
	 */
	public SilenceDefinition(String instance, String host, String service, int until, int sticky_b, int lastStatus_b) {
		this.instance = instance;
		this.host = host;
		this.service = service;
		this.until = until;
		this.sticky = (byte) sticky_b;
		this.lastStatus = (byte) lastStatus_b;
	}
	
	public SilenceDefinition( Host h, int until, int sticky ) {
		this( h.parent.instancename, h.hostname, "", until, sticky, h.state);
	}
	
	public SilenceDefinition( Service s, int until, int sticky) {
		this( s.parent.parent.instancename, s.parent.hostname, s.servicename, until, sticky, s.i_status);
	}
	
	public SilenceDefinition() {
		sticky = 0;
		instance = host = service = "";
		lastStatus = -1;
	}
	
	public boolean hasToBeRemoved( Host h) {
		return hasToBeRemoved( h.state );
	}
	
	public boolean hasToBeRemoved(  Service s) {
		return hasToBeRemoved( s.i_status );
	}
	
	/**
	 * The sticky rule is checked first, and the expiry only when that rule has not already ended
	 * the silence. With until 1000, a current time of 1001 ends the silence, while 1000 does not.
	 * Any other sticky value relies on the expiry alone.
	 */
	private boolean hasToBeRemoved( byte status) {
		boolean R = false;
		if(sticky == Constants.StickyTypes.UNTIL_OK) {
			if( status == 0 ) R = true;
		} else if( sticky == Constants.StickyTypes.UNTIL_STATE_CHANGE ) {
			if( status != lastStatus ) R = true;
		}
		if( !R && until != 0 ) { // expired silence
			if( ((int) (new Date().getTime() / 1000)) > until ) R = true;
		}
		return R;
	}

	/**
	 * Complete key, should be used only for unique key on map
	 * @return
	 */
	public String getKey() {
		return String.format( "%s%s%s%s%s", instance, SilenceManager.SEP, host, SilenceManager.SEP, service);
	}
	
	/**
	 * Short key : format: %s%s%s, host, SEP, service
	 * @return
	 */
	public String getShortKey() {
		return String.format( "%s%s%s", host, SilenceManager.SEP, service);
	}
	
	/**
	 * Parse a definition from its toString() representation
	 * @param s String representation
	 * @return a new instance
	 */
	public static SilenceDefinition fromString(String s) {
		SilenceDefinition ret = new SilenceDefinition();
		// URLEncoder turns tabs inside names into %09, so only the separators split. An empty
		// service still yields an empty middle field, keeping six parts.
		String[] parts = s.split("\t");
		// Fewer than the six fields toString writes (a truncated line) gives an empty default
		// definition, not null.
		if( parts.length < 6) return ret;
		try {
			ret.instance = URLDecoder.decode(parts[0], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		try {
			ret.host = URLDecoder.decode(parts[1], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		try {
			ret.service = URLDecoder.decode(parts[2], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		// Non-numeric or out-of-range values throw NumberFormatException, which is not caught
		// here. Byte fields accept only -128 to 127.
		ret.until		= Integer.parseInt(parts[3]);
		ret.sticky		= Byte.parseByte(parts[4]);
		ret.lastStatus	= Byte.parseByte(parts[5]);
		return ret;
	}
	
	@Override
	public String toString() {
		 try {
			 // Example: instance "a b", host "h", service "", until 0, sticky 1 and lastStatus 2
			 // give "a+b", "h", "", "0", "1" and "2" joined by tabs.
			 return String.format( "%s\t%s\t%s\t%d\t%d\t%d",
					 URLEncoder.encode(instance, "UTF-8"),
					 URLEncoder.encode(host, "UTF-8"),
					 URLEncoder.encode(service, "UTF-8"),
					 until,
					 sticky,
					 lastStatus );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

}
