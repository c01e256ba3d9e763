/*
 * Playback modes, stored by name in preferences; STREAM is the only one.
 */
package id.pritafen.dianpieseshaoffline;

/**
 * How audio is played: streamed from its source.
 */
public enum PlaybackType {
    STREAM
}
