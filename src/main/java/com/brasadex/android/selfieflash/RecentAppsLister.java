/*
 * Builds up to a requested number of recently used apps as AppEntry objects holding package name,
 * label and icon. On Lollipop and later it reads usage statistics from the last twelve hours.
 * Earlier versions ask ActivityManager for recent tasks. Both paths drop the current home
 * launcher, a fixed set of system packages and any package whose lowercased name contains a fixed
 * substring. They then keep the first entries in recency order. The home activity is resolved once
 * in the constructor and reused by both paths.
 */
package com.brasadex.android.selfieflash;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class RecentAppsLister {
    private static final String TAG = RecentAppsLister.class.getSimpleName();
    Context context;
    ActivityManager activityManager;
    PackageManager packageManager;
    /**
     * Activity that resolves the HOME intent at construction. Its packageName identifies the
     * launcher that both listing paths exclude.
     */
    ActivityInfo homeInfo;

    public RecentAppsLister(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        homeInfo = homeIntent.resolveActivityInfo(packageManager, 0);
    }


    /**
     * apps caps the number of entries. Zero or a negative value yields an empty list, because the
     * build loop then runs no times.
     */
    public List<AppEntry> getRecentApps(int apps) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getRecentUsageApps(apps);
        } else {
            return getRecentTasksLegacy(apps);
        }
    }

    private List<AppEntry> getRecentTasksLegacy(int apps) {
        // At most 20 tasks are requested, so this path never returns more than 20 entries, however
        // large apps is.
        List<RecentTaskInfo> allRecentTasks = activityManager.getRecentTasks(20, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

        //current launcher
        for (int i = 0; i < allRecentTasks.size(); i++) {
            if (homeInfo.packageName.equals(allRecentTasks.get(i).baseIntent.getComponent().getPackageName())) {
                allRecentTasks.remove(i);
                // Stepping i back after a removal re-examines the element that shifted into slot
                // i, so consecutive matches are all removed.
                i--;
            }
        }
        for (int i = 0; i < allRecentTasks.size(); i++) {
            String packageName = allRecentTasks.get(i).baseIntent.getComponent().getPackageName().toLowerCase(Locale.US);
            if (packageName.contains("com.brasadex.android.edge")){
                allRecentTasks.remove(i);
                i--;
            }
        }
        //Some other rubbish
        for (int i = 0; i < allRecentTasks.size(); i++) {
            String packageName = allRecentTasks.get(i).baseIntent.getComponent().getPackageName();
            if (packageName.equals("android") || packageName.equals("com.android.incallui") || packageName.equals("com.android.packageinstaller") || packageName.equals("com.android.server.telecom") || packageName.equals("com.android.systemui")) {
                allRecentTasks.remove(i);
                i--;
            }
        }
        int max;
        // max is the smaller of apps and the filtered count. For example, apps 5 with 3 tasks left
        // gives 3.
        if (allRecentTasks.size() >= apps) {
            max = apps;
        } else {
            max = allRecentTasks.size();
        }

        List<AppEntry> entries = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            RecentTaskInfo task = allRecentTasks.get(i);
            Intent intent = task.baseIntent;
            ComponentName componentName = intent.getComponent();

            try {
                // The result is unused; the call only confirms the component still exists. If it
                // or the application lookup throws NameNotFoundException, the task is skipped and
                // no later task replaces it, so fewer than max entries can be returned.
                packageManager.getActivityInfo(componentName, 0);
                AppEntry newEntry = new AppEntry();
                // Only this path sets index and intent on an entry. The usage-stats path leaves
                // them unset.
                newEntry.index = task.id;
                newEntry.packageName = componentName.getPackageName();

                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(newEntry.packageName, 0);

                newEntry.label = (String) packageManager.getApplicationLabel(applicationInfo);
                // The icon comes from the task's activity here, not from the application as in the
                // usage-stats path.
                newEntry.icon = packageManager.getActivityIcon(componentName);
                newEntry.intent = intent;
                entries.add(newEntry);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return entries;
    }


    private List<AppEntry> getRecentUsageApps(int apps) {
        List<AppEntry> entries = new ArrayList<>();
        List<UsageStats> list = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long currentTime = System.currentTimeMillis();
            // 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int before it is widened to
            // long.
            long twelveHours = 12 * 60 * 60 * 1000;
            // Returns daily buckets overlapping the last twelve hours, each carrying a package's
            // last-use time. The list can be empty or null, and both cases lead to an empty
            // result.
            list = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - twelveHours, currentTime);
            List<String> packagesNames = new ArrayList<>();
            if (null != list) {
                // most recently used first
                SortedMap<Long, UsageStats> statsByLastUse;
                // Descending keys put the newest use first. Stats that share an identical last-use
                // time keep only the one put last.
                statsByLastUse = new TreeMap<Long, UsageStats>(Collections.reverseOrder());
                for (UsageStats usageStats : list) {
                    statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (statsByLastUse == null || statsByLastUse.isEmpty()) {
                } else {
                    packagesNames.clear();
                    // A package with several stats at different times is listed once, at its
                    // most recent use.
                    for (Map.Entry<Long, UsageStats> entry : statsByLastUse.entrySet()) {
                        if (!packagesNames.contains(entry.getValue().getPackageName())) {
                            packagesNames.add(entry.getValue().getPackageName());
                        }
                    }
                }
            } else {
                Log.v(TAG, "UsageStats null");
            }

            // Applies the same package filter as the legacy path, with the home launcher checked
            // in this same pass. The index step-back again keeps adjacent matches from being
            // skipped.
            for (int i = 0; i < packagesNames.size(); i++) {
                if (packagesNames.get(i).equals(homeInfo.packageName) ||
                        packagesNames.get(i).equals("android") ||
                        packagesNames.get(i).equals("com.android.incallui") ||
                        packagesNames.get(i).equals("com.android.packageinstaller") ||
                        packagesNames.get(i).equals("com.android.server.telecom") ||
                        packagesNames.get(i).equals("com.android.systemui")) {
                    packagesNames.remove(i);
                    i--;
                }
            }
            for (int i = 0; i < packagesNames.size(); i++) {
                // Locale.US lowercasing makes the substring test ignore case, regardless of the
                // device locale.
                String packageName = packagesNames.get(i).toLowerCase(Locale.US);
                if (packageName.contains("com.brasadex.android.edge")){
                    packagesNames.remove(i);
                    i--;
                }
            }
            int max;
            // Clamps the count the same way as the legacy path. For example, apps 4 with 9 names
            // left gives 4.
            if (packagesNames.size() >= apps) {
                max = apps;
            } else {
                max = packagesNames.size();
            }
            for (int i = 0; i < max; i++) {
                AppEntry newEntry = new AppEntry();
                // A package uninstalled since its usage was recorded throws NameNotFoundException
                // and is skipped. The next name is not pulled in, so the list can be shorter than
                // max.
                try {
                    newEntry.packageName = packagesNames.get(i);

                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(newEntry.packageName, 0);

                    newEntry.label = (String) packageManager.getApplicationLabel(applicationInfo);
                    newEntry.icon = packageManager.getApplicationIcon(newEntry.packageName);
                    entries.add(newEntry);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return entries;
    }
}
