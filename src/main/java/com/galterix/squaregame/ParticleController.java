/*
 * Owns a list of running particle effects. add loads, scales, starts and places one; act advances
 * them all by the frame's delta time and drops those that have finished; draw renders the rest.
 * act must be called each frame for effects to progress and be removed.
 */
package com.galterix.squaregame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;

import java.util.ArrayList;

public class ParticleController {
	
	private ArrayList<ParticleEffect> mParticleEffects = null;
	private ArrayList<ParticleEffect> mRemoveList = null;
	
	public ParticleController() {
		super();
		mParticleEffects = new ArrayList<ParticleEffect>();
		mRemoveList = new ArrayList<ParticleEffect>();
	}
	
	public void add(String fileName, float x, float y, float scale) {
		ParticleEffect particleEffect = new ParticleEffect();
		particleEffect.load(Gdx.files.internal(fileName), Assets.instance().getAtlas());
		particleEffect.scaleEffect(scale);
		particleEffect.start();
		particleEffect.setPosition(x, y);
		mParticleEffects.add(particleEffect);
	}
	
	public void act() {
		float deltaTime = Gdx.graphics.getDeltaTime();
		for(ParticleEffect p : mParticleEffects) {
			p.update(deltaTime);
			if(p.isComplete()) {
				mRemoveList.add(p);
			}
		}
		
		// Finished effects are gathered first and removed after the loop, since removing from the
		// list while iterating it would throw ConcurrentModificationException.
		if(mRemoveList.size() > 0) {
			mParticleEffects.removeAll(mRemoveList);
			mRemoveList.clear();
		}
	}
	
	public void draw(Batch batch) {
		for(ParticleEffect p : mParticleEffects) {
			p.draw(batch);
		}
	}

}
