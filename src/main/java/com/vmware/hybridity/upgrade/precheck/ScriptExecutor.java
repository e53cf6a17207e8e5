package com.vmware.hybridity.upgrade.precheck;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Runs the shell scripts in the folder that the system property precheck.scripts.dir names
 * (default scripts) and parses what they print as JSON.
 */
public final class ScriptExecutor {
    /**
     * Returns null when the script prints nothing; a non-zero exit throws an IllegalStateException.
     */
    public static JSONObject executeScriptFile(String name, String[] args)
            throws IOException, InterruptedException, JSONException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("precheck.scripts.dir", "scripts"), name + ".sh").toString());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IllegalStateException("Script " + name + " exited with code " + exitCode);
        }
        return output.isEmpty() ? null : new JSONObject(output);
    }
}
