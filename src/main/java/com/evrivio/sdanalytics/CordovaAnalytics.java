/*
 * A Cordova plugin that queues analytics records through a shared AnalyticsDataStorage and gives a
 * stable per-device ID to the web layer. pluginInitialize reads channel, site and content-realm
 * values from the manifest metadata, builds a map of device identifiers, and derives a 16-byte ID
 * that persists across runs. It passes that ID to s_dataStorage.init, then queues a DeviceInfo
 * record from a worker thread and an Active record. Later JavaScript calls arrive through execute,
 * whose handlers turn their arguments into string maps and queue named records. Every call except
 * getInfo, and each resume and pause, first runs the once-per-day Active check.
 */
package com.evrivio.sdanalytics;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaAnalytics extends CordovaPlugin {

    private static final String TAG = "CordovaAnalytics";
	/**
	 * Holds the day-of-year (1 to 366) of the last queued Active record, so RecordActive can skip
	 * repeats on the same day.
	 */
	private static final String LAST_ACTIVE_RECORD_PREF_KEY = "xd.lobby.lastreport";
	/**
	 * Shared-preferences key whose value is the Base64 text of the 16-byte device ID.
	 */
	private static final String PRIVATE_ID_PREF_KEY = "xd.lobby.uuid";
	/**
	 * File name under the app's private files directory that holds the raw 16-byte ID; it is the
	 * first store getUniqueID reads.
	 */
	private static final String PRIVATE_ID_FILE_NAME = "lobbyuuid";
	/**
	 * File name of the copy kept on external storage, which is read last and written only when
	 * absent.
	 */
	private static final String ID_FILE_NAME = ".sdadtracid";

	private String m_android_package_name = null;
	private String m_device_uuid;
	private String m_channelName;
	private String m_siteName;
	private String m_contentRealm;
	/**
	 * Static so that every plugin instance queues into the same storage; pluginInitialize creates
	 * it only when it is still null.
	 */
	private static AnalyticsDataStorage s_dataStorage;

	/**
	 * Accepts six colon-separated pairs of uppercase hex digits only, so getMac upper-cases a
	 * candidate before matching it.
	 */
	private static final Pattern macPattern = Pattern.compile("^([0-9A-F]{2}:){5}([0-9A-F]{2})$");

	/**
	 * Returns the cached identity fields, then copies each manifest metadata entry named in
	 * args[0] as a string. If the metadata bundle or args[0] is missing, the exception is
	 * swallowed, and the base fields plus any entries copied so far are still returned.
	 */
	private void getInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("udid", m_device_uuid);
		info.put("channelName", m_channelName);
		info.put("siteName", m_siteName);
		info.put("contentRealm", m_contentRealm);
		info.put("os", "android");

		try {
			Context context = cordova.getActivity().getApplicationContext();
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			JSONArray fields = args.getJSONArray(0);
			for (int i = 0; i < fields.length(); ++i){
				String field = fields.getString(i);
				if (bundle.containsKey(field))
				{
					info.put(field, bundle.get(field).toString());
				}
			}
		} catch (Exception e) {
		}
		callbackContext.success(info);
	}

	/**
	 * Expects args[0] to be an object with an "accountId" string; a missing key throws
	 * JSONException before anything is stored or queued.
	 */
	private void onLogin(JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject info = args.getJSONObject(0);
		String accountID = info.getString("accountId");
		s_dataStorage.setAccountID(accountID);
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Logon");
		callbackContext.success();
	}

	/**
	 * Stores the sub-app ID before queuing AppStart, and also attaches it as "AppID" user data on
	 * the crash reporter.
	 */
	private void onSubAppStart(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String appID = args.getString(0);
		s_dataStorage.setSubAppID(appID);
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "AppStart");
		CrashReport.putUserData(this.cordova.getActivity().getApplicationContext(), "AppID", appID);
		callbackContext.success();
	}

	/**
	 * Arguments are positional: order ID, amount, pay method, item name. The amount is stored as
	 * Double text, so an amount of 6 is sent as "6.0".
	 */
	private void onPay(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String orderID = args.getString(0);
		double currency = args.getDouble(1);
		String payMethod = args.getString(2);
		String itemName = args.getString(3);
		
        Map<String,String> pm = new HashMap<String,String>();
        pm.put("PayMethod", payMethod);
		pm.put("OrderID", orderID);
        pm.put("Currency", Double.valueOf(currency).toString());
        pm.put("ItemName", itemName);
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Pay", pm);
		callbackContext.success();
	}

	/**
	 * Positional arguments are amount then item name; the amount becomes the "Price" property,
	 * using Double text.
	 */
	private void onConsume(JSONArray args, CallbackContext callbackContext) throws JSONException {
		double currency = args.getDouble(0);
		String itemName = args.getString(1);		
        Map<String,String> pm = new HashMap<String,String>();
        pm.put("ItemName", itemName);
        pm.put("Price", Double.valueOf(currency).toString());
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Consume", pm);
		callbackContext.success();
	}

	/**
	 * Copies every key of the args[1] object into a string map and queues it under the fixed name
	 * "Event".
	 */
	private void onEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
		args.getString(0);
		JSONObject inPropertyMap = args.getJSONObject(1);
		Map<String,String> pm = new HashMap<String,String>();
        // Each value goes through getString, so numbers or booleans are stored as their text form.
        Iterator<String> keys = inPropertyMap.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            pm.put(key, inPropertyMap.getString(key));
        }    
		s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), "Event", pm);
		callbackContext.success();
	}

	/**
	 * Same flattening as onEvent, but the record name is taken from args[0] instead of being
	 * fixed.
	 */
	private void onPublicEvent(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String eventID = args.getString(0);
		JSONObject inPropertyMap = args.getJSONObject(1);
		Map<String,String> pm = new HashMap<String,String>();
        Iterator<String> keys = inPropertyMap.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            pm.put(key, inPropertyMap.getString(key));
        }
        s_dataStorage.QueueRecord(cordova.getActivity().getApplicationContext(), eventID, pm);
        callbackContext.success();
	}

	/**
	 * Queues at most one Active record per calendar day by comparing today's day-of-year with the
	 * saved one.
	 */
	private void RecordActive()
	{
		Context applicationContext = this.cordova.getActivity().getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		// The default of -1 never equals a real day-of-year, so the first call on a fresh install
		// always records.
		int yeardays = prefs.getInt(LAST_ACTIVE_RECORD_PREF_KEY, -1);
		Calendar c = Calendar.getInstance();
		int today = c.get(Calendar.DAY_OF_YEAR);
		if (yeardays != today)
		{
			s_dataStorage.QueueRecord(applicationContext, "Active");
			// commit writes synchronously, so the saved day is on disk before the next lifecycle
			// callback checks it.
			prefs.edit().putInt(LAST_ACTIVE_RECORD_PREF_KEY, today).commit();
		}
	}
	
	/**
	 * Returns null when external storage is not mounted; both the file reader and the file writer
	 * accept null and do nothing.
	 */
	private File GetUUIDStorageFile() 
	{
		File external = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			File path = Environment.getExternalStorageDirectory();
			File dir = new File(path.getAbsolutePath()+ File.separator+"tencent"+File.separator);
			external = new File(dir, ID_FILE_NAME);
		}
		return external;
	}
	
	/**
	 * Writes only when the file does not yet exist: createNewFile returns false for an existing
	 * file, so a stored ID of the wrong length is left unchanged.
	 */
	private void tryWriteIDToFile(byte[] id, File file)
	{
		if ((null != file))
		{
			try {	
				String dirName = file.getParent();
				File dir = new File(dirName);
				if (!dir.exists())
				{
					// mkdirs may fail silently, so the exists check below decides whether writing
					// is attempted.
					dir.mkdirs();
				}
				if (dir.exists())
				{
					if (file.createNewFile())
					{
						FileOutputStream fOut = new FileOutputStream(file);
						try {
							fOut.write(id);
						}
						finally {
							fOut.close();
						}
					}
				}
			}
			catch (IOException e) {
	            // unable to write udid to file. Maybe the SD is not writable.
				e.printStackTrace();
	        }
		}
	}
	
	/**
	 * Accepts an ID only if a single read returns exactly 16 bytes. A shorter file yields null,
	 * while a longer file yields its first 16 bytes.
	 */
	private byte[] tryReadIDFromFile(File file) 
	{
		int ID_SIZE = 16;
		if (null != file && file.exists() && file.canRead())
		{
			FileInputStream fIn;
			try {
				fIn = new FileInputStream(file);
				byte[] readIn = new byte[ID_SIZE];
				int readedSize = fIn.read(readIn, 0, ID_SIZE);
				fIn.close();
				if (ID_SIZE == readedSize){
					return readIn;
				}
				else
				{
					return null;
				}
			} catch (IOException e)
			{
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Any failure is ignored; getUniqueID simply retries the write on the next start, because the
	 * read will again come back null.
	 */
	private void tryWriteIDToPref(Context context, byte[] id, String prefkey)
	{
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();			
				// Base64.DEFAULT may add a trailing newline, which Base64.decode in
				// tryReadIDFromPref tolerates.
				editor.putString(prefkey, Base64.encodeToString(id, Base64.DEFAULT));
				editor.commit();
			}
		}
		catch (Exception e)
		{	
		}
	}
	
	/**
	 * Returns null unless the stored text decodes to exactly 16 bytes, which puts malformed values
	 * on the same path as a missing one.
	 */
	private byte[] tryReadIDFromPref(Context context, String prefkey)
	{
		final int ID_LENGTH_TO_BYTE = 16;
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String encodedId = prefs.getString(prefkey, null);
			if (null != encodedId)
			{
				byte[] ret = Base64.decode(encodedId, Base64.DEFAULT);
				if (null != ret && ID_LENGTH_TO_BYTE == ret.length)
				{
					return ret;
				}
			}
		}
		catch (Exception e)
		{	
		}
		return null;
	}
	
	private byte[] GenerateRandomID(Context context)
	{
		SecureRandom secureRandom = new SecureRandom();
		final byte[] udidBytes = new byte[16];
		secureRandom.nextBytes(udidBytes);//generate a udid
		return udidBytes;
	}
	
	/**
	 * Returns the 16-byte MD5 digest of the UTF-8 text, the same length as a random ID. Either way
	 * byte2Hex yields 32 hex characters.
	 */
	private byte[] hashString(String message, final int salt)
    {
		try {
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    return digest.digest(message.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
    }
	
	/**
	 * Adds imei, imsi, sim_sn and android_id to the map, each only when readable and non-null.
	 * SecurityException from missing phone-state permission leaves that value out rather than
	 * failing.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void GetIMEI(Map<String,String> deviceinfo)
	{
		String android_id = null;
		TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		// From API 26 the IMEI is tried first and then the MEID. An all-zero MEID is treated as
		// absent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			try{
				imei = telephonyManager.getImei();
				if (null==imei)
				{
					imei=telephonyManager.getMeid();
					if ("000000000000000".equals(imei))
					{
						imei = null;
					}
				}
			}catch(SecurityException e){
				imei = null;
			}
		}
		else
		{
			try{
			imei = telephonyManager.getDeviceId();
			}catch(SecurityException e){
				imei = null;
			}
		}
		
		String imsi = null;
		try{
			imsi = telephonyManager.getSubscriberId();
		}catch (SecurityException e){
			e.printStackTrace();
		}
		
		String sim_sn = null;
		try{
			sim_sn = telephonyManager.getSimSerialNumber();
		}catch(SecurityException e){
			sim_sn = null;
		}
		
		try {		
			android_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch (Exception e) { 
		}
		
		if (null != imei)
		{
			deviceinfo.put("imei", imei);
		}
		if (null != imsi)
		{
			deviceinfo.put("imsi", imsi);
		}
		if (null != sim_sn)
		{
			deviceinfo.put("sim_sn", sim_sn);
		}
		if (null != android_id)
		{
			deviceinfo.put("android_id", android_id);
		}
	}

	/**
	 * Derives the ID from the MAC when one was collected, so it depends on getDeviceInfo adding
	 * "mac" before calling getUniqueID. Otherwise, or if hashing fails, it falls back to 16 random
	 * bytes.
	 */
	private byte[] GenerateDeviceID(Context context, Map<String,String> deviceinfo)
	{
		byte[] ret = null;
		if (deviceinfo.containsKey("mac")) {
			ret = hashString(deviceinfo.get("mac"), 3);
		}
		
		if (null == ret) {
			ret = GenerateRandomID(context);
		}

		return ret;
	}

	private String byte2Hex(byte[] buffer)
    {
        String result = "";
        for (int i = 0; i < buffer.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. For
            // example, byte 0x0A gives 266, which is "10a" and becomes "0a"; byte -1 gives 511,
            // which is "1ff" and becomes "ff".
            result = result + Integer.toString((buffer[i] & 0xFF) + 0x100, 16).substring(1);
        }
        return result;
    }

	/**
	 * Reads the ID from three stores, preferring the private file, then the preference, then the
	 * external file. If all three are empty, it derives one from deviceinfo. It then writes the
	 * chosen ID into each store that returned nothing, so an ID found in any one store is copied
	 * to the others.
	 */
	private String getUniqueID(CordovaInterface cordova, Map<String,String> deviceinfo){
		Context context = cordova.getActivity().getApplicationContext();
		byte[] idFromFile = null;
		byte[] idFromPref = null;
		byte[] idFromPrivateSave = null;
		byte[] id = null;
		
		// try get from old file
		File file = GetUUIDStorageFile();
		// The private file lives in the app's own files directory, so no storage permission is
		// needed to read it.
		File privateFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + PRIVATE_ID_FILE_NAME);

		idFromPrivateSave = tryReadIDFromFile(privateFile);	
		idFromFile = tryReadIDFromFile(file);
		idFromPref = tryReadIDFromPref(context,PRIVATE_ID_PREF_KEY);
		if (null != idFromPrivateSave)
		{
			id = idFromPrivateSave;
		}
		else if (null != idFromPref)
		{
			id = idFromPref;
		}
		else if (null != idFromFile)
		{
			id = idFromFile;
		}
				
		// fallback
		if (null ==id)
		{
			// generate one 
			id = GenerateDeviceID(context, deviceinfo);		
		}

		//write to private file
		if (null == idFromPrivateSave){
			tryWriteIDToFile(id,privateFile);
		}
		
		// store to xml
		if (null == idFromPref)
		{
			tryWriteIDToPref(context, id, PRIVATE_ID_PREF_KEY);
		}

		// old method keep uuid in file just for backward compatibility
		if (null == idFromFile)
		{				
			tryWriteIDToFile(id, file);
		}

		//byte to hex string
		return byte2Hex(id);
	}

	private void getSoftwareEnv(Map<String,String> deviceinfo){

	}

	/**
	 * Records the release string and the numeric API level, for example "29", as text.
	 */
	private void getDeviceOSInfo(Map<String,String> deviceinfo){
		deviceinfo.put("os_release", Build.VERSION.RELEASE);
		deviceinfo.put("os_api" , Integer.toString(Build.VERSION.SDK_INT));
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void getDeviceModelInfo(Map<String,String> deviceinfo){
		// Build.MANUFACTURER and Build.MODEL are read directly, and empty values are left out of
		// the map.
		if (!Build.MANUFACTURER.isEmpty()) {
			deviceinfo.put("manufacturer", Build.MANUFACTURER);
		}

		if (!Build.MODEL.isEmpty()) {
			deviceinfo.put("model", Build.MODEL);
		}
						
		String serial = null;
		// From API 26 the serial needs the phone-state permission and is read with getSerial;
		// earlier levels use the Build.SERIAL field. A value of "unknown" is dropped.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			if (hasPermission( Manifest.permission.READ_PHONE_STATE)){
				try{
					serial = Build.getSerial();
				}catch(SecurityException e){
				}
			}
		}
		else
		{
			serial = Build.SERIAL;
		}
		if (null != serial && !serial.equals("unknown")){
			deviceinfo.put("hw_serial", serial);
		}
	}

	/**
	 * Looks up the advertising ID client by reflection, so there is no compile-time dependency.
	 * Any failure, including the class being absent, only logs and leaves the map unchanged.
	 */
	private void getAAID (Map<String,String> deviceinfo)
	{
		try {
			String aaid = null;
			Boolean aaidLimited = null;
			Class<?> AdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Method getAdvertisingIdInfo = AdvertisingIdClient.getMethod("getAdvertisingIdInfo", android.content.Context.class);
			Object info = getAdvertisingIdInfo.invoke(null, cordova.getActivity().getApplicationContext());
			Method getId = info.getClass().getMethod("getId");
			Method isLimitAdTrackingEnabled = info.getClass().getMethod("isLimitAdTrackingEnabled");
			aaid = (String)getId.invoke(info);
			aaidLimited = (Boolean)isLimitAdTrackingEnabled.invoke(info);
			if ((null != aaid) && (aaid.length() > 0))
			{
				deviceinfo.put("aaid", aaid);
				// The limit-ad-tracking flag is stored as "1" or "0", and only alongside a
				// non-empty ID.
				deviceinfo.put("aaidLimited", aaidLimited ? "1" : "0");
			}
		}catch (Exception e){
			Log.d("CordovaAnalytics","google env not present,no aaid collected");
		}
	}

    /**
     * The map is filled with the advertising ID and then queued on a new thread, after
     * pluginInitialize has already returned.
     */
    private void ReportDeviceInfo(final Context context, final Map<String,String> deviceinfo) {		
		(new Thread(new Runnable() {
            public void run() {
				getAAID(deviceinfo); 
				// 各种信息可能需要联网取东西所以不能放在主线程
				s_dataStorage.QueueRecord(context, "DeviceInfo", deviceinfo);
            }
        })).start();
    }

	/**
	 * The order matters: "mac" must be in the map before getUniqueID runs, because
	 * GenerateDeviceID reads it. The uuid is added before the model and OS fields.
	 */
	private Map<String,String> getDeviceInfo(CordovaInterface cordova){
		Map<String,String> ret = new HashMap<String,String>();
        GetIMEI(ret);// maybe need Manifest.permission.READ_PHONE_STATE permission
        String mac = getMac(cordova.getActivity().getApplicationContext());// if failed ,may need add <uses-permission android:name="android.permission.ACCESS_WIFI_STATE"/> to Manifest
        if (null != mac){
           ret.put("mac", mac);
        }
        ret.put("uuid", getUniqueID(cordova , ret));
		getDeviceModelInfo(ret);
		getDeviceOSInfo(ret);
		getSoftwareEnv(ret);
        return ret;
    }

	@Override
	public void pluginInitialize() {	
		super.pluginInitialize();
		Context applicationContext = this.cordova.getActivity().getApplicationContext();
		
		// Creating the storage only when null keeps one shared instance, even if the plugin is
		// initialised more than once.
		if (null == s_dataStorage)
		{
			s_dataStorage = new AnalyticsDataStorage();
		}
		m_channelName="";
		m_siteName="";
		m_android_package_name = applicationContext.getPackageName();

		// If the app has no metadata bundle, the exception is swallowed, so channel and site stay
		// "" and contentRealm stays unset.
		try
		{
			PackageManager packageManager = applicationContext.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(m_android_package_name, PackageManager.GET_META_DATA);
			Bundle bundle =  applicationInfo.metaData;
			m_channelName = bundle.getString("LobbyChannelName","");
			m_siteName = bundle.getString("LobbySiteName","");
			m_contentRealm = bundle.getString("LobbyContentRealm","");
		}
		catch (Exception e)
		{
		}

	    Map<String, String> properties = getDeviceInfo(this.cordova);
	    properties.put("os", "android");
	    properties.put("bundleID", m_android_package_name);
	    // The uuid is taken from the map before ReportDeviceInfo hands the map to another thread.
	    m_device_uuid = properties.get("uuid");

	    // init runs before ReportDeviceInfo and RecordActive, which both queue records into the
	    // storage.
	    s_dataStorage.init(this.cordova.getActivity(), m_device_uuid, "", m_channelName, m_siteName);
	    ReportDeviceInfo(applicationContext, properties);
		RecordActive();
	}

	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// getInfo does not trigger the Active check; every other action does, including unknown
		// ones that then return false.
		if (action.equals("getInfo"))
		{
			getInfo(args, callbackContext);
		}
		else
		{
			RecordActive();
			if (action.equals("onSubAppStart"))
			{
				onSubAppStart(args, callbackContext);
			}
			else if (action.equals("onLogin"))
			{
				onLogin(args, callbackContext);
			}
			else if (action.equals("onPay"))
			{
				onPay(args, callbackContext);
			}
			else if (action.equals("onConsume"))
			{
				onConsume(args, callbackContext);
			}
			else if (action.equals("onEvent"))
			{
				onEvent(args, callbackContext);
			}
			else if (action.equals("onPublicEvent"))
			{
				onPublicEvent(args, callbackContext);
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		// Resume and pause both run the daily check, so an app left open across midnight still
		// records the new day.
		RecordActive();
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		RecordActive();
	}

	// reads the wlan0 hardware address first, falling back to WifiManager when it is not available.
	String getMac(Context context) {
		String mac = null;

		try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); 

            while (nis.hasMoreElements()) { 
                NetworkInterface ni = nis.nextElement();

                if (ni.getName().equalsIgnoreCase("wlan0")) { 
		            byte[] macBytes = null;
					try {
						macBytes = ni.getHardwareAddress();
					}catch (SocketException e) {
					}

		            if (null != macBytes && macBytes.length != 0) { 
		                StringBuilder res = new StringBuilder();
		                for (byte b : macBytes) 
		                    res.append((String.format("%02X:",b)));

		                if (res.length() > 0) { 
		                    // Each byte adds "XX:", so the trailing colon is removed; six bytes
		                    // give a 17-character address.
		                    res.deleteCharAt(res.length() - 1);
		                } 

		                mac = res.toString();
		                break;
		            } 
		        } 
		    }
        } catch (Exception e) { 
        	e.printStackTrace();
        	mac = null;
        } 
		
		try{
			// The fallback is used only when wlan0 gave nothing, the wifi-state permission is
			// granted, and wifi is enabled.
			if (null == mac && hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled()) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (null != wifiInfo) {
						String wifiMac = wifiInfo.getMacAddress();
						if (null != wifiMac) {
							mac = wifiMac;
						}
					}
				}
			}
		}catch (Exception e){}

		if (null != mac)
		{
			mac = mac.toUpperCase();
	
			//validate mac
			if (mac.equals("00:00:00:00:00:00") || mac.startsWith("02:00:00:")) {
				mac = null;
			} else {
				if (!macPattern.matcher(mac).matches()) {
					mac = null;
				}
			}
		}
		
		return mac;
	}

	/**
	 * Checks the permission for this app's own package name through the package manager.
	 */
	boolean hasPermission(String permission) {
		Context context = cordova.getActivity().getApplicationContext();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, m_android_package_name);
    }
}
