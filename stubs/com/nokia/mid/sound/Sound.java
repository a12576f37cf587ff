/*
 * play only sets a flag and ignores loop, unlike Nokia's Sound, which plays the tone.
 */
package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound: the speaker is a device, so this keeps the tone data and
 * whether it is playing, and plays nothing.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    public byte[] data;
    public int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public int getState() {
        return playing ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
