import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A UTF-8 text resource of the jar: a "[key]" line, then one entry a line up to the next key.
 * Blank lines are skipped.
 */
public final class TextResource
{
	/** String[] of entries by key. */
	public Hashtable entries = new Hashtable();

	public TextResource(String name) throws IOException
	{
		InputStream in = TextResource.class.getResourceAsStream(name);
		if (null == in) { throw new IOException(name + " not found"); }
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[512];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; 0 < (n = in.read(buffer)); ) { bytes.write(buffer, 0, n); }
		}
		finally
		{
			in.close();
		}
		// Decoded only after all bytes are in, so a character split between two reads stays whole.
		String text = new String(bytes.toByteArray(), "UTF-8");

		String key = null;
		Vector list = new Vector();
		for (int start = 0; start < text.length(); )
		{
			int end = text.indexOf('\n', start);
			if (-1 == end) { end = text.length(); }
			// trim also removes a trailing '\r', so CRLF lines parse like LF lines.
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.startsWith("[") && line.endsWith("]"))
			{
				// Each key's entries are stored when the next key starts; lines before the first
				// key have no key and are dropped.
				store(key, list);
				key = line.substring(1, line.length() - 1);
				list = new Vector();
			}
			else if (0 < line.length())
			{
				list.addElement(line);
			}
		}
		// Stores the last key; a repeated key replaces the earlier entries under it.
		store(key, list);
	}

	private void store(String key, Vector list)
	{
		if (null == key) { return; }
		String[] values = new String[list.size()];
		list.copyInto(values);
		this.entries.put(key, values);
	}

	/** The entries of key, or null when it is absent. */
	public String[] getStrings(String key)
	{
		return (String[]) this.entries.get(key);
	}

	public boolean hasKey(String key)
	{
		return this.entries.containsKey(key);
	}

	public void close()
	{
		this.entries.clear();
	}
}
