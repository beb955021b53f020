/*
 * Drives the game by key presses through a Phone helper and checks the outcome by reading and
 * writing the game's fields reflectively, covering tours, the tutorial, views, hazards, bonuses,
 * the pause menu, saving and typed codes. Each test puts a Phone at the main menu into the shared
 * field, and stop() stops it after the test. The helpers play, newTour and replayTour chain menu
 * steps so tests start from a known screen. Before each key the tests wait for a state or menu
 * number, or sleep, so every key lands on the screen it is meant for.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// The rest of play: tour, tutorial, mini-map, free look, hazards, bonuses, pause menu, save and
// resume, typed codes; by keys on the game as GolfMidlet starts it.
public class PlayJobsTest {
    /**
     * Null until a test assigns it; a test that restarts the game replaces it, so teardown stops
     * the live instance.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        // A test that fails before creating its Phone leaves this null, and stopping it then would
        // hide the real failure.
        if (phone != null) {
            phone.stop();
        }
    }

    // Main menu → Play → the item given.
    private void play(int item) throws Exception {
        phone.choose(0);
        // Menu 1 is the Play menu, as the tutorial test's page shows; choosing before it appears
        // would act on the main menu.
        phone.waitMenu(1);
        phone.choose(item);
    }

    // Play → Tour → New tour → the name "A" → the first course, up to its challenge.
    private void newTour() throws Exception {
        play(1);
        // Menu 14 is the Tour menu and 18 the name entry whose page the empty-name test checks.
        phone.waitMenu(14);
        phone.choose(0);
        phone.waitMenu(18);
        phone.type('2');
        // The pause lets the typed key settle before the page is read; the check shows key 2
        // yields the letter A with the cursor after it.
        Thread.sleep(1200);
        assertEquals("A_", phone.page()[1]);
        phone.key(Phone.SOFT_LEFT);
        phone.waitState(19);
        // A new tour opens with the caddie's speech, then the challenge.
        assertTrue(popup().startsWith("Welcome to the course."));
        // FIRE closes the speech and leaves the challenge popup for the caller to read or close.
        phone.key(Phone.FIRE);
    }

    // From a lost or drawn tour course's result to the same course again, through Continue.
    private void replayTour() throws Exception {
        phone.key(Phone.FIRE);
        // Menu 20 is the screen that follows a course's result; SOFT_LEFT from it returns to the
        // main menu 0.
        phone.waitMenu(20);
        phone.key(Phone.SOFT_LEFT);
        phone.waitMenu(0);
        play(1);
        phone.waitMenu(14);
        // Once a tour exists the Tour menu lists Continue tour first, so item 0 resumes the same
        // course rather than asking for a name.
        phone.choose(0);
        phone.waitState(19);
        // The caddie's speech, then the challenge.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.waitState(6);
    }

    private String popup() throws Exception {
        StringBuffer text = new StringBuffer();
        // Each popup line is joined with a single space and the final space trimmed, so an empty
        // popup gives "".
        for (char[] line : (char[][]) phone.get("popupLines")) {
            text.append(line).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void tourCourseWonUnlocksTheNextWithTheTotalCarried() throws Exception {
        phone = Phone.mainMenu();
        newTour();
        assertEquals("Kent challenges A!", popup());
        phone.key(Phone.FIRE);
        // Nine holes, each ended by the typed code and nextHole, bring the course to its result
        // state 20.
        for (int hole = 1; hole <= 9; hole++) {
            phone.waitState(6);
            phone.typed("#7547");
            phone.nextHole();
        }
        phone.waitState(20);
        assertEquals("Well played, you won this course!", popup());
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        // Straight on to the next course, which Quick play now lists too.
        phone.waitState(19);
        // Winning the first tour course moves play to course 2 and unlocks it in courseLocked.
        assertEquals(2, phone.get("currentCourse"));
        assertFalse(((boolean[]) phone.get("courseLocked"))[2]);
        assertTrue((Integer) phone.get("tourTotal") > 0);
        // The caddie's speech opens the course.
        assertTrue(popup().startsWith("Welcome to the course."));
    }

    @Test
    public void savedTourResumesAtItsHoleInANewGame() throws Exception {
        phone = Phone.mainMenu();
        newTour();
        phone.key(Phone.FIRE);
        phone.waitState(6);
        phone.typed("#7547");
        phone.nextHole();
        phone.waitState(6);
        // One hole finished, so play stands on the second hole before the game restarts.
        assertEquals(2, phone.get("currentHole"));
        phone = phone.restart();
        // After a restart, menus 4 and 5 are passed with SOFT_LEFT and FIRE before the main menu
        // appears.
        phone.waitMenu(4);
        phone.key(Phone.SOFT_LEFT);
        phone.waitMenu(5);
        phone.key(Phone.FIRE);
        phone.waitMenu(0);
        play(1);
        phone.waitMenu(14);
        assertArrayEquals(new String[] {"Tour", "Continue tour", "New tour", "Back"}, phone.page());
        phone.choose(0);
        phone.waitState(19);
        phone.key(Phone.FIRE);
        phone.waitState(6);
        assertEquals(2, phone.get("currentHole"));
        // Tour strokes sit in row 3 (Quick play uses row 1); the first hole's single stroke
        // survives the restart.
        assertEquals(1, ((int[][]) phone.get("holeStrokes"))[3][0]);
    }

    @Test
    public void selectOnAnEmptyNameDoesNothing() throws Exception {
        phone = Phone.mainMenu();
        play(1);
        phone.waitMenu(14);
        phone.choose(0);
        phone.waitMenu(18);
        assertArrayEquals(new String[] {"Enter your name:", "_"}, phone.page());
        phone.key(Phone.SOFT_LEFT);
        phone.key(Phone.FIRE);
        // The empty name keeps the game in state 1 on menu 18, so neither key started the tour.
        assertEquals(1, phone.state());
        assertEquals(18, phone.menu());
        // A letter, then LEFT takes it away again.
        phone.type('2');
        Thread.sleep(1200);
        phone.key(Phone.LEFT);
        assertEquals("_", phone.page()[1]);
    }

    @Test
    public void tutorialPlaysCourseZeroFromThePlayMenu() throws Exception {
        phone = Phone.mainMenu();
        phone.choose(0);
        phone.waitMenu(1);
        assertArrayEquals(new String[] {"Play", "Quick play", "Tour", "Tutorial", "Back"}, phone.page());
        phone.choose(2);
        // The caddie's speech opens the tutorial.
        phone.waitState(19);
        assertTrue(popup().length() > 0);
        phone.key(Phone.FIRE);
        phone.waitState(7, 8);
        assertEquals(0, phone.get("currentCourse"));
        // The tutorial starts on course 0 at hole 19, and its holes are par 1.
        assertEquals(19, phone.get("currentHole"));
        assertEquals(1, phone.call("getPar", 0));
    }

    @Test
    public void miniMapAndFreeLookReturnToAiming() throws Exception {
        phone = Phone.mainMenu();
        phone.quickPlay();
        phone.toAiming();
        // Two presses of * step through state 21 back to aiming, state 10; SOFT_LEFT then opens
        // state 17.
        phone.type('*');
        phone.waitState(21);
        phone.type('*');
        phone.waitState(10);
        phone.key(Phone.SOFT_LEFT);
        phone.waitState(17);
        int viewX = (Integer) phone.get("viewX");
        // Pressed and released apart, so RIGHT is held for 600 ms and the view keeps moving across
        // frames.
        phone.call("keyPressed", Phone.RIGHT);
        Thread.sleep(600);
        phone.call("keyReleased", Phone.RIGHT);
        assertTrue((Integer) phone.get("viewX") > viewX);
        phone.key(Phone.SOFT_LEFT);
        phone.waitState(10);
    }

    @Test
    public void lostBallCostsAStrokeAndTheLimitEndsTheHole() throws Exception {
        phone = Phone.mainMenu();
        phone.quickPlay();
        phone.toAiming();
        // The same shot holes in one on hole 1, as RoundJobsTest shows, which gets play to hole 2
        // fast.
        phone.shoot(2000);
        phone.nextHole();
        // Hole 2: a putt turned a little right rolls into the water below the fairway.
        phone.toAiming();
        phone.key(Phone.UP);
        phone.key(Phone.RIGHT);
        phone.shoot(2500);
        phone.waitState(9);
        assertEquals("Ball lost! Penalty stroke. Press 5.", new String((char[]) phone.get("wrappedText")));
        phone.key(Phone.FIRE);
        phone.waitState(7, 8);
        // The lost putt and its penalty make two strokes, and the ball goes back to its spot
        // before the putt.
        assertEquals(2, phone.get("strokeCount"));
        assertEquals(13.5, phone.ball()[0], 0.01);
        assertEquals(2.5, phone.ball()[1], 0.01);
        // At the twelfth stroke a lost ball ends the hole through its card.
        phone.waitState(8);
        phone.key(Phone.FIRE);
        phone.waitState(10);
        // Written under the game's lock object, as every direct field change in these tests is.
        synchronized (phone.get("lock")) {
            phone.set("strokeCount", 12);
        }
        phone.key(Phone.UP);
        phone.key(Phone.RIGHT);
        phone.shoot(2500);
        phone.waitState(24);
        phone.key(Phone.FIRE);
        phone.waitState(28);
        // Row 1, index 1 is the player's second hole; the lost ball at the twelfth stroke records
        // exactly 12.
        assertEquals(12, ((int[][]) phone.get("holeStrokes"))[1][1]);
    }

    @Test
    public void hittingTheTownScoresBonusPoints() throws Exception {
        phone = Phone.mainMenu();
        phone.quickPlay();
        phone.toAiming();
        // A putt turned right runs into the cone: 150 points.
        phone.key(Phone.UP);
        phone.key(Phone.RIGHT);
        phone.shoot(1500);
        phone.waitState(7, 8);
        // The cone's 150 points land in the player's row at hole index 0.
        assertEquals(150, ((int[][]) phone.get("holeBonuses"))[1][0]);
        phone.typed("#7547");
        phone.nextHole();
        // On hole 2 a putt turned left breaks the crate above the fairway: 250 points, and the
        // crate becomes grass.
        phone.toAiming();
        phone.key(Phone.UP);
        phone.key(Phone.LEFT);
        phone.shoot(2500);
        phone.waitState(7, 8);
        assertEquals(250, ((int[][]) phone.get("holeBonuses"))[1][1]);
    }

    @Test
    public void pauseMenuResumesShowsStatusScoreCardControlsAndQuits() throws Exception {
        phone = Phone.mainMenu();
        phone.quickPlay();
        phone.toAiming();
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(3);
        assertArrayEquals(new String[] {"Paused", "Resume", "Status", "Score card", "Controls", "Quit round"}, phone.page());
        phone.choose(1);
        phone.waitMenu(21);
        // Nothing is shot yet, so the status shows zero strokes for hole 1, par 3.
        assertEquals("Player vs Kent\nHole 1  Par 3\nStrokes: 0", phone.page()[0]);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(3);
        phone.choose(2);
        // Score card runs through states 31 and 32, each closed with FIRE, before the pause menu
        // returns.
        phone.waitState(31);
        phone.key(Phone.FIRE);
        phone.waitState(32);
        phone.key(Phone.FIRE);
        phone.waitMenu(3);
        phone.choose(3);
        // Controls is menu 16; SOFT_RIGHT leaves it back to the pause menu.
        phone.waitMenu(16);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(3);
        phone.choose(0);
        phone.waitState(10);
        // Quit: back to the main menu, no high score.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(3);
        phone.choose(4);
        phone.waitMenu(23);
        phone.key(Phone.SOFT_LEFT);
        phone.waitMenu(0);
        // The tenth high score still holds 10000, so quitting stored no score.
        assertEquals(10000, ((int[]) phone.get("highScoreValues"))[9]);
    }

    @Test
    public void typedCodesEndTheRoundWonLostOrDrawn() throws Exception {
        phone = Phone.mainMenu();
        newTour();
        phone.key(Phone.FIRE);
        phone.waitState(6);
        // Each of the three codes ends the course at state 20 with a different result; replayTour
        // restarts the same course between them.
        phone.typed("#768633729");
        phone.waitState(20);
        assertEquals("A draw! Let's settle it another day.", popup());
        replayTour();
        phone.typed("#768635673");
        phone.waitState(20);
        assertEquals("I win this time. Try again!", popup());
        replayTour();
        phone.typed("#76863946");
        phone.waitState(20);
        assertEquals("Well played, you won this course!", popup());
    }

    @Test
    public void typedCodesUnlockEveryCourseAndShowTheFrameRate() throws Exception {
        phone = Phone.mainMenu();
        phone.typed("#865625");
        play(0);
        phone.waitMenu(9);
        // After the unlock code Quick play lists all four opponents.
        assertArrayEquals(new String[] {"Quick play", "Kent", "Sky", "Bigdog", "Irons", "Back"}, phone.page());
        assertNull(((char[][]) phone.get("fpsText"))[0]);
        phone.typed("#2005");
        // The pause gives the game time to measure a first rate before fpsText is read.
        Thread.sleep(1500);
        char[] fps = ((char[][]) phone.get("fpsText"))[0];
        assertNotNull(fps);
        assertTrue(Integer.parseInt(new String(fps)) > 0);
        // Drawn at the top left.
        java.awt.image.BufferedImage shown = phone.screen();
        // The top-left 16 by 10 pixels are kept while the rate shows; they must differ once it is
        // hidden, proving the rate was drawn there.
        int[] withRate = shown.getRGB(0, 0, 16, 10, null, 0, 16);
        phone.typed("#2005");
        Thread.sleep(300);
        assertNull(((char[][]) phone.get("fpsText"))[0]);
        assertFalse(java.util.Arrays.equals(withRate, phone.screen().getRGB(0, 0, 16, 10, null, 0, 16)));
    }
}
