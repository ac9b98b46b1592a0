/*
 * Loads the game's packed resources and offers static helpers for drawing, text layout, key
 * handling, the tile map, screen effects, sound and item purchases. loadHeader must run first. It
 * fills resourceOffsets and the shared string, value, tile, frame and sequence tables, and every
 * later loader skips into its own resource file by one of those offsets. Images are
 * reference-counted by id: UI sets and maps add or drop references through updateImageRefs, which
 * frees unreferenced images and reads missing ones in one pass while it updates
 * GameCanvas.loadingProgress. Sprites are drawn from frame ids to packed parts, then to packed
 * tile records, then to image regions. The map helpers share GameScreen.header,
 * GameScreen.counters and GameScreen.bounds for projection, camera and culling.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameResources
{
    /**
     * Used only as an object to call getClass().getResourceAsStream on, so every loader depends on
     * the static block having created it.
     */
    private static GameResources instance;
    /**
     * Indexed by image id, with one slot per offset in resourceOffsets[3]. A null slot means the
     * image is not in memory, and drawTile silently skips tiles whose image is null.
     */
    private static Image[] images;
    /**
     * Reference count per image id, held as bytes. A count of zero or less makes the next
     * updateImageRefs pass with bit 2 drop the image.
     */
    private static byte[] imageRefCounts;
    /**
     * One offset table per resource kind, read by loadHeader. Index 1 locates data sets, 2 raw
     * files, 3 images (entry 0 is where the first image record starts), 4 UI sets and 5 maps,
     * where only the length is used to validate a map index.
     */
    public static int[][] resourceOffsets;
    private static int[] intValues;
    private static short[] shortValues;
    /**
     * Two ints per tile. The first holds the image id in bits 24-31, source x plus 2048 in bits
     * 12-23 and source y plus 2048 in bits 0-11. The second holds the transform code in bits
     * 24-31, the width in bits 12-23 and the height in bits 0-11.
     */
    private static int[] tileData;
    /**
     * Per frame id, a list of packed parts. Bit 31 set hides a part from drawing and from bounds.
     * Bits 20-30 give the tile index, and bits 10-19 and 0-9 give x and y offsets stored plus 512,
     * so each offset covers -512 to 511.
     */
    private static int[][] frameData;
    /**
     * Per sequence, several short arrays. drawMap passes element 0 of a sequence to drawSprite as
     * its list of frame ids.
     */
    public static short[][][] sequences;
    public static int[] sequenceIds;
    public static String[] strings;
    private static int[] flags;
    public static Font font;
    public static byte fontHeight;
    public static boolean soundEnabled;
    private static Player player;
    /**
     * Last requested sound id. playSound records it even while sound is off, so the request can be
     * replayed when sound is enabled.
     */
    public static byte currentSound;
    public static byte soundLoops;
    public static byte soundFormat;
    private static Random random;
    /**
     * Each UI set vector holds, after loadUiSet, its image ids at element 0 and its frame ids at
     * element 1. drawSpriteFromSet and releaseSet rely on this layout.
     */
    public static Vector loadingSet;
    public static Vector mainMenuSet;
    public static Vector spriteSets;
    public static Vector cardSet;
    public static Vector panelSets;
    public static Vector listSets;
    public static Vector gridSets;
    public static Vector extraSets;
    /**
     * Frames left to shake. shakeFlags bit 1 freezes shakeX and bit 2 freezes shakeY, and the
     * offsets are applied by shake.
     */
    public static byte shakeTime;
    public static byte shakeFlags;
    public static byte shakeX;
    public static byte shakeY;
    /**
     * Frames left to flash. While flashTime or blackoutTime is positive, drawMap also skips
     * drawing cell layers.
     */
    public static byte flashTime;
    public static byte blackoutTime;
    public static boolean letterboxOn;
    /**
     * Current bar height in pixels. drawLetterbox moves it by 4 per call toward a third of the
     * screen height, or back toward zero.
     */
    public static short letterboxHeight;
    /**
     * Channel and billing fields get defaults in the static block and are replaced by
     * loadChannelInfo. requestPayment and openPurchaseLinks build their requests from them.
     */
    public static int channelId;
    public static String channelCode;
    public static String shortCode;
    public static String serviceCode;
    public static String siteUrl;
    public static String channelNote;
    public static Image[] bannerImages;
    public static String servicePhone;
    public static String channelType;
    public static String channelCategory;

    /**
     * Reads count values of one type. A count of zero or less means a signed short count prefix is
     * read from the stream first. A resulting count of zero or less returns null rather than an
     * empty array, so callers must handle null. Type 0 reads UTF strings, 1 ints, 2 shorts and 3
     * raw bytes; any other type returns null after the count has been consumed.
     */
    public static Object readArray(final DataInputStream dataInputStream, int count, final int type) throws IOException {
        if (count <= 0) {
            count = dataInputStream.readShort();
        }
        if (count <= 0) {
            return null;
        }
        switch (type) {
            case 0: {
                final String[] values = new String[count];
                for (int i = 0; i < count; ++i) {
                    values[i] = dataInputStream.readUTF();
                }
                return values;
            }
            case 1: {
                final int[] values = new int[count];
                for (int i = 0; i < count; ++i) {
                    values[i] = dataInputStream.readInt();
                }
                return values;
            }
            case 2: {
                final short[] values = new short[count];
                for (int i = 0; i < count; ++i) {
                    values[i] = dataInputStream.readShort();
                }
                return values;
            }
            case 3: {
                final byte[] values = new byte[count];
                dataInputStream.read(values);
                return values;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Writes the same layout readArray reads with a count of 0: a short length, then the values. A
     * null array is written as length 0, and so is an empty array, and either reads back as null.
     * An unknown type writes nothing at all.
     */
    public static void writeArray(final DataOutputStream dataOutputStream, final Object o, final int type) throws IOException {
        if (o == null) {
            dataOutputStream.writeShort(0);
            return;
        }
        switch (type) {
            case 0: {
                final String[] values = (String[])o;
                dataOutputStream.writeShort(values.length);
                for (int i = 0; i < values.length; ++i) {
                    dataOutputStream.writeUTF(values[i]);
                }
                break;
            }
            case 1: {
                final int[] values = (int[])o;
                dataOutputStream.writeShort(values.length);
                for (int i = 0; i < values.length; ++i) {
                    dataOutputStream.writeInt(values[i]);
                }
                break;
            }
            case 2: {
                final short[] values = (short[])o;
                dataOutputStream.writeShort(values.length);
                for (int i = 0; i < values.length; ++i) {
                    dataOutputStream.writeShort(values[i]);
                }
                break;
            }
            case 3: {
                final byte[] values = (byte[])o;
                dataOutputStream.writeShort(values.length);
                dataOutputStream.write(values);
                break;
            }
        }
    }

    public static void loadHeader() {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = GameResources.instance.getClass().getResourceAsStream("/res.png");
            dataInputStream = new DataInputStream(inputStream);
            // The top byte of the first int gives the number of offset tables. For example,
            // 0x06000000 yields six tables, the lower 24 bits are ignored, and each table is a
            // length-prefixed int array.
            final int packedHeader = dataInputStream.readInt();
            GameResources.resourceOffsets = new int[packedHeader >> 24][];
            for (int i = 0; i < GameResources.resourceOffsets.length; ++i) {
                GameResources.resourceOffsets[i] = (int[])readArray(dataInputStream, 0, 1);
            }
            // One image slot and one reference counter per entry in offset table 3. All counters
            // start at zero, so no image is loaded until something references it.
            GameResources.images = new Image[GameResources.resourceOffsets[3].length];
            GameResources.imageRefCounts = new byte[GameResources.images.length];
            for (int i = 0; i < GameResources.imageRefCounts.length; ++i) {
                GameResources.imageRefCounts[i] = 0;
            }
            // This UTF string is read only to advance past it; its value is discarded.
            dataInputStream.readUTF();
            GameResources.strings = (String[])readArray(dataInputStream, 0, 0);
            GameResources.flags = (int[])readArray(dataInputStream, 0, 1);
            GameResources.intValues = (int[])readArray(dataInputStream, 0, 1);
            GameResources.shortValues = (short[])readArray(dataInputStream, 0, 2);
            // The short read here is the tile count, doubled because each tile takes two ints. The
            // array allocated here only carries that length into readArray, whose result replaces
            // it. For example, a count of 300 reads 600 ints.
            GameResources.tileData = new int[dataInputStream.readShort() << 1];
            GameResources.tileData = (int[])readArray(dataInputStream, GameResources.tileData.length, 1);
            final short frameCount = dataInputStream.readShort();
            GameResources.frameData = new int[frameCount][];
            for (int i = 0; i < frameCount; ++i) {
                GameResources.frameData[i] = (int[])readArray(dataInputStream, 0, 1);
            }
            // The sequence count is stored in one signed byte, so zero and negative values are
            // moved up by 256. For example, a stored -56 means 200 sequences and 0 means 256.
            int sequenceCount = dataInputStream.readByte();
            if (sequenceCount <= 0) {
                sequenceCount += 256;
            }
            GameResources.sequenceIds = new int[sequenceCount];
            GameResources.sequences = new short[sequenceCount][][];
            for (int i = 0; i < sequenceCount; ++i) {
                // Each sequence record is an int id, a byte part count, and then that many
                // length-prefixed short arrays.
                GameResources.sequenceIds[i] = dataInputStream.readInt();
                final short partCount = dataInputStream.readByte();
                GameResources.sequences[i] = new short[partCount][];
                for (int j = 0; j < partCount; ++j) {
                    GameResources.sequences[i][j] = (short[])readArray(dataInputStream, 0, 2);
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (final Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (final Exception ex3) {
                    ex3.printStackTrace();
                }
            }
            System.gc();
        }
    }

    /**
     * Fills the vector in a fixed layout: element 0 holds the key names, element 1 the packed
     * field descriptors, and then each row adds a String[] followed by an int[]. Row r therefore
     * sits at elements 2r+2 and 2r+3, which accessPackedValue relies on. The vector is emptied
     * first, so a failed read leaves only the part read before the error. The method returns true
     * even then.
     */
    public static boolean loadDataSet(final int index, final Vector vector) {
        vector.removeAllElements();
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = GameResources.instance.getClass().getResourceAsStream("/resDataSets.bin");
            dataInputStream = new DataInputStream(inputStream);
            // Starts at this set's offset from table 1, since every set shares one file.
            dataInputStream.skip(GameResources.resourceOffsets[1][index]);
            final short keyCount = dataInputStream.readShort();
            final short rowCount = dataInputStream.readShort();
            final String[] keys = (String[])readArray(dataInputStream, keyCount, 0);
            final int[] descriptors = (int[])readArray(dataInputStream, keyCount, 1);
            vector.addElement(keys);
            vector.addElement(descriptors);
            // The string and int column counts are shared by every row of the set.
            final short stringColumns = dataInputStream.readShort();
            final short intColumns = dataInputStream.readShort();
            for (int i = 0; i < rowCount; ++i) {
                final String[] rowStrings = new String[stringColumns];
                for (int j = 0; j < stringColumns; ++j) {
                    rowStrings[j] = dataInputStream.readUTF();
                }
                vector.addElement(rowStrings);
                final int[] rowInts = new int[intColumns];
                for (int j = 0; j < intColumns; ++j) {
                    rowInts[j] = dataInputStream.readInt();
                }
                vector.addElement(rowInts);
            }
            return true;
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            return true;
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (final Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (final Exception ex3) {
                    ex3.printStackTrace();
                }
            }
            System.gc();
        }
    }

    /**
     * Reads or writes one field of one row in a vector built by loadDataSet. A descriptor's low
     * byte of 0 marks a string field, which is copied through text[0] in the direction that write
     * selects. Otherwise bits 8-15 give the int column, bits 16-23 the shift and bits 24-31 the
     * bit width. For example, 0x04080301 reads (rowInts[3] >> 8) & 15. Writes, string fields, and
     * rows or fields out of range all return 0.
     */
    public static int accessPackedValue(final Vector vector, final int row, final int field, final int value, final String[] text, final boolean write) {
        final int rowIndex = row * 2 + 2;
        // For example, a set with 3 rows has size 8. Row 2 maps to elements 6 and 7 and is
        // accepted, while row 3 would need element 9 and returns 0.
        if (rowIndex + 1 >= vector.size()) {
            return 0;
        }
        final int[] descriptors = (int[])vector.elementAt(1);
        if (field >= descriptors.length) {
            return 0;
        }
        final int descriptor = descriptors[field];
        final int column = descriptor >> 8 & 0xFF;
        final int shift = descriptor >> 16 & 0xFF;
        final int bits = descriptor >> 24 & 0xFF;
        if ((descriptor & 0xFF) == 0x0) {
            if (text != null) {
                if (write) {
                    ((String[])vector.elementAt(rowIndex))[column] = text[0];
                }
                else {
                    text[0] = ((String[])vector.elementAt(rowIndex))[column];
                }
            }
        }
        else {
            final int[] rowInts = (int[])vector.elementAt(rowIndex + 1);
            if (write) {
                // A width of 32 or more replaces the whole column. Narrower fields mask the value
                // to their width, clear their bits and OR the value in, so neighbouring fields
                // sharing the int keep their bits.
                if (bits >= 32) {
                    rowInts[column] = value;
                }
                else {
                    final int mask = (1 << bits) - 1;
                    final int masked = value & mask;
                    rowInts[column] &= ~(mask << shift);
                    rowInts[column] |= masked << shift;
                }
            }
            else {
                // The shift is arithmetic. A full-width field comes back unmasked, while narrower
                // fields are masked to their width and so are never negative.
                int result = rowInts[column] >> shift;
                if (bits < 32) {
                    result &= (1 << bits) - 1;
                }
                return result;
            }
        }
        return 0;
    }

    /**
     * Returns the bytes of raw file index from "/resFiles.bin", located by offset table 2 and
     * stored with a signed short length prefix. Any error prints a trace and returns null, or an
     * array that was allocated but not filled. loadSound reads its audio data through this method.
     */
    public static byte[] loadFile(final int index) {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        byte[] data = null;
        try {
            inputStream = GameResources.instance.getClass().getResourceAsStream("/resFiles.bin");
            dataInputStream = new DataInputStream(inputStream);
            dataInputStream.skip(GameResources.resourceOffsets[2][index]);
            data = new byte[dataInputStream.readShort()];
            dataInputStream.read(data);
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (final Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (final Exception ex3) {
                    ex3.printStackTrace();
                }
            }
            System.gc();
        }
        return data;
    }

    // mode bit 1 adds references (else removes them), bit 2 frees unused images and loads missing ones
    public static void updateImageRefs(final int owner, final short[] imageIds, final int mode) {
        // Ids outside the image table are ignored. Removing more references than were added drives
        // a count below zero, and the freeing pass treats that the same as zero.
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; ++i) {
                final short id = imageIds[i];
                if (id >= 0 && id < GameResources.images.length) {
                    if ((mode & 0x1) != 0x0) {
                        ++GameResources.imageRefCounts[id];
                    }
                    else {
                        --GameResources.imageRefCounts[id];
                    }
                }
            }
        }
        if ((mode & 0x2) == 0x0) {
            return;
        }
        // First pass: drop every image no longer referenced, and count referenced images not yet
        // in memory. The gc call that follows frees the dropped images before new ones are
        // decoded.
        int missing = 0;
        for (int i = 0; i < GameResources.imageRefCounts.length; ++i) {
            if (GameResources.imageRefCounts[i] <= 0) {
                GameResources.images[i] = null;
            }
            else if (GameResources.images[i] == null) {
                ++missing;
            }
        }
        System.gc();
        if (missing > 0) {
            // The bar starts at 5 only when the game is past its startup states, no bar is showing
            // yet, and data is loaded. An existing bar value is kept and extended.
            if (GameCanvas.gameState > 99 && GameCanvas.loadingProgress <= 0 && GameCanvas.dataLoaded) {
                GameCanvas.loadingProgress = 5;
                repaintScreen();
            }
            int loaded = 0;
            // Progress for this pass fills the part of the bar not already used.
            final int remaining = 100 - GameCanvas.loadingProgress;
            InputStream inputStream = null;
            DataInputStream dataInputStream = null;
            try {
                inputStream = GameResources.instance.getClass().getResourceAsStream("/resimg.png");
                dataInputStream = new DataInputStream(inputStream);
                // Image records are read in id order: a short length, then the encoded image
                // bytes. Skipped ids advance by the gap between consecutive offsets, so the
                // offsets must match the record sizes exactly, or later images would be read from
                // the wrong place.
                dataInputStream.skipBytes(GameResources.resourceOffsets[3][0]);
                for (int i = 0; i < GameResources.imageRefCounts.length; ++i) {
                    if (GameResources.imageRefCounts[i] > 0 && GameResources.images[i] == null) {
                        final int size = dataInputStream.readShort();
                        final byte[] data = new byte[size];
                        dataInputStream.read(data);
                        GameResources.images[i] = Image.createImage(data, 0, size);
                        // Image id 5 is rebuilt with three key colours from its marker pixels, via
                        // makeTransparent.
                        switch (i) {
                            case 5: {
                                GameResources.images[i] = makeTransparent(GameResources.images[i], 3);
                                break;
                            }
                        }
                        ++loaded;
                        ++GameCanvas.frameCounter;
                        if (GameCanvas.gameState > 99 && GameCanvas.dataLoaded) {
                            // For example, starting at 5 gives remaining 95. With 4 missing images
                            // and 2 loaded, the bar shows 100 - 95 + 95 * 2 / 4 = 52, and it
                            // reaches 100 on the last one.
                            GameCanvas.loadingProgress = (byte)(100 - remaining + remaining * loaded / missing);
                            repaintScreen();
                        }
                    }
                    else if (i + 1 < GameResources.imageRefCounts.length) {
                        dataInputStream.skipBytes(GameResources.resourceOffsets[3][i + 1] - GameResources.resourceOffsets[3][i]);
                    }
                }
                // GameCanvas.loadingSaveSlot is set while a save slot loads. Unless it is set, the
                // bar is hidden with a repaint. Otherwise it is only reset, and nothing is redrawn.
                if (GameCanvas.loadingProgress >= 0 && GameCanvas.dataLoaded && !GameCanvas.loadingSaveSlot) {
                    GameCanvas.loadingProgress = -1;
                    repaintScreen();
                }
                // The bar value is cleared whether or not the screen was redrawn above.
                GameCanvas.loadingProgress = -1;
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    }
                    catch (final Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (final Exception ex3) {
                        ex3.printStackTrace();
                    }
                }
                System.gc();
            }
        }
        else if (GameCanvas.loadingProgress >= 0 && GameCanvas.dataLoaded && !GameCanvas.loadingSaveSlot) {
            GameCanvas.loadingProgress = -1;
            repaintScreen();
        }
    }

    /**
     * Drops the references held by the set's image id list with mode 0. The images stay in memory
     * until a later updateImageRefs call with bit 2 sweeps them, and the vector is then emptied.
     */
    public static void releaseSet(final Vector vector) {
        if (vector.size() > 0) {
            updateImageRefs(-1, (short[])vector.elementAt(0), 0);
        }
        vector.removeAllElements();
    }

    /**
     * Replaces the set's contents with the record at offset table 4: its image ids and frame ids,
     * in the layout drawSpriteFromSet expects. With loadImages false, references are only added
     * (mode 1) and the images arrive on the next pass with bit 2. With true, the same call also
     * loads them (mode 3). The method returns true even when reading failed.
     */
    public static boolean loadUiSet(final int index, final Vector vector, final boolean loadImages) {
        releaseSet(vector);
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        short[] imageIds = null;
        try {
            try {
                inputStream = GameResources.instance.getClass().getResourceAsStream("/resUI.bin");
                dataInputStream = new DataInputStream(inputStream);
                dataInputStream.skip(GameResources.resourceOffsets[4][index]);
                // On a read failure imageIds stays null. With loadImages true the call below still
                // runs a full free-and-load pass, without adding any references.
                imageIds = (short[])readArray(dataInputStream, 0, 2);
                final short[] frames = (short[])readArray(dataInputStream, 0, 2);
                vector.addElement(imageIds);
                vector.addElement(frames);
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    }
                    catch (final Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (final Exception ex3) {
                        ex3.printStackTrace();
                    }
                }
                System.gc();
            }
            // Each UI set advances the bar by 5, as long as that keeps it under 100.
            if (GameCanvas.gameState > 99 && GameCanvas.dataLoaded && GameCanvas.loadingProgress + 5 < 100) {
                GameCanvas.loadingProgress += 5;
                repaintScreen();
            }
            updateImageRefs(-1, imageIds, (loadImages ? 3 : 1));
        }
        catch (final Exception ex4) {
            ex4.printStackTrace();
        }
        return true;
    }

    /**
     * Drops the current map's image references without freeing any images. A following load can
     * then keep images both maps use instead of reading them again. GameScreen.layerIds and
     * counters are not cleared here.
     */
    public static void unloadMap(final int index) {
        updateImageRefs(index, GameScreen.imageIds, 0);
        GameScreen.imageIds = null;
        GameScreen.statusText = null;
        GameScreen.header = null;
        GameScreen.bitMasks = null;
        GameScreen.queue = null;
        GameScreen.labels = null;
        GameScreen.dataRows = null;
        GameScreen.cellData = null;
    }

    public static boolean loadMap(final int index, final boolean loadImages) {
        // The previous map is always unloaded first, even when the index turns out to be invalid
        // and false is returned.
        unloadMap(index);
        GameCanvas.loadingProgress = -1;
        if (GameResources.resourceOffsets[5] == null || index < 0 || index >= GameResources.resourceOffsets[5].length) {
            return false;
        }
        // Each map lives in its own resource file named by index, not in a shared file located by
        // offset.
        final String path = "/resmap" + index + ".bin";
        if (GameCanvas.gameState > 99) {
            GameCanvas.loadingProgress = 5;
            repaintScreen();
        }
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            try {
                inputStream = GameResources.instance.getClass().getResourceAsStream(path);
                dataInputStream = new DataInputStream(inputStream);
                // The map file is read in this order: status text, image ids, first label and row
                // tables, a 12-byte header, five bit masks, the queue, two layer id tables,
                // further label and row tables, and finally the cell grid.
                GameScreen.statusText = dataInputStream.readUTF();
                GameScreen.imageIds = (short[])readArray(dataInputStream, 0, 2);
                final String[] firstLabels = (String[])readArray(dataInputStream, 0, 0);
                final int[] firstRow = (int[])readArray(dataInputStream, 0, 1);
                GameScreen.header = new byte[12];
                dataInputStream.read(GameScreen.header);
                GameScreen.bitMasks = (int[])readArray(dataInputStream, 5, 1);
                final short queueCount = dataInputStream.readShort();
                if (queueCount > 0) {
                    // The queue stores two shorts per entry, so its array is twice queueCount
                    // long.
                    GameScreen.queue = (short[])readArray(dataInputStream, queueCount * 2, 2);
                }
                for (int i = 0; i < 2; ++i) {
                    final short layerSize = dataInputStream.readShort();
                    GameScreen.layerIds[i] = new short[layerSize];
                    for (int j = 0; j < layerSize; ++j) {
                        // Layer ids are stored as unsigned bytes, and negatives are shifted by 256
                        // to give 0-255.
                        GameScreen.layerIds[i][j] = dataInputStream.readByte();
                        if (GameScreen.layerIds[i][j] < 0) {
                            GameScreen.layerIds[i][j] += 256;
                        }
                    }
                }
                final short tableCount = dataInputStream.readShort();
                // Slot 0 holds the label and row tables read earlier, so the table count gets one
                // extra slot.
                GameScreen.labels = new String[tableCount + 1][];
                GameScreen.dataRows = new int[tableCount + 1][];
                GameScreen.labels[0] = firstLabels;
                GameScreen.dataRows[0] = firstRow;
                for (int i = 0; i < tableCount; ++i) {
                    GameScreen.labels[i + 1] = (String[])readArray(dataInputStream, 0, 0);
                    GameScreen.dataRows[i + 1] = (int[])readArray(dataInputStream, 0, 1);
                }
                final byte columns = dataInputStream.readByte();
                final byte rows = dataInputStream.readByte();
                GameScreen.cellData = new int[rows][];
                for (int i = 0; i < rows; ++i) {
                    // cellData is indexed [row][column], with each row holding exactly columns
                    // ints and no length prefix.
                    GameScreen.cellData[i] = (int[])readArray(dataInputStream, columns, 1);
                }
                // These are the map's pixel extent, using the same steps as isoToScreen. For
                // example, with steps 16, 8, 8, 16 and a 10 by 10 grid, the width is 10*16 + 10*16
                // = 320 and the height is 10*8 + 10*8 = 160. centerCamera clamps to these values.
                GameScreen.counters[8] = (short)(columns * GameScreen.header[6] + rows * GameScreen.header[9]);
                GameScreen.counters[9] = (short)(rows * GameScreen.header[8] + columns * GameScreen.header[7]);
                GameScreen.counters[10] = columns;
                GameScreen.counters[11] = rows;
            }
            catch (final Exception ex) {}
            finally {
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    }
                    catch (final Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (final Exception ex3) {
                        ex3.printStackTrace();
                    }
                }
                System.gc();
            }
            // Default UI sets are loaded first with references only, so the single image pass that
            // follows also loads their images.
            loadDefaultSets();
            updateImageRefs(index, GameScreen.imageIds, loadImages ? 3 : 1);
            // If the image pass left the bar visible, it is drawn full once and then hidden.
            if (GameCanvas.loadingProgress != -1) {
                GameCanvas.loadingProgress = 100;
                repaintScreen();
                GameCanvas.loadingProgress = -1;
            }
        }
        catch (final Exception ex4) {
            ex4.printStackTrace();
        }
        return true;
    }

    /**
     * Loads UI sets 3 to 6 only when their vectors are empty, adding references without loading
     * images. Callers must run an updateImageRefs pass with bit 2 afterwards before drawing them.
     */
    private static void loadDefaultSets() {
        if (GameResources.cardSet.size() == 0) {
            loadUiSet(3, GameResources.cardSet, false);
        }
        if (GameResources.panelSets.size() == 0) {
            loadUiSet(4, GameResources.panelSets, false);
        }
        if (GameResources.listSets.size() == 0) {
            loadUiSet(5, GameResources.listSets, false);
        }
        if (GameResources.gridSets.size() == 0) {
            loadUiSet(6, GameResources.gridSets, false);
        }
    }

    public static void releaseSets() {
        releaseSet(GameResources.cardSet);
        releaseSet(GameResources.panelSets);
        releaseSet(GameResources.listSets);
        releaseSet(GameResources.gridSets);
    }

    /**
     * frame wraps modulo the number of frame ids. A part of -1 draws every visible part, while a
     * part index draws only that one, and hidden parts (bit 31 set) are skipped. For example, part
     * 0x00A80DFE draws tile 10 at x+3, y-2. Tiles are clipped to clip when it is given, and always
     * to the screen size.
     */
    public static void drawSprite(final Graphics graphics, final short[] frames, final int x, final int y, final int frame, final int part, final short[] clip) {
        final int frameIndex = frame % frames.length;
        final int[] parts = GameResources.frameData[frames[frameIndex]];
        for (int i = 0; i < parts.length; ++i) {
            if ((part < 0 || i == part) && parts[i] >> 31 == 0) {
                drawTile(graphics, parts[i] >> 20 & 0x7FF, x + ((parts[i] >> 10 & 0x3FF) - 512), y + ((parts[i] & 0x3FF) - 512), clip, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
    }

    /**
     * Draws from a UI set's frame id list at element 1, doing nothing if the set has not been
     * loaded.
     */
    public static void drawSpriteFromSet(final Graphics graphics, final Vector vector, final int x, final int y, final int frame, final int part, final short[] clip) {
        if (vector.size() < 2) {
            return;
        }
        drawSprite(graphics, (short[])vector.elementAt(1), x, y, frame, part, clip);
    }

    /**
     * Draws one tile centred on (x, y). transform 0 draws the region as stored. Codes 1, 2 and 3
     * use DirectGraphics rotations of 90, 180 and 270 degrees, and 4 and 5 use the horizontal and
     * vertical flip flags. clip is left, top, right, bottom with exclusive right and bottom edges.
     * clipWidth and clipHeight bound the drawn area from the top left.
     */
    private static void drawTile(final Graphics graphics, final int tile, final int x, final int y, final short[] clip, final int offsetX, final int clipWidth, final int clipHeight) {
        final int index = tile << 1;
        final Image image = GameResources.images[GameResources.tileData[index] >> 24 & 0xFF];
        int srcX = (GameResources.tileData[index] >> 12 & 0xFFF) - 2048 + offsetX;
        int srcY = (GameResources.tileData[index] & 0xFFF) - 2048;
        final int transform = GameResources.tileData[index + 1] >> 24 & 0xFF;
        int srcWidth = GameResources.tileData[index + 1] >> 12 & 0xFFF;
        int srcHeight = GameResources.tileData[index + 1] & 0xFFF;
        int drawWidth = srcWidth;
        int drawHeight = srcHeight;
        if (image == null) {
            return;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        // A 90 or 270 degree rotation swaps the drawn width and height.
        if (transform == 1 || transform == 3) {
            drawWidth = srcHeight;
            drawHeight = srcWidth;
        }
        // For example, a tile 20 wide at x 100 starts at drawX 90.
        int drawX = x - (drawWidth >> 1);
        int drawY = y - (drawHeight >> 1);
        int visibleLeft = drawX;
        int visibleTop = drawY;
        int visibleRight = drawWidth + visibleLeft;
        int visibleBottom = drawHeight + visibleTop;
        if (clip != null) {
            final short left = (short)Math.max(visibleLeft, clip[0]);
            // When the clip and the tile do not overlap horizontally, or vertically below, nothing
            // is drawn.
            if ((short)Math.min(visibleRight, clip[2]) <= left) {
                return;
            }
            final short top = (short)Math.max(visibleTop, clip[1]);
            if ((short)Math.min(visibleBottom, clip[3]) <= top) {
                return;
            }
            if (visibleLeft < clip[0]) {
                visibleLeft = clip[0];
            }
            if (visibleTop < clip[1]) {
                visibleTop = clip[1];
            }
            if (visibleRight > clip[2]) {
                visibleRight = clip[2];
            }
            if (visibleBottom > clip[3]) {
                visibleBottom = clip[3];
            }
        }
        if (visibleRight <= visibleLeft || visibleBottom <= visibleTop) {
            return;
        }
        if (visibleLeft >= clipWidth || visibleTop >= clipHeight) {
            return;
        }
        if (visibleRight <= 0 || visibleBottom <= 0) {
            return;
        }
        // The source region is trimmed to the image. A negative source origin narrows the region
        // and moves the drawn position by the same amount.
        if (srcX < 0) {
            srcWidth += srcX;
            drawX -= srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            srcHeight += srcY;
            drawY -= srcY;
            srcY = 0;
        }
        if (srcX + srcWidth > width) {
            srcWidth = width - srcX;
        }
        if (srcY + srcHeight > height) {
            srcHeight = height - srcY;
        }
        // The whole image is drawn with the clip set to the visible rectangle, so only the tile's
        // region shows.
        graphics.setClip(visibleLeft, visibleTop, visibleRight - visibleLeft, visibleBottom - visibleTop);
        final DirectGraphics directGraphics = (transform == 0) ? null : DirectUtils.getDirectGraphics(graphics);
        switch (transform) {
            case 0: {
                graphics.setClip(visibleLeft, visibleTop, visibleRight - visibleLeft, visibleBottom - visibleTop);
                // The image origin is placed so that source pixel (srcX, srcY) lands at (drawX,
                // drawY).
                graphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                // For rotated and flipped draws the whole image is transformed, so the offsets use
                // the region's distance from the image's far edges rather than its near ones.
                directGraphics.drawImage(image, drawX - srcY, drawY - (width - srcX - srcWidth), Graphics.TOP | Graphics.LEFT, 90);
                break;
            }
            case 2: {
                directGraphics.drawImage(image, drawX - (image.getWidth() - srcX - srcWidth), drawY - (image.getHeight() - srcY - srcHeight), Graphics.TOP | Graphics.LEFT, 180);
                break;
            }
            case 3: {
                directGraphics.drawImage(image, drawX - (height - srcY - srcHeight), drawY - srcX, Graphics.TOP | Graphics.LEFT, 270);
                break;
            }
            case 4: {
                directGraphics.drawImage(image, drawX - (image.getWidth() - srcX - srcWidth), drawY - srcY, Graphics.TOP | Graphics.LEFT, 8192);
                break;
            }
            case 5: {
                directGraphics.drawImage(image, drawX - srcX, drawY - (image.getHeight() - srcY - srcHeight), Graphics.TOP | Graphics.LEFT, 16384);
                break;
            }
        }
        // The clip is reset to the full screen, so later drawing is not limited to this tile.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Writes the left, top, right and bottom of a tile centred at (x, y). It uses the stored width
     * and height without drawTile's swap for transforms 1 and 3.
     */
    private static void computeTileBounds(final int x, final int y, final int tile, final short[] bounds) {
        final int index = tile << 1;
        final int tileWidth = GameResources.tileData[index + 1] >> 12 & 0xFFF;
        final int tileHeight = GameResources.tileData[index + 1] & 0xFFF;
        bounds[0] = (short)(x - (tileWidth >> 1));
        bounds[1] = (short)(y - (tileHeight >> 1));
        bounds[2] = (short)(bounds[0] + tileWidth);
        bounds[3] = (short)(bounds[1] + tileHeight);
    }

    /**
     * Grows bounds to cover the chosen parts of frameId, which is a frame id itself, not an index
     * into a frame list. The first visible part overwrites bounds, and each later one only widens
     * it. If no part matches, bounds is left as passed in.
     */
    public static void unionTileBounds(final int x, final int y, final int frameId, final short[] bounds, final int part) {
        final short[] partBounds = { 0, 0, 0, 0 };
        boolean first = false;
        final int[] parts = GameResources.frameData[frameId];
        if (parts.length <= 0) {
            return;
        }
        for (int i = 0; i < parts.length; ++i) {
            if ((part < 0 || i == part) && parts[i] >= 0) {
                final int tile = parts[i] >> 20 & 0x7FF;
                final int dx = (parts[i] >> 10 & 0x3FF) - 512;
                final int dy = (parts[i] & 0x3FF) - 512;
                if (!first) {
                    computeTileBounds(x + dx, y + dy, tile, bounds);
                    first = true;
                }
                else {
                    computeTileBounds(x + dx, y + dy, tile, partBounds);
                    if (bounds[0] > partBounds[0]) {
                        bounds[0] = partBounds[0];
                    }
                    if (bounds[1] > partBounds[1]) {
                        bounds[1] = partBounds[1];
                    }
                    if (bounds[2] < partBounds[2]) {
                        bounds[2] = partBounds[2];
                    }
                    if (bounds[3] < partBounds[3]) {
                        bounds[3] = partBounds[3];
                    }
                }
            }
        }
    }

    /**
     * Takes the frame list from the vector when frames is null. Returns null for a missing set, an
     * empty frame, or a part index past the end. For a single part the result is {width, height}
     * of its tile; for a hidden part it is {0, 0}.
     */
    public static short[] measureSprite(short[] frames, final Vector vector, final int x, final int y, final int frame, final int part) {
        final short[] bounds = { 0, 0, 0, 0 };
        if (frames == null) {
            if (vector.size() < 2) {
                return null;
            }
            frames = (short[])vector.elementAt(1);
        }
        final int frameIndex = frame % frames.length;
        final int[] parts = GameResources.frameData[frames[frameIndex]];
        if (parts.length <= 0) {
            return null;
        }
        if (part > parts.length - 1) {
            return null;
        }
        for (int i = 0; i < parts.length; ++i) {
            if ((part < 0 || i == part) && parts[i] >= 0) {
                final int tile = parts[i] >> 20 & 0x7FF;
                computeTileBounds(x + ((parts[i] >> 10 & 0x3FF) - 512), y + ((parts[i] & 0x3FF) - 512), tile, bounds);
            }
        }
        return new short[] { (short)(bounds[2] - bounds[0]), (short)(bounds[3] - bounds[1]) };
    }

    /**
     * Returns the anchor point of one part, without its tile size. For example, a part offset (3,
     * -2) at (100, 50) gives (103, 48). part must be a valid index of zero or more.
     */
    public static short[] spritePoint(short[] frames, final Vector vector, final int x, final int y, final int frame, final int part) {
        if (frames == null) {
            if (vector.size() < 2) {
                return null;
            }
            frames = (short[])vector.elementAt(1);
        }
        final int frameIndex = frame % frames.length;
        final int[] parts = GameResources.frameData[frames[frameIndex]];
        if (parts.length <= 0) {
            return null;
        }
        if (part > parts.length - 1) {
            return null;
        }
        final int dx = (parts[part] >> 10 & 0x3FF) - 512;
        final int dy = (parts[part] & 0x3FF) - 512;
        return new short[] { (short)(dx + x), (short)(dy + y) };
    }

    /**
     * An index outside the string table returns null. A negative line returns the whole entry, and
     * otherwise the given newline-separated line is returned, or "" past the last line.
     */
    public static String getString(final int index, final int line) {
        if (index < 0 || index >= GameResources.strings.length) {
            return null;
        }
        if (line < 0) {
            return GameResources.strings[index];
        }
        return getLine(GameResources.strings[index], line, '\n', true);
    }

    // returns the requested line, or the remainder after it when returnLine is false
    public static String getLine(String text, int line, final char separator, final boolean returnLine) {
        while (text.length() > 0) {
            final int index = text.indexOf(separator);
            String current;
            if (index < 0) {
                current = text;
                text = "";
            }
            else {
                current = text.substring(0, index);
                text = text.substring(index + 1);
            }
            if (line <= 0) {
                return returnLine ? current : text;
            }
            --line;
        }
        return "";
    }

    /**
     * widths, when given, receives each line's pixel width and must be at least as long as lines.
     * The return value is the widest of them.
     */
    public static int maxStringWidth(final String[] lines, final int[] widths) {
        if (lines == null) {
            return 0;
        }
        int maxWidth = GameResources.font.stringWidth(lines[0]);
        if (widths != null) {
            widths[0] = maxWidth;
        }
        for (int i = 1; i < lines.length; ++i) {
            final int lineWidth = GameResources.font.stringWidth(lines[i]);
            if (widths != null) {
                widths[i] = lineWidth;
            }
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
        }
        return maxWidth;
    }

    /**
     * Markup characters take no width: '&', '*' and the character right after '&'. For example,
     * "a&1b*" measures only 'a' and 'b'. Width is summed one character at a time.
     */
    public static int stringWidth(final String s) {
        if (s == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) != '&' && s.charAt(i) != '*' && (i <= 0 || s.charAt(i - 1) != '&')) {
                width += GameResources.font.stringWidth("" + s.charAt(i));
            }
        }
        return width;
    }

    /**
     * Splits text into lines no wider than maxWidth. '\n' and '$' force a break, and empty lines
     * they create are kept. indent applies only to the first line, since it is cleared at the
     * first width break. With skipMarkup, the width of markup characters is subtracted. A trailing
     * empty line is not added.
     */
    public static String[] wrapText(final String s, final int maxWidth, final boolean skipMarkup, final int indent, final boolean measureWhole) {
        final Vector<String> vector = new Vector<String>();
        final int length = s.length();
        String line = "";
        int markupWidth = 0;
        int indentWidth = indent;
        int lineWidth = 0;
        for (int i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            if (ch != '\n' && ch != '$') {
                if (skipMarkup && (ch == '&' || ch == '*' || (i > 0 && s.charAt(i - 1) == '&'))) {
                    markupWidth += GameResources.font.stringWidth(String.valueOf(ch));
                }
                final String candidate = line + ch;
                if (measureWhole) {
                    // measureWhole measures the whole candidate line with the font. The character
                    // that overflows starts the next line rather than staying on the current one.
                    if (GameResources.font.stringWidth(candidate) - markupWidth + indentWidth >= maxWidth) {
                        indentWidth = 0;
                        markupWidth = 0;
                        vector.addElement(line);
                        line = "" + ch;
                    }
                    else {
                        line = candidate;
                    }
                }
                else {
                    int charWidth;
                    // The faster estimate charges a character's width plus 2 for codes below '~',
                    // and the font height for any other character. For example, with 6-pixel
                    // characters and maxWidth 30, the fourth character reaches 32 and starts a new
                    // line holding width 8.
                    if (ch > '\0' && ch < '~') {
                        charWidth = GameResources.font.charWidth(ch) + 2;
                    }
                    else {
                        charWidth = GameResources.font.getHeight();
                    }
                    lineWidth += charWidth;
                    if (lineWidth - markupWidth + indentWidth >= maxWidth) {
                        indentWidth = 0;
                        lineWidth = charWidth;
                        markupWidth = 0;
                        vector.addElement(line);
                        line = "" + ch;
                    }
                    else {
                        line = candidate;
                    }
                }
            }
            else {
                lineWidth = 0;
                vector.addElement(line);
                line = "";
            }
        }
        if (line.length() > 0) {
            vector.addElement(line);
        }
        final String[] lines = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            lines[i] = vector.elementAt(i);
        }
        vector.removeAllElements();
        return lines;
    }

    /**
     * Always returns at least one part. "a,b," gives "a", "b" and "". When only a single separator
     * remains, one empty part is added and the loop ends.
     */
    public static String[] splitString(String text, final char separator) {
        final Vector<String> vector = new Vector<String>();
        while (true) {
            final int index = text.indexOf(separator);
            if (index < 0) {
                vector.addElement(text);
                break;
            }
            vector.addElement(text.substring(0, index));
            if (index == 0 && text.length() == 1) {
                break;
            }
            text = text.substring(index + 1);
        }
        final String[] parts = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            parts[i] = vector.elementAt(i);
        }
        vector.removeAllElements();
        return parts;
    }

    /**
     * The shadow is drawn one pixel right and down first, so the main text covers it.
     */
    public static void drawShadowText(final String s, final int x, final int y, final Graphics graphics, final int color, final int shadowColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each character from '0' up to the code ten above it draws that part of panelSets' frame, so
     * the digit value picks the part. Any other character just leaves a gap of spacing pixels.
     * Centering shifts left by half the total advance: "123" with spacing 8 at x 100 starts at 88.
     */
    public static void drawNumber(final Graphics graphics, int x, final int y, final String s, final boolean centered, final short[] clip, final int frame, final int spacing) {
        if (centered) {
            x -= s.length() * spacing / 2;
        }
        for (int i = 0; i < s.length(); ++i) {
            final int digit = s.charAt(i) - '0';
            if (digit >= 0 && digit <= 10) {
                drawSpriteFromSet(graphics, GameResources.panelSets, x, y, frame, digit, null);
                x += spacing;
            }
            else {
                x += spacing;
            }
        }
    }

    /**
     * Style 0 fills a plain rectangle. Style 1 builds a frame from spriteSets, where parts 0 to 3
     * are corners, 4 and 6 the top and bottom edges, 5 and 7 the left and right edges, and 8 the
     * fill. frame picks the skin: frames 0 and 1 draw edge tiles and replace color with fixed
     * values, while other frames fill the edges with color. Other styles draw nothing.
     */
    public static void drawBox(final Graphics graphics, int x, int y, int width, int height, int color, final int style, final int frame, final int border) {
        switch (style) {
            case 0: {
                graphics.setColor(color);
                graphics.fillRect(x, y, width, height);
                break;
            }
            case 1: {
                final short[] set = (short[])GameResources.spriteSets.elementAt(1);
                final int frameIndex = frame % set.length;
                final int[] parts = GameResources.frameData[set[frameIndex]];
                if (parts.length <= 0) {
                    return;
                }
                final int tile = (parts[0] >> 20 & 0x7FF) << 1;
                final int tileWidth = GameResources.tileData[tile + 1] >> 12 & 0xFFF;
                final int tileHeight = GameResources.tileData[tile + 1] & 0xFFF;
                // This is a ceiling division. For example, width 50 with 16-pixel tiles gives 3 +
                // (2 + 15) / 16 = 4 columns.
                int columns = width / tileWidth + (width % tileWidth + (tileWidth - 1)) / tileWidth;
                int rows = height / tileHeight + (height % tileHeight + (tileHeight - 1)) / tileHeight;
                switch (frameIndex) {
                    case 0: {
                        color = 51;
                        break;
                    }
                    case 1: {
                        color = 1849;
                        break;
                    }
                }
                graphics.setColor(color);
                // A negative border skips the frame and fills or tiles the whole box. Otherwise
                // the interior shrinks by one tile on every side after the frame is drawn.
                if (border >= 0) {
                    if (frameIndex == 0 || frameIndex == 1) {
                        for (int offset = tileWidth; offset < width - tileWidth; offset += tileWidth) {
                            // The last edge tile that would run past the start of the far corner
                            // is clipped at that point, so edges never overlap the corners.
                            if (offset > width - 2 * tileWidth) {
                                drawSpriteFromSet(graphics, GameResources.spriteSets, offset + x, y, frameIndex, 4, new short[] { (short)(offset + x), (short)y, (short)(x + width - tileWidth), (short)(y + tileHeight) });
                                drawSpriteFromSet(graphics, GameResources.spriteSets, offset + x, y + height, frameIndex, 6, new short[] { (short)(offset + x), (short)(y + height - tileHeight), (short)(x + width - tileWidth), (short)(y + height) });
                            }
                            else {
                                drawSpriteFromSet(graphics, GameResources.spriteSets, offset + x, y, frameIndex, 4, null);
                                drawSpriteFromSet(graphics, GameResources.spriteSets, offset + x, y + height, frameIndex, 6, null);
                            }
                        }
                    }
                    else if (width - 2 * tileWidth > 0) {
                        graphics.fillRect(x + tileWidth, y, width - 2 * tileWidth, tileHeight);
                        graphics.fillRect(x + tileWidth, y + height - tileHeight, width - 2 * tileWidth, tileHeight);
                    }
                    if (frameIndex == 0 || frameIndex == 1) {
                        for (int offset = tileHeight; offset < height - tileHeight; offset += tileHeight) {
                            if (offset > height - 2 * tileHeight) {
                                drawSpriteFromSet(graphics, GameResources.spriteSets, x, y + offset, frameIndex, 5, new short[] { (short)x, (short)(offset + y), (short)(x + tileWidth), (short)(y + height - tileHeight) });
                                drawSpriteFromSet(graphics, GameResources.spriteSets, width + x, y + offset, frameIndex, 7, new short[] { (short)(width + x - tileWidth), (short)(offset + y), (short)(x + width), (short)(y + height - tileHeight) });
                            }
                            else {
                                drawSpriteFromSet(graphics, GameResources.spriteSets, x, y + offset, frameIndex, 5, null);
                                drawSpriteFromSet(graphics, GameResources.spriteSets, width + x, y + offset, frameIndex, 7, null);
                            }
                        }
                    }
                    else if (height - 2 * tileHeight > 0) {
                        graphics.fillRect(x, y + tileHeight, tileWidth, height - 2 * tileHeight);
                        graphics.fillRect(x + width - tileWidth, y + tileHeight, tileWidth, height - 2 * tileHeight);
                    }
                    drawSpriteFromSet(graphics, GameResources.spriteSets, x, y, frameIndex, 0, null);
                    drawSpriteFromSet(graphics, GameResources.spriteSets, x + width, y, frameIndex, 1, null);
                    drawSpriteFromSet(graphics, GameResources.spriteSets, x + width, y + height, frameIndex, 2, null);
                    drawSpriteFromSet(graphics, GameResources.spriteSets, x, y + height, frameIndex, 3, null);
                    x += tileWidth;
                    y += tileHeight;
                    width -= 2 * tileWidth;
                    height -= 2 * tileHeight;
                    columns -= 2;
                    rows -= 2;
                }
                // Only frame 0 tiles its interior with part 8. Every other frame fills the
                // interior with the current colour.
                if (frameIndex != 0) {
                    graphics.fillRect(x, y, width, height);
                    break;
                }
                for (int i = 0; i < rows; ++i) {
                    for (int j = 0; j < columns; ++j) {
                        // Interior tiles that would cross the right or bottom edge are clipped to
                        // the box.
                        if ((i + 1) * tileHeight <= height && (j + 1) * tileWidth <= width) {
                            drawSpriteFromSet(graphics, GameResources.spriteSets, x + j * tileWidth, y + i * tileHeight, frameIndex, 8, null);
                        }
                        else {
                            drawSpriteFromSet(graphics, GameResources.spriteSets, x + j * tileWidth, y + i * tileHeight, frameIndex, 8, new short[] { (short)(x + j * tileWidth), (short)(y + i * tileHeight), (short)(x + width), (short)(y + height) });
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * serviceRepaints blocks until the paint has finished. Progress values set during loading on
     * the calling thread are therefore shown before work continues.
     */
    public static void repaintScreen() {
        MyMIDlet.mainScreen.repaint();
        MyMIDlet.mainScreen.serviceRepaints();
    }

    /**
     * Interruptions end the sleep early and are ignored.
     */
    public static void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (final Exception ex) {}
    }

    // the first row holds key colours followed by their alpha percentages
    private static Image makeTransparent(final Image image, final int keyCount) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = new int[width * height];
        // 0x00FFFFFF is white with zero alpha. createRGBImage with alpha processing treats it as
        // fully transparent.
        final int white = 16777215;
        final int count = (keyCount <= 0) ? 1 : keyCount;
        final int[] keyColors = new int[count];
        final int[] alphas = new int[count];
        try {
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < count; ++i) {
                // Pixel i holds key colour i, and pixel i+count holds its alpha percentage in the
                // blue channel, capped at 100. Both marker pixels are then made transparent so
                // they do not show.
                keyColors[i] = pixels[i];
                pixels[i] = white;
                alphas[i] = (pixels[i + count] & 0xFF);
                if (alphas[i] > 100) {
                    alphas[i] = 100;
                }
                pixels[i + count] = white;
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        // The pixel just after the markers gives the background colour. Every pixel of that
        // colour, or already white, becomes transparent.
        final int background = pixels[2 * count];
        for (int j = 0; j < pixels.length; ++j) {
            if (pixels[j] != background && pixels[j] != white) {
                if (keyCount > 0) {
                    for (int k = 0; k < keyColors.length; ++k) {
                        if (pixels[j] == keyColors[k]) {
                            pixels[j] &= 0xFFFFFF;
                            // The percentage is scaled to 0-255. For example, 50 gives alpha 127.
                            // Pixels that match no key keep their original colour and alpha.
                            pixels[j] |= alphas[k] * 255 / 100 << 24;
                            break;
                        }
                    }
                }
                else {
                    // With no key colours, every non-background pixel gets the single stored
                    // percentage.
                    pixels[j] &= 0xFFFFFF;
                    pixels[j] |= alphas[0] * 255 / 100 << 24;
                }
            }
            else {
                pixels[j] = white;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * mode bit 1 enables horizontal keys: -3 or 4 steps back, -4 or 6 steps forward. Bit 2 enables
     * vertical keys: -1 or 2 steps back, -2 or 8 steps forward. Bit 4 wraps at the ends, and
     * otherwise the index stops there. For example, with 5 items, index 4 and a down key, mode 6
     * gives 0 while mode 2 keeps 4.
     */
    public static int moveSelection(int index, final int count, final int keyCode, final int mode) {
        if (((keyCode == -2 || keyCode == Canvas.KEY_NUM8) && (mode & 0x2) != 0x0) || ((keyCode == -4 || keyCode == Canvas.KEY_NUM6) && (mode & 0x1) != 0x0)) {
            if (index + 1 < count) {
                ++index;
            }
            else if ((mode & 0x4) != 0x0) {
                index = 0;
            }
        }
        if (((keyCode == -1 || keyCode == Canvas.KEY_NUM2) && (mode & 0x2) != 0x0) || ((keyCode == -3 || keyCode == Canvas.KEY_NUM4) && (mode & 0x1) != 0x0)) {
            if (index > 0) {
                --index;
            }
            else if ((mode & 0x4) != 0x0) {
                index = count - 1;
            }
        }
        return index;
    }

    /**
     * Indexes a row-major grid. Vertical moves wrap to the other end or step back. Horizontal
     * moves wrap within the row or stay. Example: 4 columns and 3 rows, index 1 up gives 9 with
     * wrap and 1 without.
     */
    public static int moveGrid(int index, final int columns, final int rows, final int keyCode, final boolean wrap) {
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2: {
                index -= columns;
                if (index < 0) {
                    index = ((wrap ? (index + columns * rows) : (index + columns)));
                    break;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                index += columns;
                if (index >= columns * rows) {
                    index = ((wrap ? (index - columns * rows) : (index - columns)));
                    break;
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                // For example, with 4 columns, left from index 4 gives 3. Since 3 is the last
                // column, it becomes 7 with wrap and 4 without.
                --index;
                if ((index + columns) % columns == columns - 1) {
                    index = ((wrap ? (index + columns) : (index + 1)));
                    break;
                }
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                // For example, with 4 columns, right from index 7 gives 8, a multiple of the
                // column count. It becomes 4 with wrap and 7 without.
                ++index;
                if (index % columns == 0) {
                    index = ((wrap ? (index - columns) : (index - 1)));
                    break;
                }
                break;
            }
        }
        return index;
    }

    /**
     * Runs a blocking menu on the calling thread. It polls keys every 100 ms, moves
     * GameCanvas.selectedItem vertically without wrap, and repaints each round. Keys 5, -5, -6 and
     * -8 leave the loop and set nextState, except in state 103, where they only reset keys. -7
     * leaves with selectedItem -1. In state 107 the first selection reflects soundEnabled.
     */
    public static void runMenuLoop(final int itemCount, final byte nextState) {
        GameCanvas.menuMode = (byte)itemCount;
        GameCanvas.selectedItem = 0;
        if (GameCanvas.gameState == 107) {
            GameCanvas.selectedItem = (GameResources.soundEnabled ? 0 : 1);
        }
        boolean running = true;
        repaintScreen();
        while (running) {
            final int pollKeyCode = GameCanvas.pollKeyCode();
            if (pollKeyCode != 0) {
                GameCanvas.selectedItem = moveSelection(GameCanvas.selectedItem, itemCount, pollKeyCode, 2);
                switch (pollKeyCode) {
                    case Canvas.KEY_NUM5:
                    case -8:
                    case -6:
                    case -5: {
                        if (GameCanvas.gameState != 103) {
                            running = false;
                            GameCanvas.gameState = nextState;
                        }
                        GameCanvas.resetKeyState();
                        GameScreen.dirtyFlags = 127;
                        break;
                    }
                    case -7: {
                        GameCanvas.selectedItem = -1;
                        running = false;
                        GameCanvas.gameState = nextState;
                        GameCanvas.resetKeyState();
                        GameScreen.dirtyFlags = 127;
                        break;
                    }
                }
            }
            ++GameCanvas.frameCounter;
            repaintScreen();
            sleep(100);
        }
    }

    public static int getActionFlag(final int frameId) {
        // The last part of a frame counts as an action flag when its top two bits are 1 then 0.
        // For example, 0x80000005 >> 30 is -2, so the whole int is returned, while 0xC0000000
        // gives -1 and is rejected. Because bit 31 is set, drawSprite never draws such a part.
        final int last = GameResources.frameData[frameId][GameResources.frameData[frameId].length - 1];
        if (last >> 30 == -2) {
            return last;
        }
        return -1;
    }

    /**
     * Indexes outside the value table return 0.
     */
    public static int getIntValue(final int index) {
        if (index >= 0 && index < GameResources.intValues.length) {
            return GameResources.intValues[index];
        }
        return 0;
    }

    /**
     * Gives the screen centre of a cell; a null out writes into counters[0] and [1]. Example:
     * steps 16, 8, 8, 16, 10 columns, 32x16 tiles: cell (2, 3) gives x 96 and y 88. Projection 5
     * adds another half tile width.
     */
    public static short[] isoToScreen(final int column, final int row, short[] out) {
        if (out == null) {
            out = GameScreen.counters;
        }
        out[0] = (short)(GameScreen.header[6] * column + GameScreen.header[9] * row);
        // y counts from the last column, so moving one column right moves the point up by the step
        // in header[7].
        out[1] = (short)(GameScreen.header[8] * row + GameScreen.header[7] * (GameScreen.counters[10] - column - 1));
        if (GameScreen.header[0] == 5) {
            out[0] += GameScreen.header[10] >> 1;
        }
        out[0] += GameScreen.header[10] >> 1;
        out[1] += GameScreen.header[11] >> 1;
        return out;
    }

    /**
     * Inverts isoToScreen's linear part by dividing by h7*h9 + h6*h8. With clamp, negative results
     * become -1. Without it, results are scaled by align, in sub-cell units.
     */
    public static short[] screenToIso(int x, final int y, short[] out, final boolean clamp) {
        if (out == null) {
            out = GameScreen.counters;
        }
        // Row numerator. For example, with steps 16, 8, 8, 16 and 10 columns, the cell centre (96,
        // 88) gives 896 / 256 = 3, and the column below gives 640 / 256 = 2, so it maps back to
        // cell (2, 3).
        int rowValue = GameScreen.header[7] * x + GameScreen.header[6] * y - GameScreen.counters[10] * GameScreen.header[7] * GameScreen.header[6];
        if (!clamp) {
            rowValue *= GameScreen.align[1];
        }
        // Integer division truncates toward zero, so points slightly before the first row or
        // column would read as 0. clamp marks them -1 instead.
        if (rowValue < 0 && clamp) {
            out[1] = -1;
        }
        else {
            out[1] = (short)(rowValue / (GameScreen.header[7] * GameScreen.header[9] + GameScreen.header[6] * GameScreen.header[8]));
        }
        if (GameScreen.header[0] == 5) {
            x -= GameScreen.header[10] >> 1;
        }
        int columnValue = GameScreen.header[8] * x - GameScreen.header[9] * y + GameScreen.header[9] * GameScreen.header[7] * GameScreen.counters[10];
        if (!clamp) {
            columnValue *= GameScreen.align[0];
        }
        if (columnValue < 0 && clamp) {
            out[0] = -1;
        }
        else {
            out[0] = (short)(columnValue / (GameScreen.header[6] * GameScreen.header[8] + GameScreen.header[9] * GameScreen.header[7]));
        }
        return out;
    }

    // inserts the sprite into the draw list, kept sorted by its depth key
    public static boolean addSortedObject(final Sprite sprite) {
        // Sprites without frames are not added. Keys come from getSortKey(header[0]). A key no
        // larger than the first goes to the front, one no smaller than the last goes after it, and
        // others are placed by binary search.
        if (sprite.frames == null) {
            return false;
        }
        if (GameScreen.drawList.size() == 0) {
            GameScreen.drawList.addElement(sprite);
        }
        else {
            final int depth = sprite.getSortKey(GameScreen.header[0]);
            int low = 0;
            int high = GameScreen.drawList.size() - 1;
            int mid = (low + high) / 2;
            if (depth <= ((Sprite)GameScreen.drawList.elementAt(low)).getSortKey(GameScreen.header[0])) {
                GameScreen.drawList.insertElementAt(sprite, low);
            }
            else if (depth < ((Sprite)GameScreen.drawList.elementAt(high)).getSortKey(GameScreen.header[0])) {
                while (high - low > 1) {
                    final int midDepth = ((Sprite)GameScreen.drawList.elementAt(mid)).getSortKey(GameScreen.header[0]);
                    if (depth == midDepth) {
                        low = mid;
                        break;
                    }
                    if (depth > midDepth) {
                        low = mid;
                    }
                    else {
                        high = mid;
                    }
                    mid = (low + high) / 2;
                }
                // Inserts after the closest key not above depth, or after an equal key if the
                // search hits one. For example, keys 10, 20, 30, 40 with depth 25 narrow to low 1
                // and high 2, so the sprite goes in at position 2.
                GameScreen.drawList.insertElementAt(sprite, low + 1);
            }
            else {
                GameScreen.drawList.insertElementAt(sprite, high + 1);
            }
        }
        return true;
    }

    /**
     * Sets the map offset in counters[6] and [7] so that (x, y) sits at the centre of the view
     * bounds. It then clamps the offset so the map never leaves the view: with a 240-wide view and
     * a 320-wide map, the offset stays between -80 and 0. convert treats x and y as a cell and
     * projects it first. Returns false when nothing moved, unless force is set or the old offset
     * was (0, 0).
     */
    public static boolean centerCamera(int x, int y, final boolean convert, final boolean force) {
        if (convert) {
            isoToScreen(x, y, GameScreen.counters);
            x = GameScreen.counters[0];
            y = GameScreen.counters[1];
        }
        final short oldX = GameScreen.counters[6];
        final short oldY = GameScreen.counters[7];
        GameScreen.counters[6] = (short)((GameScreen.bounds[2] + GameScreen.bounds[0] >> 1) - x);
        if (GameScreen.counters[6] > GameScreen.bounds[0]) {
            GameScreen.counters[6] = GameScreen.bounds[0];
        }
        if (GameScreen.bounds[2] - GameScreen.counters[6] > GameScreen.counters[8]) {
            GameScreen.counters[6] = (short)(GameScreen.bounds[2] - GameScreen.counters[8]);
        }
        GameScreen.counters[7] = (short)((GameScreen.bounds[3] + GameScreen.bounds[1] >> 1) - y);
        if (GameScreen.counters[7] > GameScreen.bounds[1]) {
            GameScreen.counters[7] = GameScreen.bounds[1];
        }
        if (GameScreen.bounds[3] - GameScreen.counters[7] > GameScreen.counters[9]) {
            GameScreen.counters[7] = (short)(GameScreen.bounds[3] - GameScreen.counters[9]);
        }
        if (!force && oldX == GameScreen.counters[6] && oldY == GameScreen.counters[7] && (oldX != 0 || oldY != 0)) {
            return false;
        }
        // Projections 0 and 1 limit drawing to the cells under the view. For example, offset -80
        // with 32-pixel tiles across a 240-wide view gives columns 2 up to 11. Other projections
        // draw the whole grid.
        if (GameScreen.header[0] < 2) {
            GameScreen.counters[2] = (short)((GameScreen.bounds[0] - GameScreen.counters[6]) / GameScreen.header[10]);
            GameScreen.counters[4] = (short)((GameScreen.bounds[2] - GameScreen.counters[6] + GameScreen.header[10] - 1) / GameScreen.header[10]);
            GameScreen.counters[3] = (short)((GameScreen.bounds[1] - GameScreen.counters[7]) / GameScreen.header[11]);
            GameScreen.counters[5] = (short)((GameScreen.bounds[3] - GameScreen.counters[7] + GameScreen.header[11] - 1) / GameScreen.header[11]);
            if (GameScreen.counters[2] < 0) {
                GameScreen.counters[2] = 0;
            }
            if (GameScreen.counters[3] < 0) {
                GameScreen.counters[3] = 0;
            }
            if (GameScreen.counters[5] > GameScreen.counters[11]) {
                GameScreen.counters[5] = GameScreen.counters[11];
            }
            if (GameScreen.counters[4] > GameScreen.counters[10]) {
                GameScreen.counters[4] = GameScreen.counters[10];
            }
        }
        else {
            GameScreen.counters[3] = 0;
            GameScreen.counters[2] = 0;
            GameScreen.counters[4] = GameScreen.counters[10];
            GameScreen.counters[5] = GameScreen.counters[11];
        }
        // Bit 1 of dirtyFlags marks the map for redraw.
        GameScreen.dirtyFlags |= 1;
        return true;
    }

    /**
     * Walks rows from counters[3] to counters[5] inclusive, and within each row goes from column
     * counters[4]-1 down to counters[2], stepping by the projection used in isoToScreen. Sprites
     * in drawList are drawn between cells in their sorted order: each one is drawn once the walk
     * reaches its row state[1] and column state[0]. A sprite is skipped when its cell lies outside
     * the view, and any left after the last visited cell are not drawn.
     */
    public static void drawMap(final Graphics graphics) {
        if (GameScreen.cellData == null) {
            return;
        }
        isoToScreen(GameScreen.counters[4] - 1, GameScreen.counters[3], GameScreen.counters);
        int rowX = GameScreen.counters[0] + GameScreen.counters[6];
        int rowY = GameScreen.counters[1] + GameScreen.counters[7];
        int objectIndex = 0;
        final int halfWidth = GameScreen.header[10] >> 1;
        final int halfHeight = GameScreen.header[11] >> 1;
        final short firstRow = GameScreen.counters[3];
        int endRow = GameScreen.counters[5] + 1;
        if (endRow > GameScreen.cellData.length) {
            endRow = GameScreen.cellData.length;
        }
        for (int i = firstRow; i < endRow; ++i) {
            int cellX = rowX;
            int cellY = rowY;
            for (int j = GameScreen.counters[4] - 1; j >= GameScreen.counters[2]; --j) {
                int visible = 0;
                // The lower bound is extended by align[1] so tiles just below the view still
                // draw.
                if (cellX + halfWidth > GameScreen.bounds[0] && cellY + halfHeight > GameScreen.bounds[1] && cellX - halfWidth < GameScreen.bounds[2] && cellY - halfHeight < GameScreen.bounds[3] + GameScreen.align[1]) {
                    visible = 1;
                    // The cell's layer value is 0 for none, or 1 plus an index into layerIds[0]
                    // that selects a sequence. Its frame advances with packedState[0] / 2.
                    final int layer = GameScreen.cellData[i][j] >> GameScreen.header[2] & GameScreen.bitMasks[1];
                    if (layer > 0 && GameResources.blackoutTime <= 0 && GameResources.flashTime <= 0) {
                        drawSprite(graphics, GameResources.sequences[GameScreen.layerIds[0][layer - 1]][0], cellX, cellY, GameScreen.packedState[0] / 2, -1, GameScreen.bounds);
                    }
                }
                for (; objectIndex < GameScreen.drawList.size(); ++objectIndex) {
                    final Sprite sprite = (Sprite)GameScreen.drawList.elementAt(objectIndex);
                    if (sprite.state[1] > i || (sprite.state[1] == i && sprite.state[0] < j)) {
                        break;
                    }
                    if (visible != 0) {
                        sprite.paint(graphics, GameScreen.bounds);
                    }
                }
                cellX -= GameScreen.header[6];
                cellY += GameScreen.header[7];
            }
            rowX += GameScreen.header[9];
            rowY += GameScreen.header[8];
        }
    }

    /**
     * Each frame, an unfrozen axis picks an offset of -3, 0 or 3 and the graphics are translated
     * by it. The call that counts shakeTime down to 0 clears the offsets and does not translate. A
     * shake of n frames therefore moves the screen on n-1 of them.
     */
    public static boolean shake(final Graphics graphics) {
        if (GameResources.shakeTime <= 0) {
            GameResources.shakeFlags = 0;
            return false;
        }
        if (GameResources.shakeTime > 0) {
            --GameResources.shakeTime;
        }
        if ((GameResources.shakeFlags & 0x1) == 0x0) {
            GameResources.shakeX = (byte)((nextRandom(3) - 1) * 3);
        }
        if ((GameResources.shakeFlags & 0x2) == 0x0) {
            GameResources.shakeY = (byte)((nextRandom(3) - 1) * 3);
        }
        if (GameResources.shakeTime <= 0) {
            GameResources.shakeY = (GameResources.shakeX = 0);
            return false;
        }
        graphics.translate(GameResources.shakeX, GameResources.shakeY);
        return true;
    }

    /**
     * Fills the screen white on every other frame while counting down. Starting at 4, frames 2 and
     * 4 are white, after which it returns false.
     */
    public static boolean drawFlash(final Graphics graphics) {
        if (GameResources.flashTime <= 0) {
            return false;
        }
        if (GameResources.flashTime > 0) {
            --GameResources.flashTime;
        }
        if (GameResources.flashTime % 2 == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return true;
        }
        return false;
    }

    /**
     * Fills the screen black on each frame until blackoutTime reaches zero.
     */
    public static boolean drawBlackout(final Graphics graphics) {
        if (GameResources.blackoutTime <= 0) {
            return false;
        }
        if (GameResources.blackoutTime > 0) {
            --GameResources.blackoutTime;
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return true;
        }
        return false;
    }

    public static void drawLetterbox(final Graphics graphics) {
        if (GameResources.letterboxOn) {
            // Grows toward a third of the screen height in steps of 4, stopping at the first step
            // past it. For example, a 320-pixel screen stops at 108.
            if (GameResources.letterboxHeight < GameCanvas.screenHeight / 3) {
                GameResources.letterboxHeight += 4;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameResources.letterboxHeight);
            graphics.fillRect(0, GameCanvas.screenHeight - GameResources.letterboxHeight, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        else if (GameResources.letterboxHeight > 0) {
            GameResources.letterboxHeight -= 4;
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameResources.letterboxHeight);
            graphics.fillRect(0, GameCanvas.screenHeight - GameResources.letterboxHeight, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Sound id n is read from raw file n-1. Format 1 creates an MPEG player, 2 a WAV player, and
     * any other value MIDI. A failed load prints a trace and leaves player unchanged, which is
     * null when called from playSound.
     */
    private static void loadSound(final int sound, final int format) {
        if (!GameResources.soundEnabled) {
            return;
        }
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(loadFile(sound - 1));
            switch (format) {
                case 1: {
                    GameResources.player = Manager.createPlayer(byteArrayInputStream, "audio/mpeg");
                    break;
                }
                case 2: {
                    GameResources.player = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                    break;
                }
                default: {
                    GameResources.player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                    break;
                }
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The third argument is the audio format (see loadSound). A sound already started is not
     * restarted. Sound 0 stops and closes the player. With sound off, the request is only
     * recorded.
     */
    public static void playSound(final int currentSound, final int soundLoops, final int soundFormat) {
        if (GameResources.soundEnabled) {
            try {
                if (currentSound != 0) {
                    if (GameResources.player == null) {
                        loadSound(currentSound, soundFormat);
                    }
                    else if (GameResources.currentSound != currentSound) {
                        // A different sound closes the old player before loading the new one. A
                        // request for the same sound reuses the existing player and restarts it if
                        // it has stopped.
                        if (GameResources.player.getState() == Player.STARTED) {
                            GameResources.player.stop();
                        }
                        if (GameResources.player.getState() != Player.CLOSED) {
                            GameResources.player.close();
                        }
                        GameResources.player = null;
                        loadSound(currentSound, soundFormat);
                    }
                    // If loading left player null, this call throws, and the empty catch below
                    // ends the request silently.
                    if (GameResources.player.getState() == Player.STARTED) {
                        return;
                    }
                    GameResources.currentSound = (byte)currentSound;
                    GameResources.soundLoops = (byte)soundLoops;
                    GameResources.soundFormat = (byte)soundFormat;
                    int loopCount = soundLoops;
                    // A loop count of 0 requests endless looping, which the player API expresses
                    // as -1.
                    if (loopCount == 0) {
                        loopCount = -1;
                    }
                    GameResources.player.setLoopCount(loopCount);
                    // The player is moved through realize and prefetch only when it has not
                    // reached them, then started.
                    if (GameResources.player.getState() < Player.REALIZED) {
                        GameResources.player.realize();
                    }
                    if (GameResources.player.getState() < Player.PREFETCHED) {
                        GameResources.player.prefetch();
                    }
                    GameResources.player.start();
                    sleep(10);
                }
                else if (GameResources.player != null) {
                    if (GameResources.player.getState() == Player.STARTED) {
                        GameResources.player.stop();
                    }
                    if (GameResources.player.getState() != Player.CLOSED) {
                        GameResources.player.close();
                    }
                    GameResources.player = null;
                }
            }
            catch (final Exception ex) {}
        }
        else if (currentSound != 0) {
            GameResources.currentSound = (byte)currentSound;
            GameResources.soundLoops = (byte)soundLoops;
            GameResources.soundFormat = (byte)soundFormat;
        }
    }

    public static int nextRandom(final int bound) {
        // The unsigned shift makes the value non-negative before the modulo. A bound of 3 gives 0
        // to 2, and a bound of zero or less returns the full non-negative int.
        int value = (GameResources.random.nextInt() >>> 1);
        if (bound > 0) {
            value %= bound;
        }
        return value;
    }

    public static final void logException(final Exception ex) {
        // Only builds the exception's string, which is discarded, so nothing is printed.
        ex.toString();
    }

    /**
     * Runs four independent checks built from string table entry 4. The first, second and fourth
     * try to load a named class, and the third compares a system property or the total memory with
     * stored values. Each check that passes shows a message, opens siteUrl, flags exit and exits
     * the app. A failing check throws into logException, so the next one still runs.
     */
    public static void openPurchaseLinks() {
        try {
            Class.forName(getString(4, 11));
            TextDialog.showMessage(getString(4, 12), 1, 1);
            MyMIDlet.instance.platformRequest(GameResources.siteUrl);
            GameCanvas.exitRequested = true;
            MyMIDlet.exitApp();
        }
        catch (final Exception ex) {
            logException(ex);
        }
        try {
            Class.forName(getString(4, 15));
            TextDialog.showMessage(getString(4, 20), 1, 1);
            MyMIDlet.instance.platformRequest(GameResources.siteUrl);
            GameCanvas.exitRequested = true;
            MyMIDlet.exitApp();
        }
        catch (final Exception ex2) {
            logException(ex2);
        }
        try {
            final String property = System.getProperty(getString(4, 16));
            final long memory = Long.parseLong(getString(4, 19));
            if (property.toLowerCase().equals(getString(4, 17)) || memory == Runtime.getRuntime().totalMemory()) {
                TextDialog.showMessage(getString(4, 20), 1, 1);
                MyMIDlet.instance.platformRequest(GameResources.siteUrl);
                GameCanvas.exitRequested = true;
                MyMIDlet.exitApp();
            }
        }
        catch (final Exception ex3) {
            logException(ex3);
        }
        try {
            Class.forName(getString(4, 18));
            TextDialog.showMessage(getString(4, 20), 1, 1);
            MyMIDlet.instance.platformRequest(GameResources.siteUrl);
            GameCanvas.exitRequested = true;
            MyMIDlet.exitApp();
        }
        catch (final Exception ex4) {
            logException(ex4);
        }
    }

    public static boolean requestPayment(final int item, final int price) {
        boolean paid;
        // A stored balance that covers the price is charged without showing a dialog.
        if (MessageCanvas.tally >= price) {
            MessageCanvas.tally -= price;
            paid = true;
        }
        else {
            // Otherwise a dialog is shown for the service number, with a request text built from
            // the channel fields and the item's name. When part of the price is covered by the
            // balance, the dialog names the remaining amount and asks only for that. The dialog's
            // result is returned.
            paid = MessageCanvas.showDialog(0, GameResources.servicePhone, GameResources.channelType + "BY" + GameResources.channelCategory + getString(5, 9) + GameResources.serviceCode + getString(5, 10) + GameResources.shortCode + getString(5, 9) + GameCanvas.primaryNames[item], (MessageCanvas.tally > 0) ? (getString(4, 27) + MessageCanvas.tally + getString(4, 28) + (price - MessageCanvas.tally) + getString(4, 29)) : GameCanvas.secondaryNames[item], (MessageCanvas.tally > 0) ? (price - MessageCanvas.tally) : price);
        }
        return paid;
    }

    public static boolean purchaseItem(final int item, final int price) {
        // Only items 0 to 13 can be bought, and a successful payment is saved right away.
        if (item >= 0 && item < 14) {
            final boolean requestPayment = requestPayment(item, price);
            if (requestPayment) {
                switch (item) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        // Items 0 to 5 set their counter to 11 and set their restriction flag,
                        // taking the item index modulo the flag count.
                        GameCanvas.itemCounters[item] = 11;
                        GameCanvas.itemRestricted[item % GameCanvas.itemRestricted.length] = true;
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        // Items 6 to 11 fall through to the case below after setting their flag,
                        // so they also set their counter to 1.
                        GameCanvas.itemRestricted[item % GameCanvas.itemRestricted.length] = true;
                    }
                    case 13: {
                        GameCanvas.itemCounters[item] = 1;
                        break;
                    }
                    case 12: {
                        // Item 12 sets every restriction flag.
                        for (int i = 0; i < GameCanvas.itemRestricted.length; ++i) {
                            GameCanvas.itemRestricted[i] = true;
                        }
                        GameCanvas.itemCounters[item] = 1;
                        break;
                    }
                }
                SaveManager.saveGame();
            }
            return requestPayment;
        }
        return false;
    }

    public static int normalizeKey(final int keyCode) {
        // Each branch returns the code it tested, so every key code comes back unchanged.
        return (keyCode == -6) ? -6 : ((keyCode == -7) ? -7 : ((keyCode == -1) ? -1 : ((keyCode == -2) ? -2 : ((keyCode == -3) ? -3 : ((keyCode == -4) ? -4 : ((keyCode == -5) ? -5 : keyCode))))));
    }

    /**
     * For example, replaceAll("a\rb\r", "\r", "") returns "ab". A null or empty target, a null
     * replacement, or a replacement equal to the target returns s unchanged.
     */
    public static String replaceAll(final String s, final String target, final String replacement) {
        if (replacement == null || target == null || target.length() == 0 || target.equals(replacement)) {
            return s;
        }
        int next = 0;
        String result = "";
        String rest = s;
        int index = rest.indexOf(target);
        while (index >= 0) {
            result = result + rest.substring(0, index) + replacement;
            next = index + target.length();
            if (next >= s.length()) {
                rest = "";
                break;
            }
            rest = rest.substring(next);
            index = rest.indexOf(target);
        }
        return result + rest;
    }

    /**
     * Reads the channel fields in a fixed order from "/channel". The category is stored as an int
     * and kept as its decimal string. bannerImages is only sized from its stored count, and no
     * images are loaded here. On failure it returns false: fields read before the error keep their
     * new values and the rest keep their defaults.
     */
    public static boolean loadChannelInfo() {
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        try {
            inputStream = GameResources.instance.getClass().getResourceAsStream("/channel");
            dataInputStream = new DataInputStream(inputStream);
            GameResources.channelId = dataInputStream.readShort();
            GameResources.channelCode = dataInputStream.readUTF();
            GameResources.shortCode = dataInputStream.readUTF();
            GameResources.serviceCode = dataInputStream.readUTF();
            GameResources.siteUrl = dataInputStream.readUTF();
            GameResources.channelNote = replaceAll(dataInputStream.readUTF(), "\r", "");
            GameResources.bannerImages = new Image[dataInputStream.readShort()];
            GameResources.servicePhone = dataInputStream.readUTF();
            GameResources.channelType = dataInputStream.readUTF();
            GameResources.channelCategory = dataInputStream.readInt() + "";
            return true;
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (final Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (final Exception ex3) {
                    ex3.printStackTrace();
                }
            }
            System.gc();
        }
        return false;
    }

    static {
        // Creates the object whose class serves as the handle for resource loading. This must
        // happen before any loader runs.
        GameResources.instance = null;
        if (GameResources.instance == null) {
            GameResources.instance = new GameResources();
        }
        // Text measurement and wrapping all use this one small system font.
        GameResources.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameResources.fontHeight = (byte)GameResources.font.getHeight();
        GameResources.soundEnabled = true;
        GameResources.currentSound = 0;
        GameResources.soundLoops = 0;
        GameResources.soundFormat = 0;
        GameResources.random = new Random();
        GameResources.loadingSet = new Vector();
        GameResources.mainMenuSet = new Vector();
        GameResources.spriteSets = new Vector();
        GameResources.cardSet = new Vector();
        GameResources.panelSets = new Vector();
        GameResources.listSets = new Vector();
        GameResources.gridSets = new Vector();
        GameResources.extraSets = new Vector();
        // Channel defaults used until loadChannelInfo succeeds.
        GameResources.channelId = 0;
        GameResources.channelCode = "N73";
        GameResources.shortCode = "107";
        GameResources.serviceCode = "99E";
        GameResources.siteUrl = "http://wap.games.example";
        GameResources.channelNote = "";
        GameResources.bannerImages = null;
        GameResources.servicePhone = "106600000000";
        GameResources.channelType = "YX";
        GameResources.channelCategory = "10";
    }
}
