/*
 * Lets the user create, edit, delete and test one monitoring instance, whose settings live in the
 * "main_prefs" shared preferences under keys of the form "Server__<name>__<field>". onCreate binds
 * the form widgets and fills them from preferences when the intent carries an "instance" extra. It
 * then wires the buttons: validate writes the preferences, delete removes them, and test builds an
 * unsaved Instance that UpdateTask fetches in the background before showing the outcome in a
 * dialog. Certificate picking returns through onActivityResult, which sets resolvedCertPath; the
 * keystore check, save and test buttons all read that field.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import info.jaltedex.damien.android.aNag.Consts;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.http.CreateHttpClient;
import info.jaltedex.damien.helpers.monitoring.Constants;
import info.jaltedex.damien.helpers.monitoring.Instance;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

public class PreferenceInstance extends BaseActivity {
	private EditText name;
	private EditText url;
	private EditText username;
	private EditText password;
	private CheckBox insecurecert;
	private CheckBox quickauth;
	private CheckBox enabled;
	private EditText authorname;
	private Spinner typeDropdown;
	/**
	 * Name of the instance being edited, read from the "instance" extra; null means a new
	 * instance, so no delete button and no old keys to remove on save.
	 */
	private String editname = null;
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;
	private EditText hostgroup = null;
	private EditText servicegroup = null;
	/**
	 * File path of the chosen client certificate, or null for none; it can differ from the certloc
	 * label, which may read "None" or "Unresolvable file.".
	 */
	private String resolvedCertPath = null;
	private TextView certloc = null;
	private EditText certpassword = null;
	/**
	 * Prefix for certificate copies made in onActivityResult, so that files picked with the same
	 * name for different instances don't collide in private storage.
	 */
	private String randomSlug = null;

	private Button btn_test;
	private Button btn_validate;
	private Button btn_cancel;
	private Button browsecert;
	private Button resetcert;
	private Button checkcert;
	private Button btn_delete;
	private ArrayAdapter<String> typeAdapter;

	/**
	 * Spinner positions are stored as the "type" int and used as indexes into
	 * Consts.InstanceType.values(), so this order must match the enum order.
	 */
	private static final String[] dropDownType = { "Icinga/Nagios (HTML)", "Icinga 1.6+ (JSON Highly recom.)", "Opsview", "Eyes of Network", "Thruk",
			"Icinga 2 API" };

	@Override
    public void onCreate(final Bundle savedInstanceState) {
		// Init
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instance_form);
		applyInsets(R.id.root_layout);

		// One shared editor serves every write in this activity; each batch is written with
		// commit(), which is synchronous.
		prefs = getSharedPreferences("main_prefs", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		editor = prefs.edit();
		// Keeps only the first group of a random UUID, e.g. the 8 hex characters before the first
		// "-".
		randomSlug = UUID.randomUUID().toString().split("-", 2)[0];

		// Retrieve form objects
		name = (EditText) findViewById(R.id.ia_et_name);
		url = (EditText) findViewById(R.id.ia_et_url);
		username = (EditText) findViewById(R.id.ia_et_username);
		password = (EditText) findViewById(R.id.ia_et_password);
		certloc = (TextView) findViewById(R.id.certloc);
		certpassword = (EditText) findViewById(R.id.certpassword);
		insecurecert = (CheckBox) findViewById(R.id.ia_cb_inseccert);
		quickauth = (CheckBox) findViewById(R.id.ia_cb_quickauth);
		enabled = (CheckBox) findViewById(R.id.ia_cb_enabled);
		authorname = (EditText) findViewById(R.id.ia_et_authorname);
		hostgroup = (EditText) findViewById(R.id.ia_et_hostgroup);
		servicegroup = (EditText) findViewById(R.id.ia_et_servicegroup);

		// Retrieve buttons objects
		browsecert = (Button) findViewById(R.id.browsebtn);
		resetcert = (Button) findViewById(R.id.resetbtn);
		checkcert = (Button) findViewById(R.id.checkcertbtn);
		btn_test = (Button) findViewById(R.id.ia_btn_test);
		btn_validate = (Button) findViewById(R.id.ia_btn_validate);
		btn_cancel = (Button) findViewById(R.id.ia_btn_cancel);
		btn_delete = (Button) findViewById(R.id.ia_btn_delete);

		// Initialize the "Type" dropdown
		typeDropdown = (Spinner) findViewById(R.id.dropdown_type);
		typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dropDownType);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeDropdown.setAdapter(typeAdapter);

		// Are we updating an existing instance or creating a new one ?
		Bundle extras = getIntent().getExtras();
		// An empty bundle makes getString("instance") return null below, which selects
		// new-instance mode.
		if (extras == null) {
			extras = new Bundle();
		}

		// Shared by the browse button and the certificate label, so tapping either opens the
		// picker.
		final View.OnClickListener browseListener = new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent;
				int requestCode;
				// From API 29 the certificate is opened through the system document picker and
				// copied into private storage; older versions use the in-app FileChooser and keep
				// a direct file path.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.setType("application/x-trash");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, aNag.app.getInitialUri());

					String[] mimeTypes = { "application/x-pkcs12", "application/octet-stream" };
					intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
					// The request code tells onActivityResult whether the result is a document URI
					// to copy or a file to resolve with getPath.
					requestCode = FILE_SELECT_QPLUS_CODE;

				} else {
					intent = new Intent(PreferenceInstance.this, FileChooser.class);
					intent.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/aNag/"), "application/x-pkcs12");
					intent.addCategory(Intent.CATEGORY_OPENABLE);

					String[] mimeTypes = { "application/x-pkcs12", "application/octet-stream" };
					intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
					requestCode = FILE_SELECT_CODE;
				}

				try {
					startActivityForResult(intent, requestCode);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(PreferenceInstance.this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Bind browse intent
		browsecert.setOnClickListener(browseListener);
		certloc.setOnClickListener(browseListener);
		// Bind reset intent
		resetcert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Restores the "no certificate" state: the check button tests the label for "None"
				// and saving removes the certificate keys when the path is null.
				resolvedCertPath = null;
				certloc.setText("None");
			}
		});
		final Context ctx = this;
		checkcert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// The check relies on the displayed label, not on resolvedCertPath.
					if ("None".equals(certloc.getText().toString())) {
						Toast.makeText(ctx, "No certificate path provided ... nothing to Check.\nTo test configuration, use the test button at the bottom.",
								Toast.LENGTH_LONG).show();
						return;
					}

					// Opens the keystore with the typed password and lists each alias as "key",
					// "certif." or "?"; a wrong password or unreadable file surfaces as the
					// exception toast below.
					KeyStore ks = CreateHttpClient.keyStoreFromFile(resolvedCertPath, certpassword.getText().toString());
					StringBuilder elementlist = new StringBuilder();
					Enumeration<String> e = ks.aliases();
					while (e.hasMoreElements()) {
						String alias = e.nextElement();
						// For a keystore with one private key under alias "client", the toast
						// reads "Loaded 1 elements:\n - client (key)".
						elementlist.append("\n - " + alias + " (" + (ks.isKeyEntry(alias) ? "key" : (ks.isCertificateEntry(alias) ? "certif." : "?")) + ")");
					}
					Toast.makeText(ctx, String.format("Loaded %d elements:%s", ks.size(), elementlist.toString()), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(ctx, e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The assignment stores the extra in editname while choosing the mode.
		if ((editname = extras.getString("instance")) == null) {
			btn_delete.setVisibility(View.GONE);
			setTitle("New monitoring instance");
			enabled.setChecked(true);
		} else {
			// For editname "prod" the keys become "Server__prod__name", "Server__prod__url" and so
			// on.
			final String basekey = "Server__" + editname + "__";

			name.setText(prefs.getString(basekey + "name", ""));
			url.setText(prefs.getString(basekey + "url", ""));
			username.setText(prefs.getString(basekey + "username", ""));
			password.setText(prefs.getString(basekey + "password", ""));
			insecurecert.setChecked(prefs.getBoolean(basekey + "insecurecert", false));
			quickauth.setChecked(prefs.getBoolean(basekey + "quickauth", false));
			// The same preference feeds both the label and the path; when it is absent the label
			// shows "None" and the path stays null.
			certloc.setText(prefs.getString(basekey + "certificate", "None"));
			resolvedCertPath = prefs.getString(basekey + "certificate", null);
			if (resolvedCertPath != null) {
				// Reuses the slug of the existing copy, taken from its file name.
				// "/files/3f2a9c1b-client.p12" gives "3f2a9c1b", and a name without "-" becomes
				// the slug as a whole.
				randomSlug = resolvedCertPath.split("/")[resolvedCertPath.split("/").length - 1].split("-", 2)[0];
			}

			certpassword.setText(prefs.getString(basekey + "certpasswd", ""));
			// Stored spinner position, defaulting to the first type.
			typeDropdown.setSelection(prefs.getInt(basekey + "type", 0));
			enabled.setChecked(prefs.getBoolean(basekey + "enabled", true));
			authorname.setText(prefs.getString(basekey + "author", ""));
			hostgroup.setText(prefs.getString(basekey + "hostgroup", ""));
			servicegroup.setText(prefs.getString(basekey + "servicegroup", ""));

			// Deletion is wired only in edit mode; in new mode the button is hidden.
			btn_delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					AlertDialog dialog = aNag.getAlertBuilder(ctx).create();
					dialog.setTitle("Delete confirmation");
					dialog.setMessage(String.format("Are you sure you'd like to remove %s ?", prefs.getString(basekey + "name", "")));
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// removeInstance commits before finish() closes the form.
							removeInstance(basekey);
							finish();
						}
					});

					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					dialog.show();
				}
			});
			setTitle("Edit " + editname + " instance");
		}

		// Bind Cancel intent
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// Bind Validate intent
		btn_validate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Collects every validation error so they are shown together in one toast; saving
				// happens only when none were found.
				StringBuilder sberreur = new StringBuilder();

				if ("".equals(name.getText().toString())) {
					sberreur.append("Name field is mandatory\n");
				}

				String instanceURL = url.getText().toString();
				if (instanceURL == null) {
					instanceURL = "";
				}
				instanceURL = instanceURL.trim();
				if ("".equals(instanceURL)) {
					sberreur.append("URL field is mandatory\n");
				}
				if (!instanceURL.contains("://")) {
					sberreur.append("Make sure that cgi's URL starts with http:// or https:// (in lower case)\n");
				} else {
					String split[] = instanceURL.split("\\:\\/\\/", -1);
					if ((split.length != 2) || !(split[0].equals("http") || split[0].equals("https"))) {
						sberreur
								.append("Check the URL (it seems invalid)\nAlso ensure that URL starts with http:// or https:// (in lower case)\n");
					}
				}

				// Rejects a fragment, which Thruk URLs copied from a browser contain.
				if (instanceURL.contains("#")) {
					sberreur
							.append("URL shouldn't contains #. If you are configuring Thruk, remove the # to obtain an url like https://xxx/thruk/cgi-bin/ or https://xxx/naemon/cgi-bin/");
				}

				// The field expects the CGI directory, not the status page itself.
				if (instanceURL.endsWith("status.cgi") || instanceURL.endsWith("status.cgi/")) {
					sberreur.append("There is a status.cgi at the end of the directory you enter.\nPlease review \"CGI Directory URL\" field.");
				}

				if (!"".equals(sberreur.toString())) {
					Toast.makeText(ctx, sberreur.toString(), Toast.LENGTH_LONG).show();
				} else {
					// The trimmed name becomes the key part, so " prod " is saved as
					// "Server__prod__".
					final String baseEdit = name.getText().toString().trim();
					// Old keys are removed and committed before the new ones are written. If the
					// name stays the same, a removal done afterwards would erase the fresh values.
					// A failure renaming the silences is printed and does not stop the save.
					if (editname != null) {
						try {
							removeInstance("Server__" + editname + "__");
							UpdateService.getSilenceManager().renameInstance(editname, baseEdit);
							UpdateService.getSilenceManager().commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					final String base = "Server__" + baseEdit + "__";

					editor.putString(base + "name", baseEdit);
					editor.putString(base + "url", instanceURL + (instanceURL.endsWith("/") ? "" : "/"));
					editor.putString(base + "username", username.getText().toString());
					editor.putString(base + "password", password.getText().toString());
					editor.putBoolean(base + "insecurecert", insecurecert.isChecked());
					editor.putBoolean(base + "quickauth", quickauth.isChecked());
					editor.putInt(base + "type", typeDropdown.getSelectedItemPosition());
					editor.putBoolean(base + "enabled", enabled.isChecked());
					// Empty optional fields drop their key instead of storing "", so readers see
					// them as absent.
					if ("".equals(authorname.getText().toString())) {
						editor.remove(base + "author");
					} else {
						editor.putString(base + "author", authorname.getText().toString());
					}
					if ("".equals(hostgroup.getText().toString())) {
						editor.remove(base + "hostgroup");
					} else {
						editor.putString(base + "hostgroup", hostgroup.getText().toString());
					}
					if ("".equals(servicegroup.getText().toString())) {
						editor.remove(base + "servicegroup");
					} else {
						editor.putString(base + "servicegroup", servicegroup.getText().toString());
					}
					if (resolvedCertPath == null) {
						editor.remove(base + "certificate");
					} else {
						editor.putString(base + "certificate", resolvedCertPath);
					}
					// The certificate password is kept only when a certificate is set and the
					// field is non-empty.
					if (!"".equals(certpassword.getText().toString()) && resolvedCertPath != null) {
						editor.putString(base + "certpasswd", certpassword.getText().toString());
					} else {
						editor.remove(base + "certpasswd");
					}

					// Commit synchronously before closing, so the stored values exist when the
					// calling screen resumes.
					editor.commit();
					finish();
				}
			}
		});

		// Bind Test intent
		btn_test.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Same validation as the save button, so a test cannot run with a URL that saving
				// would reject.
				StringBuilder sberreur = new StringBuilder();

				if ("".equals(name.getText().toString())) {
					sberreur.append("Name field is mandatory\n");
				}

				String instanceURL = url.getText().toString();
				if (instanceURL == null) {
					instanceURL = "";
				}
				instanceURL = instanceURL.trim();
				if ("".equals(instanceURL)) {
					sberreur.append("URL field is mandatory\n");
				}
				if (!instanceURL.contains("://")) {
					sberreur.append("Make sure that cgi's URL starts with http:// or https:// (in lower case)\n");
				} else {
					String split[] = instanceURL.split("\\:\\/\\/", -1);
					if ((split.length != 2) || !(split[0].equals("http") || split[0].equals("https"))) {
						sberreur
								.append("Check the URL (it seems invalid)\nAlso ensure that URL starts with http:// or https:// (in lower case)\n");
					}
				}

				if (instanceURL.contains("#")) {
					sberreur
							.append("URL shouldn't contains #. If you are configuring Thruk, remove the # to obtain an url like https://xxx/thruk/cgi-bin/ or https://xxx/naemon/cgi-bin/");
				}

				if (instanceURL.endsWith("status.cgi") || instanceURL.endsWith("status.cgi/")) {
					sberreur.append("There is a status.cgi at the end of the directory you enter.\nPlease review \"CGI Directory URL\" field.");
				}

				if (!"".equals(sberreur.toString())) {
					Toast.makeText(ctx, sberreur.toString(), Toast.LENGTH_LONG).show();
				} else {
					// The test builds a throwaway Instance from the form values without saving
					// anything; its URL gets the trailing "/" that saving adds.
					Instance instance = Instance.getProperInstance(PreferenceInstance.this.name.getText().toString(),
							Consts.InstanceType.values()[typeDropdown.getSelectedItemPosition()]);
					instance.cgiurl = instanceURL + (instanceURL.endsWith("/") ? "" : "/");
					instance.username = username.getText().toString();
					instance.password = password.getText().toString();
					instance.insecure_certificate = insecurecert.isChecked();
					instance.enableQuickAuth = quickauth.isChecked();
					// An empty author name falls back to the username.
					instance.authorname = "".equals(authorname.getText().toString()) ? instance.username : authorname.getText().toString();
					instance.certificate = resolvedCertPath;
					instance.certpasswd = certpassword.getText().toString();
					final String hostgroup_param = hostgroup.getText().toString();
					if (!"".equals(hostgroup_param)) {
						StringBuilder sb = new StringBuilder();
						// "linux, web" becomes "&hostgroup=linux&hostgroup=web"; each group is
						// trimmed but not URL-encoded.
						for (String group : hostgroup_param.split(",")) {
							sb.append("&hostgroup=" + group.trim());
						}
						instance.hostgroupParameter = sb.toString();
					}
					final String servicegroup_param = servicegroup.getText().toString();
					if (!"".equals(servicegroup_param)) {
						StringBuilder sb = new StringBuilder();
						for (String group : servicegroup_param.split(",")) {
							sb.append("&servicegroup=" + group.trim());
						}
						instance.servicegroupParameter = sb.toString();
					}
					instance.extendedFetch = true;
					instance.onlyFaulty = false;
					// Only the soft-state filter comes from the global preferences; the other
					// fetch options are fixed for the test.
					instance.onlyHard = prefs.getBoolean("filter_softstate", true);
					// The preference holds seconds: "30" gives 30000 ms. An empty or non-numeric
					// value makes parseInt throw, which keeps the 20000 ms default.
					String timeout = prefs.getString("http_timeout", "");
					int timeoutInt = 20 * 1000;
					try {
						timeoutInt = Integer.parseInt(timeout) * 1000;
					} catch (Exception e) {
					}
					instance.httpTimeout = timeoutInt;
					// One attempt with no pause, so a failing server is reported quickly.
					instance.httpRetryCount = 1;
					instance.httpRetrySleep = 0;
					// The instance is passed through the constructor, so the execute arguments are
					// an empty array.
					new UpdateTask(instance).execute(new Instance[0]);
				}
			}
		});
	}

	/**
	 * Removes the listed field keys under basekey and commits them at once; the save path relies
	 * on this commit happening before its own writes.
	 */
	private void removeInstance(String basekey) {
		editor.remove(basekey + "name");
		editor.remove(basekey + "url");
		editor.remove(basekey + "username");
		editor.remove(basekey + "password");
		editor.remove(basekey + "insecurecert");
		editor.remove(basekey + "quickauth");
		editor.remove(basekey + "enabled");
		editor.remove(basekey + "author");
		editor.remove(basekey + "hostgroup");
		editor.remove(basekey + "servicegroup");
		editor.remove(basekey + "certificate");
		editor.remove(basekey + "certpasswd");
		editor.commit();
	}

	/**
	 * Request codes for the two picker paths, matched in onActivityResult.
	 */
	private static final int FILE_SELECT_CODE = 0;
	private static final int FILE_SELECT_QPLUS_CODE = 1;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
			case FILE_SELECT_CODE:
				if (resultCode == RESULT_OK) {
					// If the URI can't be turned into a path, only the label changes and
					// resolvedCertPath keeps its previous value.
					String path = getPath(this, intent.getData());
					if (path == null) {
						certloc.setText("Unresolvable file.");
					} else {
						resolvedCertPath = path;
						certloc.setText(path);
					}
					certpassword.requestFocus();
				}
				break;

			case FILE_SELECT_QPLUS_CODE:
				if (resultCode == RESULT_OK) {
					// Copy the picked document into the app's private storage
					Uri uri = intent.getData();
					// The copy's name is the slug plus the last path segment of the URI, e.g.
					// ".../x/client.p12" with slug "3f2a9c1b" gives "3f2a9c1b-client.p12" in
					// getFilesDir().
					String encodedPath = uri.getPath();
					String[] fullpath = encodedPath.split("/");
					String filename = randomSlug + "-" + fullpath[fullpath.length - 1];
					File outputFile = new File(getFilesDir(), filename);
					// Both streams close automatically. On a failure the toast shows the error and
					// the method returns early, leaving resolvedCertPath unchanged.
					try (OutputStream output = new FileOutputStream(outputFile);
						InputStream input = getContentResolver().openInputStream(uri)) {

						// Copies in 8 KiB chunks until read returns -1 at end of stream.
						byte[] buffer = new byte[8 * 1024];
						int read;

						while ((read = input.read(buffer)) != -1) {
							output.write(buffer, 0, read);
						}
					} catch (FileNotFoundException e) {
						Toast.makeText(this, "Error:\n" + e.toString(), Toast.LENGTH_SHORT).show();
						return;
					} catch (IOException e) {
						Toast.makeText(this, "Error:\n" + e.toString(), Toast.LENGTH_SHORT).show();
						return;
					}

					resolvedCertPath = outputFile.toString();
					certloc.setText(outputFile.toString());
					certpassword.requestFocus();
				}
				break;
		}
		// Forwards every result, including unknown request codes, to the base class.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Resolves a picker URI to a file path. A "content" URI is queried for its "_data" column, and
	 * any exception there, such as a missing column, ends in null. A "file" URI returns its path,
	 * and any other scheme returns null.
	 */
	public String getPath(final Context context, final Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };

			try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
				int column_index = cursor.getColumnIndexOrThrow("_data");
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		return null;
	}

	/**
	 * These lifecycle overrides only call the base class.
	 */
	@Override
    public void onStart() {
		super.onStart();
	}

	@Override
    public void onResume() {
		super.onResume();
	}

	@Override
    public void onPause() {
		super.onPause();
	}

	@Override
    public void onStop() {
		super.onStop();
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs Instance.Update() off the UI thread for the test button. Any exception is stored in the
	 * field e and reported later, together with the instance's own results, in onPostExecute on
	 * the UI thread.
	 */
	private class UpdateTask extends AsyncTask<Instance, Void, Void> {
		Exception e = null;
		Instance instance;
		ProgressDialog pdialog = null;

		public UpdateTask(Instance instance) {
			this.instance = instance;
		}

		@Override
        protected void onPreExecute() {
			pdialog = ProgressDialog.show(PreferenceInstance.this, "Checking", "Please wait...");
			// Cancelling closes only the dialog; no listener stops the task, so the result dialog
			// still appears.
			pdialog.setCancelable(true);
		}

		@Override
        protected Void doInBackground(Instance... params) {
			try {
				instance.Update();
			} catch (Exception e) {
				this.e = e;
			}
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
			// The progress dialog may already be closed by the user; errors while dismissing it
			// are ignored.
			if (pdialog != null) {
				if (pdialog.isShowing()) {
					try {
						pdialog.dismiss();
					} catch (Exception e) {
					}
				}
			}

			// The success text is built first and replaced when an error is found. An exception
			// thrown by Update() takes priority over lastFailedException.
			String message = String.format(Locale.US, "Everything looks good\n\n" + "Found %d host(s) and %d service(s)\n", instance.getHostCount(),
					instance.getServiceCount());
			String title = "Error";
			if (e != null) {
				message = "Error: " + e.toString();
			} else if (instance.lastFailedException != null) {
				message = instance.lastFailedException.toString();
			} else {
				// Suggests the JSON type when HTML parsing found Icinga with a version above 1.6,
				// e.g. splittedVersion {1,7} or {2,0}.
				if (instance.type == Consts.InstanceType.ICINGA_NAGIOS_HTML && instance.runningSoftware == Constants.Software.ICINGA && instance.splittedVersion != null
						&& instance.splittedVersion.length > 1
						&& (instance.splittedVersion[0] > 1 || (instance.splittedVersion[0] == 1 && instance.splittedVersion[1] > 6))) {
					// getValue() indexes the type labels, so the note names the JSON entry as the
					// spinner shows it.
					message += "\nNote: Icinga 1.6+ detected, you should use " + PreferenceInstance.dropDownType[Consts.InstanceType.ICINGA_1_6_JSON.getValue()] + " instead of HTML parsing.\n";
				}
				// Thruk found on an instance of another type replaces the whole message and marks
				// the result as a warning instead of Ok.
				if (instance.runningSoftware == Constants.Software.THRUK && instance.type != Consts.InstanceType.THRUK) {
					title = "Warning";
					message = "Thruk instance detected but not choosen, check Instance type at the top.\n";
				} else {
					title = "Ok";
				}
				// Appended to whatever message was chosen, including the Thruk warning.
				if (!instance.compressedResponse) {
					message += "You should enable gzip compression. (see F.A.Q.)\n";
				}
			}

			// Errors while showing the result dialog are ignored.
			try {
				aNag.getAlertBuilder(PreferenceInstance.this).setTitle(title).setMessage(message).setPositiveButton("Ok", null).create().show();
			} catch (Exception e) {
			}
		}
	}
}
