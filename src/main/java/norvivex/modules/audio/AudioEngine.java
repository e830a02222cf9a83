/*
 * Declares the operations of an audio engine: the start, prepareToStop and stop lifecycle,
 * recording, frame buffers keyed by an int id, sample playback, recording listeners and raw stream
 * consumers, session id, audio devices, the encryption provider and volume changes.
 * PlayTimeOrientedThread clears a buffer with removeBuffer and then feeds it frames through
 * addFrameToBuffer.
 */
package norvivex.modules.audio;

import java.util.function.Consumer;

import org.reactfx.util.TriConsumer;

import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

public interface AudioEngine {

    public Thread start();

    void prepareToStop();

    void stop();

    public void startRecordingManaged(boolean enableConsumer, int recorderId);

    public void startRecording(boolean enableConsumer, int recorderId);

    /**
     * PlayTimeOrientedThread passes a session id, a decoded payload and a sequence number here,
     * and a null frame under its buffer id once playback has ended.
     */
    void addFrameToBuffer(int recorderUserId, byte[] frame, int localId);

    void addFrameToBuffer(int recorderUserId, byte[] frame, int localId, String user, Integer ts, Integer userId);

    /**
     * PlayTimeOrientedThread calls this before its first frame, with the same id it later ends
     * with a null frame.
     */
    void removeBuffer(int recorderUserId);

    void setAudioConsumer(TriConsumer<byte[], Integer, Boolean> audioConsumer);

    void setSessionId(int sessionId);

    void setSessionId(long sessionId);

    void playSampleInLoop(String soundId, boolean waitCompletion);

    void playSampleInLoop(String soundId, boolean waitCompletion, OutputSoundType outputSoundType);

    void playSample(MediaSample playSample);

    void addListener(AudioRecordingListener listener);

    void removeListener(AudioRecordingListener listener);

    void addStreamConsumer(Consumer<byte[]> audioStreamConsumer);

    void removeStreamConsumer(Consumer<byte[]> audioStreamConsumer);

    long incrementAndGetSeq();

    void startStream(boolean enableConsumer, int recorderId);

    void setAudioDevice(String inputAudioDevice, String outputAudioDevice);

    void setEncryptionProvider(EncryptionProvider provider);

    void setAudioDevices(AudioSettings settings);

    boolean switchAudioDeviceToAlternate(String deviceName);

    void onHotVoiceVolumeChange(String sound, Double value);

    void onHotChannelSoundChange(String channelName, Double value, String label, Integer newValue);
    
}
