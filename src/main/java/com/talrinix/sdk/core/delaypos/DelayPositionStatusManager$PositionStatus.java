/*
 * Lifecycle states a delayed ad position can pass through.
 */
package com.talrinix.sdk.core.delaypos;

public enum DelayPositionStatusManager$PositionStatus {
    UNKNOW,
    NEW,
    LOAD,
    SHOW,
    HIDE,
    CLOSE,
    DESTORY;
}
