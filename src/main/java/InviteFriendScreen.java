import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * 好友推荐界面，让用户输入好友手机号以推荐游戏。
 * @Implementation 每次显示新建实例，使用Form[TextField]实现输入界面，
 * 点击发送后保存号码并返回主屏幕。
 */
public class InviteFriendScreen implements CommandListener {

	/** 最近一次创建的实例（命令监听器） */
	private static InviteFriendScreen instance = null;

	/** 返回命令 */
	private static final Command backCommand = new Command("返回", Command.EXIT, 1);

	/** 发送命令 */
	private static final Command sendCommand = new Command("发送", Command.OK, 1);

	/** 用户输入的好友手机号 */
	public static String inviteNumber = null;

	/** 推荐界面表单 */
	private static Form form = null;

	/** 手机号输入框 */
	private static TextField phoneField = null;

	/**
	 * 构造函数，创建推荐表单和输入框。
	 * @Implementation 设置提示信息，添加返回和发送命令，注册监听器。
	 */
	public InviteFriendScreen() {
		// form and phoneField are static and rebuilt on every construction, so only the newest
		// instance is the listener for the fields read in commandAction.
		form = new Form("好友推荐");
		// The field accepts at most 15 characters. PHONENUMBER, not NUMERIC: a NUMERIC field holds
		// only an int, which drops the 11th digit of a mobile number.
		phoneField = new TextField("本功能将把这个好玩的游戏推荐给您的朋友，让他们与您分享游戏的乐趣。请输入好友的手机号码", null, 15, TextField.PHONENUMBER);
		form.append(phoneField);
		form.setTicker(new Ticker("请输入好友的手机号码"));
		form.addCommand(backCommand);
		form.addCommand(sendCommand);
		form.setCommandListener(this);
	}

	/**
	 * 显示推荐界面。
	 * @Implementation 新建实例并切换到Form显示。
	 */
	public static void show() {
		// A fresh instance is built on every call, so text typed earlier is not shown again.
		instance = new InviteFriendScreen();

		Display.getDisplay(MyMIDlet.instance).setCurrent(form);
	}

	/**
	 * 命令处理回调。
	 * @Implementation 返回命令清空号码返回主屏幕；发送命令保存号码返回主屏幕。
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == backCommand) {
			inviteNumber = null;

			Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.mainScreen);
		} else if (c == sendCommand) {
			inviteNumber = phoneField.getString();
			// An empty entry is stored as null, so inviteNumber is either null or a non-empty
			// phone number. The back command also clears it to null.
			if (inviteNumber != null && inviteNumber.length() == 0) {
				inviteNumber = null;
			}

			Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.mainScreen);
		}
	}
}
