package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.CommunityServer;

// The community jobs, through CommunityClient and the game's callbacks, against the game-server
// stand-in on a free loopback port.
public class CommunityJobsTest {
    private CommunityServer server;
    private Phone phone;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, which getPort reports.
        server = CommunityServer.start(0);
    }

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
        server.stop();
    }

    private Phone start(String user) throws Exception {
        // The entry point aims the game at the local server. UNITYUSERID tells the users apart, so
        // a second phone with the same id finds the same account.
        phone = Phone.start("UNITYDEPLOYED: true", "OPERATORCOMMUNITY: CNG",
                "UNITYENTRYPOINT: http://127.0.0.1:" + server.getPort() + "/",
                "UNITYUSERID: " + user, "UNITYDEVICEID: 7", "UNITYGAMEID: 3", "UNITYLANGUAGE: en");
        return phone;
    }

    // From the "not registered" page: Register, the name and the code by multi-tap.
    private void register(char name, String code) throws Exception {
        phone.waitMenu(38);
        phone.choose(0);
        phone.waitMenu(39);
        phone.type(name);
        // The pause lets the multi-tap letter commit before FIRE. One press of '2' gives "A", as
        // the later welcome shows.
        Thread.sleep(1200);
        phone.key(Phone.FIRE);
        phone.waitMenu(40);
        phone.typed(code);
        phone.key(Phone.FIRE);
    }

    // Registered: on through the sound question, splash and title to the main menu.
    private void toMainMenu() throws Exception {
        phone.waitMenu(43);
        phone.key(Phone.SOFT_LEFT);
        phone.waitMenu(4);
        phone.key(Phone.SOFT_LEFT);
        phone.waitMenu(5);
        phone.key(Phone.FIRE);
        phone.waitMenu(0);
    }

    // The page's text, its lines joined.
    private String text() throws Exception {
        return String.join(" ", phone.page()).replace('\n', ' ');
    }

    private void community(int item) throws Exception {
        // Index 4 of the page is item 3, because the title comes first.
        assertEquals("Community", phone.page()[4]);
        phone.choose(3);
        phone.waitMenu(49);
        phone.choose(item);
    }

    @Test
    public void signInFindsTheNameOrAsksToRegisterOrIsUnavailable() throws Exception {
        start("u1");
        phone.waitMenu(38);
        assertArrayEquals(new String[] {"Community", "Register", "Play offline"}, phone.page());
        register('2', "12");
        phone.waitMenu(43);
        // A new phone of the same user: the server knows the name.
        phone.stop();
        start("u1");
        phone.waitMenu(37);
        assertArrayEquals(new String[] {"Welcome", "Play as A", "Play offline"}, phone.page());
        // Without the server the community is unavailable.
        phone.stop();
        server.stop();
        start("u2");
        phone.waitMenu(42);
        assertEquals("Community unavailable. You can still play offline.", text());
        // The server is started again so that @After has one to stop.
        server = CommunityServer.start(0);
    }

    @Test
    public void registerReportsSuccessOrTheServersError() throws Exception {
        start("u1");
        register('2', "12");
        phone.waitMenu(43);
        assertEquals("You are registered. Welcome!", text());
        phone.stop();
        // Another user asking for the same name gets the server's error, then the form again.
        start("u2");
        register('2', "34");
        phone.waitMenu(41);
        assertEquals("This name is already taken. Choose another one.", text());
        phone.key(Phone.SOFT_LEFT);
        phone.waitMenu(39);
    }

    @Test
    public void selectOnAnEmptyCommunityNameDoesNothing() throws Exception {
        start("u1");
        phone.waitMenu(38);
        phone.choose(0);
        phone.waitMenu(39);
        phone.key(Phone.FIRE);
        phone.key(Phone.SOFT_LEFT);
        // After FIRE on an empty name and the left soft key, the game stays on the name form in
        // the menu state.
        assertEquals(39, phone.menu());
        assertEquals(1, phone.state());
    }

    @Test
    public void organisationIsPickedFromTheList() throws Exception {
        start("u1");
        register('2', "12");
        toMainMenu();
        community(1);
        phone.waitMenu(44);
        assertEquals("Organisation", phone.page()[0]);
        // The title followed by the organisation items.
        assertEquals(11, phone.page().length);
        phone.choose(2);
        phone.waitMenu(45);
        assertEquals("Your organisation has been saved.", text());
    }

    @Test
    public void scoreSubmittedAfterARoundShowsInTheRanking() throws Exception {
        start("u1");
        register('2', "12");
        toMainMenu();
        community(0);
        phone.waitMenu(48);
        assertArrayEquals(new String[] {"Ranking", "No scores yet."}, phone.page());
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(49);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(0);
        // A tour round, each hole ended by the typed code; then the score goes to the server.
        phone.choose(0);
        phone.waitMenu(1);
        phone.choose(1);
        phone.waitMenu(14);
        phone.choose(0);
        phone.waitState(19);
        // The caddie's speech, then the challenge.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        for (int hole = 1; hole <= 9; hole++) {
            phone.waitState(6);
            // The typed code ends the hole, so the round needs no shots.
            phone.typed("#7547");
            phone.nextHole();
        }
        phone.waitMenu(50);
        assertEquals("Send your score to the ranking?", text());
        int points = 0;
        // The expected total is summed from row 3 of holeScores, the row the server's saved score
        // must match.
        for (int p : ((int[][]) phone.get("holeScores"))[3]) {
            points += p;
        }
        phone.key(Phone.SOFT_LEFT);
        phone.waitMenu(52);
        assertEquals("Score " + points + " saved: rank 1 of 1.", text());
        // Won: on to the next course, which the pause menu quits.
        phone.key(Phone.SOFT_LEFT);
        phone.waitState(20);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.waitState(19);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitMenu(3);
        // The second-to-last item of the pause menu quits, via the confirmation on page 23.
        phone.choose(phone.page().length - 2);
        phone.waitMenu(23);
        phone.key(Phone.SOFT_LEFT);
        phone.waitMenu(0);
        community(0);
        phone.waitMenu(48);
        assertEquals("1. A - " + points, phone.page()[1]);
        // A positive total makes sure the ranking row comes from the submitted round.
        assertTrue(points > 0);
    }
}
