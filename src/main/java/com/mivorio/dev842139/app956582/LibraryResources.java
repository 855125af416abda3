package com.mivorio.dev842139.app956582;

/**
 * The styleables the app's custom views read, declared in res/values.
 */
public final class LibraryResources {
  private LibraryResources() {
  }

  public static final class SlidingPanelStyleable {
    private SlidingPanelStyleable() {
    }

    /** aspectMode, heightRatio, relativeTo, widthRatio: read by index. */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
