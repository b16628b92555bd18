package sound;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.OpenALException;

/**
 * Plays one music stream on its own AL source. Fades and deferred starts are only state changes
 * until update() is called.
 */
public class MusicPlayer {
	private FadeState		fadeState;
	private PlaybackState	playbackState;
	private QueuedStream	stream;
	private int				fadeInSeconds;
	private int				fadeOutSeconds;
	private float			volume			= 1.0f;
	private float			trackVolume		= 1.0f;
	private long			playStartMillis;
	private int				alSource		= -1;

	private boolean			looping;
	private long			elapsedMillis;

	/**
	 * Fade multiplier, starting at 0. The stream gain is masterVolume * trackVolume * currentGain.
	 */
	private float			currentGain;
	/**
	 * 1.0 means there is no partial gain to resume from, so a fade-in starts from silence.
	 */
	private float			fadeBaseGain	= 1.0f;
	/**
	 * Fade time already elapsed when paused or stopped mid-fade. play() subtracts it from the
	 * clock.
	 */
	private long			pausedAtMillis;

	private static Logger	logger			= Logger.getLogger(MusicPlayer.class);

	private final String	musicId;

	public void start() {
		fadeState = FadeState.FADING_IN;
		playbackState = PlaybackState.START_PLAYBACK;
		elapsedMillis = 0;
		pausedAtMillis = 0;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float newVolume) {
		volume = newVolume;
	}

	public float getTrackVolume() {
		return trackVolume;
	}

	public void setTrackVolume(float newTrackVolume) {
		trackVolume = newTrackVolume;
	}

	public String getMusicId() {
		return musicId;
	}

	public MusicPlayer(List<QueuedStream.StreamBuffer> buffers, String musicId) throws IOException {
		this.musicId = musicId;
		// the sound manager must have been initialized before
		if (!SoundManager.getInstance().isInitialized()) {
			throw new RuntimeException("Must call SoundManager.getInstance().init() first");
		}

		IntBuffer buffer = BufferUtils.createIntBuffer(1);
		// Reading the error also clears it, so the read right after alGenSources reports that call
		// alone. A nonzero value skips configuring the source and aborts construction below.
		int err = AL10.alGetError();
		try {
			AL10.alGenSources(buffer);
			err = AL10.alGetError();
			if (err == AL10.AL_NO_ERROR) {
				alSource = buffer.get(0);
				AL10.alSourcei(alSource, AL10.AL_REFERENCE_DISTANCE, SoundManager.getInstance().getReferenceDistance());
				AL10.alSourcei(alSource, AL10.AL_MAX_DISTANCE, SoundManager.getInstance().getMaxDistance());
			}
		} catch (OpenALException e) {
			logger.error(e, e);
			if (alSource != -1) AL10.alDeleteSources(alSource);
			throw new RuntimeException("Error initializing music source", e);
		}
		if (err != AL10.AL_NO_ERROR) {
			throw new RuntimeException("Error initializing music source - AL error " + err);
		}

		logger.info("Creating streaming player for music with id [" + musicId + "]");
		stream = new QueuedStream(alSource, buffers);

		playbackState = PlaybackState.STOPPED;
	}

	public void rewind() {
		stream.seek(0f);
	}

	/**
	 * Call this method when trashing the music. Closes the stream and deletes its AL source.
	 * 
	 */
	public void dispose() {
		if (stream != null) {
			logger.info("Cleaning up music with id [" + getMusicId() + "]");
			stream.setStopRequested(true);
			try {
				stream.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			AL10.alDeleteSources(stream.getSourceId());
			// Clears any error from the delete so it does not surface in a later alGetError call.
			AL10.alGetError(); // flush errors
		}
		// After this, only methods that check stream for null, such as isPlaying and update, may
		// be called.
		stream = null;
	}

	public void setLooping(boolean loop) {
		stream.setLooping(loop);
	}

	public boolean isPlaying() {
		if (stream != null && stream.isPlaying()) {
			return true;
		}
		return false;
	}

	public void pause() {
		playbackState = PlaybackState.PAUSED;

		// Saving the elapsed fade time lets play() resume the fade where it stopped. If paused
		// 1200 ms into a fade, play() sets playStartMillis to now - 1200.
		if (fadeState != FadeState.NORMAL_PLAYBACK) {
			pausedAtMillis = elapsedMillis;
		}
	}

	public void stop() {
		playbackState = PlaybackState.STOPPED;

		if (fadeState != FadeState.NORMAL_PLAYBACK) {
			pausedAtMillis = elapsedMillis;
		}
	}

	public boolean isPaused() {
		if (playbackState == PlaybackState.PAUSED) return true;

		return false;
	}

	/** Seeks to the specified position in the stream */
	public void seek(float seconds) {
		stream.seek(seconds);
	}

	/** Returns the current playback position of the stream */
	public float getPlaybackPosition() {
		return stream.getPlaybackPosition();
	}

	/** Returns the length of the stream - raises an exception because streams do not have a fixed length */
	public int getLength() {
		throw new RuntimeException("streams have an unspecified length");
	}

	/** Starts fading in a stream by the specified number of seconds */
	public void fadeIn(int seconds) {
		// Reversing a fade-out starts the fade-in from the gain reached so far instead of from
		// zero.
		if ((fadeState == FadeState.FADING_OUT) || (fadeState == FadeState.FADING_OUT_PAUSE) || (fadeState == FadeState.FADING_OUT_STOP)) fadeBaseGain = currentGain;

		fadeInSeconds = seconds;
		fadeState = FadeState.FADING_IN;
		// When not yet playing, play() sets the fade clock instead.
		if (playbackState == PlaybackState.PLAYBACK) playStartMillis = System.nanoTime() / 1000000L;
	}

	/** Fades out the stream and stops it after the fade */
	public void fadeOutAndStop(int seconds) {
		beginFade(seconds);
		fadeState = FadeState.FADING_OUT_STOP;
	}

	/** Pauses the stream after the fade */
	public void fadeOutAndPause(int seconds) {
		beginFade(seconds);
		fadeState = FadeState.FADING_OUT_PAUSE;
	}

	/** Fades out the stream by the specified number of seconds */
	public void fadeOut(int seconds) {
		beginFade(seconds);
		fadeState = FadeState.FADING_OUT;
	}

	private void beginFade(int seconds) {
		// Reversing a fade-in starts the fade-out from the gain reached so far.
		if (fadeState == FadeState.FADING_IN) fadeBaseGain = currentGain;

		fadeOutSeconds = seconds;
		if (playbackState == PlaybackState.PLAYBACK) playStartMillis = System.nanoTime() / 1000000L;
	}

	/** Starts playing the current stream */
	public void play(boolean loop) {
		looping = loop;

		// If we're starting from a paused position when the playback stream is fading, reset the start playback time
		// to account for the paused time.
		if ((playbackState == PlaybackState.STOPPED || playbackState == PlaybackState.PAUSED || playbackState == PlaybackState.START_PLAYBACK || playbackState == PlaybackState.PLAYBACK)
			&& (fadeState == FadeState.FADING_IN || fadeState == FadeState.FADING_OUT || fadeState == FadeState.FADING_OUT_PAUSE || fadeState == FadeState.FADING_OUT_STOP)) {
			// Every playback state passes the first test, so only the fade state decides whether
			// the clock is shifted.
			playStartMillis = System.nanoTime() / 1000000L - pausedAtMillis;
			pausedAtMillis = 0;
		}

		if (playbackState == PlaybackState.STOPPED) {
			playbackState = PlaybackState.START_PLAYBACK;
		} else if (playbackState == PlaybackState.PAUSED) {
			playbackState = PlaybackState.PLAYBACK;
		}
	}

	/**
	 * Starts pending playback, advances the fade and feeds the stream. Should be called frequently.
	 */
	public void update(float masterVolume) {
		if (playbackState == PlaybackState.START_PLAYBACK && stream != null) {
			// Gain is set before the stream starts so the first buffers play at the fade's current
			// level.
			stream.setGains(volume, masterVolume * trackVolume * currentGain);

			try {
				stream.play(looping);
			} catch (IOException e) {
				logger.error(e, e);
			}
			// Moves to PLAYBACK even if starting the stream failed.
			playbackState = PlaybackState.PLAYBACK;
		}
		if (playbackState == PlaybackState.PLAYBACK) {
			if (fadeState == FadeState.FADING_IN) {
				elapsedMillis = System.nanoTime() / 1000000L - playStartMillis;
				if (elapsedMillis <= fadeInSeconds * 1000f) {
					float fadeProgress = elapsedMillis / (fadeInSeconds * 1000f);
					// A base below 1.0 resumes from a partial gain: base 0.4 at half progress
					// gives 0.7. Otherwise the ramp runs from 0 to 1.
					if (fadeBaseGain < 1.0f)
						currentGain = fadeBaseGain + ((1.0f - fadeBaseGain) * fadeProgress);
					else
						currentGain = fadeProgress;
				} else {
					currentGain = 1.0f;
					fadeBaseGain = 1.0f;
					fadeState = FadeState.NORMAL_PLAYBACK;
				}
			}
			if (fadeState == FadeState.FADING_OUT || fadeState == FadeState.FADING_OUT_PAUSE || fadeState == FadeState.FADING_OUT_STOP) {
				elapsedMillis = System.nanoTime() / 1000000L - playStartMillis;
				if (elapsedMillis <= fadeOutSeconds * 1000f) {
					float fadeProgress = elapsedMillis / (fadeOutSeconds * 1000f);
					// For example, base 1.0 with a 2 s fade and 500 ms elapsed gives 0.75.
					currentGain = fadeBaseGain * (1 - fadeProgress);
				} else {
					currentGain = 0f;
					fadeBaseGain = 1.0f;

					// Leaving PLAYBACK here still lets the zero gain below reach the stream during
					// this update.
					if (fadeState == FadeState.FADING_OUT_PAUSE) playbackState = PlaybackState.PAUSED;
					if (fadeState == FadeState.FADING_OUT_STOP) playbackState = PlaybackState.STOPPED;
					fadeState = FadeState.NORMAL_PLAYBACK;
				}
			}
			if (stream != null) {
				stream.setGains(volume, masterVolume * trackVolume * currentGain);
				stream.update();
			}
		}
	}

	/** Returns true if the music is currently fading in or out */
	public boolean isFading() {
		if (fadeState != FadeState.NORMAL_PLAYBACK) return true;

		return false;
	}

	/** Call this to determine whether you should discard this thing */
	public boolean isDone() {
		// Because of short-circuiting, stream is only dereferenced when playback is neither
		// stopped nor paused.
		if ((playbackState == PlaybackState.STOPPED) || (playbackState == PlaybackState.PAUSED) || stream.isFinished())
			return true;
		else
			return false;
	}

	/** Returns the AL source index associated with this object */
	public int getAlSource() {
		return alSource;
	}

	/** Returns an abstraction of the sound stream for this object */
	public QueuedStream getStream() {
		return stream;
	}

	public enum PlaybackState {
		START_PLAYBACK,
		PAUSED,
		STOPPED,
		PLAYBACK
	}

	public enum FadeState {
		FADING_OUT,
		FADING_IN,
		NORMAL_PLAYBACK,
		FADING_OUT_PAUSE,
		FADING_OUT_STOP
	}
}
