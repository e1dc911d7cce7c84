import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A resource pack (.pak) read whole from the jar. Layout, all ints 4-byte big-endian:
 * an entry count, then per entry the name length, the name bytes (ASCII, with its leading '/')
 * and the entry length; then the entries' bytes one after the other in that order. Only those
 * bytes are kept, in data, so the first entry starts at data[0].
 */
class ResourcePack {
	/**
	 * The entries' bytes. The map code edits the first entry in place through this array.
	 */
	byte[] data;
	private String[] names = new String[0];
	private int[] offsets;
	private int[] lengths;

	/**
	 * A missing or damaged pack gives an empty pack.
	 */
	ResourcePack(String jarPath) {
		byte[] file = readResource(jarPath);
		if (file == null) {
			return;
		}
		try {
			int count = readInt(file, 0);
			String[] entryNames = new String[count];
			int[] entryOffsets = new int[count];
			int[] entryLengths = new int[count];
			int pos = 4;
			int offset = 0;
			for (int i = 0; i < count; i++) {
				int nameLength = readInt(file, pos);
				entryNames[i] = new String(file, pos + 4, nameLength);
				pos += 4 + nameLength;
				entryLengths[i] = readInt(file, pos);
				pos += 4;
				entryOffsets[i] = offset;
				offset += entryLengths[i];
			}
			data = new byte[offset];
			System.arraycopy(file, pos, data, 0, offset);
			names = entryNames;
			offsets = entryOffsets;
			lengths = entryLengths;
		} catch (Exception e) {
			data = null;
		}
	}

	/**
	 * The entry's position in the pack, or -1 when the name is null or absent.
	 */
	int indexOf(String name) {
		if (name == null || data == null) {
			return -1;
		}
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The entry's bytes, null when absent. The first entry is data itself, so edits to it are
	 * seen through data; any other entry is a copy.
	 */
	byte[] getBytes(String name) {
		int i = indexOf(name);
		if (i < 0) {
			return null;
		}
		if (offsets[i] == 0) {
			return data;
		}
		byte[] bytes = new byte[lengths[i]];
		System.arraycopy(data, offsets[i], bytes, 0, lengths[i]);
		return bytes;
	}

	/**
	 * The entry as text (UTF-8 with a byte-order mark), "" when absent or empty.
	 */
	String getText(String name) {
		int i = indexOf(name);
		if (i < 0 || lengths[i] == 0) {
			return "";
		}
		return GameCanvas.decodeUtf8(data, offsets[i], lengths[i]);
	}

	/**
	 * The entry as an image; an absent entry is looked for in the jar. Null when neither has it.
	 */
	Image getImage(String name) {
		int i = indexOf(name);
		try {
			if (i >= 0) {
				return Image.createImage(data, offsets[i], lengths[i]);
			}
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A text resource of "key=value" lines, looked for in the map pack, then in /co.pak, then
	 * in the jar. Empty when none of them has it.
	 */
	static Hashtable readProperties(String path) {
		Hashtable table = new Hashtable();
		ResourcePack pack = holding(path);
		String text = pack != null ? pack.getText(path) : null;
		if (text == null) {
			byte[] file = readResource(path);
			if (file == null || file.length == 0) {
				return table;
			}
			text = GameCanvas.decodeUtf8(file, 0, file.length);
		}
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\r' || text.charAt(i) == '\n') {
				String line = text.substring(start, i).trim();
				int equals = line.indexOf('=');
				if (equals > 0) {
					table.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
				start = i + 1;
			}
		}
		return table;
	}

	/**
	 * The key's whole-number value, or def when it is absent or not a number.
	 */
	static int intValue(Hashtable table, String key, int def) {
		String value = (String) table.get(key);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * An image from the map pack, then /co.pak, then the jar; null when none has it.
	 */
	static Image findImage(String path) {
		ResourcePack pack = holding(path);
		if (pack != null) {
			return pack.getImage(path);
		}
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The map pack when it holds the entry, else /co.pak when it does; null when neither does.
	 */
	private static ResourcePack holding(String path) {
		ResourcePack[] packs = {GameCanvas.dataLoader, GameCanvas.coPack};
		for (int i = 0; i < packs.length; i++) {
			if (packs[i] != null && packs[i].indexOf(path) >= 0) {
				return packs[i];
			}
		}
		return null;
	}

	private static int readInt(byte[] bytes, int pos) {
		byte[] four = new byte[4];
		System.arraycopy(bytes, pos, four, 0, 4);
		return GameCanvas.readInt(four);
	}

	private static byte[] readResource(String path) {
		try {
			InputStream in = ResourcePack.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
