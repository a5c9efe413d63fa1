/*
 * Runs a two-phone search with BlueCove's emulated radio and no phone hosting. The test waits up
 * to 30 seconds for the canvas to report no devices, with an empty device list and the error text
 * of string slot 12. The right soft key then leaves each screen, including the search and the
 * host's wait, and every step is checked by screen number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

public class NoHostTest
{
	@ClassRule
	public static final Radio radio = new Radio();

	@Test
	public void searchWithoutAHostEndsWithNoDevicesAndBackLeavesEachScreen() throws Exception
	{
		Phone.toTwoPhones();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(17, Phone.screen());
		// waitFor treats a NullPointerException as not yet, so a null field during the search just
		// means another poll.
		assertTrue(Phone.waitFor(() -> (Boolean) Phone.field("noDevicesFound"), 30000L));
		String[] noDevices = GMIDlet.canvas.client.deviceNames;
		assertEquals(0, noDevices.length);
		assertEquals(String.join(" ", Phone.strings(12)[1]), String.join(" ", (String[]) Phone.field("errorText")));

		Phone.press(Phone.FIRE);
		assertEquals(15, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(12, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Phone.screen());

		// Back also leaves the search and the host's wait.
		Phone.press(Phone.FIRE);
		assertEquals(12, Phone.screen());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(16, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(14, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(17, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(15, Phone.screen());
	}
}
