/*
 * Desktop tests on the running game: entering a classic level from the main menu and opening the
 * quit dialog, replacing the music that plays, and freeing what an Assets instance loads.
 */
package com.galterix.squaregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import org.junit.Test;

import java.lang.reflect.Constructor;

public class DesktopStartTest extends GameTest {

    @Test
    public void mainMenuThenClassicLevelThenQuitDialog() {
        assertEquals(Application.ApplicationType.Desktop, Gdx.app.getType());
        // The suite's @Before has left the game on the main menu.
        assertFalse(field(SquareGame.class, "mIsLevelShowing"));
        MainMenu menu = field(SquareGame.class, "mainMenu");
        TextButton classic = field(menu, "btnStartGame");
        assertEquals("Classic\n( 1/200 )", classic.getText().toString());

        // Lets the menu settle before the tap, as enterLevel also does.
        wait(0.6f);
        tap(screenOf(classic));
        wait(1.5f);
        assertTrue(field(SquareGame.class, "mIsLevelShowing"));
        assertFalse(onRender(() -> Level.getCurrent().getGoals().isEmpty()));

        // Escape on a level must open a dialog that blocks input.
        onRender(() -> sGame.keyDown(Input.Keys.ESCAPE));
        assertTrue(onRender(() -> DialogController.instance().isBlockingInput()));
    }

    @Test
    public void anotherTrackReplacesTheMusicPlaying() {
        SoundPlayer player = SoundPlayer.instance();
        Music music = onRender(() -> Assets.instance().getMusic());
        // A second track, so the switch can be checked in both directions against the game's own
        // music.
        Music other = onRender(() -> Gdx.audio.newMusic(Gdx.files.internal("sounds/zene1.ogg")));
        onRender(() -> player.playMusic(other));
        wait(0.1f);
        assertSame(other, field(player, "mMusicPlaying"));
        onRender(() -> player.playMusic(music));
        wait(0.1f);
        assertSame(music, field(player, "mMusicPlaying"));
        // Only the track made here is disposed; the game keeps its own.
        onRender(other::dispose);
    }

    @Test
    public void disposeReleasesWhatOnCreateLoaded() throws Exception {
        // The private constructor gives a separate Assets, so the test frees its own copy rather
        // than the shared instance.
        Constructor<Assets> constructor = Assets.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Assets assets = constructor.newInstance();
        // Loading and freeing textures needs the GL context, so all of it runs on the render
        // thread.
        onRender(() -> {
            assets.onCreate();
            Texture atlas = assets.getAtlas().getTextures().first();
            Texture font = assets.getGameFont().getRegion().getTexture();
            assets.onDispose();
            // A disposed libGDX texture's GL handle reads 0.
            assertEquals(0, atlas.getTextureObjectHandle());
            assertEquals(0, font.getTextureObjectHandle());
        });
    }
}
