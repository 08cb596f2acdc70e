package com.pelrizo.correpalito;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelrizo.correpalito";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;

    public static final boolean PUENTE = false;
    public static final String UPDATE_URL = "${descargas}/juegos/apk/palito.json";
    public static final String SERVIDOR = "${descargas}/juegos/api/centinela/palito";
    public static final String NUEVA_URL = "${descargas}/juegos/apk/CorrePalito.apk";
}
