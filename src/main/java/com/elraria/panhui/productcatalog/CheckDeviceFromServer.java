/*
 * Checks on a background thread whether this device's id appears in a text list fetched over HTTP,
 * and adjusts a shared run counter to match. doInBackground reads the response line by line,
 * parses each line with getDeviceId, stops at the first id equal to MainActivity.DEVICE_ID and
 * keeps that line's count in runTimeCounter. onPostExecute then runs on the UI thread: on a match
 * it adds the count to MainActivity.RemainRunTime, clamps it and saves it in MainActivity.sPref;
 * otherwise it may offer to email an access request. Whenever the counter ends at zero or below, a
 * dialog closes the app.
 */
package com.elraria.panhui.productcatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CheckDeviceFromServer extends AsyncTask<String, Integer, Boolean> {
	/* Private const */
	private final int REMAIN_RUNTIME_COUNTER = 30;
	/**
	 * Set by doInBackground from the matched line and read by onPostExecute; it stays 0 when no
	 * line matches.
	 */
	private int runTimeCounter = 0;

	private Context mContext;

	public CheckDeviceFromServer(Context _ctx) {
		mContext = _ctx;
	}

	// Parses a line of the form "[deviceId] count: remark" into {deviceId, count}
	private String[] getDeviceId(String _line) {
		String deviceId = "";
		String cnt = "";

		if (null == _line) {
			return new String[]{deviceId, cnt};
		}

		// Example: "[abc123] 5: note" gives sPos 1 after the increment, ePos 7, deviceId "abc123",
		// a colon at 10 and a count of "5"; a line without '[' or ']' yields two empty strings.
		int sPos = _line.indexOf("[");
		if (sPos >= 0) {
			// The pre-increment starts the search after '[' so the substring excludes the bracket.
			int ePos = _line.indexOf("]", ++sPos);

			if (ePos > sPos) {
				deviceId = _line.substring(sPos, ePos);

				int remarkPos = _line.indexOf(":", ePos+1);
				// indexOf returns -1 when there is no colon, so the count then runs to the end of
				// the line.
				if (remarkPos < ePos+1) {
					remarkPos = _line.length();
				}

				// Only digits and minus signs are kept, so " -3x" becomes "-3".
				cnt = _line.substring(ePos+1, remarkPos).replaceAll("[^0-9-]+", "");
			}
		}
		return new String[]{deviceId, cnt};
	}

	@Override
	protected Boolean doInBackground(String... params) {
		URL urlDeviceLog;
		Boolean deviceOk = false;

		try {
			urlDeviceLog = new URL(params[0]);
			HttpURLConnection conn = (HttpURLConnection) urlDeviceLog.openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(conn.getInputStream());
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String sLine = br.readLine();
				while (null != sLine) {
					String result[] = getDeviceId(sLine);
					if (null != result && result[0].equals(MainActivity.DEVICE_ID)) {
						deviceOk = true;

						// A negative count lowers the remaining runs when added in onPostExecute.
						runTimeCounter = Integer.parseInt(result[1]);

						break;
					}
					sLine = br.readLine();
				}
				in.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A bad URL or an I/O error returns false, just like a device that is not listed.
		return deviceOk;
	}

	@Override
	protected void onPostExecute(Boolean _onServer) {
		if (_onServer) {
			// Example: 20 + 15 = 35 is clamped to 30; 2 + (-5) = -3 becomes -1.
			MainActivity.RemainRunTime += runTimeCounter;
			if (MainActivity.RemainRunTime < 0) {
				MainActivity.RemainRunTime = -1;
			} else if (MainActivity.RemainRunTime > REMAIN_RUNTIME_COUNTER) {
				MainActivity.RemainRunTime = REMAIN_RUNTIME_COUNTER;
			}
			// Stored as a string under "preferenceRemainRunTime"; commit writes synchronously.
			MainActivity.sPref.edit().putString("preferenceRemainRunTime", String.valueOf(MainActivity.RemainRunTime)).commit();
		}
		else if (MainActivity.RemainRunTime > 0 && MainActivity.RemainRunTime < REMAIN_RUNTIME_COUNTER/2){
			// Shown only when the device was not found and 0 < RemainRunTime < 15.
			AlertDialog.Builder rTimeToQuire = new AlertDialog.Builder(mContext);
			rTimeToQuire.setMessage(String.format(
				"You can run this app %d times. Do you want to send access request to Acme Catalog Supplies now?",
				MainActivity.RemainRunTime))
			.setPositiveButton("Send request", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				sendRequestAccess();

			}
			}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

			}
			}).show();
		}

		// Checked after both branches, so a listed device whose count drove the total to -1 is
		// blocked as well.
		if (MainActivity.RemainRunTime <= 0) {
			AlertDialog.Builder notAuthorizeAction= new AlertDialog.Builder(mContext);
			notAuthorizeAction.setMessage("Your device is not authorized to run this app!")
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// After closing the dialog, mContext is cast to Activity, so this task must be
				// built with an Activity context.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					((Activity) mContext).finishAffinity();
				}
			}).show();
		}
	}

	/**
	 * Builds an ACTION_SEND plain-text email whose subject and body come from resources, with
	 * DEVICE_ID formatted into the body.
	 */
	private void sendRequestAccess() {
		// Send access request
		Intent requestAccess = new Intent(Intent.ACTION_SEND);
		requestAccess.setType("text/plain");
		requestAccess.putExtra(Intent.EXTRA_EMAIL, new String[]{"it.support@catalog-vendor.example"});
		requestAccess.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.msg_request_subject));
		String mBody = mContext.getString(R.string.msg_request_body);
		mBody = String.format(mBody, MainActivity.DEVICE_ID);
		requestAccess.putExtra(Intent.EXTRA_TEXT, mBody);
		mContext.startActivity(requestAccess);
	}
}
