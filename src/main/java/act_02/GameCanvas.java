/*
 * Runs a whole MIDP game on one canvas and one thread. The run loop calls handleStateKey, then
 * updateLogic, then repaint and serviceRepaints, and it does this every frame while inputPending
 * or forceRepaint is set. The top-level `state` picks the screen: logo, title, help or about
 * scroll, loading, play, pause, music prompt or sound settings. Inside play (state 5), `gamePhase`
 * picks walking, dialog, shop, game menu, status panel, camera pan or a wipe sequence. A scene
 * change goes through startLoading, then processPending, handleAction(2) and enterScene, which
 * rebuilds every actor array from ResourceLoader tables. The world is drawn from a tile background
 * cached in backBuffer, then sprite layers, then a dirty-cell list of foreground tiles drawn again
 * over the sprites.
 */
package act_02;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is the game's only controller. The constructor stores itself in the static
 * `instance`, so the last canvas built is the one that getInstance and other classes see.
 */
public class GameCanvas extends Canvas implements Runnable{
    //-------------------------------------------
    static final byte SCENE_INIT = 0;
    static final byte SCENE_TITLE = 1;
    static final byte SCENE_MENU = 2;
    static final byte SCENE_GAME = 3;
    static final byte SCENE_PAUSE = 4;
    static final byte SCENE_SHOP = 5;
    static final byte SCENE_DIALOG = 6;
    static final byte SCENE_OPTIONS = 7;
    static final byte SCENE_LOAD = 8;
    static final byte SCENE_CREDITS = 9;
    static final byte SCENE_END = 10;
    static final byte SUB_0 = 0;
    static final byte SUB_1 = 1;
    static final byte SUB_2 = 2;
    static final byte SUB_3 = 3;
    static final byte SUB_4 = 4;
    static final byte SUB_5 = 5;
    static final byte SUB_6 = 6;
    static final byte SUB_7 = 7;
    static final byte SUB_8 = 8;
    static final byte SUB_9 = 9;
    static final byte SUB_10 = 10;
    static final byte SUB_11 = 11;
    static final byte SUB_12 = 12;
    static final byte OPT_0 = 0;
    static final byte OPT_1 = 1;
    static final byte OPT_2 = 2;
    static final byte OPT_3 = 3;
    static final byte OPT_4 = 4;
    static final byte OPT_5 = 5;
    static final byte OPT_6 = 6;
    static final byte OPT_7 = 7;
    static final byte OPT_8 = 8;
    static final byte OPT_9 = 9;
    static final byte OPT_10 = 10;
    static final byte OPT_11 = 11;
    static final byte OPT_12 = 12;
    static final byte OPT_13 = 13;
    static final byte TAB_A = 1;
    static final byte TAB_B = 1;
    static final byte TAB_C = 2;
    static final byte TAB_D = 3;
    static final byte TAB_E = 4;
    static final byte TAB_F = 5;
    static final byte CURSOR_0 = 0;
    static final byte CURSOR_1 = 1;
    static final byte CURSOR_2 = 2;
    static final byte CURSOR_3 = 3;
    static final byte CURSOR_4 = 4;
    static final byte CURSOR_5 = 5;
    static final byte CURSOR_6 = 6;
    static final byte CURSOR_7 = 7;
    static final byte MOVE_0 = 0;
    static final byte MOVE_1 = 1;
    static final byte STEP_MAX = 24;
    static final byte STEP_LIMIT = 24;
    static final byte FLAG_ON = 1;
    static final byte KEY_0 = 0;
    static final byte KEY_1 = 1;
    static final byte KEY_2 = 2;
    static final byte KEY_ONE = 1;
    static final byte KEY_TWO = 2;

    /**
     * Screen size in pixels. Most drawing and clamping code uses the literals 240 and 320
     * directly, so changing these constants alone does not resize the view.
     */
    static final short SCREEN_W = 240;
    static final short SCREEN_H = 320;
    /**
     * Upper bound for cameraLead. With the full lead and facing flag 1, cX1 = x + 140 - 240 = x -
     * 100, so the player sits 100 px from the left edge. Otherwise cX1 = x - 140 and the player
     * sits 140 px from the left.
     */
    static final short MAX_SHIFT = 140;

    //地图信息（二进制）-----------------------------------------------------------
    byte[] tileIndex;
    /**
     * Row-major map cells, mapWidth per row. Each value v is a 1-based index into tileData pairs,
     * and a negative v negates the resulting draw type.
     */
    byte[] tiles;
    /**
     * Rows indexed by 127 - |type| for composite tiles; columns 1 and 2 hold two signed tile ids
     * that drawMap layers in the same cell.
     */
    byte[][] tilePairs;
    /**
     * Two bytes per tile value: the byte at (|v|-1)*2 is the draw type, and the byte after it is
     * the foreground marker that tileAt returns.
     */
    byte[] tileData;
    /**
     * Snapshot from data.savePersonInfo(false), retaken on every enterScene. saveBytes beside it
     * holds the matching saveMapInfo(false) result.
     */
    byte[] personSave;
    byte[] saveBytes;//地图信息(二进制)，

    /**
     * Only entries 4 to 7 are read in this class. Entries (4,5) offset the quest page chrome and
     * (6,7) offset the system page chrome in drawClipMenu.
     */
    static final short[] regionDims ={
        22, 21, 18,21, 0,0, 0, 0,34, 38,124, 156
    };
    static final byte[] lookupBytes ={
        5, 96, 12, 70, 21, 75
    };
    static final short[] lookupShorts ={
        5, 42, 185, 12, 43, 160, 21, 44, 170
    };
    static final byte[][] lookupRows ={
        {44,45,46,47},
        {0,0,0,0,0,0,0,0},
        {1,1,1,1}
    };
    /**
     * Five (x,y) pairs, one per equipment slot actors1[0..4]. drawSlots insets the icon by 1 px,
     * and drawItemPanel draws the cursor box at the raw position.
     */
    static final short[] slotPositions ={
        50,62, 89,62, 51,116, 70,116, 89,116
    };
    //定义全局标记---------------------------------------
    boolean exitRequested = false,   //退出标记
            redrawAll = true,        //是否全屏重绘标记
            rising = true,
            pathActive = false,
            redrawView = true,
            hitFlash = false,
            showHit = false,
            inputPending = true,
            forceRepaint = true,
            fadingIn = false,
            fadingOut = false,
            fadeReady = true;

    //定义全局变量
    byte tilesPerRow,
         state,
         queuedAction,
         gamePhase,
         mapHeight,
         mapWidth,
         shakeDx,
         shakeDy,
         pendingAction = -1,    //将要执行的动作
         sceneId = -1,          //场景ID
         statIndex = -1,        //入口点索引
         eventId = -1,          //将要进入的场景
         invMode,
         subPage,
         shopIndex,
         commandSlot = 3,
         spare  = 0,
         zoomLevel,
         bagFocus;
    /**
     * Message id into data.stringTable, shown by drawMessage when not -1. In phase 5 the values 1
     * to 6 also select which promptKeys entry advances the text.
     */
    short pendingKey;
    /**
     * Shared frame counter. setState and handleAction reset it, and several draw methods advance
     * it for their own blinking or dot animations, so two of them running in one frame both move
     * it.
     */
    short stateTimer = 0;
    short shakeCountX;
    short shakeCountY;
    short cursorFrame = 0;
    /**
     * Center of the status panel; with the maximum size 195x91 the panel spans x 23..218 and y
     * 115..206.
     */
    short panelX = 120;
    short panelY = 160;
    /**
     * Current animated panel size. updateStatusPanel grows or shrinks it by barStep per frame, up
     * to barMaxW and barMaxH.
     */
    short barWidth;
    short barHeight;
    short barMaxW = 195;
    short barMaxH = 91;
    short barStep = 10;
    short fillTimer = 0;
    short barDelay = 60;
    /**
     * Horizontal distance between the player and the edge of the view behind them. updateCamera
     * grows it by 10 per frame up to MAX_SHIFT, and mirrorLean flips it when the player turns.
     */
    short cameraLead;
    short stepCount = 0;
    /**
     * Screen y of the first line of scrolling help or about text. It starts at 320, just below the
     * screen.
     */
    short scrollPos = 320;
    /**
     * Index into data.cameraPans and data.saveDataE for the pan that updateCameraPan is playing.
     */
    short currentSlot;
    short spriteCount = 0;
    short subTimer = 0;
    /**
     * Frames the fade bars stay fully closed. It is only incremented here, so a second fade starts
     * with a count already past 8.
     */
    int fadeCount = 0;
    /**
     * Number of body characters shown so far by the typewriter in drawDialogBox.
     */
    int textRevealed = 0;
    /**
     * Side of the screen the gate warning grows from: 1 from the right edge, -1 from the left
     * edge. It is copied from the touched creature's mode.
     */
    int hitDirection;
    /**
     * Camera top-left corner in world pixels. Every sprite and tile subtracts it to get screen
     * coordinates.
     */
    int cX1, cY1;
    /**
     * Camera position at the previous drawBackground. The difference from cX1/cY1 is how far the
     * cached background must shift.
     */
    int lastPlayerX,lastPlayerY;
    /**
     * Visible cell range [tileX1,tileX2) x [tileY1,tileY2), filled by computeTileRange.
     */
    int tileX1, tileX2, tileY1, tileY2;
    /**
     * Game key code 1..13 made by mapKeyToAction, or 0 after keyReleased. Handlers read this
     * value, not rawKey.
     */
    int keyCode;
    /**
     * Platform key code of the key held down; updateStatusPanel tests it directly.
     */
    int rawKey;
    int focusIndex = -1;
    /**
     * Title menu selection 0..5. In the game menu it is the highlighted tab 0..3 that the bottom
     * bar frame follows.
     */
    int cursorIndex;
    /**
     * Second cursor whose meaning depends on the page: map scroll step, top-menu tab, bag slot or
     * equipment slot.
     */
    int subCursor;
    /**
     * Vertical cursor for yes/no prompts, quest list rows and system menu entries; stepIndex moves
     * it with keys 1 and 2.
     */
    int itemCursor;
    int cHeight, cWidth, markX, markY, markW, markH;
    /**
     * Distance travelled along the current startPath line, grown by pathSpeed each step.
     */
    int distanceAcc;
    //单例模式
    static GameCanvas instance = null;
    //声明对象
    Font font;
    ResourceLoader data;

    /**
     * Index 0 is always the player. Every later entry is a ScriptedSprite, which checkBoardHits
     * and findScripted depend on when they start at 1 and cast.
     */
    BoardActor[] boardActors;
    Player2 player;            //主角色
    ItemSprite itemSprite;
    /**
     * Ten pooled animation slots per array. They are created by initGame and switched off by
     * clearSlots on scene entry, so initGame must run before any enterScene.
     */
    Bullet[] widgets = new Bullet[10];//动画
    Bullet[] widgetsB = new Bullet[10];     //动画槽2
    /**
     * Trigger groups by kind: A kind 1, B kind 4, C kind 2, D kind 3, E kind 5, and F (below) kind
     * 6. Each is rebuilt per scene in initTriggers.
     */
    Trigger[] triggersA;
    Trigger[] triggersB;
    Trigger[] triggersC;
    Trigger[] triggersD;
    Trigger[] triggersE;
    /**
     * Creature groups by kind 0, 1 and 2, rebuilt in initDoors. Kind-0 creatures in creaturesA are
     * the ones checkLockedGates tests.
     */
    Creature[] creaturesA ;
    Creature[] creaturesB;
    Creature[] creaturesC;
    /**
     * Anchors built with kind 0 (anchorsA) and 100 (anchorsB) in initDoors.
     */
    Anchor[] anchorsA;
    Anchor[] anchorsB;
    /**
     * One Ball per data.objectRanges row, or null when the scene has none.
     */
    Ball[] balls;              //球槽
    Trigger[] triggersF;
    /**
     * Five pooled popups, created in initGame and updated and drawn with viewport culling.
     */
    Popup[] effects= new Popup[5];
    /**
     * Five pooled projectiles, recreated on each scene entry by initGroups. spawnProjectile takes
     * the first inactive one.
     */
    Projectile[] projectiles = new Projectile[5];
    /**
     * Cached tile background at the current camera position. The game menu also draws its chrome
     * into it through backGraphics, which is why leaving the menu forces redrawAll.
     */
    Image backBuffer = null;//双缓冲
    Graphics backGraphics = null;
    Image scrollBuffer = null;//滚动缓冲
    Graphics offscreenGraphics = null;
    /**
     * Tile sheet made of 24-px cells; tilesPerRow is derived from its width. drawWorldMap also
     * draws it as the map picture.
     */
    Image tileImage;                //地图图块
    Image digitImage;               //数字图片
    Image spriteImage;              //道具图片
    /**
     * images[0] is drawn by drawLogo and is the sheet drawClipMenu cuts menu parts from;
     * releaseImages clears it.
     */
    Image[] images = new Image[10];  //标题图片
    /**
     * uiImages[8] holds the dialog and shop panel art, and uiImages[6] the falling effect in
     * drawSpecialEffect.
     */
    Image[] uiImages = new Image[11];
    /**
     * Intro art: 0 background, 1 revealed picture, 2 sprite strip, 3 flicker frames, 4 menu entry
     * frames.
     */
    Image[] introImages = new Image[5];      //片头图片
    Image unusedImage = null;
    Image lightImage = null;
    String dialogText = null;
    /**
     * Seven icons loaded from gm4.png to gm10.png. Index 4 is the bottom bar, 5 and 6 are tab
     * highlight frames, 1 to 3 are cursor and pointer art, and 0 is the map frame.
     */
    Image [] menuIcons = new Image [7] ;
    static final byte[] unusedTable = {
        4,0,11,1,20,2,27,3,37,4
    };
    /**
     * bgImages[0] is the shop background and bgImages[1] the bottom description bar. Both are set
     * to null when the shop or menu closes.
     */
    Image [] bgImages = new Image [2]; //两张bg图
    //菜单标记
    byte savedPhase = 0,      //保存的游戏阶段
         savedState = 0;      //保存的游戏状态
    /**
     * typing makes drawDialogBox show the whole body at once. typeDone becomes true once the body
     * is fully shown, and advanceText checks it before closing.
     */
    boolean typing = false,           //跳过逐字显示
            typeDone = false,   //对话框是否完成
            musicOn = false,//音乐状态
            loadingSave = false,        //读取进度标记
            closeReady = false;     //过场结束标记
    /**
     * introTick counts intro frames and is capped at 180 in drawIntro. Title menu keys are ignored
     * until it reaches 180.
     */
    int closeTicks,                    //结束等待次数
        inventoryCursor2,
        introTick = 0;             //开场动画次数
    //特效----------------------------------------------
    static final int[] palette = {
        0x664C32,0x84684C,0xF5CEAA
    };
    /**
     * Seven rows of six values: source x, y, width, height, then an x added to 30 and the
     * destination y. drawIntro steps the start index by 6 and caps it at 36, the last row.
     */
    static final short[] spriteRects = {
        0,0,145,16,15,65,
        0,16,145,16,15,55,
        0,0,145,16,15,45,
        0,16,145,16,15,35,
        0,32,100,15,37,25,
        0,48,85,16,43,15,
        100,48,44,19,65,5
    };
    /**
     * Intro story lines; drawIntro adds one every 9 ticks.
     */
    static final String[] introLines ={
        "当太阳的光辉无法阻挡黑暗",
        "的力量时，魔界的月光便会",
        "取代太阳的地位，世界将永",
        "远陷入黑暗之中，只有设法",
        "进入那座空中的城堡......"
    };
    /**
     * Frames for the title cursor flicker. Each frame appears twice, so the cursor changes every
     * second paint.
     */
    static byte[] flickerSeq = {
        0,0,1,1,2,2,3,3,4,4
    };
    /**
     * One row per title entry: column 0 is the highlighted frame and column 1 the normal frame in
     * introImages[4].
     */
    static byte[][] optionPairs={
        {0,6},{1,7},{2,8},{3,9},{4,10},{5,11}
    };
    /**
     * Starts at -1 so the first increment in drawIntro yields index 0.
     */
    static int flickerIndex = -1;

    /**
     * Flat (cx, cy) pairs of foreground cells to draw again over sprites. markDirty stops adding
     * at 49 cells.
     */
    short[] dirtyCells = new short[0x64];
    /**
     * Number of pairs in dirtyCells; flushDirty sets it back to 0 every frame.
     */
    byte dirtyCount = 0;
    /**
     * Animation offset shared by the scene letterbox, the text panel and the gate warning. Each
     * one drives it up or down, so only one of them should be running at a time.
     */
    short transitionOffset = 0;
    /**
     * textLine is the first wrapped line shown. textPages is the index of the last wrapped line,
     * recomputed by drawWrapped on every paint.
     */
    byte textLine;
    byte textPages;
    boolean closingText;
    boolean textVisible = false;
    /**
     * Half-gap of the fade bars. It starts at 115, so the bars begin wide open and drawFadeBars
     * closes them 5 px per frame.
     */
    int wipeHeight = 0x73;
    /**
     * State of the phase-11 wipe: 0 bars opening, 2 camera path running, 1 bars closing.
     */
    private byte  wipeState = 0x0;
    private int  wipeOffset = 0x0;
    private int  wipeTicks = 0x0;
    private int  wipeHold = 0x0;
    private static final  byte WIPE_IDLE = 0x0;
    private static final  byte WIPE_OUT = 0x1;
    private static final  byte WIPE_IN = 0x2;
    /**
     * The straight camera path set by startPath: start point, target point, direction index into
     * the sin table, and speed per step.
     */
    private int  startX;
    private int  startY;
    private int  targetX;
    private int  targetY;
    private int  pathDir;
    private int  pathSpeed;
    /**
     * Turns on drawSpecialEffect; flashOffset is its fall distance in pixels.
     */
    boolean flashOn = false;
    int flashOffset = 0;



    /**
     * The steps run in order: full screen, then the singleton, then the loader, then Sprite.init
     * with both. setState(0) loads the logo before data.init. The thread starts last, so run only
     * sees a fully built canvas. zoomLevel starts at 2; handleWalkKey toggles it between 1 and 2.
     */
    GameCanvas(){
        setFullScreenMode(true);
        instance = this;
        data = new ResourceLoader();
        Sprite.init(instance, data);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.rawKey = 0x0;
        this.keyCode = 0x0;
        setState((byte) 0x0);
        data.init();
        this.zoomLevel = 0x2;
        new Thread(this).start();
    }

    /**
     * Returns the canvas last built, or null before the first constructor runs.
     */
    static GameCanvas getInstance(){
        return instance;
    }

    /**
     * Linear scan that returns the first inactive element, or null when all are active. Every
     * element must be non-null.
     */
    Sprite findIdleActor(Sprite[] sprites){
        int c = 0x0;
        while (c < sprites.length) {
            if (!sprites[c].active)
                return sprites[c];
            c++;
        }
        return null;
    }

    /**
     * A fresh {x, y, w, h} array in the same layout intersects expects, covering the 240x320
     * screen at the camera.
     */
    int[] viewport(){
        int[] _r = new int[0x4];
        _r[0] = this.cX1;
        _r[1] = this.cY1;
        _r[2] = 240;
        _r[3] = 320;
        return _r;
    }

    /**
     * Strict overlap of two {x, y, w, h} rectangles; rectangles that only touch do not count. For
     * {0,0,10,10} and {10,0,5,5}: 0 < 15 holds but 10 > 10 fails, so the result is false. A null
     * argument also gives false.
     */
    static boolean intersects(int[] r1, int[] r2){
        if ((r1 != null) && (r2 != null)) {
            int c = 0x0;
            int d1 = 0x1;
            int d2 = 0x2;
            int d3 = 0x3;
            return (((r1[c] < (r2[c] + r2[d2])) && ((r1[c] + r1[d2]) > r2[c])) && ((r1[d1] < (r2[d1] + r2[d3])) && ((r1[d1] + r1[d3]) > r2[d1])));
        }
        return false;
    }

    /**
     * Runs the side effect for an action and then always stores the action number as gamePhase.
     * The numbers double as phase ids: handleAction(6) leaves the shop open in phase 6, 7 opens
     * the menu, 11 the wipe, 10 the status panel, 8 the camera pan, and 2 returns to walking.
     */
    void handleAction(byte action){
        switch(action) {
            case 7:
                loadGameMenuImages();
                break;
            case 11:
                resetWipe();
                break;
            case 2:
                // The scene is built first, so the scene-specific pending actions below refer to
                // the scene just entered.
                enterScene(this.eventId);
                switch(this.eventId) {
                    case 40:
                        this.pendingAction = 1;
                        break;
                    case 3:
                        // Scene 3 queues action 15 only once. pendingMenu becomes 1 here, and
                        // initData resets it to -1 for a new game.
                        if (data.pendingMenu == -1){
                            this.pendingAction = 15;
                            data.pendingMenu = 1;
                        }
                        break;
                    default:
                        break;
                }
                // Several matches may run; the last matching row wins. Scene 40 always forces
                // action 1, otherwise only rows whose slot's saveDataC flag is 1 apply their
                // column-7 action.
                for (int i = 0; i < data.personTable2.length; i++){
                    if ((this.eventId == data.personTable2[i][6])){
                        if ((this.eventId == 40)){
                            this.pendingAction = 1;
                            continue;
                        }
                        if ((data.saveDataC[data.personTable2[i][5]] == 1)){
                            this.pendingAction = ((byte) data.personTable2[i][7]);
                            continue;
                        }
                    }
                }
                break;
            case 4:
                // Hands the queued action to the player's script. scriptStep -1 makes the script
                // start over before onMoveEnd runs.
                this.player.actionCode = this.pendingAction;
                this.player.scriptStep = -1;
                this.player.onMoveEnd();
                break;
            case 10:
                // Makes updateStatusPanel grow the panel when phase 10 begins.
                this.rising = true;
                break;
            case 6:
                openShop();
                break;
            case 8:
                // Resets the counters the camera pan and the closing letterbox read.
                this.stateTimer = 0;
                this.transitionOffset = 0;
                break;
            default:
                break;
        }
        this.gamePhase = action;
        this.stateTimer = 0;
    }

    /**
     * Opens the text panel from zero height. The message id is queued only when no wrapped text is
     * in progress, which means textLine and textPages are both 0. Scene 40 leaves the player's
     * visibility as it is.
     */
    void onInput(int key){
        this.textVisible = true;
        this.transitionOffset = 0;
        if (this.sceneId != 40){
            this.player.visible = true;
        }
        if (((this.textLine == 0) && (this.textPages == 0))){
            this.pendingKey = ((short) key);
        }
    }

    /**
     * Places the player at the spawn row objectTypes[statIndex], which holds x, y and a facing
     * flag, so statIndex must be set first. centerCamera clamps to mapWidth and mapHeight, so
     * initMapSize has to run before this.
     */
    void startLevel(){
        this.player.nextX = data.objectTypes[this.statIndex][0];
        this.player.nextY = data.objectTypes[this.statIndex][1];
        this.player.setFlag(((byte) 0), ((byte) data.objectTypes[this.statIndex][2]));
        this.player.x = this.player.nextX;
        this.player.y = this.player.nextY;
        this.player.setState(((byte) 0));
        centerCamera();
        this.showHit = false;
        this.redrawAll = true;
        this.subCursor = 0;
        this.stateTimer = 0;
    }

    /**
     * The order matters. Map size comes before buildActors, whose startLevel clamps the camera to
     * the map. The actor builders read `scene`, while sceneId still holds the previous scene until
     * after clearSlots. The save snapshots are taken last, so they include markSeen's update.
     */
    void enterScene(byte scene){
        initMapSize(scene);
        buildActors(scene);
        initTriggers(scene);
        initDoors(scene);
        initGroups();
        markSeen(scene);
        clearSlots();
        //保存当前地图信息
        this.sceneId = scene;
        saveBytes = this.data.saveMapInfo(false);
        personSave = this.data.savePersonInfo(false);
        //----------------
        return;
    }

    /**
     * Switches off both animation pools. Both arrays must already hold ten Bullets from initGame.
     */
    void clearSlots(){
        int c = 0x0;
        while (c < this.widgets.length) {
            this.widgets[c].active = false;
            this.widgetsB[c].active = false;
            c++;
        }
    }

    /**
     * sceneMaps columns 2 and 3 are the height and width in cells. A 240-px-wide tile sheet gives
     * tilesPerRow = 240 / 24 = 10.
     */
    void initMapSize(int scene){
        this.mapHeight = data.sceneMaps[scene][2];
        this.mapWidth = data.sceneMaps[scene][3];
        this.tilesPerRow = ((byte) (this.tileImage.getWidth() / 0x18));
    }

    /**
     * Fills boardActors in a fixed order: the player, one kind-2 sprite per objectFlags row,
     * kind-1 sprites from personTable2 rows whose saveDataC flag is 1 and whose column 6 matches
     * the scene, then kind-3 sprites from personTable1 rows in the scene. It also picks the
     * scene's item sprite.
     */
    void buildActors(int scene){
        Vector vector = new Vector();
        int c;
        startLevel();
        vector.addElement(this.player);
        if (data.objectFlags != null){
            c = 0x0;
            while (c < data.objectFlags.length) {
                vector.addElement(new ScriptedSprite(2, c));
                c++;
            }
        }
        c = 0x0;
        while (c < data.personTable2.length) {
            if (((data.saveDataC[data.personTable2[c][5]] == 1) && (scene == data.personTable2[c][6]))){
                vector.addElement(new ScriptedSprite(1, c));
            }
            c++;
        }
        c = 0x0;
        while (c < data.personTable1.length) {
            if (scene == data.personTable1[c][6]){
                vector.addElement(new ScriptedSprite(3, c));
            }
            c++;
        }
        this.boardActors = new BoardActor[vector.size()];
        c = 0x0;
        while (c < this.boardActors.length) {
            this.boardActors[c] = ((BoardActor) vector.elementAt(c));
            c++;
        }
        // Scene 40 sets the low three bits of Player2.flags2 and hides the first scripted actor.
        // The scene must therefore contain at least one actor besides the player.
        if (scene == 40){
            Player2.flags2 |= 7;
            this.boardActors[1].visible2 = false;
        }
        c = 0x0;
        this.itemSprite = null;
        // When several objectAttrs rows match the scene, the last one wins. Type 7 is always
        // placed, and other types only while their saveDataD entry is not -1; -1 marks a collected
        // item.
        while (c < data.objectAttrs.length) {
            if (scene == data.objectAttrs[c][1]){
                if ((data.objectAttrs[c][0] != 7)) {
                    if ((data.saveDataD[data.objectAttrs[c][0]] != -1)) {
                        this.itemSprite = new ItemSprite(c);
                    }
                }else {
                    this.itemSprite = new ItemSprite(c);
                }
            }
            c++;
        }
    }

    /**
     * Creates one trigger per row of each per-scene table, or sets the group to null when the
     * table is null. Update and draw loops check the group for null before use.
     */
    void initTriggers(int scene){
        int c = 0x0;
        if (data.objectPositions != null) {
            this.triggersA = new Trigger[data.objectPositions.length];
            c = 0x0;
            while (c < this.triggersA.length) {
                this.triggersA[c] = new Trigger(c, 1);
                c++;
            }
        } else {
            this.triggersA = null;
        }
        if (data.objectSizes != null) {
            this.triggersB = new Trigger[data.objectSizes.length];
            c = 0x0;
            while (c < this.triggersB.length) {
                this.triggersB[c] = new Trigger(c, 4);
                c++;
            }
        } else {
            this.triggersB = null;
        }
        if (data.objectTimers != null) {
            this.triggersC = new Trigger[data.objectTimers.length];
            c = 0x0;
            while (c < this.triggersC.length) {
                this.triggersC[c] = new Trigger(c, 2);
                c++;
            }
        } else {
            this.triggersC = null;
        }
        if (data.objectOwners != null) {
            this.triggersD = new Trigger[data.objectOwners.length];
            c = 0x0;
            while (c < this.triggersD.length) {
                this.triggersD[c] = new Trigger(c, 3);
                c++;
            }
        } else {
            this.triggersD = null;
        }
        // triggersE are built only while the scene's saveDataB flag is still -1. onBossDefeated
        // sets it to 1, and after that these triggers are not recreated.
        if ((data.objectStates != null) && (data.saveDataB[scene] == -1)) {
            this.triggersE = new Trigger[data.objectStates.length];
            c = 0x0;
            while (c < this.triggersE.length) {
                this.triggersE[c] = new Trigger(c, 5);
                c++;
            }
        } else {
            this.triggersE = null;
        }
        try {
            if (data.objectLinks != null) {
                this.triggersF = new Trigger[data.objectLinks.length];
                c = 0x0;
                while (c < this.triggersF.length) {
                    // A triggersF entry stays null when the unsetColors flag named in the row's
                    // column 4 is no longer -1, so loops over triggersF must check each element.
                    if ((data.unsetColors[data.objectLinks[c][4]] == -1)) {
                        this.triggersF[c] = new Trigger(c, 6);
                    } else {
                        this.triggersF[c] = null;
                    }
                    c++;
                }
            } else {
                this.triggersF = null;
            }
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("func eror=   ").append(e1).toString());
        }
    }

    /**
     * Builds the creature groups with kinds 0, 1 and 2 for the given scene, and the anchor groups
     * with kinds 0 and 100. A null table gives a null group.
     */
    void initDoors(int scene){
        int c = 0x0;
        if (data.objectTargets != null) {
            this.creaturesA = new Creature[data.objectTargets.length];
            c = 0x0;
            while (c < this.creaturesA.length) {
                this.creaturesA[c] = new Creature(scene, c, 0);
                c++;
            }
        } else {
            this.creaturesA = null;
        }
        if (data.objectScripts != null) {
            this.creaturesB = new Creature[data.objectScripts.length];
            c = 0x0;
            while (c < this.creaturesB.length) {
                this.creaturesB[c] = new Creature(scene, c, 1);
                c++;
            }
        } else {
            this.creaturesB = null;
        }
        if (data.objectParams != null) {
            this.creaturesC = new Creature[data.objectParams.length];
            c = 0x0;
            while (c < this.creaturesC.length) {
                this.creaturesC[c] = new Creature(scene, c, 2);
                c++;
            }
        } else {
            this.creaturesC = null;
        }
        if (data.objectMeta != null) {
            this.anchorsA = new Anchor[data.objectMeta.length];
            c = 0x0;
            while (c < this.anchorsA.length) {
                this.anchorsA[c] = new Anchor(c, 0);
                c++;
            }
        } else {
            this.anchorsA = null;
        }
        if (data.objectEvents != null) {
            this.anchorsB = new Anchor[data.objectEvents.length];
            c = 0x0;
            while (c < this.anchorsB.length) {
                this.anchorsB[c] = new Anchor(c, 100);
                c++;
            }
            return;
        }
        this.anchorsB = null;
    }

    /**
     * projectiles are recreated on every scene entry, so none carry over from the previous scene.
     */
    void initGroups(){
        byte c = 0x0;
        if (data.objectRanges == null) {
            this.balls = null;
        }else {
            this.balls = new Ball[data.objectRanges.length];
            c = 0x0;
            while (c < this.balls.length) {
                this.balls[c] = new Ball(c);
                c++;
            }
        }
        for(c =0x0; c < this.projectiles.length; c++){
            this.projectiles[c] = new Projectile();
        }
    }

    /**
     * saveData per scene: -1 means unvisited and 1 means visited. drawWorldMap blacks out map regions
     * still marked -1.
     */
    void markSeen(int scene){
          // Only -1 becomes 1, so a scene already marked keeps its value.
          if (data.saveData[scene] == -1){
                data.saveData[scene] = 1;
          }
    }

    /**
     * Loads gm4.png to gm10.png into the seven icon slots. After an IOException the remaining
     * slots keep their previous images. The cursors are then reset so the menu opens on its top
     * page (subPage 1) with the first tab.
     */
    void loadGameMenuImages(){
         try {
            int c = 0x0;
            while (c < this.menuIcons.length) {
                this.menuIcons[c] = Image.createImage(("/res/gamemenu/gm" + (c + 0x4) + ".png"));
                c++;
            }
            this.bgImages[1] = Image.createImage("/res/s2.png");
         } catch (IOException e1) {
              System.out.println(new StringBuffer().append("ex = ").append(e1).toString());
         }
         this.subPage = 1;
         this.itemCursor = 0;
         this.subCursor = 0;
         this.cursorIndex = 0;
         this.cursorFrame = 0;
    }

    /**
     * Image load failures are ignored, and bgImages keep whatever they held before. invMode 1
     * starts in the browse grid with the cursor on the first shop cell.
     */
    void openShop(){
        try{
            this.bgImages[0] = Image.createImage("/res/s1.png");
            this.bgImages[1] = Image.createImage("/res/s2.png");
        }catch (IOException e1){

        }
        this.invMode = 1;
        this.shopIndex = ((byte) findShopIndex());
        this.itemCursor = 0;
        this.subCursor = 0;
        this.cursorFrame = 0;
        this.stateTimer = 0;
        this.subTimer = 0;
        this.inventoryCursor2 = 0;
    }

    /**
     * Maps sceneId+1 to a shop stock index through sceneShops's (key, value) pairs. With no match,
     * shopIndex keeps its previous value.
     */
    int findShopIndex(){
        int c = 0x0;
        while (c < (data.sceneShops.length / 2)) {
            // Keys are stored as sceneId + 1. With sceneShops {4, 2}, scene 3 matches key 4 and
            // selects stock row 2.
            if ((this.sceneId+1) == data.sceneShops[(c << 1)]){
                this.shopIndex = data.sceneShops[((c << 1) + 1)];
            }
            c++;
        }
        return this.shopIndex;
    }

    /**
     * Side effects per state: 0 loads the logo, 1 resets the title scroll and cursor and loads the
     * backgrounds, 8 loads music, and 4 sets exitRequested so run stops. Every call stores the
     * state and resets stateTimer.
     */
    void setState(byte newState){
        switch(newState) {
            case 0:
               data.loadLogo();
               break;
            case 1:
               this.scrollPos = 320;
               this.cursorIndex = 0;
               data.loadMenuBackgrounds();
              break;
            case 8:
               data.loadMusic();
              break;
            case 4:
               this.exitRequested = true;
              break;
            default:
                break;
        }
        this.state = newState;
        this.stateTimer = 0;
    }

    /**
     * The platform calls this when the canvas is hidden. The screen and phase are saved for
     * handlePauseKey, and the pause screen (state 9) is shown.
     */
    public void hideNotify(){
        if (this.musicOn){
            data.stopMusic(false);
        }
        this.savedPhase = this.gamePhase;
        this.savedState = this.state;
        setState(((byte) 9));
    }

    /**
     * Auto-repeat is treated as a fresh press, so a held key keeps refreshing keyCode.
     */
    public void keyRepeated(int key){
        keyPressed(key);
    }

    /**
     * Sets inputPending so the run loop processes this frame, then turns the raw code into
     * keyCode.
     */
    public void keyPressed(int key){
        System.out.println(new StringBuffer().append("p = ").append(key).toString());
        inputPending = true;
        this.rawKey = key;
        mapKeyToAction();
    }

    /**
     * Clears both codes. Handlers also call it with 0 to consume a key once they have acted on it.
     */
    public void keyReleased(int key){
        this.rawKey = 0x0;
        this.keyCode = 0x0;
    }

    /**
     * The first match wins. Keypad digits or game actions become 1 up, 2 down, 3 left, 4 right and
     * 7 fire. Digits 0, 1, 3 and 7 become 8, 9, 10 and 12; '*' is 13 and '#' is 11; raw codes -6
     * and -7 become 5 and 6. Menus treat 5 as confirm and 6 as back. A key that matches nothing
     * leaves keyCode unchanged.
     */
    void mapKeyToAction(){
        int action = getGameAction(this.rawKey);
        if ((this.rawKey == KEY_NUM2) || (action == UP))
            this.keyCode = 0x1;
        else if ((this.rawKey == KEY_NUM8) || (action == DOWN))
            this.keyCode = 0x2;
        else if ((this.rawKey == KEY_NUM4) || (action == LEFT))
            this.keyCode = 0x3;
        else if ((this.rawKey == KEY_NUM6) || (action == RIGHT))
            this.keyCode = 0x4;
        else if ((this.rawKey == KEY_NUM5) || (action == FIRE))
            this.keyCode = 0x7;
        else if ((this.rawKey == KEY_NUM0) || (action == KEY_NUM0))
            this.keyCode = 0x8;
        else if ((this.rawKey == KEY_NUM3) || (action == KEY_NUM3))
            this.keyCode = 0xa;
        else if ((this.rawKey == KEY_NUM1) || (action == KEY_NUM1))
            this.keyCode = 0x9;
        else if (this.rawKey == -6)
            this.keyCode = 0x5;
        else if (this.rawKey == -7)
            this.keyCode = 0x6;
        else if (this.rawKey == KEY_NUM7)
            this.keyCode = 0xc;
        else if (this.rawKey == KEY_STAR)
            this.keyCode = 0xd;
        else if ((this.rawKey == KEY_POUND) || (action == KEY_POUND))
            this.keyCode = 0xb;
    }

    /**
     * Key 13 ('*') skips the opening or ending scene by forcing an exit event. Otherwise, during
     * phase 5 with a pendingKey in 1..6, only the matching promptKeys key advances text.
     */
    void handleTextKey(int key){
        if (key == 0xd) {
            switch(this.sceneId) {
                case 0:
                    this.eventId = 1;
                    this.statIndex = 1;
                    Player2.flags2 &= 0xfffffff8;
                    break;
                case 40:
                    this.eventId = 0;
                    this.statIndex = 0;
                    this.pendingAction = 0;
                    break;
                default:
                    break;
            }
            // Starts loading the scene now held in eventId; in any other scene eventId keeps
            // whatever value it had.
            resolveEvent();
        }
        if (this.gamePhase == 5) {
            if ((this.pendingKey >= 1) && (this.pendingKey < 7)) {
                if (key == data.promptKeys[this.pendingKey])
                    advanceText();
            } else
                handleKey(key);
        }else
            handleKey(key);
        // Consumes the key, so one press advances the text by one step.
        keyReleased(0x0);
    }

    /**
     * Up, down and fire all advance the text.
     */
    void handleKey(int key){
        switch(key) {
            case 1:
            case 2:
            case 7:
                advanceText();
                break;
            default:
                break;
        }
    }

    void advanceText(){
        if ((this.textLine + 3) < this.textPages){
            this.textLine++;
            this.commandSlot++;
            this.typing = false;
            this.textRevealed = this.commandSlot * 10 + 1;
        }else {
            this.textLine = 0;
            this.textPages = 0;
            this.stateTimer = 0;
            if (this.gamePhase == 5) {
                if (this.typeDone) {
                    this.textVisible = false;
                    this.gamePhase = 4;
                    this.typeDone = false;
                    this.typing = false;
                    this.closingText = true;
                } else {
                    this.typing = true;
                }
            } else if (this.gamePhase == 3) {
                if (this.typeDone){
                    this.typeDone = false;
                    this.typing = false;
                    this.closingText = true;
                    // In phase 3 the player's messageIds list is a chain of message ids. When
                    // the last one is shown, play returns to phase 2, and a level -1 item is
                    // marked collected in saveDataD.
                    if (this.player.messageIndex >= (this.player.messageIds.length - 1)){
                        this.gamePhase = 2;
                        this.textVisible = false;
                        this.player.messageIndex = 0;
                        if (this.itemSprite.level == -1){
                            data.saveDataD[this.itemSprite.typeIndex] = -1;
                        }

                    } else
                    {
                        this.player.messageIndex++;
                        this.pendingKey = this.player.messageIds[this.player.messageIndex];
                    }
                }else{
                    this.typing = true;
                }
            }
        // Reached only in the finishing branch. The typewriter restarts from zero for the next
        // message.
        this.commandSlot = 3;
        this.textRevealed = 0;
        }
    }

    /**
     * Routes keyCode by screen. Outside state 5 the key is consumed at the end. In play, each
     * phase handler decides, and the walking handlers leave direction keys set, so movement
     * repeats every frame while a key is held.
     */
    void handleStateKey(){
          switch(this.state) {
              case 1:
                  if (this.introTick < 180)
                      break;
                  switch(this.keyCode) {
                      case 1:
                          // Up from entry 0 wraps to entry 5, and down from entry 5 wraps to entry
                          // 0.
                          if (this.introTick >= 180){
                              if (this.cursorIndex < 1)
                                  this.cursorIndex = 5;
                              else
                                  this.cursorIndex--;
                          }
                          break;
                      case 2:
                        if (this.introTick >= 180){
                          if (this.cursorIndex > 4){
                              this.cursorIndex = 0;
                          }else
                              this.cursorIndex++;
                        }
                        break;
                      case 5:
                      case 7:
                        // Entries: 0 new game (scene 40, spawn 0), 1 load save, 2 sound settings,
                        // 3 help scroll, 4 about scroll, 5 exit.
                        switch(this.cursorIndex) {
                            case 0:
                                initGame();
                                this.eventId = 40;
                                this.statIndex = 0;
                                this.subCursor = 0;
                                startLoading(((byte) 2));
                                break;
                            case 1:
                                // loadingSave must be true during initGame so the player is built
                                // and loadPersonInfo runs. A failed loadMapInfo shows state 7 instead
                                // of entering the game.
                                this.loadingSave = true;
                                initGame();
                                if (!data.loadMapInfo()){
                                    setState(((byte) 7));
                                } else{
                                    startLoading(((byte) 2));
                                }
                                this.loadingSave = false;
                                break;
                            case 2:
                                setState(((byte) 10));
                                break;
                            case 3:
                                setState(((byte) 2));
                                break;
                            case 4:
                                setState(((byte) 3));
                                break;
                            case 5:
                                this.exitRequested = true;
                                break;
                            default:
                                break;
                        }
                         break;
                      default:
                        break;
                  }
                  break;
              case 2:
              case 3:
              case 7:
                  // The help, about and load-failure screens return to the title on key 6.
                  if (this.keyCode == 6)
                      setState(((byte) 1));
                  break;
              case 4:
                  data.stopMusic(true);
                  break;
              case 5:
                  switch(this.gamePhase) {
                      case 0:
                      case 1:
                          handleEndingKey(this.keyCode);
                          break;
                      case 2:
                          this.player.handleKey(this.keyCode);
                          handleWalkKey(this.keyCode);
                          break;
                      case 3:
                      case 4:
                      case 5:
                          handleTextKey(this.keyCode);
                          break;
                      case 6:
                          handleShop(this.keyCode);
                          break;
                      case 7:
                          handleGameMenu(this.keyCode);
                          break;
                      default:
                          break;
                  }
                  break;
              // Music prompt: 5 starts music and sets data.paused, and 6 skips it. Both go on to
              // the title.
              case 8:
                  switch(this.keyCode) {
                      case 5:
                          data.playMusic();
                          data.paused = true;
                          setState(((byte) 1));
                          break;
                      case 6:
                          setState(((byte) 1));
                          break;
                      default:
                          break;
                  }
                  break;
              case 9:
                  handlePauseKey();
                  break;
              case 10:
                  // Sound settings: 5 toggles music, and 6 returns to the title.
                  switch(this.keyCode) {
                      case 5:
                          if (this.musicOn)
                              data.stopMusic(true);
                          else
                              data.playMusic();
                          break;
                      case 6:
                          setState(((byte) 1));
                          break;
                      default:
                          break;
                  }
                  break;
              default:
                break;
          }
          // In play the phase handlers consume keys themselves, so held direction keys survive to
          // the next frame.
          if (this.state != 5)
              keyReleased(0x0);
    }

    /**
     * Key 5 resumes without setState, so no load side effects run and stateTimer is kept. Walking
     * sets redrawAll, so drawBackground rebuilds the whole cached background. Key 6 moves to state
     * 4, which sets exitRequested and ends the run loop.
     */
    void handlePauseKey(){
        if (this.keyCode == 5){
            if (this.musicOn)
                data.playMusic();
            this.gamePhase = this.savedPhase;
            this.redrawView = true;
            this.state = this.savedState;
            switch(this.state) {
                case 5:
                    switch(this.gamePhase) {
                        case 2:
                            this.redrawAll = true;
                            break;
                        default:
                          break;
                    }
                    break;
                default:
                    break;
            }
        }else if (this.keyCode == 6)
            setState(((byte) 4));
        keyReleased(0x0);
    }

    /**
     * Any key on the closing text screens (phases 0 and 1) returns to the title and puts the fade
     * flags back to their starting values.
     */
    void handleEndingKey(int key){
        if (key != 0){
            setState(((byte) 1));
            this.fadingIn = false;
            this.fadingOut = false;
            this.fadeReady = true;
        }
        keyReleased(0);

    }

    void releaseImages(){
        this.images[0] = null;
        this.tileImage = null;
        this.digitImage = null;
    }
    /**
     * Returns to the top menu (subPage 1) with tab `page` highlighted, and restarts the cursor
     * animation.
     */
    void enterSubstate(int tryValue){
        this.subPage = 0x1;
        this.subCursor = tryValue;
        this.cursorFrame = 0x0;
    }

    /**
     * Fresh save arrays. There are 41 scene entries at -1 for unvisited or not yet cleared, and 36
     * camera pan flags at 0 for not yet played. saveDataC (5 entries) and saveDataD (10 items)
     * start at 1. Both quest lists are emptied and quest 4 is added. In initGame this runs after
     * loadPersonInfo and before the title menu calls loadMapInfo.
     */
    void initData(){
         data.saveData = new byte[41];
         fillBytes(data.saveData, -1);
         data.saveDataB = new byte[41];
         fillBytes(data.saveDataB, -1);
         data.saveDataE = new byte[36];
         fillBytes(data.saveDataE, 0);
         Player2.flags2 &= 0xfffffff8;
         data.saveDataC = new byte[5];
         fillBytes(data.saveDataC, 1);
         data.saveDataD = new byte[10];
         fillBytes(data.saveDataD, 1);
         for(int count = 0; count < data.saveFlagsA.length; count++){
             data.saveFlagsA[count] = -1;
         }
         for(int count = 0; count < data.saveFlagsB.length; count++){
             data.saveFlagsB[count] = -1;
         }
         addQuest(4);
         data.pendingMenu = -1;

    }
    void fillBytes(byte[] arr,int value){
        int i = 0;
        while(i < arr.length){
            arr[i] = ((byte) value);
            i++;
        }
    }

    /**
     * Leaves only phase 6 (the shop, whose background images are freed) and phases 8 and 9 (the
     * pan and letterbox, whose counters and player state are reset). From any other phase
     * gamePhase is left as it is.
     */
    void changeState(byte next){
        switch(this.gamePhase) {
              case 6:
                  int i = 0;
                  while(i < this.bgImages.length){
                      this.bgImages[i] = null;
                      i++;
                  }
                  this.gamePhase = next;
                  this.subTimer = 0;
                  break;
              case 8:
              case 9:
                  this.player.setState(((byte) 0));
                  this.gamePhase = next;
                  this.closeReady = false;
                  this.transitionOffset = 0;
                  this.closeTicks = 0;
                  break;
              default:
                break;
        }
    }

    /**
     * invMode 1 is the browse grid. inventoryCursor2 = row * 10 + column over six rows: rows 0 to
     * 2 (0..29) are shop stock and rows 3 to 5 (30..59) are the player's skillSlots. Modes 2 and 3
     * are buy and sell prompts with yes (0) or no (1) in itemCursor. Modes 4 and 5 are messages
     * that any key dismisses.
     */
    void handleShop(int key){
        switch(this.invMode) {
            case 1:
                switch(key) {
                    case 1:
                      if ((this.inventoryCursor2 / 10) > 0){
                        this.inventoryCursor2 -= 10;
                      }
                        break;
                    case 2:
                        if ((this.inventoryCursor2 / 10) < 5){
                            this.inventoryCursor2 += 10;
                        }
                        break;
                    case 3:
                        // Left stops at the row's first cell and right at its last cell: cursor 37
                        // can go from 30 up to 39.
                        int offset = ((this.inventoryCursor2 / 10) * 10);
                        if ((this.inventoryCursor2 > offset))
                            this.inventoryCursor2--;
                        break;
                    case 4:
                        offset = (((this.inventoryCursor2 / 10) + 1) * 10) - 1;
                        if ((this.inventoryCursor2 < offset))
                              this.inventoryCursor2++;
                        break;
                    case 5:
                    case 7:
                        if (this.inventoryCursor2 < 30){
                            // Only stock cells that hold an item open the buy prompt, and only
                            // filled own slots open the sell prompt.
                            if ((this.inventoryCursor2 < data.shopItems[this.shopIndex].length)){
                                this.invMode = 2;
                            }
                        }else{
                            offset = (this.inventoryCursor2 - 30);
                            if ((this.player.skillSlots[offset] != -1))
                                this.invMode = 3;
                        }
                       break;
                    case 6:
                        changeState(((byte) 2));
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                switch(key) {
                    case 1:
                    case 2:
                        stepIndex(0, 1, key);
                        break;
                    case 6:
                        this.invMode = 1;
                        this.itemCursor = 0;
                        break;
                    case 7:
                        switch(this.itemCursor) {
                            case 0:
                                int p = getSelectedItem();
                                short cost = data.personTable3[p][1];
                                if ((this.invMode == 3)){
                                    // Selling returns half the price, rounded down: a cost of 75
                                    // pays back 37.
                                    this.player.gold += (cost / 2);
                                    this.player.removeItem((this.inventoryCursor2 - 30));
                                    this.invMode = 1;
                                    break;
                                }

                                // Not enough gold shows message 5. Enough gold where addSkill
                                // refuses the item shows message 4, and no gold is taken.
                                if (this.player.gold >= cost){
                                    if (this.player.addSkill(p)){
                                        this.player.gold -= cost;
                                        this.invMode = 1;
                                   }else
                                    this.invMode = 4;
                                }else
                                    this.invMode = 5;
                                break;
                            case 1:
                                this.invMode = 1;
                                this.itemCursor = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                    }
                break;
            case 4:
            case 5:
                if (key != 0)
                    this.invMode = 1;
                break;
            default:
                break;
          }
          keyReleased(0x0);
    }

    /**
     * Returns the item id under the shop cursor. Stock cells past the end of the list give -1, and
     * own slots give whatever skillSlots holds, which is -1 when empty.
     */
    int getSelectedItem(){
          int p = -1;
          if (this.inventoryCursor2 < 30){
            if ((this.inventoryCursor2 < data.shopItems[this.shopIndex].length))
                p = data.shopItems[this.shopIndex][this.inventoryCursor2];
          }else {
            int offset = (this.inventoryCursor2 - 0x1e);
            p = this.player.skillSlots[offset];
          }
          return p;
    }
    //菜单子项处理
    void handleGameMenu(int key){
          // Pages by subPage: 0 world map, 1 top tabs, 2 bag, 3 quest list, 4 system, 5 music
          // toggle, 6 save notice, 7 help. Back (6) generally returns to the top tabs through
          // goBack with the page's tab index. From the top tabs it reloads and returns to walking.
          // Every key is consumed at the end.
          switch(this.subPage) {
              case 0:
                  switch(key) {
                      case 0x3:
                          // Map scrolling stops at 0 and 19; neither end wraps around.
                          if (this.subCursor <= 0){
                              this.subCursor = 0;
                              break;
                          }
                          stepIndex(0, 19, key);
                          break;
                      case 0x4:
                          if (this.subCursor >= 19){
                              this.subCursor = 19;
                              break;
                          }
                          stepIndex(0, 19, key);
                          break;
                      case 6:
                          goBack(0);
                          break;
                      default:
                          break;
                  }
                  break;
              case 3:
                  switch(key) {
                      case 1:
                      case 2:
                          stepIndex(0, 8, key);
                          break;
                      case 6:
                          goBack(2);
                          break;
                      default:
                        break;
                  }
                  break;
              case 1:
                  switch(key) {
                      case 0x3:
                      case 0x4:
                        stepIndex(0, 3, key);
                        // The tab cursor is copied into cursorIndex, which the bottom bar
                        // highlight follows, and redrawView asks for the backdrop to be drawn
                        // again.
                        this.cursorIndex = this.subCursor;
                        this.redrawView = true;
                        break;
                      case 0x5:
                      case 0x7:
                        this.itemCursor = 0;
                        this.subCursor = 0;
                        switch(this.cursorIndex) {
                            case 0:
                                this.subPage = 0;
                                // The map opens scrolled to the half that holds the current scene.
                                this.subCursor = getMapScroll();
                                this.cursorFrame = 0;
                                break;
                            case 1:
                                this.bagFocus = 0;
                                this.subPage = 2;
                                break;
                            case 2:
                              this.subPage = 3;
                            break;
                            case 3:
                              this.subPage = 4;
                            break;
                            default:
                          break;
                        }
                        break;
                      case 6:
                          // Frees the menu art. startLoading(12) leads to processPending calling
                          // goBack(-1), which returns to walking because subPage is still 1.
                          int i = 0;
                          while(i < this.menuIcons.length){
                              this.menuIcons[i] = null;
                              i++;
                          }
                          this.bgImages[1] = null;
                          startLoading(((byte) 12));
                          break;
                      default:
                       break;
                  }
                  break;
                  //状态
              case 2:
                  switch(this.bagFocus) {
                      case 0:
                            // The inventory is 3 rows of 10 and each direction wraps. Left from
                            // slot 20 goes to 29, and right from 29 goes to 20. Up from 5 gives -5
                            // + 30 = 25, and down from 25 gives 35 - 30 = 5.
                            int row = this.subCursor / 10;
                            switch(key) {
                              case 0x3:
                                this.subCursor--;
                                this.subCursor = (this.subCursor < (row * 10)) ? (((row + 1) * 10) - 1) : this.subCursor;
                                break;
                              case 0x4:
                                this.subCursor++;
                                this.subCursor = (this.subCursor > (((row + 1) * 10) - 1)) ? (row * 10) : this.subCursor;
                                break;
                              case 0x1:
                                this.subCursor -= 10;
                                this.subCursor = (this.subCursor < 0) ? (this.subCursor + 30) : this.subCursor;
                                break;
                              case 0x2:
                                this.subCursor += 10;
                                this.subCursor = (this.subCursor > 29) ? (this.subCursor - 30) : this.subCursor;
                                break;
                              case 0x5:
                              case 0x7:
                                byte slotId = this.player.skillSlots[this.subCursor];
                                if (slotId != -1){
                                // personTable3 column 0 is the item category. Category 1 goes into
                                // the first free of equipment slots 2 to 4, 2 into slot 0, and 3
                                // into slot 1; category 0 is used at once, restoring HP and MP by
                                // columns 2 and 3. The item leaves the bag only when it is placed
                                // or used.
                                switch(data.personTable3[slotId][0]) {
                                  case 1:
                                    int i = 2;
                                    while(i < 5){
                                      if ((this.player.actors1[i] == -1)){
                                        this.player.actors1[i] = slotId;
                                        this.player.removeItem(this.subCursor);
                                        break;
                                      }
                                      i++;
                                    }
                                    break;
                                  case 2:
                                    if ((this.player.actors1[0] == -1)){
                                      this.player.actors1[0] = slotId;
                                      this.player.removeItem(this.subCursor);
                                  }
                                    break;
                                  case 3:
                                    if ((this.player.actors1[1] == -1)){
                                      this.player.actors1[1] = slotId;
                                      this.player.removeItem(this.subCursor);
                                  }
                                    break;
                                  case 0:
                                    this.player.healHp(data.personTable3[slotId][2]);
                                    this.player.restoreMp(data.personTable3[slotId][3]);
                                    this.player.removeItem(this.subCursor);
                                    break;
                                  default:
                                    break;
                                }
                               }
                                break;
                              // Key 9 moves the cursor to the five equipment slots.
                              case 0x9:
                                this.bagFocus = 1;
                                this.subCursor = 0;
                                break;
                              default:
                            break;
                        }
                          break;
                          case 1:
                            switch(key) {
                              case 0x3:
                              this.subCursor--;
                              this.subCursor = (this.subCursor < 0) ? 4 : this.subCursor;
                              break;
                              case 0x4:
                              this.subCursor++;
                              this.subCursor = (this.subCursor > 4) ? 0 : this.subCursor;
                              break;
                              case 0x9:
                              this.bagFocus = 0;
                              this.subCursor = 0;
                              break;
                              case 0x5:
                              case 0x7:
                              byte slotId = this.player.actors1[this.subCursor];
                              // An equipped item goes back to the bag; its slot is cleared only
                              // when addSkill accepts it.
                              if (this.player.addSkill(slotId)){
                                this.player.actors1[this.subCursor] = -1;
                              }
                              break;
                              default:
                              break;
                            }
                          break;
                        default:
                          break;
                  }
                  // Back leaves the bag from either focus.
                  if (key == 6)
                      goBack(1);
                  break;
              case 5:
                  switch(key) {
                      case 6:
                          this.subPage = 4;
                          this.subCursor = 1;
                          break;
                      case 7:
                        if (this.musicOn){
                               data.stopMusic(true);
                          }else
                                  data.playMusic();
                        break;
                      default:
                       break;
                  }
              break;
              case 6:
                  if (key == 7){
                      this.subPage = 4;
                      this.subCursor = 0;
                  }
                  break;
                  //系统
                case 4:
                    switch(key) {
                        case 1:
                        case 2:
                        stepIndex(0, 3, key);
                        break;
                        case 6:
                        goBack(3);
                        break;
                        case 5:
                        case 7:
                        switch(this.itemCursor) {
                            case 1:
                              this.subPage = 5;
                              this.itemCursor = 0;
                              break;
                            case 2:
                              this.subPage = 7;
                              break;
                            case 0:
                              // Writes both save blocks for real (true), then shows the save
                              // notice page.
                              data.saveMapInfo(true);
                              data.savePersonInfo(true);
                              this.subPage = 6;
                              break;
                            case 3:
                              setState(((byte) 1));
                              this.subCursor = 0;
                              break;
                            default:
                              break;
                          }
                        break;
                        default:
                        break;
                    }
                  break;
                  case 7:
                  if (key == 6){
                    goBack(3);
                    // Leaving help puts the scroll back at the bottom of the screen, so it
                    // restarts the next time it opens.
                    this.scrollPos = 320;
                  }
                  break;
                default:
                  break;
          }
          keyReleased(0x0);
    }

    /**
     * Keys 1 and 2 move itemCursor, and 3 and 4 move subCursor, each wrapping between min and max.
     * stepIndex(0, 3, 4) with subCursor 3 gives 0. Other keys change nothing.
     */
    void stepIndex(int min, int max, int key){
        int next;
        switch(key) {
            case 2:
            if ((this.itemCursor < max))
                this.itemCursor = (next = (this.itemCursor + 1));
            else
                next = min;
              this.itemCursor = next;
            break;
            case 1:
            if ((this.itemCursor > min))
                this.itemCursor = (next = (this.itemCursor - 1));
            else
                next = max;
              this.itemCursor = next;
            break;
            case 3:
            if ((this.subCursor > min))
                this.subCursor = (next = (this.subCursor - 1));
            else
                next = max;
              this.subCursor = next;
            break;
            case 4:
            if ((this.subCursor < max))
                this.subCursor = (next = (this.subCursor + 1));
            else
                next = min;
              this.subCursor = next;
            break;
            default:
           return;
        }
    }

    /**
     * From the top menu it returns to walking with a full background redraw, because the menu drew
     * over backBuffer. From any other page it goes back to the top menu with tab `page`
     * highlighted.
     */
    void goBack(int page){
        if (this.subPage == 1){
            this.redrawAll = true;
            this.redrawView = false;
            this.gamePhase = 2;
            this.subTimer = 0;
        }else
            enterSubstate(page);
    }

    /**
     * Key 5 opens the game menu through a load: processPending runs handleAction(7), which loads
     * the menu art and sets phase 7. Key 12 toggles zoomLevel between 1 and 2. Direction keys are
     * not consumed here, so they keep the player moving.
     */
    void handleWalkKey(int key){
          switch(key) {
              case 5:
                startLoading(((byte) 7));
                keyReleased(0);
                break;
              case 8:
                keyReleased(0);
                break;
              case 11:
                keyReleased(0);
                break;
              case 12:
                this.zoomLevel = ((this.zoomLevel == 0x2) ? (byte) 0x1 : (byte) 0x2);
                keyReleased(0x0);
                break;
              case 13:
                keyReleased(0);
                break;
              default:
                   break;
          }

    }

    /**
     * Loads every data table, makes a new player, reads the string table, and allocates the slot
     * and popup pools before initData resets the save arrays. When loadingSave is set, the saved
     * person data is loaded into the new player first.
     */
    void initGame(){
        data.loadDrawData();
        data.loadOtherData();
        data.loadPersonData();
        data.loadMenuData();
        if (this.loadingSave){
            this.player = new Player2();
            data.loadPersonInfo();
        }else
        this.player = new Player2();
        data.stringTable = data.readStringArray("/res/string", 0);
        for(int c = 0; c < this.widgets.length; c++){
            this.widgets[c] = new Bullet();
            this.widgetsB[c] = new Bullet();
        }

        for(int c = 0; c < this.effects.length; c++){
            this.effects[c] = new Popup();
        }
        initData();
        data.firstLoad = true;
        this.subTimer = 0;

    }

    /**
     * Phase 9 keeps creatures and anchors moving. closeTicks is tested before it is incremented,
     * so closeReady is set on the 16th call; drawSceneWipe then closes the letterbox.
     */
    private void updateClose(){
        updateCreatureSets();
        updateAnchorSets();
        if ((this.closeTicks++ >= 0x0f)){
           this.closeReady = true;
        }
    }

    /**
     * Per-frame logic, chosen by screen and, in play, by phase. Phases 2 and 3 update the world,
     * and phase 4 also cycles stateTimer through 0..101. Phase 8 pans the camera, phase 9 closes
     * the letterbox, phase 10 animates the status panel, and phase 11 runs the wipe sequence.
     */
    void updateLogic(){
           switch(this.state) {
               case 0:
                updateLogo();
               break;
               case 2:
               scrollText(data.helpLines);
               break;
               case 3:
               scrollText(data.aboutLines);
               break;
               case 5:
                  switch(this.gamePhase) {
                  case 2:
                  case 3:
                     updateWorld();
                     break;
                  case 4:
                     if ((this.stateTimer > 0x64)){
                        this.stateTimer = 0;
                     }else
                        this.stateTimer++;
                     updateWorld();
                     break;
                     case 8:
                        updateCameraPan();
                        break;
                     case 9:
                        updateClose();
                        break;
                     case 10:
                        updateStatusPanel();
                        break;
                     case 11:
                        this.wipeTicks++;
                        switch(this.wipeState) {
                            // Wipe sequence: state 0 opens the bars, state 2 waits for the camera
                            // path and, if the scene has one, its effect, and state 1 closes the
                            // bars. When state 1 ends, the camera recenters on the player and play
                            // returns to walking with a full redraw.
                            case 0:
                                if ((updateWipe())){
                                    this.wipeState =  2;
                                }
                                break;
                            case 1:
                                if ((updateWipe())){
                                    centerCamera();
                                    this.redrawAll = true;
                                    this.gamePhase = 2;

                                }
                                break;
                            case 2:
                                // At tick 25, scenes 5, 12 and 21 start a camera path to x 144,
                                // 105 or 112 at y 0.
                                switch(this.wipeTicks) {
                                    case 25:
                                        switch(this.sceneId) {
                                            case 5:
                                                startPath(144, 0, 5);
                                                break;
                                            case 12:
                                                startPath(105, 0, 5);
                                                break;
                                            case 21:
                                                startPath(112, 0, 5);
                                                break;
                                            default:
                                                   break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            // stepPath returns 1 only on the step that arrives, so the effect for
                            // scenes 5 and 12 is switched on once.
                            if ((this.wipeTicks >= 0x19) && (stepPath() == 1)){
                                switch(this.sceneId) {
                                   case 5:
                                   case 12:
                                   flashOn = true;
                                   flashOffset = 0;
                                   break;
                                   default:
                                    break;
                                }
                            }
                            // At tick 77 the bars start to close whether or not the path has
                            // arrived.
                            if ((this.wipeTicks >= 77)){
                                this.wipeState = 1;
                            }
                                break;
                            default:
                                   break;
                        }

                     updateActors(this.projectiles);
                     break;
                    default:
                         break;
                  }

                  break;
                 case 6:
                  processPending();
                  break;
                 default:
                    break;
           }
     }

    /**
     * When the loader reports loaded, switches to gameplay and runs the action queued by
     * startLoading. eventId is cleared after a scene change so resolveEvent does not fire again.
     */
    void processPending(){
        if (data.isLoadEnd){
            data.isLoadEnd = false;
            setState(((byte) 5));
            switch(this.queuedAction) {
                case 2:
                    handleAction(((byte) 2));
                    this.eventId = -1;
                    break;
                case 7:
                   handleAction((byte) 7);
                   break;
                case 12:
                   goBack(-1);
                   break;
                default:
                   break;
            }
        }
    }
    /**
     * Opening grows the height by 10 per frame to 91, then the width to 195. From 90 the height
     * steps to 100, then clamps to 91 on the next frame; the width goes 190, 200, 195. A key
     * pressed while the panel is full width starts closing, which shrinks the width first and then
     * the height. The key is consumed every frame. Walking resumes once the height is 0.
     */
    void updateStatusPanel(){
        if ((this.rising)){
            this.barHeight = ((short) ((this.barHeight >= this.barMaxH) ? this.barMaxH : (this.barHeight + this.barStep)));
            if ((this.barHeight == this.barMaxH))
                this.barWidth = ((short) ((this.barWidth >= this.barMaxW) ? this.barMaxW : (this.barWidth + this.barStep)));
        }else{
            this.barWidth = ((short) ((this.barWidth <= 0) ? 0 : (this.barWidth - this.barStep)));
            if ((this.barWidth == 0))
                this.barHeight = ((short) ((this.barHeight <= 0) ? 0 : (this.barHeight - this.barStep)));
        }
        this.fillTimer++;
        if (((this.rawKey != 0) && (this.barWidth == this.barMaxW)))
           this.rising = false;
        keyReleased(0x0);
        if ((this.barHeight == 0 && (!this.rising))){
            this.gamePhase = 2;
            this.fillTimer = 0;
        }
    }

    /**
     * Text appears only once the panel is full width. Labels from rangeTable[2] fill columns of
     * three rows, 90 px apart across and 27 px down. Each value is right-aligned in a 25 px field:
     * a value 12 px wide starts 13 px right of x2.
     */
    void drawStatusPanel(Graphics graphics){
        graphics.setClip(0x0, 0x0, 240, 320);
        graphics.setFont(this.font);
        int x = (this.panelX - (this.barMaxW / 2)) + 0xd;
        int y1 = (this.panelY - (this.barMaxH / 2)) + 0xa;
        int x2 = x + 0x2b;
        int y2 = y1 + 0x2;
        int vStep = 0x5a;
        int hStep = 0x1b;
        graphics.setFont(this.font);
        graphics.setColor(527368);
        graphics.fillRect((this.panelX - (this.barWidth / 2)), (this.panelY - (this.barHeight / 2)), this.barWidth, this.barHeight);
        graphics.setColor(10246457);
        graphics.drawRect((this.panelX - (this.barWidth / 2)), (this.panelY - (this.barHeight / 2)), this.barWidth, this.barHeight);
        graphics.setColor(4334616);
        graphics.drawRect(((this.panelX - (this.barWidth / 2)) + 0x1), ((this.panelY - (this.barHeight / 2)) + 0x1), (this.barWidth - 0x2), (this.barHeight - 0x2));
        if ((this.barWidth == this.barMaxW)) {
            graphics.setColor(16222720);
            int c = 0x0;
            while (c < data.rangeTable[0x2].length) {
                graphics.drawString(data.itemNames[data.rangeTable[0x2][c]], (x + ((c / 0x3) * vStep)), (y1 + ((c % 0x3) * hStep)), 0x14);
                c++;
            }
            int[] values = {
                    this.player.level,
                    this.player.hp,
                    this.player.mp,
                    this.player.getAttackPower(),
                    this.player.getDefensePower(),
                    this.player.agility
            };
            c = 0x0;
            while (c < values.length) {
                int width = this.font.stringWidth(new StringBuffer().append("").append(values[c]).toString());
                graphics.drawString(new StringBuffer().append("").append(values[c]).toString(), (x2 + ((c / 0x3) * vStep) + (0x19 - width)), (y2 + ((c % 0x3) * hStep)), 0x14);
                c++;
            }
        }
    }

    /**
     * Plays pan row currentSlot once. Between steps column 3 and column 4 the camera moves by
     * column 1 in x and column 2 in y each frame; a y of -1 means x only. A row with x 4, y -1,
     * steps 10 to 30 moves right 4 px for 21 frames, 84 px in all. At the last step the slot is
     * marked played (-1) and the letterbox closes (phase 9).
     */
    void updateCameraPan(){
        updateAll();
        if (data.saveDataE[this.currentSlot] == 0){
            this.stepCount++;
            if ((this.stepCount >= data.cameraPans[this.currentSlot][3]) && (this.stepCount <= data.cameraPans[this.currentSlot][4])){
                if (data.cameraPans[this.currentSlot][2] != -1){
                    this.cX1 = this.cX1 + data.cameraPans[this.currentSlot][1];
                    this.cY1 = this.cY1 + data.cameraPans[this.currentSlot][2];
                }else {
                    this.cX1 = this.cX1 + data.cameraPans[this.currentSlot][1];
                }
            }
            if ((this.stepCount >= data.cameraPans[this.currentSlot][4])){
                data.saveDataE[this.currentSlot] = -1;
                this.stepCount = 0;
                this.gamePhase = 9;
            }
        }
    }
    /**
     * stateTimer is tested before it is incremented, so the music prompt appears on the 32nd
     * frame.
     */
    void updateLogo(){
          if (this.stateTimer++ > 0x1e)
              setState(((byte) 8));
    }

    /**
     * Moves up 2 px per frame and starts again at 320 once the block has left the top. With a 15
     * px font and 10 lines, the restart point is -((15 + 5) * 10 - 15) = -185.
     */
    void scrollText(String[] lines){
        if ((this.scrollPos < (-(((this.font.getHeight() + 0x5) * lines.length) - 0xf))))
            this.scrollPos = 320;
        else
          this.scrollPos -= 0x2;
    }

    /**
     * Updates every active element with no viewport test.
     */
    private void updateBullets(Bullet[] arr){
        if ((arr != null)){
            int i = 0;
            while(i < arr.length){
                if (((arr[i] != null) && (arr[i].active))){
                    arr[i].update();
                }
                i++;
            }
        }
    }

    /**
     * The order of one play frame. Activation and queued actions run first, then the pools, the
     * board actors (player first), projectiles, creatures, balls, triggers A, B, D, E, anchors and
     * popups. The camera follows after all movement, and the scene change is checked last. An
     * exception is printed and the rest of that frame's update is skipped.
     */
    void updateWorld(){
        try {
            updateAll();
            updateBullets(this.widgets);
            updateBullets(this.widgetsB);
            updateBoardActors(this.boardActors);
            updateActors(this.projectiles);
            updateCreatureSets();
            updateBalls(this.balls);
            updateActors(this.triggersA);
            updateTriggers(this.triggersB);
            updateActors(this.triggersD);
            updateActors(this.triggersE);
            updateAnchorSets();
            updateActors(this.effects);
            updateCamera();
            resolveEvent();
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("update gaming error ex = ").append(e1).toString());
        }
    }

    /**
     * Updates every active ball whether on screen or not.
     */
    private void updateBalls(Ball[] arr){
        if ((arr != null)){
            int i = 0;
            while(i < arr.length){
                if (((arr[i] != null) && (arr[i].active))){
                    arr[i].update();
                }
                i++;
            }
        }
    }

    /**
     * No viewport test, so triggersB work off screen.
     */
    private void updateTriggers(Trigger[] arr){
        if ((arr != null)){
            int i =0;
            while(i < arr.length){
                if (((arr[i] != null) && (arr[i].active))){
                   arr[i].update();
                }
                i++;
            }
        }
    }

    /**
     * Board actors update whenever active, even off screen.
     */
    private void updateBoardActors(BoardActor[] arr){
        if ((arr != null)){
            int i = 0;
            while(i< arr.length){
                if (((arr[i] != null) && (arr[i].active))){
                    arr[i].update();
                }
                i++;
            }
        }
    }

    /**
     * eventId is set by checkExitZone or the skip key. Loading clears it again in processPending.
     */
    void resolveEvent(){
        if (this.eventId != -1){
            resetLevelState();
            startLoading(((byte) 2));
        }
    }
    void updateAnchorSets(){
        updateAnchors(this.anchorsA);
        updateActors(this.anchorsB);
    }

    /**
     * Active anchorsA update with no viewport test; anchorsB go through updateActors and are
     * culled.
     */
    private void updateAnchors(Anchor[] arr){
        if ((arr != null)){
            int i =0;
            while(i< arr.length){
                if (((arr[i] != null) && (arr[i].active))){
                    arr[i].update();
                }
                i++;
            }
        }
    }

    /**
     * Updates only active sprites whose bounds overlap the screen, so off-screen sprites in these
     * groups freeze.
     */
    void updateActors(Sprite[] sprites){
        if ((sprites != null)){
            int i =0;
            while(i < sprites.length){
                if (((sprites[i] != null) && (sprites[i].active) && (intersects(sprites[i].getBounds(), viewport())))){
                    sprites[i].update();
                }
                i++;
            }
        }
    }

    void updateCreatureSets(){
        updateCreatures(this.creaturesA);
        updateActors(this.creaturesB);
        updateActors(this.creaturesC);
    }

    /**
     * Active creaturesA update even off screen, unlike creaturesB and creaturesC.
     */
    private void updateCreatures(Creature[] arr){
        if ((arr != null)){
            int i = 0;
            while(i < arr.length){
                if (((arr[i] != null) && (arr[i].active))){
                    arr[i].update();
                }
                i++;
            }
        }
    }

    /**
     * The lead eases back toward 140 by 10 per frame after mirrorLean shortens it. The camera is
     * clamped to the map, with the player 120 px below the top where the map allows. The shake is
     * added after clamping, so it can push the view past the map edge by the shake amount.
     */
    void updateCamera(){
        this.cameraLead += 10;
        if ((this.cameraLead >= MAX_SHIFT))
            this.cameraLead = MAX_SHIFT;
        if ((this.player.getFlag((byte) 0) == 0x1)){
            this.cX1 = ((this.player.x + this.cameraLead) - SCREEN_W);
        }else
            this.cX1 = (this.player.x - this.cameraLead);
        if ((this.cX1 < 0))
            this.cX1 = 0;
        if (((this.cX1 + 240) > (this.mapWidth * 24)))
            this.cX1 = ((this.mapWidth * 24) - 240);
        this.cY1 = (this.player.y - 120);
        if ((this.cY1 < 0))
            this.cY1 = 0;
        if ((this.cY1 > ((this.mapHeight * 24) - 320)))
            this.cY1 = ((this.mapHeight * 24) - 320);
        applyShake();
    }

    /**
     * Each shake frame moves the camera and the player's nextX/nextY by the offset and then flips
     * its sign. dy = 3 with a count of 4 gives +3, -3, +3, -3, a net move of 0.
     */
    void applyShake(){
        if ((this.shakeCountY > 0)){
            this.cY1 += this.shakeDy;
            this.player.nextY += this.shakeDy;
            this.shakeDy *= -1;
            this.shakeCountY--;
        }
        if ((this.shakeCountX > 0)){
            this.cX1 += this.shakeDx;
            this.player.nextX += this.shakeDx;
            this.shakeDx *= -1;

            this.shakeCountX--;

        }
    }

    /**
     * Stores offsets and counts; applyShake uses them up one frame at a time.
     */
    void setShake(int dx, int dy, int countX, int countY){
        this.shakeDx = ((byte) dx);
        this.shakeDy = ((byte) dy);
        this.shakeCountX = ((short) countX);
        this.shakeCountY = ((short) countY);
    }

    /**
     * Same placement as updateCamera but with the full lead at once and no shake. It also syncs
     * lastPlayerX/Y, so drawBackground sees no scroll delta.
     */
    void centerCamera(){
        this.cameraLead = MAX_SHIFT;
        if ((this.player.getFlag((byte) 0) == 0x1))
            this.cX1 = ((this.player.x + this.cameraLead) - SCREEN_W);
        else
           this.cX1 = (this.player.x - this.cameraLead);
        if ((this.cX1 < 0))
            this.cX1 = 0;
        if (((this.cX1 + 240) > (this.mapWidth * 24)))
            this.cX1 = ((this.mapWidth * 24) - 240);
        this.cY1 = (this.player.y - 120);
        if ((this.cY1 < 0))
            this.cY1 = 0;
        if ((this.cY1 > ((this.mapHeight * 24) - 320)))
            this.cY1 = ((this.mapHeight * 24) - 320);
        this.lastPlayerX = this.cX1;
        this.lastPlayerY = this.cY1;
    }
    /**
     * Runs each frame before the world update: item activation, nearby activation, removal of
     * cleared gates, then queued actions.
     */
    void updateAll(){
        checkHotspot();
        activateNearby();
        clearDeadGates();
        checkAutoAction();

    }
    void checkAutoAction(){
        // Delivers a queued action to the player's script through handleAction(4), which also sets
        // phase 4.
        if (this.pendingAction != -1){
            handleAction(((byte) 4));
            this.pendingAction = -1;
        }
        // A finished player action 3 or 5 starts the phase-11 wipe, then both player fields are
        // cleared so it fires once.
        if (((this.player.actionCode == 3) || (this.player.actionCode == 5)) && (this.player.finished)){
            handleAction((byte) 11);
            this.player.actionCode = -1;
            this.player.finished = false;
        }
    }
    //已经打死的NPC
    void clearDeadGates(){
        // Triggers whose armed field is -1 are switched off, and a level -1 item sprite disappears
        // once saveDataD marks its type collected.
        if (this.triggersE != null){
            int i = 0;
            while(i< this.triggersE.length){
                if ((this.triggersE[i].armed == -1)){
                    this.triggersE[i].active = false;
                }
                i++;
            }
        }
        if ((this.itemSprite != null && this.itemSprite.level == -1)){
            if ((data.saveDataD[this.itemSprite.typeIndex] == -1))
                this.itemSprite.active = false;
        }
    }

    /**
     * Switches on sleeping actors as they come near. creaturesA use the wider isNearView margin,
     * and the other groups need bounds overlapping the screen. Nothing here switches an actor off
     * again.
     */
    void activateNearby(){
        int count = 0;
        if ((this.creaturesA != null)){
            count = 0;
            while(count < this.creaturesA.length){
                if (((!this.creaturesA[count].active && (isNearView(this.creaturesA[count].x, this.creaturesA[count].y))))){
                    this.creaturesA[count].active = true;
                }
                count++;
            }
        }

        if ((this.creaturesB != null)){
            count = 0;
            while(count < this.creaturesB.length){
                if (((!this.creaturesB[count].active && (intersects(this.creaturesB[count].getBounds(), viewport()))))){
                    this.creaturesB[count].active = true;
                }
                count++;
            }
        }
        if ((this.creaturesC != null)){
            count = 0;
            while(count < this.creaturesC.length){
                if (((!this.creaturesC[count].active && (intersects(this.creaturesC[count].getBounds(), viewport()))))){
                    this.creaturesC[count].active = true;
                }
                count++;
            }
        }
        if ((this.anchorsA != null)){
            count = 0;
            while(count < this.anchorsA.length){
                if (((!this.anchorsA[count].active && (intersects(this.anchorsA[count].getBounds(), viewport()))))){
                    this.anchorsA[count].active = true;
                }
                count++;
            }
        }
        if ((this.anchorsB != null)){
             count = 0;
           while(count < this.anchorsB.length){
                if ((!this.anchorsB[count].active)){
                  int[] bounds = this.anchorsB[count].getBounds();
                  if (((Sprite.intersects(bounds[0], bounds[1], bounds[2], bounds[3], this.cX1, this.cY1, 240, 320)))){
                    this.anchorsB[count].active = true;
                }
                }
                count++;
           }
        }
    }

    /**
     * The item sprite switches on when its bounds first overlap the screen.
     */
    void checkHotspot(){
        if ((this.itemSprite != null && this.itemSprite.active != true && ((intersects(this.itemSprite.getBounds(), viewport()))))){
            this.itemSprite.active = true;
        }
    }

    /**
     * Draws by screen and, in play, by phase. Text phases 4 and 5 draw the world with a hint,
     * phase 10 adds the status panel, and phase 11 adds the wipe bars. State 4 draws nothing.
     */
    public void paint(Graphics graphics){
         switch(this.state) {
            case 0:
            drawLogo(graphics);
            break;
            case 7:
               drawSplash(graphics, 2);
               break;
            case 2:
               drawSplash(graphics, 0);
               break;
            case 6:
               drawLoading(graphics);
               break;
            case 3:
               drawSplash(graphics, 1);
               break;

            case 9:
               drawPauseScreen(graphics);
               break;
            case 8:
               drawMusicPrompt(graphics);
               break;
            case 5:
               switch(this.gamePhase) {
                case 1:
                    drawFadeInText(graphics);
                    break;
                case 2:
                case 3:
                case 8:
                case 9:
                    drawGame(graphics);
                    break;
                 case 0:
                    drawFadeOutText(graphics);
                    break;
                 case 6:
                    drawShop(graphics);
                    break;
                case 7:
                    drawGameMenu(graphics);
                    break;
                case 10:
                    drawGame(graphics);
                    drawStatusPanel(graphics);
                    break;
                case 11:
                    drawGame(graphics);
                    drawWipe(graphics);
                    break;
                case 4:
                case 5:
                    drawGame(graphics);
                    drawHint(graphics);
                    break;
                default:
                       break;
               }
               break;
            case 1:
                drawIntro(graphics);
                break;
            case 10:
                drawSoundSettings(graphics);
                break;
            default:
               break;
         }
    }
    // 系统设置
    void drawSoundSettings(Graphics graphics){
          // Both labels are centered using the first string's width.
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
          graphics.setClip(0, 0, 240, 320);
          graphics.setColor(255, 255, 255);
          graphics.setFont(this.font);
          String str1 = "音乐[关]";
          String str2 = "音乐[开]";
          if ((this.musicOn)) {
             graphics.drawString(str2, (120 - (this.font.stringWidth(str1) / 2)), 140, 0x14);
          } else {
             graphics.drawString(str1, (120 - (this.font.stringWidth(str1) / 2)), 140, 0x14);
          }
    }
    // 开场动画
    void drawIntro(Graphics graphics){
        // Timeline in ticks: a story line is added every 9 ticks, and the newest one cycles color
        // every 3. After 60 the background slides right 4 px per tick. After 90 the text color
        // cycles, and it is hidden from 98. From 110 a picture is revealed and sprite frames play
        // until 122. After 122 menu entries appear one every 9 ticks.
        graphics.setFont(this.font);
        int step_lines = 0x03;
        int step_frames = 0x04;
        int threshold = 0x3c;
        int threshold2 = 0x5a;
        int threshold3 = 0x6e;

        int slideX = (introTick / (step_lines * 0x3));
        int spriteRow = (introTick / step_lines) % 0x3;
        int t1 = (introTick > threshold) ? ((introTick - threshold) * step_frames) : 0;
        int bgX = ((240 - this.introImages[0].getWidth()) + t1);
        int offset = (introTick > threshold2) ? (0x2 - (((introTick - threshold2) / step_lines) % 0x3)) : 0x2;
        // The image starts right-aligned at 240 - width and slides right until its left edge
        // reaches 0, where it stays.
        graphics.drawImage(this.introImages[0], ((bgX >= 0) ? 0 : bgX), 0x00, 0x14);
        int effectIndex = (slideX > (introLines.length - 0x1)) ? (introLines.length - 0x1) : slideX;
        graphics.setColor(palette[offset]);
        if (introTick < (threshold2 + 0x8)) {
            int c = 0x0;
            while (c <= effectIndex) {
                if ((c == effectIndex) && (((introTick / (step_lines * 0x3)) < introLines.length))){
                    graphics.setColor(palette[spriteRow]);
                }
                graphics.drawString(introLines[c], 0x14, (0x28 + (c * 0x14)), 0x14);
                c++;
            }
        }
        if (( (introTick >= threshold3) && (introTick <= (threshold3 + 0xc)) )){
            // At tick 114, (114 - 110) / 2 * 6 = 12, which selects the third spriteRects row.
            int c = (((introTick - threshold3) / 0x2) * 0x6);
            c = (c < 0x24) ? c : 0x24;
            graphics.drawRegion(this.introImages[0x2], spriteRects[c + 0x0], spriteRects[c + 0x1], spriteRects[c + 0x2], spriteRects[c + 0x3], 0x0, (0x1e + spriteRects[c + 0x4]), spriteRects[c + 0x5], 0x14);
        }
        if ((introTick >= threshold3)){
               // The clip grows upward from y 85 by 18 px every 3 ticks: at tick 116, c = 12 and
               // the visible band is y 49 to 85.
               int c = (((introTick - threshold3) / 0x3) * 0x6);
               graphics.setClip(0x0, (0x55 - (c * 0x3)), 0xf0, (c * 0x3));
               graphics.drawImage(this.introImages[0x1], (getWidth() / 0x2), 0xa, 0x11);
        }

        if ((introTick > (threshold3 + 0xc))){
               graphics.setClip(0x0, 0x0, 0xf0, 0x140);
               int c = (((introTick - threshold3) - 0xc) / (step_lines * 0x3));
               c = (c < (optionPairs.length - 0x1)) ? c : (optionPairs.length - 0x1);
               graphics.setColor(0xffffff);
               // Advances the flicker index one step per paint and wraps from 9 back to 0.
               if ((flickerIndex >= (flickerSeq.length - 0x1))){
                    flickerIndex = 0;
               }else
                    flickerIndex++;
                int i = 0;
               while(i <= c){
                    // The highlighted entry gets both a flicker frame and its highlighted label
                    // frame; the others get their normal frame.
                    if ((i == this.cursorIndex)){
                          drawFrameRegion(graphics, 0x71, (0x64 + (i * 0x1a) + 0x1e), 0xf, 0xd, ((int) flickerSeq[flickerIndex]), this.introImages[0x3]);
                          drawFrameRegion(graphics, 0x87, (0x64 + (i * 0x1a) + 0x1e), 0x48, 0x12, ((int) optionPairs[this.cursorIndex][0]), this.introImages[0x4]);
                    }else {
                          graphics.setClip(0x0, 0x0, 0xf0, 0x140);
                          drawFrameRegion(graphics, 0x87, (0x64  + (i * 0x1a) + 0x1e), 0x48, 0x12, ((int) optionPairs[i][1]), this.introImages[0x4]);
                    }
                    i++;
               }
        }
        // Stops counting at 180, the point from which title keys are accepted.
        if ((introTick < 0xb4)){
            introTick++;
        }else
            introTick = 0xb4;

    }
    /**
     * Frames sit row-major in cells of w by h. With w = 15 and a 75-px sheet there are 5 per row,
     * so frame 7 is column 2, row 1, and the image is drawn at x - 30, y - h. The clip is left set
     * to the cell, so callers reset it.
     */
    void drawFrameRegion(Graphics graphics, int x, int y, int w, int h, int frame, Image image){
        int framesPerRow = (image.getWidth() / w);
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, (x - ((frame % framesPerRow) * w)), (y - ((frame / framesPerRow) * h)), 0x14);
    }

    void drawFadeOutText(Graphics graphics){
        graphics.setFont(this.font);
        graphics.setColor(15680768);
        // Two lines picked through rangeTable row 3, centered at x 120.
        graphics.drawString(data.itemNames[data.rangeTable[0x3][0]], 120, 146, 0x11);
        graphics.drawString(data.itemNames[data.rangeTable[0x3][1]], 120, 166, 0x11);
    }
    void drawFadeInText(Graphics graphics){
        graphics.setFont(this.font);
        graphics.setColor(15680768);
        // Same layout as the other text screen but with rangeTable row 4.
        graphics.drawString(data.itemNames[data.rangeTable[0x4][0]], 120, 146, 0x11);
        graphics.drawString(data.itemNames[data.rangeTable[0x4][1]], 120, 166, 0x11);
    }
    void drawPauseScreen(Graphics graphics){
        graphics.setFont(this.font);
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        // Pause text from rangeTable row 5: a centered title and labels in the two bottom corners.
        graphics.drawString(data.itemNames[data.rangeTable[0x5][0]], (getWidth() / 0x2), 0x3c, 0x11);
        graphics.drawString(data.itemNames[data.rangeTable[0x5][0x1]], 0xa, 0x12c, 0x14);
        graphics.drawString(data.itemNames[data.rangeTable[0x5][0x2]], 0xd2, 0x12c, 0x14);
    }
    /**
     * The draw order sets the stacking. Background and triggers come first, then anchors,
     * animation slots, balls, the item, projectiles, creaturesA, board actors, creaturesB and C.
     * Dirty foreground tiles are drawn over those sprites, then the text panel, HUD, warnings,
     * bars, popups and the effect. An exception is printed and the rest of that frame is skipped.
     */
    void drawGame(Graphics graphics){
        try {
            drawBackground(graphics);
            drawLayers(graphics);
            drawSprites(graphics, this.anchorsA);
            drawSprites(graphics, this.anchorsB);
            drawSprites(graphics, this.widgets);
            drawSprites(graphics, this.widgetsB);
            drawBalls(graphics);
            drawItemSprite(graphics);
            drawSprites(graphics, this.projectiles);
            drawCreatures(graphics, this.creaturesA);
            drawActors(graphics);
            drawSprites(graphics, (Sprite[]) this.creaturesB);
            drawSprites(graphics, (Sprite[]) this.creaturesC);
            flushDirty(graphics);
            drawTextPanel(graphics);
            drawStatBars(graphics);
            drawHitEffect(graphics);
            drawSceneWipe(graphics);
            drawFadeBars(graphics);
            drawSprites(graphics, this.effects);
            drawSpecialEffect(graphics);
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("drawGaming error ex = ").append(e1).toString());
        }
    }
    /**
     * No viewport test, and every element must be non-null.
     */
    private void drawCreatures(Graphics graphics, Creature[] arr){
        if (arr != null){
            int i = 0;
            while(i < arr.length){
                if (arr[i].active){
                    arr[i].paint(graphics);
                }
                i++;
            }
        }
    }

    /**
     * True within 200 px left or right and 80 px above or below the screen rectangle.
     */
    boolean isNearView(int x, int y){
        return (x > (this.cX1 - 200)) && (x < (this.cX1 + 240 + 200)) && (y > (this.cY1 - 80)) && (y < (this.cY1 + 320 + 80));
    }

    /**
     * Outlines every exit zone in screen coordinates.
     */
    void drawDebugBoxes(Graphics graphics){
        graphics.setClip(0x0, 0x0, 240, 320);
        if (data.exitZones == null)
            return;
        int i =0;
        while(i < data.exitZones.length){
            int[] rect = new int[4];
            int j = 0;
            while(j < 4){
                rect[j] = data.exitZones[i][j];
                j++;
            }
            graphics.drawRect((rect[0] - this.cX1), (rect[0x1] - this.cY1), rect[0x2], rect[0x3]);
            i++;
        }
    }

    /**
     * Draws only active sprites whose bounds overlap the screen; null elements are skipped.
     */
    void drawSprites(Graphics graphics, Sprite[] sprites){
        if ((sprites != null)){
            int i =0;
            while(i < sprites.length){
                if (((sprites[i] != null) && (sprites[i].active) && (intersects(sprites[i].getBounds(), viewport())))){
                    sprites[i].paint(graphics);
                }
                i++;
            }
        }
    }
    void drawHint(Graphics graphics){
        // The hint string appears only in scenes 40 and 0, the two the skip key handles.
        if ((this.sceneId == 0x28) || (this.sceneId == 0)){
            graphics.setFont(this.font);
            graphics.setColor(0xffffff);
            graphics.drawString(data.itemNames[20], 0xa5, 0x12f, 0x14);
        }
    }
    /**
     * Stock icons come from a sprite sheet with 9 icons of 18 px per row: item 10 is column 1, row
     * 1, source (18,18). They sit in a grid of 10 columns, 20 px across and 19 px down, and the
     * player's items are drawn below starting at (23,129).
     */
    void drawShop(Graphics graphics){
          graphics.setFont(this.font);
          graphics.setClip(0, 0, 240, 320);
          graphics.drawImage(this.bgImages[0], 5, 30, 0x14);
          data.drawSpriteRegion(graphics, 0, 0, 116, 178, 121, 30, 1, this.bgImages[0]);
          graphics.setClip(0, 0, 240, 320);
          graphics.drawImage(this.bgImages[1], 0, 288, 0x14);
          data.drawSpriteRegion(graphics, 0, 0, 120, 29, 120, 288, 1, this.bgImages[1]);
          graphics.setClip(0, 0, 240, 320);
        int i = 0;
        while(i < data.shopItems[this.shopIndex].length){
            byte slot = data.shopItems[this.shopIndex][i];
            graphics.drawRegion(this.spriteImage, ((slot % 9) * 0x12), ((slot / 9) * 0x12), 0x12, 0x12, 0x1, (0x17 + ((i % 0xa) * 0x14)), (0x32 + ((i / 0xa) * 0x13)), 0x14);
            i++;
        }
        drawInventory(graphics, 23, 129);
        if ((this.invMode == 1)){
             graphics.setColor(0xffff00);
             int col = (this.inventoryCursor2 % 0xa);
             int row = (this.inventoryCursor2 / 0xa);
             // Stock rows place the cursor 20 px apart from y 48. Own rows use 22 px steps with an
             // offset of 63, or 59 on row 5, so row 3 lands at 63 + 66 = 129 like drawInventory's
             // first row.
             if (row < 3) {
                graphics.drawRect((0x16 + (col * 0x14)), (0x2f + 0x1+ (row * 0x14)), 0x12, 0x12);
            } else {
                    int unused = 0;
                    int offset = (row == 0x05) ? 0x3b : 0x3f;
                    graphics.drawRect((0x16 + (col * 0x14)), (offset + (row * 0x16)), 0x12, 0x12);
            }
        }
          drawNumber(graphics, this.digitImage, 130, 35, 5, 7, this.player.gold, 0);
          graphics.setClip(3, 302, 234, 302);
          graphics.setColor(0xffffff);
          graphics.setClip(0, 0, 240, 320);
          // The description under the grid follows the cursor and is left out for empty cells.
          int p = getSelectedItem();
          if (p != -1){
              graphics.drawString(data.menuTexts[p], 120, 295, 17);
          }
        switch(this.invMode) {
            case 2:
            case 3:
                graphics.setColor(0xbf9d76);
                drawShopDialog(graphics, this.invMode);
                break;
            case 4:
            case 5:
                graphics.setColor(0xffffff);
                drawShopDialog(graphics, this.invMode);
                break;
            default:
                break;
          }
    }

    /**
     * Mode 2 is the buy prompt with the full price. Mode 3 is the sell prompt with half the price.
     * Modes 4 and 5 are plain message boxes. The yes/no box moves 34 px for each step of
     * itemCursor.
     */
    void drawShopDialog(Graphics graphics, int mode){
          graphics.setFont(this.font);
          switch(mode) {
              case 5:
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(0x003b57);
                  graphics.fillRect(80, 70, 70, 30);
                  graphics.setColor(0xffffff);
                  graphics.drawString(data.itemNames[25], 85, 80, 20);
                  break;
              case 3:
                  graphics.setClip(97, 128, 23, 59);
                  graphics.drawImage(this.uiImages[8], -156, 97, 0x14);
                  data.drawSpriteRegion(graphics, 253, 31, 23, 59, 120, 128, 1, this.uiImages[8]);
                  int p = getSelectedItem();
                  if (p != -1) {
                      drawNumber(graphics, this.digitImage, 119, 155, 5, 7, (data.personTable3[p][1] / 0x2), 0);
                  }
                  graphics.setClip(0, 0, 240, 320);
                  graphics.drawString(data.itemNames[23], 106, 136, 20);
                  graphics.drawString(data.itemNames[28], 106, 169, 20);
                  graphics.setColor(0xff0000);
                  graphics.drawRect(97, (0x83 + (this.itemCursor * 0x22)), 44, 21);
                  break;
              case 2:
                  graphics.setClip(97, 49, 23, 59);
                  graphics.drawImage(this.uiImages[8], -156, 18, 0x14);
                  data.drawSpriteRegion(graphics, 253, 31, 23, 59, 120, 49, 1, this.uiImages[8]);
                  p = getSelectedItem();
                  if (p != -1) {
                      drawNumber(graphics, this.digitImage, 119, 76, 5, 7, data.personTable3[p][1], 0);
                  }
                  graphics.setClip(0, 0, 240, 320);
                  graphics.drawString(data.itemNames[21], 106, 57, 20);
                  graphics.drawString(data.itemNames[22], 106, 90, 20);
                  graphics.setColor(0xff0000);
                  graphics.drawRect(97, (0x32 + (this.itemCursor * 0x22)), 44, 21);
                  break;
              case 4:
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(0x003b57);
                  graphics.fillRect(80, 70, 70, 30);
                  graphics.setColor(0xffffff);
                  graphics.drawString(data.itemNames[24], 90, 80, 20);
                  break;
              default:
                  break;
              }
    }

    /**
     * Pages that use the menu backdrop draw it into backBuffer only while redrawView is set, then
     * copy the buffer to the screen. Help (page 7) scrolls while it is drawn.
     */
    void drawGameMenu(Graphics graphics){
        switch(this.subPage) {
        case 0x0:
            drawWorldMap(graphics);
            break;
        case 0x1:
            drawMenuTop(graphics);
            break;
        case 0x2:
            graphics.drawImage(this.backBuffer, 0, 0, 0x14);
            drawStatusPage(graphics);
            drawClipMenu(graphics, 0x3, 0x0, 0x126);
            drawItemPanel(graphics);
            break;
        case 0x3:
            if ((this.redrawView)){
             drawClipMenu(this.backGraphics, 0x2, regionDims[0x4], regionDims[0x5]);
             graphics.drawImage(this.backBuffer, 0, 0, 0x14);
            }
            drawQuestPage(graphics);
            break;
        case 0x4:
          if ((this.redrawView)){
          drawClipMenu(this.backGraphics, 0x1, regionDims[0x6], regionDims[0x7]);
          graphics.drawImage(this.backBuffer, 0, 0, 0x14);
          }
          drawSystemPage(graphics);
          break;
        case 0x5:
          drawMusicButton(graphics);
          break;
        case 0x6:
          drawOkButton(graphics);
          break;
        case 0x7:
          scrollText(data.helpLines);
          drawSplash(graphics, 0);
          break;
        default:
          break;
        }
    }

    /**
     * Draws each filled equipment slot's icon one pixel inside its slotPositions box.
     */
    void drawSlots(Graphics graphics){
          int i = 0;
          while(i < this.player.actors1.length){
              if (this.player.actors1[i] != -1){
                   graphics.drawRegion(this.spriteImage, ((this.player.actors1[i] % 0x9) * 0x12), ((this.player.actors1[i] / 0x9) * 0x12), 0x12, 0x12, 0x0, (slotPositions[(i * 2) + 0x0] + 0x1), (slotPositions[(i * 2) + 0x1] + 0x1), Graphics.TOP | Graphics.LEFT);
              }
              i++;
          }
    }

    /**
     * Items sit 10 per row, 20 px apart. Columns 8 and 9 are nudged 2 px left.
     */
    void drawInventory(Graphics graphics, int x, int y){
       graphics.setClip(0, 0, 240, 320);
       int i = 0;
       while(i < this.player.skillSlots.length){
          if (this.player.skillSlots[i] != -1) {
                int offsetY = 0;
                if ((i == 9) || (i == 8) || (i == 18) || (i == 19) || (i == 28) || (i == 29)){
                    offsetY = 0x2;
                }
                graphics.drawRegion(this.spriteImage, ((this.player.skillSlots[i] % 0x9) * 0x12), ((this.player.skillSlots[i] / 0x9) * 0x12), 0x12, 0x12, 0x0, (x - offsetY) + ((i % 0xa) * 0x14), y + ((i / 0xa) * 0x14), 0x14);
          }
          i++;
       }
    }

    /**
     * Draws the bag cursor on the equipment slots (focus 1) or the inventory grid (focus 0), then
     * the bottom bar with the item's menuTexts description when the slot is not empty.
     */
    void drawItemPanel(Graphics graphics){
         graphics.setClip(0, 0, 240, 320);
         byte shown = -1;
         switch(this.bagFocus){
            case 1:
                 graphics.setColor(0xffffff);
                 graphics.drawRect(slotPositions[(this.subCursor * 2) + 0x0], slotPositions[(this.subCursor * 2) + 0x1], 0x12, 0x12);
                 shown = this.player.actors1[this.subCursor];
                 break;
            case 0:
                 int x = 25;
                 int y = 187;
                 graphics.setColor(0xffffff);
                 graphics.drawRect((x + ((this.subCursor % 0xa) * 0x13)), (y + ((this.subCursor / 0xa) * 0x13)), 0x12, 0x12);
                 shown = this.player.skillSlots[this.subCursor];
                 drawFrameRegion(graphics, (0x14 + (this.cursorIndex * 0x32)), 0x11d, 0x32, 0x1e, this.cursorIndex, this.menuIcons[0x6]);
                 break;
            default:
                break;
         }
         graphics.setFont(this.font);
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(this.bgImages[1], 0, 288, 0x14);
         data.drawSpriteRegion(graphics, 0, 0, 120, 29, 120, 288, 1, this.bgImages[1]);
         graphics.setClip(0, 0, 240, 320);
         if (shown != -1){
             graphics.drawString(data.menuTexts[shown], 120, 294, 17);
         }
    }

    /**
     * Each layout entry holds 4 values. The first two give the transform through
     * Sprite.getQuadrant, and the absolute value of the second, minus 1, picks a menuLinks source
     * rectangle. The last two are added to (x,y) for the destination. Parts are cut from
     * images[0]. An exception is printed with the layout index.
     */
    void drawClipMenu(Graphics graphics, int index, int x, int y){
        int debug = 0;
        try{
            int c = 0x0;
            while(c < (data.menuLayouts[index].length / 4)){
                short[] rect = data.menuLinks[(Math.abs(data.menuLayouts[index][(c * 4) + 0x1]) - 1)];
                byte quadrant = Sprite.getQuadrant(data.menuLayouts[index][(c * 4) + 0x0],data.menuLayouts[index][(c * 4) + 0x1]);
                data.drawSpriteRegion(graphics, rect[0x0], rect[0x1], rect[0x2], rect[0x3], (data.menuLayouts[index][(c * 4) + 0x2] + x), (data.menuLayouts[index][(c * 4) + 0x3] + y), quadrant,  (this.images[0]));
                c++;
           }
        }catch(Exception e1){
             System.out.println(new StringBuffer().append("drwaClipMenu =  ").append(e1).append(" debug =  ").append(debug).append(" pic =").append(index).toString());

        }
    }
    /**
     * Same entry format as drawClipMenu, but it reads menuFlags and panelRects and cuts from
     * uiImages[8].
     */
    void drawMenuItems(Graphics graphics, int index, int x, int y){
            int c = 0x0;
            while(c < (data.menuFlags[index].length / 4)){
                short[] rect = data.panelRects[(Math.abs(data.menuFlags[index][(c * 4) + 0x1]) - 1)];
                byte quadrant = Sprite.getQuadrant(data.menuFlags[index][(c * 4) + 0x0], data.menuFlags[index][(c * 4) + 0x1]);
                data.drawSpriteRegion(graphics,rect[0x0], rect[0x1], rect[0x2], rect[0x3], (data.menuFlags[index][(c * 4) + 0x2] + x), (data.menuFlags[index][(c * 4) + 0x3] + y), quadrant, this.uiImages[8]);
                c++;
            }
    }

    /**
     * Top tab page: draws the chrome and a preview of the selected tab's page, then the bottom
     * bar. redrawView is cleared at the end, so the backdrop is drawn into backBuffer only once
     * per change.
     */
    void drawMenuTop(Graphics graphics){
         graphics.setFont(this.font);
         if ((this.redrawView)){
           drawClipMenu(this.backGraphics, 0x0, 0x0, 0x0);
         }
         switch(this.subCursor) {
         case 0x0:
          drawWorldMap(graphics);
          break;
         case 0x1:
          if ((this.redrawView)){
            drawClipMenu(this.backGraphics, 0x3, 0, 0x1);
          }
          graphics.drawImage(this.backBuffer, 0, 0, 0x14);
          drawStatusPage(graphics);
          drawBottomBar(graphics);
          break;
         case 0x2:
          graphics.drawImage(this.backBuffer, 0, 0, 0x14);
          if ((this.redrawView)){
            drawClipMenu(this.backGraphics, 0x2, regionDims[0x4], regionDims[0x5]);
          }
          graphics.drawImage(this.backBuffer, 0, 0, 0x14);
          drawQuestList(graphics);
          drawBottomBar(graphics);
          break;
         case 0x3:
          if ((this.redrawView)){
            drawClipMenu(this.backGraphics, 0x1, regionDims[0x6], regionDims[0x7]);
          }
          graphics.drawImage(this.backBuffer, 0, 0, 0x14);
          drawSystemPage(graphics);
          break;
         default:
          break;
        }
          graphics.setClip(0x0, 0x0, 240, 320);
          graphics.drawImage(this.menuIcons[0x4], 18, 283, 20);
          drawFrameRegion(graphics, (0x12 + (this.subCursor * 0x32)), 0x11b, 0x34, 0x1e, this.subCursor, this.menuIcons[0x5]);
          this.redrawView = false;
    }

    /**
     * Outlines a tab label by drawing it four times one pixel off in the dark color, then once in
     * `color`. The label sits at baseX + index * 45, so tab 2 is at 36 + 90 = 126.
     */
    void drawLabel(Graphics graphics, int index, int color){
        graphics.setFont(this.font);
        int baseX = 37;
        if ((index == 3))
            baseX = 35;
        if ((index == 2))
            baseX = 36;
        graphics.setClip(0x0, 0x0, 240, 320);
        graphics.setColor(4667946);
        String str = data.itemNames[data.rangeTable[0x0][index]];
        int lx = baseX + (index * 45);
        int ly = 290;
        graphics.drawString(str, (lx - 1), ly, 20);
        graphics.drawString(str, lx, (ly - 1), 20);
        graphics.drawString(str, (lx + 1), ly, 20);
        graphics.drawString(str, lx, (ly + 1), 20);
        graphics.setColor(color);
        graphics.drawString(str, (baseX + (index * 45)), 290, 0x14);
    }

    /**
     * Scenes up to 23 open the map scrolled fully left, and later scenes open it scrolled fully
     * right (step 19).
     */
    int getMapScroll(){
        return (this.sceneId <= 23)  ? 0x0 : 19;
    }

    /**
     * Each scroll step moves the map 5 px, up to 95 px at step 19. The current scene's marker is
     * drawn every fifth frame, at the center of its mapRects box. Scenes still at -1 in saveData
     * are covered black; the loop stops one short of the last saveData entry.
     */
    void drawWorldMap(Graphics graphics){
          int unused = 0;
          int offset;
          if ((this.subPage != 0)){
             offset = getMapScroll();
          }else
            offset = this.subCursor;

          if ((this.redrawView)){
             graphics.setClip(0, 0, 240, 320);
          }
          graphics.drawImage(this.backBuffer, 0, 0, 0x14);
          graphics.setColor(0x0);
          graphics.fillRect(27, 36, 187, 186);
          graphics.drawImage(this.menuIcons[0x0], 22, 31, 20);
          graphics.setClip(30, 36, 184, 186);
          graphics.drawImage(this.tileImage, (34 - (offset * 5)), 48, 20);
          graphics.setColor(0xff0000);
          if (((this.stateTimer++) % 5) == 0){
              graphics.fillArc((((data.mapRects[this.sceneId][0] + (data.mapRects[this.sceneId][0x2] / 0x2)) - 2) - (offset * 5)), ((0xa + data.mapRects[this.sceneId][0x1]) + (data.mapRects[this.sceneId][0x3] / 0x2) - 3), 0x5, 0x5, 0, 360);
          }
          graphics.setColor(0);
          int i = 0;
          while(i < (data.saveData.length - 1)){
             if (data.saveData[i] == -1)
                 graphics.fillRect((data.mapRects[i][0x0] + -(offset * 0x5)), (0xa + data.mapRects[i][0x1]), data.mapRects[i][0x2], data.mapRects[i][0x3]);
             i++;
          }
          drawBottomBar(graphics);
          if ((this.subPage != 1)){
              drawFrameRegion(graphics, 0x14, 0x11d, 0x32, 0x1e, this.cursorIndex, this.menuIcons[0x6]);
              if (this.stateTimer++ > 1) {
                  this.cursorFrame++;
                  if (this.cursorFrame > 2)
                     this.cursorFrame = 2;
                  this.stateTimer = 0;
              }
              graphics.setClip(0, 0, 240, 320);
              drawFrameRegion(graphics, ((0xa7 + (offset * 2))), 0xea, 15, 15, this.cursorFrame, this.menuIcons[0x1]);
          }
    }

    /**
     * Draws digits right to left from a strip where digit d sits at d * w, stepping w + 1 px left
     * each time, so x is where the ones digit goes. For 305 with w = 5: '5' at x, '0' at x - 6,
     * '3' at x - 12. The do-while draws a single '0' for zero. Align 2 first shifts the start
     * right by length * (w + 1) - w / 2.
     */
    static void drawNumber(Graphics graphics, Image image, int x,int y, int w, int h, int value, int align){
        String str = new StringBuffer().append("").append(value).toString();
        int dx = x;
        if ((align == 0x2))
            dx = (x + (str.length() * (w + 1)) - (w / 0x2));
        do{
            graphics.setClip(dx, y, w, h);
            graphics.drawImage(image,(dx -((value % 10) * w)), y, (int) 0x14);
            value /= 0x0a;
            dx = (dx - (w + 1));
        }while(value != 0);
    }

    /**
     * Six stats in a column at x 201, 16 px apart from y 54, then gold.
     */
    void drawStatusValues(Graphics graphics){
         int[] values = {
                this.player.hp,
                this.player.mp,
                this.player.getAttackPower(),
                this.player.getDefensePower(),
                this.player.agility,
                this.player.level
         };
         int length = values.length;
         int i = 0;
         while(i < length) {
            drawNumber(graphics, this.digitImage, 0xc9, (0x36 + (i * 0x10)), 0x5, 0x7, values[i], 0x0);
            i++;
         }
          drawNumber(graphics, this.digitImage, 131, 174, 5, 7, this.player.gold, 0);
    }

    void drawStatusPage(Graphics graphics){
        drawStatusValues(graphics);
           drawInventory(graphics, 23, 188);
           drawSlots(graphics);
           drawBottomBar(graphics);
    }

    /**
     * The quest list shows six rows 28 px apart from y 66. Past row 5 the list scrolls instead of
     * the bar: at itemCursor 7 the bar is at 66 + 196 - 56 = 206, the sixth row, and drawQuestList
     * shifts the titles by the same amount.
     */
    void drawQuestPage(Graphics graphics){
       drawClipMenu(graphics, 2, regionDims[0x4], regionDims[0x5]);
       graphics.setClip(0, 0, 240, 320);
       graphics.setFont(this.font);
       if ((this.subPage != 1)){
            graphics.setColor(0xff0000);
            if ((this.itemCursor >= 6))
                graphics.fillRect(28, ((66 + (this.itemCursor * 28)) - ((this.itemCursor - 0x5) * 0x1c)), 76, 19);
            else
                graphics.fillRect(28, (66 + (this.itemCursor * 28)), 76, 19);
            drawBottomBar(graphics);
            if ((this.cursorFrame < 4))
               this.cursorFrame += 1;
            else
               this.cursorFrame = 0;
            drawFrameRegion(graphics, 60, 234, 18, 11, this.cursorFrame, this.menuIcons[0x2]);
            graphics.setClip(0, 0, 240, 320);
            drawFrameRegion(graphics, (0x14 + (this.cursorIndex * 0x32)), 0x11d, 0x32, 0x1e, this.cursorIndex, this.menuIcons[0x6]);
            graphics.setClip(0, 0, 240, 320);
       }else
           this.cursorFrame = 0;
       drawQuestList(graphics);
    }
    //新旗标
    void addQuest(int quest){
        // Puts the quest id in the first free (-1) slot of saveFlagsA and marks it 0 (open) in
        // saveFlagsB, which is indexed by quest id. A full list leaves both arrays unchanged, and
        // an id already listed is added again.
        int count = 0;
        while(true){
             if (count >= data.saveFlagsA.length)
                 return;
             if ((data.saveFlagsA[count] == -1))
                 break;
             count++;
        }
          data.saveFlagsA[count] = ((byte) quest);
          data.saveFlagsB[quest] = 0;
    }
    /**
     * True when any slot of the active list holds the quest id.
     */
    boolean hasQuest(int quest){
        int count = 0;
        while(count < data.saveFlagsA.length){
             if ((data.saveFlagsA[count] == quest))
                return true;
             count++;
        }
        return false;
    }

    /**
     * Entries are "title:body" strings from dialogTexts. Status 0 and 1 get their own colors, and
     * other statuses keep the previous color. Only the selected quest's body is drawn.
     */
    void drawQuestList(Graphics graphics){
         int count = 0;
         while(count < data.saveFlagsA.length){
             byte quest = data.saveFlagsA[count];
             if ((quest != -1)) {
                 switch(data.saveFlagsB[quest]) {
                    case 0:
                          graphics.setColor(0x509c48);
                          break;
                    case 1:
                          graphics.setColor(0xbf9d76);
                          break;
                    default:
                          break;
                 }
                 graphics.setClip(18, 57, 240, 176);
                 String str = data.dialogTexts[quest];
                 int colon = str.indexOf(":");
                 String title = str.substring(0, colon);
                 if ((this.itemCursor < 6))
                    graphics.drawString(title, 41, (67 + (count * 28)), 0x14);
                 else
                    graphics.drawString(title, 41, ((67 + (count * 28)) - ((this.itemCursor - 0x5) * 0x1c)), 0x14);
                 if ((count == this.itemCursor)){
                    String body = str.substring((colon + 1), str.length());
                    graphics.setColor(0xffffff);
                    graphics.setClip(18, 40, 240, 196);
                    drawLongText(graphics, body);
                 }
             }
             count++;
         }
    }

    /**
     * Wraps every 5 characters, drawing the growing line again at each character. The first line
     * is at y 58 because lineHeight starts at -1: a 12-character body puts characters 0 to 4 at y
     * 58, 5 to 9 at y 82, and 10 to 11 at y 106.
     */
    void drawLongText(Graphics graphics, String s){
        int lineWidth = 0;
        int start = 0;
        int lineHeight = -1;
        int i = 0;
        while(i < s.length()){
            if ((lineWidth == 5)){
                start = i;
                lineWidth = 0;
                lineHeight++;
            }
            graphics.drawString(s.substring(start, (i + 1)), 0x89, (82 + (lineHeight * 24)), 0x14);
            lineWidth++;
            i++;
        }
    }

    /**
     * Four entries 42 px apart, each with a dark outline under a light face. The pointer image
     * follows itemCursor when this page is open and not only previewed.
     */
    void drawSystemPage(Graphics graphics){
          graphics.setFont(this.font);
          drawClipMenu(graphics, 1, regionDims[0x6], regionDims[0x7]);
          drawBottomBar(graphics);
          if ((this.subPage != 1)){
              graphics.drawImage(this.menuIcons[0x3], 73, (0x35 + (this.itemCursor * 42)), 0x14);
              graphics.setClip(0, 0, 240, 320);
              drawFrameRegion(graphics, (0x14 + (this.cursorIndex * 0x32)), 0x11d, 0x32, 0x1e, this.cursorIndex, this.menuIcons[0x6]);
              graphics.setClip(0, 0, 240, 320);
          }
          int x = 94;
          int i = 0;
          while(i < 0x4){
              graphics.setColor(4667946);
              if ((i == 3))
                       x = 89;
              String str = data.itemNames[data.rangeTable[0x1][i]];
              graphics.drawString(str, (x - 1) - 8, (0x41 + (i * 42)), 0x14);
              graphics.drawString(str, (x + 1) - 8, (0x41 + (i * 42)), 0x14);
              graphics.drawString(str, x - 8, (0x40 + (i * 42)), 0x14);
              graphics.drawString(str, x - 8, (0x42 + (i * 42)), 0x14);
              graphics.setColor(14001259);
              graphics.drawString(str, x - 8, (0x41 + (i * 42)), 0x14);
              i++;
          }
    }

    void drawOkButton(Graphics graphics){
          graphics.setFont(this.font);
          graphics.setColor(0x003b57);
          graphics.fillRect(84, 103, 67, 20);
          graphics.setColor(0xffffff);
          graphics.drawString(data.itemNames[0x1f], 85, 103, 20);
    }

    void drawMusicButton(Graphics graphics){
        graphics.setFont(this.font);
        graphics.setColor(0x003b57);
        graphics.fillRect(84, 103, 67, 20);
        graphics.setColor(0xffffff);
        if (this.musicOn)
            graphics.drawString(data.itemNames[0x20], 85, 103, 20);
        else
          graphics.drawString(data.itemNames[0x21], 85, 103, 20);
    }

    /**
     * A 7-px-wide triangle pointing down, narrowing by 2 px over four rows.
     */
    static void drawArrow(Graphics graphics, int x, int y, int color){
        graphics.setColor(color);
        graphics.drawLine(x, y, (x + 0x6), y);
        graphics.drawLine((x + 0x1), (y + 0x1), (x + 0x5), (y + 0x1));
        graphics.drawLine((x + 0x2), (y + 0x2), (x + 0x4), (y + 0x2));
        graphics.drawLine((x + 0x3), (y + 0x3), (x + 0x3), (y + 0x3));
    }

    /**
     * Draws the queued message unless pendingKey is -1.
     */
    void drawMessage(Graphics graphics){
        if ((this.pendingKey != -1))
            drawDialogBox(graphics, data.stringTable[this.pendingKey], 0x4c, 0x2f, 0x40, 0xfffffff);
    }

    /**
     * The text before the first colon is the speaker label: two-character labels sit at x 40 and
     * others at x 20, with a 1-px shadow. Each paint reveals one more body character unless typing
     * reveals them all, and typeDone is set once the body is complete. The w argument reaches
     * drawWrapped as the y of the second line.
     */
    void drawDialogBox(Graphics graphics, String s, int x, int y, int w, int color){
        graphics.setFont(this.font);
        int bodyStart = (s.indexOf(":") + 1);
        int unused = 0;
        int labelY = 0x47;
        String label = s.substring(0x0, s.indexOf(":"));
        int labelX;
        if (label.length() == 2)
            labelX = 40;
        else
          labelX = 20;

        graphics.setColor(0x0);
        graphics.drawString(label, (labelX + 1), (labelY + 1), 0x14);
        graphics.setColor(color);
        graphics.drawString(label, labelX, labelY, 0x14);
        if ((this.typing)) {
            this.textRevealed = (s.length() - bodyStart);
            this.typeDone = true;
        }else if (this.textRevealed < (s.length() - bodyStart)) {
            this.textRevealed = (this.textRevealed + 1);
        }else
            this.typeDone = true;
        this.dialogText = s.substring(bodyStart, (bodyStart + this.textRevealed));
        graphics.setColor(0x0);
        drawWrapped(graphics, (x + 1), (y + 1), (w + 1), this.dialogText);
        graphics.setColor(color);
        drawWrapped(graphics, x, y, w, this.dialogText);
    }

    /**
     * Cuts the text after its first colon into 10-character lines and leaves the index of the last
     * line in textPages, which advanceText then reads. With 25 characters the lines hold 10, 10
     * and 5, textPages is 2, and textLine 0 draws three lines. From textPages 3 on, four lines
     * starting at textLine are drawn. At most 30 lines fit.
     */
    void drawWrapped(Graphics graphics, int x, int y, int lineGap, String s){
        String[] lines = new String[0x1e];
        int segStart = (s.indexOf(":") + 1);
        int segLen = 0;
        this.textPages = 0;
        int i = (s.indexOf(":") + 1);
        while(i < s.length()){
            if ((segLen == 10)){
               this.textPages++;
               segStart = i;
               segLen = 0;
            }
            lines[this.textPages] = s.substring(segStart, (i + 1));
            segLen++;
            i++;
        }
        if ((this.textLine + 1) > this.textPages){
            graphics.drawString(lines[this.textLine], x, y, 0x14);
        }else if ((this.textLine + 1) == this.textPages){
            graphics.drawString(lines[this.textLine], x, y, 0x14);
            graphics.drawString(lines[(this.textLine + 1)], x, lineGap, 0x14);
        }else if ((this.textLine + 1) < this.textPages){
            graphics.drawString(lines[this.textLine], x, y, 0x14);
            graphics.drawString(lines[(this.textLine + 1)], x, lineGap, 0x14);
            graphics.drawString(lines[(this.textLine + 2)], x, (lineGap + 17), 0x14);
        }
        if (this.textPages >= 3){
            graphics.drawString(lines[this.textLine], x, y, 0x14);
            graphics.drawString(lines[(this.textLine + 1)], x, lineGap, 0x14);
            graphics.drawString(lines[(this.textLine + 2)], x, (lineGap + 17), 0x14);
            graphics.drawString(lines[(this.textLine + 3)], x, (lineGap + 34), 0x14);
        }
    }

    /**
     * The dot count follows stateTimer, 1 to 4, then the timer resets, so the trailing dots cycle
     * each paint.
     */
    void drawLoading(Graphics graphics){
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        this.stateTimer++;
        graphics.setFont(this.font);
        String str = "加载中.";
        int c = 0x0;
        while(c < this.stateTimer){
            str = new StringBuffer().append(str).append(".").toString();
            c++;
        }
        if (this.stateTimer == 0x4){
            this.stateTimer = 0;
        }
        graphics.drawString(str, 0xb4, 0x12f, 0x14);
    }
    /**
     * Clears the screen and draws kind 2, the load failure message; kind 0, the scrolling help; or
     * kind 1, the scrolling about text.
     */
    void drawSplash(Graphics graphics, int kind){
        graphics.setClip(0x0, 0x0, 240, 320);
        graphics.setFont(this.font);
        graphics.setColor(0x0);
        graphics.fillRect(0x0, 0x0, 0xf0, 0x140);
        switch(kind) {
        case 0x2:
            graphics.setColor(0xffff00);
            String str =  data.itemNames[0x22];
            graphics.drawString(str, (120 - (this.font.stringWidth(data.itemNames[0x22]) / 2)), 40, 0x14);
            break;
        case 0x0:
            graphics.setColor(9219839);
            drawLines(graphics, data.helpLines, (getWidth() / 0x2), this.scrollPos, 0x11);
            break;
        case 0x1:
            graphics.setColor(9219839);
            drawLines(graphics, data.aboutLines, (getWidth() / 0x2), this.scrollPos, 0x11);
            break;
        default:
            break;
        }
    }

    /**
     * Lines are spaced by 1.5 times the font height from y.
     */
    void drawLines(Graphics graphics, String[] lines, int x, int y, int anchor){
              int i = 0;
              while(i < lines.length){
                  graphics.drawString(lines[i], x, (y + (i * (this.font.getHeight() + (this.font.getHeight() / 2)))), anchor);
                  i++;
              }
    }

    /**
     * Bottom tab bar, with the highlight frame 50 px across per cursorIndex.
     */
    void drawBottomBar(Graphics graphics){
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.menuIcons[0x4], 18, 283, 20);
        drawFrameRegion(graphics, (0x12 + (this.cursorIndex * 0x32)), 0x11b, 0x34, 0x1e, this.cursorIndex, this.menuIcons[0x5]);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * White screen with images[0] centered horizontally 50 px from the top.
     */
    void drawLogo(Graphics graphics){
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.images[0], (getWidth() / 0x2), 50, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Music prompt: a centered question and two corner labels from itemNames 35 to 37.
     */
    void drawMusicPrompt(Graphics graphics)
    {
            graphics.setFont(this.font);
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, 0xf0, 0x140);
            graphics.setColor(0xffffff);
            String str =  data.itemNames[35];
            graphics.drawString(str, (getWidth() / 0x2), 0x3c, 0x11);
            graphics.drawString(data.itemNames[36], 0xa, 0x12c, 0x14);
            graphics.drawString(data.itemNames[37], 220, 300, 0x14);
    }
    /**
     * A full redraw draws every visible cell into backBuffer. Otherwise the cached image is
     * shifted by the camera move, and only the newly exposed strip is drawn through
     * offscreenGraphics before scrollBuffer is copied over backBuffer. When the camera moves from
     * x 30 to 40, dx is -10, and the strip runs from cell 270 / 24 = 11 to tileX2 = 12, so cell 11
     * is drawn.
     */
    void drawBackground(Graphics graphics){
        if ((this.redrawAll)){
            int startCol = (this.cX1 / 24 < 0) ? 0 : (this.cX1 / 24);
            int startRow = (this.cY1 / 24 < 0) ? 0 : (this.cY1 / 24);
            int endCol = (((this.cX1 + 240) / 24) + 1) > this.mapWidth ? this.mapWidth : (((this.cX1 + 240) / 24) + 1);
            int endRow = (((this.cY1 + 320) / 24) + 1) > this.mapHeight ? this.mapHeight : (((this.cY1 + 320) / 24) + 1);
            drawMap(this.backGraphics, startCol, startRow, endCol, endRow, 0x1);
            this.redrawAll = false;
        }else {
            computeTileRange();
            if (((this.lastPlayerX != this.cX1) || (this.lastPlayerY != this.cY1))){
                int unusedX = 0;
                int unusedY = 0;
                int dx = 0;
                int dy = 0;
                if (this.cX1 > this.lastPlayerX) {
                    // The shift is the old position minus the new one, so a camera moving right
                    // slides the old image left.
                    dx = this.lastPlayerX - this.cX1;
                } else if (this.cX1 < this.lastPlayerX) {
                    dx = this.lastPlayerX - this.cX1;
                }
                if (this.cY1 > this.lastPlayerY) {
                    dy = this.lastPlayerY - this.cY1;
                } else if (this.cY1 < this.lastPlayerY) {
                    dy = this.lastPlayerY - this.cY1;
                }
                this.offscreenGraphics.setClip(0x0, 0x0, 240, 320);
                this.offscreenGraphics.drawImage(this.backBuffer, dx, dy, 0x14);
                if (this.cX1 > this.lastPlayerX) {
                    drawMap(this.offscreenGraphics, ((this.lastPlayerX + 240) / 24), this.tileY1, this.tileX2, this.tileY2, 1);
                } else if (this.cX1 < this.lastPlayerX) {
                    drawMap(this.offscreenGraphics, this.tileX1, this.tileY1, ((this.lastPlayerX / 24) + 0x1), this.tileY2, 2);
                }
                if (this.cY1 > this.lastPlayerY) {
                    drawMap(this.offscreenGraphics, this.tileX1, ((this.lastPlayerY + 320) / 24), this.tileX2, this.tileY2, 0x3);
                } else if (this.cY1 < this.lastPlayerY) {
                    drawMap(this.offscreenGraphics, this.tileX1, this.tileY1, this.tileX2, ((this.lastPlayerY / 24) + 0x1), 0x3);
                }
                this.backGraphics.setClip(0x0, 0x0, 240, 320);
                this.backGraphics.drawImage(this.scrollBuffer, 0x0, 0x0, 0x14);
            }
        }
        // The cached background is copied to the screen every frame; the camera position is then
        // stored for the next delta.
        graphics.drawImage(this.backBuffer, 0x0, 0x0, 0x14);
        this.lastPlayerX = this.cX1;
        this.lastPlayerY = this.cY1;
    }

    /**
     * flag records which group was drawing when an exception is printed.
     */
    void drawLayers(Graphics graphics){
        int flag = 0;
        try {
            flag = 1;
            drawSprites(graphics, (Sprite[]) this.triggersA);
            flag = 2;
            drawSpriteList(graphics, this.triggersB);
            flag = 3;
            drawSprites(graphics, (Sprite[]) this.triggersD);
            flag = 4;
            drawTriggers(graphics, this.triggersE);
            flag = 5;
            drawSprites(graphics, (Sprite[]) this.triggersF);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("ex = ").append(ex).append("aa = ").append(flag).toString());
        }
    }

    /**
     * Paints every active trigger with no viewport test; the array must not hold nulls.
     */
    private void drawTriggers(Graphics graphics, Trigger[] arr){
        if (arr != null){
            int i = 0;
            while(i < arr.length){
                if (arr[i].active){
                   arr[i].paint(graphics);
                }
                i++;
            }
        }
    }

    /**
     * Paints every ball whether active or not, then marks the foreground tiles over its bounds for
     * drawing again.
     */
    void drawBalls(Graphics graphics){
        if (this.balls != null){
            int i = 0;
            while(i< this.balls.length){
                this.balls[i].paint(graphics);
                int[] bounds = this.balls[i].getBounds();
                markDirtyRect(graphics, bounds[0], bounds[1], (bounds[0] + bounds[2]), (bounds[1] + bounds[3]));
                i++;
            }
        }
    }

    /**
     * No viewport test; only active, non-null sprites are painted.
     */
    void drawSpriteList(Graphics graphics, Sprite[] sprites){
        if ((sprites != null)){
            int i = 0;
            while(i < sprites.length){
                if (((sprites[i] != null) && (sprites[i].active))){
                    sprites[i].paint(graphics);
                }
                i++;
            }
        }
    }

    void drawItemSprite(Graphics graphics){
        if ((this.itemSprite != null && this.itemSprite.active == true)){
            this.itemSprite.paint(graphics);
        }
    }
    /**
     * Paints board actors that overlap the screen and marks the foreground tiles over them. The
     * bottom edge is shortened by 1 px, so an actor whose feet end exactly on a cell boundary does
     * not mark the row below. The first actor in mode 3 ends the loop, and later actors are not
     * drawn that frame.
     */
    void drawActors(Graphics graphics){
        int i = 0;
        while(i< this.boardActors.length){
            if ((intersects(this.boardActors[i].getRect(true), viewport()))){
                this.boardActors[i].paint(graphics);
                if ((this.boardActors[i].mode == 0x3)){
                   return;
                }
                int[] rect = this.boardActors[i].getRect(true);
                markDirtyRect(graphics, rect[0], rect[1], (rect[0] + rect[2]), ((rect[1] + rect[3]) - 1));
            }
            i++;
        }
    }

    // 收集与该区域重叠的前景图块，稍后在精灵之上重绘
    void markDirtyRect(Graphics graphics, int x1, int y1, int x2, int y2){
        // cellIndex and cellFloor round negative coordinates down one extra cell, so a rect
        // starting at -5 includes cell -1. tileAt treats such off-map cells as 0.
        int rowStart = cellIndex(y1);
        // Cells whose tileAt value is non-zero are the foreground tiles that must cover sprites.
        int rowEnd = cellIndex(y2);
        int colStart = cellFloor(x1);
        int colEnd = cellFloor(x2);
        int r = rowStart;
        while(r <= rowEnd){
            int c = colStart;
            while(c <= colEnd){
                int value = tileAt(c, r);
                if (value != 0){
                    markDirty(c, r);
                }
                c++;
            }
            r++;
        }
    }

    /**
     * Draws the cell again only when its type is a composite (type <= -tileIndex.length). It uses
     * the pair's column-2 tile: transform 0 for a positive id, transform 1 for a negative id, and
     * nothing for 0.
     */
    void drawTile(Graphics graphics, int tx, int ty){
        byte tileVal = this.tiles[(ty * (int) this.mapWidth) + tx];
        int tileType = (tileVal >= 0) ? this.tileData[(tileVal - 0x1) * 2] : (-this.tileData[(absIndex(tileVal) - 0x1) * 2]);
        if (tileType <= -this.tileIndex.length){
            int idx = 0x7f - absIndex(tileType);
            byte tileId = this.tilePairs[idx][0x2];
            byte imgIndex = this.tileIndex[absIndex(tileId)];
            int i = 0;
            while(i< 0x2){
                    int srcX = ((imgIndex - 0x1) % this.tilesPerRow) * 0x18;
                    int srcY = ((imgIndex - 0x1) / this.tilesPerRow) * 0x18;
                    int dstX = (tx * 0x18) - this.cX1;
                    int dstY = (ty * 0x18) - this.cY1;
                    if (tileId > 0x0)
                        data.drawSpriteRegion(graphics, srcX, srcY, 0x18, 0x18, dstX, dstY, 0x0, this.tileImage);
                    else if (tileId < 0)
                        data.drawSpriteRegion(graphics, srcX, srcY, 0x18, 0x18, dstX, dstY, 0x1, this.tileImage);
                    i++;
            }
        }
    }

    /**
     * Draws every queued foreground cell over the sprites and empties the list for the next frame.
     */
    void flushDirty(Graphics graphics){
        int unusedA = 0;
        int unusedB = 0;
        int j = 0;
        while ((j < (int) this.dirtyCount)) {
            drawTile(graphics, (int) (this.dirtyCells[j * 2]), (int) (this.dirtyCells[j * 2 + 1]));
            j = j + 1;
        }
        this.dirtyCount = 0;
    }

    /**
     * Strict bounds: a point exactly on the camera's left or top edge counts as off screen.
     */
    boolean inScreen(int x, int y){
        return (x > this.cX1 && x < this.cX1 + 240)
        && (y > this.cY1 && y < this.cY1 + 320);
    }

    /**
     * A cell is queued only when its top-left corner is strictly inside the screen. With cX1 = 48,
     * cell 2 starts at 48 and is skipped. Duplicates are found by a linear scan, and nothing is
     * added once 49 cells are queued.
     */
    void markDirty(int cx, int cy){
        int wpx = cx * 24;
        int wpy = cy * 24;
        if (!inScreen(wpx, wpy) || this.dirtyCount >= (int) this.dirtyCells.length/2-1)
            return;
        boolean add = true;
        int i = 0;
        while (i < this.dirtyCount){
            if (this.dirtyCells[i * 2] == cx && this.dirtyCells[i * 2 + 1] == cy){
                add = false;
                break;
            }
            i++;
        }
        if ((add)){
            this.dirtyCells[this.dirtyCount*2] = ((short) cx);
            this.dirtyCells[(this.dirtyCount*2)+1] = ((short) cy);
            this.dirtyCount++;
        }
    }

    /**
     * Letterbox for phases 8 and 9: two-line borders at 160 ∓ offset with dark fill outside them.
     * The offset grows 5 px per frame until it reaches exactly 115 and holds there. Once
     * closeReady is set it shrinks 5 px per frame, and at 0 it returns to walking through
     * changeState(2).
     */
    private void drawSceneWipe(Graphics graphics){
        graphics.setClip(0x0, 0x0, 0xf0, 0x140);
        if (this.gamePhase == 8 || this.gamePhase == 9) {
            graphics.setColor(10246457);
            graphics.drawLine(0, 160 - this.transitionOffset, 240, 160 - this.transitionOffset);
            graphics.drawLine(0, 161 + this.transitionOffset, 240, 161 + this.transitionOffset);
            graphics.setColor(4334608);
            graphics.drawLine(0, 159 - this.transitionOffset, 240, 159 - this.transitionOffset);
            graphics.drawLine(0, 162 + this.transitionOffset, 240, 162 + this.transitionOffset);
            graphics.setColor(527368);
            graphics.fillRect(0, 0, 240, 158 - this.transitionOffset + 1);
            graphics.fillRect(0, 163 + this.transitionOffset, 240, 163 - this.transitionOffset);
            if (this.closeReady){
                if ((this.transitionOffset == 0)){
                    changeState((byte) 2);
                    return;
                }
                this.transitionOffset -= 5;
            }
            if ((this.transitionOffset == 115))
                return;
            if ((!this.closeReady))
                this.transitionOffset += 5;
        }
    }

    /**
     * The panel opens around y 76 as ten 24-px columns clipped to a height of 5 + 2 * offset. The
     * offset grows 7 px per frame to 35, which takes 5 frames, and only then is the message drawn.
     * While more lines remain, the arrow blinks every fourth frame. When closing, the offset
     * shrinks 7 px per frame, and in phase 4 the panel hides at 0.
     */
    private void drawTextPanel(Graphics graphics){
        if ((this.textVisible)){
            int i = 0;
            while(i < 10){
                graphics.setClip((0x18 * i), (0x4c - this.transitionOffset), 0x18, (0x5 + (0x2 * this.transitionOffset)));
                graphics.drawImage(this.uiImages[0x8], ((0x18 * i) - 190), 41, 0x14);
                i++;
            }
            graphics.setClip(0x0, 0x0, 0xf0, 0x140);
            if (((this.textLine + 3) < this.textPages) && (((this.stateTimer++) % 4) == 0)){
                drawArrow(graphics, 0xcd, 106, 0xffffff);
            }
            if ((this.closingText)){
                this.transitionOffset -= 7;
                if ((this.transitionOffset <= 0)){
                    this.transitionOffset = 0;
                    this.closingText = false;
                    if ((this.gamePhase == 4)){
                        this.textVisible = false;
                    }
                }
            }
            if ((this.transitionOffset >= 35)){
                  drawMessage(graphics);
                  this.transitionOffset = 35;
                  return;
            }
            if ((!this.closingText))
                this.transitionOffset += 7;
        }
    }

    /**
     * The HP bar is scaled to 68 px and the MP bar to 43 px: 30 of 60 HP gives 34 px.
     */
    void drawStatBars(Graphics graphics){
        graphics.setClip(0x0, 0x0, 0xf0, 0x140);
        graphics.drawImage(this.lightImage, 0, 0, 0x14);
        int hpWidth = ((68 * this.player.hp) / this.player.maxHp);
        int mpWidth = ((43 * this.player.mp) / this.player.maxMp);
        graphics.setColor(16316416);
        graphics.fillRect(0x0, 0x3, hpWidth, 0x3);
        graphics.setColor(0xc0c000);
        graphics.fillRect(0x0, 0x4, hpWidth, 0x1);
        graphics.setColor(2158624);
        graphics.fillRect(0x0, 0xa, mpWidth, 0x1);
    }

    /**
     * The warning box grows from the screen edge 10 px per frame to 110 px and then shows its
     * label. With hitFlash set it shrinks 10 px per frame, and at 0 it clears showHit and
     * hitFlash. Direction 1 grows leftward from x 240 and -1 grows rightward from x 0.
     */
    void drawHitFlash(Graphics graphics, int x, int y, int offset){
        graphics.setClip(0x0, 0x0, 0xf0, 0x140);
        graphics.setColor(10246457);
        if ((this.hitDirection == 1)){
            graphics.drawRect((x - this.transitionOffset), y, transitionOffset, (transitionOffset / 3));
            graphics.setColor(0x0);
            graphics.fillRect((x - this.transitionOffset) + 1, y, this.transitionOffset, (this.transitionOffset / 3));
        }
        if ((this.hitDirection == -1)){
            graphics.drawRect(x, y, this.transitionOffset, (this.transitionOffset / 3));
            graphics.setColor(0x0);
            graphics.fillRect(x, y, this.transitionOffset, (this.transitionOffset / 3));
        }
        if ((this.hitFlash)){
            if ((this.transitionOffset <= 0)){
               this.showHit = false;
               this.hitFlash = false;
               this.transitionOffset = 0;
               return;
            }
            this.transitionOffset -= 10;
        }
        if ((!this.hitFlash)){
            if ((this.transitionOffset >= 110)){
                graphics.setColor(0xffffff);
                graphics.drawString(data.itemNames[0x26], (x - offset), 0x9, 0x14);
                return;
            }

            this.transitionOffset += 10;
        }
    }

    /**
     * Skipped while showHit is off and in scenes 5, 12, 21, 32 and 39, the same scenes
     * onBossDefeated handles.
     */
    void drawHitEffect(Graphics graphics){
        graphics.setFont(this.font);
        if ((!this.showHit || (this.sceneId == 0x5 || this.sceneId == 0xc || this.sceneId == 0x15 || this.sceneId == 0x20 || this.sceneId == 0x27))){
            return;
        }
        if ((this.hitDirection == 0x1)){
            drawHitFlash(graphics, 0xf0, 0, 68);
        }
        if ((this.hitDirection == -1)){
            drawHitFlash(graphics, 0, 0, -18);
        }
    }

    /**
     * Runs while a fade flag is set. The bars close 5 px per frame from 115, which takes 23
     * frames. They then stay shut for about nine frames, after which fadeReady turns false. The
     * screen is filled dark and the bars reopen 8 px per frame. At 24 px the phase becomes 0 after
     * fadingOut or 1 after fadingIn.
     */
    void drawFadeBars(Graphics graphics){
        if ((!this.fadingIn && (!this.fadingOut))){
            return;
        }

        graphics.setClip(0x0, 0x0, 0xf0, 0x140);
        if ((!this.fadeReady)){
            graphics.setColor(527368);
            graphics.fillRect(0x0, 0x0, 0xf0, 0x140);
        }
        graphics.setColor(10246457);
        graphics.drawLine(0x0, (0xa0 - this.wipeHeight), 240, (0xa0 - this.wipeHeight));
        graphics.drawLine(0x0, (0xa1 + this.wipeHeight), 240, (0xa1 + this.wipeHeight));
        graphics.setColor(4334608);
        graphics.drawLine(0x0, (0x9f - this.wipeHeight), 240, (0x9f - this.wipeHeight));
        graphics.drawLine(0x0, (0xa2 + this.wipeHeight), 240, (0xa2 + this.wipeHeight));
        graphics.setColor(527368);
        graphics.fillRect(0x0, 0x0, 0xf0, (0x9e - this.wipeHeight + 1));
        graphics.fillRect(0x0, (0xa3 + this.wipeHeight), 0xf0, (0xa3 - this.wipeHeight));
        if ((!this.fadeReady)){
            if ((this.wipeHeight >= 24)){
                if ((this.fadingOut)){
                    this.gamePhase = 0;
                }else
                this.gamePhase = 1;
                return;
            }
            this.wipeHeight += 8;
        }
        if ((this.wipeHeight <= 0)){
            if ((this.fadeCount++ >= 8))
                this.fadeReady = false;
            return;
        }
        if ((this.fadeReady))
            this.wipeHeight -= 5;
    }

    /**
     * Draws cells [x1,x2) x [y1,y2) over a solid fill. An out-of-map range draws nothing. A cell
     * value v picks tileData[(|v|-1)*2] as its type, negated when v is negative. A non-zero type
     * smaller in size than tileIndex.length draws one tile, using transform 1 when the type is
     * negative. A type at or below -tileIndex.length draws the two layers of tilePairs row 127 -
     * |type|.
     */
    void drawMap(Graphics graphics, int x1, int y1, int x2, int y2, int layer){
        int px;
        int py;
        this.spriteCount = 0;
        if (!(x1 >= 0 && x2 <= this.mapWidth && y1 >= 0 && y2 <= this.mapHeight)) {
            return;
        }
        graphics.setColor(8, 0, 0x29);
        graphics.fillRect((x1 * 0x18) - this.cX1, (y1 * 0x18) - this.cY1, (x2 - x1) * 0x18, (y2 - y1) * 0x18);
        int cy = y1;
        while (cy < y2) {
            for (int cx = x1; cx < x2; cx++) {
                px = (cx * 0x18) - this.cX1;
                py = (cy * 0x18) - this.cY1;
                int unused = 0;
                byte tileVal = this.tiles[(cy * (int) this.mapWidth) + cx];
                int tileType = (tileVal >= 0) ? this.tileData[(tileVal - 0x1) * 2] : (-this.tileData[(absIndex(tileVal) - 0x1) * 2]);
                if ((((absIndex(tileType) < this.tileIndex.length) ? 0x1 : 0x0) & ((tileType != 0) ? 0x1 : 0x0)) != 0) {
                    if (tileType > 0) {
                        // tileIndex holds 1-based sheet cells: cell 12 with 10 tiles per row is
                        // column 1, row 1, source (24,24).
                        int srcX = ((this.tileIndex[tileType] - 0x1) % this.tilesPerRow) * 0x18;
                        int srcY = ((this.tileIndex[tileType] - 0x1) / this.tilesPerRow) * 0x18;
                        data.drawSpriteRegion(graphics, srcX, srcY, 0x18, 0x18, px, py, 0x0, this.tileImage);
                        this.spriteCount++;
                    } else {
                        int srcX = ((this.tileIndex[absIndex(tileType)] - 0x1) % this.tilesPerRow) * 0x18;
                        int srcY = ((this.tileIndex[absIndex(tileType)] - 0x1) / this.tilesPerRow) * 0x18;
                        data.drawSpriteRegion(graphics, srcX, srcY, 0x18, 0x18, px, py, 0x1, this.tileImage);
                        this.spriteCount++;
                    }
                } else if (tileType <= -this.tileIndex.length) {
                    int idx = 0x7f - absIndex(tileType);
                    int[] tileIds = {
                            this.tilePairs[idx][0x1],
                            this.tilePairs[idx][0x2]
                    };
                    int i = 0;
                    while (i < 2) {
                        if (tileIds[i] > 0) {
                            int srcX = ((this.tileIndex[tileIds[i]] - 0x1) % this.tilesPerRow) * 0x18;
                            int srcY = ((this.tileIndex[tileIds[i]] - 0x1) / this.tilesPerRow) * 0x18;
                            data.drawSpriteRegion(graphics, srcX, srcY, 0x18, 0x18, px, py, 0x0, this.tileImage);
                            this.spriteCount++;
                        } else if (tileIds[i] < 0) {
                            int srcX = ((this.tileIndex[absIndex(tileIds[i])] - 0x1) % this.tilesPerRow) * 0x18;
                            int srcY = ((this.tileIndex[absIndex(tileIds[i])] - 0x1) / this.tilesPerRow) * 0x18;
                            data.drawSpriteRegion(graphics, srcX, srcY, 0x18, 0x18, px, py, 0x1, this.tileImage);
                            this.spriteCount++;
                        }
                        i++;
                    }
                }
            }
            cy++;
        }
    }
    /**
     * Floors negative pixel values one extra cell: -5 gives -1, but -24 gives -2.
     */
    int cellFloor(int v){
        return (v < 0) ? (v/0x18) - 1 : (v/0x18);
    }

    /**
     * Same rounding as cellFloor; markDirtyRect uses it for rows and cellFloor for columns.
     */
    int cellIndex(int v){
        return (v < 0) ? (v/0x18) - 1 : (v/0x18);
    }

    /**
     * Used for tile values and types whose sign only selects the transform.
     */
    int absIndex(int v){
        return Math.abs(v);
    }

    /**
     * Computes the clamped visible cell range [tileX1,tileX2) x [tileY1,tileY2), rounding the far edge
     * up when the screen does not end on a tile boundary. cX1 = 10 gives tileX2 = 250/24 = 10, plus 1
     * = 11.
     */
    void computeTileRange(){
        this.tileX1 = this.cX1 / 0x18;
        if (this.tileX1 < 0)
            this.tileX1 = 0;
        this.tileY1 = this.cY1 / 0x18;
        if (this.tileY1 < 0)
            this.tileY1 = 0;
        this.tileX2 = (this.cX1 + 240) / 0x18;
        if (((this.cX1 + 240) % 0x18) != 0)
            this.tileX2++;
        if (this.tileX2 > this.mapWidth)
            this.tileX2 = this.mapWidth;
        this.tileY2 = (this.cY1 + 320) / 0x18;
        if (((this.cY1 + 320) % 0x18) != 0)
            this.tileY2++;
        if (this.tileY2 > this.mapHeight)
            this.tileY2 = this.mapHeight;
    }

    /**
     * Returns the foreground byte of the cell's tileData pair, or 0 off the map. A flipped tile
     * (negative value) shares the marker of its positive form.
     */
    int tileAt(int cx, int cy){
        if (!(cx >= 0 && cx < this.mapWidth && cy >= 0 && cy < this.mapHeight)){
            return 0;
        }
        byte tileTypeVal = this.tiles[(cy * (int) this.mapWidth) + cx];
        return this.tileData[(absIndex(tileTypeVal) - 0x1) * 2 + 0x1];
    }

    /**
     * Hits every visible scripted actor overlapping rect, skipping the player at index 0, with the
     * player's attack power. Actors in mode 2 are moved to state 11. Returns whether at least one
     * was hit.
     */
    boolean checkBoardHits(int[] rect){
        boolean hit = false;
        int count=1;
        while((count < this.boardActors.length)){
              if (this.boardActors[count].visible2 && (Sprite.intersects(this.boardActors[count].getRect(true), rect))){
                  ((ScriptedSprite)this.boardActors[count]).onHit(this.player.getAttackPower());
                  if ((this.boardActors[count].mode == 2))
                      this.boardActors[count].setState(((byte) 11));
                  hit = true;
              }
              count++;
        }
        return hit;
    }

    /**
     * The player takes `amount` damage when its rect overlaps the area.
     */
    void markArea(int[] rect, int amount){
        if ((Sprite.intersects(this.player.getRect(true), rect))){
                this.player.takeHit(amount);
        }
    }

    /**
     * The loading screen is set first so the next paint shows it. The action is stored for
     * processPending to run once the loader reports the load done.
     */
    void startLoading(byte action){
        setState(((byte) 6));
        data.startLoad(action);
        this.queuedAction = action;
    }

    /**
     * Clears text, shake and script state before a scene load. closingText is set so the panel
     * animates shut if it is shown again.
     */
    void resetLevelState(){
        this.player.visible = true;
        this.shakeCountX = 0;
        this.shakeCountY = 0;
        this.focusIndex = -1;
        this.player.scriptStep = -1;
        this.textVisible = false;
        this.textLine = 0;
        this.textRevealed = 0;
        this.textPages = 0;
        this.closingText = true;

    }

    /**
     * Returns the first scripted actor whose rect overlaps, or null; the player at index 0 is
     * never returned.
     */
    ScriptedSprite findScripted(int[] rect){
           if (this.boardActors.length > 1) {
           int i = 1;
            while (i < this.boardActors.length) {
                if (Sprite.intersects(rect, this.boardActors[i].getRect(false)))
                    return ((ScriptedSprite) this.boardActors[i]);
                i++;
             }
        }
        return null;
    }

    /**
     * exitZones rows are x, y, width, height, target scene, spawn index. The first overlapping
     * zone sets eventId and statIndex, and resolveEvent acts on them at the end of the frame's
     * update.
     */
    void checkExitZone(int[] rect){
        int count = 0;
        while(true){
            if (count >= data.exitZones.length){
                return;
           }
           int[] exit = new int[4];
           int k = 0;
           while(k < 4){
                exit[k] = data.exitZones[count][k];
                k++;
           }
           if ((Sprite.intersects(rect, exit))){
                this.eventId = ((byte) data.exitZones[count][0x4]);
                this.statIndex = ((byte) data.exitZones[count][0x5]);
                return;
           }
           count++;
       }
    }

    /**
     * First active element overlapping rect, or null; elements must be non-null.
     */
    Sprite findActor(int[] rect, Sprite[] sprites){
        if ((sprites != null)){
            int i = 0;
            while (i < sprites.length) {
                if (sprites[i].active && (Sprite.intersects(rect, sprites[i].getBounds())))
                    return sprites[i];
                i++;
            }
        }
     return null;
    }

    /**
     * Only anchors whose top lies below the rect's top count, so the rect must overlap from above.
     */
    Anchor findAnchorAt(int[] rect){
        if ((this.anchorsA != null)){
            int i = 0;
            while (i < this.anchorsA.length){
                int[] bounds = this.anchorsA[i].getBounds();
                if (this.anchorsA[i].active && (Sprite.intersects(bounds, rect)) && (rect[0x1] < bounds[0x1]))
                    return this.anchorsA[i];
                i++;
            }
        }
        return null;
    }

    /**
     * Returns the item sprite when it overlaps rect but not rect2, otherwise null.
     */
    ItemSprite findItemSprite(int[] rect, int[] rect2){
        if ((Sprite.intersects(this.itemSprite.getBounds(), rect)) && (!Sprite.intersects(this.itemSprite.getBounds(), rect2)))
               return this.itemSprite;
        return null;
    }

    /**
     * Checks each active kind-0 creature. Touching one whose flag is unset shows the warning from
     * its side (its mode). A creature that does not match sets hitFlash, which makes the warning
     * shrink away.
     */
    void checkLockedGates(int[] rect){
        if (this.creaturesA != null){
            int i = 0;
            while(i< this.creaturesA.length){
                if (!this.creaturesA[i].active || this.creaturesA[i].kind != 0){
                    i++;
                    continue;
                }
                Creature creature = this.creaturesA[i];
                if ((Sprite.intersects(this.creaturesA[i].getHitBox(), rect)) && (!this.creaturesA[i].flags[this.creaturesA[i].flagIndex])) {
                    this.hitDirection = this.creaturesA[i].mode;
                    this.showHit = true;
                } else
                    this.hitFlash = true;
                i++;
            }
        }
    }

    /**
     * Kind -1 spawns nothing, and a full pool drops the request.
     */
    void spawnProjectile(int x, int y, byte kind, int timer){
        if ((kind != -1)){
            Projectile projectile = ((Projectile) findIdleActor(this.projectiles));
            if ((projectile != null)){
                projectile.init(x, y, kind, timer);
            }
        }
    }

    /**
     * First active kind-6 trigger overlapping rect, or null; null entries are skipped.
     */
    Trigger findDropBoxAt(int[] rect){
        if (this.triggersF != null) {
            int i = 0;
            while (i < this.triggersF.length) {
                if ((this.triggersF[i] != null) && (this.triggersF[i].active) && (this.triggersF[i].kind == 6)) {
                    Trigger trigger = this.triggersF[i];
                    if (Sprite.intersects(this.triggersF[i].getBounds(), rect))
                        return this.triggersF[i];
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Item 22 drops only while quest 0 is listed and not yet complete (status 1); otherwise it
     * becomes -1, meaning no drop.
     */
    byte filterDropItem(byte value){
        switch(value) {
         case 0x16:
           if ((!hasQuest(0) || (data.saveFlagsB[0] == 1))){
                value = -1;
          }
           break;
         default:
            break;
        }
        return value;
    }

    /**
     * Kind 0 flips a creature's movement, kind 1 an anchor's done flag, and kind 2 an anchor's
     * direction between 0 and 1.
     */
    void toggleSwitch(int kind, int index){
        switch(kind) {
        case 0:
            this.creaturesA[index].moving = !this.creaturesA[index].moving;
            break;
        case 0x1:
            this.anchorsA[index].done = !this.anchorsA[index].done;
            break;
        case 0x2:
            Anchor anchor = this.anchorsB[index];
            anchor.direction = (byte) ((anchor.direction == 0) ? 1 : 0);
            break;
        default:
            break;
        }
    }

    /**
     * Swaps the lead to the other side when the player turns: 140 becomes 100, and updateCamera
     * then grows it back toward 140.
     */
    void mirrorLean(){
        this.cameraLead = (short) (SCREEN_W - this.cameraLead);
    }

    /**
     * Called by handleAction(11) so each wipe sequence starts from the opening state.
     */
    void resetWipe(){
        this.wipeState = 0x0;
        this.wipeOffset = 0x0;
        this.wipeTicks = 0x0;
        this.wipeHold = 0x0;
    }

    /**
     * The same letterbox as drawSceneWipe, driven by wipeOffset instead of transitionOffset.
     */
    private void drawWipe(Graphics graphics){
        graphics.setColor(10246457);
          graphics.drawLine(0, 160 - this.wipeOffset, 240, 160 - this.wipeOffset);
          graphics.drawLine(0, 161 + this.wipeOffset, 240, 161 + this.wipeOffset);
          graphics.setColor(4334608);
          graphics.drawLine(0, 159 - this.wipeOffset, 240, 159 - this.wipeOffset);
          graphics.drawLine(0, 162 + this.wipeOffset, 240, 162 + this.wipeOffset);
          graphics.setColor(527368);
          graphics.fillRect(0, 0, 240, 159 - this.wipeOffset);
          graphics.fillRect(0, 163 + this.wipeOffset, 240, 163 - this.wipeOffset);
    }

    /**
     * State 0 widens the bars 5 px per call and reports done at 115, after 23 calls. State 1
     * narrows them to 0, then reports done on the fifth call after that. Other states report
     * false.
     */
    private boolean  updateWipe(){
        switch(this.wipeState) {
        case 0x0:
            this.wipeOffset += 5;
            if ((this.wipeOffset >= 115))
                return true;
            break;
        case 0x1:
            if ((this.wipeOffset < 0)){
                this.wipeOffset = 0;
                break;
            }
            if ((this.wipeOffset > 0)){
                this.wipeOffset -= 5;
                break;
            }
            if (this.wipeHold++ >= 4)
                return true;
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Stores the start and target points. The direction index comes from the loader's lookup of
     * the target offset, and the distance starts again from 0.
     */
    private void startPath( int targetX, int targetY, int speed){
          this.startX = this.cX1;
          this.startY = this.cY1;
          this.targetX = targetX;
          this.targetY = targetY;
          this.pathDir = data.directionIndex(targetX - this.cX1, targetY - this.cY1);
          this.pathSpeed = speed;
          this.distanceAcc = 0;
    }

    /**
     * Returns 3 when already there, 1 on the step that arrives (snapping to the target), and 2
     * while still moving. dx and dy read the table a quarter of its 40-step cycle apart and divide
     * by 64. A distance of 10 with a table value of 64 moves 10 px.
     */
    private int stepPath(){
        if (pathDone(this.cX1, this.cY1))
             return 0x3;
        this.distanceAcc += this.pathSpeed;
        int dx = (this.distanceAcc * data.sinTable[this.pathDir]) >> 0x6;
        int dy = (this.distanceAcc * data.sinTable[((this.pathDir + 0xa) % 0x28)]) >> 0x6;
        this.cX1 = this.startX + dx;
        this.cY1 = this.startY + dy;
        if ((pathDone(this.cX1, this.cY1))){
            this.cX1 = this.targetX;
            this.cY1 = this.targetY;
            return 0x1;
        }
        return 0x2;
    }

    /**
     * Arrival is judged on x unless start and target share the same x, in which case it is judged
     * on y.
     */
    private boolean pathDone(int x, int y){
          if (this.startX != this.targetX){
        boolean done;
          if (this.startX > this.targetX)
              done = (x <= this.targetX);
          else
              done = (x >= this.targetX);
          return done;
          }
        boolean done2;
          if (this.startY > this.targetY)
              done2 = (y <= this.targetY);
          else
              done2 = (y >= this.targetY);
          return done2;
    }

    /**
     * A boss's defeat restores HP and, in certain scenes, queues the scene's follow-up action
     * and advances the quest flags.
     */
    void onBossDefeated(){
        this.player.hp = this.player.maxHp;
        switch(this.sceneId) {
        case 32:
            this.pendingAction = 9;
            data.saveFlagsB[7] = 1;
            addQuest(8);
            data.saveDataB[this.sceneId] = 1;
            break;
        case 21:
            this.player.finished = false;
            this.pendingAction = 7;
            data.saveFlagsB[6] = 1;
            addQuest(7);
            data.saveDataB[this.sceneId] = 1;
            break;
        case 39:
            this.pendingAction = 11;
            data.saveFlagsB[8] = 1;
            data.saveDataB[this.sceneId] = 1;
            break;
        case 5:
            this.player.finished = false;
            this.pendingAction = 3;
            data.saveFlagsB[4] = 1;
            addQuest(5);
            break;
        case 12:
            this.player.finished = false;
            this.pendingAction = 5;
            data.saveFlagsB[5] = 1;
            addQuest(6);
            break;
        default:
            break;
        }
    }

    /**
     * The effect falls 2 px per frame in world coordinates. Once its y (41 + offset) passes 240
     * the offset is set back to 199, so on later frames it is drawn at y 242 and stays there.
     */
    void drawSpecialEffect(Graphics graphics){
        if (!this.flashOn){
            return;
        }

        this.flashOffset += 2;
        switch(this.sceneId) {
          case 12:
              graphics.drawRegion(this.uiImages[0x6], 0x3f, 0, 0x1c, 0x18, 0, 226 - this.cX1, (0x29 + this.flashOffset) - this.cY1, 0x14);
              if (((0x29 + this.flashOffset) > 240))
                 this.flashOffset = 0xc7;
              break;
          case 5:
              graphics.drawRegion(this.uiImages[0x6], 0x5b, 0, 0x1a, 0x17, 0, 240 - this.cX1, (0x29 + this.flashOffset) - this.cY1, 0x14);
              if (((0x29 + this.flashOffset) > 240))
                 this.flashOffset = 0xc7;
              break;
          default:
              break;
        }
    }

    /**
     * Each pass waits until 50 ms after it started, which holds the game near 20 frames per
     * second. Input, logic and a synchronous paint run in that order, so handlers see the key
     * state before it is drawn. When exitRequested is set the loop ends and the MIDlet is
     * destroyed.
     */
    public void run(){
        while (!this.exitRequested){
            long startTime = (System.currentTimeMillis() + 0x32);
            if ((this.inputPending || this.forceRepaint)){
                 handleStateKey();
                 updateLogic();
                 repaint();
                 serviceRepaints();
                 this.inputPending = false;
            }
           Thread.yield();
           while ((startTime > System.currentTimeMillis()));
        }
        Start.instance.destroyApp(true);
    }
}
