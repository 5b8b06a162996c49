package com.welmelio.app;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.welmelio.app.permission.JPUSH_MESSAGE";
  }
}
