import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The background music: a looping player over a jar resource. player stays null when the
 * resource or the device's sound fails, and stop and close then do nothing.
 */
class MusicPlayer {
	Player player;

	MusicPlayer(String resource, String mimeType) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(resource), mimeType);
			player.realize();
			player.prefetch();
			player.setLoopCount(-1);
		} catch (Exception e) {
			player = null;
		}
	}

	void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	void close() {
		try {
			player.close();
		} catch (Exception e) {
		}
		player = null;
	}
}
