package pool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game canvas: menus, table rendering, ball physics and the computer player.
 */
public class PoolCanvas extends Canvas implements Runnable {

    /** Frames the own-ball hint has been shown; capped at 700. */
    public int hintFrames = 0;

    boolean fullRedraw = true;

    boolean unusedBv = false;

    boolean active = true;

    /** Demo-version flag. */
    boolean demo = false;

    boolean demoEnded = false;

    Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL);

    /** When {@code true}, keyboard input is captured by a text-entry field. */
    boolean inputActive = false;

    Vector textLines = new Vector();

    int textScroll;

    static Class resourceClass;

    /** Two human players when {@code true}. */
    boolean twoPlayers = false;

    /** {@code true} once a game is in progress. */
    boolean gameRunning = false;

    boolean introShown = false;

    int loadProgress = 0;

    /** Frames the cue is still drawn after a shot. */
    int trailCount = 10;

    /** Cue-ball x (world units) when the cue was last aimed. */
    int trailX = 0;

    /** Cue-ball y (world units) when the cue was last aimed. */
    int trailY = 0;

    boolean titleFlag = false;

    int unusedA3 = 0;

    /** Frame counter of the game-over message. */
    int gameOverFrames = 0;

    int frameCounter = 0;

    boolean computerFlag = false;

    /** Counts how many full highlight-blink cycles have elapsed in the table-selection screen. */
    int blinkCounter = 0;

    /** Increments each refresh while the selected panel flashes. */
    int selectFrames = 0;

    /** Set once a table has been chosen; the selection then blinks before the game starts. */
    boolean tableChosen = false;

    /** Colour boost of the panel frame currently being drawn (100 when highlighted). */
    int highlightLevel = 0;

    String chooseTableText = "choose your table";

    /** Selected table, 0..3. */
    int selectedTable = 0;

    /** {@code true} while the 4-panel table-selection screen is active. */
    boolean inTableChoice = false;

    /** Set when the table-selection screen should be exited. */
    boolean menuDone = false;

    int menuTimer = 0;

    int ballAimStep = 50;

    /** Computer aiming level used by {@link #jitterAim(int)}. */
    int aiLevel = 1;

    /** {@code true} when sound effects are enabled; persisted to the "suono" record store. */
    boolean soundOn;

    /** Vertical offset of the highlighted menu item; step size varies by menu. */
    int menuOffset = 0;

    int ballsStillCount = 7;

    boolean unusedFlag = false;

    /** X centroid of the computer's remaining balls. */
    int centroidX = 0;

    /** Y centroid of the computer's remaining balls. */
    int centroidY = 0;

    /** Balls pocketed during the current shot. */
    Vector pottedBalls = new Vector();

    Vector centroidBalls = new Vector();

    /** Balls the computer may aim at. */
    Vector pocketCandidates = new Vector();

    /** Set when the game is over. */
    boolean gameOver = false;

    /** Winning player index; 3 = back to menu. */
    int winner = -1;

    int currentPlayer;

    /** Set when the ball groups have been assigned on this shot. */
    boolean groupsAssigned = false;

    /** Set once the computer has shot and its balls are still rolling. */
    boolean handOver = false;

    boolean turnReady = true;

    /** Set once the 8-ball has been pocketed. */
    boolean eightBallPotted = false;

    /** Set when the 8-ball has been pocketed or the player is on the 8-ball. */
    boolean onEightBall = false;

    /** First ball touched by the cue ball during the shot. */
    int targetBall = -1;

    /** First ball touched by the cue ball during a computer simulation. */
    int computerTarget = -1;

    /** Set once the active player's own ball has been struck. */
    boolean ownBallHit = false;

    /** Last own ball pocketed during the shot. */
    int lastPottedBall = -1;

    /** Set when an own ball was pocketed. */
    boolean ownBallPotted = false;

    /** Set to 1 when the cue ball was pocketed. */
    int ballInPocket = -1;

    /** Foul on this shot (cue ball pocketed or wrong contact). */
    boolean foulFlag = false;

    /** Set while the last pocket test hit a pocket. */
    boolean pocketHit = false;

    /** {@code true} while the computer simulates candidate shots. */
    boolean simulating = false;

    Settings[] players = new Settings[2];

    int baseAngle = 0;

    int computerPower = 0;

    int computerAngle = 0;

    int unusedD = 0;

    /** Score of the simulated shot; higher is better for the computer. */
    int aiScore = 0;

    int scratchCount = 0;

    /** Set when the balls are at rest and a shot can be aimed. */
    boolean cueReady = true;

    int ballBaseId = 30;

    /** {@code true} when all assets have finished loading. */
    boolean loadingDone = true;

    public boolean drawEnabled = true;

    public Image[] fontImages = new Image[200];

    public long startTimeMillis;

    /** {@code true} when the current frame should actually be drawn. */
    public boolean canDraw;

    public int screenTime;

    public int spareElse;

    public int spareDo;

    int cueFrame = 0;

    int cueTimer = 0;

    int cueOffset = 0;

    int dummyCounter = 0;

    public Random random = new Random();

    public int spareG;

    public int spareCase;

    public int spareBy;

    public int spareZ;

    public int ballRadius;

    public int layoutX;

    public int layoutY;

    public int layoutZ;

    public int[] ballOffsets = new int[2];

    /** The MIDlet entry point. */
    private final MIDlet1 midlet;

    /** Set to {@code true} to terminate the game loop. */
    public boolean stopped = false;

    public Graphics screenGraphics;

    public Image backBuffer;

    /** Background game thread. */
    public Thread gameThread = new Thread(this);

    public int screenWidth;

    public int screenHeight;

    /** Key state array indexed by absolute key code. */
    public boolean[] keyStates = new boolean[100];

    /** Game images by slot: tables 0-3, menu art 11-25, ball frames from {@link #ballBaseId}. */
    public Image[] images = new Image[300];

    /** Cue ball (0) and object balls (1-15). */
    public GameState[] balls = new GameState[20];

    /** Snapshot of {@link #balls} used by the computer's simulation. */
    public GameState[] savedBalls = new GameState[20];

    /** Centres of the six pockets. */
    public Bounds[] pockets = new Bounds[6];

    /** Aim point and shot power. */
    public Position cue;

    public byte[] frameBytes = new byte[4500];

    public byte[] textBytes;

    /** {@code true} while the main menu is active. */
    boolean inMainMenu = true;

    /** {@code true} while the one/two players menu is active. */
    boolean inModeMenu = false;

    TrigTable trig = new TrigTable();

    static Class thisClass = null;

    /** Fixed-point scale of world coordinates. */
    static final int SCALE = 100;

    public byte[] textBytesCopy;

    public int textPosition = 0;

    public long[] timeSamples1 = new long[100];

    public long[] timeSamples2 = new long[100];

    public int[] angleSamples = new int[100];

    public long[] timeSamples3 = new long[100];

    public boolean firstFrame = true;

    public long startMillis = 0L;

    public int trackedFrames = 0;

    public int difficulty = 1;

    static Class classRef = null;

    /** Handle to the active RecordStore for settings persistence. */
    RecordStore recordStore;

    Vector messageText = new Vector();

    Vector messageX = new Vector();

    Vector messageY = new Vector();

    /** Per-entry anchor: {@code 0} = left, {@code 1} = centred. */
    Vector messageMode = new Vector();

    /** The image that is blitted to the display on each {@link #paint} call. */
    Image frameImage;

    /** Set when the canvas is hidden; triggers a pause on the next refresh. */
    public boolean pendingPause = false;

    /** {@code true} once the game loop has started; enables pausing on hide. */
    boolean loopStarted = false;

    /** Shows the own-ball hint while set. */
    boolean showHint = false;

    /** Set when the turn changes without an own ball being pocketed. */
    boolean changeTurnFlag = false;

    short cursorBlink = 0;

    /** Set when the turn has changed; the shot message is then shown. */
    boolean pendingTurnChange = false;

    /** Set when the cue ball was pocketed. */
    boolean scratchFlag = false;

    private static int instanceCount = 0;

    /** Set while at least one ball is moving. */
    boolean ballsMoving = false;

    /** Set while the pause screen is shown. */
    boolean pauseRequested = false;

    /** Timestamp (millis) when the current frame's budget period started. */
    long frameStartMillis;

    /** Time budget carried over between frames. */
    int frameBudget;

    int pendingShot;

    boolean menuInputFlag = true;

    int typingTimer = 0;

    int typingKey = 0;

    int maxTypingLength = 10;

    InputStream textStream;

    byte[] textBuffer;

    public int textCharCount = 0;

    public int textIndex = 0;

    public int textChunkEnd = 0;

    public int textChunkBase = 0;

    public boolean textEof = false;

    Player[] soundPlayers = new Player[1];

    /**
     * Opens the named record store, creating it if it does not yet exist.
     *
     * @param name the persistent record store name
     */
    void openStore(String name) {
        try {
            // Each open must be matched by closeStore, because RMS keeps a store open until it has
            // been closed as many times as it was opened.
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
        }
    }

    /**
     * Appends a single text record to the currently open record store.
     *
     * @param data the string record to append
     */
    void saveRecord(String data) {
        byte[] recordData = data.getBytes();
        try {
            recordStore.addRecord(recordData, 0, recordData.length);
        } catch (Exception e) {
            System.out.println("addcazzo");
        }
    }

    /**
     * Replaces the record at {@code index} with the given string data.
     * If the record cannot be set it is appended instead.
     *
     * @param data  the new record string
     * @param index the 1-based record slot to update
     */
    void updateRecord(String data, int index) {
        byte[] recordData = data.getBytes();
        try {
            // setRecord fails while record 1 does not exist yet; the data is then added as a new
            // record.
            recordStore.setRecord(index, recordData, 0, recordData.length);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                recordStore.addRecord(recordData, 0, recordData.length);
            } catch (RecordStoreException e1) {
            }
        }
    }

    /**
     * Reads the record at {@code index} and returns its contents as a string.
     * Returns an empty string if the record is not readable.
     *
     * @param index the 1-based record slot to read
     * @return the record contents as a string
     */
    String readRecord(int index) {
        String record = "";
        try {
            byte[] recordData = recordStore.getRecord(index);
            for (int i = 0; i < recordData.length; i++) {
                // Each byte becomes one char, so only single-byte text reads back unchanged.
                record = record + (char) recordData[i];
            }
            return record;
        } catch (Exception e) {
        }
        return record;
    }

    /**
     * Deletes a single record from the open record store by index.
     *
     * @param index the 1-based record slot to delete
     */
    void removeRecord(int index) {
        try {
            recordStore.deleteRecord(index);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the named record store entirely.
     *
     * @param name the record store to delete
     */
    void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Closes the open record store.
     *
     * @param name ignored
     */
    void closeStore(String name) {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns a pseudo-random {@code long} in the range {@code [0, n]}.
     *
     * @param n upper bound
     * @return a random value in {@code [0, n]}
     */
    public long randomScale(long n) {
        long max = Integer.MAX_VALUE;
        long r = this.random.nextInt();
        // The negation is done as a long, so Integer.MIN_VALUE becomes 2147483648 instead of
        // staying negative.
        if (r < 0L) r = -r;
        // Example with n = 10: r = 1073741823 gives 4. The result reaches n only when |r| is at
        // least Integer.MAX_VALUE, so n itself is rare.
        return (n * r) / max;
    }

    /**
     * Stores the sound-on/off preference to the "suono" record store.
     *
     * @param soundOn {@code true} for sound on, {@code false} for off
     */
    public void setSoundOn(boolean soundOn) {
        openStore("suono");
        if (soundOn) {
            updateRecord("si", 1);
        } else if (!soundOn) {
            updateRecord("no", 1);
        }
        closeStore("suono");
    }

    /**
     * Reads the saved sound-on preference from the "suono" record store.
     * If the store is empty the sound is enabled by default.
     *
     * @return {@code true} if sound should be on
     */
    public boolean isSoundOn() {
        boolean soundOn = true;

        openStore("suono");

        // readRecord returns "" rather than null when record 1 cannot be read, so a new store
        // takes the branch that writes "si" as its first record.
        String currentRecord = readRecord(1);

        if (currentRecord != null & currentRecord.compareTo("") != 0) {
            if (currentRecord.compareTo("si") == 0) {
                soundOn = true;
            } else if (currentRecord.compareTo("no") == 0) {
                soundOn = false;
            }
        } else if (currentRecord == null | currentRecord.compareTo("") == 0) {
            // RMS record IDs start at 1, so in a freshly created store this record gets id 1, the
            // index read and written elsewhere.
            saveRecord("si");
            soundOn = true;
        }
        closeStore("suono");
        return soundOn;
    }

    /**
     * One-time initialisation called at the start of {@link #run()}.
     * <ol>
     *   <li>Enables full-screen mode and retrieves the screen dimensions.</li>
     *   <li>Loads the sound-on preference.</li>
     *   <li>Allocates the off-screen buffers.</li>
     *   <li>Centres the aim point.</li>
     *   <li>Loads and shows the loading-screen image.</li>
     *   <li>Loads the pocket sound effect.</li>
     *   <li>Creates the two player records.</li>
     * </ol>
     */
    public void initScreen() {
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.loadProgress = 100;
        this.soundOn = isSoundOn();
        // Both buffers are screen-sized; paint later makes frameImage refer to the back buffer
        // itself.
        this.frameImage = Image.createImage(this.screenWidth, this.screenHeight);
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.screenGraphics = this.backBuffer.getGraphics();
        this.screenGraphics.setColor(0, 0, 0);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.screenGraphics.setColor(255, 255, 0);
        this.cue = new Position();
        // The aim point is in pixels, unlike ball positions, which are in world units (pixels *
        // 100).
        this.cue.aimX = this.screenWidth / 2;
        this.cue.aimY = this.screenHeight / 2;
        // Image 25 must be in place before loadingDone is cleared, because every later loadImage
        // draws it behind the progress bar.
        this.loadImage(25, "/effect/concept.png");
        // From here on, each loadImage also redraws the loading screen.
        loadingDone = false;
        this.loadSound("/sound/buca.wav", 0);
        // loadProgress counts down from 100 to 0 in steps of 10, and drawProgressBar fills (100 -
        // loadProgress) percent.
        this.loadProgress -= 10;
        this.players[0] = new Settings();
        this.players[0].index = 0;
        this.players[0].group = -1;
        this.players[0].onTurn = 1;
        this.players[0].breakShot = false;

        this.loadProgress -= 10;
        this.players[1] = new Settings();
        this.players[1].index = 1;
        this.players[1].group = -1;
        this.players[1].onTurn = 0;
        // Here the computer gets the break-shot flag; resetGame gives it to player 1 instead.
        this.players[1].breakShot = true;
        this.players[1].highScore = 0;

        this.loadEffectImages();
        System.out.println("InitscreenOK");
    }

    /**
     * Resets all per-game state so a new game can begin.
     */
    public void resetGame() {
        this.canDraw = false;
        this.scratchFlag = false;
        this.changeTurnFlag = false;
        this.demoEnded = false;
        // The game-over counter is reset only once it has run its full 150 frames.
        if (this.gameOverFrames >= 150) {
            this.gameOverFrames = 0;
        }
        this.menuOffset = 0;
        this.gameRunning = false;
        this.inMainMenu = true;
        this.inTableChoice = false;
        this.menuDone = false;
        this.menuTimer = 0;
        this.turnReady = true;
        this.handOver = false;
        this.players[0].index = 0;
        this.players[0].group = -1;
        this.players[0].onTurn = 1;
        this.players[0].breakShot = true;
        this.players[0].playerName = "player 1";
        this.players[1] = new Settings();
        this.players[1].index = 1;
        this.players[1].group = -1;
        this.players[1].onTurn = 0;
        this.players[1].breakShot = false;
        this.players[1].highScore = 0;
        this.players[1].playerName = "computer";
        this.resetShot();
        this.onEightBall = false;
        this.eightBallPotted = false;
        this.frameCounter = 0;
        this.currentPlayer = 0;
        this.gameOver = false;
        this.winner = -1;
        // Re-racks all 16 balls, the cue ball included.
        for (int i = 0; i < 16; i++) {
            this.initPiece(i);
        }
    }

    /**
     * Loads the cue, table-selection, title, grid and group-indicator images.
     */
    public void loadEffectImages() {
        this.loadImage(11, "/effect/cue.png");
        this.loadImage(13, "/effect/bill_01.png");
        this.loadImage(14, "/effect/bill_02.png");
        this.loadImage(15, "/effect/bill_03.png");
        this.loadImage(16, "/effect/bill_04.png");
        this.loadImage(17, "/effect/title.png");
        this.loadImage(18, "/gamepiece/griglia.PNG");
        this.loadImage(19, "/balls/piena.PNG");
        this.loadImage(20, "/balls/strisciata.PNG");
        this.loadImage(21, "/balls/nera.PNG");
        this.loadImage(23, "/effect/cless.png");
        this.loadProgress -= 10;
    }

    /**
     * Loads the ten rolling frames of one ball and initialises that ball.
     * The cue ball (0) uses the same still image for every frame.
     *
     * @param index ball number, 0..15
     */
    public void loadBallImages(int index) {
        String numStr;
        if (index < 10) {
            numStr = "0" + String.valueOf(index);
        } else {
            numStr = "" + index;
        }
        if (index != 0) {
            // Slots are ballBaseId + ball * 15 + 0..9. With base 30, ball 15's last frame is 30 +
            // 225 + 9 = 264, inside the 300-slot images array.
            this.loadImage(this.ballBaseId + (index * 15) + 0, "/balls/Ball_" + numStr + "/0001.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 1, "/balls/Ball_" + numStr + "/0002.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 2, "/balls/Ball_" + numStr + "/0451.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 3, "/balls/Ball_" + numStr + "/0452.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 4, "/balls/Ball_" + numStr + "/0901.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 5, "/balls/Ball_" + numStr + "/0902.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 6, "/balls/Ball_" + numStr + "/1351.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 7, "/balls/Ball_" + numStr + "/1352.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 8, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 9, "/balls/Ball_" + numStr + "/00dw.PNG");
            this.initPiece(index);
        } else {
            // Every cue-ball frame is the same picture, so the rolling-frame choice in updateBall
            // makes no visible difference for it.
            this.loadImage(this.ballBaseId + (index * 15) + 0, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 1, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 2, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 3, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 4, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 5, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 6, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 7, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 8, "/balls/Ball_" + numStr + "/00up.PNG");
            this.loadImage(this.ballBaseId + (index * 15) + 9, "/balls/Ball_" + numStr + "/00up.PNG");
            this.initPiece(index);
        }
    }

    /**
     * Loads all table images, all 16 ball image sets and the font.
     */
    public void loadAllImages() {
        // Table images take slots 0..3, so gameLoop can draw selectedTable directly as the image
        // index.
        this.loadImage(0, "/gamepiece/table1.png");
        this.loadImage(1, "/gamepiece/table2.png");
        this.loadImage(2, "/gamepiece/table3.png");
        this.loadImage(3, "/gamepiece/table4.png");
        this.loadProgress -= 10;
        // A failed ball load stops the remaining ball loads, but the font is still loaded.
        try {
            this.loadBallImages(0);
            this.loadBallImages(1);
            this.loadBallImages(2);
            this.loadProgress -= 10;
            this.loadBallImages(3);
            this.loadBallImages(4);
            this.loadBallImages(5);
            this.loadProgress -= 10;
            this.loadBallImages(6);
            this.loadBallImages(7);
            this.loadBallImages(8);
            this.loadProgress -= 10;
            this.loadBallImages(9);
            this.loadBallImages(10);
            this.loadBallImages(11);
            this.loadProgress -= 10;
            this.loadBallImages(12);
            this.loadBallImages(13);
            this.loadBallImages(14);
            this.loadProgress -= 10;
            this.loadBallImages(15);
        } catch (Exception e) {
        }
        this.loadFontImages(0, "/font/font_01");
        this.loadProgress -= 10;
        this.loadProgress = 0;
    }

    /**
     * Places ball {@code index} at its starting position in the rack and sets its group:
     * 1-7 solids (0), 9-15 stripes (1), 8 the black (2).
     *
     * @param index ball number (0 = cue ball)
     */
    public void initPiece(int index) {
        try {
            if (index == 0) {
                this.balls[index] = new GameState();
                this.balls[index].pocketed = false;
                this.balls[index].group = 10;
                // stillImage is frame 8 of the ball's slot range.
                this.balls[index].stillImage = this.ballBaseId + (index * 15) + 8;
                this.balls[index].number = index;
                this.balls[index].speed = 0;
                this.balls[index].shots = 0;
                this.balls[index].angle = 0;
                this.balls[index].reserved = 0;
                // The cue ball starts at y 16600 with x between 9000 and 9100 in steps of 10.
                this.balls[index].x = 9000 + (((int) this.randomScale(10)) * 10);
                this.balls[index].y = 16600;
                this.balls[index].frame = 8;
                this.balls[index].rollStep = 7;
                this.balls[index].rollDistance = 7;
            } else if ((index > 0) & (index < 6)) {
                this.balls[index] = new GameState();
                this.balls[index].pocketed = false;
                this.balls[index].stillImage = this.ballBaseId + (index * 15) + 8;
                this.balls[index].number = index;
                this.balls[index].speed = 0;
                this.balls[index].shots = 0;
                this.balls[index].angle = 0;
                this.balls[index].reserved = 0;
                // Rack rows hold 5, 4, 3, 2 and 1 balls, with balls 1200 apart (12 pixels). Each
                // row is shifted 600 right and 1000 down, so the apex ball 15 sits at x 9000, y
                // 7600, in line with the cue ball.
                this.balls[index].x = 6600 + ((index - 1) * 1200);
                this.balls[index].y = 3600;
                this.balls[index].frame = 8;
                this.balls[index].rollStep = 7;
                this.balls[index].rollDistance = 7;
            } else if ((index > 5) & (index < 10)) {
                this.balls[index] = new GameState();
                this.balls[index].pocketed = false;
                this.balls[index].stillImage = this.ballBaseId + (index * 15) + 8;
                this.balls[index].number = index;
                this.balls[index].speed = 0;
                this.balls[index].shots = 0;
                this.balls[index].angle = 0;
                this.balls[index].reserved = 0;
                this.balls[index].x = 7200 + ((index - 6) * 1200);
                this.balls[index].y = 4600;
                this.balls[index].frame = 8;
                this.balls[index].rollStep = 7;
                this.balls[index].rollDistance = 7;
            } else if ((index > 9) & (index < 13)) {
                this.balls[index] = new GameState();
                this.balls[index].pocketed = false;
                this.balls[index].stillImage = this.ballBaseId + (index * 15) + 8;
                this.balls[index].number = index;
                this.balls[index].speed = 0;
                this.balls[index].shots = 0;
                this.balls[index].angle = 0;
                this.balls[index].reserved = 0;
                this.balls[index].x = 7800 + ((index - 10) * 1200);
                this.balls[index].y = 5600;
                this.balls[index].frame = 8;
                this.balls[index].rollStep = 7;
                this.balls[index].rollDistance = 7;
            } else if ((index > 12) & (index < 15)) {
                this.balls[index] = new GameState();
                this.balls[index].pocketed = false;
                this.balls[index].stillImage = this.ballBaseId + (index * 15) + 8;
                this.balls[index].number = index;
                this.balls[index].speed = 0;
                this.balls[index].shots = 0;
                this.balls[index].angle = 0;
                this.balls[index].reserved = 0;
                this.balls[index].x = 8400 + ((index - 13) * 1200);
                this.balls[index].y = 6600;
                this.balls[index].frame = 8;
                this.balls[index].rollStep = 7;
                this.balls[index].rollDistance = 7;
            } else if (index == 15) {
                this.balls[index] = new GameState();
                this.balls[index].pocketed = false;
                this.balls[index].stillImage = this.ballBaseId + (index * 15) + 8;
                this.balls[index].number = index;
                this.balls[index].speed = 0;
                this.balls[index].shots = 0;
                this.balls[index].angle = 0;
                this.balls[index].reserved = 0;
                this.balls[index].x = 9000 + ((index - 15) * 1200);
                this.balls[index].y = 7600;
                this.balls[index].frame = 8;
                this.balls[index].rollStep = 7;
                this.balls[index].rollDistance = 7;
            }
            // Groups: balls 1..7 are 0, 9..15 are 1 and the 8-ball is 2. The cue ball was given
            // 10, which matches no player group.
            if ((index <= 7) & (index != 0)) {
                this.balls[index].group = 0;
            }
            if (index >= 9) {
                this.balls[index].group = 1;
            }
            if (index == 8) {
                this.balls[index].group = 2;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks most object balls as pocketed and assigns the groups (not called in normal play).
     */
    public void markSunkBalls() {
        this.balls[1].pocketed = true;
        this.balls[2].pocketed = true;
        this.balls[3].pocketed = true;
        this.balls[4].pocketed = true;
        this.balls[5].pocketed = true;
        this.balls[6].pocketed = true;
        this.balls[9].pocketed = true;
        this.balls[10].pocketed = true;
        this.balls[11].pocketed = true;
        this.balls[12].pocketed = true;
        this.balls[13].pocketed = true;
        this.balls[14].pocketed = true;
        this.players[0].group = 1;
        this.players[1].group = 0;
    }

    /**
     * Checks for the end of the game and, if it is over, shows the result
     * before resetting the game. Also draws the pocketed balls and the active
     * player's group indicator.
     */
    public void checkGameEnd() {
        this.handleMenuBack();
        // The game ends when the group is cleared and a foul happened; the shooter then loses.
        if (this.checkGroupCleared() & this.foulFlag) {
            this.gameOver = true;
            if (this.currentPlayer == 0) {
                this.winner = 1;
            } else if (this.currentPlayer == 1) {
                this.winner = 0;
            }
        }
        if (this.gameOver) {
            if (this.demo & this.demoEnded) {
                this.markFrameTime();
                this.canDraw = true;
                this.drawCenteredText(0, this.screenWidth * 50, this.screenHeight * 50, "demo version");
            } else {
                this.markFrameTime();
            }
            if (this.winner == 0) {
                this.canDraw = true;
                if (!this.twoPlayers) {
                    this.drawCenteredText(0, this.screenWidth * 50, this.screenHeight * 50, this.players[0].playerName + " wins");
                } else {
                    this.drawCenteredText(0, this.screenWidth * 50, this.screenHeight * 50, this.players[0].playerName + " wins");
                }
            } else if (this.winner == 1) {
                this.canDraw = true;
                if (!this.twoPlayers) {
                    this.drawCenteredText(0, this.screenWidth * 50, this.screenHeight * 50, "phone wins");
                } else {
                    this.drawCenteredText(0, this.screenWidth * 50, this.screenHeight * 50, this.players[1].playerName + " wins");
                }
            } else if (this.winner == 3) {
                this.canDraw = true;
                this.drawCenteredText(0, this.screenWidth * 50, this.screenHeight * 50, "back to menu");
            }
            this.refreshScreen();
            this.frameDelay(80);
            // The result stays up for about 151 more frames at 80 ms, roughly 12 seconds, before
            // the reset; resetGame also clears gameOverFrames.
            while (this.gameOverFrames <= 150) {
                this.gameOverFrames++;
                this.canDraw = true;
                this.refreshScreen();
                this.frameDelay(80);
            }
            this.gameOverFrames = 0;
            this.resetGame();
        }
        for (int i = 0; i < 16; i++) {
            if (this.balls[i].pocketed) {
                // Pocketed balls are listed down the right side at x 160 pixels, 12 pixels apart
                // by ball number.
                this.drawImageAt(this.balls[i].stillImage, 16000, i * 1200 + 100);
            }
        }
        this.drawImageAt(18, 200, 14000);
        if (this.players[this.currentPlayer].group != -1) {
            // Indicator images 19, 20 and 21 stand for groups 0, 1 and 2.
            this.drawImageAt(19 + this.players[this.currentPlayer].group, 100, 12500);
        }
    }

    /**
     * Loads a single image into {@link #images}. While loading is still in
     * progress, shows the loading image and a progress bar.
     *
     * @param i    destination slot in {@link #images}
     * @param name resource path
     */
    public void loadImage(int i, String name) {
        try {
            this.images[i] = Image.createImage(name);
        } catch (Exception e) {
            System.out.println("bob error: " + name);
        }
        if (!loadingDone) {
            this.canDraw = true;
            if (!this.introShown) {
                this.canDraw = true;
                this.screenGraphics.setColor(255, 255, 255);
                this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // Centres image 25: (screen - image) * 50 is half the free space, in world units.
                this.drawImageAt(25, (this.screenWidth - this.images[25].getWidth()) * 50, (this.screenHeight - this.images[25].getHeight()) * 50);
                this.introShown = true;
            }
            this.drawProgressBar();
            this.canDraw = true;
            this.refreshScreen();
        }
    }

    /**
     * Renders a progress bar at the bottom of the screen while assets are loading.
     * The filled portion grows as {@link #loadProgress} approaches zero.
     */
    public void drawProgressBar() {
        this.screenGraphics.setColor(255, 255, 255);
        this.screenGraphics.drawRect(10, this.screenHeight - 50, this.screenWidth - 20, 10);
        this.screenGraphics.setColor(255, 0, 0);
        // Example: loadProgress 70 on a 176-pixel screen fills 30 * 155 / 100 = 46 pixels.
        this.screenGraphics.fillRect(11, this.screenHeight - 49, (100 - this.loadProgress) * (this.screenWidth - 21) / 100, 9);
    }

    /**
     * Returns a pseudo-random {@code int}: the unsigned-shifted value of
     * {@link java.util.Random#nextInt()} modulo {@code mod}.
     *
     * @param shift right-shift amount applied before the modulo operation
     * @param mod   modulus
     * @return a value in {@code [0, mod)}
     */
    public int randomInt(int shift, int mod) {
        // The unsigned shift clears the sign bit for any shift of 1 or more, keeping the result in
        // [0, mod); with shift 0 a negative value can come out.
        return (this.random.nextInt() >>> shift) % mod;
    }

    /**
     * Queues a text string to be drawn with the system font on the next paint.
     *
     * @param text the string to draw
     * @param x    x position
     * @param y    y position
     * @param mode {@code 0} = left anchored, {@code 1} = horizontally centred
     */
    public void queueText(String text, int x, int y, int mode) {
        this.screenGraphics.setColor(255, 255, 255);
        this.messageText.addElement(text);
        // Coordinates here are in pixels, unlike drawText's world units.
        this.messageX.addElement(String.valueOf(x));
        this.messageY.addElement(String.valueOf(y));
        this.messageMode.addElement(String.valueOf(mode));
    }

    /**
     * Clears all key-state flags.
     */
    public void clearKeys() {
        for (int n = 0; n <= this.keyStates.length - 1; n++) {
            try {
                this.keyStates[n] = false;
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Draws an image from {@link #images} at world coordinates {@code (x, y)}.
     *
     * @param image index into {@link #images}
     * @param x     world-space x coordinate
     * @param y     world-space y coordinate
     */
    public void drawImageAt(int image, int x, int y) {
        if (this.canDraw) {
            this.screenGraphics.drawImage(this.images[image], x / SCALE, y / SCALE, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets the clip region for subsequent drawing calls.
     *
     * @param x      left edge (screen pixel)
     * @param y      top edge (screen pixel)
     * @param width  clip width in pixels
     * @param height clip height in pixels
     */
    public void setClipRect(int x, int y, int width, int height) {
        this.screenGraphics.setClip(x, y, width, height);
    }

    /**
     * Blits the back buffer to the display and draws the queued text messages.
     *
     * @param g the Graphics context to paint into
     */
    protected void paint(Graphics g) {
        if (this.canDraw) {
            // From here on frameImage and backBuffer are the same Image, so the else branches also
            // show the back buffer, only without the queued text.
            this.frameImage = this.backBuffer;
            // Each drawn paint clears fullRedraw, and refreshScreen sets it again after
            // serviceRepaints. So one paint per refresh draws the buffer plus the queued text, and
            // any further paint before the next refresh only blits.
            if (this.fullRedraw) {
                g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.setFont(this.menuFont);
                if (!this.messageText.isEmpty()) {
                    // Queued text is clipped to the band y 45..179; anything outside it is not
                    // shown.
                    g.setClip(0, 45, this.screenWidth, 135);
                    for (int n = 0; n < this.messageText.size(); n++) {
                        // Mode and coordinates were queued as strings and are parsed back here.
                        if (Integer.parseInt(String.valueOf(this.messageMode.elementAt(n))) == 0) {
                            g.drawString(String.valueOf(this.messageText.elementAt(n)),
                                    Integer.parseInt(String.valueOf(this.messageX.elementAt(n))),
                                    Integer.parseInt(String.valueOf(this.messageY.elementAt(n))),
                                    Graphics.TOP | Graphics.LEFT);
                        } else if (Integer.parseInt(String.valueOf(this.messageMode.elementAt(n))) == 1) {
                            g.drawString(String.valueOf(this.messageText.elementAt(n)),
                                    Integer.parseInt(String.valueOf(this.messageX.elementAt(n))),
                                    Integer.parseInt(String.valueOf(this.messageY.elementAt(n))),
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    // The queue is emptied only by a full redraw, so all text queued between two
                    // refreshes is drawn together.
                    this.messageText.removeAllElements();
                    this.messageX.removeAllElements();
                    this.messageY.removeAllElements();
                    this.messageMode.removeAllElements();
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
            } else {
                g.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            this.fullRedraw = false;
        } else {
            g.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets the {@link #keyStates} entry of the pressed key.
     *
     * @param keyCode the key code of the pressed key
     */
    protected void keyPressed(int keyCode) {
        // Some keys report negative codes; the absolute value folds them into the same 0..99
        // table, and larger codes are ignored. The standard Canvas keys used here fall inside it:
        // KEY_NUM0..KEY_NUM9 are 48..57, KEY_STAR is 42 and KEY_POUND is 35.
        if (Math.abs(keyCode) >= this.keyStates.length) {
            return;
        }
        keyStates[Math.abs(keyCode)] = true;
    }

    /**
     * Consumes and clears the first set key-state slot.
     *
     * @return {@code true} if at least one key was held
     */
    public boolean consumeKey() {
        for (int k = 0; k < this.keyStates.length; k++) {
            if (this.keyStates[k]) {
                this.keyStates[k] = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {@code true} if at least one key is currently held down, without
     * consuming it.
     *
     * @return whether any key-state is {@code true}
     */
    public boolean anyKeyPressed() {
        for (int k = 0; k < this.keyStates.length; k++) {
            if (this.keyStates[k]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the {@link #keyStates} entry of the released key.
     *
     * @param keyCode the key code of the released key
     */
    protected void keyReleased(int keyCode) {
        if (Math.abs(keyCode) >= this.keyStates.length) {
            return;
        }
        if (this.menuInputFlag & inputActive) {
            this.keyStates[Math.abs(keyCode)] = false;
        } else {
            this.keyStates[Math.abs(keyCode)] = false;
        }
    }

    /**
     * Handles the '#' key. During a game it asks whether to go back to the menu;
     * otherwise it returns to the main menu directly.
     */
    public void handleMenuBack() {
        if (this.keyStates[KEY_POUND]) {
            if (inputActive) {
                return;
            }
            boolean backedOut = false;
            // Inside a game, '#' asks for confirmation; on the menu screens it goes straight back
            // to the main menu.
            if (!inMainMenu && !inModeMenu && !inTableChoice) {
                backedOut = true;
                this.keyStates[6] = false;
                this.waitKeyRelease(KEY_POUND);
                this.clearScreen();
                this.queueMessage("BACK TO MENU ?");
                // The prompt keeps polling until key 6 (yes) or key 7 (no) is seen.
                while ((!this.keyStates[6] | !this.keyStates[7])) {
                    this.drawText(0, 300, screenHeight * SCALE - 1500, "yes");
                    this.drawText(0, screenWidth * SCALE - 3000, screenHeight * SCALE - 1500, "no");
                    if (this.keyStates[6]) {
                        this.keyStates[6] = false;
                        this.canDraw = true;
                        this.clearScreen();
                        inputActive = false;
                        this.waitKeyRelease(KEY_POUND);
                        inMainMenu = true;
                        inTableChoice = false;
                        menuDone = true;
                        inModeMenu = false;
                        this.gameOver = true;
                        this.winner = 3;
                        this.stopBalls();
                        this.currentPlayer = 0;
                        this.resetGame();
                        this.gameRunning = false;
                        return;
                    } else if (this.keyStates[7]) {
                        return;
                    }
                }
                return;
            }
            if (backedOut) {
                return;
            }
            this.canDraw = true;
            this.clearScreen();
            inputActive = false;
            this.waitKeyRelease(KEY_POUND);
            inMainMenu = true;
            inTableChoice = true;
            menuDone = true;
            inModeMenu = false;
            this.gameOver = true;
            this.winner = 3;
            this.stopBalls();
            this.currentPlayer = 0;
            this.resetGame();
            this.gameRunning = false;
            // The main menu loop is entered from here, nested inside the caller.
            this.mainMenuLoop();
        }
    }

    /**
     * Stops all balls.
     */
    public void stopBalls() {
        for (int i = 0; i < 16; i++) {
            this.balls[i].speed = 0;
        }
        this.canDraw = true;
    }

    /**
     * Shows the pause screen until OK (left soft key) is pressed; the right
     * soft key pauses the MIDlet.
     */
    public void pauseMenu() {
        while (pauseRequested) {
            this.screenGraphics.setColor(0, 0, 0);
            this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.screenGraphics.setColor(255, 255, 255);
            this.queueText("press ok to resume", this.screenWidth / 2, this.screenHeight / 2, 1);
            this.drawText(0, 500, screenHeight * SCALE - 1500, "ok");
            this.drawText(0, screenWidth * SCALE - 5000, screenHeight * SCALE - 1500, "phone");
            if (this.keyStates[6]) {
                this.keyStates[6] = false;
                this.pauseRequested = false;
            }
            if (this.keyStates[7]) {
                this.keyStates[7] = false;
                this.midlet.pauseApp();
            }
            this.refreshScreen();
            this.frameDelay(80);
        }
        // Waiting for every key to be released keeps the resuming key from reaching the game.
        // Restarting the frame timing keeps the pause from counting as one late frame.
        this.waitKeysReleased();
        markFrameTime();
    }

    /**
     * Called when the canvas is hidden. Requests a pause once the game loop has started.
     */
    protected void hideNotify() {
        // Before the game loop starts there is nothing to pause. The flag is picked up by
        // refreshScreen or gameLoop.
        if (loopStarted) {
            pendingPause = true;
        }
    }

    public void showNotify() {
    }

    /**
     * Opens the pause screen when '*' is pressed.
     */
    public void checkPauseKey() {
        if (this.keyStates[KEY_STAR] & !pauseRequested) {
            // The flag is set before pauseMenu is entered, so another '*' press does not open a
            // nested pause.
            pauseRequested = true;
            this.keyStates[KEY_STAR] = false;
            this.pauseMenu();
        }
    }

    /**
     * Dispatches the pressed keys for the current screen:
     * <ul>
     *   <li><b>In game</b> — moves the aim point and builds up shot power.</li>
     *   <li><b>Main menu</b> — moves the selection and runs the chosen entry.</li>
     *   <li><b>Mode menu</b> — one or two players, or back.</li>
     *   <li><b>Table selection</b> — moves across the four tables and starts the game.</li>
     * </ul>
     */
    public void handleInput() {
        checkPauseKey();
        if (!inMainMenu & !inTableChoice & !inModeMenu) {
            // Power grows by 7 per frame while the key is held and stops once it reaches 100, so
            // the last step can take it to 105 (98 + 7).
            if (this.keyStates[KEY_NUM7] && this.cue.power < 100) {
                this.cue.power += 7;
            }
            if (this.keyStates[KEY_NUM1] | this.keyStates[1]) {
                // The aim point moves 2 pixels per frame; clampCue keeps it on screen.
                this.cue.aimY -= 2;
            }
            if (this.keyStates[KEY_NUM4] | this.keyStates[2]) {
                this.cue.aimY += 2;
            }
            if (this.keyStates[KEY_NUM5] | this.keyStates[3]) {
                this.cue.aimX -= 2;
            }
            if (this.keyStates[KEY_NUM6] | this.keyStates[4]) {
                this.cue.aimX += 2;
            }
            if (this.keyStates[KEY_POUND]) {
                if (inputActive) {
                    return;
                }
                this.clearScreen();
                inputActive = false;
                this.waitKeyRelease(KEY_POUND);
                inMainMenu = true;
                inTableChoice = false;
                menuDone = false;
                inModeMenu = false;
                this.gameOver = true;
                this.winner = 3;
                this.gameRunning = false;
            }
        } else if (inMainMenu & !inTableChoice & !inModeMenu) {
            if (this.keyStates[KEY_NUM1] | this.keyStates[1]) {
                // Menu entries sit 2000 apart, and 2000 itself is an empty slot that is always
                // skipped. Up from 4000 lands on 2000 and is moved to 0; going below 0 wraps to
                // 10000.
                this.menuOffset -= 2000;
                if (this.menuOffset == 2000) {
                    this.menuOffset = 0;
                }
                if (this.menuOffset < 0) {
                    this.menuOffset = 10000;
                }
                this.waitKeysReleased();
            }
            if (this.keyStates[KEY_NUM4] | this.keyStates[2]) {
                // Down from 0 lands on 2000 and jumps to 4000; going past 10000 wraps to 0.
                this.menuOffset += 2000;
                if (this.menuOffset == 2000) {
                    this.menuOffset = 4000;
                }
                if (this.menuOffset > 10000) {
                    this.menuOffset = 0;
                }
                this.waitKeysReleased();
            }
            // Labelled block: break exitPrompt leaves the '#' handling without returning from
            // handleInput.
            exitPrompt:
            if (this.keyStates[KEY_POUND]) {
                if (inputActive) {
                    return;
                }
                this.keyStates[6] = false;
                this.waitKeyRelease(KEY_POUND);
                this.queueMessage("ARE YOU SURE?");
                do {
                    // Holding keys 6 and 7 together cancels the prompt.
                    if (this.keyStates[6] & this.keyStates[7]) {
                        break exitPrompt;
                    }
                    this.drawText(0, 300, screenHeight * SCALE - 1500, "yes");
                    this.drawText(0, screenWidth * SCALE - 3000, screenHeight * SCALE - 1500, "no");
                    if (this.keyStates[6]) {
                        this.keyStates[6] = false;
                        // Setting stopped ends the loop in run(), which then calls shutdown.
                        this.gameThread = null;
                        this.stopped = true;
                        inMainMenu = false;
                        return;
                    }
                } while (!this.keyStates[7]);
                return;
            }
            if (this.keyStates[KEY_NUM7] | this.keyStates[5]) {
                this.waitKeysReleased();
                if (this.menuOffset == 0) {
                    this.resetGame();
                    inMainMenu = false;
                    inTableChoice = true;
                }
                if (this.menuOffset == 2000) {
                }
                if (this.menuOffset == 4000) {
                    this.soundOn = !this.soundOn;
                    this.setSoundOn(this.soundOn);
                }
                if (this.menuOffset == 6000) {
                    this.showTextFile("/textfiles/help.txt");
                }
                if (this.menuOffset == 8000) {
                    this.showTextFile("/textfiles/about.txt");
                }
                if (this.menuOffset == 10000) {
                    if (inputActive) {
                        return;
                    }
                    this.keyStates[6] = false;
                    this.waitKeyRelease(KEY_POUND);
                    this.queueMessage("ARE YOU SURE?");
                    do {
                        if (this.keyStates[6] & this.keyStates[7]) {
                            return;
                        }
                        this.drawText(0, 300, screenHeight * SCALE - 1500, "yes");
                        this.drawText(0, screenWidth * SCALE - 3000, screenHeight * SCALE - 1500, "no");
                        if (this.keyStates[6]) {
                            this.keyStates[6] = false;
                            this.gameThread = null;
                            this.stopped = true;
                            inMainMenu = false;
                            return;
                        }
                    } while (!this.keyStates[7]);
                    return;
                }
            }
        } else if (inModeMenu & !inMainMenu & !inTableChoice) {
            if (this.keyStates[KEY_NUM1] | this.keyStates[1]) {
                // The mode menu steps by 2500. 5000 is an empty slot skipped in both directions,
                // and 7500 wraps to 0 and back.
                this.menuOffset -= 2500;
                if (this.menuOffset == 7500 | this.menuOffset == 5000) {
                    this.menuOffset = 2500;
                }
                if (this.menuOffset < 0) {
                    this.menuOffset = 7500;
                }
                this.waitKeysReleased();
            }
            if (this.keyStates[KEY_NUM4] | this.keyStates[2]) {
                this.menuOffset += 2500;
                if (this.menuOffset == 5000) {
                    this.menuOffset = 7500;
                }
                if (this.menuOffset > 7500) {
                    this.menuOffset = 0;
                }
                this.waitKeysReleased();
            }
            if (this.keyStates[KEY_NUM7] | this.keyStates[6]) {
                inputActive = false;
                this.waitKeyRelease(KEY_NUM7);
                if (this.menuOffset == 0) {
                    this.twoPlayers = false;
                    inModeMenu = false;
                    this.menuOffset = 0;
                    inTableChoice = true;
                    menuDone = true;
                }
                if (this.menuOffset == 2500) {
                    this.twoPlayers = true;
                    inModeMenu = false;
                    this.menuOffset = 0;
                    inTableChoice = true;
                }
                if (this.menuOffset == 5000) {
                }
                if (this.menuOffset == 7500) {
                    this.menuOffset = 0;
                    inMainMenu = true;
                    inTableChoice = false;
                    menuDone = true;
                    inModeMenu = false;
                }
            }
            if (this.keyStates[KEY_POUND]) {
                this.keyStates[KEY_POUND] = false;
                menuDone = true;
                inTableChoice = false;
                inModeMenu = false;
                inputActive = false;
                inMainMenu = true;
            }
        } else if (!inMainMenu & inTableChoice & !inModeMenu) {
            if (this.keyStates[KEY_POUND]) {
                if (inputActive) {
                    return;
                }
                this.clearScreen();
                inModeMenu = true;
                menuDone = true;
                inTableChoice = false;
            }
            if (this.keyStates[KEY_NUM1] | this.keyStates[1]) {
                // Tables are laid out 2 x 2 (0 1 over 2 3): up and down move by two with
                // wrap-around, and left and right swap within the row.
                this.selectedTable -= 2;
                if (this.selectedTable < 0) this.selectedTable += 4;
                this.waitKeyRelease(KEY_NUM1);
                this.waitKeyRelease(1);
            }
            if (this.keyStates[KEY_NUM4] | this.keyStates[2]) {
                this.selectedTable += 2;
                if (this.selectedTable > 3) this.selectedTable -= 4;
                this.waitKeyRelease(KEY_NUM4);
                this.waitKeyRelease(2);
            }
            if (this.keyStates[KEY_NUM5] | this.keyStates[3]) {
                if (this.selectedTable == 0) this.selectedTable = 1;
                else if (this.selectedTable == 1) this.selectedTable = 0;
                else if (this.selectedTable == 2) this.selectedTable = 3;
                else if (this.selectedTable == 3) this.selectedTable = 2;
                this.waitKeyRelease(KEY_NUM5);
                this.waitKeyRelease(3);
            }
            if (this.keyStates[KEY_NUM6] | this.keyStates[4]) {
                if (this.selectedTable == 0) this.selectedTable = 1;
                else if (this.selectedTable == 1) this.selectedTable = 0;
                else if (this.selectedTable == 2) this.selectedTable = 3;
                else if (this.selectedTable == 3) this.selectedTable = 2;
                this.waitKeyRelease(KEY_NUM6);
                this.waitKeyRelease(4);
            }
            if (this.keyStates[KEY_NUM7] | this.keyStates[6] | this.keyStates[5]) {
                this.keyStates[6] = false;
                this.keyStates[5] = false;
                // Starts the game and lets chooseTableLoop run its selection blink before handing
                // over.
                this.gameRunning = true;
                this.tableChosen = true;
            }
            if (this.keyStates[KEY_POUND]) {
                if (inputActive) {
                    return;
                }
                this.clearScreen();
                this.waitKeyRelease(KEY_POUND);
                inModeMenu = false;
                inTableChoice = false;
                menuDone = true;
                inMainMenu = true;
            }
        }
    }

    /**
     * Clears the back buffer, queues the text centred on the screen and repaints.
     *
     * @param text the string to display
     */
    public void queueMessage(String text) {
        this.screenGraphics.setColor(0, 0, 0);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.screenGraphics.setColor(255, 255, 255);
        this.queueText(text, this.screenWidth / 2, this.screenHeight / 2, 1);
        this.canDraw = true;
        this.repaint();
    }

    /**
     * Renders a text string with the image font, centred horizontally at the given world coordinates.
     *
     * @param font not used
     * @param x    world-space x of the text centre
     * @param y    world-space y
     * @param text the string to render
     */
    public void drawCenteredText(int font, int x, int y, String text) {
        int charIdx;
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            int k = this.charIndex(text.charAt(i));
            // Glyph widths are summed in world units so the text can be centred on x. Callers pass
            // screenWidth * 50, the screen centre in world units (8800 on a 176-pixel screen).
            totalWidth += this.fontImages[k].getWidth() * SCALE;
        }
        int startX = (x) - totalWidth / 2;
        for (int i = 0; i < text.length(); i++) {
            charIdx = this.charIndex(text.charAt(i));
            this.drawCharImage(charIdx, startX, y);
            startX += (this.fontImages[charIdx].getWidth() * SCALE);
        }
    }

    /**
     * Busy-waits until no key is held.
     */
    public void waitKeysReleased() {
        // This busy-waits on the game thread. The flags are cleared only by keyReleased on the
        // event thread, so calling this from the event thread would never return.
        for (int key = 0; key < this.keyStates.length; key++) {
            while (this.keyStates[key]) {
            }
        }
    }

    public void flushInput() {
    }

    public void clearPending() {
    }

    /**
     * Resets the rolling frame and speed of every ball still on the table and redraws it.
     */
    public void resetBallAnim() {
        for (int i = 1; i < 16; i++) {
            if (!this.balls[i].pocketed) {
                this.balls[i].frame = 8;
                this.balls[i].angle = 0;
                this.balls[i].speed = 0;
                this.drawBall(i);
            }
        }
    }

    /**
     * Computes the shot angle (degrees) from the cue ball towards the aim point.
     *
     * @param offX aim point x in pixels
     * @param offY aim point y in pixels
     * @param x    cue-ball x in world units
     * @param y    cue-ball y in world units
     * @return angle in degrees; 0 if aim point and ball coincide
     */
    public int aimAngle(int offX, int offY, int x, int y) {
        int angle = 0;
        // Aim pixels times SCALE become world units. Example: aim (88, 100) against a ball at
        // (9000, 16600) gives dx -200 and dy -6600.
        int dx = offX * SCALE - x;
        int dy = offY * SCALE - y;
        int dist = TrigTable.isqrt(dx * dx + dy * dy);
        if (dist != 0) {
            // The direction is passed as a unit vector scaled by 100; y is negated so that
            // pointing up the screen gives a positive cos component.
            angle = this.trig.findAngleCos(-dy * 100 / dist, dx * 100 / dist);
        }
        return angle;
    }

    /**
     * Busy-waits until the given key has been released.
     *
     * @param key the key code to wait for
     */
    public void waitKeyRelease(int key) {
        // Like waitKeysReleased, this relies on keyReleased running on the event thread.
        while (this.keyStates[Math.abs(key)]) {
        }
    }

    /**
     * Draws grey dots along the aim line from the ball to the aim point.
     *
     * @param x1 aim point x in pixels
     * @param y1 aim point y in pixels
     * @param x2 ball x in world units
     * @param y2 ball y in world units
     */
    public void drawGuideDots(int x1, int y1, int x2, int y2) {
        if (!this.canDraw) {
            return;
        }
        int dx = (x1) * SCALE - x2;
        int dy = (y1) * SCALE - y2;
        int dotX = x2;
        int dotY = y2;
        this.screenGraphics.setColor(200, 200, 200);
        // Draws 11 dots at tenths of the way from the ball to the aim point, both ends included.
        for (int i = 0; i <= 10; i++) {
            this.screenGraphics.drawLine(dotX / SCALE, dotY / SCALE, dotX / SCALE, dotY / SCALE);
            dotX += (dx / 10);
            dotY += (dy / 10);
        }
    }

    /**
     * Draws the cue stick behind the ball, pointing at the aim point and pulled
     * back by {@code length} pixels.
     *
     * @param x1     aim point x in pixels
     * @param y1     aim point y in pixels
     * @param x2     ball x in world units
     * @param y2     ball y in world units
     * @param length pull-back distance
     */
    public void drawCue(int x1, int y1, int x2, int y2, int length) {
        int dx = (x1) * SCALE - x2;
        int dy = (y1) * SCALE - y2;
        int ballX = x2;
        int ballY = y2;
        int unitX = 0;
        int unitY = 0;
        // When the aim point sits exactly on the ball centre there is no direction, and the cue is
        // not drawn.
        if (this.trig.abs(dx) + this.trig.abs(dy) != 0) {
            int dist = TrigTable.isqrt(dx * dx + dy * dy);
            if (dist != 0) {
                // Unit vector towards the aim point, scaled by 100. Multiplying it by k and
                // dividing by SCALE gives k pixels, so the cue spans about 5 to 100 pixels behind
                // the ball.
                unitX = (dx * 100) / dist;
                unitY = (dy * 100) / dist;
            }
            // pullX and pullY are in pixels; they move the whole cue back by length pixels along
            // the aim line.
            int pullX = (-unitX * length) / 100;
            int pullY = (-unitY * length) / 100;

            if (canDraw) {
                this.screenGraphics.setColor(30, 30, 30);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 8) / SCALE - 2, pullY + (ballY - unitY * 8) / SCALE - 2, pullX + (ballX - unitX * 90) / SCALE - 5, pullY + (ballY - unitY * 90) / SCALE - 5);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 8) / SCALE - 2, pullY + (ballY - unitY * 8) / SCALE - 2, pullX + (ballX - unitX * 90) / SCALE - 4, pullY + (ballY - unitY * 90) / SCALE - 4);
                this.screenGraphics.setColor(50, 10, 0);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 5) / SCALE, pullY + (ballY - unitY * 5) / SCALE, pullX + (ballX - unitX * 80) / SCALE - 1, pullY + (ballY - unitY * 80) / SCALE);
                this.screenGraphics.setColor(150, 70, 0);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 5) / SCALE, pullY + (ballY - unitY * 5) / SCALE, pullX + (ballX - unitX * 80) / SCALE, pullY + (ballY - unitY * 80) / SCALE - 1);
                this.screenGraphics.setColor(200, 100, 0);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 5) / SCALE, pullY + (ballY - unitY * 5) / SCALE, pullX + (ballX - unitX * 80) / SCALE, pullY + (ballY - unitY * 80) / SCALE + 1);
                this.screenGraphics.setColor(150, 70, 0);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 5) / SCALE, pullY + (ballY - unitY * 5) / SCALE, pullX + (ballX - unitX * 80) / SCALE + 1, pullY + (ballY - unitY * 80) / SCALE);
                this.screenGraphics.setColor(20, 20, 20);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 80) / SCALE, pullY + (ballY - unitY * 80) / SCALE - 1, pullX + (ballX - unitX * 100) / SCALE, pullY + (ballY - unitY * 100) / SCALE - 1);
                this.screenGraphics.setColor(50, 50, 50);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 80) / SCALE - 1, pullY + (ballY - unitY * 80) / SCALE, pullX + (ballX - unitX * 100) / SCALE - 1, pullY + (ballY - unitY * 100) / SCALE);
                this.screenGraphics.setColor(100, 100, 100);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 80) / SCALE + 1, pullY + (ballY - unitY * 80) / SCALE, pullX + (ballX - unitX * 100) / SCALE + 1, pullY + (ballY - unitY * 100) / SCALE);
                this.screenGraphics.setColor(50, 50, 50);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 80) / SCALE, pullY + (ballY - unitY * 80) / SCALE + 1, pullX + (ballX - unitX * 100) / SCALE, pullY + (ballY - unitY * 100) / SCALE + 1);
                this.screenGraphics.setColor(100, 100, 200);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 7) / SCALE + 1, pullY + (ballY - unitY * 7) / SCALE + 1, pullX + (ballX - unitX * 7) / SCALE - 1, pullY + (ballY - unitY * 7) / SCALE - 1);
                this.screenGraphics.setColor(100, 100, 200);
                this.screenGraphics.drawLine(pullX + (ballX - unitX * 7) / SCALE - 1, pullY + (ballY - unitY * 7) / SCALE + 1, pullX + (ballX - unitX * 7) / SCALE + 1, pullY + (ballY - unitY * 7) / SCALE - 1);
            }
        }
    }

    /**
     * Draws a white line between two screen points.
     *
     * @param x1 start x
     * @param y1 start y
     * @param x2 end x
     * @param y2 end y
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        if (this.canDraw) {
            this.screenGraphics.setColor(255, 255, 255);
            this.screenGraphics.drawLine(x1, y1, x2, y2);
        }
    }

    public PoolCanvas(MIDlet1 midlet) {
        this.midlet = midlet;
        // The game thread starts as soon as the canvas is built; run() does the screen setup
        // itself.
        this.gameThread.start();
    }

    /**
     * Draws the power bar and fires the cue ball when the power key is released.
     */
    public void updateCueBar() {
        int barCount = 0;
        if (this.canDraw) {
            for (int i = 0; i < this.cue.power; i++) {
                barCount = i;
                if (barCount >= 100) {
                    barCount = 100;
                }
                // Bar segments rise from y 200 by 0.6 pixel per power unit, so full power reaches
                // y 140. Red rises from 100 to 250 and green falls from 200 to 140.
                this.screenGraphics.setColor(100 + ((barCount) * 15 / 10), 200 - ((barCount) * 6 / 10), 3);
                this.screenGraphics.fillRect(2, 200 - ((barCount) * 6 / 10), 8, 6);
            }
        }
        // The shot fires on the first frame the power key is up while aiming is allowed. While the
        // key is held, resetShot runs every frame.
        if (this.cueReady & !this.keyStates[KEY_NUM7]) {
            this.cueReady = false;
            this.balls[0].angle = this.aimAngle(this.cue.aimX, this.cue.aimY, this.balls[0].x, this.balls[0].y);
            // Human shots use speed = power * 9, at most 945; the computer uses power * 10.
            this.balls[0].speed = this.cue.power * 9;
            if (hintFrames == 700 & this.cue.power != 0) {
                showHint = false;
                hintFrames = 0;
            }
            if ((this.twoPlayers & this.allBallsStopped())) {
                if ((hintFrames < 700 & this.cue.power != 0 & showHint)) {
                    showHint = false;
                    hintFrames = 0;
                } else {
                    showHint = false;
                }
            }
        } else if (this.cueReady & this.keyStates[KEY_NUM7]) {
            this.turnReady = false;
            this.resetShot();
        }
    }

    /**
     * Resets ball {@code i} to its still frame unless its current frame is one of the four given.
     *
     * @param i    ball index
     * @param zero allowed frame
     * @param one  allowed frame
     * @param two  allowed frame
     * @param nine allowed frame
     */
    public void clearBallAnim(int i, int zero, int one, int two, int nine) {
        if ((this.balls[i].frame != zero) & (this.balls[i].frame != one) & (this.balls[i].frame != two) & (this.balls[i].frame != nine)) {
            this.balls[i].frame = 8;
        }
    }

    /**
     * Draws ball {@code i}. While the hint is active, the active player's own
     * balls are marked with a green circle.
     *
     * @param i ball index, 0 = cue ball
     */
    public void drawBall(int i) {
        int frameBase = this.ballBaseId + (i * 15);
        if (!this.twoPlayers & this.balls[0].speed == 0 & this.currentPlayer == 0 & this.players[this.currentPlayer].group != -1 & i != 0 & hintFrames < 700 & showHint) {
            if (hintFrames < 700) {
                hintFrames++;
            }
            if ((this.currentPlayer == 0 & this.turnReady && this.balls[i].group == this.players[this.currentPlayer].group)) {
                this.screenGraphics.setColor(0, 255, 0);
                if ((this.canDraw & this.frameCounter == 0 & !pendingTurnChange)) {
                    // While the hint is on, a 13-pixel green disc centred on the ball marks the
                    // player's own balls; hintFrames ends it after 700 counts.
                    this.screenGraphics.fillArc(this.balls[i].x / SCALE - 6, this.balls[i].y / SCALE - 5, 13, 13, 1, 360);
                }
            }
        }
        if (this.twoPlayers & this.balls[0].speed == 0 & this.players[this.currentPlayer].group != -1 & i != 0 & hintFrames < 700 & showHint) {
            if (hintFrames < 700) {
                hintFrames++;
            }
            if (this.balls[i].group == this.players[this.currentPlayer].group) {
                this.screenGraphics.setColor(0, 255, 0);
                if ((this.canDraw & this.frameCounter == 0 & !pendingTurnChange)) {
                    this.screenGraphics.fillArc(this.balls[i].x / SCALE - 6, this.balls[i].y / SCALE - 5, 13, 13, 1, 360);
                }
            }
        }
        // Ball positions are centres, so the image is drawn 600 world units (6 pixels) up and left
        // of them. The image slot is ballBaseId + ball * 15 + frame.
        this.drawImageAt(this.balls[i].frame + frameBase, this.balls[i].x - 600, this.balls[i].y - 600);
    }

    /**
     * @return {@code true} when no ball on the table is moving
     *         (in two-player mode moving balls count only until the computer's hand-over)
     */
    public boolean allBallsStopped() {
        for (int i = 0; i < 16; i++) {
            if (!this.balls[i].pocketed) {
                if (this.balls[i].speed > 0) {
                    // In two-player mode, moving balls stop counting once handOver is set.
                    if ((this.twoPlayers & !this.handOver)) {
                        return false;
                    } else if (!this.twoPlayers) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks whether all pocketed balls belong to the same group as the first one.
     * Empties {@link #pottedBalls} if they differ.
     *
     * @return {@code true} if all pocketed balls share one group
     */
    public boolean pottedOneGroup() {
        // pottedBalls must not be empty, since firstElement throws NoSuchElementException
        // otherwise; the callers check isEmpty first.
        int colourIdx = this.balls[this.parseBallId(this.pottedBalls.firstElement())].group;
        if (this.pottedBalls.size() > 1) {
            for (int i = 0; i < this.pottedBalls.size(); i++) {
                if (this.balls[this.parseBallId(this.pottedBalls.elementAt(i))].group != colourIdx) {
                    this.pottedBalls.removeAllElements();
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Assigns the groups after the first legal pot: the shooter gets the group of
     * {@code ball}, the opponent the other one. Potting the 8-ball ends the game.
     *
     * @param ball    index of the pocketed ball
     * @param shooter index of the shooting player
     */
    public void assignGroups(int ball, int shooter) {
        if (!this.foulFlag && !this.simulating && ball != 0) {
            if (this.balls[ball].group != 2) {
                if (this.pottedOneGroup()) {
                    this.players[shooter].group = this.balls[ball].group;
                    // Groups are 0 and 1, so 1 - group gives the other group, just as 1 - shooter
                    // gives the other player.
                    this.players[1 - shooter].group = 1 - this.balls[ball].group;
                    this.groupsAssigned = true;
                }
            } else {
                this.gameOver = true;
                if (this.onEightBall & this.ownBallHit & this.balls[this.parseBallId(this.pottedBalls.firstElement())].group == this.players[this.currentPlayer].group) {
                    this.winner = this.currentPlayer;
                } else {
                    this.winner = 1 - this.currentPlayer;
                }
            }
        }
    }

    /**
     * Passes the turn to the other player.
     */
    public void swapTurn() {
        if ((this.twoPlayers & !this.showHint & this.allBallsStopped())) {
            this.showHint = false;
            hintFrames = 0;
        }
        this.cue.power = 0;
        resetBallAnim();
        // The onTurn flags are swapped and currentPlayer follows them.
        if (this.players[1].onTurn == 1) {
            this.players[0].onTurn = 1;
            this.players[1].onTurn = 0;
            this.currentPlayer = 0;
            if (!this.keyStates[KEY_NUM7]) {
                this.cue.power = 0;
            }
        } else {
            this.currentPlayer = 1;
            this.players[0].onTurn = 0;
            this.players[1].onTurn = 1;
            if (!this.keyStates[KEY_NUM7]) {
                this.cue.power = 0;
            }
        }
        if (!this.twoPlayers & this.currentPlayer == 0) {
            if (!this.showHint & hintFrames > 699) {
                this.showHint = false;
            }
        }
        this.resetShot();
    }

    /**
     * Evaluates the finished shot: fouls on the 8-ball, group assignment and
     * whether the shooter keeps the turn.
     *
     * @param i player index to evaluate
     * @return {@code true} if the player keeps the turn
     */
    public boolean checkShotEnd(int i) {
        // Group 2 means the player has cleared their group and is on the 8-ball.
        if (this.players[this.currentPlayer].group == 2) {
            if (this.lastPottedBall == 0) {
                this.gameOver = true;
                this.winner = 1 - this.currentPlayer;
                return false;
            }
        } else if (this.lastPottedBall == 8) {
            this.gameOver = true;
            this.winner = 1 - this.currentPlayer;
        }
        if (!this.simulating && (this.players[0].group == -1 & this.players[1].group == -1) && !this.pottedBalls.isEmpty()) {
            if (this.players[0].onTurn == 1) {
                this.ownBallHit = true;
                if (!this.foulFlag) {
                    this.assignGroups(this.parseBallId(this.pottedBalls.firstElement()), this.players[0].index);
                }
            } else {
                this.ownBallHit = true;
                if (!this.foulFlag) {
                    this.assignGroups(this.parseBallId(this.pottedBalls.firstElement()), this.players[1].index);
                }
            }
        }
        if ((this.players[0].group != -1 & this.players[1].group != -1)) {
            if (this.targetBall != -1 && this.balls[this.targetBall].group == this.players[i].group) {
                this.ownBallHit = true;
            }
            if ((this.lastPottedBall != -1 & this.lastPottedBall != 0) && this.balls[this.lastPottedBall].group == this.players[i].group) {
                this.ownBallPotted = true;
            }
            if (this.ballInPocket != -1) {
                this.foulFlag = true;
            }
        }
        if (this.groupsAssigned && this.foulFlag) {
            this.players[0].group = -1;
            this.players[1].group = -1;
        }
        // The turn is kept only if an own ball was hit first, an own ball was potted and there was
        // no foul. On the 8-ball the 8 must also have gone down; before that it must not have.
        if (!this.onEightBall) {
            return (this.ownBallHit & !this.foulFlag & this.ownBallPotted & !this.eightBallPotted);
        } else {
            return (this.ownBallHit & !this.foulFlag & this.ownBallPotted & this.eightBallPotted);
        }
    }

    /**
     * Checks whether the current player has no balls of their group left; the
     * player then moves on to the 8-ball (group 2).
     *
     * @return {@code true} if the game is over or the player's group is cleared
     */
    public boolean checkGroupCleared() {
        if (this.gameOver) {
            return true;
        }
        if (this.players[this.currentPlayer].group != -1) {
            for (int i = 1; i < 16; i++) {
                // The 8-ball is never counted as a group ball.
                if ((this.players[this.currentPlayer].group != 2 && (i != 0 & i != 8)) && this.balls[i].group == this.players[this.currentPlayer].group) {
                    if (!this.balls[i].pocketed) {
                        return false;
                    }
                }
            }
            // The switch to group 2 happens only with all balls at rest; while balls roll the
            // method still returns true.
            if (this.allBallsStopped()) {
                this.players[this.currentPlayer].group = 2;
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the shot message ("scratch", "change turn", "not own ball")
     * for 70 frames. No-op during simulation.
     */
    public void showShotMessages() {
        this.frameCounter = 0;
        showHint = false;
        this.markFrameTime();
        if (!this.simulating) {
            // 70 frames at 60 ms show the message for about 4.2 seconds, and no ball moves during
            // that time.
            while (this.frameCounter < 70) {
                this.frameCounter++;
                if ((this.foulFlag | this.balls[0].pocketed | scratchFlag & this.players[1 - this.currentPlayer].group == 2)) {
                    this.gameOver = true;
                    this.winner = this.currentPlayer;
                    return;
                }
                if ((this.foulFlag | this.balls[0].pocketed | scratchFlag & this.players[this.currentPlayer].group != 2) & !this.simulating) {
                    this.drawCenteredText(0, this.screenWidth * 50, this.screenHeight * 50, "scratch");
                } else if ((changeTurnFlag | ownBallHit & this.players[0].group != -1 & !this.foulFlag & !this.gameOver & !this.balls[0].pocketed & !ownBallPotted & this.cue.power < 5)) {
                    this.drawCenteredText(0, this.screenWidth * 50, this.screenHeight * 50, "change turn");
                } else if (!ownBallHit & this.players[0].group != -1 & !this.foulFlag & !this.gameOver & !this.balls[0].pocketed & this.cue.power < 5) {
                    this.drawCenteredText(0, this.screenWidth * 50, this.screenHeight * 50, "not own ball");
                }
                this.refreshScreen();
                this.frameDelay(60);
            }
            this.markFrameTime();
            this.scratchFlag = false;
            this.pendingTurnChange = false;
            changeTurnFlag = false;
        }
    }

    /**
     * Computes the centroid of the computer's remaining balls (or of all balls
     * before groups are assigned) into {@link #centroidX} / {@link #centroidY}.
     */
    public void computeBallCentroid() {
        // When players[1] is on the 8-ball (group 2), no ball is collected and the previous
        // centroid is kept.
        if (this.players[1].group != -1 & this.players[1].group != 2) {
            for (int i = 1; i < 16; i++) {
                if ((!this.balls[i].pocketed && this.balls[i].group == this.players[1].group)) {
                    this.centroidBalls.addElement(this.intToString(i));
                }
            }
        } else if (this.players[1].group != 2) {
            for (int i = 1; i < 16; i++) {
                if (!this.balls[i].pocketed) {
                    this.centroidBalls.addElement(this.intToString(i));
                }
            }
        }
        int sumX = 0;
        int sumY = 0;
        if (!this.centroidBalls.isEmpty()) {
            for (int i = 0; i < this.centroidBalls.size(); i++) {
                try {
                    sumX += this.balls[this.parseBallId(this.centroidBalls.elementAt(i))].x;
                    sumY += this.balls[this.parseBallId(this.centroidBalls.elementAt(i))].y;
                } catch (Exception e) {
                    System.out.println("********************************baricentro");
                }
            }
            // Integer mean; 15 balls at up to 16000 each stay far inside int range.
            if (this.centroidBalls.size() != 0) {
                this.centroidX = sumX / this.centroidBalls.size();
                this.centroidY = sumY / this.centroidBalls.size();
            }
            this.centroidBalls.removeAllElements();
            return;
        }
    }

    /**
     * Resets the per-shot state. After a foul the cue ball is put back on the
     * table, clear of the other balls.
     */
    public void resetShot() {
        // changeTurnFlag is worked out from the finished shot's flags, so it must run before they
        // are cleared below.
        if (this.ownBallHit & this.players[0].group != -1 & !this.foulFlag & !this.gameOver & !this.balls[0].pocketed & !ownBallPotted & this.cue.power < 5) {
            changeTurnFlag = true;
        }
        resetBallAnim();
        this.clearPottedBalls();
        this.groupsAssigned = false;
        this.targetBall = -1;
        this.ownBallHit = false;
        this.lastPottedBall = -1;
        this.ownBallPotted = false;
        int i = 1;
        if (this.foulFlag & !this.simulating) {
            this.balls[0].x = 9000;
            this.balls[0].y = 16600;
            this.balls[0].speed = 0;
            this.balls[0].pocketed = false;
            for (i = 1; i < 16; i++) {
                if (!this.balls[i].pocketed) {
                    // After a foul the cue ball is pushed right in steps of 1200 until it is at
                    // least 1200 from each ball on the table. Past x 15000 it restarts at 9000 and
                    // moves left instead. Example: a ball at (9500, 16600) is 500 away, so x goes
                    // to 10200 (700 away), then 11400 (1900 away).
                    while (this.ballDistance(0, i) < 1200) {
                        this.balls[0].x += 600;
                        this.balls[0].x += 600;
                    }
                    if (this.balls[0].x > 15000) {
                        this.balls[0].x = 9000;
                        while (this.ballDistance(0, i) < 1200) {
                            this.balls[0].x -= 600;
                            this.balls[0].x -= 600;
                        }
                    }
                }
            }
            this.refreshScreen();
        }
        this.ballInPocket = -1;
        this.foulFlag = false;
        this.frameCounter = 0;
    }

    /**
     * Draws a small yellow cross at the aim point while a shot can be aimed.
     */
    public void drawAimCross() {
        if (this.cueReady && this.canDraw) {
            this.screenGraphics.setColor(250, 250, 0);
            this.screenGraphics.drawLine(this.cue.aimX, this.cue.aimY, this.cue.aimX, this.cue.aimY);
            this.screenGraphics.drawLine(this.cue.aimX, this.cue.aimY + 3, this.cue.aimX, this.cue.aimY + 7);
            this.screenGraphics.drawLine(this.cue.aimX, this.cue.aimY - 3, this.cue.aimX, this.cue.aimY - 7);
            this.screenGraphics.drawLine(this.cue.aimX - 3, this.cue.aimY, this.cue.aimX - 7, this.cue.aimY);
            this.screenGraphics.drawLine(this.cue.aimX + 3, this.cue.aimY, this.cue.aimX + 7, this.cue.aimY);
        }
    }

    /**
     * Advances ball {@code i} by one physics tick: slows it down, saves the old
     * position, moves it, picks the rolling frame from the direction, then checks
     * pockets and cushions.
     *
     * @param i ball index, 0 = cue ball
     */
    public void updateBall(int i) {
        if (i < 0 | i > 15)
            System.out.println("******************************************hball");
        int frameSet = this.ballBaseId + (i * 15);
        // Friction per tick takes off 1/40 of the speed plus the trig.sign term. Example: 900
        // becomes 900 - 22 - 1 = 877. Below 40 the integer division contributes nothing, so a slow
        // ball is slowed only by the trig.sign term.
        this.balls[i].speed = balls[i].speed - (balls[i].speed / 40) - trig.sign(balls[i].speed);
        this.balls[i].previousX = this.balls[i].x;
        this.balls[i].previousY = this.balls[i].y;
        // Movement follows the same angle convention as aimAngle: the sin part is added to x and
        // the cos part is subtracted from y, so a positive cos component moves the ball up the
        // screen. The division by 67 sets how many world units a given speed covers per tick.
        this.balls[i].x += trig.sin(this.balls[i].angle) * this.balls[i].speed / 67;
        this.balls[i].y -= trig.cos(this.balls[i].angle) * this.balls[i].speed / 67;
        // Only a moving ball changes its picture, and rollStep 0 always shows frame 8. In the
        // upward sector 332..22 the cycle is 8, 9, 0, 1. Every other sector of about 45 degrees
        // cycles 8, X, 9, Y, and opposite sectors use the same two frames in reverse order, e.g. 5
        // then 4 for 67..112 and 4 then 5 for 245..288.
        if (this.balls[i].speed != 0) {
            int angle = this.balls[i].angle;
            if ((angle >= 332 & angle <= 360) | (angle >= 0 & angle <= 22)) {
                if (this.balls[i].rollStep == 0) {
                    this.balls[i].frame = 8;
                }
                if (this.balls[i].rollStep == 1) {
                    this.balls[i].frame = 9;
                }
                if (this.balls[i].rollStep == 2) {
                    this.balls[i].frame = 0;
                }
                if (this.balls[i].rollStep == 3) {
                    this.balls[i].frame = 1;
                }
            } else if (angle >= 23 & angle <= 66) {
                if (this.balls[i].rollStep == 0) {
                    this.balls[i].frame = 8;
                }
                if (this.balls[i].rollStep == 1) {
                    this.balls[i].frame = 7;
                }
                if (this.balls[i].rollStep == 2) {
                    this.balls[i].frame = 9;
                }
                if (this.balls[i].rollStep == 3) {
                    this.balls[i].frame = 6;
                }
            } else if (angle >= 67 & angle <= 112) {
                if (this.balls[i].rollStep == 0) {
                    this.balls[i].frame = 8;
                }
                if (this.balls[i].rollStep == 1) {
                    this.balls[i].frame = 5;
                }
                if (this.balls[i].rollStep == 2) {
                    this.balls[i].frame = 9;
                }
                if (this.balls[i].rollStep == 3) {
                    this.balls[i].frame = 4;
                }
            } else if (angle >= 113 & angle <= 156) {
                if (this.balls[i].rollStep == 0) {
                    this.balls[i].frame = 8;
                }
                if (this.balls[i].rollStep == 1) {
                    this.balls[i].frame = 3;
                }
                if (this.balls[i].rollStep == 2) {
                    this.balls[i].frame = 9;
                }
                if (this.balls[i].rollStep == 3) {
                    this.balls[i].frame = 2;
                }
            } else if (angle >= 156 & angle <= 200) {
                if (this.balls[i].rollStep == 0) {
                    this.balls[i].frame = 8;
                }
                if (this.balls[i].rollStep == 1) {
                    this.balls[i].frame = 3;
                }
                if (this.balls[i].rollStep == 2) {
                    this.balls[i].frame = 9;
                }
                if (this.balls[i].rollStep == 3) {
                    this.balls[i].frame = 2;
                }
            } else if (angle >= 201 & angle <= 244) {
                if (this.balls[i].rollStep == 0) {
                    this.balls[i].frame = 8;
                }
                if (this.balls[i].rollStep == 1) {
                    this.balls[i].frame = 6;
                }
                if (this.balls[i].rollStep == 2) {
                    this.balls[i].frame = 9;
                }
                if (this.balls[i].rollStep == 3) {
                    this.balls[i].frame = 7;
                }
            } else if (angle >= 245 & angle <= 288) {
                if (this.balls[i].rollStep == 0) {
                    this.balls[i].frame = 8;
                }
                if (this.balls[i].rollStep == 1) {
                    this.balls[i].frame = 4;
                }
                if (this.balls[i].rollStep == 2) {
                    this.balls[i].frame = 9;
                }
                if (this.balls[i].rollStep == 3) {
                    this.balls[i].frame = 5;
                }
            } else if (angle >= 289 & angle <= 332) {
                if (this.balls[i].rollStep == 0) {
                    this.balls[i].frame = 8;
                }
                if (this.balls[i].rollStep == 1) {
                    this.balls[i].frame = 2;
                }
                if (this.balls[i].rollStep == 2) {
                    this.balls[i].frame = 9;
                }
                if (this.balls[i].rollStep == 3) {
                    this.balls[i].frame = 3;
                }
            }
        }
        // rollDistance gains speed/10 each tick, and each time it passes 50 rollStep advances
        // through 0..3. At speed 900 it gains 90 a tick, so the step advances every tick; at speed
        // 200 it gains 20 and advances about every third tick.
        this.balls[i].rollDistance = this.balls[i].rollDistance + (this.balls[i].speed / 10);
        if (this.balls[i].rollDistance > 50) {
            this.balls[i].rollDistance = 0;
            this.balls[i].rollStep = this.balls[i].rollStep + 1;
        }
        // Wrapping rollStep makes the four-step picture cycle repeat.
        if (this.balls[i].rollStep > 3) {
            this.balls[i].rollStep = 0;
        }
        // Pockets are tested after the move and before the cushions; bounceBall tests them again
        // beside each cushion segment.
        this.checkPockets(i);
        this.bounceBall(i);
    }

    /**
     * Sets the centres of the six pockets (world units).
     */
    public void initPockets() {
        try {
            this.pockets[0] = new Bounds();
            // Corner pockets sit near y 1200 and y 19600; the middle pockets at y 10500 lie in the
            // gap between the side cushion segments (9700..11100).
            this.pockets[0].x = 2500;
            this.pockets[0].y = 1200;
            this.pockets[1] = new Bounds();
            this.pockets[1].x = 1700;
            this.pockets[1].y = 10500;
            this.pockets[2] = new Bounds();
            this.pockets[2].x = 2500;
            this.pockets[2].y = 19600;
            this.pockets[3] = new Bounds();
            this.pockets[3].x = 15100;
            this.pockets[3].y = 19600;
            this.pockets[4] = new Bounds();
            this.pockets[4].x = 15900;
            this.pockets[4].y = 10500;
            this.pockets[5] = new Bounds();
            this.pockets[5].x = 15000;
            this.pockets[5].y = 1200;
        } catch (Exception e) {
        }
    }

    /**
     * Plots a single pixel at each pocket centre.
     */
    public void drawPockets() {
        if (this.canDraw) {
            for (int i = 0; i < 6; i++) {
                // Each pocket is plotted in whatever colour was set last.
                this.screenGraphics.drawLine(this.pockets[i].x / SCALE, this.pockets[i].y / SCALE, this.pockets[i].x / SCALE, this.pockets[i].y / SCALE);
            }
            return;
        }
    }

    /**
     * Parses {@code id.toString()} as an integer.
     *
     * @param id the object to parse
     * @return the integer value
     */
    public int parseBallId(Object id) {
        return Integer.parseInt(id.toString());
    }

    /**
     * Parses a string to a decimal integer.
     *
     * @param value the numeric string to parse
     * @return the parsed integer
     */
    public int parseIntValue(String value) {
        return Integer.parseInt(value.toString());
    }

    /**
     * Converts an object to its string representation.
     *
     * @param obj the object to stringify
     * @return the string form of {@code obj}
     */
    public String objectToString(Object obj) {
        return obj.toString();
    }

    /**
     * Returns a decimal string representation of the given integer.
     *
     * @param index the integer to convert
     * @return the base-10 string representation
     */
    public String intToString(int index) {
        return Integer.toString(index);
    }

    /**
     * Returns the ball at the position of {@code id} in {@link #pottedBalls},
     * or {@code null} if the lookup fails.
     *
     * @param id the item to search for
     * @return the corresponding {@link GameState}, or {@code null}
     */
    public GameState ballOf(Object id) {
        try {
            return this.balls[this.pottedBalls.indexOf(id)];
        } catch (Exception e) {
            System.out.println("***************************************palla");
            return null;
        }
    }

    /**
     * Clears the list of balls pocketed on this shot.
     */
    public void clearPottedBalls() {
        pottedBalls.removeAllElements();
    }

    /**
     * Tests whether ball {@code id} has fallen into a pocket (within 1000 world
     * units of its centre on both axes) and applies the consequences: sound,
     * 8-ball rules, own-ball tracking, cue-ball foul and the simulation score.
     *
     * @param id ball index, 0 = cue ball
     */
    public void checkPockets(int id) {

        if (id < 0 | id > 15) System.out.println("*************************buca");
        for (int i = 0; i < 6; i++) {
            // 1000 world units is 10 pixels on each axis from a pocket centre. The !pocketed term
            // makes a ball count only once, although updateBall and bounceBall together call this
            // up to five times per tick.
            if ((trig.abs(this.balls[id].x - this.pockets[i].x) < 1000) & (trig.abs(this.balls[id].y - this.pockets[i].y) < 1000) & (!this.balls[id].pocketed)) {
                // No sound plays while simulating, so the computer's trial shots stay silent.
                if (!this.simulating && this.soundOn) {
                    this.playSound(0);
                }
                this.balls[id].pocketed = true;
                if (!this.simulating & id == 0 & this.balls[0].pocketed) {
                    this.scratchFlag = true;
                }
                this.pocketHit = true;
                // Trial shots are never added to pottedBalls, so the list describes only the real
                // shot.
                if (!this.simulating) {
                    this.pottedBalls.addElement(Integer.toString(id));
                }
                if (!this.gameOver & !this.simulating) {
                    if (id == 8) {
                        this.eightBallPotted = true;
                        this.onEightBall = true;
                        if (this.onEightBall & this.targetBall == 8 & this.players[this.currentPlayer].group == 2) {
                            this.gameOver = true;
                            this.winner = this.currentPlayer;
                        } else {
                            this.gameOver = true;
                            this.winner = 1 - this.currentPlayer;
                        }
                    }
                } else if (this.simulating & id == 8 & !this.onEightBall) {
                    // In a trial shot, potting the 8-ball before the player is on it sets the
                    // score to -50, replacing anything gained so far. Once the player is on the
                    // 8-ball it adds 40 instead.
                    this.aiScore = -50;
                } else if (this.simulating & id == 8 & this.onEightBall) {
                    this.aiScore += 40;
                } else if (this.simulating & id != 0) {
                }
                if (!this.simulating) {
                    // Only the first qualifying pot of the shot sets ownBallPotted; later
                    // own-group pots only update lastPottedBall.
                    if ((this.lastPottedBall == -1 & this.ballInPocket != 1)) {
                        if (this.players[this.currentPlayer].group != -1) {
                            if (this.balls[id].group == this.players[this.currentPlayer].group) {
                                this.ownBallPotted = true;
                                this.lastPottedBall = id;
                            }
                        } else {
                            if (id != 0) {
                                this.ownBallPotted = true;
                                this.lastPottedBall = id;
                                if (this.players[this.currentPlayer].group == 2) {
                                    this.gameOver = true;
                                    this.winner = 1 - this.currentPlayer;
                                }
                            }
                        }
                    } else {
                        if (this.balls[id].group == this.players[this.currentPlayer].group) {
                            this.lastPottedBall = id;
                        }
                    }
                }
                // A real cue-ball pot is a foul. Setting ballInPocket to 1 also stops any later
                // pot in the same shot from counting as the first own ball (see the test above).
                if ((id == 0 & !this.simulating)) {
                    this.aiScore = -30;
                    this.ballInPocket = 1;
                    this.foulFlag = true;
                } else if (this.simulating) {
                    // In a trial shot with groups set, a first contact on a ball outside the
                    // computer's group sets the score to -30. Before groups are set, each potted
                    // ball costs 5.
                    if (this.players[this.currentPlayer].group != -1) {
                        if (this.computerTarget != -1 && this.balls[this.computerTarget].group != this.players[this.currentPlayer].group) {
                            this.aiScore = -30;
                        }
                    } else {
                        this.aiScore -= 5;
                    }
                }
            } else {
                this.pocketHit = false;
            }
        }
    }

    /**
     * Tests all ball pairs for a collision (within 1000 world units on both axes
     * and at most 1150 apart), records the first ball touched by the cue ball and
     * resolves the collision.
     */
    public void checkCollisions() {
        int i;
        int j;
        // ballsMoving is rebuilt by the caller each tick before this call; when no ball moved
        // there is nothing to test.
        if (!this.ballsMoving) {
            return;
        }
        // Each pair is taken once per tick with i < j. A ball can still collide with several
        // others in the same tick, and each collision is resolved in turn.
        for (i = 0; i < 15; i++) {
            for (j = i + 1; j < 16; j++) {
                if ((!this.balls[i].pocketed & !this.balls[j].pocketed)) {
                    // The box test on both axes rejects far pairs before the square root, and it
                    // keeps the squared distance under 2,000,000. Pairs inside the box can still
                    // be up to about 1414 apart on the diagonal, which is why the 1150 check
                    // follows.
                    if ((trig.abs(this.balls[i].x - this.balls[j].x) <= 1000) & (trig.abs(this.balls[i].y - this.balls[j].y) <= 1000)) {
                        if (TrigTable.isqrt((this.balls[i].x - this.balls[j].x) * (this.balls[i].x - this.balls[j].x) + (this.balls[i].y - this.balls[j].y) * (this.balls[i].y - this.balls[j].y)) <= 1150) {
                            if (!this.simulating) {
                                // Only the first ball the cue ball touches is recorded. Real and
                                // trial shots use separate fields, so a simulation leaves
                                // targetBall alone.
                                if (this.targetBall == -1) {
                                    if (i == 0) {
                                        this.targetBall = j;
                                    } else if (j == 0) {
                                        this.targetBall = i;
                                    }
                                }
                            } else {
                                if (this.computerTarget == -1) {
                                    if (i == 0) {
                                        this.computerTarget = j;
                                    } else if (j == 0) {
                                        this.computerTarget = i;
                                    }
                                }
                            }
                            this.resolveCollision(i, j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the distance (world units) between balls {@code id1} and {@code id2}.
     *
     * @param id1 first ball index
     * @param id2 second ball index
     * @return distance in world units
     */
    public int ballDistance(int id1, int id2) {
        if (id1 < 0 | id2 < 0 | id1 > 15 | id2 > 15) {
            System.out.println("***********************dist");
        }
        int dx = this.balls[id1].x - this.balls[id2].x;
        int dy = this.balls[id1].y - this.balls[id2].y;
        // For on-table positions the squares fit in int: 16000² plus 19600² is about 640,000,000.
        return TrigTable.isqrt(dx * dx + dy * dy);
    }

    /**
     * Moves two balls apart along the given direction.
     *
     * @param amount distance factor
     * @param first  first ball index (moved backwards)
     * @param second second ball index (moved forwards)
     * @param dirY   y component of the direction, scaled by 100
     * @param dirX   x component of the direction, scaled by 100
     */
    public void separateBalls(int amount, int first, int second, int dirY, int dirX) {
        try {
            // dirX and dirY are scaled by 100, so amount 100 moves each ball by the full direction
            // vector in world units.
            this.balls[first].x = this.balls[first].x - dirX * amount / 100;
            this.balls[first].y = this.balls[first].y - dirY * amount / 100;
            this.balls[second].x = this.balls[second].x + dirX * amount / 100;
            this.balls[second].y = this.balls[second].y + dirY * amount / 100;
        } catch (Exception e) {
            System.out.println("****************************repos");
        }
    }

    /**
     * Resolves a collision between balls {@code i} and {@code j}: both are moved
     * back to their previous positions, their velocities are split into components
     * along and across the line of contact and recombined into new speeds and angles.
     *
     * @param i first ball index
     * @param j second ball index
     */
    public void resolveCollision(int i, int j) {
        try {
            this.balls[i].collided = 1;
            this.balls[j].collided = 1;
        } catch (Exception e) {
            System.out.println("*****************************coll");
        }
        // Both balls go back to where they stood before this tick's move, so they no longer
        // overlap while the new directions are worked out. updateBall must have run this tick for
        // previousX/previousY to hold that position.
        this.balls[i].x = this.balls[i].previousX;
        this.balls[i].y = this.balls[i].previousY;
        this.balls[j].x = this.balls[j].previousX;
        this.balls[j].y = this.balls[j].previousY;
        int dx = this.balls[i].x - this.balls[j].x;
        int dy = this.balls[i].y - this.balls[j].y;
        int dist = TrigTable.isqrt(dx * dx + dy * dy);
        // Two balls with the same previous position would give dist 0. Forcing 1 avoids the
        // division by zero, but the contact direction is then arbitrary.
        if (dist == 0) {
            dist = 1;
        }
        // This is the same argument form that aimAngle passes to findAngleCos, with (dx, dy) taken
        // as ball i minus ball j. So normalAngle points from ball j towards ball i, and
        // oppositeAngle points from i towards j.
        int nx = -(dy * 100) / dist;
        int ny = dx * 100 / dist;
        int normalAngle = this.trig.findAngleCos(nx, ny);
        int oppositeAngle = (int) this.trig.floorMod(normalAngle + 180, 360L);
        int relAngleI = (int) this.trig.floorMod(this.trig.subtract(this.balls[i].angle, oppositeAngle), 360L);
        // Each ball's heading is measured against the contact line pointing into the other ball: i
        // against oppositeAngle (towards j), j against normalAngle (towards i).
        int relAngleJ = (int) this.trig.floorMod(this.trig.subtract(this.balls[j].angle, normalAngle), 360L);
        this.balls[i].velocity.across = trig.sin(relAngleI) * this.balls[i].speed / 100;
        this.balls[i].velocity.along = -trig.cos(relAngleI) * this.balls[i].speed / 100;
        this.balls[j].velocity.across = trig.sin(relAngleJ) * this.balls[j].speed / 100;
        this.balls[j].velocity.along = -trig.cos(relAngleJ) * this.balls[j].speed / 100;
        // The along-line components are exchanged between the two balls: i keeps its own across
        // component and takes j's along component, and j the reverse. With a moving ball hitting a
        // still one head-on, across is 0 for both, so the mover ends with speed 0 and the struck
        // ball takes its full speed.
        int speedI = TrigTable.isqrt(this.balls[i].velocity.across * this.balls[i].velocity.across + this.balls[j].velocity.along * this.balls[j].velocity.along);
        int speedJ = TrigTable.isqrt(this.balls[j].velocity.across * this.balls[j].velocity.across + this.balls[i].velocity.along * this.balls[i].velocity.along);
        int newAngleI = -1;
        int newAngleJ = -1;
        if (speedI != 0) {
            newAngleI = (int) this.trig.floorMod(
                    this.trig.findAngleCos(this.balls[j].velocity.along * 100 / speedI, this.balls[i].velocity.across * 100 / speedI)
                            + oppositeAngle, 360L);
        }
        if (speedJ != 0) {
            newAngleJ = (int) this.trig.floorMod(
                    this.trig.findAngleCos(this.balls[i].velocity.along * 100 / speedJ, this.balls[j].velocity.across * 100 / speedJ)
                            + normalAngle, 360L);
        }
        this.balls[i].speed = speedI;
        this.balls[j].speed = speedJ;
        this.balls[i].angle = newAngleI;
        this.balls[j].angle = newAngleJ;
    }

    /**
     * Marks ball {@code id} as out of play when it leaves the screen area.
     *
     * @param id ball index
     */
    public void checkBounds(int id) {
        if (id < 0 | id > 15) {
            System.out.println("*************************prob");
        }
        // Screen size times SCALE gives world units; for example, a 176-pixel-wide screen gives a
        // limit of 17600.
        if ((this.balls[id].x < 0 | this.balls[id].y < 0 | this.balls[id].x > this.screenWidth * SCALE | this.balls[id].y > this.screenHeight * SCALE)) {
            this.balls[id].pocketed = true;
        }
    }

    /**
     * Bounces ball {@code id} off the four cushions, reflecting its angle and
     * clamping its position; outside the cushion segments the pockets are checked.
     *
     * @param id ball index
     */
    public void bounceBall(int id) {
        if (!this.balls[id].pocketed) {
            // A ball that leaves the screen rectangle is taken out of play as if it had been
            // pocketed.
            this.checkBounds(id);

            // The long cushions span only x 3500..14000, and the side cushions span y 1900..9700
            // and 11100..18800. Outside these segments the ball is in a pocket mouth, so the
            // pockets are tested instead of bouncing.
            if ((this.balls[id].y > 18900) & (this.balls[id].x > 3500) & (this.balls[id].x < 14000)) {
                this.balls[id].angle = this.trig.addAngles(360, this.balls[id].angle);
                // Putting y back on the cushion line stops the same test from firing again next
                // tick while the ball is still past it. The top cushion uses y 2000, the left x
                // 3300 and the right x 14200 in the same way.
                this.balls[id].y = 18900;
                if (this.balls[id].speed == 0) {
                }
            } else {
                this.checkPockets(id);
            }
            if ((this.balls[id].y < 2000) & (this.balls[id].x > 3500) & (this.balls[id].x < 14000)) {
                this.balls[id].angle = this.trig.addAngles(180, this.balls[id].angle);
                this.balls[id].y = 2000;
                if (this.balls[id].speed == 0) {
                }
            } else {
                this.checkPockets(id);
            }
            if ((this.balls[id].x < 3300) & ((this.balls[id].y > 1900 & this.balls[id].y < 9700) | (this.balls[id].y > 11100 & this.balls[id].y < 18800))) {
                this.balls[id].angle = this.trig.addAngles(90, this.balls[id].angle);
                this.balls[id].x = 3300;
                if (this.balls[id].speed == 0) {
                }
            } else {
                this.checkPockets(id);
            }
            if ((this.balls[id].x > 14200) & ((this.balls[id].y > 1900 & this.balls[id].y < 9700) | (this.balls[id].y > 11100 & this.balls[id].y < 18800))) {
                this.balls[id].angle = this.trig.addAngles(270, this.balls[id].angle);
                this.balls[id].x = 14200;
                if (this.balls[id].speed == 0) {
                }
            } else {
                this.checkPockets(id);
            }
        }
    }

    /**
     * Draws a blinking underscore cursor: 10 frames on, 10 frames off.
     *
     * @param x screen x
     * @param y screen y
     */
    public void drawBlink(int x, int y) {
        if (this.canDraw) {
            this.screenGraphics.setColor(255, 255, 255);
            this.cursorBlink++;
            if (this.canDraw & this.cursorBlink < 10) {
                this.screenGraphics.drawLine(x, y + 13, x + 7, y + 13);
            }
            if (this.cursorBlink > 20) {
                this.cursorBlink = 0;
            }
        }
    }

    /**
     * Text-entry screen for the player names. Empty names fall back to
     * "player 1", "player 2" or "computer".
     */
    public void readPlayerNames() {
        this.cursorBlink = 0;
        inputActive = true;
        String typed = "";
        int i = 0;
        this.screenGraphics.setColor(255, 255, 255);
        while (inputActive) {
            if (this.canDraw) {
                this.screenGraphics.setColor(0, 0, 0);
                this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
            this.drawImageAt(17, ((this.screenWidth - images[17].getWidth()) / 2) * SCALE, 0);
            this.drawText(0, 500, screenHeight * SCALE - 1500, "ok");
            if (!this.twoPlayers) {
                this.drawText(0, 1000, 5000, "player 1 name");
                if (this.keyStates[6] | this.keyStates[7]) {
                    this.keyStates[6] = false;
                    this.keyStates[7] = false;
                    this.players[0].playerName = typed.toLowerCase();
                    // An empty or single-space name is replaced by the default name.
                    if (this.players[0].playerName.compareTo("") == 0 | this.players[0].playerName.compareTo(" ") == 0) {
                        this.players[0].playerName = "player 1";
                    }
                    inputActive = false;
                }
                handleMenuBack();
            } else {
                if (i == 0) {
                    this.drawText(0, 1000, 5000, "player 1 name");
                } else {
                    this.drawText(0, 1000, 5000, "player 2 name");
                }
                this.screenGraphics.setColor(255, 255, 255);
                if (this.keyStates[6] | this.keyStates[7]) {
                    this.keyStates[6] = false;
                    this.keyStates[7] = false;
                    if (i == 0) {
                        this.players[0].playerName = typed.toLowerCase();
                        if (this.players[0].playerName.compareTo("") == 0 | this.players[0].playerName.compareTo(" ") == 0) {
                            this.players[0].playerName = "player 1";
                        }
                        i = 1;
                        typed = "";
                    } else {
                        this.players[1].playerName = typed.toLowerCase();
                        if (this.players[0].playerName.compareTo("") == 0 | this.players[0].playerName.compareTo(" ") == 0) {
                            this.players[0].playerName = "player 1";
                        }
                        if (this.twoPlayers & this.players[1].playerName.compareTo("") == 0 | this.players[1].playerName.compareTo(" ") == 0) {
                            this.players[1].playerName = "player 2";
                        }
                        if (!this.twoPlayers & this.players[1].playerName.compareTo("") == 0 | this.players[1].playerName.compareTo(" ") == 0) {
                            this.players[1].playerName = "computer";
                        }
                        inputActive = false;
                    }
                }
            }
            if (this.keyStates[KEY_POUND]) {
                this.keyStates[KEY_POUND] = false;
                this.players[0].playerName = typed.toLowerCase();
                if (this.players[0].playerName.compareTo("") == 0 | this.players[0].playerName.compareTo(" ") == 0) {
                    this.players[0].playerName = "player 1";
                }
                if (this.twoPlayers & this.players[1].playerName.compareTo("") == 0 | this.players[1].playerName.compareTo(" ") == 0) {
                    this.players[1].playerName = "player 2";
                }
                if (!this.twoPlayers & this.players[1].playerName.compareTo("") == 0 | this.players[1].playerName.compareTo(" ") == 0) {
                    this.players[1].playerName = "computer";
                }
                inputActive = false;
                inTableChoice = false;
                menuDone = true;
                inModeMenu = false;
                inMainMenu = true;
            }
            if (this.keyStates[3]) {
                this.keyStates[3] = false;
                if (typed.length() > 0) {
                    typed = typed.substring(0, typed.length() - 1);
                }
            }
            // typeChar is called only below 10 characters, which caps names at 10.
            if (typed.length() < 10) {
                typed = typeChar(typed);
            }
            this.drawText(0, 500, 8000, typed.toLowerCase());
            // The cursor moves 11 pixels per character, starting at x 5.
            this.drawBlink(5 + (typed.length()) * 11, 82);
            this.refreshScreen();
            this.frameDelay(80);
        }
        inputActive = false;
    }

    /**
     * Table-selection screen with four panels. Once a table is chosen the
     * selection blinks; after more than 10 blink cycles the game starts.
     */
    public void chooseTableLoop() {
        if (inTableChoice) {
            if (!inMainMenu) this.menuDone = false;
            this.selectedTable = 0;
            while (!this.menuDone) {
                if (this.canDraw) {
                    this.screenGraphics.setColor(0, 0, 0);
                    this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                this.drawText(0, 600, screenHeight * SCALE - 4500, chooseTableText);

                handleInput();
                if (this.canDraw) {
                    if (!tableChosen) {
                        if (this.selectedTable == 0) {
                            this.highlightLevel = 100;
                        } else {
                            this.highlightLevel = 0;
                        }
                        this.screenGraphics.setColor(0, 130 + this.highlightLevel, 130 + this.highlightLevel);
                        // Panels sit at 1/6 and 5/6 of the free width and at 1/6 and 4/6 of the
                        // free height; each coloured frame is 2 pixels larger on every side.
                        this.screenGraphics.fillRect((this.screenWidth - images[13].getWidth()) / 6 - 2, (this.screenHeight - images[13].getHeight()) / 6 - 2, images[13].getWidth() + 4, images[13].getHeight() + 4);
                        if (this.selectedTable == 1) {
                            this.highlightLevel = 100;
                        } else {
                            this.highlightLevel = 0;
                        }
                        this.screenGraphics.setColor(0, 130 + this.highlightLevel, 130 + this.highlightLevel);
                        this.screenGraphics.fillRect(5 * (this.screenWidth - images[14].getWidth()) / 6 - 2, (this.screenHeight - images[14].getHeight()) / 6 - 2, images[14].getWidth() + 4, images[14].getHeight() + 4);
                        if (this.selectedTable == 2) {
                            this.highlightLevel = 100;
                        } else {
                            this.highlightLevel = 0;
                        }
                        this.screenGraphics.setColor(0, 130 + this.highlightLevel, 130 + this.highlightLevel);
                        this.screenGraphics.fillRect((this.screenWidth - images[15].getWidth()) / 6 - 2, 4 * (this.screenHeight - images[15].getHeight()) / 6 - 2, images[15].getWidth() + 4, images[15].getHeight() + 4);
                        if (this.selectedTable == 3) {
                            this.highlightLevel = 100;
                        } else {
                            this.highlightLevel = 0;
                        }
                        this.screenGraphics.setColor(0, 130 + this.highlightLevel, 130 + this.highlightLevel);
                        this.screenGraphics.fillRect(5 * (this.screenWidth - images[16].getWidth()) / 6 - 2, 4 * (this.screenHeight - images[16].getHeight()) / 6 - 2, images[16].getWidth() + 4, images[16].getHeight() + 4);
                    } else {
                        // Called every frame during the blink, this stores a random 0..100 plus
                        // selectedTable * 100 in players[1].highScore.
                        this.pickAimOffset(this.selectedTable);
                        this.selectFrames++;
                        // After the choice, the chosen frame is lit for 4 of every 7 frames.
                        if (this.selectedTable == 0 & this.selectFrames < 4) {
                            this.highlightLevel = 100;
                        } else {
                            this.highlightLevel = 0;
                        }
                        this.screenGraphics.setColor(0, 130 + this.highlightLevel, 130 + this.highlightLevel);
                        this.screenGraphics.fillRect((this.screenWidth - images[13].getWidth()) / 6 - 2, (this.screenHeight - images[13].getHeight()) / 6 - 2, images[13].getWidth() + 4, images[13].getHeight() + 4);
                        if (this.selectedTable == 1 & this.selectFrames < 4) {
                            this.highlightLevel = 100;
                        } else {
                            this.highlightLevel = 0;
                        }
                        this.screenGraphics.setColor(0, 130 + this.highlightLevel, 130 + this.highlightLevel);
                        this.screenGraphics.fillRect(5 * (this.screenWidth - images[14].getWidth()) / 6 - 2, (this.screenHeight - images[14].getHeight()) / 6 - 2, images[14].getWidth() + 4, images[14].getHeight() + 4);
                        if (this.selectedTable == 2 & this.selectFrames < 4) {
                            this.highlightLevel = 100;
                        } else {
                            this.highlightLevel = 0;
                        }
                        this.screenGraphics.setColor(0, 130 + this.highlightLevel, 130 + this.highlightLevel);
                        this.screenGraphics.fillRect((this.screenWidth - images[15].getWidth()) / 6 - 2, 4 * (this.screenHeight - images[15].getHeight()) / 6 - 2, images[15].getWidth() + 4, images[15].getHeight() + 4);
                        if (this.selectedTable == 3 & this.selectFrames < 4) {
                            this.highlightLevel = 100;
                        } else {
                            this.highlightLevel = 0;
                        }
                        this.screenGraphics.setColor(0, 130 + this.highlightLevel, 130 + this.highlightLevel);
                        this.screenGraphics.fillRect(5 * (this.screenWidth - images[16].getWidth()) / 6 - 2, 4 * (this.screenHeight - images[16].getHeight()) / 6 - 2, images[16].getWidth() + 4, images[16].getHeight() + 4);
                    }
                    if (this.selectFrames > 6) {
                        this.blinkCounter++;
                        this.selectFrames = 0;
                    }
                    // More than 10 blink cycles of 7 frames each, about 77 frames or 6 seconds at
                    // 80 ms, end the selection.
                    if (this.blinkCounter > 10) {
                        this.tableChosen = false;
                        this.blinkCounter = 0;
                        inTableChoice = false;
                        this.menuDone = true;
                    }
                }
                this.drawImageAt(13, (this.screenWidth * SCALE - (images[13].getWidth() * SCALE)) / 6, (this.screenHeight * SCALE - (images[13].getHeight() * SCALE)) / 6);
                this.drawImageAt(14, 5 * (this.screenWidth * SCALE - (images[14].getWidth() * SCALE)) / 6, (this.screenHeight * SCALE - (images[14].getHeight() * SCALE)) / 6);
                this.drawImageAt(15, (this.screenWidth * SCALE - (images[15].getWidth() * SCALE)) / 6, 4 * (this.screenHeight * SCALE - (images[15].getHeight() * SCALE)) / 6);
                this.drawImageAt(16, 5 * (this.screenWidth * SCALE - (images[16].getWidth() * SCALE)) / 6, 4 * (this.screenHeight * SCALE - (images[16].getHeight() * SCALE)) / 6);
                if (this.selectedTable == 0 || this.selectedTable == 1 || this.selectedTable == 2 || this.selectedTable == 3) {
                }
                this.drawText(0, 500, screenHeight * SCALE - 1500, "select");
                this.refreshScreen();
                this.frameDelay(80);
                if ((this.players[1].highScore != 0 && this.players[1].highScore > this.players[0].highScore)) {
                    if (this.selectedTable == 0) {
                        this.players[1].highScore = this.players[0].highScore;
                    } else if (this.selectedTable == 1) {
                        this.players[1].highScore = this.players[0].highScore;
                    } else if (this.selectedTable == 2) {
                        this.players[1].highScore = this.players[0].highScore;
                    } else if (this.selectedTable == 3) {
                        this.players[1].highScore = this.players[0].highScore;
                    }
                }
            }
            inTableChoice = false;
            this.markFrameTime();
            return;
        }
    }

    /**
     * Stores a random value plus {@code difficulty * 100} in the computer's record.
     *
     * @param difficulty multiplier of the 100 offset
     * @return the stored value
     */
    public int pickAimOffset(int difficulty) {
        // Example: table 2 gives a value in 200..300.
        this.players[1].highScore = (int) this.randomScale(100) + difficulty * 100;
        return this.players[1].highScore;
    }

    /**
     * Reads the text file line by line and wraps each line at spaces or full
     * stops so that it fits the screen width, storing the result in {@link #textLines}.
     *
     * @param textpathname resource path of the text file
     */
    public void wrapTextLines(String textpathname) {
        this.screenGraphics.setColor(255, 255, 255);
        this.openTextFile(textpathname);
        int pos = 0;
        String line;
        while (!this.textEof) {
            line = this.readLine();
            int offset = 0;
            pos = 0;
            for (; pos < line.length(); pos++) {
                char c = line.charAt(pos);
                // offset remembers the last space or full stop whose preceding text still fits
                // within screenWidth - 10. When the text up to a later break is too wide, the line
                // is cut at that offset.
                if ((c == ' ' | c == '.')) {
                    if (this.menuFont.stringWidth(line.substring(0, pos)) < this.screenWidth - 10) {
                        offset = pos;
                    } else {
                        this.textLines.addElement(line.substring(0, offset));
                        // The remainder keeps the separator as its first character. Setting pos to
                        // -1 makes the loop's increment restart the scan at 0 of the remainder.
                        line = line.substring(offset, line.length());
                        offset = 0;
                        pos = -1;
                    }
                }
            }
            if (line.length() > 0) {
                this.textLines.addElement(line);
            }
        }
        this.closeTextFile();
    }

    /**
     * Handles the up/down keys to scroll the text.
     */
    public void scrollText() {
        if (this.keyStates[KEY_NUM1] | this.keyStates[1]) {
            this.textScroll += 5;
        }
        if (this.keyStates[KEY_NUM4] | this.keyStates[2]) {
            this.textScroll -= 5;
        }
    }

    /**
     * Shows a scrollable text file until '#', fire or the right soft key is pressed.
     *
     * @param textpathname resource path of the text file to display
     */
    public void showTextFile(String textpathname) {
        boolean showing = true;
        this.textLines.removeAllElements();
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        this.screenGraphics.setColor(255, 255, 255);
        this.textScroll = 10;
        this.wrapTextLines(textpathname);
        int lineHeight = font.getHeight() + 2;
        while (showing) {
            if (this.canDraw) {
                this.screenGraphics.setColor(0, 0, 0);
                this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
            this.drawImageAt(17, ((this.screenWidth - images[17].getWidth()) / 2) * SCALE, 0);
            scrollText();
            for (int i = 0; i < this.textLines.size(); i++) {
                if (this.textScroll > 10) {
                    this.textScroll = 10;
                }
                // textScroll is kept within [110 - lines * lineHeight, 10]. Example: 30 lines of
                // height 14 give a range of -310..10.
                if (this.textScroll < 110 - this.textLines.size() * lineHeight) {
                    this.textScroll = 110 - this.textLines.size() * lineHeight;
                }
                // Only lines whose offset falls in 1..119 are queued. They are drawn at y 40 plus
                // that offset, inside paint's clip band of y 45..179.
                if ((i * lineHeight + this.textScroll > 0) & (i * lineHeight + this.textScroll < 120)) {
                    // Lines from index 21 on are centred instead of left-aligned.
                    if (i < 21) {
                        this.queueText((String) this.textLines.elementAt(i), 10, 40 + (i * lineHeight + this.textScroll), 0);
                    } else {
                        this.queueText((String) this.textLines.elementAt(i), this.screenWidth / 2, 40 + (i * lineHeight + this.textScroll), 1);
                    }
                }
            }
            if ((this.keyStates[8] | this.keyStates[KEY_POUND] | this.keyStates[7])) {
                this.keyStates[KEY_POUND] = false;
                this.clearScreen();
                this.keyStates[7] = false;
                this.keyStates[8] = false;
                if (inputActive) return;
                showing = false;
            }
            this.drawText(0, screenWidth * SCALE - 5000, screenHeight * SCALE - 1500, "back");
            this.refreshScreen();
            this.frameDelay(100);
        }
    }

    /**
     * Main menu: play, sound on/off, help, about and exit, with the selected
     * entry swinging left and right.
     */
    public void mainMenuLoop() {
        if (inMainMenu) {
            this.inputActive = false;
            this.demoEnded = false;
            int count = 0;
            boolean countingUp = true;
            int phase = 0;
            while (inMainMenu) {
                if (this.canDraw) {
                    this.screenGraphics.setColor(0, 0, 0);
                    this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                this.drawImageAt(17, ((this.screenWidth - images[17].getWidth()) / 2) * SCALE, 0);
                handleInput();
                // count swings between -5 and 5, moving the selected entry sideways by up to 5
                // pixels (count * SCALE world units).
                if (countingUp) {
                    count++;
                } else {
                    count--;
                }
                if ((count >= 5) | (count <= -5)) {
                    countingUp = !countingUp;
                }
                String onoff = "";
                if (this.soundOn) {
                    onoff = "on";
                } else {
                    onoff = "off";
                }
                // The pointer image sits at y 75 pixels plus menuOffset / 100, so each 2000 step
                // moves it down 20 pixels.
                this.drawImageAt(11, 400, 7500 + this.menuOffset);
                if (this.demo) {
                    phase++;
                    if (phase < 10) {
                        this.drawText(0, screenWidth * SCALE - 6000, screenHeight * SCALE - 4000, "demo");
                    } else if (phase > 20) {
                        phase = 0;
                    }
                }
                if (this.menuOffset == 0) {
                    this.drawText(0, 2000 + count * SCALE, 6000, "play now");
                    this.drawText(0, 2000, 10000, "sound " + onoff);
                    this.drawText(0, 2000, 12000, "help");
                    this.drawText(0, 2000, 14000, "about");
                    this.drawText(0, 2000, 16000, "exit");
                } else if (this.menuOffset == 2000) {
                } else if (this.menuOffset == 4000) {
                    this.drawText(0, 2000, 6000, "play now");
                    this.drawText(0, 2000 + count * SCALE, 10000, "sound " + onoff);
                    this.drawText(0, 2000, 12000, "help");
                    this.drawText(0, 2000, 14000, "about");
                    this.drawText(0, 2000, 16000, "exit");
                } else if (this.menuOffset == 6000) {
                    this.drawText(0, 2000, 6000, "play now");
                    this.drawText(0, 2000, 10000, "sound " + onoff);
                    this.drawText(0, 2000 + count * SCALE, 12000, "help");
                    this.drawText(0, 2000, 14000, "about");
                    this.drawText(0, 2000, 16000, "exit");
                } else if (this.menuOffset == 8000) {
                    this.drawText(0, 2000, 6000, "play now");
                    this.drawText(0, 2000, 10000, "sound " + onoff);
                    this.drawText(0, 2000, 12000, "help");
                    this.drawText(0, 2000 + count * SCALE, 14000, "about");
                    this.drawText(0, 2000, 16000, "exit");
                } else if (this.menuOffset == 10000) {
                    this.drawText(0, 2000, 6000, "play now");
                    this.drawText(0, 2000, 10000, "sound " + onoff);
                    this.drawText(0, 2000, 12000, "help");
                    this.drawText(0, 2000, 14000, "about");
                    this.drawText(0, 2000 + count * SCALE, 16000, "exit");
                }
                this.refreshScreen();
                this.frameDelay(80);
            }
            return;
        }
    }

    /**
     * Shows a pause requested by {@link #hideNotify()}, then repaints the screen
     * if the frame is to be drawn.
     */
    public void refreshScreen() {
        if (this.pendingPause) {
            this.pendingPause = false;
            this.pauseRequested = true;
            this.pauseMenu();
        }
        if (this.canDraw) {
            this.repaint();
            // serviceRepaints blocks until paint has returned, so the back buffer is not drawn
            // over while it is being copied.
            this.serviceRepaints();
            this.fullRedraw = true;
        }
    }

    /**
     * Fills the screen with black.
     */
    public void clearScreen() {
        this.screenGraphics.setColor(0, 0, 0);
        this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.repaint();
    }

    /**
     * Mode-selection screen (one / two players). It immediately hands over to
     * the table selection, so its loop body does not run.
     */
    public void chooseModeLoop() {
        if (inModeMenu) {
            inMainMenu = false;
            boolean countingUp = true;
            int count = 0;
            this.titleFlag = false;
            this.menuInputFlag = false;
            inModeMenu = false;
            inTableChoice = true;
            clearScreen();
            while (inModeMenu) {
                if (this.canDraw) {
                    this.screenGraphics.setColor(0, 0, 0);
                    this.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                this.drawImageAt(17, ((this.screenWidth - images[17].getWidth()) / 2) * SCALE, 0);
                handleInput();
                if (countingUp) {
                    count++;
                } else {
                    count--;
                }
                if ((count >= 5) | (count <= -5)) {
                    countingUp = !countingUp;
                }
                this.drawImageAt(11, 400, 7500 + this.menuOffset);
                if (this.menuOffset == 0) {
                    this.drawText(0, 2000 + count * SCALE, 6000, "one player");
                    this.drawText(0, 2000, 8500, "two players");
                    this.drawText(0, 2000, 13500, "back");
                } else if (this.menuOffset == 2500) {
                    this.drawText(0, 2000, 6000, "one player");
                    this.drawText(0, 2000 + count * SCALE, 8500, "two players");
                    this.drawText(0, 2000, 13500, "back");
                } else if (this.menuOffset == 5000) {
                } else if (this.menuOffset == 7500) {
                    this.drawText(0, 2000, 6000, "one player");
                    this.drawText(0, 2000, 8500, "two players");
                    this.drawText(0, 2000 + count * SCALE, 13500, "back");
                }
                this.refreshScreen();
                this.frameDelay(80);
            }
            return;
        }
    }

    /**
     * Initialises the trigonometry tables.
     */
    public void initTrig() {
        trig.init();
    }

    /**
     * Fills {@link #pocketCandidates} with the balls the computer may aim at:
     * its own remaining balls, or every ball before groups are assigned.
     */
    public void collectBallIds() {
        this.pocketCandidates.removeAllElements();
        for (int i = 1; i < 16; i++) {
            if (this.players[1].group != -1) {
                if ((!this.balls[i].pocketed & this.balls[i].group == this.players[1].group)) {
                    this.pocketCandidates.addElement(this.intToString(i));
                }
            } else {
                // Before groups are assigned, every ball 1..15 is listed, pocketed or not.
                this.pocketCandidates.addElement(this.intToString(i));
            }
        }
    }

    /**
     * Computes the angle (degrees) from ball {@code id1} to ball {@code id2}.
     *
     * @param id1 source ball index
     * @param id2 destination ball index
     * @return the angle in degrees
     */
    public int angleBetween(int id1, int id2) {
        int distance = this.ballDistance(id1, id2);
        if (distance == 0) {
            distance = 1;
        }
        int xOffset = (100 * (this.balls[id2].x - this.balls[id1].x) / distance);
        int yOffset = (100 * (this.balls[id2].y - this.balls[id1].y) / distance);
        // Same direction convention as aimAngle. Coincident balls use distance 1, which gives the
        // angle of a zero vector.
        return this.trig.findAngleCos(-yOffset, xOffset);
    }

    /**
     * Applies a small error to the computer's shot angle depending on {@link #aiLevel}.
     * <ul>
     *   <li>{@code aiLevel == 1}: about 2 in 3 shots are 2 degrees off.</li>
     *   <li>{@code aiLevel == 2}: about 1 in 3 shots are 2 degrees off.</li>
     *   <li>{@code aiLevel == 3}: always exact.</li>
     * </ul>
     *
     * @param base nominal shot angle in degrees
     * @return the possibly modified angle
     */
    public int jitterAim(int base) {
        if (this.aiLevel == 1) {
            if (this.randomScale(3) < 2) {
                // The result is clamped at 0 instead of wrapping, e.g. base 1 gives 0.
                // randomScale(3) yields 0..3 with 3 rare, so "< 2" holds about 2 times in 3.
                return ((base - 2) < 0 ? 0 : (base - 2));
            }
        } else if (this.aiLevel == 2) {
            if (this.randomScale(3) < 1) {
                return ((base - 2) < 0 ? 0 : (base - 2));
            }
        } else if (this.aiLevel == 3) {
            return base;
        }
        return base;
    }

    /**
     * Plays the computer's shot. For each candidate ball it simulates up to
     * three angles around the direction to that ball with a random power,
     * scores the outcome, restores the table and keeps the best shot; the
     * simulation is limited to 50 physics steps in total.
     */
    public void computerTurn() {
        if (this.twoPlayers) return;
        this.currentPlayer = 1;
        this.checkGameEnd();

        this.drawImageAt(23, (this.screenWidth * SCALE - (images[23].getWidth() * SCALE)) / 2, (this.screenHeight * SCALE - (images[23].getHeight() * SCALE)) / 2);
        this.canDraw = true;
        this.fullRedraw = true;
        this.repaint();
        // One budget of 50 physics ticks covers all trial shots together, not each shot. Once the
        // trials have used 50 ticks, the remaining candidates and angles are not tried.
        int stepsLeft = 50;
        // The break shot skips the search and aims at the centroid of the balls (see the else
        // branch).
        if (!this.players[1].breakShot) {
            for (int i = 0; i < 16; i++) {
                try {
                    // Snapshot of all 16 balls, taken before any trial. velocity is an object, so
                    // this assignment shares it with the live ball rather than copying it;
                    // resolveCollision writes both of its components before reading them.
                    this.savedBalls[i] = new GameState();
                    this.savedBalls[i].angle = this.balls[i].angle;
                    this.savedBalls[i].pocketed = this.balls[i].pocketed;
                    this.savedBalls[i].stillImage = this.balls[i].stillImage;
                    this.savedBalls[i].collided = this.balls[i].collided;
                    this.savedBalls[i].x = this.balls[i].x;
                    this.savedBalls[i].y = this.balls[i].y;
                    this.savedBalls[i].previousX = this.balls[i].previousX;
                    this.savedBalls[i].previousY = this.balls[i].previousY;
                    this.savedBalls[i].speed = this.balls[i].speed;
                    this.savedBalls[i].shots = this.balls[i].shots;
                    this.savedBalls[i].reserved = this.balls[i].reserved;
                    this.savedBalls[i].angle = this.balls[i].angle;
                    this.savedBalls[i].rollDistance = this.balls[i].rollDistance;
                    this.savedBalls[i].frame = this.balls[i].frame;
                    this.savedBalls[i].rollStep = this.balls[i].rollStep;
                    this.savedBalls[i].phase = this.balls[i].phase;
                    this.savedBalls[i].velocity = this.balls[i].velocity;
                    this.savedBalls[i].number = this.balls[i].number;
                    this.savedBalls[i].group = this.balls[i].group;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int bestAngle = 0;
            this.collectBallIds();
            try {
                for (int u = 0; u < this.pocketCandidates.size() && stepsLeft > 0; u++) {
                    // baseAngle starts 5 degrees short of the straight line to the candidate, and
                    // the offsets 0, 2 and 4 then try -5, -3 and -1 degrees. Example: a straight
                    // line at 90 gives trial angles 85, 87 and 89.
                    this.baseAngle = this.angleBetween(0, this.parseBallId(this.pocketCandidates.elementAt(u))) - 5;
                    for (int angleOffset = 0; angleOffset <= 4 && stepsLeft > 0; angleOffset += 2) {
                        System.out.println("size:" + this.pocketCandidates.size() + " -- u:" + u + ". angleOffset:" + angleOffset);
                        this.aiScore = 0;
                        this.computerTarget = -1;
                        int shotAngle = (int) trig.floorMod(this.baseAngle + angleOffset, 360L);
                        if (shotAngle > 360) {
                            shotAngle = (shotAngle - 360);
                        }
                        if (shotAngle < 0) {
                            shotAngle = (360 + shotAngle);
                        }
                        try {
                            for (int i = 0; i < 16; i++) {
                                // Only balls still on the table are restored here; all 16 are
                                // restored after each trial.
                                if (!this.balls[i].pocketed) {
                                    this.balls[i].angle = this.savedBalls[i].angle;
                                    this.balls[i].pocketed = this.savedBalls[i].pocketed;
                                    this.balls[i].stillImage = this.savedBalls[i].stillImage;
                                    this.balls[i].collided = this.savedBalls[i].collided;
                                    this.balls[i].x = this.savedBalls[i].x;
                                    this.balls[i].y = this.savedBalls[i].y;
                                    this.balls[i].previousX = this.savedBalls[i].previousX;
                                    this.balls[i].previousY = this.savedBalls[i].previousY;
                                    this.balls[i].speed = this.savedBalls[i].speed;
                                    this.balls[i].shots = this.savedBalls[i].shots;
                                    this.balls[i].reserved = this.savedBalls[i].reserved;
                                    this.balls[i].angle = this.savedBalls[i].angle;
                                    this.balls[i].rollDistance = this.savedBalls[i].rollDistance;
                                    this.balls[i].frame = this.savedBalls[i].frame;
                                    this.balls[i].rollStep = this.savedBalls[i].rollStep;
                                    this.balls[i].phase = this.savedBalls[i].phase;
                                    this.balls[i].velocity = this.savedBalls[i].velocity;
                                    this.balls[i].number = this.savedBalls[i].number;
                                    this.balls[i].group = this.savedBalls[i].group;
                                }
                            }

                            this.balls[0].angle = shotAngle;
                            // Trial power is random in 20..100, giving a cue-ball speed of
                            // 200..1000.
                            this.cue.power = (20 + ((int) this.randomScale(80L)));
                            this.balls[0].speed = this.cue.power * 10;
                            this.markFrameTime();
                            this.canDraw = true;

                            boolean keepRolling = true;

                            for (; keepRolling && !this.allBallsStopped() && stepsLeft > 0; stepsLeft--) {
                                // The tick order is the same as in gameLoop: move every ball, then
                                // resolve collisions against this tick's previous positions.
                                this.ballsMoving = false;
                                for (int j = 0; j < 16; j++) {
                                    if (!this.balls[j].pocketed) {
                                        this.updateBall(j);
                                        if (this.balls[j].speed != 0) this.ballsMoving = true;
                                    }
                                }

                                this.checkCollisions();

                                if ((this.computerTarget != -1 && this.balls[this.computerTarget].group != this.players[1].group) | u == this.pocketCandidates.size())
                                    keepRolling = false;
                            }
                            // Trial score: +10 when the first ball touched was itself potted. The
                            // 8-ball state can add or remove 100.
                            if (this.computerTarget != -1) {
                                if (!this.onEightBall & !this.eightBallPotted) {
                                    if (this.balls[this.computerTarget].pocketed) {
                                        this.aiScore += 10;
                                    } else if (this.lastPottedBall != -1 && this.lastPottedBall != 0 && this.lastPottedBall != 8 && this.balls[this.lastPottedBall].pocketed) {
                                        this.aiScore += 5;
                                    }
                                } else if (!this.onEightBall & this.eightBallPotted) {
                                    this.aiScore -= 100;
                                } else if (this.onEightBall & this.eightBallPotted) {
                                    this.aiScore += 100;
                                }
                            }
                            int fallbackAngle = 0;
                            int fallbackPower = 0;
                            if (((this.computerTarget != -1 && this.balls[this.computerTarget].group == this.players[1].group) | (this.aiScore == 0)) & this.players[1].group != -1) {
                                if (this.lastPottedBall != 8) {
                                    fallbackAngle = shotAngle;
                                    fallbackPower = this.cue.power;
                                }
                            } else if (this.players[1].group == -1) {
                                fallbackAngle = shotAngle;
                                fallbackPower = this.cue.power;
                            }
                            // A positive score accepts this trial at once; clearing
                            // pocketCandidates ends the outer loop after this candidate.
                            if ((this.aiScore > 0)) {
                                this.computerAngle = shotAngle;
                                this.pocketCandidates.removeAllElements();
                                bestAngle = shotAngle;
                                angleOffset = this.baseAngle + 5;
                                this.computerPower = this.cue.power;
                            } else if (this.aiScore == 0 | this.players[1].group == -1) {
                                bestAngle = fallbackAngle;
                                this.computerPower = fallbackPower;
                            }

                            // Every ball, pocketed or not, is restored from the snapshot, so the
                            // table is exactly as it was before the trial.
                            for (int m = 0; m < 16; m++) {
                                this.balls[m].pocketed = this.savedBalls[m].pocketed;
                                this.balls[m].stillImage = this.savedBalls[m].stillImage;
                                this.balls[m].collided = this.savedBalls[m].collided;
                                this.balls[m].x = this.savedBalls[m].x;
                                this.balls[m].y = this.savedBalls[m].y;
                                this.balls[m].previousX = this.savedBalls[m].previousX;
                                this.balls[m].previousY = this.savedBalls[m].previousY;
                                this.balls[m].speed = this.savedBalls[m].speed;
                                this.balls[m].shots = this.savedBalls[m].shots;
                                this.balls[m].reserved = this.savedBalls[m].reserved;
                                this.balls[m].angle = this.savedBalls[m].angle;
                                this.balls[m].rollDistance = this.savedBalls[m].rollDistance;
                                this.balls[m].frame = this.savedBalls[m].frame;
                                this.balls[m].rollStep = this.savedBalls[m].rollStep;
                                this.balls[m].phase = this.savedBalls[m].phase;
                                this.balls[m].velocity = this.savedBalls[m].velocity;
                                this.balls[m].number = this.savedBalls[m].number;
                                this.balls[m].group = this.savedBalls[m].group;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                System.out.println("***********************");
                ex.printStackTrace();
                System.out.println("***********************");
                this.drawText(1, 100, 0, "cazzo");
                this.canDraw = true;
                this.repaint();
            }
            this.baseAngle = this.computerAngle;
            this.cue.power = this.computerPower;
            this.balls[0].angle = bestAngle;
            // The chosen angle goes through jitterAim, so the computer's shot can land up to 2
            // degrees off.
            this.balls[0].angle = jitterAim(bestAngle);
            this.balls[0].speed = this.cue.power * 10;
        } else {
            // Break shot: power 80 towards the centroid. While the groups are unassigned,
            // computeBallCentroid uses every ball on the table.
            this.computeBallCentroid();
            this.cue.power = 80;
            this.cue.aimX = this.centroidX / SCALE;
            this.cue.aimY = this.centroidY / SCALE;
            this.balls[0].angle = this.aimAngle(this.cue.aimX, this.cue.aimY, this.balls[0].x, this.balls[0].y);
            this.balls[0].speed = this.cue.power * 10;
            this.players[1].breakShot = false;
        }
        // Simulation mode ends here. From now on pots count and play sound, and the real shot runs
        // in gameLoop.
        this.simulating = false;
        this.resetShot();
        this.turnReady = false;
        // handOver marks that the computer has shot; updateTurn will not call the computer again
        // until it is cleared.
        this.handOver = true;
        this.markFrameTime();
        this.canDraw = true;
    }

    /**
     * Waits until all balls have stopped, then lets the computer play.
     */
    public void waitBallsStop() {
        hintFrames = 0;
        showHint = false;
        while (!allBallsStopped()) {
            refreshScreen();
            frameDelay(120);
        }
        this.simulating = true;
        this.computerFlag = false;
        this.computerTurn();
    }

    /**
     * Per-frame input and drawing of the aim line and cue while a human player is to shoot.
     */
    public void updateGameFrame() {
        if ((!twoPlayers & currentPlayer == 0)) {
            if (hintFrames < 700) {
                showHint = false;
            } else if (twoPlayers) {
                showHint = false;
                hintFrames = 0;
            }
        }
        handleInput();
        clampCue();
        drawAimCross();
        if (this.cueReady) {
            drawGuideDots(cue.aimX, cue.aimY, this.balls[0].x, this.balls[0].y);
            // The pull-back is a third of the power, at most 35 pixels.
            drawCue(cue.aimX, cue.aimY, this.balls[0].x, this.balls[0].y, cue.power / 3);
            // While aiming, the ball position is recorded. After the shot the cue is drawn for 10
            // more frames at that position with no pull-back.
            trailCount = 10;
            trailX = this.balls[0].x;
            trailY = this.balls[0].y;
        } else if (trailCount > 0) {
            drawCue(cue.aimX, cue.aimY, trailX, trailY, 0);
            trailCount--;
        }
        this.updateCueBar();
    }

    /**
     * Per-frame turn logic: human input or computer shot, and evaluation of the
     * shot once all balls have stopped.
     */
    public void updateTurn() {
        handleMenuBack();
        // currentPlayer is derived from the onTurn flags every frame, so those flags are the
        // lasting record of whose turn it is.
        if (this.players[0].onTurn == 1) {
            this.currentPlayer = 0;
        } else if (this.players[1].onTurn == 1) {
            this.currentPlayer = 1;
        }

        if (!gameOver) {
            if (!this.ballsMoving) {

                if (this.currentPlayer == 0 | twoPlayers) {
                    updateGameFrame();
                } else if (this.allBallsStopped() & !handOver) {
                    this.onEightBall = this.checkGroupCleared();
                    this.cue.power = 0;
                    this.updateCueBar();
                    this.refreshScreen();
                    if (!twoPlayers) {
                        showHint = false;
                    }
                    this.refreshScreen();
                    if (!twoPlayers & allBallsStopped()) {
                        this.waitBallsStop();
                    }
                    this.cue.power = 0;
                }
            }

            if (!this.cueReady) {

                // cueReady becomes true on the first frame with all balls at rest, and that is the
                // one frame on which the shot is evaluated.
                this.cueReady = this.allBallsStopped();
                if (this.cueReady) {
                    if (this.currentPlayer == 0) {
                        this.cue.power = 0;
                    }
                    // A lost turn passes to the opponent. Otherwise the same player shoots again,
                    // and a foul is flagged as a scratch.
                    if (!this.checkShotEnd(this.currentPlayer) & !this.turnReady) {
                        if (!this.twoPlayers & currentPlayer == 1) {
                            this.handOver = false;
                            showHint = false;
                        }
                        this.pendingTurnChange = true;
                        this.swapTurn();
                        this.turnReady = true;
                    } else {
                        if (this.foulFlag) {
                            this.scratchFlag = true;
                        }
                        this.resetShot();
                        this.turnReady = true;
                        this.handOver = false;
                    }
                }
            } else {
                this.cueReady = this.allBallsStopped();
            }
        }
    }

    /**
     * In-game loop: moves and draws the balls, runs the turn logic and checks
     * for the end of the game, until {@link #gameRunning} is cleared.
     */
    public void gameLoop() {
        if (gameRunning) {
            inMainMenu = false;
            inModeMenu = false;
            inTableChoice = false;
            menuDone = true;
            this.markFrameTime();
            while (gameRunning) {
                this.screenGraphics.setColor(0, 0, 0);
                // Clears a fixed strip at y 208..219, 176 pixels wide, whatever the actual screen
                // size.
                this.screenGraphics.fillRect(0, 208, 176, 12);
                if (pendingPause) {
                    pauseMenu();
                }
                if (this.balls[0].speed != 0 && !this.keyStates[KEY_NUM7]) {
                    this.cue.power = 0;
                }
                this.drawImageAt(this.selectedTable, 0, 0);
                // ballsMoving is rebuilt from this tick's speeds before checkCollisions, which
                // returns at once when it stays false.
                this.ballsMoving = false;
                for (int j = 0; j < 16; j++) {
                    if (!this.balls[j].pocketed) {
                        this.updateBall(j);
                    }
                    if ((!this.balls[j].pocketed & this.balls[j].speed != 0)) {
                        this.ballsMoving = true;
                    }
                }
                // Collisions are resolved only after every ball has moved, because
                // resolveCollision puts both balls back at the previous positions recorded by this
                // tick's updateBall.
                this.checkCollisions();
                for (int j = 0; j < 16; j++) {
                    if (!this.balls[j].pocketed) {
                        this.drawBall(j);
                    }
                }
                // Turn logic runs after the balls are drawn, so the aim line and cue appear on top
                // of them.
                updateTurn();
                checkGameEnd();
                // updateTurn sets pendingTurnChange when the turn passes; the message then holds
                // this loop for 70 frames.
                if (pendingTurnChange) {
                    this.showShotMessages();
                }
                this.refreshScreen();
                this.frameDelay(60);
            }
            return;
        }
    }

    /**
     * Clamps the aim point to the screen bounds.
     */
    public void clampCue() {
        if (this.cue.aimX > this.screenWidth) {
            this.cue.aimX = this.screenWidth;
        }
        if (this.cue.aimX < 0) {
            this.cue.aimX = 0;
        }
        if (this.cue.aimY > this.screenHeight) {
            this.cue.aimY = this.screenHeight;
        }
        if (this.cue.aimY < 0) {
            this.cue.aimY = 0;
        }
    }

    /**
     * Starts a new frame period and enables drawing.
     */
    public void markFrameTime() {
        // Calling this after a long blocking step (a menu or message screen) keeps that time out
        // of the next frameDelay budget.
        frameStartMillis = System.currentTimeMillis();
        this.canDraw = true;
    }

    /**
     * Keeps the frame rate: adds the time left in this frame to the budget and
     * busy-waits it off when positive; when frames run late, drawing is skipped
     * until the budget falls below {@code -(delay * 8)}, which resets it.
     *
     * @param delay desired frame interval in milliseconds
     */
    public void frameDelay(int delay) {
        long now = System.currentTimeMillis();
        long elapsed = now - frameStartMillis;
        // The budget carries over between frames: it grows by what is left of this frame's delay
        // and shrinks when a frame overruns. With delay 60, a frame taking 40 ms adds 20, which is
        // then spent busy-waiting; a frame taking 100 ms subtracts 40 and skips drawing.
        frameBudget = (int) (frameBudget + (delay - elapsed));
        if (frameBudget > 0) {
            if (this.canDraw) {
                long dt;
                // This busy-waits until the budget is spent. dt is measured from now, so the time
                // spent in this loop is taken off the budget afterwards.
                for (dt = 0L; frameBudget - dt > 0L; dt = System.currentTimeMillis() - now) {
                }
                frameBudget = (int) (frameBudget - dt);
            }
            this.canDraw = true;
        } else {
            // When frames run late, the next frame is computed but not drawn, so the game can
            // catch up.
            this.canDraw = false;
            // delay << 3 is delay * 8. With delay 60, once the deficit passes 480 ms the budget is
            // reset and one frame is drawn anyway.
            if (frameBudget < -(delay << 3)) {
                this.canDraw = true;
                frameBudget = 0;
            }
        }
        // The next frame is timed from the end of this wait.
        frameStartMillis = System.currentTimeMillis();
    }

    /**
     * Game thread: initialises screen, tables and images, then runs the main
     * menu, mode menu, table selection and game in a loop until stopped.
     */
    public void run() throws NullPointerException {
        // Replaces the thread set by the constructor with the one actually running.
        this.gameThread = Thread.currentThread();
        // The order matters: initScreen creates screenGraphics and loads image 25, which loadImage
        // draws during loadAllImages, and initPockets must run before any ball update.
        initScreen();
        initTrig();
        loadAllImages();
        this.loadProgress = 0;
        this.initPockets();
        this.clearKeys();
        // With loading done, later loadImage calls no longer draw the loading screen.
        this.loadingDone = true;
        markFrameTime();
        this.canDraw = true;
        while (!stopped) {
            if (!loopStarted) {
                loopStarted = true;
            }
            // Each screen method returns at once unless its flag is set, so each pass of this loop
            // runs whichever screen is active.
            this.mainMenuLoop();
            this.chooseModeLoop();
            this.chooseTableLoop();
            if (this.gameRunning) {
                this.gameLoop();
            }
        }
        this.shutdown();
    }

    /**
     * Releases the thread and the images and tells the system the MIDlet is finished.
     */
    void shutdown() {
        this.gameThread = null;
        this.releaseImages();
        this.midlet.notifyDestroyed();
    }

    /**
     * Drops the image and key arrays so they can be garbage collected.
     */
    public void releaseImages() {
        this.images = null;
        this.keyStates = null;
        this.fontImages = null;
    }

    /**
     * Maps a character to its font-image index in the range 0..39.
     * Unknown characters map to 38 (full stop).
     *
     * @param ch character to map
     * @return font image index in {@link #fontImages}
     */
    public int charIndex(char ch) {
        // Only lower-case letters have glyphs, which is why typed names are lower-cased before
        // drawing; any unmapped character draws glyph 38.
        int n = 38;
        if (ch == 'a') n = 0;
        if (ch == 'b') n = 1;
        if (ch == 'c') n = 2;
        if (ch == 'd') n = 3;
        if (ch == 'e') n = 4;
        if (ch == 'f') n = 5;
        if (ch == 'g') n = 6;
        if (ch == 'h') n = 7;
        if (ch == 'i') n = 8;
        if (ch == 'j') n = 9;
        if (ch == 'k') n = 10;
        if (ch == 'l') n = 11;
        if (ch == 'm') n = 12;
        if (ch == 'n') n = 13;
        if (ch == 'o') n = 14;
        if (ch == 'p') n = 15;
        if (ch == 'q') n = 16;
        if (ch == 'r') n = 17;
        if (ch == 's') n = 18;
        if (ch == 't') n = 19;
        if (ch == 'u') n = 20;
        if (ch == 'v') n = 21;
        if (ch == 'w') n = 22;
        if (ch == 'x') n = 23;
        if (ch == 'y') n = 24;
        if (ch == 'z') n = 25;
        if (ch == '0') n = 26;
        if (ch == '1') n = 27;
        if (ch == '2') n = 28;
        if (ch == '3') n = 29;
        if (ch == '4') n = 30;
        if (ch == '5') n = 31;
        if (ch == '6') n = 32;
        if (ch == '7') n = 33;
        if (ch == '8') n = 34;
        if (ch == '9') n = 35;
        if (ch == '-') n = 36;
        if (ch == ' ') n = 37;
        if (ch == '.') n = 38;
        if (ch == '=') n = 39;
        return n;
    }

    /**
     * Renders a string with the image font, left-aligned; glyphs are spaced wider
     * while text entry is active.
     *
     * @param font font set offset (glyph index + font * 100)
     * @param x    world-space x of the first character
     * @param y    world-space y
     * @param str  string to render
     */
    public void drawText(int font, int x, int y, String str) {
        try {
            long advance = 0L;
            for (int i = 0; i < str.length(); i++) {
                int glyph = this.charIndex(str.charAt(i)) + font * 100;
                this.drawCharImage(glyph, (int) (x + advance), y);
                if (this.inputActive) {
                    advance = advance + this.fontImages[glyph].getWidth() * 75 + 200L;
                } else {
                    advance = advance + this.fontImages[glyph].getWidth() * 65 + 200L;
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println("error gtext");
        }
    }

    /**
     * Draws a font glyph image at world coordinates {@code (x, y)}.
     *
     * @param image index into {@link #fontImages}
     * @param x     world-space x
     * @param y     world-space y
     */
    public void drawCharImage(int image, int x, int y) {
        if (this.canDraw) {
            this.screenGraphics.drawImage(this.fontImages[image], x / SCALE, y / SCALE, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads a font image set into {@link #fontImages}.
     * <ul>
     *   <li>Variant other than 1: indices 0..39 (letters, digits, '-', space, '.', '=').</li>
     *   <li>Variant 1: 'e', digits and space at indices 104..137.</li>
     * </ul>
     *
     * @param variant font set
     * @param folder  base directory of the glyph images
     */
    public void loadFontImages(int variant, String folder) {
        try {
            System.out.println("load font");
            if (variant != 1) {
                this.fontImages[0] = Image.createImage(folder + "/a.PNG");
                this.fontImages[1] = Image.createImage(folder + "/b.PNG");
                this.fontImages[2] = Image.createImage(folder + "/c.PNG");
                this.fontImages[3] = Image.createImage(folder + "/d.PNG");
                this.fontImages[4] = Image.createImage(folder + "/e.PNG");
                this.fontImages[5] = Image.createImage(folder + "/f.PNG");
                this.fontImages[6] = Image.createImage(folder + "/g.PNG");
                this.fontImages[7] = Image.createImage(folder + "/h.PNG");
                this.fontImages[8] = Image.createImage(folder + "/i.PNG");
                this.fontImages[9] = Image.createImage(folder + "/j.PNG");
                this.fontImages[10] = Image.createImage(folder + "/k.PNG");
                this.fontImages[11] = Image.createImage(folder + "/l.PNG");
                this.fontImages[12] = Image.createImage(folder + "/m.PNG");
                this.fontImages[13] = Image.createImage(folder + "/n.PNG");
                this.fontImages[14] = Image.createImage(folder + "/o.PNG");
                this.fontImages[15] = Image.createImage(folder + "/p.PNG");
                this.fontImages[16] = Image.createImage(folder + "/q.PNG");
                this.fontImages[17] = Image.createImage(folder + "/r.PNG");
                this.fontImages[18] = Image.createImage(folder + "/s.PNG");
                this.fontImages[19] = Image.createImage(folder + "/t.PNG");
                this.fontImages[20] = Image.createImage(folder + "/u.PNG");
                this.fontImages[21] = Image.createImage(folder + "/v.PNG");
                this.fontImages[22] = Image.createImage(folder + "/w.PNG");
                this.fontImages[23] = Image.createImage(folder + "/x.PNG");
                this.fontImages[24] = Image.createImage(folder + "/y.PNG");
                this.fontImages[25] = Image.createImage(folder + "/z.PNG");
                this.fontImages[26] = Image.createImage(folder + "/0.PNG");
                this.fontImages[27] = Image.createImage(folder + "/1.PNG");
                this.fontImages[28] = Image.createImage(folder + "/2.PNG");
                this.fontImages[29] = Image.createImage(folder + "/3.PNG");
                this.fontImages[30] = Image.createImage(folder + "/4.PNG");
                this.fontImages[31] = Image.createImage(folder + "/5.PNG");
                this.fontImages[32] = Image.createImage(folder + "/6.PNG");
                this.fontImages[33] = Image.createImage(folder + "/7.PNG");
                this.fontImages[34] = Image.createImage(folder + "/8.PNG");
                this.fontImages[35] = Image.createImage(folder + "/9.PNG");
                this.fontImages[36] = Image.createImage(folder + "/-.PNG");
                this.fontImages[37] = Image.createImage(folder + "/space.PNG");
                this.fontImages[38] = Image.createImage(folder + "/punto.PNG");
                this.fontImages[39] = Image.createImage(folder + "/=.png");
            } else {
                // Variant 1 uses the charIndex position plus 100, matching drawText's font * 100
                // offset.
                this.fontImages[104] = Image.createImage(folder + "/e.PNG");
                this.fontImages[126] = Image.createImage(folder + "/0.PNG");
                this.fontImages[127] = Image.createImage(folder + "/1.PNG");
                this.fontImages[128] = Image.createImage(folder + "/2.PNG");
                this.fontImages[129] = Image.createImage(folder + "/3.PNG");
                this.fontImages[130] = Image.createImage(folder + "/4.PNG");
                this.fontImages[131] = Image.createImage(folder + "/5.PNG");
                this.fontImages[132] = Image.createImage(folder + "/6.PNG");
                this.fontImages[133] = Image.createImage(folder + "/7.PNG");
                this.fontImages[134] = Image.createImage(folder + "/8.PNG");
                this.fontImages[135] = Image.createImage(folder + "/9.PNG");
                this.fontImages[137] = Image.createImage(folder + "/space.PNG");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("End of load font");
    }

    /**
     * Reads a resource through, collecting its bytes and counting them.
     *
     * @param resourceName classpath path of the resource
     * @return the resource's bytes, or {@code null} if the resource is missing
     */
    public byte[] readResource(String resourceName) {
        thisClass = this.getClass();
        int read = 0;
        int sizeRead = 0;
        byte[] arrayRead = null;
        InputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in = thisClass.getResourceAsStream(resourceName);
            if (in == null) {
                return (arrayRead);
            }
            do {
                // Reads in blocks the size of frameBytes (4500 bytes) until read reports no more
                // data.
                read = in.read(this.frameBytes);
                if (read > 0) {
                    sizeRead += read;
                    out.write(this.frameBytes, 0, read);
                }
            } while (read > 0);
            arrayRead = out.toByteArray();
            this.textBytes = new byte[sizeRead];
            in.close();
            return (arrayRead);
        } catch (IOException ex) {
            return (arrayRead);
        }
    }

    /**
     * Returns the next byte of the open text file, reading it in 1024-byte chunks.
     *
     * @return the next byte, 65535 at end of stream, or 0 on a read error
     */
    public int readNextByte() {
        int byteRead = 0;
        this.textIndex++;
        // textIndex is 1-based, and textChunkEnd counts the bytes read so far. When the index
        // passes it, the next block of up to 1024 bytes replaces the buffer.
        if (this.textIndex > this.textChunkEnd) {
            int newCharsAvailable = 0;
            try {
                // read returns -1 at end of stream; cast to char it becomes 65535, the end marker
                // used here and in readLine.
                newCharsAvailable = (char) textStream.read(textBuffer);
                if (newCharsAvailable == 65535) {
                    return (65535);
                }
            } catch (Exception e) {
                System.out.println("Can't read");
                return (0);
            }
            this.textChunkEnd += newCharsAvailable;
            this.textChunkBase += 1024;
        }
        // This maps the running index into the current buffer. Example: the first byte has
        // textIndex 1 and textChunkBase 1024 after the first read, so 1 - 1024 + 1023 = 0. Byte
        // 1025 after the second read (base 2048) gives 1025 - 2048 + 1023 = 0 again.
        byteRead = this.textBuffer[this.textIndex - this.textChunkBase + 1024 - 1];
        return (byteRead);
    }

    /**
     * Reads characters until {@code '\r'}, {@code '\n'} or end of file, then
     * skips one more byte.
     *
     * @return the line without the line terminator
     */
    public String readLine() {
        String str = "";
        char n = 0;
        int a = 0;
        // Reading stops at CR, LF or end of stream; the terminator is not added to the string.
        while ((n != '\r') && (a != 65535) && (n != '\n') && (!this.textEof)) {
            a = this.readNextByte();
            if (a == 65535) {
                this.textEof = true;
            }
            n = (char) ((byte) a);
            if ((n != '\r') && (a != 65535) && (n != '\n')) {
                str = str + n;
            }
        }

        // One more byte is read and discarded after the terminator, which consumes the LF of a CR
        // LF pair.
        n = (char) ((byte) this.readNextByte());
        return (str);
    }

    /**
     * Reads a single character from the text stream.
     *
     * @return the character read, or {@code ' '} if an I/O error occurs
     */
    public char readChar() {
        char a = ' ';
        try {
            a = (char) textStream.read();
        } catch (IOException ex) {
            System.out.println("Can't read char");
        }
        return (a);
    }

    /**
     * Opens a text resource: reads it once to count its bytes, then reopens it
     * for reading.
     *
     * @param textpathname classpath path of the text resource
     */
    public void openTextFile(String textpathname) {
        resourceClass = this.getClass();
        this.textBuffer = new byte[1024];
        this.textStream = null;
        this.textStream = resourceClass.getResourceAsStream(textpathname);
        this.textEof = false;
        this.textCharCount = 0;

        char c = 0;
        try {
            // The first pass only counts the bytes into textCharCount. The stream cannot be
            // rewound, so it is closed and then opened again for reading.
            while (c != 65535) {
                c = (char) (textStream.read(textBuffer));
                // -1 from read, seen as 65535 after the char cast, ends the count.
                if (c != 65535) this.textCharCount += c;
            }
            textStream.close();
        } catch (IOException e) {
            System.out.println("Can't open file");
        }

        this.textStream = resourceClass.getResourceAsStream(textpathname);
        this.textIndex = 0;
        this.textChunkEnd = 0;
        this.textChunkBase = 0;
    }

    /**
     * Closes the text stream and clears the end-of-file flag.
     */
    public void closeTextFile() {
        try {
            textStream.close();
            this.textEof = false;
        } catch (IOException e) {
            System.out.println("Can't close file");
        }
    }

    /**
     * Multi-tap text entry: each digit key cycles through its letters and digit;
     * pressing another key starts a new character. Further keys delete the last
     * character or append a space.
     *
     * @param str current text
     * @return the updated text
     */
    public String typeChar(String str) {
        String head = "", last = "";
        int length = str.length();
        if (length > 0) {
            head = str.substring(0, length - 1);
            last = str.substring(length - 1, length);
        }
        // typingTimer counts down on each call and stops at -15. Reaching 0 ends the multi-tap, so
        // the next press of the same key starts a new character.
        if (typingTimer > -15) {
            typingTimer--;
            if (typingTimer == 0) typingKey = -1;
        }
        if (keyStates[KEY_NUM0]) {
            keyStates[KEY_NUM0] = false;
            // Each press restarts the 10-call window. Example: key 2 pressed twice within it gives
            // "A", then "B"; a third press gives "C" and a fourth "2".
            typingTimer = 10;
            if (typingKey != 0) {
                typingKey = 0;
                return (head + last) + " ";
            } else {
                // Repeated presses of key 0 toggle the last character between a space and "0".
                if (last.compareTo(" ") == 0) return (head + "0");
                else return (head + " ");
            }
        }
        if (keyStates[KEY_NUM1]) {
            keyStates[KEY_NUM1] = false;
            typingTimer = 10;
            if (typingKey != 1) {
                typingKey = 1;
                return (head + last) + ".";
            } else {
                if (last.compareTo(".") == 0) return (head + "1");
                else if (last.compareTo("1") == 0) return (head + " ");
                else return (head + ".");
            }
        }
        if (keyStates[KEY_NUM2]) {
            keyStates[KEY_NUM2] = false;
            typingTimer = 10;
            if (typingKey != 2) {
                typingKey = 2;
                return (head + last) + "A";
            } else {
                if (last.compareTo("A") == 0) return (head + "B");
                else if (last.compareTo("B") == 0) return (head + "C");
                else if (last.compareTo("C") == 0) return (head + "2");
                else if (last.compareTo("2") == 0) return (head + "\ufffd");
                else return (head + "A");
            }
        }
        if (keyStates[KEY_NUM3]) {
            keyStates[KEY_NUM3] = false;
            typingTimer = 10;
            if (typingKey != 3) {
                typingKey = 3;
                return (head + last) + "D";
            } else {
                if (last.compareTo("D") == 0) return (head + "E");
                else if (last.compareTo("E") == 0) return (head + "F");
                else if (last.compareTo("F") == 0) return (head + "3");
                else return (head + "D");
            }
        }
        if (keyStates[KEY_NUM4]) {
            keyStates[KEY_NUM4] = false;
            typingTimer = 10;
            if (typingKey != 4) {
                typingKey = 4;
                return (head + last) + "G";
            } else {
                if (last.compareTo("G") == 0) return (head + "H");
                else if (last.compareTo("H") == 0) return (head + "I");
                else if (last.compareTo("I") == 0) return (head + "4");
                else return (head + "G");
            }
        }
        if (keyStates[KEY_NUM5]) {
            keyStates[KEY_NUM5] = false;
            typingTimer = 10;
            if (typingKey != 5) {
                typingKey = 5;
                return (head + last) + "J";
            } else {
                if (last.compareTo("J") == 0) return (head + "K");
                else if (last.compareTo("K") == 0) return (head + "L");
                else if (last.compareTo("L") == 0) return (head + "5");
                else return (head + "J");
            }
        }
        if (keyStates[KEY_NUM6]) {
            keyStates[KEY_NUM6] = false;
            typingTimer = 10;
            if (typingKey != 6) {
                typingKey = 6;
                return (head + last) + "M";
            } else {
                if (last.compareTo("M") == 0) return (head + "N");
                else if (last.compareTo("N") == 0) return (head + "O");
                else if (last.compareTo("O") == 0) return (head + "6");
                else if (last.compareTo("6") == 0) return (head + "\ufffd");
                else return (head + "M");
            }
        }
        if (keyStates[KEY_NUM7]) {
            keyStates[KEY_NUM7] = false;
            typingTimer = 10;
            if (typingKey != 7) {
                typingKey = 7;
                return (head + last) + "P";
            } else {
                if (last.compareTo("P") == 0) return (head + "Q");
                else if (last.compareTo("Q") == 0) return (head + "R");
                else if (last.compareTo("R") == 0) return (head + "S");
                else if (last.compareTo("S") == 0) return (head + "7");
                else return (head + "P");
            }
        }
        if (keyStates[KEY_NUM8]) {
            keyStates[KEY_NUM8] = false;
            typingTimer = 10;
            if (typingKey != 8) {
                typingKey = 8;
                return (head + last) + "T";
            } else {
                if (last.compareTo("T") == 0) return (head + "U");
                else if (last.compareTo("U") == 0) return (head + "V");
                else if (last.compareTo("V") == 0) return (head + "8");
                else return (head + "T");
            }
        }
        if (keyStates[KEY_NUM9]) {
            keyStates[KEY_NUM9] = false;
            typingTimer = 10;
            if (typingKey != 9) {
                typingKey = 9;
                return (head + last) + "W";
            } else {
                if (last.compareTo("W") == 0) return (head + "X");
                else if (last.compareTo("X") == 0) return (head + "Y");
                else if (last.compareTo("Y") == 0) return (head + "Z");
                else if (last.compareTo("Z") == 0) return (head + "9");
                else return (head + "W");
            }
        }
        if (this.isClearKeyDown()) {
            clearClearKeys();
            typingKey = -1;
            // Deletes the last character; a one-character string becomes "".
            if (length > 1) return (str.substring(0, length - 1));
            else return ("");
        }
        if (this.isSpaceKeyDown()) {
            clearSpaceKeys();
            typingKey = -1;
            // Padding with spaces and keeping length + 1 characters appends exactly one space;
            // nothing is added once maxTypingLength is reached.
            if (length < maxTypingLength) return ((str + "                          ").substring(0, length + 1));
        }
        return (str);
    }

    /**
     * @return whether one of the keys that delete the last character (codes 3, 12, 61) is pressed
     */
    public boolean isClearKeyDown() {
        return keyStates[3] | keyStates[12] | keyStates[61];
    }

    /**
     * @return whether one of the keys that append a space (codes 4, 13, 62) is pressed
     */
    public boolean isSpaceKeyDown() {
        return keyStates[4] | keyStates[13] | keyStates[62];
    }

    /**
     * Clears the keys checked by {@link #isClearKeyDown()}.
     */
    public void clearClearKeys() {
        keyStates[3] = false;
        keyStates[12] = false;
        keyStates[61] = false;
    }

    /**
     * Clears the keys checked by {@link #isSpaceKeyDown()}.
     */
    public void clearSpaceKeys() {
        keyStates[4] = false;
        keyStates[13] = false;
        keyStates[62] = false;
    }

    /**
     * Starts playback of the sound in slot {@code number}.
     *
     * @param number sound slot
     */
    public void playSound(int number) {
        // A slot whose sound failed to load stays null and plays nothing.
        if (soundPlayers[number] == null) {
            return;
        }
        try {
            soundPlayers[number].start();
        } catch (MediaException ex) {
        }
    }

    /**
     * Loads a WAV resource into a prefetched player in slot {@code number}.
     *
     * @param name   audio resource path
     * @param number destination sound slot
     */
    public void loadSound(String name, int number) {
        InputStream input = null;
        try {
            input = this.getClass().getResourceAsStream(name);
            // The stream is closed in finally whether or not creating and prefetching the player
            // succeeded.
            this.soundPlayers[number] = Manager.createPlayer(input, "audio/x-wav");
            this.soundPlayers[number].prefetch();
        } catch (Exception e) {
            System.out.println("Load sound error: " + name);
            e.printStackTrace();
            return;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
            input = null;
        }
    }

    /**
     * Prints the current system time and the given label.
     *
     * @param name label to log
     */
    public void logTime(String name) {
        long tm = System.currentTimeMillis();
        System.out.println("---TM:" + tm + " :" + name);
    }
}
