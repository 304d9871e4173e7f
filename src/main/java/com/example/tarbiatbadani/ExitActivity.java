package com.example.tarbiatbadani;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stops the step tracking service and closes the process.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stop step counter service
        StepCounterManager.stopService(this);

        // Close the entire process
        finishAffinity();
        // finishAffinity only finishes this task's activities; the exit call then ends the whole
        // process.
        System.exit(0);
    }
}
