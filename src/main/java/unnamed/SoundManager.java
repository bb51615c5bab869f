package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * Music for the screens: one track at a time, played through a SoundPlayer from /snd/TRACK.mid.
 * A phone that cannot play it just stays silent.
 */
public final class SoundManager {
	/** Volume step 0..3, drawn as words 36..39. */
	public static int volume = 2;
	/** Sound mode: 0 is off, anything else on. */
	public int mode;
	public boolean musicOn, sfxOn;
	private SoundPlayer current;
	/**
	 * -1 means no track; stop(true) puts it back so any track can start again.
	 */
	private int track = -1;

	public static SoundManager create() {
		return new SoundManager();
	}

	/**
	 * Plays track, unless sound is off, the gate for its kind is shut, or it is already the current one.
	 */
	public void playTrack(int track, boolean loop) {
		// loop picks the gate: looping tracks count as music, one-shots as effects. Asking for the
		// current track keeps it going rather than restarting it.
		if (mode == 0 || !(loop ? musicOn : sfxOn) || (current != null && this.track == track)) {
			return;
		}
		// The old player is closed before the new file is looked up, so a missing file still
		// leaves silence.
		stop(true);
		try {
			InputStream in = getClass().getResourceAsStream("/snd/" + track + ".mid");
			if (in == null) {
				return;
			}
			SoundPlayer sp = new SoundPlayer();
			sp.open(Manager.createPlayer(in, "audio/midi"), null);
			sp.looping = loop;
			sp.playing = true;
			current = sp;
			// track is set only after the player opens, so a failed open can be tried again.
			this.track = track;
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the music; with release the player is also closed and dropped.
	 */
	public void stop(boolean release) {
		if (current == null) {
			return;
		}
		current.playing = false;
		try {
			if (release) {
				current.close();
				current = null;
				track = -1;
			} else {
				// current and track stay, so playTrack for this same track returns early.
				current.player.stop();
			}
		} catch (Exception e) {
		}
	}

	public boolean isPlaying() {
		return current != null && current.playing;
	}

	/**
	 * One step of loading or playing each frame.
	 */
	public void update() {
		if (current == null) {
			return;
		}
		try {
			current.advance();
			current.recoverStall();
		} catch (Exception e) {
			// a phone without a working sound device: give the track up
			current.playing = false;
		}
	}

	public void setSoundMode(int m) {
		mode = m;
		if (m == 0) {
			stop(true);
		}
	}

	public void setVolume(int v) {
		// Clamps: 5 becomes 3, -1 becomes 0.
		volume = Math.max(0, Math.min(3, v));
	}

	/**
	 * Options row: LEFT and RIGHT step the volume within 0..3.
	 */
	public void adjustVolume() {
		if (Keys.isPressed(Keys.LEFT) && volume > 0) {
			volume--;
			GameScreen.setArrowState((byte) 2);
		} else if (Keys.isPressed(Keys.RIGHT) && volume < 3) {
			volume++;
			GameScreen.setArrowState((byte) 3);
		}
	}

	/**
	 * Options row: LEFT or RIGHT turns the sound mode off or on.
	 */
	public void adjustMode() {
		if (Keys.isPressed(Keys.LEFT | Keys.RIGHT)) {
			// Any non-zero mode turns sound off; off turns it to mode 2.
			setSoundMode(mode == 0 ? 2 : 0);
		}
	}
}
