/*
 * Runs a Klondike-style solitaire screen on a MIDP canvas. It turns key and pointer input into
 * moves on the card arrays held by GameSettings, and keeps the cursor, the selection and a small
 * state machine. Cards are bytes: the low four bits hold the rank, bits 4–5 the suit, 64 marks a
 * face-down card and 0 an empty place. Input handlers mostly set cursor, busy, timerStart or
 * state; paint, called each frame, then carries out a pending selection or auto-play step and
 * rebuilds the static back buffer when dirty is set. reset must run before any drawing, because it
 * loads the images, binds the card arrays and fills the shared layout table.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SolitaireGame {
    /** Number of background/panel variants. */
    public static final int variants = GameCanvas.pictureCount;

    public static final int screenWidth = MainMidlet.getScreenWidth();
    public static final int screenHeight = MainMidlet.getScreenHeight();

    /**
     * Returned by getStatus; exitToMenu sets it to 3 to mark the screen as finished, and nothing
     * else here changes it from 0.
     */
    public int status = 0;
    /**
     * Index 0 holds the normal frames and index 1 the highlighted frames; drawCard picks one by
     * its highlight flag.
     */
    public HexImage[] tileSets;
    public HexImage[] iconSets;
    /**
     * overlay is the full-screen picture used in states 5 and 7, loaded on FIRE in state 4;
     * backdrop is drawn inside a highlighted empty slot.
     */
    public HexImage overlay, backdrop;
    /**
     * Copy of the global progress taken at construction; winGame increments both, and it selects
     * the image variant for panel, backdrop and overlay.
     */
    public int progress = MainMidlet.progress;
    public HexImage panel;
    public HexImage slotImage;
    /**
     * Screen state: 0 score summary, 1 start of play, 2 playing, 3 paused, 4 won message, 5
     * overlay picture, 7 loading text, 6 and 9 reset on the next frame, 8 waits for FIRE to reach
     * 9.
     */
    public int state;
    /**
     * needsRedraw asks paint to copy the back buffer to the screen; flashPhase flips every frame
     * in the message states so hint text blinks.
     */
    public boolean needsRedraw, flashPhase;
    public boolean blink;
    /**
     * Time at which paint next flips blink, kept 300 ms ahead.
     */
    public long blinkDeadline;
    /**
     * Shared by all instances and created once in reset; drawBoard, drawCard and drawSlot all draw
     * into it.
     */
    public static Graphics bufferGraphics;
    public static Image backBuffer;

    /** Precomputed card y-positions for every column layout. */
    public static final int[][][] layoutTable = new int[7][19][0];

    /**
     * Thirteen entries of five ints each: left, top, right, bottom (bounds inclusive) and the
     * cursor slot. Entry 0 is the stock, 1 the waste, 2–5 the foundations and 6–12 the tableau
     * columns; drawBoard rewrites them on every redraw.
     */
    public int[] hitBoxes;
    /**
     * Set by the direction keys and cleared by a pointer hit; while false, paint forces blink off,
     * so the cursor only flashes under key navigation.
     */
    public boolean keyHeld;
    /**
     * 0 idle, 1 a selection waits for the next play frame, 4 auto-play while fire stays held.
     */
    public int busy;
    /**
     * dealCount and fullRowCount drive the dealNext test layout and start at 1 and 0.
     */
    public int dealCount;

    public int fullRowCount;

    /**
     * One byte per suit holding that foundation's top card.
     */
    public byte[] foundations;
    /**
     * Cards of the stock; GameSettings.wasteIndex points at the face-up waste card in this array,
     * -1 when the waste is empty.
     */
    public byte[] stock;
    /**
     * Each column is zero-terminated, with its bottom card at index 0.
     */
    public byte[][] columns;
    /**
     * Slot under the cursor: 1 stock, 2 waste, 4–7 foundations, 9–15 tableau columns (9 plus
     * column index); navigation never rests on 3 or 8.
     */
    public int cursor;
    /**
     * Slot picked up by a first tap, or -1 when nothing is selected.
     */
    public int selected;

    /**
     * savedFrameDelay and savedState are stored on entering pause and put back by restoreState.
     */
    public int savedFrameDelay;

    public int savedState;
    /**
     * Time of the fire press or pointer hit, 0 once released; a hold longer than 1500 ms switches
     * busy to auto-play.
     */
    public long timerStart;
    // --- Menu text strings ---
    public String loadingMessage;
    public String leftLabel;
    public String rightLabel;
    public String hintText;
    public String scoreTitle;
    public String wonMessage;
    public String okLabel;
    public String percentLabel;
    public String exitLabel;

    /**
     * Time of the last pointer release during play, used to detect a double tap.
     */
    public long lastTapTime;

    /**
     * Tells paint to rebuild the back buffer with drawBoard on the next frame.
     */
    public boolean dirty;

    public SolitaireGame() {
        busy = 0;
        tileSets = new HexImage[2];
        iconSets = new HexImage[2];
        needsRedraw = true;
        blink = false;
        selected = -1;
        dirty = false;
        hitBoxes = new int[65];
        keyHeld = false;
        dealCount = 1;
        // Starts on slot 9, the first tableau column.
        cursor = 9;
        timerStart = 0;
        fullRowCount = 0;

        // Loads images, strings and the layout table and binds the card arrays before the first
        // frame.
        reset(true);

        clearSoftKeyButtons();
    }

    public final int getStatus() {
        return status;
    }

    /**
     * Suits 0 and 1 sit below 32 and form one colour group, suits 2 and 3 the other; tableau moves
     * need this test to differ between the two cards.
     */
    public final boolean isLowSuit(int card) {
        return card < 32;
    }

    /**
     * Win test: the stock is empty and every column's first byte is zero. The foundations are not
     * inspected.
     */
    public final boolean isBoardEmpty() {
        if (GameSettings.stockCount > 0) return false;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i][0] != 0) return false;
        }
        return true;
    }

    /**
     * Face-down cards are refused; placeCard picks the foundation from the card's suit bits, so
     * slot 4 only selects the foundation branch.
     */
    public final boolean placeOnFoundation(byte card) {
        if (card < 64) return placeCard(4, card);
        return false;
    }

    /**
     * Moves at most one card per call, the waste first and then the columns from left to right;
     * paint calls it once per frame in busy 4, so cards go up one at a time.
     */
    public final boolean autoPlay() {
        // Try waste → foundation
        if (GameSettings.wasteIndex >= 0 && placeOnFoundation((byte) (stock[GameSettings.wasteIndex] & 0x3F))) {
            takeFromSlot(2);
            return true;
        }
        // Try columns → foundation
        for (int i = 0; i < columns.length; i++) {
            if (placeOnFoundation(columns[i][topIndex(i)])) {
                takeFromSlot(i + 9);
                return true;
            }
        }
        return false;
    }

    /** Moves the cursor to the slot under the pointer and arms the selection. */
    public final boolean checkHitBox() {
        int px = MainMidlet.currentScreen.pointerX;
        int py = MainMidlet.currentScreen.pointerY;
        keyHeld = false;
        // Boxes are tested in order and the first match wins. For example, the waste box drawn at
        // x=30, y=1 spans x 28 to 28 plus frameWidth plus 4.
        for (int i = 0; i < hitBoxes.length; i += 5) {
            if (px >= hitBoxes[i] && py >= hitBoxes[i + 1] &&
                px <= hitBoxes[i + 2] && py <= hitBoxes[i + 3]) {
                // While a selection or auto-play is pending, a hit is still reported but changes
                // nothing.
                if (busy == 0) {
                    if (cursor != hitBoxes[i + 4]) {
                        cursor = hitBoxes[i + 4];
                        // Moving the cursor with the pointer switches the blinking highlight off.
                        startBlink(false);
                    }
                    // busy=1 makes the next play frame in paint run handleSelect; timerStart
                    // begins the hold that can start auto-play.
                    busy = 1;
                    timerStart = System.currentTimeMillis();
                }
                return true;
            }
        }
        return false;
    }

    public static final Image createBuffer(int w, int h) {
        return Image.createImage(w, h);
    }

    /**
     * Starts the cursor blink animation.
     * @param activate true to enable blinking, false to disable
     */
    public final void startBlink(boolean activate) {
        blink = activate;
        // Uses the same 300 ms period that paint uses to flip blink.
        blinkDeadline = System.currentTimeMillis() + 300L;
        dirty = true;
    }

    /**
     * Fills result[n] with the y-positions of n face-up cards for a column of usable height
     * availHeight. Rows 16 pixels apart from y=30 are used while they fit. Example: availHeight
     * 200 gives linearRows = min(1 + 173/16, 18) = 11, so up to 11 cards sit at 30, 46, ... 190.
     */
    public final void computeLayout(int availHeight, int[][] result) {
        int linearRows = Math.min(1 + (availHeight - 27) / 16, result.length - 1);

        // Evenly spaced layout for columns that fit
        for (int total = 0; total <= linearRows; total++) {
            result[total] = new int[total];
            int pos = 30;
            for (int row = 0; row < total; row++) {
                result[total][row] = pos;
                pos += 16;
            }
        }

        // Compressed layout for deeper columns
        for (int total = linearRows + 1; total < result.length; total++) {
            result[total] = new int[total];
            int rowH = 5;
            int looseRows = total - 5;
            int wideStep = 17;
            int narrowStep = 16;
            // Shrinks both steps together from 16 and 15 until five wide rows plus the loose rows
            // fit in availHeight - 27, or wideStep reaches 12. Trace for availHeight 200 and 12
            // cards: 16/15 gives 173 - 80 - 105 = -12, so it goes on; 15/14 gives 0 and stops.
            do {
                wideStep--;
                narrowStep--;
            } while (availHeight - 27 - rowH * wideStep - looseRows * narrowStep < 0 && wideStep > 12);
            // Widens wideStep by one and recomputes narrowStep from the height left, repeating
            // while the two come out equal. In the trace wideStep becomes 16 and narrowStep (173 -
            // 4*16)/7 = 15.
            do {
                boolean widen = !(wideStep * (total - 1) + 27 >= availHeight && narrowStep != wideStep);
                if (widen) wideStep++;
                if (widen || wideStep == 12) narrowStep = (availHeight - 27 - (rowH - 1) * wideStep) / looseRows;
            } while (narrowStep == wideStep);
            // Starts one wide step below the bottom slot, so the first subtraction puts the last
            // card at 30 + availHeight - 27; in the trace slots 11 to 7 get 203, 187, 171, 155 and
            // 139.
            int posY = availHeight - 27 + wideStep;
            for (int slot = total - 1; slot >= total - rowH; slot--) {
                posY -= wideStep;
                result[total][slot] = 30 + posY;
            }
            // Each higher card steps between narrowStep and wideStep, clamped so the cards still
            // above can use narrowStep down to zero. In the trace slots 6 to 3 step 16 and slots 2
            // to 0 step 15, which lands slot 0 exactly at 30.
            for (int slot = total - rowH - 1; slot >= 0; slot--) {
                int adv = Math.max(narrowStep, Math.min(wideStep, posY - slot * narrowStep));
                posY -= adv;
                result[total][slot] = 30 + posY;
            }
        }
    }

    /**
     * Counts the descending, alternating-colour run at the top of column 'stackIndex'.
     * @return the number of consecutive valid cards
     */
    public final int runLength(int stackIndex) {
        // Starts from the top card and walks down while each lower card is face-up, one rank
        // higher and of the other colour. Example: a 5 on a 6 of the other colour on a face-down
        // card gives 2.
        int len = 1;
        int idx = topIndex(stackIndex);
        byte prev = columns[stackIndex][idx];
        byte prevVal = (byte) (prev & 0xf);
        while (idx > 0) {
            idx--;
            byte current = columns[stackIndex][idx];
            byte curVal = (byte) (current & 0xf);
            if (current >= 64 || curVal != prevVal + 1) return len;
            if (isLowSuit(prev) == isLowSuit(current)) return len;
            prev = current;
            prevVal = curVal;
            len++;
        }
        return len;
    }

    /**
     * Pops and returns the top card of a tableau column, given as a slot (>7) or a column index.
     */
    public final byte removeTop(int slot) {
        // Accepts a slot number from 9 up or a plain column index; values of 7 or less are taken
        // as the index.
        int col = slot > 7 ? slot - 9 : slot;
        int idx = topIndex(col);
        byte card = columns[col][idx];
        // Zeroing the byte keeps the column's terminator in place.
        columns[col][idx] = 0;
        return card;
    }

    /**
     * Scans up to the last non-zero byte, so an empty column also yields 0 and callers check
     * columns[col][0]. The column needs a zero after its last card for the scan to stop inside the
     * array.
     */
    public final int topIndex(int col) {
        int top = 0;
        if (col > 7) col -= 9;
        while (columns[col][top + 1] > 0) top++;
        return top;
    }

    /** Returns the top card at the given slot (waste pile, foundation, or tableau column) without removing it. */
    public final byte peek(int slot) {
        // The waste card is returned unmasked; callers strip the face-down bit where it matters.
        if (slot == 2)
            return (GameSettings.wasteIndex >= 0) ? stock[GameSettings.wasteIndex] : 0;
        if (slot > 3 && slot < 8)
            return foundations[slot - 4];
        int col = slot > 7 ? slot - 9 : slot;
        return columns[col][topIndex(col)];
    }

    /** Restores the previous state (from pause) and screen timer. */
    public final void restoreState() {
        // Counterpart of pause: puts back the frame delay and state saved there.
        GameCanvas.setFrameDelay(savedFrameDelay);
        state = savedState;
        clearSoftKeyButtons();
        requestRedraw();
    }

    /** Returns true if the given keyCode is the left soft key. */
    public final boolean isLeftSoft(int keyCode) {
        return keyCode == GameCanvas.keyLeftSoft;
    }

    /** Returns true if the given keyCode is the right soft key. */
    public final boolean isRightSoft(int keyCode) {
        return keyCode == GameCanvas.keyRightSoft;
    }

    /** Fills column 0 with a test layout of face-down cards and a descending run, cycling through the sizes. */
    public final void dealNext() {
        // Face-up card i has rank 13 - i, and i << 5 masked to 0x3f puts it in suit 0 or 2 by
        // turns, so colours alternate: i=0 gives 13, i=1 gives 44 (suit 2, rank 12), i=2 gives 75
        // & 0x3f = 11.
        int end = 0;
        // Clear column 0
        for (int i = 0; i < columns[0].length; i++) columns[0][i] = 0;
        // Add fullRowCount face-down cards
        for (int i = 0; i < fullRowCount; i++) { columns[0][end] = (byte) 0x40; end++; }
        // Add dealCount face-up cards
        for (int i = 0; i < dealCount; i++) { columns[0][end] = (byte) ((14 - (i + 1) + (i << 5)) & 0x3f); end++; }
        dealCount++;
        // dealCount runs 1 to 12; each wrap adds one more face-down row, up to 6, before starting
        // again from none.
        if (dealCount == 13) {
            dealCount = 1;
            fullRowCount++;
            if (fullRowCount == 7) fullRowCount = 0;
        }
    }

    /** Restores the frame delay, saves and marks this screen as finished. */
    public final void exitToMenu() {
        GameCanvas.setFrameDelay(savedFrameDelay);
        MainMidlet.saveSettings();
        // The owner of this screen reads this value through getStatus.
        status = 3;
    }

    /** Loads images, layouts and menu strings, and resets the game screen state. */
    public final void reset(boolean fullReset) {
        // State 0 shows the score summary first, and busy 0 drops any pending selection or
        // auto-play.
        state = 0;
        busy = 0;
        flashPhase = true;
        needsRedraw = true;
        overlay = null;
        // Dropping the overlay reference before gc lets its memory be reclaimed before other
        // images load.
        System.gc();

        // The back buffer is static, so it is created only once and reused by later instances.
        if (backBuffer == null) {
            backBuffer = createBuffer(screenWidth, screenHeight);
            bufferGraphics = backBuffer.getGraphics();
        }

        // winGame sets panel and backdrop to null so they load here again with the advanced
        // progress; for example progress 5 gives variant 1 + 4 % variants.
        if (panel == null)
            panel = new HexImage(2112, 1 + (progress - 1) % variants);
        if (backdrop == null)
            backdrop = new HexImage(320, 1 + (progress - 1) % variants);

        // slotImage doubles as the guard for all five card image sets, which load together.
        if (slotImage == null) {
            tileSets[0] = new HexImage(64, "/k21.hex");
            tileSets[1] = new HexImage(4160, "/k21.hex");
            iconSets[0] = new HexImage(0, "/k20.hex");
            iconSets[1] = new HexImage(4096, "/k20.hex");
            slotImage = new HexImage(0, "/k22.hex");
        }

        // Bind to the saved game's card arrays
        stock = GameSettings.getInstance().stock;
        foundations = GameSettings.getInstance().foundations;
        columns = GameSettings.getInstance().columns;

        // The table is static and filled once; layoutTable[0][1] only gains length 1 from
        // computeLayout, so length 0 marks it unfilled. Table i serves columns with i face-down
        // cards, whose face-up area starts 5 pixels lower per hidden card, hence 5i less height.
        if (layoutTable[0][1].length == 0) {
            for (int i = 0; i < layoutTable.length; i++)
                computeLayout(screenHeight - 30 - 1 - i * 5, layoutTable[i]);
        }

        // Fills the back buffer so the first frame already has a board.
        drawBoard();

        // Strings are read once, with hintText and exitLabel guarding their two groups.
        if (hintText == null) {
            loadingMessage = MainMidlet.readText(9);
            leftLabel = MainMidlet.readText(0);
            rightLabel = MainMidlet.readText(14);
            hintText = MainMidlet.readText(6);
        }

        if (exitLabel == null) {
            scoreTitle = MainMidlet.readText(5);
            wonMessage = MainMidlet.readText(7);
            okLabel = MainMidlet.readText(8);
            percentLabel = MainMidlet.readText(11);
            exitLabel = MainMidlet.readText(10);
        }

        // Play runs with a 5 ms frame delay; message states raise it to 200.
        GameCanvas.setFrameDelay(5);
    }

    /** Handles key input for menu navigation, card movement, and state transitions. */
    public final void handleKey(int keyCode, int gameKeyCode) {
        // Soft keys are ignored in states 4 and 5. While paused, left resumes and right exits; in
        // any other state either key pauses.
        if (isLeftSoft(keyCode)) {
            if (state != 4 && state != 5)
                if (state == 3) restoreState();
                else pause(true);
            return;
        }
        if (isRightSoft(keyCode)) {
            if (state != 4 && state != 5)
                if (state == 3) exitToMenu();
                else pause(false);
            return;
        }
        // With the unlocked flag set, the star key ends the game as won.
        if (keyCode == Canvas.KEY_STAR) {
            if (MenuScreen.unlocked) winGame();
            return;
        }
        switch (gameKeyCode) {
            case Canvas.UP:
                // Every direction key does nothing while a selection or auto-play is pending.
                if (busy == 0) {
                    keyHeld = true;
                    // From the tableau, slots 9–11 go to 1–3 (3 then becomes 2). Slots 12–15 go to
                    // the foundation above, then step left past empty foundations, and reaching 3
                    // means the waste. Example: 14 goes to 6; with foundations 2 and 1 empty it
                    // ends on 4.
                    if (cursor > 7 && cursor < 12) {
                        cursor -= 8; startBlink(true);
                    } else if (cursor > 11) {
                        cursor -= 8;
                        while (cursor > 3 && foundations[cursor - 4] == 0) cursor--;
                        startBlink(true);
                    }
                    // There is no slot 3, so the cursor lands on the waste instead.
                    if (cursor == 3) cursor = 2;
                }
                break;
            case Canvas.LEFT:
                if (busy == 0) {
                    keyHeld = true;
                    // On the foundations it steps left past empty ones and reaches the waste.
                    // Elsewhere (cursor & 7) > 1 lets 2 go to 1 and 10–15 go left, and stops at 1
                    // and 9.
                    if (cursor > 3 && cursor < 8) {
                        cursor--;
                        while (cursor > 3 && foundations[cursor - 4] == 0) cursor--;
                        if (cursor == 3) cursor = 2;
                        startBlink(true);
                    } else if ((cursor & 7) > 1) {
                        cursor--; startBlink(true);
                    }
                }
                break;
            case Canvas.RIGHT:
                if (busy == 0) {
                    keyHeld = true;
                    // In the top row, slot 2 skips 3 to reach 4, then the cursor moves right to
                    // the first non-empty foundation; if none is found it stays put. Slot 15 is
                    // the right edge; slot 1 and slots 9–14 just increase.
                    if (cursor >= 2 && (cursor <= 7 || cursor >= 15)) {
                        if (cursor < 8) {
                            int old = cursor;
                            if (cursor == 2) cursor++;
                            cursor++;
                            while (cursor < 8 && foundations[cursor - 4] == 0) cursor++;
                            if (cursor == 8) cursor = old;
                            else startBlink(true);
                        }
                    } else {
                        cursor++; startBlink(true);
                    }
                }
                break;
            case Canvas.DOWN:
                if (busy == 0) {
                    keyHeld = true;
                    // Top-row slots drop by 8: 1 to 9, 2 to 10, 4–7 to 12–15.
                    if (cursor < 8) {
                        cursor += 8; startBlink(true);
                    }
                }
                break;
            case Canvas.FIRE:
                switch (state) {
                    case 0:
                        state = 1;
                        break;
                    case 2:
                        // FIRE during play only arms a pending selection; paint carries it out on
                        // the next frame.
                        if (busy == 0) {
                            busy = 1;
                            timerStart = System.currentTimeMillis();
                        }
                        break;
                    case 4:
                        // The old overlay is released and resources are cleared before loading.
                        // winGame has already raised progress, so progress - 2 selects the same
                        // variant the panel used during the game just won.
                        overlay = null;
                        System.gc();
                        MainMidlet.clearResources();
                        overlay = new HexImage(64, 1 + (progress - 2) % variants);
                        state = 5;
                        break;
                    case 5:
                        state = 7; break;
                    case 8:
                        state = 9; break;
                }
                break;
        }
    }

    /** Resets the auto-play timer when the fire key is released. */
    public final void clearTimer(int keyCode, int gameKeyCode) {
        // Releasing fire zeroes timerStart, which ends the hold check and stops the auto-play loop
        // in paint.
        if (!isLeftSoft(keyCode) && !isRightSoft(keyCode) && gameKeyCode == Canvas.FIRE)
            timerStart = 0;
    }

    /**
     * Attempts to move a run of cards from the selected stack to the cursor position.
     * @return true if the move succeeded
     */
    public final boolean moveRun() {
        // Both selected and cursor are tableau slots here; (slot & 7) - 1 maps 9 to column 0 and
        // 15 to column 6.
        int runLen = 1;
        int srcStack = (selected & 7) - 1;
        int srcIdx = topIndex(selected);
        byte mover = peek(selected);
        byte moverVal = (byte) (mover & 0xf);
        int dstIdx = topIndex(cursor);
        byte dstCard = peek(cursor);
        byte dstVal = (byte) (dstCard & 0xf);
        int dstStack = (cursor & 7) - 1;
        // On a non-empty target it walks down from the source's top until it finds the card one
        // rank below the target, checking each step for face-up, successor rank and alternating
        // colour. Example: target 9 and source top 5 step through 6, 7 and 8, giving runLen 4.
        if (dstCard != 0) {
            if (dstCard >= 64 || moverVal >= dstVal) return false;
            while (moverVal < dstVal - 1) {
                if (srcIdx == 0) return false;
                srcIdx--;
                byte next = columns[srcStack][srcIdx];
                byte nextVal = (byte) (next & 0xf);
                if (next >= 64 || nextVal != moverVal + 1) return false;
                if (isLowSuit(mover) == isLowSuit(next)) return false;
                mover = next;
                moverVal = nextVal;
                runLen++;
            }
            // Every rejection returns before the copy, so a failed move leaves both columns
            // unchanged; dstIdx++ then places the run above the target's top.
            if (isLowSuit(mover) == isLowSuit(dstCard)) return false;
            dstIdx++;
        } else {
            // An empty target takes the whole alternating run from the source.
            runLen = runLength(srcStack);
            srcIdx -= (runLen - 1);
            // Only a run headed by a King (>= 13) may move to an empty column
            if ((columns[srcStack][srcIdx] & 0xf) < 13) return false;
        }
        // Copies from the bottom of the run upward, so order is kept and the source is cleared
        // behind it.
        for (int i = 0; i < runLen; i++) {
            columns[dstStack][dstIdx + i] = columns[srcStack][srcIdx + i];
            columns[srcStack][srcIdx + i] = 0;
        }
        return true;
    }

    /** Main render/tick method: draws the board, cursor, animations, and state-specific screens. */
    public final void paint(Graphics g) {

        // With the unlocked flag, holding the pointer in the top-left 20x20 pixels ends the game
        // as won outside state 4.
        if (MainMidlet.currentScreen.pointerDown && MenuScreen.unlocked && state != 4 && MainMidlet.currentScreen.pointerX < 20 && MainMidlet.currentScreen.pointerY < 20) {
            winGame();
        }
        // Draws the loading message once and moves to 6, so reset(false) runs on the next frame
        // after this frame has shown it.
        if (state == 7) {
            overlay.drawFrame(g, 0, 0, 0);
            MainMidlet.drawText(g, loadingMessage, 10000, (screenHeight - MainMidlet.currentFont.frameHeight >> 1) - (MenuScreen.lineHeight >> 1));
            state = 6;
        } else {
            if (state != 6) {
                if (state == 5) overlay.drawFrame(g, 0, 0, 0);
                else {
                    long now = System.currentTimeMillis();
                    // Flips blink every 300 ms but forces it off unless the last input was a key.
                    if (blinkDeadline < now) {
                        blink = !blink;
                        dirty = true;
                        if (!keyHeld) blink = false;
                        blinkDeadline = now + 300L;
                    }
                    // State 4 skips the rebuild because winGame has set panel, which drawBoard
                    // draws first, to null.
                    if (dirty && state != 4) {
                        dirty = false;
                        needsRedraw = true;
                        drawBoard();
                    }
                    if (needsRedraw) {
                        needsRedraw = false;
                        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            switch (state) {
                case 0:
                    GameCanvas.setFrameDelay(200);
                    // Example: 5 games played and 2 won gives 2*100/4 = 50%.
                    int pct = (GameSettings.gamesPlayed > 1) ? (GameSettings.gamesWon * 100 / (GameSettings.gamesPlayed - 1)) : 0;
                    drawMessage(g, scoreTitle + " " + GameSettings.gamesPlayed,
                        percentLabel + " " + pct + "%", false);
                    flashPhase = !flashPhase;
                    requestRedraw();
                    break;
                case 1:
                    GameCanvas.setFrameDelay(5);
                    MainMidlet.pauseRequested = false;
                    state = 2;
                    requestRedraw();
                    break;
                case 2:
                    // An outside pause request saves state and delay as pause does, and clears the
                    // hold timer.
                    if (MainMidlet.pauseRequested) {
                        MainMidlet.pauseRequested = false;
                        if (state != 3) {
                            savedState = state;
                            savedFrameDelay = GameCanvas.getFrameDelay();
                        }
                        state = 3;
                        timerStart = 0;
                        break;
                    }
                    switch (busy) {
                        case 0:
                            // A fire or pointer hold longer than 1500 ms while idle starts
                            // auto-play.
                            if (timerStart > 0 && (System.currentTimeMillis() - timerStart) > 1500) busy = 4;
                            break;
                        case 1:
                            // With the unlocked flag, a tap cycles the dealNext test layout
                            // instead of handling a selection.
                            if (MenuScreen.unlocked) {
                                dealNext();
                                busy = 0;
                            } else {
                                handleSelect();
                                dirty = true;
                            }
                            // The win check runs after every handled tap; the board is drawn
                            // before winGame clears the panel.
                            if (isBoardEmpty()) {
                                selected = -1; blink = false;
                                drawBoard();
                                winGame();
                            }
                            break;
                        default:
                            if (busy == 4) {
                                // Auto-play moves a card every 40 ms until release zeroes
                                // timerStart, then play returns to 5 ms and idle.
                                GameCanvas.setFrameDelay(40);
                                if (autoPlay()) { dirty = true; }
                                else if (isBoardEmpty()) { selected = -1; blink = false; drawBoard(); winGame(); }
                                if (timerStart == 0) { GameCanvas.setFrameDelay(5); busy = 0; }
                            }
                            break;
                    }
                    break;
                case 3:
                    GameCanvas.setFrameDelay(200);
                    if (MainMidlet.pauseRequested) MainMidlet.pauseRequested = false;
                    // The soft-key labels blink; the right label sits at screenWidth minus the
                    // value drawText returns for it, minus 1.
                    if (flashPhase) {
                        MainMidlet.drawLeftSoftKey(g, leftLabel, 1, screenHeight - MenuScreen.lineHeight - 1);
                        MainMidlet.drawRightSoftKey(g, rightLabel, screenWidth - MainMidlet.drawText(null, rightLabel, 0, 0) - 1,
                            screenHeight - MenuScreen.lineHeight - 1);
                    }
                    flashPhase = !flashPhase;
                    requestRedraw();
                    break;
                case 4:
                    GameCanvas.setFrameDelay(200);
                    drawMessage(g, wonMessage, null, false);
                    flashPhase = !flashPhase;
                    requestRedraw();
                    break;
                case 5:
                    // The overlay stays up with the hint text blinking at the bottom.
                    drawMessage(g, "", null, true);
                    flashPhase = !flashPhase;
                    break;
                case 6:
                    reset(false); break;
                case 8:
                    GameCanvas.setFrameDelay(200);
                    flashPhase = !flashPhase;
                    requestRedraw();
                    break;
                case 9:
                    reset(true); break;
            }
        }
    }

    /** Draws a card face (suit background and rank icon), or a card back for face-down cards. */
    public final void drawCard(byte card, int x, int y, boolean highlight) {
        // For face-up cards card >> 4 is the suit, 0 to 3; face-down cards use tile frame 4.
        int suitColor = card >> 4;
        if (card >= 64) {
            tileSets[highlight ? 1 : 0].drawFrame(bufferGraphics, 4, x, y);
        } else {
            tileSets[highlight ? 1 : 0].drawFrame(bufferGraphics, suitColor, x, y);
            // The icon frame is rank - 1 plus suit times a quarter of the deck length; with a
            // 52-card deck, card 0x25 uses frame 4 + 2*13 = 30.
            int iconLen = (GameSettings.deck.length >> 2);
            iconSets[highlight ? 1 : 0].drawFrame(bufferGraphics,
                ((card & 0xf) - 1) + suitColor * iconLen, x, y);
        }
    }

    /** Renders the entire board: waste pile, foundations, and tableau columns, and registers their hit boxes. */
    public final void drawBoard() {
        // The cursor highlight shows only while blink is on, nothing is pending and play is
        // running.
        boolean hl = blink && busy == 0 && state == 2;
        int cardY = 0;
        int cursorTarget = cursor;
        int selectedTarget = selected;
        // Shifted down by one so the stock is 0, the waste 1 and column c is c + 8; the
        // foundations compare against the unshifted values.
        cursorTarget--;
        selectedTarget--;
        panel.drawFrame(bufferGraphics, 0, 0, 0);
        int x = 6;
        int wasteCard = 0;
        // The stock shows a card back while cards remain past wasteIndex, and otherwise an empty
        // slot.
        if (GameSettings.stockCount > 0 && GameSettings.wasteIndex < GameSettings.stockCount - 1) wasteCard = 64;
        drawSlot((byte) wasteCard, x, 1, 0, hl && 0 == cursorTarget);
        setHitBox(0, x, 1, tileSets[0].frameHeight, 1); x += 24;
        byte discardTop = 0;
        if (GameSettings.wasteIndex >= 0) {
            discardTop = (byte) (stock[GameSettings.wasteIndex] & 0x3f);
        }
        drawSlot(discardTop, x, 1, 0,
                1 == selectedTarget || hl && 1 == cursorTarget);
        setHitBox(1, x, 1, tileSets[0].frameHeight, 2); x += 24;
        // The extra step leaves one blank position, so the foundations start at x=78.
        x += 24;
        for (int i = 0; i < foundations.length; i++) {
            drawSlot(foundations[i], x, 1, 1,
                    (i + 4) == selected || hl && (i + 4) == cursor);
            setHitBox(2 + i, x, 1, tileSets[0].frameHeight, 4 + i); x += 24;
        }
        x = 6;
        for (int col = 0; col < columns.length; col++) {
            int y2 = 0, hidden = 0;
            boolean highlighted = col + 8 == selectedTarget || hl && col + 8 == cursorTarget
                || state == 0 || state == 3;
            int len = 0;
            byte[] column = columns[col];
            // len first counts every card, then loses one for each face-down card so it ends as
            // the face-up count used to index layoutTable.
            for (int i = 0; column[i] > 0; i++) len++;
            if (len != 0) {
                if (busy == 4) highlighted = true;
                for (int j = 0; column[j] > 0; j++) {
                    byte card = column[j];
                    if (card < 64) {
                        // Assumes the face-down cards come first in the column: face-up card j
                        // uses position j - hidden, shifted down 5 pixels per hidden card through
                        // y2.
                        cardY = y2 + layoutTable[hidden][len][j - hidden];
                        drawCard(card, x, cardY, highlighted);
                    } else {
                        cardY = y2 + 30;
                        drawCard(card, x, cardY, highlighted);
                        y2 += 5;
                        len--;
                        hidden++;
                    }
                }
            } else {
                cardY = 30;
                drawSlot((byte) 0, x, 30, 0, highlighted);
            }
            // The column's hit box runs from y=30 to the bottom of its last drawn card plus 4; for
            // an empty column cardY stays 30.
            setHitBox(6 + col, x, 30, (cardY + tileSets[0].frameHeight - 30) + 4, 9 + col);
            x += 24;
        }
    }

    /** Draws a card if non-zero, or an empty slot icon. */
    public final void drawSlot(byte card, int x, int y, int emptyIcon, boolean highlight) {
        if (card == 0) {
            slotImage.drawFrame(bufferGraphics, emptyIcon, x, y);
            if (highlight && state == 2) {
                // Fill the empty slot with the highlight image
                clipTo(bufferGraphics, x + 1, y + 1, 18, 25);
                backdrop.drawFrame(bufferGraphics, 0, 0, 0);
                clipTo(bufferGraphics, 0, 0, screenWidth, screenHeight);
            }
        } else {
            // Cards are forced highlighted on the summary and pause screens and during auto-play.
            if (state == 0 || state == 3) highlight = true;
            if (busy == 4) highlight = true;
            drawCard(card, x, y, highlight);
        }
    }

    public final void drawMessage(Graphics g, String text1, String text2, boolean showHint) {
        // One line offsets by half a line pitch, two lines by a full one; example lineHeight 12
        // and gap 4 give 8 and 16.
        int y = (MenuScreen.lineHeight + MenuScreen.itemGap) / (text2 == null ? 2 : 1);
        // Subtraction binds tighter than the shift, so this is (screenHeight - lineHeight) / 2.
        int centerY = (screenHeight - MenuScreen.lineHeight >> 1);
        MainMidlet.drawText(g, text1, 10000, centerY - y);
        if (text2 != null) MainMidlet.drawText(g, text2, 10000, centerY);
        // The hint shows only on alternate frames; showHint moves it to the bottom line.
        if (flashPhase) {
            int hintY = centerY + y;
            if (showHint) hintY = screenHeight - MenuScreen.lineHeight - 1;
            MainMidlet.drawText(g, hintText, 10000, hintY);
        }
    }

    /**
     * Removes the card at the given slot and returns it.
     * Slots: 2=waste pile, 4-7=foundations, above 7=tableau columns.
     */
    public final byte takeFromSlot(int slot) {
        if (slot > 7) return removeTop(slot);
        else if (slot > 3) {
            byte card = foundations[slot - 4];
            int rank = card & 0xf;
            // An ace stays on its foundation
            if (rank < 2) return 0;
            // Decrementing the byte lowers the rank and keeps the suit bits: 0x25 becomes 0x24.
            foundations[slot - 4]--;
            return card;
        } else if (slot == 2) {
            if (GameSettings.wasteIndex >= 0) {
                byte card = stock[GameSettings.wasteIndex];
                int i = GameSettings.wasteIndex;
                // Shifts the rest of the stock left over the taken card; decrementing wasteIndex
                // makes the previously drawn card the waste top, and taking index 0 leaves it at
                // -1.
                while (i < stock.length - 1) {
                    stock[i] = stock[i + 1];
                    i++;
                }
                stock[i] = 0;
                GameSettings.wasteIndex--;
                GameSettings.stockCount--;
                return card;
            } else System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 1");
        } else System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 2");
        return 0;
    }

    /** Handles a selection action: first tap selects a card, second tap moves it. */
    public final void handleSelect() {
        // Clearing busy first consumes the pending tap whatever happens below.
        busy = 0;
        // Tapping the selected slot again drops the selection.
        if (selected == cursor) {
            selected = -1; startBlink(false);
        } else if (selected == -1) {
            switch (cursor) {
                case 1:
                    // A stock tap turns over the next card; after the last one wasteIndex returns
                    // to -1, putting every card back. Example with stockCount 3: -1, 0, 1, 2, -1.
                    if (GameSettings.stockCount > 0) {
                        if (GameSettings.wasteIndex == GameSettings.stockCount - 1) GameSettings.wasteIndex = -1;
                        else GameSettings.wasteIndex++;
                    }
                    break;
                case 2:
                    if (GameSettings.wasteIndex >= 0) {
                        byte top = peek(cursor);
                        // An ace from the waste goes straight to its foundation without being
                        // selected.
                        if ((top & 0xf) == 1) { takeFromSlot(cursor); placeCard(4, (byte) (top & 0x3f)); }
                        else selected = cursor;
                        startBlink(false);
                    }
                    break;
                case 4: case 5: case 6: case 7:
                    // A foundation can be picked up only once it holds more than an ace.
                    if ((foundations[cursor - 4] & 0xf) > 1) { selected = cursor; startBlink(false); }
                    break;
                default:
                    byte top = peek(cursor);
                    if (top > 0) {
                        // A face-down column top is turned over by removing it and pushing it back
                        // with bit 64 cleared.
                        if (top >= 64) { takeFromSlot(cursor); putBack(cursor, (byte) (top & 0x3f)); }
                        else if ((top & 0xf) == 1) { takeFromSlot(cursor); placeCard(4, top); }
                        else selected = cursor;
                        startBlink(false);
                    }
                    break;
            }
        } else if (peek(selected) >= 64) {
            // A face-down card left on top of the selected column, once its card was played, does not move
            selected = -1;
        } else {
            // Column to column goes through moveRun so runs can move; other pairs move one card,
            // removing it from its source only after placeCard succeeds.
            if (cursor > 7 && selected > 7) moveRun();
            else {
                byte card = peek(selected);
                if (card > 0 && placeCard(cursor, (byte) (card & 0x3f)))
                    takeFromSlot(selected);
            }
            selected = -1;
        }
    }

    /**
     * Places a card at the given slot.
     * For slots 4-7: the card goes to its suit's foundation and must follow that slot's top value.
     * For slots 9-15: card must be king (value 13) for empty column, or alternating color + successor for others.
     * @return true if placement succeeded
     */
    public final boolean placeCard(int slot, byte card) {
        boolean ok = false;
        if (slot > 7) {
            int destIdx = topIndex(slot);
            int col = slot - 9;

            // On a non-empty column the top must be face-up, one rank higher and of the other
            // colour, and the card goes one place above it; an empty column takes only a King.
            if (columns[col][0] > 0) {
                byte top = columns[col][destIdx];
                if (top >= 64) return false;
                if ((top & 0xf) == (card & 0xf) + 1) {
                    if (isLowSuit(top) == isLowSuit(card)) return false;
                    else destIdx++;
                } else return false;
            } else if ((card & 0xf) < 13) return false;
            columns[col][destIdx] = card;
            ok = true;
        } else if (slot > 3) {
            // The foundation comes from the card's suit bits, not the slot, and its rank must be
            // one below the card. Example: 0x25 needs foundations[2] at rank 4; an ace 0x21 needs
            // rank 0, since (0x21 - 1) & 0xf = 0.
            int row = card >> 4;
            byte top = (byte) (foundations[row] & 0xf);
            if (top == (byte) ((card - 1) & 0xf)) {
                ok = true;
                foundations[row] = card;
            }
        }
        return ok;
    }

    /** Pushes a card back onto the given slot (waste pile, foundation, or tableau column). */
    public final void putBack(int slot, byte card) {
        // Pushes onto the column's top, or at index 0 when the column is empty.
        if (slot > 7) {
            int idx = topIndex(slot);
            int col = slot - 9;
            if (columns[col][0] > 0) idx++;
            columns[col][idx] = card;
        } else {
            if (slot > 3) stock[slot] = card;
            else System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 3");
        }
    }

    public final void requestRedraw() { needsRedraw = true; }
    public static final void clipTo(Graphics g, int x, int y, int w, int h) { g.setClip(x, y, w, h); }

    /** Suspends the game and shows the pause menu. */
    public final void pause(boolean showHintBar) {
        // Saves only when not already paused, so a second pause keeps the original state and
        // delay.
        if (state != 3) {
            savedState = state;
            savedFrameDelay = GameCanvas.getFrameDelay();
        }
        state = 3;
    }

    // =========================================================================
    // ===  TOUCH / HIT-BOX  ===============================================
    // =========================================================================

    /** Clears the pointer's soft-key button areas. */
    public final void clearSoftKeyButtons() {
        // Zero-sized areas stop pointer taps from acting as soft keys.
        MainMidlet.currentScreen.setLeftButton(0, 0, 0, 0);
        MainMidlet.currentScreen.setRightButton(0, 0, 0, 0);
    }

    /** Registers a hit-box entry at slot index. Stores screen-area coordinates and cursor position. */
    public final void setHitBox(int index, int hitX, int hitY, int height, int cursorPos) {
        // Example: hitX 30 and hitY 1 give left 28, top 0, right 28 plus frameWidth plus 4, and
        // bottom 0 plus height plus 2.
        int i = index * 5;
        hitBoxes[i + 0] = hitX - 2;
        hitBoxes[i + 1] = hitY - 1;
        hitBoxes[i + 2] = hitBoxes[i + 0] + tileSets[0].frameWidth + 4;
        hitBoxes[i + 3] = hitBoxes[i + 1] + height + 2;
        hitBoxes[i + 4] = cursorPos;
    }

    // =========================================================================
    // ===  POINTER INPUT  ===================================================
    // =========================================================================

    /** Handles pointer press — routes to hit-box handling. */
    public final boolean onPointerPressed(int x, int y, boolean softkeyZone) {
        // A hit on a slot zeroes lastTapTime, so the release that follows cannot complete a double
        // tap.
        if (state == 2) {
            if (checkHitBox()) lastTapTime = 0;
        }
        return false;
    }

    /** Handles pointer release — detects double-tap to pause, or acts as fire outside the game. */
    public final boolean onPointerReleased(int x, int y, boolean softkeyZone) {
        if (state != 4 && state != 5) {
            // Outside play and outside the soft-key zone, a release acts as FIRE.
            if (state != 2 && !softkeyZone) {
                handleKey(0, Canvas.FIRE);
                return true;
            }
            if (state == 2) {
                long now = System.currentTimeMillis();
                // Double-tap: if last tap was recent enough, open menu
                if (now - lastTapTime < 400L) {
                    pause(true);
                }
                lastTapTime = now;
                // Any release during play ends the hold timer, which stops auto-play.
                timerStart = 0;
            }
            return false;
        }
        // In states 4 and 5 any release advances, as FIRE does.
        handleKey(0, Canvas.FIRE);
        return true;
    }

    /** Records a finished game, saves progress and shows the end-of-game message. */
    public final void winGame() {
        // Both progress counters rise and the win is counted before a new deal is saved; panel and
        // backdrop are cleared so the next reset loads the next variant.
        MainMidlet.progress += 1;
        progress += 1;
        GameSettings.gamesWon += 1;
        GameSettings.getInstance().deal();
        MainMidlet.saveSettings();
        state = 4;
        panel = null; backdrop = null;
    }
}
