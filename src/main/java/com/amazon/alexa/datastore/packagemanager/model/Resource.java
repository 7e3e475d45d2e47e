package com.amazon.alexa.datastore.packagemanager.model;

import java.io.InputStream;

/**
 * All the resources should extend the abstract Resource.
 * A Resource is any document, image or other asset stored in the device. All the resources are identified by an abstract identifier
 * called {@link PackageURI} which is supported within the client. The client can locate the resource using the abstract identifier.
 *
 * @param <T> the input stream type
 */
public abstract class Resource<T extends InputStream> {
    /**
     * The PackageURI of the resource.
     */
    private PackageURI mResourceURI;
    /**
     * The InputStream of the resource
     */
    private T mResourceInputStream;

    /**
     * Initialise the resource with the contents and the location identifier.
     *
     * @param inputStream InputStream containing the resource.
     * @param uri         PackgeURI of the resource.
     */
    public Resource(T inputStream, String uri) {
        mResourceInputStream = inputStream;
        // parse returns null for a malformed URI, and then getPath throws NullPointerException.
        mResourceURI = PackageURI.parse(uri);
    }

    /**
     * Get the content of the resource.
     *
     * @return InputStream of the resource.
     */
    public T getContentStream() {
        // The same stream instance is returned on every call, so it can be read only once unless a
        // subclass caches it.
        return mResourceInputStream;
    }

    /**
     * Get the location identifier [{@link PackageURI}] of the resource.
     *
     * @return the package URI of the resource
     */
    public PackageURI getURI() {
        return mResourceURI;
    }

    /**
     * Get the path of the resource relative to the package.
     *
     * @return the path of the resource
     */
    public String getPath() {
        return mResourceURI.getResourcePath();
    }
}
