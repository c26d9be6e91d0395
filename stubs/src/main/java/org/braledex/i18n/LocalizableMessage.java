// Stand-in for the i18n library's LocalizableMessage: a descriptor's pattern and its arguments.
package org.braledex.i18n;

/** A message whose text is the descriptor's bundle pattern formatted with the arguments. */
public final class LocalizableMessage {
  /** The empty message. */
  public static final LocalizableMessage EMPTY = new LocalizableMessage(null);

  private final LocalizableMessageDescriptor descriptor;
  private final Object[] args;

  LocalizableMessage(LocalizableMessageDescriptor descriptor, Object... args) {
    this.descriptor = descriptor;
    this.args = args;
  }

  @Override
  public String toString() {
    return descriptor == null ? "" : String.format(descriptor.pattern(), args);
  }
}
