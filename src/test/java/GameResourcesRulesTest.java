/*
 * Checks GameResources' static helpers directly: the typed array stream format, the line, split
 * and replace helpers, descriptor-based field access, and channel loading. Only a headless
 * MicroEmulator device is started, once for the class. The channel test defines a second copy of
 * GameResources in its own class loader, so that its statics start from their defaults and its
 * resource reads see the bytes the test supplies.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The loader rules the start and the main menu rest on; no MIDlet, only MicroEmulator's device. */
public class GameResourcesRulesTest {

    @BeforeClass
    public static void device() {
        org.microemu.app.Headless.main(new String[0]); // GameResources' font needs a device
    }

    static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void readArrayAndWriteArrayRoundTripAndNullRule() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One value for each type 0-3: String, int, short and byte arrays.
        Object[] values = { new String[] { "开始", "" }, new int[] { -1, 70000 }, new short[] { -2, 3 },
                new byte[] { 9, -9 } };
        for (int type = 0; type < 4; type++) {
            GameResources.writeArray(out, values[type], type);
        }
        // The next three writes are a null, an empty array and an unknown type. The 42 after them
        // shows what each left in the stream.
        GameResources.writeArray(out, null, 1);
        GameResources.writeArray(out, new short[0], 2);
        GameResources.writeArray(out, new int[] { 5 }, 7); // unknown type: nothing written
        out.writeInt(42);
        DataInputStream data = in(bytes);
        assertArrayEquals((String[]) values[0], (String[]) GameResources.readArray(data, 0, 0));
        assertArrayEquals((int[]) values[1], (int[]) GameResources.readArray(data, 0, 1));
        assertArrayEquals((short[]) values[2], (short[]) GameResources.readArray(data, 0, 2));
        assertArrayEquals((byte[]) values[3], (byte[]) GameResources.readArray(data, 0, 3));
        // The read comes back null, not an empty array.
        assertNull(GameResources.readArray(data, 0, 1)); // null comes back as null
        assertNull(GameResources.readArray(data, 0, 2)); // and so does a zero-length array
        // Mode 1 reads one int with no count, and finds 42 right after the previous entries, so
        // type 7 wrote no bytes.
        assertArrayEquals(new int[] { 42 }, (int[]) GameResources.readArray(data, 1, 1)); // no prefix
    }

    @Test
    public void textHelpersFollowTheirComments() {
        assertEquals("b", GameResources.getLine("a\nb", 1, '\n', true));
        // An index past the last line gives an empty string, not null.
        assertEquals("", GameResources.getLine("a\nb", 2, '\n', true));
        assertEquals("b", GameResources.getLine("a\nb", 0, '\n', false));
        // Empty fields are kept, the trailing one included, and a lone separator gives one empty
        // field.
        assertArrayEquals(new String[] { "a", "", "b" }, GameResources.splitString("a,,b", ','));
        assertArrayEquals(new String[] { "a", "" }, GameResources.splitString("a,", ','));
        assertArrayEquals(new String[] { "" }, GameResources.splitString(",", ','));
        assertArrayEquals(new String[] { "ab" }, GameResources.splitString("ab", ','));
        assertEquals("a\nb", GameResources.replaceAll("a\r\nb", "\r", ""));
        assertEquals("x1y1", GameResources.replaceAll("x[A]y[A]", "[A]", "1"));
        // A replacement that contains the target is not scanned again, so "a" becomes "aa" once.
        assertEquals("aa", GameResources.replaceAll("a", "a", "aa"));
        assertEquals("a[A]", GameResources.replaceAll("a[A]", "", "1"));
        assertEquals("a[A]", GameResources.replaceAll("a[A]", null, "1"));
    }

    @Test
    public void accessPackedValueDecodesItsDescriptors() {
        Vector<Object> set = new Vector<Object>();
        set.addElement(new String[] { "name", "bits", "whole" });
        // 0x04080301 is an int in column 3, shifted 8, 4 bits wide: (0xA50 >> 8) & 0xF = 10.
        // 0x00000100 reads string column 1.
        set.addElement(new int[] { 0x00000100, 0x04080301, 0x20000001 });
        set.addElement(new String[] { "x", "魔术" });
        set.addElement(new int[] { 0, 0, 0, 0xA50 });
        String[] text = { null };
        assertEquals(0, GameResources.accessPackedValue(set, 0, 0, 0, text, false));
        assertEquals("魔术", text[0]);
        assertEquals(10, GameResources.accessPackedValue(set, 0, 1, 0, null, false));
        // 29 is masked to 4 bits, giving 13, so bits 8-11 of 0xA50 become 0xD, giving 0xD50.
        GameResources.accessPackedValue(set, 0, 1, 13 + 16, null, true); // masked to 4 bits
        assertEquals(0xD50, ((int[]) set.elementAt(3))[3]);
        GameResources.accessPackedValue(set, 0, 2, -5, null, true); // width 32 takes the whole int
        assertEquals(-5, GameResources.accessPackedValue(set, 0, 2, 0, null, false));
        // A missing row or field reads as 0.
        assertEquals(0, GameResources.accessPackedValue(set, 1, 1, 0, null, false)); // no row 1
        assertEquals(0, GameResources.accessPackedValue(set, 0, 3, 0, null, false)); // no field 3
    }

    @Test
    public void loadChannelInfoFailsOnTruncatedDataKeepingWhatItRead() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A /channel that holds only channelId and channelCode.
        out.writeShort(7);
        out.writeUTF("C");
        // Only GameResources is defined again here, so this copy has fresh statics, while every
        // other class still comes from the parent.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("GameResources")) {
                    return super.loadClass(name, resolve);
                }
                try (InputStream code = getParent().getResourceAsStream("GameResources.class")) {
                    // The class file is read into a fixed 128 KiB buffer, until read returns no
                    // more bytes.
                    byte[] b = new byte[1 << 17];
                    int n = 0;
                    for (int r; (r = code.read(b, n, b.length - n)) > 0; n += r) {
                    }
                    return defineClass(name, b, 0, n);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream calls through to this loader, so the copy's /channel
                // reads these bytes.
                return new ByteArrayInputStream(bytes.toByteArray()); // /channel cut after channelCode
            }
        };
        Class<?> resources = loader.loadClass("GameResources");
        // loadChannelInfo returns false when the data ends early. The fields read before the end
        // are set, and the rest keep their defaults.
        assertEquals(false, resources.getMethod("loadChannelInfo").invoke(null));
        assertEquals(7, resources.getField("channelId").get(null));
        assertEquals("C", resources.getField("channelCode").get(null));
        assertEquals("107", resources.getField("shortCode").get(null)); // default kept
        // The original class reads the packed /channel file found on the class path.
        assertTrue(GameResources.loadChannelInfo()); // the real /channel
        assertEquals("http://localhost/", GameResources.siteUrl);
        assertEquals("106600000000", GameResources.servicePhone);
    }
}
