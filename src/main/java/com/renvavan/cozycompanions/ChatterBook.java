/*
 * Loads idle dialogue from the chatter.xml asset into lines, with one ChatterLine per line
 * element, its text as the spoken line and an optional reply that defaults to empty. A malformed
 * file, or one with fewer than twenty lines, throws.
 */
package com.renvavan.cozycompanions;

import android.content.res.AssetManager;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

final class ChatterBook
{
	final ArrayList<ChatterLine> lines = new ArrayList<>();

	ChatterBook(AssetManager assets) throws Exception
	{
		try (InputStream stream = assets.open("chatter.xml"))
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
				if (event == XmlPullParser.START_TAG && parser.getName().equals("line"))
				{
					ChatterLine line = new ChatterLine();
					line.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
					line.actor = Integer.parseInt(parser.getAttributeValue(null, "actor"));
					line.topic = parser.getAttributeValue(null, "topic");
					line.reply = parser.getAttributeValue(null, "reply");
					if (line.reply == null) line.reply = "";
					line.text = parser.nextText();
					// Ids must run 0, 1, 2 and so on in document order, so each id equals its
					// index in lines. The actor must be 0 or 1, the text 1 to 90 characters, and
					// the reply at most 90.
					if (line.id != lines.size() || line.actor < 0 || line.actor > 1
							|| line.text.isEmpty() || line.text.length() > 90
							|| line.reply.length() > 90)
						throw new IllegalStateException("Check the idle dialogue.");
					lines.add(line);
				}
		}
		if (lines.size() < 20) throw new IllegalStateException("Idle dialogue is missing.");
	}
}
