import javax.microedition.lcdui.Image;

/**
 * The state of the in-game screens that BattleScreen draws from, and the dialogs GameState shows.
 */
public class MainGameScreen {
    public static final String[] CHARACTER_MENU_ITEMS = {"人物", "物品", "装备", "系统"};
    public static final String[] tabTitles = CHARACTER_MENU_ITEMS;
    /**
     * The battle ring's actions, one slot each; the ring has five slots.
     */
    public static final String[] BATTLE_ACTIONS = {"攻击", "技能", "物品", "防御", "逃跑"};

    /**
     * The action at the ring's top.
     */
    public static int battleMode = 0;
    /**
     * -1, or the step 0..5 of the ring's turn; mirrored turns it the other way.
     */
    public static int pendingAction = -1;
    public static boolean mirrored = false;
    /**
     * The acting member's frame in the ring's centre image.
     */
    public static int selectedSlot = 0;
    public static String promptText = "";
    public static String[] hintLines = new String[0];

    private static final String[] SYSTEM_OPTIONS = {"保存进度", "读取进度", "游戏设置", "退出游戏"};
    /**
     * Entries per row on each tab's page: the role cards, the item grid, the arm grid, the
     * options.
     */
    private static final int[] PAGE_COLUMNS = {3, 5, 5, 1};
    /**
     * The grid shows 4 rows of 5 cells a page.
     */
    private static final int GRID_CELLS = 20;

    private MainGameScreen() {
    }

    /**
     * The in-game menu over the dimmed stage. On the tabs (selected -1) left and right change tab,
     * confirm enters the tab's page and back closes the menu; on a page the arrows move the
     * selection, confirm acts on it and back returns to the tabs. Loading a save or quitting ends
     * the stage, and the menu with it.
     */
    public static void openMenu() {
        int tab = 0;
        int selected = -1;
        BattleScreen.loadImages(true);

        while (GameState.scene.running) {
            GameState.startFrame();

            if (DrawUtil.isBackPressed()) {
                // The stage's loop, which opened the menu, ends this frame.
                if (selected == -1) {
                    break;
                }

                selected = -1;
            } else if (DrawUtil.isConfirmPressed()) {
                if (selected == -1) {
                    selected = 0;
                } else {
                    act(tab, selected);
                }
            } else if (selected != -1) {
                selected = move(selected, count(tab), PAGE_COLUMNS[tab]);
            } else if (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT | DrawUtil.KEY_RIGHT)) {
                tab = (tab + (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT) ? CHARACTER_MENU_ITEMS.length - 1 : 1)) % CHARACTER_MENU_ITEMS.length;
            }

            // An empty page (no items, or the last arm just put on) leaves the selection on the
            // tabs.
            selected = Math.min(selected, count(tab) - 1);
            drawMenu(tab, selected);
            GameState.endFrame();
        }

        BattleScreen.releaseImages();
    }

    /**
     * The number of entries on a tab's page: members, items or arms the party has, options.
     */
    private static int count(int tab) {
        switch (tab) {
            case 0: {
                return GameState.ownTeam.memberCount;
            }

            case 1: {
                return owned(GameState.ownTeam.itemCounts).length;
            }

            case 2: {
                return owned(GameState.ownTeam.armCounts).length;
            }

            default: {
                return SYSTEM_OPTIONS.length;
            }
        }
    }

    /**
     * The indices of the entries whose count is above 0, in order.
     */
    private static int[] owned(int[] counts) {
        int n = 0;

        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                n++;
            }
        }

        int[] owned = new int[n];
        n = 0;

        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                owned[n++] = i;
            }
        }

        return owned;
    }

    /**
     * Left and right step one entry, up and down one row of columns; a step off the list stays.
     */
    private static int move(int selected, int count, int columns) {
        int next = selected;

        if (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT)) {
            next--;
        } else if (DrawUtil.isKeyPressed(DrawUtil.KEY_RIGHT)) {
            next++;
        } else if (DrawUtil.isKeyPressed(DrawUtil.KEY_UP)) {
            next -= columns;
        } else if (DrawUtil.isKeyPressed(DrawUtil.KEY_DOWN)) {
            next += columns;
        }

        return next >= 0 && next < count ? next : selected;
    }

    private static void act(int tab, int selected) {
        switch (tab) {
            case 0: {
                showMember(selected);
                break;
            }

            case 1: {
                showDescription(DataLoader.items[owned(GameState.ownTeam.itemCounts)[selected]]);
                break;
            }

            case 2: {
                chooseWearer(owned(GameState.ownTeam.armCounts)[selected]);
                break;
            }

            default: {
                runOption(selected);
                break;
            }
        }
    }

    /**
     * A tab's page; selected -1 puts the selection on the tab. The grids show the page of 20
     * cells holding the selection, each cell an icon and a count, the selected entry's name in
     * the title bar, and up and down signs when pages lie before or after it.
     */
    private static void drawMenu(int tab, int selected) {
        if (tab == 0) {
            BattleScreen.drawRolePage(GameState.ownTeam.members, tab, selected);
            return;
        }

        if (tab == 3) {
            BattleScreen.drawOptionMenu(selected, SYSTEM_OPTIONS);
            return;
        }

        final int[] counts = tab == 1 ? GameState.ownTeam.itemCounts : GameState.ownTeam.armCounts;
        final Item[] table = tab == 1 ? DataLoader.items : DataLoader.arms;
        final int[] owned = owned(counts);
        final int first = Math.max(selected, 0) / GRID_CELLS * GRID_CELLS;
        int[] icons = new int[Math.min(GRID_CELLS, owned.length - first)];
        String[] numbers = new String[icons.length];

        for (int i = 0; i < icons.length; i++) {
            icons[i] = table[owned[first + i]].icon;
            numbers[i] = Integer.toString(counts[owned[first + i]]);
        }

        if (selected == -1) {
            BattleScreen.drawGridPage(tab, icons, numbers, "", -1, first > 0, first + GRID_CELLS < owned.length);
        } else {
            BattleScreen.drawGridPageNoClear(tab, icons, numbers, table[owned[selected]].name, selected - first, first > 0, first + GRID_CELLS < owned.length);
        }
    }

    /**
     * One member's page: the arms worn and the stats; down goes into the skills, each with its mp
     * cost and the selected one's description in the title bar, and up from the first back out.
     * Left and right switch member, back returns.
     */
    private static void showMember(int member) {
        final Role[] members = GameState.ownTeam.members;
        final int count = GameState.ownTeam.memberCount;
        // -1 shows the arms, 0 and up the selected skill.
        int row = -1;

        while (GameState.scene.running) {
            GameState.startFrame();

            if (DrawUtil.isBackPressed()) {
                break;
            }

            if (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT | DrawUtil.KEY_RIGHT)) {
                member = (member + (DrawUtil.isKeyPressed(DrawUtil.KEY_LEFT) ? count - 1 : 1)) % count;
                row = -1;
            } else if (DrawUtil.isKeyPressed(DrawUtil.KEY_UP | DrawUtil.KEY_DOWN)) {
                row = ResourceLoader.limit(row + (DrawUtil.isKeyPressed(DrawUtil.KEY_UP) ? -1 : 1), -1, members[member].skills.length - 1);
            }

            Role role = members[member];

            if (row == -1) {
                Item[] worn = new Item[Role.ARM_SLOTS];

                for (int i = 0; i < worn.length; i++) {
                    if (role.arms[i] != -1) {
                        worn[i] = DataLoader.arms[role.arms[i]];
                    }
                }

                BattleScreen.drawRoleItems(members, member, worn, -1, false, role.skills.length > 0);
            } else {
                String[] names = new String[role.skills.length];
                String[] costs = new String[names.length];

                for (int i = 0; i < names.length; i++) {
                    Item skill = DataLoader.skills[role.skills[i]];
                    names[i] = skill.name;
                    costs[i] = "内力" + skill.mp;
                }

                BattleScreen.drawSelectList(members, member, row, names, DataLoader.skills[role.skills[row]].description, new boolean[] {true, false}, costs);
            }

            GameState.endFrame();
        }
    }

    /**
     * The item's name and description scrolling up in drawImageDialog until back.
     */
    private static void showDescription(Item item) {
        // The dialog is TEXT_W + 8 px wide and its lines start 8 px in, so a line is TEXT_W - 8
        // wide at most.
        final int TEXT_W = 140;
        final int MARGIN = 8;
        String[] lines = ResourceLoader.splitText(item.name + "|" + item.description, '|', TEXT_W - MARGIN);
        BattleScreen.setScrollForImage(null);

        while (GameState.scene.running) {
            GameState.startFrame();

            if (DrawUtil.isBackPressed()) {
                break;
            }

            BattleScreen.drawImageDialog(null, lines, TEXT_W);
            GameState.endFrame();
        }
    }

    /**
     * Whom to put the arm on: the members' names in the option list, the chosen one's attack and
     * defense now and, beside them, with the arm on. Confirm puts it on; the arm the member wore
     * in that slot goes back to the party, and its attack and defense go with it.
     */
    private static void chooseWearer(int arm) {
        final Team team = GameState.ownTeam;
        final Item item = DataLoader.arms[arm];
        String[] names = new String[team.memberCount];
        int member = 0;

        for (int i = 0; i < names.length; i++) {
            names[i] = team.members[i].name;
        }

        while (GameState.scene.running) {
            GameState.startFrame();

            if (DrawUtil.isBackPressed()) {
                break;
            }

            member = move(member, names.length, 1);
            Role role = team.members[member];
            int worn = role.arms[item.kind];
            int attack = role.attack + item.attack;
            int defense = role.defense + item.defense;

            if (worn != -1) {
                attack -= DataLoader.arms[worn].attack;
                defense -= DataLoader.arms[worn].defense;
            }

            if (DrawUtil.isConfirmPressed()) {
                if (worn != -1) {
                    team.armCounts[worn]++;
                }

                team.armCounts[arm]--;
                role.arms[item.kind] = arm;
                role.attack = attack;
                role.defense = defense;
                break;
            }

            BattleScreen.drawRoleDetail(team.members, member, null, -1, names, member, item.name, new String[] {Integer.toString(attack), Integer.toString(defense)}, false, false);
            GameState.endFrame();
        }
    }

    /**
     * The system page's options: save, load, settings, and quitting once confirmed.
     */
    private static void runOption(int option) {
        switch (option) {
            case 0: {
                GameState.chooseSaveSlot(true);
                break;
            }

            case 1: {
                GameState.loadSlotAndStart();
                break;
            }

            case 2: {
                GameState.runSettingsMenu();
                BattleScreen.reloadImages();
                break;
            }

            default: {
                if (ask("是否退出游戏？", true)) {
                    GameState.stopGame();
                }

                break;
            }
        }
    }

    /**
     * Asks msg until confirm (true) or back (false).
     */
    public static boolean confirmDialog(String msg) {
        return ask(msg, false);
    }

    /**
     * The question of confirmDialog, on drawConfirmDialogWithButtons' black page when withButtons
     * is set.
     */
    private static boolean ask(String msg, boolean withButtons) {
        while (true) {
            GameState.startFrame();

            if (withButtons) {
                BattleScreen.drawConfirmDialogWithButtons(new String[] {msg});
            } else {
                BattleScreen.drawConfirmDialog(new String[] {msg});
            }

            if (DrawUtil.isConfirmPressed()) {
                GameState.endFrame();
                return true;
            }

            if (DrawUtil.isBackPressed()) {
                GameState.endFrame();
                return false;
            }

            GameState.endFrame();
        }
    }

    /**
     * Shows msg in a box rows text lines high for that many frames, over the stage or battle when
     * background is set.
     */
    public static void showDialog(String msg, int rows, int frames, boolean background, boolean threeD) {
        final int BOX_W = 140;
        final int PADDING = 8;

        for (int i = 0; i < frames; i++) {
            GameState.startFrame();
            BattleScreen.drawBoxWithText(msg, DrawUtil.screenWidth(), DrawUtil.screenHeight(), BOX_W, rows * DrawUtil.fontHeight() + PADDING * 2, threeD, background);
            GameState.endFrameQuick();
        }
    }

    /**
     * The index before i among count entries; below 0 it wraps to the last, or stays at 0.
     */
    public static int stepIndexUp(int i, int count, boolean wrap) {
        if (i > 0) {
            return i - 1;
        }

        return wrap ? count - 1 : 0;
    }

    /**
     * The portrait of the party member with that name, or null when no member has it.
     */
    public static Image loadPortrait(String name) {
        for (int i = 0; i < GameState.ownTeam.memberCount; i++) {
            if (GameState.ownTeam.members[i].name.equals(name)) {
                return GameState.loadCachedImageIndexed("/ui_smallhead_", GameState.ownTeam.members[i].type);
            }
        }

        return null;
    }
}
