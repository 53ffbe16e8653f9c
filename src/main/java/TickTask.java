/*
 * Counts timer ticks and sets ready on every sixteenth positive tick; nothing here clears it.
 */
import java.util.TimerTask;

class TickTask extends TimerTask {
    int ticks;
    boolean ready = false;

    public TickTask() {
        this.ticks = 0;
    }

    public void run() {
        ++this.ticks;
        if (this.ticks > 0 && (this.ticks & 15) == 0) {
            this.ready = true;
        }
    }
}
