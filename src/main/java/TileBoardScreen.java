import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen tile sequence driven by phase: update advances it one step per call and render draws
 * the arrays that phase animates. Value 3 has no constant and no case in update or render.
 */
public class TileBoardScreen extends GameScreen {

   private static final byte STATE_START_OPEN = 0;
   private static final byte STATE_INSTRUCTION = 1;
   private static final byte STATE_RANDOM_SET = 2;
   private static final byte STATE_PUZZLE_START = 4;
   private static final byte STATE_PUZZLE_BUILD = 5;
   private static final byte STATE_LOSS_HINT = 6;
   private static final byte STATE_WIN_DRAG = 7;
   private static final byte STATE_LOSS_DRAG = 8;
   private static final byte STATE_WIN_HINT = 9;
   private static final byte STATE_RETURN_EXCHANGE = 10;
   private static final byte STATE_LUCKY_EMERGE = 11;
   private static final byte STATE_LUCKY_DESTROY = 12;
   private static final byte STATE_RETURN_HINT = 13;
   private static final byte STATE_RETURN = 14;
   private static final byte STATE_RETURN_GET_HINT = 15;
   private static final byte STATE_RETURN_PASSIVE = 16;
   private static final byte STATE_RETURN_LUCKY_DESTROY = 17;

   /* 网格区域的上边界和下边界 */
   private static final short topMargin = (short)(GameCanvas.screenHeight >> 2);
   /**
    * Grid rows sit between topMargin and bottomMargin. For a 320-pixel-high screen that is 80 to
    * 213.
    */
   private static final short bottomMargin = (short)(GameCanvas.screenHeight * 2 / 3);

   public static byte phase = -1;     /* 游戏状态 */
   private static byte pressCount = 0;
   public static byte cursor = -1;     /* 光标坐标 */
   /**
    * The shift binds after the addition, so this is the midpoint (80 + 213) / 2 = 146 for a
    * 320-pixel-high screen.
    */
   private static short scrollY = (short)(topMargin + bottomMargin >> 1);
   private static byte[] order = new byte[5];       /* 顺序乱序表，每项取值0到2 */
   private static byte[] rotations = new byte[5];   /* 旋转乱序表，每项取值0到3 */
   public static short[] cellSize2 = new short[2];
   /**
    * cells holds the final layout and sprite ids. homeCells is the copy that moveCells animates
    * and several phases draw from.
    */
   public static short[][][] cells = new short[2][5][3]; /* 桌面网格，2行5列，每项表示X,Y坐标和精灵索引号 */
   private static short[][][] homeCells = new short[2][5][3];
   private static short[][][] rowCells = new short[1][5][3];
   private static short[][][] bottomCells = new short[1][4][3];

   private static String[] hintLines = null;

   public static void reset() {
      phase = -1;
      pressCount = 0;
      cursor = 0;
      scrollY = (short)(topMargin + bottomMargin >> 1);
      // Width and height of the menu sprite. Every draw subtracts half of each to centre a sprite
      // on its stored point.
      cellSize2 = GameResources.measureSprite(null, GameResources.menuSets, 0, 0, 0, 0);
      /* 初始化显示网格 */
      int cellWidth = GameCanvas.screenWidth / 5;
      // Example for 240x320: cellWidth 48 gives column centres 24, 72 ... 216, and cellHeight 66
      // gives row centres 113 and 179.
      int cellHeight = (bottomMargin - topMargin) / 2;
      for (int i = 0; i < cells.length; i++) {
         for (int j = 0; j < cells[i].length; j++) {
            cells[i][j][0] = (short)(j * cellWidth + (cellWidth / 2));
            cells[i][j][1] = (short)(topMargin + i * cellHeight + (cellHeight / 2));
            cells[i][j][2] = 52;
         }
      }
      // homeCells starts as an exact copy, so every animation starts from the grid positions.
      for (int i = 0; i < cells.length; i++) {
         for (int j = 0; j < cells[i].length; j++) {
            for (int k = 0; k < cells[i][j].length; k++) {
               homeCells[i][j][k] = cells[i][j][k];
            }
         }
      }
      // A single row of five tiles on the vertical midline, sharing the grid's column x positions.
      for (int i = 0; i < rowCells.length; i++) {
         for (int j = 0; j < rowCells[i].length; j++) {
            rowCells[i][j][0] = cells[i][j][0];
            rowCells[i][j][1] = (short)(topMargin + bottomMargin >> 1);
            rowCells[i][j][2] = 53;
         }
      }
      // The bottom row has four slots across the width, so only the first four order and rotation
      // entries are ever drawn.
      cellWidth = GameCanvas.screenWidth / 4;
      for (int i = 0; i < bottomCells.length; i++) {
         for (int j = 0; j < bottomCells[i].length; j++) {
            bottomCells[i][j][0] = (short)(j * cellWidth + (cellWidth / 2));
            bottomCells[i][j][1] = (short)(topMargin + bottomMargin >> 1);
            bottomCells[i][j][2] = 53;
         }
      }
      /* 随机分配 */
      order = buildOrder(order.length, 3);
      rotations = assignRotations(order);
      /* 寻找类型为34的精灵 */
      for (int i = 0; i < layerIds[1].length; i++) {
         short label = layerIds[1][i];
         int seqNo = GameResources.sequenceIds[label];
         // Bits 4 to 9 of the sequence id hold the type. 34 is 0x22, so ids 0x220 to 0x22F match.
         if ((seqNo >> 4 & 0x3f) == 34) {
            short[][] frames = GameResources.sequences[label];
            short[] sequenceId = new short[2];
            Sprite backDraw = new Sprite();
            backDraw.reset();
            // The two values screenToIso writes into sequenceId are the position passed to init.
            GameResources.screenToIso(GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, sequenceId, true);
            backDraw.init(sequenceId[0], sequenceId[1], frames, seqNo, 0, label);
            // Kept in state -1 until STATE_RANDOM_SET switches it to state 0. The break adds only
            // the first matching label.
            backDraw.setState(-1);
            objects.addElement(backDraw);
            dirtyFlags |= 3;
            break;
         }
      }
      hintLines = GameResources.wrapText(strings[17], GameCanvas.screenWidth - 32, false, 0, true);
      phase = STATE_START_OPEN;
   }

   /**
    * 打乱索引值明细表。
    * @param param 需要打乱的索引值明细表
    * @return 打乱后的副本
    */
   private static byte[] shuffle(byte[] param) {
      if (param == null) {
         return null;
      } else {
         byte[] xchg = new byte[param.length];
         for (int i = 0; i < xchg.length; i++) {
            xchg[i] = param[i];
         }
         int rand = 0;
         byte value = 0;
         for (int i = 0; i < xchg.length; i++) {
            rand = GameResources.nextRandom(xchg.length);
            if (i != rand) {
               value =  xchg[rand];
               xchg[rand] = xchg[i];
               xchg[i] = value;
            }
         }
         return xchg;
      }
   }

   /**
    * 以相同的交换顺序原地打乱一对索引值明细表。
    * @param param1 需要打乱的索引值明细表
    * @param param2 需要打乱的索引值明细表
    */
   private static void shufflePair(byte[] param1, byte[] param2) {
      if (param1 == null || param2 == null) {
         return;
      } else {
         int rand = 0;
         byte value = 0;
         for (int i = 0; i < param1.length; i++) {
            rand = GameResources.nextRandom(param1.length);
            if (i != rand) {
               value = param1[rand];
               param1[rand] = param1[i];
               param1[i] = value;
               value = param2[rand];
               param2[rand] = param2[i];
               param2[i] = value;
            }
         }
         return;
      }
   }

   /**
    * 建立索引值明细表。
    * @param amount 明细条目数
    * @param choices 每条能够填充的值范围
    * @return 建立好的索引值明细表
    */
   private static byte[] buildOrder(int amount, int choices) {
      if (amount * choices == 0) return null;
      byte[] param = new byte[choices];
      for (byte i = 0; i < choices; i++) {
         param[i] = i;
      }
      param = shuffle(param);
      byte[] table = new byte[amount];
      for (int i = 0; i < amount; i++) {
         table[i] = param[i % choices];
      }
      return table;
   }

   /**
    * 分配旋转角度明细表。
    * @param param 已分配好顺序的索引值明细表
    * @return 已分配好的旋转角度明细表
    */
   private static byte[] assignRotations(byte[] param) {
      if (param == null) return null;
      byte rotations[] = new byte[param.length];
      byte[][] pair = new byte[3][3];
      for (byte i = 0; i < param.length; i++) {
         pair[param[i]][pair[param[i]][2]] = i;
         pair[param[i]][2]++;
      }
      for (int i = 0; i < pair.length; i++) {
         switch (pair[i][2]) {
         case 1: // 只有一项，随机方向
            rotations[pair[i][0]] = (byte)(GameResources.nextRandom(4));
            break;
         // Example: a random 3 for the first entry gives (3 + 1) % 4 = 0 for the second.
         case 2: // 有两项，第二项为第一项的方向加1
            rotations[pair[i][0]] = (byte)(GameResources.nextRandom(4));
            rotations[pair[i][1]] = (byte)((rotations[pair[i][0]] + 1) % 4);
            break;
         default:
            break;
         }
      }
      return rotations;
   }

   /**
    * 将targetLine中的每个图标朝目标位置移动一步。
    * @param targetPos 用来计算步长的各图标位置
    * @param centerX 中心X坐标
    * @param centerY 中心Y坐标
    * @param targetLine 要移动的图标位置
    * @param movePercent 移动的分割数（相当于移动速度）
    * @param isFixed true表示移向中心点，false表示移向targetPos中的对应位置
    * @return true表示已移到位
    */
   private static boolean moveCells(short[][][] targetPos, int centerX, int centerY, short[][][] targetLine, int movePercent, boolean isFixed) {
      boolean isReached = true;
      if (targetPos == null || targetLine == null) {
         return isReached;
      } else {
         for (int i = 0; i < targetPos.length; i++) {
            for (int j = 0; j < targetPos[i].length; j++) {
               int destX = 0;
               int destY = 0;
               // The step comes from each tile's distance to the centre, not from the moving
               // point, so both gathering and spreading take about movePercent calls. Example: x
               // 24, centre 120, movePercent 10 gives a step of 9. The step is at least 1.
               int diffX = Math.abs((targetPos[i][j][0] - centerX) / movePercent);
               if (diffX == 0) diffX = 1;
               int diffY = Math.abs((targetPos[i][j][1] - centerY) / movePercent);
               if (diffY == 0) diffY = 1;
               if (isFixed) {
                  destX = centerX;
                  destY = centerY;
               } else {
                  destX = targetPos[i][j][0];
                  destY = targetPos[i][j][1];
               }
               // 检查X坐标是否已经到位
               if (targetLine[i][j][0] + diffX < destX) {
                  targetLine[i][j][0] += diffX;
                  isReached = false;
               } else if (targetLine[i][j][0] - diffX > destX) {
                  targetLine[i][j][0] -= diffX;
                  isReached = false;
               }
               // 检查Y坐标是否已经到位
               if (targetLine[i][j][1] + diffY < destY) {
                  targetLine[i][j][1] += diffY;
                  isReached = false;
               } else if (targetLine[i][j][1] - diffY > destY) {
                  targetLine[i][j][1] -= diffY;
                  isReached = false;
               }
            }
         }
         return isReached;
      }
   }

   /**
    * Always returns true. KEY_NUM5 and -5 both act as confirm.
    */
   public static boolean update(int key) {
      switch (phase) {
      case STATE_START_OPEN:
         if (TextDialog.showConfirm(strings[5], 0, 1)) {
            phase++;
         }
         break;
      case STATE_INSTRUCTION:
         if (key == Canvas.KEY_NUM5 || key == -5) {
            phase = STATE_RANDOM_SET;
            GameCanvas.resetKeyState();
         } else if (key == Canvas.KEY_NUM0) {
            phase = STATE_LOSS_HINT;
            GameCanvas.resetKeyState();
         }
         break;
      case STATE_RANDOM_SET:
         // Gathers the homeCells copy into the screen centre, then starts the type-34 sprite that
         // reset added in state -1.
         if (moveCells(cells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, homeCells, 10, true)) {
            for (int i = 0; i < objects.size(); i++) {
               Sprite sprite = (Sprite)objects.elementAt(i);
               if (sprite.frames != null && sprite.state[4] == 34) {
                  sprite.setState(0);
                  break;
               }
            }
            phase++;
         }
         break;
      case STATE_PUZZLE_START:
         if (moveCells(cells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, homeCells, 10, false)) {
            phase++;
         }
         break;
      case STATE_PUZZLE_BUILD:
         if (key == Canvas.KEY_NUM5 || key == -5) {
            phase = STATE_RANDOM_SET;
            GameCanvas.resetKeyState();
         } else if (key == Canvas.KEY_NUM0) {
            phase = STATE_LOSS_HINT;
            GameCanvas.resetKeyState();
         }
         break;
      case STATE_LOSS_HINT:
         if (TextDialog.showConfirm(strings[6], 0, 1)) {
            phase++;
         }
         break;
      case STATE_WIN_DRAG:
         // Both branches return, so control never falls into the next case.
         switch (key) {
            case Canvas.KEY_NUM5:
            case -5:
               // cursor runs 0 to 9: cursor / 5 is the row and cursor % 5 the column. pressCount
               // tracks how many tiles are marked 53, and the phase advances once five are marked.
               switch (cells[cursor / 5][cursor % 5][2]) {
                  case 52:
                     cells[cursor / 5][cursor % 5][2] = 53;
                     pressCount++;
                     break;
                  case 53:
                     cells[cursor / 5][cursor % 5][2] = 52;
                     pressCount--;
                     break;
                  default:
                     break;
               }
               if (pressCount >= 5) {
                  phase++;
               }
               GameCanvas.resetKeyState();
               return true;
            default:
               cursor = (byte)GameResources.moveGrid(cursor, 5, 2 , key, true);
               return true;
         }
      case STATE_LOSS_DRAG:
         if (moveCells(cells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, homeCells, 10, true)) {
            phase++;
         }
         break;
      case STATE_WIN_HINT:
         // rowCells supplies the targets and homeCells is moved. homeCells has two rows, so the
         // one-row rowCells fits.
         if (moveCells(rowCells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, homeCells, 10, false)) {
            phase++;
         }
         break;
      case STATE_RETURN_EXCHANGE:
         if (TextDialog.showConfirm(strings[7], 0, 1)) {
            phase++;
         }
         break;
      case STATE_LUCKY_EMERGE:
         if (key == Canvas.KEY_NUM5 || key == -5) {
            phase++;
            GameCanvas.resetKeyState();
         }
         break;
      case STATE_LUCKY_DESTROY:
         if (moveCells(rowCells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, homeCells, 10, true)) {
            phase++;
         }
         break;
      case STATE_RETURN_HINT:
         // Scrolls up 6 pixels per call until the sprite is fully above the top edge. With scrollY
         // 146 and a sprite height of 40, the loop stops at scrollY -22 after 28 calls.
         if (scrollY + cellSize2[1] / 2 > 0) {
            scrollY -= 6;
         } else {
            phase++;
         }
         break;
      case STATE_RETURN:
         if (moveCells(bottomCells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, homeCells, 10, false)) {
            phase++;
         }
         break;
      case STATE_RETURN_GET_HINT:
         if (TextDialog.showConfirm(strings[8], 0, 1)) {
            // Turns every tile half a turn (3 becomes 1), then shuffles order and rotations
            // together so each tile keeps its rotation.
            for(int i = 0; i < rotations.length; i++) {
               rotations[i] = (byte)((rotations[i] + 2) % 4);
            }
            shufflePair(order, rotations);
            phase++;
         }
         break;
      case STATE_RETURN_PASSIVE:
         if (key == Canvas.KEY_NUM5 || key == -5) {
            if (waitingInput) {
               ScriptRunner.enterStage(ScriptRunner.param, (short)ScriptRunner.param2);
               ScriptRunner.step++;
               ScriptRunner.mode = 0;
               stage = -1;
            } else {
               if (GameCanvas.itemAcquired) {
                  if (TextDialog.showConfirm(strings[16], 1, 1)) {
                     phase++;
                  }
               } else {
                  if (TextDialog.showConfirm(strings[15], 1, 1)) {
                     phase++;
                  }
               }
            }
            GameCanvas.resetKeyState();
         }
         break;
      case STATE_RETURN_LUCKY_DESTROY:
         // Clearing itemAcquired makes this confirm take effect only once.
         if (GameCanvas.itemAcquired && (key == Canvas.KEY_NUM5 || key == -5)) {
            timer = -7;
            GameCanvas.itemAcquired = false;
            GameCanvas.resetKeyState();
         }
         break;
      default:
         break;
      }
      return true;
   }

   public static void render(javax.microedition.lcdui.Graphics g) {
      switch (phase) {
      case STATE_START_OPEN:
      case STATE_INSTRUCTION:
      case STATE_PUZZLE_BUILD:
         for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.menuSets,
                  cells[i][j][0] - cellSize2[0] / 2,
                  cells[i][j][1] - cellSize2[1] / 2,
                  0, cells[i][j][2], null);
            }
         }
         break;
      case STATE_RANDOM_SET:
      case STATE_PUZZLE_START:
         for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.menuSets,
                  homeCells[i][j][0] - cellSize2[0] / 2,
                  homeCells[i][j][1] - cellSize2[1] / 2,
                  0, cells[i][j][2], null);
            }
         }
         break;
      case STATE_LOSS_HINT:
      case STATE_WIN_DRAG:
         for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.menuSets,
                  cells[i][j][0] - cellSize2[0] / 2,
                  cells[i][j][1] - cellSize2[1] / 2,
                  0, cells[i][j][2], null);
            }
         }
         // The cursor overlay is drawn at the cell centre, not offset by half its size. Its frame
         // argument advances once every four calls.
         GameResources.drawSpriteFromSet(g, GameResources.gridSets,
            cells[cursor / 5][cursor % 5][0],
            cells[cursor / 5][cursor % 5][1],
            GameCanvas.frameCounter / 4, -1, null);
         break;
      case STATE_LOSS_DRAG:
         for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
               // Only tiles marked 53 are drawn while they gather into the centre.
               if (cells[i][j][2] == 53) {
                  GameResources.drawSpriteFromSet(g, GameResources.menuSets,
                     homeCells[i][j][0] - cellSize2[0] / 2,
                     homeCells[i][j][1] - cellSize2[1] / 2,
                     0, cells[i][j][2], null);
               }
            }
         }
         break;
      case STATE_WIN_HINT:
      case STATE_LUCKY_DESTROY:
         for (int i = 0; i < rowCells.length; i++) {
            for (int j = 0; j < rowCells[i].length; j++) {
               if (rowCells[i][j][2] == 53) {
                  GameResources.drawSpriteFromSet(g, GameResources.menuSets,
                     homeCells[i][j][0] - cellSize2[0] / 2,
                     homeCells[i][j][1] - cellSize2[1] / 2,
                     0, rowCells[i][j][2], null);
               }
            }
         }
         break;
      case STATE_RETURN_EXCHANGE:
      case STATE_LUCKY_EMERGE:
         for (int i = 0; i < rowCells.length; i++) {
            for (int j = 0; j < rowCells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.menuSets,
                  rowCells[i][j][0] - cellSize2[0] / 2,
                  rowCells[i][j][1] - cellSize2[1] / 2,
                  0, order[j] + 10 + 13 * rotations[j], null);
            }
         }
         break;
      case STATE_RETURN_HINT:
         GameResources.drawSpriteFromSet(g, GameResources.menuSets,
            GameCanvas.screenWidth - cellSize2[0] >> 1,
            scrollY - cellSize2[1] / 2,
            0, 53, null);
         GameResources.drawSpriteFromSet(g, GameResources.menuSets,
            GameCanvas.screenWidth - cellSize2[0] >> 1,
            topMargin + bottomMargin - cellSize2[1] >> 1,
            0, 53, null);
         break;
      case STATE_RETURN:
         for (int i = 0; i < bottomCells.length; i++) {
            for (int j = 0; j < bottomCells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.menuSets,
                  homeCells[i][j][0] - cellSize2[0] / 2,
                  homeCells[i][j][1] - cellSize2[1] / 2,
                  0, bottomCells[i][j][2], null);
            }
         }
         break;
      case STATE_RETURN_GET_HINT:
         for (int i = 0; i < bottomCells.length; i++) {
            for (int j = 0; j < bottomCells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.menuSets,
                  bottomCells[i][j][0] - cellSize2[0] / 2,
                  bottomCells[i][j][1] - cellSize2[1] / 2,
                  0, bottomCells[i][j][2], null);
            }
         }
         break;
      case STATE_RETURN_PASSIVE:
      case STATE_RETURN_LUCKY_DESTROY:
         for (int i = 0; i < bottomCells.length; i++) {
            for (int j = 0; j < bottomCells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.menuSets,
                  bottomCells[i][j][0] - cellSize2[0] / 2,
                  bottomCells[i][j][1] - cellSize2[1] / 2,
                  0, order[j] + 10 + 13 * rotations[j], null);
            }
         }
         break;
      default:
         break;
      }
      // Hint text is shown only for phases 1 to 5, one line per font height starting one line
      // below bottomMargin, in white (0xFFFFFF).
      if (hintLines != null && phase >= STATE_INSTRUCTION && phase <= STATE_PUZZLE_BUILD) {
         for (int i = 0; i < hintLines.length; i++) {
            GameResources.drawShadowText(hintLines[i],
               GameCanvas.screenWidth - GameResources.font.stringWidth(hintLines[i]) >> 1,
               bottomMargin + GameResources.fontHeight * (1 + i),
               g, 16777215, 0);
         }
      }
   }

}
