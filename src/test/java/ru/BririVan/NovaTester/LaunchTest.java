/*
 * Robolectric tests of what the main screen shows. Each test sends a battery broadcast, sticky at
 * launch and plain afterwards, then lets the activity's timers refresh the views, and compares the
 * text views, the title, the battery image and the statics the receiver fills. Brightness comes
 * from system settings, and the spec current comes from the "any" preferences file. tearDown stops
 * the static timers and threads.
 */
package ru.BririVan.NovaTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.BririVan.NovaTester.AppStart.batteryIntent;
import static ru.BririVan.NovaTester.AppStart.launch;
import static ru.BririVan.NovaTester.AppStart.runFor;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private NovaTesterActivity activity;

    @After
    public void tearDown() {
        // Without this, the static timers and load threads would carry into the next test in the
        // same process.
        AppStart.stopApp(activity);
    }

    private String text(int id) {
        return AppStart.text(activity, id);
    }

    @Test
    public void launchShowsTheBatteryOfTheStickyBroadcast() throws Exception {
        // 128 of 255 shows as "50%": 128 * 100 / 255 = 50.19, truncated.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        activity = launch(batteryIntent(75, 4012, 312, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        // 1600 ms lets the refresh timer fill the views from the sticky broadcast.
        runFor(1600);

        assertEquals("NovaTester - 1.0", activity.getTitle().toString());
        assertEquals(android.os.Build.MODEL, text(R.id.textModel));
        assertEquals("75%", text(R.id.textBatteryPercent));
        assertEquals("4012mV", text(R.id.textBatteryVoltage));
        // Temperature arrives in tenths of a degree: 312 shows as 31, with the fraction dropped.
        assertEquals("31\u2103", text(R.id.textBatteryTemperature));
        assertEquals("Good", text(R.id.textBatteryHealth));
        // With no spec current stored, both current fields read 0.
        assertEquals("0mA", text(R.id.textDefaultMa));
        assertEquals("0mA", text(R.id.textRealMa));
        assertEquals("50%", text(R.id.textDisplayBrightness));
        // With no stored spec, the app prompts to fetch specifications at start.
        assertEquals(activity.getString(R.string.pressGetSpecifications), AppStart.dialogMessage());
        assertTrue(AppStart.report().contains(": app started"));
    }

    @Test
    public void aStoredSpecCurrentShowsAndNoPromptComesUp() {
        // A stored "ma" of 160 fills the spec current field, and the fetch prompt must not show.
        RuntimeEnvironment.getApplication().getSharedPreferences("any", 0).edit()
                .putString("ma", "160").putString("defaultBatteryCapacity", "2100").commit();
        activity = launch(batteryIntent(60, 4012, 312, BatteryManager.BATTERY_HEALTH_GOOD, 0));

        assertEquals("160mA", text(R.id.textDefaultMa));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void eachBatteryBroadcastShowsOnTheNextRefresh() throws Exception {
        activity = launch(batteryIntent(80, 4012, 312, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        runFor(1600);
        assertEquals("80%", text(R.id.textBatteryPercent));

        // Level 84 with scale 200 gives 42 percent. Voltage 95 is expected as "95V" rather than
        // mV, and 405 tenths as 40 degrees.
        RuntimeEnvironment.getApplication().sendBroadcast(
                batteryIntent(84, 95, 405, BatteryManager.BATTERY_HEALTH_OVERHEAT, BatteryManager.BATTERY_PLUGGED_USB)
                        .putExtra(BatteryManager.EXTRA_SCALE, 200));
        runFor(1100);

        assertEquals("42%", text(R.id.textBatteryPercent));
        assertEquals("95V", text(R.id.textBatteryVoltage));
        assertEquals("40\u2103", text(R.id.textBatteryTemperature));
        assertEquals("Over Heat", text(R.id.textBatteryHealth));
        // BATTERY_PLUGGED_USB is 2, kept as is in the static plugged.
        assertEquals(2, NovaTesterActivity.plugged);
        AnimationDrawable image = (AnimationDrawable) ((ImageView) activity.findViewById(R.id.imageViewBatteryLevel)).getBackground();
        // The battery image's first frame is the drawable for the computed 42 percent, not for the
        // raw level of 84.
        assertEquals(R.drawable.battery_level_42, shadowOf(image.getFrame(0)).getCreatedFromResId());
    }

    @Test
    public void healthCodesWithoutALabelShowAsUnknown() {
        activity = launch(batteryIntent(80, 4012, 312, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        // Dead, over-voltage and unspecified-failure each have a label. COLD has none, so it must
        // fall through to "Unknown".
        String[] labels = {"Dead", "Over Voltage", "Unspecified Failure", "Unknown"};
        int[] codes = {BatteryManager.BATTERY_HEALTH_DEAD, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE,
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, BatteryManager.BATTERY_HEALTH_COLD};
        for (int i = 0; i < codes.length; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(batteryIntent(80, 4012, 312, codes[i], BatteryManager.BATTERY_PLUGGED_AC));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(labels[i], NovaTesterActivity.strHealth);
        }
        // BATTERY_PLUGGED_AC is 1.
        assertEquals(1, NovaTesterActivity.plugged);
    }
}
