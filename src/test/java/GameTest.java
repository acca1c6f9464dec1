/*
 * Checks the Klondike rules, the deal, saving and the game's screens. Rule tests lay cards
 * straight into the shared GameSettings table and drive a SolitaireGame through handleSelect. Flow
 * tests go through Phone, pressing keys and waiting on game.state, where 0 shows the statistics, 2
 * is play, 3 the pause bar, 4 the win message and 5 the won picture. Each test uses the one table
 * and the static counters, so each lays or deals first and compares counters with values it read
 * at its start.
 */
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameTest {
    // Cursor places: the stock, the turned card, the first foundation and the first column
    static final int STOCK = 1;
    static final int WASTE = 2;
    static final int FOUNDATION = 4;
    /**
     * Foundation k is FOUNDATION + k and column k is COLUMN + k; the tests use offsets up to 3 and
     * 6.
     */
    static final int COLUMN = 9;
    static final GameSettings table = GameSettings.getInstance();

    @BeforeClass
    public static void startGame() {
        Phone.startAtMenu();
    }

    static byte card(int rank, int suit) {
        // Same layout as GameSettings: card(1, 2) is 0x21, the ace of suit 2.
        return (byte) (rank + (suit << 4));
    }

    static byte down(int rank, int suit) {
        return (byte) (card(rank, suit) | 0x40);
    }

    static byte[] cards(byte... cards) {
        return cards;
    }

    static byte[] column(int i) {
        int length = 0;
        // Counts up to the first 0, which lay and deal leave behind the last card of every column.
        while (table.columns[i][length] != 0) {
            length++;
        }
        return Arrays.copyOf(table.columns[i], length);
    }

    // The columns as given, the stock and the foundations empty
    static void lay(byte[]... columns) {
        for (int i = 0; i < table.columns.length; i++) {
            Arrays.fill(table.columns[i], (byte) 0);
            if (i < columns.length) {
                System.arraycopy(columns[i], 0, table.columns[i], 0, columns[i].length);
            }
        }
        Arrays.fill(table.stock, (byte) 0);
        Arrays.fill(table.foundations, (byte) 0);
        GameSettings.stockCount = 0;
        GameSettings.wasteIndex = -1;
    }

    // A game of the test's own on the table, played as the fire key plays it, while the phone shows the menu
    static SolitaireGame rules() {
        SolitaireGame game = new SolitaireGame();
        // State 2 is the play state that openGame waits for, set by hand because no key reaches
        // this object.
        game.state = 2;
        return game;
    }

    static void move(SolitaireGame game, int from, int to) {
        // The first select picks the card at from, the second offers it to to.
        game.cursor = from;
        game.handleSelect();
        game.cursor = to;
        game.handleSelect();
    }

    // From the win message through the won picture to the next game's statistics
    static void nextGame(SolitaireGame game) {
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> game.state == 5);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> game.state == 0);
    }

    @Test
    public void theDealPutsEveryCardInItsPlace() {
        int played = GameSettings.gamesPlayed;
        Random random = MainMidlet.random;
        // The one draw whose absolute value is negative
        MainMidlet.random = new Random() {
            public int nextInt() {
                return Integer.MIN_VALUE;
            }
        };
        // Every swap index comes from the one extreme draw, and the real generator is put back
        // even if deal throws.
        try {
            table.deal();
        } finally {
            MainMidlet.random = random;
        }
        // Indexed by card byte without the face-down bit; the 28 column cards and 24 stock cards
        // must cover all 52 cards checked below.
        boolean[] seen = new boolean[64];
        for (int i = 0; i < 7; i++) {
            for (int row = 0; row < i; row++) {
                // A face-down card has 0x40 set, so its byte is at least 64; the highest, 0x7D,
                // stays positive.
                assertTrue(table.columns[i][row] >= 64);
                seen[table.columns[i][row] & 0x3f] = true;
            }
            assertTrue(table.columns[i][i] > 0 && table.columns[i][i] < 64);
            seen[table.columns[i][i]] = true;
            assertEquals(0, table.columns[i][i + 1]);
        }
        for (byte card : table.stock) {
            seen[card] = true;
        }
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 13; rank++) {
                assertTrue(seen[card(rank, suit)]);
            }
        }
        assertArrayEquals(new byte[4], table.foundations);
        assertEquals(24, GameSettings.stockCount);
        assertEquals(-1, GameSettings.wasteIndex);
        assertEquals(played + 1, GameSettings.gamesPlayed);
    }

    @Test
    public void foundationsTakeTheirSuitOneRankUpAndAcesGoUpAtOnce() {
        // Column 0 holds the ace of suit 2, column 1 the two of suit 2, and column 2 the two of
        // suit 0.
        lay(cards(card(1, 2)), cards(card(2, 2)), cards(card(2, 0)));
        SolitaireGame game = rules();
        game.cursor = COLUMN;
        // One select on an ace sends it up by itself, to the foundation its suit numbers.
        game.handleSelect();
        assertEquals(card(1, 2), table.foundations[2]);
        assertEquals(0, table.columns[0][0]);
        move(game, COLUMN + 2, FOUNDATION);
        assertArrayEquals(cards(card(2, 0)), column(2));
        // Offered to foundation 0, the two of suit 2 still lands on foundation 2, so the suit
        // picks the foundation and not the target.
        move(game, COLUMN + 1, FOUNDATION);
        assertEquals(card(2, 2), table.foundations[2]);
        assertArrayEquals(cards(), column(1));
    }

    @Test
    public void columnsTakeTheOtherColourOneRankDownAndAKingWhenEmpty() {
        lay(cards(card(9, 2)), cards(card(8, 3)), cards(card(8, 0)), cards(card(12, 1)), cards(), cards(card(13, 1)));
        SolitaireGame game = rules();
        // The eight of suit 3 is refused on the nine of suit 2 and the eight of suit 0 is taken,
        // so suits 2 and 3 share a colour.
        move(game, COLUMN + 1, COLUMN);
        move(game, COLUMN + 2, COLUMN);
        // The queen is refused on the empty column, and the king is then taken.
        move(game, COLUMN + 3, COLUMN + 4);
        move(game, COLUMN + 5, COLUMN + 4);
        assertArrayEquals(cards(card(9, 2), card(8, 0)), column(0));
        assertArrayEquals(cards(card(8, 3)), column(1));
        assertArrayEquals(cards(card(12, 1)), column(3));
        assertArrayEquals(cards(card(13, 1)), column(4));
        assertArrayEquals(cards(), column(5));
    }

    @Test
    public void aRunMovesBetweenColumnsAndTheFaceDownCardLeftTurns() {
        lay(cards(down(5, 3), card(10, 2), card(9, 0), card(8, 2)), cards(card(11, 1)), cards(card(4, 0)),
            cards(down(9, 2), card(8, 0)), cards(card(10, 1)), cards(down(13, 2), card(12, 0)), cards());
        SolitaireGame game = rules();
        // Face-down cards take no part in a run
        move(game, COLUMN + 3, COLUMN + 4);
        // Only the queen of suit 0 is face up, and a queen can't start an empty column.
        move(game, COLUMN + 5, COLUMN + 6);
        assertArrayEquals(cards(card(10, 1)), column(4));
        assertArrayEquals(cards(), column(6));
        // The run from the ten doesn't fit on the four of suit 0, but it goes whole under the jack
        // of suit 1.
        move(game, COLUMN, COLUMN + 2);
        move(game, COLUMN, COLUMN + 1);
        assertArrayEquals(cards(card(11, 1), card(10, 2), card(9, 0), card(8, 2)), column(1));
        // A card can't go on a face-down top; selecting that top turns it over.
        move(game, COLUMN + 2, COLUMN);
        assertArrayEquals(cards(down(5, 3)), column(0));
        game.cursor = COLUMN;
        game.handleSelect();
        assertArrayEquals(cards(card(5, 3)), column(0));
        move(game, COLUMN + 2, COLUMN);
        assertArrayEquals(cards(card(5, 3), card(4, 0)), column(0));
        // The selected card played to its foundation by holding fire leaves a face-down card, which stays
        for (int target : new int[] {COLUMN + 1, FOUNDATION + 3}) {
            // Foundation 2 takes the five of suit 2; foundation 3, at the seven of suit 3, would
            // take the eight if it were turned.
            lay(cards(down(8, 3), card(5, 2)), cards(card(9, 0)));
            table.foundations[2] = card(4, 2);
            table.foundations[3] = card(7, 3);
            game.cursor = COLUMN;
            game.handleSelect();
            assertTrue(game.autoPlay());
            game.cursor = target;
            // The selection is stale, and for both targets nothing moves.
            game.handleSelect();
            assertArrayEquals(cards(card(9, 0)), column(1));
            assertArrayEquals(cards(down(8, 3)), column(0));
        }
    }

    @Test
    public void theStockTurnsOneCardAtATimeAndStartsAgainAfterTheLast() {
        lay(cards(card(9, 2)));
        table.stock[0] = card(8, 3);
        table.stock[1] = card(8, 0);
        GameSettings.stockCount = 2;
        SolitaireGame game = rules();
        game.cursor = STOCK;
        game.handleSelect();
        assertEquals(0, GameSettings.wasteIndex);
        // The eight of suit 3 is refused, so the stock keeps both cards.
        move(game, WASTE, COLUMN);
        assertEquals(2, GameSettings.stockCount);
        game.cursor = STOCK;
        // The second turn shows the eight of suit 0; once it is played, stockCount drops to 1 and
        // wasteIndex goes back to 0.
        game.handleSelect();
        move(game, WASTE, COLUMN);
        assertArrayEquals(cards(card(9, 2), card(8, 0)), column(0));
        assertEquals(1, GameSettings.stockCount);
        assertEquals(0, GameSettings.wasteIndex);
        game.cursor = STOCK;
        // Turning past the last card sets wasteIndex to -1, with the card left in the stock.
        game.handleSelect();
        assertEquals(-1, GameSettings.wasteIndex);
    }

    @Test
    public void aCardComesBackDownFromAFoundationButAnAceStays() {
        lay(cards(card(4, 2)), cards(card(4, 1)));
        table.foundations[0] = card(3, 0);
        table.foundations[1] = card(1, 1);
        SolitaireGame game = rules();
        // The three of suit 0 is refused on the four of suit 1 and taken by the four of suit 2,
        // leaving the two on its foundation.
        move(game, FOUNDATION, COLUMN + 1);
        assertEquals(card(3, 0), table.foundations[0]);
        move(game, FOUNDATION, COLUMN);
        assertEquals(card(2, 0), table.foundations[0]);
        assertArrayEquals(cards(card(4, 2), card(3, 0)), column(0));
        // An ace on a foundation can't be picked up, so selected stays -1.
        game.cursor = FOUNDATION + 1;
        game.handleSelect();
        assertEquals(-1, game.selected);
    }

    @Test
    public void holdingFirePlaysEveryCardItCanToTheFoundations() {
        // The ace and two of suit 0 are free in the columns, and the ace of suit 2 lies turned in
        // the waste.
        lay(cards(card(1, 0)), cards(down(7, 3), card(2, 0)), cards(card(5, 3)));
        table.stock[0] = card(1, 2);
        GameSettings.stockCount = 1;
        GameSettings.wasteIndex = 0;
        SolitaireGame game = Phone.openGame();
        game.cursor = COLUMN + 3;
        int fire = Phone.canvas.getKeyCode(Canvas.FIRE);
        // Pressed without release, so fire is held; after a second of holding nothing has gone up
        // yet.
        Phone.canvas.keyPressed(fire);
        Phone.sleep(1000);
        assertArrayEquals(new byte[4], table.foundations);
        Phone.waitFor(() -> table.foundations[0] == card(2, 0) && table.foundations[2] == card(1, 2));
        Phone.canvas.keyReleased(fire);
        Phone.waitFor(() -> game.busy == 0);
        // The face-down seven is not turned, and the five of suit 3 has no foundation to go to.
        assertArrayEquals(cards(down(7, 3)), column(1));
        assertArrayEquals(cards(card(5, 3)), column(2));
        assertEquals(0, GameSettings.stockCount);
        Phone.leaveGame();
    }

    @Test
    public void thePauseBarGoesOnOrSavesTheGameForTheNextStart() {
        table.deal();
        SolitaireGame game = Phone.openGame();
        // Left soft opens the pause bar and, pressed again, goes back to play.
        Phone.key(GameCanvas.keyLeftSoft);
        Phone.waitFor(() -> game.state == 3);
        Phone.key(GameCanvas.keyLeftSoft);
        Phone.waitFor(() -> game.state == 2);
        MainMidlet.pauseGame();
        Phone.waitFor(() -> game.state == 3);
        byte[] left = column(6);
        // Right soft goes to the menu and saves; reset then deals over column 6, which loading
        // restores.
        Phone.key(GameCanvas.keyRightSoft);
        Phone.waitFor(() -> Phone.at(3));
        table.reset();
        MainMidlet.loadSettings();
        assertTrue(GameSettings.hasSave);
        assertArrayEquals(left, column(6));
    }

    @Test
    public void theSavedGameIsReadBackAndWithoutOneANewGameIsDealt() {
        table.deal();
        // A value deal never leaves, so a loaded 3 can only come from the record.
        GameSettings.wasteIndex = 3;
        byte[] column = column(6);
        byte[] stock = table.stock.clone();
        int played = GameSettings.gamesPlayed;
        MainMidlet.saveSettings();
        table.deal();
        MainMidlet.loadSettings();
        assertArrayEquals(column, column(6));
        assertArrayEquals(stock, table.stock);
        assertEquals(3, GameSettings.wasteIndex);
        assertEquals(played, GameSettings.gamesPlayed);
        assertTrue(GameSettings.hasSave);
        // With an empty record nothing loads: hasSave is false and a new game is dealt with
        // gamesPlayed at 1.
        MainMidlet.writeRecord("rms_data", new byte[0]);
        MainMidlet.loadSettings();
        assertFalse(GameSettings.hasSave);
        assertEquals(1, GameSettings.gamesPlayed);
        assertEquals(24, GameSettings.stockCount);
    }

    @Test
    public void newGameAsksFirstWhenAGameIsSaved() {
        table.deal();
        MainMidlet.saveSettings();
        byte[] saved = column(6);
        int played = GameSettings.gamesPlayed;
        // Index 1 is Neues Spiel; with a save it asks first on screen 9, where right soft answers
        // no and fire answers yes.
        Phone.menu().selectedIndex = 1;
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.at(9));
        Phone.key(GameCanvas.keyRightSoft);
        Phone.waitFor(() -> Phone.at(3));
        assertArrayEquals(saved, column(6));
        Phone.menu().selectedIndex = 1;
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.at(9));
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.game() != null);
        assertEquals(played + 1, GameSettings.gamesPlayed);
        Phone.leaveGame();
    }

    @Test
    public void winningCountsTheGameShowsItsPictureAndDealsTheNext() {
        lay(cards(card(13, 3)));
        table.foundations[0] = card(13, 0);
        table.foundations[1] = card(13, 1);
        table.foundations[2] = card(13, 2);
        table.foundations[3] = card(12, 3);
        int won = GameSettings.gamesWon;
        int played = GameSettings.gamesPlayed;
        int progress = MainMidlet.progress;
        SolitaireGame game = Phone.openGame();
        game.cursor = COLUMN;
        // The first fire selects the king and the second places it, which wins.
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> game.busy == 0);
        game.cursor = FOUNDATION + 3;
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> game.state == 4);
        assertEquals(won + 1, GameSettings.gamesWon);
        assertEquals(played + 1, GameSettings.gamesPlayed);
        assertEquals(progress + 1, MainMidlet.progress);
        assertEquals(MainMidlet.progress, MainMidlet.level);
        nextGame(game);
        assertEquals(24, GameSettings.stockCount);
        assertEquals(1, column(0).length);
        Phone.leaveGame();
    }

    @Test
    public void theUnlockCodeLaysTestColumnsAndStarWins() {
        // Star, 6, 9, 6, 9, star, as MIDP key codes pressed on the menu.
        for (int code : new int[] {42, 54, 57, 54, 57, 42}) {
            Phone.key(code);
        }
        assertTrue(MenuScreen.unlocked);
        try {
            table.deal();
            int won = GameSettings.gamesWon;
            SolitaireGame game = Phone.openGame();
            // Unlocked, the first fire lays test columns, with only the king of suit 0 in column
            // 0, and the star key then wins.
            Phone.press(Canvas.FIRE);
            Phone.waitFor(() -> game.busy == 0);
            assertArrayEquals(cards(card(13, 0)), column(0));
            Phone.key(Canvas.KEY_STAR);
            Phone.waitFor(() -> game.state == 4);
            assertEquals(won + 1, GameSettings.gamesWon);
            nextGame(game);
            Phone.leaveGame();
        } finally {
            MenuScreen.unlocked = false;
        }
    }
}
