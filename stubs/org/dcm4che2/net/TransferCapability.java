// Stand-in for the DICOM library: an abstract syntax with the transfer syntaxes accepted for it in one role.
package org.dcm4che2.net;

import java.util.Arrays;
import java.util.List;

public class TransferCapability {
    public static final String SCP = "SCP";

    final String sopClass;
    final List<String> transferSyntaxes;
    final String role;

    public TransferCapability(String sopClass, String[] transferSyntaxes, String role) {
        this.sopClass = sopClass;
        this.transferSyntaxes = Arrays.asList(transferSyntaxes);
        this.role = role;
    }
}
