/*
 * Maps backup file names to object keys inside one cloud container by prefixing a normalized
 * sub-folder, and strips that prefix back off listed keys. getPath, getFileName and
 * containerOptions all rely on subFolder being either empty or ending in "/".
 */
package com.braledex.opendj.server.backup.cloud;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;

import org.jclouds.blobstore.options.ListContainerOptions;

final class CloudLocation {
    private final String container;
    private final String subFolder;

    CloudLocation(final String container, final String subFolder) {
        this.container = Objects.requireNonNull(container);
        this.subFolder = toCloudSubFolder(subFolder);
    }

    String getContainer() {
        return container;
    }

    String getPath(final String fileName) {
        return subFolder + fileName;
    }

    /**
     * Keys outside the sub-folder come back unchanged: with subFolder "a/b/", "a/b/x.bak" becomes
     * "x.bak" but "c/x.bak" stays as is.
     */
    String getFileName(String path) {
        if (subFolder.isEmpty() || !path.startsWith(subFolder)) {
            return path;
        } else {
            return path.substring(subFolder.length());
        }
    }

    ListContainerOptions containerOptions() {
        // With a sub-folder, listing is limited to its prefix, and the "/" delimiter groups deeper
        // keys instead of listing each one.
        return subFolder.isEmpty() ? ListContainerOptions.Builder.withDetails() : ListContainerOptions.Builder.withDetails().prefix(subFolder).delimiter("/");
    }

    private String toCloudSubFolder(final String subFolder) {
        if (subFolder == null || subFolder.isEmpty() || subFolder.equals("/")) {
            return "";
        } else {
            // For example, "/backups//daily/" normalizes to "/backups/daily", loses its leading
            // slash and ends as "backups/daily/".
            String path = Path.of(subFolder).normalize().toString().replace(File.separator, "/");
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            return path + "/";
        }
    }
}
