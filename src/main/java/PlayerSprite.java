/*
 * Draws and moves the player sprite on the shared game canvas reached through Bomb.game. The first
 * paint slices a five-row, three-column sprite sheet into per-direction walk frames and death
 * frames. Later paints either walk the sprite, checking the board grid through isBlocked before
 * each step, or play the death animation, which ends by setting the game's lost flag. isBlocked
 * reads the board geometry and grid from the game and can set the game's won flag when the player
 * walks into the door cell after every enemy is gone.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bomb buddy player sprite.
 */
class PlayerSprite implements Runnable {
    /**
     * Static scratch context used only while slicing frames in the first paint; it is reset to
     * null once slicing finishes.
     */
    private static Graphics scratchGraphics = null;
    /**
     * The low four bits of direction pick the facing (1 left, 2 right, 3 up, 4 down), and bit 0x10
     * marks the sprite as moving; mode 0 is normal play and mode 7 is dying.
     */
    int x, y, mode, direction, speed;
    boolean dirty = false;
    boolean dead = false;
    int spare;
    /**
     * In mode 0 this cycles 0 to 2; in mode 7 it counts paints and frame >> 1 picks the death
     * image.
     */
    int frame;                                          // Current frame
    int counter;                                        // Animation counter
    Image currentImage;                                 // Current base image
    Image[] leftFrames = new Image[3];
    Image[] rightFrames = new Image[3];
    Image[] upFrames = new Image[3];
    Image[] downFrames = new Image[3];
    Image[] deathFrames = new Image[3];
    /**
     * Size of one cell of the sprite sheet, also used as the sprite's collision box in isBlocked.
     */
    int frameWidth, frameHeight;
    /**
     * Deferred so the images load on the first paint, when Bomb.game and its largeScreen flag are
     * available.
     */
    boolean needsInit;

    PlayerSprite() {
        x = 0; y = 0;                                           // Initial position
        speed = 2;                                              // Pixels per frame
        mode = 0;                                               // Regular mode
        frame = 0;                                              // First frame
        counter = 0;
        // Facing down with bit 0x10 clear, so the first paint draws the standing down frame.
        direction = 4;
        needsInit = true;

    }

    public void run() {

    }

    /**
     * Draw the sprite image.
     */
    synchronized void paint (Graphics g) {
        if (needsInit) {
            try {

                if (Bomb.game.largeScreen) {
                    currentImage = Image.createImage("/hero.png");
                } else {
                    currentImage = Image.createImage("/hero_s.png");
                }
                // The sheet is three frames wide and five rows high; a 48x80 sheet gives 16x16
                // frames.
                frameWidth = (currentImage.getWidth() / 3);
                frameHeight = (currentImage.getHeight() / 5);

                // Load all different frame animations (down, up, left, right, death)
                downFrames[0] = Image.createImage(frameWidth, frameHeight);
                // Each frame is cut out by drawing the whole sheet at a negative offset onto a
                // frame-sized image, which clips everything outside the wanted cell; rows run
                // down, up, left, right, death.
                scratchGraphics = downFrames[0].getGraphics();
                scratchGraphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                downFrames[1] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = downFrames[1].getGraphics();
                scratchGraphics.drawImage(currentImage, -frameWidth, 0, Graphics.TOP | Graphics.LEFT);

                downFrames[2] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = downFrames[2].getGraphics();
                scratchGraphics.drawImage(currentImage, -(frameWidth * 2), 0, Graphics.TOP | Graphics.LEFT);

                upFrames[0] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = upFrames[0].getGraphics();
                scratchGraphics.drawImage(currentImage, 0, -frameHeight, Graphics.TOP | Graphics.LEFT);

                upFrames[1] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = upFrames[1].getGraphics();
                scratchGraphics.drawImage(currentImage, -frameWidth, -frameHeight, Graphics.TOP | Graphics.LEFT);

                upFrames[2] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = upFrames[2].getGraphics();
                scratchGraphics.drawImage(currentImage, -(frameWidth * 2), -frameHeight, Graphics.TOP | Graphics.LEFT);

                leftFrames[0] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = leftFrames[0].getGraphics();
                scratchGraphics.drawImage(currentImage, 0, -(frameHeight * 2), Graphics.TOP | Graphics.LEFT);

                leftFrames[1] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = leftFrames[1].getGraphics();
                scratchGraphics.drawImage(currentImage, -frameWidth, -(frameHeight * 2), Graphics.TOP | Graphics.LEFT);

                leftFrames[2] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = leftFrames[2].getGraphics();
                scratchGraphics.drawImage(currentImage, -(frameWidth * 2), -(frameHeight * 2), Graphics.TOP | Graphics.LEFT);

                rightFrames[0] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = rightFrames[0].getGraphics();
                scratchGraphics.drawImage(currentImage, 0, -(frameHeight * 3), Graphics.TOP | Graphics.LEFT);

                rightFrames[1] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = rightFrames[1].getGraphics();
                scratchGraphics.drawImage(currentImage, -frameWidth, -(frameHeight * 3), Graphics.TOP | Graphics.LEFT);

                rightFrames[2] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = rightFrames[2].getGraphics();
                scratchGraphics.drawImage(currentImage, -(frameWidth * 2), -(frameHeight * 3), Graphics.TOP | Graphics.LEFT);

                deathFrames[0] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = deathFrames[0].getGraphics();
                scratchGraphics.drawImage(currentImage, 0, -(frameHeight * 4), Graphics.TOP | Graphics.LEFT);

                deathFrames[1] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = deathFrames[1].getGraphics();
                scratchGraphics.drawImage(currentImage, -frameWidth, -(frameHeight * 4), Graphics.TOP | Graphics.LEFT);

                deathFrames[2] = Image.createImage(frameWidth, frameHeight);
                scratchGraphics = deathFrames[2].getGraphics();
                scratchGraphics.drawImage(currentImage, -(frameWidth * 2), -(frameHeight * 4), Graphics.TOP | Graphics.LEFT);

                scratchGraphics = null;
                currentImage = downFrames[0];
            } catch (Exception e) {
                // needsInit is still cleared below, so a failed load is never retried and the
                // frame arrays may keep null entries.
                System.out.println(e);
            }

            needsInit = false;
        }

        switch (mode) {
            // The old position is erased with the floor tile before the step so no trail of sprite
            // pixels is left behind.
            case 0 : if ((direction & 0x10) > 0) {      // Moving
                         g.drawImage(Bomb.game.floorImage, x, y, Graphics.TOP | Graphics.LEFT);  // Get rid of current image
                         switch (direction & 0xF) {
                             case 1:                    // Left
                                 // isBlocked tests the cells the sprite would enter at its current
                                 // position and facing, and may set won as a side effect.
                                 if (!isBlocked()) {
                                     // After stepping, y is rounded to the nearest tile row: with
                                     // tileSize 16, offsetY 8 and frameHeight 16, y = 30 gives (22
                                     // + 8) / 16 = 1, so y becomes 24, keeping the sprite aligned
                                     // with the corridor.
                                     x -= speed;

                                     // Fix up so we are exactly in a square
                                     y = (((y - Bomb.game.offsetY) + (frameHeight / 2)) / Bomb.game.tileSize) * Bomb.game.tileSize + Bomb.game.offsetY;
                                 }
                                 break;
                             case 2:                    // Right
                                 if (!isBlocked()) {
                                     x += speed;

                                     // Fix up so we are exactly in a square
                                     y = (((y - Bomb.game.offsetY) + (frameHeight / 2)) / Bomb.game.tileSize) * Bomb.game.tileSize + Bomb.game.offsetY;
                                 }
                                 break;
                             case 3:                    // Up
                                 if (!isBlocked()) {
                                     // x is rounded to the nearest tile column in the same way, so
                                     // vertical walking stays centred in one column.
                                     y -= speed;

                                     // Fix up so we are exactly in a square
                                     x = (((x - Bomb.game.offsetX) + (frameWidth / 2)) / Bomb.game.tileSize) * Bomb.game.tileSize + Bomb.game.offsetX;
                                 }
                                 break;
                             case 4:                    // Down
                                 if (!isBlocked()) {
                                     y += speed;

                                     // Fix up so we are exactly in a square
                                     x = (((x - Bomb.game.offsetX) + (frameWidth / 2)) / Bomb.game.tileSize) * Bomb.game.tileSize + Bomb.game.offsetX;
                                 }
                                 break;
                         }
                         // Walk frames advance once per paint while moving: 0, 1, 2, 0, and so on.
                         if (frame < 2) {
                             frame++;
                         } else {
                             frame = 0;
                         }
                     } else {
                         // Standing still always shows the first frame of the current facing.
                         frame = 0;
                     }

                     // A facing outside 1 to 4 leaves currentImage unchanged, so the previous
                     // image is redrawn.
                     switch (direction & 0xF) {
                         case 1: currentImage = leftFrames[frame];
                                               break;
                         case 2: currentImage = rightFrames[frame];
                                               break;
                         case 3: currentImage = upFrames[frame];
                                               break;
                         case 4: currentImage = downFrames[frame];
                                               break;
                     }
                     g.drawImage(currentImage, x, y, Graphics.TOP | Graphics.LEFT);

                      break;
            // Each death image is held for two paints: frames 0-1, 2-3 and 4-5 show
            // deathFrames[0], [1] and [2].
            case 7 : if ((frame >> 1) < 3) {                // Dying
                         currentImage = deathFrames[frame >> 1];

                         g.drawImage(currentImage, x, y, Graphics.TOP | Graphics.LEFT);
                     } else {
                         // Frames 6 and 7 erase the sprite with the floor tile.
                         g.drawImage(Bomb.game.floorImage, x, y, Graphics.TOP | Graphics.LEFT);  // Get rid of current image
                     }

                     frame++;

                     // We are dead clean up
                     if ((frame >> 1) >= 4) {
                         // Counting from frame 0, this fires on the eighth dying paint: frame 7
                         // draws the floor, becomes 8, and 8 >> 1 = 4.
                         Bomb.game.lost = true;
                     }

                     break;
        }
    }

    /**
     * Checks if any blocks are going to prevent further motion.
     */
    boolean isBlocked() {
        // Returns true when the next step in the current facing would leave the board or enter a
        // non-zero grid cell; an idle facing outside 1 to 4 returns false.
        boolean blocked = false;

        // Coordinates are made relative to the board origin so they can be divided by tileSize
        // into grid cells.
        int testX = x - Bomb.game.offsetX;
        int testY = y - Bomb.game.offsetY;

        switch (direction & 0xF) {
            case 1:                     // Left
                // Moving left probes the column the left edge would reach, at the sprite's
                // vertical centre.
                testX -= speed;
                if (testX < 0) {
                    blocked = true;
                } else {
                    // The grid is row-major with boardWidth / tileSize columns: with tileSize 16,
                    // boardWidth 176, testX 28, testY 20 and frameHeight 16, the index is ((20 +
                    // 8) / 16) * 11 + 28 / 16 = 12.
                    if (Bomb.game.grid[(testY + (frameHeight / 2)) / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + (testX / Bomb.game.tileSize)] != 0) {
                        blocked = true;

                        // Check for door
                        if (Bomb.game.aliveEnemies == 0 && Bomb.game.grid[(testY + (frameHeight / 2)) / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + (testX / Bomb.game.tileSize)] == 4) {
                            // Cell value 4 is the door; it still blocks movement, but bumping into
                            // it once no enemies remain wins the level.
                            Bomb.game.won = true;
                        }
                    }
                }
                break;
            case 2:                     // Right
                // Moving right probes the rightmost pixel after the step: x 30, frameWidth 16 and
                // speed 2 give 47, which lies in column 2 for tileSize 16.
                testX += frameWidth + speed - 1;
                if (testX >= Bomb.game.boardWidth) {
                    blocked = true;
                } else {
                    if (Bomb.game.grid[(testY + (frameHeight / 2)) / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + (testX / Bomb.game.tileSize)] != 0) {
                        blocked = true;

                        // Check for door
                        if (Bomb.game.aliveEnemies == 0 && Bomb.game.grid[(testY + (frameHeight / 2)) / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + (testX / Bomb.game.tileSize)] == 4) {
                            Bomb.game.won = true;

                        }
                    }
                }
                break;
            case 3:                     // Up
                testY -= speed;
                if (testY < 0) {
                    blocked = true;
                } else {
                    // Moving up probes the row the top edge would reach, at the sprite's
                    // horizontal centre.
                    if (Bomb.game.grid[(testY / Bomb.game.tileSize) * (Bomb.game.boardWidth / Bomb.game.tileSize) + ((testX + (frameWidth / 2)) / Bomb.game.tileSize)] != 0) {
                        blocked = true;

                        // Check for door
                        if (Bomb.game.aliveEnemies == 0 && Bomb.game.grid[(testY / Bomb.game.tileSize) * (Bomb.game.boardWidth / Bomb.game.tileSize) + ((testX + (frameWidth / 2)) / Bomb.game.tileSize)] == 4) {
                            Bomb.game.won = true;

                        }
                    }
                }
                break;
            case 4:                     // Down
                // Moving down probes the bottom pixel after the step, found the same way as the
                // right edge.
                testY += frameHeight + speed - 1;
                if (testY >= Bomb.game.boardHeight) {
                    blocked = true;
                } else {
                    if (Bomb.game.grid[(testY / Bomb.game.tileSize) * (Bomb.game.boardWidth / Bomb.game.tileSize) + ((testX + (frameWidth / 2)) / Bomb.game.tileSize)] != 0) {
                        blocked = true;

                        // Check for door
                        if (Bomb.game.aliveEnemies == 0 && Bomb.game.grid[(testY / Bomb.game.tileSize) * (Bomb.game.boardWidth / Bomb.game.tileSize) + ((testX + (frameWidth / 2)) / Bomb.game.tileSize)] == 4) {
                            Bomb.game.won = true;

                        }
                    }
                }
                break;
        }

        // won may already be set here while blocked is true, so the caller does not move onto the
        // door.
        return blocked;
    }
}
