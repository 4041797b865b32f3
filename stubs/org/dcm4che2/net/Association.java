// Stand-in for the DICOM library: one accepted association - upper layer PDUs (PS3.8 section 9.3) and DIMSE messages (PS3.7).
package org.dcm4che2.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.TransferSyntax;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.service.DicomService;

import static java.nio.charset.StandardCharsets.US_ASCII;

public class Association implements Runnable {
    private static final Logger LOG = Logger.getLogger(Association.class.getName());
    /**
     * This fixed value is sent as the implementation class UID, and no implementation version name
     * sub-item is added, unlike dcm4che2, which sends both for itself.
     */
    private static final String IMPLEMENTATION_CLASS_UID = "2.25.327002147425526270249224915158148373401";
    /**
     * Fixed here, whereas dcm4che2 takes the receive limit from the application entity's
     * configurable maximum PDU length.
     */
    private static final int MAX_RECEIVE_PDU = 16384;
    private static final int C_CANCEL_RQ = 0x0FFF;

    private final Device device;
    private final NetworkApplicationEntity ae;
    private final Socket socket;
    private volatile String callingAET;
    private int maxSendPDU;
    private final Map<Integer, String> transferSyntaxes = new ConcurrentHashMap<>();
    private final Map<Integer, Runnable> cancelHandlers = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream commandBuf = new ByteArrayOutputStream();
    private final ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
    private DicomObject command;

    Association(Device device, NetworkApplicationEntity ae, Socket socket) {
        this.device = device;
        this.ae = ae;
        this.socket = socket;
    }

    public String getCallingAET() {
        return callingAET;
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            boolean established = false;
            for (int type; (type = in.read()) >= 0; ) {
                in.readByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (type == 1 && !established) {
                    established = negotiate(body);
                    if (!established) {
                        break;
                    }
                } else if (type == 4 && established) {
                    onPData(body);
                } else if (type == 5 && established) {
                    writePDU(6, new byte[4]);
                    break;
                } else {
                    if (type != 7) {
                        abort();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            if (!socket.isClosed()) {
                LOG.log(Level.WARNING, "association with " + callingAET + " aborted", e);
                abort();
            }
        } finally {
            close();
        }
    }

    /** Answers an A-ASSOCIATE-RQ with A-ASSOCIATE-AC, or with A-ASSOCIATE-RJ when the called AE title is not ours. */
    private boolean negotiate(byte[] rq) throws IOException {
        callingAET = new String(rq, 20, 16, US_ASCII).trim();
        String calledAET = new String(rq, 4, 16, US_ASCII).trim();
        if (!calledAET.equals(ae.getAETitle())) {
            LOG.info("rejected association from " + callingAET + " to unknown AE title " + calledAET);
            writePDU(3, new byte[] {0, 1, 1, 7});
            return false;
        }
        ByteArrayOutputStream ac = new ByteArrayOutputStream();
        ac.write(rq, 0, 68); // protocol version, AE titles and reserved field as received
        ByteBuffer b = ByteBuffer.wrap(rq, 68, rq.length - 68);
        while (b.remaining() >= 4) {
            int type = b.get() & 0xff;
            b.get();
            int len = b.getShort() & 0xffff;
            ByteBuffer value = b.slice(b.position(), len);
            b.position(b.position() + len);
            if (type == 0x10) {
                ac.write(item(0x10, bytes(value)));
            } else if (type == 0x20) {
                ac.write(presentationContext(value));
            } else if (type == 0x50) {
                // Only the maximum length sub-item (0x51) is read; role selection and asynchronous
                // operations window sub-items are skipped and not answered, unlike dcm4che2, which
                // negotiates them.
                while (value.remaining() >= 4) {
                    int subType = value.get() & 0xff;
                    value.get();
                    int subLen = value.getShort() & 0xffff;
                    if (subType == 0x51) {
                        maxSendPDU = value.getInt(value.position());
                    }
                    value.position(value.position() + subLen);
                }
            }
        }
        ac.write(item(0x50, item(0x51, ByteBuffer.allocate(4).putInt(MAX_RECEIVE_PDU).array()),
                item(0x52, IMPLEMENTATION_CLASS_UID.getBytes(US_ASCII))));
        writePDU(2, ac.toByteArray());
        return true;
    }

    /** Result 0 (acceptance), 3 (abstract syntax not supported) or 4 (transfer syntaxes not supported). */
    private byte[] presentationContext(ByteBuffer rq) {
        int pcid = rq.get(0) & 0xff;
        rq.position(4);
        String abstractSyntax = null;
        List<String> proposed = new ArrayList<>();
        while (rq.remaining() >= 4) {
            int type = rq.get() & 0xff;
            rq.get();
            byte[] uid = new byte[rq.getShort() & 0xffff];
            rq.get(uid);
            if (type == 0x30) {
                abstractSyntax = new String(uid, US_ASCII).trim();
            } else if (type == 0x40) {
                proposed.add(new String(uid, US_ASCII).trim());
            }
        }
        TransferCapability tc = ae.scpCapability(abstractSyntax);
        String ts = null;
        for (int i = 0; tc != null && ts == null && i < proposed.size(); i++) {
            ts = tc.transferSyntaxes.contains(proposed.get(i)) ? proposed.get(i) : null;
        }
        int result = tc == null ? 3 : ts == null ? 4 : 0;
        if (result == 0) {
            transferSyntaxes.put(pcid, ts);
        }
        return item(0x21, new byte[] {(byte) pcid, 0, (byte) result, 0},
                item(0x40, (ts == null ? UID.ImplicitVRLittleEndian : ts).getBytes(US_ASCII)));
    }

    /** Assembles command and data set fragments and dispatches each complete message. */
    private void onPData(byte[] body) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(body);
        while (b.remaining() >= 6) {
            int len = b.getInt();
            int pcid = b.get() & 0xff;
            int header = b.get();
            boolean isCommand = (header & 1) != 0;
            (isCommand ? commandBuf : dataBuf).write(body, b.position(), len - 2);
            b.position(b.position() + len - 2);
            if ((header & 2) == 0) {
                continue;
            }
            if (isCommand) {
                command = decode(commandBuf, TransferSyntax.ImplicitVRLittleEndian);
                // A command announcing a data set waits in the command field until the data PDVs
                // complete, so only one message at a time can be in assembly on this association.
                if (command.getInt(Tag.CommandDataSetType) == CommandUtils.NO_DATASET) {
                    dispatch(pcid, command, null);
                }
            } else {
                dispatch(pcid, command, decode(dataBuf, TransferSyntax.valueOf(transferSyntax(pcid))));
            }
        }
    }

    private void dispatch(int pcid, DicomObject cmd, DicomObject data) throws IOException {
        int field = cmd.getInt(Tag.CommandField);
        if (field == C_CANCEL_RQ) {
            Runnable handler = cancelHandlers.get(cmd.getInt(Tag.MessageIDBeingRespondedTo));
            if (handler != null) {
                handler.run();
            }
            return;
        }
        String sopClass = cmd.getString(Tag.AffectedSOPClassUID);
        DicomService service = ae.service(sopClass, field);
        if (service == null) {
            throw new IOException("no service for command 0x" + Integer.toHexString(field) + " of " + sopClass);
        }
        service.onDimseRQ(this, pcid, cmd, data);
    }

    /** Runs the handler when a C-CANCEL-RQ for the message id arrives. */
    public void addCancelHandler(int messageId, Runnable handler) {
        cancelHandlers.put(messageId, handler);
    }

    public void removeCancelHandler(int messageId) {
        cancelHandlers.remove(messageId);
    }

    /** Sends a response command, and its data set (when not null) in the presentation context's transfer syntax. */
    public synchronized void writeDimseRSP(int pcid, DicomObject cmd, DicomObject data) throws IOException {
        cmd.putInt(Tag.CommandDataSetType, VR.US, data == null ? CommandUtils.NO_DATASET : 0);
        byte[] rest = encode(cmd, TransferSyntax.ImplicitVRLittleEndian);
        // (0000,0000) Command Group Length, UL, before the rest of the group
        writePDVs(pcid, true, ByteBuffer.allocate(12 + rest.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putInt(4).putInt(rest.length).put(rest).array());
        if (data != null) {
            writePDVs(pcid, false, encode(data, TransferSyntax.valueOf(transferSyntax(pcid))));
        }
    }

    private void writePDVs(int pcid, boolean isCommand, byte[] value) throws IOException {
        // A peer maximum of 0 means no limit in PS3.8, but this stub then sends at most 16384 - 6
        // = 16378 value bytes per PDV, six being the PDV length and header.
        int max = (maxSendPDU == 0 ? MAX_RECEIVE_PDU : maxSendPDU) - 6;
        int off = 0;
        do {
            int n = Math.min(max, value.length - off);
            boolean last = off + n == value.length;
            writePDU(4, ByteBuffer.allocate(6 + n).putInt(n + 2).put((byte) pcid)
                    .put((byte) ((isCommand ? 1 : 0) | (last ? 2 : 0))).put(value, off, n).array());
            off += n;
        } while (off < value.length);
    }

    private synchronized void writePDU(int type, byte[] body) throws IOException {
        socket.getOutputStream().write(ByteBuffer.allocate(6 + body.length).put((byte) type).put((byte) 0)
                .putInt(body.length).put(body).array());
        socket.getOutputStream().flush();
    }

    /** Sends A-ABORT and closes the connection. */
    public void abort() {
        try {
            writePDU(7, new byte[4]);
        } catch (IOException e) {
            LOG.fine("A-ABORT not sent: " + e);
        }
        close();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            LOG.fine("close: " + e);
        }
        device.closed(this);
    }

    private String transferSyntax(int pcid) throws IOException {
        String ts = transferSyntaxes.get(pcid);
        if (ts == null) {
            throw new IOException("presentation context " + pcid + " was not accepted");
        }
        return ts;
    }

    private static DicomObject decode(ByteArrayOutputStream buf, TransferSyntax ts) throws IOException {
        DicomObject o = new DicomInputStream(new ByteArrayInputStream(buf.toByteArray()), ts).readDicomObject();
        buf.reset();
        return o;
    }

    private static byte[] encode(DicomObject o, TransferSyntax ts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DicomOutputStream(out).writeDataset(o, ts);
        return out.toByteArray();
    }

    private static byte[] bytes(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return a;
    }

    /** An item or sub-item of the upper layer: type, reserved byte, 2-byte length, value. */
    private static byte[] item(int type, byte[]... parts) {
        int len = Arrays.stream(parts).mapToInt(p -> p.length).sum();
        ByteBuffer b = ByteBuffer.allocate(4 + len).put((byte) type).put((byte) 0).putShort((short) len);
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.array();
    }
}
