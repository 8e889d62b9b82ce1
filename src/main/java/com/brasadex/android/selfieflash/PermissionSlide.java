/*
 * An intro slide that asks for permission to draw over other apps. On API 23 and later its button
 * opens the system overlay-permission screen for this package. The button label gains a granted
 * mark whenever Settings.canDrawOverlays reports true, and onResume refreshes it after the user
 * returns from settings. canMoveFurther lets the intro advance only once the permission is held,
 * and always below API 23.
 */
package com.brasadex.android.selfieflash;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import agency.tango.materialintroscreen.SlideFragment;

public class PermissionSlide extends SlideFragment
{
    private static final String TAG = PermissionSlide.class.getSimpleName();
    private Button overlayButton;

    int firstEmojiCode = 0x2714;
    int secondEmojiCode = 0x1F44D;
    /**
     * Code point added to the button label once the permission is held; Character.toChars turns
     * values beyond 16 bits into a surrogate pair.
     */
    int allowedEmojiCode = 0x1F397;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_custom_slide, container, false);
        overlayButton = layout.findViewById(R.id.btn_overlay);

        // Below API 23 there is no runtime overlay permission to request, so the button is hidden.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            overlayButton.setVisibility(View.GONE);
        }
        else
        {
            // Sets the granted label at creation; onResume repeats the check on each return.
            if(Settings.canDrawOverlays(getContext())) overlayButton.setText(getString(R.string.btn_allow_overlay) + " " + new String(Character.toChars(allowedEmojiCode)));
            overlayButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The package URI opens the overlay-permission screen for the package named by
                    // getActivity().
                    Intent appIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivity(appIntent);
                }
            });
        }
        return layout;
    }

    @Override
    public int backgroundColor()
    {
        // Returns a color resource id, not a color value.
        return R.color.blue_grey_800;
    }

    @Override
    public int buttonsColor()
    {
        return R.color.colorAccent;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean canMoveFurther()
    {
        new RecentAppsLister(getContext()).getRecentApps(10);
        // Below API 23 this always returns true.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        else return Settings.canDrawOverlays(getContext());
    }

    @Override
    public String cantMoveFurtherErrorMessage()
    {
        // Shown when canMoveFurther returns false.
        return getString(R.string.error_permissions_not_granted);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Recomputed on each onResume() call, adding the granted mark only while the overlay
        // permission is held.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(getContext()))
        {
            overlayButton.setText(getString(R.string.btn_allow_overlay) + " " + new String(Character.toChars(allowedEmojiCode)));
        }
        else overlayButton.setText(getString(R.string.btn_allow_overlay));
    }
}
