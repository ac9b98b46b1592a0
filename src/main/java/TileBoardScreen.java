/*
 * Plays a staged card animation on a 2 by 5 grid, stepping phase forward from update while render
 * draws what each phase shows. reset must run first: it lays out the grid, row and bottom slot
 * positions, builds random order and suit tables, adds the type-34 sprite and sets phase to 0.
 * update moves phases on key codes, on confirm dialogs returning true, and on moveCells reporting
 * that the tiles in movingCells have arrived. cells holds fixed positions plus the sprite ids 52
 * and 53 toggled by marking, while order and suits pick the face sprite of each row slot. All
 * state is static and shared by both methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TileBoardScreen extends GameScreen {

   /**
    * Many steps use phase++, so these values must stay in this order.
    */
   private static final byte STATE_START_OPEN = 0;
   private static final byte STATE_INSTRUCTION = 1;
   private static final byte STATE_GATHER = 2;
   private static final byte STATE_SPREAD = 4;
   private static final byte STATE_SPREAD_WAIT = 5;
   private static final byte STATE_MARK_HINT = 6;
   private static final byte STATE_MARKING = 7;
   private static final byte STATE_GATHER_MARKED = 8;
   private static final byte STATE_FORM_ROW = 9;
   private static final byte STATE_ROW_HINT = 10;
   private static final byte STATE_ROW_SHOWN = 11;
   private static final byte STATE_GATHER_ROW = 12;
   private static final byte STATE_REMOVE_CARD = 13;
   private static final byte STATE_DEAL_FOUR = 14;
   private static final byte STATE_TURN_HINT = 15;
   private static final byte STATE_TURNED = 16;
   private static final byte STATE_END = 17;

   /* 网格区域的上边界和下边界 */
   private static final short topMargin = (short)(GameCanvas.screenHeight >> 2);
   /**
    * Both margins are computed once when the class initializes, so GameCanvas.screenHeight must
    * already be set. With a height of 320: top 80, bottom 213, centre line (80 + 213) >> 1 = 146.
    */
   private static final short bottomMargin = (short)(GameCanvas.screenHeight * 2 / 3);

   /**
    * -1 until reset has built every table; reset sets STATE_START_OPEN as its last step.
    */
   public static byte phase = -1;     /* 游戏状态 */
   /**
    * Cells currently holding 53 during STATE_MARKING.
    */
   private static byte markedCount = 0;
   public static byte cursor = -1;     /* 光标所在格子序号 0-9 */
   /**
    * Y centre of the card that rises off the screen in STATE_REMOVE_CARD; it starts on the centre
    * line.
    */
   private static short scrollY = (short)(topMargin + bottomMargin >> 1);
   private static byte[] order = new byte[5];       /* 顺序乱序表，每项取值0到2 */
   private static byte[] suits = new byte[5];   /* 花色表，每项取值0到3 */
   public static short[] cardSize = new short[2];
   /**
    * cells holds the final layout and sprite ids. movingCells is the copy that moveCells animates
    * and several phases draw from.
    */
   public static short[][][] cells = new short[2][5][3]; /* 桌面网格，2行5列，每项表示X,Y坐标和精灵索引号 */
   private static short[][][] movingCells = new short[2][5][3];
   /**
    * One row of five slots on the centre line, all holding 53; STATE_FORM_ROW spreads tiles to
    * them and the row phases draw faces there.
    */
   private static short[][][] rowCells = new short[1][5][3];
   /**
    * Four slots across the full width on the centre line, targets of STATE_DEAL_FOUR.
    */
   private static short[][][] bottomCells = new short[1][4][3];

   /**
    * Text from strings[17], wrapped in reset to the screen width less 32.
    */
   private static String[] hintLines = null;

   public static void reset() {
      phase = -1;
      markedCount = 0;
      cursor = 0;
      scrollY = (short)(topMargin + bottomMargin >> 1);
      // Width and height of the card sprite. Every draw subtracts half of each to centre a sprite
      // on its stored point.
      cardSize = GameResources.measureSprite(null, GameResources.cardSet, 0, 0, 0, 0);
      /* 初始化显示网格 */
      int cellWidth = GameCanvas.screenWidth / 5;
      int cellHeight = (bottomMargin - topMargin) / 2;
      // On a 240 by 320 screen cells are 48 wide and 66 high, so columns centre at 24, 72, 120,
      // 168 and 216 and rows at 113 and 179. Every cell starts at 52, which also clears earlier
      // marks.
      for (int i = 0; i < cells.length; i++) {
         for (int j = 0; j < cells[i].length; j++) {
            cells[i][j][0] = (short)(j * cellWidth + (cellWidth / 2));
            cells[i][j][1] = (short)(topMargin + i * cellHeight + (cellHeight / 2));
            cells[i][j][2] = 52;
         }
      }
      // movingCells starts as an exact copy, so every animation starts from the grid positions.
      for (int i = 0; i < cells.length; i++) {
         for (int j = 0; j < cells[i].length; j++) {
            for (int k = 0; k < cells[i][j].length; k++) {
               movingCells[i][j][k] = cells[i][j][k];
            }
         }
      }
      // Row slots reuse the grid's column X values but sit on the centre line.
      for (int i = 0; i < rowCells.length; i++) {
         for (int j = 0; j < rowCells[i].length; j++) {
            rowCells[i][j][0] = cells[i][j][0];
            rowCells[i][j][1] = (short)(topMargin + bottomMargin >> 1);
            rowCells[i][j][2] = 53;
         }
      }
      // The bottom row has four slots across the width, so only the first four order and suit
      // entries are ever drawn.
      cellWidth = GameCanvas.screenWidth / 4;
      // With a width of 240 the four slots centre at 30, 90, 150 and 210.
      for (int i = 0; i < bottomCells.length; i++) {
         for (int j = 0; j < bottomCells[i].length; j++) {
            bottomCells[i][j][0] = (short)(j * cellWidth + (cellWidth / 2));
            bottomCells[i][j][1] = (short)(topMargin + bottomMargin >> 1);
            bottomCells[i][j][2] = 53;
         }
      }
      /* 随机分配 */
      order = buildOrder(order.length, 3);
      suits = assignSuits(order);
      /* 寻找类型为34的精灵 */
      for (int i = 0; i < layerIds[1].length; i++) {
         short seqIdx = layerIds[1][i];
         int flags = GameResources.sequenceIds[seqIdx];
         // Bits 4 to 9 of the flags hold the type: flags 0x220 give 0x22, which is 34.
         if ((flags >> 4 & 0x3f) == 34) {
            short[][] frames = GameResources.sequences[seqIdx];
            short[] isoPos = new short[2];
            Sprite sprite = new Sprite();
            sprite.reset();
            // The two values screenToIso writes into isoPos are the position passed to init.
            GameResources.screenToIso(GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, isoPos, true);
            sprite.init(isoPos[0], isoPos[1], frames, flags, 0, seqIdx);
            // Kept in state -1 until STATE_GATHER switches it to state 0. The break adds only
            // the first matching sequence.
            sprite.setState(-1);
            objects.addElement(sprite);
            dirtyFlags |= 3;
            break;
         }
      }
      // Phase is set last, so update and render see nothing before all tables exist.
      hintLines = GameResources.wrapText(strings[17], GameCanvas.screenWidth - 32, false, 0, true);
      phase = STATE_START_OPEN;
   }

   /**
    * 打乱索引值明细表。
    * @param source 需要打乱的索引值明细表
    * @return 打乱后的副本
    */
   private static byte[] shuffle(byte[] source) {
      if (source == null) {
         return null;
      } else {
         // Copies first, so source stays as it was.
         byte[] shuffled = new byte[source.length];
         for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = source[i];
         }
         int rand = 0;
         byte value = 0;
         // Each position swaps with the index nextRandom(length) returns; a pick equal to i leaves
         // it alone.
         for (int i = 0; i < shuffled.length; i++) {
            rand = GameResources.nextRandom(shuffled.length);
            if (i != rand) {
               value =  shuffled[rand];
               shuffled[rand] = shuffled[i];
               shuffled[i] = value;
            }
         }
         return shuffled;
      }
   }

   /**
    * 以相同的交换顺序原地打乱一对索引值明细表。
    * @param first 需要打乱的索引值明细表
    * @param second 需要打乱的索引值明细表
    */
   private static void shufflePair(byte[] first, byte[] second) {
      if (first == null || second == null) {
         return;
      } else {
         int rand = 0;
         byte value = 0;
         // In place, with the same swap applied to both arrays at each step, so entries that
         // shared an index still share one afterwards.
         for (int i = 0; i < first.length; i++) {
            rand = GameResources.nextRandom(first.length);
            if (i != rand) {
               value = first[rand];
               first[rand] = first[i];
               first[i] = value;
               value = second[rand];
               second[rand] = second[i];
               second[i] = value;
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
      byte[] values = new byte[choices];
      // The counter is a byte, so choices must stay below 128.
      for (byte i = 0; i < choices; i++) {
         values[i] = i;
      }
      values = shuffle(values);
      byte[] table = new byte[amount];
      // Values repeat in their shuffled order: amount 5, choices 3 and a shuffle of [2, 0, 1] give
      // [2, 0, 1, 2, 0], so two values appear twice and one once.
      for (int i = 0; i < amount; i++) {
         table[i] = values[i % choices];
      }
      return table;
   }

   /**
    * 分配花色明细表。
    * @param order 已分配好顺序的索引值明细表
    * @return 已分配好的花色明细表
    */
   private static byte[] assignSuits(byte[] order) {
      if (order == null) return null;
      byte suits[] = new byte[order.length];
      // Per order value, slots 0 and 1 hold the indexes carrying it and slot 2 counts them, so
      // each value must lie in 0 to 2 and occur at most twice, as buildOrder(5, 3) gives.
      byte[][] groups = new byte[3][3];
      for (byte i = 0; i < order.length; i++) {
         groups[order[i]][groups[order[i]][2]] = i;
         groups[order[i]][2]++;
      }
      // Example: order [2, 0, 1, 2, 0] groups value 0 at indexes 1 and 4, value 1 at 2, and value
      // 2 at 0 and 3. Index 2 gets a random suit; a pair whose first suit is 3 gives its second (3
      // + 1) % 4 = 0, so pair members never share a suit. Groups with no entries are skipped.
      for (int i = 0; i < groups.length; i++) {
         switch (groups[i][2]) {
         case 1: // 只有一项，随机花色
            suits[groups[i][0]] = (byte)(GameResources.nextRandom(4));
            break;
         case 2: // 有两项，第二项为第一项的花色加1
            suits[groups[i][0]] = (byte)(GameResources.nextRandom(4));
            suits[groups[i][1]] = (byte)((suits[groups[i][0]] + 1) % 4);
            break;
         default:
            break;
         }
      }
      return suits;
   }

   /**
    * 将targetLine中的每个图标朝目标位置移动一步。
    * @param targetPos 用来计算步长的各图标位置
    * @param centerX 中心X坐标
    * @param centerY 中心Y坐标
    * @param moving 要移动的图标位置
    * @param divisor 移动的分割数（相当于移动速度）
    * @param toCentre true表示移向中心点，false表示移向targetPos中的对应位置
    * @return true表示已移到位
    */
   private static boolean moveCells(short[][][] targetPos, int centerX, int centerY, short[][][] moving, int divisor, boolean toCentre) {
      // Any coordinate that still moves clears this, so true means nothing moved this call; a null
      // table counts as arrived.
      boolean isReached = true;
      if (targetPos == null || moving == null) {
         return isReached;
      } else {
         // Loops over the shape of targetPos, so only that many rows and columns of moving change:
         // the row and bottom phases move only row 0, and STATE_DEAL_FOUR only its first four
         // tiles.
         for (int i = 0; i < targetPos.length; i++) {
            for (int j = 0; j < targetPos[i].length; j++) {
               int destX = 0;
               int destY = 0;
               // The step comes from each tile's distance to the centre, not from the moving
               // point, so both gathering and spreading take about divisor calls. Example: x
               // 24, centre 120, divisor 10 gives a step of 9. The step is at least 1.
               int diffX = Math.abs((targetPos[i][j][0] - centerX) / divisor);
               if (diffX == 0) diffX = 1;
               int diffY = Math.abs((targetPos[i][j][1] - centerY) / divisor);
               if (diffY == 0) diffY = 1;
               if (toCentre) {
                  destX = centerX;
                  destY = centerY;
               } else {
                  destX = targetPos[i][j][0];
                  destY = targetPos[i][j][1];
               }
               // 检查X坐标是否已经到位
               if (moving[i][j][0] + diffX < destX) {
                  moving[i][j][0] += diffX;
                  isReached = false;
               } else if (moving[i][j][0] - diffX > destX) {
                  moving[i][j][0] -= diffX;
                  isReached = false;
               }
               // 检查Y坐标是否已经到位
               if (moving[i][j][1] + diffY < destY) {
                  moving[i][j][1] += diffY;
                  isReached = false;
               } else if (moving[i][j][1] - diffY > destY) {
                  moving[i][j][1] -= diffY;
                  isReached = false;
               }
            }
         }
         return isReached;
      }
   }

   /**
    * Takes the current key code and returns true on every path. KEY_NUM5 and -5 confirm
    * throughout, and KEY_NUM0 skips ahead to marking.
    */
   public static boolean update(int key) {
      switch (phase) {
      case STATE_START_OPEN:
         // Until showConfirm returns true, the same phase runs again on the next update; the other
         // dialog phases work the same way.
         if (TextDialog.showConfirm(strings[5], 0, 1)) {
            phase++;
         }
         break;
      case STATE_INSTRUCTION:
         if (key == Canvas.KEY_NUM5 || key == -5) {
            phase = STATE_GATHER;
            // resetKeyState follows each key that changes phase, so the next phase does not take
            // the same press again.
            GameCanvas.resetKeyState();
         } else if (key == Canvas.KEY_NUM0) {
            phase = STATE_MARK_HINT;
            GameCanvas.resetKeyState();
         }
         break;
      case STATE_GATHER:
         // Gathers the movingCells copy into the screen centre, then starts the type-34 sprite that
         // reset added in state -1.
         if (moveCells(cells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, movingCells, 10, true)) {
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
      case STATE_SPREAD:
         // Spreads movingCells back out to the grid positions stored in cells.
         if (moveCells(cells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, movingCells, 10, false)) {
            phase++;
         }
         break;
      case STATE_SPREAD_WAIT:
         // From here the player can run the gather and spread again or go on to marking.
         if (key == Canvas.KEY_NUM5 || key == -5) {
            phase = STATE_GATHER;
            GameCanvas.resetKeyState();
         } else if (key == Canvas.KEY_NUM0) {
            phase = STATE_MARK_HINT;
            GameCanvas.resetKeyState();
         }
         break;
      case STATE_MARK_HINT:
         if (TextDialog.showConfirm(strings[6], 0, 1)) {
            phase++;
         }
         break;
      case STATE_MARKING:
         // Any other key goes to moveGrid, whose result becomes the cursor over 5 columns and 2
         // rows.
         switch (key) {
            case Canvas.KEY_NUM5:
            case -5:
               // cursor runs 0 to 9: cursor / 5 is the row and cursor % 5 the column. markedCount
               // tracks how many tiles are marked 53, and the phase advances once five are marked.
               switch (cells[cursor / 5][cursor % 5][2]) {
                  case 52:
                     cells[cursor / 5][cursor % 5][2] = 53;
                     markedCount++;
                     break;
                  case 53:
                     cells[cursor / 5][cursor % 5][2] = 52;
                     markedCount--;
                     break;
                  default:
                     break;
               }
               // The phase moves on as soon as the fifth tile is marked, so the count never goes
               // above 5.
               if (markedCount >= 5) {
                  phase++;
               }
               GameCanvas.resetKeyState();
               return true;
            default:
               cursor = (byte)GameResources.moveGrid(cursor, 5, 2 , key, true);
               return true;
         }
      case STATE_GATHER_MARKED:
         // Gathers every movingCells tile to the centre again, while render draws only the marked
         // ones.
         if (moveCells(cells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, movingCells, 10, true)) {
            phase++;
         }
         break;
      case STATE_FORM_ROW:
         // rowCells supplies the targets and movingCells is moved. movingCells has two rows, so the
         // one-row rowCells fits.
         if (moveCells(rowCells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, movingCells, 10, false)) {
            phase++;
         }
         break;
      case STATE_ROW_HINT:
         if (TextDialog.showConfirm(strings[7], 0, 1)) {
            phase++;
         }
         break;
      // Waits for a confirm while the five faces stay on screen.
      case STATE_ROW_SHOWN:
         if (key == Canvas.KEY_NUM5 || key == -5) {
            phase++;
            GameCanvas.resetKeyState();
         }
         break;
      case STATE_GATHER_ROW:
         // Pulls the row back to the centre before one card leaves.
         if (moveCells(rowCells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, movingCells, 10, true)) {
            phase++;
         }
         break;
      case STATE_REMOVE_CARD:
         // Raises the card 6 px per update until its bottom edge reaches the top: with cardSize[1]
         // 40 and a start of 146, the check fails at -22, after 28 steps.
         if (scrollY + cardSize[1] / 2 > 0) {
            scrollY -= 6;
         } else {
            phase++;
         }
         break;
      case STATE_DEAL_FOUR:
         // Deals row 0 tiles 0 to 3 of movingCells from wherever the gather left them out to the
         // four bottom slots.
         if (moveCells(bottomCells, GameCanvas.screenWidth >> 1, topMargin + bottomMargin >> 1, movingCells, 10, false)) {
            phase++;
         }
         break;
      case STATE_TURN_HINT:
         if (TextDialog.showConfirm(strings[8], 0, 1)) {
            // Moves every suit on by two (3 becomes 1), then shuffles order and suits
            // together so each tile keeps its suit.
            for(int i = 0; i < suits.length; i++) {
               suits[i] = (byte)((suits[i] + 2) % 4);
            }
            shufflePair(order, suits);
            phase++;
         }
         break;
      case STATE_TURNED:
         if (key == Canvas.KEY_NUM5 || key == -5) {
            // With waitingInput set it re-enters the saved stage and chapter, advances the script
            // step and sets stage to -1; otherwise a closing confirm, chosen by
            // startedFromTrickList, leads to STATE_END.
            if (waitingInput) {
               ScriptRunner.enterStage(ScriptRunner.returnStage, ScriptRunner.returnChapter);
               ScriptRunner.step++;
               ScriptRunner.mode = 0;
               stage = -1;
            } else {
               if (GameCanvas.startedFromTrickList) {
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
      case STATE_END:
         // Clearing startedFromTrickList makes this confirm take effect only once.
         if (GameCanvas.startedFromTrickList && (key == Canvas.KEY_NUM5 || key == -5)) {
            pendingKey = -7;
            GameCanvas.startedFromTrickList = false;
            GameCanvas.resetKeyState();
         }
         break;
      default:
         break;
      }
      return true;
   }

   /**
    * Draws only what the current phase shows; cards are centred on their stored points by
    * subtracting half of cardSize, with exceptions noted below.
    */
   public static void render(javax.microedition.lcdui.Graphics g) {
      switch (phase) {
      case STATE_START_OPEN:
      case STATE_INSTRUCTION:
      case STATE_SPREAD_WAIT:
         for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.cardSet,
                  cells[i][j][0] - cardSize[0] / 2,
                  cells[i][j][1] - cardSize[1] / 2,
                  0, cells[i][j][2], null);
            }
         }
         break;
      case STATE_GATHER:
      case STATE_SPREAD:
         // Positions come from movingCells while the sprite ids stay those in cells.
         for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.cardSet,
                  movingCells[i][j][0] - cardSize[0] / 2,
                  movingCells[i][j][1] - cardSize[1] / 2,
                  0, cells[i][j][2], null);
            }
         }
         break;
      case STATE_MARK_HINT:
      case STATE_MARKING:
         for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.cardSet,
                  cells[i][j][0] - cardSize[0] / 2,
                  cells[i][j][1] - cardSize[1] / 2,
                  0, cells[i][j][2], null);
            }
         }
         // The cursor sprite is placed at the cell centre without the half-size offset;
         // frameCounter / 4 picks a frame that changes every four frames.
         GameResources.drawSpriteFromSet(g, GameResources.gridSets,
            cells[cursor / 5][cursor % 5][0],
            cells[cursor / 5][cursor % 5][1],
            GameCanvas.frameCounter / 4, -1, null);
         break;
      case STATE_GATHER_MARKED:
         for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
               // Only tiles marked 53 are drawn while they gather.
               if (cells[i][j][2] == 53) {
                  GameResources.drawSpriteFromSet(g, GameResources.cardSet,
                     movingCells[i][j][0] - cardSize[0] / 2,
                     movingCells[i][j][1] - cardSize[1] / 2,
                     0, cells[i][j][2], null);
               }
            }
         }
         break;
      case STATE_FORM_ROW:
      case STATE_GATHER_ROW:
         for (int i = 0; i < rowCells.length; i++) {
            for (int j = 0; j < rowCells[i].length; j++) {
               // Every rowCells slot holds 53 from reset, so all five row tiles are drawn.
               if (rowCells[i][j][2] == 53) {
                  GameResources.drawSpriteFromSet(g, GameResources.cardSet,
                     movingCells[i][j][0] - cardSize[0] / 2,
                     movingCells[i][j][1] - cardSize[1] / 2,
                     0, rowCells[i][j][2], null);
               }
            }
         }
         break;
      case STATE_ROW_HINT:
      case STATE_ROW_SHOWN:
         for (int i = 0; i < rowCells.length; i++) {
            for (int j = 0; j < rowCells[i].length; j++) {
               // The face sprite id is order + 10 + 13 * suit; with order 0 to 2 and suit 0 to 3
               // it runs from 10 (order 0, suit 0) to 51 (order 2, suit 3).
               GameResources.drawSpriteFromSet(g, GameResources.cardSet,
                  rowCells[i][j][0] - cardSize[0] / 2,
                  rowCells[i][j][1] - cardSize[1] / 2,
                  0, order[j] + 10 + 13 * suits[j], null);
            }
         }
         break;
      case STATE_REMOVE_CARD:
         // (screenWidth - cardWidth) >> 1 centres horizontally; one card rises with scrollY while
         // a second stays on the centre line.
         GameResources.drawSpriteFromSet(g, GameResources.cardSet,
            GameCanvas.screenWidth - cardSize[0] >> 1,
            scrollY - cardSize[1] / 2,
            0, 53, null);
         GameResources.drawSpriteFromSet(g, GameResources.cardSet,
            GameCanvas.screenWidth - cardSize[0] >> 1,
            topMargin + bottomMargin - cardSize[1] >> 1,
            0, 53, null);
         break;
      case STATE_DEAL_FOUR:
         for (int i = 0; i < bottomCells.length; i++) {
            for (int j = 0; j < bottomCells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.cardSet,
                  movingCells[i][j][0] - cardSize[0] / 2,
                  movingCells[i][j][1] - cardSize[1] / 2,
                  0, bottomCells[i][j][2], null);
            }
         }
         break;
      case STATE_TURN_HINT:
         for (int i = 0; i < bottomCells.length; i++) {
            for (int j = 0; j < bottomCells[i].length; j++) {
               GameResources.drawSpriteFromSet(g, GameResources.cardSet,
                  bottomCells[i][j][0] - cardSize[0] / 2,
                  bottomCells[i][j][1] - cardSize[1] / 2,
                  0, bottomCells[i][j][2], null);
            }
         }
         break;
      case STATE_TURNED:
      case STATE_END:
         for (int i = 0; i < bottomCells.length; i++) {
            for (int j = 0; j < bottomCells[i].length; j++) {
               // After shufflePair, the first four order and suit entries, with suits moved on by
               // two, pick the faces; the fifth entry is not drawn.
               GameResources.drawSpriteFromSet(g, GameResources.cardSet,
                  bottomCells[i][j][0] - cardSize[0] / 2,
                  bottomCells[i][j][1] - cardSize[1] / 2,
                  0, order[j] + 10 + 13 * suits[j], null);
            }
         }
         break;
      default:
         break;
      }
      // Hint lines show from STATE_INSTRUCTION to STATE_SPREAD_WAIT, one per font height, starting
      // a line below bottomMargin.
      if (hintLines != null && phase >= STATE_INSTRUCTION && phase <= STATE_SPREAD_WAIT) {
         for (int i = 0; i < hintLines.length; i++) {
            GameResources.drawShadowText(hintLines[i],
               GameCanvas.screenWidth - GameResources.font.stringWidth(hintLines[i]) >> 1,
               bottomMargin + GameResources.fontHeight * (1 + i),
               g, 16777215, 0);
         }
      }
   }

}
