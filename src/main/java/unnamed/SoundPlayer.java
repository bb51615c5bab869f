/*
 * Wraps a media Player and drives it through realize, prefetch and start one step per call to
 * advance, spreading loading across calls. loadStage records the last completed step (1 realized,
 * 2 prefetched, 3 started), playing requests playback, and looping selects an endless loop count.
 * recoverStall restarts a looping sound that has stopped.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public Player player;
	public boolean playing;
	public int loadStage = 0;
	public boolean looping;
	private VolumeControl volumeControl;

	// error recovery fields
	private byte stallCount = 0;

	public final void open(Player player, PlayerListener listener) {
		this.playing = false;
		this.looping = false;
		this.player = player;
	}

	/**
	 * Each step has its own catch so a failing stop or deallocate still lets close run; player is
	 * cleared only when close succeeds.
	 */
	public final void close() throws MediaException {
		if (player != null) {

			try {
				player.stop();
			} catch (Exception e) {
			}
			try {
				player.deallocate();

			} catch (Exception e) {
			}
			try {
				player.close();
				player = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Load the sound according to the player stage.
	 */
	public final void advance() {

		if (player == null)
			return;

		final int state = player.getState();

		switch (state) {
		// Each call moves one step, and a failed step is retried on the next call.
		case Player.UNREALIZED:

			try {
				player.realize();
				// A loop count of -1 repeats without end; 1 plays once.
				player.setLoopCount(looping ? -1 : 1);
				volumeControl = (VolumeControl) player
						.getControl("VolumeControl");
				loadStage = 1;

			} catch (MediaException e) {
			}
			break;

		case Player.REALIZED:

			if (loadStage == 1) {
				try {
					player.prefetch();
					player.setLoopCount(looping ? -1 : 1);
					loadStage = 2;
				} catch (MediaException e) {
				}
			}
			break;

		case Player.PREFETCHED:

			if (!playing) {
				return;
			}

			// A sound that started and then stopped drops back to stage 2 here, and the next call
			// starts it again.
			if (loadStage == 3) {
				loadStage = 2;
			}

			else if (loadStage == 2) {

				// A volume of 3, for example, gives level 99 of the control's 0 to 100 range.
				volumeControl.setLevel(SoundManager.volume * 33);

				try {
					player.start();
					loadStage = 3;
				} catch (Exception e) {
				}
			}

			else {

				if (volumeControl == null)
					volumeControl = (VolumeControl) player
							.getControl("VolumeControl");

				volumeControl.setLevel(SoundManager.volume * 33);

				try {
					player.start();
					loadStage = 3;
				} catch (Exception e) {
				}
			}

			break;

		case Player.STARTED:

			// A one-shot sound clears playing once started, so later calls on the prefetched
			// player return early.
			if (looping) {

				if (volumeControl.getLevel() != SoundManager.volume * 33)
					volumeControl.setLevel(SoundManager.volume * 33);
			} else
				playing = false;
			break;
		}
	}

	public final void recoverStall() {

		if (player != null && looping && loadStage == 3) {

			final int state = player.getState();

			if (state != Player.STARTED) {

				stallCount++;

				try {

					// Restarts only after more than 30 calls find the player stopped, then counts
					// again from 0.
					if (stallCount > 30) {

						player.start();

						stallCount = 0;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			} else {

				stallCount = 0;
			}
		} else {

			stallCount = 0;
		}
	}

}
