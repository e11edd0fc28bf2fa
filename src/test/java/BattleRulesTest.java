import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules battles rest on: damage, levelling up to the cap, and loadEnemies skipping the
 * records it does not need.
 */
public class BattleRulesTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.setUp();
        GameState.initGame();
    }

    private static GameEntity entity(int attack, int defense, int critRate, int dodgeRate) {
        GameEntity entity = new GameEntity();
        entity.attack = attack;
        entity.defense = defense;
        entity.critRate = critRate;
        entity.dodgeRate = dodgeRate;
        return entity;
    }

    @Test
    public void damageIsAttackLessHalfDefenseVariedDodgedOrDoubled() {
        for (int i = 0; i < 50; i++) {
            int plain = GameMain.damage(entity(100, 0, 0, 0), entity(0, 40, 0, 0));
            assertTrue(plain >= 72 && plain <= 88);
            // 10000 in 10000: every hit is critical, every blow is dodged.
            int critical = GameMain.damage(entity(100, 40, 10000, 0), entity(0, 40, 0, 0));
            assertTrue(critical >= 144 && critical <= 176);
            assertEquals(0, GameMain.damage(entity(100, 0, 10000, 0), entity(0, 0, 0, 10000)));
            // A weak attacker still hits for 1.
            assertEquals(1, GameMain.damage(entity(1, 0, 0, 0), entity(0, 100, 0, 0)));
        }
    }

    @Test
    public void experienceLevelsUpToTheCap() {
        Role role = GameState.mates[0];
        int maxHp = role.maxHp;
        GameState.levelCap = 25;
        role.exp = 0;
        int gained = GameMain.gainExp(role, GameState.expThresholds[1] + GameState.expThresholds[2] + 5);
        assertEquals(2, gained);
        assertEquals(3, role.level);
        assertEquals(5, role.exp);
        assertEquals(maxHp + 2 * role.hpGrow, role.maxHp);

        // At the cap the experience gathers but the level stays.
        role.levelUp(25 - role.level);
        assertEquals(0, GameMain.gainExp(role, 1000000));
        assertEquals(25, role.level);

        // The threshold table ends at level 60, whatever the cap.
        GameState.levelCap = 120;
        GameMain.gainExp(role, 10000000);
        assertEquals(60, role.level);
    }

    @Test
    public void loadEnemiesSkipsTheRecordsItDoesNotNeed() {
        Enemy[] enemies = GameState.loadEnemies(new short[] {2});
        assertEquals(3, enemies.length);
        assertNull(enemies[0]);
        assertNull(enemies[1]);
        assertEquals("毒蛇", enemies[2].name);
        assertEquals(50, enemies[2].maxHp);
        assertEquals(2, enemies[2].image);

        enemies = GameState.loadEnemies(new short[] {1});
        assertEquals("山贼", enemies[1].name);
        assertEquals(40, enemies[1].gold);
        assertNull(enemies[2]);
    }
}
