// Stand-in for the applet's host: a browser with the Java plug-in showing a lecture page. It reads the
// page's <applet> and <param> tags, creates the applet and is its stub and context, stands for the
// page's JavaScript window with its media player (plays from second 0, one second a second), and
// shows a pane for the page's content frame. Only what the applet uses.
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import netscape.javascript.JSObject;

public class Browser extends JSObject implements AppletContext, AppletStub {
    private static final Pattern TAG = Pattern.compile("<(applet|param)\\s([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern SET_TIME = Pattern.compile("setTime\\((-?\\d+)\\)");

    public final Applet applet;
    public final JEditorPane contentFrame = new JEditorPane();
    public final JFrame window;
    private final URL codeBase;
    private final Map<String, String> params = new HashMap<>();
    private volatile long playerStart;

    /**
     * Opens the page, a file path or an http URL, and starts its applet.
     */
    public Browser(String page) throws Exception {
        URL url = page.contains("://") ? new URL(page) : Paths.get(page).toUri().toURL();
        this.codeBase = new URL(url, ".");
        String html;
        try (InputStream in = url.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> appletTag = null;
        Matcher tag = TAG.matcher(html);
        while (tag.find()) {
            Map<String, String> attributes = new HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(tag.group(2));
            while (attribute.find()) {
                attributes.put(attribute.group(1), attribute.group(2));
            }
            if (tag.group(1).equals("applet")) {
                appletTag = attributes;
            } else {
                this.params.put(attributes.get("name"), attributes.get("value"));
            }
        }
        int height = Integer.parseInt(appletTag.get("height"));
        this.applet = (Applet) Class.forName(appletTag.get("code")).getDeclaredConstructor().newInstance();
        this.applet.setStub(this);
        this.applet.setPreferredSize(new Dimension(Integer.parseInt(appletTag.get("width")), height));
        JScrollPane frame = new JScrollPane(this.contentFrame);
        frame.setPreferredSize(new Dimension(400, height));
        this.window = new JFrame(url.toString());
        this.window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.window.add(this.applet, BorderLayout.WEST);
        this.window.add(frame, BorderLayout.CENTER);
        this.playerStart = System.currentTimeMillis();
        this.applet.init();
        this.applet.start();
        this.window.pack();
        this.window.setVisible(true);
    }

    public static void main(String[] args) throws Exception {
        new Browser(args[0]);
    }

    /**
     * The page's script: getTime() answers the player's second, setTime(N) seeks it to N.
     */
    public Object eval(String script) {
        long now = System.currentTimeMillis();
        Matcher setTime = SET_TIME.matcher(script);
        // Only these two scripts are understood here, and any other throws, whereas the plug-in's
        // JSObject runs any script in the page.
        if (script.equals("getTime()")) {
            return Integer.valueOf((int) ((now - this.playerStart) / 1000));
        }
        if (!setTime.matches()) {
            throw new IllegalArgumentException(script);
        }
        this.playerStart = now - Math.max(Integer.parseInt(setTime.group(1)), 0) * 1000L;
        return null;
    }

    public void showDocument(URL url, String target) {
        // The target is only printed; every target loads into the one content pane, where a
        // browser would use the named frame.
        System.out.println(target + " <- " + url);
        try {
            this.contentFrame.setPage(url);
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        // The page's folder, the same as the code base, whereas an applet host gives the URL of
        // the page itself.
        return this.codeBase;
    }

    public URL getCodeBase() {
        return this.codeBase;
    }

    public String getParameter(String name) {
        return this.params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * Ignored here, where a browser resizes the applet.
     */
    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return null;
    }

    /**
     * Does nothing here, where a browser would replace the page.
     */
    public void showDocument(URL url) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}
