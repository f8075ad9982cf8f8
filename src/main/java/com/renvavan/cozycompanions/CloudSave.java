package com.renvavan.cozycompanions;

/**
 * One account's cloud save: its revision, the platform that uploaded it, when, and the progress
 * that PortableSave decodes from the stored text.
 */
final class CloudSave {
    final long revision;
    final String platform, savedAt;
    final EconomyCore.State state;

    CloudSave(long revision, String platform, String savedAt, EconomyCore.State state) {
        this.revision = revision; this.platform = platform; this.savedAt = savedAt; this.state = state;
    }
}
