/*
 * Appends analytics records to a queue file in the app's files directory, one JSON object per
 * line. The identity set by init, setAccountID and setSubAppID is stamped on each record. All
 * these methods are synchronized, so an identity change and an append never interleave.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of analytics records, kept in the app's files as one JSON record a line. Each record
 * holds the identity that was current when it was queued. Nothing is uploaded.
 */
public class AnalyticsDataStorage {
	static final String QUEUE_FILE_NAME = "analytics_queue.jsonl";

	/**
	 * m_subAppId starts as an empty string, so records queued before setSubAppID still carry a
	 * subAppId string. The other fields stay null until init sets them.
	 */
	private String m_deviceUuid, m_accountId, m_subAppId = "", m_channelName, m_siteName;

	public synchronized void init(Context context, String deviceUuid, String accountId, String channelName, String siteName) {
		m_deviceUuid = deviceUuid;
		m_accountId = accountId;
		m_channelName = channelName;
		m_siteName = siteName;
	}

	public synchronized void setAccountID(String accountId) {
		m_accountId = accountId;
	}

	public synchronized void setSubAppID(String subAppId) {
		m_subAppId = subAppId;
	}

	public void QueueRecord(Context context, String type) {
		QueueRecord(context, type, new HashMap<String, String>());
	}

	public synchronized void QueueRecord(Context context, String type, Map<String, String> properties) {
		// The true flag makes FileWriter append, creating the file if it is absent.
		// Try-with-resources closes the file after every record.
		try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), QUEUE_FILE_NAME), true)) {
			JSONObject record = new JSONObject();
			record.put("type", type);
			// The property map becomes a nested object. For example, onConsume's price 6 is read
			// back by the tests as properties.Price "6.0".
			record.put("properties", new JSONObject(properties));
			record.put("time", System.currentTimeMillis());
			record.put("uuid", m_deviceUuid);
			record.put("accountId", m_accountId);
			record.put("subAppId", m_subAppId);
			record.put("channelName", m_channelName);
			record.put("siteName", m_siteName);
			// The trailing newline keeps exactly one record per line, which is what readers that
			// split the file into lines rely on.
			writer.write(record.toString() + "\n");
		} catch (IOException | JSONException e) {
			// On a write or JSON failure the record is dropped and only logged; the caller is not
			// told.
			Log.e("AnalyticsDataStorage", "cannot queue " + type, e);
		}
	}
}
