package scda;

import static org.junit.Assert.assertTrue;

import harness.Emu;

import org.junit.Test;

/** From the launcher: the demo's 90 s of play run out (the clock is moved on) and the launcher's SCDA screen reopens. */
public class DemoLimitTest {

    @Test
    public void demoTimeLimitGoesBack() throws Exception {
        Game.fromLauncher();
        Game.startLevel(0);
        long end = ((Long) Emu.get(Game.GM, "demoEndTime")).longValue();
        assertTrue(end > System.currentTimeMillis() + 80000);
        Emu.set(Game.GM, "demoEndTime", Long.valueOf(System.currentTimeMillis() + 1000));
        Game.backInLauncher();
    }
}
