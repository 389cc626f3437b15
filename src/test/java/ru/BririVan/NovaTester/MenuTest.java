/*
 * Robolectric tests of the options menu and the back key. Item 4 opens MyPreferences, whose values
 * the activity reads on the next toggle click. Item 5 and back open the same exit box. The box's
 * three buttons either leave the app running with its battery receiver registered, or finish it
 * and end the process. System.exit is caught through a SecurityManager, so the test run survives
 * it. tearDown stops the static timers and threads.
 */
package ru.BririVan.NovaTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.BririVan.NovaTester.AppStart.batteryIntent;
import static ru.BririVan.NovaTester.AppStart.launch;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.widget.ToggleButton;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private NovaTesterActivity activity;

    @After
    public void tearDown() {
        AppStart.stopApp(activity);
    }

    @Test
    public void whatIsSetInPreferencesIsReadOnTheNextToggleClick() {
        // Brightness 10 would fail the brightness check, but the test clears that check in the
        // preferences, so the run must start anyway.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
        activity = launch(batteryIntent(30, 4012, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        // Item 4 is the one that starts MyPreferences.
        activity.onOptionsItemSelected(new RoboMenuItem(4));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPreferences.class.getName(), opened.getComponent().getClassName());

        // The preferences screen is built from the intent the activity sent. Each setValue,
        // setText and setChecked below persists to the default SharedPreferences, where the
        // activity reads them.
        MyPreferences preferences = Robolectric.buildActivity(MyPreferences.class, opened).setup().get();
        ListPreference type = (ListPreference) preferences.findPreference("preferencesTypeBenchmark");
        // The benchmark type list must offer exactly three entries.
        assertEquals(3, type.getEntries().length);
        type.setValue("3");
        ((EditTextPreference) preferences.findPreference("preferencesBatteryCapacity")).setText("2100");
        for (String check : new String[] {"preferencesCheckBrightnessLevel", "preferencesCheckAutomaticBrightnessMode",
                "preferencesCheckWiFi", "preferencesCheckGsm", "preferencesUseLog"}) {
            ((CheckBoxPreference) preferences.findPreference(check)).setChecked(false);
        }

        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleButtonTest);
        // The preferences are read only at this click, so a value set after it has no effect until
        // the next one.
        toggle.performClick();

        assertTrue(toggle.isChecked());
        assertEquals(3, activity.preferencesTypeBenchmark);
        assertEquals(2100, activity.preferencesBatteryCapacity);
        assertFalse(activity.preferencesUseLog);
        // 28 is two percent under the launch level of 30, the same warmup length the full-run test
        // sees from 50 to 48.
        assertEquals(28, NovaTesterActivity.benchmarkStartStep);
        // The second click stops the run this test started.
        toggle.performClick();
    }

    private AlertDialog exitBox(boolean byBack) {
        // Back and menu item 5 must open the same box, with TextExitOrMinimize as its message.
        if (byBack) {
            activity.onBackPressed();
        } else {
            activity.onOptionsItemSelected(new RoboMenuItem(5));
        }
        assertEquals(activity.getString(R.string.TextExitOrMinimize), AppStart.dialogMessage());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void minimiseAndCancelLeaveTheAppRunning() {
        activity = launch(batteryIntent(80, 4012, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        AlertDialog box = exitBox(true);
        assertEquals("Minimise", box.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Minimise dismisses the box and leaves the activity running.
        box.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        box = exitBox(false);
        assertEquals("Cancel", box.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Cancel only closes the box.
        box.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(box.isShowing());
        assertFalse(activity.isFinishing());
        // The battery receiver is still registered, so a new level reaches the static level.
        RuntimeEnvironment.getApplication().sendBroadcast(batteryIntent(79, 4012, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(79, NovaTesterActivity.level);
    }

    @Test
    @SuppressWarnings("removal")
    public void exitLogsAndEndsTheProcess() throws Exception {
        activity = launch(batteryIntent(80, 4012, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        AlertDialog box = exitBox(false);
        // The positive button is Exit.
        assertEquals("Exit", box.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        SecurityManager previous = System.getSecurityManager();
        // System.exit would end the test run too: the exit is stopped and seen here instead.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // A click that returns without the SecurityException means System.exit was never
            // called.
            box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("the process was not ended");
        } catch (SecurityException exit) {
            // The exit status must be 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restored in finally, so a failing assertion cannot leave exits blocked for later
            // tests.
            System.setSecurityManager(previous);
        }

        assertTrue(activity.isFinishing());
        // The last line of the report is "app stoped", written before the process ends.
        assertTrue(AppStart.report().endsWith(": app stoped\n"));
        RuntimeEnvironment.getApplication().sendBroadcast(batteryIntent(79, 4012, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After exit, the receiver is gone: a broadcast of 79 leaves the level at 80.
        assertEquals(80, NovaTesterActivity.level);
    }
}
