// Stand-in for the integration platform's API: the content type of an element with simple content.
package emds.mapping.type;

import emds.util.type.SimpleType;

public interface SimpleTypeDefInterface {
    SimpleType<?> getSimpleType();
}
