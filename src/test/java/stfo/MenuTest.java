/*
 * Checks a round trip through STFO's main menu. Toggling sound flips byte 1 of saveData and of the
 * first record in the SFB store. RIGHT on help advances loadStep, and credits return to state 3.
 * The exit confirm hands control back to the launcher.
 */
package stfo;

import static org.junit.Assert.assertEquals;

import harness.Emu;
import launcher.Menu;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Main menu: options (sound), help pages, credits, then exit with its confirm back to the launcher's STFO screen. */
public class MenuTest {

    @Test
    public void optionsHelpCreditsAndExit() throws Exception {
        Stfo.toMainMenu();
        Stfo.keys(Emu.DOWN, Emu.FIRE);
        Stfo.waitFor("currentScreen", 35);
        byte sound = ((byte[]) Emu.get(Stfo.GC, "saveData"))[1];
        Emu.key(Emu.FIRE);
        // One OK flips the setting between 0 and 1, so the expected value is 1 - sound.
        assertEquals(1 - sound, ((byte[]) Emu.get(Stfo.GC, "saveData"))[1]);
        // the setting is written to the record store, where the next start reads it
        RecordStore store = RecordStore.openRecordStore("SFB", false);
        // Takes the first record id the enumeration yields; byte 1 of that record must hold the
        // new setting.
        assertEquals(1 - sound, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[1]);
        Emu.key(Emu.RSK);
        Stfo.waitFor("currentScreen", 24);
        Stfo.keys(Emu.DOWN, Emu.FIRE);
        Stfo.waitFor("gameState", 26);
        Emu.key(Emu.RIGHT);
        // loadStep counts help pages here, so 1 shows that RIGHT turned the page.
        assertEquals(1, Stfo.get("loadStep"));
        Emu.key(Emu.RSK);
        Stfo.waitFor("gameState", 3);
        Stfo.keys(Emu.DOWN, Emu.FIRE);
        Stfo.waitFor("gameState", 25);
        Emu.key(Emu.RSK);
        Stfo.waitFor("gameState", 3);
        Stfo.keys(Emu.DOWN, Emu.FIRE);
        Stfo.waitFor("gameState", 8);
        Emu.key(Emu.FIRE);
        Menu.waitState(4);
        assertEquals(1, ((Integer) Emu.get(Menu.screen(), "selectedOption")).intValue());
        // The launcher's state and the displayed screen are checked apart: this waits until
        // Emu.current returns the launcher screen.
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.current() == Menu.screen();
            }
        });
    }
}
