/*
 * Asks in one system dialog for both calendar permissions and the external-storage write
 * permission as soon as it is created, then closes when the user answers.
 */
package com.android.calendar;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

// opened by the watch's provider service when the calendar or storage permission is missing
public class AllInOneActivity extends Activity {
    private static final int PERMISSIONS_REQUEST = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are never read, so the activity ends whether the user granted or
        // denied the permissions.
        finish();
    }
}
