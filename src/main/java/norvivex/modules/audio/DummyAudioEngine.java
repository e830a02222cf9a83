/*
 * Fulfils AudioEngine without touching any audio hardware: every method returns at once and
 * discards its arguments, so callers can run the same sequence of calls (start, recording, frames,
 * samples, stop) and nothing is captured or heard. The only values it hands back are a new
 * unstarted thread, a sequence number of zero and false from the device switch.
 */
package norvivex.modules.audio;

import java.util.function.Consumer;

import org.reactfx.util.TriConsumer;

import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

/**
 *
 * Implementace {@link AudioEngine}u, která neimplementuje žádnou funkčnost.
 *
 */
public class DummyAudioEngine implements AudioEngine {

    /**
     * Callers get a Thread object as they would from a real engine, but it has no task and is not
     * started here, so joining it returns at once.
     */
    public Thread start() {
        Thread t = new Thread();
        t.setDaemon(true);
        return t;
    }

    public void prepareToStop() {
    }

    public void stop() {
    }

    public void startRecording(boolean start, int target) {
    }

    public void addFrameToBuffer(int userId, byte[] frame, int seq) {
    }

    public void setAudioConsumer(TriConsumer<byte[], Integer, Boolean> audioConsumer) {
    }

    public void removeBuffer(int userId) {
    }

    public void playSampleInLoop(String file, boolean loop) {
    }

    public void playSample(MediaSample sample) {
    }

    public void startRecordingManaged(boolean start, int target) {
    }

    public void addListener(AudioRecordingListener listener) {
    }

    public void removeListener(AudioRecordingListener listener) {
    }

    /**
     * Returns zero on every call and keeps no counter, so callers that number frames with this
     * value give every frame the same number.
     */
    public long incrementAndGetSeq() {
        return 0L;
    }

    public void startStream(boolean start, int target) {

    }

    public void addStreamConsumer(Consumer<byte[]> streamConsumer) {

    }

    public void removeStreamConsumer(Consumer<byte[]> streamConsumer) {

    }

	@Override
	public void setAudioDevice(String devNameInput, String devNameOutput) {
		
	}

	@Override
	public void setEncryptionProvider(EncryptionProvider encryptionProvider) {
	}

    public void addFrameToBuffer(int userId, byte[] frame, int seq, String user, Integer ts, Integer recorderUserId) {
    }

    public void setSessionId(int sessionId) {
    }

    public void setSessionId(long sessionId) {
    }

    public void playSampleInLoop(String file, boolean loop, OutputSoundType type) {
    }

    public void setAudioDevices(AudioSettings settings) {
    }

    /**
     * Always false: there is no device to switch.
     */
    public boolean switchAudioDeviceToAlternate(String deviceName) {
        return false;
    }

    public void onHotVoiceVolumeChange(String sound, Double value) {
    }

    public void onHotChannelSoundChange(String channelName, Double value, String label, Integer newValue) {
    }
}
