package com.bun.miitmdid.core;

import android.content.Context;

/**
 * Stand-in for the MSA OAID SDK (miit_mdid), which no package registry serves. Only the members
 * that the app calls; this device answers that OAID is not supported.
 */
public class JLibrary {
    public static void InitEntry(Context context) {
    }
}
