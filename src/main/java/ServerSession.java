/*
 * Publishes an L2CAP service and accepts peer links on a thread of its own. register only stores
 * the service record's name, description and provider, so it must come before start to reach the
 * published record. start opens the notifier, writes the record's text attributes and then starts
 * run. run wraps each accepted connection in a PacketChannel and keeps it in links, which run,
 * stop, sendData and onLinkClosed all share. stop clears notifier before closing it, which is how
 * run learns to end quietly.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * The host side: an L2CAP service that accepts links on its own thread.
 */
public final class ServerSession implements ChannelListener, Runnable {
    /**
     * Becomes the listener of each accepted link, so it must be set before a peer connects.
     */
    public BtManager owner;
    /**
     * While this many links are open, run checks again every 100 ms instead of accepting, so with
     * 1 a second peer waits until the first link leaves the list.
     */
    public int maxConnections = 1;
    private UUID serviceUuid;
    private String name = "";
    private String description = "";
    private String provider = "";
    private L2CAPConnectionNotifier notifier;
    /**
     * Written by the accept thread and by whatever thread closes a link; Vector's methods are
     * synchronized, so single calls do not interleave.
     */
    private Vector links = new Vector(); // <PacketChannel>

    public ServerSession(UUID uuid) { serviceUuid = uuid; }

    /**
     * Name, description and provider of the service record that start publishes.
     */
    public final void register(String serviceName, String serviceDescription, String providerName) {
        name = serviceName;
        description = serviceDescription;
        provider = providerName;
    }

    /**
     * Both MTUs are given, since without a TransmitMTU an accepted link has none to send with.
     */
    public final void start() throws IOException {
        // An empty name is sent when register was never called.
        notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + serviceUuid + ";name=" + name
                + ";ReceiveMTU=" + L2CAPConnection.DEFAULT_MTU + ";TransmitMTU=" + L2CAPConnection.DEFAULT_MTU);
        // Attributes 0x0101 and 0x0102: the service description and provider name.
        ServiceRecord record = LocalDevice.getLocalDevice().getRecord(notifier);
        // The record changes only reach peers once updateRecord publishes them.
        record.setAttributeValue(0x0101, new DataElement(DataElement.STRING, description));
        record.setAttributeValue(0x0102, new DataElement(DataElement.STRING, provider));
        LocalDevice.getLocalDevice().updateRecord(record);
        // Accepting starts only after the record is complete.
        new Thread(this).start();
    }

    /**
     * Accepts while fewer than maxConnections links are open; ends when the service closes or
     * fails.
     */
    public final void run() {
        L2CAPConnectionNotifier service;
        try {
            // notifier is read again on each pass, so stop ends the loop at the next check.
            while (null != (service = notifier)) {
                if (linkCount() < maxConnections) {
                    // Blocks until a peer connects; closing the notifier in stop makes this throw,
                    // which ends run through the catch.
                    L2CAPConnection connection = service.acceptAndOpen();
                    PacketChannel link = new PacketChannel(RemoteDevice.getRemoteDevice(connection), connection);
                    link.listener = owner;
                    link.parent = this;
                    // The link is listed before its thread starts, so a link that closes at once
                    // can still be found and removed by onLinkClosed.
                    links.addElement(link);
                    link.start();
                } else {
                    Thread.sleep(100L);
                }
            }
        } catch (Exception error) {
            // A null notifier means stop caused the failure, so nothing is printed; either way the
            // accept thread ends and does not restart.
            if (null != notifier) {
                error.printStackTrace();
            }
        }
    }

    public final void stop() throws IOException {
        L2CAPConnectionNotifier service = notifier;
        // Cleared before close so the accept thread sees the stop before it sees the closing
        // exception.
        notifier = null;
        if (null != service) {
            service.close();
        }
        // Walking from the end keeps the remaining indices valid even if a close takes its channel
        // out of the list.
        for (int idx = links.size() - 1; idx >= 0; idx--) {
            ((PacketChannel) links.elementAt(idx)).close();
        }
    }

    /**
     * The live list, not a copy.
     */
    public final Vector getLinks() { return links; }

    public final int linkCount() { return links.size(); }

    public final void sendData(byte[] data) throws Exception {
        // Sends in list order; if one send throws, the links after it do not get the data.
        for (int idx = 0; idx < links.size(); idx++) {
            ((PacketChannel) links.elementAt(idx)).send(data);
        }
    }

    public final void onLinkClosed(PacketChannel channel) {
        // removeElement uses equals; a channel that is not listed leaves the list unchanged.
        links.removeElement(channel);
    }
}
