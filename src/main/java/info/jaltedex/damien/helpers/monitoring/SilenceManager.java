package info.jaltedex.damien.helpers.monitoring;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.services.UpdateService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SilenceManager {
	/**
	 *  instance => {key(host+service) => silenceDefinition}
	 */
	private HashMap<String, HashMap<String, SilenceDefinition> > silences = new HashMap<>();
	/** The context used to get application's data folder */
	private Context ctx = null;
	/** This string defines data-file's filename*/
	public static String filename = "silences-string-silencedef.dat";
	private static final String TAG = SilenceManager.class.getSimpleName();
	public static final String SILENCE_COMMIT = "info.jaltedex.damien.android.aNag.SILENCE_COMMIT";
	/**
	 * Every short key has the form host + SEP + service; unsilence builds its lookup keys the same
	 * way, so changing SEP changes both.
	 */
	public static final String SEP = "\0";

	/**
	 * Build a manager instance and try to load/parse saved file
	 * @param ctx Context to get path to application's data
	 */
	public SilenceManager(Context ctx) {
		this.ctx = ctx;
		try {
			// When the file is missing, an empty file is written at once through commit.
			FileInputStream fis = ctx.openFileInput(filename);
			InputStreamReader r = new InputStreamReader( fis );
			BufferedReader br = new BufferedReader( r );
			SilenceDefinition sd_curr;
			String line;
			silences.clear();
			int i = 0; 
			while( (line = br.readLine()) != null) {
				// A null from fromString would throw NullPointerException in silence(). An empty
				// default definition is stored under instance "" with key SEP.
				sd_curr = SilenceDefinition.fromString( line );
				this.silence( sd_curr );
				i++;
			}
			br.close();
			r.close();
			fis.close();
			if( aNag.DEBUG )
				Log.d(TAG, String.format("loaded %d elements", i));
		} catch (FileNotFoundException e) {
			commit();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get every silences of a given instance
	 * @param instance name of the instance which silences we want
	 * @return an hash silences of 'instance'
	 */
	public HashMap<String, SilenceDefinition> getSilences( String instance ) {
		// Returns null for an instance with no silences.
		return silences.get(instance);
	}

	/**
	 * Save current variable to a data file from Application's ctx
	 * @return true if ok
	 */
	public synchronized boolean commit() {
		FileOutputStream fos = null;
		try {
			fos = ctx.openFileOutput( filename, Context.MODE_PRIVATE);
			PrintWriter pw = new PrintWriter(fos);
			HashMap<String, SilenceDefinition> hm;
			// instance
			int i=0;
			for( String I : silences.keySet() ) {
				// key: silence's key (host+\00+service) hash
				hm = silences.get( I );
				for( SilenceDefinition sd : hm.values() ) {
					pw.print( sd.toString() + "\n");
					i++;
				}
			}
			pw.flush();
			pw.close();
			fos.close();
			if( aNag.DEBUG )
				Log.d(TAG, String.format("saved %d elements", i));
			LocalBroadcastManager.getInstance(aNag.app ).sendBroadcast( new Intent( SILENCE_COMMIT ) );
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * output (debug lvl) silenced elements
	 */
	public static void logsilenceKeySet( HashMap<String, SilenceDefinition> hm, String instance) {
		if( hm != null ) {
			if( instance != null ) Log.d(TAG, " ================================= " + instance + String.format(" (%d records)", hm.size()) + " ================================= ");
			for( Map.Entry<String, SilenceDefinition> entry : hm.entrySet() ) {
				try {
					Log.d(TAG, String.format("K: %-50sdef: %s", URLEncoder.encode(entry.getKey(), "UTF-8"),
							entry.getValue().toString()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if( instance != null ) Log.d(TAG, " ================================= /" + instance + " ================================= ");
		}
	}



	/**
	 * Dbg method : output (debug lvl) silenced elements
	 */
	public void logSilence() {
		for( Map.Entry<String, HashMap<String, SilenceDefinition>> se : silences.entrySet() ) {
			logsilenceKeySet( se.getValue(), se.getKey() );
		}
	}
	
	/**
	 * Remove entry in silence map and reset the host's 'silenced' state
	 * @param h host to unsilence
	 * @return true if an entry was removed
	 */
	public boolean unsilence( Host h ) {
		if( ! silences.containsKey( h.parent.instancename ) ) return false;
		else {
			// Host keys end with SEP and an empty service, matching getShortKey for host silences.
			if( ! silences.get(h.parent.instancename).containsKey( String.format("%s%s", h.hostname, SEP) ) ) return false;
			silences.get(h.parent.instancename).remove( String.format("%s%s", h.hostname, SEP) );
		}
		h.silenced = false;
		return true;
	}
	
	/**
	 * Remove entry in silence map and reset the service's 'silenced' state
	 * @param s service to unsilence
	 * @return true if an entry was removed
	 */
	public boolean unsilence( Service s ) {
		if( ! silences.containsKey( s.parent.parent.instancename ) ) return false;
		else {
			if( ! silences.get(s.parent.parent.instancename).containsKey( String.format("%s%s%s", s.parent.hostname, SEP, s.servicename) ) ) return false;
			silences.get(s.parent.parent.instancename).remove( String.format("%s%s%s", s.parent.hostname, SEP, s.servicename) );
		}
		s.silenced = false;
		return true;
	}
	
	/**
	 * Add (or replace) a silence definition, keyed by instance then short key
	 * @param sd definition to add
	 * @return true
	 */
	public boolean silence( SilenceDefinition sd ) {
		if( ! silences.containsKey( sd.instance ) ) {
			silences.put( sd.instance, new HashMap<String, SilenceDefinition>() );
		}
		// A second silence for the same host and service replaces the first.
		silences.get(sd.instance).put( sd.getShortKey(), sd );
		return true;
	}
	
	 /**
	  * Update silences internal map with 'newname', we just do not 'update' for local persistent storage
	  * @param oldname
	  * @param newname
	  */
	public void renameInstance( String oldname, String newname ) {
		if( silences.containsKey(oldname) ) {
			// Does nothing when the target name is already used, so silences under two instances
			// are never merged.
			if( !silences.containsKey( newname ) && !oldname.equals(newname)) {
				// rename key
				silences.put(newname, silences.get(oldname));
				// remove old
				silences.remove(oldname);
				HashMap<String, SilenceDefinition> hm = silences.get(newname);
				// The stored definitions carry their own instance name and are written from it, so
				// each must be updated to match the new map key.
				for( Map.Entry<String, SilenceDefinition> me : hm.entrySet() ) {
					SilenceDefinition temp = me.getValue();
					temp.instance = newname;
				}
			}
		}
	}
	
	/**
	 * Compute the expiry date in seconds
	 * @return 0 if silence doesn't expire (UpdateService.autoSilenceDuration == 0) else now() + autoSilenceDuration
	 */
	private int autosilenceduration () {
		if( UpdateService.autoSilenceDuration == 0 ) return 0;
		else return UpdateService.autoSilenceDuration + ((int) (new Date().getTime() / 1000) );
	}
		
	/**
	 * Create a SilenceDefinition for the host with the auto-silence settings and add it to current manager
	 * @param h host to silence
	 */
	public void autoSilence( Host h ) {
		// Adds to memory only; nothing is saved until commit.
		SilenceDefinition sd = new SilenceDefinition( h, autosilenceduration(), UpdateService.autoSilenceSticky );
		silence( sd );
		h.silenced = true;
	}
	
	/**
	 * Create a SilenceDefinition for the service with the auto-silence settings and add it to current manager
	 * @param s Service to silence
	 */
	public void autoSilence( Service s ) {
		SilenceDefinition sd = new SilenceDefinition( s, autosilenceduration(), UpdateService.autoSilenceSticky );
		silence( sd );
		s.silenced = true;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append( "[SilenceManager:");
		boolean isFirst = true;
		for( HashMap<String, SilenceDefinition> t1 : silences.values()) {
			for( SilenceDefinition sd : t1.values() ) {
				if( ! isFirst ) ret.append( ", ");
				else isFirst = false;
				ret.append( String.format("%s => %s", sd.getKey(), sd.toString() ) );
			}
		}
		// Opens with "[" but closes with "}".
		ret.append( "}");
		return ret.toString();
	}	
}
