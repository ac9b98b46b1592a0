/*
 * Runs the game on one thread and draws it on the canvas, with gameState choosing both the
 * per-frame step in run() and the screen that paint() draws. The constructor starts the thread in
 * state 99, which loads resources and moves to 100 for the sound choice and game setup; from there
 * play (105), the main menu (101), scrolling text (103) and sound settings (107) hand control to
 * each other by setting gameState. Key events arrive on the UI thread through keyPressed and
 * keyReleased, which leave a held key, a delay and a cooldown in static fields; run() and runMenu
 * read these once per frame through pollKeyCode and clear them with resetKeyState. runMenu blocks
 * the game thread in its own poll, move and repaint loop until a confirm or cancel key. It leaves
 * the selection in the static menu fields that paint and drawMenu read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	//屏幕宽高
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    public static byte menuMode = 0;
    
    public static byte[] resourceData = null;
    //主线程
    private Thread gameThread;
    //按下的键值
    private static int pressedKey = 0;
    //按键延迟和冷却时间
    private static byte keyRepeatDelay = 0;
    private static byte keyCooldown = 0;
    /**
     * keyReleased sets this to -1. The next pollKeyCode still returns the held key once and then
     * clears it, so a tap that ends between two frames is still read once.
     */
    public static int keyReleaseFlag = 0;
    //每帧计数器
    public static int frameCounter = 0;
    /**
     * Once true, run() leaves its loop after the current frame and the game thread ends.
     */
    public static boolean exitRequested = false;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set, run() only sleeps 100 ms per
     * pass, so no game state advances.
     */
    private boolean paused = false;
    //游戏状态数
    public static byte gameState = 99;
    /**
     * The state that 103 and 107 hand back to runMenuLoop, and the state restored after the
     * launcher thread starts from main menu choice 4.
     */
    public static byte previousState = 99;
    /**
     * hideNotify copies gameState here when the canvas is hidden.
     */
    public static byte stateBeforeHide = 99;
    //选择项高度
    private static final byte itemHeight = (byte)(GameResources.fontHeight + 8);
    /**
     * Shared index: 0 or 1 on the sound screens (0 means sound on), the scroll position on screen
     * 103, and briefly a saved-game flag in state 100.
     */
    public static int selectedItem;
    public static int scrollPosition;
    
    /**
     * menuX, menuY and visibleRows are stored by runMenu and state 100 and read by drawMenu in
     * paint.
     */
    public static int menuX;
    public static int menuY;
    /**
     * Above zero after loading has finished, paint covers the screen with a progress bar of that
     * percentage and keyPressed drops keys; -1 in state 99 makes paint draw the loading animation.
     */
    public static byte loadingProgress;
    public static byte visibleRows;
    
    /**
     * Makes state 101 call openPurchaseLinks only on its first pass.
     */
    private static boolean firstRun = true;
    
    public static String[] menuItems = null;
    
    /**
     * 0 main menu, 1 the list from strings[9], 2 the item list from MenuScreen.loadMenuItems, 3
     * the list from strings[7] for one item. It decides which index runMenu moves and returns, and
     * which one paint highlights.
     */
    private static byte menuStage;
    /**
     * Selected row of the main menu; runMenu would set it to -1 on cancel, but stage 0 calls it
     * with cancelling off.
     */
    private static byte highlightedIndex;
    /**
     * Selected row in stages 1 and 2, -1 after a cancel. Stage 3 also reads it to know which item
     * slot (0 to 5) it was opened for.
     */
    private static byte subMenuChoice;
    /**
     * Selected row in stage 3, -1 after a cancel.
     */
    private static byte subSubMenuChoice;
    
    /**
     * Lines built once in state 100 from strings[3], wrapped to the screen width less 20, and
     * shown by state 103.
     */
    public static String[] aboutText;
    /**
     * False while state 99 runs its animation and true afterwards; the progress overlay and the
     * key block in keyPressed both need it true.
     */
    private static boolean loadingComplete = false;
    /**
     * Set true when state 99 finishes.
     */
    public static boolean dataLoaded = false;
    public static boolean loadingSaveSlot = false;
    //加载进程
    private static int loadProgress = 0;
    //记录集
    private static Vector recordList = new Vector();
    /**
     * Use counters for the six item slots. For slot s, entry s drops by one on each start from
     * stage 3, unless entry 6 + s is above zero.
     */
    public static byte[] itemCounters = new byte[14];
    //道具使用权是否开启
    public static boolean[] itemUnlocked = new boolean[6];
    //道具的购买权是否开启
    public static boolean[] itemRestricted = new boolean[6];
    
    /**
     * Set true when slot 3, 4 or 5 is started for the first time from stage 3.
     */
    public static boolean startedFromTrickList = false;
    /**
     * Fourteen names each, taken from fields 0 and 2 of the records in data set 1; state 99 fills
     * them only while either one is null or empty.
     */
    public static String[] primaryNames;
    public static String[] secondaryNames;
    
    /**
     * 初始化基本数据
     * GameCanvas的构造方法
     */
    public GameCanvas() {
        // The whole set-up is inside one try; if anything throws, the exception is dropped and the
        // game thread is not started.
        try {
        	//使用全屏
            setFullScreenMode(true);
            //加载游戏头信息
            GameResources.loadHeader();
            
            // These are static and outlive any one instance, so a new canvas sets them again
            // before the thread reads them.
            screenWidth = 240;
            screenHeight = 320;
            gameState = 99;
            // The thread begins in state 99, so loading starts as soon as the canvas exists.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception _ex) {
        }
    }

    /**
     * 画布被隐藏时调用（重写Canvas.hideNotify）
     */
    protected void hideNotify() {
    	//记录游戏当前状态
        stateBeforeHide = gameState;
        //暂停音乐
        GameResources.playSound(0, 0, 0);
        // Only run() reads this, so nothing else stops while the canvas is hidden; the state
        // copied above is not used to restore anything in this code.
        paused = true;
    }

    /**
     * 画布显示或从隐藏状态恢复时调用（重写Canvas.showNotify）
     */
    protected void showNotify() {
    	//缓冲500毫秒
        GameResources.sleep(500);
        //继续播放音乐
        GameResources.playSound(GameResources.currentSound, GameResources.soundLoops, GameResources.soundFormat);
        // Cleared only after the 500 ms wait and the restart of the sound stored in currentSound,
        // soundLoops and soundFormat.
        paused = false;
    }

    /**
     * Clears the held key, the release mark, the delay and the cooldown. Because pressedKey goes
     * to 0, a key still held reads nothing more until it is released and pressed again; this is
     * how one press gives one action.
     */
    protected static void resetKeyState() {
        keyReleaseFlag = 0;
        pressedKey = 0;
        keyRepeatDelay = 0;
        keyCooldown = 0;
    }

    /**
     * Returns the held key on every frame that its delay is not positive, so a held key repeats
     * each frame until resetKeyState. Trace of a tap: press gives delay -1; a poll reads the key
     * and sets delay 0; release marks the flag and cooldown 8; the next poll takes cooldown to 7,
     * still returns the key, then clears it and sets cooldown 16.
     */
    protected static int pollKeyCode() {
        int key = 0;
        //冷却时间递减
        if (keyCooldown > 0) {
            keyCooldown--;
        }
        //如果有需要延迟处理的信息，在延迟之前不读取此按键信息
        if (keyRepeatDelay > 0) {
            // A positive delay hides the key for that many frames; keyPressed only ever sets -1 or
            // 0, so this is only reached if other code sets a larger delay.
            keyRepeatDelay--;
            key = 0;
        } else if (pressedKey != 0) {
        	//如果按下了按键，则读取按键信息
            key = pressedKey;
            // -1 marks a key that was pressed from rest after the cooldown ran out; it is brought
            // back to 0 once the key has been read.
            if (keyRepeatDelay < 0) {
                keyRepeatDelay = 0;
            }
        }
        //按键已抬起
        if (keyReleaseFlag != 0) {
            //清除按键
        	keyReleaseFlag = 0;
            // The release is applied after the key was read above, so the frame in which the
            // release is seen still returns the key.
            pressedKey = 0;
            //重设置按键延迟数
            keyRepeatDelay = 0;
            //重设置按键冷却时间
            keyCooldown = 16;
        }
        // 0 means no key this frame.
        return key;
    }

    /**
     * 按键被按下时调用（重写Canvas.keyPressed）
     */
    protected void keyPressed(int keyCode) {
    	//加载画面显示时忽略按键
        if (loadingProgress > 0 && loadingComplete) {
            // While the progress overlay is showing, presses are dropped and do not replace the
            // held key.
            return;
        }
        int normalizedKey = GameResources.normalizeKey(keyCode);
        //按键没有变化时不处理
        if (pressedKey == normalizedKey) {
        	// Repeated press events for the key already held are ignored, so the delay and release
        	// mark stay as they are.
        	return;
        }
        //没有按键且冷却结束时，延迟设为-1，否则为0
        if (pressedKey == 0 && keyCooldown <= 0) {
            // A press from rest after the cooldown gets -1; a press that replaces another key, or
            // comes within the cooldown, gets 0. pollKeyCode reads the key at once in both cases.
            keyRepeatDelay = -1;
        } else {
            keyRepeatDelay = 0;
        }
        //更新按键
        pressedKey = normalizedKey;
        //当前按键没有被抬起的操作
        keyReleaseFlag = 0;
    }
    
    /**
     * 按键被抬起时调用（重写Canvas.keyReleased）
     */
    protected void keyReleased(int keyCode) {
        // Only marks a release when a key is held; the key itself is cleared by the next
        // pollKeyCode.
        if (pressedKey != 0) {
            keyReleaseFlag = -1;//标记按键已抬起
            // A cooldown already counting is left alone, so a release does not lengthen or shorten
            // it.
            if (keyCooldown <= 0) {
                keyCooldown = 8;
            }
        }
    }
    /**
     * 绘制画面（重写Canvas.paint）
     */
    protected void paint(Graphics graphics) {
    	//设置字体
        graphics.setFont(GameResources.font);
        // Each case draws a full screen for its state; afterwards the progress overlay or the open
        // TextDialog may be drawn on top.
        switch (gameState) {
            case 99:
            	//背景
                graphics.setColor(0xffffff);//白色
                //画矩形,从屏幕左上角到宽度和高度的矩形
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The frame drawn is loadProgress, so it moves one step with each 100 ms step of
                // the loading loop in run().
                if (loadingProgress == -1) {
                    GameResources.drawSpriteFromSet(graphics, GameResources.loadingSet, screenWidth/2, screenHeight/2, loadProgress, -1, null);
                }
                break;
            case 100:
            case 107:
            //声音开关选择界面（启动时100，主菜单设置107）
                graphics.setColor(1450058);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                //设置Y
                int localY = screenHeight >> 1;
                //设置标题
                GameResources.drawShadowText(GameResources.getLine(GameResources.strings[6], 1, '\n', true), (screenWidth - GameResources.font.stringWidth(GameResources.getLine(GameResources.strings[6], 1, '\n', true))) >> 1, localY - 35, graphics, 7390463, 0);
                //画选中框
                GameResources.drawBox(graphics, ((screenWidth - 60) >> 1), (localY - 4) + (selectedItem * 35), 60, itemHeight, 0, 1, 0, 0);
                //设置音乐选项
                for (int option = 0; option < 2; option++) {
                    // Each line is centred by taking its width away from the screen width and
                    // halving it.
                    GameResources.drawShadowText(GameResources.getLine(GameResources.strings[5], option + 4, '\n', true), (screenWidth - GameResources.font.stringWidth(GameResources.getLine(GameResources.strings[5], option + 4, '\n', true))) >> 1, localY, graphics, 7390463, 0);
                    localY += 35;
                }

                //画软键提示
                MenuScreen.paintSoftKeys(graphics, 0, 1);
                break;
            case 101:
            	//黑色
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                //画背景素材
                GameResources.drawSpriteFromSet(graphics, GameResources.mainMenuSet, screenWidth >> 1, screenHeight >> 1, 0, -1, null);
                //菜单
                drawMenu(graphics, menuItems, menuX, menuY, visibleRows, frameCounter);
                //根据不同步骤，画选中框
                if (menuStage > 0) {
                    // In stages 1 to 3 a list is drawn on top of the main menu, marking
                    // subSubMenuChoice in stage 3 and subMenuChoice otherwise; its soft key hints
                    // differ from those in stage 0.
                    MenuScreen.paintList(graphics, menuItems, menuStage == 3 ? subSubMenuChoice : subMenuChoice, -1, -1, screenWidth >> 1, 0, 0, 0, screenHeight >> 1, true, frameCounter);
                    MenuScreen.paintSoftKeys(graphics, 0, 1);
                    break;
                }
                MenuScreen.paintSoftKeys(graphics, 0, -1);
                break;
            case 103:
                graphics.setColor(1902599);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                //画滚动说明
                TextDialog.paintList(graphics, 10, 10, screenWidth - 20, screenHeight - 20, aboutText, selectedItem);
                if (selectedItem > 0) {
                    // The up arrow shows once the text is scrolled. Its y goes between 10 and 12
                    // as frameCounter / 2 changes from even to odd.
                    GameResources.drawSpriteFromSet(graphics, GameResources.spriteSets, screenWidth >> 1, 10 + (2 * ((frameCounter / 2) % 2)), 4, 0, null);
                }
                // The down arrow shows until selectedItem reaches the last position run() allows,
                // limit - 1, where the limit is the lines plus one minus the lines that fit. With a
                // height of 320 and a font height of 16, 18 lines fit, so 30 lines give a limit of
                // 13 and the arrow shows for selectedItem 0 to 11.
                if (selectedItem + 1 < (aboutText.length + 1) - ((screenHeight - 20) / GameResources.fontHeight)) {
                    GameResources.drawSpriteFromSet(graphics, GameResources.spriteSets, screenWidth >> 1, (screenHeight - 10) - (2 * ((frameCounter / 2) % 2)), 4, 1, null);
                }
                MenuScreen.paintSoftKeys(graphics, -1, 1);
                break;
            case 104:
            	//黑底色
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // State 104 is only a black screen, with nothing else drawn by this case.
                break;
            case 105:
            	//游戏画面
        		GameScreen.render(graphics);
                break;
            case 106:
            	//游戏准备界面
                graphics.setColor(1450058);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                GameResources.drawShadowText(GameResources.getLine(GameResources.strings[4], 7, '\n', true), (screenWidth - GameResources.font.stringWidth(GameResources.getLine(GameResources.strings[4], 7, '\n', true))) >> 1, (screenHeight - GameResources.fontHeight) >> 1, graphics, 7390463, 0);
                // State 106 returns here, so neither the progress overlay nor a TextDialog is
                // drawn on it.
                return;
            default:
                break;
        }
        // Drawn after the state's own screen and covering all of it. The bar width is screenWidth
        // times loadingProgress over 100, so 50 on a 240 pixel screen gives 120 pixels.
        if (loadingProgress > 0 && loadingComplete) {
            graphics.setColor(1450058);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(7390463);
            
            String progressText = GameResources.getLine(GameResources.strings[6], 2, '\n', true) + loadingProgress + GameResources.getLine(GameResources.strings[6], 3, '\n', true);
            
            GameResources.drawShadowText(progressText, (screenWidth - GameResources.font.stringWidth(progressText)) >> 1, screenHeight - 24, graphics, 7390463, 0);
            
            graphics.setColor(15889152);
            graphics.fillRect(0, screenHeight - 40, (screenWidth * loadingProgress) / 100, 15);
            // The sprite frame follows frameCounter, so the overlay animates while it shows.
            GameResources.drawSpriteFromSet(graphics, GameResources.extraSets, screenWidth >> 1, screenHeight >> 1, frameCounter, -1, null);
        } else if (TextDialog.lines != null) {
            // An open dialog is drawn only when the progress overlay is not showing.
            TextDialog.paint(graphics);
        }
    }

    /**
     * 画菜单
     * @param items 菜单
     * @param x x坐标，小于0时水平居中
     * @param y y坐标，小于0时垂直居中
     * @param maxVisible 行数（用于居中和滚动偏移）
     * @param frame 帧数（未使用）
     */
    protected void drawMenu(Graphics graphics, String[] items, int x, int y, int maxVisible, int frame) {
    	//最大字段的总宽度
        int itemWidth = GameResources.maxStringWidth(items, new int[items.length]) + 16;
        //显示条目
        if (maxVisible <= 0) {
            // A count of 0 or less is taken as the item count. It sets the centring height and
            // scroll offset; only two rows are drawn.
            maxVisible = items.length;
        }
        //每一条高度
        int lineHeight = 18;
    	//菜单总高度
        int totalHeight = lineHeight * maxVisible;
        //坐标小于0时居中
        if (x < 0) {
            // Centres the menu across the screen; for example, items 84 pixels wide plus the 16
            // added give 100, so x becomes (240 - 100) / 2 = 70.
            x = (screenWidth - itemWidth) >> 1;
        }
        if (y < 0) {
            // Centres on the height of maxVisible rows of 18 pixels, not on the two rows drawn;
            // with one row on a 320 pixel screen, y is (320 - 18) / 2 = 151.
            y = (screenHeight - totalHeight) >> 1;
        }
        
        // Scrolls so that the highlighted row is the last of maxVisible rows. With maxVisible 1
        // and highlightedIndex 4, offset is 4 and rows 4 and 5 are drawn.
        int offset = (highlightedIndex - maxVisible) + 1;
        
        // A negative offset means the highlighted row is already within the first maxVisible rows.
        if (offset < 0) {
            offset = 0;
        }
        
        // Rows are drawn 18 pixels apart, starting at the menu y.
        int lineY = y;
        //只画两行
        for (int row = 0; row < 2; row++) {
            // The modulo wraps to the top, so with six items and highlightedIndex 5, rows 5 and 0
            // are drawn.
            int listIndex = (row + offset) % items.length;

            // highlightedIndex is compared in every stage, so the main menu keeps its own
            // highlight while a submenu is open.
            if (listIndex == highlightedIndex) {
                // Frame 1 of mainMenuSet draws the highlighted row and frame 2 the others, each
                // with the item number as the sprite index.
                GameResources.drawSpriteFromSet(graphics, GameResources.mainMenuSet, x, lineY, 1, listIndex, null);
            } else {
                GameResources.drawSpriteFromSet(graphics, GameResources.mainMenuSet, x, lineY, 2, listIndex, null);
            }
            lineY += lineHeight;
        }
    }

    public void run() {
        try {
            // Start time of the frame, used at the bottom of the loop to keep each pass at least
            // 100 ms long.
            long currentTimestamp = System.currentTimeMillis();
            while (!exitRequested) {
                if (paused) {
                    // While hidden, each pass only sleeps; the pacing below still runs and
                    // frameCounter still rises.
                    GameResources.sleep(100);
                } else {
                    int maxLevel;//关卡的数量
                    // A one-element array used as a flag in stage 1 of the main menu.
                    boolean[] noSavedGame = new boolean[1];
                    
                    int normalizedKey;
                    switch (gameState) {
                        case 99:
                            // Kept false during the animation so that the progress overlay stays
                            // off and keys are not blocked.
                            loadingComplete = false;
                            //先加载清单文件
                            GameResources.loadUiSet(0, GameResources.loadingSet, true);
                            // The step count is the length of loadingSet's second entry. A single
                            // entry is stretched to 30 steps, about 3 seconds at 100 ms each.
                            int animationStates = ((short[]) GameResources.loadingSet.elementAt(1)).length;
                            if (animationStates == 1) {
                                animationStates = 30;
                            }
                            loadProgress = 0;
                            // Each step adds one, repaints and waits 100 ms. On the last step the
                            // loading set is released before the final sleep and repaint.
                            while (loadProgress < animationStates) {
                                loadProgress++;
                                if (loadProgress >= animationStates) {
                               	//如果加载进程数等于动画数量
                                    GameResources.releaseSet(GameResources.loadingSet);
                                }
                                //0.1秒更新一次页面
                                GameResources.sleep(100);
                                GameResources.repaintScreen();
                            }
                            // Both flags are set once the animation has run all its steps.
                            loadingComplete = true;
                            dataLoaded = true;
                            // The names are loaded only when either array is missing or empty, so
                            // passing through state 99 again keeps the arrays already read.
                            if (primaryNames == null || primaryNames.length == 0 || secondaryNames == null || secondaryNames.length == 0) {
                                if (recordList.size() == 0) {
                                    // Data set 1 is read only when the list is empty.
                                    GameResources.loadDataSet(1, recordList);
                                }
                                primaryNames = new String[14];
                                secondaryNames = new String[14];
                                // accessPackedValue writes its result into text[0], which is
                                // copied out after each call.
                                String[] text = {""};
                                for (int index = 0; index < 14; index++) {
                                    GameResources.accessPackedValue(recordList, index, 0, 0, text, false);
                                    primaryNames[index] = text[0];
                                    GameResources.accessPackedValue(recordList, index, 2, 0, text, false);
                                    secondaryNames[index] = text[0];
                                }
                                // The records are dropped once the 28 names have been copied.
                                recordList.removeAllElements();
                            }
                            //主要的素材图
                            GameResources.loadUiSet(1, GameResources.mainMenuSet, false);
                            GameResources.loadUiSet(2, GameResources.spriteSets, false);
                            GameResources.loadUiSet(7, GameResources.extraSets, true);
                            // Setup continues in state 100 on the next pass.
                            gameState = 100;

                            break;
                        case 100:
                            // The number of levels is the length of resource offset table 5, or 0
                            // when that table is missing; GameScreen.init receives it.
                            if (GameResources.resourceOffsets[5] == null) {
                                maxLevel = 0;
                            } else {
                            	//指定为数据长度
                                maxLevel = GameResources.resourceOffsets[5].length;
                            }
                            GameScreen.init(maxLevel);
                            //从strings[0]中获取菜单
                            menuItems = GameResources.splitString(GameResources.strings[0], '\n');
                            visibleRows = 1;
                            //菜单位置
                            short[] coords = GameResources.spritePoint(null, GameResources.mainMenuSet, screenWidth >> 1, screenHeight >> 1, 0, 2);
                            menuX = coords[0];
                            menuY = coords[1];
                            menuStage = 0;
                            //进入菜单循环
                            GameResources.runMenuLoop(2, (byte) 105);
                            // Defaults are set before the saved game is loaded, in that order.
                            SaveManager.resetDefaults();
                            //加载游戏记录
                            SaveManager.loadGame();
                            //设置音乐可用
                            if (selectedItem == 0) {
                                GameResources.soundEnabled = true;
                            } else {
                                GameResources.soundEnabled = false;
                            }
                            //设置说明文字
                            aboutText = GameResources.wrapText(GameResources.replaceAll(GameResources.strings[3], "[ABOUT]", GameResources.channelNote), screenWidth - 20, false, 0, true);
                            GameResources.strings[3] = null;
                            selectedItem = 0;
                            // selectedItem becomes 1 when any save slot name differs from
                            // getString(4, 14), the same test stage 1 uses to see whether a saved
                            // game exists.
                            for (int index = 0; index < SaveManager.saveNames.length; index++) {
                                if (!SaveManager.saveNames[index].equals(GameResources.getString(4, 14))) {
                                    selectedItem = 1;
                                    break;
                                }
                            }
                            // Script state is reset before play starts with script stage 38.
                            ScriptRunner.resetState();
                            //初始化并重置游戏状态
                            if (GameScreen.resetState()) {
                            	//释放素材图
                                GameResources.releaseSet(GameResources.mainMenuSet);
                                //游戏状态改为105
                                gameState = 105;
                                // When play starts, the main menu set is released first and
                                // gameState becomes 105.
                                GameScreen.accessState(0, 4, true);
                                ScriptRunner.loadStage((byte) 38);
                                break;
                            }
                            //重置失败
                            TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 3, '\n', true), 1, 1);
                            break;
                        case 101:
                            // Runs on the first pass through the main menu only.
                            if (firstRun) {
                            	//首次进入时调用
                                GameResources.openPurchaseLinks();
                                firstRun = false;
                            }
                            // Each pass runs one blocking runMenu for the current stage, acts on
                            // the result and goes around again with the new stage.
                            switch (menuStage) {
                                case 0:
                                	//主菜单
                                    menuItems = GameResources.splitString(GameResources.strings[0], '\n');
                                    // Cancelling is off here, so the result is always a row of the
                                    // main menu.
                                    highlightedIndex = (byte) runMenu(menuItems, visibleRows, menuX, menuY, false);
                                    switch (highlightedIndex) {
                                        case 0:
                                            // Row 0 opens the list from strings[9] as stage 1, and
                                            // row 1 opens the item list as stage 2; each starts on
                                            // its first row.
                                            menuItems = GameResources.splitString(GameResources.strings[9], '\n');
                                            subMenuChoice = 0;
                                            menuStage = 1;
                                            break;
                                        case 1:
                                            menuItems = MenuScreen.loadMenuItems();
                                            subMenuChoice = 0;
                                            menuStage = 2;
                                            break;
                                        case 2:
                                        	//帮助
                                            previousState = gameState;
                                            // The help text is shown in state 103, which returns
                                            // to 101 through previousState.
                                            gameState = 103;
                                            break;
                                        case 3:
                                        	//音乐设置
                                            previousState = gameState;
                                            gameState = 107;
                                            // The sound screen starts on the current setting: 0
                                            // when sound is on, 1 when off.
                                            selectedItem = GameResources.soundEnabled ? 0 : 1;
                                            break;
                                        case 4:
                                        	//启动MidletLauncher线程
                                            previousState = gameState;
                                            // The launcher runs on its own thread. After 100 ms
                                            // the menu state is put back and keys are cleared, so
                                            // a key pressed in between is not read as a menu
                                            // choice.
                                            new Thread(new MidletLauncher(this)).start();
                                            try {
                                                Thread.sleep(100L);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            gameState = previousState;
                                            resetKeyState();
                                            break;
                                        case 5:
                                        	//退出游戏。保存并退出
                                            SaveManager.saveGame();
                                            exitRequested = true;
                                            MyMIDlet.exitApp();
                                            break;
                                    }
                                    break;
                                case 1:
                                    subMenuChoice = (byte) runMenu(menuItems, visibleRows, menuX, menuY, true);
                                    switch (subMenuChoice) {
                                        case -1:
                                        // A cancel (-1) or row 2 goes back to the main menu.
                                        case 2:
                                        	//返回上一级
                                            menuItems = GameResources.splitString(GameResources.strings[0], '\n');
                                            menuStage = 0;
                                            break;
                                        case 0:
                                        	//重新开始
                                            noSavedGame[0] = true;

                                            for (int index = 0; index < SaveManager.saveNames.length; index++) {
                                                if (!SaveManager.saveNames[index].equals(GameResources.getString(4, 14))) {
                                                    noSavedGame[0] = false;
                                                    break;
                                                }
                                            }

                                            // A confirm dialog is shown only when some slot is in
                                            // use; answering no leaves stage 1 open.
                                            if (!noSavedGame[0] && !TextDialog.showConfirm(GameResources.getLine(GameResources.strings[4], 0, '\n', true), 1, 1)) {
                                                break;
                                            }
                                            //说明重置成功
                                            if (GameScreen.resetState()) {
                                                GameResources.releaseSet(GameResources.mainMenuSet);
                                                gameState = 105;
                                                GameScreen.accessState(0, 4, true);
                                                ScriptRunner.loadStage((byte) 39);
                                            } else {
                                            	TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 3, '\n', true), 1, 1);
                                            }
                                            break;
                                        case 1:
                                        	//继续游戏
                                            byte result = SaveManager.saveOrLoad(false);
                                            if (result == 2) {
                                                if (GameScreen.resetState()) {
                                                    GameResources.releaseSet(GameResources.mainMenuSet);
                                                    gameState = 105;
                                                    
                                                    GameScreen.accessState(0, 4, true);
                                                    ScriptRunner.loadStage((byte) 39);
                                                } else {
                                                    TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 3, '\n', true), 1, 1);
                                                }
                                            } else if (result == 1) {
                                            	
                                                GameResources.releaseSet(GameResources.mainMenuSet);
                                                //等待输入
                                                GameScreen.waitingInput = true;
                                                GameScreen.pendingKey = 0;
                                                gameState = 105;
                                                previousState = 101;
                                            }
                                            break;
                                    }
                                    break;
                                case 2:
                                    subMenuChoice = (byte) runMenu(menuItems, visibleRows, menuX, menuY, true);
                                    switch (subMenuChoice) {
                                        case -1:
                                        // A cancel (-1) or row 6 goes back to the main menu.
                                        case 6:
                                        	//返回
                                            menuItems = GameResources.splitString(GameResources.strings[0], '\n');
                                            menuStage = 0;
                                            break;
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                            // Rows 0 to 5 are the six item slots; the modulo keeps
                                            // the index inside the six-entry arrays.
                                            if (itemRestricted[subMenuChoice % itemRestricted.length]) {
                                                menuItems = GameResources.splitString(GameResources.strings[7], '\n');
                                                subSubMenuChoice = 0;
                                                menuStage = 3;
                                            } else if (GameResources.purchaseItem(12, 2)) {
                                                //刷新数据
                                            	menuItems = MenuScreen.loadMenuItems();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                	//下一级菜单
                                    subSubMenuChoice = (byte) runMenu(menuItems, visibleRows, menuX, menuY, true);
                                    switch (subSubMenuChoice) {
                                        case -1:
                                        case 2:
                                            // A cancel (-1) or row 2 reloads the item list and
                                            // returns to stage 2.
                                            menuItems = MenuScreen.loadMenuItems();
                                            menuStage = 2;
                                            break;
                                        case 0:
                                            switch (subMenuChoice) {
                                                case 0:
                                                case 1:
                                                case 2:
                                                case 3:
                                                case 4:
                                                case 5:
                                                    // A slot already used before is checked against its
                                                    // counters here; one used for the first time goes to
                                                    // the branch further down.
                                                    if (itemUnlocked[subMenuChoice % itemUnlocked.length]) {
                                                        // This leaves the choice when entry 6 + s is not
                                                        // positive and either entry s is 0 or less and
                                                        // purchaseItem(s, 2) fails, or entry s is 1 and
                                                        // purchaseItem(6 + s, 2) fails. Example: s 2, entry
                                                        // 8 at 0, entry 2 at 3 goes on, and entry 2 drops to
                                                        // 2 below.
                                                        if (itemCounters[6 + subMenuChoice % 6] <= 0 && (itemCounters[subMenuChoice % 6] <= 0 ? !GameResources.purchaseItem(subMenuChoice % 6, 2) : itemCounters[subMenuChoice % 6] == 1 && !GameResources.purchaseItem(6 + subMenuChoice % 6, 2))) {
                                                            break;
                                                        }
                                                        if (GameScreen.resetState()) {
                                                            GameResources.releaseSet(GameResources.mainMenuSet);
                                                            // The level comes from GameScreen.sequence by slot
                                                            // number and is loaded before play starts in script
                                                            // mode 2.
                                                            GameScreen.stage = GameScreen.sequence[subMenuChoice % GameScreen.sequence.length];
                                                            GameScreen.loadLevel(GameScreen.stage);
                                                            GameScreen.waitingInput = false;
                                                            ScriptRunner.mode = 2;
                                                            // Entry s is charged only when entry 6 + s is not
                                                            // positive.
                                                            if (itemCounters[6 + (subMenuChoice % 6)] <= 0) {
                                                                itemCounters[subMenuChoice % 6]--;
                                                            }
                                                            gameState = 105;
                                                        } else {
                                                            TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 3, '\n', true), 1, 1);
                                                        }
                                                        break;
                                                    }
                                                    // The first use is marked before the reset, so it
                                                    // stays marked even if the reset fails.
                                                    itemUnlocked[subMenuChoice % itemUnlocked.length] = true;//激活该关卡
                                                    switch (subMenuChoice) {
                                                        case 0:
                                                        case 1:
                                                        case 2:
                                                            if (GameScreen.resetState()) {
                                                                //释放资源
                                                                GameResources.releaseSet(GameResources.mainMenuSet);
                                                                gameState = 105;
                                                                // Slots 0, 1 and 2 start script stages 35, 36 and
                                                                // 37; stage 37 then falls into the empty default.
                                                                int scriptStage = 35;
                                                                 switch (subMenuChoice) {

                                                                    case 0:
                                                                        scriptStage = 35;
                                                                        break;
                                                                    case 1:
                                                                        scriptStage = 36;
                                                                        break;
                                                                    case 2:
                                                                        scriptStage = 37;
                                                                    default:break;

                                                                }
                                                                GameScreen.accessState(0, 4, true);
                                                                // Play starts with no level (-1) and the slot number
                                                                // as the sub stage, and the level is left for the
                                                                // script.
                                                                GameScreen.stage = -1;
                                                                GameScreen.subStage = (byte) (subMenuChoice % itemUnlocked.length);
                                                                GameScreen.waitingInput = false;
                                                                ScriptRunner.loadStage((byte) scriptStage);
                                                            } else {
                                                                TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 3, '\n', true), 1, 1);
                                                            }
                                                            break;
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                            // Slots 3 to 5 load a level from GameScreen.sequence
                                                            // directly, with startedFromTrickList set, and no use is
                                                            // charged.
                                                            if (GameScreen.resetState()) {
                                                                startedFromTrickList = true;
                                                                GameResources.releaseSet(GameResources.mainMenuSet);
                                                                GameScreen.stage = GameScreen.sequence[subMenuChoice % GameScreen.sequence.length];
                                                                GameScreen.waitingInput = false;
                                                                ScriptRunner.mode = 2;
                                                                GameScreen.loadLevel(GameScreen.stage);
                                                                gameState = 105;
                                                            } else {
                                                                TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 3, '\n', true), 1, 1);
                                                            }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 1:
                                            // Row 1 goes ahead when slot s still has uses or
                                            // purchaseItem(s, 2) succeeds; entry s is not lowered
                                            // in this branch.
                                            if (itemCounters[subMenuChoice % 6] > 0 || GameResources.purchaseItem(subMenuChoice % 6, 2)) {
                                                if (GameScreen.resetState()) {
                                                    GameResources.releaseSet(GameResources.mainMenuSet);
                                                    
                                                    // The script's current stage is set to 0 before the
                                                    // slot's stage from stageOrder is loaded in script
                                                    // mode 0.
                                                    ScriptRunner.currentStage = 0;
                                                    
                                                    ScriptRunner.loadStage(ScriptRunner.stageOrder[subMenuChoice % ScriptRunner.stageOrder.length]);
                                                    ScriptRunner.mode = 0;
                                                    GameScreen.stage = -1;
                                                    // No level is loaded yet; the slot number is left in
                                                    // pendingStage for GameScreen.
                                                    GameScreen.pendingStage = (byte) (subMenuChoice % ScriptRunner.stageOrder.length);
                                                    GameScreen.waitingInput = false;
                                                    gameState = 105;
                                                    GameScreen.accessState(0, 4, true);
                                                    
                                                } else {
                                                    TextDialog.showMessage(GameResources.getLine(GameResources.strings[4], 3, '\n', true), 1, 1);
                                                }
                                            }
                                            break;
                                    }
                                    break;
                            }
                            // Clears the key that confirmed or cancelled the choice, so the next
                            // pass does not read it again.
                            resetKeyState();
                            break;
                        case 103:
                        	//游戏说明
                            int scrollMax = (aboutText.length + 1) - ((screenHeight - 20) / GameResources.fontHeight);
                            // When all lines fit, the limit would be negative and is held at 0;
                            // for example 10 lines at 18 per screen give 11 - 18 = -7.
                            if (scrollMax < 0) {
                                scrollMax = 0;
                            }
                            //进入菜单循环
                            GameResources.runMenuLoop(scrollMax, previousState);
                            break;
                        case 104:
                        	//空界面
                            resetKeyState();
                            break;
                        case 105:
                        	//开始游戏
                            normalizedKey = pollKeyCode();
                            // A true result from update means play has ended. The game returns to
                            // the main menu and reloads the menu set released when play began.
                            if (GameScreen.update(normalizedKey)) {
                            	//返回菜单
                                gameState = 101;
                                // The menu set is reloaded only when it is empty, which is how it
                                // is left by a start from the menu.
                                if (GameResources.mainMenuSet.size() == 0) {
                                    GameResources.loadUiSet(1, GameResources.mainMenuSet, true);
                                }
                                // When sound is on, sound 1 is played on the return to the menu.
                                if (GameResources.soundEnabled) {
                                    GameResources.playSound(1, 0, 0);
                                }
                            } else if (normalizedKey != 0 || GameScreen.pendingKey != 0) {
                                // The key is polled again here. A key that update consumed
                                // with resetKeyState reads 0. So does a tap whose release the
                                // first poll applied, but that release restarted keyCooldown,
                                // which a reset clears: then the first key stays. A pending
                                // GameScreen.pendingKey value then replaces it and is consumed.
                                int repolledKey = pollKeyCode();
                                if (repolledKey != 0 || keyCooldown == 0) {
                                    normalizedKey = repolledKey;
                                }
                                if (GameScreen.pendingKey != 0) {
                                    normalizedKey = GameScreen.pendingKey;
                                    GameScreen.pendingKey = 0;
                                }
                                // On every screen but 17 and 18, keys -9 and -6 put the game into
                                // state 5 with resume phase 4 and reset MenuScreen.
                                if (GameScreen.currentScreen != 17 && GameScreen.currentScreen != 18) {
                                    switch (normalizedKey) {
                                        case -9:
                                        case -6:
                                            GameScreen.accessState(0, 5, true);
                                            GameScreen.resumePhase = 4;
                                            MenuScreen.reset();
                                            break;
                                        case -7:
                                            // -7 does the same and also opens MenuScreen in state
                                            // 1 with the list from strings[7], but only when the
                                            // game is not waiting for input; otherwise the key
                                            // does nothing.
                                            if (!GameScreen.waitingInput) {
                                                GameScreen.accessState(0, 5, true);
                                                GameScreen.resumePhase = 4;
                                                MenuScreen.reset();
                                                
                                                MenuScreen.menuItems = GameResources.splitString(GameResources.strings[7], '\n');
                                                MenuScreen.state = 1;

                                            } else {
                                                break;
                                            }

                                        default:
                                            break;
                                    }
                                    // Keys are cleared after every frame that had a key, including
                                    // keys that did nothing.
                                    resetKeyState();
                                } else {
                                    // On screens 17 and 18 only KEY_POUND acts. Screen 17 stops
                                    // the game and unloads its map. Screen 18 turns the letterbox
                                    // off and loads script stage 1.
                                    if (normalizedKey == Canvas.KEY_POUND) {
                                        switch (GameScreen.currentScreen) {
                                            case 17:
                                                GameScreen.waitingInput = false;
                                                ScriptRunner.mode = 2;
                                                GameResources.releaseSets();
                                                GameResources.unloadMap(GameScreen.currentScreen);
                                                GameScreen.stopped = true;
                                                break;
                                            case 18:
                                                GameResources.letterboxOn = false;
                                                GameScreen.waitingInput = true;
                                                ScriptRunner.mode = 0;
                                                ScriptRunner.loadStage((byte) 1);
                                                break;
                                        }
                                    }
                                    resetKeyState();
                                }
                            } else {
                                // With no key and no pending key, the frame ends after update.
                                break;
                            }

                            break;
                        case 106:

                            GameResources.sleep(100);
                            GameResources.repaintScreen();
                            break;
                        case 107:
                        	//进入菜单循环
                            GameResources.runMenuLoop(2, previousState);
                            //语音可用
                            if (selectedItem == 0) {
                                GameResources.soundEnabled = true;
                                if (previousState == 101) {
                                    GameResources.playSound(1, 0, 0);
                                    break;
                                }
                                GameResources.playSound(GameResources.currentSound, GameResources.soundLoops, GameResources.soundFormat);
                                break;
                            }
                            // The off choice calls playSound(0, 0, 0) while soundEnabled is true,
                            // and only then sets it false.
                            GameResources.soundEnabled = true;
                            GameResources.playSound(0, 0, 0);
                            GameResources.soundEnabled = false;
                            break;
                    }
                }
                //获得更新时间
                long newTimestamp = System.currentTimeMillis();
                // Waits out the rest of 100 ms: a pass that took 30 ms sleeps 70 ms, and one that
                // took 100 ms or more does not sleep.
                if (newTimestamp - currentTimestamp < 100) {
                	//每帧至少100毫秒
                    Thread.sleep(100 - (newTimestamp - currentTimestamp));
                }
                // The time is taken again after the sleep, so a long pass does not shorten the
                // next one.
                currentTimestamp = System.currentTimeMillis();
                //将帧计数器+1
                frameCounter++;
            }
        } catch (Exception e) {
            // Any exception ends the loop, and the game thread stops.
            e.printStackTrace();
        }
    }

    //运行菜单循环，返回选中项，可取消时按返回键得到-1
    public static int runMenu(String items[], int maxVisible, int x, int y, boolean cancellable) {
        // More visible rows than items are cut down to the item count.
        if (maxVisible > items.length) {
            maxVisible = items.length;
        }
        //菜单
        menuItems = items;
        //显示条目数
        visibleRows = (byte) maxVisible;
        //菜单位置XY
        menuX = x;
        menuY = y;
        //刷新标记
        GameScreen.dirtyFlags = 127;
        //清除键盘数据
        resetKeyState();

        // The loop runs on the calling thread, so run() does nothing else until a row is confirmed
        // or the menu is cancelled.
        int notFinished = 1;
        while (notFinished != 0) {

            // Counted here as well because run() is blocked, and paint still needs it for its
            // animations.
            frameCounter++;//帧数+1
            int key = pollKeyCode();
            if (key != 0) {
                switch (menuStage) {
                    default:
                        // Stages 1 and 2 move subMenuChoice, stage 0 highlightedIndex and stage 3
                        // subSubMenuChoice; the move is done for every key, before the key is
                        // checked as a confirm or cancel.
                        subMenuChoice = (byte) GameResources.moveSelection(subMenuChoice, items.length, key, 6);
                        break;
                    case 0://主菜单
                    	//记录上下的序号
                        highlightedIndex = (byte) GameResources.moveSelection(highlightedIndex, items.length, key, 6);
                        break;
                    case 3:
                        subSubMenuChoice = (byte) GameResources.moveSelection(subSubMenuChoice, items.length, key, 6);
                        break;
                }
                switch (key) {
                    case -8:
                    case -7:
                        // With cancelling off, -7 and -8 do nothing beyond the move above.
                        if (!cancellable) {
                            break;
                        }
                        notFinished = 0;
                        switch (menuStage) {
                            case 0:
                                // -1 in the stage's own index tells the caller that the menu was
                                // cancelled.
                                highlightedIndex = -1;
                                break;
                            case 3:
                                subSubMenuChoice = -1;
                                break;
                            default:
                                subMenuChoice = -1;
                                break;
                        }
                        break;
                    case -6:
                    case -5:
                    // Like -5 and -6, KEY_NUM5 confirms the current selection.
                    case Canvas.KEY_NUM5:

                        // -5, -6 and KEY_NUM5 end the loop on the row now chosen.
                        notFinished = 0;
                        break;
                }
                // Clearing after each key makes one press move one row; a held key does not keep
                // scrolling.
                resetKeyState();
            }
            // Repaints and waits 100 ms only while the menu stays open.
            if (notFinished != 0) {
            	//重绘画布，0.1s更新
                GameResources.repaintScreen();
                GameResources.sleep(100);
            }
        }
        resetKeyState();
        //刷新标记
        GameScreen.dirtyFlags = 127;

        // Outside state 101 a last repaint is made at once.
        if (gameState != 101) {
            GameResources.repaintScreen();
        }
        
        // The return is the index that this stage moves: highlightedIndex for 0, subSubMenuChoice
        // for 3 and subMenuChoice for 1 and 2.
        switch (menuStage) {
        //获得选中的值
            case 0:
                return highlightedIndex;
            case 3:
                return subSubMenuChoice;
        }

        return subMenuChoice;
    }
}
