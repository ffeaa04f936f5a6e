package com.torlaVik.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * The home container every screen returns to. It has no layout: a user who is not logged in
 * (STATUS is not "1") goes to LoginActivity, anyone else gets DashboardActivity brought forward.
 * Either way this screen finishes at once.
 */
public class TabHostActivity extends OrbisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (!preferences.getString("STATUS", "").equals("1")) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            // CLEAR_TOP closes the screens above an existing home; SINGLE_TOP reuses it instead of
            // making a new one, so it only resumes.
            intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
        finish();
    }
}
