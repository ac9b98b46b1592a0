/*
 * Runs the per-stage story scripts. resetState reads the command table (name, parameter count and
 * type flag for each of 19 commands) from data set 0, so it must run before loadStage or
 * parseLine. loadStage reads a stage's text file, keeps its command lines and groups them into
 * chapters. Each chapter opens with a header line that carries its id, and parseLine turns every
 * other line into a [type info, short params, string params] triple. runScript is called
 * repeatedly. In mode 0 each call runs one command and advances step, mode 1 counts down timer,
 * and nothing runs in mode 2 until other code sets mode back to 0, as Sprite.update does.
 */
import java.util.Vector;

/**
 * 脚本解释器，运行游戏剧情脚本。
 * @Background 解析剧情脚本文件并按章节逐行执行各种命令。
 */
public class ScriptRunner {

	/** 当前场景ID */
	public static byte currentStage = 0;

	/** 上一场景ID */
	public static byte previousStage = 0;

	/** 当前章节索引 */
	public static byte chapterIndex = 0;

	/** 保存的章节索引（用于跳转返回） */
	public static byte savedChapter = 0;

	/** 当前脚本行索引 */
	public static byte step = 0;

	/** 保存的脚本行索引 */
	public static byte savedStep = 0;

	/** 场景结束后返回的剧情场景ID */
	public static byte returnStage = 0;

	/** 场景结束后返回的章节ID */
	public static byte returnChapter = 0;

	/** 各场景的所有章节数据 */
	private static Vector chapters = new Vector();

	/** 原始数据集缓冲 */
	private static Vector rawData = new Vector();

	/** 脚本命令名称表 */
	private static String[] names = new String[19];

	/** 每条命令的参数数量 */
	private static byte[] counts = new byte[19];

	/** 每条命令的类型标志 */
	private static byte[] types = new byte[19];

	/** 脚本执行模式：0=正常，1=等待，2=阻塞 */
	public static byte mode = 0;

	/** 最近加载的关卡ID，以及在它之前加载的关卡ID（目的地99时跳回后者） */
	private static byte lastLevel = 0;
	private static byte previousLevel = 0;
	/**
	 * Number of runScript calls left in mode 1; set by command 10 with sub-command 0.
	 */
	private static short timer = 0;

	/** 各菜单槽位对应的剧情脚本场景ID（传给loadStage） */
	public static final byte[] stageOrder = {34, 29, 30, 33, 32, 31};

	/**
	 * 重置脚本解释器状态。
	 * @Implementation 重置章节索引、加载数据集、释放原始数据。
	 */
	public static void resetState() {
		// chapters is emptied, so loadStage has to run again before runScript can read a chapter.
		currentStage = 0;
		previousStage = 0;
		chapterIndex = 0;
		savedChapter = 0;
		step = 0;
		savedStep = 0;
		chapters.removeAllElements();

		// rawData is emptied at the end of this method, so every call normally reloads the set;
		// the check only skips loading when it already holds data.
		if (rawData.size() == 0) {
			GameResources.loadDataSet(0, rawData);
		}

		String[] tmpStr = {""};
		for (int i = 0; i < names.length; i++) {
			// Row i of the set describes command i: column 0 is its name (returned through
			// tmpStr), column 1 its parameter count and column 2 its type flag. The index i is the
			// itemType[0] value that runScript switches on.
			GameResources.accessPackedValue(rawData, i, 0, 0, tmpStr, false);
			names[i] = tmpStr[0];
			counts[i] = (byte) GameResources.accessPackedValue(rawData, i, 1, 0, null, false);
			types[i]  = (byte) GameResources.accessPackedValue(rawData, i, 2, 0, null, false);
		}

		rawData.removeAllElements();
	}

	/**
	 * 脚本主解释执行器。
	 * @Implementation 根据mode分为正常/等待/阻塞三种模式，
	 * 通过switch分发到各命令执行体。
	 */
	public static void runScript() {
		switch (mode) {
			case 0: {
				// Element 0 of a chapter holds its header params, chapter id first, and commands
				// start at element 1, hence step + 1.
				Vector chapter = (Vector) chapters.elementAt(chapterIndex);

				Vector item = (Vector) chapter.elementAt(step + 1);

				byte[] itemType = (byte[]) item.elementAt(0);
				short[] params = (short[]) item.elementAt(1);
				String[] strParams = (String[]) item.elementAt(2);

				// Commands 7, 8, 15 and 13 are handled here and the rest in the default switch;
				// only command 13 and a false showConfirm return before step is advanced.
				switch (itemType[0]) {
					case 7:
						// Command 7 has params {variable, op, value}: op 0 adds, 1 subtracts, 2
						// assigns. An assigned positive value in variables 1..6 sets
						// itemRestricted[index - 1], and variables 7 and 8 are copied to subStage
						// and pendingStage.
						if (params[0] >= 0 && params[0] < GameScreen.scriptVars.length) {
							switch (params[1]) {
								case 0:
									GameScreen.scriptVars[params[0]] += params[2];
									break;
								case 1:
									GameScreen.scriptVars[params[0]] -= params[2];
									break;
								case 2:
									GameScreen.scriptVars[params[0]] = (byte) params[2];
									if (params[0] >= 1 && params[0] <= 6 && GameScreen.scriptVars[params[0]] > 0 && !GameCanvas.itemRestricted[params[0] - 1]) {
										GameCanvas.itemRestricted[params[0] - 1] = true;
									} else if (params[0] == 7) {
										GameScreen.subStage = GameScreen.scriptVars[params[0]];
									} else if (params[0] == 8) {
										GameScreen.pendingStage = GameScreen.scriptVars[params[0]];
									}
									break;
							}
						}
						break;
					case 8:
						// The jump happens only when the variable lies in the inclusive range
						// params[1]..params[2]; for example a value of 3 with range 2..5 enters
						// stage params[3] at chapter params[4].
						if (params[0] >= 0 && params[0] < GameScreen.scriptVars.length && GameScreen.scriptVars[params[0]] >= params[1] && GameScreen.scriptVars[params[0]] <= params[2]) {
							enterStage((byte)  params[3], params[4]);
						}

						break;
					case 15:
						byte newStage = (byte) params[0];

						// Destination 99 means the level held in previousLevel. previousLevel then
						// takes lastLevel, the level loaded last, and lastLevel the new one.
						if (newStage == 99) {
							newStage = previousLevel;
						}

						// Example: lastLevel 5 and previousLevel 3 with destination 99 load level
						// 3 and leave previousLevel 5 and lastLevel 3, so repeated 99 jumps
						// alternate between the two levels.
						previousLevel = lastLevel;
						lastLevel = newStage;

						GameScreen.stage = newStage;
						returnStage = (byte) params[1];
						returnChapter = (byte) params[2];
						mode = 2;
						GameScreen.loadLevel(newStage);
						break;
					case 13:
						// Returning skips step++, so the position stays on this command.
						mode = 2;
						return;
					default:
						switch (itemType[0]) {
							case 1:
								enterStage((byte) params[0], params[1]);
								break;
							case 2:
								byte destStage = (byte) params[0];

								// Same destination-99 rule as command 15, but no return point is
								// recorded and mode is left as it is.
								if (destStage == 99) {
									destStage = previousLevel;
								}

								previousLevel = lastLevel;
								lastLevel = destStage;

								GameScreen.loadLevel(destStage);
								break;
							case 4:
								// params[0] picks the screen edge (0 is x 0, otherwise
								// screenWidth), params[1] a sprite type in 2..9 and params[2] a
								// strip offset. Example {1, 3, 2}: a type-3 sprite at the right
								// edge gets strip 1 + 2 * 2 = 5, and other shown sprites at that
								// edge are hidden; params[1] 0 hides every shown sprite at the
								// edge.
								for (int i = 0; i < GameScreen.objects.size(); i++) {
									Sprite sprite = (Sprite) GameScreen.objects.elementAt(i);

		 							if (sprite.frames != null && sprite.position[0] == (params[0] == 0 ? 0 : GameCanvas.screenWidth) && sprite.state[4] >= 2 && sprite.state[4] <= 9) {
										if (params[1] == 0 && sprite.state[5] != -1) {
											sprite.setState(-1);
										} else if (sprite.state[4] == params[1]) {
											sprite.setState(params[0] + params[2] * 2);
										} else if (sprite.state[5] != -1) {
		 			 						sprite.setState(-1);
										}
									}
								}

								// The repaint and the 100 ms pause let the change show before the
								// next command runs.
								GameScreen.dirtyFlags |= 3;
								GameResources.repaintScreen();
								GameResources.sleep(100);
								break;
							case 6:
								// loadStage replaced params with one chapter id per option, so the
								// chosen index selects the chapter to continue with.
								selectChapter(params[TextDialog.showChoice(null, strParams)]);
								break;
							case 9:
								GameResources.playSound((byte) params[0], (byte) params[1], (byte) params[2]);
								break;
							case 11:
								triggerEvent(params[0], params[1], params[2]);
								break;
							case 10:
								switch (params[0]) {
									case 0:
										timer = params[1];
										mode = 1;
										break;
									case 1:
										GameResources.shakeTime = (byte) params[1];
										break;
									case 2:
										GameResources.flashTime = (byte) params[1];
										break;
									case 3:
										GameResources.blackoutTime = (byte) params[1];
										break;
									case 4:
									case 5:
										// Sub-command 4 turns the letterbox on and 5 turns it off.
										GameResources.letterboxOn = params[0] == 4;
										break;
								}
								break;
							case 5:
								String text = strParams[0];

								// Text before the first ':' becomes the dialog title and the rest
								// is shown as the message.
								int delim = text.indexOf(58);

								if (delim != -1) {
									TextDialog.title = text.substring(0, delim);
									text = text.substring(delim + 1);
								}

								// On false, step is not advanced, so this line runs again on the
								// next call.
								if (!TextDialog.showConfirm(text, (byte) params[0], (byte) params[1])) {
									return;
								}
								break;
							case 14:
								SaveManager.saveOrLoad(true);
								break;
							case 16:
								// Command 16 has params {item, chapter on success, chapter on
								// failure}. A count of zero or less requires a purchase; a count
								// of exactly 1 for items below 6 also requires the companion item
								// 6 + item, held or bought.
								if (GameCanvas.itemCounters[params[0]] <= 0) {
									if (GameResources.purchaseItem(params[0], 2)) {
										selectChapter(params[1]);
									} else {
										selectChapter(params[2]);
									}
								} else if (GameCanvas.itemCounters[params[0]] == 1 && params[0] < 6) {
									if (GameCanvas.itemCounters[6 + (params[0] % 6)] <= 0 && !GameResources.purchaseItem(6 + params[0], 2)) {
										selectChapter(params[2]);
									} else {
										selectChapter(params[1]);
									}
								} else {
									selectChapter(params[1]);
								}
								break;
							case 17:
								// With k = params[0] % 6 this goes ahead when companion 6 + k is
								// held, when item k is at zero or less and a purchase succeeds,
								// when its count is other than 1, or when the companion is bought.
								// Example: params[0] 8 gives k 2 and loads sequence[8 % length].
								if (GameCanvas.itemCounters[6 + (params[0] % 6)] > 0 || (GameCanvas.itemCounters[params[0] % 6] <= 0 ? GameResources.purchaseItem(params[0] % 6, 2) : GameCanvas.itemCounters[params[0] % 6] != 1 || GameResources.purchaseItem(6 + (params[0] % 6), 2))) {
									GameScreen.stage = GameScreen.sequence[params[0] % GameScreen.sequence.length];
									GameScreen.loadLevel(GameScreen.stage);
			 
		 							GameScreen.waitingInput = false;
		 
									mode = 2;
	 
		 							if (GameCanvas.itemCounters[6 + (params[0] % 6)] <= 0) {
		 								GameCanvas.itemCounters[params[0] % 6]--;
		 							}
								}
								break;
							case 18:
								// Command 18 stops the game: it blocks the script, releases the
								// sets, unloads the current map and sets stopped.
								GameScreen.waitingInput = false;

								mode = 2;

									GameResources.releaseSets();
	 								GameResources.unloadMap(GameScreen.currentScreen);
	 								GameScreen.stopped = true;
								break;
							default:
								break;
						}
				}


				step++;

				// After the chapter's last command the next chapter by position, not by id, runs
				// from its first command.
				if (step >= chapter.size() - 1) {
					step = 0;

					chapterIndex++;
				}
				break;
			}
			case 1:
				timer--;
				if (timer <= 0) {
					mode = 0;
				}
				break;
		}

	}

	/**
	 * 触发场景事件，修改指定精灵的状态。
	 * @Implementation 遍历场景精灵列表，找到匹配type的精灵切换其帧条索引。
	 * @param type Sprite类型
	 * @param stateIndex 帧条索引
	 * @param loopCount 循环次数（9=无限循环且不阻塞；其他正值阻塞脚本直到播完）
	 */
	public static void triggerEvent(int type, int stateIndex, int loopCount) {
		// Only the first sprite of the given type is changed, because of the break below.
		for (int i = 0; i < GameScreen.objects.size(); i++) {
			Sprite sprite = (Sprite) GameScreen.objects.elementAt(i);

			if (sprite.frames != null && sprite.state[4] == type) {
				// A non-positive loopCount hides the sprite. The value 9 loops without blocking;
				// any other positive value blocks the script until the sprite's loop count runs
				// out.
				if (loopCount <= 0) {
					if (sprite.state[5] != -1) {
						sprite.setState(-1);
					}
				} else {
					sprite.setState(stateIndex);
					sprite.state[7] = (byte) loopCount;

					if (loopCount != 9) {
						mode = 2;
					}
				}
				break;
			}
		}

		// The repaint and pause happen even when no sprite matched.
		GameScreen.dirtyFlags |= 3;
		GameResources.repaintScreen();
		GameResources.sleep(100);
	}

	/**
	 * 进入指定场景。
	 * @Implementation 加载场景后搜索目标章节，
	 * 特殊场景(0=保持当前,99=返回上一个)有章节交换逻辑。
	 * @param stageId 场景ID
	 * @param chapterId 章节ID
	 */
	public static void enterStage(byte stageId, short chapterId) {
		// loadStage sets chapterIndex and step to 0 when it loads another script, so the position
		// to save is read first.
		byte fromChapter = chapterIndex;
		byte fromStep = step;
		// loadStage fails only when stage 19's required item is neither held nor bought; the game
		// then stops as with command 18.
		if (!loadStage(stageId)) {
			mode = 2;

			GameResources.releaseSets();
			GameResources.unloadMap(GameScreen.currentScreen);
			GameScreen.stopped = true;
			return;
		}

		// Stage 99 swaps the current and saved positions, so it resumes where the last jump was
		// made, and a second 99 swaps back.
		if (stageId == 99) {
			byte swap = fromChapter;

			chapterIndex = savedChapter;
			savedChapter = swap;

			swap = fromStep;
			step = savedStep;
			savedStep = swap;
		} else {
			// Stage 0 keeps the current script, so only the chapter changes and no position is
			// saved.
			if (stageId != 0) {
				savedChapter = fromChapter;
				chapterIndex = 0;
				savedStep = fromStep;
				step = -1;
			}

			selectChapter(chapterId);
		}
	}

	/**
	 * 选择指定ID的剧情章节。
	 * @param chapterId 章节ID
	 */
	private static void selectChapter(short chapterId) {
		// Chapters are searched by id in order; when no id matches, the position is left
		// unchanged. step becomes -1 because runScript adds one after the command.
		for (byte i = 0; i < chapters.size(); i++) {
			if (((short[])  ((Vector) chapters.elementAt(i)).elementAt(0))[0] == chapterId) {
				chapterIndex = i;
				step = -1;
				break;
			}
		}
	}

	/**
	 * 加载场景的剧情脚本文件。
	 * @Implementation 以文本格式解析章节和对话命令，
	 * 格式: /命令代码(2字符) + 参数 + 换行。
	 * @param stage 场景ID
	 * @return 是否加载成功
	 */
	public static boolean loadStage(byte stage) {
		if (stage == 0) {
			return true;
		}

		// A stage that is already current is not reloaded; 99 is compared before it is resolved to
		// previousStage.
		if (stage != currentStage) {
			if (stage == 99) {
				stage = previousStage;
			}

			if (stage == 19 && GameCanvas.itemCounters[13] <= 0 && !GameResources.purchaseItem(13, 2)) {
				return false;
			}

			try {
				chapters.removeAllElements();

				// Stage n reads file 12 + n; for example stage 3 reads file 15.
				String[] script = splitLines(new String(GameResources.loadFile(12 + stage), "UTF-8"));

				short curChapter = 0;
				short[] chapterStarts = new short[script.length];

				String prefix = new StringBuffer().append('/').append(names[0]).toString();

				for (short i = 0; i < script.length; i++) {
					// A header counts only when the next line is not also a header, so of
					// consecutive headers only the last starts a chapter.
					if (i < script.length - 1 && script[i].startsWith(prefix) && !script[i + 1].startsWith(prefix)) {
						chapterStarts[curChapter] = i;
						curChapter++;
					}
				}

				// This entry marks the end of the last chapter, so chapter i covers
				// chapterStarts[i] up to chapterStarts[i + 1].
				chapterStarts[curChapter] = (short) script.length;

				chapterIndex = 0;
				step = 0;

				for (int i = 0; i < curChapter; i++) {
					Vector chapter = new Vector();

					for (int j = chapterStarts[i]; j < chapterStarts[i + 1] && j < script.length; j++) {
						Vector item = parseLine(script[j]);

						byte[] itemType = (byte[]) item.elementAt(0);

						// Lines that are not commands (-1) are dropped, and a header (type 0) adds
						// only its params, which become the chapter's element 0.
						switch (itemType[0]) {
							case -1:
								break;
							case 0:
								chapter.addElement(item.elementAt(1));
								break;
							// For command 6 the first param is the option count n; the next n
							// lines each hold an option as "chapterId.text". The case then falls
							// through to add the item.
							case 6:
								itemType[1] = (byte) ((short[]) item.elementAt(1))[0];
								itemType[2] = itemType[1];

								short[] options = new short[itemType[1]];
								String[] text = new String[itemType[1]];

								for (int l = 0; l < itemType[1]; l++) {
									options[l] = Short.parseShort(GameResources.getLine(script[j + 1 + l].substring(1), 0, (char) 46, true));

									text[l] = GameResources.getLine(script[j + 1 + l].substring(1), 0, (char) 46, false);
								}

								item.setElementAt(options, 1);
								item.setElementAt(text, 2);
							default:
								chapter.addElement(item);
								break;
						}
					}

					// Chapters with no commands are not kept, so later chapters move down one
					// index.
					if (chapter.size() > 1) {
						chapters.addElement(chapter);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			previousStage = currentStage;
			currentStage = stage;

			System.gc();
		}
		return true;
	}

	/**
	 * 解析单行脚本命令。
	 * @Implementation 首字符'/'起始，2字符命令代码，后续为参数。
	 * @param line 脚本行
	 * @return 解析后的Vector(0=命令类型数组[type,paramCount,subType], 1=short[]参数, 2=String参数)
	 */
	private static Vector parseLine(String line) {
		Vector item = new Vector();

		byte[] itemType = new byte[3];

		itemType[0] = -1;

		short[] params = null;
		String[] strParams = null;

		item.addElement(itemType);
		item.addElement(params);
		item.addElement(strParams);

		try {
			if (line.charAt(0) != '/') {
				return item;
			}

			// Two characters after the '/' name the command, and the rest holds its '.'-separated
			// parameters.
			String code = line.substring(1, 3);

			String data = line.substring(3);

		for (byte i = 0; i < names.length; i++) {
				if (code.toLowerCase().equals(names[i])) {
					if (counts[i] > 0) {
						params = new short[counts[i]];

						for (int j = 0; j < counts[i]; j++) {
							params[j] = Short.parseShort(GameResources.getLine(data, j, (char) 46, true));
						}

						item.setElementAt(params, 1);
					}

		 // Type 1 takes its text from the last parameter field; types above 1 return with
		 // itemType[0] still -1, so loadStage drops the line.
		 if (types[i] == 1) {
			 strParams = new String[1];
							strParams[0] = GameResources.getLine(data, counts[i] - 1, (char) 46, false);

							item.setElementAt(strParams, 2);
						} else if (types[i] > 1) {
							return item;
						}

						itemType[0] = i;
						itemType[1] = counts[i];
						itemType[2] = types[i];

						item.setElementAt(itemType, 0);
						return item;
					}
				}

			return item;
	 } catch (Exception ex) {
		 ex.printStackTrace();

 		itemType[0] = -1;
 
 		item.setElementAt(itemType, 0);
		return item;
	 }
	}

	/**
	 * 将UTF-8字符串按行分割，跳过注释和无关行。
	 * @param str 脚本文件内容
	 * @return 有效脚本行数组
	 */
	private static String[] splitLines(String str) {
		Vector lines = new Vector();

		int index = 0;
		int commentStart = 0;

		// A leading byte-order mark is removed before the lines are split.
		if (str.charAt(index) == 0xFEFF || str.charAt(index) == 0xFFFE) {
			str = str.substring(index + 1);
		}

		String token;

 		while (true) {
			index = str.indexOf(10);

			// No newline left, or one at index 0: the remaining text is added as the last line.
			if (index <= 0) {
				if (str.length() != 0) {
					token = str;

					commentStart = token.indexOf("//");

					if (commentStart > 0) {
						token = token.substring(0, commentStart);
					}

					lines.addElement(token);
				}
				break;
			}

			// Only lines starting with '/' (commands) or '.' (choice options) are kept, and lines
			// starting with "//" are skipped.
			if (!str.startsWith("//")) {
				if (str.charAt(0) == '/' || str.charAt(0) == '.') {
			// 去掉行尾的'\r'
			token = str.substring(0, index - 1);

			commentStart = token.indexOf("//");

			if (commentStart > 0) {
				token = token.substring(0, commentStart);
			}

			lines.addElement(token);
				}
			}

			if (str.length() == 2) break;

			str = str.substring(index + 1);
		}

		String[] result = new String[lines.size()];

		for (int i = 0; i < lines.size(); i++) {
			result[i] = (String) lines.elementAt(i);
		}

		lines.removeAllElements();

		return result;
	}
}
