package info.jaltedex.damien.android.misc;

/**
 * Small lookups over parallel arrays.
 */
public class ArrayTools {
	// Returns out[i] for the first in[i] equal to key, or null when key is not in "in"
	public static <T> T findStringInFirstArrayAndReturnOutValue(String key, String[] in, T[] out) {
		// Scans only as far as the shorter array; a match past its end is not found.
		for (int i = 0; i < in.length && i < out.length; i++) {
			if (in[i].equals(key))
				return out[i];
		}
		return null;
	}
}
