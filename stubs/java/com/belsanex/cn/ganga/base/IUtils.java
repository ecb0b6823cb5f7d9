// Stand-in for the OneSDK channel SDK, which is not available here (see README).
package com.belsanex.cn.ganga.base;

/** The class names that the channels keep as bytes are not decoded here. */
public final class IUtils {
    public static String bytesToString(byte[] bytes) {
        throw new UnsupportedOperationException("not decoded by the stand-in");
    }
}
