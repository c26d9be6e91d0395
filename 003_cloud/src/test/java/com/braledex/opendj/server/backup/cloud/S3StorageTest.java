/*
 * Tests the s3 scheme against an in-process S3Proxy that serves a transient jclouds blob store
 * with "backups" and "session" containers. The proxy is started once for the class and stopped
 * after all tests. Every test's properties set the endpoint and name the environment variables
 * that hold the key id and secret, and properties() adds or overrides entries. The tests cover
 * round trips with and without a session token, reading an absent file, and two kinds of
 * credentials error.
 */
package com.braledex.opendj.server.backup.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import org.evdevex.messages.BackupCloudMessages;
import org.evdevex.server.backup.BackupException;
import org.evdevex.server.backup.BackupStorage;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The s3 job against an in-process S3Proxy; the credentials come from surefire's variables. */
class S3StorageTest {
  private static S3Proxy s3Proxy;
  private static String endpoint;

  @BeforeAll
  static void startS3Proxy() throws Exception {
    BlobStore blobStore =
        ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
    // Both containers exist before any test runs: the plain round trip writes into backups, and
    // the session-token round trip writes into session.
    blobStore.createContainerInLocation(null, "backups");
    blobStore.createContainerInLocation(null, "session");
    // Port 0 in the endpoint lets the system choose a free port, which getPort reports once the
    // proxy is running.
    s3Proxy =
        S3Proxy.builder()
            .blobStore(blobStore)
            .endpoint(URI.create("http://127.0.0.1:0"))
            .awsAuthentication(
                AuthenticationType.AWS_V2_OR_V4, "local-identity", "local-credential")
            .build();
    s3Proxy.start();
    // Waits until the state reads STARTED, so that the port is read and tests connect only after
    // the proxy is up.
    while (!s3Proxy.getState().equals("STARTED")) {
      Thread.onSpinWait();
    }
    endpoint = "http://127.0.0.1:" + s3Proxy.getPort();
  }

  @AfterAll
  static void stopS3Proxy() throws Exception {
    s3Proxy.stop();
  }

  private static Properties properties(String... more) {
    Properties properties =
        TestHost.properties(
            "endpoint", endpoint,
            "s3.keyId.env.var", "TEST_S3_KEY_ID",
            "s3.secret.env.var", "TEST_S3_SECRET");
    // putAll after the defaults lets a later pair replace a default, as the credentials test does
    // for s3.secret.env.var.
    properties.putAll(TestHost.properties(more));
    return properties;
  }

  @Test
  void roundTrip() throws Exception {
    TestHost.roundTrip("s3://backups", properties());
  }

  @Test
  void roundTripWithSessionToken() throws Exception {
    TestHost.roundTrip(
        "s3://session", properties("s3.sessionToken.env.var", "TEST_S3_SESSION_TOKEN"));
  }

  @Test
  void readingAMissingFileFails() throws Exception {
    try (BackupStorage storage = TestHost.storage("s3://backups/some/folder", properties())) {
      IOException e =
          assertThrows(IOException.class, () -> storage.openInputStream("missing.tar"));
      // The expected message names the file and the container only, not the "some/folder" path.
      assertEquals(
          BackupCloudMessages.ERR_NO_CLOUD_FILE_FOUND.get("missing.tar", "backups").toString(),
          e.getMessage());
    }
  }

  @Test
  void anUnsetVariableOrAMissingPropertyIsACredentialsIssue() {
    BackupException e =
        assertThrows(
            BackupException.class,
            () ->
                TestHost.storage(
                    "s3://backups", properties("s3.secret.env.var", "TEST_UNSET_VARIABLE")));
    // The env-var error is nested as the second argument of the credentials-issue message for the
    // s3 scheme, and the whole text must match exactly.
    assertEquals(
        BackupCloudMessages.ERR_CREDENTIALS_ISSUE
            .get(
                "s3",
                BackupCloudMessages.ERR_ENV_VAR_VALUE_NOT_FOUND.get(
                    "TEST_UNSET_VARIABLE", "s3.secret.env.var"))
            .toString(),
        e.getMessage());

    // When the property is missing entirely, the check is looser: the message only has to mention
    // the scheme and the missing property's name.
    Properties withoutKeyId = properties();
    withoutKeyId.remove("s3.keyId.env.var");
    e = assertThrows(BackupException.class, () -> TestHost.storage("s3://backups", withoutKeyId));
    assertTrue(e.getMessage().contains("s3"), e.getMessage());
    assertTrue(e.getMessage().contains("s3.keyId.env.var"), e.getMessage());
  }
}
