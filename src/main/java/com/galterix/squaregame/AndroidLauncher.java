package com.galterix.squaregame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.FileProvider;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;

/**
 * The type Android launcher.
 */
public class AndroidLauncher extends AndroidApplication implements AdController, URLOpener, RateApp, ImageSharer {
	/**
	 * The M this.
	 */
	public final AndroidApplication mThis = this;

	/**
	 * The M game.
	 */
    protected SquareGame mGame = null;

	private AndroidGameNotificationHandler mGameNotificationHandler = null;
	private AndroidPermissionsHandler mPermissionsHandler = null;

	/**
	 * Gets context.
	 *
	 * @return the context
	 */
	public final Context getContext() {
		return mThis.getBaseContext();
	}

	@Override
    protected void attachBaseContext(Context base)
	{
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    protected void initOnCreate(Bundle savedInstanceState)
	{
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();

		mGameNotificationHandler = new AndroidGameNotificationHandler();
		mGameNotificationHandler.init( this );

		mPermissionsHandler = new AndroidPermissionsHandler();
		mPermissionsHandler.onCreated( this );

		// The launcher itself serves as ad controller, URL opener, rate-app handler and image sharer.
		mGame = new SquareGame( this, this, this, mGameNotificationHandler, mPermissionsHandler, this );

		initialize(mGame, config);

		// cancel all first, then reschedule
		mGameNotificationHandler.clearComebackNotifications();
		mGameNotificationHandler.scheduleComebackNotifications();

		// check from notification
		Intent intent = getIntent();
		// A launch from a notification tap is recognised by the extra that AlarmReceiver puts on
		// its intent.
		if( intent.getBooleanExtra(Constants.KEY_STARTED_FROM_NOTIFICATION, false))
		{
			mGame.openFromNotification();
		}

		// Permissions are set up after the game has been created and initialized.
		mPermissionsHandler.initPermissions();
	}

    /**
	 * On create.
	 *
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initOnCreate( savedInstanceState );
    }


	@Override
	protected void onDestroy()
	{
		// When the activity finishes, the backend disposes the game on its GL thread itself.
		if (!isFinishing())
			mGame.dispose();
		super.onDestroy();
	}

	/**
	 * On request permissions result.
	 *
	 * @param requestCode the request code
	 * @param permissions the permissions
	 * @param grantResults the grant results
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		mPermissionsHandler.onStoragePermissionsResult(isGranted(grantResults, 0), isGranted(grantResults, 1));
    }

	// An interrupted request comes back with no results, which counts as denied.
	private static boolean isGranted(int[] grantResults, int index)
	{
		return grantResults.length > index && grantResults[index] == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Setup ad.
	 */
	public void setupAd()
	{
		runOnUiThread(new Runnable() {
			  public void run() {
				  Gdx.app.log(this.getClass().getSimpleName(), "setupAd()");
			  }
			});
	}

	@Override
	public void showRewardedAd(final Runnable rewardWatched, final Runnable hideAd)
	{
		// The reward callback runs at once; hideAd is never called.
		rewardWatched.run();
	}

	/**
	 * Show ad.
	 *
	 * @param showAd the show ad
	 * @param hideAd the hide ad
	 */
	public void showAd(final Runnable showAd, final Runnable hideAd)
	{
		// No ad service here: the ad is reported as finished on the render thread, as DummyAdController does.
		Gdx.app.postRunnable(showAd);
	}



	/**
	 * Returns false instead of throwing when no activity can handle the intent.
	 */
	private boolean tryStartActivity(Intent aIntent) {
		try
		{
			startActivity(aIntent);
			return true;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
	}


    @Override
    public boolean isNetworkConnected()
    {
        // Always reports a connection.
        return true;
    }

	@Override
	public void openRateAppPage(String package_id)
	{
		// The store app first, then the store's web page when no store app takes it.
		if (!tryStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_id))))
		{
			tryStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_id)));
		}
	}

	@Override
	public void openURL(String URL)
	{
		tryStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
	}

	@Override
	public void shareImage(FileHandle file, String text)
	{
		// The receiving app reads the image through the FileProvider declared in the manifest.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file.file());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		tryStartActivity(Intent.createChooser(intent, null));
	}
}
