/*
 * Walks the Options screen row by row, checking the canvas fields and the volume button's
 * animation after each key. It then writes opposite values into the fields and restarts the menu
 * through screen 0, so the checks at the end only pass if the menu reloads the choices it stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class OptionsTest
{
	/** The animation a button sheet plays. */
	private static int animation(int button) throws Exception
	{
		Object sheet = ((Object[]) Phone.field("buttons"))[button];
		Field field = sheet.getClass().getDeclaredField("animation");
		field.setAccessible(true);
		return (Integer) field.get(sheet);
	}

	@Test
	public void eachOptionChangesAndIsKeptAfterARestart() throws Exception
	{
		Phone.start();
		Phone.firstStart();
		for (int i = 0; i < 3; i++) { Phone.press(Phone.DOWN); }
		Phone.press(Phone.FIRE);
		assertEquals(6, Phone.screen());
		assertEquals("Mode,Music,Volume,Difficulty,Language", String.join(",", Phone.items()));

		Phone.press(Phone.RIGHT);
		assertEquals(true, Phone.field("fastMode"));

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(false, Phone.field("musicOn"));
		assertEquals(0, animation(1));

		// Volume steps up and down with its button animation; 0 turns the sound off.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(2, Phone.field("volume"));
		assertEquals(6, animation(0));
		assertEquals(true, Phone.field("soundOn"));
		Phone.press(Phone.LEFT);
		assertEquals(1, Phone.field("volume"));
		assertEquals(17, animation(0));
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.field("volume"));
		assertEquals(false, Phone.field("soundOn"));
		// Fire on the volume row leaves the volume at 0 and only steps the button animation, which
		// shows 20 after six presses.
		for (int i = 0; i < 6; i++) { Phone.press(Phone.FIRE); }
		assertEquals(0, Phone.field("volume"));
		assertEquals(20, animation(0));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(2, Phone.field("difficulty"));

		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		// Right goes to German and right again back to English; the left after that returns to
		// German, which is why leaving Options shows Spielen and languageIndex ends at 2.
		assertEquals("Modus", Phone.items()[0]);
		Phone.press(Phone.RIGHT);
		assertEquals("Mode", Phone.items()[0]);
		Phone.press(Phone.LEFT);

		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.screen());
		assertEquals("Spielen", Phone.items()[0]);

		// restartMenu sets languageIndex and screen to 0, so the asserts below hold only if the
		// stored values replace these written ones.
		Phone.set("fastMode", false);
		Phone.set("musicOn", true);
		Phone.set("volume", 5);
		Phone.set("difficulty", 1);
		Phone.restartMenu();
		assertTrue(Phone.waitScreen(2, 2000L));
		assertEquals(true, Phone.field("fastMode"));
		assertEquals(false, Phone.field("musicOn"));
		assertEquals(2, Phone.field("volume"));
		assertEquals(2, Phone.field("difficulty"));
		assertEquals(2, Phone.get("BombermanCanvas", "languageIndex"));
	}
}
