/*
 * Opens help from the main menu, scrolls it, jumps to two topics through the topic list, and
 * leaves it with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
	@Test
	public void helpScrollsAndJumpsToATopic() throws Exception
	{
		Phone.start();
		Phone.firstStart();
		for (int i = 0; i < 4; i++) { Phone.press(Phone.DOWN); }
		Phone.press(Phone.FIRE);
		assertEquals(7, Phone.screen());
		assertTrue(Phone.items()[0].startsWith("Clear each maze"));

		// A held key counts as down on every frame it spans, so 350 ms scrolls more than one line.
		Phone.hold(Phone.DOWN, 350L);
		int scrolled = (Integer) Phone.field("scrollPos");
		assertTrue(0 < scrolled);
		Phone.press(Phone.UP);
		// A single press moves exactly one line.
		assertEquals(scrolled - 1, Phone.field("scrollPos"));

		Phone.press(Phone.LEFT_SOFT);
		// The left soft key opens the nine-topic list.
		assertEquals(true, Phone.field("showingTopics"));
		assertEquals("Goal,Controls,Items,Modes,Two phones,Options,Records,Pause,About", String.join(",", (String[]) Phone.field("helpItems")));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// The third topic, "Items", moves scrollPos to that topic's first line.
		Phone.press(Phone.FIRE);
		assertEquals(false, Phone.field("showingTopics"));
		assertTrue(Phone.items()[(Integer) Phone.field("scrollPos")].startsWith("Blasts uncover"));

		Phone.press(Phone.LEFT_SOFT);
		// The list keeps its last selection, so six more steps from "Items" reach "About", the
		// ninth topic.
		for (int i = 0; i < 6; i++) { Phone.press(Phone.DOWN); }
		Phone.press(Phone.FIRE);
		assertTrue(Phone.items()[(Integer) Phone.field("scrollPos")].startsWith("Bomb Maze, version"));

		Phone.press(Phone.RIGHT_SOFT);
		// The right soft key leaves help for the main menu.
		assertEquals(3, Phone.screen());
	}
}
