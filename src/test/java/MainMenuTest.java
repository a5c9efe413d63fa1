import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MainMenuTest
{
	/**
	 * The listener fills this from the emulator while the test polls and reads it, so it must take
	 * concurrent adds.
	 */
	private final List<String> messages = new CopyOnWriteArrayList<String>();

	/** Opens the link of the screen with the left soft key and returns the address the phone got. */
	private String openLink() throws Exception
	{
		// Emptied first so that get(0) below is the message of this press, not an earlier link.
		messages.clear();
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !messages.isEmpty();
			}
		}, 2000L));
		// The game pauses for the link and goes on with any key.
		assertTrue((Boolean) Phone.field("paused"));
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.field("paused"));
		String message = messages.get(0);
		// The address is what follows "URL:"; 4 is that marker's length.
		return message.substring(message.indexOf("URL:") + 4).trim();
	}

	@Test
	public void everyEntryOfTheMainMenu() throws Exception
	{
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				if (text.contains("URL:")) { messages.add(text); }
			}
		});
		Phone.start();
		Phone.firstStart();
		assertEquals("Play,High score,Scores,Options,Help,Exit", String.join(",", Phone.items()));

		// Back asks for a quick game: no stays in the menu, yes hands over to play and comes back.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(13, Phone.screen());
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// The hand-over to play and the way back take time, so the screen is polled for up to a
		// second.
		assertTrue(Phone.waitScreen(4, 1000L));
		Phone.press(Phone.RIGHT_SOFT);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Screen 5 is Scores, whose left soft key opens its link.
		assertEquals(5, Phone.screen());
		assertEquals("http://portal.example.com/scores", openLink());
		Phone.press(Phone.RIGHT_SOFT);

		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(9, Phone.screen());
		// GID and language are fixed; id is 32 hex digits; s is a two-digit checksum followed by
		// the scrambled level in hex.
		Matcher link = Pattern.compile("http://community\\.example\\.com/highscore\\?GID=42&id=([0-9a-f]{32})&l=en&s=([0-9a-f]{2})([0-9a-f]+)").matcher(openLink());
		assertTrue(link.matches());
		// The checksum makes the bytes of the scrambled best level add up to a multiple of 256.
		int value = (int) Long.parseLong(link.group(3), 16);
		assertEquals(0, (Integer.parseInt(link.group(2), 16) + (value & 255) + (value >> 8 & 255) + (value >> 16 & 255) + (value >>> 24)) % 256);
		Phone.press(Phone.RIGHT_SOFT);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(6, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(7, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);

		// Play shows the mode choice, with its help text, the first time only.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(26, Phone.screen());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(Phone.strings(6)[3].substring(0, 20), Phone.items()[0].substring(0, 20));
		assertEquals(true, Phone.field("showingModeHelp"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.screen());
		assertEquals(true, Phone.field("fastMode"));
		Phone.press(Phone.RIGHT_SOFT);
		// The second time, Play goes straight to the sub-menu without the mode choice.
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.screen());
		Phone.press(Phone.RIGHT_SOFT);

		Phone.press(Phone.UP);
		// Up from the first entry wraps to Exit; the test passes once another MIDlet is current.
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The current MIDlet may be null for a moment; waitFor counts that
				// NullPointerException as not yet.
				return !"GMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
			}
		}, 2000L));
	}
}
