/*
 * Describes one entry of a call line: call id, name, start, duration, file name and record type.
 * All values are set once in the constructor and exposed only through getters. TrackAnaliser takes
 * the first entry's RecordType to decide whether a track is voice or may hold video.
 */
package norvivex.modules.multimedia.data.sample;

public class PlayRecord
{
    private int callId;
    private String callName;
    private long start;
    private long duration;
    private String fileName;
    private RecordType recordType;

    public PlayRecord(int callId, String callName, long start, long duration, String fileName, RecordType playRecordType) {
        this.callId = callId;
        this.callName = callName;
        this.start = start;
        this.duration = duration;
        this.fileName = fileName;
        this.recordType = playRecordType;
    }

    public int getCallId() {
        return callId;
    }

    public String getCallName() {
        return callName;
    }

    public long getStart() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    public String getFileName() {
        return fileName;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    /**
     * TrackAnaliser treats the two group voice types, individual voice and stream audio as voice,
     * so they never count as video.
     */
    public enum RecordType {
        STATIC_GROUP_CALL_VOICE,
        EMERGENCY_GROUP_CALL_VOICE,
        INDIVIDUAL_CALL_VOICE,
        GROUP_CALL_VIDEO,
        GROUP_CALL_PTV,
        STREAM_VIDEO,
        STREAM_AUDIO
    }
}
