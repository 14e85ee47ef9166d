package stfo;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Training level 0: the duel against player 4 runs to its result, and right soft goes back to the level list. */
public class TrainingTest {

    @Test
    public void levelZeroToItsResult() throws Exception {
        Stfo.trainingDuel();
        // Player 4's lost exchanges raise the gauge, so the duel may end either way: a win goes on
        // to the level list by itself, a loss waits at idleTicks 20 for right soft.
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Stfo.get("difficulty2") >= 2;
            }
        }, 3 * Emu.TIMEOUT);
        if (Stfo.get("difficulty2") == 3) {
            Stfo.waitFor("idleTicks", 20);
            Emu.key(Emu.RSK);
        }
        Stfo.waitFor("gameState", 27);
    }
}
