// Stand-in for the TalkingData analytics SDK, which is not available here (see README).
package com.tendcloud.tenddata;

public final class TDGAVirtualCurrency {
    public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
            double virtualCurrencyAmount, String paymentType) {
        TalkingDataGA.record("onChargeRequest " + orderId + " " + iapId + " " + currencyAmount + " " + currencyType
                + " " + virtualCurrencyAmount + " " + paymentType);
    }

    public static void onChargeSuccess(String orderId) {
        TalkingDataGA.record("onChargeSuccess " + orderId);
    }
}
