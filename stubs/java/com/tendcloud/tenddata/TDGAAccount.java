// Stand-in for the TalkingData analytics SDK, which is not available here (see README).
package com.tendcloud.tenddata;

/** The signed-in account. */
public final class TDGAAccount {
    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        TalkingDataGA.record("setAccount " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setAccountName(String accountName) {
        TalkingDataGA.record("setAccountName " + accountId + " " + accountName);
    }
}
