/*
 * Draws and drives the in-level overlay: the level number, a menu button that opens a radial arc
 * of buttons, a home button that slides in from the top, the level-end text lines, an ad notice, a
 * short info message, and two shape-drawn circles. init() builds every actor and must run before
 * act or draw, since the fields stay null until then. Each frame act() runs the scene2d actions
 * and then re-anchors actors to the camera, and draw(boolean) draws the circles first, then the
 * text backing and the flash, then the actors. mAnimationCount is shared by the radial animations,
 * toggleMenu and every button listener, so input is ignored while any radial animation runs. After
 * a level is complete, touchUp starts the expanding level-end circle and moves to the next level
 * half a second later.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.galterix.squaregame.Util.Utils;
import com.galterix.squaregame.tutorial.Tutorials;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;

public class LevelGUI extends Stage {
    /**
     * Length in seconds of the tap pulse: the first third shrinks the button, the last two thirds
     * restore its scale.
     */
    public static final float BTN_TAP_DURATION = 0.37f;
    /**
     * Distance in stage units from the menu button anchor to the center of each radial button.
     */
    private static final float MENU_RADIUS = 380f;
    /**
     * Scale the radial buttons grow to when the menu opens, and shrink from when it closes.
     */
    private static final float MENU_BTN_SCALE = 4.3f;

    private NinePatch mNinePatchTextBG;
    private Label mAdText = null;
    private Label mInfoText = null;
    private final LevelGUI mThis = this;

    private Label               mLevelEndLabel = null;
    private Label               mLevelEndCommend = null;
    private Label               mLevelEndTapToContinue = null;
    private Label               mLevelEndStats = null;
    private Label               mLevelNumber = null;
    private Label               mDbgLabel = null;
    private Label.LabelStyle    mLevelNumberStyle = null;
    private float               mFontScale = 1f;

    private BitmapFont mFont = null;
    private MenuButton btnMenu = null;
    private MenuButton btnRestart = null;
    private MenuButton btnPrevLevel = null;
    private MenuButton btnSkipLevel = null;
    private MenuButton btnPalette = null;
    private MenuButton btnNoAds = null;
    private MenuButton btnMusicSfx = null;

    private ShapeRenderer mShapeRenderer = null;

    private MenuButton btnHome = null;
    private MenuButton btnShare = null;
    private MenuButton btnShareLevelEnd = null;

    private Sprite mTrailerPointer = null;

    /**
     * Alpha that act() eases btnMenu toward; set to 0 while the level-end text or a tutorial is
     * showing.
     */
    private float mBtnMenuTargetAlpha = 1.0f;
    /**
     * Becomes true one second after fadeInLevelEndScreenShot; while true, an unhandled tap on a
     * completed level advances it. It is cleared by that tap and by onResetLevel.
     */
    private boolean mIsShareLevelEndShowing = false;

    /**
     * The order of insertion sets each button's place on the arc: index 0 is drawn at the first
     * angle.
     */
    private ArrayList<MenuButton> mMenuButtons = new ArrayList<MenuButton>();
    /**
     * Number of radial button animations in flight. Each is counted at scheduling and uncounted
     * when its scale action ends; any nonzero value blocks toggleMenu and isInputReady.
     */
    private int mAnimationCount = 0;

    private boolean isMenuActive = false;

    /**
     * Progress of the level-end circle from 0 to 1; a value of 1 or more means no circle is drawn.
     */
    private float mLevelEndTouchCircleRad = 1.0f;

    /**
     * Set to 1 by doFlash and eased back toward 0 on every draw call.
     */
    private float mScreenshotFlashValue = 0f;
    Sprite mScreenshotFlash = null;

    /**
     * Shared restart action. It calls restartLevel on whichever Level is current when it runs, and
     * returning true ends it after one call.
     */
    private static final Action mActionRestartLevel;
    static {
        mActionRestartLevel = new Action() {
            @Override
            public boolean act(float v) {
                Level.getCurrent().restartLevel();

                return true;
            }
        };
    }

    Action mActionShowAdYes = new Action() { // When the "yes" button is pressed, hide the dialog and start watching a new ad
        @Override public boolean act(float v) {
            animateBtnTap(btnMusicSfx, BTN_TAP_DURATION);

            watchVideoSkipLevel();
            hideWatchVideoDialog();
            return true;
        }
    };

    /**
     * Eased toward 1 while the screen is touched and toward 0 otherwise, with a step of 0.09.
     */
    float pointerAlpha = 0f;
    /**
     * Alpha from the previous call, kept to catch the frame where pointerAlpha first reaches 0.65.
     */
    float mPrevPointerAlpha = 0f;
    /**
     * Smoothed pointer position in stage coordinates; it trails the touch point.
     */
    Vector2 mTrailerPointerPos = new Vector2();

    private ParticleEffect pEffectCircle = null;
    private Vector3 mFromPos = new Vector3();
    private Vector3 mToPos = new Vector3();
    /**
     * Stays null unless the A or S key is held during drawTrailerPointer.
     */
    private Vector2 mDrawCircleAt = null;
    private float mCircleAngle = 0f;
    /**
     * Center of the level-end circle; touchUp stores it in stage coordinates after unprojecting.
     */
    Vector3 mNextLevelTouch = new Vector3(0,0,0);

    /**
     * Only hands the viewport and batch to Stage; init() must follow before the stage is acted on
     * or drawn.
     */
    public LevelGUI(ExtendViewport viewport, SpriteBatch batch) {
        super(viewport, batch);
    }

    /**
     * Builds all labels and buttons, adds them to the stage, hides the ones shown later, and wires
     * up the click actions.
     */
    public void init() {
        mShapeRenderer = new ShapeRenderer();

        isMenuActive = false;

        mScreenshotFlash = Assets.instance().getWhiteSprite();

        mFont = Assets.instance().getGameFont();
        // The 30-pixel borders on each side keep their size while the middle of the patch
        // stretches.
        mNinePatchTextBG = new NinePatch(new Texture(Gdx.files.internal("textBG9patch.png")), 30, 30, 30, 30);

        // Scales text by the larger viewport side, so rotating the screen gives the same size; a
        // 1080 by 1920 viewport gives 1920 / 1500 = 1.28.
        mFontScale = Math.max(getCamera().viewportWidth, getCamera().viewportHeight) / 1500f;

        mLevelNumberStyle = new Label.LabelStyle();
        mLevelNumberStyle.font = Assets.instance().getGameFont();

        // Every label shares this one style, so a change to its font affects them all.
        mLevelNumber = new Label("#0", mLevelNumberStyle);
        mLevelNumber.setAlignment(Align.center);
        mLevelNumber.setFontScale(mFontScale);
        // pack() sizes the label to its text, so act() can center it at x = -width / 2.
        mLevelNumber.pack();
        mLevelNumber.layout();
        addActor(mLevelNumber);

        mLevelEndCommend = new Label("Well done!", mLevelNumberStyle);
        mLevelEndCommend.setAlignment(Align.center);
        mLevelEndCommend.setFontScale(mFontScale * 1.25f);
        mLevelEndCommend.pack();
        mLevelEndCommend.layout();
        addActor(mLevelEndCommend);

        mLevelEndLabel = new Label("Level complete", mLevelNumberStyle);
        mLevelEndLabel.setAlignment(Align.center);
        mLevelEndLabel.setFontScale(mFontScale * 1.0f);
        mLevelEndLabel.pack();
        mLevelEndLabel.layout();
        addActor(mLevelEndLabel);

        mLevelEndTapToContinue = new Label("", mLevelNumberStyle);
        mLevelEndTapToContinue.setAlignment(Align.center);
        mLevelEndTapToContinue.setFontScale(mFontScale * 0.7f);
        mLevelEndTapToContinue.pack();
        mLevelEndTapToContinue.layout();
        addActor(mLevelEndTapToContinue);

        mLevelEndStats = new Label("", mLevelNumberStyle);
        mLevelEndStats.setAlignment(Align.center);
        mLevelEndStats.setFontScale(mFontScale * 0.5f);
        mLevelEndStats.pack();
        mLevelEndStats.layout();
        mLevelEndStats.setColor(0.8f, 0.8f, 0.8f, 1f);
        addActor(mLevelEndStats);

        mAdText = new Label("~ Commercial Break ~", mLevelNumberStyle);
        mAdText.setAlignment(Align.center);
        mAdText.setFontScale(mFontScale);
        mAdText.pack();
        mAdText.layout();
        // Starts fully transparent; its alpha is later used as a flag by act() and draw() to
        // decide whether it is showing.
        mAdText.getColor().set(1f, 1f, 1f, 0f);
        mAdText.setTouchable(Touchable.disabled);
        addActor(mAdText);

        mInfoText = new Label("", mLevelNumberStyle);
        mInfoText.setAlignment(Align.center);
        mInfoText.setFontScale(mFontScale * 0.9f);
        mInfoText.pack();
        mInfoText.layout();
        // Starts transparent; showInfoText fades it in and out.
        mInfoText.getColor().set(1f, 1f, 1f, 0f);
        addActor(mInfoText);

        mDbgLabel = new Label("", mLevelNumberStyle);
        mDbgLabel.setAlignment(Align.center);
        mDbgLabel.setFontScale(1.2f);
        // A negative Y scale draws the text upside down. This label is not added to the stage and
        // is drawn only through dbgPrintText.
        mDbgLabel.setFontScale(mDbgLabel.getFontScaleX(), -mDbgLabel.getFontScaleY());
        mDbgLabel.pack();
        mDbgLabel.layout();

        this.btnMenu = new MenuButton(Assets.instance().getMenuButton());
        this.btnMenu.setScale(2.99f);
        // A centered origin makes the tap pulse scale the button around its middle.
        btnMenu.setOrigin(btnMenu.getWidth()/2, btnMenu.getHeight()/2);

        addActor(this.btnMenu);

        btnRestart      = new MenuButton(Assets.instance().getIconRestart());
        btnPrevLevel    = new MenuButton(Assets.instance().getIconLeft());
        btnSkipLevel    = new MenuButton(Assets.instance().getIconRight());
        btnPalette      = new MenuButton(Assets.instance().getIconPalette());
        btnMusicSfx     = new MenuButton(Assets.instance().getIconMusic());
        btnHome         = new MenuButton(Assets.instance().getIconHome());
        btnShare        = new MenuButton(Assets.instance().getIconCamera());
        btnShareLevelEnd = new MenuButton(Assets.instance().getIconCamera());

        addActor(btnHome);
        btnHome.setScale(3.5f);
        addActor(btnShare);
        btnShare.setScale(3.5f);
        // Stays hidden until toggleUpperButtonState shows it.
        btnHome.setVisible(false);

        addActor(btnShareLevelEnd);
        btnShareLevelEnd.setScale(4f);
        btnShareLevelEnd.setVisible(false);

        // Shows the music/sound state stored in the player profile.
        btnMusicSfx.setSprite(LevelProvider.instance().getPlayerProfile().getSpriteForMusicSfxState());

        initBtnListeners();

        // The calls below set the arc order: previous level first and skip level last.
        addBtnToRadialMenu(btnPrevLevel);
        addBtnToRadialMenu(btnMusicSfx);

        addBtnToRadialMenu(btnRestart);
        addBtnToRadialMenu(btnPalette);
        addBtnToRadialMenu(btnSkipLevel);

        // animateLevelEndTextLine makes these labels visible again.
        mLevelEndCommend.setVisible(false);
        mLevelEndLabel.setVisible(false);
        mLevelEndTapToContinue.setVisible(false);
        mLevelEndStats.setVisible(false);
        btnShare.setVisible(false);
        btnShareLevelEnd.setVisible(false);
    }

    /**
     * Hides the menu button and plays the level-end text in. Tap-to-continue is armed only after
     * one second, so a tap during the text animation does not advance the level.
     */
    public void fadeInLevelEndScreenShot() {
        mBtnMenuTargetAlpha = 0f;

        addAction(Actions.delay(1f, new Action() {
            @Override
            public boolean act(float delta) {
                mIsShareLevelEndShowing = true;
                return true;
            }
        }));

        showLevelEndText();
    }

    /**
     * Shows the menu button again and plays the level-end text out. mIsShareLevelEndShowing is
     * left as is; touchUp clears it.
     */
    public void fadeOutLevelEndScreenShot() {
        mBtnMenuTargetAlpha = 1f;
        hideLevelEndText();
    }

    /**
     * Fades the ad notice in or out over 0.6 seconds, and picks the text from the network state
     * when showing. While it fades, draw() also grows or shrinks a dark circle from the label's
     * alpha.
     */
    public void showAdText(boolean state) {
        if (state) {
            mAdText.addAction(Actions.sequence(Actions.show(), Actions.fadeIn(0.6f)));
            if (SquareGame.isNetworkConnected()) mAdText.setText("~ Commercial Break ~");
            else mAdText.setText("No Internet :(");
        }
        else {
            // Hiding after the fade leaves alpha at 0, so act() stops repositioning the label.
            mAdText.addAction(Actions.sequence(Actions.fadeOut(0.6f), Actions.hide()));
        }
    }

    /**
     * Draws right away into the given batch, which the caller must already have begun.
     */
    public void dbgPrintText(Batch batch, float x, float y, String debugText) {
        mDbgLabel.setPosition(x, y);
        mDbgLabel.setText(debugText);
        mDbgLabel.draw(batch, 1);
    }

    /**
     * A current level of 12 gives "#12".
     */
    public String getLevelNumberText() {
        return "#" + LevelProvider.instance().getCurrentLevel();
    }

    public void refreshLevelNumberText() {
        mLevelNumber.setText(getLevelNumberText());
        // Repacking matches the width to the new text, which act() needs to center it.
        mLevelNumber.pack();
    }

    /**
     * Input counts as ready only when the level is not complete, no radial animation is running
     * and no level transition is animating.
     */
    private boolean isInputReady() {
        if (Level.getCurrent().isLevelComplete()) return false;
        if (mAnimationCount != 0) return false;
        if (Level.getCurrent().isLevelTransitionAnimating()) return false;

        return true;
    }

    /**
     * Each click action returns true whether it acted or not, so it completes after one run. The
     * isInputReady guard drops taps made during animations or after the level is complete.
     */
    private void initBtnListeners() {
        btnHome.setClickAction(new Action() {
            @Override
            public boolean act(float v) {
                if (! isInputReady()) return true;

                // Toggles the radial menu and the home button before leaving for the main menu.
                toggleMenu();
                Level.getCurrent().exitToMainMenu();

                return true;
            }
        });

        btnMenu.setClickAction(new Action() {
            @Override
            public boolean act(float v) {
                if (! isInputReady()) return true;
                toggleMenu();

                return true;
            }
        });

        btnPalette.setClickAction(new Action() {
            @Override
            public boolean act(float v) {
                if (! isInputReady()) return true;
                Level.getCurrent().nextPalette();

                return true;
            }
        });

        btnSkipLevel.setClickAction(new Action() {
            @Override
            public boolean act(float v) {
                if (! isInputReady()) return true;

                // If next level is already unlocked, just go to the level
                int nextLevel = LevelProvider.instance().getCurrentLevel() + 1;
                if (LevelProvider.instance().getPlayerProfile().isLevelUnlocked(nextLevel)) {
                    Level.getCurrent().gotoNextLevel(true, false);
                }
                else {
                    // A locked level closes the menu and asks for confirmation; the yes button
                    // runs mActionShowAdYes, which requests the rewarded ad.
                    toggleMenu();
                    showWatchVideoDialog();
                }

                return true;
            }
        });

        btnPrevLevel.setClickAction(new Action() {
            @Override
            public boolean act(float v) {
                if (! isInputReady()) return true;

                Level.getCurrent().gotoPrevLevel(true);

                return true;
            }
        });

        btnMusicSfx.setClickAction(new Action() {
            @Override
            public boolean act(float v) {
                if (! isInputReady()) return true;

                // Cycles the stored state, updates the icon to match, and saves the profile so the
                // choice persists.
                LevelProvider.instance().getPlayerProfile().incMusicSfxState();
                btnMusicSfx.setSprite( LevelProvider.instance().getPlayerProfile().getSpriteForMusicSfxState() );
                LevelProvider.instance().getPlayerProfile().saveProfile();

                return true;
            }
        });

        btnRestart.setClickAction(new Action() {
            @Override
            public boolean act(float v) {
                if (! isInputReady()) return true;

                // The no button has no action and the yes button runs the shared restart action;
                // the menu closes as the dialog opens.
                CircleDialog d = new CircleDialog("Restart level?");
                d.addButton(Assets.instance().getIconNo(), null, true);
                d.addButton(Assets.instance().getIconYes(), mActionRestartLevel, true);
                DialogController.instance().addDialog(d);
                toggleMenu();

                return true;
            }
        });
    }

    /**
     * Only sets the value; draw() does the fade-out.
     */
    private void doFlash() {
        mScreenshotFlashValue = 1f;
    }

    /**
     * Queues a yes/no dialog with DialogController; nothing happens unless yes is pressed.
     */
    private void showWatchVideoDialog() {
        CircleDialog  dialog = new CircleDialog("Are you sure you want to\nunlock the next level?");
        dialog.addButton(Assets.instance().getIconNo(), null, true);
        dialog.addButton(Assets.instance().getIconYes(), mActionShowAdYes, true);
        DialogController.instance().addDialog(dialog);
    }

    private void hideWatchVideoDialog() {

    }

    /**
     * The success and failure callbacks come from the current Level, which decides what each
     * outcome does.
     */
    private void watchVideoSkipLevel() {
        SquareGame.showRewardedAd(Level.getCurrent().getOnSkipLevelAdSuccess(), Level.getCurrent().getOnSkipLevelAdFailed());
    }

    /**
     * The button is added to the stage but stays hidden until toggleMenu animates it in.
     */
    private void addBtnToRadialMenu(MenuButton btn) {
        addActor(btn);
        mMenuButtons.add(btn);
        btn.setVisible(false);
    }

    /**
     * Draws the nine-patch behind a label, widened by pw and heightened by ph. It is centered
     * horizontally on the label and aligned with its bottom, and tinted by the batch color. Width
     * 100 with pw 1.5 gives a width of 150 starting at x - 25.
     */
    private void drawTextBackground(Label l, float pw, float ph) {
        float targetWidth = l.getWidth() * pw;
        float targetHeight = l.getPrefHeight() * ph;

        // Rotation is 0 and scale is 1, so the origin arguments do not change the result.
        mNinePatchTextBG.draw(getBatch(),
                (l.getX() + (l.getWidth() - targetWidth) / 2f), l.getY(),
                (l.getX() + targetWidth / 2f), l.getY(),
                targetWidth, targetHeight,
                1f, 1f, 0f);
    }

    /**
     * Draws a black circle at the center of the screen whose radius and alpha follow the ad
     * label's alpha. With a largest side of 1920 and alpha 0.5 the radius is 1920 * 0.5 * 0.78 =
     * 748.8; below 0.01 nothing is drawn.
     */
    private void drawCommercialBreakCircle(float alpha) {
        if (alpha < 0.01f)  return;
        float maxDim = Math.max(getCamera().viewportHeight, getCamera().viewportWidth);

        float radius = maxDim * alpha * 0.78f;

        // Blending must be enabled so the translucent fill mixes with what is behind it.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        mShapeRenderer.setColor(0f, 0f, 0f, mAdText.getColor().a);
        mShapeRenderer.circle(0f, getCamera().viewportHeight / 2f, radius);
        mShapeRenderer.end();
    }

    /**
     * Renders the overlay. When isScreenShot is true it skips the flash, the share button layout
     * and all actors except the menu button and the level number.
     */
    public void draw(boolean isScreenShot) {
        // Position the level end share button while it's visible, except when drawing a screenshot.
        if (! isScreenShot && btnShareLevelEnd.getColor().a > 0f) {
            // Puts the button left of center at twice its width divided by its scale, and one
            // scaled height above the bottom.
            btnShareLevelEnd.setPosition(
                    btnShareLevelEnd.getWidth() * -2 / btnShareLevelEnd.getScaleX(),
                    btnShareLevelEnd.getHeight() * btnShareLevelEnd.getScaleY());
        }

        // The camera is updated and both projection matrices are set before anything is drawn.
        Camera camera = getViewport().getCamera();
        camera.update();
        getBatch().setProjectionMatrix(camera.combined);
        mShapeRenderer.setProjectionMatrix(camera.combined);

        drawCommercialBreakCircle(mAdText.getColor().a); // Draw commercial break circle up here so nothings drawn on top.
        // Both circles are drawn before the batch begins, so everything after them draws on top.
        drawLevelEndTouchCircle();

        getBatch().begin();
        // A dark, mostly transparent tint that the text background picks up.
        getBatch().setColor(0.1f, 0.1f, 0.1f, 0.15f);
        drawTextBackground(mLevelNumber, 1.5f, 2.5f);

        // The flash decays on every call, screenshots included, so a flash does not wait for the
        // next normal frame.
        mScreenshotFlashValue = Utils.shiftTowards(mScreenshotFlashValue, 0f, 0.09f);

        // Draw the screen flash that you see when taking a photo
        if (! isScreenShot && mScreenshotFlashValue > 0.01f) {
            getBatch().setColor(1f, 1f, 1f, 1f);

            mScreenshotFlash.setPosition(-camera.viewportWidth / 2f, 0f);
            mScreenshotFlash.setSize(camera.viewportWidth, camera.viewportHeight);

            // The flash peaks at 40% opacity and fades with the value.
            mScreenshotFlash.draw(getBatch(), 0.4f * mScreenshotFlashValue);
        }

        getBatch().end();

        // Each radial button is tinted halfway between scheme color 5 and white while keeping its
        // own alpha, so fades still work; (0.2, 0.4, 0.6) becomes (0.6, 0.7, 0.8).
        Color c = Level.getCurrent().getColorFromScheme(5);
        for (MenuButton menuBtn : mMenuButtons) {
            menuBtn.setColor(c.r/2f + 0.5f, c.g/2f + 0.5f, c.b/2f + 0.5f, menuBtn.getColor().a);
        }

        // Screenshots get only the menu button and the level number; the radial menu, the upper
        // buttons and the texts are left out.
        if (! isScreenShot) {
            super.draw();
        }
        else {
            getBatch().begin();
            btnMenu.draw(getBatch(), 1f);
            mLevelNumber.draw(getBatch(), 1f);
            getBatch().end();
        }
    }

    /**
     * Draws a pointer sprite that trails the touch point and fades with touch state, plus a
     * particle effect steered by keys. The sprite is loaded on first use, and the method returns
     * early if the asset is not found.
     */
    private void drawTrailerPointer() {
        if (mTrailerPointer == null) mTrailerPointer = Assets.instance().getSprite("pointer_trailer");
        if (mTrailerPointer == null) return;

        if (Gdx.input.isTouched()) pointerAlpha = Utils.shiftTowards(pointerAlpha, 1f, 0.09f);
        else         pointerAlpha = Utils.shiftTowards(pointerAlpha, 0f, 0.09f);

        // Emits tap particles once, on the frame alpha first reaches 0.65, at the touch point
        // converted to world coordinates.
        if (pointerAlpha >= 0.65f && mPrevPointerAlpha < 0.65) {
            Vector3 worldPos = Level.screenToWorld(Gdx.input.getX(), Gdx.input.getY(), Level.getCurrent());
            Level.getCurrent().addParticles("particles/p_tap_trailer", worldPos.x, worldPos.y, 2.5f);
        }
        mPrevPointerAlpha = pointerAlpha;

        getBatch().begin();

        // Converts the touch point from screen coordinates to stage coordinates.
        Vector3 tMouse = getCamera().unproject(new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0f));

        mTrailerPointer.setAlpha(pointerAlpha);
        // Scale is 1.4 at full alpha and 1.65 when fully faded.
        mTrailerPointer.setScale(1.4f + (1f - pointerAlpha) * 0.25f);
        mTrailerPointer.setOrigin(mTrailerPointer.getWidth() * 0.20f, mTrailerPointer.getHeight() * 0.9f);

        float tx = 0.5f;
        // Closes half the remaining gap each call, so a 100-unit gap becomes 50, then 25.
        mTrailerPointerPos.x += ((tMouse.x - mTrailerPointerPos.x) * tx);
        mTrailerPointerPos.y += ((tMouse.y - mTrailerPointerPos.y) * tx);

        // Puts the sprite's point at 20% of its width and 90% of its height on the pointer
        // position, raised by up to 50 units as it fades.
        mTrailerPointer.setPosition(mTrailerPointerPos.x - mTrailerPointer.getWidth() * 0.20f,
                                    mTrailerPointerPos.y - mTrailerPointer.getHeight() * 0.9f + (1f - pointerAlpha) * 50f);
        mTrailerPointer.draw(getBatch());

        // The effect is loaded and scaled once, then reused on later calls.
        if (pEffectCircle == null) {
            pEffectCircle = new ParticleEffect();
            pEffectCircle.load(Gdx.files.internal("particles/p_trailer_draw"), Assets.instance().getAtlas());
            pEffectCircle.scaleEffect(1.8f);
        }

        final float CIRCLE_RADIUS = 130f;

        // A marks the start point and S the end point, and both make the effect circle the cursor.
        // D emits between the two marks, F moves the effect off screen at twenty times the normal
        // step, and no key stops the circling.
        if (Gdx.input.isKeyPressed(Input.Keys.A)) {
            mFromPos = tMouse;
            mDrawCircleAt = new Vector2(tMouse.x, tMouse.y);
        }
        else if (Gdx.input.isKeyPressed(Input.Keys.S)) {
            mToPos = tMouse;
            mDrawCircleAt = new Vector2(tMouse.x, tMouse.y);
        }
        else if (Gdx.input.isKeyPressed(Input.Keys.D)) {
            // Emit at a random point on the line between the two marked positions
            mDrawCircleAt = null;
            Vector2 emitPos = new Vector2();
            Random r = new Random();
            // Progress between 0.1 and 0.9 keeps emission off the ends; from (0,0) to (100,200), a
            // progress of 0.5 emits at (50,100).
            float progress = 0.1f + 0.8f * r.nextFloat();
            emitPos.x = (mFromPos.x + ((mToPos.x - mFromPos.x) * progress));
            emitPos.y = (mFromPos.y + (progress * (mToPos.y - mFromPos.y)));
            pEffectCircle.setPosition(emitPos.x, emitPos.y);
            pEffectCircle.update(Gdx.graphics.getDeltaTime());
        }
        else if (Gdx.input.isKeyPressed(Input.Keys.F)) {
            mDrawCircleAt = null;
            pEffectCircle.setPosition(-999f, -9999f);
            pEffectCircle.update(Gdx.graphics.getDeltaTime() * 20f);
        }
        else mDrawCircleAt = null;

        if (mDrawCircleAt != null) {
            // The angle advances by 14 radians per second, and the offset of 130 is applied to a
            // point rebuilt from the cursor each call, so the effect circles the cursor.
            mCircleAngle += Gdx.graphics.getDeltaTime() * 14.0f;
            mDrawCircleAt.x += Math.sin(mCircleAngle) * CIRCLE_RADIUS;
            mDrawCircleAt.y += Math.cos(mCircleAngle) * CIRCLE_RADIUS;

            pEffectCircle.setPosition(mDrawCircleAt.x, mDrawCircleAt.y);
            pEffectCircle.update(Gdx.graphics.getDeltaTime());
        }

        pEffectCircle.draw(getBatch());

        getBatch().end();

    }

    /**
     * Grows a black circle out from the tap point while fading it. Progress moves toward 1 by
     * 0.026 per call and is eased with sineIn; radius is eased * 2500 and alpha is (1 - eased)^2,
     * so eased 0.5 gives radius 1250 and alpha 0.25.
     */
    private void drawLevelEndTouchCircle() {
        if (mLevelEndTouchCircleRad >= 1) return;
        mLevelEndTouchCircleRad = Utils.shiftTowards(mLevelEndTouchCircleRad, 1.0f, 0.026f);

        float interRad = Interpolation.sineIn.apply(mLevelEndTouchCircleRad);
        float tRadius = interRad * 2500.0f;
        float alpha = (float) Math.pow(1 - interRad, 2);

        // Nothing is drawn once the circle is almost invisible.
        if (alpha < 0.01f) return;

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        mShapeRenderer.setColor(0f, 0f, 0f, alpha);
        mShapeRenderer.circle(mNextLevelTouch.x, mNextLevelTouch.y, tRadius);
        mShapeRenderer.end();
    }

    /**
     * Fills the four level-end lines with random phrases. [M] in the stats line becomes the move
     * count and [T] the elapsed time, then the lines animate in one after another.
     */
    public void showLevelEndText() {
        mLevelEndCommend.setText(Utils.getRandomStringFromArray(Texts.LEVEL_COMPLETE_COMMEND));
        mLevelEndLabel.setText(Utils.getRandomStringFromArray(Texts.LEVEL_COMPLETE));
        mLevelEndTapToContinue.setText("Tap to continue.");
        String str = Utils.getRandomStringFromArray(Texts.LEVEL_COMPLETE_STATS).replace("[M]", "" + Level.getCurrent().getMovesMade());
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        // Elapsed time is a duration, so format it without the local time zone offset
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Elapsed seconds become milliseconds formatted as minutes and seconds; 75.43 s gives
        // "01:15".
        String time = sdf.format((long)(Level.getCurrent().getTimeElapsed() * 1000f));

        // Adds truncated tenths from the fraction of a second, so 75.43 s becomes "01:15.4".
        float tenthSec = (float) (Level.getCurrent().getTimeElapsed() - Math.floor(Level.getCurrent().getTimeElapsed()));
        time += "." + ((int)(tenthSec * 10));

        str = str.replace("[T]", time);
        mLevelEndStats.setText(str);

        float animDuration = 0.6f;
        float delayBetween = 0.125f;

        Interpolation interpAnim = Interpolation.pow2Out;
        // Each line sits 200 units times its offset above a base of 800, with stats lowest. Each
        // line starts 0.125 s after the one before it.
        animateLevelEndTextLine(mLevelEndStats, -1f, animDuration, 0 * delayBetween, interpAnim);
        animateLevelEndTextLine(mLevelEndTapToContinue, 0f, animDuration, 1 * delayBetween, interpAnim);
        animateLevelEndTextLine(mLevelEndLabel, 1f, animDuration, 2 * delayBetween, interpAnim);
        animateLevelEndTextLine(mLevelEndCommend, 2.0f, animDuration, 3 * delayBetween, interpAnim);
    }

    public void hideLevelEndText() {
        Interpolation interpAnim = Interpolation.pow2In;
        float animDuration = 0.6f;
        float delayBetween = 0.12f;
        animateLevelEndTextLineHide(mLevelEndStats, -1f, animDuration, 0 * delayBetween, interpAnim);
        animateLevelEndTextLineHide(mLevelEndTapToContinue, 0f, animDuration, 1 * delayBetween, interpAnim);
        animateLevelEndTextLineHide(mLevelEndLabel, 1f, animDuration, 2 * delayBetween, interpAnim);
        animateLevelEndTextLineHide(mLevelEndCommend, 2.0f, animDuration, 3 * delayBetween, interpAnim);
    }

    /**
     * Places the line at its resting height, fully opaque, then moves it down 1300 while fading it
     * out. With offset 1 it goes from 1000 to -300.
     */
    private void animateLevelEndTextLineHide(Actor line, float verticalOffset, float duration, float delay, Interpolation anim) {
        float spacing = 200f;
        float centerVert = verticalOffset * spacing;

        float offset = 1300f, startVert = centerVert + 800f;
        line.setPosition(-line.getWidth() / 2f, startVert );
        line.getColor().a = 1f;

        // Move and fade are separate actions on the actor, so they run at the same time; the
        // delayed form only postpones their start.
        if (delay > 0) {
            line.addAction(Actions.delay(delay, Actions.moveBy(0, -offset, duration, anim)));
            line.addAction(Actions.delay(delay, Actions.fadeOut(duration)));
        } else {
            line.addAction(Actions.moveBy(0, -offset, duration, anim));
            line.addAction(Actions.fadeOut(duration));
        }
    }

    private void animateLevelEndTextLine(Actor line, float verticalOffset, float duration, float delay, Interpolation anim) {
        line.setVisible(true);
        float spacing = 200f;
        float centerVert = verticalOffset * spacing;

        float endVert = 800f + centerVert;
        float startVert = centerVert + 2200f;

        line.setPosition(-line.getWidth() / 2f, startVert);
        line.getColor().a = 0f;

        if (delay > 0) {
            line.addAction(Actions.delay(delay, Actions.moveBy(0, endVert - startVert, duration, anim)));
            line.addAction(Actions.delay(delay, Actions.fadeIn(duration)));
        } else {
            line.addAction(Actions.moveBy(0, endVert - startVert, duration, anim));
            line.addAction(Actions.fadeIn(duration));
        }
    }

    /**
     * Runs actions first, then re-anchors the actors to the current viewport, so resizing and
     * finished animations both end up in place.
     */
    @Override
    public void act(float delta) {
        super.act(delta);

        mLevelNumber.setPosition(-mLevelNumber.getWidth() / 2f, getCamera().viewportHeight - mLevelNumber.getHeight()*2f);
        // The ad and info labels are only placed while they have some alpha, since that is when
        // they show.
        if (mAdText.getColor().a > 0f) mAdText.setPosition(-mAdText.getWidth() / 2f, getCamera().viewportHeight/2f - mAdText.getHeight()*2f);
        btnMenu.setPosition(-btnMenu.getWidth()/2f,   30f);

        if (mInfoText.getColor().a > 0f) mInfoText.setPosition(-mInfoText.getWidth() / 2f, getCamera().viewportHeight / 2f);

        // The step of 10 times delta per frame eases the menu button toward mBtnMenuTargetAlpha.
        btnMenu.getColor().a = Utils.shiftTowards(btnMenu.getColor().a, mBtnMenuTargetAlpha, Gdx.graphics.getDeltaTime() * 10.0f);
    }

    /**
     * Y at which an upper button's scaled top meets the top of the viewport.
     */
    private float getUpperButtonY() {
        return getCamera().viewportHeight - btnHome.getHeight() * btnHome.getScaleY();
    }

    /**
     * Puts home at the right edge and share mirrored at the left, 300 units higher while the menu
     * is active. toggleUpperButtonState then sets the Y it animates from.
     */
    public void setUpperButtonsPosition() {
        float appear = isMenuActive ? 300f : 0f;

        btnHome.setPosition(getCamera().viewportWidth / 2f - btnHome.getWidth() * btnHome.getScaleX(), getUpperButtonY() + appear);
        btnShare.setPosition(-(getCamera().viewportWidth / 2f - btnShare.getWidth() * btnShare.getScaleX()), getUpperButtonY() + appear);

        btnShareLevelEnd.setOrigin(Align.center);
    }

    public void onResize() {
        setUpperButtonsPosition();
    }

    /**
     * Ignored while any radial animation runs. Otherwise it flips the menu state, refreshes the
     * music icon and animates every radial button to or from its spot on the arc.
     */
    public void toggleMenu() {
        if (mAnimationCount != 0) return;

        animateBtnTap(btnMenu, 0.90f);

        isMenuActive = !isMenuActive;
        btnMusicSfx.setSprite(LevelProvider.instance().getPlayerProfile().getSpriteForMusicSfxState());

        float menuX = btnMenu.getX() + btnMenu.getWidth() / 2f;
        float menuY = btnMenu.getY();
        int i = 0;
        for (MenuButton btn : mMenuButtons) {
            // Put buttons in a reasonable arc
            float arcDeg = 254f;
            // Angles run evenly from 254 down to 106 degrees, so at least two buttons are needed.
            // Five buttons give 254, 217, 180, 143 and 106.
            double arcRads = (float)Math.toRadians(arcDeg - ( ((float)i/(mMenuButtons.size()-1)) * 148) );
            // At 180 degrees the button sits 380 straight above the menu anchor. At 254 degrees it
            // sits about 365 to the left and 105 up, and 106 mirrors that on the right.
            float btnX = (float)(menuX + Math.sin(arcRads) * MENU_RADIUS);
            float btnY = (float)(menuY - Math.cos(arcRads) * MENU_RADIUS);
            // Buttons start 0.1 s, 0.13 s, 0.16 s and so on after the tap, which gives a ripple.
            float delay = i * 0.03f + 0.1f;

            animateRadialButtonOpen(btn, btnX, btnY, delay, isMenuActive);
            i++;
        }

        setUpperButtonsPosition();
        // Only the home button is toggled here; the share button stays hidden.
        toggleUpperButtonState(btnHome, isMenuActive);
    }

    /**
     * Showing slides the button from 400 above its resting Y down to it while fading in; hiding
     * slides it back up while fading out. The button stays visible so the fade-out can play, and
     * its X from setUpperButtonsPosition is kept.
     */
    private void toggleUpperButtonState(MenuButton btn, boolean show) {
        btn.setVisible(true);

        MoveToAction move = new MoveToAction();
        move.setActor(btn);
        move.setDuration(0.3f);

        float from = (getUpperButtonY() + 400f) - (show ? 0f : 400f);
        float to = (getUpperButtonY() + 400f) + (show ? -400f : 0f);

        btn.setPosition(btn.getX(), from);
        move.setPosition(btn.getX(), to);
        move.setInterpolation(Interpolation.swing);

        btn.addAction(show ? Actions.fadeIn(0.3f) : Actions.fadeOut(0.3f));
        btn.addAction(move);
    }

    /**
     * Scales the actor to 80% over the first third of the duration, then back to its scale at call
     * time. The sequence runs on the given stage with the actor set on each step, so the actor's
     * own actions are left alone.
     */
    public static void animateBtnTap(Stage stage, final Actor btn, float duration) {
        final float sx = btn.getScaleX();
        final float sy = btn.getScaleY();

        ScaleToAction scale0 = new ScaleToAction();
        scale0.setScale(sx * 0.8f, 0.8f * sy);
        scale0.setDuration(duration / 3.0f);
        scale0.setInterpolation(Interpolation.swingIn);
        scale0.setActor(btn);

        ScaleToAction scale1 = new ScaleToAction();
        scale1.setScale(sx, sy);
        scale1.setDuration(duration * 2.0f / 3.0f);
        scale1.setInterpolation(Interpolation.swingOut);
        scale1.setActor(btn);

        SequenceAction sa = new SequenceAction();
        sa.addAction(scale0);
        sa.addAction(scale1);

        stage.addAction(sa);
    }

    private void animateBtnTap(final Actor btn, float duration) {
        animateBtnTap(this, btn, duration);
    }

    /**
     * Opening starts the button at the menu button's position less its origin, invisible and at
     * scale 0, then moves, scales and fades it to its arc spot after the delay. Closing runs the
     * same steps in reverse from the arc spot. The counter stays raised from this call until the
     * scale action ends.
     */
    private void animateRadialButtonOpen(final Actor btn, final float cx, final float cy, float delay, final boolean open) {
        final float x =  btnMenu.getX() - btnMenu.getOriginX();
        final float y =  btnMenu.getY() - btnMenu.getOriginY();

        final Interpolation interp = open ? Interpolation.swingOut : Interpolation.swingIn;

        float	btnCx = open ? x :  cx - btn.getWidth() / 2f;
        float	btnCy = open ? y :  cy - btn.getHeight() / 2f;

        btn.setPosition(btnCx, btnCy);
        btn.getColor().a = open ? 0.0f : 1f;

        mAnimationCount++;
        DelayAction delayAction = new DelayAction(delay);
        delayAction.setAction(new Action() {
            @Override
            public boolean act(float v) {
                // Move to position
                MoveToAction move = new MoveToAction();
                float targetX = open ? cx : x;
                float targetY = open ? cy : y;

                // The targets are centers, so half the unscaled size is subtracted to get the
                // corner position MoveToAction expects.
                move.setPosition(targetX - (btn.getWidth() / 2f), targetY - (btn.getHeight() / 2f));
                move.setInterpolation(interp);
                move.setDuration(0.30f);
                btn.addAction(move);
                btn.setVisible(true);

                // Animate scale
                ScaleToAction scale = new ScaleToAction();
                // The starting scale is applied when the delay ends, not when the animation is
                // scheduled.
                btn.setScale(open ? 0f : MENU_BTN_SCALE);
                scale.setScale(open ? MENU_BTN_SCALE : 0f);
                scale.setInterpolation(interp);
                scale.setDuration(0.30f);
                // The fade runs beside the move and the scale; only the scale is chained to the
                // counter decrement.
                btn.addAction(open ? Actions.fadeIn(0.3f) : Actions.fadeOut(0.3f));

                SequenceAction sequence = new SequenceAction();
                sequence.addAction(scale);
                sequence.addAction(new Action() {
                    @Override
                    public boolean act(float v) {
                        mAnimationCount--;
                        return true;
                    }
                });

                btn.addAction(sequence);
                return true;
            }
        });
        btn.addAction(delayAction);
    }

    public boolean isMenuActive() {
        return isMenuActive;
    }

    /**
     * Shows a two-line message in the center of the screen for about two seconds.
     */
    public void showSkipLevelAdFailedText() {
        showInfoText("No ads to show.\nPlease try again later.");
    }

    /**
     * If the label already shows, it stays for 1.5 s more and then fades. Otherwise it fades in
     * over 0.15 s, holds for 1.5 s, fades out over 0.3 s and hides. Earlier sequences are not
     * cleared, so they keep running.
     */
    private void showInfoText(String text) {
        mInfoText.setText(text);

        if (mInfoText.isVisible() && mInfoText.getColor().a > 0f) mInfoText.addAction(Actions.sequence(Actions.delay(1.5f), Actions.fadeOut(0.3f), Actions.hide()));
        else mInfoText.addAction(Actions.sequence(Actions.show(), Actions.fadeIn(0.15f), Actions.delay(1.5f), Actions.fadeOut(0.3f), Actions.hide()));
    }

    /**
     * Restarting progress at 0 makes drawLevelEndTouchCircle draw from the next frame on; x and y
     * are used as given.
     */
    public void startLevelEndTouchCircle(float x, float y) {
        mLevelEndTouchCircleRad = 0.0f;
        mNextLevelTouch.x = x;
        mNextLevelTouch.y = y;
    }

    /**
     * Advances only when no actor handled the touch, the level is complete and not in transition,
     * and tap-to-continue is armed.
     */
    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        boolean retVal = super.touchUp(x, y, pointer, button);

        // If the "tap to continue" text is visible, go to the next level after the level end touch circle is drawn.
        if (! retVal && mIsShareLevelEndShowing && Level.getCurrent().isLevelComplete() && ! Level.getCurrent().isLevelTransitionAnimating()) {
            startLevelEndTouchCircle(Gdx.input.getX(), Gdx.input.getY());
            // unproject converts the screen coordinates in place, turning the touch into stage
            // coordinates for the circle's center.
            mNextLevelTouch = getCamera().unproject(mNextLevelTouch);

            // Make sure level end text is no longer "clickable" so that the player doesn't navigate accidentally.
            mIsShareLevelEndShowing = false;
            fadeOutLevelEndScreenShot();

            // The half-second delay lets the circle grow before the level completion is recorded
            // and the next level starts.
            DelayAction delay = new DelayAction();
            delay.setDuration(0.5f);
            delay.setAction(new Action() {
                @Override
                public boolean act(float delta) {
                    // Notify that the level has been completed and start the next level (animation is already playing).
                    LevelProvider.instance().getPlayerProfile().checkAndNotifyLevelCompleted(LevelProvider.instance().getCurrentLevel());
                    Level.getCurrent().gotoNextLevel(true, true);

                    return true;
                }
            });
            addAction(delay);
        }

        return retVal;
    }

    /**
     * Shows the menu button again and disarms tap-to-continue.
     */
    public void onResetLevel() {
        mBtnMenuTargetAlpha = 1f;
        mIsShareLevelEndShowing = false;
    }

    /**
     * The menu button is faded out while a tutorial runs and faded in otherwise.
     */
    public void onLevelEnter() {
        // hide menu if the tutorial is active.
        if (Tutorials.instance().isTutorialActive()) {
            mBtnMenuTargetAlpha = 0f;
        }
        else {
            mBtnMenuTargetAlpha = 1f;
        }
    }

    /**
     * Fades the menu button back in once the tutorial is over.
     */
    public void onTutorialComplete() {
        mBtnMenuTargetAlpha = 1f;
    }
}
