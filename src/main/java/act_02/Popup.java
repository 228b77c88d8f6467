/*
 * Short-lived effects in two forms: an animated sprite that expires after a set number of
 * completed loops, or a text line that rises 2 px per frame and expires after a set number of
 * frames. All timing runs in paint, so update does nothing, and a negative timer never expires.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Popup extends Sprite{
	short timer;
	short unusedSlot;
	int unusedCount;
	boolean isText=false;
	String text;
	int color;
	Popup(){
		active=false;
	}
	void show(int x,int y,int n,int timer,int slot){
		this.x=x;
		this.y=y;
		this.spriteSet=n;
		this.timer=(short) timer;
		this.command=(byte)slot;
		this.active=true;
		this.isText=false;
	}
	void showText(String text,int frames,int x,int y,int color){
		this.isText=true;
		this.timer=(short)frames;
		this.x=x;
		this.y=y;
		this.text=text;
		this.color=color;
		this.active=true;
	}
	int[] getBounds(){
		return new int[]{x-width/2,y-height,width,height};	
	}
	void update(){
		
	}
	void paint(Graphics g){
		if(!isText){
			if(!active) return;
			advanceFrame2();
		    short[] set=data.drawFrames[spriteSet][frameIndex];
		    for(int i=0;i<set.length/4;i++){
		    	short[] region=data.drawOffsets[spriteSet][Math.abs(set[i*4+1])-1];
		        int dt=y+set[i*4+3]-game.cY1;
		        byte flip=getQuadrant(set[i*4],set[i*4+1]);
		        int side=Math.abs(set[i*4+0]);
		        Image n=loadImage(side);
		    	if(n==null){
		    		   continue; 
		    	}else{
		            data.drawSprite(g,region,x+set[i*4+2]-game.cX1,dt,flip,n);
		        }
		    }
		    this.frameTick++;
		    // timer counts finished animation loops
			if(timer>=0){
			    // Counts one loop each time the tick passes the last entry of the sequence;
			    // advanceFrame2 wraps the tick back on the next paint.
			    if(frameTick>data.drawMasks[this.spriteSet][this.command].length-1){
			    timer--;
				if(timer<=0)active=false;
				}
			}
			}else{
				g.setClip(0,0,GameCanvas.SCREEN_W,GameCanvas.SCREEN_H);
				g.setColor(color);
				g.drawString(text,x-game.cX1,y-game.cY1,Graphics.HCENTER|Graphics.BOTTOM);
				y-=2;
				if(timer>=0){
				    timer--;
					if(timer<=0)active=false;
				}
			    	
			}
	}
	static void showMessage(String text,int frames,int x,int y,int color){
		  // If no entry in game.effects is idle, the message is dropped.
		  Popup p=(Popup)game.findIdleActor(game.effects);
				if(p!=null) p.showText(text,frames,x,y,color);
			}
}
