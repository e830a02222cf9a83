package norvivex.modules.multimedia.data.payload_reader;

import java.util.function.Consumer;

import norvivex.modules.multimedia.data.RtpPacket;
import norvivex.modules.multimedia.data.StreamTo;

/**
 * Reads the payloads that DecodeStreamRectifier releases in order and hands what it reads on.
 */
public interface PayloadReader {

  void setConsumer(Consumer<StreamTo> consumer);

  void consume(long sessionId, RtpPacket packet);
}
