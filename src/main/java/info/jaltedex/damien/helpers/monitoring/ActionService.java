/*
 * Runs the acknowledge, remove-acknowledgement and recheck actions for one monitored service. Each
 * action asks the user through a dialog, sends the request from an AsyncTask, then reports the
 * returned CmdSubmitionResult as a toast or an alert. optionAck chooses between removing and
 * adding an ack from service.ack. The add dialog can fetch a default expiry through
 * AsyncDateFetch, which stores it in tempDate for the submit handler to read later. One static
 * progress dialog, pdialog, is shared by every task and is closed by whichever onPostExecute runs;
 * a successful ack or removal asks the activity to refresh through onUpdateServiceUpdated(null).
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

/**
 * Class ActionService
 * handles actions button: dialog to validate and async call
 * then dialog to display result
 */

public class ActionService {

    /**
     * The activity hosts every dialog and is later finished or refreshed; service is the target
     * whose ack flag these actions change.
     */
    private BaseActivity activity;
    private Service service;

    public ActionService(BaseActivity activity, Service service) {

        this.activity = activity;
        this.service = service;
    }


    /**
     * Ack dialog box displayer & acknowledge
     */
    public void optionAck() {

        // An already acknowledged service only gets a yes/no confirmation to remove the ack;
        // otherwise the full acknowledge form is built.
        if (service.ack) {
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Remove ack ?")
                    .setMessage(String.format("Would you like to remove ack on %s  of %s?", service.servicename, service.parent.hostname))
                    .create();

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Yes shows a toast and starts the removal task with no progress dialog, so
            // AsyncRemAckCall's dismiss normally finds nothing to close.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface dialog, int which) {
                    aNag.app.toast("Remove ack request sent", Toast.LENGTH_SHORT);
                    new AsyncRemAckCall().execute();

                }
            });
            dialog.show();

        } else {

            // Custom acknowledge form; its comment field is prefilled from the dftmsg_ack
            // preference, or left empty when that preference is unset.
            final AppCompatDialog d = new AppCompatDialog(activity);
            d.setContentView(R.layout.dialog_ack);
            d.setCancelable(true);
            d.setTitle("Acknowledge problem");

            ((EditText) d.findViewById(R.id.dlg_ack_comment)).setText(aNag.sharedPrefs.getString("dftmsg_ack", ""));

            final DatePicker datePicker = (DatePicker) d.findViewById(R.id.datePicker1);
            final TimePicker timePicker = (TimePicker) d.findViewById(R.id.timePicker1);

            final CheckBox box = (CheckBox) d.findViewById(R.id.dlg_ack_cb_expack);
            final LinearLayout datepicklayout = (LinearLayout) d.findViewById(R.id.expirationCombos);
            final LinearLayout daterawlayout = (LinearLayout) d.findViewById(R.id.expirationRawRow);
            final TextView expirationText = (TextView) d.findViewById(R.id.expirationText);
            final EditText daterawtext = (EditText) d.findViewById(R.id.dlg_ack_expiration_raw_text);

            Button button = (Button) d.findViewById(R.id.dlg_cn_btn_ok);
            Button cancel = (Button) d.findViewById(R.id.dlg_cn_btn_cancel);

            cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    d.dismiss();
                }
            });

            // Every value is read from the widgets at click time, so whatever the user changed
            // after the dialog opened is what gets sent.
            View.OnClickListener ackClickListener =
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            String comment = ((EditText) d.findViewById(R.id.dlg_ack_comment))
                                    .getText().toString();

                            boolean persistcom = ((CheckBox) d.findViewById(R.id.dlg_ack_cb_persistcom))
                                    .isChecked();

                            boolean sendnotif = ((CheckBox) d.findViewById(R.id.dlg_ack_cb_sendnotif))
                                    .isChecked();

                            boolean sticky = ((CheckBox) d.findViewById(R.id.dlg_ack_cb_sticky))
                                    .isChecked();

                            // endTime stays null, and the ack is sent without expiry, when the
                            // expiry box is unchecked or tempDate is null after a failed or
                            // unfinished fetch.
                            String endTime = null;
                            if (((CheckBox) d.findViewById(R.id.dlg_ack_cb_expack)).isChecked()) {
                                if (tempDate != null) {

                                    // A tempDate longer than 15 characters with '-' at index 4 is
                                    // treated as YYYY-MM-DD?HH:MM:SS; the pickers rebuild it in
                                    // that shape, reusing the separator found at index 10 (space
                                    // or 'T') and forcing seconds to 00. Any other shape sends the
                                    // raw text field unchanged.
                                    if (tempDate.length() > 15 && tempDate.charAt(4) == '-')
                                        endTime = String.format(Locale.US, "%04d-%02d-%02d%c%02d:%02d:00",
                                                datePicker.getYear(),
                                                datePicker.getMonth() + 1,
                                                datePicker.getDayOfMonth(),
                                                tempDate.charAt(10),
                                                timePicker.getCurrentHour(),
                                                timePicker.getCurrentMinute());
                                    else
                                        endTime = daterawtext.getText().toString();
                                }
                            }

                            // A blank or whitespace-only comment is refused with a toast and the
                            // dialog stays open.
                            if (comment.trim().equals("")) {
                                Toast.makeText(activity, "Please enter a comment", Toast.LENGTH_SHORT).show();
                            } else {

                                // The progress dialog is skipped when
                                // UpdateService.skipAckSubmitProgression is set.
                                if (!UpdateService.skipAckSubmitProgression) {
                                    pdialog = ProgressDialog.show(activity, "", "Submitting, please wait...");
                                    pdialog.setCancelable(true);
                                }
                                new AsyncAckCall().execute(new AckParams(comment, sendnotif, persistcom, sticky, endTime));
                                // The ack flag is set before the reply arrives, and only for
                                // non-OK services; AsyncAckCall.onPostExecute sets the final
                                // value.
                                if (service.i_status != Constants.ST_OK)
                                    service.ack = true;
                                // When the activity is finished here, returnAfterAckSubmission
                                // also makes onPostExecute report by toast instead of by a dialog.
                                if (UpdateService.returnAfterAckSubmission && !(activity instanceof Main))
                                    activity.finish();
                                d.dismiss();
                            }
                        }
                    };

            button.setOnClickListener(ackClickListener);

            final CheckBox expack;
            expack = box;
            // Only instances that support expiring acks get the checkbox made visible, a 24-hour
            // time picker and this handler.
            if (service.parent.parent.supportExpireAck()) {

                timePicker.setIs24HourView(true);
                box.setVisibility(View.VISIBLE);
                box.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {

                        // tempDate steers the click: "" means not fetched yet, so fetch it; null
                        // means the fetch failed or is still running; any other value is a date
                        // already fetched and is shown again without a network call.
                        if (expack.isChecked()) {
                            if (tempDate != null && tempDate.equals("")) {

                                pdialog = ProgressDialog.show(activity, "", "Fetching date, please wait...");
                                pdialog.setCancelable(true);
                                new AsyncDateFetch(
                                        expack, datePicker, timePicker, expirationText, daterawtext,
                                        daterawlayout, datepicklayout).execute();

                            } else if (tempDate == null) {

                                // After a failed fetch tempDate stays null, so every later click
                                // lands here and unchecks the box without fetching again.
                                expirationText.setVisibility(View.GONE);
                                datepicklayout.setVisibility(View.GONE);
                                daterawlayout.setVisibility(View.GONE);
                                expack.setChecked(false);

                            } else {

                                expirationText.setVisibility(View.VISIBLE);
                                if (tempDate.length() > 15 && tempDate.charAt(4) == '-') {

                                    // The month is reduced by one because DatePicker months count
                                    // from 0; the substrings read year 0-4, month 5-7, day 8-10,
                                    // hour 11-13 and minute 14-16.
                                    datePicker.updateDate(Integer.parseInt(tempDate.substring(0, 4)), Integer.parseInt(tempDate.substring(5, 7)) - 1, Integer.parseInt(tempDate.substring(8, 10)));
                                    timePicker.setCurrentHour(Integer.parseInt(tempDate.substring(11, 13)));
                                    timePicker.setCurrentMinute(Integer.parseInt(tempDate.substring(14, 16)));

                                    datepicklayout.setVisibility(View.VISIBLE);
                                } else {

                                    daterawtext.setText(tempDate);
                                    daterawlayout.setVisibility(View.VISIBLE);

                                }

                            }
                        } else {

                            expirationText.setVisibility(View.GONE);
                            datepicklayout.setVisibility(View.GONE);
                            daterawlayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            d.show();
        }
    }

    /**
     * Static, so a single progress dialog reference is shared by every ActionService and every
     * task that dismisses it.
     */
    private static ProgressDialog pdialog;
    /**
     * Starts as "" to mean not yet fetched; AsyncDateFetch sets it to null while fetching and then
     * to the server's date text on success.
     */
    private String tempDate = "";

    /**
     * Carries the form values from the click handler to AsyncAckCall, since execute takes one
     * argument type.
     */
    private class AckParams {

        public String message;
        public boolean sendnotif;
        public boolean persistcom;
        public boolean sticky;
        public String endTime;

        public AckParams(String message, boolean sendnotif, boolean persistcom, boolean sticky, String endTime) {

            this.message = message;
            this.sendnotif = sendnotif;
            this.persistcom = persistcom;
            this.sticky = sticky;
            this.endTime = endTime;
        }

    }

    private class AsyncAckCall extends AsyncTask<AckParams, Integer, CmdSubmitionResult> {

        @Override
        protected CmdSubmitionResult doInBackground(AckParams... params) {

            try {
                AckParams p = params[0];
                // Both the ack request and the reading of its reply run on the background thread.
                return service.interpretCmdSubmitionResponse(service.setAck(p.message, p.sendnotif, p.persistcom, p.sticky, p.endTime));
            } catch (Throwable e) {
                // Any Throwable, including runtime errors, becomes a failed result whose message
                // names the exception class, so onPostExecute always gets a non-null result.
                return (new CmdSubmitionResult(false, "Error", "Error while acknowledging" + "\n" + e.getClass().getSimpleName() + ": " + e.getMessage()));
            }
        }

        @Override
        protected void onPostExecute(CmdSubmitionResult result) {

            // The dismiss is guarded because the progress dialog may belong to a window that is
            // already gone; any exception it throws is ignored.
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception e) {
                }

            // A toast is used when the activity was closed after submitting, or when progress is
            // hidden and the ack succeeded; every other case shows a dialog.
            if (UpdateService.returnAfterAckSubmission || (UpdateService.skipAckSubmitProgression && result.status)) {
                aNag.app.toast(service.servicename + " on " + service.parent.hostname + " Ack: " + result.title, Toast.LENGTH_SHORT);
            } else {
                ShowDialog(result);
            }
            // This overrides the flag set in advance at submit: a failure always clears it, and a
            // success sets it and triggers a refresh.
            if (!result.status) {
                service.ack = false;
            } else {
                service.ack = true;
                activity.onUpdateServiceUpdated(null);
            }
        }
    }

    /**
     * Builds a one-button alert from a result's title and message; an exception thrown by show is
     * swallowed, so an unusable activity produces no dialog instead of a crash.
     */
    private void ShowDialog(CmdSubmitionResult result) {
        AlertDialog diag = aNag.getAlertBuilder(activity).create();
        diag.setTitle(result.title);
        diag.setMessage(result.message);
        diag.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            diag.show();
        } catch (Exception e) {
        }
    }

    //Remove Ack class & thread
    private class AsyncRemAckCall extends AsyncTask<Service, Integer, CmdSubmitionResult> {

        private String TAG = AsyncRemAckCall.class.getName();
        @Override
        protected CmdSubmitionResult doInBackground(Service... params) {
            // The removal goes through the owning instance (service.parent.parent) and uses the
            // service field; the execute arguments are ignored.
            Instance instance = service.parent.parent;

            try {
                return instance.interpretCmdSubmitionResponse(instance.removeAck(service));
            } catch (Exception e) {
                return new CmdSubmitionResult(false, "eror", "Error while removing ack" + "\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }

        }

        @Override
        protected void onPostExecute(CmdSubmitionResult result) {

            // Every result, including successes, is logged at error level.
            Log.e(TAG, result.toString());
            if (pdialog != null && pdialog.isShowing())
                pdialog.dismiss();

            // Success shows nothing further here and relies on the earlier toast plus the refresh;
            // only failures open a dialog.
            if (!result.status) {
                ShowDialog(result);
            } else {
                service.ack = false;
                activity.onUpdateServiceUpdated(null);
            }
        }
    }

    /**
     * Keeps the expiry widgets so onPostExecute can fill in the date or the raw text field once
     * the server answers.
     */
    private class AsyncDateFetch extends AsyncTask<Void, Void, CmdSubmitionResult> {

        CheckBox expack;
        DatePicker datePicker;
        TimePicker timePicker;
        TextView expirationText;
        EditText daterawtext;
        LinearLayout daterawlayout;
        LinearLayout datepicklayout;

        public AsyncDateFetch(
                CheckBox expack,
                DatePicker datePicker, TimePicker timePicker, TextView expirationText,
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
        protected CmdSubmitionResult doInBackground(Void... params) {

            try {
                // Cleared before the request so that a checkbox click during the fetch takes the
                // null branch instead of starting a second fetch.
                tempDate = null;
                return service.getAckEndTime();
            } catch (Throwable e) {
                return new CmdSubmitionResult(false, "Error", "Error while fetching date\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(CmdSubmitionResult result) {

            // A result titled "end_time" is the only success marker, and its message holds the
            // date text; anything else, including an error result, takes the failure path below.
            if (result.title.equals("end_time")) {

                expirationText.setVisibility(View.VISIBLE);

                tempDate = result.message;
                if (tempDate.length() > 15 && tempDate.charAt(4) == '-') {
                    // format YYYY-MM-DD HH:MM:SS
                    datePicker.updateDate(Integer.parseInt(tempDate.substring(0, 4)), Integer.parseInt(tempDate.substring(5, 7)) - 1, Integer.parseInt(tempDate.substring(8, 10)));
                    timePicker.setCurrentHour(Integer.parseInt(tempDate.substring(11, 13)));
                    timePicker.setCurrentMinute(Integer.parseInt(tempDate.substring(14, 16)));
                    timePicker.setIs24HourView(true);
                    datepicklayout.setVisibility(View.VISIBLE);
                } else {
                    daterawtext.setText(tempDate);
                    daterawlayout.setVisibility(View.VISIBLE);

                }

                if (pdialog != null && pdialog.isShowing())
                    try {
                        pdialog.dismiss();
                    } catch (Exception e1) {
                    }

                return;
            }
            // On failure the box is unchecked and the error shown, while tempDate stays null.
            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception e) {
                }
            expack.setChecked(false);
            ShowDialog(result);
        }
    }

    /*
     * Recheck call & thread
     *
     */
    public void recheck() {
        // Runs the recheck without a confirmation dialog or a progress dialog.
        new AsyncRecheckCall().execute(service);
    }

    private class AsyncRecheckCall extends AsyncTask<Service, Integer, CmdSubmitionResult> {

        @Override
        protected CmdSubmitionResult doInBackground(Service... params) {
            try {
                // The task acts on the service field; the Service passed to execute is not read.
                return service.interpretCmdSubmitionResponse(service.recheck());
            } catch (Throwable e) {
                return (new CmdSubmitionResult(false, "Error", "Error while scheduling recheck" + "\n" + e.getClass().getSimpleName() + ": " + e.getMessage()));
            }
        }

        @Override
        protected void onPostExecute(CmdSubmitionResult result) {

            if (pdialog != null && pdialog.isShowing())
                try {
                    pdialog.dismiss();
                } catch (Exception e) {
                }

            // This follows the same toast-or-dialog rule as acks, using the recheck settings; a
            // recheck does not refresh the activity.
            if (UpdateService.returnAfterRecheckSubmission || (UpdateService.skipRecheckSubmitProgression && result.status)) {
                aNag.app.toast(service.servicename + " on " + service.parent.hostname + " Recheck: " + result.title, Toast.LENGTH_SHORT);
            } else {
                ShowDialog(result);
            }
        }
    }

}
