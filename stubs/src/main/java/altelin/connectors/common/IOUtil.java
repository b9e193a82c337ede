// Stand-in for the connector framework's API, which no registry serves: only the members this
// project calls.
package altelin.connectors.common;

import altelin.connectors.framework.common.exceptions.ConnectorException;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.common.io.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Reads a resource named relative to the class, as UTF-8.
     */
    public static String getResourceAsString(Class<?> clazz, String name) throws IOException {
        return Resources.toString(Resources.getResource(clazz, name), StandardCharsets.UTF_8);
    }

    public static byte[] readInputStreamBytes(InputStream in, boolean close) throws IOException {
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            if (close) {
                in.close();
            }
        }
    }

    public static String readerToString(Reader reader) {
        try {
            return CharStreams.toString(reader);
        } catch (IOException e) {
            throw ConnectorException.wrap(e);
        }
    }
}
