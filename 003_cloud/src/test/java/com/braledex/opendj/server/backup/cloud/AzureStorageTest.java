/*
 * Checks a write-and-read round trip with the az scheme against a local Azure Blob server that
 * listens on a free port and holds a "backups" container. The account name and key come from the
 * environment variables named in the properties. The server is stopped even if the round trip
 * fails.
 */
package com.braledex.opendj.server.backup.cloud;

import com.sun.net.httpserver.HttpServer;

import org.evdevex.stubs.AzureBlobServer;
import org.junit.jupiter.api.Test;

/** The az job against the in-memory Azure Blob stand-in. */
class AzureStorageTest {
  @Test
  void roundTrip() throws Exception {
    HttpServer server = AzureBlobServer.start(0, "backups");
    try {
      TestHost.roundTrip(
          "az://backups",
          TestHost.properties(
              "endpoint", "http://127.0.0.1:" + server.getAddress().getPort(),
              "az.accountName.env.var", "TEST_AZ_ACCOUNT_NAME",
              "az.accountKey.env.var", "TEST_AZ_ACCOUNT_KEY"));
    } finally {
      server.stop(0);
    }
  }
}
