/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player is a
 * device, so this keeps the player's state and gain and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_STOPPED = 0;
    public static final int SOUND_PLAYING = 1;

    public Sound(byte data[], int type)
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    private int state;
    private int gain;
}
