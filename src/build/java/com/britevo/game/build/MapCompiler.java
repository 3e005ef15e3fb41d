/*
 * Parses a map source line by line into per-instance state (property values, grid size, a tile
 * table keyed "x,y" and a stack of open script and method buffers), then writes the whole map in
 * one pass after the last line. Script bodies are built bottom-up: each script or method gathers
 * its encoded elements in its own buffer and is copied into its parent only when it ends, because
 * its element count must come before its elements. Method names that tokens refer to are checked
 * against the script's nested methods when that script ends. Every error goes through fail, so
 * compiling stops at the first one.
 */
package com.britevo.game.build;

import com.britevo.game.engine.game.script.ScriptTokenType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles every &lt;srcDir&gt;/&lt;name&gt;.txt into &lt;outDir&gt;/&lt;name&gt;.map, in the byte order that GameMap,
 * MapProperties, Script, ScriptMethod, ScriptToken and Tile read. One directive a line, '#' comments:
 * <pre>
 * properties objects=-1 characters=-1 background=-1 waves=1   (also flags, name, timeLimit, startTileX)
 * size X Y
 * tile X Y L1 [L2 [L1FLAGS [L2FLAGS]]]    layer tile numbers, -1 = none
 * row X Y L1 L1 ...                       layer-1 tiles for the cells (X,Y), (X+1,Y), ...
 * fill X0 Y0 X1 Y1 L1 [L2 ...]            every cell of the inclusive rectangle
 * script start|stop|pause|resume [NAME]   or   script custom NAME
 *   TOKEN operand ...                     a ScriptTokenType constant and its operands
 *   method NAME ... end                   nested method, may nest
 * end
 * </pre>
 * An Integer/Float operand that looks like a number is written as a number; anything else, or anything in
 * double quotes, as a var name. Characters are always written as count 0. The last tile given for a cell wins.
 */
public class MapCompiler {

	/**
	 * A type's index here is the script-type byte written when the script ends, so custom is 0,
	 * start 1 and resume 4.
	 */
	private static final List<String> SCRIPT_TYPES = Arrays.asList("custom", "start", "stop", "pause", "resume");
	/**
	 * Matches forms such as 12, -3., .5 and 1e3; it only chooses number or var name, so an Integer
	 * operand of 1.5 still fails later in num.
	 */
	private static final String NUMBER = "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";
	/**
	 * After leading spaces, group 1 is the inside of a quoted word with its escapes still raw,
	 * group 2 a bare word ending at a space, quote or '#', and group 3 a comment to the line's
	 * end.
	 */
	private static final Pattern WORD = Pattern.compile("\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s\"#]+)|(#.*))");
	private static final Pattern ESCAPE = Pattern.compile("\\\\(.)");

	/** A method being compiled: its encoded elements (byte 1 + method or byte 2 + token) and their count. */
	private static class Method {
		final String name;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		int count = 0;

		Method(String name) {
			this.name = name;
		}

		/**
		 * The count is written before the elements, which is why elements stay buffered until the
		 * method ends.
		 */
		void writeTo(DataOutputStream dos) throws IOException {
			dos.writeUTF(name);
			dos.writeInt(count);
			dos.write(bytes.toByteArray());
		}
	}

	private final String m_file;
	/**
	 * The 1-based line being compiled; fail reports it, and the method-reference check sets it
	 * back to the referring line before failing.
	 */
	private int m_line;
	private final Map<String, Integer> m_props = new LinkedHashMap<String, Integer>();
	private String m_name = "";
	private int m_sizeX = -1, m_sizeY = -1;
	private final Map<String, short[]> m_tiles = new LinkedHashMap<String, short[]>();
	private final Method m_scripts = new Method(null);	// count = scriptCount, bytes = the scripts
	private final List<Method> m_open = new ArrayList<Method>();	// the open script first, innermost method last
	private int m_scriptType;
	private final List<String> m_methodNames = new ArrayList<String>();	// nested methods of the open script
	private final Map<String, Integer> m_methodRefs = new LinkedHashMap<String, Integer>();	// name -> line

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			throw new IllegalArgumentException("usage: MapCompiler <srcDir> <outDir>");
		}
		File[] sources = new File(args[0]).listFiles((dir, name) -> name.endsWith(".txt"));
		if (sources == null) {
			throw new IOException("not a directory: " + args[0]);
		}
		Arrays.sort(sources);
		new File(args[1]).mkdirs();
		for (File source : sources) {
			// Drops the four characters of ".txt", so level1.txt becomes level1.map.
			String name = source.getName().substring(0, source.getName().length() - 4) + ".map";
			byte[] map = new MapCompiler(source.getPath()).compile(Files.readAllLines(source.toPath(), StandardCharsets.UTF_8));
			Files.write(new File(args[1], name).toPath(), map);
			System.out.println(source + " -> " + name + " (" + map.length + " bytes)");
		}
	}

	/**
	 * Defaults for every property; these keys, plus name, are the only ones a properties directive
	 * accepts.
	 */
	public MapCompiler(String file) {
		m_file = file;
		m_props.put("flags", 0);
		m_props.put("objects", -1);
		m_props.put("characters", -1);
		m_props.put("background", -1);
		m_props.put("timeLimit", -1);
		m_props.put("startTileX", -1);
		m_props.put("waves", 1);
	}

	public byte[] compile(List<String> lines) throws IOException {
		for (m_line = 1; m_line <= lines.size(); m_line++) {
			List<String> words = new ArrayList<String>();
			List<Boolean> quoted = new ArrayList<Boolean>();
			split(lines.get(m_line - 1), words, quoted);
			if (words.isEmpty()) {
				continue;
			}
			String word = words.get(0);
			if (m_sizeX < 0 && Arrays.asList("tile", "row", "fill").contains(word)) {
				fail("size must come before tiles");
			}
			// While a script or method is open, every line, even a directive word such as size, is
			// read as a script line.
			if (!m_open.isEmpty()) {
				compileScriptLine(words, quoted);
			} else if (word.equals("script")) {
				expect(words, 2, 3);
				m_scriptType = SCRIPT_TYPES.indexOf(words.get(1));
				if (m_scriptType < 0 || (m_scriptType == 0 && words.size() < 3)) {
					fail("expected: script start|stop|pause|resume [NAME], or script custom NAME");
				}
				// The name is the last word, so "script start" with no name gets the name start.
				m_open.add(new Method(words.get(words.size() - 1)));
			} else if (word.equals("properties")) {
				for (String property : words.subList(1, words.size())) {
					// The key is the text before the first '='; with no '=' the key is empty and
					// the value the whole word, so the property is rejected as unknown.
					String key = property.substring(0, Math.max(0, property.indexOf('=')));
					String value = property.substring(property.indexOf('=') + 1);
					boolean isInt = key.equals("flags") || key.equals("timeLimit");
					if (key.equals("name")) {
						m_name = value;
					} else if (m_props.containsKey(key)) {
						m_props.put(key, num(value, isInt ? Integer.MIN_VALUE : Byte.MIN_VALUE, isInt ? Integer.MAX_VALUE : Byte.MAX_VALUE));
					} else {
						fail("unknown property " + property + ", expected name or one of " + m_props.keySet());
					}
				}
			} else if (word.equals("size")) {
				expect(words, 3, 3);
				if (m_sizeX >= 0) {
					fail("size given twice");
				}
				m_sizeX = num(words.get(1), 1, Short.MAX_VALUE);
				m_sizeY = num(words.get(2), 1, Short.MAX_VALUE);
			} else if (word.equals("tile")) {
				expect(words, 4, 7);
				putTile(num(words.get(1), 0, m_sizeX - 1), num(words.get(2), 0, m_sizeY - 1), words.subList(3, words.size()));
			} else if (word.equals("row")) {
				expect(words, 4, 3 + m_sizeX);
				// x is bounded so the last value still lands in the grid: with size 10 and three
				// values, x is at most 7 and columns 7 to 9 are set, each with a layer-1 tile
				// only.
				int x = num(words.get(1), 0, m_sizeX - (words.size() - 3)), y = num(words.get(2), 0, m_sizeY - 1);
				for (int i = 3; i < words.size(); i++) {
					putTile(x + i - 3, y, words.subList(i, i + 1));
				}
			} else if (word.equals("fill")) {
				expect(words, 6, 9);
				int x0 = num(words.get(1), 0, m_sizeX - 1), y0 = num(words.get(2), 0, m_sizeY - 1);
				// x1 and y1 may not be below x0 and y0, so the rectangle is never empty: fill 2 3
				// 4 3 5 sets (2,3), (3,3) and (4,3).
				int x1 = num(words.get(3), x0, m_sizeX - 1), y1 = num(words.get(4), y0, m_sizeY - 1);
				for (int x = x0; x <= x1; x++) {
					for (int y = y0; y <= y1; y++) {
						putTile(x, y, words.subList(5, words.size()));
					}
				}
			} else {
				fail("unknown directive " + word);
			}
		}
		if (!m_open.isEmpty()) {
			fail("missing end for " + m_open.get(m_open.size() - 1).name);
		}
		if (m_sizeX < 0) {
			fail("missing size");
		}

		// Field order is the byte layout: properties, the name as a length-prefixed UTF-8 string,
		// a character count, scripts, size, then tiles.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		dos.writeInt(m_props.get("flags"));
		dos.writeByte(m_props.get("objects"));
		dos.writeByte(m_props.get("characters"));
		dos.writeByte(m_props.get("background"));
		byte[] name = m_name.getBytes(StandardCharsets.UTF_8);
		dos.writeInt(name.length);
		dos.write(name);
		dos.writeInt(m_props.get("timeLimit"));
		dos.writeByte(m_props.get("startTileX"));
		dos.writeByte(m_props.get("waves"));
		dos.writeInt(0);	// characters: none, so the map never needs a character factory
		dos.writeInt(m_scripts.count);
		dos.write(m_scripts.bytes.toByteArray());
		dos.writeShort(m_sizeX);
		dos.writeShort(m_sizeY);
		dos.writeInt(m_tiles.size());
		for (Map.Entry<String, short[]> tile : m_tiles.entrySet()) {
			short[] t = tile.getValue();	// x, y, layer1TileNum, layer2TileNum, layer1Flags, layer2Flags
			dos.writeShort(t[0]);
			dos.writeShort(t[1]);
			// The record order differs from the array's: layer-1 flags as a short, layer-2 flags
			// as a byte, then the two tile numbers.
			dos.writeShort(t[4]);
			dos.writeByte(t[5]);
			dos.writeShort(t[2]);
			dos.writeShort(t[3]);
		}
		return bytes.toByteArray();
	}

	private void compileScriptLine(List<String> words, List<Boolean> quoted) throws IOException {
		Method current = m_open.get(m_open.size() - 1);
		if (words.get(0).equals("end")) {
			expect(words, 1, 1);
			// Popping first makes the new top the parent, or leaves the list empty when a script
			// closes.
			m_open.remove(m_open.size() - 1);
			if (m_open.isEmpty()) {
				// Method names are only looked up among the nested methods of the same script.
				for (Map.Entry<String, Integer> ref : m_methodRefs.entrySet()) {
					if (!m_methodNames.contains(ref.getKey())) {
						// Points the error at the line that referred to the missing method.
						m_line = ref.getValue();
						fail("no method " + ref.getKey() + " nested in script " + current.name);
					}
				}
				m_methodNames.clear();
				m_methodRefs.clear();
				// A script is its type byte followed by the same name, count and elements layout
				// that a method uses.
				m_scripts.out.writeByte(m_scriptType);
				current.writeTo(m_scripts.out);
				m_scripts.count++;
			} else {
				Method parent = m_open.get(m_open.size() - 1);
				parent.out.writeByte(1);
				current.writeTo(parent.out);
				parent.count++;
			}
			return;
		}
		if (words.get(0).equals("method")) {
			expect(words, 2, 2);
			if (m_methodNames.contains(words.get(1))) {
				fail("duplicate method " + words.get(1));
			}
			m_methodNames.add(words.get(1));
			m_open.add(new Method(words.get(1)));
			return;
		}

		ScriptTokenType type = null;
		try {
			type = ScriptTokenType.valueOf(words.get(0));
		} catch (IllegalArgumentException e) {
			// fail always throws, so type is never null past this point.
			fail("unknown token " + words.get(0));
		}
		if (words.size() - 1 != type.args.length) {
			fail(type + " takes " + type.args.length + " operand(s), got " + (words.size() - 1));
		}
		current.out.writeByte(2);
		current.out.writeByte(type.ordinal());
		for (int i = 0; i < type.args.length; i++) {
			String operand = words.get(i + 1);
			// A quoted operand is never a number, so a quoted 5 becomes the var name 5.
			boolean isNumber = !quoted.get(i + 1) && operand.matches(NUMBER);
			if (type.args[i] == String.class) {
				// String operands are written as they stand, with no number or var tag.
				current.out.writeUTF(operand);
			} else if (!isNumber) {
				if (operand.isEmpty()) {
					fail(type + " operand " + (i + 1) + ": empty var name");
				}
				current.out.writeByte(1);
				current.out.writeUTF(operand);
			} else if (type.args[i] == Integer.class) {
				current.out.writeByte(0);
				current.out.writeInt(num(operand, Integer.MIN_VALUE, Integer.MAX_VALUE));
			} else {
				current.out.writeByte(0);
				current.out.writeFloat(Float.parseFloat(operand));
			}
		}
		current.count++;

		// The word index, counting the token word as 0, of the operand that names a method, for
		// each token type that takes one.
		int methodOperand = -1;
		switch (type) {
		case CALL_METHOD: case CALL_METHOD_ASYNC: methodOperand = 1; break;
		case SET_TRIGGER: case IFDEF: case IFNDEF: case ON_TAP_CHARACTER: methodOperand = 2; break;
		case IFEQ: case IFNEQ: case IFGT: case IFLT: case IFGTE: case IFLTE: methodOperand = 3; break;
		case ON_TAP: case FOR: methodOperand = 5; break;
		default: break;
		}
		// Only the first referring line per name is kept; the check runs when the script ends, so
		// a method may be referred to before it is declared.
		if (methodOperand > 0 && !m_methodRefs.containsKey(words.get(methodOperand))) {
			m_methodRefs.put(words.get(methodOperand), m_line);
		}
	}

	/**
	 * Values fill layer-1 tile, layer-2 tile, layer-1 flags and layer-2 flags in that order; those
	 * not given stay -1, -1, 0 and 0.
	 */
	private void putTile(int x, int y, List<String> values) {
		short[] tile = {(short)x, (short)y, -1, -1, 0, 0};
		for (int i = 0; i < values.size(); i++) {
			boolean isByte = i == 3;	// layer2Flags
			tile[i + 2] = (short)num(values.get(i), isByte ? Byte.MIN_VALUE : Short.MIN_VALUE, isByte ? Byte.MAX_VALUE : Short.MAX_VALUE);
		}
		// Removing first moves the cell to the end of the output: tile 1 1 5, tile 0 0 3, tile 1 1
		// 6 writes (0,0) and then (1,1) with tile 6.
		m_tiles.remove(x + "," + y);
		m_tiles.put(x + "," + y, tile);
	}

	/** Splits a line into words; "..." may hold spaces and the escapes \" \\ \n; '#' outside quotes starts a comment. */
	private void split(String line, List<String> words, List<Boolean> quoted) {
		Matcher m = WORD.matcher(line);
		// Stops once only blank text is left, since WORD needs a word after its spaces and would
		// not match trailing blanks.
		for (int at = 0; at < line.length() && !line.substring(at).isBlank(); at = m.end()) {
			if (!m.region(at, line.length()).lookingAt()) {
				fail("bad syntax at column " + (at + 1));
			}
			if (m.group(3) != null) {
				break;
			}
			quoted.add(m.group(1) != null);
			// Each escape becomes its character, \n a newline; quoteReplacement keeps a backslash
			// or $ literal, so a\"b in quotes gives a"b.
			words.add(m.group(1) != null ? ESCAPE.matcher(m.group(1)).replaceAll(e -> e.group(1).equals("n") ? "\n" : Matcher.quoteReplacement(e.group(1))) : m.group(2));
		}
	}

	private int num(String value, int min, int max) {
		int result = 0;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			fail("expected an integer, got '" + value + "'");
		}
		if (result < min || result > max) {
			fail(value + " is outside " + min + ".." + max);
		}
		return result;
	}

	private void expect(List<String> words, int min, int max) {
		if (words.size() < min || words.size() > max) {
			fail(words.get(0) + ": wrong number of arguments");
		}
	}

	/**
	 * Always throws, which callers rely on to stop at the first error.
	 */
	private void fail(String message) {
		throw new IllegalArgumentException(m_file + ":" + m_line + ": " + message);
	}
}
