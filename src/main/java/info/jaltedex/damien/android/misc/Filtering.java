package info.jaltedex.damien.android.misc;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Small generic helpers that select elements of a collection by a caller-supplied predicate,
 * either collecting them or counting them.
 */
public class Filtering {
	/**
	 * Single-method test used by filter and count.
	 */
	public interface Predicate<T> {boolean apply(T type);}

	public static <T> Collection<T> filter(Collection<T> col, Predicate<T> predicate) {
		// Always a new ArrayList in the input's iteration order; the input collection is left as
		// it was. test's cast depends on this concrete type.
		Collection<T> result = new ArrayList<T>();
		for (T element: col) {
			if (predicate.apply(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns the number of elements in `col` for which `predicate` returns true */
	public static <T> int count(Collection<T> col, Predicate<T> predicate) {
		int count = 0;
		for (T element: col) if(predicate.apply(element)) count++;
		return count;
	}

	/**
	 * Keeps every string without a "1", so it logs aze2, aze3 and aze4 at error level.
	 */
	static void test() {
		Collection<String> data = new ArrayList<String>();
		data.add("aze1");
		data.add("aze2");
		data.add("aze3");
		data.add("aze4");
		ArrayList<String> filtered = (ArrayList<String>)filter(data, new Predicate<String>() {
				public boolean apply(String type) {return !type.contains("1");}
				});
		for(String s: filtered) {
			Log.e("TEST", s);
		}
	}
}
