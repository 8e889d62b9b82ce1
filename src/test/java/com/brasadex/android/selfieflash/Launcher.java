/*
 * Starts the app from its launcher intent under Robolectric and prints what the first screen leads
 * to. If the first activity forwards somewhere, it prints the forwarding chain; otherwise it
 * prints the title of every settings row. A system property can mark the intro as done before
 * launch, so both paths can be reached from the command line.
 */
package com.brasadex.android.selfieflash;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric the way a launcher does, and prints what the first screen shows.
 * Run: mvn -q test -Dtest=Launcher [-Dfirst_time_activity=false]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        if("false".equals(System.getProperty("first_time_activity")))
        {
            // commit() writes before it returns, so the flag is in place when the activity is
            // created.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time_activity", false).commit();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A first activity that is finishing and has started another is the first-launch redirect,
        // so the forwarded intent is built too and its class is printed.
        if(activity.isFinishing() && next != null)
        {
            System.out.println("First launch: " + launch.getComponent().getShortClassName() + " opened " + start(next).getClass().getSimpleName());
            return;
        }
        ListAdapter rows = ((SelfieFlashActivity)activity).getListView().getAdapter();
        for(int i = 0; i < rows.getCount(); i++)
        {
            System.out.println(((android.preference.Preference)rows.getItem(i)).getTitle());
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException
    {
        // The class is loaded by its component name, so any activity named in an intent can be
        // built. setup() drives it through create, start and resume.
        Class<? extends Activity> type = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
