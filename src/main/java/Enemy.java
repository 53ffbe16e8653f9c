/*
 * Moves one enemy sprite over the tile board and plays its death animation, doing all of its work
 * inside draw, which the caller invokes once per frame. The first draw slices a sprite sheet into
 * walking and blast frames. Later draws either step the enemy along its heading, first erasing its
 * old spot with the shared floor image, or play the blast frames. Movement calls isBlocked against
 * the shared Bomb.game grid. chooseDirection probes turns by rewriting direction and calling
 * isBlocked, so both read the same field, and overlaps gives callers a box test one step ahead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Enemy implements Runnable {
    /**
     * Scratch Graphics shared by every Enemy; it is used only while slicing frames and is set back
     * to null afterwards.
     */
    private static Graphics imageGraphics = null;
    /**
     * Cleared by draw once the blast sequence has run out; nothing in this class sets it true.
     */
    boolean animating;
    int posX;
    int posY;
    /**
     * The low nibble holds the heading that every switch reads. chooseDirection returns values
     * with 0x10 also set, and the switches mask that bit off.
     */
    int direction;
    int speed;
    /**
     * Walk frame index 0..2 while moving; while exploding it counts draws, and frame >> 1 picks
     * the blast image.
     */
    int frame;
    boolean exploding = false;
    boolean finished;
    Image currentImage;
    Image[] walkFrames = new Image[3];
    Image[] blastFrames = new Image[3];
    int frameWidth;
    int frameHeight;
    /**
     * True until the first draw has sliced the sprite sheet.
     */
    boolean needsLoad;

    Enemy() {
        this.speed = 1;
        this.posX = 0;
        this.posY = 0;
        this.frame = 0;
        this.needsLoad = true;
        // 20 is 0x14, which is heading 4 (down) with the 0x10 bit set, the same form that
        // chooseDirection returns.
        this.direction = 20;
    }

    public void run() {
    }

    synchronized void draw(Graphics g) {
        if (this.needsLoad) {
            try {
                if (Bomb.game.largeScreen) {
                    this.currentImage = Image.createImage("/enemy.png");
                } else {
                    this.currentImage = Image.createImage("/enemy_s.png");
                }
                // The sheet is a 3 x 2 grid of equal cells. The top row becomes walkFrames and the
                // bottom row blastFrames, and each cell is cut out by drawing the whole sheet at a
                // negative offset into a cell-sized image.
                this.frameWidth = this.currentImage.getWidth() / 3;
                this.frameHeight = this.currentImage.getHeight() / 2;
                this.walkFrames[0] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.walkFrames[0].getGraphics();
                imageGraphics.drawImage(this.currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.walkFrames[1] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.walkFrames[1].getGraphics();
                // Drawing the sheet at a negative offset shifts the wanted cell to the origin of
                // the small image, so only that cell is copied.
                imageGraphics.drawImage(this.currentImage, -this.frameWidth, 0, Graphics.TOP | Graphics.LEFT);
                this.walkFrames[2] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.walkFrames[2].getGraphics();
                imageGraphics.drawImage(this.currentImage, -this.frameWidth * 2, 0, Graphics.TOP | Graphics.LEFT);
                this.blastFrames[0] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.blastFrames[0].getGraphics();
                imageGraphics.drawImage(this.currentImage, 0, -this.frameHeight, Graphics.TOP | Graphics.LEFT);
                this.blastFrames[1] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.blastFrames[1].getGraphics();
                imageGraphics.drawImage(this.currentImage, -this.frameWidth, -this.frameHeight, Graphics.TOP | Graphics.LEFT);
                this.blastFrames[2] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.blastFrames[2].getGraphics();
                imageGraphics.drawImage(this.currentImage, -this.frameWidth * 2, -this.frameHeight, Graphics.TOP | Graphics.LEFT);
                // Drops the shared scratch reference once slicing is done.
                imageGraphics = null;
                this.currentImage = this.walkFrames[0];
            }
            catch (Exception exc) {
                System.out.println(exc);
            }
            // Cleared even if loading threw, so slicing is attempted only once; the exception is
            // only printed.
            this.needsLoad = false;
        }
        if (this.exploding) {
            // Each blast image stays up for two draws: frames 0-1 show blastFrames[0], 2-3 show
            // [1] and 4-5 show [2], while frames 6-7 paint floor over the spot.
            if (this.frame >> 1 < 3) {
                this.currentImage = this.blastFrames[this.frame >> 1];
                g.drawImage(this.currentImage, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(Bomb.game.floorImage, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
            }
            ++this.frame;
            // Worked trace: the draw entered with frame 7 paints floor and increments frame to 8.
            // Since 8 >> 1 is 4, animating turns false after eight draws in all.
            if (this.frame >> 1 >= 4) {
                this.animating = false;
            }
        } else {
            // Floor is painted over the current position before the move, so the sprite from the
            // previous draw is erased.
            g.drawImage(Bomb.game.floorImage, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
            if (this.isBlocked()) {
                // If every probed turn is blocked, chooseDirection returns the old heading. The
                // check inside the switch then stays blocked and the enemy stands still for this
                // draw.
                this.direction = this.chooseDirection();
            }
            switch (this.direction & 0xF) {
                case 1: {
                    // Checks again after a possible turn; a blocked heading leaves the position
                    // unchanged.
                    if (this.isBlocked()) break;
                    this.posX -= this.speed;
                    break;
                }
                case 2: {
                    if (this.isBlocked()) break;
                    this.posX += this.speed;
                    break;
                }
                case 3: {
                    if (this.isBlocked()) break;
                    this.posY -= this.speed;
                    break;
                }
                case 4: {
                    if (this.isBlocked()) break;
                    this.posY += this.speed;
                }
            }
            // Cycles walk frames 0, 1, 2, 0 ... one step per draw, whether or not the enemy
            // actually moved.
            this.currentImage = this.walkFrames[this.frame];
            if (this.frame < 2) {
                ++this.frame;
            } else {
                this.frame = 0;
            }
            g.drawImage(this.currentImage, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Direction in the low nibble: 1 left, 2 right, 3 up, 4 down
    boolean isBlocked() {
        // Reports whether one more step of speed pixels along the heading would leave the board or
        // touch a nonzero grid cell. Positions are made board-relative by subtracting the board
        // offsets. The grid is row-major, with boardWidth / tileSize cells per row. Only the
        // leading edge is tested, at two points tileSize - 1 pixels apart.
        boolean blocked = false;
        int newPosX = this.posX - Bomb.game.offsetX;
        int newPosY = this.posY - Bomb.game.offsetY;
        switch (this.direction & 0xF) {
            case 1: {
                int nextPosX = newPosX - this.speed;
                if (nextPosX < 0) {
                    blocked = true;
                    break;
                }
                // Worked example with tileSize 16 and boardWidth 160 (10 columns): at board
                // position (32, 20) moving left at speed 1, nextPosX is 31, which is column 1. The
                // edge spans rows 20/16 = 1 and 35/16 = 2, so cells 11 and 21 are checked.
                if (Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] != 0 || Bomb.game.grid[(newPosY + Bomb.game.tileSize - 1) / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] != 0) {
                    blocked = true;
                }
                break;
            }
            case 2: {
                // Rightmost pixel the sprite would cover after the step, which is why it is
                // compared with >= boardWidth.
                int nextPosX = newPosX + this.frameWidth + this.speed - 1;
                if (nextPosX >= Bomb.game.boardWidth) {
                    blocked = true;
                    break;
                }
                if (Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] != 0 || Bomb.game.grid[(newPosY + Bomb.game.tileSize - 1) / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] != 0) {
                    blocked = true;
                }
                break;
            }
            case 3: {
                int nextPosY = newPosY - this.speed;
                if (nextPosY < 0) {
                    blocked = true;
                    break;
                }
                // Vertical moves test the left and right ends of the leading edge within the same
                // row.
                if (Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] != 0 || Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + (newPosX + Bomb.game.tileSize - 1) / Bomb.game.tileSize] != 0) {
                    blocked = true;
                }
                break;
            }
            case 4: {
                // Bottom pixel the sprite would cover after the step, bounded by boardHeight.
                int nextPosY = newPosY + this.frameHeight + this.speed - 1;
                if (nextPosY >= Bomb.game.boardHeight) {
                    blocked = true;
                    break;
                }
                if (Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] != 0 || Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + (newPosX + Bomb.game.tileSize - 1) / Bomb.game.tileSize] != 0) {
                    blocked = true;
                }
                break;
            }
        }
        return blocked;
    }

    /**
     * Tests whether this enemy, advanced one step along its heading, would overlap a frameWidth x
     * frameHeight box at (x, y). The inequalities are strict, so boxes that only touch do not
     * count. For example, with frameWidth 16, a box at x 16 does not hit an enemy projected to x
     * 0.
     */
    boolean overlaps(int x, int y) {
        boolean hit = false;
        int newPosX = this.posX;
        int newPosY = this.posY;
        switch (this.direction & 0xF) {
            case 1: {
                newPosX -= this.speed;
                break;
            }
            case 2: {
                newPosX += this.speed;
                break;
            }
            case 3: {
                newPosY -= this.speed;
                break;
            }
            case 4: {
                newPosY += this.speed;
            }
        }
        if (newPosX < x + this.frameWidth && newPosX + this.frameWidth > x && newPosY < y + this.frameHeight && newPosY + this.frameHeight > y) {
            hit = true;
        }
        return hit;
    }

    /**
     * Picks a new heading for a blocked enemy. A vertical mover tries left and right in an order
     * set by the low bit of a random int, then the reverse of its heading; a horizontal mover does
     * the same with down and up. Each probe assigns this.direction and calls isBlocked, so the
     * field is left at the last probe and the caller must store the result back. Returns the first
     * free heading with 0x10 set, or the original value if none is free.
     */
    int chooseDirection() {
        int origDirection = this.direction;
        if ((this.direction & 0xF) == 4 || (this.direction & 0xF) == 3) {
            if ((Bomb.game.random.nextInt() & 1) == 0) {
                this.direction = 1;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
                this.direction = 2;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
            } else {
                this.direction = 2;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
                this.direction = 1;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
            }
            // The reverse heading is tried only after both side turns fail.
            if ((origDirection & 0xF) == 3) {
                this.direction = 4;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
            } else {
                this.direction = 3;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
            }
        }
        // After a failed vertical search, direction holds 3 or 4 here, so this block is skipped
        // and the original heading is returned. A heading outside 1..4 reaches neither block.
        if ((this.direction & 0xF) == 2 || (this.direction & 0xF) == 1) {
            if ((Bomb.game.random.nextInt() & 1) == 0) {
                this.direction = 4;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
                this.direction = 3;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
            } else {
                this.direction = 3;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
                this.direction = 4;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
            }
            if ((origDirection & 0xF) == 1) {
                this.direction = 2;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
            } else {
                this.direction = 1;
                if (!this.isBlocked()) {
                    return this.direction | 0x10;
                }
            }
        }
        return origDirection;
    }
}
