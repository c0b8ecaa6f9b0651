import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: packs the readable sources in src/main/data into the files the MIDlet loads.
 * Run as "java Pack.java DATA_DIR OUT_DIR"; writes local.bin, es.bin, ptbr.bin and res.pak.
 * The formats are the ones TextResources.loadStrings and GameScreen.loadResources/loadLevel read.
 */
public class Pack {
	static final String[] TEXTS = { "local", "es", "ptbr" };
	static final String[] MUSIC = { "theme", "communicator", "bomb_explodes", "die", "monster_dies", "powerup",
			"finish_level", "normal_bg", "boss_bg" };

	public static void main(String[] args) throws Exception {
		File data = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		for (String t : TEXTS)
			write(new File(out, t + ".bin"), strings(new File(data, "text/" + t + ".txt")));
		List<String> names = new ArrayList<>();
		List<byte[]> blobs = new ArrayList<>();
		names.add("tiles.prop");
		blobs.add(tiles(new File(data, "tiles.txt")));
		for (int i = 0; i < 12; i++) {
			names.add(i + ".map");
			blobs.add(level(new File(data, "levels/" + i + ".txt")));
		}
		for (String m : MUSIC) {
			names.add(m + ".mid");
			blobs.add(midi(new File(data, "music/" + m + ".txt")));
		}
		write(new File(out, "res.pak"), pak(names, blobs));
	}

	static List<String> lines(File f) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith(";"))
				result.add(line);
		return result;
	}

	static void write(File f, byte[] bytes) throws IOException {
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(bytes);
		}
	}

	static void fail(File f, String why) {
		throw new IllegalArgumentException(f + ": " + why);
	}

	/** "index text" per line, \n in the text for a line break; an index not given is empty. */
	static byte[] strings(File f) throws IOException {
		List<String> table = new ArrayList<>();
		for (String line : lines(f)) {
			int space = line.indexOf(' ');
			int index = Integer.parseInt(line.substring(0, space));
			while (table.size() <= index)
				table.add("");
			table.set(index, line.substring(space + 1).trim().replace("\\n", "\n"));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeInt(table.size());
		for (String s : table)
			os.writeUTF(s);
		return bytes.toByteArray();
	}

	/** "first[-last] c0 c1 c2" per line: one flag per condition for a tile or a range of tiles. */
	static byte[] tiles(File f) throws IOException {
		byte[][] flags = new byte[58][3];
		for (String line : lines(f)) {
			String[] w = line.trim().split("\\s+");
			String[] range = w[0].split("-");
			int first = Integer.parseInt(range[0]), last = Integer.parseInt(range[range.length - 1]);
			for (int t = first; t <= last; t++)
				for (int c = 0; c < 3; c++)
					flags[t][c] = Byte.parseByte(w[c + 1]);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeShort(flags.length);
		os.writeShort(3);
		for (byte[] tile : flags)
			os.write(tile);
		return bytes.toByteArray();
	}

	/** Block, wall, pillar, closed exit, player start, chasing and wandering ghost, hidden items. */
	static final String CHARS = "B#XEPGWopbshl";
	static final int[] IDS = { 0, 1, 2, 20, 58, 59, 60, 43, 44, 45, 46, 47, 57 };

	/**
	 * A grid of tile characters, then one object a line. Ground '.' gets the shade that
	 * GameScreen.setGroundTile gives a cell. Coordinates of objects are in tiles; they are stored in
	 * the half-pixel units loadLevel reads.
	 */
	static byte[] level(File f) throws IOException {
		List<String> rows = new ArrayList<>(), objects = new ArrayList<>();
		for (String line : lines(f))
			(line.contains(" ") ? objects : rows).add(line);
		int w = rows.get(0).length(), h = rows.size();
		if (w > 127 || h > 127)
			fail(f, "more than 127 tiles a side");
		for (int y = 0; y < h; y++)
			if (rows.get(y).length() != w)
				fail(f, "row " + y + " is not " + w + " wide");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeInt(w);
		os.writeInt(h);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) {
				char c = rows.get(y).charAt(x);
				if (c == '.') {
					os.writeByte(x == 1 ? (y == h - 2 ? 18 : 16) : (y == h - 2 ? 17 : 19));
					continue;
				}
				if (CHARS.indexOf(c) < 0)
					fail(f, "unknown tile '" + c + "'");
				os.writeByte(IDS[CHARS.indexOf(c)]);
			}
		os.writeInt(0);
		os.writeInt(objects.size());
		for (String line : objects) {
			String[] a = line.trim().split("\\s+");
			switch (a[0]) {
			case "dialog": // text index
				object(os, 0, "0", "0", a[1]);
				break;
			case "popup": // portrait row, text index
				object(os, 1, "0", "0", a[1], a[2]);
				break;
			case "pan": // camera pan to the centre of a tile, in that many ticks
				object(os, 2, half(a[1], 8), half(a[2], 8), a[3]);
				break;
			case "turret": // col row shotSpeedExponent rotateSpeed fireRate shotRange minimumRange aim(1/0) hits
				object(os, 3, half(a[1], -16), half(a[2], -16), a[3], a[4], a[5], a[6], a[7], a[8], a[9]);
				break;
			case "robot": // col row health bombs power speed
				object(os, 4, half(a[1], 0), half(a[2], 0), a[3], a[4], a[5], a[6]);
				break;
			case "teleport": // entrance col row, destination col row
				object(os, 5, half(a[1], 0), half(a[2], 0), half(a[3], 0), half(a[4], 0));
				break;
			case "note": // three numbers the loader reads past
				object(os, 6, a[1], a[2], a[3]);
				break;
			default:
				fail(f, "unknown object " + a[0]);
			}
		}
		return bytes.toByteArray();
	}

	static String half(String tile, int add) {
		return String.valueOf(Integer.parseInt(tile) * 16 + add);
	}

	static void object(DataOutputStream os, int type, String... values) throws IOException {
		os.writeByte(type);
		for (String v : values)
			os.writeUTF(v);
	}

	static final String NOTES = "C-D-EF-G-A-B";

	/**
	 * "tempo BPM", "program N" and lines of notes such as "C5:2 D#5:2 -:4" (name, octave, length in
	 * sixteenths; "-" rests). Written as a one-track standard MIDI file, 96 ticks a quarter note.
	 */
	static byte[] midi(File f) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		int tempo = 120, program = 0, rest = 0;
		List<String> notes = new ArrayList<>();
		for (String line : lines(f)) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("tempo"))
				tempo = Integer.parseInt(w[1]);
			else if (w[0].equals("program"))
				program = Integer.parseInt(w[1]);
			else
				for (String n : w)
					notes.add(n);
		}
		int micros = 60000000 / tempo;
		track.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, (byte) (micros >> 16), (byte) (micros >> 8), (byte) micros });
		track.write(new byte[] { 0, (byte) 0xC0, (byte) program });
		for (String n : notes) {
			String[] p = n.split(":");
			int ticks = Integer.parseInt(p[1]) * 24;
			if (p[0].equals("-")) {
				rest += ticks;
				continue;
			}
			int key = NOTES.indexOf(p[0].charAt(0)) + 12 * (p[0].charAt(p[0].length() - 1) - '0' + 1);
			key += p[0].indexOf('#') > 0 ? 1 : p[0].indexOf('b', 1) > 0 ? -1 : 0;
			delta(track, rest);
			track.write(new byte[] { (byte) 0x90, (byte) key, 100 });
			delta(track, ticks);
			track.write(new byte[] { (byte) 0x80, (byte) key, 0 });
			rest = 0;
		}
		delta(track, rest);
		track.write(new byte[] { (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		os.writeBytes("MThd");
		os.writeInt(6);
		os.writeShort(0);
		os.writeShort(1);
		os.writeShort(96);
		os.writeBytes("MTrk");
		os.writeInt(track.size());
		track.writeTo(os);
		return bytes.toByteArray();
	}

	/** A delta time as a MIDI variable-length number: 7 bits a byte, high bit set on all but the last. */
	static void delta(ByteArrayOutputStream os, int ticks) {
		for (int shift = 21; shift > 0; shift -= 7)
			if ((ticks >> shift) != 0)
				os.write(0x80 | (ticks >> shift) & 0x7F);
		os.write(ticks & 0x7F);
	}

	/** short base, short count, per entry UTF name, int offset from base, short size; then the data. */
	static byte[] pak(List<String> names, List<byte[]> blobs) throws IOException {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(table);
		int offset = 0;
		for (int i = 0; i < names.size(); i++) {
			if (blobs.get(i).length > 32767)
				throw new IllegalArgumentException(names.get(i) + " is over 32767 bytes");
			os.writeUTF(names.get(i));
			os.writeInt(offset);
			os.writeShort(blobs.get(i).length);
			offset += blobs.get(i).length;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream pak = new DataOutputStream(bytes);
		pak.writeShort(4 + table.size());
		pak.writeShort(names.size());
		table.writeTo(pak);
		for (byte[] b : blobs)
			pak.write(b);
		return bytes.toByteArray();
	}
}
