// Stand-in for the host server's plug-in base class.
package org.evdevex.server.api.plugin;

import java.util.Set;

import org.braledex.opendj.config.server.ConfigException;
import org.braledex.opendj.server.config.server.PluginCfg;
import org.evdevex.server.core.ServerContext;

/** A plug-in that the host server loads, hands its context and initializes. */
public abstract class DirectoryServerPlugin<T extends PluginCfg> {
  private ServerContext serverContext;

  public abstract void initializePlugin(Set<PluginType> pluginTypes, T configuration)
      throws ConfigException;

  public abstract void finalizePlugin();

  /** Called by the host before initializePlugin. */
  public final void setServerContext(ServerContext serverContext) {
    this.serverContext = serverContext;
  }

  public final ServerContext getServerContext() {
    return serverContext;
  }
}
