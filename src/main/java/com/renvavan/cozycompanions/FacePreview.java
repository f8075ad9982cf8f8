/*
 * Keeps one requested face visible for eight seconds from its start time; invalid requests leave
 * it cleared, and outside that window active returns -1.
 */
package com.renvavan.cozycompanions;

final class FacePreview {
    private int face;
    private double started;

    void start(int requested, double now) {
        clear();
        if (requested <= 0 || requested >= ExpressionRules.NAMES.length
                || Double.isNaN(now) || Double.isInfinite(now)) return;
        face = requested;
        started = now;
    }

    int active(double now) {
        return face > 0 && now >= started && now - started < 8.0 ? face : -1;
    }

    void clear() {
        face = 0;
        started = 0;
    }
}
