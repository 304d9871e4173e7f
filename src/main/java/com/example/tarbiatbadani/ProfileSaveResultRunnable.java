package com.example.tarbiatbadani;

/**
 * Runnable that holds a ProfileActivity and six values and, when run, passes them in constructor
 * order to that activity's saveProfile lambda method.
 */
public final class ProfileSaveResultRunnable implements Runnable {
    public final ProfileActivity f$0;
    public final boolean f$1;
    public final double f$2;
    public final double f$3;
    public final String f$4;
    public final String f$5;
    public final double f$6;

    public ProfileSaveResultRunnable(ProfileActivity profileActivity, boolean flag, double firstValue, double secondValue, String firstText, String secondText, double thirdValue) {
        this.f$0 = profileActivity;
        this.f$1 = flag;
        this.f$2 = firstValue;
        this.f$3 = secondValue;
        this.f$4 = firstText;
        this.f$5 = secondText;
        this.f$6 = thirdValue;
    }

    public final void run() {
        this.f$0._lambda$saveProfile$20$com_example_tarbiatbadani_ProfileActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
