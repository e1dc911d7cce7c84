import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	private static byte difficulty;
	private static String[] monstersName;
	private static String[] optionLabels;
	private static String[] buttonLabels;
	private static String[] itemDesc;
	private static String[] roleNames;
	private static String[] itemName;
	private static String[] itemTradeLabels;

	private static int[] itemPrice  ;
	private static String[] equipmentName  ;
	private static String[] equipmentEffect ;
	private static String[] equipmentDesc ;
	private static int[] equipmentPrice ;
	private static String[] helpLines;
	private static String[] aboutLines;

	static byte screenState;

	private Thread gameThread;

	private static Font smallFont;

	private static byte isSound;
	public static Engine musicPlayer;
	static Loader dataLoader;
	static Loader coPack;
	static Image backImage;// 背景图片
	static Cursor player; // 主角
	private static Vector actors;

	private byte fadeLevel = 2;
	private int mapX;
	private int mapY;
	private String[] tileNames;
	private static int mapCols;
	private static int mapRows;
	private int tileWidth;
	private int tileHeight;
	private int activeSlot;
	private int cursorTile;
	private boolean blocked;
	private int posY;
	private int flashFrame;
	private byte recentCount;
	private boolean hasPendingAction;
	private int[] pendingSlots = new int[10];
	private String blankLine = new String(" ");
	private int itemCount;
	private boolean hasSave;
	private int followX;
	private int followY;
	private Random random = new Random();
	private static Vector inventory;
	private static byte[] monsterIndexes;
	private static byte[] equipBag;
	private byte skillCount;
	private byte equipCount;
	private Menu mainMenu;
	private Menu messageMenu;
	private Menu listMenu;
	private Menu charMenu;
	private Menu buyItemMenu;
	private Menu buyEquipMenu;
	private int mpBar;
	private int goldBar;
	private int fadeTimer;
	private boolean fading;
	private int gridX;
	private int gridY;
	private int gridW;
	private int activeIndex;
	private static String[] attrNames;
	private static String[] attrValues;
	private String pendingText;
	private Menu battleItemMenu;
	private byte pendingState = -1;
	private static int gameTick;
	private static Vector commandQueue;
	private static int uiMode;
	private static String defaultName;
	private byte[] mapData;
	private byte[][] tileData; 
	private MapView mapView;
	private String[] mapFiles = { "/m01.r", "/m02.r", "/m03.r", "/m04.r",
			"/m05.r", "/m06.r", "/m07.r", "/m08.r" };
	private ItemData currentLevel;
	boolean running = true;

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
            if (characterName.compareTo(((Cursor) actors.elementAt(i)).name) == 0) {
                // 返回找到角色的 ID
                return ((Cursor) actors.elementAt(i)).id;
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
        int playerCenterY = player.worldY + player.boxY + (player.boxH / 2);

        // 将中心位置转化为瓦片索引
        int tileIndex = toTileIndex(playerCenterX, playerCenterY);

        // 检查是否有对应的对话
        int dialogueIndex = findTileIndex(tileIndex);
        // flashFrame holds the tile index from the previous call, so a tile script runs once on
        // entering the tile, not on every step spent on it. A tile listed in pendingSlots is also
        // skipped when the previous step was already on a listed tile.
        if (dialogueIndex != -1 && flashFrame != tileIndex) {
            boolean shouldTriggerDialogue = true;

            // 判断是否需要触发对话
            if (containsRecentId(tileIndex) && hasPendingAction) {
                shouldTriggerDialogue = false;
            }

            if (shouldTriggerDialogue) {
                splitTextLines(dataLoader, "/" + tileNames[dialogueIndex]);
                uiMode = 3; // 设置 UI 模式
            }
        }

        // 更新最近触发的对话信息
        if (containsRecentId(tileIndex)) {
            // This is set after the trigger check on purpose, so the check above sees the previous
            // step's value.
            hasPendingAction = true;
        } else {
            hasPendingAction = false;
        }
        flashFrame = tileIndex;

        // 路径畅通时直接移动
        if (isPathClear(player)) {
            scrollView(actionCode);
        } else if (blocked) {
            // 如果被地形阻挡，尝试绕开障碍
            int playerX = player.worldX + player.boxX;
            int playerY = player.worldY + player.boxY;
            int playerW = player.boxW;
            int playerH = player.boxH;
            int playerRight = playerX + playerW;
            int playerBottom = playerY + playerH;
            switch (actionCode) {
            case 1:
                // When a tile blocks the way, the tile just past the box along its centre line is
                // probed. If it is walkable, the sprite slides sideways toward the tile grid line.
                // With box centre X 37 and tileWidth 16, newX is 32. toTileIndex is row-major:
                // (40, 35) on 16-pixel tiles with mapCols 20 gives 2*20 + 2 = 42.
                if (isWalkable(toTileIndex(playerX + (playerW / 2), playerY - player.speed))) {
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
                    // This is the top edge of the row above the one holding the box centre. With
                    // centre Y 50 and tileHeight 16, that is row 3 minus one, so newY is 32.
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
     * @param cursor 要检查的角色。
     * @return 如果路径畅通，则返回 true；否则返回 false。
     */
    private boolean isPathClear(final Cursor cursor) {
        // 单步位移量
        int maxDisplacement;

        // 初始化移动状态
        boolean isClear = true;

        // 初始化瓦片索引
        cursorTile = -1;
        blocked = false;
        // 计算碰撞框的位置坐标
        int cursorX = cursor.worldX + cursor.boxX;
        int cursorY = cursor.worldY + cursor.boxY;

        int tempX = 0;
        int tempY = 0;
        // 计算临时坐标
        tempX = cursor.worldX;
        tempY = cursor.worldY;

        // 设置位移量
        maxDisplacement = cursor.speed;

        // 根据方向移动临时坐标
        switch (cursor.direction) {
            // The probe moves the box one speed step in the facing direction: 1 adds to Y, 2
            // subtracts from X, 3 subtracts from Y, 4 adds to X. Any other direction probes the
            // current spot.
            case 1:
                cursorY += maxDisplacement;
                tempY += maxDisplacement;
                break;
            case 2:
                cursorX -= maxDisplacement;
                tempX -= maxDisplacement;
                break;
            case 3:
                cursorY -= maxDisplacement;
                tempY -= maxDisplacement;
                break;
            case 4:
                cursorX += maxDisplacement;
                tempX += maxDisplacement;
                break;
            default:
                break;
        }

        // 检查临时坐标是否超出地图范围
        if (tempX < 0 || tempY < 0 || (tempX + cursor.width) >= (mapCols * tileWidth) 
            || (tempY + cursor.height) >= (mapRows * tileHeight)) {
            // 主角越界时清除当前交互对象
            if (cursor.id == 0) {
                activeSlot = -1;
            }
            // Leaving the map returns false without setting blocked, so updatePlayer does not try
            // to slide around the map edge. This bound uses the full sprite width and height, not
            // the collision box.
            return false;
        }

        // 检查碰撞框各点是否可行走
        cursorTile = toTileIndex(cursorX + (cursor.boxW / 2), cursorY);
        // Nine points of the shifted box are tested: top, bottom, left and right midpoints, the
        // four corners, then the centre. On return, cursorTile holds the first blocked tile, or
        // the centre tile when all nine pass. blocked is set only by a tile and never by another
        // actor.
        if (!isWalkable(cursorTile)) {
            blocked = true;
            return false;
        }

        cursorTile = toTileIndex(cursorX + (cursor.boxW / 2), (cursorY + cursor.boxH));
        if (!isWalkable(cursorTile)) {
            blocked = true;
            return false;
        }

        cursorTile = toTileIndex(cursorX, (cursorY + (cursor.boxH / 2)));
        if (!isWalkable(cursorTile)) {
            blocked = true;
            return false;
        }
        
        cursorTile = toTileIndex((cursorX + cursor.boxW), (cursorY + (cursor.boxH / 2)));
        if (!isWalkable(cursorTile)) {
            blocked = true;
            return false;
        }
        
        cursorTile = toTileIndex(cursorX, cursorY);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            return false;
        }

        cursorTile = toTileIndex(cursorX + cursor.boxW, cursorY);
        if (!isWalkable(cursorTile)) {
            blocked = true;
            return false;
        }
        
        cursorTile = toTileIndex((cursorX + cursor.boxW), (cursorY + cursor.boxH));
        if (!isWalkable(cursorTile)) {
            blocked = true;
            return false;
        }
        
        cursorTile = toTileIndex(cursorX, (cursorY + cursor.boxH));
        if (!isWalkable(cursorTile)) {
            blocked = true;
            return false;
        }
        
        cursorTile = toTileIndex((cursorX + (cursor.boxW / 2)), (cursorY + (cursor.boxH / 2)));
        if (!isWalkable(cursorTile)) {
            blocked = true;
            return false;
        }

        // 检查与其他物体的碰撞
        for (int i = 0; i < actors.size(); i++) {
            if (!((Cursor) actors.elementAt(i)).equals(cursor)) {
                // Only the moving box's corners and centre are tested against the other actor's
                // area. The first hit returns false right away, so later actors are not checked.
                if (((Cursor) actors.elementAt(i)).containsPoint(cursorX, cursorY)
                    || ((Cursor) actors.elementAt(i)).containsPoint(cursorX + cursor.boxW, cursorY)
                    || ((Cursor) actors.elementAt(i)).containsPoint(cursorX, cursorY + cursor.boxH)
                    || ((Cursor) actors.elementAt(i)).containsPoint(cursorX + cursor.boxW, 
                                                                  cursorY + cursor.boxH)
                    || ((Cursor) actors.elementAt(i)).containsPoint(cursorX + (cursor.boxW / 2), 
                                                                   cursorY + (cursor.boxH / 2))) {
                    isClear = false;
                }

                // An NPC starts its own script only when it runs into the actor at index 0.
                // Walking is allowed only in uiMode 5 with no charMenu open.
                if (isClear == false) {
                    // 可交互的角色碰到主角时触发对话
                    if (!cursor.equals(player) && i == 0
                        && cursor.talkable && cursor.life > 0 
                        && uiMode == 5 && charMenu == null) {
                        activeSlot = cursor.id; // 当前交互的 NPC ID
                        if (player.life > 0) {
                            splitTextLines(dataLoader, cursor.script);
                        }
                        uiMode = 3; // 设置 UI 模式
                    }

                    // 主角对 NPC 的交互
                    if (cursor.equals(player)) {
                        // activeSlot takes the hit actor's id even when it cannot talk. Only
                        // talkable targets turn to face the player and run their script, and an
                        // actor named "bx" never turns.
                        activeSlot = ((Cursor) actors.elementAt(i)).id;
                        if (findObjectById(activeSlot) != null && uiMode == 5 && charMenu == null
                                && findObjectById(activeSlot).talkable) {
                            if (!findObjectById(activeSlot).name.equals("bx"))
                                findObjectById(activeSlot).face(player.direction);
                            if (player.life > 0) {
                                splitTextLines(dataLoader,
                                                     findObjectById(activeSlot).script);
                            }
                            uiMode = 3; // 设置 UI 模式
                        }
                    }

                    return false; // 返回 false，表示路径被阻塞
                }
            }
        }

        return isClear; // 返回路径是否畅通
    }


    /**
     * 更新音效标签，反映当前音效开关状态。
     */
    private void updateSoundLabel() {
        String soundLabel = "\u5f00"; // "开" 表示音效开启
        if (isSound == 0) {
            soundLabel = "\u5173"; // "关" 表示音效关闭
        }
        // Item 2 of the main menu is the sound toggle. isSound 0 means off.
        if (mainMenu != null) {
            mainMenu.items[2] = new StringBuffer().append(buttonLabels[2]).append(soundLabel).toString(); // 更新标签
        }
    }

    /**
     * 随机改变游戏中角色的方向。
     * 
     * @param character 要改变方向的游戏角色。
     * @param delay 改变方向的概率分母。
     */
    private void randomizeDirection(Cursor character, int delay) {
        // A result of 0 means no change. The % result can be negative, but the test is against 0,
        // so the chance is about 1 in delay. A delay of 0 throws.
        int direction = 0;
        // 生成一个随机数以确定方向
        if (random.nextInt() % delay == 0) {
            // Math.abs of a remainder by 4 lies in 0 to 3, giving a direction from 1 to 4.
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
    private static void advanceSprite(Cursor character) {
        // 检查角色是否可以移动
        if (!character.movable || !character.animated) {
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
        // The frame wraps to 0, so it stays between 0 and frameCount - 1.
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
        // 25. A tile is blocked if its first byte is 0, or if any of the first fadeLevel bytes (2
        // by default) is negative. An index past either end of the array throws, and the catch
        // treats that tile as walkable.
        try {
            // 检查地图块是否可行走
            if (mapData[(tileIndex << 1) + 4] == 0) {
                return false; // 如果地图块数据为 0，则不可行走
            }

            // 检查地图块的其他属性
            for (int i = 0; i < fadeLevel; i++) {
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
     * @param cursor 要检查的角色。
     * @return 如果角色在屏幕上显示，则返回 true，否则返回 false。
     */
    private boolean isOnScreen(final Cursor cursor) {
        // 检查角色是否在屏幕上显示
        if (((cursor.worldX + cursor.width) > Math.abs(mapX))
            && ((cursor.worldY + cursor.height) > Math.abs(mapY))
            && (cursor.worldX < (Math.abs(mapX) + iApp.screenWidth))
            && (cursor.worldY < (Math.abs(mapY) + iApp.screenHeight))) {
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
    private Cursor findObjectById(final int id) {
        // An unknown id gives index -1, so elementAt throws and null is returned.
        try {
            int index = indexOfObjectId(id);

            // 返回找到的物体
            return (Cursor) actors.elementAt(index);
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
            // Returns the first match. removeObject passes the result straight to removeElementAt,
            // so its id must exist.
            if (((Cursor) actors.elementAt(i)).id == id) {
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
        int centerX = player.x + player.width / 2;
        int centerY = player.y + player.height / 2;
        int halfWidth = iApp.screenWidth / 2;
        int halfHeight = iApp.screenHeight / 2;

        // 主角到达屏幕中线后才滚动地图
        boolean shouldScroll;
        // The map scrolls only while the player sits on the far side of the screen midline for
        // that direction. Otherwise the player sprite moves inside the screen.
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
                    if (mapY < 0) {
                        mapY += step;
                        scrolled = true;
                        break;
                    }
                    mapY = 0;
                    scrolled = false;
                    break;
                case 2:
                    // mapX is kept between screenWidth - mapCols*tileWidth and 0. Subtracting step
                    // on both sides reduces this to mapX > limit. With a screen of 240 and a map
                    // of 320 pixels, the limit is -80: mapX -76 scrolls to -80, and the next call
                    // clamps.
                    if (mapX - step > iApp.screenWidth - mapCols * tileWidth - step) {
                        mapX -= step;
                        scrolled = true;
                        break;
                    }
                    mapX = iApp.screenWidth - mapCols * tileWidth;
                    // A map narrower than the screen gives a positive limit, so it is pinned at 0.
                    if (mapX > 0) {
                        mapX = 0;
                    }
                    scrolled = false;
                    break;
                case 3:
                    if (mapY - step > iApp.screenHeight - mapRows * tileHeight - step) {
                        mapY -= step;
                        scrolled = true;
                        break;
                    }
                    mapY = iApp.screenHeight - mapRows * tileHeight;
                    if (mapY > 0) {
                        mapY = 0;
                    }
                    scrolled = false;
                    break;
                case 4:
                    if (mapX < 0) {
                        mapX += step;
                        scrolled = true;
                        break;
                    }
                    mapX = 0;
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
            // Once the map edge is reached, the player walks on the screen instead of the map
            // scrolling.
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
        mpBar = delay;

        // 将消息分割为多行
        attrNames = splitField(message, iApp.screenWidth - 40);
        // 创建新的菜单
        messageMenu = createMenu(attrNames);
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
        int spacing = 5;
        int startIndex = 50;
        Menu menu = new Menu(null, items, spacing, startIndex, items.length, 
            1, iApp.screenWidth - 18);
        // The message menu does not wrap from last line to first.
        menu.wrap = false;
        return menu;
    }

    /**
     * 显示文本列表菜单。
     * 
     * @param text 要显示的文本。
     * @param gold 保存到 goldBar 的数值。
     * @param option 菜单样式。
     */
    private void showListMenu(final String text, final int gold, final byte option) {
        fadeTimer = 0;
        goldBar = gold;

        // 将文本分割为多行
        attrValues = splitField(text, iApp.screenWidth - 40);
        // 创建配置好的菜单
        listMenu = createMenu(attrValues);
        listMenu.style = option;
        fading = true;
    }

    /**
     * 进入网格选择界面。
     * 
     * @param selectedX 初始选择的方向值。
     * @param gridSize 网格的大小。
     */
    private void openSelectionMenu(final int selectedX, final int gridSize) {
        gridX = selectedX;
        gridY = 0;
        // A speed of 0 would throw in the division below. With tileWidth 16, speed 4 and gridSize
        // 2, gridW is 2*4 - 1 = 7.
        int speed = findObjectById(activeIndex).speed;

        // 调整当前角色的方向
        if (activeIndex != 0) {
            // The player's own facing is left unchanged, and only other actors are turned.
            findObjectById(activeIndex).direction = (byte) selectedX;
        }

        // 计算网格的宽度
        gridW = gridSize * (tileWidth / speed) - 1;

        // 设置屏幕状态
        screenState = 36;

        // 更新 UI 模式
        uiMode = 4;

        // 应用地图变化
        mapView.setView(tileData, mapX, mapY);
    }

    /**
     * 检查给定的ID是否存在于最近添加的ID列表中。
     * 
     * @param id 要检查的ID。
     * @return 如果ID存在于最近添加的ID列表中，则返回true，否则返回false。
     */
    private boolean containsRecentId(final int id) {
        // 检查给定的ID是否存在于最近添加的ID列表中
        for (int i = 0; i < recentCount; i++) {
            // Only the first recentCount entries of pendingSlots are in use.
            if (id == pendingSlots[i]) {
                return true;
            }
        }

        // 没有找到匹配的ID，返回false
        return false;
    }

    /**
     * 退出当前场景。
     * 
     * @param mode 为 0 时释放场景资源并重新初始化，否则调用 resumeGame。
     */
    private void exitOrReset(final int mode) {
        // References are dropped before System.gc so the old scene's data can be reclaimed before
        // initGame loads the new one.
        pendingText = null;
        // 检查是否需要重置系统
        if (mode == 0) {
            // 释放场景资源
            blankLine = " ";
            backImage = null;
            mapData = null;
            tileNames = null;
            releaseLevel();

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
     * 向玩家添加一定数量的钱。
     * 
     * @param amount 要添加的钱数量。
     * @param flag 如果为 true，则在添加钱后显示消息。
     */
    private void addMoney(final int amount, final boolean flag) {
        player.money += amount;
        if (flag) {
            showMessage("\u5f97\u5230\uff1a" + String.valueOf(amount) + "\u846b\u82a6\u7c7d", 
                800); // Display a message indicating the amount of money received
        }
    }

    /**
     * 将对象添加到游戏对象列表中。
     * 
     * @param objectId 要添加的对象的名称。
     * @param direction 对象的初始方向。
     * @param x 对象的 X 坐标（以瓦片为单位）。
     * @param y 对象的 Y 坐标（以瓦片为单位）。
     */
    private void spawnObject(final String objectId, final int direction, final int x, 
                             final int y) { 

        // 更新游戏状态
        itemCount++;
        // Ids come from the pre-incremented itemCount, so spawned actors start at 1. The player is
        // recognised by id 0 in isPathClear.
        uiMode = 4;

        // 创建新的游戏对象
        Cursor object = new Cursor(objectId, itemCount);
        object.setDirection(direction);

        // 将瓦片坐标转换为像素坐标，并检查是否与玩家重叠
        object.worldX = x * tileWidth;
        object.worldY = y * tileHeight;
        // The overlap test uses the saved follow position plus the player's box offsets, not the
        // player's current spot.
        if (hasSave && (object.containsPoint(followX + player.boxX, 
                                              followY + player.boxY)
            || object.containsPoint(followX + player.boxX, 
                                    followY + player.boxY + player.boxH)
            || object.containsPoint(followX + player.boxX + player.boxW, 
                                     followY + player.boxY + player.boxH) 
            || object.containsPoint(followX + player.boxX + player.boxW, 
                                     followY + player.boxY))) {

            // isPathClear probes from the direction set above and may change activeSlot,
            // cursorTile and blocked.
            object.worldY += tileHeight;
            if (!isPathClear(object)) {
                object.worldY -= tileHeight << 1;
            } else if (!isPathClear(object)) {
                object.worldX += tileWidth;
            } else if (!isPathClear(object)) {
                object.worldX -= tileWidth << 1;
            }
        }
        actors.addElement(object);

        // Setting uiMode to 3 here hands control back to the script queue.
        uiMode = 3;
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
        return parseInt((String) inventory.elementAt(index));
    }

    /**
     * 学会一项新技能。
     * 
     * @param skillId 技能的ID。
     * @param message 如果为true，则在学习技能后显示消息。
     */
    private void learnSkill(final byte skillId, final boolean message) {
        if (skillCount > 0) {
            for (int i = 0; i < skillCount; i++) {
                if (monsterIndexes[i] == skillId) {
                    return;
                }
            }
        }

        // The same skillId is never added twice. skillId must index mapFiles, which holds 0 to 7.
        monsterIndexes[skillCount] = skillId;
        skillCount++;

        // 加载技能数据
        currentLevel = new ItemData(mapFiles[skillId]);
        if (message) {
            // 显示学习技能消息
            showMessage("\u638c\u63e1\uff1a" + currentLevel.name, 1000);
        }
    }

    /**
     * 将一件装备添加到玩家的装备袋中。
     * 
     * @param equipmentSlot 装备的编号。
     * @param message 如果为true，则在添加装备后显示消息。
     */
    private void addEquipment(final byte equipmentSlot, final boolean message) {
        // 检查装备袋是否已满
        if (equipCount >= 30) {
            showMessage("\u6b66\u5668\u7bb1\u5df2\u6ee1", 500);
            return;
        }

        // 处理购买装备
        if (pendingState == 34) {
            // Only purchase state 34 charges money, clamped at 0. Gifts from scripts are free.
            player.money -= equipmentPrice[equipmentSlot];
            if (player.money < 0) {
                player.money = 0;
            }
        }

        // 将装备添加到装备袋中
        equipBag[equipCount] = equipmentSlot;
        equipCount++;

        // 显示得到装备消息
        if (message) {
            showMessage("\u5f97\u5230\u88c5\u5907\uff1a\n  "
                + equipmentDesc[equipmentSlot],
                1000);
        } else {
            // Without a message, the equipment shop reopens.
            pendingState = -1;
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
        int price = itemPrice[itemId];

        // The bag holds at most 30 entries. itemPrice is read before this check, so an id out of
        // range throws even when the bag is full.
        if (inventory.size() >= 30) {
            showMessage("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 500);
            return;
        }

        // Ids are stored as strings, and itemIdAt parses them back.
        inventory.addElement(String.valueOf(itemId)); // 将物品添加到物品袋中

        // 扣除购买价格
        if (pendingState == 27 || pendingState == 21) {
            // A price is charged only when called from purchase state 27 or 21, and money never
            // drops below 0.
            player.money -= price; // 扣除购买价格
            if (player.money < 0) {
                player.money = 0; // 确保金额不低于0
            }
        }

        if (message) {
            // 显示得到物品消息
            showMessage("\u5f97\u5230\uff1a" + itemTradeLabels[itemId], 800);
            return;
        }
        // 返回购买界面
        if (pendingState == 27) {
            // Without a message, the buy menu for the state that started the purchase opens again.
            pendingState = -1;
            Menu.current = battleItemMenu;
            screenState = 27;
            return;
        }
        if (pendingState == 21) {
            pendingState = -1;
            Menu.current = buyItemMenu;
            screenState = 21; // 更新屏幕状态
        }
    }

    /**
     * 显示一段对话文本。
     * 
     * @param message 要显示的文本。
     */
    private void showDialog(final String message) {
        pendingText = message;

        posY = 0;

        screenState = 13;
    }

    /**
     * 清空命令队列并切换 UI 模式。
     */
    private void clearCommands() {
        // uiMode 5 is the free-walking state that isPathClear requires before an actor can start
        // talking.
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
    private static boolean splitTextLines(Loader loader, String fileName) {
        // 资源包中找不到时改用 coPack
        int position = loader.indexOf(fileName);
        // A name that this loader cannot find is read from coPack instead.
        if (position < 0) {
            loader = coPack;
        }

        uiMode = 4;

        // 执行垃圾收集
        System.gc();

        // 检查文件名是否有效
        if (fileName == null || fileName.trim().length() <= 0) {
            // On an empty or blank name, the method returns with uiMode still 4 and the previous
            // queue left as it was.
            return false;
        }

        // 记录名称并加载文本
        defaultName = fileName;
        // The trailing '\r' makes sure the last line is added to the queue even when the text has
        // no final line break.
        String text = new StringBuffer().append(loader.getText(fileName)).append('\r').toString();

        // 初始化变量
        int commandStart = 0;
        gameTick = 0;

        // 重置命令队列
        commandQueue.removeAllElements();

        // 按行拆分文本
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String command = new String(text.substring(commandStart, i).trim());
                // commandStart lands on the '\r' itself, not after it. The next substring
                // therefore begins with that '\r', and trim removes it. Blank lines are dropped,
                // so "a\rb" queues "a" and "b".
                commandStart = i;

                // 将命令添加到队列中
                if (command.trim().length() > 0) {
                    commandQueue.addElement(command);
                }
            }
        }

        // 执行垃圾收集
        System.gc();

        // uiMode stays 4 while the script loads and becomes 3 only once the queue is filled.
        uiMode = 3;

        return true;
    }

}
