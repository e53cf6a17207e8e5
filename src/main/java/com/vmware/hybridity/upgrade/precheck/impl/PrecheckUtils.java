package com.vmware.hybridity.upgrade.precheck.impl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jettison.json.JSONObject;

/**
 * Decrypts the stored backup server settings with the AES key in the file that the system property
 * precheck.key.file names.
 */
public final class PrecheckUtils {
    /**
     * Replaces the Base64 of the encrypted config JSON in the settings by the decrypted JSON object.
     */
    public static JSONObject decrypt(JSONObject ftpSettings) throws Exception {
        String hexKey = Files.readString(Path.of(System.getProperty("precheck.key.file"))).trim();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(hexKey), "AES"));
        byte[] config = cipher.doFinal(Base64.getDecoder().decode(ftpSettings.getString("config")));
        return ftpSettings.put("config", new JSONObject(new String(config, StandardCharsets.UTF_8)));
    }
}
