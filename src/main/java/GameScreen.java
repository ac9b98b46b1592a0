/*
 * Holds the shared state of the active level and drives it one tick at a time. init must run first
 * to create the shared vectors and strings. loadLevel builds Sprite objects from the level's cell
 * data and sets the phase in byte 0 of packedState[1] to 1. update then moves through phases 1 to
 * 6, where stage-specific setup runs and the phase becomes 4. In phase 4 each tick runs the
 * stage's update, ScriptRunner and the objects. dirtyFlags connects update and render: bit 1
 * rebuilds drawList, and bits 0 and 1 force a full redraw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen
{
    /**
     * Slot 0 is a tick counter, bumped on every running update and every dialog frame. Slots 1
     * and 2 hold packed fields read and written through accessState.
     */
    protected static int[] packedState = new int[3];
    /**
     * Two alignment values, both 16 until loadLevel derives them from the level header.
     */
    protected static byte[] align = {16, 16};
    public static byte[] scriptVars = new byte[10];
    protected static short[] counters;
    protected static short[] bounds;
    public static String[] strings;
    public static short[][] layerIds;
    public static byte resumePhase = 4;
    public static Vector objects;
    public static byte[] header;
    public static Vector drawList;
    public static final byte[] sequence = {0, 1, 2, 3, 4, 5};
    public static boolean waitingInput;
    /**
     * Selects the stage screen, 0..5, used by update and render. A value of -1 matches no stage
     * case.
     */
    public static byte stage = -1;
    public static byte subStage = -1;
    public static byte pendingStage = -1;
    public static byte pendingKey;
    public static boolean stateFlag = false;

    protected static int[] bitMasks;
    protected static short[] imageIds;
    protected static String statusText;
    protected static int[][] dataRows;
    protected static short[] queue;
    protected static int[][] cellData;
    protected static String[][] labels;
    /**
     * Starts with the low seven bits set so the first update rebuilds the sort order and the
     * first render draws the whole frame.
     */
    protected static byte dirtyFlags = 127;
    protected static byte currentScreen = -1;
    public static boolean stopped = true;

    /**
     * Must run before loadLevel or update, because they use objects, drawList and layerIds created
     * here.
     */
    public static void init(int levelCount)
    {
        counters = new short[12];
        layerIds = new short[2][];
        bounds = new short[4];
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = GameCanvas.screenWidth;
        bounds[3] = GameCanvas.screenHeight;
        objects = new Vector();
        drawList = new Vector();
        // Splits resource string 8 on newlines into the stage texts, then clears the source slot
        // so that only the split copy remains.
        strings = GameResources.splitString(GameResources.strings[8], '\n');
        GameResources.strings[8] = null;
        scriptVars = new byte[10];
    }

    /**
     * Starts a fresh run. Writing phase 6 makes the next update run the stage setup. It always
     * returns true.
     */
    public static boolean resetState()
    {
        for (int i = 0; i < packedState.length; i++)
        {
            packedState[i] = 0;
        }
        stage = -1;
        subStage = -1;
        pendingStage = -1;
        waitingInput = true;
        ScriptRunner.chapterIndex = 0;
        ScriptRunner.step = 0;
        ScriptRunner.mode = 0;
        stopped = false;
        accessState(0, 6, true);
        return true;
    }

    /**
     * Returns true and releases the loaded sets and map only when the quit dialog confirms.
     */
    public static boolean confirmQuitLevel()
    {
        if (TextDialog.showConfirm(GameResources.getString(6, 0), 1, 1))
        {
            GameResources.releaseSets();
            GameResources.unloadMap(currentScreen);
            return true;
        }
        return false;
    }

    /**
     * Offers the key to each object that has frames, in list order. The first object whose update
     * returns true stops the loop, so later objects do not see that key.
     */
    public static void notifyObjects(int keyCode)
    {
        for (int i = 0; i < objects.size(); i++)
        {
            if (((Sprite)objects.elementAt(i)).frames != null &&
                ((Sprite)objects.elementAt(i)).update(keyCode))
            {
                break;
            }
        }
    }

    /**
     * Returns true when stopped, including when the script stops play during this tick. Otherwise
     * it returns false after handling the phase and requesting a repaint.
     */
    public static boolean update(int keyCode)
    {
        if (stopped)
        {
            return true;
        }

        packedState[0]++;

        // Byte 0 of packedState[1] holds the phase.
        byte substate = (byte)accessState(0, 0, false);

        switch (substate)
        {
            default:
                break;

            // Phases 1 and 2 mark the frame dirty and then, like phase 3, go to phase 6.
            case 1:
            case 2:
                dirtyFlags |= 0x0003;
                // fall through

            case 3:
                accessState(0, 6, true);
                break;

            case 4:
                switch (stage)
                {
                    case 0:
                        SwitchScene.update(keyCode);
                        break;

                    case 1:
                        PinPuzzle.update(keyCode);
                        break;

                    case 2:
                        EventScene.update(keyCode);
                        break;

                    case 3:
                        BoardScreen.update(keyCode);
                        break;

                    case 4:
                        TileBoardScreen.update(keyCode);
                        break;

                    case 5:
                        ShuffleScene.update(keyCode);
                        break;
                }

                // The script runs after the stage logic and may set stopped, which is checked
                // before any object acts.
                ScriptRunner.runScript();

                if (stopped)
                {
                    return true;
                }

                notifyObjects(keyCode);
                break;

            case 5:
                MenuScreen.handleKey(keyCode);
                break;

            // Phase 6 centres the camera, plays the stage's sound and runs its setup once, then
            // moves to phase 4.
            case 6:
                GameResources.centerCamera(0, 0, false, false);

                switch (stage)
                {
                    case 0:
                        GameResources.playSound(4, 0, 0);
                        SwitchScene.start();
                        break;

                    case 1:
                        GameResources.playSound(3, 0, 0);
                        PinPuzzle.setupLevel();
                        break;

                    case 2:
                        GameResources.playSound(2, 0, 0);
                        EventScene.start();
                        break;

                    case 3:
                        GameResources.playSound(3, 0, 0);
                        BoardScreen.setupBoard();
                        break;

                    case 4:
                        GameResources.playSound(4, 0, 0);
                        TileBoardScreen.reset();
                        break;

                    case 5:
                        GameResources.playSound(2, 0, 0);
                        ShuffleScene.start();
                        break;
                }

                accessState(0, 4, true);
                break;
        }

        if (stopped)
        {
            return true;
        }

        if (dirtyFlags != 0)
        {
            // Bit 1 rebuilds drawList from scratch by inserting each object through
            // addSortedObject.
            if ((dirtyFlags & 0x0002) != 0)
            {
                drawList.removeAllElements();

                for (int i = 0; i < objects.size(); i++)
                {
                    GameResources.addSortedObject((Sprite)objects.elementAt(i));
                }
            }

            // Any dirty bit triggers a repaint, and render then clears dirtyFlags.
            GameResources.repaintScreen();
        }

        return false;
    }

    public static void render(Graphics g)
    {
        // A full redraw happens only when bit 0 or bit 1 is set. Otherwise only the menu, soft
        // keys, letterbox and bottom text are drawn over the previous frame.
        if ((dirtyFlags & 0x0003) != 0)
        {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            GameResources.shake(g);
            GameResources.drawFlash(g);
            GameResources.drawBlackout(g);
            GameResources.drawMap(g);

            if (GameResources.shakeTime > 0)
            {
                // Moves the origin by the negated shake offsets before the stage overlay is drawn.
                g.translate(-GameResources.shakeX, -GameResources.shakeY);
            }

            // Only stages 3 to 5 draw an overlay here.
            switch (stage)
            {
                case 3:
                    BoardScreen.render(g);
                    break;

                case 4:
                    TileBoardScreen.render(g);
                    break;

                case 5:
                    ShuffleScene.render(g);
                    break;
            }
        }

        dirtyFlags = 0;

        // An open menu takes the soft keys. Screens 17, 18 and -1 get none, and while input is
        // awaited the right soft key is -1.
        if (MenuScreen.state >= 0)
        {
            MenuScreen.paint(g);
            MenuScreen.paintSoftKeys(g, 0, 1);
        }
        else if (currentScreen == 17 || currentScreen == 18 || currentScreen == -1)
        {
        }
        else if (waitingInput)
        {
            MenuScreen.paintSoftKeys(g, 2, -1);
        }
        else
        {
            MenuScreen.paintSoftKeys(g, 2, 3);
        }

        GameResources.drawLetterbox(g);

        // Screens 17 and 18 show resource string (4, 30) at the bottom left.
        if (currentScreen == 17 || currentScreen == 18)
        {
            GameResources.drawShadowText(GameResources.getString(4, 30), 5,
                GameCanvas.screenHeight - GameResources.fontHeight, g, 0xFFFFFF, 0x000000);
        }
    }

    /**
     * Loads map `level`, builds its objects and moves to phase 1. It returns false and sets
     * stopped when loadMap fails.
     */
    public static boolean loadLevel(int level)
    {
        currentScreen = (byte)level;

        if (!GameResources.loadMap(level, true))
        {
            stopped = true;
            return false;
        }

        // header[0] chooses how header[10] is scaled into a square alignment. For example, type 2
        // with header[10] = 44 gives 44 * 24 / 44 = 24. The default case takes separate values
        // from header[10] and header[11].
        switch (header[0])
        {
            case 2:
                align[0] = align[1] = (byte)(header[10] * 24 / 44);
                break;

            case 3:
                align[0] = align[1] = (byte)(header[10] * 24 / 42);
                break;

            case 4:
                align[0] = align[1] = (byte)(header[10] * 24 / 33);
                break;

            case 5:
                align[0] = align[1] = header[10];
                break;

            default:
                align[0] = header[10];
                align[1] = header[11];
                break;
        }

        // Stores the level number in byte 2 of packedState[1] and clears packedState[2] before the
        // objects are rebuilt.
        accessState(2, level, true);
        packedState[2] = 0;
        objects.removeAllElements();
        accessState(0, 1, true);

        for (int row = 0; row < cellData.length; row++)
        {
            for (int col = 0; col < cellData[row].length; col++)
            {
                // Each cell packs an id and a state, extracted with the shifts in header[3] and
                // header[4] and the masks bitMasks[2] and bitMasks[3]. For example, cell 0x0305
                // with shifts 0 and 8 and masks 0xFF gives id 5 and state 3.
                int id = (cellData[row][col] >> header[3]) & bitMasks[2];
                int state = (cellData[row][col] >> header[4]) & bitMasks[3];

                // A cell is skipped only when both fields are zero. With id 0, the object gets a
                // null sequence, attribute 0 and id 0.
                if (id > 0 || state > 0)
                {
                    int attr = 0;
                    short[][] seq = null;

                    if (id > 0)
                    {
                        // Ids are 1-based indexes into layerIds[1], so id 5 takes the fifth entry.
                        id = layerIds[1][id - 1];
                        attr = GameResources.sequenceIds[id];
                        seq = GameResources.sequences[id];
                    }

                    Sprite obj = new Sprite();
                    obj.reset();
                    obj.init(col, row, seq, attr, state, id);
                    objects.addElement(obj);
                }
            }
        }

        for (int i = 0; i < layerIds[1].length; i++)
        {
            short seqIdx = layerIds[1][i];
            int flags = GameResources.sequenceIds[seqIdx];
            int type = (flags >> 4) & 0x3F;

            // Types 2 to 9 get a pair of objects at the left and right edges, 7/12 down the
            // screen.
            if (type >= 2 && type <= 9)
            {
                short[][] seq = GameResources.sequences[seqIdx];
                short[] pt = new short[2];
                Sprite obj = new Sprite();
                obj.reset();
                GameResources.screenToIso(0, GameCanvas.screenHeight * 7 / 12, pt, true);
                obj.init(pt[0], pt[1], seq, flags, 0, seqIdx);
                // After init, position is overwritten with the screen coordinates of the edge.
                obj.position[0] = 0;
                obj.position[1] = (short)(GameCanvas.screenHeight * 7 / 12);
                objects.addElement(obj);

                obj = new Sprite();
                obj.reset();
                GameResources.screenToIso(GameCanvas.screenWidth, GameCanvas.screenHeight * 7 / 12, pt, true);
                obj.init(pt[0], pt[1], seq, flags, 0, seqIdx);
                obj.position[0] = GameCanvas.screenWidth;
                obj.position[1] = (short)(GameCanvas.screenHeight * 7 / 12);
                objects.addElement(obj);
            }
            else if (type >= 10 && type <= 19)
            {
                short[][] seq = GameResources.sequences[seqIdx];
                short[] pt = new short[2];
                Sprite obj = new Sprite();
                obj.reset();
                GameResources.screenToIso(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, pt, true);
                obj.init(pt[0], pt[1], seq, flags, 0, seqIdx);
                objects.addElement(obj);
            }
        }

        // For levels 6..13, dialog pages may grow to fill screenHeight minus the height of the
        // first frame of sequence layerIds[0][0] (adjustMaxLines never lowers maxLines).
        if (level >= 6 && level <= 13)
        {
            short[] size = GameResources.measureSprite(
                GameResources.sequences[layerIds[0][0]][0], null, 0, 0, 0, -1);
            TextDialog.adjustMaxLines(true, GameCanvas.screenHeight - size[1]);
        }
        else
        {
            TextDialog.adjustMaxLines(false, 0);
        }

        return true;
    }

    // Reads or writes a packed field: blocks below 4 are bytes of packedState[1],
    // other blocks are 16-bit fields of packedState[2].
    public static int accessState(int block, int value, boolean write)
    {
        // For example, writing block 1 with value 0x12 clears bits 8..15 of packedState[1] and ORs
        // in 0x1200. The value is not masked, so it must fit the field or it spills into the next
        // bytes.
        int result = 0;

        if (write)
        {
            if (block < 4)
            {
                int shift = block * 8;
                packedState[1] &= ~(0xFF << shift);
                packedState[1] |= (value << shift);
            }
            else
            {
                int shift = block * 16;
                packedState[2] &= ~(0xFFFF << shift);
                packedState[2] |= (value << shift);
            }
        }
        else
        {
            if (block < 4)
            {
                // Reading returns the field without its sign, so a block below 4 gives 0..255.
                result = (packedState[1] >> (block * 8)) & 0xFF;
            }
            else
            {
                result = (packedState[2] >> (block * 16)) & 0xFFFF;
            }
        }

        return result;
    }
}
