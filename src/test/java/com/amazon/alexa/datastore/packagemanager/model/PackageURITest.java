package com.amazon.alexa.datastore.packagemanager.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageURITest {

    @Test
    public void parsesAuthorityPackageIdAndResourcePath() {
        // A trailing slash changes nothing, the scheme matches in any case, and a trailing slash
        // after a resource path is dropped.
        assertParts("todolist todolist-package null", "package://todolist/todolist-package");
        assertParts("todolist todolist-package null", "package://todolist/todolist-package/");
        assertParts("amzn1.ask.skill.w1 weather a/b.json", "PACKAGE://amzn1.ask.skill.w1/weather/a/b.json");
        assertParts("a p docs/x", "package://a/p/docs/x/");
        // Building from parts joins them with slashes; a null path leaves only the authority and
        // the package id.
        assertEquals("package://a/p/docs/x.json", PackageURI.parse("a", "p", "docs/x.json").toString());
        assertEquals("package://a/p", PackageURI.parse("a", "p", null).toString());
    }

    @Test
    public void rejectsWhatIsNoPackageUri() {
        // Rejected inputs: another scheme, no package id, a space in the id, an empty path
        // segment, an empty authority, and leading whitespace.
        for (String uri : new String[] {"http://a/p/", "package://a", "package://a/", "package://a/p q/",
                "package://a/p//x", "package:///p/", "package://a/p/x//y", " package://a/p"}) {
            assertNull(uri, PackageURI.parse(uri));
        }
        // The three-part form refuses an empty authority, a blank package id and an absolute
        // resource path.
        assertNull(PackageURI.parse("", "p", "x"));
        assertNull(PackageURI.parse("a", " ", "x"));
        assertNull(PackageURI.parse("a", "p", "/etc/hosts"));
    }

    private static void assertParts(String expected, String uri) {
        PackageURI parsed = PackageURI.parse(uri);
        // The URI is the assertion message, so a failure names the input that broke.
        assertEquals(uri, expected,
                parsed.getAuthority() + " " + parsed.getPackageId() + " " + parsed.getResourcePath());
    }
}
