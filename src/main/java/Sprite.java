import javax.microedition.lcdui.Graphics;

/**
 * 精灵对象类，管理游戏中可渲染的动画实体。
 * state数组布局：[0]=isoX, [1]=isoY, [2]=inX, [3]=inY,
 * [4]=type, [5]=frameStripIdx, [6]=frameIdx, [7]=loopCount。
 */
public class Sprite {

	/** 屏幕坐标[x,y] */
	protected short[] position;

	/** 状态数组：[isoX,isoY,inX,inY,type,frameStripIdx,frameIdx,loopCount] */
	protected byte[] state;

	/** 帧动画计时器，每次update递增，帧间隔到时切换帧 */
	protected byte frameTimer;

	/** 精灵帧数据：[stripIdx][frameIdx] */
	protected short[][] frames;

	/** 标志：位0-3=帧间隔，位4-9=精灵类型 */
	protected int flags;

	/** 帧间隔倍数 */
	protected byte intervalScale = 1;

	/** 精灵高度 */
	protected short height;

	/** 精灵宽度 */
	protected short width;

	/** 精灵标识ID */
	protected int animId;

	/**
	 * 重置精灵到默认状态。
	 * @Implementation 重新分配state数组，设置未激活标记(state[5]=-1)。
	 */
	public void reset() {
		position = new short[2];
		state = new byte[8];
		// state[5] of -1 marks the sprite as inactive; paint and update both skip it while
		// state[5] is negative.
		state[5] = -1;
	}

	/**
	 * 设置精灵帧条索引。
	 * @Implementation 当frames为null时标记为未激活，否则重置帧索引。
	 * @param stripIdx 帧条索引
	 */
	public void setState(int stripIdx) {
		this.state[5] = (byte) stripIdx;

		this.intervalScale = 1;

		// Without frame data the sprite always stays inactive. setState(-1) is also how callers
		// hide a sprite.
		if (frames == null) {
			this.state[5] = -1;
		} else {
			this.state[6] = 0;
		}
	}

	/**
	 * 初始化精灵，设置位置、帧数据和标志。
	 * @Implementation 计算等距和屏幕坐标，初始化状态并由帧数据求出尺寸。
	 * @param isoX 等距X坐标
	 * @param isoY 等距Y坐标
	 * @param frames 帧数据
	 * @param flags 标志（含帧间隔和精灵类型）
	 * @param loopCount 循环次数（类型10-19每播完一轮减1，9为无限）
	 * @param animId 精灵标识ID
	 */
	public void init(int isoX, int isoY, short[][] frames, int flags, int loopCount, int animId) {
		// Coordinates are cast to byte, so they must fit in -128..127. The start position [0..1]
		// and the current position [2..3] begin equal.
		this.state[0] = this.state[2] = (byte) isoX;
		this.state[1] = this.state[3] = (byte) isoY;
		GameResources.isoToScreen(this.state[2], this.state[3], position);
		this.state[7] = (byte) loopCount;
		this.state[5] = -1;

		this.animId = -1;
		if (frames != null) {
			this.flags = flags;

			this.frames = frames;
			this.animId = animId;

			// The type is bits 4-9 of flags and the frame interval is bits 0-3. For example, flags
			// 0x1D3 gives type 29 and interval 3.
			this.state[4] = (byte) ((this.flags >> 4) & 0x3F);
			// Only type 1 and types 20 and above start visible on strip 0. All other types stay
			// hidden until setState is called.
			if (this.state[4] == 1 || this.state[4] >= 20) {
				this.state[5] = 0;
			}

			short[] tileBounds = {0, 0, 0, 0};

			GameResources.unionTileBounds(isoX, isoY, this.frames[0][0], tileBounds, -1);

			// The size is taken from the bounds of frame 0 of strip 0 only.
			this.width = (short) (tileBounds[2] - tileBounds[0]);
			this.height = (short) (tileBounds[3] - tileBounds[1]);
		}
	}

	/**
	 * 渲染精灵到画布。
	 * @Implementation 取当前帧条的当前帧（不超过末帧），计算精灵屏幕位置后绘制。
	 * @param g 图形对象
	 * @param clip 裁剪矩形 {左, 上, 右, 下}
	 */
	public void paint(Graphics g, short[] clip) {
		if (this.state[5] < 0) {
			return;
		}

		int x = position[0] + GameScreen.counters[6];
		int y = position[1] + GameScreen.counters[7];

		// The frame index is clamped to the last frame of the current strip.
		GameResources.drawSprite(g, this.frames[this.state[5]], x, y, Math.min(this.state[6], this.frames[this.state[5]].length - 1), -1, clip);
	}

	/**
	 * 更新精灵的帧动画和状态。
	 * @Implementation 根据精灵类型(state[4])在动画播完一轮时执行不同的场景逻辑。
	 * @param keyCode 按键码（未使用）
	 * @return 始终返回false
	 */
	public boolean update(int keyCode) {
		boolean loopDone = false;
		if (this.state[5] >= 0 && this.frames != null) {
			this.frameTimer++;

			// The timer wraps at 126 so it stays within byte range.
			this.frameTimer %= 126;

			// The interval is the low nibble of flags times intervalScale. For example, interval 3
			// with intervalScale 2 advances every 6 updates; a product below 2 advances on every
			// update.
			int frameInterval = (this.flags & 15) * this.intervalScale;

			if (frameInterval < 2 || this.frameTimer % frameInterval == 0) {
				this.frameTimer = 0;

				int curSeqLen = this.frames[this.state[5]].length;

				if (this.state[6] + 1 < curSeqLen) {
					this.state[6]++;
				} else {
					// Wrapping back to frame 0 sets loopDone. The type-specific logic below acts
					// only on that completed loop.
					this.state[6] = 0;

					loopDone = true;
				}

				// Mode 0 reloads intervalScale from the new frame's action flag, so the next
				// interval depends on the frame just shown.
				this.getCollisionMask(this.state[5], this.state[6], 0);

				GameScreen.dirtyFlags |= 1;
			}
		}

		switch (this.state[4]) {
			case 29:
				if (loopDone) {
					switch( this.state[5] ) {
						case 1:
						case 2:
						case 3:
							setState(0);
							this.position[0] = PinPuzzle.slotPositions[PinPuzzle.selectedSlot][0];

							PinPuzzle.phase = 2;
							break;
					}
				}
				break;
			case 30:
				if (loopDone) {
					switch (this.state[5]) {
						case 4:
						case 5:
						case 6:
						case 7:
							EventScene.timerRunning = true;
							EventScene.lastTickTime = GameCanvas.frameCounter;
							setState(12);
							break;
						case 8:
						case 9:
						case 10:
						case 11:
							setState(this.state[5] - 8);
							EventScene.choosing = true;
							break;
					}
				}
				break;
			case 31:
				if (loopDone) {
					setState(1);
				}
				break;
			case 33:
				if (loopDone) {
					BoardScreen.subState = 6;
					this.setState(-1);
				}
				break;
			case 34:
				if (loopDone) {
					TileBoardScreen.phase = 4;
					this.setState(-1);
				}
				break;
			case 35:
				if (loopDone) {
					ShuffleScene.state = 7;
					this.setState(-1);
				}
				break;
			default:
				if (this.state[4] >= 10 && this.state[4] <= 19) {
					if (loopDone) {
						// Types 10-19 count down loops in state[7]. A value of 9 never counts
						// down, so the sprite loops forever. Otherwise the sprite hides itself and
						// resumes the script by setting mode to 0.
						if (this.state[7] != 9) {
							this.state[7] = ((byte) (this.state[7] - 1));
							if (this.state[7] <= 0) {
								setState(-1);

								ScriptRunner.mode = 0;
							}
						}
					}
				} else if (this.state[5] == 2 && this.state[4] >= SwitchScene.pictureTypes[0] && this.state[4] <= SwitchScene.pictureTypes[ SwitchScene.pictureTypes.length - 1]) {
					if (loopDone) {
						setState(0);
						SwitchScene.awaitingChoice = true;
					}
				}
				break;
		}
		return false;
	}

	/**
	 * 获取渲染排序值（用于等距排序）。
	 * @Implementation 参数小于2时使用屏幕Y坐标，否则使用等距深度公式。
	 * @param projection 地图投影类型（GameScreen.header[0]）
	 * @return 排序用的深度值
	 */
	public int getSortKey(int projection) {
		// For example, isoY 3 and isoX 5 give 3*100+100-5 = 395.
		return projection < 2 ? this.position[1] : this.state[1] * 100 + 100 - this.state[0];
	}

	/**
	 * 获取精灵的碰撞掩码。
	 * @Implementation mode=0时读取动作标志更新帧间隔倍数；
	 * mode=1、2时分别检查动作标志中的两个13位字段。
	 * @param frameStrip 帧条索引
	 * @param curFrame 当前帧索引
	 * @param mode 查询模式：0=动作属性，1=高位字段，2=低位字段
	 * @return 掩码位
	 */
	public int getCollisionMask(int frameStrip, int curFrame, int mode) {
		// intervalScale falls back to 1 on every call, including when the frame has no action
		// flag (-1).
		this.intervalScale = 1;

		int mask = GameResources.getActionFlag(this.frames[frameStrip][curFrame]);

		if (mask != -1) {
			int result = 0;

			switch (mode) {
				case 0:
					// Bits 26-29 hold intervalScale. A zero there makes the update interval 0, so
					// the frame advances on every update.
					this.intervalScale = (byte) ((mask >> 26) & 15);
					result = 1;
					break;
				case 1:
					if (GameResources.getIntValue((mask >> 13) & 0x1FFF) != 0) {
						result |= 2;
					}
					return result;
				case 2:
					if (GameResources.getIntValue(mask & 0x1FFF) != 0) {
						result |= 4;
					}
					return result;
			}

			return result;
		}

		return 0;
	}
}
