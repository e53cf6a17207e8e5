/*
 * Checks that the configured backup server can be reached over SFTP and records a validation
 * result for the resource. The FTP settings are fetched by running a script, then decrypted and
 * used to open an SSH session followed by an SFTP channel. The session held in the sshClient field
 * is closed in a finally block whatever the outcome. A missing configuration gives a warning and
 * success gives an info notification. Each caught connection failure type maps to its own error
 * key, and all of them share one impact key. Exceptions outside those types, such as JSON or
 * number parsing errors, leave validate without adding a result.
 */
package com.vmware.hybridity.upgrade.precheck.impl;

import com.sshtools.client.SshClient;
import com.sshtools.client.sftp.SftpClient;
import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshException;
import com.vmware.hybridity.upgrade.precheck.ScriptExecutor;
import com.vmware.hybridity.upgrade.precheck.model.HcxResource;
import com.vmware.hybridity.upgrade.precheck.model.PreCheck;
import com.vmware.hybridity.upgrade.precheck.model.PreCheckPayload;
import com.vmware.hybridity.upgrade.precheck.model.result.Notification;
import com.vmware.hybridity.upgrade.precheck.model.result.ResourceResult;
import com.vmware.hybridity.upgrade.precheck.model.result.ValidationResult;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupServerConnectionCheck implements PreCheckValidator {

    /**
     * Set by getSFTPClient and read by disconnect; this field is how the finally block in
     * verifyFtpConnection reaches the session opened deeper in the call.
     */
    private SshClient sshClient = null;
    private final static Logger logger = LoggerFactory.getLogger(BackupServerConnectionCheck.class);
    private static final String[] args = {"precheck_ftpSettings"};

    @Override
    public void validate(PreCheckPayload payload, PreCheck preCheck, HcxResource resource,
                        ResourceResult resourceResult) throws Exception {

        Notification notification = null;
        ValidationResult.Builder builder =
                new ValidationResult.Builder().withPrecheck(preCheck);
        JSONObject ftpDetails = null;

        try {

            ftpDetails = ScriptExecutor.executeScriptFile("executeSqlFile", args);
            // An absent result, a missing ftp_settings entry, or settings without config all count
            // as no backup server configured. That case is reported as a warning with an end time
            // and ends the check without trying to connect.
            if (ftpDetails == null || !ftpDetails.has("ftp_settings") ||
                    !ftpDetails.optJSONObject("ftp_settings").has("config")) {
                notification =
                        ResultUtils.getWarningNotification("precheck.backup.server.not.configured.warning", null,
                                "precheck.backup.server.not.configured.remedy",
                                "precheck.backup.server.reachability.impact");
                builder = builder.addNotifications(notification).withEndTime(System.currentTimeMillis());
                resourceResult.addValidationResult(builder.build());
                return;
            }
            JSONObject result = ftpDetails.optJSONObject("ftp_settings");
            JSONObject decryptedResult = null;
            
            // The guard above already ensured config is present, so on this path decrypt always
            // runs and decryptedResult takes its return value.
            if (result.has("config")) {
                decryptedResult = PrecheckUtils.decrypt(result);
            }

            // Only the nested config object carries host, userName, port and credentials; any
            // exception from the connection attempt skips the success notification below.
            verifyFtpConnection(decryptedResult.optJSONObject("config"));
            notification = ResultUtils.getInfoNotification("precheck.backup.server.reachability.success");
            builder = builder.addNotifications(notification).withEndTime(System.currentTimeMillis());
            resourceResult.addValidationResult(builder.build());
            logger.info("Backup server connection check passed");
            return;
        } catch (ConnectException | UnresolvedAddressException e) {
            logger.error("Backup server connection check failed", e);
            notification = ResultUtils.getErrorNotification("precheck.backup.server.network.error", null,
                    "precheck.backup.server.network.remedy",
                    "precheck.backup.server.reachability.impact");
        } catch (IOException e) {
            logger.error("Backup server connection check failed", e);
            notification = ResultUtils.getErrorNotification("precheck.backup.server.user.authentication.error", null,
                    "precheck.backup.server.user.authentication.remedy", "precheck.backup.server.reachability.impact");
        } catch (SshException e) {
            logger.error("Backup server connection check failed", e);
            notification = ResultUtils.getErrorNotification("precheck.backup.server.reachability.error", null,
                    "precheck.backup.server.reachability.remedy", "precheck.backup.server.reachability.impact");
        } catch (PermissionDeniedException e) {
            logger.error("Backup server connection check failed", e);
            notification = ResultUtils.getErrorNotification("precheck.backup.server.permission.error", null,
                    "precheck.backup.server.permission.remedy", "precheck.backup.server.reachability.impact");
        }
        // Shared tail for the four caught failure types: each adds exactly one error notification
        // and one validation result.
        builder = builder.addNotifications(notification).withEndTime(System.currentTimeMillis());
        resourceResult.addValidationResult(builder.build());
    }

    /**
     * Method that performs testing of FTP connection.
     * It invokes the connect method and close it.
     *
     * @throws IOException
     */
    private void verifyFtpConnection(JSONObject ftpDetails) throws ConnectException, UnresolvedAddressException, IOException, SshException, PermissionDeniedException, JSONException {
        // The SFTP client returned here is discarded; opening the channel without an exception is
        // the whole test.
        try {
            logger.info("Verifying the SFTP connection.");
            getSFTPClient(ftpDetails);
            logger.info("Successfully verified the SFTP connection.");
        } finally {
            disconnect();
        }
    }

    /**
     * returns a SFTPClient for further file operations
     *
     * @return SFTPClient
     * @throws IOException
     */
    private SftpClient getSFTPClient(JSONObject ftpDetails) throws ConnectException, UnresolvedAddressException, IOException, SshException, PermissionDeniedException, JSONException {
        SftpClient ftpClient;
        // getString throws JSONException for a missing host, userName or port. Port is stored as
        // text, so "22" parses to 22, while a non-numeric value throws NumberFormatException.
        String ftpServer = ftpDetails.getString("host");
        String userName = ftpDetails.getString("userName");
        int port = Integer.parseInt(ftpDetails.getString("port"));
        String password = ftpDetails.optString("password");
        // An absent isPasswordLessAuthentication counts as false, so the password constructor is
        // used; only an explicit true skips the password.
        boolean isPasswordLessAuth = ftpDetails.optBoolean("isPasswordLessAuthentication", false);

        try {
            if (isPasswordLessAuth) {
                // The catch blocks below sort failures from this constructor call by type; the
                // passwordless form supplies only the user name.
                sshClient = new SshClient(ftpServer, port, userName);
            } else {
                sshClient = new SshClient(ftpServer, port, userName, password.toCharArray());
            }

            // The following calls drop the named algorithms from the client context's supported
            // lists: ciphers, public keys, key exchanges and MACs. Ciphers and MACs have separate
            // client-to-server and server-to-client lists, and the same names are removed from
            // both. Each remaining list except key exchanges is logged at debug level so the
            // resulting set can be checked.
            sshClient.getContext().supportedCiphersCS().remove("chacha20-poly1305@openssh.com");
            logger.debug("supportedCiphersCS : " + sshClient.getContext().supportedCiphersCS().list());

            sshClient.getContext().supportedCiphersSC().remove("chacha20-poly1305@openssh.com");
            logger.debug("supportedCiphersSC :" + sshClient.getContext().supportedCiphersSC().list());

            sshClient.getContext().supportedPublicKeys().remove("ssh-ed25519");
            sshClient.getContext().supportedPublicKeys().remove("ssh-rsa");
            sshClient.getContext().supportedPublicKeys().remove("ssh-rsa-cert-v01@openssh.com");
            logger.debug("supportedPublicKeys : " + sshClient.getContext().supportedPublicKeys().list());

            sshClient.getContext().supportedKeyExchanges().remove("curve25519-sha256");
            sshClient.getContext().supportedKeyExchanges().remove("diffie-hellman-group17-sha512");
            sshClient.getContext().supportedKeyExchanges().remove("diffie-hellman-group15-sha512");
            sshClient.getContext().supportedKeyExchanges().remove("rsa2048-sha256");
            sshClient.getContext().supportedKeyExchanges().remove("diffie-hellman-group14-sha1");

            sshClient.getContext().supportedMacsCS().remove("hmac-sha2-512-96");
            sshClient.getContext().supportedMacsCS().remove("hmac-sha256@ssh.com");
            sshClient.getContext().supportedMacsCS().remove("hmac-sha2-256-96");
            sshClient.getContext().supportedMacsCS().remove("hmac-sha1-etm@openssh.com");
            sshClient.getContext().supportedMacsCS().remove("hmac-sha1");
            sshClient.getContext().supportedMacsCS().remove("hmac-sha1-96");

            logger.debug("supportedMacsCS : " + sshClient.getContext().supportedMacsCS().list());

            sshClient.getContext().supportedMacsSC().remove("hmac-sha2-512-96");
            sshClient.getContext().supportedMacsSC().remove("hmac-sha256@ssh.com");
            sshClient.getContext().supportedMacsSC().remove("hmac-sha2-256-96");
            sshClient.getContext().supportedMacsSC().remove("hmac-sha1-etm@openssh.com");
            sshClient.getContext().supportedMacsSC().remove("hmac-sha1");
            sshClient.getContext().supportedMacsSC().remove("hmac-sha1-96");

            logger.debug("supportedMacsSC : " + sshClient.getContext().supportedMacsSC().list());

        } catch (ConnectException | UnresolvedAddressException e) {
            String message = String.format("Unable to connect to server %s on port %d. \n" +
                    "This might be due to invalid server address or due to an issue \n" +
                    "with ssh client on the remote server", ftpServer, port);
            logger.error(message, e);
            throw e;

        } catch (IOException e) {
            String message = String.format("User Authentication failed or error occurred while connecting to server %s", ftpServer);
            logger.error(message, e);
            throw e;
        } catch (Exception e) {
            String message = String.format("Error occurred while connecting to server %s", ftpServer);
            logger.error(message, e);
            throw e;
        }

        try {
            // Opening the SFTP channel on the session is a separate step, so its failures (SFTP
            // unavailable or missing permissions) are reported apart from connection failures.
            ftpClient = new SftpClient(sshClient);

        } catch (SshException e) {
            String message = String.format("Error in setting up SFTP connection on remote server %s. This might be due to SFTP not enabled on remote server or failure in key exchange ", ftpServer);
            logger.error(message, e);
            throw e;
        } catch (PermissionDeniedException e) {
            String message = "SFTP Permission denied error. User lacks permission to access files on SFTP server";
            logger.error(message, e);
            throw e;
        } catch (Exception e) {
            String message = "500 Internal Server Error. Please try again.";
            logger.error(message, e);
            throw e;
        }
        return ftpClient;
    }


    /**
     * Close errors are logged and swallowed, so a failure here cannot replace an exception already
     * propagating through the finally block in verifyFtpConnection.
     */
    private void disconnect() {
        try {
            if (sshClient != null) {
                sshClient.close();
            }
        } catch (Exception e) {
            logger.error("Exception occurred while disconnecting from FTP server.", e);
        }
    }
}
