import javax.microedition.media.Manager;

/**
 * The sound side: menu music and effects as MIDP tones. A phone without sound just stays
 * silent.
 */
public class GameListener implements Runnable
{
	/** Volume last set, 0..100. */
	public int position = 0;

	private boolean soundOn = true;

	/** Tune being played, -1 for none. */
	private int music = -1;

	/** Plays the tune while it is this thread. */
	private Thread player = null;

	/** Notes of each tune, as MIDI note numbers, one each step. */
	private static final int[][] tunes = { { 67, 71, 74, 79, 74, 71, 72, 76 } };

	public void setSoundOn(boolean on)
	{
		this.soundOn = on;
		applySettings();
	}

	public void setVolume(int volume)
	{
		this.position = volume;
	}

	public void setMusic(int index)
	{
		this.music = index;
		applySettings();
	}

	public void playEffect(int index)
	{
		// Effect n plays MIDI note 72 + 4n for 120 ms; effect 2 is note 80.
		if (this.soundOn) { tone(72 + 4 * index, 120); }
	}

	public void stopAll()
	{
		// Dropping the reference ends run at its next check, within one 300 ms step.
		this.player = null;
	}

	/** The match brings its own sound, so the menu music ends. */
	public void startGame()
	{
		this.music = -1;
		stopAll();
	}

	/** Music plays while sound and the music option are on and a tune is set. */
	public void applySettings()
	{
		if (this.soundOn && (0 <= this.music) && GMIDlet.canvas.musicOn)
		{
			// At most one player thread: a running one is kept, not replaced.
			if (null == this.player)
			{
				this.player = new Thread(this);
				this.player.start();
			}
		}
		else
		{
			stopAll();
		}
	}

	public void run()
	{
		// Runs only while it is the current player, so a stopped or replaced thread ends by
		// itself.
		for (int step = 0; Thread.currentThread() == this.player; step++)
		{
			// Read once each step; while it is -1 the thread keeps stepping silently.
			int tune = this.music;
			if (0 <= tune) { tone(tunes[tune][step % tunes[tune].length], 200); }
			try
			{
				Thread.sleep(300L);
			}
			catch (InterruptedException e) {}
		}
	}

	private void tone(int note, int duration)
	{
		try
		{
			// Failures, such as a phone without tone support, are dropped so the menu goes on
			// silent.
			Manager.playTone(note, duration, this.position);
		}
		catch (Exception e) {}
	}
}
