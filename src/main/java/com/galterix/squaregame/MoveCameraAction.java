/*
 * Scene2d action that moves a camera from where it stood at construction, not when the action
 * starts, to a target point over a set duration. Both axes are eased with the given interpolation,
 * and the camera is updated each step.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;

public class MoveCameraAction extends Action {

	
	private Camera mCamera;
	
	private float mDuration;
	private float mTime;
	private Vector2 mPosFrom;
	private Vector2 mPosTo;
	Interpolation mInterpolation;
	
	public MoveCameraAction(Camera cam, float toX, float toY, float duration, Interpolation interpolation) {
		super();
		
		mCamera = cam;
		
		mTime = 0;
		mDuration = duration;
		
		mPosFrom = new Vector2();
		mPosFrom.x = cam.position.x;
		mPosFrom.y = cam.position.y;
		
		mPosTo = new Vector2();
		mPosTo.x = toX;
		mPosTo.y = toY;
		
		mInterpolation = interpolation;
	}
	
	@Override
	public boolean act(float delta) {
		mTime += delta;
		// Elapsed time over duration, clamped to 1: with duration 0.5 and 0.2 elapsed, progress is
		// 0.4. The action reports done once the time reaches the duration.
		float progress = Math.min(mTime / mDuration, 1.0f);
		mCamera.position.x = mPosFrom.x + mInterpolation.apply(progress) * (mPosTo.x - mPosFrom.x);
		mCamera.position.y = mPosFrom.y + mInterpolation.apply(progress) * (mPosTo.y - mPosFrom.y);
		mCamera.update();
		
		return (mTime >= mDuration);
	}

}
