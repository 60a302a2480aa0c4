package com.beldelin.one.h7.utils;

import java.io.File;

public class Constanst {
    /** Scratch folder for downloads (the update APK): the app's cache folder, which Android gives as java.io.tmpdir. */
    public static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + File.separator;
}
