// Stand-in for the host server's context: keeps the registered backup storage providers.
package org.evdevex.server.core;

import java.util.HashMap;
import java.util.Map;

import org.evdevex.server.backup.BackupStorageProvider;

/** The host server's services that a plug-in may use. */
public class ServerContext {
  private final Map<String, BackupStorageProvider> providers = new HashMap<>();

  public void registerBackupStorageProvider(BackupStorageProvider provider) {
    providers.put(provider.getStorageScheme(), provider);
  }

  public void deregisterBackupStorageProvider(BackupStorageProvider provider) {
    providers.remove(provider.getStorageScheme(), provider);
  }

  /** Returns the provider registered for the scheme, or null. */
  public BackupStorageProvider getBackupStorageProvider(String scheme) {
    return providers.get(scheme);
  }
}
