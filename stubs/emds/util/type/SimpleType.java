// Stand-in for the integration platform's API: an XML Schema simple type with its Java value type.
package emds.util.type;

import java.util.function.Function;

public final class SimpleType<T> {
    private final String name;
    private final Function<String, T> parser;

    SimpleType(String name, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    /** The type's local name in the XML Schema namespace, e.g. "date". */
    public String getName() {
        return name;
    }

    /** The value of a lexical form; every type but string collapses the white space first. */
    public T parse(String text) {
        return parser.apply(SimpleTypes.STRING == this ? text : text.trim());
    }
}
