package stfo;

import static org.junit.Assert.assertTrue;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Training level 0 with the gauge set to 10: the opponent's first exchange (a forced win, -10) may
 * bring it to 0 while the player's first rhythm row (one item, key 5) runs, and the player hits
 * that item all the same. The duel still ends with a result (2 won, 3 lost).
 */
public class DuelEndTest {

    @Test
    public void aRowHitWithTheGaugeAtZeroStillEndsTheDuel() throws Exception {
        Stfo.trainingDuel();
        Stfo.waitFor("difficulty2", 1);
        Emu.set(Stfo.GC, "bonusA", Integer.valueOf(10));
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Boolean) Emu.get(Stfo.GC, "confirmed2")).booleanValue()
                        && ((int[][]) Emu.get(Stfo.GC, "menuItems"))[0][1] <= 64;
            }
        });
        Emu.key(Emu.FIRE);
        try {
            Emu.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Stfo.get("difficulty2") >= 2;
                }
            }, 2 * Emu.TIMEOUT);
        } catch (AssertionError e) {
            // reported below with the gauge
        }
        assertTrue("no result: gauge " + Stfo.get("bonusA"), Stfo.get("difficulty2") >= 2);
    }
}
