package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

// The game as a player has it: GolfMidlet started by MicroEmulator's Headless in this JVM, keys fed
// to the canvas, and what it shows or keeps read back. The MIDlet's classes come from the
// emulator's own class loader, so they are reached by reflection.
final class Phone {
    /**
     * Key codes as the emulated device sends them. Digits, '*' and '#' go through type() as their
     * character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Object game;

    private Phone(MIDlet midlet, Object game) {
        this.midlet = midlet;
        this.game = game;
    }

    /**
     * Kept so that restart() launches with the same extra lines.
     */
    private static String[] lastJad;

    // Starts the game for the first time, with the properties of Golf.jad and the extra lines given.
    static Phone start(String... jadLines) throws Exception {
        // Deleting the emulator's store makes this a first start: no language saved, no
        // registration.
        File store = new File(System.getProperty("user.home"), ".microemulator");
        delete(store);
        lastJad = jadLines;
        return launch(jadLines);
    }

    // First start up to the main menu: English, sound on, splash, title.
    static Phone mainMenu(String... jadLines) throws Exception {
        Phone phone = start(jadLines);
        phone.waitMenu(10);
        phone.key(FIRE);
        phone.waitMenu(4);
        phone.key(SOFT_LEFT);
        phone.waitMenu(8);
        phone.waitMenu(5);
        phone.key(FIRE);
        phone.waitMenu(0);
        return phone;
    }

    // Picks the item that many rows down.
    void choose(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    // Types a code on the keypad.
    void typed(String code) throws Exception {
        for (char c : code.toCharArray()) {
            type(c);
        }
    }

    // Main menu → Play → Quick play → the first course, past its intro card.
    void quickPlay() throws Exception {
        choose(0);
        waitMenu(1);
        choose(0);
        waitMenu(9);
        choose(0);
        waitState(19);
        key(FIRE);
    }

    // From the hole intro card through auto-aim and "look at your lie" to aiming.
    void toAiming() throws Exception {
        waitState(6);
        key(FIRE);
        waitState(8);
        key(FIRE);
        waitState(10);
    }

    // From aiming: FIRE starts the power meter, and FIRE again once it reaches the power given.
    void shoot(int power) throws Exception {
        key(FIRE);
        waitState(12);
        while ((Integer) get("meterLevel") < power) {
            Thread.sleep(2);
        }
        key(FIRE);
    }

    // After the hole: the score card, then the leaderboard.
    void nextHole() throws Exception {
        waitState(28);
        key(FIRE);
        waitState(29);
        key(FIRE);
    }

    // The ball's position in cells.
    double[] ball() throws Exception {
        Object ball = get("ballA");
        int[] at = (int[]) ball.getClass().getField("worldPosition").get(ball);
        return new double[] {at[0] / 4096.0, at[1] / 4096.0, at[2] / 4096.0};
    }

    // Stops this game and starts it again; the record store stays.
    Phone restart() throws Exception {
        stop();
        return launch(lastJad);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    private static Phone launch(String... jadLines) throws Exception {
        File jad = File.createTempFile("golf", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        for (String line : java.nio.file.Files.readAllLines(new File("Golf.jad").toPath())) {
            out.write(line + "\n");
        }
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // A file-backed record store lets saved data survive restart(). The properties come from
        // the temporary JAD.
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", jad.getPath(), "com.ixtatec.streetgolf.GolfMidlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Compared with the MIDlet from before, so one left over from an earlier launch isn't
        // taken as this one.
        if (midlet == null || midlet == before || !midlet.getClass().getName().equals("com.ixtatec.streetgolf.GolfMidlet")) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        Object game = midlet.getClass().getMethod("getGame").invoke(null);
        return new Phone(midlet, game);
    }

    // Stops the game as the phone would on leaving it; the record store stays.
    void stop() throws Exception {
        // Waits at most 5 seconds for the game thread to end.
        game.getClass().getMethod("stop").invoke(game);
        Thread thread = (Thread) get("gameThread");
        if (thread != null) {
            thread.join(5000);
        }
    }

    // Presses and releases a key, a few frames each.
    void key(int code) throws Exception {
        call("keyPressed", code);
        // Each half of the keystroke lasts long enough for the game loop to see it in a frame.
        Thread.sleep(250);
        call("keyReleased", code);
        Thread.sleep(250);
    }

    // Types a digit, '*' or '#'.
    void type(char c) throws Exception {
        key(c);
    }

    int state() throws Exception {
        // Holding the game's lock reads the state between updates.
        synchronized (get("lock")) {
            return (Integer) call("getState");
        }
    }

    int menu() throws Exception {
        return (Integer) get("currentMenu");
    }

    // Waits until the game shows the given menu page in a menu state.
    void waitMenu(int menu) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // State 1 is the menu state. The page number alone is not enough.
        while (!(state() == 1 && menu() == menu)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("menu " + menu + " not reached; state " + state() + ", menu " + menu());
            }
            Thread.sleep(50);
        }
        // Gives the page a moment before keys are sent to it.
        Thread.sleep(200);
    }

    // Waits for one of the given states and returns it.
    int waitState(int... states) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            int now = state();
            for (int s : states) {
                if (now == s) {
                    return now;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("states " + java.util.Arrays.toString(states) + " not reached; state " + now);
            }
            Thread.sleep(20);
        }
    }

    // The texts of the page shown: its title lines, then one string per item.
    String[] page() throws Exception {
        // The pages are indexed by the current menu number.
        Object page = ((Object[]) get("menuPages"))[menu()];
        char[][] title = (char[][]) page.getClass().getMethod("getTitleLines").invoke(page);
        char[][][] items = (char[][][]) page.getClass().getMethod("getItemLines").invoke(page);
        int titles = title == null ? 0 : title.length;
        int count = items == null ? 0 : items.length;
        String[] texts = new String[titles + count];
        for (int i = 0; i < titles; i++) {
            texts[i] = new String(title[i]);
        }
        for (int i = 0; i < count; i++) {
            StringBuffer item = new StringBuffer();
            for (int j = 0; j < items[i].length; j++) {
                // An item's lines are joined with newlines.
                item.append(j == 0 ? "" : "\n").append(items[i][j]);
            }
            texts[titles + i] = item.toString();
        }
        return texts;
    }

    // What the screen shows now.
    BufferedImage screen() throws Exception {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return (BufferedImage) image.getImage();
    }

    Object get(String name) throws Exception {
        Field f = game.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    void set(String name, Object value) throws Exception {
        Field f = game.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    Object call(String name, Object... args) throws Exception {
        // Superclasses are searched as well, since keyPressed and keyReleased may be declared
        // there.
        for (Class<?> c = game.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m.invoke(game, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A primitive parameter matches its wrapper class, and a null argument matches any
            // type.
            Class<?> t = types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class : types[i];
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
