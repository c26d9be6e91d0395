/*
 * Implements backup storage on a jclouds blob store, mapping each backup file name to a path
 * inside the one container that a CloudLocation names. Writes go through a CloudOutputStream,
 * reads fetch the blob and open its payload, and listings page through the container. The blob
 * store is taken from the context given to the constructor, and close() closes that context.
 */
package com.braledex.opendj.server.backup.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.backup.BackupStorage;

/** A {@link BackupStorage} that keeps the backup files in one cloud location. */
final class CloudStorage implements BackupStorage {
  private final CloudLocation cloudLocation;
  private final BlobStoreContext blobStoreContext;
  private final BlobStore blobStore;

  CloudStorage(CloudLocation cloudLocation, BlobStoreContext blobStoreContext) {
    this.cloudLocation = cloudLocation;
    this.blobStoreContext = blobStoreContext;
    // The store is taken once from the context; close() closes the context, not this field.
    this.blobStore = blobStoreContext.getBlobStore();
  }

  @Override
  public OutputStream openOutputStream(String fileName) throws IOException {
    return CloudOutputStream.newCloudOutputStream(cloudLocation, fileName, blobStore);
  }

  @Override
  public InputStream openInputStream(String fileName) throws IOException {
    // getBlob gives null for an absent blob. That case becomes a CloudException naming the file
    // and the container, not the path, which S3StorageTest matches exactly.
    Blob blob = blobStore.getBlob(cloudLocation.getContainer(), cloudLocation.getPath(fileName));
    if (blob == null) {
      throw new CloudException(
          BackupCloudMessages.ERR_NO_CLOUD_FILE_FOUND.get(fileName, cloudLocation.getContainer()));
    }
    return blob.getPayload().openStream();
  }

  /** Lists the files directly in the sub-folder, page by page; sub-folder entries are skipped. */
  @Override
  public List<String> listFiles() {
    List<String> fileNames = new ArrayList<>();
    // A null marker requests the first page. Each later request resumes after the marker the
    // previous page returned, and the loop stops when no marker comes back.
    String marker = null;
    do {
      PageSet<? extends StorageMetadata> page =
          blobStore.list(
              cloudLocation.getContainer(),
              marker == null
                  ? cloudLocation.containerOptions()
                  : cloudLocation.containerOptions().afterMarker(marker));
      for (StorageMetadata metadata : page) {
        // Only blob entries are kept. Their full names are converted to file names through the
        // location.
        if (metadata.getType() == StorageType.BLOB) {
          fileNames.add(cloudLocation.getFileName(metadata.getName()));
        }
      }
      marker = page.getNextMarker();
    } while (marker != null);
    return fileNames;
  }

  @Override
  public void close() {
    blobStoreContext.close();
  }
}
