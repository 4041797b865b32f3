// Stand-in for the integration platform's API: writes scenario references to streams and reads them back.
package emds.util;

import emds.epi.decl.modell.Reference;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {
    private StreamHelper() {
    }

    /** Writes a flag byte (0 for none, 1 for a reference) and then the element id as 8 bytes. */
    public static void writeReference(OutputStream out, Reference<?> reference) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeBoolean(reference != null);
        if (reference != null) {
            data.writeLong(reference.getId());
        }
        data.flush();
    }

    /** Reads what writeReference wrote, as a reference of the given type, or null for none. */
    public static <T> Reference<T> readReference(InputStream in, Class<T> type) throws IOException {
        DataInputStream data = new DataInputStream(in);
        return data.readBoolean() ? new Reference<T>(type, data.readLong()) : null;
    }
}
