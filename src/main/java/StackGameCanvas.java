/*
 * Runs a MIDP column-matching game on one canvas. Six columns each keep a four-row target group,
 * and the player steers one to three falling tiles, or a special piece, onto them: a tile equal to
 * its column's target scores and shrinks that column, a miss grows it, and 17 rows or, outside
 * mode 2, an empty timer ends play. update, handleInput and paint each switch on the static
 * screenState, while animating, clearingRows and scrolling hold play and input off during
 * animations. Some paint helpers change game state too: drawDropping applies each landing and
 * calls checkLevelGoal, and drawOutcome returns to the menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StackGameCanvas extends GameCanvas
{
    public Display display;
    private final int baseX;
    private final int borderWidth;
    private final int marginLeft;
    private final int cellSize;
    private final int panelTop;
    private final int panelWidth;
    private final int panelHeight;
    private final int lineSpacing;
    public StackGameCanvas instance;
    /**
     * Shared screen id read by update, handleInput and paint: 1 splash, 2 main menu, 3 loading, 4
     * play, 5 result, 12 scores, 13 help, 15 quit confirmation, 16 pause menu, 17 stage selection,
     * 20 mode selection. Any other value draws nothing and handles nothing.
     */
    public static byte screenState;
    public static int currentKey;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallMonoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font mediumMonoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * One row per stage, indexed levelIndex + worldIndex * 5, so the 15 rows cover worlds 0 to 2
     * with five stages each. Columns 3, 4 and 5 are the percentage chances, taken cumulatively in
     * advanceColumn, of bonus kinds 1, 2 and 3 on a newly grown row. Column 7 is the timer's
     * starting seconds. For world 1 stage 4 the row is {30,35,35,5,10,5,...}, so the three kinds
     * together take 20 of every 100 rolls.
     */
    public static int levelTable[][] = {
        {50, 50, 0, 15, 15, 15, 1, 170}, {50, 40, 10, 15, 15, 15, 1, 170},
        {40, 40, 20, 15, 15, 15, 1, 170}, {40, 35, 25, 15, 15, 15, 1, 170}, {30, 35, 35, 15, 15, 15, 1, 170},
        {50, 40, 10, 10, 10, 10, 2, 170}, {40, 40, 20, 10, 10, 10, 2, 170}, {40, 35, 25, 10, 10, 10, 2, 170},
        {30, 35, 35, 10, 10, 10, 2, 170}, {30, 35, 35, 5, 10, 5, 2, 170}, {50, 40, 10, 5, 5, 5, 3, 170},
        {40, 40, 20, 5, 5, 5, 3, 170}, {40, 35, 25, 5, 5, 5, 3, 170}, {30, 35, 35, 5, 5, 5, 3, 170},
        {20, 40, 40, 5, 5, 5, 3, 170}
    };
    public int score;
    /**
     * Indexed [row][column]. Rows 0 to 3 of each column are the target group written by
     * fillColumn. Rows 4 up to columnHeights[col] - 1 are the stacked rows, and the newest one has
     * the highest index.
     */
    public Tile board[][];
    /**
     * Per-column value a landing tile must equal; isRowMatched compares it with the tile's type
     * minus 10. It is static, like columnHeights, so every instance shares it and the constructor
     * does not reset it.
     */
    public static int columnTargets[] = new int[6];
    public Random random;
    /**
     * Rows in use per column. A value of 4 means only the target group, and each miss adds one.
     * Reaching 17 ends the game in advanceColumn and isGameOver. Being static, it is reset only by
     * the mode and restart handlers and by the stage changes.
     */
    public static int columnHeights[] = {
        4, 4, 4, 4, 4, 4
    };
    /**
     * Bonus kind 1 to 3 sitting on a column's newest row, or 0 for none. dropColumn copies it to
     * bonusKind when that row is removed.
     */
    public int columnBonus[];
    /**
     * Stage 0 to 4 within the world. Together with worldIndex it selects the levelTable row and
     * gives the stage number shown on screen, levelIndex + 1 + 5 * worldIndex.
     */
    public static int levelIndex = 0;
    public static int worldIndex = 0;
    public Roulette piece;
    /**
     * Points needed per stage, indexed by levelIndex; every entry is 50.
     */
    public int levelTargets[];
    /**
     * Points earned toward levelTargets[levelIndex]. It is cleared at each stage change, except in
     * mode 2, where the surplus carries over.
     */
    public int levelProgress;
    public CountdownTimer timer;
    /**
     * Copy of rows 0 to 3 taken just before a stage change. drawRoundEnd draws it for the columns
     * its sweep has not reached yet.
     */
    public Tile savedBoard[][];
    /**
     * All 27 tile kinds, one shared Tile per type byte; board cells refer to these instances.
     * Types 0 to 9 are the random values. Type 20 is the plain stacked tile, 21 and 22 fill row 2,
     * 23 fills row 0, and 24 to 26 are the bonus rows.
     */
    public static Tile tileTypes[] = new Tile[27];
    /**
     * drawHelp scrolls through these lines six at a time, and handleHelpInput bounds the scroll at
     * creditLines.length - 6.
     */
    public String creditLines[];
    public String helpLines[];
    public String aboutLines[];
    public int musicOn;
    /**
     * Kept equal to musicOn whenever record 8 is read or written.
     */
    public int musicSetting;
    public int menuIndex;
    public int submenuIndex;
    public int unusedCounter;
    public int levelMenuIndex;
    public int tick;
    public int helpScroll;
    public int creditsScroll;
    /**
     * False on the main menu and true once play ticks. While it is set, the scores, help and quit
     * screens return to the pause menu (16) instead of the main menu (2), and the quit screen
     * draws over the board.
     */
    public boolean inPlay;
    /**
     * Chooses the sequence pupAnim shows during play: update maps values 0 to 5 directly to
     * pupAnim sequences 0 to 5. scorePieces sets 2 after a match and 3 after a miss, and
     * resetRound sets 4.
     */
    public int animState;
    public int selectedIndex;
    /**
     * Five leaderboard entries in descending score order, stored as records 1 to 5 in the form
     * name,score.
     */
    private int scores[];
    private String names[];
    private String recordStoreName;
    public RecordStoreHelper recordStore;
    private Image scoreLabel;
    public Image scoreDigitsImage;
    public Image targetDigitsImage;
    public FrameAnimator pupAnim;
    public FrameAnimator ballAnim;
    public FrameAnimator bgAnim;
    /**
     * Board columns hit by the last landing; slot k holds piece index + k. A value of -1 marks an
     * unused slot and ends the loops in drawDropping. update clears all three before each move.
     */
    public int activeColumns[];
    public Image menuBackgroundImage;
    public Image menuItemImage;
    public Image unusedImage;
    public Image menuSeedImage;
    public Image loopNumberImage;
    public Image arrowImage;
    public Image loopNewImage;
    public Image spareImage;
    public Image winImage;
    public Image lostImage;
    private TileSheet arrowSprite;
    private TileSheet loopNumberSprite;
    private TileSheet seedFrames;
    private TileSheet scoreDigits;
    private TileSheet targetDigits;
    private TileSheet menuFrames;
    private TileSheet itemFrames;
    /**
     * True while the stage-number banner plays. paint then calls drawLoopIntro, and update and
     * handleGameInput skip play until it clears.
     */
    public boolean animating;
    public boolean transitionPending;
    /**
     * Set only when the final stage is cleared outside mode 2. It picks the win banner and pup
     * sequences instead of the loss ones.
     */
    public boolean won;
    /**
     * Chosen in handleModeInput. Mode 0 starts at the first stage and mode 1 at the stage picked
     * on screen 17. Mode 2 has no time limit and no stage transition animation, keeps score across
     * stages, and is the only mode that saves a leaderboard score.
     */
    public int gameMode;
    /**
     * Furthest stage reached, stored in records 6 (level) and 7 (world). handleLevelSelectInput
     * lets the cursor move right within a world only up to it.
     */
    public int bestWorld;
    public int bestLevel;
    private boolean victoryPending;
    private Image softStarImage;
    /**
     * Bonus kind 1 to 3 taken from a cleared bonus row, or 0. The tick after a landing, update
     * passes it to piece.setType for the next piece and then clears it.
     */
    public int bonusKind;
    /**
     * One flag per piece slot, true if that tile matched its column. drawDropping uses it to
     * choose between dropColumn and advanceColumn, then clears it.
     */
    public boolean rowScored[];
    /**
     * Column heights just before a stage change reset them to 4, kept so that drawRoundEnd can
     * still draw the old stacks.
     */
    public int previousColumnHeights[];
    /**
     * True during the stage-change sweep drawn by drawRoundEnd. checkLevelGoal sets it, outside
     * mode 2 only.
     */
    public boolean scrolling;
    /**
     * Scratch digits written by splitDigits. Each call overwrites all four, so callers read them
     * right after the call.
     */
    public int hundreds;
    public int tens;
    public int ones;
    public int thousands;
    /**
     * Starts the five-frame flash in drawRoundResult. It is set every time screenState becomes 5.
     */
    public boolean showingEvent;
    public int cursorRow;
    public boolean unusedFlag;
    /**
     * Set by paint on any play frame other than the stage banner; handleGameInput ignores keys
     * until it is true.
     */
    public boolean menuReady;
    public int spacing;
    public int loopFrame;
    public int reservedCounter;
    public int spriteFrame;
    /**
     * Pixel widths of one-, two- and three-digit sample strings in the default font. They are used
     * to centre the timer text in its 46-pixel box.
     */
    public int widthThreeDigits;
    public int widthTwoDigits;
    public int widthOneDigit;
    /**
     * Counters for drawRoundEnd. animTick counts four frames per column, animColumn is the column
     * being swept, and animFrame counts the whole 25-frame sweep.
     */
    public int animColumn;
    public int animTick;
    public int animFrame;
    /**
     * Frame count of the result flash in drawRoundResult; it runs from 0 to 4.
     */
    public int flashFrame;
    /**
     * True while drawDropping plays the four-frame clear after a landing; update and input wait on
     * it.
     */
    public boolean clearingRows;
    /**
     * Frame count of the sliding win or loss banner in drawOutcome.
     */
    public int winFrame;
    public int initialTarget;
    public int secondaryThreshold;
    public int defaultSpeed;
    public int buttonY;
    public int buttonTextY;
    /**
     * Set when piece.advance returns true on a move. The next update then scores the landing
     * instead of moving the piece.
     */
    public boolean keyHeld;
    public int chainCount;
    /**
     * Frames of the current drawDropping animation, 1 to 4 while it plays.
     */
    public int dropFrame;
    /**
     * Set when a landing is scored. The next move tick applies bonusKind as the new piece type and
     * clears the flag without advancing the piece.
     */
    public boolean pieceLocked;
    public boolean dropRequested;
    /**
     * Timer seconds captured when the pause menu opens, restored by its continue entry.
     */
    private int savedTimer;
    /**
     * Progress flags for the key sequence handled in handleGameInput.
     */
    private boolean keyComboA;
    private boolean keyComboB;
    private boolean keyComboC;
    /**
     * True if the down key was seen since the last move. update then advances the piece by 2
     * instead of 1 and clears the flag.
     */
    public boolean dropKeyPressed;
    private Image splashImage;
    /**
     * Counts splash ticks. Steps 0 and 1 show the two splash images, and step 2 moves to the menu.
     */
    public int splashStep;

    public StackGameCanvas(Display targetDisplay)
    {

        baseX = 0;
        borderWidth = 4;
        marginLeft = 10;
        cellSize = 15;
        panelTop = 20;
        panelWidth = 40;
        panelHeight = 90;
        lineSpacing = 23;
        score = 0;
        // 20 rows by 6 columns. Rows 0 to 3 stay null until resetRound fills them in the loading
        // state.
        board = new Tile[20][6];
        random = new Random();
        columnBonus = (new int[] {
            0, 0, 0, 0, 0, 0
        });
        piece = null;
        levelTargets = new int[] {
            50, 50, 50, 50, 50
        };
        levelProgress = 0;
        timer = null;
        savedBoard = new Tile[4][6];
        creditLines = (new String[] {
            "\u4F7F\u7528\u65B9\u5411\u952E\u53CA", "\u786E\u5B9A\u952E\u63A7\u5236\u7ED3", "\u679C\u65B9\u5757\u8FD0\u52A8,", "\u5C06\u5176\u653E\u7F6E\u5230\u6B63",
            "\u786E\u8FD0\u7B97\u5217\u4E0A\u4F7F", "\u5176\u6D88\u9664.", "\u5728\u9650\u5B9A\u65F6\u95F4\u5185", "\u8FBE\u5230\u8981\u6C42\u7684\u5206",
            "\u6570\u901A\u8FC7\u5173\u5361.", "\u786E\u5B9A\u952E(5\u952E):", "\u8C03\u6362\u65B9\u5757\u4F4D\u7F6E", "\u5DE6\u952E(4\u952E),",
            "\u53F3\u952E(6\u952E):", "\u65B9\u5757\u5DE6\u53F3\u79FB\u52A8", "\u4E0B\u952E(8\u952E):", "\u65B9\u5757\u4E0B\u843D",
            "\u5F00\u53D1\u5546\uFF1A", "\u67D0\u67D0\u8F6F\u4EF6", "\u53D1\u884C\u5546\uFF1A", "\u67D0\u67D0\u53D1\u884C",
            "\u5BA2\u670D\u7535\u8BDD\uFF1A", "01012345678", "\u5BA2\u670D\u7535\u90AE\uFF1A", "support@",
            "games.example", "\u5F00\u53D1\u56E2\u961F", "\u8BBE\u8BA1\uFF1A\u5F20\u4E09", "\u7A0B\u5E8F\uFF1A\u8D75\u56DB",
            "\u7F8E\u672F\uFF1A\u5B59\u4E94,", "\u5434\u516D", "\u97F3\u4E50\uFF1A\u94B1\u4E03", "\u6D4B\u8BD5\uFF1A\u51AF\u516B"
        });
        helpLines = new String[] {
            "\u786E\u5B9A\u952E(5\u952E):", "\u8C03\u6362\u65B9\u5757\u4F4D\u7F6E", "\u5DE6\u952E(4\u952E),", "\u53F3\u952E(6\u952E):",
            "\u65B9\u5757\u5DE6\u53F3\u79FB\u52A8", "\u4E0B\u952E(8\u952E):", "\u65B9\u5757\u4E0B\u843D"
        };
        aboutLines = new String[] {
            "\u5F00\u53D1\u5546\uFF1A", "\u67D0\u67D0\u8F6F\u4EF6", "\u53D1\u884C\u5546\uFF1A", "\u67D0\u67D0\u53D1\u884C",
            "\u5BA2\u670D\u7535\u8BDD\uFF1A", "01012345678", "\u5BA2\u670D\u7535\u90AE\uFF1A", "support@",
            "games.example", "\u5F00\u53D1\u56E2\u961F", "\u8BBE\u8BA1\uFF1A\u5F20\u4E09", "\u7A0B\u5E8F\uFF1A\u8D75\u56DB",
            "\u7F8E\u672F\uFF1A\u5B59\u4E94,", "\u5434\u516D", "\u97F3\u4E50\uFF1A\u94B1\u4E03", "\u6D4B\u8BD5\uFF1A\u51AF\u516B"
        };
        musicOn = 0;
        musicSetting = 0;
        menuIndex = 0;
        submenuIndex = 0;
        unusedCounter = 0;
        levelMenuIndex = 0;
        tick = 0;
        helpScroll = 0;
        creditsScroll = 0;
        inPlay = false;
        animState = 0;
        selectedIndex = -1;
        scores = (new int[] {
            0, 0, 0, 0, 0
        });
        names = (new String[] {
            "Player", "Player", "Player", "Player",
            "Player"
        });
        // Name of the eight-record store. Ids 1 to 5 hold the leaderboard, 6 the best level, 7 the
        // best world and 8 the music flag; see loadScore.
        recordStoreName = "name1";
        recordStore = new RecordStoreHelper();
        scoreLabel = null;
        scoreDigitsImage = null;
        targetDigitsImage = null;
        activeColumns = (new int[] {
            -1, -1, -1
        });
        menuBackgroundImage = null;
        menuItemImage = null;
        unusedImage = null;
        menuSeedImage = null;
        loopNumberImage = null;
        arrowImage = null;
        loopNewImage = null;
        spareImage = null;
        winImage = null;
        lostImage = null;
        arrowSprite = null;
        loopNumberSprite = null;
        seedFrames = null;
        scoreDigits = null;
        targetDigits = null;
        menuFrames = null;
        itemFrames = null;
        animating = false;
        transitionPending = false;
        won = false;
        gameMode = 0;
        bestWorld = 0;
        bestLevel = 0;
        victoryPending = false;
        bonusKind = 0;
        rowScored = (new boolean[] {
            false, false, false
        });
        previousColumnHeights = (new int[] {
            4, 4, 4, 4, 4, 4
        });
        scrolling = false;
        hundreds = 0;
        tens = 0;
        ones = 0;
        thousands = 0;
        showingEvent = false;
        cursorRow = 0;
        unusedFlag = false;
        menuReady = false;
        spacing = 7;
        loopFrame = 0;
        reservedCounter = 0;
        spriteFrame = 0;
        // drawBoard picks one of these widths according to how many digits the timer value has.
        widthThreeDigits = Font.getDefaultFont().stringWidth("188");
        widthTwoDigits = Font.getDefaultFont().stringWidth("88");
        widthOneDigit = Font.getDefaultFont().stringWidth("8");
        animColumn = 0;
        animTick = 0;
        animFrame = 0;
        flashFrame = 0;
        clearingRows = false;
        winFrame = 0;
        initialTarget = 50;
        secondaryThreshold = 55;
        defaultSpeed = 170;
        buttonY = 46;
        buttonTextY = 36;
        keyHeld = false;
        chainCount = 0;
        dropFrame = 0;
        pieceLocked = false;
        dropRequested = false;
        savedTimer = 0;
        keyComboA = false;
        keyComboB = false;
        keyComboC = false;
        dropKeyPressed = false;
        splashImage = null;
        display = targetDisplay;
        instance = this;
        screenState = 1;
        splashStep = 0;
        // The digit sheets are indexed by digit value in the drawSprite calls, so the values from
        // splitDigits select frames directly.
        scoreDigitsImage = loadImage("/p.png");
        scoreDigits = new TileSheet(scoreDigitsImage, 6, 9);
        targetDigitsImage = loadImage("/p2.png");
        targetDigits = new TileSheet(targetDigitsImage, 6, 9);
        loopNumberImage = loadImage("/loopNumber.png");
        loopNumberSprite = new TileSheet(loopNumberImage, 14, 18);
        scoreLabel = loadImage("/score.png");
        loopNewImage = loadImage("/loopNew.png");
        winImage = loadImage("/win.png");
        lostImage = loadImage("/lost.png");
        menuBackgroundImage = loadImage("/menu2.png");
        menuFrames = new TileSheet(menuBackgroundImage, 49, 13);
        menuItemImage = loadImage("/menuItem.png");
        itemFrames = new TileSheet(menuItemImage, 54, 36);
        menuSeedImage = loadImage("/menuSeed2.png");
        seedFrames = new TileSheet(menuSeedImage, 49, 13);
        arrowImage = loadImage("/arrowhead.png");
        arrowSprite = new TileSheet(arrowImage, 14, 14);
        softStarImage = loadImage("/softstar.png");
        // On first run the store is created with eight records and filled from the defaults above:
        // five entries of Player with 0, best stage 0 and music 0. Later runs read the same eight
        // records back.
        if(recordStore.isMissing(recordStoreName)) 
        {
            recordStore.preallocateRecords(recordStoreName, 8);
            for(int i = 0; i < 8; i++)
                saveScore(i);
        } else
        {
            for(int i = 0; i < 8; i++)
                loadScore(i);

        }
        initTiles();
    }

    /**
     * Makes this canvas current and calls start, then builds the background animator that every
     * screen paints.
     */
    public void startMenu()
    {
        display.setCurrent(this);
        start();
        // drawMenu and the later screens all paint bgAnim, so startMenu has to run before state 2
        // is drawn.
        bgAnim = new FrameAnimator(new SpriteData(1, "menu.bin"));
        bgAnim.wrapping = true;
        bgAnim.setSequence(0, bgAnim.getOffsetY(), 0);
        bgAnim.wrapWidth = screenWidth;
        bgAnim.wrapHeight = screenWidth;
        bgAnim.setOffset(64, 72);
    }

    public void showNotify()
    {
        super.showNotify();
    }

    public void hideNotify()
    {
        super.hideNotify();
    }

    /**
     * Returns null, after printing the name, when createImage throws.
     */
    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch(Exception exception)
        {
            System.out.println("can read" + name);
        }
        return null;
    }

    /**
     * Splash steps 0 and 1 each load one full-screen image; any other step leaves splashImage
     * unchanged.
     */
    private void loadSplashImage(int step)
    {
        switch(step)
        {
            case 0:
                splashImage = loadImage("/MoInternet.png");
                break;

            case 1:
                splashImage = null;
                splashImage = loadImage("/MoSoftStar.png");
                break;

            default:
                break;
        }
    }

    /**
     * Reads record index + 1 into memory. Indexes 0 to 4 are leaderboard entries split at the
     * first comma, so "Player,0" gives name Player and score 0. Indexes 5 to 7 are single
     * integers. A record with no comma makes substring throw, and a non-numeric part makes
     * parseInt throw.
     */
    public void loadScore(int index)
{
    String s = new String(recordStore.readRecord(recordStoreName, index + 1));
    // 第6条记录：最高关卡
    if(index == 5)
    {
        bestLevel = Integer.parseInt(s);
    } else
    // 第7条记录：最高世界
    if(index == 6)
    {
        bestWorld = Integer.parseInt(s);
    } else
    // 第8条记录：音乐设置
    if(index == 7)
    {
        musicOn = Integer.parseInt(s);
        musicSetting = musicOn;
    } else
    // 前5条记录：排行榜
    {
        names[index] = s.substring(0, s.indexOf(",", 0));
        scores[index] = Integer.parseInt(s.substring(s.indexOf(",", 0) + 1));
    }
}

/**
 * Writes the in-memory value for index back to record index + 1, in the same text form that
 * loadScore parses. Indexes 0 to 4 become name,score.
 */
public void saveScore(int index)
{
    byte bytes[];
    // 第6条记录：最高关卡
    if(index == 5)
    {
        bytes = String.valueOf(bestLevel).getBytes();
    } else
    // 第7条记录：最高世界
    if(index == 6)
    {
        bytes = String.valueOf(bestWorld).getBytes();
    } else
    // 第8条记录：音乐设置
    if(index == 7)
    {
        bytes = String.valueOf(musicOn).getBytes();
        musicSetting = musicOn;
    } else
    // 前5条记录：排行榜
    {
        bytes = (names[index] + "," + scores[index]).getBytes();
    }
    recordStore.writeRecord(bytes, recordStoreName, index + 1);
}

    /**
     * Only a score above the fifth entry can enter the table. In the code shown it is called from
     * drawOutcome in mode 2.
     */
    public void saveIfHighScore()
    {
        if(score > scores[4])
        {
            int i = insertScore();
            if(i >= 0)
                saveScore(i);
        }
    }

    /**
     * Finds the first entry the score beats strictly, so a tie ranks below the existing entry. It
     * shifts the lower entries down one, dropping the last, and writes the new entry as You. With
     * scores 90, 70, 50, 30, 10 and a score of 60, i is 2 and the table becomes 90, 70, 60, 50,
     * 30. Returns -1 when no entry is beaten.
     */
    public int insertScore()
    {
        int i = -1;
        for(int j = 0; j < scores.length; j++)
            if(score > scores[j])
            {
                i = j;
                break;
            }

        if(i >= 0)
        {
            // Shifting from the bottom up moves each entry before anything overwrites it; every
            // moved record is saved as it goes.
            for(int k = scores.length - 2; k >= i; k--)
            {
                scores[k + 1] = scores[k];
                names[k + 1] = names[k];
                saveScore(k + 1);
            }

            scores[i] = score;
            names[i] = "You";
            saveScore(i);
        }
        return i;
    }

    /**
     * Builds the 27 shared tiles, marks rows 4 to 19 of every column as plain stacked tiles and
     * creates the piece. The top four rows are left for resetRound.
     */
    private void initTiles()
    {
        for(int i = 26; i >= 0; i--)
            tileTypes[i] = new Tile((byte)i);

        for(int i = 5; i >= 0; i--)
        {
            for(int j = 19; j >= 4; j--)
                board[j][i] = tileTypes[20];

        }

        piece = new Roulette();
    }

    /**
     * Refills the target group of all six columns, resets the piece type unless a landing is still
     * pending, and clears the win flag.
     */
    private void resetRound() {
        // 重置轮次时，重置6个柱子上的球
        for(int i = 5; i >= 0; i--) {
            fillColumn(i);
        }
        // While pieceLocked is set, the next update applies bonusKind as the piece type, so the
        // type is left for that.
        if(!pieceLocked) {
            piece.setType(0);
        }
        won = false;
        animState = 4;
        clearingRows = false;

    }

    /**
     * Writes the four-row target group at the top of col. Row 0 is the fixed tile 23, row 1 a
     * random value 0 to 9, and row 2 tile 21 or 22 at random. Row 3 is a random value for which
     * row 2's combine of rows 3 and 1 gives a result, and that result becomes columnTargets[col].
     */
    public void fillColumn(int col) {
        board[0][col] = tileTypes[23];
        // Masking off the sign bit keeps the value non-negative, so % 10 gives 0 to 9 and never a
        // negative index.
        int temp = random.nextInt() & 0x7fffffff;
        board[1][col] = tileTypes[temp % 10];
        temp = (random.nextInt() & 1) + 21;
        board[2][col] = tileTypes[temp];

        // This loop ends only when combine returns something other than -1 for the drawn value of
        // row 3.
        while (true) {
            int randomNumber = random.nextInt() & 0x7fffffff;
            int pTypeNumber = randomNumber % 10;
            int cTypeNumber = board[1][col].getType();
            // Argument order is the candidate row 3 value first, then row 1's value.
            byte cTypeTarget = board[2][col].combine((byte) pTypeNumber, (byte) cTypeNumber);
            if (cTypeTarget != -1) {
                columnTargets[col] = cTypeTarget;
                // 第四个球与前两个球的结果连动
                board[3][col] = tileTypes[pTypeNumber];
                break;
            }
        }

    }

    /**
     * Adds one stacked row to column after a miss. Reaching 17 rows ends the game at once with
     * state 5. Otherwise the new row gets a bonus tile or a plain one, and the target group is
     * redrawn.
     */
    public void advanceColumn(int column) {
        // The height is incremented before the test, so a column at 16 ends the game on its next
        // miss.
        if(++columnHeights[column] >= 17) {
            showingEvent = true;
            if(musicOn == 0) {

                victoryPending = true;
            }
            screenState = 5;
        } else {
            // Rolls 0 to 99 against the stage's cumulative bonus chances. At world 0 stage 0 (15,
            // 15, 15), a roll of 0 to 14 gives kind 1, 15 to 29 kind 2, 30 to 44 kind 3, and 45 to
            // 99 a plain row.
            int tempHeight = random.nextInt() & 0x7fffffff;
            tempHeight = tempHeight%100;
            // 奖励球1
            if(tempHeight < levelTable[levelIndex+(worldIndex)*5][3]) {
                // The previous newest row (height - 2) is turned back into a plain tile, so only
                // the newest row can carry a bonus. When that index is 3, the tile lands in the
                // target group, which fillColumn rewrites right after.
                if (columnHeights[column] > 4) {

                    board[columnHeights[column] - 1 - 1][column] = tileTypes[20];
                }
                board[columnHeights[column] - 1][column] = tileTypes[24];
                columnBonus[column] = 1;
            }
            // 奖励球2
            else if(tempHeight<levelTable[levelIndex+(worldIndex)*5][3] + levelTable[levelIndex+(worldIndex)*5][4]) {
                if (columnHeights[column] > 4) {
                    board[columnHeights[column] - 1 - 1][column] = tileTypes[20];
                }
                board[columnHeights[column] - 1][column] = tileTypes[25];
                columnBonus[column] = 2;
            }
            // 奖励球3
            else if(tempHeight < levelTable[levelIndex+(worldIndex)*5][3] + levelTable[levelIndex+(worldIndex)*5][4] + levelTable[levelIndex+(worldIndex)*5][5]) {
                if (columnHeights[column] > 4) {
                    board[columnHeights[column] - 1 - 1][column] = tileTypes[20];
                }
                board[columnHeights[column] - 1][column] = tileTypes[26];
                columnBonus[column] = 3;
            } else{
                columnBonus[column] = 0;
                if (columnHeights[column] > 4) {
                    board[columnHeights[column] - 1 - 1][column] = tileTypes[20];
                }
                board[columnHeights[column] - 1][column] = tileTypes[20];
            }
            fillColumn(column);
        }

    }

    /**
     * Removes the newest stacked row of column after a match and passes any bonus on it to
     * bonusKind. A type 4 piece empties the whole column back to 4 rows, and a type 6 piece
     * removes one row from every column taller than 4. The target group is redrawn in every case.
     */
    public void dropColumn(int column) {
        // A column at height 4 has no row to remove, but a type 6 piece still shrinks the other
        // columns.
        if(columnHeights[column] <= 4) {
            if(piece.getType() == 6) {
                for(int col = 0;col < 6; col++) {
                    if(columnHeights[col] > 4) {
                        columnHeights[col]--;
                    }
                }
            }
            fillColumn(column);
            return;
        }
        if(columnBonus[column] != 0) {
            if(columnBonus[column] == 1) {
                bonusKind = 1;
            } else if(columnBonus[column] == 2) {
                bonusKind = 2;
            } else {
                bonusKind = 3;
            }
        }
        columnBonus[column] = 0;
        if(piece.getType() == 4) {
            columnHeights[column] = 4;
        } else if(piece.getType() == 6) {
            for(int col = 0;col < 6; col++) {
                if(columnHeights[col] > 4) {
                    columnHeights[col]--;
                }
            }
        } else {
            columnHeights[column]--;
        }

        fillColumn(column);

    }

    /**
     * Piece tiles carry types 10 to 19 for the values 0 to 9, so a column target of 7 matches a
     * tile of type 17. offset is the tile's slot in the piece, counted from piece.getIndex().
     */
    public boolean isRowMatched(int offset)
    {
        return columnTargets[piece.getIndex() + offset] == piece.pieces[offset].getType()-10;
    }

    /**
     * Scores the landed piece. Types 1 to 3 are that many tiles, each scored on its own. Types 4,
     * 5 and 6 are single special pieces that always count as a match. It also records which
     * columns were hit, for drawDropping.
     */
    public void scorePieces()
    {
        switch(piece.getType())
        {
        default:
            break;

        case 1:
        case 2:
        case 3:
            // Each matched tile adds one point. animState ends as the result of the last tile, so
            // a piece whose last tile misses shows sequence 3 even if earlier tiles matched.
            for(int i = 0; i < piece.getType(); i++)
                if(isRowMatched(i))
                {
                    score++;
                    levelProgress++;
                    animState = 2;
                    rowScored[i] = true;
                } else
                {
                    animState = 3;
                    rowScored[i] = false;
                }

            for(int j = 0; j < 3; j++)
                if(j < piece.getType())
                    activeColumns[j] = j + piece.getIndex();

            break;

        case 4:
            animState = 2;
            rowScored[0] = true;
            activeColumns[0] = piece.getIndex();
            // A type 4 piece scores its column's height minus 3: height 9 gives 6 points, and a
            // column at height 4 gives 1.
            score += columnHeights[activeColumns[0]] - 3;
            levelProgress += columnHeights[activeColumns[0]] - 3;
            break;


        case 5:
            animState = 2;
            score++;
            levelProgress++;
            rowScored[0] = true;
            activeColumns[0] = piece.getIndex();
            break;

        case 6:
            animState = 2;
            // A type 6 piece scores a flat 6 points.
            score += 6;
            levelProgress += 6;
            rowScored[0] = true;
            activeColumns[0] = piece.getIndex();
            break;
        }
    }

    /**
     * Runs after every landing; once progress reaches the stage target, it moves to the next
     * stage. Outside mode 2, clearing stage 4 of world 2 wins, clearing stage 4 of an earlier
     * world moves to the next world, and any other stage starts the sweep with fresh columns.
     * Score and progress then restart at 0, and a new best stage is saved. Mode 2 only advances
     * the index and keeps the surplus progress.
     */
    public void checkLevelGoal() {
        // 关卡： levelIndex
        // 世界： worldIndex
        if(levelProgress >= levelTargets[levelIndex]) {
            levelIndex++;
            // After the last stage of world 2, mode 2 stays on that stage, while the other modes
            // end with a win on the result screen.
            if(levelIndex == 5 && worldIndex >= 2) {
                if(gameMode == 2) {
                    levelIndex = 4;
                } else {
                    levelIndex = 4;
                    showingEvent = true;
                    if(musicOn == 0) {
                        victoryPending = true;
                    }
                    screenState = 5;
                    won = true;
                }
            } else if(levelIndex == 5) {
                levelIndex = 0;
                if(gameMode != 2) {
                    saveBoardTop();
                    advanceWorld();
                    scrolling = true;
                }
            } else {
                if(gameMode != 2) {
                    // The snapshot and old heights are taken before resetRound, so drawRoundEnd
                    // can show the old stacks while it sweeps in the new ones.
                    dropFrame = 0;
                    scrolling = true;
                    saveBoardTop();
                    for(int col = 0;col < 6;col++) {
                        previousColumnHeights[col] = columnHeights[col];
                        columnHeights[col] = 4;
                    }
                    animState = 0;
                    resetRound();
                }
            }
            if(gameMode != 2) {
                levelProgress = 0;
                score = 0;
                bonusKind = 0;
                // 此处是保存最高世界数和最高关卡数
                if ((worldIndex > bestWorld) || ((worldIndex == bestWorld) && (levelIndex > bestLevel))) {
                    bestWorld = worldIndex;
                    bestLevel = levelIndex;
                    saveScore(5);
                    saveScore(6);
                }
                for (int col = 5; col >= 0; col--) {
                    columnBonus[col] = 0;
                }
            } else {
                // Mode 2 keeps the surplus: progress 53 against a target of 50 leaves 3. Every
                // target is 50, so reading the already advanced index gives the same result.
                levelProgress -= levelTargets[levelIndex];
            }

            // The timer restarts from the new stage's seconds. In mode 2 the timer still exists
            // and is set, though isGameOver ignores it there.
            timer.setSeconds(levelTable[levelIndex+(worldIndex)*5][7]);
        }

    }

    /**
     * Copies rows 0-3 into savedBoard, which drawRoundEnd shows for the columns the stage-change
     * sweep has not reached yet.
     */
    private void saveBoardTop() {
        for(int col = 0; col <= 5;col++) {
            for(int row = 0; row <= 3;row++) {
                savedBoard[row][col] = board[row][col];
            }
        }
    }

    /**
     * Moves to the next world, capped at world 2, and restarts every column at height 4, saving
     * the old heights for the sweep.
     */
    public void advanceWorld() {
        if(worldIndex >= 2)
            worldIndex = 2;
        else
            worldIndex++;
        for(int i = 0; i < 6; i++)
        {
            previousColumnHeights[i] = columnHeights[i];
            columnHeights[i] = 4;
        }

        resetRound();
    }

    /**
     * Splits a value into four display digits, so 1234 gives 1, 2, 3, 4, and 10000 or more puts 10
     * in thousands. A value below 0 shows as 0000.
     */
    public void splitDigits(int value)
    {
        if(value < 0)
            value = 0;
        thousands = value / 1000;
        value %= 1000;
        hundreds = value / 100;
        value %= 100;
        tens = value / 10;
        ones = value % 10;
    }

    /**
     * update creates the timer before it calls this, so timer is non-null whenever the timer test
     * runs outside mode 2.
     */
    public boolean isGameOver() {
        boolean flag = false;
        for(int i = 0; i < 6; i++) {
            if(columnHeights[i] >= 17) {
                flag = true;
                break;
            }
        }

        if(flag || (gameMode != 2 && timer.getSeconds() == 0))
            return true;
        else
            return false;
    }

    /**
     * Dispatches on screenState. State 16 is the pause menu, drawn by drawContinueMenu, and state
     * 17 is stage selection, drawn by drawLevelSelect.
     */
    public void paint(Graphics g)
    {
    switch(screenState)
    {
    default:
        break;

    case 1:
        drawSplash(g);
        break;

    case 2:
        drawMenu(g);
        break;

    case 3:
        drawLoading(g);
        // Loading frames force animState to 4, so play starts on pup sequence 4.
        animState = 4;
        break;

    case 4:
        // While the banner runs, every play frame is the intro. Otherwise the clear animation
        // comes before the sweep, and the plain board is drawn only when neither runs.
        if(!animating)
        {
            if(clearingRows){
                drawDropping(g);
            }else if(!scrolling) {
                drawBoard(g);
            }
            else
            {

                animState = 0;
                drawRoundEnd(g);
            }
            menuReady = true;
        } else
        {
            menuReady = false;
            drawLoopIntro(g);
        }
        break;

    case 5:
        drawRoundResult(g);
        break;

    case 12:
        drawScores(g);
        break;

    case 13:
        if(inPlay)
            drawHelp(g, 36);
        else
            drawHelp(g, 0);
        break;

    case 15:
        if(inPlay)
            drawQuitConfirm(g, 36);
        else
            drawQuitConfirm(g, 0);
        break;

    case 16:
        drawContinueMenu(g);
        break;

    case 17:
        drawLevelSelect(g);
        break;

    case 20:
        drawModeMenu(g);
        break;
    }
    }

    /**
     * Sets the frame and position of the shared sheet, then paints it. Frame indexes come straight
     * from digit values and menu selections.
     */
    private void drawSprite(Graphics g, TileSheet sheet, int frame, int x, int y) {
        sheet.setFrame(frame);
        sheet.setOffset(x, y);
        sheet.paint(g);
    }

    private void drawSplash(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
        if(splashImage != null)
            g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
    }

    private void drawMenu(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bgAnim.setSequence(0, bgAnim.getOffsetY(), 0);
        // Anchor 20 below is TOP | LEFT, and anchor 33 centres the star horizontally on its bottom
        // edge at y 128. menuFrames frame menuIndex shows the highlighted entry, 0 to 3.
        bgAnim.paint(g, 0, 0);
        if(splashImage != null)
            g.drawImage(splashImage, 6, 3, 20);
        drawSprite(g, itemFrames, 0, 20, 40);
        drawSprite(g, menuFrames, menuIndex, 23, 77);

        drawSprite(g, itemFrames, 1, 20, 90);
        g.drawImage(softStarImage, screenWidth >> 1, 128, 33);
    }

    private void drawLoading(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        // The shift binds looser than the minus, so x is (screenWidth - width) / 2.
        g.drawString("\u6E38\u620F\u52A0\u8F7D\u4E2D", screenWidth - Font.getDefaultFont().stringWidth("\u6E38\u620F\u52A0\u8F7D\u4E2D") >> 1, screenHeight >> 1, 0);
    }

    /**用户每次轮次切换动画*/
    private void drawLoopIntro(Graphics g)
    {
        // Mode 2 has no banner: the first call ends it at once and restarts the timer for the
        // stage.
        if(gameMode == 2)
        {
            loopFrame = 0;
            GameCanvas.frameDelay = 200L;
            animating = false;
            if(timer != null)
                timer.setSeconds(levelTable[levelIndex+(worldIndex)*5][7]);
        } else
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawBoard(g);
            // The banner and the two-digit stage number slide left 10 pixels per frame. At frame 9
            // the image sits at x 23 and the digits at 70 and 82.
            g.drawImage(loopNewImage, 128 - 10 * loopFrame + 5 - 20, 50, 20);
            // Stage 8 (world 1, stage 2) splits into tens 0 and ones 8.
            splitDigits(levelIndex+1 + 5 * worldIndex);
            drawSprite(g, loopNumberSprite, tens, 160 - 10 * loopFrame, 53);
            drawSprite(g, loopNumberSprite, ones, 172 - 10 * loopFrame, 53);
            // Frame 9 is held longer than the others, so the banner pauses mid-screen.
            if(loopFrame == 9)
                GameCanvas.frameDelay = 400L;
            else
                GameCanvas.frameDelay = 50L;
            // After 17 frames the banner ends and the timer restarts from the stage's seconds, so
            // seconds spent on the banner are not counted.
            if(++loopFrame >= 17)
            {
                loopFrame = 0;
                GameCanvas.frameDelay = 200L;
                animating = false;
                if(timer != null)
                    timer.setSeconds(levelTable[levelIndex+(worldIndex)*5][7]);
            }
        }
    }

    /**
     * Draws background, piece markers, status area, falling piece and every column. The pause and
     * quit screens also use it as a backdrop; there screenState is not 4, so the status area is
     * skipped.
     */
    private void drawBoard(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bgAnim.setSequence(0, ballAnim.getOffsetY(), 0);
        bgAnim.paint(g, 0, 0);

        if(!animating) {

            // One marker per tile of the piece, above the columns it covers.
            for(int col = 0; col < piece.getPieceCount();col++) {
                bgAnim.setSequence(3, ballAnim.getOffsetY(), 0);
                bgAnim.paint(g, -55 + 12 * (piece.getIndex() + col), 5);
            }

            if(screenState == 4)
            {
                pupAnim.paint(g, 0, 0);
                pupAnim.updateFrame();

                g.setFont(smallFont);

                g.setColor(0x89FFFF);
                if(gameMode != 2 && !animating && timer != null) {
                    // Centres the timer text in the 46-pixel box at x 82 using the width measured
                    // for its digit count. With a width of 16, a two-digit time starts at 82 + 15
                    // = 97. The y term is (24 - font height) / 2, because the shift binds looser
                    // than the minus.
                    if(timer.getSeconds() >= 100) {
                        g.drawString(timer.toString(), 82 + ((46 - widthThreeDigits) >> 1), (24 - Font.getDefaultFont().getHeight() >> 1) + 0, 20);
                    } else if(timer.getSeconds() >= 10) {
                        g.drawString(timer.toString(), 82 + ((46 - widthTwoDigits) >> 1), (24 - Font.getDefaultFont().getHeight() >> 1) + 0, 20);
                    } else {
                        g.drawString(timer.toString(), 82 + ((46 - widthOneDigit) >> 1), (24 - Font.getDefaultFont().getHeight() >> 1) + 0, 20);
                    }
                }

                if(scoreLabel != null)
                    g.drawImage(scoreLabel, 106, 31, 3);
                splitDigits(score);
                drawSprite(g, scoreDigits, thousands, 94,37);
                drawSprite(g, scoreDigits, hundreds, 100,37);
                drawSprite(g, scoreDigits, tens, 106,37);
                drawSprite(g, scoreDigits, ones, 112,37);
                if(gameMode != 2)
                {
                    // Shows the points still needed. A negative remainder prints as 0000 because
                    // splitDigits clamps it.
                    splitDigits(levelTargets[levelIndex] - levelProgress);
                    drawSprite(g, targetDigits, thousands, 94,46);
                    drawSprite(g, targetDigits, hundreds, 100,46);
                    drawSprite(g, targetDigits, tens, 106,46);
                    drawSprite(g, targetDigits, ones, 112,46);
                }
            }
            // Cases 3 and 2 fall through, so a piece of n tiles draws tiles n - 1 down to 0, each
            // 12 pixels right of the one before.
            switch(piece.getType())
            {
            default:
                break;

            case 3:
                g.drawImage(piece.pieces[2].getImage(), 10 + 12 * (piece.getIndex() + piece.getPieceCount() - 1), (4 + piece.getOffsets()[2] - 12) + 0, 20);
            case 2:
                g.drawImage(piece.pieces[1].getImage(), 10 + 12 * (piece.getIndex() + 1), (4 + piece.getOffsets()[1] - 12) + 0, 20);
            case 1:
                g.drawImage(piece.pieces[0].getImage(), 10 + 12 * piece.getIndex(), (4 + piece.getOffsets()[0] - 12) + 0, 20);
                break;

            case 4:
                // Special pieces 4, 5 and 6 are animated from ballAnim sequences 10, 11 and 12.
                // spriteFrame cycles 0 to 2 for the first two and 0 to 3 for type 6.
                ballAnim.setSequenceAdvancing(10, spriteFrame, ballAnim.getOffsetY(), 0);
                ballAnim.paintFrame(g, 10 + 12 * (piece.getIndex() + 0), (4 + piece.getOffsets()[0] - 12) + 0);
                spriteFrame++;
                if(spriteFrame == 3)
                    spriteFrame = 0;
                ballAnim.updateFrame();
                break;
            case 5:
                ballAnim.setSequenceAdvancing(11, spriteFrame, ballAnim.getOffsetY(), 0);
                ballAnim.paintFrame(g, 10 + 12 * (piece.getIndex() + 0), (4 + piece.getOffsets()[0] - 12) + 0);
                spriteFrame++;
                if(spriteFrame == 3)
                    spriteFrame = 0;
                ballAnim.updateFrame();
                break;
            case 6:
                ballAnim.setSequenceAdvancing(12, spriteFrame, ballAnim.getOffsetY(), 0);
                ballAnim.paintFrame(g, 10 + 12 * (piece.getIndex() + 0), (4 + piece.getOffsets()[0] - 12) + 0);
                spriteFrame++;
                if(spriteFrame == 4)
                    spriteFrame = 0;
                ballAnim.updateFrame();
                break;
            }
            // While the first tile is less than 12 pixels down, background layer 1 is painted over
            // the piece.
            if(piece.getOffsets()[0] < 12) {
                bgAnim.setSequence(1, bgAnim.getOffsetY(), 0);
                bgAnim.paint(g, 0, 0);
            }
        } else {
            // During the banner only the pup is drawn, on sequence 4, plus the outcome banner when
            // the game is won.
            if(pupAnim.sequence != 4)
                pupAnim.setSequence(4, pupAnim.getOffsetY(), 0);
            pupAnim.paint(g, 0, 0);
            if(won)
                drawOutcome(g);
        }
        // Rows draw at x 10 + 12 * col and y 4 + 6 * (17 - height + row), with gaps after the
        // group: row 2 adds 6 pixels, row 3 adds 12, and stacked rows add 18 less 1. At height 6,
        // rows 0 to 5 land at y 70, 76, 88, 100, 111 and 117. The newest stacked row always lands
        // at 117, and taller columns push the group up.
        for(int col = 0;col <= 5;col++) {
            for(int row = columnHeights[col] - 1;row >= 0;row--) {
                if(row == 0 || row == 1) {
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row)*6) + 0, 20);
                } else if (row == 2){
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row+1)*6) + 0, 20);
                } else if (row == 3) {
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row+2)*6) + 0, 20);
                } else {
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row+3)*6) + 0-1, 20);
                }
            }
        }
    }

    /**
     * Plays the four-frame clear after a landing, then applies it. On the fourth frame each hit
     * column is shrunk by dropColumn or grown by advanceColumn, and checkLevelGoal runs, so game
     * state changes inside paint.
     */
    private void drawDropping(Graphics g)
{
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    bgAnim.setSequence(0, ballAnim.getOffsetY(), 0);
    bgAnim.paint(g, 0, 0);
    g.setFont(smallFont);
    g.setColor(0x89FFFF);

    if(gameMode != 2 && !animating && timer != null) {
        if(timer.getSeconds() >= 100) {
            g.drawString(timer.toString(), 82 + ((46 - widthThreeDigits) >> 1), (24 - Font.getDefaultFont().getHeight() >> 1) + 0, 20);
        } else if(timer.getSeconds() >= 10) {
            g.drawString(timer.toString(), 82 + ((46 - widthTwoDigits) >> 1), (24 - Font.getDefaultFont().getHeight() >> 1) + 0, 20);
        } else {
            g.drawString(timer.toString(), 82 + ((46 - widthOneDigit) >> 1), (24 - Font.getDefaultFont().getHeight() >> 1) + 0, 20);
        }
    }

    if(screenState == 4)
    {
        pupAnim.paint(g, 0, 0);
        pupAnim.updateFrame();
        // Forces animState to 4 on every clear frame, replacing the match or miss value set by
        // scorePieces.
        animState = 4;
        if(scoreLabel != null)
            g.drawImage(scoreLabel, 106, 31, 3);
        splitDigits(score);
        drawSprite(g, scoreDigits, thousands, 94,37);
        drawSprite(g, scoreDigits, hundreds, 100,37);
        drawSprite(g, scoreDigits, tens, 106,37);
        drawSprite(g, scoreDigits, ones, 112,37);
        if(gameMode != 2)
        {
            splitDigits(levelTargets[levelIndex] - levelProgress);
            drawSprite(g, targetDigits, thousands, 94,46);
            drawSprite(g, targetDigits, hundreds, 100,46);
            drawSprite(g, targetDigits, tens, 106,46);
            drawSprite(g, targetDigits, ones, 112,46);
        }
    }
    // Incremented first, so the four frames run 1 to 4 and the animation frame index is dropFrame
    // - 1, from 0 to 3.
    dropFrame++;
    for(int col = 5; col >= 0; col--) {
        for(int row = columnHeights[col] -1; row >= 0; row--) {
            // Hit columns, or every column for a type 6 piece, are drawn from ballAnim with one
            // sequence per row kind instead of their tiles; the other columns keep their static
            // images.
            if(col == activeColumns[0] || col == activeColumns[2] || col == activeColumns[1] || piece.getType() == 6) {
                if(dropFrame <= 4) {
                    if(row == 0) {
                        // ballAnim is shared by every row, so the sequence is reset only when the
                        // previous row used a different one.
                        if(ballAnim.sequence != 2)
                            ballAnim.setSequenceAdvancing(2, dropFrame - 1, ballAnim.getOffsetY(), 0);
                        ballAnim.paint(g, 10 + col * 12, (4 + (17 - columnHeights[col] + row) * 6) + 0);
                    } else if(row == 1) {
                        if(ballAnim.sequence != 3) {
                            ballAnim.setSequenceAdvancing(3, dropFrame - 1, ballAnim.getOffsetY(), 0);
                        }
                        ballAnim.paint(g, 10 + col * 12, (4 + (17 - columnHeights[col] + row) * 6) + 0);
                    } else if(row == 2){
                        if(ballAnim.sequence != 5) {
                            ballAnim.setSequenceAdvancing(5, dropFrame - 1, ballAnim.getOffsetY(), 0);
                        }
                        ballAnim.paint(g, 10 + col * 12, (4 + (17 - columnHeights[col] + row+1) * 6) + 0);
                    } else if(row == 3) {
                        if(ballAnim.sequence != 4) {
                            ballAnim.setSequenceAdvancing(4, dropFrame - 1, ballAnim.getOffsetY(), 0);
                        }
                        ballAnim.paint(g, 10 + col * 12, (4 + (17-columnHeights[col]+row+2)*6) + 0);
                    } else if(row > 3) {
                        if(ballAnim.sequence != 0) {
                            ballAnim.setSequenceAdvancing(0, dropFrame - 1, ballAnim.getOffsetY(), 0);
                        }
                        ballAnim.paint(g, 10 + col * 12, (4 + (17-columnHeights[col]+row+3)*6) + 0-1);
                    }
                }
            } else {
                if(row == 0 || row == 1) {
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row)*6) + 0, 20);
                } else if (row == 2){
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row+1)*6) + 0, 20);
                } else if (row == 3) {
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row+2)*6) + 0, 20);
                } else {
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row+3)*6) + 0-1, 20);
                }
            }
        }
    }
    // The overlay at y 117 marks the stacked row being removed or added. A type 6 piece animates
    // every column taller than 4, and a type 4 piece animates its whole stacked column. Other
    // pieces use sequence 1 for matched slots and 0 for missed ones, on columns taller than 4.
    if(dropFrame <= 4) {
        if(piece.getType() == 6) {
            for(int col = 5; col >= 0; col--) {
                if(columnHeights[col] > 4) {
                    if(ballAnim.sequence != 1) {
                        ballAnim.setSequenceAdvancing(1, dropFrame - 1, ballAnim.getOffsetY(), 0);
                    }
                    ballAnim.paint(g, 10 + col * 12, 117);
                }
            }
        } else if(piece.getType() == 4) {
            for(int row = 5; row <= columnHeights[piece.getIndex()]; row++) {
                if(ballAnim.sequence != 1) {
                    ballAnim.setSequenceAdvancing(1, dropFrame - 1, ballAnim.getOffsetY(), 0);
                }
                // Row r of the emptied column is drawn at y 4 + 6 * (24 - r), so row 5 is at 118
                // and each higher row is 6 pixels further up.
                ballAnim.paint(g, 10 + piece.getIndex() * 12, (4 + (19-row+5)*6) + 0);
            }
        } else {
            for(int col = 0; col <= 2 && activeColumns[col] != -1; col++) {
                if(rowScored[col]) {
                    if(columnHeights[col+piece.getIndex()] > 4) {
                        if(ballAnim.sequence != 1) {
                            ballAnim.setSequenceAdvancing(1, dropFrame - 1, ballAnim.getOffsetY(), 0);
                        }
                        ballAnim.paint(g, 10 + (col+piece.getIndex()) * 12, 117);
                    }
                } else {
                    if(columnHeights[col+piece.getIndex()] > 4) {
                        if(ballAnim.sequence != 0) {
                            ballAnim.setSequenceAdvancing(0, dropFrame - 1, ballAnim.getOffsetY(), 0);
                        }
                        ballAnim.paint(g, 10 + (col+piece.getIndex()) * 12, 117);
                    }
                }
            }
        }
        ballAnim.updateFrame();
    }

    GameCanvas.frameDelay = 50L;
    if(dropFrame >= 4) {
        dropFrame = 0;
        clearingRows = false;
        // Columns are applied in slot order, and the loop stops at the first unused slot, so a
        // three-tile piece changes up to three adjacent columns.
        for(int col = 0; col <= 2 && activeColumns[col] != -1; col++) {
            if(rowScored[col])
                dropColumn(col+piece.getIndex());
            else
                advanceColumn(col+piece.getIndex());
        }
        for(int col = 0; col <= 2; col++) {
            rowScored[col] = false;
        }
        // Runs after the heights settle. It may start the sweep, move to the next world or end the
        // game, and it resets the timer when the stage changes.
        checkLevelGoal();
        GameCanvas.frameDelay = 200L;
    }
}
    /* round change animation: the columns are refreshed one after another */
    private void drawRoundEnd(Graphics g)
    {
        // Columns left of animColumn show the new board, and animColumn itself plays ballAnim
        // frames. Columns right of it still show savedBoard at the old heights, so the refresh
        // sweeps left to right.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bgAnim.setSequence(0, ballAnim.getOffsetY(), 0);
        bgAnim.paint(g, 0, 0);
        for(int col = 0;col <= 5;col++) {
            for(int row = previousColumnHeights[col] - 1;row >= 0;row--) {
                if(animColumn == col) {
                if(row == 0) {
                    if(ballAnim.sequence != 2) {
                        ballAnim.setSequenceAdvancing(2, animFrame % 4, ballAnim.getOffsetY(), 0);
                    }
                    ballAnim.paint(g, 10 + col * 12, (4 + (17-previousColumnHeights[col]+row)*6) + 0);
                } else if(row == 1) {
                    if(ballAnim.sequence != 3) {
                        ballAnim.setSequenceAdvancing(3, animFrame % 4, ballAnim.getOffsetY(), 0);
                    }
                    ballAnim.paint(g, 10 + col * 12, (4 + (17-previousColumnHeights[col]+row)*6) + 0);
                } else if(row == 2) {
                    if(ballAnim.sequence != 5) {
                        ballAnim.setSequenceAdvancing(5, animFrame % 4, ballAnim.getOffsetY(), 0);
                    }
                    ballAnim.paint(g, 10 + col * 12, (4 + (17-previousColumnHeights[col]+row+1)*6) + 0);
                } else if(row == 3) {
                    if(ballAnim.sequence != 4) {
                        ballAnim.setSequenceAdvancing(4, animFrame % 4, ballAnim.getOffsetY(), 0);
                    }
                    ballAnim.paint(g, 10 + col * 12, (4 + (17-previousColumnHeights[col]+row+2)*6) + 0);
                } else {
                    if(ballAnim.sequence != 0) {
                        ballAnim.setSequenceAdvancing(0, animFrame % 4, ballAnim.getOffsetY(), 0);
                    }
                    ballAnim.paint(g, 10 + col * 12, (4 + (17-previousColumnHeights[col]+row+3)*6) + 0-1);
                }
                } else if(animColumn <= col){
                    // Old stacked rows are drawn as plain tile 20, since savedBoard holds only
                    // rows 0 to 3.
                    if(row >= 4) {
                        g.drawImage(tileTypes[20].getImage(), 10 + col * 12, (4 + (17 - previousColumnHeights[col] + row + 3) * 6) + 0, 20);
                    } else {
                        if(row == 0 || row == 1) {
                            g.drawImage(savedBoard[row][col].getImage(), 10 + col * 12, (4 + (17 - previousColumnHeights[col] + row) * 6) + 0, 20);
                        } else if (row == 2){
                            g.drawImage(savedBoard[row][col].getImage(), 10 + col * 12, (4 + (17 - previousColumnHeights[col] + row + 1) * 6) + 0, 20);
                        } else if (row == 3) {
                            g.drawImage(savedBoard[row][col].getImage(), 10 + col * 12, (4 + (17 - previousColumnHeights[col] + row + 2) * 6) + 0, 20);
                        } else {
                            g.drawImage(savedBoard[row][col].getImage(), 10 + col * 12, (4 + (17 - previousColumnHeights[col] + row + 3) * 6) + 0-1, 20);
                        }
                    }
                } else {
                    // Refreshed columns are at their new height of 4, so only rows 0 to 3 are
                    // drawn even though the loop runs over the old height.
                    if(row == 0 || row == 1) {
                        g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row)*6) + 0, 20);
                    } else if (row == 2){
                        g.drawImage(board[row][col].getImage(), 10 + col * 12, 4 + (17-columnHeights[col]+row+1)*6 + 0, 20);
                    } else if (row == 3) {
                        g.drawImage(board[row][col].getImage(), 10 + col * 12, 4 + (17-columnHeights[col]+row+2)*6 + 0, 20);
                    }
                }
            }
        }
        // Each column takes four frames, so the six columns finish at animFrame 24 and the sweep
        // lasts 25 frames.
        animTick++;
        if(animTick >= 4) {
            animColumn++;
            animTick = 0;
        }
        GameCanvas.frameDelay = 300L;
        ballAnim.updateFrame();
        // On the last frame animState switches to 4; before that, the pup plays sequence 0 while
        // animState stays 0.
        if(animFrame == 24) {
            animState = 4;
        } else if(animState == 0) {
            if(pupAnim.sequence != 0) {
                pupAnim.setSequence(0, pupAnim.getOffsetY(), 0);
            }
            pupAnim.paint(g, 0, 0);
            pupAnim.updateFrame();
        }
        // Ending the sweep sets animating, so the next paint shows the stage banner from
        // drawLoopIntro.
        if(++animFrame > 24) {
            animFrame = 0;
            animTick = 0;
            animColumn = 0;
            scrolling = false;
            clearingRows = false;
            for(int col = 0; col <= 2; col++) {
                rowScored[col] = false;
            }
            animating = true;
            GameCanvas.frameDelay = 200L;
        }
    }

    private void drawRoundResult(Graphics g)
    {
        // Draws the final board for state 5. Next comes a five-frame flash of the win or loss pup
        // sequence, then the held sequence with the sliding banner from drawOutcome.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bgAnim.setSequence(0, ballAnim.getOffsetY(), 0);
        bgAnim.paint(g, 0, 0);
        pupAnim.paint(g, 0, 0);
        pupAnim.updateFrame();

        g.setFont(smallFont);
        g.setColor(0x89FFFF);
        if(gameMode != 2 && !animating && timer != null) {
            if(timer.getSeconds() >= 100) {
                g.drawString(timer.toString(), 82 + ((46 - widthThreeDigits) >> 1), (24 - Font.getDefaultFont().getHeight() >> 1) + 0, 20);
            } else if(timer.getSeconds() >= 10) {
                g.drawString(timer.toString(), 82 + ((46 - widthTwoDigits) >> 1), (24 - Font.getDefaultFont().getHeight() >> 1) + 0, 20);
            } else {
                g.drawString(timer.toString(), 82 + ((46 - widthOneDigit) >> 1), (24 - Font.getDefaultFont().getHeight() >> 1) + 0, 20);
            }
        }


        if(screenState == 4)
        {
            pupAnim.paint(g, 0, 0);
            pupAnim.updateFrame();
            if(scoreLabel != null)
                g.drawImage(scoreLabel, 106, 31, 3);
            splitDigits(score);
            drawSprite(g, scoreDigits, thousands, 94,37);
            drawSprite(g, scoreDigits, hundreds, 100,37);
            drawSprite(g, scoreDigits, tens, 106,37);
            drawSprite(g, scoreDigits, ones, 112,37);
            if(gameMode != 2)
            {
                splitDigits(levelTargets[levelIndex] - levelProgress);
                drawSprite(g, targetDigits, thousands, 94,46);
                drawSprite(g, targetDigits, hundreds, 100,46);
                drawSprite(g, targetDigits, tens, 106,46);
                drawSprite(g, targetDigits, ones, 112,46);
            }
        }

        for(int col = 5; col >= 0; col--) {
            for(int row = columnHeights[col] -1; row >= 0; row--) {
                if(row == 0 || row == 1) {
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row)*6) + 0, 20);
                } else if (row == 2){
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row+1)*6) + 0, 20);
                } else if (row == 3) {
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row+2)*6) + 0, 20);
                } else {
                    g.drawImage(board[row][col].getImage(), 10 + col * 12, (4 + (17-columnHeights[col]+row+3)*6) + 0, 20);
                }
            }
        }
        if(showingEvent)
        {
            if(won)
            {
                animState = 1;
                if(pupAnim.sequence != 2)
                    pupAnim.setSequenceAdvancing(2, flashFrame, pupAnim.getOffsetY(), 0);
            } else
            {
                animState = 1;
                if(pupAnim.sequence != 1)
                    pupAnim.setSequenceAdvancing(1, flashFrame, pupAnim.getOffsetY(), 0);
            }
            pupAnim.updateFrame();
            // Post-increment: frames 0 to 4 play before flashFrame resets, five frames in all.
            if(flashFrame++ >= 4)
            {
                flashFrame = 0;
                showingEvent = false;
            }
        } else
        {
            if(won)
            {
                if(pupAnim.sequence != 4)
                    pupAnim.setSequence(4, pupAnim.getOffsetY(), 0);
            } else
            if(pupAnim.sequence != 5)
                pupAnim.setSequence(5, pupAnim.getOffsetY(), 0);
            if(musicOn == 1 && victoryPending)
            {

                victoryPending = false;
            }
            drawOutcome(g);
        }
    }

    private void drawOutcome(Graphics g)
    {
        // Slides the win or loss image left from x 130 to 30, 10 pixels per frame. The frame where
        // winFrame was 10 saves a mode 2 score and gets the longest delay. The call after the
        // eleventh frame draws nothing and returns to the main menu.
        if(winFrame == 10) {
            if(gameMode == 2)
                saveIfHighScore();
            GameCanvas.frameDelay = 2000L;
        } else {
            GameCanvas.frameDelay = 100L;
        }
        if(++winFrame > 11) {
            winFrame = 0;
            GameCanvas.frameDelay = 200L;
            screenState = 2;
        } else if(won)
            g.drawImage(winImage, 128 - 10 * winFrame + 2 + 10, 50, 20);
        else
            g.drawImage(lostImage, 128 - 10 * winFrame + 2 + 10, 50, 20);
    }

    private void drawScores(Graphics g)
    {
        // Lists the five leaderboard scores, each row 11 pixels below the last from y 45, with the
        // rank 1 to 5 taken from the target digit sheet.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bgAnim.setSequence(0, bgAnim.getOffsetY(), 0);
        bgAnim.paint(g, 0, 0);
        drawSprite(g, itemFrames, 0, 20, 1);
        drawSprite(g, itemFrames, 1, 20, 90);
        drawSprite(g, menuFrames, 2, 23, 27);
        for(int col = 0; col < names.length; col++)
        {
            drawSprite(g, targetDigits, col + 1, 25,45+col*11);
            splitDigits(scores[col]);
            drawSprite(g, scoreDigits, thousands, 45,45+col*11);
            drawSprite(g, scoreDigits, hundreds, 51,45+col*11);
            drawSprite(g, scoreDigits, tens, 57,45+col*11);
            drawSprite(g, scoreDigits, ones, 63,45+col*11);
        }

        g.setColor(0xffcb0f);
        // Anchor 40 is BOTTOM | RIGHT, pinning the label to the bottom-right corner. Anchor 36,
        // used on other screens, is BOTTOM | LEFT.
        g.drawString("\u8FD4\u56DE", getWidth(), getHeight(), 40);
    }

    private void drawHelp(Graphics g, int anchor)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(12, 44, 146);
        g.fillRect(0, 0, 128, 128);
        drawSprite(g, menuFrames, 3, 27, 1);

        g.setColor(0x89FFFF);
        // Shows six lines from creditsScroll, 16 pixels apart. The shift binds looser than the
        // plus, so line k of the page sits at y 1 + (k + 1) * 16, from 17 to 97.
        for(int i = creditsScroll; i < 6 + creditsScroll; i++)
            g.drawString(creditLines[i], 14, 1 + (i - creditsScroll + 1 << 4), 0);

        g.setColor(0xffcb0f);
        g.drawString("\u8FD4\u56DE", getWidth(), getHeight(), 40);
    }

    private void drawQuitConfirm(Graphics g, int anchor)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // From the menu a plain background is used; during play the board stays visible behind a
        // panel.
        if(!inPlay)
        {
            bgAnim.setSequence(0, bgAnim.getOffsetY(), 0);
            bgAnim.paint(g, 0, 0);
        } else
        {
            drawBoard(g);
            g.setColor(12, 44, 146);
            g.fillRect(10, 25, 72, 78);
        }
        drawSprite(g, itemFrames, 0, 20, 1);

        g.setColor(0x89FFFF);
        g.drawString("\u9000\u51FA\u6E38\u620F\uFF1F", 10, 57, 0);

        drawSprite(g, itemFrames, 1, 20, 90);

        g.setColor(0xffcb0f);
        g.drawString("\u786E\u5B9A", 0, getHeight(), 36);
        g.drawString("\u8FD4\u56DE", getWidth(), getHeight(), 40);
    }

    private void drawContinueMenu(Graphics g)
    {
        drawBoard(g);
        drawSprite(g, itemFrames, 0, 20, 1);
        
        // The four entries sit 13 pixels apart from y 36. The selected one is framed by arrow
        // frames 1 and 0 at x 13 and 72.
        if(submenuIndex == 0) {
            drawSprite(g, arrowSprite, 1, 13, 36);
            drawSprite(g, arrowSprite, 0, 72, 36);
            drawSprite(g, seedFrames, 1, 23, 36);
        } else {
            drawSprite(g, seedFrames, 1, 23, 36);
        }

        if(submenuIndex == 1) {
            drawSprite(g, arrowSprite, 1, 13, 49);
            drawSprite(g, arrowSprite, 0, 72, 49);
            drawSprite(g, seedFrames, 2, 23, 49);
        } else {
            drawSprite(g, seedFrames, 2, 23, 49);
        }

        if(submenuIndex == 2) {
            drawSprite(g, arrowSprite, 1, 13, 62);
            drawSprite(g, arrowSprite, 0, 72, 62);
            drawSprite(g, menuFrames, 2, 23, 62);
        } else {
            drawSprite(g, menuFrames, 2, 23, 62);
        }

        if(submenuIndex == 3) {
            drawSprite(g, arrowSprite, 1, 13, 75);
            drawSprite(g, arrowSprite, 0, 72, 75);
            drawSprite(g, menuFrames, 3, 23, 75);
        } else {
            drawSprite(g, menuFrames, 3, 23, 75);
        }

        drawSprite(g, itemFrames, 1, 20, 90);

        g.setColor(0xffcb0f);
        g.drawString("\u786E\u5B9A", 0, getHeight(), 36);

    }

    private void drawModeMenu(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bgAnim.setSequence(0, bgAnim.getOffsetY(), 0);
        bgAnim.paint(g, 0, 0);
        drawSprite(g, itemFrames, 0, 20, 1);

        // The first two entries sit at y 80 + 20 * i - 43, which gives 37 and 57. The third is at
        // 77 and uses frame 4.
        for(int i = 0; i <= 1; i++)
        {
            if(levelMenuIndex == i) {
                drawSprite(g, arrowSprite, 1, 13, 80 + i * 20 - 10 - 33);
                drawSprite(g, arrowSprite, 0, 72, 80 + i * 20 - 10 - 33);
                drawSprite(g, seedFrames, i, 23, 80 + i * 20 - 10 - 33);
            } else {
                drawSprite(g, seedFrames, i, 23, 80 + i * 20 - 10 - 33);
            }
        }
        if(levelMenuIndex == 2) {
            drawSprite(g, arrowSprite, 1, 13, 77);
            drawSprite(g, arrowSprite, 0, 72, 77);
            drawSprite(g, seedFrames, 4, 23, 77);
        } else {
            drawSprite(g, seedFrames, 4, 23, 77);
        }

        drawSprite(g, itemFrames, 1, 20, 90);

        g.setColor(0xffcb0f);
        g.drawString("\u786E\u5B9A", 0, getHeight(), 36);
        g.drawString("\u8FD4\u56DE", getWidth(), getHeight(), 40);
    }

    private void drawLevelSelect(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bgAnim.setSequence(0, bgAnim.getOffsetY(), 0);
        bgAnim.paint(g, 0, 0);
        drawSprite(g, itemFrames, 0, 20, 1);

        drawSprite(g, arrowSprite, 0, 12, 59);
        drawSprite(g, seedFrames, 3, 12, 59);
        // Shows the chosen stage as two digits, from 01 for world 0 stage 0 to 15 for world 2
        // stage 4.
        splitDigits(levelIndex+1+5*worldIndex);
        drawSprite(g, scoreDigits, tens, 55, 61);
        drawSprite(g, scoreDigits, ones, 60, 61);
        drawSprite(g, arrowSprite, 1, 72, 59);

        drawSprite(g, itemFrames, 1, 20, 90);

        g.setColor(0xffcb0f);
        g.drawString("\u786E\u5B9A", 0, getHeight(), 36);
        g.drawString("\u8FD4\u56DE", getWidth(), getHeight(), 40);
    }

    /**
     * Holds the per-state game logic and asset loading; key handling happens in handleInput.
     */
    public void update()
    {
        switch(screenState)
        {
        default:
            break;

        case 1:
            // Two ticks show the splash images with a longer delay each. The third loads the logo
            // the menu draws and moves to state 2.
            if(splashStep < 2)
            {
                GameCanvas.frameDelay = 1500L;
                loadSplashImage(splashStep);
            } else
            {
                GameCanvas.frameDelay = 200L;
                splashImage = null;
                splashImage = loadImage("/logo.png");
                screenState = 2;
            }

            splashStep++;
            break;

        case 2:
            // Called every tick; loadMenuAssets loads only what is null, so later calls change
            // nothing until a game screen drops the menu sheets.
            loadMenuAssets(true);
            inPlay = false;
            break;

        case 3:
            // Leaving the menu: the menu sheets are dropped, the two animators are built and the
            // target groups are filled. Play then starts with animating set, so the stage banner
            // runs first.
            menuFrames = null;
            itemFrames = null;
            splashImage = null;
            seedFrames = null;
            pupAnim = new FrameAnimator(new SpriteData(1, "pup.bin"));
            pupAnim.wrapping = true;
            pupAnim.setSequence(0, pupAnim.getOffsetY(), 0);
            pupAnim.wrapWidth = screenWidth;
            pupAnim.wrapHeight = screenWidth;
            pupAnim.setOffset(105, 122);
            ballAnim = new FrameAnimator(new SpriteData(1, "anim2.bin"));
            ballAnim.wrapping = true;
            ballAnim.setSequence(0, ballAnim.getOffsetY(), 0);
            ballAnim.wrapWidth = screenWidth;
            ballAnim.wrapHeight = screenWidth;
            ballAnim.setOffset(0, 0);
            loadGameAssets();
            resetRound();

            if(timer != null)
            timer.resumeTicking();
            animating = true;
            screenState = 4;
            victoryPending = true;
            break;

        case 4:
            loadGameAssets();
            if(musicOn == 0 && victoryPending)
            {

                victoryPending = false;
            }
            // No move, scoring or game-over check happens while the banner, clear or sweep
            // animation runs.
            if(animating || clearingRows || scrolling)
                break;
            activeColumns[0] = -1;
            activeColumns[1] = -1;
            activeColumns[2] = -1;
            inPlay = true;
            // Created lazily with the current stage's seconds. Case 5 discards it, so each new
            // game gets a fresh one.
            if(timer == null)
            {
                timer = new CountdownTimer(levelTable[levelIndex + (worldIndex * 5)][7]);
                timer.start();
            }
            if(!timer.isRunning())
                timer.setRunning(true);
            // The tick after a scored landing: the piece takes its new type from bonusKind, which
            // is 0 when no bonus row was cleared. The branch below then skips moving once.
            if(pieceLocked)
            {
                piece.setType(bonusKind);
                spriteFrame = 0;
                bonusKind = 0;
            }
            // Moves the piece one step, or two with the down key. A true result from advance means
            // it has landed, and the landing is scored on the next tick.
            if(!keyHeld) {
                if(!pieceLocked)
                {
                    // 正常时下落速度
                    if(dropKeyPressed)
                    {
                        if(piece.advance(2))
                            keyHeld = true;
                    } else
                    {
                        if(piece.advance(1))
                            keyHeld = true;
                    }
                } else {
                    pieceLocked = false;
                }

            } else {
                // Scores the landing and starts the clear animation, which drawDropping finishes.
                keyHeld = false;
                pieceLocked = true;
                scorePieces();
                clearingRows = true;
            }

            // The down key counts for one move only.
            dropKeyPressed = false;
            // Checked on every move tick, so a column at 17 or, outside mode 2, an expired timer
            // sends play to the result screen.
            if(isGameOver())
            {
                showingEvent = true;
                if(musicOn == 0)
                {

                    victoryPending = true;
                }
                screenState = 5;
            }

            // Sets the pup sequence only when it differs, so a running sequence is not restarted
            // each tick.
            switch(animState)
            {
            default:
                break;

            case 0:
                if(pupAnim.sequence != 0)
                    pupAnim.setSequence(0, pupAnim.getOffsetY(), 0);
                break;

            case 1:
                if(pupAnim.sequence != 1)
                    pupAnim.setSequence(1, pupAnim.getOffsetY(), 0);
                break;

            case 2:
                if(pupAnim.sequence != 2)
                    pupAnim.setSequence(2, pupAnim.getOffsetY(), 0);
                break;

            case 3:
                if(pupAnim.sequence != 3)
                    pupAnim.setSequence(3, pupAnim.getOffsetY(), 0);
                break;

            case 4:
                if(pupAnim.sequence != 4)
                    pupAnim.setSequence(4, pupAnim.getOffsetY(), 0);

                break;

            case 5:
                if(pupAnim.sequence != 5)
                    pupAnim.setSequence(5, pupAnim.getOffsetY(), 0);
                break;
            }

            break;

        case 5:
            loadGameAssets();
            // Discarding the timer on every result tick forces a fresh one with the stage's
            // seconds when play resumes.
            timer = null;
            break;

        case 12:
            // Screens 12 to 17 keep the menu sheets loaded. With forMenu false, the arrow sheet is
            // loaded and the logo and star are not.
            loadMenuAssets(false);
            break;

        case 13:
            loadMenuAssets(false);
            break;

        case 15:
            loadMenuAssets(false);
            break;

        case 16:
            loadMenuAssets(false);
            break;

        case 17:
            loadMenuAssets(false);
            break;
        }
    }

    public void handleInput()
    {
        currentKey = getLastKey();
        switch(screenState)
        {
        default:
            break;

        case 1:
            handleSplashInput();
            break;

        case 2:
            handleMenuInput();
            break;

        case 3:
            handleLoadingInput();
            break;

        case 4:
            handleGameInput();
            break;

        case 5:
            // On the result screen all input goes to restartGame, which acts only on KEY_NUM5.
            restartGame();
            break;

        case 12:
            handleScoresInput();
            break;

        case 13:
            handleHelpInput();
            break;

        case 15:
            handleQuitInput();
            break;

        case 16:
            handleContinueInput();
            break;

        case 17:
            handleLevelSelectInput();
            break;

        case 20:
            handleModeInput();
            break;
        }
    }

    private void handleSplashInput()
    {
    }

    private void handleMenuInput()
    {
        // Up and down wrap the four entries 0 to 3. Select opens mode selection, scores, help or
        // quit confirmation for entries 0 to 3.
        switch( currentKey) {
            case -1:
            case KEY_NUM2:
                if(menuIndex == 0) {
                    menuIndex = 3;
                } else {
                    menuIndex--;
                }
                setLastKey(-1);
                break;

            case -2:
            case KEY_NUM8:
                if(menuIndex == 3) {
                    menuIndex = 0;
                } else {
                    menuIndex++;
                }
                setLastKey(-1);
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                if(menuIndex == 0) {
                    screenState = 20;
                    menuIndex = 0;
                } else if(menuIndex == 1) {
                    screenState = 12;
                } else if(menuIndex == 2) {
                    screenState = 13;
                } else {
                    screenState = 15;
                }
                setLastKey(-1);
                break;

        }
    }

    private void handleLoadingInput()
    {
    }

    private void handleGameInput()
    {
        // Keys are dropped while any animation runs, and until a normal play frame has been
        // painted.
        if(animating || clearingRows || scrolling) {
            return;
        } else if(!menuReady) {
            return;
        }
        switch( currentKey) {
            // Once keys 1 and 7 have set all three flags, for example 1, 7, 1, key 9 sets
            // levelProgress to 50, the stage target, so the next landing advances the stage. Keys
            // without their own case reset the flags; the movement and select keys leave them
            // unchanged.
            case KEY_NUM1:
                if(!keyComboA) {
                    keyComboA = true;
                    keyComboB = false;
                    break;
                }
                keyComboC = true;
                break;
            case -2:
            case KEY_NUM8:
                dropKeyPressed = true;
                break;

            case -6:
                // The pause menu keeps the remaining seconds so its continue entry can restore
                // them.
                savedTimer = timer.getSeconds();
                screenState = 16;
                setLastKey(-1);
                break;

            case -5:
            case KEY_NUM5:
                // Only two- and three-tile pieces can swap, and only before they have landed.
                switch(piece.getType()) {
                default:
                    break;
                case 2:
                case 3:
                    if(!keyHeld) {
                        piece.swap();
                        dropRequested = true;
                    }
                    break;
                }
                setLastKey(-1);
                break;

            case -4:
            case KEY_NUM6:
                // Right passes 2 and left passes 1 to canMove and moveIndex. The index changes
                // only when canMove allows it.
                if(piece.canMove(2)) {
                    piece.moveIndex(2);
                }
                break;

            case -3:
            case KEY_NUM4:
                if(piece.canMove(1)) {
                    piece.moveIndex(1);
                }
                break;

            case 0:
                break;

            case KEY_NUM7:
                if(keyComboA) {
                    keyComboB = true;
                    break;
                }
                keyComboA = false;
                keyComboC = false;
                break;

            case KEY_NUM9:
                if(keyComboA && keyComboB && keyComboC) {
                    levelProgress = 50;
                    keyComboA = false;
                    keyComboB = false;
                    keyComboC = false;
                }
                break;

            default:
                keyComboA = false;
                keyComboB = false;
                keyComboC = false;
                break;
        }

    }

    private void restartGame()
    {
        // Only KEY_NUM5 acts. It restarts play from world 0 stage 0 in the current mode, with
        // score, progress and every column reset and the target groups refilled.
        if(currentKey == KEY_NUM5)
        {
            screenState = 4;
            victoryPending = true;
            score = 0;
            for(int i = 0; i < 6; i++) {
                columnHeights[i] = 4;
            }
            levelIndex = 0;
            worldIndex = 0;
            levelProgress = 0;
            clearingRows = false;
            for(int i = 0; i <= 2; i++) {
                rowScored[i] = false;
            }
            if(timer != null)
                timer.setSeconds(levelTable[levelIndex+(worldIndex)*5][7]);
            resetRound();
            setLastKey(-1);
        }
    }

    private void handleScoresInput()
    {
        // The back key returns to the pause menu during play, or else to the main menu.
        if(currentKey == -7)
        {
            if(inPlay)
                screenState = 16;
            else
                screenState = 2;
            setLastKey(-1);
        }
    }

    private void handleHelpInput()
    {
        switch( currentKey) {
            case -7: // backSoftKey
                if(inPlay)
                    screenState = 16;
                else
                    screenState = 2;
                creditsScroll = 0;
                setLastKey(-1);
                break;

            case -2: // down
            case KEY_NUM8:
                // Scrolling down stops when the last six lines are showing, at creditLines.length
                // - 6 (26 for the 32 lines); scrolling up stops at 0.
                if(creditsScroll != creditLines.length - 6)
                    creditsScroll++;
                setLastKey(-1);

                break;

            case -1: // up
            case KEY_NUM2:
                if(creditsScroll != 0)
                    creditsScroll--;
                setLastKey(-1);
                break;
        }
    }

    private void handleQuitInput()
    {
        switch( currentKey) {
            case -7:
                if(inPlay)
                    screenState = 16;
                else
                    screenState = 2;
                setLastKey(-1);
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                // Confirming calls stop() from the base canvas.
                stop();
                break;

        }
    }

    private void handleModeInput()
    {
        switch( currentKey) {
            case -7: // back
                screenState = 2;
                setLastKey(-1);
                break;

            case -6:
            case -5:
                // Only -6 and -5 select here, not KEY_NUM5. Entry 0 loads a game from the first
                // stage, entry 1 opens stage selection, and entry 2 loads a mode 2 game. Each
                // resets score, heights, stage and progress, and the cursor returns to 0.
                if(levelMenuIndex == 0) {
                    screenState = 3;
                    gameMode = 0;
                } else if(levelMenuIndex == 1) {
                    screenState = 17;
                    gameMode = 1;
                } else {
                    screenState = 3;
                    gameMode = 2;
                }
                score = 0;
                for(int i = 0; i < 6; i++) {
                    columnHeights[i] = 4;
                }
                levelIndex = 0;
                worldIndex = 0;
                levelProgress = 0;
                levelMenuIndex = 0;
                setLastKey(-1);
                break;

            case -2:
            case KEY_NUM8:
                if(levelMenuIndex == 2) {
                    levelMenuIndex = 0;
                } else {
                    levelMenuIndex++;
                }
                setLastKey(-1);
                break;

            case -1:
            case KEY_NUM2:
                if(levelMenuIndex == 0) {
                    levelMenuIndex = 2;
                } else {
                    levelMenuIndex--;
                }
                setLastKey(-1);
                break;

        }
    }

    private void handleLevelSelectInput() {
        switch( currentKey) {
            case -7: // back
                screenState = 20;
                setLastKey(-1);
                break;
            case KEY_NUM6:
            case -4: // right
                // Right moves within a world only while the stage number is below the best
                // reached, so with best world 0 stage 3 the cursor stops at stage 3. From stage 4
                // it goes to stage 0 of the next world, up to world 2. Left moves back freely to
                // world 0 stage 0.
                if(levelIndex == 4) {
                    if(worldIndex != 2) {
                        worldIndex++;
                        levelIndex = 0;
                    }
                } else if(worldIndex * 5 + levelIndex < bestWorld * 5 + bestLevel) {
                    levelIndex++;
                }
                setLastKey(-1);
                break;

            case KEY_NUM4:
            case -3: // left
                if(levelIndex == 0) {
                    if(worldIndex != 0) {
                        worldIndex--;
                        levelIndex = 4;
                    }
                } else {
                    levelIndex--;
                }
                setLastKey(-1);
                break;
            case -6: // select
            case -5:
                // Select loads the game at the chosen stage; gameMode is already 1.
                screenState = 3;
                setLastKey(-1);
                break;

        }

    }

    private void handleContinueInput()
    {
        // submenuIndex:
        // 0 continue
        // 1 return to main menu
        // 2 help
        // 3 exit game
        switch( currentKey) {
            case -2: // down
            case KEY_NUM8:
                if(submenuIndex == 3) {
                    submenuIndex = 0;
                } else {
                    submenuIndex++;
                }
                break;

            case -1: // up
            case KEY_NUM2:
                if(submenuIndex == 0) {
                    submenuIndex = 3;
                } else {
                    submenuIndex--;
                }

                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if(submenuIndex == 0) {
                    screenState = 4;
                    // Continue restores the seconds saved when the pause menu opened, so time
                    // spent paused is not counted.
                    timer.setSeconds(savedTimer);
                    submenuIndex = 0;
                } else if(submenuIndex == 1) {
                    screenState = 2;
                    submenuIndex = 0;
                } else if(submenuIndex == 2) {
                    screenState = 13;
                } else {
                    screenState = 15;
                }
                break;
        }
        // The key is cleared after every call here, including keys with no case.
        setLastKey(-1);
    }

    /**仅用load实际需要的资源*/
    private void loadGameAssets() {
        // Called on every play and result tick. Each branch acts only on a change, so after the
        // first call nothing happens until a menu screen has reloaded its sheets.
        if(splashImage != null) {
            splashImage = null;
        }

        if(softStarImage != null) {
            softStarImage = null;
        }

        if(seedFrames != null) {
            seedFrames = null;
        }
        if(menuFrames != null) {
            menuFrames = null;
        }
        if(itemFrames != null) {
            itemFrames = null;
        }
        // The game banners are rebuilt only when missing, for example after loadMenuAssets dropped
        // them.
        if(loopNumberSprite == null) {

            loopNumberImage = loadImage("/loopNumber.png");
            loopNumberSprite = new TileSheet(loopNumberImage, 14, 18);
            loopNumberImage = null;
        }
        if(scoreLabel == null) {
            scoreLabel = loadImage("/score.png");
        }
        if(loopNewImage == null) {
            loopNewImage = loadImage("/loopNew.png");
        }
        if(pupAnim == null)
        {
            pupAnim = new FrameAnimator(new SpriteData(1, "pup.bin"));
            pupAnim.wrapping = true;
            pupAnim.setSequence(0, pupAnim.getOffsetY(), 0);
            pupAnim.wrapWidth = screenWidth;
            pupAnim.wrapHeight = screenWidth;
            pupAnim.setOffset(105, 122);
        }
    }

    private void loadMenuAssets(boolean forMenu)
    {
        // 动画
        if(loopNumberSprite != null) {
            loopNumberSprite = null;
        }

        if(loopNewImage != null) {
            loopNewImage = null;
        }
        if(pupAnim != null) {
            pupAnim = null;
        }

        if(softStarImage == null && forMenu)
            softStarImage = loadImage("/softstar.png");
        if(splashImage == null && forMenu) {
            splashImage = loadImage("/logo.png");
        }
        if(arrowSprite == null && !forMenu)
        {
            arrowImage = loadImage("/arrowhead.png");
            arrowSprite = new TileSheet(arrowImage, 14, 14);
            arrowImage = null;
        }
        if (seedFrames == null) {
            menuSeedImage = loadImage("/menuSeed2.png");
            seedFrames = new TileSheet(menuSeedImage, 49, 13);
            menuSeedImage = null;
        }

        if(menuFrames == null) {
            menuBackgroundImage = loadImage("/menu2.png");
            menuFrames = new TileSheet(menuBackgroundImage, 49, 13);
            menuBackgroundImage = null;
        }

        if(itemFrames == null) {
            menuItemImage = loadImage("/menuItem.png");
            itemFrames = new TileSheet(menuItemImage, 54, 36);
            menuItemImage = null;
        }
    }

    public void onExit() {
        // Calls destroyApp(true) and then notifyDestroyed on Main.instance, ending the MIDlet.
        Main.instance.destroyApp(true);
        Main.instance.notifyDestroyed();
    }
}
