/*
 * Runs the NBCO page from the launcher and checks that NBCO takes the display and that destroyApp
 * hands control back. After play, the test waits for NBCO's static canvas instance and for it to
 * be current. It then checks the 240x320 size, the live game thread and the started music player.
 * destroyApp must bring the launcher back to state 4 on option 2 while NBCO clears its thread and
 * player.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emu;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Test;

/** Play on the NBCO page: the NBCO canvas full screen with its music; destroyApp brings back the NBCO screen (state 4). */
public class NbcoTest {

    @Test
    public void nbcoRunsAndReturnsToItsLauncherScreen() throws Exception {
        Menu.toMainMenu(Emu.LSK);
        Menu.toPlayBuy(2);
        Menu.play();
        final Object canvas = Emu.waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                return Emu.get("NBCO.GameCanvas2", "instance");
            }
        });
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.current() == canvas;
            }
        });
        assertEquals(240, Emu.current().getWidth());
        assertEquals(320, Emu.current().getHeight());
        assertTrue(((Thread) Emu.get("NBCO.GameCanvas2", "gameThread")).isAlive());
        Player player = (Player) Emu.waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                return Emu.get(canvas, "player");
            }
        });
        assertEquals(Player.STARTED, player.getState());

        Menu.lifecycle("destroyApp", true);
        Menu.waitState(4);
        assertEquals(2, Menu.get("selectedOption"));
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.get("NBCO.GameCanvas2", "gameThread") == null && Emu.get(canvas, "player") == null;
            }
        });
        // LSK on the returned screen opens state 10, and FIRE there goes back to state 4.
        Emu.key(Emu.LSK);
        Menu.waitState(10);
        Emu.key(Emu.FIRE);
        Menu.waitState(4);
    }
}
