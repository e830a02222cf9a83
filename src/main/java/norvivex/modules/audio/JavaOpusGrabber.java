/*
 * Captures the input line on its own daemon thread, cuts it into 2880-sample frames, Opus-encodes
 * each with a 48 kHz mono encoder and hands a fresh copy to the consumer. run ends on interrupt,
 * on end of stream or on a failed line open. The finally block stops and closes the line and frees
 * the encoder.
 */
package norvivex.modules.audio;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * Records the input device in 60 ms frames, encodes each with Opus and hands it to the consumer
 * until interrupted.
 */
public class JavaOpusGrabber extends Thread {

	protected static final Logger LOGGER = Logger.getLogger(JavaOpusGrabber.class.getName());
	/**
	 * 60 ms at 48 kHz; every voice packet counts as 60 ms.
	 */
	private static final int FRAME_SAMPLES = 2880;
	private static final int MAX_PACKET_SIZE = 4000;

	private final Mixer.Info inputDevice;
	private final AudioFormat format;
	private final Consumer<byte[]> consumer;

	public JavaOpusGrabber(Mixer.Info inputDevice, AudioFormat format, Consumer<byte[]> consumer) {
		super("TASSTAJOpusGrabber");
		// As a daemon, a grabber that is never interrupted does not keep the JVM alive.
		setDaemon(true);
		this.inputDevice = inputDevice;
		this.format = format;
		this.consumer = consumer;
	}

	@Override
	public void run() {
		TargetDataLine line;
		try {
			// A null inputDevice makes AudioSystem.getMixer return the system default mixer.
			line = (TargetDataLine) AudioSystem.getMixer(inputDevice).getLine(new DataLine.Info(TargetDataLine.class, format));
			line.open(format);
		} catch (Exception e) {
			LOGGER.warning("Cannot open the input line: " + e);
			return;
		}

		long encoder = Opus.encoder_create(48000, 1);
		// The buffer holds one whole frame. With 2-byte mono samples that is 2880 × 2 = 5760
		// bytes.
		byte[] pcm = new byte[FRAME_SAMPLES * format.getFrameSize()];
		byte[] encoded = new byte[MAX_PACKET_SIZE];
		try {
			line.start();
			while (!isInterrupted()) {
				int read = 0;
				// A single read may return less than asked, so reading continues until the frame
				// is full.
				while (read < pcm.length && !isInterrupted()) {
					int n = line.read(pcm, read, pcm.length - read);
					if (n < 0) {
						return;
					}
					read += n;
				}
				// A frame cut short by an interrupt is dropped rather than encoded.
				if (read < pcm.length) {
					break;
				}
				int length = Opus.encode(encoder, pcm, 0, FRAME_SAMPLES, encoded, 0, encoded.length);
				if (length > 0) {
					// The copy is needed because the encode buffer is reused for every frame.
					consumer.accept(Arrays.copyOf(encoded, length));
				} else {
					// A non-positive result drops only this frame, and recording goes on.
					LOGGER.warning("Encode error: " + length);
				}
			}
		} finally {
			line.stop();
			line.close();
			Opus.encoder_destroy(encoder);
		}
	}
}
