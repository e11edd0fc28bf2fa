import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of /ArmData.dat, /ItemData.dat or /SkillData.dat. An arm adds attack and defense to
 * the member wearing it in slot kind; an item restores hp and mp; a skill costs mp and hits with
 * attack.
 */
public class Item {
    public String name;
    public String description;
    public int icon;
    public int kind;
    public int price;
    public int hp;
    public int mp;
    public int attack;
    public int defense;

    /**
     * Record layout: UTF name, UTF description, byte icon (frame of the 30-frame icon sheet), byte
     * kind, short price, short hp, short mp, short attack, short defense.
     */
    public void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        description = in.readUTF();
        icon = in.readByte();
        kind = in.readByte();
        price = in.readShort();
        hp = in.readShort();
        mp = in.readShort();
        attack = in.readShort();
        defense = in.readShort();
    }
}
