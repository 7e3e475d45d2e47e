package com.amazon.alexa.datastore.packagemanager.model;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a document.
 * <p>
 * If the content steam is required in multiple places, client should not call {@link Document#getContentStream()} multiple times.
 * Content stream is closed once it is read. Use string version of {@link Document#getContentAsString()} if needed in multiple
 * places.
 *
 */
public class Document extends Resource<InputStream> {
    /**
     * The document content in String format
     */
    private String mContentString;

    /**
     * Initialise the Document with the content stream and the location URI of the document.
     *
     * @param inputStream InputStream of the document.
     * @param uri         PackageURI of the document.
     */
    public Document(InputStream inputStream, String uri) {
        super(inputStream, uri);
    }

    /**
     * Provide open stream reader for the document input stream. The default charset is UTF-8
     *
     * @return returns InputStreamReader of the document.
     */
    public synchronized InputStreamReader getContentStreamReader() {
        return getContentStreamReader(StandardCharsets.UTF_8);
    }

    /**
     * Provide open stream reader for the document input stream with given character set.
     *
     * @param charset the charset of the content.
     * @return returns InputStreamReader of the document.
     */
    public synchronized InputStreamReader getContentStreamReader(Charset charset) {
        // The charset applies only to decoding this reader; getContentAsString always decodes as
        // UTF-8.
        return new InputStreamReader(getContentStream(), charset);
    }

    /**
     * Provide string representation of the content of the document.
     *
     * @return Document string
     * @throws IOException the io exception
     */
    public synchronized String getContentAsString() throws IOException {
        // The stream is read only once. After the first call the cached string is returned, and
        // later reads come from that string.
        if (mContentString == null) {
            // Both readers are closed here, which also closes the underlying resource stream; the
            // content stays reachable only through the cache.
            try (InputStreamReader inputStreamReader = getContentStreamReader();
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {

                List<String> lines = new ArrayList<>();
                String line;

                // readLine removes the line terminators. For example, "a\r\nb\n" becomes the lines
                // "a" and "b", which are joined as "a" + lineSeparator + "b". The trailing newline
                // is lost and the line endings are normalized to the platform's.
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }

                // An empty stream gives an empty list and so an empty string, which is then
                // cached.
                final String newLine = System.lineSeparator();
                mContentString = StringUtils.join(lines.iterator(), newLine);
            }
        }
        return mContentString;
    }

    /**
     * Get the content stream of the document.
     * This method returns the content in String format, if it already fetched by calling {@link Document#getContentAsString}.
     * Otherwise, the open InputStream of the resource will be returned.
     *
     * @return returns InputStream of the document.
     */
    @Override
    public synchronized InputStream getContentStream() {
        // Once the content is cached, every call returns a fresh UTF-8 stream over the string, so
        // repeated reads work. Before that, every call returns the same single-use stream.
        if (mContentString != null) {
            return new ByteArrayInputStream(mContentString.getBytes(StandardCharsets.UTF_8));
        } else {
            return super.getContentStream();
        }
    }
}
