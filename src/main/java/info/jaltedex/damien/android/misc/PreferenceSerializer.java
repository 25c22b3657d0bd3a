/*
 * Saves and restores SharedPreferences as a text file in an "aNag" folder on external storage.
 * Each line is a type letter (b, i or s), the Base64 key, a colon and the value; string values are
 * Base64 too. The file-name overloads open the file and hand the stream or reader to the overload
 * that does the work. restore fills an Editor and commits only on request, which lets check parse
 * a file without changing anything. Results come back as ActionResult rather than thrown
 * exceptions.
 */
package info.jaltedex.damien.android.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import net.iharder.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

public class PreferenceSerializer {

    /**
     * allGood false means at least one problem occurred. exception holds the last error and may
     * stay null, for example when restore only skipped malformed lines.
     */
    public static class ActionResult {
        public boolean allGood = false;
        public Exception exception = null;
        public ActionResult(boolean allGood, Exception e) {
            this.allGood = allGood;
            exception = e;
        }
    }


    public static ActionResult save(SharedPreferences prefs, String filename, Context ctx) {
        return save(prefs, filename, false, ctx);
    }

    public static File getaNagDirectory(Context ctx) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "aNag");
    }

    public static ActionResult save(SharedPreferences prefs, String filename, boolean excludePasswords, Context ctx) {
        ActionResult ret = new ActionResult(true, null);
        File f  = getaNagDirectory(ctx);
        if(!f.isDirectory()) {
            // mkdir creates just the final folder, so the storage root must already exist.
            if(!f.mkdir()) {
                ret.allGood = false;
                ret.exception = new Exception("Failed to create directory");
            }
        }

        f = new File(f, filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
            return new ActionResult(false, e);
        }
        // The stream overload writes every entry and then closes out.
        return save(prefs, out, excludePasswords, ctx);
    }

    public static ActionResult save(SharedPreferences prefs, OutputStream out, boolean excludePasswords, Context ctx) {
        byte[] ar = null;
        ActionResult ret = new ActionResult(true, null);
        Map<String,?> map = prefs.getAll();
        for(Map.Entry<String,?> entry: map.entrySet()) {
            // The key is encoded in Base64, whose alphabet has no colon or newline, so no key can
            // break the line format.
            String encodedkey = Base64.encodeBytes(entry.getKey().getBytes());
            // With excludePasswords set, keys shaped like "Server__<x>__password" are left out of
            // the file.
            if(excludePasswords && entry.getKey().startsWith("Server__") && entry.getKey().endsWith("__password"))
                continue;

            // Exact class checks: Long, Float and string-set values are not written.
            if(entry.getValue().getClass() == Boolean.class) {
                // Example: key "a" set to true is written as "bYQ==:1".
                ar = String.format("b%s:%s\n", encodedkey, ((Boolean)entry.getValue()) ? "1" : "0").getBytes();
            }
            else if(entry.getValue().getClass() == Integer.class) {
                // Integers are written in plain decimal, for example "i<key>:42".
                ar = String.format("i%s:%d\n", encodedkey, ((Integer)entry.getValue())).getBytes();
            }
            else if(entry.getValue().getClass() == String.class) {
                // String values are Base64 encoded so that embedded newlines or colons survive.
                ar = String.format("s%s:%s\n", encodedkey, Base64.encodeBytes(((String)entry.getValue()).getBytes())).getBytes();
            }
            else // restore reads only these three types
                continue;
            try {
                out.write(ar);
            }
            catch(IOException e) {
                e.printStackTrace();
                // A write error is recorded, and the remaining entries are still tried.
                ret.allGood = false;
                ret.exception = e;
            }
        }
        if(out != null)
            try {out.close(); } catch(IOException e) {e.printStackTrace(); ret.exception = e; }
        return ret;
    }

    // Defaults to clear = false, commit = false
    public static ActionResult restore(SharedPreferences prefs, String filename, Context ctx) {
        return restore(prefs, filename, false, false, ctx);
    }

    // Defaults to clear = false
    public static ActionResult restore(SharedPreferences prefs, String filename, boolean commit, Context ctx) {
        return restore(prefs, filename, commit, false, ctx);
    }

    // Defaults to clear = false
    public static ActionResult restore(SharedPreferences prefs, BufferedReader br, boolean commit, Context ctx) {
        return restore(prefs, br, commit, false, ctx);
    }

    public static ActionResult restore(SharedPreferences prefs, String filename, boolean commit, boolean clear, Context ctx) {
        File f  = getaNagDirectory(ctx);
        // Fails early, with a generic exception, when the folder is missing or unreadable.
        if(!f.exists() || !f.isDirectory() || !f.canRead())
            return new ActionResult(false, new Exception("Unable to open nor read file"));

        f = new File(f, filename);
        FileReader fr;
        try {
            fr = new FileReader(f);
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
            return new ActionResult(false, e);
        }
        return restore(prefs, new BufferedReader(fr), commit, clear, ctx);
    }

    public static ActionResult restore(SharedPreferences prefs, BufferedReader br, boolean commit, boolean clear, Context ctx) {
        ActionResult ret = new ActionResult(true, null);
        String line = null, keys = null, vals = null, type = null;
        SharedPreferences.Editor edit = prefs.edit();

        if(clear)
            edit.clear();

        try {
            while((line = br.readLine()) != null) {
                // Lines look like <type><base64 key>:<value>
                if(line.length() <2 || !line.contains(":")) {
                    ret.allGood = false;
                    continue;
                }
                type = line.substring(0, 1);
                // The key ends at the first colon; the value is the rest of the line and may
                // contain more colons.
                keys = line.substring(1, line.indexOf(':'));
                vals = line.substring(line.indexOf(':') +1);

                keys = new String(Base64.decode(keys));

                // Lines with an unknown type letter are ignored without affecting allGood. A
                // non-numeric "i" value throws NumberFormatException out of this method.
                if("b".equals(type))
                    edit.putBoolean(keys, vals.equals("1"));
                else if("i".equals(type))
                    edit.putInt(keys, Integer.parseInt(vals));
                else if("s".equals(type))
                    edit.putString(keys, new String(Base64.decode(vals.getBytes())));
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            ret = new ActionResult(false, e);
        }
        finally {
            // The reader is closed on every path.
            if(br != null)
                try {br.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        // Nothing is committed when reading failed
        if(commit && ret.exception == null)
            edit.commit();
        return ret;
    }

    // Checks whether a file can be restored or not
    public static ActionResult check(SharedPreferences prefs, String filename, Context ctx) {
        try {
            // Runs a full restore with commit false, so the file is parsed but the stored
            // preferences stay as they were. Unchecked errors such as a bad int value become a
            // failed result.
            return restore(prefs, filename, false, ctx);
        }
        catch(Exception e) {
            return new ActionResult(false, e);
        }
    }

    // Checks whether a file can be restored or not
    public static ActionResult check(SharedPreferences prefs, BufferedReader br, Context ctx) {
        try {
            return restore(prefs, br, false, ctx);
        }
        catch(Exception e) {
            return new ActionResult(false, e);
        }
    }

    /**
     * Returns null on success, otherwise a message for the user.
     */
    public static String remove(String filename, Context ctx) {
        try {
            File f  = getaNagDirectory(ctx);
            f = new File(f, filename);

            if(!f.exists() || !f.isFile())
                return "File doesn't exists";

            if(!f.delete())
                return "Unable to delete file";
            return null;
        }
        catch(Exception e) {
            e.printStackTrace();
            return String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Lists every entry in the folder, subfolders included, sorted without regard to case. It
     * returns an empty array when the folder is missing or cannot be listed.
     */
    public static String[] getRestorableFilenames(Context ctx) {
        String[] ret = null;
        try {
            File f  = getaNagDirectory(ctx);
            ret = f.list();
            if(ret == null)
                ret = new String[0];
        }
        catch(Exception e) {
            ret = new String[0];
        }
        Arrays.sort(ret, String.CASE_INSENSITIVE_ORDER);
        return ret;
    }
}
