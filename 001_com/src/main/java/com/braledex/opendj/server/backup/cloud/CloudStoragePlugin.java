/*
 * Server plugin that registers three backup storage providers under the schemes "gs", "s3" and
 * "az" during initialization, and deregisters them when finalized. Each provider holds a factory
 * that builds a jclouds BlobStoreContext from a BackupStorageConfig whenever a backup storage is
 * requested. Google reads a JSON credentials file, while S3 and Azure read their identity and
 * secret from environment variables named in the config. Any of the three may override the
 * provider's default endpoint. Credential problems surface as CredentialException, which
 * CloudStorageProvider turns into a BackupException.
 */
package com.braledex.opendj.server.backup.cloud;

import com.braledex.opendj.util.StaticUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.CredentialNotFoundException;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.server.config.server.PluginCfg;
import org.jclouds.ContextBuilder;
import org.jclouds.aws.s3.AWSS3ProviderMetadata;
import org.jclouds.azureblob.AzureBlobProviderMetadata;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.domain.Credentials;
import org.jclouds.googlecloud.GoogleCredentialsFromJson;
import org.jclouds.googlecloudstorage.GoogleCloudStorageProviderMetadata;
import org.jclouds.providers.ProviderMetadata;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.api.plugin.DirectoryServerPlugin;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.backup.BackupStorageConfig;

public final class CloudStoragePlugin extends DirectoryServerPlugin<PluginCfg> {

    private static final String ENDPOINT_KEY = "endpoint";
    private static final String ENDPOINT_ENV_VAR_KEY = "endpoint.env.var";
    /**
     * The providers are created once per plugin instance, so the same objects that are registered
     * are the ones later deregistered.
     */
    private final List<CloudStorageProvider> cloudStorageProviders = List.of(newGcpCloudStorageProvider(),
                                                                             newAwsS3CloudStorageProvider(),
                                                                             newAzureCloudStorageProvider());

    @Override
    public void initializePlugin(final Set<PluginType> pluginTypes, final PluginCfg configuration) throws ConfigException {
        for (final PluginType pluginType : pluginTypes) {
            // Only the initialization type is accepted; any other type in the set fails
            // configuration before any provider is registered.
            if ( pluginType != PluginType.INITIALIZATION) {
                throw new ConfigException(BackupCloudMessages.ERR_INITIALIZE_PLUGIN.get(pluginType, PluginType.INITIALIZATION));
            }
        }
        cloudStorageProviders.forEach(getServerContext()::registerBackupStorageProvider);
    }

    @Override
    public void finalizePlugin()
    {
        cloudStorageProviders.forEach(getServerContext()::deregisterBackupStorageProvider);
    }

    private CloudStorageProvider newGcpCloudStorageProvider() {
        return new CloudStorageProvider("gs", config -> newGoogleBlobStoreContext(config));
    }

    private BlobStoreContext newGoogleBlobStoreContext(final BackupStorageConfig config) throws CredentialException {
        try
        {
            // The "gs.credentials.path" property wins when set; otherwise the path comes from the
            // environment variable named by "gs.credentials.env.var". That lookup throws
            // LocalizedIllegalArgumentException when either the property or the variable is
            // missing, and the outer catch rewraps it.
            String credentialsPathValue = config.getProperty("gs.credentials.path");
            if (credentialsPathValue == null) {
                credentialsPathValue = CloudUtils.getEnvVar(config, "gs.credentials.env.var");
            }
            Path credentialsFile = Paths.get(credentialsPathValue);
            // Checking existence first gives a missing file its own not-found message, separate
            // from the parse failure below.
            if (!Files.exists(credentialsFile)) {
                throw new CredentialNotFoundException(BackupCloudMessages.ERR_FILE_CREDENTIALS_NOT_FOUND.get(credentialsPathValue).toString());
            }
            try {
                String credentialsContent = Files.readString(credentialsFile);
                // The JSON text is parsed into an identity and credential pair, which are passed
                // to the context builder.
                Credentials credentials = new GoogleCredentialsFromJson(credentialsContent).get();
                return ContextBuilder.newBuilder(newProviderMetadata(new GoogleCloudStorageProviderMetadata(), config))
                        .credentials(credentials.identity, credentials.credential)
                        .build(BlobStoreContext.class);
            } catch (IOException e) {
                // Any IOException while reading or parsing is reported as unparseable credentials
                // for this file.
                throw new CredentialException(BackupCloudMessages.ERR_FILE_CREDENTIALS_FAILED_TO_PARSE.get(credentialsFile).toString());
            }
        } catch (LocalizedIllegalArgumentException e) {
            // A missing property or empty variable becomes a CredentialException, so the provider
            // sees one failure type for all credential problems.
            throw new CredentialException(StaticUtils.getExceptionMessage(e).toString());
        }
    }

    private CloudStorageProvider newAwsS3CloudStorageProvider() {
        return new CloudStorageProvider("s3", config -> newAwsBlobStoreContext(config));
    }

    private BlobStoreContext newAwsBlobStoreContext(final BackupStorageConfig config) throws CredentialException {
        // The last two arguments are config keys whose values name the environment variables
        // holding the key id and secret, not the secrets themselves.
        return CloudUtils.newBlobStoreContext(config,
                                              newProviderMetadata(new AWSS3ProviderMetadata(), config),
                                              "s3.keyId.env.var",
                                              "s3.secret.env.var");
    }

    private CloudStorageProvider newAzureCloudStorageProvider() {
        return new CloudStorageProvider("az", config -> newAzureBlobStoreContext(config));
    }

    private BlobStoreContext newAzureBlobStoreContext(final BackupStorageConfig config) throws CredentialException {
        return CloudUtils.newBlobStoreContext(config,
                                              newProviderMetadata(new AzureBlobProviderMetadata(), config),
                                              "az.accountName.env.var",
                                              "az.accountKey.env.var");
    }

    private ProviderMetadata newProviderMetadata(final ProviderMetadata providerMetadata, final BackupStorageConfig config) {
        String endpoint = endpoint(config);
        // With no endpoint, the provider's default metadata is used as is; otherwise a copy is
        // built with only the endpoint replaced.
        return endpoint == null ? providerMetadata : providerMetadata.toBuilder()
                                                                     .endpoint(endpoint)
                                                                     .build();
    }

    /** Prefers the endpoint named by an environment variable, falling back to the plain property. */
    private String endpoint(final BackupStorageConfig config) {
        try {
            // Any lookup failure falls back silently to the plain "endpoint" property, whether the
            // property naming the variable is absent or the variable is unset or empty. That
            // property may itself be null, which keeps the default endpoint.
            return CloudUtils.getEnvVar(config, ENDPOINT_ENV_VAR_KEY);
        } catch (LocalizedIllegalArgumentException e) {
            return config.getProperty(ENDPOINT_KEY);
        }
    }

}
