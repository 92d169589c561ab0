package com.galterix.squaregame;

/**
 * The interface Ad controller.
 *
 */
public interface AdController {
	/**
	 * Show ad.
	 *
	 * @param showAd the show ad
	 * @param hideAd the hide ad
	 */
	public void showAd(final Runnable showAd, final Runnable hideAd);
    /**
     * The rewarded counterpart of showAd; callers pass what to run on reward and on hide.
     */
    public void showRewardedAd(final Runnable rewardedAdWatched, final Runnable hideAd);
	/**
	 * Is network connected.
	 *
	 * @return the boolean
	 */
	public boolean isNetworkConnected();

	public void setupAd();

}
