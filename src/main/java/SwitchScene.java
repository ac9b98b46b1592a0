/*
 * Drives a timed pick among the picture sprites of types 20 to 23, while two indicator sprites
 * cycle through a four-step pattern. start() resets the shared timing and choice fields. Each
 * update() call derives the phase from frameCounter, syncs the type-24 and type-25 sprites to it,
 * and on a key-0 press records the phase as the choice. More than 50 frames after the choice, the
 * picture sprite of type pictureTypes[chosen] moves to state 2.
 */
import javax.microedition.lcdui.Canvas;

// SwitchScene 类继承自 GameScreen 类，用于处理开关场景的逻辑
public class SwitchScene extends GameScreen {
    // 定义公共静态常量数组，表示图片精灵的类型
    public static final byte[] pictureTypes = new byte[]{20, 21, 22, 23};

    // 定义私有静态变量
    private static int lastChangeTime; // 记录上次状态改变的时间
    public static boolean awaitingChoice; // 是否可以做出选择
    private static byte chosen = -1; // 选中的图片序号
    private static byte[] states = new byte[2]; // 状态数组

    // 开始方法，初始化变量并启动场景
    public static void start() {
        states = new byte[2]; // 初始化状态数组
        lastChangeTime = GameCanvas.frameCounter; // 记录当前时间
        awaitingChoice = true; // 开始时允许做出选择
        chosen = -1; // 初始化选中的图片序号为 -1
    }

    // 更新方法，处理输入并更新场景
    public static boolean update(int input) {
        boolean choiceMade = false; // 选择是否做出
        // frameCounter * 100 / 1000 equals frameCounter / 10, so the phase moves every 10 frames,
        // e.g. 57 gives 5 % 4 = 1.
        int index = GameCanvas.frameCounter * 100 / 1000 % pictureTypes.length; // 计算当前帧索引
        // The pairs run 00, 01, 11, 10, so only one of the two flags changes per phase step.
        switch (index) {
            case 0:
                states[0] = 0;
                states[1] = 0;
                break;
            case 1:
                states[0] = 0;
                states[1] = 1;
                break;
            case 2:
                states[0] = 1;
                states[1] = 1;
                break;
            case 3:
                states[0] = 1;
                states[1] = 0;
                break;
            default:
                break;
        }
        if (awaitingChoice && input == Canvas.KEY_NUM0) {
            // The phase index doubles as the choice, so pressing 0 during phase 2 picks
            // pictureTypes[2], type 22.
            chosen = (byte) index;
            lastChangeTime = GameCanvas.frameCounter;
            awaitingChoice = false;
            choiceMade = true;
            GameCanvas.resetKeyState(); // 重置按键状态
        }
        for (int i = 0; i < objects.size(); i++) {
            Sprite sprite = (Sprite) objects.elementAt(i);
            if (sprite.frames != null) {
                switch (sprite.state[4]) {
                    case 24:
                        // setState runs only when the phase value differs from the sprite's
                        // current state, not on every call.
                        if (states[0] != sprite.state[5]) {
                            sprite.setState(states[0]);
                            break;
                        }
                        break;
                    case 25:
                        if (states[1] != sprite.state[5]) {
                            sprite.setState(states[1]);
                            break;
                        }
                        break;
                    default:
                        // This relies on pictureTypes being ascending. In the frame a choice is
                        // made, every picture sprite (20-23) still at state 0 moves to state 1.
                        if (choiceMade && sprite.state[5] == 0 && sprite.state[4] >= pictureTypes[0] && sprite.state[4] <= pictureTypes[pictureTypes.length - 1]) {
                            sprite.setState(1);
                        }
                        // For example, a choice at frame 57 gives chosen 1; from frame 108 on,
                        // since 108 - 57 = 51 exceeds 50, the type-21 sprite in state 1 moves to
                        // state 2.
                        if (chosen != -1 && sprite.state[5] == 1 && sprite.state[4] == pictureTypes[chosen] && GameCanvas.frameCounter - lastChangeTime > 50) {
                            sprite.setState(2);
                            break;
                        }
                }
            }
        }
        return true;
    }
}
