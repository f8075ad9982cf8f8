/*
 * Holds the state of four small games picked by id: 0 catches falling drops in a basket, 1 matches
 * pairs among twelve cards, 2 repeats a flashed sequence on four pads, and 3 rotates nine pipe
 * tiles to join an entry to an exit. The caller sends input through Click, Move or Choose and
 * advances time with Tick. Click maps 0..1 coordinates onto the game's grid and calls Choose. One
 * seeded generator supplies all randomness, so a seed always deals the same cards, sequence, tiles
 * and drops. Finished blocks further play, and Won and Score hold the result.
 */
package com.renvavan.cozycompanions;

final class ArcadeGame {
    /**
     * A falling item in game 0, in the same 0..1 coordinates as Basket.
     */
    static final class Drop {
        double X;
        double Y;
        double Speed;
        int Type;
        boolean Active = true;
    }

    final int Id;
    int Hearts = 3;
    int Score;
    /**
     * Index of the lit pad in game 2, or -1 for none.
     */
    int Flash = -1;
    /**
     * Face-up cards in the current turn, or -1. A mismatched pair stays set until Tick clears it
     * after the reveal delay.
     */
    int First = -1;
    int Second = -1;
    int Matches;
    int SequenceInput;
    int SequenceLength = 3;
    int Rounds;
    int Mistakes;
    int Moves;
    double Time;
    double Remaining = 25.0;
    double Basket = 0.5;
    boolean Finished;
    boolean Won;
    int State; // sequence: 0 watching, 1 repeating
    /**
     * Game 0 spawns its first drop at time 0.1, then one every 0.62.
     */
    private double nextDrop = 0.1;
    private double inputFlashUntil;
    /**
     * Time when sequence playback starts; the first round waits until 0.7.
     */
    private double sequenceTime = 0.7;
    private double revealUntil;
    private int random;
    int DropCount;

    final int[] Tiles = new int[9];
    final boolean[] Lit = new boolean[9];
    final int[] Cards = new int[12];
    final int[] Sequence = new int[5];
    final boolean[] Matched = new boolean[12];
    /**
     * Drops are only marked inactive, never removed. At one per 0.62 over 25 time units, about 41
     * spawn, well under the 90 slots.
     */
    final Drop[] Drops = new Drop[90];

    ArcadeGame(int id, int seed) {
        if (id < 0 || id > 3) throw new IllegalArgumentException("Choose a game.");
        Id = id;
        // Zero is replaced because the multiplicative generator would stay at zero forever.
        random = seed & 0x7FFFFFFF;
        if (random == 0) random = 1;
        for (int i = 0; i < 12; i++) Cards[i] = i / 2;
        // Fisher–Yates shuffle of the six pairs.
        for (int i = 11; i > 0; i--) {
            int j = Next(i + 1), value = Cards[i];
            Cards[i] = Cards[j];
            Cards[j] = value;
        }
        for (int i = 0; i < 5; i++) Sequence[i] = Next(4);
        if (id == 3) {
            int[] solved = {6, 10, 12, 9, 6, 9, 3, 3, 10};
            for (int i = 0; i < 9; i++) {
                Tiles[i] = solved[i];
                for (int turn = Next(4); turn > 0; turn--) Tiles[i] = Rotate(Tiles[i]);
            }
            Connect(false);
            // If the scramble leaves the exit already connected, tile 3 turns until its left
            // opening is gone. That unlights the whole grid, so the puzzle never starts solved.
            if (Lit[8] && (Tiles[8] & 2) != 0) {
                do Tiles[3] = Rotate(Tiles[3]); while ((Tiles[3] & 8) != 0);
                Connect(false);
            }
        }
    }

    private static Drop drop(double x, double y, double speed, int type) {
        Drop d = new Drop();
        d.X = x; d.Y = y; d.Speed = speed; d.Type = type;
        return d;
    }

    /**
     * Breadth-first flood from tile 3, the middle of the left column, which must open left (bit
     * 8). Bits 1, 2, 4 and 8 mean up, right, down and left. Two neighbours join when each opens
     * toward the other, so stepping right needs bit 2 here and bit 8 next door. The puzzle is
     * solved when tile 8 is lit and opens right. Setup passes reward false, so scrambling never
     * scores.
     */
    private void Connect(boolean reward) {
        for (int i = 0; i < 9; i++) Lit[i] = false;
        if ((Tiles[3] & 8) == 0) return;
        int[] queue = new int[9], dc = {0, 1, 0, -1}, dr = {-1, 0, 1, 0};
        int[] mine = {1, 2, 4, 8}, next = {4, 8, 1, 2};
        queue[0] = 3; Lit[3] = true;
        for (int head = 0, tail = 1; head < tail; head++) {
            int at = queue[head], c = at % 3, r = at / 3;
            for (int d = 0; d < 4; d++) {
                int nc = c + dc[d], nr = r + dr[d];
                if (nc < 0 || nc > 2 || nr < 0 || nr > 2) continue;
                int n = nr * 3 + nc;
                if (!Lit[n] && (Tiles[at] & mine[d]) != 0 && (Tiles[n] & next[d]) != 0) {
                    Lit[n] = true; queue[tail++] = n;
                }
            }
        }
        if (reward && Lit[8] && (Tiles[8] & 2) != 0) {
            Score = Math.max(20, 100 - Moves * 2);
            Won = true;
            Finished = true;
        }
    }

    private int Next(int bound) {
        // Lehmer step modulo 2^31-1. The state stays positive, so the result lies in 0..bound-1.
        random = (int)(random * 48271L % Integer.MAX_VALUE);
        return random % bound;
    }

    void Move(double x) {
        if (!Double.isNaN(x) && !Double.isInfinite(x)) {
            // Keeps the basket centre within 0.1..0.9.
            Basket = Math.max(0.1, Math.min(0.9, x));
        }
    }

    void Click(double x, double y) {
        if (Finished || Double.isNaN(x) || Double.isNaN(y) || x < 0 || x > 1 || y < 0 || y > 1) return;
        if (Id == 0) { Move(x); return; }
        if (Id == 3) {
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) {
                // Tiles are 0.2 wide on a 0.23 pitch and 0.21 tall on a 0.25 pitch, so clicks in
                // the gaps do nothing.
                if (x >= .15 + c * .23 && x <= .35 + c * .23
                        && y >= .13 + r * .25 && y <= .34 + r * .25) Choose(r * 3 + c);
            }
            return;
        }
        if (Id == 1) {
            for (int r = 0; r < 3; r++) for (int c = 0; c < 4; c++) {
                if (x >= .08 + c * .22 && x <= .26 + c * .22
                        && y >= .16 + r * .25 && y <= .36 + r * .25) Choose(r * 4 + c);
            }
            return;
        }
        // Game 2 uses four pads in a 2x2 grid.
        for (int r = 0; r < 2; r++) for (int c = 0; c < 2; c++) {
            if (x >= .16 + c * .37 && x <= .46 + c * .37
                    && y >= .18 + r * .34 && y <= .45 + r * .34) Choose(r * 2 + c);
        }
    }

    void Choose(int index) {
        if (Finished) return;
        if (Id == 3) {
            if (index < 0 || index > 8) return;
            Tiles[index] = Rotate(Tiles[index]);
            Moves++;
            Connect(true);
        } else if (Id == 1) {
            // Ignores new picks while a mismatched pair is still showing.
            if (index < 0 || index >= 12 || Matched[index] || index == First || Second >= 0) return;
            if (First < 0) { First = index; return; }
            Second = index; Moves++;
            if (Cards[First] != Cards[Second]) {
                // A mismatch stays face up for 0.75, then Tick hides both cards.
                Mistakes++; revealUntil = Time + 0.75;
            } else {
                Matched[index] = true; Matched[First] = true; Matches++;
                Second = First = -1;
                // Score loses 4 per mistake, with a floor of 20.
                if (Matches == 6) { Score = Math.max(20, 100 - Mistakes * 4); Won = true; Finished = true; }
            }
        } else if (Id == 2) {
            if (State != 1 || index < 0 || index > 3) return;
            Flash = index; inputFlashUntil = Time + .18;
            // Any wrong pad ends the game, keeping 10 points per completed round.
            if (index != Sequence[SequenceInput]) {
                Mistakes++; Finished = true; Won = false; Score = Rounds * 10;
            } else if (++SequenceInput == SequenceLength) {
                Score = (++Rounds) * 10;
                // Lengths run 3, 4 and 5, so the third round uses all five stored steps. Each new
                // round replays one time unit later.
                if (Rounds == 3) { Won = true; Finished = true; }
                else { SequenceLength++; SequenceInput = 0; State = 0; sequenceTime = Time + 1; }
            }
        }
    }

    void Tick(double delta) {
        if (Finished || Double.isNaN(delta) || Double.isInfinite(delta) || delta <= 0) return;
        // Capping a step at 0.1 keeps the fastest drop (speed 0.289) from skipping the 0.12-tall
        // catch band between ticks.
        delta = Math.min(.1, delta);
        double now = Time += delta;
        if (Id == 0) {
            Remaining = Math.max(0, 25 - now);
            if (now >= nextDrop && DropCount < Drops.length) {
                nextDrop += .62;
                // Kinds 0 and 1 give type 2, which costs a heart. Kind 9 gives type 1, worth 3,
                // and the rest give type 0, worth 1. X lands in 0.06..0.939.
                int kind = Next(10);
                Drops[DropCount++] = drop(.06 + Next(880) / 1000.0,
                        -.05, .19 + Next(100) / 1000.0, kind < 2 ? 2 : kind == 9 ? 1 : 0);
            }
            for (int i = 0; i < DropCount; i++) {
                Drop d = Drops[i];
                if (!d.Active) continue;
                d.Y += d.Speed * delta;
                if (d.Y >= .84 && d.Y <= .96 && Math.abs(d.X - Basket) < .11) {
                    d.Active = false;
                    if (d.Type == 2) Hearts = Math.max(0, Hearts - 1);
                    else Score = Math.min(120, Score + (d.Type == 1 ? 3 : 1));
                } else if (d.Y > 1.05) d.Active = false;
            }
            // Running out of time ends the game as a win if any heart remains.
            if (Hearts <= 0 || Remaining <= 0) { Finished = true; Won = Hearts > 0; }
        } else if (Id == 1) {
            if (Second >= 0 && now >= revealUntil) Second = First = -1;
        } else if (Id == 2) {
            if (State == 0) {
                // Each step lasts 0.8, and its pad shows for the first 0.5. At 2.0, count is 2 and
                // 2.0 % 0.8 is 0.4, so the third pad is lit.
                double at = now - sequenceTime, step = .8;
                Flash = -1;
                if (at >= 0 && at < SequenceLength * step) {
                    int count = (int)(at / step);
                    if (at % step < .5) Flash = Sequence[count];
                }
                // Input opens 0.35 after the last step ends.
                if (at >= SequenceLength * step + .35) { State = 1; SequenceInput = 0; Flash = -1; }
            } else if (now >= inputFlashUntil) Flash = -1;
        }
    }

    /**
     * Turns a tile's openings a quarter clockwise, up to right to down to left, so 9 (up and left)
     * becomes 3 (up and right).
     */
    static int Rotate(int value) { return (value << 1 & 15) | (value >> 3); }
}
