/*
 * A test helper that plays the host server for the cloud storage plug-in, then checks that files
 * written to one location can be listed and read back. Each call to storage builds a new plug-in
 * with its own ServerContext, initializes it and picks the provider registered for the location
 * URI's scheme. That provider then builds a BackupStorage from the full URI and the properties.
 * Storages made this way share no plug-in state, so one storage sees another's files only through
 * the backing service. The properties helper turns alternating arguments into a Properties object.
 */
package com.braledex.opendj.server.backup.cloud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.braledex.opendj.config.server.ConfigException;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.core.ServerContext;

/** Joins the plug-in as the host does: hands it a context, initializes it, asks for storage. */
final class TestHost {
  private TestHost() {}

  /**
   * The context is handed over before initializePlugin, the order the host API asks for, and is
   * returned so that callers can look up the providers the plug-in registered in it.
   */
  static ServerContext initialize(CloudStoragePlugin plugin) throws ConfigException {
    ServerContext serverContext = new ServerContext();
    plugin.setServerContext(serverContext);
    plugin.initializePlugin(EnumSet.of(PluginType.INITIALIZATION), null);
    return serverContext;
  }

  /**
   * If no provider is registered for the URI's scheme, the lookup gives null and the chained call
   * throws a NullPointerException.
   */
  static BackupStorage storage(String location, Properties properties) throws Exception {
    URI uri = URI.create(location);
    return initialize(new CloudStoragePlugin())
        .getBackupStorageProvider(uri.getScheme())
        .backupStorage(new BackupStorageConfig(uri, properties));
  }

  /**
   * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on the
   * last key, and a repeated key keeps its later value.
   */
  static Properties properties(String... keysAndValues) {
    Properties properties = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  static byte[] read(BackupStorage storage, String fileName) throws IOException {
    try (InputStream in = storage.openInputStream(fileName)) {
      return in.readAllBytes();
    }
  }

  private static void put(BackupStorage storage, String fileName, byte[] content)
      throws IOException {
    try (OutputStream out = storage.openOutputStream(fileName)) {
      out.write(content);
    }
  }

  /**
   * Puts two files into CONTAINER/some/folder, one into a deeper folder and one outside, then
   * lists the folder and reads its files back.
   */
  static void roundTrip(String container, Properties properties) throws Exception {
    // The pattern i * 31 is cut to a byte, so i = 9 gives 279, stored as 23. Lost or misordered
    // chunks then show up in the array comparison.
    byte[] archive = new byte[70_000];
    for (int i = 0; i < archive.length; i++) {
      archive[i] = (byte) (i * 31);
    }
    try (BackupStorage folder = storage(container + "/some/folder", properties);
        BackupStorage deeper = storage(container + "/some/folder/deeper", properties);
        BackupStorage outside = storage(container + "/some", properties)) {
      put(folder, "backup.tar", archive);
      put(folder, "backup.log", "done".getBytes(UTF_8));
      put(deeper, "deeper.tar", "deeper".getBytes(UTF_8));
      put(outside, "outside.tar", "outside".getBytes(UTF_8));

      // The folder must list only its own two files, not deeper.tar below it or outside.tar above
      // it. The listing is compared as a set, so its order is not checked.
      assertEquals(Set.of("backup.tar", "backup.log"), Set.copyOf(folder.listFiles()));
      assertEquals(List.of("deeper.tar"), deeper.listFiles());
      assertArrayEquals(archive, read(folder, "backup.tar"));
      assertArrayEquals("done".getBytes(UTF_8), read(folder, "backup.log"));
    }
  }
}
