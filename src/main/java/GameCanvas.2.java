import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;


/**
 * Game canvas whose run() is the frame loop. Most game state lives in static fields shared across
 * screens.
 */
public final class GameCanvas extends Canvas implements Runnable,CommandListener {
        private static byte mapInfo;
        private static String[] helpLabels;
        private static String[] statLabels;
        private static String[] menuLabels;
        private static String[] buyOptions;
        private static String[] battleMenuLabels;
        private static String[] herbDescriptions;
        private static String[] shopTitles;
        private static String[] equipDescriptions;
        private static String[] worldLabels;
        private static int[] attackBonuses;
        private static int[] equipPrices;
        /**
         * 10..99 are in-game screens, 100 and above front-end screens; see run().
         */
        static byte screenState;
        public static int frameDelay;
        static final Font defaultFont;
        private Image adImage;
        private Menu backMenu;
        public static MusicPlayer musicPlayer;
        static Loader dataLoader;
        static Loader coPack;
        private static byte cachedCount;
        private static byte cacheCapacity;
        /**
         * Parallel to cachedImages; entries 0..cachedCount-1 are in use.
         */
        private static String[] cachedKeys;
        private static Image[][] cachedImages;
        static int frameCounter;
        private static int actionType;
        static boolean inBattle;
        static Image backImage;
        static Cursor player;
        private static Vector actors;
        private int mapOffsetX;
        private int mapOffsetY;
        private String currentText;
        private int mapTileCols;
        private int mapTileRows;
        private boolean busy;
        private static int actionTime;
        private boolean actionPending;
        private int dataPos;
        private int scrollSpeed;
        private Image[] flashImages;
        private String caption;
        private String messageText = new String(" ");
        private int selectedRow = -1;
        private int armorId = -1;
        private boolean hasSave;
        private int playerLevel;
        private int playerExp;
        private int followX;
        private int followY;
        private int playerAttack;
        private int playerDefense;
        private byte savedMapMode;
        private static Vector inventory;
        /**
         * Slots hold -1 when empty; capacity is MAX_OBJECTS.
         */
        private static byte[] monsterIndexes;
        private static byte[] equipBag;
        private byte skillCount;
        private byte equipCount;
        /**
         * Holds the experience threshold for the next level; see nextLevelExp and levelUp.
         */
        private int goldAmount;
        private int expAmount;
        private Menu mainMenu;
        private Menu buyItemMenu;
        Menu confirmMenu2;
        private Menu skillBookMenu;
        private Menu buyEquipMenu;
        private Menu buyBookMenu;
        private int hpBar;
        private int progressGoal;
        private int progressTick;
        private int progressHue;
        private int fadeTime;
        private boolean isFading;
        private boolean drawingEffect;
        private int targetDir;
        private int counterDropY;
        private int counterDropX;
        private int targetId;
        private int actionDir;
        private int effectType;
        private int scrollStep;
        private int loadTicks;
        private Menu storeMenu;
        private String menuItems[];
        private int difficulty=1;
        private int speedMultiplier = 1;
        private int storeOffset = 0;
        private int selectedItem = 0;
        private byte nextScreenState = -1;
        private byte nextMenuState = -1;
        private static int commandCounter;
        private static Vector consecu_cmd;
        private static Vector entries;
        private static int uiState;
        /**
         * Also serves as the colour key that splitImageFrames makes transparent, so it must be a
         * full ARGB value.
         */
        private static int lastMenuId;
        private Engine animA;
        private Engine animB;
        private byte mapData[];
        private MapView mapView;
        private int nextScene = -1;
        private boolean gameOver = false;
        private Engine animation;
        private byte animationState = -1;
        private Image extractedImage;
        private int effectTime;
        boolean running = true;

        private static final byte SCREEN_TOM = 100;
        private static final byte SCREEN_TITLE = 101;
        private static final byte SCREEN_HELP = 102;
        private static final byte SCREEN_ABOUTS = 103;
        private static final int MAX_OBJECTS = 20;
        private static final int MAX_EQUIPS = 30;
        private static final byte    UI_CONSECU = 3;

        // Frame loop: advances the active screen, then waits out the frame delay.
        public final void run() {
                while (true) {
                        long t = System.currentTimeMillis();
                        // States 10..99 are in-game screens; 100 and above are front-end screens
                        // handled in the else branch.
                        if (screenState >= 10 && screenState < 100) {
                                if (isFading) {
                                        fadeTime += frameDelay;
                                        if (fadeTime >= progressHue) {
                                                isFading = false;
                                        }
                                }
                                if (uiState == UI_CONSECU) {
                                        // Queued commands run one per frame. When the queue is
                                        // used up it is cleared and uiState moves to 5, so nothing
                                        // more runs until UI_CONSECU is set again.
                                        if (consecu_cmd.size() > commandCounter) {
                                                executeCommand((String) consecu_cmd.elementAt(commandCounter));
                                                commandCounter++;
                                        } else {
                                                uiState = 5;
                                                consecu_cmd.removeAllElements();

                                                System.gc();
                                        }
                                }
                                scrollSpeed += 1;
                                switch (screenState) {
                                case 11:
                                        handleKeyPress();
                                        Cursor obj;
                                
                                        // Index 0 is skipped, as is the actor currently driven by
                                        // a scripted move (targetId).
                                        for (int i = 1; i < actors.size(); i++) {
                                                obj = (Cursor) actors.elementAt(i);

                                                if (targetId == i || !obj.active) {
                                                        continue;
                                                }

                                                randomizeDirection(obj, 30);

                                                if (!isOnScreen(obj)) {
                                                        continue;
                                                }

                                                // A blocked actor only picks a new direction this
                                                // frame and does not move.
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
                                                        // mapTileCols and mapTileRows must be non-zero.
                                                        dx = Math.abs(obj.x - player.x) / mapTileCols;
                                                        dy = Math.abs(obj.y - player.y) / mapTileRows;
                                                        nextDir = obj.direction;

                                                        // Only actors one or two tiles away turn. The
                                                        // horizontal distance is checked first, so diagonal
                                                        // neighbours face along x.
                                                        if (dx <= 2 && dx > 0) {
                                                                if (obj.x > player.x) {
                                                                        obj.setDirection(2);
                                                                } else if (obj.x < player.x) {
                                                                        obj.setDirection(4);
                                                                }
                                                        } else if (dy <= 2 && dy > 0) {
                                                                if (obj.y > player.y) {
                                                                        obj.setDirection(3);
                                                                } else if (obj.y < player.y) {
                                                                        obj.setDirection(1);
                                                                }
                                                        }

                                                        // A turn that would face a blocked tile is undone.
                                                        if (!isPathClear(obj)) {
                                                                obj.direction = nextDir;
                                                        }
                                                
                                                }
                                                advanceSprite(obj);
                                        }
                                        break;
                                case 12:
                                        // Post-increment cycles hpBar through 0..4, five frames
                                        // per cycle.
                                        if (hpBar++ > 3) {
                                                hpBar = 0;
                                        }
                                        break;
                                case 13:
                                        loadTicks++;
                                        break;
                                case 14:
                                                // Counts milliseconds via frameDelay; with
                                                // progressGoal set to 800 in loadGame this lasts 800
                                                // ms.
                                                progressTick += frameDelay;
                                                if (progressTick >= progressGoal) { 
                                                drawingEffect = false;
                                                progressTick = 0;
                                                uiState = UI_CONSECU;
                                                if (!running) {
                                                        running = true;
                                                }
                                                // nextScene 2 starts a new game and becomes 3, but
                                                // the else-if chain leaves the scene-3 dispatch for
                                                // a later completion.
                                                if (nextScene == 2) {
                                                        hasSave = false;
                                                        nextScene = 3;
                                                        initGame();
                                                }
                                                else if (nextScene == 1) {
                                                        screenState = SCREEN_TITLE;
                                                } else if (nextScene == 3) {
                                                        // A pending store, equipment, item or skill-book
                                                        // screen takes priority over game over and the plain
                                                        // map. Each clears its pending marker so it opens
                                                        // once.
                                                        if (nextScreenState == 27) {
                                                                nextScreenState = -1;
                                                                Menu.current = storeMenu;
                                                                screenState = 27;

                                                        } else if (nextScreenState == 34) {
                                                                Menu.current = buyEquipMenu;
                                                                screenState = 34;

                                                                nextScreenState = -1;

                                                        } else if (nextScreenState == 21) {
                                                                Menu.current = buyItemMenu;
                                                                screenState = 21;

                                                                nextScreenState = -1;

                                                        } else if (nextMenuState == 19) {
                                                                Menu.current = skillBookMenu;
                                                                screenState = 32;

                                                                nextMenuState = -1;

                                                        } else if (gameOver) {
                                                                gameOver = false;

                                                                        exitOrReset(0);
                                                        } else {
                                                                screenState = 11;
                                                        }
                                                }
                                        }
                                    break;
                                case 36:

                                        // Post-increment gives counterDropX - counterDropY + 1
                                        // frames of movement: from 0 with counterDropX 3 that is 4
                                        // frames. After that the map and the command queue resume.
                                        if (counterDropY++ <= counterDropX) {
                                                // targetId 0 moves the player; any other id moves
                                                // that actor only when its path is clear.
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
                                uiState = UI_CONSECU;
                                screenState = 11;
                                targetId = -1;
                                break;
                                default:
                                break;
                                }

                                // Timed actions do not advance while the loading screen (13) is
                                // shown.
                                if (actionPending && screenState != 13) {
                                        ++actionTime;
                                        switch (actionType) {
                                                case 50:

                                                        // Moves the map by scrollStep per frame until both
                                                        // remaining distances reach zero. They land exactly
                                                        // on zero only when they are multiples of
                                                        // scrollStep.
                                                        if (actionDir > 0) {
                                                                actionDir -= scrollStep;
                                                                mapOffsetX -= scrollStep;
                                                        }

                                                        if (actionDir < 0) {
                                                                actionDir += scrollStep;
                                                                mapOffsetX += scrollStep;
                                                        }

                                                        if (this.effectType > 0) {
                                                                this.effectType -= scrollStep;
                                                                mapOffsetY -= scrollStep;
                                                        }

                                                        if (effectType < 0) {
                                                                effectType += scrollStep;
                                                                mapOffsetY += scrollStep;
                                                        }

                                                        if (actionDir == 0 && effectType == 0) {
                                                                processAction(50);
                                                        }
                                                    break;
                                                case 51:

                                                        processAction(51);
                                                    break;
                                                case 52:
                                                    // Action 52 switches the player animation on its
                                                    // fifth tick and finishes on its seventh.
                                                    if (actionTime>6) {
                                                                processAction(52);
                                                        }
                                                        if(actionTime==5){
                                                               player.setAnimation(0, 200);
                                                        }
                                                break;
                                                case 53:
                                                        player.setAnimation(0, 0);
                                                        // Finishes on the third tick.
                                                        if (actionTime>=3) {
                                                                processAction(53);
                                                        }
                                                    break;
                                                case 54:

                                               // Finishes on the ninth tick.
                                               if(actionTime >=9 ) {
                                                    processAction(54);
                                            }
                                                    break;
                                                case 55:
                                                        // Finishes on the third tick.
                                                        if (actionTime >=3) {
                                                                processAction(55);
                                                        }
                                                    break; 
                                            case 57:

                                                      processAction(57);
                                                 break;
                                            default:
                                                 break;

                                    }

                                        flushRepaint();
                                }

                                if (!actionPending) {
                                        flushRepaint();
                                }
                        

                } else {
                        switch (screenState) {
                                case SCREEN_TOM:
                                        // The logo screen stays at least 17 frames before the main
                                        // resources load.
                                        if (scrollSpeed > 16) {
                                                loadMainResources(); 
                                        }
                                        scrollSpeed += 1;
                                        repaint();
                                    break;
                                case SCREEN_TITLE:
                                        if (animA != null) {
                                                // animA plays once in state 0 and then switches to
                                                // state 1; animB advances only after that.
                                                if (animA.getState() == 0 && animA.getFrame() >= animA.getFrameCount() - 1) {
                                                        animA.setState(1);
                                                        
                                                } else {
                                                        animA.nextFrame();
                                                }
                                        }
                                        if (animB != null && animA.getState() != 0) {
                                                animB.nextFrame();
                                        }
                                        repaint();
                                    break;
                                case SCREEN_HELP:
                                        if (backMenu.scrolling) {
                                                // Auto-scroll advances one row every scrollDelay
                                                // frames and stops once the last row is visible.
                                                if (backMenu.scrollIndex < backMenu.itemCount - backMenu.visibleRows) {
                                                        backMenu.scrollTick = backMenu.scrollTick + 1;
                                                        if (backMenu.scrollTick >= backMenu.scrollDelay) {
                                                                backMenu.scrollTick = 0;
                                                                backMenu.scrollIndex = backMenu.scrollIndex + 1;
                                                        }
                                                }
                                        }
                                        repaint();
                                    break;
                                case SCREEN_ABOUTS:
                                        repaint();
                                    break;
                                case 110:
                                        // The check comes before the increment, so starting from
                                        // effectTime 0 the map resumes on the 52nd frame.
                                        if (effectTime > 50) {
                                                busy = false;
                                                this.effectTime = 0;
                                                extractedImage = null;
                                                System.gc();
                                                screenState = 11;
                                                uiState = UI_CONSECU;
                                        }
                                        effectTime++;

                                        repaint();
                                        break;

                                case 112:
                                        if (animation != null) {
                                                // Plays to the last frame, then restores the saved
                                                // screen state and resumes the command queue.
                                                if (animation.getFrame() < animation.getFrameCount() - 1) {
                                                        animation.nextFrame();

                                                        repaint();
                                                        break;
                                                }
                                            screenState = animationState;
                                                        animation = null;
                                            animationState = -1;
                                            busy = false;

                                                        uiState = UI_CONSECU;
                                        }
                                repaint();
                                        break;
                                default:
                                    break;
                        }
                }

                // Yields until frameDelay ms have passed since the frame began. A frame that
                // already took longer starts the next one at once.
                while (System.currentTimeMillis() - t < frameDelay) {
                        Thread.yield();
                }
        }
}

    /**
     * Sum of the per-character widths of defaultFont.
     */
    public static int measureText(String s2) {
        int temp = 0;
        for (int i = 0; i < s2.length(); i++) {
            temp += defaultFont.charWidth(s2.charAt(i));
        }
        return temp;
    }
    public static void drawImageIfPresent(Graphics g, Image img, int x, int y) {
        if (img != null) {
            // 0x14 is TOP | LEFT, so x and y give the top-left corner.
            g.drawImage(img, x, y, 0x14);
        }
    }

    public static void drawOutlinedString(Graphics g, String tx, int x, int y, int f_rgb, int c_rgb) {
        g.setColor(f_rgb);
        // Four one-pixel offsets in f_rgb form the outline, then the text in c_rgb is drawn on
        // top. Anchor 20 is TOP | LEFT.
        g.drawString(tx, x - 1, y, 20);
        g.drawString(tx, x + 1, y, 20);
        g.drawString(tx, x, y - 1, 20);
        g.drawString(tx, x, y + 1, 20);
        g.setColor(c_rgb);
        g.drawString(tx, x, y, 20);
    }


     // Cuts a sheet into width x height frames; pixels of the key colour become transparent.
     private static Image[] splitImageFrames(Image image, int startIndex, int width, int height) {
        if (image == null)
            return null;
        int m = 0;
        int j = 0;
        // Frame count is whole columns times whole rows: a 64x32 sheet cut into 16x16 gives 4 * 2
        // = 8. Leftover edge pixels are dropped.
        j = image.getWidth() / width * (image.getHeight() / height);
        Image[] imgs = new Image[j];
        int[] rgbData = new int[width * height];
        Image temImg = Image.createImage(width, height);
        for (int i = 0; i < j; i++) {
            // Java's remainder and division truncate toward zero, so m = 0, -16, -32, -48, -64 on
            // a 64-pixel-wide sheet with 16-pixel frames gives m_tx 0, -16, -32, -48, 0. On the
            // fifth frame m_ty drops by one frame height. Drawing the sheet shifted this way puts
            // the wanted frame at the origin.
            int m_tx = m % image.getWidth();
            int m_ty = m / image.getWidth() * height;
            Graphics g = temImg.getGraphics();
            g.setColor(0xffffff);
            // Refilling on each pass wipes the previous frame from the reused buffer, so sheet
            // areas without pixels of their own come out white.
            g.fillRect(0, 0, temImg.getWidth(), temImg.getHeight());
            g.drawImage(image, m_tx, m_ty, 0);
            temImg.getRGB(rgbData, 0, width, 0, 0, width, height);
            for (int k = 0; k < rgbData.length; k++) {
                // getRGB returns ARGB with alpha 0xFF for this opaque buffer, so the key in
                // lastMenuId must include the alpha byte to match.
                if (rgbData[k] == lastMenuId)
                    rgbData[k] = 0x000000;
            }
            // With processAlpha true, 0x000000 has alpha zero, so keyed pixels become fully
            // transparent.
            imgs[i] = Image.createRGBImage(rgbData, width, height, true);
            m -= width;
        }
        return imgs;
    }
    /**
     * Breaks where the accumulated width reaches areaWidth or at a newline. The breaking character
     * starts the next line and a newline is dropped. Measuring starts at index 1, so the first
     * character's width is not counted.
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
                v.addElement(new String(content.substring(pos, end)));
                advance = 0;
                pos = i;
                if (content.charAt(i) == '\n')
                    pos++;
            }
        }
        // Adds the text after the last break, or the whole string if no break occurred. An empty
        // string yields no lines.
        if (end < content.length()) {
            if (content.charAt(end) == '\n')
                end++;
            v.addElement(new String(content.substring(end, content.length())));
        }
        String[] text_line = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            text_line[i] = (String) v.elementAt(i);
        }
        return text_line;
    }

                
    private void loadGame(boolean lo) {
        MapView view = new MapView(16, 16);
        this.mapView = view;
        (player = new Cursor("/rl.r", 0)).speed = 1;
        this.goldAmount = player.baseStat << 2;
        // goldAmount serves as the experience threshold for the next level, so the shifted value
        // above is replaced by 100, the level 1 threshold.
        this.goldAmount = 0x64;

        inventory.removeAllElements();

        if (this.adImage == null) {

                this.adImage = MapView.loadImage("/ad.i");
        }

        this.flashImages = new Image[5];

        confirmMenu2 =new Menu(" ",equipDescriptions,55,50,2,1,iApp.screenWidth-110);

        Menu.owner = this;
        buyItemMenu =new Menu(" ", herbDescriptions, 5, 40,5, 1, iApp.screenWidth-18);

        buyBookMenu =new Menu(" ", buyOptions, 10, 40,3, 1, iApp.screenWidth-32);

        Menu.owner = this;
        this.progressGoal = 800;
        this.mapOffsetY = 0;
        mapOffsetX=0;
        monsterIndexes = new byte[MAX_OBJECTS];
        equipBag = new byte[MAX_EQUIPS];
        this.skillCount = 0;
        this.equipCount = 0;

        // -1 marks an empty slot.
        for (int i = 0; i < monsterIndexes.length; i++) {
            monsterIndexes[i] = -1;
        }
        inventory.removeAllElements();
        screenState = 13;
        flushRepaint();
        // lo false starts a new game by queuing the script from /start.s; true restores the saved
        // game.
        if (!lo) {
            splitTextLines(coPack, "/start.s");
            uiState = UI_CONSECU;
            this.selectedRow = -1;
            this.armorId = -1;
        } else {
                KeyChecker sys = new KeyChecker();
                String saveName = "S1";
                sys.open(saveName);
                // Fall back to the backup record when the main save is empty.
                if (sys.count() <= 0) {
                        sys.close();
                        saveName = "S1bak";
                        sys.open(saveName);
                        // With both records empty the load is abandoned and the main menu returns.
                        if (sys.count() <= 0) {

                        showListMenu("游戏没有任何存档数据！",1000,(byte)0);
                        Menu.current = mainMenu;
                        uiState = UI_CONSECU;
                        sys.close();
                        return;
                    } 
                        
                        clearTextLines();
                        messageText = " ";
                        showDialog("");
                        flushRepaint();
                } else {
                        clearTextLines();
                        messageText = " ";
                        showDialog("");
                        flushRepaint();
                }
                
                try {
                        byte[] bs = sys.read(1);
                                
                        ByteArrayInputStream bais = new ByteArrayInputStream(bs);
                        DataInputStream dis = new DataInputStream(bais);
                        // Fields are read in exactly the order saveGame writes them. Any change on
                        // one side must be mirrored on the other.
                        int count=dis.readShort(); 
                        for(int i=0;i<count;i++)
                        {   
                                // entries must already hold at least as many elements as were
                                // saved, or elementAt throws and the rest of the load is skipped.
                                Entry e = (Entry)entries.elementAt(i);
                                e.value = dis.readInt();
                        } 
                        // menuItems must have the same length as when saved, since no count is
                        // stored for it.
                        for(int i=0;i<menuItems.length;i++)
                        {
                                menuItems[i] = dis.readUTF();
                        }
                        this.selectedItem = dis.readInt();
                        this.difficulty = dis.readInt();
                        speedMultiplier = dis.readInt();
                        this.storeOffset = dis.readInt();
                        mapOffsetX = dis.readShort();
                        mapOffsetY = dis.readShort();
                        player.level = dis.readShort();
                        player.baseStat = dis.readInt();
                        player.statBonus = dis.readInt();
                        goldAmount = dis.readInt();
                        player.hp = dis.readInt();
                        player.maxHp = dis.readInt();
                        player.mp = dis.readInt();
                        player.maxMp = dis.readInt();
                        player.attack = dis.readInt();
                        player.defense = dis.readInt();
                        player.x = dis.readShort();
                        player.y = dis.readShort();
                        player.baseAttack = dis.readShort();
                        player.baseDefense = dis.readShort();
                        player.direction = dis.readByte();
                        expAmount = dis.readInt();
                        skillCount = dis.readByte();
                        equipCount = dis.readByte(); 
                        this.selectedRow = dis.readInt();
                        armorId = dis.readInt();
                        int inventoryCount = dis.readShort();
                        inventory.removeAllElements();
                        
                        for (int i = 0; i < inventoryCount; i++) {
                                byte itemId = dis.readByte();
                                inventory.addElement(String.valueOf(itemId));
                        }
                        
                        // skillCount and equipCount come from the save unchecked. Values above 20
                        // and 30 run past the end of monsterIndexes and equipBag.
                        for (int i = 0; i < skillCount; i++) {
                                monsterIndexes[i] = dis.readByte();
                        }
                        
                        for (int i = 0; i < equipCount; i++) {
                                equipBag[i] = dis.readByte();
                        }
                        
                        // The length is read as a signed byte, so a prefix above 127 comes back
                        // negative and the array allocation throws into the catch.
                        int length = dis.readByte();
                        byte[] bytes = new byte[length];
                        dis.read(bytes);
                        caption = new String(bytes);
                        
                        length = dis.readByte();
                        bytes = new byte[length];
                        dis.read(bytes);
                        String content = new String(bytes);
                        // Snapshot of the loaded position and offsets, taken before the queued
                        // commands below can change them.
                        followX = player.x;
                        followY = player.y;
                        playerLevel = mapOffsetX;
                        playerExp = mapOffsetY;
                        playerAttack = player.baseAttack;
                        playerDefense = player.baseDefense;
                        savedMapMode = player.direction;
                        hasSave = true;
            
                        // run() executes these one per frame from index 0: first the "M" command
                        // carrying the caption, then the "6" command carrying the text.
                        commandCounter = 0;
                        String mapstr = "M" + caption;
                        consecu_cmd.addElement(mapstr);
                        String text2 = "6" + content;
                        consecu_cmd.addElement(text2);
                        dis.close();
                } catch (Exception e) 
                {
                        // On a read failure the fields read so far stay loaded, nothing is queued
                        // and hasSave is left unchanged.
                        e.printStackTrace();
                }

            sys.close();
                                                
            System.gc();
            
             uiState = UI_CONSECU;
        }
    }
    private void saveGame()
    {   
        // The confirmation appears only when saving from screen 18.
        if (screenState == 18) {
                
                showMessage("游戏已保存", 800);

        }
         flushRepaint();
                String name="S1";
               
                try
                {
                        // Deleting first leaves a single fresh record, and the exception when no
                        // store exists yet is ignored. If the write below fails, S1 stays deleted
                        // and loadGame falls back to S1bak.
                        RecordStore.deleteRecordStore(name);
                        
                }catch(Exception ex){}
                KeyChecker sys = new KeyChecker();
        
        try{
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeShort(entries.size());
        for(int i=0;i<entries.size();i++)
        {
            Entry e=(Entry)entries.elementAt(i);
            dos.writeInt(e.value);
        }
        for(int i=0;i<menuItems.length;i++)
        {
            dos.writeUTF(menuItems[i]);
        }
        dos.writeInt(selectedItem);
        dos.writeInt(difficulty);
        dos.writeInt(speedMultiplier);
        dos.writeInt(storeOffset);
        // Offsets, positions and level go out as shorts and wrap outside -32768..32767.
        dos.writeShort(mapOffsetX);
        dos.writeShort(mapOffsetY);
        dos.writeShort(player.level);
        dos.writeInt(player.baseStat);
        dos.writeInt(player.statBonus);
        dos.writeInt(goldAmount);
        dos.writeInt(player.hp);
        dos.writeInt(player.maxHp);
        dos.writeInt(player.mp);
        dos.writeInt(player.maxMp);
        dos.writeInt(player.attack);
        dos.writeInt(player.defense);
        dos.writeShort(player.x);
        dos.writeShort(player.y);
        dos.writeShort(player.baseAttack);
        dos.writeShort(player.baseDefense);
        dos.writeByte(player.direction);
        dos.writeInt(expAmount);
        dos.writeByte(skillCount);
        dos.writeByte(equipCount);
        dos.writeInt(selectedRow);
        dos.writeInt(armorId);

        dos.writeShort(inventory.size());
        for (int i = 0; i < inventory.size(); i++)
        { String itemStr = (String) inventory.elementAt(i);
            // Inventory ids are held as numeric strings and written as one byte, so they must lie
            // in -128..127.
            dos.writeByte(parseNumber(itemStr));
        }
        for(int i=0;i<skillCount;i++)
        {
            dos.writeByte(monsterIndexes[i]);
        }
        for(int i=0;i<equipCount;i++)
        {
            dos.writeByte(equipBag[i]);
        }
        // The one-byte prefix holds the character count while getBytes writes encoded bytes. The
        // two agree only for one-byte-per-character text, and lengths above 127 cannot be read
        // back.
        dos.writeByte(caption.length());
        dos.write(caption.getBytes());
        dos.writeByte(currentText.length());
        dos.write(currentText.getBytes());
        sys.open(name);
        sys.write(os.toByteArray());
        sys.close();
        }catch(Exception ex)
    {
        ex.printStackTrace();
    }
    }

    /**
     * The old arrays are dropped before System.gc() so their images can be reclaimed before the
     * new ones are allocated. The actor list is cleared as well.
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
     * The cache is keyed by filename only, so a later call with other frame sizes gets the frames
     * cut on first load. A miss writes at cachedCount without a bound check, so at most
     * cacheCapacity distinct files fit between resets.
     */
    public static Image[] loadImageCached(Loader loader, String filename,int len,int w,int h) {
        int handle = -1;
        for (int i = 0; i < cachedCount; i++) {
            if (filename.compareTo(cachedKeys[i]) == 0) {
                handle = i;
                break;
            }
        }

        if (handle == -1) {
            cachedKeys[cachedCount] = filename;
            cachedImages[cachedCount] = splitImageFrames(loader.load(filename), 0, w, h);
            cachedCount += 1;
            return cachedImages[cachedCount - 1];
        } else {
            return cachedImages[handle];
        }
    }

    /**
     * Experience needed for the next level: 100 at level 1, a fixed 9999999 from level 99,
     * otherwise 10% above the current threshold in goldAmount.
     */
    private int nextLevelExp() {
        if (player.level >= 99)
            return 9999999;
        else if (player.level == 1)
            return 100;
        return goldAmount * 110 / 100;
    }

    private void levelUp() {
        if (player.level >= 99)
            return;
        player.level++;
        // Called after the increment, so the level 1 branch of nextLevelExp never applies here.
        // The threshold grows 10% per level: 100, 110, 121.
        goldAmount= nextLevelExp();
        // Growth percent for attack and defense is 132 - level - level/10: 130 at level 2, 110 at
        // level 20, 101 at level 29. From level 30 the formula falls to 100 or below and 103 is
        // used instead.
        int healRate = 132 - player.level - player.level / 10;
        if (healRate <= 100) {
            healRate = 103;
        }

        // Max HP grows 10% with truncation (200 becomes 220) and is capped at 9999. HP and MP are
        // then refilled.
        player.maxHp = player.maxHp * 110 / 100;
        if (player.maxHp >= 9999)
            player.maxHp = 9999;
        player.hp= player.maxHp;
        // Dividing by 101 makes max MP grow by about 8.9%: 100 becomes 108.
        player.maxMp = player.maxMp * 110 / 101;
        if (player.maxMp >= 9999)
            player.maxMp = 9999;
        player.mp = player.maxMp;
        // The weapon bonus is removed before scaling and added back after, so only the base part
        // grows: base 50 at level 2 becomes 50 * 130 / 101 = 64.
        player.attack = (player.attack - getWeaponBonus()) * healRate / 101 + getWeaponBonus();
        player.defense = (player.defense - getFrameValue()) * healRate / 102 + getFrameValue();
    }

    /**
     * Sequential cursor over mapData; dataPos must stay below mapData.length.
     */
    private byte readByte() {
          byte valor = mapData[dataPos];
          dataPos++;
          return valor;
   }

}
