// Stand-in for the browser Java plug-in's JSObject (LiveConnect), the applet's view of its page's
// JavaScript. Only the members the applet calls; the page is the applet's AppletContext, which
// host.Browser provides.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
    /**
     * Returns the JavaScript window of the page that holds the applet.
     */
    public static JSObject getWindow(Applet applet) {
        return (JSObject) applet.getAppletContext();
    }

    public abstract Object eval(String script);
}
