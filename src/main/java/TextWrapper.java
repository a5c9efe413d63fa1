import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite sheet. Its data: an int image count, an int animation count, then per
 * animation an int frame count and per frame a byte image slot and six shorts: x, y, width,
 * height of the region in that image and the x, y offset it is drawn at.
 */
public final class TextWrapper
{
	/** The sheet's images, set by the menu after loading. */
	public Image[] frames = null;

	private int imageCount;

	/** Per animation, per frame: slot, x, y, width, height, offset x, offset y. */
	private short[][][] animations;

	private int animation = 0;

	private int tick = 0;

	private boolean loop = true;

	private boolean playing = true;

	private TextWrapper()
	{
	}

	public TextWrapper(DataInputStream in) throws IOException
	{
		this.imageCount = in.readInt();
		// Every count comes from the data; a negative one throws when its array is made.
		this.animations = new short[in.readInt()][][];
		for (int a = 0; a < this.animations.length; a++)
		{
			// Seven values a frame, in the order the class comment gives.
			this.animations[a] = new short[in.readInt()][7];
			for (int f = 0; f < this.animations[a].length; f++)
			{
				// Read as a signed byte, so only slots 0 to 127 can index frames.
				this.animations[a][f][0] = in.readByte();
				for (int i = 1; i < 7; i++) { this.animations[a][f][i] = in.readShort(); }
			}
		}
	}

	/** How many images of the sprite pak the sheet takes. */
	public int frameCount()
	{
		return this.imageCount;
	}

	/** Plays animation n from its start; one that does not loop rests on its last frame. */
	public void setFrame(int n, boolean loop)
	{
		this.animation = n;
		this.tick = 0;
		this.loop = loop;
		this.playing = true;
	}

	public void play()
	{
		this.playing = true;
	}

	public void stop()
	{
		this.playing = false;
	}

	/** One tick of the animation. */
	public void advance()
	{
		// tick only grows; draw reduces it to a frame of the current animation.
		if (this.playing) { this.tick++; }
	}

	public void draw(Graphics g, int x, int y)
	{
		int length = this.animations[this.animation].length;
		// Looping wraps: 5 frames at tick 7 show frame 2. Without loop it rests on frame 4.
		drawRegion(g, this.animations[this.animation][this.loop ? this.tick % length : Math.min(this.tick, length - 1)], x, y);
	}

	/** Draws animation n at the sheet's tick. */
	public void drawFrame(Graphics g, int n, int x, int y)
	{
		// Always wraps, whatever loop says, using the tick of the current animation.
		drawRegion(g, this.animations[n][this.tick % this.animations[n].length], x, y);
	}

	private void drawRegion(Graphics g, short[] frame, int x, int y)
	{
		Image image = this.frames[frame[0]];
		// A slot not yet filled is skipped rather than drawn.
		if (null != image)
		{
			GameIO.drawImageRegion(g, image, x + frame[5], y + frame[6], frame[1], frame[2], frame[3], frame[4], Graphics.LEFT | Graphics.TOP);
		}
	}

	/** Puts image in a slot, as a player's colour. */
	public void setImage(int slot, Image image)
	{
		// Copies share frames, so the image shows in every copy of the sheet.
		this.frames[slot] = image;
	}

	/** Shares the animations and images, with an animation state of its own. */
	public TextWrapper copy()
	{
		// A copy starts at animation 0, tick 0, looping and playing.
		TextWrapper sheet = new TextWrapper();
		sheet.imageCount = this.imageCount;
		sheet.animations = this.animations;
		sheet.frames = this.frames;
		return sheet;
	}
}
