/*
 * Static helpers for reading internal files as text, stepping floats toward a target, shuffling in
 * place, random string picks, and building colors from 0–255 channels.
 */
package com.galterix.squaregame.Util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;

import java.util.Random;

public class Utils
{
	public static String getStringFromFile(String path) throws Exception
	{
		return Gdx.files.internal(path).readString();
	}

	public static float shiftTowards(float current, float target, float stepSize)
    {
        if (current == target)
            return current;

        float diff = target - current;

        // Returning the target once it is within one step prevents overshoot. For example, current
        // 0.9, target 1 and step 0.25 give diff 0.1, so the result is 1.
        if (Math.abs(diff) <= stepSize) {
            return target;
        }

        return current + Math.signum(diff) * stepSize;
    }

    public static void shuffleArray(int[] ar, Random r)
    {
        for (int i = ar.length - 1; i > 0; i--)
        {
            // Fisher–Yates: the index is drawn from 0..i inclusive, so an element can stay where
            // it is.
            int index = r.nextInt(i + 1);
            // Simple swap
            int a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    public static String getRandomStringFromArray(String[] array)
    {
        return array[new Random().nextInt(array.length)];
    }
    /**
     * The same seed and array length always select the same entry.
     */
    public static String getRandomStringFromArray(int seed, String[] array)
    {
        return array[new Random(seed).nextInt(array.length)];
    }

    public static Color newColor(int r, int g, int b, int a)
    {
        return new Color (r/255f,g/255f,b/255f,a/255f);
    }
}
