package com.example.tarbiatbadani;

import java.util.Locale;

/**
 * Estimates walking distance from step count using typical stride length.
 */
public final class StepDistanceCalculator {

    /** Default stride when profile height is unavailable (meters). */
    private static final double DEFAULT_STRIDE_METERS = 0.72;

    private StepDistanceCalculator() {}

    /**
     * Estimated stride length from height (meters), adjusted lightly by weight when known.
     */
    public static double strideLengthMeters(double heightCm, double weightKg) {
        // Zero or negative height uses the default stride, and weight is then ignored.
        if (heightCm <= 0) {
            return DEFAULT_STRIDE_METERS;
        }
        double heightM = heightCm / 100.0;
        // For example, 170 cm gives 0.414 × 1.70 ≈ 0.704 m.
        double baseStride = 0.414 * heightM;

        if (weightKg > 0 && heightCm > 0) {
            // For example, 90 kg at 1.70 m gives a BMI of about 31.1, so the stride becomes 0.704
            // × 0.94 ≈ 0.662 m.
            double bmi = weightKg / (heightM * heightM);
            if (bmi >= 30) {
                baseStride *= 0.94;
            } else if (bmi >= 25) {
                baseStride *= 0.97;
            } else if (bmi < 18.5) {
                baseStride *= 1.03;
            }
        }

        // Keeps the stride within 0.4–1.1 m.
        return Math.max(0.4, Math.min(baseStride, 1.1));
    }

    public static double distanceMeters(long steps, double heightCm, double weightKg) {
        if (steps <= 0) {
            return 0;
        }
        return steps * strideLengthMeters(heightCm, weightKg);
    }

    /** Persian display: "≈ 1.25 کیلومتر" or "≈ 450 متر". */
    public static String formatDistanceFa(double meters) {
        // Returns an empty string for no distance; callers check isEmpty before appending it.
        if (meters <= 0) {
            return "";
        }
        if (meters < 1000) {
            return String.format(Locale.getDefault(), "≈ %.0f متر", meters);
        }
        return String.format(Locale.getDefault(), "≈ %.2f کیلومتر", meters / 1000.0);
    }
}
