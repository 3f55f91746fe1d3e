package com.galvovex.apabi.reader.shuyuan.xuezhi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
