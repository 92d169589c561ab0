/*
 * Tests progress across levels and modes through the running game: ad levels, Endless mode with
 * its own records, trophies and their dialogs, the Classic completed dialog, and quitting with
 * ESC. Tests tap the real menu and dialog buttons, read private fields by reflection, and compare
 * against the profile reloaded from storage. Several begin by quitting to the main menu if a level
 * is showing, since JUnit does not fix the order of tests and an earlier one may leave a level on
 * screen.
 */
package com.galterix.squaregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Ad levels, Endless mode, trophies, the Classic completed dialog and quitting. */
public class ProgressTest extends GameTest {

    /**
     * True while a level is on screen, false on the main menu.
     */
    static boolean levelShowing() {
        return field(SquareGame.class, "mIsLevelShowing");
    }

    /** The game's meshes, each a buffer on the GPU. */
    static int meshes() {
        // libGDX keeps its managed meshes in a static map keyed by Application; this counts the
        // ones of the running app, and fails with a NullPointerException if that app has none
        // registered.
        return onRender(() -> ((Map<?, Array<?>>) field(Mesh.class, "meshes")).get(Gdx.app).size);
    }

    /** ESC, then Yes on the quit dialog. */
    static void quitToMenu() {
        // Button 1 is Yes on this dialog; the assert at the end proves the main menu is back.
        onRender(() -> sGame.keyDown(Input.Keys.ESCAPE));
        assertEquals("Quit to menu?", topDialogTitle());
        tapDialogButton(1);
        wait(1.5f);
        assertFalse(levelShowing());
    }

    @Test
    public void levelAfterAnAdLevelStillLoads() {
        enterLevel(11, false);
        // Level 11 needs an ad before it, so this checks that the level after it still loads fully
        // and is not left mid-transition.
        assertTrue(LevelProvider.instance().isAdNeededBeforeLevel(11));
        completeLevel();
        tapToContinue();
        wait(1.5f);
        assertEquals(12, LevelProvider.instance().getCurrentLevel());
        assertEquals("#12", onRender(() -> ((LevelGUI) field(Level.getCurrent(), "mGUI")).getLevelNumberText()));
        assertFalse(onRender(() -> Level.getCurrent().isLevelComplete()));
        assertFalse(onRender(() -> Level.getCurrent().isLevelTransitionAnimating()));
    }

    @Test
    public void endlessKeepsItsOwnLevelsAndRecords() {
        if (levelShowing()) quitToMenu();
        // Both maxima are read before playing, so the checks below can show that Endless moved on
        // while Classic stayed where it was.
        int classic = onRender(() -> LevelProvider.instance().getPlayerProfile().getMaxLevelClassic());
        int endless = onRender(() -> LevelProvider.instance().getPlayerProfile().getMaxLevelEndless());
        wait(0.6f);
        tap(screenOf(field(field(SquareGame.class, "mainMenu"), "btnStartGameEndless")));
        wait(1.5f);
        assertTrue(levelShowing());
        assertTrue(LevelProvider.instance().getPlayerProfile().isInfiniteMode());
        int level = LevelProvider.instance().getCurrentLevel();
        completeLevel();
        tapToContinue();
        assertEquals(level + 1, LevelProvider.instance().getCurrentLevel());
        Map<String, ?> records = field(onRender(PlayerProfile::loadProfile), "mLevelRecords");
        // Endless records are keyed by the negated level number, so level 7 is stored under "-7".
        assertNotNull(records.get("" + -level));
        assertEquals(classic, (int) onRender(() -> LevelProvider.instance().getPlayerProfile().getMaxLevelClassic()));

        quitToMenu();
        TextButton button = field(field(SquareGame.class, "mainMenu"), "btnStartGameEndless");
        // With endless 3 and level 7 the button reads "Endless\n( 8/∞ )"; Math.max keeps an
        // earlier, higher Endless maximum.
        assertEquals("Endless\n( " + Math.max(endless, level + 1) + "/∞ )", button.getText().toString());
    }

    @Test
    public void completingLevel50UnlocksTheBronzeCup() {
        Achievement bronze = Achievement.getAll().get(0);
        Achievement silver = Achievement.getAll().get(1);
        enterLevel(50, false);
        completeLevel();
        assertTrue(onRender(() -> LevelProvider.instance().getPlayerProfile().isAchievementUnlocked(bronze)));
        wait(1f);
        // Completing level 50 opens one of the congratulation dialogs; button 1 closes it.
        assertTrue(Arrays.asList(Texts.ACHIEVEMENT_CONGRATS).contains(topDialogTitle()));
        tapDialogButton(1);
        assertNull(topDialog());
        tapToContinue();

        quitToMenu();
        wait(1f);
        tap(screenOf(MainMenu.getMainMenuAchievement(bronze)));
        assertEquals(Texts.ACHIEVEMENT_NAME[bronze.getID()], topDialogTitle());
        tapDialogButton(1);
        tap(screenOf(MainMenu.getMainMenuAchievement(silver)));
        // The silver cup's dialog is expected to carry a one-space title; button 0 closes it.
        assertEquals(" ", topDialogTitle());
        tapDialogButton(0);
        assertNull(topDialog());
    }

    @Test
    public void classicCompletedOffersLevel1AgainAndEscAsksBeforeQuitting() {
        if (levelShowing()) quitToMenu();
        onRender(() -> {
            LevelProvider.instance().getPlayerProfile().setInfiniteMode(false);
            LevelProvider.instance().setCurrentLevel(200);
            // Setting level 200 and stepping past it leaves Classic at its end, so Start offers
            // the completed dialog, whose button 1 restarts at level 1.
            LevelProvider.instance().nextLevel();
        });
        wait(0.6f);
        tap(screenOf(field(field(SquareGame.class, "mainMenu"), "btnStartGame")));
        assertEquals("Classic mode completed!", topDialogTitle());
        tapDialogButton(1);
        wait(1.5f);
        assertTrue(levelShowing());
        assertEquals(1, LevelProvider.instance().getCurrentLevel());

        // ESC asks first: No stays in the level, Yes goes back to the main menu.
        onRender(() -> sGame.keyDown(Input.Keys.ESCAPE));
        assertEquals("Quit to menu?", topDialogTitle());
        // Button 0 is No here, so the level stays on screen.
        tapDialogButton(0);
        assertTrue(levelShowing());
        quitToMenu();
        // A closed dialog releases its meshes.
        int meshes = meshes();
        onRender(() -> sGame.keyDown(Input.Keys.ESCAPE));
        assertEquals("Quit game?", topDialogTitle());
        tapDialogButton(0);
        assertNull(topDialog());
        assertEquals(meshes, meshes());
    }

    @Test
    public void cameraButtonOfACompletedTrophySavesTheScreenAsPng() {
        Achievement bronze = Achievement.getAll().get(0);
        onRender(() -> {
            LevelProvider.instance().getPlayerProfile().setInfiniteMode(false);
            // Unlocks bronze directly and clears the dialog list, so the congratulation dialog
            // does not sit on top when the trophy is tapped.
            Achievement.onLevelComplete(50);
            ((List<?>) field(DialogController.instance(), "mDialogs")).clear();
        });
        // Rounded down to a whole second, e.g. 1234567 ms to 1234000, so a file whose modification
        // time is stored in whole seconds still passes the filter.
        long start = System.currentTimeMillis() / 1000 * 1000;
        tap(screenOf(MainMenu.getMainMenuAchievement(bronze)));
        assertEquals(Texts.ACHIEVEMENT_NAME[bronze.getID()], topDialogTitle());
        tapDialogButton(0);
        wait(0.5f);

        // Screenshot_<yy-M-d-h-m-s>.png in the external folder, as big as the screen.
        FileHandle[] shots = onRender(() -> Gdx.files.external("").list((dir, name) ->
                name.matches("Screenshot_\\d+-\\d+-\\d+-\\d+-\\d+-\\d+\\.png") && new java.io.File(dir, name).lastModified() >= start));
        assertEquals(1, shots.length);
        int[] size = onRender(() -> {
            Pixmap png = new Pixmap(shots[0]);
            int[] wh = {png.getWidth(), png.getHeight(), Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight()};
            png.dispose();
            return wh;
        });
        // Deleted so a later run finds only its own screenshot.
        shots[0].delete();
        assertEquals(size[2], size[0]);
        assertEquals(size[3], size[1]);
        tapDialogButton(1);
    }
}
