/*
 * Window layout parameters for an overlay of the given size, anchored at the top-left corner, that
 * neither takes focus nor dims what lies behind it.
 */
package com.brasadex.android.selfieflash;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

public class FlashOverlayParams extends WindowManager.LayoutParams {
    public FlashOverlayParams(int width, int height) {
        this.width=width;
        this.height=height;
        // From Android O onward, overlays from ordinary apps must use TYPE_APPLICATION_OVERLAY.
        // Older versions fall back to TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        } else {
            type=WindowManager.LayoutParams.TYPE_PHONE;
        }
        flags= WindowManager.LayoutParams.FLAG_DIM_BEHIND
                |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                |WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        format= PixelFormat.TRANSLUCENT;
        gravity= Gravity.LEFT|Gravity.TOP;
        // FLAG_DIM_BEHIND is set, but a dim amount of zero leaves the content behind undimmed.
        dimAmount=0.0f;
    }
}
