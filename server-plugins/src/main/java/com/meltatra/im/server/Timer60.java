/*
 * Daemon thread that calls IMPSArchive60.submitRD every IMPSArchive60.SUBMIT_TIMER milliseconds
 * until any exception ends the loop.
 */
package com.meltatra.im.server;

class Timer60 extends Thread {
    Timer60() {
        setDaemon( true );
    }

    public void run() {
        try
        {
            while( true )
            {
                Thread.sleep( IMPSArchive60.SUBMIT_TIMER );
                IMPSArchive60.submitRD();
            }
        }
        catch( Exception e )
        {
            Log.out.printStackTrace( e );
        }
    }
}
