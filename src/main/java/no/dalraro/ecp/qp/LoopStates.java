/*
 * Mutable state that QueueRestore carries between polling rounds, so that a round without messages
 * writes a monitor line once per clock hour, and once more right after a round that restored.
 */
package no.dalraro.ecp.qp;

public class LoopStates {

    /**
     * true means: the last round restored messages
     */
    public boolean lastLoopState;

    /**
     * -1 means: not logged yet
     */
    public long lastLoggedTms;

    public LoopStates(boolean lastLoopState, long lastLoggedTms) {
        this.lastLoopState = lastLoopState;
        this.lastLoggedTms = lastLoggedTms;
    }

    public boolean isLastLoopState() {
        return lastLoopState;
    }

    public void setLastLoopState(boolean lastLoopState) {
        this.lastLoopState = lastLoopState;
    }

    public long getLastLoggedTms() {
        return lastLoggedTms;
    }

    public void setLastLoggedTms(long lastLoggedTms) {
        this.lastLoggedTms = lastLoggedTms;
    }

}
