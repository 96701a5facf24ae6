package com.prirorio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prirorio.plus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gms";
  public static final int VERSION_CODE = 248;
  public static final String VERSION_NAME = "2.2.23";
  public static final String DONATE_URL = "https://donate.example/jar/sample?a={amount}";
  public static final String DONATE_CUR = "₴";
  public static final String NORTIX_HOST = "203.0.113.10";
  public static final String NORTIX_PIN = "K3yM/n9QoY7/2+w9UkmtWpR+zh+NaHm/SSxZ3I9NIaM=";
  public static final int NORTIX_PORT = 8443;
}
