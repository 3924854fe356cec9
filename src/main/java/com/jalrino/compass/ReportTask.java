/*
 * Sends one report as a form POST to baseUrl plus "/mobileApps/index" on its own thread. Any
 * failure, including an unreadable response, posts ReportRetryTask on the activity's handler so
 * the retry runs on the UI thread. The connection is closed in finally either way.
 */
package com.jalrino.compass;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

class ReportTask extends Thread {
	final Compass compass;
	final String errorMessage, reportId;
	final boolean retry;
	String payload;
	HttpsURLConnection connection;
	ReportTask(Compass c, String errMsg, String rId, boolean rt){
		compass = c;
		errorMessage = errMsg;
		reportId = rId;
		retry = rt;
	}
	public void run() {
		try{
			OutputStreamWriter wr;
			// With no message, only the id and the retry flag are sent. With a message, the build
			// number, the URL-encoded device model and device name, the encoded message and the
			// SDK level are added.
			payload = errorMessage == null ? "id1=compass&id2=" + reportId + "&id3=" + retry
				: "id1=compass&id2=" + reportId + "&id3=" + compass.appBuild
				+ "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
				+ "&design=" + URLEncoder.encode(Build.DEVICE, "UTF-8")
				+ "&errMsg=" + URLEncoder.encode(errorMessage, "UTF-8") + "&apii=" + compass.sdkInt;
			URL u = new URL(compass.baseUrl + "/mobileApps/index");
			connection = (HttpsURLConnection) u.openConnection();
			// Three-second limits keep the thread from hanging on a slow server.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.setDoOutput(true);
			connection.setRequestProperty("connection", "close");
			wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(payload);
			wr.flush();
			wr.close();

			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Only one response line is read, and it is ignored; reading it completes the request.
			rd.readLine();
			rd.close();
		}catch(Exception exception){
			try {
				compass.handler.post(new ReportRetryTask(this));
			} catch (Exception e) {
			}
		}
		finally{
			if(connection != null){
				connection.disconnect();
				connection = null;
			}
		}
	}
}
