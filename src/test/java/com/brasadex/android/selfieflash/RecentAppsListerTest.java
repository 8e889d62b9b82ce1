/*
 * Checks that RecentAppsLister turns daily usage statistics into a newest-first list of app
 * entries, each with a label and an icon, and capped at a given count. The home app, the companion
 * and System UI are left out, and so is an app last used thirteen hours ago. Each package is
 * installed into the shadow package manager and given a usage record with a chosen age. The test
 * then reads two lists and sorts one to check the entries' natural order.
 */
package com.brasadex.android.selfieflash;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentAppsListerTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs an app with the given label and records its last use, minutes ago. */
    private void used(String packageName, String label, long minutesAgo)
    {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
        // The age is turned into epoch milliseconds: 20 minutes gives now minus 1,200,000. That
        // one instant is used as the first, last and last-used time, so the record covers a single
        // moment.
        long time = System.currentTimeMillis() - minutesAgo * 60 * 1000;
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager)app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Every record is filed under the daily interval.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(time).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    private static List<String> labels(List<AppEntry> entries)
    {
        List<String> labels = new ArrayList<>();
        for(AppEntry entry : entries)
        {
            // Every entry the lister returns must carry an icon; after that, only the labels are
            // compared.
            assertNotNull(entry.icon);
            labels.add(entry.label);
        }
        return labels;
    }

    @Test
    public void recentAppsAreNewestFirstWithoutLauncherCompanionAndSystemOnes()
    {
        used("com.example.home", "Home", 1);
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Giving com.example.home an activity with MAIN, HOME and DEFAULT makes it resolve as the
        // launcher. It must then be left out, even though it is the most recent use.
        packages.addIntentFilterForActivity(home, homeFilter);
        used("com.brasadex.android.edge.panel", "Edge", 2);
        used("com.android.systemui", "System UI", 3);
        used("com.example.beta", "Beta", 10);
        // Also used yesterday evening, in the other daily bucket of the twelve hours.
        used("com.example.beta", "Beta", 11 * 60);
        used("com.example.alpha", "alpha", 20);
        used("com.example.camera", "Camera", 30);
        used("com.example.old", "Old", 13 * 60);

        RecentAppsLister lister = new RecentAppsLister(app);
        // With a limit of two, Home (1 minute), the companion (2) and System UI (3) are skipped,
        // which leaves Beta (10) and alpha (20). Camera (30) is then cut off by the limit.
        assertEquals(List.of("Beta", "alpha"), labels(lister.getRecentApps(2)));
        List<AppEntry> all = lister.getRecentApps(10);
        // With a limit of ten, the whole eligible set shows. Old, last used 13 hours back, is
        // missing, and Beta appears once despite having two records.
        assertEquals(List.of("Beta", "alpha", "Camera"), labels(all));
        Collections.sort(all);
        // Sorting puts alpha before Beta, so entries compare by label regardless of case; plain
        // String order would put the capital B first.
        assertEquals(List.of("alpha", "Beta", "Camera"), labels(all));
    }
}
