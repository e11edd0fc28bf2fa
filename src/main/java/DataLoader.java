import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the arm, item and skill tables, each read from its data file.
 */
public class DataLoader {
    public static Item[] arms;
    public static Item[] items;
    public static Item[] skills;

    private DataLoader() {
    }

    /**
     * The file holds a short count, then that many Item records. type 0 fills arms, 1 items and
     * 2 skills.
     */
    public static void load(String path, int type) throws IOException {
        DataInputStream in = ResourceLoader.openStream(path);
        Item[] table = new Item[in.readShort()];

        for (int i = 0; i < table.length; i++) {
            table[i] = new Item();
            table[i].load(in);
        }

        in.close();

        switch (type) {
            case 0: {
                arms = table;
                break;
            }

            case 1: {
                items = table;
                break;
            }

            default: {
                skills = table;
                break;
            }
        }
    }
}
