/*
 * Checks the battery-current readers against temporary files and the error reporter against the
 * app's files directory, under Robolectric. Each reader test writes text through the file helper
 * and compares the parsed value, while each reporter test expects exactly one "error-" file
 * holding the device details and the exception.
 */
package ru.BririVan.NovaTester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The current readers that getAmperage probes with, and the error reports. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so files never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void battAttrTextGivesTheChargeAsReadAndTheDischargeAsNegative() throws Exception {
        // Reading with the charge key gives the value unchanged: "batt_current: 350" gives 350.
        assertEquals(Long.valueOf(350), BattAttrTextReader.getValue(file("vbatt: 4100\nbatt_current: 350\n"), "batt_discharge_current", "batt_current"));
        // The expected 120 shows that a zero line is passed over for a later line with the same
        // key.
        assertEquals(Long.valueOf(120), BattAttrTextReader.getValue(file("batt_current: 0\nbatt_current: 120\n"), "batt_discharge_current", "batt_current"));
        // The first key wins even when the second is present, and its value is negated, so 250
        // becomes -250.
        assertEquals(Long.valueOf(-250), BattAttrTextReader.getValue(file("batt_discharge_current: 250\nbatt_current: 5\n"), "batt_discharge_current", "batt_current"));
        // With "eval_current" as the first key, -250 comes back as -250, not negated again.
        assertEquals(Long.valueOf(-250), BattAttrTextReader.getValue(file("eval_current: -250\n"), "eval_current", "batt_current"));
    }

    @Test
    public void battAttrTextGivesNullWhenNothingParses() throws Exception {
        // An unparsable value under the first key gives null without falling back to the second
        // key's 5.
        assertNull(BattAttrTextReader.getValue(file("eval_current: n/a\nbatt_current: 5\n"), "eval_current", "batt_current"));
        assertNull(BattAttrTextReader.getValue(file("vbatt: 4100\n"), "eval_current", "batt_current"));
        assertNull(BattAttrTextReader.getValue(new File(folder.getRoot(), "missing"), "eval_current", "batt_current"));
        // getAmperage goes on to its next probe when the phone has no smem_text, as here.
        assertNull(SMemTextReader.getValue());
    }

    @Test
    public void oneLineGivesMilliampsAndZeroWhenItCannotRead() throws Exception {
        // With false the value is taken as milliamps. With true it is divided by 1000, so -350000
        // gives -350.
        assertEquals(-350, OneLineReader.getValue(file("-350\n"), false));
        assertEquals(-350, OneLineReader.getValue(file("-350000\n"), true));
        // Unlike BattAttrTextReader, a failed read gives 0, not null.
        assertEquals(0, OneLineReader.getValue(file("n/a\n"), false));
        assertEquals(0, OneLineReader.getValue(new File(folder.getRoot(), "missing"), true));
    }

    private static String onlyReport(Context context) throws Exception {
        File[] reports = context.getFilesDir().listFiles((dir, name) -> name.startsWith("error-"));
        // Exactly one match means one error produced one report.
        assertEquals(1, reports.length);
        return new String(Files.readAllBytes(reports[0].toPath()));
    }

    @Test
    public void aCaughtErrorIsReportedToAFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RoboErrorReporter.reportError(context, new IllegalStateException("no current source"));

        String report = onlyReport(context);
        assertTrue(report.contains("Version: 1.0\n"));
        assertTrue(report.contains("Model: " + android.os.Build.MODEL + "\n"));
        assertTrue(report.contains("Android: " + android.os.Build.VERSION.RELEASE + "\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: no current source"));
    }

    @Test
    public void aCrashIsReportedOnceAndHandedOn() throws Exception {
        // The default handler is process-wide, so it is saved here and restored in the finally
        // block.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            Context context = RuntimeEnvironment.getApplication();
            RoboErrorReporter.bindReporter(context);
            // Binding twice must still give one report and one handing-on, so the second bind does
            // not stack a second reporter.
            RoboErrorReporter.bindReporter(context);
            RuntimeException crash = new RuntimeException("crash in a timer");
            // The handler is called directly rather than through a dying thread, so the report is
            // written before the asserts run.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertTrue(onlyReport(context).contains("java.lang.RuntimeException: crash in a timer"));
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
