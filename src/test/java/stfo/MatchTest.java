package stfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emu;
import launcher.Menu;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Quick match: kick-off pass, the controlled player runs, the clock runs, a shot, pause and back, the end sends the player to the launcher. */
public class MatchTest {

    @Test
    public void quickMatch() throws Exception {
        Stfo.toMainMenu();
        Stfo.keys(Emu.FIRE, Emu.FIRE);
        Stfo.kickOff(5);
        assertEquals(0, Stfo.holder());
        Emu.key(Emu.FIRE);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Stfo.holder() >= 1 && Stfo.holder() <= 3;
            }
        });
        final Object runner = Stfo.unit(Stfo.get("heroIndex"));
        int y = ((Integer) Emu.get(runner, "posY")).intValue();
        long clock = ((Long) Emu.get(Stfo.GC, "delay")).longValue();
        Stfo.keys(Emu.UP, Emu.UP, Emu.UP);
        assertTrue(((Integer) Emu.get(runner, "posY")).intValue() < y);
        assertTrue(((Long) Emu.get(Stfo.GC, "delay")).longValue() < clock);
        // '0' shoots: the ball leaves the carrier and the home side's shot count (team stat 1) rises
        Emu.key('0');
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((short[]) Emu.get(Stfo.GC, "cellFlags"))[1] == 1;
            }
        });
        Emu.key(Emu.LSK);
        Stfo.waitFor("currentScreen", 40);
        assertEquals(3, Stfo.get("gameState"));
        Emu.key(Emu.RSK);
        Stfo.waitFor("gameState", 5);
        Emu.set(Stfo.GC, "delay", Long.valueOf(500));
        Menu.waitState(4);
        assertEquals(1, ((Integer) Emu.get(Menu.screen(), "selectedOption")).intValue());
    }
}
