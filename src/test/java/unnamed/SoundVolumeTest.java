package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * MicroEmulator's MIDI player hands out a VolumeControl that keeps no level, so this one hands
 * SoundPlayer a player whose control remembers the last level set.
 */
public class SoundVolumeTest {
	/**
	 * MMAPI states: 100 unrealized, 200 realized, 300 prefetched, 400 started. level stays -1
	 * until setLevel is called.
	 */
	int state = 100, level = -1;

	/** A volume step reaches the control on its 0-100 scale when the track starts, and a looping track follows a new step. */
	@Test
	public void stepScalesToTheControl() {
		VolumeControl control = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{VolumeControl.class}, (o, m, a) -> {
					if (m.getName().equals("setLevel")) level = (Integer) a[0];
					// isMuted answers false and setMute returns nothing; every other call, such as
					// getLevel, gives the last level set.
					return m.getName().equals("isMuted") ? Boolean.FALSE : m.getName().equals("setMute") ? null : level;
				});
		Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Player.class},
				(o, m, a) -> {
					switch (m.getName()) {
						case "getState": return state;
						case "getControl": return control;
						case "realize": state = 200; break;
						case "prefetch": state = 300; break;
						case "start": state = 400; break;
					}
					return null;
				});
		SoundPlayer sp = new SoundPlayer();
		sp.open(player, null);
		// Both flags set means advance keeps the track going and applies volume changes.
		sp.looping = sp.playing = true;
		SoundManager.volume = 3;
		// Three advances take the player from unrealized to started.
		for (int i = 0; i < 3; i++) sp.advance();
		assertEquals(400, state);
		// Step 3 becomes 3 × 33 = 99 on the 0-100 scale.
		assertEquals(99, level);
		SoundManager.volume = 1;
		sp.advance();
		// Step 1 becomes 33 while the track loops.
		assertEquals(33, level);
	}
}
