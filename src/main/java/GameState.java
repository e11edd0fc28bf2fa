/*
 * Holds the game's global mutable state in static fields and drives the main loop. run shows the
 * start screen, calls initGame, then calls runStage again and again; each call loads the Scene for
 * stageId, places the player from the pending position fields and plays it until queueLoad or
 * stopGame stops it. Frames are bracketed by startFrame and endFrame, which pace the loop to at
 * least 80 ms per frame. Settings, slot progress and slot descriptions live in the record store
 * "p48_record" as records 2, 1 and 3, each written and read field by field in matching order.
 * Images are cached in imageCache under string keys that the evict methods rebuild the same way.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 运行时全局状态容器（单例）：
 * 保存 Scene/Role/队伍/存档/开关等全部游戏级可变数据；
 * 对外提供初始化、主循环 run()、读写存档等入口。
 */
public class GameState implements Runnable
{
	/**
	 * Created lazily by getInstance and used as the Runnable whose run method hosts the main loop;
	 * every other piece of state is static and does not belong to this object.
	 */
	private static GameState instance = null;

    private static int nextStage = 0;
	/**
	 * While true, run keeps loading stages; stopGame clears it so the loop ends after the current
	 * scene returns.
	 */
	private static boolean running = true;
	/**
	 * Counts presented frames: presentFrame adds one, setPendingStage resets it to zero, and
	 * getFrameCount exposes it.
	 */
	private static int frameTick = 0;
	/**
	 * Start time of the current frame, set by markFrameStart and read by limitFrameRate to pad the
	 * frame to 80 ms.
	 */
	private static long lastFrameTime = 0L;
	/**
	 * One entry per settings row, each an index into menuLabels, menuSettings and
	 * menuItemDescriptions; built by initMenuItems.
	 */
	public static int[] menuItems;
	public static final String[] menuLabels;
	/**
	 * Row k lists the display texts for setting k, and a setting's value is an index into its row;
	 * the value clamp in runSettingsMenu relies on each row's length.
	 */
	public static final String[][] menuSettings;
	public static final String[] menuItemDescriptions;
	/**
	 * Scroll offset of the settings hint text: reset to startButtons when the hint changes,
	 * lowered by one per frame once the fade is complete, and wrapped by drawSettingsMenu.
	 */
	private static int descriptionOffset;
	private static int startButtons;
	/**
	 * Index into tipTexts of the tip showTip draws; kept between calls so a nonzero progress
	 * redraws the same tip.
	 */
	private static int selectedIndex;
	/**
	 * Stage that the next runStage loads; set by queueLoad, resetGame and readProgress, and saved
	 * as a single byte.
	 */
	public static int stageId;
	/**
	 * The three pending player fields use -1 to mean "keep the scene's own value"; queueLoad and
	 * readProgress fill them and runStage applies each one once and resets it to -1.
	 */
	private static int nextPlayerX;
	private static int nextPlayerY;
	private static int nextPlayerDirection;
	/**
	 * The scene being played, or null between stages because runStage clears it after play;
	 * stopGame, queueLoad, writeProgress, writePreviewImage and chooseSaveSlot all dereference it.
	 */
	public static Scene scene;
	/**
	 * Maps string keys to loaded Images; plain paths, path plus index, and
	 * palette/level/array-hash keys share this one table.
	 */
	public static Hashtable imageCache;
	public static Team ownTeam;
	public static Role[] mates;
	public static int[] armIndex;
	public static int[] itemIndex;
	public static int[] skillIndex;
	/**
	 * Byte offsets read by readIndexFile from "/MonsterIndex.dat"; loadEnemies uses the difference
	 * between neighbouring entries as a record length for skipping.
	 */
	public static int[] monsterIndex;
	/**
	 * Default slot titles that readSlotInfos shows while record 3 still holds its one-byte empty
	 * marker.
	 */
	public static final String[] storageSlotNames;
	/**
	 * Preview of the selected save slot on the slot screen; set by readPreviewImage or
	 * writePreviewImage and cleared when chooseSaveSlot returns.
	 */
	private static Image savePreview;
	/**
	 * These four switches, like money, difficulty and the attack and defense levels below, go into
	 * the settings record 2 through writeSettings.
	 */
	public static boolean effectsEnabled;
	public static boolean musicEnabled;
	public static boolean backlightEnabled;
	public static boolean hintEnabled;
	public static boolean bossRushed;
	public static int chapter;
	public static String currentTask;
	/**
	 * 100 bytes that are saved with slot progress and zeroed by resetGame.
	 */
	public static byte[] flags;
	/**
	 * 120 ints: the start is loaded from "/e" by loadFlagBits, and the last six hold the flags of
	 * setFlag and readFlags; all 120 are written with slot progress.
	 */
	public static int[] flagBits;
	public static int money;
	public static byte difficulty;
	public static boolean escapeAllowed;
	public static boolean musicOn;
	public static boolean effectsOn;
	public static boolean autoSave;
	public static int reserveLevel;
	public static int defenseLevel;
	public static int attackLevel;
	/**
	 * While true, the markSeen and markMetLeader methods leave their flags unchanged.
	 */
	public static boolean fullyUnlocked;
	public static boolean useInactiveSprites;
	/**
	 * Per-index amounts added to progressScore by addProgress.
	 */
	public static final int[] progressWeights;
	public static final int[] trialCounts;
	public static boolean hasSeenIntro;
	public static boolean hasMetLeader;
	public static boolean hasSeenEnding;
	public static boolean hasSeenSecret;
	public static int progressScore;
	public static int reputation;
	public static final int[] expTable;
	public static final int[] expThresholds;
	public static final int[] batFrames;
	public static final int[] reputationThresholds;
	public static final int[] levelIds;
	public static final short[] spawnListA;
	public static final short[] spawnListB;
	public static final short[] spawnListC;
	public static final short[] spawnListD;
	public static final short[] spawnListE;
	/**
	 * Ascending level cap steps; levelCap starts at the first, and applyReward(1) moves it to the
	 * first step above the current value.
	 */
	public static final short[] levelCaps;
	public static short levelCap;
	public static final String[] tipTexts;
	public static final short[][][] mapCells;
	public static short[] extraIds;
	public static final short[][][] layerData;
	public static final byte[] pieceTypes;
	public static final String[] batImagePaths;
	public static final int[][] encounterTable;
	public static final String[] dreamTitles;
	public static final String[] dreamDots;
	public static final String[] dreamTexts;
	/**
	 * Eight booleans saved and loaded in order with slot progress, so their count is part of the
	 * save format.
	 */
	public static boolean[] unlockFlags;
	public static final int[][][] skillTable;

    static
    {
        GameState.instance = null;
        GameState.frameTick = 0;
        GameState.lastFrameTime = 0L;
        menuLabels = new String[] { "音乐：", "特效：", "背景灯：" };
        menuSettings = new String[][] { { "关", "小", "中", "大" }, { "关", "开" }, { "关", "开" }, { "关", "开" } };
        menuItemDescriptions = new String[] { "提示：|此选项控制音乐开关与大小。|如果游戏在您的手机上运行效率过低，建议关闭音乐。", "提示：|此选项控制特效开关。如果在游戏过程中效率过慢或产生错误，可以尝试关闭此选项。", "提示：|此选项开启手机屏幕背景保持常亮状态。|部分手机可能无效或无法开启本功能。" };
        GameState.startButtons = 20;
        // The copy reads startButtons, so this assignment has to come after the one setting it to
        // 20.
        GameState.descriptionOffset = GameState.startButtons;
        GameState.selectedIndex = 0;
        GameState.nextPlayerX = -1;
        GameState.nextPlayerY = -1;
        GameState.nextPlayerDirection = -1;
        GameState.imageCache = new Hashtable();
        GameState.armIndex = null;
        GameState.itemIndex = null;
        GameState.skillIndex = null;
        GameState.monsterIndex = null;
        storageSlotNames = new String[] { "暂无存档", "第二存档", "第三存档", "**存档" };
        effectsEnabled = true;
        musicEnabled = true;
        backlightEnabled = true;
        hintEnabled = true;
        bossRushed = false;
        chapter = 0;
        currentTask = "当前没有任务";
        // The lengths of flags and flagBits fix how many bytes writeProgress writes and
        // readProgress reads; changing either makes existing slot records unreadable.
        flags = new byte[100];
        flagBits = new int[120];
        GameState.money = 0;
        GameState.difficulty = 0;
        GameState.escapeAllowed = false;
        musicOn = false;
        effectsOn = true;
        autoSave = false;
        GameState.reserveLevel = 0;
        GameState.defenseLevel = 1;
        GameState.attackLevel = 1;
        fullyUnlocked = false;
        progressWeights = new int[] {1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 5, 5, 5, 0,
            0, 0, 0, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        trialCounts = new int[] { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };
        hasSeenIntro = false;
        hasMetLeader = false;
        hasSeenEnding = false;
        hasSeenSecret = false;
        GameState.progressScore = 0;
        GameState.reputation = 0;
        expTable = new int[] {2, 8, 16, 24, 32, 38, 44, 52, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160,
            170, 180, 190, 200, 210, 220, 234, 248, 262, 276, 290, 304, 318, 332, 346, 356, 370, 384, 398, 404, 410,
            416, 422, 428, 434, 440, 446, 452, 458, 464, 470, 476, 482, 488, 494, 500, 506, 512, 518, 524, 530, 540,
            554, 560, 566, 572, 578, 584, 590, 596, 602, 608, 614, 620, 626, 632, 638, 644, 650, 656, 662, 668, 674,
            680, 686, 692, 698, 704, 710, 716, 722, 728};
        expThresholds = new int[] {300, 500, 700, 900, 1100, 1300, 1500, 1700, 1900, 2100, 2300, 2600, 2900, 3200,
            3500, 3800, 4100, 4400, 4700, 5000, 5200, 5400, 5600, 5800, 6000, 6200, 6400, 6600, 6800, 7000, 7500, 8000,
            8500, 9000, 9500, 10000, 10500, 11000, 11500, 12000, 12500, 13000, 13500, 14000, 14500, 15000, 15500, 16000,
            16500, 17000, 17500, 18000, 18500, 19000, 19500, 20000, 20500, 21000, 28000, 49000, 65000};
        batFrames = new int[] { 0, 0, 0 };
        reputationThresholds = new int[] { 45, 40, 35, 30, 25, 20, 15 };
        levelIds = new int[] { 6, 7, 8, 9, 10, 11, 12 };
        spawnListA = new short[0];
        spawnListB = new short[0];
        spawnListC = new short[0];
        spawnListD = new short[0];
        spawnListE = new short[0];
        levelCaps = new short[] { 25, 110, 120 };
        // Reads levelCaps, so it must stay after the array is assigned; swapping the two would
        // throw a NullPointerException during class initialization.
        GameState.levelCap = GameState.levelCaps[0];
        tipTexts = new String[] { "内功心法增加属性", "特级药品不耗出手", "光溜溜从战斗逃脱", "左键菜单即时存档", "招魂七杀瞬间杀敌", "战斗中可购买药品", "关闭音乐提高效率", "飞行不会遇敌" };
        mapCells = new short[][][] {{new short[0], new short[0]},
            {{1, 85, 0, -1}, {0, 1, 2, 3, 4, 5, 6, 14, 15, 16}}, {{0, 84, 0, -1}, {36, 37, 44, 45, 52, 58}},
            {{0, 86, 0, -1}, {13, 14, 23}}, {{0, 87, 0, -1}, {38, 39, 46, 47, 53, 54, 59, 60}},
            {{0, 88, 0, -1}, {14, 15, 16, 17, 24, 25, 26}}, {{0, 89, 0, -1}, {40, 48, 55, 61}},
            {{0, 84, 0, -1}, {18, 19, 27, 28}}, {{0, 85, 0, 1}, {41, 49, 56, 62}}, {{0, 86, 0, -1}, {19, 28, 33}},
            {{0, 87, 0, -1}, {41, 42, 49, 50, 56, 62}}, {{0, 88, 0, -1}, {20, 29, 34}},
            {{0, 89, 0, -1}, {42, 43, 50, 51, 56, 57, 62, 63}}, {{0, 84, 0, -1}, {20, 21, 29, 30, 34, 35}},
            {{1, -1, 0, -1}, {17, 18, 19}}, {{1, -1, 0, -1}, {20, 21, 22}}, {{1, -1, 0, -1}, {23, 24, 25}}};
        extraIds = new short[] { 7, 8, 9, 10, 11, 12, 13 };
        layerData = new short[][][] { new short[0][], new short[0][], new short[0][], new short[0][] };
        pieceTypes = new byte[] {0, 2, 2, 2, 2, 1, 1, 1, 2, 1, 1, 2, 1, 2, 2, 1, 2, 0, 2, 0, 1, 0, 2, 2, 0, 2, 1,
            2, 2, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 2, 1, 1, 2, 2, 1, 2, 2, 2, 2, 2, 2};
        batImagePaths = new String[] { "/b_bat1.png", "/b_bat2.png", "/b_bat3.png" };
        encounterTable = new int[][] { { 2, 20, 21 }, { 1, 30, 13 }, { 0, 30, 17 }, { 4, 30, 16 }, { 0, 30, 0 }, { 1, 30, 3 } };
        dreamTitles = new String[] { "第一梦：迷", "第二梦：惑", "第三梦：欲", "第四梦：悔", "第五梦：情", "第六梦：醒" };
        dreamDots = new String[] { "……", "……", "……", "……", "……", "……" };
        dreamTexts = new String[] {"\u201c\u8fd9\u662f\u9001\u4f60\u7684\u5154\u5b50\u201d|\u201c\u8c22\u8c22\uff0c\u7267\u5927\u54e5\u201d|\u90a3\u5e74\u5c0f\u5029\u5341\u5c81|\u963f\u7267\u5341\u56db|\u4e00\u53ea\u5154\u5b50\u4e00\u4e2a\u5f00\u59cb|\u4e00\u6bb5\u751f\u751f\u4e16\u4e16\u4e0d\u89e3\u7684\u60c5",
            "\u201c\u7267\u5927\u54e5\u4f60\u8981\u53bb\u6253\u4ed7\u201d|\u201c\u6069\uff0c\u7537\u513f\u5fd7\u5728\u56db\u65b9\u201d|\u201c\u5982\u679c\u6709\u6765\u4e16|\u53ef\u4ee5\u518d\u9001\u6211\u4e00\u53ea\u5154\u5b50\u5417\u201d|\u5c0f\u5029\u542b\u6cea\u544a\u522b|\u4e5f\u8bb8\u662f\u6c38\u522b|\u201c\u53ef\u4ee5\u201d",
            "\u5c0f\u5029\u5df2\u5e74\u82b3\u4e8c\u516b|\u7f8e\u4e3d\u4f73\u513f|\u5e38\u4f9d\u5728\u69d0\u6811\u4e0b\u7b49|\u9752\u6885\u5df2\u8bba\u716e\u9152\u53bb|\u7af9\u9a6c\u4f9d\u65e7\u76fc\u6625\u98ce|\u4e24\u5c0f\u82e5\u662f\u4e45\u957f\u65f6|\u65e0\u731c\u601d\u5b88\u671d\u4e0e\u66ae",
            "\u7267\u5c06\u519b\u51ef\u65cb\u800c\u5f52|\u5df2\u4e0d\u518d\u662f\u83bd\u649e\u5c11\u5e74|\u540e\u9762\u6709\u4e00\u9f0e\u82b1\u8f7f|\u5750\u7740\u516c\u4e3b\u6d1b\u9633|\u7687\u5e1d\u6307\u5a5a|\u51b0\u51b7\u7684\u6cea\u6389\u843d\u4e86|\u6cea\u672c\u5e94\u662f\u70ed\u7684|\u5374\u65e9\u88ab\u51e0\u5e74\u7684\u82e6\u82e6\u7b49\u5f85\u71ac\u51c9|\u4ed6\uff0c\u7ec8\u7a76\u4e0d\u4f1a\u56de\u6765\u4e86",
            "\u7687\u57ce\u6ca6\u9677\u5c06\u519b\u7a81\u56f4|\u8fd9\u65f6\u4e00\u5251\u523a\u6765|\u4e00\u4e2a\u8eab\u5f71\u6321\u5728\u524d\u9762|\u201c\u5982\u679c\u6709\u6765\u4e16\u201d|\u201c\u53ef\u4ee5\u7231\u6211\u5417\u201d|\u65ad\u65ad\u7eed\u7eed|\u82e5\u6709\u4f3c\u65e0\u7684\u547b\u541f|\u201c\u53ef\u4ee5\u201d\u5c06\u519b\u843d\u4e0b\u4e86\u6cea",
            "\u5c06\u519b\u628a\u5979\u57cb\u846c\u4e86|\u90a3\u591c\uff0c\u98ce\u96ea\u5f88\u5927|\u6708\u4eae\u5374\u51fa\u5947\u7684\u768e\u6d01|\u98ce\uff0c\u82b1\uff0c\u96ea\uff0c\u6708\uff0c\u6cea\uff0c\u8840|\u516d\u8272\u7684\u5bbf\u547d|\u662f\u7ed3\u675f\u4ea6\u662f\u5f00\u59cb",
            "\u5929\u7136\u8299\u84c9\u53bb\u96d5\u9970|\u767d\u8863\u4f3c\u96ea\u60dc\u82cd\u751f|\u6b64\u666f\u53ea\u5e94\u5929\u4e0a\u6709|\u5730\u4e0a\u80fd\u6709\u51e0\u591a\u56de",
            "\u5f53\u6218\u573a\u4e0a\u8fce\u98ce|\u98d8\u8d77\u201c\u695a\u201d\u5b57\u65d7\u7684\u65f6\u5019|\u6211\u53ea\u662f\u9eef\u7136\u7684\u8f6c\u8fc7\u8eab|\u6c89\u6d78\u5728\u65e0\u9650\u7684\u5b64\u72ec\u4e2d|\u66fe\u542c\u53d4\u7236\u8bf4\u8fc7|\u5b64\u4e3a\u738b\u8005|\u72ec\u4e3a\u72ec\u4e00\u65e0\u4e8c|\u800c\u5b64\u72ec|\u5219\u662f\u72ec\u4e00\u65e0\u4e8c\u7684\u738b\u8005|\u6211\u4e0d\u77e5\u9053|\u6211\u79bb\u738b\u8005\u8fd8\u6709\u51e0\u6b65|\u6211\u53ea\u77e5\u9053|\u6211\u60f3\u8981\u7684\u4e0d\u662f\u8fd9\u4e9b|\u5b83\u662f\u4ec0\u4e48\u5462\uff1f"};
        unlockFlags = new boolean[] { true, true, true, true, true, true, true, true };
        skillTable = new int[][][] { { { 24, 25, 26 }, { 30 } }, { { 24, 25 }, { 27 } }, { { 24, 26 }, { 28 } }, { { 25, 26 }, { 29 } } };
    }
	
	/**
	 * Creates the single instance on the first call and returns the same object afterwards.
	 */
	public static GameState getInstance()
	{
		if (GameState.instance == null)
		{
			GameState.instance = new GameState();
		}
		return GameState.instance;
	}
	
	public static boolean hasInstance()
	{
		if (GameState.instance == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Drops the reference so the next getInstance makes a new object; the static game state is not
	 * reset.
	 */
	public static void releaseInstance()
	{
		GameState.instance = null;
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private GameState()
	{
	}
	
	/**
	 * Reads a short count from "/e" and then that many shorts into the start of flagBits, each
	 * widened to int; entries past count keep their current values, and count must not exceed 120.
	 * An IOException is printed, and the stream is closed in the finally block either way.
	 */
	private static void loadFlagBits()
	{
		final DataInputStream dis = ResourceLoader.openStream("/e");
		try
		{
			final short count = dis.readShort();
			for (int i = 0; i < count; ++i)
			{
				GameState.flagBits[i] = dis.readShort();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Resets frameTick along with storing the stage, so frame counts start from zero for the
	 * queued load.
	 */
	public static void setPendingStage(final int stageId)
	{
		GameState.frameTick = 0;
		GameState.nextStage = stageId;
	}
	
	/**
	 * The record store is set up first, so a fresh store gets a default settings record 2 and an
	 * existing one has its settings applied before data and resources load; monsterIndex is filled
	 * here, before any loadEnemies call.
	 */
	public static void initGame()
	{
		initRecordStore();
		loadFlagBits();
		loadGameData();
		ResourceLoader.init();
		initMenuItems();
	}
	
	/**
	 * Runs on the game thread: each runStage returns when its scene stops, and the loop ends only
	 * after stopGame has cleared running, when the MIDlet is asked to quit.
	 */
	@Override
	public void run()
	{
		new StartScreen().show();
		initGame();
		while (GameState.running)
        {
            runStage();
        }

        GameMIDlet.quit();
	}

	/**
	 * Stops the current scene's play and the main loop together; scene must be non-null.
	 */
	public static void stopGame()
	{
		GameState.scene.interactionEnabled = true;
		GameState.scene.running = false;
		GameState.running = false;
	}

	/**
	 * Busy-waits, yielding the thread, until an absolute deadline; for example ms 30 requested at
	 * time T loops until the clock passes T+30.
	 */
	public static void waitMillis(long ms)
    {
        ms += System.currentTimeMillis();
        while(ms > System.currentTimeMillis()) Thread.yield();
    }

	public static void markFrameStart()
	{
		GameState.lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * Pads the frame to 80 ms since markFrameStart: a frame that took 50 ms waits 30 more, and one
	 * that took 80 ms or longer does not wait.
	 */
	public static void limitFrameRate()
	{
		final long elapsed = System.currentTimeMillis() - GameState.lastFrameTime;
		if (elapsed < 80L)
		{
			waitMillis(80L - elapsed);
		}
	}
	
	/**
	 * Each loop iteration that draws should call this first and endFrame or endFrameQuick last, so
	 * the pacing measures the whole frame.
	 */
	public static void startFrame()
	{
		markFrameStart();
		refreshScreen();
	}

    /**
     * The full variant also checks the hot key before presenting.
     */
    public static void endFrame()
	{
		presentFrame(false);
		limitFrameRate();
	}
	
	/**
	 * Same as endFrame but skips the hot-key check.
	 */
	public static void endFrameQuick()
	{
		presentFrame(true);
		limitFrameRate();
	}
	
	public static void refreshScreen()
	{
		DrawUtil.beginFrame();
	}
	
	/**
	 * After the repaint the key state is cleared and frameTick advances, so key checks made
	 * between startFrame and this call cover one frame only.
	 */
	public static void presentFrame(final boolean quick)
	{
		if (!quick)
		{
			autoSaveIfEnabled();
		}
		DrawUtil.repaint();
		DrawUtil.clearKeys();
		++GameState.frameTick;
	}
	
	/**
	 * Calls ResourceLoader.handleHotKey only when autoSave is set and the hot key is pressed in
	 * this frame.
	 */
	private static void autoSaveIfEnabled()
	{
		if (GameState.autoSave && DrawUtil.isKeyPressed(DrawUtil.KEY_HOT))
		{
			ResourceLoader.handleHotKey();
		}
	}
	
	public static int getFrameCount()
	{
		return GameState.frameTick;
	}
	
	/**
	 * Redraws the question each frame until confirm sets musicOn true or back sets it false; there
	 * is no other exit.
	 */
	public static void askMusicToggle()
	{
		boolean asking = true;
		while (asking)
		{
			startFrame();
			DrawUtil.clearScreen(0);
			DrawUtil.drawMessage("是否开启音乐？", 16777215);
			DrawUtil.drawSoftKeys("确定", "取消");
			if (DrawUtil.isConfirmPressed())
			{
				GameState.musicOn = true;
				asking = false;
			}
			else
			{
				if (DrawUtil.isBackPressed())
				{
					GameState.musicOn = false;
					asking = false;
				}
			}
			endFrame();
		}
	}
	
	/**
	 * Builds the row list through a Vector and copies it into an int array; the result is {0, 1},
	 * so the settings menu shows the music and effects rows.
	 */
	public static void initMenuItems()
	{
		final Vector<Integer> options = new Vector<Integer>();
		options.addElement(new Integer(0));
		options.addElement(new Integer(1));
		GameState.menuItems = new int[options.size()];
		for (int i = 0; i < GameState.menuItems.length; ++i)
		{
			GameState.menuItems[i] = options.elementAt(i);
		}
	}

	/**
	 * Reads the current values and the wrapped hint lines, then loops one frame at a time until
	 * back is pressed, and saves the settings record 2 on exit. Each left or right press is
	 * applied at once through applySettingItem. The hint colour fades up through fadeColors; a row
	 * change first fades it back down, and only when fade drops below zero does the new row's hint
	 * replace the old one, with the scroll restarted. Once fade reaches the top, the hint scrolls
	 * one pixel per frame.
	 */
	public static void runSettingsMenu()
	{
		int row = 0;
		int[] values = readSettingValues();
		String[][] hints = buildMenuHints();
		String[] hintLines = hints[row];
		GameState.descriptionOffset = GameState.startButtons;
		int[] fadeColors = ResourceLoader.makeGradient(10, 4295298, 16777215);
		int fade = 0;
		boolean swapping = false;
		while (true)
		{
			startFrame();
			drawSettingsMenu(row, values, hintLines, fadeColors[fade]);
			if (DrawUtil.isBackPressed())
            {
                break;
            }
            // Up or down moves the selection, up picking the previous row. Left or right changes
            // the value, left lowering it.
            if (DrawUtil.isKeyPressed(DrawUtil.KEY_UP | DrawUtil.KEY_DOWN))
			{
				if (DrawUtil.isKeyPressed(DrawUtil.KEY_UP))
				{
					--row;
				}
				else
				{
					++row;
				}
				// Keeps the selection inside the rows, so up on the first row stays on it.
				row = ResourceLoader.clamp(row, 0, GameState.menuItems.length - 1);
				swapping = true;
			}
			else
			{
				if (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT | DrawUtil.KEY_RIGHT))
				{
					if (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT))
					{
						--values[row];
					}
					else
					{
						++values[row];
					}
					// Clamps to the valid value indices of this setting, for example 0 to 3 for
					// music with its four texts, then applies the value immediately rather than on
					// exit.
					values[row] = ResourceLoader.clamp(values[row], 0, GameState.menuSettings[GameState.menuItems[row]].length - 1);
					applySettingItem(values[row], GameState.menuItems[row]);
				}
			}
			// Fade example with 10 colours: after a row change at fade 9 the count goes 8, 7, ...,
			// 0, -1, then swapping ends, the hint text changes and the limit returns fade to 0; it
			// climbs back to 9, and any frame that pushes it to 10 lowers descriptionOffset before
			// the limit.
			if (!swapping)
			{
				++fade;
			}
			else
			{
				--fade;
				if (fade < 0)
				{
					swapping = false;
					hintLines = hints[row];
					GameState.descriptionOffset = GameState.startButtons;
				}
			}
			if (fade >= fadeColors.length)
			{
				--GameState.descriptionOffset;
			}
			fade = ResourceLoader.limit(fade, 0, fadeColors.length - 1);
			endFrame();
		}
		// Writes the settings record so the changed values persist.
		saveRecord(2);
	}
	
	/**
	 * Draws the title, one row per menu item with the selected row highlighted and prefixed "> ",
	 * and the hint box in the lower half with its scrolling text in hintColor.
	 */
	private static void drawSettingsMenu(final int selected, final int[] values, final String[] hintLines, final int hintColor)
	{
		DrawUtil.drawPanel(0, 0, DrawUtil.getWidth(), DrawUtil.getHeight(), true, false);
		final int titleH = 20;
		final int centerX = DrawUtil.getWidth() >> 1;
		final int centerY = DrawUtil.getHeight() >> 1;
		// rowH works out to 21 px; with two rows and a screen height of 320, centerY is 160 and
		// rowsY is 160 - 80 - 1 * 21 = 59.
		final int rowH = titleH - 4 + 5;
		final int rowsY = centerY - (centerY >> 1) - (GameState.menuItems.length >> 1) * rowH;
		DrawUtil.drawTextInBox("游戏设置", 0, 4, DrawUtil.getWidth(), titleH, DrawUtil.textColor);
		for (int i = 0; i < GameState.menuItems.length; ++i)
		{
			final int item = GameState.menuItems[i];
			final int value = values[i];
			final String label = GameState.menuLabels[item];
			final String valueText = GameState.menuSettings[item][value];
			if (selected == i)
			{
				DrawUtil.drawString("> " + label, centerX, rowsY + i * rowH, 24, DrawUtil.highlightColor);
				DrawUtil.drawString(valueText, centerX, rowsY + i * rowH, 20, DrawUtil.highlightColor);
			}
			else
			{
				DrawUtil.drawString(label, centerX, rowsY + i * rowH, 24, 16777215);
				DrawUtil.drawString(valueText, centerX, rowsY + i * rowH, 20, 16777215);
			}
		}
		// The hint box spans from the vertical centre to 15 px above the bottom, with a 10 px
		// margin on each side.
		final int hintH = DrawUtil.getHeight() - centerY - 15;
		final int hintY = centerY;
		final int hintW = DrawUtil.getWidth() - 20;
		// restart the scrolling hint once it has moved completely out of view
		if (GameState.descriptionOffset + hintLines.length * (DrawUtil.getFontHeight() + 3) < 0)
		{
			// Restarting at the box height makes the lines come in again from the bottom of the
			// box.
			GameState.descriptionOffset = hintH;
		}
		DrawUtil.drawSelectedPanel(10, hintY, hintW, hintH, false, false);
		DrawUtil.drawScrollingText(hintLines, 10, hintY, hintW, hintH, GameState.descriptionOffset, 7, 5, hintColor);
	}
	
	/**
	 * Item 0 is music, where value 0 stops playback and values 1 to 3 are passed to playMusic;
	 * item 1 maps the value to the effects flag; item 2 toggles the backlight. Any other item
	 * throws IllegalStateException.
	 */
	private static void applySettingItem(final int value, final int item)
	{
		switch (item)
		{
			case 0:
			{
				if (value <= 0)
				{
					ResourceLoader.stopMusic();
					GameState.musicOn = false;
					break;
				}
				ResourceLoader.playMusic(value);
				GameState.musicOn = true;
				break;
			}
			case 1:
			{
				GameState.effectsOn = ResourceLoader.toFlag(value);
				break;
			}
			case 2:
			{
				// The backlight toggles whatever the value is.
				DrawUtil.toggleBacklight();
				break;
			}
			default:
			{
				throw new IllegalStateException("World.setGameConfig() error. type = " + item);
			}
		}
	}
	
	/**
	 * Inverse of applySettingItem: turns the live state into value indices, which drawSettingsMenu
	 * uses to index menuSettings, so each must lie inside its row.
	 */
	private static int[] readSettingValues()
	{
		final int[] values = new int[GameState.menuItems.length];
		for (int i = 0; i < values.length; ++i)
		{
			switch (GameState.menuItems[i])
			{
				case 0:
				{
					values[i] = ResourceLoader.getMusicVolume();
					break;
				}
				case 1:
				{
					values[i] = ResourceLoader.toIndex(GameState.effectsOn);
					break;
				}
				case 2:
				{
					values[i] = ResourceLoader.toIndex(DrawUtil.isBacklightOn());
					break;
				}
				default:
				{
					throw new IllegalStateException("World.getGameConfig() error. GAME_CONFIG_MENU_LIST[index] = " + GameState.menuItems[i] + ". index = " + i);
				}
			}
		}
		return values;
	}

	/**
	 * Splits each row's description at '|' and to fit the screen width minus 35 px, giving the
	 * line array the hint panel scrolls.
	 */
	private static String[][] buildMenuHints()
	{
		final String[][] hints = new String[GameState.menuItems.length][];
		for (int i = 0; i < hints.length; ++i)
		{
			hints[i] = ResourceLoader.splitText(GameState.menuItemDescriptions[GameState.menuItems[i]], '|', DrawUtil.getWidth() - 35);
		}
		return hints;
	}

	/**
	 * Draws a single tip frame without markFrameStart or limitFrameRate, so a caller can call it
	 * repeatedly as progress changes; after stopGame it draws nothing.
	 */
	public static void showTip(final int progress)
	{
		if (!GameState.running)
		{
			return;
		}
		// Only progress == 0 picks a new random tip; other values show the last one again.
		if (progress == 0)
		{
			GameState.selectedIndex = ResourceLoader.randomInt(0, GameState.tipTexts.length - 1);
		}
		refreshScreen();
		DrawUtil.drawTip(progress, GameState.tipTexts[GameState.selectedIndex]);
		presentFrame(true);
	}
	
	/**
	 * Stops the current scene so its play returns; the main loop's next runStage then loads stage
	 * with the given position, where -1 keeps the scene's own value. scene must be non-null.
	 */
	public static void queueLoad(final int stage, final int x, final int y, final int direction)
	{
		GameState.scene.interactionEnabled = true;
		GameState.scene.running = false;
		GameState.stageId = stage;
		GameState.nextPlayerX = x;
		GameState.nextPlayerY = y;
		GameState.nextPlayerDirection = direction;
		setPendingStage(0);
	}
	
	/**
	 * Queues the pending stage and position again, for example the ones readProgress just loaded
	 * from a slot.
	 */
	public static void enterQueuedStage()
	{
		queueLoad(GameState.stageId, GameState.nextPlayerX, GameState.nextPlayerY, GameState.nextPlayerDirection);
	}
	
	/**
	 * Loads the scene for stageId at the screen size and applies each pending position field that
	 * is not -1, resetting it so it is used only once. With moveMode 2 the player starts in action
	 * 8 at frame 2; otherwise its action is reset. play blocks until the scene stops, and scene is
	 * cleared afterwards.
	 */
	public static void runStage()
	{
		GameState.scene = Scene.loadScene(GameState.stageId, DrawUtil.getWidth(), DrawUtil.getHeight());
		if (GameState.scene.player != null)
		{
			if (GameState.nextPlayerX != -1)
			{
				GameState.scene.player.x = GameState.nextPlayerX;
				GameState.nextPlayerX = -1;
			}
			if (GameState.nextPlayerY != -1)
			{
				GameState.scene.player.y = GameState.nextPlayerY;
				GameState.nextPlayerY = -1;
			}
			if (GameState.nextPlayerDirection != -1)
			{
				GameState.scene.player.setDirection(GameState.nextPlayerDirection, true);
				GameState.nextPlayerDirection = -1;
			}
			if (RoleSprite.moveMode == 2)
			{
				GameState.scene.player.action = 8;
				GameState.scene.player.actionFrame = 2;
			}
			else
			{
				GameState.scene.player.resetAction();
			}
		}
		GameState.scene.play();
		GameState.scene = null;
	}

	/**
	 * Loads an image once per path and then serves it from the cache; evictCachedImage with the
	 * same path drops it.
	 */
	public static Image loadCachedImage(final String key)
	{
		if (GameState.imageCache.containsKey(key))
		{
			return (Image)GameState.imageCache.get(key);
		}
		final Image image = ResourceLoader.loadImage(key);
		GameState.imageCache.put(key, image);
		return image;
	}

	public static Image loadCachedImageIndexed(final String path, final int index)
	{
		// The key is path followed by index, for example "/b_bat" + 1 gives "/b_bat1".
		// evictCachedImageIndexed builds the same string.
		final String key = path + index;
		if (GameState.imageCache.containsKey(key))
		{
			return (Image)GameState.imageCache.get(key);
		}
		final Image image = ResourceLoader.loadIndexedImage(path, index);
		GameState.imageCache.put(key, image);
		return image;
	}

	/**
	 * With palette 0 or above the image comes from loadPalettedImage with palette, level, 10 and
	 * level; with a negative palette, loadRecoloredImage maps from to to.
	 */
	public static Image loadCachedPalettedImage(final String path, final int palette, final int level, final int[] from, final int[] to)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append(palette);
		sb.append(level);
		// The key is built from palette, level and the identity hashCode of both arrays; the path is
		// not part of it. The eviction method must get the very same array objects. Both arrays
		// must be non-null even when palette >= 0.
		sb.append(from.hashCode());
		sb.append(to.hashCode());
		final String key = sb.toString();
		if (GameState.imageCache.containsKey(key))
		{
			return (Image)GameState.imageCache.get(key);
		}
		Image image;
		if (palette >= 0)
		{
			image = ResourceLoader.loadPalettedImage(path, palette, level, 10, level);
		}
		else
		{
			image = ResourceLoader.loadRecoloredImage(path, from, to);
		}
		GameState.imageCache.put(key, image);
		return image;
	}

	/**
	 * A null key is ignored; otherwise the entry is removed and a garbage collection is requested,
	 * so the image memory is reclaimed only once nothing else still refers to it.
	 */
	public static void evictCachedImage(final String key)
	{
		if (key == null)
		{
			return;
		}
		GameState.imageCache.remove(key);
		System.gc();
	}
	
	public static void evictCachedImageIndexed(final String path, final int index)
	{
		evictCachedImage(path + index);
	}
	
	/**
	 * Must receive the same from and to array objects that were passed to loadCachedPalettedImage,
	 * since their identity hash codes are part of the key.
	 */
	public static void evictCachedPalettedImage(final String path, final int palette, final int level, final int[] from, final int[] to)
	{
		final StringBuffer sb = new StringBuffer();
		sb.append(palette);
		sb.append(level);
		sb.append(from.hashCode());
		sb.append(to.hashCode());
		evictCachedImage(sb.toString());
	}
	
	public static void clearImageCache()
	{
		GameState.imageCache.clear();
		System.gc();
	}
	
	/**
	 * Loads the arm, item and skill data with type codes 0 to 2, then the monster offsets, mates
	 * and team. Any Throwable is logged, and the steps after the failing one are skipped, so later
	 * fields can stay null.
	 */
	private static void loadGameData()
	{
		try
		{
			DataLoader.load("/ArmData.dat", 0);
			DataLoader.load("/ItemData.dat", 1);
			DataLoader.load("/SkillData.dat", 2);
			GameState.monsterIndex = readIndexFile("/MonsterIndex.dat");
			GameState.mates = loadMates();
			GameState.ownTeam = loadOwnTeam();
		}
		catch (Throwable t)
		{
			ResourceLoader.logError("Data.loadData() error!", t);
		}
	}

	/**
	 * Reads a short count and then one Role record after another; roles with id below 100 are
	 * marked available. On an IOException the error is logged, and the result is null if the
	 * stream failed before the array existed, or else partly filled.
	 */
	private static Role[] loadMates()
	{
		Role[] mates = null;
		try
		{
			final DataInputStream dis = ResourceLoader.openStream("/MateData.dat");
			mates = new Role[dis.readShort()];
			for (int i = 0; i < mates.length; ++i)
			{
				mates[i] = new Role();
				mates[i].load(dis);
				if (mates[i].id < 100)
				{
					mates[i].available = true;
				}
			}
			dis.close();
		}
		catch (IOException e)
		{
			ResourceLoader.logError("World.loadMates() error.", e);
		}
		return mates;
	}

	/**
	 * Loads the starting team from "/OwnTeam.dat"; after an IOException the team may be returned
	 * partly loaded, or null if it was never created.
	 */
	private static Team loadOwnTeam()
	{
		Team team = null;
		try
		{
			final DataInputStream dis = ResourceLoader.openStream("/OwnTeam.dat");
			team = new Team();
			team.load(dis);
			dis.close();
		}
		catch (IOException e)
		{
			ResourceLoader.logError("World.loadMyTeam() error.", e);
		}
		return team;
	}
	
	/**
	 * Reads an int count and then that many unsigned shorts, so each offset is 0 to 65535; returns
	 * null when reading fails before the array is created.
	 */
	public static int[] readIndexFile(final String path)
	{
		int[] offsets = null;
		try
		{
			final DataInputStream dis = ResourceLoader.openStream(path);
			offsets = new int[dis.readInt()];
			for (int i = 0; i < offsets.length; ++i)
			{
				offsets[i] = dis.readUnsignedShort();
			}
			dis.close();
		}
		catch (IOException e)
		{
			ResourceLoader.logError("World.readFileIndex() error. file = " + path, e);
		}
		return offsets;
	}
	
	/**
	 * Returns an array indexed by monster number in which only the numbers in ids hold a loaded
	 * Enemy and all others are null. The file is read front to back, so each unwanted record is
	 * skipped by its length, and the skip only lands on the next record if Enemy.load consumes
	 * exactly the bytes between two offsets. Example with ids {2}: records 0 and 1 are skipped,
	 * record 2 is loaded, and the rest are skipped.
	 */
	public static Enemy[] loadEnemies(final short[] ids)
	{
		Enemy[] enemies = null;
		try
		{
			final DataInputStream dis = ResourceLoader.openStream("/MonsterData.dat");
			final short count = dis.readShort();
			enemies = new Enemy[count];
			for (int i = 0; i < count; ++i)
			{
				if (ResourceLoader.contains((short)i, ids))
				{
					if (enemies[i] == null)
					{
						enemies[i] = new Enemy();
						enemies[i].load(dis);
					}
				}
				else
				{
					enemies[i] = null;
					// skip the record of an enemy that is not needed
					if (i < GameState.monsterIndex.length - 1)
					{
						dis.skip(GameState.monsterIndex[i + 1] - GameState.monsterIndex[i]);
					}
				}
			}
			dis.close();
		}
		catch (IOException e)
		{
			ResourceLoader.logError("World.readEnemyFromFile() error.", e);
		}
		return enemies;
	}
	
	/**
	 * Puts the game back to its starting values: flagBits from "/e", zeroed flags, stage 1, mates
	 * and team reloaded from their data files, and the story flags and scores cleared.
	 */
	private static void resetGame()
	{
		loadFlagBits();
		RoleSprite.moveMode = 0;
		GameState.stageId = 1;
		for (int i = 0; i < GameState.flags.length; ++i)
		{
			GameState.flags[i] = 0;
		}
		GameState.mates = null;
		GameState.mates = loadMates();
		for (int j = 0; j < GameState.mates.length; ++j)
		{
			final Role role = GameState.mates[j];
			// Brings each mate to its starting level by the difference; for example level 1 with
			// startLevel 5 calls levelUp(4).
			role.levelUp(role.startLevel - role.level);
			role.restore();
			role.active = true;
		}
		GameState.ownTeam = null;
		GameState.ownTeam = loadOwnTeam();
		GameState.ownTeam.reset();
		GameState.hasSeenIntro = false;
		GameState.hasMetLeader = false;
		GameState.hasSeenEnding = false;
		GameState.hasSeenSecret = false;
		GameState.progressScore = 0;
		GameState.reputation = 0;
	}
	
	/**
	 * Resets the game, reapplies the saved settings from record 2, and queues stage 17 with the
	 * player at (0, 0) facing 0; queueLoad dereferences scene, so a scene must be active.
	 */
	public static void newGame()
	{
		resetGame();
		loadRecord(2);
		RoleSprite.moveMode = 0;
		queueLoad(17, 0, 0, 0);
	}
	
	/**
	 * Returns true and queues the loaded stage only when chooseSaveSlot loaded a slot.
	 */
	public static boolean loadSlotAndStart()
	{
		if (chooseSaveSlot(false))
		{
			enterQueuedStage();
			return true;
		}
		return false;
	}
	
	/**
	 * Opens the existing store without creating it, since initRecordStore does that, and
	 * overwrites record recordId. Id 1 takes progress and team, id 2 the settings; id 3 makes
	 * getByteFromGame throw an IllegalArgumentException, which these handlers do not catch.
	 */
	public static void saveRecord(int recordId) {
		try {
			final RecordStore open = RecordStore.openRecordStore("p48_record", false);
			try {
				final byte[] byteFromGame = getByteFromGame(recordId);
				open.setRecord(recordId, byteFromGame, 0, byteFromGame.length);
			}
			finally {
				// A failed write still closes the store.
				open.closeRecordStore();
			}
		}
		catch (RecordStoreFullException ex) {
			ResourceLoader.logError("World.saveRecord() error. recordId = " + recordId + "存档已满!", ex);
		}
		catch (RecordStoreNotFoundException ex2) {
			ResourceLoader.logError("World.saveRecord() error. recordId = " + recordId + "存档未找到!", ex2);
		}
		catch (RecordStoreException ex3) {
			ResourceLoader.logError("World.saveRecord() error. recordId = " + recordId, ex3);
		}
	}
	
	/**
	 * Ids outside 1 to 3 throw IllegalArgumentException; id 3 passes this check but makes
	 * setGameFromBytes throw. An empty slot is turned into a RecordStoreException, so it is only
	 * logged and the game state stays as it was.
	 */
	public static void loadRecord(int recordId) {
		try {
			final RecordStore open = RecordStore.openRecordStore("p48_record", false);
			if (recordId < 1 || recordId > 3) {
				throw new IllegalArgumentException("World.loadRecord() error. recordId error. recordId = " + recordId);
			}
			final byte[] record = open.getRecord(recordId);
			// a record of one byte is an empty slot
			if (record == null || record.length == 1) {
				throw new RecordStoreException("Error! Record_" + recordId + " is null!");
			}
			setGameFromBytes(record, recordId);
			open.closeRecordStore();
		}
		catch (RecordStoreException ex) {
			ResourceLoader.logError("World.loadRecord() error. recordId = " + recordId, ex);
		}
	}
	
	/**
	 * Serializes settings for record 2, or progress followed by the team for record 1; record 3
	 * and any other id throw IllegalArgumentException. An IOException is logged and the result is
	 * null.
	 */
	private static byte[] getByteFromGame(final int i) {
		byte[] bytes = null;
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			if (i >= 1 && i <= 3) {
				if (i == 2) {
					writeSettings(dataOutputStream);
				}
				else {
					if (i == 3) {
						throw new IllegalArgumentException("World.getByteFromGame() error. recordId = RECORD_DES");
					}
					writeProgress(dataOutputStream);
					ownTeam.write(dataOutputStream);
				}
				bytes = byteArrayOutputStream.toByteArray();
				dataOutputStream.close();
				byteArrayOutputStream.close();
				return bytes;
			}
			throw new IllegalArgumentException("World.getByteFromGame() error. recordId = " + i);
		}
		catch (IOException ex) {
			ResourceLoader.logError("World.getByteFromGame() error. recordId = " + i + "存档格式错误!", ex);
			return bytes;
		}
	}
	
	/**
	 * Mirror of getByteFromGame; each read method must consume fields in exactly the order its
	 * write method produced them.
	 */
	private static void setGameFromBytes(final byte[] bytes, final int i) {
		try {
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
			final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			if (i == 2) {
				readSettings(dataInputStream);
			}
			else {
				if (i == 3) {
					throw new IllegalArgumentException("World.getByteFromGame() error. recordId = RECORD_DES");
				}
				readProgress(dataInputStream);
				ownTeam.read(dataInputStream);
			}
			dataInputStream.close();
			byteArrayInputStream.close();
        }
		catch(IOException ex) {
			ResourceLoader.logError("World.setGameFromBytes() error. recordId = " + i + "，存档格式错误！", ex);
		}
	}
	
	/**
	 * Layout: 120 ints of flagBits, three shorts for x, y and direction, bytes for moveMode,
	 * stageId and chapter, the task as UTF, 8 unlock booleans, 100 flag bytes, four story
	 * booleans, then progressScore and reputation as ints. Bytes keep only the low 8 bits and are
	 * read back sign-extended, so a stageId of 128 or more would come back negative.
	 */
	private static void writeProgress(final DataOutputStream dataOutputStream) throws IOException {
		for (int i = 0; i < GameState.flagBits.length; ++i) {
			dataOutputStream.writeInt(GameState.flagBits[i]);
		}
		// scene must be non-null here; without a player, -1 is written for all three values, which
		// on loading means the scene keeps its own start position.
		if (GameState.scene.player != null) {
			dataOutputStream.writeShort(GameState.scene.player.x);
			dataOutputStream.writeShort(GameState.scene.player.y);
			dataOutputStream.writeShort(GameState.scene.player.direction);
		}
		else {
			dataOutputStream.writeShort(-1);
			dataOutputStream.writeShort(-1);
			dataOutputStream.writeShort(-1);
		}
        dataOutputStream.writeByte(RoleSprite.moveMode);
        dataOutputStream.writeByte(GameState.stageId);
        dataOutputStream.writeByte(GameState.chapter);
        dataOutputStream.writeUTF(GameState.currentTask);
        for (int j = 0; j < GameState.unlockFlags.length; ++j) {
            dataOutputStream.writeBoolean(GameState.unlockFlags[j]);
        }
        for (int k = 0; k < GameState.flags.length; ++k) {
            dataOutputStream.writeByte(GameState.flags[k]);
        }
        dataOutputStream.writeBoolean(GameState.hasSeenIntro);
        dataOutputStream.writeBoolean(GameState.hasMetLeader);
        dataOutputStream.writeBoolean(GameState.hasSeenEnding);
        dataOutputStream.writeBoolean(GameState.hasSeenSecret);
        dataOutputStream.writeInt(GameState.progressScore);
        dataOutputStream.writeInt(GameState.reputation);
    }
	
	/**
	 * The position goes into the pending fields rather than the scene, and is placed on the player
	 * by the next runStage after enterQueuedStage.
	 */
	private static void readProgress(final DataInputStream dataInputStream) throws IOException {
		for (int i = 0; i < GameState.flagBits.length; ++i) {
			GameState.flagBits[i] = dataInputStream.readInt();
		}
		GameState.nextPlayerX = dataInputStream.readShort();
		GameState.nextPlayerY = dataInputStream.readShort();
		GameState.nextPlayerDirection = dataInputStream.readShort();
        RoleSprite.moveMode = dataInputStream.readByte();
        GameState.stageId = dataInputStream.readByte();
        GameState.chapter = dataInputStream.readByte();
        GameState.currentTask = dataInputStream.readUTF();
        for (int j = 0; j < GameState.unlockFlags.length; ++j) {
            GameState.unlockFlags[j] = dataInputStream.readBoolean();
        }
        for (int k = 0; k < GameState.flags.length; ++k) {
            GameState.flags[k] = dataInputStream.readByte();
        }
        GameState.hasSeenIntro = dataInputStream.readBoolean();
        GameState.hasMetLeader = dataInputStream.readBoolean();
        GameState.hasSeenEnding = dataInputStream.readBoolean();
        GameState.hasSeenSecret = dataInputStream.readBoolean();
        GameState.progressScore = dataInputStream.readInt();
        GameState.reputation = dataInputStream.readInt();
    }
	
	/**
	 * Layout: music, effects and unlocked booleans, two false placeholders, levelCap as short,
	 * defense and attack as bytes, escape, backlight and hint booleans, difficulty byte, money
	 * int, the effectsOn and bossRushed booleans, then fixed placeholders (two falses, three zero
	 * bytes, three zero ints, three "哈" strings) that readSettings reads and discards at the same
	 * positions.
	 */
	private static void writeSettings(final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeBoolean(GameState.musicEnabled);
		dataOutputStream.writeBoolean(GameState.effectsEnabled);
		dataOutputStream.writeBoolean(GameState.fullyUnlocked);
		dataOutputStream.writeBoolean(false);
		dataOutputStream.writeBoolean(false);
		dataOutputStream.writeShort(GameState.levelCap);
		dataOutputStream.writeByte(GameState.defenseLevel);
		dataOutputStream.writeByte(GameState.attackLevel);
		dataOutputStream.writeBoolean(GameState.escapeAllowed);
		dataOutputStream.writeBoolean(GameState.backlightEnabled);
		dataOutputStream.writeBoolean(GameState.hintEnabled);
		dataOutputStream.writeByte(GameState.difficulty);
		dataOutputStream.writeInt(GameState.money);
		dataOutputStream.writeBoolean(GameState.effectsOn);
		dataOutputStream.writeBoolean(GameState.bossRushed);
		dataOutputStream.writeBoolean(false);
		dataOutputStream.writeBoolean(false);
		dataOutputStream.writeByte(0);
		dataOutputStream.writeByte(0);
		dataOutputStream.writeByte(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeInt(0);
		dataOutputStream.writeUTF("哈");
		dataOutputStream.writeUTF("哈");
		dataOutputStream.writeUTF("哈");
	}

    private static void readSettings(final DataInputStream dataInputStream) throws IOException
    {
        GameState.musicEnabled = dataInputStream.readBoolean();
        GameState.effectsEnabled = dataInputStream.readBoolean();
        GameState.fullyUnlocked = dataInputStream.readBoolean();
        dataInputStream.readBoolean();
        dataInputStream.readBoolean();
        GameState.levelCap = dataInputStream.readShort();
        GameState.defenseLevel = dataInputStream.readByte();
        GameState.attackLevel = dataInputStream.readByte();
        GameState.escapeAllowed = dataInputStream.readBoolean();
        GameState.backlightEnabled = dataInputStream.readBoolean();
        GameState.hintEnabled = dataInputStream.readBoolean();
        GameState.difficulty = dataInputStream.readByte();
        GameState.money = dataInputStream.readInt();
        GameState.effectsOn = dataInputStream.readBoolean();
        GameState.bossRushed = dataInputStream.readBoolean();
        dataInputStream.readBoolean();
        dataInputStream.readBoolean();
        dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readUTF();
        dataInputStream.readUTF();
        dataInputStream.readUTF();
    }

    /**
     * Opening with true creates the store if needed. An empty store gets five one-byte records,
     * whose ids start at 1, and the one-byte content marks a slot as empty; the current defaults
     * then replace record 2. An existing store instead has its settings read from record 2.
     */
    private static void initRecordStore()
	{
		try
		{
			final RecordStore open = RecordStore.openRecordStore("p48_record", true);
			if (open.getNumRecords() < 1)
			{
				for (int i = 0; i < 5; ++i)
				{
					open.addRecord(new byte[] { 0 }, 0, 1);
				}
				final byte[] byteFromGame = getByteFromGame(2);
				open.setRecord(2, byteFromGame, 0, byteFromGame.length);
			}
			else
			{
				setGameFromBytes(open.getRecord(2), 2);
			}
			open.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			ResourceLoader.logError("World.initRMS() error.", ex);
		}
	}
	
	/**
	 * Checks one slot only: record 1 with size 1 is reported as empty.
	 */
	private static boolean[] readSlotUsage()
	{
		final boolean[] empty = new boolean[1];
		try
		{
			final RecordStore open = RecordStore.openRecordStore("p48_record", false);
			for (int i = 0; i < 1; ++i)
			{
				if (open.getRecordSize(i + 1) == 1)
				{
					empty[i] = true;
				}
				else
				{
					empty[i] = false;
				}
			}
			open.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			ResourceLoader.logError("World.initRMS() error.", ex);
		}
		return empty;
	}
	
	/**
	 * Reads the width as an int; only a positive width is followed by the height and width *
	 * height pixel ints. A width of zero or less, or any error, leaves no preview.
	 */
	private static void readPreviewImage(final DataInputStream dataInputStream)
	{
		try
		{
			final int width = dataInputStream.readInt();
			if (width > 0)
			{
				final int height = dataInputStream.readInt();
				final int[] pixels = new int[width * height];
				for (int i = 0; i < pixels.length; ++i)
				{
					pixels[i] = dataInputStream.readInt();
				}
				GameState.savePreview = ResourceLoader.createImage(pixels, width, height, false);
			}
			else
			{
				GameState.savePreview = null;
			}
		}
		catch (Throwable t)
		{
			ResourceLoader.logError("getRMSDesEx() image error!", t);
			GameState.savePreview = null;
		}
	}
	
	/**
	 * Renders the scene and copies a 120 by 160 pixel crop near the player from the screen buffer,
	 * keeping it as savePreview and writing 120, 160 and the 19200 pixels, which is 76808 bytes.
	 * Needs scene and its player; any failure is logged and the preview is cleared.
	 */
	private static void writePreviewImage(final DataOutputStream out)
	{
		try
		{
			GameState.scene.render();
			int left = GameState.scene.player.x - GameState.scene.cameraX;
			int top = GameState.scene.player.y - GameState.scene.cameraY;
			// Horizontal trace: with a player at screen x 100 the first test gives left 0; at x
			// 150 on a 240 px screen, 150 + 120 > 240 gives left 120; at x 180 on a 360 px screen,
			// left becomes 120. The vertical case follows the same pattern with 160 and 80.
			if (left - 120 < 0)
			{
				left = 0;
			}
			else
			{
				if (left + 120 > DrawUtil.getWidth())
				{
					left = DrawUtil.getWidth() - 120;
				}
				else
				{
					left -= 60;
				}
			}
			if (top - 160 < 0)
			{
				top = 0;
			}
			else
			{
				if (top + 160 > DrawUtil.getHeight())
				{
					top = DrawUtil.getHeight() - 160;
				}
				else
				{
					top -= 80;
				}
			}
			final Image screen = DrawUtil.getScreenBuffer();
			final int[] pixels = new int[19200];
			screen.getRGB(pixels, 0, 120, left, top, 120, 160);
			GameState.savePreview = ResourceLoader.createImage(pixels, 120, 160, false);
			out.writeInt(120);
			out.writeInt(160);
			for (int i = 0; i < pixels.length; ++i)
			{
				out.writeInt(pixels[i]);
			}
		}
		catch (Throwable t)
		{
			ResourceLoader.logError("setRMSDesEx() image error!", t);
			GameState.savePreview = null;
		}
	}

	/**
	 * Record 3 still one byte gives the default title and "无存档" for each slot; otherwise each
	 * slot's title, description and preview are read in the order writeSlotInfos wrote them. After
	 * an error the entries not yet read stay null.
	 */
	private static String[][] readSlotInfos()
	{
		final String[][] infos = new String[1][2];
		try
		{
			final RecordStore open = RecordStore.openRecordStore("p48_record", false);
			if (open.getRecordSize(3) == 1)
			{
				for (int i = 0; i < infos.length; ++i)
				{
					infos[i][0] = GameState.storageSlotNames[i];
					infos[i][1] = "无存档";
				}
			}
			else
			{
				final byte[] record = open.getRecord(3);
				final ByteArrayInputStream in = new ByteArrayInputStream(record);
				final DataInputStream dataInputStream = new DataInputStream(in);
				for (int j = 0; j < infos.length; ++j)
				{
					infos[j][0] = dataInputStream.readUTF();
					infos[j][1] = dataInputStream.readUTF();
					readPreviewImage(dataInputStream);
				}
				dataInputStream.close();
				in.close();
			}
			open.closeRecordStore();
		}
		catch (IOException ex)
		{
			ResourceLoader.logError("World.getRMSDes() error. 存档格式异常!", ex);
		}
		catch (RecordStoreException ex2)
		{
			ResourceLoader.logError("World.getRMSDes() error.", ex2);
		}
		return infos;
	}

	/**
	 * Writes every slot's title, description and a preview of the current screen into record 3;
	 * each slot gets a fresh capture of the scene, not the preview it had before.
	 */
	private static void writeSlotInfos(final String[][] infos)
	{
		try
		{
			final RecordStore open = RecordStore.openRecordStore("p48_record", false);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			for (int i = 0; i < infos.length; ++i)
			{
				dataOutputStream.writeUTF(infos[i][0]);
				dataOutputStream.writeUTF(infos[i][1]);
				writePreviewImage(dataOutputStream);
			}
			dataOutputStream.flush();
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			try
			{
				open.setRecord(3, byteArray, 0, byteArray.length);
				dataOutputStream.close();
				byteArrayOutputStream.close();
			}
			finally
			{
				// A failed write still closes the store.
				open.closeRecordStore();
			}
		}
		catch (IOException ex)
		{
			ResourceLoader.logError("World.getRMSDes() error. 存档格式异常!", ex);
		}
		catch (RecordStoreException ex2)
		{
			ResourceLoader.logError("World.getRMSDes() error.", ex2);
		}
	}

	/**
	 * Runs its own frame loop over the slots; back ends it. When saving, confirming writes slot
	 * record i+1 and the settings record, then updates the slot's title, description and preview
	 * in record 3, and the loop continues. When loading, only a non-empty slot is accepted:
	 * settings are loaded, then the slot, and the loop ends. Returns true if anything was saved or
	 * loaded.
	 */
	public static boolean chooseSaveSlot(final boolean saving)
	{
		final boolean[] empty = readSlotUsage();
		final String[][] infos = readSlotInfos();
		int i = 0;
		boolean chosen = false;
		boolean choosing = true;
		while (choosing)
		{
			startFrame();
			if (DrawUtil.isConfirmPressed())
			{
				// saved marks a save made by this press; chosen stays true once anything was saved.
				boolean saved = false;
				if (saving)
				{
					// empty is false here, so the slot already holds a save and
					// overwriting it needs confirmation.
					if (!empty[i])
					{
						if (MainGameScreen.confirmDialog("是否覆盖原来存档？"))
						{
							MainGameScreen.showDialog("正在保存..", 3, 10, true, false);
							saveRecord(i + 1);
							saveRecord(2);
							chosen = saved = true;
						}
					}
					else
					{
						MainGameScreen.showDialog("正在保存..", 3, 10, true, false);
						saveRecord(i + 1);
						saveRecord(2);
						chosen = saved = true;
					}
				}
				else
				{
					if (!empty[i])
					{
						loadRecord(2);
						loadRecord(i + 1);
						chosen = true;
						choosing = false;
					}
				}
				if (saved)
				{
					empty[i] = false;
					// The slot title becomes the save time, and the description is the scene text
					// followed by the level of the team member with id 0.
					infos[i][0] = currentTimestamp();
					final StringBuffer sb = new StringBuffer();
					sb.append(GameState.scene.text);
					// Stops at the first member with id 0; if none is in the team, the description
					// is the scene text alone.
					for (int j = 0; j < GameState.ownTeam.memberCount; ++j)
					{
						final Role role = GameState.ownTeam.members[j];
						if (role.id == 0)
						{
							sb.append(" 项羽");
							sb.append(role.level);
							sb.append("级");
							break;
						}
					}
					infos[i][1] = sb.toString();
					writeSlotInfos(infos);
					drawSaveSlots(i, infos);
					MainGameScreen.showDialog("记录保存完成", 3, 30, true, false);
				}
			}
			else
			{
				if (DrawUtil.isBackPressed())
				{
					choosing = false;
				}
				else if (DrawUtil.isKeyPressed(DrawUtil.KEY_UP | DrawUtil.KEY_DOWN))
                {
                    i = MainGameScreen.stepIndexUp(i, 1, true);
                }
            }
			// Redrawn every frame, including after a save has already drawn the updated slots.
			drawSaveSlots(i, infos);
			endFrame();
		}
		// Cleared so the preview of this screen does not appear the next time the slot screen
		// opens.
		GameState.savePreview = null;
		return chosen;
	}
	
	/**
	 * Slots are centred with 15 px on each side, for example a 240 px screen gives slotW 210 at x
	 * 15; slot i sits at y 15 + 45i. With a preview, it is framed at screen centre and the
	 * description goes below it; otherwise the description is centred on the screen.
	 */
	private static void drawSaveSlots(final int selected, final String[][] infos)
	{
		final int slotW = DrawUtil.getWidth() - 30;
		final int slotH = 35;
		final int slotX = DrawUtil.getWidth() - slotW >> 1;
		final int slotY = 15;
		final int slotStep = slotH + 10;
		DrawUtil.clearScreen(0);
		DrawUtil.drawPanel(0, 0, DrawUtil.getWidth(), DrawUtil.getHeight(), true, false);
		for (int i = 0; i < infos.length; ++i)
		{
			if (i != selected)
			{
				DrawUtil.drawPanel(slotX, slotY + slotStep * i, slotW, slotH, false, false);
				DrawUtil.drawTextInBox(infos[i][0], slotX, slotY + slotStep * i, slotW, slotH, DrawUtil.textColor);
			}
			else
			{
				DrawUtil.drawSelectedPanel(slotX, slotY + slotStep * i, slotW, slotH, false, false);
				DrawUtil.drawTextInBox(infos[i][0], slotX, slotY + slotStep * i, slotW, slotH, DrawUtil.textColor);
			}
		}
		if (GameState.savePreview != null)
		{
			final int frameX = DrawUtil.getWidth() - GameState.savePreview.getWidth() >> 1;
			final int frameY = DrawUtil.getHeight() - GameState.savePreview.getHeight() >> 1;
			final int width = GameState.savePreview.getWidth();
			final int height = GameState.savePreview.getHeight();
			DrawUtil.drawBorder(frameX, frameY, width, height, new int[] { 932920, 1729114, 6211515, 1729114 });
			DrawUtil.fillRect(frameX + 1, frameY + 1, width - 2, height - 2, 7902095);
			// The preview goes over the frame's fill, which would otherwise hide it.
			DrawUtil.drawCenteredImage(GameState.savePreview);
			// The description is centred between the preview's bottom edge and the screen bottom;
			// with a 320 px screen and a 160 px preview, frameY is 80, the bottom edge is 240, and
			// the text is at y 280.
			DrawUtil.drawString(infos[selected][1], DrawUtil.getWidth() >> 1, frameY + height + (DrawUtil.getHeight() - (frameY + height) >> 1), 3, DrawUtil.textColor);
		}
		else
		{
			DrawUtil.drawString(infos[selected][1], DrawUtil.getWidth() >> 1, DrawUtil.getHeight() >> 1, 3, DrawUtil.textColor);
		}
		DrawUtil.drawSoftKeys("确定", "返回");
	}
	
	/**
	 * Formats the current time as year/month/day hour:minute, padding each field below 10 with a
	 * zero; Calendar.MONTH counts from 0, so month index 2 is shown as "03".
	 */
	public static String currentTimestamp()
	{
		final StringBuffer sb = new StringBuffer();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		sb.append(calendar.get(Calendar.YEAR));
		sb.append("/");
		if (calendar.get(Calendar.MONTH) + 1 <= 9)
		{
			sb.append("0");
		}
		sb.append(calendar.get(Calendar.MONTH) + 1);
		sb.append("/");
		if (calendar.get(Calendar.DAY_OF_MONTH) <= 9)
		{
			sb.append("0");
		}
		sb.append(calendar.get(Calendar.DAY_OF_MONTH));
		sb.append(" ");
		if (calendar.get(Calendar.HOUR_OF_DAY) <= 9)
		{
			sb.append("0");
		}
		sb.append(calendar.get(Calendar.HOUR_OF_DAY));
		sb.append(":");
		if (calendar.get(Calendar.MINUTE) <= 9)
		{
			sb.append("0");
		}
		sb.append(calendar.get(Calendar.MINUTE));
		return sb.toString();
	}
	
	/**
	 * Applies the reward for the given code and then adds 2000 gold on top, for unknown codes too,
	 * so code 0 gives 8000 in all. The saved settings record holds levelCap, the attack and
	 * defense levels and the enabled flags, but not ownTeam.gold, which is only written by a slot
	 * save.
	 */
	public static void applyReward(final int reward)
	{
		switch (reward)
		{
			case 0: {
				GameState.ownTeam.gold += 6000;
				break;
			}
			case 1: {
				// raise the level cap to the next step
				for (int i = 0; i < GameState.levelCaps.length; ++i) {
					if (GameState.levelCap < GameState.levelCaps[i]) {
						GameState.levelCap = GameState.levelCaps[i];
						break;
					}
				}
				GameState.bossRushed = true;
				// Null entries in mates are skipped; every loaded mate gets 300 as its hp, mp and
				// ap caps.
				for (int j = 0; j < GameState.mates.length; ++j) {
					final Role role = GameState.mates[j];
					if (role != null) {
						role.hpCap = 300;
						role.mpCap = 300;
						role.apCap = 300;
					}
				}
				break;
			}
			case 5: {
				GameState.effectsEnabled = true;
				break;
			}
			case 10: {
				GameState.hintEnabled = true;
				break;
			}
			case 4: {
				GameState.musicEnabled = true;
				break;
			}
			case 9: {
				GameState.backlightEnabled = true;
				break;
			}
			case 2: {
				++GameState.attackLevel;
				// Attack and defense levels rise by one per reward up to 4; for example 4 + 1 is
				// set back to 4.
				if (GameState.attackLevel > 4) {
					GameState.attackLevel = 4;
					break;
				}
				break;
			}
			case 3: {
				++GameState.defenseLevel;
				if (GameState.defenseLevel > 4) {
					GameState.defenseLevel = 4;
					break;
				}
				break;
			}
		}
		GameState.ownTeam.gold += 2000;
		saveRecord(2);
	}
	
	public static void setFlag(final int index)
	{
		// The last six entries of flagBits are the flag slots; with 120 entries that is indices
		// 114 to 119, so index must be 0 to 5. loadFlagBits reads fewer entries than this, so the
		// slots keep their values across resetGame unless the "/e" data reaches them.
		final int first = GameState.flagBits.length - 6;
		GameState.flagBits[first + index] = 1;
	}
	
	/**
	 * Reports the six flag slots, where only a stored value of exactly 1 counts as set.
	 */
	public static boolean[] readFlags()
	{
		final boolean[] set = new boolean[6];
		final int first = GameState.flagBits.length - 6;
		for (int i = 0; i < set.length; ++i)
		{
			if (GameState.flagBits[first + i] == 1)
			{
				set[i] = true;
			}
			else
			{
				set[i] = false;
			}
		}
		return set;
	}
	
	/**
	 * Persists the unlock at once through the settings record, so it holds across sessions.
	 */
	public static void unlockAll()
	{
		GameState.fullyUnlocked = true;
		saveRecord(2);
	}
	
	public static void addProgress(final int index)
	{
		GameState.progressScore += GameState.progressWeights[index];
		// The score 54 is raised to 55 before the clamp to 0..55. For example, 52 plus a weight of
		// 2 gives 54, which becomes 55; 53 plus 3 gives 56, which is clamped to 55. index must be a
		// valid index into progressWeights.
		GameState.progressScore = ((GameState.progressScore == 54) ? 55 : GameState.progressScore);
		GameState.progressScore = ResourceLoader.limit(GameState.progressScore, 0, 55);
	}
	
	/**
	 * Adds one and clamps to 0 to 10, so a reputation of 10 stays 10.
	 */
	public static void incrementReputation()
	{
		++GameState.reputation;
		GameState.reputation = ResourceLoader.limit(GameState.reputation, 0, 10);
	}
	
	/**
	 * These four markers set their story flag only while fullyUnlocked is false; once it is true,
	 * they change nothing.
	 */
	public static void markMetLeader()
	{
		if (!GameState.fullyUnlocked)
		{
			GameState.hasMetLeader = true;
		}
	}
	
	public static void markSeenIntro()
	{
		if (!GameState.fullyUnlocked)
		{
			GameState.hasSeenIntro = true;
		}
	}
	
	public static void markSeenEnding()
	{
		if (!GameState.fullyUnlocked)
		{
			GameState.hasSeenEnding = true;
		}
	}
	
	public static void markSeenSecret()
	{
		if (!GameState.fullyUnlocked)
		{
			GameState.hasSeenSecret = true;
		}
	}
}
