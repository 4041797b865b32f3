// Stand-in for the integration platform's API: an xs:base64Binary value.
package emds.util;

import java.util.Base64;

public class Base64Binary {
    private final byte[] content;

    public Base64Binary(byte[] content) {
        this.content = content;
    }

    public byte[] getContentBytes() {
        return content;
    }

    /** The lexical form, the Base64 text of the bytes. */
    @Override
    public String toString() {
        return Base64.getEncoder().encodeToString(content);
    }
}
