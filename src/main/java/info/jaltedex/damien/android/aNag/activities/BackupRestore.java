/*
 * Lists the backups kept in the app's backup directory and lets the user create a new one or act
 * on an existing one through dialogs. A click on position 0 opens the backup dialog; any other
 * position is taken as a backup file name, and its dialog can check, restore, flush and restore,
 * or delete that file. Every action calls PreferenceSerializer against the "main_prefs"
 * preferences held in prefs, and each outcome is reported through ShowDialog. On Android 11 and
 * later it prompts for all-files access and keeps the adapter told whether that access is missing.
 * The list is reloaded on resume, after a successful backup and after a delete.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.aNag.adapters.ListAdapterRestore;
import info.jaltedex.damien.android.misc.PreferenceSerializer;

import java.util.Date;

public class BackupRestore extends BaseActivity {

    /**
     * Request code for the all-files access settings screen; onActivityResult matches it before
     * re-reading the permission state.
     */
    static final int APP_STORAGE_ACCESS_REQUEST_CODE = 403;

    /**
     * Created in onCreate; its refresh reloads the list of files, and the click handler reads
     * items back from it by position.
     */
    private ListAdapterRestore restoreAdapter = null;
    private ListView listView = null;
    private SharedPreferences prefs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every handler below reads or writes this same preferences file through the field, so it
        // must be set before any click can arrive.
        prefs = getSharedPreferences("main_prefs", Context.MODE_MULTI_PROCESS);
        this.setTitle("Backup / restore");

        this.setContentView(R.layout.view_simplelistview);
        applyInsets(R.id.root_layout);

        this.listView = findViewById(R.id.simplelistview);
        // The click handler treats position 0 as "new backup" and casts every other item to a
        // String file name, so the adapter's item layout has to follow that order.
        this.restoreAdapter = new ListAdapterRestore(this.getLayoutInflater(), PreferenceSerializer.getaNagDirectory(this).toString());

        // On Android 11 and later, tell the adapter whether "all files access" is still missing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.restoreAdapter.setHasMissingPerms(!Environment.isExternalStorageManager());
        }

        this.listView.setAdapter(this.restoreAdapter);
        // Inside the anonymous listener "this" is the listener, so the activity is captured here
        // to construct the dialogs.
        final BackupRestore activity = this;
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View arg1, int position, long arg3)
            {
                // A new dialog per click; its layout and buttons depend on whether the row is the
                // backup entry or an existing file.
                AppCompatDialog dlg = new AppCompatDialog((Activity) activity);
                if (position == 0) {
                    dlg.setContentView(R.layout.dialog_backup);
                    // a cancel button is there
                    dlg.setCancelable(true);
                    // set some strings
                    dlg.setTitle("Backup config.");
                    final EditText filenameEdit = dlg.findViewById(R.id.dlg_backup_filename);
                    // Default name: colons become hyphens and spaces become underscores, so a
                    // formatted value such as "x y:z" gives "aNag-x_y-z.bak".
                    filenameEdit.setText(String.format("aNag-%s.bak", aNag.ISODateFormat.format(new Date())).replace(":", "-").replace(" ", "_"));
                    //cancel button
                    final Button dlgbuttonCancel = dlg.findViewById(R.id.dlg_cn_btn_cancel);
                    dlgbuttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });
                    //validate button
                    final Button dlgbuttonValue = dlg.findViewById(R.id.dlg_cn_btn_ok);
                    dlgbuttonValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fileName = filenameEdit.getText().toString();
                            // Only the text after the last slash is kept, so "dir/sub/a.bak"
                            // becomes "a.bak" and a name ending in "/" becomes empty.
                            if (fileName.contains("/"))
                                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

                            CheckBox includePasswords = dlg.findViewById(R.id.dlg_backup_incpass);
                            boolean withPasswords = includePasswords.isChecked();

                            // The negation of the checkbox is passed, so an unticked "include
                            // passwords" box sends true and a ticked one sends false.
                            PreferenceSerializer.ActionResult result = PreferenceSerializer.save(prefs, fileName, !withPasswords, BackupRestore.this);
                            if (!result.allGood) {
                                if (result.exception != null) {
                                    // The exception text is appended when save returned one;
                                    // otherwise only the generic message is shown.
                                    BackupRestore.this.ShowDialog("Error", "Error while performing backup.\n" + result.exception.toString());
                                } else {
                                    BackupRestore.this.ShowDialog("Error", "Error while performing backup.");
                                }
                            } else {
                                // The list is reloaded only on success, so a newly written file
                                // can appear without leaving the screen.
                                BackupRestore.this.restoreAdapter.refresh();
                            }
                            // The backup dialog closes in both outcomes; any error is shown in a
                            // separate alert.
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
                else
                {
                    dlg.setContentView(R.layout.dialog_restore);
                    // The clicked row's text is used directly as the file name passed to every
                    // action in this dialog.
                    final String fileName = (String) list.getItemAtPosition(position);
                    dlg.setTitle(fileName);
                    Button btn = dlg.findViewById(R.id.dlg_restore_check);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Check only reports whether the file is restorable; this handler
                            // writes nothing and leaves the dialog open.
                            PreferenceSerializer.ActionResult result = PreferenceSerializer.check(prefs, fileName, BackupRestore.this);
                            if (result.allGood) {
                                BackupRestore.this.ShowDialog("Valid", "This backup is restorable");
                            } else {
                                BackupRestore.this.ShowDialog("Error", "This backup is NOT restorable");
                            }
                        }
                    });

                    btn = dlg.findViewById(R.id.dlg_restore_restore);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Plain restore passes one true flag; the flush variant below differs
                            // only by the extra true argument.
                            PreferenceSerializer.ActionResult result = PreferenceSerializer.restore( prefs, fileName, true, BackupRestore.this);
                            if (result.allGood) {
                                BackupRestore.this.ShowDialog("Success", "Backup as been restored");
                            } else {
                                BackupRestore.this.ShowDialog("Error", "Error while restoring backup.");
                            }
                            dlg.dismiss();
                        }
                    });

                    btn = dlg.findViewById(R.id.dlg_restore_flushnrestore);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Check runs first and restore is called only when it passes, so a
                            // file that fails the check leads to no restore call here.
                            PreferenceSerializer.ActionResult result = PreferenceSerializer.check(prefs, fileName, BackupRestore.this);
                            if (result.allGood) {
                                result = PreferenceSerializer.restore(prefs, fileName, true, true, BackupRestore.this);
                                if (result.allGood) {
                                    BackupRestore.this.ShowDialog("Success", "Backup as been restored");
                                } else {
                                    BackupRestore.this.ShowDialog("Error", "Error while restoring backup.");
                                }
                            } else {
                                BackupRestore.this.ShowDialog("Error", "Backup looks invalid, flush and restoration aborted.");
                            }
                            dlg.dismiss();
                        }
                    });

                    btn = dlg.findViewById(R.id.dlg_restore_delete);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The list is reloaded whatever remove did, so it reflects the
                            // directory as it is afterwards.
                            PreferenceSerializer.remove(fileName, BackupRestore.this);
                            BackupRestore.this.restoreAdapter.refresh();
                            dlg.dismiss();
                        }
                    });

                    btn = dlg.findViewById(R.id.dlg_restore_cancel);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }
                    });

                    dlg.show();
                }
            }
        });

        // Runs on each onCreate while access is missing on Android 11 or later, so the prompt
        // returns until the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            final AlertDialog dlgStoragePerm = aNag.getAlertBuilder(this)
                    .setTitle("Storage access required")
                    .setMessage("To properly save and load backups from storage, the app requires storage access.\nPlease allow it in the following screen.")
                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dv, int whichButton) {
                            dv.dismiss();
                            // The package is a literal in the URI, so it has to equal the app's
                            // package name for the settings screen to open on this app.
                            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:info.jaltedex.damien.android.aNag"));
                            startActivityForResult(i, APP_STORAGE_ACCESS_REQUEST_CODE);
                        }
                    }).create();
            // Any exception from show is dropped; the prompt then does not appear and the adapter
            // keeps its missing-permission state.
            try {
                dlgStoragePerm.show();
            } catch (Exception e) {
            }
        }
    }

    /* Refresh the permission state when coming back from the storage access settings screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result code is ignored; the permission state is read directly from Environment,
        // since returning from settings carries no grant result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (requestCode == APP_STORAGE_ACCESS_REQUEST_CODE) {
                this.restoreAdapter.setHasMissingPerms(!Environment.isExternalStorageManager());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list on every return to the screen, so files added or removed elsewhere show
        // up; super.onResume also binds the update service.
        this.restoreAdapter.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds a one-button alert for results and errors; any exception from show is dropped and the
     * message is not displayed.
     */
    private void ShowDialog(String title, String message)
    {
        final AlertDialog alert = aNag.getAlertBuilder(this).create();

        alert.setTitle(title);
        alert.setMessage(message);

        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dv, final int flags) {
                dv.dismiss();
            }
        });

        try {
            alert.show();
        } catch (final Exception e) {
        }
    }
}
