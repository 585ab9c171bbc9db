/*
 * Runs the messenger client as an applet: the first init lays out and sizes it, sets ImManager's
 * applet mode and owner and starts the client without automatic logon, while later inits only
 * restore windows. A static counter, raised by init and lowered by destroy, picks the path; stop
 * exits the client.
 */
package com.meltatra.im.client;

import java.applet.Applet;
import java.awt.FlowLayout;

import unnamed.ImManager;
import unnamed.WindowRegistry;

/**
 *  iIMApplet runs the messenger client as an applet.
 */
public class iIMApplet extends Applet
{     

    /**
     * Static, so shared across instances loaded by one class loader; 0 makes the next init run the
     * full startup.
     */
    static private int initCount = 0;
    
    
    public final void init() {
       
        super.init();
        
        if(initCount == 0) {
            System.out.println("*** Applet.init(), first time.");

            setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

            setSize(410,179);
            
            ImManager.appletMode = true;
            ImManager.applet = this;
            
            iIM.startWithAutoLogon(false);
        }
        else {
            System.out.println("*** Applet.init(), not the first time.");
            WindowRegistry.restoreWindows();
        }
        
        initCount++;

    }
    
    
    public static final void main(String [] args) {
        
    }
    
    public final void start() {
       
        System.out.println("****** STARTING APPLET NOW ******");
        
    }
    

    
    public final void stop() {
       
        System.out.println("****** STOPPING APPLET NOW ******");

        iIM.exit();
        
        super.stop();
        
    }
    
    
    public final void destroy() {
       
        System.out.println("****** DESTROYING APPLET NOW ******");
        
        super.destroy();
        
        // Kept at 0 or above; one init then one destroy returns it to 0, so the next init starts
        // the client afresh.
        if(initCount>0) {
            initCount--;
        }
        
    }
    
    
    public final void logUpdate() {
                        
        System.out.println("*** APPLET UPDATE ***");
                        
    }
    

    public final String getParameter(String param) {
                
        ImManager.debugLog( "GET PARAM " + param + " = " +super.getParameter(param));
        
        return super.getParameter(param);
        
    }


    
};
