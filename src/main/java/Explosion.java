/*
 * Runs one bomb from fuse to blast, driven entirely by draw, which the caller invokes once per
 * frame. The first draw slices the fuse and block-breaking images. After 50 draws of alternating
 * fuse, the explosion sheet is sliced into a centre set and four flame sets, frame restarts and
 * exploding turns on. While exploding, draw paints the centre and checks the grid cell one tile
 * away on each side: empty cells get flames, and odd-valued cells get breaking frames and are
 * rewritten partway through. When the sequence ends it clears Bomb.game.bombPlaced, and overlaps
 * tests a box against the five blast tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Explosion implements Runnable {
    /**
     * Scratch Graphics shared by every Explosion for slicing; it is set to null after each slicing
     * pass.
     */
    private static Graphics imageGraphics = null;
    boolean visible;
    int posX;
    int posY;
    boolean exploding = false;
    boolean needsLoad;
    /**
     * Counts draws: first fuse time, then the blast phase, read as frame >> 1.
     */
    int frame;
    Image image;
    /**
     * Holds the two fuse images at first, then after ignition the centre blast images, with floor
     * in slot 3.
     */
    Image[] fuseFrames = new Image[4];
    Image[] leftFlames = new Image[4];
    Image[] rightFlames = new Image[4];
    Image[] upFlames = new Image[4];
    Image[] downFlames = new Image[4];
    Image blank;
    /**
     * Cut from the blocks sheet and drawn over odd-valued grid cells caught in the blast.
     */
    Image[] blastFrames = new Image[4];
    /**
     * Drawn when a cell holding 5 is hit, at the moment that cell is rewritten to 4.
     */
    Image destroyedBlock;
    int frameWidth;
    int frameHeight;

    Explosion() {
        this.posX = 50;
        this.posY = 50;
        this.frame = 0;
        this.needsLoad = true;
    }

    public void run() {
    }

    /**
     * The order of steps matters: slice on first use, paint fuse or blast, possibly switch to the
     * blast, then increment frame.
     */
    synchronized void draw(Graphics g) {
        if (this.needsLoad) {
            try {
                if (Bomb.game.largeScreen) {
                    this.image = Image.createImage("/bomb.png");
                } else {
                    this.image = Image.createImage("/bomb_s.png");
                }
                // The bomb sheet is two cells side by side, giving fuseFrames 0 and 1.
                this.frameWidth = this.image.getWidth() / 2;
                this.frameHeight = this.image.getHeight();
                this.fuseFrames[0] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.fuseFrames[0].getGraphics();
                imageGraphics.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.fuseFrames[1] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.fuseFrames[1].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth, 0, Graphics.TOP | Graphics.LEFT);
                if (Bomb.game.largeScreen) {
                    this.image = Image.createImage("/blocks.png");
                } else {
                    this.image = Image.createImage("/blocks_s.png");
                }
                // The blocks sheet is seven cells in one row. blastFrames take cells 1, 2, 3 and
                // 6, and destroyedBlock takes cell 5. frameWidth and frameHeight are overwritten
                // with the block cell size.
                this.frameWidth = this.image.getWidth() / 7;
                this.frameHeight = this.image.getHeight();
                this.blastFrames[0] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.blastFrames[0].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth, 0, Graphics.TOP | Graphics.LEFT);
                this.blastFrames[1] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.blastFrames[1].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 2, 0, Graphics.TOP | Graphics.LEFT);
                this.blastFrames[2] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.blastFrames[2].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 3, 0, Graphics.TOP | Graphics.LEFT);
                this.blastFrames[3] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.blastFrames[3].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 6, 0, Graphics.TOP | Graphics.LEFT);
                this.destroyedBlock = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.destroyedBlock.getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 5, 0, Graphics.TOP | Graphics.LEFT);
                imageGraphics = null;
                this.image = this.fuseFrames[0];
            }
            catch (Exception exc) {
                System.out.println(exc);
            }
            // Cleared even when loading threw, so slicing is attempted only once.
            this.needsLoad = false;
        }
        if (!this.exploding) {
            // frame >> 1 & 1 switches the fuse image every two draws: frames 0-1 show image 0, 2-3
            // show image 1, and so on.
            this.image = this.fuseFrames[this.frame >> 1 & 1];
            g.drawImage(this.image, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
        } else {
            // Phase 4 ends the blast. bombPlaced is cleared and draw returns before frame is
            // incremented, so frame stays at 8 and every later call repeats this exit without
            // drawing anything.
            if ((this.frame >> 1 & 7) == 4) {
                Bomb.game.bombPlaced = false;
                return;
            }
            // Phases 0-3 index the centre images; slot 3 is floor, so the last phase erases the
            // centre.
            this.image = this.fuseFrames[this.frame >> 1 & 3];
            g.drawImage(this.image, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
            // Board-relative position of the bomb, used with the row-major grid of boardWidth /
            // tileSize columns.
            int newPosX = this.posX - Bomb.game.offsetX;
            int newPosY = this.posY - Bomb.game.offsetY;
            // Probe point half a tile into the left neighbour. Example with tileSize 16: a bomb at
            // board x 32 gives 24, which is column 1, while a bomb at x 0 gives -8 and the left
            // side is skipped.
            int nextPosX = newPosX - Bomb.game.tileSize / 2;
            // An empty cell (0) gets a flame image.
            if (nextPosX >= 0 && Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] == 0) {
                this.image = this.leftFlames[this.frame >> 1 & 3];
                g.drawImage(this.image, this.posX - Bomb.game.tileSize, this.posY, Graphics.TOP | Graphics.LEFT);
            }
            // Cells with bit 0 set get the breaking frames instead. Even nonzero cells get
            // neither, so the flame stops there and the cell is left as it is.
            if (nextPosX >= 0 && (Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] & 1) == 1) {
                this.image = this.blastFrames[this.frame >> 1 & 3];
                g.drawImage(this.image, this.posX - Bomb.game.tileSize, this.posY, Graphics.TOP | Graphics.LEFT);
                // Phase 3 covers frames 6 and 7. On frame 6 a 5 becomes 4 and any other odd value
                // becomes 0. On frame 7 a 4 is even and is skipped, while a cleared cell now
                // passes the empty test above and gets flame slot 3, which is floor.
                if ((this.frame >> 1 & 7) == 3) {
                    if (Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] == 5) {
                        g.drawImage(this.destroyedBlock, this.posX - Bomb.game.tileSize, this.posY, Graphics.TOP | Graphics.LEFT);
                        Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] = 4;
                    } else {
                        Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] = 0;
                    }
                }
            }
            newPosX = this.posX - Bomb.game.offsetX;
            newPosY = this.posY - Bomb.game.offsetY;
            // The right probe sits half a tile into the cell right of the bomb: a bomb at board x
            // 32 with tileSize 16 gives 56, which is column 3.
            if ((nextPosX = newPosX + Bomb.game.tileSize + Bomb.game.tileSize / 2) < Bomb.game.boardWidth && Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] == 0) {
                this.image = this.rightFlames[this.frame >> 1 & 3];
                g.drawImage(this.image, this.posX + Bomb.game.tileSize, this.posY, Graphics.TOP | Graphics.LEFT);
            }
            if (nextPosX < Bomb.game.boardWidth && (Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] & 1) == 1) {
                this.image = this.blastFrames[this.frame >> 1 & 3];
                g.drawImage(this.image, this.posX + Bomb.game.tileSize, this.posY, Graphics.TOP | Graphics.LEFT);
                if ((this.frame >> 1 & 7) == 3) {
                    if (Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] == 5) {
                        g.drawImage(this.destroyedBlock, this.posX + Bomb.game.tileSize, this.posY, Graphics.TOP | Graphics.LEFT);
                        Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] = 4;
                    } else {
                        Bomb.game.grid[newPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + nextPosX / Bomb.game.tileSize] = 0;
                    }
                }
            }
            newPosX = this.posX - Bomb.game.offsetX;
            newPosY = this.posY - Bomb.game.offsetY;
            int nextPosY;
            // The up probe sits half a tile above the bomb's top edge and is checked against 0;
            // the column comes from the bomb's own x.
            if ((nextPosY = newPosY - Bomb.game.tileSize / 2) >= 0 && Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] == 0) {
                this.image = this.upFlames[this.frame >> 1 & 3];
                g.drawImage(this.image, this.posX, this.posY - Bomb.game.tileSize, Graphics.TOP | Graphics.LEFT);
            }
            if (nextPosY >= 0 && (Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] & 1) == 1) {
                this.image = this.blastFrames[this.frame >> 1 & 3];
                g.drawImage(this.image, this.posX, this.posY - Bomb.game.tileSize, Graphics.TOP | Graphics.LEFT);
                if ((this.frame >> 1 & 7) == 3) {
                    if (Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] == 5) {
                        g.drawImage(this.destroyedBlock, this.posX, this.posY - Bomb.game.tileSize, Graphics.TOP | Graphics.LEFT);
                        Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] = 4;
                    } else {
                        Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] = 0;
                    }
                }
            }
            newPosX = this.posX - Bomb.game.offsetX;
            newPosY = this.posY - Bomb.game.offsetY;
            // The down probe sits half a tile into the row below and is bounded by boardHeight.
            if ((nextPosY = newPosY + Bomb.game.tileSize + Bomb.game.tileSize / 2) < Bomb.game.boardHeight && Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] == 0) {
                this.image = this.downFlames[this.frame >> 1 & 3];
                g.drawImage(this.image, this.posX, this.posY + Bomb.game.tileSize, Graphics.TOP | Graphics.LEFT);
            }
            if (nextPosY < Bomb.game.boardHeight && (Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] & 1) == 1) {
                this.image = this.blastFrames[this.frame >> 1 & 3];
                g.drawImage(this.image, this.posX, this.posY + Bomb.game.tileSize, Graphics.TOP | Graphics.LEFT);
                if ((this.frame >> 1 & 7) == 3) {
                    if (Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] == 5) {
                        g.drawImage(this.destroyedBlock, this.posX, this.posY + Bomb.game.tileSize, Graphics.TOP | Graphics.LEFT);
                        Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] = 4;
                    } else {
                        Bomb.game.grid[nextPosY / Bomb.game.tileSize * (Bomb.game.boardWidth / Bomb.game.tileSize) + newPosX / Bomb.game.tileSize] = 0;
                    }
                }
            }
        }
        // After the fuse has burned long enough, switch to the explosion frames
        if (this.frame >= 50 && !this.exploding) {
            // Runs on the draw entered with frame 50, after that draw has already painted a fuse
            // image, so the fuse shows for 51 draws.
            try {
                if (Bomb.game.largeScreen) {
                    this.image = Image.createImage("/explore_all.png");
                } else {
                    this.image = Image.createImage("/explore_all_s.png");
                }
                // The explosion sheet is 5 columns by 3 rows. Column 0 feeds the centre images, 1
                // left, 2 right, 4 up and 3 down, with one row for each of phases 0-2.
                this.frameWidth = this.image.getWidth() / 5;
                this.frameHeight = this.image.getHeight() / 3;
                this.fuseFrames[0] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.fuseFrames[0].getGraphics();
                imageGraphics.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.fuseFrames[1] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.fuseFrames[1].getGraphics();
                imageGraphics.drawImage(this.image, 0, -this.frameHeight, Graphics.TOP | Graphics.LEFT);
                this.fuseFrames[2] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.fuseFrames[2].getGraphics();
                imageGraphics.drawImage(this.image, 0, -this.frameHeight * 2, Graphics.TOP | Graphics.LEFT);
                this.leftFlames[0] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.leftFlames[0].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth, 0, Graphics.TOP | Graphics.LEFT);
                this.leftFlames[1] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.leftFlames[1].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth, -this.frameHeight, Graphics.TOP | Graphics.LEFT);
                this.leftFlames[2] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.leftFlames[2].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth, -this.frameHeight * 2, Graphics.TOP | Graphics.LEFT);
                this.rightFlames[0] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.rightFlames[0].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 2, 0, Graphics.TOP | Graphics.LEFT);
                this.rightFlames[1] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.rightFlames[1].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 2, -this.frameHeight, Graphics.TOP | Graphics.LEFT);
                this.rightFlames[2] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.rightFlames[2].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 2, -this.frameHeight * 2, Graphics.TOP | Graphics.LEFT);
                this.upFlames[0] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.upFlames[0].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 4, 0, Graphics.TOP | Graphics.LEFT);
                this.upFlames[1] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.upFlames[1].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 4, -this.frameHeight, Graphics.TOP | Graphics.LEFT);
                this.upFlames[2] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.upFlames[2].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 4, -this.frameHeight * 2, Graphics.TOP | Graphics.LEFT);
                this.downFlames[0] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.downFlames[0].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 3, 0, Graphics.TOP | Graphics.LEFT);
                this.downFlames[1] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.downFlames[1].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 3, -this.frameHeight, Graphics.TOP | Graphics.LEFT);
                this.downFlames[2] = Image.createImage(this.frameWidth, this.frameHeight);
                imageGraphics = this.downFlames[2].getGraphics();
                imageGraphics.drawImage(this.image, -this.frameWidth * 3, -this.frameHeight * 2, Graphics.TOP | Graphics.LEFT);
                imageGraphics = null;
                this.image = this.fuseFrames[0];
            }
            catch (Exception exc) {
                System.out.println(exc);
            }
            // Slot 3 of every set is floor, so phase 3 paints over the centre and the flames.
            // These assignments run even if loading threw.
            this.fuseFrames[3] = Bomb.game.floorImage;
            this.leftFlames[3] = Bomb.game.floorImage;
            this.rightFlames[3] = Bomb.game.floorImage;
            this.upFlames[3] = Bomb.game.floorImage;
            this.downFlames[3] = Bomb.game.floorImage;
            // frame restarts at 0 and is then incremented below, so the first exploding draw uses
            // frame 1. Phase 0 is therefore shown once, phases 1-3 get two draws each, and frame 8
            // ends the sequence.
            this.frame = 0;
            this.exploding = true;
        }
        ++this.frame;
    }

    /**
     * Returns true if a box at (x, y), sized from the caller's arguments, meets the bomb tile or
     * any of the four tiles one tileSize away. The tiles are checked centre, left, right, up, then
     * down, and the method stops at the first hit. The bomb-side boxes also take their size from
     * the arguments rather than the sprite, and edges that only touch do not count.
     */
    boolean overlaps(int x, int y, int width, int height) {
        int newPosX = this.posX;
        int newPosY = this.posY;
        if (newPosX < x + width && newPosX + width > x && newPosY < y + width && newPosY + height > y) {
            return true;
        }
        newPosX = this.posX - Bomb.game.tileSize;
        newPosY = this.posY;
        if (newPosX < x + width && newPosX + width > x && newPosY < y + width && newPosY + height > y) {
            return true;
        }
        newPosX = this.posX + Bomb.game.tileSize;
        newPosY = this.posY;
        if (newPosX < x + width && newPosX + width > x && newPosY < y + width && newPosY + height > y) {
            return true;
        }
        newPosX = this.posX;
        newPosY = this.posY - Bomb.game.tileSize;
        if (newPosX < x + width && newPosX + width > x && newPosY < y + width && newPosY + height > y) {
            return true;
        }
        newPosX = this.posX;
        newPosY = this.posY + Bomb.game.tileSize;
        if (newPosX < x + width && newPosX + width > x && newPosY < y + width && newPosY + height > y) {
            return true;
        }
        return false;
    }
}
