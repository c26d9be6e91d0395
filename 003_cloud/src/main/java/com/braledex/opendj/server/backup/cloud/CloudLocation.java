package com.braledex.opendj.server.backup.cloud;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;

import org.jclouds.blobstore.options.ListContainerOptions;

/**
 * A cloud location is defined as the container to use and the sub-folder to store the backups.
 *
 * <p>The backup URI uses its authority as container location and the other parts of the file URI
 * as sub-folder location.
 *
 * <p>Examples: - backup file URI: - az://my-container/a-back-up-folder/an-archive.tar.gz - location
 * details: - container: "my-container" - storage folder: "a-back-up-folder" -
 * gs://my-container/outer-folder/inner-folder/another.tar - location details: - container:
 * "my-container" - storage folder: "outer-folder/inner-folder"
 */
final class CloudLocation {
  /** File separator used between any parts of the backup location. */
  static final String PATH_DELIMITER = "/";

  private final String container;
  private final String subFolder;

  CloudLocation(String container, String subFolder) {
    this.container = Objects.requireNonNull(container);
    this.subFolder = toCloudSubFolder(subFolder);
  }

  /** @return the container name associated to the location */
  String getContainer() {
    return container;
  }

  /** @return the path based on the given file name */
  String getPath(String fileName) {
    return subFolder + fileName;
  }

  /** @return the file name associated to the path, removing all sub-folder(s) details */
  String getFileName(String path) {
    // Paths outside the sub-folder come back unchanged; e.g. sub-folder "a/" turns "a/x.tar" into
    // "x.tar".
    if (subFolder.isEmpty() || !path.startsWith(subFolder)) {
      return path;
    }
    return path.substring(subFolder.length());
  }

  /** @return the {@link ListContainerOptions} to use for any cloud provider */
  ListContainerOptions containerOptions() {
    // At the root no prefix is set; otherwise the prefix plus delimiter keeps the listing to the
    // sub-folder's direct entries.
    return subFolder.isEmpty()
        ? ListContainerOptions.Builder.withDetails()
        : ListContainerOptions.Builder.withDetails().prefix(subFolder).delimiter(PATH_DELIMITER);
  }

  /**
   * Null, empty or "/" give "", meaning the container root; otherwise the path is normalized and
   * gets no leading but one trailing delimiter, e.g. "/outer/./inner" becomes "outer/inner/".
   */
  private String toCloudSubFolder(String subFolder) {
    if (subFolder == null || subFolder.isEmpty() || subFolder.equals(PATH_DELIMITER)) {
      return "";
    }
    // On platforms whose separator is not "/", normalize() emits that separator, so it is mapped
    // back to the cloud delimiter.
    String path = Path.of(subFolder).normalize().toString().replace(File.separator, PATH_DELIMITER);
    if (path.startsWith(PATH_DELIMITER)) {
      path = path.substring(1);
    }
    return path + PATH_DELIMITER;
  }
}
