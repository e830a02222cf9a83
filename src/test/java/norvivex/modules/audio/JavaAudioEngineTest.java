/*
 * Tests JavaAudioEngine end to end. Before each test, a fresh three-second tone is written as
 * microphone input and the output file is cleared. Recorded frames and listener events are
 * collected into thread-safe lists. Teardown stops the engine and waits for output to settle. The
 * tests cover recording for a target, streams, sample files, output switching, live voice volume,
 * real-time pacing and repeated or null frames.
 */
package norvivex.modules.audio;

import static norvivex.modules.TestMedia.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import norvivex.modules.multimedia.data.AudioSet;
import norvivex.modules.multimedia.data.AudioSettings;
import norvivex.modules.multimedia.data.OutputSoundType;

/**
 * The limit matters because awaitFrames and the polling loops below have no timeout of their own.
 */
@Timeout(60)
class JavaAudioEngineTest {

    private final JavaAudioEngine engine = new JavaAudioEngine();
    private final List<byte[]> recorded = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        clearOutput();
        // 48000 × 3 samples is three seconds of tone, 288000 bytes.
        Files.write(Path.of("target/audio-in.raw"), tone(48000 * 3, 8000));
        engine.start();
        engine.setAudioConsumer((frame, target, onlyStream) -> recorded.add(frame));
        engine.addListener((start, target) -> events.add(start + " " + target));
    }

    @AfterEach
    void stop() throws Exception {
        engine.prepareToStop();
        engine.stop();
        // Waiting here keeps late output from one test out of the next test's file.
        awaitOutput();
    }

    private void awaitFrames(List<byte[]> frames, int count) throws InterruptedException {
        while (frames.size() < count) {
            Thread.sleep(20);
        }
    }

    @Test
    void recordsOpusFramesForTheTarget() throws Exception {
        engine.startRecordingManaged(true, 5);
        // A result of 1 shows the counter was still 0 after starting the recording.
        assertEquals(1, engine.incrementAndGetSeq());
        awaitFrames(recorded, 3);
        engine.startRecordingManaged(false, 5);
        // The listener saw exactly one start and one stop for target 5, in that order.
        assertEquals(List.of("true 5", "false 5"), events);

        long decoder = Opus.decoder_create(48000, 1);
        byte[] frame = recorded.get(1);
        // A decode returning 2880 samples proves the frame holds 60 ms at 48 kHz.
        assertEquals(2880, Opus.decode(decoder, frame, 0, frame.length, new byte[FRAME_BYTES], 0, 2880, 0));
        Opus.decoder_destroy(decoder);
    }

    @Test
    void streamGoesOnlyToStreamConsumers() throws Exception {
        List<byte[]> streamed = new CopyOnWriteArrayList<>();
        engine.addStreamConsumer(streamed::add);
        engine.startStream(true, 6);
        // A recording started while stream 6 runs sends no frame to the audio consumer and raises
        // no event.
        engine.startRecordingManaged(true, 9);
        awaitFrames(streamed, 3);
        assertTrue(recorded.isEmpty());
        assertTrue(events.isEmpty());
        engine.startStream(false, 6);
    }

    private static File wav() throws Exception {
        File file = new File("target/tone.wav");
        // 24000 samples are half a second, 48000 bytes.
        byte[] pcm = tone(24000, 8000);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), JavaAudioEngine.FORMAT, 24000),
            AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** The stand-in writes out what a clip played once the clip is closed. */
    private byte[] stopSample() throws Exception {
        // The one-second wait lets the half-second clip finish before the engine stops.
        Thread.sleep(1000);
        engine.stop();
        return awaitOutput();
    }

    @Test
    void playsSampleFile() throws Exception {
        engine.playSampleInLoop(wav().getPath(), false);
        byte[] out = stopSample();
        assertTrue(out.length >= 48000, "played " + out.length);
        // A sine of amplitude 8000 has RMS 8000/√2 ≈ 5657; the check allows ±200.
        assertEquals(8000 / Math.sqrt(2), rms(out, 0, 48000), 200);
    }

    @Test
    void switchesToAlternativeOutputAndFallsBackToDefault() throws Exception {
        // Without settings, no switch succeeds.
        assertFalse(engine.switchAudioDeviceToAlternate("speakers"));
        AudioSettings settings = new AudioSettings();
        settings.setDefaultOutput("speakers");
        settings.setAlternativeOutput("headset");
        AudioSet off = new AudioSet();
        off.setDeviceName("speakers");
        settings.setDevicesListOfType(new HashMap<>(java.util.Map.of(OutputSoundType.NOTIFICATION, List.of(off))));
        engine.setAudioDevices(settings);

        assertFalse(engine.switchAudioDeviceToAlternate("microphone"));
        // The default output's name switches once. Another name fails, and repeating the switch
        // fails too.
        assertTrue(engine.switchAudioDeviceToAlternate("speakers"));
        assertFalse(engine.switchAudioDeviceToAlternate("speakers"));
        engine.playSampleInLoop(wav().getPath(), false, OutputSoundType.NOTIFICATION);
        assertTrue(stopSample().length >= 48000);
    }

    @Test
    void liveVoicePlaysAtTheSetVolume() throws Exception {
        List<byte[]> frames = opusTone(10, 8000);
        for (int i = 0; i < 5; i++) {
            engine.addFrameToBuffer(3, frames.get(i), i, "user", i * 60, 8);
        }
        byte[] full = awaitOutput();
        // Five 60 ms frames at full volume give 5 × 5760 = 28800 bytes.
        assertEquals(5 * FRAME_BYTES, full.length);
        engine.onHotVoiceVolumeChange("voice", 0.5);
        for (int i = 5; i < 10; i++) {
            engine.addFrameToBuffer(3, frames.get(i), i, "user", i * 60, 8);
        }
        byte[] half = awaitOutput();
        // The first frame of each run is left out. At volume 0.5 the RMS should be half, within
        // 100.
        assertEquals(rms(full, FRAME_BYTES, full.length) / 2, rms(half, FRAME_BYTES, half.length), 100);
    }

    @Test
    void liveVoiceKeepsUpWithTwentyMillisecondFrames() throws Exception {
        // Two seconds of voice arriving in real time, then the player's 500 ms of silence.
        List<byte[]> frames = opusTone(100, 8000, 960);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            engine.addFrameToBuffer(5, frames.get(i), i);
            Thread.sleep(20);
        }
        while (!Files.exists(OUT) || Files.size(OUT) < 100 * 1920) {
            Thread.sleep(20);
        }
        long took = System.currentTimeMillis() - start;
        // Two seconds of feeding plus the 500 ms of silence leave about 2 s of slack under 4500
        // ms.
        assertTrue(took < 4500, "played in " + took + " ms");
    }

    @Test
    void liveVoiceDropsRepeatsAndStopsOnNullFrame() throws Exception {
        List<byte[]> frames = opusTone(20, 8000);
        // Five frames go in, including repeats of 31 and 30 and an older 5, and exactly three
        // frames' worth must play.
        for (int seq : new int[] {30, 31, 31, 30, 5}) {
            engine.addFrameToBuffer(4, frames.get(seq % 4), seq);
        }
        assertEquals(3 * FRAME_BYTES, awaitOutput().length);

        for (int seq = 0; seq < 20; seq++) {
            engine.addFrameToBuffer(4, frames.get(seq), seq);
        }
        Thread.sleep(200);
        // A null frame at seq 20, sent 200 ms after the burst, must cut playback to fewer than ten
        // frames.
        engine.addFrameToBuffer(4, null, 20);
        assertTrue(awaitOutput().length < 10 * FRAME_BYTES);
    }
}
