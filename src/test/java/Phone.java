import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts MainMidlet in MicroEmulator with no window and drives its canvas as a player does.
final class Phone {
    static GameCanvas canvas;

    static void start() {
        // The JVM and its statics outlive the midlet, so each start sets them back first.
        MainMidlet.firstStart = true;
        MainMidlet.currentScreen = null;
        // The system class loader lets the tests see the same static fields the midlet uses. The
        // memory record store starts empty in each JVM.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        waitFor(() -> MainMidlet.currentScreen != null);
        canvas = MainMidlet.currentScreen;
        waitFor(() -> at(12));
    }

    // Chooses the second language, so that the menu reads its own text file
    static void startAtMenu() {
        start();
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(() -> at(3));
    }

    // From the menu into a game, past its statistics
    static SolitaireGame openGame() {
        // With a save, New Game would ask first, so the saved game is continued.
        menu().selectedIndex = GameSettings.hasSave ? 0 : 1;
        press(Canvas.FIRE);
        waitFor(() -> game() != null && game().state == 0);
        press(Canvas.FIRE);
        waitFor(() -> game().state == 2);
        return game();
    }

    // Through the pause bar back to the menu, which saves the game
    static void leaveGame() {
        key(GameCanvas.keyLeftSoft);
        waitFor(() -> game().state == 3);
        key(GameCanvas.keyRightSoft);
        waitFor(() -> at(3));
    }

    static MenuScreen menu() {
        return (MenuScreen) field(canvas, "menu");
    }

    static SolitaireGame game() {
        return (SolitaireGame) field(canvas, "game");
    }

    // The menu screen of that type, slid in and waiting for keys (the gallery and the question do not slide)
    static boolean at(int screenType) {
        MenuScreen menu = menu();
        // The gallery and the question do not slide, so they are ready at state 0. Other screens
        // are ready at state 2.
        return menu != null && menu.screenType == screenType
            && menu.state == ((screenType == 6 || screenType == 9) ? 0 : 2);
    }

    static void press(int action) {
        key(canvas.getKeyCode(action));
    }

    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        tap(x, y, 150);
    }

    static void tap(int x, int y, long holdMillis) {
        // Positions are given on the screen and shifted by the canvas offset.
        canvas.pointerPressed(x + canvas.offsetX, y + canvas.offsetY);
        sleep(holdMillis);
        canvas.pointerReleased(x + canvas.offsetX, y + canvas.offsetY);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms and fails after 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so that the callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static Object field(Object owner, String name) {
        try {
            // Finds only fields declared on the object's own class, not on its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
