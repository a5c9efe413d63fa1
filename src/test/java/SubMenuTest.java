/*
 * Drives the sub-menu: a new game and a custom game hand over and come back to screen 4, and then
 * the credits and records screens open. musicIndex is written before New game so that its reset to
 * 0 shows the hand-over ran. The custom game's setup rows are set with short and held presses, and
 * the records list is checked line by line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubMenuTest
{
	@Test
	public void newAndCustomGameHandOverAndComeBackCreditsAndRecords() throws Exception
	{
		Phone.start();
		Phone.toSubMenu();
		assertEquals(4, Phone.screen());
		assertEquals("New game,Two phones,Custom game,Records,Credits", String.join(",", Phone.items()));

		Phone.set("musicIndex", 9);
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.field("musicIndex"));
		assertEquals(false, Phone.field("exitRequested"));
		assertEquals(4, Phone.screen());

		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(11, Phone.screen());
		// A held key moves the player choice once; the time and speed keep changing.
		Phone.hold(Phone.RIGHT, 400L);
		assertEquals(1, Phone.field("selectedIndex"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		assertEquals(5, Phone.field("levelIndex"));
		Phone.press(Phone.DOWN);
		Phone.hold(Phone.RIGHT, 400L);
		assertTrue(130 < (Integer) Phone.field("timeLeft"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		assertEquals(3, Phone.field("speed"));
		// Down from speed, the last row, wraps the setup cursor back to 0.
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.field("setupCursor"));
		Phone.press(Phone.FIRE);
		// The custom start leaves musicIndex at 3, where New game set 0.
		assertEquals(3, Phone.field("musicIndex"));
		assertEquals(4, Phone.screen());

		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(8, Phone.screen());
		assertEquals("Bomb Maze", Phone.items()[0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Phone.screen());

		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.screen());
		String[] records = Phone.items();
		// Five record lines are followed by a date line in day.month.year - hours:minutes form.
		assertEquals(6, records.length);
		assertEquals("Level 2500 - Bombs 11", records[0]);
		assertEquals("Level 600 - Bombs 3", records[4]);
		assertTrue(records[5].matches("Date \\d{1,2}\\.\\d{1,2}\\.20\\d\\d - \\d\\d:\\d\\d"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Phone.screen());
	}
}
