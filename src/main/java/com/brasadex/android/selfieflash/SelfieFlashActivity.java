/*
 * A PreferenceActivity settings screen for a front-camera flash overlay: tapping a preference
 * opens a dialog that writes the flash size, flash time, color, shape or button position into the
 * default SharedPreferences. The start/stop switch starts SelfieFlashService and binds to it. On
 * connecting, the shared ServiceConnection sends a what=0 Message whose replyTo is a Messenger
 * over MessageHandler. A broadcast receiver takes license result codes and may show a retry or
 * get-plus dialog. onResume binds to a service in the package from DisplayHelper.getPackageKey
 * whenever that package is installed. The dialogs share rootLayout and listView, and they
 * temporarily add previewView or flashButton on top of the hidden list, removing them again on
 * dismiss.
 */
package com.brasadex.android.selfieflash;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.lang.ref.WeakReference;

/**
 * Implements ColorPickerDialogListener so that the full color picker opened in showColorDialog
 * reports its result through onColorSelected.
 */
public class SelfieFlashActivity extends PreferenceActivity
        implements ColorPickerDialogListener {

    private static final String TAG = SelfieFlashActivity.class.getSimpleName();
    /**
     * Gates most of the verbose logging; the Log.v calls in startOverlayService, onDestroy and
     * MessageHandler always log.
     */
    private static boolean DEBUG = false;
    private Context context;
    SharedPreferences prefs;
    Switch startStopSwitch;
    TextView startStopText;
    private ListView listView;
    Preference sizePref;
    Preference flashButtonPref;
    Preference infoPref;
    Preference colorPref;
    Preference shapePref;
    Preference flashTimePref;
    Preference overlayPref;
    Preference ratePref;
    Preference titlePref;
    RelativeLayout rootLayout;
    RelativeLayout.LayoutParams sizeLayoutParams;
    /**
     * Pixel size of the display, read once in onCreate; used as the size seek bar maximum, for
     * percentages and for centering the flash button.
     */
    int displayWidth, displayHeight;
    /**
     * Side length in pixels of the square flash preview, loaded from pref_size and defaulting to
     * the full display width.
     */
    int flashSize;
    int defaultSize;
    /**
     * Flash time in seconds; the time dialog maps its last two bar steps to 60 and 120.
     */
    int flashTime;
    /**
     * Color picked in the basic color dialog; 0 means nothing picked, and the OK handler saves
     * only non-zero values. It is a field, so a pick survives into the next opening of the dialog.
     */
    int selectedColor = 0;
    private ShapeAdapter shapeAdapter;
    ImageView flashButton;
    private RelativeLayout.LayoutParams buttonLayoutParams;
    private AlertDialog shapesDialog;
    private GridView shapesGrid;
    /**
     * Preview of the flash size, shown centered while the size dialog is open and removed on
     * dismiss and in onPause.
     */
    View previewView;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    Messenger serviceMessenger = null;
    /**
     * Handed to the bound service as replyTo so its replies arrive in MessageHandler.
     */
    Messenger replyMessenger;
    /**
     * Guards unbindService so it runs only while a binding is recorded, in stopOverlayService and
     * onDestroy.
     */
    boolean serviceBound;
    private MessageHandler handler;
    private AlertDialog sizeDialog;
    /**
     * The array index is what pref_shape stores, so reordering these entries changes the meaning
     * of saved values; index 0 is the only shape left usable when the signature check fails.
     */
    private int[] shapeIds = {
            R.drawable.ring,
            R.drawable.square_border,
            R.drawable.heart_border,
            R.drawable.star_border,
            R.drawable.heart,
            R.drawable.star_circle,
            R.drawable.flower,
            R.drawable.sun,
            R.drawable.light_border,
            R.drawable.smiley
    };


    /**
     * One listener serves every clickable preference and dispatches by object identity against the
     * fields set in onCreate; returning false leaves normal preference click handling in place.
     */
    private Preference.OnPreferenceClickListener preferenceClickListener =
            new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference == sizePref) {
                showSizeDialog();
            } else if (preference == infoPref) {
                if (DEBUG) {
                    Log.v(TAG, "pref: " + preference.getKey());
                }
            } else if (preference == colorPref) {
                showColorDialog();
            } else if (preference == shapePref) {
                showShapeDialog();
            } else if (preference == flashTimePref) {
                showTimeDialog();
            } else if (preference == flashButtonPref) {
                showButtonPositionDialog();
            } else if (preference == overlayPref) {
                // Opens the system overlay-permission page for this package only, through a
                // "package" scheme URI built from getPackageName.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            } else if (preference == ratePref) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.play_url)));
                context.startActivity(intent);
            }

            return false;
        }
    };

    /**
     * Moves the check mark by storing the tapped position and redrawing the grid. For example,
     * tapping position 4 while hasMatchingSignature is false still shows the check on 4, but saves
     * 0 to pref_shape.
     */
    AdapterView.OnItemClickListener shapeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            shapeAdapter.setSelectedPosition(position);
            shapeAdapter.notifyDataSetChanged();
            if (!DisplayHelper.hasMatchingSignature(context, getPackageName(), DisplayHelper.getPackageKey(context))) {
                prefs.edit().putInt(getString(R.string.pref_shape), 0).apply();
            } else {
                prefs.edit().putInt(getString(R.string.pref_shape), position).apply();
            }
        }
    };

    /**
     * Mode 1 builds a Retry dialog and any other mode a Get Plus dialog. The dialog cannot be
     * cancelled, so the user has to press a button, and every button path sets a level in
     * DisplayHelper.
     */
    private void showLicenseDialog(final int mode) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // user clicked Retry/Get Plus
                        if (mode == 1) {
                            // Builds an explicit intent: the package is the key from getPackageKey
                            // and the class name is that key followed by the plus_service string.
                            // It carries the license-check request extra.
                            Intent intent = new Intent();
                            String packageName = DisplayHelper.getPackageKey(context);
                            String serviceName = DisplayHelper.getPackageKey(context) + getString(R.string.plus_service);
                            intent.setComponent(new ComponentName(packageName, serviceName));
                            intent.setAction("com.brasadex.android.selfieflash.message.MESSAGE");
                            intent.putExtra(getString(R.string.request), DisplayHelper.getLicenseCheckRequest());
                            if (DEBUG) {
                                Log.v(TAG, "requesting to start SF Plus service");
                            }
                            // Reuses serviceConnection, so on connect this service also receives
                            // the what=0 message with replyMessenger. The level is set to the
                            // retry code at once, before any answer arrives.
                            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                            DisplayHelper.setLevel(DisplayHelper.getRetryCode());
                        } else {
                            // Get Plus opens plus_url and records the unlicensed level in the same
                            // step.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.plus_url)));
                            startActivity(intent);
                            DisplayHelper.setLevel(DisplayHelper.getUnlicensedCode());
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // user clicked Cancel
                        DisplayHelper.setLevel(DisplayHelper.getUnlicensedCode());
                        break;
                }
            }
        };

        // Theme id 0 makes the builder use the default dialog theme of the context.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder
                .setTitle(getString(R.string.license_issue))
                .setCancelable(false)
                .setMessage(mode == 1 ?
                        getString(R.string.unlicensed_dialog_retry_message) :
                        getString(R.string.unlicensed_dialog_message))
                .setPositiveButton(mode == 1 ?
                        getString(R.string.retry) :
                        getString(R.string.get_plus), dialogClickListener)
                .setNegativeButton(getString(R.string.cancel), dialogClickListener);
        AlertDialog dialog = builder.show();
        // Dialog buttons exist only after show(), so the Cancel text color is set on the shown
        // dialog.
        Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(getResources().getColor(R.color.grey_100));
    }

    /**
     * Registered in onCreate for the MESSAGE action. It compares the int extra "message" against
     * three codes: licensed sets the level silently, unlicensed opens the mode 0 dialog, and retry
     * opens the mode 1 dialog. Any other value, including the 0 that getInt returns for a missing
     * key unless a code equals 0, is ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // get message and decode into a callback operation
                if (intent.getExtras().getInt("message") ==
                        DisplayHelper.getLicensedCode()) {
                    DisplayHelper.setLevel(DisplayHelper.getLicensedCode());
                } else if (intent.getExtras().getInt("message") ==
                        DisplayHelper.getUnlicensedCode()) {
                    showLicenseDialog(0);
                } else if (intent.getExtras().getInt("message") ==
                        DisplayHelper.getRetryCode()) {
                    showLicenseDialog(1);
                }
            }
        }
    };

    /**
     * Returns an empty string when the package lookup fails, so the title then shows the app name
     * followed by a bare space.
     */
    private String getVersionName() {
        PackageInfo packageInfo = null;
        String versionName = "";
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Only ever called with 0, which adds no extra. The service is both started and bound, and a
     * started service keeps running after unbind until stopService.
     */
    private void startOverlayService(int message) {
        Log.v(TAG, "Starting service");
        Intent intent = new Intent(this, SelfieFlashService.class);
        if (message != 0) {
            intent.putExtra("message",message);
        }
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Shared by the overlay service binding and the plus service binding. Each connection stores
     * the Messenger and sends message what=0 carrying replyTo, which gives the other side a
     * channel back to MessageHandler.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceMessenger = new Messenger(iBinder);
            serviceBound = true;

            Message msg = Message.obtain(null, 0);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceMessenger = null;
            serviceBound = false;
        }
    };

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * The full picker's color is stored directly; dialogId is ignored because only one picker is
     * ever shown.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        prefs.edit().putInt(getString(R.string.pref_color), color).apply();
    }

    /**
     * When hasMatchingSignature is false, shows a basic dialog with three preset color buttons and
     * a get-all link; otherwise it opens the full color picker.
     */
    private void showColorDialog() {
        if (!DisplayHelper.hasMatchingSignature(this, getPackageName(), DisplayHelper.getPackageKey(context))) {
            LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_colors, null);
            // Each preset button's tag holds the resolved color int, so one click handler can read
            // the choice from whichever view was tapped.
            final Button whiteButton = dialogLayout.findViewById(R.id.def_color_white);
            whiteButton.setTag(getResources().getColor(R.color.white));
            final Button warmButton = dialogLayout.findViewById(R.id.def_color_warm);
            warmButton.setTag(getResources().getColor(R.color.amber_50));
            final Button coldButton = dialogLayout.findViewById(R.id.def_color_cold);
            coldButton.setTag(getResources().getColor(R.color.blue_50));
            final View getAllButton = dialogLayout.findViewById(R.id.get_all_colors);
            View.OnClickListener buttonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view == getAllButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.plus_url)));
                        context.startActivity(intent);
                    } else {
                        // Clears all three presets before selecting the tapped one, so at most one
                        // stays highlighted.
                        whiteButton.setSelected(false);
                        warmButton.setSelected(false);
                        coldButton.setSelected(false);
                        view.setSelected(true);
                        // Only remembers the choice; nothing is saved until OK.
                        selectedColor = (Integer) view.getTag();

                    }
                }
            };
            whiteButton.setOnClickListener(buttonListener);
            warmButton.setOnClickListener(buttonListener);
            coldButton.setOnClickListener(buttonListener);
            getAllButton.setOnClickListener(buttonListener);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Skips saving while no preset has been chosen, leaving the stored
                                // color unchanged.
                                if (selectedColor != 0) {
                                    prefs.edit().putInt(getString(R.string.pref_color), selectedColor).apply();
                                }
                                dialogInterface.dismiss();
                                break;

                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
                builder.setView(dialogLayout).setTitle(getString(R.string.select_color)).setPositiveButton(getString(R.string.ok), dialogClickListener);
                builder.show();

        } else {
            LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_colors, null);
            View getAllButton = dialogLayout.findViewById(R.id.get_all_colors);
            getAllButton.setVisibility(View.GONE);
            // The picker starts on amber_50 with the material presets and no alpha slider; the
            // result comes back through onColorSelected.
            ColorPickerDialog.newBuilder()
                    .setColor(getResources().getColor(R.color.amber_50))
                    .setPresets(ColorPickerDialog.MATERIAL_COLORS)
                    .setAllowPresets(true)
                    .setShowAlphaSlider(false)
                    .show(this);
        }
    }

    /**
     * Builds a fresh ShapeAdapter on each opening, so no check mark shows until the user taps a
     * shape.
     */
    private void showShapeDialog() {
        LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_shapes, null);

        View getAllButton = dialogLayout.findViewById(R.id.get_all_shapes);
        getAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.plus_url)));
                context.startActivity(intent);
            }
        });
        // The get-all link is shown only while hasMatchingSignature is false.
        if (DisplayHelper.hasMatchingSignature(context, getPackageName(), DisplayHelper.getPackageKey(context))) {
            getAllButton.setVisibility(View.GONE);
        }

        shapesGrid = dialogLayout.findViewById(R.id.shapes_grid);
        shapeAdapter = new ShapeAdapter(context, shapeIds);
        shapesGrid.setAdapter(shapeAdapter);
        shapesGrid.setOnItemClickListener(shapeClickListener);

        DialogInterface.OnClickListener shapesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialogInterface.dismiss();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setView(dialogLayout).setTitle(getString(R.string.select_shape))
                .setPositiveButton(getString(R.string.ok), shapesListener);
        shapesDialog = builder.show();

    }

    /**
     * Installed on rootLayout; only ACTION_DROP acts, and every event returns true so rootLayout
     * keeps receiving drag events.
     */
    private View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            if (DEBUG) {
                Log.v(TAG, "dragEvent: " + dragEvent);
            }
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
                case DragEvent.ACTION_DROP:
                    // Centers the button on the drop point in rootLayout coordinates. For example,
                    // a drop at x=500 with a button 120 px wide gives setX(440).
                    int newX = (int) (dragEvent.getX()-flashButton.getWidth()/2);
                    int newY = (int) (dragEvent.getY()-flashButton.getHeight()/2);
                    flashButton.setX(newX);
                    flashButton.setY(newY);
                    if (DEBUG) {
                        Log.v(TAG, "button x: " + flashButton.getX());
                    }
                    if (DEBUG) {
                        Log.v(TAG, "button y: " + flashButton.getY());
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    break;
            }
            return true;
        }
    };

    /**
     * Adds the 40dp flash button over the hidden list and lets the user drag it. The dialog is
     * placed at the bottom without dimming and passes outside touches on, so the button behind it
     * stays reachable.
     */
    private void showButtonPositionDialog() {
        // The button may still be attached from an earlier opening, and adding a view that already
        // has a parent throws.
        if (flashButton.getParent() == null) {
            rootLayout.addView(flashButton, buttonLayoutParams);
        }
        rootLayout.setOnDragListener(dragListener);
        flashButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The ClipData content is never read; the drop listener uses only the drop
                        // coordinates.
                        ClipData data = ClipData.newPlainText("value", "button");
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                        view.startDrag(data, shadowBuilder, null, 0);
                    case MotionEvent.ACTION_UP:
                        view.performClick();
                        break;
                }


                return true;
            }
        });
        // OK restores the list and detaches the button; dismissing also fires the
        // OnDismissListener below, which saves the position.
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {
                switch (option) {
                    case DialogInterface.BUTTON_POSITIVE:
                        listView.setVisibility(View.VISIBLE);
                        if (flashButton.getParent() != null) rootLayout.removeView(flashButton);
                        dialogInterface.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setMessage(getString(R.string.change_button_position_instructions))
                .setNegativeButton(getString(R.string.reset_flash_button_position), dialogListener)
                .setPositiveButton(getString(R.string.ok), dialogListener);
        AlertDialog dialog = builder.show();
        listView.setVisibility(View.INVISIBLE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Saves the position on every dismissal. getX/getY are layout position plus
                // translation, and onCreate later reads these values back as the button's left and
                // top margins.
                prefs.edit()
                        .putInt(getString(R.string.pref_flash_button_x), (int) flashButton.getX())
                        .putInt(getString(R.string.pref_flash_button_y), (int) flashButton.getY())
                        .apply();
                listView.setVisibility(View.VISIBLE);
                if (flashButton.getParent() != null) rootLayout.removeView(flashButton);
            }
        });

        // Replacing the button's click listener after show() stops Reset from dismissing the
        // dialog. It recenters the button instead; for example, with a 1080 px wide display and a
        // 120 px button, x becomes 480.
        Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DEBUG) {
                    Log.v(TAG, "reset button clicked!");
                }
                flashButton.setX(displayWidth / 2 - flashButton.getWidth() / 2);
                flashButton.setY(displayHeight / 2 - flashButton.getHeight() / 2);
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // FLAG_NOT_TOUCH_MODAL sends touches outside the dialog window to the activity, which is
        // what lets the user drag the button while the dialog stays open.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(wlp);
    }

    /**
     * Shows a seek bar measured in pixels that resizes the centered preview live. OK commits the
     * size; either button or any dismissal removes the preview and shows the list again.
     */
    private void showSizeDialog() {
        LinearLayout dialogLayout = (LinearLayout)
                getLayoutInflater().inflate(R.layout.dialog_flash_size, null);
        listView.setVisibility(View.INVISIBLE);
        // need to make listView invisible
        final TextView valueText = dialogLayout.findViewById(R.id.flash_size_value);
        // Integer percentage of display width; for example, flashSize 540 on a 1080 px display
        // shows 50%.
        valueText.setText(((100 * flashSize) / displayWidth) + "%");
        final SeekBar bar = dialogLayout.findViewById(R.id.flash_size_bar);
        // The bar maximum equals the display width, so its progress is directly the preview side
        // in pixels.
        bar.setMax(displayWidth);
        bar.setProgress(flashSize);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Minimum is a tenth of the display width; on a 1080 px display, dragging below
                // 108 pulls the bar back up, and the label is not updated in that branch.
                if (progress > (displayWidth/10)) {
                // Mutates the same LayoutParams object that previewView was added with, then
                // re-applies it so the preview resizes while dragging.
                sizeLayoutParams.width = progress;
                sizeLayoutParams.height = progress;
                if (previewView.getParent() != null)
                    rootLayout.updateViewLayout(previewView, sizeLayoutParams);
                    if (DEBUG) {
                        Log.v(TAG, "size: " + flashSize);
                    }
                    if (DEBUG) {
                        Log.v(TAG, "displayWidth: " + displayWidth);
                    }
                    valueText.setText(((100 * progress) / displayWidth) + "%");
                } else {
                    progress = displayWidth/10;
                    seekBar.setProgress(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is held, the dialog turns transparent and hides its title and
                // buttons so the whole preview is visible; onStopTrackingTouch restores them.
                sizeDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.transparent)));
                sizeDialog.setTitle("");
                sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                sizeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sizeDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(R.color.grey_800)));
                sizeDialog.setTitle(getResources().getString(R.string.size));
                sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                sizeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);

            }
        });
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only OK writes flashSize and pref_size; Cancel leaves both as they were.
                        flashSize = bar.getProgress();
                        prefs.edit().putInt(getString(R.string.pref_size), bar.getProgress()).apply();
                        break;
                }
                if (previewView.getParent() != null) {
                    rootLayout.removeView(previewView);
                }
                listView.setVisibility(View.VISIBLE);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setView(dialogLayout).setTitle(getString(R.string.size))
                .setPositiveButton(getString(R.string.ok), dialogListener)
                .setNegativeButton(getString(R.string.cancel), dialogListener);
        sizeDialog = builder.show();
        // The preview is added after show() and only when not already attached, since adding a
        // view that already has a parent throws.
        if (previewView.getParent() == null) {
            rootLayout.addView(previewView, sizeLayoutParams);
            previewView.setAlpha(0.99f);
        }
        // No dimming, so the preview behind the dialog is seen at true brightness.
        sizeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Covers back-press and outside-tap dismissal, which do not go through the button
        // listener.
        sizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface v) {
                if (previewView.getParent() != null) {
                    rootLayout.removeView(previewView);
                }
                listView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Bar range 0..61: steps 1–59 are seconds, 60 means one minute, 61 means two minutes
     * (flashTime 120), and 0 snaps to 1. A stored 120 exceeds the maximum, so the bar clamps to
     * 61.
     */
    private void showTimeDialog() {
        LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_flash_time, null);
        final TextView valueText = dialogLayout.findViewById(R.id.flash_time_value);
        valueText.setText(flashTime + getString(R.string.seconds));
        final SeekBar bar = dialogLayout.findViewById(R.id.flash_time_bar);
        bar.setMax(61);
        bar.setProgress(flashTime);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 61 sets flashTime to 120 and the label to the two-minutes
                // string.
                if (progress > 59) {
                    switch (progress) {
                        case 60:
                            flashTime = 60;
                            valueText.setText(R.string.one_minute);
                            break;
                        case 61:
                            flashTime = 120;
                            valueText.setText(R.string.two_minutes);
                            break;
                    }
                } else if (progress == 0) {
                    flashTime = 1;
                    seekBar.setProgress(1);
                    valueText.setText("1" + getString(R.string.second));
                } else {
                    flashTime = progress;
                    valueText.setText(progress + getString(R.string.seconds));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // flashTime itself changes live while dragging; only OK writes it to pref_flash_time.
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        prefs.edit().putInt(getString(R.string.pref_flash_time), flashTime).apply();
                        break;

                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setView(dialogLayout).setTitle(getString(R.string.flash_time))
                .setPositiveButton(getString(R.string.ok), dialogListener)
                .setNegativeButton(getString(R.string.cancel), dialogListener);
        builder.show();


    }

    /**
     * Unbinds first, because a service that is still bound is not destroyed by stopService alone.
     */
    private void stopOverlayService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        Intent intent = new Intent(this, SelfieFlashService.class);
        stopService(intent);
    }

    /**
     * Scans all running services for SelfieFlashService by class name; used to set the switch and
     * label to the current state.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SelfieFlashService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler and reply Messenger must exist before any bindService call, because
        // onServiceConnected sends replyMessenger.
        handler = new MessageHandler(this);
        replyMessenger = new Messenger(handler);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstTime = prefs.getBoolean("first_time_activity", true);
        // First launch opens IntroActivity and finishes this one; finish() does not return early,
        // so the rest of onCreate still runs on this instance.
        if (isFirstTime) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            finish();
        }

        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.selfie_flash_activity_layout);
        displayWidth = DisplayHelper.getDisplayWidth(this);
        displayHeight = DisplayHelper.getDisplayHeight(this);

        rootLayout = findViewById(R.id.activity_selfie_flash);
        listView = rootLayout.findViewById(android.R.id.list);

        startStopSwitch = findViewById(R.id.start_stop_switch);
        // Set before the listener is attached, so syncing with the running state does not start or
        // stop the service.
        startStopSwitch.setChecked(isServiceRunning());
        startStopText = findViewById(R.id.start_stop_text);
        startStopText.setText(isServiceRunning() ? getString(R.string.running) : getString(R.string.stopped));

        startStopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // On M and later, storage permission is required first and overlay permission
                // second. Each refusal unchecks the switch, which re-enters this listener with
                // false, sets the stopped text and calls stopOverlayService.
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            startStopSwitch.setChecked(false);
                            // Request code 2 is matched in onRequestPermissionsResult, which
                            // re-checks the switch on grant so this path then goes on to the
                            // overlay check.
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    2);
                        } else if (!Settings.canDrawOverlays(context)) {
                            startStopSwitch.setChecked(false);
                            Toast.makeText(SelfieFlashActivity.this, R.string.toast_allow_camera_overlay,
                                    Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        } else {
                            startStopText.setText(getString(R.string.running));
                            startOverlayService(0);
                            Toast.makeText(SelfieFlashActivity.this, R.string.toast_open_front_camera, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        startStopText.setText(getString(R.string.running));
                        startOverlayService(0);
                        Toast.makeText(SelfieFlashActivity.this, R.string.toast_open_front_camera, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startStopText.setText(getString(R.string.stopped));
                    stopOverlayService();
                }
            }
        });

        // Each key must exist in R.xml.preferences; findPreference returns null otherwise, and the
        // listener setup below would fail.
        sizePref = findPreference(getString(R.string.pref_size));
        flashTimePref = findPreference(getString(R.string.pref_flash_time));
        flashButtonPref = findPreference(getString(R.string.pref_flash_button_position));
        colorPref = findPreference(getString(R.string.pref_color));
        shapePref = findPreference(getString(R.string.pref_shape));
        overlayPref = findPreference(getString(R.string.pref_screen_overlay));
        ratePref = findPreference(getString(R.string.pref_rate_us));
        titlePref = findPreference(getString(R.string.pref_selfie_flash));

        titlePref.setTitle(this.getResources().getString(R.string.app_name) + " " + getVersionName());

        sizePref.setOnPreferenceClickListener(preferenceClickListener);
        flashButtonPref.setOnPreferenceClickListener(preferenceClickListener);
        flashTimePref.setOnPreferenceClickListener(preferenceClickListener);
        colorPref.setOnPreferenceClickListener(preferenceClickListener);
        shapePref.setOnPreferenceClickListener(preferenceClickListener);
        overlayPref.setOnPreferenceClickListener(preferenceClickListener);
        ratePref.setOnPreferenceClickListener(preferenceClickListener);

        // With no saved size, flashSize is the full display width, so the size dialog first shows
        // 100%.
        flashSize = prefs.getInt(getString(R.string.pref_size), displayWidth);
        flashTime = prefs.getInt(getString(R.string.pref_flash_time), 7);
        defaultSize = prefs.getInt(getString(R.string.pref_size), displayWidth / 5);

        previewView = new CrossedCircleView(this);
        // Square and centered; this same object is later mutated by the size seek bar and reused
        // each time previewView is attached.
        sizeLayoutParams = new RelativeLayout.LayoutParams(flashSize, flashSize);
        sizeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        flashButton = new ImageView(this);
        flashButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ring, null));
        flashButton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparent, null));
        // The button is 40dp square. With no saved position, the margins center it by subtracting
        // half its size (20dp); for example, 1080 px wide at 3x density gives leftMargin 540 − 60
        // = 480.
        buttonLayoutParams = new RelativeLayout.LayoutParams(DisplayHelper.dpToPx(this, 40), DisplayHelper.dpToPx(this, 40));
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonLayoutParams.leftMargin = prefs.getInt(getString(R.string.pref_flash_button_x),
                displayWidth / 2 - DisplayHelper.dpToPx(this, 20));
        buttonLayoutParams.topMargin = prefs.getInt(getString(R.string.pref_flash_button_y),
                displayHeight / 2 - DisplayHelper.dpToPx(this, 20));
        // Paired with unregisterReceiver in onDestroy; both run once per activity instance.
        registerReceiver(messageReceiver, new IntentFilter("com.brasadex.android.selfieflash.message.MESSAGE"));


    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        // Releases any binding still held so the connection is not leaked when the activity goes
        // away.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the preview if the activity pauses while the size dialog is showing.
        if (previewView.getParent() != null) {
            rootLayout.removeView(previewView);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code 2 used when asking for storage permission in the switch
            // listener.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    // Re-checking the switch runs the listener again, which now passes the storage
                    // check and moves on to the overlay check.
                    startStopSwitch.setChecked(true);
                }

                // permission not granted -> do nothing

                return;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, while the package from getPackageKey is installed, binds to its service
        // with a license-check request, using the same explicit component as the Retry path in
        // showLicenseDialog.
        if (DisplayHelper.isPackageInstalled(DisplayHelper.getPackageKey(context),
                getPackageManager())) {
            Intent intent = new Intent();
            String packageName = DisplayHelper.getPackageKey(context);
            String serviceName = DisplayHelper.getPackageKey(context) + getString(R.string.plus_service);
            intent.setComponent(new ComponentName(packageName, serviceName));
            intent.setAction("com.brasadex.android.selfieflash.message.MESSAGE");
            intent.putExtra(getString(R.string.request), DisplayHelper.getLicenseCheckRequest());
            if (DEBUG) {
                Log.v(TAG, "requesting to start SF Plus service");
            }
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Static with a WeakReference, so queued messages do not keep a destroyed activity alive;
     * messages are ignored once the activity has been collected.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<SelfieFlashActivity> activityRef;

        MessageHandler(SelfieFlashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message inMsg) {
            SelfieFlashActivity activity = activityRef.get();
            if (activity != null) {
                switch (inMsg.what) {
                    // what=0 is only logged; every other value goes to the default Handler
                    // behaviour.
                    case 0:
                        Log.v(TAG, "First message from service: " + inMsg.what);
                        break;
                    default:
                        super.handleMessage(inMsg);
                }
            }
        }
    }


    /**
     * Inner, non-static class because it uses the activity's getResources and getPackageName.
     * selectedPosition -1 means nothing checked, and items and ids are the drawable resource ids.
     */
    public class ShapeAdapter extends BaseAdapter {
        private Context context;
        private ImageView itemView;
        private int[] shapeIds;
        private int selectedPosition = -1;
        AbsListView.LayoutParams itemLayoutParams;
        Drawable checkDrawable;

        ShapeAdapter(Context context, int[] ids) {
            this.context = context;
            shapeIds = ids;
            itemLayoutParams = new AbsListView.LayoutParams
                    (DisplayHelper.dpToPx(context, 48), DisplayHelper.dpToPx(context, 48));
            checkDrawable = VectorDrawableCompat.create(getResources(), R.drawable.check_circle, null);
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            return shapeIds.length;
        }

        @Override
        public Object getItem(int i) {
            return shapeIds[i];
        }

        @Override
        public long getItemId(int i) {
            return shapeIds[i];
        }

        /**
         * Builds a new ImageView on every call and ignores convertView. The shape is the tinted
         * background, and the foreground is the check mark for the selected cell, or nothing.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (DEBUG) {
                Log.v(TAG, "getView called");
            }
            itemView = new ImageView(context);
            itemView.setLayoutParams(itemLayoutParams);
            itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Padding of 24dp on the left and top pushes the foreground icon toward the
            // lower-right of the 48dp cell, so it reads as a badge over the shape.
            itemView.setPadding(DisplayHelper.dpToPx(context, 24), DisplayHelper.dpToPx(context, 24), 0, 0);
            Drawable itemDrawable = VectorDrawableCompat.create(getResources(), shapeIds[position], null);
            VectorDrawableCompat lockDrawable = VectorDrawableCompat.create(getResources(), R.drawable.lock_circle, null);
            itemDrawable.setTint(getResources().getColor(R.color.white));
            if (selectedPosition == position) {
                itemView.setImageDrawable(checkDrawable);
            } else {
                itemView.setImageDrawable(null);
            }
            // When hasMatchingSignature is false, every shape except index 0 is greyed and gets
            // the lock icon, which replaces the check mark even on the selected cell.
            if (!DisplayHelper.hasMatchingSignature(context, getPackageName(), DisplayHelper.getPackageKey(context))) {
                if (position != 0) {
                    itemView.setImageDrawable(lockDrawable);
                    itemDrawable.setTint(getResources().getColor(R.color.grey_300));
                }
            }
            itemView.setBackground(itemDrawable);
            return itemView;
        }
    }


}
