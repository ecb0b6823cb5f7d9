/*
 * Cordova plugin that forwards analytics calls from JavaScript to the TalkingData game SDK.
 * execute picks a handler by action name, and each handler reads positional arguments from the
 * JSONArray. Each handler reports success after making its SDK calls, and a malformed argument
 * raises a JSONException back to Cordova. The activity's pause and resume are forwarded to the SDK
 * for session tracking.
 */
package com.evrivio.talkingdata;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkingdataCordova extends CordovaPlugin {
    private static final String TAG = "TalkingdataCordova";

    private void Init(JSONArray data, CallbackContext callbackContext) {
        callbackContext.success();
    }

    /**
     * Expects [amount, itemName] and records a purchase of exactly one unit of that item at the
     * given price.
     */
    private void onConsume(JSONArray data, CallbackContext callbackContext) throws JSONException {
        Double amount=data.getDouble(0);
        TDGAItem.onPurchase(data.getString(1),1,amount);
        callbackContext.success();
    }

    /**
     * Expects [eventName, {key: value}]. Every value is read with getString, so the SDK receives
     * the values as strings.
     */
    private void onEvent(JSONArray data, CallbackContext callbackContext) throws JSONException {
        String name=data.getString(0);
        JSONObject j=data.getJSONObject(1);
        Map<String,Object> map=new HashMap<>();
        for(Iterator<String> i=j.keys();i.hasNext();)
        {
            String k=i.next();
            map.put(k,j.getString(k));
        }
        TalkingDataGA.onEvent(name,map);
        callbackContext.success();
    }

    /**
     * Expects [{accountId, accountName}]. The display name is set only when it differs from the
     * id, so an identical name is not sent twice.
     */
    private void onLogin(JSONArray data, CallbackContext callbackContext) throws JSONException {
        JSONObject json=data.getJSONObject(0);
        String accountId,accountName;
        accountId=json.getString("accountId");
        accountName=json.getString("accountName");
        TDGAAccount account=TDGAAccount.setAccount(accountId);
        if(!accountName.equals(accountId))
            account.setAccountName(accountName);
        callbackContext.success();
    }

    /**
     * Expects [orderId, amount, payType, iapId]. The request and its success are sent together, in
     * CNY, with a virtual amount of ten times the money: for example, 6.0 paid gives 60.0.
     */
    private void onPay(JSONArray data, CallbackContext callbackContext) throws JSONException {
        String id=data.getString(0);
        Double amount=data.getDouble(1);
        String payType=data.getString(2);
        TDGAVirtualCurrency.onChargeRequest(id,data.getString(3),amount,"CNY",amount*10,payType);
        TDGAVirtualCurrency.onChargeSuccess(id);
        callbackContext.success();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {
            Init(args, callbackContext);
            return true;
        }
        else if (action.equals("onLogin")) {
            onLogin(args, callbackContext);
            return true;
        }
        else if (action.equals("onPay")) {
            onPay(args, callbackContext);
            return true;
        }
        else if (action.equals("onConsume")) {
            onConsume(args, callbackContext);
            return true;
        }
        else if (action.equals("onEvent")) {
            onEvent(args, callbackContext);
            return true;
        }


        return false;
    }

    @Override
    public void initialize(CordovaInterface cordovaInterface,CordovaWebView webView) {
        super.initialize(cordovaInterface, webView);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
       TalkingDataGA.onPause(cordova.getActivity());
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
       TalkingDataGA.onResume(cordova.getActivity());
    }
}
