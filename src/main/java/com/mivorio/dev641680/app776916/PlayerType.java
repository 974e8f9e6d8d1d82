package com.mivorio.dev641680.app776916;

/**
 * The kind of player a screen is: the radio screens play streams.
 */
public enum PlayerType {
    /**
     * The only kind of player there is.
     */
    STREAM
}
