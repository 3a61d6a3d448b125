package com.ralsadex.fota.misc;

/**
 * Update lifecycle states, normally moving from IDLE through download and verification; ERROR
 * covers both failures.
 */
public enum State {
    // Initial state
    IDLE,

    // Start checking for updates
    CHECKING,

    // Version compare done and have a new version
    CHECKED,

    // Initiating downloader successful
    PREPARE,

    // Downloading
    DOWNLOADING,

    // User pause download
    PAUSED,

    // Download done
    DOWNLOADED,

    // Verifying
    VERIFYING,

    // Verification done
    VERIFIED,

    // Download failed or download completed but verification fail
    ERROR
}
