/*
 * Static helpers shared by the cloud providers. They resolve secrets through environment variables
 * whose names are stored in the backup config, and build jclouds contexts from them.
 */
package com.braledex.opendj.server.backup.cloud;

import com.braledex.opendj.util.StaticUtils;

import javax.security.auth.login.CredentialException;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.providers.ProviderMetadata;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.backup.BackupStorageConfig;

final class CloudUtils
{

    /**
     * The path delimiter "/".
     */
    static final String PATH_DELIMITER = "/";

    /**
     * Resolves the value in two steps: the key names a config property, and that property names
     * the variable to read. For example, property "s3.keyId.env.var" set to "MY_KEY" returns the
     * value of MY_KEY. A missing property and an unset or empty variable throw with different
     * messages; an empty value counts as missing.
     */
    static String getEnvVar(final BackupStorageConfig config, final String key)
            throws LocalizedIllegalArgumentException {
        final String envVarName = config.getProperty(key);
        if (envVarName == null) {
            throw new LocalizedIllegalArgumentException(BackupCloudMessages.ERR_ENV_VAR_PROPERTY_VALUE_NOT_FOUND.get(key));
        } else {
            String envVar = System.getenv(envVarName);
            if (envVar == null || envVar.isEmpty()) {
                throw new LocalizedIllegalArgumentException(BackupCloudMessages.ERR_ENV_VAR_VALUE_NOT_FOUND.get(envVarName, key));
            } else {
                return envVar;
            }
        }
    }

    /**
     * The user and secret parameters are config keys resolved through getEnvVar, so the identity
     * is looked up before the credential and the first failure stops the build.
     */
    static BlobStoreContext newBlobStoreContext(final BackupStorageConfig config,
                                                final ProviderMetadata providerMetadata,
                                                final String user,
                                                final String secret) throws CredentialException {
        try {
            String identity = CloudUtils.getEnvVar(config, user);
            String credential = CloudUtils.getEnvVar(config, secret);
            return ContextBuilder.newBuilder(providerMetadata)
                                 .credentials(identity, credential)
                                 .build(BlobStoreContext.class);
        } catch (LocalizedIllegalArgumentException e) {
            // Rewraps lookup failures as CredentialException so provider factories can declare a
            // single checked exception.
            throw new CredentialException(StaticUtils.getExceptionMessage(e).toString());
        }
    }

    private CloudUtils()
    {
        // Utility class must have a private constructor
    }
}
