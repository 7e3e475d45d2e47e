package com.amazon.alexa.datastore.packagemanager.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.amazon.alexa.datastore.packagemanager.model.Manifest;
import com.amazon.alexa.datastore.packagemanager.model.PackageManifest;

import org.junit.Test;

import java.io.IOException;

public class ParsingUtilsTest {

    @Test
    public void manifestClassFollowsItsTypeIgnoringCase() throws Exception {
        Manifest apl = ParsingUtils.parseManifestString("{\"type\":\"apl_package\",\"version\":\"1.0.2\","
                + "\"presentationDefinitions\":[{\"widgetId\":\"p\",\"url\":\"main.json\"}],\"unknown\":1}");
        assertEquals("APL_PACKAGE 1.0.2 main.json", apl.getPackageType() + " " + apl.getVersion() + " "
                + ((PackageManifest) apl).getPresentationDefinitions().get(0).getUrl());
        Manifest widget = ParsingUtils.parseManifestString("{\"type\":\"Widget\",\"version\":\"2.1\"}");
        assertEquals("WIDGET 2.1", widget.getPackageType() + " " + widget.getVersion());
        assertNull(ParsingUtils.parseManifestString("{\"version\":\"1\"}"));
        assertNull(ParsingUtils.parseManifestString("{\"type\":\"APL\"}"));
        try {
            ParsingUtils.parseManifestString("{\"type\":");
            fail();
        } catch (IOException expected) {
            // not JSON
        }
    }
}
