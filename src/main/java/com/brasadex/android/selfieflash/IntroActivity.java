/*
 * Runs a one-slide intro for the first launch. When that slide is passed, it marks the intro as
 * done in the default preferences and opens the settings screen.
 */
package com.brasadex.android.selfieflash;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import agency.tango.materialintroscreen.MaterialIntroActivity;

/**
 * First-launch intro: the overlay-permission slide. Passing it clears the first_time_activity flag
 * that SelfieFlashActivity reads, and opens the settings.
 */
public class IntroActivity extends MaterialIntroActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addSlide(new PermissionSlide());
    }

    @Override
    public void onLastSlidePassed()
    {
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // activity already reads false.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_time_activity", false).apply();
        startActivity(new Intent(this, SelfieFlashActivity.class));
    }
}
