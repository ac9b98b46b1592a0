/*
 * Runs a scrollable board of 99 numbered tiles, each showing a random symbol, inside a staged
 * sequence of confirm dialogs. setupBoard fills the tiles, sizes the grid from sprite measurements
 * and spawns a type-33 object. update moves subState through phases 0 to 8, where phase 3 lets the
 * player scroll whole rows. render draws the visible rows, the scroll arrows and, in phases 6 to
 * 8, the bonus symbol. All state is static and shared with GameScreen's objects list and
 * dirtyFlags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BoardScreen extends GameScreen
{
    /**
     * Entries 0..98 are drawn with labels 1..99, and each value is used as a frame index into
     * listSets.
     */
    private static byte[] tileValues;
    private static byte bonusValue = 0;
    private static short[] labelSize = new short[2];
    private static short[] valueSize = new short[2];
    /**
     * Width and height in pixels of one grid cell.
     */
    private static short[] cellDims = new short[2];
    /**
     * Column count and row count of the visible page.
     */
    private static short[] gridDims = new short[2];
    private static short gridOffsetY = 0;
    /**
     * Screen position copied from the type-32 object in setupBoard, where the bonus symbol is
     * drawn in phases 6 to 8.
     */
    private static short[] bonusPos = new short[2];
    /**
     * Index of the tile in the top-left cell. It starts at 0 and only moves by gridDims[0], so it
     * stays a multiple of the column count.
     */
    private static byte scrollOffset = 0;

    /**
     * Static finals are computed once when the class is first initialised, so they use
     * GameCanvas.screenHeight as it is at that moment.
     */
    public static final short topBarHeight = (short)((GameCanvas.screenHeight * 3) / 4);
    public static final short bottomBarY = (short)((GameCanvas.screenHeight * 11) / 12);
    /**
     * Current phase of update. Phase 5 has no case in update or render.
     */
    public static byte subState = 0;

    /**
     * Resets the phases and scroll, picks the bonus symbol, fills the tiles, derives the grid
     * layout and adds the type-33 object that phase 4 later starts.
     */
    public static void setupBoard()
    {
        subState = 0;
        scrollOffset = 0;
        bonusValue = (byte)GameResources.nextRandom(12);

        // With (i + 1) % 9, indices 8, 17, ..., 98 get the bonus, which makes 11 bonus tiles.
        tileValues = new byte[99];

        // every ninth tile holds the bonus value
        for (int i = 0; i < tileValues.length; i++)
        {
            if ((i + 1) % 9 == 0)
            {
                tileValues[i] = bonusValue;
            }
            else
            {
                tileValues[i] = (byte)GameResources.nextRandom(12);
            }
        }

        labelSize = GameResources.measureSprite(null, GameResources.panelSets, 0, 0, 0, 0);
        valueSize = GameResources.measureSprite(null, GameResources.listSets, 0, 0, 0, 0);

        // Column count is the screen width over one template of six label widths plus three value
        // widths, and at least 1 when that template is wider than the screen.
        gridDims[0] = (short)Math.max(1, GameCanvas.screenWidth / (labelSize[0] * 6 + valueSize[0] * 3));
        // Each cell gets an equal share of the width. For example, a 240-pixel screen with 2
        // columns gives 120-pixel cells.
        cellDims[0] = (short)(GameCanvas.screenWidth / gridDims[0]);
        cellDims[1] = (short)Math.max(labelSize[1], valueSize[1]);
        // Adds a 2-pixel gap between rows.
        cellDims[1] += 2;

        // Rows fit in the band between the bars, less 8 pixels. For example, with a 320 screen the
        // bars sit at 240 and 293, and 14-pixel cells give (53 - 8) / 14 = 3 rows.
        gridDims[1] = (short)((bottomBarY - topBarHeight - 8) / cellDims[1]);
        // The shift binds after the subtraction, so the whole leftover space is halved. In the
        // example this is (53 - 42) >> 1 = 5.
        gridOffsetY = (short)(bottomBarY - topBarHeight - cellDims[1] * gridDims[1] >> 1);

        for (int i = 0; i < objects.size(); i++)
        {
            Sprite obj = (Sprite)objects.elementAt(i);

            // If several objects have type 32, the last one in the list sets the bonus
            // position.
            if (obj.frames != null && obj.state[4] == 32)
            {
                bonusPos[0] = obj.position[0];
                bonusPos[1] = obj.position[1];
            }
        }

        for (int i = 0; i < layerIds[1].length; i++)
        {
            short seqIdx = layerIds[1][i];
            int flags = GameResources.sequenceIds[seqIdx];

            // Bits 4..9 of the sequence flags hold the object type, and only the first type-33
            // sequence is used because of the break.
            if (((flags >> 4) & 0x3F) == 33)
            {
                short[][] seq = GameResources.sequences[seqIdx];
                short[] pt = new short[2];
                Sprite obj = new Sprite();
                obj.reset();
                // The object is placed at the screen centre, converted to isometric coordinates.
                GameResources.screenToIso(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, pt, true);
                obj.init(pt[0], pt[1], seq, flags, 0, seqIdx);
                obj.setState(-1);
                objects.addElement(obj);
                // Setting bits 0 and 1 makes GameScreen.update rebuild the sorted draw list and
                // render redraw the whole frame, so the new object appears.
                dirtyFlags |= 0x0003;
                break;
            }
        }
    }

    /**
     * Called each tick by GameScreen.update while stage is 3. It always returns true.
     */
    public static boolean update(int keyCode)
    {
        switch (subState)
        {
            case 0:
                // Each dialog phase advances only once showConfirm returns true.
                if (TextDialog.showConfirm(GameScreen.strings[0], 1, 1))
                {
                    subState++;
                }
                break;

            case 1:
                if (TextDialog.showConfirm(GameScreen.strings[1], 1, 1))
                {
                    subState++;
                }
                break;

            case 2:
                if (TextDialog.showConfirm(GameScreen.strings[2], 1, 1))
                {
                    subState++;
                }
                break;

            case 3:
                switch (keyCode)
                {
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Scrolls down only while a tile exists past the current page. With 2
                        // columns and 3 rows at offset 0, 6 <= 98, so the offset becomes 2.
                        if (scrollOffset + gridDims[0] * gridDims[1] <= 98)
                        {
                            scrollOffset += gridDims[0];
                        }

                        // Clearing the key state makes one press scroll one row.
                        GameCanvas.resetKeyState();
                        break;

                    case -1:
                    case Canvas.KEY_NUM2:
                        if (scrollOffset >= gridDims[0])
                        {
                            scrollOffset -= gridDims[0];
                        }

                        GameCanvas.resetKeyState();
                        break;
                }

                // Only KEY_NUM5 or -5 leaves browsing. Scroll keys stay in phase 3.
                if (keyCode != Canvas.KEY_NUM5 && keyCode != -5)
                {
                    break;
                }

                subState++;
                GameCanvas.resetKeyState();
                break;

            // Once the dialog is confirmed, this starts the first object of type 33 (normally the
            // one added by setupBoard) with state 0 and moves on.
            case 4:
                if (TextDialog.showConfirm(GameScreen.strings[3], 1, 1))
                {
                    for (int i = 0; i < objects.size(); i++)
                    {
                        Sprite obj = (Sprite)objects.elementAt(i);

                        if (obj.frames != null && obj.state[4] == 33)
                        {
                            obj.setState(0);
                            break;
                        }
                    }

                    subState++;
                }
                break;

            case 6:
                if (TextDialog.showConfirm(GameScreen.strings[4], 0, 1))
                {
                    subState++;
                }
                break;

            // Phase 7 waits for the select key.
            case 7:
                if (keyCode != Canvas.KEY_NUM5 && keyCode != -5)
                {
                    break;
                }

                // When input is awaited, control returns to the stage and chapter saved in
                // ScriptRunner, the script moves one step on, and stage -1 ends this screen.
                if (GameScreen.waitingInput)
                {
                    ScriptRunner.enterStage(ScriptRunner.returnStage, ScriptRunner.returnChapter);
                    ScriptRunner.step++;
                    ScriptRunner.mode = 0;
                    GameScreen.stage = -1;
                }
                else if (GameCanvas.startedFromTrickList)
                {
                    if (TextDialog.showConfirm(GameScreen.strings[16], 1, 1))
                    {
                        subState++;
                    }
                }
                else if (TextDialog.showConfirm(GameScreen.strings[15], 1, 1))
                {
                    subState++;
                }

                GameCanvas.resetKeyState();
                break;

            case 8:
                if (GameCanvas.startedFromTrickList && (keyCode == Canvas.KEY_NUM5 || keyCode == -5))
                {
                    // Queues key -7 for GameScreen and clears the trick-list flag so that this
                    // branch runs only once.
                    pendingKey = -7;
                    GameCanvas.startedFromTrickList = false;
                    GameCanvas.resetKeyState();
                }
                break;
        }

        return true;
    }

    /**
     * Draws the board background between the bars, then the visible tiles, then the overlay for
     * the current phase.
     */
    public static void render(Graphics g)
    {
        GameResources.drawBox(g, 0, topBarHeight, GameCanvas.screenWidth,
            bottomBarY - topBarHeight, 0, 1, 0, 0);

        for (int row = 0; row < gridDims[1]; row++)
        {
            for (int col = 0; col < gridDims[0]; col++)
            {
                // Tiles fill row by row from scrollOffset, and indices past 98 on the last page
                // are left blank.
                int index = scrollOffset + row * gridDims[0] + col;

                if (index <= 98)
                {
                    drawCell(g, cellDims[0] * col + (cellDims[0] >> 1),
                        topBarHeight + gridOffsetY + cellDims[1] * row + (cellDims[1] >> 1),
                        index + 1, tileValues[index]);
                }
            }
        }

        switch (subState)
        {
            case 3:
                // Each arrow appears only when scrolling that way is possible, using the same
                // tests as update. frameCounter / 4 % 2 bobs it by 2 pixels every 4 frames.
                if (scrollOffset >= gridDims[0])
                {
                    GameResources.drawSpriteFromSet(g, GameResources.panelSets,
                        GameCanvas.screenWidth >> 1, topBarHeight - 2 - 2 * (GameCanvas.frameCounter / 4 % 2),
                        1, 0, null);
                }

                if (scrollOffset + gridDims[0] * gridDims[1] <= 98)
                {
                    GameResources.drawSpriteFromSet(g, GameResources.panelSets,
                        GameCanvas.screenWidth >> 1, bottomBarY + 2 + 2 * (GameCanvas.frameCounter / 4 % 2),
                        1, 1, null);
                }
                break;

            case 6:
            case 7:
            case 8:
                // Phases 6..8 show the bonus value at the position taken from the type-32 object.
                GameResources.drawSpriteFromSet(g, GameResources.listSets,
                    bonusPos[0], bonusPos[1], 1, bonusValue, null);
                break;
        }
    }

    /**
     * Draws the tile number two label widths left of the cell centre, with its top half a label
     * height above it, and the symbol sprite one value width right of the centre.
     */
    private static void drawCell(Graphics g, int x, int y, int number, byte symbol)
    {
        GameResources.drawNumber(g, x - (labelSize[0] << 1), y - (labelSize[1] >> 1),
            String.valueOf(number), true, null, 0, labelSize[0]);
        GameResources.drawSpriteFromSet(g, GameResources.listSets,
            x + valueSize[0] * 1, y, 0, symbol, null);
    }
}
