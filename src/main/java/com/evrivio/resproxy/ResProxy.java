/*
 * A Cordova plugin that picks a cache directory, reads a content realm string from the app's
 * metadata, and starts the native "resproxy" library with the server URLs that JavaScript passes
 * in. JavaScript actions go through execute to native methods, and native results come back
 * through callbacks that are turned into Cordova plugin results. DownloadURL streams a URL to a
 * file and reports each chunk and the final status to native code by context id. DownloadURL and
 * RunOnWorkerThread run on the pool that Start creates, so Start must have run before either is
 * called.
 */
package com.evrivio.resproxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;

import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResProxy extends CordovaPlugin {
	/**
	 * Tag used for every BuglyLog message in this class.
	 */
	static final String TAG = "ResProxy";
	static {
		// Loads the native library when the class is first loaded; every native method below
		// depends on it.
		System.loadLibrary("resproxy");
	}
	
	/**
	 * Stays null until Start creates it, and once set it makes later Start calls return at once.
	 */
	ExecutorService threadPool;
	
	private void disableSSLCertificateCheck() { 
		try { 
			// Create a trust manager that does not validate certificate chains 
			 
			TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() { 
				public java.security.cert.X509Certificate[] getAcceptedIssuers() { 
					return new java.security.cert.X509Certificate[] {}; 
				} 
				public void checkClientTrusted(X509Certificate[] chain, String authType) { 
				} 
				public void checkServerTrusted(X509Certificate[] chain, String authType) { 
				} 
			}}; 

			// Install the all-trusting trust manager 
			SSLContext sslContext = SSLContext.getInstance("SSL"); 
			SecureRandom random = new SecureRandom();
			sslContext.init(null, trustAllCerts, random);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory()); 

			// Install the all-trusting host verifier 
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			}); 
		} catch (NoSuchAlgorithmException e) { 
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
	}

    /**
     * A directory passes only if it is a readable and writable directory and a written line reads
     * back unchanged; less than 200 MiB (209,715,200 bytes) free only logs a warning and does not
     * reject it.
     */
    private boolean isStorageUseable(File path)
    {
    	boolean useable = false;
    	if (!path.isDirectory())
    	{
    		BuglyLog.e(TAG,"path is not a directory:" +path.getAbsolutePath());
    		return useable;
    	}
    	if (!path.canWrite() || !path.canRead())
    	{
    		BuglyLog.i(TAG,"no permissions for access device:"+path.getAbsolutePath());
    		return useable;
    	}
    	long availSize = path.getUsableSpace();
    	if (availSize < 200*1024*1024)
    	{
    		BuglyLog.w(TAG,"insufficient space for device:"+path.getAbsolutePath());
    	}
    	
    	File testFile = null;
    	try {
    		// createTempFile picks a unique name, and the finally block deletes the file whether
    		// or not the test succeeded.
    		testFile = File.createTempFile("ResProxyRWTest", ".tmp", path);
    		FileWriter writer = new FileWriter(testFile);
    		writer.write("res proxy write test file\n");
    		writer.close();
    	
    		BufferedReader reader = new BufferedReader(new FileReader(testFile));
    		String line = reader.readLine();
    		reader.close();
    	
    		// readLine drops the trailing newline, so the comparison uses the text without it.
    		useable = "res proxy write test file".equals(line);
    	}
    	catch (IOException e) {
    		useable = false;
    	}
    	finally
    	{
    		if (testFile != null && testFile.exists())
    		{
    			try {
    				testFile.delete();
    			}
    			catch (Exception e)
    			{
    				BuglyLog.e(TAG,"failed to delete temp file");
    			}
    		}
    	}
    	
    	return useable;
    }
    /**
     * Chooses the cache directory in this order: the path saved by an earlier run, the first
     * usable non-emulated external cache directory, the primary external cache if it is usable and
     * not emulated, and otherwise the internal cache.
     */
    boolean Start(String urls[],ExecutorService tp)
    {
        // A repeated call returns true without calling NativeStart again, so the URLs of later
        // calls are not used.
        if (threadPool != null)
        {
        	return true;
        }
    	threadPool = Executors.newFixedThreadPool(5);
    	final Context activity = this.cordova.getActivity();
        // Saving the chosen path here lets later launches reuse the same directory and find files
        // already cached there.
        final File persistentCache = new File(activity.getFilesDir(),"lastCachePath.txt");

        File outCache = null;
        try {
            if (persistentCache.exists() && persistentCache.isFile()) {
                BufferedReader reader = new BufferedReader(new FileReader(persistentCache));
                String line = reader.readLine();
                reader.close();

                // An empty file makes readLine return null, so new File throws; the catch then
                // falls through to the directory search.
                outCache = new File(line);
                if (!outCache.exists() || !outCache.isDirectory() || !isStorageUseable(outCache))
                    outCache = null;
            }
        }
        catch (Exception e)
        {
            outCache = null;
        }

        if (outCache == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // Entries in this array can be null, which the loop skips.
                File[] extFiles = activity.getExternalCacheDirs();

                if (extFiles != null) {
                    for (File file : extFiles) {
                        if (file == null)
                            continue;
                        if (!isExternalStorageEmulated(file) && isStorageUseable(file)) {
                            outCache = file;
                            break;
                        }
                    }
                }
            }
        }

        if (outCache == null)
        {
            outCache = activity.getExternalCacheDir();
            if (outCache != null)
            {
                // Without an argument this checks the primary external storage, not outCache
                // itself.
                if (Environment.isExternalStorageEmulated() || !isStorageUseable(outCache)) {
                    outCache = null;
                }
            }
        }
        


        if (outCache == null) {
            outCache = activity.getCacheDir();
        }
        else
        {
            // On API 21 and later, a directory outside the internal cache that turns out to be
            // emulated is replaced by the internal cache. A saved path is checked here too, and
            // any exception leaves the chosen directory unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //emulated but always use myself's cache directory
                String cachePath = activity.getCacheDir().getAbsolutePath();

                if (!outCache.getAbsolutePath().startsWith(cachePath))
                {
                    try {
                        if (Environment.isExternalStorageEmulated(outCache))
                        {
                            outCache = activity.getCacheDir();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        String cachePath = outCache.getAbsolutePath();
        
        try {
        	// If this write fails, the error is only logged and the next launch repeats the
        	// search.
        	BufferedWriter writer = new BufferedWriter(new FileWriter(persistentCache));
        	writer.write(cachePath);
        	writer.newLine();
        	writer.close();
        }
        catch (Exception e)
        {
        	BuglyLog.e(TAG,"cannot write to previois cache file:" + e.getMessage());
        }
        
        // Stays empty if the package lookup throws, including when metaData is null.
        String channel = "";
        
        try {
            	String pkgName = activity.getPackageName();
            	PackageInfo pinfo = activity.getPackageManager().getPackageInfo(pkgName,0);
            	
            	ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            	// Falls back to the version code as a decimal string; for example, versionCode 42
            	// with no LobbyContentRealm entry gives "42".
            	channel = ai.metaData.getString("LobbyContentRealm",Integer.toString(pinfo.versionCode));
        }
        catch (Exception e) {
            	
        }
        
        
        // The native result becomes the success or error reported for the "start" action.
        return NativeStart("file:///android_asset/",channel,urls,cachePath,cordova.getActivity().getAssets());
    }
    void DetectUpdate(String name,DetectUpdateCallback cb)
    {
    	NativeDetectUpdate(name,cb);
    }
    
    /**
     * Before API 21 there is no per-file check, so any path containing "emulated", such as
     * /storage/emulated/0/..., counts as emulated.
     */
    boolean isExternalStorageEmulated(File f)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return f.getAbsolutePath().contains("emulated");
        }
        else
        {
            return Environment.isExternalStorageEmulated(f);
        }
    }
    native boolean NativeStart(String assetBase,String contentRealm,String[] urls,String cachePath,AssetManager assets);
    
    native void NativeDetectUpdate(String name,DetectUpdateCallback cb);
    
    native void Preload(String name,PreloadCallback cb);
    native void PreloadRes(String url,String originF,PreloadCallback cb);
    /**
     * Only the first buf_len bytes of buffer hold new data, and the same buffer is reused for the
     * next read.
     */
    native void DownloadProgress(int ctxID,int loaded,int total,byte buffer[],int buf_len);
    native void DownloadComplete(int ctxID,int response);
    native void DeleteCachedRes(String cachePath,String url);
    
    /**
     * Writes to filePath plus ".downloading" and renames the file only after the whole body is
     * read, so the final path never holds a partial download.
     */
    void DownloadURL(final String url,final String filePath,final int ctxID)
    {
    	threadPool.execute(new Runnable() {

			@Override
			public void run() {
				InputStream in = null;
				FileOutputStream out = null;
				try
				{
					URL url_ = new URL(url);
					URLConnection urlConnection = url_.openConnection();
					in = urlConnection.getInputStream();
					
					String downloadingPath = filePath+".downloading";
					File outFile = new File(filePath);
					File outDir = new File(outFile.getParent());
					if (!outDir.exists())
					{
						outDir.mkdirs();
					}
					
					out = new FileOutputStream(downloadingPath);
					// This is -1 when the server gives no length, and that value is passed on as
					// the total in every progress call.
					int total_len = urlConnection.getContentLength();
					
					byte buffer[] = new byte[1024*4];
					int bytes = 0;
					
					int read = in.read(buffer);
					while(read >= 0)
					{
						out.write(buffer,0,read);
						bytes += read;
						// bytes is a running total; for example, a 10,000-byte body read 4,096
						// bytes at a time reports 4096, 8192 and then 10000.
						DownloadProgress(ctxID,bytes,total_len,buffer,read);
						read = in.read(buffer);
					}
					
					// The stream is closed before the rename so the file is complete and no longer
					// held open.
					out.close();
                    File downloadingFile = new File(downloadingPath);
					if (!downloadingFile.renameTo(outFile))
					{
						BuglyLog.e(TAG,"rename file returned error:["+downloadingFile.getAbsolutePath()+"]=>["+outFile.getAbsolutePath()+"]");
						// A file already at the target path is taken as a successful download.
						if (outFile.exists() && outFile.isFile())
						{
							BuglyLog.w(TAG,"file already exists before download complete,using exist one:"+outFile.getAbsolutePath());
							DownloadComplete(ctxID,HttpURLConnection.HTTP_OK);
						}
						else
						{
							BuglyLog.e(TAG,"file rename failed and out file not exists,return error for retry");
							// Throwing sends control to the catch block, which reports -1.
							throw new IOException("file rename failed and out file not exists,throw error for retry");
						}
                    }
                    else {
                        DownloadComplete(ctxID, HttpURLConnection.HTTP_OK);
                    }
				}
				catch (Exception e)
				{
					BuglyLog.w(TAG, "download error. url:"+url+" errorInfo:"+e.getMessage());
					// Every failure, whether a bad URL, a network error or a rename problem,
					// reports -1 instead of an HTTP status.
					DownloadComplete(ctxID, -1);
				}
				finally
				{
					// out may already have been closed on the success path, and closing it again
					// does no harm.
					try { if (in != null) in.close(); } catch (IOException e) {}
					try { if (out != null) out.close(); } catch (IOException e) {}
				}
			}
    		
    	});
    }

    
    /**
     * The pointer value is opaque to Java and is only handed back to native code on a pool thread.
     */
    void RunOnWorkerThread(final long ptr) {
    	threadPool.execute(new Runnable() {

			@Override
			public void run() {
				RunOnWorkerThreadCB(ptr);
			}
    	});
    }
    
    native void RunOnWorkerThreadCB(long ptr);
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
    
    /**
     * Returning false for an unknown action makes Cordova report it as invalid.
     */
    @Override
    public boolean execute(String action, JSONArray args,
                    final CallbackContext callbackContext) throws JSONException {
       if (action.equals("start")) {
            // args[0] is the primary server and the optional args[1] array adds mirrors in order;
            // for example, ["a", ["b","c"]] gives {a, b, c}.
            String defUrl = args.getString(0);
            ArrayList<String> servers = new ArrayList<String>(3);
            servers.add(defUrl);
            
            if (!args.isNull(1))
            {
            	JSONArray mirrors = args.getJSONArray(1);
            	int count = mirrors.length();
            	for (int i = 0;i < count;i++)
            	{
            		defUrl = mirrors.getString(i);
            		servers.add(defUrl);
            	}
            }
            String urls[] = new String[servers.size()];
            servers.toArray(urls);
            if (Start(urls,cordova.getThreadPool())) {
                callbackContext.success();
            } else {
                callbackContext.error("error start server");
            }
        } else if (action.equals("detectUpdate")) {
        	// self is needed because inside the anonymous classes, this refers to the callback
        	// object.
        	final ResProxy self = this;
        	DetectUpdate(args.getString(0),new DetectUpdateCallback() {

				@Override
				public void Run(int status,String error)
				{
					// A positive status clears the WebView cache, and that call is posted to the
					// UI thread because the callback may run on another thread.
					if (status > 0 ) {
						self.cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								self.webView.clearCache();
							}
						});
					}
					PluginResult r0 = new PluginResult(PluginResult.Status.OK,status);
					PluginResult r1 = new PluginResult(PluginResult.Status.OK,error);
					
					// Sends the status and the error string together as one multipart result.
					PluginResult rr = new PluginResult(PluginResult.Status.OK, Arrays.asList(r0,r1));
					callbackContext.sendPluginResult(rr);
				}
        		
        	});
        } else if (action.equals("preload"))
        {
        	// Progress reaches the success handler as OK results, while the completion status goes
        	// to the error handler and ends the callback.
        	Preload(args.getString(0),new PreloadCallback() {

				@Override
				public void onComplete(String status) {
					callbackContext.error(status);
				}

				@Override
				public void onProgress(int loaded, int total,
						int phase) {
					JSONObject o = new JSONObject();
                	try { 
                		o.put("loaded", loaded);
                		o.put("total", total);
                		o.put("phase",phase);
                	}
                	catch (JSONException e) {
                		e.printStackTrace();
                	}
                	PluginResult progress = new PluginResult(PluginResult.Status.OK,o);
                	// Keeping the callback open lets later progress updates and the final result
                	// reach the same JavaScript callback.
                	progress.setKeepCallback(true);
                	callbackContext.sendPluginResult(progress);
				}
        		
        	});
        }
        else if (action.equals("preloadRes"))
        {
            // Progress is ignored here, and only the completion status is sent back, as a success.
            PreloadRes(args.getString(0),args.getString(1),new PreloadCallback() {
                @Override
                public void onProgress(int loaded,int total,int phase) {
                }

                @Override
                public void onComplete(String status) {
                    callbackContext.success(status);
                }

            });
        }
        else if (action.equals("deleteCachedRes"))
        {
        	DeleteCachedRes(args.getString(0),args.getString(1));
            // The native call returns nothing, so success is reported as soon as it returns.
            callbackContext.success();
        }
        else {
            return false;
        }
        return true;
    }


}
