/*
 * pauseApp sets the paused flag; the next key only clears it, and startApp keeps the same canvas,
 * so a later key moves the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void pausedMenuGoesOnWithAnyKey() throws Exception
	{
		Phone.start();
		Phone.firstStart();
		Object canvas = GMIDlet.canvas;
		GMIDlet.midlet.pauseApp();
		assertEquals(true, Phone.field("paused"));
		// The key that ends the pause does nothing else.
		Phone.press(Phone.DOWN);
		assertEquals(false, Phone.field("paused"));
		assertEquals(0, Phone.field("cursor"));
		GMIDlet.midlet.startApp();
		assertSame(canvas, GMIDlet.canvas);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.field("cursor"));
	}
}
