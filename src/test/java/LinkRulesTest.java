/*
 * Checks the rules the Bluetooth link rests on: PacketChannel splits frames to fit small packets
 * and joins them again, BtManager packs message ints, ServiceConnection stays calm after the far
 * end closes, and DeviceDiscovery names and de-duplicates hosts. Device and End are in-memory
 * versions of a remote phone and an L2CAP end, and link joins two Ends into a pair of channels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import org.junit.ClassRule;
import org.junit.Test;

/** The rules the Bluetooth link rests on. */
public class LinkRulesTest
{
	@ClassRule
	public static final Radio radio = new Radio();

	/** A phone named "phone", or with no name to tell when nameless. */
	private static final class Device extends RemoteDevice
	{
		/**
		 * When set, getFriendlyName throws, so code has to fall back to the address.
		 */
		private final boolean nameless;

		Device(String address, boolean nameless)
		{
			super(address);
			this.nameless = nameless;
		}

		Device(String address)
		{
			this(address, false);
		}

		public String getFriendlyName(boolean alwaysAsk) throws IOException
		{
			if (nameless) { throw new IOException("no answer to the name query"); }
			return "phone";
		}
	}

	/** One end of a link whose packets are at most mtu bytes long. */
	private static final class End implements L2CAPConnection
	{
		/**
		 * Packets the other end has sent, in order.
		 */
		final BlockingQueue<byte[]> in = new LinkedBlockingQueue<byte[]>();
		volatile boolean otherClosed;
		End other;
		final int mtu;

		End(int mtu)
		{
			this.mtu = mtu;
		}

		public int getTransmitMTU() { return mtu; }
		public int getReceiveMTU() { return mtu; }
		/**
		 * Also true once the other end closes, so a reader waiting on ready goes on to receive and
		 * gets the exception.
		 */
		public boolean ready() { return otherClosed || !in.isEmpty(); }
		/**
		 * Only the other end learns of the close; this end's flag is unchanged.
		 */
		public void close() { other.otherClosed = true; }

		public void send(byte[] data) throws IOException
		{
			// Any packet longer than mtu fails the test, so the channel must split its frames.
			assertTrue(data.length <= mtu);
			// Cloned so a later change to the sender's array cannot change a packet already sent.
			other.in.add(data.clone());
		}

		public int receive(byte[] buffer) throws IOException
		{
			if (otherClosed) { throw new IOException("closed by the other end"); }
			byte[] packet = in.poll();
			System.arraycopy(packet, 0, buffer, 0, packet.length);
			return packet.length;
		}
	}

	/** A sender and a receiver joined by packets of at most mtu bytes; the receiver's messages go to inbox. */
	private static PacketChannel[] link(int mtu, BtManager inbox) throws IOException
	{
		End a = new End(mtu);
		End b = new End(mtu);
		// The two ends are wired to each other, so what a sends b receives and the other way
		// round.
		a.other = b;
		b.other = a;
		PacketChannel receiver = new PacketChannel(new Device("000000000002"), b);
		receiver.listener = inbox;
		// Only the receiver has a listener; the sender's own inbox is never read.
		return new PacketChannel[] { new PacketChannel(new Device("000000000001"), a), receiver };
	}

	/** The next message inbox gets within timeout milliseconds, or null. */
	private static byte[] nextMessage(BtManager inbox, long timeout) throws InterruptedException
	{
		byte[] got = null;
		// Polls about once a millisecond until a message comes or the timeout passes.
		for (long end = System.currentTimeMillis() + timeout; (null == got) && (System.currentTimeMillis() < end); Thread.sleep(1L)) { got = inbox.pollMessage(); }
		return got;
	}

	@Test
	public void framesSplitAcrossPacketsAreJoinedAgain() throws Exception
	{
		BtManager inbox = new BtManager();
		// With an mtu of 4, every frame (9, 5 and 13 bytes) needs more than one packet, for
		// example 9 = 4 + 4 + 1.
		PacketChannel[] ends = link(4, inbox);
		PacketChannel sender = ends[0];
		PacketChannel receiver = ends[1];
		byte[][] frames = { { 10, 0, 0, 0, 1, 0, 0, 0, 3 }, { 1, 2, 3, 4, 5 }, { 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9 } };
		// Sent before start, so the frames wait in the channel until its thread runs.
		for (byte[] frame : frames) { sender.send(frame); }
		sender.start();
		receiver.start();
		for (byte[] frame : frames)
		{
			// Frames have to come back whole and in the order they were sent.
			assertArrayEquals(frame, nextMessage(inbox, 3000L));
		}
		sender.close();
		receiver.close();
	}

	@Test
	public void framesQueuedWhileTheChannelSendsStayWhole() throws Exception
	{
		// 400 rounds vary the timing between the two threads.
		for (int round = 0; round < 400; round++)
		{
			BtManager inbox = new BtManager();
			PacketChannel[] ends = link(672, inbox);
			PacketChannel sender = ends[0];
			PacketChannel receiver = ends[1];
			sender.start();
			receiver.start();
			Thread.sleep(2L);
			// Pauses of growing length let the channel's own thread take bytes between two sends.
			for (byte i = 1; i <= 5; i++)
			{
				sender.send(new byte[] { i, 0, 0, 0, 5, 0, 0, 0, i });
				// A busy wait of (round % 50) * 2000 ns, from 0 up to 98 µs, which is too short
				// for sleep.
				for (long stop = System.nanoTime() + (round % 50) * 2000L; System.nanoTime() < stop; ) {}
			}
			for (byte i = 1; i <= 5; i++)
			{
				// Each frame has to come back whole and in order, even when the channel's thread
				// was partway through sending the previous one.
				assertArrayEquals("round " + round, new byte[] { i, 0, 0, 0, 5, 0, 0, 0, i }, nextMessage(inbox, 2000L));
			}
			sender.close();
			receiver.close();
		}
	}

	@Test
	public void messageIntsRoundTripNegativesToo()
	{
		BtManager manager = new BtManager();
		// With no link, the message is left in buffer9: the type at 0 and the ints at 1 and 5.
		manager.sendMedium((byte) 10, -2, Integer.MIN_VALUE);
		assertEquals(10, manager.buffer9[0]);
		assertEquals(-2, BtManager.readInt(manager.buffer9, 1));
		// MIN_VALUE and -1 read back unchanged, so the sign bits survive.
		assertEquals(Integer.MIN_VALUE, BtManager.readInt(manager.buffer9, 5));
		// sendLong fills buffer13 with three ints, at 1, 5 and 9.
		manager.sendLong((byte) 1, Integer.MAX_VALUE, -1, 300);
		assertEquals(Integer.MAX_VALUE, BtManager.readInt(manager.buffer13, 1));
		assertEquals(-1, BtManager.readInt(manager.buffer13, 5));
		assertEquals(300, BtManager.readInt(manager.buffer13, 9));
	}

	private static ServiceRecord record(final String address, final boolean nameless)
	{
		// Only getHostDevice carries data; every other method returns an empty answer.
		return new ServiceRecord()
		{
			public DataElement getAttributeValue(int attrID) { return null; }
			public RemoteDevice getHostDevice() { return new Device(address, nameless); }
			public int[] getAttributeIDs() { return new int[0]; }
			public boolean populateRecord(int[] attrIDs) { return false; }
			public String getConnectionURL(int requiredSecurity, boolean mustBeMaster) { return null; }
			public void setDeviceServiceClasses(int classes) {}
			public boolean setAttributeValue(int attrID, DataElement attrValue) { return false; }
		};
	}

	private static ServiceRecord record(String address)
	{
		return record(address, false);
	}

	@Test
	public void disconnectAfterTheOtherEndClosedIsHarmless() throws Exception
	{
		PacketChannel[] ends = link(16, new BtManager());
		// Stands on the receiving end as its parent, the way a joining phone would.
		ServiceConnection client = new ServiceConnection(null);
		client.link = ends[1];
		ends[1].parent = client;
		ends[1].start();
		// Closing the sender makes the receiver's next receive throw, which ends its link.
		ends[0].close();
		// Waits up to 3 s for the client to notice the close.
		for (long end = System.currentTimeMillis() + 3000L; client.isConnected() && (System.currentTimeMillis() < end); Thread.sleep(1L)) {}
		assertFalse(client.isConnected());
		// Calling disconnect a second time, after the link is already gone, must not throw.
		client.disconnect();
	}

	@Test
	public void aHostThatDoesNotTellItsNameIsListedAndLinkedByItsAddress() throws Exception
	{
		BtManager manager = new BtManager();
		assertTrue(manager.startClient());
		// Waits for a real discovery on the emulated radio to end, so that the manager's discovery
		// object exists.
		for (long end = System.currentTimeMillis() + 30000L; (null == manager.deviceNames) && (System.currentTimeMillis() < end); Thread.sleep(10L)) {}
		// discovery is private, so reflection is used to feed it records directly.
		Field field = BtManager.class.getDeclaredField("discovery");
		field.setAccessible(true);
		DeviceDiscovery discovery = (DeviceDiscovery) field.get(manager);
		discovery.servicesDiscovered(1, new ServiceRecord[] { record("0000000000A1", true) });
		discovery.servicesDiscovered(2, new ServiceRecord[] { record("0000000000B2") });
		manager.refreshDeviceNames();
		// Names follow the order the records came in; the host that gives no name is listed by its
		// address.
		assertEquals(Arrays.asList("0000000000A1", "phone"), Arrays.asList(manager.deviceNames));
		// A channel to a nameless device takes the address as its name.
		assertEquals("0000000000A1", new PacketChannel(new Device("0000000000A1", true), new End(16)).name);
	}

	@Test
	public void aHostAnsweringTwiceIsListedOnce() throws Exception
	{
		DeviceDiscovery discovery = new DeviceDiscovery("6a666b2a468411dc83140800200c9a66", false);
		discovery.servicesDiscovered(1, new ServiceRecord[] { record("0000000000A1") });
		discovery.servicesDiscovered(2, new ServiceRecord[] { record("0000000000A1") });
		discovery.servicesDiscovered(3, new ServiceRecord[] { record("0000000000B2") });
		discovery.servicesDiscovered(4, new ServiceRecord[] { record("0000000000C3"), record("0000000000D4") });
		// The second answer from A1 is not added, and neither are the records of the fourth call.
		assertEquals(2, discovery.services.size());
		// The entries keep the order in which they were first seen.
		assertEquals(Arrays.asList("0000000000A1", "0000000000B2"), Arrays.asList(
			((ServiceRecord) discovery.services.elementAt(0)).getHostDevice().getBluetoothAddress(),
			((ServiceRecord) discovery.services.elementAt(1)).getHostDevice().getBluetoothAddress()));
	}
}
