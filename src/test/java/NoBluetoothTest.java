/*
 * Starts the MIDlet with a lang.txt of one language whose bluetooth link is marked absent, then
 * checks that the main menu, the sub-menu and the help topics each lose their two-phone entries,
 * while the Options help still opens on its own text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A lang.txt of its own: one language, no links, and Bluetooth marked as missing. */
public class NoBluetoothTest
{
	@Test
	public void withoutBluetoothTheTwoPhoneItemAndItsHelpTopicAreHidden() throws Exception
	{
		Phone.startWithLang("[lang]\nen,English\n[urls]\nbluetooth=http://no-bluetooth\n");
		assertEquals(2, Phone.screen());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("Play,Options,Help,Exit", String.join(",", Phone.items()));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.screen());
		assertEquals("New game,Custom game,Records,Credits", String.join(",", Phone.items()));

		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(7, Phone.screen());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("Goal,Controls,Items,Modes,Options,Records,Pause,About", String.join(",", (String[]) Phone.field("helpItems")));
		// Four steps down from the first topic reach index 4, Options in the list above.
		for (int i = 0; i < 4; i++) { Phone.press(Phone.DOWN); }
		Phone.press(Phone.FIRE);
		assertTrue(Phone.items()[(Integer) Phone.field("scrollPos")].startsWith("Mode, music"));
	}
}
