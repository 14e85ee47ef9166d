/*
 * Walks from the launcher into a STFO friendly: two team picks lead to state 14, one option row is
 * changed and checked, then the match loads and kicks off.
 */
package stfo;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import org.junit.Test;

/** Friendly: home and away team, the options (pitch row), then the match kicks off. */
public class FriendlyTest {

    @Test
    public void teamsOptionsMatch() throws Exception {
        Stfo.toMainMenu();
        Stfo.keys(Emu.FIRE, Emu.DOWN, Emu.FIRE);
        Stfo.waitFor("gameState", 17);
        Stfo.keys(Emu.RIGHT, Emu.FIRE, Emu.LEFT, Emu.FIRE);
        Stfo.waitFor("gameState", 14);
        Stfo.keys(Emu.DOWN, Emu.DOWN, Emu.RIGHT);
        assertEquals(1, Stfo.get("counter2"));
        Emu.key(Emu.FIRE);
        Stfo.waitFor("gameState", 4);
        Stfo.kickOff(5);
        assertEquals(1, Stfo.get("difficulty"));
        // holder reads the ball's lockedTarget, so 0 means unit 0 has the kick-off ball.
        assertEquals(0, Stfo.holder());
    }
}
