package br.cdn.tv.br.stbnative;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.cescomputadores.playtv.stb";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 94;
    public static final String VERSION_NAME = "1.2.19";
}
