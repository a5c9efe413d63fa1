import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the menu front end and runs its loop of about 10 frames a second.
 */
public final class GMIDlet extends MIDlet implements Runnable
{
	/** The running MIDlet. */
	public static GMIDlet midlet = null;

	/** The menu front end. */
	public static BombermanCanvas canvas = null;

	/** The sound side. */
	public static GameListener sound = null;

	/** The full-screen canvas. */
	public static GameIO screen = null;

	private Thread loop = null;

	protected void startApp()
	{
		// startApp runs again after every pause, so only the first call builds the front end and
		// starts the loop.
		if (null == midlet)
		{
			midlet = this;
			screen = new GameIO();
			sound = new GameListener();
			canvas = new BombermanCanvas();
			canvas.init(new StringUtil(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 16760324),
				new StringUtil(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 16777215),
				sound, screen.getWidth(), screen.getHeight());
			canvas.loadResources();
			loop = new Thread(this);
			loop.start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	/** The menu waits for any key before it goes on. */
	protected void pauseApp()
	{
		canvas.pauseGame();
	}

	protected void destroyApp(boolean unconditional)
	{
		// Clearing loop ends run at its next check, since run loops only while loop is not null.
		loop = null;
		sound.stopAll();
	}

	public void run()
	{
		while (null != loop)
		{
			long frameStart = System.currentTimeMillis();

			// nextFrame comes before update, so update sees the keys pressed since the last frame.
			GameIO.nextFrame();
			canvas.update();

			if (canvas.exitRequested && canvas.exitFlag)
			{
				destroyApp(true);
				notifyDestroyed();
				return;
			}
			// The match itself is not part of the menu: a chosen mode comes straight back to it.
			if (canvas.exitRequested || canvas.startRequested)
			{
				canvas.startRequested = false;
				canvas.resumeFromPlay(false);
			}

			screen.showFrame(canvas);

			try
			{
				// Sleeps out the rest of a 100 ms frame, but at least 10 ms: a 30 ms frame sleeps
				// 70 ms, one of 95 ms or more still sleeps 10.
				Thread.sleep(Math.max(10L, 100L - (System.currentTimeMillis() - frameStart)));
			}
			catch (InterruptedException e) {}
		}
	}
}
