// Stand-in for the metrics client library's ChildProfileVerifier (not served by any registry).
package com.amazon.minerva.client.thirdparty.compliance;

/** Tells the metrics client whether the current profile belongs to a child. */
public interface ChildProfileVerifier {
    boolean isChildProfile() throws Exception;
}
