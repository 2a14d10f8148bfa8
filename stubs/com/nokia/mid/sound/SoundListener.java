/*
 * Stand-in for the Nokia UI API's SoundListener, which no registry serves.
 */
package com.nokia.mid.sound;

public interface SoundListener {

    /**
     * event 1 means the sound stopped.
     */
    void soundStateChanged(Sound sound, int event);
}
