/*
 * Command-line demo that opens OpenAL through the manager, loads the WAV named by the first
 * argument and plays it twice, first on a listener-relative source and then at a world position,
 * polling until each play ends. It then decodes the second argument into stream blocks and plays
 * it as looping music with a one-second fade in. After about four seconds it fades the music out
 * and stops it. The player is polled from a loop as a game loop would. The player is disposed
 * before the manager is destroyed.
 */
import org.apache.log4j.BasicConfigurator;

import sound.MusicPlayer;
import sound.SoundManager;
import sound.StaticSound;

/**
 * Plays a sound relative to the listener and then at a position, then music looping with a fade
 * in and a fade out. Arguments: SOUND.wav MUSIC.wav
 */
public class PlaySounds {
	public static void main(String[] args) throws Exception {
		// Sets up console output for log4j, so the manager's info messages are printed.
		BasicConfigurator.configure();
		SoundManager manager = SoundManager.getInstance();
		// Opens OpenAL and creates the source pool; every load and play below needs it.
		manager.init();
		System.out.println("SoundManager initialized");

		// Loads once per path through the manager's cache; a bad file throws an IOException naming
		// the path, which ends main.
		StaticSound sound = manager.getSound(args[0]);
		System.out.println("Loaded " + args[0] + ": " + sound.getDuration() + " s, " + (sound.isMono() ? "mono" : "stereo"));
		sound.playRelative(1f, 1f, false);
		System.out.println("Playing it relative to the listener");
		// Plays return at once, so this poll keeps the positional play below from overlapping the
		// relative one.
		waitWhilePlaying(sound);
		sound.playAt(1f, 1f, false, 5f, 0f, 0f);
		System.out.println("Playing it at 5, 0, 0");
		waitWhilePlaying(sound);

		// The whole file is decoded into memory, split into blocks of 32768 bytes.
		MusicPlayer music = new MusicPlayer(manager.getStreamBuffers(args[1]), args[1]);
		music.fadeIn(1);
		music.play(true);
		System.out.println("Playing " + args[1] + " looping, fading in over 1 s");
		// Four seconds of updates, of which the fade in takes the first one.
		update(music, 4000);
		music.fadeOutAndStop(1);
		System.out.println("Fading it out over 1 s, then stopping");
		// Two seconds leave room for the one-second fade out; the loop ends early once the player
		// reports it is done.
		update(music, 2000);
		System.out.println("Music done: " + music.isDone());
		// Disposed before destroy, so the player's AL objects are released while OpenAL is still
		// open.
		music.dispose();
		manager.destroy();
		System.out.println("SoundManager destroyed");
	}

	private static void waitWhilePlaying(StaticSound sound) throws InterruptedException {
		while (sound.isPlaying())
			Thread.sleep(10);
	}

	/** Calls update as a game loop would, until the music is done or the time is up */
	private static void update(MusicPlayer music, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so update runs at least once even when millis is 0.
		do {
			music.update(1f);
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end && !music.isDone());
	}
}
