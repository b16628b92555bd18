package sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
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
	private static String			monoHalfSecond;
	private static String			stereoOneSecond;

	@BeforeClass
	public static void init() throws Exception {
		manager.init();
		monoHalfSecond = TestWavs.write(folder.getRoot(), "mono.wav", 0.5f, 1, 16);
		stereoOneSecond = TestWavs.write(folder.getRoot(), "stereo.wav", 1f, 2, 8);
	}

	@AfterClass
	public static void destroy() {
		manager.destroy();
	}

	private static float[] vector(int source, int param) {
		FloatBuffer values = BufferUtils.createFloatBuffer(3);
		AL10.alGetSource(source, param, values);
		return new float[] { values.get(0), values.get(1), values.get(2) };
	}

	@Test
	public void loadTakesDurationAndChannelsFromTheFile() throws Exception {
		StaticSound mono = manager.getSound(monoHalfSecond);
		assertEquals(0.5f, mono.getDuration(), 0.001f);
		assertTrue(mono.isMono());
		StaticSound stereo = manager.getSound(stereoOneSecond);
		assertEquals(1f, stereo.getDuration(), 0.001f);
		assertFalse(stereo.isMono());
		// 24-bit PCM is converted to 16-bit
		assertEquals(0.25f, manager.getSound(TestWavs.write(folder.getRoot(), "deep.wav", 0.25f, 1, 24)).getDuration(), 0.001f);

		// after init again, buffer ids are given out anew and must not bring the old lengths back
		manager.destroy();
		manager.init();
		assertEquals(1f, manager.getSound(stereoOneSecond).getDuration(), 0.001f);
	}

	@Test
	public void playGivesARealSourceUntilRelease() throws Exception {
		StaticSound sound = manager.getSound(monoHalfSecond);
		int alSource = sound.play(1f, 1f, true);
		assertTrue(AL10.alIsSource(alSource));
		assertEquals(sound.getBufferId(), AL10.alGetSourcei(alSource, AL10.AL_BUFFER));
		assertTrue(sound.isPlaying());
		sound.release();
		assertFalse(sound.isPlaying());
		assertEquals(AL10.AL_STOPPED, AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE));
	}

	@Test
	public void playRelativeIgnoresPositionThenStops() throws Exception {
		StaticSound sound = manager.getSound(monoHalfSecond);
		sound.playRelative(1f, 1f, true);
		int alSource = manager.getAlSource(sound.getSourceId());
		assertTrue(sound.isRelativeMode());
		assertEquals(AL10.AL_TRUE, AL10.alGetSourcei(alSource, AL10.AL_SOURCE_RELATIVE));
		sound.setPosition(5f, 6f, 7f);
		assertEquals(0f, vector(alSource, AL10.AL_POSITION)[0], 0f);
		assertTrue(sound.isPlaying());
		sound.release();
		assertFalse(sound.isPlaying());
	}

	@Test
	public void playAtAndPlayWithConePlaceTheSource() throws Exception {
		StaticSound sound = manager.getSound(monoHalfSecond);
		int alSource = sound.playAt(1f, 1f, false, 1f, 2f, 3f);
		assertEquals(AL10.AL_FALSE, AL10.alGetSourcei(alSource, AL10.AL_SOURCE_RELATIVE));
		assertEquals(3f, vector(alSource, AL10.AL_POSITION)[2], 0f);
		assertEquals(0f, vector(alSource, AL10.AL_DIRECTION)[0], 0f);

		alSource = sound.playWithCone(1f, 1f, false, 4f, 5f, 6f, 1f, 0f, 0f);
		assertEquals(4f, vector(alSource, AL10.AL_POSITION)[0], 0f);
		assertEquals(1f, vector(alSource, AL10.AL_DIRECTION)[0], 0f);
		assertTrue(AL10.alGetSourcef(alSource, AL10.AL_CONE_OUTER_GAIN) < 1f);
		sound.setPosition(7f, 8f, 9f);
		sound.setVelocity(1f, 0f, 0f);
		assertEquals(9f, vector(alSource, AL10.AL_POSITION)[2], 0f);
		assertEquals(1f, vector(alSource, AL10.AL_VELOCITY)[0], 0f);
		sound.release();
	}

	@Test
	public void gainAndPitchReachTheSourceInBothModes() throws Exception {
		StaticSound sound = manager.getSound(monoHalfSecond);
		// before play there is no source, and nothing happens
		sound.setGain(0.5f);
		sound.setPitch(2f);

		int alSource = sound.play(1f, 1f, true);
		sound.setGain(0.5f);
		sound.setPitch(1.5f);
		assertEquals(0.5f, AL10.alGetSourcef(alSource, AL10.AL_GAIN), 0f);
		assertEquals(1.5f, AL10.alGetSourcef(alSource, AL10.AL_PITCH), 0f);

		sound.playRelative(1f, 1f, true);
		alSource = manager.getAlSource(sound.getSourceId());
		sound.setGain(0.25f);
		sound.setPitch(0.5f);
		assertEquals(0.25f, AL10.alGetSourcef(alSource, AL10.AL_GAIN), 0f);
		assertEquals(0.5f, AL10.alGetSourcef(alSource, AL10.AL_PITCH), 0f);
		sound.release();
	}

	@Test
	public void playbackPositionWrapsByTheDuration() throws Exception {
		StaticSound sound = manager.getSound(stereoOneSecond);
		sound.play(1f, 1f, true);
		assertTrue(sound.setPlaybackPosition(2.25f));
		assertEquals(0.25f, sound.getPlaybackPosition(), 0.1f);
		sound.release();
	}

	@Test
	public void soundStopsPlayingOnceAnotherTakesItsSource() throws Exception {
		StaticSound first = manager.getSound(stereoOneSecond);
		StaticSound other = manager.getSound(monoHalfSecond);
		first.play(1f, 1f, true);
		Thread.sleep(5);
		// every positional source is busy, so the one started longest ago is taken
		for (int i = 0; i < 16; i++)
			other.play(1f, 1f, true);
		assertFalse(first.isPlaying());
		assertTrue(other.isPlaying());
		for (int i = 0; i < 16; i++)
			manager.stopSource(i);
	}

	@Test
	public void missingOrNonAudioFileIsRefusedWithItsName() throws Exception {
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
