// Stand-in for the integration platform's API: the built-in simple content types, one per simple type.
package emds.mapping.type;

import emds.util.type.SimpleType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BaseTypeDef implements SimpleTypeDefInterface {
    private static final Map<SimpleType<?>, BaseTypeDef> TYPES = new ConcurrentHashMap<>();
    private final SimpleType<?> simpleType;

    private BaseTypeDef(SimpleType<?> simpleType) {
        this.simpleType = simpleType;
    }

    public static SimpleTypeDefInterface lookupSimpleType(SimpleType<?> simpleType) {
        return TYPES.computeIfAbsent(simpleType, BaseTypeDef::new);
    }

    public SimpleType<?> getSimpleType() {
        return simpleType;
    }
}
