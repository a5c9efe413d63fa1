/*
 * Coordinates a Bluetooth L2CAP link in either the client or the server role. A client starts a
 * DeviceDiscovery inquiry, gets the found services through refreshDeviceNames and connects to one
 * of them by index. A server opens and registers a ServerSession with maxConnections set to 1. In
 * either role, outgoing messages are a command byte followed by one to three big-endian ints, and
 * incoming frames are queued by deliverPacket and taken in arrival order by pollMessage. The role
 * is decided by whether server is set, and disconnect clears it.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BtManager {
    private String serviceName = "Bomberman Multiplayer mode";
    private DeviceDiscovery discovery;
    private ServiceConnection client;
    private ServerSession server;
    /**
     * Filled by refreshDeviceNames with one entry per discovered service at the same index, so an
     * index chosen from it can be passed to connectService.
     */
    public  String[] deviceNames;
    private Vector services;
    /**
     * Queue of received frames: deliverPacket appends to the end and pollMessage takes from the
     * front.
     */
    private Vector inbox;
    /**
     * Send buffers shared by every send call: one command byte plus one, two or three four-byte
     * ints gives 5, 9 or 13 bytes.
     */
    public byte[] buffer5;
    public byte[] buffer9;
    public byte[] buffer13;

    public BtManager() {
        buffer5 = new byte[5];
        buffer9 = new byte[9];
        buffer13 = new byte[13];
        reset();
    }

    /**
     * Only the constructor calls this, so a later disconnect keeps the inbox and the service list
     * as they are.
     */
    private void reset() {
        discovery = null;
        server = null;
        client = null; // ServiceConnection
        services = new Vector(); // <ServiceRecord>
        inbox = new Vector(); // <byte[]>
    }

    public final boolean startClient() {
        try {
            System.out.println("startClient");
            // Discovery continues on background threads; when it ends, stopSearch calls
            // refreshDeviceNames on this manager, so deviceNames is filled without the caller
            // polling.
            discovery = new DeviceDiscovery("6a666b2a468411dc83140800200c9a66", false);
            discovery.startInquiry(this);
            return true;
        } catch(IOException error) {
            error.printStackTrace();
            return false;
        }
    }

    private boolean connectClient(ServiceRecord serviceRecord) {
        try {
            System.out.println("connectClient");
            // Any earlier client is disconnected and dropped first, so at most one client link is
            // held at a time.
            if(null != client) {
                if(client.isConnected()) {
                    client.disconnect();
                }
                client = null;
            }
            client = DeviceDiscovery.openClient(serviceRecord);
            // owner must be set before connect, because connect hands it to the new PacketChannel
            // as the listener for received frames.
            client.owner = this;
            client.connect();
            if(client.isConnected()) {
                return true;
            }
        } catch (BluetoothConnectionException ignored) {
        } catch (Exception error) {
            error.printStackTrace();
        }
        // A refused connection fails quietly and other errors are printed; in both cases, and when
        // no link exists after connect, the result is false.
        return false;
    }

    public final boolean connectService(int serviceIndex) {
        // An index outside the services vector throws from elementAt here, outside connectClient's
        // catch.
        return connectClient((ServiceRecord) services.elementAt(serviceIndex));
    }

    public final boolean startServer() {
        try {
            System.out.println("startServer");
            discovery = new DeviceDiscovery("6a666b2a468411dc83140800200c9a66", false);
            server = discovery.openServer();
            server.owner = this;
            server.register(serviceName, "service", "Example Studio");
            server.maxConnections = 1;
            server.start();
            return true;
        } catch(Exception error) {
            error.printStackTrace();
            // Stops a server that was opened before the failure, and clears it.
            disconnect();
            return false;
        }
    }

    public final int getInquiryResult() {
        // Holds the code stored by inquiryCompleted, or 0 until the inquiry ends; needs a
        // discovery, which disconnect sets to null.
        return discovery.inquiryResult;
    }

    public static String getLocalName() {
        try {
            return LocalDevice.getLocalDevice().getFriendlyName();
        } catch (Exception ignored) {
            // An empty name stands for any failure, including a missing Bluetooth stack.
            return "";
        }
    }

    public final String getRemoteName() {
        try {
            // A server reports the name of its first link and a client that of its own link; a
            // missing link ends in the catch and gives an empty string.
            if(isServer()) {
                return ((PacketChannel) server.getLinks().elementAt(0)).name;
            }
            return client.link.name;
        } catch (Exception ignored) {
            return "";
        }
    }

    public final void refreshDeviceNames() {
        ServiceRecord serviceRecord;
        RemoteDevice remoteDevice;
        try {
            // Takes the discovery's own vector, so services and deviceNames line up index for
            // index as of this call.
            services = discovery.services;
            deviceNames = new String[services.size()];
            for (int i = 0; i < services.size(); i++) {
                serviceRecord = (ServiceRecord) services.elementAt(i);
                remoteDevice = serviceRecord.getHostDevice();
                try {
                    // false lets the stack answer with a name it already knows instead of asking
                    // the device again.
                    deviceNames[i] = remoteDevice.getFriendlyName(false);
                } catch (IOException error) {
                    // A device that does not tell its name is listed by its address.
                    deviceNames[i] = remoteDevice.getBluetoothAddress();
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public final void deliverPacket(byte[] data) {
        try {
            // Null frames are ignored, so a null from pollMessage always means the inbox is empty.
            if(data == null) return;
            inbox.addElement(data);
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public final boolean isConnected() {
        try {
            if(isServer()) {
                // A server counts as connected once it has at least one link.
                if(0 < server.linkCount()) {
                    return true;
                }
                return false;
            }
            if(null == client){
                return false;
            }
            return client.isConnected();
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    public final boolean isServer() {
        if(null != server) {
            return true;
        }
        return false;
    }

    private void sendRaw(byte[] data) {
        try {
            // Sends are dropped silently when no link is up, and a failing send is printed rather
            // than thrown.
            if(!isConnected()) return;
            if(!isServer()) {
                if(null != client) {
                    client.sendData(data);
                }
            } else {
                server.sendData(data);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public final byte[] pollMessage() {
        byte[] data;
        // Returns the oldest frame and removes it from the inbox, or null when nothing is waiting.
        if((null != inbox) && (inbox.size()>0)) {
            data = (byte[]) inbox.elementAt(0);
            if (null != data) {
                inbox.removeElementAt(0);
            }
            return data;
        }
        return null;
    }

    public final void disconnect() {
        try {
            // Only one role is torn down per call: the server if set, otherwise a client that is
            // still connected, each followed by a short pause before the field is cleared.
            if(isServer()) {
                server.stop();
                Thread.sleep(300L);
                server = null;
            } else if(null != client && client.isConnected()) {
                client.disconnect();
                Thread.sleep(100L);
                client = null;
            }

            // An inquiry still running is cancelled, and stopSearch refreshes the device names
            // before discovery is dropped.
            if ((null != discovery) && discovery.inquiring) {
                discovery.stopSearch();
                Thread.sleep(100L);
            }
            discovery = null;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // Big-endian int written at offset
    private static void writeInt(byte[] data, int value, int offset) {
        // Example: value 0x01020304 at offset 1 writes 01 02 03 04 into data[1..4], since idx 0
        // puts the lowest byte at offset+3.
        for(int idx = 0; idx < 4; idx++) {
            data[offset+(3-idx)] = (byte) (value >> idx*8 & 255);
        }
    }

    public static int readInt(byte[] data, int offset) {
        int result = 0;
        for(int idx = 0; idx<4; idx++) {
            // Reverses writeInt; masking each byte with 255 stops sign extension, so bytes FF FF
            // FF FE read back as -2.
            result |= (255 & data[offset+idx]) << (3 - idx) * 8;
        }
        return result;
    }

    /**
     * Layout is the command at index 0 and the int at 1..4; sendMedium and sendLong add further
     * ints at offsets 5 and 9.
     */
    public final void sendShort(byte command, int data) {
        buffer5[0] = command;
        writeInt(buffer5, data, 1);
        sendRaw(buffer5);
    }

    public final void sendMedium(byte command, int data1, int data2) {
        buffer9[0] = command;
        writeInt(buffer9, data1, 1);
        writeInt(buffer9, data2, 5);
        sendRaw(buffer9);
    }

    public final void sendLong(byte command, int data1, int data2, int data3) {
        buffer13[0] = command;
        writeInt(buffer13, data1, 1);
        writeInt(buffer13, data2, 5);
        writeInt(buffer13, data3, 9);
        sendRaw(buffer13);
    }
}
