/*
 * Static helpers for screen size in pixels, dp-to-pixel conversion, checking whether a package is
 * installed, and a signature comparison. They also hold fixed integer codes and a key string
 * joined from three string resources. The signature check needs setLevel to have been called
 * first. The level it stores is shared process-wide across all callers.
 */
package com.brasadex.android.selfieflash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class DisplayHelper {

    private static final String TAG = DisplayHelper.class.getSimpleName();
    /**
     * Shared static state that setLevel overwrites. It is only read by hasMatchingSignature.
     */
    private static int level = -1;

    static int getLicensedCode() {
        return 11;
    }

    static int getDisplayWidth(Context context) {
        return getDisplaySize(context).x;
    }

    static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // applyDimension returns a float, and the cast truncates it. For example, 3 dp at density
        // 1.5 gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()
        );
    }

    static void setLevel(int signatureLevel) {
        level = signatureLevel;
    }

    static boolean hasMatchingSignature(Context context, String packageName1, String packageName2) {
        int value = context.getPackageManager().checkSignatures(packageName1, packageName2);
        // level starts at -1, so this is false until setLevel stores the value getLicensedCode
        // returns, even when the signatures match.
        return (value == PackageManager.SIGNATURE_MATCH && level == getLicensedCode());
    }

    /**
     * Returns false only when the manager throws NameNotFoundException. Any other exception
     * propagates to the caller.
     */
    static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static int getUnlicensedCode() {
        return 12;
    }

    static int getDisplayHeight(Context context) {
        return getDisplaySize(context).y;
    }

    static int getRetryCode() {
        return 13;
    }

    public static String getPackageKey(Context context) {
        // Joins the three resource strings in this order with no separator between them.
        return context.getString(R.string.package_name_) + context.getString(R.string.pref_selfieflash) + context.getString(R.string.us);
    }

    static int getLicenseCheckRequest() {
        return 100;
    }

    private static Point getDisplaySize(final Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point outPoint = new Point();
        // getSize fills the point with the default display's width and height in pixels.
        // getDisplayWidth and getDisplayHeight each call this separately.
        display.getSize(outPoint);
        return  outPoint;
    }
}
