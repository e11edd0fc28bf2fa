/*
 * Drives a full run of the game through GameDriver key presses and checks battle results in the
 * game's shared static state. The methods run in name order and depend on that order: a_ starts a
 * battle in stage 17, b_ through e_ continue in that same battle, and f_ and g_ each walk into a
 * fresh one. walkIntoBattle, waitForRing and turnTo carry the steps between tests. Each step waits
 * until the battle ring shows a prompt for the current actor before the next key, so presses land
 * in a known state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle in one run of the game: walking into a battle, attacking, a skill, a
 * potion and buying one, escaping, winning, and losing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Walks up and down in stage 17 until a random encounter starts a battle, then waits for the
     * ring.
     */
    private static void walkIntoBattle() throws Exception {
        // Stops after 400 steps or as soon as a battle exists. Only up and down are pressed, so
        // the player's x never changes, which a_ checks.
        for (int step = 0; step < 400 && GameMain.instance == null; step++) {
            GameDriver.press(step % 2 == 0 ? Canvas.DOWN : Canvas.UP);
        }

        waitForRing();
    }

    private static void waitForRing() throws Exception {
        // The ring is ready when there is an actor, no action is pending (-1), and the prompt is
        // the actor's name followed by the label of the action now on top.
        GameDriver.waitFor("the ring", () -> {
            Role actor = GameMain.instance == null ? null : GameMain.instance.actor;
            return actor != null && MainGameScreen.pendingAction == -1
                    && MainGameScreen.promptText.equals(actor.name + "：" + MainGameScreen.BATTLE_ACTIONS[MainGameScreen.battleMode]);
        });
    }

    /**
     * Turns the ring until the action is at its top.
     */
    private static void turnTo(int action) throws Exception {
        // Each RIGHT press moves battleMode on by one. Waiting for the ring after each press keeps
        // the presses apart.
        while (MainGameScreen.battleMode != action) {
            GameDriver.press(Canvas.RIGHT);
            waitForRing();
        }
    }

    /**
     * A dodge would yield 0 damage, so an unchanged hp could fail a test by chance. With no dodge,
     * even a weak hit lands for at least 1.
     */
    private static void noDodges() {
        for (int i = 0; i < GameMain.instance.enemies.length; i++) {
            GameMain.instance.enemies[i].dodgeRate = 0;
        }
    }

    @Test
    public void a_walkingMeetsMonsters() throws Exception {
        GameDriver.toTitle();
        GameDriver.confirm();
        GameDriver.waitFor("stage 17", () -> GameState.scene != null && GameState.scene.player != null);
        int x = GameState.scene.player.x;
        walkIntoBattle();
        assertEquals(2, GameMain.instance.enemies.length);
        assertEquals("野狼", GameMain.instance.enemies[0].name);
        assertEquals(x, GameState.scene.player.x);
    }

    @Test
    public void b_attackLowersAMonstersHp() throws Exception {
        turnTo(0);
        noDodges();
        Enemy wolf = GameMain.instance.enemies[0];
        // Two confirms carry the attack through. The monsters' turn may follow before the ring
        // returns.
        GameDriver.confirm();
        GameDriver.confirm();
        waitForRing();
        assertTrue(wolf.hp < wolf.maxHp);
    }

    @Test
    public void c_skillSpendsMp() throws Exception {
        turnTo(1);
        noDodges();
        Role actor = GameMain.instance.actor;
        Item skill = DataLoader.skills[actor.skills[0]];
        int mp = actor.mp;
        GameDriver.confirm();
        GameDriver.confirm();

        // A skill of kind 0 needs one more confirm before it acts.
        if (skill.kind == 0) {
            GameDriver.confirm();
        }

        waitForRing();
        // Mp drops by exactly the skill's cost.
        assertEquals(mp - skill.mp, actor.mp);
    }

    @Test
    public void d_potionRestoresHpAndAMissingOneIsBought() throws Exception {
        turnTo(2);
        // The monsters' turn may come between; every member dodges it, so only potions change hp.
        Role[] members = GameState.ownTeam.members;
        int[] dodgeRates = new int[GameState.ownTeam.memberCount];

        for (int i = 0; i < dodgeRates.length; i++) {
            dodgeRates[i] = members[i].dodgeRate;
            // 10000 in 10000 is a certain dodge. The saved rates are put back at the end.
            members[i].dodgeRate = 10000;
        }

        Role actor = GameMain.instance.actor;
        int potions = GameState.ownTeam.itemCounts[0];
        actor.hp = 1;
        GameDriver.confirm();
        GameDriver.confirm();
        waitForRing();
        // Healing stops at maxHp. For example, maxHp 100 and a potion of 50 give 51.
        assertEquals(Math.min(actor.maxHp, 1 + DataLoader.items[0].hp), actor.hp);
        assertEquals(potions - 1, GameState.ownTeam.itemCounts[0]);

        // The third item is not carried: it is bought first, then used.
        actor = GameMain.instance.actor;
        actor.hp = 1;
        int gold = GameState.ownTeam.gold;
        assertEquals(0, GameState.ownTeam.itemCounts[2]);
        GameDriver.confirm();
        // Two RIGHT presses move the item choice from index 0 to index 2.
        GameDriver.press(Canvas.RIGHT);
        GameDriver.press(Canvas.RIGHT);
        GameDriver.confirm();
        GameDriver.confirm();
        waitForRing();
        assertEquals(gold - DataLoader.items[2].price, GameState.ownTeam.gold);
        // The bought potion is used at once, so the count is back to 0 and only the gold shows the
        // purchase.
        assertEquals(0, GameState.ownTeam.itemCounts[2]);
        assertEquals(Math.min(actor.maxHp, 1 + DataLoader.items[2].hp), actor.hp);

        for (int i = 0; i < dodgeRates.length; i++) {
            members[i].dodgeRate = dodgeRates[i];
        }
    }

    @Test
    public void e_escapeReturnsToTheSamePlace() throws Exception {
        int x = GameState.scene.player.x;
        int y = GameState.scene.player.y;
        turnTo(4);

        // An escape may fail, so confirm is repeated until the battle ends or the ring comes back
        // showing the escape action.
        while (GameMain.instance != null) {
            GameDriver.confirm();
            GameDriver.waitFor("the ring or the stage", () -> GameMain.instance == null || MainGameScreen.promptText.endsWith("逃跑"));
        }

        assertEquals(17, GameState.stageId);
        assertEquals(x, GameState.scene.player.x);
        assertEquals(y, GameState.scene.player.y);
    }

    @Test
    public void f_winningGivesExperienceAndGold() throws Exception {
        walkIntoBattle();
        int gold = GameState.ownTeam.gold;
        int rewardGold = 0;

        // At hp 1 with no dodge, any hit fells a monster. The sum is the gold the win must add.
        for (int i = 0; i < GameMain.instance.enemies.length; i++) {
            GameMain.instance.enemies[i].hp = 1;
            GameMain.instance.enemies[i].dodgeRate = 0;
            rewardGold += GameMain.instance.enemies[i].gold;
        }

        Role first = GameState.ownTeam.members[0];
        // Earlier rounds may have felled him; only standing members gain.
        first.restore();
        int exp = first.exp;
        int level = first.level;
        turnTo(0);

        while (GameMain.instance != null) {
            GameDriver.confirm();
            GameDriver.confirm();
            GameDriver.waitFor("the ring or the stage", () -> GameMain.instance == null || MainGameScreen.pendingAction == -1
                    && MainGameScreen.promptText.endsWith("攻击"));
        }

        assertEquals(gold + rewardGold, GameState.ownTeam.gold);
        // Either check can pass, because a level up spends experience and may leave exp lower than
        // before.
        assertTrue(first.exp > exp || first.level > level);
        assertEquals(17, GameState.stageId);
    }

    @Test
    public void g_losingReturnsToTheTitle() throws Exception {
        walkIntoBattle();

        for (int i = 0; i < GameState.ownTeam.memberCount; i++) {
            GameState.ownTeam.members[i].hp = 1;
        }

        for (int i = 0; i < GameMain.instance.enemies.length; i++) {
            // Attack 999 against hp 1 fells each member even while defending.
            GameMain.instance.enemies[i].attack = 999;
        }

        // Everyone defends; the monsters still hit hard enough.
        turnTo(3);

        while (GameMain.instance != null) {
            GameDriver.confirm();
            // The ring may not return once the party falls, so the loop sleeps instead of waiting
            // for it.
            Thread.sleep(100);
        }

        // A defeat queues stage 0, the title, which has no player sprite.
        GameDriver.waitFor("the title", () -> GameState.scene != null && GameState.scene.running && GameState.stageId == 0);
        assertNull(GameState.scene.player);
        assertNotNull(GameState.ownTeam);
    }
}
