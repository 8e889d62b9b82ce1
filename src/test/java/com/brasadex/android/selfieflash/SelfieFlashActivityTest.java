/*
 * Tests the settings activity and the intro under Robolectric. It covers launch routing through
 * the first-time flag, what each settings row's dialog stores in the default preferences, which
 * screens the rows open, and the licence check against the companion app. The static helpers
 * launch, clickRow, dialog, idle and press drive the UI as a user would, and the service test
 * reuses them. Dialog handlers and broadcasts run through the main looper, so tests idle it after
 * a press before asserting.
 */
package com.brasadex.android.selfieflash;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelfieFlashActivityTest
{
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // This is the same default preferences file the activity uses, so tests can seed and
        // inspect stored settings directly.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    static SelfieFlashActivity launch(Application app)
    {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the launcher entry of the manifest is the settings activity, so every test
        // starts the app as a launcher would.
        assertEquals(SelfieFlashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SelfieFlashActivity.class, intent).setup().get();
    }

    /** Launches past the intro, as on every launch after the first. */
    static SelfieFlashActivity launchSettings(Application app)
    {
        // commit() writes before it returns, so the flag is set before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time_activity", false).commit();
        return launch(app);
    }

    /** Touches the settings row with the given key, as the user does. */
    static void clickRow(SelfieFlashActivity activity, int keyId)
    {
        ListAdapter rows = activity.getListView().getAdapter();
        for(int i = 0; i < rows.getCount(); i++)
        {
            // Rows are matched by the preference key from the string resource, not by position, so
            // reordering rows does not break the lookup.
            if(activity.getString(keyId).equals(((Preference)rows.getItem(i)).getKey()))
            {
                // The click goes through the list's item-click listener with position and id both
                // equal to i, the same route a touch on that row takes.
                activity.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + activity.getString(keyId));
    }

    static AlertDialog dialog()
    {
        // Returns the most recently shown dialog. The cast fails if that dialog is not a support
        // AlertDialog.
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    static void idle()
    {
        // Runs every task queued on the main looper, such as button handlers and broadcast
        // deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the latest dialog and lets its handler run. */
    static void press(int which)
    {
        dialog().getButton(which).performClick();
        idle();
    }

    private void assertStarted(Activity activity, String action, String uri)
    {
        // getNextStartedActivity takes the intent off the shadow's queue, so consecutive calls
        // check successive starts in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(Uri.parse(uri), intent.getData());
    }

    @Test
    public void launcherOpensSettingsWithRows()
    {
        ListAdapter rows = launchSettings(app).getListView().getAdapter();
        // Expects eight rows, with the title and version row first and Size second.
        assertEquals(8, rows.getCount());
        assertEquals("Selfie Flash 1.0", ((Preference)rows.getItem(0)).getTitle());
        assertEquals("Size", ((Preference)rows.getItem(1)).getTitle());
    }

    @Test
    public void firstLaunchOpensIntroWhoseLastSlideLeadsToSettings()
    {
        SelfieFlashActivity first = launch(app);
        // With no flag stored, the launch finishes at once and forwards to the intro.
        assertTrue(first.isFinishing());
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        // The overlay permission is granted so the permission slide lets the intro move past its
        // last slide.
        ShadowSettings.setCanDrawOverlays(true);
        introButton(intro).performClick();
        assertTrue(intro.isFinishing());
        assertFalse(prefs.getBoolean("first_time_activity", true));
        assertEquals(SelfieFlashActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // On a second launch the intro has already cleared the flag, so the activity stays open
        // and starts nothing.
        SelfieFlashActivity again = launch(app);
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    private static View introButton(IntroActivity intro)
    {
        ViewGroup content = intro.findViewById(android.R.id.content);
        // The intro's navigation button is reached by position: the second child of the first
        // child of the content view. This depends on the child order of the intro library's
        // layout.
        return ((ViewGroup)content.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void permissionSlideHoldsTheIntroUntilOverlaysAreAllowed()
    {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View overlayButton = intro.findViewById(R.id.btn_overlay);
        overlayButton.performClick();
        assertStarted(intro, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:" + app.getPackageName());

        // Without the permission, trying to move on keeps the intro open, shows the not-granted
        // toast, and leaves the button label plain.
        introButton(intro).performClick();
        assertFalse(intro.isFinishing());
        assertEquals(app.getString(R.string.error_permissions_not_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.btn_allow_overlay), ((android.widget.Button)overlayButton).getText().toString());

        ShadowSettings.setCanDrawOverlays(true);
        // A new intro is paused and resumed after the permission is granted. The button label must
        // then gain a space and one symbol, so the label is refreshed on resume.
        intro = Robolectric.buildActivity(IntroActivity.class).setup().pause().resume().get();
        String text = ((android.widget.Button)intro.findViewById(R.id.btn_overlay)).getText().toString();
        assertEquals(app.getString(R.string.btn_allow_overlay) + " " + new String(Character.toChars(0x1F397)), text);
    }

    @Test
    public void sizeDialogStoresOnOkOnlyAndSnapsBackBelowATenth()
    {
        SelfieFlashActivity activity = launchSettings(app);
        int width = activity.displayWidth;
        clickRow(activity, R.string.pref_size);
        SeekBar bar = dialog().findViewById(R.id.flash_size_bar);
        assertTrue(activity.previewView instanceof CrossedCircleView);
        assertNotNull(activity.previewView.getParent());
        // Asking for a twentieth of the width snaps up to a tenth. For example, with a width of
        // 1080, setting 54 reads back as 108.
        bar.setProgress(width / 20);
        assertEquals(width / 10, bar.getProgress());
        // Cancel leaves the size key absent.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.contains(app.getString(R.string.pref_size)));

        clickRow(activity, R.string.pref_size);
        ((SeekBar)dialog().findViewById(R.id.flash_size_bar)).setProgress(width / 2);
        press(DialogInterface.BUTTON_POSITIVE);
        // Half the width, confirmed with OK, is stored unchanged, and the preview view is detached
        // once the dialog closes.
        assertEquals(width / 2, prefs.getInt(app.getString(R.string.pref_size), 0));
        assertNull(activity.previewView.getParent());
    }

    @Test
    public void flashTimeDialogMapsTheEndOfTheBarToMinutes()
    {
        SelfieFlashActivity activity = launchSettings(app);
        clickRow(activity, R.string.pref_flash_time);
        SeekBar bar = dialog().findViewById(R.id.flash_time_bar);
        bar.setProgress(0);
        // Progress 0 reads back as 1, so the bar never goes below one.
        assertEquals(1, bar.getProgress());
        bar.setProgress(60);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, prefs.getInt(app.getString(R.string.pref_flash_time), 0));

        clickRow(activity, R.string.pref_flash_time);
        ((SeekBar)dialog().findViewById(R.id.flash_time_bar)).setProgress(61);
        press(DialogInterface.BUTTON_POSITIVE);
        // Progress 60 is stored as 60, but 61 is stored as 120. Positions past 60 are therefore
        // not stored as their raw value.
        assertEquals(120, prefs.getInt(app.getString(R.string.pref_flash_time), 0));
    }

    @Test
    public void buttonPositionIsStoredOnDismissAndResetCentres()
    {
        SelfieFlashActivity activity = launchSettings(app);
        clickRow(activity, R.string.pref_flash_button_position);
        // Lets queued work run so the flash button is attached before it is checked.
        idle();
        assertNotNull(activity.flashButton.getParent());
        activity.flashButton.setX(10);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button puts the button back at the horizontal centre, using integer halves.
        // For example, a width of 1080 and a button width of 100 give x = 540 - 50 = 490.
        assertEquals(activity.displayWidth / 2 - activity.flashButton.getWidth() / 2, (int)activity.flashButton.getX());
        activity.flashButton.setX(40);
        activity.flashButton.setY(60);
        // Dismissing the dialog, rather than pressing a button, is what stores the current x and y
        // and removes the button.
        dialog().dismiss();
        idle();
        assertEquals(40, prefs.getInt(app.getString(R.string.pref_flash_button_x), 0));
        assertEquals(60, prefs.getInt(app.getString(R.string.pref_flash_button_y), 0));
        assertNull(activity.flashButton.getParent());
    }

    @Test
    public void unlicensedColourDialogStoresAPresetAndOffersAllColours()
    {
        SelfieFlashActivity activity = launchSettings(app);
        clickRow(activity, R.string.pref_color);
        dialog().findViewById(R.id.def_color_cold).performClick();
        dialog().findViewById(R.id.def_color_warm).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Cold is pressed and then warm. Only the last choice, amber_50, is stored, and only on
        // OK.
        assertEquals(app.getResources().getColor(R.color.amber_50), prefs.getInt(app.getString(R.string.pref_color), 0));

        clickRow(activity, R.string.pref_color);
        dialog().findViewById(R.id.get_all_colors).performClick();
        // Without a licence, the link for all colours opens plus_url.
        assertStarted(activity, Intent.ACTION_VIEW, app.getString(R.string.plus_url));
    }

    @Test
    public void unlicensedShapeDialogLocksAllButTheRingAndStoresZero()
    {
        SelfieFlashActivity activity = launchSettings(app);
        clickRow(activity, R.string.pref_shape);
        GridView grid = dialog().findViewById(R.id.shapes_grid);
        assertEquals(10, grid.getAdapter().getCount());
        assertNull(((ImageView)grid.getAdapter().getView(0, null, grid)).getDrawable());
        // Ten shapes: position 0 has no drawable and position 9 has one.
        assertNotNull(((ImageView)grid.getAdapter().getView(9, null, grid)).getDrawable());
        grid.performItemClick(null, 4, 4);
        // Clicking the locked shape at position 4 stores 0. The default of -1 shows that the key
        // was written.
        assertEquals(0, prefs.getInt(app.getString(R.string.pref_shape), -1));

        dialog().findViewById(R.id.get_all_shapes).performClick();
        assertStarted(activity, Intent.ACTION_VIEW, app.getString(R.string.plus_url));
    }

    @Test
    public void overlayAndRateRowsOpenTheirScreens()
    {
        SelfieFlashActivity activity = launchSettings(app);
        clickRow(activity, R.string.pref_screen_overlay);
        assertStarted(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:" + app.getPackageName());
        clickRow(activity, R.string.pref_rate_us);
        assertStarted(activity, Intent.ACTION_VIEW, app.getString(R.string.play_url));
    }

    /**
     * Installs the companion's package. Its licence service is not here, so binding it fails, as
     * on a device whose companion cannot be bound.
     */
    private void installCompanion()
    {
        PackageInfo companion = new PackageInfo();
        // The companion's package comes from DisplayHelper.getPackageKey. Its service component is
        // that package followed by the plus_service string.
        companion.packageName = DisplayHelper.getPackageKey(app);
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(app.getPackageManager()).installPackage(companion);
        shadowOf(app).declareComponentUnbindable(new ComponentName(companion.packageName, companion.packageName + app.getString(R.string.plus_service)));
    }

    private int licenceChecks()
    {
        // Counts the service connections recorded by the shadow application. The tests expect one
        // per licence bind attempt, even when the bind cannot succeed.
        return shadowOf(app).getBoundServiceConnections().size();
    }

    /** The companion app's refusing answer. */
    private void answer(int code)
    {
        // Broadcasts the action with the code in the "message" extra. Delivery is queued, so idle
        // lets the receiver run.
        app.sendBroadcast(new Intent("com.brasadex.android.selfieflash.message.MESSAGE").putExtra("message", code));
        idle();
    }

    @Test
    public void resumeAsksTheCompanionForTheLicenceOnlyWhenItIsInstalled()
    {
        launchSettings(app);
        assertEquals(0, licenceChecks());
        installCompanion();
        launch(app);
        // With no companion there is no bind attempt; once it is installed, a fresh launch makes
        // one.
        assertEquals(1, licenceChecks());
    }

    @Test
    public void refusingAnswersShowTheLicenceDialogAndLeaveColoursAndShapesLocked()
    {
        installCompanion();
        SelfieFlashActivity activity = launchSettings(app);
        answer(DisplayHelper.getUnlicensedCode());
        assertEquals(app.getString(R.string.get_plus), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // An unlicensed answer shows a dialog whose positive button opens plus_url.
        assertStarted(activity, Intent.ACTION_VIEW, app.getString(R.string.plus_url));

        answer(DisplayHelper.getRetryCode());
        assertEquals(app.getString(R.string.retry), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // A retry answer labels the positive button Retry, and pressing it binds again, raising
        // the count to two.
        assertEquals(2, licenceChecks());

        answer(DisplayHelper.getUnlicensedCode());
        press(DialogInterface.BUTTON_NEGATIVE);
        clickRow(activity, R.string.pref_color);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.get_all_colors).getVisibility());
        clickRow(activity, R.string.pref_shape);
        ((GridView)dialog().findViewById(R.id.shapes_grid)).performItemClick(null, 4, 4);
        // After a refusal is dismissed, the colour dialog still shows the get-all link and a
        // locked shape still stores 0.
        assertEquals(0, prefs.getInt(app.getString(R.string.pref_shape), -1));
    }
}
