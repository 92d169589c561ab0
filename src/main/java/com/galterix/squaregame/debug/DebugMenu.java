/*
 * Builds a debug and level-editor overlay as a scene2d stage drawn over the game, whose buttons
 * and text fields act on Level.getCurrent() and LevelProvider. A flow of toggle and action buttons
 * is placed by layoutButtons, which only onResize calls, so buttons keep their default positions
 * until the first resize. Turning on Edit hides the other buttons and shows a 48-unit palette of
 * element types plus three mode buttons. Those buttons set mEditorState, which decides what a
 * touch on the level grid does. Touches go to the stage widgets first, and only unhandled touches
 * and long enough drags edit the grid while both the debug and edit flags are on.
 */
package com.galterix.squaregame.debug;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.galterix.squaregame.Assets;
import com.galterix.squaregame.Difficulties;
import com.galterix.squaregame.EditorButton;
import com.galterix.squaregame.GameElement;
import com.galterix.squaregame.GameElementCircle;
import com.galterix.squaregame.GameElementCircleTarget;
import com.galterix.squaregame.GameElementDirection;
import com.galterix.squaregame.GameElementHiddenField;
import com.galterix.squaregame.GameElementHide;
import com.galterix.squaregame.GameElementHideTargetPlace;
import com.galterix.squaregame.GameElementMovable;
import com.galterix.squaregame.GameElementRotateBlocker;
import com.galterix.squaregame.GameElementStriped;
import com.galterix.squaregame.GameElementTarget;
import com.galterix.squaregame.GameElementTargetPlace;
import com.galterix.squaregame.Level;
import com.galterix.squaregame.LevelProvider;
import com.galterix.squaregame.Util.DigitTextFieldFilter;

import java.util.ArrayList;
import java.util.Random;

/**
 * Editor
 */
public class DebugMenu extends Stage implements InputProcessor {
	/***
	 * Levels have tag from 1 up to MAX_TARGET
	 */
	private static final int MAX_TARGET = 4;

	/**
	 * Difficulty written into the difficulty text field by the "diff" button, cycling 1 to 10; the
	 * generators read the field, not this value.
	 */
	private int mGenLevelDifficulty = 1;

	private SpriteBatch mBatch = null;
	private Skin mDefaultSkin = null;

	// Buttons

	private ArrayList<Actor> mButtons = new ArrayList<Actor>();
	private TextButton mBtnHideShow = null;
	private TextButton mBtnCompleteLevel = null;
	private TextButton mBtnEdit = null;
	private TextButton mBtnGenerateLevelBack = null;
	private TextButton mBtnGenerateLevelGoals = null;

	private TextButton mBtnNewColorScheme = null;
	private TextButton mBtnAutoPlay = null;
	private TextButton mBtnDebugDraw = null;
	private TextButton mBtnPrevLevel = null;
	private TextButton mBtnNextLevel = null;
	private TextButton mBtnUnhide = null;

	private GameElement mGameElementMovable = null;
	private GameElement mGameElementStriped = null;
	private GameElement mGameElementCircle = null;
	private GameElement mGameElementCircleTarget = null;
	private GameElementDirection mGameElementDirectional = null;
	/**
	 * One target and one target place per tag 1..MAX_TARGET, index i holding tag i + 1.
	 */
	private GameElement[] mGameElementTarget = new GameElement[MAX_TARGET];
	private GameElement[] mGameElementTargetPlace = new GameElement[MAX_TARGET];

	private TextButton mBtnSaveLevel = null;
	private TextButton mBtnLoadLevel = null;

	private TextField mTxtLevelNumber = null;
	private TextField mTxtGenDifficulty = null;

	private Viewport mViewport = null;
	private OrthographicCamera mCamera = null;

	/**
	 * Square frame sized 56 so that, offset by 4 units, it surrounds a 48-unit palette cell on
	 * every side (48 + 4 + 4 = 56).
	 */
	private GameElement mSelectedElementFrame = null; // used for select

	/**
	 * Palette of prototypes shown in edit mode; clicking one selects it as the element that add
	 * mode places.
	 */
	private ArrayList<GameElement> mElementTypes = new ArrayList<GameElement>();
	private ArrayList<Button> mButtonsEdit = new ArrayList<Button>();
	private TextButton mBtnEditAdd = null;
	private TextButton mBtnEditClearAll = null;
	private TextButton mBtnEditClearElement = null;

	private TextButton mBtnTypeBLevel = null;
	private TextButton mBtnSetDiff = null;

	public interface EditorState {
		public static final int E_DISABLED = 0;
		public static final int E_ADD_ELEMENT = 1;
		public static final int E_DELETE = 2;
		public static final int E_DELETE_ELEMENT_ONLY = 3;
	}

	/**
	 * Starts as E_DISABLED, where grid touches do nothing until a mode button or palette entry is
	 * clicked.
	 */
	private int mEditorState;

	private boolean mIsEditEnabled = false;

	private boolean mIsDebugMenuEnabled = false;

	/**
	 * Prototype handed to the level when placing; the movable element until another palette entry
	 * is clicked.
	 */
	GameElement mEditorSelectedElement = null;

	private ShapeRenderer mShapeRenderer = null;

	private float mScreenScale = 1.0f;

	/**
	 * Screen position and mouse button of the last processed touch, used to throttle drags and to
	 * know which button a drag carries.
	 */
	private int mPrevDragX = -100, mPrevDragY = -100, mPrevButton = -1;

	public DebugMenu() {
		mEditorState = EditorState.E_DISABLED;

		// Added before every other actor, so the stage draws it underneath the palette entries it
		// surrounds.
		mSelectedElementFrame = new EditorButton();
		mSelectedElementFrame.setSprite(Assets.instance().getSquareTargetPlace());
		addActor(mSelectedElementFrame);
		mSelectedElementFrame.setVisible(false);
		mSelectedElementFrame.setSize(56, 56);

		mBatch = new SpriteBatch();

		// The skin must exist before any widget below is built from it.
		mDefaultSkin = new Skin(Gdx.files.internal("skin/uiskin.json"));

		// Add buttons
		mBtnHideShow = new TextButton("DBG", mDefaultSkin, "toggle");
		addWidget(mBtnHideShow);

		mBtnEdit = new TextButton("Edit", mDefaultSkin, "toggle");
		addWidget(mBtnEdit);

		mBtnUnhide = new TextButton("Unhide", mDefaultSkin);
		addWidget(mBtnUnhide);

		mBtnCompleteLevel = new TextButton("Complete level", mDefaultSkin);
		addWidget(mBtnCompleteLevel);

		mBtnGenerateLevelBack = new TextButton("Gen.Back", mDefaultSkin);
		addWidget(mBtnGenerateLevelBack);

		mBtnGenerateLevelGoals = new TextButton("Gen.Goals", mDefaultSkin);
		addWidget(mBtnGenerateLevelGoals);

		mBtnTypeBLevel = new TextButton("Gen.Type.B", mDefaultSkin);
		addWidget(mBtnTypeBLevel);

		mBtnSetDiff = new TextButton("diff", mDefaultSkin);
		addWidget(mBtnSetDiff);

		mTxtGenDifficulty = new TextField("Difficulty", mDefaultSkin);
		mTxtGenDifficulty.setText("0");
		mTxtGenDifficulty.setWidth(73.0f);
		addWidget(mTxtGenDifficulty);

		mBtnNewColorScheme = new TextButton("New Colorscheme", mDefaultSkin);
		addWidget(mBtnNewColorScheme);

		mBtnAutoPlay = new TextButton("AutoPlay", mDefaultSkin, "toggle");
		addWidget(mBtnAutoPlay);

		mBtnDebugDraw = new TextButton("DbgDraw", mDefaultSkin, "toggle");
		addWidget(mBtnDebugDraw);

		mBtnPrevLevel = new TextButton("<< P.LEVEL", mDefaultSkin);
		addWidget(mBtnPrevLevel);

		mBtnNextLevel = new TextButton("N.LEVEL >>", mDefaultSkin);
		addWidget(mBtnNextLevel);

		mBtnSaveLevel = new TextButton("Save", mDefaultSkin);
		addWidget(mBtnSaveLevel);

		mBtnLoadLevel = new TextButton("Load", mDefaultSkin);
		addWidget(mBtnLoadLevel);

		mTxtLevelNumber = new TextField("Level Number", mDefaultSkin);
		mTxtLevelNumber.setText("1");
		mTxtLevelNumber.setTextFieldFilter(new DigitTextFieldFilter());
		mTxtLevelNumber.setWidth(70);
		addWidget(mTxtLevelNumber);

		// Element creation(add element mode)

		mGameElementMovable = new GameElementMovable(0, 0);

		// Each loop below overwrites its fields, so afterwards they hold the last instance
		// created, such as the tag 3 circle or the tag 4 direction element.
		mEditorSelectedElement = mGameElementMovable;

		// set elements
		addElementType(mEditorSelectedElement);

		for (int i = 0; i < 3; i++) {
			mGameElementStriped = new GameElementStriped();
			addElementType(mGameElementStriped);

			mGameElementCircle = new GameElementCircle();
			addElementType(mGameElementCircle);

			mGameElementCircleTarget = new GameElementCircleTarget();
			addElementType(mGameElementCircleTarget);

			mGameElementStriped.setTag(i + 1);
			mGameElementCircle.setTag(i + 1);
			mGameElementCircleTarget.setTag(i + 1);
		}

		// With these loops the palette holds 32 entries: 1 movable, 9
		// striped/circle/circle-target, 1 rotate blocker, 9 hide types, 4 directions and 8
		// targets/places.
		addElementType(new GameElementRotateBlocker());

		for (int i = 0; i < 3; i++) {
			GameElementHide hide = new GameElementHide();
			hide.setTag(i + 1);
			addElementType(hide);

			GameElementHideTargetPlace hideTargetPlace = new GameElementHideTargetPlace();
			hideTargetPlace.setTag(i + 1);
			addElementType(hideTargetPlace);

			GameElementHiddenField hiddenField = new GameElementHiddenField();
			hiddenField.setTag(i + 1);
			addElementType(hiddenField);

		}

		for (int i = 0; i < 4; i++) {
			mGameElementDirectional = new GameElementDirection();
			mGameElementDirectional.setDirection(i + 1);
			mGameElementDirectional.setTag(i + 1);
			addElementType(mGameElementDirectional);
		}

		for (int i = 0; i < MAX_TARGET; i++) {
			mGameElementTarget[i] = newTarget(i + 1);
			mGameElementTargetPlace[i] = newTargetPlace(i + 1);

			addElementType(mGameElementTarget[i]);
			addElementType(mGameElementTargetPlace[i]);
		}

		// Add buttons for add edit element
		mBtnEditAdd = new TextButton("Add", mDefaultSkin, "toggle");
		// The edit buttons are placed relative to mBtnEdit, so they must be added after it exists.
		addEditBtn(mBtnEditAdd);

		mBtnEditClearAll = new TextButton("Del ALL", mDefaultSkin, "toggle");
		addEditBtn(mBtnEditClearAll);

		mBtnEditClearElement = new TextButton("Empty place", mDefaultSkin, "toggle");
		addEditBtn(mBtnEditClearElement);

		int minDim = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		// Integer division, so the scale is a whole number, at least 1: a 1080-pixel short side
		// gives 1080 / 480 = 2, not 2.25.
		mScreenScale = Math.max(1, minDim / 480);

		// Height keeps the screen's aspect ratio at a width of 480 in integer arithmetic; a 1920
		// by 1080 screen gives 1080 * 480 / 1920 = 270.
		int w = 480, h = Gdx.graphics.getHeight() * 480 / Gdx.graphics.getWidth();

		mCamera = new OrthographicCamera(w, h);
		mViewport = new StretchViewport(w, h);
		mViewport.setCamera(mCamera);
		setViewport(mViewport);

		// Must run after all palette entries are added, because it attaches a click listener only
		// to entries already in mElementTypes.
		initListeners();

		mShapeRenderer = new ShapeRenderer();

		// Overwrites the "0" placed earlier with mGenLevelDifficulty, so the field starts at "1".
		refreshLevelDifficultyBtn();
	}

	private void addEditBtn(TextButton btn) {
		// Starts one Edit-button height above Edit's top-left corner and lines the buttons up to
		// the right, each shifted by the widths of those added before it.
		float startBtnY = mBtnEdit.getY() + mBtnEdit.getHeight();
		float startBtnX = mBtnEdit.getX() + mBtnEdit.getWidth();

		for (Button oldBtn : mButtonsEdit) {
			startBtnX += oldBtn.getWidth();
		}

		mButtonsEdit.add(btn);
		btn.setPosition(startBtnX, startBtnY);
		addActor(btn);
		// Packing after positioning gives the button its preferred size, and a later call adds
		// that width to the next button's x.
		btn.pack();
		btn.layout();
		btn.setVisible(false);
	}

	private GameElement newTargetPlace(int i) {
		GameElementTargetPlace target = new GameElementTargetPlace();
		target.setTag(i);
		return target;
	}

	private GameElementTarget newTarget(int i) {
		GameElementTarget target = new GameElementTarget();
		target.setTag(i);
		return target;
	}

	/**
	 * Every palette entry is both a stage actor and a list member, hidden until edit mode is
	 * turned on.
	 */
	private void addElementType(GameElement elementType) {
		addActor(elementType);
		mElementTypes.add(elementType);
		elementType.setVisible(false);
	}

	private void refreshDebugButtonsVisibility() {
		for (Actor actor : mButtons) {
			// DBG is never hidden here, since it is the only way to bring the menu back.
			if (actor == mBtnHideShow) continue;
			actor.setVisible(mIsDebugMenuEnabled);
		}
	}

	private void initListeners() {
		mBtnSetDiff.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Cycles 1..10: from 10 it goes to 11 and wraps to 1.
				mGenLevelDifficulty++;

				if (mGenLevelDifficulty > 10) mGenLevelDifficulty = 1;

				refreshLevelDifficultyBtn();
			}
		});

		mBtnHideShow.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mIsDebugMenuEnabled = !mIsDebugMenuEnabled;
				Level.getCurrent().scheduleGoalsCheck();
				refreshDebugButtonsVisibility();
			}
		});

		// The flag starts false, so this hides every widget except DBG when the stage is created.
		refreshDebugButtonsVisibility();

		mBtnEdit.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mIsEditEnabled = !mIsEditEnabled;

				Level.getCurrent().setEditing(mIsEditEnabled);

				// Edit mode hides the other widgets, including DBG, and turning it off shows all
				// of them again; mEditorState is kept across toggles.
				for (Actor actor : mButtons) {
					if (actor == mBtnEdit) continue;
					actor.setVisible(!mIsEditEnabled);
				}

				for (GameElement editor : mElementTypes) {
					editor.setVisible(mIsEditEnabled);
				}

				for (Actor actor : mButtonsEdit) {
					actor.setVisible(mIsEditEnabled);
				}

				positionElementTypes();

				refreshEditorStateButtons();
			}
		});

		mBtnEditClearAll.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mEditorState = EditorState.E_DELETE;
				refreshEditorStateButtons();
			}
		});

		mBtnEditAdd.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mEditorState = EditorState.E_ADD_ELEMENT;
				refreshEditorStateButtons();
			}
		});

		mBtnEditClearElement.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mEditorState = EditorState.E_DELETE_ELEMENT_ONLY;
				refreshEditorStateButtons();
			}
		});

		// Clicking a palette entry also switches to add mode, so selecting and placing need no
		// extra click on Add.
		for (final GameElement editor : mElementTypes) {
			editor.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					mEditorState = EditorState.E_ADD_ELEMENT;
					mEditorSelectedElement = editor;
					refreshEditorStateButtons();
				}
			});
		}

		mBtnDebugDraw.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Level.getCurrent().toggleDebugDraw();
			}
		});

		mBtnAutoPlay.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Level.getCurrent().toggleAutoPlay();
			}
		});

		mBtnGenerateLevelBack.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				int difficulty = readGenDifficulty();
				// A 0 means the text did not parse; readGenDifficulty has already logged it and
				// nothing is generated.
				if (difficulty == 0) return;

				Random rand = new Random();

				// Reset, generate with a fresh random seed, build the actors, then center the
				// table; createElements comes after generation so the actors match the new layout.
				Level.getCurrent().resetLevel();

				Level.getCurrent().generateLevel(rand.nextInt(),
						Difficulties.instance().get(difficulty + ""));
				Level.getCurrent().createElements();

				Level.getCurrent().centerTable();

			}
		});

		mBtnGenerateLevelGoals.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				int difficulty = readGenDifficulty();
				if (difficulty == 0) return;

				// Unlike Gen.Back this keeps the current level and only makes new goals before
				// rebuilding the elements.
				Level.getCurrent().levelGenMakeGoals(Difficulties.instance().get(difficulty + ""));
				Level.getCurrent().createElements();

			}
		});

		mBtnNewColorScheme.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Level.getCurrent().editorGenerateNewColorScheme();
			}
		});

		mBtnCompleteLevel.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Level.getCurrent().editorCompleteLevel();
			}
		});

		mBtnPrevLevel.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Level.getCurrent().gotoPrevLevel(false);
			}
		});

		mBtnNextLevel.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Level.getCurrent().gotoNextLevel(false, false);
			}
		});

		mBtnSaveLevel.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				saveCurrentLevel();
			}
		});

		mBtnLoadLevel.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				loadLevel();
			}
		});

		mTxtLevelNumber.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char key) {
				try {
					// Runs on every keystroke, so the current level follows the field as it is
					// typed; clearing the field gives an empty string that fails to parse and is
					// only logged.
					LevelProvider.instance().setCurrentLevel(Integer.parseInt(textField.getText()));
				}
				catch (NumberFormatException e) {
					Gdx.app.log(this.getClass().getSimpleName(), "Can't set level number - invalid string: '" + textField.getText() + "'");
				}
			}
		});

		mBtnTypeBLevel.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Level.getCurrent().levelBMakeElementsForSolvableLevel();
			}
		});

		mBtnUnhide.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Covers tags 0 through MAX_TARGET.
				Level.getCurrent().unhideFieldsWithTag(0);
				Level.getCurrent().unhideFieldsWithTag(1);
				Level.getCurrent().unhideFieldsWithTag(2);
				Level.getCurrent().unhideFieldsWithTag(3);
				Level.getCurrent().unhideFieldsWithTag(4);
			}
		});
	}

	/**
	 * The generators' difficulty, clamped to 1 to 10 and looked up by its decimal string, so "15"
	 * becomes key "10" and "0" becomes "1". Text that does not parse is only logged, and 0 is
	 * returned.
	 */
	private int readGenDifficulty() {
		String strDiff = mTxtGenDifficulty.getText();
		int difficulty;
		try {
			difficulty = Integer.parseInt(strDiff);
		}
		catch (NumberFormatException e) {
			Gdx.app.log(getClass().getSimpleName(), "Can't generate - invalid difficulty: '" + strDiff + "'");
			return 0;
		}

		// Clamped after a successful parse, so negative input becomes 1.
		if (difficulty <= 0) difficulty = 1;
		if (difficulty > 10) difficulty = 10;
		return difficulty;
	}

	private void loadLevel() {
		// Uses the level number last set through the level-number field, resets the level, loads
		// it, then rebuilds its actors.
		int lvl = LevelProvider.instance().getCurrentLevel();
		Level.getCurrent().resetLevel();
		Level.getCurrent().loadLevel(lvl);
		Level.getCurrent().createElements();
	}

	private void saveCurrentLevel() {
		int lvl = LevelProvider.instance().getCurrentLevel();
		Level.getCurrent().saveAsEdited(lvl);
	}

	private void refreshEditorStateButtons() {
		// Exactly one of the three toggles is checked for each add or delete state, and none in
		// E_DISABLED.
		mBtnEditAdd.setChecked(mEditorState == EditorState.E_ADD_ELEMENT);
		mBtnEditClearAll.setChecked(mEditorState == EditorState.E_DELETE);
		mBtnEditClearElement.setChecked(mEditorState == EditorState.E_DELETE_ELEMENT_ONLY);
	}

	private void addWidget(Actor widget) {
		mButtons.add(widget);
		addActor(widget);
	}

	private void addTextField(Widget widget) {
		addActor(widget);
	}

	private void layoutButtons() {
		// Flows widgets left to right and starts a new row above the tallest widget of the
		// finished row when the next one would pass the camera width; with widths 100, 200 and 250
		// on a 480 camera, the third widget wraps since 300 + 250 > 480.
		int btnX = 0;
		int btnY = 0;

		float maxH = 0;
		float lastX = 0;

		for (Actor rawBtn : mButtons) {
			// lastX is the width of the previous widget, so each widget starts where the one
			// before it ends.
			btnX += lastX;

			// Only buttons are packed; text fields keep the widths set in the constructor (73 and
			// 70).
			if (rawBtn instanceof Button) {
				Button btn = ((Button) rawBtn);
				btn.layout();
				btn.pack();
			}

			if ((btnX + rawBtn.getWidth()) > (mCamera.viewportWidth)) {
				btnY += maxH;
				btnX = 0;
				maxH = 0.0f;
			}
			rawBtn.setPosition(btnX, btnY);
			lastX = rawBtn.getWidth();

			if (rawBtn.getHeight() > maxH) maxH = rawBtn.getHeight();
		}
	}

	private void refreshLevelDifficultyBtn() {
		mTxtGenDifficulty.setText("" + mGenLevelDifficulty);
	}

	private void positionElementTypes() {
		// The palette grid starts two Edit-button heights above Edit's bottom edge and wraps once
		// x reaches the camera width, so a 480-wide camera fits ten 48-unit cells per row.
		float elementCurrentY = mBtnEdit.getY() + (mBtnEdit.getHeight() * 2.0f);
		float elementCurrentX = 0.0f;

		for (GameElement edElement : mElementTypes) {
			edElement.setPosition(elementCurrentX, elementCurrentY);
			edElement.setWidth(48.0f);
			edElement.setHeight(48.0f);
			// Size and editor flag are reapplied on every call, and draw calls this each frame.
			edElement.setEditorElement(true);

			elementCurrentX += 48.0f;

			if (elementCurrentX >= mCamera.viewportWidth) {
				elementCurrentX = 0.0f;
				elementCurrentY += 48.0f;
			}

		} // for
	}

	private void setElementTypesFlipY(boolean flip) {
		for (GameElement edElement : mElementTypes) {
			edElement.getSprite().setFlip(false, flip);
		}
	}

	@Override
	public void draw() {
		positionElementTypes();

		// Hidden every frame first, so the frame only shows in add mode while both flags are on
		// and the selection is a palette entry.
		mSelectedElementFrame.setVisible(false);
		if (mIsEditEnabled && mIsDebugMenuEnabled) {
			if (mEditorState == EditorState.E_ADD_ELEMENT) {
				for (GameElement elem : mElementTypes) {
					if (mEditorSelectedElement == elem) {
						mSelectedElementFrame.setVisible(true);
						mSelectedElementFrame.setPosition(elem.getPosition().x - 4.0f,
								elem.getPosition().y - 4.0f);
					}
				}
			}
		}

		super.draw();
	}

	@Override
	public void act(float delta) {
		super.act(delta);
	}

	public void onResize(int width, int height) {
		mViewport.update(width, height);
		// Applied after the viewport update, so the camera's size is the screen divided by the
		// whole-number scale; 1920 by 1080 at scale 2 gives 960 by 540, the width layoutButtons
		// wraps against.
		mCamera.setToOrtho(false, (int) (width / mScreenScale), (int) (height / mScreenScale));
		mCamera.update();
		layoutButtons();
	}

	@Override
	public boolean keyUp(int keycode) {
		return super.keyUp(keycode);
	}

	public boolean isEditEnabled() {
		return mIsEditEnabled;
	}

	private boolean processEditElementAtXY(int screenX, int screenY, int button) {
		if (mIsEditEnabled && mIsDebugMenuEnabled) {
			if (Level.getCurrent() == null) return false;

			Vector2 inTable = Level.screenToTable(screenX, screenY, Level.getCurrent());

			// floor rather than a cast, so a point just left of or below the table maps to -1
			// instead of cell 0; -0.3 gives -1, not 0.
			int x = (int) Math.floor(inTable.x);
			int y = (int) Math.floor(inTable.y);

			if (mEditorState == EditorState.E_ADD_ELEMENT) {
				// In add mode a right click deletes instead of placing.
				if (button == Input.Buttons.RIGHT) {
					return Level.getCurrent().editorDeleteAtRowCol(x, y, false, true);
				}
				else {
					return Level.getCurrent().editorPutElementToPlace(mEditorSelectedElement, x, y);
				}

			}
			else if (mEditorState == EditorState.E_DELETE_ELEMENT_ONLY) {
				// If nothing is deleted at the cell, an empty place is created there instead; a
				// right click sets the last flag of the delete call.
				if (!Level.getCurrent().editorDeleteAtRowCol(x, y, false, button == Input.Buttons.RIGHT)) {
					return Level.getCurrent().editorCreateEmptyPlaceAt(x, y);
				}
				else return true;
			}
			else if (mEditorState == EditorState.E_DELETE) {
				return Level.getCurrent().editorDeleteAtRowCol(x, y, true, false);
			}
		}
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// Recorded before the stage sees the touch, so drags measure distance from here and reuse
		// this button.
		mPrevDragX = screenX;
		mPrevDragY = screenY;
		mPrevButton = button;

		// Stage widgets take the touch first, so clicking a button or palette entry never edits
		// the grid under it.
		if (super.touchDown(screenX, screenY, pointer, button)) return true;

		if (processEditElementAtXY(screenX, screenY, button)) {
			// After any grid change the level is refreshed in this order: completion reset, goals
			// rebuilt, a move forced, and the direction map regenerated.
			Level.getCurrent().editorResetLevelComplete();
			Level.getCurrent().createGoals();
			Level.getCurrent().editorForceMoveMade();
			Level.getCurrent().generateDirectionalMap();
			return true;
		}

		return false;
	}

	private float distance(int ax, int ay, int bx, int by) {
		float squaredDistance = 0.0f;
		// Plain Euclidean distance in screen pixels; from (0, 0) to (12, 16) it is exactly 20.
		float dy = by - ay;
		float dx = bx - ax;
		squaredDistance += dy * dy;
		squaredDistance += dx * dx;

		return (float) Math.sqrt(squaredDistance);
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		// only react once the pointer has moved far enough from the last processed point
		if (distance(mPrevDragX, mPrevDragY, screenX, screenY) > 20.0f) {
			mPrevDragX = screenX;
			mPrevDragY = screenY;

			// Drag events carry no button, so the one saved by the last touchDown is used, and a
			// right-button drag keeps deleting.
			if (processEditElementAtXY(screenX, screenY, mPrevButton)) {
				Level.getCurrent().editorResetLevelComplete();
				Level.getCurrent().createGoals();
				Level.getCurrent().editorForceMoveMade();
				Level.getCurrent().generateDirectionalMap();
				return true;
			}

			// In edit mode the drag is reported as handled even when no stage widget uses it.
			if (mIsDebugMenuEnabled && mIsEditEnabled) {
				super.touchDragged(screenX, screenY, pointer);
				return true;
			}
			else {
				return super.touchDragged(screenX, screenY, pointer);
			}
		}
		return false;
	}

	public boolean isDebugMenuEnabled() {
		return mIsDebugMenuEnabled;
	}
}
