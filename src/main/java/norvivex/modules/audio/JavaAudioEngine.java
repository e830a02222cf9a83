/*
 * Captures microphone audio and plays incoming Opus voice and local sound files through Java
 * Sound. Capture runs in a JavaOpusGrabber whose results go through sendMessage, either to the
 * stream consumers or to the audio consumer together with the current target. Incoming frames are
 * routed by session id to a UniqueStreamPlayer thread. That thread drops repeats, decodes on the
 * caller's thread, scales by the live voice volume and writes to an output line. An idle player
 * finishes itself and is replaced when the next frame arrives. Sample playback needs start first,
 * because it checks the started flag. prepareToStop clears that flag, which ends the supervising
 * loop, and the loop then calls stop.
 */
package norvivex.modules.audio;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.reactfx.util.TriConsumer;

import norvivex.dc.common.ExceptionUtils;
import norvivex.modules.multimedia.data.AudioSet;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

/**
 *
 * Java implementace AudioEngine interface.
 *
 */
public class JavaAudioEngine implements AudioEngine, Runnable {

	protected static final Logger LOGGER = Logger.getLogger(JavaAudioEngine.class.getName());
	/**
	 * Capacity in bytes of each player's decode buffer; decode writes PCM straight into its
	 * backing array.
	 */
	private static final int BUFFER_SIZE = 4190208;
	public static AudioFormat FORMAT = new AudioFormat(48000, 16, 1, true, false);
	/**
	 * Starts at -1 so the first incrementAndGetSeq yields 0; startRecordingManaged resets it to 0,
	 * after which the first call yields 1.
	 */
	private long sequenceId = -1;
	private TriConsumer<byte[], Integer, Boolean> audioConsumer;
	private PlayTimeOrientedThread mPlay;
	/**
	 * One player per session id; killThread empties it and addFrameToBufferOne refills it on
	 * demand.
	 */
	private final Map<Integer, UniqueStreamPlayer> audioStreams = new ConcurrentHashMap<>();
	private volatile Mixer.Info outputDevice, inputDevice;
	private volatile Sound monoPlayer = null;
	private final Map<Object, AudioRecordingListener> mListeners = new ConcurrentHashMap<>();
	private final List<Consumer<byte[]>> streamConsumers = new CopyOnWriteArrayList<>();
	private volatile boolean started;
	private volatile int target;
	private volatile boolean onlyStream;
	private volatile JavaOpusGrabber captureThread;
	/**
	 * Static, so device names set through one engine are seen by every instance.
	 */
	private static String devNameInput, devNameOutput;
	private EncryptionProvider encryptionProvider;
	private volatile AudioSettings audioSettings;
	private long sessionId;
	/**
	 * Live voice volume; 1.0 plays the frames as decoded.
	 */
	private volatile double voiceVolume = 1.0;

	@Override
	public void setAudioDevice(String inName, String outName) {
		devNameInput = inName;
		devNameOutput = outName;
	}

	/**
	 * Předá nahraná data příjemcům streamu, nebo (mimo stream) audio
	 * consumerovi.
	 *
	 * @param voiceData
	 */
	public void sendMessage(byte[] voiceData) {
		// In stream mode the data goes only to the stream consumers, in the order they were added;
		// otherwise it goes to the audio consumer with the current target, and it is dropped if no
		// consumer is set.
		if (onlyStream) {
			streamConsumers.forEach((consumer) -> {
				consumer.accept(voiceData);
			});
		} else if (audioConsumer != null) {
			audioConsumer.accept(voiceData, target, onlyStream);
		}
	}

	@Override
	public Thread start() {
		//vlakno zajistuje kontInuální stav a manažování zastavení
		Thread t = new Thread(this, "TASSTAJAudio");
		t.setDaemon(true);
		t.start();
		started = true;
		return t;
	}

	@Override
	public void run() {
		// Polls every 50 ms; once started is cleared or the thread is interrupted, it runs the
		// full shutdown, prepareToStop and then stop.
		while (started && !Thread.interrupted()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		prepareToStop();
		stop();
	}

	@Override
	public void prepareToStop() {
		// Clearing the flag first ends the run loop, and later sample requests then return without
		// playing.
		started = false;
		if (captureThread != null) {
			captureThread.interrupt();
		}

		killThread();
	}

	@Override
	public void stop() {
		if (captureThread != null) {
			captureThread.interrupt();
		}
		captureThread = null;
		if (monoPlayer != null) {
			monoPlayer.stop();
			monoPlayer = null;
		}
	}

	@Override
	public void startRecording(boolean start, int target) {
		// Any running capture is interrupted and dropped before the flag is checked, so start
		// false only stops capture and start true always begins a fresh grabber.
		if (captureThread != null) {
			captureThread.interrupt();
		}
		captureThread = null;
		if (!start) {
			return;
		}

		this.target = target;

		// The input device is looked up again from devNameInput on every start, so a changed name
		// takes effect on the next recording.
		checkSelectedInputDevice();

		try {
			captureThread = new JavaOpusGrabber(inputDevice, FORMAT, result -> sendMessage(result));
			captureThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void addFrameToBuffer(int sessionId, byte[] frame, int seq) {
		// A null frame stops all playback: playSample(null) runs killThread, which interrupts and
		// drops every stream player and the sample thread.
		if (frame == null) {
			playSample(null);
			return;
		} else if (sessionId == -1 && frame == null) {
			for (Map.Entry<Integer, UniqueStreamPlayer> e : audioStreams.entrySet()) {
				addFrameToBufferOne(e.getKey(), frame, seq);
			}
		} else {
			addFrameToBufferOne(sessionId, frame, seq);
		}
	}

	@Override
	public void addFrameToBuffer(int sessionId, byte[] frame, int seq, String user, Integer ts, Integer userId) {
		// The user, ts and userId arguments are not used.
		addFrameToBuffer(sessionId, frame, seq);
	}

	public void addFrameToBufferOne(int sessionId, byte[] frame, int seq) {
		UniqueStreamPlayer uniqueStreamPlayer = audioStreams.get(sessionId);
		// A new player replaces the entry when none exists for the session, when its thread has
		// ended, or when it finished after 500 ms without frames.
		if (uniqueStreamPlayer == null || !uniqueStreamPlayer.isAlive() || uniqueStreamPlayer.finished) {
			uniqueStreamPlayer = new UniqueStreamPlayer();
			audioStreams.put(sessionId, uniqueStreamPlayer);
			uniqueStreamPlayer.start();
		}

		// Decoding happens here on the caller's thread; the player's own thread only plays the
		// queued PCM.
		uniqueStreamPlayer.putFrame(frame, seq, sessionId);

	}

	@Override
	public void removeBuffer(int userId) {
		UniqueStreamPlayer uniqueStreamPlayer = audioStreams.remove(userId);
		if (uniqueStreamPlayer != null) {
			uniqueStreamPlayer.interrupt();
		}
	}

	@Override
	public void setAudioConsumer(TriConsumer<byte[], Integer, Boolean> audioConsumer) {
		this.audioConsumer = audioConsumer;
	}

	@Override
	public void playSampleInLoop(String file, boolean loop) {
		if (started) {
			playSample(file, loop, devNameOutput);
		}
	}

	@Override
	public void playSampleInLoop(String file, boolean loop, OutputSoundType type) {
		if (!started) {
			return;
		}
		String devName = devNameOutput;
		AudioSettings settings = audioSettings;
		// The first device switched on in the settings list for this type wins. With no settings,
		// no list for the type, or none switched on, the configured default output is used.
		List<AudioSet> devices = settings == null ? null : settings.getDevicesListOfType().get(type);
		if (devices != null) {
			for (AudioSet device : devices) {
				if (device.isOn()) {
					devName = device.getDeviceName();
					break;
				}
			}
		}
		playSample(file, loop, devName);
	}

	@Override
	public void playSample(MediaSample audio) {
		// Current playback, including every stream player, is stopped before the checks, so even a
		// rejected sample silences output. Only a Playing sample starts a new thread.
		killThread();
		if (!started || audio == null || audio.getAudio() == null) {
			return;
		}
		if (audio.getState().equals(MediaSampleState.Playing)) {
			mPlay = new PlayTimeOrientedThread(audio, this, -1, encryptionProvider);
			mPlay.start();
		} else if (audio.getState().equals(MediaSampleState.Paused)) {
		}

	}

	@Override
	public void startRecordingManaged(boolean start, int target) {
		// While streaming, the call changes nothing: target, sequence, listeners and capture all
		// stay as they are.
		if (onlyStream) {
			return;
		}

		this.target = target;

		if (start) {
			sequenceId = 0L;
		}

		// Listeners are told before capture starts or stops, and get the same flag and target.
		for (AudioRecordingListener rl : mListeners.values()) {
			rl.onRecordingChanged(start, target);
		}

		//start stream
		startRecording(start, target);

	}

	@Override
	public void addListener(AudioRecordingListener listener) {
		if (listener == null) {
			throw new NullPointerException("Cannot add null listener");
		}

		// Keying by the listener itself means adding the same listener twice keeps a single entry.
		mListeners.put(listener, listener);
	}

	@Override
	public void removeListener(AudioRecordingListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void removeStreamConsumer(Consumer<byte[]> streamConsumer) {
		streamConsumers.remove(streamConsumer);
	}

	@Override
	public void addStreamConsumer(Consumer<byte[]> streamConsumer) {
		streamConsumers.add(streamConsumer);
	}

	@Override
	public long incrementAndGetSeq() {
		return ++sequenceId;
	}

	@Override
	public void startStream(boolean start, int target) {
		// The flag is set before capture starts, so the grabber's first results already go to the
		// stream consumers.
		onlyStream = start;
		startRecording(start, target);
	}

	////Pomcne metody//////
	private void killThread() {
		for (UniqueStreamPlayer stream : audioStreams.values()) {
			// Interrupting a player ends its run loop, which destroys its decoder and closes its
			// line.
			stream.interrupt();
		}

		audioStreams.clear();
		if (mPlay == null) {
			return;
		}
		try {
			mPlay.stopPlaying();
		} catch (InterruptedException ex) {
			LOGGER.severe(ExceptionUtils.buildStackTrace(ex));
		}
		mPlay = null;
	}

	private void playSample(String file, boolean loop, String devName) {
		Mixer.Info device = findOutputDevice(devName);

		if (monoPlayer != null) {
			monoPlayer.stop();
			monoPlayer = null;
		}

		monoPlayer = new Sound(new File(file), device, loop);
		monoPlayer.play();
	}

	public static String fixCharsetOfDeviceName(String name) {
		try {
			// Re-reads the name's ISO-8859-1 bytes in the platform default charset, so a name
			// whose UTF-8 bytes were read as Latin-1 matches the configured name when the default
			// charset is UTF-8. On any exception the name is returned unchanged.
			return new String(name.getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset());
		} catch (Exception e) {
			return name;
		}
	}

	/**
	 * Metoda zajistuje zvoleni ouput zarizeni na basi konfigurace. Pokud
	 * nebylo zvoleno zadne zarizeni tak je pouzite PRIMARY.
	 */
	private void checkSelectedOutputDevice() {
		outputDevice = findOutputDevice(devNameOutput);
	}

	/**
	 * Only mixers whose first source line is a SourceDataLine count. An exact match on the
	 * converted name returns at once; otherwise the result is the last mixer whose name starts
	 * with Primary, or null if there is none.
	 */
	private Mixer.Info findOutputDevice(String devName) {
		Mixer.Info mixerInfoPrimary = null;
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
			Mixer m = AudioSystem.getMixer(mixerInfo);
			Line.Info[] lineInfos = m.getSourceLineInfo();

			if (lineInfos.length < 1) {
				continue;
			}

			if (!lineInfos[0].getLineClass().equals(SourceDataLine.class)) {
				continue;
			}

			//Naplneni globalni promenne
			String name = fixCharsetOfDeviceName(mixerInfo.getName());
			if (name.equals(devName)) {
				return mixerInfo;
			} else if (name.startsWith("Primary")) {
				mixerInfoPrimary = mixerInfo;
			}
		}

		return mixerInfoPrimary;
	}

	/**
	 * Same search as findOutputDevice over TargetDataLine mixers, with the result stored in
	 * inputDevice instead of returned.
	 */
	private void checkSelectedInputDevice() {
		//Pokud neni zadne zarizeni zvoleno, tak se vrati PRIMARY, coz je defaultni zarizeni na OS
		Mixer.Info mixerInfoPrimary = null;
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
			Mixer m = AudioSystem.getMixer(mixerInfo);
			Line.Info[] lineInfos = m.getTargetLineInfo();

			if (lineInfos.length < 1) {
				continue;
			}

			if (!lineInfos[0].getLineClass().equals(TargetDataLine.class)) {
				continue;
			}

			//Naplneni globalni promenne
			String name = fixCharsetOfDeviceName(mixerInfo.getName());

			if (name.equals(devNameInput)) {
				this.inputDevice = mixerInfo;
				return;
			} else if (name.startsWith("Primary")) {
				mixerInfoPrimary = mixerInfo;
			}

		}
		inputDevice = mixerInfoPrimary;
	}

	/**
	 * Scales 16-bit little-endian samples by the live voice volume, clipped to the 16-bit range.
	 */
	private void applyVolume(byte[] pcm) {
		// The volume is read once per frame, so one frame is scaled by a single value; at 1.0 the
		// frame is left untouched.
		double volume = voiceVolume;
		if (volume == 1.0) {
			return;
		}
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// The low byte is masked and the high byte kept signed, which gives the signed sample.
			// For example, bytes 0x00 and 0xC0 give -16384; at volume 2.5 that becomes -40960,
			// which is clipped to -32768. A trailing odd byte is left as it is.
			long sample = Math.round(((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) * volume);
			sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
			pcm[i] = (byte) sample;
			pcm[i + 1] = (byte) (sample >> 8);
		}
	}

	/**
	 * Per-session playback thread with its own Opus decoder, a queue of decoded PCM frames in
	 * arrival order, and the last accepted sequence number.
	 */
	class UniqueStreamPlayer extends Thread {

		private final long opusState = Opus.decoder_create(48000, 1);

		private final Queue<byte[]> frameBuffer = new ConcurrentLinkedDeque<>();

		private final ByteBuffer decodeBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		private volatile boolean finished;

		private int lastSequenceNumber = -1;

		public UniqueStreamPlayer() {

		}

		@Override
		public void interrupt() {
			decodeBuffer.clear();
			super.interrupt();
		}

		/**
		 * Synchronized with the decoder destruction in run, so a decode never overlaps destruction
		 * and sees finished once it is set.
		 */
		private synchronized byte[] decode(byte[] packetData) {
			// A finished player has destroyed its decoder.
			if (finished) {
				return null;
			}

			// Opus counts samples per channel; with one 16-bit channel, 960 samples become a
			// 1920-byte frame.
			int frameSize = Opus.decoder_get_nb_samples(opusState, packetData, 0, packetData.length);

			int decodedSamples = Opus.decode(opusState, packetData, 0, packetData.length, decodeBuffer.array(), 0, frameSize, 0);

			if (decodedSamples < 0) {
				LOGGER.warning("Decode error: " + decodedSamples);
				decodeBuffer.clear();
				return null;
			}
			decodeBuffer.position(decodedSamples * 2);
			decodeBuffer.flip();

			byte[] decodedData = new byte[decodeBuffer.remaining()];
			decodeBuffer.get(decodedData);
			decodeBuffer.clear();

			return decodedData;
		}

		public void putFrame(byte[] frame, int sequenceNumber, int sessionId) {

			// Have we already received this sample?
			if ((sequenceNumber <= lastSequenceNumber) && Math.abs(sequenceNumber - lastSequenceNumber) < 20) {
				return;
			}

			// The number is recorded even if decoding then fails.
			lastSequenceNumber = sequenceNumber;

			if (frame != null) {
				frame = decode(frame);
			}

			if (frame != null) {
				frameBuffer.add(frame);
			}
		}

		@Override
		public void run() {
			SourceDataLine line = null;
			// The output device is chosen once, when the thread starts, so a later device switch
			// affects only players created afterwards.
			checkSelectedOutputDevice();

			DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);
			try {
				line = (SourceDataLine) AudioSystem.getMixer(outputDevice).getLine(info);
				line.open(FORMAT);
				line.start();
				long lastPlayTime = System.currentTimeMillis();
				while (!isInterrupted()) {

					if (frameBuffer.size() > 0) {

						byte[] buf = frameBuffer.poll();
						if (buf != null) {
							applyVolume(buf);
							line.write(buf, 0, buf.length);
							lastPlayTime = System.currentTimeMillis();
							// A pause of half the frame's playing time; line.write, which blocks while
							// the line is full, paces the queue.
							Thread.sleep(buf.length * 500L / (long) (FORMAT.getFrameRate() * FORMAT.getFrameSize()));
						} else {
							break;
						}
					} else {

						// After 500 ms with an empty queue the player marks itself finished and
						// exits; addFrameToBufferOne replaces it on the next frame.
						if (System.currentTimeMillis() > (lastPlayTime + 500)) {
							finished = true;
							break;
						}

						Thread.sleep(10);
					}
				}
			} catch (InterruptedException i) {

			} catch (Exception e) {
				LOGGER.warning(e.getMessage());
			} finally {
				try {
					// finished is set before the decoder is destroyed under the lock that decode
					// uses, so no later decode touches it. If the line never opened, drain throws,
					// and the exception is caught here.
					finished = true;
					synchronized (this) {
						Opus.decoder_destroy(opusState);
					}
					line.drain();
					line.close();
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public void setEncryptionProvider(EncryptionProvider encryptionProvider) {
		this.encryptionProvider = encryptionProvider;
	}

	@Override
	public void setSessionId(int sessionId) {
		setSessionId((long) sessionId);
	}

	@Override
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public void setAudioDevices(AudioSettings settings) {
		// settings must be non-null because its defaults are read at once; they become the current
		// device names.
		audioSettings = settings;
		setAudioDevice(settings.getDefaultInput(), settings.getDefaultOutput());
	}

	/**
	 * Moves the selected output or input named deviceName to the settings' alternative; a running
	 * capture restarts on the new input.
	 */
	@Override
	public boolean switchAudioDeviceToAlternate(String deviceName) {
		AudioSettings settings = audioSettings;
		if (settings == null || deviceName == null) {
			return false;
		}
		boolean switched = false;
		String alternative = settings.getAlternativeOutput();
		// Output and input are checked separately, so a name that matches both switches both. A
		// null or empty alternative leaves that side unchanged.
		if (deviceName.equals(devNameOutput) && alternative != null && !alternative.isEmpty()) {
			devNameOutput = alternative;
			switched = true;
		}
		alternative = settings.getAlternativeInput();
		if (deviceName.equals(devNameInput) && alternative != null && !alternative.isEmpty()) {
			devNameInput = alternative;
			switched = true;
			// Capture is restarted only if it is running, with the same target, so the new input
			// is used immediately.
			if (captureThread != null) {
				startRecording(true, target);
			}
		}
		return switched;
	}

	@Override
	public void onHotVoiceVolumeChange(String sound, Double value) {
		// Applies from the next frame each player writes; the sound argument is not used.
		voiceVolume = value;
	}

	@Override
	public void onHotChannelSoundChange(String channelName, Double value, String label, Integer newValue) {
		// Every channel change sets the single voice volume; channelName, label and newValue are
		// not used.
		voiceVolume = value;
	}

}
