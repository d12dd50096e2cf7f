package com.framework.library.location;

/**
 * {@hide}
 */
public class LocationUtils {

	/**
	 * Transforms degrees to radians
	 *
	 * @param aDegree
	 *            The value in degrees to transform
	 * @return Degrees to radians.
	 */
	public static double fromDegreesToRadians(double aDegree) {
		return Math.PI * aDegree / 180.0d;
	}

	/**
	 * Transforms degrees to int. The returned value is multiplied by 1E6
	 *
	 * @param aDegree
	 *            The value in degrees to transform
	 * @return Degrees to int (multiplied by 1E6).
	 */
	public static int fromDegreesToE6(double aDegree) {
		// The cast truncates toward zero and saturates at the int limits. 40.7128 gives 40712800,
		// and values beyond about ±2147 degrees clamp.
		return (int) (1E6 * aDegree);
	}

	/**
	 * Transforms an int value (multiplied by 1E6) to degrees
	 *
	 * @param aDegreeE6
	 *            The value in degrees to transform (multiplied by 1E6)
	 * @return degrees (divided by 1E6)
	 */
	public static double fromE6ToDegrees(int aDegreeE6) {
		// Example: 40712800 becomes 40.7128.
		return aDegreeE6 / 1E6;
	}

	/**
	 * Transforms an int value (multiplied by 1E6) to radians
	 *
	 * @param aDegreeE6
	 *            The value in degrees to transform (multiplied by 1E6)
	 *
	 * @return radians
	 */
	public static double fromE6ToRadians(int aDegreeE6) {
		try {
			return fromDegreesToRadians(aDegreeE6 / 1E6);
		} catch (Exception e) {
			return 0.0f;
		}
	}

	/**
	 * Transforms a radian value to degrees
	 *
	 * @param aDegree
	 *            The radian value to transform
	 * @return degrees
	 */
	public static double fromRadiansToDegrees(double aDegree) {
		return aDegree / Math.PI * 180.0;
	}

	/**
	 * Transforms a radians to int (multiplied by 1E6)
	 *
	 * @param aRadian
	 *            The radian value to transform
	 * @return radians to int (multiplied by 1E6)
	 */
	public static double fromRadiansToE6(double aRadian) {
		// The E6 value goes through an int, so the result is a whole number of micro-degrees
		// widened back to double.
		return fromDegreesToE6(fromRadiansToDegrees(aRadian));
	}

}
