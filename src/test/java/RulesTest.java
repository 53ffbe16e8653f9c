/*
 * Checks the game rules that the jobs rely on, through the running MIDlet: what stops BB's
 * movement, what a blast breaks and kills, how enemies turn, and the win on level 10. Each test
 * starts a level with Player.toLevel, writes grid cells and enemy fields directly to build the
 * case it needs, then presses keys and polls the game's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The rules the jobs rest on, played through the running MIDlet. */
public class RulesTest {

    @Test
    public void bbStopsAtEdgesCratesWallsAndAShutDoor() {
        GameCanvas game = Player.toLevel();
        Player.removeEnemies();             // off the board, but not dead
        // Holding UP and then LEFT from the start tile leaves BB where he was, which shows that
        // the board edge stops him.
        Player.hold(Canvas.UP);
        Player.hold(Canvas.LEFT);
        assertEquals("board edge", Player.tileX(0), Player.hero().x);
        assertEquals("board edge", Player.tileY(0), Player.hero().y);
        // A crate, value 1, on the tile right of BB.
        game.grid[Player.cell(0, 1)] = 1;
        Player.hold(Canvas.RIGHT);
        assertEquals("crate", Player.tileX(0), Player.hero().x);
        // A door, value 4, blocks BB while any enemy still lives.
        game.grid[Player.cell(0, 1)] = 4;
        Player.hold(Canvas.RIGHT);
        assertEquals("door shut while enemies live", Player.tileX(0), Player.hero().x);
        assertFalse(game.won);
        game.grid[Player.cell(2, 0)] = 1;
        Player.hold(Canvas.DOWN);
        // With a crate on row 2, BB walks down only as far as row 1.
        assertEquals("crate below", Player.tileY(1), Player.hero().y);
        Player.hold(Canvas.RIGHT);
        // Column 1 of row 1 holds a pillar, so RIGHT cannot move him.
        assertEquals("pillar", Player.tileX(0), Player.hero().x);
    }

    @Test
    public void blastBreaksCratesUncoversDoorAndKillsEnemyInReach() {
        GameCanvas game = Player.toLevel();
        Player.removeEnemies();
        // A path ends at column 2, with a door under a crate at column 3 and a crate below column
        // 2, each one tile from the bomb to be dropped at (0,2).
        game.grid[Player.cell(0, 2)] = 0;
        game.grid[Player.cell(0, 3)] = 5;
        game.grid[Player.cell(1, 2)] = 1;
        Player.hold(Canvas.RIGHT);
        assertEquals(Player.tileX(2), Player.hero().x);
        Player.press(Canvas.FIRE);
        // BB walks back to column 0, two tiles from the bomb.
        Player.hold(Canvas.LEFT);
        assertEquals(Player.tileX(0), Player.hero().x);
        // This enemy stands still on (0,1), one tile left of the bomb.
        Player.placeEnemy(0, 0, 1);
        Player.await("the blast", () -> game.bombPlaced && Player.bomb().exploding);
        Player.await("the blast over", () -> !game.bombPlaced);
        assertEquals("door uncovered", 4, game.grid[Player.cell(0, 3)]);
        assertEquals("crate broken", 0, game.grid[Player.cell(1, 2)]);
        Player.await("the enemy dead", () -> !game.enemyAlive[0]);
        // Enemies only taken off the board still count as alive, so one kill leaves 2 of 3.
        assertEquals(2, game.aliveEnemies);
        assertEquals("BB outside the blast lives", 0, Player.hero().mode);
        assertFalse(game.lost);
    }

    @Test
    public void enemiesTurnWhenBlockedAtABombAndOnMeetingEachOther() {
        GameCanvas game = Player.toLevel();
        Player.removeEnemies();
        // Row 0 is cleared from column 1 to the right edge, so only the bomb, the edge and the
        // other enemies can turn anyone.
        for (int col = 1; col < game.boardWidth / game.tileSize; col++) {
            game.grid[Player.cell(0, col)] = 0;
        }
        Player.press(Canvas.FIRE);          // a bomb on BB's tile, at the left end of row 0
        Player.await("the bomb", () -> game.bombPlaced);
        Enemy first = Player.enemy(0);
        Enemy second = Player.enemy(1);
        Enemy third = Player.enemy(2);
        first.direction = second.direction = 17;
        third.direction = 18;
        Player.placeEnemy(0, 0, 1);
        // first starts 4 pixels right of column 1, so a leftmost x of exactly tile 1 shows it
        // turned at the bomb on column 0.
        first.posX += 4;
        Player.placeEnemy(1, 0, 3);
        Player.placeEnemy(2, 0, game.boardWidth / game.tileSize - 1);
        first.speed = second.speed = third.speed = 1;
        int firstLeftmost = first.posX;
        int secondLeftmost = second.posX;
        int thirdRightmost = third.posX;
        // x of the last column, the farthest right the third enemy can reach.
        int right = game.boardWidth + game.offsetX - game.tileSize;
        boolean thirdTurned = false;
        // 75 samples 20 ms apart, about 1.5 seconds, record each enemy's farthest x and whether
        // the third one's direction changed.
        for (int i = 0; i < 75; i++) {
            firstLeftmost = Math.min(firstLeftmost, first.posX);
            secondLeftmost = Math.min(secondLeftmost, second.posX);
            thirdRightmost = Math.max(thirdRightmost, third.posX);
            thirdTurned |= (third.direction & 15) == 1;
            Player.pause(20);
        }
        assertFalse(Player.bomb().exploding);
        assertEquals("turned back at the bomb", Player.tileX(1), firstLeftmost);
        // second, walking left from column 3 toward first, must turn before it passes 4 pixels
        // left of column 2.
        assertTrue("turned back on meeting", secondLeftmost > Player.tileX(2) - 4);
        assertTrue("turned at the edge", thirdTurned && thirdRightmost == right);
        assertEquals(0, Player.hero().mode);
    }

    @Test
    public void winOnLevelTenGoesHomeAndPlayAgainStartsLevelOne() {
        GameCanvas game = Player.toLevel();
        // Level 10 is set before the win, so the ending for the last level is shown.
        game.level = 10;
        Player.win();
        Player.await("BB go home!", () -> game.screenState == 4 && game.subState == 2);
        Player.await("the result form", () -> Player.current() instanceof Form);
        assertEquals("Play Again", Player.choices().getString(0));
        Player.choose("Play Again");
        Player.awaitLevel();
        // Play Again restarts from level 1.
        assertEquals(1, game.level);
    }
}
