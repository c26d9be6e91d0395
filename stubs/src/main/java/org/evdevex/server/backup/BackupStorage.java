// Stand-in for the host server's backup storage API, which a backup task writes to.
package org.evdevex.server.backup;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** The files of one backup location. */
public interface BackupStorage extends Closeable {
  OutputStream openOutputStream(String fileName) throws IOException;

  InputStream openInputStream(String fileName) throws IOException;

  List<String> listFiles() throws IOException;
}
