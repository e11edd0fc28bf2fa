/**
 * What a battle fights with: a party member (Role) or a monster (Enemy). BattleScreen.refreshView
 * takes either and draws the name and gas gauge only for a Role.
 */
public class GameEntity {
    public String name;
    public int level;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int attack;
    public int defense;
    public int agility;
    /**
     * Rates are in hundredths of a percent: 1550 is 15.5 %.
     */
    public int critRate;
    public int dodgeRate;
}
