/*
 * Records the microphone through JavaAudioEngine, turns the Opus frames into recorded voice
 * packets, analyses them and plays them back. The audio consumer collects frames until enough
 * arrive or a deadline passes. Each frame is then wrapped as a header byte, session, sequence and
 * length followed by the payload. Recorder values for the user and a 60 ms-per-frame timestamp are
 * added, and the result goes into a UDPTunnel message. A MediaSample built from those messages is
 * fed packet by packet to a TrackAnaliser, and the engine then plays the sample until its state
 * leaves Playing.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.google.protobuf.ByteString;

import de.vontis.vontis.NorvivexProto;
import norvivex.modules.audio.JavaAudioEngine;
import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;
import norvivex.modules.multimedia.data.sample.TrackAnaliser;
import norvivex.modules.multimedia.data.stream.PacketDataStream;

/**
 * Plays the calling client's part: records the microphone as Opus, keeps the frames as recorded
 * voice packets, analyses the recording and plays it back.
 */
public class RecordAndPlay {

	public static void main(String[] args) throws Exception {
		// The first argument sets the frame count, 50 by default; a non-numeric argument makes
		// parseInt throw before anything starts.
		int frames = args.length > 0 ? Integer.parseInt(args[0]) : 50;
		int target = 7, session = 42, userId = 1001;
		// This exits with status 1 before the engine starts, because recording reads this input
		// file.
		if (!new File("target/audio-in.raw").isFile()) {
			System.out.println("target/audio-in.raw is missing: see the README for how to make it.");
			System.exit(1);
		}

		JavaAudioEngine engine = new JavaAudioEngine();
		engine.start();
		// The polling loop below reads the size of this list while the consumer adds to it, so a
		// copy-on-write list is used.
		List<byte[]> recorded = new CopyOnWriteArrayList<>();
		engine.setAudioConsumer((frame, to, onlyStream) -> recorded.add(frame));
		engine.addListener((start, to) -> System.out.println("recording " + (start ? "started" : "stopped") + " for target " + to));
		engine.startRecordingManaged(true, target);
		// Each frame is 60 ms, plus 10 s of slack, so the default 50 frames give 3000 + 10000 =
		// 13000 ms. A microphone that delivers nothing therefore cannot hang the loop.
		long deadline = System.currentTimeMillis() + frames * 60L + 10000;
		while (recorded.size() < frames && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		engine.startRecordingManaged(false, target);
		System.out.println("recorded Opus frames: " + recorded.size());

		List<NorvivexProto.UDPTunnel> answer = new ArrayList<>();
		// The min covers both cases: frames that arrived after the count was reached are dropped,
		// and a short recording after the deadline uses only what exists.
		for (int seq = 0; seq < Math.min(frames, recorded.size()); seq++) {
			byte[] frame = recorded.get(seq);
			// The 28 bytes of headroom fit the header byte plus three varints of at most 9 bytes
			// each (1 + 27).
			byte[] buffer = new byte[28 + frame.length];
			PacketDataStream out = new PacketDataStream(buffer);
			out.append(0x80);
			out.writeLong(session);
			out.writeLong(seq);
			out.writeLong(frame.length);
			// The payload goes right after the varints. With session 42 and seq 5, each takes one
			// byte, and a 120-byte frame also needs one length byte, so the payload starts at
			// offset 4.
			System.arraycopy(frame, 0, buffer, out.size(), frame.length);
			// The copy trims unused headroom. The timestamp is seq × 60 ms, so frame 3 gets 180.
			byte[] packet = RtpPacket.recorderVarsPutToBuffer(Arrays.copyOf(buffer, out.size() + frame.length), userId, seq * 60L);
			answer.add(NorvivexProto.UDPTunnel.newBuilder().setPacket(ByteString.copyFrom(packet)).build());
		}

		// The sample's length is one 60 ms slot per packet, e.g. 50 packets give 3000 ms.
		MediaSample sample = new MediaSample(answer.size(), answer.size() * 60L);
		sample.setAudioProto(answer);
		TrackAnaliser analiser = new TrackAnaliser(answer.size() * 60L, new ArrayList<>());
		for (byte[] packet : sample.getAudio()) {
			analiser.doAnaliseOne(packet);
		}
		ImageIO.write(analiser.getIndicator(), "png", new File("target/indicator.png"));
		System.out.println("packets analysed: " + analiser.getIndex());
		System.out.println("session ids: " + analiser.getSessionIds());
		System.out.println("audio sources: " + analiser.getAudioSourceCount());
		System.out.println("fixed length: " + analiser.doFinishAndFixLength() + " ms");
		sample.setTrackAnaliser(analiser);

		// The state must be Playing before playSample, because the loop below waits for the engine
		// to move it on; the loop has no timeout.
		sample.setState(MediaSampleState.Playing);
		engine.playSample(sample);
		while (sample.getState() == MediaSampleState.Playing) {
			Thread.sleep(50);
		}
		System.out.println("final state: " + sample.getState());
		// Lets the player drain what it still holds into the stand-in's file.
		Thread.sleep(1000);
		System.out.println("target/audio-out.raw: " + Files.size(new File("target/audio-out.raw").toPath()) + " bytes");
		// This uses the same shutdown order as the tests: prepareToStop, then stop.
		engine.prepareToStop();
		engine.stop();
	}
}
