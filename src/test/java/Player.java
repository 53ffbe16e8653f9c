import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts Bomb in MicroEmulator's headless host, as a phone starts it, and plays it the way a
 * player does: the soft-key commands of the current screen, list and choice selections, and the
 * device's keys on the canvas.
 */
class Player {

    /** Starts a fresh emulator (with an empty record store) running Bomb. */
    static Bomb start() {
        // --usesystemclassloader makes Bomb, GameCanvas and the sprites the same classes the tests
        // cast to and read fields from.
        Headless.main(new String[] {"--usesystemclassloader", "Bomb"});
        return (Bomb) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts Bomb again in the running emulator, as the player does from its launcher. */
    static Bomb startAgain() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return (Bomb) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts Bomb and waits through the intro and the story for the game select list. */
    static List toGameSelect() {
        start();
        return awaitGameSelect();
    }

    static List awaitGameSelect() {
        await("the game select list", () -> current() instanceof List);
        return (List) current();
    }

    /** Starts Bomb and plays the first level. */
    static GameCanvas toLevel() {
        start();
        return playLevel();
    }

    /** Picks Start Game on the game select list and waits for the level to be laid out. */
    static GameCanvas playLevel() {
        awaitGameSelect();
        command("START");
        return awaitLevel();
    }

    static GameCanvas awaitLevel() {
        // The canvas must show in play state 3 with needsBoardInit clear, so that grid and sprites
        // are already laid out.
        await("a level in play", () -> current() == Bomb.game && Bomb.game.screenState == 3
                && !Bomb.game.needsBoardInit);
        return Bomb.game;
    }

    static void await(String what, BooleanSupplier condition) {
        // Each wait gets 40 s, polling every 20 ms. The timeout message names what was awaited and
        // the screen then showing.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + current());
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than letting it carry on early.
            throw new AssertionError(e);
        }
    }

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return Bomb.display.getCurrent();
    }

    /** Labels of the commands the current screen carries. */
    static java.util.List<String> commands() {
        java.util.List<String> labels = new java.util.ArrayList<String>();
        Vector ui = host().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            labels.add(((CommandUI) ui.elementAt(i)).getCommand().getLabel());
        }
        return labels;
    }

    /** Presses the soft key that carries the command with this label on the current screen. */
    static void command(String label) {
        // The screen is taken first, so commandAction gets the displayable that carries the
        // command.
        Displayable screen = current();
        Vector ui = host().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            Command command = ((CommandUI) ui.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                host().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no " + label + " command on " + screen);
    }

    /** Selects an entry of the game select list. */
    static void select(int index) {
        ((List) current()).setSelectedIndex(index, true);
    }

    static ChoiceGroup choices() {
        // The result form holds its ChoiceGroup as its first item.
        return (ChoiceGroup) ((Form) current()).get(0);
    }

    static java.util.List<String> choiceLabels() {
        java.util.List<String> labels = new java.util.ArrayList<String>();
        for (int i = 0; i < choices().size(); i++) {
            labels.add(choices().getString(i));
        }
        return labels;
    }

    /** Waits for the result form, picks the choice with this label and presses OK. */
    static void choose(String label) {
        await("the result form", () -> current() instanceof Form);
        ChoiceGroup choices = choices();
        for (int i = 0; i < choices.size(); i++) {
            if (choices.getString(i).equals(label)) {
                // The choice is selected before OK is pressed, so the OK handler reads this
                // choice.
                choices.setSelectedIndex(i, true);
                command("OK");
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    static void press(int gameAction) {
        // The host takes raw key codes, so the game action is mapped to the device's key code
        // first.
        host().keyPressed(Bomb.game.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        host().keyReleased(Bomb.game.getKeyCode(gameAction));
    }

    /** Holds an arrow key until the hero stands still, then lets it go. */
    static void hold(int gameAction) {
        press(gameAction);
        int x;
        int y;
        // The position is sampled every 400 ms until it stops changing. A walk blocked at once
        // ends after a single wait.
        do {
            x = hero().x;
            y = hero().y;
            pause(400);
        } while (x != hero().x || y != hero().y);
        release(gameAction);
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not its superclasses, so every
            // field read here must be declared there.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static PlayerSprite hero() {
        return (PlayerSprite) field(Bomb.game, "hero");
    }

    static Enemy enemy(int index) {
        return ((Enemy[]) field(Bomb.game, "enemies"))[index];
    }

    static Explosion bomb() {
        return (Explosion) field(Bomb.game, "bomb");
    }

    /** The board cell at a tile's row and column. */
    static int cell(int row, int col) {
        // Row-major order. With 11 tiles a side, row 2 column 3 is cell 2 * 11 + 3 = 25.
        return row * (Bomb.game.boardWidth / Bomb.game.tileSize) + col;
    }

    /** Screen x or y of a tile's column or row. */
    static int tileX(int col) {
        return Bomb.game.offsetX + col * Bomb.game.tileSize;
    }

    static int tileY(int row) {
        return Bomb.game.offsetY + row * Bomb.game.tileSize;
    }

    /** Every enemy dies as a blast kills it, then BB walks right into a door beside him. */
    static void win() {
        // A door (4) on the tile right of BB's start. It lets him through only once aliveEnemies
        // reaches 0.
        Bomb.game.grid[cell(0, 1)] = 4;
        for (int i = 0; i < 3; i++) {
            // Each enemy dies through its blast state, so aliveEnemies counts down as in play.
            enemy(i).exploding = true;
        }
        await("every enemy dead", () -> Bomb.game.aliveEnemies == 0);
        hold(Canvas.RIGHT);
        await("the win", () -> Bomb.game.won);
    }

    /** An enemy steps onto BB. */
    static void lose() {
        placeEnemy(0, 0, 0);
        await("BB lost", () -> Bomb.game.lost);
    }

    /** Takes the enemies off the board, so that a test plays without them. */
    static void removeEnemies() {
        for (int i = 0; i < 3; i++) {
            // Only enemyAlive is cleared and aliveEnemies stays as it was, so the enemies count as
            // living and a door stays shut.
            Bomb.game.enemyAlive[i] = false;
        }
    }

    /** Stands an enemy still on a tile. */
    static void placeEnemy(int index, int row, int col) {
        Enemy enemy = enemy(index);
        // Speed 0 keeps the enemy on its tile. Setting enemyAlive brings back an enemy that was
        // taken off.
        enemy.speed = 0;
        enemy.posX = tileX(col);
        enemy.posY = tileY(row);
        Bomb.game.enemyAlive[index] = true;
    }

    /** The int in the high score record, or -1 when there is no record. */
    static int savedScore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HiScoreDB", false);
        if (store.getNumRecords() == 0) {
            return -1;
        }
        // The newest record is read, at one less than the next record ID.
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        return new DataInputStream(new ByteArrayInputStream(record)).readInt();
    }

    /** The host no longer runs this MIDlet. */
    static boolean destroyed(Bomb midlet) {
        // The MIDlet counts as gone only when it is no longer current and its context is gone too.
        return MIDletBridge.getCurrentMIDlet() != midlet && MIDletBridge.getMIDletContext(midlet) == null;
    }

}
