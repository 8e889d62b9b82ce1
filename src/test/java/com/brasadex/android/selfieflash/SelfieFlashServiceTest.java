/*
 * Tests the floating flash button service, and the settings switch that starts it, under
 * Robolectric with a fake front camera. Each test creates the service, advances the looper and
 * fires camera availability callbacks to make the button appear. It finds the service's windows
 * through the shadow window manager and dispatches touches to the button to show, time out, move
 * and hide the flash. Preferences seeded before the start set the size, time and position, and the
 * tests check what the service stores back and releases on destroy.
 */
package com.brasadex.android.selfieflash;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelfieFlashServiceTest
{
    private Application app;
    private SharedPreferences prefs;
    private CameraManager cameras;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        cameras = (CameraManager)app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // Only camera id 1 is registered, as front-facing, so the service must tell it apart from
        // any other id.
        shadowOf(cameras).addCamera("1", front);
    }

    private static void advance(long millis)
    {
        // Moves the main looper's clock forward, running every delayed task due within that span,
        // so timeouts and polls fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<View> windows(Class<?> type)
    {
        WindowManager windowManager = (WindowManager)RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> found = new ArrayList<>();
        // Collects the views attached through the window manager, filtered by class. The tests
        // treat the ImageView as the button, the RelativeLayout as the flash overlay and
        // LinearLayouts as tip bubbles.
        for(View view : ((ShadowWindowManagerImpl)Shadow.extract(windowManager)).getViews()) if(type.isInstance(view)) found.add(view);
        return found;
    }

    private static ImageView button()
    {
        return (ImageView)windows(ImageView.class).get(0);
    }

    private static RelativeLayout overlay()
    {
        return (RelativeLayout)windows(RelativeLayout.class).get(0);
    }

    private static WindowManager.LayoutParams params(View view)
    {
        return (WindowManager.LayoutParams)view.getLayoutParams();
    }

    /**
     * Plays the camera service: the camera app opens (or closes) a camera, and every registered
     * availability callback hears of it; the service's next poll sees it.
     */
    private static void camera(String id, boolean inUse)
    {
        // Registered availability callbacks are read by reflection from a static field of
        // ShadowCameraManager. The set is copied before the loop so a callback that unregisters
        // does not disturb the iteration.
        Set<CameraManager.AvailabilityCallback> callbacks = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "registeredCallbacks");
        for(CameraManager.AvailabilityCallback callback : new ArrayList<>(callbacks))
        {
            if(inUse) callback.onCameraUnavailable(id);
            else callback.onCameraAvailable(id);
        }
        advance(1000);
    }

    private static void frontCamera(boolean inUse)
    {
        camera("1", inUse);
    }

    /** Starts the service with its tips already seen, and the front camera in use. */
    private ServiceController<SelfieFlashService> startWithFrontCamera()
    {
        // Both tip flags are stored as false, so no tip bubble appears and the button and overlay
        // are the only windows of interest.
        prefs.edit().putBoolean("first_time_service", false).putBoolean("first_time_service_long_click_tip", false).commit();
        ServiceController<SelfieFlashService> controller = Robolectric.buildService(SelfieFlashService.class).create();
        advance(1000);
        frontCamera(true);
        return controller;
    }

    private static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the event is dispatched straight to
        // the view, so the coordinates are relative to the button.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view)
    {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40, 40);
        // The finger goes down at (10, 10), moves to (40, 40) and lifts with no time passing. That
        // is 30 px of travel and no wait for a long press, and it still counts as a tap.
        touch(view, MotionEvent.ACTION_UP, 40, 40);
    }

    private static View flash()
    {
        // The flash is the overlay's first child, so an empty overlay means no flash is shown.
        return overlay().getChildCount() == 0 ? null : overlay().getChildAt(0);
    }

    @Test
    public void switchAsksForStorageThenOverlayThenStartsAndBindsTheService()
    {
        SelfieFlashActivity activity = SelfieFlashActivityTest.launchSettings(app);
        activity.startStopSwitch.performClick();
        assertFalse(activity.startStopSwitch.isChecked());
        // Without storage permission the switch stays off and requests it with code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.startStopSwitch.isChecked());

        shadowOf(app).grantPermissions(storage);
        // Storage is granted, but with no overlay permission the switch stays off. A toast asks
        // for the permission, the overlay screen opens and no service starts.
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.startStopSwitch.isChecked());
        assertEquals(app.getString(R.string.toast_allow_camera_overlay), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        SelfieFlashService service = Robolectric.buildService(SelfieFlashService.class).create().get();
        Intent intent = new Intent(activity, SelfieFlashService.class);
        // A real service instance is created and its binder registered for the intent, so the
        // activity's bind connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(activity, SelfieFlashService.class), service.onBind(intent));
        activity.startStopSwitch.performClick();
        SelfieFlashActivityTest.idle();
        assertEquals(app.getString(R.string.running), activity.startStopText.getText().toString());
        assertEquals(app.getString(R.string.toast_open_front_camera), ShadowToast.getTextOfLatestToast());
        assertEquals(SelfieFlashService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.serviceBound);
        assertSame(activity.replyMessenger, service.replyMessenger);
        // Now the switch starts and binds the service. It shows Running, toasts a prompt to open
        // the front camera, shares its reply messenger and logs the service's first message, 0.
        assertTrue(ShadowLog.getLogsForTag("SelfieFlashActivity").stream().anyMatch(log -> log.msg.equals("First message from service: 0")));

        activity.startStopSwitch.performClick();
        assertEquals(app.getString(R.string.stopped), activity.startStopText.getText().toString());
        assertEquals(SelfieFlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Pressing the switch again stops the service, unbinds it and shows Stopped.
        assertFalse(activity.serviceBound);
    }

    @Test
    public void buttonShowsTurnedWhileTheFrontCameraIsInUse()
    {
        prefs.edit().putInt(app.getString(R.string.pref_flash_button_x), 30).putInt(app.getString(R.string.pref_flash_button_y), 70).commit();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        startWithFrontCamera();
        assertEquals(View.VISIBLE, button().getVisibility());
        assertEquals(70, params(button()).x);
        // The stored x is 30 and y is 70, but with the display turned 90 degrees the window gets x
        // 70 and y 30, so the stored pair is swapped.
        assertEquals(30, params(button()).y);

        tap(button());
        assertNotNull(flash());
        frontCamera(false);
        assertEquals(View.GONE, button().getVisibility());
        advance(300);
        // Freeing the front camera hides the button at once; the open flash goes within 300 ms.
        assertNull(flash());

        // The back camera (id 0) being free says nothing of the front one.
        camera("0", false);
        // Events about camera id 0 leave the hidden button as it is.
        assertEquals(View.GONE, button().getVisibility());
    }

    @Test
    public void tapShowsTheStoredFlashAtFullBrightnessUntilItsTimeIsUp()
    {
        // Size 100 and time 3 are stored.
        prefs.edit().putInt(app.getString(R.string.pref_size), 100).putInt(app.getString(R.string.pref_flash_time), 3).commit();
        startWithFrontCamera();
        tap(button());
        View flash = flash();
        assertEquals(100, flash.getLayoutParams().width);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams)flash.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT));
        // Brightness is forced to full while the flash shows and goes back to -1, the override
        // value meaning none, afterwards.
        assertEquals(1f, params(overlay()).screenBrightness, 0f);
        advance(2900);
        assertNotNull(flash());
        advance(400);
        // The flash still shows at 2.9 s and is gone by 3.3 s, so a time of 3 means three seconds.
        assertNull(flash());
        assertEquals(-1f, params(overlay()).screenBrightness, 0f);

        tap(button());
        assertNotNull(flash());
        tap(button());
        advance(300);
        // A second tap while the flash shows hides it within 300 ms, so taps toggle the flash.
        assertNull(flash());
    }

    @Test
    public void longPressAndDragStoresTheDropPosition()
    {
        startWithFrontCamera();
        ImageView button = button();
        int startX = params(button).x;
        // A quick swipe, released before the long press, moves nothing.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 110, 210);
        touch(button, MotionEvent.ACTION_UP, 110, 210);
        assertFalse(prefs.contains(app.getString(R.string.pref_flash_button_x)));
        assertEquals(startX, params(button).x);

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // The finger stays down for 350 ms of looper time before moving, so the press becomes a
        // long press.
        advance(350);
        touch(button, MotionEvent.ACTION_MOVE, 110, 210);
        View ghost = overlay().getChildAt(0);
        int half = DisplayHelper.dpToPx(app, 20);
        // The drag shows a ghost whose x is the start x plus the 110 px move, less half of 20 dp.
        // For example, a start of 500 with half equal to 20 gives 590.
        assertEquals(startX + 110 - half, (int)ghost.getX());
        touch(button, MotionEvent.ACTION_UP, 110, 210);
        assertEquals(startX + 110 - half, prefs.getInt(app.getString(R.string.pref_flash_button_x), 0));
        assertEquals(startX + 110 - half, params(button).x);
        assertEquals(1, overlay().getChildCount());
        advance(500);
        // The same x is stored and applied to the button on release. The ghost stays in the
        // overlay briefly and is gone within 500 ms.
        assertEquals(0, overlay().getChildCount());

        // Turned upside down, the button still lands where it is dropped.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        advance(350);
        touch(button, MotionEvent.ACTION_MOVE, 80, 90);
        touch(button, MotionEvent.ACTION_UP, 80, 90);
        // After the turn, the button's window position is checked against the ghost's on-screen
        // position, not a computed figure.
        assertEquals((int)ghost.getX(), params(button).x);
        assertEquals((int)ghost.getY(), params(button).y);
    }

    /** A media store that answers a query with no cursor. */
    public static class NoCursorMediaStore extends ContentProvider
    {
        public boolean onCreate() { return true; }
        /**
         * Returning no cursor is the case the service meets when this provider answers its image
         * query.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void newImageInTheMediaStoreHidesTheFlash()
    {
        startWithFrontCamera();
        tap(button());
        assertNotNull(flash());
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        advance(300);
        // A change notified on external images hides the flash within 300 ms.
        assertNull(flash());

        Robolectric.setupContentProvider(NoCursorMediaStore.class, MediaStore.AUTHORITY);
        tap(button());
        app.getContentResolver().notifyChange(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null);
        advance(300);
        // With the media store answering no cursor, a change on internal images still hides the
        // flash.
        assertNull(flash());

        // A flash shown again gets its full time, not what was left of the hidden one's.
        tap(button());
        advance(7100);
        // No flash time is stored here, and the flash must still show 7.1 s after the new tap.
        assertNotNull(flash());
    }

    @Test
    public void destroyWhileTheFlashShowsReleasesWindowsAndObservers()
    {
        ServiceController<SelfieFlashService> controller = startWithFrontCamera();
        tap(button());
        controller.destroy();
        advance(2000);
        assertTrue(windows(View.class).isEmpty());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
        // Destroying the service while the flash shows must remove every window and unregister the
        // observers on both image URIs, even after delayed tasks have run.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.INTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void firstShownButtonBringsTheTipThenTheLongPressTipOnce()
    {
        Robolectric.buildService(SelfieFlashService.class).create();
        advance(1000);
        frontCamera(true);
        // The tip flags are unset, so the first time the button shows, a tip bubble window
        // appears.
        LinearLayout tip = (LinearLayout)windows(LinearLayout.class).get(0);
        tip.findViewById(R.id.tip_bubble_ok).performClick();
        assertFalse(windows(LinearLayout.class).contains(tip));
        // OK on the first tip removes that window, and the long-press tip follows in its place.
        tip = (LinearLayout)windows(LinearLayout.class).get(0);
        assertEquals(app.getString(R.string.flash_button_long_click_tip), ((TextView)tip.findViewById(R.id.tip_text)).getText().toString());
        TextView gotIt = tip.findViewById(R.id.tip_bubble_ok);
        assertEquals(app.getString(R.string.gotit), gotIt.getText().toString());
        gotIt.performClick();
        advance(3000);
        // Three seconds after Got it, no tip windows remain.
        assertTrue(windows(LinearLayout.class).isEmpty());
    }
}
