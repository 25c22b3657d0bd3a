/*
 * Shows the live state of one monitored service and offers the actions a user can run on it.
 * onCreate reads instance, host and service names from the intent extras and resolves them through
 * UpdateService; the views are then filled by refreshDisplay. refreshDisplay and updateNav always
 * look the host and service up again by name, so each update callback picks up fresh objects and
 * finishes the activity when the host disappears. Menu actions either start other activities with
 * the same names as extras, or open a dialog whose OK button shows the shared progress dialog
 * pdialog and starts an AsyncTask. That task runs the command off the UI thread, then dismisses
 * pdialog and reports the CmdSubmitionResult.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.android.misc.DurationToolbox;
import info.jaltedex.damien.helpers.monitoring.ActionService;
import info.jaltedex.damien.helpers.monitoring.CmdSubmitionResult;
import info.jaltedex.damien.helpers.monitoring.Constants;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.Instance;
import info.jaltedex.damien.helpers.monitoring.Service;
import info.jaltedex.damien.helpers.monitoring.SilenceDefinition;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

public class DetailService
        extends BaseConnectableActivity
{
    /**
     * Log tag used when the activity finishes itself because its extras or service cannot be
     * resolved.
     */
    private String TAG = "aNagServiceDetailActivity";

    /**
     * Selected service to display
     */
    private Service service = null;

    /**
     * Opened in onCreate; supplies the default dialog texts and the silence defaults, so every
     * dialog method needs onCreate to have completed first.
     */
    private SharedPreferences sharedPrefs = null;

    /**
     * Handles the acknowledge and recheck menu items; refreshDisplay sets it back to null so it is
     * never bound to a service object an update has replaced.
     */
    private ActionService mActionService = null;

    /**
     * Detail labels, looked up in onCreate and rewritten on every refreshDisplay call.
     */
    private TextView tv_service = null;
    private TextView tv_host = null;
    private TextView tv_host_displayname = null;
    private TextView tv_host_state = null;
    private TextView tv_instance = null;
    private TextView tv_status = null;
    private TextView tv_duration = null;
    private TextView tv_attempts = null;
    private TextView tv_acknowledged = null;
    private TextView tv_downtime = null;
    private TextView tv_notifdisabled = null;
    private TextView tv_flapping = null;
    private TextView tv_lastchecktime = null;
    private TextView tv_silence = null;
    /**
     * Table row around tv_notif_period; refreshDisplay hides it when the service reports -1 for
     * its notification period.
     */
    private View tr_notif_period = null;
    private TextView tv_notif_period = null;
    private TextView tv_message = null;

    /**
     * The selected position, 0 for "Ok" up to 3 for "Unknown", is the state value sent with a
     * passive check, so the order of these entries matters.
     */
    private static final String[] dropDownServiceState = {"Ok", "Warning", "Critical", "Unknown"};

    /**
     * Instance object correponding to the Instance of the host
     */
    private Instance instance = null;
    /**
     * names of the services of the host, used for the navigation list
     */
    private String[] servicenames = null;

    /**
     * Key passed to UpdateService.getInstanceByName and shown as the action bar subtitle.
     */
    private String instancename = null;
    /**
     * used as the title
     */
    private String hostname = null;
    /**
     * used as the title
     */
    private String servicename = null;

    /**
     * Navigation dropdown listener; itemPosition indexes servicenames, which updateNav builds in
     * the same order as the adapter it installs.
     */
    private ActionBar.OnNavigationListener callback = new ActionBar.OnNavigationListener()
    {
        public boolean onNavigationItemSelected(int itemPosition, long itemId)
        {
            // When an item is selected, switch to the corresponding service of the host
            Host h = instance.getHostByName(hostname);

            // The host can vanish after an update; returning false leaves the current display
            // untouched.
            if (h == null) return false;

            Service s = h.getServiceByName(servicenames[itemPosition]);

            if (s == null) return false;

            // servicename must follow the selection, since refreshDisplay and updateNav look the
            // service up again by this name.
            servicename = s.servicename;

            service = s;

            refreshDisplay();

            return true;
        }
    };

    /**
     * Resolves the service before setContentView, so a missing extra, instance, host or service
     * finishes the activity before any view is touched.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get intent parameters
        final Bundle extras = getIntent().getExtras();

        if (extras == null)
        {
            Log.d(TAG, "Extra is null, finishing Activity");
            finish();
            return;
        }

        this.instancename = extras.getString("instancename");
        this.hostname = extras.getString("hostname");
        this.servicename = extras.getString("servicename");

        // Returns the instance held by the update service; a null instance skips the host lookup
        // and ends in the service == null branch below.
        this.instance = UpdateService.getInstanceByName(instancename);

        Host h = null;
        if (instance != null) h = instance.getHostByName(hostname);
        if (h != null) service = h.getServiceByName(servicename);

        if (service == null)
        {
            Log.d(TAG, "Error while fetching service, finishing Activity");
            finish();
            return;
        }

        this.sharedPrefs = getSharedPreferences("main_prefs", MODE_MULTI_PROCESS);

        // This title is replaced by the hostname-only title set after the layout is inflated; the
        // instance goes to the subtitle instead.
        this.setTitle(this.instancename + " " + this.hostname + ">" + this.servicename);

        setContentView(R.layout.view_servicedetail);

        applyInsets(R.id.root_layout);

        tv_service = (TextView) findViewById(R.id.sd_tv_service);
        tv_host = (TextView) findViewById(R.id.sd_tv_host);
        tv_host_displayname = (TextView) findViewById(R.id.sd_tv_host_display_name);
        tv_host_state = (TextView) findViewById(R.id.sd_tv_host_state);
        tv_instance = (TextView) findViewById(R.id.sd_tv_instance);
        tv_status = (TextView) findViewById(R.id.sd_tv_status);
        tv_duration = (TextView) findViewById(R.id.sd_tv_duration);
        tv_attempts = (TextView) findViewById(R.id.sd_tv_attempts);
        tv_acknowledged = (TextView) findViewById(R.id.sd_tv_acknowledged);
        tv_downtime = (TextView) findViewById(R.id.sd_tv_downtime);
        tv_notifdisabled = (TextView) findViewById(R.id.sd_tv_notifdisabled);
        tv_flapping = (TextView) findViewById(R.id.sd_tv_flapping);
        tv_lastchecktime = (TextView) findViewById(R.id.sd_tv_lastchecktime);
        tv_silence = (TextView) findViewById(R.id.sd_tv_silence);
        tr_notif_period = findViewById(R.id.sd_tr_notifperiod);
        tv_notif_period = (TextView) findViewById(R.id.sd_tv_notifperiod);
        tv_message = (TextView) findViewById(R.id.sd_tv_message);

        ab.setDisplayHomeAsUpEnabled(true);
        setTitle(this.hostname);
        ab.setSubtitle("on " + this.instancename);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ab.setDisplayShowTitleEnabled(true);

        // Fills the service dropdown and selects the current service; it may finish the activity
        // if the host or service no longer exists.
        updateNav();
    }

    /**
     * Called during an update; the dropdown is rebuilt before the labels so services added or
     * removed by the update appear in the list.
     */
    @Override
    public void onUpdateServiceUpdateStep(Bundle b)
    {
        updateNav();
        refreshDisplay();
    }

    /**
     * Same sequence as for an update step, run once the update has completed.
     */
    @Override
    public void onUpdateServiceUpdated(Bundle b)
    {
        updateNav();
        refreshDisplay();
    }

    /**
     * Looks the host and service up by name in the instance on every call, so labels always
     * reflect the objects the latest update produced. A missing host finishes the activity, while
     * a missing service returns early and leaves the previous labels shown.
     */
    private void refreshDisplay()
    {
        Host h = instance.getHostByName(hostname);

        if (h == null)
        {
            finish();
            return;
        }

        Service s = h.getServiceByName(servicename);
        if (s == null) return;
        // From here on s and service are the same object, so the mixed use of both below reads the
        // same data.
        this.service = s;
        // the menu actions are bound again to the service shown
        mActionService = null;

        tv_service.setText(s.servicename);
        tv_host.setText(service.parent.hostname);
        tv_host_displayname.setText(service.parent.displayname);
        // Host.STATES is indexed by the host state code, so that code must stay within the array's
        // range.
        tv_host_state.setText(Host.STATES[service.parent.state]);
        tv_instance.setText(service.parent.parent.instancename);
        // A negative i_status has no colour entry; otherwise COLS[i_status] wraps the status text,
        // e.g. i_status 2 gives a font tag coloured with COLS[2] around s.status.
        if (s.i_status > -1)
        {
            tv_status.setText(Html.fromHtml(String.format("<font color='%s'>%s</font>", Constants.COLS[s.i_status], s.status)));
        }
        else
        {
            tv_status.setText(s.servicename);
        }
        tv_lastchecktime.setText(service.lastcheck);
        tv_duration.setText(service.duration);
        tv_attempts.setText(service.attempts);
        // Each flag line pairs the service value with its host's, e.g. ack true on a host without
        // ack gives "yes (host: no)"; "no " is padded to three characters like "yes".
        tv_acknowledged.setText(new StringBuilder().append(service.ack ? "yes" : "no ").append(" (host: ").append(service.parent.ack ? "yes" : "no").append(")").toString());
        tv_downtime.setText(new StringBuilder().append(service.sched ? "yes" : "no ").append(" (host: ").append(service.parent.sched ? "yes" : "no").append(")").toString());
        tv_notifdisabled.setText(new StringBuilder().append(service.notifdisabled ? "yes" : "no ").append(" (host: ").append(service.parent.notifdisabled ? "yes" : "no").append(")").toString());
        tv_flapping.setText(new StringBuilder().append(service.isFlapping ? "yes" : "no ").append(" (host: ").append(service.parent.isFlapping ? "yes" : "no").append(")").toString());
        tv_silence.setText(new StringBuilder().append(service.silenced ? "yes" : "no ").append(" (host: ").append(service.parent.silenced ? "yes" : "no").append(")").toString());
        tv_message.setText(service.message);

        // -1 hides the row; 1 prints "yes" and any other value "no", for both the service and its
        // host.
        if (service.inNotificationPeriod != -1)
        {
            tr_notif_period.setVisibility(View.VISIBLE);
            tv_notif_period.setText(new StringBuilder().append(service.inNotificationPeriod == 1 ? "yes" : "no ").append(" (host: ").append(service.parent.inNotificationPeriod == 1 ? "yes" : "no").append(")").toString());
        }
        else
        {
            tr_notif_period.setVisibility(View.GONE);
        }
    }

    /**
     * initialize tabs for services
     */
    private void updateNav()
    {
        // Rebuilds the dropdown from the host's current service list and finishes the activity
        // when the host, or the service being shown, is no longer there.
        Host h = instance.getHostByName(hostname);

        if (h == null)
        {
            finish();
            return;
        }

        ArrayList<Service> arrayServices = h.getServices();

        String[] ss = new String[arrayServices.size()];
        int currentServiceIndex = -1;

        for (int i = 0; i < arrayServices.size(); i++)
        {
            Service temp = arrayServices.get(i);
            ss[i] = temp.servicename;

            // With duplicate names the last matching index is kept as the selection.
            if (servicename.equals(temp.servicename)) currentServiceIndex = i;
        }

        if (currentServiceIndex == -1)
        {
            finish();
            return;
        }

        // Stored only after the current service was found, so the navigation callback always
        // indexes the array that backs the installed adapter.
        this.servicenames = ss;

        // A new adapter is created on every call; installing it replaces the previous list and
        // listener.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ab.getThemedContext(), R.layout.simple_dropdown_item_1line_whitetext, servicenames);
        ab.setListNavigationCallbacks(adapter, callback);
        ab.setSelectedNavigationItem(currentServiceIndex);
    }

    /**
     * Builds a dialog with the result's title and message and a single Ok button that only
     * dismisses it.
     */
    private void ShowDialog(CmdSubmitionResult r)
    {
        AlertDialog.Builder alert = aNag.getAlertBuilder(this);
        AlertDialog ad = alert.create();
        ad.setTitle(r.title);
        ad.setMessage(r.message);
        ad.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        // show() throws when the activity window is no longer valid, for instance when the
        // activity finished while a background call ran; the result is then silently dropped.
        try
        {
            ad.show();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Invalidates the menu so its toggle titles match the current flags, then finishes if there is
     * no service to show.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        dealWithOptionMenu();

        if (this.service == null || this.service.servicename == null)
        {
            finish();
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action helper is created lazily, on the first menu use after the service shown was
        // set or refreshed, and is bound to that service.
        if (mActionService == null)
        {
            mActionService = new ActionService(this, service);
        }

        // Items not handled here go to the base class, whose return value is passed through.
        switch (item.getItemId())
        {
            case R.id.pnpgraph:
                optionPnPGraph();
                break;
            case R.id.disable_notif:
                optionEnDisNotif();
                break;
            case R.id.ack:
                mActionService.optionAck();
                break;
            case R.id.openBrowser:
                optionOpenBrowser();
                break;
            case R.id.custom_notif:
                optionCustomNotif();
                break;
            case R.id.set_downtime:
                optionSetDT();
                break;
            case R.id.show_downtimes:
                optionShowDT();
                break;
            case R.id.show_comments:
                optionComments();
                break;
            case R.id.add_comment:
                optionAddComment();
                break;
            case R.id.connect_to:
                // The connection lookup runs on the host object (service.parent), not on the
                // service.
                pdialog = ProgressDialog.show(DetailService.this, "", "Getting connection Host/IP...");
                pdialog.setCancelable(true);
                new AsyncGetHostOrIP().execute(this.service.parent);
                break;
            case R.id.submit_passive:
                optionPassiveCheck();
                break;
            case R.id.recheck:
                mActionService.recheck();
                break;
            case R.id.recheck_all_parent:
                pdialog = ProgressDialog.show(DetailService.this, "", "Submitting, please wait...");
                pdialog.setCancelable(true);
                // The host-level recheck task receives pdialog and this activity; with
                // returnAfterRecheckSubmission set the activity finishes right after starting it,
                // without waiting for the result.
                new DetailHost.AsyncHostRecheckAllCall(this.service.parent, pdialog, this).execute();
                if (UpdateService.returnAfterRecheckSubmission) finish();
                break;
            case R.id.silence:
                optionSilence();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Opens the status page of this service. cgiurl is used directly as a prefix, so it must end
     * with a separator; host and service are form-encoded, e.g. host "web 1" becomes host=web+1.
     */
    private void optionOpenBrowser()
    {
        String url = String.format("%sextinfo.cgi?type=2&host=%s&service=%s", service.parent.parent.cgiurl, URLEncoder.encode(service.parent.hostname), URLEncoder.encode(service.servicename));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.putExtra("title", String.format("aNag: %s>%s>%s>Status", service.parent.parent.instancename, service.parent.hostname, service.servicename));
        // With both credentials set, the intent is limited to this app's own package if one of its
        // activities handles it, and only then are the credentials attached; otherwise the
        // external viewer gets the plain URL.
        if (service.parent.parent.username != null && service.parent.parent.password != null)
        {
            // The copy keeps the original intent unchanged in case no in-app activity matches.
            Intent inAppIntent = new Intent(intent).setPackage(getPackageName());
            if (!getPackageManager().queryIntentActivities(inAppIntent, 0).isEmpty())
            {
                intent = inAppIntent;
                intent.putExtra("username", service.parent.parent.username);
                intent.putExtra("password", service.parent.parent.password);
            }
        }
        startActivity(intent);
    }

    /**
     * Dialog for sending a passive result: the user picks a state and must give a comment,
     * prefilled from the "dftmsg_passivecheck" preference.
     */
    private void optionPassiveCheck()
    {
        final AppCompatDialog dialog = new AppCompatDialog(DetailService.this);
        dialog.setContentView(R.layout.dialog_passivecheck);
        dialog.setCancelable(true);
        dialog.setTitle("Submit passive check");

        final Spinner dropdown = (Spinner) dialog.findViewById(R.id.dropdown_state);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_spinner_item, dropDownServiceState);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(adapter);
        dropdown.setSelection(0);

        EditText comment = (EditText) dialog.findViewById(R.id.dlg_spc_comment);
        comment.setText(sharedPrefs.getString("dftmsg_passivecheck", ""));

        Button ok = (Button) dialog.findViewById(R.id.dlg_spc_btn_ok);
        Button cancel = (Button) dialog.findViewById(R.id.dlg_spc_btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The field is read again here because this local name shadows the outer EditText;
                // an empty or blank comment keeps the dialog open and only shows a toast.
                String comment = ((EditText) dialog.findViewById(R.id.dlg_spc_comment)).getText().toString();
                if(comment.trim().equals(""))
                {
                	Toast.makeText(DetailService.this, "Please enter a comment", Toast.LENGTH_SHORT).show();
                }
                else
                {
	                // pdialog is shown before the task starts, because the task's onPostExecute is
	                // what dismisses it.
	                pdialog = ProgressDialog.show(DetailService.this, "", "Submitting, please wait...");
                    pdialog.setCancelable(true);
	        		new AsyncPassiveCheckCall().execute(new PassiveCheckParams(comment, dropdown.getSelectedItemPosition()));
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * The downtime screen reads the keys "instance", "host" and "service", unlike the list
     * screens, which use "instancename".
     */
    private void optionSetDT()
    {
        Intent Downtime = new Intent(DetailService.this, Downtime.class);
        Downtime.putExtra("instance", service.parent.parent.instancename);
        Downtime.putExtra("host", service.parent.hostname);
        Downtime.putExtra("service", service.servicename);
        startActivity(Downtime);
    }

    /**
     * Only instance and host are passed, so these extras do not narrow the list to this service.
     */
    private void optionShowDT()
    {
        Intent ListDowntimes = new Intent(DetailService.this, ListDowntimes.class);
        ListDowntimes.putExtra("instancename", service.parent.parent.instancename);
        ListDowntimes.putExtra("host", service.parent.hostname);
        startActivity(ListDowntimes);
    }

    private void optionComments()
    {
        Intent ListComments = new Intent(DetailService.this, ListComments.class);
        ListComments.putExtra("instancename", service.parent.parent.instancename);
        ListComments.putExtra("host", service.parent.hostname);
        startActivity(ListComments);
    }

    /**
     * Comment dialog prefilled from "dftmsg_comment"; the persistent checkbox is sent along with
     * the text.
     */
    private void optionAddComment()
    {
        final AppCompatDialog dialog = new AppCompatDialog(DetailService.this);
        dialog.setContentView(R.layout.dialog_comment);
        dialog.setCancelable(true);
        dialog.setTitle("Add comment");

        EditText comment = (EditText) dialog.findViewById(R.id.dlg_cn_comment);
        comment.setText(sharedPrefs.getString("dftmsg_comment", ""));

        Button ok = (Button) dialog.findViewById(R.id.dlg_cn_btn_ok);
        Button cancel = (Button) dialog.findViewById(R.id.dlg_cn_btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String comment = ((EditText) dialog.findViewById(R.id.dlg_cn_comment)).getText().toString();
                boolean persistent = ((CheckBox) dialog.findViewById(R.id.cb_persistent)).isChecked();
                if(comment.trim().equals(""))
                {
                	Toast.makeText(DetailService.this, "Please enter a comment", Toast.LENGTH_SHORT).show();
                }
                else
                {
	                pdialog = ProgressDialog.show(DetailService.this, "", "Submitting, please wait...");
                    pdialog.setCancelable(true);
	                new AsyncCommentCall().execute(new CommentParams(comment, persistent));
	                dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Reachable only when hasPNP is set, because onPrepareOptionsMenu hides the item otherwise.
     */
    private void optionPnPGraph()
    {
        Intent PnPGraph = new Intent(DetailService.this, PnPGraphs.class);
        PnPGraph.putExtra("instance", this.service.parent.parent.instancename);
        PnPGraph.putExtra("host", this.service.parent.hostname);
        PnPGraph.putExtra("service", this.service.servicename);
        startActivity(PnPGraph);
    }

    /**
     * The current notifdisabled flag picks the opposite command; the flag itself only changes in
     * the task's onPostExecute after a successful result.
     */
    private void optionEnDisNotif()
    {
        if (service.notifdisabled)
        {
            pdialog = ProgressDialog.show(DetailService.this, "", "Submitting, please wait...");
            pdialog.setCancelable(true);
            new AsyncEnableNotifCall().execute();
        }
        else
        {
            pdialog = ProgressDialog.show(DetailService.this, "", "Submitting, please wait...");
            pdialog.setCancelable(true);
            new AsyncDisableNotifCall().execute();
        }
    }

    /**
     * Custom notification dialog prefilled from "dftmsg_custnotif"; the broadcast and forced
     * checkboxes travel with the comment.
     */
    private void optionCustomNotif()
    {
        final AppCompatDialog dialog = new AppCompatDialog(DetailService.this);
        dialog.setContentView(R.layout.dialog_customnotif);
        dialog.setCancelable(true);
        dialog.setTitle("Custom notification");

        EditText comment = (EditText) dialog.findViewById(R.id.dlg_cn_comment);
        comment.setText(sharedPrefs.getString("dftmsg_custnotif", ""));

        Button ok = (Button) dialog.findViewById(R.id.dlg_cn_btn_ok);
        Button cancel = (Button) dialog.findViewById(R.id.dlg_cn_btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String comment = ((EditText) dialog.findViewById(R.id.dlg_cn_comment)).getText().toString();
                boolean broadcast = ((CheckBox) dialog.findViewById(R.id.dlg_cn_cb_broadcast)).isChecked();
                boolean forced = ((CheckBox) dialog.findViewById(R.id.dlg_cn_cb_forced)).isChecked();
                if(comment.trim().equals(""))
                {
                	Toast.makeText(DetailService.this, "Please enter a comment", Toast.LENGTH_SHORT).show();
                }
                else
                {
	                pdialog = ProgressDialog.show(DetailService.this, "", "Submitting, please wait...");
                    pdialog.setCancelable(true);
	                new AsyncCustomNotifCall().execute(new CustomNotifParams(comment, broadcast, forced));
	                dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Toggles the local silence: an unsilenced service gets the configuration dialog, while a
     * silenced one is unsilenced at once. The final label update runs before the dialog is
     * answered, which is why the OK handler updates tv_silence again itself.
     */
    private void optionSilence()
    {
        if (!service.silenced)
        {
            final AppCompatDialog dialog = new AppCompatDialog(DetailService.this);
            dialog.setContentView(R.layout.dialog_silence);
            dialog.setCancelable(true);
            dialog.setTitle("Silence problem");

            Button cancel = (Button) dialog.findViewById(R.id.dlg_spc_btn_cancel);
            cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });


            final Spinner dropdown = (Spinner) dialog.findViewById(R.id.dropdown_stickytype);
            // The spinner position is what SilenceDefinition receives as the sticky type, so it
            // follows the order of StickyTypes.asText.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_spinner_item, Constants.StickyTypes.asText);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dropdown.setAdapter(adapter);

            EditText dfdays = (EditText) dialog.findViewById(R.id.et_days);
            EditText dfhours = (EditText) dialog.findViewById(R.id.et_hours);
            EditText dfminutes = (EditText) dialog.findViewById(R.id.et_minutes);
            EditText dfseconds = (EditText) dialog.findViewById(R.id.et_seconds);

            // The default sticky type is stored as a string and parsed, so the preference must
            // hold a valid position.
            dropdown.setSelection(Integer.parseInt(this.sharedPrefs.getString("dft_SilenceSticky", "0")));
            // Default duration in seconds, 1800 when the preference is unset, written into the
            // four duration fields.
            DurationToolbox.timestampToTextviews(this.sharedPrefs.getInt("dft_SilenceDuration", 1800), dfdays, dfhours, dfminutes, dfseconds);

            // Final aliases let the anonymous listeners below capture the four fields.
            final EditText days = dfdays;
            final EditText hours = dfhours;
            final EditText minutes = dfminutes;
            final EditText seconds = dfseconds;

            final TextView warn = (TextView) dialog.findViewById(R.id.warning_message);

            // Show the warning when "until expiration only" is selected with a zero duration
            final Runnable updateWarning = new Runnable()
            {
                @Override
                public void run()
                {
                    if (dropdown.getSelectedItemPosition() != Constants.StickyTypes.UNTIL_EXPIRATION_ONLY)
                    {
                        warn.setVisibility(View.GONE);
                    }
                    else if (DurationToolbox.sumTextviews(days, hours, minutes, seconds) == 0)
                    {
                        warn.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        warn.setVisibility(View.GONE);
                    }
                }
            };

            // One watcher is shared by the four fields, so a change to any of them reevaluates the
            // warning.
            TextWatcher watcher = new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable arg0)
                {
                    updateWarning.run();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            };

            days.addTextChangedListener(watcher);
            hours.addTextChangedListener(watcher);
            minutes.addTextChangedListener(watcher);
            seconds.addTextChangedListener(watcher);

            // Changing the sticky type also reevaluates the warning, since it depends on both the
            // type and the duration.
            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    updateWarning.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                    updateWarning.run();
                }
            });

            Button ok = (Button) dialog.findViewById(R.id.dlg_spc_btn_ok);
            ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A zero duration gives until 0, meaning no end time; otherwise until is an
                    // absolute epoch second, e.g. 3600 entered at 1,000,000 gives 1,003,600.
                    int delta = DurationToolbox.sumTextviews(days, hours, minutes, seconds);
                    int until = 0;
                    if (delta != 0) until = delta + (int) (new Date().getTime() / 1000);

                    try
                    {
                        // The flag and label change only if silencing and commit both succeed; on
                        // an exception the trace is printed and the dialog still closes.
                        UpdateService.getSilenceManager().silence(new SilenceDefinition(service, until, dropdown.getSelectedItemPosition()));
                        UpdateService.getSilenceManager().commit();
                        service.silenced = true;
                        tv_silence.setText(new StringBuilder().append(service.silenced ? "yes" : "no ").append(" (host: ").append(service.parent.silenced ? "yes" : "no").append(")").toString());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }


                    dialog.dismiss();
                }
            });

            dialog.show();

        }
        else
        {
            try
            {
                // Commit, toast and flag change happen only when unsilence reports true; otherwise
                // the state is left as it was.
                if (UpdateService.getSilenceManager().unsilence(service))
                {
                    UpdateService.getSilenceManager().commit();
                    Toast.makeText(DetailService.this, "Silence removed", Toast.LENGTH_SHORT).show();
                    service.silenced = false;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        tv_silence.setText(new StringBuilder().append(service.silenced ? "yes" : "no ").append(" (host: ").append(service.parent.silenced ? "yes" : "no").append(")").toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.service_contextmenu, menu);
        return true;
    }

    /**
     * invalidateOptionsMenu leads to onPrepareOptionsMenu running again, so the toggle titles
     * follow the flags; any exception it throws is ignored.
     */
    private void dealWithOptionMenu()
    {
        try
        {
            invalidateOptionsMenu();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returning false when no service is set keeps the menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (service == null)
        {
            return false;
        }
        else
        {
            // Titles name the action the next tap performs, derived from the current flags.
            menu.findItem(R.id.disable_notif).setTitle(service.notifdisabled ? "Enable notif." : "Disable notif.");
            menu.findItem(R.id.ack).setTitle(service.ack ? "Rem. ack." : "Ack.");
            menu.findItem(R.id.silence).setTitle(service.silenced ? "Rem. sil." : "Silence");
            menu.findItem(R.id.pnpgraph).setVisible(service.hasPNP);
        }
        return true;
    }

    /**
     * Works on the activity's service field; execute() is called without arguments, so the varargs
     * parameter stays empty.
     */
    private class AsyncEnableNotifCall extends AsyncTask<Service, Integer, CmdSubmitionResult>
    {

        @Override
        protected CmdSubmitionResult doInBackground(Service... s)
        {
            try
            {
                // Any Throwable becomes a result with status false, so failures still reach
                // onPostExecute and are shown as a dialog.
                return service.interpretCmdSubmitionResponse(service.enableNotif());
            }
            catch (Throwable e)
            {
                return new CmdSubmitionResult(false, "Error", "Error while enabling notifications\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        /**
         * Runs on the UI thread; pdialog is dismissed only if still showing, and dismiss errors
         * are ignored.
         */
        protected void onPostExecute(CmdSubmitionResult result)
        {
            if (pdialog != null && pdialog.isShowing())
            {
                try
                {
                    pdialog.dismiss();
                }
                catch (Exception e)
                {
                }
            }

            // The flag is changed locally only on success, then refreshDisplay relabels from the
            // instance.
            if (result.status)
            {
                service.notifdisabled = false;
                refreshDisplay();
            }

            ShowDialog(result);
        }
    }

    private class AsyncDisableNotifCall extends AsyncTask<Service, Integer, CmdSubmitionResult>
    {

        @Override
        protected CmdSubmitionResult doInBackground(Service... s)
        {

            try
            {
                // Here the response is interpreted by the instance object, service.parent.parent,
                // not by the service.
                return service.parent.parent.interpretCmdSubmitionResponse(service.disableNotif());
            }
            catch (Throwable e)
            {
                return new CmdSubmitionResult(false, "Error", "Error while disabling notification\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result)
        {
            if (pdialog != null && pdialog.isShowing())
            {
                try
                {
                    pdialog.dismiss();
                }
                catch (Exception e)
                {
                }
            }

            if (result.status)
            {
                service.notifdisabled = true;
                refreshDisplay();
            }

            ShowDialog(result);
        }
    }

    /**
     * Carries the comment and spinner position as the single argument of AsyncPassiveCheckCall.
     */
    private class PassiveCheckParams
    {
        public String comment;
        public int state;

        public PassiveCheckParams(String comment, int state)
        {
            this.comment = comment;
            this.state = state;
        }
    }

    private class AsyncPassiveCheckCall extends AsyncTask<PassiveCheckParams, Integer, CmdSubmitionResult>
    {

        @Override
        protected CmdSubmitionResult doInBackground(PassiveCheckParams... param)
        {

            try
            {
                // execute() is always given exactly one params object, so only the first element
                // is read.
                PassiveCheckParams p = param[0];
                return service.interpretCmdSubmitionResponse(service.sendPassiveCheck(p.comment, p.state));
            }
            catch (Throwable e)
            {
                return new CmdSubmitionResult(false, "Error", "Error while submitting passive check\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result)
        {
            if (pdialog != null && pdialog.isShowing())
            {
                try
                {
                    pdialog.dismiss();
                }
                catch (Exception e)
                {
                }
            }
            ShowDialog(result);
        }
    }


    /**
     * Carries the comment text and persistent flag as the single argument of AsyncCommentCall.
     */
    private class CommentParams
    {
        public String comment;
        public boolean persistent;

        public CommentParams(String comment, boolean persistent)
        {
            this.comment = comment;
            this.persistent = persistent;
        }
    }

    private class AsyncCommentCall extends AsyncTask<CommentParams, Integer, CmdSubmitionResult>
    {

        @Override
        protected CmdSubmitionResult doInBackground(CommentParams... param)
        {

            try
            {
                CommentParams c = param[0];
                return service.interpretCmdSubmitionResponse(service.sendComment(c.comment, c.persistent));
            }
            catch (Throwable e)
            {
                return new CmdSubmitionResult(false, "Error", "Error while submitting the custom notification\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result)
        {
            if (pdialog != null && pdialog.isShowing())
            {
                try
                {
                    pdialog.dismiss();
                }
                catch (Exception e)
                {
                }
            }

            // With skipCommentSubmitProgression set, a successful result is only toasted through
            // the application context; failures always get the dialog.
            if (UpdateService.skipCommentSubmitProgression && result.status)
            {
                Toast.makeText(getApplicationContext(), service.servicename + " on " + service.parent.hostname + " comment: " + result.title, Toast.LENGTH_SHORT).show();
            }
            else
                ShowDialog(result);
        }
    }


    /**
     * Carries the comment and both checkbox values as the single argument of AsyncCustomNotifCall.
     */
    private class CustomNotifParams
    {
        public String comment;
        public boolean broadcast;
        public boolean forced;

        public CustomNotifParams(String comment, boolean broadcast, boolean forced)
        {
            this.comment = comment;
            this.broadcast = broadcast;
            this.forced = forced;
        }
    }

    private class AsyncCustomNotifCall extends AsyncTask<CustomNotifParams, Integer, CmdSubmitionResult>
    {

        @Override
        protected CmdSubmitionResult doInBackground(CustomNotifParams... p)
        {
            try
            {
                CustomNotifParams notifParams = p[0];
                return service.interpretCmdSubmitionResponse(service.sendCustomNoficication(notifParams.comment, notifParams.forced, notifParams.broadcast));
            }
            catch (Throwable e)
            {
                return new CmdSubmitionResult(false, "Error", "Error while submitting the custom notification\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result)
        {
            if (pdialog != null && pdialog.isShowing())
            {
                try
                {
                    pdialog.dismiss();
                }
                catch (Exception e)
                {
                }
            }
            ShowDialog(result);
        }
    }

    /**
     * Schedules a recheck of the service and reports it through a toast or the result dialog.
     */
    private class AsyncRecheckCall extends AsyncTask<Service, Integer, CmdSubmitionResult>
    {

        @Override
        protected CmdSubmitionResult doInBackground(Service... s)
        {
            try
            {
                return service.interpretCmdSubmitionResponse(service.recheck());
            }
            catch (Throwable e)
            {
                return new CmdSubmitionResult(false, "Error", "Error while scheduling recheck\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result)
        {
            if (pdialog != null && pdialog.isShowing())
            {
                try
                {
                    pdialog.dismiss();
                }
                catch (Exception e)
                {
                }
            }
            // returnAfterRecheckSubmission forces the toast even on failure; otherwise the toast
            // is used only for a success with skipRecheckSubmitProgression set.
            if (UpdateService.returnAfterRecheckSubmission || (UpdateService.skipRecheckSubmitProgression && result.status))
            {
                Toast.makeText(getApplicationContext(), service.servicename + " on " + service.parent.hostname + " Recheck: " + result.title, Toast.LENGTH_SHORT).show();
            }
            else
                ShowDialog(result);
        }
    }
}
