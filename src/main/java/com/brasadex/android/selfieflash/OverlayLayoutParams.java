/*
 * Window parameters for a translucent overlay drawn above other apps, using the window type the
 * running API level allows, with x and y measured from the top left.
 */
package com.brasadex.android.selfieflash;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

public class OverlayLayoutParams extends WindowManager.LayoutParams
{
    public OverlayLayoutParams(final int width, final int height)
    {
        this.width = width;
        this.height = height;
        type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;
        // Not touchable and not focusable, so touches and keys reach the apps beneath; dimAmount 0
        // leaves everything behind undarkened.
        flags = FLAG_WATCH_OUTSIDE_TOUCH | FLAG_LAYOUT_NO_LIMITS | FLAG_NOT_TOUCHABLE | FLAG_NOT_FOCUSABLE | FLAG_DIM_BEHIND;
        format = PixelFormat.TRANSLUCENT;
        gravity = Gravity.TOP | Gravity.LEFT;
        dimAmount = 0;
    }
}
