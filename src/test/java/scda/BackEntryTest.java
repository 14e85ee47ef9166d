package scda;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import org.junit.Test;

/** From the launcher: SCDA's main-menu entry 1070 reopens the launcher on its SCDA screen. */
public class BackEntryTest {

    @Test
    public void menuEntryGoesBackToTheLauncher() throws Exception {
        Game.fromLauncher();
        assertEquals(1070, Game.item());
        Emu.key(Emu.FIRE);
        Game.backInLauncher();
    }
}
