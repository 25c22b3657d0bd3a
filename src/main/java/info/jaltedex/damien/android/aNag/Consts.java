/*
 * Shared constants: an enum pairing each monitoring instance kind with a fixed integer code, and
 * integer codes naming custom authentication modes.
 */
package info.jaltedex.damien.android.aNag;

public final class Consts {
	public static enum InstanceType {
		ICINGA_NAGIOS_HTML(0), ICINGA_1_6_JSON(1), OPSVIEW(2), EYESOFNETWORK(3), THRUK(4), ICINGA2API(5);

		private int type;

		InstanceType(int type) {
			this.type = type;
		}

		public int getValue() {
			return this.type;
		}
	}

	public final class CustomAuth {
		public final static int NONE = 0;
		public final static int OPSVIEW = 1;
		public final static int EYESOFNETWORK = 2;
	}
}
