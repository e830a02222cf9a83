/*
 * Replays a recorded MediaSample on its own thread, pacing each stored packet against wall-clock
 * time and handing the decoded payloads to the AudioEngine's buffer. run walks the packet list
 * from the sample's decryption resume index and decrypts through the EncryptionProvider where
 * needed. A packet it cannot decrypt saves its index, sets the sample to NeedToDecryption and ends
 * the loop, so a later run can resume at that packet. Play position updates go to the sample, and
 * its onChange handler is posted to the JavaFX thread. stopPlaying clears the volatile running
 * flag, which both the loop and the delayed end-of-playback thread check.
 */
package norvivex.modules.audio;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import javafx.application.Platform;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.stream.PacketDataStream;
import norvivex.modules.multimedia.encryption.EncryptionProvider;

public class PlayTimeOrientedThread extends Thread 
{
    protected static final Logger LOGGER = Logger.getLogger(PlayTimeOrientedThread.class.getName());

    private static final int BATCH_SIZE = 5;
    
    // Reserved IDs for buffer
    private static final int MAX_RESERVED_ID = 10000;

    /**
     * The sample being played; run shadows this name with a local packet list, so inside run and
     * its lambda, audio alone means the list and this.audio means the sample.
     */
    private final MediaSample audio;
    private final AudioEngine audioEngine;
    /**
     * Session filter: a negative value plays every session, otherwise only packets whose session
     * id equals it; getUniqueId also derives the buffer id from it.
     */
    private final int localId;
    /**
     * Holds a packet from the first one the loop takes until the loop ends; stopPlaying uses it to
     * decide whether to join.
     */
    private byte[] packet = null;
    /**
     * May be null, in which case every packet marked encrypted fails to decrypt.
     */
    private EncryptionProvider encryptionProvider;

    /**
     * Cleared only by stopPlaying; checked by the loop condition, before each packet is handled,
     * and by the delayed end-of-playback thread.
     */
    private volatile boolean running = true;

    public PlayTimeOrientedThread(MediaSample audio, AudioEngine audioEngine, int localId, EncryptionProvider encryptionProvider) {
        this.audioEngine = audioEngine;
        this.audio = audio;
        this.localId = localId;
        this.encryptionProvider = encryptionProvider;
    }

    @Override
    public void run() 
    {
        // Clears the engine buffer under the same id that receives the end marker after the loop.
        int uniqueId = getUniqueId(localId);

        audioEngine.removeBuffer(uniqueId);

        // Resume point in milliseconds saved by a previous run; packets before it are dropped
        // below.
        long skip = audio.getPlayTimePosition();

        // Wall-clock origin of playback; time elapsed since it is the play position, and it is
        // moved once the skip point is reached.
        long playingStartRealtime = System.currentTimeMillis();
        int playedBytes = 0;
        List<byte[]> audio = this.audio.getAudio();

        boolean promptRaised = false;
        // The packet where a previous run stopped for a decryption prompt, or 0 after a normal
        // end.
        int index = this.audio.getDecryptionResumeIndex();
        // Continues while not stopped and still Playing, and while either packets remain or the
        // sample's duration has not yet elapsed, so the position keeps advancing after the last
        // packet.
        while (running && this.audio.getState() == MediaSampleState.Playing && (index < audio.size() || this.audio.getDuration().getTime() >= System.currentTimeMillis() - playingStartRealtime)) {
            // Past the last packet: the position advances every 50 ms until the duration runs out;
            // an interrupt falls through to the break at the bottom.
            if (index >= audio.size()) {
                try {
                    this.audio.setPlayTimePosition(System.currentTimeMillis() - playingStartRealtime);
                    if (this.audio.getOnChange() != null) {
                        Platform.runLater(this.audio.getOnChange());
                    }
                    Thread.sleep(50);
                    continue;
                } catch (InterruptedException ex) {
                }
            } else {
                packet = audio.get(index);
                if (running) {
                    // The top three bits of the first byte give the packet type: for a first byte
                    // of 0x50, (0x50 >> 5) & 7 is 2.
                    int type = (packet[0] >> 5) & 7;

                    // Type 2 always counts as encrypted; other types only when the sample is
                    // flagged encrypted and bit 4 of the first byte is set.
                    boolean packetEncrypted = (type == 2 || (this.audio.isEncrypted() && (packet[0] & 16) != 0));
                    PacketDataStream packetDataStream = new PacketDataStream(packet);
                    if (packetEncrypted) {
                        packetDataStream = encryptionProvider == null ? null : encryptionProvider.decrypt(packetDataStream, false, this.audio.getRememberedDecryptionKeys());
                        // Unless decryption was cancelled for this recorder fragment, the request
                        // is recorded and playback stops so a key can be asked for.
                        if (packetDataStream == null) {
                            int fragment = RtpPacket.getRecorderUserId(packet);
                            if (!this.audio.isDecryptionCancelledForFragment(fragment)) {
                                // A second failure on the fragment already asked about means the
                                // key just supplied did not work, so it is reported as rejected.
                                this.audio.setDecryptionKeyRejected(this.audio.getDecryptionAskedFragment() == fragment);
                                this.audio.setDecryptionAskedFragment(fragment);
                                this.audio.setDecryptionResumeIndex(index);
                                promptRaised = true;
                                this.audio.setState(MediaSampleState.NeedToDecryption);
                                break;
                            } else {
                                // For a cancelled fragment a filler substitute is tried; if that
                                // also yields nothing, the packet is skipped.
                                packetDataStream = encryptionProvider == null ? null : encryptionProvider.decryptOrSubstituteFiller(new PacketDataStream(packet), this.audio.getRememberedDecryptionKeys());
                                if (packetDataStream == null) {
                                    index++;
                                    continue;
                                }
                            }
                        } else {
                            this.audio.clearDecryptionAskedFragment();
                            this.audio.setDecryptionProven(true);
                        }
                    } else if (encryptionProvider != null) {
                        PacketDataStream unmarked = encryptionProvider.decrypt(new PacketDataStream(packet), false, this.audio.getRememberedDecryptionKeys());
                        if (unmarked != null) {
                            packetDataStream = unmarked;
                            this.audio.clearDecryptionAskedFragment();
                            this.audio.setDecryptionProven(true);
                        } else if (this.audio.isDecryptionProven() && !this.audio.isEncrypted()) {
                            int fragment = RtpPacket.getRecorderUserId(packet);
                            if (!this.audio.isDecryptionCancelledForFragment(fragment)) {
                                this.audio.setDecryptionKeyRejected(this.audio.getDecryptionAskedFragment() == fragment);
                                this.audio.setDecryptionAskedFragment(fragment);
                                this.audio.setDecryptionResumeIndex(index);
                                promptRaised = true;
                                this.audio.setState(MediaSampleState.NeedToDecryption);
                                break;
                            }
                        }
                    }

                    if (packetDataStream != null) {
                        AtomicLong recordTimestamp = new AtomicLong(-1);
                        AtomicInteger recordUserSource = new AtomicInteger(-1);

                        packetDataStream.readByte();
                        int sessionId;
                        int sequenceId;
                        int lng;
                        // Type 0 holds an RTP packet; other types hold three longs for session,
                        // sequence and payload length.
                        if (type == 0) {
                            // Parsed from the stream, so a decrypted packet plays its plaintext.
                            packetDataStream.rewind();
                            byte[] streamBytes = new byte[packetDataStream.left()];
                            packetDataStream.dataBlock(streamBytes, streamBytes.length);
                            RtpPacket packetParsed = RtpPacket.parse(streamBytes, streamBytes.length);
                            // A packet that is not media, such as RTCP, is skipped.
                            if (packetParsed == null) {
                                index++;
                                continue;
                            }
                            recordTimestamp.set(packetParsed.getRecorderTimestamp());
                            recordUserSource.set(packetParsed.getPacketFromUserId());

                            packetDataStream = new PacketDataStream(packetParsed.payload());
                            sessionId = (int) packetParsed.sessionId();
                            sequenceId = packetParsed.sequenceNumber();
                            lng = packetParsed.payload().length;
                        } else {
                            sessionId = (int) packetDataStream.readLong();
                            sequenceId = (int) packetDataStream.readLong();
                            lng = (int) packetDataStream.readLong();
                        }

                        // A negative length, or one longer than the whole stored packet, skips the
                        // packet before the buffer is sized from it.
                        if (lng < 0 || lng > packet.length) {
                            index++;
                            continue;
                        }

                        if (localId < 0 || localId == sessionId) {
                            long now = System.currentTimeMillis();

                            byte[] decryptedPacket = new byte[lng];
                            packetDataStream.dataBlock(decryptedPacket, lng);

                            // Packets not parsed as RTP take their timestamp from the rest of the
                            // stream after the payload.
                            if (recordTimestamp.get() == -1) {
                                RtpPacket.getRecorderTimestamp(packetDataStream, recordTimestamp, new AtomicLong(), recordUserSource);
                            }

                            // -1 marks an unknown timestamp; only known ones get the per-index
                            // compensation.
                            if (recordTimestamp.get() >= 0) {
                                recordTimestamp.addAndGet(this.audio.getAudioCompensation(index));
                            }
                            playedBytes += packet.length;
                            // Packets are dropped until the saved resume point is reached, judged
                            // by timestamp, or by index * 60 when the timestamp is unknown.
                            if (skip != 0) {
                                if (recordTimestamp.get() >= 0 && skip <= recordTimestamp.get() || (recordTimestamp.get() < 0 && skip <= index * 60)) {
                                    // The timestamp terms cancel, leaving now - skip: for skip
                                    // 5000 the position set next is 5000 ms, and later packets are
                                    // paced from there.
                                    playingStartRealtime = now - recordTimestamp.get() + recordTimestamp.get() - skip;
                                    skip = 0;
                                } else {
                                    index++;
                                    continue;
                                }
                            }

                            this.audio.setPlayTimePosition(now - playingStartRealtime);

                            try {
                                if (this.audio.getOnChange() != null) {
                                    Platform.runLater(this.audio.getOnChange());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // A packet whose timestamp is ahead of elapsed time is retried every
                            // 10 ms; a negative timestamp is never ahead, so such packets play at
                            // once with 10 ms spacing.
                            if (recordTimestamp.get() > now - playingStartRealtime) {
                                // Too early for this packet: wait and retry the same index
                                try {
                                    Thread.sleep(10);
                                    continue;
                                } catch (InterruptedException ex) {
                                    break;
                                }
                            } else {
                                audioEngine.addFrameToBuffer(sessionId, decryptedPacket, sequenceId);
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException ex) {
                                    break;
                                }
                                try {
                                    if (this.audio.getOnChange() != null) {
                                        Platform.runLater(this.audio.getOnChange());
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        index++;
                        continue;
                    }
                }
            }
            
            // Reached when an iteration ends without continue, for example after running was
            // cleared or after an interrupt during the idle wait.
            break;
        }

        // Once this is null, stopPlaying no longer joins.
        packet = null;

        // Without a prompt the next run starts from the first packet; after a prompt the saved
        // index is kept so playback resumes at the packet that needs a key.
        if (!promptRaised) {
            this.audio.setDecryptionResumeIndex(0);
        }

        long finalPlayingStartRealtime = playingStartRealtime;
        int finalIndex = index;
        // After 700 ms, and only if not stopped, a separate thread settles the final state without
        // blocking this one.
        new Thread(() -> {
            try {
                Thread.sleep(700);
            } catch (InterruptedException ex) {
            }

            if (running) {
                // A sample that left Playing, such as one in NeedToDecryption, keeps its state.
                if (this.audio.getState() == MediaSampleState.Playing) {
                    this.audio.setState(MediaSampleState.Downloaded);
                }

                // Rewinds only when every packet was consumed and the full duration has elapsed,
                // so a natural end starts from zero next time.
                if (finalIndex >= audio.size() && this.audio.getDuration().getTime() < System.currentTimeMillis() - finalPlayingStartRealtime) {
                    this.audio.setPlayPosition(0);
                    this.audio.setPlayTimePosition(0);
                }

                notifyChange();

                // A null frame under uniqueId marks the end of this playback for the engine.
                audioEngine.addFrameToBuffer(uniqueId, null, uniqueId);
            }
        }).start();

    }

    /**
     * Posts the sample's onChange handler to the JavaFX thread; exceptions from scheduling it are
     * printed, not thrown.
     */
    private void notifyChange() {
        try {
            if (audio.getOnChange() != null) {
                Platform.runLater(audio.getOnChange());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears running so the loop and the delayed finishing thread stop; joins only when a packet
     * has been taken and the loop has not finished.
     */
    public void stopPlaying() throws InterruptedException {
        running = false;
        if (packet != null) {
            join();
        }
    }

    /**
     * Maps localId to the top of the int range: 5 gives Integer.MAX_VALUE - 5. A result of 10000
     * or less is replaced by localId itself, so any negative localId, whose subtraction wraps
     * negative (-1 gives Integer.MIN_VALUE), is returned unchanged.
     */
    static int getUniqueId(int localId) {
        int uniqueId = Integer.MAX_VALUE - localId;
        return uniqueId > MAX_RESERVED_ID ? uniqueId : localId;
    }
}
