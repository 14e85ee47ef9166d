package launcher;

import static org.junit.Assert.assertEquals;

import harness.Emu;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Play on the STFO page starts STFO; back from it the STFO screen (state 4): its options exit with the confirm. */
public class StfoReturnTest {

    static void waitChoice(final int row) throws Exception {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Menu.get("confirmChoice") == row;
            }
        });
    }

    @Test
    public void stfoStartsAndItsReturnScreenExits() throws Exception {
        Menu.toMainMenu(Emu.RSK);
        Menu.toPlayBuy(1);
        Menu.play();
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.current().getClass().getName().equals("STFO.GameCanvas2");
            }
        });
        Menu.lifecycle("destroyApp", true);
        Menu.waitState(4);
        assertEquals(1, Menu.get("selectedOption"));
        Emu.key(Emu.LSK);
        Menu.waitState(10);
        // OK acts on the row under the cursor (row 0 goes back): before each OK, wait for DOWN to move it to row 1
        Emu.key(Emu.DOWN);
        waitChoice(1);
        Emu.key(Emu.FIRE);
        waitChoice(0);
        assertEquals(Boolean.TRUE, Emu.get(Menu.screen(), "confirming"));
        Emu.key(Emu.DOWN);
        waitChoice(1);
        Emu.key(Emu.FIRE);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Menu.screen() == null;
            }
        });
    }
}
