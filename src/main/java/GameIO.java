import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The phone side: the full-screen canvas, its keys as bit masks, the soft key labels and the
 * jar's resources.
 */
public final class GameIO extends GameCanvas
{
	/** Sent in Bluetooth messages. */
	public static int playerId = 0;

	/** Keys held now. */
	private static int held = 0;

	/** Keys that went down during the frame being read. */
	private static int pressed = 0;

	/** Keys that went down since the frame began. */
	private static int latched = 0;

	/**
	 * Empty rather than null, and setSoftKeys maps null to empty too, so softKey never returns
	 * null.
	 */
	private static String leftSoftKey = "";

	private static String rightSoftKey = "";

	public GameIO()
	{
		// false keeps keyPressed and keyReleased called for the game keys as well.
		super(false);
		setFullScreenMode(true);
	}

	/**
	 * LEFT 2, UP 4, RIGHT 8, DOWN 16, FIRE 32, NUM0..NUM9 256..131072, soft keys 262144 and
	 * 524288. A key without a mask of its own gives 1, so it still counts as any key.
	 */
	private int keyMask(int keyCode)
	{
		// KEY_NUM0 to KEY_NUM9 are consecutive codes, so NUM5 gives 256 << 5 = 8192.
		if ((KEY_NUM0 <= keyCode) && (keyCode <= KEY_NUM9)) { return 256 << (keyCode - KEY_NUM0); }
		// These two codes match the ones softKey uses for the left and right soft keys.
		if (-6 == keyCode) { return 262144; }
		if (-7 == keyCode) { return 524288; }
		try
		{
			// getGameAction throws for a code that is not a key; that case falls through to 1.
			switch (getGameAction(keyCode))
			{
			case LEFT:
				return 2;
			case UP:
				return 4;
			case RIGHT:
				return 8;
			case DOWN:
				return 16;
			case FIRE:
				return 32;
			default:
				break;
			}
		}
		catch (Exception e) {}
		return 1;
	}

	/** Paints the menu's frame and shows it. */
	public void showFrame(BombermanCanvas menu)
	{
		Graphics g = getGraphics();
		menu.paint(g);
		menu.drawLoading(g);
		flushGraphics();
	}

	protected void keyPressed(int keyCode)
	{
		int mask = keyMask(keyCode);
		held |= mask;
		// latched keeps a press even when the key is released before the next frame starts.
		latched |= mask;
	}

	protected void keyReleased(int keyCode)
	{
		// Only held is cleared, so a press and release within one frame still shows in pressed.
		held &= ~keyMask(keyCode);
	}

	/** Starts a frame: the keys pressed since the last one are what wasPressed answers. */
	public static void nextFrame()
	{
		// Each press reaches wasPressed in one frame only, the one after it happened.
		pressed = latched;
		latched = 0;
	}

	/** A key that went down during the frame counts as held in it, however short the press. */
	public static boolean isDown(int mask)
	{
		return 0 != ((held | pressed) & mask);
	}

	public static boolean wasPressed(int mask)
	{
		return 0 != (pressed & mask);
	}

	/** Forgets every key, so a key still held counts once. */
	public static void flushInput()
	{
		held = 0;
		pressed = 0;
		latched = 0;
	}

	/** A null label leaves that soft key empty. */
	public static void setSoftKeys(String left, String right)
	{
		leftSoftKey = null == left ? "" : left;
		rightSoftKey = null == right ? "" : right;
	}

	/** -6 is the left soft key, -7 the right one. */
	public static String softKey(int keyCode)
	{
		return -6 == keyCode ? leftSoftKey : rightSoftKey;
	}

	public static DataInputStream openResource(String name) throws IOException
	{
		return new DataInputStream(GameIO.class.getResourceAsStream(name));
	}

	/** An int length, then that many bytes of PNG, read as the menu's own image paks. */
	public static Image readImage(DataInputStream stream) throws Exception
	{
		return BombermanCanvas.readImage(stream);
	}

	public static void closeResource(DataInputStream stream) throws Exception
	{
		BombermanCanvas.closeStream(stream);
	}

	public static void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor)
	{
		// Copies the w by h region at srcX, srcY unrotated, placed at x, y by anchor.
		g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, anchor);
	}

	/** Follows the music option, which the menu has just changed. */
	public static void toggleMusic()
	{
		GMIDlet.sound.applySettings();
	}
}
