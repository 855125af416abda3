/*
 * Holds the AdType values that AdHelper.loadAd takes as a varargs list; the class itself cannot be
 * instantiated.
 */
package com.mivorio.dev842139.app956582;

/**
 * Settings of the ad service stand-in (see AdHelper): no ad is ever shown.
 */
public final class AdSettings {
  private AdSettings() {
  }

  /** The kind of ad a slot asks for. */
  public enum AdType {
    CONTENT
  }
}
