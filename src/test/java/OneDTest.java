/*
 * Tests a Swing simulation window by working its real buttons and sliders and then reading or
 * writing its private fields through reflection. Each test builds and shows a fresh frame on the
 * event thread, and disposes it afterwards. Buttons are found by the text they currently show, so
 * a test must use the label the window displays at that moment, for example "cont." after "pause".
 * Sliders are found by their minimum and maximum. Every click and slide runs synchronously on the
 * event thread, so the next field read already sees its effect.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JSlider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the real OneD window through its own controls and reads its fields by reflection. */
public class OneDTest {

    private OneD frame;

    @BeforeEach
    void open() throws Exception {
        // The reference carries the frame out of the lambda, and invokeAndWait returns only after
        // the frame is built and visible.
        AtomicReference<OneD> built = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            built.set(new OneD());
            built.get().setVisible(true);
        });
        frame = built.get();
    }

    @AfterEach
    void close() throws Exception {
        set("running", false);              // the worker thread never ends; keep it idle
        // Disposal also runs on the event thread and only after the worker has been told to stop
        // running.
        EventQueue.invokeAndWait(frame::dispose);
    }

    @Test
    void startOfProgramShowsEmptyFieldAndSlab() throws Exception {
        assertTrue(frame.isShowing());
        double[] repsr = repsr();
        // The field has 301 cells, 0 to 300. Cells 100 to 150 inclusive start at 0.5 / 3, and
        // every other cell starts at 0.5.
        assertEquals(301, repsr.length);
        for (int n = 0; n < repsr.length; n++) {
            assertEquals(n >= 100 && n <= 150 ? 0.5 / 3 : 0.5, repsr[n], 1e-12, "repsr[" + n + "]");
        }
        for (double e : eField()) {
            assertEquals(0., e);
        }
        assertEquals(100, redWidth());      // cells 100..150, two pixels each
    }

    @Test
    void startRunsAndEndStops() throws Exception {
        click("start");
        waitForTime(5);
        click("pause");                     // freeze to read a consistent step
        Thread.sleep(100);
        int time = (int) get("time");
        // Cell 300 carries the sine source with a 128-step period, so time 32 would give sin(π/2)
        // = 1.
        assertEquals(Math.sin(2 * Math.PI * time / 128), eField()[300], 1e-12);
        click("cont.");
        click("end");                       // each click finds its button by the label it shows
        Thread.sleep(100);
        time = (int) get("time");
        Thread.sleep(200);
        assertEquals(time, (int) get("time"));
        click("start");                     // a new start resets the field
        // Time is read just after the start click returns, so it must have fallen below the value
        // that froze after end.
        assertTrue((int) get("time") < time);
    }

    @Test
    void pauseFreezesAndContRunsOn() throws Exception {
        click("start");
        waitForTime(2);
        click("pause");
        Thread.sleep(100);
        int time = (int) get("time");
        Thread.sleep(200);
        assertEquals(time, (int) get("time"));
        click("cont.");
        waitForTime(time + 3);
        click("pause");                     // the label is back to pause
    }

    @Test
    void stepOnlyWhileRunningAndPaused() throws Exception {
        click("step");                      // before start
        assertEquals(0, (int) get("time"));
        set("delay", Integer.MAX_VALUE);    // the worker takes one step, then sleeps
        click("start");
        // With the huge delay, the worker stops after this first step, so later changes to time
        // come only from step clicks.
        waitForTime(1);
        click("step");                      // running but not paused
        // Step is ignored here because the run is not paused, so time stays at 1.
        assertEquals(1, (int) get("time"));
        click("pause");
        click("step");
        assertEquals(2, (int) get("time"));
        click("step");
        assertEquals(3, (int) get("time"));
        click("end");                       // paused but not running
        click("step");
        assertEquals(3, (int) get("time"));
    }

    @Test
    void pulseAndSinusoidalSources() throws Exception {
        click("pulse");
        click("pause");
        click("start");
        steps(100);
        // At step 100, t = π·28/128 ≈ 0.687, and the expected pulse is about 1.25·0.687·e^(-0.236)
        // ≈ 0.68.
        double t = Math.PI * (128 - 100) / 128;
        assertEquals(1.25 * t * Math.exp(-t * t / 2), eField()[300], 1e-12);
        click("sinusoidal");
        steps(1);
        // Switching the source mid-run takes effect on the very next step, which is step 101 of
        // the sine with a period of 128.
        assertEquals(Math.sin(2 * Math.PI * 101 / 128), eField()[300], 1e-12);
    }

    @Test
    void wavelengthSliderSetsCycleAtOnce() throws Exception {
        click("pause");
        click("start");
        // The slider with range 32 to 256 changes cycle at once. Sixteen steps later, cell 300
        // holds sin(2π·16/64) = 1.
        slide(32, 256, 64);
        assertEquals(64, (int) get("cycle"));
        steps(16);
        assertEquals(1., eField()[300], 1e-12);
    }

    @Test
    void permittivitySliderTakenAtNextStart() throws Exception {
        // The slider with range 10 to 40 leaves repsr untouched until start. After start, the
        // whole slab 100 to 150 holds 0.125 instead of 0.5 / 3.
        slide(10, 40, 40);
        assertEquals(0.5 / 3, repsr()[120], 1e-12);
        click("start");
        assertEquals(0.125, repsr()[100], 1e-12);
        assertEquals(0.125, repsr()[150], 1e-12);
        assertEquals(0.5, repsr()[99], 1e-12);
    }

    @Test
    void slabSliderMovesDrawingAtOnceAndMaterialAtStart() throws Exception {
        // Moving the slab slider to 50 changes left and the drawn outline right away, with a width
        // of (150 − 50) · 2 = 200 pixels. Cell 50 keeps 0.5 until the next start.
        slide(0, 150, 50);
        assertEquals(50, (int) get("left"));
        assertEquals(200, redWidth());
        assertEquals(0.5, repsr()[50], 1e-12);
        click("start");
        assertEquals(0.5 / 3, repsr()[50], 1e-12);
        assertEquals(0.5, repsr()[49], 1e-12);
    }

    @Test
    void absorbingBoundariesLetThePulseLeave() throws Exception {
        slide(10, 40, 10);
        click("pulse");
        click("pause");
        click("start");
        steps(400);
        // After 400 steps the pulse is still inside the grid. After 1100 steps in total, almost
        // nothing is left, so the ends have absorbed it instead of reflecting it.
        assertTrue(spread() > 0.5);         // the pulse is on the grid
        steps(700);
        assertTrue(spread() < 0.002, "spread " + spread());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private double spread() throws Exception {
        // The extreme starting values ensure that the first element sets both min and max.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double e : eField()) {
            min = Math.min(min, e);
            max = Math.max(max, e);
        }
        return max - min;
    }

    /** Horizontal extent in pixels of the red slab outline in the off-screen buffer. */
    private int redWidth() throws Exception {
        AtomicReference<BufferedImage> copy = new AtomicReference<>();
        // The buffer is copied on the event thread so painting cannot change it during the scan.
        // Copying into TYPE_INT_RGB makes getRGB compare exactly with Color.RED.
        EventQueue.invokeAndWait(() -> {
            try {
                Image buffer = (Image) get("buffer");
                BufferedImage image = new BufferedImage(buffer.getWidth(null), buffer.getHeight(null),
                        BufferedImage.TYPE_INT_RGB);
                image.getGraphics().drawImage(buffer, 0, 0, null);
                copy.set(image);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        BufferedImage image = copy.get();
        int first = -1;
        int last = -1;
        // Columns are scanned left to right. first keeps the leftmost column that has any red
        // pixel, and last keeps the rightmost, so a one-column outline returns 0.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getRGB(x, y) == Color.RED.getRGB()) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
        }
        assertNotEquals(-1, first, "no red outline");
        return last - first;
    }

    private void waitForTime(int time) throws Exception {
        // Polling stops with a failure after 5 seconds, and the message reports the time that
        // stopped advancing.
        long end = System.currentTimeMillis() + 5000;
        while ((int) get("time") < time) {
            assertTrue(System.currentTimeMillis() < end, "time stays at " + get("time"));
            Thread.sleep(10);
        }
    }

    private void steps(int n) throws Exception {
        // All n clicks run inside one event-thread task, so each step's handler finishes before
        // the next click.
        EventQueue.invokeAndWait(() -> {
            AbstractButton step = button("step");
            for (int i = 0; i < n; i++) {
                step.doClick(0);            // no 68 ms pressed look per step
            }
        });
    }

    private void click(String text) throws Exception {
        // doClick holds the pressed look briefly and runs the handler. invokeAndWait returns only
        // after the handler is done.
        EventQueue.invokeAndWait(() -> button(text).doClick());
    }

    private void slide(int min, int max, int value) throws Exception {
        // Sliders have no text, so each is picked by its range. If two sliders shared a range, the
        // first one in tree order would be used.
        EventQueue.invokeAndWait(() -> ((JSlider) find(frame.getContentPane(),
                c -> c instanceof JSlider && ((JSlider) c).getMinimum() == min
                        && ((JSlider) c).getMaximum() == max)).setValue(value));
    }

    private AbstractButton button(String text) {
        return (AbstractButton) find(frame.getContentPane(),
                c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
    }

    /**
     * Containers are searched depth first, and each component is tested before its children. The
     * first match is returned, or null if nothing matches.
     */
    private static Component find(Container root, Predicate<Component> match) {
        for (Component c : root.getComponents()) {
            if (match.test(c)) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private double[] eField() throws Exception {
        return (double[]) get("eField");
    }

    private double[] repsr() throws Exception {
        return (double[]) get("repsr");
    }

    private Object get(String name) throws Exception {
        return field(name).get(frame);
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(frame, value);
    }

    private static Field field(String name) throws Exception {
        // The field is looked up again on every call, and only among fields that OneD itself
        // declares. setAccessible allows private fields to be read and set.
        Field f = OneD.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
