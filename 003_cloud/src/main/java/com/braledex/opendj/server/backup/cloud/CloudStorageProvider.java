/*
 * Pairs a URI scheme with a factory that builds a jclouds BlobStoreContext. It turns a backup
 * configuration into a CloudStorage whose container and sub-folder come from the backup location
 * URI.
 */
package com.braledex.opendj.server.backup.cloud;

import com.braledex.opendj.util.StaticUtils;

import java.net.URI;

import javax.security.auth.login.CredentialException;

import org.braledex.util.Function;
import org.jclouds.blobstore.BlobStoreContext;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.backup.BackupStorageProvider;

/**
 * A {@link BackupStorageProvider} implementation that can create {@link CloudStorage} for one
 * specific storage provider.
 */
final class CloudStorageProvider implements BackupStorageProvider {
  private final String storageScheme;
  private final Function<BackupStorageConfig, BlobStoreContext, CredentialException> factory;

  CloudStorageProvider(
      String storageScheme,
      Function<BackupStorageConfig, BlobStoreContext, CredentialException> factory) {
    this.storageScheme = storageScheme;
    this.factory = factory;
  }

  @Override
  public BackupStorage backupStorage(BackupStorageConfig config) throws BackupException {
    try {
      URI backupLocation = config.getBackupLocation();
      return new CloudStorage(
          new CloudLocation(backupLocation.getAuthority(), backupLocation.getPath()),
          factory.apply(config));
    } catch (CredentialException e) {
      // A credential failure becomes a BackupException that names the scheme from the config and
      // keeps the original as its cause.
      throw new BackupException(
          BackupCloudMessages.ERR_CREDENTIALS_ISSUE.get(
              config.getStorageScheme(), StaticUtils.getExceptionMessage(e)),
          e);
    }
  }

  @Override
  public String getStorageScheme() {
    return storageScheme;
  }
}
