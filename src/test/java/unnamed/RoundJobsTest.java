package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// A Quick play round, played by keys on the game as GolfMidlet starts it.
public class RoundJobsTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private void quickPlay() throws Exception {
        phone = Phone.mainMenu();
        phone.quickPlay();
    }

    private int[][] strokes() throws Exception {
        return (int[][]) phone.get("holeStrokes");
    }

    @Test
    public void quickPlayRoundOfNineHolesEndsInTheHighScores() throws Exception {
        quickPlay();
        // The pars of course 1, the course Quick play starts on.
        int[] pars = {3, 3, 3, 4, 4, 4, 5, 4, 3};
        for (int hole = 0; hole < 9; hole++) {
            phone.waitState(6);
            assertEquals(hole + 1, phone.get("currentHole"));
            phone.toAiming();
            // A shot of 2000 holes every hole of this course in one, as the next assertions
            // require.
            phone.shoot(2000);
            // Holed in one: the score card, then the leaderboard.
            phone.waitState(28);
            assertEquals(1, strokes()[1][hole]);
            // The opponent's strokes are simulated from par to par + 2 on the first course.
            int opponent = strokes()[0][hole];
            assertTrue("hole " + hole + ": " + opponent, opponent >= pars[hole] && opponent <= pars[hole] + 2);
            phone.nextHole();
        }
        // Won: "Round over", then the high scores with the round's points in them.
        phone.waitState(20);
        int points = 0;
        // Row 1 holds the player's points, and the leaderboard must show their sum.
        for (int p : ((int[][]) phone.get("holeScores"))[1]) {
            points += p;
        }
        assertTrue(points > 0);
        phone.key(Phone.FIRE);
        phone.waitMenu(20);
        boolean listed = false;
        for (String row : phone.page()) {
            // Rows read "<rank>. Player - <points>", so only the ending is matched.
            listed |= row.endsWith(". Player - " + points);
        }
        assertTrue(String.join(",", phone.page()), listed);
    }

    @Test
    public void shortShotStopsOnItsLineAndTheHoleCountsEveryStroke() throws Exception {
        quickPlay();
        phone.toAiming();
        // The ball lies on the tee of hole 1, the cup six cells to the right.
        double[] tee = phone.ball();
        assertEquals(4.5, tee[0], 0.01);
        assertEquals(2.5, tee[1], 0.01);
        phone.shoot(500);
        // Too weak to reach the cup: it rolls to a stop on the line, and the next stroke is aimed.
        assertEquals(7, phone.waitState(7, 18));
        double[] rest = phone.ball();
        // The cup lies at x 10.5, six cells on from 4.5; the ball must pass 5.5 yet stop short of
        // 10.
        assertTrue(rest[0] > tee[0] + 1 && rest[0] < 10);
        assertEquals(tee[1], rest[1], 0.01);
        assertEquals(0, rest[2], 0.01);
        // strokeCount names the stroke to come, so it is already 2 after one shot.
        assertEquals(2, phone.get("strokeCount"));
        phone.waitState(8);
        phone.key(Phone.FIRE);
        phone.waitState(10);
        phone.shoot(1500);
        phone.waitState(28);
        assertEquals(2, strokes()[1][0]);
    }

    @Test
    public void fireThatClosesAStoryCardDoesNotAlsoAim() throws Exception {
        quickPlay();
        phone.waitState(6);
        phone.key(Phone.FIRE);
        phone.waitState(8);
        // 1.5 s is long enough for the meter to rise had this FIRE also started the aim.
        Thread.sleep(1500);
        assertEquals(8, phone.state());
        assertEquals(0, phone.get("meterLevel"));
        assertEquals(1, phone.get("strokeCount"));
    }

    @Test
    public void holePointsFollowParStrokesCourseAndBonus() throws Exception {
        phone = Phone.mainMenu();
        // Every direct write below holds the game's lock, so game code taking the same lock sees
        // them together.
        synchronized (phone.get("lock")) {
            int[][] pars = {{3, 3, 3, 4, 4, 4, 5, 4, 3}, {3, 4, 4, 3, 5, 3, 4, 4, 5}, {3, 4, 4, 4, 3, 3, 5, 4, 3}, {4, 3, 3, 2, 3, 3, 4, 4, 3}};
            for (int course = 1; course <= 4; course++) {
                phone.set("currentCourse", course);
                for (int hole = 0; hole < 9; hole++) {
                    assertEquals(pars[course - 1][hole], phone.call("getPar", hole));
                }
            }
            // Course 2, hole 4 (par 3), quick play rows.
            phone.set("currentCourse", 2);
            phone.set("currentHole", 13);
            phone.set("scoreSlot", 0);
            int[][] strokes = new int[4][9];
            int[][] bonus = new int[4][9];
            phone.set("holeStrokes", strokes);
            phone.set("holeBonuses", bonus);
            // {strokes, bonus, points}: (par + course + bonus / 500) × multiplier × 6 / 4.
            int[][] cases = {
                {3, 0, 200}, {2, 0, 500}, {1, 0, 1000}, {4, 0, 20}, {5, 0, 15}, {6, 0, 10}, {12, 0, 4}, {3, 1499, 200},
            };
            for (int[] c : cases) {
                // Row 1 is the player's quick play row under scoreSlot 0, and column 3 is hole 4.
                strokes[1][3] = c[0];
                bonus[1][3] = c[1];
                int[] result = (int[]) phone.call("getHoleResult", 1);
                assertEquals(c[0], result[0]);
                assertEquals(c[1], result[1]);
                // For 2 strokes: (3 + 2 + 0) × 500 × 6 / 4 = 3750. For a bonus of 1499: 1499 / 500
                // = 2, so 7 × 200 × 6 / 4 = 2100, since integer division drops the rest.
                assertEquals("strokes " + c[0], (3 + 2 + c[1] / 500) * c[2] * 6 / 4, result[2]);
            }
            // The tutorial's holes are all par 1.
            phone.set("currentCourse", 0);
            assertEquals(1, phone.call("getPar", 5));
        }
    }

    @Test
    public void sideKeysInFlightStopTheSpinAtItsBound() throws Exception {
        quickPlay();
        phone.toAiming();
        // RIGHT and UP held: the side spin goes down and the top spin up, by 0.3 a frame.
        phone.call("keyPressed", Phone.RIGHT);
        phone.call("keyPressed", Phone.UP);
        Thread.sleep(300);
        synchronized (phone.get("lock")) {
            int rank = ((int[]) phone.get("clubPowerTable"))[(Integer) phone.get("selectedClub")];
            Object ball = phone.get("ballA");
            // At the club's full speed the bound is 5.0.
            ball.getClass().getField("velocity").set(ball, new int[] {rank, 0, 0});
            int[] spin = (int[]) phone.get("ballSpin");
            // Both start 480 inside the bound 5.0 × 4096 = 20480. One step of 0.3 is about 1229,
            // so only a clamp lands exactly on ±20480.
            spin[0] = 20000;
            spin[2] = -20000;
            phone.call("adjustSpin");
            assertEquals(20480, spin[0]);
            assertEquals(-20480, spin[2]);
        }
    }

    @Test
    public void flashCardStaysCurrentUntilItsTickStartsTheFlash() throws Exception {
        quickPlay();
        phone.toAiming();
        synchronized (phone.get("lock")) {
            phone.set("cardData", new short[] {8, 0, 0, -1});
            phone.call("showCard", 0);
            assertEquals(0, phone.get("currentCardIndex"));
        }
        // By now the card's single tick has passed: the card is no longer current (-1) and the
        // flash is on.
        Thread.sleep(500);
        assertEquals(true, phone.get("flashing"));
        assertEquals(-1, phone.get("currentCardIndex"));
    }
}
