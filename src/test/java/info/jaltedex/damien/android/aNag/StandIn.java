package info.jaltedex.damien.android.aNag;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.StringReader;

import standin.monitoring.Model;
import standin.monitoring.MonitoringServer;

/**
 * Starts the monitoring stand-in and configures instances the way the instance screen stores them.
 */
public final class StandIn {
	public static final String SAMPLE_MODEL = "stubs/standin/monitoring/sample-model.txt";

	private StandIn() {
	}

	public static MonitoringServer start(String modelPath) throws IOException {
		return new MonitoringServer(Model.read(modelPath), 0).start();
	}

	public static MonitoringServer startWith(String modelText) throws IOException {
		return new MonitoringServer(Model.read(new StringReader(modelText)), 0).start();
	}

	public static SharedPreferences prefs() {
		return AppHost.app().getSharedPreferences("main_prefs", Context.MODE_MULTI_PROCESS);
	}

	/** One instance, as PreferenceInstance saves it; no retry pause, so failures show at once. */
	public static void configure(String name, Consts.InstanceType type, String url, String user, String password) {
		prefs().edit()
				.putString("Server__" + name + "__name", name)
				.putInt("Server__" + name + "__type", type.getValue())
				.putString("Server__" + name + "__url", url)
				.putString("Server__" + name + "__username", user)
				.putString("Server__" + name + "__password", password)
				.putBoolean("Server__" + name + "__enabled", true)
				.putString("http_retrySleep", "0")
				.commit();
	}
}
