package sound;

import java.io.IOException;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

/** Wraps a streaming sound source as a sound */
public class StreamingSound extends StaticSound {
	private QueuedStream	stream;
	private static Logger	logger	= Logger.getLogger(StreamingSound.class);

	public StreamingSound(QueuedStream stream, SoundManager soundManager, int sourceId) {
		this.stream = stream;
		this.soundManager = soundManager;
		this.sourceId = sourceId;
		// bufferId holds the AL source name, so getBufferId returns a source here. duration stays
		// 0 from the protected constructor.
		this.bufferId = soundManager.getAlSource(sourceId);
	}

	private void clearSource(int source) {
		// temporary links for convenience
		SoundManager sm = SoundManager.getInstance();

		// stop any sound currently playing on the source
		AL10.alSourceStop(sm.getAlSource(source));

		IntBuffer buffer = BufferUtils.createIntBuffer(1);

		// remove any buffers that happen to be queued
		int queued = AL10.alGetSourcei(sm.getAlSource(source), AL10.AL_BUFFERS_QUEUED);
		// Stopping first marks every queued buffer as processed, which OpenAL requires before it
		// will unqueue them.
		while (queued-- > 0)
			AL10.alSourceUnqueueBuffers(sm.getAlSource(source), buffer);

		// reset the state of the source
		AL10.alSourcei(sm.getAlSource(source), AL10.AL_BUFFER, 0);
	}

	/**
	 * Sets the playback position of the sound by seeking the stream.
	 */
	@Override
	public boolean setPlaybackPosition(float seconds) {
		// Seeks through the stream rather than the base class's AL_SEC_OFFSET, which would wrap
		// the offset by a duration of 0.
		return stream.seek(seconds);
	}

	/** Returns the playback position of the sound. */
	@Override
	public float getPlaybackPosition() {
		return stream.getPlaybackPosition();
	}

	/** Immediately stops playback, and closes the stream so that update() feeds it no more. */
	@Override
	public void release() {
		stream.setStopRequested(true);
		try {
			stream.close();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		super.release();
	}

	public void update() {
		stream.update();
	}

	public boolean isFinished() {
		return stream.isFinished();
	}
}
