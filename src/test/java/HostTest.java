/*
 * This phone hosts a two-phone game while a BtManager on a second emulated stack discovers it,
 * connects, sends one message and collects what the host sends until play starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/** This phone hosts; the other phone is a BtManager on an emulated device of its own. */
public class HostTest
{
	/**
	 * One radio serves every test in the class.
	 */
	@ClassRule
	public static final Radio radio = new Radio();

	@Test
	public void hostWaitsForThePeerThenSendsTheSettingsAndTheStart() throws Exception
	{
		Phone.toTwoPhones();
		assertEquals(12, Phone.screen());
		Phone.press(Phone.FIRE);
		assertEquals(14, Phone.screen());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(16, Phone.screen());
		// The hint on this screen moves left over time.
		int hintX = (Integer) Phone.field("hintX");
		Thread.sleep(300L);
		assertTrue((Integer) Phone.field("hintX") < hintX);

		final BtManager peer = new BtManager();
		final List<byte[]> received = new ArrayList<byte[]>();
		final String[] peerName = new String[1];
		// The peer runs on a Bluetooth stack of its own, so it shows up as a separate device.
		Thread other = EmulatorTestsHelper.runNewEmulatorStack(new Runnable()
		{
			public void run()
			{
				try
				{
					peerName[0] = BtManager.getLocalName();
					peer.startClient();
					// Discovery fills deviceNames once it ends, and only the host should be found.
					while (null == peer.deviceNames) { Thread.sleep(100L); }
					assertEquals(1, peer.deviceNames.length);
					assertTrue(peer.connectService(0));
					// Type 10 with ints 5 and 3, the same shape of message the host sends.
					peer.sendMedium((byte) 10, 5, 3);
					// Collects for up to 20 s, or until six messages have arrived.
					for (long end = System.currentTimeMillis() + 20000L; (received.size() < 6) && (System.currentTimeMillis() < end); Thread.sleep(20L))
					{
						byte[] data = peer.pollMessage();
						if (null != data) { received.add(data); }
					}
					peer.disconnect();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});

		assertTrue(Phone.waitScreen(24, 30000L));
		// 17 is the length of " connected. Press", the text that follows the peer's name.
		assertEquals(peerName[0] + " connected. Press", String.join(" ", Phone.items()).substring(0, peerName[0].length() + 17));
		Phone.press(Phone.FIRE);
		assertEquals(19, Phone.screen());
		// The countdown runs once the peer's player is in, then play takes over and the link closes.
		assertTrue(Phone.waitScreen(4, 10000L));
		assertEquals(3, Phone.field("portalState"));
		// The link is closed once play takes over.
		assertFalse(GMIDlet.canvas.client.isConnected());
		other.join(5000L);

		// Each pair is a message's type byte and its second int; the fifth carries the host's play
		// time.
		int[][] expected = { { 10, 1 }, { 11, 1 }, { 13, 120 }, { 12, 3 }, { 0, (int) GMIDlet.canvas.lastPlayTime }, { 1, 60 } };
		assertEquals(expected.length, received.size());
		for (int i = 0; i < expected.length; i++)
		{
			// Offset 5 skips the type byte and the first int.
			assertArrayEquals(expected[i], new int[] { received.get(i)[0], BtManager.readInt(received.get(i), 5) });
		}
	}
}
