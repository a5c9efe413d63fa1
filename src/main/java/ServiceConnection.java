/*
 * Client side of one link: connect opens the L2CAP connection named by a discovered ServiceRecord
 * and wraps it in a started PacketChannel whose frames go to owner. It counts as connected while
 * link is set; disconnect closes the channel, and onLinkClosed clears link when the channel
 * reports itself closed.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

public final class ServiceConnection implements ChannelListener {
    public BtManager   owner;
    private ServiceRecord serviceRecord;
    public PacketChannel link;

    public ServiceConnection(ServiceRecord service) { serviceRecord = service; }

    public final void sendData(byte[] data) throws Exception {
        // Data is dropped while no link exists.
        if(link == null) return;
        link.send(data);
    }

    public final void connect() throws IOException {
        // Opens the service's L2CAP URL for reading and writing, with timeouts enabled.
        L2CAPConnection l2capConnection = (L2CAPConnection) Connector.open(serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false), Connector.READ_WRITE, true);

        link = new PacketChannel(RemoteDevice.getRemoteDevice(l2capConnection), l2capConnection);
        // Both references are set before start, so the reading thread has them from its first
        // pass.
        link.listener = owner;
        link.parent = this;
        link.start();
    }

    public final boolean isConnected() {
        if(link != null) {
            return true;
        }
        return false;
    }

    public final void disconnect() throws IOException {
        // The link may already have closed itself and cleared the field.
        PacketChannel channel = link;
        if(channel != null) channel.close();
        link = null;
    }

    public final void onLinkClosed(PacketChannel channel) {
        // Equality is by device address, so a channel to the same device also clears link.
        if(channel.equals(link)) {
            link = null;
        }
    }
}
