/*
 * Shows a monitoring graph image for one host or service of an instance. onCreate reads the
 * instance name, host and service from the intent extras and closes the activity if any is
 * missing. It then starts AsyncImageFetcher with a URL-encoded query string. The fetcher downloads
 * and decodes the image on a background thread and stores its size and any failure in activity
 * fields. onPostExecute reads those fields on the UI thread to size the view, show the error and
 * set the image. The button opens the same query in a browser.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import info.jaltedex.damien.helpers.monitoring.Instance;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PnPGraphs extends BaseActivity {
	private static String TAG = PnPGraphs.class.getCanonicalName();
	
	private ImageView graphview = null;
	private AsyncImageFetcher aif = null;
	/**
	 * Pixel size of the last decoded bitmap, written by the background task; zero means no image
	 * yet, and both height-setting paths skip on zero.
	 */
	private int imageWidth = 0, imageHeight = 0;
	private TextView errorBox = null;
	/**
	 * Set by doInBackground on any failure and read by onPostExecute to fill errorBox.
	 */
	private Throwable error = null;
	private Button openWeb = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_pnpgraph);
		this.applyInsets(R.id.root_layout);
		
		// Without extras there is nothing to show, so the activity closes before any view is
		// touched.
		Bundle b = getIntent().getExtras();
		if(b == null) {
			this.finish();
			return;
		}
	
		Instance i = UpdateService.getInstanceByName(b.getString("instance"));
		final String pnphost = b.getString("host");
		final String pnpservice = b.getString("service");
		
		if(i == null || pnphost == null || pnpservice == null) {
			this.finish();
			return;
		}
		
		graphview = (ImageView) findViewById(R.id.iv_pnpgraph);
		errorBox = (TextView) findViewById(R.id.errorBox);
		openWeb = (Button) findViewById(R.id.OpenWebInterface);
		
		// Final copy so the anonymous click listener below can capture the instance.
		final Instance instance = i;
		
		// The service name "_HOST_" marks a host-level graph, so the title leaves out the service,
		// e.g. "prod - web01 graph".
		if(pnpservice.equals("_HOST_")) {
			setTitle(String.format("%s - %s graph", i.instancename, pnphost));
		} else {
			setTitle(String.format("%s - %s - %s graph", i.instancename, pnphost, pnpservice));
		}
		
		this.aif = new AsyncImageFetcher();
		// Example: host "web 01" and service "HTTP" give "host=web+01&srv=HTTP".
		this.aif.execute( new ImageFetcherArgs(i, String.format("host=%s&srv=%s", URLEncoder.encode(pnphost), URLEncoder.encode(pnpservice)) ));
		
		openWeb.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent("android.intent.action.VIEW");

				// Uses PNPBaseUrl as it stands, unlike the fetcher, which rewrites a trailing
				// "/graph".
				i.setData( Uri.parse(String.format("%s?host=%s&srv=%s", instance.PNPBaseUrl, URLEncoder.encode(pnphost), URLEncoder.encode(pnpservice)) ) );
				
				// startActivity throws when no app can handle the URI, for example when the base
				// URL is malformed; the toast reports that instead of crashing.
				try {
					startActivity(i);
				} catch(Exception e) {
					Toast.makeText(PnPGraphs.this, "Unable to start browser. please check Instance URL", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Dropping the drawable releases the view's bitmap reference; the try covers graphview
			// still being null when onCreate finished early.
			graphview.setImageDrawable( null );
		}catch(Exception e) {}
		System.gc();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// When the image size is known, the minimum height is recomputed from the new display
		// width.
		if( imageWidth != 0 && imageHeight != 0 ) {
			graphview.setMinimumHeight(getWindowManager().getDefaultDisplay().getWidth() / (imageWidth/imageHeight) );
		}
	}
	
    protected int getAdditionnalWindowFeature() {
    	return Window.FEATURE_PROGRESS;
    }
	
	/**
	 * Runs the download off the UI thread; the result is the image drawable, or null when any step
	 * failed.
	 */
	private class AsyncImageFetcher extends AsyncTask< ImageFetcherArgs, Integer, Drawable > {
		
		@Override
        protected Drawable doInBackground(ImageFetcherArgs... params) {
			ImageFetcherArgs ifa = params[0];
			HttpGet httpget;
			
			try {
				DefaultHttpClient http = ifa.instance.getDefaultHttpClient();
				
				// Example: base "/pnp/graph" with args "host=a&srv=b" becomes
				// "/pnp/image?host=a&srv=b&display=image".
				if( ifa.instance.PNPBaseUrl.endsWith("/graph") ) {
					// replace the trailing "/graph" with "/image"
					String basePnPImgUrl = ifa.instance.PNPBaseUrl.substring(0, ifa.instance.PNPBaseUrl.length() - 6) + "/image";
					
					String pnpRequestUrl = String.format("%s?%s&display=image", basePnPImgUrl, ifa.pnpargs);
					
					httpget = new HttpGet(pnpRequestUrl);
				} else {
					String pnpRequestUrl = String.format("%s?%s&display=image", ifa.instance.PNPBaseUrl, ifa.pnpargs);
					
					httpget = new HttpGet( pnpRequestUrl );
				}
				
				// The instance applies its own settings to the request before it is sent, and
				// localContext carries its HTTP context across calls.
				ifa.instance.fillHttpRequestBase(httpget);
				
				HttpResponse response = http.execute( httpget, ifa.instance.localContext );
				HttpEntity entity = response.getEntity();
				Bitmap bitmap = null;
				InputStream is = null;
				
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// The stream is wrapped for gunzipping only when the server declares gzip;
				// otherwise the raw body is decoded.
				if(contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					is = entity.getContent();
					is = new GZIPInputStream(is);
				} else {
					is = entity.getContent();
				}

				bitmap = BitmapFactory.decodeStream( is );

				if (entity != null) {
	                entity.consumeContent();
	                
	                try {
	                	is.close();
	                } catch(Exception e) {
	                	Log.d(TAG, "Error while closing input stream for PnP image");
	                }
				}
				
				// Written on the background thread and read later by onPostExecute on the UI
				// thread.
				imageWidth = bitmap.getWidth();
				imageHeight = bitmap.getHeight();
				
				return new BitmapDrawable(bitmap);
			} catch (ClientProtocolException e) {
				error = e;
				e.printStackTrace();
			} catch (IOException e) {
				error = e;
				e.printStackTrace();
			} catch (Exception e) {
				error = e;
				e.printStackTrace();
			} catch (Throwable e) {
				error = e;
				e.printStackTrace();
			}
			
			return null;
        }
		
        protected void onPostExecute(Drawable result) {
        	if( imageWidth != 0 && imageHeight != 0 ) {
        		// Keeps the view's aspect ratio at full display width, e.g. a 500x200 image on a
        		// 1080-pixel-wide display gives 1080*200/500 = 432.
        		graphview.setMinimumHeight(getWindowManager().getDefaultDisplay().getWidth() * imageHeight / imageWidth );
        	}
        	
	        	if(error != null) {
					// Shows the exception's simple class name in red followed by its message, e.g.
					// "Error UnknownHostException: ...".
					errorBox.setText(Html.fromHtml( String.format("<font color='red'>Error %s</font>: %s", error.getClass().getSimpleName().toString(), error.getMessage()) ));
					errorBox.setVisibility(TextView.VISIBLE);
				}

	        	// A null result after a failure leaves the view without an image.
	        	graphview.setImageDrawable(result);
        }
	}
	
	/**
	 * Bundles the instance and the already-encoded query so both pass as the single AsyncTask
	 * parameter.
	 */
	private class ImageFetcherArgs {
		public String pnpargs = null;
		public Instance instance = null;
		
		public ImageFetcherArgs(Instance instance, String pnpargs) {
			this.instance = instance;
			this.pnpargs = pnpargs;
		}
	}
}
