/*
 * start() stores a request's kind and arguments in the instance fields and starts a thread on this
 * object. run() reads those fields, makes the matching GolfMidlet calls and reduces the outcome to
 * a status, where above zero means success. answer() then picks the GameView callback from the
 * request kind and that status. The constructor hands the MIDlet to GolfMidlet.init, so this setup
 * always precedes any request.
 */
package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;

import java.io.DataInputStream;

// The community server's requests, made through GolfMidlet's HTTP helpers. Each request runs on a
// thread of its own, so the game loop never waits for the network, and answers through exactly
// one of GameView's public callbacks, under the game's lock. After close() none arrives.
final class CommunityClient implements Runnable {
    private static final int USER_NAME = 0;
    private static final int REGISTER = 1;
    private static final int ORGANIZATION = 2;
    private static final int RANKING = 3;
    private static final int SUBMIT = 4;

    /**
     * The arguments of the latest start(): name and code are used only by REGISTER, and value is
     * the organisation for ORGANIZATION and the score for SUBMIT.
     */
    private GameView view;
    private int request;
    private String name;
    private String code;
    private int value;
    private boolean closed;

    CommunityClient(GolfMidlet midlet) {
        GolfMidlet.init(midlet);
    }

    void requestUserName(GameView v) {
        start(USER_NAME, v, null, null, 0);
    }

    void register(String name, String code, GameView v) {
        start(REGISTER, v, name, code, 0);
    }

    void setOrganization(int org, GameView v) {
        start(ORGANIZATION, v, null, null, org);
    }

    void requestRanking(GameView v) {
        start(RANKING, v, null, null, 0);
    }

    void submitScore(int score, GameView v) {
        start(SUBMIT, v, null, null, score);
    }

    void close() {
        closed = true;
    }

    /**
     * The fields are written before the thread starts, so the new thread sees this request's
     * values when run() reads them.
     */
    private void start(int request, GameView v, String name, String code, int value) {
        this.request = request;
        this.view = v;
        this.name = name;
        this.code = code;
        this.value = value;
        new Thread(this).start();
    }

    public void run() {
        GameView v = view;
        // Status starts at 0, the failure value, so a request whose call never sets it is answered
        // as failed. For RANKING with a null stream, status stays 0 and table stays null.
        int status = 0;
        StringBuffer text = new StringBuffer();
        Sprite table = null;
        switch (request) {
            case USER_NAME:
                status = GolfMidlet.lookupUserProp("name", text);
                break;
            case REGISTER:
                status = GolfMidlet.setUserProp("name", name);
                // The code is stored only when the name was stored and a code was given; a null
                // code leaves the name's status as the result.
                if (status > 0 && code != null) {
                    status = GolfMidlet.setUserProp("code", code);
                }
                break;
            case ORGANIZATION:
                status = GolfMidlet.setUserProp("organization", String.valueOf(value));
                break;
            case RANKING:
                DataInputStream in = GolfMidlet.getHighScore(0, 10, null);
                if (in != null) {
                    table = new Sprite();
                    // readFrom closes the stream.
                    status = table.readFrom(in) < 0 ? 0 : 1;
                }
                break;
            case SUBMIT:
                // A negative result from addHighScore becomes 0 and anything else becomes 1. Text
                // stays empty unless the call writes a message into the buffer.
                status = GolfMidlet.addHighScore(value, null, null, text) < 0 ? 0 : 1;
                break;
        }
        // The closed check and the callback happen together under the game's lock, so an answer
        // never runs in the game after close() has set the flag and the game holds that lock.
        synchronized (v.lock) {
            if (!closed) {
                answer(v, status, text.toString(), table);
            }
        }
    }

    private void answer(GameView v, int status, String text, Sprite table) {
        switch (request) {
            case USER_NAME:
                // A positive status with an empty name still goes to the error page, which
                // receives the raw status, 0 in that case.
                if (status > 0 && text.length() > 0) {
                    v.showWelcome(text);
                } else {
                    v.showUserNameError(status);
                }
                break;
            case REGISTER:
                if (status > 0) {
                    v.showRegistered();
                } else {
                    v.showRegisterError(status);
                }
                break;
            case ORGANIZATION:
                if (status > 0) {
                    v.showOrganizationSaved();
                } else {
                    v.showOrganizationFailed();
                }
                break;
            case RANKING:
                if (status > 0) {
                    v.showRanking(table);
                } else {
                    v.showRankingFailed();
                }
                break;
            case SUBMIT:
                if (status > 0) {
                    // An empty message is passed as null, so the view can tell "no text" apart
                    // from a message.
                    v.showScoreSubmitted(text.length() > 0 ? text : null);
                } else {
                    v.showSubmitFailed();
                }
                break;
        }
    }
}
