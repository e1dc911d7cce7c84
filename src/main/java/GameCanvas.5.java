import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static byte modeByte;
    private static String[] textTable;
    private static String[] nameTable;
    private static String[] lineTable;
    private static int[] signValues;
    static byte gameState;
    public static GameMidlet midlet;
    static ResourcePack dataLoader;
    static ResourcePack coPack;
    private static int currentPhase;
    private boolean playerAttackShown;
    private boolean monsterHitShown;
    private boolean turnSwitchShown;
    private boolean monsterAttackShown;
    static boolean specialMode;
    private int cursorX;
    private int cursorY;
    private int monsterDefense;
    private int enemyDamage;
    private int damageToPlayer;
    private int playerDamage;
    static Image sharedImage;
    static Creature player;
    private boolean upPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean downPressed;
    private boolean introShowing;
    private static int animFrame;
    private boolean phaseActive;
    private int activeSlot;
    private static Image specialImage;
    private int signCursor = -1;
    private Random random = new Random();
    private static byte[] signIds;
    private Menu menu;
    private String pendingScript;
    private int selectedAction = -1;
    private int expMultiplier = 1;
    private int seedMultiplier = 1;
    private static int messageScroll;
    private static Vector messageQueue;
    private static int subState;
    private ItemData specialItem;
    private boolean inputReady = true;
    boolean active = true;

    /**
     * A negative signCursor means no sign is selected and yields 0; otherwise the cursor indexes
     * signIds, whose entry indexes signValues.
     */
    private int currentSignValue() {
        if (signCursor >= 0) {
            return signValues[signIds[signCursor]];
        }
        return 0;
    }

    // Rolls the damage dealt by both sides for the coming battle round
    private void rollBattleStats(int mode) {
        if (mode == 1) {
            this.cursorX = 0;
            this.cursorY = player.defense * (80 + Math.abs(random.nextInt()) % 20) / 100;
        } else {
            this.cursorX = player.attack * (80 + Math.abs(random.nextInt()) % 40) / 100;
            this.cursorY = player.defense * (40 + Math.abs(random.nextInt()) % 20) / 100;
        }
        // Despite the field names, monsterDefense holds 80-124% of the monster's attack and
        // enemyDamage holds 40-59% of its defense.
        this.monsterDefense = findObjectById(this.activeSlot).attack * (80 + Math.abs(random.nextInt()) % 45) / 100;
        this.enemyDamage = findObjectById(this.activeSlot).defense * (40 + Math.abs(random.nextInt()) % 20) / 100;
        this.playerDamage = this.cursorX - this.enemyDamage;
        this.damageToPlayer = this.monsterDefense - this.cursorY;
        // A negative result is replaced by a small value from 0 to 19, so a hit can still land.
        if (this.playerDamage < 0) {
            this.playerDamage = Math.abs(random.nextInt() % 20);
        }
        if (this.damageToPlayer < 0) {
            this.damageToPlayer = Math.abs(random.nextInt() % 20);
        }
    }

    private void enterPhase(int phase) {
        // Flush the pending paint before the phase flags change.
        repaintNow();

        currentPhase = phase;
        // Special mode keeps animFrame running across the phases it chains through.
        if (!specialMode) {
            animFrame = 0;
        }
        this.phaseActive = true;
        if (phase == 50) {
            this.introShowing = true;
        } else if (phase == 51) {
            menu.enabled = false;
        } else if (phase == 52) {
            menu.enabled = false;
            this.playerAttackShown = true;
        } else if (phase == 53) {
            this.monsterHitShown = true;
        } else if (phase == 54) {
            this.monsterHitShown = false;
            this.playerAttackShown = false;
            menu.enabled = false;
            this.turnSwitchShown = true;
        } else if (phase == 55) {
            this.monsterAttackShown = true;
        } else if (phase == 56) {
            enterPhase(52);
        } else if (phase == 57) {
            menu.enabled = false;
        } else if (phase == 58) {
            // The image must be loaded before phase 52 starts drawing in special mode.
            specialImage = coPack.loadImage("/rf.i");
            specialMode = true;
            enterPhase(52);
        }
    }

    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    private void exitPhase(int phase) {
        this.phaseActive = false;
        // Cleared before any chained enterPhase call, which sets it again.
        currentPhase = -1;
        if (!specialMode) {
            animFrame = 0;
        }

        switch (phase) {
            case 50:
                this.introShowing = false;
                gameState = 11;
                subState = 3;
                break;
            case 51:
                menu.enabled = true;
                this.introShowing = false;
                break;
            case 52:
                this.playerAttackShown = false;
                // In special mode, phase 53 is reached through the exit of phase 58 instead.
                if (!specialMode) {
                    enterPhase(53);
                    break;
                }
                break;
            case 53:
                this.monsterHitShown = false;
                // Action 0 heals the player by playerDamage, capped at maxHp, and leaves the
                // monster's hp unchanged; the kill check below still runs.
                if (this.selectedAction == 0) {
                    player.hp += this.playerDamage;
                    if (player.hp >= player.maxHp) {
                        player.hp = player.maxHp;
                    }
                } else {
                    findObjectById(this.activeSlot).hp -= this.playerDamage;
                }
                if (findObjectById(this.activeSlot).hp <= 0) {
                    enterPhase(57);
                    break;
                } else {
                    enterPhase(54);
                    break;
                }
            case 54:
                this.selectedAction = -1;
                specialImage = null;
                System.gc();
                this.turnSwitchShown = false;
                enterPhase(55);
                break;
            case 55:
                // Each monster turn drains a tenth of its maxEnergy, floored at 0.
                findObjectById(this.activeSlot).energy -= findObjectById(this.activeSlot).maxEnergy / 10;
                if (findObjectById(this.activeSlot).energy < 0) {
                    findObjectById(this.activeSlot).energy = 0;
                }
                this.monsterAttackShown = false;
                menu.enabled = true;
                player.hp -= this.damageToPlayer;
                if (player.hp <= 0) {
                    player.hp = 0;
                    enterPhase(57);
                }
                // Input is re-enabled even after a loss has entered phase 57.
                this.inputReady = true;
                break;
            case 56:
                enterPhase(53);
                break;
            case 57:
                int temp;
                releaseImages();
                System.gc();
                if (player.hp > 0) {
                    String content = new String("");
                    // Experience is 80-119% of the monster's exp times expMultiplier. Example: exp
                    // 100 at 90% with multiplier 1 gives 90.
                    temp = findObjectById(this.activeSlot).exp * (80 +
                            Math.abs(random.nextInt()) % 40) / 100;
                    player.exp = player.exp + temp * this.expMultiplier;
                    content = new StringBuffer().append(content).append("经验增加："
                    ).append(temp * this.expMultiplier).toString();

                    // Seeds are awarded on about half of all wins.
                    if (Math.abs(random.nextInt()) % 2 == 1) {
                        temp = findObjectById(this.activeSlot).seeds;
                        addMoney(temp * this.seedMultiplier, false);
                        content = new StringBuffer().append(content).append("\n得到葫芦籽："
                        ).append(temp * this.seedMultiplier).toString();
                    }

                    // At most one level is gained per battle. Both threshold calls happen before
                    // levelUp, so they use the same level.
                    if (player.exp >= nextLevelExp()) {
                        player.exp = player.exp - nextLevelExp();
                        levelUp();
                        content = new StringBuffer().append("升级至："
                        ).append(player.level).append("\n").append(content).toString();
                    }

                    // A pending script takes precedence over the monster's own defeatScript. A
                    // defeated monster with neither script is removed.
                    if (this.pendingScript != null) {
                        String content0 = this.pendingScript;
                        this.pendingScript = null;
                        splitTextLines(dataLoader, content0);
                    } else if (findObjectById(this.activeSlot).hp <= 0) {
                        if (findObjectById(this.activeSlot).defeatScript != null) {
                            splitTextLines(dataLoader, findObjectById(this.activeSlot).defeatScript);
                        } else {
                            handleDefeat();
                        }
                    }

                    messageScroll = 0;
                    // Inserted at the head so this battle summary is shown first, with
                    // messageScroll reset to 0.
                    messageQueue.insertElementAt(new StringBuffer().append("4"
                    ).append(content).toString(), 0);
                    gameState = 11;
                    subState = 3;

                } else {
                    splitTextLines(coPack, "/end.s");
                    gameState = 11;
                    subState = 3;
                }
                break;
            case 58:
                specialMode = false;
                this.specialItem = null;
                System.gc();
                enterPhase(53);
                break;
            default:
                break;
        }
        System.gc();
    }

    private void handleDefeat() {
        removeObject(this.activeSlot);
    }

    private void handleKeyPress() {
        // Movement is handled only in subState 5. Only one direction is applied per call, in the
        // order left, up, down, right.
        if (subState != 5) {
            return;
        }

        if (this.leftPressed) {
            updatePlayer(3);
        } else if (this.upPressed) {
            updatePlayer(1);
        } else if (this.downPressed) {
            updatePlayer(2);
        } else if (this.rightPressed) {
            updatePlayer(4);
        }
    }

}
