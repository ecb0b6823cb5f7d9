/*
 * Callback that receives an update check's integer status and its error text.
 */
package com.evrivio.resproxy;

public interface DetectUpdateCallback {
	void Run(int status, String error);
}
