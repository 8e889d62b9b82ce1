/*
 * Holds one app's icon, package name, label, launch intent, checked state and index, and orders
 * entries by their labels, ignoring case.
 */
package com.brasadex.android.selfieflash;

import android.content.Intent;
import android.graphics.drawable.Drawable;

class AppEntry extends BaseEntry implements Comparable
{
    private static final String TAG = AppEntry.class.getSimpleName();

    Drawable icon;
    String packageName;
    String label;
    Intent intent;
    boolean checked = false;
    int index;

    public int compareByLabel(AppEntry that)
    {
        return this.label.compareToIgnoreCase(that.label);
    }

    @Override
    public int compareTo(Object o)
    {
        // Any argument that is not an AppEntry throws ClassCastException.
        return compareByLabel((AppEntry)o);
    }
}
