package com.renvavan.cozycompanions;

/**
 * One idle line: who says it (actor 0 is Felix, 1 is Ravi), when it fits (topic), its text and an
 * optional reply from the other companion.
 */
final class ChatterLine {
    int id, actor;
    String topic, text, reply;
}
