/*
 * Streams a list of PCM blocks through one AL source using three AL buffers of its own. fill()
 * copies the next blocks into free buffers and queues them, and unqueueProcessed() takes back the
 * played ones, adding their length to playedSeconds. The position is therefore playedSeconds plus
 * the source's offset into what is still queued. restartAt moves to a time by stopping the source,
 * taking back every buffer and refilling from the block and byte offset of that time. freeBuffers
 * and queuedSeconds together always account for all three buffers. If update is not called often,
 * the queue empties and the source stops.
 */
package sound;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;

/**
 * Plays blocks of PCM audio in order on one AL source, through a few AL buffers of its own that
 * are queued and, once played, refilled with the next blocks. update() must be called often.
 */
public class QueuedStream {
	/** One block of PCM audio in an AL format */
	public static class StreamBuffer {
		/**
		 * Playable bytes run from position to limit; fill works on duplicates, so this position
		 * never moves and seeks and loops can reread the block.
		 */
		final ByteBuffer	data;
		final int			format;
		final int			frequency;

		StreamBuffer(ByteBuffer data, int format, int frequency) {
			this.data = data;
			this.format = format;
			this.frequency = frequency;
		}

		/**
		 * Bytes per sample frame: 1 for MONO8, 4 for STEREO16, and 2 for both MONO16 and STEREO8.
		 */
		int frameBytes() {
			if (format == AL10.AL_FORMAT_MONO8) return 1;
			if (format == AL10.AL_FORMAT_STEREO16) return 4;
			return 2;
		}

		/** Returns the length in seconds of the given number of bytes of this block */
		float seconds(int bytes) {
			// Whole frames only, so a partial frame is dropped; 32768 bytes of STEREO16 at 44100
			// Hz are 8192 frames, about 0.186 s.
			return (float) (bytes / frameBytes()) / frequency;
		}
	}

	/**
	 * With three buffers, two stay queued while one plays, giving about 0.56 s of slack with 0.186
	 * s blocks.
	 */
	private static final int				BUFFER_COUNT	= 3;

	private final int						alSource;
	/**
	 * The caller's list is kept as given, not copied, so it must not change while the stream uses
	 * it.
	 */
	private final List<StreamBuffer>		blocks;
	private final IntBuffer					alBuffers;
	/**
	 * AL buffers not in the source's queue; its size plus the size of queuedSeconds is always
	 * BUFFER_COUNT.
	 */
	private final ArrayDeque<Integer>		freeBuffers		= new ArrayDeque<Integer>();
	/** Length in seconds of each queued AL buffer, in queue order */
	private final ArrayDeque<Float>			queuedSeconds	= new ArrayDeque<Float>();
	/**
	 * Total seconds of all blocks, summed once in the constructor; seek limits, end-of-stream
	 * restarts and looping positions all use it.
	 */
	private float							length;

	/**
	 * Index of the block fill queues next; it equals blocks.size() once the last block is queued.
	 */
	private int								nextBlock;
	/** Byte offset in the next block, where a seek lands inside it */
	private int								nextOffset;
	/** Seconds of the stream in buffers already unqueued */
	private float							playedSeconds;

	/**
	 * Set by play and cleared at the end or on close; only while it is set does update detect the
	 * end or restart a source that ran dry.
	 */
	private boolean							started;
	private boolean							looping;
	private boolean							finished;
	private boolean							stopRequested;

	public QueuedStream(int alSource, List<StreamBuffer> buffers) throws IOException {
		this.alSource = alSource;
		this.blocks = buffers;
		// For example, four blocks of a 0.6 s stereo file sum to about 0.6 s.
		for (StreamBuffer block : buffers)
			length += block.seconds(block.data.remaining());
		alBuffers = BufferUtils.createIntBuffer(BUFFER_COUNT);
		// Generates three buffer names into alBuffers; all of them start out free.
		AL10.alGenBuffers(alBuffers);
		for (int i = 0; i < BUFFER_COUNT; i++)
			freeBuffers.add(alBuffers.get(i));
	}

	public int getSourceId() {
		return alSource;
	}

	/** (Re)starts the source from the stream's current position, or from the start once it is over */
	public void play(boolean loop) throws IOException {
		// Looping is set before restartAt, so its fill already wraps to the first block.
		looping = loop;
		// Takes back buffers played since the last update, so the position read next includes
		// them.
		unqueueProcessed();
		float position = getPlaybackPosition();
		// A non-looping stream that has reached its end restarts from 0: with length 0.6 and
		// position 0.6 it plays from the start again; a looping position is always below length.
		restartAt(position < length ? position : 0f);
		started = true;
		AL10.alSourcePlay(alSource);
	}

	/** Refills the played buffers, and restarts the source if it ran dry. Call this often. */
	public void update() {
		// A stream asked to stop gets no refill and no restart, so it plays out what is queued and
		// stops.
		if (stopRequested) return;
		unqueueProcessed();
		fill();
		// Before play, buffers are filled but the end is not checked.
		if (!started) return;
		// After taking back played buffers and refilling, an empty queue means fill had no block
		// left (not looping) and everything has played.
		if (queuedSeconds.isEmpty()) {
			// the last block has played and there is no next one
			started = false;
			finished = true;
		} else if (!isPlaying()) {
			AL10.alSourcePlay(alSource);
		}
	}

	/** Moves to a time in the stream. Returns false, and does not move, if it is outside the stream. */
	public boolean seek(float seconds) {
		// Allowed times are [0, length): with length 0.6, seek(0.6) and seek(-0.1) both return
		// false and leave the position alone.
		if (seconds < 0f || seconds >= length) return false;
		restartAt(seconds);
		// restartAt leaves the source stopped; only a started stream plays again, so a seek before
		// play just sets where play will start.
		if (started) AL10.alSourcePlay(alSource);
		return true;
	}

	/** Returns the seconds heard from the stream's start, within its length when looping */
	public float getPlaybackPosition() {
		// playedSeconds covers the buffers already taken back and AL_SEC_OFFSET covers those still
		// queued, so the sum is the time since the stream's start; looping with length 0.6, 1.0 +
		// 0.05 gives 1.05 % 0.6 = 0.45.
		float position = playedSeconds + AL10.alGetSourcef(alSource, AL11.AL_SEC_OFFSET);
		return looping ? position % length : position;
	}

	public boolean isPlaying() {
		return AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setLooping(boolean loop) {
		looping = loop;
	}

	/** Sets the source's gain to volume * gain */
	public void setGains(float volume, float gain) {
		// Volume and gain are multiplied, so 0.8 and 0.5 give an AL gain of 0.4.
		AL10.alSourcef(alSource, AL10.AL_GAIN, volume * gain);
	}

	/** A stream asked to stop is fed no more by update() */
	public void setStopRequested(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}

	/** Stops the source, and unqueues and deletes the stream's AL buffers. */
	public void close() throws IOException {
		// Stopping marks every queued buffer as processed, so all of them are taken back before
		// deletion; the source itself is left to its owner.
		started = false;
		AL10.alSourceStop(alSource);
		unqueueProcessed();
		AL10.alDeleteBuffers(alBuffers);
	}

	/** Stops the source, empties its queue and queues the stream again from a time in it. */
	private void restartAt(float seconds) {
		// A stopped source has processed its whole queue, so the next call takes every buffer
		// back.
		AL10.alSourceStop(alSource);
		// a stopped source has processed all its buffers
		unqueueProcessed();
		nextBlock = 0;
		float blockStart = 0f;
		StreamBuffer block = blocks.get(0);
		// Walks to the block that holds the time; with 0.186 s blocks, 0.4 s skips two blocks
		// (0.372 s) and lands in the third. The caller must keep seconds below length, or the walk
		// runs past the last block.
		while (seconds >= blockStart + block.seconds(block.data.remaining())) {
			blockStart += block.seconds(block.data.remaining());
			block = blocks.get(++nextBlock);
		}
		// Truncates to whole frames before multiplying by frameBytes, so the offset stays on a
		// frame boundary; 0.028 s at 44100 Hz gives 1255 frames, or 5020 bytes of STEREO16.
		nextOffset = (int) ((seconds - blockStart) * block.frequency) * block.frameBytes();
		// The queue now starts at the wanted time, so it becomes the base the source's offset is
		// added to.
		playedSeconds = seconds;
		finished = false;
		// Queues from nextBlock at nextOffset, so the first buffer starts partway into its block.
		fill();
	}

	private void unqueueProcessed() {
		// AL unqueues processed buffers oldest first, and queuedSeconds is polled in the same
		// order, so each length matches its buffer.
		for (int processed = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED); processed > 0; processed--) {
			freeBuffers.add(AL10.alSourceUnqueueBuffers(alSource));
			playedSeconds += queuedSeconds.poll();
		}
	}

	/** Queues the next blocks into the free buffers, from the first again when looping */
	private void fill() {
		while (!freeBuffers.isEmpty()) {
			// At the end, a looping stream wraps to block 0; a non-looping one leaves the rest of
			// the buffers free.
			if (nextBlock == blocks.size()) {
				if (!looping) return;
				nextBlock = 0;
			}
			StreamBuffer block = blocks.get(nextBlock++);
			// The duplicate shares the bytes but has its own position, so the offset does not
			// change the block itself.
			ByteBuffer data = block.data.duplicate();
			data.position(nextOffset);
			// The seek offset applies only to the first block queued after a restart.
			nextOffset = 0;
			int buffer = freeBuffers.poll();
			AL10.alBufferData(buffer, block.format, data, block.frequency);
			AL10.alSourceQueueBuffers(alSource, buffer);
			// Counts only the bytes actually queued, so a partial first block adds only what is
			// left after the offset.
			queuedSeconds.add(block.seconds(data.remaining()));
		}
	}
}
