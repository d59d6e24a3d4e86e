package de.alrivel.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import de.alrivel.R;
import de.alrivel.android.annotations.CoreAnnotation;
import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.AddressManager;
import de.alrivel.entity.FavoriteManager;
import de.alrivel.entity.JsonDataObject;
import de.alrivel.entity.Profile;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;
import de.alrivel.shop.CoreAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONStringer;

public class CustomApplication extends Application
{
	private ExceptionHandler exceptionHandler;

	public static final String PREF_BOOLEAN_RATE_DIALOG_SEEN = "rateDialogSeen";

	public static final String PREF_LAST_SEEN_SURVEY_ID = "lastSurveyID";

	public static final String PREFS_APPLICATION = "de.alrivel.ApplicationPreferences";

	/**
	 * Static, so subclasses set it through setSupportedPaymentMethods before the base onCreate
	 * runs.
	 */
	public static int[] paymentMethods;

	// crash info, so that crash reports become more meaningful
	private static String crashInfoLastShop;
	private static String crashInfoLastDeliveryArea;
	private static String crashInfoDisplayMetrics;
	private static String crashInfoLastActivity;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The handler captures the current default handler in its constructor, so it must be built
		// before it replaces that default; otherwise it would capture itself and call itself again
		// on every crash.
		this.exceptionHandler = new ExceptionHandler(this);
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

		// init utils
		Utils.init(getApplicationContext());

		// for LEGACY: remove appdata
		File appdata = new File(getApplicationContext().getFilesDir() + "/../", "app_appdata");
		if (appdata != null && appdata.exists())
		{
			deleteRecursive(appdata);
			Log.d("LEGACY", "cleaning up");
		}

		// init NetworkManager, DeviceInformation, FavoriteManager and AddressManager
		NetworkManager.createInstance(this);
		DeviceInformation.createInstance(this);
		FavoriteManager.createInstance(this);
		AddressManager.createInstance(this);

	}

	private void deleteRecursive(File fileOrDirectory)
	{
		// Children are deleted first because File.delete does not remove a non-empty directory.
		if (fileOrDirectory.isDirectory())
			for (String child : fileOrDirectory.list())
				deleteRecursive(new File(fileOrDirectory, child));

		fileOrDirectory.delete();
	}

	public ExceptionHandler getExceptionHandler()
	{
		return this.exceptionHandler;
	}

	/**
	 * Get the netloc of another app, for which we are allowed to read orders.
	 * Empty by default; subclasses may override it.
	 * 
	 * @return app identifier string
	 */
	public String getRestrictedSchain()
	{
		return "";
	}

	/**
	 * Should the activity use an action bar. Default is true, but you can
	 * overwrite that in the application class if you want to.
	 * 
	 * @return yes or no.
	 */
	public boolean getActionBarEnabled()
	{
		return true;
	}

	/**
	 * Should the app offer to rate it in an app store. Only enabled for order
	 * origin 7 and if an app store can handle the market intent.
	 * 
	 * @return yes or no.
	 */
	public boolean getRateAppEnabled()
	{
		boolean result = false;
		CoreAnnotation config = getClass().getAnnotation(CoreAnnotation.class);
		// Reads the annotation of the runtime class, so the concrete application subclass decides
		// the order origin.
		if (config.orderOrigin() == 7)
		{
			try
			{
				PackageManager pm = getPackageManager();
				// check whether any app store can handle a search for this package
				Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + getApplicationInfo().packageName));
				// The store option is offered only when at least one activity resolves the market
				// search intent.
				List<ResolveInfo> appStores = pm.queryIntentActivities(appStoreIntent, 0);
				if (appStores != null && appStores.size() > 0)
				{
					result = true;
				}
			} catch (Exception e)
			{
				result = false;
			}
		}

		return result;
	}

	public SharedPreferences getPreferences()
	{
		return getSharedPreferences(PREFS_APPLICATION, MODE_PRIVATE);
	}

	public static void setSupportedPaymentMethods(int[] pmt)
	{
		paymentMethods = pmt;
	}

	public static int[] getSupportedPaymentMethods()
	{
		return paymentMethods;
	}

	public static void setCrashInfoLastDeliveryArea(String info)
	{
		crashInfoLastDeliveryArea = info;
	}

	public static void setCrashInfoLastShop(String info)
	{
		crashInfoLastShop = info;
	}

	public static void setCrashInfoDisplayMetrics(String info)
	{
		crashInfoDisplayMetrics = info;
	}

	public static void onActivityCreated(Activity activity)
	{
		crashInfoLastActivity = activity.getClass().getSimpleName();
	}

	static public class ExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		private static final String TRACE_FILE_SUFFIX = ".stacktrace";

		private Thread.UncaughtExceptionHandler defaultHandler;
		private Context context;

		public ExceptionHandler(Context context)
		{
			this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			this.context = context;
		}

		/**
		 * Gets all the stack traces as stored in files and returns them as a
		 * single string. The files are removed if delete is set.
		 * 
		 * @return the traces, or null if there are no trace files
		 */
		final String getTracesFromFiles(final boolean delete)
		{
			FilenameFilter filter = new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						return name.endsWith(TRACE_FILE_SUFFIX);
					}
				};
			// Only files ending in ".stacktrace" in the app's files directory are collected.
			File[] files = context.getFilesDir().listFiles(filter);

			if (files.length > 0)
			{
				StringBuffer buf = new StringBuffer();
				for (File f : files)
				{
					if (f.canRead() && f.exists())
					{
						BufferedReader reader = null;
						try
						{
							reader = new BufferedReader(new FileReader(f));
							String line = null;
							while ((line = reader.readLine()) != null)
							{
								buf.append(line + "\n");
							}
							// Two blank lines separate consecutive trace files in the combined
							// text.
							buf.append("\n\n");
							reader.close();
						} catch (Exception e)
						{
							Log.e("ExceptionHandler", "Could not read strack traces: " + e.toString());
						} finally
						{
							if (reader != null)
							{
								try
								{
									reader.close();
								} catch (IOException e)
								{
								}
							}
						}

						// delete
						if (delete)
						{
							// Deletes the file even when reading it failed, so an unreadable trace
							// is not offered again on every start.
							f.delete();
						}
					}
				}

				return buf.toString();
			}

			return null;
		}

		/**
		 * Consumes all stack traces as stored previously in files and present
		 * to the user. If he clicks "yes", traces will be sent to server.
		 * 
		 * @param context activity used to show the dialog
		 */
		public void consumeStackTraces(Activity context)
		{
			// get stack traces or null
			// if sth has been found, present a dialog to the user asking to send traces to server
			// if yes, send, otherwise discard everything
			// if either, discard all traces

			new AsyncTask<Activity, Void, String>()
				{
					Activity context;

					@Override
					protected String doInBackground(Activity... params)
					{
						context = params[0];
						// The trace files are deleted here, before the user answers, so declining
						// or a failed upload discards them for good.
						return getTracesFromFiles(true);
					}

					@Override
					protected void onPostExecute(final String result)
					{
						// An empty result means no trace file could be read, so no dialog is
						// shown.
						if (result != null && result.length() > 0)
						{
							DialogBuilderFactory.buildShouldSendCrashDialog(context, new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Only the positive button sends; any other choice leaves
										// the already deleted traces discarded.
										if (which == DialogInterface.BUTTON_POSITIVE)
										{
											sendToServer(context, result);
										}

									}
								});
						}
					}

				}.execute(context);
		}

		public void uncaughtException(Thread thread, Throwable exception)
		{
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			exception.printStackTrace(printWriter);

			printWriter.append("\n\nUser Agent: " + DeviceInformation.getInstance().getUserAgent());

			printWriter.append("\n\nVersion Number: " + DeviceInformation.getInstance().getAppVersionCode());

			printWriter.append("\n\nCrash Time: " + (new Date()).toString());

			printWriter.append("\n\nLast Created Activity: " + crashInfoLastActivity);

			printWriter.append("\n\nLast Delivery Area: " + crashInfoLastDeliveryArea);

			printWriter.append("\n\nLast Shop: " + crashInfoLastShop);

			printWriter.append("\n\nDisplay Metrics: " + crashInfoDisplayMetrics);

			try
			{
				// The cart may not be available while crashing; a failure here must not stop the
				// trace from being written.
				printWriter.append("\n\nCart: " + CoreAdapter.getInstance().getCoreCart().toJsonString());
			} catch (Exception e)
			{
				printWriter.append("\n\nCart: [unable to get cart]");
			}

			appendMemoryInfo(exception, printWriter);

			printWriter.append("\n");

			final String stacktrace = result.toString();
			printWriter.close();

			// The name is the current time in epoch milliseconds plus the suffix, which is what
			// getTracesFromFiles filters on.
			String filename = (new Date()).getTime() + TRACE_FILE_SUFFIX;
			final String absoluteFilename = context.getFilesDir().toString() + "/" + filename;

			writeToFile(stacktrace, absoluteFilename);

			// Output details of stack trace
			System.out.println(stacktrace);
			System.out.println("Wrote stack traces to " + absoluteFilename);

			// Passes the crash on to the previous default handler, after the trace file is
			// written, so the normal crash handling still runs.
			defaultHandler.uncaughtException(thread, exception);
		}

		private void appendMemoryInfo(Throwable exception, PrintWriter printWriter)
		{
			// output current memory class and potentialy any memory info we have about this crash.
			ActivityManager mgr = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
			final int memClass = mgr.getMemoryClass();
			printWriter.append("\n\nMemory Class: " + memClass + " MB");
			Throwable tmp = exception;
			boolean containsOutOfMemoryError = false;
			// Walks the whole cause chain, so an OutOfMemoryError wrapped inside another exception
			// still counts.
			while (tmp != null)
			{
				if (tmp instanceof OutOfMemoryError)
				{
					containsOutOfMemoryError = true;
				}
				tmp = tmp.getCause();
			}

			if (containsOutOfMemoryError)
			{
				// Write out heap if we have an OOM,
				// but only if we are in "beta" mode.
				if (Profile.get() != null && Profile.get().isBetaUser())
				{
					try
					{
						// The heap dump goes to external app storage and is named by epoch
						// milliseconds, for example heapdump.<millis>.hprof.
						String filename = context.getExternalFilesDir(null).getAbsolutePath() + "/heapdump." + (new Date()).getTime() + ".hprof";
						Debug.dumpHprofData(filename);
						printWriter.append("\n\nWritten heap dump to " + filename + ".");
					} catch (Exception e1)
					{
						e1.printStackTrace();
					}
				} else
				{
					printWriter.append("\n\nWill not write a heap dump because we are not logged in as beta user.");
				}
			}
		}

		final void sendToServer(final Activity context, final String traces)
		{
			try
			{
				final JSONStringer json = new JSONStringer();
				json.object().key("crashlog").value(traces).endObject();

				NetworkManager.createInstance(context).startAsyncNetworkRequest(new NetworkRequest()
					{

						@Override
						public String getRequestDestination()
						{
							return "crashcollector";
						}

						@Override
						public List<NameValuePair> getPayload()
						{
							List<NameValuePair> nvp = new LinkedList<NameValuePair>();
							nvp.add(new BasicNameValuePair("data", JsonDataObject.asJsonString(json)));
							return nvp;
						}

						@Override
						public void plainTextRequestCompleted(String data)
						{
							Toast toast = Toast.makeText(context, R.string.thanks_error_reporting, Toast.LENGTH_SHORT);
							// The toast is shown only while the activity is not finishing.
							if (!context.isFinishing())
							{
								toast.show();
							}
						}

						@Override
						public void requestFailed(Exception reason)
						{
							// on failure, thank the user all the same
							plainTextRequestCompleted(null);
						}
					});

			} catch (Exception ex)
			{
				Log.e("ExceptionHandler", "Could not send stack trace list to server: " + ex.toString());
			}
		}

		public void writeToFile(String content, String filename)
		{
			FileWriter filewriter = null;
			try
			{

				filewriter = new FileWriter(filename);
				BufferedWriter bos = new BufferedWriter(filewriter);
				bos.write(content);
				bos.flush();
				bos.close();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			} finally
			{
				if (filewriter != null)
				{
					try
					{
						filewriter.close();
					} catch (IOException ex)
					{
					}
				}
			}
		}
	}
}
