/*
 * Robolectric tests of the benchmark run that the toggle button starts and stops. Each test sets
 * up the phone through system settings, the telephony and connectivity shadows and the default
 * preferences, launches the activity with AppStart.launch, clicks the toggle, then lowers the
 * battery one percent at a time with drop(). Each test checks the status line, the wake lock, the
 * last dialog, the stored JSON result and the report file. Many cases are reached by writing
 * NovaTesterActivity's static fields directly. tearDown must run stopApp, because those statics,
 * timers and load threads outlive the test.
 */
package ru.BririVan.NovaTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.BririVan.NovaTester.AppStart.batteryIntent;
import static ru.BririVan.NovaTester.AppStart.dialogMessage;
import static ru.BririVan.NovaTester.AppStart.launch;
import static ru.BririVan.NovaTester.AppStart.runFor;

import android.app.Application;
import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ToggleButton;

import java.io.File;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BenchmarkTest {

    /**
     * The Robolectric application: every settings write, preference and broadcast in these tests
     * goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private NovaTesterActivity activity;

    /** A phone that passes every start check: full manual brightness, no network, unplugged. */
    @Before
    public void phoneReadyForARun() {
        // Brightness 255 of 255 in manual mode clears the two brightness checks. The failing-check
        // test sets 128 and automatic mode to make both fail.
        ContentResolver settings = app.getContentResolver();
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 255);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // The failing-check test sets "25001" and expects textErrorGsmOn, so an empty operator
        // name keeps the GSM check passing.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("");
        // Benchmark type "3" is the type whose step counts the full-run test asserts. Two tests
        // replace it with "1" before launching.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferencesTypeBenchmark", "3").commit();
    }

    @After
    public void tearDown() {
        // Cancels the static timers and load threads and zeroes lastLevel and lastVoltage, so the
        // next test starts from a fresh run.
        AppStart.stopApp(activity);
    }

    /**
     * Returns the button after the click so the caller can check whether the click left it on or
     * off.
     */
    private ToggleButton toggle() {
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleButtonTest);
        toggle.performClick();
        return toggle;
    }

    private String status() {
        return AppStart.text(activity, R.id.textStatus);
    }

    private static boolean loadThreadsRunning() throws InterruptedException {
        // Load threads need a moment to start or finish, so the stacks are read only after 200 ms.
        Thread.sleep(200);
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A thread counts as a load thread only if one of its frames is in a method whose
                // name starts with "myWhile". Any other thread is ignored.
                if (frame.getMethodName().startsWith("myWhile")) return true;
            }
        }
        return false;
    }

    /** The battery drops one percent, as a discharging phone reports it, and a tick sees it. */
    private void drop(int level, int voltage, long realMa) throws Exception {
        // Temperature 300 and unplugged keep each drop from failing a check. Idling the main
        // looper delivers the broadcast to the activity's receiver before the current is set.
        app.sendBroadcast(batteryIntent(level, voltage, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No sysfs current source exists here: the reading getAmperage would give is set in its place.
        NovaTesterActivity.realMa = realMa;
        // 1100 ms gives the timers just over a second to see the new level and the current
        // together.
        runFor(1100);
    }

    @Test
    public void everyFailedStartCheckIsShownInOneBoxAndTheToggleGoesOff() {
        // Type "1" with level 50 produces the battery-low error as well, with 50 and 65 as its two
        // arguments.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferencesTypeBenchmark", "1").commit();
        ContentResolver settings = app.getContentResolver();
        // 128 of 255 shows as 50 percent: 128 * 100 / 255 = 50.19, and the fraction is dropped.
        // That is the 50 passed to textErrorBrightnessLevel.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 128);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("25001");
        activity = launch(batteryIntent(50, 4012, 300, BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_PLUGGED_AC));

        ToggleButton toggle = toggle();

        // All six failures must be joined in this order into a single message. Adding, removing or
        // reordering a check in the activity changes this string.
        assertEquals(activity.getString(R.string.textErrorBrightnessLevel, 50)
                + activity.getString(R.string.textErrorAutomaticBrightnessMode)
                + activity.getString(R.string.textErrorWiFiOn)
                + activity.getString(R.string.textErrorGsmOn)
                + activity.getString(R.string.textErrorCharge)
                + activity.getString(R.string.textErrorBatteryLow, 50, 65), dialogMessage());
        // A failed start check leaves the toggle unchecked and the status layout hidden.
        assertFalse(toggle.isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.LinearLayoutStatus).getVisibility());
    }

    @Test
    public void aRunWarmsUpMeasuresItsStepsAndStoresItsResult() throws Exception {
        // The stored spec current of 160 mA is the factor in the JSON capacity. It is written to
        // the "any" preferences file, where the activity reads it.
        app.getSharedPreferences("any", 0).edit().putString("ma", "160").putString("defaultBatteryCapacity", "2100").commit();
        activity = launch(batteryIntent(50, 4100, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        // Only the timers the run starts should tick while the battery is lowered.
        NovaTesterActivity.timer3.cancel();
        // What an earlier run of the same session leaves in the integration sums.
        NovaTesterActivity.otkusSum = 480000;
        NovaTesterActivity.otkusLevel = 20;
        // The first status is textStage1 (warmup), and the run takes a wake lock at once.
        ToggleButton toggle = toggle();
        assertEquals(activity.getString(R.string.textStage1), status());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // With type 3 at level 50, two one-percent drops end the warmup. Level 48 is where
        // measuring starts.
        drop(49, 4100, -500);
        drop(48, 4100, -500);
        assertEquals("Warmup complete...", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.textStage2), status());
        // Nine drops from 47 to 39 keep the run going. The toggle must still be on after them.
        for (int level = 47; level > 38; level--) {
            drop(level, 4100, -500);
        }
        assertTrue(toggle.isChecked());
        // The drop to 38 ends the run: ten measured percent from 48. Its voltage of 4000 becomes
        // the JSON stopVoltage.
        drop(38, 4000, -500);

        assertFalse(toggle.isChecked());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(activity.getString(R.string.textStageIdle), status());
        // otkusLevel falls from 20 to 10, one per measured percent.
        assertEquals(10, NovaTesterActivity.otkusLevel);
        // The real capacity comes from the current integral: for example, a sum still at 480000
        // would give 480000 / 1000 * 100 / 10 = 4800.
        assertEquals(NovaTesterActivity.otkusSum / 1000 * 100 / 10, NovaTesterActivity.myRealCapacity);
        assertTrue(NovaTesterActivity.myRealCapacity > 0);
        // The result box reports the run time, the real capacity and SecPerScale * 33.
        assertEquals(activity.getString(R.string.TestCompleteReal, activity.SecToTime(NovaTesterActivity.benchmarkTime),
                NovaTesterActivity.myRealCapacity, NovaTesterActivity.SecPerScale * 33), dialogMessage());
        JSONObject result = new JSONObject(activity.readSetting("LastJsonBenchmarkResult"));
        assertEquals(android.os.Build.MODEL, result.getString("model"));
        assertEquals(NovaTesterActivity.benchmarkTime, result.getLong("benchmarkTime"));
        // The JSON capacity uses the spec current: for example, a run of 110 s gives 110 / 10 *
        // 100 * 160 / 3600 = 176000 / 3600 = 48, in integer steps.
        assertEquals(NovaTesterActivity.benchmarkTime / 10 * 100 * 160 / 3600, result.getInt("capacity"));
        // Ten measured percent, so the average seconds per percent is the run time divided by 10.
        assertEquals(NovaTesterActivity.benchmarkTime / 10, result.getInt("averageSecPerScale"));
        assertEquals(4100, result.getInt("startVoltage"));
        assertEquals(4000, result.getInt("stopVoltage"));
        assertFalse(loadThreadsRunning());
        String report = AppStart.report();
        assertTrue(report.contains(": benchmark started\n"));
        assertTrue(report.contains(": Warmup complete\n"));
        // Splitting on ":benchmark:" gives 11 pieces, which means exactly 10 step lines: one for
        // each measured percent.
        assertEquals(11, report.split(":benchmark:").length);
        assertTrue(report.contains(": benchmark stoped\n"));
    }

    @Test
    public void togglingOffStopsTheRunAndStoresNothing() throws Exception {
        activity = launch(batteryIntent(50, 4100, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        ToggleButton toggle = toggle();
        // Load threads start as soon as the toggle turns on, before any drop.
        assertTrue(loadThreadsRunning());
        drop(49, 4100, 0);

        toggle.performClick();

        assertFalse(loadThreadsRunning());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        try {
            // A cancelled java.util.Timer throws IllegalStateException on schedule, so reaching
            // fail means timer4 was left running.
            NovaTesterActivity.timer4.schedule(new TimerTask() { public void run() { } }, 0);
            fail("timer4 still runs");
        } catch (IllegalStateException cancelled) {
        }
        assertEquals(activity.getString(R.string.textStageIdle), status());
        // Stopping by hand returns the screen to idle: the progress bar layout is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.LinearLayoutProgressBenchmark).getVisibility());
        // A run stopped by hand stores no result: the setting stays empty.
        assertEquals("", activity.readSetting("LastJsonBenchmarkResult"));
        assertTrue(AppStart.report().contains(": benchmark stoped\n"));
    }

    @Test
    public void stoppingDuringALongWarmupStoresNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferencesTypeBenchmark", "1").commit();
        activity = launch(batteryIntent(100, 4200, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        toggle();
        drop(99, 4200, 0);
        // 40 warmup steps lead down to 60 percent; this is where the 31st of them leaves the count.
        NovaTesterActivity.benchmarkProgress = NovaTesterActivity.benchmarkSteps + 1;

        toggle();

        // The box then offers only the battery rating, and no result is stored.
        assertEquals(activity.getString(R.string.textOnlyBatteryRating), dialogMessage());
        assertEquals("", activity.readSetting("LastJsonBenchmarkResult"));
    }

    @Test
    public void theResultBoxNamesWhatWasMeasured() {
        activity = launch(batteryIntent(50, 4100, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        // These statics put the activity at the end of a finished run, so stopBenchmark shows the
        // result box without a real run.
        NovaTesterActivity.FirstBenchmarkFix = true;
        NovaTesterActivity.benchmarkProgress = NovaTesterActivity.benchmarkSteps;
        NovaTesterActivity.benchmarkTime = 3600;
        NovaTesterActivity.SecPerScale = 360;
        // Each pair is {myCapacity, myRealCapacity}. Neither set gives the rating-only message,
        // the first alone gives the synthetic one, and the second alone gives the real one.
        int[][] capacities = {{0, 0}, {2000, 0}, {0, 1900}};
        int[] messages = {R.string.TestCompleteOnlyRating, R.string.TestCompleteSintetic, R.string.TestCompleteReal};
        for (int i = 0; i < messages.length; i++) {
            NovaTesterActivity.myCapacity = capacities[i][0];
            NovaTesterActivity.myRealCapacity = capacities[i][1];
            activity.stopBenchmark();
            // 3600 s formats as "01:00:00" and 360 * 33 = 11880. The capacity argument is the sum
            // because one of each pair is zero.
            String expected = i == 0 ? activity.getString(messages[i], "01:00:00", 11880)
                    : activity.getString(messages[i], "01:00:00", capacities[i][0] + capacities[i][1], 11880);
            assertEquals(expected, dialogMessage());
        }
    }

    @Test
    public void withTheLogSwitchedOffNoReportIsWritten() throws Exception {
        // With preferencesUseLog false, even a run that starts and stops must not create the
        // report file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferencesUseLog", false).commit();
        activity = launch(batteryIntent(50, 4100, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        toggle();
        drop(49, 4100, 0);
        toggle();

        assertFalse(new File(NovaTesterActivity.reportFn).exists());
    }
}
