package com.amazon.alexa.datastore.utils;

/**
 * Contains resource identifiers.
 */
public final class R {

  /** It is not expected to instantiate this. */
  private R() {}

  /** Contains drawable resource identifiers. */
  public static final class drawable {

    public static final int ic_alexa_fg_notification = 2131034112;

    /** It is not expected to instantiate this. */
    private drawable() {}
  }
}
