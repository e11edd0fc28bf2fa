import java.io.DataInputStream;
import java.io.IOException;

/**
 * A party member, read from one /MateData.dat record. Its stats grow by a fixed step per level.
 */
public class Role extends GameEntity {
    /**
     * Arm slots: 0 weapon, 1 armour, 2 charm. Each holds an index into DataLoader.arms, or -1.
     */
    public static final int ARM_SLOTS = 3;

    public int id;
    public int type;
    public int exp;
    public int gas;
    public int maxGas;
    public int startLevel;
    public int hpCap;
    public int mpCap;
    public int apCap;
    public boolean available;
    public boolean active;
    /**
     * Set for the rest of a battle round after the member chose to defend.
     */
    public boolean defending;
    public int hpGrow;
    public int mpGrow;
    public int attackGrow;
    public int defenseGrow;
    public short[] skills;
    public int[] arms = {-1, -1, -1};

    /**
     * Record layout: short id, UTF name, byte type (0..2), byte startLevel, short maxHp, short
     * maxMp, short attack, short defense, short agility, short critRate, short dodgeRate, short
     * maxGas, byte growth per level of hp, mp, attack and defense, byte skill count, then that
     * many short skill indices. The stats are those of startLevel.
     */
    public void load(DataInputStream in) throws IOException {
        id = in.readShort();
        name = in.readUTF();
        type = in.readByte();
        startLevel = in.readByte();
        level = startLevel;
        maxHp = in.readShort();
        maxMp = in.readShort();
        attack = in.readShort();
        defense = in.readShort();
        agility = in.readShort();
        critRate = in.readShort();
        dodgeRate = in.readShort();
        maxGas = in.readShort();
        hpGrow = in.readByte();
        mpGrow = in.readByte();
        attackGrow = in.readByte();
        defenseGrow = in.readByte();
        skills = new short[in.readByte()];

        for (int i = 0; i < skills.length; i++) {
            skills[i] = in.readShort();
        }

        restore();
    }

    /**
     * Moves the level by delta, which may be negative, and every grown stat with it. Current hp and
     * mp stay within the new maxima.
     */
    public void levelUp(int delta) {
        level += delta;
        maxHp += delta * hpGrow;
        maxMp += delta * mpGrow;
        attack += delta * attackGrow;
        defense += delta * defenseGrow;
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
    }

    /**
     * Full hp and mp, empty gas.
     */
    public void restore() {
        hp = maxHp;
        mp = maxMp;
        gas = 0;
    }
}
