/*
 * Handler for the data element registry table that keeps only rows whose tag column exists and
 * starts with "(".
 */
package emds.tools.dicom;

public class ParseDICOM06Content extends ParseTableContent {
    public ParseDICOM06Content() {
        super("Registry of DICOM data elements");
    }

    @Override
    public boolean filterRow(ValueRow1 row) {
        String value = row.getColumnValue("tag");
        return value != null && value.startsWith("(");
    }
}
