/*
 * Plays audio clips through one shared playback slot: starting a Sound stops whichever one is
 * tracked as playing. A priority-1 clip blocks later play calls until its duration in milliseconds
 * has passed. Turning sound off stops the current clip, and a clip that failed to load makes play
 * do nothing.
 */
import com.samsung.util.AudioClip;

public final class Sound {
    private static boolean enabled = true;
    private static Sound playing = null;
    private AudioClip clip = null;
    private int duration;
    private int priority;
    private static long blockedUntil = 0;

    public static void setEnabled(boolean _enabled) {
        if (enabled != _enabled) {
            stopPlaying();
            enabled = _enabled;
        }
    }

    public Sound() {
    }

    public Sound(String path) {
        this(path, 0, 0);
    }

    public Sound(String path, int duration, int priority) {
	try {
            this.clip = new AudioClip(1, path);
        } catch (Exception e) {
        }
        this.duration = duration;
        this.priority = priority;
    }

    public final static void stopPlaying() {
        if (playing != null) {
            playing.clip.stop();
            playing = null;
        }
    }

    public final void play() {
        if (!enabled) {
            return;
        }
        if (clip == null) {
            return;
        }

        long now = System.currentTimeMillis();

        // a clip with priority 1 cannot be interrupted until its duration has passed
        if ((playing != null) && (playing.priority == 1)) {
            // A priority-1 clip with duration 2000 started at 0 turns away a call at 1500 but not
            // one at 2000.
            if (now < blockedUntil) {
                return;
            }
        }

        stopPlaying();

        clip.play(1, 5);

        playing = this;
        // This deadline is set for every clip, but only a priority-1 clip checks it.
        blockedUntil = now + duration;
    }

}
