/*
 * Pooled projectiles that fly at an angle from their spawn point with growing speed and switch off
 * once they leave the screen. create seeds an idle pool entry, update recomputes the position each
 * tick, and paint mirrors the frame when the bullet moves left.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bullet extends Sprite{
	byte state;
	byte acceleration;
	byte angle;
	short speed;
	short originX,originY;
	short damage;
	int lifetime;
Bullet(){this.active=false;}

void update(){
	if(!game.intersects(getBounds(),game.viewport())){
		active=false;
	}
	switch(state){
	case 0:
		speed+=acceleration;
		// The product is shifted right by 6 after the multiply, so table values act as 64ths; y
		// reads ten entries ahead in the 40-step table.
		dx=speed*data.sinTable[angle]>>6;
		dy=speed*data.sinTable[(angle+10)%40]>>6;
		// Position is recomputed from the spawn origin each tick rather than accumulated, so dx
		// and dy are total displacement, not per-tick steps.
		x=originX+dx;
		y=originY+dy;
		break;
		}
};
void paint(Graphics g){
	advanceFrame2();
    short[] set=data.drawFrames[spriteSet][frameIndex];
    for(int i=0;i<set.length/4;i++){
    	int dt=y+set[i*4+3]-game.cY1;
        byte flip=getQuadrant(set[i*4],set[i*4+1]);
        int side=Math.abs(set[i*4+0]);
        Image n=game.images[side];
        short[] region=data.drawOffsets[spriteSet][Math.abs(set[i*4+1])-1];
        // moving left draws the frame mirrored
        if(dx>=0) data.drawSprite(g,region,x+set[i*4+2]-game.cX1,dt,flip,n);
        else data.drawSpriteFlipped(g,region,x-set[i*4+2]-region[2]-game.cX1,dt,flip,n);
    }
	frameTick++;
};
int[] getBounds(){ return new int[]{x,y,6,6}; }
/**
 * Returns null when every pool entry is busy, so callers must check.
 */
static Bullet create(int angle,int acceleration,int damage,int x,int y,int spriteSet,Bullet[] pool){
	Bullet bullet=(Bullet)game.findIdleActor(pool);
	if(bullet==null) return null;
	bullet.x=x; bullet.y=y;
	bullet.originX=(short)x; bullet.originY=(short)y;
	bullet.state=0;
	bullet.angle=(byte)angle;
	bullet.acceleration=(byte)acceleration;
	// Only the low 8 bits are kept, sign-extended, so 200 becomes -56.
	bullet.damage=(short)((byte)damage);
	bullet.speed=5;
	bullet.dx=bullet.speed*data.sinTable[bullet.angle]>>6;
	bullet.dy=bullet.speed*data.sinTable[(bullet.angle+10)%40]>>6;
	bullet.spriteSet=spriteSet;
	bullet.active=true;
	return bullet;
}
}
