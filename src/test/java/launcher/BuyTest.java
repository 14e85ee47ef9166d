package launcher;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import org.junit.Test;

/** Sound off, then the play/buy screen of the NBCO page: buy (the lower button, focused first) opens URL-NBCO. */
public class BuyTest {

    @Test
    public void buyOpensTheGamesUrl() throws Exception {
        Menu.toMainMenu(Emu.RSK);
        assertEquals(Boolean.FALSE, Emu.get("SellaNia.GloftGLMH", "ready"));
        Menu.toPlayBuy(2);
        assertEquals(0, Menu.get("focusIndex"));
        assertEquals("http://localhost:8080/NBCO", Menu.exitUrl());
    }
}
