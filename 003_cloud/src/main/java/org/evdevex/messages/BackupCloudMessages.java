/*
 * Localizable message descriptors for the cloud backup module, each bound to a key in the
 * "org.evdevex.messages.backup_cloud" bundle. Arg1 and Arg2 fix how many arguments get() takes,
 * and each key's numeric suffix matches the ordinal passed alongside it.
 */
package org.evdevex.messages;

import org.braledex.i18n.LocalizableMessageDescriptor;

public final class BackupCloudMessages
{
  private BackupCloudMessages()
  {
    // Prevent instantiation.
  }

  private static final String RESOURCE =
      "org.evdevex.messages.backup_cloud";

  /** Returns the name of the resource bundle containing the messages. */
  public static String resourceName()
  {
    return RESOURCE;
  }

  /**
   * Takes the credentials path string exactly as configured.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_FILE_CREDENTIALS_NOT_FOUND =
      new LocalizableMessageDescriptor.Arg1<>(BackupCloudMessages.class, RESOURCE, "ERR_FILE_CREDENTIALS_NOT_FOUND_1", 1);

  /**
   * Takes the credentials Path whose content could not be read or parsed.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_FILE_CREDENTIALS_FAILED_TO_PARSE =
      new LocalizableMessageDescriptor.Arg1<>(BackupCloudMessages.class, RESOURCE, "ERR_FILE_CREDENTIALS_FAILED_TO_PARSE_2", 2);

  /**
   * Takes the rejected plugin type first, then the only accepted type.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_INITIALIZE_PLUGIN =
      new LocalizableMessageDescriptor.Arg2<>(BackupCloudMessages.class, RESOURCE, "ERR_INITIALIZE_PLUGIN_3", 3);

  /**
   * Takes the storage scheme, then the underlying exception's message.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_CREDENTIALS_ISSUE =
      new LocalizableMessageDescriptor.Arg2<>(BackupCloudMessages.class, RESOURCE, "ERR_CREDENTIALS_ISSUE_4", 4);

  /**
   * Takes the config key whose property was absent.
   */
  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_ENV_VAR_PROPERTY_VALUE_NOT_FOUND =
      new LocalizableMessageDescriptor.Arg1<>(BackupCloudMessages.class, RESOURCE, "ERR_ENV_VAR_PROPERTY_VALUE_NOT_FOUND_5", 5);

  /**
   * Takes the environment variable name first, then the config key that named it.
   */
  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_ENV_VAR_VALUE_NOT_FOUND =
      new LocalizableMessageDescriptor.Arg2<>(BackupCloudMessages.class, RESOURCE, "ERR_ENV_VAR_VALUE_NOT_FOUND_6", 6);

  public static final LocalizableMessageDescriptor.Arg2<Object, Object> ERR_NO_CLOUD_FILE_FOUND =
      new LocalizableMessageDescriptor.Arg2<>(BackupCloudMessages.class, RESOURCE, "ERR_NO_CLOUD_FILE_FOUND_7", 7);

  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_UPLOAD_UNKNOWN_HOST =
      new LocalizableMessageDescriptor.Arg1<>(BackupCloudMessages.class, RESOURCE, "ERR_UPLOAD_UNKNOWN_HOST_8", 8);

  public static final LocalizableMessageDescriptor.Arg1<Object> ERR_UPLOAD_CLOUD_PROVIDER_MESSAGE =
      new LocalizableMessageDescriptor.Arg1<>(BackupCloudMessages.class, RESOURCE, "ERR_UPLOAD_CLOUD_PROVIDER_MESSAGE_9", 9);
}
