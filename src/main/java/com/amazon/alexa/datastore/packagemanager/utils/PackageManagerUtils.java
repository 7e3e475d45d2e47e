package com.amazon.alexa.datastore.packagemanager.utils;

import static com.amazon.alexa.datastore.packagemanager.utils.PackageManagerConstants.NAMESPACE_PREFIX;
import static com.amazon.alexa.datastore.packagemanager.utils.PackageManagerConstants.NAMESPACE_PREFIX_NEW;
import static com.amazon.alexa.datastore.packagemanager.utils.PackageManagerConstants.NAMESPACE_SEPARATOR;

import android.util.Log;

import com.amazon.alexa.datastore.packagemanager.dto.DirectivePayload;
import com.amazon.alexa.datastore.packagemanager.dto.InstallPackageDirectivePayload;
import com.amazon.alexa.datastore.packagemanager.dto.Manifest;
import com.amazon.alexa.datastore.packagemanager.dto.PackageManagerDirective;
import com.amazon.alexa.datastore.packagemanager.dto.RemovePackageDirectivePayload;
import com.amazon.alexa.datastore.packagemanager.model.PackageManifest;
import com.amazon.alexa.datastore.packagemanager.model.PackageURI;
import com.amazon.alexa.datastore.packagemanager.model.WidgetManifest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Package Manager Utils class for common functionalities.
 *
 */
public class PackageManagerUtils {

    private static final String TAG = PackageManagerUtils.class.getName();

    public static final String ROOT_PACKAGES_DIRECTORY =
            "filestore/packages";

    private static final String CLIENT_ID_PREFIX_FOR_SKILLS = "SKILL_";

    private static final String CLIENT_ID_PREFIX_FOR_SPEECHLETS = "SPEECHLET_";

    private static final String WIDGET_TYPE = "WIDGET";

    private static final String APL_PACKAGE_TYPE = "APL_PACKAGE";

    /**
     * Manifest Field Type
     */
    private static final String MANIFEST_TYPE_FIELD = "type";

    private static final String SKILL_ID_PREFIX = "amzn1";

    /**
     * Timeout in seconds for latch await.
     */
    private static final long TIMEOUT_IN_SEC = 5L;

    /**
     * Regex to distinguish skill ids from client ids
     */
    private static final Pattern SKILL_CLIENT_ID_FORMAT = Pattern.compile("(" + CLIENT_ID_PREFIX_FOR_SKILLS + "|"
            + CLIENT_ID_PREFIX_FOR_SPEECHLETS + ")(.*)");

    /**
     * Extract the Skill Id from the client id
     * @param clientId
     * @return
     */
    public static String extractSkillIdFromClientId(String clientId){
        // Throws on a null clientId; matches() must cover the whole string, so the prefix has to
        // come first.
        Matcher matcher = SKILL_CLIENT_ID_FORMAT.matcher(clientId);
        if(matcher.matches()){
            // Group 2 is everything after the prefix, e.g. "SKILL_abc" gives "abc".
            return matcher.group(2); // get the skillId
        }

        // Ids with neither prefix come back unchanged.
        return clientId;
    }

    /**
     * Return the root directory for a packageId.
     * @param filesDir the File Directory path which gives the app specific directory
     * @param packageUri the Package Uri
     * @return root directory for the packageId. e.g. filesDir/filestore/packages/authority/packageId/
     */

    public static String getPackageRootDirectory(final String filesDir, PackageURI packageUri) {
        return getPackageRootDirectory(filesDir, packageUri.getAuthority(), packageUri.getPackageId());
    }

    /**
     * Return the root directory for a package.
     * @param filesDir the File Directory path which gives the app specific directory
     * @param authority
     * @param packageId
     * @return root directory for the packageId. e.g. filesDir/filestore/packages/authority/packageId/
     */
    public static String getPackageRootDirectory(final String filesDir, final String authority, final String packageId) {
        // Ends with a separator, e.g. "/data/files/filestore/packages/auth/pkg/".
        return filesDir +
                File.separator +
                ROOT_PACKAGES_DIRECTORY +
                File.separator +
                authority +
                File.separator +
                packageId +
                File.separator;
    }

    public static String getClientIdFromAuthority(final String authority) {
        // Only authorities starting with "amzn1" become SKILL_ client ids; all others become
        // SPEECHLET_, including an empty one.
        if (authority.startsWith(SKILL_ID_PREFIX)) {
            // authority is a skill Id
            return String.format("%s%s", CLIENT_ID_PREFIX_FOR_SKILLS, authority);
        } else {
            // any other authority is treated as a speechlet
            return String.format("%s%s", CLIENT_ID_PREFIX_FOR_SPEECHLETS, authority);
        }
    }

    /**
     * Returns the package manager namespace for the given package URI and manifest type
     */

    public static String getPkgManagerNamespace(final PackageURI packageURI, final Manifest.ManifestType type) {
        final String authority = packageURI.getAuthority();
        final String packageId = packageURI.getPackageId();
        // Throws on a null type; any type other than PACKAGE or WIDGET gives null.
        switch (type) {
            case PACKAGE:
                return getPkgManagerNamespaceForPackage(authority, packageId);
            case WIDGET:
                return getPkgManagerNamespaceForWidget(authority, packageId);
            default:
                return null;
        }
    }

    /**
     * returns package manager namespace for the package identified by the given authority and packageId
     */
    public static String getPkgManagerNamespaceForPackage(final String authority, final String packageId) {
        return NAMESPACE_PREFIX_NEW.concat(NAMESPACE_SEPARATOR)
                .concat(authority)
                .concat(NAMESPACE_SEPARATOR)
                .concat(packageId);
    }

    /**
     * returns package manager namespace for the widget identified by the given authority and packageId
     */
    public static String getPkgManagerNamespaceForWidget(final String authority, final String packageId) {
        // Widget namespaces use the client id, not the raw authority, e.g.
        // "Widget_SKILL_amzn1.x_pkg".
        return NAMESPACE_PREFIX.concat(NAMESPACE_SEPARATOR)
                .concat(getClientIdFromAuthority(authority))
                .concat(NAMESPACE_SEPARATOR)
                .concat(packageId);
    }

    /**
     * Parses a JSON string and returns the corresponding
     * PackageManifest or WidgetManifest
     */

    public static Manifest parseManifest(final String manifestString) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Parsed once as a tree to read "type", then again as the concrete class; the first
            // mapper serves the second read.
            ObjectNode dataNode = new ObjectMapper()
                    .readValue(manifestString, ObjectNode.class);
            // Input such as "null" yields a null node rather than an exception.
            if (dataNode == null) {
                return null;
            }
            // A missing or non-text "type" field gives a null type, which matches neither type
            // below, so null is returned.
            String type = dataNode.path(MANIFEST_TYPE_FIELD).textValue();
            if (WIDGET_TYPE.equals(type)) {
                return objectMapper.readValue(manifestString, WidgetManifest.class);
            } else if (APL_PACKAGE_TYPE.equals(type)) {
                return objectMapper
                        .readValue(manifestString, PackageManifest.class);
            }

        } catch(JsonProcessingException e) {
            // Malformed JSON and mapping errors are logged and turned into null rather than
            // thrown.
            Log.e(TAG, "Unable to parse given JSON to Package or Widget Manifest", e);
            return null;
        }

        return null;
    }

    /**
     * Parses a JSON string and turns it into a DirectivePayload
     * Throws a JsonProcessingException if something goes wrong
     */

    public static DirectivePayload parse(final PackageManagerDirective type, final String rawPayload)
            throws JsonProcessingException {

        ObjectMapper objectMapper = new ObjectMapper();
        // REPORT_STATE has no payload class and gives null, like any other directive.
        switch (type) {
            case INSTALL_PACKAGE:
                return objectMapper.readValue(rawPayload, InstallPackageDirectivePayload.class);
            case REMOVE_PACKAGE:
                return objectMapper.readValue(rawPayload, RemovePackageDirectivePayload.class);
            case REPORT_STATE:
                return null;
            default:
                return null;
        }
    }

    /**
     * Blocks on the latch until it is released or the timeout expires
     * @param latch
     */
    public static void handleLatch(CountDownLatch latch, String caller) {
        try {
            // Waits at most 5 seconds; a timeout is only logged, so callers carry on either way.
            if(!latch.await(TIMEOUT_IN_SEC, TimeUnit.SECONDS)) {
                String errorMsg = String.format("Connection timed out while performing operation: %s", caller);
                Log.e(TAG, errorMsg);
            } else {
                Log.d(TAG, String.format("Released latch for operation: %s", caller));
            }
        } catch (InterruptedException e) {
            // The interrupt is logged and the thread's interrupt flag is restored for its owner.
            Log.e(TAG, String.format("Error in handling latch while performing operation: %s", caller), e);
            Thread.currentThread().interrupt();
        }
    }
}
