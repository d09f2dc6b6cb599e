/*
 * Runs a tennis match: a fixed-point simulation (12 fractional bits, so 4096 means 1.0) of the
 * ball and both players, an AI opponent, a shot power meter, and scoring with deuce, tie-breaks
 * and sets, plus the pause, settings, text, results and statistics screens reached from it.
 * screenState is bit-coded: a low nibble of 15 marks court play (15 is serve setup, 255 a live
 * rally), bits 0xF00 mark a point-result pause and bits 0xF0000 a message popup. onTick slices
 * elapsed time into steps of at most 35 ms that drive stepBall, updateAi, updatePlayers and the
 * meter. stepBall's bounce, net and wall checks call setScreen, and setScreen's state entry code
 * calls scorePoint. Key presses start the meter and key releases launch the shot through aimShot,
 * which sets the ball velocity and has planTarget move the receiver; drawContent renders whichever
 * state is current from these same fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MatchScreen extends GameScreen {

    // ---- top-level state ----
    public Tennis game;                        // back-reference to game root
    /**
     * Indexes several three-entry tables (speedLevels, defaultLevels, powerWeights,
     * perfectShotMissChances) and is also read as 2 - level for oppBaseSpeed, so values outside
     * 0..2 would index past those tables.
     */
    public int level;                          // AI difficulty (0-2)
    public int speedFactor;
    /**
     * onTick multiplies each slice of real milliseconds by this value, so at 4096 every timer kept
     * in "scaled" units (serveTimer, meterDelay, speedTextTimer, actionTimer) drops by 4096 per
     * real millisecond; confirming the settings screen replaces it at once.
     */
    public int gameSpeed;                      // simulation speed (12-bit)
    public int surface;                        // court type index (0-3)
    /**
     * onTick measures both gaps against these: lastTick marks how far the simulation has run and
     * lastRefresh the last repaint request, issued every 67 ms; setScreen resets both to the
     * current time so a state change never replays a long gap.
     */
    public long lastRefresh;
    public long lastTick;
    /**
     * Kept in scaled units; serve setup sets 10649600, which is 2600 ms at a gameSpeed of 4096,
     * and updateAi starts the AI windup once it goes negative.
     */
    public int serveTimer = 0;                 // countdown before the AI serves
    /**
     * Integer.MAX_VALUE means idle. It is set to 8192000 (2000 ms at normal speed) when a serve
     * crosses the net, counted down in scaled units, and put back to MAX_VALUE on the first step
     * after it reaches zero or below.
     */
    public int speedTextTimer = Integer.MAX_VALUE; // speed popup display time
    /**
     * MAX_VALUE means no key is waiting. A serve press sets -1 so the meter starts on the very
     * next step; a rally press sets 901120 (220 ms at normal speed), so a release before it runs
     * out gives a safe shot and a longer hold starts the meter.
     */
    public int meterDelay = Integer.MAX_VALUE;   // delay before the power meter starts
    /**
     * Counted down in real milliseconds since the last repaint, 400 per blink; while it is not
     * MAX_VALUE the meter value stays frozen, because the oscillation only runs when blinkTimer
     * equals MAX_VALUE.
     */
    public int blinkTimer = Integer.MAX_VALUE;       // meter blink timer
    /**
     * While trailActive it drops by the milliseconds since the last repaint and, on going
     * negative, stores one ball position into trail and restarts at 240.
     */
    public int trailTimer = Integer.MAX_VALUE; // trail sample timer

    // ---- timing & input ----
    public long lastInputTime;

    // ---- 3D projection offsets ----
    public static final int courtLimit = distSq3(0, 46686, 145768, 0, 0, 34406);
    /**
     * The projection constants come from courtLimit, the squared length of the vector between (0,
     * 46686, 145768) and (0, 0, 34406), whose components are the numerators 46686 and 111362 seen
     * below. baselineY divides 0, so it is 0, which makes centerX and offsetX 0 too;
     * projectToScreen's x therefore changes only through the perspective divide.
     */
    public static final int baselineY = fixedDiv(0, courtLimit);
    public static final int sidelineX = fixedDiv(46686, courtLimit);
    public static final int serveY = fixedDiv(111362, courtLimit);
    /**
     * Multiplying serveY back by courtLimit gives about 111362, less the fixed-point truncation;
     * projectToScreen divides the distance 34406 - depth by it to get the perspective factor.
     */
    public static final int serveScale = fixedMul(serveY, courtLimit);
    /**
     * centerY and offsetY shift the projected height by depth, which tilts the court plane on
     * screen; centerX and offsetX are 0, as derived above.
     */
    public static final int centerX = fixedDiv(baselineY, serveY);
    public static final int centerY = fixedDiv(sidelineX, serveY);
    public static final int offsetX = fixedMul(centerX, 34406);
    public static final int offsetY = fixedMul(centerY, 34406);

    // ---- power meter layout ----
    public static final int meterShift = 1679 * Constants.meterRegions[0].height >> 12;
    /**
     * Both scale the bar height of meterRegions[0]: 1679/4096 is about 0.41 and 450/4096 about
     * 0.11, so a height of 100 gives a shift of 40 and a growth of 10 pixels, which drawContent
     * applies to every meter region after the first.
     */
    public static final int meterGrow = 450 * Constants.meterRegions[0].height >> 12;

    // ---- ball / projectile state (fixed-point 12-bit) ----
    public int screenX;          // projected screen X
    /**
     * Output of projectToScreen, overwritten on every call, so each caller reads the pair straight
     * after projecting and before projecting again.
     */
    public int screenY;          // projected screen Y
    /**
     * Ball position: X across the court, Z height, Y along the court, negative on the opponent's
     * half (side 1 stands at Y = -52776). stepBall moves it along a parabola each step, and the
     * velocities are in units per fixed-point second.
     */
    public int ballX = 0;
    public int ballZ = 0;
    public int ballY = 0;
    public int velX = 0;
    public int velZ = 0;
    public int velY = 0;
    /**
     * Read by aimShot. A negative aimY targets the opponent's half for the player and a positive
     * one the player's half for the AI; aimHeight 7987 is a normal shot, 38502 a lob, and 3850
     * marks a perfect shot, which makes onTick run the ball 6635/4096 times faster and changes how
     * updateAi reacts.
     */
    public int aimX;             // shot target X
    public int aimY;             // shot target Y
    public int aimHeight;         // shot apex height
    /**
     * Landing point predicted by aimShot from the time the new velocity needs to bring the ball
     * down to height 266; planTarget and updateAi compare it against the difficulty-scaled zones.
     */
    public int targetX;
    public int targetY;
    /**
     * Percent from bounceLevels turned into fixed point, e.g. 70 gives 2867; stepBall multiplies
     * all three velocity components by it on every ground bounce, reversing Z.
     */
    public int bounceFactor;      // bounce damping (12-bit)
    /**
     * Set when a rally ball bounces inside the half across the net from its hitter; a second
     * bounce or a wall stop after that ends the point for the hitter, and a new shot clears it.
     */
    public boolean inBox;        // ball has already bounced in
    /**
     * True when the predicted landing point lies within a squared distance of 16384 (4.0, i.e. a
     * distance of 2.0) of the receiver; when the point then ends, the miss is counted as an
     * unforced error.
     */
    public boolean receiverInReach;       // the receiver reached the ball

    // ---- game/rally state ----
    public int screenState;
    /**
     * Holds the last court-play state (low nibble 15) seen when setScreen is called, so the resume
     * state 6291456 can return to it.
     */
    public int prevState;
    /**
     * 0 is the player and 1 the opponent. In a tie-break the server changes after every odd point
     * total, and tieServer keeps who served first so the game after the tie-break goes to the
     * other side.
     */
    public int servingSide;
    public int tieServer;
    /**
     * Chooses which half of the court the serve goes from; it flips after every point and is reset
     * from the server at each new game, and it selects the serve aim X in onKeyReleased and the
     * legal serve box in stepBall.
     */
    public boolean facingLeft;
    /**
     * firstServe stays true until a fault; serveInPlay is true from serve setup until the receiver
     * returns the ball, and while it is true the meter accelerates, a net ball counts as a fault
     * and an untouched ball as an ace.
     */
    public boolean firstServe;  // first serve of the point
    public boolean serveInPlay;
    /**
     * scorePoint sets it when a game ends; onTick clears it only after the last popup message of
     * that game has gone, saving a record first in menu modes 100 and 101.
     */
    public boolean gameOver = false;
    /**
     * The scoreboard is repainted only while this is true, and drawContent clears it after
     * painting; setScreen also uses it to choose between a court-only clip and a full repaint.
     */
    public boolean needsRedraw;

    // ---- score arrays ----
    public int[] pointCount;
    /**
     * gameScores[side][set] holds up to five sets, with setsPlayed as the current set index;
     * setsPlayed becomes 33554432 once the match is decided, which is also the results screen
     * state.
     */
    public int[][] gameScores;
    public int setsToWin;
    public int maxGames;
    public int setsPlayed = 0;
    public boolean tieBreak;
    /**
     * scoreLog is the popup queue, whose first element is shown and removed every 2000 ms;
     * pendingEvents collects tie-break and break, set and match point notices that the next serve
     * setup moves into scoreLog.
     */
    public Vector scoreLog = new Vector();
    public Vector pendingEvents = new Vector();

    // ---- supplemental stats ----
    public static final int[] baseAccuracy = {(Constants.athleteStats[1][0] << 12) / 1000, (Constants.athleteStats[0][0] << 12) / 1000};
    public static final int[] topPower = {(Constants.athleteStats[1][3] << 12) / 10, (Constants.athleteStats[0][3] << 12) / 10};

    // ---- held key ----
    public int pendingKey;       // key that initiated shot

    /**
     * meterRunning advances powerLevel each step; flashing decides whether drawContent paints the
     * meter and is toggled to blink after a perfect shot.
     */
    public boolean meterRunning = false;
    public boolean flashing = false;

    /**
     * Set by a perfect shot; eight ball positions are then sampled about 240 ms apart and drawn as
     * a trail until the eighth sample resets it.
     */
    public boolean trailActive = false;

    // ---- serve mode ----
    public boolean safeShot;

    // ---- AI state ----
    public boolean aiLetsPass = false;
    public boolean aiMisses = false;
    public int aiPlan;

    // ---- power meter ----
    public int powerLevel;
    public int powerSpeed;
    public int powerAccel;
    /**
     * Remaining blink toggles after a perfect shot; 6 gives three on/off cycles of 400 ms each
     * before the meter is hidden.
     */
    public int flashCount;

    // ---- difficulty-scaled court boundaries (computed at init) ----
    public int aiSkill;
    public int aiSpeedSkill;
    public int leftBound;
    public int rightBound;
    public int leftBoundMirror;
    public int rightBoundMirror;
    public int outerLeft;
    public int outerRight;
    public int courtWidthSpan; // rightBoundMirror - rightBound
    public int outerRightMirror;
    public int leftSpan; // leftBoundMirror - leftBound
    public int outerLeftMirror;

    // ---- animation table: {frameCount, frameTime, baseFrame} ----
    public static int[][] animationTable = {{2, 2048000, 22}, {2, 307200, 28}, {1, 1228800, 18}, {1, 4096000, 19}, {2, 409600, 20}, {3, 409600, 6}, {3, 983040, 0}, {1, 409600, 25}, {1, 0, 24}, {2, 409600, 24}, {1, 409600, 27}, {1, 0, 26}, {2, 409600, 26}, {2, 409600, 20}, {1, 0, 19}, {3, 409600, 19}};

    // ---- images ----
    Image courtImage;
    Image overlayImage;
    Image stripImage;
    Image ballSprite;
    Image netImage;
    Image meterIcon;

    // ---- player TileSheets ----
    TileSheet[] players;

    // ---- serve stats (per side) ----
    public int[] firstServes;
    public int[] secondServes;
    public int[] doubleFaults;
    public int[] unforcedErrors;
    public int[] aceCount;

    // ---- player profile indices ----
    public int playerAthlete;
    public int opponentAthlete;

    // ---- player positions & movement (per side, 0=player, 1=opponent) ----
    public int[] playerX;
    public int[] playerY;
    public int[] moveDx;
    public int[] moveDy;
    public int[] moveRate;
    public int[] moveTargetX;
    public int[] moveTargetY;
    public int[] facingDir;
    public int[] maxPower;
    public int[] minPower;
    public int[] accuracy;
    public int[] stamina;
    public int[] staminaLevel;
    public int[] staminaGain;
    public int[] staminaLoss;
    public int[] animationFrame;
    public int[] action;
    public boolean[] atNet;
    public int[] actionTimer;
    public int[] lastSpeed;

    // ---- match result arrays ----
    public int lastHitter;
    /**
     * Uses the table entry of the mirrored level (2 - level) and widens the player's reach zone in
     * planTarget.
     */
    public int oppBaseSpeed;
    public int[] setsWon;

    // ---- code entry buffer in the pause menu ----
    public int inputBuffer;

    // ---- cheat flags ----
    public boolean superAthlete;
    public boolean fastMode;
    public boolean infiniteStamina;

    // ---- audio IDs ----
    public int musicIdA;
    public int musicIdB;
    public int musicIdC;
    public int musicIdE;
    public int musicIdD;
    public int musicIdG;

    // ---- ball color ----
    public int ballColor = 0x75EC16;

    /**
     * Soft-key captions drawn at the bottom left and right on every non-court screen; " " leaves a
     * caption blank.
     */
    public String rightLabel;
    public String leftLabel;

    /**
     * trail[0], trail[1] and trail[2] hold X, Z and Y for up to eight samples, with trailCount as
     * the number filled.
     */
    public int[][] trail;

    public int trailCount = 0;

    /**
     * Built in aimShot from the launch velocity and shown in a popup while speedTextTimer is
     * positive.
     */
    public String speedText;

    /**
     * surface is assigned before applyProfile because moveRate reads
     * surfaceSpeedOffsets[this.surface]; the speed and level tables hold percentages that are
     * turned into fixed point by << 12 / 100, e.g. 150 becomes 6144.
     */
    public MatchScreen(Tennis game, int level, int speedIndex, int surface, int setsToWin, int maxGames, int playerAthlete, int opponentAthlete) {
        super(game);
        this.game = game;
        this.firstServes = new int[2];
        this.secondServes = new int[2];
        this.doubleFaults = new int[2];
        this.unforcedErrors = new int[2];
        this.aceCount = new int[2];
        this.playerX = new int[2];
        this.playerY = new int[2];
        this.moveDx = new int[2];
        this.moveDy = new int[2];
        this.moveRate = new int[2];
        this.moveTargetX = new int[2];
        this.moveTargetY = new int[2];
        this.facingDir = new int[2];
        this.maxPower = new int[2];
        this.minPower = new int[2];
        this.accuracy = new int[2];
        this.stamina = new int[2];
        this.staminaLevel = new int[2];
        this.staminaGain = new int[2];
        this.staminaLoss = new int[2];
        this.animationFrame = new int[2];
        this.action = new int[2];
        this.players = new TileSheet[2];
        this.atNet = new boolean[2];
        this.actionTimer = new int[2];
        this.lastSpeed = new int[2];
        this.setsWon = new int[2];
        this.trail = new int[3][8];
        this.level = level;
        this.speedFactor = (Constants.speedLevels[level] << 12) / 100;
        this.gameSpeed = (Constants.gameSpeedLevels[speedIndex] << 12) / 100;
        this.surface = surface;
        this.playerAthlete = playerAthlete;
        this.opponentAthlete = opponentAthlete;

        // apply athlete stats for both sides
        applyProfile(0, playerAthlete, true);
        applyProfile(1, opponentAthlete, true);

        // initialize meters at max
        stamina[0] = 4096;
        stamina[1] = 4096;
        // Court surface also sets how much speed survives a bounce.
        this.bounceFactor = (Constants.bounceLevels[this.surface] << 12) / 100;
        this.actionTimer[1] = 0;
        this.actionTimer[0] = 0;

        // compute difficulty-scaled court boundaries
        this.aiSkill = (Constants.defaultLevels[level] << 12) / 100;
        this.aiSpeedSkill = (Constants.defaultRatings[level] << 12) / 100;
        this.leftBound = -16855 + this.aiSkill;
        this.rightBound = -16855 - this.aiSpeedSkill;
        this.leftBoundMirror = -this.leftBound;
        this.rightBoundMirror = -this.rightBound;
        this.outerLeft = -48680 + this.aiSkill;
        this.outerRight = -48680 - this.aiSpeedSkill;
        this.courtWidthSpan = this.rightBoundMirror - this.rightBound;
        this.outerRightMirror = -this.outerRight;
        this.leftSpan = this.leftBoundMirror - this.leftBound;
        this.outerLeftMirror = -this.outerLeft;

        // compute reversed-level AI skill
        this.oppBaseSpeed = (Constants.defaultRatings[2 - level] << 12) / 100;

        // init serve state
        this.servingSide = 0;
        this.facingLeft = false;
        this.firstServe = true;
        this.setsToWin = setsToWin;
        this.maxGames = maxGames;
        this.pointCount = new int[2];
        // Five set columns, matching the results screen loop over five sets.
        this.gameScores = new int[2][5];
        this.tieBreak = false;

        // no sets won yet
        this.setsWon[1] = 0;
        this.setsWon[0] = 0;

        // cheat flags off
        this.superAthlete = false;
        this.fastMode = false;
        this.infiniteStamina = false;

        this.needsRedraw = true;
    }

    /**
     * Gaining focus loads the court art, sprites and sounds and then always restarts the point
     * from serve setup; losing focus drops every image and releases all sounds, so nothing here
     * may draw until focus returns.
     */
    public void onFocusChange(boolean gained) {
        if (gained) {
            // load resources when screen gains focus
            this.createPlayers();

            this.loadCourtImages();

            this.netImage = GameMidlet.loadImage("p");

            this.meterIcon = GameMidlet.loadImage("h");

            this.ballSprite = GameMidlet.loadImage("v");

            // load all audio
            this.musicIdA = SoundManager.instance.loadSound("a.mid", 2);
            this.musicIdB = SoundManager.instance.loadSound("b.mid", 2);
            this.musicIdC = SoundManager.instance.loadSound("c.mid", 2);
            this.musicIdE = SoundManager.instance.loadSound("e.mid", 2);
            this.musicIdD = SoundManager.instance.loadSound("d.mid", 2);
            this.musicIdG = SoundManager.instance.loadSound("g.mid", 2);

            // face correct direction per serving side
            if (this.servingSide == 0) {
                this.facingLeft = false;
            } else {
                this.facingLeft = true;
            }

            setScreen(15);
        } else {
            // release resources on focus loss
            this.courtImage = null;
            this.overlayImage = null;
            this.stripImage = null;
            this.ballSprite = null;
            this.netImage = null;
            this.players[0] = null;
            this.players[1] = null;
            this.meterIcon = null;
            SoundManager.instance.releaseAll();
        }
    }

    /**
     * Surface 3, 1 and 0 each pick their own court image source; 2 and any other value fall
     * through to the last branch. The overlay and strip images are the same on every surface.
     */
    public void loadCourtImages() {
        if (surface == 3) {
            courtImage = GameMidlet.loadImageWithData("d", "aa");

        } else if (surface == 1) {
            courtImage = GameMidlet.loadImage("d");

        } else if (surface == 0) {
            courtImage = GameMidlet.loadImageWithData("d", "ac");

        } else {
            courtImage = GameMidlet.loadImageWithData("d", "ab");

        }
        overlayImage = GameMidlet.loadImage("m");
        stripImage = GameMidlet.loadImage("w");
    }

    /**
     * Each sheet is palette-recoloured by replacing colour entries 13, 14 and 15 with the
     * athlete's three colours, and athletes from index 8 up use a different image and frame
     * resource pair.
     */
    public void createPlayers() {
        // create player 0 (home side)
        int[][] playerColors = new int[][]{{13, Constants.athleteColors[this.playerAthlete][0]}, {14, Constants.athleteColors[this.playerAthlete][1]}, {15, Constants.athleteColors[this.playerAthlete][2]}};
        if (this.playerAthlete >= 8) {
            this.players[0] = new TileSheet(this, GameMidlet.loadPaletteImage("s", playerColors), GameMidlet.loadResource("bd"));
        } else {
            this.players[0] = new TileSheet(this, GameMidlet.loadPaletteImage("t", playerColors), GameMidlet.loadResource("be"));
        }

        // create player 1 (away side)
        int[][] opponentColors = new int[][]{{13, Constants.athleteColors[this.opponentAthlete][0]}, {14, Constants.athleteColors[this.opponentAthlete][1]}, {15, Constants.athleteColors[this.opponentAthlete][2]}};
        if (this.opponentAthlete >= 8) {
            this.players[1] = new TileSheet(this, GameMidlet.loadPaletteImage("q", opponentColors), GameMidlet.loadResource("bb"));
        } else {
            this.players[1] = new TileSheet(this, GameMidlet.loadPaletteImage("r", opponentColors), GameMidlet.loadResource("bc"));
        }
    }

    /**
     * Awards one point to side, or with p true ends the current game for side at once. Normal
     * games: 4 points with a 2-point lead, and a 4-4 tie drops both to 3 (deuce), so from deuce a
     * win goes to 4-3 (advantage) and a loss back to deuce. Then games, sets and the match are
     * updated, popup strings queued and the scoreboard flagged for repaint. On match end it
     * returns early, before any popup text is added.
     */
    public final void scorePoint(int side, boolean p) {
        // side: 0=player wins point, 1=opponent wins point
        boolean setWon = false;
        gameOver = p;
        int other = opponentOf(side);

        if (!gameOver) {
            ++this.pointCount[side];
            this.firstServe = true;
            // The serve side of the court changes after every point.
            this.facingLeft = !this.facingLeft;

            if (this.tieBreak) {
                // tie-break: first to 7, win by 2
                if (this.pointCount[side] >= 7 && this.pointCount[side] - this.pointCount[other] >= 2) {
                    gameOver = true;
                } else if ((this.pointCount[side] + this.pointCount[other]) % 2 == 1) {
                    this.servingSide = this.opponentOf(this.servingSide);
                }
            } else if (this.pointCount[side] >= 4) {
                // deuce / advantage
                if (this.pointCount[other] == 4) {
                    --this.pointCount[side];
                    --this.pointCount[other];
                } else if (this.pointCount[side] - this.pointCount[other] >= 2) {
                    gameOver = true;
                }
            }
        }

        if (gameOver) {
            SoundManager.instance.playSound(this.musicIdD, 1);
            // A finished game clears the point counts before the game count for the current set
            // goes up.
            this.pointCount[side] = 0;
            this.pointCount[other] = 0;
            ++this.gameScores[side][this.setsPlayed];

            // After a tie-break the side that did not serve its first point serves next, whatever
            // the rotation during the tie-break.
            if (this.tieBreak) {
                this.servingSide = opponentOf(this.tieServer);
            } else {
                this.servingSide = opponentOf(this.servingSide);
            }

            this.facingLeft = this.servingSide == 1;

            // tie-break triggered at maxGames-maxGames
            if (this.gameScores[side][this.setsPlayed] == this.gameScores[other][this.setsPlayed] && this.gameScores[side][this.setsPlayed] == this.maxGames) {
                this.tieBreak = true;
                this.tieServer = this.servingSide;
                this.pendingEvents.addElement("TIE BREAKER");
                this.pendingEvents.addElement("0-0");
            } else if (this.tieBreak || this.gameScores[side][this.setsPlayed] >= this.maxGames && Math.abs(this.gameScores[side][this.setsPlayed] - this.gameScores[other][this.setsPlayed]) >= 2) {
                this.tieBreak = false;
                setWon = true;

                // award set
                ++this.setsWon[side];

                if (this.setsWon[side] == this.setsToWin) {
                    // match over
                    this.setsPlayed = 33554432;
                    if (side == 0) {
                        // player won
                        ++this.game.menu.wins[this.playerAthlete];
                    } else {
                        // AI won
                        ++this.game.menu.losses[this.playerAthlete];
                    }
                    this.servingSide = side;
                    return;
                }

                // start next set
                ++this.setsPlayed;

                if (this.servingSide == 0) {
                    this.facingLeft = false;
                } else {
                    this.facingLeft = true;
                }
            }
        }

        // build score display strings for the log
        String score = "";

        if (this.tieBreak && (this.pointCount[this.servingSide] != 0 || this.pointCount[this.opponentOf(this.servingSide)] != 0)) {
            score = this.pointCount[this.servingSide] + "-" + this.pointCount[this.opponentOf(this.servingSide)];
        } else if (this.pointCount[0] == 3 && this.pointCount[1] == 3) {
            score = "DEUCE";
        } else if (this.pointCount[0] != 0 || this.pointCount[1] != 0) {
            score = Constants.scoreNames[this.pointCount[this.servingSide]] + "-" + Constants.scoreNames[this.pointCount[this.opponentOf(this.servingSide)]];
        }

        if (score != "") {
            this.scoreLog.addElement(score);
        }

        // A won set replaces the GAME text with SET, and the outcome is worded from the player's
        // point of view (side 0 WON).
        String event = "";
        if (gameOver) {
            event = "GAME";
        }
        if (setWon) {
            event = "SET";
        }

        if (gameOver || setWon) {
            String outcome;
            if (side == 0) {
                outcome = event + " WON";
            } else {
                outcome = event + " LOST";
            }
            this.scoreLog.addElement(outcome);
        }

        // check for break point / set point / match point for pending events
        int leader = Math.max(this.gameScores[side][this.setsPlayed], this.gameScores[this.opponentOf(side)][this.setsPlayed]);
        int loser = Math.min(this.gameScores[side][this.setsPlayed], this.gameScores[this.opponentOf(side)][this.setsPlayed]);
        int leaderSide = leader == this.gameScores[side][this.setsPlayed] ? side : this.opponentOf(side);
        String nextEvent = "";

        // Break point: outside a tie-break the receiver has 3 or 4 points and one more point would
        // put it 2 ahead, e.g. receiver 3 against server 1 gives 4 - 1 = 3, and receiver 4 against
        // server 3 gives 5 - 3 = 2.
        if (!this.tieBreak && (this.pointCount[this.opponentOf(this.servingSide)] == 4 || this.pointCount[this.opponentOf(this.servingSide)] == 3) && this.pointCount[this.opponentOf(this.servingSide)] + 1 - this.pointCount[this.servingSide] >= 2) {
            nextEvent = "BREAK POINT";
        }

        // Set or match point replaces a break point: one more game would give the leader at least
        // maxGames with a 2-game lead, and the leader is one point from winning the game; MATCH
        // when that set would reach setsToWin.
        if (leader + 1 >= this.maxGames && leader + 1 - loser >= 2 && (this.pointCount[leaderSide] == 4 || this.pointCount[leaderSide] == 3) && Math.abs(this.pointCount[leaderSide] + 1 - this.pointCount[this.opponentOf(leaderSide)]) >= 2) {
            String pointKind;
            if (this.setsWon[leaderSide] + 1 == this.setsToWin) {
                pointKind = "MATCH";
            } else {
                pointKind = "SET";
            }
            nextEvent = pointKind + " POINT";
        }

        if (nextEvent != "") {
            this.pendingEvents.addElement(nextEvent);
        }

        this.needsRedraw = true;
    }

    /**
     * full false only recomputes moveRate, so a speed toggle keeps the current stats. Divisors
     * turn stats into fixed point: an accuracy of 750 becomes 3072 (0.75). moveRate adds the
     * surface offset, e.g. a stat of 30 gives 12288 and an offset of 10 adds 409, for 12697.
     */
    public void applyProfile(int side, int profile, boolean full) {
        // load base athlete stats, then the movement rate

        if (full) {
            this.accuracy[side] = (Constants.athleteStats[profile][0] << 12) / 1000;
            this.staminaGain[side] = (Constants.athleteStats[profile][1] << 12) / 1000;
            this.staminaLoss[side] = (Constants.athleteStats[profile][2] << 12) / 1000;
            this.maxPower[side] = (Constants.athleteStats[profile][3] << 12) / 10;
            this.minPower[side] = (Constants.athleteStats[profile][4] << 12) / 10;
        }

        // movement rate from athlete stats + court surface offset
        this.moveRate[side] = (Constants.athleteStats[profile][5] << 12) / 10 + (Constants.surfaceSpeedOffsets[this.surface] << 12) / 100;
    }

    /**
     * Advances popup timeouts first, then, in court play, runs the simulation in slices of at most
     * 35 ms and asks for a repaint of the court area every 67 ms.
     */
    public final void onTick(long now) {
        // route timer based on current state
        if ((this.screenState & 983040) == 983040) {
            // score message popup is showing
            if ((int) (now - this.lastInputTime) > 2000) {
                // dismiss info messages after 2s
                if (!this.scoreLog.isEmpty()) {
                    this.scoreLog.removeElementAt(0);
                    if (!this.scoreLog.isEmpty()) {
                        this.lastInputTime = this.game.getElapsedTime();
                    }
                }
                // When the last message of a finished game has gone, the record is saved for menu
                // modes 100 and 101, and gameOver is cleared so this runs only once per game.
                if (this.scoreLog.isEmpty() && this.gameOver && this.setsPlayed != 33554432) {
                    if (this.game.menu.mode == 100) {
                        this.game.menu.saveRecord(3);
                    } else if (this.game.menu.mode == 101) {
                        this.game.menu.saveRecord(5);
                    }
                    gameOver = false;
                }

                // A decided match leaves for the results screen; otherwise play returns to serve
                // setup only once no message is left.
                if (this.setsPlayed == 33554432) {
                    setScreen(33554432);
                } else if (this.setsPlayed >= 0 && scoreLog.isEmpty()) {
                    setScreen(15);
                }
            }
        } else if ((this.screenState & 3840) == 3840 && (int) (now - this.lastInputTime) > 1000) {
            setScreen(983040);
        } else if (this.screenState == 1048576 && (int) (now - this.lastInputTime) >= 1500) {
            this.inputBuffer = -1;
        }

        if ((this.screenState & 15) == 15) {
            // main gameplay state
            int sinceRefresh = (int) (now - this.lastRefresh);
            int remaining = (int) (now - this.lastTick);

            // Catches up in 35 ms slices, e.g. 80 ms elapsed gives steps of 35, 35 and 10. dt is
            // seconds in fixed point scaled by gameSpeed, so 35 ms at 4096 gives 143360 / 1000 =
            // 143, while scaledStep (143360) feeds the scaled-unit timers.
            if (remaining >= 35 || sinceRefresh >= 67) {
                while (remaining > 0) {
                    int step = Math.min(remaining, 35);
                    this.lastTick = now;
                    int scaledStep = step * this.gameSpeed;
                    int dt = scaledStep / 1000;

                    // tick speed popup timer
                    if (this.speedTextTimer != Integer.MAX_VALUE) {
                        if (this.speedTextTimer > 0) {
                            this.speedTextTimer -= scaledStep;
                        } else {
                            this.speedTextTimer = Integer.MAX_VALUE;
                        }
                    }

                    // tick hold timer for held shots
                    if (this.meterDelay != Integer.MAX_VALUE) {
                        // When the hold delay runs out, the key press is treated as a metered
                        // shot: the meter starts and the shot stops being safe.
                        if (this.meterDelay > 0) {
                            this.meterDelay -= scaledStep;
                        } else {
                            this.meterRunning = true;
                            this.flashing = true;
                            safeShot = false;
                            this.meterDelay = Integer.MAX_VALUE;
                        }
                    }

                    // step the ball physics
                    this.stepBall(fixedMul(dt, this.screenState == 255 && this.aimHeight == 3850 ? 6635 : 4096), 0);

                    // AI ticking (not while a message is shown)
                    if ((this.screenState & 983040) != 983040) {
                        this.updateAi(scaledStep);
                    }

                    // update player movement
                    this.updatePlayers(dt, scaledStep);

                    // show the serve speed once the serve crosses the net
                    if (this.screenState == 255 && this.speedTextTimer == Integer.MAX_VALUE && this.serveInPlay) {
                        // The serve has crossed the net once the ball's Y sign changes to the
                        // receiver's half, which starts the speed popup.
                        if (this.servingSide == 1 && this.ballY > 0 || this.servingSide == 0 && this.ballY < 0) {
                            this.speedTextTimer = 8192000;
                        }
                    }

                    // trail sampling
                    if (this.trailActive) {
                        this.trailTimer -= sinceRefresh;
                        if (this.trailTimer < 0) {
                            this.trailTimer = 240;
                            this.trail[0][this.trailCount] = this.ballX;
                            this.trail[1][this.trailCount] = this.ballZ;
                            this.trail[2][this.trailCount] = this.ballY;
                            ++this.trailCount;
                            if (this.trailCount == 8) {
                                this.trailActive = false;
                                this.trailCount = 0;
                                this.trailTimer = Integer.MAX_VALUE;
                            }
                        }
                    }

                    // meter flash countdown
                    if (this.blinkTimer >= 0 && this.blinkTimer != Integer.MAX_VALUE) {
                        this.blinkTimer -= sinceRefresh;
                        if (this.blinkTimer < 0) {
                            this.blinkTimer = 400;
                            this.flashing = !this.flashing;
                            --this.flashCount;
                            if (this.flashCount == 0) {
                                this.blinkTimer = Integer.MAX_VALUE;
                                this.flashing = false;
                            }
                        }
                    }

                    // power meter oscillation
                    if (this.meterRunning && this.blinkTimer == Integer.MAX_VALUE) {
                        this.powerLevel += fixedMul(dt, this.powerSpeed);
                        if (this.serveInPlay) {
                            this.powerSpeed += fixedMul(fixedMul(this.powerAccel, this.powerAccel), dt);
                            this.powerAccel += fixedMul(69222, dt);
                        }
                        if (this.powerLevel > 409600) {
                            // bounce off top
                            this.powerSpeed = -this.powerSpeed;
                            this.powerAccel = -this.powerAccel;
                            this.powerLevel = 409600;
                        } else if (this.powerLevel < 0) {
                            // bounce off bottom
                            if (this.serveInPlay) {
                                this.meterRunning = false;
                                this.flashing = false;
                                this.setAction(0, 2);
                            } else {
                                this.powerSpeed = -this.powerSpeed;
                                this.powerAccel = -this.powerAccel;
                                this.powerLevel = 0;
                            }
                        }
                    }

                    remaining -= 35;
                }
            }

            // Only the 176 by 150 court area is repainted on the regular refresh.
            if (sinceRefresh >= 67) {
                this.lastRefresh = now;
                this.setClip(0, 0, 176, 150);
            }
        }

    }

    /**
     * Records the court-play state for resume, resets the timers, stores the new state and runs
     * its entry work; 983040 is special and adds the popup bits to the current state instead of
     * replacing it.
     */
    public void setScreen(int state) {
        if ((this.screenState & 15) == 15) {
            this.prevState = this.screenState;
        }

        long time = this.game.getElapsedTime();
        // reset all timers on state change
        this.lastTick = time;
        this.lastRefresh = time;
        this.lastInputTime = time;

        if (state == 983040) {
            this.screenState += 983040;
        } else {
            this.screenState = state;

            // Result states are first stored without the popup bits and return early, so scoring
            // waits for the 1 s pause. Example: setScreen(995087) stores 12047 (0x2F0F); onTick
            // later calls setScreen(983040), giving 995087 again, and the OUT branch below then
            // runs.
            if ((this.screenState & 3840) == 3840) {
                // sub-dialog state: strip the dialog bit
                this.screenState -= 983040;
                // reset match timers
                this.meterDelay = Integer.MAX_VALUE;
                this.meterRunning = false;
                this.flashing = false;
                this.setAction(1, 0);
                this.setAction(0, 0);
                this.pendingKey = -1;
                return;
            }
        }

        // --- state-specific initialization ---
        if (this.screenState == 6291456) {
            // resume request
            this.rightLabel = " ";
            this.leftLabel = " ";
            if ((this.prevState & 3840) == 3840) {
                // previous was a dialog, restore that dialog
                this.screenState = this.prevState;
            } else {
                // restore previous full state
                this.setScreen(this.prevState);
            }
        } else if (this.screenState == -268435456) {
            // point awarded from the pause menu code entry
            this.inputBuffer = -1;
            this.screenState = 986895;
            this.resetCourt();
        } else if (this.screenState == 990991) {
            // serve fault
            if (this.firstServe) {
                // first serve fault
                this.scoreLog.addElement("FAULT");
                this.firstServe = false;
            } else {
                // double fault: award point to opponent
                ++this.doubleFaults[this.servingSide];
                this.scoreLog.addElement("DOUBLE FAULT");
                this.scorePoint(this.opponentOf(this.servingSide), false);
            }
        } else if (this.screenState != 995087 && this.screenState != 999183) {
            // 986895 gives the point to the hitter, and a reachable ball that was not returned is
            // the receiver's unforced error.
            if (this.screenState == 986895) {
                this.scorePoint(this.lastHitter, false);

                if (this.receiverInReach) {
                    ++this.unforcedErrors[this.opponentOf(this.lastHitter)];
                }
            } else if (this.screenState == 15) {
                // --- enter gameplay ---
                this.atNet[0] = false;
                this.atNet[1] = false;
                // position players for serve
                this.playerY[0] = 52776;
                this.playerY[1] = -52776;
                // ball height at the server's hand
                this.ballZ = 4915;
                this.velX = 0;
                this.velZ = -12288;
                this.velY = 0;
                // show the meter for the player's serve
                if (this.servingSide == 0) {
                    this.flashing = true;
                } else {
                    this.flashing = false;
                }
                this.blinkTimer = Integer.MAX_VALUE;
                this.powerLevel = 0;
                this.powerSpeed = 0;
                this.powerAccel = 0;
                this.meterRunning = false;
                this.aiLetsPass = false;
                this.aiMisses = false;
                this.receiverInReach = false;
                // set actions
                this.lastHitter = this.opponentOf(this.servingSide);
                this.setAction(this.lastHitter, 0);
                this.setAction(this.servingSide, 1);
                // countdown before auto-serve
                this.serveTimer = 10649600;
                // position based on which end of mirrored court
                if (this.facingLeft) {
                    this.playerX[this.lastHitter] = 14336;
                    this.playerX[this.servingSide] = -2048;
                    this.ballX = this.servingSide == 1 ? -4096 : 0;
                } else {
                    this.playerX[this.lastHitter] = -14336;
                    this.playerX[this.servingSide] = 2048;
                    this.ballX = this.servingSide == 1 ? 0 : 4096;
                }
                // position ball at server's baseline
                this.ballY = this.servingSide == 1 ? -52776 : 52776;
                this.serveInPlay = true;
                // display any pending game events (break point, set point, etc.)
                if (!this.pendingEvents.isEmpty()) {
                    for (int i = 0; i < this.pendingEvents.size(); ++i) {
                        this.scoreLog.addElement(this.pendingEvents.elementAt(i));
                    }
                    this.pendingEvents.removeAllElements();
                    this.setScreen(983040);
                }
            } else if (this.screenState == 1048576) {
                // Court assets are freed and the menu art loaded only on the first entry, while
                // courtImage is still held; entering again from a submenu skips this.
                if (this.courtImage != null) {

                    this.players[1] = null;
                    this.players[0] = null;

                    this.courtImage = null;
                    this.overlayImage = null;
                    this.stripImage = null;
                    this.ballSprite = null;
                    this.netImage = null;
                    this.meterIcon = null;

                    System.gc();
                    this.game.menu.background = GameMidlet.loadImage("b");
                    this.game.menu.frame = GameMidlet.loadImage("l");
                    Image image = GameMidlet.loadImage("g");
                    this.game.menu.selector = new TileSheet(this, image, image.getWidth(), image.getHeight() / 2);
                    Image arrows = GameMidlet.loadImage("a");
                    this.game.menu.arrowSprite = new TileSheet(this, arrows, arrows.getWidth() / 8, arrows.getHeight());
                }
                inputBuffer = -1;
                game.menu.itemCount = 4;
                game.menu.selectedIndex = 0;
                game.menu.line1 = Constants.screenTitles[16];
                game.menu.line2 = Constants.screenTitles[17];
                game.menu.line1Y = 7;
                game.menu.line2Y = 26;
                rightLabel = Constants.menuButtons[7];
                leftLabel = Constants.menuButtons[1];
            } else if (this.screenState == 2097152) {
                this.game.menu.line1 = Constants.screenTitles[18];
                this.game.menu.line2 = "";
                this.game.menu.line1Y = 8;
                this.rightLabel = " ";
                this.leftLabel = Constants.menuButtons[1];
            } else if (this.screenState == 3145728) {
                // --- settings screen ---
                this.game.menu.selectedIndex = 0;
                this.game.menu.line1 = Constants.screenTitles[1];
                this.game.menu.line2 = "";
                this.game.menu.line1Y = 8;
                this.game.menu.itemCount = 4;
                // build settings labels
                this.game.menu.itemLabels[1] = Constants.settingsItems[1];
                this.game.menu.itemLabels[2] = Constants.settingsItems[7];
                this.game.menu.itemLabels[3] = Constants.settingsItems[2];
                // configure option selectors
                this.game.menu.optionCounts[1] = Constants.speedNames.length;
                this.game.menu.optionCounts[2] = Constants.unitNames.length;
                this.game.menu.optionCounts[3] = Constants.onOffLabels.length;
                // check if sound is currently on
                int soundOption = SoundManager.instance.soundEnabled ? 1 : 0;
                // configure sound option
                this.game.menu.optionValues[0] = Constants.onOffLabels;
                this.game.menu.optionCounts[0] = Constants.onOffLabels.length;
                this.game.menu.itemLabels[0] = Constants.settingsItems[5];
                // set current values
                this.game.menu.optionSelected[0] = soundOption;
                this.game.menu.optionSelected[1] = this.game.menu.speedIndex;
                this.game.menu.optionSelected[2] = this.game.menu.metricUnits ? 1 : 0;
                this.game.menu.optionSelected[3] = this.game.menu.hintsEnabled ? 1 : 0;
                this.game.menu.optionValues[1] = Constants.speedNames;
                this.game.menu.optionValues[2] = Constants.unitNames;
                this.game.menu.optionValues[3] = Constants.onOffLabels;
                this.game.menu.savedSound = SoundManager.instance.soundEnabled;
                this.rightLabel = Constants.menuButtons[3];
                this.leftLabel = Constants.menuButtons[1];
            } else if (this.screenState == 4194304) {
                // --- paged text screen ---
                this.game.menu.line1 = Constants.screenTitles[19];
                this.game.menu.line2 = "";
                this.game.menu.line1Y = 8;
                // Reads the string list, wraps entry 2 into 150 by 130 pages and then drops the
                // list, keeping only the pages.
                this.game.menu.listStrings = GameMidlet.readStringArray("cb");
                this.game.menu.pageIndex = 0;
                this.game.menu.pages = GameScreen.wrapText(this.game.menu.listStrings[2], new Rect(0, 0, 150, 130), this.game.normalFont);
                this.game.menu.pageCount = this.game.menu.pages.size();
                this.game.menu.listStrings = null;
                this.rightLabel = " ";
                this.leftLabel = Constants.menuButtons[1];
            } else if (this.screenState == 5242880) {
                // --- info text screen ---
                this.game.menu.line1 = Constants.screenTitles[20];
                this.game.menu.line2 = Constants.screenTitles[21];
                this.game.menu.line1Y = 7;
                this.game.menu.line2Y = 26;
                this.game.menu.pageIndex = 0;
                this.game.menu.pages = GameScreen.wrapText(Constants.dialogMessages[2], new Rect(0, 0, 158, 114), this.game.normalFont);
                this.rightLabel = Constants.menuButtons[5];
                this.leftLabel = Constants.menuButtons[6];
            } else if (this.screenState == 16777216) {
                this.rightLabel = Constants.menuButtons[8];
                this.leftLabel = " ";
            } else if (this.screenState == 33554432) {
                // clear sprites before results screen
                this.courtImage = null;
                this.overlayImage = null;
                this.stripImage = null;
                this.ballSprite = null;
                this.netImage = null;
                this.meterIcon = null;

                this.players[0] = null;
                this.players[1] = null;
                System.gc();

                // reload menu background if needed
                if (this.game.menu.background == null) {
                    this.game.menu.background = GameMidlet.loadImage("b");
                }

                if (this.game.menu.frame == null) {
                    this.game.menu.frame = GameMidlet.loadImage("l");
                }

                this.game.menu.line1 = Constants.screenTitles[9];
                this.game.menu.line2 = Constants.screenTitles[10];
                this.game.menu.line1Y = 7;
                this.game.menu.line2Y = 26;

                this.game.menu.exhibitionSaved = false;
                this.game.menu.saveRecord(1);

                this.rightLabel = Constants.menuButtons[0];
                this.leftLabel = " ";
            } else if (this.screenState == 50331648) {
                // --- serve statistics results ---
                this.game.menu.itemCount = 5;
                this.game.menu.line1 = Constants.screenTitles[9];
                this.game.menu.line2 = Constants.screenTitles[11];
                this.game.menu.line1Y = 7;
                this.game.menu.line2Y = 26;

                // populate serve stat rows
                this.game.menu.itemLabels[0] = Constants.serveStatNames[0];
                this.game.menu.itemLabels[1] = Constants.serveStatNames[1];
                this.game.menu.itemLabels[2] = Constants.serveStatNames[2];
                this.game.menu.itemLabels[3] = Constants.serveStatNames[3];
                this.game.menu.itemLabels[4] = Constants.serveStatNames[4];

                this.game.menu.values[0] = String.valueOf(this.firstServes[0]);
                this.game.menu.values[1] = String.valueOf(this.secondServes[0]);
                this.game.menu.values[2] = String.valueOf(this.doubleFaults[0]);
                this.game.menu.values[3] = String.valueOf(this.unforcedErrors[0]);
                this.game.menu.values[4] = String.valueOf(this.aceCount[0]);

                this.rightLabel = Constants.menuButtons[0];
                this.leftLabel = Constants.menuButtons[1];
            }
        } else {
            if (this.screenState == 995087) {
                this.scoreLog.addElement("OUT");
            }
            // the hitter's opponent wins the point
            this.scorePoint(this.opponentOf(this.lastHitter), false);
            if (this.receiverInReach) {
                ++this.unforcedErrors[this.lastHitter];
            }
        }

        // reset clip based on screen type
        if ((this.screenState & 15) == 15 && !this.needsRedraw) {
            this.setClip(0, 0, 176, 150);
        } else {
            this.resetClip();
        }
    }

    /**
     * Court play draws strip, court, players, net and ball in depth order, then the meter, stamina
     * bars, popup, scoreboard and speed popup. Every other state draws the menu background with
     * its own content and the two soft-key captions.
     */
    public final void drawContent(Graphics graphics) {

        if ((this.screenState & 15) == 15) {
            // draw the top strip tiles
            for (int i = 0; i < 3; ++i) {
                graphics.drawImage(this.stripImage, Constants.stripX[i], 0, Graphics.TOP | Graphics.LEFT);
            }

            // draw court surface
            graphics.drawImage(this.courtImage, 0, 41, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.overlayImage, 0, 17, Graphics.TOP | Graphics.LEFT);

            int ballDrawn = 0;
            int[] frames = new int[2];

            // Running (action 5) picks one of the per-direction cycles, e.g. base 6 + 3 ×
            // facingDir; the stretch (action 6) uses frames 3 further on when moving toward +X.
            for (int side = 0; side < 2; ++side) {
                int act = this.action[side];
                if (this.action[side] == 5) {
                    frames[side] = animationTable[act][2] + animationTable[act][0] * this.facingDir[side];
                } else {
                    frames[side] = animationTable[act][2];
                    if (this.action[side] == 6 && this.moveDx[side] > 0) {
                        frames[side] += 3;
                    }
                }
            }

            // Painter's order: the ball is drawn once, in the first gap where it is farther than
            // the next thing drawn (far player, net at Y 0, near player), otherwise after
            // everything.
            if (ballDrawn == 0 && this.ballY < this.playerY[1]) {
                this.drawBall(graphics, true);
                ballDrawn = 1;
            }

            this.projectToScreen(this.playerX[1], 0, this.playerY[1]);
            this.players[1].drawTile(graphics, this.screenX - 23, this.screenY - 61, frames[1] + this.animationFrame[1]);

            if (ballDrawn == 0 && this.ballY < 0) {
                this.drawBall(graphics, true);
                ballDrawn = 1;
            }

            graphics.drawImage(this.netImage, 40, 69, Graphics.TOP | Graphics.LEFT);

            if (ballDrawn == 0 && this.ballY < this.playerY[0]) {
                this.drawBall(graphics, true);
                ballDrawn = 1;
            }

            this.projectToScreen(this.playerX[0], 0, this.playerY[0]);
            this.players[0].drawTile(graphics, this.screenX - 22, this.screenY - 60, frames[0] + this.animationFrame[0]);

            if (ballDrawn == 0 && this.ballY >= this.playerY[0]) {
                this.drawBall(graphics, true);
            }

            // draw power meter
            if (this.flashing) {
                graphics.setColor(Constants.meterColors[0]);
                graphics.fillRect(Constants.meterRegions[0].x, Constants.meterRegions[0].y, Constants.meterRegions[0].width, Constants.meterRegions[0].height);

                for (int i = 1; i < Constants.meterRegions.length; ++i) {
                    if (i == Constants.meterRegions.length - 1 && fixedRound(this.powerLevel) <= 59 && fixedRound(this.powerLevel) >= 48) {
                        graphics.setColor(0xFF0000);
                    } else {
                        graphics.setColor(Constants.meterColors[i]);
                    }
                    graphics.fillRect(Constants.meterRegions[i].x, Constants.meterRegions[i].y + meterShift, Constants.meterRegions[i].width, Constants.meterRegions[i].height + meterGrow);
                }

                graphics.setColor(0xFF00);
                graphics.drawRect(Constants.meterRegions[0].x - 1, Constants.meterRegions[0].y - 1, Constants.meterRegions[0].width + 1, Constants.meterRegions[0].height + 1);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(Constants.meterRegions[0].x - 2, Constants.meterRegions[0].y + Constants.meterRegions[0].height - fixedRound(Constants.meterRegions[0].height * (this.powerLevel / 100)), Constants.meterRegions[0].width + 4, 2);
            }

            // --- side meters ---
            for (int side = 0; side < 2; ++side) {
                int left = side == 0 ? 17 : 88; // left x
                int top = side == 0 ? 140 : 13;   // top y
                graphics.drawImage(this.meterIcon, left - 12, top - 8, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(left - 1, top - 2, 77, 2);
                graphics.fillRect(left - 1, top + 3, 77, 2);
                graphics.fillRect(left - 2, top - 1, 2, 5);
                graphics.fillRect(left + 75, top - 1, 2, 5);
                graphics.fillRect(left, top, 75, 3);

                // set color by stamina level
                if (this.staminaLevel[side] == 3004) {
                    graphics.setColor(0, 255, 0);
                } else if (this.staminaLevel[side] == 1912) {
                    graphics.setColor(255, 255, 0);
                } else if (this.staminaLevel[side] == 819) {
                    graphics.setColor(255, 0, 0);
                }

                // Width maps stamina 819..4096 onto 0..75 pixels (3277 is their difference), e.g.
                // stamina 2458 gives 0.5 × 75 = 37.5, which rounds to 38.
                graphics.fillRect(left, top, fixedRound(fixedDiv(this.stamina[side] - 819, 3277) * 75), 3);
            }

            // draw score log popup during info states
            if ((this.screenState & 983040) == 983040 && !this.scoreLog.isEmpty()) {
                String message = (String) this.scoreLog.firstElement();
                int width = this.game.font.getStringWidth(message) + 8;
                int height = this.game.font.getHeight();
                graphics.setColor(0);
                graphics.fillRect(88 - width / 2, 75, width, height);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(88 - width / 2, 75, width, height);
                this.game.font.drawString(graphics, message, 88, 75, Graphics.TOP | Graphics.HCENTER);
            }

            // draw scoreboard rows (only when data changed)
            if (this.needsRedraw) {
                graphics.setColor(0x264C6F);
                graphics.fillRect(Constants.scoreboardBounds.x, Constants.scoreboardBounds.y, Constants.scoreboardBounds.width, Constants.scoreboardBounds.height);
                graphics.setColor(0x4073A4);
                graphics.drawLine(Constants.scoreboardBounds.x, Constants.scoreboardBounds.y, 176, Constants.scoreboardBounds.y);

                // player 0 name
                this.drawScoreBox(graphics, 0xBCD74C, 0xE7FF85, Constants.playerNames[this.playerAthlete], true, Constants.scoreBoxX[0], Constants.scoreRowY[0], Constants.scoreBoxWidths[0], 18, false);
                // player 1 name
                this.drawScoreBox(graphics, 0x8997A5, 0x9BACBE, Constants.playerNames[this.opponentAthlete], true, Constants.scoreBoxX[0], Constants.scoreRowY[1], Constants.scoreBoxWidths[0], 18, false);

                // current points per side
                for (int side = 0; side < 2; ++side) {
                    if (this.tieBreak) {
                        this.drawScoreBox(graphics, 0x8997A5, 0x9BACBE, String.valueOf(this.pointCount[side]), false, Constants.scoreBoxX[1], Constants.scoreRowY[side], Constants.scoreBoxWidths[1], 18, false);
                    } else {
                        this.drawScoreBox(graphics, 0x8997A5, 0x9BACBE, Constants.scoreNames[this.pointCount[side]], false, Constants.scoreBoxX[1], Constants.scoreRowY[side], Constants.scoreBoxWidths[1], 18, false);
                    }
                }

                // per-set game scores
                for (int set = 0; set < GameMenu.setsPerMatch[GameMenu.setsPerMatchIndex]; ++set) {
                    // future set with no games recorded yet
                    boolean empty = false;
                    if (set > this.setsPlayed && this.gameScores[0][set] == 0 && this.gameScores[1][set] == 0) {
                        empty = true;
                    }
                    for (int side = 0; side < 2; ++side) {
                        this.drawScoreBox(graphics, 0x8997A5, 0x9BACBE, String.valueOf(this.gameScores[side][set]), false, Constants.scoreBoxX[2] + set * 12, Constants.scoreRowY[side], Constants.scoreBoxWidths[2], 18, empty);
                    }
                }

                // serve indicator dot
                graphics.setColor(255, 255, 255);
                graphics.fillArc(82, Constants.scoreRowY[this.servingSide] + 9 - 6, 12, 12, 0, 360);
                this.game.smallFont.drawString(graphics, "s", 88, Constants.scoreRowY[this.servingSide] + 9 - 1, Graphics.VCENTER | Graphics.HCENTER);

                this.needsRedraw = false;
            }

            // draw serve speed popup
            if (this.speedTextTimer > 0 && this.speedTextTimer != Integer.MAX_VALUE) {
                int width = this.game.font.getStringWidth(this.speedText) + 6;
                int height = this.game.font.getHeight() + 2;
                graphics.setColor(0);
                graphics.fillRect(2, 2, width, height);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(2, 2, width, height);
                this.game.font.drawString(graphics, this.speedText, 2 + width / 2, 2 + height / 2, Graphics.VCENTER | Graphics.HCENTER);
            }

            return;
        }

        if (this.screenState != 16777216) {
            // other states: menu background + frame
            graphics.drawImage(this.game.menu.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.game.menu.frame, 3, 1, Graphics.TOP | Graphics.LEFT);
            this.game.font.drawString(graphics, this.game.menu.line1, 91, 7, Graphics.TOP | Graphics.HCENTER);
            this.game.font.drawString(graphics, this.game.menu.line2, 91, 26, Graphics.TOP | Graphics.HCENTER);
        }

        // --- pause menu rendering ---
        if (this.screenState == 1048576) {
            // The selected row uses smallFont and selector frame 1, the others normalFont and
            // frame 0.
            for (int item = 0; item < this.game.menu.itemCount; ++item) {
                BitmapFont itemFont = this.game.normalFont;
                int selectorFrame = 0;
                if (this.game.menu.selectedIndex == item) {
                    itemFont = this.game.smallFont;
                    selectorFrame = 1;
                }
                this.game.menu.selector.drawTile(graphics, 4, 44 + item * 21, selectorFrame);
                itemFont.drawString(graphics, String.valueOf(item + 1), 10, 44 + 21 * item, Graphics.TOP | Graphics.LEFT);
                itemFont.drawString(graphics, Constants.pauseMenuItems[item + 1], 33, 44 + 21 * item, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.screenState == 3145728) {
            // --- settings menu rendering ---
            for (int item = 0; item < this.game.menu.itemCount; ++item) {
                int borderColor = 0x818181;
                int leftArrowFrame = 0;
                int rightArrowFrame = 2;
                if (this.game.menu.selectedIndex == item) {
                    borderColor = 0xBCD74C;
                    leftArrowFrame = 1;
                    rightArrowFrame = 3;
                }
                graphics.setColor(0x100041);
                graphics.fillRoundRect(2, Constants.settingsRowY[item], 170, 26, 14, 14);
                graphics.setColor(borderColor);
                graphics.drawRoundRect(2, Constants.settingsRowY[item], 170, 26, 14, 14);
                graphics.drawRoundRect(3, Constants.settingsRowY[item] + 1, 168, 24, 12, 12);
                // draw option label and current value
                this.game.normalFont.drawString(graphics, this.game.menu.itemLabels[item], 10, Constants.settingsTextY[item], Graphics.TOP | Graphics.LEFT);
                this.game.normalFont.drawString(graphics, this.game.menu.optionValues[item][this.game.menu.optionSelected[item]], 114, Constants.settingsTextY[item], Graphics.TOP | Graphics.HCENTER);
                this.game.menu.arrowSprite.drawTile(graphics, 69, Constants.settingsArrowY[item], leftArrowFrame);
                this.game.menu.arrowSprite.drawTile(graphics, 146, Constants.settingsArrowY[item], rightArrowFrame);
            }
        } else if (this.screenState == 4194304) {
            // --- paged text rendering ---
            this.game.menu.softArrowFrames[0] = 5;
            this.game.menu.softArrowFrames[1] = 6;
            if (this.game.menu.pageIndex == 0) {
                this.game.menu.softArrowFrames[0] = 4;
            }
            if (this.game.menu.pageIndex < this.game.menu.pageCount - 1) {
                this.game.menu.softArrowFrames[1] = 7;
            }
            graphics.setColor(0x100041);
            graphics.fillRoundRect(2, 42, 170, 128, 14, 14);
            GameScreen.drawLines(graphics, (Vector) this.game.menu.pages.elementAt(this.game.menu.pageIndex), new Rect(6, 49, 150, 130), 20, this.game.normalFont);
            this.game.menu.arrowSprite.drawTile(graphics, 156, 50, this.game.menu.softArrowFrames[0]);
            this.game.menu.arrowSprite.drawTile(graphics, 156, 152, this.game.menu.softArrowFrames[1]);
        } else if (this.screenState == 5242880) {
            // --- info text rendering ---
            graphics.setColor(0x100041);
            graphics.fillRoundRect(7, 44, 162, 122, 14, 14);
            GameScreen.drawLines(graphics, (Vector) this.game.menu.pages.elementAt(this.game.menu.pageIndex), new Rect(11, 46, 158, 114), 20, this.game.normalFont);
        } else if (this.screenState == 33554432) {
            // --- match results screen ---

            graphics.setColor(0x423173);
            graphics.fillRoundRect(4, 75, 168, 40, 14, 14);
            graphics.setColor(0x100041);
            graphics.fillRoundRect(4, 125, 168, 40, 14, 14);
            this.game.normalFont.drawString(graphics, Constants.playerNames[this.playerAthlete], 88, 78, Graphics.TOP | Graphics.HCENTER);
            this.game.normalFont.drawString(graphics, Constants.playerNames[this.opponentAthlete], 88, 128, Graphics.TOP | Graphics.HCENTER);
            // win/loss caption
            String caption = "MATCH ";
            // WON needs more sets than the opponent; equal counts read as LOST.
            if (this.setsWon[0] > this.setsWon[1]) {
                caption = caption + "WON";
            } else {
                caption = caption + "LOST";
            }

            this.game.font.drawString(graphics, caption, 88, 49, Graphics.TOP | Graphics.HCENTER);

            for (int set = 0; set < 5; ++set) {
                // Sets within the match length that have games get a cell pair, with the winner's
                // cell in wonCellColors; other columns are drawn empty.
                if (set < GameMenu.setsPerMatch[GameMenu.setsPerMatchIndex] && (this.gameScores[0][set] != 0 || this.gameScores[1][set] != 0)) {
                    int[] playerBox = Constants.cellColors;
                    int[] opponentBox = Constants.cellColors;
                    if (this.gameScores[1][set] < this.gameScores[0][set]) {
                        playerBox = Constants.wonCellColors;
                    } else if (this.gameScores[1][set] > this.gameScores[0][set]) {
                        opponentBox = Constants.wonCellColors;
                    }

                    drawScoreCell(graphics, 35 + set * 23, 97, playerBox);
                    drawScoreCell(graphics, 35 + set * 23, 147, opponentBox);
                    this.game.smallFont.drawString(graphics, String.valueOf(this.gameScores[0][set]), 43 + set * 23, 95, Graphics.TOP | Graphics.HCENTER);
                    this.game.smallFont.drawString(graphics, String.valueOf(this.gameScores[1][set]), 43 + set * 23, 145, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawScoreCell(graphics, 35 + set * 23, 97, Constants.emptyCellColors);
                    drawScoreCell(graphics, 35 + set * 23, 147, Constants.emptyCellColors);
                }
            }
        } else if (this.screenState == 50331648) {
            // --- serve stats screen rendering ---
            for (int row = 0; row < this.game.menu.itemCount; ++row) {
                // alternating row background colors
                graphics.setColor(Constants.rowColors[row % 2]);
                graphics.fillRoundRect(1, 67 + 21 * row, 140, 18, 6, 12);
                graphics.fillRoundRect(143, 67 + 21 * row, 31, 18, 6, 12);
                this.game.normalFont.drawString(graphics, this.game.menu.itemLabels[row], 5, 67 + 21 * row, Graphics.TOP | Graphics.LEFT);
                this.game.normalFont.drawString(graphics, this.game.menu.values[row], 159, 67 + 21 * row, Graphics.TOP | Graphics.HCENTER);
            }
        }

        this.game.font.drawString(graphics, this.leftLabel, 3, 186, Graphics.TOP | Graphics.LEFT);
        this.game.font.drawString(graphics, this.rightLabel, 172, 186, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Handles key presses: on the player's serve and in a rally a press arms the meter (the shot
     * fires on release), in the pause menu it drives navigation and code entry, and in settings
     * and text pages it changes values or pages.
     */
    public final void onKeyPressed(int key) {
        if (this.screenState == 15) {
            // --- serve key presses ---
            if (!this.meterRunning && this.servingSide == 0 && this.action[0] == 1) {
                if (key == KEY_NUM0) {
                    // toggle target depth
                    this.atNet[0] = !this.atNet[0];
                    this.planTarget(0);
                } else if (key >= KEY_NUM1 && key <= KEY_NUM3 || key == FIRE) {
                    // start the power meter for the serve
                    this.aimY = -21299;
                    this.aimHeight = 7987;
                    this.pendingKey = key;
                    this.meterDelay = -1;
                }
            }
        } else if (this.screenState == 1048576) {

                // pause menu navigation
                if (key == KEY_POUND && this.setsPlayed >= 0 && this.setsPlayed != 33554432) {
                    // # starts code entry
                    this.inputBuffer = 0;
                    this.lastInputTime = this.game.getElapsedTime();
                } else if (this.inputBuffer != -1) {
                    // code entry active
                    this.lastInputTime = this.game.getElapsedTime();
                    if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                        // append digit to buffer
                        this.inputBuffer = this.inputBuffer * 10 + (key - KEY_NUM0);
                        // Matched totals either award the player or the opponent a whole game or a
                        // single point and then jump to the point popup, or toggle one of the
                        // cheat flags; stats are reapplied when superAthlete or fastMode change.
                        // Non-matching totals keep growing until the 1500 ms timeout.
                        switch (this.inputBuffer) {
                            case 738:
                                this.scorePoint(0, true);
                                this.setScreen(-268435456);
                                break;
                            case 6738:
                                this.scorePoint(1, true);
                                this.setScreen(-268435456);
                                break;
                            case 76468:
                                this.scorePoint(0, false);
                                this.setScreen(-268435456);
                                break;
                            case 77333:
                                this.fastMode = !this.fastMode;
                                // The fast move rate is fixed at 61440; turning it off restores
                                // moveRate from whichever profile is active.
                                if (this.fastMode) {
                                    this.moveRate[0] = 61440;
                                } else if (this.superAthlete) {
                                    this.applyProfile(0, Constants.athleteStats.length - 1, false);
                                } else {
                                    this.applyProfile(0, this.playerAthlete, false);
                                }
                                break;
                            case 363749:
                                this.infiniteStamina = !this.infiniteStamina;
                                if (this.infiniteStamina) {
                                    this.stamina[0] = 4096;
                                }
                                break;
                            case 626422:
                                this.superAthlete = !this.superAthlete;
                                if (this.superAthlete) {
                                    this.applyProfile(0, Constants.athleteStats.length - 1, true);
                                } else {
                                    this.applyProfile(0, this.playerAthlete, true);
                                }
                                break;
                            case 676468:
                                this.scorePoint(1, false);
                                this.setScreen(-268435456);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // normal pause menu keys (no active input)
                    if (key >= KEY_NUM1 && key <= KEY_NUM0 + this.game.menu.itemCount) {
                        // digit: select item by number
                        this.game.menu.selectedIndex = key - KEY_NUM1;
                    }

                    if (key == DOWN) {
                        // move selector down
                        this.game.menu.selectedIndex = (this.game.menu.selectedIndex + 1) % this.game.menu.itemCount;
                    } else if (key == UP) {
                        // move selector up
                        this.game.menu.selectedIndex = (this.game.menu.selectedIndex + this.game.menu.itemCount - 1) % this.game.menu.itemCount;
                    }

                    this.resetClip();
                }

        } else if (this.screenState == 255) {
            // --- rally key handling ---
            if (this.meterRunning || this.action[0] != 0 && this.action[0] != 5) {
                // ignore keys when not ready to hit
            } else {
                if (key == KEY_NUM0) {
                    // toggle target depth
                    this.atNet[0] = !this.atNet[0];
                    this.planTarget(0);
                    this.setAction(0, 5);
                } else if (key >= KEY_NUM1 && key <= KEY_NUM9 || key == FIRE) {
                    // directional keys: start the meter for a shot
                    this.meterRunning = false;
                    this.safeShot = true;
                    this.pendingKey = key;
                    this.powerLevel = 0;
                    this.powerSpeed = 692224;
                    this.powerAccel = 0;
                    this.meterDelay = 901120;
                    this.blinkTimer = Integer.MAX_VALUE;
                } else if (!this.atNet[0] && key == UP) {
                    this.atNet[0] = true;
                    this.planTarget(0);
                } else if (this.atNet[0] && key == DOWN) {
                    this.atNet[0] = false;
                    this.planTarget(0);
                }
            }
        } else if (this.screenState == 3145728) {
            // --- settings cycling ---
            if (key == LEFT) {
                // cycle option backward
                this.game.menu.optionSelected[this.game.menu.selectedIndex] = (this.game.menu.optionSelected[this.game.menu.selectedIndex] + this.game.menu.optionCounts[this.game.menu.selectedIndex] - 1) % this.game.menu.optionCounts[this.game.menu.selectedIndex];
            } else if (key == RIGHT) {
                // cycle option forward
                this.game.menu.optionSelected[this.game.menu.selectedIndex] = (this.game.menu.optionSelected[this.game.menu.selectedIndex] + 1) % this.game.menu.optionCounts[this.game.menu.selectedIndex];
            } else if (key == DOWN) {
                this.game.menu.selectedIndex = (this.game.menu.selectedIndex + 1) % this.game.menu.itemCount;
            } else if (key == UP) {
                this.game.menu.selectedIndex = (this.game.menu.selectedIndex + this.game.menu.itemCount - 1) % this.game.menu.itemCount;
            }

            // live-preview sound toggle
            if (this.game.menu.selectedIndex == 0 && (key == LEFT || key == RIGHT)) {
                if (this.game.menu.optionSelected[0] == 0) {
                    SoundManager.instance.soundEnabled = false;
                    SoundManager.instance.stopSound(this.game.menu.musicIntro);
                    SoundManager.instance.stopSound(this.game.menu.musicMenu);
                } else if (this.game.menu.optionSelected[0] == 1) {
                    SoundManager.instance.soundEnabled = true;
                    SoundManager.instance.playSound(this.game.menu.musicMenu, 1);
                }
            }

            this.resetClip();
        } else if (this.screenState == 4194304) {
            // --- page navigation ---
            if (key == UP && this.game.menu.pageIndex > 0) {
                --this.game.menu.pageIndex;
            } else if (key == DOWN && this.game.menu.pageIndex < this.game.menu.pageCount - 1) {
                ++this.game.menu.pageIndex;
            }

            this.resetClip();
        }
    }

    /**
     * Releases finish shots and drive menu confirmation: in court play the meter stops and key
     * -9997 opens the pause menu; other screens use -9997 to go back and -9996 or FIRE to confirm;
     * releasing the armed key in a rally or serve launches the shot.
     */
    public final void onKeyReleased(int key) {
        if ((this.screenState & 15) == 15) {
            // --- gameplay key release ---
            if (this.pendingKey == key) {
                this.flashing = false;
                this.meterRunning = false;
            }
            // Any release cancels a hold that has not yet started the meter.
            this.meterDelay = Integer.MAX_VALUE;

            if (key == -9997 && (this.screenState & 15) == 15) {
                this.setScreen(1048576);
                return;
            }
        }

        if (this.screenState != 255 && this.screenState != 15) {
            // --- non-game screen navigation / cancel ---
            if (this.screenState == 16777216 && (key == -9996 || key == FIRE)) {
                this.setScreen(15);
            } else if (this.screenState == 33554432 && (key == -9996 || key == FIRE)) {
                this.setScreen(50331648);
            } else if (this.screenState == 50331648) {
                if (key == -9997) {
                    this.setScreen(33554432);
                } else if (key == -9996 || key == FIRE) {
                    if (this.game.menu.mode != 100 && this.game.menu.mode != 102) {
                        this.game.menu.recordResult(this.gameScores);
                        this.game.menu.saveRecord(4);
                        try {
                            RecordStore.deleteRecordStore(Integer.toString(5));
                        } catch (Exception e) {
                        }
                        this.game.menu.setState(12);
                    } else {
                        this.game.menu.setState(0);
                    }

                    this.game.setNextScreen(this.game.menu);
                }
            } else if (this.screenState == 1048576) {
                if (this.inputBuffer == -1) {
                    // pause menu: numeric key shortcuts
                    if (key == KEY_NUM1) {
                        // 1 = resume game
                        this.resetCourt();
                        this.needsRedraw = true;
                        this.setScreen(6291456);
                    } else if (key == KEY_NUM2) {
                        // settings
                        this.needsRedraw = true;
                        this.setScreen(3145728);
                    } else if (key == KEY_NUM3) {
                        this.setScreen(4194304);
                    } else if (key == KEY_NUM4) {
                        this.setScreen(5242880);
                    } else if (key != -9996 && key != FIRE) {
                        if (key == -9997) {
                            this.resetCourt();
                            this.setScreen(6291456);
                            this.needsRedraw = true;
                            this.setScreen(6291456);
                        }
                    } else {
                        // OK = activate selected item
                        if (this.game.menu.selectedIndex == 0) {
                            this.resetCourt();
                            this.needsRedraw = true;
                            this.setScreen(6291456);
                        }

                        if (this.game.menu.selectedIndex == 1) {
                            this.setScreen(3145728);
                        } else if (this.game.menu.selectedIndex == 2) {
                            this.setScreen(4194304);
                        } else if (this.game.menu.selectedIndex == 3) {
                            this.setScreen(5242880);
                        }
                    }
                }
            } else if (this.screenState == 2097152 && key == -9997) {
                this.setScreen(1048576);
            } else if (this.screenState == 3145728) {
                // Cancel puts sound back to what it was on entry, starting or stopping the menu
                // music to match; confirm copies every row into the menu settings and gameSpeed,
                // saves them and returns to the pause menu.
                if (key == -9997) {
                    // cancel: restore saved sound and go back
                    if (this.game.menu.savedSound && !SoundManager.instance.soundEnabled) {
                        SoundManager.instance.soundEnabled = true;
                        SoundManager.instance.playSound(this.game.menu.musicMenu, 1);
                    } else if (!this.game.menu.savedSound && SoundManager.instance.soundEnabled) {
                        SoundManager.instance.stopSound(this.game.menu.musicIntro);
                        SoundManager.instance.stopSound(this.game.menu.musicMenu);
                    }
                    SoundManager.instance.soundEnabled = this.game.menu.savedSound;
                    this.setScreen(1048576);
                } else if (key == -9996 || key == FIRE) {
                    // OK: apply all settings and save
                    if (this.game.menu.optionSelected[0] == 0) {
                        SoundManager.instance.soundEnabled = false;
                    } else if (this.game.menu.optionSelected[0] == 1) {
                        SoundManager.instance.soundEnabled = true;
                    }
                    this.game.menu.speedIndex = this.game.menu.optionSelected[1];
                    this.gameSpeed = (Constants.gameSpeedLevels[this.game.menu.optionSelected[1]] << 12) / 100;
                    if (this.game.menu.optionSelected[2] == 0) {
                        this.game.menu.metricUnits = false;
                    } else {
                        this.game.menu.metricUnits = true;
                    }
                    if (this.game.menu.optionSelected[3] == 0) {
                        this.game.menu.hintsEnabled = false;
                    } else {
                        this.game.menu.hintsEnabled = true;
                    }
                    this.game.menu.saveRecord(0);
                    this.setScreen(1048576);
                }
            } else if (this.screenState == 4194304 && key == -9997) {
                // Leaving a text screen drops its wrapped pages.
                this.game.menu.pages = null;
                this.setScreen(1048576);
            } else if (this.screenState == 5242880) {
                // Confirming leaves the match for the main menu, counting a forfeit in mode 102.
                if (key == -9996 || key == FIRE) {
                    if (this.game.menu.mode == 102) {
                        ++this.game.menu.matchesForfeited;
                        this.game.menu.saveRecord(1);
                    }
                    this.game.menu.setState(0);
                    this.game.setNextScreen(this.game.menu);
                } else if (key == -9997) {
                    this.game.menu.pages = null;
                    this.setScreen(1048576);
                }
            }
        } else if (this.pendingKey == key) {
            // --- gameplay shot keys ---
            int launched = 0;

            // Serve release: key 1, key 3 and key 2/FIRE pick three aim X values, mirrored by
            // facingLeft. Only the windup starts here; aimShot runs later from updatePlayers when
            // the tossed ball comes down.
            if (this.screenState == 15 && (key >= KEY_NUM1 && key <= KEY_NUM3 || key == FIRE) && this.action[0] == 1) {
                // serve direction based on key
                if (key == KEY_NUM1) {
                    this.aimX = this.facingLeft ? 2457 : -8724;
                } else if (key != KEY_NUM2 && key != FIRE) {
                    this.aimX = this.facingLeft ? 8724 : -2457;
                } else {
                    this.aimX = this.facingLeft ? 7577 : -7577;
                }
                this.setAction(0, 2);
                launched = 1;
            } else if ((!this.serveInPlay || this.servingSide != 0) && this.screenState == 255 && (key >= KEY_NUM1 && key <= KEY_NUM9 || key == FIRE)
                    && (this.safeShot && (this.action[0] == 0 || this.action[0] == 5) || !this.safeShot && this.action[0] != 0)) {
                // The keypad is a target grid on the opponent's half: row 1-3 deep (-40550), row
                // 4-6 short (-21299), row 7-9 lobs (-44646, height 38502), with key 2 and FIRE
                // deep centre. If the opponent did not hit last, the previous aim is kept.
                if (this.lastHitter == 1) {
                    if (key == KEY_NUM1) {
                        this.aimX = -13107;
                        this.aimY = -40550;
                        this.aimHeight = 7987;
                    } else if (key != KEY_NUM2 && key != FIRE) {
                        if (key == KEY_NUM3) {
                            this.aimX = 13107;
                            this.aimY = -40550;
                            this.aimHeight = 7987;
                        } else if (key == KEY_NUM4) {
                            this.aimX = -13107;
                            this.aimY = -21299;
                            this.aimHeight = 7987;
                        } else if (key == KEY_NUM5) {
                            this.aimX = 0;
                            this.aimY = -21299;
                            this.aimHeight = 7987;
                        } else if (key == KEY_NUM6) {
                            this.aimX = 13107;
                            this.aimY = -21299;
                            this.aimHeight = 7987;
                        } else if (key == KEY_NUM7) {
                            this.aimX = -13107;
                            this.aimY = -44646;
                            this.aimHeight = 38502;
                        } else if (key == KEY_NUM8) {
                            this.aimX = 0;
                            this.aimY = -44646;
                            this.aimHeight = 38502;
                        } else {
                            this.aimX = 13107;
                            this.aimY = -44646;
                            this.aimHeight = 38502;
                        }
                    } else {
                        this.aimX = 0;
                        this.aimY = -40550;
                        this.aimHeight = 7987;
                    }
                }

                this.aimShot(0);
                launched = 1;
            }

            // A release in the perfect window blinks the meter six times and marks the shot as
            // perfect (aimHeight 3850) unless it is a lob, which keeps 38502.
            if (launched != 0 && fixedRound(this.powerLevel) >= 48 && fixedRound(this.powerLevel) <= 59) {
                this.blinkTimer = 400;
                this.flashCount = 6;
                if (this.aimHeight != 38502) {
                    this.aimHeight = 3850;
                }
            }
        }
    }

    /**
     * Restarts the animation of the new action. The windup (2) pins the ball at height 4915 with
     * no vertical speed, and the toss (3) throws it up faster for the opponent than for the
     * player.
     */
    public void setAction(int side, int newAction) {
        this.animationFrame[side] = 0;
        this.action[side] = newAction;
        this.actionTimer[side] = animationTable[newAction][1];

        if (newAction == 2) {
            this.ballZ = 4915;
            this.velZ = 0;
        } else if (newAction == 3) {
            this.velZ = side == 1 ? 34816 : 26624;
        }
    }

    /**
     * Any value other than 1 yields 1.
     */
    public int opponentOf(int side) {
        if (side == 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Used when leaving the pause menu: the menu art is dropped and garbage collected before the
     * court assets are loaded again, so both sets are never held at once.
     */
    public void resetCourt() {
        // rebuild sprites for current surface after menu navigation
        this.game.menu.background = null;
        this.game.menu.selector = null;
        this.game.menu.frame = null;
        this.game.menu.arrowSprite = null;

        System.gc();
        this.createPlayers();

        this.loadCourtImages();

        this.netImage = GameMidlet.loadImage("p");

        this.meterIcon = GameMidlet.loadImage("h");

        this.ballSprite = GameMidlet.loadImage("v");
    }

    /**
     * Chooses a power, a swing animation and, if the ball is within reach, a launch velocity
     * toward aimX/aimY with an apex near aimHeight plus random error. It then predicts the landing
     * point, sends the receiver after it and handles serve counting, the speed popup and
     * perfect-shot effects.
     */
    public final void aimShot(int side) {
        int power = 0;
        // Lofted swing frames are used for the AI and for safe player shots.
        int lofted = side != 1 && !this.safeShot ? 0 : 1;

        int dx = Math.abs(this.ballX - this.playerX[side]);
        int dy = this.ballY - this.playerY[side];
        // Reach limits: X within reachX for a clean hit, up to maxReachX with a stretch, and Y
        // within reachY, which is shorter when the ball is behind the hitter; the AI's X limits
        // are tighter.
        int reachX = 7782;
        int maxReachX = 10035;
        int reachY = 15360;

        if (side == 1) {
            reachX = 5570;
            maxReachX = 6389;
            if (dy < 0) {
                reachY = 7782;
            }

            // Weighted roll: weights are summed until the roll falls below the running total, e.g.
            // weights {30, 20, 50} and roll 42 pick the second choice, maximum power 409600.
            // Choice 0 rolls in the upper part of the power range and choice 2 in the lower part.
            // If the weights sum below 100 and the roll exceeds them, power stays 0.
            int roll = GameMidlet.randomInt(0, 99);
            int threshold = 0;

            for (int choice = 0; choice < 3; ++choice) {
                if (this.firstServe && this.screenState == 15) {
                    threshold += Constants.firstServePowerWeights[choice];
                } else {
                    threshold += Constants.powerWeights[this.level][choice];
                }

                if (roll < threshold) {
                    if (choice == 0) {
                        power = GameMidlet.randomInt(this.minPower[1] + fixedMul(this.maxPower[1] - this.minPower[1], 2416), this.maxPower[1]);
                        break;
                    }

                    if (choice == 1) {
                        power = 409600;
                        break;
                    }

                    int upper = this.minPower[1] + fixedMul(this.maxPower[1] - this.minPower[1], 1966);
                    power = GameMidlet.randomInt(this.minPower[1], upper);
                    break;
                }
            }
        } else {
            if (dy > 0) {
                reachY = 7782;
            }

            if (this.safeShot) {
                power = 385024;
                this.meterDelay = Integer.MAX_VALUE;
            } else {
                // Power interpolates the meter between minPower and maxPower, e.g. range
                // 204800..409600 with the meter at half (204800) gives 204800 + 0.5 × 204800 =
                // 307200; the perfect window forces the maximum.
                power = this.minPower[side] + fixedMul(fixedDiv(this.powerLevel, 409600), this.maxPower[side] - this.minPower[side]);

                if (fixedRound(this.powerLevel) >= 48 && fixedRound(this.powerLevel) <= 59) {
                    power = 409600;
                }
            }
        }
        int absDy = Math.abs(dy);
        // A ball above 16384 cannot be reached at all. Between 14336 and 16384 an overhead swing
        // is used, otherwise a swing on the ball's side; the swing animation is set even when the
        // reach check then returns without hitting.
        if (this.ballZ > 16384) {
            this.setAction(side, 4);
            return;
        }
        if (this.ballZ > 14336) {
            this.setAction(side, lofted != 0 ? 15 : 13);
            if (dx > reachX || absDy > reachY) {
                return;
            }
        } else {
            if (this.ballX > this.playerX[side]) {
                this.setAction(side, lofted != 0 ? 9 : 7);
            } else {
                this.setAction(side, lofted != 0 ? 12 : 10);
            }

            if (absDy > reachY || dx > maxReachX) {
                return;
            }

            // Beyond the clean reach but within maxReachX the player stretches (action 6) and
            // still hits.
            if (dx > reachX) {
                this.setAction(side, 6);
            }
        }

        // Full power 409600 becomes 4096, a multiplier of 1.0 on the launch velocity.
        int speed = power / 100;

        if (!this.aiMisses) {
            // aim error shrinks with accuracy
            int spread = fixedMul(4096 - this.accuracy[side], 20480);
            int errorX = GameMidlet.randomInt(0, spread);
            int errorY = GameMidlet.randomInt(0, spread);
            int offsetErrorX = errorX * (GameMidlet.randomInt(0, 1) == 0 ? -1 : 1);
            int signY = GameMidlet.randomInt(0, 1) == 0 ? -1 : 1;
            int distY = this.aimY + errorY * signY - this.ballY;
            int dropZ = -this.ballZ;
            int distX = this.aimX + offsetErrorX - this.ballX;
            int distSq = fixedMul(distX, distX) + fixedMul(distY, distY);
            int netY = -this.ballY;
            int riseZ = this.aimHeight - this.ballZ;
            // If the apex would be at or below the ball, the ball's own height is used as the
            // apex.
            int descending = riseZ <= 0 ? 1 : 0;

            if (descending != 0) {
                this.aimHeight = this.ballZ;
                riseZ = 0;
            }

            // pick the steeper of the slope to the net and the slope from the net to the target
            int netX = fixedDiv(fixedMul(distX, netY), distY);
            int riseSq = fixedMul(riseZ, riseZ);
            int netDistSq = fixedMul(netY, netY) + fixedMul(netX, netX);
            int netSlope = fixedDiv(riseSq, netDistSq);
            int restY = -this.aimY;
            int restX = netX - distX;
            int peakSq = fixedMul(this.aimHeight, this.aimHeight);
            int restDistSq = fixedMul(restY, restY) + fixedMul(restX, restX);
            int restSlope = fixedDiv(peakSq, restDistSq);
            int dirX;
            int dirZ;
            int dirY;
            int slope;
            int lengthSq;
            int ratio;
            // Rising shots use the steeper of the two slopes and descending shots the shallower,
            // so the chosen direction vector aims either at the net crossing or at the far
            // segment.
            if (descending == 0 && netSlope > restSlope || descending != 0 && netSlope < restSlope) {
                dirX = netX;
                dirZ = riseZ;
                dirY = netY;
                slope = fixedSqrt(netSlope);
                lengthSq = netDistSq + riseSq;
                ratio = fixedDiv(netDistSq, lengthSq);
            } else {
                dirX = -restX;
                dirZ = this.aimHeight;
                dirY = -restY;
                slope = fixedSqrt(restSlope);
                lengthSq = restDistSq + peakSq;
                ratio = fixedDiv(restDistSq, lengthSq);
            }

            // scale turns the chosen direction vector into a launch velocity using the -20070
            // acceleration term, the squared distance to the target, the height drop and the
            // chosen slope; speed then scales it by power.
            int scale = fixedSqrt(fixedDiv(fixedDiv(fixedMul(-20070, distSq), fixedMul(dropZ - fixedMul(slope, fixedSqrt(distSq)), ratio)), lengthSq));

            if (!this.aiMisses) {
                this.velX = fixedMul(fixedMul(dirX, scale), speed);
                this.velZ = fixedMul(fixedMul(dirZ, scale), speed);
                this.velY = fixedMul(fixedMul(dirY, scale), speed);
            }
            // The first shot from serve setup starts the rally and counts a first or second serve;
            // any later shot ends the serve phase.
            if (this.screenState == 15) {
                this.setScreen(255);
                if (this.firstServe) {
                    ++this.firstServes[this.servingSide];
                } else {
                    ++this.secondServes[this.servingSide];
                }
            } else {
                this.serveInPlay = false;
            }

            this.lastHitter = side;
            this.inBox = false;
            // Flight time to height 266 (the ground threshold used by stepBall) gives the
            // predicted landing point.
            int flightTime = quadraticRoot(-20070, this.velZ, this.ballZ - 266);
            this.targetX = this.ballX + fixedMul(this.velX, flightTime);
            this.targetY = this.ballY + fixedMul(this.velY, flightTime);
            int receiver = this.opponentOf(side);
            this.planTarget(receiver);
            this.setAction(receiver, 5);

            // Squared distance under 16384 means the receiver's current spot is within 2.0 of the
            // landing point.
            if (distSq2(this.playerX[receiver], this.playerY[receiver], this.targetX, this.targetY) < 16384) {
                this.receiverInReach = true;
            } else {
                this.receiverInReach = false;
            }

            boolean perfect = side == 0 && fixedRound(this.powerLevel) >= 48 && fixedRound(this.powerLevel) <= 59;

            // Speed text applies to serves only: |v| × 14745/4096 plus a bonus that is larger for
            // athletes 0..3 and for perfect serves. E.g. |v| = 40960 and bonus 105 give 36 + 105 =
            // 141 km/h, or (147450 + 430080) × 0.625 rounded to 88 mph.
            if (this.serveInPlay) {
                boolean strong = (side == 0 ? this.playerAthlete : this.opponentAthlete) > 3;
                int bonus;
                if (perfect) {
                    bonus = strong ? 100 : 140;
                } else {
                    bonus = strong ? 80 : 105;
                }

                if (perfect) {
                    bonus += GameMidlet.randomInt(-10, 10);
                }

                int shotSpeed = fixedMul(fixedSqrt(fixedMul(this.velX, this.velX) + fixedMul(this.velZ, this.velZ) + fixedMul(this.velY, this.velY)), 14745);

                if (this.game.menu.metricUnits) {
                    this.speedText = Integer.toString(fixedRound(shotSpeed) + bonus) + " km/h";
                } else {
                    this.speedText = Integer.toString(fixedRound(fixedMul(shotSpeed + (bonus << 12), 2560))) + " mph";
                }
            }

            // A perfect shot starts the trail, marks the fast ball and costs 409 stamina, never
            // dropping below 819; with infiniteStamina the player pays nothing.
            if (perfect) {
                this.trailActive = true;
                this.trailTimer = 240;
                this.aimHeight = 3850;
                if (side != 0 || !this.infiniteStamina) {
                    this.stamina[side] -= 409;
                    if (this.stamina[side] < 819) {
                        this.stamina[side] = 819;
                    }
                }
            }
        }
    }

    /**
     * Squared distance in fixed point; each product goes through a long, and only the sum is kept
     * in an int.
     */
    public static final int distSq2(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return fixedMul(dx, dx) + fixedMul(dy, dy);
    }

    public static final int distSq3(int x1, int y1, int z1, int x2, int y2, int z2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        return fixedMul(dx, dx) + fixedMul(dy, dy) + fixedMul(dz, dz);
    }

    /**
     * Moves the ball one step along its parabola (-20070 is the dt² coefficient, and -40140 per
     * second is the matching velocity change). It finds the earliest wall (3), net (1) or ground
     * (2) event in the step, rewinds the ball to it, applies the bounce and rally rules, and
     * recurses for the rest of the step. The ball stays frozen while the server is in the windup
     * (action 2).
     */
    public void stepBall(int dt, int lastHit) {
        if (this.action[this.servingSide] != 2) {
            int stepX = fixedMul(this.velX, dt);
            int stepY = fixedMul(this.velY, dt);
            int startX = this.ballX;
            int startZ = this.ballZ;
            int startY = this.ballY;
            this.ballX += stepX;
            this.ballZ += fixedMul(this.velZ, dt) + fixedMul(-20070, fixedMul(dt, dt));
            this.ballY += stepY;

            // 0 = free flight, 1 = net, 2 = ground, 3 = court boundary wall
            int hit = 0;
            int hitFraction = 4096;

            // Wall crossing time is a fraction of the step, 4096 meaning the whole step, e.g. a
            // start at X -36000 moving -2000 crosses -37007 at 1007/2000 of the step, 2062.
            if (this.ballX < -37007) {
                int fraction = fixedDiv(-37007 - startX, stepX);
                if (fraction < hitFraction) {
                    hit = 3;
                    hitFraction = fraction;
                }
            } else if (this.ballX > 37007) {
                int fraction = fixedDiv(37007 - startX, stepX);
                if (fraction < hitFraction) {
                    hit = 3;
                    hitFraction = fraction;
                }
            }

            if (this.ballY < -94474) {
                int fraction = fixedDiv(-94474 - startY, stepY);
                if (fraction < hitFraction) {
                    hit = 3;
                    hitFraction = fraction;
                }
            }

            if (this.ballY > 94474) {
                int fraction = fixedDiv(94474 - startY, stepY);
                if (fraction < hitFraction) {
                    hit = 3;
                    hitFraction = fraction;
                }
            }

            // Net band: |X| up to 22466 and Y crossing from beyond ±266; a net hit only counts if
            // the height at the crossing time is below 3743.
            if (this.ballX >= -22466 && this.ballX <= 22466 && stepY != 0) {
                int netFraction = 4096;
                if (startY < -266 && this.ballY >= -266) {
                    netFraction = fixedDiv(-266 - startY, stepY);
                } else if (startY > 266 && this.ballY <= 266) {
                    netFraction = fixedDiv(266 - startY, stepY);
                }

                if (netFraction < hitFraction) {
                    int netTime = fixedMul(netFraction, dt);
                    if (startZ + fixedMul(this.velZ, netTime) + fixedMul(-20070, fixedMul(netTime, netTime)) < 3743) {
                        hitFraction = netFraction;
                        hit = 1;
                    }
                }
            }

            int hitTime = fixedMul(hitFraction, dt);

            // Ground time comes from the quadratic rather than a fraction and wins ties with the
            // other events.
            if (this.ballZ <= 266) {
                int bounceTime = quadraticRoot(-20070, this.velZ, startZ - 266);
                if (bounceTime <= hitTime) {
                    hitTime = bounceTime;
                    hit = 2;
                }
            }

            if (hit != 0) {
                this.ballX = startX + fixedMul(this.velX, hitTime);
                this.ballZ = startZ + fixedMul(this.velZ, hitTime) + fixedMul(-20070, fixedMul(hitTime, hitTime));
                this.ballY = startY + fixedMul(this.velY, hitTime);
                // Velocity is advanced only up to the event time; the recursive call covers the
                // rest.
                this.velZ += fixedMul(-40140, hitTime);

                if (hit == 2) {
                    // ground bounce: damp velocity by surface factor, reverse Z
                    this.velX = fixedMul(this.bounceFactor, this.velX);
                    this.velZ = -fixedMul(this.bounceFactor, this.velZ);
                    this.velY = fixedMul(this.bounceFactor, this.velY);

                    // Rally rules at a bounce: a second bounce after landing in scores for the
                    // hitter; a first serve bounce outside the service box is a fault; inside the
                    // singles rectangle |X| ≤ 16855, |Y| ≤ 48680 the ball is good only on the far
                    // half; outside it is out.
                    if (this.screenState == 255) {
                        // fault/in/out check after bounce
                        if (this.inBox) {
                            this.setScreen(986895);
                        } else if (this.serveInPlay && (this.servingSide == 0 && (this.ballY < -26214 || this.ballY > 0
                                || this.facingLeft && (this.ballX > 16855 || this.ballX < 0) || !this.facingLeft && (this.ballX < -16855 || this.ballX > 0))
                                || this.servingSide == 1 && (this.ballY > 26214 || this.ballY < 0 || this.facingLeft && (this.ballX > 16855 || this.ballX < 0)
                                || !this.facingLeft && (this.ballX < -16855 || this.ballX > 0)))) {
                            this.setScreen(990991);
                        } else if (this.ballX >= -16855 && this.ballX <= 16855 && this.ballY >= -48680 && this.ballY <= 48680) {
                            if (this.lastHitter == 0 && this.ballY > 0 || this.lastHitter == 1 && this.ballY < 0) {
                                this.setScreen(999183);
                            } else {
                                // ball landed in the opponent's court
                                this.inBox = true;
                            }
                        } else {
                            this.setScreen(995087);
                        }
                    }
                } else if (hit == 1) {
                    // The net keeps 614/4096 (about 15%) of the speed and sends the ball back; in
                    // a rally it is a fault on a serve, otherwise a lost point for the hitter.
                    this.velX = fixedMul(614, this.velX);
                    this.velZ = fixedMul(614, this.velZ);
                    this.velY = -fixedMul(614, this.velY);

                    if (this.screenState == 255) {
                        SoundManager.instance.playSound(this.musicIdB, 1);
                        // net hit
                        if (this.serveInPlay) {
                            this.setScreen(990991);
                        } else {
                            this.setScreen(999183);
                        }
                    }
                } else {
                    // The ball stops at a wall. After a good bounce the hitter wins, counting an
                    // ace if the serve was never touched; otherwise it is out.
                    this.velX = 0;
                    this.velZ = 0;
                    this.velY = 0;

                    if (this.screenState == 255) {
                        if (this.inBox) {
                            // an untouched serve counts as an ace
                            if (this.serveInPlay) {
                                ++this.aceCount[this.servingSide];
                                this.scoreLog.addElement("ACE");
                            }

                            this.setScreen(986895);
                        } else {
                            this.setScreen(995087);
                        }
                    }
                }

                // lastHit keeps the same event type from being found again at the start of the
                // rest of the step; a different event can still occur.
                if (lastHit != hit) {
                    this.stepBall(dt - hitTime, hit);
                }
            } else {
                this.velZ += fixedMul(-40140, dt);
            }

            // Before the serve the ball only drops and bounces; any bounce that carries it above
            // 4915 puts it back there falling at -12288 and restarts the server's pose.
            if (this.screenState == 15 && this.action[this.servingSide] == 1 && this.ballZ > 4915) {
                this.setAction(this.servingSide, 1);
                this.ballZ = 4915;
                this.velZ = -12288;
            }
        }
    }

    /**
     * Larger root of a·t² + b·t + c = 0, used as the time until the ball reaches a given height.
     * E.g. a = -20070, b = 0, c = 4096 gives a root of about 18133, and fixedDiv(-18133, -40140) =
     * 1850, about 0.45 s.
     */
    public int quadraticRoot(int a, int b, int c) {
        int root = fixedSqrt(fixedMul(b, b) - 4 * fixedMul(a, c));
        int denominator = a * 2;
        return Math.max(fixedDiv(-b + root, denominator), fixedDiv(-b - root, denominator));
    }

    /**
     * For each side: set stamina tiers, regain stamina at rest, run toward the move target, strike
     * a descending toss, set the player's swing pose while metering, and advance the animation,
     * whose last frame triggers the next action.
     */
    public void updatePlayers(int dt, int elapsed) {
        if ((this.screenState & 15) == 15) {
            for (int side = 0; side < 2; ++side) {

                // Tiers: above 3004 full power and accuracy; above 1912 full power and 4055/4096
                // accuracy; otherwise 60% power (2457) and 10% accuracy (409), shown as green,
                // yellow and red bars.
                for (int k = 0; k < 2; ++k) {
                    if (this.stamina[k] > 3004) {
                        this.staminaLevel[k] = 3004;

                        this.maxPower[k] = topPower[k];
                        this.accuracy[k] = baseAccuracy[k];
                    } else if (this.stamina[k] > 1912) {
                        this.staminaLevel[k] = 1912;

                        this.maxPower[k] = fixedMul(topPower[k], 4096);
                        this.accuracy[k] = fixedMul(baseAccuracy[k], 4055);
                    } else {
                        this.staminaLevel[k] = 819;

                        this.maxPower[k] = fixedMul(topPower[k], 2457);
                        this.accuracy[k] = fixedMul(baseAccuracy[k], 409);
                    }
                }

                // Stamina only comes back while idle or in the serve pose, capped at 4096.
                if (this.action[side] == 0 || this.action[side] == 1) {
                    this.stamina[side] += fixedMul(this.staminaGain[side], dt);
                    if (this.stamina[side] > 4096) {
                        this.stamina[side] = 4096;
                    }
                }

                if (this.action[side] != 6 && this.action[side] != 5) {
                    if (this.action[side] != 0 && this.action[side] != 14 && this.action[side] != 8 && this.action[side] != 11) {
                        // A tossed serve is struck once it falls below 16384; the AI picks one of
                        // three serve directions at random and always aims short.
                        if (this.action[side] == 3 && this.velZ < 0 && this.ballZ < 16384) {
                            if (side == 1) {
                                int choice = GameMidlet.randomInt(1, 3);
                                if (choice == 1) {
                                    this.aimX = this.facingLeft ? 2457 : -8724;
                                } else if (choice == 2) {
                                    this.aimX = this.facingLeft ? 7577 : -7577;
                                } else {
                                    this.aimX = this.facingLeft ? 8724 : -2457;
                                }

                                this.aimY = 21299;
                                this.aimHeight = 7987;
                                this.aimShot(1);
                            } else {
                                this.aimShot(0);
                            }

                            this.setAction(side, 4);
                        }
                    } else if (this.meterRunning && side == 0) {
                        if (this.ballZ > 14336) {
                            this.setAction(0, 14);
                        } else if (this.ballX >= this.playerX[0]) {
                            this.setAction(0, 8);
                        } else {
                            this.setAction(0, 11);
                        }
                    }
                } else {
                    // Movement speed is moveRate × stamina × dt, so at the stamina floor of 819 a
                    // player moves at 20% speed; running costs stamina unless infiniteStamina is
                    // on for the player.
                    int step = fixedMul(fixedMul(this.moveRate[side], this.stamina[side]), dt);
                    this.playerX[side] += fixedMul(step, this.moveDx[side]);
                    this.playerY[side] += fixedMul(step, this.moveDy[side]);

                    if (side != 0 || !this.infiniteStamina) {
                        this.stamina[side] -= fixedMul(this.staminaLoss[side], step);
                        if (this.stamina[side] < 819) {
                            this.stamina[side] = 819;
                        }
                    }

                    // Running stops once the player is within a squared distance of 163 (about
                    // 0.2) of the target.
                    if (this.action[side] == 5 && distSq2(this.playerX[side], this.playerY[side], this.moveTargetX[side], this.moveTargetY[side]) < 163) {
                        this.setAction(side, 0);
                    }
                }

                this.actionTimer[side] -= elapsed;
                if (this.actionTimer[side] < 0) {
                    // At the end of a cycle the serve pose (1) holds its last frame and the others
                    // wrap; the windup then becomes the toss, and the recovery pose (4) and the
                    // swings return to running toward a new target.
                    if (++this.animationFrame[side] >= animationTable[this.action[side]][0]) {
                        if (this.action[side] != 1) {
                            this.animationFrame[side] = 0;
                        } else {
                            --this.animationFrame[side];
                        }

                        if (this.action[side] == 2) {
                            this.setAction(side, 3);
                        } else if (this.action[side] == 4) {
                            this.setAction(side, 5);
                            this.planTarget(side);
                        } else if (this.action[side] == 7 || this.action[side] == 10 || this.action[side] == 13 || this.action[side] == 9 || this.action[side] == 12 || this.action[side] == 15 || this.action[side] == 6) {
                            this.setAction(side, 5);
                            this.planTarget(side);
                        }
                    }
                    this.actionTimer[side] = animationTable[this.action[side]][1];
                }
            }
        }
    }

    /**
     * Scoreboard cell with a fill, a lighter top line and four corner pixels in the board colour;
     * left-aligned text uses smallFont and centred text normalFont, and clearBox or a null value
     * leaves it empty.
     */
    public void drawScoreBox(Graphics graphics, int fillColor, int topStripColor, String value, boolean left, int startX, int startY, int w, int h, boolean clearBox) {
        // fill box background
        graphics.setColor(fillColor);
        graphics.fillRect(startX, startY, w, h);

        graphics.setColor(topStripColor);
        graphics.drawLine(startX, startY, startX + w - 1, startY);

        // punch 4 corner pixels to make the box rounded
        graphics.setColor(0x264C6F);
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(startX, startY, startX, startY);
            graphics.drawLine(startX + w - 1, startY, startX + w - 1, startY);
            graphics.drawLine(startX, startY + h - 1, startX, startY + h - 1);
            graphics.drawLine(startX + w - 1, startY + h - 1, startX + w - 1, startY + h - 1);
        }

        if (!clearBox && value != null) {
            if (left) {
                this.game.smallFont.drawString(graphics, value, startX + 3, startY + (h >> 1) - 1, Graphics.VCENTER | Graphics.LEFT);
            } else {
                this.game.normalFont.drawString(graphics, value, startX + (w >> 1), startY + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
            }
        }

    }

    /**
     * Draws the shadow at height 0 first, then the ball at its real height, then any trail
     * samples, all through projectToScreen.
     */
    public final void drawBall(Graphics graphics, boolean useImage) {
        this.projectToScreen(this.ballX, 0, this.ballY);
        graphics.setColor(0, 0, 0);
        if (useImage) {
            graphics.fillRect(this.screenX - 2, this.screenY - 2, 4, 4);
        } else {
            graphics.fillArc(this.screenX - 1, this.screenY - 1, 3, 3, 0, 360);
        }

        this.projectToScreen(this.ballX, this.ballZ, this.ballY);
        if (useImage) {
            graphics.drawImage(this.ballSprite, this.screenX - 2, this.screenY - 2, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(this.ballColor);
            graphics.fillArc(this.screenX - 1, this.screenY - 1, 3, 3, 0, 360);
        }

        for (int i = 0; i < this.trailCount; ++i) {
            this.projectToScreen(this.trail[0][i], this.trail[1][i], this.trail[2][i]);
            if (useImage) {
                graphics.drawImage(this.ballSprite, this.screenX - 2, this.screenY - 2, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(this.ballColor);
                graphics.fillArc(this.screenX - 1, this.screenY - 1, 3, 3, 0, 360);
            }
        }

    }

    /**
     * Perspective divide by 1.0 plus the distance to depth 34406 over serveScale, then a linear
     * map: px from -27222 to 27779 spans screen X 0..176, and py = -72974 maps to screen Y 300,
     * with Y decreasing as py grows.
     */
    public final void projectToScreen(int x, int height, int depth) {
        // perspective divide by distance from the camera
        int perspective = fixedDiv(34406 - depth, serveScale) + 4096;
        int px = fixedDiv(x - fixedMul(depth, centerX) + offsetX, perspective);
        int py = fixedDiv(height - fixedMul(depth, centerY) + offsetY, perspective);
        this.screenX = fixedRound(fixedDiv(px - -27222, 55001) * 176);
        this.screenY = 150 - (fixedRound(fixedDiv(py - -72974, 56565) * 150) - 150);
    }

    /**
     * The long shift keeps a × 4096 from overflowing; a zero b throws ArithmeticException, and the
     * result is truncated to int.
     */
    public static final int fixedDiv(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /**
     * The product is formed in long before the shift, so two fixed values up to about 2^31 do not
     * overflow before scaling back.
     */
    public static final int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /**
     * Rounds half away from zero by testing the 0.5 bit, e.g. 6144 (1.5) gives 2 and -6144 gives
     * -2; zero goes through the negative branch and returns 0.
     */
    public static final int fixedRound(int value) {
        int half = 2048;
        if (value > 0) {
            if ((value & half) == half) {
                return (value >> 12) + 1;
            }
            return value >> 12;
        }
        int magnitude = -value;
        if ((magnitude & half) == half) {
            return -((magnitude >> 12) + 1);
        }
        return -(magnitude >> 12);
    }

    /**
     * At most 15 Newton steps, stopping early when the guess repeats; the + binds tighter than >>,
     * so each step averages guess and value/guess. E.g. 16384 (4.0) starts at 8192, which is
     * already 2.0, and stops on the next step. An input of 0 returns 0.
     */
    public static final int fixedSqrt(int value) {
        // Newton iteration
        int guess = value >> 1;
        int previous = 0;
        for (int i = 0; i < 15; ++i) {
            if (guess == 0) {
                guess = 1;
            }
            guess = guess + fixedDiv(value, guess) >> 1;
            if (previous == guess) {
                break;
            }
            previous = guess;
        }
        return guess;
    }

    /**
     * Sets where a side should run: the receiver goes toward the predicted interception point
     * beside the ball, and the hitter or server returns to a random spot near the net or baseline.
     * It then stores a unit direction, a facing direction and a stop point clamped to the side's
     * own half.
     */
    public void planTarget(int side) {
        int destX;
        int destY;

        // The receiver branch runs for the side that did not hit last, except for the server while
        // its serve is still in play.
        if (this.lastHitter != side && (this.servingSide != side || !this.serveInPlay)) {
            Rect nearZone = new Rect(leftBound, outerLeft, leftSpan, outerLeftMirror);
            Rect reachZone;
            if (side == 1) {
                reachZone = new Rect(rightBound, outerRight, courtWidthSpan, outerRightMirror);
            } else {
                reachZone = new Rect(-16855 - oppBaseSpeed, 0, (16855 + oppBaseSpeed) * 2, 48680 + oppBaseSpeed);
            }
            // aiPlan marks the incoming ball: outside the reach zone (1) no return is tried, and
            // for the AI, inside the reach zone but outside the near zone (2) the return is left
            // to chance.
            if (reachZone.contains(this.targetX, this.targetY)) {
                if (side == 1) {
                    aiPlan = !nearZone.contains(targetX, targetY) ? 2 : 0;
                }
            } else {
                aiPlan = 1;
            }

            int interceptX;
            // A baseline player aims for where the ball passes height -3276 on its current arc,
            // and the AI moves in to the net when that point is in front of Y -26214; a net player
            // intercepts where the ball reaches its current Y.
            if (!this.atNet[side] && !this.serveInPlay) {
                int flightTime = quadraticRoot(-20070, this.velZ, this.ballZ + 3276);
                interceptX = this.ballX + fixedMul(this.velX, flightTime);
                destY = this.ballY + fixedMul(this.velY, flightTime);
                if (side == 1 && destY > -26214 && this.lastHitter == 0) {
                    this.atNet[1] = true;
                }
            } else {
                interceptX = this.ballX + fixedDiv(fixedMul(this.velX, this.playerY[side] - this.ballY), this.velY);
                destY = this.playerY[side];
                if (destY <= -26214 && this.lastHitter == 0) {
                    this.atNet[1] = false;
                }
            }

            // The stop point is 3686 to the side of the interception point, on the player's side
            // of the ball, so the ball passes beside the player rather than into it.
            if (this.ballX > this.playerX[side]) {
                destX = interceptX - 3686;
            } else {
                destX = interceptX + 3686;
            }
        } else {
            // Recovery spot: X within ±3686, and Y 15155 (at the net) or 56524 (baseline) ± 1228,
            // negated for the opponent's half.
            destX = GameMidlet.randomInt(-3686, 3686);
            int jitter = GameMidlet.randomInt(-1228, 1228);
            if (this.atNet[side]) {
                destY = jitter + 15155;
            } else {
                destY = jitter + 56524;
            }
            if (side == 1) {
                destY = -destY;
            }
        }

        this.moveDx[side] = destX - this.playerX[side];
        this.moveDy[side] = destY - this.playerY[side];
        int length = fixedSqrt(fixedMul(this.moveDx[side], this.moveDx[side]) + fixedMul(this.moveDy[side], this.moveDy[side]));

        // A zero-length move keeps the raw zero components instead of dividing by zero.
        if (length != 0) {
            this.moveDx[side] = fixedDiv(this.moveDx[side], length);
            this.moveDy[side] = fixedDiv(this.moveDy[side], length);
        }

        // The dominant axis sets facingDir: 2 moving toward -X, 3 toward +X, 1 toward -Y, 0 toward
        // +Y.
        if (Math.abs(this.moveDx[side]) >= Math.abs(this.moveDy[side])) {
            if (this.moveDx[side] < 0) {
                this.facingDir[side] = 2;
            } else {
                this.facingDir[side] = 3;
            }
        } else if (this.moveDy[side] < 0) {
            this.facingDir[side] = 1;
        } else {
            this.facingDir[side] = 0;
        }

        // keep each player on their own half
        if (side == 1 && destY > 0) {
            destY = -4096;
        } else if (side == 0 && destY < 0) {
            destY = 4096;
        }

        this.moveTargetX[side] = destX;
        this.moveTargetY[side] = destY;
    }

    /**
     * Counts down the AI serve, or decides whether the AI returns the player's ball once it is
     * close enough. If so it picks a depth and direction from level-dependent weights keyed by
     * where the player stands, then hits through aimShot.
     */
    public void updateAi(long elapsed) {

        if (this.action[1] == 1) {
            this.serveTimer = (int) ((long) this.serveTimer - elapsed);
            if (this.serveTimer < 0) {
                this.setAction(1, 2);
            }

        } else if (!this.aiLetsPass && !this.aiMisses && (this.action[1] == 0 || this.action[1] == 5) && this.lastHitter == 0 && this.screenState == 255 && this.aiPlan != 1
                && Math.abs(this.playerY[1] - this.ballY) < 7290 && Math.abs(this.ballX - this.playerX[1]) <= 6389 && this.ballZ < 16384) {
            // A return is tried only when the AI is idle or running, the player hit last, the
            // rally is live, aiPlan is not 1, and the ball is low and within 7290 in Y and 6389 in
            // X.
            int willHit = 1;
            // Chance shrinks toward the zone edge, e.g. rightBoundMirror 16855, leftBoundMirror
            // 14807 and |targetX| 15831 give (16855 - 15831)/(16855 - 14807) = 0.5, a 50% chance.
            if (this.aiPlan == 2) {
                Rect frontZone = new Rect(rightBound, outerLeft, courtWidthSpan, -outerLeft);
                int chance;
                if (new Rect(rightBound, outerRight, courtWidthSpan, outerRightMirror).contains(this.targetX, this.targetY) && !frontZone.contains(this.targetX, this.targetY)) {
                    chance = fixedRound(fixedDiv(Math.abs(outerRight - this.targetY), Math.abs(outerRight - outerLeft)) * 100);
                } else {
                    chance = fixedRound(fixedDiv(rightBoundMirror - Math.abs(this.targetX), rightBoundMirror - leftBoundMirror) * 100);
                }

                willHit = GameMidlet.randomInt(0, 99) < chance ? 1 : 0;
            }

            // Against a perfect shot the AI lets a serve go by 20% of the time, and in a rally may
            // flag aiMisses, which swings without changing the ball.
            if (this.screenState == 255 && this.aimHeight == 3850) {
                if (this.serveInPlay) {
                    willHit = GameMidlet.randomInt(0, 99) >= 20 ? 1 : 0;
                    this.aiLetsPass = willHit == 0;
                } else if (willHit != 0) {
                    this.aiMisses = GameMidlet.randomInt(0, 99) < Constants.perfectShotMissChances[this.level];
                }
            }

            if (willHit != 0) {
                // The player's position picks a grid cell: column 0, 1 or 2 by X at -5619 and
                // 5618, row 0 or 1 by Y at 24340; the cell selects the weight rows.
                int column = 2;
                if (this.playerX[0] <= -5619) {
                    column = 0;
                } else if (this.playerX[0] <= 5618) {
                    column = 1;
                }
                int row = 1;
                if (this.playerY[0] <= 24340) {
                    row = 0;
                }

                // choose shot depth
                int roll = GameMidlet.randomInt(0, 99);
                int total = 0;
                for (int choice = 0; choice < 3; ++choice) {
                    int sum = total + Constants.depthBaseWeights[row][choice];
                    if (this.level == 0) {
                        total = sum + Constants.easyDepthWeights[row][choice];
                    } else if (this.level == 1) {
                        total = sum + Constants.normalDepthWeights[row][choice];
                    } else {
                        total = sum + Constants.hardDepthWeights[row][choice];
                    }

                    if (roll < total) {
                        if (choice == 0) {
                            this.aimY = 40550;
                            this.aimHeight = 7987;
                        } else if (choice == 1) {
                            this.aimY = 44646;
                            this.aimHeight = 38502;
                        } else {
                            this.aimY = 21299;
                            this.aimHeight = 7987;
                        }
                        break;
                    }
                }

                // choose shot direction
                roll = GameMidlet.randomInt(0, 99);
                total = 0;
                for (int choice = 0; choice < 3; ++choice) {
                    int sum = total + Constants.directionBaseWeights[column][choice];
                    if (this.level == 0) {
                        total = sum + Constants.easyDirectionWeights[column][choice];
                    } else if (this.level == 1) {
                        total = sum + Constants.normalDirectionWeights[column][choice];
                    } else {
                        total = sum + Constants.hardDirectionWeights[column][choice];
                    }

                    if (roll < total) {
                        if (choice == 0) {
                            this.aimX = -13107;
                        } else if (choice == 1) {
                            this.aimX = 0;
                        } else {
                            this.aimX = 13107;
                        }
                        break;
                    }
                }

                this.aimShot(1);
            }
        }
    }

    /**
     * Draws a 13-pixel square: colours[0] on the top and left edges, colours[1] as the fill and
     * colours[2] on the bottom and right edges.
     */
    public static void drawScoreCell(Graphics graphics, int x, int y, int[] colors) {
        graphics.setColor(colors[0]);
        graphics.drawLine(x + 1, y, x + 13, y);
        graphics.drawLine(x, y + 1, x, y + 13 - 1);
        graphics.setColor(colors[1]);
        graphics.fillRect(x + 1, y + 1, 13, 13);
        graphics.setColor(colors[2]);
        graphics.drawLine(x + 1, y + 13, x + 13, y + 13);
        graphics.drawLine(x + 13 + 1, y + 1, x + 13 + 1, y + 13 - 1);
    }
}
