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
        Stfo.waitFor("currentScreen", 50);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 51);
        Stfo.keys('2', '2', Emu.RIGHT, '3');
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 52);
        assertEquals("2 letters from 2,2 then 3: " + Emu.get(Stfo.GC, "playerName2"), 2, ((String) Emu.get(Stfo.GC, "playerName2")).trim().length());
        Stfo.keys(Emu.DOWN, Emu.RIGHT, Emu.LSK);
        Stfo.waitFor("currentScreen", 60);
        int at = Stfo.get("savestr3Pos");
        Emu.key('4');
        // the letter is taken (the cursor moves past it) after a second without a key; OK confirms only then
        Stfo.waitFor("savestr3Pos", at + 1);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 61);
        Emu.key(Emu.LSK);
        Stfo.waitFor("currentScreen", 67);
        Emu.key(Emu.LSK);
        Stfo.waitFor("currentScreen", 81);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 84);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("currentScreen", 79);
        Emu.key(Emu.RSK);
        Stfo.waitFor("currentScreen", 76);
        // the first OK opens the slot's detail view, the second starts the match: two presses in one slow frame would count once
        Emu.key(Emu.FIRE);
        Stfo.waitFor("flagF", 1);
        Emu.key(Emu.FIRE);
        Stfo.waitFor("gameState", 4);
        Stfo.kickOff(5);
        assertEquals(4, Stfo.get("difficulty"));
    }
}
