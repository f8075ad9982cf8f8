/*
 * Runs the Halloween event on LifeCore.State: three room clues and five claimable quests kept as
 * bitmasks, a three-item decoration shop, and an 18-page guided story numbered 0 to 17. Every
 * candy reward passes through Credit, which keeps totals at or below 1,000,000,000,000. StartStory
 * needs all three clues and sets nightNode to 0. Page renders the current node, and Advance moves
 * it forward. Advance runs Validate before and after each step. Finishing node 17 counts a run,
 * records the first run's choice, gift and day once, and returns nightNode to -1.
 */
package com.renvavan.cozycompanions;

/** Halloween achievements, shop, and paired guided episode. */
final class NightRules {
	static final String[] Fields = {"NightClues", "NightQuests", "NightDecorOwned", "NightDecorPlaced",
			"NightDecorAvailable", "NightDecorPrices", "NightNode", "NightChoice", "NightGift", "NightStarter",
			"NightFirstChoice", "NightFirstGift", "NightRuns", "NightDay"};
	static final String[] DecorNames = {"Raven portrait", "Crimson runner", "Moon cabinet"};
	static final String[] DecorKeys = {"portrait", "runner", "cabinet"};
	static final String[] ClueNames = {"Wax seal on the window", "A note behind the books",
			"A key under the loose tile"};
	static final String[] QuestNames = {"Find the three room clues", "Solve a Candle Circuit",
			"Unlock a candlelit costume", "Finish The Door That Waited", "Place all three new decorations"};
	/**
	 * Candy paid by ClaimQuest, indexed by quest number in the same order as QuestNames and the
	 * cases in Ready.
	 */
	static final int[] QuestRewards = {8, 6, 5, 10, 12};

	/**
	 * Rejects any state outside the event's rules, and replaces a null nightDay with an empty
	 * string. Clues, owned, placed and available are three-bit masks, so 0 to 7. Quests is a
	 * five-bit mask, so 0 to 31. Placed decorations must be a subset of the owned ones. For
	 * example, owned 3 with placed 4 fails because 4 & ~3 is 4.
	 */
	static void Validate(LifeCore.State state) {
		if (state.nightClues < 0 || state.nightClues > 7 || state.nightQuests < 0 || state.nightQuests > 31
				|| state.nightDecorOwned < 0 || state.nightDecorOwned > 7 || state.nightDecorPlaced < 0
				|| state.nightDecorPlaced > 7 || (state.nightDecorPlaced & ~state.nightDecorOwned) != 0
				|| state.nightDecorAvailable < 0 || state.nightDecorAvailable > 7 || state.nightDecorPrices == null
				|| state.nightDecorPrices.length != 3)
			throw new IllegalArgumentException("Check the candlelit room and quests.");
		for (int price : state.nightDecorPrices)
			if (price < 0 || price > 1_000_000)
				throw new IllegalArgumentException("Decoration prices must be between 0 and 1,000,000.");
		if (state.nightNode < -1 || state.nightNode > 17 || state.nightChoice < -1 || state.nightChoice > 1
				|| state.nightGift < -1 || state.nightGift > 1 || state.nightStarter < 0 || state.nightStarter > 1
				|| state.nightFirstChoice < -1 || state.nightFirstChoice > 1 || state.nightFirstGift < -1
				|| state.nightFirstGift > 1 || state.nightRuns < 0 || state.nightRuns > EconomyCore.LIMIT)
			throw new IllegalArgumentException("Check the Halloween story page.");
		if (state.nightDay == null)
			state.nightDay = "";
		// A nightNode of -1 means no episode is running. While one runs, all clues must be found,
		// nightChoice is set exactly from node 5 on, and nightGift exactly from node 11 on. For
		// example, node 7 needs a choice of 0 or 1 and a gift of -1.
		if (state.nightNode >= 0 && (state.nightClues != 7 || state.nightNode < 5 && state.nightChoice != -1
				|| state.nightNode >= 5 && state.nightChoice < 0 || state.nightNode < 11 && state.nightGift != -1
				|| state.nightNode >= 11 && state.nightGift < 0))
			throw new IllegalArgumentException("The Halloween story choices do not match this page.");
		// Before the first finished run the keepsake fields must be empty. After it, the first
		// choice, first gift and a valid day must all be recorded.
		if (state.nightRuns == 0 && (state.nightFirstChoice != -1 || state.nightFirstGift != -1
				|| state.nightDay.length() > 0)
				|| state.nightRuns > 0 && (state.nightFirstChoice < 0 || state.nightFirstGift < 0
						|| !HomeLifeRules.Day(state.nightDay) || state.nightClues != 7))
			throw new IllegalArgumentException("The Halloween keepsake is incomplete.");
	}

	/**
	 * Clamps the credit to the room left under the cap and returns what was actually added. For
	 * example, candy 999,999,999,995 with amount 8 adds only 5. candyEarned is capped separately,
	 * so it can stop growing while candy still rises.
	 */
	static long Credit(LifeCore.State state, int amount) {
		long actual = Math.min(amount, EconomyCore.LIMIT - state.candy);
		state.candy += actual;
		state.candyEarned = Math.min(EconomyCore.LIMIT, state.candyEarned + actual);
		return actual;
	}

	/**
	 * Each clue is one bit. A clue already found returns 0 and pays nothing. A first find pays 2
	 * candy, or less near the cap.
	 */
	static long FindClue(LifeCore.State state, int index) {
		if (index < 0 || index > 2)
			throw new IllegalArgumentException("Choose one of the three room clues.");
		if ((state.nightClues & (1 << index)) != 0)
			return 0;
		state.nightClues |= 1 << index;
		return Credit(state, 2);
	}

	/**
	 * Index 0 and 1 have their own lines, and every other index, out-of-range ones included, gets
	 * the third clue's text.
	 */
	static String ClueText(int index) {
		if (index == 0)
			return "Ravi: A wax seal. The moth on it is facing the bookshelf.";
		if (index == 1)
			return "Felix: This note says, 'The smallest key waits where the floor remembers.'";
		return "Ravi: A little key, and a tag: 'For the door that waited.'";
	}

	/**
	 * Quest 2 is ready when any of bits 5 to 7 of eventOwned is set (mask 0xe0). Quest 4 is ready
	 * only while all three decorations are placed, so toggling one off makes it not ready again.
	 */
	static boolean Ready(LifeCore.State state, int quest) {
		if (quest < 0 || quest > 4)
			throw new IllegalArgumentException("Choose a quest.");
		if (quest == 0)
			return state.nightClues == 7;
		if (quest == 1)
			return state.gamePlays[3] > 0;
		if (quest == 2)
			return (state.eventOwned & 0xe0) != 0;
		if (quest == 3)
			return state.nightRuns > 0;
		return state.nightDecorPlaced == 7;
	}

	static long ClaimQuest(LifeCore.State state, int quest) {
		if (quest < 0 || quest > 4)
			throw new IllegalArgumentException("Choose a quest.");
		// The claimed-bit check runs before Ready, so a quest claimed earlier whose condition no
		// longer holds returns -1 instead of throwing. The -1 keeps a repeat claim distinct from a
		// claim whose credit was cut to 0 by the cap.
		if ((state.nightQuests & (1 << quest)) != 0)
			return -1;
		if (!Ready(state, quest))
			throw new IllegalStateException("Finish this quest before claiming it.");
		state.nightQuests |= 1 << quest;
		return Credit(state, QuestRewards[quest]);
	}

	/**
	 * The caller passes the price it showed. A mismatch rejects the purchase, so a price change
	 * after preview is never charged silently. A decoration already owned skips availability,
	 * price and payment, and is simply placed.
	 */
	static void BuyDecor(LifeCore.State state, int decor, int expected) {
		if (decor < 0 || decor > 2)
			throw new IllegalArgumentException("Choose a decoration.");
		if ((state.nightDecorOwned & (1 << decor)) == 0) {
			if ((state.nightDecorAvailable & (1 << decor)) == 0)
				throw new IllegalStateException("This decoration is unavailable.");
			if (expected != state.nightDecorPrices[decor])
				throw new IllegalStateException("The price changed. Preview this decoration again.");
			if (state.candy < expected)
				throw new IllegalStateException("Earn " + (expected - state.candy) + " more candy first.");
			state.candy -= expected;
			state.candySpent = Math.min(EconomyCore.LIMIT, state.candySpent + expected);
			state.nightDecorOwned |= 1 << decor;
		}
		state.nightDecorPlaced |= 1 << decor;
	}

	/**
	 * Flips placement only for owned decorations, which keeps placed a subset of owned as Validate
	 * requires.
	 */
	static void ToggleDecor(LifeCore.State state, int decor) {
		if (decor < 0 || decor > 2 || (state.nightDecorOwned & (1 << decor)) == 0)
			throw new IllegalArgumentException("Unlock that decoration first.");
		state.nightDecorPlaced ^= 1 << decor;
	}

	static void StartStory(LifeCore.State state) {
		if (state.nightClues != 7)
			throw new IllegalStateException("Find the three room clues first. Inspect them from the room or quest board.");
		// Calling this while an episode runs leaves its progress untouched.
		if (state.nightNode >= 0)
			return;
		state.nightNode = 0;
		state.nightChoice = -1;
		state.nightGift = -1;
		// The opening speaker alternates by run count. With no runs, starter is 1; after one run
		// it is 0.
		state.nightStarter = (int) ((state.nightRuns + 1) % 2);
	}

	/**
	 * expectedNode is the page the caller displayed. If it no longer matches nightNode, the call
	 * is rejected, so a double submit cannot skip a page. Only node 4 (approach) and node 10
	 * (gift) take a selection of 0 or 1. Every other node requires -1.
	 */
	static void Advance(LifeCore.State state, int expectedNode, int selection, String day) {
		Validate(state);
		if (expectedNode != state.nightNode || expectedNode < 0 || !HomeLifeRules.Day(day))
			throw new IllegalStateException("This story page changed. Open it again.");
		if (expectedNode == 4) {
			if (selection < 0 || selection > 1)
				throw new IllegalArgumentException("Choose how they approach the door.");
			state.nightChoice = selection;
		} else if (expectedNode == 10) {
			if (selection < 0 || selection > 1)
				throw new IllegalArgumentException("Choose what they leave behind.");
			state.nightGift = selection;
		} else if (selection != -1)
			throw new IllegalArgumentException("Continue the current story page.");
		if (expectedNode == 17) {
			// Only the first completed run fills the keepsake. Replays keep the first ending and
			// the first day.
			if (state.nightRuns == 0) {
				state.nightFirstChoice = state.nightChoice;
				state.nightFirstGift = state.nightGift;
				state.nightDay = day;
			}
			// The run count is capped at the same limit Validate allows.
			state.nightRuns = Math.min(EconomyCore.LIMIT, state.nightRuns + 1);
			state.nightNode = -1;
		} else
			state.nightNode++;
		Validate(state);
	}

	/**
	 * Any first choice or gift other than 0 maps to the second option's wording.
	 */
	static String StoryMemory(LifeCore.State state) {
		if (state.nightRuns == 0)
			return "No Halloween story memory yet.";
		return state.nightDay + " \u00b7 First path: "
				+ (state.nightFirstChoice == 0 ? "listen at the door" : "read the letter") + ". Gift: "
				+ (state.nightFirstGift == 0 ? "a gold lantern" : "a crimson ribbon")
				+ ". Your first ending stays through replays.";
	}

	/**
	 * Nodes that never set Actor (4, 9, 10 and 17) keep actor 2, and Choices stays empty except at
	 * nodes 4 and 10. Node 17 falls through to the final else.
	 */
	static StoryPage Page(LifeCore.State state) {
		if (state.nightNode < 0)
			throw new IllegalStateException("Start the Halloween episode first.");
		StoryPage page = new StoryPage();
		page.Actor = 2;
		page.Face = 0;
		page.Choices = new String[0];
		page.Text = "";
		int node = state.nightNode;
		int starter = state.nightStarter;
		if (node < 4) {
			// Speakers alternate from the starter. For example, with starter 1, node 0 is actor 1,
			// node 1 is actor 0, and node 2 is actor 1.
			page.Actor = (starter + node) % 2;
			page.Text = node == 0 ? (starter == 1
					? "The wax seal, the note, the key. Someone wanted us to find this." : "Three clues, one little key. I think they belong to that door.")
					: node == 1 ? (starter == 1 ? "Then we do this together. Slowly." : "Then we take our time. There is no need to hurry.")
					: node == 2 ? "The brass plate says, 'For the one who leaves a light on.'" : "A careful invitation. I think we can answer it carefully.";
		} else if (node == 4) {
			page.Text = "The door is quiet. How should they begin?";
			page.Choices = new String[] {"Listen at the door together", "Read the folded letter first"};
		} else if (node >= 5 && node <= 8) {
			// Alternation restarts from the starter at node 5, and again at node 11, so each
			// section opens with the same speaker.
			page.Actor = (starter + node - 5) % 2;
			int step = node - 5;
			if (state.nightChoice == 0) {
				page.Text = step == 0 ? "There is a sound behind it. Like paper moving."
						: step == 1 ? "The window is open a little. Listen to the rhythm."
						: step == 2 ? "Only a curtain in the draft. But the letter underneath it is real."
						: "It says, 'A house remembers the kindness left inside.'";
			} else
				page.Text = step == 0 ? "The handwriting changes halfway through this letter."
						: step == 1 ? "Two people wrote it. One added the little gold moth."
						: step == 2 ? "They wanted a way to find each other in a strange house."
						: "A light in the window, and a ribbon on the door. I understand.";
		} else if (node == 9)
			page.Text = "The key turns gently. Inside is an empty room, a candle holder and a place for a letter.";
		else if (node == 10) {
			page.Text = "What should Felix and Ravi leave for the next visitor?";
			page.Choices = new String[] {"A gold lantern: you can find your way",
					"A crimson ribbon: someone was here with you"};
		} else if (node >= 11 && node <= 14) {
			page.Actor = (starter + node - 11) % 2;
			// Face is 3 only at node 13 and 1 on the other nodes from 11 to 14.
			page.Face = node == 13 ? 3 : 1;
			int step = node - 11;
			page.Text = step == 0 ? state.nightGift == 0
					? "A small light. Enough to make the room feel less unfamiliar."
					: "A ribbon, tied where someone will notice it."
					: step == 1 ? "And a note from both of us. No one has to explore alone."
					: step == 2 ? (page.Actor == 0 ? "I am glad you came with me, Ravi." : "I am glad you came with me, Felix.")
					: "I would have waited at the door until you were ready.";
		} else if (node == 15) {
			// The two closing lines go first to the non-starter, then to the starter.
			page.Actor = 1 - starter;
			page.Face = 1;
			page.Text = "The house can keep its mysteries. We can keep this little kindness.";
		} else if (node == 16) {
			page.Actor = starter;
			page.Face = 1;
			page.Text = "Then let us leave the door open a little. And go home together.";
		} else
			page.Text = "Keep this Halloween memory? Your first ending is kept in a letter in their room. Replays alternate the opener and keep the first ending.";
		return page;
	}

	/**
	 * Treats raw as unsigned, so negative ints still give 0 to 7. For example, raw -1 becomes
	 * 4294967295, whose remainder mod 8 is 7. If the result matches previous, which is read as
	 * 8*actor+2000+local, it steps to the next line. For example, actor 1, local 3 and previous
	 * 2011 give 4.
	 */
	static int IdleId(int actor, int raw, int previous) {
		int local = (int) (Integer.toUnsignedLong(raw) % 8);
		if (8 * actor + 2000 + local == previous)
			local = (local + 1) % 8;
		return local;
	}

	static String IdleText(LifeCore.State state, int owner, int local) {
		if (local == 7 && state.nightRuns > 0)
			return owner == 0
					? (state.nightFirstGift == 0 ? "I still remember the lantern we left in that room."
							: "Our crimson ribbon is still my favorite little mystery.")
					: "We left a note from both of us. I hope someone finds it.";
		return owner == 0
				? new String[] {"The candles make your eyes look gold around the edges.",
						"I think that portrait knows where we hid the cookies.",
						"I found a moth-shaped seal. It feels like an invitation.",
						"Can a house be mysterious and still feel like home?",
						"I like the quiet between the creaks. It is warmer with you.",
						"That ribbon under the door has been there a while.",
						"I saved you the seat nearest the candlelight.",
						"If there is a secret passage, we are taking snacks."}[local]
				: new String[] {"Crimson velvet suits this room. And perhaps me.",
						"The portrait is watching the door. Very dedicated work.",
						"A gold moth on black paper. Someone had excellent taste.",
						"Every strange house should have someone kind in it.",
						"Stay close if you like. We can be curious together.",
						"I found a little key. You may help me name its mystery.",
						"I can wait. Some stories unfold better slowly.",
						"You make even a haunted house feel less unfamiliar."}[local];
	}
}
