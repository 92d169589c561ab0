package com.galterix.squaregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The level menu behind the 3-dots button, each control through its own button. */
public class LevelMenuTest extends GameTest {

    static LevelGUI gui() {
        return field(onRender(Level::getCurrent), "mGUI");
    }

    /** Opens the radial menu when it is closed, then taps one of its buttons. */
    static void menu(String button) {
        LevelGUI gui = gui();
        if (!onRender(gui::isMenuActive)) {
            tap(screenOf(field(gui, "btnMenu")));
            wait(0.6f);
        }
        tap(screenOf(field(gui, button)));
        wait(1.5f);
    }

    @Test
    public void everyControlOfTheLevelMenu() {
        // Level 2 unlocked, then played at the highest unlocked level.
        onRender(() -> {
            LevelProvider.instance().getPlayerProfile().setInfiniteMode(false);
            LevelProvider.instance().setCurrentLevel(1);
            LevelProvider.instance().nextLevel();
        });
        int max = LevelProvider.instance().getMaxUnlockedLevel();
        enterLevel(max, false);

        // Sound: four states, each with its own icon, saved.
        Set<Sprite> icons = new HashSet<>();
        Set<String> states = new HashSet<>();
        for (int k = 0; k < 4; k++) {
            menu("btnMusicSfx");
            icons.add(field(field(gui(), "btnMusicSfx"), "mSprite"));
            PlayerProfile saved = onRender(PlayerProfile::loadProfile);
            states.add(saved.isMusicOn() + "/" + saved.isSfxOn());
        }
        assertEquals(4, icons.size());
        assertEquals(4, states.size());

        // Palette: a new colour scheme to fade to.
        List<Color> before = new ArrayList<>(field(onRender(Level::getCurrent), "mColorSchemeTarget"));
        menu("btnPalette");
        assertNotEquals(before, field(onRender(Level::getCurrent), "mColorSchemeTarget"));

        // Restart asks first; Yes rebuilds the level's elements.
        GameElement first = onRender(() -> Level.getCurrent().getGameElements().get(0));
        menu("btnRestart");
        assertEquals("Restart level?", topDialogTitle());
        tapDialogButton(1);
        wait(1f);
        assertNotSame(first, onRender(() -> Level.getCurrent().getGameElements().get(0)));

        menu("btnPrevLevel");
        assertEquals(max - 1, LevelProvider.instance().getCurrentLevel());

        // Skip enters a level that is unlocked already, and asks to unlock one that is not.
        menu("btnSkipLevel");
        assertEquals(max, LevelProvider.instance().getCurrentLevel());
        menu("btnSkipLevel");
        assertEquals(max, LevelProvider.instance().getCurrentLevel());
        assertEquals("Are you sure you want to\nunlock the next level?", topDialogTitle());
        tapDialogButton(0);
        assertNull(topDialog());

        // One more sound step; Home shows the same state on the main menu's button.
        menu("btnMusicSfx");
        Sprite chosen = field(field(gui(), "btnMusicSfx"), "mSprite");
        menu("btnHome");
        wait(1f);
        assertFalse(field(SquareGame.class, "mIsLevelShowing"));
        assertEquals(chosen, field(field(field(SquareGame.class, "mainMenu"), "btnSound"), "mSprite"));
    }
}
