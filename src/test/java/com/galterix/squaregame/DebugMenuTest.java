/*
 * Desktop tests that work the debug menu as a player would: each control is found by its private
 * field name, tapped at its screen centre through the game's input, and the result is read from
 * the level on the render thread. Each test starts on level 1 with the menu open and ends with
 * edit mode off and the menu closed, since the one running game carries its state into the next
 * test. Boards come from level files that ElementRulesTest.writeLevel writes.
 */
package com.galterix.squaregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.galterix.squaregame.debug.DebugMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Every control of the desktop's debug menu, clicked through the game's input. */
public class DebugMenuTest extends GameTest {

    static DebugMenu debugMenu() {
        return sGame.getDebugMenu();
    }

    /**
     * The 0.3 second wait lets the click's actions run before the result is read.
     */
    static void click(String control) {
        tap(screenOf(field(debugMenu(), control)));
        wait(0.3f);
    }

    static boolean active(int i, int j) {
        return onRender(() -> Level.getCurrent().getTableData(i, j).isActive);
    }

    /** The element and back element ids of every cell, as a level file holds them. */
    static String board() {
        // One "i,j:element/back " entry per active place, -1 for none, such as "1,3:-1/-1 " for an
        // empty place; inactive places are left out, so two strings match only when places and ids
        // all match.
        return onRender(() -> {
            StringBuilder sb = new StringBuilder();
            Level level = Level.getCurrent();
            for (int i = 0; i < Level.mMaxTableSize; i++)
                for (int j = 0; j < Level.mMaxTableSize; j++) {
                    Level.TableData d = level.getTableData(i, j);
                    if (d == null || !d.isActive) continue;
                    GameElement e = d.element, b = d.backElement;
                    sb.append(i).append(',').append(j).append(':').append(e == null ? -1 : e.getID()).append('/').append(b == null ? -1 : b.getID()).append(' ');
                }
            return sb.toString();
        });
    }

    /** Loads classic level n as the debug menu's Load does. */
    static void load(int n) {
        // All four steps run in one posted runnable, so no frame renders a half-loaded level.
        onRender(() -> {
            LevelProvider.instance().setCurrentLevel(n);
            Level.getCurrent().resetLevel();
            Level.getCurrent().loadLevel(n);
            Level.getCurrent().createElements();
        });
    }

    @Before
    public void openDebugMenu() {
        enterLevel(1, false);
        click("mBtnHideShow");
        assertTrue(onRender(() -> debugMenu().isDebugMenuEnabled()));
        assertTrue(((Actor) field(debugMenu(), "mBtnUnhide")).isVisible());
    }

    @After
    public void closeDebugMenu() {
        // Edit mode is left first so the next test does not start with it on.
        if (debugMenu().isEditEnabled()) click("mBtnEdit");
        click("mBtnHideShow");
        assertFalse(onRender(() -> debugMenu().isDebugMenuEnabled()));
    }

    @Test
    public void editAddsDeletesAndEmptiesPlaces() {
        // (1,3) and (0,0) are empty places, (0,1) and (1,1) hold tiles.
        ElementRulesTest.writeLevel(197, 3, 4,
                new int[] {0, 1, Level.ID_MOVABLE_ELEMENT, -1, -1, -1},
                new int[] {1, 1, Level.ID_MOVABLE_ELEMENT, -1, -1, -1});
        load(197);
        // Level 197 is 3 wide and 4 high, so (1,3) lies on the board as an empty place.
        assertEquals(Level.ID_MOVABLE_ELEMENT, idAt(1, 1));
        click("mBtnEdit");
        assertTrue(debugMenu().isEditEnabled());
        click("mBtnEditAdd");
        tap(screenOfCell(1, 3));
        assertEquals(Level.ID_MOVABLE_ELEMENT, idAt(1, 3));
        // A right click, button 1, in Add mode takes the tile off again but keeps the place.
        tap(screenOfCell(1, 3), 1);
        assertEquals(-1, idAt(1, 3));
        assertTrue(active(1, 3));

        // Clear all removes the place itself; Clear element makes a removed place a place again,
        // and on a tile removes only the tile.
        click("mBtnEditClearAll");
        tap(screenOfCell(0, 1));
        assertFalse(active(0, 1));

        click("mBtnEditClearElement");
        tap(screenOfCell(0, 1));
        assertTrue(active(0, 1));
        tap(screenOfCell(1, 1));
        assertEquals(-1, idAt(1, 1));
        assertTrue(active(1, 1));

        // The selection frame still shows when the level's cell (0,0) is no place.
        click("mBtnEditClearAll");
        tap(screenOfCell(0, 0));
        assertFalse(active(0, 0));
        click("mBtnEditAdd");
        wait(0.2f);
        // With Add chosen again, the selected element's frame must still show although (0,0) is no
        // place.
        assertTrue(onRender(() -> ((GameElement) field(debugMenu(), "mSelectedElementFrame")).isVisible()));
    }

    @Test
    public void unhideAndCompleteLevel() {
        // The seventh value hides place (1,1) under tag 1, the back tag of the hide-element target
        // place.
        ElementRulesTest.writeLevel(196, 3, 2,
                new int[] {0, 0, Level.ID_TARGET, -1, 1, -1},
                new int[] {2, 0, -1, Level.ID_TARGET_PLACE, -1, 1},
                new int[] {2, 1, -1, Level.ID_HIDE_ELEMENT_TARGET_PLACE, -1, 1},
                new int[] {1, 1, -1, -1, -1, -1, 1});
        load(196);
        assertFalse(active(1, 1));
        click("mBtnUnhide");
        // The reveal is animated, so the test waits before checking the place.
        wait(1.5f);
        assertTrue(active(1, 1));

        click("mBtnCompleteLevel");
        // The level holds its state while the debug menu is open.
        click("mBtnHideShow");
        // Closing the menu lets the level run; within a second the goal check finds the level
        // complete.
        wait(1f);
        assertTrue(onRender(() -> Level.getCurrent().isLevelComplete()));
        // Reopened so that closeDebugMenu can close it.
        click("mBtnHideShow");
    }

    @Test
    public void generatorsUseTheDifficultyThatDiffSets() {
        // Starting from 1, each click adds one: nine clicks give 10, and the tenth wraps back to
        // 1.
        for (int k = 0; k < 9; k++) click("mBtnSetDiff");
        assertEquals("10", ((TextField) field(debugMenu(), "mTxtGenDifficulty")).getText());
        DifficultyStage stage = Difficulties.instance().get("10");

        click("mBtnGenerateLevelBack");
        // The generated board's size must lie within stage 10's width and height ranges.
        int width = field(onRender(Level::getCurrent), "mCurrentTableW");
        int height = field(onRender(Level::getCurrent), "mCurrentTableH");
        assertTrue(width >= stage.getWidthMin() && width <= stage.getWidthMax());
        assertTrue(height >= stage.getHeightMin() && height <= stage.getHeightMax());

        click("mBtnGenerateLevelGoals");
        // Goals are generated on their own and must fall within the stage's goal range.
        int goals = onRender(() -> Level.getCurrent().getGoals().size());
        assertTrue("goals: " + goals, goals >= stage.getGoalsMin() && goals <= stage.getGoalsMax());
        click("mBtnSetDiff");
        assertEquals("1", ((TextField) field(debugMenu(), "mTxtGenDifficulty")).getText());

        // A cleared difficulty field generates nothing.
        TextField difficulty = field(debugMenu(), "mTxtGenDifficulty");
        // With the field empty neither generator may change the board; the field is set back to 1
        // afterwards for later tests.
        onRender(() -> difficulty.setText(""));
        String before = board();
        click("mBtnGenerateLevelBack");
        click("mBtnGenerateLevelGoals");
        assertEquals(before, board());
        onRender(() -> difficulty.setText("1"));
    }

    @Test
    public void colourSchemeAutoPlayAndDebugDrawToggles() {
        // A copy of the colours before the click, to compare with the list afterwards.
        List<Color> before = new ArrayList<>(field(onRender(Level::getCurrent), "mColorSchemeTarget"));
        click("mBtnNewColorScheme");
        assertNotEquals(before, field(onRender(Level::getCurrent), "mColorSchemeTarget"));

        click("mBtnAutoPlay");
        assertTrue(field(onRender(Level::getCurrent), "mIsAutoPlayEnabled"));
        click("mBtnAutoPlay");
        assertFalse(field(onRender(Level::getCurrent), "mIsAutoPlayEnabled"));

        click("mBtnDebugDraw");
        assertTrue(field(onRender(Level::getCurrent), "mRenderDebug"));
        // Lets a few frames draw with debug rendering on before it is turned off.
        wait(0.3f);
        click("mBtnDebugDraw");
        assertFalse(field(onRender(Level::getCurrent), "mRenderDebug"));
    }

    @Test
    public void levelNumberPrevNextSaveAndLoad() {
        TextField number = field(debugMenu(), "mTxtLevelNumber");
        tap(screenOf(number));
        onRender(() -> number.setText(""));
        // Typed through the game's input into the focused field: the x is refused, so "1x2" leaves
        // "12", and the level number follows the field.
        for (char c : "1x2".toCharArray()) onRender(() -> sGame.keyTyped(c));
        assertEquals("12", number.getText());
        assertEquals(12, LevelProvider.instance().getCurrentLevel());
        // A released key stops repeating.
        onRender(() -> {
            // Down and up in the same frame: a second later the cursor has moved one step, from 2
            // to 1, so the key did not repeat.
            sGame.keyDown(Input.Keys.LEFT);
            sGame.keyUp(Input.Keys.LEFT);
        });
        wait(1f);
        assertEquals(1, number.getCursorPosition());

        click("mBtnPrevLevel");
        assertEquals(11, LevelProvider.instance().getCurrentLevel());
        click("mBtnNextLevel");
        assertEquals(12, LevelProvider.instance().getCurrentLevel());

        String saved = board();
        // Saving writes levels/12.l; generating changes the board, and loading the file brings the
        // saved board back.
        click("mBtnSaveLevel");
        assertTrue(onRender(() -> Gdx.files.local("levels/12.l").exists()));
        click("mBtnGenerateLevelBack");
        assertNotEquals(saved, board());
        click("mBtnLoadLevel");
        assertEquals(saved, board());
        // Deleted so no later test loads this board as level 12.
        onRender(() -> Gdx.files.local("levels/12.l").delete());
    }
}
