/*
 * Reads the precheck list once, in the constructor, and hands the same list out from getCatalog.
 * readResource is also used by the inclusion and exclusion reader. It resolves an absolute
 * classpath name and binds the JSON to the type that the caller's TypeReference carries.
 */
package com.vmware.hybridity.upgrade.precheck;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.hybridity.upgrade.precheck.model.PreCheck;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Loads the precheck catalog from the classpath resource precheck-catalog.json.
 */
public class PreCheckCatalogReader {
    private final List<PreCheck> catalog;

    public PreCheckCatalogReader() throws IOException {
        // The anonymous TypeReference subclass keeps List<PreCheck> at runtime, so Jackson builds
        // PreCheck objects rather than maps.
        catalog = readResource("/precheck-catalog.json", new TypeReference<>() {
        });
    }

    public List<PreCheck> getCatalog() {
        return catalog;
    }

    static <T> T readResource(String name, TypeReference<T> type) throws IOException {
        URL resource = PreCheckCatalogReader.class.getResource(name);
        // getResource returns null for a missing resource, so this throws a FileNotFoundException
        // that names the resource.
        if (resource == null) {
            throw new FileNotFoundException("Classpath resource " + name + " not found");
        }
        return new ObjectMapper().readValue(resource, type);
    }
}
