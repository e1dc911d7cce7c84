import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Single canvas for every screen. keyPressed dispatches on gameState, and each branch that shows a
 * menu also sets Menu.current, so the state and the focused menu must always be changed together.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static byte pausedState;
    private static String[] gameMenuItems;
    private static String[] introTexts;
    private static String[] statusTexts;
    private static String[] optionDescriptions;
    private static int[] itemPrices;
    private static String[] itemDescriptions;
    private static int[] equipmentPrices;
    private static String[] equipmentDescriptions;
    private static int[] equipmentBonuses;
    static byte gameState;
    public static int frameCount;
    private static byte soundSetting;
    private Menu helpMenu;
    public static SoundPlayer musicPlayer;
    static ResourcePack resources;
    static ResourcePack extraResources;
    static int levelIndex;
    private byte previousState;
    static boolean gameFlag;
    private int skillPower;
    private int selectedSkillId;
    static Image tileImage;
    static Actor player;
    private static Vector actors;
    private int viewX;
    private int viewY;
    private String currentTitle;
    private String[] scriptNames;
    private int[] scriptPositions;
    private static int mapWidth;
    private static int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean inputLocked;
    private boolean firePressed;
    private int facedActorIndex;
    private int facedTileIndex;
    private boolean facingTile;
    private int readPos;
    private int idleTicks;
    private Image[] menuImages;
    private String tileImagePath;
    private byte mapEventState;
    /**
     * -1 means nothing is equipped. State 30 compares menu rows against these, and -1 never equals
     * a valid row.
     */
    private int equippedWeaponIndex = -1;
    private int equippedArmorIndex = -1;
    private int mapTimer;
    private byte menuSelection;
    private boolean saveExists;
    private static Vector inventory;
    private static byte[] skillIds;
    private static byte[] equipmentIds;
    private byte skillCount;
    private byte equipmentCount;
    private Menu gameMenu;
    private Menu statusMenu;
    private Menu itemMenu;
    private Menu attributeMenu;
    private Menu battleMenu;
    private Menu shopBuyMenu;
    private Menu shopSellMenu;
    private Menu shopMenu;
    private Menu equipShopMenu;
    private Menu confirmMenu;
    private Menu skillListMenu;
    private Menu equipmentMenu;
    private Menu battleSkillMenu;
    private Menu equipBuyMenu;
    private Menu equipSellMenu;
    private Menu optionsMenu;
    private static String[] storyLines;
    private int storyIndex = 0;
    private Menu battleItemMenu;
    private Image storyImage;
    private Image storyBackground;
    private String[][] detailLines;
    private int detailTop = 0;
    private int detailOffset = 0;
    private Menu detailMenu;
    private byte detailReturnState;
    private int skillEffectId = -1;
    private int skillsUnlocked = 0;
    private Menu buyCoinsPrompt;
    private Menu buySkillsPrompt;
    /**
     * -1 means no pending return. State 32 puts skillPurchaseReturnState back to -1 once a skill
     * is used or refused for mana.
     */
    private byte purchaseReturnState = -1;
    private byte skillPurchaseReturnState = -1;
    private static int loadStatus;
    private static String defaultTitle;
    private SmsSender smsSender;
    private TitlePanel titleAnimation;
    private TitlePanel titleOptions;
    private byte[] mapData;
    private byte[][] groundLayer;
    private byte[][] objectLayer;
    private int tilesPerRow = 0;
    /**
     * Starts at -1. The SMS prompt sets 2 on a sent message and 1 on failure, and the title screen
     * starts a game only when this equals 3, sending every other value to state 99.
     */
    private int purchaseStatus = -1;
    /**
     * Indexed by the entries of skillIds, so every stored skill id must be 0..7.
     */
    private String[] skillFiles = {"/m01.r", "/m02.r", "/m03.r", "/m04.r", "/m05.r", "/m06.r", "/m07.r", "/m08.r"};
    private Skill currentSkill;
    private boolean refreshBattle = true;
    private int pauseTimer = 0;
    boolean showPurchasePrompt = true;
    private byte titleSelection;

    // Reads the map file (size, tile layers, script table) and loads its tile image.
    private boolean loadMap(String mapPath, String tileImagePath) {
        // Held at 4 while loading and set to 3 at the end. The field fire handler acts only at 5,
        // so nothing can be triggered mid-load.
        loadStatus = 4;
        // Held keys are dropped so movement does not carry over onto the new map.
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        viewY = 0;
        viewX = 0;
        currentTitle = defaultTitle;
        // Old references are released and collected before the new map buffers are allocated,
        // which keeps the old and new maps from being in memory together.
        scriptNames = null;
        mapData = null;
        clearActors();
        System.gc();
        mapEventState = 0;
        mapTimer = 0;
        // The player is appended right after the actor list is cleared, before anything else can
        // be added for the new map.
        actors.addElement(player);
        player.reset();
        readPos = 0;
        mapData = resources.getBytes(mapPath);
        // The header is four single-byte values: map width and height in tiles, then tile width
        // and height in pixels.
        mapWidth = readByte();
        mapHeight = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Both layers are indexed [column][row].
        groundLayer = new byte[mapWidth][mapHeight];
        objectLayer = new byte[mapWidth][mapHeight];
        // Cells are stored row by row, two bytes each, ground then object. A 10x8 map holds 160
        // bytes of cells at offsets 4..163.
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Math.abs folds negative bytes to positive, except -128: its abs is 128, which
                // casts back to -128.
                groundLayer[col][row] = (byte) Math.abs(mapData[readPos]);
                readPos++;
                objectLayer[col][row] = (byte) Math.abs(mapData[readPos]);
                readPos++;
            }
        }
        // Script table layout: a count byte, then for each entry a 2-byte tile index, a length
        // byte, and that many bytes of name.
        byte scriptCount = readByte();
        scriptNames = new String[scriptCount];
        scriptPositions = new int[scriptCount];
        int slot = 0;
        for (int n = 0; n < scriptCount; n++) {
            // Java evaluates the left read first, so the high byte comes first. For example, 0x01
            // then 0x2C give 300.
            int position = readByte() << 8 | readByte() & 0xff;
            byte nameLength = readByte();
            scriptPositions[slot] = position;
            // Decoded with the platform default encoding.
            String name = new String(mapData, readPos, nameLength);
            readPos += nameLength;
            scriptNames[slot] = name;
            slot++;
        }
        // The previous tile image is released and collected before the new one is decoded.
        this.tileImagePath = tileImagePath;
        tileImage = null;
        System.gc();
        // The resource pack is tried first, then the application's own resources. The path must
        // exist in one of the two, because tilesPerRow below reads the image width.
        if (resources.indexOf(tileImagePath) >= 0) {
            tileImage = resources.getImage(tileImagePath);
        } else {
            try {
                tileImage = Image.createImage(tileImagePath);
            } catch (Exception ex) {}
        }
        // Number of tiles per image row. A 160-pixel-wide image with 16-pixel tiles gives 10.
        tilesPerRow = tileImage.getWidth() / tileWidth;
        loadStatus = 3;
        return true;
    }

    // Returns the index of the script placed at the given tile, or -1.
    private int findScript(int tileIndex) {
        // Returns the first match, so a duplicate position resolves to the earlier entry. Slots
        // whose name is null are skipped.
        for (int n = 0; n < scriptPositions.length; n++) {
            if (tileIndex == scriptPositions[n] && scriptNames[n] != null) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Fire is accepted as keypad '5' (53), -5 or 20.
     */
    public static boolean isFireKey(int keyCode) {
        if (keyCode != 53 && keyCode != -5 && keyCode != 20) {
            return false;
        }
        return true;
    }

    /**
     * Every key is ignored while inputLocked is set. The label keys lets the nested switches leave
     * the whole dispatch.
     */
    public final void keyPressed(int keyCode) {
        if (inputLocked) {
            return;
        }
        keys: switch (gameState) {
            case 11:
                switch (keyCode) {
                    case -7:
                    case 21:
                        // The game menu is rebuilt each time it opens, and its selection starts at
                        // 0.
                        gameMenu = new Menu(null, gameMenuItems, 180, 82, gameMenuItems.length, 1, iApp.screenWidth - 195);
                        menuSelection = 0;
                        gameMenu.selected = menuSelection;
                        Menu.current = gameMenu;
                        gameState = 16;
                        break;
                    case -6:
                    case 22:
                        optionsMenu.reset();
                        optionsMenu.title = optionDescriptions[0];
                        optionsMenu.refresh();
                        Menu.current = optionsMenu;
                        gameState = 39;
                        break;
                    case -5:
                    case 20:
                    case 53:
                        // Acts only when the player is idle and the map is fully ready. Setting
                        // loadStatus to 3 after a script starts blocks further fire presses until
                        // it returns to 5.
                        if (!isBusy(player) && loadStatus == 5) {
                            if (!facingTile) {
                                // Talking needs an actor with at least one dialog and no battle
                                // menu.
                                if (getActor(facedActorIndex) != null && battleMenu == null && getActor(facedActorIndex).dialogCount > 0) {
                                    getActor(facedActorIndex).faceTo(player.direction);
                                    runScript(resources, getActor(facedActorIndex).scriptPath);
                                    loadStatus = 3;
                                }
                                break;
                            }
                            int script;
                            // The tile index must lie in 0..mapWidth*mapHeight-1 before the table
                            // is searched.
                            if (facedTileIndex >= 0 && facedTileIndex < mapWidth * mapHeight && (script = findScript(facedTileIndex)) > -1) {
                                // Stored names carry no leading slash; one is added here to form
                                // the resource path.
                                runScript(resources, new StringBuffer().append("/").append(scriptNames[script]).toString());
                                loadStatus = 3;
                            }
                        }
                        break;
                    case -4:
                    case 5:
                    case 54:
                        rightPressed = true;
                        break;
                    case -3:
                    case 2:
                    case 52:
                        leftPressed = true;
                        break;
                    case -2:
                    case 6:
                    case 56:
                        downPressed = true;
                        break;
                    case -1:
                    case 1:
                    case 50:
                        upPressed = true;
                        break;
                    default:
                        break;
                }
                // Runs after every key in the field, and any key resets the idle counter.
                updateTarget();
                idleTicks = 0;
                return;
            case 12:
                if (!isFireKey(keyCode) && keyCode != -2 && keyCode != 56 && keyCode != 6) {
                    break;
                }
                // Advances two lines per press, or one near the end. With 7 lines the index goes
                // 0, 2, 4, 5, 6, and reaching 6 (length - 1) ends the story.
                if (storyIndex + 2 >= storyLines.length - 1) {
                    storyIndex++;
                } else {
                    storyIndex += 2;
                }
                if (storyIndex >= storyLines.length - 1) {
                    if (storyImage != null) {
                        storyImage = null;
                    }
                    storyBackground = null;
                    loadStatus = 3;
                    gameState = 11;
                    return;
                }
                break;
            case 16:
                gameMenu.handleKey(keyCode);
                menuSelection = (byte) gameMenu.getSelected();
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                menuSelection = 0;
                gameMenu = null;
                // The menu images are dropped when the game menu closes, so they do not stay in
                // memory on the field.
                for (int n = 0; n < menuImages.length; n++) {
                    menuImages[n] = null;
                }
                System.gc();
                gameState = 11;
                return;
            case 17:
                if (!isFireKey(keyCode) && keyCode != -7 && keyCode != 21) {
                    break;
                }
                statusMenu = null;
                Menu.current = gameMenu;
                gameState = 16;
                return;
            case 18:
                attributeMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                attributeMenu = null;
                Menu.current = gameMenu;
                gameState = 16;
                return;
            case 19:
                // The battle menu has five entries, 0..4, and wraps at both ends. Right and down
                // step forward; left and up step back.
                if (battleMenu != null && battleMenu.active) {
                    switch (keyCode) {
                        case -5:
                        case 20:
                        case 53:
                            battleMenu.handleKey(keyCode);
                            break keys;
                        case -4:
                        case 5:
                        case 54:
                            battleMenu.selected++;
                            if (battleMenu.selected > 4) {
                                battleMenu.selected = 0;
                            }
                            break;
                        case -3:
                        case 2:
                        case 52:
                            battleMenu.selected--;
                            if (battleMenu.selected < 0) {
                                battleMenu.selected = 4;
                                break keys;
                            }
                            break;
                        case -2:
                        case 6:
                        case 56:
                            battleMenu.selected++;
                            if (battleMenu.selected > 4) {
                                battleMenu.selected = 0;
                                break keys;
                            }
                            break;
                        case -1:
                        case 1:
                        case 50:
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
                gameState = 11;
                return;
            case 21:
                shopBuyMenu.handleKey(keyCode);
                // Buy-menu rows map directly to item ids, so the row order must match
                // itemDescriptions and itemPrices.
                shopBuyMenu.title = itemDescriptions[shopBuyMenu.getSelected()];
                if (keyCode != -7 && keyCode != 21) {
                    if (isFireKey(keyCode)) {
                        // Records which shop screen to return to once the confirm or coin prompt
                        // finishes.
                        purchaseReturnState = 21;
                        int item = shopBuyMenu.getSelected();
                        int price = itemPrices[item];
                        // Paying exactly the gold held is allowed; only a negative balance
                        // triggers the coin prompt.
                        if (player.gold - price < 0) {
                            // not enough money: offer to buy more by SMS
                            String[] lines = wrapText("\u846b\u82a6\u7c7d\u4e0d\u8db3!\u83b7\u5f975000\u9897\u846b\u82a6\u7c7d,\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1(2\u5143/\u6761\u4e0d\u542b\u901a\u8baf\u8d39)\u793a\u4f8b\u5ba2\u670d:000-00000000",
                                    iApp.screenWidth - 35);
                            buyCoinsPrompt = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
                            confirmMenu.title = "\u8d2d\u4e705000\u846b\u82a6\u7c7d";
                            confirmMenu.reset();
                            Menu.current = confirmMenu;
                            gameState = 23;
                            break;
                        }
                        confirmMenu.title = "\u8d2d\u4e70\u7269\u54c1";
                        confirmMenu.reset();
                        Menu.current = confirmMenu;
                        gameState = 23;
                        return;
                    }
                    break;
                }
                gameState = 20;
                Menu.current = shopMenu;
                return;
            case 22:
                shopSellMenu.handleKey(keyCode);
                // The cancel and fire checks are independent. Cancel codes are not fire codes, so
                // at most one of them runs.
                if (keyCode == -7 || keyCode == 21) {
                    gameState = 20;
                    shopSellMenu = null;
                    Menu.current = shopMenu;
                }
                // Selling needs at least one item in the inventory.
                if (isFireKey(keyCode) && inventory.size() > 0) {
                    confirmMenu.title = "\u5356\u51fa\u7269\u54c1";
                    confirmMenu.reset();
                    Menu.current = confirmMenu;
                    gameState = 23;
                    return;
                }
                break;
            // The confirm dialog is shared. State 23 is the general confirmation, 26 an item used
            // in battle, and 41 the skill unlock, so the state tells the dialog what it applies
            // to.
            case 23:
            case 26:
            case 41:
                confirmMenu.handleKey(keyCode);
                return;
            case 24:
            case 25:
                itemMenu.handleKey(keyCode);
                // getSelected can be negative on an empty list, and the description lookup is
                // skipped then. Rows map to item types through itemTypeAt.
                if (itemMenu.getSelected() >= 0) {
                    itemMenu.title = itemDescriptions[itemTypeAt(itemMenu.getSelected())];
                }
                if (keyCode == -7 || keyCode == 21) {
                    // previousState 19 means this menu was opened from battle, so backing out
                    // returns there and forces a battle redraw.
                    if (previousState == 19) {
                        Menu.current = battleMenu;
                        refreshBattle = true;
                        gameState = 19;
                    } else {
                        Menu.current = gameMenu;
                        gameState = 16;
                    }
                }
                if (isFireKey(keyCode) && itemMenu.items.length > 0 && itemMenu.getSelected() >= 0) {
                    confirmMenu.title = "\u4f7f\u7528\u7269\u54c1";
                    confirmMenu.reset();
                    Menu.current = confirmMenu;
                    if (previousState == 19) {
                        gameState = 26;
                        return;
                    }
                    gameState = 23;
                    return;
                }
                break;
            case 27:
                if (battleItemMenu != null) {
                    battleItemMenu.handleKey(keyCode);
                    // Unlike the item menu, the row is used directly as the item id. Only -7
                    // leaves this state.
                    battleItemMenu.title = itemDescriptions[battleItemMenu.selected];
                }
                if (keyCode == -7) {
                    battleItemMenu = null;
                    refreshBattle = true;
                    gameState = 19;
                    return;
                }
                break;
            case 28:
                skillListMenu.handleKey(keyCode);
                if (skillListMenu.getSelected() >= 0) {
                    // A skill file is loaded on every key press here so the title follows the
                    // selected skill.
                    currentSkill = new Skill(skillFiles[skillIds[skillListMenu.getSelected()]]);
                    skillListMenu.title = currentSkill.description;
                }
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                Menu.current = gameMenu;
                gameState = 16;
                return;
            case 30:
                equipmentMenu.handleKey(keyCode);
                if (equipmentMenu.getSelected() >= 0) {
                    equipmentMenu.title = equipmentDescriptions[equipmentIds[equipmentMenu.getSelected()]];
                }
                if (keyCode != -7 && keyCode != 21) {
                    if (isFireKey(keyCode) && equipmentMenu.getSelected() >= 0) {
                        int choice;
                        if ((choice = equipmentMenu.getSelected()) >= 0) {
                            // An item already in use cannot be chosen again; a notice is shown and
                            // focus stays on the list.
                            if (choice == equippedWeaponIndex || choice == equippedArmorIndex) {
                                showNotice("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff01", 500, (byte) 0);
                                Menu.current = equipmentMenu;
                                break;
                            }
                            confirmMenu.title = "\u66f4\u6362\u88c5\u5907";
                            confirmMenu.reset();
                            Menu.current = confirmMenu;
                            gameState = 23;
                        }
                        return;
                    }
                    break;
                }
                Menu.current = gameMenu;
                gameState = 16;
                return;
            case 32:
                battleSkillMenu.handleKey(keyCode);
                if (battleSkillMenu.getSelected() >= 0) {
                    currentSkill = new Skill(skillFiles[skillIds[battleSkillMenu.getSelected()]]);
                    battleSkillMenu.title = currentSkill.description;
                }
                if (keyCode != -7 && keyCode != 21) {
                    if (isFireKey(keyCode) && battleSkillMenu.getSelected() >= 0) {
                        skillPurchaseReturnState = 19;
                        selectedSkillId = skillIds[battleSkillMenu.getSelected()];
                        currentSkill = new Skill(skillFiles[selectedSkillId]);
                        // While skills are locked, every skill use in battle goes to the unlock
                        // prompt (state 41) instead.
                        if (skillsUnlocked == 0) {
                            // skills are locked: offer to unlock them by SMS
                            String[] lines = wrapText("\u5f00\u542f\u6240\u6709\u6280\u80fd,\u72b9\u5982\u795e\u5175\u5929\u52a9!\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1(2\u5143/\u6761\u4e0d\u542b\u901a\u8baf\u8d39)\u793a\u4f8b\u5ba2\u670d:000-00000000",
                                    iApp.screenWidth - 35);
                            buySkillsPrompt = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
                            confirmMenu.title = "\u8d2d\u4e70\u6280\u80fd\u79d8\u7c4d";
                            confirmMenu.reset();
                            Menu.current = confirmMenu;
                            gameState = 41;
                            return;
                        }
                        // Mana equal to the cost is enough. The check comes before the deduction
                        // below.
                        if (player.mana < currentSkill.manaCost) {
                            showNotice("\u6cd5\u529b\u4e0d\u8db3\uff01", 400, (byte) 1);
                            skillPurchaseReturnState = -1;
                            refreshBattle = true;
                            Menu.current = battleMenu;
                            gameState = 19;
                            return;
                        }
                        // Order: return to the battle state, switch battle mode, deduct mana,
                        // store the skill's power and effect, then start the action that uses
                        // them.
                        skillPurchaseReturnState = -1;
                        Menu.current = battleMenu;
                        gameState = 19;
                        System.gc();
                        setBattleMode(1);
                        player.mana -= currentSkill.manaCost;
                        skillPower = currentSkill.power;
                        skillEffectId = currentSkill.effectId;
                        startAction(58);
                        return;
                    }
                    break;
                }
                Menu.current = battleMenu;
                refreshBattle = true;
                gameState = 19;
                return;
            case 33:
                equipShopMenu.handleKey(keyCode);
                if (keyCode != -7 && keyCode != 21) {
                    break;
                }
                gameState = 11;
                return;
            case 34:
                equipBuyMenu.handleKey(keyCode);
                // Buy rows map directly to equipment ids, whereas the owned-equipment list goes
                // through equipmentIds.
                equipBuyMenu.title = equipmentDescriptions[equipBuyMenu.getSelected()];
                if (keyCode == -7 || keyCode == 21) {
                    Menu.current = equipShopMenu;
                    gameState = 33;
                    equipBuyMenu = null;
                }
                // Cancel codes are not fire codes, so this branch never runs after equipBuyMenu
                // was set to null above.
                if (isFireKey(keyCode)) {
                    purchaseReturnState = 34;
                    int choice = equipBuyMenu.getSelected();
                    if (player.gold < equipmentPrices[choice]) {
                        // not enough money: offer to buy more by SMS
                        String[] lines = wrapText("\u846b\u82a6\u7c7d\u4e0d\u8db3!\u83b7\u5f975000\u9897\u846b\u82a6\u7c7d,\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1(2\u5143/\u6761\u4e0d\u542b\u901a\u8baf\u8d39)\u793a\u4f8b\u5ba2\u670d:000-00000000",
                                iApp.screenWidth - 35);
                        buyCoinsPrompt = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
                        confirmMenu.title = "\u8d2d\u4e705000\u846b\u82a6\u7c7d";
                        confirmMenu.reset();
                        Menu.current = confirmMenu;
                        gameState = 23;
                        break;
                    }
                    confirmMenu.title = "\u8d2d\u4e70\u88c5\u5907";
                    confirmMenu.reset();
                    Menu.current = confirmMenu;
                    gameState = 23;
                    return;
                }
                break;
            case 35:
                equipSellMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == 21) {
                    gameState = 33;
                    equipSellMenu = null;
                    Menu.current = equipShopMenu;
                }
                // Selling needs at least one piece of equipment owned.
                if (isFireKey(keyCode) && equipmentCount > 0) {
                    confirmMenu.title = "\u5356\u51fa\u88c5\u5907";
                    confirmMenu.reset();
                    Menu.current = confirmMenu;
                    gameState = 23;
                    return;
                }
                break;
            case 38:
                // resume from pause
                if (keyCode == -7) {
                    try {
                        if (soundSetting == 1) {
                            (musicPlayer = new SoundPlayer("/bjsound.mid", "audio/midi")).player.start();
                        }
                    } catch (Exception ex) {}
                    rightPressed = false;
                    leftPressed = false;
                    downPressed = false;
                    upPressed = false;
                    firePressed = false;
                    pauseTimer = 0;
                    gameState = pausedState;
                    return;
                }
                break;
            case 39:
                optionsMenu.handleKey(keyCode);
                optionsMenu.title = optionDescriptions[optionsMenu.getSelected()];
                if (keyCode == -7) {
                    gameState = 11;
                    return;
                }
                break;
            case 40:
                // detailOffset is the first flattened line of the selected entry, and detailTop is
                // the first visible line. With entries of 3, 2 and 4 lines and 4 rows, moving down
                // from 0 gives offset 3 and top 1, then offset 5 and top 5.
                if (keyCode == -1) {
                    if (detailMenu.getSelected() - 1 >= 0) {
                        detailOffset -= detailLines[detailMenu.getSelected() - 1].length;
                        detailMenu.selected--;
                    }
                    if (detailTop > detailOffset) {
                        detailTop = detailOffset;
                    }
                }
                if (keyCode == -2 && detailMenu.getSelected() + 1 < detailMenu.items.length) {
                    detailOffset += detailLines[detailMenu.getSelected()].length;
                    detailMenu.selected++;
                    if (detailTop + detailMenu.rows <= detailOffset + detailLines[detailMenu.getSelected()].length) {
                        detailTop = detailOffset + detailLines[detailMenu.getSelected()].length - detailMenu.rows;
                    }
                }
                if (keyCode == -7) {
                    detailMenu = null;
                    Menu.current = gameMenu;
                    System.gc();
                    gameState = detailReturnState;
                }
                repaint();
                return;
            case 99:
                // SMS purchase prompt
                if (keyCode == -6) {
                    showPurchasePrompt = false;
                    // A return of 0 counts as sent. The record holding 3 is added only when the
                    // store is empty, so repeated sends never add a second record.
                    if (smsSender.send((byte) 11) == 0) {
                        purchaseStatus = 2;
                        SaveStore store;
                        (store = new SaveStore()).open("abcd");
                        if (store.getRecordCount() <= 0) {
                            byte[] record;
                            (record = new byte[1])[0] = 3;
                            store.addRecord(record);
                        }
                        store.close();
                        showMessage("\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\u3002",
                                1500);
                    } else {
                        purchaseStatus = 1;
                        showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25!", 1500);
                    }
                } else if (keyCode == -7) {
                    gameState = 101;
                }
                repaint();
                break;
            case 101:
                // title screen
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // Title keys do nothing until the title animation reports a non-zero
                        // status.
                        if (titleAnimation.getStatus() != 0) {
                            switch (titleSelection) {
                                case 0:
                                    // New game and continue both require purchaseStatus 3; any
                                    // other value goes to the SMS prompt.
                                    if (purchaseStatus == 3) {
                                        saveExists = false;
                                        startGame();
                                        break keys;
                                    }
                                    gameState = 99;
                                    break keys;
                                case 1:
                                    if (purchaseStatus == 3) {
                                        SaveStore store;
                                        (store = new SaveStore()).open("S1");
                                        if (store.getRecordCount() <= 0) {
                                            saveExists = false;
                                        } else {
                                            saveExists = true;
                                        }
                                        store.close();
                                        startGame();
                                        break keys;
                                    }
                                    gameState = 99;
                                    break keys;
                                case 2:
                                    gameState = 103;
                                    break keys;
                                case 3:
                                    {
                                        String[] lines = wrapText(helpTexts[0], iApp.screenWidth - 80);
                                        helpMenu = new Menu(null, lines, 5, 5, 8, 1, iApp.screenWidth - 18);
                                        helpMenu.active = false;
                                        helpMenu.showCursor = false;
                                        helpMenu.scrollText = true;
                                        gameState = 102;
                                        repaint();
                                        serviceRepaints();
                                        break keys;
                                    }
                                case 4:
                                    if (musicPlayer != null) {
                                        musicPlayer.close();
                                    }
                                    // Music is closed before the MIDlet is destroyed and notified.
                                    // The instance reference is cleared last.
                                    iApp.instance.destroyApp(true);
                                    ((MIDlet) iApp.instance).notifyDestroyed();
                                    iApp.instance = null;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        if (titleAnimation.getStatus() != 0) {
                            // The title selection wraps over five entries, 0..4, in both
                            // directions.
                            if (titleSelection < 4) {
                                titleSelection++;
                            } else {
                                titleSelection = 0;
                            }
                            if (titleOptions != null && titleSelection < 5) {
                                titleOptions.select(titleSelection);
                                break keys;
                            }
                        }
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        if (titleAnimation.getStatus() != 0) {
                            if (titleSelection > 0) {
                                titleSelection--;
                            } else {
                                titleSelection = 4;
                            }
                            if (titleOptions != null && titleSelection > -1) {
                                titleOptions.select(titleSelection);
                                break keys;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 102:
                helpMenu.handleKey(keyCode);
                if (isFireKey(keyCode) || keyCode == -7) {
                    gameState = 101;
                }
                repaint();
                return;
            case 103:
                // sound on/off question
                if (keyCode == -6) {
                    setSoundEnabled(true);
                    gameState = 101;
                }
                if (keyCode == -7) {
                    setSoundEnabled(false);
                    gameState = 101;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releasing any key clears every direction and fire flag, so movement stops even if another
     * key is still held.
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
        // Loads every learned skill file in turn, so currentSkill is left holding the last one.
        // The first skill's description becomes the title, and with no skills a fixed title is
        // used.
        String[] names = new String[this.skillCount];
        String[] firstDescription = new String[1];
        for (int n = 0; n < this.skillCount; n++) {
            currentSkill = new Skill(skillFiles[skillIds[n]]);
            names[n] = currentSkill.name;
            if (n == 0) {
                firstDescription[0] = currentSkill.description;
            }
        }
        byte rows;
        // The field list shows at most 5 rows, while the battle list always reserves 5.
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
}
