/*
 * Walks a first start through the language picker and the sound question, then restarts to check
 * that the choice is stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest
{
	@Test
	public void languagePickerThenSoundQuestionThenMainMenuAndTheLanguageIsKept() throws Exception
	{
		Phone.start();
		assertEquals(1, Phone.screen());
		assertEquals("English", Phone.items()[0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, Phone.screen());
		// The second language is picked, so the next screens use its texts.
		assertEquals("Mit Ton spielen?", Phone.items()[0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.screen());
		assertEquals("Spielen", Phone.items()[0]);
		// The second answer turns sound off.
		assertEquals(false, Phone.field("soundOn"));

		Phone.restartMenu();
		// After a restart the language screen is skipped and the stored index comes back.
		assertTrue(Phone.waitScreen(2, 2000L));
		assertEquals(2, Phone.get("BombermanCanvas", "languageIndex"));
	}
}
