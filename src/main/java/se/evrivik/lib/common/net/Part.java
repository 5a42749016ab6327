package se.evrivik.lib.common.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface defining a body part used in a multi part request body.
 *
 */
public interface Part extends Closeable {

    /**
     * Returns length of part including with all meta data.
     * 
     * @return number of bytes in part
     */
    long getContentLength();

    /**
     * Outputs part into given byte stream.
     * 
     * @param dst target byte stream to write to
     * @throws IOException if data could not be written
     */
    void writeTo(OutputStream dst) throws IOException;
}
