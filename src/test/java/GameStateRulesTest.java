/*
 * Checks GameState's rules directly, with no screen driving them: rewards, the unlock marks, the
 * flag tail of flagBits, progress, reputation, the timestamp, index files and the image cache.
 * setUpGame runs once for the class, bringing up the emulator and then the game's state. Every
 * test reads and writes the same GameState statics, and JUnit's order is not fixed here, so each
 * test first sets the fields it checks. Tests that prove a save took place clear a field, call
 * loadRecord(2) and see the saved value come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GameState rules no screen reaches yet, run on the state initGame sets up. The tests share
 * GameState's statics, so each one first sets the fields it relies on.
 */
public class GameStateRulesTest {

    @BeforeClass
    public static void setUpGame() throws Exception {
        // The emulator comes first so that the record store and Image calls the tests reach have
        // MicroEmulator's device behind them.
        Emulator.setUp();
        GameState.initGame();
    }

    @Test
    public void everyRewardAddsTwoThousandGoldAndItsOwnEffect() {
        // Gold starts at 100 each pass: reward 0 is expected to give 100 + 8000 = 8100 and every
        // other code 100 + 2000 = 2100, including 6 and 99; only reward 1 moves the cap off 25.
        int[] rewards = {0, 1, 2, 3, 4, 5, 6, 9, 10, 99};
        for (int i = 0; i < rewards.length; i++) {
            GameState.ownTeam.gold = 100;
            GameState.levelCap = 25;
            GameState.applyReward(rewards[i]);
            assertEquals("reward " + rewards[i], rewards[i] == 0 ? 8100 : 2100, GameState.ownTeam.gold);
            assertEquals("reward " + rewards[i], rewards[i] == 1 ? 110 : 25, GameState.levelCap);
        }
        // All four switches start off, so each assertTrue shows that its reward alone turned that
        // switch on.
        GameState.musicEnabled = GameState.effectsEnabled = GameState.backlightEnabled = GameState.hintEnabled = false;
        GameState.applyReward(4);
        assertTrue(GameState.musicEnabled);
        GameState.applyReward(5);
        assertTrue(GameState.effectsEnabled);
        GameState.applyReward(9);
        assertTrue(GameState.backlightEnabled);
        GameState.applyReward(10);
        assertTrue(GameState.hintEnabled);
    }

    @Test
    public void rewardOneStepsTheLevelCapAndSetsEveryMatesCaps() {
        GameState.levelCap = 25;
        GameState.bossRushed = false;
        for (int i = 0; i < GameState.mates.length; i++) {
            // Zeroed caps make the 300s below come from reward 1 and not from initGame.
            GameState.mates[i].hpCap = GameState.mates[i].mpCap = GameState.mates[i].apCap = 0;
        }
        // Trace: 25 jumps to 110, then 110 steps to 120, then 120 stays; a cap of 100 also jumps
        // straight to 110.
        GameState.applyReward(1);
        assertEquals(110, GameState.levelCap);
        assertTrue(GameState.bossRushed);
        GameState.applyReward(1);
        assertEquals(120, GameState.levelCap);
        GameState.applyReward(1);
        assertEquals(120, GameState.levelCap);
        GameState.levelCap = 100;
        GameState.applyReward(1);
        assertEquals(110, GameState.levelCap);
        // Guards the cap loop from passing on a party of one.
        assertTrue(GameState.mates.length > 1);
        for (int i = 0; i < GameState.mates.length; i++) {
            Role mate = GameState.mates[i];
            assertEquals("mate " + i, "300 300 300", mate.hpCap + " " + mate.mpCap + " " + mate.apCap);
        }
    }

    @Test
    public void attackAndDefenseRewardsStopAtFour() {
        // Reward 2 takes attack 1 to 2, 3, 4 and then holds at 4 while defense stays 1; reward 3
        // then does the same to defense, with attack left at the 4 the first loop reached.
        GameState.attackLevel = 1;
        GameState.defenseLevel = 1;
        int[] expected = {2, 3, 4, 4, 4};
        for (int i = 0; i < expected.length; i++) {
            GameState.applyReward(2);
            assertEquals(expected[i], GameState.attackLevel);
            assertEquals(1, GameState.defenseLevel);
        }
        for (int i = 0; i < expected.length; i++) {
            GameState.applyReward(3);
            assertEquals(expected[i], GameState.defenseLevel);
            assertEquals(4, GameState.attackLevel);
        }
    }

    @Test
    public void everyRewardSavesTheSettingsRecord() {
        GameState.defenseLevel = 1;
        GameState.applyReward(3);
        // Clearing the field before loadRecord shows that the 2 comes from the record reward 3
        // wrote.
        GameState.defenseLevel = 0;
        GameState.loadRecord(2);
        assertEquals(2, GameState.defenseLevel);
        // An unknown reward changes nothing itself, yet the record it saves holds the fields of
        // that moment.
        GameState.hintEnabled = false;
        GameState.applyReward(99);
        GameState.hintEnabled = true;
        GameState.loadRecord(2);
        assertFalse(GameState.hintEnabled);
    }

    @Test
    public void unlockAllIsSavedAndFreezesTheMarks() {
        GameState.fullyUnlocked = false;
        // With fullyUnlocked false each mark method sets its mark, giving 1111; after unlockAll,
        // saved and reloaded, the same calls leave all four marks at 0.
        assertEquals("1111", marksAfterCallingAll());
        GameState.unlockAll();
        GameState.fullyUnlocked = false;
        GameState.loadRecord(2);
        assertTrue(GameState.fullyUnlocked);
        assertEquals("0000", marksAfterCallingAll());
    }

    /** Clears the four marks, calls the four mark methods and gives the marks as 0/1 digits. */
    private static String marksAfterCallingAll() {
        GameState.hasMetLeader = GameState.hasSeenIntro = GameState.hasSeenEnding = GameState.hasSeenSecret = false;
        GameState.markMetLeader();
        GameState.markSeenIntro();
        GameState.markSeenEnding();
        GameState.markSeenSecret();
        return "" + (GameState.hasMetLeader ? 1 : 0) + (GameState.hasSeenIntro ? 1 : 0) + (GameState.hasSeenEnding ? 1 : 0) + (GameState.hasSeenSecret ? 1 : 0);
    }

    @Test
    public void flagsLiveInTheLastSixEntriesOfFlagBits() {
        int tail = GameState.flagBits.length - 6;
        // Clearing from one entry before the tail lets the test catch a write that lands just
        // below it; setFlag(0) is expected at flagBits[tail] and setFlag(5) at the last entry.
        for (int i = tail - 1; i < GameState.flagBits.length; i++) {
            GameState.flagBits[i] = 0;
        }
        GameState.setFlag(0);
        GameState.setFlag(5);
        assertEquals(1, GameState.flagBits[tail]);
        assertEquals(1, GameState.flagBits[GameState.flagBits.length - 1]);
        assertEquals(0, GameState.flagBits[tail - 1]);
        assertArrayEquals(new boolean[] {true, false, false, false, false, true}, GameState.readFlags());
        // Only the value 1 reads as set.
        GameState.flagBits[tail + 2] = 2;
        // A 1 just below the tail must not show up as a flag.
        GameState.flagBits[tail - 1] = 1;
        assertArrayEquals(new boolean[] {true, false, false, false, false, true}, GameState.readFlags());
    }

    @Test
    public void progressRaises54To55AndStaysIn0To55() {
        // progressWeights: index 0 weighs 1, 1 weighs 2, 2 weighs 3, 27 weighs 0.
        int[][] cases = {{0, 0, 1}, {50, 1, 52}, {52, 1, 55}, {51, 2, 55}, {53, 2, 55}, {54, 27, 55}, {55, 2, 55}, {-5, 27, 0}, {-2, 0, 0}};
        // Each case is start, weight index, expected: 50 + 2 = 52; 52 + 2 = 54 is raised to 55; 53
        // + 3 = 56 is held at 55; 54 + 0 also becomes 55; -5 + 0 and -2 + 1 = -1 both end at 0.
        for (int i = 0; i < cases.length; i++) {
            GameState.progressScore = cases[i][0];
            GameState.addProgress(cases[i][1]);
            assertEquals("from " + cases[i][0] + " with index " + cases[i][1], cases[i][2], GameState.progressScore);
        }
    }

    @Test
    public void reputationRisesByOneWithin0To10() {
        // 9 goes to 10, 10 stays at 10, and -5 goes to 0 rather than to -4.
        int[][] cases = {{0, 1}, {9, 10}, {10, 10}, {-5, 0}};
        for (int i = 0; i < cases.length; i++) {
            GameState.reputation = cases[i][0];
            GameState.incrementReputation();
            assertEquals("from " + cases[i][0], cases[i][1], GameState.reputation);
        }
    }

    @Test
    public void timestampIsYearMonthDayHourMinuteInEveryHourOfTheDay() {
        // setDefault changes the zone for the whole JVM, so the finally block puts it back for the
        // tests that follow.
        TimeZone saved = TimeZone.getDefault();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            // One zone per offset puts the local hour through all 24 values, 0..9 among them.
            for (int offset = -11; offset <= 12; offset++) {
                TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "" : "+") + offset));
                format.setTimeZone(TimeZone.getDefault());
                // Formatting before and after the call brackets it, so a minute turning over in
                // between still passes.
                String before = format.format(new Date());
                String stamp = GameState.currentTimestamp();
                String after = format.format(new Date());
                assertTrue(stamp + " at GMT" + offset, stamp.equals(before) || stamp.equals(after));
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void indexFileGivesTheOffsetsItHolds() throws Exception {
        // The expected offsets come straight from the file: an int count, then that many unsigned
        // shorts.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/MonsterIndex.dat"));
        int[] expected = new int[in.readInt()];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = in.readUnsignedShort();
        }
        in.close();
        in = new DataInputStream(getClass().getResourceAsStream("/MonsterData.dat"));
        // The record count is the short at the start of MonsterData.dat.
        int records = in.readShort();
        in.close();

        int[] index = GameState.readIndexFile("/MonsterIndex.dat");
        assertArrayEquals(expected, index);
        // monsterIndex is expected to hold the same offsets as the fresh read.
        assertArrayEquals(expected, GameState.monsterIndex);
        // One offset per record of /MonsterData.dat; the first record follows its short count.
        assertEquals(records, index.length);
        // The first record starts at byte 2, just after the two-byte count.
        assertEquals(2, index[0]);

        // Offsets of 32768 and above read unsigned.
        File file = new File(new File(getClass().getResource("/GameStateRulesTest.class").toURI()).getParentFile(), "RulesIndex.dat");
        // The file is written beside the compiled test class, so it resolves as the classpath
        // resource /RulesIndex.dat; read signed, 40000 and 65535 would come back as -25536 and -1.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(2);
        out.writeShort(40000);
        out.writeShort(65535);
        out.close();
        try {
            assertArrayEquals(new int[] {40000, 65535}, GameState.readIndexFile("/RulesIndex.dat"));
        } finally {
            // Deleted so the file does not stay on the test classpath.
            file.delete();
        }
    }

    @Test
    public void imageCacheKeepsOneImagePerKeyUntilEvicted() {
        // Starting empty makes the size of 2 below count only this test's entries.
        GameState.imageCache.clear();
        Image plain = GameState.loadCachedImage("/b_bat1.png");
        assertNotNull(plain);
        assertSame(plain, GameState.loadCachedImage("/b_bat1.png"));

        // The indexed key is the prefix plus the index with no extension, "/b_bat1", so it is a
        // separate entry from "/b_bat1.png" even though both name the same picture.
        Image indexed = GameState.loadCachedImageIndexed("/b_bat", 1);
        assertNotNull(indexed);
        assertSame(indexed, GameState.imageCache.get("/b_bat1"));
        assertSame(indexed, GameState.loadCachedImageIndexed("/b_bat", 1));
        assertNotSame(plain, indexed);
        assertEquals(2, GameState.imageCache.size());

        GameState.evictCachedImageIndexed("/b_bat", 1);
        assertFalse(GameState.imageCache.containsKey("/b_bat1"));
        // After eviction the next load is expected to build a new Image instead of returning the
        // old one.
        assertNotSame(indexed, GameState.loadCachedImageIndexed("/b_bat", 1));
        GameState.evictCachedImage("/b_bat1.png");
        // Evicting with a null key is expected to return without throwing.
        GameState.evictCachedImage(null);
        assertNotSame(plain, GameState.loadCachedImage("/b_bat1.png"));

        // clearImageCache is expected to empty the whole map.
        GameState.clearImageCache();
        assertTrue(GameState.imageCache.isEmpty());
    }
}
