/*
 * Records when the app was paused in a private file and, on resume, reports whether that pause
 * fell on the current calendar day. saveSession overwrites the file with the formatted time.
 * restoreSession reads it once, deletes it and returns OK, TOO_OLD or NO_SESSION.
 */
package de.alrivel.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SessionSafe {

	private static String SESSIONSAVE_FILNAME = "session_save";

	/**
	 * Saving and restoring both go through this same short German date-time pattern, so the
	 * written string parses back; a new instance per call means none is shared between calls.
	 */
	private static DateFormat df() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.GERMANY);
	}

	public static void saveSession(Context ctx) {
		try {
			Date pauseDate = new Date();
			// MODE_PRIVATE replaces any earlier save; an IOException is only logged, never
			// rethrown.
			DataOutputStream out = new DataOutputStream(ctx.openFileOutput(SESSIONSAVE_FILNAME, Context.MODE_PRIVATE));
			try {
				out.writeUTF(df().format(pauseDate));
			} finally {
				out.close();
			}

			Log.d("RESUME", "(" + ctx.getClass().toString() + ") Paused on: " + df().format(pauseDate));
		} catch (IOException e) {
			Log.e("RESUME", e.getMessage());
		}
	}

	public static RestoreResult restoreSession(Context ctx) {
		RestoreResult result;
		try {
			DataInputStream in = new DataInputStream(ctx.openFileInput(SESSIONSAVE_FILNAME));
			String dateString;
			try {
				dateString = in.readUTF();
			} finally {
				in.close();
			}
			Date pauseDate = df().parse(dateString);
			Date nowDate = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(nowDate);
			// Only the day of year and the year are compared, not the elapsed time. A pause at 23:59
			// and a resume at 00:01 gives TOO_OLD.
			int nowDay = cal.get(Calendar.DAY_OF_YEAR);
			int nowYear = cal.get(Calendar.YEAR);
			cal.setTime(pauseDate);
			int thenDay = cal.get(Calendar.DAY_OF_YEAR);
			int thenYear = cal.get(Calendar.YEAR);


			Log.d("RESUME", "(" + ctx.getClass().toString() + ") Resume-Date: " + df().format(nowDate));
			// Deletion follows a successful parse, so a second restore gives NO_SESSION, while an
			// unparsable file stays and keeps yielding NO_SESSION.
			ctx.deleteFile(SESSIONSAVE_FILNAME);

			if (nowDay != thenDay || nowYear != thenYear) {
				Log.d("RESUME", "Day changed!");
				result = RestoreResult.TOO_OLD;
			} else {
				Log.d("RESUME", "Still the same day.");
				result = RestoreResult.OK;
			}
		} catch (Exception e) {
			// Any failure, whether a missing file or an unparsable date, maps to NO_SESSION.
			Log.d("RESUME", "File not found or date corrupt.");
			result = RestoreResult.NO_SESSION;
		}
		return result;
	}

	public enum RestoreResult {
		OK,
		TOO_OLD,
		NO_SESSION;
	}
}
