// Stand-in for the host server's plug-in configuration.
package org.braledex.opendj.server.config.server;

/** The configuration of a plug-in. */
public interface PluginCfg {}
