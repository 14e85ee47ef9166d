/*
 * Drives one launcher session through its menus. The tests run in name order, so each starts from
 * the screen the previous one left. start() opens the main menu once, then the carousel, options,
 * info pages, exit confirm, music and pause/resume are checked in turn. Menu reads the launcher's
 * fields (state, selectedOption, infoPage) and Emu sends keys and lifecycle calls, so the asserts
 * follow state numbers rather than what is drawn.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import harness.Emu;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One launcher session: intro to main menu, carousel, options, info pages, exit confirm, pause, music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // The device locale (MicroEmulator reads the JVM's) picks the language: "pt" is code 0.
        Locale.setDefault(new Locale("pt", "BR"));
        // LSK is the answer the first test reads as sound on; it comes after the locale is set so
        // the language is picked from pt-BR.
        Menu.toMainMenu(Emu.LSK);
    }

    @Test
    public void a_soundOnAnswerSetsReadyAndLocalePicksLanguage() throws Exception {
        assertEquals(Boolean.TRUE, Emu.get("SellaNia.GloftGLMH", "ready"));
        assertEquals(2, Menu.get("state"));
        assertEquals(0, Emu.get("SellaNia.GloftGLMH", "languageIndex"));
        assertEquals("PT", Emu.get("SellaNia.GloftGLMH", "language"));
    }

    @Test
    public void b_mainMenuRowOpensCarouselPageWhichWraps() throws Exception {
        // DOWN moves the main menu to row 1, and FIRE opens the carousel (state 3) on the matching
        // page, so selectedOption stays 1.
        Emu.key(Emu.DOWN);
        assertEquals(1, Menu.get("selectedOption"));
        Emu.key(Emu.FIRE);
        Menu.waitState(3);
        assertEquals(1, Menu.get("selectedOption"));
        // Four pages wrap both ways: from 1, two RIGHTs give 3, one more gives 0, and LEFT from 0
        // gives 3 again.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(3, Menu.get("selectedOption"));
        Emu.key(Emu.RIGHT);
        assertEquals(0, Menu.get("selectedOption"));
        Emu.key(Emu.LEFT);
        assertEquals(3, Menu.get("selectedOption"));
        // Back to page 0, so the one-frame tap below starts from a known page and should end on 1.
        Emu.key(Emu.RIGHT);
        // LEFT and RIGHT tapped within one frame: the frame sees RIGHT, and the next RIGHT moves again
        Object canvas = Emu.current();
        // The four events go straight to the canvas, back to back, so all of them fall before the
        // next frame reads the keys.
        Emu.call(canvas, "keyPressed", Emu.LEFT);
        Emu.call(canvas, "keyReleased", Emu.LEFT);
        Emu.call(canvas, "keyPressed", Emu.RIGHT);
        Emu.call(canvas, "keyReleased", Emu.RIGHT);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Menu.get("selectedOption") == 1;
            }
        });
        // A further RIGHT still moves the page (1 to 2), so the quick tap did not block the next
        // press; the two LEFTs then return to page 0 in the carousel.
        Emu.key(Emu.RIGHT);
        assertEquals(2, Menu.get("selectedOption"));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
    }

    @Test
    public void c_optionsInfoPagesWrapAndGoBack() throws Exception {
        // LSK in the carousel opens the options (state 11); their second row opens the info pages
        // (state 12).
        Emu.key(Emu.LSK);
        Menu.waitState(11);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Menu.waitState(12);
        // Six pages counted from 0: the first five presses give 1 to 5, and the sixth wraps to 6 %
        // 6 = 0.
        for (int page = 1; page <= 6; page++) {
            Emu.key(Emu.RIGHT);
            assertEquals(page % 6, Menu.get("infoPage"));
        }
        // RSK goes back to the carousel; in the options again, the third row returns to the main
        // menu (state 2).
        Emu.key(Emu.RSK);
        Menu.waitState(3);
        Emu.key(Emu.LSK);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Menu.waitState(2);
    }

    @Test
    public void d_exitConfirmNoStaysInMenu() throws Exception {
        // The options' third row, opened from the main menu, asks to exit and sets the screen's
        // confirming flag.
        Emu.key(Emu.LSK);
        Menu.waitState(11);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(Boolean.TRUE, Emu.get(Menu.screen(), "confirming"));
        // FIRE answers on the default row, which is no: the launcher stays on the main menu and
        // confirming is cleared.
        Emu.key(Emu.FIRE);
        Menu.waitState(2);
        assertEquals(Boolean.FALSE, Emu.get(Menu.screen(), "confirming"));
    }

    @Test
    public void e_firstMusicRequestStartsThePlayer() throws Exception {
        // No player exists yet, since no earlier test has asked for music.
        assertEquals(null, Emu.get("SellaNia.GameScreen", "player"));
        Emu.key(Emu.FIRE);
        Menu.waitState(3);
        // FIRE on the main menu opens the carousel, and FIRE there opens the play/buy screen
        // (state 9). The player appears after that, so it is polled for rather than read once.
        Emu.key(Emu.FIRE);
        Menu.waitState(9);
        Object player = Emu.waitFor(new Callable<Object>() {
            public Object call() throws Exception {
                return Emu.get("SellaNia.GameScreen", "player");
            }
        });
        assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) player).getState());
    }

    @Test
    public void f_pauseOpensOptionsAndStartAppResumes() throws Exception {
        // pauseApp sends the launcher to its options (state 11) and marks the screen paused.
        Menu.lifecycle("pauseApp");
        assertEquals(11, Menu.get("state"));
        assertEquals(Boolean.TRUE, Emu.get(Menu.screen(), "paused"));
        Menu.lifecycle("startApp");
        // past the moment a late hideNotify would pause the menu again: OK on row 0 still resumes the play/buy screen
        Thread.sleep(1000);
        assertFalse((Boolean) Emu.get(Menu.screen(), "paused"));
        Emu.key(Emu.FIRE);
        Menu.waitState(9);
    }
}
