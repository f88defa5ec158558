package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Samsung phones' sound API, which no registry serves. It plays nothing: it checks
 * that the clip exists among the MIDlet's resources and prints one line for each play and stop, so a
 * run shows what sounded.
 */
public class AudioClip {
    private final String name;

    /**
     * Throws IOException when the named clip is not among the resources.
     */
    public AudioClip(int type, String name) throws IOException {
        InputStream stream = AudioClip.class.getResourceAsStream(name);
        if (stream == null) {
            throw new IOException("no clip " + name);
        }
        stream.close();
        this.name = name;
    }

    public void play(int loop, int volume) {
        System.out.println("AudioClip play " + name);
    }

    public void stop() {
        System.out.println("AudioClip stop " + name);
    }
}
