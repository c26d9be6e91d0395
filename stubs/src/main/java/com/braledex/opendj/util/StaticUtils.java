// Stand-in for the host server's StaticUtils: only the member the plug-in calls.
package com.braledex.opendj.util;

import org.braledex.i18n.LocalizableException;

/** Static helpers of the host server. */
public final class StaticUtils {
  private StaticUtils() {}

  /** Returns a LocalizableException's own message, otherwise the throwable's message. */
  public static String getExceptionMessage(Throwable t) {
    return t instanceof LocalizableException
        ? ((LocalizableException) t).getMessageObject().toString()
        : t.getMessage();
  }
}
