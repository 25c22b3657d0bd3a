/*
 * Offers a "connect to host" dialog that builds a protocol URI and hands it to whatever app
 * handles it. A subclass shows the progress dialog stored in pdialog and then runs
 * AsyncGetHostOrIP. The task resolves the host's address off the UI thread, then dismisses pdialog
 * and opens showConnectDialog with the result pair. A name of "Ok" means the value is the address;
 * otherwise the value is an error text, shown in an alert over the connect dialog.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.misc.ArrayTools;
import info.jaltedex.damien.helpers.monitoring.Host;

import java.net.URLEncoder;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseConnectableActivity extends BaseActivity {

	/**
	 * Parallel to ports by index, so ssh pairs with 22, rdp with 3389, and vnc with 5900; both
	 * arrays must keep the same length and order.
	 */
	public static String[] protocolDropDown = new String[]{"ssh", "telnet", "http", "https", "rdp", "vnc"};
	public static String[] ports = new String[]{"22", "23", "80", "443", "3389", "5900"};

	protected ProgressDialog pdialog = null;
	protected SharedPreferences sharedPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read later for the "dft_user" default, which falls back to "root".
		this.sharedPrefs = this.getSharedPreferences("main_prefs", MODE_MULTI_PROCESS);
	}

	private void showConnectDialog(NameValuePair result) {
		final NameValuePair nresult = result;

		final AppCompatDialog connectHost = new AppCompatDialog(this);
		connectHost.setCancelable(true);
		connectHost.setTitle("Connect to " + nresult.getValue());
		connectHost.setContentView(R.layout.dialog_connect_host);

		final EditText port = (EditText) connectHost.findViewById(R.id.et_port);
		final LinearLayout usernameRow = (LinearLayout) connectHost.findViewById(R.id.linlayout_username_container);
		final EditText hosttop = (EditText) connectHost.findViewById(R.id.et_host);
		final EditText username = (EditText) connectHost.findViewById(R.id.et_username);

		// Only a successful lookup prefills the host; on "Error" the field stays empty for the
		// user to fill in.
		if (nresult.getName().equals("Ok")) {
			hosttop.setText(nresult.getValue());
		}

		// The spinner listener below also rewrites this from the ports array whenever a protocol
		// is selected.
		port.setText("22");

		username.setText(this.sharedPrefs.getString("dft_user", "root"));

		final Spinner dropdown = (Spinner) connectHost.findViewById(R.id.spinnerProtocol);
		// DetailInstance does not declare its own protocolDropDown, so this resolves to the
		// inherited array above.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, DetailInstance.protocolDropDown);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdown.setAdapter(adapter);
		dropdown.setSelection(0);
		dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String protocol = (String) arg0.getItemAtPosition(arg2);
				String sport = ArrayTools.findStringInFirstArrayAndReturnOutValue(protocol, protocolDropDown, ports);

				port.setText(sport);

				// Only ssh needs a username, so the row is hidden for every other protocol.
				if (protocol.startsWith("ssh")) {
					usernameRow.setVisibility(View.VISIBLE);
				} else {
					usernameRow.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		final Button btn_cancel = (Button) connectHost.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				connectHost.dismiss();
			}
		});

		final Button btn_connect = (Button) connectHost.findViewById(R.id.btn_connect);
		btn_connect.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				StringBuilder builder = new StringBuilder();
				String protocol = dropdown.getSelectedItem().toString();

				builder.append(protocol).append("://");

				if (dropdown.getSelectedItem().toString().equals("ssh")) {
					// An empty username aborts the ssh connect with a toast, leaving the dialog
					// open.
					if (username.getText().toString().equals("")) {
						Toast.makeText(BaseConnectableActivity.this, "Username is mandatory for ssh connection", Toast.LENGTH_SHORT).show();
						return;
					} else {
						builder.append(URLEncoder.encode(username.getText().toString()) + "@");
					}
				}

				if (protocol.equals("rdp")) {
					builder.append("full%20address=s:");
				}

				// Any colon counts as IPv6, so fe80::1 becomes [fe80::1]; a host typed with its
				// own port would also be bracketed.
				if (hosttop.getText().toString().contains(":")) {
					builder.append("[" + hosttop.getText().toString() + "]"); // IPv6 literal goes in brackets
				} else {
					builder.append(hosttop.getText().toString());
				}

				// An empty port is left out entirely rather than appending a bare colon.
				if (!port.getText().toString().equals("")) {
					builder.append(":").append(port.getText().toString());
				}

				if (protocol.equals("rdp")) {
					builder.append("&");
				}
				builder.append("/");

				if (protocol.equals("ssh") || protocol.equals("telnet")) {
					// URLEncoder turns spaces into + and parentheses into %28 and %29 in the
					// fragment label.
					builder.append("#" + URLEncoder.encode(nresult.getValue() + " (" + protocol + ")"));
				}

				Toast.makeText(BaseConnectableActivity.this, builder.toString(), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(builder.toString()));
				// No app registered for the scheme makes startActivity throw, which becomes a
				// toast.
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(BaseConnectableActivity.this, "No Activity found to handle this protocol", Toast.LENGTH_LONG).show();
				}
			}
		});

		connectHost.show();

		// Shown after the connect dialog so the error alert appears on top of it.
		if (!nresult.getName().equals("Ok")) {
			ShowDialog(nresult);
		}
	}

	private void ShowDialog(NameValuePair result) {
		NameValuePair nresult = result;

		AlertDialog.Builder builder = aNag.getAlertBuilder(this);

		AlertDialog alert = builder.create();
		alert.setTitle(nresult.getName());
		alert.setMessage(nresult.getValue());

		alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Failures to show the alert are swallowed.
		try {
			alert.show();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Uses only the first Host passed to execute.
	 */
	protected class AsyncGetHostOrIP extends AsyncTask<Host, Integer, NameValuePair> {

		@Override
		protected BasicNameValuePair doInBackground(Host... params) {
			try {
				return new BasicNameValuePair("Ok", params[0].getHostOrIP());
			} catch (Throwable e) {
				// Every Throwable is turned into an "Error" pair naming the exception class and
				// message, so onPostExecute always gets a result.
				return new BasicNameValuePair("Error", "Error while getting Host or IP\nPlease, fill it by hand\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(NameValuePair result) {
			// Runs on the UI thread; pdialog must be assigned before execute is called.
			pdialog.dismiss();
			showConnectDialog(result);
		}
	}
}
