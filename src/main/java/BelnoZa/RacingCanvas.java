/*
 * Runs the game screen as a numbered state machine covering logo screens, the main menu, menu
 * pages, the race, results, the bonus notice and the final message. A loop in run() polls input,
 * updates the current state and asks for a repaint on every tick. paint() rebuilds the frame in an
 * off-screen image through drawScene() and copies it to the display. Key events only queue codes,
 * and pollKeys() turns the queued code into boolean flags that the loop consumes and clears. Race
 * data lives in RaceGame and saved scores in NetworkClient, and this class reads and changes both
 * directly. Images are loaded in groups per screen, dropping the other groups first.
 */
package BelnoZa;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() loops until running is false and makes all the state changes. drawScene reads the same
 * fields from the paint call and also writes a few of them (shipX, shipY, splashLogo,
 * game.onRamp), so both sides share state without locking.
 */
class RacingCanvas extends FullCanvas implements Runnable {

	/**
	 * Holds the race and scoring state. The constructor fills its ship projection fields, and
	 * run() drives its per-tick methods.
	 */
	RaceGame game;

	int width = 0;
	int height = 0;
	
	/**
	 * Current screen: -2 and -1 are timed logo screens, 0 the logo animation, 1 the main menu, 2
	 * the page chosen by menuIndex, 3 the race, 4 results, 5 the bonus-track notice and 6 the
	 * final message. drawScene and run both branch on it, so a new state needs a branch in each.
	 */
	int state = -2;
	
	/**
	 * Counts ticks within the current screen and is reset on most state changes. It drives the
	 * logo reveal, the banner circle and the result blink.
	 */
	int stateTimer = 0;
	Display display;

	/**
	 * Cleared only by the exit item. run() finishes the current tick and then breaks.
	 */
	boolean running = true;
	/**
	 * Input flags are set by pollKeys and cleared by the handler that consumes them, or by
	 * resetKeys. A flag nobody clears carries over into the next tick.
	 */
	boolean keyUp = false;
	boolean keyDown = false;
	boolean keyLeft = false;
	boolean keyRight = false;
	boolean keyFire = false;
	boolean key1 = false;
	boolean key3 = false;
	boolean key0 = false;
	boolean anyKeyPressed = false;
	boolean softRightPressed = false;
	boolean softLeftPressed = false;
	boolean key3Released = false;
	boolean keyHash = false;

	/**
	 * pendingRace is set when the main menu's soft key asks to resume and is read after the exit
	 * slide ends. goLevel marks that the character page was left with the soft key, which sends
	 * the flow back to the main menu instead of on to the car page.
	 */
	boolean pendingRace = false;
	boolean goLevel = false;
	
	
	/**
	 * keyCount is the number of queued codes. queueKey stops once keyCount reaches keyBufferSize -
	 * 1, so at most three codes wait at once.
	 */
	protected int keyCount = 0;
	protected int keyBufferSize = 4;
	// 127 marks an empty slot
	protected byte keyBuffer[] = {127, 127, 127, 127, 127, 127};
	protected int keyBase = 0;
	/**
	 * keyPressed sets this right after queuing, and keyReleased or popKey clears it. While it is
	 * set, queueKey refuses new codes and pollKeys does not pop, so a held key's flags are raised
	 * again on every tick until it is released.
	 */
	protected boolean keyLocked = false;

	
	
	/**
	 * Top-left corner of the car sprite on screen, recomputed by drawCrashEffect on each frame.
	 * run() copies it as the start point of the +200 popup.
	 */
	int shipX = 0;
	int shipY = 0;
	
	int shadeBase = 0;
	
	
	/**
	 * RGB per track colour, indexed by object type (0–7). Indices above 4 are drawn as open
	 * frames.
	 */
	int[][] shadeColors = {
			{173,188,185},
			{0,135,176},
			{128,223,255},
			{119,0,223},
			{182,0,32},
			{32,32,32},
			{111,111,111},
			{255,0,0}
	};

	
	/**
	 * menuIndex indexes this list, and both drawScene and run branch on the same index: 0 race
	 * setup, 1 settings, 2 help text, 3 promo text, 4 scores, 5 exit.
	 */
	String[] menuItems = {"开始", "设置", "帮助", "寻宝", "积分", "退出"};

	
	/**
	 * Wrapped 102 pixels wide when item 2 opens, with each \n forcing a new line. The help page
	 * can scroll to page 10, which reads up to textLines[54].
	 */
	String helpText = "游戏介绍：\n" +
			"企鹅星和迪犸星主办的星际光子飞车联赛又迎来了一个新赛季！茫茫宇宙中的跑道，就是决定勇气与荣誉的命运之路。把稳方向，踩足油门，享受超重的晕眩、失重的自由，让飞掠的群星做你穿梭太空的见证吧！\n" +
			"操作说明：\n" +
			"加速：5\n" +
			"减速：8或下\n" +
			"左转：4或左\n" +
			"右转：6或右\n" +
			"跳跃：2或上（1、3可斜跳）\n" +
			"重玩本赛道：＃\n" +
			"比赛规则：\n" +
			"每次比赛成绩不好不能过关，不同颜色的赛道有不同的属性，可能会加速、减速甚至损坏飞车。\n" +
			"网络说明：\n" +
			"游戏有上传成绩和查看排名功能。您可参与玩家竞赛,奖励多多哦！上传和查看将通过GPRS连接互联网,请确保已开通GPRS。本服务免费，GPRS流量费用自理，云帆游戏不收取其它费用。\n" +
			"界面说明：\n" +
			"左上球体和数字为重力系数，球体下数字为行驶速度，正上方为当前时间，右侧竖条为行驶档位。\n" +
			"温馨提示：\n" +
			"游戏前设置好手机声音、震动，以获得最佳效果。\n" +
			"服务电话：\n" +
			"0000-5550100\n" +
			"01300000000\n" +
			"服务邮箱：\n" +
			"service@studio.example";

	
	/**
	 * Indexed by game.selected (0–5) and wrapped 40 pixels wide. The same index picks the 15-pixel
	 * frame in penguinSprite.
	 */
	String characterDescs[] = {
			"吉克：勇敢鲁莽的坏企鹅，就是它！",
			"妮可：又温柔又美丽，有点小刁蛮。",
			"长老：两百岁的老骨头二十岁的心。",
			"嘟嘟：比坏企鹅还要坏的神秘小企鹅！",
			"努巴：天狼，无人知道他来自何方。",
			"星寇：太空海盗，名气大，脾气也大。",
	};

	/**
	 * Indexed by game.carType (0–3) and wrapped 70 pixels wide on the car page.
	 */
	String[] carDescs = {
			"神州号：均衡且具有不俗的性能",
			"东方号：以速度著称",
			"昆仑号：具有非凡的跳跃能力",
			"巨阙号：以稳重著称"
	};
	
	/**
	 * Thirteen names read as trackNames[level - 1] for levels 1–13, where 11–13 are bonus tracks.
	 * The track grid shows the first ten, and the score page shows five per rankPage.
	 */
	String[] trackNames = {
			"地球近地", "神州空间", "月宫基站",
		    "火星基地", "土卫六号", "土卫一号",
		    "海王星空", "冥王之光", "日光星际",
		    "牛郎星座", "织女星座", "银河星际",
			"未来基地"
			};
	
	/**
	 * Read as stageNames[game.level - 1] on the intro card, so entries 10–12 are the labels used
	 * for bonus levels 11–13.
	 */
	String[] stageNames = {
			"第一赛段", "第二赛段", "第三赛段", 
			"第四赛段", "第五赛段", "第六赛段", 
			"第七赛段", "第八赛段", "第九赛段", 
			"最终赛段", "奖励赛道", "奖励赛道", 
			"奖励赛道", "奖励赛道"
			};

	/**
	 * Labels for score-page rows, indexed by subMenu 0–2.
	 */
	String[] scoreMenuItems = {"查看", "排名", "上传"};
    
	/**
	 * Wrapped 102 pixels wide for main-menu item 3. Its page can scroll to 8.
	 */
	String promoText = "毫不迟疑，加入 “ 热玩部落 ” ，即刻获赠云帆游戏最火游戏！还可以每月抢游戏手机，更可能全年玩免费游戏哦！详见：\n手机网址：\nplay.studio.example\n互联网站：\nplay.studio.example\n最劲精品推介\n王牌小兵系列：\n《正义之矛》\n《3D坦克大战》\n《3D机甲特勤》\n《3D特种精英》\n《火星任务》\n《敌后武工队》\n《王牌小兵》\n坏企鹅系列：\n《3D光子隧道》\n《泰坦尼克》\n《极地运动家》\n《太空骇客》\n《炼狱魔龙》\n《冰岛惊魂》\n《坏企鹅》\n《坏企鹅II》\n西游三部曲：\n《悟空传》\n双人对战游戏：\n《楚汉争霸》\n十三姨探案系列：\n《孤岛迷案》\n角色扮演：\n《魔龙传奇》\n恶搞动作游戏：\n《魔兔之月》\n尽在梦网百宝箱：\nWap地址：\nmbox.monternet.com\nWeb地址：\nwww.monternet.com";
    
	/**
	 * Line buffers filled by wrapText and read by drawTextLines and the paged text screens. They
	 * are created once in the constructor and reused by every wrap.
	 */
	StringBuffer[] textLines = new StringBuffer[64];
	int lineCount = 0;
    /**
     * Main-menu moves and page opening happen only while this is 0.
     */
    byte menuLocked = 0;
	int menuIndex = 0;
	/**
	 * 0 highlights the volume panel and 1 the vibration panel. Up and down flip it.
	 */
	int settingsSide = 0;
	/**
	 * Copied from SoundManager when a menu page opens and kept within 0–maxVolume. Each step fills
	 * 4 pixels of the volume bar.
	 */
	int volumeLevel = 0;
	int maxVolume = 10;
	/**
	 * The paged text screens show five lines starting at textLines[page * 5].
	 */
	protected byte page = 0;
	/**
	 * Set after leaving a race with the soft key or after the final message. It lets the main-menu
	 * soft key re-enter state 3 without resetting the race, and it is cleared once that happens.
	 */
	boolean canRace = false;
	
	/**
	 * Slide offsets for the menu pages. They are set to 8 and 4 when a page opens, counted down to
	 * 0 to slide the panels in, and counted back up after confirming. Panels move 8 or 16 pixels
	 * per X step and the bottom bar 8 per Y step, so X = 8 at 16 pixels puts a panel 128 pixels
	 * away.
	 */
	int menuOffsetX = 0;
	int menuOffsetY = 0;
	/**
	 * Set when a page is accepted or left. It reverses the slide, and the page acts only once both
	 * offsets are back at their maximum.
	 */
	boolean confirmed = false;
	/**
	 * Score-page row: 0 shows local bests, 1 the downloaded ranking and 2 the upload.
	 */
	int subMenu = 0;
	/**
	 * Local bests page: 0 lists tracks 1–5 and 1 lists tracks 6–10.
	 */
	int rankPage = 0;

	boolean paused = false;
	
	/**
	 * The +200 popup takes its position from the car when game.collected is seen. popupTimer
	 * counts from 5 down to 0, lifting the popup 5 pixels per tick.
	 */
	int popupX = 0;
	int popupY = 0;
	boolean popupVisible = false;
	int popupTimer = 0;
	
	/**
	 * While set, state 3 shows the stage and track card for 16 ticks instead of racing. Input
	 * received during that time is dropped when the card ends.
	 */
	boolean showIntro = false;
	
	/**
	 * Maps game.level (0–13) to background resources /b0 to /b5.
	 */
	byte[] bgIndex = {0, 1, 2, 3, 4, 5, 0, 4, 3, 2, 1, 2, 5, 4};
	
	/**
	 * Images are loaded in groups from packed resources: /p0 holds logos, /p1 menu art, /p2 menu
	 * page sprites and /p3 race overlays. The load methods null the groups the next screen does
	 * not need.
	 */
	Image splashLogo = null;
	Image mboxLogo = null;
	Image companyLogo = null;
	Image studioLogo = null;
	Image flashLogo = null;
	Image mloImage = null;
	Image menuSprite = null;
	Image penguinSprite = null;
	Image digitSprite = null;

	Image hazardSprite = null;
	Image awardsImage = null;

	Image cpImage = null;
	Image carImage = null;
	Image mfontImage = null;
	Image mlImage = null;
	Image objectSprite = null;
	
	Image menuBackground = null;
	Image carBackground = null;
	
	Image statusImage = null;
	/**
	 * Off-screen frame that drawScene draws into and paint copies. directGraphics wraps its
	 * Graphics for flipped image drawing and ARGB fills.
	 */
	Image bufferImage = null;
	Graphics bufferGraphics = null;
	DirectGraphics directGraphics = null;
	/**
	 * Small monospace font used for every string and for the character widths in wrapText.
	 */
	Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * While loading is set, drawScene draws only the loading screen, and loadTick advances its bar
	 * from 0 to 10.
	 */
	protected int loadTick = 0;
	protected boolean loading = false;
	/**
	 * subPhase is the step within a state and phaseTick its tick counter; most steps end when
	 * phaseTick reaches 8, 16 or 32. row counts the result-table rows revealed or removed.
	 */
	int subPhase = 0;
	int phaseTick = 0;
	int row = 0;
	/**
	 * Holds the saved values array. values[0..12] keep each track's best score, and values[13] the
	 * highest finished level, which unlocks tracks and allows uploading.
	 */
	NetworkClient network = new NetworkClient(this);

	/**
	 * Sets the road projection from the screen size. Example for 128 × 128: roadTop 25, roadWidth
	 * 153, centerX -12 (integer division truncates toward zero), roadBottom 108, targetX 64,
	 * roadHeight 83.
	 */
	public RacingCanvas(Display display) {
		this.display = display;
		width = getWidth();
		height = getHeight();
		game = new RaceGame();
		
		
		game.ship.roadTop = height / 5;
		game.ship.roadWidth = width * 6 / 5;
		game.ship.centerX = (width - game.ship.roadWidth) / 2;
		game.ship.roadBottom = height - 20;
		game.ship.targetX = width / 2;
		game.ship.vanishingY = game.ship.roadTop;
		// scaleX and scaleY are fixed-point ratios with 10000 as one. They map the ship's view
		// size onto the road's size on screen.
		game.ship.scaleX = game.ship.roadWidth * 10000 / game.ship.viewWidth;
		game.ship.scaleY = (game.ship.roadBottom - game.ship.roadTop) * 10000 / game.ship.viewRange;
		game.ship.roadHeight = game.ship.roadBottom - game.ship.roadTop;
		try {
			// Any exception in this block skips the remaining loads and leaves those fields null.
			bufferImage = DirectUtils.createImage(width, height, 0xffff);
			bufferGraphics = bufferImage.getGraphics();
			directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
			splashLogo = loadImage("montern", "/p0");
			mboxLogo = loadImage("mbox", "/p0");
			companyLogo = loadImage("company", "/p0");
			studioLogo = loadImage("simlife", "/p0");
			flashLogo = loadImage("flash", "/p0");
			penguinSprite = loadImage("penguin", "/p1");
			digitSprite = loadImage("dig", "/p1");
		} catch (Exception e) {
			
		}
		// All 64 buffers must exist before wrapText clears them.
		for (int i = 0; i < 64; i++) {
			textLines[i] = new StringBuffer();
		}
	}

	/**
	 * Switches to the main-menu image group. Each check drops one other group (race overlays, page
	 * sprites, remaining logos) and calls System.gc so that memory can be reclaimed before the
	 * menu images are decoded. menuBackground is created only if it is absent, so it survives
	 * trips to and from the menu pages.
	 */
	public void loadMenuImages() {
		if (carBackground != null) {
			carBackground = null;
			hazardSprite = null;
			statusImage = null;
			awardsImage = null;
			System.gc();
		}
		if (menuSprite != null) {
			menuSprite = null;
			carImage = null;
			objectSprite = null;
			System.gc();
		}
		if (companyLogo != null) {
			companyLogo = null;
			studioLogo = null;
			flashLogo = null;
			System.gc();
		}
		try {
			mloImage = loadImage("mlo", "/p1");
			cpImage = loadImage("cp", "/p1");
			mlImage = loadImage("ml", "/p1");
			mfontImage = loadImage("mfont", "/p1");
			if (menuBackground == null) {
				menuBackground = Image.createImage("/m");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the main-menu art and loads the sprites the menu pages use. menuBackground is kept
	 * because the pages draw it too.
	 */
	public void loadSpriteImages() {
		if (mloImage != null) {
			mloImage = null;
			mfontImage = null;
			mlImage = null;
			cpImage = null;
			System.gc();
		}
		try {
			menuSprite = loadImage("mo", "/p2");
			carImage = loadImage("mcar", "/p2");
			objectSprite = loadImage("ob", "/p2");
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the menu art with the race group. game.level and game.carType must already be set,
	 * because they pick the background and car resources. menuBackground is released only when
	 * page sprites are loaded.
	 */
	public void loadLevelImages() {
		if (menuSprite != null) {
			menuBackground = null;
			menuSprite = null;
			objectSprite = null;
			carImage = null;
			System.gc();
		}
		if (mloImage != null) {
			mloImage = null;
			mfontImage = null;
			mlImage = null;
			cpImage = null;
			System.gc();
		}
		try {
			// bgIndex is read with game.level, so the level must be 0–13. "/c" plus carType gives
			// each car type its own sheet.
			carBackground = Image.createImage("/b" + bgIndex[game.level]);
			hazardSprite = Image.createImage("/c" + game.carType);
			statusImage = loadImage("statu", "/p3");
			awardsImage = loadImage("awards", "/p3");
		} catch (Exception e) {
		}
	}

	/**
	 * Swaps only the background when the race moves to another level without leaving the race
	 * screens. The old image is released before the new one is created, so both are never held at
	 * once.
	 */
	public void loadCarBackground() {
		carBackground = null;
		System.gc();
		try {
			carBackground = Image.createImage("/b" + bgIndex[game.level]);
		} catch (Exception e) {
		}
	}

	/**
	 * Finds name in the packed resource at path and decodes it. The pack starts with a 16-bit
	 * big-endian record count. Then come 12-byte records: an 8-byte name, a 16-bit length and a
	 * 16-bit offset from the start of the file. Returns null when the name is not found or
	 * anything throws.
	 */
	public Image loadImage(String name, String path) {
		Object placeholder = null;
		Image image = null;
		try {
			InputStream in = this.getClass().getResourceAsStream(path);
			int skipped = 0;
			int reserved = 0;
			int recordCount = in.read() * 256 + in.read();
			int recordSize = 12;
			int dataOffset = 0;  
			int dataLength = 0;   
			int dataSize = 160;     
			boolean found = false; 
			byte[] nameBytes = name.getBytes();
			// Only min(name length, 8) bytes are compared, so the first record whose name begins
			// with name matches. For example, "ml" would match a record named "mlo" if that record
			// comes earlier.
			for (int i = 0; i < recordCount; i++) {
				byte[] recordName = new byte[8]; 
				in.read(recordName); 
				int nameLength = 0;
				
				if (nameBytes.length > recordName.length) {
					nameLength = recordName.length;
				} else {
					nameLength = nameBytes.length;
				}
				
				boolean same = true;
				for (int k = 0; k < nameLength; k++) {
					if (nameBytes[k] != recordName[k]) {
						same = false;
						break;
					}
				}
				
				if (same) {
					dataLength = in.read() * 256 + in.read(); 
					dataOffset = in.read() * 256 + in.read(); 
					found = true;
					break;
				} else {
					// Skips the unmatched record's length and offset to reach the next name.
					in.skip(4);
				}
			}
			if (found) {
				byte[] data = new byte[dataLength];
				in.close(); 
				// The stream is reopened because the offset counts from the start of the file, and
				// part of the directory has already been read.
				InputStream in1 = this.getClass().getResourceAsStream(path);
				in1.skip(dataOffset);
				int unusedA = 0;  
				int filled = 0;  
				int read;
				// read can return fewer bytes than asked for, so the loop keeps filling until data
				// is full or the stream ends.
				do {
					read = in1.read(data, filled, data.length - filled);
					filled += read; 
				} while (read != -1 && filled < data.length);
				
				// the leading bytes are stored with their nibbles swapped
				for (int k = 0; k < dataSize; k++) {
					// Swaps the two 4-bit halves of each byte, so 0x3A becomes 0xA3. dataSize
					// fixes the count at 160, so an entry shorter than that ends in the catch and
					// returns null.
					data[k] = (byte) (((data[k] & 0xf0) >> 4) | ((data[k] & 0x0f) << 4));
				}
				
				in1.close();

				return Image.createImage(data, 0, data.length);
			}
			in.close();
		} catch (Exception e) {
		}
		return image;
	}

	
	/**
	 * Rebuilds the whole frame on every paint, then copies the buffer with anchor 0x14 (top-left).
	 */
	public void paint(Graphics graphics) {
		drawScene();
		graphics.setClip(0, 0, width, height);
		graphics.drawImage(bufferImage, 0, 0, 0x14);
	}

	/**
	 * Chooses what to draw by loading first, then by state. Positions are fixed for a 128×128
	 * screen. Sprite sheets are drawn through small clip windows, shifting the image left by index
	 * × frame width to show one frame.
	 */
	public void drawScene() {
		bufferGraphics.setFont(font);
		if (loading) {
			bufferGraphics.setClip(0, 0, width, height);
			// The dots cycle with loadTick mod 3, and the bar grows 7 pixels per tick. After the
			// tenth tick it is 71 pixels wide, just past the 70-pixel frame.
			bufferGraphics.setColor(39423);
			bufferGraphics.fillRect(0, 0, width, height);

			bufferGraphics.setColor(13226);
			if (loadTick % 3 == 0) {
				drawOutlinedText(bufferGraphics, "载 入 中.", 38, 45);

			} else if (loadTick % 3 == 1) {
				drawOutlinedText(bufferGraphics, "载 入 中. .", 38, 45);
			} else if (loadTick % 3 == 2) {
				drawOutlinedText(bufferGraphics, "载 入 中. . .", 38, 45);
			}
			bufferGraphics.setColor(0);
			bufferGraphics.drawRoundRect(29, 93, 70, 2, 2, 2);
			bufferGraphics.setColor(13226);
			bufferGraphics.fillRoundRect(29, 94, loadTick * 7 + 1, 1, 2, 2);

		} else if (state == -2) {

			bufferGraphics.setColor(0xffffff);
			bufferGraphics.fillRect(0, 0, width, height);

			// logoY centres a 74-pixel block, giving 27 on a 128-pixel screen. The top 55 rows
			// appear once stateTimer passes 10. The strip below them is revealed 10 pixels wider
			// on each tick.
			int logoY = (height - 74) / 2;
			bufferGraphics.setClip(0, logoY, width, 55);
			if (stateTimer > 10) {
				directGraphics.drawImage(splashLogo, (width - 96) / 2, logoY, 0x14, 0);
			}

			bufferGraphics.setClip((width - 96) / 2, logoY + 55, stateTimer * 10, 40);
			directGraphics.drawImage(splashLogo, (width - 96) / 2, logoY, 0x14, 0);

		} else if (state == -1) {
			bufferGraphics.setColor(0xffffff);
			bufferGraphics.setClip(0, 0, width, height);
			bufferGraphics.fillRect(0, 0, width, height);
			directGraphics.drawImage(mboxLogo, (width - mboxLogo.getWidth()) / 2, (height - mboxLogo.getHeight()) / 2, 0x14, 0);

		} else if (state == 0) {
			// Both first logos are released here once. The null check stops later frames from
			// repeating it.
			if (splashLogo != null) {
				splashLogo = null;
				mboxLogo = null;
				System.gc();
			}

			byte titleY = 0;
			byte titleBaseY = 0;

			bufferGraphics.setClip(titleY, titleBaseY, 128, 128);
			bufferGraphics.setColor(14474460);
			bufferGraphics.fillRect(titleY, titleBaseY, 128, 128);
			bufferGraphics.setColor(0);
			bufferGraphics.drawRect(titleY, titleBaseY, 127, 127);
			directGraphics.drawImage(studioLogo, (128 - studioLogo.getWidth()) / 2, 115, 0x14, 0);

			int offset = 0;
			if (stateTimer < 5) {
				// companyLogo drops into place: stateTimer 0–4 gives y = -22, -8, 6, 20 and 34,
				// and after that it settles at 31.
				offset = 34 - (4 - stateTimer) * 14;
			} else {
				offset = 31;
			}

			directGraphics.drawImage(companyLogo, (128 - companyLogo.getWidth()) / 2, offset, 0x14, 0);

			int titleX = (128 - companyLogo.getWidth()) / 2 + 54;
			titleBaseY = 34;
			// The 8×9 window at titleX shows one cell of flashLogo per tick from 6 to 12. Each
			// cell is reached by shifting the image left by 8 or 9 pixels and up by 9, 18 or 27
			// pixels. Tick 9 uses a taller window.
			if (stateTimer == 6) {
				bufferGraphics.setClip(titleX, titleBaseY, 8, 9);
				directGraphics.drawImage(flashLogo, titleX, titleBaseY, 0x14, 0);

			} else if (stateTimer == 7) {
				bufferGraphics.setClip(titleX, titleBaseY, 8, 9);
				directGraphics.drawImage(flashLogo, titleX - 8, titleBaseY, 0x14, 0);

			} else if (stateTimer == 8) {
				bufferGraphics.setClip(titleX, titleBaseY, 8, 9);
				directGraphics.drawImage(flashLogo, titleX - 9, titleBaseY, 0x14, 0);

			} else if (stateTimer == 9) {
				bufferGraphics.setClip(titleX, titleBaseY - 1, 8, 11);
				directGraphics.drawImage(flashLogo, titleX, titleBaseY - 1 - 18, 0x14, 0);

			} else if (stateTimer == 10) {
				bufferGraphics.setClip(titleX, titleBaseY, 8, 9);
				directGraphics.drawImage(flashLogo, titleX - 8, titleBaseY - 9, 0x14, 0);

			} else if (stateTimer == 11) {
				bufferGraphics.setClip(titleX, titleBaseY, 8, 9);
				directGraphics.drawImage(flashLogo, titleX - 8, titleBaseY - 18, 0x14, 0);

			} else if (stateTimer > 11) {
				bufferGraphics.setClip(titleX, titleBaseY, 8, 9);
				directGraphics.drawImage(flashLogo, titleX - 8, titleBaseY - 27, 0x14, 0);

			}
			// phaseTick counts up only after stateTimer passes 12, so the screen darkens just
			// before the menu loads.
			drawFade(0);

		} else if (state == 1) {

			bufferGraphics.setClip(0, 0, width, height);
			directGraphics.drawImage(menuBackground, 0, 0, 0x14, 0);



			// Drawn again at x 64 and flipped horizontally (8192), so the right half mirrors the
			// left.
			directGraphics.drawImage(menuBackground, 64, 0, 0x14, 8192);
			if (subPhase == 0) {
				drawFade(1);

			} else if (subPhase == 2) {

				drawTitleBanner(bufferGraphics, (8 - phaseTick) * 12);

			} else if (subPhase == 3) {

				drawTitleBanner(bufferGraphics, 0);
				bufferGraphics.setClip(0, 74, width, 34);
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.drawLine(0, 90 - phaseTick * 2, width, 90 - phaseTick * 2);
				bufferGraphics.drawLine(0, 90 + phaseTick * 2, width, 90 + phaseTick * 2);

			} else if (subPhase == 4) {

				drawTitleBanner(bufferGraphics, 0);
				bufferGraphics.setClip(18, 77, 91, 30);
				directGraphics.drawImage(mlImage, 18, 77, 0x14, 0);

				directGraphics.drawImage(mlImage, 64, 77, 0x14, 8192);
				drawOutlinedText(bufferGraphics, menuItems[menuIndex], 51, 84);
				bufferGraphics.setClip(22, 117, 83, 9);
				bufferGraphics.drawImage(cpImage, 22, 117, 20);

			} else if (subPhase == 5) {

				drawTitleBanner(bufferGraphics, 0 - phaseTick * 15);
				bufferGraphics.setClip(18, 77 + phaseTick * 15, 91, 30);
				directGraphics.drawImage(mlImage, 18, 77 + phaseTick * 15, 0x14, 0);

				directGraphics.drawImage(mlImage, 64, 77 + phaseTick * 15, 0x14, 8192);
				drawOutlinedText(bufferGraphics, menuItems[menuIndex], 51, 85 + phaseTick * 15);
				bufferGraphics.setClip(22, 117 + phaseTick * 15, 83, 9);
				bufferGraphics.drawImage(cpImage, 22, 117 + phaseTick * 15, 20);
			}

		} else if (state == 2) {
			bufferGraphics.setClip(0, 0, width, height);
			directGraphics.drawImage(menuBackground, 0, 0, 0x14, 0);
			directGraphics.drawImage(menuBackground, 64, 0, 0x14, 8192);

			switch (menuIndex) {
			case 0:
				if (subPhase == 0) {
					// Character page: the four-row list slides 8 pixels per menuOffsetX step, and
					// the detail panel slides 16 per step the opposite way.
					drawArrowPair(bufferGraphics, 0 - menuOffsetX * 8, 3, 88, 0);

					for (int i = 0; i < 4; i++) {
						// Row i shows character i + scrollOffset. The highlighted row is shifted 4 pixels
						// right.
						if (i + game.scrollOffset == game.selected) {

							directGraphics.setARGBColor(-1439045121);
							bufferGraphics.setClip(5 - menuOffsetX * 8, 12 + 19 * i, 26, 0x12);
							bufferGraphics.fillRect(5 - menuOffsetX * 8, 12 + 19 * i, 26, 0x12);
							bufferGraphics.setClip(10 - menuOffsetX * 8, 14 + 19 * i, 15, 15);
							// penguinSprite holds 15-pixel frames side by side. Shifting it by
							// (row + scrollOffset) × 15 inside the 15-pixel clip shows that
							// character.
							bufferGraphics.drawImage(penguinSprite, 10 - (i + game.scrollOffset) * 15 - menuOffsetX * 8, 14 + 19 * i, 20);

						} else {

							directGraphics.setARGBColor(-1439045121);
							bufferGraphics.setClip(1 - menuOffsetX * 8, 12 + 19 * i, 26, 0x12);
							bufferGraphics.fillRect(1 - menuOffsetX * 8, 12 + 19 * i, 26, 0x12);

							bufferGraphics.setClip(6 - menuOffsetX * 8, 14 + 19 * i, 15, 15);
							bufferGraphics.drawImage(penguinSprite, 6 - (i + game.scrollOffset) * 15 - menuOffsetX * 8, 14 + 19 * i, 20);
						}
					}

					drawArrowPair(bufferGraphics, 105 + menuOffsetX * 16, 3, 90, 1);
					bufferGraphics.setClip(36 + menuOffsetX * 16, 12, 94, 76);
					directGraphics.setARGBColor(-1439045121);
					bufferGraphics.fillRect(36 + menuOffsetX * 16, 12, 94, 76);
					directGraphics.setARGBColor(-1157585153);
					bufferGraphics.fillRect(59 + menuOffsetX * 16, 15, 66, 69);
					drawTextLines(bufferGraphics, 62 + menuOffsetX * 16, 18);
					bufferGraphics.setClip(39 + menuOffsetX * 16, 37, 15, 15);
					bufferGraphics.drawImage(penguinSprite, 39 - game.selected * 15 + menuOffsetX * 16, 37, 20);
					drawBottomBar(bufferGraphics, menuOffsetY * 8);
					bufferGraphics.setClip(42, 103 + menuOffsetY * 8, 22, 25);
					directGraphics.drawImage(menuSprite, 1, 84 + menuOffsetY * 8, 0x14, 0);
					bufferGraphics.setClip(63, 103 + menuOffsetY * 8, 22, 25);
					directGraphics.drawImage(menuSprite, 49, 84 + menuOffsetY * 8, 0x14, 8192);
					bufferGraphics.setClip(57, 108 + menuOffsetY * 8, 15, 15);
					bufferGraphics.drawImage(penguinSprite, 57 - game.selected * 15, 108 + menuOffsetY * 8, 20);
				} else if (subPhase == 1) {
					drawArrowPair(bufferGraphics, 0 - menuOffsetX * 8, 2, 95, 0);

					for (int i = 0; i < 4; i++) {
						// carImage frames are 18 pixels tall, so row i shifts the image up by 18 ×
						// i to show car i in its row.
						if (i == game.carType) {
							directGraphics.setARGBColor(-1439045121);
							bufferGraphics.setClip(5 - menuOffsetX * 8, 11 + 21 * i, 32, 0x12);
							bufferGraphics.fillRect(5 - menuOffsetX * 8, 11 + 21 * i, 32, 0x12);
							bufferGraphics.setClip(5 - menuOffsetX * 8, 11 + 21 * i, 30, 0x12);
							bufferGraphics.drawImage(carImage, 5 - menuOffsetX * 8, 11 + 21 * i - 18 * i, 20);
						} else {
							directGraphics.setARGBColor(-1439045121);
							bufferGraphics.setClip(1 - menuOffsetX * 8, 11 + 21 * i, 32, 0x12);
							bufferGraphics.fillRect(1 - menuOffsetX * 8, 11 + 21 * i, 32, 0x12);
							bufferGraphics.setClip(1 - menuOffsetX * 8, 11 + 21 * i, 30, 0x12);
							bufferGraphics.drawImage(carImage, 1 - menuOffsetX * 8, 11 + 21 * i - 18 * i, 20);
						}
					}

					drawArrowPair(bufferGraphics, 105 + menuOffsetX * 16, 2, 88, 1);
					bufferGraphics.setClip(38 + menuOffsetX * 16, 11, 95, 75);
					directGraphics.setARGBColor(-1439045121);
					bufferGraphics.fillRect(38 + menuOffsetX * 16, 11, 95, 75);
					directGraphics.setARGBColor(-1157585153);
					bufferGraphics.fillRect(40 + menuOffsetX * 16, 47, 86, 35);
					directGraphics.setARGBColor(-1442814311);
					bufferGraphics.fillRect(40 + menuOffsetX * 16, 17, 31, 0x13);
					bufferGraphics.setClip(40 + menuOffsetX * 16, 17, 30, 0x12);
					directGraphics.drawImage(carImage, 40 + menuOffsetX * 16, 17 - game.carType * 18, 0x14, 8192);
					bufferGraphics.setClip(75 + menuOffsetX * 16, 15, 9, 9);
					bufferGraphics.drawImage(menuSprite, 75 + menuOffsetX * 16 - 50, 5, 0x14);
					bufferGraphics.setClip(87 + menuOffsetX * 16, 18, 33, 6);
					bufferGraphics.setColor(82880);
					bufferGraphics.drawRect(87 + menuOffsetX * 16, 18, 32, 5);
					bufferGraphics.setColor(3276799);
					// Each bar maps one carStats field onto 32 pixels: field 1 from 24 over 40
					// units, field 2 from 15 over 18, and field 0 from 0 over 300. For example,
					// field 1 = 44 gives (44 - 24) × 32 / 40 = 16 pixels.
					bufferGraphics.fillRect(88 + menuOffsetX * 16, 19, (game.carStats[game.carType][1] - 24) * 32 / 40, 4);
					bufferGraphics.setClip(75 + menuOffsetX * 16, 25, 9, 9);
					bufferGraphics.drawImage(menuSprite, 75 + menuOffsetX * 16 - 59, 15, 0x14);
					bufferGraphics.setClip(87 + menuOffsetX * 16, 28, 33, 6);
					bufferGraphics.setColor(82880);
					bufferGraphics.drawRect(87 + menuOffsetX * 16, 28, 32, 5);
					bufferGraphics.setColor(3276799);
					bufferGraphics.fillRect(88 + menuOffsetX * 16, 29, (game.carStats[game.carType][2] - 15) * 32 / 18, 4);
					bufferGraphics.setClip(75 + menuOffsetX * 16, 35, 9, 9);
					bufferGraphics.drawImage(menuSprite, 75 + menuOffsetX * 16 - 68, 25, 0x14);
					bufferGraphics.setClip(87 + menuOffsetX * 16, 38, 33, 6);
					bufferGraphics.setColor(82880);
					bufferGraphics.drawRect(87 + menuOffsetX * 16, 38, 32, 5);
					bufferGraphics.setColor(3276799);
					bufferGraphics.fillRect(88 + menuOffsetX * 16, 39, game.carStats[game.carType][0] * 32 / 300, 4);
					bufferGraphics.setClip(39 + menuOffsetX * 16, 47, 90, 46);
					drawTextLines(bufferGraphics, 41 + menuOffsetX * 16, 50);
					drawBottomBar(bufferGraphics, menuOffsetY * 8);
					bufferGraphics.setClip(42, 103 + menuOffsetY * 8, 22, 25);
					directGraphics.drawImage(menuSprite, 1, 84 + menuOffsetY * 8, 0x14, 0);
					bufferGraphics.setClip(63, 103 + menuOffsetY * 8, 22, 25);
					directGraphics.drawImage(menuSprite, 49, 84 + menuOffsetY * 8, 0x14, 8192);
					bufferGraphics.setClip(49, 107 + menuOffsetY * 8, 30, 0x12);
					bufferGraphics.drawImage(carImage, 49, 107 - game.carType * 18 + menuOffsetY * 8, 0x14);
				} else if (subPhase == 2) {
					drawArrowPair(bufferGraphics, 0 - menuOffsetX * 16, 2, 100, 0);
					bufferGraphics.setClip(2 - menuOffsetX * 16, 11, 124, 90);
					directGraphics.setARGBColor(-1439045121);
					bufferGraphics.fillRect(2 - menuOffsetX * 16, 11, 124, 89);

					// Ten tracks sit in two columns: even i at x 10, odd i at x 70, with row y
					// from i / 2 × 17. selectedTrack is 1-based, so track 4 is i = 3, in the right
					// column's second row.
					for (int i = 0; i < 10; i++) {
						if (i % 2 == 1) {
							if (i == game.selectedTrack - 1) {
								bufferGraphics.setClip(70 - menuOffsetX * 16, 14 + i / 2 * 17, 50, 15);
								directGraphics.setARGBColor(-296353793);
								bufferGraphics.fillRect(70 - menuOffsetX * 16, 14 + i / 2 * 17, 50, 15);
								bufferGraphics.setColor(16777215);
								bufferGraphics.drawString(trackNames[i], 71 - menuOffsetX * 16, 15 + i / 2 * 17, 20);
							} else {
								bufferGraphics.setClip(70 - menuOffsetX * 16, 14 + i / 2 * 17, 50, 15);
								directGraphics.setARGBColor(570468095);
								bufferGraphics.fillRect(70 - menuOffsetX * 16, 14 + i / 2 * 17, 50, 15);
								bufferGraphics.setColor(16777215);
								bufferGraphics.drawString(trackNames[i], 71 - menuOffsetX * 16, 15 + i / 2 * 17, 20);
							}
						} else if (i == game.selectedTrack - 1) {
							bufferGraphics.setClip(10 - menuOffsetX * 16, 14 + i / 2 * 17, 50, 15);
							directGraphics.setARGBColor(-296353793);
							bufferGraphics.fillRect(10 - menuOffsetX * 16, 14 + i / 2 * 17, 50, 15);
							bufferGraphics.setColor(16777215);
							bufferGraphics.drawString(trackNames[i], 11 - menuOffsetX * 16, 15 + i / 2 * 17, 20);
						} else {
							bufferGraphics.setClip(10 - menuOffsetX * 16, 14 + i / 2 * 17, 50, 15);
							directGraphics.setARGBColor(570468095);
							bufferGraphics.fillRect(10 - menuOffsetX * 16, 14 + i / 2 * 17, 50, 15);
							bufferGraphics.setColor(16777215);
							bufferGraphics.drawString(trackNames[i], 12 - menuOffsetX * 16, 15 + i / 2 * 17, 20);
						}
					}

					drawBottomBar(bufferGraphics, menuOffsetY * 8);
				}
				break;
			case 1:
				drawArrowPair(bufferGraphics, 0 - menuOffsetX * 16, 3, 46, 0);
				drawArrowPair(bufferGraphics, 100 + menuOffsetX * 16, 53, 98, 1);
				bufferGraphics.setClip(2 - menuOffsetX * 16, 11, 124, 35);
				// The active row takes the first colour. The vibration panel slides the opposite
				// way to the volume panel.
				if (settingsSide == 0) {
					directGraphics.setARGBColor(-868626689);
					bufferGraphics.setClip(2 - menuOffsetX * 16, 11, 124, 35);
					bufferGraphics.fillRect(2 - menuOffsetX * 16, 11, 124, 35);
					directGraphics.setARGBColor(1715064575);
					bufferGraphics.setClip(2 + menuOffsetX * 16, 65, 124, 35);
					bufferGraphics.fillRect(2 + menuOffsetX * 16, 65, 124, 35);
				} else {
					directGraphics.setARGBColor(1715064575);
					bufferGraphics.setClip(2 - menuOffsetX * 16, 11, 124, 35);
					bufferGraphics.fillRect(2 - menuOffsetX * 16, 11, 124, 35);
					directGraphics.setARGBColor(-868626689);
					bufferGraphics.setClip(2 + menuOffsetX * 16, 65, 124, 35);
					bufferGraphics.fillRect(2 + menuOffsetX * 16, 65, 124, 35);
				}

				bufferGraphics.setClip(37 - menuOffsetX * 16, 13, 60, 15);
				drawOutlinedText(bufferGraphics, "音量调整", 38 - menuOffsetX * 16, 14);
				bufferGraphics.setClip(29 - menuOffsetX * 16, 33, 6, 9);
				directGraphics.drawImage(menuSprite, 9 - menuOffsetX * 16, 23, 0x14, 0);

				bufferGraphics.setClip(88 - menuOffsetX * 16, 33, 6, 9);
				directGraphics.drawImage(menuSprite, 62 - menuOffsetX * 16, 23, 0x14, 0);

				bufferGraphics.setClip(42 - menuOffsetX * 16, 32, 39, 10);
				directGraphics.drawImage(menuSprite, 42 - menuOffsetX * 16, 32, 0x14, 0);

				// The empty bar is drawn first, then the full bar clipped to 4 × volumeLevel
				// pixels, so level 5 fills 20 pixels.
				bufferGraphics.setClip(42 - menuOffsetX * 16, 32, 4 * volumeLevel, 10);
				directGraphics.drawImage(menuSprite, 3 - menuOffsetX * 16, 32, 0x14, 0);

				bufferGraphics.setClip(37 + menuOffsetX * 16, 65, 60, 15);
				drawOutlinedText(bufferGraphics, "振动设置", 38 + menuOffsetX * 16, 66);
				directGraphics.setARGBColor(-16516104);
				// The highlight sits under the left icon when vibration is off and under the right
				// icon when it is on.
				if (!SoundManager.vibrationEnabled) {
					bufferGraphics.setClip(32 + menuOffsetX * 16, 83, 30, 11);
					bufferGraphics.fillRect(32 + menuOffsetX * 16, 83, 30, 11);
				} else {
					bufferGraphics.setClip(62 + menuOffsetX * 16, 83, 30, 11);
					bufferGraphics.fillRect(62 + menuOffsetX * 16, 83, 30, 11);
				}

				bufferGraphics.setClip(43 + menuOffsetX * 16, 85, 9, 9);
				directGraphics.drawImage(menuSprite, 11 + menuOffsetX * 16, 75, 0x14, 0);

				bufferGraphics.setClip(72 + menuOffsetX * 16, 85, 9, 9);
				directGraphics.drawImage(menuSprite, 31 + menuOffsetX * 16, 75, 0x14, 0);
				// The bottom bar is drawn only once the panels have stopped sliding sideways.
				if (menuOffsetX == 0) {
					drawBottomBar(bufferGraphics, menuOffsetY * 8);
				}
				break;
			case 2:
				drawArrowPair(bufferGraphics, 0 - menuOffsetX * 16, 2, 100, 0);
				bufferGraphics.setClip(2 - menuOffsetX * 16, 11, 124, 90);
				directGraphics.setARGBColor(-1439052033);
				bufferGraphics.fillRect(2 - menuOffsetX * 16, 11, 124, 89);
				bufferGraphics.setClip(2 - menuOffsetX * 16, 11, 124, 89);
				bufferGraphics.setColor(16777215);

				// Five wrapped lines per page, starting at page × 5 and spaced 15 pixels apart.
				for (int i = 0; i < 5; i++) {
					bufferGraphics.drawString(textLines[i + page * 5].toString(), 10 - menuOffsetX * 16, 19 + 15 * i, 20);
				}
				drawBottomBar(bufferGraphics, menuOffsetY * 8);
				break;
			case 3:
				drawArrowPair(bufferGraphics, 0 - menuOffsetX * 16, 2, 100, 0);
				bufferGraphics.setClip(2 - menuOffsetX * 16, 11, 124, 90);
				directGraphics.setARGBColor(-1439052033);
				bufferGraphics.fillRect(2 - menuOffsetX * 16, 11, 124, 89);
				bufferGraphics.setColor(16777215);
				// Same paging as the help page, but with 16-pixel spacing.
				for (int i = 0; i < 5; i++) {
					bufferGraphics.drawString(textLines[page * 5 + i].toString(), 10 - menuOffsetX * 16, 19 + i * 16, 20);
				}
				drawBottomBar(bufferGraphics, menuOffsetY * 8);
				break;
			case 4:
				drawArrowPair(bufferGraphics, 0 - menuOffsetX * 16, 2, 67, 0);

				for (int i = 0; i < 3; i++) {
					if (i == subMenu) {
						directGraphics.setARGBColor(-1439045121);
						bufferGraphics.setClip(3 - menuOffsetX * 8, 11 + 19 * i, 32, 17);
						bufferGraphics.fillRect(3 - menuOffsetX * 8, 11 + 19 * i, 32, 17);
						bufferGraphics.setColor(16777215);
						bufferGraphics.drawString(scoreMenuItems[i], 6 - menuOffsetX * 8, 13 + 19 * i, 20);
					} else {
						directGraphics.setARGBColor(-1728026983);
						bufferGraphics.setClip(1 - menuOffsetX * 8, 11 + 19 * i, 32, 17);
						bufferGraphics.fillRect(1 - menuOffsetX * 8, 11 + 19 * i, 32, 17);
						bufferGraphics.setColor(16777215);
						bufferGraphics.drawString(scoreMenuItems[i], 4 - menuOffsetX * 8, 13 + 19 * i, 20);
					}
				}

				drawArrowPair(bufferGraphics, 105 + menuOffsetX * 16, 2, 93, 1);
				bufferGraphics.setClip(36 + menuOffsetX * 16, 11, 94, 81);
				directGraphics.setARGBColor(-2009897319);
				bufferGraphics.fillRect(36 + menuOffsetX * 16, 11, 94, 81);
				if (subMenu == 0) {
					if (menuOffsetX == 0) {
						// A small triangle on the panel edge points to the other rankPage. It is
						// drawn only while the panel is at rest.
						if (rankPage == 0) {
							bufferGraphics.setColor(5760255);
							for (int i = 0; i < 5; i++) {
								bufferGraphics.drawLine(121 + i, 54 - (4 - i), 121 + i, 54 + (4 - i));
							}
						} else {
							bufferGraphics.setColor(5760255);
							for (int i = 0; i < 5; i++) {
								bufferGraphics.drawLine(36 + i, 54 - i, 36 + i, 54 + i);
							}
						}
					}

					bufferGraphics.setColor(16777215);
					// Each page lists five tracks with their stored best from network.values.
					for (int i = rankPage * 5; i < 5 + rankPage * 5; i++) {
						bufferGraphics.drawString(trackNames[i], 42 + menuOffsetX * 16, 13 + (i - rankPage * 5) * 16, 0x14);
						bufferGraphics.drawString("" + network.values[i], 92 + menuOffsetX * 16, 15 + (i - rankPage * 5) * 16, 0x14);
					}
					
				} else if (subMenu == 1) {
					bufferGraphics.setColor(16777215);
					// Before 0 is pressed, fetched is false and a prompt shows. After that, the
					// wrapped result appears once scoreReady is set; until then the message for
					// network.status shows.
					if (network.fetched) {
						if (network.scoreReady) {
							drawTextLines(bufferGraphics, 39 + menuOffsetX * 16, 13);
						} else {
							bufferGraphics.drawString(network.statusMessages[network.status], 40 + menuOffsetX * 16, 14, 0x14);
						}
					} else {
						bufferGraphics.drawString("按0下载富豪榜", 40 + menuOffsetX * 16, 14, 0x14);
					}
				} else if (subMenu == 2) {
					bufferGraphics.setColor(0xffffff);
					// Upload is offered only when values[13] is at least 10, the value stored
					// after finishing level 10.
					if (network.values[13] >= 10) {
						if (network.busy) {
							if (network.uploadDone) {
								drawTextLines(bufferGraphics, 39, 13);
							} else {
								bufferGraphics.drawString(network.statusMessages[network.status], 40, 14, 0x14);
							}
						} else {
							bufferGraphics.drawString("按0上传分数", 40 + menuOffsetX * 16, 14, 0x14);
						}
					} else {
						bufferGraphics.drawString("您还未通关，无", 40 + menuOffsetX * 16, 14, 0x14);
						bufferGraphics.drawString("法上传分数", 40 + menuOffsetX * 16, 30, 0x14);
					}
				}
				drawBottomBar(bufferGraphics, menuOffsetY * 8);
			}

		} else if (state == 3) {
			// The level must be 1–13 here, because both arrays are read at level - 1.
			if (showIntro) {
				bufferGraphics.setColor(8942);
				bufferGraphics.setClip(0, 0, width, height);
				bufferGraphics.fillRect(0, 0, width, height);
				drawOutlinedText(bufferGraphics, stageNames[game.level - 1], 40, 50);
				drawOutlinedText(bufferGraphics, trackNames[game.level - 1], 40, 70);
				
			} else {
				bufferGraphics.setClip(0, 0, width, height);
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, width, height);


				// The background is drawn four times, at the four quadrants: plain, flipped
				// horizontally, flipped vertically and rotated 180. One image therefore fills the
				// screen symmetrically.
				directGraphics.drawImage(carBackground, 0, 0, 0x14, 0);

				directGraphics.drawImage(carBackground, 64, 0, 0x14, 8192);

				directGraphics.drawImage(carBackground, 0, 64, 0x14, 0x4000);

				directGraphics.drawImage(carBackground, 64, 64, 0x14, 180);
				bufferGraphics.setClip(9, 0, 83, 20);
				directGraphics.drawImage(statusImage, 9, -29, 0x14, 0);

				bufferGraphics.setClip(92, 0, 37, 29);
				directGraphics.drawImage(statusImage, 46, 0, 0x14, 0);

				bufferGraphics.setClip(114, 29, 15, 50);
				directGraphics.drawImage(statusImage, 31, 29, 0x14, 0);
				// drawTime shows fuel as minutes and seconds.
				drawTime(bufferGraphics, game.fuel, 45, 5);

				bufferGraphics.setClip(111, 4, 13, 13);
				bufferGraphics.drawImage(penguinSprite, 111 - game.selected * 15, 4, 20);
				bufferGraphics.setClip(27, 11, 7, 7);
				bufferGraphics.drawImage(digitSprite, 27 - game.gravity * 7, 11, 20);

				int digitX = 7;
				int digitY = 23;
				bufferGraphics.setClip(digitX, digitY, 7, 7);
				// Speed is shown as three 7-pixel digits from digitSprite; for example,
				// currentSpeed 254 shows cells 2, 5 and 4.
				bufferGraphics.drawImage(digitSprite, digitX - game.currentSpeed / 100 * 7, digitY, 20);

				bufferGraphics.setClip(digitX + 7, digitY, 7, 7);
				bufferGraphics.drawImage(digitSprite, digitX + 7 - game.currentSpeed % 100 / 10 * 7, digitY, 20);

				bufferGraphics.setClip(digitX + 14, digitY, 7, 7);
				bufferGraphics.drawImage(digitSprite, digitX + 14 - game.currentSpeed % 10 * 7, digitY, 20);

				bufferGraphics.setClip(120, 36, 8, 27);
				// One red bar 3 pixels tall per gear, stacked 4 pixels apart upward from y 56.
				for (int segment = 0; segment < game.gear; segment++) {
					bufferGraphics.setColor(16711680);
					bufferGraphics.fillRect(120, 56 - segment * 4, 6, 3);
				}
				bufferGraphics.setColor(16711680);

				// With a negative ship.altitude the car is drawn first, so road and items cover it.
				// Otherwise the car is drawn last. While onRamp the car is drawn inside drawRoad
				// instead.
				if (game.ship.altitude < 0) {

					if (!game.onRamp) {
						drawCrashEffect(bufferGraphics);
					}
					drawRoad(bufferGraphics);
					drawItems(bufferGraphics);
				} else {
					drawRoad(bufferGraphics);
					drawItems(bufferGraphics);
					if (!game.onRamp) {
						drawCrashEffect(bufferGraphics);
					}
				}

				bufferGraphics.setClip(110, 80, 15, 17);
				// boost 0–2 picks one of three 15-pixel icons. A boost of 3 or more reuses the
				// third, since x 80 = 110 - 2 × 15.
				if (game.boost < 3) {
					bufferGraphics.drawImage(statusImage, 110 - game.boost * 15, 80, 20);
				} else {
					bufferGraphics.drawImage(statusImage, 80, 80, 20);
				}
				// While finished is set, subPhase 0 fades the race to black and subPhase 1 fades
				// it back in, matching run()'s restart sequence.
				if (game.finished) {
					drawFade(subPhase);
				}
			}
		} else if (state == 4) {
			if (subPhase == 0) {
				bufferGraphics.setColor(8942);
				// The dark background grows 16 pixels per tick and covers 128 rows at phaseTick 8.
				bufferGraphics.setClip(0, 0, width, 16 * phaseTick);
				bufferGraphics.fillRect(0, 0, width, 16 * phaseTick);

			} else if (subPhase == 1) {
				bufferGraphics.setColor(8942);
				bufferGraphics.setClip(0, 0, width, height);
				bufferGraphics.fillRect(0, 0, width, height);

				for (int i = 0; i < 6; i++) {
					// Rows before row are already in place. The current row slides in from (8 -
					// phaseTick) × 16 pixels to the left, 128 at the start. laneTable[1][i] picks
					// the character frame and laneTable[0][i] the time.
					if (row > i) {
						bufferGraphics.setClip(35, 8 + i * 18, 15, 15);
						bufferGraphics.drawImage(penguinSprite, 35 - game.laneTable[1][i] * 15, 8 + i * 18, 0x14);
						drawTime(bufferGraphics, game.laneTable[0][i], 60, 11 + i * 18);
					} else if (row == i) {
						bufferGraphics.setClip(35 - (8 - phaseTick) * 16, 8 + i * 18, 15, 15);
						bufferGraphics.drawImage(penguinSprite, 35 - (8 - phaseTick) * 16 - game.laneTable[1][i] * 15, 8 + i * 18, 0x14);
						drawTime(bufferGraphics, game.laneTable[0][i], 60 - (8 - phaseTick) * 16, 11 + i * 18);
					}
				}
			} else if (subPhase == 2) {
				bufferGraphics.setColor(8942);
				bufferGraphics.setClip(0, 0, width, height);
				bufferGraphics.fillRect(0, 0, width, height);

				for (int i = 0; i < 6; i++) {
					// The player's row blinks, drawn only on even ticks.
					if (game.laneTable[1][i] == game.selected) {
						if (phaseTick % 2 == 0) {
							bufferGraphics.setClip(35, 8 + i * 18, 15, 15);
							bufferGraphics.drawImage(penguinSprite, 35 - game.laneTable[1][i] * 15, 8 + i * 18, 0x14);
							drawTime(bufferGraphics, game.laneTable[0][i], 60, 11 + i * 18);
						}
					} else {
						bufferGraphics.setClip(35, 8 + i * 18, 15, 15);
						bufferGraphics.drawImage(penguinSprite, 35 - game.laneTable[1][i] * 15, 8 + i * 18, 0x14);
						drawTime(bufferGraphics, game.laneTable[0][i], 60, 11 + i * 18);
					}
				}
			} else if (subPhase == 3) {
				bufferGraphics.setColor(8942);
				bufferGraphics.setClip(0, 0, width, height);
				bufferGraphics.fillRect(0, 0, width, height);

				for (int i = 0; i < 6; i++) {
					// Rows after row stay put, row moves right 16 pixels per tick, and rows
					// already passed are no longer drawn.
					if (row < i) {
						bufferGraphics.setClip(35, 8 + i * 18, 15, 15);
						bufferGraphics.drawImage(penguinSprite, 35 - game.laneTable[1][i] * 15, 8 + i * 18, 0x14);
						drawTime(bufferGraphics, game.laneTable[0][i], 60, 11 + i * 18);
					} else if (row == i) {
						bufferGraphics.setClip(35 + phaseTick * 16, 8 + i * 18, 15, 15);
						bufferGraphics.drawImage(penguinSprite, 35 - game.laneTable[1][i] * 15 + phaseTick * 16, 8 + i * 18, 0x14);
						drawTime(bufferGraphics, game.laneTable[0][i], 60 + phaseTick * 16, 11 + i * 18);
					}
				}
			} else if (subPhase == 4) {
				bufferGraphics.setColor(8942);
				bufferGraphics.setClip(0, 0, width, height);
				bufferGraphics.fillRect(0, 0, width, height);
				if (game.fuel > 0) {
					// fuel / 60 and fuel % 60 are printed without padding, so a fuel of 65 shows
					// 1:5.
					drawOutlinedText(bufferGraphics, "时间 : " + game.fuel / 60 + ":" + game.fuel % 60, 30, 40);
					drawOutlinedText(bufferGraphics, "分数 : " + game.ticks, 30, 70);

				} else if (stateTimer < 8) {
					drawOutlinedText(bufferGraphics, "时间 : " + game.fuel / 60 + ":" + game.fuel % 60, 30, 40);
					if (stateTimer % 2 == 0) {
						drawOutlinedText(bufferGraphics, "分数 : " + game.ticks, 30, 70);
					}
					
				} else if (game.level < 11) {
					// A laneIndex below 3 counts as a pass. Levels below 10 invite the next stage
					// and level 10 only praises. Bonus levels (11 and up) take the last branch and
					// announce the next stage whatever laneIndex is.
					if (game.laneIndex < 3) {
						if (game.level < 10) {
							drawOutlinedText(bufferGraphics, "成绩不错.挑战下一关", 10, 40);
						} else {
							drawOutlinedText(bufferGraphics, "成绩不错", 35, 40);
						}
						bufferGraphics.setClip(35, 70, 15, 15);
						bufferGraphics.drawImage(penguinSprite, 35 - game.selected * 15, 70, 0x14);
						bufferGraphics.setClip(60, 75, 100, 30);
						drawOutlinedText(bufferGraphics, "" + game.ticks, 60, 75);
						
					} else {
						bufferGraphics.setClip(0, 0, width, height);
						drawOutlinedText(bufferGraphics, "成绩不好，继续努力", 10, 40);
						drawOutlinedText(bufferGraphics, "重新开始本次赛事", 15, 60);
					}
				} else {
					drawOutlinedText(bufferGraphics, "进入下一关", 35, 40);
					bufferGraphics.setClip(35, 70, 15, 15);
					bufferGraphics.drawImage(penguinSprite, 35 - game.selected * 15, 70, 0x14);
					bufferGraphics.setClip(60, 75, 100, 30);
					drawOutlinedText(bufferGraphics, "" + game.ticks, 60, 75);
				}
			}
		} else if (state == 5) {
			bufferGraphics.setColor(8942);
			bufferGraphics.setClip(0, 0, width, height);
			bufferGraphics.fillRect(0, 0, width, height);
			drawOutlinedText(bufferGraphics, "奖励赛道", 40, 30);
			drawOutlinedText(bufferGraphics, trackNames[game.level - 1], 40, 70);
		} else if (state == 6) {
			bufferGraphics.setColor(8942);
			bufferGraphics.setClip(0, 0, width, height);
			bufferGraphics.fillRect(0, 0, width, height);
			drawOutlinedText(bufferGraphics, "恭喜完成比赛", 30, 30);
			drawOutlinedText(bufferGraphics, "您可以上传您的成绩", 10, 50);
		}
	}

	/**
	 * Draws the car, or explosion puffs while game.crashed is set, followed by the +200 popup. It
	 * also recomputes shipX and shipY, which run() reads for the popup.
	 */
	public void drawCrashEffect(Graphics graphics) {
		// Road centre plus the car's offset, minus 14 to centre the 28-pixel sprite. Example:
		// centerX -12, roadWidth 153 and offset 0 give 50, centring the car on x 64.
		shipX = game.ship.shipOffsetX + game.ship.centerX + game.ship.roadWidth / 2 - 14;
		shipY = game.ship.shipScreenY;
		if (game.crashed) {
			// Five yellow circles with random offsets. nextInt() % 10 lies in -9..9 and the radius
			// in 6..15, so every tick redraws a different burst.
			for (int i = 0; i < 5; i++) {
				int offsetX = game.random.nextInt() % 10;
				int offsetY = game.random.nextInt() % 10;
				int radius = Math.abs(game.random.nextInt()) % 10 + 6;
				graphics.setClip(shipX + offsetX, shipY + offsetY, radius * 2, radius * 2);
				graphics.setColor(16776960);
				graphics.fillArc(shipX + offsetX, shipY + offsetY, radius * 2, radius * 2, 0, 360);
				graphics.setColor(16763904);
				graphics.drawArc(shipX + offsetX, shipY + offsetY, radius * 2, radius * 2, 0, 360);
			}
		} else if (!game.finished) {
			graphics.setClip(shipX, shipY, 28, 18);
			// The frame depends on which third of the screen holds the car's centre. The left
			// third shows frame 0, the middle third the next 28-pixel frame, and the right third
			// the sheet mirrored.
			if (shipX + 14 < width / 3) {
				directGraphics.drawImage(hazardSprite, shipX, shipY, 0x14, 0);
			} else if (shipX + 14 < width * 2 / 3) {
				directGraphics.drawImage(hazardSprite, shipX - 28, shipY, 0x14, 0);
			} else {
				directGraphics.drawImage(hazardSprite, shipX - 28, shipY, 20, 8192);
			}
		}
		// The popup rises 5 pixels per tick: popupTimer 5 draws it at popupY, and 0 draws it 25
		// pixels higher.
		if (popupVisible) {
			graphics.setClip(popupX, popupY - (5 - popupTimer) * 5, 40, 15);
			graphics.setColor(-16777216);
			drawOutlinedText(graphics, "+200", popupX, popupY - (5 - popupTimer) * 5);
		}
	}

	/**
	 * Draws pickups from game.ship.rows. A non-zero column 0 marks an item active, and column 1
	 * picks its 15-pixel-wide frame in awardsImage. Columns 5 and 6 are the item's screen
	 * position. Items more than 32 pixels past either side, above roadTop + 8, or below height +
	 * 20 are skipped.
	 */
	public void drawItems(Graphics graphics) {


		for (int i = 0; i < game.ship.maxRows; i++) {
			if (game.ship.rows[i][0] != 0 && game.ship.rows[i][5] - 8 > -32 && game.ship.rows[i][5] < width + 32 && game.ship.rows[i][6] >= game.ship.roadTop + 8) {
				if (game.ship.rows[i][6] < height + 20) {
					// Four sizes by depth, each cut from awardsImage below the full frame: 15
					// pixels at row 0, 11 at row 15, 7 at row 26 and 3 at row 33 (15 + 11 = 26, 26
					// + 7 = 33). Each is centred by insetting 2, 4 or 6 pixels. Items in the top
					// fifth of the road are not drawn.
					if (game.ship.rows[i][6] >= game.ship.roadTop + game.ship.roadHeight * 4 / 5) {

						graphics.setClip(game.ship.rows[i][5] - 8, game.ship.rows[i][6] - 8, 15, 15);
						graphics.drawImage(awardsImage, game.ship.rows[i][5] - 8 - game.ship.rows[i][1] * 15, game.ship.rows[i][6] - 8, 0x14);
					} else if (game.ship.rows[i][6] >= game.ship.roadTop + game.ship.roadHeight * 3 / 5) {

						graphics.setClip(game.ship.rows[i][5] - 8 + 2, game.ship.rows[i][6] - 8, 11, 11);
						graphics.drawImage(awardsImage, game.ship.rows[i][5] - 8 - game.ship.rows[i][1] * 15 + 2, game.ship.rows[i][6] - 8 - 15, 0x14);
					} else if (game.ship.rows[i][6] >= game.ship.roadTop + game.ship.roadHeight * 2 / 5) {

						graphics.setClip(game.ship.rows[i][5] - 8 + 4, game.ship.rows[i][6] - 8, 7, 7);
						graphics.drawImage(awardsImage, game.ship.rows[i][5] - 8 - game.ship.rows[i][1] * 15 + 4, game.ship.rows[i][6] - 8 - 26, 0x14);
					} else if (game.ship.rows[i][6] >= game.ship.roadTop + game.ship.roadHeight / 5) {

						graphics.setClip(game.ship.rows[i][5] - 8 + 6, game.ship.rows[i][6] - 8, 3, 3);
						graphics.drawImage(awardsImage, game.ship.rows[i][5] - 8 - game.ship.rows[i][1] * 15 + 6, game.ship.rows[i][6] - 8 - 33,
								0x14);
					}
				}
			}
		}
	}

	/**
	 * Objects in state 2 are filled flat from points 0, 1, 4 and 5 first, and objects in state 1
	 * are then drawn as raised blocks. Each loop runs from the highest index down to 0, so lower
	 * indices paint over higher ones. Objects whose point 0 is not below roadTop are skipped.
	 */
	public void drawRoad(Graphics graphics) {
		

		graphics.setClip(0, game.ship.roadTop + 10, width, height - game.ship.roadTop - 10);
		
		for (int i = game.ship.maxObjects - 1; i >= 0; i--) {

			if (game.ship.objects[i].state == 2 && game.ship.objects[i].points[0][1] > game.ship.roadTop) {
				
				graphics.setColor(shadeColors[game.ship.objects[i].type][0], shadeColors[game.ship.objects[i].type][1],
						shadeColors[game.ship.objects[i].type][2]);
				// The four branches differ only in the corner argument, chosen by which quarter of
				// the road height point 4 lies in.
				if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 4) {
						
					drawSegmentSimple(graphics, game.ship.objects[i].points[0][0], game.ship.objects[i].points[0][1], 
							game.ship.objects[i].points[1][0], game.ship.objects[i].points[1][1], game.ship.objects[i].points[4][0], 
							game.ship.objects[i].points[4][1], game.ship.objects[i].points[5][0], game.ship.objects[i].points[5][1], 
							1 + shadeBase);
				} else if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 2) {

					drawSegmentSimple(graphics, game.ship.objects[i].points[0][0], game.ship.objects[i].points[0][1], 
							game.ship.objects[i].points[1][0], game.ship.objects[i].points[1][1], game.ship.objects[i].points[4][0], 
							game.ship.objects[i].points[4][1], game.ship.objects[i].points[5][0], game.ship.objects[i].points[5][1], 
							2 + shadeBase);
				} else if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 4 * 3) {

					drawSegmentSimple(graphics, game.ship.objects[i].points[0][0], game.ship.objects[i].points[0][1], 
							game.ship.objects[i].points[1][0], game.ship.objects[i].points[1][1], game.ship.objects[i].points[4][0], 
							game.ship.objects[i].points[4][1], game.ship.objects[i].points[5][0], game.ship.objects[i].points[5][1], 
							3 + shadeBase);
				} else {
						
					drawSegmentSimple(graphics, game.ship.objects[i].points[0][0], game.ship.objects[i].points[0][1], 
							game.ship.objects[i].points[1][0], game.ship.objects[i].points[1][1], game.ship.objects[i].points[4][0], 
							game.ship.objects[i].points[4][1], game.ship.objects[i].points[5][0], game.ship.objects[i].points[5][1], 
							4 + shadeBase);
				}
			}
		}
		// On a ramp the raised blocks are drawn in two passes with the car drawn between them. The
		// car is painted over blocks with type 4 or below, and blocks above 4 are painted over
		// the car.
		if (game.onRamp) {

			for (int i = game.ship.maxObjects - 1; i >= 0; i--) {

				if (game.ship.objects[i].state == 1 && game.ship.objects[i].points[0][1] > game.ship.roadTop && game.ship.objects[i].type <= 4) {
					graphics.setClip(0, game.ship.roadTop + 8, width, height - game.ship.roadTop - 8);
					graphics.setColor(clampColor(shadeColors[game.ship.objects[i].type][0] - 16), 
							clampColor(shadeColors[game.ship.objects[i].type][1] - 16),
							clampColor(shadeColors[game.ship.objects[i].type][2] - 16));
					graphics.setClip(0, game.ship.roadTop + 8, width, height - game.ship.roadTop - 8);
					fillRoadBlock(graphics, i);
					graphics.setColor(clampColor(graphics.getRedComponent() - 16), 
							clampColor(graphics.getGreenComponent() - 16), clampColor(graphics.getBlueComponent() - 16));
					drawObjectSides(graphics, i);
					graphics.setColor(shadeColors[game.ship.objects[i].type][0], shadeColors[game.ship.objects[i].type][1], 
							shadeColors[game.ship.objects[i].type][2]);
					drawRoadEdge(graphics, i);

				}
			}
			drawCrashEffect(graphics);

			for (int i = game.ship.maxObjects - 1; i >= 0; i--) {

				if (game.ship.objects[i].state == 1 && game.ship.objects[i].points[0][1] > game.ship.roadTop && game.ship.objects[i].type > 4) {
					graphics.setClip(0, game.ship.roadTop + 8, width, height - game.ship.roadTop - 8);
					graphics.setColor(shadeColors[game.ship.objects[i].type][0], shadeColors[game.ship.objects[i].type][1], 
							shadeColors[game.ship.objects[i].type][2]);
					drawTrackSide(graphics, i);
					graphics.setColor(clampColor(shadeColors[game.ship.objects[i].type][0] - 16), 
							clampColor(shadeColors[game.ship.objects[i].type][1] - 16), clampColor(shadeColors[game.ship.objects[i].type][2] - 16));
					graphics.setClip(0, game.ship.roadTop + 8, width, height - game.ship.roadTop - 8);
					fillRoadBlock(graphics, i);
					graphics.setColor(clampColor(graphics.getRedComponent() - 16), 
							clampColor(graphics.getGreenComponent() - 16), clampColor(graphics.getBlueComponent() - 16));
					drawObjectSides(graphics, i);
					graphics.setColor(shadeColors[game.ship.objects[i].type][0], shadeColors[game.ship.objects[i].type][1], 
							shadeColors[game.ship.objects[i].type][2]);
					drawRoadEdge(graphics, i);

				}
			}
			// Once the car's top is more than 13 pixels above point 6 of the block at
			// game.hitIndex, the ramp order ends and later frames use the normal pass.
			if (shipY < game.ship.objects[game.hitIndex].points[6][1] - 13) {

				game.onRamp = false;
			}
		} else {
			for (int i = game.ship.maxObjects - 1; i >= 0; i--) {

				if (game.ship.objects[i].state == 1 && game.ship.objects[i].points[0][1] > game.ship.roadTop) {
					graphics.setClip(0, game.ship.roadTop + 8, width, height - game.ship.roadTop - 8);
					graphics.setColor(shadeColors[game.ship.objects[i].type][0], shadeColors[game.ship.objects[i].type][1], 
							shadeColors[game.ship.objects[i].type][2]);
					// Open frames (type above 4) first draw their inner post faces in the base
					// colour.
					if (game.ship.objects[i].type > 4) {
						drawTrackSide(graphics, i);
					}
					// Faces darken in steps of 16. For type 0 ({173,188,185}) the solid
					// front face ends at 141,156,153, because fillRoadBlock darkens once more. The
					// sides come out at 125,140,137, and the top edge returns to the base colour.
					graphics.setColor(clampColor(shadeColors[game.ship.objects[i].type][0] - 16), 
							clampColor(shadeColors[game.ship.objects[i].type][1] - 16), 
							clampColor(shadeColors[game.ship.objects[i].type][2] - 16));
					graphics.setClip(0, game.ship.roadTop + 8, width, height - game.ship.roadTop - 8);
					fillRoadBlock(graphics, i);
					graphics.setColor(clampColor(graphics.getRedComponent() - 16), 
							clampColor(graphics.getGreenComponent() - 16), clampColor(graphics.getBlueComponent() - 16));
					drawObjectSides(graphics, i);
					graphics.setColor(shadeColors[game.ship.objects[i].type][0], shadeColors[game.ship.objects[i].type][1], 
							shadeColors[game.ship.objects[i].type][2]);
					drawRoadEdge(graphics, i);
				}
			}
		}
	}

	/**
	 * Draws a block's side face only on the side toward targetX. Points 0, 2, 4 and 6 are used
	 * when point 2 lies right of targetX, and points 1, 3, 5 and 7 when point 3 lies left of it.
	 * Both height branches pass the same arguments.
	 */
	public void drawObjectSides(Graphics graphics, int i) {

		if (game.ship.objects[i].points[2][0] > game.ship.targetX) {

			if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 2) {
				drawSegmentFull(graphics, game.ship.objects[i].points[0][0], game.ship.objects[i].points[0][1], 
						game.ship.objects[i].points[2][0], game.ship.objects[i].points[2][1], game.ship.objects[i].points[4][0], 
						game.ship.objects[i].points[4][1], game.ship.objects[i].points[6][0], game.ship.objects[i].points[6][1], 1, 0);
			} else {
				drawSegmentFull(graphics, game.ship.objects[i].points[0][0], game.ship.objects[i].points[0][1], 
						game.ship.objects[i].points[2][0], game.ship.objects[i].points[2][1], game.ship.objects[i].points[4][0], 
						game.ship.objects[i].points[4][1], game.ship.objects[i].points[6][0], game.ship.objects[i].points[6][1], 1, 0);
			}
		}
		if (game.ship.objects[i].points[3][0] < game.ship.targetX) {

			if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 2) {
				drawSegmentFull(graphics, game.ship.objects[i].points[1][0], game.ship.objects[i].points[1][1], 
						game.ship.objects[i].points[3][0], game.ship.objects[i].points[3][1], game.ship.objects[i].points[5][0], 
						game.ship.objects[i].points[5][1], game.ship.objects[i].points[7][0], game.ship.objects[i].points[7][1], 1, 
						1);
			} else {
				drawSegmentFull(graphics, game.ship.objects[i].points[1][0], game.ship.objects[i].points[1][1], 
						game.ship.objects[i].points[3][0], game.ship.objects[i].points[3][1], game.ship.objects[i].points[5][0], 
						game.ship.objects[i].points[5][1], game.ship.objects[i].points[7][0], game.ship.objects[i].points[7][1], 1, 
						1);
			}
		}
	}

	/**
	 * For open frames, draws the inner face of each post, inset by one eighth of the block width
	 * taken from points 2 and 3, with its top lowered by one fifth of the block height. These
	 * match the bar and posts that fillRoadBlock draws. The left post is drawn when point 2 is
	 * left of targetX, and the right post when point 3 is right of it.
	 */
	public void drawTrackSide(Graphics graphics, int i) {

		if (game.ship.objects[i].points[2][0] < game.ship.targetX) {

			if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 2) {
				drawSegmentSplit(graphics, 
						game.ship.objects[i].points[0][0] + (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
						game.ship.objects[i].points[0][1], 
						game.ship.objects[i].points[2][0] + (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
						game.ship.objects[i].points[2][1] + (game.ship.objects[i].points[0][1] - game.ship.objects[i].points[2][1]) / 5, 
						game.ship.objects[i].points[4][0] + (game.ship.objects[i].points[5][0] - game.ship.objects[i].points[4][0]) / 8,
						game.ship.objects[i].points[4][1], 
						game.ship.objects[i].points[6][0] + (game.ship.objects[i].points[5][0] - game.ship.objects[i].points[4][0]) / 8,
						game.ship.objects[i].points[6][1] + (game.ship.objects[i].points[4][1] - game.ship.objects[i].points[6][1]) / 5, 1, 
						1, game.ship.objects[i].points[2][1]);
			} else {
				drawSegmentSplit(graphics, 
						game.ship.objects[i].points[0][0] + (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
						game.ship.objects[i].points[0][1], 
						game.ship.objects[i].points[2][0] + (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
						game.ship.objects[i].points[2][1] + (game.ship.objects[i].points[0][1] - game.ship.objects[i].points[2][1]) / 5, 
						game.ship.objects[i].points[4][0] + (game.ship.objects[i].points[5][0] - game.ship.objects[i].points[4][0]) / 8,
						game.ship.objects[i].points[4][1], 
						game.ship.objects[i].points[6][0] + (game.ship.objects[i].points[5][0] - game.ship.objects[i].points[4][0]) / 8,
						game.ship.objects[i].points[6][1] + (game.ship.objects[i].points[4][1] - game.ship.objects[i].points[6][1]) / 5, 2,
						1, game.ship.objects[i].points[2][1]);
			}
		}
		if (game.ship.objects[i].points[3][0] > game.ship.targetX) {

			if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 2) {
				drawSegmentSplit(graphics, 
						game.ship.objects[i].points[1][0] - (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
						game.ship.objects[i].points[1][1], 
						game.ship.objects[i].points[3][0] - (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
						game.ship.objects[i].points[3][1] + (game.ship.objects[i].points[0][1] - game.ship.objects[i].points[2][1]) / 5, 
						game.ship.objects[i].points[5][0] - (game.ship.objects[i].points[5][0] - game.ship.objects[i].points[4][0]) / 8,
						game.ship.objects[i].points[5][1], 
						game.ship.objects[i].points[7][0] - (game.ship.objects[i].points[5][0] - game.ship.objects[i].points[4][0]) / 8,
						game.ship.objects[i].points[7][1] + (game.ship.objects[i].points[4][1] - game.ship.objects[i].points[6][1]) / 5, 1, 
						0, game.ship.objects[i].points[2][1]);
			} else {
			
				drawSegmentSplit(graphics, 
						game.ship.objects[i].points[1][0] - (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
						game.ship.objects[i].points[1][1], 
						game.ship.objects[i].points[3][0] - (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
						game.ship.objects[i].points[3][1] + (game.ship.objects[i].points[0][1] - game.ship.objects[i].points[2][1]) / 5, 
						game.ship.objects[i].points[5][0] - (game.ship.objects[i].points[5][0] - game.ship.objects[i].points[4][0]) / 8,
						game.ship.objects[i].points[5][1], 
						game.ship.objects[i].points[7][0] - (game.ship.objects[i].points[5][0] - game.ship.objects[i].points[4][0]) / 8,
						game.ship.objects[i].points[7][1] + (game.ship.objects[i].points[4][1] - game.ship.objects[i].points[6][1]) / 5, 2,
						0, game.ship.objects[i].points[2][1]);
			}
		}
	}

	/**
	 * Fills the block's top face from points 2, 3, 6 and 7. As in drawRoad's flat pass, the
	 * branches differ only in the corner argument.
	 */
	public void drawRoadEdge(Graphics graphics, int i) {

		if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 4) {
			drawSegmentSimple(graphics, game.ship.objects[i].points[2][0], game.ship.objects[i].points[2][1], 
					game.ship.objects[i].points[3][0], game.ship.objects[i].points[3][1], game.ship.objects[i].points[6][0], 
					game.ship.objects[i].points[6][1], game.ship.objects[i].points[7][0], game.ship.objects[i].points[7][1], 
					1 + shadeBase);
		} else if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 2) {
			
			drawSegmentSimple(graphics, game.ship.objects[i].points[2][0], game.ship.objects[i].points[2][1], 
					game.ship.objects[i].points[3][0], game.ship.objects[i].points[3][1], game.ship.objects[i].points[6][0], 
					game.ship.objects[i].points[6][1], game.ship.objects[i].points[7][0], game.ship.objects[i].points[7][1], 
					2 + shadeBase);
		} else if (game.ship.objects[i].points[4][1] <= game.ship.roadTop + game.ship.roadHeight / 4 * 3) {
			
			drawSegmentSimple(graphics, game.ship.objects[i].points[2][0], game.ship.objects[i].points[2][1], 
					game.ship.objects[i].points[3][0], game.ship.objects[i].points[3][1], game.ship.objects[i].points[6][0], 
					game.ship.objects[i].points[6][1], game.ship.objects[i].points[7][0], game.ship.objects[i].points[7][1], 
					3 + shadeBase);
		} else {
			
			drawSegmentSimple(graphics, game.ship.objects[i].points[2][0], game.ship.objects[i].points[2][1], 
					game.ship.objects[i].points[3][0], game.ship.objects[i].points[3][1], game.ship.objects[i].points[6][0], 
					game.ship.objects[i].points[6][1], game.ship.objects[i].points[7][0], game.ship.objects[i].points[7][1], 
					4 + shadeBase);
		}
	}

	/**
	 * For type above 4 the block is an open frame: a top bar one fifth of the block height,
	 * plus two posts each one eighth of its width. Otherwise the front face is solid and one shade
	 * darker than the caller's colour.
	 */
	public void fillRoadBlock(Graphics graphics, int i) {

		if (game.ship.objects[i].type > 4) {

			// The bar is (point 0 y - point 2 y) / 5 tall and each post (point 3 x - point 2 x) /
			// 8 wide. For example, a block 40 wide and 30 tall gets a 6-pixel bar and 5-pixel
			// posts.
			graphics.fillRect(game.ship.objects[i].points[2][0], game.ship.objects[i].points[2][1], 
					game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0],
					(game.ship.objects[i].points[0][1] - game.ship.objects[i].points[2][1]) / 5);
			graphics.fillRect(game.ship.objects[i].points[2][0], game.ship.objects[i].points[2][1], 
					(game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
					game.ship.objects[i].points[0][1] - game.ship.objects[i].points[2][1]);
			graphics.fillRect(game.ship.objects[i].points[3][0] - (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8, 
					game.ship.objects[i].points[3][1], (game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0]) / 8,
					game.ship.objects[i].points[0][1] - game.ship.objects[i].points[2][1]);
		} else {
			graphics.setColor(clampColor(graphics.getRedComponent() - 16), clampColor(graphics.getGreenComponent() - 16), 
					clampColor(graphics.getBlueComponent() - 16));
			graphics.fillRect(game.ship.objects[i].points[2][0], game.ship.objects[i].points[2][1], 
					game.ship.objects[i].points[3][0] - game.ship.objects[i].points[2][0],
					game.ship.objects[i].points[0][1] - game.ship.objects[i].points[2][1]);
		}
	}

	/**
	 * Keeps a darkened channel within 0–255, which Graphics.setColor(int, int, int) requires.
	 * Darkening 10 by 16 therefore gives 0 rather than -6.
	 */
	public int clampColor(int value) {
		int clamped = value;
		if (value > 255) {
			clamped = 255;
		}

		if (value < 0) {
			clamped = 0;
		}

		return clamped;
	}

	/**
	 * Covers the whole buffer with black whose alpha follows phaseTick. blackArgb is 0xFF000000
	 * and fadeStep 0x0F000000, so mode 0 uses alpha 15 × phaseTick (240 at tick 16) to fade out,
	 * and mode 1 uses 255 - 15 × phaseTick to fade in. Any other mode draws nothing.
	 */
	public void drawFade(int mode) {
		int zero = 0;
		int blackArgb = -16777216;
		int fadeStep = 251658240;
		int unused = 0;

		bufferGraphics.setClip(0, 0, width, height);
		if (mode == 0) {
			int argb = zero + fadeStep * phaseTick;
			directGraphics.setARGBColor(argb);
			bufferGraphics.fillRect(0, 0, width, height);
		} else if (mode == 1) {
			int argb = blackArgb - fadeStep * phaseTick;
			directGraphics.setARGBColor(argb);
			bufferGraphics.fillRect(0, 0, width, height);
			
		}
	}

	/**
	 * Clears every input flag but leaves the queued codes. Callers pair it with clearKeys to drop
	 * input received during loading.
	 */
	public void resetKeys() {
		softLeftPressed = false;
		softRightPressed = false;
		keyUp = false;
		keyLeft = false;
		keyFire = false;
		keyRight = false;
		key1 = false;
		keyDown = false;
		key3 = false;
		key0 = false;
		keyHash = false;
		anyKeyPressed = false;
		key3Released = false;
	}

	/**
	 * Stores the code in the first empty slot. The code is dropped while keyLocked is set or when
	 * three codes are already waiting.
	 */
	public void queueKey(int key) {
		if (!keyLocked && keyCount < keyBufferSize - 1) {
			for (int slot = 0; slot < keyBufferSize; slot++) {
				if (keyBuffer[slot] == 127) {
					keyBuffer[slot] = (byte) key;
					keyCount++;
					return;
				}
			}
		}
	}

	/**
	 * Empties the queue without touching the flags. States that call it right after pollKeys
	 * therefore see a held key only once.
	 */
	public void clearKeys() {
		for (int i = 0; i < keyBufferSize; i++) {
			keyBuffer[i] = 127;
		}
		keyCount = 0;
	}

	/**
	 * Turns the code in slot 0 into flags, then pops it unless a key is still held. Codes -7 and
	 * -6 set only the soft-key flags. Any other code can set both a digit flag (#, 0, 1 or 3) and
	 * a direction or fire flag from getGameAction. Flags are only set here, never cleared.
	 */
	public void pollKeys() {
		int unusedA = 0;
		int unusedB = 0;
		int action = 0;
		int nextAction = 0;

		if (keyBuffer[0] != 127) {
			byte key = keyBuffer[0];
			action = getGameAction(key);
			if (key == -7) {
				softLeftPressed = true;
			} else if (key == -6) {
				softRightPressed = true;
			} else {
				switch (key) {
				case 35: 
					keyHash = true;
					break;
				case 48: 
					key0 = true;
					break;
				case 49: 
					key1 = true;
					break;
				case 51: 
					key3 = true;
				}

				switch (action) {
				case 1: 
					keyUp = true;
					break;
				case 2: 
					keyLeft = true;
					break;
				case 5: 
					keyRight = true;
					break;
				case 6: 
					keyDown = true;
					break;
				case 8: 
					keyFire = true;
				}
			}
		}

		// Popping is skipped while keyLocked is set, so the same code is read again on the next
		// tick until the key is released.
		if (!keyLocked) {
			popKey();
			if (keyBuffer[0] != 127)
				nextAction = getGameAction(keyBuffer[0]);
			// left or right together with fire becomes a diagonal jump
			if ((action == 2 && nextAction == 8) || (action == 8 && nextAction == 2)) {
				keyLeft = false;
				keyFire = false;
				key1 = true;
				popKey();
			} else if ((action == 5 && nextAction == 8) || (action == 8 && nextAction == 5)) {
				keyRight = false;
				keyFire = false;
				key3 = true;
				popKey();
			}
		}
	}

	/**
	 * Shifts the queue down one slot. Copying slot keyCount, which is empty, into slot keyCount -
	 * 1 clears the old tail, so with one code queued slot 0 becomes 127. It also releases
	 * keyLocked.
	 */
	public void popKey() {
		if (keyCount > 0 && keyCount < keyBufferSize) {
			for (int i = 1; i <= keyCount; i++) {
				keyBuffer[i - 1] = keyBuffer[i];
			}
			keyCount--;
		}
		keyLocked = false;
	}

	/**
	 * Only queues the code and locks the queue until release, leaving interpretation to pollKeys
	 * on the loop's next tick.
	 */
	public void keyPressed(int keyCode) {
		anyKeyPressed = true;
		queueKey(keyCode);
		keyLocked = true;
	}

	public void keyReleased(int keyCode) {
		keyLocked = false;
	}

	/**
	 * Fills the quadrilateral x1..x4 as two triangles sharing the x3–x2 diagonal. The current
	 * colour is forced opaque because DirectGraphics.fillTriangle takes ARGB. If the far corner y4
	 * is at or above vanishingY, it instead fills one triangle from the vanishing point to the
	 * near edge.
	 */
	public void drawSegmentSimple(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int corner) {
		int argb = graphics.getColor() | 0xff000000;
		if (y4 <= game.ship.vanishingY) {
			directGraphics.fillTriangle(game.ship.targetX, game.ship.vanishingY, x1, y1, x2, y2, argb);
		} else {
			directGraphics.fillTriangle(x3, y3, x1, y1, x2, y2, argb);
			directGraphics.fillTriangle(x3, y3, x4, y4, x2, y2, argb);
		}
	}

	/**
	 * Fills the same way as drawSegmentSimple.
	 */
	public void drawSegmentFull(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int corner,
			int flag) {

		int argb = graphics.getColor() | 0xff000000;
		if (y4 <= game.ship.vanishingY) {
			directGraphics.fillTriangle(game.ship.targetX, game.ship.vanishingY, x1, y1, x2, y2, argb);

		} else {
			directGraphics.fillTriangle(x3, y3, x1, y1, x2, y2, argb);
			directGraphics.fillTriangle(x3, y3, x4, y4, x2, y2, argb);

		}
	}

	/**
	 * Fills the same way as drawSegmentSimple.
	 */
	public void drawSegmentSplit(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int corner,
			int flag, int offset) {

		int argb = graphics.getColor() | 0xff000000;
		if (y4 <= game.ship.vanishingY) {
			directGraphics.fillTriangle(game.ship.targetX, game.ship.vanishingY, x1, y1, x2, y2, argb);

		} else {
			directGraphics.fillTriangle(x3, y3, x1, y1, x2, y2, argb);
			directGraphics.fillTriangle(x3, y3, x4, y4, x2, y2, argb);

		}
	}

	/**
	 * Draws value as seconds in mm:ss with 7-pixel digit cells. The separator is cell 10 (offset
	 * 70), and the seconds start 1 pixel further right. Minutes wrap at 60, so both 125 and 3725
	 * show 02:05.
	 */
	public void drawTime(Graphics graphics, int value, int x, int y) {
		int seconds = value % 60;
		int minutes = value / 60 % 60;
		graphics.setClip(x, y, 7, 7);
		graphics.drawImage(digitSprite, x - minutes / 10 * 7, y, 20);
		graphics.setClip(x + 7, y, 7, 7);
		graphics.drawImage(digitSprite, x + 7 - minutes % 10 * 7, y, 20);
		graphics.setClip(x + 15, y, 7, 7);
		graphics.drawImage(digitSprite, x + 15 - 70, y, 20);
		graphics.setClip(x + 21, y, 7, 7);
		graphics.drawImage(digitSprite, x + 21 - seconds / 10 * 7, y, 20);
		graphics.setClip(x + 28, y, 7, 7);
		graphics.drawImage(digitSprite, x + 28 - seconds % 10 * 7, y, 20);
	}

	/**
	 * Four black copies offset by one pixel form the outline, then the text is drawn in white.
	 * Anchor 20 is top-left, and the colour is left white afterwards.
	 */
	public void drawOutlinedText(Graphics g, String text, int x, int y) {
		g.setColor(0);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(16777215);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Draws two 28×8 arrow pieces from menuSprite at y1 and y2. flip 0 uses the cell at the
	 * image's left edge and mirrors the lower piece vertically. flip 1 uses the cell 50 pixels in,
	 * mirrored horizontally, with the lower piece rotated 180.
	 */
	public void drawArrowPair(Graphics graphics, int x, int y1, int y2, int flip) {
		if (flip == 0) {
			graphics.setClip(x, y1, 28, 8);
			directGraphics.drawImage(menuSprite, x, y1 - 40, 20, 0);
			graphics.setClip(x, y2, 28, 8);
			directGraphics.drawImage(menuSprite, x, y2, 20, 16384);
		} else {
			graphics.setClip(x, y1, 28, 8);
			directGraphics.drawImage(menuSprite, x - 50, y1 - 40, 20, 8192);
			graphics.setClip(x, y2, 28, 8);
			directGraphics.drawImage(menuSprite, x - 50, y2, 20, 180);
		}
	}

	/**
	 * Draws the two soft-key tabs in the bottom corners with their labels from objectSprite.
	 * offset moves the whole bar down 8 pixels per menuOffsetY step, so a step of 4 pushes it
	 * below row 128.
	 */
	public void drawBottomBar(Graphics graphics, int offset) {
		graphics.setClip(0, 109 + offset, 41, 19);
		directGraphics.drawImage(menuSprite, 0, 88 + offset, 20, 0);
		graphics.setClip(86, 109 + offset, 41, 19);
		directGraphics.drawImage(menuSprite, 49, 88 + offset, 20, 8192);
		graphics.setClip(10, 113 + offset, 23, 0xb);
		graphics.drawImage(objectSprite, 10, 113 + offset, 0x14);
		graphics.setClip(94, 113 + offset, 23, 0xb);
		graphics.drawImage(objectSprite, 94, 102 + offset, 0x14);
	}

	/**
	 * Draws the title art mirrored into two halves, a pulsing circle and two label pieces, all
	 * raised by offset. The circle stays centred on x 62 while its diameter, 2 + 4 × stateTimer,
	 * grows from 2 to 30 as stateTimer cycles 0–7.
	 */
	public void drawTitleBanner(Graphics graphics, int offset) {
		graphics.setClip(4, 11 - offset, mloImage.getWidth() * 2, 56);
		directGraphics.drawImage(mloImage, 4, 11 - offset, 0x14, 0);
		directGraphics.drawImage(mloImage, 4 + mloImage.getWidth(), 11 - offset, 0x14, 8192);
		graphics.setClip(47, 20 - offset, 32, 32);
		graphics.setColor(16576829);
		graphics.drawArc(61 - 2 * stateTimer, 36 - 2 * stateTimer - offset, 2 + 4 * stateTimer, 2 + 4 * stateTimer, 0, 360);
		graphics.setClip(17, 31 - offset, 35, 14);
		graphics.drawImage(mfontImage, 17, 31 - offset, 0x14);
		graphics.setClip(75, 31 - offset, 35, 14);
		graphics.drawImage(mfontImage, 40, 31 - offset, 0x14);
	}

	/**
	 * Rebuilds textLines from text. Each character adds its width plus 1 to the line total. Once
	 * the total exceeds maxWidth, the next character is still appended before the line ends, so a
	 * line can run one character over. A \n ends a line without being stored; for example,
	 * "ab\ncd" gives two lines and lineCount 2. The text must fit in 64 lines.
	 */
	public void wrapText(String text, int maxWidth) {
		int lineWidth = 0;
		int limit = maxWidth;
		for (int i = 0; i < 64; i++) {
			int len = textLines[i].length();
			textLines[i].delete(0, len);
		}
		lineCount = 0;

		for (int i = 0; i < text.length(); i++) {
			if (lineWidth <= limit && text.charAt(i) != '\n') {
				lineWidth += font.charWidth(text.charAt(i)) + 1;
				textLines[lineCount].append(text.charAt(i));
			} else {
				lineWidth = 0;
				if (text.charAt(i) != '\n') {
					textLines[lineCount].append(text.charAt(i));
				}
				lineCount++;
			}
		}
		lineCount++;
	}
	
	public void drawTextLines(Graphics graphics, int x, int y) {
		graphics.setColor(16777215);
		for (int i = 0; i < lineCount; i++) {
			graphics.drawString(textLines[i].toString(), x, y + 15 * i, 20);
		}
	}
	/**
	 * Blocks the calling loop for ten frames 50 ms apart while the loading bar animates. loading
	 * stays true, and the caller clears it after loading images. Keys pressed meanwhile are
	 * discarded.
	 */
	public void showLoadingScreen() {
		loadTick = 0;
		loading = true;
	
		for (int i = 0; i < 10; i++) {
			loadTick++;
			pause(50L);
			repaint();
		}
		resetKeys();
		clearKeys();

	}
	

	/**
	 * Sleeps the calling thread, and an interruption simply ends the pause early.
	 */
	public void pause(long millis) {
		try {
			Thread.currentThread().sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * One iteration per tick: each state polls input, sleeps a few milliseconds, updates itself
	 * and requests a repaint. Image loading runs inline, so the loop stalls while images decode.
	 */
	public void run() {
		while (true) {
			if (state == -2) {
				pollKeys();
				pause(20L);
				
				// Blocks for 30 frames of 80 ms each, about 2.4 seconds, with no way to skip.
				for (int i = 0; i < 30; i++) {
					
					pause(80L);
					
					stateTimer++;
					repaint();
		
				}
				
				state = -1;
				stateTimer = 0;
				
			} else if (state == -1) {
				pollKeys();
				pause(20L);
				// 20 frames of 50 ms each, about one second.
				for (int i = 0; i < 20; i++) {	
					
					pause(50L);
					stateTimer++;
					repaint();
			
				}
				
				state = 0;
				stateTimer = 0;
				phaseTick = 0;
				
			} else if (state == 0) {
				pollKeys();
				pause(20L);
				stateTimer++;
				// For the first 12 ticks only stateTimer advances the logo animation. phaseTick
				// then runs 16 ticks of fade-out before the main menu loads.
				if (stateTimer > 12) {
					if (phaseTick < 16) {
						phaseTick++;
					} else {
						
						state = 1;
						pause(300L);
						
						loadMenuImages();
						pause(300L);
						
						subPhase = 0;
						phaseTick = 0;
						stateTimer = 0;
					}
				}

				repaint();
				// serviceRepaints waits for the paint, so every animation frame is shown.
				serviceRepaints();
				
			} else if (state == 1) {
				pollKeys();
				clearKeys();
				pause(10L);
				
				// game.points doubles as a frame counter here and wraps after 9999. stateTimer
				// steps on even counts and cycles 0–7 for the banner circle.
				if (game.points < 9999) {
					game.points++;
				} else {
					game.points = 0;
				}
				if (game.points % 2 == 0) {
					
					if (stateTimer < 7) {
						stateTimer++;
					} else {
						stateTimer = 0;
					}
				}
				// Intro sequence: 16 fade-in ticks, then 8 ticks each for the banner slide and the
				// line sweep, after which subPhase 4 waits for input. subPhase 1 is skipped.
				if (subPhase == 0) {
					if (phaseTick < 16) {
						phaseTick++;
					} else {
						subPhase = 2;
						phaseTick = 0;
					}
				} else if (subPhase == 2) {
					if (phaseTick < 8) {
						phaseTick++;
					} else {
						
						phaseTick = 0;
						subPhase = 3;
					}
				} else if (subPhase == 3) {
					if (phaseTick < 8) {
						
						phaseTick++;
					} else {
						phaseTick = 0;
						subPhase = 4;
						
						resetKeys();
						clearKeys();
					}
				} else if (subPhase == 4) {
					// Up and left both step back through the six items, and down and right both
					// step forward, wrapping at either end.
					if (keyUp) {
						if (menuLocked == 0) {
							if (menuIndex > 0) {
								menuIndex--;
							} else {
								menuIndex = menuItems.length - 1;
							}
						}
						keyUp = false;
					} else if (keyDown) {
						if (menuLocked == 0) {
							
							if (menuIndex < menuItems.length - 1) {
								menuIndex++;
							} else {
								menuIndex = 0;
							}
						}
						keyDown = false;
					} else if (keyLeft) {

						if (menuLocked == 0) {
							if (menuIndex > 0) {
								menuIndex--;
							} else {
								menuIndex = menuItems.length - 1;
							}
						}
						keyLeft = false;
					} else if (keyRight) {

						if (menuLocked == 0) {
							if (menuIndex < menuItems.length - 1) {
								menuIndex++;
							} else {
								menuIndex = 0;
							}
						}
						keyRight = false;
					} else if (keyFire || softRightPressed) {
						subPhase = 5;
						keyFire = false;
						softRightPressed = false;
					} else if (softLeftPressed) {
						if (canRace) {
							subPhase = 5;
							pendingRace = true;
						}
						softLeftPressed = false;
					}
				} else if (subPhase == 5) {
					if (phaseTick < 8) {
						phaseTick++;
					} else {
						phaseTick = 0;
						subPhase = 0;
						// A resume re-enters state 3 with only the images reloaded, and the race
						// itself is not reset.
						if (pendingRace) {
							if (canRace) {
								loading = true;
								state = 3;
								showLoadingScreen();
								loadLevelImages();
								pause(300L);
								subPhase = 0;
								phaseTick = 0;
								canRace = false;
								loading = false;
								pendingRace = false;
							}
						} else if (menuLocked == 0) {
							// Text is wrapped before the page opens: the current character's
							// description for race setup, and the help or promo text for items 2
							// and 3.
							if (menuIndex == 0) {
								wrapText(characterDescs[game.selected], 40);
							}
							if (menuIndex == 2) {
								wrapText(helpText, 102);
							}
							if (menuIndex == 3) {
								wrapText(promoText, 102);
							}
							page = 0;
							subMenu = 0;
							// The offsets start at their maximum so the page slides in.
							menuOffsetX = 8;
							menuOffsetY = 4;
							confirmed = false;
							showLoadingScreen();
							loadSpriteImages();
							pause(300L);
							loading = false;
							state = 2;
							volumeLevel = SoundManager.getVolume();
							network.loadRecord();
							resetKeys();
							clearKeys();
						}
					}
				}
				repaint();
				
			} else if (state == 2) {
				pollKeys();
				clearKeys();
				pause(10L);

				// Every page first runs the same slide. Until confirmed, menuOffsetX and then
				// menuOffsetY count to 0. Once confirmed, menuOffsetY and then menuOffsetX count
				// back up, and only then does the page act. Key handling below still runs in the
				// same tick.
				switch (menuIndex) {
				case 0:
					if (subPhase == 0) {
						if (!confirmed) {
							if (menuOffsetX > 0) {
								menuOffsetX--;

							} else if (menuOffsetY > 0) {
								menuOffsetY--;
								
							}
						} else if (menuOffsetY < 4) {
							menuOffsetY++;
							
						} else if (menuOffsetX < 8) {
							menuOffsetX++;
							
						} else if (goLevel) {
							loading = true;
							state = 1;
							subPhase = 2;
							phaseTick = 0;
							showLoadingScreen();
							loadMenuImages();
							pause(300L);
							confirmed = false;
							goLevel = false;
							loading = false;
						} else {
							subPhase = 1;
							confirmed = false;
							menuOffsetX = 8;
							menuOffsetY = 4;
							keyFire = false;
							softRightPressed = false;
							wrapText(carDescs[game.carType], 70);
						}
						// There are six characters (0–5) in a four-row list. scrollOffset (0–2)
						// scrolls it, and the highlighted row is selected − scrollOffset, which stays
						// within 0–3. The list scrolls only when moving down from index 3 or more,
						// or up from index 2 or less.
						if (keyUp) {
							if (game.selected > 0) {
								if (game.selected > 2) {
									game.selected--;
									
								} else {
									game.selected--;
									if (game.scrollOffset > 0) {
										game.scrollOffset--;
										
									}
								}
								wrapText(characterDescs[game.selected], 40);
							}
							keyUp = false;
							clearKeys();
							
						} else if (keyDown) {
							if (game.selected < 5) {
								if (game.selected < 3) {
									game.selected++;
									
								} else {
									game.selected++;
									if (game.scrollOffset < 2) {
										game.scrollOffset++;
									}
								}
								wrapText(characterDescs[game.selected], 40);
							}
							keyDown = false;
							clearKeys();
							
						} else if (keyFire || softRightPressed) {
							keyFire = false;
							softRightPressed = false;
							if (!confirmed) {
								confirmed = true;
							}
							clearKeys();
		
						} else if (softLeftPressed) {
							if (!confirmed) {
								confirmed = true;
								goLevel = true;
							}
							softLeftPressed = false;
							clearKeys();
						}
						
					} else if (subPhase == 1) {
						if (!confirmed) {
							
							if (menuOffsetX > 0) {
								menuOffsetX--;
								
							} else if (menuOffsetY > 0) {
								menuOffsetY--;
							}
						} else if (menuOffsetY < 4) {
							menuOffsetY++;
							
						} else if (menuOffsetX < 8) {
							menuOffsetX++;
							
						} else {
							
							// softLeftPressed is not cleared when it confirms, so it is still set
							// here and sends the flow back to the character page. Any other
							// confirm goes on to the track grid.
							if (softLeftPressed) {
								subPhase = 0;
								wrapText(characterDescs[game.selected], 40);
							} else {
								subPhase = 2;
							}
							confirmed = false;
							
							menuOffsetX = 8;
							menuOffsetY = 4;
							keyFire = false;
							softRightPressed = false;
							softLeftPressed = false;
						}
						if (keyUp) {
							if (game.carType > 0) {
								game.carType--;
								wrapText(carDescs[game.carType], 70);
							}
							keyUp = false;
							clearKeys();
		
						} else if (keyDown) {
							if (game.carType < 3) {
								game.carType++;
								wrapText(carDescs[game.carType], 70);
							}
							keyDown = false;
							clearKeys();
		
						} else if (keyFire || softRightPressed) {
							phaseTick = 0;
							if (!confirmed) {
								confirmed = true;
							}
							clearKeys();
							
						} else if (softLeftPressed) {
							phaseTick = 0;
							if (!confirmed) {
								confirmed = true;
							}
							clearKeys();
							
						}
					} else if (subPhase == 2) {
						if (!confirmed) {
							
							if (menuOffsetX > 0) {
								menuOffsetX--;
								
							} else if (menuOffsetY > 0) {
								menuOffsetY--;
							}
						} else if (menuOffsetY < 4) {
							menuOffsetY++;
							
						} else if (menuOffsetX < 8) {
							menuOffsetX++;
							
						} else {
							
							// The soft key goes back to the car page. Otherwise the chosen track
							// starts: game.level is set before reset and image loading, because
							// both read it.
							if (softLeftPressed) {
								subPhase = 1;
								wrapText(carDescs[game.carType], 70);
								
							} else {
								game.level = game.selectedTrack;
								showLoadingScreen();
								state = 3;
								
								game.reset();
								loadLevelImages();
								pause(300L);
								
								loading = false;
								showIntro = true;
								phaseTick = 0;
							}
							confirmed = false;
							
							menuOffsetX = 8;
							menuOffsetY = 4;
							keyFire = false;
							softRightPressed = false;
							softLeftPressed = false;
						}
						// Up and down move a whole row of 2 tracks, while left and right move one.
						// The highest choice is values[13] + 1, capped at 10. With values[13] = 3,
						// down from track 3 gives 5, which is clamped to 4.
						if (keyUp) {
							if (game.selectedTrack > 1) {
								game.selectedTrack -= 2;
								if (game.selectedTrack < 1) {
									game.selectedTrack = 1;
								}
							}
							keyUp = false;
							clearKeys();

						} else if (keyDown) {
							if (game.selectedTrack < network.values[13] + 1 && game.selectedTrack < 10) {
								game.selectedTrack += 2;
								if (game.selectedTrack > network.values[13] + 1) {
									game.selectedTrack = network.values[13] + 1;
								}
								if (game.selectedTrack > 10) {
									game.selectedTrack = 10;
								}
							}
							keyDown = false;
							clearKeys();

						} else if (keyLeft) {
							if (game.selectedTrack > 1) {
								game.selectedTrack--;
							}
							keyLeft = false;
							clearKeys();

						} else if (keyRight) {
							if (game.selectedTrack < network.values[13] + 1 && game.selectedTrack < 10) {
								game.selectedTrack++;
							}
							keyRight = false;
							clearKeys();

						} else if (keyFire || softRightPressed) {
							phaseTick = 0;
							if (!confirmed) {
								confirmed = true;
							}
							clearKeys();

						} else if (softLeftPressed) {
							phaseTick = 0;
							if (!confirmed) {
								confirmed = true;
							}
							clearKeys();
						}
					}
					break;
				case 1:
					// At full slide-out the settings page returns to the main menu at its banner
					// step.
					if (!confirmed) {
						if (menuOffsetX > 0) {
							menuOffsetX--;

						} else if (menuOffsetY > 0) {
							menuOffsetY--;
						}
					} else if (menuOffsetY < 4) {
						menuOffsetY++;

					} else if (menuOffsetX < 8) {
						menuOffsetX++;

					} else {
						
						loading = true;
						state = 1;
						showLoadingScreen();
						loadMenuImages();
						pause(300L);
						
						subPhase = 2;
						phaseTick = 0;
						
						loading = false;
						softLeftPressed = false;
						softRightPressed = false;
						keyFire = false;
					}
					// Up and down flip between the volume and vibration rows. Left and right
					// change the volume by 1 within 0–maxVolume and pass it to SoundManager, or
					// toggle vibration.
					if (keyUp) {
						if (settingsSide == 0) {
							settingsSide = 1;
							
						} else {
							settingsSide = 0;
						}
						keyUp = false;
						
					} else if (keyDown) {
						if (settingsSide == 0) {
							
							settingsSide = 1;
							
						} else {
							settingsSide = 0;
						}
						keyDown = false;
						
					} else if (keyLeft) {
						
						if (settingsSide == 0) {
							if (volumeLevel > 0) {
								volumeLevel--;
								SoundManager.setVolume(volumeLevel);
							}
						} else if (SoundManager.vibrationEnabled) {
							SoundManager.vibrationEnabled = false;
						} else {
							SoundManager.vibrationEnabled = true;
						}
						keyLeft = false;
						
					} else if (keyRight) {
						
						if (settingsSide == 0) {
							if (volumeLevel < maxVolume) {
								volumeLevel++;
								SoundManager.setVolume(volumeLevel);
							}
						} else if (SoundManager.vibrationEnabled) {
							SoundManager.vibrationEnabled = false;
						} else {
							SoundManager.vibrationEnabled = true;
						}
						keyRight = false;
						
					} else if ((softLeftPressed || softRightPressed || keyFire) && !confirmed) {
						confirmed = true;
						softLeftPressed = false;
						softRightPressed = false;
						keyFire = false;
					}
					break;
				case 2:
					if (!confirmed) {
						if (menuOffsetX > 0) {
							menuOffsetX--;

						} else if (menuOffsetY > 0) {
							menuOffsetY--;
						}
					} else if (menuOffsetY < 4) {
						menuOffsetY++;

					} else if (menuOffsetX < 8) {
						menuOffsetX++;

					} else {
						
						loading = true;
						state = 1;
						showLoadingScreen();
						loadMenuImages();
						pause(300L);
						
						subPhase = 2;
						phaseTick = 0;
						
						loading = false;
						softLeftPressed = false;
						softRightPressed = false;
						keyFire = false;
					}
					if (keyUp) {
						if (page > 0) {
							page--;
						}
						keyUp = false;
						
					} else if (keyDown) {
						// Help allows pages 0–10 and the promo text pages 0–8 whatever lineCount
						// is. Pages past the text show cleared buffers.
						if (page < 10) {
							page++;
						}
						keyDown = false;
						
					} else if ((softLeftPressed || softRightPressed || keyFire) && !confirmed) {
						confirmed = true;
						softLeftPressed = false;
						softRightPressed = false;
						keyFire = false;
					}
					break;
				case 3:
					if (!confirmed) {
						if (menuOffsetX > 0) {
							menuOffsetX--;

						} else if (menuOffsetY > 0) {
							menuOffsetY--;
						}
					} else if (menuOffsetY < 4) {
						menuOffsetY++;

					} else if (menuOffsetX < 8) {
						menuOffsetX++;

					} else {
						
						loading = true;
						state = 1;
						showLoadingScreen();
						loadMenuImages();
						pause(300L);
						
						subPhase = 2;
						phaseTick = 0;
						
						loading = false;
						softLeftPressed = false;
						softRightPressed = false;
						keyFire = false;
					}
					if (keyUp) {
						
						if (page > 0) {
							page--;
						}
						keyUp = false;
						
					} else if (keyDown) {
						if (page < 8) {
							page++;
						}
						keyDown = false;
						
					} else if ((softLeftPressed || softRightPressed || keyFire) && !confirmed) {
						confirmed = true;
						softLeftPressed = false;
						softRightPressed = false;
						keyFire = false;
					}
					break;
				case 4:
					if (!confirmed) {
						if (menuOffsetX > 0) {
							menuOffsetX--;

						} else if (menuOffsetY > 0) {
							menuOffsetY--;
						}
					} else if (menuOffsetY < 4) {
						menuOffsetY++;

					} else if (menuOffsetX < 8) {
						menuOffsetX++;

					} else {
						
						loading = true;
						state = 1;
						showLoadingScreen();
						loadMenuImages();
						pause(300L);
						
						subPhase = 2;
						phaseTick = 0;
						
						loading = false;
						softLeftPressed = false;
						softRightPressed = false;
						keyFire = false;
					}

					if (keyUp) {
						if (subMenu > 0) {
							subMenu--;
							// Entering row 1 re-wraps the fetched text at 90 pixels when it is
							// ready, or clears fetched if status is 3 so the prompt shows again.
							// Entering row 2 does the same with the upload result and busy.
							if (subMenu == 1 && network.fetched) {
								if (network.status == 3) {
									network.fetched = false;
								} else if (network.scoreReady) {
									wrapText(network.scoreText.toString(), 90);
								}
							}
						}
						keyUp = false;
						
					} else if (keyDown) {
						
						if (subMenu < 2) {
							subMenu++;
							if (subMenu == 1 && network.fetched) {
								if (network.status == 3) {
									network.fetched = false;
								} else if (network.scoreReady) {
									wrapText(network.scoreText.toString(), 90);
								}
							}
							if (subMenu == 2 && network.busy) {
								if (network.status == 3) {
									network.busy = false;
								} else if (network.uploadDone) {
									wrapText(network.uploadText.toString(), 90);
								}
							}
						}
						keyDown = false;
						
					} else if (keyLeft) {
						if (subMenu == 0) {
							if (rankPage > 0) {
								rankPage--;
							}
						}
						keyLeft = false;
						
					} else if (keyRight) {
						if (subMenu == 0) {
							if (rankPage < 1) {
								rankPage++;
							}
						}
						keyRight = false;
						
					} else if (key0) {
						// On row 1, key 0 starts a fetch and wraps the result at 80 pixels if
						// fetchScore left it ready. On any other row it opens the upload form,
						// once values[13] is at least 10.
						if (subMenu == 1) {
							network.fetched = true;
							network.scoreReady = false;
							network.status = 0;
							network.fetchScore();
							if (network.scoreReady) {
								wrapText(network.scoreText.toString(), 80);
							}
						} else {
							if (network.values[13] >= 10) {
								new ScoreUploadForm(display, this).show();
							}
						}
						key0 = false;
						
					} else if ((softLeftPressed || softRightPressed || keyFire) && !confirmed) {
						confirmed = true;
						softLeftPressed = false;
						softRightPressed = false;
						keyFire = false;
					}
					break;
				case 5:
					// Exit: running stops the loop after this tick, and the application is told to
					// shut down.
					running = false;
					BelnoZa.getInstance().destroyApp(true);
					display.setCurrent(null);
				}
				repaint();

			} else if (state == 3) {
				pollKeys();
				pause(10L);

				// The intro card lasts 16 ticks, and input from that time is then dropped.
				if (showIntro) {
					if (phaseTick < 16) {
						phaseTick++;
					} else {
						phaseTick = 0;
						showIntro = false;
						resetKeys();
						clearKeys();
					}
				} else {
					// The soft key leaves to the main menu mid-race with canRace set, keeping the
					// race state so it can be resumed.
					if (softRightPressed) {
						loading = true;
						state = 1;
						subPhase = 0;
						phaseTick = 1;
						
						showLoadingScreen();
						
						loadMenuImages();
						pause(300L);
						
						canRace = true;
						softRightPressed = false;
						loading = false;
					} else if (keyUp) {
						// Up, 1 and 3 call jump only while the car is not airborne. While
						// airborne, left and right nudge only once, tracked by hit. 1 and 3 clear
						// hit so one nudge is still allowed afterwards.
						if (!game.airborne) {
							game.jump();
						}
						keyUp = false;
					} else if (keyDown) {
						
						game.decelerate();
						keyDown = false;
						clearKeys();
					} else if (key1) {
						if (!game.airborne) {
							game.jump();
							game.bumpBackward();
							game.hit = false;
						}
						key1 = false;
					} else if (key3) {
						if (!game.airborne) {
							game.jump();
							
							game.bumpForward();
							game.hit = false;
						}
						key3Released = false;
						key3 = false;
					} else if (keyLeft) {
						if (!game.airborne) {
							game.bumpBackward();
						} else if (!game.hit) {
							game.bumpBackward();
							game.hit = true;
						}
						keyLeft = false;
						
					} else if (keyRight) {
						if (!game.airborne) {
							game.bumpForward();
						} else if (!game.hit) {
							game.bumpForward();
							game.hit = true;
						}
						keyRight = false;
						
					} else if (keyFire) {
						game.accelerate();
						clearKeys();
						keyFire = false;
						
					} else if (keyHash) {
						game.restart();
						keyHash = false;
					}

					// Each tick where points is a multiple of 6 takes one unit of fuel, and at 0
					// the race counts as exited. points is advanced further down in the same tick.
					if (!game.finished && game.points % 6 == 0) {
						game.fuel--;
						if (game.fuel <= 0) {
							game.exited = true;
						}
					}
					
					// Crash: sound and vibration fire when crashTimer is 9, and the race is marked
					// finished once it reaches 0.
					if (game.crashed) {
						if (game.crashTimer > 0) {
							if (game.crashTimer == 9) {
								SoundManager.playMelodyFirst();
								SoundManager.vibrate();
							}
							game.crashTimer--;
						} else {
							game.finished = true;
							game.crashed = false;
							
							phaseTick = 0;
							subPhase = 0;
						}
					} else if (game.exited) {
						
						game.finished = true;
						SoundManager.playMelodyFirst();
						game.exited = false;
						SoundManager.vibrate();
						phaseTick = 0;
						subPhase = 0;
						
					} else if (game.finished) {
						if (game.level < 11) {
							if (subPhase == 0) {
								if (phaseTick < 16) {
									phaseTick++;
								} else {
									subPhase = 1;
									phaseTick = 0;
									game.restart();
								}
							} else if (subPhase == 1) {
								if (phaseTick < 16) {
									phaseTick++;
								} else {
									subPhase = 0;
									phaseTick = 0;
									game.finished = false;
								}
							}
						}
						else {
							game.finished = false;
							game.fuel = 0;
							subPhase = 4;
							phaseTick = 0;
							state = 4;
						}
					} else if (game.goalReached) {
						// Reaching the goal opens the results. Normal levels build the lane table
						// and animate it, while bonus levels skip to the verdict.
						row = 0;
						phaseTick = 0;
						state = 4;
						if (game.level < 11) {
							game.computeLanes();
							subPhase = 0;
						} else {
							subPhase = 4;
						}
					}
					
					if (game.collected) {
						popupVisible = true;
						popupX = shipX;
						popupY = shipY;
						game.collected = false;
						popupTimer = 5;
					}
					
					if (popupVisible) {
						if (popupTimer > 0) {
							popupTimer--;
							
						} else {
							popupVisible = false;
						}
					}
					
					// Frame counter wraps at 99999 here, compared with 9999 in the main menu.
					if (game.points < 99999) {
						game.points++;
					} else {
						game.points = 0;
					}
					
					// The ship moves on every tick, even after finishing. Collisions and speed
					// update only while the race is live.
					game.ship.update();
					
					if (!game.exited && !game.finished && !game.crashed) {
						game.checkCollisions();
						game.updateSpeed();
					}
				}
				repaint();
				
				// Objects are spawned after the repaint on every race tick, including during the
				// intro card.
				game.spawnObjects();
				
			} else if (state == 4) {
				// Results steps: an 8-tick curtain, six rows sliding in over 8 ticks each, 16
				// ticks of blinking, the rows sliding out, then the verdict.
				pause(1L);
				if (subPhase == 0) {
					
					if (phaseTick < 8) {
						phaseTick++;
					} else {
						phaseTick = 0;
						subPhase = 1;
					}
				} else if (subPhase == 1) {
					
					if (row < 6) {
						if (phaseTick < 8) {
							phaseTick++;
						} else {
							phaseTick = 0;
							row++;
						}
					} else {
						subPhase = 2;
						phaseTick = 0;
						row = 0;
					}
				} else if (subPhase == 2) {
					if (phaseTick < 16) {
						phaseTick++;
					} else {
						phaseTick = 0;
						subPhase = 3;
					}
				} else if (subPhase == 3) {
					
					if (row < 6) {
						if (phaseTick < 8) {
							phaseTick++;
						} else {
							phaseTick = 0;
							row++;
						}
					} else {
						subPhase = 4;
						phaseTick = 0;
						stateTimer = 0;
						row = 0;
					}
				} else if (subPhase == 4) {
					// Results wait, calling consumeFuel each tick, while fuel is above 0. The score
					// then blinks for 8 ticks before the outcome is decided. A laneIndex below 3
					// counts as a pass.
					if (game.fuel > 0) {
						game.consumeFuel();
					} else if (stateTimer < 8) {
						stateTimer++;
					} else if (game.laneIndex < 3) {
						// Only first place (laneIndex 0) on a normal level marks levelDone; any
						// other pass clears it.
						if (game.laneIndex == 0 && game.level < 11) {
							game.levelDone[game.level] = true;
						} else {
							game.levelDone[game.level] = false;
						}
						if (phaseTick < 16) {
							phaseTick++;
						} else {
							phaseTick = 0;
							subPhase = 1;
							// The level's best score is kept in values[level - 1] before the level
							// changes.
							if (game.ticks > network.values[game.level - 1]) {
								network.values[game.level - 1] = game.ticks;
							}
							
							if (game.ticks > network.values[game.level - 1]) {
								network.values[game.level - 1] = game.ticks;
							}
							
							// From levels 1–9, a positive checkCombo detours to bonus level 10 +
							// checkCombo, which state 5 announces; otherwise the next level loads.
							// Either way values[13] rises to the finished level. For example, if
							// checkCombo returns 1 after level 3, the level becomes 11.
							if (game.level < 10) {
								if (game.checkCombo() > 0) {
									
									if (network.values[13] < game.level) {
										network.values[13] = game.level;
									}
									game.level = 10 + game.checkCombo();
									
									state = 5;
									phaseTick = 0;
								} else {
									
									if (network.values[13] < game.level) {
										network.values[13] = game.level;
									}
									game.level++;
									showLoadingScreen();
									loadCarBackground();
									
									game.reset();
									pause(300L);
									
									resetKeys();
									clearKeys();
									state = 3;
									loading = false;
									showIntro = true;
									phaseTick = 0;
								}
							} else {
								
								// Finishing level 10 shows the final message. Bonus levels 11, 12
								// and 13 continue at levels 4, 7 and 10.
								if (game.level == 10) {
									if (network.values[13] < game.level) {
										network.values[13] = game.level;
									}
									state = 6;
									
								} else {
									switch (game.level) {
									case 11:
										game.level = 4;
										break;
									case 12:
										game.level = 7;
										break;
									case 13:
										game.level = 10;
									}
									showLoadingScreen();
									loadCarBackground();
									game.reset();
									pause(300L);
									
									resetKeys();
									clearKeys();
									state = 3;
									loading = false;
									showIntro = true;
									phaseTick = 0;
								}
							}

							// The record is saved after every passed verdict.
							network.saveRecord();
						}
					} else {
						
						// A failed normal level restarts the same track. A failed bonus level
						// still keeps its best score and continues to the same level as after a
						// pass.
						if (phaseTick < 16) {
							phaseTick++;
						} else {
							
							phaseTick = 0;
							subPhase = 1;
							if (game.level <= 10) {
								game.restart();
								state = 3;
							} else {
								if (game.ticks > network.values[game.level - 1]) {
									network.values[game.level - 1] = game.ticks;
								}
								switch (game.level) {
								case 11:
									game.level = 4;
									break;
								case 12:
									game.level = 7;
									break;
								case 13:
									game.level = 10;
								}
								showLoadingScreen();
								loadCarBackground();
								game.reset();
								pause(300L);
								
								resetKeys();
								clearKeys();
								state = 3;
								loading = false;
								showIntro = true;
								phaseTick = 0;
							}
							network.saveRecord();
						}
					}
				}
				repaint();
				serviceRepaints();
			} else if (state == 5) {
				// Shows the bonus notice for 32 ticks of 40 ms, then loads the bonus track without
				// the intro card.
				pause(40L);
				if (phaseTick < 32) {
					phaseTick++;
				} else {
					phaseTick = 0;
					subPhase = 1;
					showLoadingScreen();
					loadCarBackground();
					game.reset();
					pause(300L);
					
					resetKeys();
					clearKeys();
					state = 3;
					loading = false;
				}
			} else if (state == 6) {
				pause(40L);
				// After 32 ticks, returns to the main menu with canRace set.
				if (phaseTick < 32) {
					phaseTick++;
				} else {
					loading = true;
					state = 1;
					subPhase = 0;
					phaseTick = 1;
					showLoadingScreen();
					loadMenuImages();
					pause(300L);
					canRace = true;
					softRightPressed = false;
					loading = false;
				}
			}
			// Checked once per tick, after the current state's work is done.
			if (!running) {
				break;
			}
		}
	}
}
