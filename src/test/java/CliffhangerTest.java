/*
 * Drives a MIDlet inside MicroEmulator's headless host and checks its canvas by reading private
 * fields of MyCanvas through reflection. startHost runs once and fills the shared static state.
 * Each test relies on the state left by the one before, so the test names set the order: the
 * player is at rest, then runs, then jumps, and finally the app exits. Every check polls with
 * waitFor, which has a 10-second deadline, and frames() counts ticks of the canvas field timer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays the MIDlet in MicroEmulator's headless host: start, run, jump and exit, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CliffhangerTest {

    private static MIDlet midlet;
    private static MyCanvas canvas;
    private static DisplayAccess host;
    /**
     * Derived once from the field Ymax, e.g. a Ymax of 320 gives a ground of 280.
     */
    private static int ground;

    @BeforeClass
    public static void startHost() {
        Headless.main(new String[] {"--appclassloader", "system", "Cliffhanger"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // The current displayable is set asynchronously, so poll for it before casting; the cast
        // throws ClassCastException if it is not a MyCanvas.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (MyCanvas) Display.getDisplay(midlet).getCurrent();
        host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        ground = get("Ymax") - 40;
    }

    @Test
    public void job1Start() throws Exception {
        assertTrue(host.isFullScreenMode());
        assertEquals(canvas.getHeight() - 40, ground);  // the ground line sits at the bottom of the full screen
        frames(3);
        // Waits for the player to land and stop vertically, so the paint below shows him at rest.
        waitFor(() -> get("y") == ground && get("beschleunigungY") == 0);

        // Paints into an off-screen image and samples single pixels; the 0xFFFFFF masks drop
        // alpha, so only RGB is compared.
        Image frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(frame.getGraphics());
        int[] sky = new int[1], player = new int[1], sprite = new int[1];
        frame.getRGB(sky, 0, 1, 0, 0, 1, 1);
        // Samples a point 15 px right of Xhalf - 30 and 15 px below the ground line, then compares
        // it with the top-left pixel of sprite.png.
        frame.getRGB(player, 0, 1, get("Xhalf") - 30 + 15, ground + 15, 1, 1);
        Image.createImage("/sprite.png").getRGB(sprite, 0, 1, 0, 0, 1, 1);
        assertEquals(0x6BADFF, sky[0] & 0xFFFFFF);
        assertEquals(sprite[0] & 0xFFFFFF, player[0] & 0xFFFFFF);
    }

    @Test
    public void job2Run() {
        int start = get("x");
        host.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        // The field changes on the canvas thread, so wait for it before checking that it holds
        // over 5 frames.
        waitFor(() -> get("beschleunigungX") == 5);
        frames(5);
        assertEquals(5, get("beschleunigungX"));
        assertEquals(0, get("laufrichtung"));
        host.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        waitFor(() -> get("beschleunigungX") == 0);
        int stop = get("x");
        assertTrue(stop > start);
        frames(3);
        // Three more frames with no key held must leave x unchanged.
        assertEquals(stop, get("x"));

        host.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        waitFor(() -> get("x") < stop);
        assertEquals(1, get("laufrichtung"));
        host.keyReleased(canvas.getKeyCode(Canvas.LEFT));
        waitFor(() -> get("beschleunigungX") == 0);
    }

    @Test
    public void job3Jump() {
        int up = canvas.getKeyCode(Canvas.UP);
        host.keyPressed(up);
        assertEquals(ground - 120, peak());  // 15 + 14 + ... + 1 from the start speed of -15
        host.keyReleased(up);

        host.keyPressed(up);
        // Release only after the player leaves the ground, so the release falls mid-jump.
        waitFor(() -> get("y") < ground);
        host.keyReleased(up);  // an early release gives a lower jump
        host.keyPressed(up);  // and UP in mid-air starts no new one
        assertTrue(peak() > ground - 120);
        host.keyReleased(up);
    }

    @Test
    public void job4Exit() {
        // The exit command is read from the canvas field and sent as if the user had chosen it.
        host.commandAction((Command) field("commandExit"), canvas);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    /** Follows the player until he stands on the ground line again; returns the highest point (least y). */
    private static int peak() {
        // A one-element array, because the lambda cannot assign a local variable; it returns only
        // once the player has left the ground and is back on it.
        int[] top = {ground};
        waitFor(() -> {
            top[0] = Math.min(top[0], get("y"));
            return top[0] < ground && get("y") == ground;
        });
        return top[0];
    }

    private static void frames(int count) {
        // E.g. a timer of 40 and a count of 3 waits until timer reaches at least 43.
        int end = get("timer") + count;
        waitFor(() -> get("timer") >= end);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 1 ms; after 10000 ms the check fails with "timed out", and an interrupt also
        // becomes an AssertionError.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static int get(String name) {
        return (Integer) field(name);
    }

    private static Object field(String name) {
        try {
            // getDeclaredField finds only fields declared in MyCanvas itself; a missing field
            // fails the test with an AssertionError.
            Field f = MyCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
