// Stand-in for the integration platform's API: how often an element may occur.
package emds.mapping.type;

public enum Cardinality {
    REQUIRED(false, false), OPTIONAL(true, false), MULTIPLE(false, true), ANY(true, true);

    private final boolean optional;
    private final boolean multiple;

    Cardinality(boolean optional, boolean multiple) {
        this.optional = optional;
        this.multiple = multiple;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isMultiple() {
        return multiple;
    }

    @Override
    public String toString() {
        return name().toLowerCase() + " (" + (optional ? "0" : "1") + ".." + (multiple ? "*" : "1") + ")";
    }
}
