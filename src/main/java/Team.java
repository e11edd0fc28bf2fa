import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The party: its members (taken from GameState.mates), its gold, and how many of each item and
 * arm it carries.
 */
public class Team {
    public Role[] members;
    public int memberCount;
    public int gold;
    public int[] itemCounts;
    public int[] armCounts;

    /**
     * /OwnTeam.dat layout: int gold, short member count, that many short indices into
     * GameState.mates, then one short count per entry of DataLoader.items, then one per entry of
     * DataLoader.arms.
     */
    public void load(DataInputStream in) throws IOException {
        gold = in.readInt();
        memberCount = in.readShort();
        members = new Role[memberCount];

        for (int i = 0; i < memberCount; i++) {
            members[i] = GameState.mates[in.readShort()];
        }

        itemCounts = readCounts(in, DataLoader.items.length);
        armCounts = readCounts(in, DataLoader.arms.length);
    }

    private static int[] readCounts(DataInputStream in, int length) throws IOException {
        int[] counts = new int[length];

        for (int i = 0; i < length; i++) {
            counts[i] = in.readShort();
        }

        return counts;
    }

    /**
     * A new game starts with every member at full hp and mp.
     */
    public void reset() {
        for (int i = 0; i < memberCount; i++) {
            members[i].restore();
        }
    }

    /**
     * The save record's team part: gold, member count, then per member its mate index and every
     * stat that levels and fights change, then the item and arm counts.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(gold);
        out.writeShort(memberCount);

        for (int i = 0; i < memberCount; i++) {
            Role role = members[i];
            int[] stats = stats(role);
            out.writeShort(indexOfMate(role));

            for (int j = 0; j < stats.length; j++) {
                out.writeInt(stats[j]);
            }

            for (int j = 0; j < Role.ARM_SLOTS; j++) {
                out.writeShort(role.arms[j]);
            }
        }

        for (int i = 0; i < itemCounts.length; i++) {
            out.writeShort(itemCounts[i]);
        }

        for (int i = 0; i < armCounts.length; i++) {
            out.writeShort(armCounts[i]);
        }
    }

    public void read(DataInputStream in) throws IOException {
        gold = in.readInt();
        memberCount = in.readShort();
        members = new Role[memberCount];

        for (int i = 0; i < memberCount; i++) {
            Role role = GameState.mates[in.readShort()];
            role.level = in.readInt();
            role.exp = in.readInt();
            role.hp = in.readInt();
            role.maxHp = in.readInt();
            role.mp = in.readInt();
            role.maxMp = in.readInt();
            role.gas = in.readInt();
            role.attack = in.readInt();
            role.defense = in.readInt();

            for (int j = 0; j < Role.ARM_SLOTS; j++) {
                role.arms[j] = in.readShort();
            }

            members[i] = role;
        }

        itemCounts = readCounts(in, itemCounts.length);
        armCounts = readCounts(in, armCounts.length);
    }

    /**
     * Written in the order read() takes them back.
     */
    private static int[] stats(Role role) {
        return new int[] {role.level, role.exp, role.hp, role.maxHp, role.mp, role.maxMp, role.gas, role.attack, role.defense};
    }

    private static int indexOfMate(Role role) {
        int i = 0;

        while (GameState.mates[i] != role) {
            i++;
        }

        return i;
    }
}
