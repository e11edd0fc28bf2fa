import java.io.DataInputStream;
import java.io.IOException;

/**
 * A monster, read from one /MonsterData.dat record.
 */
public class Enemy extends GameEntity {
    public int exp;
    public int gold;
    public int image;

    /**
     * Record layout, which GameState.loadEnemies relies on consuming exactly: UTF name, short
     * level, short maxHp, short attack, short defense, short agility, short critRate, short
     * dodgeRate, short exp, short gold, byte image (the n of /m_n.png).
     */
    public void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        level = in.readShort();
        maxHp = in.readShort();
        hp = maxHp;
        attack = in.readShort();
        defense = in.readShort();
        agility = in.readShort();
        critRate = in.readShort();
        dodgeRate = in.readShort();
        exp = in.readShort();
        gold = in.readShort();
        image = in.readByte();
    }
}
