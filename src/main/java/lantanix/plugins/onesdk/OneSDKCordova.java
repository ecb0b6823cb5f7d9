/*
 * Bridges a Cordova web app to a native login, payment and lifecycle helper: JavaScript calls
 * enter through execute, which routes each action to a private method that mostly posts the helper
 * call onto the UI thread. Results flow back in two ways: direct replies on the call's own
 * callback (init, purchase, exit) and keep-alive events such as onLogin, onLogout and onError sent
 * through the callback stored by setEventListener. Static fields hold SDK start-up state across
 * plugin instances until onDestroy resets them. A purchase flag plus a delayed runnable on resume
 * report success if the payment screen returns without a result.
 */
package lantanix.plugins.onesdk;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.belsanex.cn.ganga.helper.SFOnlineExitListener;
import com.belsanex.cn.ganga.helper.SFOnlineHelper;
import com.belsanex.cn.ganga.helper.SFOnlineInitListener;
import com.belsanex.cn.ganga.helper.SFOnlineLoginListener;
import com.belsanex.cn.ganga.helper.SFOnlinePayResultListener;
import com.belsanex.cn.ganga.helper.SFOnlineUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the helper's login listener, so login outcomes arrive here as callbacks rather than
 * as replies to the login action.
 */
public class OneSDKCordova extends CordovaPlugin implements SFOnlineLoginListener {
	/**
	 * Ensures the helper's onCreate runs once per process; onDestroy clears it so a restarted
	 * activity reports creation again.
	 */
	private static boolean s_activityCreateReported = false;
	private static boolean m_Initalized = false;
	private static final String SDK_NAME = "onesdk";
	private static final String TAG = "OneSDKCordova";

	/**
	 * The event callback is long-lived and reused for every event; the purchase callback is held
	 * only while a payment is pending.
	 */
	private CallbackContext m_eventCallbackContext = null, m_purchaseCallbackContext = null;
	/**
	 * Set when payment starts and cleared by the pay listener or the resume fallback, whichever
	 * comes first, so only one result reaches JS.
	 */
	private boolean m_purchaseInProgress = false;
	
	// Resume 3 seconds to determine payment completion.
	Runnable m_currentDelayedResume = null;
	/**
	 * Created lazily on the first resume that needs it and reused afterwards.
	 */
	Handler m_currentDelayedHandler = null;


	public OneSDKCordova() {
		super();
	}

	/**
	 * Set only by a "success" start-up response, letting later init calls resolve at once.
	 */
	private static boolean s_sdkInitSucceeded=false;
	/**
	 * Holds an init call that came before the SDK answered; initialize's listener resolves or
	 * rejects it.
	 */
	private static CallbackContext s_InitCallbackContext = null;
	/**
	 * Replies now if start-up already succeeded, otherwise parks the callback for the start-up
	 * listener to answer.
	 */
	private void init(JSONArray details, CallbackContext callbackContext)  throws JSONException {
        if (s_sdkInitSucceeded== true){
        	callbackContext.success();
        }
        else {
        	s_InitCallbackContext = callbackContext;
        }
    }
	/**
	 * Expects one JSON object with Label, price and transactionContext; notifyurl is optional and
	 * defaults to empty.
	 */
	private void purchase(JSONArray details, CallbackContext callbackContext) throws JSONException {
		JSONObject purchaseObject = details.getJSONObject(0);
		final String itemName = purchaseObject.getString("Label");
        final String notifyUrl = purchaseObject.has("notifyurl")? purchaseObject.getString("notifyurl") : "";
        final String priceString = purchaseObject.getString("price");
        final String transactionContext = purchaseObject.getString("transactionContext");
        
		// Price is converted to hundredths, e.g. "9.99" gives 998.99994 as a float, which rounds
		// to 999; "6" gives 600.
		final int unitPrice = Math.round(Float.parseFloat(priceString)*100f);

        // State is recorded before the UI post so a resume that follows the payment screen can see
        // the pending purchase.
        m_purchaseInProgress = true;
        m_purchaseCallbackContext = callbackContext;
        
        // Perform UI operation on main thread
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	// Quantity is always passed as 1; the item name and context are forwarded
            	// unchanged.
            	SFOnlineHelper.pay(cordova.getActivity(),
            		unitPrice,
            		itemName,
            		1, 
            		transactionContext,
            		notifyUrl,
            		new SFOnlinePayResultListener() {
                        @Override
                        public void onFailed(final String payDesc) {
                        	Log.d(TAG, "onFailed:"+payDesc);
                        	// Clearing the pending state here stops the resume fallback from also
                        	// reporting success.
                        	m_purchaseInProgress = false;
                        	m_purchaseCallbackContext = null;
                        	if( callbackContext != null) {
                        		// Error code and message are sent to JS as two results.
                        		PluginResult res1 = new PluginResult(PluginResult.Status.ERROR, -220);
                        		PluginResult res2 = new PluginResult(PluginResult.Status.ERROR, payDesc);
                        		ArrayList<PluginResult> aggregatedOptions = new ArrayList<PluginResult>(2);
                        		aggregatedOptions.add(res1);
                        		aggregatedOptions.add(res2);
                        		
                        		// Both parts travel as one ERROR result carrying a list, so JS
                        		// receives the -220 code and the description together.
                        		PluginResult resultErr = new PluginResult(PluginResult.Status.ERROR, aggregatedOptions);
                        		callbackContext.sendPluginResult(resultErr);
                        	}
                        }

                        @Override
                        public void onOderNo(String orderNo) {
                        	Log.d(TAG, "OrderNo:"+orderNo);
                        }

                        @Override
                        public void onSuccess(final String mode) {
                        	Log.d(TAG, "onPaySuccess:"+mode);
                        	m_purchaseInProgress = false;
                        	m_purchaseCallbackContext = null;
                        	
                        	if ( callbackContext != null)
                        		callbackContext.success("OK");
                        }
            		}
            	);
            }
        });
	}

	/**
	 * Strips braces and hyphens and uppercases, e.g. "{ab-12}" becomes "AB12".
	 */
	private String FormatID(String raw){
		return raw.replace("{","").replace("}","").replace("-","").toUpperCase();
	}

	/**
	 * Wraps a code and message as string values in an onError event; the code is sent as text,
	 * e.g. "-401".
	 */
	private void raiseJSError(int errCode, String errMessage){
		Map<String,String> map = new HashMap<String, String>(2);
		map.put("errCode", Integer.toString(errCode));
		map.put("errMessage", errMessage);
		raiseJSEvent("onError", map);
	}

	/**
	 * Sends a list whose first entry is the event name and, when data is given, a second entry
	 * with it as a JSON object; nothing is sent if no listener is registered.
	 */
	private void raiseJSEvent(String event, Map<String,String> dict)
	{
		if(m_eventCallbackContext != null){
			PluginResult eventName = new PluginResult(PluginResult.Status.OK, event );
			ArrayList<PluginResult> results = new ArrayList<PluginResult>(2);
			results.add(eventName);

			if ( dict != null){
				JSONObject eventData = new JSONObject(dict);
				PluginResult resultKV = new PluginResult(PluginResult.Status.OK,eventData);
				results.add(resultKV);
			}

			PluginResult stackedResult = new PluginResult(PluginResult.Status.OK,results);
			// Keeping the callback lets the same listener receive further events.
			stackedResult.setKeepCallback(true);
			m_eventCallbackContext.sendPluginResult(stackedResult);
		}
	}
	
	/**
	 * Reads a key and a JSON object that is passed on as its string form; success is sent right
	 * away, before the UI-thread call runs.
	 */
	private void setData(JSONArray data, final CallbackContext callbackContext)throws JSONException{
		final String key = data.getString(0);
		final String value = data.getJSONObject(1).toString();
		cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	SFOnlineHelper.setData(cordova.getActivity(), key, value);
            }
		});
		callbackContext.success();
	}

	/**
	 * Every role field is required; a missing one makes getString throw before anything is posted.
	 */
	private void setRoleData(JSONArray roleInfo, final CallbackContext callbackContext)throws JSONException{
		JSONObject roleData = roleInfo.getJSONObject(0); 
		final String roleId = roleData.getString("roleId");
		final String roleName = roleData.getString("roleName");
		final String roleLevel = roleData.getString("roleLevel");
		final String zoneId = roleData.getString("zoneId");
		final String zoneName = roleData.getString("zoneName");

		cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	SFOnlineHelper.setRoleData(cordova.getActivity(), roleId, roleName, roleLevel, zoneId, zoneName);
            }
		});
		callbackContext.success();
	}

	/**
	 * Replies with error 0 when the helper has no exit dialog of its own; if the helper's exit
	 * flow confirms, the process ends with no reply.
	 */
	private void exit(JSONArray data, final CallbackContext callbackContext){
		cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	 SFOnlineHelper.exit(cordova.getActivity(), new SFOnlineExitListener() {
                     @Override
                     public void onNoExiterProvide() {
                         callbackContext.error(0);
                     }

					@Override
					public void onSDKExit(boolean exit) {
						if(exit)
							System.exit(0);
					}
                 });
            }
		});
	}

	private void Login(JSONArray data, final CallbackContext callbackContext)throws JSONException{
		// Login results arrive through the login listener.
		cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	// The callback is passed as the helper's extra argument only; success or failure
            	// comes back through onLoginSuccess or onLoginFailed.
            	SFOnlineHelper.login(cordova.getActivity(),callbackContext);
            }
		});
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
			throws JSONException {
		
		if(action.equals("setEventListener")){
			// No reply is sent now; the callback is kept for later events.
			m_eventCallbackContext = callbackContext;
		}
		else if (action.equals("setRoleData")){
			setRoleData(data, callbackContext);
		}
		else if( action.equals("setData"))
		{
			setData(data, callbackContext);
		}
		else if(action.equals("exit")){
			exit(data, callbackContext);
		}
		else if(action.equals("login")){
			Login(data, callbackContext);
		}
		else if(action.equals("purchase")){
			purchase(data, callbackContext);
		}
		else if(action.equals("init")){
		    init(data, callbackContext);
		}
		else{
			// Returning false tells Cordova the action is not handled.
			return false;
		}
		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	    if ( !m_Initalized)
	    {
			m_Initalized = true;
		}
	    // The helper start-up runs only on the first initialize since the last onDestroy.
	    if ( s_activityCreateReported == false)
        {
            s_activityCreateReported = true;
            SFOnlineHelper.onCreate(cordova.getActivity(), new SFOnlineInitListener() {
                @Override
                public void onResponse(String status, String startupParams) {
                    // On failure the start-up parameters string is used as the error message for a
                    // waiting init call.
                    if ("success".equals(status)) {
                        s_sdkInitSucceeded = true;
                        if (s_InitCallbackContext != null)
                        	s_InitCallbackContext.success();
                    }
                    else if ( s_InitCallbackContext != null)
                    	s_InitCallbackContext.error(startupParams);
                }
            });
        }

        // Registered on every initialize so the current instance receives login events.
        SFOnlineHelper.setLoginListener(cordova.getActivity(), this);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Allow re-initalization if app dies and restarts.
		s_activityCreateReported = false;
        s_sdkInitSucceeded=false;
        s_InitCallbackContext = null;
		// Reset happens before the helper is told, so a later initialize will run start-up again.
		SFOnlineHelper.onDestroy(cordova.getActivity());
	}
	/**
	 * Login failures are reported with code -401.
	 */
	@Override
	public void onLoginFailed(String reason, Object arg1) {
		// We have no JS callback for login, raise as error for now.
		raiseJSError(-401, reason);
	}

	@Override
	public void onLoginSuccess(SFOnlineUser user, Object arg1) {
		LOG.d(TAG, "onLoginSuccess");
		// The app and channel IDs pass through FormatID; the user id, token and user name are sent
		// as returned.
		Map<String, String> userInfo = new HashMap<String, String>(5);
		userInfo.put("sdkName", SDK_NAME);
		userInfo.put("onesdk_app", FormatID(user.getProductCode()));
		userInfo.put("onesdk_sdk", FormatID(user.getChannelId()));
		userInfo.put("onesdk_uin", user.getChannelUserId());
		userInfo.put("onesdk_sess", user.getToken());
		userInfo.put("username", user.getUserName());

		raiseJSEvent("onLogin", userInfo);
	}
	@Override
	public void onLogout(Object arg0) {
		// Logout carries no data, so the event has only its name.
		raiseJSEvent("onLogout", null);
	}
	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		SFOnlineHelper.onPause(cordova.getActivity());
		LOG.i(TAG, "onPause");
		// Leaving the app again before the delay ends cancels the pending success, so a later
		// resume can schedule a fresh one.
		if ( m_currentDelayedHandler != null && m_currentDelayedResume != null)
		{
			m_currentDelayedHandler.removeCallbacks(m_currentDelayedResume);
			m_currentDelayedResume = null;
		}
	}

	@Override
    public void onReset() {
		super.onReset();
		// Drops the JS callbacks and any pending fallback; the handler is always set whenever a
		// runnable exists, since onResume creates it first.
		if ( m_eventCallbackContext != null)
			m_eventCallbackContext = null;
		if ( s_InitCallbackContext != null)
			s_InitCallbackContext = null;
		if( m_currentDelayedResume != null )
		{
			m_currentDelayedHandler.removeCallbacks(m_currentDelayedResume);
			m_currentDelayedResume = null;
		}
	}
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        SFOnlineHelper.onResume(cordova.getActivity());
		LOG.i(TAG, "onResume");

        // A fallback is scheduled only for a pending purchase and only if none is already waiting.
        if ( m_purchaseInProgress && m_purchaseCallbackContext != null && m_currentDelayedResume == null)
        {
            m_currentDelayedResume = new Runnable() {
                @Override
                public void run() {
                    // Cleared first so a later resume may schedule again.
                    m_currentDelayedResume = null;

                    if ( m_purchaseInProgress && m_purchaseCallbackContext != null){
                        // The callback is copied before the fields are cleared so success still
                        // reaches the right caller.
                        CallbackContext refToSend = m_purchaseCallbackContext;
                        m_purchaseInProgress = false;
                        m_purchaseCallbackContext = null;
                        refToSend.success("OK");
                   }
                }
            };

            // Treat the purchase as completed if no result arrives shortly after resuming.
            if ( m_currentDelayedHandler == null)
                m_currentDelayedHandler = new Handler();

            // If neither pay listener method has cleared the state within 3000 ms, the purchase is
            // reported as "OK".
            m_currentDelayedHandler.postDelayed(m_currentDelayedResume, 3000);
        }

    }
	@Override
	public void onStart() {
        super.onStart();
        // Cordova's start event is passed to the helper's restart hook.
        SFOnlineHelper.onRestart(cordova.getActivity());

    }
    @Override
    public void onStop() {
        super.onStop();
        // Forwards the stop event to the helper.
        SFOnlineHelper.onStop(cordova.getActivity());

    }

}
