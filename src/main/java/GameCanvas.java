/*
 * Runs a small tile-based bomb game on a MIDP Canvas as a chain of screens: an intro wipe of two
 * images and a title, a fading story text, the playing board, and an ending wipe. screenState (1
 * intro, 2 story, 3 game, 4 ending) picks the draw method in paint, and subState steps through
 * each screen's phases; a screen waits by comparing ticker.ticks, fed by a one-second Timer task,
 * and resets it to zero at each step. A game thread started by startGame or restartLevel repaints
 * in a loop for as long as gameThread still refers to it. At the end of the story and ending
 * screens the loop is stopped and control passes to the registered listener through
 * SELECT_COMMAND; buildResultScreen and restartLevel are the entry points for what follows. Key
 * presses steer the hero and drop a single bomb, and drawGame builds the grid on its first frame
 * and then resolves collisions on every frame.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Scratch graphics context used while cutting single tiles out of the sprite sheets in
     * drawStory; it is set back to null once the tiles are built.
     */
    public static Graphics offscreenGraphics = null;
    static Random random = new Random();

    /**
     * Grey level used for both the red, green and blue parts of the text colour, stepped by 4
     * between 0 and 252 for fade-in and fade-out.
     */
    private int fade = 0;
    private TickTask ticker;
    /**
     * Runs the TickTask 50 ms after construction and then once per second; clearState cancels it.
     */
    private Timer timer = new Timer();
    private PlayerSprite hero;
    private Explosion bomb;
    Display display;
    /**
     * Decremented once per enemy when that enemy stops animating; it is set back to 3 only in the
     * constructor and restartLevel.
     */
    int aliveEnemies;
    /**
     * Sized for three enemies to match maxEnemies and the enemies array; an entry goes false once
     * the enemy has stopped animating and been counted out.
     */
    boolean[] enemyAlive = new boolean[3];
    int maxEnemies;
    private Enemy[] enemies;
    /**
     * Only one bomb can exist at a time; while this is false drawGame drops the bomb reference.
     */
    boolean bombPlaced;
    Image currentImage;
    Image logoImage;
    Image interscapeImage;
    Image spareImage;
    Image pendingImage;
    Image crateImage;
    Image solidImage;
    Image floorImage;
    Image frameCornerImage;
    Image frameTopImage;
    Image frameLeftImage;
    Image frameRightImage;
    Image frameBottomImage;
    int tileSize;
    int boardWidth;
    int boardHeight;
    int offsetX;
    int offsetY;
    int spareT;
    int spareJ;
    int fontHeight;
    /**
     * 1 intro, 2 story, 3 game, 4 ending, as dispatched by paint; subState numbers the steps
     * inside whichever screen is active.
     */
    int screenState;
    int subState;
    int highScore;
    int phaseCounter;
    int screenWidth;
    int lastScore;
    int lastTime;
    int spareInt;
    /**
     * revealY and revealHeight hold the current band for the title and ending wipes, and drawStory
     * also reuses revealHeight as the height of a sprite sheet.
     */
    int revealY;
    /**
     * Width of the clip during the intro wipe, grown 8 pixels per frame from 0; drawStory later
     * reuses it as the width of one sprite-sheet frame.
     */
    int frameWidth;
    int revealHeight;
    int level;
    /**
     * Board cells in row-major order, index row * (boardWidth / tileSize) + col; drawGame stores 0
     * for floor, 1 for a crate, 2 for a solid block and 5 for the crate chosen by the keyPlaced
     * logic.
     */
    int[] grid = new int[289];
    int screenHeight;
    boolean largeScreen;
    boolean won;
    boolean lost;
    /**
     * True from construction until the first startGame, which uses it to tell the first start
     * apart from later restarts.
     */
    boolean ready;
    private boolean paused = false;
    private boolean needsRedraw = true;
    boolean needsBoardInit;
    /**
     * Identity check for the repaint loop: run keeps looping only while this field refers to its
     * own thread, so nulling it or starting a new thread stops the old loop after its current
     * frame.
     */
    private volatile Thread gameThread = null;
    private CommandListener commandListener;
    ChoiceGroup choiceGroup;
    private Form resultForm;
    private TextBox textBox;
    String statusText = null;

    /**
     * Sizes the board from the shorter screen side. For example, on 176x208 the shorter side is
     * 176, so tileSize is 16; 176 is already a multiple of 16 and below 208, minus one tile gives
     * a 160x160 board, and the offsets become 8 and 24. On 128x160 tileSize is 12, the board is
     * 120 - 12 = 108, and the offsets (10 and 26) round down to 8 and 24.
     */
    public GameCanvas(Display display) {
        this.display = display;
        ticker = new TickTask();
        timer.schedule(ticker, 50L, 1000L);
        fontHeight = Font.getDefaultFont().getHeight();
        screenWidth = getWidth();
        screenHeight = getHeight();
        boardWidth = screenWidth < screenHeight ? screenWidth : screenHeight;
        if (boardWidth >= 160) {
            largeScreen = true;
            tileSize = 16;
        } else {
            largeScreen = false;
            tileSize = 12;
        }
        // Rounds down to a whole number of tiles before the 208 cap and the one-tile cut, so the
        // board is always a whole number of tiles wide.
        boardWidth = boardWidth / tileSize * tileSize;
        if (boardWidth > 208) {
            boardWidth = 208;
        }
        // Taking off one tile leaves room for the frame, which drawGame places half a tile outside
        // the board on each side.
        boardWidth -= tileSize;
        boardHeight = boardWidth;
        offsetX = (screenWidth - boardWidth) / 2;
        offsetY = (screenHeight - boardHeight) / 2;
        // Offsets are rounded down to multiples of 4, which can leave the board a few pixels off
        // centre (10 becomes 8 in the small-screen case).
        offsetX = offsetX / 4 * 4;
        offsetY = offsetY / 4 * 4;
        aliveEnemies = 3;
        level = 1;
        hero = new PlayerSprite();
        bomb = new Explosion();
        bombPlaced = false;
        enemies = new Enemy[3];
        maxEnemies = 3;
        for (int index = 0; index < maxEnemies; ++index) {
            enemyAlive[index] = true;
            enemies[index] = new Enemy();
            enemies[index].animating = true;
        }
        won = false;
        lost = false;
        needsBoardInit = true;
        screenState = 1;
        subState = 1;
        phaseCounter = 0;
        ready = true;
        try {
            if (largeScreen) {
                logoImage = Image.createImage("/logo.png");
                interscapeImage = Image.createImage("/interscape.png");
            } else {
                logoImage = Image.createImage("/logo_s.png");
                interscapeImage = Image.createImage("/interscape_s.png");
            }
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    /**
     * Paints the whole canvas, waits for the paint to finish with serviceRepaints, then waits out
     * the rest of the frame time, so each frame lasts at least frameDelay ms.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        int gameDelay = 80;
        // Chosen once when the thread starts: 80 ms if it starts in the game screen (as
        // restartLevel does), otherwise 10 ms for the intro and story animations. A change of
        // screenState while the loop runs does not change it.
        int frameDelay;
        if (screenState == 3) {
            frameDelay = gameDelay;
        } else {
            frameDelay = 10;
        }
        try {
            while (thread == gameThread) {
                long currentTimeMillis = System.currentTimeMillis();
                repaint(0, 0, getWidth(), getHeight());
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - currentTimeMillis;
                // If painting took longer than the frame time, there is no wait. For example, a 30
                // ms game frame waits 50 ms. Nothing in this class calls notify, so the wait acts
                // as a timed sleep, and an interrupt ends the thread.
                if (elapsed < frameDelay) {
                    synchronized (this) {
                        wait(frameDelay - elapsed);
                    }
                }
            }
        } catch (InterruptedException exception) {
            return;
        }
    }

    protected void paint(Graphics graphics) {
        graphics.setFont(Font.getDefaultFont());
        switch (screenState) {
            case 1:
                drawIntro(graphics);
                break;
            case 2:
                drawStory(graphics);
                break;
            case 3:
                drawGame(graphics);
                break;
            case 4:
                drawEnding(graphics);
                break;
            default :
                break;
        }
    }

    /**
     * Works in every screen, not only the game. Each direction code is a value from 1 to 4 with
     * the 16 bit set.
     */
    public void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.UP :
                hero.direction = 19;
                return;
            case Canvas.LEFT :
                hero.direction = 17;
                return;
            case Canvas.RIGHT :
                hero.direction = 18;
                return;
            case Canvas.DOWN :
                hero.direction = 20;
                return;
            case Canvas.FIRE :
                // Only one bomb can be live at a time; further FIRE presses are ignored until
                // bombPlaced is cleared.
                if (!bombPlaced) {
                    bomb = new Explosion();
                    bombPlaced = true;
                    // snap the bomb to the tile nearest to the hero
                    bomb.posX = (hero.x - offsetX + tileSize / 2)
                            / tileSize
                            * tileSize
                            + offsetX;
                    bomb.posY = (hero.y - offsetY + tileSize / 2)
                            / tileSize
                            * tileSize
                            + offsetY;
                    bomb.exploding = false;
                    bomb.frame = 0;
                }
                break;
            default :
                break;
        }
    }

    public void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT :
            case Canvas.RIGHT :
            case Canvas.UP :
            case Canvas.DOWN :
                // Masking with 15 clears the 16 bit and keeps the direction number, so a released
                // UP (19) leaves 3.
                hero.direction = hero.direction & 15;
                break;
            default :
                break;
        }
    }

    protected void pointerPressed(int pointerX, int pointerY) {
    }

    /**
     * Runs one step per frame: wipe in the lower image from left to right, show the logo above it,
     * wait, load the title, reveal the title from its middle outward, close it with black bars,
     * then switch to the story screen.
     */
    private void drawIntro(Graphics graphics) {
        switch (subState) {
            case 1 :
                if (needsRedraw) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    needsRedraw = false;
                }
                // Centres the lower image horizontally and stacks logo and image as one block
                // centred vertically, with the image under the logo's height.
                graphics.translate((screenWidth - interscapeImage.getWidth()) / 2,
                        (screenHeight
                                - interscapeImage.getHeight()
                                - logoImage.getHeight())
                                / 2
                                + logoImage.getHeight());
                // The clip grows 8 pixels a frame from frameWidth 0, which reveals the image from
                // its left edge; once frameWidth reaches the image width, the logo step begins
                // with the tick count cleared.
                graphics.setClip(0, 0, frameWidth, interscapeImage.getHeight());
                graphics.drawImage(interscapeImage, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                if (frameWidth < interscapeImage.getWidth()) {
                    frameWidth += 8;
                } else {
                    subState = 2;
                    ticker.ticks = 0;
                }
                break;
            case 2 :
                graphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
                        (screenHeight
                                - interscapeImage.getHeight()
                                - logoImage.getHeight())
                                / 2,
                        Graphics.TOP | Graphics.LEFT);
                if (ticker.ticks >= 1) {
                    subState = 3;
                    ticker.ticks = 0;
                }
                break;
            case 3 :
                // Releasing both intro images before loading the title keeps only one large image
                // held at a time; needsRedraw makes the next step clear the screen to black first.
                if (ticker.ticks >= 1) {
                    interscapeImage = null;
                    logoImage = null;
                    try {
                        currentImage = Image.createImage("/title.png");
                    } catch (Exception exception) {
                        System.out.println(exception);
                    }
                    subState = 4;
                    needsRedraw = true;
                }
                break;
            case 4 :
                if (needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    revealY = currentImage.getHeight() / 2;
                    revealHeight = 0;
                    needsRedraw = false;
                }
                graphics.translate((screenWidth - currentImage.getWidth()) / 2,
                        (screenHeight - currentImage.getHeight()) / 2);
                // revealY starts at half the image height and moves up 4 while the height grows 8,
                // so the visible band stays centred as it opens. For a 100-pixel image it runs
                // y=50 h=0, y=46 h=8, and so on until the height reaches 100.
                graphics.setClip(0, revealY, currentImage.getWidth(), revealHeight);
                graphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (revealHeight < currentImage.getHeight()) {
                    revealY -= 4;
                    revealHeight += 8;
                } else {
                    revealHeight = 0;
                    subState = 5;
                    ticker.ticks = 0;
                }
                break;
            case 5 :
                // Black bars grow 4 pixels per frame from the top and bottom edges of the title
                // area toward each other; they meet when revealHeight reaches half the image
                // height, and the title image is then released.
                if (ticker.ticks >= 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, (screenHeight - currentImage.getHeight()) / 2,
                            screenWidth, revealHeight);
                    graphics.fillRect(0,
                            (screenHeight + currentImage.getHeight()) / 2 - revealHeight,
                            screenWidth, revealHeight);
                    if (revealHeight < currentImage.getHeight() / 2) {
                        revealHeight += 4;
                    } else {
                        currentImage = null;
                        subState = 6;
                    }
                }
                break;
            case 6 :
                screenState = 2;
                subState = 1;
                needsRedraw = true;
                ticker.ticks = 0;
                break;
            default :
                break;
        }
    }

    /**
     * Fades "BB is caught..." in and out on the black screen left by the intro, clears it, shows
     * "Let's help BB!" at full brightness and fades it out. Each redraw paints over the same text,
     * so lowering fade to 0 turns it back to black.
     */
    private void drawStory(Graphics graphics) {
        switch (subState) {
            case 1 :
                if (ticker.ticks >= 1) {
                    // After the first tick this step runs every frame without waiting again: 64
                    // draws from 0 to 252, then the fade-out waits for two ticks.
                    graphics.setColor(fade, fade, fade);
                    graphics.drawString("BB is caught...", screenWidth / 2,
                            screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
                    if (fade < 252) {
                        fade += 4;
                    } else {
                        subState = 2;
                        ticker.ticks = 0;
                    }
                }
                break;
            case 2 :
                if (ticker.ticks >= 2) {
                    graphics.setColor(fade, fade, fade);
                    graphics.drawString("BB is caught...", screenWidth / 2,
                            screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
                    if (fade > 0) {
                        fade -= 4;
                    } else {
                        subState = 3;
                        ticker.ticks = 0;
                    }
                }
                break;
            // Blanks a band two font heights tall around the baseline so that no remains of the
            // first line show under the second.
            case 3 :
                if (ticker.ticks >= 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, screenHeight / 2 - fontHeight, screenWidth,
                            fontHeight * 2);
                    subState = 4;
                    ticker.ticks = 0;
                }
                break;
            case 4 :
                fade = 252;
                graphics.setColor(fade, fade, fade);
                graphics.drawString("Let\'s help BB!", screenWidth / 2, screenHeight / 2,
                        Graphics.BASELINE | Graphics.HCENTER);
                subState = 5;
                ticker.ticks = 0;
                break;
            case 5 :
                if (ticker.ticks >= 2) {
                    graphics.setColor(fade, fade, fade);
                    graphics.drawString("Let\'s help BB!", screenWidth / 2,
                            screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
                    if (fade > 0) {
                        fade -= 4;
                    } else {
                        subState = 8;
                        ticker.ticks = 0;
                    }
                }
                break;
            case 8 :
                // Each sheet is split into equal-width frames. A frame is copied by drawing the
                // whole sheet into an image one frame wide, shifted left by frame index times
                // frameWidth: the blocks sheet has 7 frames and gives crate 0, solid 4 and floor
                // 6; the frame sheet has 5 frames and gives corner, top, left, right and bottom in
                // order.
                try {
                    if (largeScreen) {
                        currentImage = Image.createImage("/blocks.png");
                    } else {
                        currentImage = Image.createImage("/blocks_s.png");
                    }
                    frameWidth = currentImage.getWidth() / 7;
                    revealHeight = currentImage.getHeight();
                    crateImage = Image.createImage(frameWidth, revealHeight);
                    offscreenGraphics = crateImage.getGraphics();
                    offscreenGraphics.drawImage(currentImage, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                    solidImage = Image.createImage(frameWidth, revealHeight);
                    offscreenGraphics = solidImage.getGraphics();
                    offscreenGraphics.drawImage(currentImage, -frameWidth * 4, 0,
                            Graphics.TOP | Graphics.LEFT);
                    floorImage = Image.createImage(frameWidth, revealHeight);
                    offscreenGraphics = floorImage.getGraphics();
                    offscreenGraphics.drawImage(currentImage, -frameWidth * 6, 0,
                            Graphics.TOP | Graphics.LEFT);
                    if (largeScreen) {
                        currentImage = Image.createImage("/frame.png");
                    } else {
                        currentImage = Image.createImage("/frame_s.png");
                    }
                    // currentImage still holds the frame sheet after this step, and the ending
                    // screen reads its height.
                    frameWidth = currentImage.getWidth() / 5;
                    revealHeight = currentImage.getHeight();
                    frameCornerImage = Image.createImage(frameWidth, revealHeight);
                    offscreenGraphics = frameCornerImage.getGraphics();
                    offscreenGraphics.drawImage(currentImage, 0, 0, Graphics.TOP
                            | Graphics.LEFT);
                    frameTopImage = Image.createImage(frameWidth, revealHeight);
                    offscreenGraphics = frameTopImage.getGraphics();
                    offscreenGraphics.drawImage(currentImage, -frameWidth, 0,
                            Graphics.TOP | Graphics.LEFT);
                    frameLeftImage = Image.createImage(frameWidth, revealHeight);
                    offscreenGraphics = frameLeftImage.getGraphics();
                    offscreenGraphics.drawImage(currentImage, -frameWidth * 2, 0,
                            Graphics.TOP | Graphics.LEFT);
                    frameRightImage = Image.createImage(frameWidth, revealHeight);
                    offscreenGraphics = frameRightImage.getGraphics();
                    offscreenGraphics.drawImage(currentImage, -frameWidth * 3, 0,
                            Graphics.TOP | Graphics.LEFT);
                    frameBottomImage = Image.createImage(frameWidth, revealHeight);
                    offscreenGraphics = frameBottomImage.getGraphics();
                    offscreenGraphics.drawImage(currentImage, -frameWidth * 4, 0,
                            Graphics.TOP | Graphics.LEFT);
                    offscreenGraphics = null;
                } catch (Exception exception) {
                    System.out.println(exception);
                }
                // Once the tiles are loaded, control passes to the listener as a SELECT, which is
                // how the story screen hands over to the next screen; the game loop ends with it.
                gameThread = null;
                if (commandListener != null)
                    commandListener.commandAction(List.SELECT_COMMAND, this);
                break;
            default :
                break;
        }
    }

    /**
     * On the first frame after needsBoardInit it draws the frame and grid once and places enemies
     * and hero; every frame it draws the bomb, hero and enemies and applies the collision rules.
     */
    private void drawGame(Graphics g) {

        if (needsBoardInit) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(frameCornerImage, offsetX - tileSize / 2, offsetY - tileSize / 2,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(frameTopImage, boardWidth + offsetX, offsetY - tileSize / 2,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(frameBottomImage, offsetX - tileSize / 2, boardHeight + offsetY,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(frameBottomImage, boardWidth + offsetX, boardHeight + offsetY,
                    Graphics.TOP | Graphics.LEFT);
            // Frame pieces are laid every half tile, so a 160-pixel board with 16-pixel tiles
            // takes 20 pieces along the top and 20 along the bottom. The top-right and bottom
            // corners use the top and bottom pieces, and only the top-left uses the corner image.
            for (int pos = 0; pos < boardWidth / (tileSize / 2); pos++) {
                g.drawImage(frameTopImage, pos * tileSize / 2 + offsetX, offsetY
                        - tileSize / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(frameBottomImage, pos * tileSize / 2 + offsetX, boardHeight
                        + offsetY, Graphics.TOP | Graphics.LEFT);
            }

            for (int pos = 0; pos < boardHeight / (tileSize / 2); pos++) {
                g.drawImage(frameLeftImage, offsetX - tileSize / 2, pos * tileSize / 2
                        + offsetY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(frameRightImage, boardWidth + offsetX, pos * tileSize / 2
                        + offsetY, Graphics.TOP | Graphics.LEFT);
            }

            // Build the board grid and pick one enemy start cell on each of three rows
            int enemyCount = 0;
            boolean keyPlaced = false;
            int freeX = 0;
            int freeY = 0;
            int crateX = 0;
            int crateY = 0;
            // Cells with an odd row and an odd column are solid blocks, giving a pillar pattern.
            // The 2x2 corner at the top left is always floor, so the hero's start at (offsetX,
            // offsetY) and its two neighbours stay open.
            for (int row = 0; row < boardHeight / tileSize; row++) {
                boolean enemyPlaced = false;
                for (int col = 0; col < boardWidth / tileSize; col++) {
                    if ((col % 2) == 1 && (row % 2) == 1) {
                        g.drawImage(solidImage, offsetX + col * tileSize, offsetY + row
                                * tileSize, Graphics.TOP | Graphics.LEFT);
                        grid[row * (boardWidth / tileSize) + col] = 2;
                    } else if (col < 2 && row < 2) {
                        g.drawImage(floorImage, offsetX + col * tileSize, offsetY + row
                                * tileSize, Graphics.TOP | Graphics.LEFT);
                        grid[row * (boardWidth / tileSize) + col] = 0;
                    } else {
                        boolean blocked = false;
                        int rand = random.nextInt();
                        // Each remaining cell becomes a crate with a 1-in-8 chance (low three bits
                        // of the random int all zero); the first crate that also wins a 1-in-16
                        // draw is marked 5 instead of 1.
                        if ((rand & 7) == 0) {
                            blocked = true;
                        }
                        if (blocked) {
                            crateX = col;
                            crateY = row;
                            g.drawImage(crateImage, offsetX + col * tileSize, offsetY + row
                                    * tileSize, Graphics.TOP | Graphics.LEFT);
                            grid[row * (boardWidth / tileSize) + col] = 1;
                            if (!keyPlaced && (random.nextInt() & 15) == 0) {
                                grid[row * (boardWidth / tileSize) + col] = 5;
                                keyPlaced = true;
                            }
                        } else {
                            g.drawImage(floorImage, offsetX + col * tileSize, offsetY + row
                                    * tileSize, Graphics.TOP | Graphics.LEFT);
                            grid[row * (boardWidth / tileSize) + col] = 0;
                            freeX = col;
                            freeY = row;
                            // Enemies start only on row 1, the middle row and the last row; with
                            // 10 rows these are 1, 5 and 9. On each such row a floor cell takes
                            // the next enemy with a 1-in-4 chance, at most once per row.
                            if (row == 1
                                    || row == boardHeight / tileSize / 2
                                    || row == boardHeight / tileSize - 1) {
                                if (enemyCount < maxEnemies) {
                                    if ((random.nextInt() & 3) == 0
                                            && !enemyPlaced) {
                                        enemies[enemyCount].posX = offsetX + col
                                                * tileSize;
                                        enemies[enemyCount].posY = offsetY + row
                                                * tileSize;
                                        ++enemyCount;
                                        enemyPlaced = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // If no floor cell won the draw, the enemy goes to the last floor cell recorded,
                // so each of the enemy rows still gets one enemy.
                if ((row == 1 || row == boardHeight / tileSize / 2 || row == boardHeight
                        / tileSize
                        - 1)
                        && !enemyPlaced) {
                    enemies[enemyCount].posX = offsetX + freeX * tileSize;
                    enemies[enemyCount].posY = offsetY + freeY * tileSize;
                    ++enemyCount;
                    enemyPlaced = true;
                }
            }
            // If no crate won the 1-in-16 draw, the last crate placed is marked 5; if no crate was
            // placed at all, crateX and crateY are still 0 and cell (0, 0) is marked.
            if (!keyPlaced) {
                grid[crateY * (boardWidth / tileSize) + crateX] = 5;
                keyPlaced = true;
            }
            hero.x = offsetX;
            hero.y = offsetY;
            needsBoardInit = false;
        }

        // An exploding bomb that overlaps the hero's frame puts the hero into mode 7 with its
        // animation restarted.
        if (bombPlaced) {
            bomb.draw(g);
            if (bomb.exploding
                    && bomb.overlaps(hero.x, hero.y, hero.frameWidth, hero.frameHeight)) {
                hero.mode = 7;
                hero.frame = 0;
            }
        } else {
            bomb = null;
        }

        hero.paint(g);
        // Enemies that are no longer animating are counted out once: their enemyAlive entry goes
        // false, so later frames skip them and aliveEnemies is not decremented twice.
        for (int enemy = 0; enemy < maxEnemies; enemy++) {
            if (enemyAlive[enemy]) {
                enemies[enemy].draw(g);
                if (enemies[enemy].animating) {
                    for (int other = 0; other < maxEnemies; other++) {
                        if (enemy != other && enemies[other].animating
                                && enemies[enemy].overlaps(enemies[other].posX,
                                        enemies[other].posY)) {
                            // Reversal rule: (d ^ 7) & 3 maps 1 to 2 and 2 to 1, maps 4 to 3, and
                            // maps 3 to 0, which is then changed to 4. This swaps 1 with 2 and 3
                            // with 4, and the same rule is used for bombs and the hero below.
                            enemies[enemy].direction = (enemies[enemy].direction ^ 7) & 3;
                            if (enemies[enemy].direction == 0) {
                                enemies[enemy].direction = 4;
                            }
                        }
                    }

                    // An enemy turns back from a bomb that has not gone off yet, but is marked
                    // exploding if the blast covers its frame.
                    if (bombPlaced) {
                        if (!bomb.exploding) {
                            if (enemies[enemy].overlaps(bomb.posX, bomb.posY)) {
                                enemies[enemy].direction = (enemies[enemy].direction ^ 7) & 3;
                                if (enemies[enemy].direction == 0) {
                                    enemies[enemy].direction = 4;
                                }
                            }
                        } else if (bomb.overlaps(enemies[enemy].posX,
                                enemies[enemy].posY, enemies[enemy].frameWidth,
                                enemies[enemy].frameHeight)) {
                            enemies[enemy].exploding = true;
                        }
                    }

                    // The hero.mode < 7 check means a hero who has already been hit cannot be hit
                    // again and does not turn the enemy a second time.
                    if (enemies[enemy].overlaps(hero.x, hero.y) && hero.mode < 7) {
                        enemies[enemy].direction = (enemies[enemy].direction ^ 7) & 3;
                        if (enemies[enemy].direction == 0) {
                            enemies[enemy].direction = 4;
                        }
                        hero.mode = 7;
                        hero.frame = 0;
                    }
                } else {
                    enemyAlive[enemy] = false;
                    --aliveEnemies;
                }
            }
        }

        // Either outcome switches to the ending screen with the wipe height and tick count reset,
        // so the next paint starts the ending from its first step.
        if (won || lost) {
            revealHeight = 0;
            subState = 1;
            needsRedraw = true;
            screenState = 4;
            phaseCounter = 0;
            ticker.ticks = 0;
        }

    }

    /**
     * Closes the screen with bars from top and bottom, 4 pixels each per frame after a two-tick
     * wait, white on a win and black otherwise; only a win at level 10 shows "BB go home!" before
     * handing over.
     */
    private void drawEnding(Graphics graphics) {
        switch (subState) {
            case 1 :
                if (ticker.ticks >= 2) {
                    if (won) {
                        graphics.setColor(0xffffff);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.fillRect(0, 0, screenWidth, revealHeight);
                    graphics.fillRect(0, screenHeight - revealHeight, screenWidth,
                            revealHeight);
                    if (revealHeight < screenHeight / 2) {
                        revealHeight += 4;
                    } else if (won && level == 10) {
                        phaseCounter = 0;
                        subState = 2;
                        ticker.ticks = 0;
                        fade = 0;
                    } else {
                        phaseCounter = 0;
                        subState = 4;
                        ticker.ticks = 0;
                        fade = 0;
                    }
                }
                break;
            case 2 :
                // The text sits below the centre by half of currentImage's height; fade rises from
                // 0 to 252, so the text goes from black to light grey on the white bars.
                graphics.setColor(fade, fade, fade);
                graphics.drawString("BB go home!", screenWidth / 2, (screenHeight
                        + currentImage.getHeight()) / 2, Graphics.TOP
                        | Graphics.HCENTER);
                if (fade < 252) {
                    fade += 4;
                } else {
                    subState = 4;
                    ticker.ticks = 0;
                }
                break;
            case 4 :
                if (ticker.ticks >= 1) {
                    // The result form takes over from the canvas, so the game loop ends here.
                    gameThread = null;
                    if (commandListener != null) {
                        commandListener.commandAction(List.SELECT_COMMAND, this);
                    }
                }
                break;
            default :
                break;
        }
    }

    /**
     * Keeps its own reference to the listener so that drawStory and drawEnding can call
     * commandAction directly.
     */
    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        commandListener = listener;
    }

    /**
     * Always builds three exclusive choices: the first depends on the outcome ("Next Level" below
     * level 10, "Play Again" at level 10 or above, "Try Again" if not won), then "Back to Menu"
     * and "Quit".
     */
    public Screen buildResultScreen() {
        String title = "Result";
        choiceGroup = new ChoiceGroup("Your choice", Choice.EXCLUSIVE);
        resultForm = new Form(null);

        if (won) {
            if (level < 10)
                choiceGroup.append("Next Level", null);
            else
                choiceGroup.append("Play Again", null);
        } else {
            choiceGroup.append("Try Again", null);
        }
        choiceGroup.append("Back to Menu", null);
        choiceGroup.append("Quit", null);

        // If both flags are set, lost is checked last and its title wins; if neither is set, the
        // title stays "Result".
        if (won)
            title = "You Win!";
        if (lost)
            title = "You lose!";
        resultForm.append(choiceGroup);
        resultForm.setTitle(title);

        return resultForm;
    }

    void clearState() {
        gameThread = null;
        // A cancelled Timer cannot schedule again, and the timer is created only once, so the tick
        // task does not run after this.
        timer.cancel();
    }

    boolean isReady() {
        return ready;
    }

    /**
     * Sets ready and asks for a repaint; the next startGame then takes its first-start branch
     * again.
     */
    void markReady() {
        if (!ready) {
            ready = true;
        }
        repaint();
    }

    /**
     * The first call only shows the canvas, so the intro runs from its constructor state; later
     * calls also clear won and lost and request a repaint.
     */
    void startGame() {
        if (ready) {
            ready = false;
            display.setCurrent(this);
        } else {
            won = false;
            lost = false;
            display.setCurrent(this);
            repaint();
        }

        // Replacing gameThread makes any earlier loop exit, and the new loop picks its frame delay
        // from the current screenState.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Puts the canvas straight into the game screen with a new board on the next paint, three
     * fresh enemies, no bomb and the hero in mode 0; the level is kept, and drawGame moves the
     * hero back to the top-left corner.
     */
    void restartLevel() {
        screenState = 3;
        subState = 1;
        hero.mode = 0;
        phaseCounter = 0;
        needsBoardInit = true;
        won = false;
        lost = false;
        aliveEnemies = 3;
        bombPlaced = false;
        maxEnemies = 3;
        for (int enemy = 0; enemy < maxEnemies; enemy++) {
            enemyAlive[enemy] = true;
            enemies[enemy] = new Enemy();
            enemies[enemy].animating = true;
        }
        display.setCurrent(this);
        repaint();
        // screenState is already 3 here, so the new loop runs at the 80 ms game frame delay.
        gameThread = new Thread(this);
        gameThread.start();
    }

}
