import javax.microedition.lcdui.Image;

/**
 * A battle between the party and the monsters a stage meets. instance is set only while one runs.
 * Each round every standing member picks an action on the ring, then every standing monster hits
 * a standing member.
 */
public class GameMain {
    public static final int WIN = 0;
    public static final int ESCAPE = 1;
    public static final int DEFEAT = 2;

    private static final int ATTACK = 0;
    private static final int SKILL = 1;
    private static final int ITEM = 2;
    private static final int DEFEND = 3;
    /**
     * Gas a member gains for each action it takes.
     */
    private static final int GAS_STEP = 10;
    private static final int ESCAPE_CHANCE = 70;

    public static GameMain instance;

    public RoleSprite cursorSprite;
    /**
     * Hides the party row under the battle; it is set while a member acts, whose view draws the
     * row itself.
     */
    public boolean hideStatus;

    Enemy[] enemies;
    private Image[] enemyImages;
    private Image background;
    Role actor;
    private int target = -1;
    private short[] damageDigits;
    private int damageX;
    private int damageY;
    private int damageFrames;

    /**
     * Fights every monster of monsterIds on background 1..3 (/b_batN.png) and returns WIN, ESCAPE
     * or DEFEAT.
     */
    public static int fight(short[] monsterIds, int backgroundIndex) {
        GameMain battle = new GameMain();
        instance = battle;
        BattleScreen.loadBattleImages();
        Enemy[] loaded = GameState.loadEnemies(monsterIds);
        int count = 0;

        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i] != null) {
                count++;
            }
        }

        battle.enemies = new Enemy[count];
        battle.enemyImages = new Image[count];
        count = 0;

        for (int i = 0; i < loaded.length; i++) {
            if (loaded[i] != null) {
                battle.enemies[count] = loaded[i];
                battle.enemyImages[count] = GameState.loadCachedImageIndexed("/m_", loaded[i].image);
                count++;
            }
        }

        battle.background = GameState.loadCachedImageIndexed("/b_bat", backgroundIndex);
        battle.cursorSprite = new RoleSprite("/f_cursor", 0, true);
        GameState.showTip(100);
        int result = battle.run();
        BattleScreen.freeBattleImages();
        instance = null;
        return result;
    }

    private int run() {
        Role[] members = GameState.ownTeam.members;

        while (true) {
            for (int i = 0; i < GameState.ownTeam.memberCount; i++) {
                if (members[i].hp <= 0) {
                    continue;
                }

                actor = members[i];
                hideStatus = true;

                if (!chooseAndAct()) {
                    return ESCAPE;
                }

                actor = null;
                hideStatus = false;

                if (standing(enemies) == 0) {
                    win();
                    return WIN;
                }
            }

            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].hp > 0 && standing(members) > 0) {
                    Role victim = pickStanding(members);
                    int damage = damage(enemies[i], victim);

                    // A member who defended this round takes half.
                    if (victim.defending) {
                        damage >>= 1;
                    }

                    hit(victim, damage, DrawUtil.screenWidth() >> 1, DrawUtil.screenHeight() - 70, enemies[i].name + "攻击" + victim.name);
                }
            }

            for (int i = 0; i < GameState.ownTeam.memberCount; i++) {
                members[i].defending = false;
            }

            if (standing(members) == 0) {
                MainGameScreen.promptText = "战斗失败";
                MainGameScreen.showDialog("全军覆没……", 2, 20, true, false);
                return DEFEAT;
            }
        }
    }

    /**
     * The ring: left and right turn it one slot in six frames (pendingAction 0..5), confirm takes
     * the action at its top. Returns false when the party escapes.
     */
    private boolean chooseAndAct() {
        final int TURN_FRAMES = 6;
        MainGameScreen.selectedSlot = actor.type;

        while (true) {
            MainGameScreen.promptText = actor.name + "：" + MainGameScreen.BATTLE_ACTIONS[MainGameScreen.battleMode];
            MainGameScreen.hintLines = new String[0];
            GameState.startFrame();
            boolean left = DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT);

            if (left || DrawUtil.isKeyPressed(DrawUtil.KEY_RIGHT)) {
                MainGameScreen.mirrored = left;

                for (int step = 0; step < TURN_FRAMES; step++) {
                    MainGameScreen.pendingAction = step;
                    paint();
                    GameState.endFrameQuick();
                    GameState.startFrame();
                }

                MainGameScreen.pendingAction = -1;
                int count = MainGameScreen.BATTLE_ACTIONS.length;
                MainGameScreen.battleMode = (MainGameScreen.battleMode + (left ? count - 1 : 1)) % count;
            } else if (DrawUtil.isConfirmPressed()) {
                GameState.endFrame();

                switch (MainGameScreen.battleMode) {
                    case ATTACK: {
                        if (attack()) {
                            return true;
                        }

                        break;
                    }

                    case SKILL: {
                        if (useSkill()) {
                            return true;
                        }

                        break;
                    }

                    case ITEM: {
                        if (useItem()) {
                            return true;
                        }

                        break;
                    }

                    case DEFEND: {
                        actor.defending = true;
                        addGas(actor);
                        return true;
                    }

                    default: {
                        if (ResourceLoader.randomInt(1, 100) <= ESCAPE_CHANCE) {
                            MainGameScreen.showDialog("逃跑成功", 2, 10, true, false);
                            return false;
                        }

                        MainGameScreen.showDialog("逃跑失败", 2, 10, true, false);
                        return true;
                    }
                }

                continue;
            }

            paint();
            GameState.endFrame();
        }
    }

    private boolean attack() {
        int chosen = chooseTarget();

        if (chosen == -1) {
            return false;
        }

        hit(enemies[chosen], damage(actor, enemies[chosen]), targetX(chosen), 100, actor.name + "攻击" + enemies[chosen].name);
        addGas(actor);
        return true;
    }

    /**
     * A skill of kind 0 hits one monster with the skill's attack added, kind 1 hits every
     * monster, any other kind heals every standing member by the skill's hp. It costs its mp.
     */
    private boolean useSkill() {
        int chosen = chooseFrom(actor.skills.length, true);

        if (chosen == -1) {
            return false;
        }

        Item skill = DataLoader.skills[actor.skills[chosen]];

        if (actor.mp < skill.mp) {
            MainGameScreen.showDialog("内力不足", 2, 10, true, false);
            return false;
        }

        int single = -1;

        if (skill.kind == 0) {
            single = chooseTarget();

            if (single == -1) {
                return false;
            }
        }

        actor.mp -= skill.mp;

        if (skill.kind > 1) {
            Role[] members = GameState.ownTeam.members;

            for (int i = 0; i < GameState.ownTeam.memberCount; i++) {
                if (members[i].hp > 0) {
                    members[i].hp = Math.min(members[i].maxHp, members[i].hp + skill.hp);
                }
            }

            MainGameScreen.showDialog(actor.name + "：" + skill.name, 2, 10, true, false);
        } else {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].hp > 0 && (single == -1 || single == i)) {
                    hit(enemies[i], damage(actor, enemies[i]) + skill.attack, targetX(i), 100, actor.name + "：" + skill.name);
                }
            }
        }

        addGas(actor);
        return true;
    }

    /**
     * A potion restores the actor's hp and mp by its own amounts. One with none left is offered
     * for sale first.
     */
    private boolean useItem() {
        int chosen = chooseFrom(DataLoader.items.length, false);

        if (chosen == -1) {
            return false;
        }

        Item item = DataLoader.items[chosen];

        if (GameState.ownTeam.itemCounts[chosen] == 0 && !buy(chosen)) {
            return false;
        }

        GameState.ownTeam.itemCounts[chosen]--;
        actor.hp = Math.min(actor.maxHp, actor.hp + item.hp);
        actor.mp = Math.min(actor.maxMp, actor.mp + item.mp);
        MainGameScreen.showDialog(actor.name + "使用" + item.name, 2, 10, true, false);
        return true;
    }

    /**
     * The purchase dialog: left and right choose how many (1 up to what the gold pays for, at
     * most 9), confirm pays. Returns whether anything was bought.
     */
    private boolean buy(int index) {
        final int MAX_BUY = 9;
        Item item = DataLoader.items[index];
        int max = Math.min(MAX_BUY, GameState.ownTeam.gold / item.price);

        if (max == 0) {
            MainGameScreen.showDialog("金钱不足", 2, 10, true, false);
            return false;
        }

        int amount = 1;

        while (true) {
            GameState.startFrame();

            if (DrawUtil.isConfirmPressed()) {
                GameState.ownTeam.gold -= amount * item.price;
                GameState.ownTeam.itemCounts[index] += amount;
                GameState.endFrame();
                return true;
            }

            if (DrawUtil.isBackPressed()) {
                GameState.endFrame();
                return false;
            }

            if (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT | DrawUtil.KEY_RIGHT)) {
                amount = ResourceLoader.limit(amount + (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT) ? -1 : 1), 1, max);
            }

            paint();
            BattleScreen.drawPurchaseDialog("购买" + item.name, item.price, amount, max, true);
            GameState.endFrame();
        }
    }

    /**
     * Left and right move between the standing monsters; returns the chosen one, or -1 on back.
     */
    private int chooseTarget() {
        target = 0;

        while (enemies[target].hp <= 0) {
            target++;
        }

        while (true) {
            MainGameScreen.promptText = "目标：" + enemies[target].name;
            GameState.startFrame();

            if (DrawUtil.isConfirmPressed() || DrawUtil.isBackPressed()) {
                int chosen = DrawUtil.isBackPressed() ? -1 : target;
                target = -1;
                GameState.endFrame();
                return chosen;
            }

            if (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT | DrawUtil.KEY_RIGHT)) {
                int step = DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT) ? enemies.length - 1 : 1;

                do {
                    target = (target + step) % enemies.length;
                } while (enemies[target].hp <= 0);
            }

            paint();
            GameState.endFrame();
        }
    }

    /**
     * Left and right move through the actor's skills or the party's items, shown in the title bar
     * with their cost or count; returns the chosen index, or -1 on back.
     */
    private int chooseFrom(int count, boolean skills) {
        int chosen = 0;

        while (true) {
            if (skills) {
                Item skill = DataLoader.skills[actor.skills[chosen]];
                MainGameScreen.promptText = skill.name + " 内力" + skill.mp;
                MainGameScreen.hintLines = new String[] {skill.description};
            } else {
                Item item = DataLoader.items[chosen];
                MainGameScreen.promptText = item.name + " x" + GameState.ownTeam.itemCounts[chosen];
                MainGameScreen.hintLines = new String[] {item.description};
            }

            GameState.startFrame();

            if (DrawUtil.isConfirmPressed() || DrawUtil.isBackPressed()) {
                int result = DrawUtil.isBackPressed() ? -1 : chosen;
                MainGameScreen.hintLines = new String[0];
                GameState.endFrame();
                return result;
            }

            if (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT | DrawUtil.KEY_RIGHT)) {
                chosen = (chosen + (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT) ? count - 1 : 1)) % count;
            }

            paint();
            GameState.endFrame();
        }
    }

    /**
     * The hit lowers the victim's hp (not below 0) and shows the damage as digits for a few
     * frames; 0 is a dodge.
     */
    private void hit(GameEntity victim, int damage, int x, int y, String text) {
        final int FRAMES = 8;
        victim.hp = Math.max(0, victim.hp - damage);
        String digits = Integer.toString(damage);
        damageDigits = new short[digits.length()];

        for (int i = 0; i < digits.length(); i++) {
            damageDigits[i] = (short) (digits.charAt(i) - '0');
        }

        damageX = x;
        damageY = y;
        MainGameScreen.promptText = damage == 0 ? text + "，被闪避" : text;

        for (damageFrames = FRAMES; damageFrames > 0; damageFrames--) {
            GameState.startFrame();
            paint();
            GameState.endFrameQuick();
        }
    }

    /**
     * Attack less half the defense, at least 1, then varied by up to a tenth either way. A dodge
     * (dodgeRate in 10000) gives 0; a critical hit (critRate in 10000) doubles.
     */
    static int damage(GameEntity attacker, GameEntity defender) {
        if (ResourceLoader.randomInt(0, 9999) < defender.dodgeRate) {
            return 0;
        }

        int base = Math.max(1, attacker.attack - defender.defense / 2);
        base = base * ResourceLoader.randomInt(90, 110) / 100;

        if (ResourceLoader.randomInt(0, 9999) < attacker.critRate) {
            base <<= 1;
        }

        return Math.max(1, base);
    }

    private static void addGas(Role role) {
        role.gas = Math.min(role.maxGas, role.gas + GAS_STEP);
    }

    /**
     * Every standing member gets the monsters' experience and the party their gold; levels
     * follow.
     */
    private void win() {
        final int FRAMES = 20;
        final int EXP_UNIT = 0;
        final int GOLD_UNIT = 1;
        int exp = 0;
        int gold = 0;

        for (int i = 0; i < enemies.length; i++) {
            exp += enemies[i].exp;
            gold += enemies[i].gold;
        }

        GameState.ownTeam.gold += gold;
        showStatus(new String[] {"战斗胜利", "获得经验"}, exp, EXP_UNIT, FRAMES);
        showStatus(new String[] {"战斗胜利", "获得金钱"}, gold, GOLD_UNIT, FRAMES);
        Role[] members = GameState.ownTeam.members;

        for (int i = 0; i < GameState.ownTeam.memberCount; i++) {
            if (members[i].hp > 0 && gainExp(members[i], exp) > 0) {
                for (int f = 0; f < FRAMES; f++) {
                    GameState.startFrame();
                    paint();
                    BattleScreen.drawPopupMessage(members[i].name, new String[] {"升到" + members[i].level + "级！"}, false, true);
                    GameState.endFrameQuick();
                }
            }
        }
    }

    private void showStatus(String[] labels, int amount, int unit, int frames) {
        for (int f = 0; f < frames; f++) {
            GameState.startFrame();
            paint();
            BattleScreen.drawStatusBox(labels, 0, amount, unit, false, false);
            GameState.endFrameQuick();
        }
    }

    /**
     * Adds exp and levels the role up while its experience reaches the threshold of its level,
     * each level spending its threshold. The level never passes GameState.levelCap, nor 60, the
     * last level the threshold table covers. Returns the levels gained.
     */
    static int gainExp(Role role, int exp) {
        final int LAST_LEVEL = GameState.expThresholds.length - 1;
        int gained = 0;
        role.exp += exp;

        while (role.level < Math.min(GameState.levelCap, LAST_LEVEL) && role.exp >= GameState.expThresholds[role.level]) {
            role.exp -= GameState.expThresholds[role.level];
            role.levelUp(1);
            gained++;
        }

        return gained;
    }

    private static int standing(GameEntity[] entities) {
        int count = 0;

        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && entities[i].hp > 0) {
                count++;
            }
        }

        return count;
    }

    private static Role pickStanding(Role[] members) {
        int pick = ResourceLoader.randomInt(1, standing(members));

        for (int i = 0; ; i++) {
            if (members[i].hp > 0 && --pick == 0) {
                return members[i];
            }
        }
    }

    private int targetX(int i) {
        return DrawUtil.screenWidth() * (i + 1) / (enemies.length + 1);
    }

    /**
     * The background, the monsters with their hp bars (the chosen target framed), the bottom panel
     * with hints or the party, the title bar, and while a member acts the ring and its view.
     */
    public void paint() {
        final int MONSTER_Y = 34;
        final int BAR_H = 5;
        final int TOP_LEFT = 20;
        final int TOP_HCENTER = 17;
        DrawUtil.resetGraphics();
        DrawUtil.drawImage(background, 0, 0, TOP_LEFT);

        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].hp > 0) {
                Image image = enemyImages[i];
                int x = targetX(i);
                DrawUtil.drawImage(image, x, MONSTER_Y, TOP_HCENTER);
                BattleScreen.drawItemCard(x - (image.getWidth() >> 1), MONSTER_Y + image.getHeight(), image.getWidth(), BAR_H, enemies[i].hp, enemies[i].maxHp, BattleScreen.hpBarColorsFull, false, true);

                if (i == target) {
                    DrawUtil.drawSelection(x - (image.getWidth() >> 1), MONSTER_Y, image.getWidth(), image.getHeight(), true);
                }
            }
        }

        BattleScreen.drawTopBar(true);
        BattleScreen.drawTitleBar();

        if (actor != null) {
            if (target == -1) {
                BattleScreen.drawHeadPortrait();
            }

            if (MainGameScreen.hintLines.length == 0) {
                BattleScreen.refreshView(actor);
            }
        }

        if (damageFrames > 0) {
            BattleScreen.drawHpBars((short) damageX, damageY, damageDigits, 1);
        }
    }
}
