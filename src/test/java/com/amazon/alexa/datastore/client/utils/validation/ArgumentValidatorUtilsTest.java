/*
 * Checks the argument rules for region, namespace and key names at their length limits and with
 * null, empty, reserved and disallowed input.
 */
package com.amazon.alexa.datastore.client.utils.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.regex.Pattern;

public class ArgumentValidatorUtilsTest {

    /**
     * A char array starts as NUL characters, so replacing '\0' gives a string of exactly that many
     * 'a's; for example, repeat(3) is "aaa".
     */
    private static String repeat(int times) {
        return new String(new char[times]).replace('\0', 'a');
    }

    @Test
    public void regionIsShortAndNeitherReservedNorAKeyword() {
        assertTrue(ArgumentValidatorUtils.validateRegion("Home"));
        // 127 characters pass and 128 fail, so the region limit lies just below 128.
        assertTrue(ArgumentValidatorUtils.validateRegion(repeat(127)));
        assertFalse(ArgumentValidatorUtils.validateRegion(repeat(128)));
        assertFalse(ArgumentValidatorUtils.validateRegion(null));
        assertFalse(ArgumentValidatorUtils.validateRegion(""));
        // Reserved names and keywords fail, including the capitalised "Table".
        assertFalse(ArgumentValidatorUtils.validateRegion("InternalStorage"));
        assertFalse(ArgumentValidatorUtils.validateRegion("select"));
        assertFalse(ArgumentValidatorUtils.validateRegion("Table"));
    }

    @Test
    public void namespaceMatchesItsPatternUnder512CharsAndIsNoKeyword() {
        // The namespace pattern comes from the caller; this one allows letters only, so "lights2"
        // fails.
        final Pattern letters = Pattern.compile("[a-zA-Z]*");
        assertTrue(ArgumentValidatorUtils.validateNamespace("lights", letters));
        assertTrue(ArgumentValidatorUtils.validateNamespace(repeat(511), letters));
        assertFalse(ArgumentValidatorUtils.validateNamespace(repeat(512), letters));
        assertFalse(ArgumentValidatorUtils.validateNamespace("lights2", letters));
        assertFalse(ArgumentValidatorUtils.validateNamespace(null, letters));
        // "[a-zA-Z]*" matches "", yet the empty namespace fails, so emptiness is rejected apart
        // from the pattern.
        assertFalse(ArgumentValidatorUtils.validateNamespace("", letters));
        // "Index" fails even though it matches the pattern.
        assertFalse(ArgumentValidatorUtils.validateNamespace("Index", letters));
    }

    @Test
    public void keyHasOnlyAllowedCharactersUpTo511() {
        assertTrue(ArgumentValidatorUtils.validateKey("a-Z_0.9:x"));
        // Keys are not checked against keywords: "select" passes here but fails as a region.
        assertTrue(ArgumentValidatorUtils.validateKey("select"));
        assertTrue(ArgumentValidatorUtils.validateKey(repeat(511)));
        assertFalse(ArgumentValidatorUtils.validateKey(repeat(512)));
        // A space and a slash are outside the allowed characters, while '-', '_', '.' and ':' are
        // allowed.
        assertFalse(ArgumentValidatorUtils.validateKey("bad key"));
        assertFalse(ArgumentValidatorUtils.validateKey("a/b"));
        assertFalse(ArgumentValidatorUtils.validateKey(null));
        assertFalse(ArgumentValidatorUtils.validateKey(""));
    }
}
