import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    private static byte mode;
    private static String[] skillNames;
    private static String[] skillDescriptions;
    private static String[] battleMenuItems;
    private static String[] battleSubMenuItems;
    private static String[] herbNames;
    private static int[] itemPrices;
    private static String[] herbDescriptions;
    private static String[] equipNames;
    private static String[] equipDescriptions;
    private static String[] equipDetails;
    private static int[] equipPrices;
    private static int[] attackBonuses;
    private static String[] shopMenuItems;
    private static String[] sellMenuItems;
    static byte gameState;
    private Image fightBackImage;
    private Image titleImage;
    private Image btnImageA;
    private Image btnImageB;
    private Image fightFhpImage;
    private Image iconImage;
    private Image charImageQ;
    private Image charImageR;
    private Image buttonImage;
    private Image bgImage;
    private Image bannerImage;
    private Image arrowImage;
    private Image charImageW;
    private Image charImageX;
    private Image charImageY;
    private Image badgeImage;
    public static Engine engine;
    static Loader dataLoader;
    static Loader coPack;
    static int frameCounter;
    static boolean paused;
    static Image backImage;
    static Cursor player;
    private int mapX;
    private int mapY;
    private String[] tileNames;
    private static int mapCols;
    private static int mapRows;
    private int tileWidth;
    private int tileHeight;
    private boolean busy;
    private String mapName = null;
    private byte recentCount;
    private int[] pendingSlots = new int[10];
    private String previousMapName;
    private String loadedMapName = new String(" ");
    private boolean hasSave;
    private int playerLevel;
    private int playerExp;
    private int followX;
    private int followY;
    private int playerAttack;
    private int playerDefense;
    private byte savedMapMode;
    private Random random = new Random();
    private static byte[] mapIndices;
    private int shopCount;
    private Menu battleMenu;
    private Menu shopMenu;
    private Menu sellMenu;
    private Menu mapMenu;
    private static String[] dialogLines;
    private String speakerName;
    private boolean inEvent;
    private int frameIndex = 0;
    private String messageText;
    private boolean clearBackground;
    private int activeIndex;
    private int jumpX;
    private int jumpY;
    private int jumpMap;
    private Image overlayImage;
    private int fadeX;
    private int fadeY;
    private int fadeTotal;
    private int fadeStep;
    private int idleTicks2;
    private String backgroundPath;
    private Image battleBackImage;
    private Image sayBackImage;
    private Image bottomOverlay;
    private String[] menuItems;
    private int menuCount;
    private int expRate = 1;
    private int goldRate = 1;
    private int skillsUnlocked = 0;
    private int bonusUnlock = 0;
    private static int gameTick;
    private static Vector commandQueue;
    private static Vector entries;
    private static int scriptState;
    private ResourceLoader resourceLoader;
    private byte[][] tileData;
    private MapView mapView;
    private String[] mapFiles = {"/m01.r", "/m02.r", "/m03.r", "/m04.r", "/m05.r", "/m06.r", "/m07.r", "/m08.r"};
    private ItemData currentLevel;
    private boolean showBattleMenu = true;
    private boolean gameOver = false;
    private SpriteSheet animation;
    private byte stateBeforeAnimation = -1;
    private int aniX;
    private int aniY;
    private Image extraImage;
    boolean running = true;
    private byte reviveStep;

    // Runs one script line; its first character selects the command. Label lines end with ':'.
    private boolean runCommand(String script) {
        // Label lines do nothing when run, so a jump that lands on one just moves on. The script
        // line must not be empty, or charAt throws.
        if (script.charAt(script.length() - 1) == ':') {
            return true;
        }
        String command = script;
        switch (script.charAt(0)) {
            case 'R' -> {
                int x = this.intArg(command, 1);
                int y = this.intArg(command, 2);
                // Stores a cell number built from y+1 and mapRows. Example: x=3, y=2, mapRows=20
                // gives 63. pendingSlots holds 10 entries, so recentCount must stay below 10.
                this.pendingSlots[this.recentCount] = (y + 1) * mapRows + x;
                this.recentCount++;
            }
            case 'S' -> {
                int x = this.intArg(command, 1);
                int y = this.intArg(command, 2);
                int index = this.tileIndexAt(y * mapCols + x);
                if (index >= 0) {
                    this.tileNames[index] = null;
                }
            }
            case '0' -> {
                int targetX = this.intArg(command, 1);
                int targetY = this.intArg(command, 2);
                this.mapY = 0;
                this.mapX = 0;
                player.reset();
                // The player starts from the reset position and is moved one step at a time, first
                // right and then down, until the pixel position reaches the target tile. Example:
                // tileWidth=16, target x=5, start 0, speed 4 takes 20 steps. The view is set only
                // once, after all the steps.
                for (int px = player.pixelX; px < targetX * this.tileWidth; px += player.speed) {
                    this.moveStep(2);
                }
                for (int py = player.pixelY; py < targetY * this.tileHeight; py += player.speed) {
                    this.moveStep(3);
                }
                this.mapView.setMap(this.tileData, this.mapX, this.mapY);
            }
            case '1' -> {
                try {
                    // If loading fails, the image from the previous dialog stays in place. The
                    // same holds for the portrait below.
                    this.sayBackImage = Image.createImage("/backsay.png");
                }
                catch (IOException iOException) {
                }
                String npcName = GameCanvas.stringArg(command, 1);
                String text = GameCanvas.stringArg(command, 2);
                String portraitPath = GameCanvas.stringArg(command, 3);
                this.frameIndex = 0;
                this.speakerName = npcName;
                try {
                    this.bottomOverlay = Image.createImage(portraitPath);
                }
                catch (IOException iOException) {
                }
                // Text is wrapped to the screen width minus 25 pixels.
                dialogLines = GameCanvas.wrapText(text, iApp.screenWidth - 25);
                gameState = 12;
                scriptState = 4;
            }
            case '2' -> this.startScene(this.intArg(command, 1));
            case '3' -> {
                this.setBattleInfo(GameCanvas.stringArg(command, 1), GameCanvas.stringArg(command, 2));
                this.backgroundPath = GameCanvas.stringArg(command, 3);
            }
            case '4' -> {
                int length = this.intArg(command, 2);
                this.clearBackground = this.boolArg(command, 3);
                // A length of zero or less falls back to 1000.
                if (length <= 0) {
                    length = 1000;
                }
                this.showMessage(GameCanvas.stringArg(command, 1), length);
            }
            case 'D' -> {
                String text = GameCanvas.stringArg(command, 1);
                this.busy = true;
                this.releaseSceneResources();
                // Scene resources are released and collected before the many battle images below
                // are loaded.
                System.gc();
                this.messageText = text;
                if (this.backgroundPath != null) {
                    try {
                        if (this.battleBackImage == null) {
                            this.battleBackImage = Image.createImage(this.backgroundPath);
                        }
                    }
                    catch (Exception exception) {}
                }
                this.battleMenu = new Menu(null, battleMenuItems, 5, 30, 1, 5, iApp.screenWidth - 18);
                new Menu(null, battleSubMenuItems, 5, 30, 2, 1, iApp.screenWidth - 18);
                this.mapMenu = this.createMenu(1);
                // Level data is read only if the map menu has a selection; a negative index leaves
                // currentLevel unchanged.
                if (this.mapMenu.selectedIndex() >= 0) {
                    this.currentLevel = new ItemData(this.mapFiles[mapIndices[this.mapMenu.selectedIndex()]]);
                    this.mapMenu.items = this.currentLevel.items;
                }
                // All images share one try block. The first one that fails to load leaves every
                // image after it unloaded.
                try {
                    this.fightBackImage = Image.createImage("/fightback.png");
                    this.charImageQ = Image.createImage("/shang.png");
                    this.charImageR = Image.createImage("/ji.png");
                    this.buttonImage = Image.createImage("/gong.png");
                    this.bgImage = Image.createImage("/pao.png");
                    this.bannerImage = Image.createImage("/wu.png");
                    this.arrowImage = Image.createImage("/zihulu.png");
                    this.charImageW = Image.createImage("/nanhulu.png");
                    this.charImageX = Image.createImage("/lvhunu.png");
                    this.charImageY = Image.createImage("/qinghulu.png");
                    this.badgeImage = Image.createImage("/honghulu.png");
                    this.btnImageA = Image.createImage("/fighthp.png");
                    this.btnImageB = Image.createImage("/fightmp.png");
                    this.fightFhpImage = Image.createImage("/fightFhp.png");
                    this.iconImage = Image.createImage("/shangjiemian.png");
                    this.titleImage = Image.createImage("/luopan.png");
                }
                catch (IOException iOException) {
                }
                this.showBattleMenu = true;
                Menu.current = this.battleMenu;
                // The battle menu starts below the bottom edge of the screen.
                this.battleMenu.top = iApp.screenHeight + 8;
                gameState = 19;
                this.playMusic(51);
                this.busy = false;
            }
            case 'V' -> {
                GameCanvas.restoreHp(player.maxHp);
                GameCanvas.restoreMp(player.maxMp);
            }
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
                    // nextInt() can be negative, so each offset falls in -(spread-1)..spread-1,
                    // which places the NPC on either side of the start. Example: spreadW=3 gives
                    // -2..2. No offset is applied unless both spreads are positive.
                    spreadX = this.random.nextInt() % spreadW;
                    spreadY = this.random.nextInt() % spreadH;
                }
                this.addNpc("/" + name + ".r", direction, startX + spreadX, startY + spreadY);
            }
            case '>' -> {
                int dir = GameCanvas.parseDirection(GameCanvas.stringArg(command, 1).toLowerCase());
                player.face(dir);
            }
            case ':' -> GameCanvas.gotoLabel(GameCanvas.stringArg(command, 1));
            case 'G' -> {
                int mode = this.intArg(command, 1);
                int value = this.intArg(command, 2);
                if (mode == 1) {
                    this.shopMenu = new Menu(null, shopMenuItems, 65, 70, 2, 1, 100);
                    gameState = 20;
                } else if (mode == 2) {
                    // Only values from 1 to equipDetails.length are kept; anything else offers the
                    // full list.
                    if (value > 0 && value <= equipDetails.length) {
                        this.shopCount = value;
                    } else {
                        this.shopCount = equipDetails.length;
                    }
                    this.sellMenu = new Menu(null, sellMenuItems, 65, 70, 2, 1, 100);
                    gameState = 33;
                }
            }
            case 'I' -> {
                this.idleTicks2 = 0;
                if (this.hasSave) {
                    this.hasSave = false;
                    // Restores the snapshot held in these fields: playerLevel and playerExp hold
                    // the map offsets, followX and followY hold the pixel position, playerAttack
                    // and playerDefense hold the tile. hasSave is cleared, so the restore happens
                    // only once.
                    this.mapX = this.playerLevel;
                    this.mapY = this.playerExp;
                    player.pixelX = this.followX;
                    player.pixelY = this.followY;
                    player.tileX = this.playerAttack;
                    player.tileY = this.playerDefense;
                    player.direction = this.savedMapMode;
                    this.mapView.setMap(this.tileData, this.mapX, this.mapY);
                }
                this.inEvent = false;
                gameState = 11;
            }
            case '@' -> this.selectCharacter(this.intArg(command, 1));
            case '=' -> {
                int x = this.intArg(command, 1);
                int y = this.intArg(command, 2);
                int exp = this.intArg(command, 3);
                this.jumpX = x;
                this.jumpY = y;
                this.jumpMap = exp;
                gameState = 15;
                this.playMusic(50);
                scriptState = 4;
            }
            case 'E' -> this.settleBattle();
            case ']' -> this.levelUp();
            case '7' -> {
                String varName = GameCanvas.stringArg(command, 1);
                int value = this.intArg(command, 2);
                // Defines the variable only if it is absent. An existing variable keeps its
                // current value.
                if (GameCanvas.findEntryIndex(varName) == -1) {
                    Entry newEntry = new Entry();
                    newEntry.name = varName;
                    newEntry.value = value;
                    entries.addElement(newEntry);
                }
            }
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
                // Operators are searched in the order <, =, >, ! and the first one found splits
                // the text; the variable name is matched ignoring case, and a variable that does
                // not exist compares as 0. Example: "gold>100" with gold = 150 gives 150 > 100,
                // which is true.
                int rhs = GameCanvas.parseValue(rawCond.substring(opPos + 1, rawCond.length()));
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
                    for (int i = gameTick; i < commandQueue.size() && ((String)commandQueue.elementAt(i)).compareTo("a") != 0; ++i) {
                        ++gameTick;
                    }
                }
            }
            case '5' -> this.addItem(this.intArg(command, 1), this.boolArg(command, 2));
            case 'P' -> this.removeItem(this.intArg(command, 1), this.boolArg(command, 2));
            case ';' -> {
                // Ends the script by moving the pointer past the last line.
                scriptState = 5;
                gameTick = commandQueue.size();
            }
            case '6' -> {
                this.previousMapName = this.mapName;
                scriptState = 5;
                GameCanvas.loadScript(dataLoader, GameCanvas.stringArg(command, 1));
                // The pointer is set to one before the first line of the newly loaded script.
                gameTick = -1;
            }
            case '_' -> {
                String text = GameCanvas.stringArg(command, 1);
                this.menuCount = this.intArg(command, 2);
                if (text.compareTo("null") == 0) {
                    // The literal text "null" stores an empty menu entry.
                    this.menuItems[this.menuCount] = "";
                } else {
                    this.menuItems[this.menuCount] = text;
                }
            }
            case '\\' -> {
                // Fade fields are reset before the new overlay and its parameters are set.
                this.overlayImage = null;
                this.fadeY = 0;
                this.fadeX = 0;
                this.fadeStep = 0;
                this.fadeTotal = 0;
                this.overlayImage = dataLoader.getImage(GameCanvas.stringArg(command, 1));
                this.fadeX = this.intArg(command, 2);
                this.fadeY = this.intArg(command, 3);
                this.fadeTotal = this.intArg(command, 4);
            }
            case '?' -> {
                int layer = this.intArg(command, 1);
                int x = this.intArg(command, 2);
                int y = this.intArg(command, 3);
                int val = this.intArg(command, 4);
                // Each map cell takes two bytes in the loader data, one per layer, after the first
                // 4 bytes. Example: x=2, y=1, mapCols=10, layer=1 gives (12<<1)+1+4 = 29.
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
            case 'N' -> this.addSkill((byte)this.intArg(command, 1), this.boolArg(command, 2));
            case 'O' -> this.removeSkill((byte)this.intArg(command, 1), this.boolArg(command, 2));
            case 'B' -> {
                this.activeIndex = this.intArg(command, 1);
                this.movePlayer(GameCanvas.parseDirection(GameCanvas.stringArg(command, 2).toLowerCase()), this.intArg(command, 3));
            }
            case 'F' -> {
                this.activeIndex = 0;
                int direction = GameCanvas.parseDirection(GameCanvas.stringArg(command, 1).toLowerCase());
                int mode = 1;
                // Uses the opposite of the parsed direction: down(1) becomes 3, up(3) becomes 1,
                // left(2) becomes 4, right(4) becomes 2. Any other value falls back to 1.
                mode = direction == 1 ? 3 : (direction == 3 ? 1 : (direction == 2 ? 4 : (direction == 4 ? 2 : 1)));
                this.movePlayer(mode, this.intArg(command, 2));
            }
            case 'd' -> this.findObjectById(this.intArg(command, 1)).setState(this.intArg(command, 2));
            case 'e' -> this.findObjectById(this.intArg(command, 1)).playEffect(this.intArg(command, 2), 200);
            case 'Q' -> this.addObject(GameCanvas.stringArg(command, 1), this.intArg(command, 2), (byte)this.intArg(command, 3));
            case 'h' -> {
                int len = this.intArg(command, 1);
                int pos = 0;
                for (int i = 0; i < len; ++i) {
                    Entry newEntry = new Entry();
                    // Reads len name/value pairs starting at argument 2: the name is at 2+2i and
                    // the value at 3+2i. Unlike '7', no check is made for duplicate names.
                    newEntry.name = GameCanvas.stringArg(command, pos + 2);
                    newEntry.value = this.intArg(command, pos + 3);
                    entries.addElement(newEntry);
                    pos += 2;
                }
            }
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
                                // A value of 0 throws ArithmeticException here.
                                entry.value /= value;
                                break;
                            }
                            default: {
                                // An unknown operator, or none at all, assigns the value.
                                entry.value = value;
                            }
                        }
                    } else {
                        entry.value = value;
                    }
                }
            }
            case '[' -> {
                String varName = GameCanvas.stringArg(command, 1);
                if (GameCanvas.findEntryIndex(varName) != -1) {
                    Entry node = (Entry)entries.elementAt(GameCanvas.findEntryIndex(varName));
                    // The remainder falls in -(n-1)..n-1, so abs gives 0..n-1. An argument of 0
                    // throws ArithmeticException.
                    node.value = Math.abs(this.random.nextInt() % this.intArg(command, 2));
                }
            }
            case 'U' -> this.saveGame();
            case 'W' -> {
                int duration;
                // Waits with an empty message; a duration of zero or less falls back to 1000.
                if ((duration = this.intArg(command, 1)) <= 0) {
                    duration = 1000;
                }
                this.showMessage("", duration);
            }
            case 'M' -> {
                String name = GameCanvas.stringArg(command, 1);
                this.mapName = name;
                // Reloads only when the name changes. The old background and loader are dropped
                // and collected before the new Loader is built, so the old and new map data are
                // never held at the same time.
                if (this.loadedMapName.compareTo(name) != 0) {
                    backImage = null;
                    System.gc();
                    GameCanvas.releaseMapResources();
                    dataLoader = null;
                    System.gc();
                    this.loadedMapName = name;
                    dataLoader = new Loader(name);
                    scriptState = 3;
                }
            }
            case 'j' -> {
                String imagename = GameCanvas.stringArg(command, 1);
                this.intArg(command, 2);
                this.intArg(command, 3);
                this.busy = true;
                if (imagename != null) {
                    try {
                        this.extraImage = Image.createImage("/" + imagename);
                    }
                    catch (Exception exception) {}
                }
                scriptState = 4;
                gameState = 110;
            }
            case 'k' -> {
                String name = GameCanvas.stringArg(command, 1);
                int x = this.intArg(command, 2);
                int y = this.intArg(command, 3);
                this.aniX = x;
                this.aniY = y;
                this.animation = new SpriteSheet("/" + name + ".asp", "/" + name + ".png");
                this.animation.setLoop(true);
                this.animation.setFrame(0);
                // The current game state is kept so it can be returned to after the animation.
                this.stateBeforeAnimation = gameState;
                this.busy = true;
                scriptState = 4;
                gameState = 112;
            }
            case 'C' -> this.findObjectById(this.intArg(command, 1)).active = this.boolArg(command, 2);
            case 'L' -> this.findObjectById(this.intArg(command, 1)).label = GameCanvas.stringArg(command, 2).trim();
            case 'K' -> this.findObjectById(this.intArg(command, 1)).talkText = GameCanvas.stringArg(command, 2);
            case 'A' -> this.findObjectById(GameCanvas.findObjectIndex(GameCanvas.stringArg(command, 1))).direction = (byte)GameCanvas.parseDirection(GameCanvas.stringArg(command, 2).toLowerCase());
            case 'g' -> this.selectCharacter(GameCanvas.findObjectIndex(GameCanvas.stringArg(command, 1)));
            case 'c' -> this.findObjectById(this.intArg(command, 1)).speed = this.intArg(command, 2);
            case 'b' -> {
                switch (this.intArg(command, 1)) {
                    case 1: {
                        // Each option applies its reward and saves only when send returns 0. Any
                        // other result sets running and shows the failure text.
                        if (this.resourceLoader.send((byte)11) == 0) {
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
                        if (this.resourceLoader.send((byte)11) == 0) {
                            // Calls levelUp five times.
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
                        if (this.resourceLoader.send((byte)11) == 0) {
                            this.expRate = 2;
                            this.goldRate = 2;
                            this.saveGame();
                            this.showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002", 1500);
                            break;
                        }
                        this.running = true;
                        this.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                        break;
                    }
                    case 4: {
                        if (this.resourceLoader.send((byte)11) == 0) {
                            this.bonusUnlock = 2;
                            // The entry "bx33" must already exist, since a missing name gives
                            // index -1 and elementAt throws.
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
                        if (this.resourceLoader.send((byte)11) == 0) {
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
                        if (this.resourceLoader.send((byte)11) == 0) {
                            GameCanvas.restoreHp(player.maxHp);
                            GameCanvas.restoreMp(player.maxMp);
                            this.showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u590d\u6d3b\u5e76\u52a0\u6ee1\u8840\u7cbe\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301", 1500);
                            break;
                        }
                        this.running = true;
                        // On failure, this option also resets reviveStep and sets gameOver.
                        this.reviveStep = 0;
                        this.gameOver = true;
                        this.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                        break;
                    }
                    default:
                        break;
                }
            }
            case 'H' -> this.callScript(GameCanvas.stringArg(command, 1));
            default -> {}
        }
        return true;
    }

    /**
     * Maps d=1, l=2, u=3, r=4. Any other text, including upper case, gives 1, so callers lowercase
     * the input first.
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
        // no line matches, gameTick stays unchanged.
        for (int i = 0; i < commandQueue.size(); ++i) {
            String line = ((String)commandQueue.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(label + ":") != 0) continue;
            gameTick = i;
            return;
        }
    }
}
