package com.braledex.opendj.server.backup.cloud;

import com.google.common.io.ByteSource;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.options.PutOptions;
import org.evdevex.messages.BackupCloudMessages;

/**
 * An {@link OutputStream} implementation that will upload its payload to a cloud storage on {@link
 * #close()}.
 *
 * <p>Note: Only unknown host failures get a dedicated message; any other upload failure is
 * reported with the cloud provider's message.
 */
final class CloudOutputStream extends FilterOutputStream {
  private final Path tmpPath;
  private final CloudLocation cloudLocation;
  private final BlobStore blobStore;

  private CloudOutputStream(
      OutputStream out, Path tmpPath, CloudLocation cloudLocation, BlobStore blobStore) {
    super(out);
    this.tmpPath = tmpPath;
    this.cloudLocation = cloudLocation;
    this.blobStore = blobStore;
  }

  static CloudOutputStream newCloudOutputStream(
      CloudLocation cloudLocation, String fileName, BlobStore blobStore) throws IOException {
    // A fresh temporary directory lets the file keep exactly the given name, which later becomes
    // the blob name and content disposition.
    Path tmpFile = Files.createFile(Files.createTempDirectory("backup").resolve(fileName));
    return new CloudOutputStream(Files.newOutputStream(tmpFile), tmpFile, cloudLocation, blobStore);
  }

  /**
   * Passes the whole range to the file stream at once; FilterOutputStream's default would write it
   * byte by byte.
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  @Override
  public void close() throws IOException {
    // The file must be flushed and closed first so the uploaded length and content are complete.
    super.close();
    try {
      uploadToCloudStorage();
    } finally {
      // The temporary file and its directory are removed whether or not the upload succeeded.
      Files.delete(tmpPath);
      Files.delete(tmpPath.getParent());
    }
  }

  private void uploadToCloudStorage() throws CloudException {
    try {
      File tmpFile = tmpPath.toFile();
      ByteSource byteSource = com.google.common.io.Files.asByteSource(tmpFile);
      String fileName = tmpFile.getName();

      Blob blob =
          blobStore
              .blobBuilder(cloudLocation.getPath(fileName))
              .payload(byteSource)
              .contentDisposition(fileName)
              .contentLength(tmpFile.length())
              .contentType("application/octet-stream")
              .build();

      // Multipart upload is requested for every payload, whatever its size.
      blobStore.putBlob(cloudLocation.getContainer(), blob, PutOptions.Builder.multipart());
    } catch (Exception e) {
      throw toCloudException(e);
    }
  }

  /**
   * Only the direct cause is checked for UnknownHostException; UncheckedExecutionException layers
   * are peeled off one per call before the check repeats on the inner cause.
   */
  private CloudException toCloudException(Throwable throwable) {
    Throwable cause = throwable.getCause();
    if (cause instanceof UnknownHostException) {
      return new CloudException(
          BackupCloudMessages.ERR_UPLOAD_UNKNOWN_HOST.get(cause.getMessage()));
    } else if (throwable instanceof UncheckedExecutionException) {
      // Recursive call until we find a root cause that is neither an UnknownHostException
      // nor an UncheckedExecutionException.
      return toCloudException(cause);
    }
    // Any other failure is reported with the cloud provider's own message.
    return new CloudException(
        BackupCloudMessages.ERR_UPLOAD_CLOUD_PROVIDER_MESSAGE.get(throwable.getMessage()),
        throwable);
  }
}
