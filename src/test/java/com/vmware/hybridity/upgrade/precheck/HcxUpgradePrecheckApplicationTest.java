/*
 * Each test runs the program's main with a JSON payload while capturing stdout, then parses the
 * one object it printed. Expected messages are looked up in the i18n bundle, so the assertions
 * follow edits to the bundle texts. All tests share one SFTP server and the key file path held in
 * a system property. The tests that reach the backup check first store fresh settings through a
 * stub script, so they do not depend on run order.
 */
package com.vmware.hybridity.upgrade.precheck;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program as its start script does, against the settings table in PostgreSQL and an
 * in-process SFTP server.
 */
public class HcxUpgradePrecheckApplicationTest {
    private static final String USER = "backup";
    private static final String PASSWORD = "secret";
    /**
     * Two resources let the success test check that the backup check runs once per resource, and
     * the tests expect that check to run in this phase.
     */
    private static final String PAYLOAD = "{\"taskId\":\"task-1\",\"phase\":\"UPGRADE_PLANNING\",\"targetVersion\":\"4.10\","
            + "\"resources\":[{\"id\":\"appliance-1\",\"type\":\"appliance\"},{\"id\":\"appliance-2\",\"type\":\"appliance\"}]}";
    private static SshServer server;
    private static Path keyFile;

    @BeforeClass
    public static void startServer() throws Exception {
        // The key path is set as precheck.key.file before any run, because PrecheckUtils reads
        // that property on every decrypt and storeSettings passes the same file to the stub.
        keyFile = Files.createTempFile("precheck", ".key");
        Files.writeString(keyFile, "00112233445566778899aabbccddeeff\n");
        System.setProperty("precheck.key.file", keyFile.toString());
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only the USER and PASSWORD pair authenticates, which the wrong-password test relies on.
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void validPayloadRunsTheBackupCheckOnEachResource() throws Exception {
        storeSettings(PASSWORD, server.getPort());
        JSONObject result = runPrecheck(PAYLOAD);
        assertEquals("SUCCESS", result.getString("status"));
        JSONArray resourceResults = result.getJSONArray("resourceResults");
        assertEquals(2, resourceResults.length());
        for (int i = 0; i < 2; i++) {
            assertNotification(resourceResults.getJSONObject(i), "INFO", "precheck.backup.server.reachability.success");
        }
    }

    @Test
    public void wrongPasswordGivesTheAuthenticationError() throws Exception {
        storeSettings("wrong", server.getPort());
        assertNotification(firstResourceResult(runPrecheck(PAYLOAD)), "ERROR",
                "precheck.backup.server.user.authentication.error");
    }

    @Test
    public void closedPortGivesTheNetworkError() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there for the stored settings to reach.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        storeSettings(PASSWORD, closedPort);
        assertNotification(firstResourceResult(runPrecheck(PAYLOAD)), "ERROR", "precheck.backup.server.network.error");
    }

    @Test
    public void noStoredSettingsGiveTheNotConfiguredWarning() throws Exception {
        storeSettings(PASSWORD, server.getPort());
        // Settings are stored first and then deleted, so the table is left empty. -X skips the
        // psqlrc file and -q quiets psql.
        run("psql", "-X", "-q", "-c", "DELETE FROM ftp_settings");
        assertNotification(firstResourceResult(runPrecheck(PAYLOAD)), "WARNING",
                "precheck.backup.server.not.configured.warning");
    }

    @Test
    public void settingsThatDoNotDecryptFailTheTask() throws Exception {
        storeSettings(PASSWORD, server.getPort());
        // A different key makes decryption fail inside the validator, which the executor turns
        // into the execution error. The finally restores the shared key path for later tests.
        Path otherKey = Files.writeString(Files.createTempFile("precheck", ".key"), "ffeeddccbbaa99887766554433221100");
        System.setProperty("precheck.key.file", otherKey.toString());
        try {
            assertFailure(runPrecheck(PAYLOAD), "precheck.execution.error");
        } finally {
            System.setProperty("precheck.key.file", keyFile.toString());
        }
    }

    @Test
    public void inclusionsAndExclusionsLeaveTheBackupCheckOut() throws Exception {
        // Each payload is run on its own: exclusions naming the check, and inclusions naming only
        // another id, must each leave zero validation results while the task still succeeds.
        JSONArray backupCheck = new JSONArray(List.of("BackupServerConnectionCheck"));
        JSONArray otherCheck = new JSONArray(List.of("OtherCheck"));
        for (JSONObject payload : List.of(new JSONObject(PAYLOAD).put("exclusions", backupCheck),
                new JSONObject(PAYLOAD).put("inclusions", otherCheck))) {
            JSONObject result = runPrecheck(payload.toString());
            assertEquals("SUCCESS", result.getString("status"));
            assertEquals(0, firstResourceResult(result).getJSONArray("validationResults").length());
        }
    }

    @Test
    public void incompleteOrUnknownPayloadsFailWithTheInputError() throws Exception {
        JSONObject noTargetVersion = new JSONObject(PAYLOAD);
        noTargetVersion.remove("targetVersion");
        JSONObject noPhase = new JSONObject(PAYLOAD);
        noPhase.remove("phase");
        // A missing targetVersion, a missing phase and an unknown phase name must each produce a
        // FAILED result with the input read error.
        for (JSONObject payload : List.of(noTargetVersion, noPhase, new JSONObject(PAYLOAD).put("phase", "UNKNOWN"))) {
            assertFailure(runPrecheck(payload.toString()), "precheck.input.read.error");
        }
    }

    private static void storeSettings(String password, int port) throws Exception {
        // The port is stored as a string. The stub gets the key file path and the settings JSON
        // and must exit 0, as run checks.
        run("stubs/store-ftp-settings.sh", keyFile.toString(), new JSONObject().put("host", "127.0.0.1")
                .put("userName", USER).put("port", String.valueOf(port)).put("password", password).toString());
    }

    private static void run(String... command) throws Exception {
        // inheritIO sends the child's output to the test log, and a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static JSONObject runPrecheck(String payload) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main prints to System.out, so stdout is swapped for a buffer and restored in finally
        // even when main throws. The buffer must then hold exactly one JSON object to parse.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            HcxUpgradePrecheckApplication.main(new String[] {payload});
        } finally {
            System.setOut(stdout);
        }
        return new JSONObject(out.toString(StandardCharsets.UTF_8));
    }

    private static JSONObject firstResourceResult(JSONObject result) throws Exception {
        return result.getJSONArray("resourceResults").getJSONObject(0);
    }

    private static void assertNotification(JSONObject resourceResult, String level, String messageKey) throws Exception {
        // Only the first notification of the first validation result is checked.
        JSONObject notification = resourceResult.getJSONArray("validationResults").getJSONObject(0)
                .getJSONArray("notifications").getJSONObject(0);
        assertEquals(level, notification.getString("level"));
        assertEquals(message(messageKey), notification.getString("message"));
    }

    private static void assertFailure(JSONObject result, String messageKey) throws Exception {
        assertEquals("FAILED", result.getString("status"));
        assertEquals(message(messageKey), result.getString("message"));
    }

    private static String message(String key) {
        // Uses the JVM default locale for the expected texts.
        return ResourceBundle.getBundle("hcx-precheck-i18n").getString(key);
    }
}
