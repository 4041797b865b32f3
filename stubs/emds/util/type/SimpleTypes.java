// Stand-in for the integration platform's API: the simple types and the shared datatype factory.
package emds.util.type;

import emds.util.Base64Binary;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class SimpleTypes {
    private static final DatatypeFactory FACTORY = DatatypeFactory.newDefaultInstance();

    public static final SimpleType<String> STRING = new SimpleType<>("string", s -> s);
    public static final SimpleType<XMLGregorianCalendar> DATE = calendar("date");
    public static final SimpleType<XMLGregorianCalendar> TIME = calendar("time");
    public static final SimpleType<XMLGregorianCalendar> DATETIME = calendar("dateTime");
    public static final SimpleType<BigInteger> INTEGER = new SimpleType<>("integer", BigInteger::new);
    public static final SimpleType<Integer> INT = new SimpleType<>("int", Integer::valueOf);
    public static final SimpleType<Long> LONG = new SimpleType<>("long", Long::valueOf);
    public static final SimpleType<BigDecimal> DECIMAL = new SimpleType<>("decimal", BigDecimal::new);
    public static final SimpleType<Float> FLOAT = new SimpleType<>("float", Float::valueOf);
    public static final SimpleType<Double> DOUBLE = new SimpleType<>("double", Double::valueOf);
    public static final SimpleType<Base64Binary> BASE64BINARY = new SimpleType<>("base64Binary",
            s -> new Base64Binary(Base64.getMimeDecoder().decode(s)));

    private static final List<SimpleType<?>> ALL = List.of(STRING, DATE, TIME, DATETIME, INTEGER, INT,
            LONG, DECIMAL, FLOAT, DOUBLE, BASE64BINARY);

    private SimpleTypes() {
    }

    private static SimpleType<XMLGregorianCalendar> calendar(String name) {
        return new SimpleType<>(name, s -> getFactory().newXMLGregorianCalendar(s));
    }

    public static DatatypeFactory getFactory() {
        return FACTORY;
    }

    /** The type of the given XML Schema local name, or null. */
    public static SimpleType<?> forName(String name) {
        for (SimpleType<?> type : ALL) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
