/*
 * Runs a card-grid scene where a marker hops between the nine cells of a 3x3 board on each key
 * press. start() deals 13 cards with random suits into a random order, places one type-35 sprite
 * at the board centre, and sets state to 0. update() then steps a byte state machine through four
 * info dialogs, a go-or-replay choice, the hop phase and the closing dialogs or script return.
 * render() draws the cards on the board and, in states 3 to 8, the marker at targetPos.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 游戏场景类，用于处理洗牌动画和交互
public class ShuffleScene extends GameScreen {
	// 游戏相关的常量和变量
	private static final short boardTop = (short) (GameCanvas.screenHeight / 7); // 游戏面板的顶部位置
	private static final short boardBottom = (short) ((GameCanvas.screenHeight * 2) / 3); // 游戏面板的底部位置
	public static byte state = -1; // 当前游戏状态
	private static byte shuffleCount = 0; // 洗牌次数计数器
	private static byte[] order = new byte[13]; // 记录牌的顺序
	private static byte[] suits = new byte[13]; // 记录每张牌的花色
	private static short[] spriteSize = new short[2]; // 精灵的尺寸
	private static short[][] cellPositions = new short[9][2]; // 九宫格的位置坐标
	private static short[] targetPos = new short[2]; // 目标精灵的位置
	private static byte lastIndex = -1; // 光标所在的格子序号（0-8）

	// 初始化游戏场景的方法
	public static void start() {
		// State -1 stops render() from drawing while the arrays below are rebuilt.
		state = -1; // 重置游戏状态
		int j;

		// 随机花色和初始化顺序
		for (j = 0; j < suits.length; j++) {
			// This is a per-card suit. Render draws frame 13 * suit + card index, e.g. suit
			// 2 for card 5 gives frame 31.
			suits[j] = (byte) GameResources.nextRandom(4);
		}
		for (j = 0; j < order.length; j++) {
			order[j] = (byte) j;
		}

		int temp, r;
		// 洗牌逻辑
		for (int i = 0; i < order.length; i++) {
			r = GameResources.nextRandom(13);
			temp = order[r];
			order[r] = order[i];
			order[i] = (byte) temp;
		}

		shuffleCount = 0;
		spriteSize = GameResources.measureSprite(null, GameResources.cardSet, 0, 0, 0, 0); // 获取精灵尺寸

		// For a 240x320 screen, boardTop is 45 and boardBottom is 213, which gives cells 80 pixels
		// wide and 56 high; cell 4 is then centred at (120, 129).
		int cellWidth = GameCanvas.screenWidth / 3; // 计算九宫格的每个单元格宽度
		int cellHeight = (boardBottom - boardTop) / 3; // 计算九宫格的每个单元格高度

		// 计算每个单元格的中心位置坐标
		for (int i = 0; i < cellPositions.length; i++) {
			cellPositions[i][0] = (short) ((i % 3) * cellWidth + cellWidth / 2);
			cellPositions[i][1] = (short) (boardTop + (i / 3) * cellHeight + cellHeight / 2);
		}
		targetPos[0] = (short) (GameCanvas.screenWidth >> 1); // 设置目标精灵x轴坐标
		targetPos[1] = (short) ((GameCanvas.screenHeight * 2) / 3); // 设置目标精灵y轴坐标
		lastIndex = -1; // 初始化光标所在的格子序号

		// 加载特定的精灵
		short[][] frames;
		short[] coordinates;
		int spriteSequence;
		Sprite sprite;
		for (int i = 0; i < layerIds[1].length; i++) {
			short spriteId = layerIds[1][i];
			spriteSequence = GameResources.sequenceIds[spriteId];
			if (((spriteSequence >> 4) & 0x3F) != 35) {
				continue;
			}

			frames = GameResources.sequences[spriteId];
			coordinates = new short[2];
			sprite = new Sprite();
			sprite.reset();
			GameResources.screenToIso(GameCanvas.screenWidth >> 1, (boardTop + boardBottom) >> 1, coordinates, true);
			sprite.init(coordinates[0], coordinates[1], frames, spriteSequence, 0, spriteId);
			sprite.setState(-1);
			objects.addElement(sprite);
			dirtyFlags |= 3;
			break;
		}
		state = 0;
	}

	// 处理用户输入的方法
	public static boolean update(int keyCode) {
		int index;
		switch (state) {
			case 0:
				// States 0 to 3 show strings 9 to 12 in turn, and each one advances only when
				// showConfirm returns true.
				if (TextDialog.showConfirm(GameScreen.strings[9], 0, 1)) {
					state = (byte) (state + 1);
				}
				break;
			case 1:
				if (TextDialog.showConfirm(GameScreen.strings[10], 0, 1)) {
					state = (byte) (state + 1);
				}
				break;
			case 2:
				if (TextDialog.showConfirm(GameScreen.strings[11], 0, 1)) {
					state = (byte) (state + 1);
				}
				break;
			case 3:
				if (TextDialog.showConfirm(GameScreen.strings[12], 0, 1)) {
					state = (byte) (state + 1);
				}
				break;
			case 4:
				// A result of 1 replays the dialogs from state 0; any other value keeps state 4,
				// so the choice is asked again on the next call.
				index = TextDialog.showChoice(null, new String[]{GameScreen.strings[13], GameScreen.strings[14]});
				switch (index) {
					case 0:
						state = (byte) (state + 1); // 前进到下一个状态
						return true;
					case 1:
						state = 0; // 重置到初始状态
						return true;
					default:
						return true;
				}
			case 5:
				if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || (keyCode == Canvas.KEY_NUM0)) {
					// 进行洗牌动画
					if (shuffleCount >= 19) {
						for (index = 0; index < objects.size(); index++) {
							Sprite sprite = (Sprite) objects.elementAt(index);
							if (sprite.frames == null || sprite.state[4] != 35) {
								continue;
							}
							sprite.position[0] = targetPos[0]; // 更新精灵位置
							sprite.position[1] = targetPos[1];
							sprite.setState(0); // 设置精灵状态为默认状态
							dirtyFlags |= 3; // 标记更新
							break;
						}
						state = (byte) (state + 1); // 前进到下一个状态
					} else {
						shuffleCount = (byte) (shuffleCount + 1); // 增加洗牌次数
						// From hop 7 on, order is read backwards: hop 7 uses order[12] and hop 19
						// uses order[0], so every on-board card's cell is visited. Earlier hops,
						// and hops that land on an off-board card, pick a random cell other than
						// the current one.
						if ((19 - shuffleCount) < 13 && order[19 - shuffleCount] < 9) {
							// 按照特定规则选择新的位置
							lastIndex = order[19 - shuffleCount];
						} else {
							index = 0;
							do {
								index = GameResources.nextRandom(9); // 随机选择一个位置
							} while (index == lastIndex); // 确保新位置与上一次不同
							lastIndex = (byte) index;
						}
						targetPos[0] = cellPositions[lastIndex][0]; // 更新目标精灵的位置
						targetPos[1] = cellPositions[lastIndex][1];

						// Key 0 skips the remaining hops and settles the sprite on the cell just
						// picked.
						if (keyCode == Canvas.KEY_NUM0) {
							// 如果按下了 KEY_NUM0，直接放置精灵并前进到下一个状态
							for (index = 0; index < objects.size(); index++) {
								Sprite sprite = (Sprite) objects.elementAt(index);
								if (sprite.frames == null || sprite.state[4] != 35) {
									continue;
								}
								sprite.position[0] = targetPos[0];
								sprite.position[1] = targetPos[1];
								sprite.setState(0);
								dirtyFlags |= 3;
								break;
							}
							state = (byte) (state + 1); // 前进到下一个状态
						}
					}
					GameCanvas.resetKeyState(); // 重置按键状态
				}
				break;
			case 7:
				if ((keyCode == Canvas.KEY_NUM5) || (keyCode == -5)) {
					if (GameScreen.waitingInput) {
						// While the script waits on this scene, the press returns to the stored
						// stage and chapter, advances the script step and leaves this scene by
						// setting stage to -1.
						ScriptRunner.enterStage(ScriptRunner.returnStage, ScriptRunner.returnChapter);
						ScriptRunner.step++;
						ScriptRunner.mode = 0;
						GameScreen.stage = -1;
					} else if (GameCanvas.startedFromTrickList) {
						if (TextDialog.showConfirm(GameScreen.strings[16], 1, 1)) {
							state = (byte) (state + 1); // 前进到下一个状态
						}
					} else {
						if (TextDialog.showConfirm(GameScreen.strings[15], 1, 1)) {
							state = (byte) (state + 1); // 前进到下一个状态
						}
					}
					GameCanvas.resetKeyState(); // 重置按键状态
				}
				break;
			case 8:
				if (GameCanvas.startedFromTrickList && (keyCode == Canvas.KEY_NUM5 || keyCode == -5)) {
					// Queues key code -7 through pendingKey and clears the flag, so this runs
					// once.
					pendingKey = -7;
					GameCanvas.startedFromTrickList = false;
					GameCanvas.resetKeyState();
					break;
				}
				break;
		}
		return true;
	}

	// 渲染游戏场景的方法
	public static void render(Graphics g) {
		if (state == -1) {
			return;
		}

		// 绘制九宫格中的所有精灵
		for (int i = 0; i < order.length; i++) {
			// Each card is centred on its cell using half the measured sprite size; in state 6,
			// the card in the marker's cell lastIndex is skipped.
			if (order[i] < 9 && (state != 6 || order[i] != lastIndex)) {
				GameResources.drawSpriteFromSet(g, GameResources.cardSet,
						cellPositions[order[i]][0] - spriteSize[0] / 2,
						cellPositions[order[i]][1] - spriteSize[1] / 2, 0, 13 * suits[i] + i, null);
			}
		}
		switch (state) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				GameResources.drawSpriteFromSet(g, GameResources.gridSets, targetPos[0], targetPos[1],
						GameCanvas.frameCounter / 4, -1, null);
				break;
		}
	}
}
