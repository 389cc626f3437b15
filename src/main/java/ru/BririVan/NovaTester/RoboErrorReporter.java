package ru.BririVan.NovaTester;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a text report of each error (time, app version, device model, Android version, stack
 * trace) to a file in the app's files folder and to the log: caught errors through reportError,
 * crashes through the handler that bindReporter installs.
 */
public class RoboErrorReporter {

	private static Context mContext;

	public static void bindReporter(Context context) {
		mContext = context;
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Bound again on every onCreate: the handler is installed once.
		if (previousHandler instanceof CrashHandler) return;
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previousHandler));
	}

	public static void reportError(Context context, Throwable e) {
		if (context == null) context = mContext;
		Date now = new Date(System.currentTimeMillis());
		String report = "Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + "\n"
				+ "Version: " + NovaTesterActivity.getVersionName(context) + "\n"
				+ "Model: " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + "\n"
				+ Log.getStackTraceString(e);
		Log.e("RoboErrorReporter", report);
		try {
			FileWriter writer = new FileWriter(new File(context.getFilesDir(), "error-" + now.getTime() + ".txt"), true);
			writer.write(report);
			writer.close();
		} catch (Exception ex) {
			Log.e("RoboErrorReporter", "report not written", ex);
		}
	}

	static class CrashHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previousHandler;

		CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
			this.previousHandler = previousHandler;
		}

		public void uncaughtException(Thread thread, Throwable e) {
			reportError(mContext, e);
			if (previousHandler != null) previousHandler.uncaughtException(thread, e);
		}
	}
}
