// Stand-in for the i18n library's LocalizedIllegalArgumentException.
package org.braledex.i18n;

/** An {@link IllegalArgumentException} with a {@link LocalizableMessage}. */
public class LocalizedIllegalArgumentException extends IllegalArgumentException
    implements LocalizableException {
  private final LocalizableMessage message;

  public LocalizedIllegalArgumentException(LocalizableMessage message) {
    super(message.toString());
    this.message = message;
  }

  @Override
  public LocalizableMessage getMessageObject() {
    return message;
  }
}
