import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for the game. paint() runs one switch after another on state, and each switch
 * adds a layer. Their order is the draw order: screen background, map and actors, menus,
 * confirmations, popup, title, flash and soft keys. A state listed in several switches gets all of
 * those layers.
 */
public final class GameCanvas extends Canvas
   implements Runnable, CommandListener {
   private static byte modeByte;
   private static String[] labels;
   private static String[] names;
   private static String[] descriptions;
   private static String[] captions;
   private static String[] entries;
   private static int[] values;
   private static int[] amounts;
   static byte state;
   private static Font defaultFont;
   static final Font mainFont;
   private Image promptImage;
   private Image statusPanelImage;
   private Image[] logoImages;
   private Image commandWheelImage;
   private Image hpBarImage;
   private Image mpBarImage;
   private Image enemyBarImage;
   private Image enemyPanelImage;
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
   private Menu aboutMenu;
   public static Engine engine;
   static Resources resources;
   static Resources extraResources;
   static int textColor;
   private byte returnState;
   private boolean playerTurn;
   private boolean attackShown;
   private boolean enemyRetreating;
   private boolean playerHit;
   static boolean skillActive;
   private int playerDamage;
   private int attackValue;
   static Image tileset;
   static Cursor player;
   private static Vector actors;
   private int viewX;
   private int viewY;
   private static int mapColumns;
   private static int mapRows;
   private int currLeft;
   private int currTop;
   private boolean moving;
   private static int battleTick;
   private int enemyId;
   private static Image skillFlashImage;
   private int frameCount;
   private Menu systemMenu;
   private Menu statusMenu;
   private Menu useItemMenu;
   private Menu optionMenu;
   private Menu storyMenu;
   private Menu popupMenu;
   private Menu battleCommandMenu;
   private Menu buyItemMenu;
   private Menu sellItemMenu;
   private Menu stageMenu;
   private Menu mapMenu;
   private Menu confirmMenu;
   private Menu skillListMenu;
   private Menu equipMenu;
   private Menu battleSkillMenu;
   private Menu buyEquipMenu;
   private Menu sellEquipMenu;
   private Menu shopMenu;
   private static String[] dialogLines;
   private String speakerName;
   private int promptOffset;
   private boolean popupVisible;
   /**
    * Index of the first dialog line on screen. Two lines are shown from here.
    */
   private int dialogLine = 0;
   private boolean clearScreen;
   private static String[] storyLines;
   private String titleText;
   private Image flashImage;
   private int flashX;
   private int flashY;
   private int flashDuration;
   private int flashTicks;
   /**
    * Multiplies the screen width to give the wipe clip width.
    */
   private int wipeFactor;
   private Menu battleShopMenu;
   private Image battleBackground;
   private Image dialogBoxImage;
   private Image portraitImage;
   private String[][] listDetails;
   private String[] listItems;
   private int listTop = 0;
   private int listCursor = 0;
   private Menu listMenu;
   private byte previousState;
   /**
    * 0 shows the amount as a gain at the player. Any other value shows a loss at the enemy.
    */
   private int attackResult = -1;
   private int treasureCount = 0;
   private String shopText;
   private String[] shopTextLines;
   private Menu reviveMenu;
   private Menu treasureMenu;
   private Menu seedPackMenu;
   private Menu skillBookMenu;
   private static int softKeyMode;
   private SpriteSheet logoAnimation;
   private SpriteSheet logoOverlay;
   /**
    * Indexed [column][row]. 0 means no tile, and n means tileset cell n-1.
    */
   private byte[][] groundLayer;
   private byte[][] overlayLayer;
   private MapView mapView;
   private int tilesPerRow = 0;
   private ItemData skillEffect;
   private static Font softKeyFont;
   private Entry saveEntry;
   private boolean showCommandWheel = true;
   private SpriteSheet endingAnimation;
   private int endingX;
   private int endingY;
   private Image splashImage;
   private int splashTicks;
   boolean running = true;

   public final void paint(Graphics graphics) {
      graphics.setFont(mainFont);
      switch(state) {
         case 11:
            // This block changes state from inside paint. Both checks run. When both hold, the
            // treasure title and menu are the ones left in confirmMenu. Because state is now 23,
            // the later switches in this same call draw the map and the confirmation overlay on
            // top.
            if (player.hp <= 0) {
               String[] lines = wrapText("英勇献身获得死亡复活?只需发送1条短信(2元/条不含通讯费)星河客服000-00000000", iApp.screenWidth - 35);
               this.reviveMenu = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
               this.confirmMenu.title = "购买复活秘籍";
               this.confirmMenu.refresh();
               Menu.current = this.confirmMenu;
               state = 23;
            }

            if (this.treasureCount == 0 && this.saveEntry.status == 1) {
               String[] lines = wrapText("获得天下宝物!只需发送1条短信(2元/条不含通讯费)星河客服:000-00000000", iApp.screenWidth - 35);
               this.treasureMenu = new Menu(null, lines, 5, iApp.screenHeight - 170, lines.length, 1, iApp.screenWidth - 18);
               this.confirmMenu.title = "购买宝箱秘籍";
               this.confirmMenu.refresh();
               Menu.current = this.confirmMenu;
               state = 23;
            }
            break;
         case 19:
         case 25:
         case 26:
         case 27:
         case 31:
         case 32:
         case 41:
            graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            if (this.battleBackground != null) {
               graphics.drawImage(this.battleBackground, 0, 0, 20);
            }
            break;
         case 20:
            graphics.setColor(0);
            // The clip width is wipeFactor times the screen width, so 0 draws nothing and 1 covers
            // the screen. This clip stays in force into the map switch below. Its black fill runs
            // before the clip is reset, so that fill is limited to the wipe width too.
            graphics.setClip(0, 0, this.wipeFactor * iApp.screenWidth, iApp.screenHeight);

            for(int lineY = 0; lineY < iApp.screenHeight; lineY += 8) {
               // Lines are spaced 8 pixels apart and shift down with frameCount. At frameCount 3
               // they sit at y = 2, 10, 18 and so on.
               graphics.drawLine(0, lineY + this.frameCount - 1, iApp.screenWidth, lineY + this.frameCount - 1);
            }
            break;
         case 38:
            graphics.setColor(0);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("游戏暂停中请按右软键返回", 10, 148, 20);
            graphics.drawString("返回", 205, 290, 20);
            break;
         case 99:
            graphics.setColor(0);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            graphics.setColor(16777215);
            // Centring assumes a 240-pixel-wide screen, and >> 1 halves the gap. A 96-pixel string
            // starts at x 72.
            graphics.drawString("经典正版游戏激活", (240 - measureText("经典正版游戏激活", mainFont)) >> 1, 80, 20);
            graphics.drawString("需连续发送2条短信", (240 - measureText("需连续发送2条短信", mainFont)) >> 1, 100, 20);
            graphics.drawString("2元/条,共计4元", (240 - measureText("2元/条,共计4元", mainFont)) >> 1, 120, 20);
            graphics.drawString("不含通信费", (240 - measureText("不含通信费", mainFont)) >> 1, 140, 20);
            graphics.drawString("本号码一次激活永久使用", (240 - measureText("本号码一次激活永久使用", mainFont)) >> 1, 160, 20);
            graphics.drawString("星河科技客服:000-00000000", (240 - measureText("星河科技客服:000-00000000", mainFont)) >> 1, 180, 20);
            graphics.drawString("发送", 5, 300, 20);
            graphics.drawString("取消", 205, 300, 20);
            break;
         case 103:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(255, 255, 255);
            // Anchor 0 is treated as TOP|LEFT in MIDP.
            graphics.drawString("是否开启声音", (240 - measureText("是否开启声音", mainFont)) >> 1, 150, 0);
            graphics.drawString("是", 5, 300, 0);
            graphics.drawString("否", 223, 300, 0);
            break;
         default:
            break;
      }

      switch(state) {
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
            try {
               if (this.currLeft != 0 && this.currTop != 0 && state != 13) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                  graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);

                  try {
                     this.mapView.render(this.groundLayer, this.viewX, this.viewY);
                     // Centres a map narrower than the screen. Ten 16-pixel columns on a 240-pixel
                     // screen give 160, a shift of 40.
                     if (mapColumns * this.currLeft < iApp.screenWidth) {
                        graphics.translate((iApp.screenWidth - mapColumns * this.currLeft) / 2, 0);
                     }

                     graphics.drawImage(this.mapView.buffer, this.mapView.x, this.mapView.y, 0);
                  } catch (Exception ignored) {
                  }

                  // The depth key is each actor's bottom edge, y + height. Both arrays are rebuilt
                  // from actors every frame.
                  int[] bottoms = new int[actors.size()];
                  int[] order = new int[actors.size()];
                  if (state != 19 && state != 25 && state != 26 && state != 41) {
                     int index;
                     for(index = 0; index < bottoms.length; ++index) {
                        bottoms[index] = ((Cursor)actors.elementAt(index)).y + ((Cursor)actors.elementAt(index)).height;
                        order[index] = index;
                     }

                     // selection sort by bottom edge, so lower actors are drawn over higher ones
                     for(index = 0; index < actors.size() - 1; ++index) {
                        int minBottom = bottoms[index];
                        int minOrder = order[index];
                        int minIndex = index;

                        for(int other = index + 1; other < actors.size(); ++other) {
                           // The strict < keeps the first minimum found. Selection swaps can still
                           // reorder actors with equal bottoms.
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

                     // The first actor named "sp" is drawn beneath all the others and without the
                     // on-screen test. The sorted pass below skips every actor named "sp", so only
                     // the first one is ever drawn. A null name throws there, and the outer catch
                     // abandons the rest of the map layer for this frame.
                     Cursor spawnPoint = null;

                     for(index = 0; index < actors.size(); ++index) {
                        if ("sp".compareTo(((Cursor)actors.elementAt(index)).name) == 0) {
                           spawnPoint = (Cursor)actors.elementAt(index);
                           break;
                        }
                     }

                     if (spawnPoint != null) {
                        spawnPoint.drawInView(graphics, this.viewX, this.viewY);
                     }

                     for(index = 0; index < order.length; ++index) {
                        Cursor actor = (Cursor)actors.elementAt(order[index]);
                        if (this.isOnScreen(actor) && actor.name.compareTo("sp") != 0) {
                           actor.drawInView(graphics, this.viewX, this.viewY);
                        }
                     }
                  }

                  // overlay tiles, 18 columns per visible row
                  int column = -this.viewX >> 4;

                  for(int row = -this.viewY >> 4; row < (-this.viewY >> 4) + 21; ++row) {
                     // Bounds are checked before indexing, because layers are indexed
                     // [column][row]. A tile value of 0 means empty. Tile n uses tileset cell n-1.
                     // With tilesPerRow 8, tile 11 reads from x = 32, y = 16. tilesPerRow must be
                     // nonzero before any nonzero tile is drawn; with 0 the division throws and
                     // the outer catch drops the rest of the overlay.
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        // Screen positions step by 16 pixels. currLeft and currTop only size the
                        // source region.
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     ++column;
                     if (row < mapRows && column < mapColumns && row >= 0 && column >= 0 && this.overlayLayer[column][row] != 0) {
                        graphics.drawRegion(tileset, (this.overlayLayer[column][row] - 1) % this.tilesPerRow << 4, (this.overlayLayer[column][row] - 1) / this.tilesPerRow << 4, this.currLeft, this.currTop, 0, (column << 4) + this.viewX, (row << 4) + this.viewY, 20);
                     }

                     // Rewinds to the first visible column for the next row.
                     column = -this.viewX >> 4;
                  }
               }
            } catch (Exception ignored) {
            }

            // Uses the same gap as the shift above. Java division truncates toward zero, so an odd
            // gap of 81 gives +40 there and -40 here.
            if (mapColumns * this.currLeft < iApp.screenWidth) {
               graphics.translate(-(iApp.screenWidth - mapColumns * this.currLeft) / 2, 0);
            }

            if (this.listMenu != null) {
               drawPanel(graphics, 5, 40, iApp.screenWidth - 10, 20 * this.listMenu.visibleRows + 18, true);
               // The detail panel appears only when the selection is not index 0. It is 20 pixels
               // tall per detail line.
               if (this.listMenu.getSelectedIndex() != 0) {
                  drawPanel(graphics, 11, 45 + 40 * (this.listCursor - this.listTop), iApp.screenWidth - 20, this.listDetails[this.listMenu.getSelectedIndex()].length * 20, true);
               }

               // Rows stop at the visible count or the end of listItems, whichever comes first. A
               // short list leaves empty space inside the panel.
               for(int item = this.listTop; item < this.listTop + this.listMenu.visibleRows && item < this.listItems.length; ++item) {
                  graphics.setColor(228, 245, 160);
                  graphics.drawString(this.listItems[item], 13, 48 + 25 * (item - this.listTop), 20);
               }
            }
            break;
         default:
            break;
      }

      switch(state) {
         case 16:
            this.systemMenu.paint(graphics);
            break;
         default:
            break;
      }

      switch(state) {
         case 20:
            this.stageMenu.paint(graphics);
            break;
         case 33:
            this.mapMenu.paint(graphics);
            break;
         case 39:
            this.shopMenu.paint(graphics);
            // The text follows the highlighted entry on every repaint. Any index outside 0 to 2
            // keeps the last text set.
            switch(this.shopMenu.getSelectedIndex()) {
               case 0:
                  this.shopText = "获得5000颗葫芦籽.只需发送1条短信(2元/条不含通讯费)星河客服:000-00000000";
                  break;
               case 1:
                  this.shopText = "连升5级,超值优惠.只需发送1条短信(2元/条不含通讯费)星河客服:000-00000000";
                  break;
               case 2:
                  this.shopText = "获得双倍经验葫芦籽!只需发送1条短信(2元/条不含通讯费)星河客服:000-00000000";
                  break;
               default:
                  break;
            }

            drawPanel(graphics, 0, 155, iApp.screenWidth, 110, true);
            graphics.setColor(228, 245, 160);
            // The text is rewrapped every frame at screen width minus 24.
            this.shopTextLines = wrapText(this.shopText, iApp.screenWidth - 24);

            for(int line = 0; line < this.shopTextLines.length; ++line) {
               graphics.drawString(this.shopTextLines[line], 7, 163 + line * 23, 0);
            }
            break;
         default:
            break;
      }

      switch(state) {
         case 12: {
            int speakerIndex = findActorIndex(this.speakerName);
            int nameShift = 0;
            // A negative index means the speaker is not among the actors. The name then moves 20
            // pixels left, to x 5, into the space the small portrait would use.
            if (speakerIndex < 0) {
               nameShift = 20;
            }

            if (this.dialogBoxImage != null) {
               graphics.drawImage(this.dialogBoxImage, 0, iApp.screenHeight - this.dialogBoxImage.getHeight(), 0);
            }

            // The name is shown only for speakers other than the player, and only when there is no
            // portrait image.
            if (this.speakerName.compareTo(player.name) != 0 && this.portraitImage == null) {
               drawOutlinedString(graphics, this.speakerName, 25 - nameShift, 239, textColor, 0);
            }

            if (speakerIndex >= 0) {
               Cursor speaker = this.findObjectById(speakerIndex);
               // This always evaluates to 0, so the speaker's first frame is used.
               int frame = 0 * speaker.frameIndex;
               if (frame >= speaker.frames.length) {
                  frame = speaker.frames.length - 1;
               }

               if (this.portraitImage != null) {
                  graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                  // The portrait overlaps the top of the dialog box by 1 pixel. dialogBoxImage
                  // must be loaded whenever portraitImage is.
                  drawImageIfPresent(graphics, this.portraitImage, 0, iApp.screenHeight - this.dialogBoxImage.getHeight() - this.portraitImage.getHeight() + 1);
               } else {
                  graphics.setColor(0);
                  graphics.drawRect(3, 240, 17, 17);
                  graphics.setColor(textColor);
                  graphics.fillRect(4, 241, 16, 16);
                  // The 16x16 clip crops the frame, which is drawn 4 pixels higher at y 237, so
                  // its top 4 rows are hidden.
                  graphics.setClip(4, 241, 16, 16);
                  drawImageIfPresent(graphics, speaker.frames[frame], 4, 237);
               }

               graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            }

            int shown = 0;

            for(int line = this.dialogLine; line < dialogLines.length; ++line) {
               graphics.setFont(mainFont);
               graphics.setColor(228, 245, 160);
               // Lines are drawn at y 268 and 288. At most two lines are shown, starting at
               // dialogLine.
               graphics.drawString(dialogLines[line], 9, 99 + (line - this.dialogLine) * 20 + 169, 0);
               if (++shown >= 2) {
                  break;
               }
            }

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
         case 14:
            if (this.clearScreen) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            }

            if (storyLines.length > 0) {
               this.storyMenu.paint(graphics);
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
            if (this.attackShown) {
               if (skillActive) {
                  drawImageIfPresent(graphics, skillFlashImage, 65, 85);
               }

               // On the first tick of a shown attack the enemy switches to action 3, except when
               // attackResult is 0.
               if (battleTick == 1 && this.attackResult != 0) {
                  this.findObjectById(this.enemyId).setAction(3);
               }

               this.findObjectById(this.enemyId).drawOffset(graphics, 0, 0);
               if (this.attackResult == 0) {
                  // The number rises 2 pixels per tick: at tick 5 it is drawn at y 102.
                  drawOutlinedString(graphics, "+" + this.attackValue, Cursor.playerX, 112 - (battleTick << 1), 0, textColor);
               } else {
                  drawOutlinedString(graphics, "-" + this.attackValue, Cursor.enemyX, 112 - (battleTick << 1), 0, textColor);
               }
            } else if (this.enemyRetreating && battleTick >= 6) {
               if (this.findObjectById(this.enemyId).hp > 0) {
                  this.findObjectById(this.enemyId).drawOffset(graphics, (battleTick - 5) * 20, 0);
               }
            } else if (this.findObjectById(this.enemyId).hp < 0 && battleTick % 2 == 1 || this.findObjectById(this.enemyId).hp > 0) {
               this.findObjectById(this.enemyId).draw(graphics);
            }

            if (!this.playerTurn && this.playerHit) {
               if (battleTick == 1) {
                  player.setAction(3);
               }

               player.drawOffset(graphics, 0, 0);
               drawOutlinedString(graphics, "-" + this.playerDamage, Cursor.playerX, 112 - (battleTick << 1), 0, textColor);
            } else {
               player.draw(graphics);
            }

            if (skillActive) {
               ItemData effect = this.skillEffect;
               effect.animation.update();
               if (effect.mode == 0) {
                  // Every ticksPerStep frames the step advances. x moves left by step * distance /
                  // steps, multiplied before dividing: distance 120 over 6 steps puts step 3 at
                  // startX - 60. steps must be nonzero. In mode 0 the step is not capped, so the
                  // effect keeps moving until duration ends.
                  if (effect.tick >= effect.ticksPerStep) {
                     effect.tick = 0;
                     ++effect.step;
                  }

                  ++effect.tick;
                  effect.animation.draw(graphics, effect.startX - effect.step * effect.distance / effect.steps, effect.startY);
               } else if (effect.mode == 1) {
                  if (effect.tick >= effect.ticksPerStep) {
                     effect.tick = 0;
                     ++effect.step;
                  }

                  ++effect.tick;
                  // Mode 1 travels like mode 0 until step passes steps. It then holds at the
                  // enemy, forcing frame 1 if the animation is still on frame 0.
                  if (effect.step <= effect.steps) {
                     effect.animation.draw(graphics, effect.startX - effect.step * effect.distance / effect.steps, effect.startY);
                  } else {
                     if (effect.animation.getFrame() == 0) {
                        effect.animation.setFrame(1);
                     }

                     effect.animation.draw(graphics, Cursor.enemyX, Cursor.baseY);
                  }
               } else if (effect.mode == 2) {
                  int targetX;
                  int targetY;
                  // Mode 2 does not travel. Target 0 is the enemy, 1 is the midpoint, and any
                  // other value is the player, all at half the player's height above baseY.
                  if (effect.target == 0) {
                     targetX = Cursor.enemyX;
                     targetY = Cursor.baseY + player.height / 2;
                  } else if (effect.target == 1) {
                     targetX = Cursor.enemyX + (Cursor.playerX - Cursor.enemyX) / 2;
                     targetY = Cursor.baseY + player.height / 2;
                  } else {
                     targetX = Cursor.playerX;
                     targetY = Cursor.baseY + player.height / 2;
                  }

                  effect.animation.draw(graphics, targetX, targetY);
               }

               // Post-increment: the comparison sees the old tick. With duration 10, action 58
               // fires on the frame where battleTick was 11. battleTick is static and also times
               // the floating numbers and enemy retreat above.
               if (battleTick++ > this.skillEffect.duration) {
                  this.processAction(58);
               }
            }

            graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            drawImageIfPresent(graphics, this.statusPanelImage, 0, 240);
            // Each selected index 0 to 4 has its own centre and highlight image at fixed offsets.
            // Any other index shows the bare wheel.
            if (this.showCommandWheel) {
               drawImageIfPresent(graphics, this.commandWheelImage, 82, 111);
               if (this.battleCommandMenu.getSelectedIndex() == 0) {
                  drawImageIfPresent(graphics, this.commandCenter0, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight0, 114, 111);
               } else if (this.battleCommandMenu.getSelectedIndex() == 1) {
                  drawImageIfPresent(graphics, this.commandCenter1, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight1, 131, 138);
               } else if (this.battleCommandMenu.getSelectedIndex() == 2) {
                  drawImageIfPresent(graphics, this.commandCenter2, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight2, 127, 159);
               } else if (this.battleCommandMenu.getSelectedIndex() == 3) {
                  drawImageIfPresent(graphics, this.commandCenter3, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight3, 96, 160);
               } else if (this.battleCommandMenu.getSelectedIndex() == 4) {
                  drawImageIfPresent(graphics, this.commandCenter4, 114, 146);
                  drawImageIfPresent(graphics, this.commandHighlight4, 82, 138);
               }
            }

            graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
            drawImageIfPresent(graphics, this.hpBarImage, 50, 275);
            drawImageIfPresent(graphics, this.mpBarImage, 50, 298);
            drawImageIfPresent(graphics, this.enemyPanelImage, 0, 0);
            drawImageIfPresent(graphics, this.enemyBarImage, 111, 21);
            drawOutlinedString(graphics, this.findObjectById(this.enemyId).name, 21, 15, textColor, 0);
            graphics.setColor(16777215);
            graphics.drawString(player.hp + "/" + player.maxHp, 53, 260, 20);
            graphics.drawString(player.mp + "/" + player.maxMp, 53, 283, 20);
            graphics.setColor(0);
            // Black covers the missing share of a 94-pixel bar from its right edge at 205. maxHp
            // 200 and hp 50 give 94 * 150 / 200 = 70, so the rect starts at x 135. The clamp
            // handles hp below 0, where the missing amount exceeds maxHp. maxHp must be nonzero.
            int enemyBar = 94 * (this.findObjectById(this.enemyId).maxHp - this.findObjectById(this.enemyId).hp) / this.findObjectById(this.enemyId).maxHp;
            if (enemyBar > 94) {
               enemyBar = 94;
            }

            graphics.fillRect(205 - enemyBar, 22, enemyBar, 5);
            // hp is clamped so the bar stays within 94 pixels. maxHp 100 and hp 25 give 70, drawn
            // from x 74. mp is not clamped.
            int playerHp = player.hp;
            if (playerHp < 0) {
               playerHp = 0;
            }

            graphics.fillRect(144 - 94 * (player.maxHp - playerHp) / player.maxHp, 276, 94 * (player.maxHp - playerHp) / player.maxHp, 5);
            graphics.fillRect(144 - 94 * (player.maxMp - player.mp) / player.maxMp, 299, 94 * (player.maxMp - player.mp) / player.maxMp, 5);
            // The battle shop and skill list open over the full battle HUD.
            if (state == 27) {
               this.battleShopMenu.paint(graphics);
               graphics.setColor(255, 255, 255);
               graphics.drawString("剩余葫芦籽:" + player.gourdSeeds + "颗", 10, 220, 20);
            } else if (state == 32) {
               this.battleSkillMenu.paint(graphics);
            }
            break;
         }
         case 21:
            this.buyItemMenu.paint(graphics);
            graphics.setColor(255, 255, 255);
            graphics.drawString("剩余葫芦籽:" + player.gourdSeeds + "颗", 10, 200, 20);
            break;
         case 22:
            this.sellItemMenu.paint(graphics);
            break;
         case 28:
            this.skillListMenu.paint(graphics);
            break;
         case 30:
            this.equipMenu.paint(graphics);
            break;
         case 34:
            this.buyEquipMenu.paint(graphics);
            graphics.setColor(255, 255, 255);
            graphics.drawString("剩余葫芦籽:" + player.gourdSeeds + "颗", 10, 200, 20);
            break;
         case 35:
            this.sellEquipMenu.paint(graphics);
            break;
         default:
            break;
      }

      switch(state) {
         case 24:
         case 25:
         case 26:
            this.useItemMenu.paint(graphics);
            break;
         default:
            break;
      }

      // The confirmation redraws the menu that opened it, found by comparing confirmMenu.title.
      // Titles must match the strings set elsewhere exactly, such as the one set when the revive
      // prompt opens.
      switch(state) {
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
               this.useItemMenu.paint(graphics);
            }

            if (this.confirmMenu.title.compareTo("购买装备") == 0) {
               this.buyEquipMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("卖出装备") == 0) {
               this.sellEquipMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("更换装备") == 0) {
               this.equipMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("购买复活秘籍") == 0) {
               this.reviveMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("购买宝箱秘籍") == 0) {
               this.treasureMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("是否升级") == 0) {
               ((Menu)null).paint(graphics);
            } else if (this.confirmMenu.title.compareTo("购买5000葫芦籽") == 0) {
               this.seedPackMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("购买技能秘籍") == 0) {
               this.skillBookMenu.paint(graphics);
            } else if (this.confirmMenu.title.compareTo("购买秘籍") == 0) {
               this.shopText = "点击是完成购买操作 \n点击否取消购买操作";
               drawPanel(graphics, 5, 140, 230, 60, true);
               graphics.setColor(228, 245, 160);
               // The text is wrapped to the full screen width, although the panel is 230 wide.
               this.shopTextLines = wrapText(this.shopText, iApp.screenWidth);

               for(int line = 0; line < this.shopTextLines.length; ++line) {
                  graphics.drawString(this.shopTextLines[line], 13, 148 + line * 23, 0);
               }
            }

            this.confirmMenu.paint(graphics);
            break;
         case 100:
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            // Image 0 shows for frames 0 to 7, then image 1.
            if (this.frameCount < 8) {
               drawImageIfPresent(graphics, this.logoImages[0], (iApp.screenWidth - this.logoImages[0].getWidth()) / 2, (iApp.screenHeight - this.logoImages[0].getHeight()) / 2);
            } else {
               drawImageIfPresent(graphics, this.logoImages[1], (iApp.screenWidth - this.logoImages[1].getWidth()) / 2, (iApp.screenHeight - this.logoImages[1].getHeight()) / 2);
            }
            break;
         case 101:
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            if (this.logoAnimation != null) {
               this.logoAnimation.draw(graphics, iApp.screenWidth / 2, iApp.screenHeight / 2);
            }

            // The overlay appears once the animation leaves frame 0. logoAnimation must exist
            // whenever logoOverlay does.
            if (this.logoOverlay != null && this.logoAnimation.getFrame() != 0) {
               this.logoOverlay.draw(graphics, iApp.screenWidth / 2, iApp.screenHeight / 2);
            }
            break;
         case 102:
            graphics.setColor(0);
            graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
            // This translate is not undone in this switch. The "返回" label therefore lands at
            // screenWidth - 35, and later overlays in this frame are shifted as well.
            graphics.translate(30, 0);
            this.aboutMenu.paint(graphics);
            // The about menu advances on every repaint.
            this.aboutMenu.update();
            graphics.setColor(255, 255, 255);
            drawOutlinedString(graphics, "返回", iApp.screenWidth - 65, iApp.screenHeight - softKeyFont.getHeight(), 0, 16777215);
            break;
         case 110:
            graphics.setClip(0, 0, 240, 320);
            // The splash is drawn for the first 50 ticks. After that this state draws nothing.
            if (this.splashTicks < 50) {
               graphics.drawImage(this.splashImage, 0, 0, 0);
            }
            break;
         case 112:
            if (this.endingAnimation != null) {
               this.endingAnimation.draw(graphics, this.endingX, this.endingY);
            }
            break;
         default:
            break;
      }

      if (this.popupVisible) {
         this.popupMenu.paint(graphics);
      }

      // The title is hidden on battle, transition, story, pause and splash screens. The font is
      // restored after drawing it.
      if (this.titleText != null && state != 19 && state != 13 && state != 27 && state != 32 && state != 25 && state != 26 && state != 41 && state != 14 && state != 110 && state != 38) {
         graphics.setFont(mainFont);
         drawOutlinedString(graphics, this.titleText, 2, 2, 0, textColor);
         graphics.setFont(defaultFont);
      }

      if (this.flashImage != null) {
         // The flash shows for flashDuration frames and holds moving true meanwhile. With a
         // duration of 3 it draws on three frames and is cleared on the fourth.
         if (this.flashTicks < this.flashDuration) {
            this.moving = true;
            ++this.flashTicks;
            graphics.drawImage(this.flashImage, this.flashX, this.flashY, 0);
         } else {
            this.moving = false;
            this.flashImage = null;
         }
      }

      // Because state must equal 11, the other state tests always pass. The labels show only when
      // state is 11, softKeyMode is 5 and previousState is not 24.
      if (this.previousState != 24 && (state != 24 || this.returnState != 19) && state != 19 && state != 12 && state != 14 && state != 100 && softKeyMode == 5 && state == 11) {
         graphics.setFont(softKeyFont);
         graphics.setColor(0);
         drawOutlinedString(graphics, "秘笈", 2, iApp.screenHeight - softKeyFont.getHeight(), 0, 16777215);
         drawOutlinedString(graphics, "菜单", iApp.screenWidth - measureText("菜单", softKeyFont), iApp.screenHeight - softKeyFont.getHeight(), 0, 16777215);
      }

   }
}
