/*
 * Runs a tile-based action game on a MIDP canvas, with one screen-mode number deciding what each
 * callback does. update() first applies any screen change requested on the previous tick through
 * enterScreen, then advances the current mode, and paintScreen draws that same mode. Key presses
 * are buffered by the key callbacks and consumed by handleInput at the next step. Every game
 * object lives in the shared entities table as a packed int array, with the player always at id 1,
 * and updateWorld steps the player, units, projectiles, fixed objects and spawners in that order.
 * Scripts from the scripts table chain dialogue, route orders and level results, and progress and
 * the best score go through GameState under the record names "s" and "e".
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Everything the callbacks share sits in fields. screenMode picks which branch update, paintScreen
 * and handleInput run. pendingScreen holds a requested switch that update applies through
 * enterScreen at the start of the next tick, so code deep inside a world step can ask for a new
 * screen without tearing down state it is still using.
 */
public class Ally
extends GameMIDlet
implements GameCallbacks {
    /**
     * Intro phase used by updateIntro and paintIntro: 0 while the cutscene data is still loading
     * or after the intro has ended, 1 while the splash image shows, 2 while the cutscene plays.
     */
    private int introState;
    /**
     * Clock value after which the splash phase may end. It is set to now plus 2000 ms when the
     * cutscene data has finished loading, and is -1 before that.
     */
    private int timeoutAt;
    /**
     * Set by the skip command in onCommand and cleared by updateIntro once it has acted on it, so
     * one press skips only once.
     */
    private boolean introSkipped;
    private Image splashImage;
    private Image backgroundImage;
    private Image rightIcon;
    private Image leftIcon;
    private Image endImage;
    /**
     * Tells paintIntro that the splash still needs a paint; phase 2 keeps it true so the cutscene
     * repaints every frame.
     */
    private boolean redrawPending;
    /**
     * Transition that applyTransition passes to menu.closeScreen: 0 means none, and 1 and 2 are
     * the two values it forwards. onHide, resetGame and the back command request 2, and
     * applyTransition clears the field after use.
     */
    private int pendingAction;
    private Command menuCommand;
    private Command againCommand;
    private Command skipCommand;
    private Image commandIcon;
    /**
     * True when GameState value 3 is 0. playMusic, resetInput, enter and enterScreen check it
     * before using the sound object.
     */
    private boolean soundEnabled;
    /**
     * Wall-clock time of the last world step. updateWorld measures real elapsed time from it for
     * playTime and the 500 ms timers, so onShow, enter and entering screen 2 reset it to keep
     * paused time out of those counts.
     */
    private long lastFrameTime;
    private IsometricEngine engine;
    /**
     * Frame images by global index. Slots 0 to 41 are single images fetched by index in
     * loadNextFrame, and each sprite's frames start at that sprite's frameBase. Frames with load
     * mode 4 are stored in sepiaImages at the same index instead.
     */
    public Image[] images;
    public Image[] sepiaImages;
    /**
     * Packed per-frame word. The low 4 bits are the load mode: 3 or more means the frame is
     * wanted, 4 means wanted as a sepia image, and 1 means already loaded. Bits 4 to 11 hold a
     * horizontal offset stored plus 127. On screen 1, slot 0 also tracks the loading phase: -1,
     * then 0, then 1.
     */
    public int[] frameFlags;
    /**
     * Level counters used across the class: 0 goal target, 1 loss limit, 2 script run when the
     * level opens, 3 script run when the goal is met, 5 and 6 goal and loss progress, 7 level
     * number (saved), 8 briefing string id, 10 HUD goal icon.
     */
    public int[] stats;
    /**
     * Dialogue entries in pairs. Each odd index holds a string id and the entry before it holds
     * the speaker code, which plus 138 gives speakerId. loadStep walks the string indices 1, 3, 5
     * and so on.
     */
    public int[] storyCodes;
    /**
     * Script ids queued by script opcode 2; a 0 entry ends the queue. scriptPos is the next entry
     * to run, or -1 when no queue is active, which handleInput checks when a dialogue ends.
     */
    private int[] scriptCodes;
    private int scriptPos;
    /**
     * Per-type definitions filled by loadUnitData. Types 0 to 8 have eight values: max health,
     * speed, far range, near range, reload time, damage, knockback flag and flank flag. Types 9 to
     * 44 have five values, with index 0 health, index 2 equal to 1 marking fixed objects, and
     * index 3 the explosion size.
     */
    public int[][] unitDefs;
    /**
     * Per-tier weapon values from loadUnitData, indexed by the tier in the upper half of the
     * player's slot 4: 0 reach, 1 shot interval, 2 damage, 3 burst length after which shots at
     * units may miss, 4 knockback speed, 5 knockback time factor.
     */
    public int[][] weaponStats;
    /**
     * Script rows indexed by script id. Element 0 is the opcode that runScript switches on, and
     * the rest are its arguments.
     */
    public int[][] scripts;
    /**
     * Route rectangles as x, y, width and height in units of 8192 per tile, plus in index 4 the id
     * of the next route, or 0 for none.
     */
    public int[][] routeAreas;
    /**
     * Entity id for each unit slot, 0 when empty. Slot i is also the unit that a type 39 spawner
     * in spawnerIds slot i refills.
     */
    public int[] entityIds;
    /**
     * Ids of fixed objects, meaning types whose unitDefs index 2 is 1. Only the first fixedCount
     * entries are valid.
     */
    private int[] fixedIds;
    /**
     * Ids of type 39 and 40 spawners, stored at the slot passed to createEntity.
     */
    private int[] spawnerIds;
    /**
     * Object ids that script opcode 6 copies into engine.selectedObject.
     */
    public int[] arrowTargets;
    public int fixedCount;
    /**
     * Every entity as an int array, indexed by id. Id 1 is the player, 2 to 299 are units and
     * objects, and 300 to 319 are short-lived projectiles and effects. Slot 0 packs the type in
     * bits 0 to 7, health in bits 8 to 15 and the state in bits 16 to 23. Slots 1 and 2 hold x and
     * y at 8192 units per tile, and slot 3 holds the facing in its low 4 bits.
     */
    public int[][] entities;
    /**
     * Active screen: 1 loading, 2 play, 3 wipe, 5 dialogue, 9 after completeLevel, 13 after a
     * defeat, 12 and 16 menu pages, 14 a play variant that paintScreen leaves unpainted, 15 the
     * closing screen.
     */
    private int screenMode;
    private int pendingScreen;
    /**
     * Counter reused per screen. On screen 1 it counts frames loaded so far, on screen 5 it is the
     * current dialogue string index, and on screen 15 it counts fade milliseconds once fire is
     * pressed. Screen 3 clears it.
     */
    private int loadStep;
    /**
     * Milliseconds since the current dialogue opened. It drives the 400 ms box growth and the 1000
     * ms delay before input is accepted.
     */
    private int animTime;
    /**
     * String id of the current speaker's name, 138 plus the speaker code. paintScreen maps 139 to
     * 143 to portrait frames and box colours.
     */
    private int speakerId;
    /**
     * Time gathered since the last processed frame. Most screens act only once more than 50 ms
     * have built up.
     */
    private int frameAccum;
    /**
     * Set after each world step so paintScreen repaints the scene on screens 2, 9 and 13.
     */
    private boolean needsRedraw;
    /**
     * Requests a redraw of the 36-pixel HUD strip, which otherwise stays as last painted.
     */
    private boolean hudDirty;
    /**
     * Points per unit type in the scoring mode. Each kill of a type adds 10 to that type's value,
     * so the first kill of type 2 scores 100 and the second 110.
     */
    private int[] killPoints;
    private int score;
    private int killCount;
    /**
     * Total real play time in ms. updateWorld adds to it, it is saved with progress, and screen 15
     * shows it.
     */
    private long playTime;
    /**
     * Highest score of the scoring mode, kept in record "e".
     */
    private int bestScore;
    /**
     * Forces the dialogue box to repaint. While it is true, update repaints screen 5 every tick
     * instead of waiting for 50 ms.
     */
    private boolean textDirty;
    /**
     * Milliseconds into the screen 3 wipe, which lasts 1000 ms.
     */
    private int wipeTime;
    /**
     * Id of the nearest entity in the player's forward sector, chosen this step by chooseTarget,
     * or 0 for none. updateWorld clears it when no candidate was in reach.
     */
    public int targetId;
    /**
     * Distance to targetId, or Integer.MAX_VALUE so that any candidate is nearer.
     */
    public int targetDistance;
    /**
     * Remaining ms before the burst ends: each shot sets it to the shot interval plus 500, and
     * when it runs out burstTime returns to 0.
     */
    public int burstCooldown;
    /**
     * Sum of shot intervals while firing continues. Once it passes weaponStats index 3, half the
     * shots at units miss.
     */
    public int burstTime;
    /**
     * Set to 1 for a normal target. It becomes 2 when chooseTarget finds a calm unit that does not
     * have the player in its own sector, and attackEntity then turns a player hit into 500 damage.
     */
    public int aimMode;
    /**
     * Real milliseconds since the last 500 ms hazard and timer tick.
     */
    private int tickAccum;
    /**
     * Real milliseconds since the last visibility rebuild.
     */
    private int rebuildAccum;
    /**
     * Milliseconds since screen 9 or 13 opened. The world runs for 1000 ms, the banner grows until
     * 1500 ms, body text appears at 2000 ms, and input is ignored until then.
     */
    private int msgTime;
    /**
     * Wrapped banner lines for screens 9, 13 and 15; bodyLines follows them on screens 9 and 13.
     */
    private String[] titleLines;
    private String[] bodyLines;
    /**
     * Whether stepping on a type 28 object may start the bomb timer. Script opcode 3 with argument
     * 2 sets it again.
     */
    private boolean canArmBomb;
    /**
     * Countdown in ms for the bomb or for timed levels, 0 when idle. updateWorld lowers it every
     * 500 ms and acts when it reaches 0.
     */
    public int timerMs;
    /**
     * Tile position of the armed bomb; bomb holds its id for the explosion when timerMs runs out.
     */
    public int bombX;
    public int bombY;
    private int bomb;
    /**
     * 1 while the wipe reveals a newly loaded level, 0 while it hides a finished one.
     */
    private int enteringLevel;
    /**
     * Number of visible units in firing states 5 or 8 at the last visibility rebuild. Enemy hit
     * chances depend on it.
     */
    private int attackerCount;
    /**
     * Ms left of the HUD flash after damage or healing. When it ends, the HUD is redrawn.
     */
    private int effectTime;
    /**
     * First global frame index of each sprite, computed once in loadAssets.
     */
    public short[] frameBase;
    /**
     * Expanded frame count of each sprite, including frames mirrored at load time.
     */
    public short[] frameCount;
    /**
     * A press is waiting for handleInput at the next step.
     */
    private boolean inputPending;
    /**
     * Code of the key currently in effect, 12 for none.
     */
    private int lastKey;
    private int releasedKey;
    /**
     * Gate for new presses. It is cleared when a press is buffered and set again by handleInput,
     * so further presses before the next step are dropped.
     */
    private boolean acceptKeys;
    /**
     * Set on every release so that the next step calls endKeyInput.
     */
    private boolean keyReleased;
    /**
     * Number of keys held down, matched by the codes in keyBuffer in press order; the buffer holds
     * up to 128 codes.
     */
    private int keyCount;
    private byte[] keyBuffer;
    /**
     * 0 for the campaign and 2 for the scoring mode started from GameState value 12. updateWorld
     * also handles 1 as a timed level whose timer completes it.
     */
    public int levelKind;
    /**
     * Wrapped briefing text, cached by drawMessage and cleared at each level load.
     */
    private String[] briefingLines;
    /**
     * Distance beyond which units and objects are not marked visible. It is derived from the view
     * size on each level load.
     */
    private int rangeLimit;
    private int grenades = 0;
    private CutsceneScreen introScreen;
    /**
     * Once set by the key sequence on a message screen, the star key completes a level during
     * play, and new best scores are no longer saved.
     */
    private boolean levelSkipCheat;
    /**
     * Directional keys typed on screens 9 and 13, recorded as keypad digits.
     */
    private String cheatBuffer = "";
    /**
     * Text that was open when the game was hidden or left, so that enter can reopen it on resume.
     */
    private boolean messageShown = false;
    private String messageText;
    /**
     * Shot landing offsets per facing as (dx, dy) tile pairs. Row 0 serves the main and side
     * shots, row 1 the farther three-shot pattern of tier 2.
     */
    private static byte[][] shotOffsets;
    /**
     * Palette and resource stream exist only inside loadSpriteFrames and are dropped after each
     * sprite.
     */
    private byte[] palette;
    private DataInputStream frameStream;
    /**
     * Set when the last level is cleared or by the longer key sequence. The next leaving wipe then
     * resets progress and shows screen 15.
     */
    private boolean gameCompleted;

    static {
        // Facing f uses entries 2f and 2f+1. Facing 1 lands at (0, 4) in row 0 and (0, 3) in row
        // 1, which matches moveEntity's numbering, where 1 is +y.
        shotOffsets = new byte[][]{{3, 3, 0, 4, -3, 3, -4, 0, -3, -3, 0, -4, 3, -3, 4, 0},
                {2, 2, 0, 3, -2, 2, -3, 0, -2, -2, 0, -3, 2, -2, 3, 0}};
    }

    /**
     * Only the command icon is loaded here; everything sized by the data waits for loadAssets.
     */
    public Ally() {
        this.timeoutAt = -1;
        this.pendingAction = 0;
        this.commandIcon = ResourceLoader.getImage(2);
    }

    /**
     * Walks the sprite table once to give each sprite a contiguous block of global frame indices
     * after the 42 single images, then sizes every frame array from the total. Sprites whose
     * mirrored frames are generated at load time reserve room for those too.
     */
    protected final void loadAssets() {
        int totalFrames = 42;
        this.frameBase = new short[CodeTables.sprites.length];
        this.frameCount = new short[CodeTables.sprites.length];
        int sprite = 0;
        while (sprite < CodeTables.sprites.length) {
            int[] info = CodeTables.sprites[sprite];
            this.frameBase[sprite] = (short)totalFrames;
            int frames = 0;
            // An asset reference of -1 marks a sprite with no frames.
            if (info[1] != -1) {
                // The low 16 bits of entry 0 are the stored frame count, and the high bits are the
                // layout kind.
                frames = info[0] & 65535;
                int frameKind = info[0] & -65536;
                // Kinds 65536 and 524288 get a mirrored copy of every frame, so 6 stored frames
                // take 12 slots.
                if (frameKind == 65536 || frameKind == 524288) {
                    frames <<= 1;
                } else if (frameKind == 131072) {
                    // Kind 131072 stores five directions and adds three mirrored ones: 5 stored
                    // frames become 5 + 3 = 8, and 10 become 10 + 6 = 16.
                    frames += frames / 5 * 3;
                }
            }
            this.frameCount[sprite] = (short)frames;
            totalFrames += frames;
            ++sprite;
        }
        this.images = new Image[totalFrames];
        this.sepiaImages = new Image[totalFrames];
        this.keyBuffer = new byte[128];
        this.frameFlags = new int[totalFrames];
        // 45 types and 3 weapon tiers of 6 values each; loadUnitData fills them on each level
        // load.
        this.unitDefs = new int[45][];
        this.weaponStats = new int[3][6];
        this.routeAreas = new int[40][];
        this.arrowTargets = new int[10];
        this.stats = new int[11];
        this.scriptCodes = new int[20];
        this.engine = new IsometricEngine(this);
        this.soundEnabled = true;
        // Saved progress is read before any screen shows, so the continue entry is already
        // correct.
        this.loadSave();
        GameState.setEntryState(8, 1);
    }

    /**
     * Marks everything for repaint and restarts the frame clock so that time spent hidden does not
     * enter playTime. The player, if alive, returns to standing state 12.
     */
    protected final void onShow() {
        this.needsRedraw = true;
        this.textDirty = true;
        this.hudDirty = true;
        this.lastFrameTime = System.currentTimeMillis();
        this.setPlayerState(786432);
    }

    /**
     * Except on menu screens 12 and 16, hiding stops sound and input, keeps any open text so that
     * enter can restore it, and requests transition 2.
     */
    protected final void onHide() {
        this.resetInput();
        if (this.screenMode != 12 && this.screenMode != 16) {
            if (Renderer.hasText) {
                this.messageShown = true;
                this.messageText = Renderer.text;
            }
            this.pendingAction = 2;
        }
    }

    /**
     * Record "s" holds a level byte, an int kill count and a long play time in that order,
     * matching saveProgress. A level above 0 sets GameState entries 8 and 10 to their continue
     * settings. Any read failure falls back to level 0 with zeroed counters. Record "e" holds the
     * best score as one int.
     */
    protected final void loadSave() {
        DataInputStream stream = GameState.loadRecord("s");
        GameState.setEntryState(10, 1);
        GameState.setValue(8, 0);
        try {
            this.stats[7] = stream.readByte();
            this.killCount = stream.readInt();
            this.playTime = stream.readLong();
            this.stats[8] = -1;
            if (this.stats[7] > 0) {
                GameState.setValue(8, 1);
                GameState.setEntryState(10, 0);
            }
        }
        catch (Exception exception) {
            this.stats[7] = 0;
            this.killCount = 0;
            this.playTime = 0L;
        }
        DataInputStream scoreStream = GameState.loadRecord("e");
        try {
            this.bestScore = scoreStream.readInt();
        }
        catch (Exception exception) {
            this.bestScore = 0;
        }
        GameState.endRecord();
    }

    /**
     * Any failure here, such as the store not existing, is ignored.
     */
    private void deleteSave() {
        try {
            RecordStore.deleteRecordStore("s");
        }
        catch (Exception exception) {}
    }

    /**
     * Writes the layout that loadSave reads, so the order of writes must stay in step with it. The
     * GameState entries are set to match whether there is a level to continue.
     */
    protected final void saveProgress() {
        DataOutputStream stream = GameState.beginRecord("s");
        try {
            GameState.setEntryState(10, 1);
            GameState.setValue(8, 0);
            if (this.stats[7] > 0) {
                GameState.setEntryState(10, 0);
                GameState.setValue(8, 1);
            }
            stream.writeByte(this.stats[7]);
            stream.writeInt(this.killCount);
            stream.writeLong(this.playTime);
        }
        catch (Exception exception) {}
        GameState.endRecord();
    }

    protected final void saveScore() {
        DataOutputStream stream = GameState.beginRecord("e");
        try {
            stream.writeInt(this.bestScore);
        }
        catch (Exception exception) {}
        GameState.endRecord();
    }

    /**
     * Images for the intro splash, the dialog backdrop and the two corner icons drawn by
     * drawDialog.
     */
    protected final void loadIcons() {
        this.splashImage = ResourceLoader.getImage(3);
        this.backgroundImage = ResourceLoader.getImage(5);
        this.rightIcon = ResourceLoader.getImage(6);
        this.leftIcon = ResourceLoader.getImage(7);
    }

    /**
     * Steps the intro and returns false once it should end. Phase 0 feeds the cutscene loader one
     * step per call. When loading ends, the splash shows for 2000 ms, then phase 2 runs the
     * cutscene until its update reports completion. The skip command is added the first time phase
     * 2 is reached, and a skip ends the intro at once.
     */
    protected final boolean updateIntro(int dt, int now) {
        boolean keepRunning = true;
        if (this.skipCommand == null && this.introState != 0 && this.introState != 1) {
            this.skipCommand = new Command(ResourceLoader.getString(155), Command.OK, 1);
            this.canvas.addCommand(this.skipCommand, null);
        }
        if (this.introScreen == null) {
            this.introScreen = new CutsceneScreen();
        }
        // Until loading is done only the loader advances; a skip in this phase ends the intro
        // without the splash.
        if (!this.introScreen.isFinished()) {
            this.introScreen.loadStep();
            if (this.introSkipped) {
                keepRunning = false;
            }
        } else if (this.introState == 0) {
            this.timeoutAt = now + 2000;
            this.introState = 1;
            this.redrawPending = true;
        } else if (this.introState == 1) {
            // Leaves the splash when its time is up or on a skip. Time up moves on to the
            // cutscene, while a skip ends the intro and resets the phase.
            if (this.timeoutAt < now || this.introSkipped) {
                if (!this.introSkipped) {
                    this.introState = 2;
                } else {
                    this.introState = 0;
                    keepRunning = false;
                }
                if (this.introSkipped) {
                    this.canvas.removeCommand(this.skipCommand);
                }
                this.introSkipped = false;
                // Intro sounds play only when GameState value 3 is 0, the same test applySound
                // uses.
                if (GameState.getValue(3) == 0) {
                    this.sound.play(-2147483601, 1);
                }
                // The cutscene clock starts from the moment the splash ends.
                this.introScreen.phaseStart = now;
            }
            this.redrawPending = true;
        } else if (this.introState == 2) {
            // update returning true means the cutscene has played out.
            if (this.introScreen.update(dt, now)) {
                keepRunning = false;
            }
            if (this.introSkipped) {
                keepRunning = false;
            }
            if (!keepRunning) {
                this.introState = 0;
                keepRunning = false;
                this.introSkipped = false;
            }
        }
        // On every exit path the skip command is removed, the intro sound is stopped and, with
        // sound on, the next track is started once.
        if (!keepRunning) {
            this.canvas.removeCommand(this.skipCommand);
            this.sound.stop();
            if (GameState.getValue(3) == 0) {
                this.sound.play(-2147483606, 1);
            }
        }
        return keepRunning;
    }

    /**
     * Draws loader progress until loading is done, then the splash once on a white background,
     * then the cutscene every frame.
     */
    protected final void paintIntro(Graphics g) {
        if (this.introScreen == null) {
            return;
        }
        if (!this.introScreen.isFinished()) {
            this.introScreen.drawProgress(g);
            return;
        }
        if (this.redrawPending) {
            if (this.introState == 1) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(-1);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                this.redrawPending = false;
                return;
            }
            if (this.introState == 2) {
                this.introScreen.render(g, this);
                this.redrawPending = true;
            }
        }
    }

    /**
     * Paints a black screen with a centred white box that frames the picture with a 4-pixel
     * border, and places the optional corner image 4 pixels in from the box's bottom-right. For a
     * 176-pixel width and a 160-pixel picture, boxX = (176 - 160 - 8) >> 1 = 4, so the box spans x
     * 4 to 172.
     */
    private void drawDialog(Graphics g, Image picture, Image cornerImage) {
        int cornerX = 0;
        int cornerY = 0;
        int boxX = screenWidth - picture.getWidth() - 8 >> 1;
        int boxY = screenHeight - picture.getHeight() - 8 >> 1;
        if (cornerImage != null) {
            cornerX = screenWidth - cornerImage.getWidth() - boxX - 4;
            cornerY = screenHeight - cornerImage.getHeight() - boxY - 4;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(boxX, boxY, screenWidth - (boxX << 1), screenHeight - (boxY << 1));
        g.drawImage(picture, boxX + 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
        if (cornerImage != null) {
            g.drawImage(cornerImage, cornerX, cornerY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Picks a looping track. The scoring mode and the loading screen share one track, and other
     * screens alternate between two by level number, with odd levels taking the first. Does
     * nothing with sound off, and calls refreshCommands after starting the track.
     */
    private void playMusic() {
        if (!this.soundEnabled) {
            return;
        }
        int trackId = this.levelKind == 2 ? -2147483602 : (this.screenMode != 1 || this.loadStep >= this.images.length ? (this.stats[7] > 0 && this.stats[7] % 2 == 1 ? -2147483603 : -2147483604) : -2147483602);
        this.sound.stop();
        this.sound.play(trackId, -1);
        this.refreshCommands();
    }

    /**
     * Per-tick driver. A screen requested during the last tick is entered first, then the current
     * screen advances. Most screens gather dt until more than 50 ms have passed, then handle
     * input, step, flag a repaint and finish any key release, in that order.
     */
    public final void update(int dt, int now) {
        if (this.pendingScreen != 0) {
            this.enterScreen(this.pendingScreen);
        }
        switch (this.screenMode) {
            case 1: {
                // Phase -1 lets one paint of the loading screen happen before the slow level load
                // in phase 0. Phase 1 means the level is loaded and frames are being fetched.
                if (this.frameFlags[0] == -1) {
                    this.frameFlags[0] = 0;
                    break;
                }
                if (this.frameFlags[0] == 0) {
                    // Clears sprite-loading leftovers before the level data replaces them.
                    this.frameStream = null;
                    this.palette = null;
                    try {
                        this.loadUnitData();
                        this.briefingLines = null;
                        // Loads the level data for the current level number. Any failure is
                        // swallowed and loading carries on.
                        this.engine.load(ResourceLoader.open(-2147483490), this.stats[7]);
                        int viewWidth = screenWidth;
                        int viewHeight = screenHeight;
                        // Unless the engine is dimmed, the top 36 pixels belong to the HUD and do
                        // not count as view.
                        if (!this.engine.dimmed) {
                            viewHeight -= 36;
                        }
                        // Visibility reach is the distance estimate of the view size shifted by
                        // 12, divided by 14, plus one tile. For a 176 by 172 view: 720896 +
                        // (704512 >> 1) = 1073152, divided by 14 gives 76653, plus 8192 gives
                        // 84845, a little over 10 tiles.
                        this.rangeLimit = this.distance(viewWidth << 12, viewHeight << 12);
                        this.rangeLimit /= 14;
                        this.rangeLimit += 8192;
                        ResourceLoader.release();
                    }
                    catch (Exception exception) {}
                    this.frameFlags[0] = 1;
                }
                // Every frame has been fetched, so set up play and request the opening wipe.
                if (this.loadStep == this.images.length) {
                    this.playMusic();
                    ResourceLoader.release();
                    this.engine.initBuffer();
                    this.pendingScreen = 3;
                    this.enteringLevel = 1;
                    if (this.levelKind == 0) {
                        // ORs the player's max health into bits 8 to 15, relying on them being
                        // clear in the freshly loaded entity, and sets the visibility bit.
                        this.entities[1][0] |= this.unitDefs[0][0] << 8;
                        this.entities[1][5] |= 268435456;
                        // In the campaign, grenades are given only from the second level on.
                        if (this.stats[7] > 0) {
                            this.grenades = 5;
                        } else {
                            this.grenades = 0;
                        }
                    } else {
                        // Other kinds get full grenades, a 3- or 2-minute timer, a fresh score and
                        // fresh per-type kill values.
                        this.entities[1][0] |= this.unitDefs[0][0] << 8;
                        this.entities[1][5] |= 268435456;
                        this.grenades = 5;
                        this.timerMs = this.levelKind == 2 ? 180000 : 120000;
                        this.score = 0;
                        this.killPoints = new int[9];
                        this.killPoints[2] = 100;
                        this.killPoints[3] = 150;
                        this.killPoints[4] = 200;
                        this.killPoints[5] = 250;
                        this.entityIds = new int[50];
                        int id = 2;
                        // Removes every loaded unit except the player, since spawners refill unit
                        // slots in these kinds. The player is moved onto the position of any type
                        // 41 entity and its tile is claimed again.
                        while (id < 300) {
                            if (this.entities[id] != null) {
                                int type = this.entities[id][0] & 255;
                                if (type < 9) {
                                    this.engine.releaseTile(id);
                                    this.entities[id] = null;
                                } else if (type == 41) {
                                    this.engine.releaseTile(1);
                                    this.entities[1][1] = this.entities[id][1];
                                    this.entities[1][2] = this.entities[id][2];
                                    this.engine.claimTile(1);
                                    this.engine.advanceTime(0);
                                }
                            }
                            ++id;
                        }
                    }
                    this.engine.random = new Random();
                    System.gc();
                    break;
                }
                // One image or one sprite per tick, so the progress bar moves between loads.
                this.loadNextFrame();
                break;
            }
            case 2: 
            case 14: {
                // Play steps once more than 50 ms have gathered, and one step covers at most 200
                // ms, so after a 1-second stall the world moves only 200 ms.
                this.frameAccum += dt;
                if (this.frameAccum > 50) {
                    if (this.inputPending) {
                        this.handleInput();
                    }
                    if (this.frameAccum > 200) {
                        this.frameAccum = 200;
                    }
                    this.updateWorld(this.frameAccum);
                    this.engine.advanceTime(this.frameAccum);
                    this.needsRedraw = true;
                    this.frameAccum = 0;
                    // A release is processed after the step, so the key still counted during it.
                    if (this.keyReleased) {
                        this.endKeyInput();
                    }
                }
                break;
            }
            case 3: {
                // Wipe screen. After 1000 ms it acts on each 50 ms batch. Leaving reloads the
                // level number that completeLevel or loadSave left in stats, or ends the game.
                // Entering runs the level's opening script if there is one, otherwise it starts
                // play.
                this.frameAccum += dt;
                this.wipeTime += dt;
                if (this.frameAccum > 50) {
                    if (this.wipeTime > 1000) {
                        if (this.enteringLevel == 0) {
                            if (this.gameCompleted) {
                                this.stats[7] = 0;
                                this.saveProgress();
                                this.pendingScreen = 15;
                            } else {
                                this.pendingScreen = 1;
                            }
                        } else if (this.stats[2] != 0) {
                            this.runScript(this.stats[2]);
                        } else {
                            this.pendingScreen = 2;
                        }
                    }
                    this.needsRedraw = true;
                    this.frameAccum = 0;
                }
                break;
            }
            case 5: {
                this.frameAccum += dt;
                this.animTime += dt;
                // While the dialogue box is still opening or its text changed, the scene keeps
                // animating and repaints every tick.
                if (this.textDirty) {
                    this.engine.advanceTime(dt);
                    this.needsRedraw = true;
                    this.frameAccum = 0;
                    break;
                }
                if (this.frameAccum > 50) {
                    if (this.inputPending) {
                        this.handleInput();
                    }
                    this.needsRedraw = true;
                    this.frameAccum = 0;
                    if (this.keyReleased) {
                        this.endKeyInput();
                    }
                }
                break;
            }
            case 9: 
            case 13: {
                this.frameAccum += dt;
                this.animTime += dt;
                this.msgTime += dt;
                if (this.frameAccum > 50) {
                    if (this.inputPending) {
                        this.handleInput();
                    }
                    // Message screens run the world at half speed, with at least 1 ms per step.
                    int step = this.frameAccum >> 1;
                    if (step == 0) {
                        step = 1;
                    }
                    // Units and timers stop after 1000 ms while the engine keeps animating.
                    if (this.msgTime < 1000) {
                        this.updateWorld(step);
                    }
                    this.engine.advanceTime(step);
                    this.needsRedraw = true;
                    this.frameAccum = 0;
                    if (this.keyReleased) {
                        this.endKeyInput();
                    }
                }
                break;
            }
            // No break: the score page also runs the menu update below.
            case 12: {
                if (this.inputPending) {
                    this.handleInput();
                }
                Renderer.scroll(0);
                if (this.keyReleased) {
                    this.endKeyInput();
                }
            }
            case 16: {
                this.menu.update(dt, now);
                Renderer.scroll(0);
                break;
            }
            case 15: {
                this.frameAccum += dt;
                // loadStep starts counting once fire sets it to 1, and after 2000 ms the game
                // resets.
                if (this.loadStep > 0) {
                    this.loadStep += dt;
                }
                if (this.frameAccum > 50) {
                    if (this.inputPending) {
                        this.handleInput();
                    }
                    if (this.loadStep > 2000) {
                        this.resetGame();
                    }
                    this.needsRedraw = true;
                    this.frameAccum = 0;
                    if (this.keyReleased) {
                        this.endKeyInput();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Ends the HUD flash and redraws the HUD once.
        if (this.effectTime > 0) {
            this.effectTime -= dt;
            if (this.effectTime <= 0) {
                this.hudDirty = true;
            }
        }
    }

    /**
     * Clears progress entirely: level 0, save deleted, input stopped, and transition 2 requested.
     */
    private void resetGame() {
        this.gameCompleted = false;
        GameState.setEntryState(8, 1);
        GameState.setEntryState(10, 1);
        this.stats[7] = 0;
        this.deleteSave();
        this.resetInput();
        this.pendingAction = 2;
    }

    /**
     * Sound is on exactly when GameState value 3 is 0, and switching it off stops playback.
     * GameState is then marked dirty.
     */
    protected final void applySound() {
        this.soundEnabled = false;
        if (GameState.getValue(3) == 0) {
            this.soundEnabled = true;
        } else {
            this.sound.stop();
        }
        this.sound.setEnabled(this.soundEnabled);
        GameState.dirty = true;
    }

    /**
     * Starts or resumes play. When GameState value 10 is 1 this is a resume: the flag is cleared,
     * any saved text is reopened, a menu screen is re-entered, music restarts and the clock is
     * reset. Otherwise a new run begins. Value 12 selects the scoring mode on level 14, value 11
     * continues from the save, and anything else starts from level 0 and saves that; the loading
     * screen then opens.
     */
    public final void enter() {
        if (this.soundEnabled) {
            this.sound.stop();
        }
        ResourceLoader.release();
        this.needsRedraw = true;
        this.hudDirty = true;
        if (GameState.getValue(10) == 1) {
            GameState.setValue(10, 0);
            if (Renderer.hasText || this.messageShown) {
                this.messageShown = false;
                Renderer.openBox(Renderer.frameX, Renderer.frameY, Renderer.frameW, Renderer.frameH, Renderer.frameGap, Renderer.frameFlags, new int[]{16777215, 0, 0});
                Renderer.showText(this.messageText);
            }
            this.textDirty = true;
            if (this.screenMode == 12 || this.screenMode == 16) {
                this.enterScreen(this.screenMode);
            }
            this.playMusic();
            this.lastFrameTime = System.currentTimeMillis();
        } else {
            if (GameState.getValue(12) == 1) {
                this.levelKind = 2;
                this.stats[7] = 14;
                this.stats[8] = -1;
            } else {
                this.levelKind = 0;
                if (GameState.getValue(11) == 1) {
                    this.loadSave();
                } else {
                    this.stats[7] = 0;
                    this.killCount = 0;
                    this.playTime = 0L;
                    this.saveProgress();
                }
            }
            this.enterScreen(1);
        }
        this.pendingAction = 0;
        // Play screens get a back command here; screens 12 and 16 add their own in enterScreen.
        if (this.screenMode != 12 && this.screenMode != 16) {
            this.menuCommand = new Command("", Command.BACK, 1);
            this.canvas.addCommand(this.menuCommand, this.commandIcon);
        }
        this.clearKeyState();
        this.setPlayerState(786432);
        GameState.setEntryState(8, 0);
    }

    /**
     * The back command is removed before the menu screen closes, and the request is cleared
     * whatever it was.
     */
    public final void applyTransition() {
        if (this.pendingAction == 1) {
            this.canvas.removeCommand(this.menuCommand);
            this.menu.closeScreen(1);
        } else if (this.pendingAction == 2) {
            this.canvas.removeCommand(this.menuCommand);
            this.menu.closeScreen(2);
        }
        this.pendingAction = 0;
    }

    /**
     * Loads every frame of one sprite from its asset stream. Frames are stored one after another,
     * so each stored frame is read even when not needed, and decodeOnly lets assemblePng skip
     * building bytes for those. Without force, the sprite is skipped unless some frame is wanted.
     * Mirror slots are filled from the same bytes after flipping, and with cache set, loaded slots
     * get load mode 1.
     */
    private void loadSpriteFrames(int index, boolean force, boolean cache) {
        int[] codeRow = CodeTables.sprites[index];
        int assetRef = codeRow[1];
        if (assetRef == -1) {
            return;
        }
        short baseFrame = this.frameBase[index];
        int frame = baseFrame;
        short frameCount = this.frameCount[index];
        if (!force) {
            boolean noneWanted = true;
            int n = 0;
            while (n < frameCount) {
                // A frame is wanted when its load mode is 3 or more.
                if ((this.frameFlags[frame + n] & 15) >= 3) {
                    noneWanted = false;
                }
                ++n;
            }
            if (noneWanted) {
                return;
            }
        }
        boolean skipTiles = false;
        // An entry 3 of -2 means no palette is loaded for this sprite.
        if (codeRow[3] == -2) {
            skipTiles = true;
        }
        if (!skipTiles) {
            this.palette = this.engine.loadPalette(codeRow[2], codeRow[3]);
        }
        this.frameStream = ResourceLoader.open(assetRef);
        int kind = codeRow[0] & -65536;
        int i = 0;
        while (i < (codeRow[0] & 65535)) {
            int loadMode = this.frameFlags[frame] & 15;
            Image[] buf = this.images;
            if (loadMode == 4) {
                buf = this.sepiaImages;
            }
            // A stored frame is built only if it, or its mirror slot, is wanted and still empty.
            // Pass 1 counts only a mirror lying beyond the frame, so a frame that maps to itself
            // is not checked twice.
            boolean decodeOnly = true;
            if (force) {
                decodeOnly = false;
            } else {
                int pass = 0;
                while (pass < 2) {
                    int slot = frame;
                    if (pass == 1) {
                        slot = this.mirrorSlot(kind, baseFrame, frameCount, frame);
                    }
                    if ((pass == 0 || slot > frame) && (this.frameFlags[slot] & 15) >= 3 && buf[slot] == null) {
                        decodeOnly = false;
                    }
                    ++pass;
                }
            }
            byte[] packed = this.engine.assemblePng(this.frameStream, this.palette, frame, decodeOnly, skipTiles);
            if (!decodeOnly) {
                int pass = 0;
                while (pass < 2) {
                    int slot = frame;
                    if (pass == 1) {
                        slot = this.mirrorSlot(kind, baseFrame, frameCount, frame);
                    }
                    // Each pass fills its slot when that slot is wanted, or any slot when forced;
                    // pass 1 writes the mirror.
                    if (force || (this.frameFlags[slot] & 15) >= 3) {
                        if (buf[slot] == null) {
                            boolean mirrored = false;
                            // Kind 262144 frames are always flipped; other kinds flip only for a
                            // mirror slot beyond the stored frame.
                            if (kind == 262144 || slot > frame) {
                                mirrored = true;
                                this.engine.flipImageData(packed, 5);
                            }
                            if (loadMode == 4) {
                                buf[slot] = this.engine.createSepiaImage(packed);
                            } else {
                                buf[slot] = Image.createImage(packed, 0, packed.length);
                            }
                            if (mirrored) {
                                // mirrored frames get their horizontal offset flipped
                                this.frameFlags[slot] = this.frameFlags[frame];
                                // Mirroring an offset o on an image w pixels wide gives -(o + w).
                                // Stored 127 (o = 0) with w = 20 becomes -20, stored as 107.
                                int shift = -(((this.frameFlags[slot] & 4080) >> 4) - 127 + buf[slot].getWidth());
                                shift += 127;
                                this.frameFlags[slot] &= -4081;
                                this.frameFlags[slot] |= shift << 4;
                            }
                        }
                        // Load mode 1 tells later calls that the frame is present and no longer
                        // wanted.
                        if (cache) {
                            this.frameFlags[slot] &= -16;
                            this.frameFlags[slot] |= 1;
                        }
                    }
                    ++pass;
                }
            }
            ++frame;
            ++i;
        }
        // The stream is closed and the palette dropped after each sprite, so each call opens its
        // own.
        try {
            this.frameStream.close();
        }
        catch (Exception exception) {}
        this.frameStream = null;
        this.palette = null;
    }

    /**
     * Maps a frame to the slot that holds its mirror. Kind 65536 reverses the doubled block: base
     * 100 with 16 slots sends frame 102 to 100 + 16 - 1 - 2 = 113. Kind 524288 indexes mirrorOrder
     * into the second half. Kind 131072 splits 8 directions into groups of frames / 8 and maps
     * groups 1 to 3 onto 7 to 5, keeping the order within each group; with groups of 1, rel 1, 2
     * and 3 go to 7, 6 and 5. Other frames map to themselves.
     */
    private int mirrorSlot(int kind, int baseFrame, int frames, int frame) {
        int slot = frame;
        int rel = frame - baseFrame;
        if (kind == 65536) {
            slot = baseFrame + frames - 1 - rel;
        } else if (kind == 524288) {
            slot = baseFrame + (frames >> 1) + CodeTables.mirrorOrder[rel];
        } else if (kind == 131072) {
            int side = frames >> 3;
            if (rel < side << 2 && rel >= side) {
                slot = baseFrame + frames - 1 - (rel - side) / side * side - (side - 1) + rel % side;
            }
        }
        return slot;
    }

    /**
     * Advances loading by one step. Below 42 it fetches single image loadStep if wanted. From 42
     * on it finds the sprite whose stored range holds loadStep, loads it whole and moves loadStep
     * to the last slot of its expanded block, so the increment below lands on the next sprite's
     * base. For a sprite based at 60 with 16 slots, loadStep becomes 75, then 76.
     */
    private void loadNextFrame() {
        if (this.loadStep >= 42) {
            int sprite = 0;
            while (sprite < CodeTables.sprites.length) {
                int[] row = CodeTables.sprites[sprite];
                int assetRef = row[1];
                if (assetRef != -1 && this.loadStep >= this.frameBase[sprite]) {
                    int limit = this.frameBase[sprite] + (row[0] & 65535);
                    if (this.loadStep < limit) {
                        this.loadSpriteFrames(sprite, false, true);
                        this.loadStep += this.frameCount[sprite] - 1;
                    }
                }
                ++sprite;
            }
        } else {
            int loadMode = this.frameFlags[this.loadStep] & 15;
            if (loadMode >= 3) {
                Image[] buf = loadMode == 4 ? this.sepiaImages : this.images;
                int ref = this.loadStep;
                if (loadMode == 4) {
                    byte[] packed = ResourceLoader.bytes(ref);
                    buf[this.loadStep] = this.engine.createSepiaImage(packed);
                } else {
                    buf[this.loadStep] = ResourceLoader.getImage(ref);
                }
                this.frameFlags[this.loadStep] &= -16;
                this.frameFlags[this.loadStep] |= 1;
            }
        }
        ++this.loadStep;
    }

    /**
     * Inner text margin that drawMessage keeps on each side.
     */
    private static final int getTextMargin() {
        return 2;
    }

    public final void paintScreen(Graphics g, boolean overlay) {
        switch (this.screenMode) {
            case 1: {
                // Loading screen: backdrop, the briefing once the level data is in, and a progress
                // bar.
                g.setColor(-16777215);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.drawDialog(g, this.backgroundImage, this.leftIcon);
                if (this.frameFlags[0] == 1) {
                    this.drawMessage(g, -1, true, -13425147);
                }
                // The bar top sits at 110/128 of the height, pulled up so that the 10-pixel bar
                // ends 10 pixels above the bottom. A height of 208 gives 178; a height of 100
                // gives 85, clamped to 80.
                int barTop = 110 * screenHeight >> 7;
                if (barTop + 10 > screenHeight - 10) {
                    barTop = screenHeight - 20;
                }
                g.setColor(-11848191);
                int barLeft = screenWidth - 65 >> 1;
                g.drawRect(barLeft, barTop, 64, 9);
                g.setColor(-1392551);
                g.fillRect(barLeft + 1, barTop + 1, 63, 8);
                // The fill is proportional to loaded frames: 150 of 300 frames gives 31 of 63
                // pixels.
                int fill = 63 * this.loadStep / this.images.length;
                g.setColor(-1);
                g.fillRect(barLeft + 1, barTop + 1, fill, 8);
                return;
            }
            case 2: {
                if (this.needsRedraw) {
                    // The HUD strip is skipped while the engine is dimmed, matching the view
                    // height computed at load.
                    if (this.hudDirty && !this.engine.dimmed) {
                        this.hudDirty = false;
                        this.drawHud(g);
                    }
                    this.engine.paint(g);
                    return;
                }
                break;
            }
            case 3: {
                // During the first 4 ms of a leaving wipe only the scene is drawn.
                if (this.enteringLevel == 0 && this.wipeTime < 4) {
                    this.engine.paint(g);
                    return;
                }
                // Black bars close in from every edge over 1000 ms until they reach half the
                // screen, and an entering wipe runs them backwards. At 250 ms on a 176-pixel
                // width, the side bars are 22 pixels when leaving and 88 - 22 = 66 when entering.
                int wipeX = this.wipeTime * screenWidth / 2000;
                int wipeY = this.wipeTime * screenHeight / 2000;
                if (this.enteringLevel != 0) {
                    wipeX = (screenWidth >> 1) - wipeX;
                    wipeY = (screenHeight >> 1) - wipeY;
                    this.engine.paint(g);
                    this.drawHud(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, wipeY);
                g.fillRect(0, 0, wipeX, screenHeight);
                g.fillRect(screenWidth - wipeX, 0, wipeX, screenHeight);
                g.fillRect(0, screenHeight - wipeY, screenWidth, wipeY);
                return;
            }
            case 5: {
                // Screen 5 paints only when textDirty: the scene, the HUD, then the dialogue box.
                if (!this.textDirty) {
                    return;
                }
                this.engine.paint(g);
                this.drawHud(g);
                this.textDirty = false;
                int textX = 2;
                int w = screenWidth - 4;
                int h = screenHeight - 20;
                h -= 36;
                DirectGraphics dg = null;
                // The box colour follows the speaker and is set as an ARGB value through
                // DirectGraphics.
                switch (this.speakerId) {
                    case 139: 
                    case 143: {
                        dg = DirectUtils.getDirectGraphics(g);
                        dg.setARGBColor(-8882056);
                        break;
                    }
                    case 141: {
                        dg = DirectUtils.getDirectGraphics(g);
                        dg.setARGBColor(-6923676);
                        break;
                    }
                    case 142: {
                        dg = DirectUtils.getDirectGraphics(g);
                        dg.setARGBColor(-8878547);
                        break;
                    }
                    default: {
                        dg = DirectUtils.getDirectGraphics(g);
                        dg.setARGBColor(-7119831);
                    }
                }
                // The box grows downward over the first 400 ms and keeps textDirty set until then.
                // With h = 120, at 100 ms it draws 30 pixels.
                int drawHeight = h;
                if (this.animTime < 400) {
                    drawHeight = h * this.animTime / 400;
                    this.textDirty = true;
                }
                g.setClip(2, 46, w, drawHeight);
                g.fillRect(2, 46, w, drawHeight);
                g.setColor(-13487546);
                g.drawRect(2, 46, w - 1, drawHeight - 1);
                g.setColor(-328966);
                g.drawRect(3, 47, w - 3, drawHeight - 3);
                g.drawRect(4, 48, w - 5, drawHeight - 5);
                // Text, portrait and speaker name appear only once the box is fully open.
                if (this.animTime >= 400) {
                    Renderer.scroll(0);
                    Renderer.paint(g);
                    int portrait;
                    switch (this.speakerId) {
                        case 139: {
                            portrait = 4;
                            break;
                        }
                        case 140: {
                            portrait = 0;
                            break;
                        }
                        case 141: {
                            portrait = 1;
                            break;
                        }
                        case 142: {
                            portrait = 2;
                            break;
                        }
                        case 143: {
                            portrait = 3;
                            break;
                        }
                        default: {
                            portrait = -1;
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // With a portrait, the name starts 8 pixels past the portrait's right edge;
                    // without one, it is indented to x 17.
                    if (portrait >= 0 && portrait < 6) {
                        int idx = this.frameBase[45] + portrait;
                        int portraitWidth = this.images[idx].getWidth();
                        g.drawImage(this.images[idx], 13, 40, Graphics.TOP | Graphics.LEFT);
                        textX = 12 + portraitWidth;
                        textX += 8;
                    } else {
                        textX += 15;
                    }
                    g.setColor(16777215);
                    g.drawString(ResourceLoader.getString(this.speakerId), textX, 56, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            }
            case 9: 
            case 13: {
                // Message screens draw the scene each step and the HUD when dirty; after 1000 ms a
                // banner shows the wrapped lines.
                if (!this.needsRedraw) break;
                this.engine.paint(g);
                if (this.hudDirty) {
                    this.hudDirty = false;
                    this.drawHud(g);
                }
                if (this.msgTime <= 1000) break;
                Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                Font bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                int fontHeight = titleFont.getHeight();
                String[] lines = this.titleLines;
                int totalLines = lines.length + this.bodyLines.length;
                int blockHeight = fontHeight * lines.length;
                int totalHeight = blockHeight + bodyFont.getHeight() * this.bodyLines.length;
                int midX = screenWidth >> 1;
                // The lines are centred vertically, then moved 18 pixels down.
                int textY = screenHeight - totalHeight >> 1;
                textY += 18;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setFont(titleFont);
                g.setColor(0);
                int boxHeight = totalHeight + 10;
                // Between 1000 and 1500 ms the black band grows from its middle; at 1250 ms it is
                // half its full height.
                if (this.msgTime < 1500) {
                    boxHeight = (totalHeight + 10) * (this.msgTime - 1000) / 500;
                }
                g.fillRect(0, textY + (totalHeight - boxHeight >> 1), screenWidth, boxHeight);
                g.setColor(16777215);
                g.fillRect(0, textY + (totalHeight - boxHeight >> 1), screenWidth, 1);
                g.fillRect(0, textY + (totalHeight - boxHeight >> 1) + boxHeight, screenWidth, 1);
                int li = 0;
                while (li < totalLines) {
                    int lineIdx = li;
                    if (li >= this.titleLines.length) {
                        // Body lines wait until 2000 ms; the loop returns before drawing them.
                        if (this.msgTime < 2000) {
                            return;
                        }
                        lines = this.bodyLines;
                        g.setFont(bodyFont);
                        fontHeight = bodyFont.getHeight();
                        lineIdx -= this.titleLines.length;
                    }
                    // Each line is drawn four times in black, offset by one pixel, then in white
                    // on top, which gives a black outline.
                    g.setColor(0);
                    g.drawString(lines[lineIdx], midX - 1, textY, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(lines[lineIdx], midX, textY - 1, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(lines[lineIdx], midX + 1, textY, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(lines[lineIdx], midX, textY + 1, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16777215);
                    g.drawString(lines[lineIdx], midX, textY, Graphics.TOP | Graphics.HCENTER);
                    textY += fontHeight;
                    ++li;
                }
                break;
            }
            case 12: 
            case 16: {
                this.paintMenuBackground(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                Renderer.paint(g);
                return;
            }
            case 14: {
                return;
            }
            case 15: {
                g.setClip(0, 0, screenWidth, screenHeight);
                this.drawDialog(g, this.endImage, null);
                // The text fades from white to black over 2000 ms after fire: at 1000 ms the grey
                // level is 255 - 127 = 128.
                int fade = this.loadStep;
                if (fade > 2000) {
                    fade = 2000;
                }
                int alpha = 255 - 255 * fade / 2000;
                Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                g.setFont(font);
                int midX = screenWidth >> 1;
                int startY = screenHeight - font.getHeight() * this.titleLines.length >> 1;
                int lineIdx = 0;
                while (lineIdx < this.titleLines.length) {
                    g.setColor(0);
                    g.drawString(this.titleLines[lineIdx], midX + 1, startY, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(this.titleLines[lineIdx], midX, startY + 1, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(alpha << 16 | alpha << 8 | alpha);
                    g.drawString(this.titleLines[lineIdx], midX, startY, Graphics.TOP | Graphics.HCENTER);
                    startY += font.getHeight();
                    ++lineIdx;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the 36-pixel top strip: the panel image, an icon picked by the player's slot 4 in the
     * right 75 pixels, and three slots spaced across the rest for the energy bar, grenades and the
     * level goal. The goal slot shows its number only when stats[10] is non-zero.
     */
    final void drawHud(Graphics g) {
        int digitWidth = this.images[this.frameBase[23]].getWidth();
        int digitHeight = this.images[this.frameBase[23]].getHeight();
        // The number row sits above the strip bottom by one digit height plus 10 pixels; a 7-pixel
        // digit gives 36 - 7 - 4 - 6 = 19.
        int barY = 36 - digitHeight - 4 - 6;
        Image panel = this.images[this.frameBase[36]];
        // The panel is drawn in up to three clipped pieces: an extra copy when the screen is wider
        // than the image, the left part, and the 75-pixel right part.
        if (panel.getWidth() < screenWidth) {
            g.setClip(0, 0, screenWidth, 36);
            g.drawImage(panel, screenWidth - panel.getWidth() - 75, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth - 75, 36);
        g.drawImage(panel, -75, 0, Graphics.TOP | Graphics.LEFT);
        int panelX = screenWidth - 75;
        g.setClip(panelX, 0, screenWidth - 75, 36);
        g.drawImage(panel, panelX, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, 36);
        int barWidth = this.images[this.frameBase[18] + 14].getWidth();
        int centerOffset = barWidth >> 1;
        // The icon index is the value in bits 4 to 15 of the player's slot 4, minus 1.
        int health = (this.entities[1][4] & 65520) >> 4;
        --health;
        panelX += 4;
        g.drawImage(this.images[this.frameBase[18] + health], panelX, 7, Graphics.TOP | Graphics.LEFT);
        // Spaces three slots evenly in the width left of the 75-pixel panel. A width of 176 with
        // 20-pixel slots gives (176 - 75 - 60) / 4 = 10, plus 1 = 11.
        int xGap = (screenWidth - 75 - barWidth * 3) / 4;
        ++xGap;
        int slotX = xGap;
        int numValue = 0;
        int numOffX = 0;
        int goalIcon = this.stats[10];
        // Goal icon 4 shares the timer icon of 2.
        if (goalIcon == 4) {
            goalIcon = 2;
        }
        boolean showGoal = goalIcon != 0;
        int slot = 14;
        while (slot <= 16) {
            int iconX = slotX + centerOffset - this.images[this.frameBase[18] + slot - 12].getWidth() / 2;
            // The third icon is offset by the goal icon number.
            int iconID = slot == 16 ? this.frameBase[18] + slot - 12 + goalIcon : this.frameBase[18] + slot - 12;
            g.drawImage(this.images[iconID], iconX, 6, Graphics.TOP | Graphics.LEFT);
            // Without a goal, the third slot shows only its base icon, and drawing stops there.
            if (slot == 16 && !showGoal) {
                return;
            }
            g.drawImage(this.images[this.frameBase[18] + slot], slotX, barY, Graphics.TOP | Graphics.LEFT);
            int numMax = 0;
            if (slot == 14) {
                // Energy bar showing the player's health over max health, shaded column by column
                // from red toward yellow. Health 50 of 100 in a 44-pixel frame (40 usable) fills
                // 20 columns.
                int energy = (this.entities[1][0] & 65280) >> 8;
                int energyWidth = this.images[this.frameBase[18] + slot].getWidth() - 4;
                slotX += 2;
                int fill = energyWidth * energy / this.unitDefs[0][0];
                int ix = slotX;
                while (ix < slotX + fill) {
                    g.setColor(255, 255 * ix / (slotX + 2 + energyWidth), 0);
                    g.fillRect(ix, barY + 2, 1, digitHeight);
                    ++ix;
                }
            }
            if (slot == 15) {
                numOffX = this.images[this.frameBase[18] + slot].getWidth() / 2 - digitWidth / 2 - 1;
                numValue = this.grenades;
            }
            if (slot == 16) {
                numOffX = this.images[this.frameBase[18] + slot].getWidth() / 2 - digitWidth * 3 / 2 - 1;
                // Timer goals show whole seconds left; other goals show progress over target as a
                // fraction.
                if (goalIcon == 2) {
                    numValue = this.timerMs / 1000;
                } else {
                    numValue = this.stats[5];
                    numMax = this.stats[0];
                }
            }
            if (slot > 14) {
                this.drawNumber(numValue, numMax, slotX + numOffX, barY + 2, g);
            }
            slotX += barWidth + xGap;
            ++slot;
        }
    }

    /**
     * Draws a number with digit frames, where digit d is frame imageBase + 1 + d. With maxValue 0
     * it draws up to three digits, so 125 becomes 1, 2, 5; a value of exactly 0 draws frame
     * imageBase instead. Otherwise it draws value, the separator frame imageBase + 11, then
     * maxValue, each clamped to 9.
     */
    public final void drawNumber(int value, int maxValue, int xPos, int yPos, Graphics g) {
        int hundreds = 0;
        int imageBase = this.frameBase[23];
        if (maxValue == 0) {
            if (value >= 100) {
                hundreds = value / 100;
                g.drawImage(this.images[hundreds + imageBase + 1], xPos, yPos, Graphics.TOP | Graphics.LEFT);
                xPos += this.images[imageBase].getWidth() + 1;
            }
            int units;
            if (value >= 10) {
                int tens = (value - hundreds * 100) / 10;
                units = value % 10;
                if (tens > 9) {
                    tens = 9;
                    units = 9;
                }
                g.drawImage(this.images[tens + imageBase + 1], xPos, yPos, Graphics.TOP | Graphics.LEFT);
                xPos += this.images[imageBase].getWidth() + 1;
            } else {
                units = value;
            }
            if (value == 0) {
                --imageBase;
            }
            g.drawImage(this.images[units + imageBase + 1], xPos, yPos, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (value > 9) {
            value = 9;
        }
        if (maxValue > 9) {
            maxValue = 9;
        }
        g.drawImage(this.images[value + imageBase + 1], xPos, yPos, Graphics.TOP | Graphics.LEFT);
        xPos += this.images[imageBase].getWidth() + 1;
        g.drawImage(this.images[imageBase + 11], xPos, yPos, Graphics.TOP | Graphics.LEFT);
        xPos += this.images[imageBase].getWidth() + 1;
        g.drawImage(this.images[maxValue + imageBase + 1], xPos, yPos, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Buffers a press for the next step. Unmapped keys and presses during loading are ignored, and
     * only the first press since the last handleInput is taken. The count still grows past 128 so
     * that releases stay balanced, but codes beyond the buffer are dropped.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        int key = this.mapKey(keyCode, gameAction);
        if (key != 12 && this.screenMode != 1 && this.acceptKeys) {
            if (this.keyCount < 0) {
                this.keyCount = 0;
            }
            if (this.keyCount < 128) {
                this.keyBuffer[this.keyCount] = (byte)key;
            }
            ++this.keyCount;
            this.acceptKeys = false;
            this.lastKey = key;
            this.inputPending = true;
        }
        // On menu screen 16, up and down also go straight to the menu.
        if (this.screenMode == 16 && (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
            this.menu.onKeyPressed(keyCode, gameAction);
        }
    }

    /**
     * Tracks releases so that letting go of one of several held keys hands control back to another
     * key still held.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        this.releasedKey = this.mapKey(keyCode, gameAction);
        this.keyReleased = true;
        if (this.releasedKey == 12) return;
        // While screen 14 is active or pending, only releasing key code 10 matters, and it clears
        // the key state.
        if (this.screenMode == 14 || this.pendingScreen == 14) {
            if (this.releasedKey != 10) return;
            this.clearKeyState();
            return;
        }
        // Removes the released code from the held list and makes a neighbour current: the earlier
        // key if the released one was newest, otherwise the next one. Holding up then right and
        // releasing right makes up current again.
        if (this.keyCount > 1) {
            int writeIndex = 0;
            int readIndex = 0;
            while (readIndex < this.keyCount) {
                this.keyBuffer[writeIndex] = this.keyBuffer[readIndex];
                if (this.releasedKey == this.keyBuffer[writeIndex]) {
                    if (readIndex == this.keyCount - 1) {
                        this.lastKey = this.keyBuffer[readIndex - 1] & 255;
                    } else {
                        this.lastKey = this.keyBuffer[writeIndex + 1] & 255;
                    }
                } else {
                    ++writeIndex;
                }
                ++readIndex;
            }
            this.acceptKeys = false;
            this.inputPending = true;
        }
        // A count below zero is reset by the next press.
        --this.keyCount;
    }

    /**
     * Runs after a step that saw a release, but only once the press has been consumed. With no
     * keys left held, the player stops: states other than 0, 2, 5 and 15 become standing state 12;
     * firing state 5 and idle state 2 stay as they are, except that with weapon tier 2 they become
     * idle state 2.
     */
    public final void endKeyInput() {
        if (!this.acceptKeys) return;
        if (this.keyCount <= 0) {
            this.clearKeyState();
            int status = this.entities[1][0] & 16711680;
            if (status != 0 && status != 983040) {
                int tierBits = this.entities[1][4] & -65536;
                if (status != 327680 && status != 131072) {
                    this.entities[1][0] &= -16711681;
                    this.entities[1][0] |= 786432;
                } else if (tierBits == 131072) {
                    this.entities[1][0] &= -16711681;
                    this.entities[1][0] |= 131072;
                }
            }
        }
        this.keyReleased = false;
    }

    /**
     * A skip ends the intro. On score page 12, the OK command starts a new scoring run and back
     * leaves to the menu. On other screens, back saves any open text and requests transition 2.
     */
    public final void onCommand(Command cmd) {
        if (cmd == this.skipCommand) {
            this.introSkipped = true;
            return;
        }
        if (this.screenMode == 12) {
            if (cmd == this.againCommand) {
                this.canvas.removeCommand(this.againCommand);
                GameState.setValue(10, 0);
                GameState.setValue(12, 1);
                this.enter();
                return;
            }
            if (cmd == this.menuCommand) {
                this.canvas.removeCommand(this.menuCommand);
                this.canvas.removeCommand(this.againCommand);
                GameState.setEntryState(8, 1);
                this.resetInput();
                this.pendingAction = 2;
                return;
            }
        } else if (cmd == this.menuCommand) {
            this.resetInput();
            if (Renderer.hasText) {
                this.messageShown = true;
                this.messageText = Renderer.text;
            }
            this.pendingAction = 2;
        }
    }

    /**
     * Stops sound and forgets all held keys.
     */
    private void resetInput() {
        if (this.soundEnabled) {
            this.sound.stop();
        }
        this.sound.stop();
        this.clearKeyState();
    }

    /**
     * Accepts presses again and empties the held list; 12 is the no-key code.
     */
    private void clearKeyState() {
        this.acceptKeys = true;
        this.inputPending = false;
        this.lastKey = 12;
        this.keyCount = 0;
    }

    /**
     * Sets the player's state bits, but only once entities exist and the player has health left.
     */
    private void setPlayerState(int value) {
        if (this.entities == null) return;
        if ((this.entities[1][0] & 65280) == 0) return;
        this.entities[1][0] &= -16711681;
        this.entities[1][0] |= value;
    }

    /**
     * Keypad keys take priority over game actions. Codes follow the keypad: 2 and up give 0, 8 and
     * down give 4, 4 and left give 6, 6 and right give 2, 5 and fire give 8. Anything else gives
     * 12.
     */
    private int mapKey(int keyCode, int gameAction) {
        switch (keyCode) {
            case Canvas.KEY_POUND: {
                return 10;
            }
            case Canvas.KEY_STAR: {
                return 9;
            }
            case Canvas.KEY_NUM0: {
                return 11;
            }
            case Canvas.KEY_NUM1: {
                return 7;
            }
            case Canvas.KEY_NUM2: {
                return 0;
            }
            case Canvas.KEY_NUM4: {
                return 6;
            }
            case Canvas.KEY_NUM5: {
                return 8;
            }
            case Canvas.KEY_NUM6: {
                return 2;
            }
            case Canvas.KEY_NUM8: {
                return 4;
            }
            case Canvas.KEY_NUM9: {
                return 3;
            }
        }
        switch (gameAction) {
            case Canvas.UP: {
                return 0;
            }
            case Canvas.LEFT: {
                return 6;
            }
            case Canvas.RIGHT: {
                return 2;
            }
            case Canvas.DOWN: {
                return 4;
            }
            case Canvas.FIRE: {
                return 8;
            }
        }
        return 12;
    }

    /**
     * The third menu page gets the right-hand corner icon; other pages get none.
     */
    protected final void paintMenuBackground(Graphics g) {
        if (GameState.getPage() == 3) {
            this.drawDialog(g, this.backgroundImage, this.rightIcon);
            return;
        }
        this.drawDialog(g, this.backgroundImage, null);
    }

    /**
     * Does the setup each screen needs, then makes that screen current and clears the pending
     * request.
     */
    private void enterScreen(int targetScreen) {
        switch (targetScreen) {
            case 1: {
                this.gameCompleted = false;
                this.engine.releaseData();
                // Loading starts at frame 2, and slot 0's flag restarts the load phases.
                this.loadStep = 2;
                this.frameFlags[0] = -1;
                this.scriptPos = -1;
                this.canArmBomb = true;
                this.timerMs = 0;
                this.hudDirty = true;
                this.burstTime = 0;
                this.burstCooldown = 0;
                this.stats[5] = 0;
                this.stats[6] = 0;
                if (this.soundEnabled) {
                    // The loading track plays while frames load; playMusic switches to the level
                    // track when loading is done.
                    this.sound.play(-2147483602, -1);
                }
                break;
            }
            case 2: {
                this.clearKeyState();
                this.lastFrameTime = System.currentTimeMillis();
                this.hudDirty = true;
                break;
            }
            case 3: {
                this.loadStep = 0;
                this.wipeTime = 0;
                break;
            }
            case 5: {
                this.clearKeyState();
                // The speaker code comes from the entry before the current string.
                this.speakerId = 138 + this.storyCodes[this.loadStep - 1];
                // Box layout: from the top, 10 pixels plus the 36-pixel HUD plus 5; from the left,
                // 9. A speaker moves the text below the portrait. With a 30-pixel portrait on a
                // 208-pixel screen, the top is 51 + 27 = 78 and the height 142 - 27 = 115, ending
                // at 193, inside the bottom limit of 198.
                int top = 10;
                int w = screenWidth - 4;
                int h = screenHeight - 20;
                top += 36;
                h -= 36;
                w -= 14;
                top += 5;
                h -= 10;
                if (this.speakerId > 0) {
                    int iconH = this.images[this.frameBase[45]].getHeight() + 7 - 10;
                    top = 51 + iconH;
                    h -= iconH;
                }
                int bottom = screenHeight - 10;
                if (top + h > bottom) {
                    h = bottom - top;
                }
                Renderer.openBox(9, top, w, h, 0, 0, new int[]{16777215, 0, 0});
                if (this.speakerId > 0) {
                    Renderer.showText(ResourceLoader.getString(this.storyCodes[this.loadStep]));
                } else {
                    Renderer.showText(ResourceLoader.getString(this.storyCodes[this.loadStep]));
                }
                this.animTime = 0;
                this.menu.openScreen(2, 0, null);
                this.textDirty = true;
                this.hudDirty = true;
                break;
            }
            case 9: {
                // Level-complete banner and continue prompt, wrapped to the screen width; the
                // prompt starts on its own line.
                Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                this.msgTime = 0;
                this.titleLines = Renderer.wrapText(ResourceLoader.getString(137), screenWidth, titleFont);
                String extra = ResourceLoader.getString(148);
                extra = new StringBuffer().append("\\n").append(extra).toString();
                Font bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                this.bodyLines = Renderer.wrapText(extra, screenWidth, bodyFont);
                break;
            }
            case 12: {
                // Score page: result text with the score and best score, plus back and retry
                // commands.
                Renderer.openPage(null, ResourceLoader.getString(29), 1, 0, 0, screenWidth, screenHeight, null);
                Renderer.showText(ResourceLoader.formatString(145, new String[]{new StringBuffer().append("").append(this.score).toString(), new StringBuffer().append("").append(this.bestScore).toString()}));
                this.menu.openScreen(1, 0, null);
                this.menuCommand = new Command(ResourceLoader.getString(10), Command.BACK, 1);
                this.againCommand = new Command(ResourceLoader.getString(9), Command.OK, 1);
                this.canvas.addCommand(this.menuCommand, null);
                this.canvas.addCommand(this.againCommand, null);
                break;
            }
            case 13: {
                Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                this.msgTime = 0;
                this.titleLines = Renderer.wrapText(ResourceLoader.getString(136), screenWidth, titleFont);
                String extra = ResourceLoader.getString(148);
                extra = new StringBuffer().append("\\n").append(extra).toString();
                Font bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                this.bodyLines = Renderer.wrapText(extra, screenWidth, bodyFont);
                break;
            }
            case 15: {
                Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                // Play time split into minutes and seconds: 125000 ms gives 2 and 5.
                int minutes = (int)this.playTime / 60000;
                int secs = (int)this.playTime / 1000 - minutes * 60;
                // The final banner also reports kills and a prompt, wrapped 30 pixels narrower
                // than the screen.
                this.titleLines = Renderer.wrapText(new StringBuffer().append(ResourceLoader.getString(135)).append("\\n\\n").append(ResourceLoader.getString(149)).append(" ").append(minutes).append(" ").append(ResourceLoader.getString(151)).append(" ").append(secs).append(" ").append(ResourceLoader.getString(152)).append("\\n").append(ResourceLoader.getString(150)).append(" ").append(this.killCount).append("\\n\\n").append(ResourceLoader.getString(148)).toString(), screenWidth - 30, titleFont);
                this.loadStep = 0;
                this.endImage = ResourceLoader.getImage(8);
                break;
            }
            default: {
                break;
            }
        }
        this.screenMode = targetScreen;
        this.pendingScreen = 0;
    }

    /**
     * Sizes the entity tables: 300 ids for world entities, 20 more for short-lived effects, 50
     * unit and fixed-object slots, 64 scripts and 20 spawners.
     */
    public final void initEntities() {
        this.entities = new int[320][];
        this.entityIds = new int[50];
        this.fixedIds = new int[50];
        this.fixedCount = 0;
        this.scripts = new int[64][];
        this.spawnerIds = new int[20];
    }

    /**
     * Allocates an entity at the first free id in its range and returns that id: types 42 and up
     * use 300 to 319, the rest 1 to 299. Positions arrive in tiles and are stored centred, so tile
     * 3 becomes 3 * 8192 + 4096 = 28672. The array length depends on the kind, and only kinds with
     * a slot 5 get the claimed tile written there.
     */
    public final int createEntity(int type, int slot, int x, int y) {
        boolean worldEntity = false;
        int id = 1;
        int end = 300;
        if (type >= 42) {
            id = 300;
            end = 320;
        }
        while (id < end) {
            if (this.entities[id] == null) break;
            ++id;
        }
        // Units (types 0 to 8) start at full health in state 2 with eleven slots. Types 1 to 6 get
        // target id 1 in the upper half of slot 9, which makes them hostile to the player; type 0
        // is not put in entityIds.
        if (type < 9) {
            if (type != 0) {
                this.entityIds[slot] = id;
            }
            this.entities[id] = new int[11];
            this.entities[id][0] |= this.unitDefs[type][0] << 8;
            if (type == 2 || type == 4 || type == 5 || type == 1 || type == 3 || type == 6) {
                this.entities[id][9] |= 65536;
            }
            this.entities[id][1] = x << 13 | 4096;
            this.entities[id][2] = y << 13 | 4096;
            this.entities[id][0] |= 131072;
            worldEntity = true;
        } else if (type < 42) {
            // Fixed objects get health and join fixedIds. Spawner types 39 and 40 take six slots
            // and join spawnerIds. Other objects get four slots and no health.
            if (this.unitDefs[type][2] == 1) {
                this.fixedIds[this.fixedCount++] = id;
                this.entities[id] = new int[7];
                this.entities[id][0] |= this.unitDefs[type][0] << 8;
                worldEntity = true;
            } else if (type != 39 && type != 40) {
                this.entities[id] = new int[4];
            } else {
                this.entities[id] = new int[6];
                this.spawnerIds[slot] = id;
                worldEntity = true;
            }
            this.entities[id][1] = x << 13 | 4096;
            this.entities[id][2] = y << 13 | 4096;
            this.entities[id][0] |= 131072;
        } else {
            // Effects and projectiles keep their remaining life in bits 8 and up of slot 0. Type
            // 42 lands up to half a tile toward +x and +y and lives 56320 >> 8 = 220 ms. Thrown
            // types 43 and 44 get their speed and life from the code that throws them.
            this.entities[id] = new int[8];
            if (type == 42) {
                int jitterX = this.engine.nextRandom() & 8191;
                int jitterY = (this.engine.nextRandom() & 8191) >> 1;
                this.entities[id][1] = (x << 13) + (jitterX - (jitterX >> 1));
                this.entities[id][2] = (y << 13) + jitterY;
                this.entities[id][0] |= 56320;
            } else if (type == 43 || type == 44) {
                this.entities[id][1] = x << 13;
                this.entities[id][2] = y << 13;
            }
        }
        this.entities[id][0] |= type;
        int tile = this.engine.claimTile(id);
        if (worldEntity) {
            this.entities[id][5] |= tile;
        }
        return id;
    }

    /**
     * Applies the buffered key to the current screen, then reopens input.
     */
    private void handleInput() {
        switch (this.screenMode) {
            case 2: {
                // Fire is allowed only when the weapon cooldown in the upper half of slot 8 is
                // zero. A HUD field value of 10 (stored as 160) is first replaced by the weapon
                // tier, then a living player enters firing state 5.
                if (this.lastKey == 8) {
                    if ((this.entities[1][8] & -65536) == 0) {
                        if ((this.entities[1][4] & 65520) == 160) {
                            this.entities[1][4] &= -65521;
                            this.entities[1][4] |= (this.entities[1][4] & -65536) >> 16 << 4;
                            this.hudDirty = true;
                        }
                        if ((this.entities[1][0] & 16711680) != 0) {
                            this.entities[1][0] &= -16711681;
                            this.entities[1][0] |= 327680;
                        }
                    }
                } else if (this.lastKey != 10) {
                    if (this.lastKey == 11) {
                        // Key code 11 throws a grenade. It needs a target, a grenade and no
                        // cooldown, and uses state 15 with type 5's reload time as the throw
                        // countdown.
                        if (this.targetId != 0 && this.grenades > 0 && (this.entities[1][8] & -65536) == 0) {
                            int[] player = this.entities[1];
                            player[0] &= -16711681;
                            player[0] |= 983040;
                            player[8] &= 65535;
                            player[8] |= this.unitDefs[5][4] << 16;
                        }
                    } else {
                        boolean recognized = true;
                        int dir = 0;
                        // A direction sets both the moving facing in slot 3 and the last straight
                        // facing in slot 4, then walking state 9.
                        if (this.lastKey == 0) {
                            dir = 5;
                        } else if (this.lastKey == 2) {
                            dir = 7;
                        } else if (this.lastKey == 4) {
                            dir = 1;
                        } else if (this.lastKey == 6) {
                            dir = 3;
                        } else {
                            recognized = false;
                        }
                        if (recognized) {
                            this.entities[1][3] &= -16;
                            this.entities[1][3] |= dir;
                            this.entities[1][4] &= -16;
                            this.entities[1][4] |= dir;
                            this.entities[1][0] &= -16711681;
                            this.entities[1][0] |= 589824;
                        }
                    }
                }
                // With the level-skip flag set, the star key ends the level.
                if (this.levelSkipCheat && this.lastKey == 9) {
                    this.completeLevel();
                }
                break;
            }
            case 5: {
                // Dialogue pages forward after the first second. At the end of a text, fire or
                // code 5 moves on to the next pair, while code 4 does nothing.
                if (this.animTime > 1000 && (this.lastKey == 4 || this.lastKey == 8 || this.lastKey == 5)) {
                    if (!Renderer.isAtEnd()) {
                        this.textDirty = true;
                        Renderer.scroll(1);
                        break;
                    }
                    if (this.lastKey != 4) {
                        // After the last pair the box closes and play resumes. An active queue
                        // continues with its next script; otherwise a met goal completes the
                        // level.
                        if (this.loadStep == this.storyCodes.length - 1) {
                            Renderer.close();
                            this.pendingScreen = 2;
                            if (this.scriptPos >= 0) {
                                ++this.scriptPos;
                                this.runScriptQueue();
                                break;
                            }
                            if (this.stats[5] == this.stats[0]) {
                                this.completeLevel();
                            }
                            break;
                        }
                        // Moves two entries forward, to the next speaker and string.
                        this.loadStep += 2;
                        if (this.storyCodes[this.loadStep - 1] > 0) {
                            this.speakerId = 138 + this.storyCodes[this.loadStep - 1];
                            Renderer.showText(ResourceLoader.getString(this.storyCodes[this.loadStep]));
                        } else {
                            Renderer.showText(ResourceLoader.getString(this.storyCodes[this.loadStep]));
                        }
                        this.textDirty = true;
                        Renderer.scroll(0);
                    }
                    break;
                }
                // Codes 0 and 1 scroll back.
                if (this.lastKey != 0 && this.lastKey != 1) break;
                this.textDirty = true;
                Renderer.scroll(-1);
                break;
            }
            case 9: 
            case 13: {
                // Message screens take input only after 2000 ms.
                if (this.msgTime <= 2000) break;
                // Directional keys append their keypad digit (2, 6, 8 or 4) to cheatBuffer, and
                // any other key empties it. Matching the shorter fixed sequence sets
                // levelSkipCheat, the longer one sets gameCompleted, and both stay set.
                switch (this.lastKey) {
                    case 0: {
                        this.cheatBuffer = new StringBuffer().append(this.cheatBuffer).append("2").toString();
                        break;
                    }
                    case 2: {
                        this.cheatBuffer = new StringBuffer().append(this.cheatBuffer).append("6").toString();
                        break;
                    }
                    case 4: {
                        this.cheatBuffer = new StringBuffer().append(this.cheatBuffer).append("8").toString();
                        break;
                    }
                    case 6: {
                        this.cheatBuffer = new StringBuffer().append(this.cheatBuffer).append("4").toString();
                        break;
                    }
                    default: {
                        this.cheatBuffer = "";
                    }
                }
                this.levelSkipCheat = this.levelSkipCheat || this.cheatBuffer.equals("468486");
                this.gameCompleted = this.gameCompleted || this.cheatBuffer.equals("4684864646");
                // Fire leaves through the closing wipe. After a defeat, saved progress is reloaded
                // first, so the same level loads again.
                if (this.lastKey != 8) break;
                this.cheatBuffer = "";
                if (this.screenMode == 13) {
                    this.loadSave();
                }
                this.pendingScreen = 3;
                this.enteringLevel = 0;
                break;
            }
            case 12: {
                if (this.lastKey == 4 || this.lastKey == 8 || this.lastKey == 5) {
                    Renderer.scroll(1);
                    break;
                }
                if (this.lastKey != 0 && this.lastKey != 1) break;
                Renderer.scroll(-1);
                break;
            }
            case 15: {
                // Fire starts the 2000 ms fade of the closing screen, once.
                if (this.lastKey == 8 && this.loadStep == 0) {
                    this.loadStep = 1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Reopening input here is what lets onKeyPressed take the next press.
        this.inputPending = false;
        this.acceptKeys = true;
    }

    /**
     * One world step of dt ms. Real elapsed time feeds playTime and two 500 ms accumulators for
     * hazards, timers and visibility. The player is updated first by its state, then each unit by
     * its state, then effects and projectiles at ids 300 to 319, then fixed objects, then spawners
     * outside the campaign. Targets are re-chosen while units are visited, and if none qualified
     * this step the target is cleared.
     */
    private void updateWorld(int dt) {
        long elapsed = System.currentTimeMillis() - this.lastFrameTime;
        this.lastFrameTime = System.currentTimeMillis();
        this.tickAccum = (int)(this.tickAccum + elapsed);
        this.rebuildAccum = (int)(this.rebuildAccum + elapsed);
        this.playTime += elapsed;
        int[] player = this.entities[1];
        // Player states in bits 16 to 23, written as n << 16 (327680 is 5): 0 dead, 5 firing, 9
        // walking, 12 standing, 15 throwing. Others only tick timers.
        stateSwitch: switch (player[0] & 16711680) {
            case 0: {
                break;
            }
            case 327680: {
                try {
                    int tier = (player[4] & -65536) >> 16;
                    // Still cooling down from the last shot. Tiers other than 2 return to idle
                    // when the cooldown ends, while tier 2 stays in state 5 and fires again.
                    if ((player[8] & -65536) > 0) {
                        this.tickTimers(1, dt, 2);
                        if (tier != 2 && (player[8] & -65536) == 0) {
                            this.setPlayerState(131072);
                        }
                        break;
                    }
                    // Next shot: reload the cooldown and extend the burst.
                    player[8] &= 65535;
                    player[8] |= this.weaponStats[tier][1] << 16;
                    this.burstTime += this.weaponStats[tier][1];
                    this.burstCooldown = this.weaponStats[tier][1] + 500;
                    if (this.targetId != 0) {
                        boolean strike = true;
                        int dir;
                        if ((dir = this.chooseDirection(1, this.targetDistance, this.targetId)) > -1) {
                            this.entities[1][3] &= -16;
                            this.entities[1][3] |= dir;
                        }
                        // Once the burst is longer than the tier's limit, a shot at a unit misses
                        // half the time.
                        if (this.burstTime > this.weaponStats[tier][3] && (this.entities[this.targetId][0] & 255) < 9 && (this.engine.nextRandom() & 1) == 0) {
                            strike = false;
                        }
                        if (strike) {
                            this.attackEntity(1, this.targetId, this.weaponStats[tier][2], false);
                            break;
                        }
                        // A miss is traced toward a tile one step off the target on each axis;
                        // nextRandom & 2 is 0 or 2, giving -1 or +1.
                        int missX = (this.entities[this.targetId][1] >> 13) - 1 + (this.engine.nextRandom() & 2);
                        int missY = (this.entities[this.targetId][2] >> 13) - 1 + (this.engine.nextRandom() & 2);
                        int fromX = player[1] >> 13;
                        int fromY = player[2] >> 13;
                        this.engine.traceShot(missX, missY, fromX, fromY);
                        break;
                    }
                    // With no target, shots land along the facing using shotOffsets. Tier 0 fires
                    // one shot; tier 1 adds one shot a tile to each side in x; tier 2 fires three
                    // shots at the farther row-1 offset and none in the middle.
                    int px = player[1] >> 13;
                    int py = player[2] >> 13;
                    int facing = player[3] & 15;
                    int offset = facing << 1;
                    int shotX = px + shotOffsets[0][offset];
                    int shotY = py + shotOffsets[0][offset + 1];
                    int spread = (player[4] & -65536) >> 16;
                    switch (++spread) {
                        case 1: {
                            break;
                        }
                        case 2: {
                            this.engine.traceShot(shotX - 1, shotY, px, py);
                            this.engine.traceShot(shotX + 1, shotY, px, py);
                            break;
                        }
                        default: {
                            int farX = px + shotOffsets[1][offset];
                            int farY = py + shotOffsets[1][offset + 1];
                            this.engine.traceShot(farX, farY, px, py);
                            this.engine.traceShot(farX + 1, farY, px, py);
                            this.engine.traceShot(farX, farY + 1, px, py);
                            break stateSwitch;
                        }
                    }
                    this.engine.traceShot(shotX, shotY, px, py);
                    break;
                }
                catch (Exception exception) {
                    break;
                }
            }
            case 589824: {
                // Walking moves at the player's speed. On entering a new tile, it fires that
                // tile's trigger script once (not in the scoring mode) and collects what lies
                // there.
                int oldTile = player[5] & 65535;
                int newTile;
                if ((newTile = this.moveEntity(1, this.unitDefs[0][1], dt)) != oldTile) {
                    int sceneRef;
                    if (this.levelKind != 2 && (sceneRef = this.engine.getTrigger(newTile)) != 0) {
                        this.runScript(sceneRef);
                        this.engine.clearTrigger(newTile);
                    }
                    int occupant = this.engine.getOccupant(newTile);
                    while (occupant != 0) {
                        int pickupType;
                        // Type 26 heals 25 up to max and is consumed only if health was below max,
                        // so 90 of 100 becomes 100. Type 28 arms a 10-second bomb if allowed and
                        // no timer runs. Type 38 refills grenades to 5 when fewer are left.
                        if ((pickupType = this.entities[occupant][0] & 255) == 26) {
                            int health;
                            if ((health = (player[0] & 65280) >> 8) < this.unitDefs[0][0]) {
                                health += 25;
                                if (health > this.unitDefs[0][0]) {
                                    health = this.unitDefs[0][0];
                                }
                                player[0] &= -65281;
                                player[0] |= health << 8;
                                this.effectTime = 300;
                                this.hudDirty = true;
                                this.engine.releaseTile(occupant);
                            }
                        } else if (pickupType == 28 && this.canArmBomb && this.timerMs == 0) {
                            this.timerMs = 10000;
                            this.bombX = this.entities[occupant][1] >> 13;
                            this.bombY = this.entities[occupant][2] >> 13;
                            this.bomb = occupant;
                            this.hudDirty = true;
                        } else if (pickupType == 38 && this.grenades < 5) {
                            this.grenades = 5;
                            this.hudDirty = true;
                            this.engine.releaseTile(occupant);
                        }
                        occupant = this.engine.getNextObject(occupant);
                    }
                }
                this.tickTimers(1, dt, 3);
                break;
            }
            case 786432: {
                this.tickTimers(1, dt, 3);
                break;
            }
            case 983040: {
                // Throw countdown. The target is checked before ticking, and the grenade leaves on
                // the tick that takes the countdown from 400 or more to 400 or less, so each throw
                // creates one grenade.
                if ((player[8] & -65536) > 0) {
                    boolean hasTarget = false;
                    if ((player[8] & -65536) >> 16 >= 400 && this.entities[this.targetId] != null) {
                        hasTarget = true;
                    }
                    this.tickTimers(1, dt, 2);
                    int countdown;
                    if ((countdown = (player[8] & -65536) >> 16) == 0) {
                        this.setPlayerState(786432);
                        break;
                    }
                    if (countdown <= 400 && hasTarget) {
                        int[] tgt = this.entities[this.targetId];
                        int grenade = this.createEntity(43, 0, player[1] >> 13, player[2] >> 13);
                        int dx;
                        // The offset is clamped to 40000 per axis, just under 5 tiles. Velocity is
                        // -100 * offset / 40000 plus jitter, scaled by 52/100 per ms, and life is
                        // the distance over 52 plus 78 ms. A target 40000 along +x gives 100, so
                        // 52 units per ms and 769 + 78 = 847 ms of flight.
                        if (Math.abs(dx = this.entities[grenade][1] - tgt[1]) > 40000) {
                            dx = dx > 0 ? 40000 : -40000;
                        }
                        int dy;
                        if (Math.abs(dy = this.entities[grenade][2] - tgt[2]) > 40000) {
                            dy = dy > 0 ? 40000 : -40000;
                        }
                        int vx = -100 * dx / 40000;
                        int vy = -100 * dy / 40000;
                        int mx = vx + (-15 + this.engine.nextRandom() % 30);
                        int my = vy + (-15 + this.engine.nextRandom() % 30);
                        this.entities[grenade][6] = mx * 52 / 100;
                        this.entities[grenade][7] = my * 52 / 100;
                        int dist = this.distance(dx, dy) / 52;
                        dist += 78;
                        this.entities[grenade][0] &= 255;
                        this.entities[grenade][0] |= dist << 8;
                        this.entities[grenade][4] = dist;
                        --this.grenades;
                        this.hudDirty = true;
                    }
                }
                break;
            }
            default: {
                this.tickTimers(1, dt, 2);
                break;
            }
        }
        // The burst length resets once the cooldown after the last shot runs out.
        this.burstCooldown -= dt;
        if (this.burstCooldown < 0) {
            this.burstCooldown = 0;
            this.burstTime = 0;
        }
        // Every 500 ms of real time, fire tiles hurt the player for 5 and timerMs drops by the
        // time gathered.
        if (this.tickAccum > 500) {
            if (this.engine.fireDamage(player[5] & 65535) > 0) {
                this.attackEntity(0, 1, 5, true);
            }
            if (this.timerMs > 0) {
                this.timerMs -= this.tickAccum;
                this.hudDirty = true;
                if (this.timerMs <= 0) {
                    this.timerMs = 0;
                    // When the timer ends, the scoring mode ends the run and saves a new best.
                    // Timed levels count the goal as met and run the goal script or complete.
                    // Otherwise the armed bomb explodes.
                    if (this.levelKind == 2) {
                        this.pendingScreen = 12;
                        if (this.score > this.bestScore && !this.levelSkipCheat) {
                            this.bestScore = this.score;
                            this.saveScore();
                        }
                    } else if (this.levelKind == 1) {
                        if (this.stats[3] != 0) {
                            this.stats[5] = this.stats[0];
                            this.runScript(this.stats[3]);
                        } else {
                            this.completeLevel();
                        }
                    } else {
                        this.engine.releaseTile(this.bomb);
                        this.engine.explode(this.bombX, this.bombY, 2, 0, this.bomb);
                    }
                }
            }
        }
        boolean near = false;
        this.targetDistance = Integer.MAX_VALUE;
        boolean rebuild = false;
        // Visibility flags and the count of firing units are rebuilt at most every 500 ms.
        if (this.rebuildAccum > 500) {
            this.attackerCount = 0;
            rebuild = true;
        }
        int i = 0;
        while (i < this.entityIds.length) {
            if (this.entityIds[i] != 0) {
                int[] u = this.entities[this.entityIds[i]];
                boolean skipHazard = false;
                int uStatus = u[0] & 16711680;
                int uType = u[0] & 255;
                int uDist = this.distance(player[1] - u[1], player[2] - u[2]);
                int uTarget = (u[9] & -65536) >> 16;
                // Unit states, also as n << 16: 2 idle, 3 route, 4 and 14 move toward the unit's
                // target, 5 and 8 the firing cycle, 6 knockback, 9 to 11 moving to a cell, 12
                // waiting, 13 chasing the player, 16 backing off, 17 waiting on a timed script.
                switch (uStatus) {
                    case 131072: {
                        // An idle unit with a route index in bits 16 to 27 of slot 5 starts
                        // following it.
                        if ((u[5] & 268369920) != 0) {
                            u[0] &= -16711681;
                            u[0] |= 196608;
                        }
                        if (this.reactToPlayer(this.entityIds[i], uDist, true)) {
                            near = true;
                        }
                        this.tickTimers(this.entityIds[i], dt, 2);
                        break;
                    }
                    case 196608: {
                        int route;
                        // Route following: on reaching the area the unit takes the next route, or,
                        // if there is none, walks to a random cell inside the area with 4000 to
                        // 11999 ms on its clock. Cell x and y take 8 bits each of slot 10, and the
                        // time takes the upper half.
                        if ((route = u[5] & 268369920) != 0) {
                            int scriptIdx = route >> 16;
                            if (this.moveAndCollide(this.entityIds[i], this.routeAreas[scriptIdx][0], this.routeAreas[scriptIdx][1], this.routeAreas[scriptIdx][2], this.routeAreas[scriptIdx][3], dt)) {
                                if (this.routeAreas[scriptIdx][4] != 0) {
                                    u[5] &= -268369921;
                                    u[5] |= this.routeAreas[scriptIdx][4] << 16;
                                } else {
                                    u[10] = 0;
                                    int mx = this.routeAreas[scriptIdx][0] + this.engine.nextRandom() % this.routeAreas[scriptIdx][2] >> 13;
                                    int my = this.routeAreas[scriptIdx][1] + this.engine.nextRandom() % this.routeAreas[scriptIdx][3] >> 13;
                                    int tm = 4000 + this.engine.nextRandom() % 8000;
                                    u[10] |= mx;
                                    u[10] |= my << 8;
                                    u[10] |= tm << 16;
                                    u[0] &= -16711681;
                                    u[0] |= 589824;
                                }
                            }
                            uDist = this.distance(player[1] - u[1], player[2] - u[2]);
                            if (this.reactToPlayer(this.entityIds[i], uDist, true)) {
                                near = true;
                            }
                            this.tickTimers(this.entityIds[i], dt, 3);
                        }
                        break;
                    }
                    case 262144: 
                    case 917504: {
                        // Moves toward its target if the type can move at all. State 4 gives up
                        // when the player is more than 5000 beyond the far range.
                        if (uTarget != 0 && this.unitDefs[uType][1] > 0) {
                            this.moveAndCollide(this.entityIds[i], this.entities[uTarget][1], this.entities[uTarget][2], 8192, 8192, dt);
                        }
                        if (this.reactToPlayer(this.entityIds[i], uDist, true)) {
                            near = true;
                        }
                        if (uStatus != 917504 && uDist > this.unitDefs[uType][2] + 5000) {
                            u[0] &= -16711681;
                            u[0] |= 131072;
                        }
                        this.tickTimers(this.entityIds[i], dt, 3);
                        break;
                    }
                    case 327680: 
                    case 524288: {
                        int cooldown;
                        // Firing cycle: state 8 waits out the cooldown, then with a visible target
                        // reloads and enters state 5; 250 ms later state 5 resolves the shot and
                        // returns to 8. Type 5 instead starts a throw in state 12, or drops a dead
                        // target.
                        if ((cooldown = (u[8] & -65536) >> 16) == 0) {
                            if (uTarget != 0 && (u[5] & -268435456) == 268435456) {
                                u[8] &= 65535;
                                u[8] |= this.unitDefs[uType][4] << 16;
                                if (uType == 5) {
                                    if ((this.entities[uTarget][0] & 16711680) == 0) {
                                        u[9] &= 65535;
                                    } else {
                                        u[0] &= -16711681;
                                        u[0] |= 786432;
                                        u[10] = 0;
                                        cooldown = this.unitDefs[uType][4];
                                        u[10] |= cooldown << 16;
                                    }
                                } else {
                                    u[0] &= -16711681;
                                    u[0] |= 327680;
                                    int dir;
                                    if ((dir = this.chooseDirection(this.entityIds[i], uDist, 1)) > -1) {
                                        u[3] &= -16;
                                        u[3] |= dir;
                                    }
                                }
                            } else {
                                u[0] &= -16711681;
                                u[0] |= 131072;
                            }
                        }
                        if (uDist > this.unitDefs[uType][2] + 5000) {
                            u[0] &= -16711681;
                            u[0] |= 131072;
                        }
                        if (uStatus == 327680 && cooldown < this.unitDefs[uType][4] - 250) {
                            u[0] &= -16711681;
                            if (uTarget != 0) {
                                boolean hit = false;
                                // For non-negative random values, hit chance falls as more units
                                // fire: 2/3 with one firing, 1/2 with two, and 1/3 with none or
                                // more than two.
                                if (this.attackerCount <= 2 && this.attackerCount != 0) {
                                    if (this.attackerCount > 1) {
                                        if ((this.engine.nextRandom() & 3) < 2) {
                                            hit = true;
                                        }
                                    } else if (this.attackerCount > 0 && this.engine.nextRandom() % 3 < 2) {
                                        hit = true;
                                    }
                                } else if (this.engine.nextRandom() % 3 == 1) {
                                    hit = true;
                                }
                                if (hit) {
                                    this.attackEntity(this.entityIds[i], uTarget, this.unitDefs[uType][5], false);
                                    if ((this.entities[uTarget][0] & 16711680) == 0) {
                                        u[9] &= 65535;
                                    }
                                } else {
                                    // A miss is traced toward a tile next to the player.
                                    int missX = (player[1] >> 13) - 1 + (this.engine.nextRandom() & 2);
                                    int missY = (player[2] >> 13) - 1 + (this.engine.nextRandom() & 2);
                                    int fromX = u[1] >> 13;
                                    int fromY = u[2] >> 13;
                                    this.engine.traceShot(missX, missY, fromX, fromY);
                                }
                                u[0] |= 524288;
                            } else {
                                u[0] |= 131072;
                            }
                        }
                        if (this.reactToPlayer(this.entityIds[i], uDist, uStatus != 327680)) {
                            near = true;
                        }
                        this.tickTimers(this.entityIds[i], dt, 2);
                        break;
                    }
                    case 393216: {
                        if (this.reactToPlayer(this.entityIds[i], uDist, false)) {
                            near = true;
                        }
                        // Knockback moves the unit backward at the speed in slot 6. When the
                        // countdown ends, a unit with no health stops and runs its death script; a
                        // live one other than type 5 turns on its target in state 14 with a full
                        // cooldown.
                        this.moveEntity(this.entityIds[i], -u[6], dt);
                        if ((u[8] & -65536) <= 0) {
                            if ((u[0] & 65280) >> 8 == 0) {
                                u[0] &= -16711681;
                                int script;
                                if ((script = u[4] & 65520) != 0) {
                                    this.runScript(script >> 4);
                                }
                            } else {
                                u[0] &= -16711681;
                                if (uType != 5) {
                                    u[0] |= 917504;
                                    u[8] &= 65535;
                                    u[8] |= this.unitDefs[uType][4] << 16;
                                } else {
                                    u[0] |= 131072;
                                }
                            }
                        }
                        this.tickTimers(this.entityIds[i], dt, 2);
                        break;
                    }
                    case 589824: 
                    case 655360: 
                    case 720896: {
                        // Moves to the cell in slot 10 with the time left in its upper half, and
                        // state 11 moves at double step. Arrival or running out of time ends the
                        // move. When its time runs out, a state 11 unit instead picks a random map
                        // cell for another 500 ms, loses 1 health and skips fire damage on that
                        // step.
                        int gridX = u[10] & 255;
                        int gridY = (u[10] & 65280) >> 8;
                        int move = (u[10] & -65536) >> 16;
                        int step = dt;
                        if (uStatus == 720896) {
                            step <<= 1;
                        }
                        int remaining = move - step;
                        if (this.moveAndCollide(this.entityIds[i], gridX << 13, gridY << 13, 8192, 8192, step)) {
                            u[0] &= -16711681;
                            if (uType == 5) {
                                u[0] |= 917504;
                            } else if (remaining <= 0) {
                                u[0] |= 131072;
                            } else {
                                u[0] |= 786432;
                            }
                        }
                        if (remaining <= 0) {
                            if (uStatus == 720896) {
                                u[10] = 0;
                                int rx = this.engine.nextRandom() % this.engine.mapWidth;
                                int ry = this.engine.nextRandom() % this.engine.mapHeight;
                                remaining = 500;
                                u[10] |= rx;
                                u[10] |= ry << 8;
                                u[10] |= 500 << 16;
                                this.attackEntity(0, this.entityIds[i], 1, true);
                                skipHazard = true;
                            } else {
                                u[0] &= -16711681;
                                if (uType == 5) {
                                    u[0] |= 917504;
                                } else {
                                    u[0] |= 131072;
                                }
                            }
                        }
                        u[10] &= 65535;
                        u[10] |= remaining << 16;
                        if (this.reactToPlayer(this.entityIds[i], uDist, uStatus == 589824)) {
                            near = true;
                        }
                        this.tickTimers(this.entityIds[i], step, 3);
                        break;
                    }
                    case 786432: {
                        boolean halfway = false;
                        // Type 5 throws once when its countdown crosses half the reload time,
                        // aimed at the player. Range and velocity are scaled by 26/100, and the
                        // grenade lives distance / 26 + 157 ms.
                        int stateTime = (u[10] & -65536) >> 16;
                        if (uType == 5 && stateTime > this.unitDefs[uType][4] >> 1) {
                            halfway = true;
                        }
                        int left = stateTime - dt;
                        if (halfway && uType == 5 && left < this.unitDefs[uType][4] >> 1) {
                            int grenade = this.createEntity(44, 0, u[1] >> 13, u[2] >> 13);
                            int dx;
                            if (Math.abs(dx = this.entities[grenade][1] - player[1]) > this.unitDefs[uType][3]) {
                                dx = dx > 0 ? this.unitDefs[uType][3] : -this.unitDefs[uType][3];
                            }
                            int dy;
                            if (Math.abs(dy = this.entities[grenade][2] - player[2]) > this.unitDefs[uType][3]) {
                                dy = dy > 0 ? this.unitDefs[uType][3] : -this.unitDefs[uType][3];
                            }
                            int vx = -100 * dx / this.unitDefs[uType][3];
                            int vy = -100 * dy / this.unitDefs[uType][3];
                            int mx = vx + (-15 + this.engine.nextRandom() % 30);
                            int my = vy + (-15 + this.engine.nextRandom() % 30);
                            this.entities[grenade][6] = mx * 26 / 100;
                            this.entities[grenade][7] = my * 26 / 100;
                            int dist = this.distance(dx, dy) / 26 + 157;
                            this.entities[grenade][0] &= 255;
                            this.entities[grenade][0] |= dist << 8;
                            this.entities[grenade][4] = dist;
                        }
                        // When the wait ends, type 5 backs off in state 16 and other types go
                        // idle.
                        if (left <= 0) {
                            left = 0;
                            u[0] &= -16711681;
                            if (uType == 5) {
                                u[0] |= 1048576;
                            } else {
                                u[0] |= 131072;
                            }
                        }
                        u[10] &= 65535;
                        u[10] |= left << 16;
                        if (this.reactToPlayer(this.entityIds[i], uDist, true)) {
                            near = true;
                        }
                        this.tickTimers(this.entityIds[i], dt, 2);
                        break;
                    }
                    case 851968: {
                        // Chasing heads straight for the player's position.
                        this.moveAndCollide(this.entityIds[i], player[1], player[2], 8192, 8192, dt);
                        this.reactToPlayer(this.entityIds[i], uDist, false);
                        this.tickTimers(this.entityIds[i], dt, 3);
                        break;
                    }
                    case 1048576: {
                        // Backing off aims 5 tiles away from the target on each axis, for 2000 ms
                        // in state 10.
                        if (uTarget != 0) {
                            int stepX = 0;
                            int stepY = 0;
                            if (u[1] < this.entities[uTarget][1]) {
                                stepX = -5;
                            } else if (u[1] > this.entities[uTarget][1]) {
                                stepX = 5;
                            }
                            if (u[2] < this.entities[uTarget][2]) {
                                stepY = -5;
                            } else if (u[2] > this.entities[uTarget][2]) {
                                stepY = 5;
                            }
                            u[10] = 0;
                            int px = u[1] >> 13;
                            int py = u[2] >> 13;
                            int tx = px + stepX;
                            int ty = py + stepY;
                            u[10] |= tx;
                            u[10] |= ty << 8;
                            u[10] |= 2000 << 16;
                            u[0] &= -16711681;
                            u[0] |= 655360;
                        }
                        if (this.reactToPlayer(this.entityIds[i], uDist, false)) {
                            near = true;
                        }
                        this.tickTimers(this.entityIds[i], dt, 3);
                        break;
                    }
                    case 1114112: {
                        // Once its countdown reaches zero, the unit leaves state 17 for state 0
                        // and runs its script.
                        if ((u[8] & -65536) >> 16 == 0) {
                            u[0] &= -16711681;
                            int script;
                            if ((script = u[4] & 65520) != 0) {
                                this.runScript(script >> 4);
                            }
                        }
                        this.tickTimers(this.entityIds[i], dt, 2);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Fire tiles hurt units for 5 every 500 ms, except a state 11 unit that has just
                // taken its own damage.
                if (this.tickAccum > 500 && uStatus != 0 && this.engine.fireDamage(u[5] & 65535) > 0 && !skipHazard) {
                    this.attackEntity(0, this.entityIds[i], 5, true);
                }
                // Visibility sets bit 28 of slot 5 when the unit is within rangeLimit with a clear
                // line to the player. Units in state 0 or 17 are always flagged.
                if (rebuild) {
                    u[5] &= 268435455;
                    if (uStatus != 0 && uStatus != 1114112) {
                        if (uDist < this.rangeLimit && this.canSeePlayer(this.entityIds[i])) {
                            u[5] |= 268435456;
                            if (uStatus == 327680 || uStatus == 524288) {
                                ++this.attackerCount;
                            }
                        }
                    } else {
                        u[5] |= 268435456;
                    }
                }
            }
            ++i;
        }
        // Effects and projectiles lose dt of life each step and are removed at 0. Thrown types
        // explode at the end, hitting their tile for 10 and each of the eight around it for 5.
        // Until then they move each axis separately and only into free cells, so a grenade slides
        // along walls.
        i = 300;
        while (i < this.entities.length) {
            int[] u;
            if ((u = this.entities[i]) != null) {
                int life = ((u[0] & -256) >> 8) - dt;
                if (life <= 0) {
                    this.engine.releaseTile(i);
                } else {
                    u[0] &= 255;
                    u[0] |= life << 8;
                }
                int kind = u[0] & 255;
                if (kind == 43 || kind == 44) {
                    if (life <= 0) {
                        int cx = u[1] >> 13;
                        int cy = u[2] >> 13;
                        this.engine.explode(cx, cy, 0, 0, i);
                        this.damageTile(cx, cy, 10, i);
                        this.damageTile(cx + 1, cy, 5, i);
                        this.damageTile(cx - 1, cy, 5, i);
                        this.damageTile(cx, cy + 1, 5, i);
                        this.damageTile(cx, cy - 1, 5, i);
                        this.damageTile(cx + 1, cy + 1, 5, i);
                        this.damageTile(cx - 1, cy + 1, 5, i);
                        this.damageTile(cx + 1, cy - 1, 5, i);
                        this.damageTile(cx - 1, cy - 1, 5, i);
                    } else {
                        this.engine.releaseTile(i);
                        int dx = u[6] * dt;
                        int dy = u[7] * dt;
                        int mapIdx = (u[2] >> 13) * this.engine.mapWidth + (u[1] + dx >> 13);
                        if (!this.engine.hasObstacle(mapIdx) && !this.engine.isBlockedAt(mapIdx, 0)) {
                            u[1] += dx;
                        }
                        mapIdx = (u[2] + dy >> 13) * this.engine.mapWidth + (u[1] >> 13);
                        if (!this.engine.hasObstacle(mapIdx) && !this.engine.isBlockedAt(mapIdx, 0)) {
                            u[2] += dy;
                        }
                        this.engine.claimTile(i);
                    }
                }
                if (life <= 0) {
                    this.entities[i] = null;
                }
            }
            ++i;
        }
        i = 0;
        // Fixed objects rebuild their visibility, offer themselves as targets within weapon reach,
        // and take fire damage.
        while (i < this.fixedCount) {
            int[] u = this.entities[this.fixedIds[i]];
            if ((u[0] & 16711680) != 0) {
                int dist = this.distance(player[1] - u[1], player[2] - u[2]);
                if (rebuild) {
                    u[5] &= 268435455;
                    if (dist < this.rangeLimit && this.canSeePlayer(this.fixedIds[i])) {
                        u[5] |= 268435456;
                    }
                }
                if ((u[5] & -268435456) == 268435456 && dist < this.weaponStats[(player[4] & -65536) >> 16][0] && this.chooseTarget(this.fixedIds[i], dist)) {
                    near = true;
                    this.targetDistance = dist;
                }
                if (this.tickAccum > 500 && this.engine.fireDamage(u[5] & 65535) > 0) {
                    this.attackEntity(0, this.fixedIds[i], 5, true);
                }
            }
            ++i;
        }
        if (this.levelKind != 0) {
            i = 0;
            // Spawners run only outside the campaign.
            while (i < this.spawnerIds.length) {
                if (this.spawnerIds[i] != 0) {
                    int[] u = this.entities[this.spawnerIds[i]];
                    switch (u[0] & 255) {
                        case 39: {
                            // Type 39 refills unit slot i when it is empty or dead, once its timer
                            // has run out and the player is more than 64000 away, just under 8
                            // tiles. Each spawn cuts the interval by 1000 while the interval is
                            // above 1000. The new unit gets the spawner's value in bits 24 and up
                            // as its route.
                            boolean readyToSpawn = false;
                            boolean removeOld = false;
                            if (this.entities[this.entityIds[i]] == null) {
                                readyToSpawn = true;
                            } else if ((this.entities[this.entityIds[i]][0] & 16711680) == 0) {
                                readyToSpawn = true;
                                removeOld = true;
                            }
                            if (readyToSpawn) {
                                int timer;
                                if ((timer = (u[4] & 65535) - dt) < 0 && this.distance(player[1] - u[1], player[2] - u[2]) > 64000) {
                                    if (removeOld) {
                                        this.engine.releaseTile(this.entityIds[i]);
                                        this.entities[this.entityIds[i]] = null;
                                        this.entityIds[i] = 0;
                                    }
                                    if ((timer = (u[4] & -65536) >> 16) > 1000) {
                                        timer -= 1000;
                                        u[4] &= 65535;
                                        u[4] |= timer << 16;
                                    }
                                    int newType = (u[0] & 65280) >> 8;
                                    int direction = (u[0] & -16777216) >> 24;
                                    int spawned = this.createEntity(newType, i, u[1] >> 13, u[2] >> 13);
                                    if (newType == 2) {
                                        this.engine.configureObject(spawned, 5, 0, false);
                                    }
                                    if (newType == 3) {
                                        this.engine.configureObject(spawned, 6, 0, false);
                                    } else if (newType == 4) {
                                        this.engine.configureObject(spawned, 4, 0, false);
                                    } else if (newType == 5) {
                                        this.engine.configureObject(spawned, 31, 0, false);
                                    }
                                    this.entities[spawned][5] |= direction << 16;
                                }
                                u[4] &= -65536;
                                u[4] |= timer;
                            }
                            break;
                        }
                        case 40: {
                            // Type 40 keeps a type 26 pickup on its tile. When none is present and
                            // its timer runs out, it creates one and lengthens its interval by
                            // 1000.
                            boolean present = false;
                            int other = this.engine.getOccupant(u[5] & 65535);
                            while (other != 0) {
                                if ((this.entities[other][0] & 255) == 26) {
                                    present = true;
                                    break;
                                }
                                other = this.engine.getNextObject(other);
                            }
                            if (!present) {
                                int timer;
                                if ((timer = (u[4] & 65535) - dt) < 0) {
                                    int spawned = this.createEntity(26, 0, u[1] >> 13, u[2] >> 13);
                                    this.engine.configureObject(spawned, 10, 1, false);
                                    timer = ((u[4] & -65536) >> 16) + 1000;
                                    u[4] &= 65535;
                                    u[4] |= timer << 16;
                                }
                                u[4] &= -65536;
                                u[4] |= timer;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                ++i;
            }
        }
        // No unit or object qualified this step, so the target is dropped.
        if (!near) {
            this.targetId = 0;
            this.targetDistance = Integer.MAX_VALUE;
        }
        if (this.tickAccum > 500) {
            this.tickAccum = 0;
        }
        if (this.rebuildAccum > 500) {
            this.rebuildAccum = 0;
        }
    }

    /**
     * Reads three tables of signed bytes. Resource 159 holds nine unit types of eight values, with
     * index 4 times 100 and indices 2 and 3 times 1000, so a raw 12 becomes 12000, about 1.5
     * tiles. Resource 160 holds five raw values for each of types 9 to 44, continuing from i = 9.
     * Resource 161 holds three tiers of six values, with indices 1 and 3 times 100 and index 0
     * times 1000. A failure leaves the rest unset.
     */
    private void loadUnitData() {
        try {
            DataInputStream unitStream = ResourceLoader.open(159);
            int i = 0;
            while (i < 9) {
                this.unitDefs[i] = new int[8];
                int x = 0;
                while (x < 8) {
                    this.unitDefs[i][x] = unitStream.readByte();
                    if (x == 4) {
                        this.unitDefs[i][x] *= 100;
                    } else if (x == 2 || x == 3) {
                        this.unitDefs[i][x] *= 1000;
                    }
                    ++x;
                }
                ++i;
            }
            unitStream.close();
            DataInputStream propStream = ResourceLoader.open(160);
            while (i < 45) {
                this.unitDefs[i] = new int[5];
                int x = 0;
                while (x < 5) {
                    this.unitDefs[i][x] = propStream.readByte();
                    ++x;
                }
                ++i;
            }
            propStream.close();
            DataInputStream weaponStream = ResourceLoader.open(161);
            i = 0;
            while (i < 3) {
                int x = 0;
                while (x < 6) {
                    this.weaponStats[i][x] = weaponStream.readByte();
                    if (x == 1 || x == 3) {
                        this.weaponStats[i][x] *= 100;
                    } else if (x == 0) {
                        this.weaponStats[i][x] *= 1000;
                    }
                    ++x;
                }
                ++i;
            }
            weaponStream.close();
        }
        catch (Exception exception) {}
    }

    /**
     * Cheap distance estimate: the larger axis plus half the smaller. (3, 4) gives 4 + 1 = 5, and
     * (4, 4) gives 6 against a true 5.66.
     */
    private int distance(int dx, int dy) {
        int absx = Math.abs(dx);
        int absy = Math.abs(dy);
        return Math.max(absx, absy) + (Math.min(absx, absy) >> 1);
    }

    /**
     * Tests whether the target lies in one of eight wedges around a facing. Odd facings are
     * straight cones (1 +y, 3 -x, 5 -y, 7 +x) and even ones the quadrants between them (0 +x+y, 2
     * -x+y, 4 -x-y, 6 +x-y). Boundaries count as inside.
     */
    private boolean isInDirection(int fromX, int fromY, int dir, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int absx = Math.abs(dx);
        int absy = Math.abs(dy);
        if (dir == 0) {
            if (dy >= 0 && dx >= 0) {
                return true;
            }
            return false;
        }
        if (dir == 1) {
            if (dy >= 0 && absy >= absx) {
                return true;
            }
            return false;
        }
        if (dir == 2) {
            if (dy >= 0 && dx <= 0) {
                return true;
            }
            return false;
        }
        if (dir == 3) {
            if (dx <= 0 && absx >= absy) {
                return true;
            }
            return false;
        }
        if (dir == 5) {
            if (dy <= 0 && absy >= absx) {
                return true;
            }
            return false;
        }
        if (dir == 6) {
            if (dy <= 0 && dx >= 0) {
                return true;
            }
            return false;
        }
        if (dir == 7) {
            if (dx >= 0 && absx >= absy) {
                return true;
            }
            return false;
        }
        if (dy <= 0 && dx <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Widens a facing to its two neighbouring wedges: facing 1 joins quadrants 0 and 2, the whole
     * half-plane dy >= 0.
     */
    private boolean isInSector(int fromX, int fromY, int dir, int toX, int toY) {
        return this.isInDirection(fromX, fromY, dir - 1 & 7, toX, toY) | this.isInDirection(fromX, fromY, dir + 1 & 7, toX, toY);
    }

    /**
     * Runs one script row and returns its opcode. 0 starts dialogue, 1 sends listed unit slots
     * along a route, 2 queues other scripts, 3 counts goal or loss progress or re-allows bomb
     * arming, 4 opens a door, 5 changes or removes an object on a tile, 6 selects an arrow target,
     * 7 sets the weapon tier, and 8 sets off an explosion.
     */
    private int runScript(int idx) {
        int[] row = this.scripts[idx];
        switch (row[0]) {
            case 0: {
                this.pendingScreen = 5;
                // The dialogue starts on its first string, index 1, with speaker code 0.
                this.storyCodes = new int[row.length - 1];
                int i = 1;
                while (i < row.length) {
                    this.storyCodes[i - 1] = row[i];
                    ++i;
                }
                this.loadStep = 1;
                break;
            }
            case 1: {
                int script = row[1];
                int i = 2;
                while (i < row.length) {
                    int[] u = this.entities[this.entityIds[row[i]]];
                    if ((u[0] & 16711680) != 0) {
                        u[5] &= -268369921;
                        u[5] |= script << 16;
                        u[0] &= -16711681;
                        u[0] |= 196608;
                    }
                    ++i;
                }
                break;
            }
            case 2: {
                this.scriptCodes = new int[20];
                int i = 1;
                while (i < row.length) {
                    this.scriptCodes[i - 1] = row[i];
                    ++i;
                }
                this.scriptPos = 0;
                this.runScriptQueue();
                break;
            }
            case 3: {
                if (row[1] == 0) {
                    this.pendingScreen = 2;
                    // Goal progress. Reaching the target runs the goal script if one exists,
                    // otherwise it completes the level.
                    this.stats[5]++;
                    this.hudDirty = true;
                    if (this.stats[5] == this.stats[0]) {
                        if (this.stats[3] != 0) {
                            this.runScript(this.stats[3]);
                            break;
                        }
                        this.completeLevel();
                    }
                    break;
                }
                if (row[1] == 1) {
                    this.pendingScreen = 2;
                    this.stats[6]++;
                    if (this.stats[6] == this.stats[1]) {
                        this.showDefeat();
                    }
                    break;
                }
                if (row[1] == 2) {
                    this.canArmBomb = true;
                }
                break;
            }
            case 4: {
                this.engine.openLockedDoor(row[1], row[2]);
                break;
            }
            case 5: {
                int occupant = this.engine.getOccupant(row[2] * this.engine.mapWidth + row[1]);
                if (occupant != 0) {
                    if ((this.entities[occupant][0] & 255) == 13) {
                        this.engine.configureObject(occupant, 42, 1, false);
                        break;
                    }
                    this.engine.releaseTile(occupant);
                }
                break;
            }
            case 6: {
                this.engine.selectedObject = this.arrowTargets[row[1]];
                break;
            }
            case 7: {
                // Keeps the facing, writes the tier into both the HUD field and the upper half,
                // and clears the cooldown.
                this.entities[1][4] &= 15;
                this.entities[1][4] |= row[1] << 4;
                this.entities[1][4] |= row[1] << 16;
                this.entities[1][8] &= 65535;
                this.setPlayerState(786432);
                this.hudDirty = true;
                break;
            }
            case 8: {
                this.engine.explode(row[1], row[2], row[3] + 1, 0, 0);
                this.damageTile(row[1], row[2], 99, 0);
                break;
            }
            default: {
                break;
            }
        }
        // Returning the opcode lets runScriptQueue pause at a dialogue.
        return row[0];
    }

    /**
     * Runs queued scripts in order until a 0 entry, which ends the queue, or a dialogue, which
     * pauses it. handleInput advances scriptPos and resumes the queue when the dialogue closes.
     */
    private void runScriptQueue() {
        while (this.scriptPos < this.scriptCodes.length) {
            if (this.scriptCodes[this.scriptPos] == 0) {
                this.scriptPos = -1;
                return;
            }
            if (this.runScript(this.scriptCodes[this.scriptPos]) == 0) {
                return;
            }
            ++this.scriptPos;
        }
    }

    /**
     * Offers an entity as the player's target. Units must be hostile to the player (target id 1),
     * and types 12 and 37 never qualify. The entity must lie in the player's forward sector, and
     * the nearest one seen so far this step wins. aimMode becomes 2 for a flank-flagged unit in a
     * calm state (2, 3, 9, 10 or 12) that does not have the player in its own sector.
     */
    private boolean chooseTarget(int id, int dist) {
        int[] u = this.entities[id];
        int uType = u[0] & 255;
        if (uType < 9) {
            if ((u[9] & -65536) >> 16 != 1) {
                return false;
            }
        } else if (uType == 37 || uType == 12) {
            return false;
        }
        boolean inView = false;
        if (this.isInSector(this.entities[1][1], this.entities[1][2], this.entities[1][4] & 15, u[1], u[2])) {
            inView = true;
        }
        boolean chosen = false;
        if (inView) {
            this.aimMode = 1;
            if (dist <= this.targetDistance) {
                int state;
                if (uType < 9 && this.unitDefs[uType][7] == 1 && !this.isInSector(u[1], u[2], u[3] & 15, this.entities[1][1], this.entities[1][2]) && ((state = u[0] & 16711680) == 131072 || state == 655360 || state == 589824 || state == 196608 || state == 786432)) {
                    this.aimMode = 2;
                }
                this.targetId = id;
                this.targetDistance = dist;
                chosen = true;
            }
        }
        return chosen;
    }

    /**
     * Moves an entity along its facing by speed * time and returns the tile it then occupies. A
     * negative product reverses the facing, which is how knockback moves backward. Each axis moves
     * separately and stops at blocked cells. On x, non-player entities avoid fire cells except in
     * state 11, and when alive they take a random neighbouring step instead. Positions stay a
     * quarter tile inside the map edges.
     */
    private int moveEntity(int id, int speed, int time) {
        int[] u = this.entities[id];
        int dx = 0;
        int dy = 0;
        int dir = u[3] & 15;
        int health = (u[0] & 65280) >> 8;
        int maxX = (this.engine.mapWidth << 13) - 2048;
        int maxY = (this.engine.mapHeight << 13) - 2048;
        // diagonal directions move at about 1/sqrt(2) of the speed
        if ((dir & 1) == 0) {
            // Speed 10 becomes 10 * 46347 >> 16 = 7.
            speed = speed * 46347 >> 16;
        }
        int amount;
        if ((amount = speed * time) < 0) {
            dir += 4;
            dir &= 7;
            amount = -amount;
        }
        // Even facings fall through into the next case, so a diagonal sets one axis and then the
        // other: 0 is +x+y, 2 -x+y, 4 -x-y, 6 +x-y.
        switch (dir) {
            case 0: {
                if (u[1] + amount < maxX) {
                    dx = amount;
                }
            }
            case 1: {
                if (u[2] + amount < maxY) {
                    dy = amount;
                }
                break;
            }
            case 2: {
                if (u[2] + amount < maxY) {
                    dy = amount;
                }
            }
            case 3: {
                if (u[1] - amount > 2048) {
                    dx = -amount;
                }
                break;
            }
            case 4: {
                if (u[1] - amount > 2048) {
                    dx = -amount;
                }
            }
            case 5: {
                if (u[2] - amount > 2048) {
                    dy = -amount;
                }
                break;
            }
            case 6: {
                if (u[2] - amount > 2048) {
                    dy = -amount;
                }
            }
            case 7: {
                if (u[1] + amount < maxX) {
                    dx = amount;
                }
                break;
            }
            default: {
                break;
            }
        }
        // The entity leaves its tile while moving and claims the new one at the end.
        this.engine.releaseTile(id);
        int cellX = (u[2] >> 13) * this.engine.mapWidth + (u[1] + dx >> 13);
        if (!this.engine.isBlocked(cellX)) {
            if (id == 1) {
                u[1] += dx;
            } else if (this.engine.fireDamage(cellX) == 0) {
                u[1] += dx;
            } else if ((u[0] & 16711680) == 720896) {
                u[1] += dx;
            } else if (health > 0) {
                this.steerToward(u, u[1], u[2]);
            }
        }
        // The y step is tested with the x position already updated, and a non-player entity never
        // enters a fire cell on y.
        int cellY = (u[2] + dy >> 13) * this.engine.mapWidth + (u[1] >> 13);
        if (!this.engine.isBlocked(cellY) && (id == 1 || this.engine.fireDamage(cellY) == 0)) {
            if (id == 1) {
                u[2] += dy;
            } else if (this.engine.fireDamage(cellY) == 0) {
                u[2] += dy;
            } else if ((u[0] & 16711680) == 720896) {
                u[2] += dy;
            } else if (health > 0) {
                this.steerToward(u, u[1], u[2]);
            }
        }
        // Keeps the entity at least 2730 units, about a third of a tile, away from a blocked cell
        // or the map edge on its left.
        int gridX = u[1] >> 13;
        if ((u[1] & 8191) < 2730 && (gridX == 0 || this.engine.isBlocked(cellY - 1))) {
            u[1] = (gridX << 13) + 2730;
        }
        // Slot 5 keeps the tile in its low 16 bits; the upper bits hold route and visibility.
        int tile = this.engine.claimTile(id);
        u[5] &= -65536;
        u[5] |= tile;
        return tile;
    }

    /**
     * Steps an entity toward a rectangle and reports whether it was already inside. It first moves
     * one step along its current facing. If it did not move at all, it is handed to steerToward.
     * If it is still outside, it turns toward the rectangle's far edge, choosing from the
     * remaining x and y offsets; with both non-zero, the y direction is set last and wins.
     */
    private boolean moveAndCollide(int id, int areaX, int areaY, int areaW, int areaH, int time) {
        int[] u = this.entities[id];
        int dx = 0;
        int dy = 0;
        boolean insideX = false;
        boolean insideY = false;
        int dir = 0;
        int speed = this.unitDefs[u[0] & 255][1];
        int px = u[1];
        int py = u[2];
        // An axis counts as inside when the position lies strictly between the edge and the edge
        // plus size, or exactly on the edge. Otherwise the offset to the far edge is kept.
        if (u[1] > areaX) {
            if (u[1] < areaX + areaW) {
                insideX = true;
            } else {
                dx = areaX + areaW - u[1];
            }
        } else if (u[1] < areaX) {
            if (u[1] > areaX + areaW) {
                insideX = true;
            } else {
                dx = areaX + areaW - u[1];
            }
        } else {
            insideX = true;
        }
        if (u[2] > areaY) {
            if (u[2] < areaY + areaH) {
                insideY = true;
            } else {
                dy = areaY + areaH - u[2];
            }
        } else if (u[2] < areaY) {
            if (u[2] > areaY + areaH) {
                insideY = true;
            } else {
                dy = areaY + areaH - u[2];
            }
        } else {
            insideY = true;
        }
        this.moveEntity(id, speed, time);
        if (insideX && insideY) {
            return true;
        }
        if (u[1] == px && u[2] == py) {
            this.steerToward(u, areaX, areaY);
        }
        boolean useY = true;
        boolean useX = true;
        if (dy == 0) {
            useX = true;
            useY = false;
        } else if (dx == 0) {
            useX = false;
            useY = true;
        } else if (Math.abs(dx) < Math.abs(dy)) {
            useX = true;
        } else {
            useY = true;
        }
        if (useX) {
            if (dx > 0) {
                dir = 7;
            } else if (dx < 0) {
                dir = 3;
            } else {
                useY = true;
            }
        }
        if (useY) {
            if (dy > 0) {
                dir = 1;
            } else if (dy < 0) {
                dir = 5;
            }
        }
        u[3] &= -16;
        u[3] |= dir;
        return false;
    }

    /**
     * Advances an entity's timers. Mode 1 or 3 counts the low half of slot 8 up, wrapping at
     * 65536. Mode 2 or 3 counts the upper half down to 0. The hurt guard in the low half of slot 9
     * always counts down to 0.
     */
    private void tickTimers(int idx, int dt, int mode) {
        int[] u = this.entities[idx];
        if (mode == 1 || mode == 3) {
            int up = ((u[8] & 65535) + dt) & 65535;
            u[8] &= -65536;
            u[8] |= up;
        }
        if (mode == 2 || mode == 3) {
            int down = ((u[8] & -65536) >> 16) - dt;
            if (down < 0) {
                down = 0;
            }
            u[8] &= 65535;
            u[8] |= down << 16;
        }
        int guard = (u[9] & 65535) - dt;
        if (guard < 0) {
            guard = 0;
        }
        u[9] &= -65536;
        u[9] |= guard;
    }

    /**
     * Deals damage from one entity to another, where source id 0 stands for hazards. Dead targets
     * are ignored, and a hit on the player is dropped on screen 9 or while its hurt guard runs.
     * Hitting a unit turns visible, idle or routed units of types 2 to 5 within 32000 to state 14.
     * A kill updates score or kill count and may run the target's script. A survivor is knocked
     * back or gets a type 42 effect.
     */
    private void attackEntity(int agent, int target, int dmg, boolean noKnockback) {
        int[] victim = this.entities[target];
        if ((victim[0] & 16711680) == 0) {
            return;
        }
        int targetType = victim[0] & 255;
        boolean knockback = false;
        // A flank shot by the player is lethal, since 500 exceeds any health packed in 8 bits.
        if (this.aimMode == 2 && agent == 1) {
            dmg = 500;
        }
        int left = ((victim[0] & 65280) >> 8) - dmg;
        if (target == 1) {
            if (this.screenMode == 9) {
                return;
            }
            if ((victim[9] & 65535) > 0) {
                return;
            }
            this.effectTime = 300;
            this.hudDirty = true;
        } else if (targetType < 9) {
            if (targetType == 6) {
                noKnockback = true;
            }
            int i = 0;
            while (i < this.entityIds.length) {
                int[] u2;
                int n;
                if (this.entityIds[i] != 0 && ((u2 = this.entities[this.entityIds[i]])[5] & -268435456) == 268435456 && this.distance(u2[1] - victim[1], u2[2] - victim[2]) < 32000 && ((n = u2[0] & 255) == 2 || n == 5 || n == 4 || n == 3) && ((n = u2[0] & 16711680) == 131072 || n == 196608)) {
                    u2[0] &= -16711681;
                    u2[0] |= 917504;
                }
                ++i;
            }
        }
        if (left <= 0) {
            left = 0;
            if (agent == 1) {
                this.targetId = 0;
                this.targetDistance = Integer.MAX_VALUE;
            }
            if (target == 1) {
                // The player's death ends a scoring run, saving a new best, or in other kinds
                // opens defeat screen 13.
                if (this.levelKind == 2) {
                    this.pendingScreen = 12;
                    if (this.score > this.bestScore && !this.levelSkipCheat) {
                        this.bestScore = this.score;
                        this.saveScore();
                    }
                } else {
                    victim[0] &= -16711681;
                    this.pendingScreen = 13;
                }
            } else {
                victim[0] &= -16711681;
                if (this.levelKind == 2) {
                    this.score += this.killPoints[targetType];
                    this.killPoints[targetType] += 10;
                } else {
                    ++this.killCount;
                }
                if (targetType >= 9) {
                    this.engine.releaseTile(target);
                    // A destroyed object may explode with size unitDefs index 3 minus 1 and runs
                    // its script. Type 14 leaves a type 15 object in its place.
                    if (this.unitDefs[targetType][3] > 0) {
                        this.engine.explode(victim[1] >> 13, victim[2] >> 13, this.unitDefs[targetType][3] - 1, 0, agent);
                    }
                    int script;
                    if ((script = victim[4] & 65520) != 0) {
                        this.runScript(script >> 4);
                    }
                    if (targetType == 14) {
                        int wreck = this.createEntity(15, 0, victim[1] >> 13, victim[2] >> 13);
                        this.engine.configureObject(wreck, 40, 1, true);
                    } else if (targetType == 14) {
                        this.engine.explode(victim[1] >> 13, victim[2] >> 13, 1, 0, agent);
                    }
                } else {
                    // A unit killed with knockback runs its script when the knockback ends in
                    // updateWorld; otherwise the script runs now. On death, type 6 scorches its
                    // tile and three neighbours.
                    if (target != 1 && targetType < 9 && !noKnockback) {
                        knockback = true;
                    } else {
                        int script;
                        if ((script = victim[4] & 65520) != 0) {
                            this.runScript(script >> 4);
                        }
                    }
                    if (targetType == 6) {
                        int tx = victim[1] >> 13;
                        int ty = victim[2] >> 13;
                        this.engine.scorchArea(tx, ty, 0, 536870912, 6000, 0);
                        this.engine.scorchArea(tx - 1, ty, 0, 536870912, 5750, 0);
                        this.engine.scorchArea(tx, ty - 1, 0, 536870912, 5500, 0);
                        this.engine.scorchArea(tx - 1, ty - 1, 0, 536870912, 5250, 0);
                    }
                }
            }
        } else if (targetType < 9 && !noKnockback) {
            knockback = true;
        } else {
            this.createEntity(42, 0, victim[1] >> 13, victim[2] >> 13);
        }
        victim[0] &= -65281;
        victim[0] |= left << 8;
        // Hit units get a 500 ms hurt guard.
        if (targetType < 9 && !noKnockback) {
            victim[9] &= -65536;
            victim[9] |= 500;
        }
        if (knockback) {
            // The player is pushed 1500 units along the hitter's facing: the facing is reversed
            // here, reversed again by the negative speed, then restored.
            if (target == 1) {
                int facing = this.entities[1][3] & 15;
                int knockDir = this.entities[agent][3] & 15;
                knockDir += 4;
                this.entities[1][3] &= -16;
                this.entities[1][3] |= knockDir & 7;
                this.moveEntity(1, -10, 150);
                this.entities[1][3] &= -16;
                this.entities[1][3] |= facing;
                return;
            }
            victim[0] &= -16711681;
            victim[0] |= 393216;
            // Knockback lasts 500 ms at speed 10 by default. From the player it uses the weapon
            // tier: time = damage * index 5, speed = index 4. Types with knockback flag 0 take a
            // quarter of the time, and a 500-damage shot leaves no push.
            int knockSpeed = 10;
            int knockTime = 500;
            if (agent == 1) {
                int tier = (this.entities[1][4] & -65536) >> 16;
                int speed = this.weaponStats[tier][5];
                knockSpeed = this.weaponStats[tier][4];
                knockTime = dmg * speed;
            }
            if (this.unitDefs[targetType][6] == 0) {
                knockTime >>= 2;
            }
            victim[6] = knockSpeed;
            victim[7] = knockSpeed;
            if (dmg < 500) {
                // The victim faces away from the hitter's facing, so the backward move in state 6
                // carries it along the hitter's facing.
                int knockDir = this.entities[agent][3] & 15;
                knockDir += 4;
                victim[3] &= -16;
                victim[3] |= knockDir & 7;
            } else {
                knockTime = 0;
            }
            victim[8] &= 65535;
            victim[8] |= knockTime << 16;
        }
    }

    /**
     * Updates a unit's alert state from the player's distance and returns whether it became the
     * player's target. Types 1, 7 and 8 never change state here, and type 5 does not while
     * waiting, firing or backing off. Only visible units react: within near range with the player
     * in front they aim (8), losing the player while aiming sends them to state 4, and within far
     * range in front they go to 4.
     */
    private boolean reactToPlayer(int id, int dist, boolean react) {
        int[] u = this.entities[id];
        boolean visible = (u[5] & -268435456) == 268435456;
        int uType = u[0] & 255;
        int state = u[0] & 16711680;
        switch (uType) {
            case 1: 
            case 7: 
            case 8: {
                react = false;
                break;
            }
            case 5: {
                if (state != 786432 && state != 524288 && state != 327680 && state != 1048576) break;
                react = false;
                break;
            }
            case 6: {
                if (state != 262144 && state != 524288 && state != 327680) break;
                // Type 6 turns toward the player but is limited by its mount facing in slot 4:
                // mounted at 7 it ends on 6, 7 or 0, and mounted at 1 on 0, 1 or 2.
                int facing = u[4] & 15;
                int sdir = this.chooseDirection(id, dist, 1);
                if (facing == 7) {
                    if (sdir < 7 && sdir >= 4) {
                        sdir = 6;
                    } else if (sdir < 4) {
                        sdir = 0;
                    }
                } else if (facing == 1) {
                    if (sdir > 2 && sdir <= 4) {
                        sdir = 2;
                    } else if (sdir > 4) {
                        sdir = 0;
                    }
                }
                if (sdir >= 0) {
                    u[3] &= -16;
                    u[3] |= sdir;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (visible) {
            if (react) {
                if (dist <= this.unitDefs[uType][3]) {
                    if (this.isInSector(u[1], u[2], u[3] & 15, this.entities[1][1], this.entities[1][2])) {
                        if (state != 327680) {
                            u[0] &= -16711681;
                            u[0] |= 524288;
                        }
                    } else if (state == 524288 || state == 327680) {
                        u[0] &= -16711681;
                        u[0] |= 262144;
                    }
                } else if (dist < this.unitDefs[uType][2] && this.isInSector(u[1], u[2], u[3] & 15, this.entities[1][1], this.entities[1][2])) {
                    u[0] &= -16711681;
                    u[0] |= 262144;
                }
            }
            // Target choice uses the player's weapon reach, not the unit's.
            if (dist < this.weaponStats[(this.entities[1][4] & -65536) >> 16][0]) {
                return this.chooseTarget(id, dist);
            }
        }
        return false;
    }

    /**
     * Line-of-sight test on the tile grid between the unit's tile and the player's. It steps along
     * the longer axis every time and along the shorter one when the error term overflows. Any tile
     * with an obstacle whose occupant is not this unit hides the player.
     */
    private boolean canSeePlayer(int id) {
        int[] player = this.entities[1];
        int[] target = this.entities[id];
        int sx = player[1] >> 13;
        int sy = player[2] >> 13;
        int tx = target[1] >> 13;
        int ty = target[2] >> 13;
        int adx = Math.abs(sx - tx);
        int ady = Math.abs(sy - ty);
        // Steps are tile-index deltas, ±1 for x and ±mapWidth for y, pointing from the unit toward
        // the player.
        int minorX = 1;
        if (sx < tx) {
            minorX = -1;
        }
        int majorX = minorX;
        int minorY = this.engine.mapWidth;
        if (sy < ty) {
            minorY = -minorY;
        }
        int majorY = minorY;
        int minor;
        int major;
        if (adx >= ady) {
            minorX = 0;
            majorY = 0;
            minor = ady;
            major = adx;
        } else {
            majorX = 0;
            minorY = 0;
            minor = adx;
            major = ady;
        }
        // walk the grid line from the unit toward the player; another occupant blocks the view
        int error = major >> 1;
        int pos = target[5] & 65535;
        int minorStep = minorX + minorY;
        int majorStep = majorX + majorY;
        int remaining = major;
        while (remaining >= 0) {
            if (this.engine.hasObstacle(pos) && this.engine.getOccupant(pos) != id) {
                return false;
            }
            if ((error += minor) >= major) {
                error -= major;
                pos += minorStep;
            }
            pos += majorStep;
            --remaining;
        }
        return true;
    }

    /**
     * Draws the briefing centred, wrapping it once and caching it until the next level load. A top
     * of -1 places the block a quarter of the free height down: 3 lines of 15 pixels on a
     * 208-pixel screen start at (198 - 45) >> 2 = 38.
     */
    public final void drawMessage(Graphics g, int top, boolean draw, int color) {
        // Nothing is drawn during load phase 0, while the level data is being replaced.
        if (this.screenMode == 1 && this.frameFlags[0] == 0) {
            return;
        }
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        if (this.briefingLines == null) {
            int id = this.stats[8];
            int maxWidth = screenWidth - 4;
            int textWidth = maxWidth - (8 + (getTextMargin() << 1));
            // The scoring mode always shows string 44.
            if (this.levelKind == 2) {
                id = 44;
            }
            this.briefingLines = Renderer.wrapText(ResourceLoader.getString(id), textWidth, font);
        }
        int ty = top;
        if (top == -1) {
            int avail = screenHeight;
            avail -= 10;
            ty = avail - this.briefingLines.length * font.getHeight() >> 2;
        }
        g.setColor(color);
        if (draw) {
            g.setFont(font);
            int i = 0;
            while (i < this.briefingLines.length) {
                g.drawString(this.briefingLines[i], screenWidth >> 1, ty, Graphics.TOP | Graphics.HCENTER);
                ty += font.getHeight();
                ++i;
            }
        }
    }

    /**
     * Sends a unit one cell toward a destination on each axis, picking -1 or +1 at random on an
     * axis where it is already level, for up to 2000 ms in state 10. With its own position as the
     * destination, this becomes a random step to a diagonal neighbour.
     */
    private void steerToward(int[] unit, int destX, int destY) {
        int fromTX = unit[1] >> 13;
        int fromTY = unit[2] >> 13;
        int toTX = destX >> 13;
        int toTY = destY >> 13;
        int dx;
        if (fromTX < toTX) {
            dx = 1;
        } else if (fromTX > toTX) {
            dx = -1;
        } else {
            dx = -1 + (this.engine.nextRandom() & 2);
        }
        int dy;
        if (fromTY < toTY) {
            dy = 1;
        } else if (fromTY > toTY) {
            dy = -1;
        } else {
            dy = -1 + (this.engine.nextRandom() & 2);
        }
        unit[10] = 0;
        int tx = fromTX + dx;
        int ty = fromTY + dy;
        unit[10] |= tx;
        unit[10] |= ty << 8;
        unit[10] |= 2000 << 16;
        unit[0] &= -16711681;
        unit[0] |= 655360;
    }

    /**
     * Returns the eight-way facing an agent should take toward a target. A straight facing is
     * stored in slot 4, and a diagonal one falls back to the stored facing. From a straight facing
     * it turns to the diagonal on the target's side when the sideways offset exceeds half the
     * distance: facing 1 with the target 6000 toward +x at distance 10000 gives 0. A stored
     * diagonal facing returns -1.
     */
    private int chooseDirection(int agent, int dist, int target) {
        int dir = this.entities[agent][3] & 15;
        if (dir != 1 && dir != 3 && dir != 5 && dir != 7) {
            dir = this.entities[agent][4] & 15;
        } else {
            this.entities[agent][4] &= -16;
            this.entities[agent][4] |= dir;
        }
        int facing = dir;
        int ex = this.entities[agent][1];
        int ey = this.entities[agent][2];
        int sx = this.entities[target][1];
        int sy = this.entities[target][2];
        int adx = Math.abs(ex - sx);
        int ady = Math.abs(ey - sy);
        if (facing == 0) {
            return dir;
        }
        if (facing == 1) {
            if (sx > ex) {
                if (adx > dist >> 1) {
                    dir = 0;
                }
            } else if (adx > dist >> 1) {
                dir = 2;
            }
        } else if (facing == 3) {
            if (sy > ey) {
                if (ady > dist >> 1) {
                    dir = 2;
                }
            } else if (ady > dist >> 1) {
                dir = 4;
            }
        } else if (facing == 5) {
            if (sx > ex) {
                if (adx > dist >> 1) {
                    dir = 6;
                }
            } else if (adx > dist >> 1) {
                dir = 4;
            }
        } else if (facing == 7) {
            if (sy > ey) {
                if (ady > dist >> 1) {
                    dir = 0;
                }
            } else if (ady > dist >> 1) {
                dir = 6;
            }
        } else {
            dir = -1;
        }
        return dir;
    }

    /**
     * Applies area damage to what stands on one tile. Tiles in row or column 0 and outside the map
     * are skipped, and the scan stops at the first occupant with an id of 300 or more. Units are
     * hit, and fixed objects are hit only when the source id is below 300; type 6 takes 100
     * instead of the given amount.
     */
    public final void damageTile(int tx, int ty, int amount, int attacker) {
        if (tx > 0 && ty > 0 && tx < this.engine.mapWidth && ty < this.engine.mapHeight) {
            int tile = ty * this.engine.mapWidth + tx;
            int occupant = this.engine.getOccupant(tile);
            if (occupant == 0) {
                return;
            }
            while (occupant != 0 && occupant < 300) {
                int type;
                if ((type = this.entities[occupant][0] & 255) < 9 || this.unitDefs[type][2] == 1 && attacker < 300) {
                    if (type == 6 && attacker != 0) {
                        if ((this.entities[occupant][0] & 16711680) != 0) {
                            this.attackEntity(attacker, occupant, 100, false);
                        }
                    } else if (attacker != 0) {
                        this.attackEntity(attacker, occupant, amount, false);
                    }
                }
                occupant = this.engine.getNextObject(occupant);
            }
        }
    }

    /**
     * Advances the level number up to 13, while clearing level 13 instead marks the game finished.
     * Progress is saved before message screen 9, and the leaving wipe then loads the next level.
     */
    private void completeLevel() {
        if (this.stats[7] < 13) {
            this.stats[7]++;
        } else {
            this.gameCompleted = true;
        }
        this.stats[8] = -1;
        this.saveProgress();
        this.pendingScreen = 9;
        this.enteringLevel = 0;
    }

    /**
     * Opens defeat screen 13; the wipe after it reloads the saved level.
     */
    private void showDefeat() {
        this.pendingScreen = 13;
        this.enteringLevel = 0;
    }
}
