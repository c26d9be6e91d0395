/*
 * Tests the gs scheme against a local GCS server that holds a "backups" bucket. One server is
 * started before all tests and stopped after them. The tests cover a round trip with a credentials
 * file path, credentials found through an environment variable, and the error when the credentials
 * file does not exist.
 */
package com.braledex.opendj.server.backup.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupStorage;
import org.evdevex.stubs.GcsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The gs job against the in-memory GCS stand-in; no OAuth token server is asked. */
class GcsStorageTest {
  private static final String CREDENTIALS = "src/test/resources/gs-credentials.json";
  private static HttpServer server;
  private static String endpoint;

  @BeforeAll
  static void startServer() throws Exception {
    server = GcsServer.start(0, "backups");
    // Port 0 was given to start(), so the actual port is read back from the bound address.
    endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  @Test
  void roundTripWithCredentialsPath() throws Exception {
    TestHost.roundTrip(
        "gs://backups",
        TestHost.properties("endpoint", endpoint, "gs.credentials.path", CREDENTIALS));
  }

  @Test
  void credentialsFileFromTheEnvironmentVariable() throws Exception {
    try (BackupStorage storage =
        TestHost.storage(
            "gs://backups/empty",
            TestHost.properties(
                "endpoint", endpoint, "gs.credentials.env.var", "TEST_GS_CREDENTIALS"))) {
      // The "empty" prefix holds no files, so the listing is empty. Reaching this line also shows
      // that the storage opened with credentials found through the variable.
      assertEquals(List.of(), storage.listFiles());
    }
  }

  @Test
  void aMissingCredentialsFileIsReported() {
    Path missing = Paths.get("target/no-such-credentials.json");
    // No endpoint is set here, so the failure comes from the missing file. The check uses
    // contains, not equals, so other text around the not-found message is allowed.
    BackupException e =
        assertThrows(
            BackupException.class,
            () ->
                TestHost.storage(
                    "gs://backups",
                    TestHost.properties("gs.credentials.path", missing.toString())));
    String notFound = BackupCloudMessages.ERR_FILE_CREDENTIALS_NOT_FOUND.get(missing).toString();
    assertTrue(e.getMessage().contains(notFound), e.getMessage());
  }
}
