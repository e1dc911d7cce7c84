import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs its own game thread. Nearly all game state is in static fields, so
 * it is shared with any other instance.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	private static byte mode;
	
//	按键说明 (游戏帮助)
	private static String[] helpTexts = {"\u6309\u952e\u8bf4\u660e -\n \n\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e\n\n\u786e\u5b9a\u952e\uff1a\u5de6\u529f\u80fd\u952e\n\n\u53d6\u6d88\u53ca\u6e38\u620f\u83dc\u5355\uff1a\u53f3\u529f\u80fd\u952e\n\n \u6253\u5f00\u5b9d\u7bb1/\u5bf9\u8bdd\u548c\u7ed9\u4e1c\u897f\uff1a\n    5\u952e\u6216\u4e2d\u95f4\u952e\n\n  \u793a\u4f8b\u5de5\u4f5c\u5ba4 \u5ba2\u670d\u7535\u8bdd\uff1a\n 010-00000000",
			" "};
//	主菜单 (游戏主界面)
	private static String[] menuLabels;
//	角色属性 (游戏主界面)
	private static String[] statLabels;
//	系统菜单 (游戏主界面)
	private static String[] buttonLabels;
//	战斗菜单 (战斗界面)
	private static String[] battleMenuLabels;
//	攻击菜单 (战斗界面)
	private static String[] attackMenuLabels;
//	购买选项
	private static String[] buyOptions;
//	购买说明
	private static String[] bonusOptions;
//	药品名称
	private static String[] helpLabels;
//	药品价格 (商店界面)
	private static int[] itemPrices;
//	商品描述 (商店界面)
	private static String[] herbDescriptions;
//	药品效果
	private static String[] equipNames2;
//	是/否
	private static String[] equipDescriptions;
//	装备名称 (装备界面)
	private static String[] equipDetails;
//	装备价格 (装备界面)
	private static int[] equipPrices;
//	装备属性 (装备界面)
	private static String[] equipNames;
//	攻击力加成 (装备界面)
	private static int[] attackBonuses;
//	防御力加成 (装备界面)
	private static int[] armorBonus;
//	物品买卖菜单 (商店界面)
	private static String[] itemTradeLabels;
//	装备买卖菜单 (商店界面)
	private static String[] equipTradeLabels;
	/**
	 * Set to 100 by the constructor, 101 by loadMainResources and -1 by initGame.
	 */
	static byte screenState;
	private Thread gameThread;
	public static int frameDelay;
//	定义字体
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
//	初始化样式
	static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Image adImage;
	private Image bgImage;
	private Image[] introImages;
	private Image titleImage;
	private Image btnImageA;
	private Image btnImageB;
	private Image fightFhpImage;
	private Image iconImage;
	private Image btnImageQ;
	private Image btnImageR;
	private Image btnImageX;
	private Image btnImageY;
	private Image btnImageZ;
	private Image souImage;
	private Image panelImage;
	private Image boxImage;
	private Image arrowImage;
	private Image barImage;
	/**
	 * 1 while sound is on and 0 once setSoundEnabled(false) runs.
	 */
	private static byte soundOn = 1;
	private Menu backMenu;
	public static Engine musicPlayer;
	static Loader dataLoader;
	static Loader coPack;
	private static byte cachedCount;
	private static byte cacheCapacity;
	private static String[] cachedKeys;
	private static Image[][] cachedImages;
	static int frameCounter;
	private byte menuIndex;
	private static int animPhase;
	private boolean animating;
	private boolean hitting;
	private boolean finishing;
	private boolean enemyHit;
	static boolean paused;
	private int cursorX;
	private int cursorY;
	private int menuOffset;
	private int monsterDefense;
	private int enemyDamage;
	private int playerDamage;
	private int skillId;
	static Image backImage;
	static Cursor player;
	private static Vector actors;
	private byte fadeLevel = (byte) 2;
	private int mapX;
	private int mapY;
	private String currentText;
	private String[] tileNames;
	private int[] lineWidths;
	private static int mapCols;
	private static int mapRows;
	private int tileWidth;
	private int tileHeight;
	private boolean inBattle;
	private boolean dragging;
	private boolean inMenu;
	private boolean fireHeld;
	private boolean busy;
	private boolean actionPressed;
	private static int animFrame;
	private boolean actionPending;
	private int activeSlot;
	private int cursorTile;
	private boolean blocked;
	private static Image flashImage;
	private int dataPos;
	private int posY;
	private int idleTicks;
	/**
	 * Shared by every instance; initGame points its canvas back at the current instance.
	 */
	private static GameContext gameContext = new GameContext();
	private String currentScriptName = null;
	private Image[] flashImages;
	private int flashFrame;
	private String currentImagePath;
	private byte recentCount;
	private boolean hasPendingAction;
	private int[] pendingSlots = new int[10];
	private String caption;
	private String blankLine = new String(" ");
	private int selectedRow = -1;
	private int armorId = -1;
	private int itemCount;
	private byte choiceIndex;
	private boolean hasSave;
	private int playerLevel;
	private int playerExp;
	private int followX;
	private int followY;
	private int playerAttack;
	private int playerDefense;
	private byte savedMapMode;
	private Random random = new Random();
	private static Vector inventory;
	private static byte[] monsterIndexes;
	private static byte[] equipBag;
	private byte skillCount1;
	private byte skillCount2;
	private int goldAmount;
	private int expAmount;
	private int dropAmount;
	private Menu mainMenu;
	private Menu bodyPanel;
	private Menu itemMenu;
	private Menu invPanel;
	private Menu equipPanel;
	private Menu buyMenu;
	private Menu shopPanel;
	private Menu buyHpMenu;
	private Menu buyLevelMenu;
	private Menu buyGoldMenu;
	private Menu buySkillMenu;
	private Menu buyPotionMenu;
	private Menu buyEquipMenu;
	private Menu buyBookMenu;
	private Menu bottomPanel;
	private Menu battleStartPanel;
	private Menu helpPanel;
	private Menu jvMenu;
	private static String[] dialogLines;
	private String currentText2;
	private int heartdu;
	private int lingli;
	private int expBar;
	private int healthBar;
	private int fadeTimer;
	private boolean fading;
	private int frameIndex = 0;
	private String messageText;
	private boolean clearBackground;
	private int gridX;
	private int gridY;
	private int gridW;
	private int activeIndex;
	private static String[] attrNames;
	private static String[] attrValues;
	private int dx;
	private int dy;
	private int expMax;
	private String pendingText;
	private Image currentSprite;
	private int fadeX;
	private int fadeY;
	private int fadeTotal;
	private int fadeStep;
	private static Image[] frameImages;
	private int idleTicks2;
	private Menu battleItemMenu;
	private String backgroundPath;
	private Image backgroundImage2;
	private Image backSayImage;
	private Image overlayImage;
	private String[] menuItems;
	private String[] lines;
	private int menuCount;
	private String[][] dialogLines2;
	private String[] choiceTexts;
	private int afterZt = 0;
	private int lineIndex = 0;
	private Menu activePanel;
	private byte mapIndex;
	private int afterWt = -1;
	private int selectedIndex = 1;
	private int startIndex = 1;
	private int afterSpz = 0;
	private int cursorTick = 0;
	private String promptText;
	private String[] promptLines;
	private Menu itemTradeMenu;
	private Menu equipTradeMenu;
	private Menu confirmMenu;
	private Menu systemMenu;
	private byte choiceFlag = -1;
	private byte lastChoiceFlag = -1;
	private static int gameTick;
	private static Vector commandQueue;
	private static Vector entries;
	private static int uiMode;
	private static String defaultName;
	private static int lastMenuId;
	private ResourceLoader resourceLoader;
	private SpriteSheet animA;
	private SpriteSheet animB;
	private byte[] mapData;
	private byte[][] tileData;
	private byte[][] collisionData;
	private MapView mapView;
	private int cellWidth = 0;
	/**
	 * -1 unless the constructor finds at least one save record, in which case it is 3.
	 */
	private int nextScene = -1;
	/**
	 * Eight map resource paths.
	 */
	private String[] mapFiles = {"/m01.r", "/m02.r", "/m03.r", "/m04.r", "/m05.r", "/m06.r", "/m07.r", "/m08.r"};
	private ItemData currentLevel;
	private static Font smallerFont;
	private Entry heroItem;
	private boolean inputEnabled = true;
	private boolean gameOver = false;
	private SpriteSheet animation;
	private byte animationState = -1;
	private int animationX;
	private int animationY;
	private Image extraImage;
	private int fxFrame;
	private int delayCount = 0;
	boolean running = true;
	private byte battleState;

	static {
		String[] titleLabels = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u97f3\u6548\uff1a",
				"\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
		menuLabels = new String[]{"\u4efb\u52a1", "\u72b6\u6001", "\u7269\u54c1", "\u88c5\u5907", "\u795e\u529b", "\u7cfb\u7edf"};
		statLabels = new String[]{"\u7ecf\u9a8c\uff1a", "\u846b\u82a6\u7c7d\uff1a", "\u751f\u547d\uff1a", "\u6cd5\u529b\uff1a",
				"\u6b66\u5668\uff1a", "\u62a4\u5177\uff1a", "\u653b/\u9632\uff1a"};
		buttonLabels = new String[]{"\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u97f3\u6548\uff1a",
				"\u8fd4\u56de\u4e3b\u83dc\u5355"};
		battleMenuLabels = new String[]{"\u6218\u6597", "\u6280\u80fd", "\u7269\u54c1", "\u5546\u5e97", "\u9003\u8dd1"};
		attackMenuLabels = new String[]{"\u653b\u51fb", "\u6b66\u672f"};
		buyOptions = new String[]{"\u8d2d\u4e70\u846b\u82a6\u7c7d", "\u8d2d\u4e70\u7b49\u7ea7",
				"\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1"};
		bonusOptions = new String[]{"\u846b\u82a6\u7c7d5000\u9897", "\u76f4\u63a5\u63d0\u53475\u7ea7",
				"\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1"};
		helpLabels = new String[]{"\u91ce\u6c99\u68d8", "\u86c7\u820c\u8349", "\u5c71\u6942\u679c\u8089", "\u82b1\u9732\u6c34",
				"\u7518\u8349\u674f", "\u6de1\u7af9\u53f6", "\u9f9f\u82d3\u818f", "\u8089\u6842", "\u534e\u4f57\u818f",
				"\u8f66\u524d\u5b50", "\u87e0\u6843\u5e72", "\u8584\u8377\u7eff\u8336", "\u4f5b\u624b",
				"\u9f99\u80c6\u8349", "\u5343\u5e74\u4eba\u53c2", "\u5929\u5c71\u7075\u829d",
				"\u5341\u5168\u5927\u8865\u4e38"};
		// Parallel to helpLabels, herbDescriptions and equipNames2, with 17 entries each. The same
		// index must mean the same item in all four arrays, so add or remove entries in every one
		// of them together.
		itemPrices = new int[]{30, 25, 50, 45, 100, 80, 180, 150, 260, 230, 400, 380, 600, 550, 700, 800, 1000};
		herbDescriptions = new String[]{"\u91ce\u6c99\u68d8-30\u9897\u846b\u82a6\u7c7d",
				"\u86c7\u820c\u8349-25\u9897\u846b\u82a6\u7c7d", "\u5c71\u6942\u679c\u8089-50\u9897\u846b\u82a6\u7c7d",
				"\u82b1\u9732\u6c34-45\u9897\u846b\u82a6\u7c7d", "\u7518\u8349\u674f-100\u9897\u846b\u82a6\u7c7d",
				"\u6de1\u7af9\u53f6-80\u9897\u846b\u82a6\u7c7d", "\u9f9f\u82d3\u818f-180\u9897\u846b\u82a6\u7c7d",
				"\u8089\u6842-150\u9897\u846b\u82a6\u7c7d", "\u534e\u4f57\u818f-260\u9897\u846b\u82a6\u7c7d",
				"\u8f66\u524d\u5b50-230\u9897\u846b\u82a6\u7c7d", "\u87e0\u6843\u5e72-400\u9897\u846b\u82a6\u7c7d",
				"\u8584\u8377\u7eff\u8336-380\u9897\u846b\u82a6\u7c7d", "\u4f5b\u624b-600\u9897\u846b\u82a6\u7c7d",
				"\u9f99\u80c6\u8349-550\u9897\u846b\u82a6\u7c7d",
				"\u5343\u5e74\u4eba\u53c2-700\u9897\u846b\u82a6\u7c7d",
				"\u5929\u5c71\u7075\u829d-800\u9897\u846b\u82a6\u7c7d",
				"\u5341\u5168\u5927\u8865\u4e38-1000\u9897\u846b\u82a6\u7c7d"};
		equipNames2 = new String[]{"\u8840\u56de\u590d200", "\u9b54\u56de\u590d100", "\u8840\u56de\u590d300",
				"\u9b54\u56de\u590d120", "\u8840\u56de\u590d500", "\u9b54\u56de\u590d180", "\u8840\u56de\u590d700",
				"\u9b54\u56de\u590d250", "\u8840\u56de\u590d1000", "\u9b54\u56de\u590d400", "\u8840\u56de\u590d1500",
				"\u9b54\u56de\u590d600", "\u8840\u56de\u590d2500", "\u9b54\u56de\u590d1000", "\u8840\u56de\u590d3000",
				"\u8840\u56de\u590d4000", "\u8840&\u9b54\u56de\u590d9999"};
		equipDescriptions = new String[]{"\u662f", "\u5426"};
		equipDetails = new String[]{"\u624b\u5957", "\u76ae\u624b\u5957", "\u68c9\u5e03\u88f9\u624b", "\u72d0\u76ae\u62f3\u5957",
				"\u7af9\u6728\u864e\u6307", "\u82b1\u8c79\u76ae\u62f3\u5957", "\u94dc\u864e\u6307",
				"\u94c1\u864e\u6307", "\u7384\u94c1\u864e\u6307@\u79d8", "\u9006\u5929\u864e\u6307@\u79d8",
				"\u5929\u795e\u4e4b\u6012\u00b7\u795e", "\u5e03\u8863", "\u68c9\u670d", "\u5e03\u7532", "\u76ae\u7532",
				"\u7af9\u7532", "\u6728\u7532", "\u94dc\u94e0", "\u94c1\u94e0", "\u91d1\u9cde\u94e0@\u79d8",
				"\u9006\u5929\u5957\u88c5@\u79d8", "\u795e\u7236\u4e4b\u7f1a\u00b7\u795e"};
		// Parallel to equipDetails, equipNames, attackBonuses and armorBonus, with 22 entries
		// each. Indexes 0 to 10 carry only an attack bonus and 11 to 21 only a defence bonus. For
		// example, index 11 costs 100, gives armour 18 and attack 0.
		equipPrices = new int[]{100, 150, 230, 300, 500, 600, 800, 900, 2000, 2500, 8000, 100, 150, 230, 300, 500, 600, 800, 900,
				2000, 2500, 8000};
		equipNames = new String[]{"\u653b\u51fb\u529b+20", "\u653b\u51fb\u529b+30", "\u653b\u51fb\u529b+100",
				"\u653b\u51fb\u529b+130", "\u653b\u51fb\u529b+200", "\u653b\u51fb\u529b+230", "\u653b\u51fb\u529b+300",
				"\u653b\u51fb\u529b+330", "\u653b\u51fb\u529b+400", "\u653b\u51fb\u529b+500", "\u653b\u51fb\u529b+4000",
				"\u9632\u5fa1\u529b+18", "\u9632\u5fa1\u529b+25", "\u9632\u5fa1\u529b+100", "\u9632\u5fa1\u529b+120",
				"\u9632\u5fa1\u529b+200", "\u9632\u5fa1\u529b+230", "\u9632\u5fa1\u529b+300", "\u9632\u5fa1\u529b+320",
				"\u9632\u5fa1\u529b+400", "\u9632\u5fa1\u529b+500", "\u9632\u5fa1\u529b+2000"};
		attackBonuses = new int[]{20, 30, 100, 130, 200, 230, 300, 330, 400, 500, 4000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		armorBonus = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 25, 100, 120, 200, 230, 300, 320, 400, 500, 2000};
		itemTradeLabels = new String[]{"\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1"};
		equipTradeLabels = new String[]{"\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907"};
		// The cache holds 7 slots. cachedKeys is sized with a literal 7 rather than cacheCapacity,
		// so raising the capacity also means changing that literal, or the key and image arrays
		// stop matching.
		cacheCapacity = 7;
		cachedKeys = new String[7];
		// Each slot holds a one-element image array.
		cachedImages = new Image[cacheCapacity][1];
		// Equals 0xFFFFFF, the largest 24-bit value.
		frameCounter = 16777215;
		actors = new Vector();
		inventory = new Vector();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lastMenuId = -1;
		smallerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * The screen size is fixed at 240x320 whatever the device reports. The game thread starts
	 * before the intro images and screenState are set, so it runs alongside the rest of this
	 * constructor.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		iApp.screenWidth = 240;
		iApp.screenHeight = 320;
		resourceLoader = new ResourceLoader();
		menuItems = new String[30];
		frameDelay = 50;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		SaveStore store = new SaveStore();
		// If any record exists in this store, the title screen goes on to scene 3. The store is
		// closed again straight away.
		store.open("abcd");
		// 已有存档记录
		if (store.getNumRecords() > 0) {
			nextScene = 3;
		}
		store.close();
		setSoundEnabled(true);
		introImages = new Image[2];
		// If an image fails to load, the error is swallowed and that slot stays null.
		try {
			introImages[0] = Image.createImage("/mo.png");
			introImages[1] = Image.createImage("/8me8.png");
		} catch (Exception e) {
		}
		screenState = 100;
	}

	/**
	 * The player is created only on the first enable and reused after that. A failed start is
	 * ignored. Disabling stops playback only if a player was ever created.
	 */
	private static void setSoundEnabled(boolean enabled) {
		if (enabled) {
			soundOn = 1;
			if (musicPlayer == null) {
				musicPlayer = new Engine("/bjsound.mid", "audio/midi");
			}
			try {
				musicPlayer.player.start();
			} catch (Exception ex) {

			}
		} else {
			soundOn = 0;
			if (musicPlayer != null) {
				musicPlayer.stop();
			}
		}

	}

	/**
	 * Commands are ignored.
	 */
	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Clears the intro images so they can be collected, then loads the main-screen sprites before
	 * moving screenState to 101.
	 */
	private void loadMainResources() {
		introImages = null;
		animA = new SpriteSheet("/main.asp", "/main.png");
		animA.setFrame(0);
		animB = new SpriteSheet("/mainb.asp", "/mainb.png");
		animB.setFrame(0);
		try {
			// The image is cut into frames at 8x8. If reading fails, frameImages keeps its
			// previous value, which is null on the first call.
			frameImages = splitImageFrames(Image.createImage("/r.i"), -1, 8, 8);
		} catch (IOException e) {

		}
		battleState = 0;
		screenState = 101;
	}

	/**
	 * Resets the dialogue and menu state and rebuilds the named entry table, then loads either the
	 * saved game or a fresh one depending on hasSave.
	 */
	private void initGame() {
		// Slows the frame delay from the constructor's 50 to 80.
		frameDelay = 80;
		gameContext.canvas = this;
		showDialog("");
		// The menu slots become empty strings rather than null. There are 30 of them, sized in the
		// constructor.
		for (int i = 0; i < this.menuItems.length; i++) {
			this.menuItems[i] = "";
		}
		afterSpz = 0;
		selectedIndex = 1;
		startIndex = 1;
		cursorTick = 0;
		animA = null;
		animB = null;
		
		// The pack loader is created only once and kept across later calls.
		if (coPack == null) {
			coPack = new Loader("/co.pak");
		}
		entries = new Vector();
		commandQueue = new Vector();

		// The position of each name is its index in entries, and lookups go by name through
		// findEntryIndex. "bx33" must stay in this list because heroItem is fetched by that name
		// below.
		String[] entryNames = { "gs", "s", "h", "sp", "way", "kz", "as", "by",
				"bc", "pn", "b0", "b1", "b2", "b3", "b4", "b5", "b6", "b7",
				"b8", "b9", "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7",
				"m8", "m9", "by1", "by2", "by3", "a1s", "a2s", "a3s", "a4s",
				"a5s", "a6s", "a7s", "a8s", "a9s", "bx1", "bx2", "bx3", "bx4",
				"bx5", "bx6", "bx7", "bx8", "bx9", "bx10", "bx11", "bx12",
				"bx13", "bx14", "bx15", "bx16", "bx17", "bx18", "bx19",
				"bx20", "bx21", "bx22", "bx23", "bx24", "bx25", "bx26",
				"bx27", "bx28", "bx29", "bx30", "bx31", "bx32", "bx33", "bx34",
				"bx35" };
		// Every call builds a new table with all values at 0, so loadGame always starts from a
		// clean table.
		for (int idx = 0; idx < entryNames.length; idx++) {
			Entry entry = new Entry();
			entry.name = entryNames[idx];
			entry.value = 0;
			entries.addElement(entry);
		}
		System.gc();

		int kongId = findEntryIndex("bx33");
		// heroItem holds this table's "bx33" entry. A later initGame builds a new table, so this
		// reference must be fetched again after each rebuild.
		heroItem = (Entry) entries.elementAt(kongId);
		screenState = -1;

		if (hasSave) {
			loadGame(true);
			System.gc();
		} else {
			loadGame(false);
			System.gc();
		}
	}
}
