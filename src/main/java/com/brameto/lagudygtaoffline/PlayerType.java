package com.brameto.lagudygtaoffline;

/**
 * How the player gets its audio. STREAM plays every track through AudioService, from the assets, the
 * cache or the network.
 */
enum PlayerType {
    STREAM
}
