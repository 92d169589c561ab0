/*
 * Loads the game's difficulty stages once, on first use, and maps level numbers to them. Stages
 * come from a JSON list in the file "diffs" and are looked up by name. "levdiffs" holds one stage
 * index per line, and getDifficultyForLevel cycles through that list by level number. For both
 * files a local copy, when there is one, is read instead of the bundled internal file.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;
import java.util.HashMap;

public class Difficulties {

    private static final String FILENAME = "diffs";
    private static final String FILENAME_LEVELS = "levdiffs";

    private static Difficulties mInstance = null;

    private ArrayList<DifficultyStage> mDifficulties = new ArrayList<DifficultyStage>();

    private HashMap<String, DifficultyStage> mDifficultiesByName = new HashMap<String, DifficultyStage>();

    private ArrayList<Integer> mDifficultiesLevelArray = new ArrayList<Integer>();


    /**
     * Builds ten default stages named "1" to "10".
     */
    private void tmpInit() {
        for (int i = 0; i < 10; ++i) {
            DifficultyStage stage = new DifficultyStage();
            stage.tmpInit(""+(i+1));
            mDifficulties.add(stage);
        }
    }

    private void tmpSave() {
        Json json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);
        String s = json.toJson(mDifficulties);
        String prettyPrint = json.prettyPrint(s);
        // Overwrites the local "diffs" file with the current list as pretty-printed JSON.
        Gdx.files.local(FILENAME).writeString(prettyPrint, false);
    }

    private void loadLevDiffs() {
        FileHandle file = Gdx.files.local(FILENAME_LEVELS);
        if (!file.exists()) {
            file = Gdx.files.internal(FILENAME_LEVELS);
        }
        // Lines may end in \n or \r\n. split drops trailing empty strings, so a final newline is
        // accepted, but every other line must parse as an int or parseInt throws
        // NumberFormatException.
        String[] txt = file.readString().split("\\r?\\n");
        for (String s : txt) {
            int dif = Integer.parseInt(s);
            mDifficultiesLevelArray.add(dif);
        }
    }

    private void loadFromJson(String fileName) {
        FileHandle file = Gdx.files.local(fileName);
        if (!file.exists()) {
            file = Gdx.files.internal(fileName);
        }
        // The whole list is replaced and the name map is rebuilt. If two stages share a name, the
        // later one wins in the map.
        mDifficulties = new Json().fromJson(mDifficulties.getClass(), file.readString());
        mDifficultiesByName.clear();

        for (DifficultyStage item : mDifficulties) {
            mDifficultiesByName.put(item.getName(), item);
        }
    }

    private Difficulties() {
        loadFromJson(FILENAME);
        loadLevDiffs();
    }

    public static Difficulties instance() {
        if (mInstance == null) {
            mInstance = new Difficulties();
        }
        return mInstance;
    }

    public DifficultyStage get(String name) {
        // Returns null when no stage has that name.
        return mDifficultiesByName.get(name);
    }

    public DifficultyStage getDifficultyForLevel(int lev) {
        // Levels count from 1 and wrap around the level list. Example: with 5 entries, level 7
        // gives index 1, and level 0 also gives index 1. An empty level list makes the modulo
        // throw ArithmeticException.
        int index = Math.abs(lev - 1) % mDifficultiesLevelArray.size();
        int difIndex = mDifficultiesLevelArray.get(index);
        // An index past the end is clamped to the last stage and logged instead of failing.
        if (difIndex >= mDifficulties.size()) {
            difIndex = mDifficulties.size() - 1;
            Gdx.app.log("Difficulties", "Difficulty index ( " + index + " ) greater than difficulties size ( " + mDifficulties.size() + " ).");
        }
        return mDifficulties.get(difIndex);
    }
}
