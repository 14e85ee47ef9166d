package stfo;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import org.junit.Test;

/** New league: character, player name (multi-tap), looks, member name and look, stats, squad, teammates, "tutorial?" no, calendar, match. */
public class LeagueTest {

    @Test
    public void newLeagueToItsFirstMatch() throws Exception {
        Stfo.toMainMenu();
        Stfo.keys(Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Stfo.waitFor("currentScreen", 50, 2000);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 51, 2000);
        Stfo.keys('2', '2', Emu.RIGHT, '3');
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 52, 2000);
        assertEquals("2 letters from 2,2 then 3: " + Emu.get(Stfo.GC, "playerName2"), 2, ((String) Emu.get(Stfo.GC, "playerName2")).trim().length());
        Thread.sleep(800);
        Stfo.keys(Emu.DOWN, Emu.RIGHT, Emu.LSK);
        Stfo.waitFor("currentScreen", 60, 3000);
        Emu.key('4');
        Thread.sleep(1500);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 61, 2000);
        Emu.key(Emu.LSK);
        Stfo.waitFor("currentScreen", 67, 2000);
        Emu.key(Emu.LSK);
        Stfo.waitFor("currentScreen", 81, 2000);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 84, 2000);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 79, 2000);
        Emu.key(Emu.RSK);
        Stfo.waitFor("currentScreen", 76, 2000);
        Stfo.keys(Emu.FIRE, Emu.FIRE);
        Stfo.waitFor("gameState", 4, 2000);
        Stfo.kickOff(5);
        assertEquals(4, Stfo.get("difficulty"));
    }
}
