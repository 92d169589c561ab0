/*
 * Ad controller that shows no ads. Setup is only logged, showAd reports success on the next frame,
 * and showRewardedAd calls neither callback.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;

public class DummyAdController implements AdController {

    @Override
    public void setupAd() {
        Gdx.app.log(getClass().getSimpleName(), "setupAd()");
    }

    @Override
    public void showAd(Runnable onAdFinished, Runnable onAdFailed) {
        // postRunnable runs onAdFinished later on the render thread, not inside this call.
        Gdx.app.postRunnable(onAdFinished);
    }

    @Override
    public void showRewardedAd(Runnable onAdFinished, Runnable onAdFailed) {

    }

    @Override
    public boolean isNetworkConnected() {
        return true;
    }
}
