/*
 * Each test drives a GolfMidlet started through Phone, pressing keys and waiting for menu page
 * numbers. It then checks the texts on the page, fields read by reflection, or the screen's
 * pixels. Menu positions count items only, while page() puts the title first, so item n is
 * page()[n + 1].
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

// The menu jobs, played by keys on the game as GolfMidlet starts it.
public class MenuJobsTest {
    // Main menu items without the games catalogue.
    private static final int PLAY = 0, HELP = 1, OPTIONS = 2, HIGH_SCORES = 3, ABOUT = 4, EXIT = 5;

    private Phone phone;

    /**
     * The phone is null either when no test started one, or when the "More games" test has already
     * seen the game thread end.
     */
    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private void mainMenu(String... jad) throws Exception {
        phone = Phone.mainMenu(jad);
    }

    private void choose(int item) throws Exception {
        phone.choose(item);
    }

    /**
     * The first start shows pages in this order: 10 language, 4 sound question, 8, 5, and finally
     * the main menu, page 0. FIRE picks the first language and SOFT_LEFT answers the sound
     * question.
     */
    @Test
    public void startUpGoesThroughLanguageSoundSplashAndTitle() throws Exception {
        phone = Phone.start();
        phone.waitMenu(10);
        assertArrayEquals(new String[] {"English", "Français", "Italiano", "Deutsch", "Español"}, phone.page());
        phone.key(Phone.FIRE);
        phone.waitMenu(4);
        assertArrayEquals(new String[] {"Enable sound?"}, phone.page());
        phone.key(Phone.SOFT_LEFT);
        phone.waitMenu(8);
        phone.waitMenu(5);
        phone.key(Phone.FIRE);
        phone.waitMenu(0);
        assertArrayEquals(new String[] {"Main menu", "Play", "Help", "Options", "High scores", "About", "Exit"}, phone.page());
        // The menu is drawn on orange.
        assertEquals(0xFFC030, phone.screen().getRGB(2, 60) & 0xFFFFFF);
    }

    @Test
    public void chosenLanguageReloadsEveryText() throws Exception {
        mainMenu();
        choose(OPTIONS);
        phone.waitMenu(7);
        choose(0);
        phone.waitMenu(10);
        assertEquals("Language", phone.page()[0]);
        // Three rows down from English in the language list is Deutsch.
        choose(3);
        // Back on Options, now in German, and the main menu follows.
        phone.waitMenu(7);
        assertEquals("Optionen", phone.page()[0]);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(0);
        assertEquals("Hauptmenü", phone.page()[0]);
        // The choice is kept: the next start skips the language list.
        phone = phone.restart();
        // Waiting for page 4 straight after a restart shows the language page was skipped, because
        // the choice was stored.
        phone.waitMenu(4);
        assertEquals("Ton einschalten?", phone.page()[0]);
    }

    @Test
    public void soundCanBeSwitchedOffAndOn() throws Exception {
        phone = Phone.start();
        phone.waitMenu(10);
        phone.key(Phone.FIRE);
        phone.waitMenu(4);
        // "No" on the question turns sound off.
        phone.key(Phone.SOFT_RIGHT);
        // Answering SOFT_RIGHT ("No") still passes through pages 8 and 5 on the way to the main
        // menu.
        phone.waitMenu(8);
        assertFalse((Boolean) phone.get("soundOn"));
        phone.waitMenu(5);
        phone.key(Phone.FIRE);
        phone.waitMenu(0);
        choose(OPTIONS);
        phone.waitMenu(7);
        assertEquals("Sound: off", phone.page()[2]);
        // Sound is item 1 of Options, shown as page()[2]. The cursor stays on it, so the FIRE
        // below toggles it off again.
        choose(1);
        assertEquals("Sound: on", phone.page()[2]);
        assertTrue((Boolean) phone.get("soundOn"));
        // The one sound, /a.ton, plays (state 0) while sound is on and stops when it goes off.
        assertEquals(0, soundState());
        phone.key(Phone.FIRE);
        assertEquals("Sound: off", phone.page()[2]);
        assertEquals(1, soundState());
    }

    /**
     * The sound objects come from the emulator's class loader, so getState is called by reflection
     * on the first element of the game's sounds array.
     */
    private int soundState() throws Exception {
        Object sound = ((Object[]) phone.get("sounds"))[0];
        return (Integer) sound.getClass().getMethod("getState").invoke(sound);
    }

    @Test
    public void helpTopicsOpenScrollingPages() throws Exception {
        mainMenu();
        choose(HELP);
        phone.waitMenu(2);
        String[] topics = phone.page();
        // The page has 12 entries: the title plus eleven topics, the last being Back. So "Tour" at
        // page()[9] is the topic chosen by choose(8).
        assertEquals(12, topics.length);
        assertEquals("Help", topics[0]);
        assertEquals("Back", topics[11]);
        // The ninth topic, Tour, opens page 31, longer than the screen.
        assertEquals("Tour", topics[9]);
        choose(8);
        phone.waitMenu(31);
        assertTrue(phone.page()[0].startsWith("Beat Kent, Sky,"));
        // A page longer than the screen scrolls: one DOWN must raise scrollOffset above its
        // starting value.
        int top = (Integer) phone.call("scrollOffset");
        phone.key(Phone.DOWN);
        assertTrue((Integer) phone.call("scrollOffset") > top);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(2);
        // The controls page shows the three soft-key icons.
        choose(1);
        phone.waitMenu(16);
        String controls = String.join("\n", phone.page());
        assertTrue(controls, controls.contains("\u2562 Look around") && controls.contains("\u2566") && controls.contains("\u2561"));
    }

    @Test
    public void aboutShowsNameAndVersionFromTheJad() throws Exception {
        mainMenu();
        choose(ABOUT);
        phone.waitMenu(12);
        // The whole About page is one entry, whose two lines page() joins with a newline.
        assertArrayEquals(new String[] {"Golf\nVersion 1.0.0"}, phone.page());
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(0);
    }

    @Test
    public void highScoresShowTheSeededTopTen() throws Exception {
        mainMenu();
        choose(HIGH_SCORES);
        phone.waitMenu(19);
        String[] rows = phone.page();
        // The page has 11 rows: the title and ten seeded entries, from rank 1 to rank 10.
        assertEquals(11, rows.length);
        assertEquals("High scores", rows[0]);
        assertEquals("1. KENT - 250000", rows[1]);
        assertEquals("10. MONICA - 10000", rows[10]);
        // A soft key with no action on this page does nothing.
        phone.key(Phone.SOFT_LEFT);
        // Page 19 must still be showing after SOFT_LEFT.
        assertEquals(19, phone.menu());
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(0);
    }

    @Test
    public void moreGamesOpensTheCatalogueAndCloses() throws Exception {
        mainMenu("UNITYGAMECATALOGURL: http://127.0.0.1/catalogue");
        // With a catalogue URL in the JAD, "More games" becomes menu item 3 (page()[4]). That
        // shifts the later items, so the constants above are not used here.
        assertEquals("More games", phone.page()[4]);
        choose(3);
        phone.waitMenu(11);
        // Standard output is captured while the catalogue is confirmed, so the URL printed by the
        // emulator can be searched for afterwards. The finally block restores it even if a key
        // press throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            phone.key(Phone.SOFT_LEFT);
            ((Thread) phone.get("gameThread")).join(5000);
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("http://127.0.0.1/catalogue"));
        assertFalse(((Thread) phone.get("gameThread")).isAlive());
        // Clearing the phone keeps @After from stopping a game whose thread has already ended.
        phone = null;
    }

    @Test
    public void exitAsksThenSavesAndCloses() throws Exception {
        mainMenu();
        choose(EXIT);
        phone.waitMenu(13);
        assertArrayEquals(new String[] {"Exit the game?"}, phone.page());
        // SOFT_RIGHT declines the exit question and returns to the main menu; SOFT_LEFT below
        // confirms it and ends the game thread.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(0);
        choose(EXIT);
        phone.waitMenu(13);
        phone.key(Phone.SOFT_LEFT);
        ((Thread) phone.get("gameThread")).join(5000);
        assertFalse(((Thread) phone.get("gameThread")).isAlive());
        // What was saved comes back: no language list on the next start.
        phone = phone.restart();
        // Page 4 appearing first proves the language saved during the exit was read back on
        // restart.
        phone.waitMenu(4);
    }
}
