// Stand-in for the integration platform's API: Dates as XML Schema calendars in the local time zone.
package emds.util.type;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

public final class XMLGregorianFormat {
    private XMLGregorianFormat() {
    }

    /** The local date of the instant, without a time zone (xs:date). */
    public static XMLGregorianCalendar convertDate(Date date) {
        Calendar cal = local(date);
        return SimpleTypes.getFactory().newXMLGregorianCalendarDate(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), DatatypeConstants.FIELD_UNDEFINED);
    }

    /** The local date and time of the instant (xs:dateTime), milliseconds only when not 0. */
    public static XMLGregorianCalendar convertDatetime(Date date, boolean withTimezone) {
        Calendar cal = local(date);
        int millis = cal.get(Calendar.MILLISECOND);
        int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        return SimpleTypes.getFactory().newXMLGregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND), millis == 0 ? DatatypeConstants.FIELD_UNDEFINED : millis,
                withTimezone ? offset : DatatypeConstants.FIELD_UNDEFINED);
    }

    private static Calendar local(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return cal;
    }
}
