import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

// Main game canvas: menu, item, equipment and dialog handling.
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    private static byte mode;
    private static String[] menuLabels;
    private static String[] statLabels;
    private static String[] buttonLabels;
    private static String[] battleMenuLabels;
    private static String[] buyOptions;
    private static int[] itemPrices;
    private static String[] herbDescriptions;
    private static String[] equipNames2;
    private static String[] equipDetails;
    private static int[] equipPrices;
    private static String[] equipNames;
    private static int[] attackBonuses;
    private static int[] armorBonus;
    static byte screenState;
    private Image backgroundImage;
    private Image btnImageA;
    private Image btnImageB;
    private Image fightFhpImage;
    private Image iconImage;
    private Image charImageQ;
    private Image extraImage;
    private Image buttonImage;
    private Image bgImage;
    private Image bannerImage;
    private Image arrowImage;
    private Image charImageW;
    private Image charImageX;
    private Image charImageY;
    private Image badgeImage;
    private static byte soundOn;
    public static MusicPlayer musicPlayer;
    static Loader dataLoader;
    static Loader coPack;
    static int frameCounter;
    private byte menuIndex;
    static boolean paused;
    static Image backImage;
    static PortraitClip player;
    private int activeSlot;
    /**
     * Position in equipBag of the equipped weapon, not an equipment id; -1 means no weapon is
     * equipped.
     */
    private int selectedRow = -1;
    /**
     * Position in equipBag of the equipped armour, not an equipment id; -1 means no armour is
     * equipped.
     */
    private int armorId = -1;
    private byte choiceIndex;
    private boolean hasSave;
    private Random random = new Random();
    private static Vector inventory;
    /**
     * Holds equipment ids, indexing equipDetails, equipNames, equipPrices, attackBonuses and
     * armorBonus; only the first equipCount entries are in use.
     */
    private static byte[] equipBag;
    private byte equipCount;
    private int dropAmount;
    private Menu mainMenu2;
    private Menu bodyPanel;
    private Menu itemMenu;
    private Menu mainMenu;
    private Menu charMenu;
    private Menu buyItemMenu;
    private Menu sellItemMenu;
    private Menu itemActionMenu;
    private Menu equipActionMenu;
    private Menu confirmMenu2;
    private Menu resultPanel;
    private Menu changeEquipMenu;
    private Menu skillBookMenu;
    private Menu buyEquipMenu;
    private Menu sellEquipMenu;
    private Menu buyBookMenu;
    private String pendingText;
    private Menu battleItemMenu;
    private Image backgroundImage2;
    private String[] menuItems;
    private String[] lines;
    private String[][] dialogLines2;
    private String[] dialogOptions;
    private int optionTop = 0;
    private int lineIndex = 0;
    private Menu activePanel;
    private byte pageState;
    private int difficulty = 1;
    private Menu buyGold;
    /**
     * Remembers which shop screen (27, 21 or 34) a declined gold purchase returns to; -1 when none
     * is pending.
     */
    private byte pendingState = -1;
    private byte lastAction = -1;
    private static Vector entries;
    private static int uiMode;
    private ItemData currentLevel;
    private boolean inputEnabled = true;
    boolean running = true;
    private byte battleState;

    /**
     * Lists owned equipment in bag order, so a menu row index is also a bag position. With an
     * empty bag the list is empty and a placeholder title is used.
     */
    private Menu buildEquipMenu()
    {
        Menu pan2 = null;
        String[] data = new String[equipCount];
        for (int a = 0; a < equipCount; a++)
        {
            data[a] = equipDetails[equipBag[a]];
        }
        String tit = "没有任何装备";
        if (equipCount > 0)
        {
            tit = equipNames[equipBag[0]];
        }
        pan2 = new Menu(tit, data, 5, 40, 5, 1, iApp.screenWidth - 20);
        return pan2;
    }

    /**
     * State 1 lists the first dropAmount catalogue entries at full price for buying. State 2 lists
     * owned equipment at a quarter of its price for selling. Callers overwrite the title after
     * building.
     */
    private Menu buildSellMenu(int state)
    {
        String[] data = null;
        if (state == 1)
        {
            data = new String[dropAmount];
            for (int a = 0; a < dropAmount; a++)
            {
                data[a] = equipDetails[a] + " - " + equipPrices[a] + "颗";
            }
        }
        else
        {
            data = new String[equipCount];
            for (int a = 0; a < equipCount; a++)
            {
                // Integer division rounds the sale price down: a price of 150 sells for 37.
                data[a] = equipDetails[equipBag[a]] + " - " + equipPrices[equipBag[a]] / 4 + "颗";
            }
        }
        String tit = null;
        if (state == 1)
        {
            if (equipCount > 0)
            {
                tit = equipNames[equipBag[0]];
            }
            else
            {
                tit = "没有可出售装备";
            }
        }
        if (state == 2)
        {
            tit = "卖出装备";
        }
        Menu pan2 = new Menu(tit, data, 5, 40, 5, 1, iApp.screenWidth - 18);
        return pan2;
    }

    /**
     * Builds one row per inventory entry. State 1 adds the quarter sell price. State 2 leaves the
     * title null and sits lower on screen, so the battle caller sets the title itself.
     */
    private Menu buildInventoryMenu(int state)
    {
        String[] data = new String[inventory.size()];
        for (int a = 0; a < data.length; a++)
        {
            int id = itemIdAt(a);
            // Shows field 1 of the "-" separated description, trimmed.
            data[a] = splitField(herbDescriptions[id], 1, "-").trim();
            if (state == 1)
                data[a] = data[a] + " - " + (itemPrices[id] / 4) + "颗";
        }
        String tit = "没有任何物品";
        if (data.length > 0)
        {
            // The title names the first item because the cursor starts on row 0.
            if (state != 2)
                tit = equipNames2[itemIdAt(0)];
        }
        if (state == 2)
            return new Menu(null, data, 5, 50, 5, 1, iApp.screenWidth - 18);
        return new Menu(tit, data, 5, 40, 5, 1, iApp.screenWidth - 18);
    }

    /**
     * Drops the image and battle menu references so they can be collected. The gc call before and
     * after lets memory be reclaimed around the clearing. Any code reading these fields afterwards
     * must recreate them first.
     */
    private void releaseImages()
    {
        System.gc();
        backgroundImage2 = null;
        backgroundImage = null;
        backgroundImage2 = null;
        charMenu = null;
        skillBookMenu = null;
        itemMenu = null;
        battleItemMenu = null;
        currentLevel = null;
        charImageQ = null;
        extraImage = null;
        buttonImage = null;
        bgImage = null;
        bannerImage = null;
        arrowImage = null;
        charImageW = null;
        charImageX = null;
        charImageY = null;
        badgeImage = null;
        btnImageA = null;
        btnImageB = null;
        fightFhpImage = null;
        iconImage = null;
        System.gc();
    }

    /**
     * Defeat is not final: hp comes back at a tenth of max and money is halved. For example, maxHp
     * 1234 gives hp 123, and money 75 becomes 37.
     */
    private void refreshStatus()
    {
        if (player.hp <= 0)
        {
            player.hp = player.maxHp / 10;
            player.money = player.money / 2;
            // Halving never makes a non-negative amount negative, so this only clamps a balance
            // that was already below zero.
            if (player.money < 0)
            {
                player.money = 0;
            }
        }
        // Applies only when the object in the active slot is still active; it is refreshed, then
        // its value is reconciled with the player's.
        if (findObjectById(activeSlot).active)
        {
            findObjectById(activeSlot).refresh();
            if (findObjectById(activeSlot).value == player.value)
            {
                findObjectById(activeSlot).applyValue(player.value);
            }
            else
            {
                findObjectById(activeSlot).resetValue(player.value);
            }
        }
        // Returns to the map screen (state 11) in ui mode 5.
        uiMode = 5;
        screenState = 11;
    }

    // Handles a selection made in one of the game's menus.
    public final void handleMenuAction(Object sender, int id)
    {
        if ((Menu) sender == buyBookMenu)
        {
            // Each option opens the shared confirmation menu. Its title string is later used to
            // recognise which purchase is being confirmed.
            switch (buyBookMenu.selectedIndex())
            {
                case 0:
                    confirmMenu2.title = "购买秘籍";
                    confirmMenu2.reset();
                    Menu.current = confirmMenu2;
                    screenState = 23;
                    break;
                case 1:
                    // Level 99 is the cap, so the level-up book is refused at or above it.
                    if (player.level >= 99)
                    {
                        showMessage("您的等级已经达到上限", 1500);
                    }
                    else
                    {
                        confirmMenu2.title = "购买秘籍";
                        confirmMenu2.reset();
                        Menu.current = confirmMenu2;
                        screenState = 23;
                    }
                    break;
                case 2:
                    // difficulty 2 marks the bonus as already active, so it is not sold twice.
                    if (difficulty == 2)
                    {
                        showMessage("您已经开启了双倍经验+葫芦丝", 1500);
                    }
                    else
                    {
                        confirmMenu2.title = "购买秘籍";
                        confirmMenu2.reset();
                        Menu.current = confirmMenu2;
                        screenState = 23;
                    }
                    break;
            }
            return;
        }
        else
        {
            if ((Menu) sender == mainMenu2)
            {
                switch (id)
                {
                    case 4:
                        resultPanel = buildResultPanel(0);
                        resultPanel.reset();
                        Menu.current = resultPanel;
                        screenState = 28;
                        break;

                    case 2:
                        itemMenu = buildInventoryMenu(0);
                        Menu.current = itemMenu;
                        // menuIndex records where the item list was opened from, so the use-item
                        // confirmation returns to the right screen (24 here, 25 from battle).
                        menuIndex = 24;
                        screenState = 24;
                        break;

                    case 1:
                        String[] stats = new String[statLabels.length];
                        for (int c = 0; c < statLabels.length; c++)
                        {
                            stats[c] = statLabels[c];
                        }
                        bodyPanel = new Menu(null, stats, 5, 40, 7, 1, iApp.screenWidth - 18);
                        bodyPanel.scrollable = false;
                        bodyPanel.items[0] = statLabels[0] + player.name + " (" + player.level + "" + "级" + ")";
                        bodyPanel.items[1] = statLabels[1] + player.money;
                        bodyPanel.items[2] = statLabels[2] + player.hp + "/" + player.maxHp;
                        bodyPanel.items[3] = statLabels[3] + player.mp + "/" + player.maxMp;
                        String weapon = "空";
                        // The body panel reads through equipBag by slot position; the weapon and
                        // armour positions must stay in step with bag removals.
                        if (selectedRow != -1)
                        {
                            weapon = equipDetails[equipBag[selectedRow]];
                        }
                        bodyPanel.items[4] = statLabels[4] + weapon;
                        String armourStr = "空";
                        if (armorId != -1)
                        {
                            armourStr = equipDetails[equipBag[armorId]];
                        }
                        bodyPanel.items[5] = statLabels[5] + armourStr;
                        bodyPanel.items[6] = statLabels[6] + player.attack + "/" + player.defense;
                        Menu.current = bodyPanel;
                        screenState = 17;
                        break;

                    case 0:
                        if (menuItems != null)
                        {
                            // Empty strings are skipped in both passes. The first pass sizes the
                            // array and the second fills it, so the two conditions must stay
                            // identical. A null entry would throw here.
                            int len = 0;
                            for (int c = 0; c < menuItems.length; c++)
                            {
                                if (menuItems[c].compareTo("") != 0)
                                {
                                    len++;
                                }
                            }
                            lines = new String[len];
                            int d = 0;
                            for (int c = 0; c < menuItems.length; c++)
                            {
                                if (menuItems[c].compareTo("") != 0)
                                {
                                    lines[d] = menuItems[c];
                                    d++;
                                }
                            }
                            // Remembers the screen to go back to when the dialog closes.
                            pageState = screenState;
                            int pageH = 0;
                            int totalLines = 0;
                            optionTop = 0;
                            lineIndex = 0;
                            dialogLines2 = new String[lines.length][];
                            Vector v = new Vector();
                            for (int c = 0; c < lines.length; c++)
                            {
                                // Wraps each line to the screen width minus 35 pixels.
                                // dialogOptions is the flattened list of all wrapped pieces, in
                                // order.
                                dialogLines2[c] = wrapText(lines[c], iApp.screenWidth - 35);
                                totalLines += dialogLines2[c].length;
                                for (int e = 0; e < dialogLines2[c].length; e++)
                                {
                                    v.addElement(dialogLines2[c][e]);
                                }
                            }
                            dialogOptions = new String[v.size()];
                            for (int c = 0; c < dialogOptions.length; c++)
                            {
                                dialogOptions[c] = (String) v.elementAt(c);
                            }
                            // At most eight lines are shown at once
                            if (totalLines > 8)
                            {
                                pageH = 8;
                            }
                            else
                            {
                                pageH = totalLines;
                            }
                            activePanel = new Menu(null, lines, 5, 0, pageH, 1, iApp.screenWidth - 18);
                            Menu.current = activePanel;
                            screenState = 40;
                        }
                        break;

                    case 5:
                        String[] items = new String[buttonLabels.length];
                        for (int c = 0; c < buttonLabels.length; c++)
                        {
                            items[c] = buttonLabels[c];
                        }
                        mainMenu = new Menu(
                                null,
                                items,
                                45,
                                50,
                                4,
                                1,
                                iApp.screenWidth - 90);
                        // Forces a single column after construction.
                        mainMenu.columns = 1;
                        updateSoundLabel();
                        mainMenu.open();
                        mainMenu.show();
                        screenState = 18;
                        break;

                    case 3:
                        this.changeEquipMenu = buildEquipMenu();
                        this.changeEquipMenu.reset();
                        Menu.current = this.changeEquipMenu;
                        screenState = 30;
                        break;
                }
                return;
            }
            else
            {
                if ((Menu) sender == mainMenu)
                {
                    switch (id)
                    {
                        case 2:
                            // soundOn is 1 or 0. Turning sound off only stops the player; it is
                            // not released, so turning it back on reuses the same instance.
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
                                    // The MIDI player is created lazily on the first switch-on.
                                    musicPlayer = new MusicPlayer("/bjsound.mid", "audio/midi");
                                }
                                // A failed start is ignored, so the sound flag still flips even if
                                // playback cannot begin.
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

                        case 3:
                            pendingText = null;
                            choiceIndex = 0;
                            battleState = 0;
                            exitOrReset(0);
                            break;

                        case 1:
                            KeyChecker loader = new KeyChecker();
                            loader.load("S1");
                            // hasSave reflects whether store "S1" holds any records before the
                            // game is reinitialised.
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
                    if ((Menu) sender == charMenu)
                    {
                        // Input stays disabled while a battle action is resolved. The branches
                        // that return to the map or cancel a purchase switch it back on.
                        inputEnabled = false;
                        switch (id)
                        {
                            case 4:
                                Menu.current = this.skillBookMenu;
                                this.skillBookMenu.open();
                                screenState = 32;
                                break;

                            case 3:
                                rollCombatValues(1);
                                // Screen 19 is the battle command screen. There the item list is
                                // built in state 2, which has no title, so one is set here.
                                if (screenState == 19)
                                {
                                    this.itemMenu = buildInventoryMenu(2);
                                    if (inventory.size() > 0)
                                    {
                                        this.itemMenu.title = equipNames2[itemIdAt(0)];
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
                                this.menuIndex = 19;
                                screenState = 25;
                                break;

                            case 2:
                                // The battle shop lists the whole item catalogue, so a row index
                                // is an item id. equipNames2, herbDescriptions and itemPrices are
                                // parallel arrays by item id.
                                this.battleItemMenu = new Menu(null, herbDescriptions, 5, 50, 5, 1, iApp.screenWidth - 18);
                                this.battleItemMenu.title = equipNames2[this.battleItemMenu.selectedIndex()];
                                this.battleItemMenu.open();
                                Menu.current = this.battleItemMenu;
                                screenState = 27;
                                break;

                            case 1:
                                // Retreat succeeds about half of the time
                                if (this.random.nextInt() % 2 == 0
                                        && findObjectById(activeSlot).canEscape)
                                {
                                    releaseImages();
                                    refreshStatus();
                                    inputEnabled = true;
                                }
                                else
                                {
                                    // On a failed retreat the enemy still gets its turn.
                                    showListMenu("撤退失败！", 300, (byte) 0);
                                    rollCombatValues(0);
                                    dispatchAction(54);
                                }
                                break;

                            case 0:
                                rollCombatValues(0);
                                dispatchAction(52);
                                Menu.current = charMenu;
                                screenState = 19;
                                break;
                        }
                        return;

                    }
                    else
                    {
                        if ((Menu) sender == battleItemMenu)
                        {
                            pendingState = 27;
                            int index = this.battleItemMenu.selectedIndex();
                            int price = itemPrices[index];
                            // Affordable means money stays at or above zero after paying.
                            // Otherwise the gold offer is shown and the confirmation title is
                            // switched so the answer is routed to the gold purchase.
                            if (player.money - price >= 0)
                            {
                                confirmMenu2.title = "战斗购买物品";
                                confirmMenu2.reset();
                                Menu.current = confirmMenu2;
                                screenState = 41;
                            }
                            else
                            {
                                String[] items = wrapText(
                                        "葫芦丝不足!获得5000颗葫芦丝,只需发送1条短信(2元/条不含通讯费)示例客服:000-00000000", iApp.screenWidth - 35);
                                buyGold = new Menu(null, items, 5, iApp.screenHeight - 170, items.length, 1, iApp.screenWidth - 18);
                                confirmMenu2.title = "购买5000葫芦丝";
                                confirmMenu2.reset();
                                Menu.current = confirmMenu2;
                                screenState = 41;
                            }
                        }
                        else
                        {
                            if ((Menu) sender == itemActionMenu)
                            {
                                switch (id)
                                {
                                    case 0:
                                        buyItemMenu.reset();
                                        buyItemMenu.title = (equipNames2[0]);
                                        Menu.current = buyItemMenu;
                                        screenState = 21;
                                        break;

                                    case 1:
                                        sellItemMenu = buildInventoryMenu(1);
                                        // The sell menus set Menu.owner to this canvas before
                                        // being shown.
                                        Menu.owner = this;
                                        sellItemMenu.title = ("卖出物品");
                                        Menu.current = sellItemMenu;
                                        screenState = 22;
                                        break;
                                }
                                return;
                            }
                            else if ((Menu) sender == equipActionMenu)
                            {
                                switch (id)
                                {
                                    case 0:
                                        // Built from the catalogue; the title is then set to the
                                        // first catalogue name because the cursor starts on row 0.
                                        buyEquipMenu = buildSellMenu(1);
                                        buyEquipMenu.title = (equipNames[0]);
                                        Menu.current = buyEquipMenu;
                                        buyEquipMenu.open();
                                        screenState = 34;
                                        break;

                                    case 1:
                                        sellEquipMenu = buildSellMenu(2);
                                        Menu.owner = this;
                                        sellEquipMenu.title = ("卖出装备");
                                        Menu.current = sellEquipMenu;
                                        screenState = 35;
                                        break;
                                }
                                return;
                            }
                            else
                            {
                                // Confirmations are told apart only by their title. Each string
                                // here must match exactly the title set when the menu was opened;
                                // the titles are distinct, so at most one branch runs.
                                if ((Menu) sender == confirmMenu2)
                                {
                                    Entry entry;
                                    if (confirmMenu2.title.compareTo("购买秘籍") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            // Every paid purchase stops the running flag before
                                            // the message file matching the choice is handed to
                                            // splitTextLines.
                                            running = false;
                                            Loader cp = coPack;
                                            int no = buyBookMenu.selectedIndex();
                                            // Book rows 0, 1 and 2 map to files sms1, sms2 and
                                            // sms3.
                                            splitTextLines(cp, "/sms" + (no + 1) + ".s");
                                        }
                                        else
                                        {
                                            Menu.current = buyBookMenu;
                                            screenState = 39;
                                        }
                                    }
                                    else if (confirmMenu2.title.compareTo("购买宝箱秘籍") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            running = false;
                                            splitTextLines(coPack, "/sms4.s");
                                        }
                                        else
                                        {
                                            entry = (Entry) entries
                                                    .elementAt(findEntryIndex("bx33"));
                                            // Declining the chest offer zeroes that entry's count.
                                            // findEntryIndex must find "bx33", or elementAt
                                            // throws.
                                            entry.count = 0;
                                            screenState = 11;
                                        }
                                    }
                                    else if (confirmMenu2.title.compareTo("购买复活秘籍") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            running = false;
                                            splitTextLines(coPack, "/sms99.s");
                                        }
                                        else
                                            exitOrReset(0);
                                    }
                                    else if (confirmMenu2.title.compareTo("购买5000葫芦丝") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            running = false;
                                            splitTextLines(coPack, "/sms1.s");
                                        }
                                        else
                                        {
                                            // On decline, return to whichever shop raised the gold
                                            // offer and clear the marker.
                                            if (pendingState == 27)
                                            {
                                                pendingState = -1;
                                                Menu.current = battleItemMenu;
                                                screenState = 27;
                                            }
                                            else if (pendingState == 21)
                                            {
                                                pendingState = -1;
                                                Menu.current = buyItemMenu;
                                                screenState = 21;
                                            }
                                            else if (pendingState == 34)
                                            {
                                                pendingState = -1;
                                                Menu.current = buyEquipMenu;
                                                screenState = 34;
                                            }
                                        }
                                    }
                                    else if (confirmMenu2.title.compareTo("购买技能秘籍") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            running = false;
                                            splitTextLines(coPack, "/sms5.s");
                                        }
                                        else
                                        {
                                            lastAction = -1;
                                            Menu.current = skillBookMenu;
                                            screenState = 32;
                                        }
                                    }
                                    else if (confirmMenu2.title.compareTo("是否升级") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            running = false;
                                            splitTextLines(coPack, "/sms2.s");
                                        }
                                        else
                                        {
                                            screenState = 11;
                                            uiMode = 3;
                                        }
                                    }
                                    // This chain starts a new if rather than continuing the one
                                    // above. It relies on the titles being distinct so that only
                                    // one branch acts.
                                    if (confirmMenu2.title.compareTo("购买物品") == 0)
                                    {
                                        if (id == 0)
                                            addItem(buyItemMenu.selectedIndex(), true);
                                        else
                                        {
                                            pendingState = -1;
                                            Menu.current = buyItemMenu;
                                            screenState = 21;
                                        }
                                    }
                                    else if (confirmMenu2.title.compareTo("战斗购买物品") == 0)
                                    {
                                        if (id == 0)
                                            addItem(battleItemMenu.selectedIndex(), true);
                                        else
                                        {
                                            pendingState = -1;
                                            this.inputEnabled = true;
                                            Menu.current = battleItemMenu;
                                            screenState = 27;
                                        }
                                    }
                                    if (confirmMenu2.title.compareTo("购买装备") == 0)
                                    {
                                        if (id == 0)
                                            addEquipment((byte) buyEquipMenu.selectedIndex(), true);
                                        else
                                        {
                                            pendingState = -1;
                                            Menu.current = buyEquipMenu;
                                            screenState = 34;
                                        }
                                    }
                                    else if (confirmMenu2.title.compareTo("卖出装备") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            // equipIndex is the catalogue id and sets the price;
                                            // equip is the bag position and is used for removal
                                            // and slot checks.
                                            byte equipIndex = equipBag[sellEquipMenu.selectedIndex()];
                                            int equip = sellEquipMenu.selectedIndex();
                                            // Equipped pieces cannot be sold, which keeps the
                                            // weapon and armour positions pointing at items that
                                            // still exist.
                                            if (equip == selectedRow || equip == armorId)
                                            {
                                                showListMenu("此装备正在使用中！", 500, (byte) 0);
                                            }
                                            else
                                            {
                                                player.money += equipPrices[equipIndex] / 4;
                                                // Shifts later entries left over the sold slot.
                                                // Positions after it drop by one, so the equipped
                                                // positions above it are moved down to keep pointing
                                                // at the same items.
                                                for (int a = equip; a < equipBag.length - 1; a++)
                                                {
                                                    equipBag[a] = equipBag[a + 1];
                                                }
                                                equipCount--;
                                                if (selectedRow > equip)
                                                {
                                                    selectedRow--;
                                                }
                                                if (armorId > equip)
                                                {
                                                    armorId--;
                                                }
                                                sellEquipMenu.removeItem(equip);
                                            }
                                        }
                                        Menu.current = sellEquipMenu;
                                        screenState = 35;
                                        return;
                                    }
                                    else if (confirmMenu2.title.compareTo("卖出物品") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            int a = sellItemMenu.selectedIndex();
                                            int itemId = itemIdAt(a);
                                            // A negative id means there is no item at that row, so
                                            // nothing is removed or paid.
                                            if (itemId >= 0)
                                            {
                                                inventory.removeElementAt(a);
                                                sellItemMenu.removeItem(a);
                                                // Sells for a quarter of the buy price, rounded
                                                // down.
                                                player.money += itemPrices[itemId] / 4;
                                            }
                                        }
                                        screenState = 22;
                                        Menu.current = sellItemMenu;
                                        return;

                                    }
                                    else if (confirmMenu2.title.compareTo("更换装备") == 0)
                                    {
                                        if (id == 0)
                                        {
                                            int equip = changeEquipMenu.selectedIndex();
                                            // Items with an attack bonus are weapons, the others armour
                                            if (attackBonuses[equipBag[equip]] > 0)
                                            {
                                                if (selectedRow >= 0)
                                                {
                                                    player.attack -= attackBonuses[equipBag[selectedRow]];
                                                }
                                                player.attack += attackBonuses[equipBag[equip]];
                                                selectedRow = equip;
                                            }
                                            else
                                            {
                                                if (armorId >= 0)
                                                {
                                                    player.defense -= armorBonus[equipBag[armorId]];
                                                }
                                                player.defense += armorBonus[equipBag[equip]];
                                                armorId = equip;
                                            }
                                        }
                                        screenState = 30;
                                        Menu.current = this.changeEquipMenu;
                                        return;
                                    }
                                    else if (confirmMenu2.title.compareTo("使用物品") == 0)
                                    {
                                        int equip = 0;
                                        if (id == 0)
                                        {
                                            equip = itemMenu.selectedIndex();
                                            if (equip >= 0)
                                            {
                                                int itemId = itemIdAt(equip);
                                                // Ids 0 to 16 restore fixed amounts, clamped to the
                                                // maximum by healHp and healMp. Ids outside that
                                                // range heal nothing but are still consumed.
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
                                                // The inventory entry and its menu row are removed
                                                // together so row indices keep matching inventory
                                                // positions.
                                                inventory.removeElementAt(equip);
                                                itemMenu.removeItem(equip);
                                                if (inventory.size() > 0)
                                                {
                                                    // The title follows the row selected after the
                                                    // removal.
                                                    itemMenu.title = (equipNames2[itemIdAt(itemMenu.selectedIndex())]);
                                                }
                                                else
                                                {
                                                    itemMenu.title = ("没有任何物品");
                                                }
                                            }
                                        }
                                        if (menuIndex == 19)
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
     * Adds hp and clamps it at maxHp. There is no lower clamp, so a negative amount can take hp
     * below zero.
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
     * Adds mp and clamps it at maxMp. There is no lower clamp.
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
     * Returns 0 when no weapon is equipped; otherwise looks up the bonus through the weapon's bag
     * position.
     */
    private int getWeaponBonus()
    {
        if (selectedRow >= 0)
            return attackBonuses[equipBag[selectedRow]];
        return 0;
    }
}
