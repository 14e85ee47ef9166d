package stfo;

import static org.junit.Assert.assertTrue;

import harness.Emu;

import org.junit.Test;

/** Training level 0: the duel against player 4 runs to its result, and right soft goes back to the level list. */
public class TrainingTest {

    @Test
    public void levelZeroToItsResult() throws Exception {
        Stfo.toMainMenu();
        Stfo.keys(Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Stfo.waitFor("gameState", 27);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("gameState", 4);
        Stfo.kickOff(10);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("idleTicks", 20);
        assertTrue(Stfo.get("difficulty2") >= 2);
        Emu.key(Emu.RSK);
        Stfo.waitFor("gameState", 27);
    }
}
