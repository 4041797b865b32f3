// Stand-in for the DICOM library: a device that listens on its port and hands each association to an executor.
package org.dcm4che2.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

public class Device {
    private static final Logger LOG = Logger.getLogger(Device.class.getName());

    private final String name;
    private NetworkApplicationEntity ae;
    private NetworkConnection connection;
    private ServerSocket server;
    private CountDownLatch acceptEnded;
    private final Set<Association> open = ConcurrentHashMap.newKeySet();

    public Device(String name) {
        this.name = name;
    }

    public void setNetworkApplicationEntity(NetworkApplicationEntity ae) {
        this.ae = ae;
    }

    public void setNetworkConnection(NetworkConnection connection) {
        this.connection = connection;
    }

    /** Opens the port and accepts associations on the executor until stopListening(). */
    public synchronized void startListening(Executor executor) throws IOException {
        ServerSocket s = new ServerSocket();
        try {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(connection.getPort()));
        } catch (IOException e) {
            s.close();
            throw e;
        }
        server = s;
        LOG.fine(name + " listening on port " + s.getLocalPort());
        CountDownLatch ended = new CountDownLatch(1);
        acceptEnded = ended;
        executor.execute(() -> {
            accept(s, executor);
            ended.countDown();
        });
    }

    private void accept(ServerSocket s, Executor executor) {
        while (true) {
            Socket socket;
            try {
                socket = s.accept();
            } catch (IOException e) {
                return; // closed by stopListening()
            }
            Association as = new Association(this, ae, socket);
            open.add(as);
            try {
                executor.execute(as);
            } catch (RejectedExecutionException e) {
                as.close();
            }
        }
    }

    /** Closes the port and every open association; the executor stays with its owner. */
    public synchronized void stopListening() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                LOG.fine("closing port: " + e);
            }
            server = null;
            try {
                // the port is only free once the accepting thread has left accept()
                acceptEnded.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (Association as : open) {
            as.abort();
        }
    }

    void closed(Association as) {
        open.remove(as);
    }
}
