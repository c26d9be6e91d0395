/*
 * Backup storage provider for one URI scheme that builds a CloudStorage for each requested config.
 * The container and sub-folder come from the config's backup location URI, and the blob store
 * context comes from the scheme-specific factory.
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

final class CloudStorageProvider implements BackupStorageProvider {

    private final String storageScheme;
    private final Function<BackupStorageConfig, BlobStoreContext, CredentialException> factory;

    CloudStorageProvider(final String storageScheme, final Function<BackupStorageConfig, BlobStoreContext, CredentialException> factory) {
        this.storageScheme = storageScheme;
        this.factory = factory;
    }

    @Override
    public BackupStorage backupStorage(final BackupStorageConfig config) throws BackupException {
        try {
            URI backupLocation = config.getBackupLocation();
            return new CloudStorage(new CloudLocation(backupLocation.getAuthority(), backupLocation.getPath()), factory.apply(config));
        } catch (CredentialException e) {
            // The message uses the config's scheme rather than the field, and the cause is kept
            // for diagnostics.
            throw new BackupException(BackupCloudMessages.ERR_CREDENTIALS_ISSUE.get(config.getStorageScheme(), StaticUtils.getExceptionMessage(e)), e);
        }
    }

    @Override
    public String getStorageScheme() {
        return storageScheme;
    }
}
