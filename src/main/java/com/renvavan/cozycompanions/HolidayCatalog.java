/*
 * Parallel text tables for the two holidays, indexed by holiday number minus one, so index 0 is
 * Thanksgiving and index 1 is Christmas. HolidayPanel reads them to label its picker, fill each
 * holiday's page and mini-game, and pick idle chatter. Every per-holiday array must keep the same
 * length and order as Keys, because fromKey and folder convert between a key and its index.
 */
package com.renvavan.cozycompanions;

final class HolidayCatalog {
    static final String[] Keys = {"thanksgiving","christmas"}, Names = {"Thanksgiving","Christmas"}, Titles = {"A Place at the Table","Lights in the Snow"};
    static final String[] Descriptions = {"Warm cider, the last slice of pie, and a seat saved beside the window.","A snowy window, evergreen branches, and two tiny gifts under the tree."};
    static final String[] Scarves = {"Maple scarves","Evergreen scarves"}, Moments = {"Share Thanksgiving dinner","Exchange presents"}, Activities = {"Set the Table","Gift Match"};
    static final String[] Instructions = {"Read each request, then serve the dish they are describing.","Open two gifts at a time. Match all three ribbons to finish."};
    /**
     * Indexed as [holiday][scene][line], with two scenes per holiday and four lines in each scene.
     */
    static final String[][][] Scenes = {{{"I saved the seat by the window for you.","And I saved the last slice of pie for us.","Then there's something we get to share twice.","I'm glad you came to the table, Felix."},{"I thought we'd save two places, right next to each other.","Good. Cider tastes better on your side of the table.","What are you thankful for?","That there's another chair beside mine."}},{{"This little box is for you. The ribbon went on twice.","I like that it's crooked. I know you tied it.","May I open yours now?","Of course. I made the scarf long enough to share."},{"The tree looks different with your gift underneath.","I tucked a tiny note inside the bow.","It says: For all the winters we get to spend here.","Can we keep the lights on a little longer?"}}};
    /**
     * Indexed as [holiday-1][actor][picked] by HolidayPanel.idle, where actor is 0 or 1 and each
     * actor has exactly two lines per holiday.
     */
    static final String[][][] Idle = {{{"I'll warm the cider when Ravi gets here.","Ravi folded a leaf into my place card."},{"The window looks like it's full of maple leaves.","Felix put our chairs closer together again."}},{{"Ravi helped me put the last light up.","I think I can wrap that gift without waking Ravi."},{"The tree lights are reflected in the window.","Felix put one of my bows on his own head."}}};
    /**
     * Dish indices 0 to 2 are the values shuffled into HolidayPanel's orders array, and Clues[i]
     * is the request for Dishes[i].
     */
    static final String[] Dishes = {"Pumpkin pie","Warm cider","Fresh bread"};
    static final String TableDone = "Two places set. Ravi saved the last slice for Felix.";
    static final String[] Clues = {"Felix · I would like the slice with the flaky crust and a little cream.","Ravi · Could you pour me the one that keeps my paws warm?","Felix · This one comes out of the oven in a loaf."};
    /**
     * Gift indices 0 to 2 each appear twice on the six-gift board, so three pairs clear it.
     */
    static final String[] Gifts = {"Ruby star","Pine dot","Gold cross"};
    static final String GiftDone = "Three pairs found. Two presents are waiting under their tree.";
}
