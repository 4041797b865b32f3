// Stand-in for the DICOM library: the TCP port a device listens on.
package org.dcm4che2.net;

public class NetworkConnection {
    private int port;

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
