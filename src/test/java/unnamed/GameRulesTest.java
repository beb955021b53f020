/*
 * Three checks reach into the game's classes directly instead of through keys. The first steps an
 * Animator through updateCover. The second reads a ranking table twice, with the second table
 * smaller than the first. The third calls GameView's private static physics methods by reflection,
 * using Q12 vectors where 4096 is one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

import com.ixtatec.streetgolf.GolfMidlet;

// Rules that the round and the community pages rest on: an object's tracked state, a ranking
// table read again, the drag and side spin of a ball in flight.
public class GameRulesTest {

    @Test
    public void trackedObjectStepsOneFrameIntoState4AndOneBack() {
        Animator object = new Animator(null, 0, false, 0, true);
        // Tracing the calls: bits 4|2 twice return 2 each time, but the frame ends at 1, so the
        // object moves only one frame. Bit 1 then returns 1 and takes the frame back to 0.
        assertEquals(2, object.updateCover(4 | 2, 1, 1));
        assertEquals(2, object.updateCover(4 | 2, 1, 1));
        assertEquals(1, object.frame);
        assertEquals(1, object.updateCover(1, 1, 1));
        assertEquals(0, object.frame);
    }

    /**
     * The table's layout is a UTF title, four ints (the last being the entry count), then per
     * entry an int index, a UTF label, an int score of 100 - i and an empty UTF string.
     */
    private static DataInputStream table(String... labels) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Ranking");
        out.writeInt(8);
        out.writeInt(10);
        out.writeInt(1);
        out.writeInt(labels.length);
        for (int i = 0; i < labels.length; i++) {
            out.writeInt(i);
            out.writeUTF(labels[i]);
            out.writeInt(100 - i);
            out.writeUTF("");
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void rankingTableIsReadAgainWithFewerEntries() throws Exception {
        Sprite ranking = new Sprite();
        // readFrom returns the number of entries read, 2 and then 1.
        assertEquals(2, ranking.readFrom(table("ann", "bob")));
        assertEquals(1, ranking.readFrom(table("cid")));
        // Slot 0's fourth value is the count from the latest table, 1 rather than 2. Slot 2's
        // first label is "cid", not "ann". Both show that the second read replaces the first
        // instead of keeping leftovers from it.
        assertEquals(1, ((int[]) ranking.getSlot(0))[3]);
        assertEquals("cid", ((String[]) ranking.getSlot(2))[0]);
    }

    /**
     * Builds the parameter list as `vectors` int arrays followed by one int. For example,
     * ("applySpin", 4) looks up (int[], int[], int[], int[], int). Invoking with a null target
     * requires the method to be static.
     */
    private static Method physics(String name, int vectors) throws Exception {
        Class<?>[] types = new Class<?>[vectors + 1];
        for (int i = 0; i < vectors; i++) {
            types[i] = int[].class;
        }
        types[vectors] = int.class;
        Method m = GameView.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    @Test
    public void dragShortensTheStepAndSideSpinPushesAcrossTheLine() throws Exception {
        GolfMidlet.initPool(16);
        // 100 << 12 is 409600, which is 100 in Q12.
        int dt = 100 << 12;
        // Moving along +x: drag takes travel off the step, on the positive axis as on the negative.
        int[] step = {4096, 0, 0};
        // The velocity is 10 along x (40960) and the step is one cell (4096). After drag the step
        // must stay positive but fall below 4096.
        physics("applyDrag", 3).invoke(null, new int[] {40960, 0, 0}, new int[3], step, dt);
        assertTrue(step[0] > 0 && step[0] < 4096);
        step = new int[] {-4096, 0, 0};
        physics("applyDrag", 3).invoke(null, new int[] {-40960, 0, 0}, new int[3], step, dt);
        assertTrue(step[0] < 0 && step[0] > -4096);
        // Side spin moves a ball travelling along x sideways, along y only.
        step = new int[3];
        physics("applySpin", 4).invoke(null, new int[] {40960, 0, 0}, new int[3], new int[] {0, 0, 4096}, step, dt);
        assertEquals(0, step[0]);
        assertTrue(step[1] != 0);
    }
}
