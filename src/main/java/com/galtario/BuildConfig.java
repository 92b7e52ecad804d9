package com.galtario;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
