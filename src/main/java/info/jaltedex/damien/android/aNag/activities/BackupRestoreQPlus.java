/*
 * Backs up and restores the "main_prefs" preferences through files the user picks with the system
 * document picker instead of a fixed directory. The backup button opens a dialog whose OK records
 * the password choice and launches a create-document picker with a timestamped name;
 * onActivityResult then opens an output stream on the chosen URI and hands it to
 * PreferenceSerializer.save. The restore button launches an open-document picker, and the chosen
 * URI goes to handleRestore, whose dialog can check, restore, or check then flush and restore.
 * Each serializer call gets a fresh reader opened on the URI, and results are reported through
 * ShowDialog.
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
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.documentfile.provider.DocumentFile;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.aNag;
import info.jaltedex.damien.android.misc.PreferenceSerializer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Objects;

public class BackupRestoreQPlus extends BaseActivity {
    /**
     * Matched in onActivityResult to take persistable read and write permission on a picked
     * directory tree.
     */
    static final int APP_REQUEST_ACTION_OPEN_DOCUMENT_TREE = 10;
    static final int APP_STORAGE_ACCESS_REQUEST_CODE = 403;
    /**
     * Distinguishes the return of the create-document picker launched for a backup from the
     * open-document picker used for restore.
     */
    static final int PICKFILE_FOR_BACKUP_RESULT_CODE = 11;
    static final int PICKFILE_FOR_RESTORE_RESULT_CODE = 12;

    private SharedPreferences prefs = null;
    private Button backupButton = null;
    private Button restoreButton = null;
    /**
     * Set from the checkbox just before the create picker starts and read when its result arrives;
     * it is not saved in instance state, so a new instance of the activity starts from true.
     */
    private boolean withPasswords = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("main_prefs", Context.MODE_MULTI_PROCESS);
        this.setTitle("Backup / restore");

        this.setContentView(R.layout.view_backup_restore_qplus);
        applyInsets(R.id.root_layout);

        backupButton = findViewById(R.id.button_backup);
        restoreButton = findViewById(R.id.button_restore);

        //*******************************
        //* Click handlers
        //*******************************

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // The create picker below uses the same MIME type, so the backup files it makes
                // carry the type this picker filters on.
                it.setType("application/x-trash");
                it.addCategory(Intent.CATEGORY_OPENABLE);
                // Both pickers start at the location returned by the app object.
                it.putExtra(DocumentsContract.EXTRA_INITIAL_URI, aNag.app.getInitialUri());

                startActivityForResult(it, PICKFILE_FOR_RESTORE_RESULT_CODE);
            }
        });

        // Captured because "this" inside the listener is the listener; used only to construct the
        // dialog.
        final BackupRestoreQPlus activity = this;
        backupButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 AppCompatDialog dlg = new AppCompatDialog((Activity) activity);
                 dlg.setContentView(R.layout.dialog_backup_qplus);
                 // a cancel button is there
                 dlg.setCancelable(true);
                 // set some strings
                 dlg.setTitle("Backup config.");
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
                         // The name is built when OK is pressed, with colons turned into hyphens
                         // and spaces into underscores; it is only the suggested title, and the
                         // picker lets the user change it.
                         String fileName = String.format("aNag-%s.bak", aNag.ISODateFormat.format(new Date())).replace(":", "-").replace(" ", "_");

                         CheckBox includePasswords = dlg.findViewById(R.id.dlg_backup_incpass);
                         // Stored on the activity because the actual save happens later in
                         // onActivityResult, after the picker returns with a URI.
                         BackupRestoreQPlus.this.withPasswords = includePasswords.isChecked();

                         Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                         it.setType("application/x-trash");
                         it.addCategory(Intent.CATEGORY_OPENABLE);
                         it.putExtra(DocumentsContract.EXTRA_INITIAL_URI, aNag.app.getInitialUri());
                         it.putExtra(Intent.EXTRA_TITLE, fileName);

                         startActivityForResult(it, PICKFILE_FOR_BACKUP_RESULT_CODE);
                         // The dialog closes as soon as the picker starts; the backup continues in
                         // onActivityResult under PICKFILE_FOR_BACKUP_RESULT_CODE.
                         dlg.dismiss();
                     }
                 });
                 dlg.show();
             }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the directory tree branch is limited to Android 10 and later; the backup and
        // restore branches below run on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            if (requestCode == APP_REQUEST_ACTION_OPEN_DOCUMENT_TREE && resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                if (intent != null) {
                    uri = intent.getData();

                    int takeFlags = intent.getFlags();
                    // Only the read and write grant bits are kept from the returned flags, since
                    // takePersistableUriPermission accepts only those.
                    takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    Log.i(TAG, uri.toString());

                    DocumentFile documentFile = DocumentFile.fromTreeUri(this, uri);
                    documentFile.listFiles();
                }
            }
        }

        if (requestCode == PICKFILE_FOR_BACKUP_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri uri = intent.getData();
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);

                    // The stream opened on the picked document is written by save; the negated
                    // flag means a ticked "include passwords" box passes false. A successful
                    // backup shows no message.
                    PreferenceSerializer.ActionResult result = PreferenceSerializer.save(prefs, outputStream, !this.withPasswords, this);
                    if (!result.allGood) {
                        if (result.exception != null) {
                            ShowDialog("Error", "Error while performing backup.\n" + result.exception.toString());
                        } else {
                            ShowDialog("Error", "Error while performing backup.");
                        }
                    }
                } catch (FileNotFoundException e) {
                    // Raised when the resolver cannot open the picked URI for writing; its text is
                    // shown as the error.
                    ShowDialog("Error", e.toString());
                }
            }
        }
        if (requestCode == PICKFILE_FOR_RESTORE_RESULT_CODE) {
            // A cancelled picker or a result without an intent does nothing, so handleRestore
            // always receives the intent's data URI.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                this.handleRestore(intent.getData());
            }
        }
    }
    /**
     * Each call opens a new stream on the URI, read with the platform default charset;
     * requireNonNull turns a null stream from the resolver into a NullPointerException instead of
     * returning a reader.
     */
    private BufferedReader getReaderFromUri(Uri uri) throws FileNotFoundException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        return new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)));
    }

    /**
     * Reuses the restore dialog layout; the URI is captured by every button handler, and each
     * handler opens its own reader, so any button can be pressed more than once.
     */
    private void handleRestore(final Uri uri) {
        final AppCompatDialog dlg = new AppCompatDialog(this);
        dlg.setContentView(R.layout.dialog_restore);
        dlg.setTitle("Restore");
        Button btn = dlg.findViewById(R.id.dlg_restore_check);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Check reads the backup through a fresh reader and writes nothing; the dialog
                    // stays open for a following restore.
                    PreferenceSerializer.ActionResult result = PreferenceSerializer.check(prefs, getReaderFromUri(uri), BackupRestoreQPlus.this);
                    if (result.allGood) {
                        BackupRestoreQPlus.this.ShowDialog("Valid", "This backup is restorable");
                    } else {
                        // Assumes a failed check always carries an exception; with none, building
                        // the message would throw.
                        // A damaged line gives no exception, only the failed result
                        BackupRestoreQPlus.this.ShowDialog("Error", "This backup is NOT restorable" + (result.exception == null ? "" : "\n" + result.exception));
                    }
                } catch (FileNotFoundException e) {
                    // Raised by getReaderFromUri when the document cannot be opened for reading.
                    BackupRestoreQPlus.this.ShowDialog("Error", "This backup is NOT restorable\n" + e.toString());
                }
            }
        });

        btn = dlg.findViewById(R.id.dlg_restore_restore);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Plain restore with one true flag; the flush variant below adds a second
                    // true.
                    PreferenceSerializer.ActionResult result = PreferenceSerializer.restore(prefs, getReaderFromUri(uri), true, BackupRestoreQPlus.this);
                    if (result.allGood) {
                        BackupRestoreQPlus.this.ShowDialog("Success", "Backup as been restored");
                    } else {
                        BackupRestoreQPlus.this.ShowDialog("Error", "Error while restoring backup.");
                    }
                } catch (FileNotFoundException e) {
                    BackupRestoreQPlus.this.ShowDialog("Error", "Error while restoring backup.\n" + e.toString());
                }
                dlg.dismiss();
            }
        });

        btn = dlg.findViewById(R.id.dlg_restore_flushnrestore);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The file is checked before anything is flushed; a failed check aborts and
                    // restore is never called.
                    PreferenceSerializer.ActionResult result = PreferenceSerializer.check(prefs, getReaderFromUri(uri), BackupRestoreQPlus.this);
                    if (result.allGood) {
                        // Check has already read through the first reader, so a second one is
                        // opened on the same URI for the restore.
                        result = PreferenceSerializer.restore(prefs, getReaderFromUri(uri), true, true, BackupRestoreQPlus.this);
                        if (result.allGood) {
                            BackupRestoreQPlus.this.ShowDialog("Success", "Backup as been restored");
                        } else {
                            BackupRestoreQPlus.this.ShowDialog("Error", "Error while restoring backup.");
                        }
                    } else {
                        BackupRestoreQPlus.this.ShowDialog("Error", "Backup looks invalid, flush and restoration aborted.");
                    }
                } catch (FileNotFoundException e) {
                    BackupRestoreQPlus.this.ShowDialog("Error", "Error while restoring backup.\n" + e.toString());
                }
                dlg.dismiss();
            }
        });

        btn = dlg.findViewById(R.id.dlg_restore_delete);
        // The delete button from the shared layout is hidden; this activity removes no files.
        btn.setVisibility(View.GONE);

        btn = dlg.findViewById(R.id.dlg_restore_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    @Override
    public void onResume() {
        // Unlike the directory version there is no list to reload; super.onResume still binds the
        // update service.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Same one-button alert as the directory version; any exception from show is dropped and the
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
