/*
 * Exercises the Retract drawing program end to end: start runs Retract.main, takes the displayable
 * frame titled "Retract", and reaches its Retract component and that component's DrawPanel.
 * Helpers run every action through EventQueue.invokeAndWait, so each test reads the panel's state
 * only after its events have been handled. Uncaught exceptions from any thread are collected and
 * must be absent when close runs after each test. One test starts a child JVM instead, to see that
 * closing the window ends the process.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the program as its users do: Retract.main opens the window, and each job is the event
 * that a click, a drag or a slider move gives.
 */
public class RetractTest {
    Frame frame;
    Retract applet;
    DrawPanel dp;
    final List<Throwable> thrown = new Vector<Throwable>();

    @Before
    public void start() throws Exception {
        // Exceptions on the event thread would not otherwise fail a test, so they are gathered
        // here; the list is a Vector because other threads add to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        Retract.main(new String[0]);
        // Frames disposed by earlier tests are no longer displayable, so only this test's window
        // matches; if several match, the last one wins.
        for (Frame f : Frame.getFrames())
            if (f.isDisplayable() && f.getTitle().equals("Retract"))
                frame = f;
        // Relies on the Retract component being the frame's first child.
        applet = (Retract) frame.getComponent(0);
        dp = applet.dp;
    }

    @After
    public void close() throws Exception {
        // An empty task waits until events queued earlier have run, so their exceptions are
        // recorded before the check below.
        onEdt(() -> {});
        frame.dispose();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Vector equality compares contents, so this passes only when nothing was thrown.
        assertEquals("exceptions on the event thread", new Vector<Throwable>(), thrown);
    }

    static void onEdt(Runnable r) throws Exception {
        // Blocks until the task has run; an exception from the task comes back wrapped in
        // InvocationTargetException and fails the caller.
        EventQueue.invokeAndWait(r);
    }

    /** Checks a checkbox of the controls and posts the action event a click gives. */
    void choose(String label) throws Exception {
        onEdt(() -> {
            for (Component c : applet.getComponents())
                if (c instanceof DrawControls)
                    for (Component b : ((DrawControls) c).getComponents())
                        if (b instanceof Checkbox && ((Checkbox) b).getLabel().equals(label)) {
                            ((Checkbox) b).setState(true);
                            // setState alone sends no event, so the old-style action event with
                            // Boolean.TRUE is posted as a click would.
                            b.postEvent(new Event(b, Event.ACTION_EVENT, Boolean.TRUE));
                        }
        });
    }

    void slide(Scrollbar s, int value) throws Exception {
        onEdt(() -> {
            s.setValue(value);
            // As with the checkbox, setValue does not notify the program, so the matching
            // SCROLL_ABSOLUTE event carries the new value.
            s.postEvent(new Event(s, Event.SCROLL_ABSOLUTE, Integer.valueOf(value)));
        });
    }

    void mouse(int id, int x, int y) throws Exception {
        // The arguments are target, time, id, x, y, key and modifiers; time, key and modifiers are
        // zero.
        onEdt(() -> dp.postEvent(new Event(dp, 0, id, x, y, 0, 0)));
    }

    void drag(int dx, int dy) throws Exception {
        // Every drag starts at (400, 200) and ends offset by (dx, dy), with a single drag event
        // carrying the whole move.
        mouse(Event.MOUSE_DOWN, 400, 200);
        mouse(Event.MOUSE_DRAG, 400 + dx, 200 + dy);
        mouse(Event.MOUSE_UP, 400 + dx, 200 + dy);
    }

    void paint() throws Exception {
        onEdt(() -> dp.paint(dp.getGraphics()));
    }

    double[][] view() {
        double[][] a = new double[4][];
        for (int i = 0; i < 4; i++)
            a[i] = dp.view.a[i].clone();
        return a;
    }

    /** The colours painted into the drawing's off-screen image. */
    Set<Integer> colours() throws Exception {
        Set<Integer> found = new HashSet<Integer>();
        // The image is read on the event thread so that no paint runs while it is scanned.
        BufferedImage image = (BufferedImage) dp.workImage;
        onEdt(() -> {
            for (int x = 0; x < dp.w; x++)
                for (int y = 0; y < dp.h; y++)
                    found.add(image.getRGB(x, y) & 0xffffff);
        });
        return found;
    }

    @Test
    public void startOpensTheWindowWithTheShadedSurfaceItsBoundaryAndTheCurve() throws Exception {
        assertTrue(frame.isShowing());
        assertTrue(dp.getWidth() >= dp.w && dp.getHeight() >= dp.h);
        Set<Integer> found = colours();
        // Drawing may arrive late, so the image is scanned again up to 100 times at 100 ms
        // intervals, about ten seconds, until the green curve shows.
        for (int tries = 0; tries < 100 && !found.contains(0x00ff00); tries++) {
            Thread.sleep(100);
            found = colours();
        }
        int greys = 0;
        for (int rgb : found)
            if (rgb != 0 && rgb != 0xffffff && rgb == (rgb & 0xff) * 0x010101)
                greys++;
        assertTrue("green curve", found.contains(0x00ff00));
        assertTrue("black boundary", found.contains(0));
        assertTrue("shaded facets", greys > 1);
    }

    /** Run in a child JVM: starts the program and closes its window as the window manager does. */
    public static class CloseMain {
        public static void main(String[] arg) throws Exception {
            Retract.main(arg);
            // Posting WINDOW_CLOSING to the system queue is what a window manager's close button
            // produces.
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new WindowEvent(Frame.getFrames()[0], WindowEvent.WINDOW_CLOSING));
        }
    }

    @Test
    public void closingTheWindowEndsTheProgram() throws Exception {
        // Uses the running JVM's java executable and class path, so the child sees the same
        // classes.
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-cp", System.getProperty("java.class.path"),
                CloseMain.class.getName()).inheritIO().start();
        try {
            // waitFor returns false on timeout; the finally block kills the child if it is still
            // running.
            assertTrue("the program ended", p.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void dragTurnsMovesScalesOrSpinsTheViewAndAClickLeavesIt() throws Exception {
        double[][] a = view();
        // A press and release at the same point moves nothing, so the view must stay exactly
        // equal.
        mouse(Event.MOUSE_DOWN, 400, 200);
        mouse(Event.MOUSE_UP, 400, 200);
        assertArrayEquals(a, view());

        // Rotate, the default: a rightward drag of 60 turns 0.2 radians about the screen's
        // vertical, mixing the depth row into the x row and leaving the y row alone.
        drag(60, 0);
        double[][] b = view();
        for (int j = 0; j < 3; j++)
            assertEquals(Math.cos(.2) * a[0][j] + Math.sin(.2) * a[2][j], b[0][j], 1e-9);
        assertArrayEquals(a[1], b[1], 1e-9);

        choose("Translate");
        drag(10, 20);
        a = b;
        b = view();
        // Translation moves the view's last column by the drag, here +10 in x and +20 in y.
        assertEquals(a[0][3] + 10, b[0][3], 1e-9);
        assertEquals(a[1][3] + 20, b[1][3], 1e-9);

        choose("Scale");
        drag(50, 0);
        a = b;
        b = view();
        // A 50-pixel drag scales by 1.1, checked on one entry.
        assertEquals(a[1][2] * 1.1, b[1][2], 1e-9);

        // 150 pixels spin a quarter turn: the x row takes the y row, the y row the negated x row.
        choose("Spin");
        drag(150, 0);
        a = b;
        b = view();
        for (int j = 0; j < 3; j++) {
            assertEquals(a[1][j], b[0][j], 1e-9);
            assertEquals(-a[0][j], b[1][j], 1e-9);
        }
        paint();
    }

    @Test
    public void finenessRebuildsTheSurface() throws Exception {
        for (int fineness : new int[] {1, 2, 4, 8, 16}) {
            choose("" + fineness);
            assertEquals(fineness, dp.fineness);
            // The boundary holds 100 points per fineness step plus one, e.g. fineness 4 gives 401.
            assertEquals(100 * fineness + 1, dp.BdryPointCount);
            paint();
        }
    }

    @Test
    public void ringHeightSliderRebuildsTheSurface() throws Exception {
        slide(applet.htSlider, 30);
        // Slider value 30 gives .5 - .5·30/99 ≈ 0.3485.
        assertEquals(.5 - .5 * 30 / 99, dp.RingHeight, 1e-12);
        assertEquals(dp.RingHeight, dp.BdryPoints[dp.rustart + 1].z, 1e-12);
        paint();
    }

    @Test
    public void curveSliderMovesTheCurveAndWrapsAtItsEnd() throws Exception {
        slide(applet.retractSlider, 300);
        slide(applet.curveSlider, 200);
        // Curve value 200 gives 0.25; moving it resets the retract slider to 0, and 799 wraps the
        // parameter back to 0.
        assertEquals(.25, dp.curveParam, 0);
        assertEquals(0, applet.retractSlider.getValue());
        assertTrue(dp.CurvePointCount > 0);
        paint();
        slide(applet.curveSlider, 799);
        assertEquals(0, dp.curveParam, 0);

        // Just past the middle at fineness 1 the curve meets the last triple point.
        choose("1");
        slide(applet.curveSlider, 401);
        assertTrue(dp.CurvePointCount > 0);
        paint();
    }

    @Test
    public void retractSliderSetsTheStageAndPutsTheCurveBack() throws Exception {
        slide(applet.curveSlider, 200);
        slide(applet.retractSlider, 400);
        assertEquals(0, dp.curveParam, 0);
        assertEquals(0, applet.curveSlider.getValue());
        paint();
        // The stage is read after painting; slider 400 gives stage 37 and slider 0 gives -250.
        assertEquals(37, dp.retract_stage);
        // Past stage 0 the drag line's middle point stands on the boundary's start.
        assertEquals(dp.BdryPoints[0].ix, dp.DragPoints[50].ix);
        assertEquals(dp.BdryPoints[0].iy, dp.DragPoints[50].iy);
        slide(applet.retractSlider, 0);
        paint();
        assertEquals(-250, dp.retract_stage);
        // Below stage 0 the line still follows the slider towards the boundary.
        int far = dp.DragPoints[50].ix;
        slide(applet.retractSlider, 100);
        paint();
        assertTrue(dp.retract_stage < 0);
        assertTrue(Math.abs(dp.DragPoints[50].ix - dp.BdryPoints[0].ix) < Math.abs(far - dp.BdryPoints[0].ix));
    }

    @Test
    public void mouseModeRefusesAValueOutsideTheFourModes() {
        dp.setMouseMode(DrawPanel.MM_SCALE);
        try {
            // 5 is outside the four modes, so an IllegalArgumentException is expected and the mode
            // must stay scale.
            dp.setMouseMode(5);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(DrawPanel.MM_SCALE, dp.mouse_mode);
        }
    }

    @Test
    public void quickSortOrdersFacetsByDepth() {
        // Repeated and negative depths test that equal keys sort correctly and the result never
        // decreases.
        double[] depths = {3, -1, 3, 0, 7, -1, 2, 3};
        Facet[] b = new Facet[depths.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = new Facet();
            b[i].midz = depths[i];
        }
        dp.QuickSort(b, 0, b.length - 1);
        for (int i = 1; i < b.length; i++)
            assertTrue(b[i - 1].midz <= b[i].midz);
    }
}
