/*
 * JUnit tests for StreamingSound, created by SoundManager.playStream, and for MusicPlayer. All of
 * them are fed the same four blocks of a 0.6 s stereo sine. A helper update loop stands in for a
 * game loop, calling each player every 10 ms for a set time, and gains are read straight from the
 * AL source. The timing bounds assume playback in real time. A test that destroys the manager
 * calls init again so that later tests still have OpenAL.
 */
package sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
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
	/** 0.6 s of 16-bit stereo: four blocks, one more than a stream's AL buffers */
	private static List<QueuedStream.StreamBuffer>	blocks;

	@BeforeClass
	public static void init() throws Exception {
		manager.init();
		// 0.6 s at 44100 Hz is 26460 frames or 105840 bytes, split into four blocks of up to 32768
		// bytes.
		blocks = manager.getStreamBuffers(TestWavs.write(folder.getRoot(), "music.wav", 0.6f, 2, 16));
	}

	@AfterClass
	public static void destroy() {
		manager.destroy();
	}

	/** Calls update as a game loop would, at least once and for a while */
	private static void update(long millis, MusicPlayer... players) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so update(0, ...) makes exactly one call per player.
		do {
			for (MusicPlayer music : players)
				music.update(1f);
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	private static MusicPlayer playMusic() throws Exception {
		MusicPlayer music = new MusicPlayer(blocks, "music");
		// fadeIn is set before play, so the music starts silent and rises over one second.
		music.fadeIn(1);
		music.play(true);
		return music;
	}

	private static float gain(MusicPlayer music) {
		return AL10.alGetSourcef(music.getAlSource(), AL10.AL_GAIN);
	}

	@Test
	public void streamingSoundPlaysToItsEndThenRelease() throws Exception {
		// Four blocks are one more than a stream's three AL buffers, so the stream must refill a
		// buffer to reach its end.
		assertEquals(4, blocks.size());
		StreamingSound sound = manager.playStream(blocks, 1f, 1f, false);
		assertTrue(sound.isPlaying());
		long start = System.currentTimeMillis();
		// update drives the refills; the 3 s limit stops the loop if the stream never finishes.
		while (!sound.isFinished() && System.currentTimeMillis() - start < 3000) {
			sound.update();
			Thread.sleep(10);
		}
		assertTrue(sound.isFinished());
		// At least 550 ms shows the stream really played most of its 0.6 s rather than ending
		// early.
		assertTrue(System.currentTimeMillis() - start >= 550);
		// Once every buffer has been taken back, the position adds up to the full length.
		assertEquals(0.6f, sound.getPlaybackPosition(), 0.01f);

		sound = manager.playStream(blocks, 1f, 1f, true);
		sound.release();
		sound.update();
		assertFalse(sound.isPlaying());
		// getBufferId is used as an AL source name here, matching the source name playStream
		// records for a stream.
		assertEquals(AL10.AL_STOPPED, AL10.alGetSourcei(sound.getBufferId(), AL10.AL_SOURCE_STATE));
	}

	@Test
	public void seekMovesInsideTheStreamAndRefusesTimesOutsideIt() throws Exception {
		StreamingSound sound = manager.playStream(blocks, 1f, 1f, false);
		assertTrue(sound.setPlaybackPosition(0.4f));
		assertEquals(0.4f, sound.getPlaybackPosition(), 0.05f);
		assertTrue(sound.isPlaying());
		assertFalse(sound.setPlaybackPosition(-0.1f));
		// Exactly the length, 0.6, is outside the allowed range, and the position stays at 0.4.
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
			// Reopens OpenAL and rereads the blocks, so later tests have a working manager.
			init();
		}
	}

	@Test
	public void fadeInRaisesTheGainToTheVolumesThenPauseAndPlayResume() throws Exception {
		MusicPlayer music = playMusic();
		music.setVolume(0.8f);
		music.setTrackVolume(0.5f);
		update(500, music);
		assertTrue(music.isPlaying());
		assertTrue(music.isFading());
		// Halfway through a one-second fade to 0.8 * 0.5 = 0.4, the gain should be near 0.2; the
		// bounds leave room for timing.
		assertTrue(gain(music) > 0.1f && gain(music) < 0.3f);
		// 1.2 s in total, past the one-second fade.
		update(700, music);
		assertFalse(music.isFading());
		assertEquals(0.8f * 0.5f, gain(music), 0.0001f);

		music.pause();
		assertTrue(music.isPaused());
		// unfed, the stream runs dry
		Thread.sleep(800);
		// 800 ms is longer than the three queued blocks last, about 0.56 s.
		assertFalse(music.isPlaying());
		music.play(true);
		// A short update lets the player refill and restart the source.
		update(50, music);
		assertTrue(music.isPlaying());
		music.dispose();
	}

	@Test
	public void fadeOutStopsOrPauses() throws Exception {
		MusicPlayer stopped = playMusic();
		MusicPlayer paused = playMusic();
		stopped.fadeOutAndStop(1);
		paused.fadeOutAndPause(1);
		// 1.2 s of updates gives both one-second fades time to finish.
		update(1200, stopped, paused);
		assertTrue(stopped.isDone());
		assertFalse(stopped.isPaused());
		// A fade that ends in a stop leaves the source gain at exactly 0.
		assertEquals(0f, gain(stopped), 0f);
		assertTrue(paused.isPaused());
		stopped.dispose();
		paused.dispose();
	}

	@Test
	public void reversedFadeStartsFromTheGainReached() throws Exception {
		MusicPlayer music = playMusic();
		update(500, music);
		float reached = gain(music);
		music.fadeOut(1);
		// One update after reversing: the gain should continue from where the fade in had reached,
		// not jump.
		update(0, music);
		assertEquals(reached, gain(music), 0.05f);
		update(250, music);
		float fallen = gain(music);
		assertTrue(fallen < reached - 0.05f);
		music.fadeIn(1);
		// Reversing again, the fade in starts from the lowered gain.
		update(0, music);
		assertEquals(fallen, gain(music), 0.05f);
		music.dispose();
	}

	@Test
	public void loopingMusicGoesOnPastItsLengthRewindsAndDisposes() throws Exception {
		MusicPlayer music = playMusic();
		// One second is longer than the 0.6 s length, so a looping player is still playing and its
		// position has wrapped below 0.6.
		update(1000, music);
		assertFalse(music.isDone());
		assertTrue(music.isPlaying());
		assertTrue(music.getPlaybackPosition() < 0.6f);
		music.rewind();
		assertEquals(0f, music.getPlaybackPosition(), 0.05f);

		int alSource = music.getAlSource();
		music.dispose();
		assertFalse(music.isPlaying());
		// A MusicPlayer's source is deleted on dispose, unlike the pooled source used by
		// playStream.
		assertFalse(AL10.alIsSource(alSource));
		// disposed between play() and its first update, the player stays quiet
		music = playMusic();
		music.dispose();
		// update after dispose must not throw.
		music.update(1f);
	}

	@Test
	public void musicSourceErrorsAreItsOwn() throws Exception {
		// an unrelated error still pending does not fail a good player
		AL10.alSourcePlay(-1);
		new MusicPlayer(blocks, "first").dispose();

		// once OpenAL has no source left, the player throws rather than play on no source
		List<MusicPlayer> players = new ArrayList<MusicPlayer>();
		// Creates players until OpenAL runs out of sources, capped at 1000.
		try {
			while (players.size() < 1000)
				players.add(new MusicPlayer(blocks, "music"));
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error initializing music source"));
		}
		assertTrue(players.size() < 1000);
		for (MusicPlayer player : players) {
			// Each player that was created still holds a valid source, and all of them are
			// disposed so later tests can get sources.
			assertTrue(AL10.alIsSource(player.getAlSource()));
			player.dispose();
		}
	}
}
