package norvivex.modules.multimedia.data.sample;

/**
 * Kept by TrackAnaliser for the caller that exports the track's video.
 */
public class TasstVideoExport
{
}
