package com.vmware.hybridity.upgrade.precheck;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Reads the ids of the prechecks to include and exclude from the classpath resource
 * precheck-inclusion-exclusion.json, under the keys inclusions and exclusions.
 */
public class PreCheckInclusionExclusionReader {

    public Map<String, List<String>> getPreCheckInclusionExclusions() throws IOException {
        return PreCheckCatalogReader.readResource("/precheck-inclusion-exclusion.json", new TypeReference<>() {
        });
    }
}
