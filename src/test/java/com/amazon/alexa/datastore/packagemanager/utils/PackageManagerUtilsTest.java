/*
 * Checks the folder paths, namespaces and client ids that PackageManagerUtils derives from a
 * package URI or a client id, and which Manifest type parseManifest picks from the JSON type
 * field.
 */
package com.amazon.alexa.datastore.packagemanager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.alexa.datastore.packagemanager.dto.Manifest;
import com.amazon.alexa.datastore.packagemanager.model.PackageURI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerUtilsTest {

    @Test
    public void foldersNamespacesAndClientIdsFollowTheAuthority() {
        PackageURI speechlet = PackageURI.parse("package://todolist/todolist-package/x.json");
        PackageURI skill = PackageURI.parse("package://amzn1.ask.skill.w1/weather");
        // The root folder is the given base, then filestore/packages, the authority and the
        // package id, ending in a slash.
        assertEquals("/data/filestore/packages/todolist/todolist-package/",
                PackageManagerUtils.getPackageRootDirectory("/data", speechlet));
        assertEquals("Package_todolist_todolist-package",
                PackageManagerUtils.getPkgManagerNamespace(speechlet, Manifest.ManifestType.PACKAGE));
        assertEquals("Widget_SPEECHLET_todolist_todolist-package",
                PackageManagerUtils.getPkgManagerNamespace(speechlet, Manifest.ManifestType.WIDGET));
        assertEquals("Widget_SKILL_amzn1.ask.skill.w1_weather",
                PackageManagerUtils.getPkgManagerNamespace(skill, Manifest.ManifestType.WIDGET));
        // getClientIdFromAuthority prefixes SKILL_. Extraction strips a SKILL_ or SPEECHLET_
        // prefix and leaves other ids such as other_todolist unchanged.
        assertEquals("SKILL_amzn1.ask.skill.w1", PackageManagerUtils.getClientIdFromAuthority("amzn1.ask.skill.w1"));
        assertEquals("amzn1.ask.skill.w1", PackageManagerUtils.extractSkillIdFromClientId("SKILL_amzn1.ask.skill.w1"));
        assertEquals("todolist", PackageManagerUtils.extractSkillIdFromClientId("SPEECHLET_todolist"));
        assertEquals("other_todolist", PackageManagerUtils.extractSkillIdFromClientId("other_todolist"));
    }

    @Test
    public void manifestClassFollowsItsExactType() throws Exception {
        // A type of APL_PACKAGE gives the PACKAGE type and WIDGET gives WIDGET; the version is
        // read back through fetchPackageVersion.
        assertEquals(Manifest.ManifestType.PACKAGE + " 1.0.2", describe(PackageManagerUtils.parseManifest(
                "{\"type\":\"APL_PACKAGE\",\"version\":\"1.0.2\",\"extensions\":{\"granted\":[]}}")));
        assertEquals(Manifest.ManifestType.WIDGET + " 2.1", describe(PackageManagerUtils.parseManifest(
                "{\"type\":\"WIDGET\",\"version\":\"2.1\",\"package\":{\"id\":\"w\"}}")));
        // An unknown type and JSON that does not parse both give null instead of an exception.
        assertNull(PackageManagerUtils.parseManifest("{\"type\":\"FOO\"}"));
        assertNull(PackageManagerUtils.parseManifest("{\"type\""));

    }

    private static String describe(Manifest manifest) {
        return manifest.getManifestType() + " " + manifest.fetchPackageVersion();
    }
}
