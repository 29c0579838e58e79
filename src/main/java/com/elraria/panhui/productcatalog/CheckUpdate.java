/*
 * Downloads a newer APK when the server reports a higher version code, then hands it to the system
 * installer. onPreExecute shows a non-cancelable progress bar. doInBackground reads the first line
 * at sUrl[1] as an integer and compares it with the installed versionCode. If the server's code is
 * higher, it streams the APK from sUrl[0] into update.apk in the app's external Downloads folder,
 * publishing percent progress, and keeps the file only if its package name and signatures match
 * the installed app. onPostExecute dismisses the dialog and launches the installer when a path
 * came back; an empty path means no install.
 */
package com.elraria.panhui.productcatalog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class CheckUpdate extends AsyncTask<String, Integer, String> {
	private Context mContext;
	private ProgressDialog pdia;
	/**
	 * Controls the "no update" toast, so a check started silently can skip it.
	 */
	private boolean notify = false;

	public CheckUpdate(Context c, boolean _notify) {
		mContext = c;
		notify = _notify;
	}

	/**
	 * Returns 0 if the package info is missing, so any positive server code then counts as newer.
	 */
	private int getVersionCode(){
		int curVersionCode = 0;
		try {
			curVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return curVersionCode;
	}

	/**
	 * Rejects the archive if it cannot be parsed, has no signatures or names another package;
	 * Arrays.equals compares the two Signature arrays element by element, in order.
	 */
	private boolean hasSameSignatureAsApp(String apkPath) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !mContext.getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pdia = new ProgressDialog(mContext);
		pdia.setMessage(mContext.getString(R.string.msg_dl_upd));
		pdia.setIndeterminate(false);
		pdia.setMax(100);
		pdia.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdia.setCancelable(false);
		pdia.show();
	}

	// sUrl[0]: apk URL, sUrl[1]: URL of the latest version code
	@Override
	protected String doInBackground(String... sUrl) {
		// The file name is fixed, so each download overwrites the previous one.
		String path = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile().toString()+"/update.apk";
		try {
			InputStream input;
			OutputStream output;
			HttpURLConnection connection;
			URL urlApk = new URL(sUrl[0]);
			URL urlVersioncode = new URL(sUrl[1]);
			HttpURLConnection verConn = (HttpURLConnection) urlVersioncode.openConnection();
			if (verConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(verConn.getInputStream());
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String sVersionCode = br.readLine();
				in.close();
				// Example: server "71" against installed 70 starts a download; an equal or lower
				// code falls through to return "". Non-numeric text throws and is caught below.
				if (Integer.parseInt(sVersionCode) > getVersionCode()) {
					connection = (HttpURLConnection) urlApk.openConnection();
					connection.setRequestMethod("GET");
					connection.connect();
					int fileLength = connection.getContentLength();
					input = new BufferedInputStream(urlApk.openStream());
					output = new FileOutputStream(path);
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// total is a long, so total * 100 stays in range for large files; 512000
						// of 2048000 bytes gives 25.
						int progress = (int) (total * 100 / fileLength);
						publishProgress(progress);
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
					// Checked only after the streams are closed; on a mismatch the file is deleted
					// and "" returned.
					if (!hasSameSignatureAsApp(path)) {
						new File(path).delete();
						return ("");
					}
					return (path);
				}
			}
		} catch (Exception e) {
			// String.valueOf turns a null message into "null".
			Log.e(mContext.getPackageName(), String.valueOf(e.getMessage()));
			return ("");
		}
		return ("");
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		pdia.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String path) {
		pdia.dismiss();
		// new File("") does not exist, so every empty-path outcome reaches the notify branch.
		File file = new File(path);
		if (file.exists()) {
			Uri apkUri;
			// Below API 24 a file Uri is used; from 24 a content Uri from FileProvider, whose
			// authority must match the provider declared as packageName + ".fileprovider".
			if (Build.VERSION.SDK_INT < 24)
				apkUri = Uri.fromFile(file);
			else
				apkUri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileprovider", file);
			// The read grant lets the installer open the content Uri; setFlags replaces any other
			// flags.
			Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive").setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(promptInstall);
		} else if (notify)
			Toast.makeText(mContext, R.string.msg_no_upd, Toast.LENGTH_LONG).show();
	}
}
