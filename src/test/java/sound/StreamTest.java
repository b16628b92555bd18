package sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.openal.AL10;

/** Streaming sounds and music through SoundManager, on OpenAL Soft's null output */
public class StreamTest {
	@ClassRule
	public static TemporaryFolder					folder	= new TemporaryFolder();

	private static SoundManager						manager	= SoundManager.getInstance();
	/** 0.6 s of 16-bit stereo: four blocks, one more than the stream's AL buffers */
	private static List<QueuedStream.StreamBuffer>	blocks;

	@BeforeClass
	public static void init() throws Exception {
		manager.init();
		blocks = manager.getStreamBuffers(TestWavs.write(folder.getRoot(), "music.wav", 0.6f, 2, 16));
	}

	@AfterClass
	public static void destroy() {
		manager.destroy();
	}

	/** Calls update as a game loop would, for a while */
	private static void update(MusicPlayer music, float masterVolume, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
			music.update(masterVolume);
	}

	private static MusicPlayer playMusic(boolean loop) throws Exception {
		MusicPlayer music = new MusicPlayer(blocks, "music");
		music.fadeIn(1);
		music.play(loop);
		return music;
	}

	private static float gain(MusicPlayer music) {
		return AL10.alGetSourcef(music.getAlSource(), AL10.AL_GAIN);
	}

	@Test
	public void streamingSoundPlaysToItsEndThenRelease() throws Exception {
		assertEquals(4, blocks.size());
		StreamingSound sound = manager.playStream(blocks, 1f, 1f, false);
		assertTrue(sound.isPlaying());
		long start = System.currentTimeMillis();
		while (!sound.isFinished() && System.currentTimeMillis() - start < 3000) {
			sound.update();
			Thread.sleep(10);
		}
		assertTrue(sound.isFinished());
		assertTrue(System.currentTimeMillis() - start >= 550);
		assertEquals(0.6f, sound.getPlaybackPosition(), 0.01f);

		sound = manager.playStream(blocks, 1f, 1f, true);
		sound.update();
		assertTrue(sound.isPlaying());
		sound.release();
		sound.update();
		assertFalse(sound.isPlaying());
		assertEquals(AL10.AL_STOPPED, AL10.alGetSourcei(sound.getBufferId(), AL10.AL_SOURCE_STATE));
	}

	@Test
	public void seekMovesInsideTheStreamAndRefusesTimesOutsideIt() throws Exception {
		StreamingSound sound = manager.playStream(blocks, 1f, 1f, false);
		assertTrue(sound.setPlaybackPosition(0.4f));
		assertEquals(0.4f, sound.getPlaybackPosition(), 0.05f);
		assertTrue(sound.isPlaying());
		assertFalse(sound.setPlaybackPosition(-0.1f));
		assertFalse(sound.setPlaybackPosition(0.6f));
		assertEquals(0.4f, sound.getPlaybackPosition(), 0.05f);
		sound.release();
	}

	@Test
	public void musicNeedsAnInitializedManager() throws Exception {
		manager.destroy();
		try {
			new MusicPlayer(blocks, "music");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Must call SoundManager.getInstance().init() first", e.getMessage());
		} finally {
			manager.init();
			blocks = manager.getStreamBuffers(folder.getRoot() + "/music.wav");
		}
	}

	@Test
	public void fadeInRaisesTheGainToTheVolumesThenPauseAndPlayResume() throws Exception {
		MusicPlayer music = playMusic(true);
		music.setVolume(0.8f);
		music.setTrackVolume(0.5f);
		update(music, 0.5f, 500);
		assertTrue(music.isPlaying());
		assertTrue(music.isFading());
		assertTrue(gain(music) > 0.05f && gain(music) < 0.15f);
		update(music, 0.5f, 700);
		assertFalse(music.isFading());
		assertEquals(0.8f * 0.5f * 0.5f, gain(music), 0.0001f);

		music.pause();
		assertTrue(music.isPaused());
		// unfed, the stream runs dry
		Thread.sleep(800);
		assertFalse(music.isPlaying());
		music.play(true);
		update(music, 0.5f, 50);
		assertFalse(music.isPaused());
		assertTrue(music.isPlaying());
		music.dispose();
	}

	@Test
	public void fadeOutStopsOrPauses() throws Exception {
		MusicPlayer stopped = playMusic(true);
		MusicPlayer paused = playMusic(true);
		update(stopped, 1f, 0);
		stopped.fadeOutAndStop(1);
		paused.fadeOutAndPause(1);
		for (long end = System.currentTimeMillis() + 1200; System.currentTimeMillis() < end; Thread.sleep(10)) {
			stopped.update(1f);
			paused.update(1f);
		}
		assertTrue(stopped.isDone());
		assertFalse(stopped.isPaused());
		assertEquals(0f, gain(stopped), 0f);
		assertTrue(paused.isPaused());
		stopped.dispose();
		paused.dispose();
	}

	@Test
	public void reversedFadeStartsFromTheGainReached() throws Exception {
		MusicPlayer music = playMusic(true);
		update(music, 1f, 500);
		float reached = gain(music);
		music.fadeOut(1);
		music.update(1f);
		assertEquals(reached, gain(music), 0.05f);
		update(music, 1f, 250);
		float fallen = gain(music);
		assertTrue(fallen < reached - 0.05f);
		music.fadeIn(1);
		music.update(1f);
		assertEquals(fallen, gain(music), 0.05f);
		music.dispose();
	}

	@Test
	public void loopingMusicGoesOnPastItsLengthAndRewinds() throws Exception {
		MusicPlayer music = playMusic(true);
		update(music, 1f, 1000);
		assertFalse(music.isDone());
		assertTrue(music.isPlaying());
		assertTrue(music.getPlaybackPosition() < 0.6f);
		music.rewind();
		assertEquals(0f, music.getPlaybackPosition(), 0.05f);
		assertTrue(music.isPlaying());

		int alSource = music.getAlSource();
		music.dispose();
		assertFalse(music.isPlaying());
		assertFalse(AL10.alIsSource(alSource));
	}

	@Test
	public void musicSourceErrorsAreItsOwn() throws Exception {
		// an unrelated error still pending does not fail a good player
		AL10.alSourcePlay(-1);
		MusicPlayer first = new MusicPlayer(blocks, "first");
		assertTrue(AL10.alIsSource(first.getAlSource()));
		first.dispose();

		// once OpenAL has no source left, the player throws rather than play on no source
		List<MusicPlayer> players = new java.util.ArrayList<MusicPlayer>();
		try {
			for (int i = 0; i < 1000; i++)
				players.add(new MusicPlayer(blocks, "music " + i));
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error initializing music source"));
		}
		assertTrue(players.size() < 1000);
		for (MusicPlayer player : players) {
			assertTrue(AL10.alIsSource(player.getAlSource()));
			player.dispose();
		}
		// freed sources can be had again
		new MusicPlayer(blocks, "again").dispose();
	}
}
