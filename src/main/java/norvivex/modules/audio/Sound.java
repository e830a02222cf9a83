/*
 * Loads a whole sound file into a Clip on the chosen output mixer, then starts it once or loops it
 * without end. stop stops and closes the last clip that opened. Failures are logged, not thrown.
 */
package norvivex.modules.audio;

import java.io.File;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;

/**
 * Plays a sound file once or in a loop on an output device.
 */
public class Sound {

	protected static final Logger LOGGER = Logger.getLogger(Sound.class.getName());

	private final File file;
	private final Mixer.Info outputDevice;
	private final boolean loop;
	/**
	 * The field is volatile so that stop, called on another thread, sees the clip set by play.
	 */
	private volatile Clip clip;

	public Sound(File file, Mixer.Info outputDevice, boolean loop) {
		this.file = file;
		this.outputDevice = outputDevice;
		this.loop = loop;
	}

	public void play() {
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(file)) {
			// A null outputDevice makes AudioSystem.getMixer return the system default mixer.
			Clip c = (Clip) AudioSystem.getMixer(outputDevice).getLine(new DataLine.Info(Clip.class, stream.getFormat()));
			c.open(stream);
			// The clip is stored only after open succeeds, so stop never touches an unopened line.
			clip = c;
			if (loop) {
				c.loop(Clip.LOOP_CONTINUOUSLY);
			} else {
				c.start();
			}
		} catch (Exception e) {
			LOGGER.warning("Cannot play " + file + ": " + e);
		}
	}

	public void stop() {
		// A single read keeps the null check and the calls on the same clip.
		Clip c = clip;
		if (c != null) {
			c.stop();
			c.close();
		}
	}
}
