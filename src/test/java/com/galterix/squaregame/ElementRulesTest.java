/*
 * Each test writes a small board to a local level file, enters it through the main menu, moves
 * tiles with swipes and taps, and reads cells on the render thread. The tests use levels 191 to
 * 195, and each write replaces any earlier file for that level.
 */
package com.galterix.squaregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The element rules, on boards written in the level file format that Level.loadLevel reads. */
public class ElementRulesTest extends GameTest {
    /**
     * Marks no element, no back element or no tag in a cell array.
     */
    private static final int E = -1;

    /**
     * Writes classic level n as a local level file: every cell of the width x height board is
     * active and empty unless a cell {i, j, element, back element, tag, back tag[, hidden]} says
     * otherwise; a cell {i, j} is no place.
     */
    static void writeLevel(int n, int width, int height, int[]... cells) {
        // The header comes first, then one [td] block per place after [DAT].
        StringBuilder sb = new StringBuilder("width:" + width + "\nheight:" + height + "\nc_seed:7\nc_size:11\n[DAT]\n");
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int[] cell = {i, j, E, E, E, E};
                // When a cell is given twice, the later array wins.
                for (int[] c : cells) if (c[0] == i && c[1] == j) cell = c;
                // A two-value array leaves the cell out, so it is no place.
                if (cell.length == 2) continue;
                sb.append("[td]\ni:").append(i).append("\nj:").append(j).append("\ne:").append(cell[2]).append("\nb:").append(cell[3])
                        .append("\nt:").append(cell[4]).append("\ntb:").append(cell[5]).append("\n");
                // For example {1, 1, E, E, E, E, 2} writes i:1, j:1, then e, b, t and tb as -1,
                // then h:2.
                if (cell.length > 6) sb.append("h:").append(cell[6]).append("\n");
            }
        }
        // false replaces any file left from an earlier run instead of appending.
        onRender(() -> Gdx.files.local("levels/" + n + ".l").writeString(sb.toString(), false));
    }

    @Test
    public void keyOnKeyholeUnlocksPadlocksOfItsColour() {
        writeLevel(191, 3, 2,
                new int[] {0, 0, Level.ID_CIRCLE, E, 1, E},
                new int[] {2, 0, E, Level.ID_CIRCLE_TARGET, E, 1},
                new int[] {0, 1, Level.ID_STRIPED, E, 1, E});
        enterLevel(191, false);
        // The striped tile of tag 1 cannot move yet and stays at (0,1).
        swipe(0, 1, 1, 0);
        assertEquals(Level.ID_STRIPED, idAt(0, 1));

        // The circle reaches its target at (2,0), which enables striped tiles of tag 1, so the
        // same swipe then carries the striped tile to (2,1).
        swipe(0, 0, 1, 0);
        assertEquals(Level.ID_CIRCLE, idAt(2, 0));
        assertTrue(onRender(() -> Level.getCurrent().isStripedEnabled(1)));
        swipe(0, 1, 1, 0);
        assertEquals(Level.ID_STRIPED, idAt(2, 1));
    }

    @Test
    public void bombOnItsPlaceRevealsTheHiddenFieldsOfItsTag() {
        writeLevel(192, 3, 2,
                new int[] {0, 0, Level.ID_HIDE_ELEMENT, E, 2, E},
                new int[] {2, 0, E, Level.ID_HIDE_ELEMENT_TARGET_PLACE, E, 2},
                new int[] {1, 1, E, E, E, E, 2});
        enterLevel(192, false);
        assertFalse(onRender(() -> Level.getCurrent().getTableData(1, 1).isActive));

        // The hide element on its place of back tag 2 reveals the hidden place (1,1); the wait
        // covers the reveal.
        swipe(0, 0, 1, 0);
        wait(2.5f);
        assertTrue(onRender(() -> Level.getCurrent().getTableData(1, 1).isActive));
    }

    @Test
    public void tappedRotatingBlockerTurnsAndChangesWhatItBlocks() {
        writeLevel(193, 3, 1,
                new int[] {0, 0, Level.ID_MOVABLE_ELEMENT, E, E, E},
                new int[] {1, 0, E, Level.ID_ROTATE_ELEMENT_V, E, E});
        enterLevel(193, false);
        // The vertical rotating back element at (1,0) stops the tile; a tap turns it horizontal,
        // and the tile then slides through to (2,0).
        swipe(0, 0, 1, 0);
        assertEquals(Level.ID_MOVABLE_ELEMENT, idAt(0, 0));

        tap(screenOfCell(1, 0));
        assertEquals(Level.ID_ROTATE_ELEMENT_H, (int) onRender(() -> Level.getCurrent().getTableData(1, 0).backElement.getID()));
        swipe(0, 0, 1, 0);
        assertEquals(Level.ID_MOVABLE_ELEMENT, idAt(2, 0));
    }

    @Test
    public void conveyorPushesTheTileOnIt() {
        writeLevel(194, 3, 3,
                new int[] {0, 1, Level.ID_MOVABLE_ELEMENT, E, E, E},
                new int[] {2, 1, E, Level.ID_DIRECTION_ELEMENT, E, Level.DragDirection.DRAG_DOWN});
        enterLevel(194, false);
        // The tile stops on the direction element at (2,1), whose back tag DRAG_DOWN pushes it on
        // to (2,2), leaving (2,1) empty.
        swipe(0, 1, 1, 0);
        wait(1f);
        assertEquals(-1, idAt(2, 1));
        assertEquals(Level.ID_MOVABLE_ELEMENT, idAt(2, 2));
    }

    @Test
    public void typeBGenerationPairsEachTargetWithOneGoalOfItsColour() {
        writeLevel(195, 4, 2,
                new int[] {0, 0, Level.ID_TARGET, E, 1, E},
                new int[] {0, 1, Level.ID_TARGET, E, 1, E},
                new int[] {3, 0, E, Level.ID_TARGET_PLACE, E, 1},
                new int[] {3, 1, E, Level.ID_TARGET_PLACE, E, 1});
        enterLevel(195, false);
        Map<Goal, GameElement> elementForGoal = field(onRender(Level::getCurrent), "mElementForGoal");
        List<Goal> goals = onRender(() -> {
            // Goals are made and matched by hand; two targets and two places of tag 1 must give
            // two goals, each with its own target.
            Level.getCurrent().createGoals();
            Level.getCurrent().levelGenCalcElementsOfGoals();
            return Level.getCurrent().getGoals();
        });
        assertEquals(2, goals.size());
        Set<GameElement> targets = new HashSet<>();
        for (Goal g : goals) targets.add(elementForGoal.get(g));
        assertEquals(2, targets.size());
        assertFalse(targets.contains(null));
    }
}
