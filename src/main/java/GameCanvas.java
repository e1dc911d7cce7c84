/*
 * Runs a tile-map role-playing game on a 240 by 320 canvas. A background thread ticks the active
 * screen every frameDelay milliseconds, while keyPressed, handleMenuAction and paint read and
 * change the same screenState, uiMode and menu fields. Script files are split into a command
 * queue, and runCommand works through it one line per frame while uiMode is 3; the commands load
 * maps, spawn actors, start dialogue, battles and shops, and set named integer entries. Battles
 * move through numbered phases that enterPhase opens, exitPhase chains and the frame loop times
 * with actionTime. saveGame writes the game state to a record store, and loadGame reads it back in
 * the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The Runnable side is the frame loop started in the constructor. commandAction is empty, so all
 * input arrives through keyPressed and keyReleased, and menu choices come back through
 * handleMenuAction.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Screen to return to from the pause screen 38. It is recorded only by the first hideNotify
	 * after a resume, because hideCount counts hides, so a second hide event cannot overwrite it
	 * with 38 itself.
	 */
	private static byte pausedState;
//	按键说明 (游戏帮助)
	private static String[] helpTexts = {"\u6309\u952e\u8bf4\u660e -\n \n\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e\n\n\u786e\u5b9a\u952e\uff1a\u5de6\u529f\u80fd\u952e\n\n\u53d6\u6d88\u53ca\u6e38\u620f\u83dc\u5355\uff1a\u53f3\u529f\u80fd\u952e\n\n \u6253\u5f00\u5b9d\u7bb1/\u5bf9\u8bdd\u548c\u7ed9\u4e1c\u897f\uff1a\n    5\u952e\u6216\u4e2d\u95f4\u952e\n\n  \u793a\u4f8b\u5de5\u4f5c\u5ba4 \u5ba2\u670d\u7535\u8bdd\uff1a\n 010-00000000",
			" "};
//	主菜单 (游戏主界面)
	private static String[] gameMenuItems;
//	角色属性 (游戏主界面)
	private static String[] statLabels;
//	系统菜单 (游戏主界面)
	private static String[] systemMenuLabels;
//	战斗菜单 (战斗界面)
	private static String[] battleMenuLabels;
//	攻击菜单 (战斗界面)
	private static String[] attackMenuLabels;
//	购买选项
	private static String[] buyOptions;
//	购买说明
	private static String[] optionDescriptions;
//	药品名称
	private static String[] herbNames;
//	药品价格 (商店界面)
	private static int[] itemPrices;
//	商品描述 (商店界面)
	private static String[] herbDescriptions;
//	药品效果
	private static String[] itemDescriptions;
//	是/否
	private static String[] yesNoLabels;
//	装备名称 (装备界面)
	private static String[] equipNames;
//	装备价格 (装备界面)
	private static int[] equipPrices;
//	装备属性 (装备界面)
	private static String[] equipmentDescriptions;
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
	 * 10..99 are in-game screens, 100 and above front-end screens; see run().
	 */
	static byte screenState;
	/**
	 * Created and started once in the constructor. run loops forever, so this thread lasts as long
	 * as the application.
	 */
	private Thread gameThread;
	/**
	 * Milliseconds per frame: 50 on the front-end screens and 80 after initGame. run yields until
	 * this much time has passed since the frame began, and popupTimer and progressTick grow by
	 * this amount each frame, so popup and message durations are real milliseconds.
	 */
	public static int frameDelay;
//	定义字体
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
//	初始化样式
	static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Dialogue continue marker, loaded once by loadGame from /ad.i and drawn centred under the
	 * dialogue box, bobbing down by promptOffset pixels.
	 */
	private Image promptImage;
	/**
	 * The battle images from here to commandHighlight3 are loaded by the 'D' command.
	 * releaseImages nulls all of them except commandWheelImage, and drawImageIfPresent skips any
	 * that failed to load.
	 */
	private Image statusPanelImage;
	/**
	 * The two splash logos for screen 100. paint shows the first while frameCount is below 8 and
	 * the second after that; loadMainResources nulls the array.
	 */
	private Image[] logoImages;
	private Image commandWheelImage;
	private Image hpBarImage;
	private Image mpBarImage;
	private Image enemyBarImage;
	private Image enemyPanelImage;
	/**
	 * The commandCenterN and commandHighlightN images are picked by battleMenu's selection N from
	 * 0 to 4. Each centre image is drawn at 114,146 and each highlight at its own spot on the
	 * wheel.
	 */
	private Image commandCenter2;
	private Image commandCenter4;
	private Image commandCenter0;
	private Image commandCenter1;
	private Image commandCenter3;
	private Image commandHighlight2;
	private Image commandHighlight4;
	private Image commandHighlight0;
	private Image commandHighlight1;
	private Image commandHighlight3;
	/**
	 * 1 for sound on and 0 for off. hideNotify stops music only when it is 1, and the pause screen
	 * restarts music only when it is 1.
	 */
	private static byte soundOn = 1;
	private Menu helpMenu;
	/**
	 * Shared background music player. setSoundEnabled and the system menu toggle create it lazily
	 * and reuse it after stop. Resuming from pause replaces it with a new instance.
	 */
	public static MusicPlayer musicPlayer;
	/**
	 * Pack of the current map. The 'M' command rebuilds it when the map name changes, and maps,
	 * tiles, actor files, map scripts and flash images are read from it.
	 */
	static ResourcePack dataLoader;
	/**
	 * Common pack /co.pak, built once by initGame. loadScript switches to it whenever a name is
	 * not found in the pack it was given, and the start, end and purchase scripts come from it.
	 */
	static ResourcePack coPack;
	/**
	 * Number of filled slots in cachedKeys and cachedImages, reset to 0 by resetImageCache. Filled
	 * slots are never reused, so at most cacheCapacity distinct file names may be requested
	 * between resets.
	 */
	private static byte cachedCount;
	private static byte cacheCapacity;
	private static String[] cachedKeys;
	private static Image[][] cachedImages;
	/**
	 * 16777215 is 0xFFFFFF, white. Depending on the call it is the outline or the fill colour in
	 * drawOutlinedString, and it also fills the small portrait box behind a speaker's sprite.
	 */
	static int textColor;
	/**
	 * 19 when the item list was opened from the battle menu and 24 when it was opened from the
	 * game menu. Backing out of the list and finishing a use-item confirmation both go by it.
	 */
	private byte returnState;
	/**
	 * Phase that run is timing, 50 to 57, or -1 after exitPhase. It is static, like actionTime.
	 */
	private static int currentPhase;
	/**
	 * Display flags for paint, set by enterPhase and cleared by exitPhase. They mark the player's
	 * swing, the hit on the monster with its floating number, the monster sliding out between
	 * turns and the monster's attack on the player.
	 */
	private boolean playerAttackShown;
	private boolean monsterHitShown;
	private boolean turnSwitchShown;
	private boolean monsterAttackShown;
	/**
	 * True from phase 58 until exitPhase(58). While it is set, actionTime is not reset between
	 * phases, and paint advances currentSkill's animation and ends the skill when its duration
	 * runs out.
	 */
	static boolean skillActive;
	/**
	 * Results of rollBattleStats for the current exchange: the rolled attack and defence of each
	 * side. attackValue, the damage to the monster, and damageToPlayer are derived from them.
	 */
	private int playerAttackRoll;
	private int playerDefenseRoll;
	private int skillPower;
	private int monsterAttackRoll;
	private int monsterDefenseRoll;
	private int damageToPlayer;
	private int attackValue;
	private int selectedSkillId;
	/**
	 * Tile sheet of the current map. Tiles are cut from it as tileWidth by tileHeight regions,
	 * tilesPerRow to a sheet row.
	 */
	static Image tileset;
	/**
	 * The hero. It has id 0, and loadMap adds it to actors first, so it is element 0, which
	 * isPathClear relies on when it checks i == 0.
	 */
	static Actor player;
	/**
	 * Every actor on the current map, in the order used for collision checks and AI updates.
	 * resetImageCache clears it; loadMap re-adds the player and spawnObject appends the rest.
	 */
	private static Vector actors;
	/**
	 * Number of bytes per tile that isWalkable checks for a negative value.
	 */
	private byte layerCount = 2;
	/**
	 * Map scroll offsets in pixels, 0 or negative while scrollView clamps them. A tile at map x is
	 * drawn at x + viewX, so viewX -80 shows map pixels 80 onwards.
	 */
	private int viewX;
	private int viewY;
	/**
	 * Script that was running when the current map was loaded. saveGame stores it, and loadGame
	 * queues it again as a '6' command.
	 */
	private String mapScript;
	/**
	 * Trigger table read by loadMap. scriptPositions holds tile indexes and scriptNames holds file
	 * names, parallel by position; the 'S' command nulls a name to disable its trigger.
	 */
	private String[] scriptNames;
	private int[] scriptPositions;
	/**
	 * Map size in tiles, read from the first two bytes of the map file. Tile index = row * mapCols
	 * + column.
	 */
	private static int mapCols;
	private static int mapRows;
	/**
	 * Tile size in pixels, from map bytes 2 and 3. It stays 0 until a map is loaded, and paint
	 * checks it before drawing the map.
	 */
	private int tileWidth;
	private int tileHeight;
	/**
	 * Key state flags. keyPressed sets them; keyReleased, loadMap, hideNotify and the pause resume
	 * clear them. handleKeyPress reads them every frame on screen 11, so a held key keeps the
	 * player moving.
	 */
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	/**
	 * While true, keyPressed ignores every key. It is set during scroll phase 50, splash screens,
	 * scripted animations, flash images and battle setup.
	 */
	private boolean inputLocked;
	private boolean firePressed;
	/**
	 * Frame count of the current phase. run increases it once per frame, and paint increases it
	 * again while a skill animation runs.
	 */
	private static int actionTime;
	private boolean phaseActive;
	/**
	 * Id of the actor being talked to or fought, or -1. Collisions in isPathClear set it;
	 * removeObject and stepping off the map clear it.
	 */
	private int activeSlot;
	/**
	 * Both are written by every isPathClear call. facedTileIndex is the last tile probed and
	 * blocked says whether a tile, rather than an actor, stopped the move.
	 */
	private int facedTileIndex;
	private boolean blocked;
	private static Image skillFlashImage;
	/**
	 * Read position in mapData for readByte while loadMap parses the header, layers and script
	 * table.
	 */
	private int dataPos;
	/**
	 * On screen 100 it times the logo change and the title load. In game it grows every frame and
	 * offsets the scan lines drawn on screens 13 and 20.
	 */
	private int frameCount;
	private int idleTicks;
	private static GameContext gameContext = new GameContext();
	/**
	 * Name given by the latest 'M' command. A '6' command copies it to previousMapName, which
	 * saveGame stores so loadGame can queue the map again.
	 */
	private String mapName = null;
	private Image[] menuImages;
	/**
	 * Tile index under the player's centre on the previous updatePlayer call, used so tile scripts
	 * fire on entry only.
	 */
	private int lastTileIndex;
	private String tileImagePath;
	/**
	 * markedTiles holds tile numbers recorded by the 'R' command. A marked tile's script does not
	 * fire again when the player steps onto it from another marked tile.
	 */
	private byte markedTileCount;
	private boolean onMarkedTile;
	private int[] markedTiles = new int[10];
	/**
	 * Map name saved by saveGame and turned back into an 'M' command by loadGame.
	 */
	private String previousMapName;
	/**
	 * Name of the pack now held in dataLoader. A single space matches no map, so the next 'M'
	 * command always reloads.
	 */
	private String loadedMapName = " ";
	/**
	 * Bag positions in equipBag of the worn weapon and armour, or -1 for none. Selling an earlier
	 * bag entry shifts them down by one.
	 */
	private int equippedWeaponIndex = -1;
	private int equippedArmorIndex = -1;
	/**
	 * Last id given out by spawnObject. loadMap resets it to 0, so each map's actors are numbered
	 * from 1.
	 */
	private int lastActorId;
	private byte menuSelection;
	/**
	 * True while a loaded save still has to be applied. spawnObject nudges new actors away from
	 * the saved player spot, and the 'I' command restores the saved view and position and then
	 * clears it.
	 */
	private boolean hasSave;
	/**
	 * Snapshot taken by loadGame, because loadMap and the '0' command reset the view and the
	 * player before the 'I' command can restore them.
	 */
	private int savedViewX;
	private int savedViewY;
	private int savedWorldX;
	private int savedWorldY;
	private int savedScreenX;
	private int savedScreenY;
	private byte savedDirection;
	private Random random = new Random();
	/**
	 * Carried item ids, stored as decimal strings and parsed back by itemIdAt. addItem keeps it at
	 * 30 entries or fewer.
	 */
	private static Vector inventory;
	/**
	 * Learned skill ids, which are indexes into skillFiles. The first skillCount slots are in use
	 * and the rest hold -1.
	 */
	private static byte[] skillIds;
	/**
	 * Holds equipment ids, indexing equipNames, equipmentDescriptions, equipPrices, attackBonuses
	 * and armorBonus; only the first equipCount entries are in use.
	 */
	private static byte[] equipBag;
	private byte skillCount;
	private byte equipCount;
	/**
	 * Base value for the next level threshold, 100 at the start. nextLevelExp and levelUp derive
	 * the next threshold from it.
	 */
	private int levelUpExp;
	private int expAmount;
	/**
	 * Number of catalogue entries the equipment buy list shows, from index 0 upwards. The 'G'
	 * command sets it.
	 */
	private int shopCount;
	private Menu gameMenu;
	private Menu statusMenu;
	private Menu itemMenu;
	private Menu optionMenu;
	private Menu messageMenu;
	private Menu popupMenu;
	private Menu battleMenu;
	private Menu buyItemMenu;
	private Menu sellItemMenu;
	private Menu shopMenu;
	private Menu equipShopMenu;
	private Menu confirmMenu;
	private Menu skillListMenu;
	private Menu equipmentMenu;
	private Menu battleSkillMenu;
	private Menu buyEquipMenu;
	private Menu sellEquipMenu;
	private Menu buyBookMenu;
	/**
	 * Wrapped lines of the dialogue being shown. paint draws two of them, starting at dialogLine.
	 */
	private static String[] dialogLines;
	private String speakerName;
	/**
	 * Offset of the bobbing prompt image, cycling 0 to 4 on screen 12.
	 */
	private int promptOffset;
	/**
	 * How long the screen-14 message stays up, in milliseconds, and the time it has been shown.
	 * run adds frameDelay to progressTick each frame and resets it at the end.
	 */
	private int progressGoal;
	private int progressTick;
	/**
	 * The popup from showListMenu stays drawn over any screen until popupTimer reaches
	 * popupDuration. Unlike showMessage, it does not hold up the command queue.
	 */
	private int popupDuration;
	private int popupTimer;
	private boolean popupVisible;
	private int dialogLine = 0;
	/**
	 * Script named by the battle command 'D'. When the battle is won it runs in place of the
	 * monster's own defeat script, and it is then cleared.
	 */
	private String pendingScript;
	/**
	 * When true, screen 14 blacks out the map behind the message. Set by the '4' command, cleared
	 * when the message ends.
	 */
	private boolean clearBackground;
	/**
	 * Scripted movement on screen 36: the direction, the frame counter, the last frame index and
	 * the id of the actor being moved, where 0 is the player and -1 is nobody.
	 */
	private int targetDir;
	private int moveStep;
	private int moveSteps;
	private int targetId;
	private static String[] storyLines;
	private static String[] popupLines;
	/**
	 * Remaining scroll distance on each axis for phase 50 and the pixels moved per frame. The
	 * phase ends only when both reach exactly 0, so each distance must be a multiple of
	 * scrollStep.
	 */
	private int jumpX;
	private int jumpY;
	private int scrollStep;
	/**
	 * Map title drawn in the top-left corner on most screens. null hides it.
	 */
	private String titleText;
	/**
	 * Image shown by the '\' command at flashX, flashY for flashDuration painted frames, counted
	 * by flashTicks.
	 */
	private Image flashImage;
	private int flashX;
	private int flashY;
	private int flashDuration;
	private int flashTicks;
	/**
	 * Border pieces for drawPanel, cut from /r.i as 8 by 8 frames. drawPanel uses indexes 0 to 8:
	 * corners 0, 2, 6 and 8, top 1, bottom 7, left 3 and right 5.
	 */
	private static Image[] frameImages;
	/**
	 * Frames spent on screen 13, reset by the 'I' command. paint multiplies it by the screen width
	 * to clip the screen-20 scan lines.
	 */
	private int loadTicks;
	private Menu battleShopMenu;
	/**
	 * Battle background path, the third argument of the '3' map command. 'D' loads it only when no
	 * background is held yet.
	 */
	private String backgroundPath;
	private Image battleBackground;
	private Image dialogBoxImage;
	private Image portraitImage;
	/**
	 * Thirty quest lines, with empty strings for unused slots. The '_' command writes them, and
	 * saveGame and loadGame store every slot as a UTF string.
	 */
	private String[] questLog;
	private String[] lines;
	private int questIndex;
	/**
	 * detailLines holds each quest entry's wrapped lines and listItems the same lines flattened in
	 * order. detailOffset is the flattened index where the selected entry begins, and detailTop is
	 * the first visible line.
	 */
	private String[][] detailLines;
	private String[] listItems;
	private int detailTop = 0;
	private int detailOffset = 0;
	private Menu detailMenu;
	/**
	 * Screen to return to when the quest view closes.
	 */
	private byte detailReturnState;
	/**
	 * Effect of the skill in use. 0 heals the player by attackValue instead of hurting the
	 * monster. -1 means no skill, and the exit of phase 54 restores it.
	 */
	private int skillEffectId = -1;
	/**
	 * 1 normally, 2 after the double reward option is bought. They multiply the experience and
	 * money won in battle, and both are saved.
	 */
	private int expMultiplier = 1;
	private int seedMultiplier = 1;
	/**
	 * 0 until the skill option is bought. While it is 0, choosing a skill in battle opens the
	 * purchase prompt instead of using the skill.
	 */
	private int skillsUnlocked = 0;
	/**
	 * 0 until the treasure option is bought. While it is 0 and the bx33 entry is 1, screen 11
	 * opens the treasure prompt.
	 */
	private int bonusUnlock = 0;
	/**
	 * Text and wrapped lines drawn in the premium option panels on screens 39 and 23.
	 */
	private String promptText;
	private String[] promptLines;
	/**
	 * Explanatory text menus drawn behind confirmMenu for the revive, treasure, coins and skill
	 * prompts.
	 */
	private Menu reviveMenu;
	private Menu treasureMenu;
	private Menu buyCoinsPrompt;
	private Menu buySkillsPrompt;
	/**
	 * Screen to return to from a coins prompt or a buy confirmation: 21 item shop, 27 battle shop,
	 * 34 equipment shop, otherwise -1. addItem and addEquipment charge money only while it names
	 * their shop.
	 */
	private byte purchaseReturnState = -1;
	/**
	 * 19 while a battle skill choice is waiting on the skill purchase prompt. The end of a
	 * screen-14 message then returns to the battle skill list on screen 32.
	 */
	private byte skillPurchaseReturnState = -1;
	/**
	 * Index of the next queued command. gotoLabel, ';' and '9' set it directly; '6' sets it to -1,
	 * because run adds one after runCommand returns, so the freshly loaded queue starts at 0.
	 */
	private static int commandCounter;
	private static Vector commandQueue;
	/**
	 * Named integer variables for scripts. initGame builds the fixed set, and commands '7' and 'h'
	 * add more. findEntryIndex looks names up ignoring case, and saveGame stores every value by
	 * position.
	 */
	private static Vector entries;
	/**
	 * Script engine mode. 3 runs one queued command per frame, 4 pauses the queue while a load,
	 * message, dialogue or move finishes, and 5 means idle, with walking and fire interactions
	 * allowed.
	 */
	private static int uiMode;
	/**
	 * Name of the last script loaded. loadMap copies it into mapScript.
	 */
	private static String currentScript;
	/**
	 * The colour key that splitImageFrames makes transparent, so it must be a full ARGB value.
	 */
	private static int keyColor;
	/**
	 * Sends the premium messages. The code treats a result of 0 as sent.
	 */
	private SmsSender smsSender;
	private SpriteSheet titleAnimation;
	private SpriteSheet titleOptions;
	/**
	 * Raw map bytes: four header bytes, then two bytes per tile in row-major order, then the
	 * script table. isWalkable reads tiles directly from here at offset 4 + 2 * index.
	 */
	private byte[] mapData;
	/**
	 * [column][row] tile numbers, the absolute values of the map bytes. An overlay value n draws
	 * sheet tile n - 1, and 0 draws nothing.
	 */
	private byte[][] groundLayer;
	private byte[][] overlayLayer;
	private MapView mapView;
	/**
	 * Tiles in one row of the tile sheet, the sheet width divided by tileWidth, used to turn a
	 * tile number into a sheet column and row.
	 */
	private int tilesPerRow = 0;
	/**
	 * Activation status: -1 with no activation record, 3 when the 'abcd' store has a record, 2
	 * after a successful activation message, 1 after a failed one. run acts on 2 and 1 when the
	 * message screen ends.
	 */
	private int purchaseStatus = -1;
	/**
	 * Skill data files indexed by skill id, so valid ids are 0 to 7.
	 */
	private String[] skillFiles = {"/m01.r", "/m02.r", "/m03.r", "/m04.r", "/m05.r", "/m06.r", "/m07.r", "/m08.r"};
	private Skill currentSkill;
	private static Font softKeyFont;
	/**
	 * The bx33 entry of the table built by initGame, which paint reads every frame on screen 11.
	 */
	private Entry saveEntry;
	/**
	 * Whether paint draws the battle command wheel. Submenus hide it, and returning to the battle
	 * menu shows it again.
	 */
	private boolean showCommandWheel = true;
	/**
	 * Set when the revive message fails. When that failure message ends, run clears it and
	 * restarts the game with exitOrReset(0).
	 */
	private boolean gameOver = false;
	/**
	 * Animation played by the 'k' command on screen 112, with the screen to restore afterwards and
	 * its draw position.
	 */
	private SpriteSheet animation;
	private byte stateBeforeAnimation = -1;
	private int animationX;
	private int animationY;
	/**
	 * Full-screen image shown by the 'j' command on screen 110 for about 50 frames.
	 */
	private Image splashImage;
	private int splashTicks;
	/**
	 * Number of hideNotify calls since the last resume. Only the first call records pausedState.
	 */
	private int hideCount = 0;
	/**
	 * False while a premium purchase is being processed. hideNotify pauses only while it is true,
	 * and the end of a screen-14 message sets it back to true.
	 */
	boolean running = true;
	/**
	 * Title option from 0 to 4, wrapping: 0 new game, 1 continue, 2 sound, 3 help, 4 exit. It also
	 * sets titleOptions' animation state.
	 */
	private byte titleSelection;

        /**
         * Front-end screen numbers, all 100 or above, so run handles them outside the in-game
         * range 10 to 99.
         */
        private static final byte SCREEN_TOM = 100;
        private static final byte SCREEN_TITLE = 101;
        private static final byte SCREEN_HELP = 102;
        private static final byte SCREEN_SOUND = 103;
        /**
         * Capacity of skillIds.
         */
        private static final int MAX_OBJECTS = 20;
        /**
         * Capacity of equipBag. addEquipment refuses new items once equipCount reaches it.
         */
        private static final int MAX_EQUIPS = 30;
        /**
         * uiMode value that makes run feed one queued command to runCommand each frame.
         */
        private static final byte    UI_RUN_COMMANDS = 3;

	static {
		String[] titleLabels = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u97f3\u6548\uff1a",
				"\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
		// handleMenuAction's game-menu cases 0 to 5 open, in turn, the quest log, status, items,
		// equipment, skills and system menu.
		gameMenuItems = new String[]{"\u4efb\u52a1", "\u72b6\u6001", "\u7269\u54c1", "\u88c5\u5907", "\u795e\u529b", "\u7cfb\u7edf"};
		// Seven row labels for the status screen. handleMenuAction appends the live values to each
		// one.
		statLabels = new String[]{"\u7ecf\u9a8c\uff1a", "\u846b\u82a6\u7c7d\uff1a", "\u751f\u547d\uff1a", "\u6cd5\u529b\uff1a",
				"\u6b66\u5668\uff1a", "\u62a4\u5177\uff1a", "\u653b/\u9632\uff1a"};
		// Row 2 gets the on or off word from updateSoundLabel. handleMenuAction's system-menu ids
		// 0 to 3 save, load, toggle sound and restart the game.
		systemMenuLabels = new String[]{"\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u97f3\u6548\uff1a",
				"\u8fd4\u56de\u4e3b\u83dc\u5355"};
		// Five labels for the battle menu. Its selected index, 0 to 4, also picks which command
		// wheel images paint shows.
		battleMenuLabels = new String[]{"\u6218\u6597", "\u6280\u80fd", "\u7269\u54c1", "\u5546\u5e97", "\u9003\u8dd1"};
		attackMenuLabels = new String[]{"\u653b\u51fb", "\u6b66\u672f"};
		// The three premium options. buyBookMenu's index picks the option description title, the
		// prompt text in paint and the script /smsN.s, where N is the index plus 1.
		buyOptions = new String[]{"\u8d2d\u4e70\u846b\u82a6\u7c7d", "\u8d2d\u4e70\u7b49\u7ea7",
				"\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1"};
		optionDescriptions = new String[]{"\u846b\u82a6\u7c7d5000\u9897", "\u76f4\u63a5\u63d0\u53475\u7ea7",
				"\u53cc\u500d\u7ecf\u9a8c\u91d1\u94b1"};
		// Item names by item id, used in the gain and loss messages of addItem and removeItem.
		herbNames = new String[]{"\u91ce\u6c99\u68d8", "\u86c7\u820c\u8349", "\u5c71\u6942\u679c\u8089", "\u82b1\u9732\u6c34",
				"\u7518\u8349\u674f", "\u6de1\u7af9\u53f6", "\u9f9f\u82d3\u818f", "\u8089\u6842", "\u534e\u4f57\u818f",
				"\u8f66\u524d\u5b50", "\u87e0\u6843\u5e72", "\u8584\u8377\u7eff\u8336", "\u4f5b\u624b",
				"\u9f99\u80c6\u8349", "\u5343\u5e74\u4eba\u53c2", "\u5929\u5c71\u7075\u829d",
				"\u5341\u5168\u5927\u8865\u4e38"};
		// Parallel to herbNames, herbDescriptions and itemDescriptions, with 17 entries each. The same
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
		// The amounts in these effect strings match the healHp and healMp calls in
		// handleMenuAction's use-item branch, which does the actual healing by id.
		itemDescriptions = new String[]{"\u8840\u56de\u590d200", "\u9b54\u56de\u590d100", "\u8840\u56de\u590d300",
				"\u9b54\u56de\u590d120", "\u8840\u56de\u590d500", "\u9b54\u56de\u590d180", "\u8840\u56de\u590d700",
				"\u9b54\u56de\u590d250", "\u8840\u56de\u590d1000", "\u9b54\u56de\u590d400", "\u8840\u56de\u590d1500",
				"\u9b54\u56de\u590d600", "\u8840\u56de\u590d2500", "\u9b54\u56de\u590d1000", "\u8840\u56de\u590d3000",
				"\u8840\u56de\u590d4000", "\u8840&\u9b54\u56de\u590d9999"};
		yesNoLabels = new String[]{"\u662f", "\u5426"};
		// Equipment names by id. Ids 0 to 10 are weapons and 11 to 21 are armour, as the bonus
		// arrays below show.
		equipNames = new String[]{"\u624b\u5957", "\u76ae\u624b\u5957", "\u68c9\u5e03\u88f9\u624b", "\u72d0\u76ae\u62f3\u5957",
				"\u7af9\u6728\u864e\u6307", "\u82b1\u8c79\u76ae\u62f3\u5957", "\u94dc\u864e\u6307",
				"\u94c1\u864e\u6307", "\u7384\u94c1\u864e\u6307@\u79d8", "\u9006\u5929\u864e\u6307@\u79d8",
				"\u5929\u795e\u4e4b\u6012\u00b7\u795e", "\u5e03\u8863", "\u68c9\u670d", "\u5e03\u7532", "\u76ae\u7532",
				"\u7af9\u7532", "\u6728\u7532", "\u94dc\u94e0", "\u94c1\u94e0", "\u91d1\u9cde\u94e0@\u79d8",
				"\u9006\u5929\u5957\u88c5@\u79d8", "\u795e\u7236\u4e4b\u7f1a\u00b7\u795e"};
		// Parallel to equipNames, equipmentDescriptions, attackBonuses and armorBonus, with 22
		// entries each. Indexes 0 to 10 carry only an attack bonus and 11 to 21 only a defence bonus. For
		// example, index 11 costs 100, gives armour 18 and attack 0.
		equipPrices = new int[]{100, 150, 230, 300, 500, 600, 800, 900, 2000, 2500, 8000, 100, 150, 230, 300, 500, 600, 800, 900,
				2000, 2500, 8000};
		equipmentDescriptions = new String[]{"\u653b\u51fb\u529b+20", "\u653b\u51fb\u529b+30", "\u653b\u51fb\u529b+100",
				"\u653b\u51fb\u529b+130", "\u653b\u51fb\u529b+200", "\u653b\u51fb\u529b+230", "\u653b\u51fb\u529b+300",
				"\u653b\u51fb\u529b+330", "\u653b\u51fb\u529b+400", "\u653b\u51fb\u529b+500", "\u653b\u51fb\u529b+4000",
				"\u9632\u5fa1\u529b+18", "\u9632\u5fa1\u529b+25", "\u9632\u5fa1\u529b+100", "\u9632\u5fa1\u529b+120",
				"\u9632\u5fa1\u529b+200", "\u9632\u5fa1\u529b+230", "\u9632\u5fa1\u529b+300", "\u9632\u5fa1\u529b+320",
				"\u9632\u5fa1\u529b+400", "\u9632\u5fa1\u529b+500", "\u9632\u5fa1\u529b+2000"};
		// A positive attack bonus is what makes the equip confirmation treat an item as a weapon.
		// Every other item is put in the armour slot.
		attackBonuses = new int[]{20, 30, 100, 130, 200, 230, 300, 330, 400, 500, 4000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		armorBonus = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 25, 100, 120, 200, 230, 300, 320, 400, 500, 2000};
		// Two-row buy and sell menus for the item shop and the equipment shop. Ids 0 and 1 mean
		// buy and sell in handleMenuAction.
		itemTradeLabels = new String[]{"\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1"};
		equipTradeLabels = new String[]{"\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907"};
		// The cache holds 7 slots.
		cacheCapacity = 7;
		cachedKeys = new String[cacheCapacity];
		// Each slot later holds the frame array that splitImageFrames returns; the inner length of
		// 1 is only a placeholder.
		cachedImages = new Image[cacheCapacity][1];
		textColor = 16777215;
		actors = new Vector();
		inventory = new Vector();
		// The frame loop reads the queue on the activation screens too, before any game starts.
		commandQueue = new Vector();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// -1 is 0xFFFFFFFF, opaque white, which is what getRGB returns for the white that
		// splitImageFrames fills its buffer with. So white pixels in a sheet, and any part of a
		// frame the sheet does not cover, become transparent.
		keyColor = -1;
		softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Sets up the logo screen: fixes the screen size, starts the frame thread, reads whether an
	 * activation record exists, turns sound on and loads both logos. The thread may tick before
	 * screenState is set to 100, but the default 0 matches no case in run.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		iApp.screenWidth = 240;
		iApp.screenHeight = 320;
		smsSender = new SmsSender();
		questLog = new String[30];
		frameDelay = 50;
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		SaveStore store = new SaveStore();
		// Any record in the 'abcd' store counts as activation. The screen-99 handler writes a
		// one-byte record there after a successful message.
		store.open("abcd");
		// 已有存档记录
		if (store.count() > 0) {
			purchaseStatus = 3;
		}
		store.close();
		setSoundEnabled(true);
		logoImages = new Image[2];
		// A logo that fails to load stays null.
		try {
			logoImages[0] = Image.createImage("/mo.png");
			logoImages[1] = Image.createImage("/8me8.png");
		} catch (Exception e) {
		}
		// Logo screen. run moves on to the title after 17 frames.
		screenState = SCREEN_TOM;
	}

	/**
	 * true sets soundOn to 1, creates the MIDI player on first use and starts it, ignoring start
	 * failures. false sets soundOn to 0 and stops the player if one exists.
	 */
	private static void setSoundEnabled(boolean enabled) {
		if (enabled) {
			soundOn = 1;
			if (musicPlayer == null) {
				musicPlayer = new MusicPlayer("/bjsound.mid", "audio/midi");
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

	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Called by run once the logo screen has lasted long enough. It drops the logos, loads both
	 * title animations and the panel border pieces that drawPanel needs, and moves to the title
	 * screen.
	 */
	private void loadMainResources() {
		logoImages = null;
		titleAnimation = new SpriteSheet("/main.asp", "/main.png");
		titleAnimation.setFrame(0);
		titleOptions = new SpriteSheet("/mainb.asp", "/mainb.png");
		titleOptions.setFrame(0);
		try {
			// Cut into 8 by 8 border pieces.
			frameImages = splitImageFrames(Image.createImage("/r.i"), -1, 8, 8);
		} catch (IOException e) {

		}
		titleSelection = 0;
		screenState = SCREEN_TITLE;
	}

	/**
	 * Starts or restarts a game. It clears the per-game flags and quest log, builds a fresh
	 * entries table and command queue, then calls loadGame, which restores the S1 save when
	 * hasSave is true. Callers set hasSave first.
	 */
	private void initGame() {
		frameDelay = 80;
		gameContext.canvas = this;
		// Sets titleText to "" and the screen to 13. The screen is overwritten below, but the
		// empty title stays.
		showMapTitle("");
		for (int i = 0; i < this.questLog.length; i++) {
			this.questLog[i] = "";
		}
		skillsUnlocked = 0;
		expMultiplier = 1;
		seedMultiplier = 1;
		bonusUnlock = 0;
		titleAnimation = null;
		titleOptions = null;
		
		if (coPack == null) {
			// Built only once and kept across restarts.
			coPack = new ResourcePack("/co.pak");
		}
		entries = new Vector();
		// A fresh queue drops any commands left over from the previous game.
		commandQueue = new Vector();

		// The position of each name is its index in entries, and lookups go by name through
		// findEntryIndex. "bx33" must stay in this list because saveEntry is fetched by that name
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
		for (int idx = 0; idx < entryNames.length; idx++) {
			Entry entry = new Entry();
			entry.name = entryNames[idx];
			entry.value = 0;
			entries.addElement(entry);
		}
		System.gc();

		int kongId = findEntryIndex("bx33");
		// saveEntry holds this table's "bx33" entry. A later initGame builds a new table, so this
		// reference must be fetched again after each rebuild.
		saveEntry = (Entry) entries.elementAt(kongId);
		// -1 keeps the frame loop out of both the game and front-end ranges while loadGame builds
		// the game. loadGame then switches to screen 13 itself.
		screenState = -1;

		if (hasSave) {
			loadGame(true);
			System.gc();
		} else {
			loadGame(false);
			System.gc();
		}
	}

        // Frame loop: advances the active screen, then waits out the frame delay.
        public final void run() {
                while (true) {
                        long t = System.currentTimeMillis();
                        // Screens 10 to 99 are game screens. On them the popup timer and the
                        // command queue advance first on any screen, then the screen's own tick
                        // runs, then any timed phase.
                        if (screenState >= 10 && screenState < 100) {
                                // popupDuration is in milliseconds because popupTimer grows by
                                // frameDelay each frame.
                                if (popupVisible) {
                                        popupTimer += frameDelay;
                                        if (popupTimer >= popupDuration) {
                                                popupVisible = false;
                                        }
                                }
                                if (uiMode == UI_RUN_COMMANDS) {
                                        // Queued commands run one per frame. When the queue is
                                        // used up it is cleared and uiMode moves to 5, so nothing
                                        // more runs until UI_RUN_COMMANDS is set again.
                                        if (commandQueue.size() > commandCounter) {
                                                runCommand((String) commandQueue.elementAt(commandCounter));
                                                commandCounter++;
                                        } else {
                                                uiMode = 5;
                                                commandQueue.removeAllElements();

                                                System.gc();
                                        }
                                }
                                frameCount += 1;
                                switch (screenState) {
                                // Map walking. Held keys move the player, then each active actor
                                // other than the player and the one a script is moving gets a
                                // random turn, is skipped when off screen, turns again when
                                // blocked and otherwise takes one step.
                                case 11:
                                        handleKeyPress();
                                        Actor obj;
                                
                                        for (int i = 1; i < actors.size(); i++) {
                                                obj = (Actor) actors.elementAt(i);

                                                if (targetId == i || !obj.active) {
                                                        continue;
                                                }

                                                // About a 1 in 30 chance per frame of turning to a
                                                // random direction.
                                                randomizeDirection(obj, 30);

                                                if (!isOnScreen(obj)) {
                                                        continue;
                                                }

                                                // isPathClear also starts an NPC's script when the
                                                // NPC bumps into the player, so this check can start
                                                // a script.
                                                if (!isPathClear(obj)) {
                                                        randomizeDirection(obj, 1);
                                                        continue;
                                                }
                                        
                                                byte nextDir;
                                                int dx;
                                                int dy;
                                           
                                                // Idle actors turn towards a nearby player.
                                                if (obj.idleTicks > 10) {
                                                        // Distance is measured in whole tiles, so
                                                        // tileWidth and tileHeight must be non-zero.
                                                        dx = Math.abs(obj.worldX - player.worldX) / tileWidth;
                                                        // Example with 16-pixel tiles: an actor at worldX
                                                        // 100 and the player at 70 gives dx = 30 / 16 = 1,
                                                        // so the actor turns with setDirection(2), which
                                                        // advanceSprite moves towards lower worldX.
                                                        dy = Math.abs(obj.worldY - player.worldY) / tileHeight;
                                                        // The old direction is kept so the turn is undone
                                                        // when the new way is blocked.
                                                        nextDir = obj.direction;

                                                        // The horizontal axis wins. Only when dx is 0 or
                                                        // more than 2 tiles is vertical closeness tried.
                                                        // Directions 2 and 4 lower and raise worldX; 3 and 1
                                                        // lower and raise worldY.
                                                        if (dx <= 2 && dx > 0) {
                                                                if (obj.worldX > player.worldX) {
                                                                        obj.setDirection(2);
                                                                } else if (obj.worldX < player.worldX) {
                                                                        obj.setDirection(4);
                                                                }
                                                        } else if (dy <= 2 && dy > 0) {
                                                                if (obj.worldY > player.worldY) {
                                                                        obj.setDirection(3);
                                                                } else if (obj.worldY < player.worldY) {
                                                                        obj.setDirection(1);
                                                                }
                                                        }

                                                        if (!isPathClear(obj)) {
                                                                obj.direction = nextDir;
                                                        }
                                                
                                                }
                                                // Moves the actor one speed step and advances its
                                                // frame, if it is movable and animated.
                                                advanceSprite(obj);
                                        }
                                        break;
                                case 12:
                                        // Post-increment cycles promptOffset through 0..4, five frames
                                        // per cycle.
                                        if (promptOffset++ > 3) {
                                                promptOffset = 0;
                                        }
                                        break;
                                // Screen 13 only counts frames. It stays until a script's 'I'
                                // command switches to map walking.
                                case 13:
                                        loadTicks++;
                                        break;
                                // Message screen. The message ends when progressTick reaches
                                // progressGoal; the queue then resumes, and purchaseStatus decides
                                // where to go next.
                                case 14:
                                                progressTick += frameDelay;
                                                if (progressTick >= progressGoal) { 
                                                clearBackground = false;
                                                progressTick = 0;
                                                uiMode = UI_RUN_COMMANDS;
                                                if (!running) {
                                                        running = true;
                                                }
                                                // purchaseStatus 2 starts a new game and becomes 3,
                                                // but the else-if chain leaves the status-3 dispatch for
                                                // a later completion.
                                                if (purchaseStatus == 2) {
                                                        hasSave = false;
                                                        purchaseStatus = 3;
                                                        initGame();
                                                }
                                                else if (purchaseStatus == 1) {
                                                        // A failed activation message goes back to the title
                                                        // screen.
                                                        screenState = SCREEN_TITLE;
                                                } else if (purchaseStatus == 3) {
                                                        // After a purchase message, go back to the screen
                                                        // the purchase prompt came from, in this order of
                                                        // checks. With nothing pending and no game over, map
                                                        // walking resumes.
                                                        if (purchaseReturnState == 27) {
                                                                purchaseReturnState = -1;
                                                                Menu.current = battleShopMenu;
                                                                screenState = 27;

                                                        } else if (purchaseReturnState == 34) {
                                                                Menu.current = buyEquipMenu;
                                                                screenState = 34;

                                                                purchaseReturnState = -1;

                                                        } else if (purchaseReturnState == 21) {
                                                                Menu.current = buyItemMenu;
                                                                screenState = 21;

                                                                purchaseReturnState = -1;

                                                        } else if (skillPurchaseReturnState == 19) {
                                                                Menu.current = battleSkillMenu;
                                                                screenState = 32;

                                                                skillPurchaseReturnState = -1;

                                                        } else if (gameOver) {
                                                                // The failed revive ends the game with a full
                                                                // restart.
                                                                gameOver = false;

                                                                        exitOrReset(0);
                                                        } else {
                                                                screenState = 11;
                                                        }
                                                }
                                        }
                                    break;
                                case 36:

                                        // Post-increment gives moveSteps - moveStep + 1
                                        // frames of movement: from 0 with moveSteps 3 that is 4
                                        // frames. After that the map and the command queue resume.
                                        if (moveStep++ <= moveSteps) {
                                                // Id 0 is the player. updatePlayer scrolls the view
                                                // and can trigger tile scripts; other actors step
                                                // only when their way is clear.
                                                if (targetId == 0) {
                                                        updatePlayer(targetDir);
                                                        break;
                                                }
                                                obj = findObjectById(targetId);
                                                if (isPathClear(obj)) {
                                                        advanceSprite(obj);
                                                }
                                                break;
                                        }
                                // Scripted move finished: the map screen and the command queue
                                // resume and no actor is marked as moving.
                                uiMode = UI_RUN_COMMANDS;
                                screenState = 11;
                                targetId = -1;
                                break;
                                default:
                                break;
                                }

                                // Phases are timed here and frozen while screen 13 is shown.
                                // Phases 56 and 58 have no case because enterPhase chains them
                                // straight into 52.
                                if (phaseActive && screenState != 13) {
                                        ++actionTime;
                                        switch (currentPhase) {
                                                // Camera jump: each axis moves scrollStep pixels per
                                                // frame towards a remaining distance of 0. For
                                                // example, jumpX 32 with step 8 takes four frames
                                                // and lowers viewX by 32.
                                                case 50:

                                                        if (jumpX > 0) {
                                                                jumpX -= scrollStep;
                                                                viewX -= scrollStep;
                                                        }

                                                        if (jumpX < 0) {
                                                                jumpX += scrollStep;
                                                                viewX += scrollStep;
                                                        }

                                                        if (this.jumpY > 0) {
                                                                this.jumpY -= scrollStep;
                                                                viewY -= scrollStep;
                                                        }

                                                        if (jumpY < 0) {
                                                                jumpY += scrollStep;
                                                                viewY += scrollStep;
                                                        }

                                                        if (jumpX == 0 && jumpY == 0) {
                                                                exitPhase(50);
                                                        }
                                                    break;
                                                case 51:

                                                        // Lasts one frame, then exitPhase gives the battle
                                                        // menu back its keys.
                                                        exitPhase(51);
                                                    break;
                                                case 52:
                                                    // The player's attack is shown for seven frames. On
                                                    // the fifth the player's animation 0 starts with
                                                    // value 200, and the phase exits once actionTime
                                                    // passes 6.
                                                    if (actionTime>6) {
                                                                exitPhase(52);
                                                        }
                                                        if(actionTime==5){
                                                               player.setAnimation(0, 200);
                                                        }
                                                break;
                                                case 53:
                                                        // The monster's hit is shown for three frames, with
                                                        // the player's animation set to 0, 0 each frame.
                                                        player.setAnimation(0, 0);
                                                        if (actionTime>=3) {
                                                                exitPhase(53);
                                                        }
                                                    break;
                                                case 54:

                                               // The monster slides out for nine frames between
                                               // turns; paint offsets it from frame 6.
                                               if(actionTime >=9 ) {
                                                    exitPhase(54);
                                            }
                                                    break;
                                                case 55:
                                                        // The monster's attack is shown for three frames
                                                        // before exitPhase applies its damage.
                                                        if (actionTime >=3) {
                                                                exitPhase(55);
                                                        }
                                                    break; 
                                            case 57:

                                                      // Battle end. Lasts a single frame, then exitPhase
                                                      // hands out the rewards.
                                                      exitPhase(57);
                                                 break;
                                            default:
                                                 break;

                                    }

                                        // A synchronous repaint, so paint sees this frame's phase
                                        // state before the next tick.
                                        repaintNow();
                                }

                                // Outside a timed phase, a frame is also painted synchronously
                                // here.
                                if (!phaseActive) {
                                        repaintNow();
                                }
                        

                } else {
                        switch (screenState) {
                                // Logo screen. The check comes before the increment, so
                                // loadMainResources runs on the 18th tick, about 900 ms at 50 ms
                                // frames, and moves to the title.
                                case SCREEN_TOM:
                                        if (frameCount > 16) {
                                                loadMainResources(); 
                                        }
                                        frameCount += 1;
                                        repaint();
                                    break;
                                case SCREEN_TITLE:
                                        // titleOptions advances only while titleAnimation is out
                                        // of state 0, so titleAnimation must exist whenever
                                        // titleOptions does.
                                        if (titleAnimation != null) {
                                                // titleAnimation plays once in state 0 and then
                                                // switches to state 1; titleOptions advances only
                                                // after that.
                                                if (titleAnimation.getState() == 0 && titleAnimation.getFrame() >= titleAnimation.getFrameCount() - 1) {
                                                        titleAnimation.setState(1);
                                                        
                                                } else {
                                                        titleAnimation.nextFrame();
                                                }
                                        }
                                        if (titleOptions != null && titleAnimation.getState() != 0) {
                                                titleOptions.nextFrame();
                                        }
                                        repaint();
                                    break;
                                case SCREEN_HELP:
                                        // The help text scrolls itself one row every scrollDelay
                                        // frames until the last page is on screen.
                                        if (helpMenu.scrollText) {
                                                if (helpMenu.scrollIndex < helpMenu.itemCount - helpMenu.rows) {
                                                        helpMenu.scrollTick = helpMenu.scrollTick + 1;
                                                        if (helpMenu.scrollTick >= helpMenu.scrollDelay) {
                                                                helpMenu.scrollTick = 0;
                                                                helpMenu.scrollIndex = helpMenu.scrollIndex + 1;
                                                        }
                                                }
                                        }
                                        repaint();
                                    break;
                                case SCREEN_SOUND:
                                        repaint();
                                    break;
                                case 110:
                                        // The check comes before the increment, so starting from
                                        // splashTicks 0 the map resumes on the 52nd frame.
                                        if (splashTicks > 50) {
                                                inputLocked = false;
                                                this.splashTicks = 0;
                                                splashImage = null;
                                                System.gc();
                                                screenState = 11;
                                                uiMode = UI_RUN_COMMANDS;
                                        }
                                        splashTicks++;

                                        repaint();
                                        break;

                                // Plays the 'k' animation to its last frame, then returns to the
                                // screen that was active before, unlocks input and resumes the
                                // queue.
                                case 112:
                                        if (animation != null) {
                                                if (animation.getFrame() < animation.getFrameCount() - 1) {
                                                        animation.nextFrame();

                                                        repaint();
                                                        break;
                                                }
                                            // stateBeforeAnimation is set back to -1 so a stale
                                            // value is not reused.
                                            screenState = stateBeforeAnimation;
                                                        animation = null;
                                            stateBeforeAnimation = -1;
                                            inputLocked = false;

                                                        uiMode = UI_RUN_COMMANDS;
                                        }
                                repaint();
                                        break;
                                default:
                                    break;
                        }
                }

                // Yields until this frame has lasted frameDelay milliseconds. A frame that already
                // took longer starts the next one at once, so slow frames are not made up.
                while (System.currentTimeMillis() - t < frameDelay) {
                        Thread.yield();
                }
        }
}

    /**
     * Sum of the character widths in defaultFont. paint centres text with (240 - width) >> 1; for
     * example a width of 100 starts at x 70.
     */
    public static int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += defaultFont.charWidth(text.charAt(i));
        }
        return width;
    }
    /**
     * Skips null images, so assets that failed to load simply are not drawn.
     */
    public static void drawImageIfPresent(Graphics g, Image img, int x, int y) {
        if (img != null) {
            // x and y give the top-left corner.
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Used for speaker names, damage numbers, the map title and soft key labels, so they stay
     * readable over any background.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int color) {
        g.setColor(outlineColor);
        // Four one-pixel offsets in outlineColor form the outline, then the text in color is
        // drawn on top.
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }


     // Cuts a sheet into width x height frames; pixels of the key colour become transparent.
     private static Image[] splitImageFrames(Image image, int startIndex, int width, int height) {
        if (image == null)
            return null;
        int offset = 0;
        // Only whole frames count. A 70 by 20 sheet cut into 16 by 16 frames gives 70 / 16 * (20 /
        // 16) = 4 * 1 = 4 frames, and the spare pixels are ignored.
        int count = image.getWidth() / width * (image.getHeight() / height);
        Image[] frames = new Image[count];
        int[] rgbData = new int[width * height];
        // One mutable buffer is reused for every frame. It is filled white each time, so whatever
        // the sheet does not cover becomes key colour too.
        Image buffer = Image.createImage(width, height);
        for (int i = 0; i < count; i++) {
            // Java's remainder and division truncate toward zero, so offset = 0, -16, -32, -48,
            // -64 on a 64-pixel-wide sheet with 16-pixel frames gives dx 0, -16, -32, -48, 0. On the
            // fifth frame dy drops by one frame height. Drawing the sheet shifted this way puts
            // the wanted frame at the origin.
            int dx = offset % image.getWidth();
            int dy = offset / image.getWidth() * height;
            Graphics g = buffer.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            g.drawImage(image, dx, dy, 0);
            buffer.getRGB(rgbData, 0, width, 0, 0, width, height);
            for (int k = 0; k < rgbData.length; k++) {
                // getRGB returns ARGB with alpha 0xFF for this opaque buffer, so the key in
                // keyColor must include the alpha byte to match.
                if (rgbData[k] == keyColor)
                    rgbData[k] = 0x000000;
            }
            // With processAlpha true, the pixels set to 0 above have alpha 0 and are fully
            // transparent. Every other pixel keeps the alpha 0xFF that getRGB reported.
            frames[i] = Image.createRGBImage(rgbData, width, height, true);
            offset -= width;
        }
        return frames;
    }
    /**
     * Splits content into lines at '\n' characters or when the measured defaultFont width reaches
     * areaWidth. A newline is dropped; a width break starts the next line with the character that
     * caused the break. Empty content gives an empty array, which screen 14 checks before
     * painting.
     */
    private static String[] wrapText(String content, int areaWidth) {
        int pos = 0;
        int end = 0;
        int advance = 0;
        Vector v = new Vector(90);
        for (int i = 1; i < content.length(); i++) {
            advance += defaultFont.charWidth(content.charAt(i));
            if (advance >= areaWidth || content.charAt(i) == '\n') {
                end = i;
                v.addElement(content.substring(pos, end));
                advance = 0;
                pos = i;
                if (content.charAt(i) == '\n')
                    pos++;
            }
        }
        // Whatever follows the last break becomes the final line; text with no break at all comes
        // back as one line.
        if (end < content.length()) {
            if (content.charAt(end) == '\n')
                end++;
            v.addElement(content.substring(end, content.length()));
        }
        String[] wrapped = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            wrapped[i] = (String) v.elementAt(i);
        }
        return wrapped;
    }

                
    /**
     * Builds the state that new and loaded games share: the player, the confirmation and shop
     * menus, empty skill and equipment tables and screen 13. Then it either queues /start.s or
     * restores the S1 save, falling back to S1bak.
     */
    private void loadGame(boolean fromSave) {
        // Renderer for the ground layer.
        this.mapView = new MapView(16, 16);
        (player = new Actor("/rl.r", 0)).speed = 1;
        // The experience threshold for the next level starts at 100, the level 1 threshold.
        this.levelUpExp = 100;

        inventory.removeAllElements();

        if (this.promptImage == null) {

                this.promptImage = MapView.loadImage("/ad.i");
        }

        this.menuImages = new Image[5];

        // Two rows from yesNoLabels. handleMenuAction treats id 0 as yes and any other id as no.
        confirmMenu =new Menu(" ",yesNoLabels,55,50,2,1,iApp.screenWidth-110);

        // Set again below; the menus made here have this canvas as their owner.
        Menu.owner = this;
        buyItemMenu =new Menu(" ", herbDescriptions, 5, 40,5, 1, iApp.screenWidth-18);

        buyBookMenu =new Menu(" ", buyOptions, 10, 40,3, 1, iApp.screenWidth-32);

        Menu.owner = this;
        // Default length of the first message, in milliseconds.
        this.progressGoal = 800;
        this.viewY = 0;
        viewX=0;
        skillIds = new byte[MAX_OBJECTS];
        equipBag = new byte[MAX_EQUIPS];
        this.skillCount = 0;
        this.equipCount = 0;

        for (int i = 0; i < skillIds.length; i++) {
            skillIds[i] = -1;
        }
        inventory.removeAllElements();
        // Shows the transition screen while the game is prepared; the scripts later leave it with
        // the 'I' command.
        screenState = 13;
        repaintNow();
        // fromSave false starts a new game by queuing the script from /start.s; true restores the
        // saved game.
        if (!fromSave) {
            // A new game is driven entirely by /start.s from coPack, which is expected to load a
            // map and place the player.
            loadScript(coPack, "/start.s");
            uiMode = UI_RUN_COMMANDS;
            this.equippedWeaponIndex = -1;
            this.equippedArmorIndex = -1;
        } else {
                SaveStore store = new SaveStore();
                String saveName = "S1";
                store.open(saveName);
                // Fall back to the backup record when the main save is empty.
                if (store.count() <= 0) {
                        // The main save is empty, so the backup store is tried.
                        store.close();
                        saveName = "S1bak";
                        store.open(saveName);
                        if (store.count() <= 0) {

                        // With neither record present, a popup reports it and the queue is told to
                        // run; nothing is restored.
                        showListMenu("游戏没有任何存档数据！",1000,(byte)0);
                        Menu.current = optionMenu;
                        uiMode = UI_RUN_COMMANDS;
                        store.close();
                        return;
                    } 
                        
                        // The queue is emptied and uiMode set to 5 before the saved map and script
                        // are queued below.
                        clearCommands();
                        loadedMapName = " ";
                        showMapTitle("");
                        repaintNow();
                } else {
                        clearCommands();
                        loadedMapName = " ";
                        showMapTitle("");
                        repaintNow();
                }
                
                try {
                        // The whole game is a single record, number 1.
                        byte[] record = store.read(1);
                                
                        ByteArrayInputStream bais = new ByteArrayInputStream(record);
                        DataInputStream dis = new DataInputStream(bais);
                        // Entry values follow in entries order. initGame has just built the same
                        // fixed table, so each value lands on the same name; the count must not
                        // exceed the table's size.
                        int count=dis.readShort(); 
                        for(int i=0;i<count;i++)
                        {   
                                Entry e = (Entry)entries.elementAt(i);
                                e.value = dis.readInt();
                        } 
                        // questLog must have the same length as when saved, since no count is
                        // stored for it.
                        for(int i=0;i<questLog.length;i++)
                        {
                                questLog[i] = dis.readUTF();
                        }
                        this.bonusUnlock = dis.readInt();
                        this.expMultiplier = dis.readInt();
                        seedMultiplier = dis.readInt();
                        this.skillsUnlocked = dis.readInt();
                        // View and position values are stored as shorts, so they must stay within
                        // -32768 to 32767 to survive a save.
                        viewX = dis.readShort();
                        viewY = dis.readShort();
                        player.level = dis.readShort();
                        player.money = dis.readInt();
                        player.exp = dis.readInt();
                        levelUpExp = dis.readInt();
                        player.hp = dis.readInt();
                        player.maxHp = dis.readInt();
                        player.mp = dis.readInt();
                        player.maxMp = dis.readInt();
                        player.attack = dis.readInt();
                        player.defense = dis.readInt();
                        player.worldX = dis.readShort();
                        player.worldY = dis.readShort();
                        player.x = dis.readShort();
                        player.y = dis.readShort();
                        player.direction = dis.readByte();
                        expAmount = dis.readInt();
                        skillCount = dis.readByte();
                        equipCount = dis.readByte(); 
                        this.equippedWeaponIndex = dis.readInt();
                        equippedArmorIndex = dis.readInt();
                        int inventoryCount = dis.readShort();
                        inventory.removeAllElements();
                        
                        for (int i = 0; i < inventoryCount; i++) {
                                // Item ids are stored as bytes and turned back into the decimal
                                // strings the inventory holds.
                                byte itemId = dis.readByte();
                                inventory.addElement(String.valueOf(itemId));
                        }
                        
                        // skillCount and equipCount come from the save unchecked. Values above 20
                        // and 30 run past the end of skillIds and equipBag.
                        for (int i = 0; i < skillCount; i++) {
                                skillIds[i] = dis.readByte();
                        }
                        
                        for (int i = 0; i < equipCount; i++) {
                                equipBag[i] = dis.readByte();
                        }
                        
                        // The length is read as an unsigned byte, the byte count saveGame wrote.
                        int length = dis.readUnsignedByte();
                        // The byte count comes from saveGame's writeByte, and the bytes are
                        // decoded with the platform charset, as getBytes encoded them.
                        byte[] bytes = new byte[length];
                        dis.read(bytes);
                        previousMapName = new String(bytes);
                        
                        length = dis.readUnsignedByte();
                        bytes = new byte[length];
                        dis.read(bytes);
                        String content = new String(bytes);
                        // Snapshot for the 'I' command to apply after the queued commands rebuild
                        // the map, because loadMap resets the view and the player first.
                        savedWorldX = player.worldX;
                        savedWorldY = player.worldY;
                        savedViewX = viewX;
                        savedViewY = viewY;
                        savedScreenX = player.x;
                        savedScreenY = player.y;
                        savedDirection = player.direction;
                        hasSave = true;
            
                        // The saved map comes back as an 'M' command, which reloads its pack,
                        // followed by '6', which starts the saved script; the queue begins at the
                        // first of them.
                        commandCounter = 0;
                        commandQueue.addElement("M" + previousMapName);
                        commandQueue.addElement("6" + content);
                        dis.close();
                } catch (Exception e) 
                {
                        e.printStackTrace();
                }

            store.close();
                                                
            System.gc();
            
             // Lets run start feeding the two queued commands.
             uiMode = UI_RUN_COMMANDS;
        }
    }
    /**
     * Writes the whole game as one record in S1, in exactly the field order loadGame reads, so a
     * field added or moved here needs the same change there. The old store is deleted first so
     * that only this record remains.
     */
    private void saveGame()
    {   
        // Only a save from the system menu (screen 18) shows a confirmation. Saves from the 'U'
        // command and from purchases are silent.
        if (screenState == 18) {
                
                showMessage("游戏已保存", 800);

        }
         repaintNow();
                String name="S1";
               
                try
                {
                        // A missing store throws, and the failure is ignored.
                        RecordStore.deleteRecordStore(name);
                        
                }catch(Exception ex){}
                SaveStore store = new SaveStore();
        
        try{
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        // Every entry is written, including those added by script commands after initGame.
        dos.writeShort(entries.size());
        for(int i=0;i<entries.size();i++)
        {
            Entry e=(Entry)entries.elementAt(i);
            dos.writeInt(e.value);
        }
        for(int i=0;i<questLog.length;i++)
        {
            dos.writeUTF(questLog[i]);
        }
        dos.writeInt(bonusUnlock);
        dos.writeInt(expMultiplier);
        dos.writeInt(seedMultiplier);
        dos.writeInt(skillsUnlocked);
        dos.writeShort(viewX);
        dos.writeShort(viewY);
        dos.writeShort(player.level);
        dos.writeInt(player.money);
        dos.writeInt(player.exp);
        dos.writeInt(levelUpExp);
        dos.writeInt(player.hp);
        dos.writeInt(player.maxHp);
        dos.writeInt(player.mp);
        dos.writeInt(player.maxMp);
        dos.writeInt(player.attack);
        dos.writeInt(player.defense);
        dos.writeShort(player.worldX);
        dos.writeShort(player.worldY);
        dos.writeShort(player.x);
        dos.writeShort(player.y);
        dos.writeByte(player.direction);
        dos.writeInt(expAmount);
        dos.writeByte(skillCount);
        dos.writeByte(equipCount);
        dos.writeInt(equippedWeaponIndex);
        dos.writeInt(equippedArmorIndex);

        // Inventory strings are parsed back to ids so each fits in one byte.
        dos.writeShort(inventory.size());
        for (int i = 0; i < inventory.size(); i++)
        { String itemStr = (String) inventory.elementAt(i);
            dos.writeByte(parseInt(itemStr));
        }
        for(int i=0;i<skillCount;i++)
        {
            dos.writeByte(skillIds[i]);
        }
        for(int i=0;i<equipCount;i++)
        {
            dos.writeByte(equipBag[i]);
        }
        // The one-byte prefix holds the encoded byte count, so texts up to 255 bytes read back.
        byte[] text = previousMapName.getBytes();
        dos.writeByte(text.length);
        dos.write(text);
        text = mapScript.getBytes();
        dos.writeByte(text.length);
        dos.write(text);
        // The store is opened only after the whole record has been built in memory, so a failed
        // serialisation writes nothing.
        store.open(name);
        store.write(os.toByteArray());
        store.close();
        }catch(Exception ex)
    {
        ex.printStackTrace();
    }
    }

    /**
     * Clears the actor list and every cache slot, keeping the same capacity. loadMap and the 'M'
     * command call it when a map's assets change, and loadMap adds the player back afterwards.
     */
    private static void resetImageCache() {
        actors.removeAllElements();
        cachedKeys  = null;
        cachedImages = null;
        System.gc();
        cachedKeys  = new String[cacheCapacity];
        cachedImages = new Image[cacheCapacity][1];
        cachedCount = 0;
    }

    /**
     * Returns the frames for filename, cutting the pack image into w by h frames on the first
     * request. Later calls with the same name return the cached array whatever w and h they pass.
     */
    public static Image[] loadImageCached(ResourcePack loader, String filename,int len,int w,int h) {
        int handle = -1;
        for (int i = 0; i < cachedCount; i++) {
            if (filename.compareTo(cachedKeys[i]) == 0) {
                handle = i;
                break;
            }
        }

        if (handle == -1) {
            cachedKeys[cachedCount] = filename;
            cachedImages[cachedCount] = splitImageFrames(loader.getImage(filename), 0, w, h);
            cachedCount += 1;
            return cachedImages[cachedCount - 1];
        } else {
            return cachedImages[handle];
        }
    }

    /**
     * Experience needed for the next level: 100 at level 1, a fixed 9999999 from level 99,
     * otherwise 10% above the current threshold in levelUpExp.
     */
    private int nextLevelExp() {
        if (player.level >= 99)
            return 9999999;
        else if (player.level == 1)
            return 100;
        // Example: levelUpExp 110 gives 110 * 110 / 100 = 121. At level 1 the fixed 100 is used
        // instead.
        return levelUpExp * 110 / 100;
    }

    /**
     * Adds one level, up to 99, and stores the new threshold. Max HP grows by 10% and max MP by
     * 110/101, both capped at 9999 and refilled. The base parts of attack and defence grow by
     * growthRate/101.
     */
    private void levelUp() {
        if (player.level >= 99)
            return;
        player.level++;
        levelUpExp= nextLevelExp();
        // Level 10 gives 132 - 10 - 1 = 121. From level 30 the formula gives 100 or less, and 103
        // is used instead.
        int growthRate = 132 - player.level - player.level / 10;
        if (growthRate <= 100) {
            growthRate = 103;
        }

        // Example: max HP 500 becomes 550.
        player.maxHp = player.maxHp * 110 / 100;
        if (player.maxHp >= 9999)
            player.maxHp = 9999;
        player.hp= player.maxHp;
        // Example: max MP 100 becomes 11000 / 101 = 108.
        player.maxMp = player.maxMp * 110 / 101;
        if (player.maxMp >= 9999)
            player.maxMp = 9999;
        player.mp = player.maxMp;
        // The worn bonus is taken out before scaling and added back after. Example: attack 150
        // with a 30-point weapon at growthRate 121 becomes 120 * 121 / 101 + 30 = 143 + 30 = 173.
        player.attack = (player.attack - getWeaponBonus()) * growthRate / 101 + getWeaponBonus();
        player.defense = (player.defense - getArmorBonus()) * growthRate / 101 + getArmorBonus();
    }

    /**
     * Returns the next map byte as a signed value and advances dataPos.
     */
    private byte readByte() {
          return mapData[dataPos++];
   }


    // Reads the map file (size, tile layers, script table) and loads its tile image.
    private boolean loadMap(String mapPath, String tileImagePath) {
        // Pauses the queue while the map loads. It is set back to 3 at the end, so the script that
        // issued the '3' command continues.
        uiMode = 4;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        viewY = 0;
        viewX = 0;
        // Remembers the script that loaded this map, so saveGame can queue it again on load.
        mapScript = currentScript;
        scriptNames = null;
        mapData = null;
        // Clears actors and cached frames before the new map's actors are spawned.
        resetImageCache();
        System.gc();
        markedTileCount = 0;
        lastActorId = 0;
        // The player goes in first, so it is always element 0 of actors.
        actors.addElement(player);
        player.reset();
        dataPos = 0;
        mapData = dataLoader.getBytes(mapPath);
        // The header bytes are signed, so sizes and tile dimensions above 127 would read as
        // negative.
        mapCols = readByte();
        mapRows = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        groundLayer = new byte[mapCols][mapRows];
        overlayLayer = new byte[mapCols][mapRows];
        // Tiles are stored row by row, two bytes each, ground then overlay. That is why tile index
        // i sits at offset 4 + 2i for isWalkable. Math.abs turns the negative bytes that
        // isWalkable treats as blocking back into plain tile numbers.
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                groundLayer[col][row] = (byte) Math.abs(mapData[dataPos]);
                dataPos++;
                overlayLayer[col][row] = (byte) Math.abs(mapData[dataPos]);
                dataPos++;
            }
        }
        // Script table: for each entry a big-endian 16-bit tile index, a length byte and that many
        // name bytes.
        byte scriptCount = readByte();
        scriptNames = new String[scriptCount];
        scriptPositions = new int[scriptCount];
        int slot = 0;
        for (int n = 0; n < scriptCount; n++) {
            // Example: the bytes 0x01 and 0x2C give tile index 300.
            int position = readByte() << 8 | readByte() & 0xff;
            byte nameLength = readByte();
            scriptPositions[slot] = position;
            String name = new String(mapData, dataPos, nameLength);
            dataPos += nameLength;
            scriptNames[slot] = name;
            slot++;
        }
        this.tileImagePath = tileImagePath;
        tileset = null;
        System.gc();
        // Tiles come from the map pack when it has the file, otherwise from the application's own
        // resources.
        if (dataLoader.indexOf(tileImagePath) >= 0) {
            tileset = dataLoader.getImage(tileImagePath);
        } else {
            try {
                tileset = Image.createImage(tileImagePath);
            } catch (Exception ex) {}
        }
        // Example: a 128-pixel-wide sheet of 16-pixel tiles gives 8 tiles per row.
        tilesPerRow = tileset.getWidth() / tileWidth;
        uiMode = UI_RUN_COMMANDS;
        return true;
    }

    // Returns the index of the script placed at the given tile, or -1.
    private int findScript(int tileIndex) {
        // Nulled names are skipped, so a trigger disabled by the 'S' command no longer matches.
        for (int n = 0; n < scriptPositions.length; n++) {
            if (tileIndex == scriptPositions[n] && scriptNames[n] != null) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Fire is accepted as keypad '5' (KEY_NUM5), -5 or 20.
     */
    public static boolean isFireKey(int keyCode) {
        if (keyCode != KEY_NUM5 && keyCode != -5 && keyCode != 20) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches each key by screenState. -7 acts as back or cancel on nearly every screen, and 21
     * does too on most; -6 and 22 open the premium menu on the map.
     */
    public final void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        keys: switch (screenState) {
            case 11:
                switch (keyCode) {
                    // Opens the game menu with its first row selected.
                    case -7:
                    case 21:
                        gameMenu = new Menu(null, gameMenuItems, 180, 82, gameMenuItems.length, 1, iApp.screenWidth - 195);
                        menuSelection = 0;
                        gameMenu.selected = menuSelection;
                        Menu.current = gameMenu;
                        screenState = 16;
                        break;
                    case -6:
                    // Opens the premium options menu titled with the first option's description.
                    case 22:
                        buyBookMenu.reset();
                        buyBookMenu.title = optionDescriptions[0];
                        buyBookMenu.refresh();
                        Menu.current = buyBookMenu;
                        screenState = 39;
                        break;
                    case -5:
                    case 20:
                    case KEY_NUM5:
                        // Acts only when the player is idle and the map is fully ready. Setting
                        // uiMode to 3 after a script starts blocks further fire presses until
                        // it returns to 5.
                        if (!isPathClear(player) && uiMode == 5) {
                            // The way is blocked by an actor rather than a tile. The actor in
                            // activeSlot turns to face the player and its script starts, unless a
                            // battle is open or the actor has no HP left.
                            if (!blocked) {
                                if (findObjectById(activeSlot) != null && battleMenu == null && findObjectById(activeSlot).hp > 0) {
                                    findObjectById(activeSlot).face(player.direction);
                                    loadScript(dataLoader, findObjectById(activeSlot).script);
                                    uiMode = UI_RUN_COMMANDS;
                                }
                                break;
                            }
                            int scriptIndex;
                            // The tile index must lie in 0..mapCols*mapRows-1 before the table
                            // is searched.
                            if (facedTileIndex >= 0 && facedTileIndex < mapCols * mapRows && (scriptIndex = findScript(facedTileIndex)) > -1) {
                                loadScript(dataLoader, "/" + scriptNames[scriptIndex]);
                                uiMode = UI_RUN_COMMANDS;
                            }
                        }
                        break;
                    // Game action codes, raw codes and keypad digits all set the same direction
                    // flag. handleKeyPress then moves at once, so a short tap still moves one
                    // step.
                    case -4:
                    case 5:
                    case KEY_NUM6:
                        rightPressed = true;
                        break;
                    case -3:
                    case 2:
                    case KEY_NUM4:
                        leftPressed = true;
                        break;
                    case -2:
                    case 6:
                    case KEY_NUM8:
                        downPressed = true;
                        break;
                    case -1:
                    case 1:
                    case KEY_NUM2:
                        upPressed = true;
                        break;
                    default:
                        break;
                }
                handleKeyPress();
                // A map key press resets the idle counter.
                idleTicks = 0;
                return;
            case 12:
                if (!isFireKey(keyCode) && keyCode != -2 && keyCode != KEY_NUM8 && keyCode != 6) {
                    break;
                }
                // Fire or down moves on two lines, or one when fewer remain. Example with 5 lines:
                // 0 goes to 2, 2 goes to 3 since 4 >= 4, and 3 goes to 4, which closes the box.
                if (dialogLine + 2 >= dialogLines.length - 1) {
                    dialogLine++;
                } else {
                    dialogLine += 2;
                }
                // The box closes once the last line index is reached, and the queue continues with
                // the next command.
                if (dialogLine >= dialogLines.length - 1) {
                    if (dialogBoxImage != null) {
                        dialogBoxImage = null;
                    }
                    portraitImage = null;
                    uiMode = UI_RUN_COMMANDS;
                    screenState = 11;
                    return;
                }
                break;
            // Keys go to the game menu and its selection is kept in menuSelection. Back closes the
            // menu and frees the menu images.
            case 16:
                gameMenu.handleKey(keyCode);
                menuSelection = (byte) gameMenu.getSelectedIndex();
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                menuSelection = 0;
                gameMenu = null;
                for (int n = 0; n < menuImages.length; n++) {
                    menuImages[n] = null;
                }
                System.gc();
                screenState = 11;
                return;
            // The status screen closes on fire or back, returning to the game menu.
            case 17:
                if (!isFireKey(keyCode) && keyCode != -7 && keyCode != 21) {
                    break;
                }
                statusMenu = null;
                Menu.current = gameMenu;
                screenState = 16;
                return;
            // Back from the system menu goes to the game menu.
            case 18:
                optionMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                optionMenu = null;
                Menu.current = gameMenu;
                screenState = 16;
                return;
            // Only while battleMenu is active, which the phases switch off. Fire hands the choice
            // to the menu; right and down step forward and left and up step back, wrapping within
            // 0 to 4.
            case 19:
                if (battleMenu != null && battleMenu.active) {
                    switch (keyCode) {
                        case -5:
                        case 20:
                        case KEY_NUM5:
                            battleMenu.handleKey(keyCode);
                            break keys;
                        case -4:
                        case 5:
                        case KEY_NUM6:
                            battleMenu.selected++;
                            if (battleMenu.selected > 4) {
                                battleMenu.selected = 0;
                            }
                            break;
                        case -3:
                        case 2:
                        case KEY_NUM4:
                            battleMenu.selected--;
                            if (battleMenu.selected < 0) {
                                battleMenu.selected = 4;
                                break keys;
                            }
                            break;
                        case -2:
                        case 6:
                        case KEY_NUM8:
                            battleMenu.selected++;
                            if (battleMenu.selected > 4) {
                                battleMenu.selected = 0;
                                break keys;
                            }
                            break;
                        case -1:
                        case 1:
                        case KEY_NUM2:
                            battleMenu.selected--;
                            if (battleMenu.selected < 0) {
                                battleMenu.selected = 4;
                                break keys;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 20:
                shopMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                shopMenu = null;
                screenState = 11;
                return;
            // Rows are item ids, so the title follows the selection directly. Fire checks the
            // money first: too little opens the coins prompt, otherwise the buy confirmation.
            // purchaseReturnState 21 brings both back here.
            case 21:
                buyItemMenu.handleKey(keyCode);
                buyItemMenu.title = itemDescriptions[buyItemMenu.getSelectedIndex()];
                if (keyCode != -7 && keyCode != 21) {
                    if (isFireKey(keyCode)) {
                        purchaseReturnState = 21;
                        int item = buyItemMenu.getSelectedIndex();
                        int price = itemPrices[item];
                        if (player.money - price < 0) {
                            // not enough money: offer to buy more by SMS
                            String[] lines = wrapText("\u846b\u82a6\u7c7d\u4e0d\u8db3!\u83b7\u5f975000\u9897\u846b\u82a6\u7c7d,\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1(2\u5143/\u6761\u4e0d\u542b\u901a\u8baf\u8d39)\u793a\u4f8b\u5ba2\u670d:000-00000000",
                                    iApp.screenWidth - 35);
                            buyCoinsPrompt = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
                            confirmMenu.title = "\u8d2d\u4e705000\u846b\u82a6\u7c7d";
                            confirmMenu.reset();
                            Menu.current = confirmMenu;
                            screenState = 23;
                            break;
                        }
                        confirmMenu.title = "\u8d2d\u4e70\u7269\u54c1";
                        confirmMenu.reset();
                        Menu.current = confirmMenu;
                        screenState = 23;
                        return;
                    }
                    break;
                }
                screenState = 20;
                Menu.current = shopMenu;
                return;
            // Back returns to the shop. Fire opens the sell confirmation only when something is
            // carried.
            case 22:
                sellItemMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == 21) {
                    screenState = 20;
                    sellItemMenu = null;
                    Menu.current = shopMenu;
                }
                if (isFireKey(keyCode) && inventory.size() > 0) {
                    confirmMenu.title = "\u5356\u51fa\u7269\u54c1";
                    confirmMenu.reset();
                    Menu.current = confirmMenu;
                    screenState = 23;
                    return;
                }
                break;
            // Yes/no screens: the confirmation menu gets every key, and its choice is resolved in
            // handleMenuAction.
            case 23:
            case 26:
            case 41:
                confirmMenu.handleKey(keyCode);
                return;
            case 24:
            case 25:
                itemMenu.handleKey(keyCode);
                // getSelectedIndex can be negative on an empty list, and the description lookup is
                // skipped then. Rows map to item ids through itemIdAt.
                if (itemMenu.getSelectedIndex() >= 0) {
                    itemMenu.title = itemDescriptions[itemIdAt(itemMenu.getSelectedIndex())];
                }
                if (keyCode == -7 || keyCode == 21) {
                    // returnState 19 means this menu was opened from battle, so backing out
                    // returns there and forces a battle redraw.
                    if (returnState == 19) {
                        Menu.current = battleMenu;
                        showCommandWheel = true;
                        screenState = 19;
                    } else {
                        Menu.current = gameMenu;
                        screenState = 16;
                    }
                }
                if (isFireKey(keyCode) && itemMenu.items.length > 0 && itemMenu.getSelectedIndex() >= 0) {
                    confirmMenu.title = "\u4f7f\u7528\u7269\u54c1";
                    confirmMenu.reset();
                    Menu.current = confirmMenu;
                    if (returnState == 19) {
                        screenState = 26;
                        return;
                    }
                    screenState = 23;
                    return;
                }
                break;
            // Rows are item ids here too. Only -7 leaves the battle shop, and it shows the command
            // wheel again.
            case 27:
                if (battleShopMenu != null) {
                    battleShopMenu.handleKey(keyCode);
                    battleShopMenu.title = itemDescriptions[battleShopMenu.selected];
                }
                if (keyCode == -7) {
                    battleShopMenu = null;
                    showCommandWheel = true;
                    screenState = 19;
                    return;
                }
                break;
            // Each key rebuilds currentSkill from the selected skill's file so the title can show
            // its description.
            case 28:
                skillListMenu.handleKey(keyCode);
                if (skillListMenu.getSelectedIndex() >= 0) {
                    currentSkill = new Skill(skillFiles[skillIds[skillListMenu.getSelectedIndex()]]);
                    skillListMenu.title = currentSkill.description;
                }
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                Menu.current = gameMenu;
                screenState = 16;
                return;
            // The title follows the selected bag item's effect. Fire on an item that is already
            // worn shows a short popup and stays on the list; otherwise the swap confirmation
            // opens.
            case 30:
                equipmentMenu.handleKey(keyCode);
                if (equipmentMenu.getSelectedIndex() >= 0) {
                    equipmentMenu.title = equipmentDescriptions[equipBag[equipmentMenu.getSelectedIndex()]];
                }
                if (keyCode != -7 && keyCode != 21) {
                    if (isFireKey(keyCode) && equipmentMenu.getSelectedIndex() >= 0) {
                        int choice;
                        if ((choice = equipmentMenu.getSelectedIndex()) >= 0) {
                            // equippedWeaponIndex and equippedArmorIndex are bag positions, so
                            // they compare directly with the row.
                            if (choice == equippedWeaponIndex || choice == equippedArmorIndex) {
                                showListMenu("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff01", 500, (byte) 0);
                                Menu.current = equipmentMenu;
                                break;
                            }
                            confirmMenu.title = "\u66f4\u6362\u88c5\u5907";
                            confirmMenu.reset();
                            Menu.current = confirmMenu;
                            screenState = 23;
                        }
                        return;
                    }
                    break;
                }
                Menu.current = gameMenu;
                screenState = 16;
                return;
            case 32:
                battleSkillMenu.handleKey(keyCode);
                if (battleSkillMenu.getSelectedIndex() >= 0) {
                    currentSkill = new Skill(skillFiles[skillIds[battleSkillMenu.getSelectedIndex()]]);
                    battleSkillMenu.title = currentSkill.description;
                }
                if (keyCode != -7 && keyCode != 21) {
                    if (isFireKey(keyCode) && battleSkillMenu.getSelectedIndex() >= 0) {
                        skillPurchaseReturnState = 19;
                        selectedSkillId = skillIds[battleSkillMenu.getSelectedIndex()];
                        currentSkill = new Skill(skillFiles[selectedSkillId]);
                        // While skills are locked, the purchase prompt opens on screen 41.
                        // skillPurchaseReturnState 19 brings the end of the purchase message back
                        // to this list.
                        if (skillsUnlocked == 0) {
                            // skills are locked: offer to unlock them by SMS
                            String[] lines = wrapText("\u5f00\u542f\u6240\u6709\u6280\u80fd,\u72b9\u5982\u795e\u5175\u5929\u52a9!\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1(2\u5143/\u6761\u4e0d\u542b\u901a\u8baf\u8d39)\u793a\u4f8b\u5ba2\u670d:000-00000000",
                                    iApp.screenWidth - 35);
                            buySkillsPrompt = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
                            confirmMenu.title = "\u8d2d\u4e70\u6280\u80fd\u79d8\u7c4d";
                            confirmMenu.reset();
                            Menu.current = confirmMenu;
                            screenState = 41;
                            return;
                        }
                        // Too little MP: a popup, and back to the battle menu without using a
                        // turn.
                        if (player.mp < currentSkill.manaCost) {
                            showListMenu("\u6cd5\u529b\u4e0d\u8db3\uff01", 400, (byte) 1);
                            skillPurchaseReturnState = -1;
                            showCommandWheel = true;
                            Menu.current = battleMenu;
                            screenState = 19;
                            return;
                        }
                        skillPurchaseReturnState = -1;
                        Menu.current = battleMenu;
                        screenState = 19;
                        System.gc();
                        // Mode 1 rolls no player attack, so attackValue comes out 0 or a random 0
                        // to 19, and the monster's reply is rolled now.
                        rollBattleStats(1);
                        player.mp -= currentSkill.manaCost;
                        skillPower = currentSkill.power;
                        skillEffectId = currentSkill.effectId;
                        enterPhase(58);
                        return;
                    }
                    break;
                }
                Menu.current = battleMenu;
                showCommandWheel = true;
                screenState = 19;
                return;
            // Back from the equipment shop returns to map walking.
            case 33:
                equipShopMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                screenState = 11;
                return;
            case 34:
                buyEquipMenu.handleKey(keyCode);
                // Buy rows map directly to equipment ids, whereas the owned-equipment list goes
                // through equipBag.
                buyEquipMenu.title = equipmentDescriptions[buyEquipMenu.getSelectedIndex()];
                if (keyCode == -7 || keyCode == 21) {
                    Menu.current = equipShopMenu;
                    screenState = 33;
                    buyEquipMenu = null;
                }
                // Cancel codes are not fire codes, so this branch never runs after buyEquipMenu
                // was set to null above.
                if (isFireKey(keyCode)) {
                    purchaseReturnState = 34;
                    int choice = buyEquipMenu.getSelectedIndex();
                    if (player.money < equipPrices[choice]) {
                        // not enough money: offer to buy more by SMS
                        String[] lines = wrapText("\u846b\u82a6\u7c7d\u4e0d\u8db3!\u83b7\u5f975000\u9897\u846b\u82a6\u7c7d,\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1(2\u5143/\u6761\u4e0d\u542b\u901a\u8baf\u8d39)\u793a\u4f8b\u5ba2\u670d:000-00000000",
                                iApp.screenWidth - 35);
                        buyCoinsPrompt = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
                        confirmMenu.title = "\u8d2d\u4e705000\u846b\u82a6\u7c7d";
                        confirmMenu.reset();
                        Menu.current = confirmMenu;
                        screenState = 23;
                        break;
                    }
                    confirmMenu.title = "\u8d2d\u4e70\u88c5\u5907";
                    confirmMenu.reset();
                    Menu.current = confirmMenu;
                    screenState = 23;
                    return;
                }
                break;
            // Back returns to the equipment shop. Fire opens the sell confirmation only while the
            // bag holds something.
            case 35:
                sellEquipMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == 21) {
                    screenState = 33;
                    sellEquipMenu = null;
                    Menu.current = equipShopMenu;
                }
                if (isFireKey(keyCode) && equipCount > 0) {
                    confirmMenu.title = "\u5356\u51fa\u88c5\u5907";
                    confirmMenu.reset();
                    Menu.current = confirmMenu;
                    screenState = 23;
                    return;
                }
                break;
            case 38:
                // resume from pause
                if (keyCode == -7) {
                    try {
                        if (soundOn == 1) {
                            (musicPlayer = new MusicPlayer("/bjsound.mid", "audio/midi")).player.start();
                        }
                    } catch (Exception ex) {}
                    rightPressed = false;
                    leftPressed = false;
                    downPressed = false;
                    upPressed = false;
                    firePressed = false;
                    // Resetting hideCount lets the next hide record the screen again.
                    hideCount = 0;
                    screenState = pausedState;
                    return;
                }
                break;
            // The title shows the selected option's description, and -7 closes the menu.
            case 39:
                buyBookMenu.handleKey(keyCode);
                buyBookMenu.title = optionDescriptions[buyBookMenu.getSelectedIndex()];
                if (keyCode == -7) {
                    screenState = 11;
                    return;
                }
                break;
            // Up and down move between whole entries, not wrapped lines. Example with 8 rows and
            // entries of 2, 3 and 4 lines: down twice gives offsets 2 and then 5, and since 5 + 4
            // = 9 reaches past 8, detailTop becomes 1.
            case 40:
                if (keyCode == -1) {
                    if (detailMenu.getSelectedIndex() - 1 >= 0) {
                        detailOffset -= detailLines[detailMenu.getSelectedIndex() - 1].length;
                        detailMenu.selected--;
                    }
                    if (detailTop > detailOffset) {
                        detailTop = detailOffset;
                    }
                }
                if (keyCode == -2 && detailMenu.getSelectedIndex() + 1 < detailMenu.items.length) {
                    detailOffset += detailLines[detailMenu.getSelectedIndex()].length;
                    detailMenu.selected++;
                    if (detailTop + detailMenu.rows <= detailOffset + detailLines[detailMenu.getSelectedIndex()].length) {
                        detailTop = detailOffset + detailLines[detailMenu.getSelectedIndex()].length - detailMenu.rows;
                    }
                }
                if (keyCode == -7) {
                    detailMenu = null;
                    Menu.current = gameMenu;
                    System.gc();
                    screenState = detailReturnState;
                }
                repaint();
                return;
            case 99:
                // SMS purchase prompt
                if (keyCode == -6) {
                    // running false stops hideNotify from pausing while the message is being sent.
                    running = false;
                    // A result of 0 is handled as sent, and the activation is recorded.
                    if (smsSender.send((byte) 11) == 0) {
                        purchaseStatus = 2;
                        SaveStore store;
                        (store = new SaveStore()).open("abcd");
                        // The record is written only once, and its content is never read; the
                        // constructor checks only the count.
                        if (store.count() <= 0) {
                            byte[] record;
                            (record = new byte[1])[0] = 3;
                            store.write(record);
                        }
                        store.close();
                        // showMessage switches to screen 14, and when it ends run acts on
                        // purchaseStatus: 2 starts a new game, 1 returns to the title.
                        showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002",
                                1500);
                    } else {
                        purchaseStatus = 1;
                        showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                    }
                } else if (keyCode == -7) {
                    screenState = SCREEN_TITLE;
                }
                repaint();
                break;
            case SCREEN_TITLE:
                // title screen
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Keys are ignored until the intro animation has left state 0.
                        if (titleAnimation.getState() != 0) {
                            switch (titleSelection) {
                                case 0:
                                    // An activated game starts at once; otherwise the activation
                                    // screen 99 comes first.
                                    if (purchaseStatus == 3) {
                                        hasSave = false;
                                        initGame();
                                        break keys;
                                    }
                                    screenState = 99;
                                    break keys;
                                case 1:
                                    // Continue loads the save only if S1 holds a record; otherwise
                                    // initGame starts a new game.
                                    if (purchaseStatus == 3) {
                                        SaveStore store;
                                        (store = new SaveStore()).open("S1");
                                        if (store.count() <= 0) {
                                            hasSave = false;
                                        } else {
                                            hasSave = true;
                                        }
                                        store.close();
                                        initGame();
                                        break keys;
                                    }
                                    screenState = 99;
                                    break keys;
                                case 2:
                                    screenState = SCREEN_SOUND;
                                    break keys;
                                // The help text is wrapped narrower than the menu because paint
                                // shifts the help screen 30 pixels right.
                                case 3:
                                    {
                                        String[] lines = wrapText(helpTexts[0], iApp.screenWidth - 80);
                                        helpMenu = new Menu(null, lines, 5, 5, 8, 1, iApp.screenWidth - 18);
                                        helpMenu.active = false;
                                        helpMenu.showCursor = false;
                                        helpMenu.scrollText = true;
                                        screenState = SCREEN_HELP;
                                        repaint();
                                        serviceRepaints();
                                        break keys;
                                    }
                                case 4:
                                    if (musicPlayer != null) {
                                        musicPlayer.close();
                                    }
                                    // Exit closes the music and ends the MIDlet through iApp.
                                    iApp.instance.destroyApp(true);
                                    iApp.instance.notifyDestroyed();
                                    iApp.instance = null;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case -4:
                    case -2:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        if (titleAnimation.getState() != 0) {
                            // Down and right step forward through options 0 to 4, wrapping, and
                            // set the option animation to match.
                            if (titleSelection < 4) {
                                titleSelection++;
                            } else {
                                titleSelection = 0;
                            }
                            if (titleOptions != null && titleSelection < 5) {
                                titleOptions.setState(titleSelection);
                                break keys;
                            }
                        }
                        break;
                    case -3:
                    case -1:
                    case KEY_NUM2:
                    case KEY_NUM4:
                        if (titleAnimation.getState() != 0) {
                            if (titleSelection > 0) {
                                titleSelection--;
                            } else {
                                titleSelection = 4;
                            }
                            if (titleOptions != null && titleSelection > -1) {
                                titleOptions.setState(titleSelection);
                                break keys;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case SCREEN_HELP:
                helpMenu.handleKey(keyCode);
                if (isFireKey(keyCode) || keyCode == -7) {
                    screenState = SCREEN_TITLE;
                }
                repaint();
                return;
            case SCREEN_SOUND:
                // sound on/off question
                if (keyCode == -6) {
                    // -6 turns sound on and -7 turns it off; both return to the title.
                    setSoundEnabled(true);
                    screenState = SCREEN_TITLE;
                }
                if (keyCode == -7) {
                    setSoundEnabled(false);
                    screenState = SCREEN_TITLE;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any release clears every direction flag, so releasing one of two held keys stops movement
     * altogether.
     */
    public final void keyReleased(int keyCode) {
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
    }

    // Builds the list of learned skills; mode 0 is the field menu, others the battle menu.
    private Menu createSkillMenu(int mode) {
        String[] names = new String[this.skillCount];
        String[] firstDescription = new String[1];
        for (int n = 0; n < this.skillCount; n++) {
            // Each skill file is loaded to read its name, so currentSkill is left holding the last
            // learned skill.
            currentSkill = new Skill(skillFiles[skillIds[n]]);
            names[n] = currentSkill.name;
            if (n == 0) {
                firstDescription[0] = currentSkill.description;
            }
        }
        byte rows;
        // The field list shows at most 5 rows; the battle list below is always given 5.
        if ((rows = this.skillCount) > 5) {
            rows = 5;
        }
        Menu menu;
        if (mode == 0) {
            String title = "\u6ca1\u6709\u4efb\u4f55\u6b66\u672f";
            if (this.skillCount > 0) {
                title = firstDescription[0];
            }
            menu = new Menu(title, names, 5, 40, rows, 1, iApp.screenWidth - 18);
        } else {
            String title = "\u6ca1\u6709\u4efb\u4f55\u6b66\u672f";
            if (this.skillCount > 0) {
                title = firstDescription[0];
            }
            menu = new Menu(title, names, 5, 50, 5, 1, iApp.screenWidth - 18);
        }
        return menu;
    }

    /**
     * Lists owned equipment in bag order, so a row index is a bag position. The title shows the
     * first item's effect, or a placeholder when the bag is empty.
     */
    private Menu buildEquipMenu()
    {
        String[] data = new String[equipCount];
        for (int a = 0; a < equipCount; a++)
        {
            data[a] = equipNames[equipBag[a]];
        }
        String title = "没有任何装备";
        if (equipCount > 0)
        {
            title = equipmentDescriptions[equipBag[0]];
        }
        return new Menu(title, data, 5, 40, 5, 1, iApp.screenWidth - 20);
    }

    /**
     * State 1 lists the first shopCount catalogue entries at full price for buying. State 2 lists
     * owned equipment at a quarter of its price for selling. Callers overwrite the title after
     * building.
     */
    private Menu buildSellMenu(int state)
    {
        String[] data = null;
        if (state == 1)
        {
            data = new String[shopCount];
            for (int a = 0; a < shopCount; a++)
            {
                data[a] = equipNames[a] + " - " + equipPrices[a] + "颗";
            }
        }
        else
        {
            data = new String[equipCount];
            for (int a = 0; a < equipCount; a++)
            {
                // Example: a bagged item priced 2000 is offered for 500.
                data[a] = equipNames[equipBag[a]] + " - " + equipPrices[equipBag[a]] / 4 + "颗";
            }
        }
        String title = null;
        if (state == 1)
        {
            if (equipCount > 0)
            {
                title = equipmentDescriptions[equipBag[0]];
            }
            else
            {
                title = "没有可出售装备";
            }
        }
        if (state == 2)
        {
            title = "卖出装备";
        }
        return new Menu(title, data, 5, 40, 5, 1, iApp.screenWidth - 18);
    }

    /**
     * Lists carried items by name, taking the part of herbDescriptions before the '-'. State 1
     * adds the sale price, a quarter of the buy price; state 2 builds the untitled battle list at
     * y 50; other states title the list with the first item's effect.
     */
    private Menu buildInventoryMenu(int state)
    {
        String[] data = new String[inventory.size()];
        for (int a = 0; a < data.length; a++)
        {
            int id = itemIdAt(a);
            // Example: a description of the form "name-30 coins" gives the name.
            data[a] = splitField(herbDescriptions[id], 1, "-").trim();
            if (state == 1)
                data[a] = data[a] + " - " + (itemPrices[id] / 4) + "颗";
        }
        String title = "没有任何物品";
        if (data.length > 0)
        {
            if (state != 2)
                title = itemDescriptions[itemIdAt(0)];
        }
        if (state == 2)
            return new Menu(null, data, 5, 50, 5, 1, iApp.screenWidth - 18);
        return new Menu(title, data, 5, 40, 5, 1, iApp.screenWidth - 18);
    }

    /**
     * Frees the battle menus, the current skill and the battle images after a fight so the map has
     * the memory. It runs on a successful retreat, at the end of every battle and at the start of
     * 'D'.
     */
    private void releaseImages()
    {
        System.gc();
        battleBackground = null;
        statusPanelImage = null;
        battleBackground = null;
        battleMenu = null;
        battleSkillMenu = null;
        itemMenu = null;
        battleShopMenu = null;
        currentSkill = null;
        commandCenter2 = null;
        commandCenter4 = null;
        commandCenter0 = null;
        commandCenter1 = null;
        commandCenter3 = null;
        commandHighlight2 = null;
        commandHighlight4 = null;
        commandHighlight0 = null;
        commandHighlight1 = null;
        commandHighlight3 = null;
        hpBarImage = null;
        mpBarImage = null;
        enemyBarImage = null;
        enemyPanelImage = null;
        System.gc();
    }

    /**
     * Leaves a battle for the map. A defeated player comes back with a tenth of max HP and half
     * the money, for example 500 max HP and 301 coins become 50 HP and 150 coins. The opponent, if
     * still active, is refreshed and turned to match the player's last facing.
     */
    private void refreshStatus()
    {
        if (player.hp <= 0)
        {
            player.hp = player.maxHp / 10;
            player.money = player.money / 2;
            if (player.money < 0)
            {
                player.money = 0;
            }
        }
        // findObjectById must find the opponent here; the call does not allow for null.
        if (findObjectById(activeSlot).active)
        {
            findObjectById(activeSlot).refresh();
            if (findObjectById(activeSlot).lastFacing == player.lastFacing)
            {
                findObjectById(activeSlot).keepFacing(player.lastFacing);
            }
            else
            {
                findObjectById(activeSlot).turnTo(player.lastFacing);
            }
        }
        uiMode = 5;
        screenState = 11;
    }

    // Handles a selection made in one of the game's menus.
    public final void handleMenuAction(Object sender, int id)
    {
        // Option 0 sells coins, 1 five levels (refused at level 99) and 2 double rewards (refused
        // once active). Each opens the shared confirmation titled for a premium purchase.
        if (sender == buyBookMenu)
        {
            switch (buyBookMenu.getSelectedIndex())
            {
                case 0:
                    confirmMenu.title = "购买秘籍";
                    confirmMenu.reset();
                    Menu.current = confirmMenu;
                    screenState = 23;
                    break;
                case 1:
                    if (player.level >= 99)
                    {
                        showMessage("您的等级已经达到上限", 1500);
                    }
                    else
                    {
                        confirmMenu.title = "购买秘籍";
                        confirmMenu.reset();
                        Menu.current = confirmMenu;
                        screenState = 23;
                    }
                    break;
                case 2:
                    // expMultiplier 2 marks the bonus as already active, so it is not sold twice.
                    if (expMultiplier == 2)
                    {
                        showMessage("您已经开启了双倍经验+葫芦籽", 1500);
                    }
                    else
                    {
                        confirmMenu.title = "购买秘籍";
                        confirmMenu.reset();
                        Menu.current = confirmMenu;
                        screenState = 23;
                    }
                    break;
            }
            return;
        }
        else
        {
            if (sender == gameMenu)
            {
                switch (id)
                {
                    case 4:
                        skillListMenu = createSkillMenu(0);
                        skillListMenu.reset();
                        Menu.current = skillListMenu;
                        screenState = 28;
                        break;

                    case 2:
                        itemMenu = buildInventoryMenu(0);
                        Menu.current = itemMenu;
                        // returnState records where the item list was opened from, so the use-item
                        // confirmation returns to the right screen (24 here, 25 from battle).
                        returnState = 24;
                        screenState = 24;
                        break;

                    // Copies the labels so the live values can be appended without changing
                    // statLabels.
                    case 1:
                        String[] stats = new String[statLabels.length];
                        for (int c = 0; c < statLabels.length; c++)
                        {
                            stats[c] = statLabels[c];
                        }
                        statusMenu = new Menu(null, stats, 5, 40, 7, 1, iApp.screenWidth - 18);
                        statusMenu.showCursor = false;
                        statusMenu.items[0] = statLabels[0] + player.name + " (" + player.level + "" + "级" + ")";
                        statusMenu.items[1] = statLabels[1] + player.money;
                        statusMenu.items[2] = statLabels[2] + player.hp + "/" + player.maxHp;
                        statusMenu.items[3] = statLabels[3] + player.mp + "/" + player.maxMp;
                        String weapon = "空";
                        // Worn items are bag positions, so the name is looked up through equipBag.
                        if (equippedWeaponIndex != -1)
                        {
                            weapon = equipNames[equipBag[equippedWeaponIndex]];
                        }
                        statusMenu.items[4] = statLabels[4] + weapon;
                        String armourStr = "空";
                        if (equippedArmorIndex != -1)
                        {
                            armourStr = equipNames[equipBag[equippedArmorIndex]];
                        }
                        statusMenu.items[5] = statLabels[5] + armourStr;
                        statusMenu.items[6] = statLabels[6] + player.attack + "/" + player.defense;
                        Menu.current = statusMenu;
                        screenState = 17;
                        break;

                    // Collects the non-empty quest lines and wraps each for the quest view on
                    // screen 40, which returns to the current screen.
                    case 0:
                        if (questLog != null)
                        {
                            int len = 0;
                            for (int c = 0; c < questLog.length; c++)
                            {
                                if (questLog[c].compareTo("") != 0)
                                {
                                    len++;
                                }
                            }
                            lines = new String[len];
                            int d = 0;
                            for (int c = 0; c < questLog.length; c++)
                            {
                                if (questLog[c].compareTo("") != 0)
                                {
                                    lines[d] = questLog[c];
                                    d++;
                                }
                            }
                            detailReturnState = screenState;
                            int pageH = 0;
                            int totalLines = 0;
                            detailTop = 0;
                            detailOffset = 0;
                            detailLines = new String[lines.length][];
                            Vector v = new Vector();
                            for (int c = 0; c < lines.length; c++)
                            {
                                // Wraps each line to the screen width minus 35 pixels.
                                // listItems is the flattened list of all wrapped pieces, in
                                // order.
                                detailLines[c] = wrapText(lines[c], iApp.screenWidth - 35);
                                totalLines += detailLines[c].length;
                                for (int e = 0; e < detailLines[c].length; e++)
                                {
                                    v.addElement(detailLines[c][e]);
                                }
                            }
                            listItems = new String[v.size()];
                            for (int c = 0; c < listItems.length; c++)
                            {
                                listItems[c] = (String) v.elementAt(c);
                            }
                            // At most eight lines are shown at once
                            if (totalLines > 8)
                            {
                                // Pages longer than eight wrapped lines scroll with detailTop.
                                pageH = 8;
                            }
                            else
                            {
                                pageH = totalLines;
                            }
                            // The menu's items are the unwrapped entries, so its selection counts
                            // entries; paint draws the wrapped listItems.
                            detailMenu = new Menu(null, lines, 5, 0, pageH, 1, iApp.screenWidth - 18);
                            Menu.current = detailMenu;
                            screenState = 40;
                        }
                        break;

                    // Copies the labels so updateSoundLabel can change row 2 of the copy.
                    case 5:
                        String[] items = new String[systemMenuLabels.length];
                        for (int c = 0; c < systemMenuLabels.length; c++)
                        {
                            items[c] = systemMenuLabels[c];
                        }
                        optionMenu = new Menu(
                                null,
                                items,
                                45,
                                50,
                                4,
                                1,
                                iApp.screenWidth - 90);
                        optionMenu.columns = 1;
                        updateSoundLabel();
                        optionMenu.open();
                        optionMenu.show();
                        screenState = 18;
                        break;

                    case 3:
                        this.equipmentMenu = buildEquipMenu();
                        this.equipmentMenu.reset();
                        Menu.current = this.equipmentMenu;
                        screenState = 30;
                        break;
                }
                return;
            }
            else
            {
                if (sender == optionMenu)
                {
                    // Ids follow systemMenuLabels: 0 save, 1 load, 2 sound toggle, 3 restart.
                    switch (id)
                    {
                        case 2:
                            if (soundOn == 1)
                            {
                                soundOn = 0;
                                if (musicPlayer != null)
                                {
                                    musicPlayer.stop();
                                }
                            }
                            else
                            {
                                soundOn = 1;
                                if (musicPlayer == null)
                                {
                                    musicPlayer = new MusicPlayer("/bjsound.mid", "audio/midi");
                                }
                                try
                                {
                                    musicPlayer.player.start();
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            updateSoundLabel();
                            break;

                        // Restarts through exitOrReset(0), which frees the map and calls initGame;
                        // the title screen is not shown again.
                        case 3:
                            titleText = null;
                            menuSelection = 0;
                            titleSelection = 0;
                            exitOrReset(0);
                            break;

                        // Load restarts the game through initGame, restoring S1 only when it holds
                        // a record.
                        case 1:
                            SaveStore loader = new SaveStore();
                            loader.open("S1");
                            if (loader.count() <= 0)
                            {
                                this.hasSave = false;
                            }
                            else
                            {
                                this.hasSave = true;
                            }
                            loader.close();
                            initGame();
                            repaint();
                            serviceRepaints();
                            break;

                        case 0:
                            saveGame();
                            break;
                    }
                    return;
                }
                else
                {
                    if (sender == battleMenu)
                    {
                        // Every battle choice hides the command wheel; the sub-screens and phases
                        // show it again when they finish.
                        showCommandWheel = false;
                        switch (id)
                        {
                            case 4:
                                Menu.current = this.battleSkillMenu;
                                this.battleSkillMenu.open();
                                screenState = 32;
                                break;

                            case 3:
                                // Mode 1 rolls the monster's reply in advance, without a player
                                // attack.
                                rollBattleStats(1);
                                if (screenState == 19)
                                {
                                    this.itemMenu = buildInventoryMenu(2);
                                    if (inventory.size() > 0)
                                    {
                                        this.itemMenu.title = itemDescriptions[itemIdAt(0)];
                                    }
                                    else
                                    {
                                        this.itemMenu.title = "没有任何物品";
                                    }
                                }
                                else
                                {
                                    this.itemMenu = buildInventoryMenu(0);
                                }
                                Menu.current = this.itemMenu;
                                this.itemMenu.open();
                                // Marks the item list as opened from battle, so backing out and
                                // use-item confirmations return to the battle screens.
                                this.returnState = 19;
                                screenState = 25;
                                break;

                            case 2:
                                // The battle shop lists the whole item catalogue, so a row index
                                // is an item id. itemDescriptions, herbDescriptions and itemPrices are
                                // parallel arrays by item id.
                                this.battleShopMenu = new Menu(null, herbDescriptions, 5, 50, 5, 1, iApp.screenWidth - 18);
                                this.battleShopMenu.title = itemDescriptions[this.battleShopMenu.getSelectedIndex()];
                                this.battleShopMenu.open();
                                Menu.current = this.battleShopMenu;
                                screenState = 27;
                                break;

                            case 1:
                                // Retreat succeeds about half of the time
                                if (this.random.nextInt() % 2 == 0
                                        && findObjectById(activeSlot).canEscape)
                                {
                                    // A successful retreat ends the battle with no reward and
                                    // leaves the monster on the map.
                                    releaseImages();
                                    refreshStatus();
                                    showCommandWheel = true;
                                }
                                else
                                {
                                    // A failed retreat gives the monster a free turn: phase 54
                                    // chains into the monster's attack in 55.
                                    showListMenu("撤退失败！", 300, (byte) 0);
                                    rollBattleStats(0);
                                    enterPhase(54);
                                }
                                break;

                            // Rolls both sides' values and starts the exchange: 52 shows the
                            // player's swing, and exitPhase chains on to the damage and the
                            // monster's reply.
                            case 0:
                                rollBattleStats(0);
                                enterPhase(52);
                                Menu.current = battleMenu;
                                screenState = 19;
                                break;
                        }
                        return;

                    }
                    else
                    {
                        if (sender == battleShopMenu)
                        {
                            // A purchase started in battle returns to the battle shop, whether it
                            // is confirmed or cancelled for lack of money.
                            purchaseReturnState = 27;
                            int index = this.battleShopMenu.getSelectedIndex();
                            int price = itemPrices[index];
                            if (player.money - price >= 0)
                            {
                                confirmMenu.title = "战斗购买物品";
                                confirmMenu.reset();
                                Menu.current = confirmMenu;
                                screenState = 41;
                            }
                            else
                            {
                                String[] items = wrapText(
                                        "葫芦籽不足!获得5000颗葫芦籽,只需发送1条短信(2元/条不含通讯费)示例客服:000-00000000", iApp.screenWidth - 35);
                                buyCoinsPrompt = new Menu(null, items, 5, iApp.screenHeight - 170, items.length, 1, iApp.screenWidth - 18);
                                confirmMenu.title = "购买5000葫芦籽";
                                confirmMenu.reset();
                                Menu.current = confirmMenu;
                                screenState = 41;
                            }
                        }
                        else
                        {
                            if (sender == shopMenu)
                            {
                                switch (id)
                                {
                                    case 0:
                                        buyItemMenu.reset();
                                        buyItemMenu.title = itemDescriptions[0];
                                        Menu.current = buyItemMenu;
                                        screenState = 21;
                                        break;

                                    case 1:
                                        sellItemMenu = buildInventoryMenu(1);
                                        Menu.owner = this;
                                        sellItemMenu.title = "卖出物品";
                                        Menu.current = sellItemMenu;
                                        screenState = 22;
                                        break;
                                }
                                return;
                            }
                            else if (sender == equipShopMenu)
                            {
                                switch (id)
                                {
                                    case 0:
                                        buyEquipMenu = buildSellMenu(1);
                                        buyEquipMenu.title = equipmentDescriptions[0];
                                        Menu.current = buyEquipMenu;
                                        buyEquipMenu.open();
                                        screenState = 34;
                                        break;

                                    case 1:
                                        sellEquipMenu = buildSellMenu(2);
                                        Menu.owner = this;
                                        sellEquipMenu.title = "卖出装备";
                                        Menu.current = sellEquipMenu;
                                        screenState = 35;
                                        break;
                                }
                                return;
                            }
                            else
                            {
                                // The title picks the action and id 0 means yes. The titles are
                                // compared in turn, so each title string must be unique.
                                if (sender == confirmMenu)
                                {
                                    Entry entry;
                                    if (confirmMenu.title.compareTo("购买秘籍") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            // Every paid purchase stops the running flag before
                                            // the message file matching the choice is handed to
                                            // loadScript.
                                            running = false;
                                            // Yes loads /smsN.s from coPack, N being buyBookMenu's
                                            // index plus 1. running is stopped first so hideNotify
                                            // does not pause during the purchase.
                                            ResourcePack cp = coPack;
                                            int no = buyBookMenu.getSelectedIndex();
                                            loadScript(cp, "/sms" + (no + 1) + ".s");
                                        }
                                        else
                                        {
                                            Menu.current = buyBookMenu;
                                            screenState = 39;
                                        }
                                    }
                                    else if (confirmMenu.title.compareTo("购买宝箱秘籍") == 0)
                                    {
                                        // Declining sets the bx33 entry to 0, so paint stops
                                        // raising the treasure prompt.
                                        if (id == 0)
                                        {
                                            running = false;
                                            loadScript(coPack, "/sms4.s");
                                        }
                                        else
                                        {
                                            entry = (Entry) entries
                                                    .elementAt(findEntryIndex("bx33"));
                                            entry.value = 0;
                                            screenState = 11;
                                        }
                                    }
                                    else if (confirmMenu.title.compareTo("购买复活秘籍") == 0)
                                    {
                                        // Declining revival restarts the game.
                                        if (id == 0)
                                        {
                                            running = false;
                                            loadScript(coPack, "/sms99.s");
                                        }
                                        else
                                            exitOrReset(0);
                                    }
                                    else if (confirmMenu.title.compareTo("购买5000葫芦籽") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            running = false;
                                            loadScript(coPack, "/sms1.s");
                                        }
                                        else
                                        {
                                            // Declining the coins offer returns to whichever shop
                                            // opened it, as purchaseReturnState records.
                                            if (purchaseReturnState == 27)
                                            {
                                                purchaseReturnState = -1;
                                                Menu.current = battleShopMenu;
                                                screenState = 27;
                                            }
                                            else if (purchaseReturnState == 21)
                                            {
                                                purchaseReturnState = -1;
                                                Menu.current = buyItemMenu;
                                                screenState = 21;
                                            }
                                            else if (purchaseReturnState == 34)
                                            {
                                                purchaseReturnState = -1;
                                                Menu.current = buyEquipMenu;
                                                screenState = 34;
                                            }
                                        }
                                    }
                                    else if (confirmMenu.title.compareTo("购买技能秘籍") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            running = false;
                                            loadScript(coPack, "/sms5.s");
                                        }
                                        else
                                        {
                                            skillPurchaseReturnState = -1;
                                            Menu.current = battleSkillMenu;
                                            screenState = 32;
                                        }
                                    }
                                    else if (confirmMenu.title.compareTo("是否升级") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            running = false;
                                            loadScript(coPack, "/sms2.s");
                                        }
                                        else
                                        {
                                            screenState = 11;
                                            uiMode = UI_RUN_COMMANDS;
                                        }
                                    }
                                    // A new if rather than an else-if, so the buy titles are
                                    // tested even after an earlier title matched.
                                    if (confirmMenu.title.compareTo("购买物品") == 0)
                                    {
                                        if (id == 0)
                                            addItem(buyItemMenu.getSelectedIndex(), true);
                                        else
                                        {
                                            purchaseReturnState = -1;
                                            Menu.current = buyItemMenu;
                                            screenState = 21;
                                        }
                                    }
                                    else if (confirmMenu.title.compareTo("战斗购买物品") == 0)
                                    {
                                        // Yes buys at the battle shop's row, since its rows are
                                        // item ids. addItem charges because purchaseReturnState is
                                        // 27.
                                        if (id == 0)
                                            addItem(battleShopMenu.getSelectedIndex(), true);
                                        else
                                        {
                                            purchaseReturnState = -1;
                                            this.showCommandWheel = true;
                                            Menu.current = battleShopMenu;
                                            screenState = 27;
                                        }
                                    }
                                    // Yes buys the selected catalogue row. addEquipment charges
                                    // because purchaseReturnState is 34.
                                    if (confirmMenu.title.compareTo("购买装备") == 0)
                                    {
                                        if (id == 0)
                                            addEquipment((byte) buyEquipMenu.getSelectedIndex(), true);
                                        else
                                        {
                                            purchaseReturnState = -1;
                                            Menu.current = buyEquipMenu;
                                            screenState = 34;
                                        }
                                    }
                                    else if (confirmMenu.title.compareTo("卖出装备") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            byte equipIndex = equipBag[sellEquipMenu.getSelectedIndex()];
                                            int equip = sellEquipMenu.getSelectedIndex();
                                            // Worn items cannot be sold. Otherwise the player gets
                                            // a quarter of the price and the bag closes the gap.
                                            if (equip == equippedWeaponIndex || equip == equippedArmorIndex)
                                            {
                                                showListMenu("此装备正在使用中！", 500, (byte) 0);
                                            }
                                            else
                                            {
                                                player.money += equipPrices[equipIndex] / 4;
                                                // Shifts every later slot down, so the bag stays
                                                // packed and the first equipCount slots stay valid.
                                                for (int a = equip; a < equipBag.length - 1; a++)
                                                {
                                                    equipBag[a] = equipBag[a + 1];
                                                }
                                                equipCount--;
                                                // Worn positions above the sold slot move down with
                                                // their items. Example: selling slot 1 with the
                                                // weapon in slot 3 sets the weapon index to 2.
                                                if (equippedWeaponIndex > equip)
                                                {
                                                    equippedWeaponIndex--;
                                                }
                                                if (equippedArmorIndex > equip)
                                                {
                                                    equippedArmorIndex--;
                                                }
                                                sellEquipMenu.removeItem(equip);
                                            }
                                        }
                                        Menu.current = sellEquipMenu;
                                        screenState = 35;
                                        return;
                                    }
                                    else if (confirmMenu.title.compareTo("卖出物品") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            // Rows follow the inventory order, so the same index
                                            // removes the item from both the bag and the list.
                                            int a = sellItemMenu.getSelectedIndex();
                                            int itemId = itemIdAt(a);
                                            if (itemId >= 0)
                                            {
                                                inventory.removeElementAt(a);
                                                sellItemMenu.removeItem(a);
                                                player.money += itemPrices[itemId] / 4;
                                            }
                                        }
                                        screenState = 22;
                                        Menu.current = sellItemMenu;
                                        return;

                                    }
                                    else if (confirmMenu.title.compareTo("更换装备") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            // The previous item's bonus is removed before the new
                                            // one is added, so attack or defence carries one
                                            // item's bonus of each kind at a time.
                                            int equip = equipmentMenu.getSelectedIndex();
                                            // Items with an attack bonus are weapons, the others armour
                                            if (attackBonuses[equipBag[equip]] > 0)
                                            {
                                                if (equippedWeaponIndex >= 0)
                                                {
                                                    player.attack -= attackBonuses[equipBag[equippedWeaponIndex]];
                                                }
                                                player.attack += attackBonuses[equipBag[equip]];
                                                equippedWeaponIndex = equip;
                                            }
                                            else
                                            {
                                                if (equippedArmorIndex >= 0)
                                                {
                                                    player.defense -= armorBonus[equipBag[equippedArmorIndex]];
                                                }
                                                player.defense += armorBonus[equipBag[equip]];
                                                equippedArmorIndex = equip;
                                            }
                                        }
                                        screenState = 30;
                                        Menu.current = this.equipmentMenu;
                                        return;
                                    }
                                    else if (confirmMenu.title.compareTo("使用物品") == 0)
                                    {
                                        // Item ids 0 to 16 restore the amounts their
                                        // itemDescriptions name. Id 16 restores 9999 HP and 9999
                                        // MP, both capped at the maximums.
                                        int equip = 0;
                                        if (id == 0)
                                        {
                                            equip = itemMenu.getSelectedIndex();
                                            if (equip >= 0)
                                            {
                                                int itemId = itemIdAt(equip);
                                                switch (itemId)
                                                {
                                                    case 0:
                                                        healHp(200);
                                                        break;
                                                    case 1:
                                                        healMp(100);
                                                        break;
                                                    case 2:
                                                        healHp(300);
                                                        break;
                                                    case 3:
                                                        healMp(120);
                                                        break;
                                                    case 4:
                                                        healHp(500);
                                                        break;
                                                    case 5:
                                                        healMp(180);
                                                        break;
                                                    case 6:
                                                        healHp(700);
                                                        break;
                                                    case 7:
                                                        healMp(250);
                                                        break;
                                                    case 8:
                                                        healHp(1000);
                                                        break;
                                                    case 9:
                                                        healMp(400);
                                                        break;
                                                    case 10:
                                                        healHp(1500);
                                                        break;
                                                    case 11:
                                                        healMp(600);
                                                        break;
                                                    case 12:
                                                        healHp(2500);
                                                        break;
                                                    case 13:
                                                        healMp(1000);
                                                        break;
                                                    case 14:
                                                        healHp(3000);
                                                        break;
                                                    case 15:
                                                        healHp(4000);
                                                        break;
                                                    case 16:
                                                        healHp(9999);
                                                        healMp(9999);
                                                        break;
                                                }
                                                // The used item leaves the bag and the list
                                                // together, and the title moves to the new
                                                // selection.
                                                inventory.removeElementAt(equip);
                                                itemMenu.removeItem(equip);
                                                if (inventory.size() > 0)
                                                {
                                                    itemMenu.title = itemDescriptions[itemIdAt(itemMenu.getSelectedIndex())];
                                                }
                                                else
                                                {
                                                    itemMenu.title = "没有任何物品";
                                                }
                                            }
                                        }
                                        // Returns to the item list, on screen 25 inside a battle
                                        // and 24 from the game menu.
                                        if (returnState == 19)
                                        {
                                            Menu.current = itemMenu;
                                            screenState = 25;
                                        }
                                        else
                                        {
                                            Menu.current = itemMenu;
                                            screenState = 24;
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adds amount to HP and caps the result at maxHp. The 'V' command passes maxHp to refill.
     */
    private static void healHp(int amount)
    {
        player.hp = player.hp + amount;
        if (player.hp > player.maxHp)
        {
            player.hp = player.maxHp;
        }
    }

    /**
     * Adds amount to MP and caps the result at maxMp.
     */
    private static void healMp(int amount)
    {
        player.mp = player.mp + amount;
        if (player.mp > player.maxMp)
        {
            player.mp = player.maxMp;
        }
    }

    /**
     * Bonus of the worn weapon, looked up through its bag position. levelUp keeps it out of the
     * growth scaling.
     */
    private int getWeaponBonus()
    {
        if (equippedWeaponIndex >= 0)
            return attackBonuses[equipBag[equippedWeaponIndex]];
        return 0;
    }

    /**
     * Returns 0 when no armour is equipped; otherwise looks up the bonus through the armour's bag
     * position.
     */
    private int getArmorBonus() {
        if (equippedArmorIndex >= 0) {
            return armorBonus[equipBag[equippedArmorIndex]];
        }
        return 0;
    }

    // Rolls the damage dealt by both sides for the coming battle round
    private void rollBattleStats(int mode) {
        if (mode == 1) {
            this.playerAttackRoll = 0;
            // Mode 1 is used when the player acts without attacking, as with items, skills and
            // shopping: no attack, and the defence roll is 80 to 99% of defence instead of 40 to
            // 59%.
            this.playerDefenseRoll = player.defense * (80 + Math.abs(random.nextInt()) % 20) / 100;
        } else {
            // The attack roll is 80 to 119% of attack.
            this.playerAttackRoll = player.attack * (80 + Math.abs(random.nextInt()) % 40) / 100;
            this.playerDefenseRoll = player.defense * (40 + Math.abs(random.nextInt()) % 20) / 100;
        }
        // monsterAttackRoll holds 80-124% of the monster's attack and monsterDefenseRoll 40-59% of
        // its defense.
        this.monsterAttackRoll = findObjectById(this.activeSlot).attack * (80 + Math.abs(random.nextInt()) % 45) / 100;
        this.monsterDefenseRoll = findObjectById(this.activeSlot).defense * (40 + Math.abs(random.nextInt()) % 20) / 100;
        // Example: a player attack roll of 120 against a monster defence roll of 50 gives
        // attackValue 70.
        this.attackValue = this.playerAttackRoll - this.monsterDefenseRoll;
        this.damageToPlayer = this.monsterAttackRoll - this.playerDefenseRoll;
        // A negative result becomes a random 0 to 19, so a hit never heals the target.
        if (this.attackValue < 0) {
            this.attackValue = Math.abs(random.nextInt() % 20);
        }
        if (this.damageToPlayer < 0) {
            this.damageToPlayer = Math.abs(random.nextInt() % 20);
        }
    }

    /**
     * Starts a timed phase. It repaints first, records the phase for run and sets the flags paint
     * needs. actionTime restarts at 0 unless a skill is running.
     */
    private void enterPhase(int phase) {
        repaintNow();

        currentPhase = phase;
        // A running skill (skillActive) keeps actionTime running across the phases it chains
        // through.
        if (!skillActive) {
            actionTime = 0;
        }
        this.phaseActive = true;
        // Phase 50 is the camera jump from the '=' command, the only phase outside battle.
        if (phase == 50) {
            this.inputLocked = true;
        } else if (phase == 51) {
            battleMenu.active = false;
        } else if (phase == 52) {
            battleMenu.active = false;
            this.playerAttackShown = true;
        } else if (phase == 53) {
            this.monsterHitShown = true;
        } else if (phase == 54) {
            this.monsterHitShown = false;
            this.playerAttackShown = false;
            battleMenu.active = false;
            this.turnSwitchShown = true;
        } else if (phase == 55) {
            this.monsterAttackShown = true;
        } else if (phase == 56) {
            enterPhase(52);
        } else if (phase == 57) {
            battleMenu.active = false;
        } else if (phase == 58) {
            // The image must be loaded before phase 52 starts drawing the skill.
            skillFlashImage = coPack.getImage("/rf.i");
            // The skill flag is set before 52 starts, so actionTime carries on through the skill
            // animation.
            skillActive = true;
            enterPhase(52);
        }
    }

    /**
     * Repaints and waits until paint has run, so the frame on screen matches the state before the
     * next change.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Ends a phase and chains to the next: 52 to 53, the hit; 53 to 57 on a kill, otherwise 54; 54
     * to 55, the monster's attack; 55 back to the menu, or to 57 if the player falls; 57 settles
     * the battle.
     */
    private void exitPhase(int phase) {
        this.phaseActive = false;
        currentPhase = -1;
        if (!skillActive) {
            actionTime = 0;
        }

        switch (phase) {
            case 50:
                this.inputLocked = false;
                screenState = 11;
                uiMode = UI_RUN_COMMANDS;
                break;
            case 51:
                battleMenu.active = true;
                this.inputLocked = false;
                break;
            case 52:
                this.playerAttackShown = false;
                // While a skill runs, phase 53 is reached through the exit of phase 58 instead.
                if (!skillActive) {
                    enterPhase(53);
                    break;
                }
                break;
            case 53:
                this.monsterHitShown = false;
                // Effect 0 heals the player by attackValue, capped at maxHp, and leaves the
                // monster's hp unchanged; the kill check below still runs.
                if (this.skillEffectId == 0) {
                    // With effect 0, attackValue heals the player instead of hurting the monster.
                    player.hp += this.attackValue;
                    if (player.hp >= player.maxHp) {
                        player.hp = player.maxHp;
                    }
                } else {
                    findObjectById(this.activeSlot).hp -= this.attackValue;
                }
                // The fight ends as soon as the monster's HP reaches 0 or below.
                if (findObjectById(this.activeSlot).hp <= 0) {
                    enterPhase(57);
                    break;
                } else {
                    enterPhase(54);
                    break;
                }
            // The skill's effect and flash image are dropped before the monster's turn.
            case 54:
                this.skillEffectId = -1;
                skillFlashImage = null;
                System.gc();
                this.turnSwitchShown = false;
                enterPhase(55);
                break;
            case 55:
                // Each monster turn drains a tenth of its maxMp, floored at 0.
                findObjectById(this.activeSlot).mp -= findObjectById(this.activeSlot).maxMp / 10;
                if (findObjectById(this.activeSlot).mp < 0) {
                    findObjectById(this.activeSlot).mp = 0;
                }
                this.monsterAttackShown = false;
                battleMenu.active = true;
                // Damage from the monster is applied when its attack display ends.
                player.hp -= this.damageToPlayer;
                if (player.hp <= 0) {
                    player.hp = 0;
                    enterPhase(57);
                }
                // The player survived, so the wheel returns for the next choice.
                this.showCommandWheel = true;
                break;
            case 56:
                enterPhase(53);
                break;
            // Victory: experience is 80 to 119% of the monster's exp times expMultiplier. Money is
            // won on about half of victories. At most one level is gained per battle.
            case 57:
                int amount;
                releaseImages();
                System.gc();
                if (player.hp > 0) {
                    String content = "";
                    // Example: monster exp 50 with a roll of 100% and expMultiplier 2 adds 100
                    // experience.
                    amount = findObjectById(this.activeSlot).exp * (80 +
                            Math.abs(random.nextInt()) % 40) / 100;
                    player.exp = player.exp + amount * this.expMultiplier;
                    content = content + "经验增加：" + amount * this.expMultiplier;

                    if (Math.abs(random.nextInt()) % 2 == 1) {
                        amount = findObjectById(this.activeSlot).money;
                        addMoney(amount * this.seedMultiplier, false);
                        content = content + "\n得到葫芦籽：" + amount * this.seedMultiplier;
                    }

                    if (player.exp >= nextLevelExp()) {
                        // The threshold is subtracted before levelUp, so the leftover experience
                        // carries into the next level.
                        player.exp = player.exp - nextLevelExp();
                        levelUp();
                        content = "升级至：" + player.level + "\n" + content;
                    }

                    // The script given to 'D' takes precedence over the monster's own defeat
                    // script.
                    if (this.pendingScript != null) {
                        String script = this.pendingScript;
                        this.pendingScript = null;
                        loadScript(dataLoader, script);
                    } else if (findObjectById(this.activeSlot).hp <= 0) {
                        // A monster without a defeat script is simply removed from the map.
                        if (findObjectById(this.activeSlot).defeatScript != null) {
                            loadScript(dataLoader, findObjectById(this.activeSlot).defeatScript);
                        } else {
                            handleDefeat();
                        }
                    }

                    // The victory summary goes to the front of the newly loaded queue, so the
                    // message shows before the script's own commands.
                    commandCounter = 0;
                    // Inserted at the head so this battle summary is shown first, with
                    // commandCounter reset to 0.
                    commandQueue.insertElementAt("4" + content, 0);
                    screenState = 11;
                    uiMode = UI_RUN_COMMANDS;

                } else {
                    // The player lost: /end.s from coPack takes over.
                    loadScript(coPack, "/end.s");
                    screenState = 11;
                    uiMode = UI_RUN_COMMANDS;
                }
                break;
            case 58:
                skillActive = false;
                this.currentSkill = null;
                System.gc();
                enterPhase(53);
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Removes the actor in activeSlot and clears activeSlot.
     */
    private void handleDefeat() {
        removeObject(this.activeSlot);
    }

    private void handleKeyPress() {
        // Movement is handled only in uiMode 5. Only one direction is applied per call, in the
        // order down, up, right, left.
        if (uiMode != 5) {
            return;
        }

        if (this.downPressed) {
            updatePlayer(3);
        } else if (this.upPressed) {
            updatePlayer(1);
        } else if (this.rightPressed) {
            updatePlayer(2);
        } else if (this.leftPressed) {
            updatePlayer(4);
        }
    }


   /**
    * Draws the frame for screenState in layers: backgrounds, then the map and actors, menus and
    * battle scenes, front-end screens, popups, the map title, flash images and soft key labels. It
    * also changes state: screen 11 can open the revive and treasure prompts, and battle screens
    * advance skill animations.
    */
   public final void paint(Graphics graphics) {
      graphics.setFont(defaultFont);
      switch(screenState) {
         case 11:
            // A player left at 0 HP on the map is offered revival. The check runs every frame
            // because it lives in paint.
            if (player.hp <= 0) {
               String[] lines = wrapText("英勇献身获得死亡复活?只需发送1条短信(2元/条不含通讯费)星河客服000-00000000", iApp.screenWidth - 35);
               this.reviveMenu = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
               this.confirmMenu.title = "购买复活秘籍";
               this.confirmMenu.refresh();
               Menu.current = this.confirmMenu;
               screenState = 23;
            }

            // Shown while the bx33 entry is 1 and the treasure option has not been bought.
            // Declining sets the entry to 0.
            if (this.bonusUnlock == 0 && this.saveEntry.value == 1) {
               String[] lines = wrapText("获得天下宝物!只需发送1条短信(2元/条不含通讯费)星河客服:000-00000000", iApp.screenWidth - 35);
               this.treasureMenu = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
               this.confirmMenu.title = "购买宝箱秘籍";
               this.confirmMenu.refresh();
               Menu.current = this.confirmMenu;
               screenState = 23;
            }
            break;
         case 19:
         case 25:
         case 26:
         case 27:
         case 31:
         case 32:
         case 41:
            // Battle screens start from black with the battle background over it.
            graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            if (this.battleBackground != null) {
               graphics.drawImage(this.battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 20:
            graphics.setColor(0);
            // The clip width is loadTicks times the screen width, so 0 draws nothing and 1 covers
            // the screen. This clip stays in force into the map switch below. Its black fill runs
            // before the clip is reset, so that fill is limited to the wipe width too.
            graphics.setClip(0, 0, this.loadTicks * iApp.screenWidth, iApp.screenHeight);

            // Horizontal lines every 8 pixels, moved down by frameCount.
            for(int lineY = 0; lineY < iApp.screenHeight; lineY += 8) {
               graphics.drawLine(0, lineY + this.frameCount - 1, iApp.screenWidth, lineY + this.frameCount - 1);
            }
            break;
         // Pause screen. keyPressed returns from it on -7.
         case 38:
            graphics.setColor(0);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("游戏暂停中请按右软键返回", 10, 148, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("返回", 205, 290, Graphics.TOP | Graphics.LEFT);
            break;
         // Activation screen 99. Each line is centred on the 240-pixel width with measureText.
         case 99:
            graphics.setColor(0);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("经典正版游戏激活", (240 - measureText("经典正版游戏激活", defaultFont)) >> 1, 80, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("需连续发送2条短信", (240 - measureText("需连续发送2条短信", defaultFont)) >> 1, 100, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("2元/条,共计4元", (240 - measureText("2元/条,共计4元", defaultFont)) >> 1, 120, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("不含通信费", (240 - measureText("不含通信费", defaultFont)) >> 1, 140, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("本号码一次激活永久使用", (240 - measureText("本号码一次激活永久使用", defaultFont)) >> 1, 160, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("星河科技客服:000-00000000", (240 - measureText("星河科技客服:000-00000000", defaultFont)) >> 1, 180, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("发送", 5, 300, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("取消", 205, 300, Graphics.TOP | Graphics.LEFT);
            break;
         // Sound question before the title. -6 answers yes and -7 no.
         case SCREEN_SOUND:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(255, 255, 255);
            graphics.drawString("是否开启声音", (240 - measureText("是否开启声音", defaultFont)) >> 1, 150, 0);
            graphics.drawString("是", 5, 300, 0);
            graphics.drawString("否", 223, 300, 0);
            break;
         default:
            break;
      }

      // Screens that show the map under their own menus or dialogue.
      switch(screenState) {
         case 11:
         case 12:
         case 15:
         case 16:
         case 17:
         case 18:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 28:
         case 30:
         case 33:
         case 34:
         case 35:
         case 36:
         case 39:
         case 40:
         case 112:
            // The centring shift actually applied, undone after the map is drawn.
            int mapShift = 0;
            try {
               // Draws only once a map with a non-zero tile size is loaded.
               if (this.tileWidth != 0 && this.tileHeight != 0 && screenState != 13) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                  graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);

                  try {
                     // mapView renders the ground layer for the current view into its buffer,
                     // which is then drawn in one call.
                     this.mapView.render(this.groundLayer, this.viewX, this.viewY);
                     // Maps narrower than the screen are centred. A 10-tile map of 16-pixel tiles
                     // is shifted by (240 - 160) / 2 = 40.
                     if (mapCols * this.tileWidth < iApp.screenWidth) {
                        mapShift = (iApp.screenWidth - mapCols * this.tileWidth) / 2;
                        graphics.translate(mapShift, 0);
                     }

                     graphics.drawImage(this.mapView.buffer, this.mapView.x, this.mapView.y, 0);
                  } catch (Exception ignored) {
                  }

                  // The sort keys are each actor's bottom edge, worldY + height.
                  int[] bottoms = new int[actors.size()];
                  int[] order = new int[actors.size()];
                  if (screenState != 19 && screenState != 25 && screenState != 26 && screenState != 41) {
                     int index;
                     for(index = 0; index < bottoms.length; ++index) {
                        bottoms[index] = ((Actor)actors.elementAt(index)).worldY + ((Actor)actors.elementAt(index)).height;
                        order[index] = index;
                     }

                     // selection sort by bottom edge, so lower actors are drawn over higher ones
                     for(index = 0; index < actors.size() - 1; ++index) {
                        int minBottom = bottoms[index];
                        int minOrder = order[index];
                        int minIndex = index;

                        for(int other = index + 1; other < actors.size(); ++other) {
                           if (bottoms[other] < minBottom) {
                              minBottom = bottoms[other];
                              minOrder = order[other];
                              minIndex = other;
                           }
                        }

                        bottoms[minIndex] = bottoms[index];
                        bottoms[index] = minBottom;
                        order[minIndex] = order[index];
                        order[index] = minOrder;
                     }

                     // The actor named "sp" is drawn before all others so it lies underneath them,
                     // and it skips the on-screen test.
                     Actor spawnPoint = null;

                     for(index = 0; index < actors.size(); ++index) {
                        if ("sp".compareTo(((Actor)actors.elementAt(index)).name) == 0) {
                           spawnPoint = (Actor)actors.elementAt(index);
                           break;
                        }
                     }

                     if (spawnPoint != null) {
                        spawnPoint.drawInView(graphics, this.viewX, this.viewY);
                     }

                     for(index = 0; index < order.length; ++index) {
                        Actor actor = (Actor)actors.elementAt(order[index]);
                        if (this.isOnScreen(actor) && actor.name.compareTo("sp") != 0) {
                           actor.drawInView(graphics, this.viewX, this.viewY);
                        }
                     }
                  }

                  // overlay tiles, 18 columns per visible row
                  int column = -this.viewX >> 4;

                  // Overlay tiles go over the actors, 21 rows from the first visible one. Example:
                  // viewY -40 starts at row 40 >> 4 = 2.
                  for(int row = -this.viewY >> 4; row < (-this.viewY >> 4) + 21; ++row) {
                     // Overlay value n draws sheet tile n - 1. With 8 tiles per row, value 10
                     // reads column 1 and row 1, source (16, 16), and it lands at column * 16 +
                     // viewX on screen.
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        // Screen positions step by 16 pixels. tileWidth and tileHeight only size the
                        // source region.
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     ++column;
                     if (row < mapRows && column < mapCols && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.tileWidth, this.tileHeight, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, Graphics.TOP | Graphics.LEFT);
                     }

                     // Back to the first visible column for the next row.
                     column = -this.viewX >> 4;
                  }
               }
            } catch (Exception ignored) {
            }

            // Undoes only the shift made above, none when the map was not drawn.
            graphics.translate(-mapShift, 0);

            // Quest view: a panel, a highlight behind the selected entry's wrapped lines (none for
            // the first entry), then up to rows lines of listItems from detailTop, 20 pixels
            // apart.
            if (this.detailMenu != null) {
               drawPanel(graphics, 5, 40, iApp.screenWidth - 10, 20 * this.detailMenu.rows + 18, true);
               if (this.detailMenu.getSelectedIndex() != 0) {
                  // The highlight starts at the selected entry's first line relative to the top.
                  // Example: offset 5 and top 1 gives y 45 + 80 = 125.
                  drawPanel(graphics, 11, 45 + 20 * (this.detailOffset - this.detailTop), iApp.screenWidth - 20, this.detailLines[this.detailMenu.getSelectedIndex()].length * 20, true);
               }

               for(int item = this.detailTop; item < this.detailTop + this.detailMenu.rows && item < this.listItems.length; ++item) {
                  graphics.setColor(228, 245, 160);
                  graphics.drawString(this.listItems[item], 13, 48 + 20 * (item - this.detailTop), Graphics.TOP | Graphics.LEFT);
               }
            }
            break;
         default:
            break;
      }

      switch(screenState) {
         case 16:
            this.gameMenu.paint(graphics);
            break;
         default:
            break;
      }

      switch(screenState) {
         case 20:
            this.shopMenu.paint(graphics);
            break;
         case 33:
            this.equipShopMenu.paint(graphics);
            break;
         case 39:
            this.buyBookMenu.paint(graphics);
            // The panel explains the selected premium option; the text is rewrapped on every
            // frame.
            switch(this.buyBookMenu.getSelectedIndex()) {
               case 0:
                  this.promptText = "获得5000颗葫芦籽.只需发送1条短信(2元/条不含通讯费)星河客服:000-00000000";
                  break;
               case 1:
                  this.promptText = "连升5级,超值优惠.只需发送1条短信(2元/条不含通讯费)星河客服:000-00000000";
                  break;
               case 2:
                  this.promptText = "获得双倍经验葫芦籽!只需发送1条短信(2元/条不含通讯费)星河客服:000-00000000";
                  break;
               default:
                  break;
            }

            drawPanel(graphics, 0, 155, iApp.screenWidth, 110, true);
            graphics.setColor(228, 245, 160);
            this.promptLines = wrapText(this.promptText, iApp.screenWidth - 24);

            for(int line = 0; line < this.promptLines.length; ++line) {
               graphics.drawString(this.promptLines[line], 7, 163 + line * 23, 0);
            }
            break;
         default:
            break;
      }

      switch(screenState) {
         // Dialogue. The speaker name shows unless it is the player's own name or a portrait is
         // shown. A speaker found on the map gets the portrait above the box, or its sprite in a
         // 16 by 16 frame.
         case 12: {
            int speakerIndex = findIdByName(this.speakerName);
            int nameShift = 0;
            // Speakers not on the map have no portrait box, so their name moves 20 pixels left.
            if (speakerIndex < 0) {
               nameShift = 20;
            }

            if (this.dialogBoxImage != null) {
               graphics.drawImage(this.dialogBoxImage, 0, iApp.screenHeight - this.dialogBoxImage.getHeight(), 0);
            }

            if (this.speakerName.compareTo(player.name) != 0 && this.portraitImage == null) {
               drawOutlinedString(graphics, this.speakerName, 25 - nameShift, 239, textColor, 0);
            }

            if (speakerIndex >= 0) {
               Actor speaker = this.findObjectById(speakerIndex);
               // The speaker's first frame is used.
               int frame = 0;
               if (frame >= speaker.frames.length) {
                  frame = speaker.frames.length - 1;
               }

               if (this.portraitImage != null) {
                  graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                  drawImageIfPresent(graphics, this.portraitImage, 0, iApp.screenHeight - this.dialogBoxImage.getHeight() - this.portraitImage.getHeight() + 1);
               } else {
                  graphics.setColor(0);
                  graphics.drawRect(3, 240, 17, 17);
                  graphics.setColor(textColor);
                  graphics.fillRect(4, 241, 16, 16);
                  graphics.setClip(4, 241, 16, 16);
                  drawImageIfPresent(graphics, speaker.frames[frame], 4, 237);
               }

               graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            }

            int shown = 0;

            // Two lines from dialogLine, the first at y 268 and the second at 288.
            for(int line = this.dialogLine; line < dialogLines.length; ++line) {
               graphics.setFont(defaultFont);
               graphics.setColor(228, 245, 160);
               graphics.drawString(dialogLines[line], 9, 99 + (line - this.dialogLine) * 20 + 169, 0);
               if (++shown >= 2) {
                  break;
               }
            }

            // The marker moves down 0 to 4 pixels as promptOffset cycles.
            if (this.promptImage != null) {
               drawImageIfPresent(graphics, this.promptImage, (iApp.screenWidth - this.promptImage.getWidth()) / 2, 297 + this.promptOffset);
            }
            break;
         }
         case 13:
            graphics.setColor(0);

            for(int lineY = 0; lineY <= iApp.screenHeight; lineY += 8) {
               graphics.drawLine(0, lineY + this.frameCount - 1, iApp.screenWidth, lineY + this.frameCount - 1);
            }
            break;
         // Message screen. The map shows underneath unless clearBackground is set, and an empty
         // message draws no menu.
         case 14:
            if (this.clearBackground) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            }

            if (storyLines.length > 0) {
               this.messageMenu.paint(graphics);
            }
            break;
         case 17:
            this.statusMenu.paint(graphics);
            break;
         case 18:
            this.optionMenu.paint(graphics);
            break;
         case 19:
         case 25:
         case 26:
         case 27:
         case 31:
         case 32:
         case 41: {
            // While the hit is shown, the monster is drawn in place with the damage or heal number
            // above it.
            if (this.monsterHitShown) {
               if (skillActive) {
                  drawImageIfPresent(graphics, skillFlashImage, 65, 85);
               }

               // On the first tick of a shown attack the enemy switches to action 3, except when
               // skillEffectId is 0.
               if (actionTime == 1 && this.skillEffectId != 0) {
                  this.findObjectById(this.activeSlot).setAction(3);
               }

               this.findObjectById(this.activeSlot).drawOffset(graphics, 0, 0);
               if (this.skillEffectId == 0) {
                  // The number rises 2 pixels a frame: y 110 on the first frame, 100 on the sixth.
                  drawOutlinedString(graphics, "+" + this.attackValue, Actor.playerX, 112 - (actionTime << 1), 0, textColor);
               } else {
                  drawOutlinedString(graphics, "-" + this.attackValue, Actor.enemyX, 112 - (actionTime << 1), 0, textColor);
               }
            } else if (this.turnSwitchShown && actionTime >= 6) {
               if (this.findObjectById(this.activeSlot).hp > 0) {
                  // From frame 6 the monster slides right 20 pixels a frame: 20 at frame 6, 80 at
                  // frame 9.
                  this.findObjectById(this.activeSlot).drawOffset(graphics, (actionTime - 5) * 20, 0);
               }
            } else if (this.findObjectById(this.activeSlot).hp < 0 && actionTime % 2 == 1 || this.findObjectById(this.activeSlot).hp > 0) {
               // A monster with negative HP blinks on odd actionTime frames; a living monster is
               // drawn normally.
               this.findObjectById(this.activeSlot).draw(graphics);
            }

            // The monster's attack shows the player in action 3 with the damage number rising the
            // same way.
            if (!this.playerAttackShown && this.monsterAttackShown) {
               if (actionTime == 1) {
                  player.setAction(3);
               }

               player.drawOffset(graphics, 0, 0);
               drawOutlinedString(graphics, "-" + this.damageToPlayer, Actor.playerX, 112 - (actionTime << 1), 0, textColor);
            } else {
               player.draw(graphics);
            }

            // Mode 0 slides the effect left from startX by step * distance / steps, one step every
            // ticksPerStep frames. Mode 1 does the same, then plays from frame 1 at the enemy once
            // step passes steps. Mode 2 stays at the enemy, at the midpoint or at the player,
            // chosen by target.
            if (skillActive) {
               Skill effect = this.currentSkill;
               effect.animation.nextFrame();
               if (effect.mode == 0) {
                  if (effect.tick >= effect.ticksPerStep) {
                     effect.tick = 0;
                     ++effect.step;
                  }

                  ++effect.tick;
                  // Example: distance 120 over 6 steps draws at startX - 40 on step 2.
                  effect.animation.draw(graphics, effect.startX - effect.step * effect.distance / effect.steps, effect.startY);
               } else if (effect.mode == 1) {
                  if (effect.tick >= effect.ticksPerStep) {
                     effect.tick = 0;
                     ++effect.step;
                  }

                  ++effect.tick;
                  if (effect.step <= effect.steps) {
                     effect.animation.draw(graphics, effect.startX - effect.step * effect.distance / effect.steps, effect.startY);
                  } else {
                     if (effect.animation.getFrame() == 0) {
                        effect.animation.setFrame(1);
                     }

                     effect.animation.draw(graphics, Actor.enemyX, Actor.baseY);
                  }
               } else if (effect.mode == 2) {
                  int targetX;
                  int targetY;
                  if (effect.target == 0) {
                     targetX = Actor.enemyX;
                     targetY = Actor.baseY + player.height / 2;
                  } else if (effect.target == 1) {
                     targetX = Actor.enemyX + (Actor.playerX - Actor.enemyX) / 2;
                     targetY = Actor.baseY + player.height / 2;
                  } else {
                     targetX = Actor.playerX;
                     targetY = Actor.baseY + player.height / 2;
                  }

                  effect.animation.draw(graphics, targetX, targetY);
               }

               // Post-increment: the comparison sees the old tick. With duration 10, action 58
               // fires on the frame where actionTime was 11. actionTime is static and also times
               // the floating numbers and enemy retreat above.
               if (actionTime++ > this.currentSkill.duration) {
                  this.exitPhase(58);
               }
            }

            // The bottom status panel and, when shown, the command wheel with the selected
            // command's centre and highlight.
            graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            drawImageIfPresent(graphics, this.statusPanelImage, 0, 240);
            if (this.showCommandWheel) {
               drawImageIfPresent(graphics, this.commandWheelImage, 82, 111);
               if (this.battleMenu.getSelectedIndex() == 0) {
                  drawImageIfPresent(graphics, this.commandCenter0, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight0, 114, 111);
               } else if (this.battleMenu.getSelectedIndex() == 1) {
                  drawImageIfPresent(graphics, this.commandCenter1, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight1, 131, 138);
               } else if (this.battleMenu.getSelectedIndex() == 2) {
                  drawImageIfPresent(graphics, this.commandCenter2, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight2, 127, 159);
               } else if (this.battleMenu.getSelectedIndex() == 3) {
                  drawImageIfPresent(graphics, this.commandCenter3, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight3, 96, 160);
               } else if (this.battleMenu.getSelectedIndex() == 4) {
                  drawImageIfPresent(graphics, this.commandCenter4, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight4, 82, 138);
               }
            }

            graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            drawImageIfPresent(graphics, this.hpBarImage, 50, 275);
            drawImageIfPresent(graphics, this.mpBarImage, 50, 298);
            drawImageIfPresent(graphics, this.enemyPanelImage, 0, 0);
            drawImageIfPresent(graphics, this.enemyBarImage, 111, 21);
            drawOutlinedString(graphics, this.findObjectById(this.activeSlot).name, 21, 15, textColor, 0);
            graphics.setColor(16777215);
            graphics.drawString(player.hp + "/" + player.maxHp, 53, 260, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(player.mp + "/" + player.maxMp, 53, 283, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            // Missing HP as a share of 94 pixels, drawn black from the right end at x 205.
            // Example: maxHp 200 and hp 50 give 94 * 150 / 200 = 70, so the bar covers x 135 to
            // 205.
            int enemyBar = 94 * (this.findObjectById(this.activeSlot).maxHp - this.findObjectById(this.activeSlot).hp) / this.findObjectById(this.activeSlot).maxHp;
            if (enemyBar > 94) {
               enemyBar = 94;
            }

            graphics.fillRect(205 - enemyBar, 22, enemyBar, 5);
            int playerHp = player.hp;
            if (playerHp < 0) {
               playerHp = 0;
            }

            // The same covering for the player's bars, ending at x 144: maxHp 500 and hp 250 cover
            // 47 pixels.
            graphics.fillRect(144 - 94 * (player.maxHp - playerHp) / player.maxHp, 276, 94 * (player.maxHp - playerHp) / player.maxHp, 5);
            graphics.fillRect(144 - 94 * (player.maxMp - player.mp) / player.maxMp, 299, 94 * (player.maxMp - player.mp) / player.maxMp, 5);
            // The battle shop and skill list draw on top of the battle scene, the shop with the
            // money left.
            if (screenState == 27) {
               this.battleShopMenu.paint(graphics);
               graphics.setColor(255, 255, 255);
               graphics.drawString("剩余葫芦籽:" + player.money + "颗", 10, 220, Graphics.TOP | Graphics.LEFT);
            } else if (screenState == 32) {
               this.battleSkillMenu.paint(graphics);
            }
            break;
         }
         case 21:
            this.buyItemMenu.paint(graphics);
            graphics.setColor(255, 255, 255);
            graphics.drawString("剩余葫芦籽:" + player.money + "颗", 10, 200, Graphics.TOP | Graphics.LEFT);
            break;
         case 22:
            this.sellItemMenu.paint(graphics);
            break;
         case 28:
            this.skillListMenu.paint(graphics);
            break;
         case 30:
            this.equipmentMenu.paint(graphics);
            break;
         case 34:
            this.buyEquipMenu.paint(graphics);
            graphics.setColor(255, 255, 255);
            graphics.drawString("剩余葫芦籽:" + player.money + "颗", 10, 200, Graphics.TOP | Graphics.LEFT);
            break;
         case 35:
            this.sellEquipMenu.paint(graphics);
            break;
         default:
            break;
      }

      switch(screenState) {
         case 24:
         case 25:
         case 26:
            this.itemMenu.paint(graphics);
            break;
         default:
            break;
      }

      // The list a confirmation belongs to is drawn behind it, picked by the same title strings
      // that handleMenuAction compares.
      switch(screenState) {
         case 23:
         case 26:
         case 41:
            if (this.confirmMenu.title.compareTo("购买物品") == 0) {
               this.buyItemMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("战斗购买物品") == 0) {
               this.battleShopMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("卖出物品") == 0) {
               this.sellItemMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("使用物品") == 0) {
               this.itemMenu.paint(graphics);
            }

            if (this.confirmMenu.title.compareTo("购买装备") == 0) {
               this.buyEquipMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("卖出装备") == 0) {
               this.sellEquipMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("更换装备") == 0) {
               this.equipmentMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("购买复活秘籍") == 0) {
               this.reviveMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("购买宝箱秘籍") == 0) {
               this.treasureMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("是否升级") == 0) {
               // No menu stands behind the level-up prompt: only the confirmation is drawn.
            } else if (this.confirmMenu.title.compareTo("购买5000葫芦籽") == 0) {
               this.buyCoinsPrompt.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("购买技能秘籍") == 0) {
               this.buySkillsPrompt.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("购买秘籍") == 0) {
               this.promptText = "点击是完成购买操作 \n点击否取消购买操作";
               drawPanel(graphics, 5, 140, 230, 60, true);
               graphics.setColor(228, 245, 160);
               this.promptLines = wrapText(this.promptText, iApp.screenWidth);

               for(int line = 0; line < this.promptLines.length; ++line) {
                  graphics.drawString(this.promptLines[line], 13, 148 + line * 23, 0);
               }
            }

            // The yes/no menu goes on top of whatever was drawn behind it.
            this.confirmMenu.paint(graphics);
            break;
         case SCREEN_TOM:
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            // The first logo shows for frames 0 to 7 and the second from frame 8 until the title
            // loads.
            if (this.frameCount < 8) {
               drawImageIfPresent(graphics, this.logoImages[0], (iApp.screenWidth - this.logoImages[0].getWidth()) / 2, (iApp.screenHeight - this.logoImages[0].getHeight()) / 2);
            } else {
               drawImageIfPresent(graphics, this.logoImages[1], (iApp.screenWidth - this.logoImages[1].getWidth()) / 2, (iApp.screenHeight - this.logoImages[1].getHeight()) / 2);
            }
            break;
         case SCREEN_TITLE:
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            // The title animation and its options are both drawn at the screen centre.
            if (this.titleAnimation != null) {
               this.titleAnimation.draw(graphics, iApp.screenWidth / 2, iApp.screenHeight / 2);
            }

            // The overlay appears once the animation leaves frame 0. titleAnimation must exist
            // whenever titleOptions does.
            if (this.titleOptions != null && this.titleAnimation.getFrame() != 0) {
               this.titleOptions.draw(graphics, iApp.screenWidth / 2, iApp.screenHeight / 2);
            }
            break;
         case SCREEN_HELP:
            graphics.setColor(0);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            // The help screen is shifted 30 pixels right, which the narrower wrap in keyPressed
            // allows for.
            graphics.translate(30, 0);
            this.helpMenu.paint(graphics);
            // The help menu advances on every repaint.
            this.helpMenu.update();
            graphics.setColor(255, 255, 255);
            drawOutlinedString(graphics, "返回", iApp.screenWidth - 65, iApp.screenHeight - softKeyFont.getHeight(), 0, 16777215);
            break;
         case 110:
            graphics.setClip(0, 0, 240, 320);
            // The splash image is drawn for the first 50 ticks and then left undrawn until run
            // leaves the screen.
            if (this.splashTicks < 50) {
               graphics.drawImage(this.splashImage, 0, 0, 0);
            }
            break;
         case 112:
            if (this.animation != null) {
               this.animation.draw(graphics, this.animationX, this.animationY);
            }
            break;
         default:
            break;
      }

      // Popups from showListMenu are drawn over every screen below the map title, flash image and
      // soft keys.
      if (this.popupVisible) {
         this.popupMenu.paint(graphics);
      }

      // The map title is hidden on battle, transition, message, splash and pause screens.
      if (this.titleText != null && screenState != 19 && screenState != 13 && screenState != 27 && screenState != 32 && screenState != 25 && screenState != 26 && screenState != 31 && screenState != 41 && screenState != 14 && screenState != 110 && screenState != 38) {
         graphics.setFont(defaultFont);
         drawOutlinedString(graphics, this.titleText, 2, 2, 0, textColor);
         graphics.setFont(smallFont);
      }

      if (this.flashImage != null) {
         // The flash shows for flashDuration frames and holds inputLocked true meanwhile. With a
         // duration of 3 it draws on three frames and is cleared on the fourth.
         if (this.flashTicks < this.flashDuration) {
            this.inputLocked = true;
            ++this.flashTicks;
            graphics.drawImage(this.flashImage, this.flashX, this.flashY, 0);
         } else {
            this.inputLocked = false;
            this.flashImage = null;
         }
      }

      // Because state must equal 11, the other state tests always pass. The labels show only when
      // state is 11, uiMode is 5 and detailReturnState is not 24.
      if (this.detailReturnState != 24 && (screenState != 24 || this.returnState != 19) && screenState != 19 && screenState != 12 && screenState != 14 && screenState != SCREEN_TOM && uiMode == 5 && screenState == 11) {
         graphics.setFont(softKeyFont);
         graphics.setColor(0);
         drawOutlinedString(graphics, "秘笈", 2, iApp.screenHeight - softKeyFont.getHeight(), 0, 16777215);
         drawOutlinedString(graphics, "菜单", iApp.screenWidth - measureText("菜单", softKeyFont), iApp.screenHeight - softKeyFont.getHeight(), 0, 16777215);
      }

   }

    /**
     * 根据角色名称查找其对应的 ID。
     * 
     * @param characterName 要查找 ID 的角色名称。
     * @return 角色的 ID，如果找不到则返回 -1。
     */
    private static int findIdByName(final String characterName) {
        // 遍历集合以查找指定名称的角色
        for (int i = 0; i < actors.size(); i++) {
            // 比较角色名称
            if (characterName.compareTo(((Actor) actors.elementAt(i)).name) == 0) {
                // 返回找到角色的 ID
                return ((Actor) actors.elementAt(i)).id;
            }
        }
        // 找不到角色时返回 -1
        return -1;
    }

    /**
     * 更新玩家角色的状态和行为。
     * 
     * @param actionCode 玩家的移动方向（1 到 4）。
     */
    private void updatePlayer(final int actionCode) {

        // 让主角朝向移动方向
        player.face(actionCode);

        // 计算玩家的中心位置
        int playerCenterX = player.worldX + player.boxX + (player.boxW / 2);
        // The centre of the collision box decides which tile the player is standing on.
        int playerCenterY = player.worldY + player.boxY + (player.boxH / 2);

        // 将中心位置转化为瓦片索引
        int tileIndex = toTileIndex(playerCenterX, playerCenterY);

        // 检查是否有对应的对话
        int scriptIndex = findScript(tileIndex);
        // lastTileIndex holds the tile index from the previous call, so a tile script runs once on
        // entering the tile, not on every step spent on it. A tile listed in markedTiles is also
        // skipped when the previous step was already on a listed tile.
        if (scriptIndex != -1 && lastTileIndex != tileIndex) {
            // The tile script fires unless both this tile and the previous one were marked by 'R'.
            boolean shouldRunScript = true;

            // 判断是否需要触发对话
            if (isMarkedTile(tileIndex) && onMarkedTile) {
                shouldRunScript = false;
            }

            if (shouldRunScript) {
                // Tile script names in the table have no leading slash, so one is added.
                loadScript(dataLoader, "/" + scriptNames[scriptIndex]);
                uiMode = UI_RUN_COMMANDS; // 设置 UI 模式
            }
        }

        // 更新最近触发的对话信息
        if (isMarkedTile(tileIndex)) {
            // Remembers whether this step ended on a marked tile, for the next call.
            onMarkedTile = true;
        } else {
            onMarkedTile = false;
        }
        lastTileIndex = tileIndex;

        // 路径畅通时直接移动
        if (isPathClear(player)) {
            // A free path scrolls the view or moves the player sprite, depending on where the
            // player is on screen.
            scrollView(actionCode);
        } else if (blocked) {
            // 如果被地形阻挡，尝试绕开障碍
            int playerX = player.worldX + player.boxX;
            // Blocked by a tile, so the player slides round the corner. The tile just past the box
            // is checked at the centre line, and if it is walkable the player moves one step
            // sideways towards that tile's left or top edge.
            int playerY = player.worldY + player.boxY;
            int playerW = player.boxW;
            int playerH = player.boxH;
            int playerRight = playerX + playerW;
            int playerBottom = playerY + playerH;
            switch (actionCode) {
            case 1:
                if (isWalkable(toTileIndex(playerX + (playerW / 2), playerY - player.speed))) {
                    // Rounds the centre x down to the left edge of its tile: with 16-pixel tiles,
                    // 37 becomes 32.
                    int newX = (playerX + (playerW / 2)) / tileWidth * tileWidth;
                    if ((player.worldX - newX) < 0) {
                        scrollView(2);
                    } else {
                        scrollView(4);
                    }
                }
                break;
            case 2:
                if (isWalkable(toTileIndex(playerRight + player.speed, 
                                            playerY + (playerH / 2)))) {
                    // One tile above the tile row of the centre: centre y 40 with 16-pixel tiles
                    // gives (2 - 1) * 16 = 16.
                    int newY = (((playerY + (playerH / 2)) / tileHeight) - 1) * 
                                tileHeight;
                    if ((player.worldY - newY) < 0) {
                        scrollView(3);
                    } else {
                        scrollView(1);
                    }
                }
                break;
            case 3:
                if (isWalkable(toTileIndex(playerX + (playerW / 2), 
                                            playerBottom + (player.speed << 1)))) {
                    int newX = (playerX + (playerW / 2)) / tileWidth * tileWidth;
                    if ((player.worldX - newX) < 0) {
                        scrollView(2);
                    } else {
                        scrollView(4);
                    }
                }
                break;
            case 4:
                if (isWalkable(toTileIndex(playerX - player.speed, 
                                            playerY + (playerH / 2)))) {
                    int newY = (((playerY + (playerH / 2)) / tileHeight) - 1) * 
                                tileHeight;
                    if ((player.worldY - newY) < 0) {
                        scrollView(3);
                    } else {
                        scrollView(1);
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * 检查角色路径是否畅通，并处理与其他物体的碰撞情况。
     * 
     * @param actor 要检查的角色。
     * @return 如果路径畅通，则返回 true；否则返回 false。
     */
    private boolean isPathClear(final Actor actor) {
        // 单步位移量
        int maxDisplacement;

        // 初始化移动状态
        boolean isClear = true;

        // 初始化瓦片索引
        facedTileIndex = -1;
        // Reset on every call, so after a clear path both report nothing blocked.
        blocked = false;
        // 计算碰撞框的位置坐标
        int probeX = actor.worldX + actor.boxX;
        // The collision box in map pixels, shifted below by one speed step in the facing
        // direction.
        int probeY = actor.worldY + actor.boxY;

        int nextX = 0;
        int nextY = 0;
        // 计算临时坐标
        nextX = actor.worldX;
        nextY = actor.worldY;

        // 设置位移量
        maxDisplacement = actor.speed;

        // 根据方向移动临时坐标
        switch (actor.direction) {
            // Directions 1 and 4 add, 2 and 3 subtract, the same moves advanceSprite makes.
            case 1:
                probeY += maxDisplacement;
                nextY += maxDisplacement;
                break;
            case 2:
                probeX -= maxDisplacement;
                nextX -= maxDisplacement;
                break;
            case 3:
                probeY -= maxDisplacement;
                nextY -= maxDisplacement;
                break;
            case 4:
                probeX += maxDisplacement;
                nextX += maxDisplacement;
                break;
            default:
                break;
        }

        // 检查临时坐标是否超出地图范围
        if (nextX < 0 || nextY < 0 || (nextX + actor.width) >= (mapCols * tileWidth) 
            || (nextY + actor.height) >= (mapRows * tileHeight)) {
            // 主角越界时清除当前交互对象
            if (actor.id == 0) {
                // Stepping off the map clears the current interaction target.
                activeSlot = -1;
            }
            // The bounds test uses the whole sprite size, while the tile tests below use the
            // collision box.
            return false;
        }

        // 检查碰撞框各点是否可行走
        facedTileIndex = toTileIndex(probeX + (actor.boxW / 2), probeY);
        // Nine points of the shifted box are tested: top, bottom, left and right midpoints, the
        // four corners, then the centre. On return, facedTileIndex holds the first blocked tile, or
        // the centre tile when all nine pass. blocked is set only by a tile and never by another
        // actor.
        if (!isWalkable(facedTileIndex)) {
            blocked = true;
            return false;
        }

        facedTileIndex = toTileIndex(probeX + (actor.boxW / 2), (probeY + actor.boxH));
        if (!isWalkable(facedTileIndex)) {
            blocked = true;
            return false;
        }

        facedTileIndex = toTileIndex(probeX, (probeY + (actor.boxH / 2)));
        if (!isWalkable(facedTileIndex)) {
            blocked = true;
            return false;
        }
        
        facedTileIndex = toTileIndex((probeX + actor.boxW), (probeY + (actor.boxH / 2)));
        if (!isWalkable(facedTileIndex)) {
            blocked = true;
            return false;
        }
        
        facedTileIndex = toTileIndex(probeX, probeY);
        if (!isWalkable(facedTileIndex)) {
            blocked = true;
            return false;
        }

        facedTileIndex = toTileIndex(probeX + actor.boxW, probeY);
        if (!isWalkable(facedTileIndex)) {
            blocked = true;
            return false;
        }
        
        facedTileIndex = toTileIndex((probeX + actor.boxW), (probeY + actor.boxH));
        if (!isWalkable(facedTileIndex)) {
            blocked = true;
            return false;
        }
        
        facedTileIndex = toTileIndex(probeX, (probeY + actor.boxH));
        if (!isWalkable(facedTileIndex)) {
            blocked = true;
            return false;
        }
        
        facedTileIndex = toTileIndex((probeX + (actor.boxW / 2)), (probeY + (actor.boxH / 2)));
        if (!isWalkable(facedTileIndex)) {
            blocked = true;
            return false;
        }

        // 检查与其他物体的碰撞
        for (int i = 0; i < actors.size(); i++) {
            // Five points of the shifted box, the four corners and the centre, are tested against
            // each other actor.
            if (!((Actor) actors.elementAt(i)).equals(actor)) {
                if (((Actor) actors.elementAt(i)).containsPoint(probeX, probeY)
                    || ((Actor) actors.elementAt(i)).containsPoint(probeX + actor.boxW, probeY)
                    || ((Actor) actors.elementAt(i)).containsPoint(probeX, probeY + actor.boxH)
                    || ((Actor) actors.elementAt(i)).containsPoint(probeX + actor.boxW, 
                                                                  probeY + actor.boxH)
                    || ((Actor) actors.elementAt(i)).containsPoint(probeX + (actor.boxW / 2), 
                                                                   probeY + (actor.boxH / 2))) {
                    isClear = false;
                }

                // An NPC starts its own script only when it runs into the actor at index 0.
                // Walking is allowed only in uiMode 5 with no battleMenu open.
                if (isClear == false) {
                    // 可交互的角色碰到主角时触发对话
                    if (!actor.equals(player) && i == 0
                        && actor.talkable && actor.hp > 0 
                        && uiMode == 5 && battleMenu == null) {
                        // The NPC walked into the player, so its script starts and it becomes the
                        // target.
                        activeSlot = actor.id; // 当前交互的 NPC ID
                        if (player.hp > 0) {
                            loadScript(dataLoader, actor.script);
                        }
                        uiMode = UI_RUN_COMMANDS; // 设置 UI 模式
                    }

                    // 主角对 NPC 的交互
                    if (actor.equals(player)) {
                        // The player walked into an actor. The actor becomes activeSlot, and a
                        // talkable one turns to face the player, unless it is named "bx", and
                        // starts its script.
                        activeSlot = ((Actor) actors.elementAt(i)).id;
                        if (findObjectById(activeSlot) != null && uiMode == 5 && battleMenu == null
                                && findObjectById(activeSlot).talkable) {
                            if (!findObjectById(activeSlot).name.equals("bx"))
                                findObjectById(activeSlot).face(player.direction);
                            if (player.hp > 0) {
                                loadScript(dataLoader,
                                                     findObjectById(activeSlot).script);
                            }
                            uiMode = UI_RUN_COMMANDS; // 设置 UI 模式
                        }
                    }

                    // The first colliding actor ends the scan.
                    return false; // 返回 false，表示路径被阻塞
                }
            }
        }

        // Only reached when no actor collided.
        return isClear; // 返回路径是否畅通
    }


    /**
     * 更新音效标签，反映当前音效开关状态。
     */
    private void updateSoundLabel() {
        // Row 2 of the system menu shows the label plus this word.
        String soundLabel = "\u5f00"; // "开" 表示音效开启
        if (soundOn == 0) {
            soundLabel = "\u5173"; // "关" 表示音效关闭
        }
        // Item 2 of the system menu is the sound toggle. soundOn 0 means off.
        if (optionMenu != null) {
            optionMenu.items[2] = systemMenuLabels[2] + soundLabel; // 更新标签
        }
    }

    /**
     * 随机改变游戏中角色的方向。
     * 
     * @param character 要改变方向的游戏角色。
     * @param odds 改变方向的概率分母。
     */
    private void randomizeDirection(Actor character, int odds) {
        // A result of 0 means no change. The % result can be negative, but the test is against 0,
        // so the chance is about 1 in odds. An odds of 0 throws.
        int direction = 0;
        // 生成一个随机数以确定方向
        if (random.nextInt() % odds == 0) {
            // Math.abs of the remainder gives 0 to 3, so the direction is 1 to 4.
            direction = Math.abs(random.nextInt() % 4) + 1; // 生成 1 到 4 之间的随机方向
        }

        // 根据生成的随机数设置角色方向
        switch (direction) {
            case 1:
                character.setDirection(1);
                break;
            case 2:
                character.setDirection(2);
                return;
            case 3:
                character.setDirection(3);
                return;
            case 4:
                character.setDirection(4);
                return;
            default:
                break;
        }
    }

    /**
     * 根据当前方向和动画帧更新游戏中移动角色的位置。
     * 
     * @param character 要移动的游戏角色。
     */
    private static void advanceSprite(Actor character) {
        // 检查角色是否可以移动
        if (!character.movable || !character.animated) {
            // Actors that are not movable or not animated never move or change frame.
            return;
        }

        // 根据当前方向更新角色位置
        switch (character.direction) {
            case 1:
                character.worldY += character.speed;
                break;
            case 2:
                character.worldX -= character.speed;
                break;
            case 3:
                character.worldY -= character.speed;
                break;
            case 4:
                character.worldX += character.speed;
                break;
            default:
                break;
        }

        // 更新动画帧
        character.frame++;
        // Frames cycle 0 up to frameCount - 1: with 4 frames, 0, 1, 2, 3, 0.
        if (character.frame >= character.frameCount) {
            character.frame = 0; // 重置动画帧
        }
    }

    /**
     * 检查给定的地图块是否可行走。
     * 
     * @param tileIndex 要检查的地图块索引。
     * @return 如果地图块可行走，则返回 true，否则返回 false。
     */
    private boolean isWalkable(final int tileIndex) {
        // Each tile owns two bytes of mapData starting at offset 4, so tile 10 reads bytes 24 and
        // 25. A tile is blocked if its first byte is 0, or if any of the first layerCount bytes (2
        // by default) is negative. An index past either end of the array throws, and the catch
        // treats that tile as walkable.
        try {
            // 检查地图块是否可行走
            if (mapData[(tileIndex << 1) + 4] == 0) {
                return false; // 如果地图块数据为 0，则不可行走
            }

            // 检查地图块的其他属性
            for (int i = 0; i < layerCount; i++) {
                if (mapData[(tileIndex << 1) + i + 4] < 0) {
                    return false; // 如果地图块的数据小于 0，则不可行走
                }
            }
        } catch (Exception e) {
            return true; // 如果发生异常，默认地图块可行走
        }

        return true; // 地图块可行走
    }

    /**
     * 将地图像素坐标转换为对应的块索引。
     * 
     * @param x 横坐标，以像素为单位。
     * @param y 纵坐标，以像素为单位。
     * @return 对应的块索引。
     */
    private int toTileIndex(final int x, final int y) {
        // 计算瓦片索引
        return (y / tileHeight) * mapCols + (x / tileWidth);
    }

    /**
     * 检查给定的角色是否在屏幕上显示。
     * 
     * @param actor 要检查的角色。
     * @return 如果角色在屏幕上显示，则返回 true，否则返回 false。
     */
    private boolean isOnScreen(final Actor actor) {
        // 检查角色是否在屏幕上显示
        if (((actor.worldX + actor.width) > Math.abs(viewX))
            && ((actor.worldY + actor.height) > Math.abs(viewY))
            && (actor.worldX < (Math.abs(viewX) + iApp.screenWidth))
            && (actor.worldY < (Math.abs(viewY) + iApp.screenHeight))) {
            // Treats -viewX and -viewY as the map pixel at the screen's top-left corner. An actor
            // counts as visible if any part of it overlaps the 240 by 320 window.
            return true; // 角色在屏幕上显示
        }
        return false; // 角色不在屏幕上显示
    }

    /**
     * 根据给定的ID查找目标物体。
     * 
     * @param id 目标物体的ID。
     * @return 如果找到目标物体，则返回该物体；否则返回null。
     */
    private Actor findObjectById(final int id) {
        try {
            // An unknown id gives index -1, elementAt throws, and the catch returns null.
            int index = indexOfObjectId(id);

            // 返回找到的物体
            return (Actor) actors.elementAt(index);
        } catch (Exception e) {
            // 找不到物体，返回null
            return null;
        }
    }

    /**
     * 返回给定物体ID在向量中的索引，如果未找到则返回-1。
     * 
     * @param id 目标物体的ID。
     * @return 目标物体在向量中的索引，如果未找到则返回-1。
     */
    private static int indexOfObjectId(final int id) {
        // 遍历向量，查找目标物体
        for (int i = 0; i < actors.size(); i++) {
            // The first actor with the id wins.
            if (((Actor) actors.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1; // 未找到目标物体
    }

    /**
     * 根据给定的移动方向滚动地图视图；地图已到边缘或主角未过屏幕中线时改为在屏幕内移动主角。
     * 
     * @param direction 移动方向（1 到 4）。
     */
    private void scrollView(final int direction) {
        // The view scrolls only once the player's screen centre has reached the middle on that
        // axis. Before that, or when the view is already clamped at a map edge, the player sprite
        // itself moves within the screen.
        int centerX = player.x + player.width / 2;
        int centerY = player.y + player.height / 2;
        int halfWidth = iApp.screenWidth / 2;
        int halfHeight = iApp.screenHeight / 2;

        // 主角到达屏幕中线后才滚动地图
        boolean shouldScroll;
        switch (direction) {
            case 2:
                shouldScroll = centerX >= halfWidth;
                break;
            case 4:
                shouldScroll = centerX <= halfWidth;
                break;
            case 3:
                shouldScroll = centerY >= halfHeight;
                break;
            case 1:
                shouldScroll = centerY <= halfHeight;
                break;
            default:
                shouldScroll = true;
                break;
        }

        if (shouldScroll) {
            int step = player.speed;
            boolean scrolled;
            switch (direction) {
                case 1:
                    // This direction raises viewY towards 0; at 0 the view stops and the player
                    // moves instead.
                    if (viewY < 0) {
                        viewY += step;
                        scrolled = true;
                        break;
                    }
                    viewY = 0;
                    scrolled = false;
                    break;
                case 2:
                    // viewX is kept between screenWidth - mapCols*tileWidth and 0. Subtracting step
                    // on both sides reduces this to viewX > limit. With a screen of 240 and a map
                    // of 320 pixels, the limit is -80: viewX -76 scrolls to -80, and the next call
                    // clamps.
                    if (viewX - step > iApp.screenWidth - mapCols * tileWidth - step) {
                        viewX -= step;
                        scrolled = true;
                        break;
                    }
                    viewX = iApp.screenWidth - mapCols * tileWidth;
                    if (viewX > 0) {
                        viewX = 0;
                    }
                    scrolled = false;
                    break;
                case 3:
                    // Clamps viewY the same way as viewX above, using the map height.
                    if (viewY - step > iApp.screenHeight - mapRows * tileHeight - step) {
                        viewY -= step;
                        scrolled = true;
                        break;
                    }
                    viewY = iApp.screenHeight - mapRows * tileHeight;
                    if (viewY > 0) {
                        viewY = 0;
                    }
                    scrolled = false;
                    break;
                case 4:
                    // Raises viewX towards 0, the left edge of the map.
                    if (viewX < 0) {
                        viewX += step;
                        scrolled = true;
                        break;
                    }
                    viewX = 0;
                    scrolled = false;
                    break;
                default:
                    scrolled = true;
                    break;
            }
            if (scrolled) {
                player.walkInPlace(direction);
                return;
            }
            player.moveWithin(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
            return;
        }
        player.moveWithin(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
    }

    /**
     * 显示一条消息（提示、对话等）。
     * 
     * @param message 要显示的消息。
     * @param delay 消息显示的时长。
     */
    private void showMessage(String message, int delay) {
        // 设置消息显示时间
        progressGoal = delay;

        // 将消息分割为多行
        storyLines = wrapText(message, iApp.screenWidth - 40);
        // 创建新的菜单
        messageMenu = createMenu(storyLines);
        // Waits on screen 14 with the queue paused until run sees progressTick reach the delay.
        screenState = 14; // 设置屏幕状态
        uiMode = 4; // 设置UI模式
    }

    /**
     * 创建一个新的菜单实例并配置其选项。
     * 
     * @param items 要在菜单中显示的项目数组。
     * @return 配置好的菜单实例。
     */
    private static Menu createMenu(String[] items) {
        // One row per line with no cursor, so the whole text shows at once.
        Menu menu = new Menu(null, items, 5, 50, items.length, 
            1, iApp.screenWidth - 18);
        menu.showCursor = false;
        return menu;
    }

    /**
     * 显示文本列表菜单。
     * 
     * @param text 要显示的文本。
     * @param duration 显示的毫秒数。
     * @param style 菜单样式。
     */
    private void showListMenu(final String text, final int duration, final byte style) {
        // The popup appears at once and does not change screenState or uiMode.
        popupTimer = 0;
        popupDuration = duration;

        // 将文本分割为多行
        popupLines = wrapText(text, iApp.screenWidth - 40);
        // 创建配置好的菜单
        popupMenu = createMenu(popupLines);
        popupMenu.style = style;
        popupVisible = true;
    }

    /**
     * 让 targetId 的角色按格移动。
     * 
     * @param direction 移动方向（1 到 4）。
     * @param tiles 移动的格数。
     */
    private void moveActor(final int direction, final int tiles) {
        // Works on targetId, which the caller sets first.
        targetDir = direction;
        moveStep = 0;
        // A speed of 0 would throw in the division below. With tileWidth 16, speed 4 and tiles 2,
        // moveSteps is 2*4 - 1 = 7.
        int speed = findObjectById(targetId).speed;

        // 调整当前角色的方向
        if (targetId != 0) {
            // The player's facing is left to updatePlayer, which faces each step.
            findObjectById(targetId).direction = (byte) direction;
        }

        // 计算网格的宽度
        moveSteps = tiles * (tileWidth / speed) - 1;

        // 设置屏幕状态
        screenState = 36;

        // 更新 UI 模式
        uiMode = 4;

        // 应用地图变化
        mapView.render(groundLayer, viewX, viewY);
    }

    /**
     * 检查给定的地图块是否在 'R' 命令标记的列表中。
     * 
     * @param tileIndex 要检查的地图块索引。
     * @return 如果地图块在列表中，则返回true，否则返回false。
     */
    private boolean isMarkedTile(final int tileIndex) {
        // 检查给定的地图块是否在标记列表中
        for (int i = 0; i < markedTileCount; i++) {
            // Only the first markedTileCount entries of markedTiles are in use.
            if (tileIndex == markedTiles[i]) {
                return true;
            }
        }

        // 没有找到匹配的地图块，返回false
        return false;
    }

    /**
     * 退出当前场景。
     * 
     * @param mode 为 0 时释放场景资源并重新初始化，否则调用 resumeGame。
     */
    private void exitOrReset(final int mode) {
        // Mode 0 drops the map's tiles, data, scripts, actors and the pack's data buffer, then
        // restarts through initGame, which loads or starts according to hasSave. Any other mode
        // only returns to the map.
        titleText = null;
        // 检查是否需要重置系统
        if (mode == 0) {
            // 释放场景资源
            loadedMapName = " ";
            tileset = null;
            mapData = null;
            scriptNames = null;
            resetImageCache();

            // The pack object stays in place, so the next 'M' with the same name reloads only
            // because loadedMapName was cleared.
            dataLoader.data = null;

            // 显式调用垃圾收集
            System.gc();

            // 重新初始化游戏
            initGame();
        } else {
            resumeGame();
        }
    }

    /**
     * 不重置游戏，直接回到地图画面，脚本继续执行。
     */
    private void resumeGame() {
        screenState = 11;
    }

    /**
     * 向玩家添加一定数量的钱。
     * 
     * @param amount 要添加的钱数量。
     * @param message 如果为 true，则在添加钱后显示消息。
     */
    private void addMoney(final int amount, final boolean message) {
        // With message true, the message screen also pauses the queue.
        player.money += amount;
        if (message) {
            showMessage("\u5f97\u5230\uff1a" + amount + "\u846b\u82a6\u7c7d", 
                800); // Display a message indicating the amount of money received
        }
    }

    /**
     * 将对象添加到游戏对象列表中。
     * 
     * @param path 要添加的对象的资源路径。
     * @param direction 对象的初始方向。
     * @param x 对象的 X 坐标（以瓦片为单位）。
     * @param y 对象的 Y 坐标（以瓦片为单位）。
     */
    private void spawnObject(final String path, final int direction, final int x, 
                             final int y) { 

        // 更新游戏状态
        lastActorId++;
        // Ids come from the pre-incremented lastActorId, so spawned actors start at 1. The player is
        // recognised by id 0 in isPathClear.
        uiMode = 4;

        // 创建新的游戏对象
        Actor object = new Actor(path, lastActorId);
        // The direction must be set before the overlap check, because isPathClear probes in that
        // direction.
        object.setDirection(direction);

        // 将瓦片坐标转换为像素坐标，并检查是否与玩家重叠
        object.worldX = x * tileWidth;
        object.worldY = y * tileHeight;
        // Only while a save is being applied: actors that would cover the player's saved spot are
        // moved.
        if (hasSave && (object.containsPoint(savedWorldX + player.boxX, 
                                              savedWorldY + player.boxY)
            || object.containsPoint(savedWorldX + player.boxX, 
                                    savedWorldY + player.boxY + player.boxH)
            || object.containsPoint(savedWorldX + player.boxX + player.boxW, 
                                     savedWorldY + player.boxY + player.boxH) 
            || object.containsPoint(savedWorldX + player.boxX + player.boxW, 
                                     savedWorldY + player.boxY))) {

            // isPathClear probes from the direction set above and may change activeSlot,
            // facedTileIndex and blocked.
            object.worldY += tileHeight;
            if (!isPathClear(object)) {
                object.worldY -= tileHeight << 1;
            } else if (!isPathClear(object)) {
                object.worldX += tileWidth;
            } else if (!isPathClear(object)) {
                object.worldX -= tileWidth << 1;
            }
        }
        // The actor is added even when every nudge was blocked.
        actors.addElement(object);

        uiMode = UI_RUN_COMMANDS;
    }

    /**
     * 根据指定的对象ID移除游戏对象。
     * 
     * @param objectId 要移除的对象的 ID。
     */
    private void removeObject(final int objectId) {
        // 重置活动插槽
        activeSlot = -1;

        // 移除对象
        actors.removeElementAt(indexOfObjectId(objectId));
    }

    /**
     * 根据指定索引返回物品ID。
     * 
     * @param index 物品在清单中的索引。
     * @return 指定索引处的物品ID。
     */
    private static int itemIdAt(final int index) {
        // Inventory strings that do not parse give id 0.
        return parseInt((String) inventory.elementAt(index));
    }

    /**
     * 学会一项新技能。
     * 
     * @param skillId 技能的ID。
     * @param message 如果为true，则在学习技能后显示消息。
     */
    private void learnSkill(final byte skillId, final boolean message) {
        // A skill already learned is ignored, so no message appears for it.
        if (skillCount > 0) {
            for (int i = 0; i < skillCount; i++) {
                if (skillIds[i] == skillId) {
                    return;
                }
            }
        }

        // The same skillId is never added twice. skillId must index skillFiles, which holds 0 to 7.
        skillIds[skillCount] = skillId;
        skillCount++;

        // 加载技能数据
        currentSkill = new Skill(skillFiles[skillId]);
        if (message) {
            // 显示学习技能消息
            showMessage("\u638c\u63e1\uff1a" + currentSkill.name, 1000);
        }
    }

    /**
     * 忘记一项技能：从技能表中移除，后面的技能前移。
     * 
     * @param skillId 技能的ID。
     * @param message 如果为true，则在移除技能后显示消息。
     */
    private void removeSkill(final byte skillId, final boolean message) {
        // Only the first matching skill is removed, and a skill not learned is ignored.
        for (int i = 0; i < skillCount; i++) {
            if (skillIds[i] == skillId) {
                for (int j = i; j < skillCount - 1; j++) {
                    skillIds[j] = skillIds[j + 1];
                }
                skillCount--;
                // The freed last slot is set back to -1 to match the empty slots.
                skillIds[skillCount] = -1;
                if (message) {
                    currentSkill = new Skill(skillFiles[skillId]);
                    showMessage("\u5931\u53bb\uff1a" + currentSkill.name, 1000);
                }
                return;
            }
        }
    }

    /**
     * 将一件装备添加到玩家的装备袋中。
     * 
     * @param equipId 装备的编号。
     * @param message 如果为true，则在添加装备后显示消息。
     */
    private void addEquipment(final byte equipId, final boolean message) {
        // 检查装备袋是否已满
        if (equipCount >= MAX_EQUIPS) {
            // The bag is full at MAX_EQUIPS items; nothing is added or charged.
            showMessage("\u6b66\u5668\u7bb1\u5df2\u6ee1", 500);
            return;
        }

        // 处理购买装备
        if (purchaseReturnState == 34) {
            // Only shop purchases, marked by purchaseReturnState 34, cost money. Items given by
            // scripts are free. Money never goes below 0.
            player.money -= equipPrices[equipId];
            if (player.money < 0) {
                player.money = 0;
            }
        }

        // 将装备添加到装备袋中
        equipBag[equipCount] = equipId;
        equipCount++;

        // 显示得到装备消息
        if (message) {
            showMessage("\u5f97\u5230\u88c5\u5907\uff1a\n  "
                + equipNames[equipId],
                1000);
        } else {
            // A silent addition returns to the equipment buy list.
            purchaseReturnState = -1;
            Menu.current = buyEquipMenu;
            screenState = 34;
        }
    }

    /**
     * 把一件物品添加到物品袋。
     * 
     * @param itemId 物品ID。
     * @param message 如果为true，则在添加物品后显示消息。
     */
    private void addItem(final int itemId, final boolean message) {
        // 物品价格
        int price = itemPrices[itemId];

        // The bag holds at most 30 entries. price is read before this check, so an id out of
        // range throws even when the bag is full.
        if (inventory.size() >= 30) {
            // The bag holds at most 30 items.
            showMessage("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 500);
            return;
        }

        // Ids are stored as decimal strings, so itemIdAt must parse them back.
        inventory.addElement(String.valueOf(itemId)); // 将物品添加到物品袋中

        // 扣除购买价格
        if (purchaseReturnState == 27 || purchaseReturnState == 21) {
            // Only purchases from the item shop (21) or the battle shop (27) are charged.
            player.money -= price; // 扣除购买价格
            if (player.money < 0) {
                player.money = 0; // 确保金额不低于0
            }
        }

        if (message) {
            // 显示得到物品消息
            showMessage("\u5f97\u5230\uff1a" + herbNames[itemId], 800);
            return;
        }
        // 返回购买界面
        if (purchaseReturnState == 27) {
            // A silent purchase goes straight back to the shop it came from.
            purchaseReturnState = -1;
            Menu.current = battleShopMenu;
            screenState = 27;
            return;
        }
        if (purchaseReturnState == 21) {
            purchaseReturnState = -1;
            Menu.current = buyItemMenu;
            screenState = 21; // 更新屏幕状态
        }
    }

    /**
     * 从物品袋中移除第一件该ID的物品；没有则什么也不做。
     * 
     * @param itemId 物品ID。
     * @param message 如果为true，则在移除物品后显示消息。
     */
    private void removeItem(final int itemId, final boolean message) {
        // Only the first carried copy of the id is removed.
        for (int i = 0; i < inventory.size(); i++) {
            if (itemIdAt(i) == itemId) {
                inventory.removeElementAt(i);
                if (message) {
                    showMessage("\u5931\u53bb\uff1a" + herbNames[itemId], 800);
                }
                return;
            }
        }
    }

    /**
     * 显示地图标题，并进入过场画面（状态 13）。
     * 
     * @param title 要显示的标题。
     */
    private void showMapTitle(final String title) {
        // titleText stays until the next call or until a restart clears it.
        titleText = title;

        frameCount = 0;

        screenState = 13;
    }

    /**
     * 清空命令队列并切换 UI 模式。
     */
    private void clearCommands() {
        // Returns to the idle mode after the queue is emptied.
        uiMode = 5;
        commandQueue.removeAllElements();
        System.gc();
    }

    /**
     * 读取脚本文本并按行拆分到命令队列中。
     * 
     * @param loader 用于读取文本的资源包。
     * @param fileName 脚本名称。
     * @return 读取成功返回 true，名称为空时返回 false。
     */
    private static boolean loadScript(ResourcePack loader, String fileName) {
        // 资源包中找不到时改用 coPack
        int position = loader.indexOf(fileName);
        // A name the given pack does not contain is read from coPack instead.
        if (position < 0) {
            loader = coPack;
        }

        // Pauses the queue while the file is read and split.
        uiMode = 4;

        // 执行垃圾收集
        System.gc();

        // 检查文件名是否有效
        if (fileName == null || fileName.trim().length() <= 0) {
            return false;
        }

        // 记录名称并加载文本
        currentScript = fileName;
        // A trailing '\r' ends the last line like the others. Lines are split at '\r' only, and
        // trim removes the '\r' and '\n' around each one.
        String text = loader.getText(fileName) + '\r';

        // 初始化变量
        int commandStart = 0;
        // The new queue always starts from its first line.
        commandCounter = 0;

        // 重置命令队列
        commandQueue.removeAllElements();

        // 按行拆分文本
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String command = text.substring(commandStart, i).trim();
                commandStart = i;

                // 将命令添加到队列中
                if (command.trim().length() > 0) {
                    // Empty lines are dropped, so labels and jumps count only non-empty lines.
                    commandQueue.addElement(command);
                }
            }
        }

        // 执行垃圾收集
        System.gc();

        // run starts feeding the new queue on the next frame.
        uiMode = UI_RUN_COMMANDS;

        return true;
    }


    // Runs one script line; its first character selects the command. Label lines end with ':'.
    private boolean runCommand(String command) {
        // Label lines are markers for gotoLabel and do nothing when run.
        if (command.charAt(command.length() - 1) == ':') {
            return true;
        }
        switch (command.charAt(0)) {
            case 'R' -> {
                int x = this.intArg(command, 1);
                int y = this.intArg(command, 2);
                // Stores a cell number built from y+1 and mapRows. Example: x=3, y=2, mapRows=20
                // gives 63. markedTiles holds 10 entries, so markedTileCount must stay below 10.
                this.markedTiles[this.markedTileCount] = (y + 1) * mapRows + x;
                this.markedTileCount++;
            }
            // 'S x,y' disables the script at that tile, looked up by y * mapCols + x.
            case 'S' -> {
                int x = this.intArg(command, 1);
                int y = this.intArg(command, 2);
                int index = this.findScript(y * mapCols + x);
                if (index >= 0) {
                    this.scriptNames[index] = null;
                }
            }
            // '0 x,y' places the player at tile x, y by resetting it and scrolling one speed step
            // at a time from the map origin, so the view ends up where walking there would leave
            // it.
            case '0' -> {
                int targetX = this.intArg(command, 1);
                int targetY = this.intArg(command, 2);
                this.viewY = 0;
                this.viewX = 0;
                player.reset();
                for (int px = player.worldX; px < targetX * this.tileWidth; px += player.speed) {
                    this.scrollView(2);
                }
                for (int py = player.worldY; py < targetY * this.tileHeight; py += player.speed) {
                    this.scrollView(3);
                }
                this.mapView.render(this.groundLayer, this.viewX, this.viewY);
            }
            // '1 name,text,portrait' opens the dialogue box. The queue waits with uiMode 4 until
            // keyPressed closes the last line and sets uiMode back to 3.
            case '1' -> {
                try {
                    this.dialogBoxImage = Image.createImage("/backsay.png");
                }
                catch (IOException iOException) {
                }
                String npcName = GameCanvas.stringArg(command, 1);
                String text = GameCanvas.stringArg(command, 2);
                String portraitPath = GameCanvas.stringArg(command, 3);
                this.dialogLine = 0;
                this.speakerName = npcName;
                try {
                    this.portraitImage = Image.createImage(portraitPath);
                }
                catch (IOException iOException) {
                }
                dialogLines = GameCanvas.wrapText(text, iApp.screenWidth - 25);
                screenState = 12;
                uiMode = 4;
            }
            // '2 mode' passes its argument to exitOrReset, where 0 restarts the game.
            case '2' -> this.exitOrReset(this.intArg(command, 1));
            // '3 map,tiles,background' loads a map and records the battle background to use on it.
            case '3' -> {
                this.loadMap(GameCanvas.stringArg(command, 1), GameCanvas.stringArg(command, 2));
                this.backgroundPath = GameCanvas.stringArg(command, 3);
            }
            // '4 text,ms,clear' shows a timed message for ms milliseconds, 1000 by default. 'true'
            // blacks out the map behind it.
            case '4' -> {
                int length = this.intArg(command, 2);
                this.clearBackground = this.boolArg(command, 3);
                if (length <= 0) {
                    length = 1000;
                }
                this.showMessage(GameCanvas.stringArg(command, 1), length);
            }
            // 'D script' starts a battle with the actor in activeSlot. The script runs after a
            // win, the battle images load, and phase 51 opens the battle menu on the next frame.
            case 'D' -> {
                String text = GameCanvas.stringArg(command, 1);
                this.inputLocked = true;
                this.releaseImages();
                System.gc();
                this.pendingScript = text;
                if (this.backgroundPath != null) {
                    try {
                        if (this.battleBackground == null) {
                            this.battleBackground = Image.createImage(this.backgroundPath);
                        }
                    }
                    catch (Exception exception) {}
                }
                // One row of five columns, driven by the command wheel.
                this.battleMenu = new Menu(null, battleMenuLabels, 5, 30, 1, 5, iApp.screenWidth - 18);
                new Menu(null, attackMenuLabels, 5, 30, 2, 1, iApp.screenWidth - 18);
                this.battleSkillMenu = this.createSkillMenu(1);
                // The skill is read only if the skill menu has a selection; a negative index leaves
                // currentSkill unchanged.
                if (this.battleSkillMenu.getSelectedIndex() >= 0) {
                    this.currentSkill = new Skill(this.skillFiles[skillIds[this.battleSkillMenu.getSelectedIndex()]]);
                    this.battleSkillMenu.title = this.currentSkill.description;
                }
                try {
                    this.statusPanelImage = Image.createImage("/fightback.png");
                    this.commandCenter2 = Image.createImage("/shang.png");
                    this.commandCenter4 = Image.createImage("/ji.png");
                    this.commandCenter0 = Image.createImage("/gong.png");
                    this.commandCenter1 = Image.createImage("/pao.png");
                    this.commandCenter3 = Image.createImage("/wu.png");
                    this.commandHighlight2 = Image.createImage("/zihulu.png");
                    this.commandHighlight4 = Image.createImage("/nanhulu.png");
                    this.commandHighlight0 = Image.createImage("/lvhunu.png");
                    this.commandHighlight1 = Image.createImage("/qinghulu.png");
                    this.commandHighlight3 = Image.createImage("/honghulu.png");
                    this.hpBarImage = Image.createImage("/fighthp.png");
                    this.mpBarImage = Image.createImage("/fightmp.png");
                    this.enemyBarImage = Image.createImage("/fightFhp.png");
                    this.enemyPanelImage = Image.createImage("/shangjiemian.png");
                    this.commandWheelImage = Image.createImage("/luopan.png");
                }
                catch (IOException iOException) {
                }
                this.showCommandWheel = true;
                Menu.current = this.battleMenu;
                // Places the menu's own drawing below the 320-pixel screen, so only the command
                // wheel shows the choice.
                this.battleMenu.top = iApp.screenHeight + 8;
                screenState = 19;
                this.enterPhase(51);
                this.inputLocked = false;
            }
            // 'V' restores HP and MP to full.
            case 'V' -> {
                GameCanvas.healHp(player.maxHp);
                GameCanvas.healMp(player.maxMp);
            }
            // '< name,dir,x,y,w,h' spawns /name.r at tile x, y. When both spreads are positive,
            // random offsets are added; Random.nextInt() % w can be negative, so w 3 gives -2 to
            // 2.
            case '<' -> {
                String name = GameCanvas.stringArg(command, 1);
                int direction = GameCanvas.parseDirection(GameCanvas.stringArg(command, 2).toLowerCase());
                int startX = this.intArg(command, 3);
                int startY = this.intArg(command, 4);
                int spreadX = 0;
                int spreadY = 0;
                int spreadW = this.intArg(command, 5);
                int spreadH = this.intArg(command, 6);
                if (spreadW > 0 && spreadH > 0) {
                    spreadX = this.random.nextInt() % spreadW;
                    spreadY = this.random.nextInt() % spreadH;
                }
                this.spawnObject("/" + name + ".r", direction, startX + spreadX, startY + spreadY);
            }
            // '> dir' turns the player to l, r, u or d.
            case '>' -> {
                int dir = GameCanvas.parseDirection(GameCanvas.stringArg(command, 1).toLowerCase());
                player.face(dir);
            }
            case ':' -> GameCanvas.gotoLabel(GameCanvas.stringArg(command, 1));
            // 'G 1' opens the item shop. 'G 2,n' opens the equipment shop listing the first n
            // catalogue entries.
            case 'G' -> {
                int mode = this.intArg(command, 1);
                int value = this.intArg(command, 2);
                if (mode == 1) {
                    this.shopMenu = new Menu(null, itemTradeLabels, 65, 70, 2, 1, 100);
                    screenState = 20;
                } else if (mode == 2) {
                    // Only values from 1 to equipNames.length are kept; anything else offers the
                    // full list.
                    if (value > 0 && value <= equipNames.length) {
                        this.shopCount = value;
                    } else {
                        this.shopCount = equipNames.length;
                    }
                    this.equipShopMenu = new Menu(null, equipTradeLabels, 65, 70, 2, 1, 100);
                    screenState = 33;
                }
            }
            // 'I' ends the map transition and switches to map walking, first applying a pending
            // save snapshot.
            case 'I' -> {
                this.loadTicks = 0;
                if (this.hasSave) {
                    this.hasSave = false;
                    // Restores the snapshot loadGame took: the map offsets, the map position, the
                    // screen position and the facing. hasSave is cleared, so the restore happens
                    // only once.
                    this.viewX = this.savedViewX;
                    this.viewY = this.savedViewY;
                    player.worldX = this.savedWorldX;
                    player.worldY = this.savedWorldY;
                    player.x = this.savedScreenX;
                    player.y = this.savedScreenY;
                    player.direction = this.savedDirection;
                    this.mapView.render(this.groundLayer, this.viewX, this.viewY);
                }
                this.popupVisible = false;
                screenState = 11;
            }
            // '@ id' removes that actor.
            case '@' -> this.removeObject(this.intArg(command, 1));
            // '= x,y,step' scrolls the view by x and y pixels, step pixels per frame, while input
            // is locked.
            case '=' -> {
                int x = this.intArg(command, 1);
                int y = this.intArg(command, 2);
                int step = this.intArg(command, 3);
                this.jumpX = x;
                this.jumpY = y;
                this.scrollStep = step;
                screenState = 15;
                this.enterPhase(50);
                uiMode = 4;
            }
            // 'E' leaves the battle for the map through refreshStatus.
            case 'E' -> this.refreshStatus();
            case ']' -> this.levelUp();
            // '7 name,value' declares an entry only if the name is new. An existing entry keeps
            // its value.
            case '7' -> {
                String varName = GameCanvas.stringArg(command, 1);
                int value = this.intArg(command, 2);
                if (GameCanvas.findEntryIndex(varName) == -1) {
                    Entry newEntry = new Entry();
                    newEntry.name = varName;
                    newEntry.value = value;
                    entries.addElement(newEntry);
                }
            }
            // '9 cond,label'. cond is a name, one of < = > ! and a number, such as "gs>2".
            // Operators are searched in the order < = > !, not by position. A true test jumps to
            // the label; a false test with no label skips to the next "a" line. Unknown names
            // count as 0.
            case '9' -> {
                String rawCond = GameCanvas.stringArg(command, 1);
                int varValue = 0;
                String[] ops = new String[]{"<", "=", ">", "!"};
                int opIndex = 0;
                int opPos = 0;
                for (int i = 0; i < ops.length; ++i) {
                    if ((opPos = rawCond.indexOf(ops[i])) >= 0) {
                        opIndex = i;
                        break;
                    }
                }
                String varName = rawCond.substring(0, opPos);
                for (int j = 0; j < entries.size(); ++j) {
                    Entry entry = (Entry)entries.elementAt(j);
                    if (entry.name.toLowerCase().compareTo(varName.toLowerCase()) != 0) continue;
                    varValue = entry.value;
                    break;
                }
                // Example: entry gs holding 3 with "gs>2" finds '>' at position 2, reads rhs 2 and
                // jumps, since 3 > 2.
                int rhs = GameCanvas.parseInt(rawCond.substring(opPos + 1, rawCond.length()));
                boolean condMet = false;
                if (opPos < 0) {
                    condMet = false;
                } else {
                    switch (opIndex) {
                        case 0: {
                            condMet = varValue < rhs;
                            break;
                        }
                        case 2: {
                            condMet = varValue > rhs;
                            break;
                        }
                        case 1: {
                            condMet = varValue == rhs;
                            break;
                        }
                        case 3: {
                            condMet = varValue != rhs;
                            break;
                        }
                        default: {
                            condMet = true;
                        }
                    }
                }
                if (condMet) {
                    GameCanvas.gotoLabel(GameCanvas.stringArg(command, 2));
                } else if (GameCanvas.stringArg(command, 2).length() <= 0) {
                    // no target label: skip ahead to the next "a" line
                    for (int i = commandCounter; i < commandQueue.size() && ((String)commandQueue.elementAt(i)).compareTo("a") != 0; ++i) {
                        ++commandCounter;
                    }
                }
            }
            // '5 id,show' gives an item, with a message when show is true.
            case '5' -> this.addItem(this.intArg(command, 1), this.boolArg(command, 2));
            case 'P' -> this.removeItem(this.intArg(command, 1), this.boolArg(command, 2));
            // ';' ends the script: the queue is skipped to its end and walking resumes.
            case ';' -> {
                uiMode = 5;
                commandCounter = commandQueue.size();
            }
            // '6 script' replaces the queue with another script.
            case '6' -> {
                this.previousMapName = this.mapName;
                uiMode = 5;
                GameCanvas.loadScript(dataLoader, GameCanvas.stringArg(command, 1));
                commandCounter = -1;
            }
            // '_ text,index' sets a quest line. The text "null" clears it.
            case '_' -> {
                String text = GameCanvas.stringArg(command, 1);
                this.questIndex = this.intArg(command, 2);
                if (text.compareTo("null") == 0) {
                    this.questLog[this.questIndex] = "";
                } else {
                    this.questLog[this.questIndex] = text;
                }
            }
            // '\ image,x,y,frames' shows an image from the map pack for that many painted frames.
            case '\\' -> {
                this.flashImage = null;
                this.flashY = 0;
                this.flashX = 0;
                this.flashTicks = 0;
                this.flashDuration = 0;
                this.flashImage = dataLoader.getImage(GameCanvas.stringArg(command, 1));
                this.flashX = this.intArg(command, 2);
                this.flashY = this.intArg(command, 3);
                this.flashDuration = this.intArg(command, 4);
            }
            // '? layer,x,y,value' writes one tile byte at the same offset isWalkable reads, 4 + 2
            // * (y * mapCols + x) + layer.
            case '?' -> {
                int layer = this.intArg(command, 1);
                int x = this.intArg(command, 2);
                int y = this.intArg(command, 3);
                int val = this.intArg(command, 4);
                dataLoader.data[((y * mapCols + x) << 1) + layer + 4] = (byte)val;
            }
            case '^' -> {
                try {
                    Image.createImage(GameCanvas.stringArg(command, 1));
                }
                catch (IOException iOException) {
                }
                GameCanvas.wrapText(GameCanvas.stringArg(command, 2), iApp.screenWidth - 40);
            }
            // 'N id,show' learns and 'O id,show' forgets a skill.
            case 'N' -> this.learnSkill((byte)this.intArg(command, 1), this.boolArg(command, 2));
            case 'O' -> this.removeSkill((byte)this.intArg(command, 1), this.boolArg(command, 2));
            // 'B id,dir,tiles' walks an actor that many tiles on screen 36.
            case 'B' -> {
                this.targetId = this.intArg(command, 1);
                this.moveActor(GameCanvas.parseDirection(GameCanvas.stringArg(command, 2).toLowerCase()), this.intArg(command, 3));
            }
            // 'F dir,tiles' moves the player in the direction opposite to dir.
            case 'F' -> {
                this.targetId = 0;
                int direction = GameCanvas.parseDirection(GameCanvas.stringArg(command, 1).toLowerCase());
                int opposite = direction == 1 ? 3 : (direction == 3 ? 1 : (direction == 2 ? 4 : (direction == 4 ? 2 : 1)));
                this.moveActor(opposite, this.intArg(command, 2));
            }
            // 'd id,n' and 'e id,n' set an actor's action and animation.
            case 'd' -> this.findObjectById(this.intArg(command, 1)).setAction(this.intArg(command, 2));
            case 'e' -> this.findObjectById(this.intArg(command, 1)).setAnimation(this.intArg(command, 2), 200);
            // 'Q text,ms,style' shows a popup without pausing the queue.
            case 'Q' -> this.showListMenu(GameCanvas.stringArg(command, 1), this.intArg(command, 2), (byte)this.intArg(command, 3));
            // 'h n,name1,value1,...' adds n entries. Example: "h2,a,1,b,5" adds a = 1 and b = 5.
            // Unlike '7' it does not check existing names, and lookups find the first entry with a
            // name.
            case 'h' -> {
                int len = this.intArg(command, 1);
                int pos = 0;
                for (int i = 0; i < len; ++i) {
                    Entry newEntry = new Entry();
                    newEntry.name = GameCanvas.stringArg(command, pos + 2);
                    newEntry.value = this.intArg(command, pos + 3);
                    entries.addElement(newEntry);
                    pos += 2;
                }
            }
            // '8 name,value,op' changes an entry by *, +, - or /, or sets it when op is missing or
            // any other character. Unknown names are ignored.
            case '8' -> {
                String entryName = GameCanvas.stringArg(command, 1);
                int value = this.intArg(command, 2);
                String op = GameCanvas.stringArg(command, 3);
                if (GameCanvas.findEntryIndex(entryName) != -1) {
                    Entry entry = (Entry)entries.elementAt(GameCanvas.findEntryIndex(entryName));
                    if (op != null && op.trim().length() > 0) {
                        switch ((byte)op.charAt(0)) {
                            case '*': {
                                entry.value *= value;
                                break;
                            }
                            case '+': {
                                entry.value += value;
                                break;
                            }
                            case '-': {
                                entry.value -= value;
                                break;
                            }
                            case '/': {
                                entry.value /= value;
                                break;
                            }
                            default: {
                                entry.value = value;
                            }
                        }
                    } else {
                        entry.value = value;
                    }
                }
            }
            // '[ name,n' sets the entry to a random value from 0 to n - 1.
            case '[' -> {
                String varName = GameCanvas.stringArg(command, 1);
                if (GameCanvas.findEntryIndex(varName) != -1) {
                    Entry node = (Entry)entries.elementAt(GameCanvas.findEntryIndex(varName));
                    node.value = Math.abs(this.random.nextInt() % this.intArg(command, 2));
                }
            }
            // 'U' saves silently.
            case 'U' -> this.saveGame();
            // 'W ms' is a blank timed pause: the empty message wraps to no lines, so nothing is
            // drawn over the map.
            case 'W' -> {
                int duration;
                if ((duration = this.intArg(command, 1)) <= 0) {
                    duration = 1000;
                }
                this.showMessage("", duration);
            }
            case 'M' -> {
                String name = GameCanvas.stringArg(command, 1);
                this.mapName = name;
                // Reloads only when the name changes. The old background and loader are dropped
                // and collected before the new ResourcePack is built, so the old and new map data are
                // never held at the same time.
                if (this.loadedMapName.compareTo(name) != 0) {
                    tileset = null;
                    System.gc();
                    GameCanvas.resetImageCache();
                    dataLoader = null;
                    System.gc();
                    this.loadedMapName = name;
                    dataLoader = new ResourcePack(name);
                    uiMode = UI_RUN_COMMANDS;
                }
            }
            // 'j image' shows /image full screen on screen 110 with input locked until run ends
            // it.
            case 'j' -> {
                String imageName = GameCanvas.stringArg(command, 1);
                this.intArg(command, 2);
                this.intArg(command, 3);
                this.inputLocked = true;
                if (imageName != null) {
                    try {
                        this.splashImage = Image.createImage("/" + imageName);
                    }
                    catch (Exception exception) {}
                }
                uiMode = 4;
                screenState = 110;
            }
            // 'k name,x,y' plays /name.asp with /name.png at x, y on screen 112 and returns to the
            // current screen when it finishes.
            case 'k' -> {
                String name = GameCanvas.stringArg(command, 1);
                int x = this.intArg(command, 2);
                int y = this.intArg(command, 3);
                this.animationX = x;
                this.animationY = y;
                this.animation = new SpriteSheet("/" + name + ".asp", "/" + name + ".png");
                this.animation.setLoop(true);
                this.animation.setFrame(0);
                this.stateBeforeAnimation = screenState;
                this.inputLocked = true;
                uiMode = 4;
                screenState = 112;
            }
            // 'C id,bool' switches an actor on or off, 'L' and 'K' set its defeat and talk
            // scripts, 'A' turns an actor found by name, 'g' removes one by name and 'c' sets its
            // speed.
            case 'C' -> this.findObjectById(this.intArg(command, 1)).active = this.boolArg(command, 2);
            case 'L' -> this.findObjectById(this.intArg(command, 1)).defeatScript = GameCanvas.stringArg(command, 2).trim();
            case 'K' -> this.findObjectById(this.intArg(command, 1)).script = GameCanvas.stringArg(command, 2);
            case 'A' -> this.findObjectById(GameCanvas.findIdByName(GameCanvas.stringArg(command, 1))).direction = (byte)GameCanvas.parseDirection(GameCanvas.stringArg(command, 2).toLowerCase());
            case 'g' -> this.removeObject(GameCanvas.findIdByName(GameCanvas.stringArg(command, 1)));
            case 'c' -> this.findObjectById(this.intArg(command, 1)).speed = this.intArg(command, 2);
            // 'b n' completes premium option n. On success it grants the reward and saves; on
            // failure it shows an error. The end of either message lets run restore running and
            // return to where the purchase began.
            case 'b' -> {
                switch (this.intArg(command, 1)) {
                    case 1: {
                        if (this.smsSender.send((byte)11) == 0) {
                            player.money += 5000;
                            this.saveGame();
                            this.showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002", 1500);
                            break;
                        }
                        this.running = true;
                        this.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                        break;
                    }
                    case 2: {
                        if (this.smsSender.send((byte)11) == 0) {
                            // Five levels, each one capped at 99 by levelUp.
                            for (int i = 0; i < 5; ++i) {
                                this.levelUp();
                            }
                            this.saveGame();
                            this.showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u7b49\u7ea7\u4e0a\u965099\u7ea7\uff0c\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002", 1500);
                            break;
                        }
                        this.running = true;
                        this.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                        break;
                    }
                    case 3: {
                        if (this.smsSender.send((byte)11) == 0) {
                            this.expMultiplier = 2;
                            this.seedMultiplier = 2;
                            this.saveGame();
                            this.showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002", 1500);
                            break;
                        }
                        this.running = true;
                        this.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                        break;
                    }
                    case 4: {
                        if (this.smsSender.send((byte)11) == 0) {
                            this.bonusUnlock = 2;
                            Entry ent = (Entry)entries.elementAt(GameCanvas.findEntryIndex("bx33"));
                            ent.value = 3;
                            this.saveGame();
                            this.showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002", 1500);
                            break;
                        }
                        this.running = true;
                        this.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                        break;
                    }
                    case 5: {
                        if (this.smsSender.send((byte)11) == 0) {
                            this.skillsUnlocked = 2;
                            this.saveGame();
                            this.showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u6240\u6709\u6280\u80fd\u5df2\u7ecf\u6210\u529f\u5f00\u542f,\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002", 1500);
                            break;
                        }
                        this.running = true;
                        this.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                        break;
                    }
                    case 99: {
                        if (this.smsSender.send((byte)11) == 0) {
                            GameCanvas.healHp(player.maxHp);
                            GameCanvas.healMp(player.maxMp);
                            this.showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u590d\u6d3b\u5e76\u52a0\u6ee1\u8840\u7cbe\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301", 1500);
                            break;
                        }
                        this.running = true;
                        // On failure, this option also resets titleSelection and sets gameOver.
                        this.titleSelection = 0;
                        this.gameOver = true;
                        this.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                        break;
                    }
                    default:
                        break;
                }
            }
            // 'H title' shows a map title and the transition screen 13.
            case 'H' -> this.showMapTitle(GameCanvas.stringArg(command, 1));
            default -> {}
        }
        return true;
    }

    /**
     * l gives 2, r gives 4, d gives 1 and u gives 3; anything else gives 1.
     */
    private static int parseDirection(String direction) {
        int dir = 1;
        if (direction.compareTo("l") == 0) {
            dir = 2;
        } else if (direction.compareTo("r") == 0) {
            dir = 4;
        } else if (direction.compareTo("d") == 0) {
            dir = 1;
        } else if (direction.compareTo("u") == 0) {
            dir = 3;
        }
        return dir;
    }

    // Moves the script pointer to the line "label:", ignoring case.
    private static void gotoLabel(String label) {
        // The label is compared ignoring case, and the pointer lands on the label line itself. If
        // no line matches, commandCounter stays unchanged.
        for (int i = 0; i < commandQueue.size(); ++i) {
            // The label match is exact apart from case, so spaces around the name count.
            String line = ((String)commandQueue.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(label + ":") != 0) continue;
            commandCounter = i;
            return;
        }
    }

  /**
   * Compares ignoring case and returns the first match, or -1.
   */
  private static int findEntryIndex(String name) {
    for(int index = 0; index < entries.size(); ++index) {
      if(((Entry)entries.elementAt(index)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return index;
      }
    }

    return -1;
  }

  /**
   * Returns the index-th comma-separated field after the command character, counting from 1.
   * Example: "1Bob,Hi there,/p.png" gives "Bob", "Hi there" and "/p.png". Fields are not trimmed.
   */
  private static String stringArg(String line, int index) {
    try {
      String list;
      // Nothing after the command character gives null for every index.
      if((list = line.substring(1, line.length()).trim()).length() <= 0) {
        return null;
      } else {
        // The added comma marks the end of the last field. One index past the last gives "", and
        // any further index gives null.
        return splitField(list + ",", index, ",");
      }
    } catch(Exception e) {
      return null;
    }
  }

  /**
   * Only the text "true", ignoring case, counts; a missing field gives false.
   */
  private boolean boolArg(String line, int index) {
    try {
      if(stringArg(line, index).toLowerCase().compareTo("true") != 0) {
        return false;
      } else {
        return true;
      }
    } catch(Exception e) {
      return false;
    }
  }

  /**
   * Missing or non-numeric fields give 0.
   */
  private int intArg(String line, int index) {
    if(stringArg(line, index) != null) {
      try {
        return parseInt(stringArg(line, index));
      } catch(Exception e) {
        return 0;
      }
    } else {
      return 0;
    }
  }

  // Returns the 1-based index-th field of text split by separator, or null if there is none.
  public static String splitField(String text, int index, String separator) {
    int start;
    // Indexes below 1 give null.
    if(index < 1) {
      start = -1;
    } else if(index == 1) {
      start = 0;
    } else {
      int searchFrom = 0;
      int fieldCount = 1;

      // Counts separators from the start until the one before the wanted field; its end plus the
      // separator length is the field's start. Example: "a-b-c" with index 2 starts at 2.
      while(true) {
        int found = text.indexOf(separator, searchFrom);
        ++fieldCount;
        if(found == -1) {
          start = -1;
          break;
        }

        searchFrom = found + separator.length();
        if(fieldCount == index) {
          start = searchFrom;
          break;
        }
      }
    }

    if(start == -1) {
      return null;
    } else {
      // A second scan finds the separator that ends the field, or the text end for the last one,
      // so "a-b-c" index 2 gives "b".
      int end;
      if(index >= 1) {
        int searchFrom = 0;
        int fieldCount = 0;

        int found;
        while(true) {
          found = text.indexOf(separator, searchFrom);
          ++fieldCount;
          if(found == -1) {
            end = text.length();
            break;
          }

          if(fieldCount == index) {
            end = found;
            break;
          }

          searchFrom = found + separator.length();
        }
      } else {
        end = -1;
      }

      return text.substring(start, end);
    }
  }

  /**
   * Any failure gives 0, including null and text with surrounding spaces.
   */
  public static int parseInt(String text) {
    try {
      return Integer.valueOf(text);
    } catch(Exception e) {
      return 0;
    }
  }

  // Decodes UTF-8 encoded bytes into a string, leaving out the first character (the byte-order
  // mark the text files start with). A sequence cut short by the end of the data is dropped.
  public static String decodeUtf8(byte[] data, int offset, int length) {
    // Each input byte yields at most one char, so twice the length is always enough room.
    char[] chars = new char[length << 1];
    int pos = 0;
    int count = 0;

    while(pos < length) {
      try {
        char ch;
        // A lead byte with bit 0x20 set is read as three bytes, otherwise as two. Example: 0xC3
        // 0xA9 gives (3 << 6) + 0x29 = 0xE9.
        if((data[pos + offset] & 0x80) != 0) {
          if((data[pos + offset] & 0x20) != 0) {
            ch = (char)(((data[pos + offset] & 0xf) << 12) + ((data[pos + 1 + offset] & 0x3f) << 6) + (data[pos + 2 + offset] & 0x3f));
            pos += 3;
          } else {
            ch = (char)(((data[pos + offset] & 0x1f) << 6) + (data[pos + 1 + offset] & 0x3f));
            pos += 2;
          }
        } else {
          ch = (char)data[pos + offset];
          ++pos;
        }

        chars[count++] = ch;
      } catch(Exception e) {
        break;
      }
    }

    // The first decoded character is left out.
    return new String(chars, 1, count - 1);
  }

  // Reads a big-endian int from the first four bytes.
  public static int readInt(byte[] data) {
    // Example: bytes 00 00 01 2C give 300.
    return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
  }

  /**
   * Called when the canvas is hidden. Only while running is true does it record the screen on the
   * first hide, stop the music, clear the keys and show the pause screen.
   */
  public final void hideNotify() {
    if(this.running) {
        if(++this.hideCount == 1) {
            pausedState = screenState;
      }

        if(soundOn == 1 && musicPlayer != null) {
        musicPlayer.stop();
        }

        this.rightPressed = false;
        this.leftPressed = false;
        this.downPressed = false;
        this.upPressed = false;
        this.firePressed = false;
        screenState = 38;

    }
  }

  /**
   * Returning from pause is left to the -7 key on screen 38.
   */
  public final void showNotify() {
  }

  /**
   * Draws a bordered panel from the frameImages pieces: a dark fill, the top and bottom edges
   * tiled across, the side edges tiled down, each under its own clip, and the four corners last.
   */
  public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean flag) {
      if(width < 8) {
          width = 8;
      }

    if(height < 16) {
        height = 16;
    }

      graphics.setColor(88, 96, 78);
      // The fill is inset 3 pixels on the left, top and right.
      graphics.fillRect(x + 3, y + 3, width - 6, height - 3);

      graphics.setClip(x - 3, y, width - 4, height);

    // One extra piece is drawn past the width, and the clip trims the overflow.
    for(int column = 0; column < width / frameImages[1].getWidth() + 1; ++column) {
        drawImageIfPresent(graphics, frameImages[1], x + frameImages[1].getWidth() * column + 4, y);
        drawImageIfPresent(graphics, frameImages[7], x + frameImages[1].getWidth() * column + 4, y + height - frameImages[7].getHeight());
    }

    if(width > 8 && height > 8) {
        graphics.setClip(x, y + 3, width, height - 6);

      for(int row = 0; row < height / frameImages[3].getHeight() + 1; ++row) {
          drawImageIfPresent(graphics, frameImages[3], x, y + frameImages[3].getHeight() * row);
          drawImageIfPresent(graphics, frameImages[5], x + width - frameImages[5].getWidth(), y + frameImages[5].getHeight() * row);
      }
    }

    // The clip is reset before the corners so they are drawn whole.
    if(width > 8 && height > 8) {
        graphics.setClip(0, 0, iApp.width, iApp.height);
        drawImageIfPresent(graphics, frameImages[0], x, y);
        drawImageIfPresent(graphics, frameImages[2], x + width - frameImages[2].getWidth(), y);
        drawImageIfPresent(graphics, frameImages[6], x, y + height - frameImages[6].getHeight());
        drawImageIfPresent(graphics, frameImages[8], x + width - frameImages[8].getWidth(), y + height - frameImages[8].getHeight());
    }

  }

  /**
   * Same sum as the other measureText, for any font; paint uses it to centre text.
   */
  private static int measureText(String text, Font font) {
    int width = 0;

    for(int index = 0; index < text.length(); ++index) {
        width += font.charWidth(text.charAt(index));
    }

    return width;
  }
}
