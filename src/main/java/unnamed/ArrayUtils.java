/*
 * Converts primitive arrays into arrays of their wrapper type, and adds null-tolerant length,
 * emptiness and shallow-copy helpers. Each box method returns null for null input, a shared
 * zero-length array for empty input, and otherwise a new array filled element by element. The
 * shared empty arrays are created once in the static block at the end of the class.
 */
package unnamed;

import java.lang.reflect.Array;

public class ArrayUtils {

	/**
	 * Shared zero-length results, handed out by the box methods for empty input so every empty
	 * call gets the same instance; assigned only in the static initializer below.
	 */
	public static final Long[] EMPTY_LONGS;
	public static final Integer[] EMPTY_INTEGERS;
	public static final Short[] EMPTY_SHORTS;
	public static final Byte[] EMPTY_BYTES;
	public static final Double[] EMPTY_DOUBLES;
	public static final Float[] EMPTY_FLOATS;
	public static final Boolean[] EMPTY_BOOLEANS;
	public static final Character[] EMPTY_CHARACTERS;

	/**
	 * The copy is shallow: clone() gives a new array holding the same element references, and null
	 * stays null.
	 */
	public static <T> T[] copy(T[] original) {
		if (original == null) {
			return null;
		}
		return original.clone();
	}

	/**
	 * Works for primitive and object arrays alike through reflection; null counts as length 0,
	 * while a non-array argument makes Array.getLength throw IllegalArgumentException.
	 */
	public static int getLength(Object array) {
		if (array == null) {
			return 0;
		}
		return Array.getLength(array);
	}

	public static boolean isEmpty(char[] array) {
		// True both for null and for a zero-length array.
		return getLength(array) == 0;
	}

	public static Boolean[] boxBooleans(boolean[] array) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return EMPTY_BOOLEANS;
		}
		Boolean[] boxed = new Boolean[array.length];
		for (int i = 0; i < array.length; i++) {
			// Uses the two Boolean constants instead of allocating, e.g. true maps to
			// Boolean.TRUE.
			boxed[i] = array[i] ? Boolean.TRUE : Boolean.FALSE;
		}
		return boxed;
	}

	public static Byte[] boxBytes(byte[] array) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return EMPTY_BYTES;
		}
		Byte[] boxed = new Byte[array.length];
		for (int i = 0; i < array.length; i++) {
			// Autoboxing here goes through Byte.valueOf.
			boxed[i] = array[i];
		}
		return boxed;
	}

	public static Character[] boxChars(char[] array) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return EMPTY_CHARACTERS;
		}
		Character[] boxed = new Character[array.length];
		for (int i = 0; i < array.length; i++) {
			boxed[i] = array[i];
		}
		return boxed;
	}

	public static Double[] boxDoubles(double[] array) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return EMPTY_DOUBLES;
		}
		Double[] boxed = new Double[array.length];
		for (int i = 0; i < array.length; i++) {
			boxed[i] = array[i];
		}
		return boxed;
	}

	public static Float[] boxFloats(float[] array) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return EMPTY_FLOATS;
		}
		Float[] boxed = new Float[array.length];
		for (int i = 0; i < array.length; i++) {
			boxed[i] = array[i];
		}
		return boxed;
	}

	public static Integer[] boxIntegers(int[] array) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return EMPTY_INTEGERS;
		}
		Integer[] boxed = new Integer[array.length];
		for (int i = 0; i < array.length; i++) {
			boxed[i] = array[i];
		}
		return boxed;
	}

	public static Long[] boxLongs(long[] array) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return EMPTY_LONGS;
		}
		Long[] boxed = new Long[array.length];
		for (int i = 0; i < array.length; i++) {
			boxed[i] = array[i];
		}
		return boxed;
	}

	public static Short[] boxShorts(short[] array) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return EMPTY_SHORTS;
		}
		Short[] boxed = new Short[array.length];
		for (int i = 0; i < array.length; i++) {
			boxed[i] = array[i];
		}
		return boxed;
	}

	static {
		// Runs once at class initialization, before any box method can return one of these arrays.
		EMPTY_LONGS = new Long[0];
		EMPTY_INTEGERS = new Integer[0];
		EMPTY_SHORTS = new Short[0];
		EMPTY_BYTES = new Byte[0];
		EMPTY_DOUBLES = new Double[0];
		EMPTY_FLOATS = new Float[0];
		EMPTY_BOOLEANS = new Boolean[0];
		EMPTY_CHARACTERS = new Character[0];
	}
}
