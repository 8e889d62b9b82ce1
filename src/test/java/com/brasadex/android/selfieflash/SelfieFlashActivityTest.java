package com.brasadex.android.selfieflash;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SelfieFlashActivityTest
{
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
    }

    private SelfieFlashActivity launch()
    {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SelfieFlashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SelfieFlashActivity.class, intent).setup().get();
    }

    @Test
    public void launcherOpensSettingsWithRows()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time_activity", false).commit();
        ListAdapter rows = launch().getListView().getAdapter();
        assertEquals(8, rows.getCount());
        assertEquals("Selfie Flash 1.0", ((Preference)rows.getItem(0)).getTitle());
        assertEquals("Size", ((Preference)rows.getItem(1)).getTitle());
    }
}
