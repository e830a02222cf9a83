/*
 * Playback states of a MediaSample; callers poll until Playing ends.
 */
package norvivex.modules.multimedia.data.sample;

public enum MediaSampleState
{
    Initialization,
    Playing,
    Paused,
    NeedToDecryption,
    Downloaded
}
