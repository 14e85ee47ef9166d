package launcher;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Play on the STFO page starts STFO; back from it the STFO screen (state 4): its options exit with the confirm. */
public class StfoReturnTest {

    @Test
    public void stfoStartsAndItsReturnScreenExits() throws Exception {
        Menu.toMainMenu(Emu.RSK);
        Menu.toPlayBuy(1);
        Menu.play();
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.current().getClass().getName().equals("STFO.GameCanvas2");
            }
        }, 3000);
        Menu.lifecycle("destroyApp", true);
        Menu.waitState(4, 3000);
        assertEquals(1, Menu.get("selectedOption"));
        Emu.key(Emu.LSK);
        Menu.waitState(10, 2000);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(Boolean.TRUE, Emu.get(Menu.screen(), "confirming"));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Menu.screen() == null;
            }
        }, 3000);
    }
}
