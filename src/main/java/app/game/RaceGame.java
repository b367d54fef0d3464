package app.game;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
//  Race game state: menus, level loading, car physics, tile map and HUD drawing.
//
final class RaceGame
{
    /**
     * Colors passed as 0xRRGGBB ints to Graphics.setColor and to the GameEngine text helpers; the
     * menu, HUD and result screens pick among them.
     */
    private int                      blackColor         = 0x000000;
    private int                      darkRedColor       = 0x660800;
    private int                      redColor           = 0x881000;
    /**
     * The three bar colors shade the car-select stat bars by segment: segments 0 and 1 use
     * lowBarColor, 2 and 3 midBarColor, and 4 and above highBarColor.
     */
    private int                      lowBarColor        = 0xCC0000;
    private int                      midBarColor        = 0xD0D000;
    private int                      highBarColor       = 0x00C000;
    /**
     * On the level brief and result screens goldColor marks the lowest threshold (levelTable
     * offset 3), silverColor the middle one and midBarColor the highest.
     */
    private int                      goldColor          = 0xC08000;
    private int                      silverColor        = 0xD0D0D0;
    /**
     * Colors the weather line of the level brief when the weather code is 1.
     */
    private int                      grayColor          = 0x6060F0;
    /**
     * panelColor draws the one-pixel borders in drawSidePanel; darkRedColor fills its header
     * strips and redColor its body boxes.
     */
    private int                      panelColor         = 0xE08030;
    private int                      shadowColor        = 0x444444;
    private int                      textColor          = 0xDDDDDD;
    private int                      whiteColor         = 0xFFFFFF;

    /**
     * Map size in tiles. loadMap replaces these defaults with the header bytes each time it runs,
     * and every tile loop and camera clamp depends on them.
     */
    private static int               mapHeight          = 120;
    private static int               mapWidth           = 120;
    // game map tile size
    private static byte              tileSize           = 10;

    /**
     * Eight scrolling rows for the menu dirt background: [0] is set to 0, [1] is the row's screen
     * y, and [2] is a random value 0..126 that picks which 32-pixel cell of dirtImage each column
     * shows.
     */
    private int[][]                  scrollRows;
    /**
     * Tile indexes stored as signed bytes and indexed [x][y]. Drawing and collision convert
     * negatives to 0..255 by adding 256, while spawnLevelObjects reads the raw negatives -1..-10
     * as placement markers.
     */
    private byte                     tileMap[][];
    /**
     * Up to 40 cone gates. [0] and [1] hold the first cone's position. [2] is 0 when the second
     * cone sits 40 pixels to the right and 1 when it sits 40 pixels below. [3] is -1 at spawn,
     * then the waypointCount in which the gate was last driven through, or -2 once one of its
     * cones has been knocked.
     */
    private int[][]                  coneSlots;
    /**
     * Up to five waypoint triggers. [0] and [1] hold the position, [2] the orientation as in
     * coneSlots, and [4] the side index 0, 1 or 2 that checkWaypoint uses to enforce driving
     * order.
     */
    private int[][]                  waypoints;
    /**
     * Point 0 is the newest and point 5 the oldest; each point holds x, y and a flag.
     */
    private int                      playerTrail [][][]; // player car trail points

    private Image                    tileSheet;         // holds map tile images
    /**
     * Car strips indexed by carType. loadLevelImages fills only the selected index, and
     * drawPlayerCar reads it through the car's kind field, which spawnLevelObjects sets to
     * carType.
     */
    private Image                    carSprites [];
    private Image                    treeSprite;
    private Image                    tallTreeSprite;
    private Image                    treeShadowSprite;
    private Image                    carShadowSprite;
    /**
     * Holds 12x12 cells whose column is the animation frame and whose row is the actor kind; the
     * menu cursor also draws one of its cells.
     */
    private Image                    particleSheet;
    private Image                    hudSheet;
    /**
     * legalImage and dirtImage are loaded by the constructor; legalImage is released once the
     * opening transition finishes.
     */
    private Image                    legalImage;
    private Image                    dirtImage;
    private Image                    titleImage;
    private Image                    wrxImage;
    private Image                    corImage, corAltImage, wrxAltImage;

    private GameEngine               engine;
    /**
     * A single car; every loop over cars runs exactly once and uses index 0.
     */
    private Actor                    playerCars[] = new Actor[1];
    /**
     * Fixed pool of effect and cone actors. A slot is free when life is 0; life counts down while
     * positive and never expires at -1.
     */
    private Actor                    actors[]     = new Actor[120];
    private SoundPlayer              sfx;
    private OptionsStore             controller;

    /**
     * Incremented once per render call and reset at level start. updateCar uses it to apply
     * minor-axis acceleration on even frames only and friction every fourth frame, and surface
     * rules use it to vary friction.
     */
    private int                      frameCounter;
    /**
     * Cycles from 0 to 7 while the car selection screen is drawn.
     */
    private int                      blinkCounter      = 0;
    /**
     * Shared loop counter used by the constructor, spawnLevelObjects, resetTrail and
     * checkWaypoint, so a method using it must not call another that reassigns it mid-loop.
     */
    private static int               loopIndex;

    /**
     * View size in pixels, taken from GameEngine by the constructor; the halves are precomputed
     * for centring the camera and text.
     */
    static int                       viewWidth;
    private static int               viewHeight;
    private static int               halfViewWidth;
    private static int               halfViewHeight;
    /**
     * World pixel coordinates of the view's top-left corner, recomputed by updateCamera on each
     * level frame.
     */
    private int                      cameraX;
    private int                      cameraY;
    /**
     * Index of the car the camera follows. spawnLevelObjects always sets it to 0, because it
     * clears the car's life just before testing it.
     */
    private static byte              playerIndex;
    /**
     * Car order for drawPlayerCar; holds the single index 0.
     */
    private byte                     playerIndexes[];

    /**
     * 1-based index of the highlighted entry, shared by every menu screen and by car selection.
     */
    private int                      menuSelection     = 1;
    /**
     * Current menu screen. It starts at 13, which draws legalImage, and tick() and switchState()
     * advance it; level play ignores it while inMenus is 0.
     */
    private int                      screenState       = 13;
    /**
     * Best totals, one per difficulty 1, 2 and 3, kept by saveBestScores.
     */
    int                              bestScore1;
    int                              bestScore2;
    int                              bestScore3;
    /**
     * Set by drawPlayerCar to the number of visible cars whose state is non-zero; read by the
     * computer steering.
     */
    private byte                     nearbyCount       = 0;

    /**
     * Car index treated as the human player. Gate and waypoint checks run only when it is 0, and
     * the HUD, labels and steering read this car.
     */
    private static byte              mainPlayerIndex   = 0;

    /**
     * Level index at the moment completeLevel ran. The results screen reads thresholds through it
     * because levelIndex has already advanced on a pass.
     */
    private static int               lastLevel;
    /**
     * Level to resume from through the second main-menu entry; tick() stores levelIndex here after
     * each result.
     */
    static int                       savedLevel;
    /**
     * Row of levelTable in play, 0 to 11; a value of 12 or more means all levels are done.
     */
    static int                       levelIndex;

    // current gas gauge speed
    private static int               speedReadout;
    /**
     * Steps by one per frame toward levelScore, so a change of +40 takes 40 frames to show.
     */
    private static int               displayedScore;      // levelScore line that increments and decrements to rolling digits
    /**
     * All three thresholds are levelTable per-lap values multiplied by waypointGoal.
     */
    private static int               bronzeScore;        // level score required for bronze prize bar
    private static int               silverScore;        // level score required for silver prize bar
    private static int               goldScore;           // level score required for gold prize bar
    static int                       totalScore;          // total of all scores together
    private static int               levelScore;          // score for this level
    /**
     * Holds the limit computed by loadLevelConfig, shown on the level brief.
     */
    private static int               startTime;          // time you started the level with
    /**
     * Decremented once per level frame and shown as minutes (timeLeft / 60) and seconds (the
     * remainder); completeLevel adds what is left to the score.
     */
    private static int               timeLeft;            // when it hits zero, the level ends
    /**
     * Copied from levelTable offset 2. Rain and snow also change grip in checkMapCollision.
     */
    private static int               weather = 0;      // 0 dry, 1 rain, 2 overcast, 3 snow

    /**
     * 1 when input changed the heading on the last frame with no spin, else 0; drives the slide
     * bonus.
     */
    private int                      dirChanged;
    /**
     * Sum of the larger speed component over consecutive steering frames. When steering stops with
     * more than 40 collected, it pays slideCounter / 10 points.
     */
    private int                      slideCounter;

    /**
     * Counts checkMapCollision calls on tiles 25..100; passing 80 pays 30 points and restarts the
     * count. A stopped car, a cone knock and rough tiles reset it.
     */
    private int                      cleanCounter;
    /**
     * Taken from levelTable offset 7; picks the start marker and the required waypoint order.
     */
    private int                      direction; // 1 for normal, -1 for backwards level
    /**
     * Key flags set outside this class. Held flags stay true while a key is down, Pressed flags
     * are cleared after each level frame, and the Released flags are only cleared here.
     */
    static boolean                   upHeld, rightHeld, downHeld, leftHeld, key2Held, key4Held, key6Held,
                                     key8Held, starHeld, poundHeld, selectHeld, startPressed, upPressed,
                                     rightPressed, downPressed, leftPressed, key0Released, poundReleased, key2Pressed, key4Pressed,
                                     key6Pressed, key8Pressed, starPressed, poundPressed;

    /**
     * soundOn is toggled from the menus. difficulty runs 1 to 3, is cycled on the options screen,
     * shortens level times and selects which best score is kept.
     */
    public static int                soundOn  = 0;
    public static int                difficulty = 1;
    /**
     * Counts 0 to 40 in update() while in menus; the key prompt shows only while it is above 20,
     * so the prompt blinks.
     */
    private static int               fadeTimer = 0;
    /**
     * System time before which tick() ignores input. switchState sets it 900 ms ahead, and each
     * handled tick sets it 300 ms ahead.
     */
    private static long              nextInputTime = 0L;

    /**
     * When 1, render draws the skid trail.
     */
    private static int               skidMarksOn = 1;
    /**
     * Besides the skid trail, this also gates the tree sprites in drawTiles and the rain and snow
     * effects.
     */
    public static int                trailsOn = 1;
    /**
     * When 1, direction keys steer toward fixed headings instead of turning the car relative to
     * its current heading.
     */
    private static byte              autoSteer = 0;
    /**
     * 1 when the level was started from the continue entry, so tick() reloads saved progress
     * before loading the level.
     */
    private int                      continueGame = 0;

    /**
     * Above 1 while render plays the opening transition; tick() sets it to 2 in state 12, and
     * render sets it to 1 when the transition ends.
     */
    private int                      transitionStep = 0;
    private String                   text;
    /**
     * The intro message rises two pixels per frame until introTimer passes 30; gameplay, the timer
     * and actors stay frozen until introDone is 1.
     */
    private int                      introTimer        = 0;
    private int                      introDone = 0;
    /**
     * Non-zero while menu screens are shown; render and tick branch on it.
     */
    private int                      inMenus      = 1;
    /**
     * blinkTimer counts up to 13 and back down to 0 once per drawTiles call, with blinkPhase
     * giving the direction.
     */
    private static int               blinkTimer        = 0;

    private static int               blinkPhase        = 0; // 0 = blink to 1, 1 = blink to 0
    /**
     * 25 rain or snow particles. [0] is x and [1] is y in screen pixels; [2] is the direction code
     * for rain or the fall speed 1..6 for snow; [3] is the rain speed factor. A y of -30 marks an
     * idle rain drop.
     */
    private int                      weatherParticles[][];
    /**
     * Camera position at the previous weather draw; the difference shifts particles so they move
     * with the map while the view scrolls.
     */
    private int                      lastCameraX, lastCameraY;

    /**
     * Car chosen on the selection screen, 0..3; even values use the cor strip and odd values the
     * wrx strip.
     */
    private byte                     carType = 0;
    /**
     * Start x of each of the eight heading frames in the car strip, plus an end value. A frame's
     * width is the next entry minus its own; e.g. wrx frame 2 is 75 - 42 = 33 pixels wide.
     * loadLevelImages points this at the matching table.
     */
    private int                      carFrameOffsets [] = { 0, 12, 36, 64, 89, 102, 127, 155, 180 };
    private int                      corFrameOffsets [] = { 0, 12, 36, 64, 89, 102, 127, 155, 180 };
    private int                      wrxFrameOffsets [] = { 0, 14, 42, 75, 103, 118, 146, 179, 208 };
    /**
     * Start x of the shadow frames. drawPlayerCar indexes it with frame % 4, so only entries 0 to
     * 4 are read, and frames 4 to 7 reuse shadows 0 to 3.
     */
    private int                      shadowOffsets [] = { 0, 13, 34, 64, 88, 101, 126, 154, 180 };
    /**
     * Display names per selection entry; shown on the selection screen only.
     */
    private String[] carNames = { "poho rt", "AWD rt", "poho rt2", "AWD rt2" };
    /**
     * Four stat-bar lengths per car, read at (selection - 1) * 4 + n; e.g. entry 2 gives 4, 3, 5
     * and 2. These values are only drawn.
     */
    private int[] carStats = { 3, 2, 6, 4, 4, 3, 5, 2, 2, 6, 5, 6, 1, 4, 5, 6 };

    /**
     * waypointCount starts at 1 and rises on each correctly ordered lap crossing; the level
     * completes when it exceeds waypointGoal (levelTable offset 1).
     */
    private int                      waypointCount, waypointGoal;
    /**
     * Eight ints per level: [0] track number (map file, start heading, time cut), [1] laps, [2]
     * weather, [3..5] per-lap score thresholds, [6] base time, [7] direction 1 or -1. Row 2, for
     * example, loads /maps/level4.MAP with one lap, weather 2 and a bronze target of 350.
     */
    private int[] levelTable  = { 0, 1, 0, 500, 650, 800, 1100, 1,
                                  0, 1, 0, 500, 650, 800, 1100, -1,
                                  3, 1, 2, 350, 500, 700,  950, 1,
                                  0, 1, 1, 500, 650, 800, 1100, 1,
                                  2, 1, 2, 450, 650, 950, 1000, 1,
                                  2, 1, 1, 450, 650, 950, 1000, 1,
                                  3, 1, 0, 350, 500, 700,  950, -1,
                                  0, 1, 1, 500, 650, 800, 1100, -1,
                                  2, 1, 2, 450, 650, 950, 1000, -1,
                                  3, 1, 1, 350, 500, 700, 1000, 1,
                                  0, 1, 3, 500, 650, 800, 1100, 1,
                                  3, 1, 1, 350, 500, 700, 950, -1 };

    /**
     * Gate spacing: the two cones of a gate sit coneOffsetX << 1 = 40 pixels apart, and the
     * trigger boxes are built from these 20-pixel values.
     */
    private int coneOffsetX = 2 * tileSize;
    private int coneOffsetY = 2 * tileSize;
    /**
     * Side index (0..2) of the last waypoint touched; reset to 0 at each level start.
     */
    private int lastWaypointSide;
    /**
     * Last gate slot that scored, so the same gate cannot score twice in a row.
     */
    private int lastConeHit;
    /**
     * Set by switchState. The level branch of render then frees the level images and reloads the
     * HUD after drawing that frame.
     */
    private boolean                  needReset = false;
    private Random                   random = new Random();

    /**
     * Allocates every fixed-size table once, fills the actor pool with idle actors, loads the
     * three menu images, and reads saved settings and progress. View sizes are taken from
     * GameEngine here and are not re-read later.
     */
    RaceGame( GameEngine engine )
    {
        this.engine = engine;
        this.controller = new OptionsStore( this );
        this.sfx = new SoundPlayer( this );
        this.carSprites = new Image[10];
        this.playerIndexes = new byte[1];
        this.playerTrail = new int[1][6][3];
        this.coneSlots = new int[40][4];
        this.waypoints = new int[5][5];
        this.scrollRows = new int[8][3];
        this.weatherParticles = new int[25][4];
        int i;
        // A y of -30 marks each weather particle as idle for drawRain; snow also treats it as idle
        // because it is below 1.
        for(i=0;i<25;  i++ ) {
            this.weatherParticles[i][1] = -30;
        }

        // Rows start 32 pixels apart (i << 5), so the eight 32-pixel dirt rows tile the screen
        // from the top.
        for( i=0; i < 8; i++ )
        {
            scrollRows[i][0] = 0;
            scrollRows[i][1] = i << 5;
            scrollRows[i][2] = randomPositive() % ( 126 + 1 );
        }

        loopIndex = 0;
        while( loopIndex < 1 )
        {
            playerCars[loopIndex] = new Actor( (byte) 0 );
            playerIndexes[loopIndex] = (byte) loopIndex;
            loopIndex++;
        }

        loopIndex = 0;
        while( loopIndex < 120 )
        {
            actors[loopIndex] = new Actor( (byte) 0 );
            loopIndex++;
        }
        // A missing image is skipped by the empty catch, leaving the field null. The two extra
        // random draws only advance the generator.
        try {
            this.legalImage = Image.createImage("/legal.png");
            this.dirtImage = Image.createImage("/menudirt.png");
            this.particleSheet = Image.createImage("/particles.png");
            randomPositive();
            randomPositive();
        } catch (Exception e) { }
        viewWidth = GameEngine.getWidth();
        viewHeight = GameEngine.getHeight();
        halfViewWidth = viewWidth  / 2;
        halfViewHeight = viewHeight / 2;

        controller.loadSettings();
        controller.loadProgress();
    }

    /**
     * Random int passed through Math.abs; callers reduce it with % n, e.g. % 8 for 0 to 7.
     */
    private int randomPositive() {
        return Math.abs(random.nextInt());
    }

    /**
     * Loads the title heading and the HUD sheet. The old sheet reference is dropped and the
     * collector run before the new sheet is decoded, so the old copy can be reclaimed first.
     */
    private void loadHud() {
        try {
        this.titleImage = Image.createImage( "/titleheading.png" );
        // Hud sheet
        this.hudSheet = null;
        System.gc();
        this.hudSheet = Image.createImage( "/hud.png" );
        } catch( Exception e ) { }
    }

    /**
     * Releases only the title image; the HUD sheet stays because the level HUD draws from it.
     */
    private void freeMenuImages() {
        System.out.println("freeing menu images");
        this.titleImage = null;
        System.gc();
    }

    /**
     * Loads the selected car strip with its frame-offset table, then the map tiles, trees, shadows
     * and HUD sheet. A failure stops loading at that image and leaves the later fields as they
     * were.
     */
    private void loadLevelImages() {
        try {
        this.carSprites[0] = null;
        this.carSprites[1] = null;
        this.carSprites[2] = null;
        this.carSprites[3] = null;
        System.gc();
        // carType 0 and 2 share one strip and one offset table, and 1 and 3 share the other. The
        // image is stored at index carType to match the car's kind.
        if( carType == 0 || carType == 2 ) {
            this.carSprites[carType] = Image.createImage( "/corstrip.png" );
            this.carFrameOffsets = this.corFrameOffsets;
        }
        else {
            this.carSprites[carType] = Image.createImage( "/wrxstrip.png" );
            this.carFrameOffsets = this.wrxFrameOffsets;
        }
        System.out.println("Heya line 1");
        this.tileSheet = Image.createImage( "/maptiles.png" );
        System.out.println("Heya line 2");
        this.treeSprite = Image.createImage( "/tree1.png" );
        System.out.println("Heya line 3");
        this.tallTreeSprite = Image.createImage( "/tree2.png" );
        System.out.println("Heya line 4");
        this.carShadowSprite = Image.createImage( "/shadowstrip.png" );
        System.out.println("Heya line 5");
        this.treeShadowSprite = Image.createImage( "/treeshadow.png" );
        System.out.println("Heya line 6");
        // Hud sheet
        this.hudSheet = null;
        System.gc();
        this.hudSheet = Image.createImage( "/hud.png" );
        System.out.println("Heya line 7");
        }
        catch( Exception e ) { }
    }

    /**
     * Releases everything loadLevelImages loaded except the HUD sheet.
     */
    private void freeLevelImages() {
        this.carSprites[0] = null;
        this.carSprites[1] = null;
        this.carSprites[2] = null;
        this.carSprites[3] = null;
        this.treeSprite = null;
        this.tallTreeSprite = null;
        this.carShadowSprite = null;
        this.treeShadowSprite = null;
        this.tileSheet = null;
        System.gc();
    }

    /**
     * Places all six trail points at the car offset by (16, 32), then snaps the camera; the outer
     * loop runs exactly once for the single car.
     */
    private void initPlayerTrail() {
        for(int i=0; i < 1;  i = 1 ) {
        for(byte k = 5; k >= 0; k-- ) {
                         playerTrail[0][k][0] = playerCars[0].x + 16;
                         playerTrail[0][k][1] = playerCars[0].y + 32;

        }
        }
        // snap the camera to the player
        updateCamera ( 1 );
    }

    /**
     * Clears the level, total and displayed scores before a new or continued game.
     */
    private static void resetScoreState() {
        levelScore = 0;
        totalScore = 0;
        displayedScore = 0;
    }

    /**
     * Reads a binary map: four header bytes, of which the second is the width and the fourth the
     * height, then width * height tile bytes. Any exception ends loading silently and keeps
     * whatever was read.
     */
    private void loadMap( String mapFilename )
    {
        System.out.println("Start of loadmap");
        try
        {
            byte buffer[] = new byte[4];
            DataInputStream inputStream = new DataInputStream
                  (getClass().getResourceAsStream( mapFilename));

            // reads tile map width and height from first 4 bytes
            inputStream.read( buffer, 0, 1 );
            // Bytes are signed, so sizes above 127 come back negative and are corrected below;
            // e.g. 0xC8 reads as -56 and becomes 200.
            inputStream.read( buffer, 0, 1 );
            mapWidth = (buffer[0]);

            if( mapWidth < 0) mapWidth = 256 + mapWidth;

            inputStream.read( buffer, 0, 1 );
            inputStream.read( buffer, 0, 1 );
            mapHeight = ( buffer[0]);
            if( mapHeight < 0) mapHeight = 256 + mapHeight;
            System.out.println("map size " + mapWidth + " " + mapHeight);
            // A new array sized from the header keeps every loop over mapWidth and mapHeight in
            // bounds.
            tileMap = new byte[mapWidth][mapHeight];

            for( int j=0; j < mapHeight;  j++ )
            {
                for( int i=0; i < mapWidth;  i++ )
                {
                                 tileMap[i][j] = 0;
                }
            }

            // The file stores tiles row by row, while the array is indexed [column][row].
            for( int j=0; j < mapHeight;  j++ )
            {
                for( int i=0; i < mapWidth;  i++ )
                {
                    // read from stream
                    inputStream.read( buffer, 0, 1 );
                    {
                        // Stored raw and signed; spawnLevelObjects resolves the negative markers
                        // later.
                        tileMap[i][j] = buffer[0];
                    }
                }
            }

            inputStream.close();
            System.out.println("Load Map in closed");
            System.gc();
        }
        catch (Exception loadEx) { }

    }

    /**
     * Resets per-level counters and computes the time limit, score thresholds, direction and
     * weather from row levelIndex of levelTable; does nothing once levelIndex reaches 12. It runs
     * before the brief screen, which shows the results, and again as the level starts.
     */
    private void loadLevelConfig() {
        if(levelIndex >= 12) return;
         slideCounter = 0;
         cleanCounter = 0;
         levelScore = 0;
         displayedScore = 0;
         lastWaypointSide = 0;
         lastConeHit = 0;
         waypointCount = 1;
         // The row base is levelIndex << 3 because each row has eight entries.
         waypointGoal = levelTable[(levelIndex << 3) + 1];

         timeLeft = levelTable[(levelIndex << 3)  + 6];
         // Rain (weather 1) adds 120 to the base time and weather 3 adds 60.
         if( levelTable[(levelIndex << 3) + 2] == 1 ) {
             timeLeft += 120;
         }
         if( levelTable[(levelIndex << 3) + 2] == 3 ) {
             timeLeft += 60;
         }
        // Each difficulty step above 1 subtracts 60, 80 or 70 for tracks 2, 1 and 0; track 3 gets
        // no cut. Example: row 0 at difficulty 2 gives 1100 - 70 = 1030, times one lap.
        if( levelTable[((levelIndex << 3) )] == 2 ) timeLeft -= (difficulty - 1) * 60;
        if( levelTable[((levelIndex << 3) )] == 1 ) timeLeft -= (difficulty - 1) * 80;
        if( levelTable[((levelIndex << 3) )] == 0 ) timeLeft -= (difficulty - 1) * 70;
         // The limit scales with laps, and startTime keeps the unspent value for the brief screen.
         startTime = timeLeft *= waypointGoal;

         // Thresholds also scale with laps; e.g. 500 per lap over two laps needs 1000.
         bronzeScore = levelTable[(levelIndex << 3) + 3] * waypointGoal;
         silverScore = levelTable[(levelIndex << 3) + 4] * waypointGoal;
         goldScore = levelTable[(levelIndex << 3) + 5] * waypointGoal;

         direction = levelTable[((levelIndex << 3) + 7)];
         speedReadout = 0;
         weather = levelTable[(levelIndex << 3 ) + 2];

    }

    /**
     * Resets car 0 to a fresh state and sets its start heading from the track and direction. It
     * then scans the map once, turning marker tiles into waypoints, cone gates and the start
     * position, and each consumed marker becomes tile 51. The cone and waypoint tables must be
     * cleared before this runs.
     */
    private void spawnLevelObjects() {

        for( int j=0; j < 1;  j++ )
        {
            // Clearing life makes the free-slot test below settle on slot 0.
            playerCars[0].life = 0;
        }

        int freeSlot;
        // The loop body is empty; with life already 0 the condition fails at once and freeSlot
        // stays 0.
        for ( freeSlot = 0; freeSlot < 1 && playerCars[0].life != 0; freeSlot = 1) { }

        byte playerSlot;
        if( freeSlot == 1 )  playerSlot = 1;
        else
        {
            playerCars[0].x = 10;
            playerCars[0].y = 10;

            // This 160,160 start is replaced below by the 200,200 default and then by the start
            // marker.
            playerCars[0].x <<= 4;
            playerCars[0].y <<= 4;
            playerCars[0].z = 0;
            playerCars[0].xSpeed = 0;
            playerCars[0].ySpeed = 0;
            playerCars[0].zSpeed = 0;
            playerCars[0].spin = 0;
            playerCars[0].gravity = 1;
            playerCars[0].throttle = 0;
            playerCars[0].frame = 0;
            playerCars[0].kind = carType;
            playerCars[0].state = 0;
            playerCars[0].aiMode = 1;
            playerCars[0].frameCount = 4;
            playerCars[0].frameDelay = 2;
            playerCars[0].life = 100;
            playerCars[0].friction = 2;
            playerCars[0].acceleration = 1;
            playerCars[0].maxSpeed = 10;
            playerCars[0].aiMode = 2;
            playerCars[0].width = 20;
            playerCars[0].height = 16;
            // direction gets 4..11 and heading 0..14 at random; the heading is overwritten below
            // from the level row.
            playerCars[0].direction = (byte) (4 + (randomPositive() % 8));
            playerCars[0].heading = (byte) (randomPositive() % 15);
            loopIndex = 0;
            playerSlot = 0;
        }

        playerIndex = playerSlot;
        mainPlayerIndex = playerSlot;

        // Default position, kept if the map has no start marker for this direction.
        playerCars[playerIndex].x = 20 * tileSize;
        playerCars[playerIndex].y = 20 * tileSize;
        int startingQuad;
        // Start heading by track: tracks 0, 1 and 3 face one way forward and the opposite way
        // reversed, and track 2 always starts at heading 4. As updateCar applies them, heading 0
        // is up, 4 right, 8 down and 12 left.
        if( levelTable[(levelIndex << 3)] == 0 ) {
            startingQuad = levelTable[(levelIndex << 3) + 7];
            if(startingQuad == 1) playerCars[playerIndex].heading = 4;
            else playerCars[playerIndex].heading = 0xC;
        }
        if( levelTable[(levelIndex << 3)] == 1 ) {
            startingQuad = levelTable[((levelIndex << 3) + 7)];
            if(startingQuad == 1) playerCars[playerIndex].heading = 6;
            else playerCars[playerIndex].heading = 0xE;
        }
        if( levelTable[(levelIndex << 3)] == 2 ) {
            startingQuad = levelTable[((levelIndex << 3) + 7)];
            playerCars[playerIndex].heading = 4;
        }
        if( levelTable[(levelIndex << 3)] == 3 ) {
            startingQuad = levelTable[((levelIndex << 3) + 7)];
            if(startingQuad == 1) playerCars[playerIndex].heading = 2;
            else playerCars[playerIndex].heading = 8;
        }

        int coneCount = 0;
        int waypointSlot = 0;
        for(int j=0; j < mapHeight;  j++)
        {
            for(int i=0; i < mapWidth;  i++)
            {
                // Raw negative bytes are markers, tested before any conversion to 0..255.
                switch (tileMap[i][j]) {
                // Markers -10, -8 and -6 are vertical waypoints with side (|code| - 6) / 2, giving
                // 2, 1 and 0. They are placed 6 pixels right of the tile's left edge and 28 pixels
                // above its top.
                case -10:
                case -8:
                case -6:
                           waypoints[waypointSlot][0] = i * tileSize + 6;
                           waypoints[waypointSlot][1] = j * tileSize - (coneOffsetX << 1) + 12;
                           waypoints[waypointSlot][2] = 1;
                           waypoints[waypointSlot][4] = (Math.abs(tileMap[i][j]) - 6) / 2;
                           tileMap[i][j] = 51;
                           System.out.println("waypoint spawned at " + i + " " + j );
                           waypointSlot++;
                           break;
                // Markers -9, -7 and -5 are horizontal waypoints with side (|code| - 5) / 2, again
                // 2, 1 and 0. They are placed 34 pixels left of the tile and 12 below its top.
                case -9:
                case -7:
                case -5:
                           waypoints[waypointSlot][0] = i * tileSize - (coneOffsetX << 1) + 6;
                           waypoints[waypointSlot][1] = j * tileSize + 12;
                           waypoints[waypointSlot][2] = 0;
                           waypoints[waypointSlot][4] = (Math.abs(tileMap[i][j]) - 5) / 2;
                           tileMap[i][j] = 51;
                           System.out.println("waypoint spawned at " + i + " " + j );
                           waypointSlot++;
                           break;
                // Marker -4 is a vertical gate made of two permanent cone actors (kind 3, life -1)
                // 40 pixels apart in y. Each cone gets friction 1 and carries the gate slot in its
                // direction field, so a knocked cone can be traced back to its gate.
                case -4: coneSlots[coneCount][0] = i * tileSize + 6;
                           coneSlots[coneCount][1] = j * tileSize - coneOffsetX + 12;
                           coneSlots[coneCount][2] = 1;
                           coneSlots[coneCount][3] = -1;
                           tileMap[i][j] = 51;
                           System.out.println("cone spawned at " + i + " " + j
                                   + " " + coneOffsetX + " "
                                   + coneSlots[coneCount][0] + " " + coneSlots[coneCount][1] );
                           loopIndex = spawnActor( 3, coneSlots[coneCount][0],
                                               coneSlots[coneCount][1], 0,
                                               0, 1, -1, 0,
                                               9, 4, 1 );
                           actors[loopIndex].direction = (byte) coneCount;
                           actors[loopIndex].friction = 1;
                           loopIndex = spawnActor( 3,
                                                      coneSlots[coneCount][0],
                                                      coneSlots[coneCount][1] + (coneOffsetX << 1), 0,
                                              0, 1, -1, 0,
                                              9, 4, 1 );
                                    actors[loopIndex].friction = 1;
                                    actors[loopIndex].direction = (byte) coneCount;

                           coneCount++;
                           break;
                // Marker -3 is the horizontal form, with the second cone 40 pixels to the right.
                case -3: coneSlots[coneCount][0] = i * tileSize - coneOffsetX + 6;
                           coneSlots[coneCount][1] = j * tileSize + 12;
                           coneSlots[coneCount][2] = 0;
                           coneSlots[coneCount][3] = -1;
                           tileMap[i][j] = 51;
                           System.out.println("cone spawned at " + i + " " + j
                                   + " " + coneOffsetX + " "
                                   + coneSlots[coneCount][0] + " " + coneSlots[coneCount][1] );
                           loopIndex = spawnActor( 3, coneSlots[coneCount][0],
                                               coneSlots[coneCount][1], 0,
                                               0, 1, -1, 0,
                                               9, 4, 1 );
                           actors[loopIndex].friction = 1;
                           actors[loopIndex].direction = (byte) coneCount;
                           loopIndex = spawnActor( 3,
                                                      coneSlots[coneCount][0] + (coneOffsetX << 1),
                                                      coneSlots[coneCount][1], 0,
                                              0, 1, -1, 0,
                                              9, 4, 1 );
                                    actors[loopIndex].friction = 1;
                                    actors[loopIndex].direction = (byte) coneCount;
                           coneCount++;
                           break;
                // Start markers: -2 is used on reversed levels and -1 on forward ones. The marker
                // not used stays in the map, where as unsigned 254 or 255 it falls in no drawing
                // or solid range.
                case -2: if( direction == -1 ) {
                           playerCars[playerIndex].x = i * tileSize;
                           playerCars[playerIndex].y = j * tileSize + tileSize;
                           tileMap[i][j] = 51;
                           System.out.println("player spawned at " + i + " " + j );
                        }
                           break;
                case -1: if( direction == 1 ) {
                           // The start x is the tile's left edge and the start y is its bottom
                           // edge.
                           playerCars[playerIndex].x = i * tileSize;
                           playerCars[playerIndex].y = j * tileSize + tileSize;
                           tileMap[i][j] = 51;
                           System.out.println("player spawned at " + i + " " + j );
                        }
                           break;
                default:
                           break;
                }
            }
        }
        System.out.println("" + coneCount + " cones detected");
        System.out.println ( "" + waypointSlot + " waypoints detected");
        System.out.println ( "restarted creatures");
    }

    //
    //  Handles scrolling the tile map to smoothly follow player
    //
    private void updateCamera( int snapToPosition )
    {
         // Without snapping, the camera moves halfway to the car-centred target each frame; e.g.
         // cameraX 100, car x 300 and halfViewWidth 88 give (100 + 300 - 88) / 2 = 156.
         if( snapToPosition == 0 ) {
            cameraX = ( cameraX + playerCars[playerIndex].x - halfViewWidth ) / 2;
            cameraY = ( cameraY + playerCars[playerIndex].y - halfViewHeight ) / 2;
        }
         else {
            cameraX = playerCars[playerIndex].x - halfViewWidth;
            cameraY = playerCars[playerIndex].y - halfViewHeight;
        }

        // scroll boundary checks
        if( cameraX < 0 ) cameraX = 0;
        // The clamps keep the view inside the map's pixel area; the largest x is the map width in
        // pixels minus the view width.
        if( cameraX > mapWidth * tileSize - viewWidth )
        { cameraX = mapWidth * tileSize - viewWidth; }
        if( cameraY < 0 ) cameraY = 0;
        if( cameraY >
            mapHeight * tileSize - viewHeight  + tileSize * 0 )
        {
            cameraY = mapHeight * tileSize - viewHeight  + tileSize * 0;
        }

    }

    //
    //  Draws specified layer portion of tile map to back buffer
    //
    private void drawTiles( Graphics gr, int layerIndex )
    {
         // Ping-pongs blinkTimer between 0 and 13; this runs twice per frame, once per layer.
         if( blinkPhase == 0 ) {
             blinkTimer++;
             if( blinkTimer > 12 ) {
                 blinkPhase = 1;
             }
         }
         else {
             blinkTimer--;
             if( blinkTimer < 1 ) {
                 blinkPhase = 0;
             }
         }

        // calc tiles to draw based on x, y values from camera attributes
        int iTileStartX  = cameraX / tileSize;
        int iTileStartY  = cameraY / tileSize;
        // Covers the view plus a partial tile when the size is not a multiple of 10; e.g. a
        // 176-pixel view gives 17 + 1 + 1 = 19 columns.
        int iTileStopX   = iTileStartX + viewWidth  / tileSize + 1;
        int iTileStopY   = iTileStartY + viewHeight / tileSize + 1;
        // add one tile edge to map
        if( viewWidth  % tileSize != 0 ) iTileStopX++;
        if( viewHeight % tileSize != 0 ) iTileStopY++;

        // offset within the edge tiles
        int iPixelOffsetX = cameraX - ( iTileStartX * tileSize );
        // Pixel offset of the camera inside its first tile; e.g. cameraX 156 gives 6.
        int iPixelOffsetY = cameraY - ( iTileStartY * tileSize );

        if( iTileStartX < 0 ) iTileStartX = 0;
        if( iTileStartY < 0 ) iTileStartY = 0;

        // The range is widened by up to four tiles left and up (fewer at the map edge), and by one
        // column and two rows right and down, so sprites anchored to tiles just outside the view
        // still get drawn.
        int parallaxTiles = 4;
        int parallaxTiles2 = 4;

        // prevent screen edges from cutting off upper or left layers beyond map
        if( iTileStartX - 4 < 0 ) parallaxTiles = iTileStartX;
        if( iTileStartY - 4 < 0 ) parallaxTiles2 = iTileStartY;

        iTileStartX -= parallaxTiles;
        iTileStartY -= parallaxTiles2;
        iTileStopX++;
        iTileStopY+=2;

        // Clamping to the map keeps indexing in bounds.
        if(iTileStopX > mapWidth) iTileStopX = mapWidth;
        if(iTileStopY > mapHeight) iTileStopY = mapHeight;

       for( int j = iTileStartY; j < iTileStopY; j++ )
        {
           for( int i = iTileStartX; i < iTileStopX; i++ )
            {
                int tileIndex;

                if( ( tileIndex = tileMap[i][j] ) < 0 ) tileIndex = 256 + tileIndex;

                // Layer 0 draws every tile below 222 except 24 and 214. Layer 1 draws only 24 and
                // 214, after the actors and car, so those tiles cover them.
                if( ( (layerIndex == 0 && tileIndex < 222  && tileIndex != 24 && tileIndex != 214 ) ) ||
                    (( layerIndex == 1 && ( tileIndex == 24 || tileIndex == 214 ) )) ) {

                    // Subtracting the widening margin again cancels it: the result is (i - first
                    // visible column) * tileSize minus the pixel offset.
                    int iTileX = ( i - iTileStartX - parallaxTiles ) * tileSize - iPixelOffsetX;
                    int iTileY = ( j - iTileStartY - parallaxTiles2 ) * tileSize - iPixelOffsetY;

                    // The sheet is 20 tiles wide. Tile 47, for example, is row 2, column 7, so the
                    // sheet is drawn at (-70, -20) relative to the tile and clipped to one tile.
                    int simpleTilePositionY = tileIndex / 20;
                    int simpleTilePositionX = tileIndex - simpleTilePositionY * 20 ;

                    // Only tiles at least partly on screen are drawn.
                    if(  iTileX < viewWidth && iTileY < viewHeight && iTileX > -tileSize && iTileY > -tileSize ) {
                        gr.setClip( iTileX, iTileY, tileSize, tileSize );
                        gr.drawImage( this.tileSheet, iTileX - simpleTilePositionX * tileSize , iTileY - simpleTilePositionY * tileSize,
                                Graphics.TOP|Graphics.LEFT );
                    }
                }
                    // Tile 221 gets a tree sprite and its shadow on layer 1 when trailsOn is 1.
                    // The tree is bottom-anchored on the tile's top edge, so it rises above the
                    // tile.
                    if(trailsOn == 1 && layerIndex == 1 && tileIndex == 221 ) {
                        int iTileX = ( i - iTileStartX - parallaxTiles ) * tileSize - iPixelOffsetX;
                        int iTileY = ( j - iTileStartY - parallaxTiles2 ) * tileSize - iPixelOffsetY;
                        gr.setClip( 0, 0, viewWidth, viewHeight );
                        gr.drawImage( this.treeSprite, iTileX - 10, iTileY,
                                Graphics.BOTTOM|Graphics.LEFT );
                        gr.drawImage( this.treeShadowSprite, iTileX + 4, iTileY + 10,
                                Graphics.TOP|Graphics.LEFT );
                    }
                    // Tile 222 draws the sheet cell at column 1, row 11 on both layers, and on
                    // layer 1 adds a tall tree with a shadow when trailsOn is 1.
                    if( tileIndex == 222 ) {
                        int iTileX = ( i - iTileStartX - parallaxTiles ) * tileSize - iPixelOffsetX;
                        int iTileY = ( j - iTileStartY - parallaxTiles2 ) * tileSize - iPixelOffsetY;

                    gr.setClip( iTileX, iTileY, tileSize, tileSize );
                    gr.drawImage( this.tileSheet, (iTileX - tileSize ) , (iTileY - (11 * tileSize)),
                                    Graphics.TOP|Graphics.LEFT );

                        if( layerIndex == 1 && trailsOn == 1 ) {
                            gr.setClip( 0, 0, viewWidth, viewHeight );
                            gr.drawImage( this.tallTreeSprite, iTileX - 10, iTileY,
                                        Graphics.BOTTOM|Graphics.LEFT );
                            gr.drawImage( this.treeShadowSprite, iTileX + 4, iTileY + 10,
                                    Graphics.TOP|Graphics.LEFT );
                        }
                    }
                }
       }
       // Leaves the full-view clip in place for the next drawing call.
       gr.setClip( 0, 0, viewWidth, viewHeight );
    }

    // applies acceleration in the facing direction, friction, spin and height to an actor
    private void updateCar( Actor actor, byte moveX, byte moveY, int actorIndex )
    {
        {
            // Acceleration and animation run only while throttle is non-zero; a throttle of -1
            // pushes against the heading.
            if( actor.throttle != 0 )
            {
                actor.frame++;

                // frame counts through frameCount * frameDelay ticks before wrapping; e.g. 4
                // frames with delay 2 count 0..7.
                if( actor.frame >= actor.frameCount * actor.frameDelay ) { actor.frame = 0; }

                // Diagonal headings 2, 6, 10 and 14 push both axes fully. Odd headings push the
                // minor axis only on even frames, giving it half the acceleration. moveX and moveY
                // let collision retries turn off one axis.
                switch( actor.heading ) {

                case 0:
                    if( moveY == 1 ) { actor.ySpeed -= actor.acceleration * actor.throttle; }
                    break;

                case 1:
                    if( moveX == 1 && frameCounter % 2 == 0 ) { actor.xSpeed += actor.acceleration * actor.throttle; }
                    if( moveY == 1 ) { actor.ySpeed -= actor.acceleration * actor.throttle; }
                    break;

                case 2:
                    if( moveX == 1 ) { actor.xSpeed += actor.acceleration * actor.throttle; }
                    if( moveY == 1 ) { actor.ySpeed -= actor.acceleration * actor.throttle; }
                    break;

                case 3:
                    if( moveX == 1 ) { actor.xSpeed += actor.acceleration * actor.throttle; }
                    if( moveY == 1 && frameCounter % 2 == 0 ) { actor.ySpeed -= actor.acceleration * actor.throttle; }
                    break;

                case 4:
                    if( moveX == 1 ) { actor.xSpeed += actor.acceleration * actor.throttle; }
                    break;

                case 5:
                    if( moveX == 1 ) { actor.xSpeed += actor.acceleration * actor.throttle; }
                    if( moveY == 1 && frameCounter % 2 == 0 ) { actor.ySpeed += actor.acceleration * actor.throttle; }
                    break;

                case 6:
                    if( moveX == 1 ) { actor.xSpeed += actor.acceleration * actor.throttle; }
                    if( moveY == 1 ) { actor.ySpeed += actor.acceleration * actor.throttle; }
                    break;

                case 7:
                    if( moveX == 1 && frameCounter % 2 == 0 ) { actor.xSpeed += actor.acceleration * actor.throttle; }
                    if( moveY == 1 ) { actor.ySpeed += actor.acceleration * actor.throttle; }
                    break;

                case 8:
                    if( moveY == 1 ) { actor.ySpeed += actor.acceleration * actor.throttle; }
                    break;

                case 9:
                    if( moveX == 1 && frameCounter % 2 == 0 ) { actor.xSpeed -= actor.acceleration * actor.throttle; }
                    if( moveY == 1 ) { actor.ySpeed += actor.acceleration * actor.throttle; }
                    break;
                case 10:
                    if( moveX == 1 ) { actor.xSpeed -= actor.acceleration * actor.throttle; }
                    if( moveY == 1 ) { actor.ySpeed += actor.acceleration * actor.throttle; }
                    break;

                case 11:
                    if( moveX == 1 ) { actor.xSpeed -= actor.acceleration * actor.throttle; }
                    if( moveY == 1 && frameCounter % 2 == 0 ) { actor.ySpeed += actor.acceleration * actor.throttle; }
                    break;
                case 12:
                    if( moveX == 1 ) { actor.xSpeed -= actor.acceleration * actor.throttle; }
                    break;
                case 13:
                    if( moveX == 1 ) { actor.xSpeed -= actor.acceleration * actor.throttle; }
                    if( moveY == 1 && frameCounter % 2 == 0 ) { actor.ySpeed -= actor.acceleration * actor.throttle; }
                    break;
                case 14:
                    if( moveX == 1 ) { actor.xSpeed -= actor.acceleration * actor.throttle; }
                    if( moveY == 1 ) { actor.ySpeed -= actor.acceleration * actor.throttle; }
                    break;
                case 15:
                    if( moveX == 1 && frameCounter % 2 == 0 ) { actor.xSpeed -= actor.acceleration * actor.throttle; }
                    if( moveY == 1 ) { actor.ySpeed -= actor.acceleration * actor.throttle; }
                    break;
                default:
                    break;
                }

                // Each axis is clamped separately to ±maxSpeed, so a diagonal can reach maxSpeed
                // on both axes.
                byte maxSpeed = actor.maxSpeed;

                if( actor.xSpeed > maxSpeed ) { actor.xSpeed = maxSpeed; }
                if( actor.ySpeed > maxSpeed ) { actor.ySpeed = maxSpeed; }
                if( actor.xSpeed < -maxSpeed ) { actor.xSpeed = (byte)(-maxSpeed); }
                if( actor.ySpeed < -maxSpeed ) { actor.ySpeed = (byte)(-maxSpeed); }

            }

            // friction
            if( (frameCounter % 4 == 0) ) {
                         // Every fourth frame, speeds and spin move toward zero by friction
                         // without crossing it; e.g. an xSpeed of 1 with friction 2 becomes 0, not
                         // -1.
                         if( actor.xSpeed > 0 ) { actor.xSpeed -= actor.friction; if( actor.xSpeed < 0 ) { actor.xSpeed = 0; } }
                         if( actor.xSpeed < 0 ) { actor.xSpeed += actor.friction; if( actor.xSpeed > 0 ) { actor.xSpeed = 0; } }
                         if( actor.ySpeed > 0 ) { actor.ySpeed -= actor.friction; if( actor.ySpeed < 0 ) { actor.ySpeed = 0; } }
                         if( actor.ySpeed < 0 ) { actor.ySpeed += actor.friction; if( actor.ySpeed > 0 ) { actor.ySpeed = 0; } }
                        if( actor.spin > 0 ) { actor.spin -= actor.friction; if( actor.spin < 0 ) { actor.spin = 0; } }
                        if( actor.spin < 0 ) { actor.spin += actor.friction; if( actor.spin > 0 ) { actor.spin = 0; } }
            }

            // apply changes to velocity vectors
            actor.x += actor.xSpeed;
            actor.y += actor.ySpeed;
            actor.z += actor.zSpeed;

            // Spin turns the heading by spin / 5 steps per frame, e.g. spin 12 gives +2; because
            // of truncation, a spin below 5 does not turn the car.
            actor.heading += actor.spin / 5;

            // Wrapping jumps only to the far end: -1 becomes 15 and 16 becomes 0.
            if( actor.heading < 0 ) { actor.heading = 15; }
            if( actor.heading > 15 ) { actor.heading = 0; }

            // gravity, cones bounce when landing
            if( actor.z < 1 )
            {
                // A landing cone bounces back up with its fall speed less 2, e.g. -6 becomes 4;
                // every other actor stops at z 0.
                if( actor.kind == 3 && actor.zSpeed < 0 ) { actor.zSpeed = (byte) Math.max( -actor.zSpeed - 2, 0 ); }
                        else { actor.zSpeed = 0; }
                             actor.z = 0;
                  }
                  else actor.zSpeed -= actor.gravity;

                       // Cone rotation frame
                  if( actor.kind == 3 && actor.xSpeed == 0 && actor.ySpeed == 0 && actor.zSpeed == 0 ) {
                        // A resting cone steps its frame back to 0.
                        actor.frame--;

                                   if( actor.frame < 0 ) actor.frame = 0;
                  }

                          // The main car shows frame 0 when stopped.
                          if( actor.xSpeed == 0 && actor.ySpeed == 0 && actorIndex == mainPlayerIndex ) actor.frame = 0;
        }

    }

    /**
     * Claims the first free actor slot, resets its common fields, then applies the arguments. It
     * returns the slot index, or 120 when the pool is full, which callers must check before
     * indexing. Actors spawn with heading 0 and throttle 1, so any with acceleration above 0 drift
     * upward each frame, up to maxSpeed.
     */
    private int spawnActor(int type, int x, int y, int xSpeed, int ySpeed, int gravity,
            int life, int acceleration, int maxSpeed, int frameCount, int frameDelay)
    {
        int slotIndex;

        for( slotIndex = 0; slotIndex < 120; slotIndex++ )
        {
            if( actors[slotIndex].life == 0 ) {
                actors[slotIndex].life = 20;
                actors[slotIndex].width = 8;
                actors[slotIndex].height = 8;
                actors[slotIndex].x = x;
                actors[slotIndex].y = y;
                actors[slotIndex].frame = 0;
                actors[slotIndex].xSpeed = 0;
                actors[slotIndex].ySpeed = 0;
                actors[slotIndex].kind = (byte) type;
                actors[slotIndex].heading = 0;
                actors[slotIndex].aiMode = 1;
                actors[slotIndex].throttle = 1;
                actors[slotIndex].friction = 0;
                actors[slotIndex].frameCount = 0;
                actors[slotIndex].frameDelay = 1;
                break;
            }
        }

        if( slotIndex < 120 )
        {
            actors[slotIndex].kind = (byte) type;
            actors[slotIndex].xSpeed = (byte) xSpeed;
            actors[slotIndex].ySpeed = (byte) ySpeed;
            actors[slotIndex].zSpeed = 0;
            actors[slotIndex].gravity = (byte) gravity;

            // A life of -1 marks a permanent actor; positive values count down each frame in
            // updateActors.
            actors[slotIndex].life = life;

            actors[slotIndex].acceleration = (byte) acceleration;
            actors[slotIndex].maxSpeed = (byte) maxSpeed;
            actors[slotIndex].frameCount = (byte)frameCount;
            actors[slotIndex].frameDelay = (byte)frameDelay;

        }

        return slotIndex;
    }

    /**
     * Advances every live actor by one frame through updateCar. For cones it also handles knocks
     * from the car, the knock penalty and blocking on wall tiles.
     */
    private void updateActors()
    {
        int  prevX, prevY;
        ScoreData    scoreData = new ScoreData();

        for( byte i = 0; i < 120; i++ )
        {
            if( actors[i].life != 0 )
            {
                // Permanent actors (life -1) never count down.
                if( actors[i].life != -1 ) { actors[i].life--; }
                prevX = actors[i].x;
                prevY = actors[i].y;

                updateCar ( actors[i], (byte)1, (byte)1, i );

                if( actors[i].frame >= actors[i].frameCount * actors[i].frameDelay ) { actors[i].frame = 0; }

                // cones get knocked by the car
                if(actors[i].kind == 3) {
                    // The cone box is centred on the cone's previous x, with its bottom at the
                    // previous y.
                    scoreData.width = actors[i].width;
                    scoreData.height = actors[i].height;
                    scoreData.x = prevX - actors[i].width / 2;
                    scoreData.y = prevY - actors[i].height;

                    for( int ik = 0; ik < 1; ik++ )
                    {
                        // Overlap test against the car's box shrunk by 4 pixels on each side.
                        if( playerCars[0].life > 0 && actors[i].life != 0 && scoreData.x <= playerCars[0].x + playerCars[0].width / 2 - 4
                                    && scoreData.x + scoreData.width >= playerCars[0].x - playerCars[0].width / 2 + 4
                                    && scoreData.y <= playerCars[0].y - 4 && scoreData.y + scoreData.height
                                    >= playerCars[0].y - playerCars[0].height + 4 ) {

                                // The cone takes one and a half times the car's speed; e.g. an
                                // xSpeed of 6 gives 9.
                                actors[i].xSpeed = (byte) (playerCars[0].xSpeed + (playerCars[0].xSpeed / 2));
                                actors[i].ySpeed = (byte) (playerCars[0].ySpeed +
                                        (playerCars[0].ySpeed / 2));
                             // Only a grounded cone is launched. Its zSpeed is 2 plus a random
                             // 0..(|xSpeed| + |ySpeed|) / 2, so speeds of 6 and 4 give 2 to 7.
                             if (  actors[i].z == 0 ) {
                                 actors[i].zSpeed = (byte) (2 + (randomPositive() % (1 + (Math.abs( playerCars[0].xSpeed )
                                     + Math.abs( playerCars[0].ySpeed )) / 2)));
                             }

                             // Random jitter of -3..3 on each axis.
                             actors[i].xSpeed += randomPositive() % 7 - 3;
                             actors[i].ySpeed += randomPositive() % 7 - 3;

                         // For gate slots 1..39, the first knock costs 40 points (floored at 0),
                         // resets the clean-driving counter and marks the gate -2. A gate marked
                         // -2 scores no more, and later knocks on it cost nothing.
                         if(actors[i].direction > 0 &&  actors[i].direction < 40
                                 && coneSlots[actors[i].direction][3] != -2) {
                             int labelSlot;
                             if( (labelSlot = spawnActor( 10, playerCars[mainPlayerIndex].x,
                                                          playerCars[mainPlayerIndex].y - 12,
                                                          playerCars[mainPlayerIndex].xSpeed,
                                                          playerCars[mainPlayerIndex].ySpeed - 1, -1, 15,
                                   1, 2, 0, 0 ) ) < 120 ) {
                                    actors[labelSlot].label = StringTable.get(95) + " -" + 40;
                              }
                             sfx.play(0);

                             if( (levelScore -= 40) < 0 ) levelScore = 0;
                             coneSlots[actors[i].direction][3] = -2;
                             cleanCounter = 0;
                         }
                         }
                    }

                    // Tiles 138..185, or any position off the map, block the cone, as does running
                    // out of life; the cone is put back and stopped.
                    int tileX = scoreData.x / tileSize;
                    int tileY = scoreData.y / tileSize;
                    boolean isSolid;
                    if( tileX >= 0 && tileY >= 0 && tileY <= mapHeight-1 && tileX <= mapWidth-1) {
                            int tileIndex;
                            if( ( tileIndex = tileMap[tileX][tileY] ) < 0 ) tileIndex = 256 + tileIndex;
                    isSolid = tileIndex >= 138 && tileIndex <= 185;
                     } else {
                        isSolid = true;
                     }

                   if ( isSolid || actors[i].life == 0  ) {
                       actors[i].xSpeed = 0;
                       actors[i].ySpeed = 0;
                       actors[i].x = prevX;
                       actors[i].y = prevY;
                   }
                }
            }
        }

    }

    /**
     * Draws live actors that overlap the view. Layer 0 draws sprite cells, with a shadow for
     * cones, and layer 1 draws floating text labels (kind 10), so render calls this before and
     * after the car.
     */
    private void drawActors( Graphics gr, int layer )
    {
        int particleWidth = 12;
        int particleHeight = 12;

        for( byte i = 0; i < 120; i++ )
        {
            if( actors[i].life != 0 )
            {
                int  screenX = ( actors[i].x - cameraX );
                int  screenY = ( actors[i].y - cameraY );
                if(screenX > -(actors[i].width / 2) &&
                        screenY > -(actors[i].height)
                         && screenX < viewWidth + (actors[i].width / 2)
                         && screenY < viewHeight + (actors[i].height)      ) {
                    int frame = actors[i].frame;
                    // Sprite cells are 12x12 and anchored at their bottom-centre.
                    screenX -= particleWidth >> 1;
                    screenY -= particleHeight;

                    if(actors[i].kind == 10 ) {
                        if(layer == 1) {
                            GameEngine.drawShadowedTextAt( actors[i].label, screenX, screenY - actors[i].z,
                                    textColor,
                                    0, Graphics.TOP | Graphics.HCENTER );
                        }
                    }
                    else {
                        if(layer == 0 ) {
                            if(actors[i].kind == 3) {
                                // The cone shadow uses column 4 of the cone's own row, offset by
                                // (1, 3) and not raised by z.
                                gr.setClip( screenX + 1, screenY + 3, particleWidth, particleHeight );
                                gr.drawImage( this.particleSheet, (screenX + 1) - (4 * particleWidth), screenY
                                        - (actors[i].kind * particleHeight ) + 3, Graphics.TOP|Graphics.LEFT );
                            }

                            // The column is the animation frame and the row is the kind; z lifts
                            // the sprite.
                            gr.setClip( screenX, screenY - actors[i].z, particleWidth, particleHeight );
                            gr.drawImage( this.particleSheet, screenX - (frame * particleWidth),
                                    screenY - (actors[i].kind * particleHeight ) - actors[i].z,
                                    Graphics.TOP|Graphics.LEFT );

                            gr.setClip( 0, 0, viewWidth, viewHeight );
                        }
                    }
                }
            }
        }

    }

    /**
     * Collapses every trail point onto the car position, so no stale segments are drawn after a
     * level start or when trails are switched on.
     */
    private void resetTrail()
    {
        for( loopIndex = 0; loopIndex < 1; loopIndex++ )
        {
            for( int i = 5; i >= 0; i-- )
            {
                playerTrail[loopIndex][i][0] = playerCars[loopIndex].x;
                playerTrail[loopIndex][i][1] = playerCars[loopIndex].y;

            }
        }
    }

    /**
     * Draws the six trail segments, then shifts the points along if the car is moving. Because
     * drawing comes first, each frame shows the points recorded up to the previous frame.
     */
    private void drawPlayerTrail( Graphics gr )
    {
        if(trailsOn == 0) return;
        int colorStep = 0x040404;

        for( int j = 0; j < 1; j++ )
        {
            if( playerCars[0].life > 0 )
            {
                // Colors darken by 0x040404 per segment: the oldest segment is 0x442414 and the
                // one touching the car is 0x301000.
                int colors = 0x482818;
                for( int i = 5; i >= 0; i-- )
                {
                    int startX = ( playerTrail[0][i][0] - cameraX );
                    int startY = ( playerTrail[0][i][1] - cameraY );
                    int pointX;
                    int pointY;
                    // Segment i runs from point i to the next newer point; segment 0 ends at the
                    // car.
                    if( i == 0 ) {
                        pointX = playerCars[0].x;
                        pointY = playerCars[0].y;
                    } else {
                        pointX = playerTrail[0][i - 1][0];
                        pointY = playerTrail[0][i - 1][1];
                    }

                    int endX = ( pointX - cameraX );
                    int endY = ( pointY - cameraY );

                    colors -= colorStep;
                    gr.setColor( colors );

                    // check if visible
                    if( endX > -20 && endX < viewWidth + 20 && endY > -20 && endY < viewHeight + 20 )
                    {
                        // Two tracks 9 pixels apart, at x + 4 and x - 5 with y - 7. Each is made 2
                        // pixels thick by extra lines offset one pixel in x and in y.
                        gr.drawLine( endX + 11 - 7, endY + 6 - 13, startX + 11 - 7, startY + 6 - 13 );
                        gr.drawLine( endX + 11 - 7 + 1, endY + 6 - 13, startX + 11 - 7 + 1, startY + 6 - 13 );
                        gr.drawLine( endX + 11 - 7, endY + 6 - 13 + 1, startX + 11 - 7, startY + 6 - 13 + 1 );
                        gr.drawLine( endX + 11 - 16, endY + 6 - 13, startX + 11 - 16, startY + 6 - 13 );
                        gr.drawLine( endX + 11 - 16 + 1, endY + 6 - 13, startX + 11 - 16 + 1, startY + 6 - 13 );
                        gr.drawLine( endX + 11 - 16, endY + 6 - 13 + 1, startX + 11 - 16, startY + 6 - 13 + 1 );
                    }
                }

                // shift trail points while the car is moving
                for( int i = 5; i >= 0; i-- )
                {
                    // Points shift only when either speed component exceeds 1, so a slow or
                    // stopped car leaves the trail in place.
                    if( Math.abs( playerCars[0].xSpeed ) > 1 || Math.abs( playerCars[0].ySpeed ) > 1 )
                    {
                        if( i == 0 )
                        {
                            int s = 0;
                            int quarter;
                            // The new point's flag is set when heading / (aiMode * 2) equals 1 or
                            // 3; with aiMode 2 this covers headings 4..7 and 12..15.
                            if( (quarter = (playerCars[0].heading / ( playerCars[0].aiMode << 1 ))) == 1 || quarter == 3 ) { s = 1; }

                            playerTrail[0][i][0] = playerCars[0].x;
                            playerTrail[0][i][1] = playerCars[0].y;
                            playerTrail[0][i][2] = s;
                        }
                        else
                        {
                            // Going from the oldest point down, each point takes the next newer
                            // one before point 0 is overwritten.
                            playerTrail[0][i][0] = playerTrail[0][i-1][0];
                            playerTrail[0][i][1] = playerTrail[0][i-1][1];
                            playerTrail[0][i][2] = playerTrail[0][i-1][2];
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws car 0's shadow and the sprite frame for its heading, clipping one frame out of each
     * strip.
     */
    private void drawPlayerCar( Graphics gr )
    {
        nearbyCount = 0;

        for( int i = 0 ; i < 1 ; i = 1 )
        {
            if( playerCars[playerIndexes[0]].life > 0 )
            {
                int screenX, screenY, frame, animDim = 32;
                screenX = ( playerCars[playerIndexes[0]].x - cameraX );
                screenY = ( playerCars[playerIndexes[0]].y - cameraY );

                if( screenX > -(playerCars[playerIndexes[0]].width / 2 + animDim) && screenY > -(playerCars[playerIndexes[0]].height + animDim) &&
                         screenX < viewWidth + playerCars[playerIndexes[0]].width / 2 + animDim
                         && screenY < viewHeight + playerCars[playerIndexes[0]].height + animDim ) {
                    // Eight frames cover sixteen headings: frame = heading / 2.
                    frame = playerCars[playerIndexes[0]].heading / 2;
                    // The sprite is placed 16 pixels left of and 25 above the car position; frames
                    // 0 and 4 move 10 pixels right.
                    screenX -= 16;
                    screenY -= 25;
                    if(frame == 0 || frame == 4) screenX+= 10;
                    // The shadow frame width comes from shadowOffsets with frame % 4, and the
                    // shadow is drawn 3 pixels right and down.
                    gr.setClip( screenX + 3 , screenY + 3 - playerCars[playerIndexes[0]].z,
                            shadowOffsets[(frame % 4) + 1] - shadowOffsets[frame % 4], 28 );
                    gr.drawImage( this.carShadowSprite, (screenX + 3) - shadowOffsets[frame % 4]
                            , screenY + 3, Graphics.TOP|Graphics.LEFT );

                    // The car frame width is carFrameOffsets[frame + 1] - carFrameOffsets[frame],
                    // e.g. cor frame 2 is 64 - 36 = 28 pixels; z lifts the car.
                    gr.setClip( screenX, screenY - playerCars[playerIndexes[0]].z,
                            carFrameOffsets[frame + 1] - carFrameOffsets[frame], 28 );
                    gr.drawImage( this.carSprites[(playerCars[playerIndexes[0]].kind)]
                            , screenX - carFrameOffsets[frame], screenY - playerCars[playerIndexes[0]].z, Graphics.TOP|Graphics.LEFT );

                    gr.setClip( 0, 0, viewWidth, viewHeight );
                    if( playerCars[playerIndexes[0]].state != 0 )
                    nearbyCount++;
                }

            }
        }
    }

    /**
     * Finds the first waypoint whose trigger box overlaps the car and enforces the side order. It
     * counts a lap when side 0 (forward) or side 1 (reversed) is reached in order, and returns the
     * latest side.
     */
    private byte checkWaypoint( ScoreData scoreData, byte carIndex ) {
        loopIndex = 0;
        while( loopIndex < 5 )
        {
        if(waypoints[loopIndex][2] == 0) {
        // Horizontal waypoints ([2] is 0) trigger over 80 x 20 pixels; vertical ones trigger over
        // 20 x 80.
        if(     waypoints[loopIndex][0] + (coneOffsetX << 2) < scoreData.x
             || waypoints[loopIndex][0] > scoreData.x + scoreData.width
             || waypoints[loopIndex][1] + (coneOffsetY)            < scoreData.y
             || waypoints[loopIndex][1] > scoreData.y + scoreData.height
          )
        {
        }
        else   {
            break;
        }
        }
        else {
        if(     waypoints[loopIndex][0] + (coneOffsetY) < scoreData.x
                || waypoints[loopIndex][0] > scoreData.x + scoreData.width
                || waypoints[loopIndex][1] + (coneOffsetX << 2)            < scoreData.y
                || waypoints[loopIndex][1] > scoreData.y + scoreData.height
             )
            {
           }
           else   {
            break;
           }
        }
        loopIndex++;
        }

        // No overlap, or the same side again, leaves everything unchanged.
        if(loopIndex == 5) return (byte) lastWaypointSide;
        if(lastWaypointSide == waypoints[loopIndex][4]) return  (byte) lastWaypointSide;
        int wrongWay = 0;
        // Forward order is 0, 1, 2, 0: side 1 needs last side 0, side 2 needs 1, and side 0 needs
        // 2; reversed order runs the other way. Any other entry spawns a label and counts no lap.
        if(    (direction == 1 && waypoints[loopIndex][4] == 1 && lastWaypointSide != 0 )
            || (direction == 1 && waypoints[loopIndex][4] == 2 && lastWaypointSide != 1 )
            || (direction == 1 && waypoints[loopIndex][4] == 0 && lastWaypointSide != 2 )
            || (direction == -1 && waypoints[loopIndex][4] == 0 && lastWaypointSide != 1 )
            || (direction == -1 && waypoints[loopIndex][4] == 1 && lastWaypointSide != 2 )
            || (direction == -1 && waypoints[loopIndex][4] == 2 && lastWaypointSide != 0 ) ) {
                 int k;
                 if( (k = spawnActor( 10, playerCars[carIndex].x,
                                      playerCars[carIndex].y - 12, playerCars[carIndex].xSpeed,
                                      playerCars[carIndex].ySpeed - 1, -1, 15,
           1, 2, 0, 0 ) ) < 120 ) {
            actors[k].label = "wrong way"; }
                    wrongWay = 1;
        }
       // Forward example with one lap: starting from side 0, touching sides 1, 2 and then 0 raises
       // waypointCount from 1 to 2, which exceeds 1 and completes the level.
       if(direction == 1 && wrongWay == 0 && waypoints[loopIndex][4] == 0) {
           waypointCount++;
           sfx.play(10);
          if(waypointCount > waypointGoal) completeLevel();
       }
       if(direction == -1 && wrongWay == 0 && waypoints[loopIndex][4] == 1) {
           waypointCount++;
           sfx.play(10);
           if(waypointCount > waypointGoal) completeLevel();
       }
        // Recorded even for a wrong-way entry, so the next order check starts from this side.
        lastWaypointSide = waypoints[loopIndex][4];
        System.out.println("waypoint " + lastWaypointSide + " horiz");

        return  (byte) lastWaypointSide;

    }

    /**
     * The remaining time becomes bonus points. A pass needs at least the bronze threshold and some
     * time left, and only a pass adds to totalScore and advances levelIndex; then the results
     * screen is shown. Example: 700 points with 400 left gives 1100, a pass at a threshold of 500.
     */
    private void completeLevel() {
        lastLevel = levelIndex;
        // adds the time left to the level score
        levelScore += timeLeft;
        // A call made after time has run out fails, because timeLeft is then 0.
        if(levelScore >= bronzeScore && timeLeft > 0) {
                totalScore += levelScore;
                levelIndex++;
                sfx.play(6);
            }
            else sfx.play(7);
        System.out.println("end of level!");
        switchState(11);
    }

    /**
     * Wall tiles for the car are 128..195 and 202..222; the cone check in updateActors uses a
     * narrower range.
     */
    private static boolean isSolidTile(int tileIndex) {
        if( (tileIndex >= 128 && tileIndex <= 195 ) ||
            (tileIndex >= 202  && tileIndex <= 222 ) ) {
            return true;
        }
        return false;
    }

    // applies surface effects under the car and returns -1 if no solid tile is touched
    private byte checkMapCollision( ScoreData scoreData, byte carIndex )
    {
        int colx = 0, coly = 0;
        // Probe points: tileX/tileY is the car position, X2 and X3 are half a width left and
        // right, Y2 is half a height up and Y3 a full height up. For example, a 20x16 car at (205,
        // 198) probes columns 19..21 and rows 18..19.
        int tileX = scoreData.x / tileSize;
        int tileY = scoreData.y / tileSize;
        int tileX2 = (scoreData.x - scoreData.width / 2) / tileSize;
        int tileY2 = (scoreData.y - scoreData.height / 2) / tileSize;
        int tileX3 = (scoreData.x + scoreData.width / 2) / tileSize;
        int tileY3 = (scoreData.y - scoreData.height) / tileSize;

        // Any probe off the map counts as a hit (40) before any surface effect runs.
        if( tileX < 0 || tileY < 0 || tileX2 < 0 || tileY3 < 0
                || tileY3 > mapHeight-1 || tileX3 > mapWidth-1
                || tileY > mapHeight-1 || tileX > mapWidth-1
                || tileY2 > mapHeight-1 || tileX2 > mapWidth-1
                    ) {
            System.out.println("mapint off edge " + tileX + " " + tileY );
            return 40;
         } else {

        int tileIndex;
        if( ( tileIndex = tileMap[tileX][tileY] ) < 0 ) tileIndex = 256 + tileIndex;
                    // Friction is reset to 2 on each call; snow cycles it through 1..3 and rain
                    // through 1..2 by frame.
                    playerCars[carIndex].friction = 2;
                    if(weather == 3) {
                        playerCars[carIndex].friction = (byte) (1 + (frameCounter % 3));
                    }
                    if(weather == 1) {
                        playerCars[carIndex].friction = (byte) (1 + (frameCounter % 2));
                    }
                    // On tiles below 25, fast driving (|xSpeed| > 5 or |ySpeed| > 4) with little
                    // spin adds spin of speed / 5, e.g. 1 for a speed of 9. Moving here spawns
                    // kind 1 particles and drops friction to 1.
                    if(tileIndex < 25) {

                        if(playerCars[carIndex].xSpeed != 0 || playerCars[carIndex].ySpeed != 0) {
                        if(Math.abs(playerCars[carIndex].spin) < 5 && (Math.abs(playerCars[carIndex].xSpeed) > 5 ||
                                Math.abs(playerCars[carIndex].ySpeed) > 4) )
                        {
                            if(  ( Math.abs(playerCars[carIndex].xSpeed) > Math.abs(playerCars[carIndex].ySpeed) ) )
                                    playerCars[carIndex].spin += Math.abs(playerCars[carIndex].xSpeed) / 5;
                            else
                                playerCars[carIndex].spin += Math.abs(playerCars[carIndex].ySpeed) / 5;
                            sfx.play(2);
                        }
                        spawnActor( 1, playerCars[carIndex].x - 2 + randomPositive() % 4,
                            playerCars[carIndex].y + 2 - randomPositive() % 4,
                            0, 0, 0, 5, 1, 2, 5, 1);
                        }
                        playerCars[carIndex].friction = 1;

                    }

                    // Tiles 25..100 count toward the clean-driving bonus: after more than 80
                    // counted calls, 30 points are paid. A stopped car resets the count.
                    if( tileIndex >= 25 && tileIndex <= 100) {
                   cleanCounter++;
                   if(playerCars[mainPlayerIndex].xSpeed == 0 &&
                       playerCars[mainPlayerIndex].ySpeed == 0 )
                       cleanCounter = 0;
                   if(cleanCounter > 80) {
                      levelScore += 30;
                      int k;
                      if( (k = spawnActor( 10, playerCars[carIndex].x,
                                              playerCars[carIndex].y - 12, playerCars[carIndex].xSpeed,
                                              playerCars[carIndex].ySpeed - 1, -1, 15,
                   1, 2, 0, 0 ) ) < 120 ) {
                    actors[k].label = StringTable.get(94) + " +" + 30; }

                    cleanCounter = 0;
                        sfx.play(11);
                   }
                 }
                 // Tiles 25..88 spawn kind 0 particles while the car moves.
                 if(  ( tileIndex >= 25 && tileIndex <= 79 ) && (playerCars[carIndex].xSpeed != 0 ||
                         playerCars[carIndex].ySpeed != 0) ) {
                     spawnActor( 0, playerCars[carIndex].x - 2 + randomPositive() % 4,
                             playerCars[carIndex].y + 2 - randomPositive() % 4,
                             0, 0, 0, 5, 1, 2, 5, 1);
                  }
                  if(  ( tileIndex >= 80 && tileIndex <= 88 ) && (playerCars[carIndex].xSpeed != 0 ||
                         playerCars[carIndex].ySpeed != 0) ) {
                     spawnActor( 0, playerCars[carIndex].x - 2 + randomPositive() % 4,
                             playerCars[carIndex].y + 2 - randomPositive() % 4,
                             0, 0, 0, 5, 1, 2, 5, 1);
                  }
                  // Tiles 89..100 raise friction to 3..4 and spawn kind 2 particles with an upward
                  // speed.
                  if(  ( tileIndex >= 89 && tileIndex <= 100 ) ) {
                      playerCars[carIndex].friction = (byte) (3 + (frameCounter % 2));
                      if(playerCars[carIndex].xSpeed != 0 || playerCars[carIndex].ySpeed != 0) {
                              spawnActor( 2, playerCars[carIndex].x - 2 + randomPositive() % 4,
                              playerCars[carIndex].y + 2 - randomPositive() % 4,
                              0, -1, -1, 5, 1, 2, 5, 1);
                      }
                  }
                  // Tiles 101..127 and 196..201 raise friction to 3..6 and 5..12 and reset both
                  // bonus counters.
                  if(  ( tileIndex >= 101 && tileIndex <= 127 ) ) {
                      playerCars[carIndex].friction = (byte) (3 + (frameCounter % 4));
                      if(playerCars[carIndex].xSpeed != 0 || playerCars[carIndex].ySpeed != 0) {
                              spawnActor( 1, playerCars[carIndex].x - 2 + randomPositive() % 4,
                              playerCars[carIndex].y + 2 - randomPositive() % 4,
                              0, -1, -1, 5, 1, 2, 5, 1);
                      }
                      cleanCounter = 0;
                      slideCounter = 0;
                  }
                  if(  tileIndex >= 196 && tileIndex <= 201 ) {
                      playerCars[carIndex].friction = (byte) (5 + (frameCounter % 8));
                      if(playerCars[carIndex].xSpeed != 0 || playerCars[carIndex].ySpeed != 0) {
                              spawnActor( 1, playerCars[carIndex].x - 2 + randomPositive() % 4,
                              playerCars[carIndex].y + 2 - randomPositive() % 4,
                              0, -1, -1, 5, 1, 2, 5, 1);
                      }
                      cleanCounter = 0;
                      slideCounter = 0;
                  }

                  // Each solid probe records a non-zero pixel position, and the method returns -1
                  // only when every probe missed, else 40. The surface effects above repeat on
                  // every call, including the retry calls render makes after a hit.
                  if(isSolidTile(tileIndex)) {
                      colx = scoreData.x;
                      coly = scoreData.y;
                  }

                             if( ( tileIndex = tileMap[tileX][tileY2] ) < 0 ) tileIndex = 256 + tileIndex;
                             if(isSolidTile(tileIndex))
                             {
                                    colx = tileX * tileSize;
                                    coly = tileY2 * tileSize;
                             }

                             if( ( tileIndex = tileMap[tileX2][tileY] ) < 0 ) tileIndex = 256 + tileIndex;
                             if(isSolidTile(tileIndex))
                             {
                                    colx = tileX2 * tileSize;
                                    coly = tileY * tileSize;
                             }

                             if( ( tileIndex = tileMap[tileX3][tileY] ) < 0 ) tileIndex = 256 + tileIndex;
                                if(isSolidTile(tileIndex))
                                {
                                       colx = tileX3 * tileSize;
                                       coly = tileY * tileSize;
                                }
                                if( ( tileIndex = tileMap[tileX3][tileY2] ) < 0 ) tileIndex = 256 + tileIndex;
                                if(isSolidTile(tileIndex))
                                {
                                       colx =  tileX3 * tileSize;
                                       coly =  tileY2 * tileSize;
                                }
                                if( ( tileIndex = tileMap[tileX2][tileY2] ) < 0 ) tileIndex = 256 + tileIndex;
                                if(isSolidTile(tileIndex))
                                {
                                       colx = tileX3 * tileSize;
                                       coly =  tileY2 * tileSize;
                                }
                                if( ( tileIndex = tileMap[tileX][tileY3] ) < 0 ) tileIndex = 256 + tileIndex;
                                if(isSolidTile(tileIndex))
                                {
                                       colx = tileX * tileSize;
                                       coly = tileY3 * tileSize;
                                }
                                if( ( tileIndex = tileMap[tileX2][tileY3] ) < 0 ) tileIndex = 256 + tileIndex;
                                if(isSolidTile(tileIndex))
                                {
                                    colx = tileX2 * tileSize;
                                    coly =  tileY3 * tileSize;
                                }
                                if( ( tileIndex = tileMap[tileX3][tileY3] ) < 0 ) tileIndex = 256 + tileIndex;
                                if(isSolidTile(tileIndex))
                                {
                                       colx = tileX3 * tileSize;
                                       coly = tileY3 * tileSize;
                                }
                                if(colx == 0 && coly == 0) { return -1; }

                                return 40;
           }
    }

    /**
     * inMenus comes from wwMain.flagOn. Input is ignored for 900 ms, and needReset makes the level
     * branch swap images after its current frame.
     */
    private void switchState(int newState) {
        inMenus = wwMain.flagOn;
        this.screenState = newState;
        nextInputTime = System.currentTimeMillis() + 900L;
        needReset = true;
    }

    /**
     * In menus, fadeTimer cycles 0..40 to blink the prompt. In a level, hiding the canvas frees
     * the level images and drops to screen state 1.
     */
    public final void update()
    {
        if(inMenus != 0) {
            fadeTimer++;
            if(fadeTimer > 40) {
                fadeTimer = 0;
                return;
            }
        }
        else if ( !GameEngine.canvas.isShown() ) {
            // Leaving the canvas mid-level swaps to the menu images and opens state 1, whose first
            // entry resumes play.
            freeLevelImages();
            loadHud();
            inMenus = wwMain.flagOn;
            screenState = 1;
        }
    }

    //
    //  Draws game contents to back buffer of supplied Graphics handle
    //
    public final void render( Graphics g )
    {
        // Advances the frame counter shared by physics and surface effects.
        frameCounter++;

        // Level branch: runs gameplay once the intro is over, then draws the scene and HUD and
        // returns.
        if( inMenus == 0 )
        {
            if( this.introDone == 1 ) {

            // The clock ticks once per frame; reaching 0 ends the level through completeLevel.
            if(timeLeft > 0) {
                timeLeft--;
            } else completeLevel();

            // Throttle is cleared every frame, so the car accelerates only while a key is held or
            // pressed.
            playerCars[mainPlayerIndex].throttle = 0;
            byte oldHeading = playerCars[mainPlayerIndex].heading;
            // Start opens screen state 1 with its first entry highlighted.
            if( startPressed )
            {
                switchState(1);
                this.menuSelection = 1;
                startPressed = false;
            }

            if( key0Released )
            {
                key0Released = false;
            }
            if( poundReleased )
            {
                poundReleased = false;
            }

            // Steering input is ignored while the car spins.
            if( playerCars[mainPlayerIndex].spin == 0) {
            // In normal mode, the accelerate keys set throttle 1, left/6 turns +2 and accelerates,
            // right/8 sets throttle -1, and down/4 turns -2 and accelerates. With autoSteer, each
            // key turns two steps per frame toward a fixed heading (up 0, left 4, right 8, down
            // 12), and reverses instead when the car faces exactly the opposite way.
            if( upHeld || key2Held  || upPressed || key2Pressed ||
                    starHeld || starPressed ||  poundHeld || poundPressed )
            {
                if( autoSteer == 1 ) {
                    if(playerCars[mainPlayerIndex].heading == 8)
                        playerCars[mainPlayerIndex].throttle = -1;
                    else playerCars[mainPlayerIndex].throttle = 1;
                    if(playerCars[mainPlayerIndex].heading > 0 && playerCars[mainPlayerIndex].heading < 8)
                        playerCars[mainPlayerIndex].heading -= 2;
                    if(playerCars[mainPlayerIndex].heading > 9 && playerCars[mainPlayerIndex].heading < 16)
                        playerCars[mainPlayerIndex].heading += 2;
                } else { playerCars[mainPlayerIndex].throttle = 1; }
            }
            if( leftHeld || key6Held || leftPressed || key6Pressed ) {
                if( autoSteer == 1 ) {
                if(playerCars[mainPlayerIndex].heading == 12)
                    playerCars[mainPlayerIndex].throttle = -1;
                else
                    playerCars[mainPlayerIndex].throttle = 1;
                if(playerCars[mainPlayerIndex].heading > 4 && playerCars[mainPlayerIndex].heading < 12)
                    playerCars[mainPlayerIndex].heading -= 2;
                if(playerCars[mainPlayerIndex].heading > 12 || playerCars[mainPlayerIndex].heading < 4)
                    playerCars[mainPlayerIndex].heading += 2; }
                else {
                 playerCars[mainPlayerIndex].heading += 2;
                 playerCars[mainPlayerIndex].throttle = 1;
                }
            }
            if( rightHeld || key8Held || rightPressed || key8Pressed ) {
                if( autoSteer == 1 ) {
                if(playerCars[mainPlayerIndex].heading == 0)
                    playerCars[mainPlayerIndex].throttle = -1;
                else playerCars[mainPlayerIndex].throttle = 1;
                if(playerCars[mainPlayerIndex].heading > 0 && playerCars[mainPlayerIndex].heading < 8)
                    playerCars[mainPlayerIndex].heading += 2;
                if(playerCars[mainPlayerIndex].heading > 8 && playerCars[mainPlayerIndex].heading < 16)
                    playerCars[mainPlayerIndex].heading -= 2;
                } else {playerCars[mainPlayerIndex].throttle = -1; }
            }
            if( downHeld || key4Held || downPressed || key4Pressed) {
                if( autoSteer == 1 ) {
                if(playerCars[mainPlayerIndex].heading == 4)
                    playerCars[mainPlayerIndex].throttle = -1;
                else playerCars[mainPlayerIndex].throttle = 1;
                if(playerCars[mainPlayerIndex].heading > 4 && playerCars[mainPlayerIndex].heading < 12)
                    playerCars[mainPlayerIndex].heading += 2;
                if(playerCars[mainPlayerIndex].heading < 4 || playerCars[mainPlayerIndex].heading > 12)
                    playerCars[mainPlayerIndex].heading -= 2;
                }
                else {
                playerCars[mainPlayerIndex].heading -= 2;
                playerCars[mainPlayerIndex].throttle = 1; }
            }

            // Turns come in steps of 2, so -2 wraps to 14.
            if( playerCars[mainPlayerIndex].heading < 0 ) { playerCars[mainPlayerIndex].heading = 14; }
            if( playerCars[mainPlayerIndex].heading > 15 ) { playerCars[mainPlayerIndex].heading = 0; }

            // dirChanged feeds the slide bonus below.
            if( playerCars[mainPlayerIndex].heading != oldHeading ) { // changed directions
                dirChanged = 1;
            }
            else dirChanged = 0;
            }

            // Pressed flags are one-shot: they are cleared after each level frame, whether used or
            // not.
            poundPressed = false;
            starPressed = false;
            key8Pressed = false;
            key6Pressed = false;
            key4Pressed = false;
            key2Pressed = false;
            leftPressed = false;
            downPressed = false;
            rightPressed = false;
            upPressed = false;

            // Runs once for car 0. The distance test against the main car passes whenever car 0 is
            // alive, since it is the main car.
            for( int q = 0; q < 1; q = 1 )
            {
                if( playerCars[0].x > playerCars[mainPlayerIndex].x - halfViewWidth - (tileSize << 1) &&
                    playerCars[0].x < playerCars[mainPlayerIndex].x + halfViewWidth + (tileSize << 1) &&
                    playerCars[0].y > playerCars[mainPlayerIndex].y - halfViewHeight - (tileSize << 1) &&
                    playerCars[0].y < playerCars[mainPlayerIndex].y + halfViewHeight + (tileSize << 1) &&
                    playerCars[0].life > 0 )
                {
                    // state counts down to 0.
                    if( playerCars[0].state > 0 ) { playerCars[0].state--; }

                    // After a full trial move, a blocked car retries with x movement off and then
                    // with y movement off, to find which axis hit the wall. Only position, speed
                    // and frame are saved and restored between trials.
                    ScoreData scoreData = new ScoreData();
                    int prevX = playerCars[0].x;
                    int prevY = playerCars[0].y;

                    byte prevXSpeed = playerCars[0].xSpeed;
                    byte prevYSpeed = playerCars[0].ySpeed;
                    int prevFrame = playerCars[0].frame;

                    playerCars[0].canMoveX = 1;
                    playerCars[0].canMoveY = 1;

                    updateCar( playerCars[0], (byte)1, (byte)1, 0 );
                    byte xs = playerCars[0].xSpeed;
                    byte ys = playerCars[0].ySpeed;

                    scoreData.width = playerCars[0].width;
                    scoreData.height = playerCars[0].height;
                    scoreData.x = playerCars[0].x;
                    scoreData.y = playerCars[0].y;

                    // combined test
                    if( checkMapCollision( scoreData, (byte)0 ) != -1 )
                    {
                        playerCars[0].x = prevX;
                        playerCars[0].y = prevY;
                        playerCars[0].xSpeed = 0;
                        playerCars[0].ySpeed = prevYSpeed;
                        playerCars[0].frame = prevFrame;

                        // Vertical-only trial: x acceleration off and xSpeed 0.
                        updateCar( playerCars[0], (byte)0, (byte)1, 0 );

                        scoreData.width = playerCars[0].width;
                        scoreData.height = playerCars[0].height;
                        scoreData.x = playerCars[0].x;
                        scoreData.y = playerCars[0].y;

                        // vertical test
                        if( checkMapCollision( scoreData, (byte)0 ) != -1 )
                        {
                            // Vertical movement is blocked too, so the horizontal-only trial
                            // follows.
                            playerCars[0].canMoveY = 0;

                            playerCars[0].x = prevX;
                            playerCars[0].y = prevY;
                            playerCars[0].xSpeed = prevXSpeed;
                            playerCars[0].ySpeed = 0;
                            playerCars[0].frame = prevFrame;

                            updateCar( playerCars[0], (byte)1, (byte)0, 0 );

                            scoreData.width = playerCars[0].width;
                            scoreData.height = playerCars[0].height;
                            scoreData.x = playerCars[0].x;
                            scoreData.y = playerCars[0].y;

                            // horizontal test
                            if( checkMapCollision( scoreData, (byte)0 ) != -1 )
                            {
                                playerCars[0].canMoveX = 0;
                            }
                        }
                        else
                        {
                            // The vertical-only move is clear, so the x axis is the blocked one.
                            playerCars[0].canMoveX = 0;
                        }

                    }

                    // Undoes the trials before applying the outcome.
                    playerCars[0].x = prevX;
                    playerCars[0].y = prevY;

                    playerCars[0].xSpeed = prevXSpeed;
                    playerCars[0].ySpeed = prevYSpeed;
                    playerCars[0].frame = prevFrame;

                    // A blocked axis bounces back at half speed, e.g. an xSpeed of 7 becomes -3.
                    // The other axis's speed adds spin, signed by the direction of travel.
                    if( playerCars[0].canMoveX == 0 )
                    {
                        playerCars[0].xSpeed = (byte) (playerCars[0].xSpeed / 2);
                        playerCars[0].xSpeed = (byte) -playerCars[0].xSpeed;
                        // add spin
                        if( prevXSpeed < 0 ) {
                            playerCars[0].spin -= playerCars[0].ySpeed; }
                        else {
                            playerCars[0].spin += playerCars[0].ySpeed;
                        }
                        // A grounded car hops. Because + binds before >>, this is (2 + |xs|) >> 2,
                        // e.g. 10 gives 3; the y-blocked case uses (1 + |ys|) >> 1, e.g. 10 gives
                        // 5. xs and ys are the speeds after the first trial move.
                        if( playerCars[0].z == 0 )
                        {
                            if( Math.abs(prevXSpeed) > Math.abs(prevYSpeed))
                                playerCars[0].zSpeed = (byte) (2 + Math.abs(xs) >> 2);
                            else playerCars[0].zSpeed = (byte) (2 + Math.abs(ys) >> 2);
                        }
                        sfx.play(12);
                    }

                    if( playerCars[0].canMoveY == 0 )
                    {
                        playerCars[0].ySpeed = (byte) (playerCars[0].ySpeed / 2);
                        playerCars[0].ySpeed = (byte) -playerCars[0].ySpeed;
                        if( prevYSpeed < 0 )
                            {playerCars[0].spin += playerCars[0].xSpeed;  }
                        else {
                            playerCars[0].spin -= playerCars[0].xSpeed;
                        }
                        if( playerCars[0].z == 0 )
                        {
                            if( Math.abs(prevXSpeed) > Math.abs(prevYSpeed))
                                playerCars[0].zSpeed = (byte) (1 + Math.abs(xs) >> 1);
                            else playerCars[0].zSpeed = (byte) (1 + Math.abs(ys) >> 1);
                        }
                        sfx.play(12);
                    }
                    // Final move, with acceleration turned off on the blocked axes.
                    updateCar( playerCars[0], playerCars[0].canMoveX, playerCars[0].canMoveY, 0 );

                    scoreData.width = playerCars[0].width;
                    scoreData.height = playerCars[0].height;
                    scoreData.x = playerCars[0].x;
                    scoreData.y = playerCars[0].y;

                    // cone gates
                    if( 0 == mainPlayerIndex ) {
                        int labelSlot;
                        for( int gate = 0; gate < 40; gate++ )
                        {
                            if( lastConeHit != gate &&
                             coneSlots[gate][3] != waypointCount  &&
                             coneSlots[gate][3] != -2
                             ) {
                                if( coneSlots[gate][2] == 0 ) {
                                    // Horizontal gate: the trigger box spans 40 pixels in x and 20
                                    // in y from the first cone.
                                    if(     coneSlots[gate][0] + (coneOffsetX << 1) >= scoreData.x
                                         &&  coneSlots[gate][0] <= scoreData.x + scoreData.width
                                         &&  coneSlots[gate][1] + (coneOffsetY)            >= scoreData.y
                                         &&  coneSlots[gate][1] <= scoreData.y + scoreData.height
                                      )
                                    {
                                        System.out.println("cone " + gate + " horiz");

                                        levelScore += 20;
                                        lastConeHit = gate;
                                        coneSlots[gate][3] = waypointCount;
                                        if( (labelSlot = spawnActor( 10, playerCars[mainPlayerIndex].x,
                                                playerCars[mainPlayerIndex].y - 12 - 16, playerCars[mainPlayerIndex].xSpeed,
                                                playerCars[mainPlayerIndex].ySpeed - 1, -1, 15,
                      1, 2, 0, 0 ) ) < 120 )
                                            {
                                            actors[labelSlot].label = StringTable.get(95) + " +" + 20;
                                            }
                                        sfx.play(7);
                                    }
                                }
                                else if(     coneSlots[gate][0] + coneOffsetY >= scoreData.x
                                         &&  coneSlots[gate][0] <= scoreData.x + scoreData.width
                                         &&  coneSlots[gate][1] + (coneOffsetX << 1)            >= scoreData.y
                                         &&  coneSlots[gate][1] <= scoreData.y + scoreData.height
                                      )
                                {
                                    // Vertical gate: the trigger box spans 20 pixels in x and 40
                                    // in y.
                                    System.out.println("cone " + gate + " vert");

                                    levelScore += 20;

                                    lastConeHit = gate;
                                    coneSlots[gate][3] = waypointCount;
                                    if( (labelSlot = spawnActor( 10, playerCars[mainPlayerIndex].x,
                                            playerCars[mainPlayerIndex].y - 12 - 16, playerCars[mainPlayerIndex].xSpeed,
                                            playerCars[mainPlayerIndex].ySpeed - 1, -1, 15,
                  1, 2, 0, 0 ) ) < 120 )
                                        {
                                            actors[labelSlot].label = StringTable.get(95) + " +" + 20;
                                        }
                                    sfx.play(7);
                                }
                            }
                        }
                    }

                    // Waypoints count only for the main car.
                    if( 0 == mainPlayerIndex ) {
                        checkWaypoint( scoreData, (byte)0 );
                    }
                    // slide bonus is counted while turning and paid out when the turn ends
                    if(dirChanged != 0) {

                        // Example: steering for three frames at speeds 10, 9 and 8 collects 27,
                        // which pays nothing since it is not above 40; 57 would pay 5.
                        if( ( Math.abs(playerCars[mainPlayerIndex].xSpeed) > Math.abs(
                                                                  playerCars[mainPlayerIndex].ySpeed) ) )
                            slideCounter += Math.abs(playerCars[mainPlayerIndex].xSpeed);
                        else slideCounter += Math.abs(playerCars[mainPlayerIndex].ySpeed);

                    } else if(slideCounter > 0) {
                        // Amounts of 40 or less are dropped without points.
                        if(slideCounter > 40) {
                            slideCounter = slideCounter / 10;
                            levelScore += slideCounter;

                            int k;
                            if( (k = spawnActor( 10, playerCars[mainPlayerIndex].x,
                                    playerCars[mainPlayerIndex].y - 12, playerCars[mainPlayerIndex].xSpeed,
                                    playerCars[mainPlayerIndex].ySpeed - 1, -1, 15,
          1, 2, 0, 0 ) ) < 120 ) {
                                actors[k].label = "slide +" + slideCounter;
                                System.out.println("score " + actors[k].label);
                            }
                        }
                        slideCounter = 0;
                    }

                    // computer car steering
                    if(0 != mainPlayerIndex) {

                        // Computer steering runs only when car 0 is not the main car. With chance
                        // direction / 25 it aims at a point beside the target car and picks one of
                        // eight directions; random turns and stops follow.
                        if( playerCars[0].life >= 5 )
                        {
                            if( randomPositive() % 25 < playerCars[0].direction )
                            {
                                playerCars[0].heading = 0;

                                int horizAim = playerCars[playerIndex].x;
                                int vertAim = playerCars[playerIndex].y;

                                if( playerCars[playerIndex].y > playerCars[0].y ) {
                                    vertAim += playerCars[playerIndex].height + 4;
                                }
                                else { vertAim -= playerCars[playerIndex].height + 4; }

                                if( playerCars[playerIndex].heading < 8 ) {
                                    horizAim += playerCars[playerIndex].width + 4;
                                }
                                else { horizAim -= playerCars[playerIndex].width + 4; }

                                if( playerCars[0].x < horizAim && playerCars[0].y < vertAim )
                                {
                                    playerCars[0].heading = 3;
                                }
                                if( playerCars[0].x > horizAim && playerCars[0].y < vertAim )
                                {
                                    playerCars[0].heading = 5;
                                }
                                if( playerCars[0].x < horizAim && playerCars[0].y > vertAim )
                                {
                                    playerCars[0].heading = 1;
                                }
                                if( playerCars[0].x > horizAim && playerCars[0].y > vertAim )
                                {
                                    playerCars[0].heading = 7;
                                }

                                if( playerCars[0].heading == 0 )
                                {
                                    if( playerCars[0].x < horizAim ) { playerCars[0].heading = 2; }
                                    if( playerCars[0].x > horizAim ) { playerCars[0].heading = 6; }

                                    if( playerCars[0].y < vertAim ) { playerCars[0].heading = 4; }
                                    if( playerCars[0].y > vertAim ) { playerCars[0].heading = 0; }
                                }

                                // Direction 0..7 doubled into heading 0..14.
                                playerCars[0].heading <<= 1;

                                if( playerCars[0].heading > 15 ) { playerCars[0].heading = 15; }
                                if( playerCars[0].heading < 0 ) { playerCars[0].heading = 0; }

                                playerCars[0].throttle = 1;

                            }

                            if( randomPositive() % 20 == 1 )
                            {
                                playerCars[0].heading = (byte) ( randomPositive() % 8 << 1 );
                                playerCars[0].throttle = 1;
                            }

                            if( playerCars[0].kind == 0 && playerCars[mainPlayerIndex].throttle == 0 &&
                                nearbyCount == 0 && randomPositive() % 5 == 1 )
                            {
                                playerCars[0].throttle = 0;
                            }

                            if( randomPositive() % 40 == 1 ) { playerCars[0].throttle = 0;
                            }

                        }
                    }
                }
            }
            // Actors update only after the intro.
            this.updateActors();
            }

            // Draw order: tiles, trail, actor sprites, car, overlay tiles and trees, labels,
            // weather, HUD.
            updateCamera ( 0 );
            drawTiles( g, 0 );

            if( skidMarksOn == 1 ) drawPlayerTrail( g );

            drawActors ( g, 0 );

            drawPlayerCar( g );
            drawTiles( g, 1 );
            drawActors( g, 1 );
            // Weather drawing also depends on trailsOn.
            if(trailsOn  == 1) {
                if(weather == 1) {
                    drawRain();
                }
                else if( weather == 3 ) {
                    drawSnow( g );
                }
            }

            // The medal value 0..3 picks a 16-pixel column of the HUD sheet.
            int medal = 0;
            if( levelScore >= goldScore )
                medal = 3;
            else if( levelScore >= silverScore )
                medal = 2;
            else if( levelScore >= bronzeScore )
                medal = 1;
            int k = viewWidth - 25 - 16;

            g.setClip( k, 2, 16, 19 );
            g.drawImage( this.hudSheet, k - (medal << 4), 2 , Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );

            g.setColor( 0 );
            // The score is drawn in black one pixel down and right as a shadow, then in color: red
            // while counting down to levelScore, yellow while counting up, white when equal.
            g.drawString( "" + displayedScore + "", k + 16 + 1, 7, Graphics.TOP|Graphics.LEFT );

            if(displayedScore > levelScore) { g.setColor( 0xFF4040 ); displayedScore--; }
            else if(displayedScore < levelScore)
            { g.setColor( 0xFFFF00 ); displayedScore++; }
            else { g.setColor( whiteColor ); }

            g.drawString( "" + displayedScore + "", k + 16, 6, Graphics.TOP|Graphics.LEFT );

            g.setClip( 2, 2, 16, 19 );
            g.drawImage( this.hudSheet, -78, 2 , Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );

            // Example: a timeLeft of 605 shows 10:05, with the zero inserted when seconds are
            // below 10.
            int minutes = timeLeft / 60;
            int seconds = timeLeft - minutes * 60;

            g.setColor( 0 );
            if(seconds < 10) {
                g.drawString( "" + minutes + ":0" + seconds, 21, 7, Graphics.TOP|Graphics.LEFT );
                g.setColor( whiteColor );
                g.drawString( "" + minutes + ":0" + seconds, 20, 6, Graphics.TOP|Graphics.LEFT );
            } else {
                g.drawString( "" + minutes + ":" + seconds, 21, 7, Graphics.TOP|Graphics.LEFT );
                g.setColor( whiteColor );
                g.drawString( "" + minutes + ":" + seconds, 20, 6, Graphics.TOP|Graphics.LEFT );
            }

            int gaugeY = viewHeight - 20;

            g.setClip( 2, gaugeY, 16, 19 );
            g.drawImage( this.hudSheet, -62, gaugeY, Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );
            gaugeY += 4;

            // Speed is the larger speed component; times 28, maxSpeed 10 gives 280, just under the
            // gauge maximum of 285.
            int speed = Math.abs( playerCars[mainPlayerIndex].xSpeed );

            if( Math.abs( playerCars[mainPlayerIndex].ySpeed ) > speed ) {
                speed = Math.abs( playerCars[mainPlayerIndex].ySpeed );
            }

            int gaugeCol = 0x00FF00;
            int nextReadout = speed * 28;

            // Easing by a fifth: going from 0 toward 280, the readout shows 56, 100, 136, 164,
            // 187, 205. Integer division makes it stop within 4 of the target.
            if( speedReadout < nextReadout )
            {
                speedReadout += (nextReadout - speedReadout) / 5;
            }
            if( speedReadout > nextReadout )
            {
                speedReadout -= (speedReadout  - nextReadout ) / 5;
            }
            // The color steps up above 150, 200 and 250.
            if( speedReadout > 150 )
            { gaugeCol = 0xFFCC00; }

            if( speedReadout > 200 )
            { gaugeCol = 0xFF6600; }

            if( speedReadout > 250 )
            { gaugeCol = 0xFF2020; }
            g.setColor( 0 );
            g.drawString( "" + speedReadout, 21, gaugeY + 1, Graphics.TOP|Graphics.LEFT );
            g.setColor( gaugeCol );
            g.drawString( "" + speedReadout, 20, gaugeY, Graphics.TOP|Graphics.LEFT );

            gaugeY += 3;
            // speedometer
            GameEngine.drawGauge( 45, gaugeY + 1, viewWidth - 48, 4, speedReadout, 285, 0 );
            // The same gauge is drawn in color one pixel up and left, over the black copy.
            GameEngine.drawGauge( 44, gaugeY, viewWidth - 48, 4, speedReadout, 285, gaugeCol );

            // The image swap requested by switchState runs after the frame is drawn, so this frame
            // still uses the level images.
            if(this.needReset) {
                this.freeLevelImages();
                this.loadHud();
                this.needReset = false;
            }

            // The intro text rises 2 pixels per frame from the centre. After 16 frames introTimer
            // reaches 32, which exceeds 30, and play starts.
            if(introDone != 1) {
                introTimer++;
                introTimer++;
                text = StringTable.get(10);
                GameEngine.drawCenteredText( text,  halfViewHeight - introTimer,
                        whiteColor, 0 );
                if( introTimer > 30 ) {
                    introDone = 1;
                    introTimer = 0;
                }
            }
            return;
        }

        // show menus
        g.setColor( 0 );
        // Menu screens: black fill, then the dirt background and title on every state except 12
        // and 13.
        g.fillRect( 0, 0, viewWidth, viewHeight + 16 );

        if( this.screenState != 12 && this.screenState != 13 ) {
            drawDirtBackground ( g );
        }

        if( this.screenState != 12 && this.screenState != 13 ) {
            // The title sits higher (y -29) on every screen except state 0.
            if(  this.screenState != 0 )
                g.drawImage( this.titleImage, viewWidth / 2, -29, Graphics.TOP | Graphics.HCENTER );
            else
                g.drawImage( this.titleImage, viewWidth / 2, 2, Graphics.TOP | Graphics.HCENTER );
        }

        switch(this.screenState) {
        // State 1: a resume entry, option toggles and an entry to the main menu, in five rows
        // starting one line above centre.
        case 1:
            {
                int left = halfViewWidth - 25;
                text = StringTable.get(50);
                GameEngine.drawOutlinedText( text, left, halfViewHeight - GameEngine.lineHeight,
                         0, textColor, whiteColor, this.menuSelection == 1 );

                String option;
                if(soundOn == 1) option = StringTable.get(42);
                else option = StringTable.get(43);
                text = StringTable.get(51) + " " + option;
                GameEngine.drawOutlinedText( text, left, halfViewHeight,
                         0, textColor, whiteColor, this.menuSelection == 2 );

                if(trailsOn == 1) option = StringTable.get(42);
                else option = StringTable.get(43);
                text = StringTable.get(52) + " " + option;
                GameEngine.drawOutlinedText( text, left, halfViewHeight + GameEngine.lineHeight,
                         0, textColor, whiteColor, this.menuSelection == 3 );

                if(autoSteer == 1) option = StringTable.get(42);
                else option = StringTable.get(43);
                text = StringTable.get(31) + " " + option;
                GameEngine.drawOutlinedText( text, left, halfViewHeight + (GameEngine.lineHeight << 1),
                         0, textColor, whiteColor, this.menuSelection == 4 );

                text = StringTable.get(53);
                GameEngine.drawOutlinedText( text, left, halfViewHeight + GameEngine.lineHeight * 3,
                         0, textColor, whiteColor, this.menuSelection == 5 );

                // selection cursor
                int s = left - 12;
                // Cursor y: with lineHeight 12, halfViewHeight 104 and selection 1, 104 - 12 + 12
                // - 6 - 4 = 94, inside the first row. The cursor shows particle sheet column 1,
                // row 3.
                int w = halfViewHeight - GameEngine.lineHeight + menuSelection * GameEngine.lineHeight - GameEngine.lineHeight / 2 - 4;
                g.setClip( s, w, 12, 12 );
                g.drawImage( this.particleSheet, s - 12, w - 36, Graphics.TOP|Graphics.LEFT );
                g.setClip( 0, 0, viewWidth, viewHeight );
                break;
            }
        // State 2, reached when all levels are done; clears savedLevel.
        case 2:
            savedLevel = 0;
            text = StringTable.get(54);
            GameEngine.drawCenteredText( text, halfViewHeight - (GameEngine.lineHeight << 1), whiteColor, 0 );
            text = StringTable.get(55);
            GameEngine.drawCenteredText( text, halfViewHeight, textColor, 0 );
            text = StringTable.get(56);
            GameEngine.drawCenteredText( text, halfViewHeight + (GameEngine.lineHeight << 1), textColor, 0 );
            break;
        // State 4: the six-entry main menu.
        case 4:
            drawMenuItems( g, "", new String[] { StringTable.get(33),
                    StringTable.get(34), StringTable.get(35), StringTable.get(36),
                    StringTable.get(37), StringTable.get(38)
             }, 6, menuSelection );
            break;
        // State 5: level brief with thresholds, time limit, track, direction and weather from
        // levelTable. loadLevelConfig must have run first so that waypointGoal and startTime are
        // current.
        case 5:
            {
            int midx = viewWidth / 2;
            int midx2 = viewWidth / 2 + viewWidth / 4 + viewWidth / 20;
            int q = 0;
            int lineHeight = GameEngine.lineHeight;
            drawSidePanel( g );

            GameEngine.drawCenteredText( StringTable.get(68), halfViewHeight - (lineHeight << 2) + 2, whiteColor,
                    0 );

            text = StringTable.get(70);
            GameEngine.drawShadowedText( text, midx + 6, halfViewHeight - (lineHeight << 1), whiteColor,
                    0);

            text = StringTable.get(69) + " " + (levelIndex + 1);
            GameEngine.drawShadowedText( text, 6, halfViewHeight - (lineHeight << 1), whiteColor,
                    0);

            GameEngine.drawShadowedText( StringTable.get(71), midx + 6, halfViewHeight, whiteColor,
                    0);

            text = "" + ( levelTable[(levelIndex << 3 ) + 3] * waypointGoal );
            GameEngine.drawShadowedText( text, midx2 - 1, halfViewHeight, goldColor,
                    0);

            GameEngine.drawShadowedText( StringTable.get(72), midx + 6, halfViewHeight + lineHeight + 2, whiteColor,
                    0);

            text = "" + ( levelTable[(levelIndex << 3 ) + 4] * waypointGoal );
            GameEngine.drawShadowedText( text, midx2 - 1, halfViewHeight + lineHeight + 1,
                    silverColor,
                    0);

            GameEngine.drawShadowedText( StringTable.get(73), midx + 6, halfViewHeight + (lineHeight << 1) + 3, whiteColor,
                    0);

            text = "" + ( levelTable[(levelIndex << 3 ) + 5] * waypointGoal );
            GameEngine.drawShadowedText( text, midx2 - 1, halfViewHeight + (lineHeight << 1) + 2, midBarColor,
                    0);

            GameEngine.drawShadowedText( StringTable.get(74), midx + 6, halfViewHeight + (lineHeight * 3) + 4, whiteColor,
                    0);

            text = "" + startTime;
            GameEngine.drawShadowedText( text, midx2 - 8, halfViewHeight + (lineHeight * 3) + 3, whiteColor,
                    0);

            text = StringTable.get(75 + levelTable[(levelIndex << 3 )]);
            GameEngine.drawShadowedText( text, 6, halfViewHeight, whiteColor,
                    0);

            // A reversed level adds a line, and q pushes the following lines down.
            if( levelTable[(levelIndex << 3 ) + 7] == -1 ) {
                q++;
                GameEngine.drawShadowedText( "reversed", 6, halfViewHeight + lineHeight, whiteColor,
                        0);
            }

            text = StringTable.get(83) + " " + levelTable[(levelIndex << 3 ) + 1];

            GameEngine.drawShadowedText( StringTable.get(79 + levelTable[(levelIndex << 3 )]),
                    6, halfViewHeight + lineHeight * ++q + 2, whiteColor,
                    0);

            // The weather name is string 84 + weather, colored per weather code.
            if( levelTable[(levelIndex << 3 ) + 2] == 0 ) {
                GameEngine.drawShadowedText( StringTable.get(84  + levelTable[(levelIndex << 3 ) + 2]),
                        6, halfViewHeight + lineHeight * ++q + 3, midBarColor,
                        0);
            }

            if( levelTable[(levelIndex << 3 ) + 2] == 1 ) {
                GameEngine.drawShadowedText( StringTable.get(84 + levelTable[(levelIndex << 3 ) + 2]),
                        6, halfViewHeight + lineHeight * ++q + 3, grayColor,
                        0);
            }

            if( levelTable[(levelIndex << 3 ) + 2] == 2 ) {
                GameEngine.drawShadowedText( StringTable.get(84 + levelTable[(levelIndex << 3 ) + 2]),
                        6, halfViewHeight + lineHeight * ++q + 3, silverColor,
                        0);
            }

            if( levelTable[(levelIndex << 3 ) + 2] == 3 ) {
                GameEngine.drawShadowedText( StringTable.get(84 + levelTable[(levelIndex << 3 ) + 2]),
                        6, halfViewHeight + lineHeight * ++q + 3, whiteColor,
                        0);
            }
            break;
            }
        // State 8: a text page; tick moves it on to state 17.
        case 8:
            {
            int lineHeight = GameEngine.lineHeight;
            int right = viewWidth - 5;
            text = StringTable.get(11);
            GameEngine.drawShadowedTextAt( text, halfViewWidth, halfViewHeight - lineHeight * 3, whiteColor, 0, Graphics.TOP | Graphics.HCENTER );
            text = StringTable.get(12);
            GameEngine.drawShadowedText( text, 7, halfViewHeight - (lineHeight << 1), textColor, 0 );
            text = StringTable.get(13);
            GameEngine.drawShadowedTextAt( text, right, halfViewHeight - (lineHeight << 1), textColor, 0, Graphics.TOP | Graphics.RIGHT );
            text = StringTable.get(14);
            GameEngine.drawShadowedText( text, 7, halfViewHeight - lineHeight, textColor, 0 );
            text = StringTable.get(15);
            GameEngine.drawShadowedTextAt( text, right, halfViewHeight - lineHeight, textColor, 0, Graphics.TOP | Graphics.RIGHT );
            text = StringTable.get(16);
            GameEngine.drawShadowedText( text, 7, halfViewHeight, textColor, 0 );
            text = StringTable.get(17);
            GameEngine.drawShadowedTextAt( text, right, halfViewHeight, textColor, 0, Graphics.TOP | Graphics.RIGHT );
            text = StringTable.get(18);
            GameEngine.drawShadowedText( text, 7, halfViewHeight + lineHeight, textColor, 0 );
            text = StringTable.get(19);
            GameEngine.drawShadowedTextAt( text, right, halfViewHeight + lineHeight, textColor, 0, Graphics.TOP | Graphics.RIGHT );
            text = StringTable.get(20);
            GameEngine.drawShadowedTextAt( text, halfViewWidth, halfViewHeight + (lineHeight << 1), whiteColor, 0, Graphics.TOP | Graphics.HCENTER );
            text = StringTable.get(12);
            GameEngine.drawShadowedText( text, 7, halfViewHeight + lineHeight * 3, textColor, 0 );
            text = StringTable.get(21);
            GameEngine.drawShadowedTextAt( text, right, halfViewHeight + lineHeight * 3, textColor, 0, Graphics.TOP | Graphics.RIGHT );
            text = StringTable.get(22);
            GameEngine.drawShadowedText( text, 7, halfViewHeight + (lineHeight << 2), textColor, 0 );
            text = StringTable.get(21);
            GameEngine.drawShadowedTextAt( text, right, halfViewHeight + (lineHeight << 2), textColor, 0, Graphics.TOP | Graphics.RIGHT );
            break;
            }
        // State 9: the best score for each difficulty, each with a HUD sheet icon from columns 1,
        // 2 and 3.
        case 9:
            {
            int lineHeight = GameEngine.lineHeight;
            text = StringTable.get(45);
            GameEngine.drawCenteredText( text, -3 + halfViewHeight - (lineHeight << 1), whiteColor,
                    0 );

            text = StringTable.get(46) + " " + bestScore1;
            GameEngine.drawCenteredText( text, -3 + halfViewHeight, whiteColor,
                    0 );

            text = StringTable.get(47) + " " + bestScore2;
            GameEngine.drawCenteredText( text, -3 + halfViewHeight + (lineHeight << 1), whiteColor,
                    0 );

            text = StringTable.get(48) + " " + bestScore3;
            GameEngine.drawCenteredText( text, -3 + halfViewHeight + (lineHeight << 2), whiteColor,
                    0 );

            int bx1 = halfViewWidth - (viewWidth / 3) ;
            int by1 = halfViewHeight - 5;
            g.setClip( bx1 - 10, by1 - 3 , 16, 19 );
            g.drawImage( this.hudSheet, bx1 - 10 - 16, by1 - 3 , Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );

            bx1 = halfViewWidth - (viewWidth / 3) ;
            by1 = halfViewHeight + (lineHeight << 1) - 5;
            g.setClip( bx1 - 10, by1 - 3 , 16, 19 );
            g.drawImage( this.hudSheet, bx1 - 10 - 32, by1 - 3 , Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );

            bx1 = halfViewWidth - (viewWidth / 3) ;
            by1 = halfViewHeight + (lineHeight << 2) - 5;
            g.setClip( bx1 - 10, by1 - 3 , 16, 19 );
            g.drawImage( this.hudSheet, bx1 - 10 - 48, by1 - 3 , Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );

            break;
            }
        // State 11: results for lastLevel. loadResultCarImage reloads the car picture on every
        // frame here, and tick drops the references when leaving.
        case 11:
            {
            loadResultCarImage();
            int lineHeight = GameEngine.lineHeight;
            int y = halfViewHeight + 25;
            int midx = viewWidth / 2;
            int midx2 = viewWidth / 2 - viewWidth / 5;
            drawSidePanel( g );
            // Same pass test as in completeLevel.
            if(levelScore >= bronzeScore && timeLeft > 0)  {
                GameEngine.drawCenteredText( StringTable.get(60), halfViewHeight - (lineHeight << 2) + 2, whiteColor,
                        0 );
            } else {
                GameEngine.drawCenteredText( StringTable.get(61), halfViewHeight - (lineHeight << 2) + 2, whiteColor,
                        0 );
            }
            if(  timeLeft <= 0 ) {
                 GameEngine.drawShadowedText( StringTable.get(66), 6, halfViewHeight - (lineHeight << 1),
                         whiteColor, 0 );
            }
            else if( levelScore >= ( levelTable[(lastLevel << 3 ) + 5] * waypointGoal ) ) {
                 GameEngine.drawShadowedText( StringTable.get(73), 6, halfViewHeight - (lineHeight << 1),
                         midBarColor, 0 );
            }
            else if( levelScore >= ( levelTable[(lastLevel << 3 ) + 4] * waypointGoal ) ) {
                GameEngine.drawShadowedText( StringTable.get(72), 6, halfViewHeight - (lineHeight << 1),
                        silverColor, 0 );
            }
            else if( levelScore >= ( levelTable[(lastLevel << 3 ) + 3] * waypointGoal ) ) {
                GameEngine.drawShadowedText( StringTable.get(71), 6, halfViewHeight - (lineHeight << 1),
                        goldColor, 0 );
            }
            else {
                GameEngine.drawShadowedText( StringTable.get(67), 6, halfViewHeight - (lineHeight << 1),
                        whiteColor, 0 );
            }

            text = StringTable.get(69);
            GameEngine.drawShadowedText( text, 6, halfViewHeight - 4,
                      whiteColor,
                      0 );

            text = "" + (lastLevel + 1);
            GameEngine.drawShadowedText( text,
                      midx2,  halfViewHeight - 4, silverColor,
                      0 );

            GameEngine.drawShadowedText( StringTable.get(62), 6, halfViewHeight + lineHeight - 4 ,
                      whiteColor,
                      0 );

            // levelScore already includes the time bonus, so subtracting timeLeft shows the points
            // scored while driving.
            text = "" + ( levelScore - timeLeft );
            GameEngine.drawShadowedText( text,
                      midx2,  halfViewHeight + lineHeight - 4, silverColor,
                      0 );

            GameEngine.drawShadowedText( StringTable.get(63), 6, halfViewHeight + (lineHeight << 1) - 4 ,
                      whiteColor,
                      0 );

            text = "" + timeLeft;
            GameEngine.drawShadowedText( text,
                      midx2,  halfViewHeight + (lineHeight << 1) - 4, silverColor,
                      0 );

            GameEngine.drawShadowedText( StringTable.get(64), 6, halfViewHeight + (lineHeight * 3) - 4,
                      whiteColor,
                      0 );

            // The score color follows the highest threshold met.
            text = "" + levelScore;
             if(  ( levelScore >= ( levelTable[(lastLevel << 3 ) + 5] * waypointGoal ) ) )   {
                 GameEngine.drawShadowedText( text,
                           midx2,  halfViewHeight + (lineHeight * 3) - 4, midBarColor,
                           0 );
            }
             else if(  ( levelScore >= ( levelTable[(lastLevel << 3 ) + 4] * waypointGoal ) ) )   {
                 GameEngine.drawShadowedText( text,
                           midx2,  halfViewHeight + (lineHeight * 3) - 4, silverColor,
                           0 );
            }
            else if(  ( levelScore >= ( levelTable[(lastLevel << 3 ) + 3] * waypointGoal ) ) )   {
                 GameEngine.drawShadowedText( text,
                           midx2,  halfViewHeight + (lineHeight * 3) - 4, goldColor,
                           0 );
            }
             else {
                 GameEngine.drawShadowedText( text,
                       midx2,  halfViewHeight + (lineHeight * 3) - 4, whiteColor,
                       0 );
             }

            GameEngine.drawShadowedText( StringTable.get(100), 6, halfViewHeight + (lineHeight << 2) - 4,
                      whiteColor,
                      0 );

            text = "" + totalScore;
            GameEngine.drawShadowedText( text, midx2,  halfViewHeight + (lineHeight << 2) - 4, whiteColor,
                      0 );
            // The medal cell appears only on views taller than 120 pixels and only when time
            // remained. The clip at x 86 and the image at 86 - star * 16 select column star.
            if(viewHeight > 120 && timeLeft > 0) {
                int star = 0;
                if(  ( levelScore >= ( levelTable[(lastLevel << 3 ) + 5] * waypointGoal ) ) )   {
                    star = 3;
                }
                else if(  ( levelScore >= ( levelTable[(lastLevel << 3 ) + 4] * waypointGoal ) ) )   {
                    star = 2;
                }
                else if(  ( levelScore >= ( levelTable[(lastLevel << 3 ) + 3] * waypointGoal ) ) )   {
                    star = 1;
                }
                int stary = halfViewHeight + (lineHeight << 2);
                g.setClip( 86, stary - 25, 16, 19 );
                g.drawImage( this.hudSheet, 16 - (star << 4) + 70, stary - 25 , Graphics.TOP|Graphics.LEFT );
                g.setClip( 0, 0, viewWidth, viewHeight );
            }
             // Car picture matching the chosen car.
             if( carType == 0 )
             {
                g.drawImage( this.corImage, midx + 45 - 10, y - 5, Graphics.VCENTER|Graphics.HCENTER );
             }
             if( carType == 1 )
             {
                 g.drawImage( this.wrxImage, midx + 45 - 10, y - 5, Graphics.VCENTER|Graphics.HCENTER );
             }
             if( carType == 2 )
             {
                g.drawImage( this.corAltImage, midx + 45 - 10, y - 5, Graphics.VCENTER|Graphics.HCENTER );
             }
             if( carType == 3 )
             {
                 g.drawImage( this.wrxAltImage, midx + 45 - 10, y - 5, Graphics.VCENTER|Graphics.HCENTER );
             }
            break;
            }
        // State 12: a text page; tick starts the opening transition from here.
        case 12:
            {
            int lineHeight = GameEngine.lineHeight;
            text = StringTable.get(0);
            GameEngine.drawCenteredText( text, halfViewHeight - (lineHeight * 6), whiteColor, 0 );
            text = StringTable.get(1);
            GameEngine.drawCenteredText( text, halfViewHeight - (lineHeight * 5), whiteColor, 0 );
            text = StringTable.get(2);
            GameEngine.drawCenteredText( text, halfViewHeight - (lineHeight * 3), whiteColor, 0 );
            text = StringTable.get(3);
            GameEngine.drawCenteredText( text, halfViewHeight - lineHeight, whiteColor, 0 );
            text = StringTable.get(4);
            GameEngine.drawCenteredText( text, halfViewHeight, whiteColor, 0 );
            text = StringTable.get(5);
            GameEngine.drawCenteredText( text, halfViewHeight + lineHeight, whiteColor, 0 );
            text = StringTable.get(6);
            GameEngine.drawCenteredText( text, halfViewHeight + (lineHeight * 3), whiteColor, 0 );
            break;
            }
        // State 13: the first screen shown, with legalImage centred.
        case 13:
            g.drawImage( this.legalImage, viewWidth / 2, viewHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
            break;
        // State 15: options. Difficulty is listed first and cycles 1..3 in tick.
        case 15:
            {
            int left = halfViewWidth - 25;
            int lineHeight = GameEngine.lineHeight;
            GameEngine.drawCenteredText( StringTable.get(99), halfViewHeight - (lineHeight << 1) - 5, whiteColor,
                    0 );

            String option;
            if(difficulty == 1) option = StringTable.get(39);
            else if(difficulty == 2) option = StringTable.get(40);
            else option = StringTable.get(41);

            text = StringTable.get(28) + " " + option;

            GameEngine.drawOutlinedText( text, left, halfViewHeight - lineHeight,
                     0, textColor, whiteColor, this.menuSelection == 1 );

            if(soundOn == 1) {
                option = StringTable.get(42);
            }
            else {
                option = StringTable.get(43);
            }

            text = StringTable.get(29) + " " + option;

            GameEngine.drawOutlinedText( text, left, halfViewHeight,
                     0, textColor, whiteColor, this.menuSelection == 2 );

            if(trailsOn == 1) {
                option = StringTable.get(42);
            }
            else {
                option = StringTable.get(43);
            }

            text = StringTable.get(30) + " " + option;

            GameEngine.drawOutlinedText( text, left, halfViewHeight + lineHeight,
                     0, textColor, whiteColor, this.menuSelection == 3 );

            if(autoSteer == 1) {
                option = StringTable.get(42);
            }
            else {
                option = StringTable.get(43);
            }

            text = StringTable.get(31) + " " + option;

            GameEngine.drawOutlinedText( text, left, halfViewHeight + (lineHeight << 1),
                     0, textColor, whiteColor, this.menuSelection == 4 );

            text = StringTable.get(44);

            GameEngine.drawOutlinedText( text, left, halfViewHeight + (lineHeight * 3),
                     0, textColor, whiteColor, this.menuSelection == 5 );

            // selection cursor
            int s = left - 12;
            int w = halfViewHeight - lineHeight + menuSelection * lineHeight - lineHeight / 2 - 4;
            g.setClip( s, w, 12, 12 );
            g.drawImage( this.particleSheet, s - 12, w - 36, Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );
            break;
            }
        // State 16: car selection.
        case 16:
            drawCarSelect( g );
            break;
        // State 17: a second text page with four HUD icons, of which the third is animated.
        case 17:
            {
            int lineHeight = GameEngine.lineHeight;
            text = StringTable.get(23);
            GameEngine.drawShadowedTextAt( text,
                    halfViewWidth, halfViewHeight - (lineHeight * 3),
                    whiteColor,
                    0 , Graphics.HCENTER | Graphics.TOP);
            text = StringTable.get(24);
            GameEngine.drawShadowedText( text,
                    7, halfViewHeight - lineHeight - 3, textColor,
                    0 );
            text = StringTable.get(25);
            GameEngine.drawShadowedText( text,
                    7, halfViewHeight + lineHeight - 5, textColor,
                    0 );
            text = StringTable.get(26);
            GameEngine.drawShadowedText( text,
                    7, halfViewHeight + (lineHeight * 3) - 7, textColor,
                    0 );
            text = StringTable.get(27);
            GameEngine.drawShadowedText( text,
                    7, halfViewHeight + (lineHeight * 5) - 9, textColor,
                    0 );
            int bx1 = halfViewWidth + viewWidth / 4;
            int by1 = halfViewHeight - lineHeight - 5;
            g.setClip( bx1, by1 - 3 , 16, 19 );
            g.drawImage( this.hudSheet, bx1 - 80, by1 - 3 , Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );
            int bx2 = halfViewWidth + viewWidth / 4;
            int by2 = halfViewHeight + lineHeight - 5;
            g.setClip( bx2, by2 - 5, 16, 19 );
            g.drawImage( this.hudSheet, bx2 - 96, by2 - 5 , Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );
            int bx3 = halfViewWidth + viewWidth / 4;
            int by3 = halfViewHeight + (lineHeight * 3) - 5;
            g.setClip( bx3, by3 - 7 , 16, 19 );
            // (frameCounter / 4) % 4 moves to the next of four columns every four frames.
            g.drawImage( this.hudSheet, bx3 - (16 * ((frameCounter / 4) % 4)), by3 - 7 , Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );
            int bx4 = halfViewWidth + viewWidth / 4 - 1;
            int by4 = halfViewHeight + (lineHeight * 5) - 5;
            g.setClip( bx4, by4 - 9 , 16, 19 );
            g.drawImage( this.hudSheet, bx4 - 64, by4 - 9 , Graphics.TOP|Graphics.LEFT );
            g.setClip( 0, 0, viewWidth, viewHeight );
            break;
            }
        default:
            break;
        }

        // blinking key prompt
        if( this.screenState != 4 && this.screenState != 1 && this.screenState != 15 && this.screenState != 16 ) {
            // Prompt string 7 shows on info screens and string 8 on the selectable menus 1, 4, 15
            // and 16; both blink with fadeTimer.
            if( fadeTimer > 20 ) {
                text = StringTable.get(7);
                GameEngine.drawShadowedTextAt( text,
                    halfViewWidth , viewHeight - GameEngine.lineHeight, textColor,
                      0, Graphics.HCENTER | Graphics.TOP );
            }
        } else if( fadeTimer > 20 ) {
            text = StringTable.get(8);
            GameEngine.drawShadowedTextAt( text,
                halfViewWidth , viewHeight - GameEngine.lineHeight, textColor,
                  0, Graphics.HCENTER | Graphics.TOP );
        }

        // Opening transition: nine frames of a black screen with a message. Then legalImage is
        // released, the HUD and title are loaded and state 0 is shown, which tick moves on to the
        // main menu.
        if( transitionStep > 1 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, viewWidth, viewHeight);
            transitionStep++;
            text = StringTable.get(9);

            GameEngine.drawShadowedTextAt( text, halfViewWidth,
                    halfViewHeight - (GameEngine.lineHeight << 1), textColor,
                      0, Graphics.HCENTER | Graphics.TOP);

            if( transitionStep > 10 ) {
                legalImage = null;
                System.gc();
                loadHud();

                sfx.play(6);

                screenState = 0;
                transitionStep = 1;
            }
        }
    }

    /**
     * An idle flake (y below 1) spawns with chance 1 in 10 in the top third at speed 1..6. It
     * falls by its speed each frame, shifts with camera motion, and returns to idle near the
     * bottom.
     */
    private void drawSnow(Graphics gr) {
        for( int i = 0; i < 25; i++ ) {
            // A flake spawned at y 0 stays idle until a later spawn.
            if(Math.abs( random.nextInt() % 10) == 2 && weatherParticles[i][1] < 1 ) {
                weatherParticles[i][0] = Math.abs( random.nextInt() % viewWidth );
                weatherParticles[i][1] = Math.abs( random.nextInt() % (viewHeight / 3));
                weatherParticles[i][2] = ( 1 +Math.abs( random.nextInt() % 6 ) );
            }
        if(weatherParticles[i][1] > 0 ) {
        weatherParticles[i][1] += weatherParticles[i][2];
        weatherParticles[i][0] += (lastCameraX - cameraX);
        weatherParticles[i][1] += (lastCameraY - cameraY);

        // Fast flakes (speed above 3) jitter -1..1 sideways and are drawn as a 5-pixel X or plus
        // depending on speed parity. Slow flakes drift one pixel left on a quarter of frames and
        // are drawn as a single pixel.
        if(weatherParticles[i][2] > 3) {
            weatherParticles[i][0] += (Math.abs(random.nextInt() % 3) - 1);
        }
        else {
            if( Math.abs( random.nextInt() % 4) == 1 ) {
                weatherParticles[i][0] -= 1;
            }
        }

        if(weatherParticles[i][1] > (viewHeight - 8) ) {
            weatherParticles[i][1] = 0;
        } else {
             int cy = weatherParticles[i][1];
             int cx = weatherParticles[i][0];
             int cs = weatherParticles[i][2];

             if( cs > 3 ) {
            gr.setColor( whiteColor );
            if(cs % 2 == 0) {
            gr.fillRect(cx - 1, cy - 1, 1, 1);
            gr.fillRect(cx + 1, cy + 1, 1, 1);
            gr.fillRect(cx - 1, cy + 1, 1, 1);
            gr.fillRect(cx + 1, cy - 1, 1, 1);
            gr.fillRect(cx, cy, 1, 1);
            } else {
                gr.fillRect(cx - 1, cy, 1, 1);
                gr.fillRect(cx + 1, cy, 1, 1);
                gr.fillRect(cx, cy + 1, 1, 1);
                gr.fillRect(cx, cy - 1, 1, 1);
                gr.fillRect(cx, cy, 1, 1);
            }
             } else {
                 gr.setColor( whiteColor );
                 gr.fillRect( cx, cy, 1, 1 );
             }
        }
        }
        }
        // Remembers the camera so the next frame's shift matches the scroll.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * An idle drop (y -30) spawns with chance 1 in 10. Spawns set direction code 2, so the drop
     * starts at y -25 at a random x with speed factor 2 and falls 8 pixels per frame. Drops follow
     * camera motion, go idle at random with chance 1 in 20 per frame, and go idle when they leave
     * the view plus its margin.
     */
    private void drawRain() {
        int[] sparkColors = new int[] { 16746632, 8978312, 11206655, 16777215,
                8978431, 16746751, 16777096, 8947848 };

        for( int i = 0; i < 25; i++ ) {

            // gen new spark particle
            if(Math.abs( random.nextInt() % 10) == 2 && weatherParticles[i][1] == -30 ) {
                weatherParticles[i][2] = 2;
                weatherParticles[i][0] = Math.abs( random.nextInt() % viewWidth );
                weatherParticles[i][1] = Math.abs( random.nextInt() % viewHeight );
                weatherParticles[i][3] = 2;
                if(weatherParticles[i][2] == 0) weatherParticles[i][1] = viewHeight + 20;
                if(weatherParticles[i][2] == 1) weatherParticles[i][0] = -25;
                if(weatherParticles[i][2] == 2) weatherParticles[i][1] = -25;
                if(weatherParticles[i][2] == 3) weatherParticles[i][0] = viewWidth + 20;
            }
            if(weatherParticles[i][1] != -30) {

            if(weatherParticles[i][2] == 0) weatherParticles[i][1] -= 3 * weatherParticles[i][3];
            if(weatherParticles[i][2] == 1) weatherParticles[i][0] += 3 * weatherParticles[i][3];
            if(weatherParticles[i][2] == 2) weatherParticles[i][1] += 4 * weatherParticles[i][3];
            if(weatherParticles[i][2] == 3) weatherParticles[i][0] -= 3 * weatherParticles[i][3];
            weatherParticles[i][0] += (lastCameraX - cameraX);
            weatherParticles[i][1] += (lastCameraY - cameraY);
                if( Math.abs( random.nextInt() % 20) == 1 ) {
                    weatherParticles[i][1] = -30;
                }
            }

                    if( weatherParticles[i][1] >= -30 &&
                            weatherParticles[i][0] <= viewWidth + 20 &&
                            weatherParticles[i][1] <= viewHeight + 20 &&
                            weatherParticles[i][0] >= -30 ) {

                         int cy = weatherParticles[i][1];
                         int cx = weatherParticles[i][0];
                         int cs = weatherParticles[i][2];

                        if( cs == 0 ) {
                                 GameEngine.fillRectColor( cx , cy - 4, 1, 5, 0x4040FF );
                                 GameEngine.fillRectColor( cx , cy - 8, 1, 5, 0x8080FF );
                        }
                        // Drawn as two stacked 1x5 streaks through GameEngine rather than through
                        // gr.
                        if( cs == 2 )  {
                                 GameEngine.fillRectColor( cx, cy + 4, 1, 5, 0x4040FF );
                                 GameEngine.fillRectColor( cx, cy + 8, 1, 5, 0x8080FF );
                        }
                    } else {
                        weatherParticles[i][1] = -30;
                    }
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * Scrolls eight rows of 32-pixel dirt cells up 8 pixels per call; a row that reaches -32 wraps
     * to the bottom with a new random cell offset.
     */
    private void drawDirtBackground( Graphics gr )
    {
        for( int q = 0; q < 8; q++ )
        {
            if( scrollRows[q][1] <= -32 )
            {
                scrollRows[q][0] = 0;
                scrollRows[q][1] = viewHeight;
                scrollRows[q][2] = randomPositive() %
                    ( 126 + 1 );
            }
            else { scrollRows[q][1] -= 8; }
        }

        for( int x = 0; x < 8; x++ )
        {
            int cy = scrollRows[x][1];
            int cskip = scrollRows[x][2];

            for( int dx = 0; dx <= viewWidth; dx += 32 )
            {
                gr.setClip(dx, cy, 32, 32 );
                // The cell column is (cskip + dx) % 3; e.g. cskip 5 at dx 32 gives column 1, drawn
                // 32 pixels left of dx and clipped to one cell.
                gr.drawImage( this.dirtImage, dx - ((cskip + dx) % 3 << 5),
                        cy, Graphics.TOP|Graphics.LEFT );
            }
            gr.setClip(0, 0, viewWidth , viewHeight );
        }
    }

    /**
     * Returns true on any confirm key. Otherwise up moves the highlight back, and down, left or
     * right move it forward, wrapping within 1..numItems; up from 1 with five entries gives 5.
     * Held keys repeat at tick()'s 300 ms rate.
     */
    private boolean menuSelected( int numItems ) {
        if(  starHeld || poundHeld || startPressed || selectHeld ) {
            return true;
        }
        if(  upHeld ) {
            menuSelection--;
            if(menuSelection < 1) menuSelection = numItems;
        }
        else if( downHeld || rightHeld || leftHeld) {
            menuSelection++;
             if(menuSelection > numItems) menuSelection = 1;
        }
        return false;
    }

    /**
     * Keeps the higher of totalScore and the stored best for the current difficulty, then has
     * OptionsStore save and reload the settings.
     */
    private void saveBestScores() {
        if(totalScore > bestScore1 && difficulty == 1) bestScore1 = totalScore;
        if(totalScore > bestScore2 && difficulty == 2) bestScore2 = totalScore;
        if(totalScore > bestScore3 && difficulty == 3) bestScore3 = totalScore;
        controller.saveSettings();
        controller.loadSettings();
    }

    //
    //  Handles menu input and screen transitions
    //
    public final void tick() {
       // Menu input runs only while inMenus is set and the input delay has passed; after any
       // handled tick, the next input waits 300 ms.
       if( inMenus != 0 && nextInputTime < System.currentTimeMillis() )
       {
        switch(screenState) {
        // State 0 follows the opening transition and moves straight to the main menu.
        case 0: screenState = 4;
            break;
        case 1:
            if( menuSelected(5) ) {
                switch( menuSelection ) {
                // Resume: the level state is left as it was, and only the images are swapped back.
                case 1:
                    controller.saveSettings();
                    sfx.play(9);
                    inMenus = 0;
                    freeMenuImages();
                    loadLevelImages();
                    nextInputTime = System.currentTimeMillis() + 900L;
                    startPressed = false;
                    break;
                case 2:
                    if( soundOn == 0 ) {
                        soundOn = 1;
                        sfx.play(9);
                        break;
                    }
                    soundOn = 0;
                    break;
                case 3:
                    sfx.play(9);
                    if( trailsOn == 0 ) {
                        resetTrail();
                        trailsOn = 1;
                        break;
                    }
                    trailsOn = 0;
                    break;
                case 4:
                    sfx.play(9);
                    if( autoSteer == 0 ) {
                        autoSteer = 1;
                        break;
                    }
                    autoSteer = 0;
                    break;
                case 5:
                    sfx.play(9);
                    controller.saveSettings();
                    screenState = 4;
                    menuSelection = 1;
                    break;
                default:
                    break;
                }
            }
            break;
        // Falls through into state 9's handling after saving best scores.
        case 2:
            saveBestScores();
        case 9:
            screenState = 4;
            break;
        case 4:
            if( menuSelected(6) ) {
                switch( menuSelection ) {
                // Entry 1 starts a new game from level 0 and entry 2 continues from savedLevel;
                // both go to car selection.
                case 1:
                    sfx.play(9);
                    continueGame = 0;
                    levelIndex = 0;
                    resetScoreState();
                    screenState = 16;
                    break;
                case 2:
                    sfx.play(9);
                    continueGame = 1;
                    levelIndex = savedLevel;
                    resetScoreState();
                    screenState = 16;
                    break;
                case 3:
                    sfx.play(9);
                    screenState = 8;
                    break;
                case 4:
                    sfx.play(9);
                    screenState = 15;
                    break;
                case 5:
                    sfx.play(9);
                    screenState = 9;
                    break;
                // Exit through the MIDlet.
                case 6: engine.midlet.destroyApp( false );
                    break;
                default:
                    break;
                }
            }
            break;
        // Starts the level shown in the brief. It saves best scores and checks for a finished
        // game, reloads progress on continue, recomputes the config, clears input, loads the map,
        // clears actors, cones and waypoints, then spawns level objects and the trail. The clears
        // must come before spawnLevelObjects, which fills these tables.
        case 5:
            saveBestScores();

            if(levelIndex >= 12) {
                 saveBestScores();
                 System.out.println("UpdatedScore");
                 screenState = 2;
                 nextInputTime = System.currentTimeMillis() + 300L;
                return;
            }

            sfx.play(1);
            if( continueGame == 1 ) {
                controller.loadProgress();
            }
            continueGame = 0;
            introDone = 0;
            loadLevelConfig();

            if( levelIndex < 12 )
            {
                frameCounter = 0;

                selectHeld = false;
                poundHeld = false;
                starHeld = false;
                key8Held = false;
                key6Held = false;
                key4Held = false;
                key2Held = false;
                leftHeld = false;
                downHeld = false;
                rightHeld = false;
                upHeld = false;

                poundPressed = false;
                starPressed = false;
                key8Pressed = false;
                key6Pressed = false;
                key4Pressed = false;
                key2Pressed = false;
                leftPressed = false;
                downPressed = false;
                rightPressed = false;
                upPressed = false;
                System.out.println("Level " + levelIndex );
                // The map file number is the track number plus one; e.g. track 3 loads
                // /maps/level4.MAP.
                loadMap( "/maps/level" + (levelTable[(levelIndex << 3 )] + 1)
                          + ".MAP" );
                for( int i = 0; i < 120; i++ )
                {
                    actors[i].life = 0;
                }
                for( int j = 0; j < 1; j++ )
                {
                    playerCars[0].life = 0;
                }

                for( int i = 0; i < 40; i++ )
                {
                    coneSlots[i][0] = 0;
                    coneSlots[i][1] = 0;
                    coneSlots[i][2] = 0;
                    coneSlots[i][3] = 0;
                }

                for( int i = 0; i < 5; i++ )
                {
                    waypoints[i][0] = 0;
                    waypoints[i][1] = 0;
                    waypoints[i][2] = 0;
                    waypoints[i][3] = 0;
                    waypoints[i][4] = 0;
                }

                spawnLevelObjects();
                // initPlayerTrail snaps the camera, then resetTrail puts every point on the car.
                initPlayerTrail();
                resetTrail();
            }

            inMenus = 0;

            freeMenuImages();
            loadLevelImages();
            break;
        case 8: screenState = 17;
            break;
        // After results, the car pictures are released, savedLevel is set to levelIndex and
        // saveProgress is called. levelIndex advanced on a pass and stayed the same on a fail, so
        // a failed level is played again. Then the game either finishes or shows the next brief.
        case 11:
            wrxImage = null;
            corImage = null;
            corAltImage = null;
            wrxAltImage = null;
            savedLevel = levelIndex;
            controller.saveProgress();

            if(levelIndex >= 12) {
                 saveBestScores();
                 savedLevel = levelIndex = 0;
                 controller.saveProgress();
                 System.out.println("UpdatedScore");
                 screenState = 2;
                 break;
            }
            loadLevelConfig();
            screenState = 5;
            break;
        // Starts the transition that render plays out.
        case 12: transitionStep = 2;
            sfx.play(6);
            break;
        case 13: screenState = 12;
            break;
        case 15:
            if( menuSelected(5) ) {
                switch( menuSelection ) {
                case 1:
                    // Difficulty wraps from 3 to 1, and changing it restarts progress at level 0.
                    if( ++difficulty > 3 ) difficulty = 1;
                    levelIndex = 0;
                    controller.saveProgress();
                    sfx.play(9);
                    break;
                case 2:
                    if( soundOn == 0 ) {
                        soundOn = 1;
                        sfx.play(9);
                        break;
                    }
                    soundOn = 0;
                    break;
                case 3:
                    sfx.play(9);
                    if( trailsOn == 0 ) {
                        trailsOn = 1;
                        resetTrail();
                        break;
                    }
                    trailsOn = 0;
                    break;
                case 4:
                    sfx.play(9);
                    if( autoSteer == 0 ) {
                        autoSteer = 1;
                        break;
                    }
                    autoSteer = 0;
                    break;
                case 5:
                    sfx.play(9);
                    controller.saveSettings();
                    screenState = 4;
                    break;
                default:
                    break;
                }
            }
            break;
        // The four entries map to carType 0..3; confirming computes the level config that the
        // brief shows.
        case 16:
            wrxImage = null;
            corImage = null;
            if( menuSelected(4) ) {
                carType = (byte) (menuSelection - 1);
                sfx.play(10);
                loadLevelConfig();
                screenState = 5;
            }
            break;
        case 17: screenState = 4;
            break;
        default:
            break;
       }
            nextInputTime = System.currentTimeMillis() + 300L;
       }
    }

    /**
     * Draws two boxes on each half of the screen, a header strip and a body box below it. Each has
     * a one-pixel panelColor border around a dark red or red fill.
     */
    private void drawSidePanel( Graphics gr )
    {
        int midx = viewWidth / 2;
        int lineHeight = GameEngine.lineHeight;

        gr.setColor(panelColor);
        gr.fillRect( midx + 1, (halfViewHeight - (lineHeight << 1) - 4),
                viewWidth - midx - 6, (5 + 2) + lineHeight );

        gr.setColor(darkRedColor);
        gr.fillRect( midx + 2, (halfViewHeight - (lineHeight << 1) - 3),
                viewWidth - midx - 8, (3 + 2) + lineHeight );

        gr.setColor(panelColor);
        gr.fillRect( 3, (halfViewHeight - (lineHeight << 1) - 4),
                viewWidth - midx - 6, (5 + 2) + lineHeight );

        gr.setColor(darkRedColor);
        gr.fillRect( 4, (halfViewHeight - (lineHeight << 1) - 3),
                viewWidth - midx - 8, (3 + 2) + lineHeight );

        gr.setColor(panelColor);
        gr.fillRect( midx + 1, ( halfViewHeight - lineHeight + 4),
                viewWidth - midx - 6, viewHeight - (lineHeight << 1) - (halfViewHeight - 0) + (5 + 2) );

        gr.setColor(redColor);
        gr.fillRect( midx + 2, ( halfViewHeight - lineHeight + 5),
                viewWidth - midx - 8, (-2 + viewHeight - (lineHeight << 1)) - (halfViewHeight - 0) + (5 + 2) );

        gr.setColor(panelColor);
        gr.fillRect( 3, ( halfViewHeight - lineHeight + 4),
                viewWidth - midx - 6, viewHeight - (lineHeight << 1) - (halfViewHeight - 0) + (5 + 2) );

        gr.setColor(redColor);
        gr.fillRect( 4, ( halfViewHeight - lineHeight + 5),
                viewWidth - midx - 8, (-2 + viewHeight - (lineHeight << 1)) - (halfViewHeight - 0) + (5 + 2) );

    }

    // car selection screen
    private void drawCarSelect( Graphics gr )
    {
        // Shows the name and four stat bars for the highlighted entry, plus a preview picture
        // reloaded on every draw.
        int midx = viewWidth / 2;
        int midx2 = viewWidth / 2 + viewWidth / 4;
        int midx3 = viewWidth / 32;
        int lineHeight = GameEngine.lineHeight;
        drawSidePanel(gr);

        GameEngine.drawCenteredText( StringTable.get(88),  halfViewHeight - (lineHeight << 2) + 2, whiteColor,
                0 );

        GameEngine.drawShadowedText( carNames[menuSelection - 1], midx + 6, halfViewHeight - (lineHeight << 1),
                whiteColor, 0);

        GameEngine.drawShadowedText( StringTable.get(89), midx + 6, halfViewHeight - (0 * lineHeight),
                whiteColor, 0);

         // Bar length per stat comes from carStats. Each segment is viewWidth / 32 pixels less a
         // 1-pixel gap and is colored by its index.
         for(int i = 0; i < carStats[((menuSelection - 1) << 2) ]; i++) {
             gr.setColor(lowBarColor);
             if(i > 1) gr.setColor(midBarColor);
             if(i > 3) gr.setColor(highBarColor);
             gr.fillRect(midx2 + (i * midx3), (halfViewHeight + (0 * lineHeight)) + 3, midx3 - 1, lineHeight - 4);
        }

         GameEngine.drawShadowedText( StringTable.get(90), midx + 6, halfViewHeight + lineHeight,
                 whiteColor, 0);

        for(int i = 0; i < carStats[1 + ((menuSelection - 1) << 2) ]; i++) {
            gr.setColor(lowBarColor);
            if(i > 1) gr.setColor(midBarColor);
            if(i > 3) gr.setColor(highBarColor);
            gr.fillRect(midx2 + (i * midx3), (halfViewHeight + lineHeight) + 3, midx3 - 1, lineHeight - 4);
       }

        GameEngine.drawShadowedText( StringTable.get(91), midx + 6, halfViewHeight + (lineHeight << 1),
                 whiteColor, 0);

       for(int i = 0; i < carStats[2 + ((menuSelection - 1) << 2) ]; i++) {
           gr.setColor(lowBarColor);
           if(i > 1) gr.setColor(midBarColor);
           if(i > 3) gr.setColor(highBarColor);
           gr.fillRect(midx2 + (i * midx3), (halfViewHeight + (lineHeight << 1)) + 3, midx3 - 1, lineHeight - 4);
       }

      GameEngine.drawShadowedText( StringTable.get(92), midx + 6, halfViewHeight + (lineHeight * 3),
                      whiteColor, 0);

     for(int i = 0; i < carStats[3 + ((menuSelection - 1) << 2) ]; i++) {
          gr.setColor(lowBarColor);
          if(i > 1) gr.setColor(midBarColor);
          if(i > 3) gr.setColor(highBarColor);
          gr.fillRect(midx2 + (i * midx3), (halfViewHeight + (lineHeight * 3)) + 3, midx3 - 1, lineHeight - 4);
     }

        try {
            carSprites[0] = null;
            System.gc();
            int y = halfViewHeight + 20;
            // Entries 1 and 3 preview cor.png and entries 2 and 4 preview wrx.png, matching the
            // strip choice in loadLevelImages.
            if(menuSelection == 1 || menuSelection == 3) {
                try {
                    corImage = Image.createImage( "/cor.png" );
                } catch( Exception e ) { }
                gr.drawImage( corImage, 30, y, Graphics.VCENTER|Graphics.HCENTER );
            }
            else {
                try {
                    wrxImage = Image.createImage( "/wrx.png" );
                } catch( Exception e ) { }
                gr.drawImage( wrxImage, 30, y, Graphics.VCENTER|Graphics.HCENTER );
            }
        } catch( Exception e ) { }

         if(blinkCounter == 7) {
             blinkCounter = 0;
             return;
         }
         blinkCounter++;
    }

    // loads the picture of the chosen car for the results screen
    private void loadResultCarImage() {
        // Each carType has its own field, so the results screen draws the one for the chosen car;
        // 0 and 2 load the same picture, as do 1 and 3.
        if( carType == 0 ) {
            try {
                corImage = Image.createImage( "/cor.png" );
            } catch( Exception e ) { }
        }
        if( carType == 1 ) {
            try {
                wrxImage = Image.createImage( "/wrx.png" );
            } catch( Exception e ) { }
        }
        if( carType == 2 ) {
            try {
                corAltImage = Image.createImage( "/cor.png" );
            } catch( Exception e ) { }
        }
        if( carType == 3 ) {
            try {
                wrxAltImage = Image.createImage( "/wrx.png" );
            } catch( Exception e ) { }
        }
    }

    private void drawMenuItems( Graphics gr, String label, String list[], int numItems, int selection )
    {
        // Draws six entries one line apart around the middle, starting at halfViewHeight - 3 *
        // lineHeight + lineHeight. Exactly six are drawn whatever numItems says, so list needs at
        // least six entries.
        int lineHeight = GameEngine.lineHeight;
        int top = lineHeight + (halfViewHeight - ((6 * lineHeight) >> 1));
        int left = halfViewWidth - 25;

        // The label appears only if it fits below half the title height plus 24; titleImage must
        // be loaded.
        if( top - (lineHeight * 2) > 24 + this.titleImage.getHeight() / 2)
        {
                GameEngine.drawCenteredText( label,
                        top - (lineHeight * 2),
                        textColor, shadowColor);
        }

        for( int j = 0; j < 6; j++ )
        {
            text = list[j];

            // The selected entry uses textColor and gets the cursor; the others use whiteColor.
            if( selection == j + 1 )
            {
                GameEngine.drawShadowedText( text,
                        left,
                        top,
                        textColor, shadowColor);

                // selection cursor
                int s = left - 12;
                int w = top + lineHeight / 2 - 4;

                gr.setClip( s, w, 12, 12 );
                gr.drawImage( this.particleSheet, s - 12, w - 36, Graphics.TOP|Graphics.LEFT );
                gr.setClip( 0, 0, viewWidth, viewHeight );

            }
            else
            {
                GameEngine.drawShadowedText( text,
                        left,
                        top,
                        whiteColor, shadowColor );
            }

            top += lineHeight;
        }
    }
}
