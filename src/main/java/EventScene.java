/*
 * Runs a timed random-pick scene whose flags and frame stamps are shared by start() and update(),
 * so start() must run first. start() spawns one type-31 sprite at the screen centre. update() lets
 * a key-5 or select press on a type-30 sprite draw a result, and it ends the scene if no pick is
 * made within 300 frames.
 */
import javax.microedition.lcdui.Canvas;

// 游戏场景类，用于处理游戏场景的逻辑
public class EventScene extends GameScreen {
	// 声明公有变量
	public static int lastTickTime, phaseStartTime;
	public static boolean choosing, timerRunning, finished;

	// 声明私有静态变量
	private static int lastChoice = -1;

	// 启动游戏场景的方法
	public static void start() {
		// 初始化变量
		lastTickTime = GameCanvas.frameCounter;
		phaseStartTime = GameCanvas.frameCounter;
		choosing = true;
		timerRunning = false;
		finished = false;
		lastChoice = 0;

		// 遍历布局中的元素，找到符合条件的精灵
		for (int i = 0; i < layerIds[1].length; i++) {
			short spriteId = layerIds[1][i];
			int spriteSequence = GameResources.sequenceIds[spriteId];

			// 检查精灵的类型是否为31
			if (((spriteSequence >> 4) & 0x3F) != 31) {
				continue;
			}

			short[][] frames = GameResources.sequences[spriteId];
			short[] coordinates = new short[2];

			// 创建一个新的精灵对象
			Sprite sprite = new Sprite();
			sprite.reset();

			// 将精灵位置设置为屏幕中心
			GameResources.screenToIso(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, coordinates, true);
			sprite.init(coordinates[0], coordinates[1], frames, spriteSequence, 0, spriteId);

			// 设置精灵状态为特定值，并将其添加到对象列表中
			sprite.setState(-1);
			objects.addElement(sprite);
			dirtyFlags |= 3;
			break;
		}
	}

	// 处理用户输入的方法
	public static boolean update(int input) {
		// 遍历对象列表，找到符合条件的精灵并处理其逻辑
		for (int i = 0; i < objects.size(); i++) {
			Sprite sprite = (Sprite) objects.elementAt(i);
			// Once finished is set, every sprite is skipped, so later calls change nothing and
			// just return true.
			if (sprite.frames == null || finished) {
				continue;
			}

			// 处理精灵的状态和用户输入
			if (choosing && lastChoice == 0 && sprite.state[4] == 31
					&& GameCanvas.frameCounter - phaseStartTime > 300) {
				// 如果条件满足，结束场景
				finished = true;
				sprite.setState(0);
				return true;
			}
			if (sprite.state[4] == 30) {
				if (choosing) {
					// 处理用户选择
					if (input == Canvas.KEY_NUM5 || input == -5) {
						int choice = 0;
						// Because start() sets lastChoice to 0, the first pick is never 0, and
						// each later pick differs from the one before it.
						do {
							choice = GameResources.nextRandom(5) % 4;
						} while (choice == lastChoice);
						lastChoice = choice;
						choosing = false;
						sprite.setState(sprite.state[5] + 4);
						GameCanvas.resetKeyState();
						return true;
					}
				} else if (timerRunning && GameCanvas.frameCounter - lastTickTime > 30) {
					// 处理计时器逻辑
					timerRunning = false;
					phaseStartTime = GameCanvas.frameCounter;
					// Result states start at 8, so pick 2 selects state 10.
					sprite.setState(lastChoice + 8);
				}
			}
		}
		return true;
	}
}
