/*
 * Robolectric tests of the network menu items and of MyHttpSender's three calls, run against
 * SpecsServer on port 80. Menu item 1 fetches specifications, item 2 shares the stored result, and
 * item 3 shows the about box. menu() clicks an item, then polls the main looper until a box other
 * than a progress box appears, and returns that box's message. SpecsServer.results and
 * SpecsServer.tests record what reaches the server, and the tests compare their sizes before and
 * after a call. A test that needs mobile data must call launchWithNetwork(true) before the
 * activity starts.
 */
package ru.BririVan.NovaTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.BririVan.NovaTester.AppStart.batteryIntent;
import static ru.BririVan.NovaTester.AppStart.launch;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import stubs.SpecsServer;

/**
 * The menu items and MyHttpSender calls that reach the servers, against the stand-in of stubs/
 * that stubs/hosts points at.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Started once for the class and stopped after its last test, so every test shares its
     * recorded lists.
     */
    private static HttpServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NovaTesterActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SpecsServer.start(80);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void tearDown() {
        // The MyHttpSender tests never launch the activity, so there may be nothing to stop.
        if (activity != null) AppStart.stopApp(activity);
    }

    private void launchWithNetwork(boolean network) {
        // Mobile data counts as connected only when this is set. Otherwise both menu items must
        // refuse before any request.
        if (network) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                    .setDataState(TelephonyManager.DATA_CONNECTED);
        }
        activity = launch(batteryIntent(80, 4012, 300, BatteryManager.BATTERY_HEALTH_GOOD, 0));
    }

    /** Chooses a menu item and waits for the box it ends in, while its request runs. */
    private String menu(int item) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        // Polls up to 200 times, 50 ms apart, so about 10 s, until a new box that is not a
        // ProgressDialog shows. A timeout returns the last box's message and fails the assertion.
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == before
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return AppStart.dialogMessage();
    }

    @Test
    public void getSpecificationsFindsTheModelAndAboutThenListsTheModels() throws Exception {
        // A model that the list on the server has, with 160 mA and 2100 in the expected message.
        ShadowBuild.setModel("GT-I9300");
        launchWithNetwork(true);
        // Before any fetch, the about box holds only the about text and two line breaks.
        assertEquals(activity.getString(R.string.textAbout) + "\n\n", menu(3));

        assertEquals(activity.getString(R.string.TextYourModelFoundInListOfCompatible, "GT-I9300", 160, 2100), menu(1));

        // A found model stores its current and capacity as strings in the "any" settings and
        // updates the spec field.
        assertEquals("160", activity.readSetting("ma"));
        assertEquals("2100", activity.readSetting("defaultBatteryCapacity"));
        assertEquals("160mA", AppStart.text(activity, R.id.textDefaultMa));
        String about = menu(3);
        // After a fetch, the about box lists the supported models, one "maker - model" per line.
        assertTrue(about.startsWith(activity.getString(R.string.textAbout) + "\n\n" + activity.getString(R.string.SupportedModels) + ":\n\n"));
        assertTrue(about.contains("Samsung - GT-I9300\nHTC - HTC One X\n"));
    }

    @Test
    public void aModelNotInTheListStoresZeros() throws Exception {
        // Values stored earlier are overwritten: a model not found writes "0" to both.
        RuntimeEnvironment.getApplication().getSharedPreferences("any", 0).edit()
                .putString("ma", "150").putString("defaultBatteryCapacity", "1500").commit();
        launchWithNetwork(true);

        assertEquals(activity.getString(R.string.TextYourModelNotFoundInListOfCompatible), menu(1));

        assertEquals("0", activity.readSetting("ma"));
        assertEquals("0", activity.readSetting("defaultBatteryCapacity"));
        assertEquals("0mA", AppStart.text(activity, R.id.textDefaultMa));
    }

    @Test
    public void withoutNetworkNeitherMenuReachesTheServer() throws Exception {
        launchWithNetwork(false);
        // A stored result is present, so item 2 can fail only for lack of network.
        activity.writeSetting("LastJsonBenchmarkResult", "{\"model\":\"x\",\"benchmarkTime\":1}");

        assertEquals(activity.getString(R.string.TextDowndloadSpecificationsError), menu(1));
        assertEquals(activity.getString(R.string.InternetNotAvailable), menu(2));
    }

    @Test
    public void shareMyResultPostsTheStoredResultOnce() throws Exception {
        launchWithNetwork(true);
        // With no stored result, item 2 asks for a test first.
        assertEquals(activity.getString(R.string.TextFirstNeedRunTest), menu(2));
        NovaTesterActivity.FirstBenchmarkFix = true;
        NovaTesterActivity.benchmarkProgress = NovaTesterActivity.benchmarkSteps;
        NovaTesterActivity.benchmarkTime = 3600;
        // These statics make stopBenchmark store a result for a 3600 s run.
        activity.stopBenchmark();
        // Entries already recorded by earlier tests are counted, so only the new one is checked.
        int kept = SpecsServer.results.size();

        assertEquals(activity.getString(R.string.resultSend), menu(2));

        assertEquals(kept + 1, SpecsServer.results.size());
        assertEquals(Build.MODEL, SpecsServer.results.get(kept).getString("model"));
        assertEquals(3600, SpecsServer.results.get(kept).getLong("benchmarkTime"));
        // A sent result is cleared, so sharing again asks for a new run.
        assertEquals("", activity.readSetting("LastJsonBenchmarkResult"));
    }

    @Test
    public void aResultTheServerRefusesIsNotSent() throws Exception {
        launchWithNetwork(true);
        // A result the server refuses stays stored after resultNotSend is shown.
        activity.writeSetting("LastJsonBenchmarkResult", "{\"capacity\":0}");

        assertEquals(activity.getString(R.string.resultNotSend), menu(2));
        assertEquals("{\"capacity\":0}", activity.readSetting("LastJsonBenchmarkResult"));
    }

    @Test
    public void httpSenderPostsTheTestFieldAndReturnsTheAnswer() {
        // "battery 50%" is 11 characters, so the server's answer counts 11.
        assertEquals("received 11 characters: battery 50%", new MyHttpSender().HttpSender("battery 50%"));
        assertEquals("battery 50%", SpecsServer.tests.get(SpecsServer.tests.size() - 1));
    }

    @Test
    public void getRequestGivesTheBodyTheStatusOrNull() throws Exception {
        MyHttpSender sender = new MyHttpSender();
        // readAllLines strips the line breaks, so the body is expected with its lines joined and
        // no separators.
        assertEquals(String.join("", Files.readAllLines(Paths.get("stubs/models.txt"))),
                sender.getRequest("http://specs.example/models.txt"));
        // A 404 status gives the string "ERROR: 404", while an unreachable port gives null.
        assertEquals("ERROR: 404", sender.getRequest("http://specs.example/no/such/file"));
        assertNull(sender.getRequest("http://localhost:1/"));
    }

    @Test
    public void myDownloadFileSavesTheFileOrGivesZero() throws Exception {
        MyHttpSender sender = new MyHttpSender();
        String dir = folder.getRoot() + "/downloads";
        // A saved file gives 1, and its lines must match the server's. The downloads folder does
        // not exist under the temporary root before this call.
        assertEquals(1, sender.myDownloadFile("http://specs.example/models.txt", dir, "models.txt"));
        assertEquals(Files.readAllLines(Paths.get("stubs/models.txt")), Files.readAllLines(new File(dir, "models.txt").toPath()));
        // A 404 or a target folder two levels down that does not exist gives 0.
        assertEquals(0, sender.myDownloadFile("http://specs.example/no/such/file", dir, "none.txt"));
        assertEquals(0, sender.myDownloadFile("http://specs.example/models.txt", dir + "/a/b", "models.txt"));
    }
}
