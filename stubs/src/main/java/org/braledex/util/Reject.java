// Stand-in for the util library's Reject: argument checks.
package org.braledex.util;

/** Checks arguments and rejects the bad ones. */
public final class Reject {
  private Reject() {}

  /** Throws a NullPointerException with the message when the object is null. */
  public static void ifNull(Object object, String message) {
    if (object == null) {
      throw new NullPointerException(message);
    }
  }

  /** Throws an IllegalArgumentException with the message when the condition holds. */
  public static void ifTrue(boolean condition, String message) {
    if (condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /** Returns the text, or rejects a null (NullPointerException) or blank one. */
  public static String checkNotBlank(String text, String message) {
    ifNull(text, message);
    ifTrue(text.isBlank(), message);
    return text;
  }
}
