package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

// Sprite.load parses a sprite archive into the shared short pool, as the phone's class loader runs it.
public class SpriteLoadTest {

    @Test
    public void loadsAnArchiveIntoTheSharedPool() throws Exception {
        File dir = Files.createTempDirectory("uspac").toFile();
        // Every field a signed short: 1 range, 2 sequences (the second, with no tiles, draws the
        // first under it), 1 animation of 2 frames.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 0xFFFF is written as the signed short -1.
        out.writeShort(0xFFFF);
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(1);
        out.writeByte(0);
        shorts(out, 4, 6, 16, 24);
        shorts(out, 1, -8, -24, 16, 24, -1);
        shorts(out, 0, -8, -24);
        out.writeByte(16);
        shorts(out, 0, 0, 0, 8, 8, 0);
        out.writeShort(2);
        shorts(out, 0, 100);
        out.writeByte(0);
        shorts(out, 1, 50);
        out.writeByte(8);
        FileOutputStream file = new FileOutputStream(new File(dir, "test.uspac"));
        file.write(bytes.toByteArray());
        file.close();

        // Sprite is loaded through the MIDlet loader, and its resources are looked up in the temp
        // folder added to it.
        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        loader.configure(new MIDletClassLoaderConfig(), true);
        loader.addURL(dir.toURI().toURL());
        loader.addClassURL("unnamed.Sprite");
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        MIDletResourceLoader.classLoader = loader;
        Class<?> sprite = loader.loadClass("unnamed.Sprite");
        Field pool = sprite.getField("shortPool");
        // A fresh pool with its top at 100, so every offset below starts there.
        pool.set(null, new short[2176]);
        sprite.getMethod("setDataTop", int.class).invoke(null, 100);
        Method load = sprite.getMethod("load", String.class, String.class, int[].class, int[].class, boolean.class, boolean.class);

        Object archive = load.invoke(null, "/test.uspac", "/test.png", null, null, true, false);
        assertNotNull(archive);
        int[] info = (int[]) sprite.getMethod("getInfo").invoke(archive);
        // {range table, ranges, sequence table, sequences, animation table, animations}
        assertArrayEquals(new int[] {100, 1, 105, 2, 123, 1}, info);
        short[] shorts = (short[]) pool.get(null);
        assertArrayEquals(new short[] {0, 4, 6, 16, 24}, slice(shorts, 100, 5));
        // Each sequence: bounds, link, start and count of its tiles; the tiles follow all sequences.
        assertArrayEquals(new short[] {-8, -24, 16, 24, -1, 119, 1}, slice(shorts, 105, 7));
        assertArrayEquals(new short[] {0, 0, 8, 8, 0, 123, 0}, slice(shorts, 112, 7));
        // The archive's transform 16 becomes the horizontal flip 8192.
        assertArrayEquals(new short[] {0, -8, -24, 8192}, slice(shorts, 119, 4));
        // Animation header {first frame, frames}; frame {sequence, duration, transform}.
        assertArrayEquals(new short[] {125, 2, 0, 100, 0, 1, 50, 90}, slice(shorts, 123, 8));
        // 131 = 123 + 2 header shorts + 2 frames × 3 shorts.
        assertEquals(131, sprite.getMethod("getDataTop").invoke(null));

        // An archive that doesn't fit the pool gives null and leaves the pool top where it was.
        pool.set(null, new short[120]);
        sprite.getMethod("setDataTop", int.class).invoke(null, 100);
        assertNull(load.invoke(null, "/test.uspac", "/test.png", null, null, true, false));
        assertEquals(100, sprite.getMethod("getDataTop").invoke(null));
    }

    private static void shorts(DataOutputStream out, int... values) throws Exception {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    private static short[] slice(short[] pool, int from, int count) {
        short[] s = new short[count];
        System.arraycopy(pool, from, s, 0, count);
        return s;
    }
}
