import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The game on the table and the statistics, saved in the record store "rms_data".
// A card is its rank (1 to 13) in the low four bits and its suit (0 to 3) in bits 4 and 5; 0x40 marks it face down.
public final class GameSettings {
    public static boolean hasSave;
    public static int stockCount;
    public static int wasteIndex;
    public static int gamesPlayed;
    public static int gamesWon;
    public static final byte[] deck = new byte[52];
    private static GameSettings instance;

    public byte[] stock = new byte[24];
    public byte[] foundations = new byte[4];
    // Room for 6 face-down cards, 13 face-up and the 0 behind them
    public byte[][] columns = new byte[7][20];

    static {
        for (int i = 0; i < deck.length; i++) {
            // Card i of the fresh deck is suit i / 13 and rank i % 13 + 1, so i = 0 gives 0x01 and
            // i = 51 gives (3 << 4) + 13 = 0x3D. No card is 0, which leaves 0 free to end a
            // column.
            deck[i] = (byte) (((i / 13) << 4) + i % 13 + 1);
        }
    }

    public static final GameSettings getInstance() {
        if (instance == null) {
            instance = new GameSettings();
        }
        return instance;
    }

    /**
     * Reads exactly what save writes, in the same order: four ints, 24 stock bytes, 4 foundation
     * bytes and 7 × 20 column bytes, 184 bytes in all. A short stream throws before hasSave is
     * set, but the fields read so far keep their new values.
     */
    public final void load(DataInputStream stream) throws IOException {
        gamesPlayed = stream.readInt();
        gamesWon = stream.readInt();
        stockCount = stream.readInt();
        wasteIndex = stream.readInt();
        stream.readFully(stock);
        stream.readFully(foundations);
        for (int i = 0; i < columns.length; i++) {
            stream.readFully(columns[i]);
        }
        hasSave = true;
    }

    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(gamesPlayed);
        stream.writeInt(gamesWon);
        stream.writeInt(stockCount);
        stream.writeInt(wasteIndex);
        stream.write(stock);
        stream.write(foundations);
        for (int i = 0; i < columns.length; i++) {
            stream.write(columns[i]);
        }
        hasSave = true;
    }

    public final void reset() {
        gamesPlayed = 0;
        gamesWon = 0;
        deal();
        hasSave = false;
    }

    // Deals a new game: column i gets i face-down cards and one face-up, the rest go to the stock
    public final void deal() {
        // Shuffles the shared deck in place, so each deal starts from the previous deal's order.
        for (int i = deck.length - 1; i > 0; i--) {
            int j = MainMidlet.randomInt(i + 1);
            byte card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        int next = 0;
        for (int col = 0; col < columns.length; col++) {
            for (int row = 0; row < columns[col].length; row++) {
                // Row below col is face down, row == col is the face-up card, and every row above
                // it is 0. The columns take 1 + 2 + … + 7 = 28 cards, which leaves 24 for the
                // stock.
                columns[col][row] = (row > col) ? 0 : (byte) (deck[next++] | ((row < col) ? 0x40 : 0));
            }
        }
        for (int i = 0; i < stock.length; i++) {
            stock[i] = deck[next++];
        }
        for (int i = 0; i < foundations.length; i++) {
            foundations[i] = 0;
        }
        stockCount = stock.length;
        // -1 means no stock card is turned yet.
        wasteIndex = -1;
        // Every deal counts as a game played. After reset, gamesPlayed is therefore 1, not 0.
        gamesPlayed++;
    }
}
