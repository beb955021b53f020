// Stand-in for Nokia's tone player (the phone's sound device): keeps its state, plays nothing.
package com.nokia.mid.sound;

public class Sound {
    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        // The state stays playing until stop is called; Nokia's Sound goes back to stopped when
        // its loops end.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
