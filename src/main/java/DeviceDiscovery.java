/*
 * Runs a device inquiry and then a service search on each found device for one UUID, collecting
 * matching ServiceRecords for BtManager. startInquiry begins the asynchronous inquiry and starts a
 * thread running searchDeviceServices. That thread waits until inquiryCompleted clears inquiring,
 * then searches each found phone-class device in turn, each time waiting for
 * serviceSearchCompleted to clear searching. servicesDiscovered adds at most one record per host
 * address to services. When the device list is empty, stopSearch hands the results back by calling
 * the owner's refreshDeviceNames.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class DeviceDiscovery implements DiscoveryListener {
    private UUID    serviceUuid;
    private DiscoveryAgent agent;
    /**
     * inquiring and searching are set here and cleared by listener callbacks on stack threads,
     * while the search thread polls them.
     */
    public boolean inquiring;
    private boolean searching;
    /**
     * Transaction id of the current service search, used by stopSearch to cancel it.
     */
    private int     searchId;
    private Vector  foundDevices;
    public  Vector  services;
    private BtManager   owner;
    public int inquiryResult;
    private int searchesCompleted;

    public DeviceDiscovery(String uuidValue, boolean shortUuid) throws IOException {
        this(new UUID(uuidValue, shortUuid));
    }

    private DeviceDiscovery(UUID uuid) throws IOException {
        foundDevices = new Vector();
        services = new Vector();
        inquiryResult = 0;
        searchesCompleted = 0;
        // Fails early with a BluetoothStateException, an IOException, when no local Bluetooth
        // device can be obtained.
        LocalDevice.getLocalDevice().getFriendlyName();
        serviceUuid = uuid;
    }

    public final void startInquiry(BtManager manager) throws IOException {
        // Cancels any earlier run before the lists are emptied for the new one.
        stopSearch();

        services.removeAllElements();
        foundDevices.removeAllElements();
        agent = LocalDevice.getLocalDevice().getDiscoveryAgent();

        owner = manager;
        searching = true;
        inquiring = true;
        // GIAC finds devices that are in general discoverable mode.
        agent.startInquiry(DiscoveryAgent.GIAC, this);

        System.out.println("BTDevice: asynchroneous inquiry started");

        // The search loop blocks on polled flags, so it runs on its own thread rather than the
        // caller's or the stack's.
        new Thread() {
            public final void run() {
                searchDeviceServices();
            }
        }.start();
    }

    public final void stopSearch() {
        // A null owner marks a run that is already stopped, so a second call does nothing and
        // refreshDeviceNames runs once per run.
        if(owner != null) {

            if(inquiring) {
                agent.cancelInquiry(this);
            }
            if(searching) {
                agent.cancelServiceSearch(searchId);
            }
            owner.refreshDeviceNames();

            try {
                Thread.sleep(500L);
            } catch(Exception ignored) {}
            owner = null;
        }
    }

    private void onServerFound(String name, ServiceRecord serviceRecord) {
        System.out.println("BTDevice: server discovered");
    }

    public final ServerSession openServer() throws IOException { return new ServerSession(serviceUuid); }

    public static ServiceConnection openClient(ServiceRecord serviceRecord) throws IOException { return new ServiceConnection(serviceRecord); }

    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        System.out.println("BTDevice: service discovered");

        RemoteDevice remoteDevice = null;
        try {
            // Only results holding a single record are used; other arrays are ignored.
            if(records.length == 1) {
                synchronized (services) {
                    int include = 1;

                    // Skip hosts that already have a recorded service
                    for (int idx = 0; idx < services.size(); idx++) {
                        RemoteDevice otherDevice = records[0].getHostDevice();
                        remoteDevice = ((ServiceRecord) services.elementAt(idx)).getHostDevice();

                        // Addresses are compared as strings, and a match means this host is
                        // already listed.
                        if (0 == otherDevice.getBluetoothAddress().compareTo(remoteDevice.getBluetoothAddress())) {
                            include = 0;
                            break;
                        }
                    }
                    if (0 != include) {
                        // Added before the name lookup, which may fail.
                        services.addElement(records[0]);
                        String name = records[0].getHostDevice().getFriendlyName(false);
                        onServerFound(name, records[0]);
                    }
                }
            }
        } catch(IOException ignored) {
        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        System.out.println("BTDevice: service search complete");
        searchesCompleted++;
        searching = false;
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        System.out.println("BTDevice: device discovered");
        // 0x200 is the Bluetooth major device class for phones; devices of any other class are not
        // searched.
        boolean isMobile = (deviceClass.getMajorDeviceClass() == 0x200);

        if(isMobile) {
            if(owner != null) {
                try {
                    // While a run is active, a device whose name lookup fails is left out.
                    remoteDevice.getFriendlyName(false);
                } catch(IOException exception) {
                    exception.printStackTrace();
                    return;
                }
            }
            synchronized (foundDevices) {
                foundDevices.addElement(remoteDevice);
            }
        }
    }

    public final void inquiryCompleted(int result) {
        System.out.println("BTDevice: inquiry complete");
        inquiryResult = result;

        // Any other result discards every device found, so no services are searched for.
        if(INQUIRY_COMPLETED != result) {
            foundDevices.removeAllElements();
        }
        // Cleared last, after the list is settled, because this releases the search thread's
        // waiting loop.
        inquiring = false;
    }

    public final void searchDeviceServices() {
        while (inquiring) {
            try {
                Thread.sleep(100L);
            } catch(Exception ignored) {}
        }
        while (0 < foundDevices.size()) {
            synchronized(this) {
                try {
                    RemoteDevice remoteDevice;
                    UUID uuids[];

                    remoteDevice = (RemoteDevice) foundDevices.elementAt(0);
                    searching = true;
                    uuids = new UUID[1];
                    uuids[0] = serviceUuid;
                    // null asks for the default attributes only, and the search is for the one
                    // service UUID.
                    searchId = agent.searchServices(null, uuids, remoteDevice, this);

                    while (searching) {
                        try {
                            Thread.sleep(100L);
                        } catch(Exception ignored) { }
                    }
                    try {
                        Thread.sleep(500L);
                    } catch(Exception ignored) {}
                    // A device is removed only after its search ends; if searchServices throws it
                    // stays at the front and is tried again.
                    foundDevices.removeElementAt(0);

                } catch(BluetoothStateException exception) {
                    exception.printStackTrace();
                }
            }
        }
        // Cleared before stopSearch so a finished search is not cancelled; stopSearch then passes
        // the results to the owner.
        searching = false;
        stopSearch();
    }
}
