/*
 * Reads the moments.xml asset into exactly ten moments, each holding scenes of short dialogue
 * lines. The file is checked while it is parsed, and the constructor throws IllegalStateException
 * on any bad id, pose, line or scene. get() then finds a moment by its 1-based id.
 */
package com.renvavan.cozycompanions;

import android.content.res.AssetManager;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

final class MomentBook {
    static final class Line {
        final String who, text;
        Line(String who, String text) { this.who = who; this.text = text; }
    }

    /**
     * duration is in milliseconds. mood is an index into CompanionService.STATES. Each scene holds
     * one to eight lines.
     */
    static final class Moment {
        int id, mood;
        String label, effect;
        long duration;
        boolean close;
        final ArrayList<ArrayList<Line>> scenes = new ArrayList<>();
    }

    static final long LINE_MS = 3_800L;
    final ArrayList<Moment> items = new ArrayList<>();

    MomentBook(AssetManager assets) throws Exception {
        try (InputStream input = assets.open("moments.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            Moment moment = null;
            ArrayList<Line> scene = null;

            // moment and scene always hold the element currently open, so lines and scenes are
            // added to the latest one.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "moment":
                            moment = new Moment();
                            moment.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                            moment.label = parser.getAttributeValue(null, "label");
                            moment.effect = parser.getAttributeValue(null, "effect");
                            // The attribute is given in seconds, so "2.5" becomes 2500 ms.
                            moment.duration = Math.round(Double.parseDouble(
                                    parser.getAttributeValue(null, "duration")) * 1_000.0);
                            moment.close = "true".equals(parser.getAttributeValue(null, "close"));
                            String mood = parser.getAttributeValue(null, "mood");
                            moment.mood = -1;
                            // A missing or unmatched mood leaves -1, which the check below
                            // rejects.
                            for (int index = 0; index < CompanionService.STATES.length; index++) {
                                if (CompanionService.STATES[index].equals(mood)) moment.mood = index;
                            }
                            // Ids must run 1, 2, 3 and so on in file order, so get() can index by
                            // id - 1. The third moment must carry id 3.
                            if (moment.id != items.size() + 1 || moment.mood < 0) {
                                throw new IllegalStateException("Check the moment IDs and poses.");
                            }
                            break;
                        case "scene":
                            scene = new ArrayList<>();
                            break;
                        case "line":
                            String who = parser.getAttributeValue(null, "who");
                            // nextText() reads the element's text and moves on to its end tag. The
                            // trimmed text must be 1 to 90 characters and spoken by felix or ravi.
                            String text = parser.nextText().trim();
                            if (!("felix".equals(who) || "ravi".equals(who))
                                    || text.isEmpty() || text.length() > 90) {
                                throw new IllegalStateException("Check a dialogue line in moments.xml.");
                            }
                            scene.add(new Line(who, text));
                            break;
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    if ("scene".equals(parser.getName())) {
                        // A scene must close with one to eight lines before it joins its moment.
                        if (scene == null || scene.isEmpty() || scene.size() > 8) {
                            throw new IllegalStateException("Check the lines in a moment.");
                        }
                        moment.scenes.add(scene);
                    } else if ("moment".equals(parser.getName())) {
                        if (moment.scenes.isEmpty()) throw new IllegalStateException("A moment has no scenes.");
                        items.add(moment);
                    }
                }
            }
        }
        // Exactly ten moments are required.
        if (items.size() != 10) throw new IllegalStateException("The ten companion moments are missing.");
    }

    /**
     * Valid ids are 1 to 10. Any other id makes ArrayList.get throw IndexOutOfBoundsException.
     */
    Moment get(int id) { return items.get(id - 1); }
}
