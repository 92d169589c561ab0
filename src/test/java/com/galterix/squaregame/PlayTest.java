/*
 * Plays levels end to end and checks their state: each test writes or loads a level, drives it
 * with swipes and taps or with direct calls on Level, and reads back cell ids, goal tags, move
 * counts and the saved PlayerProfile. Game state is read and changed through onRender, and wait
 * pauses let animations and level changes finish before the next check. Levels 181 and 189 are
 * first written by ElementRulesTest.writeLevel, so their layouts are set by this test.
 */
package com.galterix.squaregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayTest extends GameTest {

    static Level level() {
        return onRender(Level::getCurrent);
    }

    @Test
    public void swipeShiftsTilesAndCompletingALevelLeadsToTheNext() {
        // The bulb at (0,4), tiles at (1,4) (2,4) and on the frame at (3,4), among others.
        int tile = Level.ID_MOVABLE_ELEMENT, e = -1;
        ElementRulesTest.writeLevel(181, 5, 6,
                new int[] {0, 1, tile, e, e, e}, new int[] {1, 1, tile, e, e, e}, new int[] {2, 1, tile, e, e, e},
                new int[] {3, 1, tile, e, e, e}, new int[] {4, 1, tile, e, e, e}, new int[] {0, 2, tile, e, e, e},
                new int[] {3, 2, tile, e, e, e}, new int[] {0, 4, Level.ID_TARGET, e, 1, e}, new int[] {1, 4, tile, e, e, e},
                new int[] {2, 4, tile, e, e, e}, new int[] {3, 4, tile, Level.ID_TARGET_PLACE, e, 1},
                new int[] {4, 0}, new int[] {3, 3}, new int[] {4, 3}, new int[] {4, 4}, new int[] {0, 5}, new int[] {3, 5},
                new int[] {4, 5});
        // The success count is read before playing, so the final check asks for exactly one more
        // success however many earlier runs already finished level 181.
        int successes = field(onRender(() -> LevelProvider.instance().getPlayerProfile().getRecordForLevel(181)), "mSuccessCount");
        enterLevel(181, false);
        assertEquals(Level.ID_TARGET, idAt(0, 4));
        assertEquals(Level.ID_MOVABLE_ELEMENT, idAt(1, 4));

        // Down by one row: the tile leaves (1,4) for (1,5), and one move is counted.
        swipe(1, 4, 0, 1);
        assertEquals(Level.ID_MOVABLE_ELEMENT, idAt(1, 5));
        assertEquals(-1, idAt(1, 4));
        assertEquals(1, (int) onRender(() -> Level.getCurrent().getMovesMade()));

        swipe(2, 4, 0, 1);
        // The tile on the frame slides left as far as it can go: up to the bulb.
        swipe(3, 4, -1, 0);
        assertEquals(Level.ID_MOVABLE_ELEMENT, idAt(1, 4));
        // Up: it pushes the tile at (1,1) along, and each moves over all free cells ahead of it.
        swipe(1, 4, 0, -1);
        assertEquals(-1, idAt(1, 4));
        assertEquals(Level.ID_MOVABLE_ELEMENT, idAt(1, 0));
        // The bulb has not reached the frame yet, so the level is not complete; the swipe right
        // then carries it from (0,4) to (3,4).
        assertFalse(onRender(() -> Level.getCurrent().isLevelComplete()));
        swipe(0, 4, 1, 0);
        assertEquals(Level.ID_TARGET, idAt(3, 4));
        assertTrue(onRender(() -> Level.getCurrent().isLevelComplete()));
        // Five swipes in all (down, down, left, up, right) give five moves.
        assertEquals(5, (int) onRender(() -> Level.getCurrent().getMovesMade()));

        wait(2.5f);
        LevelGUI gui = field(level(), "mGUI");
        Label stats = field(gui, "mLevelEndStats");
        assertTrue(onRender(() -> stats.isVisible() && stats.getColor().a > 0));
        // The label text doubles as the failure message, so a wrong count shows what was actually
        // written.
        assertTrue(stats.getText().toString(), stats.getText().toString().contains("5"));

        // After completion a tap on the board moves on to level 182; the wait covers the change of
        // level.
        tap(screenOfCell(2, 2));
        wait(2.5f);
        assertEquals(182, LevelProvider.instance().getCurrentLevel());
        assertFalse(onRender(() -> Level.getCurrent().isLevelComplete()));

        // What the next start reads back.
        PlayerProfile saved = onRender(PlayerProfile::loadProfile);
        assertEquals(182, saved.getCurrentLevel());
        assertTrue(saved.getMaxLevel() >= 182);
        assertEquals(successes + 1, (int) field(saved.getRecordForLevel(181), "mSuccessCount"));
    }

    @Test
    public void generatedLevelsShowTheColoursOfTheirStage() {
        // Levels 136 to 138 are generated at stage 7: two goals in two or three colours.
        for (int n = 136; n <= 138; n++) {
            // A copy of n, since the lambda below can only capture effectively final locals and n
            // changes with each pass.
            int level = n;
            DifficultyStage stage = Difficulties.instance().getDifficultyForLevel(level);
            Set<Integer> colours = onRender(() -> {
                LevelProvider.instance().getPlayerProfile().setInfiniteMode(false);
                Level.getCurrent().resetLevel();
                Level.getCurrent().loadLevel(level);
                Set<Integer> tags = new HashSet<>();
                for (Goal g : Level.getCurrent().getGoals()) tags.add(g.getTag());
                return tags;
            });
            // Only a lower bound is checked: at least getGoalsColorMin distinct goal tags for the
            // stage of that level.
            assertTrue("level " + level + ": " + colours, colours.size() >= stage.getGoalsColorMin());
        }
    }

    @Test
    public void placingNeededElementsRetriesWithoutItsOwnMarks() throws Exception {
        // A 3x3 board; (1,0) is taken, so the second element must move.
        ElementRulesTest.writeLevel(189, 3, 3);
        // makeTableMap is private, so it is called by reflection after setAccessible.
        Method makeTableMap = Level.class.getDeclaredMethod("makeTableMap");
        makeTableMap.setAccessible(true);
        NeededElement first = new NeededElement(0, 0, 1, true), second = new NeededElement(1, 0, 1, true);
        Set<String> marked = onRender(() -> {
            Level level = Level.getCurrent();
            level.resetLevel();
            level.loadLevel(189);
            makeTableMap.invoke(level);
            TableMapData.getPossibleMapDataForWholeTable();
            // An id other than ID_MOVABLE_ELEMENT marks (1,0) as taken while keeping it out of the
            // count below, so only cells set by the placement are counted.
            level.getTableData(1, 0).elementID = Level.ID_MOVABLE_ELEMENT + 4;
            TableMapData corner = level.getTableMapData(0, 0);
            // The list is copied into an ArrayList so the method gets a mutable list, which
            // List.of alone is not.
            corner.new Intersection(0, 0, corner, corner, 0, 0).createElementsFromPosList(new ArrayList<>(List.of(first, second)), 0);
            Set<String> ones = new HashSet<>();
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++)
                    if (level.getTableData(i, j).elementID == Level.ID_MOVABLE_ELEMENT) ones.add(i + "," + j);
            return ones;
        });
        // The expected set holds the cells the two elements report after placement; Set.of throws
        // on two equal strings, so the test also fails if both end on one cell, and any extra cell
        // left marked by a retry makes the sets differ.
        assertEquals(Set.of(first.getTablePosX() + "," + first.getTablePosY(), second.getTablePosX() + "," + second.getTablePosY()), marked);
    }
}
