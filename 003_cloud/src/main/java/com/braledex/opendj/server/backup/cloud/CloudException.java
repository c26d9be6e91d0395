/*
 * Carries a localizable message as a checked IOException. The message object is kept for
 * getMessageObject, and its string form becomes the standard exception message.
 */
package com.braledex.opendj.server.backup.cloud;

import java.io.IOException;

import org.braledex.i18n.LocalizableException;
import org.braledex.i18n.LocalizableMessage;

/** An {@link IOException} extension. */
final class CloudException extends IOException implements LocalizableException {
  /**
   * Kept so callers can get the message object itself rather than only its formatted text.
   */
  private final LocalizableMessage errorMessage;

  CloudException(LocalizableMessage errorMessage) {
    super(errorMessage.toString());
    this.errorMessage = errorMessage;
  }

  CloudException(LocalizableMessage errorMessage, Throwable cause) {
    super(errorMessage.toString(), cause);
    this.errorMessage = errorMessage;
  }

  @Override
  public LocalizableMessage getMessageObject() {
    return errorMessage;
  }
}
