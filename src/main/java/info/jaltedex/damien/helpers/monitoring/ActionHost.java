/*
 * Runs acknowledge, remove-acknowledge and recheck actions for one host from an activity's UI.
 * optionAck either confirms removal of an existing ack or builds the ack dialog, whose optional
 * expiry section fetches the server's end time once and caches it in tempDate for later checks and
 * for submission. Each network call runs in an AsyncTask: doInBackground turns a caught failure
 * into a failed CmdSubmitionResult, and onPostExecute dismisses the shared progress dialog and
 * reports by dialog or toast, as UpdateService flags choose. host.ack is set early on submit and
 * then overwritten once the server's result arrives.
 */
package info.jaltedex.damien.helpers.monitoring;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.activities.BaseActivity;
import info.jaltedex.damien.android.aNag.activities.Main;
import info.jaltedex.damien.android.aNag.services.UpdateService;

import java.util.Locale;

public class ActionHost {

    /**
     * The host acted on; its ack flag is read and written from UI callbacks and task results.
     */
    private Host host;
    private BaseActivity activity;
    /**
     * Static, so one progress dialog slot is shared by every ActionHost; any task's onPostExecute
     * dismisses whatever dialog is current, even one shown by another instance.
     */
    private static ProgressDialog pdialog;
    /**
     * Three states: "" means the end time was never fetched, null means a fetch is running or has
     * failed, and any other string is the fetched end time.
     */
    private String tempDate = "";

    public ActionHost(BaseActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Branches on host.ack: an acked host gets a yes/no prompt to remove the ack, any other host
     * gets the full ack dialog.
     */
    public void optionAck() {
        if (host.ack) {
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Remove ack ?")
                    .setMessage(String.format("Would you like to remove ack on %s ?", host.hostname)).create();
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    di.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The toast only appears if host.ack is still true when Yes is tapped, but the
                    // removal request is sent either way.
                    if (host.ack) {
                        aNag.app.toast("Remove ack request sent", Toast.LENGTH_SHORT);
                    }
                    // AsyncRemAckCall reads no parameters, so executing it with none is valid.
                    new AsyncRemAckCall().execute();
                }
            });
            dialog.show();
            // Returning here keeps the ack dialog from also being built for an already acked host.
            return;
        }

        final AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.dialog_ack);
        dialog.setCancelable(true);
        dialog.setTitle("Acknowledge problem");

        ((EditText) dialog.findViewById(R.id.dlg_ack_comment)).setText(aNag.sharedPrefs.getString("dftmsg_ack", ""));

        // The expiry is held either by these pickers or by the raw text field; which one is shown
        // depends on the shape of tempDate.
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
        final CheckBox expack = (CheckBox) dialog.findViewById(R.id.dlg_ack_cb_expack);
        final LinearLayout datepicklayout = (LinearLayout) dialog.findViewById(R.id.expirationCombos);
        final LinearLayout daterawlayout = (LinearLayout) dialog.findViewById(R.id.expirationRawRow);
        final TextView expirationText = (TextView) dialog.findViewById(R.id.expirationText);
        final EditText daterawtext = (EditText) dialog.findViewById(R.id.dlg_ack_expiration_raw_text);

        final Button ok = (Button) dialog.findViewById(R.id.dlg_cn_btn_ok);
        Button cancel = (Button) dialog.findViewById(R.id.dlg_cn_btn_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Reads every control at click time and turns them into one AckParams for AsyncAckCall.
        View.OnClickListener submitListener = new View.OnClickListener() {
            public void onClick(View v) {
                String comment = ((EditText) dialog.findViewById(R.id.dlg_ack_comment)).getText()
                        .toString();
                boolean persistcom = ((CheckBox) dialog.findViewById(R.id.dlg_ack_cb_persistcom)).isChecked();
                boolean sendnotif = ((CheckBox) dialog.findViewById(R.id.dlg_ack_cb_sendnotif)).isChecked();
                boolean sticky = ((CheckBox) dialog.findViewById(R.id.dlg_ack_cb_sticky)).isChecked();
                String endTime = null;

                // endTime stays null, meaning no expiry, unless the expiry box is checked and
                // tempDate is not null.
                if (((CheckBox) dialog.findViewById(R.id.dlg_ack_cb_expack)).isChecked() && tempDate != null) {
                    // Same shape test as when the date was fetched, so the value sent comes from
                    // whichever control was shown.
                    if (tempDate.length() > 15 && tempDate.charAt(4) == '-') {// structured date, use the pickers
                        // DatePicker months are 0-based, hence the +1; charAt(10) keeps the
                        // server's own date/time separator and seconds are always sent as 00.
                        // Locale.US keeps the digits ASCII whatever the device locale.
                        endTime = String.format(Locale.US, "%04d-%02d-%02d%c%02d:%02d:00", datePicker.getYear(),
                                datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
                                tempDate.charAt(10), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    } else {// raw date
                        endTime = daterawtext.getText().toString();
                    }
                }
                // A blank or whitespace-only comment is refused with a toast and the dialog stays
                // open for correction.
                if (comment.trim().equals("")) {
                    Toast.makeText(activity, "Please enter a comment", Toast.LENGTH_SHORT).show();
                } else {

                    // With skipAckSubmitProgression set no progress dialog is shown, and pdialog
                    // keeps whatever it last held.
                    if (!UpdateService.skipAckSubmitProgression) {
                        pdialog = ProgressDialog.show(activity, "", "Submitting, please wait...");
                        pdialog.setCancelable(true);
                    }
                    new AsyncAckCall().execute(new AckParams(comment, sendnotif, persistcom, sticky, endTime));

                    // Early ack for any non-OK host; AsyncAckCall.onPostExecute later sets
                    // host.ack from the server's result.
                    if (host.state != host.OK) { // mark as acked until the result arrives
                        host.ack = true;
                    }
                    // With returnAfterAckSubmission set, the same flag makes AsyncAckCall report
                    // by toast instead of a dialog.
                    if (UpdateService.returnAfterAckSubmission && !(activity instanceof Main)) {
                        activity.finish();
                    }

                    dialog.dismiss();

                }
            }
        };
        ok.setOnClickListener(submitListener);

        // The expiry checkbox and its listener are set up only when the host's instance supports
        // expiring acks.
        if (host.parent.supportExpireAck()) {
            timePicker.setIs24HourView(true);

            expack.setVisibility(View.VISIBLE);
            expack.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (expack.isChecked()) {
                        // The first check starts the fetch; AsyncDateFetch fills the controls when
                        // it finishes.
                        if (tempDate != null && tempDate.equals("")) {
                            pdialog = ProgressDialog.show(activity, "", "Fetching date, please wait...");
                            pdialog.setCancelable(true);
                            new AsyncDateFetch(expack, datePicker, timePicker, expirationText, daterawtext,
                                    daterawlayout, datepicklayout).execute();
                        } else if (tempDate == null) {// fetch failed
                            expirationText.setVisibility(View.GONE);
                            datepicklayout.setVisibility(View.GONE);
                            daterawlayout.setVisibility(View.GONE);
                            expack.setChecked(false);
                        } else {// data are already fetched
                            expirationText.setVisibility(View.VISIBLE);
                            if (tempDate.length() > 15 && tempDate.charAt(4) == '-') {// structured date, use the pickers
                                // Substring positions assume yyyy-MM-dd?HH:mm; the month is
                                // lowered by 1 for DatePicker's 0-based months.
                                datePicker.updateDate(Integer.parseInt(tempDate.substring(0, 4)),
                                        Integer.parseInt(tempDate.substring(5, 7)) - 1,
                                        Integer.parseInt(tempDate.substring(8, 10)));
                                timePicker.setCurrentHour(Integer.parseInt(tempDate.substring(11, 13)));
                                timePicker.setCurrentMinute(Integer.parseInt(tempDate.substring(14, 16)));
                                datepicklayout.setVisibility(View.VISIBLE);
                            } else {// raw date
                                daterawtext.setText(tempDate);
                                daterawlayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Unchecking only hides the controls; tempDate is kept, so checking again
                        // reuses it.
                        expirationText.setVisibility(View.GONE);
                        datepicklayout.setVisibility(View.GONE);
                        daterawlayout.setVisibility(View.GONE);

                    }

                }
            });
        }

        dialog.show();

    }

    /**
     * Shows a result's title and message with one Ok button.
     */
    private void ShowDialog(CmdSubmitionResult result) {
        AlertDialog dialog = aNag.getAlertBuilder(activity).create();
        dialog.setTitle(result.title);
        dialog.setMessage(result.message);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        });

        // An exception from show(), such as when the activity is no longer showing, is swallowed.
        try {
            dialog.show();
        } catch (Exception ex) {
            // Do not crash on background error
        }
    }

    /**
     * No progress dialog is shown here, yet AsyncRecheckCall.onPostExecute still dismisses pdialog
     * if one is showing.
     */
    public void recheck() {
        new AsyncRecheckCall().execute(host);
    }

    /**
     * Fetches the ack end time and fills the expiry controls passed in by optionAck's checkbox
     * listener.
     */
    private class AsyncDateFetch extends AsyncTask<Void, Void, CmdSubmitionResult> {
        CheckBox expack;
        DatePicker datePicker;
        TimePicker timePicker;
        TextView expirationText;
        EditText daterawtext;
        LinearLayout daterawlayout;
        LinearLayout datepicklayout;

        public AsyncDateFetch(CheckBox expack, DatePicker datePicker, TimePicker timePicker, TextView expirationText,
                              EditText daterawtext, LinearLayout daterawlayout, LinearLayout datepicklayout) {
            this.expack = expack;
            this.datePicker = datePicker;
            this.timePicker = timePicker;
            this.expirationText = expirationText;
            this.daterawtext = daterawtext;
            this.daterawlayout = daterawlayout;
            this.datepicklayout = datepicklayout;
        }

        @Override
        protected CmdSubmitionResult doInBackground(Void... v) {
            try {
                // Set to null on the worker thread so a later checkbox click reads the fetch as
                // running or failed.
                tempDate = null;
                // A result titled "end_time" signals success with the date in its message; any
                // other title is handled as an error.
                return host.getAckEndTime();
            } catch (Throwable e) {
                return new CmdSubmitionResult(false, "Error",
                        "Error while fetching date\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }

        }

        protected void onPostExecute(CmdSubmitionResult result) {
            if (result.title.equals("end_time")) {// end time received
                expirationText.setVisibility(View.VISIBLE);
                tempDate = result.message;
                // Substrings assume "yyyy-MM-dd?HH:mm" positions; a shorter or differently laid
                // out date is shown raw.
                if (tempDate.length() > 15 && tempDate.charAt(4) == '-') {// structured date, use the pickers
                    datePicker.updateDate(Integer.parseInt(tempDate.substring(0, 4)),
                            Integer.parseInt(tempDate.substring(5, 7)) - 1,
                            Integer.parseInt(tempDate.substring(8, 10)));
                    timePicker.setCurrentHour(Integer.parseInt(tempDate.substring(11, 13)));
                    timePicker.setCurrentMinute(Integer.parseInt(tempDate.substring(14, 16)));
                    timePicker.setIs24HourView(true);
                    datepicklayout.setVisibility(View.VISIBLE);
                } else {
                    daterawtext.setText(tempDate);
                    daterawlayout.setVisibility(View.VISIBLE);
                }

                if (pdialog != null && pdialog.isShowing()) {
                    try {
                        pdialog.dismiss();
                    } catch (Exception ex) {
                        // Do not crash on background error
                    }
                }
            } else {

                if (pdialog != null && pdialog.isShowing()) {
                    try {
                        pdialog.dismiss();
                    } catch (Exception ex) {
                        // Do not crash on background error
                    }
                }

                // The box is unchecked and the error shown; tempDate stays null, so checking again
                // hides the controls instead of retrying.
                expack.setChecked(false);
                ShowDialog(result);
            }
        }
    }

    /**
     * Ignores its Host argument and works on the outer host.
     */
    private class AsyncRecheckCall extends AsyncTask<Host, Integer, CmdSubmitionResult> {

        @Override
        protected CmdSubmitionResult doInBackground(Host... hosts) {
            try {
                // The instance turns the raw recheck response into a CmdSubmitionResult.
                return host.parent.interpretCmdSubmitionResponse(host.recheck());
            } catch (Throwable t) {

                return new CmdSubmitionResult(false, "Error",
                        "Error while scheduling recheck\n" + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }

        @Override
        protected void onPostExecute(CmdSubmitionResult result) {

            if (pdialog != null && pdialog.isShowing()) {
                try {
                    pdialog.dismiss();
                } catch (Exception ex) {
                    // Do not crash on background error
                }
            }

            // Dialog unless returnAfterRecheckSubmission is set; with only
            // skipRecheckSubmitProgression set, a success gives a toast while a failure still gets
            // the dialog.
            if (!UpdateService.returnAfterRecheckSubmission
                    && (!UpdateService.skipRecheckSubmitProgression || !result.status)) {
                ShowDialog(result);
            } else {
                aNag.app.toast(host.hostname + " Recheck: " + result.title, Toast.LENGTH_SHORT);
            }
        }

    }

    /**
     * Carries the ack dialog's values from the UI thread to doInBackground.
     */
    private class AckParams {
        public String message;
        public boolean sendnotif;
        public boolean persistcom;
        public boolean sticky;
        public String endTime;

        public AckParams(String m, boolean s, boolean pc, boolean st, String et) {
            this.message = m;
            this.sendnotif = s;
            this.persistcom = pc;
            this.sticky = st;
            this.endTime = et;
        }
    }

    /**
     * Sends the ack and reconciles host.ack with the server's answer.
     */
    private class AsyncAckCall extends AsyncTask<AckParams, Integer, CmdSubmitionResult> {

        /**
         * The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute()
         */
        @Override
        protected CmdSubmitionResult doInBackground(AckParams... params) {

            try {
                AckParams param = params[0];
                // Only params[0] is used; optionAck always passes exactly one AckParams.
                return host.parent.interpretCmdSubmitionResponse(
                        host.setAck(param.message, param.sendnotif, param.persistcom, param.sticky, param.endTime));
            } catch (Throwable t) {

                return new CmdSubmitionResult(false, "Error",
                        "Error while acknowledging\n" + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }

        @Override
        protected void onPostExecute(CmdSubmitionResult result) {

            if (pdialog != null && pdialog.isShowing()) {
                try {
                    pdialog.dismiss();
                } catch (Exception ex) {
                    // Do not crash on background error
                }
            }

            // Same reporting rule as recheck, driven by the ack flags: returnAfterAckSubmission
            // forces a toast, skipAckSubmitProgression forces one only on success.
            if (!UpdateService.returnAfterAckSubmission
                    && (!UpdateService.skipAckSubmitProgression || !result.status)) {
                ShowDialog(result);
            } else {
                aNag.app.toast(host.hostname + " Ack: " + result.title, Toast.LENGTH_SHORT);
            }

            // Overrides the early value set on submit; on success the activity is refreshed
            // through onUpdateServiceUpdated(null).
            if (!result.status) {
                host.ack = false;
            } else {
                host.ack = true;
                activity.onUpdateServiceUpdated(null);
            }
        }
    }

    /**
     * Declared with Service parameters but reads none, working on the outer host instead; unlike
     * the other tasks it catches Exception rather than Throwable.
     */
    private class AsyncRemAckCall extends AsyncTask<Service, Integer, CmdSubmitionResult> {

        private String TAG = AsyncRemAckCall.class.getName();

        @Override
        protected CmdSubmitionResult doInBackground(Service... params) {
            Instance i = host.parent;
            try {
                // The host's instance sends the removal and interprets its response.
                return i.interpretCmdSubmitionResponse(i.removeAck(host));
            } catch (Exception e) {
                return new CmdSubmitionResult(false, "eror",
                        "Error while removing ack\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(CmdSubmitionResult result) {
            // Every result is logged at error level, success included.
            Log.e(TAG, result.toString());
            if (pdialog != null && pdialog.isShowing()) {
                pdialog.dismiss();
            }

            // A toast is always shown; a failure also opens the result dialog, while a success
            // clears host.ack and refreshes the activity.
            aNag.app.toast("Remove ack on " + host.hostname + ": " + result.title, Toast.LENGTH_SHORT);
            if (!result.status) {
                ShowDialog(result);
            } else {
                host.ack = false;
                activity.onUpdateServiceUpdated(null);
            }
        }
    }
}
