// Stand-in for the Baidu game SDK, which is not available here (see README).
package com.baidu.gamesdk;

/** An answer, 0 for success. */
public interface IResponse<T> {
    void onResponse(int resultCode, String resultDesc, T extraData);
}
