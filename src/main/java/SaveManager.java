/*
 * Persists progress in RMS record stores, each keeping its data in record 1. The store named
 * recordName holds settings and unlock data, written by saveGame and read by loadGame; stores
 * named recordName plus a slot number hold a snapshot of level, sound and script state through
 * saveSlot and loadSlot. Each reader must take fields in exactly the order its writer put them.
 * saveOrLoad drives the user-facing save and load of slot 1, and saveNames[0] holding the default
 * string from resetDefaults marks that no slot has been saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveManager {
    /**
     * Base store name; slot stores append their number, so slot 1 uses recordName followed by 1.
     */
    private static String recordName = "magic";

    /**
     * saveOrLoad sets entry 0 to recordName after a successful slot save and compares it with
     * string 14 of group 4 to tell whether a slot exists.
     */
    public static String[] saveNames = new String[1];


    /**
     * Loops run over the arrays' current lengths, including lengths set by loadGame.
     */
    public static void resetDefaults() {
        for (int i = 0; i < saveNames.length; i++) {
            saveNames[i] = GameResources.getString(4, 14);
        }

        for (int i = 0; i < GameCanvas.itemRestricted.length; i++) {
            GameCanvas.itemRestricted[i] = false;
        }

        for (int i = 0; i < GameCanvas.itemUnlocked.length; i++) {
            GameCanvas.itemUnlocked[i] = false;
        }

        for (int i = 0; i < GameCanvas.itemCounters.length; i++) {
            GameCanvas.itemCounters[i] = 0;
        }


        // Row 4 starts with its flag set, one counter in itemCounters[4] and one in
        // itemCounters[10], the spare slot MenuScreen reads as 6 + 4; itemCounters needs at least
        // 11 entries.
        GameCanvas.itemRestricted[4] = true;


        GameCanvas.itemCounters[4] = 1;
        GameCanvas.itemCounters[10] = 1;


        MessageCanvas.tally = 0;
    }


    private static boolean recordExists(String name) {
        int records = 0;

        try {
            // Opening without create throws for a missing store, leaving the count at 0, so the
            // result is true only for an existing store with at least one record.
            RecordStore store = RecordStore.openRecordStore(name, false);
            records = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (records == 0) {
            return false;
        }
        return true;
    }


    private static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            // Reads only record 1 and returns null on any failure, including a missing store.
            store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            closeQuietly(store);
            return null;
        }
    }


    private static boolean writeRecord(String name, byte[] data) {
        boolean success = false;
        RecordStore store = null;

        try {
            // Existence is checked before the create-mode open, which would make the store exist.
            // A new store gets the data through addRecord, whose first id is 1, where later writes
            // and readRecord look.
            boolean exists = recordExists(name);
            store = RecordStore.openRecordStore(name, true);

            if (!exists) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(store);
        }

        return success;
    }

    /** Closes a store left open by a failed read or write. */
    private static void closeQuietly(RecordStore store) {
        try {
            // store is null when the open failed; the resulting exception is swallowed as well.
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }


    public static boolean saveGame() {
        boolean success = false;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // Layout: sound flag, save name, three arrays each led by a one-byte length, then the
            // tally byte. The result is writeRecord's, or false when an exception comes first.
            dos.writeBoolean(GameResources.soundEnabled);
            dos.writeUTF(saveNames[0]);

            // loadGame reads each length back as a signed byte, so each array must stay at 127
            // entries or fewer.
            dos.writeByte(GameCanvas.itemRestricted.length);
            for (int i = 0; i < GameCanvas.itemRestricted.length; i++) {
                dos.writeBoolean(GameCanvas.itemRestricted[i]);
            }

            dos.writeByte(GameCanvas.itemUnlocked.length);
            for (int i = 0; i < GameCanvas.itemUnlocked.length; i++) {
                dos.writeBoolean(GameCanvas.itemUnlocked[i]);
            }

            dos.writeByte(GameCanvas.itemCounters.length);
            dos.write(GameCanvas.itemCounters);

            dos.writeByte(MessageCanvas.tally);

            return writeRecord(recordName, baos.toByteArray());
        } catch (Exception e) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dos = null;
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                baos = null;
            }
            System.gc();
        }
        return success;
    }


    public static boolean loadGame() {
        boolean success = false;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            byte[] data = readRecord(recordName);
            if (data == null) {
                return success;
            }

            bais = new ByteArrayInputStream(data, 0, data.length);
            dis = new DataInputStream(bais);

            // Fields are read in saveGame's order, and the three arrays are replaced by new ones
            // sized by the stored lengths. No record returns false with nothing changed; a failure
            // partway leaves earlier fields already replaced.
            GameResources.soundEnabled = dis.readBoolean();
            saveNames[0] = dis.readUTF();

            int length = dis.readByte();
            GameCanvas.itemRestricted = new boolean[length];
            for (int i = 0; i < length; i++) {
                GameCanvas.itemRestricted[i] = dis.readBoolean();
            }

            length = dis.readByte();
            GameCanvas.itemUnlocked = new boolean[length];
            for (int i = 0; i < length; i++) {
                GameCanvas.itemUnlocked[i] = dis.readBoolean();
            }

            length = dis.readByte();
            GameCanvas.itemCounters = new byte[length];
            dis.read(GameCanvas.itemCounters);

            MessageCanvas.tally = dis.readByte();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return success;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dis = null;
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bais = null;
            }
            System.gc();
        }
    }


    /**
     * Field order must match loadSlot. The length of scriptVars is one byte, so it must stay at 127
     * bytes or fewer.
     */
    public static boolean saveSlot(int index) {
        boolean success = false;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // loadSlot reads this first and loads the level before reading anything else.
            GameResources.writeArray(dos, GameScreen.packedState, 1);
            dos.writeByte(GameScreen.currentScreen);
            dos.writeByte(GameResources.currentSound);
            dos.writeByte(GameResources.soundLoops);
            dos.writeByte(GameResources.soundFormat);

            dos.writeByte(GameScreen.scriptVars.length);
            dos.write(GameScreen.scriptVars);

            dos.writeByte(ScriptRunner.currentStage);
            dos.writeByte(ScriptRunner.previousStage);
            dos.writeByte(ScriptRunner.chapterIndex);
            dos.writeByte(ScriptRunner.savedChapter);
            dos.writeByte(ScriptRunner.step);
            dos.writeByte(ScriptRunner.savedStep);

            // Reads the value of accessState field 0 without changing it; loadSlot writes it back
            // as its last step.
            dos.writeInt(GameScreen.accessState(0, 0, false));

            return writeRecord(recordName + index, baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return success;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dos = null;
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                baos = null;
            }
            System.gc();
        }
    }


    /**
     * stateFlag is set even when loading fails. The level is loaded before the rest of the record
     * is read, and if loadLevel fails, packedState has already been replaced.
     */
    public static boolean loadSlot(int index) {
        boolean success = false;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            GameScreen.stateFlag = true;

            byte[] data = readRecord(recordName + index);
            if (data == null) {
                return success;
            }

            bais = new ByteArrayInputStream(data, 0, data.length);
            dis = new DataInputStream(bais);

            GameScreen.packedState = (int[])GameResources.readArray(dis, 0, 1);
            GameScreen.stopped = false;
            GameScreen.waitingInput = true;
            GameScreen.stage = -1;


            // The level to load is taken from accessState(2, 0, false) right after packedState has
            // been replaced.
            if (!GameScreen.loadLevel(GameScreen.accessState(2, 0, false))) {
                return success;
            }

            GameScreen.currentScreen = dis.readByte();
            // With sound enabled, playSound(0, 0, 0) runs before the saved sound values are read;
            // the saved sound then plays whatever soundEnabled holds.
            if (GameResources.soundEnabled) {
                GameResources.playSound(0, 0, 0);
            }
            GameResources.currentSound = dis.readByte();
            GameResources.soundLoops = dis.readByte();
            GameResources.soundFormat = dis.readByte();
            GameResources.playSound(GameResources.currentSound, GameResources.soundLoops, GameResources.soundFormat);

            // A stored negative length throws NegativeArraySizeException, which the catch turns
            // into a false result.
            GameScreen.scriptVars = new byte[dis.readByte()];
            dis.read(GameScreen.scriptVars);

            byte stageIndex = dis.readByte();
            // currentStage is -1 while loadStage runs and takes the saved index only afterwards.
            ScriptRunner.currentStage = -1;
            ScriptRunner.loadStage(stageIndex);
            ScriptRunner.currentStage = stageIndex;
            ScriptRunner.previousStage = dis.readByte();

            ScriptRunner.chapterIndex = dis.readByte();
            ScriptRunner.savedChapter = dis.readByte();
            ScriptRunner.step = dis.readByte();
            // Play resumes at the step after the saved one: saved 4 gives 5.
            ScriptRunner.step = (byte)(ScriptRunner.step + 1);
            ScriptRunner.savedStep = dis.readByte();
            ScriptRunner.mode = 0;


            // The saved phase is written back only after the camera is centred and drawList is
            // rebuilt from objects in Vector order through addSortedObject.
            int savedPhase = dis.readInt();
            GameResources.centerCamera(0, 0, false, true);

            GameScreen.drawList.removeAllElements();

            for (int i = 0; i < GameScreen.objects.size(); i++) {
                GameResources.addSortedObject((Sprite)GameScreen.objects.elementAt(i));
            }


            GameScreen.accessState(0, savedPhase, true);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dis = null;
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bais = null;
            }
            System.gc();
        }

        return success;
    }


    /**
     * Returns 0 when the load confirm is declined, 1 on success, and 2 after a failure message; a
     * failed load outside game state 101 also returns 1, after releasing resources and stopping
     * the screen.
     */
    public static byte saveOrLoad(boolean save) {
        byte result = 0;

        if (save) {
            if (!saveSlot(1)) {
                TextDialog.showMessage(GameResources.getString(4, 5), 1, 1);
                result = 2;
            } else {
                TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 4, '\n', true), 1, 1);
                // Setting saveNames[0] and saving the settings record lets a later load see that a
                // slot exists.
                saveNames[0] = recordName;
                saveGame();
                result = 1;
            }
            GameScreen.dirtyFlags = 127;
            return result;
        }

        // saveNames[0] still holding the default string means no slot was saved, so loading is
        // refused with a message.
        if (saveNames[0].equals(GameResources.getString(4, 14))) {
            TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 10, '\n', true), 1, 1);
            result = 2;
        } else if (TextDialog.showConfirm(GameResources.getString(4, 8), 1, 1)) {
            // loadingSaveSlot is set only while the slot loads; the early return skips the reset.
            GameCanvas.loadingSaveSlot = true;
            if (!loadSlot(1)) {
                // Only in game state 101 is a failed load reported with a message and result 2.
                if (GameCanvas.gameState == 101) {
                    TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 2, '\n', true), 1, 1);
                    result = 2;
                } else {
                    GameResources.releaseSets();
                    GameResources.unloadMap(GameScreen.currentScreen);
                    GameScreen.stopped = true;
                    return 1;
                }
            } else {
                result = 1;
            }
            GameCanvas.loadingSaveSlot = false;
            GameScreen.dirtyFlags = 127;
        }
        return result;
    }
}
