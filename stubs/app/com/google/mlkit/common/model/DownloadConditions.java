/* Stand-in for ML Kit's DownloadConditions: the stand-in models need no download, so it holds nothing. */
package com.google.mlkit.common.model;

public class DownloadConditions {
    public static class Builder {
        public DownloadConditions build() { return new DownloadConditions(); }
    }
}
