// Stand-in for the DICOM library: the application entity that accepts associations and holds the services.
package org.dcm4che2.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dcm4che2.net.service.DicomService;

public class NetworkApplicationEntity {
    private NetworkConnection connection;
    /**
     * Never read here, so associations are accepted whatever its value, while dcm4che2 rejects
     * them when the entity is not an acceptor.
     */
    private boolean associationAcceptor;
    private volatile String aeTitle;
    private volatile TransferCapability[] transferCapabilities = {};
    private String[] supportedCharacterSets;
    /**
     * Stored but never read here; dcm4che2 uses it when negotiating the asynchronous operations
     * window.
     */
    private int maxOpsPerformed = 1;
    private final List<DicomService> services = new CopyOnWriteArrayList<>();

    public void setNetworkConnection(NetworkConnection connection) {
        this.connection = connection;
    }

    public void setAssociationAcceptor(boolean acceptor) {
        this.associationAcceptor = acceptor;
    }

    public void setAETitle(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    String getAETitle() {
        return aeTitle;
    }

    public void setTransferCapability(TransferCapability[] transferCapabilities) {
        this.transferCapabilities = transferCapabilities;
    }

    public void setSupportedCharacterSet(String[] characterSets) {
        this.supportedCharacterSets = characterSets;
    }

    public void setMaxOpsPerformed(int maxOps) {
        this.maxOpsPerformed = maxOps;
    }

    public void register(DicomService service) {
        services.add(service);
    }

    public void unregister(DicomService service) {
        services.remove(service);
    }

    /** The capability of the SCP role for an abstract syntax, or null. */
    TransferCapability scpCapability(String sopClass) {
        for (TransferCapability tc : transferCapabilities) {
            if (TransferCapability.SCP.equals(tc.role) && tc.sopClass.equals(sopClass)) {
                return tc;
            }
        }
        return null;
    }

    DicomService service(String sopClass, int commandField) {
        for (DicomService s : services) {
            if (s.getSopClass().equals(sopClass) && s.getCommandField() == commandField) {
                return s;
            }
        }
        return null;
    }
}
