/*
 * Runs an action once write and read external storage are both granted, asking the user at runtime
 * on API 23 and later. The callbacks wait in fields between executeIfHasStoragePermissions and
 * onStoragePermissionsResult, which AndroidLauncher calls with the grant results; onCreated must
 * supply the activity first. The actions run through SquareGame.runAction.
 */
package com.galterix.squaregame;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.badlogic.gdx.scenes.scene2d.Action;

public class AndroidPermissionsHandler implements PermissionsHandler
{
    /**
     * This code is sent with the request; the results come back through the activity's
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 200;
    /**
     * The order matters: index 0 is write and index 1 is read, matching the two flags that
     * onStoragePermissionsResult takes.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private Activity mActivity = null;

    private Action mRunOnStoragePermissionsAllowed = null;
    private Action mRunOnStoragePermissionsDenied = null;

    public AndroidPermissionsHandler()
    {}

    public void onCreated(Activity activity)
    {
        mActivity = activity;
    }

    private boolean shouldAskPermission()
    {
        // True from API 23 upward, where permissions are granted at runtime.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    public void initPermissions()
    {
        if (!shouldAskPermission())
        {
            return;
        }
    }

    private boolean hasPermission(String permission)
    {
        // Below API 23 every permission counts as granted, since checkSelfPermission is only
        // available from that level on.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void executeIfHasStoragePermissions(Action runOnAllowed, Action runOnDenied)
    {
        // A newer call replaces any callbacks still waiting from an earlier one.
        mRunOnStoragePermissionsAllowed = runOnAllowed;
        mRunOnStoragePermissionsDenied = runOnDenied;

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            SquareGame.runAction(mRunOnStoragePermissionsAllowed);
            return;
        }

        if ( hasPermission( STORAGE_PERMISSIONS[0] ) && hasPermission( STORAGE_PERMISSIONS[1] ) )
        {
            SquareGame.runAction(mRunOnStoragePermissionsAllowed);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Nothing runs yet; the stored callbacks wait for the result.
                mActivity.requestPermissions( STORAGE_PERMISSIONS, STORAGE_PERMISSIONS_REQUEST_CODE );
            }

            // Permission is not granted
        }

    }

    @Override
    public void onStoragePermissionsResult(boolean writeGranted, boolean readGranted )
    {
        if( writeGranted && readGranted )
        {
            if (mRunOnStoragePermissionsAllowed != null)
            {
                SquareGame.runAction(mRunOnStoragePermissionsAllowed);
            }
        }
        else
        {
            if (mRunOnStoragePermissionsDenied != null)
            {
                SquareGame.runAction(mRunOnStoragePermissionsDenied);
            }
        }
        // Both callbacks are dropped after one result, so a later result cannot run them again.
        mRunOnStoragePermissionsAllowed = null;
        mRunOnStoragePermissionsDenied = null;
    }
}
