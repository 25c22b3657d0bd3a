/*
 * Opens the instance detail, web browser, downtime form, PnP graph and host detail screens after
 * launching the app against a MonitoringServer started from StandIn.SAMPLE_MODEL. launch()
 * configures each given name as an ICINGA_NAGIOS_HTML instance pointing at the same server, then
 * launches Main and waits for the first update. open() builds and sets up a screen whose string
 * extras are given as key, value pairs. Each test then presses buttons or menu items and checks
 * either the Intent the screen started, through Robolectric's shadow, or what reached the server's
 * model and request log.
 */
package info.jaltedex.damien.android.aNag.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.R;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.helpers.monitoring.Host;
import standin.monitoring.Model;
import standin.monitoring.MonitoringServer;

/** Instance screen, downtime form, PnP graph, in-app browser, connect to a host. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	private MonitoringServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * With no names given, no instance is configured.
	 */
	private void launch(String... instances) throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		for (String name : instances)
			StandIn.configure(name, InstanceType.ICINGA_NAGIOS_HTML, server.url() + "/nagios/cgi-bin/", "admin", "secret");
		AppHost.launch();
		AppHost.awaitUpdate();
	}

	/**
	 * extras must alternate key and value; an odd count throws ArrayIndexOutOfBoundsException when
	 * reading the last key's value.
	 */
	private static <T extends Activity> T open(Class<T> screen, String... extras) {
		Intent intent = new Intent(AppHost.app(), screen);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void instanceScreen() throws Exception {
		launch("mon", "other");
		DetailInstance screen = open(DetailInstance.class, "instancename", "mon");
		ListView hosts = screen.findViewById(R.id.instancedetail_listview_list);
		// db stays -1 if db01 is not in the list.
		int db = -1;
		for (int i = 0; i < hosts.getAdapter().getCount(); i++)
			if (hosts.getAdapter().getItem(i) instanceof Host && ((Host) hosts.getAdapter().getItem(i)).hostname.equals("db01"))
				db = i;
		shadowOf(hosts).performItemClick(db);
		Intent host = shadowOf(screen).getNextStartedActivity();
		assertEquals(DetailHost.class.getName(), host.getComponent().getClassName());
		assertEquals("db01", host.getStringExtra("hostname"));

		((AppCompatActivity) screen).getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(hosts).performItemClick(db);
		assertEquals("other", shadowOf(screen).getNextStartedActivity().getStringExtra("instancename"));

		AppHost.menu(screen, R.id.online_hosts);
		Intent web = shadowOf(screen).getNextStartedActivity();
		// The online hosts menu opens the instance's status page for all host groups and carries
		// the password as an extra.
		assertEquals(server.url() + "/nagios/cgi-bin/status.cgi?hostgroup=all&style=hostdetail", web.getDataString());
		assertEquals("secret", web.getStringExtra("password"));
		AppHost.menu(screen, R.id.inapp_downtimes);
		assertEquals(ListDowntimes.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void browserLoadsThePageWithTheCredentials() throws Exception {
		launch("mon");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/nagios/cgi-bin/extinfo.cgi?type=6"))
				.putExtra("username", "admin").putExtra("password", "secret").putExtra("title", "Downtimes");
		// Limiting the VIEW intent to the app's own package checks that it resolves to WebBrowser.
		assertEquals(WebBrowser.class.getName(), AppHost.app().getPackageManager().resolveActivity(intent.setPackage(AppHost.app().getPackageName()), 0).activityInfo.name);
		WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, intent).setup().get();
		WebView view = browser.findViewById(R.id.wv_webview);
		assertEquals(server.url() + "/nagios/cgi-bin/extinfo.cgi?type=6", shadowOf(view).getLastLoadedUrl());
		final String[] given = new String[2];
		// Calls the page client's auth callback with a handler that records what it receives,
		// which must be the username and password extras.
		shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				given[0] = username;
				given[1] = password;
			}
		}, "localhost", "Nagios Access");
		assertEquals("admin", given[0]);
		assertEquals("secret", given[1]);

		// left for another app and back: the page is still there, and back closes it
		ActivityController<WebBrowser> again = Robolectric.buildActivity(WebBrowser.class, intent).setup();
		again.pause().stop().restart().start().resume();
		// onKeyDown returns true for back, meaning the key was handled, and the activity is then
		// finishing.
		assertTrue(again.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void downtimeIsScheduledFixedAndFlexible() throws Exception {
		launch("mon");
		ActivityController<Downtime> controller = Robolectric.buildActivity(Downtime.class, new Intent(AppHost.app(), Downtime.class)
				.putExtra("instance", "mon").putExtra("host", "web01").putExtra("service", "Load")).setup();
		Downtime form = controller.get();
		// Waits until the triggered-by row is shown before typing.
		AppHost.waitUntil(() -> form.findViewById(R.id.ll_triggeredby).getVisibility() == android.view.View.VISIBLE);
		// the comment typed stays when the user comes back from another app
		((android.widget.EditText) form.findViewById(R.id.ed_comment)).setText("upgrade");
		controller.pause().stop().restart().start().resume();
		AppHost.idleMain();
		form.findViewById(R.id.schedule).performClick();
		assertEquals("Success", AppHost.resultTitle());
		// The newest downtime is read from the end of the model's list.
		Model.Downtime fixed = server.model.downtimes.get(server.model.downtimes.size() - 1);
		assertEquals("Load", fixed.service);
		assertEquals("upgrade", fixed.comment);
		assertTrue(fixed.fixed);

		// Without a service extra the form is for the host. It is ready once the child hosts row
		// is shown.
		Downtime hostForm = open(Downtime.class, "instance", "mon", "host", "web01");
		AppHost.waitUntil(() -> hostForm.findViewById(R.id.ll_childhosts).getVisibility() == android.view.View.VISIBLE);
		((Spinner) hostForm.findViewById(R.id.spinner_dttype)).setSelection(1);
		((android.widget.EditText) hostForm.findViewById(R.id.ed_h)).setText("1");
		((android.widget.EditText) hostForm.findViewById(R.id.ed_m)).setText("30");
		((Spinner) hostForm.findViewById(R.id.spinner_triggeredby)).setSelection(1);
		// Hours 1 and minutes 30 give a flexible duration of 3600 + 1800 = 5400 seconds in the
		// model. Entry 1 of the triggered-by spinner ties to the model's first downtime.
		AppHost.fillAndPressIn(hostForm, R.id.ed_comment, "maybe", R.id.schedule);
		assertEquals("Success", AppHost.resultTitle());
		Model.Downtime flexible = server.model.downtimes.get(server.model.downtimes.size() - 1);
		assertEquals(null, flexible.service);
		assertEquals(5400, flexible.duration);
		assertEquals(server.model.downtimes.get(0).id, flexible.triggeredBy);
	}

	@Test
	public void pnpGraphIsFetched() throws Exception {
		launch("mon");
		PnPGraphs graph = open(PnPGraphs.class, "instance", "mon", "host", "web01", "service", "Load");
		ImageView image = graph.findViewById(R.id.iv_pnpgraph);
		// Waits for the image, then checks its bitmap width and that a PnP image request went out
		// for host web01, service Load.
		AppHost.waitUntil(() -> image.getDrawable() != null);
		assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /pnp4nagios/index.php/image?host=web01&srv=Load")));
	}

	@Test
	public void connectToAHostOpensItsUrl() throws Exception {
		launch("mon");
		DetailHost screen = open(DetailHost.class, "instancename", "mon", "hostname", "web01");
		AppHost.menu(screen, R.id.connect_to);
		// Waits for the connect dialog, types the user "ops" and connects. The started VIEW intent
		// is an ssh URI with that user, the host's address and port 22.
		AppHost.waitUntil(() -> AppHost.dialog().findViewById(R.id.btn_connect) != null);
		AppHost.fillAndPress(R.id.et_username, "ops", R.id.btn_connect);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().startsWith("ssh://ops@127.0.0.1:22/"));
	}
}
