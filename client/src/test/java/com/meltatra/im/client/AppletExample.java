package com.meltatra.im.client;

import com.meltatra.im.util.BrowserLauncher;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Plays the browser's part for iIMApplet: the page's parameters (given as key=value arguments, e.g.
 * server=localhost:49999 uid=alice token=alice), a frame as the page, and the applet life cycle: init and
 * start when the page opens, stop and destroy when it is closed. As the applet context it shows a document
 * (help, a link) the way the desktop client opens links; its other members hold nothing.
 */
public class AppletExample implements AppletStub, AppletContext {
    private final Properties parameters;
    private final URL codeBase;

    public AppletExample(Properties parameters) throws MalformedURLException {
        this.parameters = parameters;
        // Code base and document base are the same fixed URL; nothing is loaded from it.
        this.codeBase = new URL("http://localhost/");
    }

    /** Starts the applet as a browser does when its page opens. */
    public static iIMApplet start(Properties parameters) throws MalformedURLException {
        iIMApplet applet = new iIMApplet();
        // The stub must be set before init so getParameter works during init; init runs before
        // start, as in a browser.
        applet.setStub(new AppletExample(parameters));
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        Properties parameters = new Properties();
        for (int i = 0; i < args.length; i++) {
            // Splits at the first '=', so "a=b=c" gives key a and value b=c; an argument without
            // '=' gives eq = -1 and substring throws StringIndexOutOfBoundsException.
            int eq = args[i].indexOf('=');
            parameters.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        final iIMApplet applet = start(parameters);
        final Frame page = new Frame("iIMApplet");
        page.add(applet);
        // The frame takes the applet's size as it stands after init and start.
        page.setSize(applet.getSize());
        page.addWindowListener(new WindowAdapter() {
            // The applet is stopped before it is destroyed, then the process exits.
            public void windowClosing(WindowEvent e) {
                // leaving the page
                applet.stop();
                applet.destroy();
                page.dispose();
                System.exit(0);
            }
        });
        page.setVisible(true);
    }

    public boolean isActive() {
        // Always active, as the page never leaves.
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parameters.getProperty(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void showDocument(URL url, String target) {
        try {
            // The target is passed on to the launcher; an IOException is only printed.
            BrowserLauncher.openURL(url.toString(), target);
        } catch (IOException e) {
            System.out.println("AppletExample.showDocument(): " + e);
        }
    }

    public void showDocument(URL url) {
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

    public Enumeration getApplets() {
        return null;
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return null;
    }

    /**
     * Resize requests are ignored; the page keeps its size.
     */
    public void appletResize(int width, int height) {
    }
}
