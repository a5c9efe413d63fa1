/*
 * Carries length-prefixed frames over one L2CAP connection, using a thread of its own. send
 * appends a frame to an outgoing byte queue. The run loop reads a packet when one is waiting,
 * moves its bytes into an incoming buffer and passes one complete frame to the listener, then
 * sends up to one transmit MTU of queued bytes. Frames can thus be split across packets or packed
 * together. An error closes the connection and reports the channel to parent; channels are equal
 * when their device addresses match.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;

public final class PacketChannel implements Runnable {
    private String  address;
    public  String  name;
    /**
     * Starts true and only start clears it; close sets it again, which ends the run loop.
     */
    private boolean closed;
    private L2CAPConnection connection;
    public  BtManager listener;
    public  ChannelListener parent;
    private byte[]  receiveBuf;
    /**
     * Outgoing bytes, each frame stored as a length byte then its data; outLength counts the bytes
     * in use.
     */
    private byte[]  outQueue;
    private int     outLength;
    /**
     * Incoming bytes waiting to form frames; inLength counts the bytes in use.
     */
    private byte[]  inBuf;
    private int     inLength;
    /**
     * Data bytes still expected for the frame being parsed; 0 means the next byte is a length
     * byte.
     */
    private int     pendingFrame;

    public PacketChannel(RemoteDevice remoteDevice, L2CAPConnection l2capConnection)throws IOException {
        receiveBuf = null;
        outQueue = new byte[0x1400];
        outLength = 0;
        inBuf = new byte[0x1400];
        inLength = 0;
        pendingFrame = 0;
        closed = true;
        address = remoteDevice.getBluetoothAddress();
        try {
            // true forces a fresh name query to the remote device.
            name = remoteDevice.getFriendlyName(true);
        } catch (IOException error) {
            // A device that does not tell its name is named by its address.
            name = address;
        }
        connection = l2capConnection;
    }

    public final void start() throws IOException {
        closed = false;
        new Thread(this).start();
    }

    public final void send(byte[] data) throws Exception { enqueue(data); }

    public final void close() throws IOException {
        closed = true;

        if(connection != null) connection.close();
        connection = null;

        if(parent != null) {
            parent.onLinkClosed(this);
        }
    }

    /**
     * Uses the address alone, in line with equals.
     */
    public final int hashCode() { return address.hashCode(); }

    public final boolean equals(Object link) {
        if((link instanceof PacketChannel)
                && ((PacketChannel)link).address.equals(address)) {
            return true;
        }
        return false;
    }

    private void readFrames() throws Exception {
        try {
            byte[] packet;

            // ready avoids blocking in receive when no packet waits, so writeFrames still runs on
            // each pass.
            if(null != connection && connection.ready()) {
                int mtu = connection.getReceiveMTU();
                if (0 < mtu) {
                    // The buffer matches the receive MTU and is zeroed before reuse, because
                    // parseFrames stops at a zero length byte and would otherwise read stale bytes
                    // past a short packet as frames.
                    if (null == receiveBuf || receiveBuf.length != mtu) {
                        receiveBuf = new byte[mtu];
                    } else {
                        for (int idx = 0; idx < receiveBuf.length; idx++) {
                            receiveBuf[idx] = 0;
                        }
                    }
                    connection.receive(receiveBuf);
                    parseFrames(receiveBuf);
                }
            }
            // At most one frame is delivered per pass, even when several are buffered.
            packet = extractFrame();
            if(null != packet && null != listener) {
                listener.deliverPacket(packet);
            }
        } catch(Exception error) {
            try {
                close();
            } catch(Exception ignored) {
            }

            if(parent != null) {
                parent.onLinkClosed(this);
            }
            throw error;
        }
    }

    /**
     * An error on a pass closes the channel, which sets closed and so ends the loop.
     */
    public final void run() {
        while (!closed) {
            try {
                readFrames();
                writeFrames();
                Thread.yield();
            } catch (Exception error) {
                try {
                    close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
                if (parent != null) {
                    parent.onLinkClosed(this);
                }
            }
        }
    }

    // Each queued frame is prefixed with its length byte
    private synchronized void enqueue(byte[] data) throws Exception {
        if(null != data && data.length >= 0) {
            // The length byte holds at most 255; a longer frame would garble the stream.
            if(data.length > 255) throw new IOException("Frame longer than 255 bytes");
            outQueue[outLength] = (byte)data.length;
            System.arraycopy(data, 0, outQueue, outLength + 1, data.length);
            outLength += data.length + 1;
        }
    }

    private synchronized byte[] dequeue(int mtu) throws Exception {
        byte[] out;
        if(outLength <= 0) {
            return null;
        }

        if(outLength < mtu)
            mtu = outLength;
        out = new byte[mtu];

        System.arraycopy(outQueue, 0, out, 0, out.length);
        // Remaining bytes move to the front; for example outLength 300 with MTU 128 sends 128 and
        // leaves 172.
        System.arraycopy(outQueue, out.length, outQueue, 0, outQueue.length - out.length);

        outLength -= out.length;

        return out;
    }

    private void parseFrames(byte[] data) throws Exception {
        if(null == data || data.length < 0) {
            return;
        }
        for(int idx = 0; idx<data.length; idx++) {
            // Example: bytes 02 AA BB 01 CC 00 store 02 AA BB 01 CC, and the 00 met where a length
            // byte is expected ends the packet as padding.
            if(0 == pendingFrame) {
                if(0 == data[idx]) {
                    return;
                }
                pendingFrame = 255 & data[idx];
            } else {
                pendingFrame--;
            }
            if(inLength >= inBuf.length) {
                throw new IOException("Receive buffer full");
            }
            inBuf[inLength] = data[idx];
            inLength++;
        }
    }

    private byte[] extractFrame() throws Exception {
        byte frame[];
        // A frame is complete once more bytes are buffered than its length byte says: length 2
        // needs an inLength of at least 3.
        if(0 < inLength && (255 & inBuf[0]) < inLength) {
            frame = new byte[255 & inBuf[0]];
            System.arraycopy(inBuf, 1, frame, 0, frame.length);
            // The bytes after the frame shift to the front of inBuf.
            System.arraycopy(inBuf, frame.length + 1, inBuf, 0, inBuf.length - (frame.length + 1));
            inLength = inLength - (frame.length +1);
            return frame;
        }
        return null;
    }

    private void writeFrames() throws Exception {
        try {
            if(null != connection) {
                // At most one MTU-sized chunk is sent per pass, so a longer queue drains over
                // several passes.
                int transmitMTU = connection.getTransmitMTU();
                if(0 < transmitMTU) {
                    byte[] outBuf;
                    if(null != (outBuf = dequeue(transmitMTU))) {
                        connection.send(outBuf);
                    }
                }
            }
        } catch(Exception error) {
            try {
                close();
            } catch(Exception ignored) {
            }

            if(parent != null) {
                parent.onLinkClosed(this);
            }
            throw error;
        }
    }
}
