/*
 * Checks the tutorials of levels loaded from a level file; before each test the profile's done
 * tutorials are cleared and any running tutorial is ended. tutorialShowing waits briefly, then
 * requires both an active tutorial and exactly the given text, so a different tutorial or an empty
 * text area fails the check.
 */
package com.galterix.squaregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.galterix.squaregame.tutorial.Tutorial;
import com.galterix.squaregame.tutorial.Tutorials;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The tutorials on the levels that ship a level file. */
public class TutorialTest extends GameTest {

    static boolean tutorialShowing(String text) {
        wait(0.5f);
        Label area = field(Tutorials.instance(), "mTutorialTextArea");
        return onRender(() -> Tutorials.instance().isTutorialActive() && area.getText().toString().equals(text));
    }

    /** No tutorial done yet, and none left running (a tap on the menu would step it). */
    @Before
    public void noTutorialDoneYet() {
        onRender(() -> {
            Tutorials.instance().onLevelEnter(0, false);
            ((List<?>) field(LevelProvider.instance().getPlayerProfile(), "mTutorialsDone")).clear();
        });
    }

    @Test
    public void level1ShowsItsTutorialAndItsSwipeCompletesIt() {
        enterLevel(1, false);
        assertTrue(tutorialShowing("Your goal is to move the bulb to the frame with electricity sign."));
        // Up from (0,5): the bulb slides to (0,1), and this first swipe already marks level 1's
        // tutorial done.
        swipe(0, 5, 0, -1);
        assertEquals(Level.ID_TARGET, idAt(0, 1));
        Map<Integer, Tutorial> tutorials = field(Tutorials.instance(), "mTutorialsByLevel");
        assertTrue(onRender(() -> LevelProvider.instance().getPlayerProfile().isTutorialDone(tutorials.get(1))));
        swipe(0, 1, 1, 0);
        swipe(2, 1, 0, -1);
        // Three swipes in all finish level 1.
        assertTrue(onRender(() -> Level.getCurrent().isLevelComplete()));
        wait(1f);
        assertFalse(onRender(() -> Tutorials.instance().isTutorialActive()));

        // Level 2 has no file: it is generated, with no tutorial.
        tapToContinue();
        assertEquals(2, LevelProvider.instance().getCurrentLevel());
        // Both the internal and the local level folders are checked, so level 2 has a file in
        // neither.
        assertFalse(onRender(() -> Gdx.files.internal("levels/2.l").exists() || Gdx.files.local("levels/2.l").exists()));
        assertFalse(onRender(() -> Level.getCurrent().getGoals().isEmpty()));
        assertFalse(onRender(() -> Tutorials.instance().isTutorialActive()));
    }

    @Test
    public void endlessLevel1ShowsTheEndlessTutorial() {
        enterLevel(1, true);
        assertTrue(tutorialShowing("Your goal is to move the bulb to the frame with electricity sign."));
        // Endless level 1 has its own layout: its bulb starts at (6,4), not where Classic has it.
        assertEquals(Level.ID_TARGET, idAt(6, 4));
    }
}
