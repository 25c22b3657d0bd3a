/*
 * Schedules a downtime for a host, or for one of its services, from a form. onCreate looks up the
 * instance, host and optional service named in the intent extras through UpdateService. onResume
 * starts AsyncGetDowntimesDates, which fills the shared elements field in the background and then
 * fills in the dates, the trigger spinner and the child-host row. The schedule button builds a
 * parameter list, in one layout for the classic command form or another for the ops view, and
 * hands it to AsyncPostDowntime. That task posts the list through the instance and reports the
 * interpreted result in a dialog or a toast.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.CmdSubmitionResult;
import info.jaltedex.damien.helpers.monitoring.DowntimeElements;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.Instance;
import info.jaltedex.damien.helpers.monitoring.Service;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

public class Downtime extends BaseActivity
{
	/**
	 * Used by the Log.d call when posting the downtime fails.
	 */
	private static String TAG = "aNagDowntimeActivity";

	// declarations
	static final private String[] dtTypes =  {
		"Fixed",
		"Flexible"
	};
	/**
	 * Order matters: the selected position (0, 1 or 2) is posted as the childoptions value, not
	 * the text.
	 */
	static final private String[] childHostActions =  {
		"Do nothing with child hosts",
		"Schedule triggered downtime for all child hosts",
		"Schedule non-triggered downtime for all child hosts"
	};
	private EditText ed_comment;
	private EditText ed_starttime;
	private EditText ed_endtime;
	private Button btn_start_edit;
	private Button btn_end_edit;
	private Spinner spinner_dttype;
	private Spinner spinner_triggeredby;
	private Spinner spinner_childhost;
	private Button cancel;
	private Button schedule;
	private LinearLayout ll_flexible;
	private AppCompatEditText ed_h;
	private AppCompatEditText ed_m;
	private LinearLayout ll_triggeredby;
	private LinearLayout ll_childhosts;
	private Instance instance;
	private Host host;
	private Service service;
	/**
	 * Stays null until a background fetch succeeds; the schedule handler closes the form while it
	 * is null.
	 */
	private DowntimeElements elements;
	/**
	 * Starts empty so no trigger parameter is posted until the fetch returns at least one trigger
	 * source.
	 */
	private String[] triggersources = new String[0];
	/**
	 * Shared by the fetch progress, the submit progress and both async tasks; onResume always sets
	 * it, so later isShowing calls never see null.
	 */
	private ProgressDialog pdialog = null;
	private SharedPreferences sharedPrefs = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downtime_form);
		applyInsets(R.id.root_layout);

		// The preference file supplies the default comment, read in onResume under
		// dftmsg_downtime.
		sharedPrefs = getSharedPreferences("main_prefs", Context.MODE_MULTI_PROCESS);

		// specify inputs
		this.ed_comment = (EditText) findViewById(R.id.ed_comment);
		this.ed_starttime = (EditText) findViewById(R.id.ed_starttime);
		this.btn_start_edit = (Button) findViewById(R.id.btn_start_edit);
		this.ed_endtime = (EditText) findViewById(R.id.ed_endtime);
		this.btn_end_edit = (Button) findViewById(R.id.btn_end_edit);
		this.spinner_dttype = (Spinner) findViewById(R.id.spinner_dttype);
		this.ll_flexible = (LinearLayout) findViewById(R.id.ll_flexible);
		this.ed_h = (AppCompatEditText) findViewById(R.id.ed_h);
		this.ed_m = (AppCompatEditText) findViewById(R.id.ed_m);
		this.ll_triggeredby = (LinearLayout) findViewById(R.id.ll_triggeredby);
		this.spinner_triggeredby = (Spinner) findViewById(R.id.spinner_triggeredby);
		this.ll_childhosts = (LinearLayout) findViewById(R.id.ll_childhosts);
		this.spinner_childhost = (Spinner) findViewById(R.id.spinner_childhost);
		this.schedule = (Button) findViewById(R.id.schedule);
		this.cancel = (Button) findViewById(R.id.cancel);

		// specify behaviour
		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to look up, so the activity closes at once.
		if ( null == extras)
		{
			extras = new Bundle();
			this.finish();
			return;
		}

		// get main objects
		this.instance = UpdateService.getInstanceByName(extras.getString("instance"));
		// An unknown instance or host name also closes the form; only the service may be absent.
		if ( this.instance == null)
		{
			this.finish();
			return;
		}

		this.host = this.instance.getHostByName(extras.getString("host"));
		if ( this.host == null)
		{
			this.finish();
			return;
		}

		// service is maybe null (if we are on host)
		this.service = this.host.getServiceByName(extras.getString("service"));

		setTitle("Set downtime");
		if ( null != this.service )
		{
			// Example subtitle: for service 'disk' on 'srv1'.
			ab.setSubtitle(String.format("for service '%s' on '%s'",this.service.servicename,this.host.hostname));
		}
		else
		{
			ab.setSubtitle(String.format("on host '%s'",this.host.hostname));
		}
	}

	/**
	 * Called when activity becomes visible, to fetch downtime elements
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// show progress, fetch data
		this.pdialog = ProgressDialog.show(this, "", "Fetching downtime elements...");
		this.pdialog.setCancelable(true);

		// onPostExecute runs on the UI thread only after onResume returns, so the spinner adapters
		// below are already in place when it fills the form.
		new AsyncGetDowntimesDates().execute();

		// default comment, unless one is typed already
		if (this.ed_comment.getText().length() == 0)
			this.ed_comment.setText(this.sharedPrefs.getString("dftmsg_downtime", ""));

		// set up dt type spinner
		ArrayAdapter<CharSequence> adapter =
			new ArrayAdapter(this, android.R.layout.simple_spinner_item, dtTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinner_dttype.setAdapter(adapter);
		this.spinner_dttype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 (Fixed) hides the duration fields; position 1 (Flexible) shows the
				// hours and minutes inputs.
				switch(pos)
				{
					case 0 :
						Downtime.this.ll_flexible.setVisibility(View.GONE);
						break;
					case 1 :
						Downtime.this.ll_flexible.setVisibility(View.VISIBLE);
						break;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// set up cd hosts spinner
		ArrayAdapter<CharSequence> childHostAdapter =
			new ArrayAdapter(this, android.R.layout.simple_spinner_item, childHostActions);
		childHostAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinner_childhost.setAdapter(childHostAdapter);

		// hide editing buttons
		this.btn_start_edit.setVisibility(View.GONE);
		this.btn_end_edit.setVisibility(View.GONE);

		// cancel button
		cancel.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					Downtime.this.finish();
				}
			}
		);

		// schedule button
		schedule.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// elements is null if the fetch failed or has not finished; the button then
					// just closes the form.
					if ( null == Downtime.this.elements )
					{
						Downtime.this.finish();
						return;
					}

					 // check for comment
					String comment = Downtime.this.ed_comment.getText().toString().trim();
					// The text is trimmed first, so a comment of only whitespace is rejected as
					// well.
					if (comment.equals(""))
					{
						Toast.makeText(Downtime.this,"Please enter a comment",Toast.LENGTH_SHORT).show();
						return;
					}

					// show progress
					if ( ! UpdateService.skipDowntimeSubmitProgression )
					{
						// When this is skipped, pdialog still points at the already dismissed
						// fetch dialog, so onPostExecute can still call isShowing on it.
						Downtime.this.pdialog = ProgressDialog.show(Downtime.this, "", "Submitting, please wait...");
						Downtime.this.pdialog.setCancelable(true);
					}

					// construct parameters to post
					ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();

					// Classic command-form post: fixed cmd_mod and btnSubmit values, with cmd_typ
					// 56 for a service or 55 for a host.
					if ( ! Downtime.this.elements.isOpsView )
					{
						String tmp;

						// fill with command form params
						tmp = Downtime.this.instance.authorname;
						data.add(new BasicNameValuePair("com_author", tmp));

						data.add(new BasicNameValuePair("cmd_mod", "2"));
						data.add(new BasicNameValuePair("btnSubmit", "Commit"));

						// set host
						tmp = Downtime.this.host.hostname4orders;
						data.add(new BasicNameValuePair("host", tmp));

						// backend and token are sent only when the host has a peer key and its
						// parent instance has a token.
						if ( null != Downtime.this.host.peer_key )
						{
							tmp = Downtime.this.host.peer_key;
							data.add(new BasicNameValuePair("backend", tmp));
						}
						if ( null != Downtime.this.host.parent.instanceToken )
						{
							tmp = Downtime.this.host.parent.instanceToken;
							data.add(new BasicNameValuePair("token", tmp));
						}

						if ( null != Downtime.this.service )
						{
							//set service
							tmp = Downtime.this.service.servicename;
							data.add(new BasicNameValuePair("service", tmp));

							data.add(new BasicNameValuePair("cmd_typ", "56"));
						}
						else
						{
							data.add(new BasicNameValuePair("cmd_typ", "55"));
						}

						// child hosts, posted as position of the selected element
						if ( Downtime.this.elements.hasChildHostProposal )
						{
							// Example: choosing "Schedule triggered downtime for all child hosts"
							// posts childoptions=1.
							tmp = Integer.toString(Downtime.this.spinner_childhost.getSelectedItemPosition());
							data.add(new BasicNameValuePair("childoptions", tmp));
						}

						// comment
						tmp = comment;
						data.add(new BasicNameValuePair("com_data", tmp));

						// start and endtime
						tmp = Downtime.this.ed_starttime.getText().toString().trim();
						// The start and end times are sent as the trimmed field text, as prefilled
						// from elements.
						data.add(new BasicNameValuePair("start_time", tmp));

						tmp = Downtime.this.ed_endtime.getText().toString().trim();
						data.add(new BasicNameValuePair("end_time", tmp));

						// type
						if ( Downtime.this.spinner_dttype.getSelectedItemPosition() == 0)
						{
							// Fixed sends fixed=1. Flexible sends fixed=0 with hours and minutes
							// exactly as typed, so empty fields post empty strings.
							data.add(new BasicNameValuePair("fixed", "1"));
						}
						else
						{
							data.add(new BasicNameValuePair("fixed", "0"));
							tmp = Downtime.this.ed_h.getText().toString().trim();
							data.add(new BasicNameValuePair("hours", tmp));

							tmp = Downtime.this.ed_m.getText().toString().trim();
							data.add(new BasicNameValuePair("minutes", tmp));
						}

						// trigger
						if ( Downtime.this.triggersources.length > 0 )
						{
							// The first trigger source is treated as no trigger and posts 0.
							if ( Downtime.this.spinner_triggeredby.getSelectedItemPosition() == 0)
							{
								data.add(new BasicNameValuePair("trigger", "0"));
							}
							else
							{
								// downtime id sits between the 5th char and the first comma
								tmp = (String) Downtime.this.spinner_triggeredby.getSelectedItem();
								// Example: "abcd17,x" gives "17". The entry needs a comma at index
								// 4 or later, or substring throws.
								String htmp = new String(tmp.substring(4, tmp.indexOf(',')));
								data.add(new BasicNameValuePair("trigger", htmp));
							}
						}

						// post it
						new AsyncPostDowntime().setReferer(Downtime.this.host,Downtime.this.service).execute(data);
					}
					else // must post to ops view
					{
						 // build url
						String tmp = Downtime.this.instance.getOpsBaseURL() + Downtime.this.elements.OpsPostURL;
						// The same full ops URL is sent both as the from field and as the post
						// target below.
						data.add(new BasicNameValuePair("from", tmp));

						// starttime, endtime and comment
						tmp = Downtime.this.ed_starttime.getText().toString().trim();
						data.add(new BasicNameValuePair("starttime", tmp));

						tmp = Downtime.this.ed_endtime.getText().toString().trim();
						data.add(new BasicNameValuePair("endtime", tmp));

						data.add(new BasicNameValuePair("comment", comment));

						// get cookies
						List<Cookie> cookies = Downtime.this.instance.cookieJar.getCookies();
						// Each cookie named auth_tkt is URL-decoded and added as .auth_cookie, so
						// several matches add several parameters.
						Iterator<Cookie> iter = cookies.iterator();
						while(iter.hasNext())
						{
							Cookie cook = iter.next();
							if ( cook.getName().equals("auth_tkt"))
							{
								try
								{
									tmp = URLDecoder.decode(cook.getValue(), "UTF-8");
									data.add(new BasicNameValuePair(".auth_cookie",tmp));
								}
								catch (UnsupportedEncodingException e)
								{
									// UTF-8 is always supported by Java, so this path is not
									// reached in practice.
									e.printStackTrace();
								}
							}
						}

						// post it
						tmp = Downtime.this.instance.getOpsBaseURL() + Downtime.this.elements.OpsPostURL;

						// This constructor sets the target URL; the no-argument one above passes
						// null as the URL to PostCMD.
						new AsyncPostDowntime(tmp).setReferer(Downtime.this.host,Downtime.this.service).execute(data);
					}

					// The activity finishes as soon as the post starts, without waiting for it;
					// onPostExecute then reports the result as a toast, not a dialog.
					if (UpdateService.returnAfterDowntimeSubmission)
					{
						if (Downtime.this.pdialog != null && Downtime.this.pdialog.isShowing())
							Downtime.this.pdialog.dismiss();
						Downtime.this.finish();
					}
				}
			}
		);
	}

	/**
	 * Called when activity becomes invisible
	 */
	@Override 
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Called when activity is backgrounded
	 */
	@Override 
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Called when activity is closed by user or system
	 */
	@Override 
	public void onDestroy()
	{
		super.onDestroy();
	}


	/** show generic dialogs
	@param pair
	*/
	@SuppressWarnings("deprecation")
	private void ShowDialog(final NameValuePair pair)
	{
		// The pair's name becomes the title and its value the message. Any exception from show is
		// ignored, so a failed display shows nothing.
		AlertDialog.Builder builder = aNag.getAlertBuilder(this);

		AlertDialog alert = builder.create();
		alert.setTitle(pair.getName());
		alert.setMessage(pair.getValue());
		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}
		);
		try
		{
			alert.show();
		}
		catch(Exception x)
		{
			;
		}
	}

	/** Async task class to fetch downtime dates
	**/
	private class AsyncGetDowntimesDates extends AsyncTask<Object, Integer, NameValuePair>
	{
		/**
		 * Writes the shared elements field directly from the background thread. Any Throwable
		 * becomes an "Error" pair, and elements keeps its old value.
		 */
		protected BasicNameValuePair doInBackground(Object... param)
		{
			// fetching data
			try
			{
				if ( null != Downtime.this.service )
				{
					Downtime.this.elements = Downtime.this.service.getDowntimeElements();
				}
				else
				{
					Downtime.this.elements = Downtime.this.host.getDowntimeElements();
				}
				return new BasicNameValuePair("Ok","");
			}
			catch (Throwable e)
			{
				return new BasicNameValuePair("Error","Error while getting downtime info\n" + 
					e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}

		protected void onPostExecute(NameValuePair rc)
		{
			if ( Downtime.this.pdialog != null && Downtime.this.pdialog.isShowing() )
			{
				Downtime.this.pdialog.dismiss();
			}

			// This runs even after an error, so elements left from an earlier resume still refill
			// the form.
			if ( null != Downtime.this.elements )
			{
				// dates
				Downtime.this.ed_starttime.setText(Downtime.this.elements.starttime);
				Downtime.this.ed_endtime.setText(Downtime.this.elements.endtime);


				// trigger
				if (Downtime.this.elements.triggersources.size() == 0 )
				{
					Downtime.this.ll_triggeredby.setVisibility(View.GONE);
					Downtime.this.triggersources = new String[0];
				}
				else
				{
					Downtime.this.ll_triggeredby.setVisibility(View.VISIBLE);
					// Copied to an array for the adapter; the same array is checked by length at
					// submit time.
					Downtime.this.triggersources = Downtime.this.elements.triggersources.toArray(new String[Downtime.this.elements.triggersources.size()]);

					ArrayAdapter<CharSequence> adapter =
						new ArrayAdapter(Downtime.this, android.R.layout.simple_spinner_item, Downtime.this.triggersources);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					Downtime.this.spinner_triggeredby.setAdapter(adapter);
				}

				//child hosts
				if ( Downtime.this.elements.hasChildHostProposal )
				{
					Downtime.this.ll_childhosts.setVisibility(View.VISIBLE);
				}
				else
				{
					Downtime.this.ll_childhosts.setVisibility(View.GONE);
				}
			}

			// Only failures are shown; an "Ok" pair produces no dialog.
			if (!rc.getName().equals("Ok"))
			{
				Downtime.this.ShowDialog(rc);
			}
		}
	}

	/** Async process class to post the 
	downtime schedule to the instance
	**/
	private class AsyncPostDowntime extends AsyncTask<ArrayList<NameValuePair>, Integer, CmdSubmitionResult>
	{
		/**
		 * Passed unchanged to PostCMD, so it is null when the no-argument constructor was used.
		 */
		private String URL;
		private Host host;
		private Service service;

		public AsyncPostDowntime()
		{
			super();
			this.URL = null;
			this.host = null;
			this.service = null;
		}

		public AsyncPostDowntime(String URL)
		{
			super();
			this.URL = URL;
			this.host = null;
			this.service = null;
		}

		/**
		 * Returns this so it can be chained before execute; both call sites set the host, which
		 * onPostExecute relies on.
		 */
		public AsyncPostDowntime setReferer (Host ihost, Service iservice)
		{
			this.host = ihost;
			this.service = iservice;
			return this;
		}

		protected CmdSubmitionResult doInBackground(ArrayList<NameValuePair>... param)
		{
			// fetching data
			try
			{
				String resp = this.postCmd(param[0]);
				// The instance turns the raw response into a status, title and message.
				return Downtime.this.instance.interpretCmdSubmitionResponse(resp);
			}
			catch (Throwable e)
			{
				Log.d(TAG,"Error while setting Downtime",e);
				// Any failure becomes an unsuccessful result, so onPostExecute always gets a
				// result to show.
				return new CmdSubmitionResult(false, "Error", "Error while scheduling downtime\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}

		protected void onPostExecute(CmdSubmitionResult result)
		{
			// close progress dialog
			if ( Downtime.this.pdialog.isShowing() ){
				try
				{
					// An IllegalArgumentException from dismiss is ignored.
					Downtime.this.pdialog.dismiss();
				}
				catch (IllegalArgumentException e)
				{
					;
				}
			}

			// alert dialog
			AlertDialog.Builder builder = aNag.getAlertBuilder(Downtime.this);

			AlertDialog alert = builder.create();
			alert.setTitle(result.title);
			alert.setMessage(result.message);

			// set button callback
			if ( result.status )
			{
				// On success, Ok marks the instance's downtimes as rotten so they are reloaded,
				// and then closes the form.
				alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							// ask for downtime reloading and close activity
							Downtime.this.instance.setDowntimesRotten();
							Downtime.this.finish();
						}
					}
				);
			}
			else
			{
				alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}
				);
			}

			String notifyMessage;
			// Example: "disk on srv1 set downtime: <title> <message>"; for a host alone: "On srv1
			// set downtime: ...".
			if ( this.service == null)
			{
				notifyMessage = "On " + this.host.hostname + " set downtime: " + result.title + " " + result.message;
			}
			else
			{
				notifyMessage = this.service.servicename + " on " + this.host.hostname + " set downtime: " + result.title + " " + result.message;
			}

			// show popup unless requested otherwise
			if ( UpdateService.returnAfterDowntimeSubmission
				|| ( UpdateService.skipDowntimeSubmitProgression && result.status ))
			{
					// A toast is shown when the form already closed itself, or when progress was
					// skipped and the post succeeded; a failure with progress skipped still gets
					// the dialog.
					Toast.makeText(Downtime.this.getApplicationContext(), notifyMessage, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// show popup
				try
				{
					alert.show();
				}
				catch(Exception x)
				{
					// If the dialog cannot be shown, the same text is shown as a toast.
					Toast.makeText(Downtime.this.getApplicationContext(), notifyMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}

		// send data to the instance
		private String postCmd(ArrayList<NameValuePair> data) throws Exception
		{
			// Posts through the instance, with the host and service as referer and URL as the
			// target (null on the classic path).
			return 
				Downtime.this.instance.PostCMD(
					data,
					this.URL,
					this.host,this.service
				);
		}
	}
}
