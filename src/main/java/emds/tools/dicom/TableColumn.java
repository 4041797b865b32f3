package emds.tools.dicom;

/**
 * One named cell value of a table row.
 */
public class TableColumn {
    private String name;
    private String value;

    public TableColumn(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
