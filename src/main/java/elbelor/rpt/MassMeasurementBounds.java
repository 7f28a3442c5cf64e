package elbelor.rpt;

/** Report mass measurement 수치 유한성·범위 검사. */
public final class MassMeasurementBounds {

	/** Mass size·distance 허용 상한 (cm). */
	public static final double MAX_MASS_SIZE_CM = 30.0;
	public static final double MAX_DISTANCE_CM = 30.0;

	private MassMeasurementBounds() {
	}

	public static boolean isValidSizeCm(double cm) {
		// isFinite rejects NaN and infinity. Both bounds are inclusive, so 0 and 30.0 pass and
		// 30.01 fails.
		return Double.isFinite(cm) && cm >= 0 && cm <= MAX_MASS_SIZE_CM;
	}

	public static boolean isValidDistanceCm(double cm) {
		return Double.isFinite(cm) && cm >= 0 && cm <= MAX_DISTANCE_CM;
	}
}
