// Stand-in for the DICOM library: the description of a data element in a dictionary.
package org.dcm4che2.data;

public class DicomElementDescr {
    private final int tag;
    private final String keyword;
    private final String name;
    private final String vr;
    private final String vm;
    private boolean retired;

    public DicomElementDescr(int tag, String keyword, String name, String vr, String vm) {
        this.tag = tag;
        this.keyword = keyword;
        this.name = name;
        this.vr = vr;
        this.vm = vm;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getVrString() {
        return vr;
    }

    public String getVm() {
        return vm;
    }

    public void setRetired(boolean retired) {
        this.retired = retired;
    }
}
