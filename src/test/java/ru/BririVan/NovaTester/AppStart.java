package ru.BririVan.NovaTester;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.SpecsServer;

/**
 * The start: Robolectric is the phone. It sends the sticky battery broadcast a phone always has,
 * mounts external storage, connects mobile data to the stand-in server of stubs/ that it starts,
 * starts NovaTesterActivity, lets its timers run, prints what the screen shows and writes it to
 * target/screen.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static Intent batteryIntent(int level, int voltage, int temperature, int health, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    /** Lets the app's timers fire for that many milliseconds, running what they post. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1000000L;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.nanoTime() < end);
    }

    /** A phone with this battery and its storage mounted, and the app started on it. */
    static NovaTesterActivity launch(Intent battery) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        return Robolectric.buildActivity(NovaTesterActivity.class).setup().get();
    }

    static String text(NovaTesterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest box the app showed. */
    static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** The day's report file as the app wrote it. */
    static String report() throws IOException {
        return new String(Files.readAllBytes(new File(NovaTesterActivity.reportFn).toPath()));
    }

    /** Stops what an earlier test left running: the app's timers and load threads are static. */
    static void stopApp(NovaTesterActivity activity) {
        NovaTesterActivity.timer3.cancel();
        if (NovaTesterActivity.timer4 != null) NovaTesterActivity.timer4.cancel();
        activity.closeThreads();
        NovaTesterActivity.lastLevel = 0;
        NovaTesterActivity.lastVoltage = 0;
    }

    @Test
    public void start() throws Exception {
        try {
            SpecsServer.start(80);
        } catch (BindException e) {
            System.out.println("port 80 is taken: the stand-in server is taken to run already");
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setDataState(TelephonyManager.DATA_CONNECTED);
        NovaTesterActivity activity = launch(batteryIntent(76, 4012, 312, BatteryManager.BATTERY_HEALTH_GOOD, 0));
        runFor(3000);

        System.out.println("Title: " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
        stopApp(activity);
    }

    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
