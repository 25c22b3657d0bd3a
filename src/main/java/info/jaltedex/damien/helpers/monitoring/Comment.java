/*
 * Holds one comment attached to a host, or to a service when service is non-null, and builds it
 * from four inputs: a regex Matcher over text, plain JSON, Thruk JSON and Icinga 2 API JSON. Each
 * factory starts from an empty Comment and fills its public fields directly. The JSON factories
 * catch JSONException, print it and still return the object with whatever fields were set before
 * the failing key.
 */
package info.jaltedex.damien.helpers.monitoring;

import android.util.Log;

import info.jaltedex.damien.android.aNag.aNag;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {

    private static String TAG = Comment.class.getName();

    public int id;
    public String host;
    public String service;
    public String entry_time;
    public String author;
    public String comment;
    public String persistent;
    public String type;
    public String expire;
    public String peer_key = null;
    // Icinga 2 API
    public String name;
    /**
     * Millisecond timestamps that only the Icinga 2 factory fills; the other factories leave them
     * at 0.
     */
    public long entry_tsms;
    public long expire_tsms;

    public Comment() {
    }

    /**
     * Reads groups 1 to 9 as host, service, entry time, author, text, id, persistent, type and
     * expiry, logging every group at debug level first.
     */
    public static Comment fromMatcher(Matcher m) {
        Comment comment = new Comment();

        for (int i = 1; i <= m.groupCount(); ++i) {
            Log.d(TAG, String.format("%d: %s", i, m.group(i)));
        }

        try {
            // If group 6 is not a number, or is null (parseInt throws NumberFormatException for
            // null too), the id is read from group 8; a second failure there is not caught.
            comment.id = Integer.parseInt(m.group(6));
        } catch (NumberFormatException e) {
            comment.id = Integer.parseInt(m.group(8));
        }
        comment.host = m.group(1);
        comment.service = m.group(2);
        comment.entry_time = m.group(3);
        comment.author = m.group(4);
        comment.comment = m.group(5);
        comment.persistent = m.group(7);
        comment.type = m.group(8);
        comment.expire = m.group(9);

        return comment;
    }

    public static Comment fromJSONObject(JSONObject json) {
        Comment comment = new Comment();
        try {
            comment.id = json.getInt("comment_id");
            comment.host = json.getString("host_name");
            if (json.has("service_description")) {
                comment.service = json.getString("service_description");
            } else {
                comment.service = null;
            }
            comment.entry_time = json.getString("entry_time");
            comment.author = json.getString("author");
            comment.comment = json.getString("comment");
            comment.persistent = json.getString("persistent");
            comment.type = json.getString("comment_type");
            comment.expire = json.getString("expires");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comment;
    }

    public static Comment fromThrukJSONObject(JSONObject json, ThrukInstance i) {
        Comment comment = new Comment();
        try {
            comment.id = json.getInt("id");
            String peer_key = json.getString("peer_key");
            // With fewer than two peer aliases the host name is used as is; otherwise it is
            // prefixed by the alias of the comment's peer key and a space.
            if (i.getPeerAliasCount() < 2)
                comment.host = json.getString("host_name");
            else
                comment.host = i.getPeerAlias(peer_key) + " " + json.getString("host_name");

            // An empty service_description is treated like a missing one, giving a host comment.
            if (json.has("service_description") && !"".equals(json.getString("service_description"))) {
                comment.service = json.getString("service_description");
            } else {
                comment.service = null;
            }
            // entry_time arrives in seconds; multiplying by 1000L in long avoids int overflow,
            // since about 1.7e9 seconds times 1000 is far above the int maximum of 2147483647.
            comment.entry_time = aNag.ISODateFormat.format(json.getInt("entry_time") * 1000L);
            comment.author = json.getString("author");
            comment.comment = json.getString("comment");
            comment.persistent = json.getString("persistent");
            comment.type = json.getString("type");
            comment.expire = json.getString("expire");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * parse JSON data from the API
     *
     * @param json JSON data from the API
     * @return the created Comment object
     */
    public static Comment fromIcinga2APIJSONObject(JSONObject json) {
        Comment comment = new Comment();
        try {
            comment.id = json.getInt("legacy_id");
            comment.name = json.getString("__name");
            comment.host = json.getString("host_name");
            // optString returns "" for a missing key, so an absent or empty service_name both give
            // a host comment.
            if (!"".equals(json.optString("service_name"))) {
                comment.service = json.getString("service_name");
            } else {
                comment.service = null;
            }
            // Seconds arrive as a double and are truncated to whole milliseconds; for example
            // 12.3456 seconds becomes 12345 ms.
            comment.entry_tsms = (long) (json.getDouble("entry_time") * 1000);
            comment.entry_time = aNag.ISODateFormat.format(comment.entry_tsms);
            comment.author = json.getString("author");
            comment.comment = json.getString("text");
            comment.expire_tsms = (long) (json.getDouble("entry_time") * 1000);
            comment.expire = aNag.ISODateFormat.format(comment.expire_tsms);
            comment.type = json.getString("entry_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return comment;

    }

    @Override
    public String toString() {
        // super.toString() adds the class name and identity hash, so two comments with the same
        // id, host and service can still be told apart in logs.
        return String.format("[%s: %s '%s' '%s']", super.toString(), id, host, service);
    }
}
