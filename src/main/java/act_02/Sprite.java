/*
 * Base for all drawn actors, sharing the canvas and the resource loader through static fields that
 * init must set before any sprite is built or drawn. command picks a sequence in drawMasks and
 * frameTick is the position within it, which together give frameIndex, the list of pieces in
 * drawFrames. paint draws those pieces relative to the camera at cX1 and cY1, then advances
 * frameTick; getBounds reads a per-command box from the loader.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite{
	byte[] sequence;
	byte frameIndex,command,frameTick;
	short width,height;
	int screenX=0,screenY=0;
	int x,y;
	int nextX,nextY;
	int spriteSet;
	int dx,dy;
	boolean active;
	boolean visible=true;
	static GameCanvas game;
	static ResourceLoader data;

	static void init(GameCanvas game,ResourceLoader data){
		Sprite.game=game;
		Sprite.data=data;
	}
	// rectangles are {x, y, width, height}
	static boolean intersects(int[] a,int[] b){
		if(a==null||b==null){
   		 return false;
		}
		int ix=0;
		int iy=1;
		int iw=2;
		int ih=3;
		// The comparisons are strict, so boxes that only touch do not count: {0,0,10,10} and
		// {10,0,5,5} give false.
		return a[ix]<b[ix]+b[iw]&&a[ix]+a[iw]>b[ix]&&a[iy]<b[iy]+b[ih]&&a[iy]+a[ih]>b[iy];
	}
	static boolean intersects(int a,int b,int c,int d,int e,int f,int g,int h){
		return intersects(new int[]{a,b,c,d},new int[]{e,f,g,h});
	}
	int[] getBounds(){
		int[] vec=new int[4];
		// Each command owns a pair of entries: the x and y offset here, and width and height
		// below.
		vec[0]=this.x+data.boxOffsets[this.spriteSet][this.command << 1];
		vec[1]=this.y+data.boxOffsets[this.spriteSet][(this.command << 1)+1];
		vec[2]=data.boxSizes[this.spriteSet][this.command << 1];
		vec[3]=data.boxSizes[this.spriteSet][(this.command << 1)+1];
		return vec;
	}
	// the signs of the two ids select the flip mode
	static byte getQuadrant(int a,int b){
		if(a>=0&&b>=0){
			return 0;
		}else if(a>=0&&b<0){
			return 1;
		}else if(a<0&&b>=0){
			return 2;
		}
		return 3;
		}
	/**
	 * Restarts the chosen sequence at its first entry.
	 */
	void setFrame(int command){
		frameTick=0;
		frameIndex=data.drawMasks[spriteSet][command][frameTick];
		this.command=(byte)command;
	}
	void advanceFrame2(){
		// Wraps to frame 0 once the tick passes the last entry, or has run past 127 into the
		// negative while the sprite was hidden.
		if(frameTick<0||frameTick>data.drawMasks[spriteSet][command].length-1) frameTick=0;
		frameIndex=data.drawMasks[spriteSet][command][frameTick];
		}
/**
 * Unlike advanceFrame2, this does not wrap a negative tick.
 */
void advanceFrame(){
	if(frameTick>data.drawMasks[spriteSet][command].length-1)frameTick=0;
	frameIndex=data.drawMasks[spriteSet][command][frameTick];
	}
byte getDrawMode(){
	return 0;
}
void onDraw(){
	
}
abstract void update();
void paint(Graphics g){
    if(visible){
    	advanceFrame2();
    	short[] set=data.drawFrames[spriteSet][frameIndex];
    	// Each piece is four shorts: an image id, a 1-based region id, then the x and y offsets.
    	for(int i=0;i<set.length/4;i++){
    		short[] region=data.drawOffsets[spriteSet][Math.abs(set[i*4+1])-1];
    		byte flip=getQuadrant(set[i*4],set[i*4+1]);
    		int side=Math.abs(set[i*4+0]);
    		Image n=game.images[side];
    		if(n==null){
    			System.out.println("PIC NOT EXIST picId = "+side+" SP = "+(game.sceneId+1));
    		}else{
    			switch(getDrawMode()){
    	            case 0:
    	            	screenX=x+set[i*4+2]-game.cX1;
    	            	screenY=y+set[i*4+3]-game.cY1;
    	            	onDraw();
    	            	data.drawSprite(g,region,screenX,screenY,flip,n);
    	            	break;
    	            // Mode 1 mirrors horizontally by negating the x offset and subtracting the
    	            // region width; mode 2 does the same vertically using the height.
    	            case 1:
    	            	screenX=x-set[i*4+2]-region[2]-game.cX1;
    	            	screenY=y+set[i*4+3]-game.cY1;
    	            	onDraw();
    	            	data.drawSpriteFlipped(g,region,screenX,screenY,flip,n);
    	            	break;
    	            case 2:
    	            	screenX=x+set[i*4+2]-game.cX1;
    	            	screenY=y-set[i*4+3]-region[3]-game.cY1;
    	            	onDraw();
    	            	data.drawSpriteTurned(g,region,screenX,screenY,flip,n);
    	            	break;
    			}
    		}
    	}
    }
    // The tick advances even while the sprite is hidden.
    frameTick+=1;
}
Image loadImage(int a){
	Image n=null;
	switch(a){
		// Image id 50 never yields an image: it is logged and null is returned, and Popup skips
		// that piece.
		case 50:
			break;
		default:
			n=game.images[a];
			break;
	}	
	if(n !=null){
		return n;
	}else{
		System.out.println("PIC NOT EXIST picId = "+a+" SP = "+(game.sceneId+1));
	}
	return null;
}
}
