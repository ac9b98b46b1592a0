import javax.microedition.lcdui.Canvas;

/**
 * Puzzle screen driven by a small phase machine. slotTypes, keyGroups and slotPositions are
 * parallel arrays indexed by slot, so all three must keep the same length and order.
 */
public class PinPuzzle extends GameScreen {
    public static final byte[] slotTypes = { 26, 27, 28 };
    /**
     * Each row lists the key codes that choose the slot at the same index in slotTypes.
     */
    public static final byte[][] keyGroups = { { -6, -7 }, { Canvas.KEY_NUM5, -5 }, { Canvas.KEY_NUM0 } };
    /**
     * One x,y pair per slot, filled by setupLevel.
     */
    public static short[][] slotPositions = new short[slotTypes.length][2];
    public static int centerX = GameCanvas.screenWidth >> 1;
    public static int centerY = GameCanvas.screenHeight * 3 / 4;
    public static int selectedSlot = -1;
    public static byte phase = 0;

    public static void setupLevel() {
        phase = 0;
        selectedSlot = -1;
        int index = 0;
        while (index < GameScreen.layerIds[1].length) {
            short id = GameScreen.layerIds[1][index];
            int info = GameResources.sequenceIds[id];
            // Only a sequence whose bits 4 to 9 equal 29 is used, and only the first match adds a
            // sprite because of the break below.
            if ((info >> 4 & 0x3F) != 29) { index++; continue; }
            short[][] sequence = GameResources.sequences[id];
            short[] isoPos = new short[2];
            Sprite sprite = new Sprite();
            sprite.reset();
            GameResources.screenToIso(centerX, centerY, isoPos, true);
            sprite.init(isoPos[0], isoPos[1], sequence, info, 0, id);
            objects.addElement(sprite);
            GameScreen.dirtyFlags |= 3;
            break;
        }
        for (int objectIndex = 0; objectIndex < objects.size(); objectIndex++) {
            Sprite sprite = (Sprite)objects.elementAt(objectIndex);
            if (sprite.frames != null) {
                for (int slot = 0; slot < slotTypes.length; slot++) {
                    if (sprite.state[4] == slotTypes[slot]) {
                        // The saved point is the sprite position shifted by 10 on both axes, e.g.
                        // (40, 60) is stored as (50, 70).
                        slotPositions[slot][0] = (short)(sprite.position[0] + 10);
                        slotPositions[slot][1] = (short)(sprite.position[1] + 10);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Phase 0 waits for a slot key, 2 switches the chosen slot's sprite, 3 waits for KEY_NUM5 and 4
     * puts the type-29 sprite back at the centre. Phase 1 has no case here, so this method leaves
     * it unchanged. It always returns true.
     */
    public static boolean update(int key) {
        switch (phase) {
            case 0:
                for (int objectIndex = 0; objectIndex < objects.size(); objectIndex++) {
                    Sprite sprite = (Sprite)objects.elementAt(objectIndex);
                    if (sprite.frames != null) {
                        found:
                        for (int group = 0; group < keyGroups.length; group++) {
                            for (int keyIndex = 0; keyIndex < keyGroups[group].length; keyIndex++) {
                                if (key == keyGroups[group][keyIndex] && sprite.state[4] == 29) {
                                    selectedSlot = group;
                                    // Only the y coordinate is taken from the saved point; x is
                                    // left as it was.
                                    sprite.position[1] = slotPositions[group][1];
                                    // The slot maps to sprite state slot + 1, so 1 to 3.
                                    sprite.setState(selectedSlot + 1);
                                    phase++;
                                    GameCanvas.resetKeyState();
                                    // This leaves only the group loops; the sprite loop goes on
                                    // with the next object.
                                    break found;
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                for (int objectIndex = 0; objectIndex < objects.size(); objectIndex++) {
                    Sprite sprite = (Sprite)objects.elementAt(objectIndex);
                    // selectedSlot must already be 0 or more here; the -1 reset value would throw
                    // when indexing slotTypes.
                    if (sprite.frames != null && sprite.state[4] == slotTypes[selectedSlot]) {
                        sprite.setState(1);
                        phase++;
                    }
                }
                break;
            case 3:
                for (int objectIndex = 0; objectIndex < objects.size(); objectIndex++) {
                    Sprite sprite = (Sprite)objects.elementAt(objectIndex);
                    if (sprite.frames != null && sprite.state[4] == slotTypes[selectedSlot] && key == Canvas.KEY_NUM5) {
                        sprite.setState(0);
                        phase++;
                        GameCanvas.resetKeyState();
                    }
                }
                break;
            case 4:
                for (int objectIndex = 0; objectIndex < objects.size(); objectIndex++) {
                    Sprite sprite = (Sprite)objects.elementAt(objectIndex);
                    if (sprite.frames != null && sprite.state[4] == 29) {
                        sprite.position[0] = (short)centerX;
                        sprite.position[1] = (short)centerY;
                        // Both values go back to their reset values, so the next key press starts
                        // a fresh selection.
                        phase = 0;
                        selectedSlot = -1;
                    }
                }
        }
        return true;
    }
}
