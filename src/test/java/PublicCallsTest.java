/*
 * Starts the MIDlet, stops its loop with destroyApp and keeps its canvas, so the test thread can
 * call the canvas's methods one at a time. Records and the best score are ranked and stored with
 * the progress. The loading bar is drawn into an off-screen image and sampled pixel by pixel.
 * Paged text, the settings panel and the info screen are laid out, with private fields read by
 * reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The calls the match makes on the menu, with the menu's own loop stopped. */
public class PublicCallsTest
{
	private static BombermanCanvas menu;

	@BeforeClass
	public static void startAndStopTheLoop() throws Exception
	{
		Phone.start();
		Phone.firstStart();
		// The wait after destroyApp lets the loop end before the test calls the canvas itself.
		GMIDlet.midlet.destroyApp(true);
		Thread.sleep(200L);
		menu = GMIDlet.canvas;
	}

	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masking drops the alpha byte, so colours compare as plain 24-bit RGB values.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void recordsRankByLevelThenBombsAndAreStoredWithTheProgress() throws Exception
	{
		// Bombs break ties on level: 1000 with 9 bombs goes above the stored 1000 with 6, and the
		// 600 record returns false.
		assertTrue(menu.addRecord(1000, 5, 9));
		assertArrayEquals(new int[] { 2500, 1000, 1000 }, menu.recordLevels);
		assertArrayEquals(new int[] { 11, 9, 6 }, menu.recordBombs);
		assertFalse(menu.addRecord(600, 1, 3));
		assertTrue(menu.updateMaxScore(40));
		assertFalse(menu.updateMaxScore(30));

		// resetProgress stores the zeroed progress with the records, so loadRecords brings back
		// bombs and lives 0, the top level 2500 and the best score 40 over the values written
		// after it.
		menu.bombs = 2;
		menu.lives = 3;
		menu.resetProgress();
		menu.bombs = 7;
		menu.recordLevels[0] = 0;
		menu.maxScore = 0;
		Method load = BombermanCanvas.class.getDeclaredMethod("loadRecords");
		load.setAccessible(true);
		load.invoke(menu);
		assertEquals(0, menu.bombs);
		assertEquals(0, menu.lives);
		assertEquals(2500, menu.recordLevels[0]);
		assertEquals(40, menu.maxScore);
	}

	@Test
	public void loadingBarFillsWithTheProgress() throws Exception
	{
		int width = (Integer) field("width");
		int height = (Integer) field("height");
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		menu.setProgress(500);
		menu.drawLoading(g);
		int lineH = Font.lineHeight();
		// The bar lies under the vertically centred text line. Progress 500 fills half of the
		// inner width, which starts at x 16: with a width of 240, filled is 104, so x 17 and x 119
		// carry the fill colour and x 121 the background.
		int barY = (height - lineH) / 2 + 5 + lineH + 10 + 3;
		int filled = (width - 32) / 2;
		assertEquals(16566300, pixel(image, 17, barY));
		assertEquals(16566300, pixel(image, 16 + filled - 1, barY));
		assertEquals(10822, pixel(image, 16 + filled + 1, barY));

		// A negative progress hides the bar, so the image cleared to black stays black at the same
		// point.
		menu.setProgress(-1);
		assertFalse(menu.showProgress);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		menu.drawLoading(g);
		assertEquals(0, pixel(image, 17, barY));
	}

	@Test
	public void pagedTextEndsWithItsChoiceOnTheLastPage() throws Exception
	{
		Graphics g = Image.createImage(240, 320).getGraphics();
		menu.setScreenItems(6);
		int pages = menu.pageCount;
		assertTrue(1 <= pages);
		// stepPage returns true while a later page remains; the step onto the last page and any
		// step after it return false.
		for (int page = 1; page < pages; page++) { assertEquals(page < pages - 1, menu.stepPage(6, false, true)); }
		assertFalse(menu.stepPage(6, false, true));
		menu.drawTitledMenu(g, true, 0, 0, 240, 320);
		assertTrue(menu.pageHeight() > 4 * Font.lineHeight());

		menu.setScreenItems(17);
		menu.drawTitledMenu(g, false, 0, 0, 240, 320);
		// Screen 17 shows its two choices as extra lines, and its page height is four line heights
		// more than its text lines.
		assertArrayEquals(new String[] { "Continue", "New game" }, (String[]) field("extraLines"));
		assertEquals((4 + ((String[]) field("lines")).length) * Font.lineHeight(), menu.pageHeight());
	}

	@Test
	public void settingsPanelAndInfoScreen() throws Exception
	{
		Graphics g = Image.createImage(240, 320).getGraphics();
		menu.initSettings();
		assertArrayEquals(new String[] { "Music", "Volume", "Difficulty", "Back to game" }, (String[]) field("menuItems"));
		menu.drawSettings(g, 3, 0, 40, 240, 200);

		menu.initInfo();
		assertEquals("Demo", field("menuTitle"));
		menu.drawInfo(g);
		// Its link pauses the game before the phone opens it.
		GMIDlet.screen.keyPressed(-6);
		GMIDlet.screen.keyReleased(-6);
		GameIO.nextFrame();
		menu.handleInput();
		assertEquals(true, field("paused"));
		GameIO.nextFrame();

		BombermanCanvas.drawProgressBar(g, 240, 320);
	}

	private static Object field(String name) throws Exception
	{
		java.lang.reflect.Field field = BombermanCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(menu);
	}

	/** The menu's title font. */
	private static final class Font
	{
		static int lineHeight()
		{
			return javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM).getHeight();
		}
	}
}
