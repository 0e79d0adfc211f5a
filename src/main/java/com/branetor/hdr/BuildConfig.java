package com.branetor.hdr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
