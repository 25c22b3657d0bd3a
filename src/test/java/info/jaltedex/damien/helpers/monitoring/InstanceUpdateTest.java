package info.jaltedex.damien.helpers.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import info.jaltedex.damien.android.aNag.AppHost;
import info.jaltedex.damien.android.aNag.Consts.InstanceType;
import info.jaltedex.damien.android.aNag.StandIn;
import info.jaltedex.damien.android.aNag.services.UpdateService;
import standin.monitoring.MonitoringServer;

/**
 * An instance of each type, configured in the settings, is updated by the service from the
 * stand-in's sample model.
 */
@RunWith(RobolectricTestRunner.class)
public class InstanceUpdateTest {
	private MonitoringServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	private Instance update(InstanceType type, String path) throws Exception {
		server = StandIn.start(StandIn.SAMPLE_MODEL);
		StandIn.configure("mon", type, server.url() + path, "admin", "secret");
		AppHost.launch();
		AppHost.awaitUpdate();
		Instance instance = UpdateService.getInstanceByName("mon");
		assertTrue(instance.lastFailedMessage, instance.lastUpdateStatus);
		return instance;
	}

	/** The sample model: a down host, and problem services with their flags. */
	private static void assertSampleModel(Instance instance) {
		assertEquals(3, instance.getHosts().size());
		assertEquals(2, instance.getHostByName("db01").state);
		Host web = instance.getHostByName("web01");
		assertEquals(0, web.state);
		Service http = web.getServiceByName("HTTP");
		assertEquals("WARNING", http.status);
		assertTrue(http.ack);
		assertEquals("HTTP WARNING: slow answer (2.1 s)", http.message);
		assertEquals("CRITICAL", web.getServiceByName("Load").status);
		Host backup = instance.getHostByName("backup01");
		Service backupJob = backup.getServiceByName("Backup");
		assertTrue(backupJob.sched);
		assertTrue(backupJob.isFlapping);
		assertTrue(backup.getServiceByName("Swap").notifdisabled);
		assertEquals(1, instance.hostCounter[2]);
		assertEquals(2, instance.serviceCounter[2]);
		assertEquals(2, instance.serviceCounter[1]);
		assertEquals(1, instance.serviceCounter[3]);
		// the totals behind the widgets
		assertEquals(2, instance.fhServiceWarning);
		assertEquals(2, instance.fhServiceCritical);
		assertEquals(1, instance.fhServiceUnknown);
	}

	@Test
	public void nagiosHtml() throws Exception {
		Instance instance = update(InstanceType.ICINGA_NAGIOS_HTML, "/nagios/cgi-bin/");
		assertSampleModel(instance);
		// Only this type is checked for the overall totals: 3 hosts and 6 services.
		assertEquals(3, instance.fhHostTotal);
		assertEquals(6, instance.fhServiceTotal);
	}

	@Test
	public void icingaJson() throws Exception {
		assertSampleModel(update(InstanceType.ICINGA_1_6_JSON, "/icinga/cgi-bin/"));
		// The ICINGA_1_6_JSON type must request status.cgi with jsonoutput.
		assertTrue(server.requests.stream().anyMatch(r -> r.contains("status.cgi") && r.contains("jsonoutput")));
	}

	@Test
	public void opsviewFormLogin() throws Exception {
		assertSampleModel(update(InstanceType.OPSVIEW, "/ops/cgi-bin/"));
		// The OPSVIEW type must have posted its login form to /ops/login.
		assertTrue(server.requests.contains("POST /ops/login"));
	}

	@Test
	public void eyesOfNetworkLogin() throws Exception {
		assertSampleModel(update(InstanceType.EYESOFNETWORK, "/eon/nagios/cgi-bin/"));
		// The EYESOFNETWORK type must have posted to /login.php.
		assertTrue(server.requests.contains("POST /login.php"));
	}

	@Test
	public void thruk() throws Exception {
		assertSampleModel(update(InstanceType.THRUK, "/thruk/cgi-bin/"));
		// The THRUK type must have posted to its login.cgi.
		assertTrue(server.requests.contains("POST /thruk/cgi-bin/login.cgi"));
	}

	@Test
	public void icinga2Api() throws Exception {
		Instance instance = update(InstanceType.ICINGA2API, "/");
		assertSampleModel(instance);
		// The ICINGA2API type must read services from the v1 objects API.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /v1/objects/services")));
		// the action URL, asked for, points at the PnP graphs
		assertTrue(instance.getHostByName("web01").getServiceByName("Load").hasPNP);
	}

	@Test
	public void icinga2DowntimeOfAServiceShownUnderAnotherName() throws Exception {
		// The service's name, backup, differs from its display name, Nightly backup, and the
		// downtime refers to the name. The app lists the service by its display name, so sched
		// being true shows that the downtime was matched across the two names.
		server = StandIn.startWith("user name=admin password=secret\nhost name=nas state=UP\n"
				+ "service host=nas name=backup display=\"Nightly backup\" state=CRITICAL\n"
				+ "downtime host=nas service=backup author=admin comment=x start=-60 end=3600\n");
		StandIn.configure("mon", InstanceType.ICINGA2API, server.url() + "/", "admin", "secret");
		AppHost.launch();
		AppHost.awaitUpdate();
		assertTrue(UpdateService.getInstanceByName("mon").getHostByName("nas").getServiceByName("Nightly backup").sched);
	}
}
