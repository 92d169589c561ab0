package com.galterix.squaregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import org.junit.Test;

public class DesktopStartTest extends GameTest {

    @Test
    public void mainMenuThenClassicLevelThenQuitDialog() {
        assertEquals(Application.ApplicationType.Desktop, Gdx.app.getType());
        assertFalse(field(SquareGame.class, "mIsLevelShowing"));
        MainMenu menu = field(SquareGame.class, "mainMenu");
        TextButton classic = field(menu, "btnStartGame");
        assertEquals("Classic\n( 1/200 )", classic.getText().toString());

        wait(0.6f);
        tap(screenOf(classic));
        wait(1.5f);
        assertTrue(field(SquareGame.class, "mIsLevelShowing"));
        assertFalse(onRender(() -> Level.getCurrent().getGoals().isEmpty()));

        onRender(() -> sGame.keyDown(Input.Keys.ESCAPE));
        assertTrue(onRender(() -> DialogController.instance().isBlockingInput()));
    }
}
