/*
 * Asks the server for version and ad settings on its own thread. It posts the SDK level and build
 * joined by "#", plus the language, then reads one response line and splits it on "#v#". The parts
 * go to VersionResultHandler, and any failure goes to VersionFailHandler. Both are posted on the
 * activity's handler, so they run on the UI thread.
 */
package com.jalrino.compass;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class VersionCheckTask extends Thread {
	final Compass compass;
	HttpsURLConnection connection;
	String payload = "";
	VersionCheckTask(Compass c){
		compass = c;
	}
	public void run() {
		payload = "id1=compass&id2=12&id3=" + compass.sdkInt
			+ "#" + compass.appBuild
			+ "&id4=" + compass.language;
	try{
		OutputStreamWriter wr;
		URL u = new URL(compass.baseUrl + "/mobileApps/index");
		connection = (HttpsURLConnection) u.openConnection();
		connection.setConnectTimeout(3000);
		connection.setReadTimeout(3000);
		connection.setDoOutput(true);
		connection.setRequestProperty("connection", "close");
		wr = new OutputStreamWriter(connection.getOutputStream());
		wr.write(payload);
		wr.flush();
		wr.close();
		BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line = rd.readLine();
		rd.close();
		// An empty response makes readLine return null, the split throws, and the catch below
		// takes the failure path.
		final String[] parts = line.split("#v#");
		compass.handler.post(new VersionResultHandler(this, parts));
		}catch(Exception exception){
			try {
				compass.handler.post(new VersionFailHandler(this));
			} catch (Exception e2) {}
		}
	finally {
		if(connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
	}
}
