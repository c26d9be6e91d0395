// Stand-in for the host server's BackupException.
package org.evdevex.server.backup;

import org.braledex.i18n.LocalizableMessage;

/** A backup storage cannot be had. */
public class BackupException extends Exception {
  public BackupException(LocalizableMessage message, Throwable cause) {
    super(message.toString(), cause);
  }
}
