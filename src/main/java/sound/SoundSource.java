package sound;

/**
 * 
 * A loaded sound that can be played on a pooled OpenAL source.
 * 
 */
public interface SoundSource {
	/** Returns the source id for the currently playing instance of this sound, or -1 if the sound is not playing */
	int getSourceId();

	/** Returns the AL buffer that holds the sound */
	int getBufferId();

	/** Immediately stops playback of the sound. */
	void release();

	/**
	 * Returns true if the sound is playing.
	 */
	boolean isPlaying();

	/** Starts playing the sound */
	int play(float gain, float pitch, boolean loop);

	/** Starts playing the sound with the sound source relative to the listener */
	void playRelative(float gain, float pitch, boolean loop);

	/** Starts playing the sound at a specific position */
	int playAt(float gain, float pitch, boolean loop, float x, float y, float z);

	/** Starts playing the sound with a position and a direction */
	int playWithCone(float gain, float pitch, boolean loop, float x, float y, float z, float dirX, float dirY, float dirZ);

	/** Sets the playback position of the sound. */
	boolean setPlaybackPosition(float seconds);

	/** Returns the playback position of the sound. */
	float getPlaybackPosition();

	/** Sets the gain for this sound */
	void setGain(float gain);

	/** Sets the pitch of the sound */
	void setPitch(float pitch);

	/** Sets the position of the sound. Does nothing if the sound is playing relative to the listener. */
	void setPosition(float x, float y, float z);

	/** Sets the velocity for the sound. Does nothing if the sound is playing relative to the listener */
	void setVelocity(float x, float y, float z);

	/** Returns the length of the sound in seconds */
	float getDuration();

	/** Returns true if the sound is mono, false if it's stereo */
	boolean isMono();
}
