/*
 * Starts STFO's tutorial from the main menu and loads it, then checks scene 0's opening state once
 * play (state 5) begins.
 */
package stfo;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import org.junit.Test;

/** Tutorial: scene 0 is loaded (players placed, player 0 on the ball) and plays. */
public class TutorialTest {

    @Test
    public void sceneZero() throws Exception {
        Stfo.toMainMenu();
        Stfo.keys(Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Stfo.waitFor("gameState", 4);
        // The load screen takes OK only once loadStep has reached 19.
        Stfo.waitFor("loadStep", 19);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("gameState", 5);
        assertEquals(0, Stfo.get("idleCounter"));
        assertEquals(0, Stfo.holder());
        // 435 << 8 is 111360, the same scaled form the other tests use for positions.
        assertEquals(435 << 8, ((Integer) Emu.get(Stfo.unit(0), "posX")).intValue());
    }
}
