/*
 * Runs one deferred action on the egg incubator screen, chosen by type. Type 0 goes back unless
 * hatching, type 1 shows egg frame 1, and any other type shows the pending beast's sprite.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.badlogic.gdx.graphics.Texture;

/**
 * The sprite sheet is read as 3 columns by 4 rows, so a 96x128 texture gives a 32x32 top-left
 * cell, and Math.max keeps each side at least 1. The old spare texture is disposed before it is
 * replaced. Any load failure falls back to egg frame 2.
 */
public final class PortraitLoader implements Runnable { public final int type; public final EggIncubatorScreen screen; public PortraitLoader(EggIncubatorScreen s, int type) { this.type = type; this.screen = s; } @Override public final void run() { switch(type) { case 0: { if(!screen.hatching) screen.game.onBackPressed(); break; } case 1: { if(screen.eggImage!=null && screen.eggTexture!=null) screen.eggImage.setDrawable(new TextureRegionDrawable(screen.frameRegion(1))); break; } default: { if(screen.eggImage!=null && screen.pendingBeast!=null && screen.pendingBeast.image!=null) { try { if(screen.spareTexture!=null) { screen.spareTexture.dispose(); screen.spareTexture=null; } screen.spareTexture=new Texture(Gdx.files.internal("beasts/"+screen.pendingBeast.image)); screen.spareTexture.setFilter(Texture.TextureFilter.Nearest,Texture.TextureFilter.Nearest); int frameW=Math.max(1,screen.spareTexture.getWidth()/3), frameH=Math.max(1,screen.spareTexture.getHeight()/4); screen.eggImage.setDrawable(new TextureRegionDrawable(new TextureRegion(screen.spareTexture,0,0,frameW,frameH))); screen.eggImage.setColor(1,1,1,1); } catch(Exception ex) { if(screen.eggImage!=null && screen.eggTexture!=null) screen.eggImage.setDrawable(new TextureRegionDrawable(screen.frameRegion(2))); } } break; } } } }
