package com.galterix.squaregame;

import com.badlogic.gdx.files.FileHandle;

/**
 * Platform hook; implementations hand the image file and the text to the platform's sharing.
 */
public interface ImageSharer
{
    public void shareImage(FileHandle file, String text);
}
