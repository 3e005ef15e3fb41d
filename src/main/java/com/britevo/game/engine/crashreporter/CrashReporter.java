/*
 * Logs an unexpected throwable and asks the user, through a yes/no dialog, whether to send a crash
 * report. On yes, a cancellable progress dialog is shown while a background thread builds a
 * plain-text report and posts it as form fields. The no answer, a cancel of the progress dialog
 * and the end of the upload thread each call Utils.performProcessExit. doHeadlessSubmit is public,
 * so a caller can send a report without either dialog. The report is a series of sections, each a
 * "[:name]" header line followed by its value.
 */
package com.britevo.game.engine.crashreporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;

import com.britevo.game.engine.EngineActivity;
import com.britevo.game.engine.R;
import com.britevo.game.engine.ui.SimpleProgressDialog;
import com.britevo.game.engine.ui.SimpleYesNoDialog;
import com.britevo.game.engine.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CrashReporter {

	public static void processCrashReport(final Activity activity, final Throwable th, final IPlayerStatsCrashDataProvider provider) {
		// Log the exception before asking the user whether to send the report
		Log.e("ctge", "Unexpected exception occurred", th);

		// Any button other than the positive one exits without sending anything.
		SimpleYesNoDialog dlg = new SimpleYesNoDialog(activity, activity.getString(R.string.crashReportDialogText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					submitCrashReport(activity, th, provider);
				} else {
					Utils.performProcessExit();
				}
			}
		});
		dlg.show();
	}

	private static void submitCrashReport(final Activity activity, final Throwable th, final IPlayerStatsCrashDataProvider provider) {
		// Cancelling calls Utils.performProcessExit straight away and does not wait for the upload
		// thread that is started below.
		SimpleProgressDialog dlg = new SimpleProgressDialog(activity, activity.getString(R.string.crashReportProgressHeader), activity.getString(R.string.crashReportProgressText), activity.getString(R.string.crashReportProgressCancel), new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Utils.performProcessExit();
			}
		});
		dlg.show();

		// This returns at once because the gathering and posting run on a new thread, so the UI
		// thread is not blocked while the report is sent.
		doHeadlessSubmit(activity, th, provider);
	}

	/**
	 * Gathering the report and the HTTP post both run on the new thread, since Android does not
	 * allow network I/O on the main thread.
	 */
	public static void doHeadlessSubmit(final Activity activity, final Throwable th, final IPlayerStatsCrashDataProvider provider) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String crashData = gatherCrashData(activity, th, provider);

				BufferedReader reader = null;

				try {
					HttpClient httpclient = new DefaultHttpClient();

					HttpPost httppost = new HttpPost("http://reports.example/crashReport.php");

					// The body has two form fields: "app" holds the application info name and
					// "data" holds the whole report, url-encoded by UrlEncodedFormEntity.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("app", activity.getApplicationInfo().name));
					nameValuePairs.add(new BasicNameValuePair("data", crashData));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = httpclient.execute(httppost);
					
					reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 1024);
					// Only the first line of the response body is read, and it is used just for
					// the log.
					String line = reader.readLine();
					Log.i("ctge", "Crash reporter response: " + line);
				} catch (Throwable error) {
					// only logged, the process exits afterwards anyway
					Log.e("ctge", "Error submitting crash report", error);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// disregard
						}
					}
				}

				// This is reached whether or not the post succeeded, because the catch above
				// swallows any Throwable.
				Utils.performProcessExit();
			}
		}).start();
	}

	@SuppressLint("NewApi")
	private static String gatherCrashData(Activity activity, final Throwable th, IPlayerStatsCrashDataProvider provider) {
		// A value of -1 means the figure could not be read. The three lookups share one try, so a
		// failure on the root lookup leaves both root and external at -1 while data keeps its
		// value.
		double externalFreeSpace = -1;
		double dataFreeSpace = -1;
		double rootFreeSpace = -1;
		try {
			StatFs dataStat = new StatFs(Environment.getDataDirectory().getPath());
			// The product is computed in double because both factors are int. For example,
			// 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which is past Integer.MAX_VALUE.
			dataFreeSpace = (double)dataStat.getAvailableBlocks() *(double)dataStat.getBlockSize();

			StatFs rootStat = new StatFs(Environment.getRootDirectory().getPath());
			rootFreeSpace = (double)rootStat.getAvailableBlocks() *(double)rootStat.getBlockSize();

			StatFs externalStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			externalFreeSpace = (double)externalStat.getAvailableBlocks() *(double)externalStat.getBlockSize();
		} catch (Throwable th2) {
			// disregard
		}

		StringBuilder report = new StringBuilder();
		report.append("[:app]\n" + activity.getClass().getCanonicalName());
		report.append("\n[:appVersion]\n" + getAppVersion(activity));
		report.append("\n[:osVersion]\n" + Build.VERSION.SDK_INT);
		report.append("\n[:build]\n" + Build.DISPLAY);
		report.append("\n[:hardware]\n" + Build.HARDWARE);
		report.append("\n[:model]\n" + Build.MODEL);
		// These are the free and total heap bytes of this VM, not the device's memory.
		report.append("\n[:memory]\n" + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
		report.append("\n[:externalFreeSpace]\n" + externalFreeSpace);
		report.append("\n[:dataFreeSpace]\n" + dataFreeSpace);
		report.append("\n[:rootFreeSpace]\n" + rootFreeSpace);
		report.append("\n[:screenSize]\n");
		try {
			Point size = new Point();
			Display display = activity.getWindowManager().getDefaultDisplay();
			
			// getSize only exists from HONEYCOMB_MR2 on, so older releases use the width and
			// height getters; the SuppressLint on this method covers that call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
			} else {
				size.x = display.getWidth();
				size.y = display.getHeight();
			}
			
			report.append(display == null ? "null" : size.x + "/" + size.y);
		} catch (Throwable err) {
			// Any failure while reading the display writes "ERROR" as the screenSize value, so the
			// rest of the report is still built.
			report.append("ERROR");
		}
		report.append("\n[:stackTrace]\n" + getStackTrace(th));
		// The two frame-timer trace sections appear only when the activity is an EngineActivity.
		if (activity instanceof EngineActivity) {
			report.append("\n[:stateList]\n" + ((EngineActivity)activity).frameTimer.getStateTrace());
			report.append("\n[:stateModificationList]\n" + ((EngineActivity)activity).frameTimer.getStateModificationListTrace());
		}
		report.append("\n[:activityInstance]\n" + activity.getClass());
		// A null provider is reported as "None".
		report.append("\n[:playerStats]\n" + (provider == null ? "None" : provider.provideStats()));

		return report.toString();
	}

	/**
	 * Returns the package's versionName. The fallback text is returned only when the lookup throws
	 * NameNotFoundException.
	 */
	private static String getAppVersion(Activity activity) {
		String packageName = activity.getPackageName();
		String version = "Cannot get version";

		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ok, it stays default
		}

		return version;
	}

	/**
	 * printStackTrace writes the full trace, including any cause chain, into the StringWriter,
	 * which is then returned as one string.
	 */
	private static String getStackTrace(final Throwable throwable) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		return result.toString();
	}
}
