package com.lanmelix.mgtv;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "com.pelroria.mgtv.feedback.review";

    public static final String BUILD_TYPE = "debug";

    public static final int VERSION_CODE = 2590;

    public static final String VERSION_NAME = "0.99.3-premium-test-review";

    public static final boolean SELF_UPDATE = true;

    public static final String SEARCH_INDEX_SCHEMA = "3a2d65ac28e336ae71449be45d7e7268fb32ec0fc3cbc2cdc807a1a58961ebb3";

    public static final String BUILD_REVISION = "development-unrecorded";

}
