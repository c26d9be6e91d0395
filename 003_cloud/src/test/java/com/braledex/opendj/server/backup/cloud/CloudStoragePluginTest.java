/*
 * Tests how CloudStoragePlugin registers with a ServerContext. Initializing it registers a
 * provider for each of the gs, s3 and az schemes, and finalizing it removes all three. A set of
 * plugin types that includes a type other than initialization makes initialization fail with a
 * ConfigException, and no provider is registered.
 */
package com.braledex.opendj.server.backup.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EnumSet;
import java.util.List;

import org.braledex.opendj.config.server.ConfigException;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.api.plugin.PluginType;
import org.evdevex.server.core.ServerContext;
import org.junit.jupiter.api.Test;

class CloudStoragePluginTest {
  private static final List<String> SCHEMES = List.of("gs", "s3", "az");

  @Test
  void registersTheThreeSchemesAndFinalizeDeregistersThem() throws Exception {
    CloudStoragePlugin plugin = new CloudStoragePlugin();
    // TestHost.initialize returns the context that the plugin registered its providers into.
    ServerContext serverContext = TestHost.initialize(plugin);
    for (String scheme : SCHEMES) {
      assertEquals(scheme, serverContext.getBackupStorageProvider(scheme).getStorageScheme());
    }
    plugin.finalizePlugin();
    for (String scheme : SCHEMES) {
      assertNull(serverContext.getBackupStorageProvider(scheme));
    }
  }

  @Test
  void refusesAnyOtherPluginTypeAndRegistersNothing() {
    CloudStoragePlugin plugin = new CloudStoragePlugin();
    ServerContext serverContext = new ServerContext();
    // The context is set directly, without TestHost, so only initializePlugin's own check runs.
    plugin.setServerContext(serverContext);

    ConfigException e =
        assertThrows(
            ConfigException.class,
            () ->
                plugin.initializePlugin(
                    EnumSet.of(PluginType.INITIALIZATION, PluginType.SHUTDOWN), null));
    // The expected arguments are SHUTDOWN then INITIALIZATION, which is the reverse of the order
    // given to EnumSet.of.
    assertEquals(
        BackupCloudMessages.ERR_INITIALIZE_PLUGIN
            .get(PluginType.SHUTDOWN, PluginType.INITIALIZATION)
            .toString(),
        e.getMessage());
    assertNotNull(e.getMessage());
    for (String scheme : SCHEMES) {
      assertNull(serverContext.getBackupStorageProvider(scheme));
    }
  }
}
