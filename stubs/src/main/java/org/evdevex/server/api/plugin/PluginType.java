// Stand-in for the host server's plug-in types.
package org.evdevex.server.api.plugin;

/** When the host server invokes a plug-in. */
public enum PluginType {
  INITIALIZATION,
  SHUTDOWN
}
