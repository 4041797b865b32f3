/*
 * Table handler that accepts a table only when its title equals the given one, and maps header
 * cells to column keys.
 */
package emds.tools.dicom;

public class ParseTableContent extends TableHandler {
    private String title;

    public ParseTableContent(String title) {
        this.title = title;
    }

    @Override
    public boolean matchesTablename(String content) {
        return this.title.equals(content);
    }

    @Override
    public boolean filterRow(ValueRow1 row) {
        return true;
    }

    /**
     * "Return Key Type" must be tested before the general "Key Type" suffix or it would map to
     * keyType. Other headers keep their leading letters in lowercase, so "Attribute Name" becomes
     * "attribute".
     */
    @Override
    public String getHeader(String value) {
        if (value.startsWith("Description")) {
            return "descr";
        } else if (value.equals("Return Key Type")) {
            return "colType";
        } else if (value.endsWith("Key Type")) {
            return "keyType";
        } else if (value.startsWith("Remark")) {
            return "remark";
        } else {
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
}
