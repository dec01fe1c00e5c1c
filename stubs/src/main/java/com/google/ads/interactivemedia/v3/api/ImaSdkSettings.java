// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// the loader's settings, of which the stand-in reads none.
package com.google.ads.interactivemedia.v3.api;

public interface ImaSdkSettings {
}
