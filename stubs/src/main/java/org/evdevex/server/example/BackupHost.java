// Stand-in for the host directory server's part of a run: it loads the cloud plug-in by its class
// name, as a server loads a configured plug-in, and uses the backup storage that it registers.
package org.evdevex.server.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Properties;

import org.braledex.opendj.server.config.server.PluginCfg;
import org.evdevex.server.api.plugin.DirectoryServerPlugin;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.server.backup.BackupStorageConfig;
import org.evdevex.server.backup.BackupStorageProvider;
import org.evdevex.server.core.ServerContext;

/** Usage: LOCATION PROPERTIES-FILE (put FILE... | list | get NAME TARGET). */
public final class BackupHost {
  private static final String PLUGIN_CLASS =
      "com.braledex.opendj.server.backup.cloud.CloudStoragePlugin";

  private BackupHost() {}

  public static void main(String[] args) {
    try {
      if (args.length < 3) {
        throw new IllegalArgumentException(
            "Usage: LOCATION PROPERTIES-FILE (put FILE... | list | get NAME TARGET)");
      }
      run(URI.create(args[0]), Path.of(args[1]), args);
    } catch (Exception e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  @SuppressWarnings("unchecked")
  private static void run(URI location, Path propertiesFile, String[] args) throws Exception {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(propertiesFile)) {
      properties.load(reader);
    }
    DirectoryServerPlugin<PluginCfg> plugin =
        (DirectoryServerPlugin<PluginCfg>)
            Class.forName(PLUGIN_CLASS).getDeclaredConstructor().newInstance();
    ServerContext serverContext = new ServerContext();
    plugin.setServerContext(serverContext);
    // The configuration argument is null here and only INITIALIZATION is named, whereas a host
    // server hands a plug-in its configuration object.
    plugin.initializePlugin(EnumSet.of(PluginType.INITIALIZATION), null);
    try {
      BackupStorageProvider provider =
          serverContext.getBackupStorageProvider(location.getScheme());
      if (provider == null) {
        throw new IllegalArgumentException("No backup storage for " + location);
      }
      try (BackupStorage storage =
          provider.backupStorage(new BackupStorageConfig(location, properties))) {
        runCommand(storage, args);
      }
    } finally {
      plugin.finalizePlugin();
    }
  }

  private static void runCommand(BackupStorage storage, String[] args) throws IOException {
    if (args[2].equals("put")) {
      for (int i = 3; i < args.length; i++) {
        Path file = Path.of(args[i]);
        try (OutputStream out = storage.openOutputStream(file.getFileName().toString())) {
          Files.copy(file, out);
        }
      }
    } else if (args[2].equals("list")) {
      storage.listFiles().forEach(System.out::println);
    } else if (args[2].equals("get") && args.length == 5) {
      try (InputStream in = storage.openInputStream(args[3])) {
        Files.copy(in, Path.of(args[4]), StandardCopyOption.REPLACE_EXISTING);
      }
    } else {
      throw new IllegalArgumentException("Unknown command: " + String.join(" ", args));
    }
  }
}
