/*
 * Names how a podcast is played; streaming is the only value.
 */
package com.drarevio.svip;

enum PodcastMode {
    STREAM
}
