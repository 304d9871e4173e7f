package com.example.tarbiatbadani;

/**
 * Runnable that holds a ProfileActivity and six values and, when run, passes them in constructor
 * order to that activity's showProfileSaveResult.
 */
public final class ProfileSaveResultRunnable implements Runnable {
    public final ProfileActivity activity;
    public final boolean success;
    public final double heightCm;
    public final double weightKg;
    public final String birthDateGregorian;
    public final String message;
    public final double bmi;

    public ProfileSaveResultRunnable(ProfileActivity activity, boolean success, double heightCm, double weightKg, String birthDateGregorian, String message, double bmi) {
        this.activity = activity;
        this.success = success;
        this.heightCm = heightCm;
        this.weightKg = weightKg;
        this.birthDateGregorian = birthDateGregorian;
        this.message = message;
        this.bmi = bmi;
    }

    public final void run() {
        this.activity.showProfileSaveResult(this.success, this.heightCm, this.weightKg, this.birthDateGregorian, this.message, this.bmi);
    }
}
