/*
 * Static drawing routines for a J2ME game's menu pages (role cards, stat panels, item grid, option
 * lists, dialogs) and its battle HUD (character row, gas gauge, radial action ring, digit strips).
 * Images live in static fields. loadImages fills the menu set and releaseImages clears it, while
 * loadBattleImages and freeBattleImages handle the battle set. The role-name, number and
 * vertical-sign sheets belong to both sets, so freeing the battle set also empties them for menu
 * pages. Most menu screens first call drawPage, which renders the dimmed scene, page frame, tab
 * strip or header and the optional gold total, then draw their own content over it. Scroll
 * positions for the bottom title bar and the image dialog persist in static fields between frames,
 * and limitFrameRate spaces frames about 70 ms apart.
 */
import javax.microedition.lcdui.Image;

/**
 * Every member is static and the constructor is private, so there is one shared image set. Read as
 * MIDP Graphics anchor bits, the anchor numbers passed to DrawUtil below are combinations such as
 * 3 = HCENTER|VCENTER, 6 = LEFT|VCENTER, 17 = HCENTER|TOP, 20 = LEFT|TOP, 36 = LEFT|BOTTOM and 40
 * = RIGHT|BOTTOM.
 */
public class BattleScreen {
    private static Image roleNameImage;
    private static Image rightMenuImage;

    private static Image attNameImage;

    private static Image smallNumberImage;
    /**
     * Passed with smallNumberImage to every drawNumber and drawSplitNumber call in this class; the
     * values are interpreted by DrawUtil, so keep the pair together if the sheet changes.
     */
    public static final int[] smallNumberOffsets = {4, 5, 4};
    private static Image bigNumberImage;
    /**
     * Passed with bigNumberImage, and with its scaled variant on unselected role cards, to every
     * big-digit drawNumber call here.
     */
    public static final int[] bigNumberOffsets = {6, 7, 5};

    private static Image backForwardImage;

    /**
     * Four colors handed to DrawUtil.drawBarFrame for the frame drawn behind each bar in
     * drawItemCard and drawItemCardNoText.
     */
    private static final int[] barColors = {0x496D66, 0x60817B, 0xA2E0D4, 0x60817B};

    private static Image verMoveSignImage;
    private static Image horMoveSignImage;
    private static Image attNameAltImage;
    private static Image attIconImage;
    private static Image attNameSmallImage;
    private static Image roleNameSmallImage;
    private static Image bigNumberScaledImage;
    private static Image smallNumberScaledImage;
    private static Image itemIconImage;
    private static Image itemSelImage;
    private static Image moneySignImage;

    /**
     * Indexed [role.type][state]. Slot 0 is drawn and animated for the selected role card, slot 1
     * for the others. It stays null when loadImages runs without sprites, and drawRoleCards then
     * shifts its text upward.
     */
    private static RoleSprite[][] roleSprites;
    /**
     * Three-shade gradients for the bar fill. drawRoleCards and the HUD use Full for HP and Mid
     * for MP, the selected card also uses Low for experience, and Empty greys out the bars of
     * unselected cards.
     */
    public static final int[] hpBarColorsFull = {0xD74F52, 0xC64447, 0x972C2F};
    public static final int[] hpBarColorsMid = {0x4F7BD7, 0x446EC6, 0x2C4F97};
    public static final int[] hpBarColorsLow = {0xE2B352, 0xD2A448, 0xA47E33};
    public static final int[] hpBarColorsEmpty = {0x8F9195, 0x838487, 0x5D6065};


    /**
     * Loads the menu image set. The four loadImageVariant(..., 1) calls load second copies of the
     * role-name, attribute-name and number sheets, which drawRoleCards uses for cards that are not
     * selected. Battle-only images are not touched here.
     */
    public static void loadImages(boolean withSprites) {
        backForwardImage = ResourceLoader.loadImage("/ui_backforward.png");
        rightMenuImage = ResourceLoader.loadImage("/ui_rightmenu.png");

        roleNameImage = ResourceLoader.loadImage("/ui_roleattname.png");
        attNameImage = ResourceLoader.loadImage("/ui_attnamestr.png");
        bigNumberImage = ResourceLoader.loadImage("/ui_bignumber.png");
        smallNumberImage = ResourceLoader.loadImage("/ui_smallnumber.png");
        verMoveSignImage = ResourceLoader.loadImage("/ui_verMoveSign.png");
        horMoveSignImage = ResourceLoader.loadImage("/ui_horMoveSign.png");

        attNameAltImage = ResourceLoader.loadImage("/ui_attnamestr_2.png");
        attIconImage = ResourceLoader.loadImage("/ui_atticon.png");
        attNameSmallImage = ResourceLoader.loadImageVariant("/ui_attnamestr.png", 1);
        roleNameSmallImage = ResourceLoader.loadImageVariant("/ui_roleattname.png", 1);
        bigNumberScaledImage = ResourceLoader.loadImageVariant("/ui_bignumber.png", 1);
        smallNumberScaledImage = ResourceLoader.loadImageVariant("/ui_smallnumber.png", 1);
        itemIconImage = ResourceLoader.loadImage("/ui_itemicon.png");
        itemSelImage = ResourceLoader.loadImage("/ui_itemsel.png");
        moneySignImage = ResourceLoader.loadImage("/ui_moneysign.png");

        // Sprites are built only on request. reloadImages passes false, so after releaseImages the
        // card page runs without portraits until loadImages(true) is called again.
        if (withSprites) {
            roleSprites = new RoleSprite[3][2];

            for (int i = 0; i < roleSprites.length; i++) {
                roleSprites[i][0] = new RoleSprite("/f_role0" + (i + 1), 0, true);

                // With inactive sprites enabled, slot 1 loads its own state-1 animation. Otherwise
                // it is a copy of slot 0, so unselected cards show the same art but do not advance
                // it, because only slot 0 receives nextFrame in drawRoleCards.
                if (GameState.useInactiveSprites) {
                    roleSprites[i][1] = new RoleSprite("/f_role0" + (i + 1), 1, true);
                } else {
                    roleSprites[i][1] = roleSprites[i][0].copy();
                }
            }
        }
    }

    /**
     * Drops the menu image references so they can be collected. After this call, the draw methods
     * that use these images unguarded must not run until loadImages has run again.
     */
    public static void releaseImages() {
        backForwardImage = null;
        rightMenuImage = null;
        roleNameImage = null;

        attNameImage = null;
        bigNumberImage = null;
        smallNumberImage = null;
        verMoveSignImage = null;
        horMoveSignImage = null;

        attNameAltImage = null;
        attIconImage = null;
        itemIconImage = null;
        itemSelImage = null;
        moneySignImage = null;

        // Each sprite gets release() before its slot is nulled, so sprite-held resources are freed
        // and not merely unreferenced. The null check covers a set loaded without sprites.
        if (roleSprites != null) {
            for (int i = 0; i < roleSprites.length; i++) {
                for (int j = 0; j < roleSprites[i].length; j++) {
                    roleSprites[i][j].release();
                    roleSprites[i][j] = null;
                }
            }

            roleSprites = null;
        }

        attNameSmallImage = null;
        roleNameSmallImage = null;
        bigNumberScaledImage = null;
        smallNumberScaledImage = null;
    }

    /**
     * Draws the three-column role overview. selected is a card index, or -1 when focus is on the
     * tab strip. For -1, drawPage receives drawSign true so the active tab is highlighted and no
     * card is. Each card shows name, portrait, level, HP and MP bars, and experience text.
     */
    public static void drawRoleCards(Role[] roles, int selected) {
        boolean hasSelection = false;

        if (selected == -1) {
            hasSelection = true;
        }

        drawPage(null, true, 0, hasSelection, true);

        final int CARDS_START_X = 10;
        final int CARDS_START_Y = 34;
        // Cards split the page width less a 10 px margin per side into three; a 176 px page, for
        // example, gives (176 - 20) / 3 = 52 px per card, and card i starts at 10 + 52 * i.
        final int CARD_W = (DrawUtil.pageWidth() - CARDS_START_X * 2) / 3;
        final int CARD_H = 151;
        final int NAME_Y = 44;
        final int PORTRAIT_Y = 107;
        final int LEVEL_LABEL_X = 14;
        final int LEVEL_LABEL_Y = 122;
        final int LEVEL_NUM_X = 41;
        final int HP_LABEL_Y = 125;
        final int BAR_Y_1 = 138;
        final int BAR_W = 42;
        final int BAR_H = 5;
        final int[] ROLE_PORTRAIT_OFFSET_X = {0, -5, -3};

        int bodyOffset = 0;

        // Without portraits the level, bar and experience rows move 30 px up to fill the space the
        // sprite would take.
        if (roleSprites == null) {
            bodyOffset = -30;
        }

        for (int i = 0; i < roles.length; i++) {
            int courrentX = i * CARD_W;
            Role role = roles[i];
            Image roleNameImgUsed = roleNameImage;
            Image attNameImgUsed = attNameImage;
            Image bigNumberImgUsed = bigNumberImage;
            Image smallNumberImgUsed = smallNumberImage;

            // The selected card gets a selection frame and full-size sheets; every other card
            // switches to the variant sheets loaded in loadImages.
            if (selected == i) {
                DrawUtil.drawSelection(CARDS_START_X + i * CARD_W, CARDS_START_Y, CARD_W, CARD_H, true);
            } else {
                roleNameImgUsed = roleNameSmallImage;
                attNameImgUsed = attNameSmallImage;
                bigNumberImgUsed = bigNumberScaledImage;
                smallNumberImgUsed = smallNumberScaledImage;
            }

            // role.type indexes roleSprites, ROLE_PORTRAIT_OFFSET_X and the three-frame role-name
            // sheet, so it must be 0, 1 or 2. Only the selected card's sprite advances a frame per
            // call, which animates just that portrait.
            if (roleSprites != null) {
                RoleSprite sprite;
                if (selected == i) {
                    sprite = roleSprites[role.type][0];
                    sprite.nextFrame();
                } else {
                    sprite = roleSprites[role.type][1];
                }

                // The sprite is centred in its card column, then nudged by a per-type pixel
                // offset.
                sprite.x = CARDS_START_X + (CARD_W >> 1) + courrentX + ROLE_PORTRAIT_OFFSET_X[role.type];
                sprite.y = PORTRAIT_Y;
                sprite.draw(0, 0);
            }

            // Frame row role.type of the 1 x 3 role-name sheet, centred over the card. The rows
            // that follow use frames 0 to 3 of the 1 x 5 attribute-label sheet.
            DrawUtil.drawFrame(roleNameImgUsed, 1, 3, 0, role.type, CARDS_START_X + (CARD_W >> 1) + courrentX, NAME_Y, 3);
            DrawUtil.drawFrame(attNameImgUsed, 1, 5, 0, 0, LEVEL_LABEL_X + courrentX, LEVEL_LABEL_Y + bodyOffset, 36);
            String levelStr = Integer.toString(role.level);

            // Levels below 10 are zero-padded to two digits, so level 7 is drawn as "07" and the
            // column width stays fixed.
            if (role.level < 10) {
                levelStr = "0" + levelStr;
            }

            DrawUtil.drawNumber(bigNumberImgUsed, levelStr, bigNumberOffsets, LEVEL_NUM_X + courrentX, LEVEL_LABEL_Y + bodyOffset, 36);
            DrawUtil.drawFrame(attNameImgUsed, 1, 5, 0, 1, LEVEL_LABEL_X + courrentX, HP_LABEL_Y + bodyOffset, 20);
            // Unselected cards draw all three bars in grey; only the selected card gets the HP, MP
            // and experience colors.
            int[] hpColors = hpBarColorsEmpty;
            int[] spColors = hpBarColorsEmpty;
            int[] expColors = hpBarColorsEmpty;

            if (selected == i) {
                hpColors = hpBarColorsFull;
                spColors = hpBarColorsMid;
                expColors = hpBarColorsLow;
            }

            // drawUpNum is false and drawBottomHP is true, so only the bar is drawn, with no
            // "cur/max" text. maxHp must be non-zero because drawItemCard divides by it.
            drawItemCard(LEVEL_LABEL_X + courrentX, BAR_Y_1 + bodyOffset, BAR_W, BAR_H, role.hp, role.maxHp, hpColors, false, true);
            DrawUtil.drawFrame(attNameImgUsed, 1, 5, 0, 2, LEVEL_LABEL_X + courrentX, 145 + bodyOffset, 20);
            drawItemCard(LEVEL_LABEL_X + courrentX, 158 + bodyOffset, BAR_W, BAR_H, role.mp, role.maxMp, spColors, false, true);
            DrawUtil.drawFrame(attNameImgUsed, 1, 5, 0, 3, LEVEL_LABEL_X + courrentX, 165 + bodyOffset, 20);

            // Level 60 and above shows "-/-". Below that, role.level indexes GameState.expThresholds,
            // so the table must cover every such level. drawBottomHP is false here, so only the
            // text is drawn and no division happens.
            if (role.level >= 60) {
                drawItemCardNoText(LEVEL_LABEL_X + courrentX, 178 + bodyOffset, BAR_W, BAR_H, -1, -1, expColors, true, false);
            } else {
                drawItemCardNoText(LEVEL_LABEL_X + courrentX, 178 + bodyOffset, BAR_W, BAR_H, role.exp, GameState.expThresholds[role.level], expColors, true, false);
            }
        }
    }

    /**
     * Draws the cards first and the tab titles last, so the titles sit on top of the tab strip
     * that drawPage drew.
     */
    public static void drawRolePage(Role[] roles, int tab, int selected) {
        drawRoleCards(roles, selected);
        DrawUtil.drawTabTitles(null, MainGameScreen.tabTitles, tab, false);
    }

    /**
     * Shows one role's header with a two-column list: item names on the left (105 px) and subTitle
     * entries on the right (53 px). Rows are 26 px high and spaced 29 px apart from y 73.
     * drawSign[0] and drawSign[1] are the up and down move-sign flags.
     */
    public static void drawSelectList(Role[] roles, int currentRole, int selected, String[] items, String currentText, final boolean[] drawSign, String[] subTitle) {
        Role role = roles[currentRole];
        drawPage(null, true, 0, false, false);
        drawRoleHeader(role);
        drawMoveSigns(drawSign[0], drawSign[1]);
        drawScrollingTitle(currentText, false);

        final int ITEM_LEFT_LIST_X = 9;
        final int ITEM_LEFT_LIST_Y = 73;
        final int ITEM_WIDTH = 105;
        final int ITEM_HEIGHT = 26;
        final int ITEM_RIGHT_LIST_X = ITEM_LEFT_LIST_X + ITEM_WIDTH + 1;
        final int ITEM_RIGHT_LIST_Y = ITEM_LEFT_LIST_Y;
        final int ITEM_RIGHT_LIST_WIDTH = 53;
        final int ITEM_RIGHT_LIST_HEIGHT = ITEM_HEIGHT;

        for (int i = 0; i < items.length; i++) {
            int[] txtcolor_left = DrawUtil.textColors;
            int[] txtcolor_right = DrawUtil.textColors;

            if (i == selected) {
                txtcolor_left = DrawUtil.textColors;
                txtcolor_right = DrawUtil.textColors;
            }

            // The list stops at the first empty name, so entries after a gap are never drawn.
            // subTitle needs an entry for every row up to that point.
            if (ResourceLoader.isEmpty(items[i])) {
                break;
            }

            if (i == selected) {
                DrawUtil.drawSelectedCell(ITEM_LEFT_LIST_X, ITEM_LEFT_LIST_Y + i * (ITEM_HEIGHT + 3), ITEM_WIDTH, ITEM_HEIGHT, true, true);
            } else {
                DrawUtil.drawCell(ITEM_LEFT_LIST_X, ITEM_LEFT_LIST_Y + i * (ITEM_HEIGHT + 3), ITEM_WIDTH, ITEM_HEIGHT, true, true);
            }

            if (i == selected) {
                DrawUtil.drawTextInBox(items[i], ITEM_LEFT_LIST_X, ITEM_LEFT_LIST_Y + i * (ITEM_HEIGHT + 3), ITEM_WIDTH, ITEM_HEIGHT, txtcolor_right);
            } else {
                DrawUtil.drawTextInBox(items[i], ITEM_LEFT_LIST_X, ITEM_LEFT_LIST_Y + i * (ITEM_HEIGHT + 3), ITEM_WIDTH, ITEM_HEIGHT, txtcolor_left);
            }

            if (i == selected) {
                DrawUtil.drawSelectedCell(ITEM_RIGHT_LIST_X, ITEM_RIGHT_LIST_Y + i * (ITEM_RIGHT_LIST_HEIGHT + 3), ITEM_RIGHT_LIST_WIDTH, ITEM_RIGHT_LIST_HEIGHT, true, true);
            } else {
                DrawUtil.drawCell(ITEM_RIGHT_LIST_X, ITEM_RIGHT_LIST_Y + i * (ITEM_RIGHT_LIST_HEIGHT + 3), ITEM_RIGHT_LIST_WIDTH, ITEM_RIGHT_LIST_HEIGHT, true, true);
            }

            if (i == selected) {
                DrawUtil.drawTextInBox(subTitle[i], ITEM_RIGHT_LIST_X, ITEM_RIGHT_LIST_Y + i * (ITEM_RIGHT_LIST_HEIGHT + 3), ITEM_RIGHT_LIST_WIDTH, ITEM_RIGHT_LIST_HEIGHT, txtcolor_right);
            } else {
                DrawUtil.drawTextInBox(subTitle[i], ITEM_RIGHT_LIST_X, ITEM_RIGHT_LIST_Y + i * (ITEM_RIGHT_LIST_HEIGHT + 3), ITEM_RIGHT_LIST_WIDTH, ITEM_RIGHT_LIST_HEIGHT, txtcolor_left);
            }
        }

        // The left and right arrows appear only when there is more than one role to page through.
        if (roles.length > 1) {
            drawSideSigns();
        }
    }

    /**
     * Item view for one role. The stat numbers use the centred layout (mode false), and the
     * equipment slots are drawn in the right-hand panel.
     */
    public static void drawRoleItems(Role[] roles, int currentRole, Item[] items, int selected, boolean drawUSign, boolean drawDSign) {
        Role role = roles[currentRole];
        drawPage(null, true, 0, false, false);
        drawRoleHeader(role);
        drawRoleStatNumbers(role, false);
        drawItemSlots(items, selected);

        if (roles.length > 1) {
            drawSideSigns();
        }

        drawMoveSigns(drawUSign, drawDSign);
    }

    /**
     * Detail view for one role. The stat numbers use the left-aligned layout (mode true) beside an
     * option list, and name_val numbers are drawn at fixed vertical offsets from y 104.
     */
    public static void drawRoleDetail(Role[] roles, int currentRole, Item[] items, int item_select, String[] curr_menu_types, int selected, String name, String[] name_val, boolean drawUSign, boolean drawDSign) {
        Role role = roles[currentRole];
        drawPage(null, true, 0, false, false);
        drawRoleHeader(role);
        drawRoleStatNumbers(role, true);
        drawOptionList(curr_menu_types, selected);
        final int NAME_NUMS_X = 58;
        final int NAME_NUMS_Y = 104;
        // name_val indexes this table, so it may hold at most five entries. Entry i is drawn at y
        // 104 + offset; for example, entry 3 is drawn at y 144.
        final int[] NAME_NUMS_OFFSETS = {0, 10, 23, 40, 57};
        final int NAME_NUMS_LEN = name_val.length;

        for (int i = 0; i < NAME_NUMS_LEN; i++) {
            if (!ResourceLoader.isEmpty(name_val[i])) {
                DrawUtil.drawNumber(bigNumberImage, name_val[i], bigNumberOffsets, NAME_NUMS_X, NAME_NUMS_Y + NAME_NUMS_OFFSETS[i], 20);
            }
        }

        drawMoveSigns(drawUSign, drawDSign);
    }

    /**
     * Draws one 82 x 21 row per equipment slot from (85, 76). The selection frame is drawn before
     * the icon and name, so they stay visible on top of it.
     */
    private static void drawItemSlots(Item[] items, int item_select) {
        final int ITEM_START_X = 85;
        final int ITEM_START_Y = 76;
        final int ITEM_W = 82;
        final int ITEM_H = 21;
        final int ICON_X = 94;
        final int NAME_X = 103;
        final int TEXT_Y = 86;

        for (int i = 0; i < items.length; i++) {
            if (item_select == i) {
                DrawUtil.drawSelection(ITEM_START_X, ITEM_START_Y + i * ITEM_H, ITEM_W, ITEM_H, true);
            }

            // The icon sheet is cut into items.length equal horizontal bands, and band i is drawn
            // for slot i. With an 80 px sheet and four slots, slot 2 reads the 20 px band starting
            // at y 40, so the sheet must hold exactly one band per slot.
            DrawUtil.drawRegion(attIconImage, 0, i * attIconImage.getHeight() / items.length, attIconImage.getWidth(), attIconImage.getHeight() / items.length,
                    DrawUtil.transform(false, false), ICON_X, TEXT_Y + i * ITEM_H, 3);

            // Empty slots keep their icon but show no name.
            if (items[i] != null) {
                int txtcolor_down = 16777215;

                if (item_select == i) {
                    txtcolor_down = 16777215;
                }

                DrawUtil.drawColoredString(items[i].name, NAME_X, TEXT_Y + i * ITEM_H, 6, txtcolor_down);
            }
        }
    }

    /**
     * A fixed 81 x 104 panel at (86, 76) with one row every 21 px. Text is left/vertically centred
     * at y 94 + 21 * i, and empty entries still take up their row.
     */
    private static void drawOptionList(String[] curr_menu_types, int selected) {
        final int LIST_W = 81;
        final int LIST_H = 104;
        final int LIST_START_X = 86;
        final int LIST_START_Y = 76;
        final int OPTIONS_CURRENT_X = 93;
        final int R_W = 73;
        final int R_H = 20;
        final int OPTIONS_BLOCK_Y = 21;

        DrawUtil.drawCell(LIST_START_X, LIST_START_Y, LIST_W, LIST_H, true, false);

        for (int i = 0; i < curr_menu_types.length; i++) {
            if (selected != i) {
                DrawUtil.setColor(16777215);
            } else {
                // The selected row gets a 73 x 20 selection box at (90, 84 + 21 * i), drawn before
                // its text so the text lies on top.
                DrawUtil.drawSelection(90, 84 + i * OPTIONS_BLOCK_Y, R_W, R_H, false);
                DrawUtil.setColor(16777215);
            }

            if (!ResourceLoader.isEmpty(curr_menu_types[i])) {
                DrawUtil.drawString(curr_menu_types[i], OPTIONS_CURRENT_X, 94 + i * OPTIONS_BLOCK_Y, 6);
            }
        }
    }

    /**
     * Draws the five attribute labels from the alternate 1 x 5 label sheet with their values. mode
     * true puts the numbers left-aligned at x 35; false centres them at x 53.
     */
    private static void drawRoleStatNumbers(Role role, boolean mode) {
        final int LABEL_X = 10;
        final int FRAMES = 5;

        // Band 0 of the five-band sheet is the level label at y 86; band 1 at y 106 labels the
        // attack and defence values, which are stacked 10 px apart from y 104.
        DrawUtil.drawRegion(attNameAltImage, 0, 0, attNameAltImage.getWidth(), attNameAltImage.getHeight() / FRAMES,
                DrawUtil.transform(false, false), LABEL_X, 86, 20);
        DrawUtil.drawNumber(bigNumberImage, Integer.toString(role.level), bigNumberOffsets, 53, 92, 3);
        DrawUtil.drawRegion(attNameAltImage, 0, attNameAltImage.getHeight() / FRAMES, attNameAltImage.getWidth(), attNameAltImage.getHeight() / FRAMES,
                DrawUtil.transform(false, false), LABEL_X, 106, 20);
        String[] values = {Integer.toString(role.attack), Integer.toString(role.defense)};

        if (mode) {
            for (int i = 0; i < values.length; i++) {
                DrawUtil.drawNumber(bigNumberImage, values[i], bigNumberOffsets, 35, 104 + i * 10, 20);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                DrawUtil.drawNumber(bigNumberImage, values[i], bigNumberOffsets, 53, 104 + i * 10, 17);
            }
        }

        // critRate and dodgeRate are shown divided by 100 with integer division, so a stored 2550
        // is shown as 25. These three values use sheet bands 2, 3 and 4, 17 px apart from y 124.
        String[] rates = {Integer.toString(role.agility), Integer.toString(role.critRate / 100), Integer.toString(role.dodgeRate / 100)};

        for (int i = 0; i < rates.length; i++) {
            DrawUtil.drawRegion(attNameAltImage, 0, (i + 2) * attNameAltImage.getHeight() / FRAMES, attNameAltImage.getWidth(), attNameAltImage.getHeight() / FRAMES,
                    DrawUtil.transform(false, false), LABEL_X, 124 + i * 17, 20);

            if (mode) {
                DrawUtil.drawNumber(bigNumberImage, rates[i], bigNumberOffsets, 35, 127 + i * 17, 20);
            } else {
                DrawUtil.drawNumber(bigNumberImage, rates[i], bigNumberOffsets, 53, 127 + i * 17, 17);
            }
        }
    }

    /**
     * Top block of a role page: the name image (or text fallback) and the HP and MP bars with
     * their "cur/max" numbers.
     */
    private static void drawRoleHeader(Role role) {
        final int HEADER_X = 15;
        final int HEADER_Y = 41;
        final int HEADER_W = 66;
        final int HEADER_H = 25;
        final int NAME_LEN = 3;
        final int BLOCK_ATTNAME_Y = 15;
        final int BLOCK_ATTVALUE_START_X = 117;
        final int BLOCK_ATTVALUE_W = 45;
        final int BLOCK_ATTVALUE_H = 11;
        final int ATT_NUM_AXIS_X = 90;
        final int ATT_NUM_AXIS_Y = 40;
        final int ATT_NUM_COUNT = 5;

        // The name sheet is cut into three bands, and role.type picks one; without the sheet, the
        // role's name string is drawn in a 66 x 25 box at (15, 41).
        if (roleNameImage != null) {
            int frame = roleNameImage.getHeight() / NAME_LEN;
            DrawUtil.drawRegion(roleNameImage, 0, frame * role.type, roleNameImage.getWidth(), frame, DrawUtil.transform(false, false), 48, 53, 3);
        } else {
            DrawUtil.drawTextInBox(role.name, HEADER_X, HEADER_Y, HEADER_W, HEADER_H, DrawUtil.textColors);
        }

        // Bands 1 and 2 of the five-band attribute sheet label the two bars, 15 px apart, starting
        // at (90, 40).
        for (int i = 0; i < 2; i++) {
            DrawUtil.drawRegion(attNameImage, 0, (i + 1) * attNameImage.getHeight() / ATT_NUM_COUNT, attNameImage.getWidth(), attNameImage.getHeight() / ATT_NUM_COUNT,
                    DrawUtil.transform(false, false), ATT_NUM_AXIS_X, ATT_NUM_AXIS_Y + i * BLOCK_ATTNAME_Y, 20);
        }

        // drawUpNum and drawBottomHP are both true, so each bar gets its number above; maxHp and
        // maxMp must be non-zero for the fill division.
        drawItemCard(BLOCK_ATTVALUE_START_X, HEADER_Y, BLOCK_ATTVALUE_W, BLOCK_ATTVALUE_H, role.hp, role.maxHp, hpBarColorsFull, true, true);
        drawItemCard(BLOCK_ATTVALUE_START_X, HEADER_Y + BLOCK_ATTNAME_Y, BLOCK_ATTVALUE_W, BLOCK_ATTVALUE_H, role.mp, role.maxMp, hpBarColorsMid, true, true);
    }

    /**
     * Grid page with the active tab highlighted and the gold total shown.
     */
    public static void drawGridPage(int tab, int[] imgitems, String[] numitems, String name, int grid_select, boolean drawUSign, boolean drawDSign) {
        drawPage(null, true, tab, true, true);
        drawGrid(imgitems, numitems, name, grid_select, drawUSign, drawDSign);
    }

    /**
     * Same grid, but drawPage is told to skip the tab highlight and the gold line.
     */
    public static void drawGridPageNoClear(int tab, int[] imgitems, String[] numitems, String name, int grid_select, boolean drawUSign, boolean drawDSign) {
        drawPage(null, true, tab, false, false);
        drawGrid(imgitems, numitems, name, grid_select, drawUSign, drawDSign);
    }

    /**
     * Draws a fixed 4 x 5 grid of 24 px cells, 29 px apart across and 28 px apart down from (18,
     * 43), plus the scrolling name bar and move signs. Cell index is row * 5 + column.
     */
    public static void drawGrid(int[] imgitems, String[] numitems, String name, int grid_select, boolean drawUSign, boolean drawDSign) {
        final int GRID_START_X = 18;
        final int GRID_START_Y = 43;
        final int GRID_W = 24;
        final int GRID_H = 24;
        final int GRID_INTERVALX = 29;
        final int GRID_INTERVALY = 28;
        final int ITEMS_X = GRID_W / 2;
        final int ITEMS_Y = GRID_H / 2;
        final int NUMITEM_OFFSETY = -(GRID_H / 8);
        final int NUMITEM_OFFSETX = -(GRID_W / 8);
        int itemr = 0;

        while (itemr < 4) {
            for (int j = 0; j < 5; j++) {
                // For example, row 2, column 3 gives index 13, drawn at x 18 + 3 * 29 = 105, y 43
                // + 2 * 28 = 99.
                int cind = itemr * 5 + j;
                int tmpx = GRID_START_X + j * GRID_INTERVALX;
                int tmpy = GRID_START_Y + itemr * GRID_INTERVALY;
                DrawUtil.drawCell(tmpx, tmpy, GRID_W, GRID_H, true, true);

                // Cells past the end of imgitems, or holding -1, stay empty. Any other value picks
                // a frame from the 30-column icon strip, and numitems must hold a string at the
                // same index.
                if (cind < imgitems.length && (imgitems[cind] != -1)) {
                    DrawUtil.drawFrame(itemIconImage, 30, 1, imgitems[cind], 0, tmpx + ITEMS_X, tmpy + ITEMS_Y, 3);
                    // The count is right/bottom-anchored 3 px (24 / 8) inside the cell's
                    // lower-right corner.
                    DrawUtil.drawNumber(bigNumberImage, numitems[cind], bigNumberOffsets, tmpx + GRID_W + NUMITEM_OFFSETX, tmpy + GRID_H + NUMITEM_OFFSETY, 40);
                }

                // grid_select outside 0 to 19 highlights nothing. Without a highlight image, a red
                // rectangle outlines the cell.
                if (cind == grid_select) {
                    if (itemSelImage != null) {
                        DrawUtil.drawImageInBox(itemSelImage, tmpx, tmpy, GRID_W, GRID_H);
                    } else {
                        DrawUtil.drawRect(tmpx, tmpy, GRID_W, GRID_H, 0xff0000);
                    }
                }
            }

            itemr++;
        }

        drawScrollingTitle(name, false);
        drawMoveSigns(drawUSign, drawDSign);
    }

    /**
     * Full-width option list on tab 3. selected -1 means focus is on the tab strip, so the tab is
     * highlighted, the gold line is shown and no move sign appears.
     */
    public static void drawOptionMenu(int selected, String[] options) {
        if (selected == -1) {
            drawPage(null, true, 3, true, true);
        } else {
            drawPage(null, true, 3, false, false);
        }

        final int ITEM_START_X = 24;
        final int ITEM_START_Y = 34;
        final int ITEM_W = DrawUtil.pageWidth() - ITEM_START_X * 2;
        final int ITEM_H = 24;
        final int ITEM_OFFSET = ITEM_H + 1;
        final int ITEM_NUM = options.length;
        boolean drawUSign = true;
        boolean drawDSign = false;

        for (int i = 0; i < ITEM_NUM; i++) {
            if (selected == i) {
                DrawUtil.drawSelectedCell(ITEM_START_X, ITEM_START_Y + ITEM_OFFSET * i, ITEM_W, ITEM_H, true, true);
            } else {
                DrawUtil.drawCell(ITEM_START_X, ITEM_START_Y + ITEM_OFFSET * i, ITEM_W, ITEM_H, true, true);
            }

            DrawUtil.drawTextInBoxColored(options[i], ITEM_START_X, ITEM_START_Y + ITEM_OFFSET * i, ITEM_W, ITEM_H, 0xffffff);
        }

        // The sign shows "up" for every row except the last, where it flips to "down";
        // drawMoveSigns shows at most one sign.
        if (selected == ITEM_NUM - 1) {
            drawUSign = false;
            drawDSign = true;
        }

        if (selected != -1) {
            drawMoveSigns(drawUSign, drawDSign);
        }
    }

    /**
     * Resets the image-dialog scroll. The two start values equal the text-box heights
     * drawImageDialog uses: 46 below a picture, 110 without one.
     */
    public static void setScrollForImage(Image image) {
        if (image == null) {
            scrollOffset = 110;
        } else {
            scrollOffset = 46;
        }
    }

    /**
     * Draws a picture centred at the top of tab 3's page, with a scrolling text box under it. Each
     * call moves scrollOffset by one, so repeated frames scroll the lines. The box width is
     * weight_sub + 8, centred on the page.
     */
    public static void drawImageDialog(Image image, String[] textlabel, int weight_sub) {
        drawPage(null, true, 3, false, false);

        final int ROLEIMAGE_X = DrawUtil.pageWidth() >> 1;
        final int ROLEIMAGE_Y = 39;
        final int IANCHOR = 17;

        if (image != null) {
            DrawUtil.drawImage(image, ROLEIMAGE_X, ROLEIMAGE_Y, IANCHOR);
        }

        final int MARGIN = 8;
        final int INTERVAL = 5;
        final int DALOGACHOR = 3;
        final int DIALOG_W = weight_sub + MARGIN;
        final int DIALOG_START_X = (DrawUtil.pageWidth() - DIALOG_W) >> 1;
        int dialogY = 133;
        int dialogH = 46;

        // Without a picture, the text box starts higher (y 50) and is taller (110 px), matching
        // the 110 start value in setScrollForImage.
        if (image == null) {
            dialogY = 50;
            dialogH = 110;
        }

        // The clip is 10 px wider than the box on each side and is reset right after, so later
        // drawing is not clipped.
        DrawUtil.setClip(DIALOG_START_X - 10, dialogY, DIALOG_W + 20, dialogH);

        DrawUtil.drawScrollingLines(textlabel, DIALOG_START_X, dialogY, DIALOG_W, dialogH, scrollOffset, MARGIN, INTERVAL, 16777215, false);

        DrawUtil.resetClip();

        // The comparison uses the value before the decrement. Once the offset falls below minus
        // the text's height (lines * (fontHeight + 3)), the scroll restarts; four lines in a 12 px
        // font wrap after passing -60. scrollOffset is 0 until setScrollForImage runs.
        if (scrollOffset-- < -textlabel.length * (DrawUtil.fontHeight() + DALOGACHOR)) {
            setScrollForImage(image);
        }
    }

    /**
     * Reloads the menu set without sprites, so roleSprites keeps its current contents (null after
     * releaseImages).
     */
    public static void reloadImages() {
        loadImages(false);
    }

    public static void resetImages() {
        releaseImages();
    }

    /**
     * A titled page: the non-empty title makes drawPage draw a header instead of tabs. The 162 x
     * 132 area shows img scaled into the box, or mainmenu_label as centred text when img is null.
     */
    public static void drawInfoPanel(String title_label, String mainmenu_label, String subtitle, Image img) {
        drawPage(title_label, true, 0, false, false);
        final int IMG_BACKGROUND_START_X = 7;
        final int IMG_BACKGROUND_START_Y = 31;
        final int IMG_BACKGROUND_W = 162;
        final int IMG_BACKGROUND_H = 132;

        if (img != null) {
            DrawUtil.drawImageInBox(img, IMG_BACKGROUND_START_X, IMG_BACKGROUND_START_Y, IMG_BACKGROUND_W, IMG_BACKGROUND_H);
        } else {
            DrawUtil.drawTextInBox(mainmenu_label, IMG_BACKGROUND_START_X, IMG_BACKGROUND_START_Y, IMG_BACKGROUND_W, IMG_BACKGROUND_H, DrawUtil.textColors);
        }

        drawScrollingTitle(subtitle, false);
    }

    /**
     * Titled variant of drawTwoColumnList. The two visibility flags become its up and down
     * move-sign flags.
     */
    public static void drawTwoColumnDialog(String title_label, String[] leftItem, String[] rightItem, int currentItem, boolean leftSignVisible, boolean rightSignVisible, String subtitle_label) {
        drawPage(title_label, true, 0, false, false);
        drawTwoColumnList(leftItem, rightItem, subtitle_label, currentItem, leftSignVisible, rightSignVisible);
    }

    /**
     * Paired rows from y 40, 29 px apart: leftItem in a 101 px cell and rightItem in a 57 px cell
     * beside it. A null left entry skips its row but keeps the spacing of later rows, and
     * rightItem is read at the same index.
     */
    public static void drawTwoColumnList(String[] leftItem, String[] rightItem, String subtitle_label, int currentItem, boolean drawUSign, boolean drawDSign) {
        final int ITEM_LEFT_LIST_X = 9;
        final int ITEM_LEFT_LIST_Y = 40;
        final int ITEM_WIDTH = 101;
        final int ITEM_HEIGHT = 26;
        final int ITEM_RIGHT_LIST_X = ITEM_LEFT_LIST_X + ITEM_WIDTH + 1;
        final int ITEM_RIGHT_LIST_Y = ITEM_LEFT_LIST_Y;
        final int ITEM_RIGHT_LIST_WIDTH = 57;
        final int ITEM_RIGHT_LIST_HEIGHT = ITEM_HEIGHT;
        final int ITEM_RIGHT_LIST_OFFSETY = ITEM_HEIGHT + 3;
        int txtcolor_left;
        boolean left;

        for (int i = 0; i < leftItem.length; i++) {
            if (leftItem[i] != null) {
                txtcolor_left = 0xffffff;
                left = false;
                if (i == currentItem) {
                    left = true;
                }

                if (left) {
                    DrawUtil.drawSelectedCell(ITEM_LEFT_LIST_X, ITEM_LEFT_LIST_Y + i * ITEM_RIGHT_LIST_OFFSETY, ITEM_WIDTH, ITEM_HEIGHT, true, true);
                    DrawUtil.drawSelectedCell(ITEM_RIGHT_LIST_X, ITEM_RIGHT_LIST_Y + i * ITEM_RIGHT_LIST_OFFSETY, ITEM_RIGHT_LIST_WIDTH, ITEM_RIGHT_LIST_HEIGHT, true, true);
                    DrawUtil.drawTextInBoxColored(leftItem[i], ITEM_LEFT_LIST_X, ITEM_LEFT_LIST_Y + i * ITEM_RIGHT_LIST_OFFSETY, ITEM_WIDTH, ITEM_HEIGHT, txtcolor_left);
                    DrawUtil.drawTextInBoxColored(rightItem[i], ITEM_RIGHT_LIST_X, ITEM_RIGHT_LIST_Y + i * ITEM_RIGHT_LIST_OFFSETY, ITEM_RIGHT_LIST_WIDTH, ITEM_RIGHT_LIST_HEIGHT, txtcolor_left);
                } else {
                    DrawUtil.drawCell(ITEM_LEFT_LIST_X, ITEM_LEFT_LIST_Y + i * ITEM_RIGHT_LIST_OFFSETY, ITEM_WIDTH, ITEM_HEIGHT, true, true);
                    DrawUtil.drawCell(ITEM_RIGHT_LIST_X, ITEM_RIGHT_LIST_Y + i * ITEM_RIGHT_LIST_OFFSETY, ITEM_RIGHT_LIST_WIDTH, ITEM_RIGHT_LIST_HEIGHT, true, true);
                    DrawUtil.drawTextInBoxColored(leftItem[i], ITEM_LEFT_LIST_X, ITEM_LEFT_LIST_Y + i * ITEM_RIGHT_LIST_OFFSETY, ITEM_WIDTH, ITEM_HEIGHT, txtcolor_left);
                    DrawUtil.drawTextInBoxColored(rightItem[i], ITEM_RIGHT_LIST_X, ITEM_RIGHT_LIST_Y + i * ITEM_RIGHT_LIST_OFFSETY, ITEM_RIGHT_LIST_WIDTH, ITEM_RIGHT_LIST_HEIGHT, txtcolor_left);
                }
            }
        }

        drawScrollingTitle(subtitle_label, false);
        drawMoveSigns(drawUSign, drawDSign);
    }

    /**
     * Loads the battle HUD images, calling GameState.showTip with 5, 20 and 25 between groups of
     * loads. headImages is indexed by role type 0 to 2 in drawCharacterRow.
     */
    public static void loadBattleImages() {
        GameState.showTip(5);
        roleNameImage = ResourceLoader.loadImage("/ui_roleattname.png");
        bigNumberImage = ResourceLoader.loadImage("/ui_bignumber.png");
        smallNumberImage = ResourceLoader.loadImage("/ui_smallnumber.png");
        gasImage = ResourceLoader.loadImage("/ui_gas.png");
        gasBackImage = ResourceLoader.loadImage("/ui_gasBack.png");
        verMoveSignImage = ResourceLoader.loadImage("/ui_verMoveSign.png");
        GameState.showTip(20);
        batBigNumImage = ResourceLoader.loadImage("/ui_batbignum.png");
        batSmallNumImage = ResourceLoader.loadImage("/ui_batsmallnum.png");
        attDefBufIconImage = ResourceLoader.loadImage("/ui_attdefbuficon.png");
        headImages = new Image[3];
        headImages[0] = ResourceLoader.loadImage("/ui_smallhead_0.png");
        headImages[1] = ResourceLoader.loadImage("/ui_smallhead_1.png");
        headImages[2] = ResourceLoader.loadImage("/ui_smallhead_2.png");
        b1Image = ResourceLoader.loadImage("/ui_b1.png");
        b0Image = ResourceLoader.loadImage("/ui_b0.png");
        GameState.showTip(25);
    }

    /**
     * Clears the battle prompt and hint lines and drops the battle images, including the number
     * and vertical-sign sheets that menu pages also use; loadImages must run again before those
     * pages draw.
     */
    public static void freeBattleImages() {
        MainGameScreen.promptText = "";
        MainGameScreen.hintLines = new String[0];

        headImages = null;
        batBigNumImage = null;
        batSmallNumImage = null;
        attDefBufIconImage = null;
        verMoveSignImage = null;
        bigNumberImage = null;
        smallNumberImage = null;

        gasImage = null;
        gasBackImage = null;
        b1Image = null;
        b0Image = null;
    }

    /**
     * Draws a centred row of battle digits from one of two strips, or a buff icon when kind is 2
     * or 3. x is the row's horizontal centre and y its bottom edge.
     */
    public static void drawHpBars(short x, int y, short[] digits, int kind) {
        Image image = null;
        int glyphW = 0;
        int glyphH = 0;
        int sourceX = 0;
        switch (kind) {
            case 0: {
                image = batSmallNumImage;
                glyphW = 14;
                glyphH = 17;
                sourceX = glyphW;
                break;
            }
            case 1: {
                image = batBigNumImage;
                glyphW = 19;
                glyphH = 26;
                sourceX = glyphW;
                break;
            }
        }

        // Cases 2 and 3 draw the right or left half of the buff icon sheet and return. Digits are
        // drawn only for kind 0 or 1, which set the sheet and glyph size above.
        switch (kind) {
            case 2: {
                DrawUtil.drawRegion(attDefBufIconImage, attDefBufIconImage.getWidth() >> 1, 0, attDefBufIconImage.getWidth() >> 1, attDefBufIconImage.getHeight(), DrawUtil.transform(false, false), x, y, 3);
                return;
            }
            case 3: {
                DrawUtil.drawRegion(attDefBufIconImage, 0, 0, attDefBufIconImage.getWidth() >> 1, attDefBufIconImage.getHeight(), DrawUtil.transform(false, false), x, y, 3);
                return;
            }
            default: {
                // Centres the row on x. For 3 digits 14 px wide: x - (3 / 2) * 14 - (3 % 2) * 14 /
                // 2 = x - 14 - 7 = x - 21, so the 42 px row spans x - 21 to x + 21.
                int startX = x - (digits.length / 2) * glyphW - (digits.length % 2) * glyphW / 2;

                for (int i = 0; i < digits.length; i++) {
                    // Source x skips one glyph cell (sourceX = glyphW), so digit d is read
                    // from glyphW + d × glyphW. Glyphs are drawn top-left anchored at y - glyphH,
                    // so the row sits above y.
                    DrawUtil.drawRegion(image, sourceX + digits[i] * glyphW, 0, glyphW, glyphH, 0, startX + glyphW * i, y - glyphH, 0);
                }
                break;
            }
        }
    }

    /**
     * Full-screen confirmation text with the two soft-key labels. H is the text block height, and
     * the block is centred in the screen height less 30 px.
     */
    public static void drawConfirmDialog(String[] str) {
        final int MARGIN = 7;
        final int INTERVAL = MARGIN - 2;
        final int H = str.length * (DrawUtil.fontHeight() + INTERVAL);
        // For example, a 208 px screen with two lines in a 12 px font: H = 2 * 17 = 34, START_Y =
        // (208 - 34 - 30) / 2 = 72.
        final int START_Y = ((DrawUtil.screenHeight() - H) - 30) >> 1;
        DrawUtil.drawCell(0, 0, DrawUtil.screenWidth(), DrawUtil.screenHeight(), true, false);
        DrawUtil.setColor(0xffffff);

        for (int i = 0; i < str.length; i++) {
            DrawUtil.drawString(str[i], DrawUtil.screenWidth() >> 1, START_Y + i * (DrawUtil.fontHeight() + INTERVAL), 17);
        }

        DrawUtil.drawSoftKeys("确定", "取消");
    }

    /**
     * Same layout as drawConfirmDialog, but on a plain black fill, with the soft-key labels drawn
     * straight through DrawUtil.graphics.
     */
    public static void drawConfirmDialogWithButtons(String[] str) {
        final int MARGIN = 7;
        final int INTERVAL = MARGIN - 2;
        final int H = str.length * (DrawUtil.fontHeight() + INTERVAL);
        final int START_Y = ((DrawUtil.screenHeight() - H) - 30) >> 1;
        DrawUtil.graphics.setColor(0);
        DrawUtil.graphics.fillRect(0, 0, DrawUtil.screenWidth(), DrawUtil.screenHeight());
        DrawUtil.setColor(16777215);

        for (int i = 0; i < str.length; i++) {
            DrawUtil.drawString(str[i], DrawUtil.screenWidth() >> 1, START_Y + i * (DrawUtil.fontHeight() + INTERVAL), 17);
        }

        // When DrawUtil reports swapped soft keys, the two labels trade corners, so each label
        // stays over the key that triggers it.
        if (DrawUtil.isSoftKeysSwapped()) {
            DrawUtil.graphics.setColor(16777215);
            DrawUtil.graphics.drawString("返回", 2, DrawUtil.screenHeight() - DrawUtil.fontHeight() - 5, 0);
            DrawUtil.graphics.drawString("确定", DrawUtil.screenWidth() - DrawUtil.font.stringWidth("确定") - 2, DrawUtil.screenHeight() - DrawUtil.fontHeight() - 5, 0);
        } else {
            DrawUtil.graphics.setColor(16777215);
            DrawUtil.graphics.drawString("确定", 2, DrawUtil.screenHeight() - DrawUtil.fontHeight() - 5, 0);
            DrawUtil.graphics.drawString("返回", DrawUtil.screenWidth() - DrawUtil.font.stringWidth("确定") - 2, DrawUtil.screenHeight() - DrawUtil.fontHeight() - 5, 0);
        }
    }

    /**
     * A panel with its text centred in the same rectangle.
     */
    public static void drawTitledBox(String str, int x, int y, int w, int h) {
        DrawUtil.drawPanel(x, y, w, h, true);
        DrawUtil.drawTextInBox(str, x, y, w, h, DrawUtil.textColors);
    }

    /**
     * Draws a text table over the dimmed scene. hr true lays rows top to bottom with cells across;
     * false turns each row into a column, placed right to left, with its cells going down. The
     * scene is repainted even when menu is null.
     */
    public static void drawTable(String[][] menu, boolean hr, int x, int y, int w, int h) {
        if (GameState.scene != null) {
            GameState.scene.paint();
            DrawUtil.dimScreen();
        }

        if (menu == null) {
            return;
        }

        // Row height and column width divide by the number of rows; cell size inside a row divides
        // by that row's own length.
        final int ROW_H = h / menu.length;
        final int COL_W = w / menu.length;

        for (int i = 0; i < menu.length; i++) {
            String[] m = menu[i];

            if (m == null) {
                break;
            }

            // A null row ends the table, and an empty string ends its row.
            final int CELL_W = w / m.length;
            final int CELL_H = h / m.length;

            for (int j = 0; j < m.length; j++) {
                String str = m[j];
                if (ResourceLoader.isEmpty(str)) {
                    break;
                }

                if (hr) {
                    DrawUtil.drawPaletteString(str, x + j * CELL_W + (CELL_W >> 1), y + i * ROW_H + (ROW_H >> 1), 3, DrawUtil.textColors);
                } else {
                    // Row i lands in column menu.length - i - 1, so row 0 is rightmost. With 3
                    // rows in w 150, COL_W is 50 and row 0 is centred at x + 125.
                    DrawUtil.drawPaletteString(str, x + (menu.length - i - 1) * COL_W + (COL_W >> 1), y + j * CELL_H + (CELL_H >> 1), 3, DrawUtil.textColors);
                }
            }
        }
    }

    /**
     * w and h are the area size and x and y the box size. Since >> binds after -, nx is (w - x) /
     * 2; for w 176 and x 140, that is 18. The box sits 10 px above vertical centre.
     */
    public static void drawBoxWithText(String str, int w, int h, int x, int y, boolean three_d, boolean bgDraw) {
        int nx = w - x >> 1;
        int ny = (h - y >> 1) - 10;

        // With bgDraw, the whole game view is repainted if GameMain.instance exists; otherwise the
        // scene's background and content are repainted.
        if (bgDraw) {
            if (GameMain.instance != null) {
                GameMain.instance.paint();
            } else if (GameState.scene != null) {
                GameState.scene.paintBackground();
                GameState.scene.paint();
            }
        }

        DrawUtil.drawDialog(nx, ny, x, y, true, three_d);

        if (ResourceLoader.isNotEmpty(str)) {
            final int MARGIN = 4;
            DrawUtil.drawWrappedText(str, nx, ny, x, y, DrawUtil.textColors, true, MARGIN);
        }
    }

    /**
     * Same centring as drawBoxWithText, but the scene, when present, is repainted every time, and
     * the box is drawn as a panel.
     */
    public static void drawBoxWithTextNoFlag(String str, int w, int h, int x, int y, boolean three_d) {
        int nx = w - x >> 1;
        int ny = (h - y >> 1) - 10;

        if (GameState.scene != null) {
            GameState.scene.paintBackground();
            GameState.scene.paint();
        }

        DrawUtil.drawPanel(nx, ny, x, y, true);

        if (ResourceLoader.isNotEmpty(str)) {
            final int MARGIN = 4;
            DrawUtil.drawWrappedText(str, nx, ny, x, y, DrawUtil.textColors, true, MARGIN);
        }
    }

    /**
     * Common page base. It renders the current scene with dimming and shading, draws the page
     * background and optional back/forward buttons, then either the tab strip (str empty) or a
     * header with str. menuCount is the tab index highlighted by drawTabs.
     */
    public static void drawPage(String str, boolean bgDraw, int menuCount, boolean drawSign, boolean drawBottomMoney) {
        if (GameState.scene != null) {
            // Graphics state is reset both before and after the scene render, so the scene's clip
            // or translation does not leak into the page drawing.
            DrawUtil.resetGraphics();
            GameState.scene.render(false);
            DrawUtil.dimScreen();
            DrawUtil.drawShade();
            DrawUtil.resetGraphics();
        }

        DrawUtil.drawPageBackground();

        // Buttons need both the flag and a loaded image; after releaseImages they are skipped
        // instead of failing.
        if (bgDraw && backForwardImage != null) {
            drawBottomButtons();
        }

        if (ResourceLoader.isEmpty(str)) {
            drawTabs(menuCount, drawSign);
        } else {
            drawHeaderText(str);
        }

        // Centres the money sign plus the number. The width is 5 px per digit + 2 + sign width;
        // for gold 1234 and a 10 px sign, that gives 32, and on a 176 px page the sign's right
        // edge sits at x 82 and the digits start at x 84, both bottom-aligned at y 200.
        if (drawBottomMoney) {
            final int MONEY_FADEY = 200;
            final int Interval = 2;
            final String moneyStr = Integer.toString(GameState.ownTeam.gold);
            final int imageWidth = moneySignImage.getWidth();
            final int moneyW = moneyStr.length() * 5 + Interval + imageWidth;
            final int MONEY_MAX_OFFSET = (DrawUtil.pageWidth() - moneyW) >> 1;
            DrawUtil.drawImage(moneySignImage, MONEY_MAX_OFFSET + imageWidth, MONEY_FADEY, 40);
            DrawUtil.drawNumber(bigNumberImage, moneyStr, bigNumberOffsets, imageWidth + MONEY_MAX_OFFSET + Interval, MONEY_FADEY, 36);
        }
    }

    /**
     * One merged tab spanning all menu columns, holding the text, above the same page frame
     * drawTabs uses.
     */
    private static void drawHeaderText(String str) {
        final int MARGIN = 5;
        final int MENUX = MARGIN;
        final int MENUY = MARGIN;
        // Tab width is a quarter of the page less margins and 3 px; a 176 px page gives (176 - 10
        // - 3) / 4 = 40.
        final int MENUW = (DrawUtil.pageWidth() - (MARGIN << 1) - 3) / 4;
        final int MENUH = 24;
        final int MENUY_PICTURE = MENUY + MENUH;
        final int MENUH_PICTURE = DrawUtil.pageHeight() - (MARGIN << 1) - MENUH;
        final int MENUW_ALL_WITHBORDER = MENUW * MainGameScreen.CHARACTER_MENU_ITEMS.length + 6;
        DrawUtil.drawPageFrame(MENUX, MENUY_PICTURE, DrawUtil.pageWidth() - (MARGIN << 1), MENUH_PICTURE);
        DrawUtil.drawTab(MENUX, MENUY, MENUW_ALL_WITHBORDER, MENUH);
        DrawUtil.drawGradientLine(MENUX, MENUY_PICTURE, frameColors, MENUW_ALL_WITHBORDER, false);

        if (ResourceLoader.isNotEmpty(str)) {
            DrawUtil.drawTextInBox(str, MENUX, MENUY, MENUW * MainGameScreen.CHARACTER_MENU_ITEMS.length, MENUH, DrawUtil.textColors);
        }
    }

    /**
     * One tab per entry in CHARACTER_MENU_ITEMS, spaced MENUW + 2 apart. Each tab gets a column of
     * rightMenuImage, cut into as many equal columns as there are tabs, as its icon.
     */
    private static void drawTabs(int menuCount, boolean drawSign) {
        final int MARGIN = 5;
        final int MENUX = MARGIN;
        final int MENUY = MARGIN;
        final int MENUW = (DrawUtil.pageWidth() - (MARGIN << 1) - 3) / 4;
        final int MENUH = 24;
        final int MENUY_PICTURE = MENUY + MENUH;
        final int MENUH_PICTURE = DrawUtil.pageHeight() - (MARGIN << 1) - MENUH;
        final int MENUW_INTERVAL = MENUW + 2;
        DrawUtil.drawPageFrame(MENUX, MENUY_PICTURE, DrawUtil.pageWidth() - (MARGIN << 1), MENUH_PICTURE);
        final int IMAGE_SOURCE_W = rightMenuImage.getWidth() / MainGameScreen.CHARACTER_MENU_ITEMS.length;
        final int IMAGE_SOURCE_H = rightMenuImage.getHeight();

        for (int i = 0; i < MainGameScreen.CHARACTER_MENU_ITEMS.length; i++) {
            DrawUtil.drawTab(MENUX + i * MENUW_INTERVAL, MENUY, MENUW, MENUH);

            // Non-selected tabs get a gradient underline; the selected tab is left open onto the
            // page and gets an inset selection box only when drawSign is set.
            if (i != menuCount) {
                DrawUtil.drawGradientLine(MENUX + i * MENUW_INTERVAL, MENUY_PICTURE, frameColors, MENUW, false);
            } else {
                final int SELECTIONB_OFFSET = 3;
                if (drawSign) {
                    DrawUtil.drawSelection(MENUX + i * MENUW_INTERVAL + SELECTIONB_OFFSET, MENUY + SELECTIONB_OFFSET, MENUW - (SELECTIONB_OFFSET << 1), MENUH - (SELECTIONB_OFFSET << 1), true);
                }
            }

            // A 4 px divider at the right edge of every tab except the last.
            if (i != MainGameScreen.CHARACTER_MENU_ITEMS.length - 1) {
                final int LINEX = 1;
                final int LINEH = 4;
                DrawUtil.drawGradientLine(MENUX + i * MENUW_INTERVAL + MENUW - LINEX, MENUY_PICTURE, frameColors, LINEH, false);
            }

            DrawUtil.drawRegion(rightMenuImage, i * IMAGE_SOURCE_W, 0, IMAGE_SOURCE_W, IMAGE_SOURCE_H, DrawUtil.transform(false, false), MENUX + i * MENUW_INTERVAL + (MENUW >> 1), 17, 3);
        }
    }

    /**
     * Places the battle actions on a ring of five points 72 degrees apart, starting straight up
     * (90). A sign index other than -1 rotates the ring by sign_angles[sign], in the opposite
     * direction when mirrored, and sets the radius to sign_offset[sign].
     */
    private static void drawRadialMarkers(int c1x, int c1y, int beginId, int sign) {
        final int[] RING_ITEMS_ANGLE = {90, 162, 234, 306, 18};
        final int[][] OFFSET = new int[RING_ITEMS_ANGLE.length][2];
        final int[] sign_angles = {72, 70, 72, 42, 30, 10};
        final int[] sign_offset = {30, 32, 22, 14, 26, 30};
        int BASE_RADIUS = 32;

        if (sign != -1) {
            BASE_RADIUS = sign_offset[sign];
        }

        // OFFSET holds five points, so BATTLE_ACTIONS may have at most five entries. With angle 90
        // and radius 32, cos is 0 and sin 4096, giving (0, 32); y is negated when drawn, so that
        // point sits 32 px above the centre.
        for (int i = 0; i < OFFSET.length; i++) {
            int angle;

            if (sign != -1) {
                if (MainGameScreen.mirrored) {
                    angle = RING_ITEMS_ANGLE[i] - sign_angles[sign];
                } else {
                    angle = RING_ITEMS_ANGLE[i] + sign_angles[sign];
                }
            } else {
                angle = RING_ITEMS_ANGLE[i];
            }

            // trigonometry values are fixed-point with a scale of 4096
            OFFSET[i][0] = ResourceLoader.cos(angle) * BASE_RADIUS / 4096;
            OFFSET[i][1] = ResourceLoader.sin(angle) * BASE_RADIUS / 4096;
        }

        // The cursor sprite is drawn and advanced only on the unrotated ring (sign -1).
        RoleSprite org = GameMain.instance.cursorSprite;
        if (org != null && sign == -1) {
            org.x = c1x + 32;
            org.y = c1y;
            org.draw(0, 0);
            org.nextFrame();
        }

        // All ring drawing is relative to the ring centre, 32 px right of and below (c1x, c1y).
        // The translate is undone to (0, 0) at the end.
        DrawUtil.translate(c1x + 32, c1y + 32);
        int i = 0;

        // Ring slot i shows action (beginId + i) mod count; with beginId 3 and five actions, the
        // slots read 3, 4, 0, 1, 2.
        for (int k = beginId; k < beginId + MainGameScreen.BATTLE_ACTIONS.length; k++) {
            int op = 1;
            int frame = k % MainGameScreen.BATTLE_ACTIONS.length;

            // Frame row 0 marks slot 0 only on the unrotated ring; every other slot, and every
            // slot while rotated, uses row 1.
            if (i == 0 && sign == -1) {
                op = 0;
            }

            DrawUtil.drawFrame(b0Image, 5, 2, frame, op, OFFSET[i][0], -OFFSET[i][1], 3);
            i++;
        }

        DrawUtil.translate(0, 0);
    }

    /**
     * Draws one of three portrait frames from b1Image, chosen by selectedSlot, centred in the band
     * between the 32 px top and 68 px bottom panels, then the action ring around it.
     */
    public static void drawHeadPortrait() {
        int MARGIN_T = 32;
        int MARGIN_B = 68;

        int MT = DrawUtil.screenHeight() - MARGIN_T - MARGIN_B;
        // Frame width is the sheet width / 3, so c centres one frame horizontally.
        int c = (DrawUtil.screenWidth() - b1Image.getWidth() / 3) >> 1;
        int y_actload = MARGIN_T + (MT >> 1);
        // Subtracts half a frame's width (sheet width / 6) from the band's middle.
        int y = y_actload - (b1Image.getWidth() / 6);
        DrawUtil.drawFrame(b1Image, 3, 1, MainGameScreen.selectedSlot, 0, c, y, 20);

        drawRadialMarkers(c, y, MainGameScreen.battleMode, MainGameScreen.pendingAction);
    }

    /**
     * Panel across the bottom 68 px of the screen.
     */
    public static void drawTopPanel() {
        final int MARGIN_B = 68;
        int WW = DrawUtil.screenWidth();
        DrawUtil.drawBottomPanel(0, DrawUtil.screenHeight() - MARGIN_B, WW, MARGIN_B, true);
    }

    /**
     * Copies each team member's HP, MP and gas values with their maximums into rows of six, picks
     * the head image by role type, and draws them along the bottom 68 px. headImages must be
     * loaded.
     */
    public static void drawCharacterRow() {
        int[][] hps = new int[GameState.ownTeam.memberCount][];
        Image[] heads = new Image[GameState.ownTeam.memberCount];
        Role[] roles = GameState.ownTeam.members;

        for (int i = 0; i < hps.length; i++) {
            hps[i] = new int[6];
            hps[i][0] = roles[i].hp;
            hps[i][1] = roles[i].maxHp;
            hps[i][2] = roles[i].mp;
            hps[i][3] = roles[i].maxMp;
            hps[i][4] = roles[i].gas;
            hps[i][5] = roles[i].maxGas;
            heads[i] = headImages[roles[i].type];
        }

        drawCharacterList(heads, hps, DrawUtil.screenHeight() - 68);
    }

    /**
     * One column per member, each a third of the screen width less 17 px margins. The head is
     * drawn 9 px below start_y, with the HP and MP bars 12 px high just under it.
     */
    private static void drawCharacterList(Image[] head, int[][] hps, int start_y) {
        final int MARGIN = 17;
        final int MARGIN_TOP_2OFFSET = 9;
        final int INTERVAL = 1;
        final int PIECE_W = (DrawUtil.screenWidth() - (MARGIN << 1)) / 3;
        start_y += MARGIN_TOP_2OFFSET;
        // The bar row position comes from the first head's height, so at least one member is
        // required.
        int MARGIN_TOP_2 = start_y + head[0].getHeight() + INTERVAL;
        int[] values = new int[6];

        for (int i = 0; i < hps.length; i++) {
            DrawUtil.drawRegion(head[i], 0, 0, head[i].getWidth(), head[i].getHeight(), DrawUtil.transform(false, false), MARGIN + i * PIECE_W + (PIECE_W >> 1), start_y, 17);

            for (int j = 0; j < values.length; j++) {
                // Negative values are shown as 0. Only indices 0 to 3 (HP and MP) are drawn here.
                values[j] = hps[i][j] > 0 ? hps[i][j] : 0;
            }

            final int HPBAR_Y_INTERVAL = 1;
            final int HPBAR_W = 53;
            // Centres the 53 px bars in the member's column.
            final int HPBAR_X = MARGIN + (PIECE_W >> 1) - (HPBAR_W / 2) + i * PIECE_W;
            final int HPBAR_Y = MARGIN_TOP_2 + HPBAR_Y_INTERVAL;
            final int HPBAR_H = 12;
            int HPBAR_H_OFFSET = HPBAR_H + 2;
            drawItemCard(HPBAR_X, HPBAR_Y, HPBAR_W, HPBAR_H, values[0], values[1], hpBarColorsFull, true, true);
            drawItemCard(HPBAR_X, HPBAR_Y + HPBAR_H_OFFSET, HPBAR_W, HPBAR_H, values[2], values[3], hpBarColorsMid, true, true);
        }
    }

    /**
     * Redraws the character row, then, for a Role, its name at the top left and its gas gauge.
     * Other entity types get only the row.
     */
    public static void refreshView(GameEntity view) {
        drawCharacterRow();

        if (view instanceof Role) {
            Role role = (Role) view;
            final int ROLE_NAME_X = 8;
            final int ROLE_NAME_H = 32;

            if (roleNameImage != null) {
                DrawUtil.drawFrame(roleNameImage, 1, 3, 0, role.type, ROLE_NAME_X + 10, ROLE_NAME_H >> 1, 6);
            } else {
                DrawUtil.drawColoredString(role.name, ROLE_NAME_X + 10, ROLE_NAME_H >> 1, 6, 0xffffff);
            }

            drawGasGauge(role);
        }
    }

    /**
     * Gas gauge at the top right: a frame image, a fill cut from the bottom of gasBackImage, and
     * the gas value.
     */
    private static void drawGasGauge(Role role) {
        final int GAS_NUM_ANCHOR = 8 | 32;
        final int GAS_NUM_X = DrawUtil.screenWidth() - 22;
        final int GAS_NUM_Y = 7 + gasImage.getHeight();
        // Fill height is proportional: gas 30 of 100 with a 40 px image gives 12. maxGas must be
        // non-zero because the division runs before the clamps below.
        int fill_h = role.gas * gasBackImage.getHeight() / role.maxGas;
        // Non-positive gas gives an empty gauge and gas at or above the maximum a full one, which
        // keeps the region inside the image.
        int fill = role.gas <= 0 ? 0 : fill_h;
        fill = role.gas >= role.maxGas ? gasBackImage.getHeight() : fill;
        DrawUtil.drawImage(gasImage, GAS_NUM_X, GAS_NUM_Y, GAS_NUM_ANCHOR);
        // The region starts at image height - fill, so the gauge fills from the bottom up.
        DrawUtil.drawRegion(gasBackImage, 0, gasBackImage.getHeight() - fill, gasBackImage.getWidth(), fill, DrawUtil.transform(false, false), GAS_NUM_X - 8, GAS_NUM_Y - 8, GAS_NUM_ANCHOR);
        DrawUtil.drawNumber(bigNumberImage, Integer.toString(role.gas), bigNumberOffsets, DrawUtil.screenWidth() - 19, 21, 16 | 4);
    }

    /**
     * Bottom area: the panel when top is set, then the hint lines centred in the 68 px band or,
     * with no hints, the character row unless the status display is hidden.
     */
    public static void drawTopBar(boolean top) {
        final int MARGIN_B = 68;
        final int HH = DrawUtil.screenHeight();
        final int ANCHOR = 3;
        final int BOTTOM1_ITEM_H = 21;
        final int CURRENT_TXT_Y = HH - MARGIN_B + (MARGIN_B >> 1);

        if (top) {
            drawTopPanel();
        }

        DrawUtil.setColor(0xffffff);
        String[] txt = MainGameScreen.hintLines;
        int m = 0;

        if (txt != null && txt.length > 0) {
            // Several hint lines start 15 px higher. Two lines on a band centred at y M are drawn
            // at M - 15 and M + 6 (21 px apart).
            if (txt.length > 1) {
                m = -15;
            }

            for (int i = 0; i < txt.length; i++) {
                DrawUtil.drawString(txt[i], DrawUtil.screenWidth() >> 1, CURRENT_TXT_Y + i * BOTTOM1_ITEM_H + m, ANCHOR);
            }
        } else if (!GameMain.instance.hideStatus) {
            drawCharacterRow();
        }
    }

    /**
     * A 30 px panel across the top of the screen, with the prompt text centred when set.
     */
    public static void drawTitleBar() {
        int PANEL_H = 30;
        final int START_Y = 0;
        final int START_X = 0;
        final int WW = DrawUtil.screenWidth();
        DrawUtil.drawPanel(START_X, START_Y, WW, PANEL_H, true);

        if (!ResourceLoader.isEmpty(MainGameScreen.promptText)) {
            DrawUtil.drawTextInBox(MainGameScreen.promptText, START_X, START_Y, WW, PANEL_H, DrawUtil.textColors);
        }
    }

    /**
     * A 164 x 20 title bar at y 163, or y 177 when top is set. Titles wider than the bar scroll
     * back and forth one pixel per call using the static scroll fields; shorter titles are
     * centred.
     */
    private static void drawScrollingTitle(String title, boolean top) {
        final int REC_START_X = 6;
        final int REC_START_Y = 163;
        final int REC_W = 164;
        final int REC_H = 20;

        int REC_START_Y_FIXED = REC_START_Y;

        if (top) {
            REC_START_Y_FIXED = REC_START_Y + 14;
        }

        if (DrawUtil.titleBarImage != null) {
            DrawUtil.drawTiledImage(DrawUtil.titleBarImage, REC_START_X, REC_START_Y_FIXED, REC_W, REC_H);
        } else {
            DrawUtil.fillBox(REC_START_X, REC_START_Y_FIXED, REC_W, REC_H, 0x6AB5A7);
        }

        final int X_OFFSET = 12;
        final int ANCHOR = 6;
        final int COLOR = 0xffffff;

        // A changed title resets the scroll to x 12, moving left. Redrawing the same title keeps
        // the position, so callers must pass the same string each frame for the scroll to
        // continue.
        if ((lastScrollText == null) || !lastScrollText.equals(title)) {
            lastTextWidth = DrawUtil.stringWidth(title);
            lastScrollText = title;
            scrollX = X_OFFSET;
            scrollStep = -1;
        }

        if (lastTextWidth > REC_W) {
            scrollX += scrollStep;

            // Bounces between x 12 and 164 - width. A 200 px title scrolls left to -36, then right
            // back to 12, then left again.
            if (scrollStep < 0 && scrollX + lastTextWidth <= REC_W) {
                scrollX = REC_W - lastTextWidth;
                scrollStep = -scrollStep;
            } else if (scrollStep > 0 && scrollX >= X_OFFSET) {
                scrollX = X_OFFSET;
                scrollStep = -scrollStep;
            }

            // The 1 px inset clip keeps the scrolled text inside the bar, and the clip is reset
            // right after.
            DrawUtil.setClip(REC_START_X + 1, REC_START_Y_FIXED, REC_W - 2, REC_H);

            DrawUtil.drawColoredString(title, scrollX, REC_START_Y_FIXED + (REC_H >> 1), ANCHOR, COLOR);
            DrawUtil.resetClip();
        } else {
            DrawUtil.drawTextInBoxColored(title, REC_START_X, REC_START_Y_FIXED, REC_W, REC_H, COLOR);
        }
    }

    public static void drawPopupMessage(String roleName, String[] mainStr, boolean left, boolean third_highlight_title) {
        final int H_IMAGE = 68;
        final int SCREEN_W = DrawUtil.screenWidth();
        final int MARGIN_B_IMAGE = DrawUtil.screenHeight() - H_IMAGE;
        final int START_X_IMAGE = 0;
        final int START_Y_TEXT = MARGIN_B_IMAGE + 10;
        final int MARGIN_TEXT = 11;
        final int MARGIN_TEXT_OFFSET_Y = 25;
        final int MARGIN_TITLE = 5;
        final int TITLE_H = 32;
        final int TITLE_BAR_START_Y = DrawUtil.screenHeight() - H_IMAGE - MARGIN_TITLE - TITLE_H;
        String name = roleName;
        Image img = null;
        int TITLE_W = 66;

        if (ResourceLoader.isNotEmpty(name)) {
            // Names longer than four characters widen the title panel to 76 px.
            if (name.length() > 4) {
                TITLE_W += 10;
            }

            img = MainGameScreen.loadPortrait(name);
        }

        final int IMAGE_OFFSET_X = 5;
        int IMAGE_START_X = IMAGE_OFFSET_X;
        int START_X_TITLE = 0;
        int STARTX_TEXT = 15;

        // On the right side, the portrait's centre is 5 px plus half its width from the screen
        // edge, and the text keeps x 15. On the left, the text shifts right by the portrait width
        // + 5.
        if (img != null) {
            if (left) {
                IMAGE_START_X = DrawUtil.screenWidth() - IMAGE_OFFSET_X - (img.getWidth() >> 1);
            } else {
                IMAGE_START_X += img.getWidth() >> 1;
                STARTX_TEXT = STARTX_TEXT + img.getWidth() + 5;
            }
        }

        if (left) {
            START_X_TITLE = DrawUtil.screenWidth() - TITLE_W;
        }

        if (ResourceLoader.isNotEmpty(name)) {
            DrawUtil.drawPanel(START_X_TITLE, TITLE_BAR_START_Y, TITLE_W, TITLE_H, third_highlight_title);
            DrawUtil.drawTextInBox(name, START_X_TITLE, TITLE_BAR_START_Y, TITLE_W, TITLE_H, DrawUtil.textColors);
        }

        DrawUtil.drawBottomPanel(START_X_IMAGE, MARGIN_B_IMAGE, SCREEN_W, H_IMAGE, third_highlight_title);

        if (img != null) {
            DrawUtil.drawImage(img, IMAGE_START_X, MARGIN_B_IMAGE + H_IMAGE / 2, 3);
        }

        for (int i = 0; i < mainStr.length; i++) {
            DrawUtil.drawPaletteString(mainStr[i], STARTX_TEXT, START_Y_TEXT + MARGIN_TEXT + i * MARGIN_TEXT_OFFSET_Y, 6, DrawUtil.textColors);
        }
    }

    /**
     * Draws one vertical arrow centred 15 px above the page bottom. Up is the image flipped
     * vertically; if both flags are set, only up appears.
     */
    public static void drawMoveSigns(boolean drawUSign, boolean drawDSign) {
        int x = DrawUtil.pageWidth() >> 1;
        int y = DrawUtil.pageHeight() - 15;

        if (verMoveSignImage != null) {
            if (drawUSign) {
                DrawUtil.drawTransformedImage(verMoveSignImage, DrawUtil.transform(false, true), x, y, 3);
            } else if (drawDSign) {
                DrawUtil.drawTransformedImage(verMoveSignImage, DrawUtil.transform(false, false), x, y, 3);
            }
        }
    }

    /**
     * Left and right paging arrows at y 70. They pulse inward with the frame counter, and the
     * right arrow is the mirrored image.
     */
    public static void drawSideSigns() {
        int x_min = 5;
        int x_max = DrawUtil.pageWidth() - x_min;
        int y = 70;
        if (horMoveSignImage != null) {
            int offset = 0;
            final int MaxFrame = 6;
            final int UnmaxFrame = 2;
            final int ItemWW = 4;
            // Over the six-frame cycle, frame count mod 6 = 0, 1, 2, 3, 4, 5 gives offsets 0, 1,
            // 1, 2, 2, 1 px.
            final int yu = GameState.getFrameCount() % MaxFrame;
            if ((yu >= 1 && yu <= 2) || (yu > UnmaxFrame * 2 && yu <= UnmaxFrame * 3)) {
                offset++;
            } else if (yu > UnmaxFrame && yu <= ItemWW) {
                offset += UnmaxFrame;
            }

            DrawUtil.drawTransformedImage(horMoveSignImage, DrawUtil.transform(false, false), x_min + offset, y, 6);
            DrawUtil.drawTransformedImage(horMoveSignImage, DrawUtil.transform(true, false), x_max - offset, y, 10);
        }
    }

    /**
     * Draws an optional "cur/max" number centred above (drawUpNum) and an optional filled bar in
     * the bottom 5 px of the box (drawBottomHP). crtNum and maxNum both -1 show "-/-".
     */
    public static void drawItemCard(int x, int y, int w, int h, int crtNum, int maxNum, int[] colors, boolean drawUpNum, boolean drawBottomHP) {
        StringBuffer stringBuffer = new StringBuffer();
        int align = 0;

        if (crtNum == -1 && maxNum == -1) {
            stringBuffer.append("-");
            align = stringBuffer.length() - 1;
            stringBuffer.append("/");
            stringBuffer.append("-");
        } else {
            stringBuffer.append(crtNum);
            // align is the index of the last character of the current value; "45/120" gives 1. It
            // tells drawSplitNumber where the split falls.
            align = stringBuffer.length() - 1;
            stringBuffer.append("/");
            stringBuffer.append(maxNum);
        }

        final int MARGIN = 1;
        final int HP_START_Y = y + h - 4;
        final int HP_START_X = x + MARGIN;
        // The fill spans the width less 1 px per side. With w 45, 30 of 120 fills 30 * 43 / 120 =
        // 10 px, and values above the maximum stop at 43.
        final int HP_W = w - (MARGIN << 1);
        final int SIGN = 5;
        int HP_LEFT = 0;

        // The fill divides by maxNum, so a bar with maxNum 0, or the -1/-1 case, must be drawn
        // with drawBottomHP false.
        if (drawBottomHP) {
            DrawUtil.drawBarFrame(1, x, y + h - SIGN, w, SIGN, barColors);
            HP_LEFT = crtNum * HP_W / maxNum;
            HP_LEFT = HP_LEFT >= HP_W ? HP_W : HP_LEFT;

            // Zero or negative values leave the frame empty.
            if (crtNum > 0) {
                DrawUtil.drawGradientLine(HP_START_X, HP_START_Y, colors, HP_LEFT, false);
            }
        }

        if (drawUpNum) {
            DrawUtil.drawSplitNumber(smallNumberImage, stringBuffer.toString(), smallNumberOffsets, x + (w >> 1), y, 17, align);
        }
    }

    /**
     * Same as drawItemCard except the text: it goes through drawNumber at (x, y),
     * left/top-anchored, and align is not used.
     */
    public static void drawItemCardNoText(int x, int y, int w, int h, int crtNum, int maxNum, int[] colors, boolean drawUpNum, boolean drawBottomHP) {
        StringBuffer stringBuffer = new StringBuffer();
        int align = 0;

        if (crtNum == -1 && maxNum == -1) {
            stringBuffer.append("-");
            align = stringBuffer.length() - 1;
            stringBuffer.append("/");
            stringBuffer.append("-");
        } else {
            stringBuffer.append(crtNum);
            align = stringBuffer.length() - 1;
            stringBuffer.append("/");
            stringBuffer.append(maxNum);
        }

        final int MARGIN = 1;
        final int HP_START_Y = y + h - 4;
        final int HP_START_X = x + MARGIN;
        final int HP_W = w - (MARGIN << 1);
        final int SIGN = 5;
        int HP_LEFT = 0;

        if (drawBottomHP) {
            DrawUtil.drawBarFrame(1, x, y + h - SIGN, w, SIGN, barColors);
            HP_LEFT = crtNum * HP_W / maxNum;
            HP_LEFT = HP_LEFT >= HP_W ? HP_W : HP_LEFT;

            if (crtNum > 0) {
                DrawUtil.drawGradientLine(HP_START_X, HP_START_Y, colors, HP_LEFT, false);
            }
        }

        if (drawUpNum) {
            DrawUtil.drawNumber(smallNumberImage, stringBuffer.toString(), smallNumberOffsets, x, y, 20);
        }
    }

    /**
     * Centred 140 x 125 dialog within the page, or the full screen when fullscreen is set. Rows
     * are 25 px apart from 4 px below the top: the title in row 0, str2 in row 1 between optional
     * arrows, and two left-aligned lines in rows 2 and 3, with soft keys inside the dialog.
     */
    private static void drawTwoButtonDialog(String title, String str2, String item_new_1, String item_new_2, boolean sign_badcontent, boolean sign_goodcontent, boolean fullscreen) {
        final int DIALOG_W = 140;
        final int DIALOG_TOTAL_H = 125;
        // These hold the spare width and height; halving them below gives the top-left corner that
        // centres the dialog.
        int startX = DrawUtil.pageWidth() - DIALOG_W;
        int startY = DrawUtil.pageHeight() - DIALOG_TOTAL_H;

        if (fullscreen) {
            startX = DrawUtil.screenWidth() - DIALOG_W;
            startY = DrawUtil.screenHeight() - DIALOG_TOTAL_H;
        }

        final int DIALOG_START_X_C = startX >> 1;
        final int DIALOG_START_Y_C = startY >> 1;
        final int MARGIN_TOP = 4;
        final int DIALOG_H = 23;
        final int DIALOG_ITEM_INTERVAL = DIALOG_H + 2;
        final int DIALOG_RINGSIGN_OFFSET_X = 18;
        final int DIALOG_TEXT_OFFSET_X = 15;
        final int DIALOG_THIRD_ITEM_OFFSETY = 11;
        int i = 0;
        DrawUtil.drawDialog(DIALOG_START_X_C, DIALOG_START_Y_C, DIALOG_W, DIALOG_TOTAL_H, true, false);
        DrawUtil.drawTextInBox(title, DIALOG_START_X_C, DIALOG_START_Y_C + MARGIN_TOP + i * DIALOG_ITEM_INTERVAL, DIALOG_W, DIALOG_H, DrawUtil.textColors);
        i++;
        DrawUtil.drawTextInBoxColored(str2, DIALOG_START_X_C, DIALOG_START_Y_C + MARGIN_TOP + i * DIALOG_ITEM_INTERVAL, DIALOG_W, DIALOG_H, 0xffffff);

        // sign_goodcontent draws the vertically flipped sign 18 px from the dialog's left edge;
        // sign_badcontent draws the unflipped sign 18 px from its right edge.
        if (sign_goodcontent) {
            DrawUtil.drawTransformedImage(verMoveSignImage, DrawUtil.transform(false, true), DIALOG_START_X_C + DIALOG_RINGSIGN_OFFSET_X, DIALOG_START_Y_C + MARGIN_TOP + i * DIALOG_ITEM_INTERVAL + DIALOG_THIRD_ITEM_OFFSETY, 3);
        }

        if (sign_badcontent) {
            DrawUtil.drawTransformedImage(verMoveSignImage, DrawUtil.transform(false, false), DIALOG_START_X_C + DIALOG_W - DIALOG_RINGSIGN_OFFSET_X, DIALOG_START_Y_C + MARGIN_TOP + i * DIALOG_ITEM_INTERVAL + DIALOG_THIRD_ITEM_OFFSETY, 3);
        }

        i++;
        DrawUtil.drawColoredString(item_new_1, DIALOG_START_X_C + DIALOG_TEXT_OFFSET_X, DIALOG_START_Y_C + MARGIN_TOP + i * DIALOG_ITEM_INTERVAL + DIALOG_THIRD_ITEM_OFFSETY, 6, 0xffffff);
        i++;
        DrawUtil.drawColoredString(item_new_2, DIALOG_START_X_C + DIALOG_TEXT_OFFSET_X, DIALOG_START_Y_C + MARGIN_TOP + i * DIALOG_ITEM_INTERVAL + DIALOG_THIRD_ITEM_OFFSETY, 6, 0xffffff);
        i++;
        DrawUtil.setColor(0xffffff);
        DrawUtil.drawDialogSoftKeys("确定", "取消", DIALOG_START_X_C, DIALOG_START_Y_C, DIALOG_W, DIALOG_TOTAL_H, 6);
        i++;
    }

    /**
     * Quantity picker. The second row shows "cur/max" with a unit suffix, followed by the total
     * price and current gold; 3 of 10 at price 50 shows "3/10 个" and a total of 150.
     */
    public static void drawPurchaseDialog(String title, int price, int crtNum, int maxNum, boolean fullscreen) {
        // LeftSign (quantity above 1) is passed as sign_badcontent and RightSign (quantity below
        // max) as sign_goodcontent to drawTwoButtonDialog.
        final boolean LeftSign = crtNum != 1;
        final boolean RightSign = crtNum != maxNum;
        StringBuffer str = new StringBuffer();
        str.append(crtNum);
        str.append("/");
        str.append(maxNum);
        str.append(" ");
        final String Item = "个";
        str.append(Item);
        String str2 = str.toString();
        str.delete(0, str.length());
        // The buffer is emptied with delete before each new line, so one StringBuffer builds all
        // three strings.
        str.append("总价： ");
        str.append(crtNum * price);
        String str3 = str.toString();
        str.delete(0, str.length());
        str.append("金钱： ");
        str.append(GameState.ownTeam.gold);
        String str4 = str.toString();
        drawTwoButtonDialog(title, str2, str3, str4, LeftSign, RightSign, fullscreen);
    }

    /**
     * A 110 x 97 box of up to three labels in 23 px rows, with the selected one in yellow, plus an
     * amount line fixed at row 3. A fourth label would overlap the amount.
     */
    public static void drawStatusBox(String[] labels, int selected, int amount, int unitType, boolean drawUp, boolean drawDown) {
        final int ITEM_H = 23;
        int width = 110;
        int height = 97;
        // Since >> binds after -, this is (screenWidth - 110) / 2, which centres the box.
        int left = DrawUtil.screenWidth() - width >> 1;
        // The middle of the band between the 32 px top and 68 px bottom panels, moved up 48 px
        // (about half the box). A 208 px screen gives 32 + 54 - 48 = 38.
        int top = 32 + (DrawUtil.screenHeight() - 32 - 68 >> 1) - 48;
        int textTop = top + 3;
        DrawUtil.drawCell(left, top, width, height, true, true);

        for (int i = 0; i < labels.length; i++) {
            if (i != selected) {
                DrawUtil.setColor(16777215);
            } else {
                DrawUtil.setColor(0xFFF600);
            }

            if (!ResourceLoader.isEmpty(labels[i])) {
                DrawUtil.drawString(labels[i], left + (width >> 1), textTop + i * ITEM_H + (ITEM_H >> 1), 3);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(amount);
        sb.append(" ");

        // unitType 0 to 3 picks the unit word after the amount; any other value leaves just the
        // number and a space.
        switch (unitType) {
            case 0: {
                sb.append("精气");
                break;
            }

            case 1: {
                sb.append("两");
                break;
            }

            case 2: {
                sb.append("个");
                break;
            }

            case 3: {
                sb.append("杀气");
                break;
            }
        }

        DrawUtil.setColor(16777215);
        DrawUtil.drawString(sb.toString(), left + (width >> 1), textTop + 3 * ITEM_H + (ITEM_H >> 1), 3);
    }

    /**
     * Draws the back/forward image at the bottom-left of the page and a mirrored copy at the
     * bottom-right, 8 px in from the edges and bottom-anchored 8 px above the page bottom.
     */
    private static void drawBottomButtons() {
        final int MARGIN = 8;
        final int START_Y = DrawUtil.pageHeight() - MARGIN;
        DrawUtil.drawRegion(backForwardImage, 0, 0, backForwardImage.getWidth(), backForwardImage.getHeight(), DrawUtil.transform(false, false), MARGIN, START_Y, 4 | 32);
        DrawUtil.drawRegion(backForwardImage, 0, 0, backForwardImage.getWidth(), backForwardImage.getHeight(), DrawUtil.transform(true, false), DrawUtil.pageWidth() - MARGIN, START_Y, 8 | 32);
    }

    /**
     * Clamps value into the range; reversed bounds are swapped first, so clamp(v, 80, 0) and
     * clamp(v, 0, 80) behave the same.
     */
    public static int clamp(int value, int Emin, int Emax) {
        int tmp;

        if (Emin > Emax) {
            tmp = Emin;
            Emin = Emax;
            Emax = tmp;
        }

        if (value > Emax) {
            return Emax;
        } else if (value < Emin) {
            return Emin;
        }

        return value;
    }

    /**
     * Sleeps for whatever is left of a 70 ms frame since the last sleep ended, clamped to 0 to 80
     * ms. 30 ms spent sleeps 40; 100 ms spent gives -30, which becomes 0.
     */
    public static void limitFrameRate() {
        final int FRAME_MS = 70;
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        try {
            Thread.sleep(clamp((int) (FRAME_MS - elapsed), FRAME_MS + 10, 0));
            // The timestamp is taken after the sleep, so the next frame's elapsed time counts only
            // its own work.
            lastFrameTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the frame to the screen before waiting, so the wait does not hold back what has just
     * been drawn.
     */
    public static void flushAndLimit() {
        DrawUtil.flush();
        limitFrameRate();
    }

    /**
     * Battle image set, filled by loadBattleImages and cleared by freeBattleImages.
     */
    private static Image[] headImages;
    private static Image gasImage;
    private static Image gasBackImage;
    private static Image b1Image;
    private static Image b0Image;

    private static Image batBigNumImage;
    private static Image batSmallNumImage;
    private static Image attDefBufIconImage;

    /**
     * Two-color gradient for the tab underlines, the tab dividers and the header underline.
     */
    private static int[] frameColors = {0x0F3D38, 0x5EC6BA};

    /**
     * Scroll state of drawScrollingTitle, kept between calls: direction (±1), current x, the title
     * last measured, and its width.
     */
    private static int scrollStep = -1;
    private static int scrollX = 12;
    private static String lastScrollText = null;
    private static int lastTextWidth = 0;
    private static long lastFrameTime;

    /**
     * Vertical scroll position of drawImageDialog's text. It counts down by one per draw and is
     * reset by setScrollForImage.
     */
    public static int scrollOffset = 0;

    /**
     * Keeps the class static-only.
     */
    private BattleScreen() {
    }
}
