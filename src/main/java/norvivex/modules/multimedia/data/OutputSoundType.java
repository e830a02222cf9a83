/*
 * Kinds of output sound; AudioSettings keys its device lists by them.
 */
package norvivex.modules.multimedia.data;

public enum OutputSoundType {
	VOICE,
	NOTIFICATION
}
