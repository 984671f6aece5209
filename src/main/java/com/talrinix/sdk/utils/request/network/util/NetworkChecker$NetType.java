/*
 * Kinds of network, each tied to a fixed integer code from 0 for UNKNOWN up to 8, read back
 * through getValue.
 */
package com.talrinix.sdk.utils.request.network.util;

public enum NetworkChecker$NetType {
    UNKNOWN(0),
    ETHERNET(1),
    WIFI(2),
    MOBILE(3),
    MOBILE_2G(4),
    MOBILE_3G(5),
    MOBILE_4G(6),
    MOBILE_5G(7),
    MOBILE_6G(8);

    private int mValue;

    NetworkChecker$NetType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
