/*
 * Drives the Bomb MIDlet end to end through Player, one test for each job a player sees: the intro
 * leading to the game select list, the help and about screens, laying out and playing a level,
 * winning and losing, the result form's choices, and exiting or pausing with the high score
 * record. Each test first starts the emulator through Player.start or a helper that calls it,
 * because all tests share the static Bomb.game and Bomb.display. Assertions run only after
 * Player.await has polled the MIDlet's own and reflected state until the game loop reaches the
 * awaited screen, and each wait fails after 40 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.RecordStoreImpl;

/** One test for each job in JOBS.md, played through the running MIDlet. */
public class JobsTest {

    @Test
    public void startPlaysIntroAndStoryThenShowsGameSelect() {
        Player.start();
        GameCanvas game = Bomb.game;
        // The loop's thread is fetched before the intro, so the last assertion checks that this
        // same thread ends; reading the field after the list appears may no longer give it.
        Thread loop = (Thread) Player.field(game, "gameThread");
        // Waiting for the opening before the story proves the intro passes through both, in that
        // order, and does not jump straight to the list.
        Player.await("the title opening", () -> game.screenState == 1 && game.subState >= 4);
        Player.await("the story", () -> game.screenState == 2);
        List list = Player.awaitGameSelect();
        assertEquals("Game select", list.getTitle());
        assertEquals(Arrays.asList("Start Game", "How to play", "About"),
                Arrays.asList(list.getString(0), list.getString(1), list.getString(2)));
        assertEquals(3, list.size());
        // Compared as sets, so the order in which the host reports the soft-key commands does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("START", "EXIT")), new HashSet<>(Player.commands()));
        assertNotNull("tiles loaded", game.floorImage);
        Player.await("the game loop's end behind the list", () -> !loop.isAlive());
    }

    @Test
    public void howToPlayShowsHelpAndDoneGoesBackToGameSelect() {
        Player.toGameSelect();
        // Index 1 is "How to play"; selecting it alone does nothing until the START command is
        // sent.
        Player.select(1);
        Player.command("START");
        Player.await("the help form", () -> Player.current() instanceof Form);
        Form help = (Form) Player.current();
        assertEquals("Bomber Help", help.getTitle());
        assertEquals(5, help.size());
        assertEquals(Arrays.asList("DONE"), Player.commands());
        Player.command("DONE");
        Player.awaitGameSelect();
    }

    @Test
    public void aboutShowsCopyrightAndLogoThenGoesBack() {
        List list = Player.toGameSelect();
        Player.select(2);
        Player.command("START");
        Player.await("the about alert", () -> Player.current() instanceof Alert);
        Alert about = (Alert) Player.current();
        assertTrue(about.getString().startsWith("Copyright 2002"));
        assertNotNull("logo on a colour display", about.getImage());
        Player.command("OK");
        // The alert must return to the very same List object that was shown before it.
        Player.await("the game select again", () -> Player.current() == list);
    }

    @Test
    public void startGameLaysOutLevel() {
        Player.toGameSelect();
        Player.press(Canvas.FIRE);           // selecting "Start Game" in the list
        // awaitLevel returns only once screenState is 3 and needsBoardInit is false, so the grid
        // read below is fully laid out.
        GameCanvas game = Player.awaitLevel();
        // The tile count from the width also serves as the row count, so the board is taken as
        // square.
        int tiles = game.boardWidth / game.tileSize;
        int doors = 0;
        for (int row = 0; row < tiles; row++) {
            for (int col = 0; col < tiles; col++) {
                int value = game.grid[Player.cell(row, col)];
                // Cells with an odd row and an odd column must hold pillars; on a board 11 tiles
                // wide, rows and columns 1, 3, 5, 7 and 9 give 25 pillars.
                if (row % 2 == 1 && col % 2 == 1) {
                    assertEquals("pillar at " + row + "," + col, 2, value);
                } else {
                    assertTrue("floor or crate at " + row + "," + col, value == 0 || value == 1 || value == 5);
                }
                doors += value == 5 ? 1 : 0;
            }
        }
        assertEquals("one crate hides the door", 1, doors);
        // The loop above allowed only 0, 1 or 5, so a sum of 0 means both tiles beside BB's start
        // at (0,0) are floor.
        assertEquals(0, game.grid[Player.cell(0, 1)] + game.grid[Player.cell(1, 0)]);
        HashSet<Integer> rows = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Half a tile is added before dividing, which rounds to the nearest row: with 16-pixel
            // tiles, a posY 9 pixels below offsetY gives (9 + 8) / 16 = row 1.
            rows.add((Player.enemy(i).posY - game.offsetY + game.tileSize / 2) / game.tileSize);
        }
        // The three enemies start on row 1, the middle row and the last row, in any order.
        assertEquals(new HashSet<>(Arrays.asList(1, tiles / 2, tiles - 1)), rows);
        assertEquals(Player.tileX(0), Player.hero().x);
        assertEquals(Player.tileY(0), Player.hero().y);
        assertEquals(Arrays.asList("EXIT"), Player.commands());
    }

    @Test
    public void arrowKeyMovesHeroUntilReleasedAndEnemiesWander() {
        Player.toLevel();
        // Pairs of coordinates: start[2 * i] is enemy i's x and start[2 * i + 1] its y.
        int[] start = new int[6];
        for (int i = 0; i < 3; i++) {
            start[2 * i] = Player.enemy(i).posX;
            start[2 * i + 1] = Player.enemy(i).posY;
        }
        Player.pause(500);
        boolean moved = false;
        for (int i = 0; i < 3; i++) {
            moved |= start[2 * i] != Player.enemy(i).posX || start[2 * i + 1] != Player.enemy(i).posY;
        }
        assertTrue("enemies wander", moved);
        // The enemies come off the board before BB moves, so none can touch him and end the level
        // while the key is held.
        Player.removeEnemies();
        Player.press(Canvas.DOWN);
        Player.await("BB moving down", () -> Player.hero().y > Player.tileY(0));
        Player.release(Canvas.DOWN);
        int y = Player.hero().y;
        // A half-second wait after release; any change in y would mean the hero kept walking
        // without the key.
        Player.pause(500);
        assertEquals("stopped on release", y, Player.hero().y);
        assertEquals(Player.tileX(0), Player.hero().x);
    }

    @Test
    public void fireDropsOneBombThatKillsBbInTheBlast() {
        GameCanvas game = Player.toLevel();
        Player.removeEnemies();
        Player.press(Canvas.RIGHT);
        // BB ends at least 10 pixels right of tile 0, so the bomb's tile is chosen by rounding
        // rather than being the tile he started on.
        Player.await("BB past the middle of his tile", () -> Player.hero().x >= Player.tileX(0) + 10);
        Player.release(Canvas.RIGHT);
        Player.press(Canvas.FIRE);
        Player.await("a bomb", () -> game.bombPlaced && Player.bomb() != null);
        Explosion bomb = Player.bomb();
        // The bomb's x must sit exactly on a tile boundary measured from offsetX.
        assertEquals(0, (bomb.posX - game.offsetX) % game.tileSize);
        assertTrue("tile nearest BB", Math.abs(bomb.posX - Player.hero().x) <= game.tileSize / 2);
        assertEquals(Player.tileY(0), bomb.posY);
        Player.press(Canvas.FIRE);
        Player.pause(300);
        // assertSame compares identity, so a second FIRE while a bomb is placed must neither
        // replace it nor add one.
        assertSame("one bomb at a time", bomb, Player.bomb());
        Player.await("the blast", () -> bomb.exploding);
        Player.await("BB dead", () -> game.lost);
    }

    @Test
    public void enemyTouchingBbLoses() {
        GameCanvas game = Player.toLevel();
        Thread loop = (Thread) Player.field(game, "gameThread");
        // Enemy 0 stands on the tile right of BB; placeEnemy sets speed 0, so the next lines get
        // it moving again.
        Player.placeEnemy(0, 0, 1);
        Player.enemy(0).speed = 1;
        Player.enemy(0).direction = 17;     // walking left, onto BB
        // Mode 7 is BB's death, which comes before screenState 4, the ending.
        Player.await("BB's death", () -> Player.hero().mode == 7);
        Player.await("the ending", () -> game.screenState == 4);
        Player.await("the result form", () -> Player.current() instanceof Form);
        assertEquals("You lose!", Player.current().getTitle());
        assertEquals(Arrays.asList("Try Again", "Back to Menu", "Quit"), Player.choiceLabels());
        assertEquals(Arrays.asList("OK"), Player.commands());
        Player.await("the game loop's end behind the form", () -> !loop.isAlive());
    }

    @Test
    public void walkingIntoDoorWithEveryEnemyDeadWins() {
        GameCanvas game = Player.toLevel();
        // Player.win puts a door beside BB, kills every enemy and holds RIGHT until the game is
        // won.
        Player.win();
        assertTrue(game.won);
        Player.await("the result form", () -> Player.current() instanceof Form);
        assertEquals("You Win!", Player.current().getTitle());
        assertEquals(Arrays.asList("Next Level", "Back to Menu", "Quit"), Player.choiceLabels());
    }

    @Test
    public void resultChoicesContinueRetryAndGoBackToMenu() {
        GameCanvas game = Player.toLevel();
        Player.win();
        Player.choose("Next Level");
        Player.awaitLevel();
        // game is one GameCanvas across levels, so its fields show the next level: Next Level
        // raises the level to 2.
        assertEquals(2, game.level);
        assertFalse(game.won);
        Player.lose();
        Player.choose("Try Again");
        Player.awaitLevel();
        // Try Again replays the same level and clears lost.
        assertEquals(2, game.level);
        assertFalse(game.lost);
        Player.lose();
        Player.choose("Back to Menu");
        List menu = Player.awaitGameSelect();
        Player.select(1);
        Player.command("START");
        Player.await("the help form", () -> Player.current() instanceof Form);
        Player.command("DONE");
        // The help's DONE leads to a new List, not the menu object that Back to Menu showed.
        Player.await("the game select again", () -> Player.current() instanceof List && Player.current() != menu);
    }

    @Test
    public void exitSavesScoreStopsGameAndEndsMidlet() throws Exception {
        Bomb midlet = Player.start();
        GameCanvas game = Player.playLevel();
        // Set after the level starts, so the saved value can come only from memory and not from
        // the record read at start.
        game.highScore = 4321;
        Player.command("EXIT");
        assertEnded(midlet, game, 4321);
    }

    @Test
    public void quitOnResultFormEndsGameAsExitDoes() throws Exception {
        Bomb midlet = Player.start();
        GameCanvas game = Player.playLevel();
        game.highScore = 77;
        Player.lose();
        Player.choose("Quit");
        assertEnded(midlet, game, 77);
    }

    @Test
    public void highScoreRecordIsCreatedSavedAtExitAndReadAtStart() throws Exception {
        Bomb midlet = Player.start();
        Player.awaitGameSelect();
        assertEquals("created holding 0", 0, Player.savedScore());
        Bomb.game.highScore = 1234;
        Player.command("EXIT");
        Player.await("the launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Bomb));
        // The MIDlet's record store must be closed once it has been destroyed.
        assertFalse("closed at exit", ((RecordStoreImpl) Player.field(midlet, "recordStore")).isOpen());
        assertEquals(1234, Player.savedScore());
        // The restarted MIDlet must load the saved score into the new Bomb.game.
        Player.startAgain();
        assertEquals("read at start", 1234, Bomb.game.highScore);
    }

    @Test
    public void pauseMarksReadyAndStartAgainReloadsScoreAndShowsCanvas() throws Exception {
        GameCanvas game = Player.toLevel();
        game.highScore = 5;                 // not saved
        // The host's pause and start calls run as a phone would send them.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(game.isReady());
        MIDletBridge.getMIDletAccess().startApp();
        // startApp reads the record again; it still holds 0 from its creation, so the unsaved 5 is
        // lost.
        assertEquals("reloaded from the record", 0, game.highScore);
        assertFalse(game.isReady());
        Player.await("the canvas", () -> Player.current() == game);
    }

    /**
     * The score record holds the score, the host runs the MIDlet no more, the game loop's thread
     * is no longer the current one (run() ends on that) and the ticker stops.
     */
    private static void assertEnded(Bomb midlet, GameCanvas game, int score) throws Exception {
        assertEquals(score, Player.savedScore());
        Player.await("the MIDlet destroyed", () -> Player.destroyed(midlet));
        // A null gameThread field means the loop's thread was cleared at exit.
        assertNull("game loop ended", Player.field(game, "gameThread"));
        TickTask ticker = (TickTask) Player.field(game, "ticker");
        // Ticks are counted before and after a 1.5 second wait; any change means the ticker still
        // runs.
        int ticks = ticker.ticks;
        Player.pause(1500);
        assertEquals("ticker stopped", ticks, ticker.ticks);
    }
}
