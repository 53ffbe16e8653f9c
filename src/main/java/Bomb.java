import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main MIDlet class.
 */
public class Bomb extends MIDlet implements CommandListener {
    public static Display display;
    public static GameCanvas game;
    private Screen scoresScreen, gameScreen, pauseScreen;
    private RecordStore recordStore;                     // Saved high score
    private int recordId;
    private Command exitCommand = new Command("EXIT", Command.EXIT, 99);
    private Command doneCommand = new Command("DONE", Command.SCREEN, 1);
    private Command helpCommand = new Command("HELP", Command.HELP, 2);
    private Command aboutCommand = new Command("ABOUT", Command.HELP, 30);
    private Command restartCommand = new Command("RESTART", Command.HELP, 1);
    private Command selectCommand = new Command("SELECT", Command.SCREEN, 1);
    private Command okCommand = new Command("OK", Command.OK, 30);
    private Command startCommand = new Command("START", Command.OK, 2);
    private Command scoresCommand = new Command("SHOW SCORES", Command.SCREEN, 25);
    private Form helpForm = null;
    private List gameSelectList = null;            // Game select
    private String pendingAction = null;                    // Action to perform on return
    private boolean startRequested = false;                 // Indicates game start requested

    public Bomb() {
        display = Display.getDisplay(this);

        // Create the game display

        game =new GameCanvas(display);
        game.setCommandListener(this);

    }

    /**
     * Start the application
     */
    public void startApp() throws MIDletStateChangeException {
        // The store is created if absent and opened once, kept open over a pause and closed in
        // destroyApp; on failure recordStore stays null and both score methods do nothing.
        try {
            if (recordStore == null)
                recordStore = RecordStore.openRecordStore("HiScoreDB",true);
        } catch (Exception e) {}

        // Reset before loading so a missing or unreadable record leaves a score of 0.
        game.highScore = 0;
        loadScore();
        game.startGame();
    }

    /**
     * Pause the game
     */
    public void pauseApp() {
         game.markReady();
     }

    /**
     * Destroy the application
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // State is cleared before saving; this relies on clearState leaving highScore intact.
        game.clearState();
        saveScore();
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Handle commands sent by the user
     */

     public void commandAction(Command comm, Displayable d) {
        if (comm == doneCommand) {
            if (game.isReady()) {
                game.startGame();
            } else {
                game.markReady();
            }
        } else if (comm == helpCommand) {
            game.markReady();
            showHelp();
        } else if (comm == selectCommand) {
            showGameSelect();
        } else if (comm == startCommand) {
            // Assumes the current screen is the game select list, which is the only screen
            // carrying startCommand.
            List inputList = (List)display.getCurrent();

            // Index 0 is "Start Game", 1 "How to play", 2 "About", matching the append order in
            // showGameSelect.
            if (inputList.getSelectedIndex() == 1) {
                game.markReady();
                showHelp();
            } else if (inputList.getSelectedIndex() == 2) {
                game.markReady();
                AboutScreen.show(display);
            } else {

                // Screen state 3 is set before restartLevel so the level starts in play mode.
                game.screenState = 3;

                game.removeCommand(selectCommand);
                game.addCommand(exitCommand);
                game.restartLevel();

            }
        } else if (comm == exitCommand || (comm == okCommand && game.choiceGroup.getSelectedIndex() == 2)) {
            try {
                saveScore();
                destroyApp(false);
                notifyDestroyed();
            } catch (MIDletStateChangeException ex) {}
        } else if (comm == aboutCommand) {
            AboutScreen.show(display);
        } else if (comm == restartCommand) {
            game.restartLevel();
        } else if (comm == scoresCommand) {
            scoresScreen = game.buildResultScreen();
            scoresScreen.addCommand(okCommand);
            scoresScreen.setCommandListener(this);
            display.setCurrent(scoresScreen);
        } else if (comm == List.SELECT_COMMAND && d == game) {
            // The implicit select on the game canvas opens game select in screen state 2 and shows
            // results in any other state.
            if (game.screenState == 2) {
                showGameSelect();
            } else {
                scoresScreen = game.buildResultScreen();
                scoresScreen.addCommand(okCommand);
                scoresScreen.setCommandListener(this);
                display.setCurrent(scoresScreen);
            }
        } else if (comm == okCommand) {
            // Choice 0 continues: after a win the level advances 1 to 10 and then wraps back to 1;
            // after a loss the same level is replayed.
            if (game.choiceGroup.getSelectedIndex() == 0) {
                game.addCommand(exitCommand);

                if (game.won) {
                    if (game.level < 10) {
                        game.level++;
                    } else
                        game.level = 1;
                }

                game.screenState = 3;
                game.restartLevel();
            } else if (game.choiceGroup.getSelectedIndex() == 1) {     // New game?
                startRequested = true;
                // The canvas goes back to its menu state, so returning to it (DONE, resume) shows
                // the game select rather than this result again.
                game.screenState = 2;
                game.subState = 8;
                showGameSelect();
            }
        } else if (pendingAction.equals("select")) {    // Game select list choice

            List inputList = (List)display.getCurrent();
            if (inputList.getSelectedIndex() == 1) {
                game.markReady();
                showHelp();
            } else if (inputList.getSelectedIndex() == 2) {
                game.markReady();
                AboutScreen.show(display);
            } else {
                game.screenState = 3;

                game.removeCommand(selectCommand);
                game.addCommand(exitCommand);
                game.restartLevel();
            }
        }
    }

    /**
     * Show the game select list
     */
    void showGameSelect() {
        // A new list is built on every call, so the selection always starts at the first entry.
        gameSelectList = new List("Game select", List.IMPLICIT);

        gameSelectList.append("Start Game",null);
        gameSelectList.append("How to play",null);
        gameSelectList.append("About",null);

        gameSelectList.addCommand(startCommand);
        gameSelectList.addCommand(exitCommand);
        gameSelectList.setCommandListener(this);

        display.setCurrent(gameSelectList);
        // Marks that the next unmatched command comes from this list.
        pendingAction = "select";
    }

    /**
     * Show help form
     */
    void showHelp() {
        // The form is built once and reused; commands are re-added on each show.
        if (helpForm == null) {
            helpForm = new Form("Bomber Help");
            helpForm.append("1.Move your BB to avoid the ghost\n");
            helpForm.append("2.Select or OK to place a bomber\n");
            helpForm.append("3.Bomer will kill enemy and your BB\n");
            helpForm.append("4.Explode all the blocks to find the door\n");
            helpForm.append("5.Kill all the ghost to scape from the door\n");
        }
        helpForm.addCommand(doneCommand);
        helpForm.setCommandListener(this);
        display.setCurrent(helpForm);
    }

    /**
     * Saves the high score record store.
     */
    public void saveScore() {
        if (recordStore == null)
            return;

        //create array so we can write data in a form the
        //record store will save
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // One big-endian int is the whole record format; loadScore must read it back with
            // readInt.
            dos.writeInt(game.highScore);
        } catch (IOException e) {
            // do nothing, worst case the high score is returned as 0
        }

        // store the high score info
        byte b[] = baos.toByteArray();
        try {
            // Overwrites the record located by loadScore; if loadScore never set recordId, this
            // throws and the score is silently not saved.
            recordStore.setRecord(recordId, b, 0, b.length);
        } catch (RecordStoreException e) {
            // do nothing, worst case the high score is returned as 0
        }
    }

    /**
     * Retrieves the high score from the record store and loads it
     * into memory, creating the record if there is none yet.
     */
    public void loadScore() {
        if (recordStore == null)
            return;

        try {
            if (recordStore.getNumRecords() == 0) {
                // no high score record in the store yet,
                // so create it and save it w/zeroes in it
                game.highScore = 0;

                //create array so we can write data in a form the
                //record store will save
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeInt(game.highScore);
                } catch (IOException e) {}
                byte b[] = baos.toByteArray();
                // The returned ID is kept so saveScore overwrites this same record instead of
                // adding another.
                recordId = recordStore.addRecord(b, 0, b.length);
            } else {
                // score record exists
                // retrieve the saved settings
                recordId = recordStore.getNextRecordID();
                if (recordId > 0) {
                   // good enough to assume there is a record and read it
                   recordId--;
                   byte b[] = recordStore.getRecord(recordId);
                    if (b != null) {
                      // existing high score record found, so read it
                      ByteArrayInputStream bais = new ByteArrayInputStream(b);
                      DataInputStream dis = new DataInputStream(bais);
                      game.highScore = dis.readInt();
                    } else {
                      // set high score to zero, since no saved data
                      game.highScore = 0;
                    }
                }
            }
        } catch (Exception e) {
            // do nothing, worst case the high score is returned as 0
        }
    }
}
