/*
 * Shows a seekable timeline for a lecture player that lives in the surrounding web page, and keeps
 * a content pane or browser frame in step with it. init reads tick descriptors from applet
 * parameters, then a Swing timer every 500 ms asks the page's JavaScript for the player's second
 * and hands it to setTime, which finds the tick covering that second, loads its content when the
 * tick changes and moves the timeline cursor. The seek buttons, setTick and timeline clicks go the
 * other way, calling the page's setTime; clicks and setTick change only the player, so the applet
 * catches up on the next poll. The tick search assumes ticks are listed in ascending time order.
 */
package web;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.AbstractDocument;

import netscape.javascript.JSObject;

public class TimeLineApplet extends Applet {
    Border border1;
    Border border2;
    Border border3;
    BorderLayout borderLayout1;
    BorderLayout borderLayout2;
    BorderLayout borderLayout3;
    private String contentFrame;
    private String contentServlet;
    JPanel contentTitlePanel;
    JTextField contentTitleText;
    /**
     * Last second passed to setTime; the seek buttons step from it and the info field shows it.
     */
    private int curSec;
    /**
     * Index into theTick of the tick whose content is showing; -1 until the first load, so the
     * first second that falls inside any tick always loads content.
     */
    private int curTickIndex;
    private SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    JButton fwdBtn;
    GridLayout gridLayout1;
    GridLayout gridLayout2;
    JPanel infoPanel;
    private JSObject jsobject;
    JTextField lenText;
    JEditorPane noteEditorPane;
    JScrollPane noteScrollPane;

    Timer pollingTimer;
    JButton rewBtn;
    /**
     * When true, content comes from prebuilt HTML pages in a folder named by contentFrame beside
     * the code base instead of from the server.
     */
    private boolean staticVersion = false;
    /**
     * Empty until init fills it, so tick lookups made before then return -1 and paint no markers.
     */
    private LightTick[] theTick;
    TimeLine timeLine;
    JPanel timeLinePanel;
    JPanel timePanel;
    JTextField timeText;

    public TimeLineApplet() {
        this.timeLine = new TimeLine(this);
        this.noteScrollPane = new JScrollPane();
        this.noteEditorPane = new JEditorPane();
        this.borderLayout1 = new BorderLayout();
        this.timeLinePanel = new JPanel();
        this.fwdBtn = new JButton(">");
        this.rewBtn = new JButton("<");
        this.borderLayout2 = new BorderLayout();
        this.infoPanel = new JPanel();
        this.timeText = new JTextField();
        this.lenText = new JTextField();
        this.contentTitleText = new JTextField();
        this.contentTitlePanel = new JPanel();
        this.borderLayout3 = new BorderLayout();
        this.timePanel = new JPanel();
        this.gridLayout1 = new GridLayout();
        this.gridLayout2 = new GridLayout();
        // Not started here; init starts it last, once jsobject and the ticks exist, because each
        // tick reads the player time through jsobject.
        this.pollingTimer = new Timer(500, new PlayerActionListener());
        this.theTick = new LightTick[0];
        // A second count N becomes a Date of N*1000 ms after the epoch, and GMT makes it print as
        // elapsed time: 3725 prints 01:02:05, and hours wrap after 24.
        this.df.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.curTickIndex = -1;
    }

    /**
     * Updates local state first so the cursor and content move at once, then seeks the player;
     * nothing caps the result at the total length.
     */
    void fwdBtn_actionPerformed(ActionEvent e) {
        setTime(this.curSec + 10);
        setPlayerTime(this.curSec);
    }

    private String getParameter(String key, String def) {
        return getParameter(key) != null ? getParameter(key) : def;
    }

    /**
     * Evaluates getTime() in the page's window and expects a Java Integer back; the poll timer
     * calls this every 500 ms.
     */
    public int getPlayerTime() {
        return ((Integer) this.jsobject.eval("getTime()")).intValue();
    }

    /**
     * Parameters bgColor, totSec, tickCount, tick0 to tick(n-1) and standalone must all be
     * present, and the numeric ones must parse, or init throws before the timer starts; bgColor is
     * a decimal RGB integer.
     */
    public void init() {
        setBackground(new Color(Integer.parseInt(getParameter("bgColor"))));
        jbInit();
        int totSec = Integer.parseInt(getParameter("totSec"));
        int tickCount = Integer.parseInt(getParameter("tickCount"));
        this.theTick = new LightTick[tickCount];
        for (int i = 0; i < tickCount; i++) {
            this.theTick[i] = new LightTick(getParameter("tick" + i));
        }
        this.timeLine.setTotSec(totSec);
        this.contentFrame = getParameter("contentFrame");
        this.contentServlet = getParameter("contentServlet");
        this.staticVersion = getParameter("standalone").equals("true");
        // The total length is formatted once; only the current-time field changes later.
        this.lenText.setText(this.df.format(new Date(totSec * 1000)));
        this.jsobject = JSObject.getWindow(this);
        this.pollingTimer.start();
    }

    /**
     * Builds the layout: a north row holding the timeline between the rewind and forward buttons,
     * a row under it with the content title and the current and total time fields, and the note
     * pane filling the center.
     */
    public void jbInit() {
        this.border1 = BorderFactory.createLineBorder(Color.blue, 1);
        this.border2 = BorderFactory.createLineBorder(Color.blue, 1);
        this.border3 = BorderFactory.createLineBorder(Color.blue, 1);
        setLayout(this.borderLayout2);
        this.noteEditorPane.setBorder(null);
        // HTML content type so note pages loaded by setTime render as HTML rather than plain text.
        this.noteEditorPane.setContentType("text/html");
        this.noteScrollPane.setBorder(this.border3);
        this.fwdBtn.addActionListener(new TimeLineApplet_fwdBtn_actionAdapter(this));
        this.rewBtn.addActionListener(new TimeLineApplet_rewBtn_actionAdapter(this));
        this.borderLayout2.setVgap(4);
        this.rewBtn.setAlignmentY(0.5f);
        this.rewBtn.setPreferredSize(new Dimension(41, 45));
        this.fwdBtn.setPreferredSize(new Dimension(41, 45));
        this.timeText.setBackground(UIManager.getColor("Button.background"));
        this.timeText.setForeground(Color.black);
        this.timeText.setMinimumSize(new Dimension(6, 21));
        this.timeText.setPreferredSize(new Dimension(56, 21));
        this.timeText.setSelectedTextColor(Color.gray);
        this.timeText.setText("");
        this.timeText.setScrollOffset(0);
        this.infoPanel.setLayout(this.borderLayout3);
        this.lenText.setBackground(UIManager.getColor("Button.background"));
        this.lenText.setPreferredSize(new Dimension(76, 21));
        this.lenText.setSelectedTextColor(Color.gray);
        this.lenText.setScrollOffset(0);
        this.contentTitleText.setBackground(UIManager.getColor("Button.background"));
        this.contentTitleText.setPreferredSize(new Dimension(66, 21));
        this.contentTitlePanel.setLayout(this.gridLayout1);
        this.timePanel.setLayout(this.gridLayout2);
        this.contentTitlePanel.setAlignmentX(0.5f);
        add(this.timeLinePanel, "North");
        add(this.noteScrollPane, "Center");
        this.noteScrollPane.getViewport().add(this.noteEditorPane, null);
        this.timeLinePanel.setLayout(this.borderLayout1);
        this.timeLinePanel.add(this.timeLine, "Center");
        this.timeLinePanel.add(this.rewBtn, "West");
        this.timeLinePanel.add(this.fwdBtn, "East");
        this.timeLinePanel.add(this.infoPanel, "South");
        this.infoPanel.add(this.contentTitlePanel, "Center");
        this.contentTitlePanel.add(this.contentTitleText, null);
        this.infoPanel.add(this.timePanel, "East");
        this.timePanel.add(this.timeText, null);
        this.timePanel.add(this.lenText, null);
    }

    /**
     * Synchronized so the time field and the title change together; the title is kept unchanged
     * while no valid tick is selected.
     */
    private synchronized void refreshInfo() {
        this.timeText.setText(this.df.format(new Date(this.curSec * 1000)));
        if (this.curTickIndex >= 0 && this.curTickIndex < this.theTick.length) {
            this.contentTitleText.setText(this.theTick[this.curTickIndex].getContent_Title());
        }
    }

    /**
     * Can go below zero; then no tick covers the second and no content loads, though the cursor
     * and time field still move.
     */
    void rewBtn_actionPerformed(ActionEvent e) {
        setTime(this.curSec - 10);
        setPlayerTime(this.curSec);
    }

    public void setPlayerTime(int sec) {
        // The second is spliced into a JavaScript call, so 90 runs setTime(90) in the page.
        this.jsobject.eval("setTime(" + sec + ")");
    }

    /**
     * Only seeks the player to the tick's start; the content and cursor follow on the next poll.
     */
    public void setTick(int tick) {
        int newSec = this.theTick[tick].getTime();
        setPlayerTime(newSec);
    }

    public void setTime(int sec) {
        URL url = null;
        this.curSec = sec;
        // Content is reloaded only when the new second leaves the current tick's interval: before
        // its start, or strictly past the next tick's start. With no tick chosen yet (-1), it
        // always loads, but a second before the first tick (a rewind past 0) loads nothing.
        // Otherwise the 500 ms poll would reload the same page every time. Example:
        // ticks at 0, 30, 60 with index 1: second 45 keeps index 1, second 61 moves it to 2.
        if (tickIndexAtSec(sec) >= 0 && (this.curTickIndex < 0 || this.curSec < this.theTick[this.curTickIndex].getTime() || (this.curTickIndex < this.theTick.length - 1 && this.curSec > this.theTick[this.curTickIndex + 1].getTime()))) {
            // A rewind into an earlier tick lands here too, since the second is then below the
            // current tick's start.
            this.curTickIndex = tickIndexAtSec(sec);
            // Note content is loaded into the editor pane inside the applet; any other class is
            // opened in the browser frame named by contentFrame.
            if (this.theTick[this.curTickIndex].content_ClassName.equals("core.Note")) {
                try {
                    LightTick tick = this.theTick[this.curTickIndex];
                    if (this.staticVersion) {
                        // The static page is the tick's content id plus .html inside the
                        // contentFrame folder under the code base, so content id 42 becomes
                        // contentFrame/42.html.
                        url = new URL(getCodeBase().toExternalForm() + this.contentFrame + "/" + this.theTick[this.curTickIndex].content_Id + ".html");
                    } else {
                        // The servlet URL is resolved against the code base and carries the tick's
                        // four ids as query parameters.
                        url = new URL(getCodeBase(), this.contentServlet + "?course_Id=" + tick.course_Id + "&courseEdition_Id=" + tick.courseEdition_Id + "&lecture_Id=" + tick.lecture_Id + "&content_Id=" + tick.content_Id);
                    }
                    // A negative priority makes setPage open the page before it returns, so a page
                    // that cannot be opened reaches the catch below instead of a background loader.
                    ((AbstractDocument) this.noteEditorPane.getDocument()).setAsynchronousLoadPriority(-1);
                    this.noteEditorPane.setPage(url);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                try {
                    if (this.staticVersion) {
                        url = new URL(getCodeBase().toExternalForm() + this.contentFrame + "/" + this.theTick[this.curTickIndex].content_Id + ".html");
                    } else {
                        // Here contentFrame also names a JSP page, giving
                        // contentFrame.jsp?content_Id=42 for content id 42.
                        url = new URL(getCodeBase(), this.contentFrame + ".jsp?content_Id=" + this.theTick[this.curTickIndex].content_Id);
                    }
                } catch (MalformedURLException ex2) {
                    JOptionPane.showMessageDialog(this, ex2.getMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
                }
                getAppletContext().showDocument(url, this.contentFrame);
            }
        }
        // The cursor and info fields are refreshed on every call, whether or not content was
        // reloaded.
        this.timeLine.setTime(this.curSec);
        refreshInfo();
    }

    /**
     * Scans backward from the last tick and returns the last one starting at or before sec, or -1
     * when the list is empty or sec precedes every tick; with ticks at 0, 30, 60, second 45 gives
     * 1 and second -5 gives -1.
     */
    private int tickIndexAtSec(int sec) {
        if (this.theTick.length <= 0) {
            return -1;
        }
        int index = this.theTick.length - 1;
        while (index >= 0 && sec < this.theTick[index].getTime()) {
            index--;
        }
        return index;
    }

    class PlayerActionListener implements ActionListener {
        /**
         * Runs on the Swing event thread each time the timer fires, so content loading and repaint
         * happen there.
         */
        public void actionPerformed(ActionEvent evt) {
            TimeLineApplet.this.setTime(TimeLineApplet.this.getPlayerTime());
        }
    }

    class TimeLineApplet_fwdBtn_actionAdapter implements ActionListener {
        TimeLineApplet adaptee;

        TimeLineApplet_fwdBtn_actionAdapter(TimeLineApplet adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            this.adaptee.fwdBtn_actionPerformed(e);
        }
    }

    class TimeLineApplet_rewBtn_actionAdapter implements ActionListener {
        TimeLineApplet adaptee;

        TimeLineApplet_rewBtn_actionAdapter(TimeLineApplet adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            this.adaptee.rewBtn_actionPerformed(e);
        }
    }

    /**
     * One timeline entry parsed from a tick parameter; its time is the second at which its content
     * starts.
     */
    private class LightTick implements Serializable {
        private String content_ClassName;
        private int content_Id;
        private String content_Title;
        private int courseEdition_Id;
        private int course_Id;
        private int lecture_Id;
        private String noteText;
        private int time;

        /**
         * Expects seven semicolon-separated fields in order: course, edition, lecture and content
         * ids, start second, title and content class name, as in 1;2;3;42;90;Intro;core.Note.
         * StringTokenizer skips empty fields, so an empty title shifts the rest and fails.
         */
        public LightTick(String exportString) {
            StringTokenizer st = new StringTokenizer(exportString, ";");
            this.course_Id = Integer.parseInt(st.nextToken());
            this.courseEdition_Id = Integer.parseInt(st.nextToken());
            this.lecture_Id = Integer.parseInt(st.nextToken());
            this.content_Id = Integer.parseInt(st.nextToken());
            this.time = Integer.parseInt(st.nextToken());
            this.content_Title = st.nextToken();
            this.content_ClassName = st.nextToken();
        }

        public LightTick() {
        }

        public String getContent_Title() {
            return this.content_Title;
        }

        public int getTime() {
            return this.time;
        }
    }

    /**
     * Draws the track, tick markers, a red cursor at the current second and a title hint for the
     * tick under the mouse; pressing the mouse seeks the player to the pressed second.
     */
    private static class TimeLine extends JPanel implements MouseListener, MouseMotionListener {
        private int curSec;
        private int lastMouseX;
        private boolean mouseIn;
        private TimeLineApplet ownerApplet;
        private int totSec;

        public TimeLine(TimeLineApplet ownerApplet) {
            this.mouseIn = false;
            this.ownerApplet = ownerApplet;
            // Starts at 1 so any painting before setTotSec divides by 1 instead of 0.
            this.totSec = 1;
            this.curSec = 0;
            setBackground(Color.white);
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
            this.mouseIn = true;
        }

        public void mouseExited(MouseEvent e) {
            this.mouseIn = false;
        }

        /**
         * Draws the hint straight onto the component rather than through repaint, and only when
         * the pointer is over some tick.
         */
        public void mouseMoved(MouseEvent e) {
            this.lastMouseX = e.getX();
            int index = this.ownerApplet.tickIndexAtSec(pixToSec(this.lastMouseX));
            if (index >= 0) {
                Graphics g = getGraphics();
                g.setColor(Color.white);
                // Clearing the hint strip also wipes the lower part of the cursor, which is why
                // the cursor is drawn again below.
                g.fillRect(2, getHeight() - 12, getWidth() - 20, 11);
                g.setColor(Color.blue);
                g.drawString("Seleziona:" + this.ownerApplet.theTick[index].getContent_Title(), 7, getHeight() - 3);
                g.setColor(Color.red);
                g.fillRect((this.curSec * getWidth()) / this.totSec, 1, 2, getHeight() - 2);
                g.dispose();
            }
        }

        public void mousePressed(MouseEvent e) {
            // Only the player is moved; the applet learns the new second on its next poll.
            this.ownerApplet.setPlayerTime(pixToSec(e.getX()));
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void paint(Graphics g) {
            super.paint(g);
            g.setColor(Color.blue);
            g.fillRect(5, getHeight() / 2, getWidth() - 10, 2);
            g.setColor(Color.blue);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            // mouseIn keeps the hint drawn by mouseMoved from being lost when the whole component
            // repaints.
            if (this.mouseIn) {
                int index = this.ownerApplet.tickIndexAtSec(pixToSec(this.lastMouseX));
                if (index >= 0) {
                    g.drawString("Seleziona:" + this.ownerApplet.theTick[index].getContent_Title(), 7, getHeight() - 3);
                }
            }
            paintTimeStamps(g);
            g.setColor(Color.red);
            // The cursor x scales the current second to the width: second 300 of 1200 on a
            // 400-pixel track sits at pixel 100.
            g.fillRect((this.curSec * getWidth()) / this.totSec, 1, 2, getHeight() - 2);
        }

        public void paintTimeStamps(Graphics g) {
            // Starts at index 1, so the first tick gets no marker.
            for (int i = 1; i < this.ownerApplet.theTick.length; i++) {
                g.fillRect((this.ownerApplet.theTick[i].getTime() * getWidth()) / this.totSec, getHeight() / 2 - 5, 2, 12);
            }
        }

        private int pixToSec(int pix) {
            // Inverse of the cursor scaling with integer division: pixel 100 on a 400-pixel track
            // of 1200 seconds gives second 300.
            return (this.totSec * pix) / getWidth();
        }

        public void setTime(int sec) {
            this.curSec = sec;
            repaint();
        }

        public void setTotSec(int totSec) {
            // Does not repaint; init sets it before the first poll, whose setTime repaints.
            this.totSec = totSec;
        }
    }
}
