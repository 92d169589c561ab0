/*
 * Runs one puzzle board: a grid of up to 15×15 TableData cells whose element IDs become foreground
 * and back actors in createElements, drawn each frame by render. loadLevel reads a key:value level
 * file, a local copy before the bundled asset, or, when neither exists, generates a table shape,
 * goals and elements from a Random seeded by the level number. Swipes from the InputProcessor
 * callbacks call shiftInDirection; animated moves raise mAnimationsCount, and checkGoalsState does
 * its work only once that count is zero and has changed, then pushes conveyor tiles and tests
 * goals. Level changes are chained camera Actions on mStage that reload the table.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.galterix.squaregame.Util.Utils;
import com.galterix.squaregame.debug.LevelGenPossibleTarget;
import com.galterix.squaregame.debug.LevelGenPossibleTargetComparator;
import com.galterix.squaregame.tutorial.Tutorials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * Touch callbacks drive the board. Every handler in this class returns false, so other processors
 * in a multiplexer still receive the same events.
 */
public class Level implements InputProcessor {
    /**
     * Upper bound on goals placed by levelGenMakeGoals, applied with Math.min after the stage's
     * random goal count.
     */
    public final int MAX_GOALS = 6;
    /**
     * Type codes kept in TableData.elementID and backElementID and written to level files under
     * the keys e and b. getElementForTypeID turns them into element classes and returns null for
     * ID_UNUSED_ELEMENT and ID_HIDDEN_FIELD; the editor stores a hidden field's tag in the cell's
     * mHidden instead.
     */
    public static final int
        ID_UNUSED_ELEMENT = -1,
        ID_MOVABLE_ELEMENT = 1,
        ID_TARGET = 2,
        ID_TARGET_PLACE = 3,
        ID_CIRCLE = 4,
        ID_CIRCLE_TARGET = 5,
        ID_STRIPED = 6,
        ID_DIRECTION_ELEMENT = 7,
        ID_HIDE_ELEMENT = 8,
        ID_HIDE_ELEMENT_TARGET_PLACE = 9,
        ID_HIDDEN_FIELD = 10,
        ID_ROTATE_ELEMENT_V = 11,
        ID_ROTATE_ELEMENT_H = 12;


    /**
     * Durations in seconds for the camera slides of level transitions; mNextLevelAnimDuration is
     * also used for entering from the main menu and for leaving to it.
     */
    public static final float
            mNextLevelAnimDuration = 0.6f,
            mPrevLevelAnimDuration = 0.6f;

    /**
     * Value 1 lets shiftInDirection keep walking past empty cells to the end of the line; any
     * other value makes it stop at the first empty cell that is not covered by a multi-cell
     * element.
     */
    private int GAME_MODE_MAX_SHIFT = 1;
    /**
     * Play time in seconds and swipe count for the current attempt. createElements zeroes both,
     * render adds frame time only while the level is neither complete nor in transition, and
     * saveLevelCompletedData hands both to the player profile.
     */
    private float mTimeElapsedSec = 0f;
    private int mMovesMade = 0;

    /**
     * Two generator strategies chosen from DifficultyStage.getTableType(): A fills most free cells
     * with movable elements and shuffles them, B places only the elements that paths to the goals
     * need.
     */
    private interface LevelType {
        int A_ALMOST_FULL = 1,
            B_ALMOST_EMPTY = 2;
    }

    /**
     * Board used by code that reaches it through getCurrent(), including TableData and the retry
     * after a failed generation; onCreated and the level-changing methods assign it.
     */
    public static Level mCurrentLevel = null;

    private Color mBackgroundColor = Color.SLATE;
    private Color mBackTileColor = Color.SLATE;
    boolean mIsAutoPlayEnabled = false;
    private boolean mRenderDebug = false;
    private LevelGUI mGUI = null;
    /**
     * Set by a user swipe or an editor placement and consumed by checkGoalsState, which passes it
     * to every element's onMoveCompleted and then clears it.
     */
    private boolean mIsMoveMade = false;
    /**
     * Set when a one-step conveyor move finishes, so the next checkGoalsState runs
     * checkDirectionalTiles again and conveyors keep pushing while their moves still complete.
     */
    private boolean mIsDirectionMoveScheduled = false;
    /**
     * True from the start of a level change, restart or menu exit until mMarkLevelTransitionEnd
     * runs; it pauses the play timer and suppresses taps in touchUp.
     */
    private boolean mLevelTransitionAnimating;

    private BackgroundParticles mBackgroundParticles = new BackgroundParticles();

    private PlayStep mDBGPlayStep = null;

    /**
     * Moves toward 1 while playing and toward 0 once the level is complete, by a step of 0.007 per
     * rendered frame; drawBackGradient scales the gradient alpha with it.
     */
    private float mLevelEndFadeValue = 0f;
    /**
     * Displayed palette. render nudges each channel toward the entry at the same index in
     * mColorSchemeTarget every frame, so both lists must stay the same length, and a new target
     * produces a fade rather than a jump.
     */
    private ArrayList<Color> mColorScheme = new ArrayList<>();
    private ArrayList<Color> mColorSchemeTarget = new ArrayList<>();
    /**
     * Per-tag switch read by isStripedEnabled; a missing tag counts as disabled, and resetLevel
     * and editorForceMoveMade empty the map.
     */
    private HashMap<Integer, Boolean> mCircleWithTagEnabled = new HashMap<>();
    /**
     * Conveyor cells whose chains push toward each other, stored both ways (a to b and b to a) by
     * calculateOppositeDirectionalTableData.
     */
    private HashMap<TableData, TableData> mOppositeDirectionalTableData = new HashMap<>();
    /**
     * Scratch list of chain heads, rebuilt by each checkDirectionalTiles call.
     */
    private ArrayList<TableData> mDirectionalMoveStart = new ArrayList<>();

    public static final int mMaxTableSize = 15;

    private HiddenFields mHiddenFields = new HiddenFields(this);

    /**
     * Nesting counter: lockInput and unlockInput must be paired, any positive value blocks touch
     * handling, and resetLevel forces it back to 0.
     */
    private int mLockInput = 0;

    private ParticleController mParticleEffectController = new ParticleController();

    private boolean mIsEditing = false;

    /**
     * Number of animated moves not yet finished; incremented when a move action is queued and
     * decremented by that action's last step, never below 0. Swipes, touches and goal checks wait
     * for it to reach 0.
     */
    private int mAnimationsCount = 0;
    /**
     * Counts only conveyor one-step moves; while positive, render holds mMoveTileCompleteTicker
     * above zero so input stays blocked for one more frame after the last one ends.
     */
    private int mMoveTileAnimCount = 0;
    private float mMoveTileCompleteTicker = 0f;

    /**
     * Generator seeded from the level number; its next value becomes the seed of mRandom for the
     * table itself, and a failed generation reseeds it from its own output.
     */
    private Random mLevelGenRandom = new Random();

    private DifficultyStage mDifficultyForCurrentLevel = null;

    private int mCurrentLevelNumber = -1;

    /**
     * Inclusive bounds of active or hidden cells, found by calculateTableBounds and used to frame
     * the camera.
     */
    private int mTableMinX, mTableMaxX;
    private int mTableMinY, mTableMaxY;

    private ExtendViewport mViewport;
    private OrthographicCamera mCamera;

    private OrthographicCamera mGUICamera;
    private ExtendViewport mGUIViewport;

    private SpriteBatch mBatch;
    private ShapeRenderer mShapeRenderer = null;

    /**
     * Cell grid indexed [x][y] at full capacity; only the first mCurrentTableW × mCurrentTableH
     * cells count as board for isPlaceValid. Entries are created lazily by resetLevel, so it must
     * run before any access.
     */
    private TableData mTableData[][] = new TableData[mMaxTableSize][mMaxTableSize];
    private Random mRandom = new Random();

    /**
     * Set when an animated move lands; render rebuilds element links before the stages act, and
     * checkGoalsState skips its pass while it is set.
     */
    private boolean mIsTableRefreshNeeded = false;

    /**
     * Size of the playable area. resetLevel sets both to 0, which makes isPlaceValid false
     * everywhere until a loader or generator sets them.
     */
    private int mCurrentTableW;
    private int mCurrentTableH;

    /**
     * Four stages sharing mViewport and mBatch, drawn in the order frame, back elements, main,
     * front; mStage also hosts the level's timed Actions and camera moves.
     */
    private Stage mStage = null, mStageFrame = null,
            mStageBackElements = null, mStageFrontElements = null;

    /* Elements which can move */
    private ArrayList<GameElement> mGameElements = new ArrayList<>();
    /* Elements which can not move - always locked */
    private ArrayList<GameElement> mBackElements = new ArrayList<>();

    private ArrayList<Goal> mGoals = new ArrayList<>();

    private Color mTileColor;
    /**
     * Debug markers and their depth labels, matched by index and drawn in render's debug pass.
     */
    private ArrayList<Vector2> mMovePossiblePlaces = new ArrayList<>();
    private ArrayList<Integer> mMovePossiblePlacesDepth = new ArrayList<>();
    /**
     * Seed of the current palette, written to level files as c_seed, and seed of the table
     * generator.
     */
    private int mColorSchemeSeed;
    private int mLevelGenSeed;

    /**
     * Target element and goal pairings built by levelGenCalcElementsOfGoals: one element per goal,
     * matched by tag.
     */
    private HashMap<Goal, GameElement> mElementForGoal = new HashMap<>();
    private HashMap<GameElement, Goal> mGoalForElement = new HashMap<>();
    private ArrayList<GameElement> mAllMovableElements = new ArrayList<>();
    /**
     * Per-cell path data for the generator, created lazily and reinitialised by makeTableMap;
     * TableMapData exposes its latest intersection search through static methods.
     */
    private TableMapData[][] tableMapData = new TableMapData[mMaxTableSize][mMaxTableSize];

    /**
     * Second half of an animated move to the previous level: reloads the previous level, places
     * the camera at y −2200 and slides it back. oldY is read after centerTable, so the slide ends
     * centred on the new table; the sequence then clears mLevelTransitionAnimating.
     */
    final Action mPrevLevelMoveInAction = new Action() {
        @Override
        public boolean act(float delta) {
            resetLevel();
            LevelProvider.instance().prevLevel();
            int level = LevelProvider.instance().getCurrentLevel();
            loadLevel(level);
            createElements();
            centerTable();

            float oldY = mCamera.position.y;
            mCamera.position.y = -2200f;
            mCamera.update();

            mBackgroundParticles.setGlobalVelocity(0, -10, 0, 100f);

            SequenceAction actions = new SequenceAction();
            actions.addAction(new MoveCameraAction(mCamera, mCamera.position.x, oldY, mNextLevelAnimDuration, Interpolation.sineOut));
            actions.addAction(mMarkLevelTransitionEnd);
            mStage.addAction(actions);
            return true;
        }
    };

    /**
     * Shared final step of every transition sequence; returning true finishes it on its first act.
     */
    private final Action mMarkLevelTransitionEnd = new Action() {
        @Override
        public boolean act(float delta) {
            mLevelTransitionAnimating = false;
            return true;
        }
    };

    /**
     * Entry animation from the main menu: the camera jumps to y 3000 and slides back to where it
     * was, with background particles given a matching velocity.
     */
    public final Action mActionMoveCameraIn = new Action() {
        @Override
        public boolean act(float delta) {
            float oldY = mCamera.position.y;
            mCamera.position.y = 3000f;
            mCamera.update();

            SequenceAction actions = new SequenceAction();
            actions.addAction(new MoveCameraAction(mCamera, mCamera.position.x, oldY, mNextLevelAnimDuration, Interpolation.sineOut));
            actions.addAction(mMarkLevelTransitionEnd);
            mStage.addAction(actions);

            mBackgroundParticles.setGlobalVelocity(0, 10, 0, -100.1f);
            return true;
        }
    };

    /**
     * Second half of the animated move to the next level. Outside infinite mode, passing the
     * highest available level sends the camera to the main menu instead of loading anything.
     */
    private final Action mNextLevelMoveInAction = new Action() {
        @Override
        public boolean act(float delta) {
            resetLevel();
            LevelProvider.instance().nextLevel();
            int level = LevelProvider.instance().getCurrentLevel();

            if(!LevelProvider.instance().getPlayerProfile().isInfiniteMode() &&
                level > LevelProvider.instance().getMaxAvailableLevel()) {

                mStage.addAction(getActionMoveCameraGotoMainMenu());
                return true;
            }

            loadLevel(level);

            createElements();
            centerTable();

            float oldY = mCamera.position.y;
            mCamera.position.y = 3000f;
            mCamera.update();

            SequenceAction actions = new SequenceAction();
            actions.addAction(new MoveCameraAction(mCamera, mCamera.position.x, oldY, mNextLevelAnimDuration, Interpolation.sineOut));
            actions.addAction(mMarkLevelTransitionEnd);
            mStage.addAction(actions);

            mBackgroundParticles.setGlobalVelocity(0, 10, 0, -100.1f);

            return true;
        }
    };

    /**
     * Failure and success both continue to the next level and hide the ad notice, so the
     * transition finishes whether or not the ad was shown.
     */
    private final Runnable mOnAdFailed = new Runnable() {
        @Override
        public void run() {
            mStage.addAction(mNextLevelMoveInAction);
            mGUI.showAdText(false);
        }
    };

    private final Runnable mOnAdFinished = new Runnable() {
        @Override
        public void run() {
            mStage.addAction(mNextLevelMoveInAction);
            mGUI.showAdText(false);
        }
    };

    private static final int mMinWorldWidth = 1800;
    private static final int mMinWorldHeight = 1800;
    /**
     * Accumulates frame time so tickAutoPlay acts at most once per 0.05 seconds.
     */
    private float autoplaytime = 0;
    /**
     * Animation count seen by the previous checkGoalsState pass; a pass does its work only when
     * the current count is 0 and differs from this.
     */
    private int mPrevAnimationsCount = -1;
    private boolean mIsLevelComplete = false;
    /**
     * Last non-empty direction seen while walking a conveyor path.
     */
    private int mLastDirection = 0;
    /**
     * Level-complete effects, updated and drawn in render and disposed once finished.
     */
    private ArrayList<ParticleEffect> mParticleEffects = new ArrayList<>();

    /**
     * Cached border actors; an empty list tells renderBackLayer to rebuild the frame, so anything
     * that changes the table shape clears it together with mStageFrame.
     */
    ArrayList<FrameElement> mFrameElements = new ArrayList<>();

    public Vector2 mTablePosition = new Vector2();
    Vector2 mCameraCenter = new Vector2();

    /**
     * Drag state: the start point in world space, the element picked by touchDown, the direction
     * once the drag passes its threshold, and whether the gesture produced a shift, which turns
     * the touchUp into a non-tap.
     */
    private boolean mDragStarted = false;
    private Vector3 mDragStartPos = new Vector3();
    private Vector3 mDragStartTablePos = new Vector3();
    private int mDragDirection = 0;
    private GameElement mElementDragged = null;
    private Vector2 mTouchDownTablePos = new Vector2();
    private boolean mWasDrag = false;

    public Level() {
        onCreated();
    }


    public void lockInput() {
        mLockInput++;
    }

    public void unlockInput() {
        mLockInput--;
    }

    /**
     * Touch is also blocked while conveyor moves run and for one frame after, through
     * isMoveTileBlockingInput.
     */
    public boolean isInputLocked() {
        return mLockInput > 0 || isMoveTileBlockingInput();
    }

    /**
     * Editor hook: runs every element's onMoveCompleted as if a swipe had ended, after disabling
     * all striped tags.
     */
    public void editorForceMoveMade() {
        mCircleWithTagEnabled.clear();
        for(GameElement e : mGameElements) {
            e.onMoveCompleted(true);
        }
        for(GameElement e : mBackElements) {
            e.onMoveCompleted(true);
        }
    }

    /**
     * New random seed with the same size; because mColorScheme is already filled, only the targets
     * change and render fades toward them.
     */
    public void editorGenerateNewColorScheme() {
        generateColorScheme(new Random().nextInt(), mColorScheme.size());
    }

    /**
     * Darkens the palette for the level-end screen by replacing the targets, so the displayed
     * colours fade. With 11 colours, index 0 gets value 0, index 1 gets 0.15, indices 2 to 4 keep
     * 40% of their value and the rest keep theirs; all are then scaled by 0.9·f.
     */
    public void setLevelEndColorScheme() {
        ArrayList<Color> oldScheme = new ArrayList<>();
        oldScheme.addAll(mColorSchemeTarget);

        float i = 0;
        mColorSchemeTarget.clear();

        for(Color col : oldScheme) {
            // fade falls from (size−1)/size to 0 along the list, so f rises. For index 5 of 11:
            // fade ≈ 0.455, f ≈ 1 − 0.207 + 0.1 ≈ 0.893, final factor ≈ 0.80; for index 10: fade
            // 0, f 1.1, factor 0.99.
            float fade = 1f - ((i + 1) / mColorScheme.size());
            float f = 1f - fade * fade + 0.1f;

            float[] hsv = { 1, 1, 1};
            col.toHsv(hsv);

            if(i == 0) {
                hsv[2] = 0f;
            } else if(i == 1) {
                hsv[2] = 0.15f;
            } else if(i < mColorScheme.size() - mMinFadeColors) {
                hsv[2] *= 0.4f;
            }
            hsv[2] *= f * 0.9f;

            Color c = new Color();
            c.fromHsv(hsv);
            mColorSchemeTarget.add(c);
            i++;
        }
    }

    /**
     * Number of colours at the end of the palette used for tags; getColorForTag indexes into this
     * block.
     */
    private static final int mMinFadeColors = 6;

    /**
     * Builds target colours from a seeded Random, so a seed gives the same palette every time. The
     * first size−6 colours form a dark-to-light ramp with the hue rising 10° per step; the last
     * six are full-value colours stepping the hue back by 60° and then 62° each. mColorScheme
     * itself is filled only when empty; later calls change targets only.
     */
    private void generateColorScheme(int seed, int size) {
        // Size 0 means no palette exists yet, so nothing is generated.
        if(size == 0) return;

        mColorSchemeTarget.clear();

        mColorSchemeSeed = seed;

        // On the first build the same Color object is added to both lists, so current and target
        // start equal.
        boolean useCache = mColorScheme.size() == 0;
        Random r = new Random(seed);

        float hB = r.nextFloat() * 360f;

        float sB = 0.95f;
        float sL = 0.0f;

        float vB = 0f;

        float saturationRange = 0.25f;
        float saturationBase = 0.20f;

        for(int i = 0; i < size; i++) {
            // With 11 colours, indices 5 to 10 are end colours and 0 to 4 the ramp.
            boolean endColor = i >= size - mMinFadeColors;

            float[] hsv = { hB, sB, vB };
            if(endColor) {
                float f = i == size - mMinFadeColors ? 60f : 62f;
                hB -= f;
                // endFraction runs 0, 1/6 ... 5/6 across the end colors, so saturation drops by up to
                // (5/6)^4 / 2.22 ≈ 0.22 toward the last one.
                float endFraction = (float)(i - (size - mMinFadeColors)) / mMinFadeColors;
                sB = (float)(sL * 1.8f - Math.pow(endFraction, 4.0) / 2.22);
                vB = 1f;
            } else {
                // For 11 colours rampFraction runs 0, 0.2 … 0.8: value goes 0.18, 0.324 … 0.756
                // and saturation 0.20 … 0.40.
                float rampFraction = i / ((float)size - mMinFadeColors);

                hB += 10f;
                vB = 0.18f + rampFraction * 0.72f;
                // sL keeps the previous ramp saturation, and the first end colour uses 1.8 times
                // it. With 11 colours sL ends at 0.35, so end saturation starts at 0.63 before the
                // 1.1 factor.
                sL = sB;
                sB = saturationBase + rampFraction * saturationRange;
            }

            hsv[1] = sB * 1.1f;
            hsv[2] = vB;
            hsv[0] = hB % 360f;

            // Index 1, the background, is lifted: with 11 colours its value 0.324 becomes about
            // 0.45 and its saturation 0.275 becomes 0.44. Index 0, the back tiles, is dimmed from
            // 0.18 to 0.12.
            if(i == 1) {
                hsv[1] *= 1.6f;
                hsv[2] *= 1.4f;
            }

            if(i == 0) {
                hsv[2] /= 1.5f;
            }

            Color c = new Color().fromHsv(hsv);
            if(useCache) {
                mColorScheme.add(c.fromHsv(hsv));
            }

            mColorSchemeTarget.add(c);
        }
    }

    public Color getColorFromScheme(int level) {
        return mColorScheme.get(level);
    }

    public GameElement getBackElementAtTablePos(Vector2 pos) {
        return getBackElementAtTablePos((int) pos.x, (int) pos.y);
    }

    public GameElement getBackElementAtTablePos(int x, int y) {
        if(!isPlaceValid(x, y)) return null;
        return mTableData[x][y].backElement;
    }

    /**
     * Tags start at 1: with 11 colours tag 1 maps to index 5, the first end colour, and tag 6 to
     * index 10.
     */
    public Color getColorForTag(int tag) {
        return mColorScheme.get(mColorScheme.size() - mMinFadeColors - 1 + tag);
    }

    /**
     * Returns null outside the current table, so callers can step off the edge and test for null.
     */
    public final TableData getTableData(int x, int y) {
        if(!isPlaceValid(x, y)) return null;
        return mTableData[x][y];
    }

    public final TableData getTableData(TableMapData data) {
        return getTableData(data.tablePosX, data.tablePosY);
    }

    public final TableData getTableData(Vector2 v) {
        return getTableData((int) v.x, (int) v.y);
    }

    public final TableMapData getTableMapData(int x, int y) {
        if(!isPlaceValid(x, y)) return null;
        return tableMapData[x][y];
    }

    public void nextPalette() {
        generateColorScheme(new Random().nextInt(), mColorScheme.size());
    }

    public static Level getCurrent() {
        return mCurrentLevel;
    }

    public void toggleDebugDraw() {
        mRenderDebug = !mRenderDebug;
    }

    public void toggleAutoPlay() {
        mIsAutoPlayEnabled = !mIsAutoPlayEnabled;
    }

    /**
     * Forces the next checkGoalsState pass: mPrevAnimationsCount gets a random value different
     * from its previous one, which in practice no longer equals the animation count.
     */
    public void scheduleGoalsCheck() {
        int animSeedRandom;
        Random r = new Random();
        do {
            animSeedRandom = r.nextInt();
        } while(animSeedRandom == mPrevAnimationsCount);

        mPrevAnimationsCount = animSeedRandom;
    }

    /**
     * Editor shortcut that puts matching target elements onto unfinished goals. Setting
     * mPrevAnimationsCount to −99 makes the next checkGoalsState pass run once animations are at
     * 0.
     */
    public void editorCompleteLevel() {
        mPrevAnimationsCount = -99;
        for(Goal g : mGoals) {
            g.checkCompleted(this);
            if(!g.isCompleted()) {
                int x = g.getTablePosX(), y = g.getTablePosY();
                // A hidden goal cell is revealed first; the frame cache is dropped and the link
                // rebuild deferred to render.
                if(mTableData[x][y].mHidden != 0) {
                    mTableData[x][y].mHidden = 0;
                    mFrameElements.clear();
                    scheduleTableRefresh();
                }

                for(GameElement e : mGameElements) {
                    if(e.getID() == ID_TARGET &&
                        !e.isOnTargetPlace() &&
                        g.isElementObjective(e)) {

                        // Swap
                        GameElement other = mTableData[x][y].element;
                        // Table links are swapped both ways before element positions, keeping
                        // cells and elements in agreement; an empty goal cell leaves
                        // ID_UNUSED_ELEMENT behind.
                        mTableData[e.getTablePosX()][e.getTablePosY()].element =
                                other;
                        mTableData[e.getTablePosX()][e.getTablePosY()].elementID =
                                other != null ? other.getID() : ID_UNUSED_ELEMENT;

                        mTableData[x][y].element = e;
                        mTableData[x][y].elementID = e.getID();

                        if(other != null) {
                            other.setTablePos(e.getTablePos());
                            other.refreshWorldPos();
                        }

                        e.setTablePos(x, y);
                        e.refreshWorldPos();
                    }
                }
            }
        }
    }

    public ArrayList<Goal> getGoals() {
        return mGoals;
    }

    public GameElement getDraggedElement() {
        return mElementDragged;
    }

    /**
     * Float table coordinates are truncated toward zero, not floored.
     */
    public static Vector2 getElementPos(Vector2 table) {
        return getElementPos((int) table.x, (int) table.y);
    }

    public Batch getBatch() {
        return mBatch;
    }

    public ArrayList<GameElement> getGameElements() {
        return mGameElements;
    }

    /**
     * Switches the game to this screen and queues the slide-in.
     */
    public void enterFromMainMenu() {
        SquareGame.gotoLevel();
        mStage.addAction(mActionMoveCameraIn);
    }

    public void exitToMainMenu() {
        mStage.addAction(getActionMoveCameraGotoMainMenu());
    }

    public void onTutorialComplete() {
        mGUI.onTutorialComplete();
    }

    /**
     * Removes the element from both lists and from its stage; the foreground links in mTableData
     * are rebuilt only by the next refreshTableElements.
     */
    public void removeElement(GameElement element) {
        if(mBackElements.indexOf(element) >= 0)
            mBackElements.remove(element);

        if(mGameElements.indexOf(element) >= 0)
            mGameElements.remove(element);
        element.remove();
    }

    public void unhideFieldsWithTag(int tag) {
        mHiddenFields.unhide(tag);
    }

    /**
     * Empties the frame so renderBackLayer rebuilds it next frame.
     */
    public void forceRefreshFrame() {
        mStageFrame.clear();
        mFrameElements.clear();
    }

    public void addActionToStage(Action a) {
        mStage.addAction(a);
    }

    /**
     * First ID_HIDE_ELEMENT_TARGET_PLACE back element with this tag, or null.
     */
    public TableData getHideBackElementForTag(int tag) {
        for(GameElement e : mBackElements) {
            if(e.getID() == ID_HIDE_ELEMENT_TARGET_PLACE &&
                    e.getTag() == tag) {
                return getTableData(e.getTablePos());
            }
        }
        return null;
    }

    public void addParticles(String particleName, float x, float y, float scale) {
        mParticleEffectController.add(particleName, x, y, scale);
    }

    public int getMovesMade() {
        return mMovesMade;
    }

    /**
     * True while conveyor moves run and during the short tail that render counts down after they
     * end.
     */
    private boolean isMoveTileBlockingInput() {
        return mMoveTileAnimCount > 0 || mMoveTileCompleteTicker > 0f;
    }

    /**
     * Seeds the generator with the level number, negated in infinite mode: level 7 uses seed 7 in
     * normal play and −7 in infinite play, so each gets a fixed layout. A RuntimeException from
     * generation triggers one reseeded retry through the current level; an exception inside that
     * retry propagates.
     */
    private void generateLevelForNumber(int levelNumber, boolean infinite) {
        mCurrentLevelNumber = levelNumber;

        int level = infinite ? -mCurrentLevelNumber : mCurrentLevelNumber;
        mLevelGenRandom.setSeed(level);
        mDifficultyForCurrentLevel = Difficulties.instance().getDifficultyForLevel(mCurrentLevelNumber);

        try {
            doGenerateAll();
        } catch (RuntimeException e) {
            Level.getCurrent().onLevelGenerationFailed();
        }
    }

    /**
     * Order matters: generateLevel sets size, palette and shape; centerTable needs the shape;
     * levelGenMakeGoals writes element and back IDs; createElements turns those IDs into actors.
     */
    private void doGenerateAll() {
        resetLevel();
        generateLevel(mLevelGenRandom.nextInt(), mDifficultyForCurrentLevel);
        centerTable();
        levelGenMakeGoals(mDifficultyForCurrentLevel);
        createElements();
    }

    /**
     * Reseeds from the generator's own next value, so the retry still depends only on the level
     * number.
     */
    public void onLevelGenerationFailed() {
        mLevelGenRandom.setSeed(mLevelGenRandom.nextInt());

        doGenerateAll();
    }

    /**
     * Level 12 maps to levels/12.l, or to levels/e_12.l in infinite mode.
     */
    private static String getLevelFilename(int level, boolean infinite) {
        return "levels/" + (infinite ? "e_" : "") + level + ".l";
    }

    /**
     * Loads a level into the table without building actors: callers reset the table first and call
     * createElements afterward. A local file wins over the bundled asset, so levels saved by
     * saveAsEdited override shipped ones; with neither, the level is generated and the tutorial
     * and GUI entry hooks are skipped.
     */
    public void loadLevel(int level) {
        boolean infinite = LevelProvider.instance().getPlayerProfile().isInfiniteMode();
        mTimeElapsedSec = 0f;
        LevelProvider.instance().getPlayerProfile().markLevelStarted(level);
        mGUI.refreshLevelNumberText();

        String levelStr = getLevelFilename(level, infinite);
        FileHandle fl = Gdx.files.local(levelStr);

        if(!fl.exists()) {
            fl = Gdx.files.internal(levelStr);
        }

        if(!fl.exists()) {
            generateLevelForNumber(level, infinite);
            return;
        }

        String levelData = fl.readString();
        loadEditedLevel(new Scanner(levelData));
        createGoals();
        // The palette already exists, so this only retargets it and the colours fade into the
        // loaded level's seed.
        generateColorScheme(mColorSchemeSeed, mColorScheme.size());
        centerTable();
        // Hidden fields are rescanned here and again in createElements.
        mHiddenFields.reset();
        mHiddenFields.scanForHiddenFields();

        Tutorials.instance().onLevelEnter(level, LevelProvider.instance().getPlayerProfile().isInfiniteMode());
        mGUI.onLevelEnter();
    }

    /**
     * Parses key:value lines. Header keys width, height and c_seed set the table size and palette
     * seed; a [td] line starts a cell block with keys i, j, e, b, t, tb and an optional h. Lines
     * without a value, such as [DAT], carry no data. Cells not listed keep their reset state.
     */
    private void loadEditedLevel(Scanner scanner) {
        scanner.reset();

        HashMap<String, Integer> entryData = new HashMap<>();
        boolean readingTableData = false;

        ArrayList<String> lines = new ArrayList<>();
        while(scanner.hasNextLine()) {
            String str = scanner.nextLine();
            lines.add(str);
        }

        for(int i = 0; i < lines.size(); ) {
            String line = lines.get(i);
            String nextLine = null;
            // i is advanced before the lookahead, so nextLine is the following line, or null at
            // the end.
            if(++i < lines.size()) {
                nextLine = lines.get(i);
            }

            StringTokenizer tok = new StringTokenizer(line, ":");
            String key = tok.nextToken();
            if(key.compareTo("[td]") == 0) {
                entryData.clear();
                readingTableData = true;
            }

            // Every value must be an integer; anything else throws NumberFormatException from
            // parseInt.
            if(tok.hasMoreTokens()) {
                String val = tok.nextToken();
                entryData.put(key, Integer.parseInt(val));
                if(key.compareTo("width") == 0) {
                    mCurrentTableW = Integer.parseInt(val);
                }
                if(key.compareTo("height") == 0) {
                    mCurrentTableH = Integer.parseInt(val);
                }
                if(key.compareTo("c_seed") == 0) {
                    mColorSchemeSeed = Integer.parseInt(val);

                }
            }

            // A block is committed when the next line starts another block or the file ends. A
            // block lacking any of i, j, e, b, t or tb throws when its null value is unboxed.
            if(entryData.size() != 0 && readingTableData && (nextLine == null || nextLine.equals("[td]"))) {
                int tablePosX = entryData.get("i");
                int tablePosY = entryData.get("j");

                mTableData[tablePosX][tablePosY].isActive = true;
                mTableData[tablePosX][tablePosY].elementID = entryData.get("e");
                mTableData[tablePosX][tablePosY].backElementID =  entryData.get("b");
                mTableData[tablePosX][tablePosY].tag =  entryData.get("t");
                mTableData[tablePosX][tablePosY].tagBackElement =  entryData.get("tb");

                // An h value marks the cell as hidden, so it stays inactive until HiddenFields
                // reveals it.
                if(entryData.get("h") != null) {
                    mTableData[tablePosX][tablePosY].mHidden = entryData.get("h");
                    mTableData[tablePosX][tablePosY].isActive = false;
                } else {
                    mTableData[tablePosX][tablePosY].mHidden = 0;
                }

                entryData.clear();
            }
        }

        scanner.close();
    }

    /**
     * Writes the table in the format read by loadEditedLevel and overwrites the local file.
     * getFromElement runs first, so IDs and tags come from the live elements rather than from the
     * cell fields. Hidden cells are saved even though inactive. A cell block reads [td], i:2, j:3,
     * e:1, b:-1, t:-1, tb:-1, one entry per line.
     */
    public void saveAsEdited(int level) {
        String data = "";
        data += "width:" + mCurrentTableW + "\n";
        data += "height:" + mCurrentTableH + "\n";
        data += "c_seed:" + mColorSchemeSeed + "\n";
        data += "c_size:" + mColorScheme.size() + "\n";

        data += "[DAT]\n";

        for(int i = 0; i < mMaxTableSize; i++) {
            for(int j = 0; j < mMaxTableSize; j++) {
                if(mTableData[i][j] != null) {
                    if(mTableData[i][j].isActive ||
                            mTableData[i][j].mHidden != 0) {
                        mTableData[i][j].getFromElement();
                        data += mTableData[i][j].toFile(i, j);
                    }
                }
            }
        }

        String levelStr = getLevelFilename(level, LevelProvider.instance().getPlayerProfile().isInfiniteMode());
        FileHandle fh = Gdx.files.local(levelStr);
        fh.writeString(data, false);
    }

    /**
     * Per-cell state. IDs and tags describe what createElements builds; element and backElement
     * are the live actors; connected points from the far corner of a multi-cell element back to
     * its anchor cell; tmp, tmp2, tmpBool, neighborsCount, isInSquare and distanceToWall are
     * generator scratch; directionalMove and directionalMovePrev link conveyor cells.
     */
    public class TableData {
        public int mTablePosX, mTablePosY;
        public boolean isActive;
        public int elementID, backElementID;
        private int tag;
        public int tagBackElement;
        public GameElement element, backElement;
        public TableData connected;
        public int tmp;
        public int tmp2;
        public boolean tmpBool;
        /**
         * Indexed by DragDirection 1 to 4; index 0 stays 0.
         */
        public int[] distanceToWall = new int[5];
        public int distanceToWallMin = -1;
        public int distanceToWallMax = -1;
        public boolean isInSquare;
        public int neighborsCount;
        public int mHidden;
        public TableData directionalMove;
        public TableData directionalMovePrev;

        TableData(int x, int y) {
            mTablePosX = x;
            mTablePosY = y;
            reset();
        }

        public String toFile(int i, int j) {
            String out = "[td]\n";
            out += "i:" + i + "\n";
            out += "j:" + j + "\n";
            out += "e:" + elementID + "\n";
            out += "b:" + backElementID + "\n";
            out += "t:" + tag + "\n";
            out += "tb:" + tagBackElement + "\n";

            // h is written only for positive values, so a cell with mHidden 0 round-trips as
            // visible.
            if(mHidden > 0)
                out += "h:" + mHidden + "\n";

            return out;
        }

        /**
         * Leaves distanceToWall and its minimum and maximum alone; levelGenMakeGoals clears those
         * itself.
         */
        public void reset() {
            directionalMove = directionalMovePrev = null;
            isActive = false;
            element = null;
            connected = null;
            backElement = null;
            elementID = ID_UNUSED_ELEMENT;
            backElementID = ID_UNUSED_ELEMENT;
            tag = -1;
            tagBackElement = -1;
            tmp = 0;
            tmp2 = 0;
            tmpBool = false;
            isInSquare = false;
            neighborsCount = 0;
            mHidden = 0;
        }

        public GameElement getElementAt() {
            return getCurrent().getElementAtTablePos(this);
        }

        /**
         * A direction element stores its DragDirection in its tag; cells without one report
         * DRAG_NONE.
         */
        public int getDirectionAt() {
            GameElement ret = getDirectionalElementAt();
            if(ret == null) return DragDirection.DRAG_NONE;
            return ret.getTag();
        }

        public GameElement getDirectionalElementAt() {
            GameElement e = getCurrent().getBackElementAtTablePos(mTablePosX, mTablePosY);
            if(e != null) {
                if(e.getID() == ID_DIRECTION_ELEMENT) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Swaps only stored data, not live actors, so it suits tables whose actors are rebuilt
         * afterward. Activity, element ID and tag are swapped in every call; back ID and back tag
         * move only with swapBackElements, which keeps goals in place while elements are shuffled.
         */
        public void swapWith(TableData other, boolean swapElements, boolean swapBackElements) {
            boolean tmp;

            tmp = isActive;
            isActive = other.isActive;
            other.isActive = tmp;

            int tmpI;

            tmpI = elementID;
            elementID = other.elementID;
            other.elementID = tmpI;

            if(swapBackElements) {
                tmpI = backElementID;
                backElementID = other.backElementID;
                other.backElementID = tmpI;

                tmpI = tagBackElement;
                tagBackElement = other.tagBackElement;
                other.tagBackElement = tmpI;
            }

            tmpI = tag;
            tag = other.tag;
            other.tag = tmpI;
        }

        /**
         * Overwrites IDs and tags from the live elements; a cell without one gets ID_UNUSED_ELEMENT
         * and tag -1.
         */
        public void getFromElement() {
            elementID = ID_UNUSED_ELEMENT;
            backElementID = ID_UNUSED_ELEMENT;
            tag = -1;
            tagBackElement = -1;
            if(element != null) {
                elementID = element.getID();
                tag = element.getTag();
            }
            if(backElement != null) {
                backElementID = backElement.getID();
                tagBackElement = backElement.getTag();
            }
        }
    }


    /**
     * Actor for one border sprite with a fixed transform. It draws the sprite as a region through
     * the batch, so the sprite's own colour is ignored and the batch colour set in renderBackLayer
     * tints it.
     */
    private class FrameElement extends Actor {
        private Sprite mSprite = null;
        private float mOriginX, mOriginY, mWidth, mHeight, mScaleX, mScaleY, mRotation;

        public FrameElement(Sprite sprite, float x, float y, float originX, float originY, float width, float height, float scaleX, float scaleY, float rotation) {
            mSprite = sprite;
            setX(x);
            setY(y);
            mOriginX = originX;
            mOriginY = originY;
            mWidth = width;
            mHeight = height;
            mScaleX = scaleX;
            mScaleY = scaleY;
            mRotation = rotation;
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            batch.draw(mSprite, getX(), getY(), mOriginX, mOriginY, mWidth, mHeight, mScaleX, mScaleY, mRotation);
        }
    }

    public ExtendViewport getViewport() {
        return mViewport;
    }

    /**
     * Called after Level has been created and internal objects have been allocated
     */
    public void onCreated() {
        mCurrentLevel = this;

        // The world camera is y-down (setToOrtho(true)), matching DragDirection where DRAG_DOWN is
        // +1 in y; the GUI camera below is y-up.
        mCamera = new OrthographicCamera();
        mCamera.setToOrtho(true, mMinWorldWidth, mMinWorldHeight);
        mViewport = new ExtendViewport(mMinWorldWidth, mMinWorldHeight, mCamera);

        mGUICamera = new OrthographicCamera();
        mGUICamera.setToOrtho(false, 2000f, 2000f);
        mGUIViewport = new ExtendViewport(2000f, 2000f, mGUICamera);

        mBatch = new SpriteBatch();

        mStageFrame = new Stage(mViewport, mBatch);
        mStage = new Stage(mViewport, mBatch);
        mStageBackElements = new Stage(mViewport, mBatch);
        mStageFrontElements = new Stage(mViewport, mBatch);

        // mGUI must exist before resetLevel, which calls mGUI.onResetLevel.
        mGUI = new LevelGUI(mGUIViewport, mBatch);

        mGUI.init();

        resetLevel();

        initColors(mColorSchemeSeed);
    }

    /**
     * 11 colours: five ramp colours and six tag colours.
     */
    void initColors(int seed) {
        Random r = new Random(seed);
        generateColorScheme(r.nextInt(), 11);
        refreshColorsFromScheme();
    }

    /**
     * Called every frame from render so tile and background colours follow the fading palette; it
     * copies references, so these fields are the palette's own Color objects.
     */
    private void refreshColorsFromScheme() {
        mTileColor = mColorScheme.get(4);

        mBackgroundColor = mColorScheme.get(1);
        mBackTileColor = mColorScheme.get(0);
    }

    /**
     * Cleanup and reset all level data to their default
     */
    public void resetLevel() {
        mLockInput = 0;

        mGUI.onResetLevel();
        mCircleWithTagEnabled.clear();
        mIsMoveMade = mIsDirectionMoveScheduled = false;
        // Prev is made to differ from the animation count so the first goal check after loading
        // can run; mAnimationsCount itself is left as it is.
        mPrevAnimationsCount = mAnimationsCount - 1;
        mIsLevelComplete = false;
        mFrameElements.clear();
        mGoals.clear();
        mCurrentTableW = mCurrentTableH = 0;
        // Allocates cells on first use; later calls reuse them.
        for(int i = 0; i < mMaxTableSize; i++) {
            for(int j = 0; j < mMaxTableSize; j++) {
                if(mTableData[i][j] == null) {
                    mTableData[i][j] = new TableData(i, j);
                }
                mTableData[i][j].reset();
            }
        }
    }

    /**
     * Unknown IDs, ID_UNUSED_ELEMENT and ID_HIDDEN_FIELD yield null, so those cells get no actor.
     */
    private GameElement getElementForTypeID(int typeId, int tableX, int tableY) {
        switch(typeId) {
            case Level.ID_DIRECTION_ELEMENT:
                return new GameElementDirection(tableX, tableY);
            case Level.ID_MOVABLE_ELEMENT:
                return new GameElementMovable(tableX, tableY);
            case Level.ID_TARGET:
                return new GameElementTarget(tableX, tableY);
            case Level.ID_TARGET_PLACE:
                return new GameElementTargetPlace(tableX, tableY);
            case Level.ID_CIRCLE:
                return new GameElementCircle(tableX, tableY);
            case Level.ID_CIRCLE_TARGET:
                return new GameElementCircleTarget(tableX, tableY);
            case Level.ID_STRIPED:
                return new GameElementStriped(tableX, tableY);
            case Level.ID_HIDE_ELEMENT:
                return new GameElementHide(tableX, tableY);
            case Level.ID_HIDE_ELEMENT_TARGET_PLACE:
                return new GameElementHideTargetPlace(tableX, tableY);
            case Level.ID_ROTATE_ELEMENT_V:
                GameElementRotateBlocker verticalBlocker = new GameElementRotateBlocker(tableX, tableY);
                verticalBlocker.setVertical(true);
                return verticalBlocker;
            case Level.ID_ROTATE_ELEMENT_H:
                GameElementRotateBlocker horizontalBlocker = new GameElementRotateBlocker(tableX, tableY);
                horizontalBlocker.setVertical(false);
                return horizontalBlocker;
        }
        return null;
    }

    /**
     * Rebuilds all actors from the cell IDs and tags, discarding previous actors, stage contents
     * and the frame cache, and resets the move count and timer. It scans the whole 15×15 grid and
     * must follow any change of IDs. Hidden fields and conveyor links are rebuilt afterward
     * because both read the new back elements.
     */
    public void createElements() {
        mMovesMade = 0;
        mTimeElapsedSec = 0;

        mGameElements.clear();
        mBackElements.clear();

        mStage.clear();
        mStageBackElements.clear();
        mStageFrontElements.clear();

        mFrameElements.clear();
        mStageFrame.clear();

        for(int i = 0; i < mMaxTableSize; i++) {
            for(int j = 0; j < mMaxTableSize; j++) {

                GameElement e = getElementForTypeID(mTableData[i][j].elementID, i, j);
                if(e != null) {
                    e.setTag(mTableData[i][j].tag);
                    mTableData[i][j].element = e;
                    mGameElements.add(e);
                    mStage.addActor(e);
                }

                e = getElementForTypeID(mTableData[i][j].backElementID, i, j);
                if(e != null) {
                    e.setTag(mTableData[i][j].tagBackElement);
                    // Back elements are drawn slightly transparent.
                    e.getColor().a = 0.9f;
                    mTableData[i][j].backElement = e;
                    mBackElements.add(e);

                    if(e.isRenderInFront()) {
                        mStageFrontElements.addActor(e);
                    } else {
                        mStageBackElements.addActor(e);
                    }
                }
            }
        }

        mHiddenFields.reset();
        mHiddenFields.scanForHiddenFields();

        generateDirectionalMap();
    }

    /**
     * Goal-cell candidates: every active cell with at least one active orthogonal neighbour,
     * valued by that neighbour count. Rows and columns are visited in one shuffled order and
     * Collections.sort is stable, so cells with equal values keep a random order.
     */
    private ArrayList<LevelGenPossibleTarget> levelGenGetPlacesWithLeastNeighbors() {
        ArrayList<Integer> rangeTemp = new ArrayList<>();
        for(int i = 0; i < mMaxTableSize; i++) {
            rangeTemp.add(i);
        }
        Collections.shuffle(rangeTemp, mRandom);

        ArrayList<LevelGenPossibleTarget> possibleList = new ArrayList<>();
        for(int i : rangeTemp) {
            for(int j : rangeTemp) {
                if(!mTableData[i][j].isActive) continue;
                int neighbors = 0;
                for(int dir = 1; dir <= 4; dir++) {
                    int x = DragDirection.getX(dir);
                    int y = DragDirection.getY(dir);
                    x += i; y += j;
                    if(isPlaceValid(x, y) && mTableData[x][y].isActive) {
                        neighbors++;
                    }
                }

                if(neighbors >= 1) {
                    possibleList.add(new LevelGenPossibleTarget(neighbors, i, j));
                }
            }
        }

        Collections.sort(possibleList, new LevelGenPossibleTargetComparator());
        return possibleList;
    }

    /**
     * Fills distanceToWall and its minimum and maximum for active cells, then values every cell as
     * max+1−min, where max is the largest minimum. With max 2, a cell with a wall beside it (min
     * 0) gets 3 and the deepest cells get 1. Inactive cells keep min −1 from levelGenMakeGoals and
     * score max+2.
     */
    private ArrayList<LevelGenPossibleTarget> levelGenCountDistanceToWalls() {
        int max = 0;
        for(int i = 0; i < mMaxTableSize; i++) {
            for(int j = 0; j < mMaxTableSize; j++) {

                if(!mTableData[i][j].isActive) continue;
                int distanceMin = -1;
                int distanceMax = -1;
                for(int d = 1; d <= 4; d++) {
                    mTableData[i][j].distanceToWall[d] = levelGenGetDistanceToWall(i, j, d);
                    if(distanceMin == -1 || distanceMin > mTableData[i][j].distanceToWall[d]) {
                        distanceMin = mTableData[i][j].distanceToWall[d];
                    }
                    if(distanceMax == -1 || distanceMax < mTableData[i][j].distanceToWall[d]) {
                        distanceMax = mTableData[i][j].distanceToWall[d];
                    }
                }

                mTableData[i][j].distanceToWallMax = distanceMax;
                mTableData[i][j].distanceToWallMin = distanceMin;

                if(max < distanceMin)
                    max = distanceMin;
            }
        }

        ArrayList<LevelGenPossibleTarget> possibles= new ArrayList<>();
        ArrayList<Integer> rangeTemp = new ArrayList<>();
        for(int i = 0; i < mMaxTableSize; i++) {
            rangeTemp.add(i);
        }
        Collections.shuffle(rangeTemp, mRandom);

        for(int i : rangeTemp) {
            for(int j : rangeTemp) {
                mTableData[i][j].tmp = 0;
                mTableData[i][j].tmp = max + 1 - mTableData[i][j].distanceToWallMin;
                possibles.add(new LevelGenPossibleTarget(mTableData[i][j].tmp, i, j));
            }
        }

        Collections.sort(possibles, new LevelGenPossibleTargetComparator());
        return possibles;
    }

    /**
     * Counts active cells in a straight line from (i, j) before the edge or an inactive cell. From
     * (3,3) going left with (2,3) and (1,3) active and (0,3) inactive, it returns 2.
     */
    private int levelGenGetDistanceToWall(int i, int j, int direction) {
        int x = DragDirection.getX(direction);
        int y = DragDirection.getY(direction);

        int ret = 0;
        do {
            i += x;
            j += y;
            if(!isPlaceValid(i, j) || !mTableData[i][j].isActive) break;
        } while(++ret > 0);
        return ret;
    }

    /**
     * Places goals and elements on a table whose shape is already set. Element IDs and tags are
     * wiped first while isActive is kept; goal cells come from a candidate list whose ranking
     * depends on the table type.
     */
    public void levelGenMakeGoals(DifficultyStage stage) {
        mGoals.clear();

        levelGenClearTmp();

        makeTableMap();
        TableMapData.getPossibleMapDataForWholeTable();

        // Table type 1 selects strategy B; any other value selects A.
        boolean isLevelTypeB = stage.getTableType() == 1;
        int levelType = isLevelTypeB ? LevelType.B_ALMOST_EMPTY : LevelType.A_ALMOST_FULL;

        // Max and min are taken so the order of the stage's two values does not matter.
        int goals = Math.max(stage.getGoalsMax(), stage.getGoalsMin());
        int goalsMin = Math.min(stage.getGoalsMax(), stage.getGoalsMin());

        if(!isLevelTypeValid(levelType)) {
            String str = "Invalid level type " + levelType;
            Gdx.app.log("LevelGen", str, new Exception(str));
        }

        for(int i = 0; i < mMaxTableSize; i++)
            for(int j = 0; j < mMaxTableSize; j++) {
                mTableData[i][j].distanceToWallMax = -1;
                mTableData[i][j].distanceToWallMin = -1;
                for(int k = 0; k < mTableData[i][j].distanceToWall.length; k++)
                    mTableData[i][j].distanceToWall[k] = 0;

                mTableData[i][j].elementID = ID_UNUSED_ELEMENT;
                mTableData[i][j].backElementID = ID_UNUSED_ELEMENT;
                mTableData[i][j].element = null;
                mTableData[i][j].backElement = null;
                mTableData[i][j].tag = -1;
                mTableData[i][j].tagBackElement = -1;
            }


        ArrayList<LevelGenPossibleTarget> possiblePlaces = null;

        if(levelType == LevelType.A_ALMOST_FULL) {
            possiblePlaces = levelGenGetPlacesWithLeastNeighbors();
        } else if(levelType == LevelType.B_ALMOST_EMPTY) {
            possiblePlaces = levelGenCountDistanceToWalls();
        }

        // nextInt excludes its bound: with goals 2 to 4 this picks 2 or 3, and the upper value is
        // used directly only when both ends are equal.
        int goalCount = goals;
        if(goals != goalsMin) {
            goalCount = goalsMin + mRandom.nextInt(goals - goalsMin);
        }
        // floorMod keeps the offset non-negative: with colours 1 to 3 the result is 1, 2 or 3.
        int colorsCount = stage.getGoalsColorMin() +
                Math.floorMod(mRandom.nextInt(), stage.getGoalsColorMax() - stage.getGoalsColorMin() + 1);

        // Generate
        levelGenPlaceGoals(Math.min(goalCount, MAX_GOALS), possiblePlaces, colorsCount);

        // Type A: estimate how many cells must stay empty, then fill the rest with movable
        // elements. placesForVoid adds that estimate to the cells not needed by goals or the
        // largest path, and half of it stays empty. Estimate 3, 30 active cells, 5 needed elements
        // and 3 goals give 3 + 22 = 25, so 12 free cells stay empty.
        if(levelType == LevelType.A_ALMOST_FULL) {
            final int void_places = levelGenCountEmptyPlacesNeeded();
            createGoals();

            int maxElements = 0;
            for(Goal g : mGoals) {
                TableMapData tmp = getTableMapData(g.getTablePosX(), g.getTablePosY());
                tmp.getIntersections(0, g.getTablePosX(), g.getTablePosY());
                TableMapData.Intersection intersection = TableMapData.getBestIntersection();
                if(intersection != null) {
                    maxElements = Math.max(maxElements, intersection.getAllNeededElementsCount());
                }
            }

            int placesForVoid = void_places + (countAllActivePlaces() - (maxElements + mGoals.size()));
            int voidsCount = placesForVoid / 2;

            int used = 0;
            // The empty cells are the first free ones in scan order; the shuffle below scatters
            // them.
            for (int i = 0; i < mMaxTableSize; i++) {
                 for (int j = 0; j < mMaxTableSize; j++) {

                     if (!mTableData[i][j].isActive || mTableData[i][j].elementID != ID_UNUSED_ELEMENT)
                         continue;

                     if (used < voidsCount) {
                         used++;
                     } else {
                            mTableData[i][j].elementID = ID_MOVABLE_ELEMENT;
                     }
                }
            }

            levelGenShuffleTable(false);
        } else if(levelType == LevelType.B_ALMOST_EMPTY) {
            createElements();
            levelGenTypeBTick();
        }
    }

    /**
     * Puts count goals on candidate cells. For each goal it draws a value below max and takes the
     * first candidate with that value, falling back to the list's head; used candidates are
     * removed, so goals never share a cell. An empty list throws, which the retry in
     * generateLevelForNumber catches.
     */
    private void levelGenPlaceGoals(int count, ArrayList<LevelGenPossibleTarget> a, int colorCount) {
        // Put targets at places
        int min = -1, max = -1;
        for(LevelGenPossibleTarget p : a) {
            if(min == -1 || min > p.getValue()) {
                min = p.getValue();
            }
            if(max == -1 || max < p.getValue()) {
                max = p.getValue();
            }
        }

        // Put as many targets as requested
        for(int i = 0; i < count; i++) {
            int sortVal = max == min ? min : mRandom.nextInt(max);
            LevelGenPossibleTarget p = null;
            for(LevelGenPossibleTarget pp : a) {
                if(pp.getValue() == sortVal) {
                    p = pp;
                    break;
                }
            }

            if(p == null) p = a.get(0);
            // Tags run from 1 up to colorCount and then stay 1: with 2 colours and 4 goals the
            // tags are 1, 2, 1, 1.
            int tag = i + 1;

            if(tag > colorCount) {
                tag = 1;
            }

            mTableData[p.getI()][p.getJ()].backElementID = ID_TARGET_PLACE;
            mTableData[p.getI()][p.getJ()].tagBackElement = tag;
            levelGenPlaceTargetForGoal(p.getI(), p.getJ(), tag);
            a.remove(p);
        }
    }

    private void levelGenPlaceTargetForGoal(int i, int j, int tag) {
        // Place the target element at a random free place that can reach the goal
        TableMapData selfTableMapData = getCurrent().getTableMapData(i,j);

        // Candidates: active, empty cells other than the goal and without a tagged back element.
        ArrayList<TableMapData> places = new ArrayList<>();
        for (int x = 0; x < mMaxTableSize; x++) {
            for (int y = 0; y < mMaxTableSize; y++) {
                if (!mTableData[x][y].isActive || mTableData[x][y].elementID != ID_UNUSED_ELEMENT ||
                        ((i == x) && (j == y)) || mTableData[x][y].tagBackElement != -1)
                    continue;
                places.add(tableMapData[x][y]);
            }
        }

        // Seeded with mLevelGenSeed for each goal, so the candidate order repeats for every goal
        // of a level and across runs.
        Random r = new Random();
        r.setSeed(mLevelGenSeed);
        Collections.shuffle(places, r);

        // The first candidate whose best intersection with the goal lands on a free active cell
        // other than the goal gets the target there.
        for(TableMapData m : places) {
            selfTableMapData.getIntersections(0, m.tablePosX, m.tablePosY);
            TableMapData.Intersection it = TableMapData.getBestIntersection();
            if(it == null) continue;
            int iX = it.intersectionX;
            int iY = it.intersectionY;

            if(isPlaceValid(iX, iY) && mTableData[iX][iY].isActive &&
                    mTableData[iX][iY].elementID == ID_UNUSED_ELEMENT &&
                    (iX != i || iY != j)) {
                // Place element here
                mTableData[iX][iY].tag = tag;
                mTableData[iX][iY].elementID = ID_TARGET;
                return;
            }
        }

        // Emergency, if not placed elsehere
        mTableData[i][j].tag = tag;
        mTableData[i][j].elementID = ID_TARGET;
    }

    /**
     * Random walk that activates cells: it starts at a random cell and takes len steps, or len
     * plus a random count below max−len. Each step goes to the first in-table neighbour in
     * shuffled direction order, active or not, so the walk can retrace itself.
     */
    private void levelGenCreatePath(int len, int max) {
        int startX = mRandom.nextInt(mCurrentTableW);
        int startY = mRandom.nextInt(mCurrentTableH);
        int i = startX;
        int j = startY;
        int dirs_x[] = { -1, 1,  0,  0 };
        int dirs_y[] = {  0, 0, 1, -1 };
        int b[] = {0, 1, 2, 3};
        mTableData[i][j].isActive = true;

        if(max != len)
            len += mRandom.nextInt(max - len);

        for(int k = 0; k < len; k++) {
            // Shuffle dirs
            Utils.shuffleArray(b, mRandom);

            for(int ii = 0; ii < b.length; ii++) {

                int dir = b[ii];
                int x = dirs_x[dir];
                int y = dirs_y[dir];
                x += i; y += j;
                if(isPlaceValid(x, y)) {
                    i = x;
                    j = y;
                    mTableData[i][j].isActive = true;
                    break;
                }
            }
        }
    }

    /**
     * Recursive flood fill labelling one four-connected area of active cells with val in tmp; tmp
     * must be 0 everywhere beforehand. Returns false when the start cell is outside, inactive or
     * already labelled.
     */
    private boolean doFloodFill(int i, int j, int val) {
        // Out of bounds
        if(!isPlaceValid(i, j)) return false;

        if(!mTableData[i][j].isActive || mTableData[i][j].tmp != 0) return false;
        mTableData[i][j].tmp = val;

        int dirs_x[] = { -1, 1,  0,  0 };
        int dirs_y[] = {  0, 0, 1, -1 };

        for(int k = 0; k < dirs_x.length;k++) {
            int ii = dirs_x[k] + i;
            int jj = dirs_y[k] + j;
            doFloodFill(ii,jj,val);
        }
        return true;
    }

    /**
     * Builds the table shape from four 8-step walks. If the walks form separate areas, they are
     * joined and mirrored along random axes, then joined and mirrored again if needed. Shapes
     * under 20 active cells recurse, adding more walks on top of the existing cells.
     */
    private void levelGenMakeTableShape() {
        final int PATH_LEN = 8;
        for(int i = 0; i < 4; i++) {
            levelGenCreatePath(PATH_LEN, PATH_LEN);
        }

        levelGenClearTmp();

        // Labels start at 1, so the return value is the number of areas.
        int flood_areas = levelGenFloodFillAreas();
        if(flood_areas >= 2) {
            // Connect them with paths
            levelGenConnectAreas(flood_areas);

            boolean mirrorDiagonal = mRandom.nextBoolean();
            boolean mirrorAntiDiagonal = mRandom.nextBoolean();
            boolean mirrorLeftRight = mRandom.nextBoolean();
            boolean mirrorTopBottom = mRandom.nextBoolean();
            levelGenSymmetry(mirrorLeftRight, mirrorTopBottom, mirrorDiagonal, mirrorAntiDiagonal);
            levelGenClearTmp();

            flood_areas = levelGenFloodFillAreas();
            if(flood_areas >= 2) {
                levelGenConnectAreas(flood_areas);
                levelGenSymmetry(mirrorLeftRight, mirrorTopBottom, mirrorDiagonal, mirrorAntiDiagonal);
            }
        }


        if(countAllActivePlaces() < 20) {
            levelGenMakeTableShape();
        }
    }

    private int countAllActivePlaces() {
        int ret = 0;
        for (int i = 0; i < mMaxTableSize; i++) {
            for (int j = 0; j < mMaxTableSize; j++) {
                if (mTableData[i][j] != null &&
                        mTableData[i][j].isActive)
                    ret++;
            }
        }
        return ret;
    }

    /**
     * Pairs each unpaired target element with the first unpaired goal of the same tag and collects
     * movable elements. The maps and list are not cleared here, so pairings from earlier calls
     * stay and are skipped.
     */
    public void levelGenCalcElementsOfGoals() {
        for(GameElement e : mGameElements) {
            // Connect target
            if(e.getID() == ID_TARGET) {
                if(mGoalForElement.get(e) != null) continue;
                for(Goal g : mGoals) {
                    if(mElementForGoal.get(g) != null) continue;
                    if(g.getTag() != e.getTag()) continue;

                    mGoalForElement.put(e, g);
                    mElementForGoal.put(g, e);
                    break;
                }
            }

            if(e.getID() == ID_MOVABLE_ELEMENT) {
                mAllMovableElements.add(e);
            }
        }
    }

    /**
     * Creates missing TableMapData cells for the whole grid, then reinitialises all of them.
     */
    private void makeTableMap() {
        for(int i = 0; i < mMaxTableSize; i++) {
            for(int j = 0; j < mMaxTableSize; j++) {
                if(tableMapData[i][j] == null) {
                    tableMapData[i][j] = new TableMapData(i, j);
                }
            }
        }

        for(int i = 0; i < mMaxTableSize; i++) {
            for(int j = 0; j < mMaxTableSize; j++) {
                tableMapData[i][j].init();
            }
        }
    }

    /**
     * Type B element placement. For each goal with a paired target on an active cell, the best
     * path intersection adds the elements it needs to nEls. Duplicates at one cell are dropped,
     * interchangeable elements of different tags are merged, and the rest are created from the
     * last best intersection; a RuntimeException there reseeds mRandom and starts over.
     */
    public void levelGenTypeBTick() {
        NeededElement.resetNeededElementsAt();
        getCurrent().createGoals();
        levelGenCalcElementsOfGoals();

        ArrayList<NeededElement> nEls = new ArrayList<>();

        for(Goal g : mGoals) {
            if(mElementForGoal.get(g) == null) continue;
            int iClosest = mElementForGoal.get(g).getTablePosX();
            int jClosest = mElementForGoal.get(g).getTablePosY();

            if(!isPlaceValid(iClosest, jClosest)) continue;
            if(!mTableData[iClosest][jClosest].isActive) continue;

            TableMapData closestTableMapData = tableMapData[iClosest][jClosest];
            if(closestTableMapData == null) continue;

            closestTableMapData.getIntersections(0, g.getTablePosX(), g.getTablePosY());

            if(TableMapData.getBestIntersection() == null) continue;
            TableMapData.getBestIntersection().makeNeededElementsToWall(nEls);
        }


        // For each element, later entries at the same cell are removed, keeping the first.
        ArrayList<NeededElement> toRemoveDuplicates = new ArrayList<>();
        for(NeededElement e : nEls) {
            for(int i = nEls.indexOf(e) + 1; i < nEls.size(); i++) {
                NeededElement e2 = nEls.get(i);
                if(e2.isAtSamePlace(e)) {
                    toRemoveDuplicates.add(e2);
                }
            }
        }

        nEls.removeAll(toRemoveDuplicates);

        ArrayList<NeededElement> exchangableEls = new ArrayList<>();
        ArrayList<NeededElement> elementsToRemove = new ArrayList<>();

        // Check if elements are tageable
        for(NeededElement el : nEls) {
            for(NeededElement el2 : nEls) {
                if(el2 == el) continue;
                if(exchangableEls.indexOf(el) != -1 || exchangableEls.indexOf(el2) != -1)
                    continue;

                // When two elements of different tags can stand in for each other, the first is
                // removed and both are marked so neither joins another pair.
                if (isReusableAs(el, el2)) {
                    elementsToRemove.add(el);
                    exchangableEls.add(el);
                    exchangableEls.add(el2);
                }
            }
        }

        nEls.removeAll(elementsToRemove);

        if(TableMapData.getBestIntersection() != null) {
            try {
                TableMapData.getBestIntersection().createElementsFromPosList(nEls, 0);
            } catch(RuntimeException e) {
                mRandom.setSeed(mRandom.nextInt());
                levelGenTypeBTick();
                return;
            }
            randomizeElementsTypeB();
        }

        createElements();
    }

    /**
     * Moves each movable element, in shuffled order, to the first empty cell it could reach,
     * swapping only IDs and tags; back data stays so goals do not move.
     */
    private void randomizeElementsTypeB() {
        ArrayList<Integer> list = new ArrayList<>();
        for(int i = 0; i < mMaxTableSize; i++) {
            list.add(i);
        }
        Collections.shuffle(list, mRandom);

        ArrayList<TableMapData> possibles = new ArrayList<>();

        for(int i : list) {
            for (int j : list) {
                if(!mTableData[i][j].isActive) continue;
                if(mTableData[i][j].elementID != ID_MOVABLE_ELEMENT) continue;

                tableMapData[i][j].getPossiblePositions(0, possibles);
                if(possibles.size() == 0) continue;

                Collections.shuffle(possibles, mRandom);
                for(TableMapData m : possibles) {
                    int x = m.tablePosX;
                    int y = m.tablePosY;
                    if(mTableData[x][y].elementID != ID_UNUSED_ELEMENT) continue;
                    mTableData[i][j].swapWith(mTableData[x][y], true, false);
                    break;
                }
            }
        }
    }

    /**
     * Defers the position test to TableMapData.isInterchangeable with each element's orientation.
     */
    private boolean isReusableAs(NeededElement e, NeededElement e2) {
        // Cant use same tag
        if(e.tag == e2.tag) return false;

        TableMapData d1, d2;
        d1 = getTableMapData(e.getTablePosX(), e.getTablePosY());
        d2 = getTableMapData(e2.getTablePosX(), e2.getTablePosY());
        return TableMapData.isInterchangeable(e.isHorizontal(), d1, d2, e2.isHorizontal());
    }

    public void levelBMakeElementsForSolvableLevel() {
        createGoals();

        HashMap<Goal, GameElement> elementForTarget = new HashMap<>();
        HashMap<GameElement, Goal> targetForElement = new HashMap<>();
        ArrayList<GameElement> tagableElements = new ArrayList<>();

        for(GameElement e : mGameElements) {
            // Connect target
            if(e.getTag() == -1) continue;
            if(elementForTarget.get(e) != null) continue;
            for(Goal g : mGoals) {
                if(elementForTarget.get(g) != null) continue;
                if(g.getTag() != e.getTag()) continue;

                targetForElement.put(e, g);
                elementForTarget.put(g, e);
            }

            if(e.getID() == ID_MOVABLE_ELEMENT) {
                tagableElements.add(e);
            }
        }
    }

    /**
     * Creates one goal per ID_TARGET_PLACE back element with a tag inside the current table.
     * Hidden cells are included even though inactive, so goals under hidden fields exist from the
     * start.
     */
    public void createGoals() {
        mGoals.clear();
        for (int i = 0; i < mCurrentTableW; i++) {
            for (int j = 0; j < mCurrentTableH; j++) {
                if (!mTableData[i][j].isActive && mTableData[i][j].mHidden == 0) continue;
                if (mTableData[i][j].tagBackElement == -1) continue;
                if (mTableData[i][j].backElementID != ID_TARGET_PLACE) continue;
                Goal g = new Goal(mTableData[i][j].tagBackElement, i, j);
                mGoals.add(g);
            }
        }
    }

    /**
     * Snapshot of element table positions, restored by revertTable, which also moves the actors.
     */
    HashMap<GameElement,Vector2> levelGenBackupTable() {
        HashMap<GameElement, Vector2> ret = new HashMap<>();
        for(GameElement e : mGameElements) {
            ret.put(e, new Vector2(e.getTablePos().x, e.getTablePos().y));
        }
        return ret;
    }

    void revertTable(HashMap<GameElement,Vector2> old) {
        for(GameElement e : old.keySet()) {
            Vector2 pos = old.get(e);
            e.setTablePos((int)pos.x, (int)pos.y);
            e.refreshWorldPos();
        }
    }

    /**
     * Seeds mRandom from levelSeed, draws the palette from the same stream, then picks a size
     * within the stage's inclusive bounds: width 4 to 6 uses nextInt(3) for 4, 5 or 6.
     */
    public void generateLevel(int levelSeed, DifficultyStage stage) {
        mLevelGenSeed = levelSeed;
        mRandom.setSeed(mLevelGenSeed);

        initColors(mRandom.nextInt());

        int maxX = stage.getWidthMin() + mRandom.nextInt(stage.getWidthMax() - stage.getWidthMin() + 1);
        int maxY = stage.getHeightMin() + mRandom.nextInt(stage.getHeightMax() - stage.getHeightMin() + 1);

        mCurrentTableW = maxX;
        mCurrentTableH = maxY;

        mGoals.clear();
        levelGenMakeTableShape();
    }

    /**
     * Joins flood-fill areas. Cells of areas 1 to areas−1 each look for the nearest active cell of
     * another area, and for each area pair only the shortest link by squared distance is kept.
     * Each link is then carved as a staircase path.
     */
    private void levelGenConnectAreas(int areas) {
        class Connection {
            int areaFrom, areaTo;
            Vector2 from, to;
            float dist;
        }
        ArrayList<Connection> connections = new ArrayList<>();

        for(int k = 1; k < areas; k++) {
            for(int i = 0; i < mCurrentTableW; i++) {
                for(int j = 0; j < mCurrentTableH; j++) {
                    if(mTableData[i][j].tmp != k) continue;
                    Vector2 nearest = getNearestForFFArea(k, i, j);

                    if(nearest == null) continue;
                    int a = mTableData[i][j].tmp;
                    int b = mTableData[(int)nearest.x][(int)nearest.y].tmp;

                    Vector2 v = new Vector2(i, j);
                    float distance = v.dst2(nearest);

                    boolean foundConnect = false;
                    for(Connection c : connections) {
                        if((c.areaFrom == a && c.areaTo == b) ||
                                (c.areaFrom == b && c.areaTo == a)) {
                            foundConnect = true;
                            if(c.dist > distance) {
                                c.dist = distance;
                                c.from = v;
                                c.to = nearest;
                            }
                            break;
                        }
                    }

                    if(!foundConnect) {
                        Connection c = new Connection();
                        c.areaFrom = a;
                        c.areaTo = b;
                        c.dist = distance;
                        c.from = v;
                        c.to = nearest;
                        connections.add(c);
                    }
                }
            }
        }

        for(Connection c : connections) {
            int i = (int)c.to.x, j = (int)c.to.y;
            // Both ends of a link get a label above the area labels, so later scans see them as
            // belonging to neither area.
            int mark = 99 - connections.indexOf(c);
            mTableData[i][j].tmp = mark;
            mTableData[(int)c.from.x][(int)c.from.y].tmp = mark;

            int pathX = (int)c.from.x, pathY = (int)c.from.y;
            int endX = (int)c.to.x, endY = (int)c.to.y;
            int dirX, dirY;
            do {
                dirX = (int)Math.signum(endX - pathX);
                dirY = (int)Math.signum(endY - pathY);
                if(endX == pathX && endY == pathY) break;

                // When both axes still differ a random one is stepped, otherwise the remaining
                // axis. From (1,1) to (3,2) the path takes two steps in x and one in y in random
                // order.
                boolean stepAlongX = dirX != 0 && dirY != 0 ? mRandom.nextBoolean() : dirX != 0;
                int ix = stepAlongX ? dirX : 0;
                int iy = stepAlongX ? 0 : dirY;
                pathX += ix;
                pathY += iy;
                mTableData[pathX][pathY].isActive = true;
            } while(true);
        }
    }

    /**
     * Labels each unlabelled active area with 1, 2, … in tmp; tmp must be cleared first.
     */
    private int levelGenFloodFillAreas() {
        int flood_fill_val = 0;
        for(int i = 0; i < mCurrentTableW; i++) {
            for(int j = 0; j < mCurrentTableH; j++) {
                if(!mTableData[i][j].isActive || mTableData[i][j].tmp != 0) continue;
                flood_fill_val++;
                doFloodFill(i, j, flood_fill_val);
            }
        }
        return flood_fill_val;
    }

    private void levelGenClearTmp() {
        for(int i = 0; i < mCurrentTableW; i++) {
            for(int j = 0; j < mCurrentTableH; j++) {
                mTableData[i][j].tmp = 0;
            }
        }
    }

    /**
     * Nearest active cell not labelled val, by squared distance; the first one found wins ties,
     * and null is returned if none exists.
     */
    private Vector2 getNearestForFFArea(int val, int i, int j) {
        float min_distance = 0f;
        Vector2 ret = null;
        Vector2 v = new Vector2(i, j);
        for(int ii = 0; ii < mCurrentTableW; ii++) {
            for(int jj = 0; jj < mCurrentTableH; jj++) {
                if(i == ii && j == jj) continue;
                if(!mTableData[ii][jj].isActive || mTableData[ii][jj].tmp == val) continue;

                Vector2 iVec = new Vector2(ii, jj);
                if(ret == null || iVec.dst2(v) < min_distance) {
                    min_distance = iVec.dst2(v);
                    ret = iVec;
                }
            }
        }
        return ret;
    }

    /**
     * Estimates how many cells the layout must leave empty. Cells in a full 2×2 block get
     * isInSquare; corridor cells (two neighbours, not in a block), junctions beside them and
     * diagonal-hole cells get tmp 1. The largest connected group of marked cells, plus one, is
     * returned, at least 2: a lone corridor of 4 cells gives 5.
     */
    private int levelGenCountEmptyPlacesNeeded() {
        int[] dirs_x = { 0, 1, 1 };
        int[] dirs_y = { 1, 0, 1 };

        for(int i = 0; i < mCurrentTableW; i++) {
            for (int j = 0; j < mCurrentTableH; j++) {
                mTableData[i][j].tmp2 = 0;
                mTableData[i][j].tmp = 1;
            }
        }

        // Mark full 2x2 squares
        for(int i = 0; i < mCurrentTableW; i++) {
            for (int j = 0; j < mCurrentTableH; j++) {
                if (!mTableData[i][j].isActive) continue;

                boolean good = true;
                for (int k = 0; k < dirs_x.length; k++) {
                    if (!isPlaceValid(dirs_x[k] + i, dirs_y[k] + j) || !mTableData[dirs_x[k] + i][dirs_y[k] + j].isActive) {
                        good = false;
                        break;
                    }
                }

                if (good) setTmp2Square(i, j, 2, 2, 1);
            }
        }
        // Clearing tmp wipes the initial 1s, and tmp2 is also zeroed below, so only isInSquare
        // keeps the block marks.
        levelGenClearTmp();

        for(int i = 0; i < mCurrentTableW; i++) {
            for (int j = 0; j < mCurrentTableH; j++) {
                mTableData[i][j].tmp2 = 0;
                if(mTableData[i][j].isActive) {
                    mTableData[i][j].neighborsCount = countNeighbors(i, j);
                }
            }
        }




        int[] neighborDirsX = {  0, 0, -1, 1 };
        int[] neighborDirsY = { -1, 1,  0, 0 };

        for(int i = 0; i < mCurrentTableW; i++) {
            for (int j = 0; j < mCurrentTableH; j++) {

                if(!mTableData[i][j].isActive) continue;

                if(mTableData[i][j].neighborsCount == 2) {
                    if(!mTableData[i][j].isInSquare) {
                        // Straight line
                        mTableData[i][j].tmp = 1;
                    }
                }

                if(mTableData[i][j].neighborsCount < 3)
                    continue;

                boolean good = false;
                for(int k = 0; k < neighborDirsX.length; k++) {
                    int ii = neighborDirsX[k] + i;
                    int jj = neighborDirsY[k] + j;
                    if(!isPlaceValid(ii,jj) || !mTableData[ii][jj].isActive) continue;
                    if(mTableData[ii][jj].neighborsCount != 2) continue;
                    if(mTableData[ii][jj].isInSquare) continue;

                    good = true;
                    break;
                }

                if(good) {
                    mTableData[i][j].tmp = 1;
                }
            }
        }

        for(int i = 0; i < mCurrentTableW; i++) {
            for (int j = 0; j < mCurrentTableH; j++) {
                if(mTableData[i][j].isActive) {
                    boolean good = needsElementForDiagonalHoles(i, j, true);
                    good |= needsElementForDiagonalHoles(i, j, false);

                    if(good)
                        mTableData[i][j].tmp = 1;
                }
            }
        }



        int max_found = 0;
        for(int i = 0; i < mCurrentTableW; i++) {
            for (int j = 0; j < mCurrentTableH; j++) {
                if(mTableData[i][j].isActive &&
                        mTableData[i][j].tmp2 == 0 &&
                        mTableData[i][j].tmp != 0) {
                    // countFloodFill marks visited cells with tmp2 −1, so each group is counted
                    // once, from its first cell in scan order.
                    int found = countFloodFill(i, j, 0);

                    max_found = Math.max(found, max_found);
                    mTableData[i][j].tmp = found;
                }
            }
        }

        return Math.max(1, max_found) + 1;
    }

    /**
     * True when both cells on one diagonal through (i, j) are active and both on the other
     * diagonal are inactive or off the table. mainDiagonal picks which diagonal must be active.
     */
    private boolean needsElementForDiagonalHoles(int i, int j, boolean mainDiagonal) {
        // Check diagonals
        int[] diagonalX = { -1, 1, };
        // mainDiagonal true checks offsets (−1,−1) and (1,1), false checks (−1,1) and (1,−1); the
        // other diagonal negates y.
        int[] diagonalY = { (mainDiagonal ? 1 : -1) * -1,  (mainDiagonal ? 1 : -1) * 1 };

        boolean diagonalActive = true;
        boolean otherDiagonalEmpty = true;

        for(int k = 0; k < diagonalX.length; k++) {
            int x = diagonalX[k] + i;
            int y = diagonalY[k] + j;
            if(diagonalActive && (!isPlaceValid(x, y) || !mTableData[x][y].isActive)) {
                diagonalActive = false;
            }

            x = diagonalX[k] + i;
            y = -diagonalY[k] + j;
            if(otherDiagonalEmpty && (isPlaceValid(x, y) && mTableData[x][y].isActive)) {
                otherDiagonalEmpty = false;
            }
        }

        if(!diagonalActive || !otherDiagonalEmpty) return false;
        return true;
    }

    /**
     * ORs each cell with its mirror. mirrorLeftRight mirrors across the vertical middle,
     * mirrorTopBottom across the horizontal middle, mirrorDiagonal across the main diagonal and
     * mirrorAntiDiagonal across the other diagonal. mirrorAntiDiagonal uses width for both axes and
     * skips mirrors outside the table. Cells are only ever activated.
     */
    private void levelGenSymmetry(boolean mirrorLeftRight, boolean mirrorTopBottom, boolean mirrorDiagonal, boolean mirrorAntiDiagonal) {
        int t_x = mCurrentTableW;
        int t_y = mCurrentTableH;

        if(mirrorLeftRight || mirrorTopBottom) {
            for(int i = 0; i < t_x; i++) {
                for(int j = 0; j < t_y; j++) {
                    if(mirrorLeftRight) {
                        // OR is symmetric, so each mirrored pair ends equal whichever cell of the
                        // pair is visited first.
                        mTableData[i][j].isActive |= mTableData[t_x - i - 1][j].isActive;
                    }
                    if(mirrorTopBottom) {
                        mTableData[i][j].isActive |= mTableData[i][t_y - j - 1].isActive;
                    }
                }
            }
        }


        // Mirror
        if(mirrorDiagonal || mirrorAntiDiagonal) {
            for(int i = 0; i < t_x; i++) {
                for(int j = 0; j < t_y; j++) {
                    if(mirrorDiagonal) {
                        mTableData[i][j].isActive |= mTableData[j][i].isActive;
                    }

                    // The anti-diagonal uses width for both axes: in a 5-wide table, cell (1,0)
                    // pairs with (4,3).
                    int mI = t_x - j - 1;
                    int mJ = t_x - i - 1;
                    if(mirrorAntiDiagonal && isPlaceValid(mI, mJ)) {
                        mTableData[i][j].isActive |= mTableData[mI][mJ].isActive;
                    }
                }
            }
        }
    }

    /**
     * Swaps each active cell's element data with a random other active cell while back data stays;
     * targets are excluded when includeTargets is false. A cell keeps swapping, up to 10 times,
     * until neither of the two cells has an element tag equal to its back tag, where two −1 values
     * count as equal.
     */
    private void levelGenShuffleTable(boolean includeTargets) {
        for(int i = 0; i < mCurrentTableW; i++) {
            for (int j = 0; j < mCurrentTableH; j++) {
                if (!mTableData[i][j].isActive || (!includeTargets && mTableData[i][j].elementID == ID_TARGET))
                    continue;

                int tries = 0;
                while (true) {
                    int x = mRandom.nextInt(mCurrentTableW);
                    int y = mRandom.nextInt(mCurrentTableH);

                    if (i == x && j == y) continue;
                    if (!isPlaceValid(x, y)) continue;
                    if (!mTableData[x][y].isActive || (!includeTargets && mTableData[x][y].elementID == ID_TARGET))
                        continue;

                    mTableData[i][j].swapWith(mTableData[x][y], true, false);
                    if ((mTableData[x][y].tagBackElement != mTableData[x][y].tag &&
                            mTableData[i][j].tagBackElement != mTableData[i][j].tag) ||
                            ++tries >= 10)
                        break;
                }

            }
        }
    }

    /**
     * Marks an xC×yC block from (i, j), skipping cells outside the table.
     */
    private void setTmp2Square(int i, int j, int xC, int yC, int tmpVal) {
        for(int x = i; x < i + xC; x++) {
            for(int y = j; y < j + yC; y++) {
                if(!isPlaceValid(x, y)) continue;
                mTableData[x][y].tmp2 = tmpVal;
                mTableData[x][y].isInSquare = true;
            }
        }
    }

    /**
     * Depth-first count of connected cells with tmp ≠ 0 and tmp2 0, starting at (i, j); visited
     * cells get tmp2 −1. val is the running total, and a start cell already visited returns it
     * unchanged.
     */
    private int countFloodFill(int i, int j, int val) {
        if(mTableData[i][j].tmp2 != 0) return val;

        int[] dirs_x = {  0, 0, 1, -1 };
        int[] dirs_y = { 1, -1,  0, 0 };

        val++;
        mTableData[i][j].tmp2 = -1;

        for(int k = 0; k < dirs_x.length;k++) {
            int ii = dirs_x[k] + i;
            int jj = dirs_y[k] + j;
            if(!isPlaceValid(ii,jj) || !mTableData[ii][jj].isActive) continue;
            if(mTableData[ii][jj].tmp2 != 0) continue;
            if(mTableData[ii][jj].tmp == 0) continue;
            val = countFloodFill(ii,jj,val);
        }
        return val;
    }

    /**
     * Active orthogonal neighbours of an active cell; 0 for inactive or outside cells.
     */
    private int countNeighbors(int i, int j) {
        if(!isPlaceValid(i, j)) {
            return 0;
        }
        if(!mTableData[i][j].isActive) return 0;

        int ret = 0;
        int[] dirs_x = {  0, 0, 1, -1 };
        int[] dirs_y = { 1, -1,  0, 0 };

        for(int k = 0; k < dirs_x.length;k++) {
            int ii = dirs_x[k] + i;
            int jj = dirs_y[k] + j;
            if(isPlaceValid(ii, jj) && mTableData[ii][jj].isActive) ret++;
        }
        return ret;
    }

    /**
     * Nothing happens at level 1 or below. Without animation the previous level loads at once;
     * with it, the camera slides out and mPrevLevelMoveInAction loads and slides in.
     */
    public void gotoPrevLevel(boolean animate) {
        if(LevelProvider.instance().getCurrentLevel() <= 1) {
            return;
        }

        mCurrentLevel = this;
        if(!animate) {
            resetLevel();
            LevelProvider.instance().prevLevel();
            int level = LevelProvider.instance().getCurrentLevel();
            loadLevel(level);
            createElements();

            mCurrentLevel = this;
            return;
        }

        mLevelTransitionAnimating = true;

        SequenceAction actions = new SequenceAction();
        actions.addAction(new MoveCameraAction(mCamera, mCamera.position.x, 3000f, mPrevLevelAnimDuration, Interpolation.sineIn));

        mBackgroundParticles.setGlobalVelocity(0, -10, 0, 100);
        actions.addAction(mPrevLevelMoveInAction);
        mStage.addAction(actions);
    }

    public boolean isLevelTransitionAnimating() {
        return mLevelTransitionAnimating;
    }

    /**
     * Sets mLevelTransitionAnimating when the sequence is built, not when it runs, and the caller
     * must add the returned action to a stage. The camera ends at y 5000 before switching to the
     * menu.
     */
    public Action getActionMoveCameraGotoMainMenu() {
        mLevelTransitionAnimating = true;
        SequenceAction actions = new SequenceAction();
        actions.addAction(new MoveCameraAction(mCamera, mCamera.position.x, 5000, mNextLevelAnimDuration, Interpolation.sineOut));
        actions.addAction(new Action() {
            @Override
            public boolean act(float delta) {
                mCamera.position.y = 5000f;
                mCamera.update();
                SquareGame.gotoMainMenu();
                return true;
            }
        });
        actions.addAction(mMarkLevelTransitionEnd);

        mBackgroundParticles.setGlobalVelocity(0, 10, 0, 100.1f);
        return actions;
    }

    /**
     * Stores time and moves under the level number current at the time of the call.
     */
    private void saveLevelCompletedData() {
        LevelProvider.instance().getPlayerProfile().
                markLevelCompleted(LevelProvider.instance().getCurrentLevel(), mTimeElapsedSec, mMovesMade);
    }

    /**
     * Records the completion for the current level before the level number advances. With an ad
     * due, the camera slides out, the ad is shown after 0.65 s and its callbacks queue
     * mNextLevelMoveInAction; otherwise the move-in follows directly.
     */
    public void gotoNextLevel(boolean animate, boolean requestAd) {
        mCurrentLevel = this;

        saveLevelCompletedData();

        if(!animate) {
            resetLevel();
            LevelProvider.instance().nextLevel();

            int level = LevelProvider.instance().getCurrentLevel();
            loadLevel(level);
            mGUI.refreshLevelNumberText();
            createElements();

            mCurrentLevel = this;
            return;
        }

        mLevelTransitionAnimating = true;

        mBackgroundParticles.setGlobalVelocity(0, -2.8f, 0, -100.1f);

        SequenceAction actions = new SequenceAction();
        actions.addAction(new MoveCameraAction(mCamera, mCamera.position.x, -2200f, mNextLevelAnimDuration,
                Interpolation.sineIn));

        if(requestAd && LevelProvider.instance().isAdNeededBeforeLevel(LevelProvider.instance().getCurrentLevel())) {
            Action adAction = new Action() {
                @Override
                public boolean act(float delta) {
                    SquareGame.showInterstitialAd(mOnAdFinished, mOnAdFailed);
                    return true;
                }
            };

            DelayAction actionWithDelay = new DelayAction();
            actionWithDelay.setAction(adAction);
            actionWithDelay.setDuration(0.65f);

            mGUI.showAdText(true);
            actions.addAction(actionWithDelay);
        } else {
            actions.addAction(mNextLevelMoveInAction);
        }

        actions.addAction(mMarkLevelTransitionEnd);
        mStage.addAction(actions);
    }

    /**
     * Only the batch is disposed here.
     */
    public void onDispose() {
        mBatch.dispose();
    }

    /**
     * Rebuilds element and connected links from element positions over the current table; back
     * element links are left alone. Cells under elements are also made active unless hidden.
     */
    public void refreshTableElements() {
        for(int i = 0; i < mCurrentTableW; i++) {
            for(int j = 0; j < mCurrentTableH; j++) {
                mTableData[i][j].connected = null;
                mTableData[i][j].element = null;
            }
        }

        for(GameElement e : mGameElements) {
            setTableElementAt(e.getTablePos(), e);
        }
    }

    /**
     * Every 0.05 s tries up to 999 random cells and directions and makes one non-user shift from
     * the first cell whose element has free room that way. nextInt(W+1) can pick a cell one past
     * the edge, which isPlaceValid rejects.
     */
    private void tickAutoPlay(float deltaTime) {
        autoplaytime += deltaTime;
        if(autoplaytime > 0.05f) {
            autoplaytime = 0f;
        } else return;

        int maxLoops = 999;
        ArrayList<Integer> l = new ArrayList<>();
        for(int i = 1; i <= 4; i++) {
            l.add(Integer.valueOf(i));
        }

        while(true) {
            Collections.shuffle(l);

            if(--maxLoops < 0) break;

            int i = mRandom.nextInt(mCurrentTableW + 1);
            int j = mRandom.nextInt(mCurrentTableH + 1);

            if(!isPlaceValid(i, j)) continue;
            for(Integer index : l) {
                int dir = index;
                int x = DragDirection.getX(dir);
                int y = DragDirection.getY(dir);
                if(!isPlaceValid(i + x, j + y)) continue;
                if(countDraggablePlacesInDirection(i, j, x, y) > 0) {
                    GameElement e = getElementAtTablePos(i, j, false);
                    if(e == null) continue;
                    refreshTableElements();
                    shiftInDirection(e, dir, false, null);
                    return;
                }
            }
        }
    }

    /**
     * After 0.25 s the action counts mAnimationsCount down by one per act and ends when it reaches
     * 0.
     */
    public void editorResetLevelComplete() {
        mIsLevelComplete = false;
        mStage.addAction(Actions.delay(0.25f, new Action() {
            @Override
            public boolean act(float delta) {
                if(mAnimationsCount > 0) {
                    mAnimationsCount--;
                }

                return mAnimationsCount == 0;
            }
        }));
    }

    /**
     * Links each cell holding a direction element to its neighbour in that direction; cells
     * pointing off the table get no link. Several cells may point at one cell, and
     * directionalMovePrev keeps the last link written.
     */
    public void generateDirectionalMap() {
        for(int i = 0; i < mCurrentTableW; i++) {
            for(int j = 0; j < mCurrentTableH; j++) {
                mTableData[i][j].directionalMove = mTableData[i][j].directionalMovePrev = null;
            }
        }

        for(int i = 0; i < mCurrentTableW; i++) {
            for(int j = 0; j < mCurrentTableH; j++) {
                GameElement dir = getBackElementAtTablePos(i, j);
                if(dir == null) continue;
                if(dir.getID() != ID_DIRECTION_ELEMENT) continue;

                int direction = dir.getTag();
                int x = DragDirection.getX(direction) + i;
                int y = DragDirection.getY(direction) + j;

                if(isPlaceValid(x, y)) {
                    mTableData[i][j].directionalMove = mTableData[x][y];
                    mTableData[x][y].directionalMovePrev = mTableData[i][j];
                }
            }
        }

        // Find tiles that move their elements towards each other
        calculateOppositeDirectionalTableData();
    }

    private boolean checkOppositePath(TableData d) {
        return checkOppositePath(d, new ArrayList<TableData>());
    }

    private boolean checkOppositePath(TableData d, ArrayList<TableData> cache) {
        if(d == null) {
            return false;
        }

        if(cache.indexOf(d) >= 0)
            return true;

        cache.add(d);

        if(d.getDirectionAt() != DragDirection.DRAG_NONE)
            mLastDirection = d.getDirectionAt();

        if(d.directionalMove != null) {
            if(DragDirection.isOpposite(d.directionalMove.getDirectionAt(), mLastDirection)) {
                return true;
            }
            return checkOppositePath(d.directionalMove, cache);
        }

        GameElement elementAt = getElementAtTablePos(d.mTablePosX, d.mTablePosY, true);
        if(elementAt != null) {
            int x = DragDirection.getX(mLastDirection);
            int y = DragDirection.getY(mLastDirection);
            return checkOppositePath(getTableData(d.mTablePosX + x, d.mTablePosY + y), cache);
        }

        return false;
    }

    /**
     * Collects cells from d along directionalMove links; the final cell without a link is not
     * included, and a revisited cell ends a cycle.
     */
    private void getPathFrom(TableData d, ArrayList<TableData> ret) {
        if(d.directionalMove == null) {
            return;
        }

        if(ret.indexOf(d) >= 0) {
            // Cycle, end
            return;
        }

        ret.add(d);
        getPathFrom(d.directionalMove, ret);
    }

    // Return which elements did we move?
    private ArrayList<GameElement> shiftInDirectionOneStep(GameElement e, int direction, ArrayList<GameElement> blackListed) {
        if(countDraggablePlacesInDirection(e.getTablePos(), direction) == 0) {
            return null;
        }

        int tablePosX = e.getTablePosX();
        int tablePosY = e.getTablePosY();
        int x = DragDirection.getX(direction);
        int y = DragDirection.getY(direction);

        ArrayList<GameElement> list = new ArrayList<>();
        GameElement e_next;
        do {
            e_next = getElementAtTablePos(tablePosX, tablePosY, false);

            // A blacklisted element already moved in this pass, so the run stops before it.
            if(blackListed.indexOf(e_next) >= 0) break;
            if(e_next != null) {
                list.add(e_next);
            }

            TableData d1 = getTableData(tablePosX, tablePosY);

            if(d1 != null && d1.directionalMove != null) {
                // countFreeSpaceBetweenOpposite returns −1 without an opposite, so only a full gap
                // between opposing conveyors cancels the move.
                if(countFreeSpaceBetweenOpposite(d1) == 0) {
                    list.clear();
                    break;
                }
            }

            tablePosX += x;
            tablePosY += y;

            if(!isPlaceValid(tablePosX, tablePosY)) break;
            if(!mTableData[tablePosX][tablePosY].isActive) break;
        } while(e_next != null);

        if(list.size() > 0) {
            for(GameElement e2 : list) {
                Vector2 pos = getElementPos(e2.getTablePosX() + x, e2.getTablePosY() + y);
                MoveToAction actionMove = new MoveToAction();
                actionMove.setActor(e2);
                actionMove.setDuration(0.05f);
                actionMove.setPosition(pos.x, pos.y);
                mAnimationsCount++;
                mMoveTileAnimCount++;

                SequenceAction actions = new SequenceAction();
                actions.addAction(actionMove);
                actions.addAction(new Action() {
                    @Override
                    public boolean act(float delta) {
                        if (mAnimationsCount > 0)
                            mAnimationsCount--;
                        if (mMoveTileAnimCount > 0)
                            mMoveTileAnimCount--;
                        e2.refreshWorldPos();
                        refreshTableElements();
                        mIsDirectionMoveScheduled = true;
                        scheduleGoalsCheck();
                        return true;
                    }
                });

                mStage.addAction(actions);
                e2.setTablePos(e2.getTablePosX() + x, e2.getTablePosY() + y);
            }
        }
        // Refresh table with the new positions before the animations finish
        refreshTableElements();
        return list;
    }

    /**
     * Walks a chain from its far end back to d, so the front element moves first and makes room
     * for those behind; an element moved once in this pass is skipped.
     */
    private void doMovePathFrom(TableData d) {
        ArrayList<TableData> ret = new ArrayList<>();
        getPathFrom(d, ret);
        // Reverse it

        Collections.reverse(ret);
        ArrayList<GameElement> blackListed = new ArrayList<>();
        for(TableData cur : ret) {
            GameElement e_to_move = cur.getElementAt();

            if(blackListed.indexOf(e_to_move) >= 0) continue;
            if(e_to_move == null) continue;
            if(!e_to_move.isMovable()) continue;

            int dir = cur.getDirectionAt();
            if(dir == DragDirection.DRAG_NONE) {continue;
            }

            ArrayList<GameElement> newList = shiftInDirectionOneStep(e_to_move, dir, blackListed);
            if(newList != null) {
                blackListed.addAll(newList);
            }
        }
    }

    /**
     * Starts a push from every chain head, a cell with an outgoing link and none incoming; closed
     * loops have no head and are not started here. The result is true in every case.
     */
    private boolean checkDirectionalTiles() {
        mDirectionalMoveStart.clear();

        // Find every tile that has dest but no source and push elements
        for(int i = 0;i < mCurrentTableW; i++) {
            for(int j = 0; j < mCurrentTableH; j++) {
                if(mTableData[i][j].directionalMovePrev == null &&
                        mTableData[i][j].directionalMove != null) {
                    mDirectionalMoveStart.add(mTableData[i][j]);
                }
            }
        }

        for(TableData d : mDirectionalMoveStart) {
            doMovePathFrom(d);
        }

        return true;
    }

    /**
     * Follows links from init, or steps along startDirection where a cell has none, until a cell
     * whose direction opposes startDirection (returned) or a cell with another direction or off
     * the table (null). With (1,0) right, (2,0) plain and (3,0) left it returns (3,0).
     */
    private TableData findOppositeTableData(TableData init, int iPos, int jPos, int startDirection) {
        TableData prev = init.directionalMove;
        if(prev == null) {
            iPos += DragDirection.getX(startDirection);
            jPos += DragDirection.getY(startDirection);
            prev = getTableData(iPos, jPos);
            if(prev == null) return null;
        }

        if(DragDirection.isOpposite(startDirection, prev.getDirectionAt())) {
            return prev;
        } else if(prev.getDirectionAt() != DragDirection.DRAG_NONE){
            // Other direction
            return null;
        }

        return findOppositeTableData(prev, iPos, jPos, startDirection);
    }

    /**
     * Pairs conveyor cells that push toward each other; a cell already paired is skipped, so each
     * belongs to at most one pair.
     */
    private void calculateOppositeDirectionalTableData() {
        mOppositeDirectionalTableData.clear();
        for(int i = 0; i < mCurrentTableW; i++) {
            for(int j = 0; j < mCurrentTableH; j++) {
                TableData table = getTableData(i, j);
                if(table.directionalMove == null) continue;
                if(mOppositeDirectionalTableData.get(table) != null) continue;
                TableData opp = findOppositeTableData(table, i, j, table.getDirectionAt());
                if(opp == null) continue;
                if(mOppositeDirectionalTableData.get(opp) != null) continue;
                mOppositeDirectionalTableData.put(table, opp);
                mOppositeDirectionalTableData.put(opp, table);
            }
        }
    }

    /**
     * Free cells strictly between a conveyor cell and its opposite along its direction, or −1
     * without an opposite. With (1,0) right and (4,0) left and one element on (2,0) or (3,0), it
     * gives 2 − 1 = 1.
     */
    private int countFreeSpaceBetweenOpposite(TableData tableSrc) {
        TableData tableDest = mOppositeDirectionalTableData.get(tableSrc);
        if(tableDest == null) {
            // No such thing
            return -1;
        }

        int startDirection = tableSrc.getDirectionAt();
        int i = tableSrc.mTablePosX, j = tableSrc.mTablePosY;
        int dirx = DragDirection.getX(startDirection);
        int diry = DragDirection.getY(startDirection);

        int occupiedSpacesCount = 0, allActiveSpacesCount = 0;
        while(true) {
            TableData current = getTableData(i, j);
            if(current == tableDest) break;

            if(current != tableSrc) {
                allActiveSpacesCount++;

                if (getElementAtTablePos(i, j, true) != null) {
                    occupiedSpacesCount++;
                }
            }

            i += dirx;
            j += diry;
        }

        return allActiveSpacesCount - occupiedSpacesCount;
    }

    /**
     * Runs once animations settle: it returns at once while a link rebuild is pending, while
     * animations run, or when the count equals the last seen value. Otherwise elements get
     * onMoveCompleted, conveyors push after a move, and unless isGameEnd is set or the level is
     * already complete or has no goals, every goal is tested and completion starts the end
     * animation.
     */
    public void checkGoalsState(boolean isGameEnd) {
        if(mIsTableRefreshNeeded) return;
        if(mPrevAnimationsCount == mAnimationsCount ||
                mAnimationsCount != 0) {
            mPrevAnimationsCount = mAnimationsCount;
            return;
        }

        for(GameElement e : mGameElements) {
            e.onMoveCompleted(mIsMoveMade);
        }

        for(GameElement e : mBackElements) {
            e.onMoveCompleted(mIsMoveMade);
        }

        if(mIsMoveMade || mIsDirectionMoveScheduled) {
            checkDirectionalTiles();

            mIsDirectionMoveScheduled = false;
        }

        if(mIsMoveMade) {
            mIsMoveMade = false;
        }

        if(isGameEnd || mIsLevelComplete || mGoals.size() == 0) {
            mPrevAnimationsCount = mAnimationsCount;
            return;
        }
        mIsLevelComplete = true;
        for(Goal g : mGoals) {
            g.checkCompleted(this);
            if(!g.isCompleted()) {
                mIsLevelComplete = false;
                break;
            }
        }

        if(mIsLevelComplete) {
            Gdx.app.log("LEVEL COMPLETE", "GOALS " + mGoals.size());
            Gdx.app.log("LEVEL COMPLETE", "IS END ANIMATING " + mLevelTransitionAnimating);

            Achievement.onLevelComplete(LevelProvider.instance().getCurrentLevel());

            doLevelCompleteAnim();
        }

        mPrevAnimationsCount = mAnimationsCount;
    }

    /**
     * End timeline from now: menu closed, palette darkening at 0.6 s, one particle burst per goal
     * at 0.3 s, 1.0 s, 1.7 s and so on, and the end screenshot fading in at 1.5 s.
     */
    private void doLevelCompleteAnim() {
        if(mGUI.isMenuActive()) {
            mGUI.toggleMenu();
        }

        float startDelay = 1.5f;

        DelayAction a = new DelayAction(startDelay);
        a.setAction(new Action() {
            @Override
            public boolean act(float delta) {
                mGUI.fadeInLevelEndScreenShot();
                return true;
            }
        });

        mStage.addAction(a);

        SoundPlayer.instance().playDelayedSound(Assets.instance().getLevelFinishedSound(), 0.8f, 0.15f);

        DelayAction delayChangeColors = new DelayAction(0.6f);
        delayChangeColors.setAction(new Action() {
            @Override
            public boolean act(float delta) {
                setLevelEndColorScheme();
                return true;
            }
        });

        mStage.addAction(delayChangeColors);

        for(Goal g : mGoals) {
            float goalDelay = mGoals.indexOf(g) * 0.7f + 0.3f;

            DelayAction delay = new DelayAction(goalDelay);
            delay.setAction(new Action() {
                @Override
                public boolean act(float delta) {
                    // getElementPos gives a cell corner; the 90 offset puts the burst near the
                    // middle of the 188-unit cell.
                    Vector2 pos = getElementPos(g.getTablePosX(), g.getTablePosY());
                    float margin = 90f;
                    pos.x += margin;
                    pos.y += margin;
                    addParticleSystem("particles/p_end", 2f, pos, Level.getCurrent().getColorForTag(g.getTag()));
                    return true;
                }
            });

            mStage.addAction(delay);
        }
    }

    /**
     * Loads an effect with the asset atlas, scales and places it, and overwrites the first tint
     * stop of every emitter with the colour's RGB; render updates it and disposes it once
     * complete.
     */
    private void addParticleSystem(String path, float scale, Vector2 pos, Color color) {
        ParticleEffect e = new ParticleEffect();

        e.load(Gdx.files.internal(path), Assets.instance().getAtlas());
        e.scaleEffect(scale);
        e.setPosition(pos.x, pos.y);

        for(ParticleEmitter emitter : e.getEmitters()) {
            float[] col = emitter.getTint().getColors();
            col[0] = color.r;
            col[1] = color.g;
            col[2] = color.b;
        }

        e.start();
        mParticleEffects.add(e);
    }

    /**
     * Draws two glow sprites with the camera's projection only, without its view translation, so
     * they stay centred on screen wherever the camera is. f maps the fade value 0…1 to 0.4…1 and
     * scales both alphas; the previous projection is restored.
     */
    public void drawBackGradient() {

        float f = getCurrent().getLevelEndFadeValue();
        f = 0.6f * f + 0.4f;

        Matrix4 prev = mBatch.getProjectionMatrix().cpy();
        mViewport.apply();
        mBatch.setProjectionMatrix(mCamera.projection);

        Color largeBgCenter = mColorScheme.get(3);
        Color largeBgEdge = mColorScheme.get(6);

        mBatch.setColor(largeBgCenter.r, largeBgCenter.g, largeBgCenter.b, 0.5f * f);
        float width = mCamera.viewportWidth;
        float height = mCamera.viewportHeight;
        mBatch.draw(Assets.instance().getGlowSmall(), -width / 2, -height / 2, width, height);

        float s = 1.8f;
        mBatch.setColor(largeBgEdge.r, largeBgEdge.g, largeBgEdge.b, 0.34f * f);
        mBatch.draw(Assets.instance().getGlowSmall(), -width * s / 2, -0.5f * height * s / 2, width * s, height * s);
        mBatch.setProjectionMatrix(prev);
    }

    /**
     * Clears to the background colour and draws gradient and particles before the board; particles
     * use the GUI camera.
     */
    public void renderBackground() {
        Gdx.gl.glClearColor(mBackgroundColor.r, mBackgroundColor.g, mBackgroundColor.b, 1);
        Gdx.gl.glClear( GL20.GL_COLOR_BUFFER_BIT );

        mBatch.begin();

        if(!LevelProvider.instance().getPlayerProfile().isFlatTheme()) {
            drawBackGradient();
        }

        mGUIViewport.apply();
        mBatch.setProjectionMatrix(mGUICamera.projection);

        mBackgroundParticles.draw(mBatch, 0.5f);

        mBatch.end();
    }

    /**
     * Per-frame order: input ticker, background, camera centring, fades, pending link rebuild,
     * timer, stage acts, frame, back, main and front stages, glows, particles, debug drawing, end
     * effects, GUI and hidden fields.
     */
    public void render() {
        // While conveyor moves run the ticker is held at 0.001; after the last one it counts down
        // by one frame's time, ending the input block on the next frame and dropping the dragged
        // element.
        if(mMoveTileAnimCount > 0) {
            mMoveTileCompleteTicker = 0.001f;
        } else if(mMoveTileCompleteTicker > 0f) {
            mMoveTileCompleteTicker -= Gdx.graphics.getDeltaTime();
            if(mMoveTileCompleteTicker <= 0f) {
                mElementDragged = null;
                mMoveTileCompleteTicker = 0f;
            }
        }

        renderBackground();

        // Centring runs before the stages act, so camera actions on mStage act after it in the
        // same frame.
        centerTable();

        mLevelEndFadeValue = Utils.shiftTowards(mLevelEndFadeValue, mIsLevelComplete ? 0f : 1f, 0.007f);

        if (mIsAutoPlayEnabled) {
            tickAutoPlay(Gdx.graphics.getDeltaTime());
        }

        // Links are rebuilt before the stages act, after the previous frame's moves landed.
        if (mIsTableRefreshNeeded) {
            mIsTableRefreshNeeded = false;
            refreshTableElements();
        }

        if (!mIsLevelComplete && !mLevelTransitionAnimating)
            mTimeElapsedSec += Gdx.graphics.getDeltaTime();

        float deltaTime = Gdx.graphics.getDeltaTime();

        mCamera.update();
        mBatch.setProjectionMatrix(mCamera.projection);
        mStage.act(deltaTime);
        mStageBackElements.act(deltaTime);
        mStageFrontElements.act(deltaTime);
        renderBackLayer(deltaTime);
        mStageBackElements.draw();
        mStage.draw();
        mStageFrontElements.draw();

        mBatch.begin();

        for (GameElement e : mBackElements) {
            e.drawGlow(mBatch, 1.0f);
        }

        for(GameElement e : mGameElements) {
            e.drawGlow(mBatch, 1.0f);
        }

        if(mIsEditing) {
            dbgDrawHiddenFields();
        }

        mParticleEffectController.act();
        mParticleEffectController.draw(mBatch);

        Tutorials.instance().draw(mBatch, 1.0f);

        mBatch.end();

        if(mShapeRenderer == null) {
            mShapeRenderer = new ShapeRenderer();
        }

        if(mRenderDebug) {
            mShapeRenderer.setProjectionMatrix(mCamera.combined);
            mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        }

        {
            // Colour fade with a step of 0.3 per second of frame time; the debug pass also draws
            // each palette entry as a circle.
            float step = Gdx.graphics.getDeltaTime() * 0.3f;
            int i = 0;
            for (Color c : mColorScheme) {
                Color target = mColorSchemeTarget.get(i);
                i++;
                c.r = Utils.shiftTowards(c.r, target.r, step);
                c.g = Utils.shiftTowards(c.g, target.g, step);
                c.b = Utils.shiftTowards(c.b, target.b, step);

                if(mRenderDebug) {
                    mShapeRenderer.setColor(c);
                    mShapeRenderer.circle((i + 0.1f) * 150f, -150, 75);
                }
            }
        }

        refreshColorsFromScheme();

        if(mRenderDebug) {
            mShapeRenderer.end();
        }

        if(mRenderDebug) {
            mBatch.begin();
            mBatch.enableBlending();
            Sprite squareTile = Assets.instance().getPSharp();
            // Fixed seed keeps debug colours stable; each tmp label reseeds it, giving one colour
            // per label.
            Random r = new Random(1212);
            for (int i = 0; i < mCurrentTableW; i++) {
                for (int j = 0; j < mCurrentTableH; j++) {
                    if (!mTableData[i][j].isActive) continue;

                    Vector2 pos = getElementPos(i, j);
                    if (mTableData[i][j].tmp2 > 0) {
                        float c = mTableData[i][j].tmp2 / 8f;
                        mBatch.setColor(c, c, c, 0.7f);
                        mBatch.draw(squareTile, pos.x, pos.y, GameElement.TILE_W, GameElement.TILE_H);
                    }

                    float L = 90;
                    mGUI.dbgPrintText(mBatch, pos.x + 50f, pos.y + L - 40f + 50f, i + ", " + j);
                    mGUI.dbgPrintText(mBatch, pos.x , pos.y + L + 125f, "." + mTableData[i][j].neighborsCount);

                    if (mTableData[i][j].tmp != 0) {
                        r.setSeed(mTableData[i][j].tmp);
                        float rr = r.nextFloat();
                        mBatch.setColor(rr, r.nextFloat(), r.nextFloat() * rr, 0.7f);
                        mBatch.draw(squareTile, pos.x, pos.y, GameElement.TILE_W, GameElement.TILE_H);
                    }
                }
            }

            // Debug print possible move places
            Sprite iconPalette = Assets.instance().getIconPalette();
            for(Vector2 vec : mMovePossiblePlaces) {
                int indx = mMovePossiblePlaces.indexOf(vec);
                Vector2 vecTransform =  getElementPos((int)vec.x, (int)vec.y);
                iconPalette.setPosition(vecTransform.x, vecTransform.y - 80);
                iconPalette.draw(mBatch);
                mGUI.dbgPrintText(mBatch, vecTransform.x, vecTransform.y + 90f - 35f, String.valueOf(mMovePossiblePlacesDepth.get(indx)));
            }

            mBatch.end();

            if(mDBGPlayStep != null)
                mDBGPlayStep.debugDraw(mBatch, mShapeRenderer);
        }

        if(mRenderDebug) {
            if(isPlaceValid((int)mTouchDownTablePos.x, (int)mTouchDownTablePos.y)) {
                ArrayList<TableMapData> dataPos = TableMapData.getWhereCanGoFrom((int)mTouchDownTablePos.x,
                        (int)mTouchDownTablePos.y);
                if(dataPos != null) {
                    for(TableMapData d : dataPos) {
                        d.drawPlaceOnly(mShapeRenderer);
                    }
                }

                TableMapData tmp = tableMapData[(int)mTouchDownTablePos.x][(int)mTouchDownTablePos.y];
                if(tmp != null) {
                    tmp.debugDraw(mShapeRenderer, 0);
                }
            }

            if(TableMapData.possibleIntersections.size() > 0) {
                for(TableMapData.Intersection i : TableMapData.possibleIntersections) {
                    i.debugDraw(mShapeRenderer);
                }
            }
        }

        if(mParticleEffects.size() > 0) {
            mBatch.begin();
            for (ParticleEffect e : mParticleEffects) {
                e.update(deltaTime);
                e.draw(mBatch);
            }

            // Backward index loop, so removals do not skip entries.
            for(int i = mParticleEffects.size() - 1; i >= 0; i--) {
                ParticleEffect e = mParticleEffects.get(i);
                if(e.isComplete()) {
                    e.dispose();
                    mParticleEffects.remove(e);
                }
            }
            mBatch.end();
        }

        mGUIViewport.apply();
        mGUI.act(deltaTime);
        mGUI.draw(false);
        Tutorials.instance().drawTextArea(mBatch, 1.0f, mGUIViewport.getWorldWidth());

        mHiddenFields.act();
    }

    /**
     * Editor view of hidden cells: each gets a square in palette colour 0 with its element's
     * sprite on top.
     */
    private void dbgDrawHiddenFields() {
        for(int i = 0; i < mMaxTableSize; i++) {
            for(int j = 0; j < mMaxTableSize; j++) {
                TableData d = mTableData[i][j];
                if(d == null) continue;
                if(d.mHidden != 0) {
                    Vector2 pos = getElementPos(d.mTablePosX, d.mTablePosY);
                    float fieldDim = 198;

                    Sprite square = Assets.instance().getSquareTile();
                    square.setColor(getColorFromScheme(0));
                    square.setPosition(pos.x, pos.y);
                    square.setSize(fieldDim, fieldDim);
                    square.draw(mBatch);


                    GameElement e = d.getElementAt();
                    if (e != null) {
                        Sprite sprite = e.getSprite();
                        if (sprite != null) {
                            Color c = e.getColor();
                            if(c == null)
                                e.setColor(Color.WHITE);
                            sprite.setPosition(pos.x, pos.y);
                            sprite.setColor(c);
                            sprite.draw(mBatch);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the border when the cache is empty: each cell checks its eight neighbours (up is j+1)
     * and adds inner fills, outer corners, straight edges and inner corners, placed half a cell
     * (94 units) off the cell corner. Each frame the frame stage is then drawn tinted by the back
     * tile colour at 0.75 alpha.
     */
    private void renderBackLayer(float deltaTime) {
        if(mFrameElements.size() == 0) {
            Sprite sprite = Assets.instance().getEdge();
            Sprite spriteCorner = Assets.instance().getEdgeCorner();
            Sprite spriteCornerOut = Assets.instance().getEdgeCornerOut();
            Sprite spriteBackInner = Assets.instance().getBackInner();
            Vector2 v = new Vector2(188f, 188f);

            final double coef = 1.0;
            v.x *= coef;
            v.y *= coef;

            Vector2 v2 = new Vector2(v.x / 2f, v.y / 2f);
            for(int i = 0; i < mCurrentTableW; i++) {
                for(int j = 0; j < mCurrentTableH; j++) {
                    boolean me = isPlaceValid(i, j) && mTableData[i][j].isActive;
                    boolean down = isPlaceValid(i, j - 1) && mTableData[i][j - 1].isActive;
                    boolean up = isPlaceValid(i, j + 1) && mTableData[i][j + 1].isActive;
                    boolean left = isPlaceValid(i - 1, j) && mTableData[i - 1][j].isActive;
                    boolean upLeft = isPlaceValid(i - 1, j + 1) && mTableData[i - 1][j + 1].isActive;
                    boolean downLeft = isPlaceValid(i - 1, j - 1) && mTableData[i - 1][j - 1].isActive;
                    boolean right = isPlaceValid(i + 1, j) && mTableData[i + 1][j].isActive;
                    boolean upRight = isPlaceValid(i + 1, j + 1) && mTableData[i + 1][j + 1].isActive;
                    boolean downRight = isPlaceValid(i + 1, j - 1) && mTableData[i + 1][j - 1].isActive;


                    Vector2 posT = getElementPos(i, j);
                    if(me && left && up && upLeft) {
                        addFrameElement(spriteBackInner, posT.x - v2.x, posT.y + v2.x, v2.x, v2.y, v.x, v.y, 1f, 1f, 0f);
                    }

                    if(me && !down && !left) {
                        // Left down
                        addFrameElement(spriteCorner, posT.x - v2.x, posT.y - v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, 90f);
                    }
                    if(me && !up && !left) {
                        // Left up
                        addFrameElement(spriteCorner, posT.x - v2.x, posT.y + v2.y, v2.x, v2.y, v.x, v.y, -1f, -1f, 180f);
                    }
                    if(me && !down && !right) {
                        // Right down
                        addFrameElement(spriteCorner, posT.x + v2.x, posT.y - v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, 180f);
                    }
                    if(me && !up && !right) {
                        // Right up
                        addFrameElement(spriteCorner, posT.x + v2.x, posT.y + v2.y, v2.x, v2.y, v.x, v.y, 1f, -1f, 180f);
                    }

                    // Edges
                    if(me && up && !left && !upLeft) {
                        // left
                        addFrameElement(sprite, posT.x - v2.x, posT.y + v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, 0f);
                    }
                    if(me && up && !right && !upRight) {
                        // right
                        addFrameElement(sprite, posT.x + v2.x, posT.y + v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, 180f);
                    }

                    if(me && left && !down && !downLeft) {
                        // down
                        addFrameElement(sprite, posT.x - v2.x, posT.y - v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, 90f);
                    }
                    if(me && left && !up && !upLeft) {
                        // up
                        addFrameElement(sprite, posT.x - v2.x, posT.y + v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, -90f);
                    }



                    /// Inner corner
                    if(me && up && left && !upLeft) {
                        // corner upper left
                        addFrameElement(spriteCornerOut, posT.x - v2.x, posT.y + v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, -90f);
                    }

                    if(me && down && left && !downLeft) {
                        // corner lower left
                        addFrameElement(spriteCornerOut, posT.x - v2.x, posT.y - v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, 0f);
                    }

                    if(me && up && right && !upRight) {
                        // corner upper right
                        addFrameElement(spriteCornerOut, posT.x + v2.x, posT.y + v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, -180f);
                    }

                    if(me && down && right && !downRight) {
                        // corner lower right
                        addFrameElement(spriteCornerOut, posT.x + v2.x, posT.y - v2.y, v2.x, v2.y, v.x, v.y, 1f, 1f, 90f);
                    }
                }
            }
        }

        mBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        // mBackTileColor is palette entry 0 itself, so this alpha is written into the palette.
        mBackTileColor.a = 0.75f;
        mBatch.setColor(mBackTileColor);
        mStageFrame.act(deltaTime);
        mStageFrame.draw();
    }

    private void addFrameElement(Sprite sprite, float x, float y, float originX, float originY, float width, float height, float scaleX, float scaleY, float rotation) {
        FrameElement fe = new FrameElement(sprite, x, y, originX, originY, width, height, scaleX, scaleY, rotation);
        mFrameElements.add(fe);
        mStageFrame.addActor(fe);
    }

    public static Vector3 screenToWorld(int x, int y, Level level) {
        Vector3 v = new Vector3(x, y, 0);
        v = level.mCamera.unproject(v);
        return v;
    }

    /**
     * Returns fractional table coordinates; callers floor them.
     */
    public static Vector2 screenToTable(int x, int y, Level level) {
        Vector3 v = new Vector3(x, y, 0);
        v = level.mCamera.unproject(v);
        return level.worldToTable(v);
    }

    public Vector3 getScreenDimensionsInWorldSpace() {
        return screenToWorld(mViewport.getScreenWidth(), mViewport.getScreenHeight(), this);
    }

    /**
     * Cells are 188 world units apart: (2,3) maps to (376, 564), the cell's corner.
     */
    public static Vector2 getElementPos(int i, int j) {
        return new Vector2(i * 188f, j * 188f);
    }

    /**
     * Includes hidden cells; an empty table leaves the minimum above the maximum.
     */
    public void calculateTableBounds() {
        mTableMinX = mMaxTableSize;
        mTableMaxX = 0;

        mTableMinY = mMaxTableSize;
        mTableMaxY = 0;

        for(int i = 0; i < mMaxTableSize; i++) {
            for(int j = 0; j < mMaxTableSize; j++) {
                if(mTableData[i][j] == null) continue;
                if(!mTableData[i][j].isActive && mTableData[i][j].mHidden == 0) continue;

                mTableMinX = Math.min(mTableMinX, i);
                mTableMaxX = Math.max(mTableMaxX, i);

                mTableMinY = Math.min(mTableMinY, j);
                mTableMaxY = Math.max(mTableMaxY, j);
            }
        }
    }

    public Vector2 mapTableToWorldPos(int i, int j) {
        return getElementPos(i, j);
    }

    /**
     * Floors to whole world units, then divides: (400, 200) gives about (2.13, 1.06).
     */
    private Vector2 worldToTable(Vector3 v) {
        Vector2 v2 = new Vector2();
        v2.x = ((float)Math.floor(v.x)) / 188f;
        v2.y = ((float)Math.floor(v.y)) / 188f;
        return v2;
    }

    /**
     * Centres the camera on the table bounds and zooms to fit at least 4×4 cells plus margin, then
     * widens one axis to the screen aspect. Cells 0–4 by 0–6 centre at (470, 658) with a 1128 ×
     * 1598 view; on a 1080×1920 screen (aspect 0.5625) the height grows to about 2005.
     */
    public void centerTable() {
        calculateTableBounds();

        float tW = (mTableMaxX - mTableMinX + 1.0f);
        float tH = (mTableMaxY - mTableMinY + 1.0f);

        mCameraCenter.x = mTableMinX * 188f + tW * 188f / 2;
        mCameraCenter.y = mTableMinY * 188f + tH * 188f / 2;

        float min_pos_x = 4;
        float min_pos_y = 4;

        tW = Math.max(tW, min_pos_x);
        tH = Math.max(tH, min_pos_y);

        float screenAspectRatio = (float)mViewport.getScreenWidth() / mViewport.getScreenHeight();

        mCamera.viewportWidth = (tW + 1f) * 188f;
        mCamera.viewportHeight = (tH + 1.5f) * 188f;

        float cameraAspectRatio = mCamera.viewportWidth / mCamera.viewportHeight;
        if(cameraAspectRatio < screenAspectRatio) {
            // Adjust on x axis
            mCamera.viewportWidth = mCamera.viewportHeight * screenAspectRatio;
        } else if(cameraAspectRatio > screenAspectRatio) {
            // Adjust on y axis
            mCamera.viewportHeight = mCamera.viewportWidth / screenAspectRatio;
        }

        mCamera.position.set(mCameraCenter.x, mCameraCenter.y, 0);
        mCamera.update();
    }

    public Vector3 getCameraPosition() {
        return mCamera.position;
    }

    /**
     * Called when table needs to be refreshed (e. g. on resize)
     */
    public void onResize(int width, int height) {
        // The GUI camera's y is scaled by height over the shorter side: 1080×1920 gives about
        // 1778.
        mViewport.update(width, height);
        mGUIViewport.update(width, height);
        mGUI.onResize();

        mGUICamera.position.set(0, height * 1000f / Math.min(width, height), 0);
        mGUICamera.update();
        centerTable();
    }

    /**
     * Ignored while input is locked or animations run. Picks the element whose corner is within
     * 900 world units of the touch point shifted back by half a cell, and records the touched cell
     * for debug drawing; on a completed level no drag starts.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if(isInputLocked()) {
            return false;
        }

        if(mAnimationsCount != 0) {
            return false;
        }

        mWasDrag = false;
        // With the menu open, a touch the GUI does not handle closes it.
        if(mGUI.isMenuActive()) {
            if(!mGUI.touchDown(screenX, screenY, pointer, button)) {
                mGUI.toggleMenu();
            }
        }
        mGUI.touchDown(screenX, screenY, pointer, button);

        mElementDragged = null;
        mDragDirection = DragDirection.DRAG_NONE;

        final float grabDistance = 900;
        Vector2 pos = screenToTable(screenX, screenY, this);
        mDragStartPos = mCamera.unproject(new Vector3(screenX, screenY, 0));
        mDragStarted = true;

        int tX = (int)Math.floor(pos.x);
        int tY = (int)Math.floor(pos.y);
        mTouchDownTablePos.x = tX;
        mTouchDownTablePos.y = tY;

        if(isPlaceValid(tX, tY)) {
            TableData data = getTableData(tX, tY);
            if(data != null) {
                if (data.directionalMove != null) {

                }
            }
        }

        if(mIsLevelComplete) {
            mDragStarted = false;
            return false;
        }

        mElementDragged = getClosestElement(screenX, screenY, grabDistance);
        return false;
    }

    /**
     * A touch that did not shift anything counts as a tap: outside a transition, the tutorial is
     * told and the nearest back element within 243 units gets onTap.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if(isInputLocked()) {
            return false;
        }

        mGUI.touchUp(screenX, screenY, pointer, button);


        if(mGUI.isMenuActive()) {
            return false;
        }

        if(mIsLevelComplete) {
            return false;
        }

        if(mAnimationsCount != 0) {
            return false;
        }

        if(!mWasDrag) {
            if(mLevelTransitionAnimating) {
                // Animating, ignore input
            } else {
                Tutorials.instance().onTap();

                GameElement closestBackElem = getClosestBackElement(screenX, screenY, 243.0f);

                if (closestBackElem != null) {
                    closestBackElem.onTap();
                }
            }
        }

        return false;
    }

    /**
     * Nearest back element within tolerance of the touch point, shifted back by half a cell to
     * compare against element corners; null if none qualifies.
     */
    private GameElement getClosestBackElement(float screenX, float screenY, float tolerance) {
        Vector3 pos = mCamera.unproject(new Vector3(screenX, screenY, 0));
        pos.x -= 94f;
        pos.y -= 94f;

        GameElement closestElem = null;
        float closestDistance = 0;
        for(GameElement e : mBackElements) {

            float dst = pos.dst(e.getPositionVector3());

            if(closestElem == null || dst < closestDistance) {
                if(dst <= tolerance) {
                    closestElem = e;
                    closestDistance = dst;
                }
            }
        }
        return closestElem;
    }

    /**
     * Same search over foreground elements, skipping those on inactive cells such as hidden ones.
     */
    private GameElement getClosestElement(float screenX, float screenY, float tolerance) {
        Vector3 pos = mCamera.unproject(new Vector3(screenX, screenY, 0));
        pos.x -= 94f;
        pos.y -= 94f;

        GameElement closestElem = null;
        float closestDistance = 0;
        for(GameElement e : mGameElements) {
            if(e == null) continue;
            TableData d = getTableData(e.getTablePos());
            if(d == null) continue;
            if(!d.isActive) continue;
            float dst = pos.dst(e.getPositionVector3());

            if(closestElem == null || dst < closestDistance) {
                if(dst <= tolerance) {
                    closestElem = e;
                    closestDistance = dst;
                }
            }
        }
        return closestElem;
    }

    /**
     * Activates an empty, inactive cell and drops the frame cache.
     */
    public boolean editorCreateEmptyPlaceAt(int i, int j) {
        if(!isPlaceValid(i, j)) return false;

        if(mTableData[i][j].isActive || mTableData[i][j].element != null)
            return false;

        mTableData[i][j].isActive = true;
        mFrameElements.clear();
        mStageFrame.clear();
        return true;
    }

    /**
     * Removes the foreground element at or covering the cell. isCompletlyEmpty also clears the
     * back element and hidden mark; includeEmpty additionally deactivates the cell. Returns
     * whether anything changed.
     */
    public boolean editorDeleteAtRowCol(int i, int j, boolean includeEmpty, boolean isCompletlyEmpty) {
        if(!isPlaceValid(i, j)) return false;

        boolean removed = false;
        GameElement e = getElementAtTablePos(i, j, true);

        if(e != null) {
            e.remove();
            mGameElements.remove(e);
            mBackElements.remove(e);
            removed = true;
        }

        mTableData[i][j].element = null;
        if (mTableData[i][j].connected != null) {
            mTableData[i][j].connected.element = null;
            mTableData[i][j].connected = null;
            removed = true;
        }

        if(isCompletlyEmpty) {
            mTableData[i][j].backElementID = ID_UNUSED_ELEMENT;
            mTableData[i][j].tagBackElement = -1;
            if(mTableData[i][j].backElement != null) {
                mBackElements.remove(mTableData[i][j].backElement);
                mTableData[i][j].backElement.remove();
                mTableData[i][j].backElement = null;
            }
            mTableData[i][j].mHidden = 0;
        }

        if(includeEmpty) {
            removed |= mTableData[i][j].isActive;
            mTableData[i][j].isActive = false;
            removed |= mTableData[i][j].backElementID != ID_UNUSED_ELEMENT;
            mTableData[i][j].backElementID = ID_UNUSED_ELEMENT;
            if(mTableData[i][j].backElement != null) {
                mBackElements.remove(mTableData[i][j].backElement);
                mTableData[i][j].backElement.remove();
                mTableData[i][j].backElement = null;
            }
            mTableData[i][j].tagBackElement = -1;
            mTableData[i][j].mHidden = 0;
        }

        mFrameElements.clear();
        mStageFrame.clear();

        return removed;
    }

    /**
     * Editor placement of a copy of e. A hidden-field prototype stores its tag as mHidden and
     * deactivates the cell; a background prototype replaces the cell's back element; anything else
     * replaces the foreground element. Copies are made by reflection, so element classes need an
     * accessible no-argument constructor; on failure the stack trace is printed and false
     * returned.
     */
    public boolean editorPutElementToPlace(GameElement e, int i, int j) {
        if(!isPlaceValid(i, j)) return false;

        mIsMoveMade = true;
        mFrameElements.clear();
        mStageFrame.clear();

        if(e.getID() == ID_HIDDEN_FIELD) {
            mTableData[i][j].mHidden = e.getTag();
            mTableData[i][j].isActive = false;

            mHiddenFields.reset();
            mHiddenFields.scanForHiddenFields();

            generateDirectionalMap();
            return true;
        } else if (e.isBackground()) {
            if(mTableData[i][j].backElement != null) {
                mBackElements.remove(mTableData[i][j].backElement);
                mTableData[i][j].backElement.remove();
                mTableData[i][j].backElement = null;
                mTableData[i][j].backElementID = ID_UNUSED_ELEMENT;
                mTableData[i][j].tagBackElement = -1;
            }

            try {
                GameElement g = e.getClass().newInstance();
                g.copyFrom(e);
                g.setTablePos(i, j);
                g.refreshWorldPos();
                g.getColor().a = 0.9f;
                mBackElements.add(g);

                if(g.isRenderInFront()) {
                    mStageFrontElements.addActor(g);
                } else {
                    mStageBackElements.addActor(g);
                }

                if(!mTableData[i][j].isActive) {
                    mTableData[i][j].isActive = true;
                }

                mTableData[i][j].backElement = g;
                mTableData[i][j].getFromElement();
                return true;
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        } else {
            // Foreground element, remove old and add new
            generateDirectionalMap();
            GameElement elementAt = getElementAtTablePos(i, j, true);

            if(elementAt != null) {
                editorDeleteAtRowCol(i, j, false, false);
            }

            {
                try {
                    GameElement g = e.getClass().newInstance();
                    g.copyFrom(e);
                    g.setTablePos(i, j);
                    g.refreshWorldPos();
                    mGameElements.add(g);

                    mStage.addActor(g);

                    if(!mTableData[i][j].isActive) {
                        mTableData[i][j].isActive = true;
                    }
                    // A placeholder ID; getFromElement below replaces it with the copy's real ID
                    // and tag.
                    mTableData[i][j].elementID = ID_MOVABLE_ELEMENT;
                    mTableData[i][j].element = g;
                    mTableData[i][j].getFromElement();

                    mHiddenFields.reset();
                    mHiddenFields.scanForHiddenFields();
                    return true;
                } catch (InstantiationException e1) {
                    e1.printStackTrace();
                    return false;
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * With no drag running, this event only records a start point, and a drag starts only if
     * touchDown picked an element. Once the pointer moves past half a tile's diagonal, the
     * dominant axis sets the direction (positive y is DRAG_DOWN on the y-down camera) and one
     * shift is made. The drag state then resets, so a continued drag can shift again after the
     * animation ends.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if(isInputLocked()) {
            return false;
        }

        if(mGUI.isMenuActive()) {
            return false;
        }

        if(mIsLevelComplete) {
            return false;
        }

        if(mAnimationsCount != 0) {
            return false;
        }

        if(!mDragStarted) {
            mDragDirection = DragDirection.DRAG_NONE;
            Vector2 pos = screenToTable(screenX, screenY, this);
            mDragStartPos = mCamera.unproject(new Vector3(screenX, screenY, 0));

            if(!isPlaceValid((int)Math.floor(pos.x), (int)Math.floor(pos.y))) {
                return false;
            }

            mDragStarted = mElementDragged != null;
            return false;
        }

        Vector3 pos = mCamera.unproject(new Vector3(screenX, screenY, 0));

        if(mDragDirection == DragDirection.DRAG_NONE) {
            // Can be drag
            Vector2 v = new Vector2(pos.x - mDragStartPos.x, pos.y - mDragStartPos.y);

            Vector2 pieceDim = new Vector2(GameElement.TILE_W, GameElement.TILE_H);

            if(v.len() > pieceDim.len() / 2f) {
                // Should be drag - set the drag direction
                final float len = v.len();
                v.x /= len;
                v.y /= len;

                boolean horizontal = Math.abs(v.x) > Math.abs(v.y);

                if(horizontal) {
                    mDragDirection = v.x > 0 ? DragDirection.DRAG_RIGHT : DragDirection.DRAG_LEFT;
                } else {
                    mDragDirection = v.y > 0 ? DragDirection.DRAG_DOWN : DragDirection.DRAG_UP;
                }

                if(mDragDirection != DragDirection.DRAG_NONE && mElementDragged != null) {
                    mDragStartTablePos.x = mElementDragged.getTablePos().x;
                    mDragStartTablePos.y = mElementDragged.getTablePos().y;
                }
            }
        }

        if(mElementDragged != null && mDragDirection != DragDirection.DRAG_NONE) {
            refreshTableElements();

            // A tutorial may take the swipe, in which case nothing moves.
            boolean isTutorial = Tutorials.instance().onSwipe(mElementDragged, mDragDirection);
            if(!isTutorial) {
                shiftInDirection(mElementDragged, mDragDirection, true, null);
                mWasDrag = true;
            }
            mDragDirection = DragDirection.DRAG_NONE;
            mDragStarted = false;
        }
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    /**
     * The anchor cell gets the element; for a larger element only the far corner cell (i+sizeX−1,
     * j+sizeY−1) gets a connected link back, so a 2×1 element at (3,4) links (4,4). Hidden cells
     * stay inactive.
     */
    private void setTableElementAt(Vector2 vec, GameElement e) {
        int i = (int)vec.x; int j = (int)vec.y;
        if(!isPlaceValid(i, j)) return;

        mTableData[i][j].element = e;
        if(mTableData[i][j].mHidden == 0)
            mTableData[i][j].isActive = true;
        if(e.mSizeX > 1 || e.mSizeY > 1) {
            TableData data = mTableData[i][j];

            i += e.mSizeX - 1;
            j += e.mSizeY - 1;
            if(!isPlaceValid(i, j)) return;
            mTableData[i][j].connected = data;
        }
    }

    private void scheduleTableRefresh() {
        mIsTableRefreshNeeded = true;
    }

    /**
     * Moves e by mult cells. Without animation, position and links change at once. With animation
     * the table position changes only after the delayed move finishes, and the link rebuild waits
     * for render. Moving right with mult 3 shifts the actor 564 units.
     */
    private void moveElementInDirection(final GameElement e, int direction, float time, Interpolation interpolation, float delay, int mult, boolean animate) {
        final int iDir = DragDirection.getX(direction) * mult;
        final int jDir = DragDirection.getY(direction) * mult;

        if(!animate) {
            e.setTablePos(e.getTablePosX() + iDir, e.getTablePosY() + jDir);
            e.refreshWorldPos();
            refreshTableElements();
            return;
        }

        Vector2 pos = getElementPos(iDir, jDir);
        pos.add(e.getX(), e.getY());

        MoveToAction action = new MoveToAction();
        action.setPosition(pos.x, pos.y);
        action.setDuration(time);
        action.setInterpolation(interpolation);
        DelayAction delayAction = new DelayAction(delay);

        mAnimationsCount++;
        e.addAction(
                Actions.sequence(
                        delayAction, action, new Action() {
                            @Override
                            public boolean act(float delta) {
                                e.setTablePos(e.getTablePosX() + iDir, e.getTablePosY() + jDir);
                                Level.this.scheduleTableRefresh();
                                if (mAnimationsCount > 0)
                                    mAnimationsCount--;
                                return true;
                            }
                        })
        );
    }

    /**
     * Slides the camera out, rebuilds actors from the stored IDs and slides back. Moves change
     * positions and links, not elementID, so the rebuild restores the layout last loaded,
     * generated or edited.
     */
    public void restartLevel() {

        final float prevY = mCamera.position.y;

        mLevelTransitionAnimating = true;
        SequenceAction actions = new SequenceAction();
        actions.addAction(new MoveCameraAction(mCamera, mCamera.position.x, 4000f, mPrevLevelAnimDuration, Interpolation.sineOut));
        Action loadNext = new Action() {
            @Override
            public boolean act(float delta) {
                createElements();
                mTimeElapsedSec = 0f;
                mCamera.position.y = 4000f;
                mCamera.update();
                MoveCameraAction moveCameraAction =
                        new MoveCameraAction(mCamera, mCamera.position.x, prevY, mPrevLevelAnimDuration, Interpolation.sineOut);
                mStage.addAction(Actions.sequence(moveCameraAction, mMarkLevelTransitionEnd));
                mBackgroundParticles.setGlobalVelocity(0, 15, 0, -60f);
                return true;
            }
        };

        actions.addAction(loadNext);
        mStage.addAction(actions);
    }

    /**
     * Instant shift: each element on the line from startElement gets its own free count ahead
     * before anything moves, then all move. A row [A, _, B, _] shifted right gives A 2 free cells
     * and B 1, ending [_, _, A, B]. Returns whether anything moved.
     */
    public boolean shiftInDirectionNoAnim(GameElement startElement, int direction) {
        if (startElement == null) return false;

        if (countDraggablePlacesInDirection(startElement.getTablePos(), direction) == 0) {
            return false;
        }

        int tablePosX = startElement.getTablePosX();
        int tablePosY = startElement.getTablePosY();
        int x = DragDirection.getX(direction);
        int y = DragDirection.getY(direction);

        ArrayList<GameElement> elementsToMove = new ArrayList<>();
        ArrayList<Integer> placesToMove = new ArrayList<>();
        do {
            GameElement toMove = getElementAtTablePos(tablePosX, tablePosY, false);
            if (toMove != null) {
                int placesMovable = countDraggablePlacesInDirection(toMove.getTablePos(), direction);
                if(placesMovable > 0) {
                    elementsToMove.add(toMove);
                    placesToMove.add(placesMovable);
                }
            }

            tablePosX += x;
            tablePosY += y;
        } while (isPlaceValid(tablePosX, tablePosY) && mTableData[tablePosX][tablePosY].isActive);

        for(GameElement e : elementsToMove) {
            int dt = placesToMove.get(elementsToMove.indexOf(e));
            e.setTablePos(e.getTablePosX() + x * dt,
                    e.getTablePosY() + dt * y);
            e.setPosition(getElementPos(e.getTablePosX(), e.getTablePosY()));
        }

        refreshTableElements();

        // No animations were queued; the counter is forced to 0 so checks can run.
        mAnimationsCount = 0;
        return elementsToMove.size() > 0;
    }

    /**
     *
     * @param startElement Element to move
     * @param direction direction
     */
    private void shiftInDirection(GameElement startElement, int direction, boolean isUserMove, Action callback) {
        if(mAnimationsCount > 0) return;
        if(direction == DragDirection.DRAG_NONE) return;
        if(!startElement.isMovableInDirection(direction)) return;

        int placesMovable = countDraggablePlacesInDirection(startElement.getTablePos(), direction);
        if(placesMovable == 0) {
            if(isUserMove) {
                mDragDirection = DragDirection.DRAG_NONE;
            }
            return;
        }

        // The test uses the conveyor's own step, not the swipe direction.
        TableData swipeFrom = getTableData(startElement.getTablePos());
        if(swipeFrom != null && swipeFrom.directionalMove != null) {
            int startX = swipeFrom.mTablePosX;
            int startY = swipeFrom.mTablePosY;
            TableData swipeTo = swipeFrom.directionalMove;
            int endX = swipeTo.mTablePosX;
            int endY = swipeTo.mTablePosY;
            int canMoveTo = countDraggablePlacesInDirection(startX, startY, endX - startX, endY - startY);
            if(canMoveTo > 0) {
                return;
            }
        }


        animateSwipe(startElement, direction, placesMovable);
        mMovesMade++;
        mIsMoveMade = true;
        int tablePosX = startElement.getTablePosX();
        int tablePosY = startElement.getTablePosY();
        GameElement prevElement = startElement;
        int x = DragDirection.getX(direction);
        int y = DragDirection.getY(direction);
        float animTime = 0.12f;
        float animAdd = 0.007f;
        float delay = 0f;
        SoundPlayer.instance().playDelayedSound(Assets.instance().getRandomTickSound(), 0.99f, 0.19f);
        while(isPlaceValid(tablePosX, tablePosY) && mTableData[tablePosX][tablePosY].isActive) {
            TableData d1 = getTableData(tablePosX, tablePosY);
            if(d1 != null) {
                GameElement e = d1.backElement;
                if(e != null) {
                    // Circle targets never block here; other back elements may block this
                    // direction.
                    if(e.getID() != ID_CIRCLE_TARGET) {
                        if(e.isBlockingMoveThrough(x, y)) break;
                    }
                }
            }

            if(prevElement != null) {
                if(!prevElement.isMovable()) break;
                GameElement eClosest = getBackElementAtTablePos(prevElement.getTablePos());
                if(prevElement != startElement && eClosest != null) {
                    if(eClosest.isBlockingMoveThrough(x, y)) break;
                }
                placesMovable = countDraggablePlacesInDirection(prevElement.getTablePos(), direction);

                if(GAME_MODE_MAX_SHIFT == 1) {
                    moveElementInDirection(prevElement, direction, animTime, Interpolation.sineOut, delay, placesMovable, isUserMove);
                } else {
                    moveElementInDirection(prevElement, direction, animTime, Interpolation.sineOut, delay, placesMovable, isUserMove);
                }

                delay += animAdd;
            }

            tablePosX += x;
            tablePosY += y;

            GameElement movedElement = prevElement;
            prevElement = getElementAtTablePos(tablePosX, tablePosY, false);

            if(GAME_MODE_MAX_SHIFT != 1) {
                if(prevElement == movedElement || (prevElement == null && !(isPlaceValid(tablePosX, tablePosY) &&
                        mTableData[tablePosX][tablePosY].isActive &&
                        mTableData[tablePosX][tablePosY].connected != null &&
                        mTableData[tablePosX][tablePosY].connected.element != null))) break;
            }
        }


        // delay grows only when an element moves, so the callback is scheduled only after a real
        // move.
        if(callback != null && delay > 0f) {
            DelayAction delayAction = new DelayAction();
            delayAction.setAction(callback);
            delayAction.setDuration(delay + animTime);
            mStage.addAction(delayAction);
        }
    }

    private void animateSwipe(GameElement startElement, int direction, int placesMovable) {
    }

    /**
     * checkMultiple also returns the element whose far corner is this cell.
     */
    public GameElement getElementAtTablePos(int i, int j, boolean checkMultiple) {
        if(!isPlaceValid(i, j)) return null;

        GameElement ret = mTableData[i][j].element;
        if(checkMultiple && ret == null) {
            if(mTableData[i][j].connected != null) {
                return mTableData[i][j].connected.element;
            }
        }

        return ret;
    }

    /**
     * Bounds are the current table size, not the 15×15 grid.
     */
    public boolean isPlaceValid(int i, int j) {
        return i >= 0 && j >= 0 && i < mCurrentTableW && j < mCurrentTableH;
    }

    private int countDraggablePlacesInDirection(Vector2 pos, int direction) {
        return countDraggablePlacesInDirection((int)pos.x, (int)pos.y,
                DragDirection.getX(direction), DragDirection.getY(direction));
    }

    /**
     * Counts empty cells from (tableX, tableY) stepping (x, y), passing over movable elements and
     * stopping at the edge, an inactive cell, a blocking back element, or an element, linked or
     * not, that cannot move that way. The current cell's circle-target back element does not
     * block, but the next-cell check applies to all back elements. A zero step or an outside start
     * gives 0.
     */
    private int countDraggablePlacesInDirection(int tableX, int tableY, int x, int y) {
        if(!isPlaceValid(tableX, tableY)) return 0;
        if(x == 0&& y == 0) return 0;

        int num_of_places = 0;
        do {
            if(!isPlaceValid(tableX, tableY)) return num_of_places;
            if(!mTableData[tableX][tableY].isActive) return num_of_places;
            GameElement background = mTableData[tableX][tableY].backElement;

            if(background != null && background.getID() != ID_CIRCLE_TARGET) {
                if(background.isBlockingMoveThrough(x, y)) return num_of_places;
            }

            GameElement e = mTableData[tableX][tableY].element;

            if(e != null && (!e.isMovableInDirection(x, y) || !e.isMovable())) {
                return num_of_places;
            }

            TableData m = mTableData[tableX][tableY].connected;
            GameElement connectedElement = m != null ? m.element : null;
            boolean isConnected = m != null && connectedElement != null;

            if(connectedElement != null && !connectedElement.isMovableInDirection(x, y)) {
                return num_of_places;
            }

            if(!isConnected && mTableData[tableX][tableY].element == null) {
                num_of_places++;
            }

            tableX += x;
            tableY += y;

            if(!isPlaceValid(tableX, tableY)) continue;

            background = mTableData[tableX][tableY].backElement;
            if(background != null && background.isBlockingMoveThrough(x, y)) {
                return num_of_places;
            }
        } while(true);
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        Vector2 pos = screenToTable(screenX, screenY, this);
        mGUI.mouseMoved(screenX, screenY);

        if(!isPlaceValid((int)Math.floor(pos.x), (int)Math.floor(pos.y))) {
            return false;
        }

        return false;
    }

    private GameElement getElementAtTablePos(Vector2 vec) {
        return getElementAtTablePos((int)vec.x, (int) vec.y, true);
    }

    private GameElement getElementAtTablePos(TableData data) {
        return getElementAtTablePos(data.mTablePosX, data.mTablePosY, true);
    }

    /**
     * Direction codes shared with direction elements' tags; the camera is y-down, so DRAG_UP is −1
     * in y.
     */
    public static class DragDirection {
        public static final int DRAG_NONE = 0;
        public static final int DRAG_LEFT = 1;
        public static final int DRAG_RIGHT = 2;
        public static final int DRAG_UP = 3;
        public static final int DRAG_DOWN = 4;

        public static final String[] DIRECTION_NAME = {
                "no",
                "left",
                "right",
                "up",
                "down",
        };

        public static final int[] ALL_DIRECTIONS = {
                DRAG_LEFT,
                DRAG_RIGHT,
                DRAG_UP,
                DRAG_DOWN
        };

        /**
         * Adds the two unit vectors: LEFT and RIGHT sum to (0,0). DRAG_NONE paired with itself
         * also sums to (0,0).
         */
        public static boolean isOpposite(int d1, int d2) {
            int x = getX(d1) + getX(d2);
            int y = getY(d1) + getY(d2);
            return x == 0 && y == 0;
        }

        /**
         * dirY 0 gives RIGHT for dirX 1 and LEFT otherwise, including (0,0); only input with both
         * parts non-zero yields DRAG_NONE.
         */
        public static int getDirection(int dirX, int dirY) {
            if(dirY == 0) {
                return dirX == 1 ? DRAG_RIGHT : DRAG_LEFT;
            } else if(dirX == 0) {
                return dirY == 1 ? DRAG_DOWN : DRAG_UP;
            }
            return DRAG_NONE;
        }

        public static int getX(int drag_dir) {
            return drag_dir == DRAG_RIGHT ? 1 :
                    drag_dir == DRAG_LEFT ? -1 : 0;
        }

        public static int getY(int drag_dir) {
            return drag_dir == DRAG_UP ? -1 :
                    drag_dir == DRAG_DOWN ? 1 : 0;
        }

        public static boolean isHorizontal(int dir) {
            return dir == Level.DragDirection.DRAG_RIGHT ||
                    dir == Level.DragDirection.DRAG_LEFT;
        }

        public static boolean isVertical(int dir) {
            return dir == Level.DragDirection.DRAG_UP ||
                    dir == Level.DragDirection.DRAG_DOWN;
        }
    }

    public Runnable getOnSkipLevelAdSuccess() {
        return mOnSkipLevelAdSuccess;
    }

    public Runnable getOnSkipLevelAdFailed() {
        return mOnSkipLevelAdFailed;
    }

    /**
     * After the skip-level ad succeeds, play moves on to the next level with animation and without
     * requesting another ad.
     */
    Runnable mOnSkipLevelAdSuccess = new Runnable() {
        @Override
        public void run() {
            gotoNextLevel(true, false);
        }
    };

    Runnable mOnSkipLevelAdFailed = new Runnable() {
        @Override
        public void run() {
            mGUI.showSkipLevelAdFailedText();
        }
    };

    public float getLevelEndFadeValue() {
        return mLevelEndFadeValue;
    }

    public Color getTileColorDarker() {
        return mColorScheme.get(3);
    }

    public Color getTileColor() {
        return mTileColor;
    }

    /**
     * Only a change from disabled to enabled notifies striped elements with this tag; a missing
     * entry counts as disabled.
     */
    public void setStripedEnabled(boolean enabled, int tag) {
        boolean wasEnabled = mCircleWithTagEnabled.get(tag) != null && mCircleWithTagEnabled.get(tag);
        mCircleWithTagEnabled.put(tag, enabled);

        if(enabled && !wasEnabled) {
            for(GameElement e : mGameElements) {
                if(e.getID() != ID_STRIPED) continue;
                if(e.getTag() != tag) continue;
                e.onUnlocked(true);
            }
        }
    }

    public boolean isStripedEnabled(int tag) {
        if(mCircleWithTagEnabled.get(tag) == null) return false;
        return mCircleWithTagEnabled.get(tag);
    }

    public float getTimeElapsed() {
        return mTimeElapsedSec;
    }

    public boolean isLevelComplete() {
        return mIsLevelComplete;
    }

    public void setEditing(boolean v) {
        mIsEditing = v;
    }

    public static boolean isLevelTypeValid(int type) {
        return type == LevelType.A_ALMOST_FULL ||
                type == LevelType.B_ALMOST_EMPTY;
    }
}
