/*
 * Has a single value, so every remote track is streamed.
 */
package com.lannetra.AWholeNewWorld;

/** How the player gets a remote track: streamed from its address. */
public enum PlayerType {
    STREAM
}
