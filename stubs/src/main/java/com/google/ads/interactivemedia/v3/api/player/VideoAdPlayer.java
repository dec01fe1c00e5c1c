// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// the app's player of ad media; the stand-in plays none, so it calls none of its members.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
}
