/*
 * Shows the services of one monitored host, lets the user switch between hosts from an action bar
 * list, and runs host commands from the options menu. onCreate reads the instance and host names
 * from the intent, finds the host through UpdateService, and closes the activity if it cannot find
 * it. The update callbacks and onResume look the host up again in the same way and refresh the
 * list, the menu and the host picker. Menu items either open other activities, open input dialogs,
 * or start one of the AsyncTask classes. Each task runs a host command in the background, turns
 * the server reply into a CmdSubmitionResult through the host's parent instance, then closes the
 * shared progress dialog and shows the result.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.adapters.ListAdapterService;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.android.misc.DurationToolbox;
import info.jaltedex.damien.helpers.monitoring.ActionHost;
import info.jaltedex.damien.helpers.monitoring.CmdSubmitionResult;
import info.jaltedex.damien.helpers.monitoring.Constants;
import info.jaltedex.damien.helpers.monitoring.Host;
import info.jaltedex.damien.helpers.monitoring.Instance;
import info.jaltedex.damien.helpers.monitoring.Service;
import info.jaltedex.damien.helpers.monitoring.SilenceDefinition;

import java.util.ArrayList;
import java.util.Date;

/**
 * Uses sharedPrefs, pdialog and the action bar ab inherited from BaseConnectableActivity. pdialog
 * is one field shared by every command, so each new submission replaces the dialog that the
 * finishing task later dismisses.
 */
public class DetailHost extends BaseConnectableActivity {

    /*
     * Implementation class for Nagios hosts. Displays all services attached to
     * the given host.
     */

    private static String TAG = "DetailHost";
    private ListAdapterService sla = null;
    private ListView lv = null;
    /**
     * The host that menu actions act on. It stays null until onCreate finds it, and each onUpdate
     * sets it again from the latest instance data.
     */
    Host host = null;
    private String instancename = null;
    /**
     * The host requested through the intent. The host picker only changes which services the
     * adapter lists; it never changes this name or the host field.
     */
    private String hostname = null;
    private String display_name = null;
    private Instance instance = null;
    /**
     * Host names backing the action bar list. Index i here is navigation position i. updateNav
     * rebuilds it and the navigation callback reads it.
     */
    private String hostnames[] = null;
    /**
     * Created lazily on the first menu action, and set to null in onUpdate so the next action
     * binds to the refreshed host object.
     */
    private ActionHost mActionHost;

    /**
     * Both update callbacks ignore the bundle and resolve the host again by name.
     */
    @Override
    public void onUpdateServiceUpdated(Bundle data) {
        onUpdate();
    }

    @Override
    public void onUpdateServiceUpdateStep(Bundle data) {
        onUpdate();
    }

    /**
     * Looks the host up by instance and host name instead of keeping the old reference, so the
     * activity always works on the object from the current instance data. If the host is gone, the
     * activity closes.
     */
    private void onUpdate() {
        // ---search for host, destroy activity if not found---
        host = null;
        instance = UpdateService.getInstanceByName(instancename);
        if (instance != null) {
            host = instance.getHostByName(hostname);
        }
        if (host == null) {
            Log.d(TAG, "Error while fetching host, finishing Activity");
            finish();
            return;
        }
        // the menu actions are bound again to the refreshed host
        mActionHost = null;

        // Refreshes the list first. The menu is then invalidated so onPrepareOptionsMenu reads the
        // new flags. The picker is rebuilt last, keeping the current selection.
        sla.refresh();
        dealWithOptionMenu();
        updateNav();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // grab extras
        Bundle extras = getIntent().getExtras();
        // Both names come from the extras, so without extras there is nothing to show.
        if (extras == null) {
            Log.d(TAG, "Extra is null, finishing Activity");
            finish();
            return;
        }
        instancename = extras.getString("instancename");
        hostname = extras.getString("hostname");

        // ---search for host, destroy activity if not found---

        host = null;
        // Same lookup as in onUpdate. It runs before setContentView, so a missing host closes the
        // activity without building any views.
        instance = UpdateService.getInstanceByName(instancename);
        if (instance != null) {
            host = instance.getHostByName(hostname);
            if (host != null)
                display_name = host.displayname;
        }
        if (host == null) {
            Log.d(TAG, "Error while fetching host, finishing Activity");
            finish();
            return;
        }

        // The layout has to be set before findViewById can return the list view.
        setContentView(R.layout.view_hostdetail);
        applyInsets(R.id.root_layout);

        // ensure vars are initialized
        lv = (ListView) findViewById(R.id.hostdetail_listview_list);

        // and have a listview in place

        sla = new ListAdapterService(this.getLayoutInflater(),
                instancename, hostname, sharedPrefs);
        lv.setAdapter(sla);
        // A tap opens DetailService for the tapped service. The instance and host names are read
        // from the service's parent chain, not from this activity's fields.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3) {
                // FIXME: dirty cast, works fine but error-prone
                Service s = (Service) arg0.getItemAtPosition(arg2);
                // Positions that have no item are ignored.
                if (s == null)
                    return;
                Intent myIntent = new Intent(DetailHost.this,
                        DetailService.class);
                myIntent.putExtra("instancename",
                        s.parent.parent.instancename);
                myIntent.putExtra("hostname", s.parent.hostname);
                myIntent.putExtra("servicename", s.servicename);
                startActivity(myIntent);
            }
        });
        // List navigation mode puts the host picker in the action bar, while the title shows the
        // instance name.
        ab.setDisplayHomeAsUpEnabled(true);
        setTitle(instancename);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ab.setDisplayShowTitleEnabled(true);

        // Runs after sla is created because the navigation callback calls sla.updateList.
        updateNav();

    }

    /**
     * Rebuilds the host picker from the instance's current host list, keeping the host picked in
     * it (at first, hostname). If that host is not in the list, the selection falls back to index 0.
     */
    private void updateNav() {
        // set up dynamic spinner-like list

        ArrayList<Host> lh = instance.getHosts();
        // The new selection index defaults to 0 and is used when the host to keep no longer
        // exists.
        int selected = 0;
        int picked = ab.getSelectedNavigationIndex();
        // Keeps the host currently picked in the list, or hostname on the first call, when
        // hostnames is still null. For example, with old list [a, b, c] and index 2 picked, shown
        // is "c". A new list [a, c] then gives selected 1. If "c" is removed, selected stays 0.
        String shown = (hostnames != null && picked >= 0) ? hostnames[picked] : hostname;
        // The array is replaced, not resized, so it always matches the host list just read.
        hostnames = new String[lh.size()];
        for (int i = 0; i < lh.size(); i++) {
            hostnames[i] = lh.get(i).hostname;
            if (shown.equals(hostnames[i]))
                selected = i;
        }
        ArrayAdapter<String> sAdpt = new ArrayAdapter<String>(
                ab.getThemedContext(),
                R.layout.simple_dropdown_item_1line_whitetext, hostnames);
        // Setting a new adapter resets the navigation state, so the selection found above is
        // applied right after it.
        ab.setListNavigationCallbacks(sAdpt, callback);
        ab.setSelectedNavigationItem(selected);
    }

    /**
     * itemPosition indexes the hostnames array built by the latest updateNav. Only the services
     * listed change; host and the menu actions stay on the original host.
     */
    ActionBar.OnNavigationListener callback = new ActionBar.OnNavigationListener() {
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            sla.updateList(instancename, hostnames[itemPosition]);
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.host_contextmenu, menu);
        return true;
    }

    /**
     * Returning false while no host is loaded keeps the menu from being shown. The toggle titles
     * follow the host's current flags, so this must be re-run through dealWithOptionMenu after any
     * flag changes. The graph item is shown only for hosts with PNP data.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (host == null)
            return false;
        menu.findItem(R.id.disable_notif).setTitle(
                (host.notifdisabled) ? "Enable notif." : "Disable notif.");
        menu.findItem(R.id.ack).setTitle(
                (host.ack) ? "Rem. ack." : "Ack.");
        menu.findItem(R.id.silence).setTitle(
                (host.silenced) ? "Rem. sil." : "Silence");
        menu.findItem(R.id.pnpgraph).setVisible(host.hasPNP);
        return true;
    }

    /**
     * Checks that the host still exists in the instance held since the last lookup, and closes the
     * activity if not. Otherwise it refreshes the list and the menu titles.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (instance.getHostByName(hostname) == null) {
            finish();
            return;
        }
        sla.refresh();
        dealWithOptionMenu();
    }

    /**
     * Any exception thrown while invalidating the menu is dropped, so a refresh never fails
     * because of it.
     */
    private void dealWithOptionMenu() {
        try {
            invalidateOptionsMenu();
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Binds the action helper to the current host only when needed. onUpdate clears it after
        // each refresh.
        if(mActionHost == null) mActionHost = new ActionHost(this, host);
        switch (item.getItemId()) {
            case R.id.ack:
                mActionHost.optionAck();
                return true;
            case R.id.all_disable_notif:
                optionAllDisableNotif();
                return true;
            case R.id.all_enable_notif:
                optionAllEnableNotif();
                return true;
            case R.id.all_recheck:
                optionAllRecheck();
                return true;
            case R.id.connect_to:
                // Shows a cancelable progress dialog, then resolves the host's connection address
                // through the base class task. That task receives host as its argument.
                pdialog = ProgressDialog.show(this, "",
                        "Getting connection Host/IP...");
                pdialog.setCancelable(true);
                new BaseConnectableActivity.AsyncGetHostOrIP().execute(host);
                return true;
            case R.id.disable_notif:
                optionEnDisNotif();
                return true;
            case R.id.custom_notif:
                optionCustomNotif();
                return true;
            case R.id.recheck:
                mActionHost.recheck();
                return true;
            case R.id.add_comment:
                optionAddComment();
                return true;
            case R.id.pnpgraph:
                optionPnPGraph();
                return true;
            case R.id.show_downtimes:
                optionShowDT();
                return true;
            case R.id.set_downtime:
                optionSetDT();
                return true;
            case R.id.show_comments:
                optionShowComments();
                return true;
            case R.id.silence:
                optionSilence();
                return true;
            case R.id.submit_passive:
                optionPassiveCheck();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the graph screen for the host itself, passing _HOST_ where a service name would go.
     */
    private void optionPnPGraph() {
        Intent k = new Intent(this, PnPGraphs.class);
        k.putExtra("instance", host.parent.instancename);
        k.putExtra("host", host.hostname);
        k.putExtra("service", "_HOST_");
        startActivity(k);
    }

    /**
     * The progress dialog is stored in pdialog so that the task's onPostExecute can dismiss it.
     */
    private void optionAllDisableNotif() {
        pdialog = ProgressDialog.show(this, "", "Submitting, please wait...");
        pdialog.setCancelable(true);
        new AsyncHostDisableAllNotifCall().execute();

    }

    private void optionAllEnableNotif() {
        pdialog = ProgressDialog.show(this, "", "Submitting, please wait...");
        pdialog.setCancelable(true);
        new AsyncHostEnableAllNotifCall().execute();

    }

    /**
     * The recheck task is static, so the host, the dialog and the context are passed in explicitly
     * instead of being read from this activity.
     */
    private void optionAllRecheck() {
        pdialog = ProgressDialog.show(this, "", "Submitting, please wait...");
        pdialog.setCancelable(true);
        new AsyncHostRecheckAllCall(host, pdialog, this).execute();
    }

    /**
     * Label order matters: the spinner position (Up 0, Down 1, Unreachable 2) is sent directly as
     * the passive check state.
     */
    protected static final String[] dropDownHostState = {"Up", "Down", "Unreachable"};


    /**
     * Opens a dialog to submit a passive check result. The comment field is filled from the
     * dftmsg_passivecheck preference, or left empty if it is unset.
     */
    private void optionPassiveCheck() {
        AppCompatDialog d = new AppCompatDialog(this);
        d.setContentView(R.layout.dialog_passivecheck);
        d.setCancelable(true);
        d.setTitle("Submit passive check");
        final Spinner dropdown = d.findViewById(R.id.dropdown_state);
        ArrayAdapter<String> dropDownHostStateAdapter = new ArrayAdapter<String>(d.getContext(), android.R.layout.simple_spinner_item, dropDownHostState);
        dropDownHostStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(dropDownHostStateAdapter);
        dropdown.setSelection(0);
        ((EditText) d.findViewById(R.id.dlg_spc_comment)).setText(sharedPrefs
                .getString(
                        "dftmsg_passivecheck",
                        ""));
        Button bOk = d.findViewById(R.id.dlg_spc_btn_ok);
        Button bCancel = d.findViewById(R.id.dlg_spc_btn_cancel);
        bCancel.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                d.dismiss();
            }
        });
        bOk.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                String comment = ((EditText) d.findViewById(R.id.dlg_spc_comment)).getText().toString();
                // A blank or whitespace-only comment shows a toast and returns, which leaves the
                // dialog open for correction.
                if (comment.trim().equals("")) {
                    Toast.makeText(DetailHost.this, "Please enter a comment",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                pdialog = ProgressDialog.show(DetailHost.this, "",
                        "Submitting, please wait...");
                pdialog.setCancelable(true);
                new AsyncHostPassiveCheckCall()
                        .execute(new HostPassiveCheckParams(comment, dropdown.getSelectedItemPosition()));
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Downtime reads the instance name under the key "instance", while the list screens below use
     * "instancename". Each key must match what its target activity reads.
     */
    private void optionSetDT() {
        Intent k = new Intent(this, Downtime.class);
        k.putExtra("instance", host.parent.instancename);
        k.putExtra("host", host.hostname);
        startActivity(k);
    }

    private void optionShowDT() {
        Intent k = new Intent(this, ListDowntimes.class);
        k.putExtra("instancename", host.parent.instancename);
        k.putExtra("host", host.hostname);
        startActivity(k);
    }

    /**
     * Opens the comment dialog. Its default text comes from dftmsg_comment, and a checkbox
     * controls whether the comment is persistent.
     */
    private void optionAddComment() {
        AppCompatDialog d = new AppCompatDialog(this);
        d.setContentView(R.layout.dialog_comment);
        d.setCancelable(true);
        d.setTitle("Add comment");
        ((EditText) d.findViewById(R.id.dlg_cn_comment))
                .setText(sharedPrefs.getString(
                        "dftmsg_comment",
                        ""));
        Button bOk = d.findViewById(R.id.dlg_cn_btn_ok);
        Button bCancel = d.findViewById(R.id.dlg_cn_btn_cancel);
        bCancel.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                d.dismiss();
            }
        });
        bOk.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                String comment = ((EditText) d.findViewById(R.id.dlg_cn_comment)).getText().toString();
                boolean persistent = ((CheckBox) d.findViewById(R.id.cb_persistent)).isChecked();
                // The checkbox state is read before the blank check, but a blank comment still
                // blocks submission.
                if (comment.trim().equals("")) {
                    Toast.makeText(DetailHost.this, "Please enter a comment",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                pdialog = ProgressDialog.show(DetailHost.this, "",
                        "Submitting, please wait...");
                pdialog.setCancelable(true);
                new AsyncHostCommentCall().execute(new HostCommentParams(comment, persistent));
                d.dismiss();
            }
        });
        d.show();
    }

    private void optionShowComments() {
        Intent k = new Intent(this, ListComments.class);
        k.putExtra("instancename", host.parent.instancename);
        k.putExtra("host", host.hostname);
        startActivity(k);
    }

    /**
     * Picks enable or disable from the current flag. The flag itself changes only in the task's
     * onPostExecute, and only on success.
     */
    private void optionEnDisNotif() {
        pdialog = ProgressDialog.show(this, "", "Submitting, please wait...");
        pdialog.setCancelable(true);
        if (host.notifdisabled)
            new AsyncHostEnableNotifCall().execute();
        else
            new AsyncHostDisableNotifCall().execute();
    }

    /**
     * Opens the custom notification dialog. The default text comes from dftmsg_custnotif, and two
     * checkboxes give the broadcast and forced options.
     */
    private void optionCustomNotif() {
        AppCompatDialog d = new AppCompatDialog(this);
        d.setContentView(R.layout.dialog_customnotif);
        d.setCancelable(true);
        d.setTitle("Custom notification");
        ((EditText) d.findViewById(R.id.dlg_cn_comment)).setText(sharedPrefs
                .getString(
                        "dftmsg_custnotif",
                        ""));
        Button bOk = d.findViewById(R.id.dlg_cn_btn_ok);
        Button bCancel = d.findViewById(R.id.dlg_cn_btn_cancel);
        bCancel.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                d.dismiss();
            }
        });
        bOk.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                String comment = ((EditText) d.findViewById(R.id.dlg_cn_comment)).getText().toString();
                boolean broadcast = ((CheckBox) d.findViewById(R.id.dlg_cn_cb_broadcast)).isChecked();
                boolean forced = ((CheckBox) d.findViewById(R.id.dlg_cn_cb_forced)).isChecked();
                if (comment.trim().equals("")) {
                    Toast.makeText(DetailHost.this, "Please enter a comment",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                pdialog = ProgressDialog.show(DetailHost.this, "",
                        "Submitting, please wait...");
                pdialog.setCancelable(true);
                new AsyncHostCustomNotifCall()
                        .execute(new HostCustomNotifParams(comment, broadcast, forced));
                d.dismiss();
            }
        });
        d.show();
    }


    /**
     * Works as a toggle. An unsilenced host gets the silence dialog, and a silenced one has its
     * silence removed at once.
     */
    private void optionSilence() {
        // simple host-silence
        if (host.silenced == false) {
            final AppCompatDialog d = new AppCompatDialog(this);
            d.setContentView(R.layout.dialog_silence);
            d.setCancelable(true);
            d.setTitle("Silence problem");

            Button bCancel = d.findViewById(R.id.dlg_spc_btn_cancel);
            bCancel.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    d.dismiss();
                }
            });

            final Spinner dropdown = d.findViewById(R.id.dropdown_stickytype);
            // The spinner positions follow Constants.StickyTypes.asText, and the selected position
            // is passed as the sticky type of the silence.
            ArrayAdapter<String> dropDownHostStateAdapter = new ArrayAdapter<String>(d.getContext(), android.R.layout.simple_spinner_item, Constants.StickyTypes.asText);
            dropDownHostStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dropdown.setAdapter(dropDownHostStateAdapter);
            dropdown.setSelection(0);

            final EditText da = d.findViewById(R.id.et_days);
            final EditText ho = d.findViewById(R.id.et_hours);
            final EditText mi = d.findViewById(R.id.et_minutes);
            final EditText se = d.findViewById(R.id.et_seconds);
            final TextView warn = d.findViewById(R.id.warning_message);

            // The preference is stored as a string and parsed to a spinner position. It overrides
            // the setSelection(0) made just above.
            int stickytype = Integer.parseInt(sharedPrefs.getString("dft_SilenceSticky", "0"));
            dropdown.setSelection(stickytype);

            // Default duration in seconds: 30 * 60 = 1800, half an hour. It is split across the
            // day, hour, minute and second fields.
            final int defaultsDuration = sharedPrefs.getInt("dft_SilenceDuration", 30 * 60);
            DurationToolbox.timestampToTextviews(defaultsDuration, da, ho, mi, se);

            // The warning shows only when "until expiration only" is selected and the total
            // duration is 0. Every other type hides it.
            Runnable r = new Runnable() {
                public void run() {
                    if (dropdown.getSelectedItemPosition() != Constants.StickyTypes.UNTIL_EXPIRATION_ONLY) {
                        warn.setVisibility(View.GONE);
                        return;
                    }
                    int dur = DurationToolbox.sumTextviews(da, ho, mi, se);
                    if (dur == 0) {
                        warn.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        warn.setVisibility(View.GONE);
                    }

                }
            };
            // Only afterTextChanged is used, so the warning is checked again after every edit in
            // any of the four fields.
            TextWatcher ts = new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    r.run();
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }
            };

            da.addTextChangedListener(ts);
            ho.addTextChangedListener(ts);
            mi.addTextChangedListener(ts);
            se.addTextChangedListener(ts);
            // Changing the sticky type also re-checks the warning, because the warning depends on
            // both the type and the duration.
            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    r.run();
                }
                public void onNothingSelected(AdapterView<?> parent) {
                    r.run();
                }
            });

            Button bOk = d.findViewById(R.id.dlg_spc_btn_ok);
            bOk.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    // Adds the four fields into seconds. A non-zero duration becomes an absolute
                    // end time: for example, 1800 entered at epoch second T gives T + 1800. A
                    // total of 0 is passed unchanged.
                    int res = DurationToolbox.sumTextviews(da, ho, mi, se);
                    //UNIX timestamp is seconds not milliseconds
                    if (res != 0)
                        res += (int) (new Date().getTime() / 1000);
                    try {
                        // The silence is registered and committed before the local flag is set. If
                        // either step throws, the stack trace is printed, the flag stays false and
                        // the dialog still closes.
                        UpdateService.getSilenceManager().silence(
                                new SilenceDefinition(host, res, dropdown.getSelectedItemPosition()));
                        UpdateService.getSilenceManager().commit();
                        host.silenced = true;
                        sla.refresh();
                        dealWithOptionMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    d.dismiss();
                }
            });
            d.show();

            // simple removal
        } else {

            try {

                // The commit, the toast and the flag reset happen only when unsilence reports
                // true. The list and the menu are refreshed either way.
                if (UpdateService.getSilenceManager().unsilence(host)) {
                    UpdateService.getSilenceManager().commit();
                    Toast.makeText(this, "Silence removed", Toast.LENGTH_SHORT)
                            .show();
                    host.silenced = false;
                }
                sla.refresh();
                dealWithOptionMenu();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a command result as a title and message with one Ok button. Failures in show are
     * ignored.
     */
    private void ShowDialog(CmdSubmitionResult d) {
        AlertDialog.Builder builder = aNag.getAlertBuilder(this);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(d.title);
        alertDialog.setMessage(d.message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            alertDialog.show();
        } catch (Exception ignore) {
        }
    }

    /**
     * Static form of ShowDialog for the static recheck task. It builds the alert from the context
     * it is given, not from this activity.
     */
    private static void ShowDialogInCtx(CmdSubmitionResult d,
            Context parent_ctx) {
        AlertDialog.Builder builder = aNag.getAlertBuilder(parent_ctx);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(d.title);
        alertDialog.setMessage(d.message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            alertDialog.show();
        } catch (Exception ignore) {
        }
    }

    /*
     * // COMMAND CALLS
     */

    // Disable all notif.

    private class AsyncHostDisableAllNotifCall extends
            AsyncTask<Service, Integer, CmdSubmitionResult> {
        /**
         * The host command and the reply parsing both run off the UI thread. Any Throwable becomes
         * a result with status false that carries the exception's class name and message, so
         * onPostExecute always receives a result to show.
         */
        protected CmdSubmitionResult doInBackground(Service... s) {
            try {
                return host.parent.interpretCmdSubmitionResponse(host
                        .disableAllNotif());
            } catch (Throwable t) {
                return new CmdSubmitionResult(
                        false,
                        "Error",
                        "Error while disabling all notification\n"
                                + t.getClass().getSimpleName() + ": "
                                + t.getMessage());
            }
        }

        /**
         * Runs on the UI thread. It closes whichever progress dialog pdialog holds right now,
         * ignoring dismiss errors, then shows the result.
         */
        protected void onPostExecute(CmdSubmitionResult result) {
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception ignore) {
                }
            ShowDialog(result);
        }
    }

    // Enable all notif.

    private class AsyncHostEnableAllNotifCall extends
            AsyncTask<Host, Integer, CmdSubmitionResult> {
        /**
         * The varargs argument is not read; the task uses the activity's host field.
         */
        protected CmdSubmitionResult doInBackground(Host... h) {
            try {
                return host.parent.interpretCmdSubmitionResponse(host
                        .enableAllNotif());
            } catch (Throwable t) {
                return new CmdSubmitionResult(
                        false,
                        "Error",
                        "Error while enabling all notifications\n"
                                + t.getClass().getSimpleName() + ": "
                                + t.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result) {
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception ignore) {
                }
            ShowDialog(result);
        }
    }

    // Recheck all

    public static class AsyncHostRecheckAllCall extends
            AsyncTask<Host, Integer, CmdSubmitionResult> {

        /**
         * These fields are the task's own copies, set through the constructor, because a static
         * class cannot reach the activity's fields.
         */
        public Host host;
        public Dialog pdialog = null;
        private Context ctx;

        public AsyncHostRecheckAllCall(Host h, Dialog pDialog, Context ctx2) {
            host = h;
            pdialog = pDialog;
            ctx = ctx2;
        }

        /**
         * Works on the host given to the constructor, not on the execute arguments.
         */
        protected CmdSubmitionResult doInBackground(Host... h) {
            try {
                return host.parent.interpretCmdSubmitionResponse(host
                        .recheckall());
            } catch (Throwable t) {
                return new CmdSubmitionResult(
                        false,
                        "Error",
                        "Error while scheduling recheck all\n"
                                + t.getClass().getSimpleName() + ": "
                                + t.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result) {
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception ignore) {
                }
            // Shows a short toast instead of a dialog when
            // UpdateService.returnAfterRecheckSubmission is set, or when
            // skipRecheckSubmitProgression is set and the command succeeded.
            if (UpdateService.returnAfterRecheckSubmission
                    || (UpdateService.skipRecheckSubmitProgression && result.status))
                Toast.makeText(ctx,
                        "Recheck all services on " + host.hostname + ": "
                                + result.title, Toast.LENGTH_SHORT).show();
            else
                ShowDialogInCtx(result, ctx);
        }
    }

    // Enable notifications

    private class AsyncHostEnableNotifCall extends
            AsyncTask<Host, Integer, CmdSubmitionResult> {
        /**
         * The enableNotif call and the reply parsing run off the UI thread. Any Throwable becomes
         * a failed result.
         */
        protected CmdSubmitionResult doInBackground(Host... h) {
            try {
                return host.parent
                        .interpretCmdSubmitionResponse(host.enableNotif());
            } catch (Throwable t) {
                return new CmdSubmitionResult(
                        false,
                        "Error",
                        "Error while enabling check\n"
                                + t.getClass().getSimpleName() + ": "
                                + t.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result) {
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception ignore) {
                }
            ShowDialog(result);
            // The local flag and the list change only after a successful reply, so a failed call
            // leaves the host shown as before.
            if (result.status) {
                host.notifdisabled = false;
                sla.refresh();
            }
        }
    }

    // Disable notifications

    private class AsyncHostDisableNotifCall extends
            AsyncTask<Service, Integer, CmdSubmitionResult> {
        /**
         * Same pattern as the enable task, using disableNotif.
         */
        protected CmdSubmitionResult doInBackground(Service... s) {
            try {
                return host.parent.interpretCmdSubmitionResponse(host
                        .disableNotif());
            } catch (Throwable t) {
                return new CmdSubmitionResult(
                        false,
                        "Error",
                        "Error while disabling notifications\n"
                                + t.getClass().getSimpleName() + ": "
                                + t.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result) {
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception ignore) {
                }
            ShowDialog(result);
            // On success the host is marked as having notifications disabled, and the list is
            // redrawn.
            if (result.status) {
                host.notifdisabled = true;
                sla.refresh();
            }
        }
    }

    // Send comment

    private class HostCommentParams {
        public String comment;
        public boolean persistent;

        /**
         * Carries the dialog's input to the comment task as one execute argument.
         */
        public HostCommentParams(String comment, boolean persistent) {
            this.comment = comment;
            this.persistent = persistent;
        }
    }

    private class AsyncHostCommentCall extends
            AsyncTask<HostCommentParams, Integer, CmdSubmitionResult> {
        protected CmdSubmitionResult doInBackground(HostCommentParams... params) {
            try {
                // Only the first parameter object is read; one object is passed per execute call.
                HostCommentParams p = params[0];
                return host.parent.interpretCmdSubmitionResponse(host
                        .sendComment(p.comment, p.persistent));
            } catch (Throwable t) {
                return new CmdSubmitionResult(
                        false,
                        "Error",
                        "Error while sending custom notification\n"
                                + t.getClass().getSimpleName() + ": "
                                + t.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result) {
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception ignore) {
                }
            // A successful comment with skipCommentSubmitProgression set shows an application
            // toast. Every other case opens the result dialog.
            if (UpdateService.skipCommentSubmitProgression && result.status) {
                aNag.app.toast(host.hostname + " comment: "
                        + result.title, Toast.LENGTH_SHORT);
            } else
                ShowDialog(result);
        }
    }

    // Send passive check

    private class HostPassiveCheckParams {
        public String comment;
        public int state;

        /**
         * state holds the spinner position taken from dropDownHostState.
         */
        public HostPassiveCheckParams(String comment, int state) {
            this.comment = comment;
            this.state = state;
        }
    }

    private class AsyncHostPassiveCheckCall extends
            AsyncTask<HostPassiveCheckParams, Integer, CmdSubmitionResult> {
        protected CmdSubmitionResult doInBackground(
                HostPassiveCheckParams... params) {
            try {
                // Sends the comment with the state code chosen in the dialog. The state is passed
                // as the plain spinner position.
                HostPassiveCheckParams p = params[0];
                return host.parent.interpretCmdSubmitionResponse(host
                        .sendPassiveCheck(p.comment, p.state));
            } catch (Throwable t) {
                return new CmdSubmitionResult(
                        false,
                        "Error",
                        "Error while submitting passive check\n"
                                + t.getClass().getSimpleName() + ": "
                                + t.getMessage());
            }
        }

        protected void onPostExecute(CmdSubmitionResult result) {
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception ignore) {
                }
            ShowDialog(result);
        }
    }

    // Send custom notification

    private class HostCustomNotifParams {
        public String comment;
        public boolean broadcast, forced;

        /**
         * Holds the comment and the two checkbox states read when Ok is pressed.
         */
        public HostCustomNotifParams(String comment, boolean broadcast,
                boolean forced) {
            this.comment = comment;
            this.broadcast = broadcast;
            this.forced = forced;
        }
    }

    private class AsyncHostCustomNotifCall extends
            AsyncTask<HostCustomNotifParams, Integer, CmdSubmitionResult> {
        protected CmdSubmitionResult doInBackground(HostCustomNotifParams... params) {
            try {
                // The values from the dialog are unpacked here and passed to
                // sendCustomNoficication in the order comment, forced, broadcast.
                HostCustomNotifParams p = params[0];
                return host.parent.interpretCmdSubmitionResponse(host
                        .sendCustomNoficication(p.comment, p.forced,
                                p.broadcast));
            } catch (Throwable t) {
                return new CmdSubmitionResult(
                        false,
                        "Error",
                        "Error while sending custom notification\n"
                                + t.getClass().getSimpleName() + ": "
                                + t.getMessage());
            }
        }

        /**
         * Unlike the notification toggles, this result leaves the host's local flags and the list
         * unchanged.
         */
        protected void onPostExecute(CmdSubmitionResult result) {
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception ignore) {
                }
            ShowDialog(result);
        }
    }
}
