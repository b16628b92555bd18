/*
 * JUnit tests that drive StaticSound and SoundManager on a live OpenAL context, using sine WAVs
 * that TestWavs writes into a temporary folder. OpenAL is opened once for the class and the shared
 * 16-bit mono sound is loaded then; tests reuse it, so each one releases or stops what it plays.
 * Results are checked by reading source state back through AL10: buffer, play state, position,
 * direction, gain, pitch and the relative flag.
 */
package sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.FloatBuffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

/** Loads and plays static sounds through SoundManager, on OpenAL Soft's null output */
public class StaticSoundTest {
	@ClassRule
	public static TemporaryFolder	folder	= new TemporaryFolder();

	private static SoundManager		manager	= SoundManager.getInstance();
	private static StaticSound		mono;
	private static String			stereoPath;

	@BeforeClass
	public static void init() throws Exception {
		manager.init();
		// 0.5 s of 16-bit mono is loaded now; the 1 s 8-bit stereo file is only written, and tests
		// load it when needed.
		mono = manager.getSound(TestWavs.write(folder.getRoot(), "mono.wav", 0.5f, 1, 16));
		stereoPath = TestWavs.write(folder.getRoot(), "stereo.wav", 1f, 2, 8);
	}

	@AfterClass
	public static void destroy() {
		manager.destroy();
	}

	/** Returns the x, y or z of a vector property of an AL source */
	private static float get(int source, int param, int axis) {
		FloatBuffer values = BufferUtils.createFloatBuffer(3);
		// Reads a three-float vector property into the buffer; axis 0 to 2 picks x, y or z.
		AL10.alGetSource(source, param, values);
		return values.get(axis);
	}

	@Test
	public void loadTakesLengthAndChannelsFromTheFile() throws Exception {
		// 0.5 s at 44100 Hz is 22050 frames, checked within 1 ms.
		assertEquals(0.5f, mono.getDuration(), 0.001f);
		assertTrue(mono.isMono());
		StaticSound stereo = manager.getSound(stereoPath);
		assertEquals(1f, stereo.getDuration(), 0.001f);
		assertFalse(stereo.isMono());
		// 24-bit is converted to 16-bit
		assertEquals(0.25f, manager.getSound(TestWavs.write(folder.getRoot(), "24.wav", 0.25f, 1, 24)).getDuration(), 0.001f);

		// init again gives out the same buffer ids, for other sounds
		manager.destroy();
		manager.init();
		// After destroy and init, the caches are empty and the file is uploaded again.
		assertEquals(1f, manager.getSound(stereoPath).getDuration(), 0.001f);
		// The old mono buffer was deleted by destroy, so the shared sound is loaded again for the
		// other tests.
		mono = manager.getSound(folder.getRoot() + "/mono.wav");
	}

	@Test
	public void playGivesARealSourceUntilRelease() {
		// Looping, so it is still playing at the asserts; the return value is used directly as an
		// AL source name.
		int alSource = mono.play(1f, 1f, true);
		assertEquals(mono.getBufferId(), AL10.alGetSourcei(alSource, AL10.AL_BUFFER));
		assertTrue(mono.isPlaying());
		mono.release();
		assertFalse(mono.isPlaying());
		assertEquals(AL10.AL_STOPPED, AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE));
	}

	@Test
	public void playRelativeIgnoresPositionAndTakesGainAndPitch() {
		// before play there is no source, and nothing happens
		mono.setGain(0.5f);
		mono.playRelative(1f, 1f, true);
		// getSourceId gives a pool index here, which getAlSource turns into the AL source name.
		int alSource = manager.getAlSource(mono.getSourceId());
		assertEquals(AL10.AL_TRUE, AL10.alGetSourcei(alSource, AL10.AL_SOURCE_RELATIVE));
		mono.setPosition(5f, 6f, 7f);
		// A relative source keeps position 0 after setPosition.
		assertEquals(0f, get(alSource, AL10.AL_POSITION, 0), 0f);
		mono.setGain(0.25f);
		mono.setPitch(0.5f);
		assertEquals(0.25f, AL10.alGetSourcef(alSource, AL10.AL_GAIN), 0f);
		assertEquals(0.5f, AL10.alGetSourcef(alSource, AL10.AL_PITCH), 0f);
		assertTrue(mono.isPlaying());
		mono.release();
		assertFalse(mono.isPlaying());
	}

	@Test
	public void playAtAndPlayWithConePlaceThePositionalSource() {
		int alSource = mono.playAt(1f, 1f, false, 1f, 2f, 3f);
		assertEquals(AL10.AL_FALSE, AL10.alGetSourcei(alSource, AL10.AL_SOURCE_RELATIVE));
		assertEquals(3f, get(alSource, AL10.AL_POSITION, 2), 0f);
		// playAt gives no direction, so the source has no cone.
		assertEquals(0f, get(alSource, AL10.AL_DIRECTION, 0), 0f);

		alSource = mono.playWithCone(1f, 1f, false, 4f, 5f, 6f, 1f, 0f, 0f);
		assertEquals(4f, get(alSource, AL10.AL_POSITION, 0), 0f);
		assertEquals(1f, get(alSource, AL10.AL_DIRECTION, 0), 0f);
		// The outer gain of 0.25 set in init is below 1.
		assertTrue(AL10.alGetSourcef(alSource, AL10.AL_CONE_OUTER_GAIN) < 1f);
		mono.setPosition(7f, 8f, 9f);
		mono.setGain(0.5f);
		mono.setPitch(1.5f);
		assertEquals(9f, get(alSource, AL10.AL_POSITION, 2), 0f);
		assertEquals(0.5f, AL10.alGetSourcef(alSource, AL10.AL_GAIN), 0f);
		assertEquals(1.5f, AL10.alGetSourcef(alSource, AL10.AL_PITCH), 0f);
		mono.release();
	}

	@Test
	public void playbackPositionWrapsByTheDuration() {
		mono.play(1f, 1f, true);
		// 1.25 s on a looping 0.5 s sound wraps to 0.25; the 0.05 tolerance covers time played
		// between the set and the get.
		assertTrue(mono.setPlaybackPosition(1.25f));
		assertEquals(0.25f, mono.getPlaybackPosition(), 0.05f);
		mono.release();
	}

	@Test
	public void soundStopsPlayingOnceAnotherTakesItsSource() throws Exception {
		StaticSound first = manager.getSound(stereoPath);
		first.play(1f, 1f, true);
		// The 5 ms sleep makes the first sound's start time strictly older than those of the mono
		// plays that follow.
		Thread.sleep(5);
		// with every positional source busy, the one started longest ago is taken
		for (int i = 0; i < SoundManager.POSITIONAL_SOURCES; i++)
			mono.play(1f, 1f, true);
		assertFalse(first.isPlaying());
		assertTrue(mono.isPlaying());
		// mono now holds many sources, so every positional index is stopped.
		for (int i = 0; i < SoundManager.POSITIONAL_SOURCES; i++)
			manager.stopSource(i);
	}

	@Test
	public void missingOrNonAudioFileIsRefusedWithItsName() throws Exception {
		// A path that does not exist and an empty file named .wav; both must throw an IOException
		// whose message contains the path.
		for (String path : new String[] { folder.getRoot() + "/missing.wav", folder.newFile("text.wav").getPath() }) {
			try {
				manager.getSound(path);
				fail(path);
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(path));
			}
		}
	}
}
