/*
 * Starts the menu with a lang text that has a demo section, then checks the store name, the demo
 * links, and the shortened main and sub-menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A lang.txt of its own with a demo key. */
public class DemoTest
{
	@Test
	public void demoModeShowsTheShortMenusAndKeepsItsOwnStore() throws Exception
	{
		Phone.startWithLang("[lang]\nen,English\n[demo]\nmsg__en=Demo of the game\nurl__en=http://demo.example.com/full\n"
			+ "[urls]\nportal=http://portal.example.com/scores\ncommunity=http://community.example.com/highscore?GID=42&id\n");
		// The demo store takes a "_demo" suffix.
		assertEquals("BombermanV2_demo", Phone.field("storeName"));
		assertEquals("http://demo.example.com/full", Phone.get("BombermanCanvas", "demoUrl"));
		// A demo message drops the community link.
		assertNull(Phone.get("BombermanCanvas", "communityUrl"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// The four items match menuDemo's ids 0, 4, 5 and 1.
		assertEquals("Play,Options,Help,Exit", String.join(",", Phone.items()));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.screen());
		// Two items, as in subMenuDemo.
		assertEquals("New game,Credits", String.join(",", Phone.items()));
	}
}
