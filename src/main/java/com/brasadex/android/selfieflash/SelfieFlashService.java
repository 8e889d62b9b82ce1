/*
 * A started and bindable service that keeps a full-screen overlay window and a floating ring
 * button above other apps. Once a second it checks whether the front camera is busy: the button is
 * shown only then, and otherwise both the button and the flash are hidden. Tapping the button adds
 * a tinted shape at full screen brightness as a selfie light. The light hides after the stored
 * number of seconds, on a second tap, when the camera is released, or when the image media store
 * changes. Holding and dragging moves a ghost ring, and on release its position is stored in
 * ROTATION_0 terms in shared preferences, which updateButtonPosition maps back to the current
 * rotation. Bound clients receive a Messenger that answers message 0 with a reply.
 */
package com.brasadex.android.selfieflash;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class SelfieFlashService extends Service
{
    private static final String TAG = SelfieFlashService.class.getSimpleName();
    /**
     * Gates all verbose logging in the handler, the configuration change, the touch listener and
     * the media observers.
     */
    private static boolean DEBUG = false;
    Messenger serviceMessenger;
    /**
     * Taken from the replyTo of each incoming message, so it points at the latest sender; it stays
     * null until a message arrives.
     */
    Messenger replyMessenger = null;
    MessageHandler handler;
    private OverlayLayoutParams overlayParams;
    private RelativeLayout rootLayout;
    private ImageView flashButton;
    private FlashOverlayParams flashButtonParams;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    private ActivityManager activityManager;
    private Drawable shapeDrawable;
    private View flashView;
    private int flashSize;
    /**
     * Indexed by the stored shape preference, which must lie between 0 and 9, or creating the
     * drawable throws ArrayIndexOutOfBoundsException.
     */
    private Integer[] shapeResIds = {R.drawable.ring, R.drawable.square_border, R.drawable.heart_border, R.drawable.star_border, R.drawable.heart, R.drawable.star_circle, R.drawable.flower, R.drawable.sun, R.drawable.light_border, R.drawable.smiley};
    private int shapeIndex;
    private int shapeColor;
    private RelativeLayout.LayoutParams flashParams;
    /**
     * Static and set to the service itself in onCreate; it serves as the Context for preferences,
     * dp conversion, the camera manager and media queries.
     */
    private static Context appContext;
    private SharedPreferences prefs;
    /**
     * Written only by camera availability callbacks and read by the polling loop, so it holds the
     * last reported state rather than a fresh query.
     */
    private boolean frontCameraInUse = false;
    private CameraManager cameraManager;
    private int displayWidth;
    private int displayHeight;
    private LinearLayout tipBubble;
    /**
     * The raw stored button position in ROTATION_0 terms, refreshed by updateButtonPosition; the
     * tip bubbles are also placed from it.
     */
    private int flashButtonX;
    private int flashButtonY;
    /**
     * Set by the long-press runnable and cleared on release and by the 500 ms cleanup; while it is
     * set, move events drag the ghost.
     */
    private boolean longPressing = false;
    private int flashTimeSeconds;
    private ImageView ghostButton;
    private RelativeLayout.LayoutParams ghostParams;
    /**
     * Set on each press and cleared once the finger strays more than 50 px; on release it decides
     * between a tap and a drag.
     */
    private boolean tapPending = false;
    private ContentObserver internalImagesObserver;
    private ContentObserver externalImagesObserver;

    /**
     * Holds the service weakly, so queued messages do not keep a destroyed service alive; once the
     * service is collected, messages are dropped.
     */
    private static class MessageHandler extends Handler
    {
        private final WeakReference<SelfieFlashService> serviceRef;

        MessageHandler(SelfieFlashService service)
        {
            serviceRef = new WeakReference<SelfieFlashService>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SelfieFlashService service = serviceRef.get();
            if(service != null)
            {
                // Overwritten by every message, unknown ones included.
                service.replyMessenger = msg.replyTo;
                switch(msg.what)
                {
                    // Message 0 is a handshake: the service answers with its own message 0 to the
                    // sender's replyTo.
                    case 0:
                        if(DEBUG) Log.v(TAG, "First message received: " + msg.replyTo);
                        final Message pingMessage = Message.obtain(null, 0);
                        try
                        {
                            service.replyMessenger.send(pingMessage);
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        if(DEBUG) Log.v(TAG, "bound");
        // serviceMessenger is built in onCreate, which runs before any bind.
        return serviceMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        if(DEBUG) Log.v(TAG, "unbound");
        return super.onUnbind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Only logs sizes and positions when DEBUG is set; displayWidth and displayHeight keep the
        // values captured in onCreate.
        super.onConfigurationChanged(newConfig);

        if(DEBUG) Log.v(TAG, "-------------------------- ");
        if(DEBUG) Log.v(TAG, "getDisplayWidth: " + DisplayHelper.getDisplayWidth(appContext));
        if(DEBUG) Log.v(TAG, "displayWidth: " + displayWidth);
        if(DEBUG) Log.v(TAG, "getDisplayHeight: " + DisplayHelper.getDisplayHeight(appContext));
        if(DEBUG) Log.v(TAG, "displayHeight: " + displayHeight);

        if(DEBUG) Log.v(TAG, "-------------------------- ");

        if(DEBUG) Log.v(TAG, "flashButtonPositionX: " + flashButtonX);
        if(DEBUG) Log.v(TAG, "flashButtonParam.x: " + flashButtonParams.x);
        if(DEBUG) Log.v(TAG, "flashButtonPositionY: " + flashButtonY);
        if(DEBUG) Log.v(TAG, "flashButtonParam.y: " + flashButtonParams.y);
        if(DEBUG) Log.v(TAG, "-------------------------- ");

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {

        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(DEBUG) Log.v(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the intent.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created first, because both the binder and the delayed removal in hideFlashOverlay run
        // on this handler.
        handler = new MessageHandler(this);
        serviceMessenger = new Messenger(handler);

        appContext = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        displayWidth = DisplayHelper.getDisplayWidth(appContext);
        displayHeight = DisplayHelper.getDisplayHeight(appContext);

        // By default the flash is as wide as the display and lasts 7 seconds.
        flashSize = prefs.getInt(getString(R.string.pref_size), displayWidth);
        flashTimeSeconds = prefs.getInt(getString(R.string.pref_flash_time), 7);

        // overlay vars
        overlayParams = new OverlayLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // main holder
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.selfie_flash_service_layout, null);
        rootLayout.setFocusable(true);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The root overlay stays attached from here until onDestroy; the flash view and the ghost
        // come and go as its children.
        if(rootLayout.getParent() == null) windowManager.addView(rootLayout, overlayParams);

        shapeIndex = prefs.getInt(getString(R.string.pref_shape), 0);
        shapeColor = prefs.getInt(getString(R.string.pref_color), getResources().getColor(R.color.amber_50));
        // The shape is tinted with the stored color, or amber_50 when no color is stored.
        shapeDrawable = VectorDrawableCompat.create(getResources(), shapeResIds[shapeIndex], null);
        shapeDrawable.setTint(shapeColor);

        flashView = new View(this);
        flashView.setBackground(shapeDrawable);

        // A flashSize-pixel square centered in the root; showFlashOverlay rebuilds it so that a
        // changed size applies.
        flashParams = new RelativeLayout.LayoutParams(flashSize, flashSize);
        flashParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        flashButton = new ImageView(this);
        flashButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_ring, null));
        flashButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparent, null));

        // The ghost is drawn inside the root overlay during a drag, so the real button's window
        // moves only on release.
        ghostButton = new ImageView(appContext);
        ghostButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_ring, null));
        ghostButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparent, null));

        // 40 dp like the button; it starts centered, and the first drag move places it with setX
        // and setY.
        ghostParams = new RelativeLayout.LayoutParams(DisplayHelper.dpToPx(appContext, 40), DisplayHelper.dpToPx(appContext, 40));
        ghostParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The button window is 40 dp square; updateButtonPosition has to run after this because it
        // writes into flashButtonParams.
        flashButtonParams = new FlashOverlayParams(DisplayHelper.dpToPx(this, 40), DisplayHelper.dpToPx(this, 40));
        updateButtonPosition();

        windowManager.addView(flashButton, flashButtonParams);
        // Stays hidden until the polling loop sees the front camera in use.
        flashButton.setVisibility(View.GONE);

        flashButton.setOnTouchListener(new View.OnTouchListener()
        {
            // Where the last ACTION_DOWN landed, relative to the button; the 50 px tap threshold
            // is measured from here.
            float downX;
            float downY;

            // kept across touch events so that removeCallbacks cancels the runnable that was posted
            final Runnable longPressRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    longPressing = true;
                    // Adding a view that already has a parent throws, hence the check.
                    if(ghostButton.getParent() == null) rootLayout.addView(ghostButton, ghostParams);
                    windowManager.updateViewLayout(rootLayout, overlayParams);
                }
            };

            final Runnable hideFlashRunnable = new Runnable()
            {
                public void run()
                {
                    hideFlashOverlay();
                }
            };

            @Override
            public boolean onTouch(final View view, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        tapPending = true;
                        longPressing = false;
                        // A press held for 350 ms enters drag mode; an earlier release cancels it
                        // below.
                        view.postDelayed(longPressRunnable, 350);
                        return true;

                    case MotionEvent.ACTION_UP:
                        longPressing = false;
                        view.removeCallbacks(longPressRunnable);
                        // The finger stayed within 50 px on both axes, so the press counts as a
                        // tap that toggles the flash.
                        if(tapPending)
                        {
                            if(flashView.getParent() == null)
                            {
                                showFlashOverlay();
                                // An auto-hide left from a flash hidden otherwise must not cut
                                // this one short. Tapping again while the flash is shown cancels
                                // this auto-hide and hides at once.
                                flashView.removeCallbacks(hideFlashRunnable);
                                // For example, a flashTimeSeconds of 7 hides the flash after 7000
                                // ms.
                                flashView.postDelayed(hideFlashRunnable, flashTimeSeconds * 1000);
                            }
                            else
                            {
                                flashView.removeCallbacks(hideFlashRunnable);
                                hideFlashOverlay();
                            }
                        }
                        // A swipe released before the long press placed no ghost, so nothing
                        // is stored.
                        else if(ghostButton.getParent() != null)
                        {
                            // Converts the ghost's on-screen position back to ROTATION_0 terms, as
                            // the inverse of updateButtonPosition. For example, at ROTATION_180
                            // with a width of 1080 and the ghost at x 300, the stored value is
                            // 780, and updateButtonPosition then gives 1080 − 780 = 300 again.
                            if(getDisplayRotation() == Surface.ROTATION_0)
                            {
                                prefs.edit().putInt(getString(R.string.pref_flash_button_x), (int)ghostButton.getX()).putInt(getString(R.string.pref_flash_button_y), (int)ghostButton.getY()).apply();
                            }
                            else if(getDisplayRotation() == Surface.ROTATION_180)
                            {
                                prefs.edit().putInt(getString(R.string.pref_flash_button_x), displayWidth - (int)ghostButton.getX()).putInt(getString(R.string.pref_flash_button_y), displayHeight - (int)ghostButton.getY()).apply();
                            }
                            else if(getDisplayRotation() == Surface.ROTATION_90)
                            {
                                prefs.edit().putInt(getString(R.string.pref_flash_button_x), (int)ghostButton.getY()).putInt(getString(R.string.pref_flash_button_y), (int)ghostButton.getX()).apply();
                            }
                            else if(getDisplayRotation() == Surface.ROTATION_270)
                            {
                                prefs.edit().putInt(getString(R.string.pref_flash_button_x), displayWidth - (int)ghostButton.getY()).putInt(getString(R.string.pref_flash_button_y), displayHeight - (int)ghostButton.getX()).apply();
                            }
                            // Rereads the stored position, moves the button window there and shows
                            // it.
                            updateButtonPosition();
                            windowManager.updateViewLayout(flashButton, flashButtonParams);
                            flashButton.setVisibility(View.VISIBLE);
                        }

                        // 500 ms after any release, tap or drag, the ghost is removed and drag
                        // mode ends.
                        view.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if(ghostButton.getParent() != null) rootLayout.removeView(ghostButton);
                                longPressing = false;
                            }
                        }, 500);

                        return false;

                    case MotionEvent.ACTION_MOVE:
                        // More than 50 px on either axis, such as 60 px sideways with no vertical
                        // movement, ends tap status for the rest of the press.
                        if(Math.abs(event.getX() - downX) > 50 || Math.abs(event.getY() - downY) > 50)
                        {
                            if(DEBUG) Log.v(TAG, "movementX: " + Math.abs(event.getX() - downX));
                            if(DEBUG) Log.v(TAG, "movementY: " + Math.abs(event.getY() - downY));
                            tapPending = false;
                        }
                        if(longPressing)
                        {
                            // Event coordinates are relative to the button, so adding the button
                            // window's x and y gives a position in the full-screen root, and
                            // subtracting 20 dp (half the ghost) centers it under the finger. For
                            // example, a touch at 10 px in a button at x 400, with 20 dp equal to
                            // 53 px, places the ghost at 357.
                            ghostButton.setX(event.getX() + flashButtonParams.x - DisplayHelper.dpToPx(appContext, 20));
                            ghostButton.setY(event.getY() + flashButtonParams.y - DisplayHelper.dpToPx(appContext, 20));
                        }
                        // Returning true keeps the move events coming to this listener.
                        return true;

                    default:
                        return false;
                }
            }
        });

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A polling loop on the main thread that reposts itself every 1000 ms.
        flashButton.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The button is removed only in onDestroy, which ends the polling.
                if(flashButton.getParent() == null) return;
                try
                {
                    if(isFrontCameraInUse())
                    {
                        updateButtonPosition();
                        windowManager.updateViewLayout(flashButton, flashButtonParams);

                        flashButton.setVisibility(View.VISIBLE);

                        // The first time the button appears, the first-time tip shows, and it
                        // chains to the long-click tip; otherwise the long-click tip shows once,
                        // on its own. Each flag is cleared before its tip shows, so no tip
                        // repeats.
                        if(prefs.getBoolean("first_time_service", true))
                        {
                            prefs.edit().putBoolean("first_time_service", false).apply();
                            showFirstTimeTip();
                        }
                        else if(prefs.getBoolean("first_time_service_long_click_tip", true))
                        {
                            prefs.edit().putBoolean("first_time_service_long_click_tip", false).apply();
                            showLongClickTip();
                        }
                    }
                    else
                    {
                        flashButton.setVisibility(View.GONE);
                        hideFlashOverlay();
                    }
                }
                catch (CameraAccessException e)
                {
                    e.printStackTrace();
                }
                // Reposted even after a CameraAccessException, so polling continues.
                flashButton.postDelayed(this, 1000);
            }
        }, 1000);

        // Any change under the internal images URI, descendants included, such as a saved photo,
        // hides the flash; the timestamp is only logged.
        internalImagesObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange)
            {
                if(DEBUG) Log.v(TAG, "Internal Media has been changed");
                super.onChange(selfChange);

                final Long timestamp = getLatestMediaTimestamp(appContext, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                if(DEBUG) Log.v(TAG, "timestamp: " + timestamp);

                hideFlashOverlay();
            }
        };
        getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalImagesObserver);

        // The same as the internal observer, for the external images URI.
        externalImagesObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange)
            {
                if(DEBUG) Log.v(TAG, "External Media has been changed");
                super.onChange(selfChange);

                final Long timestamp = getLatestMediaTimestamp(appContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if(DEBUG) Log.v(TAG, "timestamp: " + timestamp);

                hideFlashOverlay();
            }
        };
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalImagesObserver);
    }

    /**
     * Returns DATE_ADDED of the newest row (MediaStore stores it in seconds), or -1 when the query
     * returns no cursor or no rows.
     */
    private Long getLatestMediaTimestamp(Context context, Uri contentUri)
    {
        final Cursor cursor = context.getContentResolver().query(contentUri, null, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        long timeStamp = -1;
        if (cursor != null && cursor.moveToNext()) {
            timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
        }
        if (cursor != null) cursor.close();
        return timeStamp;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Each window is removed only if it is attached; detaching flashButton ends the polling
        // loop.
        if(rootLayout.getParent() != null) windowManager.removeView(rootLayout);
        if(flashButton.getParent() != null) windowManager.removeView(flashButton);
        getContentResolver().unregisterContentObserver(internalImagesObserver);
        getContentResolver().unregisterContentObserver(externalImagesObserver);

        hideFlashOverlay();
    }

    /**
     * Rereads shape, color and size, so changes in settings take effect on the next flash;
     * showFlashOverlay builds the layout from the new size.
     */
    private void applyPreferences()
    {
        shapeIndex = prefs.getInt(getString(R.string.pref_shape), 0);
        shapeColor = prefs.getInt(getString(R.string.pref_color), getResources().getColor(R.color.amber_50));
        shapeDrawable = VectorDrawableCompat.create(getResources(), shapeResIds[shapeIndex], null);
        shapeDrawable.setTint(shapeColor);
        flashSize = prefs.getInt(getString(R.string.pref_size), displayWidth);
        flashView.setBackground(shapeDrawable);
    }

    /**
     * Clears the long-click flag first, so the polling loop never shows that tip on its own; this
     * bubble's OK button removes it and opens the long-click tip instead.
     */
    private void showFirstTimeTip()
    {
        prefs.edit().putBoolean("first_time_service_long_click_tip", false).apply();

        tipBubble = (LinearLayout) inflater.inflate(R.layout.tip_bubble, null);
        FlashOverlayParams tipBubbleParams = new FlashOverlayParams(DisplayHelper.dpToPx(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT);

        // 80 dp left of and 45 dp below the stored ROTATION_0 position, not the rotated window
        // position.
        tipBubbleParams.x = flashButtonX - DisplayHelper.dpToPx(appContext, 80);
        tipBubbleParams.y = flashButtonY + DisplayHelper.dpToPx(appContext, 45);

        windowManager.addView(tipBubble, tipBubbleParams);

        TextView okButton = tipBubble.findViewById(R.id.tip_bubble_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(tipBubble.getParent() != null)
                {
                    windowManager.removeView(tipBubble);
                    showLongClickTip();
                }
            }
        });
    }

    /**
     * Reuses the tip layout with the long-click text and the gotit label; tipBubble is reassigned,
     * so the button acts on this bubble.
     */
    private void showLongClickTip()
    {
        tipBubble = (LinearLayout) inflater.inflate(R.layout.tip_bubble, null);
        FlashOverlayParams tipBubbleParams = new FlashOverlayParams(DisplayHelper.dpToPx(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT);

        tipBubbleParams.x = flashButtonX - DisplayHelper.dpToPx(appContext, 80);
        tipBubbleParams.y = flashButtonY + DisplayHelper.dpToPx(appContext, 45);

        windowManager.addView(tipBubble, tipBubbleParams);

        TextView tipTextView = tipBubble.findViewById(R.id.tip_text);
        tipTextView.setText(R.string.flash_button_long_click_tip);

        TextView gotItButton = tipBubble.findViewById(R.id.tip_bubble_ok);
        gotItButton.setText(R.string.gotit);
        gotItButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(tipBubble.getParent() != null)
                {
                    windowManager.removeView(tipBubble);
                }
            }
        });
    }

    /**
     * Finds a front-facing camera and registers a callback for it that reports once and then
     * unregisters. A newly registered callback is told each camera's current availability, so
     * frontCameraInUse is updated later, on the main thread, and this call returns the value from
     * earlier reports. It returns false when there is no front camera or when a lookup fails.
     */
    private boolean isFrontCameraInUse() throws CameraAccessException
    {
        // Fetched again on each call.
        cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            for (final String id : cameraManager.getCameraIdList())
            {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                // A null LENS_FACING fails to unbox, and the NullPointerException is caught below,
                // giving false.
                int lens = characteristics.get(CameraCharacteristics.LENS_FACING);
                // front facing
                if (lens == CameraCharacteristics.LENS_FACING_FRONT)
                {
                    cameraManager.registerAvailabilityCallback(new CameraManager.AvailabilityCallback()
                    {
                        @Override
                        public void onCameraAvailable(final String cameraId)
                        {
                            super.onCameraAvailable(cameraId);
                            // Only the front camera's first event sets the flag and unregisters
                            // the callback; events for other camera ids are ignored.
                            if(!cameraId.equals(id)) return;
                            frontCameraInUse = false;
                            cameraManager.unregisterAvailabilityCallback(this);
                        }

                        @Override
                        public void onCameraUnavailable(final String cameraId)
                        {
                            super.onCameraUnavailable(cameraId);
                            if(!cameraId.equals(id)) return;
                            frontCameraInUse = true;
                            cameraManager.unregisterAvailabilityCallback(this);
                        }

                    }, null);

                    return frontCameraInUse;
                }
            }
        }
        catch (CameraAccessException | NullPointerException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Acts only when the flash is not showing: it rereads the preferences, centers the shape in
     * the root at flashSize, and sets the window brightness to full.
     */
    private void showFlashOverlay()
    {
        if(flashView.getParent() == null)
        {
            applyPreferences();
            flashParams = new RelativeLayout.LayoutParams(flashSize, flashSize);
            flashParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rootLayout.addView(flashView, flashParams);
            overlayParams.screenBrightness = 1f;
            windowManager.updateViewLayout(rootLayout, overlayParams);
        }
    }

    /**
     * The removal waits 300 ms on the handler; a brightness of −1 hands control back to the system
     * setting.
     */
    private void hideFlashOverlay()
    {
        if(flashView.getParent() != null)
        {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootLayout.removeView(flashView);
                    overlayParams.screenBrightness = -1f;
                    // The root may be gone already if the service was destroyed meanwhile.
                    if(rootLayout.getParent() != null) windowManager.updateViewLayout(rootLayout, overlayParams);
                }
            }, 300);
        }
    }

    private void updateButtonPosition()
    {
        // The defaults center the 40 dp button: half the display minus 20 dp, so a width of 1080
        // with 20 dp equal to 53 px gives 487.
        flashButtonX = prefs.getInt(getString(R.string.pref_flash_button_x), (displayWidth / 2) - DisplayHelper.dpToPx(appContext, 20));
        flashButtonY = prefs.getInt(getString(R.string.pref_flash_button_y), (displayHeight / 2) - DisplayHelper.dpToPx(appContext, 20));
        // Stored coordinates are in ROTATION_0 terms. ROTATION_90 and ROTATION_270 swap the axes,
        // and ROTATION_180 and ROTATION_270 measure from the far edges of the size captured in
        // onCreate.
        switch(getDisplayRotation())
        {
            case Surface.ROTATION_0:
                flashButtonParams.x = flashButtonX;
                flashButtonParams.y = flashButtonY;
                break;
            case Surface.ROTATION_90:
                flashButtonParams.x = flashButtonY;
                flashButtonParams.y = flashButtonX;
                break;
            case Surface.ROTATION_180:
                flashButtonParams.x = displayWidth - flashButtonX;
                flashButtonParams.y = displayHeight - flashButtonY;
                break;
            // For example, stored (100, 200) with a width of 1080 and a height of 1920 gives x =
            // 1920 − 200 = 1720 and y = 1080 − 100 = 980.
            case Surface.ROTATION_270:
                flashButtonParams.x = displayHeight - flashButtonY;
                flashButtonParams.y = displayWidth - flashButtonX;
                break;
        }
    }

    /**
     * Read fresh from the default display on each call, unlike displayWidth and displayHeight.
     */
    private int getDisplayRotation()
    {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }
}
