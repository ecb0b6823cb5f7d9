/*
 * Callback that receives preload progress counts and a phase, then a final status.
 */
package com.evrivio.resproxy;

public interface PreloadCallback {
	void onProgress(int loaded, int total, int phase);
	void onComplete(String status);
}
