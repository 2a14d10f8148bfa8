/*
 * Stand-in for the Nokia UI API's Sound, the phone's audio device, which no registry serves. It
 * plays nothing and does not decode the tone bytes: it keeps whether it plays, and tells its
 * listener when a playing sound is stopped.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_STOPPED = 1;

    private boolean playing;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        if (playing) {
            playing = false;
            if (listener != null) {
                listener.soundStateChanged(this, SOUND_STOPPED);
            }
        }
    }
}
