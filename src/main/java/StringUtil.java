import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the phone in one colour, with the text layout the screens use.
 */
public final class StringUtil
{
	private Font font;

	private int color;

	public StringUtil(Font font, int color)
	{
		this.font = font;
		this.color = color;
	}

	public int lineHeight()
	{
		return this.font.getHeight();
	}

	public int textWidth(String s)
	{
		return this.font.stringWidth(s);
	}

	/** Also takes VCENTER, which places the line's middle at y. */
	public void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		if (0 != (anchor & Graphics.VCENTER))
		{
			// drawString does not accept VCENTER, so the line moves up half its height and is
			// drawn TOP-anchored.
			y -= lineHeight() / 2;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		g.setFont(this.font);
		g.setColor(this.color);
		g.drawString(s, x, y, anchor);
	}

	/** Cuts s from the end until it fits in width. */
	public String fitText(String s, int width)
	{
		// Stops at the empty string, so a width below one character gives "".
		while ((0 < s.length()) && (width < textWidth(s)))
		{
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Wraps text at spaces into lines of at most width; "|" breaks a line and "||" leaves a
	 * blank one. The lines are cut into pages of pageHeight, and pageHeight 0 is one page.
	 */
	public String[][] wrapText(String text, int width, int pageHeight)
	{
		Vector lines = new Vector();
		for (int start = 0; ; )
		{
			// The empty piece between the two bars of "||" becomes a blank line.
			int end = text.indexOf('|', start);
			wrapLine(text.substring(start, -1 == end ? text.length() : end), width, lines);
			if (-1 == end) { break; }
			start = end + 1;
		}

		// At least one line a page: pageHeight 50 with 12-pixel lines gives 4 lines a page.
		int perPage = 0 < pageHeight ? Math.max(1, pageHeight / lineHeight()) : lines.size();
		// Ceiling division: 9 lines at 4 a page give 3 pages. wrapLine always adds a line, so
		// perPage is at least 1 even with pageHeight 0.
		String[][] pages = new String[(lines.size() + perPage - 1) / perPage][];
		for (int p = 0; p < pages.length; p++)
		{
			// The last page takes only the lines that are left, 1 in that example.
			pages[p] = new String[Math.min(perPage, lines.size() - p * perPage)];
			for (int i = 0; i < pages[p].length; i++)
			{
				pages[p][i] = (String) lines.elementAt(p * perPage + i);
			}
		}
		return pages;
	}

	/** Adds the lines of one paragraph; an empty one is a blank line. */
	private void wrapLine(String paragraph, int width, Vector lines)
	{
		String line = "";
		for (int start = 0; start < paragraph.length(); )
		{
			// Two spaces in a row give an empty word, which joins as an extra space.
			int end = paragraph.indexOf(' ', start);
			if (-1 == end) { end = paragraph.length(); }
			String word = paragraph.substring(start, end);
			start = end + 1;
			// A word wider than width still gets a line of its own and is not cut.
			if (0 == line.length()) { line = word; }
			else if (textWidth(line + " " + word) <= width) { line = line + " " + word; }
			else
			{
				lines.addElement(line);
				line = word;
			}
		}
		lines.addElement(line);
	}

	/** Puts value, or nothing when it is null, in place of the template's "%1". */
	public static String fillTemplate(String value, String template)
	{
		int at = template.indexOf("%1");
		if (-1 == at) { return template; }
		// Only the first "%1" is replaced.
		return template.substring(0, at) + (null == value ? "" : value) + template.substring(at + 2);
	}

	/** n with leading zeros up to digits. */
	public static String padNumber(int n, int digits)
	{
		String s = String.valueOf(n);
		// A number already as long as digits comes back unchanged: 7 at 3 digits gives "007", 1234
		// stays "1234".
		while (s.length() < digits) { s = "0" + s; }
		return s;
	}
}
