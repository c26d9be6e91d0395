// Stand-in for the host server's backup storage provider API.
package org.evdevex.server.backup;

/** Creates the backup storage of one URI scheme. */
public interface BackupStorageProvider {
  BackupStorage backupStorage(BackupStorageConfig config) throws BackupException;

  String getStorageScheme();
}
