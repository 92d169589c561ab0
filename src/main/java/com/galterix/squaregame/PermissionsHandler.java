/*
 * Platform callback contract for running actions depending on storage permissions and reporting
 * what was granted.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.scenes.scene2d.Action;

public interface PermissionsHandler {
    void executeIfHasStoragePermissions(Action onSuccess, Action onError);
    void onStoragePermissionsResult(boolean writeGranted, boolean readGranted);
}
