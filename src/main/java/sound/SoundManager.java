/*
 * Singleton that opens OpenAL, creates a pool of 24 sources (16 positional with cone settings,
 * then 8 relative to the listener) and hands them out by pool index. Every play goes through
 * takeSource, which picks an idle source in the right range or takes the one started longest ago
 * and sets it up, then through start or a QueuedStream. WAV files are decoded with javax.sound
 * into PCM. getSound uploads a file once per path and caches the buffer, and getStreamBuffers
 * splits a file into blocks for streaming. init must come before any other call; destroy releases
 * everything, and init may then run again.
 */
package sound;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;

/**
 * Opens OpenAL, keeps a fixed pool of AL sources and loads sounds. A source is named by its
 * index in the pool: the positional sources come first, then the ones relative to the listener.
 */
public class SoundManager {
	/**
	 * Pool indexes 0 to 15 are positional and 16 to 23 are relative.
	 */
	static final int					POSITIONAL_SOURCES	= 16;
	private static final int			RELATIVE_SOURCES	= 8;
	/** Size of one streaming block: 32768 bytes are about 0.19 s of 16-bit stereo at 44100 Hz */
	private static final int			STREAM_BLOCK_BYTES	= 32768;

	/**
	 * Created when the class loads, but OpenAL is only opened by init.
	 */
	private static final SoundManager	instance			= new SoundManager();
	private static Logger				logger				= Logger.getLogger(SoundManager.class);

	/**
	 * Applied to every source in init, in AL distance units.
	 */
	private final int					referenceDistance	= 10;
	private final int					maxDistance			= 100;
	/**
	 * Cone angles in degrees; outside the outer angle the gain is scaled by 0.25.
	 */
	private final float					coneInnerAngle		= 90f;
	private final float					coneOuterAngle		= 180f;
	private final float					coneOuterGain		= 0.25f;

	private boolean						initialized;
	/** Pool index -> AL source name */
	private int[]						alSources;
	/** Pool index -> System.nanoTime() of the last start, to find the one started longest ago */
	private long[]						startTimes;
	/**
	 * Pool index to the buffer last started there; in this class only stopSource and destroy
	 * remove entries, so a sound that ends by itself stays listed.
	 */
	private final Map<Integer, Integer>	sourceBufferMap		= new HashMap<Integer, Integer>();
	/** Path -> AL buffer, so each file is uploaded once */
	private final Map<String, Integer>	loadedBuffers		= new HashMap<String, Integer>();

	public static SoundManager getInstance() {
		return instance;
	}

	/** Opens OpenAL and generates the pool of sources. */
	public void init() throws LWJGLException {
		// Opens the default device and context; a failure throws before any array or source is
		// made.
		AL.create();
		alSources = new int[POSITIONAL_SOURCES + RELATIVE_SOURCES];
		startTimes = new long[alSources.length];
		for (int i = 0; i < alSources.length; i++) {
			int source = AL10.alGenSources();
			AL10.alSourcei(source, AL10.AL_REFERENCE_DISTANCE, referenceDistance);
			AL10.alSourcei(source, AL10.AL_MAX_DISTANCE, maxDistance);
			if (i < POSITIONAL_SOURCES) {
				// A zero direction leaves the source omnidirectional, so the cone only acts once a
				// play gives a direction.
				AL10.alSourcef(source, AL10.AL_CONE_INNER_ANGLE, coneInnerAngle);
				AL10.alSourcef(source, AL10.AL_CONE_OUTER_ANGLE, coneOuterAngle);
				AL10.alSourcef(source, AL10.AL_CONE_OUTER_GAIN, coneOuterGain);
			} else {
				// At position 0 relative to the listener, these sources play at the listener
				// wherever it moves.
				AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
				AL10.alSource3f(source, AL10.AL_POSITION, 0f, 0f, 0f);
			}
			alSources[i] = source;
		}
		initialized = true;
		logger.info("OpenAL initialized with " + alSources.length + " sources");
	}

	public boolean isInitialized() {
		return initialized;
	}

	/** Stops and deletes the sources and the loaded buffers, and closes OpenAL. */
	public void destroy() {
		// Expects init to have run, since the array is only created there.
		for (int source : alSources) {
			AL10.alSourceStop(source);
			AL10.alDeleteSources(source);
		}
		// Sources are deleted first, because AL does not delete a buffer still attached to a
		// source; stream buffers belong to their QueuedStream and are not deleted here.
		for (int buffer : loadedBuffers.values())
			AL10.alDeleteBuffers(buffer);
		loadedBuffers.clear();
		sourceBufferMap.clear();
		// AL buffer ids are given out again after this.
		StaticSound.clearBufferInfoCache();
		AL.destroy();
		initialized = false;
	}

	public int getReferenceDistance() {
		return referenceDistance;
	}

	public int getMaxDistance() {
		return maxDistance;
	}

	/** Returns the AL source name at a pool index */
	public int getAlSource(int index) {
		return alSources[index];
	}

	/** Pool index -> the buffer last started there (the AL source name for a stream) */
	public Map<Integer, Integer> getSourceBufferMap() {
		return sourceBufferMap;
	}

	/** Plays a buffer on a positional source at the origin and returns the source's index */
	public int playBuffer(int bufferId, float gain, float pitch, boolean loop) {
		// Position and direction are all zeros, so the sound is omnidirectional at the origin.
		return playBufferPositioned(bufferId, gain, pitch, loop, 0f, 0f, 0f, 0f, 0f, 0f);
	}

	/** Plays a buffer on a positional source; a non-zero direction gives it a sound cone */
	public int playBufferPositioned(int bufferId, float gain, float pitch, boolean loop, float x, float y, float z, float dirX, float dirY, float dirZ) {
		int index = takeSource(0, POSITIONAL_SOURCES, bufferId, gain, pitch, loop);
		AL10.alSource3f(alSources[index], AL10.AL_POSITION, x, y, z);
		AL10.alSource3f(alSources[index], AL10.AL_DIRECTION, dirX, dirY, dirZ);
		return start(index, bufferId);
	}

	/** Plays a buffer on a source relative to the listener and returns the source's index */
	public int playBufferRelative(int bufferId, float gain, float pitch, boolean loop) {
		int index = takeSource(POSITIONAL_SOURCES, RELATIVE_SOURCES, bufferId, gain, pitch, loop);
		return start(index, bufferId);
	}

	/** Plays blocks of audio as a stream on a positional source at the origin */
	public StreamingSound playStream(List<QueuedStream.StreamBuffer> buffers, float gain, float pitch, boolean loop) throws IOException {
		// AL_BUFFER 0 empties the source for queueing, and a queued source must not loop itself.
		int index = takeSource(0, POSITIONAL_SOURCES, 0, gain, pitch, false);
		// A previous play may have left a position and direction on this source, so both are
		// reset.
		int source = alSources[index];
		AL10.alSource3f(source, AL10.AL_POSITION, 0f, 0f, 0f);
		AL10.alSource3f(source, AL10.AL_DIRECTION, 0f, 0f, 0f);
		// The stream generates its own AL buffers; the source stays in the pool and can be taken
		// by a later play.
		QueuedStream stream = new QueuedStream(source, buffers);
		stream.play(loop);
		// For a stream, the AL source name is recorded in place of a buffer id.
		sourceBufferMap.put(index, source);
		return new StreamingSound(stream, this, index);
	}

	/**
	 * Takes a source in [first, first + count) that is not playing, or else the one started
	 * longest ago, stops it and sets its buffer, gain, pitch and looping.
	 */
	private int takeSource(int first, int count, int bufferId, float gain, float pitch, boolean loop) {
		// Takes the first idle source in the range; if all are busy, it keeps the one with the
		// smallest start time. A source never started has start time 0 but is idle, so it is taken
		// first.
		int index = first;
		for (int i = first; i < first + count; i++) {
			if (!isSourcePlaying(i)) {
				index = i;
				break;
			}
			if (startTimes[i] < startTimes[index]) index = i;
		}
		int source = alSources[index];
		// Stopped first, because AL refuses to change the buffer of a playing source.
		AL10.alSourceStop(source);
		AL10.alSourcei(source, AL10.AL_BUFFER, bufferId);
		AL10.alSourcef(source, AL10.AL_GAIN, gain);
		AL10.alSourcef(source, AL10.AL_PITCH, pitch);
		AL10.alSourcei(source, AL10.AL_LOOPING, loop ? AL10.AL_TRUE : AL10.AL_FALSE);
		// nanoTime only increases, so a later play always counts as newer in the search for the
		// oldest source.
		startTimes[index] = System.nanoTime();
		return index;
	}

	private int start(int index, int bufferId) {
		AL10.alSourcePlay(alSources[index]);
		// Recorded after play; a new play on the same index overwrites the entry.
		sourceBufferMap.put(index, bufferId);
		return index;
	}

	public void stopSource(int index) {
		AL10.alSourceStop(alSources[index]);
		sourceBufferMap.remove(index);
	}

	/**
	 * Takes a pool index, which playBufferRelative already returns inside the relative range, so
	 * it just forwards.
	 */
	public void stopRelativeSource(int index) {
		stopSource(index);
	}

	public boolean isSourcePlaying(int index) {
		return AL10.alGetSourcei(alSources[index], AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
	}

	public boolean isRelativeSourcePlaying(int index) {
		return isSourcePlaying(index);
	}

	public void setGain(int index, float gain) {
		AL10.alSourcef(alSources[index], AL10.AL_GAIN, gain);
	}

	public void setRelativeGain(int index, float gain) {
		setGain(index, gain);
	}

	public void setPitch(int index, float pitch) {
		AL10.alSourcef(alSources[index], AL10.AL_PITCH, pitch);
	}

	public void setRelativePitch(int index, float pitch) {
		setPitch(index, pitch);
	}

	public void setPosition(int index, float x, float y, float z) {
		AL10.alSource3f(alSources[index], AL10.AL_POSITION, x, y, z);
	}

	public void setVelocity(int index, float x, float y, float z) {
		AL10.alSource3f(alSources[index], AL10.AL_VELOCITY, x, y, z);
	}

	/** Loads a WAV file into an AL buffer, once per path, and returns it as a sound */
	public StaticSound getSound(String path) throws IOException {
		// Keyed by the path string as given, so two spellings of one file are loaded twice.
		Integer bufferId = loadedBuffers.get(path);
		if (bufferId == null) {
			QueuedStream.StreamBuffer pcm = readWav(path);
			// alBufferData copies the PCM into AL, so the decoded buffer is not kept.
			bufferId = AL10.alGenBuffers();
			AL10.alBufferData(bufferId, pcm.format, pcm.data, pcm.frequency);
			loadedBuffers.put(path, bufferId);
			logger.info("Loaded sound [" + path + "]");
		}
		return new StaticSound(this, bufferId);
	}

	/** Reads a WAV file as blocks of STREAM_BLOCK_BYTES for a QueuedStream */
	public List<QueuedStream.StreamBuffer> getStreamBuffers(String path) throws IOException {
		QueuedStream.StreamBuffer pcm = readWav(path);
		List<QueuedStream.StreamBuffer> blocks = new ArrayList<QueuedStream.StreamBuffer>();
		// For 0.6 s of 16-bit stereo: 26460 frames are 105840 bytes, giving blocks at 0, 32768,
		// 65536 and 98304, the last one 7536 bytes long.
		for (int start = 0; start < pcm.data.limit(); start += STREAM_BLOCK_BYTES) {
			// duplicate and slice share the decoded bytes without copying; each slice starts at
			// position 0 with its own limit.
			ByteBuffer block = pcm.data.duplicate();
			block.position(start);
			block.limit(Math.min(start + STREAM_BLOCK_BYTES, pcm.data.limit()));
			blocks.add(new QueuedStream.StreamBuffer(block.slice(), pcm.format, pcm.frequency));
		}
		return blocks;
	}

	/**
	 * Reads a WAV file as 8-bit unsigned or 16-bit signed little-endian PCM, mono or stereo; other
	 * PCM is converted to 16-bit.
	 */
	private static QueuedStream.StreamBuffer readWav(String path) throws IOException {
		// Try-with-resources closes the file stream, which any converting stream wraps.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
			AudioFormat format = in.getFormat();
			// 8-bit unsigned and 16-bit signed little-endian PCM are formats AL takes directly, so
			// they are passed through.
			boolean eightBit = format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED && format.getSampleSizeInBits() == 8;
			boolean sixteenBit = format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED && format.getSampleSizeInBits() == 16 && !format.isBigEndian();
			AudioInputStream pcm = in;
			if (!eightBit && !sixteenBit) {
				// Everything else is converted to 16-bit signed little-endian at the same rate and
				// channel count; 24-bit mono becomes 16-bit mono, two bytes per frame.
				pcm = AudioSystem.getAudioInputStream(new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false), in);
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			// Reads until read stops returning bytes.
			for (int n; (n = pcm.read(chunk)) > 0;)
				bytes.write(chunk, 0, n);
			// LWJGL needs a direct buffer; flip sets the limit to the bytes written and the
			// position to 0.
			ByteBuffer data = BufferUtils.createByteBuffer(bytes.size());
			data.put(bytes.toByteArray()).flip();

			int alFormat;
			// Converted data is 16-bit, so eightBit is false there and a 16-bit format is chosen.
			if (format.getChannels() == 1)
				alFormat = eightBit ? AL10.AL_FORMAT_MONO8 : AL10.AL_FORMAT_MONO16;
			else
				alFormat = eightBit ? AL10.AL_FORMAT_STEREO8 : AL10.AL_FORMAT_STEREO16;
			return new QueuedStream.StreamBuffer(data, alFormat, (int) format.getSampleRate());
		} catch (UnsupportedAudioFileException | IOException e) {
			// Wraps both kinds of failure in an IOException whose message names the path.
			throw new IOException("Cannot load sound [" + path + "]: " + e.getMessage(), e);
		}
	}
}
