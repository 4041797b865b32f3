/*
 * Table handler that selects module and macro tables and turns header cells into short lowercase
 * keys.
 */
package emds.tools.dicom;

public class ParseDICOM03Content extends TableHandler {
    public ParseDICOM03Content() {
    }

    /**
     * The exact title "Macro" is rejected, even though longer titles ending in "Macro" are
     * accepted; for example, "Patient Module" matches.
     */
    public boolean matchesTablename(String content) {
        if (content.equals("Macro")) {
            return false;
        } else if (content.endsWith("MACRO")) {
            return true;
        } else {
            return (content.endsWith("Module") || content.endsWith("Macro") 
                    || content.endsWith("Macros") || content.endsWith("Module Table"));
        }
    }

    @Override
    public boolean filterRow(ValueRow1 row) {
        return true;
    }

    @Override
    public String getHeader(String value) {
        // Drops the "Attribute " prefix only when text follows it, removes spaces, then keeps the
        // leading letters in lowercase. "Attribute Name" becomes "name" and "Type 1" becomes
        // "type".
        if (value.length() > 11 && value.startsWith("Attribute ")) {
            value = value.substring(10);
        }
        value = value.replace(" ","");
        StringBuilder buffer = new StringBuilder();
        for (int idx=0; idx < value.length(); idx++) {
            char ch = value.charAt(idx);
            if (!Character.isLetter(ch)) {
                break;
            } else {
                buffer.append(Character.toLowerCase(ch));
            }
        }
        return buffer.toString();
    }
}
