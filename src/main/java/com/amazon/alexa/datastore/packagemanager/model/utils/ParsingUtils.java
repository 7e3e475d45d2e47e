package com.amazon.alexa.datastore.packagemanager.model.utils;

import com.amazon.alexa.datastore.packagemanager.model.Manifest;
import com.amazon.alexa.datastore.packagemanager.model.PackageManifest;
import com.amazon.alexa.datastore.packagemanager.model.PackageType;
import com.amazon.alexa.datastore.packagemanager.model.WidgetManifest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Parsing helpers for the package model.
 */
public final class ParsingUtils {

    /**
     * A single mapper is shared by all calls. Jackson's ObjectMapper may be used from several
     * threads once it is configured, and it is never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ParsingUtils() {
    }

    /**
     * Parses a manifest into the class named by its "type" field (matched ignoring case).
     *
     * @return the manifest, or null when "type" is missing or names no known package type
     * @throws IOException when the text is not valid JSON for that class
     */
    public static Manifest parseManifestString(final String manifestString) throws IOException {
        // The text is parsed twice: first as a tree to read "type", then again into the class that
        // "type" selects.
        JsonNode type = MAPPER.readTree(manifestString).get("type");
        // asText gives the text form of any node, so a numeric type such as 1 is looked up as "1".
        PackageType packageType = PackageType.fromPackageTypeString(type == null ? null : type.asText());
        if (packageType == PackageType.WIDGET) {
            return MAPPER.readValue(manifestString, WidgetManifest.class);
        } else if (packageType == PackageType.APL_PACKAGE) {
            return MAPPER.readValue(manifestString, PackageManifest.class);
        }
        return null;
    }
}
