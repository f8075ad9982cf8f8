/*
 * Plain holder for one story page: text, choice labels, actor and face.
 */
package com.renvavan.cozycompanions;

final class StoryPage { String Text; String[] Choices; int Actor, Face; }
