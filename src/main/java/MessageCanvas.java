/*
 * Shows a scrollable message box and, on confirm, runs a set number of RequestWorker threads one
 * after another; their outcome becomes the dialog's return value. showDialog wraps the text, opens
 * a Controller, puts the shared canvas on the display and then blocks its caller, repainting every
 * 100 ms until active is cleared. A separate thread in run takes the latest key stored by
 * keyPressed, scrolls, confirms or cancels, and on confirm calls awaitResult once per repeat. All
 * fields are static and shared by these threads, so they describe one dialog at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * 实现一个通用的消息框。屏幕上列出消息，提供方向键翻屏和OK键确认功能。
 */
public class MessageCanvas extends Canvas implements Runnable {

   public static int screenWidth;
   public static int screenHeight;
   public static String title = null;
   public static String footer = null;
   /**
    * busy is set by awaitResult and polled until another thread clears it; result holds the latest
    * outcome and is what showDialog returns; active keeps showDialog's repaint loop running.
    */
   public static boolean busy = false;
   public static boolean result = false;
   public static boolean active = false;

   public static String[] lines = null;    /* 消息文本的行表 */
   public static int visibleLines = 0;      /* 行表能够同时显示的行数 */
   public static int scrollOffset = 0;        /* 行表屏幕当前滚动偏移行数 */

   public static int repeatCount = 0;      /* 确认后重复请求的次数 */
   /**
    * Counts requests that succeeded; see run for how it is settled after a confirm.
    */
   public static byte tally = 0;
   private static String hintText = " ";
   private static Controller currentScreen = null;
   /**
    * Written by the UI thread in keyPressed and read by the run thread, hence volatile; 0 means no
    * key waiting.
    */
   private static volatile int pendingKey = 0; // 最近按下的键
   /**
    * The key run handles in the current pass; scrollLines reads it, with -1 moving the view up and
    * -2 down.
    */
   private static int command = 0;

   public MessageCanvas() {
      try {
         MessageCanvas.screenWidth = GameCanvas.screenWidth;
         MessageCanvas.screenHeight = GameCanvas.screenHeight;
         setFullScreenMode(true);
      } catch(Exception ex) {
      }
   }

   /**
    * 解析文本流，显示消息框。
    * @param screen 要打开的控制器编号
    * @param title 标题
    * @param footer 底部提示
    * @param text 消息文本
    * @param repeat 确认后重复请求的次数
    * @return true表示确认后所有请求都成功
    */
   public static boolean showDialog(int screen, String title, String footer, String text, int repeat) {
      MessageCanvas.title = title;
      MessageCanvas.footer = footer;
      MessageCanvas.repeatCount = repeat;
      // Lines wrap to the screen width less 20, and visibleLines fits them into the height less
      // 20: 320 px with a 20 px font gives 15, capped at the line count.
      lines = GameResources.wrapText(text, screenWidth - 20, false, 0, true);
      visibleLines = (screenHeight - 20) / GameResources.fontHeight;
      if (visibleLines > lines.length) visibleLines = lines.length;
      // A null controller skips the key thread: the box shows for 300 ms and showDialog returns
      // false.
      currentScreen = Controller.open(screen);
      Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.messageCanvas);
      if (currentScreen == null) {
         result = false;
         try {
            Thread.sleep(300L);
         } catch (InterruptedException e) {
         }
      } else {
         // The loop below ends only when run clears active, either on cancel or on the key that
         // closes the box.
         active = true;
         // 开始按键响应
         new Thread(MyMIDlet.messageCanvas).start();

         while(active) {
            try {
               MyMIDlet.messageCanvas.repaint();
               MyMIDlet.messageCanvas.serviceRepaints();
               Thread.sleep(100L);
            } catch(Exception ex) {
               ex.printStackTrace();
            }
         }
      }
      /* 恢复MessageCanvas状态 */
      try {
         // Cleanup runs on both paths; with lines null a later paint draws only the black
         // background.
         resetState();
         lines = null;
         MyMIDlet.messageCanvas.repaint();
         Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.mainScreen);
      } catch(Exception ex) {
      }
      return result;
   }

   /**
    * Example: 12 lines with 5 visible allow offsets 0 to 7, so an up at 0 or a down at 7 is
    * clamped back. When all lines fit, the limit is 0 and the offset stays 0.
    */
   public static void scrollLines() {
      // 处理上翻和下翻
      if (command == -1 || command == -2) {
         if (command == -1) {
            scrollOffset--;
         } else if (command == -2) {
            scrollOffset++;
         }
         if (scrollOffset <= 0) {
            scrollOffset = 0;
         } else if (scrollOffset >= lines.length - visibleLines) {
            scrollOffset = lines.length - visibleLines;
         }
      }
   }

   /**
    * Run also calls this before every request, so each awaitResult starts with no key waiting and
    * visibleLines at 0, after which the state-0 branch of paint draws no lines.
    */
   public static void resetState() {
      scrollOffset = 0;
      visibleLines = 0;
      command = 0;
      pendingKey = 0;
      Controller.clear();
   }

   /**
    * Blocks the calling thread, polling every 100 ms, until busy is cleared elsewhere; the
    * RequestWorker started here is handed this canvas, and result is read only after the wait.
    */
   public boolean awaitResult() {
      busy = true;
      result = false;
      new Thread(new RequestWorker(this)).start();
      while (busy) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }
      busy = false;
      return result;
   }

   /**
    * Shares its lock with the clearing blocks in run, so a key stored between reading and clearing
    * survives. Only the newest key is kept.
    */
   public synchronized void keyPressed(int keyCode) {
      // 按键转换为内部键
      int key = GameResources.normalizeKey(keyCode);
      // 存储按键，由独立线程响应
      if (pendingKey != key) {
         pendingKey = key;
      }
   }

   /**
    * The text drawn while the controller is in states 1 to 5.
    */
   public static void setHint(String param) {
      hintText = param;
   }

   protected void paint(Graphics g) {
      int maxHeight = screenHeight - 20;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (lines == null) {
         return;
      }
      // Height of the text block, capped at the screen height less 20 and used to centre it: 5
      // lines at 20 px on a 320 px screen start at 160 - 50 = 110.
      short height = (short)Math.min(lines.length * GameResources.fontHeight, maxHeight);
      g.setFont(GameResources.font);
      GameResources.drawBox(g, 0, 0, screenWidth, screenHeight, 0, 1, 0, 0);
      // The controller's state picks the view: 0 lists the message, 1 to 3 show hintText, and 4
      // and 5 add a fixed second line below it.
      switch (Controller.getState()) {
      case 0:
         if (visibleLines == 0) {
            return;
         }
         if (lines == null) {
            return;
         }
         int limit = lines.length;
         if (limit > visibleLines) {
            limit = visibleLines;
         }
         int offset = 0;
         for (int i = 0; i < limit; i++) {
            int index = i + scrollOffset;
            if (index >= lines.length) break;
            // The shift applies after the subtraction, so x is (screenWidth - textWidth) / 2: 240
            // and 100 give 70.
            GameResources.drawShadowText(lines[index],
                  screenWidth - GameResources.font.stringWidth(lines[index]) >> 1,
                  screenHeight / 2 - height / 2 + offset, g, 16776875, 0);
            offset += GameResources.fontHeight;
         }
         // 绘制箭头
         if (scrollOffset > 0) {
            // frameCounter / 2 % 2 alternates 0 and 1, so the arrows bob by 2 px; the up arrow
            // shows while lines are hidden above, the down arrow while lines remain below.
            GameResources.drawSpriteFromSet(g, GameResources.spriteSets, screenWidth >> 1,
                  10 + 2 * (GameCanvas.frameCounter / 2 % 2), 4, 0, null);
         }
         if (scrollOffset + limit < lines.length) {
            GameResources.drawSpriteFromSet(g, GameResources.spriteSets, screenWidth >> 1,
                  screenHeight - 10 - 2 * (GameCanvas.frameCounter / 2 % 2), 4, 1, null);
         }
         MenuScreen.paintSoftKeys(g, 0, 1);
         break;
      case 1:
      case 2:
      case 3:
         GameResources.drawShadowText(hintText,
            screenWidth / 2 - GameResources.font.stringWidth(hintText) / 2,
            screenHeight / 2 - GameResources.fontHeight + 5,
            g, 16776875, 0);
         break;
      case 4:
      case 5:
         GameResources.drawShadowText(hintText,
            screenWidth / 2 - GameResources.font.stringWidth(hintText) / 2,
            screenHeight / 2 - GameResources.fontHeight * 2 + 5,
            g, 16776875, 0);
         GameResources.drawShadowText("\u6309\u4efb\u610f\u952e\u8fd4\u56de\uff01",
            screenWidth / 2 - GameResources.font.stringWidth("\u6309\u4efb\u610f\u952e\u8fd4\u56de\uff01") / 2,
            screenHeight / 2 + GameResources.fontHeight + 5,
            g, 16776875, 0);
         break;
      default:
         break;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   public void run() {
      try {
         boolean goBack = true;
         while(goBack) {
            // Each pass takes the latest stored key; keys pressed between passes replace one
            // another.
            command = pendingKey;
            scrollLines();
            // 确认键：按次数发出请求
            if (command == -6 || command == Canvas.KEY_NUM5 || command == -5) {
               goBack = false;
               byte prevCount = MessageCanvas.tally;
               int checkTimes = 0;
               while(checkTimes < repeatCount) {
                  resetState();
                  result = awaitResult();
                  if (result) {
                     MessageCanvas.tally++;
                  } else {
                     break;
                  }
                  checkTimes++;
               }
               // Example: tally 2 and three repeats that all succeed raise it to 5, then 5 - (3 +
               // 2) leaves 0; a failure skips this and keeps the successes. With repeatCount 0 no
               // request runs and result keeps its earlier value.
               if (result) MessageCanvas.tally -= (repeatCount + prevCount);
            } else if (command == -7) {
               // 取消键
               result = false;
               active = false;
               return;
            }
            // Only the key just handled is cleared, under keyPressed's lock: a key stored after
            // command was read waits for the next pass instead of being lost.
            synchronized (this) { if (pendingKey == command) pendingKey = 0; }
            command = 0;
            repaint();
         }
         // 等待任意键关闭消息框
         while (true) {
            command = pendingKey;
            if (command != 0) {
               active = false;
            }
            synchronized (this) { if (pendingKey == command) pendingKey = 0; }
            command = 0;
            if (!active) {
               return;
            }
            repaint();
         }
      } catch(Exception ex) {
      }
   }

   /**
    * The controller opened by the latest showDialog, null if that open failed; closing the box
    * does not clear it.
    */
   static Controller currentScreenOf() {
      return currentScreen;
   }

}
