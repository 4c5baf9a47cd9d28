/*
 * Runs a box-pushing puzzle game on a MIDP Canvas as a small state machine: the static screen
 * number selects what paint draws, what runGameLoop advances each frame and how keyPressed reacts.
 * runGameLoop polls the clock, updates the current screen's timers, animations and countdown once
 * at least frameInterval milliseconds have passed, then forces a synchronous repaint. paint stores
 * its Graphics in a static field that the image and number helpers draw through, so those helpers
 * work only during paint. Each level is a grid of three-value cells that loadLevel turns into a
 * ShapeGrid; the push methods move the player marker and any carried boxes through it, and the
 * loop reads the same cells for cannon hits and the win test. Images load lazily into a shared
 * cache by index, sprite sheets go to AnimatedSprite objects, music comes from numbered MIDI
 * resources, and progress is kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SokobanCanvas extends Canvas {
    // key indices returned by mapKey
    private static final int ACTION_SOFT1 = 0;
    private static final int ACTION_SOFT2 = 1;
    private static final int ACTION_LEFT = 2;
    private static final int ACTION_RIGHT = 3;
    private static final int ACTION_UP = 4;
    private static final int ACTION_DOWN = 5;
    private static final int ACTION_FIRE = 6;
    private static final int ACTION_NUM1 = 7;
    private static final int ACTION_NUM3 = 8;

    /**
     * Owning MIDlet; showNotify calls its startApp when the canvas comes back after hideNotify.
     */
    public _AMidlet midlet;
    /**
     * Volume control of the most recent player, looked up in playMusic; null when that player
     * offers none, in which case volume is not applied.
     */
    private VolumeControl vc;
    /**
     * Screen 16 hands its painting and key handling to sc, and the end of the story dialogs calls
     * sc.loadAndCheck(0) to choose between screen 16 and the boat screen.
     */
    private SmsCanvas sc = new SmsCanvas(this);
    /**
     * The layout is written for a 240x320 portrait area; offsetX 40 centres that 240-pixel column
     * on the 320-pixel-wide canvas, and paint blacks out the 40-pixel bands on either side of it.
     */
    private int offsetX = 40;
    /**
     * Shifts layout y coordinates up by 80, so layout y 80 lands on canvas y 0 and layout y 320 on
     * the canvas bottom at 240; offsetY + 80 is therefore the top of the visible area.
     */
    private int offsetY = -80;
    /**
     * Scratch buffer that drawNumber fills with decimal digits, least significant first; 16 slots
     * cover the at most 10 digits of an int.
     */
    private int[] digits = new int[16];
    /**
     * Level passed to VolumeControl.setLevel, which takes values from 0 to 100.
     */
    private int volume = 60;
    /**
     * Set to 2 when a level starts and counted down only after the level has ended, so the win or
     * lose banner on screen 3 appears two frames after the end.
     */
    private int cool = 0;
    /**
     * Five story texts shown on screen 8, indexed by dialogIndex 0 to 4; dialogIndex 5 means the
     * story is over, and the loop checks for 5 before indexing into this array.
     */
    private String[] dialogs = new String[] { "继蒙奇勇闯海底大监狱推进城，并成功救出波斯卡特后。署长麦哲伦垂涎蒙奇的女友柏莎已久，以通敌罪名，将其囚禁在推进城最神秘的监狱中，故事由此展开……", "这里是推进城安全级别最高的监狱，你乖乖的做我老婆吧。哈哈哈哈！", "滚开！肮脏的毒人……", "蒙奇，你会来吗？", "一张信纸……" };
    private int dioIndex = 0;
    /**
     * Position in the tutorial script on screen 13: steps 0 to 2 and 12 show a text box and
     * advance on the right soft key, steps 3 to 11 each wait for one direction key, and 13 leaves
     * for the boat screen.
     */
    private int tutorialStep = 0;
    /**
     * Set when the level is lost (cannon hit, countdown at 0:00, or a level-selection run slower
     * than the best); while it or levelComplete is set, direction keys are ignored and the loop
     * stops the cannons and the clock.
     */
    private boolean levelOver = false;
    /**
     * Set by the loop when the player's cell holds codes 1 to 4 in both layers; it switches the
     * right soft key to the results screen and, on the boat screen, makes lvl advance.
     */
    private boolean levelComplete = false;
    /**
     * Frame counter for cannon timing on screens 3 and 13; it is reset to -10 at level start, so
     * the first shots come 10 frames later than the following ones.
     */
    private int tick = 0;
    /**
     * Frame counter shared by several screens: 12 frames per countdown second on screen 3, arrow
     * and blink timing on screens 2, 8 and 9, cleared at each level start.
     */
    private int time2 = 0;
    /**
     * Seconds part of the level countdown, 0 to 59, shown with mn on the HUD.
     */
    private int sn = 0;
    /**
     * Seconds spent in the current level, counted up alongside the countdown and rolled into
     * elapsedMinutes at 60; level selection compares this time with the stored best.
     */
    private int elapsedSeconds = 0;
    /**
     * Minutes part of the level countdown; the level is lost when both it and sn reach 0.
     */
    private int mn = 0;
    private int elapsedMinutes = 0;
    /**
     * Highlighted main-menu item 0 to 7; it also selects which 32-pixel label row of image 20 is
     * drawn.
     */
    private int index = 0;
    /**
     * Toggles between 0 and 1 to animate arrows: it picks the 13-pixel frame row of the arrow
     * images and shifts them by one pixel.
     */
    private int index2 = 0;
    /**
     * How far the results-screen door has opened, in pixels; it grows by 20 per frame while the
     * level is complete and is clamped at 283.
     */
    private int len2 = 0;
    /**
     * How far the results panels have dropped: grows to 283 once the door is open, then shrinks by
     * 20 per frame after dismissal; below -200 the results screen is left.
     */
    private int len3 = 0;
    /**
     * Boat x offset on screen 9, advanced 3 pixels per frame up to 235; the values it passes also
     * trigger staggered image loads.
     */
    public int boatX = 0;
    /**
     * Score of the last completed level: remaining countdown as mn * 6000 + sn * 100.
     */
    private int levelWin = 0;
    /**
     * Resource paths, indexed the same way as images; every draw call names an image by its index
     * here.
     */
    private String[] imgNames = new String[] {"/jinlin.png", "/map.png", "/gameback.png", "/lufei.png", "/box1.png", "/box2.png", "/box3.png", "/box4.png", "/gun.png", "/sea.png", "/gamelogo.png", "/gameletter.png", "/gamenum.png", "/num.png", "/mark.png", "/music.png", "/mainmenu.png", "/logos.png", "/seback.png", "/searrow.png", "/mainmenuword.png", "/door1.png", "/door2.png", "/door3.png", "/load1.png", "/load2.png", "/boat.png", "/dialog1.png", "/dialog2.png", "/dialog3.png", "/dialog4.png", "/dialog5.png", "/helpback.png", "/helparrow.png", "/secword.png", "/fist.png", "/over.png", "/gameword.png", "/letter.png", "/result.png", "/result2.png", "/option.png", "/onoff.png", "/lead.png", "/leadbox.png", "/dialog33.png", "/dialog55.png", "/leadarrow.png", "/box5.png", "/icon.png", "/secmenu.png", "/last.png", "/mobile.png", "/mobile2.png", "/dcn.png" };
    /**
     * Lazy cache filled by the draw helpers; a slot filled by drawImage or drawImageFrame holds
     * the raw file, one filled through loadImage holds the colour-keyed copy, and whichever fills
     * a slot first decides which version every later draw of that index gets.
     */
    private Image[] images = new Image[55];
    /**
     * Index 0 is painted behind the grid with mapFrame, index 1 animates the boat screen with two
     * sequences, and index 2 holds the three cannon sequences whose frames drive the hit tests.
     */
    private AnimatedSprite[] sprites = new AnimatedSprite[5];
    /**
     * Parallel to sprites and spriteNames: the images index of each sprite's sheet.
     */
    private int[] spriteImageIds = new int[] {1, 9, 8, 17, 52};
    /**
     * Sprite definition resources passed to AnimatedSprite, parallel to spriteImageIds.
     */
    private String[] spriteNames = new String[] { "/map.sprite", "/sea.sprite", "/gun.sprite", "/mainmenu.sprite", "/mobile.sprite"};
    /**
     * Story-mode level index 0 to 19, saved and restored through the record store; it reaches 20
     * only for the moment the last level is won, which sends play to the ending and resets it to
     * 0.
     */
    private int lvl;
    /**
     * One entry per story level with the best score and the best time in minutes and seconds; a
     * non-zero bestScore marks a level as passed for the level-selection list.
     */
    private Stats[] stats;
    /**
     * Current music player; playMusic closes it before creating the next one.
     */
    private Player player;
    /**
     * Player column in dg.cells, found by loadLevel and moved by the push methods.
     */
    private int px;
    /**
     * Player row in dg.cells, found by loadLevel and moved by pushUp and pushDown.
     */
    private int py;
    /**
     * Grid of the level being played, rebuilt from levels by loadLevel; its cells array is what
     * the push methods, the drawing and the hit tests read and write.
     */
    private ShapeGrid dg;
    /**
     * Level layouts as [row][column][layer]: layers 0 and 1 hold box codes or -1, layer 2 holds 0
     * for the player or -1; entries 0 to 19 are the story levels and entry 20 the tutorial.
     */
    private int[][][][] levels;
    /**
     * Set when either class looked up in the constructor cannot be loaded; together with the next
     * two flags it gates main-menu items 0 to 2, which otherwise lead to screen 17.
     */
    private boolean unlocked;
    /**
     * Set when the runtime reports exactly 8000000 bytes of total memory; blocks menu items 0 to
     * 2.
     */
    private boolean memoryLimited;
    /**
     * Set when the microedition.platform property equals the value compared in the constructor;
     * blocks menu items 0 to 2.
     */
    private boolean isWtkEmulator;
    /**
     * Number of the screen being shown; paint, runGameLoop and keyPressed each switch on it.
     */
    public static int screen = 0;
    /**
     * Set when the story dialogs finish, so the boat screen opens the tutorial instead of a level;
     * finishing the tutorial flips it back.
     */
    public boolean challengeMode;
    /**
     * Frame counter on the splash screen (image switch at 15, menu after 30); on the main menu it
     * only counts up to 20.
     */
    private int hd;
    /**
     * Counts presses of key 1 during the splash; above 5 the splash clears the two device flags
     * and sets unlocked.
     */
    private int HAPPY;
    /**
     * Help page 0 to 2 on screen 5, clamped by keyPressed.
     */
    private int helpIndex;
    /**
     * Frame count that updateBlink uses to time heartBeat2.
     */
    private int time;
    /**
     * Screen to return to from pause screen 18; hideNotify records it unless already on 18, so a
     * second hide keeps the first value.
     */
    private int previousScreen;
    /**
     * Marks that the sound setting or help was opened from the pause menu, so their back key
     * returns to screen 15 instead of the main menu.
     */
    private boolean fromPauseMenu;
    /**
     * Pause-menu item 0 to 3; the arrow is drawn 32 pixels lower per item.
     */
    private int pauseMenuIndex;
    /**
     * Level highlighted in level selection, 0 to maxLevel; while inLevelSelection is set it
     * replaces lvl as the level played.
     */
    private int itemIndex;
    /**
     * True while replaying levels from the level-selection screen: results return to screen 11,
     * lvl is not advanced, and a slower run counts as lost.
     */
    private boolean inLevelSelection;
    /**
     * Highest level index with a non-zero bestScore, set when entering level selection; itemIndex
     * wraps within 0..maxLevel.
     */
    private int maxLevel;
    /**
     * Story dialog 0 to 4 on screen 8, choosing both the text and its picture; 5 ends the story.
     */
    private int dialogIndex;
    private boolean help;
    /**
     * Ending page 0 or 1; stepping past page 1 returns to the main menu.
     */
    private int endingPage;
    /**
     * Characters of the current dialog revealed so far; reset to 0 for each new dialog.
     */
    private int dialogChars;
    /**
     * Revealed prefix of the current dialog, rebuilt from the full text each frame a character is
     * added.
     */
    private StringBuffer dialogText;
    /**
     * Pixels the dialog text has scrolled up since its wrapped bottom passed the limit set for
     * that dialog.
     */
    private int dialogScroll;
    /**
     * Blink phase 0 or 1 toggled by updateBlink and by screens 8 and 9; it alternates overlays and
     * shifts arrows by a pixel.
     */
    private int heartBeat2;
    /**
     * Boat bob phase 0 to 2, advanced inside paint on screen 9.
     */
    private int heartBeat;
    /**
     * Board origin offset in the layout; chosen with by and mapFrame per level so the grid sits on
     * its backdrop frame.
     */
    private int bx;
    private int by;
    /**
     * Frame of sprites[0] painted behind the grid; each frame fits one grid shape, e.g. 2 for the
     * 3x3 levels.
     */
    private int mapFrame;
    /**
     * Level being shown or scored: itemIndex in level selection, lvl otherwise, and set to 6 while
     * the tutorial is drawn.
     */
    private int currentLevel;
    /**
     * Whether music plays; most calls on player are guarded by it.
     */
    public boolean soundEnabled;
    /**
     * Raised around each screen change so that paint, the loop and keyPressed skip work while it
     * is set.
     */
    private boolean screenChanging;
    /**
     * Width of one CJK glyph in font, used to size and centre Chinese labels as fontWidth times
     * their character count.
     */
    protected static int fontWidth = 0;
    protected static int fontHeight = 0;
    /**
     * Graphics of the paint call in progress; the image and number helpers draw through it, so
     * they may only run inside paint.
     */
    private static Graphics g;
    protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Minimum milliseconds between frames: 100 on the splash, 60 after it.
     */
    private int frameInterval;
    /**
     * Frame counter wrapping from 9999 back to 0.
     */
    private static int frameCount = 0;
    /**
     * Keeps runGameLoop running; cleared by stopLoop and hideNotify.
     */
    private static boolean runLoop = false;
    /**
     * Set by saveGame; ends runGameLoop, which then returns true.
     */
    private static boolean quit = false;
    /**
     * Set by hideNotify so the next showNotify knows the canvas is coming back.
     */
    private boolean wasHidden;
    private static int keyState = 0;
    /**
     * Pressed state per ACTION_ index from mapKey, 0 to 8.
     */
    private static boolean[] keyDown = new boolean[9];

    // cells[y][x][2] == 0 marks the player; the player carries the boxes it stands in
    private void pushUp(int x, int y) {
        // Moves the player one row up, taking along the boxes it stands in. Codes 1 and 5 are the
        // ones the player can step out of upward and enter moving down; a box with any other code
        // moves with the player, so the target must have room for it. Code 9 in layer 0 is never
        // entered. Nothing changes when the player is on row 0 or any check fails.
        if (y > 0) {
            // A carried layer-0 box takes the layer-1 box with it (see below), so the target must
            // be empty in both layers; this check and the next enforce that.
            if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 1 && dg.cells[y][x][0] != 5 && dg.cells[y - 1][x][1] != -1)
                return;
            if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 1 && dg.cells[y][x][0] != 5 && dg.cells[y - 1][x][0] != -1)
                return;
            // A carried layer-1 box needs only the target's layer 1 free; the target's layer 0 may
            // still be a box the player can enter, which the next check decides.
            if (dg.cells[y][x][1] != -1 && dg.cells[y][x][1] != 1 && dg.cells[y][x][1] != 5 && dg.cells[y - 1][x][1] != -1)
                return;
            // The target passes only if neither layer holds a code that blocks upward entry: -1, 2
            // and 6 pass in both layers, and 9 also passes in layer 1. E.g. in tutorial layout 20
            // the cell at row 0, column 2 holds 2 in layer 1, so the first scripted up move enters
            // it.
            if (dg.cells[y - 1][x][0] != 1 && dg.cells[y - 1][x][0] != 9 && dg.cells[y - 1][x][0] != 3 && dg.cells[y - 1][x][0] != 4
                    && dg.cells[y - 1][x][0] != 5 && dg.cells[y - 1][x][0] != 7 && dg.cells[y - 1][x][0] != 8
                    && dg.cells[y - 1][x][1] != 1 && dg.cells[y - 1][x][1] != 3 && dg.cells[y - 1][x][1] != 4
                    && dg.cells[y - 1][x][1] != 5 && dg.cells[y - 1][x][1] != 7 && dg.cells[y - 1][x][1] != 8) {
                // The marker moves first and py is decremented before the carry code, so [py][px]
                // below already addresses the new cell.
                dg.cells[y][x][2] = -1;
                dg.cells[y - 1][x][2] = 0;
                py--;
                // The layer-0 box moves unless its code lets the player step out upward; the
                // layer-1 box then always goes with it, whatever its code.
                if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 1 && dg.cells[y][x][0] != 5) {
                    int temp = dg.cells[y][x][0];
                    dg.cells[y][x][0] = -1;
                    dg.cells[py][px][0] = temp;
                    if (dg.cells[y][x][1] != -1) {
                        temp = dg.cells[y][x][1];
                        dg.cells[y][x][1] = -1;
                        dg.cells[py][px][1] = temp;
                    }
                }
                // The layer-1 box travels alone when layer 0 stayed behind or was empty; after a
                // layer-0 carry this slot is already -1, so nothing moves twice.
                if (dg.cells[y][x][1] != -1 && dg.cells[y][x][1] != 1 && dg.cells[y][x][1] != 5) {
                    int temp = dg.cells[y][x][1];
                    dg.cells[y][x][1] = -1;
                    dg.cells[py][px][1] = temp;
                }
            }
        }
    }

    private void pushDown(int x, int y) {
        // Mirror of pushUp for one row down, bounded by the last row: boxes coded 2 or 6 are left
        // behind as the player steps out downward, and a target passes only with -1, 1 or 5 in
        // either layer (9 also passes in layer 1).
        if (y < dg.cells.length - 1) {
            if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 2 && dg.cells[y][x][0] != 6 && dg.cells[y + 1][x][1] != -1)
                return;
            if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 2 && dg.cells[y][x][0] != 6 && dg.cells[y + 1][x][0] != -1)
                return;
            if (dg.cells[y][x][1] != -1 && dg.cells[y][x][1] != 2 && dg.cells[y][x][1] != 6 && dg.cells[y + 1][x][1] != -1)
                return;
            if (dg.cells[y + 1][x][0] != 2 && dg.cells[y + 1][x][0] != 9 && dg.cells[y + 1][x][0] != 3 && dg.cells[y + 1][x][0] != 4
                    && dg.cells[y + 1][x][0] != 6 && dg.cells[y + 1][x][0] != 7 && dg.cells[y + 1][x][0] != 8
                    && dg.cells[y + 1][x][1] != 2 && dg.cells[y + 1][x][1] != 3 && dg.cells[y + 1][x][1] != 4
                    && dg.cells[y + 1][x][1] != 6 && dg.cells[y + 1][x][1] != 7 && dg.cells[y + 1][x][1] != 8) {
                dg.cells[y][x][2] = -1;
                dg.cells[y + 1][x][2] = 0;
                // py is advanced before the carry code so that [py][px] addresses the new cell.
                py++;
                // The layer-0 box is carried unless it is 2 or 6, and the layer-1 box then goes
                // with it.
                if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 2 && dg.cells[y][x][0] != 6) {
                    int temp = dg.cells[y][x][0];
                    dg.cells[y][x][0] = -1;
                    dg.cells[py][px][0] = temp;
                    if (dg.cells[y][x][1] != -1) {
                        temp = dg.cells[y][x][1];
                        dg.cells[y][x][1] = -1;
                        dg.cells[py][px][1] = temp;
                    }
                }
                // The layer-1 box travels alone unless it is 2 or 6.
                if (dg.cells[y][x][1] != -1 && dg.cells[y][x][1] != 2 && dg.cells[y][x][1] != 6) {
                    int temp = dg.cells[y][x][1];
                    dg.cells[y][x][1] = -1;
                    dg.cells[py][px][1] = temp;
                }
            }
        }
    }

    private void pushLeft(int x, int y) {
        // Mirror of pushUp for one column left: boxes coded 3 or 7 stay behind when the player
        // steps out leftward, and a target passes only with -1, 4 or 8 in either layer (9 also
        // passes in layer 1).
        if (x > 0) {
            if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 3 && dg.cells[y][x][0] != 7 && dg.cells[y][x - 1][1] != -1)
                return;
            if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 3 && dg.cells[y][x][0] != 7 && dg.cells[y][x - 1][0] != -1)
                return;
            if (dg.cells[y][x][1] != -1 && dg.cells[y][x][1] != 3 && dg.cells[y][x][1] != 7 && dg.cells[y][x - 1][1] != -1)
                return;
            if (dg.cells[y][x - 1][0] != 2 && dg.cells[y][x - 1][0] != 9 && dg.cells[y][x - 1][0] != 1 && dg.cells[y][x - 1][0] != 3
                    && dg.cells[y][x - 1][0] != 6 && dg.cells[y][x - 1][0] != 5 && dg.cells[y][x - 1][0] != 7
                    && dg.cells[y][x - 1][1] != 2 && dg.cells[y][x - 1][1] != 1 && dg.cells[y][x - 1][1] != 3
                    && dg.cells[y][x - 1][1] != 6 && dg.cells[y][x - 1][1] != 5 && dg.cells[y][x - 1][1] != 7) {
                dg.cells[y][x][2] = -1;
                dg.cells[y][x - 1][2] = 0;
                // px is decremented before the carry code so that [py][px] addresses the new cell.
                px--;
                if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 3 && dg.cells[y][x][0] != 7) {
                    int temp = dg.cells[y][x][0];
                    dg.cells[y][x][0] = -1;
                    dg.cells[py][px][0] = temp;
                    if (dg.cells[y][x][1] != -1) {
                        temp = dg.cells[y][x][1];
                        dg.cells[y][x][1] = -1;
                        dg.cells[py][px][1] = temp;
                    }
                }
                // The layer-1 box travels alone unless it is 3 or 7.
                if (dg.cells[y][x][1] != -1 && dg.cells[y][x][1] != 7 && dg.cells[y][x][1] != 3) {
                    int temp = dg.cells[y][x][1];
                    dg.cells[y][x][1] = -1;
                    dg.cells[py][px][1] = temp;
                }
            }
        }
    }

    private void pushRight(int x, int y) {
        // Mirror of pushUp for one column right, bounded by the row's length: boxes coded 4 or 8
        // stay behind, and a target passes only with -1, 3 or 7 in either layer (9 also in layer
        // 1). Worked through level 0: the player at row 0, column 1 goes left, then down into the
        // layer-1 box coded 1; two right moves carry that box (1 is neither 4 nor 8) to row 1,
        // column 2, whose layer 0 holds the accepted code 3, leaving 3 and 1 together, which the
        // loop counts as a win.
        if (x < dg.cells[y].length - 1) {
            if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 4 && dg.cells[y][x][0] != 8 && dg.cells[y][x + 1][1] != -1)
                return;
            if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 4 && dg.cells[y][x][0] != 8 && dg.cells[y][x + 1][0] != -1)
                return;
            if (dg.cells[y][x][1] != -1 && dg.cells[y][x][1] != 4 && dg.cells[y][x][1] != 8 && dg.cells[y][x + 1][1] != -1)
                return;
            if (dg.cells[y][x + 1][0] != 2 && dg.cells[y][x + 1][0] != 9 && dg.cells[y][x + 1][0] != 4 && dg.cells[y][x + 1][0] != 1
                    && dg.cells[y][x + 1][0] != 6 && dg.cells[y][x + 1][0] != 8 && dg.cells[y][x + 1][0] != 5
                    && dg.cells[y][x + 1][1] != 4 && dg.cells[y][x + 1][1] != 2 && dg.cells[y][x + 1][1] != 1
                    && dg.cells[y][x + 1][1] != 6 && dg.cells[y][x + 1][1] != 8 && dg.cells[y][x + 1][1] != 5) {
                dg.cells[y][x][2] = -1;
                dg.cells[y][x + 1][2] = 0;
                // px is advanced before the carry code so that [py][px] addresses the new cell.
                px++;
                if (dg.cells[y][x][0] != -1 && dg.cells[y][x][0] != 4 && dg.cells[y][x][0] != 8) {
                    int temp = dg.cells[y][x][0];
                    dg.cells[y][x][0] = -1;
                    dg.cells[py][px][0] = temp;
                    if (dg.cells[y][x][1] != -1) {
                        temp = dg.cells[y][x][1];
                        dg.cells[y][x][1] = -1;
                        dg.cells[py][px][1] = temp;
                    }
                }
                if (dg.cells[y][x][1] != -1 && dg.cells[y][x][1] != 8 && dg.cells[y][x][1] != 4) {
                    int temp = dg.cells[y][x][1];
                    dg.cells[y][x][1] = -1;
                    dg.cells[py][px][1] = temp;
                }
            }
        }
    }

    private void loadLevel(int levelNum) {
        // Builds a fresh grid for the given layout, then takes the first cell with 0 in layer 2,
        // scanning rows then columns, as the player position. A layout without such a cell leaves
        // px and py at their old values.
        dg = null;
        dg = new ShapeGrid(this, levelNum, levels[levelNum]);
        for (int i = 0; i < dg.height; i++)
            for (int j = 0; j < dg.width; j++) {
                if (dg.cells[i][j][2] == 0) {
                    px = j;
                    py = i;
                    return;
                }
            }
    }

    private Image loadImage(int index) {
        // Indices 2, 9, 13, 17 and 52 come back as stored; every other image is colour-keyed so
        // each pixel equal to its top-left pixel becomes fully transparent. Returns null when the
        // resource cannot be read.
        try {
            Image img = Image.createImage(imgNames[index]);
            switch (index) {
                case 2:
                case 9:
                case 13:
                case 17:
                case 52:
                    return img;
                default:
                    int w = img.getWidth();
                    int h = img.getHeight();
                    // Pixels are read as ARGB ints, row after row, w per row.
                    int[] imagedata = new int[w * h];
                    img.getRGB(imagedata, 0, w, 0, 0, w, h);
                    // the colour of the top-left pixel becomes transparent
                    int value = imagedata[0];
                    for (int i = 0; i < imagedata.length; i++) {
                        // Clearing the top byte keeps the colour but sets alpha to 0, e.g. a key
                        // colour of 0xFF00FF00 becomes 0x0000FF00.
                        if (imagedata[i] == value) {
                            imagedata[i] &= 0x00ffffff;
                        }
                    }
                    // Passing true makes createRGBImage honour the alpha byte, which is what makes
                    // the keyed pixels transparent.
                    return Image.createRGBImage(imagedata, w, h, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void drawNumber(int imageIndex, int x, int y, int num, boolean leftAlign) {
        // Draws a decimal value with glyphs from images[13], a strip of ten equal-width cells
        // where digit d starts at d times the cell width. Digits go from the least significant at
        // x leftward, so x positions the last digit and the number is right-aligned; a negative
        // value is drawn as its absolute value. Example: 47 with 8-pixel glyphs puts 7 at x and 4
        // at x - 8.
        if (images[13] == null) {
            images[13] = loadImage(13);
        }
        int wid = images[13].getWidth() / 10;
        int hei = images[13].getHeight();
        int k = num;
        int count = 0;
        // digits is shared between calls, so it is cleared each time.
        for (int i = 0; i < 16; ++i)
            digits[i] = 0;
        if (k < 0) k = -k;
        do {
            // The do-while writes a single 0 for num 0; count < 16 keeps writes inside the buffer.
            digits[count++] = k % 10;
        } while ((k /= 10) > 0 && count < 16);
        for (int i = 0; i < count; ++i) {
            g.drawRegion(images[13], digits[i] * wid, 0, wid, hei, 0, x - i * wid, y, 0);
        }
    }

    public final void playMusic(int number, int loop) {
        // Plays the resource /<number>.mid, e.g. 1 gives /1.mid. Any previous player is closed
        // first; the new one is realized and prefetched before start.
        StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(number);
        path.append(".mid");
        try {
            if (player != null)
                player.close();
            player = Manager.createPlayer(getClass().getResourceAsStream(path.toString()), "audio/midi");
            player.realize();
            player.prefetch();
            // Tracks 0 and 1, the only ones requested in this class, loop until the player is
            // stopped or closed.
            switch (number) {
                case 0:
                case 1:
                    player.setLoopCount(-1);
            }
            // A player may offer no VolumeControl, so the level is set only when one is returned.
            vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null)
                vc.setLevel(volume);
            player.start();
        } catch (MediaException ex) {
            // Media and I/O failures are printed and the game continues without the new track.
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void drawImage(int index, int x, int y, int anchor) {
        // Loads the raw file on first use, without colour keying, and caches it; drawing uses
        // anchor 0, so x and y are the image's top-left corner.
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(imgNames[index]);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        g.drawImage(images[index], x, y, 0);
    }

    private void drawImage2(int index, int x, int y, int anchor) {
        // Like drawImage but fills the cache through loadImage, so the image is colour-keyed
        // unless its index is one loadImage returns as stored.
        if (images[index] == null) {
            images[index] = loadImage(index);
        }
        g.drawImage(images[index], x, y, 0);
    }

    private void drawImageFrame(int index, int rx, int ry, int rw, int rh, int trans, int x, int y, int anchor) {
        // Draws the region rx, ry, rw, rh of a raw cached image with a Sprite transform (0 none, 2
        // mirror, 3 rotate 180, 4 mirror and rotate 270, 5 rotate 90, 6 rotate 270) with its
        // top-left at x, y.
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(imgNames[index]);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        g.drawRegion(images[index], rx, ry, rw, rh, trans, x, y, 0);
    }

    private void drawImageFrame2(int index, int rx, int ry, int rw, int rh, int trans, int x, int y, int anchor) {
        // Colour-keyed variant of drawImageFrame; its source region always starts at column 0,
        // which is also what every caller passes as rx.
        if (images[index] == null) {
            images[index] = loadImage(index);
        }
        g.drawRegion(images[index], 0, ry, rw, rh, trans, x, y, 0);
    }

    private void loadSprite(int index, int offset, boolean repeat, int sequenceCount) {
        // Builds the AnimatedSprite for slot index from its definition resource with one sequence
        // per i from 0 to sequenceCount - 1, each added with the given repeat flag. The sprite
        // starts without an image; loadSpriteImage supplies it later, and the cache slot for the
        // sheet is emptied again at the end so images keeps no reference.
        if (images[spriteImageIds[index]] == null) {
            images[spriteImageIds[index]] = loadImage(spriteImageIds[index]);
        }
        sprites[index] = new AnimatedSprite(spriteNames[index], null, sequenceCount);
        sprites[index].init();
        for (int i = 0; i < sequenceCount; i++) {
            sprites[index].addSequence(0, repeat, i);
        }
        images[spriteImageIds[index]] = null;
    }

    private void loadSpriteImage(int index) {
        // Gives a sprite its sheet only if it has none: the colour-keyed image is handed to the
        // sprite and the cache slot cleared, so the sprite holds the only reference kept here.
        if (sprites[index].getImage() == null) {
            images[spriteImageIds[index]] = loadImage(spriteImageIds[index]);
            sprites[index].setImage(images[spriteImageIds[index]]);
            images[spriteImageIds[index]] = null;
        }
    }

    private void drawSprite(int index, int x, int y, int seqNum) {
        // Draws sequence seqNum at x, y, reloading the sheet first if the sprite has none.
        if (sprites[index].getImage() == null) {
            loadSpriteImage(index);
        }
        sprites[index].paint(g, x, y, seqNum);
    }

    private void updateSprite(int index, int seqNum) {
        if (sprites[index].getImage() == null) {
            loadSpriteImage(index);
        }
        // Only sequences not marked paused are updated.
        if (!sprites[index].paused[seqNum])
            sprites[index].update(seqNum);
    }

    private boolean isSpriteDone(int index, int seqNum) {
        // True when sequence seqNum of the cannon sprite is on its last frame; it reads
        // sprites[2], which is what every caller passes as index.
        return sprites[2].getFrame(seqNum) == sprites[2].getFrameCount(seqNum) - 1;
    }

    public SokobanCanvas(_AMidlet mid) {
        // Sets up all state before the first paint: level layouts, device flags, font metrics,
        // level 0, the sprites and twenty zeroed stats. Saved progress is read later, when a sound
        // option is chosen on screen 1.
        lvl = 0;
        stats = new Stats[20];
        player = null;
        dg = null;
        // Each inner row below is one grid row and each {a, b, c} a cell: layer-0 code, layer-1
        // code, player marker. Example: level 0 is 2 rows by 3 columns, with the player at row 0,
        // column 1, a layer-1 box coded 1 at row 1, column 0, and a layer-0 box coded 3 at row 1,
        // column 2.
        levels = new int[][][][] {
                {
                        { { -1, -1, -1 }, { -1, -1, 0 }, { -1, -1, -1 } },
                        { { -1, 1, -1 }, { -1, -1, -1 }, { 3, -1, -1 } }
                },
                {
                        { { -1, 4, -1 }, { -1, -1, -1 } },
                        { { 5, -1, -1 }, { -1, -1, 0 } },
                        { { 1, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { 7, -1, -1 }, { -1, 2, -1 }, { -1, -1, 0 } },
                        { { -1, -1, -1 }, { -1, -1, -1 }, { 4, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, -1, 0 }, { -1, -1, -1 }, { 7, -1, -1 } },
                        { { -1, -1, -1 }, { 1, -1, -1 }, { -1, -1, -1 } },
                        { { -1, 1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { 2, -1, -1 }, { -1, -1, 0 } },
                        { { -1, -1, -1 }, { -1, 8, -1 }, { -1, -1, -1 } },
                        { { -1, 4, -1 }, { -1, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { 8, -1, -1 }, { -1, -1, -1 }, { -1, -1, 0 } },
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { 3, -1, -1 }, { -1, 1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { 6, -1, -1 }, { -1, -1, -1 } },
                        { { -1, 4, -1 }, { -1, -1, 0 }, { 2, -1, -1 } },
                        { { -1, -1, -1 }, { 5, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { -1, -1, -1 }, { 4, -1, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { -1, 5, -1 }, { -1, 1, -1 }, { -1, -1, 0 } }
                },
                {
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { 6, -1, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { 1, -1, -1 }, { 7, -1, -1 }, { -1, -1, 0 }, { -1, 1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, 0 }, { 2, -1, -1 } },
                        { { -1, -1, -1 }, { 9, -1, -1 }, { -1, 4, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { -1, 7, -1 }, { 9, -1, -1 }, { -1, -1, -1 } },
                        { { 5, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { 6, -1, -1 }, { -1, -1, -1 }, { -1, -1, 0 } },
                        { { -1, -1, -1 }, { -1, 3, -1 }, { -1, 5, -1 }, { 7, -1, -1 } },
                        { { 2, -1, -1 }, { -1, 5, -1 }, { -1, 8, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { -1, -1, -1 }, { 5, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, 0 }, { -1, -1, -1 } },
                        { { 4, -1, -1 }, { -1, 5, -1 }, { -1, -1, -1 }, { 7, -1, -1 } },
                        { { 8, -1, -1 }, { -1, -1, -1 }, { -1, 5, -1 }, { 7, -1, -1 } },
                        { { 8, -1, -1 }, { -1, 1, -1 }, { -1, -1, -1 }, { 7, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { 7, -1, -1 }, { 2, -1, -1 }, { -1, -1, -1 } },
                        { { 6, -1, -1 }, { -1, -1, 0 }, { -1, 7, -1 }, { -1, 5, -1 } },
                        { { -1, 4, -1 }, { -1, 5, -1 }, { 5, -1, -1 }, { 7, -1, -1 } },
                        { { -1, -1, -1 }, { 5, -1, -1 }, { -1, 5, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, 2, -1 }, { -1, -1, -1 }, { 8, -1, -1 }, { -1, -1, -1 }, { 9, -1, -1 } },
                        { { -1, -1, -1 }, { 9, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { 9, -1, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { -1, -1, -1 }, { 9, -1, -1 }, { 4, -1, -1 }, { -1, -1, -1 } },
                        { { -1, -1, 0 }, { 9, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { 7, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } },
                        { { 8, -1, -1 }, { -1, 5, -1 }, { 9, -1, -1 }, { -1, -1, -1 }, { 9, -1, -1 } },
                        { { 1, -1, -1 }, { -1, 3, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } },
                        { { -1, -1, 0 }, { 9, -1, -1 }, { 6, -1, -1 }, { 9, -1, -1 }, { 5, -1, -1 } },
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, 2, -1 } },
                        { { 8, -1, -1 }, { -1, 5, -1 }, { 5, -1, -1 }, { -1, 5, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { 9, -1, -1 }, { 9, -1, -1 }, { 9, -1, -1 }, { -1, -1, 0 } },
                        { { -1, -1, -1 }, { -1, 6, -1 }, { 6, -1, -1 }, { -1, 6, -1 }, { 3, -1, -1 } },
                        { { -1, 5, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, 6, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { 9, -1, -1 }, { -1, 5, -1 }, { -1, -1, -1 }, { -1, 1, -1 } },
                        { { 8, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { 9, -1, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { 7, -1, -1 }, { 9, -1, -1 }, { -1, -1, -1 }, { 6, -1, -1 } },
                        { { 8, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { 1, -1, -1 }, { -1, -1, 0 } }
                },
                {
                        { { -1, -1, -1 }, { -1, -1, 0 }, { -1, 7, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } },
                        { { -1, -1, -1 }, { -1, -1, -1 }, { 1, -1, -1 }, { -1, 3, -1 }, { 5, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { -1, -1, -1 }, { -1, -1, -1 }, { -1, 4, -1 }, { 8, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } },
                        { { 5, -1, -1 }, { -1, 8, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, 0 }, { 1, -1, -1 } }
                },
                {
                        { { -1, 8, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, 0 }, { -1, -1, -1 } },
                        { { 5, -1, -1 }, { -1, -1, -1 }, { -1, 4, -1 }, { 1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } }
                },
                {
                        { { 8, -1, -1 }, { -1, -1, -1 }, { -1, 2, -1 } },
                        { { -1, -1, -1 }, { 4, -1, -1 }, { -1, -1, 0 } },
                        { { -1, -1, -1 }, { 7, -1, -1 }, { -1, -1, -1 } }
                }
        };
        unlocked = false;
        memoryLimited = false;
        isWtkEmulator = false;
        challengeMode = false;
        hd = 0;
        HAPPY = 0;
        previousScreen = 0;
        fromPauseMenu = false;
        pauseMenuIndex = 0;
        itemIndex = 0;
        inLevelSelection = false;
        help = false;
        endingPage = 0;
        dialogChars = 0;
        dialogText = new StringBuffer();
        heartBeat2 = 0;
        heartBeat = 0;
        screenChanging = false;
        frameInterval = 60;
        wasHidden = false;
        midlet = mid;
        // Full-screen mode gives the 320x240 canvas area the layout code draws into, without a
        // title or soft-key bar from the system.
        setFullScreenMode(true);
        System.out.print("______FreeMemory(kb)______:");
        System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        // Exact comparison: only a runtime reporting exactly 8000000 bytes of total memory sets
        // memoryLimited.
        if (Runtime.getRuntime().totalMemory() == 8000000L) {
            memoryLimited = true;
        }
        // A platform name equal to this value sets isWtkEmulator.
        if (System.getProperty("microedition.platform").equals("SunMicrosystems_wtk")) {
            isWtkEmulator = true;
        }
        // Both classes must load for unlocked to stay false; the first one that is missing throws
        // ClassNotFoundException and sets it true.
        try {
            Class.forName("emulator.Emulator");
            Class.forName("com.sprintpcs.util.System");
        } catch (ClassNotFoundException e) {
            unlocked = true;
        }
        // One CJK glyph gives fontWidth, so fontWidth * n approximates the width of an n-character
        // Chinese label.
        fontWidth = font.stringWidth("宽");
        fontHeight = font.getHeight();
        screen = 0;
        soundEnabled = true;
        volume = 60;
        levelOver = false;
        levelComplete = false;
        lvl = 0;
        // Level 0 is loaded here so dg and the player position exist before any screen reads them.
        loadLevel(lvl);
        // Cannon sprite: three non-repeating sequences, all hidden until a level start makes some
        // of them visible.
        loadSprite(2, 0, false, 3);
        loadSpriteImage(2);
        sprites[2].setVisible(false, 0);
        sprites[2].setVisible(false, 1);
        sprites[2].setVisible(false, 2);
        loadSprite(0, 0, false, 1);
        loadSpriteImage(0);
        loadSprite(4, 0, false, 1);
        loadSpriteImage(4);
        // Boat-screen sprite: two repeating sequences, drawn behind and in front of the boat.
        loadSprite(1, 0, true, 2);
        sprites[1].setAction(0, 0);
        sprites[1].setAction(1, 1);
        loadSpriteImage(1);
        // Twenty entries, one per story level, all starting at zero so no level counts as passed.
        for (int i = 0; i < 20; i++) {
            stats[i] = new Stats(this);
            stats[i].bestScore = 0;
            stats[i].bestMinutes = 0;
            stats[i].bestSeconds = 0;
        }
        // The splash runs at 100 ms per frame; the loop lowers this to 60 when it leaves the
        // splash.
        frameInterval = 100;
    }

    private void setScreen(int newScreen, boolean unused) {
        // screenChanging is raised around the assignment; paint, the loop and keyPressed skip
        // their work while they observe it set.
        screenChanging = true;
        screen = newScreen;
        screenChanging = false;
    }

    private void updateBlink() {
        // Toggles heartBeat2 every 11 frames: (++heartBeat2 + 2) % 2 turns 0 into 1 and 1 into 0.
        // At 60 ms per frame each phase lasts at least 660 ms.
        time++;
        if (time % 11 == 0) {
            heartBeat2 = (++heartBeat2 + 2) % 2;
        }
    }

    private void drawPaused() {
        // Pause screen shown after the canvas is hidden: black background, a centred title and a
        // back label over the right soft key. Centring uses fixed 320x240 and fontWidth, e.g. with
        // 12-pixel glyphs the four-character title starts at x = (320 - 48) / 2 = 136.
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString("游戏暂停", (320 - fontWidth * 4) >> 1, (240 - fontHeight) >> 1, 0);
        g.drawString("返回", offsetX + 240 - fontWidth * 2 - 2, 240 - fontHeight - 2, 0);
    }

    private void drawPauseMenu() {
        // Pause menu over the blinking background (image 25 only on blink phase 0), with soft-key
        // bars, the item list and an arrow beside the chosen item.
        drawImage(24, offsetX, offsetY + 80, 0);
        if (heartBeat2 % 2 == 0)
            drawImage(25, offsetX, offsetY + 80, 0);
        drawImage(18, offsetX, offsetY + 320 - 27, 0);
        drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
        drawImageFrame(34, 0, 51, 34, 17, 0, offsetX + 190, offsetY + 299, 0);
        drawImageFrame(34, 0, 34, 34, 17, 0, offsetX + 15, offsetY + 299, 0);
        drawImage(50, offsetX + 40, offsetY + 55 + 28, 0);
        // The arrow steps 32 pixels per item (pauseMenuIndex << 5), e.g. item 2 is drawn at
        // offsetY + 148 + 64.
        drawImageFrame(33, 0, 0, 16, 9, 5, offsetX + 170, offsetY + 148 + (pauseMenuIndex << 5), 0);
    }

    private void drawTutorial() {
        // Tutorial board on screen 13: HUD and grid drawn as on screen 3, one cannon, and per
        // tutorialStep either a text box or a bobbing arrow showing the move expected next.
        // currentLevel is set to 6 while this screen draws, and the HUD shows 0 as the level
        // number.
        currentLevel = 6;
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        drawImage(2, offsetX, offsetY + 80, 0);
        drawImage(10, offsetX + 5, offsetY + 80, 0);
        if (mn < 10)
            drawNumber(13, offsetX + 35, offsetY + 16 + 80, 0, false);
        drawNumber(13, offsetX + 50, offsetY + 16 + 80, mn, false);
        drawImage(14, offsetX + 70, offsetY + 20 + 80, 0);
        if (sn < 10)
            drawNumber(13, offsetX + 80, offsetY + 16 + 80, 0, false);
        drawNumber(13, offsetX + 95, offsetY + 16 + 80, sn, false);
        drawImageFrame(11, 0, 0, 50, 25, 0, offsetX + 120, offsetY + 80 + 13, 0);
        drawImageFrame(11, 50, 0, 24, 25, 0, offsetX + 197, offsetY + 80 + 13, 0);
        drawNumber(13, offsetX + 178, offsetY + 15 + 80, 0, false);
        // Fixed origin and frame for the 3x3 tutorial layout, the same values screen 3 uses for
        // its 3x3 levels.
        bx = 64;
        by = 144;
        mapFrame = 2;
        sprites[0].paintFrame(g, mapFrame, offsetX + bx, offsetY + by, 0, 0);
        // For each cell the order is layer-1 codes 1-4, layer-0 codes 1-4, layer-1 codes 5-8,
        // layer-0 codes 5-8, then the player on top. Codes n and n + 4 share a rotation: 1 uses
        // transform 4, 2 uses 6, 3 none, 4 rotate 180. Each 30-pixel tile sits on a 33-pixel
        // pitch, 8 pixels in from the board origin.
        for (int i = 0; i < dg.cells.length; i++)
            for (int j = 0; j < dg.cells[i].length; j++) {
                if (dg.cells[i][j][1] == 1) {
                    drawImageFrame2(4, 0, 0, 30, 30, 4, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][1] == 2) {
                    drawImageFrame2(4, 0, 0, 30, 30, 6, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][1] == 3) {
                    drawImageFrame2(4, 0, 0, 30, 30, 0, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][1] == 4) {
                    drawImageFrame2(4, 0, 0, 30, 30, 3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][0] == 1) {
                    drawImageFrame2(5, 0, 0, 30, 30, 4, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][0] == 2) {
                    drawImageFrame2(5, 0, 0, 30, 30, 6, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][0] == 3) {
                    drawImageFrame2(5, 0, 0, 30, 30, 0, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][0] == 4) {
                    drawImageFrame2(5, 0, 0, 30, 30, 3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][1] == 5) {
                    drawImageFrame2(6, 0, 0, 30, 30, 4, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][1] == 6) {
                    drawImageFrame2(6, 0, 0, 30, 30, 6, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][1] == 7) {
                    drawImageFrame2(6, 0, 0, 30, 30, 0, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][1] == 8) {
                    drawImageFrame2(6, 0, 0, 30, 30, 3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][0] == 5) {
                    drawImageFrame2(7, 0, 0, 30, 30, 4, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][0] == 6) {
                    drawImageFrame2(7, 0, 0, 30, 30, 6, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][0] == 7) {
                    drawImageFrame2(7, 0, 0, 30, 30, 0, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][0] == 8) {
                    drawImageFrame2(7, 0, 0, 30, 30, 3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
                if (dg.cells[i][j][2] == 0) {
                    drawImage2(3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                }
            }
        // Only cannon sequence 1 is drawn, at the position 10 pixels right of the board origin.
        drawSprite(2, offsetX + bx + 10, offsetY + by + 116, 1);
        g.setColor(255, 255, 255);
        // Steps 3 to 11 draw image 47 as an arrow: transform 4 on the up steps, 0 on the left
        // steps, 6 on the down steps and 2 on the right steps; index2 picks its frame and shifts
        // it one pixel.
        switch (tutorialStep) {
            case 0:
                drawImage2(44, offsetX, offsetY + 320 - 74, 0);
                drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                drawImage2(43, offsetX + 240 - 92, offsetY + 158, 0);
                drawImageFrame(34, 0, 17, 34, 17, 0, offsetX + 190, offsetY + 297, 0);
                drawWrappedString(g, "2,4,6,8键方向,小木箱推进大木箱胜利!", offsetX + 13, offsetY + 260, 150, 1);
                break;
            case 1:
                drawImage2(44, offsetX, offsetY + 320 - 74, 0);
                drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                drawImage2(43, offsetX + 240 - 92, offsetY + 158, 0);
                drawImageFrame(34, 0, 17, 34, 17, 0, offsetX + 190, offsetY + 297, 0);
                drawWrappedString(g, "只有进入箱子才可以推动箱子!", offsetX + 13, offsetY + 260, 150, 1);
                break;
            case 2:
                drawImage2(44, offsetX, offsetY + 320 - 74, 0);
                drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                drawImage2(43, offsetX + 240 - 92, offsetY + 158, 0);
                drawImageFrame(34, 0, 17, 34, 17, 0, offsetX + 190, offsetY + 297, 0);
                drawWrappedString(g, "不要被大炮击中，要小心哟!", offsetX + 13, offsetY + 260, 150, 1);
                break;
            case 3:
                drawImageFrame(47, 0, index2 * 13, 26, 13, 4, offsetX + 146, offsetY + 38 + 116 + index2, 0);
                break;
            case 4:
                drawImageFrame(47, 0, index2 * 13, 26, 13, 0, offsetX + 108 - index2, offsetY + 38 + 85 + 35, 0);
                break;
            case 5:
                drawImageFrame(47, 0, index2 * 13, 26, 13, 0, offsetX + 108 - 33 - index2, offsetY + 38 + 85 + 35, 0);
                break;
            case 6:
                drawImageFrame(47, 0, index2 * 13, 26, 13, 6, offsetX + 45 + 35, offsetY + 38 + 145 + index2, 0);
                break;
            case 7:
                drawImageFrame(47, 0, index2 * 13, 26, 13, 6, offsetX + 45 + 35, offsetY + 38 + 145 + index2 + 33, 0);
                break;
            case 8:
                drawImageFrame(47, 0, index2 * 13, 26, 13, 2, offsetX + 106 - index2, offsetY + 38 + 220 - 33, 0);
                break;
            case 9:
                drawImageFrame(47, 0, index2 * 13, 26, 13, 2, offsetX + 106 + 33 - index2, offsetY + 38 + 220 - 33, 0);
                break;
            case 10:
                drawImageFrame(47, 0, index2 * 13, 26, 13, 4, offsetX + 146, offsetY + 38 + 116 + index2 + 33, 0);
                break;
            case 11:
                drawImageFrame(47, 0, index2 * 13, 26, 13, 0, offsetX + 108 - index2, offsetY + 38 + 85 + 35 + 33, 0);
                break;
            case 12:
                drawImage2(44, offsetX, offsetY + 320 - 74, 0);
                drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                drawImage2(43, offsetX + 240 - 92, offsetY + 158, 0);
                drawImageFrame(34, 0, 17, 34, 17, 0, offsetX + 190, offsetY + 297, 0);
                drawWrappedString(g, "你成功了，继续闯关吧!", offsetX + 13, offsetY + 260, 150, 1);
                break;
        }
    }

    private void drawEnding() {
        // Two ending pages chosen by endingPage, each with its picture and text, under a shared
        // right soft-key label; keyPressed returns to the main menu after page 1.
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (endingPage) {
            case 0:
                g.setColor(0xffffff);
                drawImage(28, offsetX + 35, offsetY + 80, 0);
                drawWrappedString(g, "我来了...", offsetX + 35, offsetY + 220 + 25, 170, 1);
                break;
            case 1:
                g.setColor(0xffffff);
                drawImage(36, offsetX, offsetY + 80, 0);
                drawImage2(44, offsetX, offsetY + 320 - 74, 0);
                drawWrappedString(g, "我知道你一定会来救我的。不愧是我看中的男人。", offsetX + 13, offsetY + 260 + 9, 215, 1);
                break;
        }
        drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
        drawImageFrame(34, 0, 17, 34, 17, 0, offsetX + 190, offsetY + 297, 0);
    }

    public final void hideNotify() {
        // Stops runGameLoop, switches to pause screen 18 and remembers where to return; the guard
        // keeps previousScreen from becoming 18 when the canvas is hidden twice.
        runLoop = false;
        wasHidden = true;
        if (screen != 18) {
            previousScreen = screen;
        }
        screen = 18;
        // With sound on, the player is closed; the return path from screen 18 or showNotify starts
        // a new track.
        if (soundEnabled && screen != 9 && player != null) {
            player.close();
        }
    }

    public final void showNotify() {
        // Only after a hide: calls the MIDlet's startApp and, with sound on, restarts track 0
        // unless the screen to return to is 16 or 15. The first show after construction does
        // nothing but clear wasHidden.
        if (wasHidden) {
            midlet.startApp();
            if (soundEnabled && previousScreen != 16 && previousScreen != 15)
                playMusic(0, 0);
        }
        wasHidden = false;
    }

    public static void stopLoop() {
        // Ends runGameLoop after its current frame; quit stays unset, so the loop returns false.
        runLoop = false;
    }

    public final void saveGame() {
        // Writes lvl followed by bestScore, bestMinutes and bestSeconds for all 20 levels as
        // big-endian ints, 4 + 20 * 12 = 244 bytes, into record store txdata, then sets quit, so
        // every save also ends runGameLoop.
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bo);
            // loadGame reads these fields back in exactly this order; changing one means changing
            // both.
            d.writeInt(lvl);
            for (int i = 0; i < 20; i++) {
                d.writeInt(stats[i].bestScore);
                d.writeInt(stats[i].bestMinutes);
                d.writeInt(stats[i].bestSeconds);
            }
            byte[] b = bo.toByteArray();
            saveRecord(b, "txdata");
            d.close();
            bo.close();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }
        quit = true;
    }

    protected final void paint(Graphics g2) {
        // During a screen change nothing is drawn, leaving the previous picture on screen.
        if (screenChanging) {
            return;
        }
        // Published for the draw helpers, which take no Graphics parameter.
        g = g2;
        g2.setClip(0, 0, 320, 240);
        g2.setFont(font);
        if (!screenChanging) {
            // Screens: 0 splash, 1 sound choice, 2 main menu, 3 level, 4 credits, 5 help, 6 sound
            // setting, 7 exit, 8 story dialog, 9 boat transition, 10 results, 11 level selection,
            // 12 ending, 13 tutorial, 14 challenge intro, 15 pause menu, 16 handed to sc, 17
            // device message, 18 paused.
            switch (screen) {
                // Splash: the first image on white while hd is 0 to 14, the second on black from
                // 15 until the loop moves on after hd passes 30.
                case 0:
                    if (hd < 15) {
                        g.setColor(0xffffff);
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.fillRect(0, 0, getWidth(), getHeight());
                        drawImage(54, (getWidth() - 200) / 2, (getHeight() - 74) / 2, 0);
                    } else {
                        g.setColor(0);
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.fillRect(0, 0, getWidth(), getHeight());
                        drawImage(0, (getWidth() - 120) / 2, (getHeight() - 120) / 2, 0);
                    }
                    break;
                // Sound choice: the left soft key starts with music, the right one without (see
                // keyPressed).
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    drawImage(15, offsetX + 59, offsetY + 70 + 20, 0);
                    drawImage(52, offsetX, offsetY + 240, 0);
                    break;
                case 2: {
                    g.setClip(0, 0, 320, 240);
                    drawImage(16, offsetX, offsetY + 80, 0);
                    int h;
                    // For item 5 both arrows are drawn 30 pixels closer to the centre.
                    switch (index) {
                        case 5:
                            h = 30;
                            break;
                        default:
                            h = 0;
                            break;
                    }
                    drawImageFrame(19, 0, index2 * 13, 26, 13, 0, offsetX + 20 + h + index2, offsetY + 268, 0);
                    drawImageFrame(19, 0, index2 * 13, 26, 13, 2, offsetX + 190 - h + (1 - index2), offsetY + 268, 0);
                    // Labels are stacked 32 pixels apart in image 20, so index << 5 selects the
                    // row, e.g. item 3 reads from y 96.
                    drawImageFrame2(20, 0, index << 5, 122, 32, 0, offsetX + 59, offsetY + 260, 0);
                    break;
                }
                case 3:
                    // currentLevel follows itemIndex in level selection and lvl otherwise; the
                    // loop and keyPressed apply the same rule.
                    if (inLevelSelection) {
                        currentLevel = itemIndex;
                    } else {
                        currentLevel = lvl;
                    }
                    g.setColor(0);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawImage(2, offsetX, offsetY + 80, 0);
                    drawImage(10, offsetX + 5, offsetY + 80 - 5, 0);
                    // drawNumber right-aligns on x, so values below 10 get a separate 0 drawn 15
                    // pixels to the left, e.g. mn = 3 draws 0 at offsetX + 35 and 3 at offsetX +
                    // 50.
                    if (mn < 10)
                        drawNumber(13, offsetX + 35, offsetY - 5 + 80 + 16, 0, false);
                    drawNumber(13, offsetX + 50, offsetY - 5 + 80 + 16, mn, false);
                    drawImage(14, offsetX + 70, offsetY - 5 + 80 + 20, 0);
                    if (sn < 10)
                        drawNumber(13, offsetX + 80, offsetY - 5 + 80 + 16, 0, false);
                    drawNumber(13, offsetX + 95, offsetY - 5 + 80 + 16, sn, false);
                    drawImageFrame(11, 0, 0, 50, 25, 0, offsetX + 120, offsetY - 5 + 80 + 13, 0);
                    drawImageFrame(11, 50, 0, 24, 25, 0, offsetX + 197, offsetY - 5 + 80 + 13, 0);
                    // A two-digit level number is drawn 7 pixels further right.
                    if (currentLevel + 1 < 10)
                        drawNumber(13, offsetX + 178, offsetY - 5 + 80 + 15, currentLevel + 1, false);
                    else
                        drawNumber(13, offsetX + 185, offsetY - 5 + 80 + 15, currentLevel + 1, false);
                    // Backdrop frame and board origin follow the grid shape in rows x columns:
                    // level 0 is 2x3, 1 is 3x2, 2 and 7 are 2x4, 3 to 6 are 3x3, 8 is 2x5, 9 to 12
                    // are 4x4, 13 to 16 are 5x5 and 17 to 19 are 2x6.
                    switch (currentLevel) {
                        case 0:
                            mapFrame = 0;
                            bx = 64;
                            by = 160;
                            break;
                        case 1:
                            mapFrame = 1;
                            bx = 80;
                            by = 144;
                            break;
                        case 2:
                        case 7:
                            mapFrame = 3;
                            bx = 47;
                            by = 160;
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            bx = 64;
                            by = 144;
                            mapFrame = 2;
                            break;
                        case 8:
                            mapFrame = 4;
                            bx = 31;
                            by = 160;
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            mapFrame = 6;
                            bx = 48;
                            by = 128;
                            break;
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            mapFrame = 5;
                            bx = 31;
                            by = 121;
                            break;
                        case 17:
                        case 18:
                        case 19:
                            mapFrame = 7;
                            bx = 15;
                            by = 161;
                            break;
                    }
                    sprites[0].paintFrame(g, mapFrame, offsetX + bx, offsetY + by, 0, 0);
                    // A cell at row i, column j sits at the board origin + 8 + 33 per step, e.g.
                    // in level 0 (origin 64, 160) row 1, column 2 lands at x = 40 + 64 + 8 + 66 =
                    // 178, y = -80 + 160 + 8 + 33 = 121. Same order and rotations as the tutorial,
                    // with layer-0 code 9 drawn from image 48 after the layer-0 codes 1-4.
                    for (int i = 0; i < dg.cells.length; i++)
                        for (int j = 0; j < dg.cells[i].length; j++) {
                            if (dg.cells[i][j][1] == 1) {
                                drawImageFrame2(4, 0, 0, 30, 30, 4, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][1] == 2) {
                                drawImageFrame2(4, 0, 0, 30, 30, 6, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][1] == 3) {
                                drawImageFrame2(4, 0, 0, 30, 30, 0, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][1] == 4) {
                                drawImageFrame2(4, 0, 0, 30, 30, 3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][0] == 1) {
                                drawImageFrame2(5, 0, 0, 30, 30, 4, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][0] == 2) {
                                drawImageFrame2(5, 0, 0, 30, 30, 6, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][0] == 3) {
                                drawImageFrame2(5, 0, 0, 30, 30, 0, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][0] == 4) {
                                drawImageFrame2(5, 0, 0, 30, 30, 3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][0] == 9) {
                                drawImageFrame(48, 0, 0, 30, 30, 3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][1] == 5) {
                                drawImageFrame2(6, 0, 0, 30, 30, 4, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][1] == 6) {
                                drawImageFrame2(6, 0, 0, 30, 30, 6, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][1] == 7) {
                                drawImageFrame2(6, 0, 0, 30, 30, 0, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][1] == 8) {
                                drawImageFrame2(6, 0, 0, 30, 30, 3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][0] == 5) {
                                drawImageFrame2(7, 0, 0, 30, 30, 4, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][0] == 6) {
                                drawImageFrame2(7, 0, 0, 30, 30, 6, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][0] == 7) {
                                drawImageFrame2(7, 0, 0, 30, 30, 0, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][0] == 8) {
                                drawImageFrame2(7, 0, 0, 30, 30, 3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                            }
                            if (dg.cells[i][j][2] == 0)
                                drawImage2(3, offsetX + bx + 8 + j * 33, offsetY + by + 8 + i * 33, 0);
                        }
                    drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                    drawImage(18, offsetX, offsetY + 320 - 27, 0);
                    drawImageFrame(34, 0, 0, 34, 17, 0, offsetX + 15, offsetY + 298, 0);
                    // The right soft-key label changes once the level is won, since that key then
                    // opens the results instead of the pause menu.
                    if (levelComplete)
                        drawImageFrame(34, 0, 17, 34, 17, 0, offsetX + 190, offsetY + 297, 0);
                    else
                        drawImageFrame(34, 0, 51, 34, 17, 0, offsetX + 190, offsetY + 299, 0);
                    // Cannon sequences 0, 1 and 2 sit 78, 10 and 45 pixels right of the board
                    // origin.
                    drawSprite(2, offsetX + bx + 78, offsetY + by + 116, 0);
                    drawSprite(2, offsetX + bx + 10, offsetY + by + 116, 1);
                    drawSprite(2, offsetX + bx + 45, offsetY + by + 116, 2);
                    // Result banners wait for cool to reach 0; in level selection an extra banner
                    // from row 0 of image 37 is drawn above.
                    if (levelOver && cool == 0) {
                        if (inLevelSelection) {
                            drawImageFrame(37, 0, 0, 104, 52, 0, offsetX + 16 + 25, offsetY + 82 + 80, 0);
                            drawImageFrame(37, 0, 52, 104, 52, 0, offsetX + 68 + 25, offsetY + 134 + 80, 0);
                        } else {
                            drawImageFrame(37, 0, 52, 104, 52, 0, offsetX + 68, offsetY + 94 + 80, 0);
                        }
                    }
                    if (levelComplete && cool == 0) {
                        if (inLevelSelection) {
                            drawImageFrame(37, 0, 0, 104, 52, 0, offsetX + 16 + 25, offsetY + 82 + 80, 0);
                            drawImageFrame(37, 0, 104, 104, 52, 0, offsetX + 68 + 25, offsetY + 134 + 80, 0);
                        } else {
                            drawImageFrame(37, 0, 104, 104, 52, 0, offsetX + 68, offsetY + 94 + 80, 0);
                        }
                    }
                    break;
                case 4:
                    g.setColor(0);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawImage(24, offsetX, offsetY + 80, 0);
                    if (heartBeat2 % 2 == 0)
                        drawImage(25, offsetX, offsetY + 80, 0);
                    drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                    drawImageFrame(34, 0, 51, 34, 17, 0, offsetX + 190, offsetY + 299, 0);
                    // Passing a string's own width as the wrap width keeps it on one line, as no
                    // prefix is wider than the whole string.
                    drawWrappedString(g, "黄金海盗-暴力推箱", (320 - 8 * fontWidth) / 2, offsetY + 140, font.stringWidth("黄金海盗暴力推箱"), 1);
                    drawWrappedString(g, "V 1.0", (320 - font.stringWidth("V 1.0")) / 2, offsetY + 140 + fontHeight, font.stringWidth("V 1.0"), 1);
                    drawWrappedString(g, "开发商:星辰工作室", (320 - font.stringWidth("开发商:星辰工作室")) / 2, offsetY + 140 + 2 * fontHeight, font.stringWidth("开发商:星辰工作室"), 1);
                    drawWrappedString(g, "发行商:远航互动", (320 - font.stringWidth("发行商:远航互动")) / 2, offsetY + 140 + 3 * fontHeight, font.stringWidth("开发商:星辰工作室"), 1);
                    drawWrappedString(g, "客服电话:000-00000000", (320 - font.stringWidth("客服电话:000-00000000")) / 2, offsetY + 140 + 4 * fontHeight, font.stringWidth("客服电话:000-00000000"), 1);
                    break;
                case 5:
                    g.setColor(0);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawImage(24, offsetX, offsetY + 80, 0);
                    if (heartBeat2 % 2 == 0)
                        drawImage(25, offsetX, offsetY + 80, 0);
                    drawImage2(32, offsetX, offsetY + 63, 0);
                    // Help pages: the plain arrow near the bottom shows on pages 0 and 1, the
                    // 180-degree turned one near the top on pages 1 and 2, both bobbing with
                    // heartBeat2.
                    switch (helpIndex) {
                        case 0:
                            drawWrappedString(g, "玩家通过2,4,6,8,键控制方向，进入箱子内部方可推动箱子，当小木箱进入大木箱时，监狱门开启，游戏胜利。", offsetX + 46, offsetY + 63 + 66, 140, 1);
                            drawImage(33, offsetX + 112, offsetY + 63 + 225 + heartBeat2 % 2, 0);
                            break;
                        case 1:
                            drawWrappedString(g, "当大炮击中木箱或控制单位时或每关倒计时结束时，游戏失败。", offsetX + 46, offsetY + 63 + 66, 140, 1);
                            drawImageFrame(33, 0, 0, 16, 9, 3, offsetX + 112, offsetY + 63 + 37 + heartBeat2 % 2, 0);
                            drawImage(33, offsetX + 112, offsetY + 63 + 225 + heartBeat2 % 2, 0);
                            break;
                        case 2:
                            drawImageFrame(33, 0, 0, 16, 9, 3, offsetX + 112, offsetY + 63 + 37 + heartBeat2 % 2, 0);
                            drawWrappedString(g, "另外还有挑战模式，挑战模式针对每一层进行挑战！", offsetX + 46, offsetY + 63 + 66, 140, 1);
                            break;
                    }
                    drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                    drawImageFrame(34, 0, 51, 34, 17, 0, offsetX + 190, offsetY + 299, 0);
                    break;
                case 6:
                    g.setColor(0);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawImage(24, offsetX, offsetY + 80, 0);
                    if (heartBeat2 % 2 == 0)
                        drawImage(25, offsetX, offsetY + 80, 0);
                    drawImage2(32, offsetX, offsetY + 63, 0);
                    drawImage(41, offsetX + 64, offsetY + 63 + 90, 0);
                    // The sound state picks the left or right half of image 42; the arrows on
                    // either side bob in opposite phase.
                    if (soundEnabled) {
                        drawImageFrame(42, 0, 0, 26, 27, 0, offsetX + 106, offsetY + 63 + 155, 0);
                    } else {
                        drawImageFrame(42, 26, 0, 26, 27, 0, offsetX + 105, offsetY + 63 + 155, 0);
                    }
                    drawImageFrame(33, 0, 0, 16, 9, 5, offsetX + 105 - 20 + heartBeat2 % 2, offsetY + 63 + 160, 0);
                    drawImageFrame(33, 0, 0, 16, 9, 4, offsetX + 105 + 35 + (1 - heartBeat2 % 2), offsetY + 63 + 160, 0);
                    drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                    drawImageFrame(34, 0, 51, 34, 17, 0, offsetX + 190, offsetY + 299, 0);
                    break;
                // Exit screen; keyPressed ends the game through saveGame on either soft key.
                case 7:
                    g.setColor(0);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawImage(51, offsetX + 71, (offsetY + 320 - 89) >> 1, 0);
                    g.setColor(0xffffff);
                    g.drawString("进入", offsetX, offsetY + 320 - fontHeight, 0);
                    g.drawString("退出", offsetX + 240 - 2 * fontWidth, offsetY + 320 - fontHeight, 0);
                    break;
                case 8:
                    g.setColor(0, 0, 0);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(255, 255, 255);
                    // Each dialog draws its revealed text and then its picture over it; the text
                    // starts low and scrolls up once the bottom y returned by drawWrappedString
                    // passes that dialog's limit.
                    switch (dialogIndex) {
                        case 0:
                            g.setColor(255, 255, 255);
                            int height1 = drawWrappedString(g, dialogText.toString(), offsetX + 35, offsetY + 220 - dialogScroll, 160, 1);
                            // drawWrappedString returns the y below the last line, so this tests
                            // the text's bottom edge, e.g. text starting at y 140 with 14-pixel
                            // lines passes 200 on its fifth line and then scrolls 2 pixels per
                            // paint.
                            if (height1 > 200) {
                                dialogScroll += 2;
                            }
                            drawImage(27, offsetX + 35, offsetY + 45 + 35, 0);
                            break;
                        case 1:
                            g.setColor(255, 255, 255);
                            int height2 = drawWrappedString(g, dialogText.toString(), offsetX + 13, offsetY + 260 - dialogScroll, 215, 1);
                            if (height2 > 219) {
                                dialogScroll++;
                            }
                            drawImage(29, offsetX, offsetY + 80, 0);
                            // Extra picture shown only on blink phase 1.
                            if (heartBeat2 == 1)
                                drawImage(45, offsetX + 110, offsetY + 60 + 63, 0);
                            drawImage2(44, offsetX, offsetY + 320 - 74, 0);
                            break;
                        case 2:
                            g.setColor(255, 255, 255);
                            int height3 = drawWrappedString(g, dialogText.toString(), offsetX + 13, offsetY + 260 - dialogScroll, 220, 1);
                            if (height3 > 300) {
                                dialogScroll++;
                            }
                            drawImage(30, offsetX, offsetY + 80, 0);
                            drawImage2(44, offsetX, offsetY + 320 - 74, 0);
                            break;
                        case 3:
                            g.setColor(255, 255, 255);
                            int height4 = drawWrappedString(g, dialogText.toString(), offsetX + 13, offsetY + 260 - dialogScroll, 220, 1);
                            if (height4 > 300) {
                                dialogScroll++;
                            }
                            drawImage(31, offsetX, offsetY + 80, 0);
                            drawImage2(44, offsetX, offsetY + 320 - 74, 0);
                            break;
                        case 4:
                            drawImage(38, offsetX, offsetY + 80, 0);
                            g.setColor(0, 0, 0);
                            int height5 = drawWrappedString(g, dialogText.toString(), offsetX + 40, offsetY + 270 - dialogScroll, 110, 1);
                            if (height5 > 300) {
                                dialogScroll++;
                            }
                            break;
                    }
                    drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                    drawImageFrame(34, 0, 17, 34, 17, 0, offsetX + 190, offsetY + 297, 0);
                    break;
                // Boat screen: sprite 1 sequence 1 is drawn behind the boat and sequence 0 in
                // front, with the boat bobbing 0 to 2 pixels.
                case 9:
                    drawImage(24, offsetX, offsetY + 80, 0);
                    if (heartBeat2 % 2 == 0)
                        drawImage(25, offsetX, offsetY + 80, 0);
                    // Advanced inside paint, so the phase steps on every paint that sees time2 at
                    // a multiple of 8.
                    if (time2 % 8 == 0)
                        heartBeat = (++heartBeat + 3) % 3;
                    drawSprite(1, offsetX + 125, offsetY + 297, 1);
                    drawImage(26, offsetX + boatX, offsetY + 242 - heartBeat, 0);
                    drawSprite(1, offsetX + 125, offsetY + 297, 0);
                    break;
                // Results: the door image rises by len2 and is hidden once dismissed, while the
                // panels with time, score and level number slide down by len3 from 285 pixels
                // above.
                case 10:
                    drawImage(22, offsetX + 32, offsetY + 82, 0);
                    if (!levelOver)
                        drawImage(23, offsetX + 30, offsetY + 82 - len2, 0);
                    drawImage2(21, offsetX, offsetY + 80, 0);
                    drawImage(40, offsetX + 40, offsetY - 285 + 80 + len3, 0);
                    drawImage(40, offsetX + 188, offsetY - 285 + 80 + len3, 0);
                    drawImage(39, offsetX + 30, offsetY - 250 + 60 + len3, 0);
                    if (elapsedMinutes < 10)
                        drawNumber(13, offsetX + 35 + 45, offsetY + 45 + 16 - 250 + len3 + 100, 0, false);
                    drawNumber(13, offsetX + 50 + 45, offsetY + 45 + 16 - 250 + len3 + 100, elapsedMinutes, false);
                    drawImage(14, offsetX + 70 + 45, offsetY + 45 + 20 - 250 + len3 + 100, 0);
                    if (elapsedSeconds < 10)
                        drawNumber(13, offsetX + 80 + 45, offsetY + 45 + 16 - 250 + len3 + 100, 0, false);
                    drawNumber(13, offsetX + 95 + 45, offsetY + 45 + 16 - 250 + len3 + 100, elapsedSeconds, false);
                    drawNumber(13, offsetX + 140, offsetY + 40 + 187 - 250 + len3, levelWin, false);
                    drawImageFrame(11, 0, 0, 50, 25, 0, offsetX + 70, offsetY + 50 + 40 - 250 + len3, 0);
                    drawImageFrame(11, 50, 0, 24, 25, 0, offsetX + 147, offsetY + 50 + 40 - 250 + len3, 0);
                    if (currentLevel + 1 < 10)
                        drawNumber(13, offsetX + 128, offsetY + 42 - 250 + 50 + len3, currentLevel + 1, false);
                    else
                        drawNumber(13, offsetX + 133, offsetY + 42 - 250 + 50 + len3, currentLevel + 1, false);
                    // Soft-key labels appear once the door is fully open and disappear on
                    // dismissal.
                    if (len2 == 283 && !levelOver) {
                        drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                        if (!inLevelSelection)
                            drawImageFrame(34, 0, 17, 34, 17, 0, offsetX + 190, offsetY + 297, 0);
                        else
                            drawImageFrame(34, 0, 51, 34, 17, 0, offsetX + 190, offsetY + 299, 0);
                    }
                    break;
                // Level selection: best time and number of level itemIndex between the up and down
                // arrows.
                case 11:
                    g.setColor(0);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawImage(24, offsetX, offsetY + 80, 0);
                    if (heartBeat2 % 2 == 0)
                        drawImage(25, offsetX, offsetY + 80, 0);
                    drawImage(33, offsetX + 112, offsetY + 305 - 63 + heartBeat2 % 2, 0);
                    drawImageFrame(33, 0, 0, 16, 9, 3, offsetX + 112, offsetY + 295 - 153 + (1 - heartBeat2 % 2), 0);
                    drawImage(10, offsetX + 5, offsetY + 80 + 91, 0);
                    // Same leading-zero layout as the HUD countdown, applied to the stored best
                    // time.
                    if (stats[itemIndex].bestMinutes < 10)
                        drawNumber(13, offsetX + 35, offsetY + 106 + 80, 0, false);
                    drawNumber(13, offsetX + 50, 16 + offsetY + 90 + 80, stats[itemIndex].bestMinutes, false);
                    drawImage(14, offsetX + 70, offsetY + 90 + 80 + 20, 0);
                    if (stats[itemIndex].bestSeconds < 10)
                        drawNumber(13, offsetX + 80, offsetY + 90 + 80 + 16, 0, false);
                    drawNumber(13, offsetX + 95, offsetY + 90 + 80 + 16, stats[itemIndex].bestSeconds, false);
                    drawImageFrame(11, 0, 0, 50, 25, 0, offsetX + 120, offsetY + 80 + 103, 0);
                    drawImageFrame(11, 50, 0, 24, 25, 0, offsetX + 197, offsetY + 80 + 103, 0);
                    if (itemIndex + 1 > 9)
                        drawNumber(13, offsetX + 184, offsetY + 80 + 15 + 90, itemIndex + 1, false);
                    else
                        drawNumber(13, offsetX + 180, offsetY + 80 + 15 + 90, itemIndex + 1, false);
                    drawImage(18, offsetX, offsetY + 320 - 27, 0);
                    drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                    drawImageFrame(34, 0, 51, 34, 17, 0, offsetX + 190, offsetY + 299, 0);
                    drawImageFrame(34, 0, 34, 34, 17, 0, offsetX + 15, offsetY + 299, 0);
                    break;
                case 12:
                    drawEnding();
                    break;
                case 13:
                    drawTutorial();
                    break;
                case 14:
                    g.setColor(0);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    drawImage(24, offsetX, offsetY + 80, 0);
                    if (heartBeat2 % 2 == 0)
                        drawImage(25, offsetX, offsetY + 80, 0);
                    drawImage2(32, offsetX, offsetY + 63, 0);
                    drawWrappedString(g, "挑战模式是针对每一层使用的最少游戏时间进行挑战,只有通过的关卡才可以进行重新挑战(第一关除外)!", offsetX + 46, offsetY + 66 + 63, 140, 1);
                    drawImage(18, offsetX + 240 - 65, offsetY + 320 - 27, 0);
                    drawImageFrame(34, 0, 17, 34, 17, 0, offsetX + 190, offsetY + 297, 0);
                    break;
                case 15:
                    drawPauseMenu();
                    break;
                case 16:
                    sc.paint(g);
                    break;
                // Shown when the main-menu gate for items 0 to 2 fails.
                case 17:
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    g.setColor(0xffffff);
                    SmsCanvas.drawWrappedText(g, "请使用手机运行此游戏", (320 - fontWidth * 10) >> 1, (240 - fontHeight) >> 1, fontWidth * 10, 1);
                    break;
                case 18:
                    drawPaused();
                    break;
            }
            // Except on screen 16, the 40-pixel bands at both sides are painted black so only the
            // 240-pixel layout column shows.
            if (screen != 16) {
                g.setColor(0);
                g.fillRect(0, 0, 40, 240);
                g.fillRect(280, 0, 40, 240);
                g.setColor(0xffffff);
                g.fillRect(0, 240, 320, 80);
            }
        }
    }

    public final boolean runGameLoop() {
        // Runs frames until runLoop is cleared or quit is set, polling the clock without sleeping;
        // a frame runs once at least frameInterval ms have passed since the previous one. Each
        // frame updates the current screen's state, then repaint plus serviceRepaints draw it
        // before the next poll.
        long lastTime = 0L;
        runLoop = true;
        while (runLoop && !quit) {
            if (quit) {
                return true;
            }
            long now = System.currentTimeMillis();
            if (now >= frameInterval + lastTime) {
                lastTime = now;
                // Wraps at 9999 so the counter stays small.
                frameCount = frameCount < 9999 ? frameCount + 1 : 0;
                // A screen change in progress skips both the update and the repaint for this
                // frame.
                if (!screenChanging) {
                    switch (screen) {
                        case 0:
                            // The splash lasts 31 frames, at least 3.1 s at 100 ms per frame.
                            if (++hd > 30) {
                                // More than five presses of key 1 during the splash clear both
                                // device flags and set unlocked, so the menu gate passes.
                                if (HAPPY > 5) {
                                    isWtkEmulator = false;
                                    memoryLimited = false;
                                    unlocked = true;
                                }
                                setScreen(1, false);
                                frameInterval = 60;
                                hd = 0;
                            }
                            break;
                        case 2:
                            // Main-menu arrows switch frame every 3 frames.
                            time2++;
                            if (time2 % 3 == 0)
                                index2 = (++index2 + 2) % 2;
                            hd++;
                            if (hd > 20)
                                hd = 20;
                            break;
                        case 3:
                            if (inLevelSelection)
                                currentLevel = itemIndex;
                            else
                                currentLevel = lvl;
                            // Only while the level is running: animate, check cannon hits, run the
                            // clock and test for a win.
                            if (!levelOver && !levelComplete) {
                                updateSprite(0, 0);
                                updateSprite(2, 0);
                                updateSprite(2, 1);
                                updateSprite(2, 2);
                                // A finished shot is stopped and rewound to frame 0 so the
                                // schedule below can fire it again.
                                if (isSpriteDone(2, 0)) {
                                    sprites[2].setPlaying(false, 0);
                                    if (!levelOver)
                                        sprites[2].setFrame(0, 0);
                                }
                                if (isSpriteDone(2, 1)) {
                                    sprites[2].setPlaying(false, 1);
                                    if (!levelOver)
                                        sprites[2].setFrame(0, 1);
                                }
                                if (isSpriteDone(2, 2)) {
                                    sprites[2].setPlaying(false, 2);
                                    if (!levelOver)
                                        sprites[2].setFrame(0, 2);
                                }
                                // a shot near the end of its animation hits whatever stands in the line of fire
                                switch (currentLevel) {
                                    // Only levels 3 to 5 fire; each sequence aims at a fixed cell
                                    // of row 1 (column 2 for sequence 0, column 0 for sequence 1,
                                    // column 1 for sequence 2), and during a shot's last 14 frames
                                    // anything in any layer there loses the level.
                                    case 3:
                                        if (sprites[2].getFrame(0) >= sprites[2].getFrameCount(0) - 14 && sprites[2].getFrame(0) <= sprites[2].getFrameCount(0) - 1
                                                && (dg.cells[1][2][0] != -1 || dg.cells[1][2][1] != -1 || dg.cells[1][2][2] != -1)) {
                                            levelOver = true;
                                        }
                                        break;
                                    case 4:
                                        if (sprites[2].getFrame(0) >= sprites[2].getFrameCount(0) - 14 && sprites[2].getFrame(0) <= sprites[2].getFrameCount(0) - 1
                                                && (dg.cells[1][2][0] != -1 || dg.cells[1][2][1] != -1 || dg.cells[1][2][2] != -1)) {
                                            levelOver = true;
                                        }
                                        if (sprites[2].getFrame(1) >= sprites[2].getFrameCount(1) - 14 && sprites[2].getFrame(1) <= sprites[2].getFrameCount(1) - 1
                                                && (dg.cells[1][0][0] != -1 || dg.cells[1][0][1] != -1 || dg.cells[1][0][2] != -1)) {
                                            levelOver = true;
                                        }
                                        break;
                                    case 5:
                                        if (sprites[2].getFrame(1) >= sprites[2].getFrameCount(1) - 14 && sprites[2].getFrame(1) <= sprites[2].getFrameCount(0) - 1
                                                && (dg.cells[1][0][0] != -1 || dg.cells[1][0][1] != -1 || dg.cells[1][0][2] != -1)) {
                                            levelOver = true;
                                        }
                                        if (sprites[2].getFrame(2) >= sprites[2].getFrameCount(2) - 14 && sprites[2].getFrame(2) <= sprites[2].getFrameCount(2) - 1
                                                && (dg.cells[1][1][0] != -1 || dg.cells[1][1][1] != -1 || dg.cells[1][1][2] != -1)) {
                                            levelOver = true;
                                        }
                                        break;
                                }
                                // Shot schedule: sequence 1 fires at tick 20, sequences 0 and 2 at
                                // tick 40, then tick restarts, so the two groups alternate every
                                // 20 frames; starting from -10 the first sequence-1 shot comes
                                // after 30 frames and the first 0/2 shot after 50.
                                tick++;
                                if (tick == 40) {
                                    sprites[2].setPlaying(true, 0);
                                    sprites[2].setPlaying(true, 2);
                                    tick = 0;
                                }
                                if (tick == 20) {
                                    sprites[2].setPlaying(true, 1);
                                }
                                // Twelve frames count as one countdown second, e.g. 1:40 becomes
                                // 1:39 after 12 frames and 1:00 becomes 0:59, with the elapsed
                                // time counting up in step.
                                time2++;
                                if (time2 == 12) {
                                    sn--;
                                    if (sn < 0) {
                                        sn = 59;
                                        mn--;
                                    }
                                    time2 = 0;
                                    elapsedSeconds++;
                                    if (elapsedSeconds > 59) {
                                        elapsedMinutes++;
                                        elapsedSeconds = 0;
                                    }
                                }
                                // Running out of time loses the level.
                                if (mn == 0 && sn == 0) {
                                    levelOver = true;
                                }
                                // The win test looks at the player's cell only: codes 1 to 4 in
                                // both layers, e.g. layer 0 = 3 and layer 1 = 1 after solving
                                // level 0.
                                if (dg.cells[py][px][0] > 0 && dg.cells[py][px][0] < 5 && dg.cells[py][px][1] > 0 && dg.cells[py][px][1] < 5) {
                                    levelComplete = true;
                                }
                            } else {
                                // The level has ended: count down the banner delay and, if won,
                                // record the result.
                                if (cool > 0)
                                    cool--;
                                if (levelComplete) {
                                    // Score is the remaining seconds times 100, e.g. 1:15 left
                                    // gives 7500.
                                    levelWin = mn * 60 * 100 + sn * 100;
                                    // Story mode keeps the highest score, which also marks the
                                    // level as passed for level selection.
                                    if (!inLevelSelection && levelWin > stats[currentLevel].bestScore) {
                                        stats[currentLevel].bestScore = levelWin;
                                    }
                                    // In level selection, a run on a level with a stored score
                                    // that took longer than the best time counts as lost, e.g. 95
                                    // s against a best of 80 s; otherwise, and always in story
                                    // mode, the elapsed time is stored as the best time. This runs
                                    // on every frame while levelComplete is set.
                                    if (inLevelSelection && stats[currentLevel].bestScore != 0 && elapsedMinutes * 60 + elapsedSeconds > stats[currentLevel].bestMinutes * 60 + stats[currentLevel].bestSeconds) {
                                        levelOver = true;
                                        levelComplete = false;
                                    } else {
                                        stats[currentLevel].bestMinutes = elapsedMinutes;
                                        stats[currentLevel].bestSeconds = elapsedSeconds;
                                    }
                                }
                            }
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 15:
                            updateBlink();
                            break;
                        case 8:
                            // time2 advances twice per frame while a dialog is showing, here and
                            // below.
                            time2++;
                            if (time2 % 5 == 0)
                                heartBeat2 = (++heartBeat2 + 2) % 2;
                            // dialogIndex 5 has no entry in dialogs, so nothing is read once the
                            // story is over.
                            if (dialogIndex != 5) {
                                time2++;
                                char[] chars = dialogs[dialogIndex].toCharArray();
                                // reveal the dialog one more character per frame
                                if (dialogChars < dialogs[dialogIndex].length()) {
                                    dialogChars++;
                                    dialogText.delete(0, dialogText.length());
                                    dialogText.append(chars, 0, dialogChars);
                                }
                                // Wrapped back to 1 to keep the counter small.
                                if (time2 > 1000)
                                    time2 = 1;
                            }
                            break;
                        case 9:
                            updateSprite(1, 0);
                            updateSprite(1, 1);
                            time2++;
                            if (time2 % 11 == 0)
                                heartBeat2 = (++heartBeat2 + 2) % 2;
                            // boatX starts at 0 and moves by 3, so each multiple of 3 in the
                            // switch below is hit exactly once.
                            boatX += 3;
                            // spread image loading over the boat animation
                            switch (boatX) {
                                // Music stops as the boat sets out; the level or tutorial then
                                // starts track 1.
                                case 3: if (soundEnabled) player.close(); break;
                                case 12: if (images[4] == null) images[4] = loadImage(4); break;
                                case 15: if (images[5] == null) images[5] = loadImage(5); break;
                                case 18: if (images[6] == null) images[6] = loadImage(6); break;
                                case 21: if (images[7] == null) images[7] = loadImage(7); break;
                                case 24: try { if (images[2] == null) images[2] = Image.createImage(imgNames[2]); } catch (IOException ex) { ex.printStackTrace(); } break;
                                case 27: if (images[3] == null) images[3] = loadImage(3); break;
                                case 30: try { if (images[13] == null) images[13] = Image.createImage(imgNames[13]); } catch (IOException ex) { ex.printStackTrace(); } break;
                                case 33: try { if (images[10] == null) images[10] = Image.createImage(imgNames[10]); } catch (IOException ex) { ex.printStackTrace(); } break;
                                case 36: try { if (images[11] == null) images[11] = Image.createImage(imgNames[11]); } catch (IOException ex) { ex.printStackTrace(); } break;
                                case 39: try { if (images[14] == null) images[14] = Image.createImage(imgNames[14]); } catch (IOException ex) { ex.printStackTrace(); } break;
                                case 42: if (images[37] == null) images[37] = loadImage(37); break;
                            }
                            // After 79 frames boatX passes 235: pick the level to play and leave
                            // the boat screen.
                            if (boatX > 235) {
                                boatX = 235;
                                // Level selection replays itemIndex and leaves lvl alone.
                                if (inLevelSelection) {
                                    loadLevel(itemIndex);
                                    currentLevel = itemIndex;
                                } else {
                                    if (levelComplete) {
                                        // A won level advances lvl; after the last story level,
                                        // 19, it reaches 20, which resets lvl to 0 and shows the
                                        // ending instead of loading a level.
                                        lvl = (++lvl + 21) % 21;
                                        if (lvl == 20) {
                                            lvl = 0;
                                            setScreen(12, false);
                                            levelOver = false;
                                            levelComplete = false;
                                            sprites[2].setPlaying(false, 0);
                                            sprites[2].setPlaying(false, 1);
                                            sprites[2].setPlaying(false, 2);
                                            sprites[2].setFrame(0, 0);
                                            sprites[2].setFrame(0, 1);
                                            sprites[2].setFrame(0, 2);
                                            tick = -10;
                                            time2 = 0;
                                            len2 = 0;
                                            elapsedSeconds = 0;
                                            elapsedMinutes = 0;
                                            endingPage = 0;
                                            break;
                                        }
                                    }
                                    loadLevel(lvl);
                                    currentLevel = lvl;
                                }
                                // After the story dialogs the tutorial, layout 20, runs with a
                                // 5:00 countdown and cannon sequence 1; finishing it flips
                                // challengeMode back and returns to this screen.
                                if (challengeMode) {
                                    loadLevel(20);
                                    setScreen(13, false);
                                    mn = 5;
                                    sn = 0;
                                    sprites[2].setVisible(true, 1);
                                    tutorialStep = 0;
                                    sprites[2].setPlaying(false, 1);
                                    sprites[2].setFrame(0, 1);
                                    tick = -10;
                                    time2 = 0;
                                    if (soundEnabled)
                                        playMusic(1, 0);
                                    break;
                                }
                                // Starting a level: hide all cannons, reset the end flags, then
                                // show the cannons this level uses and set its countdown.
                                setScreen(3, false);
                                sprites[2].setVisible(false, 2);
                                sprites[2].setVisible(false, 1);
                                sprites[2].setVisible(false, 0);
                                levelOver = false;
                                levelComplete = false;
                                // Countdown per level, e.g. level 1 starts at 1:40; levels 3, 4
                                // and 5 also make their cannon sequences visible.
                                switch (currentLevel) {
                                    case 0: mn = 0; sn = 50; break;
                                    case 1: mn = 1; sn = 40; break;
                                    case 2: mn = 2; sn = 30; break;
                                    case 3: mn = 3; sn = 0; sprites[2].setVisible(true, 0); break;
                                    case 4: mn = 3; sn = 50; sprites[2].setVisible(true, 1); sprites[2].setVisible(true, 0); sprites[2].setAction(1, 1); break;
                                    case 5: mn = 4; sn = 40; sprites[2].setVisible(true, 2); sprites[2].setVisible(true, 1); sprites[2].setAction(1, 1); break;
                                    case 6: mn = 5; sn = 0; break;
                                    case 7: mn = 6; sn = 0; break;
                                    case 8: mn = 7; sn = 0; break;
                                    case 9: mn = 8; sn = 0; break;
                                    case 10: mn = 8; sn = 0; break;
                                    case 11: mn = 8; sn = 0; break;
                                    case 12: mn = 9; sn = 0; break;
                                    case 13: mn = 10; sn = 0; break;
                                    case 14: mn = 11; sn = 0; break;
                                    case 15: mn = 12; sn = 0; break;
                                    case 16: mn = 13; sn = 0; break;
                                    case 17: mn = 14; sn = 0; break;
                                    case 18: mn = 15; sn = 0; break;
                                    case 19: mn = 16; sn = 0; break;
                                    case 20: mn = 8; sn = 0; sprites[2].setVisible(true, 1); break;
                                }
                                // All shots stopped and rewound; tick at -10 delays the first one.
                                sprites[2].setPlaying(false, 0);
                                sprites[2].setPlaying(false, 1);
                                sprites[2].setPlaying(false, 2);
                                sprites[2].setFrame(0, 0);
                                sprites[2].setFrame(0, 1);
                                sprites[2].setFrame(0, 2);
                                tick = -10;
                                time2 = 0;
                                len2 = 0;
                                elapsedSeconds = 0;
                                elapsedMinutes = 0;
                                // Banner delay for when this level ends.
                                cool = 2;
                                if (soundEnabled)
                                    playMusic(1, 0);
                            }
                            break;
                        case 10:
                            // The door opens 20 pixels per frame while the level is complete; past
                            // 283 it is clamped and the panels start dropping, also clamped at
                            // 283. Each takes 15 frames.
                            if (levelComplete) {
                                len2 += 20;
                            }
                            if (len2 > 283) {
                                len3 += 20;
                                len2 = 283;
                                if (len3 > 283)
                                    len3 = 283;
                            }
                            // After dismissal the panels rise 20 pixels per frame; from 283 it
                            // takes 25 frames to pass -200.
                            if (levelOver)
                                len3 -= 20;
                            // Level selection returns to its list; story mode goes to the boat
                            // with levelComplete set, so the next level is loaded there.
                            if (len3 < -200) {
                                if (inLevelSelection) {
                                    setScreen(11, false);
                                } else {
                                    setScreen(9, false);
                                    levelComplete = true;
                                    boatX = 0;
                                    len2 = 0;
                                }
                            }
                            break;
                        case 11:
                        case 14:
                            updateBlink();
                            break;
                        case 13:
                            // Tutorial frame: arrow animation, cannon sequence 1 fired every 40
                            // frames, and the scripted push below.
                            tick++;
                            if (tick % 3 == 0)
                                index2 = (++index2 + 2) % 2;
                            updateSprite(2, 1);
                            if (isSpriteDone(2, 1)) {
                                sprites[2].setPlaying(false, 1);
                                if (!levelOver) {
                                    sprites[2].setFrame(0, 1);
                                }
                            }
                            if (tick == 40) {
                                sprites[2].setPlaying(true, 1);
                                tick = 0;
                            }
                            // While the shot is in its last 14 frames and row 1, column 0 holds
                            // anything, the player is pushed down and the script advances a step.
                            if (sprites[2].getFrame(1) >= sprites[2].getFrameCount(1) - 14 && sprites[2].getFrame(1) <= sprites[2].getFrameCount(1) - 1
                                    && (dg.cells[1][0][0] != -1 || dg.cells[1][0][1] != -1 || dg.cells[1][0][2] != -1)) {
                                pushDown(px, py);
                                tutorialStep++;
                            }
                            break;
                    }
                    // serviceRepaints makes the paint finish before the next frame's update.
                    repaint();
                    serviceRepaints();
                }
            }
        }
        // true only when saveGame ended the loop.
        return quit;
    }

    private int mapKey(int keyCode) {
        // Turns a key code into an ACTION_ index, or -1 for keys with no role: game actions are
        // first rewritten to the matching number key (up 2, left 4, right 6, down 8, fire 5) so
        // arrow and number keys act alike, then -6 and -7 become the left and right soft keys.
        int i;
        try {
            // getGameAction throws IllegalArgumentException for codes that are not valid keys;
            // such keys simply get no game action.
            i = getGameAction(keyCode);
        } catch (Exception e) {
            i = -1;
        }
        switch (i) {
            case UP:
                keyCode = KEY_NUM2;
                break;
            case LEFT:
                keyCode = KEY_NUM4;
                break;
            case RIGHT:
                keyCode = KEY_NUM6;
                break;
            case DOWN:
                keyCode = KEY_NUM8;
                break;
            case FIRE:
                keyCode = KEY_NUM5;
                break;
        }
        switch (keyCode) {
            case -7:
                return ACTION_SOFT2;
            case -6:
                return ACTION_SOFT1;
            case KEY_NUM1:
                return ACTION_NUM1;
            case KEY_NUM2:
                return ACTION_UP;
            case KEY_NUM3:
                return ACTION_NUM3;
            case KEY_NUM4:
                return ACTION_LEFT;
            case KEY_NUM5:
                return ACTION_FIRE;
            case KEY_NUM6:
                return ACTION_RIGHT;
            case KEY_NUM8:
                return ACTION_DOWN;
            default:
                return -1;
        }
    }

    private static void setKeyState(int keyIndex, boolean keyPressFlag) {
        // Unmapped keys (-1) are ignored; keyDown is indexed by the ACTION_ value.
        if (keyIndex < 0)
            return;
        if (keyPressFlag) {
            keyState |= keyIndex;
        } else {
            keyState &= ~keyIndex;
        }
        keyDown[keyIndex] = keyPressFlag;
    }

    protected final void keyPressed(int keyCode) {
        // The key is recorded even during a screen change; only the handling below is skipped.
        setKeyState(mapKey(keyCode), true);
        int code = mapKey(keyCode);
        if (screenChanging)
            return;
        switch (screen) {
            case 0:
                // Presses of key 1 during the splash are counted into HAPPY.
                if (code == ACTION_NUM1)
                    HAPPY++;
                break;
            case 1:
                // Either soft key loads the save and opens the main menu, starting on item 1 when
                // there is progress past level 0; the left one turns music on, the right one
                // leaves it off.
                switch (code) {
                    case ACTION_SOFT1:
                        setScreen(2, false);
                        loadGame();
                        if (lvl > 0) {
                            index = 1;
                        }
                        soundEnabled = true;
                        playMusic(0, 0);
                        break;
                    case ACTION_SOFT2:
                        setScreen(2, false);
                        loadGame();
                        if (lvl > 0) {
                            index = 1;
                        }
                        soundEnabled = false;
                        break;
                }
                break;
            case 2:
                switch (code) {
                    case ACTION_SOFT2:
                        help = false;
                        break;
                    case ACTION_LEFT:
                    case ACTION_UP:
                        // Eight positions wrapping around, with position 6 skipped in both
                        // directions: up from 7 gives 5, down from 5 gives 7, down from 7 gives 0.
                        index = (--index + 8) % 8;
                        if (index == 6) {
                            index = 5;
                        }
                        break;
                    case ACTION_RIGHT:
                    case ACTION_DOWN:
                        index = (++index + 8) % 8;
                        if (index == 6) {
                            index = 7;
                        }
                        break;
                    case ACTION_FIRE:
                        // Item 0 starts over at level 0 with the story, 1 continues from lvl
                        // (story if lvl is 0, boat otherwise), 2 opens the challenge intro, 3 the
                        // sound setting, 4 help, 5 credits, and 7 saves and quits.
                        switch (index) {
                            case 0:
                                // Items 0 to 2 need all three device checks to pass; otherwise
                                // screen 17 is shown and the music is stopped.
                                if (!isWtkEmulator && !memoryLimited && unlocked) {
                                    setScreen(8, false);
                                    levelOver = false;
                                    levelComplete = false;
                                    lvl = 0;
                                    loadLevel(lvl);
                                    dialogIndex = 0;
                                    dialogChars = 0;
                                    dialogScroll = 0;
                                    return;
                                }
                                setScreen(17, false);
                                if (soundEnabled) {
                                    try {
                                        if (player != null) {
                                            player.stop();
                                        }
                                    } catch (MediaException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                return;
                            case 1:
                                if (!isWtkEmulator && !memoryLimited && unlocked) {
                                    if (lvl == 0) {
                                        setScreen(8, false);
                                        dialogIndex = 0;
                                        dialogChars = 0;
                                        dialogScroll = 0;
                                    } else {
                                        setScreen(9, false);
                                        boatX = 0;
                                    }
                                    levelOver = false;
                                    levelComplete = false;
                                    loadLevel(lvl);
                                    boatX = 0;
                                    return;
                                }
                                setScreen(17, false);
                                if (soundEnabled) {
                                    try {
                                        if (player != null) {
                                            player.stop();
                                        }
                                    } catch (MediaException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                return;
                            case 2:
                                if (!isWtkEmulator && !memoryLimited && unlocked) {
                                    setScreen(14, false);
                                    return;
                                }
                                setScreen(17, false);
                                if (soundEnabled) {
                                    try {
                                        if (player != null) {
                                            player.stop();
                                        }
                                    } catch (MediaException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                return;
                            case 3:
                                setScreen(6, false);
                                return;
                            case 4:
                                setScreen(5, false);
                                helpIndex = 0;
                                return;
                            case 5:
                                setScreen(4, false);
                                return;
                            case 6:
                                new SiteLauncher(this).start();
                                saveGame();
                                break;
                            case 7:
                                saveGame();
                                break;
                        }
                        break;
                }
                return;
            case 3:
                // In a level the direction keys push only while it is running; the left soft key
                // restarts it, the right one pauses it or, once won, opens the results.
                if (inLevelSelection)
                    currentLevel = itemIndex;
                else
                    currentLevel = lvl;
                switch (code) {
                    case ACTION_SOFT1:
                        levelOver = true;
                        loadLevel(currentLevel);
                        levelComplete = false;
                        // Only running shots are stopped and rewound; cannon visibility stays as
                        // the level start set it.
                        if (!sprites[2].paused[0]) {
                            sprites[2].setPlaying(false, 0);
                            sprites[2].setFrame(0, 0);
                        }
                        if (!sprites[2].paused[1]) {
                            sprites[2].setPlaying(false, 1);
                            sprites[2].setFrame(0, 1);
                        }
                        if (!sprites[2].paused[2]) {
                            sprites[2].setPlaying(false, 2);
                            sprites[2].setFrame(0, 2);
                        }
                        // The reset matches a level start from the boat screen, including the
                        // per-level countdown table.
                        tick = -10;
                        time2 = 0;
                        sn = 0;
                        mn = 0;
                        elapsedSeconds = 0;
                        elapsedMinutes = 0;
                        cool = 2;
                        switch (currentLevel) {
                            case 0: mn = 0; sn = 50; break;
                            case 1: mn = 1; sn = 40; break;
                            case 2: mn = 2; sn = 30; break;
                            case 3: mn = 3; sn = 0; sprites[2].setVisible(true, 0); break;
                            case 4: mn = 3; sn = 50; sprites[2].setVisible(true, 1); sprites[2].setVisible(true, 0); sprites[2].setAction(1, 1); break;
                            case 5: mn = 4; sn = 40; sprites[2].setVisible(true, 2); sprites[2].setVisible(true, 1); sprites[2].setAction(1, 1); break;
                            case 6: mn = 5; sn = 0; break;
                            case 7: mn = 6; sn = 0; break;
                            case 8: mn = 7; sn = 0; break;
                            case 9: mn = 8; sn = 0; break;
                            case 10: mn = 8; sn = 0; break;
                            case 11: mn = 8; sn = 0; break;
                            case 12: mn = 9; sn = 0; break;
                            case 13: mn = 10; sn = 0; break;
                            case 14: mn = 11; sn = 0; break;
                            case 15: mn = 12; sn = 0; break;
                            case 16: mn = 13; sn = 0; break;
                            case 17: mn = 14; sn = 0; break;
                            case 18: mn = 15; sn = 0; break;
                            case 19: mn = 16; sn = 0; break;
                        }
                        levelOver = false;
                        break;
                    case ACTION_SOFT2:
                        // A won level opens the results with len3 at 0, so the panels start
                        // hidden.
                        if (levelComplete) {
                            setScreen(10, false);
                            len3 = 0;
                            break;
                        }
                        // Music is stopped rather than closed, so resuming from the pause menu can
                        // start the same player again.
                        if (soundEnabled) {
                            try {
                                player.stop();
                            } catch (MediaException ex) {
                                ex.printStackTrace();
                            }
                        }
                        setScreen(15, false);
                        pauseMenuIndex = 0;
                        break;
                    case ACTION_LEFT:
                        if (!levelOver && !levelComplete)
                            pushLeft(px, py);
                        break;
                    case ACTION_RIGHT:
                        if (!levelOver && !levelComplete)
                            pushRight(px, py);
                        break;
                    case ACTION_UP:
                        if (!levelOver && !levelComplete)
                            pushUp(px, py);
                        break;
                    case ACTION_DOWN:
                        if (!levelOver && !levelComplete)
                            pushDown(px, py);
                        break;
                }
                return;
            case 4:
                switch (code) {
                    case ACTION_SOFT2:
                        setScreen(2, false);
                        break;
                }
                return;
            case 5:
                switch (code) {
                    case ACTION_SOFT2:
                        // Back returns to wherever help was opened from.
                        if (fromPauseMenu) {
                            setScreen(15, false);
                            fromPauseMenu = false;
                        } else {
                            setScreen(2, false);
                        }
                        break;
                    case ACTION_UP:
                        helpIndex--;
                        break;
                    case ACTION_DOWN:
                        helpIndex++;
                        break;
                }
                // The page is clamped to 0..2.
                if (helpIndex < 0) helpIndex = 0;
                if (helpIndex > 2) helpIndex = 2;
                return;
            case 6:
                switch (code) {
                    case ACTION_SOFT1:
                    case ACTION_SOFT2:
                        if (fromPauseMenu) {
                            setScreen(15, false);
                            fromPauseMenu = false;
                        } else {
                            setScreen(2, false);
                        }
                        break;
                    case ACTION_LEFT:
                    case ACTION_RIGHT:
                        // Turning sound on starts track 1 when reached from the pause menu, track
                        // 0 otherwise; turning it off closes the player.
                        if (!soundEnabled) {
                            if (fromPauseMenu)
                                playMusic(1, 0);
                            else
                                playMusic(0, 0);
                        } else {
                            player.close();
                        }
                        soundEnabled = !soundEnabled;
                        break;
                }
                return;
            case 7:
                switch (code) {
                    case ACTION_SOFT1:
                        // No break: the left soft key starts the launcher and then falls into
                        // saveGame like the right one.
                        new WapSiteLauncher(this).start();
                    case ACTION_SOFT2:
                        saveGame();
                        break;
                }
                return;
            case 8:
                // The right soft key first completes the current dialog, then moves on to the next
                // one.
                if (dialogIndex <= 5) {
                    switch (code) {
                        case ACTION_SOFT2:
                            if (dialogChars < dialogs[dialogIndex].length()) {
                                // Set one short of the length, so the next frame reveals the last
                                // character and fills dialogText.
                                dialogChars = dialogs[dialogIndex].length() - 1;
                                break;
                            }
                            dialogIndex++;
                            dialogScroll = 0;
                            dialogChars = 0;
                            // After the fifth dialog, sc.loadAndCheck(0) decides: false shows
                            // screen 16 and closes the music, true goes to the boat with
                            // challengeMode set, which opens the tutorial.
                            if (dialogIndex == 5) {
                                if (!sc.loadAndCheck(0)) {
                                    setScreen(16, false);
                                    if (soundEnabled) {
                                        player.close();
                                    }
                                } else {
                                    setScreen(9, false);
                                    challengeMode = true;
                                    boatX = 0;
                                }
                            }
                            break;
                    }
                }
                return;
            case 10:
                // Dismissal is accepted only once door and panels are fully out.
                if (len2 == 283 && len3 == 283) {
                    switch (code) {
                        case ACTION_SOFT2:
                            levelOver = true;
                            levelComplete = false;
                            if (soundEnabled && inLevelSelection) {
                                playMusic(0, 0);
                            }
                            break;
                    }
                }
                return;
            case 11:
                switch (code) {
                    case ACTION_SOFT1:
                    case ACTION_FIRE:
                        setScreen(9, false);
                        boatX = 0;
                        break;
                    case ACTION_SOFT2:
                        setScreen(2, false);
                        inLevelSelection = false;
                        break;
                    case ACTION_UP:
                        // itemIndex wraps over 0..maxLevel, e.g. with maxLevel 3 up from 0 gives
                        // 3.
                        itemIndex = (--itemIndex + maxLevel + 1) % (maxLevel + 1);
                        break;
                    case ACTION_DOWN:
                        itemIndex = (++itemIndex + maxLevel + 1) % (maxLevel + 1);
                        break;
                }
                return;
            case 12:
                switch (code) {
                    case ACTION_SOFT2:
                        // Page 1 is the last; stepping past it returns to the main menu on item 0
                        // with track 0.
                        endingPage++;
                        if (endingPage == 2) {
                            setScreen(2, false);
                            index = 0;
                            if (soundEnabled) {
                                playMusic(0, 0);
                            }
                        }
                        break;
                }
                return;
            case 13:
                // the tutorial level only accepts the scripted move for each step
                switch (code) {
                    case ACTION_SOFT2:
                        // Text steps 0, 1, 2 and 12 advance on this key; step 13, reached from 12,
                        // ends the tutorial.
                        switch (tutorialStep) {
                            case 0:
                            case 1:
                            case 2:
                            case 12:
                                tutorialStep++;
                                break;
                        }
                        if (tutorialStep == 13) {
                            setScreen(9, false);
                            boatX = 0;
                            // Flips challengeMode, which the story set before the tutorial, so the
                            // boat screen loads lvl next.
                            challengeMode = !challengeMode;
                        }
                        break;
                    case ACTION_LEFT:
                        // Each direction key moves only on its scripted steps: left at 4, 5 and
                        // 11, right at 8 and 9, up at 3 and 10, down at 6 and 7.
                        if (tutorialStep == 4 || tutorialStep == 5 || tutorialStep == 11) {
                            pushLeft(px, py);
                            tutorialStep++;
                        }
                        break;
                    case ACTION_RIGHT:
                        if (tutorialStep == 8 || tutorialStep == 9) {
                            pushRight(px, py);
                            tutorialStep++;
                        }
                        break;
                    case ACTION_UP:
                        if (tutorialStep == 3 || tutorialStep == 10) {
                            pushUp(px, py);
                            tutorialStep++;
                        }
                        break;
                    case ACTION_DOWN:
                        // During the last 14 frames of the shot, down pushes whenever row 1,
                        // column 0 is occupied, regardless of the step.
                        if (sprites[2].getFrame(1) >= sprites[2].getFrameCount(1) - 14 && sprites[2].getFrame(1) <= sprites[2].getFrameCount(1) - 1) {
                            if (!(dg.cells[1][0][0] == -1 && dg.cells[1][0][1] == -1 && dg.cells[1][0][2] == -1)) {
                                pushDown(px, py);
                                tutorialStep++;
                            }
                        } else if (tutorialStep == 6 || tutorialStep == 7) {
                            pushDown(px, py);
                            tutorialStep++;
                        }
                        break;
                }
                return;
            case 14:
                switch (code) {
                    case ACTION_SOFT2:
                        setScreen(11, false);
                        itemIndex = 0;
                        inLevelSelection = true;
                        // maxLevel becomes the highest level with a score; if none has one it
                        // keeps its previous value, 0 at first, so only level 0 is listed.
                        for (int i = 19; i >= 0; i--) {
                            if (stats[i].bestScore != 0) {
                                maxLevel = i;
                                break;
                            }
                        }
                        break;
                }
                return;
            case 15:
                if (inLevelSelection) {
                    currentLevel = itemIndex;
                } else {
                    currentLevel = lvl;
                }
                switch (code) {
                    case ACTION_SOFT1:
                    case ACTION_FIRE:
                        // Item 0 resumes and restarts the stopped music, 1 opens the sound
                        // setting, 2 help, and 3 leaves the level for level selection or the main
                        // menu with track 0.
                        switch (pauseMenuIndex) {
                            case 0:
                                setScreen(3, false);
                                if (soundEnabled) {
                                    try {
                                        player.start();
                                    } catch (MediaException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                break;
                            case 1:
                                setScreen(6, false);
                                fromPauseMenu = true;
                                break;
                            case 2:
                                setScreen(5, false);
                                helpIndex = 0;
                                fromPauseMenu = true;
                                break;
                            case 3:
                                levelOver = true;
                                if (inLevelSelection) {
                                    setScreen(11, false);
                                    if (soundEnabled) {
                                        playMusic(0, 0);
                                    }
                                } else {
                                    setScreen(2, false);
                                    if (lvl > 0) {
                                        index = 1;
                                    }
                                    if (soundEnabled) {
                                        playMusic(0, 0);
                                    }
                                }
                                levelOver = false;
                                break;
                        }
                        break;
                    case ACTION_SOFT2:
                        setScreen(3, false);
                        if (soundEnabled) {
                            try {
                                player.start();
                            } catch (MediaException ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    case ACTION_UP:
                        // Four items wrapping around, e.g. up from 0 gives 3.
                        pauseMenuIndex = (--pauseMenuIndex + 4) % 4;
                        break;
                    case ACTION_DOWN:
                        pauseMenuIndex = (++pauseMenuIndex + 4) % 4;
                        break;
                }
                return;
            case 16:
                sc.handleKey(code);
                return;
            case 18:
                switch (code) {
                    case ACTION_SOFT2:
                        // Returning from pause: screens 13 and 3 restart track 1, screens 9 and 7
                        // start nothing, any other screen starts track 0.
                        setScreen(previousScreen, false);
                        if (soundEnabled && previousScreen != 9 && previousScreen != 7) {
                            if (previousScreen == 13 || previousScreen == 3) {
                                playMusic(1, 0);
                                return;
                            }
                            playMusic(0, 0);
                        }
                        break;
                }
                break;
        }
    }

    protected final void keyRepeated(int keyCode) {
        // A repeat keeps the key marked as pressed; no action runs again.
        setKeyState(mapKey(keyCode), true);
    }

    protected final void keyReleased(int keyCode) {
        // Clears the pressed mark for the released key.
        setKeyState(mapKey(keyCode), false);
    }

    private static void saveRecord(byte[] data, String recordStoreName) {
        RecordStore rs = null;
        try {
            // Opens the store, creating it if needed; an empty store gets the data as its first
            // record, which a fresh store numbers 1, otherwise record 1 is overwritten.
            // Record-store errors are printed and the data is not saved.
            rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException e1) {
            System.out.println(e1);
            e1.printStackTrace();
        } catch (InvalidRecordIDException e1) {
            System.out.println(e1);
            e1.printStackTrace();
        } catch (RecordStoreFullException e1) {
            System.out.println(e1);
            e1.printStackTrace();
        } catch (RecordStoreNotFoundException e1) {
            System.out.println(e1);
            e1.printStackTrace();
        } catch (RecordStoreException e1) {
            System.out.println(e1);
            e1.printStackTrace();
        }
    }

    private static byte[] loadRecord(String recordStoreName) {
        RecordStore rs = null;
        try {
            // Returns null when no record stores exist at all.
            if (RecordStore.listRecordStores() == null) {
                System.out.println("the stores is null");
                return null;
            }
            // Opened without creating, so a missing store throws RecordStoreNotFoundException,
            // caught below, and the result is null.
            rs = RecordStore.openRecordStore(recordStoreName, false);
            // Only record 1 is read, the one saveRecord writes.
            byte[] tmpData = rs.getRecord(1);
            rs.closeRecordStore();
            return tmpData;
        } catch (RecordStoreException e1) {
            System.out.println(e1);
            e1.printStackTrace();
            return null;
        }
    }

    private void loadGame() {
        try {
            byte[] b = loadRecord("txdata");
            // Without a save, lvl and stats keep their current values.
            if (b == null) {
                return;
            }
            ByteArrayInputStream bi = new ByteArrayInputStream(b);
            DataInputStream d = new DataInputStream(bi);
            // Reads in saveGame's order; a short record throws partway through, keeping the values
            // already read.
            lvl = d.readInt();
            for (int i = 0; i < 20; i++) {
                stats[i].bestScore = d.readInt();
                stats[i].bestMinutes = d.readInt();
                stats[i].bestSeconds = d.readInt();
            }
            bi.close();
            d.close();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * 绘制文字。返回绘制结束时的y坐标。
     */
    private static int drawWrappedString(Graphics g, String str, int x, int y, int width, int alignment) {
        g.setFont(font);
        // Lines are one pixel further apart than the font height.
        int lineheight = font.getHeight() + 1;
        int h = 0;
        int start = 0;
        // Greedy wrap: the measured prefix grows one character at a time, and once it is wider
        // than width that prefix, including the character that crossed the limit, is drawn as a
        // line. The final character is never measured; it goes out with the remainder after the
        // loop.
        for (int end = 1; end < str.length(); end++) {
            // 如果宽度超过设定,就截断
            if (font.substringWidth(str, start, end - start) > width) {
                g.drawString(str.substring(start, end), x, y + h * lineheight, Graphics.TOP | Graphics.LEFT);
                start = end;
                h++;
            }
        }
        // The remaining text forms the last line; an empty string still counts as one line.
        g.drawString(str.substring(start, str.length()), x, y + h * lineheight, Graphics.TOP | Graphics.LEFT);
        h++;
        // E.g. three lines with a 13-pixel font from y 100 return 100 + 3 * 14 = 142.
        return y + h * lineheight;
    }
}
