package norvivex.modules.audio;

/**
 * Hears JavaAudioEngine.startRecordingManaged start and stop recording for a target.
 */
public interface AudioRecordingListener {

    void onRecordingChanged(boolean start, int target);
}
