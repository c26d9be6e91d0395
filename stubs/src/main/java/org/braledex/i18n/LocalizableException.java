// Stand-in for the i18n library's LocalizableException.
package org.braledex.i18n;

/** An exception that carries a {@link LocalizableMessage}. */
public interface LocalizableException {
  LocalizableMessage getMessageObject();
}
