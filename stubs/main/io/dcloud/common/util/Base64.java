// Stand-in for the DCloud uni-app runtime's Base64; hands on to Android's.
package io.dcloud.common.util;

public class Base64 {

    public static byte[] decode2bytes(String content) {
        return android.util.Base64.decode(content, android.util.Base64.DEFAULT);
    }
}
