/*
 * Runs a full-screen game loop on a background thread that repeatedly repaints this canvas. Each
 * paint asks the active menu or solitaire game whether to switch screens, draws the soft-key
 * sprites while transition frames remain, and then paints the active screen inside a 176x208 area
 * centred on the display. After a switch exactly one of menu and game is set, and key and pointer
 * events go to whichever exists, with pointer coordinates shifted into play-area space. Sprites
 * and offsets are set up on the first paint, once the real canvas size is known.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Static initialisers run in textual order, so settings is still null here and the first
     * lookupSetting call loads the table; settings has no initialiser of its own, so the loaded
     * table is kept.
     */
    public static final int menuPicture = lookupSetting(29);
    public static final int keyLeftSoft = lookupSetting(20);
    public static final int keyRightSoft = lookupSetting(21);
    public static final int pictureCount = lookupSetting(30);
    
    private MenuScreen menu = null;
    private SolitaireGame game = null;

    private long frameTime = 0;
    private long lastFrameTime = 0;
    private boolean needsInit = true;
    private int screenId;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    
    /**
     * Counts the paints that still redraw the soft-key sprites across the whole screen;
     * switchScreen adds 2 and sizeChanged adds 3.
     */
    public int transitionFrames = 1;
    public int pendingLoads = 0;
    
    private boolean clearPending = true;
        
    public HexImage topLeftSprites;
    public HexImage topRightSprites;
    public HexImage bottomSprites;
    public HexImage bottomRightSprites;
    
    public boolean smallSprites;
    
    private volatile Thread gameThread = null;
    
    /**
     * Target milliseconds per frame for run; switchScreen resets it to 25.
     */
    private static int frameDelay = 25;
        
    public GameCanvas(int startingScreenId) {
        this.screenId = startingScreenId;
        setFullScreenMode(true);
    }
    
    protected final void hideNotify() {
        MainMidlet.pauseGame();
    }
    
    public static final int getFrameDelay() {
        return frameDelay;
    }
        
    public static final void setFrameDelay(int ms) {
        frameDelay = ms;
    }
    
    public static byte[] settings;
    
    /**
     * The stored byte is sign-extended, so table entries above 127 come back negative.
     */
    public static final int lookupSetting(int index) {
        if(settings == null) {
            settings = MainMidlet.readSettingsTable();
        }
        
        return settings[index];
    }
        
    /**
     * The run loop keeps going only while the thread running it is the one stored in gameThread.
     */
    public final synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void stopThread() {
        // Clearing the field does not interrupt the wait, so the loop notices it at its next
        // check, within about one frame delay.
        gameThread = null;
    }
    


    public int offsetX = 0;
    public int offsetY = 0;
    
    public final void drawSoftKeys(Graphics g)
    {
        // Skips drawing until the first sprite frame has loaded.
        if(topLeftSprites.getFrame(0) == null)
            return;
        
        topLeftSprites.drawFrame(g, 0, -32, -56);
        topLeftSprites.drawFrame(g, 1, -32, -56);
        // With small sprites each corner has its own image and uses frames 0 and 1; otherwise all
        // four corners read frames 0 to 7 of one image.
        topRightSprites.drawFrame(g, smallSprites ? 0 : 2, 88, -56);
        topRightSprites.drawFrame(g, smallSprites ? 1 : 3, 88, -56);
        bottomSprites.drawFrame(g, smallSprites ? 0 : 4, -32, 104);
        bottomSprites.drawFrame(g, smallSprites ? 1 : 5, -32, 104);
        bottomRightSprites.drawFrame(g, smallSprites ? 0 : 6, 88, 104);
        bottomRightSprites.drawFrame(g, smallSprites ? 1 : 7, 88, 104);
    }
    
    protected final void paint(Graphics g) {
        
        if(clearPending)
        {
            clearPending = false;
            g.setColor(0);
            g.fillRect(0, 0, 1024, 1024);
        }
        
        if(needsInit) {
            
            needsInit = false;
            
            this.canvasWidth = this.getWidth();
            this.canvasHeight = this.getHeight();

            topLeftSprites = new HexImage(0, "/k81.hex");
            // Fewer than 3 frames selects the small layout, where the other three images are
            // loaded from the same file with non-zero first arguments.
            smallSprites = topLeftSprites.getFrameCount() < 3;
                        
            this.topRightSprites = new HexImage(smallSprites ? 32 : 0, "/k81.hex");
            this.bottomSprites = new HexImage(smallSprites ? 1024 : 0, "/k81.hex");
            this.bottomRightSprites = new HexImage(smallSprites ? 1056 : 0, "/k81.hex");

            // Builds the starting screen before the offsets exist, so it sees offsets of 0 on this
            // first paint.
            switchScreen(screenId);
            
            // Center the 176x208 play area on the screen
            offsetX = ((canvasWidth - 176) >> 1);
            // For example, a 240x320 screen gives offsetX 32 and offsetY 56; screens smaller than
            // the play area give negative offsets.
            offsetY = ((canvasHeight - 208) >> 1);
        }
        
        g.translate(offsetX, offsetY);
        
        try {
            if(menu != null) menu.frame++;
            int nextScreen = 0;

            
            if(menu != null) nextScreen = menu.getNextScreen();
            // A return of 0 means stay on the current screen, and switchScreen then does nothing.
            if(game != null) nextScreen = game.getStatus();

            switchScreen(nextScreen);
        
            if(transitionFrames > 0)
            {
                transitionFrames--;
                // In translated coordinates this clip covers the whole canvas, so the soft keys
                // can be drawn outside the play area at negative positions.
                g.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight);
                drawSoftKeys(g);
            }
            
            g.setClip(0, 0, 176, 208);
            if(menu != null) menu.paint(g);
            if(game != null) game.paint(g);
            
        } catch(Exception e) {}
        
        // Undoes the translation so the next paint starts from the canvas origin again.
        g.translate(-offsetX, -offsetY);
    }
    
    protected final void keyPressed(int keyCode) {
        dispatchKey(true, keyCode);
    }
    
    protected final void keyReleased(int keyCode) {
        dispatchKey(false, keyCode);
    }
    
    private void dispatchKey(boolean isDown, int keyCode) {
        int gameAction = 0;
        
        try {
            // getGameAction can throw for key codes that map to no action; gameAction then stays
            // 0.
            gameAction = getGameAction(keyCode);
        } catch(Exception e) {}
        
        if(game != null) {
            if(isDown) game.handleKey(keyCode, gameAction);
            else game.clearTimer(keyCode, gameAction);
        }
        
        if(menu != null) {
            if(isDown) menu.onKeyPressed(keyCode, gameAction);
            else menu.onKeyReleased(keyCode, gameAction);
        }
    }
    
    /**
     * Drops both screen references before building the next screen so the old one can be
     * collected. Id 5 builds the game, and any other non-zero id builds a menu with that id.
     */
    protected final void switchScreen(int nextScreenId) {
                
        if(nextScreenId == 0)
            return;
        
        MainMidlet.clearResources();
        
        // -------- Clean up
        
        game = null;
        menu = null;
        System.gc();
        
        setFrameDelay(25);
        
        screenId = nextScreenId;
        
        if(screenId == 5) {
            game = new SolitaireGame();
        }
        else
        {
            menu = new MenuScreen(screenId);
        }
        
        // Resets the frame clock so the time spent building the screen is not counted against this
        // frame.
        frameTime = System.currentTimeMillis();
        
        transitionFrames += 2;
    }

    protected final void sizeChanged(int w, int h) {
        transitionFrames += 3;
    }
    
    protected final void setLeftButton(int x, int y, int w, int h) {
        leftX = x;
        leftY = y;
        leftW = w;
        leftH = h;
    }
    protected final void setRightButton(int x, int y, int w, int h) {
        rightX = x;
        rightY = y;
        rightW = w;
        rightH = h;
    }

    public int pointerX = 0;
    public int pointerY = 0;
    public boolean overLeftButton = false;
    
    public int leftX = 0;
    public int leftY = 0;
    public int leftW = 0;
    public int leftH = 0;
    
    public boolean overRightButton = false;
    public int rightX = 0;
    public int rightY = 0;
    public int rightW = 0;
    public int rightH = 0;
    
    
    
    protected final void updateButtons() {
        // Comparisons are strict, so edges count as outside: with leftX 0 and leftW 40, only
        // pointerX 1 to 39 is over the button.
        overLeftButton = (pointerX > leftX && pointerY > leftY && pointerX < leftX + leftW && pointerY < leftY + leftH);
        overRightButton = (pointerX > rightX && pointerY > rightY && pointerX < rightX + rightW && pointerY < rightY + rightH);
    }
    
    protected final void pointerDragged(int x, int y) {
        this.pointerX = x - offsetX;
        this.pointerY = y - offsetY;
        
        updateButtons();
    }
    
    public boolean pointerDown = false;
    public boolean pointerWasReleased = false;
    
    protected final void pointerPressed(int x, int y) {
        this.pointerX = x - offsetX;
        this.pointerY = y - offsetY;
        
        updateButtons();
        
        if(game != null) {
            game.onPointerPressed(pointerX, pointerY, overLeftButton || overRightButton);
        }
        
        pointerDown = true;
    }
    
    protected final void pointerReleased(int x, int y) {
        // updateButtons is not called here, so the hover flags come from the last press or drag.
        this.pointerX = x - offsetX;
        this.pointerY = y - offsetY;
        
        // The game handles the release first; only when it returns false is a soft-key press and
        // release simulated.
        if(game != null && game.onPointerReleased(pointerX, pointerY, overLeftButton || overRightButton) == false) {
            if(overLeftButton) {
                keyPressed(keyLeftSoft);
                keyReleased(keyLeftSoft);
            } else if(overRightButton) {
                keyPressed(keyRightSoft);
                keyReleased(keyRightSoft);
            }
        }
        
        // Menus always get the soft-key presses that the hover flags select.
        if(menu != null) {
            if(overLeftButton) {
                keyPressed(keyLeftSoft);
                keyReleased(keyLeftSoft);
            } else if(overRightButton) {
                keyPressed(keyRightSoft);
                keyReleased(keyRightSoft);
            }
        }
        
        pointerDown = false;
        pointerWasReleased = true;
    }

    
        
        public final void run() {
        boolean wasRunning = false;
        try {
            Thread currentThread = Thread.currentThread();
            while(currentThread == gameThread) {
              wasRunning = true;
                frameTime = System.currentTimeMillis();
                
                // A gap above 2500 ms between frames, as after a long stall, pauses the game.
                if(lastFrameTime != 0 && (frameTime - lastFrameTime) > 2500)
                    MainMidlet.pauseGame();
                
                lastFrameTime = frameTime;
              if (gameThread != null) {
                repaint();
                serviceRepaints();
              }
                
                // With frameDelay 25, a frame that took 10 ms waits 15 ms; one that took 30 ms
                // gives -5, which becomes 2 ms.
                long waitMillis = frameDelay + frameTime - System.currentTimeMillis();
                if(waitMillis <= 0) waitMillis = 2;
                // Object.wait needs this canvas's monitor, which is also the lock used by
                // startThread and stopThread.
                synchronized(this) {
                  this.wait(waitMillis);
                }
            }
        } catch(InterruptedException e) {
          e.printStackTrace();
        }
        // Exits only if the loop ran at least once.
        if (wasRunning) MainMidlet.exitApp();
    }
}
