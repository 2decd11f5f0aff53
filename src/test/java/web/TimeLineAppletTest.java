package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.Browser;
import host.CourseServer;

/**
 * Each test opens a lecture page in the browser stand-in, as the start does, and drives the applet
 * the way the page's player or a user would. The example lecture's ticks: 0 "Introduzione" (note 10),
 * 30 "Lucidi" (slide 11) and 60 "Un esempio svolto" (note 12), of 600 s.
 */
public class TimeLineAppletTest {
    /**
     * Gives each test a fresh empty folder, deleted afterwards; the missing-note test copies its
     * page there so that no content folder sits beside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by open and read by close, so every test must call open first or close fails on null.
     */
    private Browser browser;
    private TimeLineApplet applet;

    private void open(String page) throws Exception {
        this.browser = new Browser(page);
        this.applet = (TimeLineApplet) this.browser.applet;
    }

    @After
    public void close() throws Exception {
        // The timer is stopped before the window goes, since disposing a window does not stop a
        // Swing Timer and its polls would run on into later tests.
        onEdt(() -> {
            this.applet.pollingTimer.stop();
            this.browser.window.dispose();
            return null;
        });
    }

    /**
     * Runs the call on the event thread and waits for it; get rethrows anything the call threw,
     * wrapped in ExecutionException, so a failed assertion inside still fails the test. It must be
     * called off the event thread, where invokeAndWait throws.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Waits for the applet's next polls, up to a deadline.
     */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked every 50 ms on the event thread, the thread where the applet's
        // timer changes the fields, and the test fails once 5 s have passed without it holding.
        long deadline = System.currentTimeMillis() + 5000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > deadline) {
                fail("no " + what + " in 5 s");
            }
            Thread.sleep(50);
        }
    }

    private int player() {
        return (Integer) this.browser.eval("getTime()");
    }

    private void seek(int sec) {
        this.browser.eval("setTime(" + sec + ")");
    }

    /** The second in the time field, or -1 before the first poll. */
    private int shown() {
        String text = this.applet.timeText.getText();
        // LocalTime.parse reads the field as hours, minutes and seconds, so "00:00:45" gives 45.
        return text.isEmpty() ? -1 : LocalTime.parse(text).toSecondOfDay();
    }

    private static String page(JEditorPane pane) {
        // getPage is null before any page is set, and valueOf turns that into "null", so a
        // comparison fails instead of throwing.
        return String.valueOf(pane.getPage());
    }

    @Test
    public void startShowsLengthThenFirstTitleAndItsStaticNote() throws Exception {
        open("example/lecture.html");
        // Read at once, with no wait, because the length must already be shown once init and start
        // have run: 600 s is 00:10:00.
        assertEquals("00:10:00", this.applet.lenText.getText());
        until("first note", () -> this.applet.contentTitleText.getText().equals("Introduzione")
                && page(this.applet.noteEditorPane).equals(this.browser.getCodeBase() + "content/10.html"));
    }

    @Test
    public void pollFollowsThePlayerIntoALaterTick() throws Exception {
        open("example/lecture.html");
        seek(45);
        // The field never runs ahead of the player, and player is read after shown, so it bounds
        // it from above.
        until("second 45 of the tick at 30", () -> this.applet.contentTitleText.getText().equals("Lucidi")
                && shown() >= 45 && shown() <= player());
    }

    @Test
    public void otherContentOpensInTheContentFrame() throws Exception {
        open("example/lecture.html");
        seek(35);
        until("slide in the frame", () -> page(this.browser.contentFrame).equals(this.browser.getCodeBase() + "content/11.html"));
    }

    @Test
    public void serverModeAsksTheServletAndTheContentPage() throws Exception {
        int port;
        // Port 0 asks the system for a free port, which is released again for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CourseServer.main(new String[] {"example", String.valueOf(port)});
        String server = "http://127.0.0.1:" + port + "/";
        open(server + "lecture-server.html");
        // The ids in the query come from the parameters of lecture-server.html.
        until("servlet's note", () -> page(this.applet.noteEditorPane).equals(server + "NoteServlet?course_Id=1&courseEdition_Id=2&lecture_Id=3&content_Id=10"));
        seek(35);
        until("content page in the frame", () -> page(this.browser.contentFrame).equals(server + "content.jsp?content_Id=11"));
    }

    @Test
    public void buttonsMoveThePlayerTenSecondsAndRewindStopsAtZero() throws Exception {
        open("example/lecture.html");
        seek(40);
        until("second 40", () -> shown() >= 40);
        // Inside one event-thread call no poll runs between reading the field and clicking, so the
        // difference measures the button alone: from 40, forward puts the player at 50.
        assertEquals(Integer.valueOf(10), onEdt(() -> {
            int from = shown();
            this.applet.fwdBtn.doClick();
            return player() - from;
        }));
        assertEquals(Integer.valueOf(-10), onEdt(() -> {
            int from = shown();
            this.applet.rewBtn.doClick();
            return player() - from;
        }));
        seek(5);
        // From any second from 5 to 9, rewinding 10 would pass below zero, so the player must land
        // on 0.
        until("a second under 10", () -> shown() >= 5 && shown() < 10);
        assertEquals(Integer.valueOf(0), onEdt(() -> {
            this.applet.rewBtn.doClick();
            return player();
        }));
    }

    @Test
    public void clickOnTheBarSeeksToTheSecondUnderTheMouse() throws Exception {
        open("example/lecture.html");
        JComponent bar = this.applet.timeLine;
        assertEquals(Integer.valueOf(0), onEdt(() -> {
            int x = bar.getWidth() / 3;
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, x, 10, 1, false, MouseEvent.BUTTON1));
            // The expected second scales x to the 600 s length with integer division: with a width
            // of 300, x is 100 and the second is 200.
            return player() - 600 * x / bar.getWidth();
        }));
    }

    @Test
    public void hoverDrawsTheTitleOfTheTickUnderTheMouse() throws Exception {
        open("example/lecture.html");
        JComponent bar = this.applet.timeLine;
        onEdt(() -> {
            assertEquals(-1, labelEnd(bar));
            int x = bar.getWidth() / 2;
            // The bar is entered before the move. The middle of the bar is about second 300,
            // inside the tick at 60.
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_ENTERED, 0, 0, x, 10, 0, false));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_MOVED, 0, 0, x, 10, 0, false));
            // The label is "Seleziona:" and the title, drawn from x 7. The test allows 4 px
            // because the last glyph's rightmost blue pixel can fall short of its advance width.
            int end = 7 + bar.getFontMetrics(bar.getFont()).stringWidth("Seleziona:Un esempio svolto");
            int drawn = labelEnd(bar);
            assertTrue("label ends at " + drawn + ", its text at " + end, drawn <= end && drawn > end - 4);
            return null;
        });
    }

    /**
     * Paints the bar into an image and returns the rightmost x of blue in its bottom strip, where
     * the hover label goes, or -1.
     */
    private static int labelEnd(JComponent bar) {
        BufferedImage image = new BufferedImage(bar.getWidth(), bar.getHeight(), BufferedImage.TYPE_INT_RGB);
        bar.paint(image.getGraphics());
        int end = -1;
        // Scans the bottom 12 rows except the last one, and skips 2 px at each side.
        for (int y = bar.getHeight() - 12; y < bar.getHeight() - 1; y++) {
            for (int x = 2; x < bar.getWidth() - 2; x++) {
                if (image.getRGB(x, y) == Color.blue.getRGB()) {
                    end = Math.max(end, x);
                }
            }
        }
        return end;
    }

    @Test
    public void setTickSeeksThePlayerToTheTick() throws Exception {
        open("example/lecture.html");
        assertEquals(Integer.valueOf(60), onEdt(() -> {
            // Index 2 is the third tick, the one starting at second 60.
            this.applet.setTick(2);
            return player();
        }));
    }

    @Test
    public void missingNoteShowsErroreDialog() throws Exception {
        // No content folder exists beside the copy, so content/10.html cannot load.
        Path page = this.folder.getRoot().toPath().resolve("lecture.html");
        Files.copy(Paths.get("example/lecture.html"), page);
        open(page.toString());
        JDialog[] dialog = new JDialog[1];
        until("Errore dialog", () -> {
            for (Window window : Window.getWindows()) {
                // getWindows also lists windows that are hidden or disposed, so only a visible
                // dialog counts.
                if (window.isVisible() && window instanceof JDialog && ((JDialog) window).getTitle().equals("Errore")) {
                    dialog[0] = (JDialog) window;
                }
            }
            return dialog[0] != null;
        });
        onEdt(() -> {
            // A dialog made by JOptionPane holds the option pane as the first component of its
            // content pane.
            Object message = ((JOptionPane) dialog[0].getContentPane().getComponent(0)).getMessage();
            dialog[0].dispose();
            assertTrue(String.valueOf(message), String.valueOf(message).contains("content/10.html"));
            return null;
        });
    }

    @Test
    public void contentLoadsOnlyWhenTheSecondLeavesTheTick() throws Exception {
        open("example/lecture.html");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            seek(35);
            until("tick at 30", () -> this.applet.contentTitleText.getText().equals("Lucidi"));
            seek(45);
            until("second 45", () -> shown() >= 45);
            seek(61);
            until("note of the tick at 60", () -> page(this.applet.noteEditorPane).equals(this.browser.getCodeBase() + "content/12.html"));
        } finally {
            System.setOut(console);
        }
        // Exactly one line is expected: slide 11 is loaded once, although seconds 35 and 45 both
        // fall in its tick, and note 12 goes to the note pane without passing through
        // showDocument.
        assertEquals("content <- " + this.browser.getCodeBase() + "content/11.html" + System.lineSeparator(), printed.toString());
    }
}
