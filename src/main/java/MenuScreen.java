/*
 * Runs a group of menu-style screens picked by an integer screen type: a splash, an intro where a
 * title and logo slide into place, a selectable list (five fixed items or one per language), a
 * picture browser, a scrolling text page and a two-choice confirmation page. setScreen loads the
 * images and text for a type, onKeyPressed and onKeyReleased change state, and paint reads the
 * pointer fields of MainMidlet.currentScreen, advances each animation by one step per call and
 * draws the result. Screen changes are requested by writing nextScreen, which getNextScreen
 * returns. The static pausing and pauseUntil fields outlive an instance, so a delay started on one
 * screen holds off painting on the next. Most positions and speeds are fixed-point values with 5
 * fractional bits, so 32 units make one pixel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
    /**
     * Raw key codes that onKeyPressed matches one by one on the list screens; completing the run
     * sets unlocked.
     */
    public static final int[] cheatCode;
    public static final int highlightHeightPad;
    public static final int highlightWidthPad;
    public static final int highlightPadX;
    public static final int highlightPadY;
    public static final int topPadding;
    public static final int minPadPx;
    public static final int scrollStep;
    public static final int backColor;
    public static final int logoGap;
    public static final int titleTop;
    public static final int lineHeight;
    public static final int menuGap;
    public static final int spacing;
    public static final int itemGap;
    public static final int bottomPad;
    public static final int footerGap;
    public static final int screenHeight;
    public static final int screenWidth = MainMidlet.getScreenWidth();
    public static final int contentMargin;
    /**
     * Eight-step wobble table sampled with frame; paint reads the Y offset a quarter period later
     * than the X offset so the two move out of step.
     */
    public static final int[] bobOffsets;
    public static final String pictureResource;
    public static final int cellPad;
    public static final int lineStep;
    public static final int cellSpan;
    public static final long menuMillis;
    public static final long splashMillis;
    public static final int edgeMargin;
    public static final int[] cornerCode;
    public HexImage arrowImage;
    /**
     * Two image slots whose roles differ per screen type: on the list screens slot 0 is the
     * picture shown inside the highlight and slot 1 the full background, while the picture browser
     * loads the next picture into slot 1 and paint moves it into slot 0.
     */
    public HexImage[] layers;
    /**
     * Set when unlocked becomes true; the next paint that reaches the title and logo step fills
     * the screen with white once and clears it.
     */
    public boolean needsRedraw;
    /**
     * How many codes of cheatCode have been matched in a row.
     */
    public int keyIndex;
    public HexImage disabledFont;
    public boolean downHeld;
    public HexImage enabledFont;
    /**
     * Fixed-point shift added to every list row so the selected row stays inside the content area;
     * it only ever changes in list state 2.
     */
    public int scrollY;
    // Vertical positions are fixed-point values with 5 fractional bits.
    public int logoY;
    public int logoTargetY;
    public int menuY;
    public int titleY;
    public int titleTargetY;
    /**
     * Fixed-point height by which the text on the scrolling page exceeds its window; zero when all
     * lines fit.
     */
    public int maxScroll;
    /**
     * Fixed-point offset of the list rows during slide-in and slide-out, added once per row so
     * later rows sit further away.
     */
    public int slideOffset;
    /**
     * Step added to scrollX on each frame of the text page's exit, growing by 33 every frame so
     * the text accelerates off to the right.
     */
    public int slideSpeed;
    /**
     * Fixed-point horizontal offset of the text page, from screenWidth (fully off to the right)
     * down to 0.
     */
    public int scrollX;
    /**
     * Current fixed-point vertical offset of the text lines; it eases toward scrollTarget, which
     * stays between -maxScroll and 0.
     */
    public int scrollPos;
    public int scrollTarget;
    /**
     * Animation counter that paint reads for the bobbing highlight and the blinking arrows and
     * soft keys; this class never advances it.
     */
    public int frame = 0;
    public HexImage logoImage;
    public HexImage titleImage;
    private String[] labels;
    private boolean[] enabled;
    public int selectedIndex;
    private int[] labelWidths;
    public boolean dragging;
    public int dragStartX;
    public int dragStartY;
    public boolean dragMoved;
    public int lastDragY;
    public boolean blink;
    public boolean firstRun;
    /**
     * Pixel rows of the top and bottom of the selected item as of the last list paint; state 2
     * uses them on the next frame to decide whether to scroll.
     */
    public int selectedY;
    /**
     * Starts at 1000 so that, on screens shorter than that, the highlight test in paint fails
     * until the items have been laid out once.
     */
    public int selectedTop;
    public int imageIndex;
    /**
     * On the list screens 0 is sliding in, 1 sliding out, 2 idle and 3 finished; on the text page
     * 0 is sliding in, 1 sliding out and 2 reading.
     */
    public int state;
    public HexImage overlayImage;
    public String[] entries;
    public String loadingText;
    public String footerLeft;
    public String footerRight;
    public int[] entryX;
    public int contentY;
    public int cornerIndex;
    public int screenType;
    public boolean upHeld;
    /**
     * Zero until the screen wants to move on; getNextScreen hands the requested type to the
     * caller.
     */
    public int nextScreen = 0;
    /**
     * Static, so an unlock survives the creation of later screens.
     */
    public static boolean unlocked;
    /**
     * Remembers the last chosen main-menu item so the menu reopens with that item selected.
     */
    public static int lastSelectedIndex;
    /**
     * Set by the intro so that the next list screen starts its title where the intro left it and
     * its logo already at rest, instead of sliding both in from off screen.
     */
    public static boolean firstLayout;
    /**
     * Time before which the splash, intro and list screens skip painting; shared by all instances.
     */
    public static long pauseUntil;
    public static boolean pausing;

    static {
        screenHeight = MainMidlet.getScreenHeight();
        bobOffsets = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
        cheatCode = new int[]{42, 54, 57, 54, 57, 42};
        // Stored in fixed-point, like every vertical position in this class.
        topPadding = GameCanvas.lookupSetting(0) << 5;
        titleTop = GameCanvas.lookupSetting(1);
        lineHeight = GameCanvas.lookupSetting(2);
        itemGap = GameCanvas.lookupSetting(3);
        footerGap = GameCanvas.lookupSetting(4);
        highlightPadX = GameCanvas.lookupSetting(5);
        highlightPadY = GameCanvas.lookupSetting(6);
        // Horizontal and vertical padding of the highlight box counted on both sides.
        highlightWidthPad = highlightPadX + highlightPadX;
        highlightHeightPad = highlightPadY + highlightPadY;
        spacing = GameCanvas.lookupSetting(7);
        contentMargin = GameCanvas.lookupSetting(8);
        cellPad = GameCanvas.lookupSetting(9);
        cellSpan = GameCanvas.lookupSetting(10);
        // Distance between text lines on the text and confirmation pages; scrollStep is the same
        // distance in fixed-point, so a held key scrolls one line per frame.
        lineStep = cellPad + cellSpan;
        scrollStep = lineStep * 32;
        edgeMargin = GameCanvas.lookupSetting(11);
        bottomPad = GameCanvas.lookupSetting(12);
        logoGap = GameCanvas.lookupSetting(13);
        menuGap = GameCanvas.lookupSetting(14);
        int backR = GameCanvas.lookupSetting(15);
        int backG = GameCanvas.lookupSetting(16);
        int backB = GameCanvas.lookupSetting(17);
        // Packs the three settings as 0xRRGGBB; components 16, 32 and 48 give 0x102030. Each
        // component must stay within 0 to 255 or it spills into its neighbour.
        backColor = (backR << 16) + (backG << 8) + backB;
        // These settings are tenths of a second, so a setting of 15 gives a 1500 ms pause.
        splashMillis = GameCanvas.lookupSetting(18) * 100;
        menuMillis = GameCanvas.lookupSetting(19) * 100;
        minPadPx = GameCanvas.lookupSetting(28) << 5;
        firstLayout = false;
        lastSelectedIndex = 0;
        unlocked = false;
        // Zero-pads menuPicture to two digits, so 7 gives "/k07.hex" and 12 gives "/k12.hex".
        pictureResource = "/k" + ((GameCanvas.menuPicture < 10) ? "0" : "") + GameCanvas.menuPicture + ".hex";
        pausing = false;
        pauseUntil = 0L;
        // Corner order for checkCorners: top-left, bottom-right, top-right, bottom-left.
        cornerCode = new int[]{1, 3, 2, 4};
    }

    /**
     * Sets defaults first and calls setScreen last, because setScreen reads menuY and writes into
     * layers.
     */
    public MenuScreen(int screenType) {
        this.layers = new HexImage[2];
        this.firstRun = true;
        this.selectedIndex = 0;
        this.imageIndex = 0;
        this.scrollY = 0;
        this.selectedTop = 1000;
        this.menuY = topPadding;
        this.keyIndex = 0;
        this.needsRedraw = false;
        this.scrollX = 0;
        this.scrollPos = 0;
        this.scrollTarget = 0;
        this.slideSpeed = 32;
        this.upHeld = false;
        this.downHeld = false;
        this.blink = false;
        this.cornerIndex = 0;
        this.setScreen(screenType);
    }

    // Tapping the screen corners in the order of cornerCode sets the unlocked flag.
    public final void checkCorners() {
        // Once unlocked, taps are no longer tracked.
        if (unlocked) {
            return;
        }
        int corner = 0;
        int pointerX = MainMidlet.currentScreen.pointerX;
        int pointerY = MainMidlet.currentScreen.pointerY;
        // Each corner zone is 20 pixels square. A tap outside all four leaves corner at 0, which
        // matches no entry, so the sequence restarts.
        if (pointerX < 20 && pointerY < 20) {
            corner = 1;
        }
        if (pointerX > screenWidth - 20 && pointerY < 20) {
            corner = 2;
        }
        if (pointerX > screenWidth - 20 && pointerY > screenHeight - 20) {
            corner = 3;
        }
        if (pointerX < 20 && pointerY > screenHeight - 20) {
            corner = 4;
        }
        // A wrong corner resets progress without counting itself as a new start: tapping top-left
        // twice leaves cornerIndex at 0, not 1.
        if (cornerCode[cornerIndex] == corner) {
            cornerIndex++;
            if (cornerIndex == cornerCode.length) {
                unlocked = true;
                needsRedraw = true;
            }
        } else {
            cornerIndex = 0;
        }
    }

    /**
     * Narrows the current clip to the given rectangle; setClipArea replaces it instead.
     */
    public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
        applyClip(g, x, y, width, height, false);
    }

    /**
     * Worked example: screenHeight 320, logo height 40 and logoGap 10 give logoRestY 270; titleTop
     * 10, title height 50 and menuGap 8 give contentTop 68; availableHeight is then 194, and with
     * contentMargin 6 contentStart is 74 and contentEnd 256.
     */
    public final int contentEnd() {
        return contentTop() + availableHeight() - contentMargin;
    }

    public final int logoHiddenY() {
        // The addition happens before the shift, so this is (screenHeight + bottomPad) * 32, a
        // fixed-point row just below the screen.
        return screenHeight + bottomPad << 5;
    }

    public final int titleHiddenY() {
        // Parsed as (-frameHeight - bottomPad) << 5, a fixed-point row that places the whole title
        // above the top edge.
        return -titleImage.frameHeight - bottomPad << 5;
    }

    public final int logoRestY() {
        // Returns whole pixels; callers shift it by 5 when they need fixed-point.
        return screenHeight - logoImage.frameHeight - logoGap;
    }

    public final int availableHeight() {
        return logoRestY() - contentTop() - menuGap;
    }

    public final int contentTop() {
        return titleTop + titleImage.frameHeight + menuGap;
    }

    public final int contentStart() {
        return contentTop() + contentMargin;
    }

    public static final void applyClip(Graphics g, int x, int y, int width, int height, boolean replace) {
        if (replace) {
            g.setClip(x, y, width, height);
        } else {
            g.clipRect(x, y, width, height);
        }
    }

    public final void exitApp() {
        if (MainMidlet.currentScreen != null) {
            MainMidlet.currentScreen.stopThread();
        }
    }

    public final void setScreen(int screenType) {
        // scrollY is reset for every type, so a list always starts unscrolled.
        this.screenType = screenType;
        this.scrollY = 0;
        switch (screenType) {
            case 1: {
                this.logoImage = new HexImage(0, "/k50.hex");
                // An image with zero frames is treated as absent, and the default logo is used
                // instead.
                if (this.logoImage.getFrameCount() == 0) {
                    this.logoImage = new HexImage(0, "/k14.hex");
                }
                break;
            }
            case 2: {
                firstLayout = true;
                this.titleImage = new HexImage(0, "/l16.hex");
                this.logoImage = new HexImage(0, "/l14.hex");
                if (this.titleImage.getFrameCount() == 0) {
                    this.titleImage = new HexImage(0, "/k16.hex");
                }
                if (this.logoImage.getFrameCount() == 0) {
                    this.logoImage = new HexImage(0, "/k14.hex");
                }
                this.overlayImage = new HexImage(0, "/k12.hex");
                this.layers[0] = new HexImage(64, pictureResource);
                // The first entry of the language table holds the number of languages;
                // Integer.parseInt throws NumberFormatException if it is not a number.
                String languageCount = MainMidlet.readTextEntry(0, "/k60.hex");
                if (languageCount != null) {
                    MainMidlet.languageCount = Integer.parseInt(languageCount);
                }
                // The logo and title both start just below the screen and ease toward their
                // targets in paint.
                this.logoY = screenHeight << 5;
                this.logoTargetY = this.logoRestY() << 5;
                // With a nonzero minPadPx, the title comes to rest so its bottom edge sits
                // minPadPx above the logo's resting top; otherwise it keeps the topPadding set by
                // the constructor.
                if (minPadPx != 0) {
                    this.menuY = this.logoTargetY - minPadPx - (this.titleImage.frameHeight << 5);
                }
                this.titleY = screenHeight << 5;
                this.titleTargetY = this.menuY;
                break;
            }
            case 3:
            case 12: {
                this.state = 0;
                this.loadingText = MainMidlet.readText(9);
                // The intro has already filled slot 0, so it is loaded here only when the list is
                // opened without one.
                if (this.layers[0] == null) {
                    this.layers[0] = new HexImage(80, pictureResource);
                }
                MainMidlet.clearResources();
                if (this.layers[1] == null) {
                    this.layers[1] = this.loadBackground();
                }
                MainMidlet.clearResources();
                this.enabledFont = MainMidlet.normalFont;
                this.disabledFont = MainMidlet.highlightFont;
                this.titleImage = new HexImage(0, "/k16.hex");
                this.logoImage = new HexImage(0, "/k14.hex");
                // Main menu: five labels from text ids 0 to 4, all enabled, then the first is
                // disabled without a save and the third below level 2.
                if (this.screenType == 3) {
                    this.selectedIndex = lastSelectedIndex;
                    int count = 5;
                    this.labels = new String[count];
                    this.labelWidths = new int[count];
                    this.enabled = new boolean[count];
                    for (int i = 0; i < count; i++) {
                        this.setLabel(i, i, null);
                    }
                    if (!GameSettings.hasSave) {
                        this.enabled[0] = false;
                    }
                    if (MainMidlet.level < 2) {
                        this.enabled[2] = false;
                    }
                }
                // Language list: entry 0 of the table is the count, and each language takes two
                // entries, a label at 1 + 2i and a resource path at 2 + 2i read when it is chosen.
                // Language 1 uses entries 3 and 4.
                if (this.screenType == 12) {
                    this.labels = new String[MainMidlet.languageCount];
                    this.labelWidths = new int[MainMidlet.languageCount];
                    this.enabled = new boolean[MainMidlet.languageCount];
                    for (int i = 0; i < MainMidlet.languageCount; i++) {
                        this.setLabel(1 + (i << 1), i, "/k60.hex");
                    }
                }
                // Height of the whole list: 5 items with lineHeight 16, itemGap 8 and
                // contentMargin 6 give 5 * 24 - 8 + 12 = 124. With availableHeight 194 and
                // contentStart 74 the list is centred at contentY 74 + 35 = 109; a list taller
                // than the area starts at the top and relies on scrollY.
                int n = this.labels.length * (lineHeight + itemGap) - itemGap + contentMargin + contentMargin;
                if (n < this.availableHeight()) {
                    this.contentY = this.contentStart() + (this.availableHeight() - n) / 2;
                } else {
                    this.contentY = this.contentStart();
                }
                // Initial slide offset, in fixed-point, that pushes the first row just past the
                // bottom of the screen; state 0 then shrinks it to zero.
                this.slideOffset = screenHeight - this.contentY + spacing << 5;
                this.titleTargetY = titleTop << 5;
                this.logoTargetY = this.logoRestY() << 5;
                // After the intro, the title continues from menuY and the logo is already at rest.
                // Otherwise both start hidden, and the title target is one pixel lower.
                if (firstLayout) {
                    this.titleY = this.menuY;
                    this.logoY = this.logoRestY() << 5;
                } else {
                    this.titleY = this.titleHiddenY();
                    this.logoY = this.logoHiddenY();
                    this.titleTargetY += 32;
                }
                firstLayout = false;
                break;
            }
            case 6: {
                GameCanvas.setFrameDelay(200);
                this.imageIndex = 1;
                this.layers[0] = new HexImage(64, 1);
                this.layers[1] = null;
                this.footerLeft = MainMidlet.readText(12);
                this.footerRight = MainMidlet.readText(13);
                break;
            }
            case 7: {
                this.state = 0;
                this.arrowImage = new HexImage(0, "/k15.hex");
                this.layers[1] = this.loadBackground();
                // Text is wrapped to the screen width minus 8 pixels, and each line is centred
                // using the width that drawText reports when given no Graphics.
                this.entries = MainMidlet.splitLines(MainMidlet.readText(19), screenWidth - 8);
                this.entryX = new int[this.entries.length];
                for (int i = 0; i < this.entries.length; i++) {
                    this.entryX[i] = (screenWidth - MainMidlet.drawText(null, this.entries[i], 0, 0)) / 2;
                }
                // The subtraction is done before the shift. For example, 20 lines with lineStep 18
                // and cellSpan 14 need 346 pixels; a 300-pixel window leaves 46 pixels, or 1472
                // units, to scroll.
                this.maxScroll = this.entries.length * lineStep - cellSpan - (screenHeight - edgeMargin - edgeMargin) << 5;
                this.scrollX = screenWidth << 5;
                // When the text fits, half of the spare height becomes a positive start offset
                // that centres the text: with a shortfall of 134 pixels, scrollPos becomes 67
                // pixels and scrolling is disabled.
                if (this.maxScroll < 0) {
                    this.scrollPos = -(this.maxScroll >> 1);
                    this.maxScroll = 0;
                } else {
                    this.scrollPos = 0;
                }
                // Drops any release left from the previous screen; in reading state a release
                // without a drag closes this page.
                MainMidlet.currentScreen.pointerWasReleased = false;
                break;
            }
            case 9: {
                GameCanvas.setFrameDelay(200);
                this.layers[1] = this.loadBackground();
                this.labels = new String[2];
                this.labels[0] = MainMidlet.readText(15);
                this.labels[1] = MainMidlet.readText(16);
                this.entries = MainMidlet.splitLines(MainMidlet.readText(17), screenWidth - 8);
                this.entryX = new int[this.entries.length];
                for (int i = 0; i < this.entries.length; i++) {
                    // The subtraction happens before the shift, so this centres each line like the
                    // division used on the text page.
                    this.entryX[i] = screenWidth - MainMidlet.drawText(null, this.entries[i], 0, 0) >> 1;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void onKeyPressed(int keyCode, int action) {
        switch (screenType) {
            case 3:
            case 12: {
                if (!unlocked) {
                    // Runs before the action handling on every key press here, and any wrong key
                    // resets the run to zero.
                    if (cheatCode[keyIndex] == keyCode) {
                        keyIndex++;
                        if (keyIndex == cheatCode.length) {
                            unlocked = true;
                            needsRedraw = true;
                        }
                    } else {
                        keyIndex = 0;
                    }
                }
                switch (action) {
                    case Canvas.UP: {
                        // Moving is allowed while the list slides in, but not while it slides out
                        // or after a choice. The selection can land on a disabled item; FIRE then
                        // does nothing.
                        if (this.state == 2 || this.state == 0) {
                            this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
                        }
                        break;
                    }
                    case Canvas.DOWN: {
                        if (this.state == 2 || this.state == 0) {
                            this.selectedIndex = Math.min(this.selectedIndex + 1, this.labels.length - 1);
                        }
                        break;
                    }
                    case Canvas.FIRE: {
                        // Ignored while a pause is pending or on a disabled item.
                        if (pausing || !this.enabled[this.selectedIndex]) {
                            break;
                        }
                        this.state = 1;
                        // The slide-out grows the offset by a quarter of itself each frame, so a
                        // zero offset would never move; it is seeded with one pixel.
                        if (this.slideOffset == 0) {
                            this.slideOffset = 32;
                        }
                        this.titleTargetY = this.titleHiddenY();
                        this.logoTargetY = this.logoHiddenY();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 6: {
                // Checked first, so the left soft key leaves the browser rather than stepping
                // back.
                if (this.isSelectKey(keyCode, action)) {
                    this.nextScreen = 3;
                    break;
                }
                boolean changed = false;
                // Picture numbers run from 1 to level - 1 and wrap around: at level 4, LEFT from 1
                // goes to 3 and RIGHT from 3 goes back to 1.
                if (action == Canvas.LEFT) {
                    changed = true;
                    --this.imageIndex;
                    if (this.imageIndex < 1) {
                        this.imageIndex = MainMidlet.level - 1;
                    }
                }
                if (this.isRightKey(keyCode, action)) {
                    changed = true;
                    ++this.imageIndex;
                    if (this.imageIndex >= MainMidlet.level) {
                        this.imageIndex = 1;
                    }
                }
                if (changed) {
                    // The new picture waits in slot 1; the next paint moves it into slot 0.
                    this.layers[1] = new HexImage(64, this.imageIndex);
                    MainMidlet.clearResources();
                }
                break;
            }
            case 7: {
                // In reading state, select, right soft, RIGHT, LEFT and FIRE all start the exit;
                // UP and DOWN only mark the key as held so paint can scroll.
                if (this.state == 2 && (this.isSelectKey(keyCode, action) || this.isRightKey(keyCode, action))) {
                    this.state = 1;
                }
                switch (action) {
                    case Canvas.UP:
                        this.upHeld = true;
                        break;
                    case Canvas.LEFT:
                    case Canvas.FIRE:
                        if (this.state == 2) {
                            this.state = 1;
                        }
                        break;
                    case Canvas.DOWN:
                        this.downHeld = true;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9: {
                if (this.isSelectKey(keyCode, action)) {
                    this.startNewGame();
                    this.nextScreen = 5;
                }
                if (this.isRightKey(keyCode, action)) {
                    this.nextScreen = 3;
                }
                break;
            }
            default:
                break;
        }
    }

    public final boolean isSelectKey(int keyCode, int action) {
        // A right soft key that also maps to FIRE is still not treated as select.
        return (keyCode == GameCanvas.keyLeftSoft || action == Canvas.FIRE) && keyCode != GameCanvas.keyRightSoft;
    }

    public final boolean isRightKey(int keyCode, int action) {
        return keyCode == GameCanvas.keyRightSoft || action == Canvas.RIGHT;
    }

    public final void onKeyReleased(int keyCode, int action) {
        switch (screenType) {
            case 7:
                // Clears the held flags that paint uses to keep scrolling the text page.
                switch (action) {
                    case Canvas.UP:
                        this.upHeld = false;
                        break;
                    case Canvas.DOWN:
                        this.downHeld = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public final HexImage loadBackground() {
        return new HexImage(131136, pictureResource);
    }

    public final void paint(Graphics g) {
        switch (this.screenType) {
            case 1: {
                g.setColor(backColor);
                // The colour is set before the pause test; while paused, nothing is drawn.
                if (pausing && System.currentTimeMillis() < pauseUntil) {
                    return;
                }
                pausing = false;
                g.fillRect(0, 0, screenWidth, screenHeight);
                this.logoImage.drawFrame(g, 0, (screenWidth - this.logoImage.frameWidth) / 2, (screenHeight - this.logoImage.frameHeight) / 2);
                // The splash stays up until pending loads have finished.
                if (MainMidlet.currentScreen.pendingLoads > 0) {
                    return;
                }
                // If a second splash image exists, it replaces the logo and the splash screen is
                // shown once more after the pause; otherwise the intro is requested. Either way, a
                // pause of splashMillis starts.
                if (!this.loadSecondSplash()) {
                    this.nextScreen = 2;
                }
                pausing = true;
                pauseUntil = System.currentTimeMillis() + splashMillis;
                return;
            }
            case 2:
                break;
            case 3:
            case 12: {
                if (pausing && System.currentTimeMillis() < pauseUntil) {
                    return;
                }
                pausing = false;
                this.layers[1].drawFrame(g, 0, 0, 0);
                switch (this.state) {
                    case 0: {
                        // Slide-in: the offset loses a quarter of itself each frame (6400, 4800,
                        // 3600, ...) until it is under a pixel, then it snaps to zero and the list
                        // becomes idle.
                        if (this.slideOffset >> 5 > 0) {
                            this.slideOffset -= this.slideOffset / 4;
                            break;
                        }
                        this.slideOffset = 0;
                        this.state = 2;
                        break;
                    }
                    case 1: {
                        // Slide-out: the offset grows by a quarter each frame until the first row
                        // has passed the bottom of the screen, taking the current scroll into
                        // account.
                        if (this.slideOffset >> 5 < screenHeight - this.contentY - (this.scrollY >> 5) + spacing) {
                            this.slideOffset += this.slideOffset / 4;
                            break;
                        }
                        this.state = 3;
                        break;
                    }
                    case 2: {
                        // Moves the list a fifth of the overshoot per frame: if selectedY is 270
                        // and contentEnd is 256, scrollY drops by 448 / 5 = 89 units, about 2.8
                        // pixels.
                        if (this.selectedTop < this.contentStart()) {
                            this.scrollY += (this.contentStart() - this.selectedTop << 5) / 5;
                        }
                        if (this.selectedY > this.contentEnd()) {
                            this.scrollY -= (this.selectedY - this.contentEnd() << 5) / 5;
                        }
                        break;
                    }
                    case 3: {
                        // State 3 is never left, so this runs on every frame until the caller acts
                        // on nextScreen. Choosing the second item without a save requests the same
                        // screen as the first.
                        if (this.screenType == 3) {
                            lastSelectedIndex = this.selectedIndex;
                            switch (this.selectedIndex) {
                                case 0:
                                    this.nextScreen = 5;
                                    break;
                                case 1:
                                    this.nextScreen = 9;
                                    if (!GameSettings.hasSave) {
                                        this.nextScreen = 5;
                                    }
                                    break;
                                case 2:
                                    this.nextScreen = 6;
                                    break;
                                case 3:
                                    this.nextScreen = 7;
                                    break;
                                case 4:
                                    this.exitApp();
                                    break;
                                default:
                                    break;
                            }
                            int centerY = screenHeight - MainMidlet.currentFont.frameHeight >> 1;
                            MainMidlet.drawText(g, this.loadingText, 10000, centerY - (lineHeight >> 1));
                        }
                        if (this.screenType == 12) {
                            this.nextScreen = 3;
                            // Stores the chosen language's path, taken from the entry after its
                            // label.
                            MainMidlet.resourcePath = MainMidlet.readTextEntry(2 + (this.selectedIndex << 1), "/k60.hex");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are laid out in fixed-point; the first row carries one slide offset, and
                // each later row adds another.
                int itemY = this.slideOffset + (this.contentY << 5) + this.scrollY;
                setClipArea(g, 0, this.contentTop(), screenWidth, this.availableHeight());
                // The highlight box wobbles by up to 2 pixels; its clip is widened by the same
                // offsets so the picture in slot 0 shows only inside the box around the selected
                // row.
                int bobX = bobOffsets[this.frame % bobOffsets.length];
                int bobY = bobOffsets[(this.frame + bobOffsets.length / 4) % bobOffsets.length];
                int highlightY = this.selectedTop - highlightPadY - bobY;
                if (highlightY < screenHeight) {
                    intersectClip(g, highlightPadX - bobX, highlightY, screenWidth - highlightWidthPad + bobX + bobX, lineHeight + highlightHeightPad + bobY + bobY);
                    this.layers[0].drawFrame(g, 0, 0, 0);
                    setClipArea(g, 0, this.contentTop(), screenWidth, this.availableHeight());
                }
                for (int i = 0; i < this.labels.length; i++) {
                    String label = this.labels[i];
                    int y = itemY >> 5;
                    if (this.selectedIndex == i) {
                        // Recorded during drawing so that state 2 can check on the next frame
                        // whether the selection is visible.
                        this.selectedTop = y;
                        this.selectedY = y + lineHeight;
                    }
                    MainMidlet.currentFont = this.enabled[i] ? this.enabledFont : this.disabledFont;
                    MainMidlet.drawText(g, label, (screenWidth - this.labelWidths[i]) / 2, y);
                    int top = y - (itemGap >> 1) - 1;
                    int bottom = top + lineHeight + itemGap;
                    // The touch area reaches 10 pixels beyond the label on each side and from half
                    // the item gap above the row to the next row.
                    int left = (screenWidth - this.labelWidths[i] >> 1) - 10;
                    int right = left + this.labelWidths[i] + 20;
                    // Touch works only while idle: pressing or releasing over an item selects it,
                    // and a release also chooses it as if FIRE were pressed.
                    if (this.state == 2 && MainMidlet.currentScreen.pointerX >= left && MainMidlet.currentScreen.pointerY >= top && MainMidlet.currentScreen.pointerX <= right && MainMidlet.currentScreen.pointerY < bottom) {
                        if (MainMidlet.currentScreen.pointerDown || MainMidlet.currentScreen.pointerWasReleased) {
                            this.selectedIndex = i;
                        }
                        if (MainMidlet.currentScreen.pointerWasReleased) {
                            this.onKeyPressed(0, Canvas.FIRE);
                        }
                    }
                    itemY += this.slideOffset + (lineHeight + itemGap << 5);
                }
                // The release is consumed here after the rows have seen it, and it also counts as
                // a tap for the corner sequence.
                if (MainMidlet.currentScreen.pointerWasReleased) {
                    MainMidlet.currentScreen.pointerWasReleased = false;
                    this.checkCorners();
                }
                setClipArea(g, 0, 0, screenWidth, screenHeight);
                break;
            }
            case 6: {
                if (this.layers[1] != null) {
                    this.layers[0] = this.layers[1];
                    this.layers[1] = null;
                }
                this.layers[0].drawFrame(g, 0, 0, 0);
                int footerY = screenHeight - lineHeight - footerGap;
                if ((this.frame & 1) == 1) {
                    MainMidlet.drawLeftSoftKey(g, this.footerLeft, 1, screenHeight - lineHeight - 1);
                    // The browser holds at least two pictures only when level is above 2, so only
                    // then is the right soft key shown.
                    if (MainMidlet.level > 2) {
                        MainMidlet.drawRightSoftKey(g, this.footerRight, screenWidth - MainMidlet.drawText(null, this.footerRight, 0, 0) - 1, screenHeight - lineHeight - 1);
                        return;
                    }
                }
                return;
            }
            case 7: {
                this.layers[1].drawFrame(g, 0, 0, 0);
                // When MainMidlet reports a key reset, the held flags are cleared so scrolling
                // cannot get stuck.
                if (MainMidlet.keysReset) {
                    MainMidlet.keysReset = false;
                    this.upHeld = false;
                    this.downHeld = false;
                }
                switch (this.state) {
                    case 0: {
                        // Slide-in eases scrollX by a fifth per frame until it is under a pixel,
                        // then reading begins.
                        if (this.scrollX >> 5 > 0) {
                            this.scrollX -= this.scrollX / 5;
                            break;
                        }
                        this.state = 2;
                        break;
                    }
                    case 1: {
                        // Exit: the step starts at 32 and grows by 33 each frame (32, 65, 98, ...)
                        // until the text has left the screen, then the main menu is requested.
                        if (this.scrollX < screenWidth << 5) {
                            this.scrollX += this.slideSpeed;
                            this.slideSpeed += 33;
                            break;
                        }
                        this.nextScreen = 3;
                        break;
                    }
                    case 2: {
                        if (this.maxScroll > 0) {
                            if (this.scrollPos < this.scrollTarget) {
                                // Rounding the quarter step up lets the position reach the target
                                // exactly: a gap of 10 moves by 3, 2, 2, 1, 1 and 1.
                                this.scrollPos += (this.scrollTarget - this.scrollPos + 3) / 4;
                            }
                            if (this.scrollPos > this.scrollTarget) {
                                this.scrollPos -= (this.scrollPos - this.scrollTarget + 3) / 4;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                setClipArea(g, 0, edgeMargin, screenWidth, screenHeight - edgeMargin * 2);
                int line = 0;
                int y = this.scrollPos >> 5;
                int x = this.scrollX >> 5;
                // Lines are walked from the first one; those still above the window are skipped,
                // and the loop stops at the window's bottom or at the last line.
                for (; y < screenHeight - edgeMargin - edgeMargin && line < this.entries.length; y += lineStep, line++) {
                    if (y + cellPad >= 0) {
                        MainMidlet.drawText(g, this.entries[line], this.entryX[line] + x, edgeMargin + y);
                    }
                }
                setClipArea(g, 0, 0, screenWidth, screenHeight);
                if (this.state == 2 && this.maxScroll > 0) {
                    // A held key moves the target one line per frame, kept between -maxScroll and
                    // 0.
                    if (this.upHeld) {
                        this.scrollTarget = Math.min(this.scrollTarget + scrollStep, 0);
                    }
                    if (this.downHeld) {
                        this.scrollTarget = Math.max(this.scrollTarget - scrollStep, -this.maxScroll);
                    }
                    // A press is consumed to start a drag, and a release with no movement of more
                    // than 10 pixels on either axis acts as LEFT, which closes the page.
                    if (MainMidlet.currentScreen.pointerDown) {
                        this.dragging = true;
                        this.dragMoved = false;
                        this.dragStartX = MainMidlet.currentScreen.pointerX;
                        this.dragStartY = MainMidlet.currentScreen.pointerY;
                        this.lastDragY = this.dragStartY;
                        MainMidlet.currentScreen.pointerDown = false;
                    }
                    if (MainMidlet.currentScreen.pointerWasReleased) {
                        this.dragging = false;
                        if (!this.dragMoved) {
                            this.onKeyPressed(0, Canvas.LEFT);
                        }
                        MainMidlet.currentScreen.pointerWasReleased = false;
                    }
                    if (this.dragging) {
                        if (Math.abs(this.dragStartX - MainMidlet.currentScreen.pointerX) > 10 || Math.abs(this.dragStartY - MainMidlet.currentScreen.pointerY) > 10) {
                            this.dragMoved = true;
                        }
                        int pointerY = MainMidlet.currentScreen.pointerY;
                        // The drag adds the pointer's vertical movement since the last frame, in
                        // fixed-point, to the target, kept in range.
                        this.scrollTarget = Math.max(Math.min(this.scrollTarget + (pointerY - this.lastDragY << 5), 0), -this.maxScroll);
                        this.lastDragY = pointerY;
                    }
                    // The arrows show on four of every eight frames: up while the text is scrolled
                    // down, and down until the bottom is reached.
                    if ((this.frame & 7) > 3) {
                        if (this.scrollTarget >> 5 < 0) {
                            this.arrowImage.drawFrame(g, 0, screenWidth - this.arrowImage.frameWidth >> 1, 3);
                        }
                        if (this.scrollTarget > -this.maxScroll) {
                            this.arrowImage.drawFrame(g, 1, screenWidth - this.arrowImage.frameWidth >> 1, screenHeight - 3 - this.arrowImage.frameHeight);
                        }
                        return;
                    }
                }
                return;
            }
            case 9: {
                this.layers[1].drawFrame(g, 0, 0, 0);
                // Centres the block of lines vertically.
                int y = screenHeight - lineStep * this.entries.length >> 1;
                for (int i = 0; i < this.entries.length; i++) {
                    MainMidlet.drawText(g, this.entries[i], this.entryX[i], y);
                    y += lineStep;
                }
                // The soft keys are drawn on every other paint, because blink flips on each call.
                if (this.blink) {
                    MainMidlet.drawLeftSoftKey(g, this.labels[0], 1, screenHeight - lineHeight - 1);
                    MainMidlet.drawRightSoftKey(g, this.labels[1], screenWidth - MainMidlet.drawText(null, this.labels[1], 0, 0) - 1, screenHeight - lineHeight - 1);
                }
                this.blink = !this.blink;
                return;
            }
            default:
                return;
        }
        // Only the intro and the list screens reach this point. The intro waits out any pause,
        // then draws its picture and an overlay if the overlay has frames.
        if (this.screenType == 2) {
            if (pausing && System.currentTimeMillis() < pauseUntil) {
                return;
            }
            pausing = false;
            this.layers[0].drawFrame(g, 0, 0, 0);
            if (this.overlayImage.getFrameCount() > 0) {
                this.overlayImage.drawFrame(g, 0, 0, 0);
            }
        }
        // Each frame covers a fifth of the remaining distance; integer division leaves a small
        // remainder, which is why the check below compares whole pixels.
        this.titleY += (this.titleTargetY - this.titleY) / 5;
        this.logoY += (this.logoTargetY - this.logoY) / 5;
        this.titleImage.drawFrame(g, 0, (screenWidth - this.titleImage.frameWidth) / 2, this.titleY >> 5);
        this.logoImage.drawFrame(g, 0, (screenWidth - this.logoImage.frameWidth) / 2, this.logoY >> 5);
        // When both images have reached their targets, the intro requests the language list if
        // more than one language exists and the main menu otherwise, then pauses for menuMillis.
        if (this.screenType == 2 && this.titleY >> 5 == this.titleTargetY >> 5 && this.logoY >> 5 == this.logoTargetY >> 5) {
            if (MainMidlet.languageCount > 1) {
                this.nextScreen = 12;
            } else {
                this.nextScreen = 3;
            }
            pausing = true;
            pauseUntil = System.currentTimeMillis() + menuMillis;
        }
        // Drawn last, so the white fill covers everything painted this frame.
        if (this.needsRedraw) {
            this.needsRedraw = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Deals a new game on the shared settings and saves them before the caller moves on.
     */
    public final void startNewGame() {
        GameSettings.getInstance().deal();
        MainMidlet.saveSettings();
    }

    // Shows the optional second splash image once, if it exists.
    public final boolean loadSecondSplash() {
        // logoImage is replaced on every call, even when it returns false.
        this.logoImage = new HexImage(0, "/k51.hex");
        if (this.firstRun && this.logoImage.getFrameCount() > 0) {
            this.firstRun = false;
            return true;
        }
        return false;
    }

    public static final void setClipArea(Graphics g, int x, int y, int width, int height) {
        applyClip(g, x, y, width, height, true);
    }

    public final void setLabel(int textId, int index, String resource) {
        // A null resource reads the text by id; otherwise the id indexes an entry in the resource.
        // The width comes from drawText with no Graphics, and every item starts enabled.
        this.labels[index] = (resource == null) ? MainMidlet.readText(textId) : MainMidlet.readTextEntry(textId, resource);
        this.labelWidths[index] = MainMidlet.drawText(null, this.labels[index], 0, 0);
        this.enabled[index] = true;
    }

    public final int getNextScreen() {
        return this.nextScreen;
    }
}
