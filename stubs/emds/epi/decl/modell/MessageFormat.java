// Stand-in for the integration platform's API: the default format of a message type.
package emds.epi.decl.modell;

public enum MessageFormat {
    XML, DICOM
}
