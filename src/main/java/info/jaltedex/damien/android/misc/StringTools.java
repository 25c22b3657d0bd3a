package info.jaltedex.damien.android.misc;

public class StringTools {
	// Index of the (n+1)th occurrence of c in s (n counts from 0), or -1 when there are fewer
	public static int nthOccurrence(String s, char c, int n) {
		// Example: nthOccurrence("a:b:c", ':', 1) is 3; with n = 0 it is 1.
		int pos = s.indexOf(c);
		while (n-- > 0 && pos != -1)
			pos = s.indexOf(c, pos + 1);
		return pos;
	}
}
