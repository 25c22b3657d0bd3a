package info.jaltedex.damien.helpers.monitoring;

import java.util.ArrayList;

/**
 * A class to easily push and retrieve Lists of values from a Function
 * Used to send and retrieve downtime elements to send to the server
 * 
 */
public class DowntimeElements {

	/**
	 * The list starts empty, the flags false and the URL null until the instance fills them.
	 */
	public ArrayList<String> triggersources;
	public String starttime;
	public String endtime;
	public boolean hasChildHostProposal;
	public boolean isOpsView;
	public String OpsPostURL;

	/**
	 * Constructor
	 */
	public DowntimeElements() {
		this.triggersources = new ArrayList<String>();
		this.hasChildHostProposal = false;
		this.isOpsView = false;
		this.OpsPostURL = null;
	}

}
