/*
 * Retries a failed report once. While firstRun is true, it restores the default baseUrl, clears
 * the flag and resends the same report; later failures are dropped.
 */
package com.jalrino.compass;

class ReportRetryTask implements Runnable {
	final ReportTask task;
	ReportRetryTask(ReportTask t){
		task = t;
	}
	public void run() {
	try {
		if(task.compass.firstRun){
			task.compass.resetBaseUrl();
			task.compass.firstRun = false;
			task.compass.sendReport(task.errorMessage, task.reportId, true);
		}
	} catch (Exception exception) {
	}
	}
}
