package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

import org.junit.Before;
import org.junit.BeforeClass;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the real SquareGame on the LWJGL3 backend, started as DesktopLauncher starts it, once for
 * the whole suite. Everything the tests do to the game happens on the render thread.
 */
public abstract class GameTest {
    protected static SquareGame sGame;

    @BeforeClass
    public static void startGame() throws Exception {
        if (sGame != null) return;
        // A fresh profile and no saved levels in the working folder.
        new File("player").delete();
        deleteTree(new File("levels"));
        sGame = new SquareGame(null, null, null, new DummyNotificationHandler(), null, null);
        Thread thread = new Thread(() -> {
            Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
            config.setWindowedMode(720, 1280);
            config.setForegroundFPS(60);
            new Lwjgl3Application(sGame, config);
        }, "game");
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 60000;
        while (Gdx.app == null || Gdx.graphics == null || Gdx.graphics.getFrameId() < 5) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the game did not start");
            Thread.sleep(50);
        }
    }

    /**
     * Each test starts on the main menu, with no dialog open and no level left half finished, as
     * the one application carries its state from test to test.
     */
    @Before
    public void backToMainMenu() {
        onRender(() -> {
            ((java.util.List<?>) field(DialogController.instance(), "mDialogs")).clear();
            Level level = Level.getCurrent();
            level.resetLevel();
            ((LevelGUI) field(level, "mGUI")).getRoot().clearActions();
            if ((Boolean) field(SquareGame.class, "mIsLevelShowing")) SquareGame.gotoMainMenu();
        });
        wait(1f);
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** Runs the code on the render thread and returns its result. */
    protected static <T> T onRender(Callable<T> code) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                result.set(code.call());
            } catch (Throwable t) {
                error.set(t);
            }
            done.countDown();
        });
        try {
            if (!done.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("render thread stuck");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (error.get() != null) throw new AssertionError(error.get());
        return result.get();
    }

    protected static void onRender(Runnable code) {
        onRender(() -> {
            code.run();
            return null;
        });
    }

    /** Lets the game render for the given time, so that its actions and animations run. */
    protected static void wait(float seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        long frame = onRender(() -> Gdx.graphics.getFrameId()) + Math.max(2, (long) (seconds * 30));
        while (System.currentTimeMillis() < end || onRender(() -> Gdx.graphics.getFrameId()) < frame) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A touch down and up at the screen point, through the game's input processor. */
    protected static void tap(Vector2 screen) {
        tap(screen, 0);
    }

    /** A click with the mouse button at the screen point (0 left, 1 right). */
    protected static void tap(Vector2 screen, int button) {
        onRender(() -> {
            sGame.touchDown((int) screen.x, (int) screen.y, 0, button);
            sGame.touchUp((int) screen.x, (int) screen.y, 0, button);
        });
        wait(0.1f);
    }

    /** The screen point at the centre of the actor. */
    protected static Vector2 screenOf(Actor actor) {
        return onRender(() -> {
            Stage stage = actor.getStage();
            Vector2 v = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
            return stage.stageToScreenCoordinates(v);
        });
    }

    /** The screen point at the centre of a table cell of the current level. */
    protected static Vector2 screenOfCell(int i, int j) {
        return onRender(() -> {
            Vector2 v = Level.getCurrent().getViewport().project(new Vector2((i + 0.5f) * 188f, (j + 0.5f) * 188f));
            return new Vector2(v.x, Gdx.graphics.getHeight() - v.y);
        });
    }

    /** Swipes from the cell by one and a half cells in the direction (dx, dy) of the table. */
    protected static void swipe(int i, int j, int dx, int dy) {
        Vector2 from = screenOfCell(i, j);
        Vector2 to = screenOfCell(i, j).lerp(screenOfCell(i + dx, j + dy), 1.5f);
        onRender(() -> {
            sGame.touchDown((int) from.x, (int) from.y, 0, 0);
            for (int k = 1; k <= 6; k++) {
                Vector2 p = from.cpy().lerp(to, k / 6f);
                sGame.touchDragged((int) p.x, (int) p.y, 0);
            }
            sGame.touchUp((int) to.x, (int) to.y, 0, 0);
        });
        wait(1f);
    }

    /**
     * Enters level n of the mode: from the main menu through its Classic or Endless button, from a
     * level as SquareGame does for a launch from a notification.
     */
    protected static void enterLevel(int n, boolean endless) {
        boolean levelShowing = field(SquareGame.class, "mIsLevelShowing");
        onRender(() -> {
            LevelProvider.instance().getPlayerProfile().setInfiniteMode(endless);
            LevelProvider.instance().setCurrentLevel(n);
            if (levelShowing) {
                Level level = Level.getCurrent();
                level.resetLevel();
                level.loadLevel(n);
                level.createElements();
            }
        });
        if (!levelShowing) {
            wait(0.6f);
            tap(screenOf(field(field(SquareGame.class, "mainMenu"), endless ? "btnStartGameEndless" : "btnStartGame")));
        }
        wait(1.5f);
    }

    /** The id of the element at the cell of the current level, or -1. */
    protected static int idAt(int i, int j) {
        return onRender(() -> {
            GameElement e = Level.getCurrent().getElementAtTablePos(i, j, false);
            return e == null ? -1 : e.getID();
        });
    }

    /**
     * Puts the bulbs onto their frames as the debug menu's Complete level does; the game's own
     * goal check then completes the level.
     */
    protected static void completeLevel() {
        onRender(() -> Level.getCurrent().editorCompleteLevel());
        wait(2.5f);
    }

    /** The tap on the level-end screen that continues to the next level. */
    protected static void tapToContinue() {
        LevelGUI gui = field(onRender(Level::getCurrent), "mGUI");
        for (int k = 0; k < 50 && !(Boolean) onRender(() -> field(gui, "mIsShareLevelEndShowing")); k++) wait(0.1f);
        tap(screenOfCell(1, 1));
        wait(2.5f);
    }

    /** The dialog on top, or null when none is open. */
    protected static CircleDialog topDialog() {
        java.util.List<GenericDialog> dialogs = field(DialogController.instance(), "mDialogs");
        return onRender(() -> dialogs.isEmpty() ? null : (CircleDialog) dialogs.get(dialogs.size() - 1));
    }

    /** The title of the dialog on top. */
    protected static String topDialogTitle() {
        return field(topDialog(), "mTitle");
    }

    /** Taps the button of the dialog on top, counted from the left, and lets the dialog close. */
    protected static void tapDialogButton(int index) {
        wait(0.6f);
        java.util.List<MenuButton> buttons = field(topDialog(), "mButtons");
        tap(screenOf(buttons.get(index)));
        wait(1f);
    }

    /** A private field of the game's own code, read the way the game holds it. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner instanceof Class ? null : owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
