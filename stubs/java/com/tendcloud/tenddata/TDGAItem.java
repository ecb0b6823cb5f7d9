// Stand-in for the TalkingData analytics SDK, which is not available here (see README).
package com.tendcloud.tenddata;

public final class TDGAItem {
    public static void onPurchase(String item, int number, double price) {
        TalkingDataGA.record("onPurchase " + item + " " + number + " " + price);
    }
}
