/*
 * Alternates between speakers 0 and 1, starting from the low bit of the given speaker.
 */
package com.renvavan.cozycompanions;

final class ConversationTurns {
    private int next;

    ConversationTurns(int firstSpeaker) {
        next = firstSpeaker & 1;
    }

    int next() {
        int speaker = next;
        next = 1 - next;
        return speaker;
    }
}
