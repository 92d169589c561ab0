/*
 * Holds every player-facing string in the game as static constants, with no logic. It covers
 * trophy and achievement messages, level-complete banners, dialog prompts, ad notices, the about
 * and rating texts, and tutorial captions. The arrays hold interchangeable alternatives, suited to
 * picking one at random as Utils.getRandomStringFromArray does. Several strings contain bracketed
 * tokens such as [n], [l], [M], [T] and [t], which appear literally here. Any code that fills them
 * must match these exact spellings, and case matters because [T] and [t] are different tokens.
 */
package com.galterix.squaregame;

public class Texts
{
    /**
     * [n] and [l] appear in both the normal and the Endless variants, and the embedded \n breaks
     * the text over lines.
     */
    public static final String ACHIEVEMENT_UNLOCKED        = "You just got [n]\nfor completing [l] levels!";
    public static final String ACHIEVEMENT_UNLOCKED_ENDLESS= "You just got [n]\nfor completing [l] levels\nin Endless mode!";
    public static final String ACHIEVEMENT_LOCKED_MESSAGE  = "You can collect this trophy after \ncompleting [l] levels.";
    public static final String ACHIEVEMENT_LOCKED_MESSAGE_ENDLESS = "You get this trophy after \ncompleting the first [l] levels\nin Endless mode.";
    public static final String ACHIEVEMENT_VIEW_TITLE      = "[n]";
    public static final String ACHIEVEMENT_VIEW_MESSAGE    = "You got it for completing [l] levels!";
    public static final String ACHIEVEMENT_VIEW_TITLE_ENDLESS = "[n]";
    public static final String ACHIEVEMENT_VIEW_MESSAGE_ENDLESS = "You got it for completing the first [l] levels\nin Endless mode!";
    /**
     * A single space rather than an empty string, so the locked title shows as blank but is not
     * empty.
     */
    public static final String ACHIEVEMENT_LOCKED_TITLE    = " ";

    /**
     * The message asks about replaying from the first level and tells the player that progress is
     * kept.
     */
    public static final String COMPLETED_CLASSIC_TITLE     = "Classic mode completed!";
    public static final String COMPLETED_CLASSIC_MESSAGE   = "You completed Classic mode!\n" +
            "Awesome, isn't it?\n" +
            "Do you want to play from the first level again?\n(You will not lose any progress.)";

    public static final String QUIT_GAME           = "Quit game?";
    public static final String ABOUT_TITLE         = "About";
    public static final String QUIT_TO_MENU        = "Quit to menu?";
    public static final String AD_TEXT_NO_ADS      = "No ads to show.\nPlease try again later.";
    public static final String AD_TEXT_NO_INTERNET = "No Internet :(";
    /**
     * The concatenated \n sequences put each clause on its own line, and the doubled \n leaves a
     * blank line between paragraphs.
     */
    public static final String ABOUT_TEXT          = "A minimalistic logic puzzle game,\n" +
                                            "made by two independent developers.\n\n" +
                                            "Programming, graphics, sounds by Tom Rivers;\n" +
                                            "Music and additional sounds by Ben Rivers.\n\n" +
                                            "If you like this game, please share\n" +
                                            "it with your friends (and enemies too) :) ";
    public static final String AD_TEXT_COMMERCIAL_BREAK = "~ Commercial Break ~";
    public static final String AD_TEXT_SKIP_LEVEL       = "Are you sure you want to\n" +
                                                    "unlock the next level?";

    /**
     * The trailing \n leaves an empty line under the title.
     */
    public static final String RATE_US_TITLE       = "How do you like the game?\n";
    public static final String RATE_US_MESSAGE = "This is the work of one person\n" +
                                        "(except the music).\n" +
                                        "Please support future development\n" +
                                        "by rating this game.\n" +
                                        "Thanks :)\n" +
                                        "PS: don't forget to share the game\n" +
                                        "with your friends.";

    /**
     * Fifteen slots: indices 0 to 3 are cups, 4 to 9 are empty strings, and 10 to 14 are stars, so
     * the star names are reached only with indexes from 10 up. Keep positions stable when editing.
     */
    public static final String[] ACHIEVEMENT_NAME = {"Bronze Cup","Silver Cup","Golden Cup","Royal Cup",
            "", "", "", "", "", "",
            "Bronze Star", "Silver Star", "Emerald Star", "Gemstone Star", "Golden Crystal Star"};
    /**
     * Adding, removing or reordering entries changes which string a seeded pick returns, because
     * the chosen index depends on the array length.
     */
    public static final String[] ACHIEVEMENT_CONGRATS = {"Congratulations!","Nice!","Awesome!"};

    public static final String[] LEVEL_COMPLETE_COMMEND = {"Awesome!","Nice job!", "Fantastic!", "Well done!", "Excellent!", "You did it well!"};
    public static final String[] LEVEL_COMPLETE = {"Level complete!", "Level clear!", "Level solved!"};
    /**
     * Uses uppercase [M] and [T], unlike the lowercase [t] used in the achievement time messages
     * below.
     */
    public static final String[] LEVEL_COMPLETE_STATS = {"[M] moves made in [T]", "You made [M] moves in [T]", "[M] moves were made in [T]"};

    /**
     * The first entry has no [l] token, while the other five do.
     */
    public static final String[] ACHIEVEMENT_VIEW_MESSAGE_COMPLETE_TIME = {"Completing these levels took you [t].\nImpressive!",
            "Solving these [l] levels took you [t].\nBravo!",
            "You solved these [l] puzzles in [t].\nPretty nice!",
            "Completing all these [l] levels took you [t].\nNice!",
            "You cleared these [l] puzzles in [t].\nNice performance!",
            "Solving these [l] puzzles took you [t].\nAwesome!"};

    /**
     * One variant covers sharing and the other covers saving a screenshot.
     */
    public static final String DIALOG_NO_PERMISSIONS   = "Can't share\n" +
                                                    "without your permission";

    public static final String DIALOG_NO_PERMISSIONS_SCREENSHOT   = "Can't store the screenshot\n" +
            "without your permission";


    public static final String TAP_TO_CONTINUE          = "Tap to continue.";
    /**
     * Numbered suffixes such as _1 and _2 split a single caption into consecutive parts.
     */
    public static final String TUTORIAL_LVL1_TEXT       = "Your goal is to move the bulb to the frame with electricity sign.";
    public static final String TUTORIAL_LVL5_TEXT       = "It's time to use your creativity; move the bulbs into the green frames.";
    public static final String TUTORIAL_LVL6_TEXT       = "Yes, those fields work like a conveyor belt, try it out.";
    public static final String TUTORIAL_LVL21_TEXT_1    = "See those padlocks? Those tiles aren't movable and they block the way.";
    public static final String TUTORIAL_LVL21_TEXT_2    = "But, every padlock can be unlocked. Moving the key into its place will unlock them. Once unlocked, the padlocks will become movable.";
    public static final String TUTORIAL_LVL22_TEXT      = "Keys open only those padlocks which have the same color as the key.";
    public static final String TUTORIAL_LVL23_TEXT      = "Hint: Locked padlocks act as walls. You will need to position and lock them again to solve this level.";
    public static final String TUTORIAL_LVL4_TEXT       = "These plain squares are movable too. They can block your way, but in most cases you will use them to move bulbs to their places.";
    public static final String TUTORIAL_LVL3_TEXT       = "Pay attention to colors. A bulb can be switched on only in frames which have the same color as the bulb.";
    public static final String TUTORIAL_ROTATE_1_TEXT   = "Tiles like this block the way horizontally, but concede elements vertically.";
    public static final String TUTORIAL_ROTATE_2_TEXT   = "But they can be rotated. Just tap on it :)";
    public static final String TUTORIAL_ROTATE_3_TEXT   = "You can (and will need to) rotate these tiles multiple times. Just be creative :)";
    public static final String TUTORIAL_BOMB_1_TEXT     = "Seems unsolvable? Let's move that bomb into its place and see what happens.";


    public static final String RESTART_LEVEL = "Restart level?";
    /**
     * Ends with \n, so anything appended to it starts on a new line.
     */
    public static final String SHARE_SCREEN_TEXT = "Get this game from:\n";

}
