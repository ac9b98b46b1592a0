import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet入口点，管理应用生命周期。
 * @Implementation 若loadChannelInfo返回失败则退出；mainScreen和engine
 * 为全局单例，只创建一次。
 */
public class MyMIDlet extends MIDlet {

	/** MIDlet单例实例 */
	public static MyMIDlet instance = null;

	/** 主游戏画布单例 */
	public static GameCanvas mainScreen = null;

	/** 短信确认画布单例 */
	public static MessageCanvas messageCanvas = null;

	/**
	 * MIDlet构造函数，初始化游戏各组件。
	 * @Implementation 先检查初始化结果，失败则退出；再创建画布和显示。
	 */
	public MyMIDlet() {
		// Set before anything else, because exitApp and every screen reach the MIDlet through this
		// static.
		instance = this;
		if (!GameResources.loadChannelInfo()) {
			exitApp();
			return;
		}

		// The null checks keep mainScreen and messageCanvas to one instance each, even if the MIDlet
		// is constructed again.
		if (mainScreen == null) {
			mainScreen = new GameCanvas();
			Display.getDisplay(this).setCurrent(mainScreen);
		}

		if (messageCanvas == null) {
			messageCanvas = new MessageCanvas();
		}
	}

	/**
	 * MIDlet启动回调，通知主画布恢复（音乐、游戏循环）。
	 */
	protected void startApp() {
		if (mainScreen != null) {
			mainScreen.showNotify();
		}
	}

	/**
	 * MIDlet暂停回调，通知主画布暂停。
	 */
	protected void pauseApp() {
		if (mainScreen != null) {
			mainScreen.hideNotify();
		}
	}

	/**
	 * MIDlet销毁回调。
	 */
	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * 退出应用。
	 * @Implementation 先destroyApp再notifyDestroyed，最后清空instance引用。
	 */
	public static void exitApp() {
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		} catch (Exception ex) {
		}
	}
}
