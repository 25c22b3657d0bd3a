/*
 * Runs the whole app against a local MonitoringServer. One instance of each type is written to the
 * preferences first. The main screen is then launched and waited on for its first update. Its list
 * rows are printed as text, and the window is drawn to a PNG.
 */
package info.jaltedex.damien.android.aNag;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.monitoring.MonitoringServer;

/**
 * The start command (README): starts the monitoring stand-in with its sample model, configures
 * one instance of each type on it, launches the app as Android would, prints what the main screen
 * shows and writes target/main-screen.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MonitoringServer server = StandIn.start(StandIn.SAMPLE_MODEL);
		String url = server.url();
		System.out.println("== monitoring stand-in at " + url + " with " + StandIn.SAMPLE_MODEL);
		// Each type gets its own path on the same server, so each instance reaches its own part of
		// it.
		StandIn.configure("1 Nagios", Consts.InstanceType.ICINGA_NAGIOS_HTML, url + "/nagios/cgi-bin/", "admin", "secret");
		StandIn.configure("2 Icinga", Consts.InstanceType.ICINGA_1_6_JSON, url + "/icinga/cgi-bin/", "admin", "secret");
		StandIn.configure("3 Opsview", Consts.InstanceType.OPSVIEW, url + "/ops/cgi-bin/", "admin", "secret");
		StandIn.configure("4 EyesOfNetwork", Consts.InstanceType.EYESOFNETWORK, url + "/eon/nagios/cgi-bin/", "admin", "secret");
		StandIn.configure("5 Thruk", Consts.InstanceType.THRUK, url + "/thruk/cgi-bin/", "admin", "secret");
		StandIn.configure("6 Icinga2", Consts.InstanceType.ICINGA2API, url + "/", "admin", "secret");

		// awaitUpdate lets the first update finish, so the rows printed below hold the results of
		// that update.
		Activity main = AppHost.launch().get();
		AppHost.awaitUpdate();

		System.out.println("== " + main.getClass().getSimpleName() + ": " + main.getTitle());
		ListView list = main.findViewById(R.id.simplelistview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for every position.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(describe(row).trim());
		}

		// The decor view is the window's root, so the drawing covers everything the screen shows.
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to target/main-screen.png");
		server.stop();
	}

	/**
	 * Walks the view tree depth first and joins the text of every TextView, with newlines
	 * flattened and each text followed by " | "; other leaf views add nothing. A row holding
	 * TextViews "web01" and "UP" gives "web01 | UP | ", which the caller trims to "web01 | UP |".
	 */
	private static String describe(View view) {
		if (view instanceof android.widget.TextView)
			return ((android.widget.TextView) view).getText().toString().replace('\n', ' ') + " | ";
		StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				text.append(describe(((android.view.ViewGroup) view).getChildAt(i)));
		return text.toString();
	}
}
