package info.jaltedex.damien.android.misc;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a Jackson streaming parser's tokens into org.json JSONObject and JSONArray trees. The
 * two methods recurse into each other for nested containers. Each one returns with the parser on
 * the closing token of its own container, so the caller's next nextToken moves past that
 * container.
 */
public class JSONTools {

	public static JSONObject deserializeJSONObject(JsonParser jp) throws IOException, JsonProcessingException {
		JSONObject obj = new JSONObject();
		JsonToken t = jp.getCurrentToken();
		// The caller may hand over a parser sitting on START_OBJECT or already on the first field
		// name.
		if (t == JsonToken.START_OBJECT)
			t = jp.nextToken();
		// Stops at the first token that is not a field name, normally END_OBJECT, and leaves the
		// parser on it.
		for (; t == JsonToken.FIELD_NAME; t = jp.nextToken()) {
			String key = jp.getCurrentName();
			// Moves from the field name to its value token.
			t = jp.nextToken();
			try {
				switch (t) {
				case START_OBJECT:
					obj.put(key,
							deserializeJSONObject(jp));
					break;
				case START_ARRAY:
					obj.put(key,
							deserializeJSONArray(jp));
					break;
				case VALUE_STRING:
					obj.put(key, jp.getText());
					break;
				case VALUE_NUMBER_INT:
					// Keeps whatever Number subclass Jackson produced for the value.
					obj.put(key, jp.getNumberValue());
					break;
				case VALUE_NUMBER_FLOAT:
					obj.put(key, jp.getNumberValue());
					break;
				case VALUE_TRUE:
					obj.put(key, Boolean.TRUE);
					break;
				case VALUE_FALSE:
					obj.put(key, Boolean.FALSE);
					break;
				case VALUE_NULL:
					// Stored as the JSONObject.NULL sentinel, because org.json's put with a Java
					// null removes the key instead.
					obj.put(key, JSONObject.NULL);
					break;
				case VALUE_EMBEDDED_OBJECT:
					obj.put(key, jp.getEmbeddedObject());
					break;
				default:
					// Reached for tokens such as END_ARRAY or END_OBJECT where a value was
					// expected.
					throw new JsonParseException("Urecognized or unsupported JsonToken type: " + t, jp.getCurrentLocation());
				}
			} catch (JSONException je) {
				// org.json rejections, such as a non-finite number, are rethrown as parse errors
				// carrying the parser location.
				throw new JsonParseException("Failed to construct JSONObject: " + je.getMessage(), jp.getCurrentLocation());
			}
		}
		return obj;
	}

	public static JSONArray deserializeJSONArray(JsonParser jp) throws IOException, JsonProcessingException {
		JSONArray arr = new JSONArray();
		// The first nextToken steps past START_ARRAY, so the parser must be sitting on it. An
		// empty array returns at once.
		for (JsonToken t = jp.nextToken(); t != JsonToken.END_ARRAY; t = jp.nextToken()) {
			switch (t) {
			case START_OBJECT:
				// Nested objects are read until their END_OBJECT, then the loop advances past it.
				arr.put(deserializeJSONObject(jp));
				break;
			case START_ARRAY:
				arr.put(deserializeJSONArray(jp));
				break;
			case VALUE_STRING:
				arr.put(jp.getText());
				break;
			case VALUE_NUMBER_INT:
				arr.put(jp.getNumberValue());
				break;
			case VALUE_NUMBER_FLOAT:
				arr.put(jp.getNumberValue());
				break;
			case VALUE_TRUE:
				arr.put(Boolean.TRUE);
				break;
			case VALUE_FALSE:
				arr.put(Boolean.FALSE);
				break;
			case VALUE_NULL:
				arr.put(JSONObject.NULL);
				break;
			case VALUE_EMBEDDED_OBJECT:
				arr.put(jp.getEmbeddedObject());
				break;
			default:
				throw new JsonParseException("Unrecognized or unsupported JsonToken type: " + t, jp.getCurrentLocation());
			}
		}
		return arr;
	}
}
