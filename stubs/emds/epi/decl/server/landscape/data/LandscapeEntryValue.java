// Stand-in for the integration platform's API: one named property of an environment entry.
package emds.epi.decl.server.landscape.data;

import java.io.Serializable;

public class LandscapeEntryValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String value;
    private String description;
    private int position;
    private boolean secret;

    public LandscapeEntryValue(String name, String value, String description, int position, boolean secret) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.position = position;
        this.secret = secret;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return position + ". " + name + " = " + (secret ? "***" : value) + " (" + description + ")";
    }
}
