/*
 * Root libGDX application that builds the shared game objects once, then each frame draws either
 * the main menu or the current level, with overlays on top, and sends every input event through a
 * fixed priority chain. Platform services handed to the constructor are kept in static fields, so
 * other code can reach ads, URLs, rating, sharing and notifications through static helpers without
 * an instance. The static flag mIsLevelShowing picks menu or level for rendering, resizing and
 * input, and gotoMainMenu and gotoLevel flip it. The constructor must run before create(), and
 * initialize() must run before render() or resize(), because both use currentLevel and mainMenu
 * without null checks.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.galterix.squaregame.Util.Utils;
import com.galterix.squaregame.debug.DebugMenu;
import com.galterix.squaregame.tutorial.Tutorials;

public class SquareGame extends ApplicationAdapter implements InputProcessor {
	public static final String SOUNDCLOUD_URL = "https://soundcloud.com/example_artist/enlightenedzenbulbsost";
	public static final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.galterix.squaregame";
	public static final String PLAY_STORE_ID = "com.galterix.squaregame";

	/**
	 * Created once in initialize(); render, resize, keyDown and keyUp use it without a null check.
	 */
	private Level currentLevel = null;
	private static MainMenu mainMenu;
	private DebugMenu mDebugMenu = null;
	private static AdController mAdController;
	private static URLOpener mURLOpener;
	private static RateApp mRateApp;
	private static GameNotificationHandler mNotificationsHandler;
	private static PermissionsHandler mPermissionsHandler;
	private static ImageSharer mImageSharer;
	private boolean mIsInitialized = false;

	/**
	 * Set by openFromNotification() and consumed at the start of the next render() call.
	 */
	private static boolean mIsOpenFromNotification = false;

	/**
	 * Set to 1 by doFlash() and lowered toward 0 in renderFlash(); while it is above 0 every input
	 * handler drops its event.
	 */
	private static float mScreenshotFlashValue;
    private ShapeRenderer mShapeRenderer = null;

	/**
	 * Static so the static navigation methods can change it; render, resize and every input
	 * handler read it.
	 */
	private static boolean mIsLevelShowing = false; // true == LEVEL, false == MENU

	/**
	 * Last size passed to resize(); gotoMainMenu reuses it because the menu skips resizes while a
	 * level is showing.
	 */
	private static int mWidth, mHeight;


	public static PermissionsHandler getPermissionsHandler() {
		return mPermissionsHandler;
	}

	/**
	 * Needs mainMenu from initialize(). The flag is cleared before the resize call, and the stored
	 * size brings the menu up to date with any resize that happened during the level.
	 */
	public static void gotoMainMenu()
	{
		mainMenu.onEnter();
		mainMenu.animateCameraReturnFromLevel();
		mIsLevelShowing = false;
		mainMenu.onResize(mWidth, mHeight);
	}

	/**
	 * Only switches what render and input target; loading the level is done by other code.
	 */
	public static void gotoLevel() {
		mIsLevelShowing = true;
	}

	/**
	 * A null ad controller is replaced by DummyAdController so the ad helpers have an object to
	 * call. The other services are stored as given; openURL, openRateAppPage and shareImage check
	 * for null, but the notification handler is used unchecked in create, pause, resume and
	 * dispose.
	 */
	public SquareGame(AdController adController, URLOpener urlOpener, RateApp rateApp, GameNotificationHandler notificationsHandler, PermissionsHandler permissionsHandler, ImageSharer imageSharer) {
		if (adController == null) {
			mAdController = new DummyAdController();
		} else {
			mAdController = adController;
		}
		mURLOpener = urlOpener;
		mRateApp = rateApp;
		mNotificationsHandler = notificationsHandler;
		mPermissionsHandler = permissionsHandler;
		mImageSharer = imageSharer;
	}

	
	@Override
	public void create () {
		Gdx.app.log("APPSTATE", "create");
		// Comeback notifications are cleared here and in resume and scheduled in pause and
		// dispose, so they are pending only while the app is in the background.
		mNotificationsHandler.clearComebackNotifications();
		initialize();
	}

	@Override
	public void pause() {
		mNotificationsHandler.scheduleComebackNotifications();
		Gdx.app.log("APPSTATE", "pause");
	}

	@Override
	public void resume() {
		mNotificationsHandler.clearComebackNotifications();
		Gdx.app.log("APPSTATE", "resume");
	}

	/**
	 * Dialog button callbacks; returning true marks the action as finished after one call.
	 */
	private Action mActionQuitToMenu = new Action() {
		@Override
		public boolean act(float delta) {
			SquareGame.gotoMainMenu();
			return true;
		}
	};
	private Action mActionQuitGame = new Action() {
		@Override
		public boolean act(float delta) {
			Gdx.app.exit();
			return true;
		}
	};

	/**
	 * Each call returns the view to the menu, but the one-time setup below runs only on the first
	 * call because of mIsInitialized.
	 */
	public void initialize() {
		mIsLevelShowing = false;

		if (mIsInitialized) {
			return;
		}
		mIsInitialized = true;
		NotificationTexts.init();
		Difficulties.instance();
        Gdx.app.setLogLevel(Application.LOG_DEBUG);
		// Registers this class, so the key, touch, mouse and scroll handlers below receive all
		// input.
		Gdx.input.setInputProcessor(this);
		Assets.instance().onCreate();
		LevelProvider.instance().getPlayerProfile();
		if (currentLevel == null) currentLevel = new Level();


		// The debug menu exists only on desktop; on other platforms mDebugMenu stays null and
		// every debug branch is skipped.
		if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
			mDebugMenu = new DebugMenu();
		}
		mainMenu = new MainMenu();


		setupAd();
		SoundPlayer.instance().playMusic(Assets.instance().getMusic());
		// Catching BACK routes it to keyDown, which opens the quit dialog.
		Gdx.input.setCatchBackKey(true);
	}

	public static void setupAd() {
		if (mAdController != null) {
			mAdController.setupAd();
		}
	}

	public final DebugMenu getDebugMenu() {
		return mDebugMenu;
	}

	@Override
	public void render() {
		// A pending notification forces the level view. The level is taken from
		// Level.getCurrent(), reset, then loaded with the profile's current level before its
		// elements are created.
		if (mIsOpenFromNotification) {
			mIsLevelShowing = true;
			if (currentLevel != null) {
				SquareGame.mIsOpenFromNotification = false;
				final Level level = Level.getCurrent();
				level.resetLevel();
				level.loadLevel(LevelProvider.instance().getCurrentLevel());
				level.createElements();
			}
		}

		// While the debug menu is enabled, the level's goal check is told to keep its state.
		boolean isStateLocked = mDebugMenu != null && mDebugMenu.isDebugMenuEnabled();
		// Later draws cover earlier ones: menu or level first, then debug menu, dialogs and the
		// flash on top.
		if (!mIsLevelShowing) {
			currentLevel.renderBackground();
			mainMenu.act();
			mainMenu.draw();
		} else {
			currentLevel.checkGoalsState(isStateLocked);
			currentLevel.render();
		}

		if (mDebugMenu != null) {
			mDebugMenu.act();
			mDebugMenu.draw();
		}
		DialogController.instance().act();
		DialogController.instance().draw();
		renderFlash();
		SoundPlayer.instance().act(Gdx.graphics.getDeltaTime());
	}

	@Override
	public void dispose() {
		Gdx.app.log("APPSTATE", "dispose");
		mNotificationsHandler.scheduleComebackNotifications();
		Assets.instance().onDispose();
	}
	
	@Override
	public void resize(int width, int height) {
		// Dialogs, debug menu, level and tutorials always get the new size; the main menu only
		// when visible, and gotoMainMenu catches it up later.
		DialogController.instance().onResize(width, height);

		mWidth = width;
		mHeight = height;
		if (mDebugMenu != null) {
			mDebugMenu.onResize(width, height);
		}
		currentLevel.onResize(width, height);
		if (!mIsLevelShowing) mainMenu.onResize(width, height);
		Tutorials.instance().onResize(width, height);
	}


	/**
	 * The text and the "yes" action depend on the current screen: in a level it returns to the
	 * menu, in the menu it exits the app. The "no" button carries no action.
	 */
	private void showBackDialog() {
		String dialogMessage = "Quit game?";
		if (mIsLevelShowing) {
			dialogMessage = "Quit to menu?";
		}
		final CircleDialog dlg = new CircleDialog(dialogMessage);
		dlg.addButton(Assets.instance().getIconNo(), null, true);
		if (mIsLevelShowing) {
			dlg.addButton(Assets.instance().getIconYes(), mActionQuitToMenu, true);
		} else {
			dlg.addButton(Assets.instance().getIconYes(), mActionQuitGame, true);
		}
		DialogController.instance().addDialog(dlg);
	}



	private boolean isScreenshotFlashBlockingInput() {
		return mScreenshotFlashValue > 0;
	}

	/**
	 * Back (or Escape on desktop) opens the dialog, yet the key still goes on to the menu, debug
	 * menu and level. Once a dialog blocks input, later keys go only to it.
	 */
	@Override
	public boolean keyDown(int keycode) {
		if (isScreenshotFlashBlockingInput()) {
			return false;
		}
		if (DialogController.instance().isBlockingInput()) {
			return DialogController.instance().keyDown(keycode);
		}
		if ((keycode == Input.Keys.BACK) ||
				(Gdx.app.getType() == Application.ApplicationType.Desktop && keycode == Input.Keys.ESCAPE)) {
			showBackDialog();
		}
		if (Gdx.app.getType() != Application.ApplicationType.Desktop || keycode != Input.Keys.L) {
		}

		if (!mIsLevelShowing) mainMenu.keyDown(keycode);
		if (mDebugMenu != null) mDebugMenu.keyDown(keycode);

		currentLevel.keyDown(keycode);
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		if (isScreenshotFlashBlockingInput()) {
			return false;
		}
		if (DialogController.instance().isBlockingInput()) {
			return DialogController.instance().keyUp(keycode);
		}
		if (!mIsLevelShowing) mainMenu.keyUp(keycode);
		currentLevel.keyUp(keycode);

		if (mDebugMenu != null) mDebugMenu.keyUp(keycode);
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		if (isScreenshotFlashBlockingInput()) {
			return false;
		}
		if (DialogController.instance().isBlockingInput()) {
			return DialogController.instance().keyTyped(character);
		}
		if (!mIsLevelShowing) mainMenu.keyTyped(character);
		currentLevel.keyTyped(character);
		if (mDebugMenu != null) mDebugMenu.keyTyped(character);
		return false;
	}

	/**
	 * Order: flash, then any blocking dialog, then the debug menu, which can consume the touch
	 * (true). With debug edit mode and the debug menu both enabled, touches stop before the menu
	 * and level. Otherwise the menu (if shown) and the level both receive it, and false is
	 * returned.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (isScreenshotFlashBlockingInput()) {
			return false;
		}
		if (DialogController.instance().isBlockingInput()) {
			return DialogController.instance().touchDown(screenX, screenY, pointer, button);
		}
		if (mDebugMenu != null) {
			if (mDebugMenu.touchDown(screenX, screenY, pointer, button)) {
				return true;
			}
		}
		if (mDebugMenu != null && mDebugMenu.isEditEnabled() && mDebugMenu.isDebugMenuEnabled()) {
			return false;
		}

		if (!mIsLevelShowing) if (mainMenu != null) mainMenu.touchDown(screenX, screenY, pointer, button);
		if (currentLevel != null) currentLevel.touchDown(screenX, screenY, pointer, button);
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (isScreenshotFlashBlockingInput()) {
			return false;
		}
		if (DialogController.instance().isBlockingInput()) {
			return DialogController.instance().touchUp(screenX, screenY, pointer, button);
		}
		if (mDebugMenu != null) {
			if (mDebugMenu.touchUp(screenX, screenY, pointer, button)) {
				return true;
			}
		}
		if (mDebugMenu != null && mDebugMenu.isEditEnabled() && mDebugMenu.isDebugMenuEnabled()) {
			return false;
		}

		if (!mIsLevelShowing) if (mainMenu != null) mainMenu.touchUp(screenX, screenY, pointer, button);
		if (currentLevel != null) currentLevel.touchUp(screenX, screenY, pointer, button);
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (isScreenshotFlashBlockingInput()) {
			return false;
		}
		if (DialogController.instance().isBlockingInput()) {
			return DialogController.instance().touchDragged(screenX, screenY, pointer);
		}
		if (mDebugMenu != null) {
			if (mDebugMenu.touchDragged(screenX, screenY, pointer)) {
				return true;
			}
		}
		if (mDebugMenu != null && mDebugMenu.isEditEnabled() && mDebugMenu.isDebugMenuEnabled()) {
			return false;
		}

		if (!mIsLevelShowing) if (mainMenu != null) mainMenu.touchDragged(screenX, screenY, pointer);
		if (currentLevel != null) currentLevel.touchDragged(screenX, screenY, pointer);
		return false;
	}

	/**
	 * The debug menu always sees mouse moves, but its return value does not stop them; only edit
	 * mode plus an enabled debug menu does.
	 */
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		if (isScreenshotFlashBlockingInput()) {
			return false;
		}
		if (DialogController.instance().isBlockingInput()) {
			return DialogController.instance().mouseMoved(screenX, screenY);
		}
		if (mDebugMenu != null) {
			mDebugMenu.mouseMoved(screenX, screenY);
			if (mDebugMenu.isEditEnabled() && mDebugMenu.isDebugMenuEnabled()) {
				return false;
			}
		}

		if (!mIsLevelShowing) if (mainMenu != null) mainMenu.mouseMoved(screenX, screenY);
		if (currentLevel != null) currentLevel.mouseMoved(screenX, screenY);
		return false;
	}

	/**
	 * Unlike touches, scrolling has no edit-mode cutoff, so the debug menu, menu and level can all
	 * receive the same scroll.
	 */
	@Override
	public boolean scrolled(float amountX, float amountY) {
		if (isScreenshotFlashBlockingInput()) {
			return false;
		}
		if (DialogController.instance().isBlockingInput()) {
			return DialogController.instance().scrolled(amountX, amountY);
		}
		if (mDebugMenu != null) mDebugMenu.scrolled(amountX, amountY);

		if (!mIsLevelShowing) if (mainMenu != null) mainMenu.scrolled(amountX, amountY);
		if (currentLevel != null) currentLevel.scrolled(amountX, amountY);
		return false;
	}

	public static void showInterstitialAd(Runnable onSuccess, Runnable onFailure) {
		if (mAdController == null) {
			Gdx.app.log("Ads", "showInterstitialAd failed: mAdController is null");
		}
		mAdController.showAd(onSuccess, onFailure);
	}

	/**
	 * The static ad helpers depend on the constructor having set mAdController.
	 */
	public static boolean isNetworkConnected() {
		return mAdController.isNetworkConnected();
	}

	public static void showRewardedAd(Runnable onAdRewarded, Runnable onAdFinished) {
		mAdController.showRewardedAd(onAdRewarded, onAdFinished);
	}

	public static void openURL(final String urlAddress) {
		if (mURLOpener == null) {
			Gdx.app.log("SquareGame", "ERROR: mURLOpener is null (trying to open " + urlAddress + ")");
			return;
		}
		mURLOpener.openURL(urlAddress);
	}

	/**
	 * The profile is marked rated after the page is opened, so showRateWindow will not offer the
	 * dialog again.
	 */
	public static void openRateAppPage() {
		if (mRateApp == null) {
			Gdx.app.log("SquareGame", "ERROR: mRateApp is null.");
			return;
		}
		mRateApp.openRateAppPage(PLAY_STORE_ID);
		LevelProvider.instance().getPlayerProfile().setAppRated();
	}

	/**
	 * Returns at once for a profile already marked rated; otherwise the "yes" button runs
	 * openRateAppPage.
	 */
	public static void showRateWindow() {
		if (LevelProvider.instance().getPlayerProfile().isAppRated()) {
			Gdx.app.log("SquareGame", "App already rated");
			return;
		}
		final CircleDialog dialog = new CircleDialog("How do you like the game?\n", "This is the work of one person\n(except the music).\nPlease support future development\nby rating this game.\nThanks :)\nPS: don't forget to share the game\nwith your friends.");
		final Action rateAction = new Action() {
			@Override
			public boolean act(float delta) {
				SquareGame.openRateAppPage();
				return true;
			}
		};
		dialog.addButton(Assets.instance().getIconNo(), null, true);
		dialog.addButton(Assets.instance().getIconYes(), rateAction, true);
		DialogController.instance().addDialog(dialog);
	}

	public static GameNotificationHandler getNotificationsHandler() {
		return mNotificationsHandler;
	}

	/**
	 * The level is not loaded here; render() picks up the flag on its next call.
	 */
	public void openFromNotification() {
		mIsOpenFromNotification = true;
	}

	/**
	 * Each frame moves the value toward 0 with Utils.shiftTowards before drawing, so the first
	 * frame after doFlash already draws a lowered value. At or below 0.01 nothing is drawn. Alpha
	 * is half the value, so the overlay is at most half-opaque white.
	 */
	private void renderFlash() {
		if (mScreenshotFlashValue <= 0) {
			return;
		}
		mScreenshotFlashValue = Utils.shiftTowards(mScreenshotFlashValue, 0, 0.09f);
		if (mScreenshotFlashValue > 0.01f) {
			if (mShapeRenderer == null) {
				// Created on the first flash and kept for later flashes.
				mShapeRenderer = new ShapeRenderer();
			}

			mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
			Gdx.gl20.glEnable(GL20.GL_BLEND);
			mShapeRenderer.setColor(1.0f, 1.0f, 1.0f, mScreenshotFlashValue * 0.5f);
			// Fills from the origin far past ordinary screen sizes, so the whole view is covered.
			mShapeRenderer.rect(0, 0, 8000, 8000);
			mShapeRenderer.end();
		}
	}

    /**
     * Also blocks all input until the value falls back to 0.
     */
    public static void doFlash() {
    	mScreenshotFlashValue = 1.0f;
    }

    /**
     * Logs and returns if no sharer was passed to the constructor.
     */
    public static void shareImage(FileHandle file, String encodedText) {
		if (mImageSharer == null) {
			Gdx.app.log("SquareGame", "ERROR: mImageSharer is null (trying to share " + file.path() + ")");
			return;
		}
		mImageSharer.shareImage(file, encodedText);
    }

	/**
	 * Postponed through postRunnable, so the action runs on the rendering thread before a later
	 * frame, with delta 0 and its return value ignored.
	 */
	public static void runAction(final Action action) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				action.act(0);
			}
		});
	}
}
