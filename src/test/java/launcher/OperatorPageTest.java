package launcher;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import org.junit.Test;

/** The carousel's more-games page (left from page 0 wraps to it): OK opens URL-OPERATOR. */
public class OperatorPageTest {

    @Test
    public void moreGamesPageOpensOperatorUrl() throws Exception {
        Menu.toMainMenu(Emu.RSK);
        Emu.key(Emu.FIRE);
        Menu.waitState(3);
        Emu.key(Emu.LEFT);
        assertEquals(3, Menu.get("selectedOption"));
        assertEquals("http://localhost:8080/operator", Menu.exitUrl());
    }
}
