/*
 * Makes three backup storage providers, for the gs, s3 and az schemes, known to the server: they
 * are registered when the plugin is initialized and deregistered when it is finalized. Each
 * provider holds a factory that builds a jclouds BlobStoreContext from the backup configuration,
 * and it runs only when a backup storage is requested. Credentials come from environment variables
 * whose names are given by configuration properties, or for gs from a JSON file, and an optional
 * endpoint overrides the provider default. Missing properties or variables raise
 * LocalizedIllegalArgumentException, which is turned into CredentialException.
 */
package com.braledex.opendj.server.backup.cloud;

import com.braledex.opendj.util.StaticUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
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
import org.jclouds.aws.domain.SessionCredentials;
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

/** Registers the cloud backup storage providers (Google Cloud Storage, AWS S3, Azure Blob). */
public final class CloudStoragePlugin extends DirectoryServerPlugin<PluginCfg> {
  /**
   * Read only when the variable named by ENDPOINT_ENV_VAR_KEY cannot be resolved; see endpoint.
   */
  private static final String ENDPOINT_KEY = "endpoint";
  private static final String ENDPOINT_ENV_VAR_KEY = "endpoint.env.var";
  /**
   * Setting this property switches S3 from plain key credentials to session credentials.
   */
  private static final String S3_SESSION_TOKEN_ENV_VAR = "s3.sessionToken.env.var";

  /**
   * Built once per plugin instance, so the providers deregistered at finalization are the same
   * instances registered at initialization.
   */
  private final List<CloudStorageProvider> cloudStorageProviders =
      List.of(
          newGcpCloudStorageProvider(),
          newAwsS3CloudStorageProvider(),
          newAzureCloudStorageProvider());

  @Override
  public void initializePlugin(Set<PluginType> pluginTypes, PluginCfg configuration)
      throws ConfigException {
    // If the set holds any type other than INITIALIZATION, the method fails before any provider is
    // registered.
    for (PluginType pluginType : pluginTypes) {
      if (pluginType != PluginType.INITIALIZATION) {
        throw new ConfigException(
            BackupCloudMessages.ERR_INITIALIZE_PLUGIN.get(pluginType, PluginType.INITIALIZATION));
      }
    }
    cloudStorageProviders.forEach(getServerContext()::registerBackupStorageProvider);
  }

  @Override
  public void finalizePlugin() {
    cloudStorageProviders.forEach(getServerContext()::deregisterBackupStorageProvider);
  }

  private CloudStorageProvider newGcpCloudStorageProvider() {
    // The lambda defers the credential and context work until a storage is requested for a
    // particular config.
    return new CloudStorageProvider(
        "gs", (BackupStorageConfig config) -> newGoogleBlobStoreContext(config));
  }

  private BlobStoreContext newGoogleBlobStoreContext(BackupStorageConfig config)
      throws CredentialException {
    try {
      // A direct path property wins. Otherwise the path comes from the environment variable named
      // by gs.credentials.env.var, and if that cannot be resolved the exception is converted at
      // the outer catch.
      String credentialsPathValue = config.getProperty("gs.credentials.path");
      if (credentialsPathValue == null) {
        credentialsPathValue = getEnvVar(config, "gs.credentials.env.var");
      }
      Path credentialsFile = Paths.get(credentialsPathValue);

      final String credentialsContent;
      try {
        // NoSuchFileException extends IOException, so its catch must stay first to give the
        // not-found message; every other read error is reported as a parse failure.
        credentialsContent = Files.readString(credentialsFile);
      } catch (NoSuchFileException e) {
        throw new CredentialNotFoundException(
            BackupCloudMessages.ERR_FILE_CREDENTIALS_NOT_FOUND.get(credentialsFile).toString());
      } catch (IOException e) {
        throw new CredentialException(
            BackupCloudMessages.ERR_FILE_CREDENTIALS_FAILED_TO_PARSE
                .get(credentialsFile)
                .toString());
      }

      return newBlobStoreContext(
          newProviderMetadata(new GoogleCloudStorageProviderMetadata(), config),
          new GoogleCredentialsFromJson(credentialsContent).get());

    } catch (LocalizedIllegalArgumentException e) {
      throw asCredentialsException(e);
    }
  }

  /**
   * Converts to the checked type that the provider factories declare, keeping the exception's
   * message text.
   */
  private static CredentialException asCredentialsException(LocalizedIllegalArgumentException e) {
    return new CredentialException(StaticUtils.getExceptionMessage(e).toString());
  }

  /**
   * The property gives a variable name and the environment gives its value, with an empty value
   * treated as missing. For example, if s3.keyId.env.var is KEY_ID, the result is
   * System.getenv("KEY_ID").
   */
  private static String getEnvVar(BackupStorageConfig config, String key)
      throws LocalizedIllegalArgumentException {
    String envVarName = config.getProperty(key);
    if (envVarName == null) {
      throw new LocalizedIllegalArgumentException(
          BackupCloudMessages.ERR_ENV_VAR_PROPERTY_VALUE_NOT_FOUND.get(key));
    }

    String envVar = System.getenv(envVarName);
    if (envVar == null || envVar.isEmpty()) {
      throw new LocalizedIllegalArgumentException(
          BackupCloudMessages.ERR_ENV_VAR_VALUE_NOT_FOUND.get(envVarName, key));
    }
    return envVar;
  }

  private static BlobStoreContext newBlobStoreContext(
      ProviderMetadata providerMetadata, Credentials credentials) {
    // The supplier returns the same captured credentials object on every call.
    return ContextBuilder.newBuilder(providerMetadata)
        .credentialsSupplier(() -> credentials)
        .build(BlobStoreContext.class);
  }

  private static ProviderMetadata newProviderMetadata(
      ProviderMetadata providerMetadata, BackupStorageConfig config) {
    String endpoint = endpoint(config);
    // Without an endpoint the provider's default metadata is used unchanged; otherwise a copy is
    // rebuilt with the endpoint set.
    return endpoint == null ? providerMetadata : providerMetadata.toBuilder().endpoint(endpoint).build();
  }

  /**
   * Get the backend storage endpoint.
   *
   * @param config the config
   * @return the backend storage endpoint or null if reachable on default endpoint
   */
  private static String endpoint(BackupStorageConfig config) {
    try {
      // Any lookup failure, whether the property is unset or the variable is empty, falls back to
      // the literal endpoint property, which may itself be null.
      return getEnvVar(config, ENDPOINT_ENV_VAR_KEY);
    } catch (LocalizedIllegalArgumentException e) {
      return config.getProperty(ENDPOINT_KEY);
    }
  }

  private CloudStorageProvider newAwsS3CloudStorageProvider() {
    return new CloudStorageProvider(
        "s3", (BackupStorageConfig config) -> newAwsBlobStoreContext(config));
  }

  private BlobStoreContext newAwsBlobStoreContext(BackupStorageConfig config)
      throws CredentialException {
    try {
      // Both values are required; a missing one throws and stops context creation.
      String keyId = getEnvVar(config, "s3.keyId.env.var");
      String secret = getEnvVar(config, "s3.secret.env.var");

      final Credentials credentials;
      // If the property is set but its variable is empty or unset, getEnvVar throws instead of
      // falling back to plain credentials.
      if (config.getProperty(S3_SESSION_TOKEN_ENV_VAR) != null) {
        String sessionToken = getEnvVar(config, S3_SESSION_TOKEN_ENV_VAR);
        credentials = SessionCredentials.builder().identity(keyId).credential(secret).sessionToken(sessionToken).build();
      } else {
        credentials = new Credentials(keyId, secret);
      }
      return newBlobStoreContext(
          newProviderMetadata(new AWSS3ProviderMetadata(), config),
          credentials);

    } catch (LocalizedIllegalArgumentException e) {
      throw asCredentialsException(e);
    }
  }

  private CloudStorageProvider newAzureCloudStorageProvider() {
    return new CloudStorageProvider(
        "az", (BackupStorageConfig config) -> newAzureBlobStoreContext(config));
  }

  private BlobStoreContext newAzureBlobStoreContext(BackupStorageConfig config)
      throws CredentialException {
    try {
      // The account name becomes the identity and the account key becomes the credential.
      Credentials credentials =
          new Credentials(
              getEnvVar(config, "az.accountName.env.var"),
              getEnvVar(config, "az.accountKey.env.var"));
      return newBlobStoreContext(
          newProviderMetadata(new AzureBlobProviderMetadata(), config),
          credentials);

    } catch (LocalizedIllegalArgumentException e) {
      throw asCredentialsException(e);
    }
  }
}
