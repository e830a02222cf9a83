package norvivex.modules.multimedia.data;

/**
 * What a payload reader hands on to the consumer given to DecodeStreamRectifier.
 */
public class StreamTo {
}
