package scda;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.Test;

/** From the launcher, level 0 walked to its left end: the objective message, level complete, the stats, then the launcher. */
public class StatsTest {

    static Callable<Boolean> phase(final int p) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.get("phase") == p;
            }
        };
    }

    @Test
    public void levelCompleteShowsStatsThenTheLauncher() throws Exception {
        Game.fromLauncher();
        Game.startLevel(0);
        Game.hold(Emu.LEFT, phase(3));
        assertEquals(62, Game.timer(12));
        Emu.key(Emu.FIRE);
        Game.until(phase(0));
        Game.hold(Emu.LEFT, phase(9));
        Game.waitField("screenMode", 8);
        Game.ready();
        Emu.key(Emu.FIRE);
        Game.backInLauncher();
    }
}
