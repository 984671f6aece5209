package com.bun.miitmdid.supplier;

/**
 * Stand-in for the MSA OAID SDK's id supplier (miit_mdid, not served by any registry).
 */
public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
