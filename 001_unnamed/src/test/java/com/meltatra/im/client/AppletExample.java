package com.meltatra.im.client;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Plays the browser's part for iIMApplet: the page's parameters (given as key=value arguments, e.g.
 * server=localhost:49999 uid=alice token=alice), a frame as the page, and the applet life cycle: init and
 * start when the page opens, stop and destroy when it is closed. There is no applet context (no browser to
 * show documents in).
 */
public class AppletExample implements AppletStub {
    private final Properties parameters;
    private final URL codeBase;

    public AppletExample(Properties parameters) throws MalformedURLException {
        this.parameters = parameters;
        this.codeBase = new URL("http://localhost/");
    }

    /** Starts the applet as a browser does when its page opens. */
    public static iIMApplet start(Properties parameters) throws MalformedURLException {
        iIMApplet applet = new iIMApplet();
        applet.setStub(new AppletExample(parameters));
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        Properties parameters = new Properties();
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        final iIMApplet applet = start(parameters);
        final Frame page = new Frame("iIMApplet");
        page.add(applet);
        page.setSize(applet.getSize());
        page.addWindowListener(new WindowAdapter() {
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
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
