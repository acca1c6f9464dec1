/*
 * Drives the menu through the emulated phone: the language picked at start, moving the selection,
 * items that won't open, the help screen's held-key scrolling, taps and exit.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
    @BeforeClass
    public static void startGame() {
        Phone.startAtMenu();
    }

    static boolean[] enabled() {
        // Read by reflection, one flag for each item.
        return (boolean[]) Phone.field(Phone.menu(), "enabled");
    }

    @Test
    public void theStartReachesTheMenuInTheChosenLanguage() {
        assertEquals("/k46.hex", MainMidlet.resourcePath);
        assertArrayEquals(new String[] {"Weiter", "Neues Spiel", "Bilder", "Hilfe", "Ende"},
            (String[]) Phone.field(Phone.menu(), "labels"));
    }

    @Test
    public void theMenuMovesWithinItsItemsAndDisabledItemsDoNotOpen() {
        MenuScreen menu = Phone.menu();
        menu.selectedIndex = 1;
        // Two ups from index 1 stop at 0, and five downs stop at 4, so the selection doesn't wrap.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        assertEquals(0, menu.selectedIndex);
        Phone.press(Canvas.FIRE);
        for (int i = 0; i < 5; i++) {
            Phone.press(Canvas.DOWN);
        }
        assertEquals(4, menu.selectedIndex);
        menu.selectedIndex = 2;
        // Item 2 is disabled, so fire leaves the same menu still waiting for keys in state 2.
        Phone.press(Canvas.FIRE);
        Phone.sleep(300);
        assertSame(menu, Phone.menu());
        assertEquals(2, menu.state);
        assertArrayEquals(new boolean[] {false, true, false, true, true}, enabled());
    }

    @Test
    public void helpOpensScrollsWhileDownIsHeldAndGoesBack() {
        Phone.menu().selectedIndex = 3;
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.at(7));
        MenuScreen help = Phone.menu();
        // Pressed and not released, so down stays held while the text scrolls.
        Phone.canvas.keyPressed(Phone.canvas.getKeyCode(Canvas.DOWN));
        Phone.waitFor(() -> help.scrollPos < 0);
        // A pause of the app drops the held key
        MainMidlet.pauseGame();
        Phone.waitFor(() -> !help.downHeld);
        // The target read after the pause has not moved 200 ms later.
        int target = help.scrollTarget;
        Phone.sleep(200);
        assertEquals(target, help.scrollTarget);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.at(3));
    }

    @Test
    public void aTapOnAMenuItemSelectsIt() {
        // Help is item 3, so its row starts three rows of lineHeight plus itemGap below contentY;
        // adding 4 lands inside it.
        int helpY = Phone.menu().contentY + 3 * (MenuScreen.lineHeight + MenuScreen.itemGap) + 4;
        // A tap quicker than a frame opens the item tapped, not the one selected before
        Phone.menu().selectedIndex = 1;
        Phone.tap(88, helpY, 0);
        Phone.waitFor(() -> Phone.at(7));
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.at(3));
        Phone.tap(88, helpY);
        Phone.waitFor(() -> Phone.at(7));
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> Phone.at(3));
    }

    @Test
    public void exitEndsTheMidlet() {
        // Ende ends the midlet, and the emulator is started again for the tests that follow.
        Phone.menu().selectedIndex = 4;
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> MainMidlet.currentScreen == null);
        Phone.startAtMenu();
    }
}
