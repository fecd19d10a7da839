/*
 * Drives the app under Robolectric from taps read from system properties and records every
 * resulting screen as text and as a PNG. run builds an AppHost and launches the activity. For each
 * tap it calls tap, lets the host settle twice around a short sleep, then calls show. show reads
 * the views, the toast and dialog shadows and the default sounds, then picture draws the window.
 * answer plays the system's settings and permission screens. PreparingActivityShadow prepares a
 * managed dialog again when it is shown again, which the recreate tap relies on. The fields keep
 * what show printed last, so each step reports only new toasts, menus and sound changes.
 */
package com.brameto.lagudygtaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as the launcher does and plays the taps given in -Dtaps, printing what the
 * screen shows after each and writing it to target/screens as a PNG. Taps, space separated:
 * row:N, long:N (list the context menu of row N), ctx:N:Title (pick a context menu entry; _ for
 * a space),
 * button:ID (play, pause, prev, next, indicator_shuffle, indicator_repeat), menu:ID (an options
 * menu item such as share, refresh, stop, goto_current_track, shuffle_mode_on, repeat_mode_all),
 * seek:MS, wait:SECONDS, dialog:ok, dialog:cancel, recreate, allow / deny (the system's
 * write-settings screen or permission request; a refused permission's rationale is due after). -Dautoplay=N launches with the AutoPlayTrack extra.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = Start.PreparingActivityShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Created before the activity, so the services it registers for binding are already in place
     * when setup connects them.
     */
    private AppHost host;
    /**
     * recreate swaps the activity inside the controller, so every step reads it through
     * controller.get() and never keeps an old one.
     */
    private ActivityController<Audio594828> controller;
    /**
     * Toast count at the last printed toast; a step prints the latest toast only when the count
     * has grown past it.
     */
    private int toasts;
    /**
     * Titles gathered by a long tap, held until the next show prints them and clears the buffer.
     */
    private final StringBuilder shownMenu = new StringBuilder();
    /**
     * Default-sounds line printed last; it starts null and the built line never is, so the first
     * step always prints it.
     */
    private String shownSounds;

    @Test
    public void run() throws Exception {
        // Every data source plays for trackMillis milliseconds, 2000 when the property is absent.
        host = new AppHost(Integer.getInteger("trackMillis", 2000));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Audio594828.class);
        // Without the property the launch carries no AutoPlayTrack extra, as a plain launcher
        // start does.
        if (System.getProperty("autoplay") != null) {
            launch.putExtra("AutoPlayTrack", Integer.getInteger("autoplay"));
        }
        controller = Robolectric.buildActivity(Audio594828.class, launch).setup();
        host.settle();
        show(0, "launch");
        // A blank or absent taps property yields one empty token, which the loop skips, so only
        // the launch screen is shown; the launch is step 0 and the taps are numbered from 1.
        String[] taps = System.getProperty("taps", "").trim().split("\\s+");
        for (int i = 0; i < taps.length; i++) {
            if (taps[i].isEmpty()) {
                continue;
            }
            tap(taps[i]);
            host.settle();
            // Work on the services' threads (files, the media store, loopback servers) may take
            // longer than settle's quiet spell; a user would look a moment later too.
            Thread.sleep(400);
            host.settle();
            show(i + 1, taps[i]);
        }
    }

    private void tap(String tap) throws Exception {
        Audio594828 activity = controller.get();
        // The limit of 3 keeps a context title whole even if it has a colon: ctx:2:A:B gives ctx,
        // 2 and A:B.
        String[] part = tap.split(":", 3);
        switch (part[0]) {
            case "row":
                row(Integer.parseInt(part[1])).performClick();
                break;
            case "long":
            case "ctx":
                // Both kinds build a fresh menu for the row; long only records the titles for the
                // next show, while ctx selects each matching entry.
                ContextMenu menu = contextMenu(activity, Integer.parseInt(part[1]));
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (part[0].equals("long")) {
                        shownMenu.append("  context menu: ").append(item.getTitle()).append('\n');
                    } else if (item.getTitle().toString().replace(' ', '_').equals(part[2].replace(' ', '_'))) {
                        // Spaces and underscores count alike on both sides, so ctx:0:Play_next
                        // matches an entry titled "Play next"; the pick goes through the activity
                        // as a context menu selection.
                        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                    }
                }
                break;
            case "button":
                // The view is found by resource name, so button:play looks up R.id.play.
                activity.findViewById(id(part[1])).performClick();
                break;
            case "menu":
                // Only the toolbar's own menu is searched; an id missing from it is reported
                // instead of picked.
                MenuItem option = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id(part[1]));
                if (option != null) {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, option);
                } else {
                    System.out.println("  the menu has no " + part[1]);
                }
                break;
            case "seek":
                SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                // The listener is called directly with fromUser true, as a user drag; the bar's
                // own progress is left to whatever the app sets in response.
                shadowOf(seekBar).getOnSeekBarChangeListener()
                        .onProgressChanged(seekBar, Integer.parseInt(part[1]), true);
                break;
            case "wait":
                // Seconds may be fractional: wait:1.5 advances the clock by 1500 ms, which the
                // host runs in 250 ms slices.
                host.advance((long) (Double.parseDouble(part[1]) * 1000));
                break;
            case "dialog":
                // Acts on the most recently shown dialog; any word but cancel presses its positive
                // button, which requires a support-library AlertDialog.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (part[1].equals("cancel")) {
                    dialog.cancel();
                } else {
                    ((android.support.v7.app.AlertDialog) dialog)
                            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                }
                break;
            case "recreate":
                // Android shows the managed dialogs again on the new screen; Robolectric's
                // showDialog keeps no such record, so the host does it.
                List<Integer> shown = new ArrayList<>();
                // Only ids 0 to 9 are carried over; each showing one is dismissed before the old
                // activity goes, so none stays open on the destroyed screen.
                for (int id = 0; id < 10; id++) {
                    Dialog managed = shadowOf(activity).getDialogById(id);
                    if (managed != null && managed.isShowing()) {
                        shown.add(id);
                        managed.dismiss();
                    }
                }
                controller.recreate();
                for (int id : shown) {
                    // Shown by id on the new activity, whose shadow has no dialog for it yet.
                    controller.get().showDialog(id);
                }
                break;
            case "allow":
            case "deny":
                answer(activity, part[0].equals("allow"));
                break;
            default:
                System.out.println("  unknown tap " + tap);
        }
    }

    /**
     * Answers what the app last asked the system for, as the user does there: the write-settings
     * screen or a permission request. The answer comes back through the activity's result path,
     * as the system's does; after a refusal the permission's rationale is due, as on Android.
     */
    private void answer(Audio594828 activity, boolean allow) {
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult asked = null;
        // Drains every request started for a result and keeps only the last, so an earlier
        // unanswered request is dropped, not answered later.
        for (ShadowActivity.IntentForResult next; (next = screen.getNextStartedActivityForResult()) != null; ) {
            asked = next;
        }
        // The app op is set to match the answer before the result arrives, so a check the app
        // makes when it receives the result already sees the new state.
        if (asked != null && "android.settings.action.MANAGE_WRITE_SETTINGS".equals(asked.intent.getAction())) {
            shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                    allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
            screen.receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
            // Every requested name gets the same answer: allowing a request for two names gives
            // {GRANTED, GRANTED}.
            String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            }
            for (String name : names) {
                // After a refusal the rationale flag turns true for each name; a grant sets it
                // back to false.
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(name, !allow);
            }
            // The result code is RESULT_OK either way; the grant or refusal travels only in the
            // names and results extras.
            screen.receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else {
            System.out.println("  nothing asks for an answer");
        }
    }

    /**
     * Android's showDialog calls onPrepareDialog each time it shows a managed dialog; Robolectric's
     * only when it creates the dialog. This shadow prepares a dialog that is shown again too.
     */
    @Implements(Activity.class)
    public static class PreparingActivityShadow extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog shownBefore = getDialogById(id);
            if (shownBefore != null) {
                // onPrepareDialog is protected on Activity, hence the reflective call on the real
                // activity with its three parameter types.
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, shownBefore),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    /**
     * The index is an adapter position; only rows laid out in the 640dp list have a view holder.
     */
    private View row(int index) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Builds the row's context menu as a long press does. */
    private ContextMenu contextMenu(Activity activity, int index) throws Exception {
        // The internal ContextMenuBuilder is the menu a long press hands to the view; it is not in
        // the SDK, so it is built by reflection.
        Constructor<?> builder = Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class);
        ContextMenu menu = (ContextMenu) builder.newInstance(activity);
        // The view's context menu creation reaches the activity's onCreateContextMenu when the
        // activity registered the view for it.
        row(index).createContextMenu(menu);
        return menu;
    }

    /**
     * Resolves a view id from its name in the app's package; an unknown name yields 0.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", "com.brameto.lagudygtaoffline");
    }

    /**
     * Prints one step: the toolbar title, a player line, each visible row marked > when activated
     * or selected, then whatever is new since the last step.
     */
    private void show(int step, String tap) throws Exception {
        Audio594828 activity = controller.get();
        System.out.println("== " + step + " " + tap);
        System.out.println("  title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        System.out.println("  player: [" + text(activity, R.id.track_title) + "] "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + "  seek " + seekBar.getProgress() + "/" + seekBar.getMax()
                + (seekBar.isEnabled() ? "" : " (off)")
                + "  " + (visible(activity, R.id.play) ? "[play]" : "") + (visible(activity, R.id.pause) ? "[pause]" : ""));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + (row.isActivated() || row.isSelected() ? "> " : "  ")
                    + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.print(shownMenu);
        shownMenu.setLength(0);
        // Only the newest toast is printed, so two toasts within one step show as a single line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder texts = new StringBuilder();
            // Texts come from the dialog's whole window, so its title, message and button labels
            // all appear.
            collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog:" + texts);
        }
        // Takes the next started activity off Robolectric's queue, so each is printed once; a
        // second one started in the same step shows up at the next step.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            Bundle extras = started.getExtras();
            System.out.println("  started activity: " + started.getAction() + " " + started.getDataString()
                    + (extras != null ? " " + extras.get(Intent.EXTRA_TEXT) : ""));
        }
        String sounds = "ringtone " + RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)
                + ", notification " + RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)
                + ", alarm " + RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        // Printed only when any of the three defaults differs from the line printed last.
        if (!sounds.equals(shownSounds)) {
            shownSounds = sounds;
            System.out.println("  default sounds: " + sounds);
        }
        // The name joins step and tap: step 3 with ctx:2:Play next gives
        // target/screens/03-ctx_2_Play_next.png.
        picture(activity, dialog, new File("target/screens/" + String.format("%02d", step) + "-"
                + tap.replaceAll("[^A-Za-z0-9_]", "_") + ".png"));
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // INVISIBLE and GONE both print as (hidden).
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Walks depth first in child order; an invisible view is skipped with all it contains, and
     * empty TextViews, unlabelled buttons among them, add nothing.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void picture(Activity activity, Dialog dialog, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the activity window's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // Dims the screen with black at alpha 120 of 255, then centres the dialog window: a
            // 720 px screen and a 600 px dialog shift it right by 60 px.
            canvas.drawARGB(120, 0, 0, 0);
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        // Creates target/screens on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }
}
