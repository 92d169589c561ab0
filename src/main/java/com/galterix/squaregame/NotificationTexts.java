/*
 * Supplies notification texts. One kind is a random generic reminder with the player's highest
 * unlocked level filled in; the other is one message per milestone, chosen once at init.
 * Milestones are keyed by level number in a static map, with negative keys holding the
 * Endless-mode milestones. getNotificationForLevel only reads that map, so init must run first or
 * every lookup finds nothing.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.galterix.squaregame.Util.Utils;

import java.util.HashMap;

public class NotificationTexts {

	public static final int TIME_NOTIFY_LEVEL_ACHIEVEMENT = 900; 
	public static final int ID_NOT_PLAYED_1_DAY = 1;
	public static final int ID_NOT_PLAYED_3_DAYS = 2;
	public static final int ID_NOT_PLAYED_5_DAYS = 3;
	public static final int ID_NOT_PLAYED_7_DAYS = 4;
	public static final int ID_NOT_PLAYED_10_DAYS = 5;
	public static final int ID_NOT_PLAYED_14_DAYS = 6;
	public static final int ID_NOT_PLAYED_30_DAYS = 7;

	/**
	 * Pool for getGenericNotificationText. Each "[L]" in an entry is replaced by the highest
	 * unlocked level, and entries without it are used as written.
	 */
	private static final String[] NOTIF_GENERIC_TEXT = {
		"Stuck at level [L]?\nTry once more, or skip the level if you want :)",
		"Bored, nothing to do?\nRelax for a few minutes, try level [L] :)",
		"Everyone deserves a break.\nTap here to solve a quick puzzle.",
		"Want to escape from stress?\nTap here, forget stress for a moment :)",
		"You deserve a break\nTry level [L], free your mind! :)",
		"Refresh your brain\nTap to play a puzzle :)",
		"Train your brain and relax...\n...in the same time. Tap here :)",
		"Need a brainteaser?\nHere's one for you :)",
		"Keep your mind fit\nKeep solving the puzzles :)",
		"No hurry, no time limit, no stress.\nJust relax and keep your brain fit, solve level [L]!",
		"Hello! How are we today?\nHow about a quick brainteaser? :)",
		"Sharpen your brain\nsolve the brainteaser @ level [L] :)",
		"Chaos is inherent in all compounded things.\nStrive on with diligence. (Buddha) ",
		"Today's wise words:\nDoubt everything. Find your own light. (Buddha) ",
		"Today's wise words:\nLet all-embracing thoughts for all beings be yours. (Buddha)",
	};
	 
	/**
	 * Each milestone pool yields one message, picked at random when init runs; a pool with a
	 * single entry always gives that entry.
	 */
	private static final String[] NOTIF_PASSED_50 = {
		"Wow, already solved level 50?\nNice! Keep on playing :)",
		"Already passed level 50?\nAwesome! Keep on playing :)",
		"Wow, level 50 already?\nBut can you reach level 100?"
	};
	private static final String[] NOTIF_PASSED_100 = {
		"Level 100 passed!\nYou're amazing :)",
		"100 is a nice number!\nAmazing! Keep on solving the puzzles :)",
		"100 times victory\n 100 challenges solved! Keep it up!",
	};
	private static final String[] NOTIF_PASSED_150 = {
		"Already at level 150?\nYou're pretty good at this game! Just 50 more levels left :)",
		"Whohoo! Level 150!\nJust 50 more and you solved all the puzzles!",
		"Level 150?\nThat's pretty nice! Keep it up, just 50 levels more and you solved them all!"
	};
	private static final String[] NOTIF_PASSED_200 = {
		"What, you completed all 200 levels?\nYou are amazing!\nDid you try Endless mode? More levels are being crafted for you, watch out for the next update :) ",
		"Level 200 already? Congrats!\nWe must hurry and make an another set of levels for you ;)\nPS: have you tried Endless mode?",
		"Level 200 passed! Congrats!\nYou are faster than we thought.\nMore levels coming in the next update :) Btw, have you tried Endless mode?",
		"Wow! Really? Level 200? Congrats!\nYou are one of the few players who got here.\nMore levels are being made for you, stay tuned for the next update. PS: have you tried Endless mode?"
	};
	
	private static final String[] NOTIF_PASSED_ENDLESS_50 = {
		"Solved 50 levels in Endless mode?\nGreat! By the way, more levels with new puzzle elements are being crafted for you :)\nStay tuned for the update"
	};
	private static final String[] NOTIF_PASSED_ENDLESS_100 = {
		"Congratulations!\nThanks for solving those 100 levels in Endless mode.\nNew stuff will come in the next update, stay tuned ;)"
	};
	private static final String[] NOTIF_PASSED_ENDLESS_200 = {
		"200! You are awesome!\nThanks for playing through these levels in Endless mode.\nCan't wait to release the update with more stuff ;)"
	};
	
	/**
	 * Filled by init. Keys are milestone levels, negative for Endless mode, and values hold the
	 * level and its chosen text.
	 */
	private static HashMap<Integer, AfterLevelNotification> mAfterLevelNotifications = new HashMap<Integer, AfterLevelNotification>();
	
	public static String getGenericNotificationText() {
		String text = Utils.getRandomStringFromArray(NOTIF_GENERIC_TEXT);
		// Every occurrence is replaced: with highest unlocked level 37, "try level [L]" becomes
		// "try level 37".
		text = text.replace("[L]", "" + LevelProvider.instance().getMaxUnlockedLevel());
		return text;
	}
	
	private static void initAfterLevelNotification(int level, String[] possibleMessages) {
		String text = Utils.getRandomStringFromArray(possibleMessages);
		// Logs each pick, so the message chosen for each milestone can be seen in the application
		// log.
		Gdx.app.log("After Level Notifications", "Level: " + level + ", Message: " + text);
		// put replaces any earlier entry for the level, so calling init again picks every
		// milestone message afresh.
		mAfterLevelNotifications.put(level, new AfterLevelNotification(level, text));
	}
	
	public static void init() {
		initAfterLevelNotification(50, NOTIF_PASSED_50);
		initAfterLevelNotification(100, NOTIF_PASSED_100);
		initAfterLevelNotification(150, NOTIF_PASSED_150);
		initAfterLevelNotification(200, NOTIF_PASSED_200);
		// Negative keys keep Endless-mode milestones apart from campaign levels of the same
		// number, so -50 and 50 are separate entries.
		initAfterLevelNotification(-50, NOTIF_PASSED_ENDLESS_50);
		initAfterLevelNotification(-100, NOTIF_PASSED_ENDLESS_100);
		initAfterLevelNotification(-200, NOTIF_PASSED_ENDLESS_200);
	}
	
	public static AfterLevelNotification getNotificationForLevel(int level) {
		// Returns null for a level without a milestone entry, and for every level before init has
		// run.
		return mAfterLevelNotifications.get(level);
	}
	
}
