package launcher;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Play on the SCDA page starts SCDA; back from it (destroyApp) the SCDA screen (state 4) buys through URL-SCDA. */
public class ScdaReturnTest {

    @Test
    public void scdaStartsAndItsReturnScreenBuys() throws Exception {
        Menu.toMainMenu(Emu.RSK);
        Menu.toPlayBuy(0);
        Menu.play();
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.current().getClass().getName().equals("SCDA.GameMain");
            }
        });
        Menu.lifecycle("destroyApp", true);
        Menu.waitState(4);
        assertEquals(0, Menu.get("selectedOption"));
        assertEquals("http://localhost:8080/SCDA", Menu.exitUrl());
    }
}
