// Stand-in for the host server's ConfigException.
package org.braledex.opendj.config.server;

import org.braledex.i18n.LocalizableMessage;

/** A configuration is refused. */
public class ConfigException extends Exception {
  public ConfigException(LocalizableMessage message) {
    super(message.toString());
  }
}
