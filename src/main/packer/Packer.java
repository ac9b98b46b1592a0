/*
 * Turns the text sources in a data directory into the binary resource files the game reads. main
 * first calls readArt, which fills the static lists of images, tiles, frames, sequences and UI
 * sets; part adds tiles to that shared state as a side effect. The UI, image, file and data-set
 * writers each produce one blob and return each entry's byte offset within it, and maps are
 * written next. writeHeader runs last because it gathers those offset tables together with the
 * strings, tiles, frames and sequences that readArt collected. Any malformed line stops the run
 * with an IOException or a parse exception.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Packs the readable sources in src/main/data into the files GameResources loads: /res.png,
 * /resDataSets.bin, /resFiles.bin, /resimg.png, /resUI.bin, /resmap<n>.bin and /channel. The byte
 * layouts are the ones GameResources' loaders read. Run as: java Packer.java DATA_DIR OUT_DIR
 */
public class Packer {

    /**
     * Maps 0-18 are looked for. The header also gets an all-zero offset table of this length.
     */
    static final int MAP_COUNT = 19;
    /**
     * resFiles.bin always holds this many entries: 12 sounds, then stage scripts 0-39.
     */
    static final int FILE_COUNT = 52;

    /**
     * main sets both paths from its arguments, and every reader and writer resolves against them,
     * so they must be set before any other method runs.
     */
    static Path data;
    static Path out;

    /**
     * The list index is the image id, and readArt checks that ids arrive in that order.
     */
    static List<int[]> images = new ArrayList<>();          // {width, height, rgb}
    /**
     * A tile's index in this list is the tile id packed into bits 20-30 of each part. part
     * deduplicates tiles, so equal image and size share one id.
     */
    static List<String> tileKeys = new ArrayList<>();       // "image:w:h"
    /**
     * Maps a frame name to its index in frames. Reusing a name repoints it to the new frame, but
     * the old frame is still written.
     */
    static Map<String, Integer> frameIds = new LinkedHashMap<>();
    static List<int[]> frames = new ArrayList<>();
    /**
     * seqIds, seqFlags and seqStrips share one index per sequence: the name's id,
     * TYPE<<4|INTERVAL, and the frame-id strips.
     */
    static Map<String, Integer> seqIds = new LinkedHashMap<>();
    static List<Integer> seqFlags = new ArrayList<>();
    static List<short[][]> seqStrips = new ArrayList<>();
    /**
     * writeUi looks sets up with get(0) through get(size-1), so set numbers must run 0, 1, 2 with
     * no gaps.
     */
    static Map<Integer, String[]> uiSets = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        data = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        // Must come first, because every later writer reads the lists it fills.
        readArt();
        int[] uiOffsets = writeUi();
        int[] imageOffsets = writeImages();
        int[] fileOffsets = writeFiles();
        int[] setOffsets = writeDataSets();
        // A missing map file is skipped, and no resmap file is written for it.
        for (int i = 0; i < MAP_COUNT; i++) {
            Path map = data.resolve("maps/map" + i + ".txt");
            if (Files.exists(map)) {
                writeMap(i, map);
            }
        }
        // Runs after the other writers because it stores the offsets they returned.
        writeHeader(setOffsets, fileOffsets, imageOffsets, uiOffsets);
        writeChannel();
    }

    /** Lines without comments ('#' first) and blank lines; indented lines continue the one before. */
    static List<String> lines(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // The line is trimmed before the check, so an indented "#" line is dropped as well.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            // Example: "frame a 0:8x8" followed by "  1:8x8" becomes "frame a 0:8x8 1:8x8". An
            // indented line that comes before any kept line stays on its own.
            if (Character.isWhitespace(line.charAt(0)) && !result.isEmpty()) {
                result.set(result.size() - 1, result.get(result.size() - 1) + " " + line.trim());
            } else {
                result.add(line.trim());
            }
        }
        return result;
    }

    static void readArt() throws IOException {
        for (String line : lines(data.resolve("art.txt"))) {
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "image":
                    // Images must be numbered 0, 1, 2 and so on, so that the list index equals the
                    // id.
                    if (Integer.parseInt(words[1]) != images.size()) {
                        throw new IOException("images must be numbered in order: " + line);
                    }
                    // Width, height, and a colour parsed as hex, so "FF0000" gives 0xFF0000.
                    images.add(new int[] { Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4], 16) });
                    break;
                case "frame": {
                    // Each word after the name is one part spec.
                    int[] parts = new int[words.length - 2];
                    for (int i = 2; i < words.length; i++) {
                        parts[i - 2] = part(words[i]);
                    }
                    // Frames must be defined above any seq that names them, because frame() only
                    // finds ids that are already registered.
                    frameIds.put(words[1], frames.size());
                    frames.add(parts);
                    break;
                }
                case "seq": {
                    // seq NAME TYPE INTERVAL strip0 frames | strip1 frames | ...
                    seqIds.put(words[1], seqFlags.size());
                    // The type sits above the low four bits. Type 2 with interval 3 gives 0x23.
                    seqFlags.add(Integer.parseInt(words[2]) << 4 | Integer.parseInt(words[3]));
                    // With a limit of 5, the fifth element is everything after INTERVAL, which is
                    // then cut at each '|' into strips.
                    String[] strips = line.split("\\s+", 5)[4].split("\\|");
                    short[][] ids = new short[strips.length][];
                    for (int i = 0; i < strips.length; i++) {
                        String[] names = strips[i].trim().split("\\s+");
                        ids[i] = new short[names.length];
                        for (int j = 0; j < names.length; j++) {
                            ids[i][j] = (short)frame(names[j]);
                        }
                    }
                    seqStrips.add(ids);
                    break;
                }
                case "ui":
                    // The words after the set number are frame names. They are resolved later, in
                    // writeUi.
                    uiSets.put(Integer.parseInt(words[1]), java.util.Arrays.copyOfRange(words, 2, words.length));
                    break;
                default:
                    throw new IOException("art.txt: " + line);
            }
        }
    }

    static int frame(String name) throws IOException {
        Integer id = frameIds.get(name);
        if (id == null) {
            throw new IOException("no frame " + name);
        }
        return id;
    }

    /**
     * A part is [-]IMAGE:WxH[@DX,DY]: a tile of that size cut from the image, centred DX,DY from the
     * sprite's point; '-' hides it. Packed as bit 31 hidden, bits 20-30 tile, x and y plus 512.
     */
    static int part(String spec) {
        boolean hidden = spec.startsWith("-");
        if (hidden) {
            spec = spec.substring(1);
        }
        int dx = 0;
        int dy = 0;
        int at = spec.indexOf('@');
        if (at >= 0) {
            String[] d = spec.substring(at + 1).split(",");
            dx = Integer.parseInt(d[0]);
            dy = Integer.parseInt(d[1]);
            spec = spec.substring(0, at);
        }
        // Splitting on ':' or 'x' turns "3:16x8" into 3, 16 and 8, which gives the key "3:16:8".
        String[] s = spec.split("[:x]");
        String key = s[0] + ":" + s[1] + ":" + s[2];
        // indexOf is a linear search, so each new key costs a pass over every tile seen so far.
        int tile = tileKeys.indexOf(key);
        if (tile < 0) {
            tile = tileKeys.size();
            tileKeys.add(key);
        }
        // Example: "-3:16x8@-4,2" as tile 0 gives bit 31 set, (-4+512)=508 in bits 10-19 and 514
        // in bits 0-9. Offsets fit from -512 to 511, and tile ids fit from 0 to 2047.
        return (hidden ? 1 << 31 : 0) | tile << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** The images a list of frames draws from, for a UI set's or map's image ids. */
    static short[] imagesOf(List<Integer> frameList) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (int f : frameList) {
            for (int p : frames.get(f)) {
                // The mask keeps only the 11 tile bits, so a set hidden bit (which sign-extends on
                // >>) drops out. The image id is the first field of the tile key.
                ids.add(Integer.parseInt(tileKeys.get(p >> 20 & 0x7FF).split(":")[0]));
            }
        }
        // The TreeSet leaves the ids unique and in ascending order.
        short[] result = new short[ids.size()];
        int i = 0;
        for (int id : ids) {
            result[i++] = (short)id;
        }
        return result;
    }

    static int[] writeUi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        int[] offsets = new int[uiSets.size()];
        for (int i = 0; i < offsets.length; i++) {
            // The offset is the set's start position inside resUI.bin.
            offsets[i] = dos.size();
            List<Integer> ids = new ArrayList<>();
            for (String name : uiSets.get(i)) {
                ids.add(frame(name));
            }
            // Each set is its image ids followed by its frame ids, and each list is a short count
            // followed by the shorts.
            writeShorts(dos, imagesOf(ids));
            short[] frameList = new short[ids.size()];
            for (int j = 0; j < frameList.length; j++) {
                frameList[j] = (short)(int)ids.get(j);
            }
            writeShorts(dos, frameList);
        }
        Files.write(out.resolve("resUI.bin"), bytes.toByteArray());
        return offsets;
    }

    /** Solid-colour placeholder PNGs, each a short length and the encoded bytes. */
    static int[] writeImages() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        int[] offsets = new int[images.size()];
        for (int i = 0; i < offsets.length; i++) {
            int[] spec = images.get(i);
            // Each image is filled pixel by pixel with its single colour.
            BufferedImage image = new BufferedImage(spec[0], spec[1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < spec[1]; y++) {
                for (int x = 0; x < spec[0]; x++) {
                    image.setRGB(x, y, spec[2]);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // The offset is taken before the length short, so it points at the entry's length.
            offsets[i] = dos.size();
            dos.writeShort(png.size());
            dos.write(png.toByteArray());
        }
        Files.write(out.resolve("resimg.png"), bytes.toByteArray());
        return offsets;
    }

    /** Files 0-11 are sounds (a silent MIDI each), file 12+s the script of stage s, in CRLF lines. */
    static int[] writeFiles() throws IOException {
        byte[] silentMidi = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0 };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        int[] offsets = new int[FILE_COUNT];
        for (int i = 0; i < FILE_COUNT; i++) {
            // A stage with no script file gets a zero-length entry, which is just a length of 0.
            byte[] file = new byte[0];
            // This is computed for every i, but it is only used when i is 12 or more, that is, for
            // stage i-12.
            Path script = data.resolve("scripts/stage" + (i - 12) + ".txt");
            if (i < 12) {
                file = silentMidi;
            } else if (Files.exists(script)) {
                StringBuilder text = new StringBuilder();
                for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
                    // Every line ends in CRLF, the last one included.
                    text.append(line).append("\r\n");
                }
                file = text.toString().getBytes(StandardCharsets.UTF_8);
            }
            offsets[i] = dos.size();
            dos.writeShort(file.length);
            dos.write(file);
        }
        Files.write(out.resolve("resFiles.bin"), bytes.toByteArray());
        return offsets;
    }

    /**
     * Set 0 the script commands (name, parameter count, type), set 1 the items (name, price,
     * description). Field descriptors are as accessPackedValue reads them: low byte 0 a string
     * column, else an int; bits 8-15 the column, bits 24-31 the bit width.
     */
    static int[] writeDataSets() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        int[] offsets = new int[2];
        offsets[0] = dos.size();
        // 0x20000001 is an int (low byte 1) in int column 0 with width 0x20=32, and 0x20000101 is
        // int column 1.
        writeDataSet(dos, data.resolve("commands.txt"), new String[] { "name", "count", "type" },
                new int[] { 0x00000000, 0x20000001, 0x20000101 }, new boolean[] { true, false, false });
        offsets[1] = dos.size();
        writeDataSet(dos, data.resolve("items.txt"), new String[] { "name", "price", "text" },
                new int[] { 0x00000000, 0x20000001, 0x00000100 }, new boolean[] { true, false, true });
        Files.write(out.resolve("resDataSets.bin"), bytes.toByteArray());
        return offsets;
    }

    /** Rows are '|'-separated fields in key order. */
    static void writeDataSet(DataOutputStream dos, Path file, String[] keys, int[] descriptors, boolean[] isString) throws IOException {
        List<String> rows = lines(file);
        int stringColumns = 0;
        for (boolean s : isString) {
            stringColumns += s ? 1 : 0;
        }
        // Layout: key count, row count, key names, descriptors, string-column count and int-column
        // count, then each row's strings followed by its ints.
        dos.writeShort(keys.length);
        dos.writeShort(rows.size());
        for (String key : keys) {
            dos.writeUTF(key);
        }
        for (int d : descriptors) {
            dos.writeInt(d);
        }
        dos.writeShort(stringColumns);
        dos.writeShort(keys.length - stringColumns);
        for (String row : rows) {
            // split drops trailing empty fields, so each row needs a non-empty last field or the
            // field index runs out of range.
            String[] fields = row.split("\\|");
            for (int i = 0; i < keys.length; i++) {
                if (isString[i]) {
                    dos.writeUTF(fields[i].trim());
                }
            }
            for (int i = 0; i < keys.length; i++) {
                if (!isString[i]) {
                    dos.writeInt(Integer.parseInt(fields[i].trim()));
                }
            }
        }
    }

    /**
     * A map is a 15x20 grid of 16-pixel cells. Its background sequence fills cell (0,0) of layer
     * 0; each object puts its sequence (1-based into layer 1) in its cell, and extras are listed
     * in layer 1 for the scenes and loadLevel to find.
     */
    static void writeMap(int index, Path file) throws IOException {
        final int columns = 15;
        final int rows = 20;
        String name = "";
        List<Integer> layer0 = new ArrayList<>();
        List<Integer> layer1 = new ArrayList<>();
        // cells is indexed [row][column], which gives 20 rows of 15 ints, written row by row.
        int[][] cells = new int[rows][columns];
        for (String line : lines(file)) {
            String[] words = line.split("\\s+", 2);
            String[] args = words.length > 1 ? words[1].split("\\s+") : new String[0];
            switch (words[0]) {
                case "name":
                    name = words[1];
                    break;
                case "background":
                    layer0.add(seq(args[0]));
                    // The 1-based layer 0 index goes in the low byte of cell (0,0). A second
                    // background ORs into the same byte.
                    cells[0][0] |= layer0.size();
                    break;
                case "object":
                    layer1.add(seq(args[0]));
                    // The arguments are NAME X Y, and the cell is [Y][X]. Example: the second
                    // layer 1 entry at x 3, y 5 ORs 0x200 into cells[5][3].
                    cells[Integer.parseInt(args[2])][Integer.parseInt(args[1])] |= layer1.size() << 8;
                    break;
                case "extra":
                    // An extra takes a layer 1 slot without marking a cell, so it shifts the
                    // numbers of the objects after it.
                    layer1.add(seq(args[0]));
                    break;
                default:
                    throw new IOException(file + ": " + line);
            }
        }
        // Every frame of every sequence the map uses, from which imagesOf derives the map's image
        // list.
        List<Integer> used = new ArrayList<>();
        for (int s : layer0) {
            addFrames(used, s);
        }
        for (int s : layer1) {
            addFrames(used, s);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeUTF(name);
        writeShorts(dos, imagesOf(used));
        dos.writeShort(0);  // first labels
        dos.writeShort(0);  // first data row
        // projection 0, layer at bit 0, object id at bit 8, state at bit 16, 16-pixel steps and tiles
        dos.write(new byte[] { 0, 0, 0, 8, 16, 0, 16, 0, 16, 0, 16, 16 });
        for (int mask : new int[] { 0, 0xFF, 0xFF, 0xFF, 0 }) {
            dos.writeInt(mask);
        }
        dos.writeShort(0);  // queue
        for (List<Integer> layer : List.of(layer0, layer1)) {
            dos.writeShort(layer.size());
            for (int s : layer) {
                // Sequence ids go out as single bytes, so only ids 0-255 fit.
                dos.writeByte(s);
            }
        }
        dos.writeShort(0);  // further tables
        dos.writeByte(columns);
        dos.writeByte(rows);
        // 300 ints, row by row: layer 0 in bits 0-7 and layer 1 in bits 8-15.
        for (int[] row : cells) {
            for (int cell : row) {
                dos.writeInt(cell);
            }
        }
        Files.write(out.resolve("resmap" + index + ".bin"), bytes.toByteArray());
    }

    static int seq(String name) throws IOException {
        Integer id = seqIds.get(name);
        if (id == null) {
            throw new IOException("no sequence " + name);
        }
        return id;
    }

    static void addFrames(List<Integer> list, int seq) {
        for (short[] strip : seqStrips.get(seq)) {
            for (short f : strip) {
                list.add((int)f);
            }
        }
    }

    /**
     * strings.txt: each "== N" line starts the next string (N is not checked); its lines are
     * joined with '\n'.
     */
    static String[] readStrings() throws IOException {
        List<String> result = new ArrayList<>();
        StringBuilder current = null;
        for (String line : Files.readAllLines(data.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("== ")) {
                if (current != null) {
                    // Trailing newlines of each string are dropped.
                    result.add(current.toString().replaceAll("\n+$", ""));
                }
                current = new StringBuilder();
            } else if (current != null) {
                current.append(current.length() > 0 ? "\n" : "").append(line);
            }
        }
        // Adds the last string. This needs at least one "== " line, because current is still null
        // without one.
        result.add(current.toString().replaceAll("\n+$", ""));
        return result.toArray(new String[0]);
    }

    static void writeHeader(int[] setOffsets, int[] fileOffsets, int[] imageOffsets, int[] uiOffsets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeInt(6 << 24);
        // A null table goes out as count 0, the same as an empty one. The map table is MAP_COUNT
        // zeros.
        int[][] tables = { null, setOffsets, fileOffsets, imageOffsets, uiOffsets, new int[MAP_COUNT] };
        for (int[] table : tables) {
            writeInts(dos, table);
        }
        dos.writeUTF("");
        String[] strings = readStrings();
        dos.writeShort(strings.length);
        for (String s : strings) {
            dos.writeUTF(s);
        }
        writeInts(dos, null);               // flags
        writeInts(dos, new int[] { 0 });    // int values
        dos.writeShort(0);                  // short values
        dos.writeShort(tileKeys.size());
        for (String key : tileKeys) {
            String[] t = key.split(":");
            // image, source x and y plus 2048; transform, width, height
            dos.writeInt(Integer.parseInt(t[0]) << 24 | 2048 << 12 | 2048);
            // Width above height: 16x8 gives 0x10008.
            dos.writeInt(Integer.parseInt(t[1]) << 12 | Integer.parseInt(t[2]));
        }
        dos.writeShort(frames.size());
        for (int[] parts : frames) {
            writeInts(dos, parts);
        }
        // The sequence count is one byte, so at most 255 sequences fit.
        dos.writeByte(seqFlags.size());
        for (int i = 0; i < seqFlags.size(); i++) {
            dos.writeInt(seqFlags.get(i));
            dos.writeByte(seqStrips.get(i).length);
            for (short[] strip : seqStrips.get(i)) {
                writeShorts(dos, strip);
            }
        }
        Files.write(out.resolve("res.png"), bytes.toByteArray());
    }

    static void writeChannel() throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : lines(data.resolve("channel.txt"))) {
            String[] kv = line.split("=", 2);
            // The limit of 2 keeps any '=' inside a value, and a literal backslash-n becomes a
            // newline.
            fields.put(kv[0].trim(), kv[1].trim().replace("\\n", "\n"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // The fields are written in this fixed order, and all ten keys must be present, because a
        // missing one yields null and fails.
        dos.writeShort(Integer.parseInt(fields.get("channelId")));
        dos.writeUTF(fields.get("channelCode"));
        dos.writeUTF(fields.get("shortCode"));
        dos.writeUTF(fields.get("serviceCode"));
        dos.writeUTF(fields.get("siteUrl"));
        dos.writeUTF(fields.get("channelNote"));
        dos.writeShort(Integer.parseInt(fields.get("bannerCount")));
        dos.writeUTF(fields.get("servicePhone"));
        dos.writeUTF(fields.get("channelType"));
        dos.writeInt(Integer.parseInt(fields.get("channelCategory")));
        Files.write(out.resolve("channel"), bytes.toByteArray());
    }

    static void writeInts(DataOutputStream dos, int[] values) throws IOException {
        // null is written exactly like an empty array, as a zero count.
        if (values == null) {
            dos.writeShort(0);
            return;
        }
        dos.writeShort(values.length);
        for (int v : values) {
            dos.writeInt(v);
        }
    }

    static void writeShorts(DataOutputStream dos, short[] values) throws IOException {
        dos.writeShort(values.length);
        for (short v : values) {
            dos.writeShort(v);
        }
    }
}
