// Stand-in for the integration platform's API: the built-in functions of mappings.
package emds.util.type;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

public final class BaseFunctions {
    private BaseFunctions() {
    }

    /** Now, as a local xs:dateTime with its time zone. */
    public static XMLGregorianCalendar getCurrentDateTime() {
        return XMLGregorianFormat.convertDatetime(new Date(), true);
    }
}
