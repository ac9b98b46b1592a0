/*
 * Drives ScriptRunner's parser and stage switching with small scripts and with the shipped stages.
 * load builds the resource file in memory: a two-byte length, then the script as UTF-8. It then
 * swaps GameResources.instance for a Files object defined by Loader, points the stage's offset at
 * 0, and calls loadStage. Everything is restored in a finally block. The parsed result is read
 * back reflectively from the private chapters field. This is a Vector of chapters; each chapter is
 * a Vector whose element 0 is a short[] header and whose later elements are item Vectors, each
 * starting with a byte[] that holds the command.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script rules the story rests on, through ScriptRunner.loadStage itself: a small script is
 * served as the stage's file in a test-only resFiles.bin, read by GameResources.loadFile through
 * the class loader of GameResources.instance (swapped for a subclass defined in a test loader).
 */
public class ScriptParserTest extends GameTestSupport {

    /**
     * Its offset sits at resourceOffsets[2][12 + 25], which load overwrites and restores.
     */
    static final byte STAGE = 25;   // no shipped script

    public static class Files extends GameResources {
    }

    /** Serves file as /resFiles.bin to the classes it defines. */
    static class Loader extends ClassLoader {
        final byte[] file;

        Loader(byte[] file) {
            // Parented to GameResources' own loader, so the Files copy extends the very
            // GameResources class whose statics the game uses.
            super(GameResources.class.getClassLoader());
            this.file = file;
        }

        /**
         * Only resFiles.bin is served from memory; every other name goes to the parent as usual.
         */
        public InputStream getResourceAsStream(String name) {
            return name.equals("resFiles.bin") ? new ByteArrayInputStream(file) : super.getResourceAsStream(name);
        }

        /**
         * Copies the bytes of Files from the parent and defines the class in this loader, so Files
         * objects report this Loader as their class loader. The parent's own Files class would
         * report the parent instead.
         */
        Class<?> files() throws Exception {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            InputStream in = getParent().getResourceAsStream("ScriptParserTest$Files.class");
            for (int b = in.read(); b >= 0; b = in.read()) {
                c.write(b);
            }
            return defineClass("ScriptParserTest$Files", c.toByteArray(), 0, c.size());
        }
    }

    @BeforeClass
    public static void start() {
        startToMainMenu();           // the command table is read after the sound question
    }

    static Vector load(String script) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] text = script.getBytes("UTF-8");
        // The length counts bytes, not characters: each Chinese character takes three bytes in
        // UTF-8. writeShort stores it high byte first, so 10 bytes give 0x00 0x0A.
        new DataOutputStream(bytes).writeShort(text.length);
        bytes.write(text);
        Loader loader = new Loader(bytes.toByteArray());
        Field instanceField = GameResources.class.getDeclaredField("instance");
        instanceField.setAccessible(true);
        Object originalInstance = instanceField.get(null);
        int offset = GameResources.resourceOffsets[2][12 + STAGE];
        try {
            instanceField.set(null, loader.files().newInstance());
            // Offset 0 points at the start of the in-memory file, which is its length prefix.
            GameResources.resourceOffsets[2][12 + STAGE] = 0;
            ScriptRunner.currentStage = 0;
            ScriptRunner.loadStage(STAGE);
        } finally {
            instanceField.set(null, originalInstance);
            GameResources.resourceOffsets[2][12 + STAGE] = offset;
        }
        return chapters();
    }

    static Vector chapters() throws Exception {
        Field chapters = ScriptRunner.class.getDeclaredField("chapters");
        chapters.setAccessible(true);
        return (Vector)chapters.get(null);
    }

    static short[] header(Vector chapters, int i) {
        return (short[])((Vector)chapters.elementAt(i)).elementAt(0);
    }

    static Vector item(Vector chapters, int chapter, int line) {
        return (Vector)((Vector)chapters.elementAt(chapter)).elementAt(line + 1);
    }

    static int command(Vector item) {
        return ((byte[])item.elementAt(0))[0];
    }

    @Test
    public void ofConsecutiveHeadersOnlyTheLastStartsAChapter() throws Exception {
        // A header on the last line starts nothing.
        Vector chapters = load("/ch1\r\n/bs7.2.5\r\n/ch2\r\n/ch3\r\n/bs8.2.6\r\n/wt\r\n/ch4\r\n");
        // /ch2 is overridden by /ch3 and /ch4 sits on the last line, so only chapters 1 and 3
        // remain. /bs8 becomes chapter 3's first item.
        assertEquals(2, chapters.size());
        assertEquals(1, header(chapters, 0)[0]);
        assertEquals(3, header(chapters, 1)[0]);
        assertEquals(7, command(item(chapters, 1, 0)));
    }

    @Test
    public void aChoiceTakesTheNextLinesAsItsChapterIdsAndTexts() throws Exception {
        // /sl2 takes the next two lines as the ids 5 and 16 with their texts; /en then becomes
        // item 1.
        Vector chapters = load("/ch1\r\n/sl2\r\n.5.好\r\n.16.不\r\n/en\r\n");
        Vector choice = item(chapters, 0, 0);
        assertEquals(6, command(choice));
        assertArrayEquals(new short[] { 5, 16 }, (short[])choice.elementAt(1));
        assertArrayEquals(new String[] { "好", "不" }, (String[])choice.elementAt(2));
        assertEquals(18, command(item(chapters, 0, 1)));   // the option lines are no lines of their own
    }

    @Test
    public void commentsAndLineEndsAreDroppedFromLines() throws Exception {
        // A BOM, a comment line, a line that is no command, a comment after the text, CRLF line
        // ends, and a last line with no line end.
        Vector chapters = load("\uFEFF/ch1\r\n// 注释\r\n说明\r\n/dg0.0.师父:1.5 好// 注释\r\n/dg0.0.好\r\n/en");
        // The four elements are the header, the two /dg items and /en. The comment line and the
        // plain text line are dropped.
        assertEquals(1, chapters.size());
        assertEquals(4, ((Vector)chapters.elementAt(0)).size());
        assertArrayEquals(new String[] { "师父:1.5 好" }, (String[])item(chapters, 0, 0).elementAt(2));
        assertArrayEquals(new String[] { "好" }, (String[])item(chapters, 0, 1).elementAt(2));
        assertEquals(18, command(item(chapters, 0, 2)));
    }

    @Test
    public void enteringAnotherStageSavesThePositionThatStage99ReturnsTo() {
        // Position chapter 2, step 3 in stage 1 is saved on entering 38. Entering 99 returns to
        // it, and savedStep keeps the step at which 38 was left.
        ScriptRunner.currentStage = 0;
        ScriptRunner.loadStage((byte) 1);
        ScriptRunner.chapterIndex = 2;
        ScriptRunner.step = 3;
        ScriptRunner.enterStage((byte) 38, (short) 1);
        assertEquals(38, ScriptRunner.currentStage);
        ScriptRunner.step = 1;
        ScriptRunner.enterStage((byte) 99, (short) 0);
        assertEquals(1, ScriptRunner.currentStage);
        assertEquals(2, ScriptRunner.chapterIndex);
        assertEquals(3, ScriptRunner.step);
        assertEquals(1, ScriptRunner.savedStep);     // where stage 38 was left
    }

    @Test
    public void mapDestination99LoadsTheMapBeforeTheLastOne() throws Exception {
        load("/ch1\r\n/mp5\r\n/mp6\r\n/mp99\r\n/en\r\n");
        ScriptRunner.chapterIndex = 0;
        ScriptRunner.step = 0;
        ScriptRunner.mode = 0;
        // Three runScript calls run /mp5, /mp6 and /mp99. Destination 99 goes back to 5, the map
        // before 6.
        for (int line = 0; line < 3; line++) {
            ScriptRunner.runScript();
        }
        assertEquals(5, GameScreen.currentScreen);
    }

    @Test
    public void fullScreenTextScrollsUntilItsLastLineHasPassedTheTop() {
        StringBuffer text = new StringBuffer();
        // Two more lines than the screen holds, so the text must scroll.
        int lines = GameCanvas.screenHeight / GameResources.fontHeight + 2;
        for (int i = 0; i < lines; i++) {
            text.append(i).append('\n');
        }
        TextDialog.runDialog(text.toString(), 8, 0, null, 2, 1);
        // The top of the text plus its full height is at or above 0, so the last line has passed
        // the top.
        assertTrue(TextDialog.originY + lines * GameResources.fontHeight <= 0);
    }

    @Test
    public void theShippedScriptsUseEveryCommandRunScriptActsOn() throws Exception {
        MessageCanvas.tally = 2;     // stage 19 loads only once item 13 is paid
        Set<Integer> used = new TreeSet<>();
        // Collects every item command across these four stages. Each chapter also adds 0 for its
        // header, and the expected set is 0 to 18 without 3 and 12.
        for (byte stage : new byte[] { 38, 39, 1, 19 }) {
            ScriptRunner.currentStage = 0;
            assertTrue(ScriptRunner.loadStage(stage));
            for (Object chapter : chapters()) {
                used.add(0);
                for (int i = 1; i < ((Vector)chapter).size(); i++) {
                    used.add(command((Vector)((Vector)chapter).elementAt(i)));
                }
            }
        }
        Set<Integer> all = new TreeSet<>();
        for (int i = 0; i < 19; i++) {
            all.add(i);
        }
        all.remove(3);
        all.remove(12);
        assertEquals(all, used);
    }
}
