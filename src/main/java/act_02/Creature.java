/*
 * Level hazards of three kinds, chosen at construction. Kind 0 is built from a target table, with
 * flags driven by save data and an animation cycle that the player triggers. Kind 1 reads a
 * scripted record with per-piece offsets and pulses in and out by itself. Kind 2 is a spawned
 * piece. currentY holds how much of the body is extended: update changes it, getBounds sizes the
 * box from it, and paint trims the pieces to it.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Creature extends Sprite{
	static final byte STATE_IDLE=0;
	static final byte STATE_WALK=1;
	static final byte STATE_HOLD=2;
	
	static final byte MODE_NONE=0;
	static final byte MODE_SLOW=1;
	static final byte MODE_STOP=2;
	static final byte MODE_FAST=3;
	
	short flagIndex;
	short kind;
	
	int currentY;
	
	short hitWidth;
	short hitHeight;
	
	short damage;
	short mode;
	
	short[] pathOffsets;
	
	boolean reversed;
	boolean moving;
	boolean[] flags;
	
	/**
	 * mapIndex turns state slots 0 to 3 into the animation commands 0, 4, 5 and 6.
	 */
	static final byte[] modeTable={0,4,5,6};
	
Creature(int flagSlot,int index,int kind){
	this.kind=(short)kind;
	switch(kind){
		case 0:
			initFromTable(flagSlot,index);	
			break;
		case 1:
			initPath(index);
			break;
		case 2:
			initSpawn(index);
			break;
	}
	active=true;
}


/**
 * flags has two entries, so flagIndex must be 0 or 1; with flagSlot 40 the save data is not read
 * and both flags stay false.
 */
void initFromTable(int flagSlot,int index){
    short[] rec=data.objectTargets[index];
    flags=new boolean[2];
    x=rec[0];
    y=rec[1];
    width=rec[2];
    height=rec[3];
    spriteSet=rec[4];
    hitWidth=rec[5];
    hitHeight=rec[6];
    mode=rec[7];
    flagIndex=rec[8];
    currentY=height;
    if(flagSlot!=40){
    	if(data.saveDataB[flagSlot]==-1){
    		// When the save slot is -1, the flag is set unless flagIndex is 1.
    		flags[flagIndex]=(flagIndex!=1);
    	}else{
    		flags[flagIndex]=true;
    	}
    }
    switch(mode){
    	case MODE_SLOW:
    		currentY=100;
    		break;
    }
    if(spriteSet==10){
        setFrame(mapIndex(STATE_HOLD));
        currentY=0;
        moving=true;
    }
}
// mode -1 uses the slot as is, other modes go through the table
int mapIndex(int slot){
	return (mode==-1)?slot:modeTable[slot];
}
void initSpawn(int index){
	short[] rec=data.objectParams[index];
	x=rec[0];
	y=rec[1];
	width=rec[2];
	height=rec[3];
	spriteSet=13;
	currentY=height;
	hitWidth=(short)(width+20);
	hitHeight=height;
}
void initPath(int index){
	short[] rec=data.objectScripts[index];
	x=rec[0];
	y=rec[1];
	width=rec[2];
	height=rec[3];
	spriteSet=rec[4];
	command=(byte)rec[5];
	damage=rec[6];
	pathOffsets=new short[rec.length-7];
	currentY=height;
	System.arraycopy(rec,7,pathOffsets,0,pathOffsets.length);
}
int[] getBounds(){
	switch(kind){
    	case 0:
    		return new int[]{x,y,width,currentY};
    	case 1:
    		// Kind 1 collides only with the 31-pixel strip that ends at y+currentY.
    		return new int[]{x,y+currentY-31,width,31};
    	case 2:
    		return new int[]{x,y,width,currentY};
	}	return null;
}
void update(){
if(kind!=1){
if(!game.isNearView(x,y)){
active=false;
}
}
switch(kind){
    case 0:
    	// Ramps currentY by 6 px per tick, toward 0 while moving and toward height otherwise,
    	// clamped at both ends.
    	currentY=moving?((currentY <= 0) ? 0:currentY-6):((currentY >= height) ? height:currentY+6);
    	
		if(hitWidth!=0&&hitHeight!=0){
		if(data.saveDataB[game.sceneId]==1) flags[flagIndex]=true;
        // The cycle runs idle, then walk on player contact, then hold once the walk frames run
        // out, then slot 3 when the player leaves, then idle again; walk pins currentY to 0 and
        // slot 3 pins it to height.
        if(flags[flagIndex]&&command==mapIndex(STATE_IDLE)&&intersects(getHitBox(),game.player.getRect(true))){
			moving=true;
            setFrame(mapIndex(STATE_WALK));
           } else if(command==mapIndex(STATE_HOLD)&&!intersects(getHitBox(),game.player.getRect(true))){
			moving=false;
            setFrame(mapIndex(STATE_IDLE+3));
            }
		}
        if(command==mapIndex(STATE_WALK)){
            currentY=0;
            if(frameTick>data.drawMasks[spriteSet][command].length-1) setFrame(mapIndex(STATE_HOLD));
        }else if(command == mapIndex(STATE_HOLD+1)){
            currentY=height;
            if(frameTick>data.drawMasks[spriteSet][command].length-1) setFrame(mapIndex(STATE_IDLE));
        }
        break;
    case 1:
    	// Retracts 1 px per tick down to 23 and extends 2 px per tick up to height, reversing at
    	// each end.
    	if(moving){
		currentY--;
		if(currentY<=23){
				currentY=23;
				moving=false;
			}
		}else{
			currentY+=2;
			if(currentY>=height){
				currentY=height;
				moving=true;
			}
		}
    	break;
    case 2:
    	if(moving){
    		currentY-=2;
    		if(currentY<=15)currentY=15;
    	}else{
    		currentY+=2;
    		if(currentY>=height)currentY=height;
    	}
    	break;
}
}
int[] getHitBox(){
// Centred on the body: a width of 40 with a hitWidth of 20 gives a left edge at x+10.
return new int[]{x+width/2-hitWidth/2,y+height/2-hitHeight/2,hitWidth,hitHeight};
}

void paint(Graphics g){
	int m=0;
	int n=0;
	int width1=0;
	int height1=0;
	int x1=0;
	int y1=0;
	byte side=0;
    advanceFrame2();
    short[] frames=data.drawFrames[spriteSet][frameIndex];
    for(int i=0;i<frames.length/4;i++){
    	Object img;
     	short[] set=data.drawOffsets[spriteSet][Math.abs(frames[i*4+1])-1];
     	m=set[0];
        n=set[1];
        width1=set[2];
        height1=set[3];
        x1=x+frames[i*4+2]-game.cX1;
        y1=y+frames[i*4+3]-game.cY1;
        side=getQuadrant(frames[i*4],frames[i*4+1]);
        img=game.images[Math.abs(frames[i*4])];
        // clip the source region to the currently extended part
    	switch(kind){
    	    case 0:
    	    	if(spriteSet==10){
    	    		break;
    	    	}
    	    // Kind 0 falls through to here, except sprite set 10, which draws whole; the source y
    	    // is shifted by height1-currentY.
    	    case 2:
    	    	n=height1-currentY;
    	        break;
    	    case 1:
    	    	// step is how far the body is retracted; a piece whose offset covers step only
    	    	// moves up, and the others also lose step minus offset pixels from their top.
    	    	int step=height-currentY;
    	    	if(step<=pathOffsets[i]){
    	    		y1-=height-currentY;
    	    	}else{
    	    		n+=step-pathOffsets[i];
    	    		height1=height1-step+pathOffsets[i];
    	    		y1-=pathOffsets[i];
    	    	}
    	       }
    	short[] cell=new short[]{(short)m,(short)n,(short)width1,(short)height1};

    	
       if(img!=null){
    	   data.drawSprite(g,cell,x1,y1,side,(Image)img);
    	}else{
    	    System.out.println("TRAP PIC NOT EXIST PIC_ID = "+frames[i*4]);
    	}
    }
    if(game.gamePhase==2){
        frameTick++;
    }
 
}
}
