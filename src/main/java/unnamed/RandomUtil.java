package unnamed;

import java.util.Random;

/**
 * Random digits for request numbers (a refund's reject_no follows the current time with them).
 */
public class RandomUtil {

	public static String randomNumber() {
		// This always gives six digits, with zero padding: 42 becomes "000042".
		return String.format("%06d", new Random().nextInt(1000000));
	}
}
