package info.jaltedex.damien.helpers.http;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.util.EntityUtils;

/**
 * Gives the body of a response as text, gunzipping it when the server sent it compressed.
 * A strict handler refuses error statuses (400 and up); the default one refuses only a failed
 * authentication (401) and hands every other body back, so the callers can read the monitoring
 * software's own error page.
 */
public class CompressedResponseHandler implements ResponseHandler<String> {
	/**
	 * Set again by every handleResponse call, so it describes only the last response.
	 */
	public boolean wasCompressed = false;
	private final boolean strict;

	public CompressedResponseHandler() {
		this(false);
	}

	public CompressedResponseHandler(boolean strict) {
		this.strict = strict;
	}

	@Override
	public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		StatusLine status = response.getStatusLine();
		HttpEntity entity = response.getEntity();
		// The body is consumed before the throw, so the connection is released for the next
		// request.
		if (status.getStatusCode() == 401 || (strict && status.getStatusCode() >= 400)) {
			EntityUtils.consume(entity);
			throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
		}
		// A response without a body, such as a 204, gives null.
		if (entity == null)
			return null;

		// The entity's encoding is read first, then the response header.
		Header encoding = entity.getContentEncoding();
		if (encoding == null)
			encoding = response.getFirstHeader("Content-Encoding");
		wasCompressed = encoding != null && "gzip".equalsIgnoreCase(encoding.getValue());
		if (wasCompressed)
			return gzipEntityToString(entity);
		return textEntityToString(entity);
	}

	protected String textEntityToString(HttpEntity entity) throws org.apache.http.ParseException, IOException, IllegalStateException {
		return EntityUtils.toString(entity);
	}

	protected String gzipEntityToString(HttpEntity entity) throws IllegalStateException, IOException {
		// Same charset rule as the plain text: the response's, else ISO-8859-1
		return EntityUtils.toString(new GzipDecompressingEntity(entity));
	}
}
