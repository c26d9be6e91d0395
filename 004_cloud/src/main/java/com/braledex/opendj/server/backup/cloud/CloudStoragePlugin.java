/*
 * Registers three backup storage providers, keyed "gs", "s3" and "az", with the server context
 * when the plugin initializes, and deregisters them when it is finalized. Each provider gets a
 * factory that builds a jclouds BlobStoreContext from a BackupStorageConfig. Credentials come from
 * environment variables whose names are given in config properties; Google can instead read a JSON
 * file whose path is a property or an environment variable. The endpoint may also be overridden.
 * Configuration errors raised as LocalizedIllegalArgumentException are turned into
 * CredentialException, so callers see one failure type.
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

/**
 * Plugin for exposing backup storage providers for Google Cloud Storage, Amazon S3 and Azure Blob
 * Storage.
 */
public final class CloudStoragePlugin extends DirectoryServerPlugin<PluginCfg> {

  /** Property key for the service endpoint address or URL. */
  private static final String ENDPOINT_KEY = "endpoint";

  /** Property key for the environment variable holding the service endpoint address or URL. */
  private static final String ENDPOINT_ENV_VAR_KEY = ENDPOINT_KEY + ".env.var";

  /**
   * Property key for the environment variable holding the AWS session token.
   *
   * <p>When present, the session credentials are used instead of AWS access credentials.
   */
  private static final String S3_SESSION_TOKEN_ENV_VAR = "s3.sessionToken.env.var";

  /** List of cloud storage providers exposed by this plugin. */
  private final List<CloudStorageProvider> cloudStorageProviders =
      List.of(
          newGcpCloudStorageProvider(),
          newAwsS3CloudStorageProvider(),
          newAzureCloudStorageProvider());

  @Override
  public void initializePlugin(Set<PluginType> pluginTypes, PluginCfg configuration)
      throws ConfigException {
    // Any type other than INITIALIZATION fails the whole call before a single provider is
    // registered.
    for (PluginType pluginType : pluginTypes) {
      if (pluginType != PluginType.INITIALIZATION) {
        throw new ConfigException(
            BackupCloudMessages.ERR_INITIALIZE_PLUGIN.get(pluginType, PluginType.INITIALIZATION));
      }
    }
    // The providers list is built once per plugin instance, so the objects registered here are the
    // same ones deregistered in finalizePlugin.
    cloudStorageProviders.forEach(getServerContext()::registerBackupStorageProvider);
  }

  @Override
  public void finalizePlugin() {
    // Deregisters the same provider instances that initializePlugin registered.
    cloudStorageProviders.forEach(getServerContext()::deregisterBackupStorageProvider);
  }

  private CloudStorageProvider newGcpCloudStorageProvider() {
    // Credentials are read only when the provider invokes this factory, not when the plugin is
    // constructed or initialized.
    return new CloudStorageProvider("gs", config -> newGoogleBlobStoreContext(config));
  }

  private BlobStoreContext newGoogleBlobStoreContext(BackupStorageConfig config)
      throws CredentialException {
    try {
      String credentialsPathValue = config.getProperty("gs.credentials.path");
      // A direct path property takes precedence; the environment variable is consulted only when
      // it is absent, and getEnvVar throws if that lookup fails too.
      if (credentialsPathValue == null) {
        credentialsPathValue = getEnvVar(config, "gs.credentials.env.var");
      }
      Path credentialsFile = Paths.get(credentialsPathValue);
      try {
        String credentialsContent = Files.readString(credentialsFile);
        return newBlobStoreContext(
            newProviderMetadata(new GoogleCloudStorageProviderMetadata(), config),
            new GoogleCredentialsFromJson(credentialsContent).get());
      } catch (NoSuchFileException e) {
        // CredentialNotFoundException is a subclass of CredentialException, so callers can tell a
        // missing file apart from one that could not be read.
        throw new CredentialNotFoundException(
            BackupCloudMessages.ERR_FILE_CREDENTIALS_NOT_FOUND.get(credentialsFile).toString());
      } catch (IOException e) {
        // Any other I/O failure while reading the file is reported with the parse-failure message.
        throw new CredentialException(
            BackupCloudMessages.ERR_FILE_CREDENTIALS_FAILED_TO_PARSE.get(credentialsFile)
                .toString());
      }
    } catch (LocalizedIllegalArgumentException e) {
      // Reached when getEnvVar could not resolve the credentials path.
      throw asCredentialsException(e);
    }
  }

  private static CredentialException asCredentialsException(
      LocalizedIllegalArgumentException e) {
    return new CredentialException(StaticUtils.getExceptionMessage(e).toString());
  }

  /**
   * Resolves in two steps: the property named by key holds an environment variable name, and that
   * variable holds the value. A missing property and a missing or empty variable each throw, with
   * different messages.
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
    // The supplier always returns the same credentials object that was resolved before the context
    // was built.
    return ContextBuilder.newBuilder(providerMetadata)
        .credentialsSupplier(() -> credentials)
        .build(BlobStoreContext.class);
  }

  private static ProviderMetadata newProviderMetadata(
      ProviderMetadata providerMetadata, BackupStorageConfig config) {
    String endpoint = endpoint(config);
    // With no endpoint override, the provider's default metadata is used unchanged.
    return endpoint == null
        ? providerMetadata
        : providerMetadata.toBuilder().endpoint(endpoint).build();
  }

  private static String endpoint(BackupStorageConfig config) {
    // An endpoint read from an environment variable takes precedence. Any getEnvVar failure
    // (property unset, or variable unset or empty) falls back to the literal "endpoint" property,
    // which may be null.
    try {
      return getEnvVar(config, ENDPOINT_ENV_VAR_KEY);
    } catch (LocalizedIllegalArgumentException e) {
      return config.getProperty(ENDPOINT_KEY);
    }
  }

  private CloudStorageProvider newAwsS3CloudStorageProvider() {
    return new CloudStorageProvider("s3", (config) -> newAwsBlobStoreContext(config));
  }

  private BlobStoreContext newAwsBlobStoreContext(BackupStorageConfig config)
      throws CredentialException {
    try {
      // The key id and secret are both required; whichever is missing first is the one reported.
      String keyId = getEnvVar(config, "s3.keyId.env.var");
      String secret = getEnvVar(config, "s3.secret.env.var");
      final Credentials credentials;
      // The choice depends on whether the token property is present, not on the variable. If the
      // property is set but the variable is unset or empty, getEnvVar throws instead of falling
      // back to plain credentials.
      if (config.getProperty(S3_SESSION_TOKEN_ENV_VAR) == null) {
        credentials = new Credentials(keyId, secret);
      } else {
        credentials =
            SessionCredentials.builder()
                .identity(keyId)
                .credential(secret)
                .sessionToken(getEnvVar(config, S3_SESSION_TOKEN_ENV_VAR))
                .build();
      }
      return newBlobStoreContext(
          newProviderMetadata(new AWSS3ProviderMetadata(), config), credentials);
    } catch (LocalizedIllegalArgumentException e) {
      throw asCredentialsException(e);
    }
  }

  private CloudStorageProvider newAzureCloudStorageProvider() {
    return new CloudStorageProvider("az", config -> newAzureBlobStoreContext(config));
  }

  private BlobStoreContext newAzureBlobStoreContext(BackupStorageConfig config)
      throws CredentialException {
    try {
      // Arguments are evaluated left to right, so a missing account name is reported before a
      // missing account key.
      Credentials credentials =
          new Credentials(
              getEnvVar(config, "az.accountName.env.var"),
              getEnvVar(config, "az.accountKey.env.var"));

      return newBlobStoreContext(newProviderMetadata(new AzureBlobProviderMetadata(), config), credentials);
    } catch (LocalizedIllegalArgumentException e) {
      throw asCredentialsException(e);
    }
  }
}
