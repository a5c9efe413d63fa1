import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs GMIDlet in MicroEmulator's headless phone in this JVM, presses its keys and
 * reads the menu's state. Works through reflection, so the MIDlet may come from a class loader
 * of its own.
 */
public final class Phone
{
	/**
	 * Negative key codes for the arrows, fire and soft keys, passed straight to the screen's
	 * keyPressed and keyReleased.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Set once the MIDlet runs. Every reflective lookup goes through it, so the classes found are
	 * the MIDlet's own.
	 */
	private static ClassLoader loader;

	private Phone()
	{
	}

	/** Starts the MIDlet from the test class path and waits for its first screen. */
	public static void start() throws Exception
	{
		// With the system class loader, tests may also use GMIDlet's statics directly, as the same
		// classes.
		launch("--appclassloader", "system", "GMIDlet");
	}

	/**
	 * Starts the MIDlet with a lang.txt of its own: from a folder holding it and then
	 * target/classes, in the phone's own class loader.
	 */
	public static void startWithLang(String langTxt) throws Exception
	{
		// The folder comes first on the class path, so its lang.txt is found before the one in
		// target/classes.
		Path folder = Files.createTempDirectory("lang");
		Files.write(folder.resolve("lang.txt"), langTxt.getBytes("UTF-8"));
		launch("--appclasspath", folder.toString(), "--appclasspath", "target/classes", "GMIDlet");
	}

	private static void launch(String... args) throws Exception
	{
		Headless.main(args);
		// Waits until GMIDlet is current, its canvas exists and the menu has left screen 0.
		waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				if ((null == midlet) || !"GMIDlet".equals(midlet.getClass().getName())) { return false; }
				// The loader is taken from the running MIDlet, for whichever launch option was
				// used.
				loader = midlet.getClass().getClassLoader();
				return (null != get("GMIDlet", "canvas")) && (0 != screen());
			}
		}, 10000L);
	}

	/** Chooses English and no sound on the first start, which leads to the main menu. */
	public static void firstStart() throws Exception
	{
		press(FIRE);
		press(DOWN);
		press(FIRE);
	}

	/** From the first start through the mode choice to the sub-menu. */
	public static void toSubMenu() throws Exception
	{
		firstStart();
		press(FIRE);
		press(FIRE);
	}

	/** Starts the MIDlet and opens the two-phone game of the sub-menu. */
	public static void toTwoPhones() throws Exception
	{
		start();
		toSubMenu();
		press(DOWN);
		press(FIRE);
	}

	/** A short press: the key goes down and up again between two frames. */
	public static void press(int keyCode) throws Exception
	{
		key("keyPressed", keyCode);
		key("keyReleased", keyCode);
		// The pause lets the game loop handle this press before the next one comes.
		Thread.sleep(250L);
	}

	/** Holds a key down for the given milliseconds. */
	public static void hold(int keyCode, long millis) throws Exception
	{
		key("keyPressed", keyCode);
		Thread.sleep(millis);
		key("keyReleased", keyCode);
		Thread.sleep(250L);
	}

	public static void key(String event, int keyCode) throws Exception
	{
		// Keys go to the screen object's handlers, called on the test thread.
		Object screen = get("GMIDlet", "screen");
		Method method = screen.getClass().getDeclaredMethod(event, int.class);
		method.setAccessible(true);
		method.invoke(screen, keyCode);
	}

	/** A static field of a class of the MIDlet. */
	public static Object get(String className, String name) throws Exception
	{
		Field field = Class.forName(className, true, loader).getDeclaredField(name);
		field.setAccessible(true);
		// A null instance because the field is static.
		return field.get(null);
	}

	/** A field of the menu. */
	public static Object field(String name) throws Exception
	{
		Object canvas = get("GMIDlet", "canvas");
		Field field = canvas.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	public static void set(String name, Object value) throws Exception
	{
		Object canvas = get("GMIDlet", "canvas");
		Field field = canvas.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}

	public static int screen() throws Exception
	{
		return (Integer) field("screen");
	}

	public static String[] strings(int slot) throws Exception
	{
		return ((String[][]) get("BombermanCanvas", "strings"))[slot];
	}

	/** The menu's entries on screen, as drawn by its list. */
	public static String[] items() throws Exception
	{
		return (String[]) field("menuItems");
	}

	/** Starts the menu again as the MIDlet's first frame does, with what it stored. */
	public static void restartMenu() throws Exception
	{
		Field index = Class.forName("BombermanCanvas", true, loader).getDeclaredField("languageIndex");
		// languageIndex is cleared, and screen 0 makes the next frame build the menu again from
		// storage, so a restored value can be seen.
		index.set(null, 0);
		set("screen", 0);
	}

	/** Waits up to timeout milliseconds for the menu to show screen. */
	public static boolean waitScreen(final int screen, long timeout) throws Exception
	{
		return waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return screen == screen();
			}
		}, timeout);
	}

	public static boolean waitFor(Callable<Boolean> condition, long timeout) throws Exception
	{
		// Polls every 50 ms. A timeout of 0 or less never calls the condition and answers false.
		for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end; Thread.sleep(50L))
		{
			try
			{
				if (condition.call()) { return true; }
			}
			catch (NullPointerException notYet) {}
		}
		return false;
	}
}
