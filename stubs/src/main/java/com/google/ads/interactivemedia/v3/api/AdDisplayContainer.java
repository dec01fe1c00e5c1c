// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// where ads would be shown; the stand-in shows none.
package com.google.ads.interactivemedia.v3.api;

public interface AdDisplayContainer {
}
