/*
 * Handles a failed version check on the UI thread. The first time, it restores the default baseUrl
 * and checks again; after that, it shows the fallback banner, type 9.
 */
package com.jalrino.compass;

class VersionFailHandler implements Runnable {
	final VersionCheckTask task;
	VersionFailHandler(VersionCheckTask t){
		task = t;
	}
	public void run() {
		try {
			if(task.compass.checkPending){
				task.compass.resetBaseUrl();
				task.compass.checkPending = false;
				task.compass.checkVersion();
			}else{
				task.compass.showAd(9);
			}
		} catch (Exception exception2) {}
	}
}
