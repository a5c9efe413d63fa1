/*
 * Starts the MIDlet and stops its loop, then tests the text and input helpers directly. StringUtil
 * wraps at bars and widths into pages, fits, fills templates and pads numbers. TextResource
 * answers its keys and fails on a missing file. GameIO decodes key codes into masks frame by
 * frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text layout, text resources and keys the screens rest on, with the menu's loop stopped. */
public class TextAndKeysTest
{
	@BeforeClass
	public static void startAndStopTheLoop() throws Exception
	{
		Phone.start();
		GMIDlet.midlet.destroyApp(true);
		Thread.sleep(200L);
	}

	@Test
	public void wrapBreaksAtBarsAndWidthAndCutsPages()
	{
		StringUtil font = new StringUtil(Font.getDefaultFont(), 0);
		// A bar breaks the line and two bars give an empty line; with a page height of 0 all lines
		// come back as one page.
		assertArrayEquals(new String[][] { { "a", "b", "", "c" } }, font.wrapText("a|b||c", 200, 0));

		String text = "the quick brown fox jumps over the lazy dog again and again";
		String[] lines = font.wrapText(text, 60, 0)[0];
		assertTrue(1 < lines.length);
		// A line may pass the width only when it holds no space to break at, and joining the lines
		// with spaces gives back the text, so no word is lost.
		for (String line : lines) { assertTrue(line, font.textWidth(line) <= 60 || -1 == line.indexOf(' ')); }
		assertEquals(text, String.join(" ", lines));

		// Two line heights plus one pixel hold two lines per page, so five lines become pages of
		// 2, 2 and 1.
		assertArrayEquals(new String[][] { { "1", "2" }, { "3", "4" }, { "5" } }, font.wrapText("1|2|3|4|5", 100, 2 * font.lineHeight() + 1));

		assertEquals("abc", font.fitText("abcdefgh", font.textWidth("abc")));
		// %1 with a null value becomes empty, which leaves x y, and a template without a place
		// comes back unchanged.
		assertEquals("x y", StringUtil.fillTemplate(null, "x %1y"));
		assertEquals("no place", StringUtil.fillTemplate("v", "no place"));
		// padNumber pads with zeros up to the width and never cuts, so 5 gives 05 and 123 stays as
		// it is.
		assertEquals("05", StringUtil.padNumber(5, 2));
		assertEquals("123", StringUtil.padNumber(123, 2));
	}

	@Test
	public void textResourceAnswersNullForAnAbsentKeyAndThrowsForAMissingFile() throws Exception
	{
		TextResource resource = new TextResource("/text__en.txt");
		assertTrue(resource.hasKey("menu"));
		assertEquals("Exit", resource.getStrings("menu")[1]);
		assertNull(resource.getStrings("absent"));
		try
		{
			new TextResource("/text__xx.txt");
			assertTrue(false);
		}
		catch (IOException expected) {}
	}

	private static void tap(int keyCode)
	{
		GMIDlet.screen.keyPressed(keyCode);
		GMIDlet.screen.keyReleased(keyCode);
		GameIO.nextFrame();
	}

	@Test
	public void keysDecodeToTheMenuMasksAndAFlushForgetsAHeldKey()
	{
		GMIDlet.screen.keyPressed(-1);
		GameIO.nextFrame();
		// wasPressed holds only for the frame after the press, isDown stays true while the key is
		// held, and flushInput forgets the held key before its release.
		assertTrue(GameIO.wasPressed(1028));
		assertFalse(GameIO.wasPressed(65552));
		GameIO.nextFrame();
		assertFalse(GameIO.wasPressed(1028));
		assertTrue(GameIO.isDown(4));
		GameIO.flushInput();
		assertFalse(GameIO.isDown(-1));
		GMIDlet.screen.keyReleased(-1);

		tap(Canvas.KEY_NUM8);
		assertTrue(GameIO.wasPressed(65552));
		tap(Canvas.KEY_NUM5);
		assertTrue(GameIO.wasPressed(270368));
		// The left soft key gives the same mask as fire and 5, and the right soft key gives one of
		// its own.
		tap(-6);
		assertTrue(GameIO.wasPressed(270368));
		tap(-7);
		assertTrue(GameIO.wasPressed(524288));
		assertFalse(GameIO.wasPressed(270368));
		tap(Canvas.KEY_STAR);
		assertTrue(GameIO.wasPressed(-1));
		// The star key matches -1, which has all bits set, but none of the masks checked above.
		assertFalse(GameIO.wasPressed(270368 | 524288 | 66580 | 4098 | 16392));
	}
}
