// Stand-in for the host server's backup storage configuration.
package org.evdevex.server.backup;

import java.net.URI;
import java.util.Properties;

/** A backup location and the configured properties. */
public final class BackupStorageConfig {
  private final URI backupLocation;
  private final Properties properties;

  public BackupStorageConfig(URI backupLocation, Properties properties) {
    this.backupLocation = backupLocation;
    this.properties = properties;
  }

  public URI getBackupLocation() {
    return backupLocation;
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getStorageScheme() {
    return backupLocation.getScheme();
  }
}
