package norvivex.modules.multimedia;

import java.util.Arrays;

import norvivex.modules.multimedia.data.RtpPacket;

/**
 * Tracks the structure of the H.264 access units passing through the receive
 * buffer, well enough to decide whether a packet may continue across a
 * sequence gap.
 */
final class H264PictureTracker {

  /**
   * Larger gaps are never bridged.
   */
  static final int MAX_MISSING_NUMBERS = 2;

  private static final int NAL_SLICE = 1;
  private static final int NAL_IDR_SLICE = 5;
  static final int NAL_SPS = 7;
  static final int NAL_FU_A = 28;

  /**
   * -1 until a parseable SPS arrives; frame_num cannot be read without it.
   */
  private int log2MaxFrameNum = -1;
  /**
   * frame_num of the last complete reference picture; -1 means no gap may be bridged.
   */
  private int referenceFrameNum = -1;

  private boolean havePrevious;
  private long previousTimestamp;
  private boolean previousMarker;
  private int previousSequence;

  private int pictureFrameNum = -1;
  private boolean pictureIsReference;
  private boolean pictureWhole; // no sequence gap inside the current picture
  private boolean droppedSinceLetThrough;

  /**
   * Whether {@code packet} passes through despite a gap of {@code missingNumbers}
   * skipped sequence numbers.
   */
  boolean continuesAfterGap(RtpPacket packet, int missingNumbers) {
    // A gap is only bridged at a picture boundary: the previous packet carried the marker and this
    // one has a new timestamp.
    if (droppedSinceLetThrough || referenceFrameNum < 0 || !previousMarker
        || packet.timestamp() == previousTimestamp || missingNumbers > MAX_MISSING_NUMBERS) {
      return false;
    }
    int[] slice = sliceStart(packet.payload(), log2MaxFrameNum);
    return slice != null
        && slice[1] == NAL_SLICE
        && slice[2] == 0 // first_mb_in_slice is 0, the start of a new picture
        && slice[3] == ((referenceFrameNum + 1) & ((1 << log2MaxFrameNum) - 1));
  }

  /**
   * Records a packet that was refused; no continuation is accepted until a
   * packet is let through again.
   */
  void dropped() {
    droppedSinceLetThrough = true;
  }

  /**
   * Updates the tracker for a packet that passed to the decoder.
   */
  void letThrough(RtpPacket packet, int nalType) {
    droppedSinceLetThrough = false;
    byte[] payload = packet.payload();
    if (nalType == NAL_SPS && payload != null && payload.length > 0) {
      // SPS as a single unit or as the first NAL of an aggregation
      log2MaxFrameNum = (payload[0] & 0x1F) == NAL_SPS ? log2MaxFrameNum(payload) : -1;
      referenceFrameNum = -1; // a fresh SPS starts a new continuation chain
    }

    boolean newPicture = !havePrevious || packet.timestamp() != previousTimestamp;
    if (newPicture) {
      pictureFrameNum = -1;
      pictureIsReference = false;
      pictureWhole = true;
    } else if (packet.sequenceNumber() != previousSequence + 1) {
      pictureWhole = false; // a gap inside this picture
    }

    if (log2MaxFrameNum > 0) {
      int[] slice = sliceStart(payload, log2MaxFrameNum);
      if (slice != null) {
        pictureFrameNum = slice[3];
        pictureIsReference = slice[0] != 0; // this packet's own NAL ref_idc
      }
    }
    // The chain advances only for a reference picture received without an internal gap and closed
    // by the marker.
    if (packet.marker() && pictureWhole && pictureFrameNum >= 0 && pictureIsReference) {
      referenceFrameNum = pictureFrameNum;
    }

    havePrevious = true;
    previousTimestamp = packet.timestamp();
    previousMarker = packet.marker();
    previousSequence = packet.sequenceNumber();
  }

  /**
   * log2_max_frame_num_minus4 + 4 of a Baseline/Main/Extended SPS, or -1.
   */
  static int log2MaxFrameNum(byte[] nalUnit) {
    Bits bits = new Bits(unescape(nalUnit, 1, nalUnit.length));
    int profile = bits.u(8);
    bits.u(8); // constraint flags
    bits.u(8); // level
    bits.ue(); // seq_parameter_set_id
    // Other profiles put extra fields before log2_max_frame_num, which this parser does not read.
    if (profile != 66 && profile != 77 && profile != 88) {
      return -1;
    }
    int log2 = bits.ue() + 4;
    int pocType = bits.ue();
    if (pocType == 0) {
      // Signed fields take as many bits as ue, so ue skips them.
      bits.ue();
    } else if (pocType == 1) {
      bits.u(1); // delta_pic_order_always_zero_flag
      bits.ue(); // offset_for_non_ref_pic
      bits.ue(); // offset_for_top_to_bottom_field
      int cycle = bits.ue();
      for (int i = 0; i < cycle && !bits.failed; i++) {
        bits.ue(); // offset_for_ref_frame
      }
    }
    bits.ue(); // max_num_ref_frames
    bits.u(1); // gaps_in_frame_num_value_allowed_flag
    bits.ue(); // pic_width_in_mbs_minus1
    bits.ue(); // pic_height_in_map_units_minus1
    int frameMbsOnly = bits.u(1);
    // Only frame coding is accepted.
    return !bits.failed && frameMbsOnly == 1 && log2 <= 16 ? log2 : -1;
  }

  /**
   * {@code {nal_ref_idc, nal_unit_type, first_mb_in_slice, frame_num}}
   * of a single or fragmented NAL, or null when it is not a decodable slice.
   */
  static int[] sliceStart(byte[] payload, int log2MaxFrameNum) {
    if (payload == null || payload.length < 2) {
      return null;
    }
    int header;
    int offset;
    if ((payload[0] & 0x1F) == NAL_FU_A) {
      if (payload.length < 3 || (payload[1] & 0x80) == 0) {
        return null; // not the first fragment of the NAL
      }
      // The F and NRI bits come from the FU indicator and the type comes from the FU header.
      header = (payload[0] & 0xE0) | (payload[1] & 0x1F);
      offset = 2;
    } else {
      header = payload[0] & 0xFF;
      offset = 1;
    }
    int nalType = header & 0x1F;
    if (nalType != NAL_SLICE && nalType != NAL_IDR_SLICE) {
      return null;
    }
    // Only the first 16 bytes are read. That is enough for the four leading fields, and a short
    // read sets failed.
    Bits bits = new Bits(unescape(payload, offset, Math.min(payload.length, offset + 16)));
    int firstMb = bits.ue();
    bits.ue(); // slice_type
    bits.ue(); // pps_id
    int frameNum = bits.u(log2MaxFrameNum);
    return bits.failed ? null : new int[]{(header >> 5) & 3, nalType, firstMb, frameNum};
  }

  /**
   * Drops each 0x03 that follows two zeros, so 00 00 03 01 becomes 00 00 01.
   */
  private static byte[] unescape(byte[] data, int from, int to) {
    byte[] out = new byte[Math.max(0, to - from)];
    int length = 0;
    int zeros = 0;
    for (int i = from; i < to; i++) {
      byte b = data[i];
      if (zeros >= 2 && b == 3) {
        zeros = 0; // emulation prevention byte
        continue;
      }
      out[length++] = b;
      zeros = b == 0 ? zeros + 1 : 0;
    }
    return Arrays.copyOf(out, length);
  }

  private static final class Bits {
    private final byte[] data;
    private int position;
    boolean failed;

    Bits(byte[] data) {
      this.data = data;
    }

    private int bit() {
      // Past the end, reads yield 0 and set failed, so callers check failed once after parsing.
      if (position >= data.length * 8) {
        failed = true;
        return 0;
      }
      int b = (data[position >> 3] >> (7 - (position & 7))) & 1;
      position++;
      return b;
    }

    int u(int count) {
      int value = 0;
      for (int i = 0; i < count; i++) {
        value = (value << 1) | bit();
      }
      return value;
    }

    int ue() {
      int zeros = 0;
      while (bit() == 0) {
        // Because bit() keeps returning 0 after a failure, this check is what ends the loop.
        if (failed || ++zeros > 24) {
          failed = true;
          return 0;
        }
      }
      // Exp-Golomb: 00101 has two leading zeros, giving 3 + 1 = 4.
      return (1 << zeros) - 1 + u(zeros);
    }
  }
}
