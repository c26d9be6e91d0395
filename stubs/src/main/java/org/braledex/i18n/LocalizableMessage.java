// Stand-in for the i18n library's LocalizableMessage: a descriptor's pattern and its arguments,
// or a plain text.
package org.braledex.i18n;

/** A message whose text is the descriptor's bundle pattern formatted with the arguments. */
public final class LocalizableMessage {
  /** The empty message. */
  public static final LocalizableMessage EMPTY = raw("");

  private final LocalizableMessageDescriptor descriptor;
  private final Object[] args;

  LocalizableMessage(LocalizableMessageDescriptor descriptor, Object... args) {
    this.descriptor = descriptor;
    this.args = args;
  }

  /** A message that is the given text as it is. */
  public static LocalizableMessage raw(CharSequence text) {
    return new LocalizableMessage(null, text);
  }

  @Override
  public String toString() {
    return descriptor == null ? args[0].toString() : String.format(descriptor.pattern(), args);
  }
}
