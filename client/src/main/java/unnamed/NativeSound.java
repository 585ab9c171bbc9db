/*
 * Plays a sound file or URL as a Java Sound clip that closes itself when playback stops; errors
 * are printed, not thrown.
 */
package unnamed;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Plays sound files (.wav, .au) through Java Sound; playing does not wait for the end.
 */
public final class NativeSound {
    private NativeSound() {
    }

    public static final void playFile(String path) {
        try {
            // A relative path is resolved against the working directory when turned into a file
            // URL.
            playUrl(new File(path).toURI().toURL());
        } catch (MalformedURLException e) {
            System.out.println("NativeSound.playFile(): " + path + ": " + e);
        }
    }

    public static final void playUrl(URL url) {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(url);
            final Clip clip = AudioSystem.getClip();
            // The listener is added before start so the STOP event is caught; closing the clip
            // then frees its audio line.
            clip.addLineListener(new LineListener() {
                public void update(LineEvent e) {
                    if (e.getType() == LineEvent.Type.STOP) {
                        clip.close();
                    }
                }
            });
            clip.open(in);
            clip.start();
        } catch (Exception e) {
            System.out.println("NativeSound.playUrl(): " + url + ": " + e);
        }
    }
}
