package com.britevo.game.robots.free;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
