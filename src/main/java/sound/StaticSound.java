package sound;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * 
 * Represents a playing sound attached to a specific source.
 * 
 */
public class StaticSound implements SoundSource {
	private static final class BufferInfo {
		int size;

		int bits;

		int channels;

		int frequency;
	}

	protected SoundManager				soundManager;
	protected int						bufferId;

	int									sourceId			= -1;

	int									channels;

	private float						duration;

	/**
	 * Shared by all instances and keyed by AL buffer id, so each buffer's properties are queried
	 * from OpenAL only once.
	 */
	private static Map<Integer, BufferInfo>	bufferInfoCache	= Collections.synchronizedMap(new HashMap<Integer, BufferInfo>());

	boolean								relativeMode		= false;

	/** Forgets the cached buffer properties, once the AL buffers they describe are deleted. */
	static void clearBufferInfoCache() {
		bufferInfoCache.clear();
	}

	/** Returns the source id for the currently playing instance of this sound, or -1 if the sound is not playing */
	@Override
	public int getSourceId() {
		return sourceId;
	}

	/** Returns true if the sound is playing relative to the listener */
	public boolean isRelativeMode() {
		return relativeMode;
	}

	StaticSound(SoundManager soundManager, int bufferId) {
		this.soundManager = soundManager;
		this.bufferId = bufferId;

		BufferInfo bufferInfo = bufferInfoCache.get(bufferId);
		if (bufferInfo == null) {
			bufferInfo = new BufferInfo();
			bufferInfo.size = AL10.alGetBufferi(bufferId, AL10.AL_SIZE);
			bufferInfo.bits = AL10.alGetBufferi(bufferId, AL10.AL_BITS);
			bufferInfo.channels = AL10.alGetBufferi(bufferId, AL10.AL_CHANNELS);
			bufferInfo.frequency = AL10.alGetBufferi(bufferId, AL10.AL_FREQUENCY);

			bufferInfoCache.put(bufferId, bufferInfo);
		}

		channels = bufferInfo.channels;

		// Bytes divided by bytes per sample gives the sample count across all channels, and
		// dividing by frequency and channels gives seconds. For 176400 bytes of 16-bit stereo at
		// 44100 Hz: 176400 / 2 = 88200, / 44100 = 2, / 2 = 1.0 s. Bits below 8 make bits / 8 zero,
		// and the integer division throws.
		duration = (float) (bufferInfo.size / (bufferInfo.bits / 8)) / bufferInfo.frequency / channels;
	}

	@Override
	public int getBufferId() {
		return bufferId;
	}

	/**
	 * Leaves duration and channels at 0. Subclasses that use this constructor set the other fields
	 * themselves.
	 */
	protected StaticSound() {

	}

	/** Immediately stops playback of the sound. */
	@Override
	public void release() {
		// if sound is playing, stop it
		if (sourceId != -1) {
			// relativeMode must match the play call that set sourceId, because the two kinds of
			// source are stopped through different manager methods.
			if (relativeMode)
				soundManager.stopRelativeSource(sourceId);
			else
				soundManager.stopSource(sourceId);
		}
	}

	/**
	 * Returns true if the sound is playing.
	 */
	@Override
	public boolean isPlaying() {
		if (sourceId != -1) {
			// verify that the sound is running in the source the sound was started in
			Integer playingBufferId = soundManager.getSourceBufferMap().get(sourceId);
			// Map null to -1 first, because the comparison below unboxes the value. Since bufferId
			// is an int, that comparison is by value.
			if (playingBufferId == null) playingBufferId = -1;

			// If the source now holds another buffer, this sound is no longer the one playing on
			// it.
			if (playingBufferId != bufferId) {
				return false;
			}

			if (relativeMode)
				return soundManager.isRelativeSourcePlaying(sourceId);
			else
				return soundManager.isSourcePlaying(sourceId);
		}
		return false;
	}

	/** Starts playing the sound */
	@Override
	public int play(float gain, float pitch, boolean loop) {
		relativeMode = false;
		sourceId = soundManager.playBuffer(bufferId, gain, pitch, loop);
		// Returns the AL source name, while sourceId keeps the manager's own index.
		return soundManager.getAlSource(sourceId);
	}

	/** Starts playing the sound with the sound source relative to the listener */
	@Override
	public void playRelative(float gain, float pitch, boolean loop) {
		relativeMode = true;
		sourceId = soundManager.playBufferRelative(bufferId, gain, pitch, loop);
	}

	/** Starts playing the sound at a specific position */
	@Override
	public int playAt(float gain, float pitch, boolean loop, float x, float y, float z) {
		relativeMode = false;
		sourceId = soundManager.playBufferPositioned(bufferId, gain, pitch, loop, x, y, z, 0f, 0f, 0f);
		return soundManager.getAlSource(sourceId);
	}

	/** Starts playing the sound with a position and a direction */
	@Override
	public int playWithCone(float gain, float pitch, boolean loop, float x, float y, float z, float dirX, float dirY, float dirZ) {
		relativeMode = false;
		sourceId = soundManager.playBufferPositioned(bufferId, gain, pitch, loop, x, y, z, dirX, dirY, dirZ);
		return soundManager.getAlSource(sourceId);
	}

	/** Sets the playback position of the sound. */
	@Override
	public boolean setPlaybackPosition(float seconds) {
		// Wraps the offset into the sound's length, so 6.0 s on a 2.5 s sound becomes 1.0 s. A
		// negative input stays negative.
		float pos = seconds % duration;

		AL10.alSourcef(soundManager.getAlSource(sourceId), AL11.AL_SEC_OFFSET, pos);
		// alGetError reports the earliest pending error, so an error left by an earlier AL call
		// also returns false.
		if (AL10.alGetError() != 0) {
			return false;
		}
		return true;
	}

	/** Returns the playback position of the sound. */
	@Override
	public float getPlaybackPosition() {
		return AL10.alGetSourcef(soundManager.getAlSource(sourceId), AL11.AL_SEC_OFFSET);
	}

	/** Sets the gain for this sound */
	@Override
	public void setGain(float gain) {
		if (sourceId < 0) return;
		if (relativeMode)
			soundManager.setRelativeGain(sourceId, gain);
		else
			soundManager.setGain(sourceId, gain);
	}

	/** Sets the pitch of the sound */
	@Override
	public void setPitch(float pitch) {
		if (sourceId < 0) return;

		if (relativeMode)
			soundManager.setRelativePitch(sourceId, pitch);
		else
			soundManager.setPitch(sourceId, pitch);
	}

	/** Sets the position of the sound. Does nothing if the sound is playing relative to the listener. */
	@Override
	public void setPosition(float x, float y, float z) {
		// make sure that we're not in non-positional mode
		if (relativeMode || sourceId < 0) return;

		soundManager.setPosition(sourceId, x, y, z);
	}

	/** Sets the velocity for the sound. Does nothing if the sound is playing relative to the listener */
	@Override
	public void setVelocity(float x, float y, float z) {
		// make sure that we're not in non-positional mode
		if (relativeMode || sourceId < 0) return;

		soundManager.setVelocity(sourceId, x, y, z);
	}

	/** Returns the length of the sound in seconds */
	@Override
	public float getDuration() {
		return duration;
	}

	/** Returns true if the sound is mono, false if it's stereo */
	@Override
	public boolean isMono() {
		if (channels == 1)
			return true;
		else
			return false;
	}
}
