/*
 * This phone joins a host that is a BtManager on a second emulated stack. The host waits for the
 * phone's first message, sends five settings messages and then closes the link, and the test
 * checks that each one lands in the menu's state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/** This phone joins; the host is a BtManager on an emulated device of its own. */
public class JoinTest
{
	@ClassRule
	public static final Radio radio = new Radio();

	@Test
	public void joinFindsTheHostConnectsAndTakesItsSettings() throws Exception
	{
		final BtManager host = new BtManager();
		final byte[][] player = new byte[1][];
		final String[] hostName = new String[1];
		Thread other = EmulatorTestsHelper.runNewEmulatorStack(new Runnable()
		{
			public void run()
			{
				try
				{
					hostName[0] = BtManager.getLocalName();
					// The host has to be listening before the phone searches.
					assertTrue(host.startServer());
					// Waits up to 40 s for the joining phone's first message.
					for (long end = System.currentTimeMillis() + 40000L; (null == player[0]) && (System.currentTimeMillis() < end); Thread.sleep(20L))
					{
						player[0] = host.pollMessage();
					}
					// The first int of each message is 5, the id the phone takes as its playerId;
					// the second int is the value.
					host.sendMedium((byte) 11, 5, 4);
					host.sendMedium((byte) 13, 5, 300);
					host.sendMedium((byte) 12, 5, 9);
					host.sendMedium((byte) 10, 5, 2);
					host.sendMedium((byte) 0, 5, 12345);
					// Keeps the link open long enough for the phone to read every message before
					// it closes.
					Thread.sleep(3000L);
					host.disconnect();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});

		Phone.toTwoPhones();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(15, Phone.screen());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(17, Phone.screen());
		// The search result list appears once discovery ends.
		assertTrue(Phone.waitScreen(18, 30000L));
		// The list cuts names to its width.
		assertEquals(1, Phone.items().length);
		// startsWith, because the list shortens names to fit its width.
		assertTrue(hostName[0].startsWith(Phone.items()[0]));
		Phone.press(Phone.FIRE);
		assertEquals(25, Phone.screen());
		assertTrue(String.join(" ", Phone.items()).startsWith("Connected to " + hostName[0]));

		assertTrue(Phone.waitScreen(19, 10000L));
		// The phone announces itself with type 10 and value 1.
		assertArrayEquals(new int[] { 10, 1 }, new int[] { player[0][0], BtManager.readInt(player[0], 5) });
		// Types 11, 13, 12, 10 and 0 set the level, time, speed, portal state and play time, in
		// that order.
		assertEquals(4, Phone.field("levelIndex"));
		assertEquals(300, Phone.field("timeLeft"));
		assertEquals(9, Phone.field("speed"));
		assertEquals(2, Phone.field("portalState"));
		assertEquals(12345L, GMIDlet.canvas.lastPlayTime);
		assertEquals(5, GameIO.playerId);
		assertTrue(Phone.waitScreen(4, 10000L));
		// Play closes the link.
		assertFalse(GMIDlet.canvas.client.isConnected());
		other.join(5000L);
	}
}
