package com.openmediation.sdk.utils.model;

/**
 * Stand-in for the OpenMediation SDK 2.x placement scene (com.openmediation:om-android-sdk, not
 * served by any public registry). Only its name.
 */
public class Scene {
    private final String n;

    public Scene(String name) {
        this.n = name;
    }

    public String getN() {
        return n;
    }
}
