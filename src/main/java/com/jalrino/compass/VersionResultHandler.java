/*
 * Applies a version-check reply on the UI thread, and only a 12-part reply is used. Part 3 is the
 * server ad version; parts 1, 2, 10 and 11 are the ad text, link, country and flag; part 0 is the
 * ad type. When part 9 is "1", parts 4 to 7 replace the stored keys. Part 8, once Base64-decoded,
 * replaces baseUrl only if it is an https URL with a host.
 */
package com.jalrino.compass;

import android.util.Base64;

import java.net.URI;
import java.net.URISyntaxException;

class VersionResultHandler implements Runnable {
	final VersionCheckTask task;
	final String[] values;
	VersionResultHandler(VersionCheckTask t, String[] values){
		task = t;
		this.values = values;
	}
	public void run() {
		try {
            // Any other length, or an ad type outside 1 to 5, falls through to the fallback
            // banner. A number that fails to parse throws into the empty catch, and then no ad is
            // shown.
            if(values.length == 12) {
				task.compass.serverAdVersion = Integer.parseInt(values[3]);
            	if(values[9].equals("1")){
					task.compass.delimiter = values[4];
					task.compass.signKey = values[5];
                	task.compass.suffixKey = values[6];
            		task.compass.keyPrefix = values[7];
                	String newBaseUrl = new String(Base64.decode(values[8], Base64.DEFAULT), "UTF-8");
            		if(isHttpsUrl(newBaseUrl)){
            			task.compass.baseUrl = newBaseUrl;
            		}
            	}

		    task.compass.adText = values[1];
			task.compass.adLink = values[2];
			task.compass.adCountry = values[10];
			task.compass.adFlag = Integer.parseInt(values[11]);
				int adType = Integer.parseInt(values[0]);
				if(adType > 0 && adType < 6) {
					task.compass.showAd(adType);
					return;
				}
		    }
            task.compass.showAd(9);
            }catch (Exception e) {}
	}

	/**
	 * True only for an https scheme with a host. Strings that do not parse as a URI give false.
	 */
	private static boolean isHttpsUrl(String url){
		try {
			URI uri = new URI(url);
			return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
