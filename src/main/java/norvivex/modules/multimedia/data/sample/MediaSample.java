/*
 * Holds one recorded media sample: a list of raw audio packets with optional per-packet time
 * compensation, playback state and position, and decryption progress. Packets arrive through
 * setAudio, setAudioProto (which keeps only voice packets via audioPackets), addAudio or
 * appendAudio. When a compensation list exists it stays index-aligned with the audio list, so
 * getAudioCompensation(i) belongs to packet i; replacing the whole audio list drops it. Decryption
 * state sits in volatile fields and concurrent collections and is cleared together by
 * resetDecryptionState, while video presence is delegated to an attached TrackAnaliser.
 */
package norvivex.modules.multimedia.data.sample;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MediaSample
{
    /**
     * Codes matched against the top three bits of a packet's first byte in audioPackets; only 0, 2
     * and 4 are kept there.
     */
    public static final int UDPMESSAGETYPE_UDPVOICECELTALPHA	= 0;
    public static final int UDPMESSAGETYPE_UDPPING			    = 1;
    public static final int UDPMESSAGETYPE_UDPVOICESPEEX		= 2;
    public static final int UDPMESSAGETYPE_UDPVOICECELTBETA	    = 3;
    public static final int UDPMESSAGETYPE_UDPVOICEOPUS		    = 4;

    private List<byte[]> audio;
    /**
     * Compensation in milliseconds per packet, index-aligned with audio; null means every packet
     * reads as 0.
     */
    private List<Long> audioCompensation;
    private Date duration;
    private volatile MediaSampleState state;
    private Runnable onChange;
    private int playPosition;
    private long audioLen;
    private long playTimePosition;
    private String name;
    private boolean isKenwoodRecord;
    private Consumer<Integer> syncConsumer;
    private TrackAnaliser trackAnaliser;
    private PlayRecord.RecordType recordType;
    private boolean encrypted;

    public MediaSample(long audioLen, long duration) {
        this(audioLen);
        this.duration = new Date(duration);
    }

    public MediaSample(long audioLen) {
        this.audio = null;
        this.audioLen = audioLen;
        // Default duration is audioLen times 60 milliseconds, e.g. 1000 gives a Date of 60000 ms;
        // the two-argument constructor overwrites it.
        this.duration = new Date(audioLen * 60);
        this.state = MediaSampleState.Initialization;
    }

    /**
     * Returns the type set by setRecordType, or null until it is set.
     */
    public PlayRecord.RecordType getCallType() {
        return recordType;
    }

    public void setRecordType(PlayRecord.RecordType recordType) {
        this.recordType = recordType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<byte[]> getAudio() {
        return audio;
    }

    public void setAudio(List<byte[]> audio) {
        this.audio = audio;
        // Old compensation entries would no longer line up with the new packet indices, so they
        // are dropped.
        this.audioCompensation = null;
    }

    public Consumer<Integer> getSyncConsumer() {
        return syncConsumer;
    }

    public void setSyncConsumer(Consumer<Integer> syncConsumer) {
        this.syncConsumer = syncConsumer;
    }

    public void addAudio(byte[] audio) {
        // Unlike appendAudio, this needs the audio list to exist already.
        this.audio.add(audio);
        // A zero entry keeps the compensation list the same length as the audio list.
        if (audioCompensation != null) audioCompensation.add(0L); 
    }

    public Date getDuration() {
        return duration;
    }

    public void setDuration(Date duration) {
        this.duration = duration;
    }

    public MediaSampleState getState() {
        return state;
    }

    public void setState(MediaSampleState state) {
        this.state = state;
    }

    public Runnable getOnChange() {
        return onChange;
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    /**
     * Only the play position is guarded by the sample's lock; the other accessors are not
     * synchronized.
     */
    public synchronized int getPlayPosition() {
        return playPosition;
    }

    public synchronized void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public long getPlayTimePosition() {
        return playTimePosition;
    }

    public void setPlayTimePosition(long playTimePosition) {
        this.playTimePosition = playTimePosition;
    }

    public long getAudioLen() {
        return audioLen;
    }

    public void setAudioLen(long audioLen) {
        this.audioLen = audioLen;
    }

    public boolean isKenwoodRecord() {
        return isKenwoodRecord;
    }

    public void setKenwoodRecord(boolean kenwoodRecord) {
        isKenwoodRecord = kenwoodRecord;
    }

    public void setAudioProto(List<NorvivexProto.UDPTunnel> openSpeakingAnswer) {
        this.audio = audioPackets(openSpeakingAnswer);
        this.audioCompensation = null;
    }

    /**
     * Returns a new list in input order with ping and other non-voice messages left out.
     */
    public static List<byte[]> audioPackets(List<NorvivexProto.UDPTunnel> openSpeakingAnswer) {
        final List<byte[]> packets = new ArrayList<>();
        for (NorvivexProto.UDPTunnel m : openSpeakingAnswer) {
            final byte[] packet = m.getPacket().toByteArray();
            // Example: a first byte of 0x80 is -128 as a signed byte, shifts to -4, and masking
            // with 7 gives 4, a kept type.
            final int type = (packet[0] >> 5) & 0x007;
            if (type != MediaSample.UDPMESSAGETYPE_UDPVOICESPEEX &&
                type != MediaSample.UDPMESSAGETYPE_UDPVOICEOPUS &&
                type != MediaSample.UDPMESSAGETYPE_UDPVOICECELTALPHA) continue;


            packets.add(packet);
        }
        return packets;
    }

    public void appendAudio(List<byte[]> packets, long compensationMs) {
        // The audio list is created lazily so appending works on a sample built without audio.
        if (audio == null) audio = new ArrayList<>();
        // Example: with 3 packets already stored and 2 appended at 40 ms, this creates [0,0,0] and
        // the addAll below makes [0,0,0,40,40].
        if (compensationMs != 0 && audioCompensation == null)
            audioCompensation = new ArrayList<>(Collections.nCopies(audio.size(), 0L));
        audio.addAll(packets);
        if (audioCompensation != null)
            audioCompensation.addAll(Collections.nCopies(packets.size(), compensationMs));
    }

    public long getAudioCompensation(int index) {
        List<Long> compensation = audioCompensation;
        // The field is read once into a local so the null and bounds checks and the get all see
        // the same list; a missing list or out-of-range index yields 0.
        return compensation == null || index < 0 || index >= compensation.size() ? 0 : compensation.get(index);
    }

    /**
     * Fragments for which decryption has been cancelled, keyed by fragment index.
     */
    private final Set<Integer> decryptionCancelledFragments = ConcurrentHashMap.newKeySet();

    private volatile int decryptionResumeIndex;
    /**
     * Starts at NO_FRAGMENT, so no fragment counts as asked for until setDecryptionAskedFragment
     * is called.
     */
    private volatile int decryptionAskedFragment = NO_FRAGMENT;
    private volatile boolean decryptionKeyRejected;
    private volatile boolean decryptionProven;
    private final List<String> rememberedDecryptionKeys = new CopyOnWriteArrayList<>();
    /**
     * Integer.MIN_VALUE serves as the "no fragment" marker because it cannot collide with a
     * non-negative fragment index.
     */
    public static final int NO_FRAGMENT = Integer.MIN_VALUE;

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isDecryptionCancelledForFragment(int fragment) {
        return decryptionCancelledFragments.contains(fragment);
    }

    /** Marks the fragment currently being asked for as cancelled and clears it. */
    public void cancelDecryptionForAskedFragment() {
        // The asked fragment is added to the cancelled set before it is reset, so the order of
        // these two steps matters.
        decryptionCancelledFragments.add(decryptionAskedFragment);
        clearDecryptionAskedFragment();
    }

    public int getDecryptionAskedFragment() {
        return decryptionAskedFragment;
    }

    public void setDecryptionAskedFragment(int fragment) {
        this.decryptionAskedFragment = fragment;
    }

    public void clearDecryptionAskedFragment() {
        this.decryptionAskedFragment = NO_FRAGMENT;
    }

    /** Whether the supplied decryption key has been rejected. */
    public boolean isDecryptionKeyRejected() {
        return decryptionKeyRejected;
    }

    public void setDecryptionKeyRejected(boolean decryptionKeyRejected) {
        this.decryptionKeyRejected = decryptionKeyRejected;
    }

    /** Whether decryption with the current key has been shown to work. */
    public boolean isDecryptionProven() {
        return decryptionProven;
    }

    public void setDecryptionProven(boolean decryptionProven) {
        this.decryptionProven = decryptionProven;
    }

    /** Decryption keys remembered for this sample. */
    public List<String> getRememberedDecryptionKeys() {
        return rememberedDecryptionKeys;
    }

    public void rememberDecryptionKey(String key) {
        // Null, empty and already remembered keys are ignored, so the list holds each key at most
        // once.
        if (key == null || key.isEmpty() || rememberedDecryptionKeys.contains(key)) return;
        rememberedDecryptionKeys.add(key);
    }

    /** Clears all decryption progress, flags and remembered keys. */
    public void resetDecryptionState() {
        // The resume index returns to 0, so decryption restarts from the first packet.
        decryptionCancelledFragments.clear();
        decryptionResumeIndex = 0;
        decryptionAskedFragment = NO_FRAGMENT;
        decryptionKeyRejected = false;
        decryptionProven = false;
        rememberedDecryptionKeys.clear();
    }

    /** Audio packet index from which decryption resumes. */
    public int getDecryptionResumeIndex() {
        return decryptionResumeIndex;
    }

    public void setDecryptionResumeIndex(int decryptionResumeIndex) {
        // Negative values are clamped, e.g. -5 is stored as 0.
        this.decryptionResumeIndex = Math.max(0, decryptionResumeIndex);
    }

    public void setTrackAnaliser(TrackAnaliser trackAnaliser) {
        this.trackAnaliser = trackAnaliser;
    }

    public boolean hasVideoData() {
        // Without an attached analyser the sample reports no video.
        if (trackAnaliser != null) {
            return trackAnaliser.isVideoDataExists();
        }
        return false;
    }

    public TrackAnaliser getTrackAnaliser() {
        return trackAnaliser;
    }
}
