package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map object that either moves along its own pattern (ellipse, polyline, blink) or, in path mode,
 * drags an attached BoardActor by the same amount each update.
 */
public class Anchor extends Sprite{
    // Anchor attachment modes
    static final byte MODE_STATIC = 0;
    static final byte MODE_PATH = 100;      // moves its listener horizontally
    static final byte MODE_BLINK = 101;     // toggles visibility in cycles
    
    // actor attached to this anchor
    BoardActor listener;

    // Path-following fields
    short pathStart,
        pathNext;
    
    // Timer used for blinking animation
    short blinkTimer;
    

    // current attachment mode - Can be static 100: PATH 101: BLINK
    short mode;
    
    // path definition
    short[] pathPoints;     // pairs of x,y coordinates
    short width2, height2, type, speed;
    int baseX, baseY;
    byte direction, kind, animIndex;
    boolean done,visible3,paused;
    
    // frame codes, one per drawn segment
    short[] frameCodes;
    
    // index in object table
    short index;
    
    short phase = 0,offset = 0;  // direction/phase index into the sine table
    
    // start point of the current segment
    int[] lastPoint = new int[2];
    
    // end point of the current segment
    int[] nextPoint = new int[2];
    
    // Anchor constructor
    Anchor(int idx, int mode){
        // Mode is stored before loading because loadType overwrites it from the sprite table, so a
        // static anchor ends up with the mode its sprite entry names.
        this.mode = (short)mode;
        
        // initialize depending on mode
        switch (mode) {
            case MODE_STATIC:
                // A mode other than STATIC or PATH loads nothing here, leaving position and sprite
                // data at their defaults.
                loadType(idx);
                break;
            case MODE_PATH: // path
                loadSequence(idx);
                break;
        }
        visible3 = true;
        paused = false;
    }
    
    // loads motion/sequence data from event table
    void loadSequence(int ix) {
        // Layout: x, y, width, height, direction, speed, then one frame code per drawn segment;
        // the row needs at least six entries.
        short[] data = Sprite.data.objectEvents[ix];
        
        // initilize position and behavior
        x       = data[0];
        y       = data[1];
        width   = data[2];
        height  = data[3];
        direction = (byte) data[4];
        speed     = data[5];
        
        // Every entry after the sixth is a frame code, so a row of 9 shorts yields 3 segments.
        frameCodes = new short[data.length - 6];
        System.arraycopy(data, 6, frameCodes, 0, frameCodes.length);
        
        // The event index doubles as the row index into conveyorPoints, which holds each segment's
        // x,y pair when painting.
        animIndex = (byte)ix;
        // this mode always uses sprite set 14
        spriteSet = 14;
    }
                
    // loads object data and sets up motion by type
    void loadType(int ix) {
        index = (short) ix;
        // Used columns: 0 sprite-table row, 1 motion type, 2 kind, 3/4 position, 5 speed, 6 done
        // flag, 8 onward path points for type 3.
        short[] data = Sprite.data.objectMeta[ix];
        type = data[1]; // type trigger
        switch (type) {
            
            // Ellipse: columns 3/4 are the centre, and they are also copied into x/y below as the
            // starting position.
            case 2:
                dx = data[5];
                // center of the ellipse
                baseX = data[3];
                baseY = data[4];
                //the width of ellips
                width2 = data[8];
                //the height of ellips
                height2 = data[9];
                
            break;
            
            // Polyline: points are stored as x,y pairs from column 8, so at least two points are
            // needed for segment 0 to 1.
            case 3:
                pathPoints = new short[data.length - 8];
                System.arraycopy(data, 8, 
                         pathPoints, 0, 
                        pathPoints.length);

                pathStart = 0;
                pathNext  = (short)(pathStart + 1);

                // Phase is the sine-table index of the first segment's heading, taken from the x
                // and y deltas between its end points.
                phase = (short)Sprite.data.directionIndex(pathPoints[pathNext*2] - pathPoints[pathStart*2],
                                     pathPoints[pathNext*2+1] - pathPoints[pathStart*2+1]);

                lastPoint[0] = pathPoints[pathStart*2];
                lastPoint[1] = pathPoints[pathStart*2+1];

                nextPoint[0] = pathPoints[pathNext*2];
                nextPoint[1] = pathPoints[pathNext*2+1];
                
                dx = data[5];
                // For type 3, dy is reused as the distance covered along the current segment and
                // starts at zero.
                dy = 0;
            break;
            
            case 20:
                this.command = 1;
            break;
        }
        kind        = (byte) data[2];
        x           = data[3];
        y           = data[4];
        done        = (data[6] != 0);
        
        // load appearance from the sprite table entry
        data = Sprite.data.spriteTable[data[0]];
        
        // The sprite row's first column replaces the constructor's mode.
        mode = data[0];
        // Base sprite width
        width       = data[1];
        // Base sprite height
        height      = data[2];  
        // sprite set
        spriteSet   = data[3];
        
        // No listener assigned by default
        listener    = null;
        
        // Mark anchor as active and ready for updates/rendering
        active      = true;
    }
    
    int[] getBounds(){
        switch(mode){
            case MODE_STATIC:
                return super.getBounds();
                
            case MODE_PATH:
                // Path anchors report their raw rectangle without the superclass adjustment.
                return new int[] {x, y, width, height};
                
            case MODE_BLINK:
                // A blink anchor in its hidden half has no bounds, so callers must handle null.
                if(!visible3)
                    return null;
                return super.getBounds();
            
        }   
        return null;
    }
    
    // moves anchor and updates listener if attached
    void update(){
        // A done anchor neither moves nor moves its listener.
        if(done) return;
        
        //oldLocation
        int oldX = x;
        int oldY = y;

        switch(mode){
            case MODE_STATIC:
                case MODE_BLINK: 
                // determine new position based on pattern type
                    switch (type) {
                        case 2:
                            // ELLIPSE motion: position determined by cos/sin
                            x = baseX + (width2 / 2 * Sprite.data.sinTable[phase] >> 6);
                            // Example: height2 = 40 at a sine value of 64 gives an offset of 20 *
                            // 64 >> 6 = 20.
                            y = baseY + (height2 / 2 * Sprite.data.sinTable[(phase + 10) % 40] >> 6);
                            phase++;
                            // wrap phase if exceeded table length
                            if (phase > Sprite.data.sinTable.length - 1) phase = 0;
                        break;

                        case 3:
                            // segment motion: move incrementally from lastPoint to nextPoint
                            dy += dx;
                            x = lastPoint[0] + (dy * Sprite.data.sinTable[phase] >> 6);
                            y = lastPoint[1] + (dy * Sprite.data.sinTable[(phase + 10) % 40] >> 6);

                            // Once the position passes the segment end it snaps to that point, so
                            // no step overshoots the path.
                            if (isOffPath(phase)) {
                                x = nextPoint[0];
                                y = nextPoint[1];

                                pathStart = pathNext;
                                // After the last point the path wraps to point 0, closing the
                                // loop.
                                pathNext = (short)(pathNext >= pathPoints.length / 2 - 1 ? 0 : pathNext + 1);

                                // update movement direction for next segment
                                phase = (short)Sprite.data.directionIndex(
                                        pathPoints[pathNext * 2] - pathPoints[pathStart * 2],
                                        pathPoints[pathNext * 2 + 1] - pathPoints[pathStart * 2 + 1]
                                );

                                lastPoint[0] = nextPoint[0];
                                lastPoint[1] = nextPoint[1];
                                nextPoint[0] = pathPoints[pathNext * 2];
                                nextPoint[1] = pathPoints[pathNext * 2 + 1];

                                dy = 0; // restart distance along segment
                            }
                        break;
                        


                        case 10: // BLINK mode
                            // Type 10 only blinks in BLINK mode; a static anchor of type 10 stays
                            // put.
                            if (mode == MODE_BLINK) {
                                if (visible3) {
                                    // Start blinking if a listener exists and timer not started
                                    if (listener != null && blinkTimer == 0) {
                                        // The first cycle waits for a listener, but later cycles
                                        // repeat on their own even after the listener leaves.
                                        blinkTimer = 1;
                                    }

                                    // Blinking sequence: toggle every 2 steps
                                    if(blinkTimer!=0){
                                    blinkTimer++;
                                    // With the timer running from 2 to 9, visibility goes on, off,
                                    // on, off in pairs of ticks.
                                    if ((blinkTimer / 2) % 2 == 0) {
                                        visible = true;
                                    }  
                                    else {
                                        visible = false;
                                    }
                                    }                                

                                    // End blinking after max time
                                    if (blinkTimer >= 10) {
                                        // After 10 ticks the anchor becomes solid-hidden for
                                        // another 10 ticks, then reappears.
                                        blinkTimer = 0;
                                        visible3 = false;
                                        visible = false;
                                    }
                                } 
                                else {
                                    // Waiting before next blink cycle
                                    blinkTimer++;
                                    if (blinkTimer >= 10) {
                                        blinkTimer = 0;
                                        visible3 = true;
                                        visible = true;
                                    }
                                }
                            }
                        break;
                    }
                    // if a listener exists, apply movement delta to listener
                    if(listener != null){
                        // The listener receives the same delta the anchor moved, so it rides the
                        // platform.
                        listener.shiftPosition(x - oldX, y - oldY);
                    }
            break;
            // if listener exists, move along X direction (direction-based) 
            case MODE_PATH:
              if(listener != null){
                // Only directions 0 and 1 move the listener; any other value leaves it unmoved.
                switch(direction){
                    // move left
                    case 0:
                        listener.shiftPosition(-speed, 0);
                    break;
                    // move right
                    case 1:
                        listener.shiftPosition(speed, 0);
                    break;
                        }
                    }
            }
    }
    
    // returns true if the position has passed the end of the current segment for direction d
    boolean isOffPath(int d){
        // Each quarter of the 40-step direction table has its own test for having passed the
        // segment end on either axis.
        if(d >= 0 && d < 0xa){
            if(x > nextPoint[0] || y < nextPoint[1])
                return true;
        }
        else if(d >= 0xa && d < 20){
            if(x < nextPoint[0] || y < nextPoint[1])
                return true;
        }
        else if(d >= 20 && d < 0x1e){
            if(x < nextPoint[0] || y > nextPoint[1])
                return true;
        }
        else if(d >= 0x1e && d < 0x28){
            if(x > nextPoint[0] || y > nextPoint[1])
                return true;
        }
        
        //No crossing: still within current segment
        return false;        
    }
    
    void paint(Graphics g){
        
        switch(mode)
        {
            case MODE_STATIC:
            case MODE_BLINK:
            // Advancing the frame before the visibility check keeps the animation running while
            // the anchor is hidden.
            advanceFrame2();
            if(visible)
            {
                short[] tmp = Sprite.data.drawFrames[spriteSet][frameIndex];
                for(int j = 0; j < tmp.length / 4; j++)
                {
                    short[] tmpBox = Sprite.data.drawOffsets[spriteSet][Math.abs(tmp[1 + 4 * j]) - 1];
                    int pX = x + tmp[2 + 4 * j] - Sprite.game.cX1;
                    int pY = y + tmp[3 + 4 * j] - Sprite.game.cY1;
                    byte tmpByte = Sprite.getQuadrant(tmp[0 + 4 * j], tmp[1 + 4 * j]);
                    Image tmpImg = Sprite.game.images[Math.abs(tmp[4 * j])];
                    // A missing image stops all further parts of this frame from drawing, not just
                    // the current one.
                    if(tmpImg == null) 
                            return;
                    Sprite.data.drawSprite(g, tmpBox, pX, pY, tmpByte, tmpImg);
                }

            }
            this.frameTick++;
            break;
            
        case MODE_PATH://пути
            for(int pathIndex = 0; pathIndex < frameCodes.length; pathIndex++)
            {
                // The frame counter cycles through 0 to 3 and is shared by every segment.
                frameTick = (frameTick < 3) ? frameTick : 0;
                frameIndex = frameFor(frameCodes[pathIndex], frameTick);
                
                int pathEvX = Sprite.data.conveyorPoints[animIndex][pathIndex * 2];
                int pathEvY = Sprite.data.conveyorPoints[animIndex][pathIndex * 2 + 1];
                // Segments with frame code 5 are culled as 120 pixels wide; all others as 24.
                int pathEvW = frameCodes[pathIndex] != 5 ? 24 : 120;
                int pathEvH = 16;              
                // skip segments outside the 240x320 screen
                if(!Sprite.intersects(pathEvX, pathEvY, pathEvW, pathEvH, Sprite.game.cX1,
                                Sprite.game.cY1, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H)
                   )
                    continue;
               
                short[] tmp = Sprite.data.drawFrames[spriteSet][frameIndex];
                for(int j = 0; j < tmp.length / 4; j++)
                {
                    short[] tmpBox = Sprite.data.drawOffsets[spriteSet][Math.abs(tmp[1 + 4 * j]) - 1];

                    int pX = pathEvX + tmp[2 + 4 * j] - Sprite.game.cX1;
                    int pY = pathEvY + tmp[3 + 4 * j] - Sprite.game.cY1;
                    byte tmpByte = Sprite.getQuadrant(tmp[0 + 4 * j], tmp[1 + 4 * j]);
                    Image tmpImg = Sprite.game.images[Math.abs(tmp[4 * j])];

                    if (tmpImg != null)
                        Sprite.data.drawSprite(g, tmpBox, pX, pY, tmpByte, tmpImg);
                    else
                        System.out.println("TRANS.STRAP PIC NOT EXIST picId = " + (int)tmp[4 * j] + " SP = " + (Sprite.game.sceneId + 1));
                }
            }
            frameTick++;
            break;
        }       
    }
    
    
    private byte frameFor(int code, int frame)
    {
	// The position of the code in this list picks one of four mask rows per direction; an unknown
	// code falls back to frame 0.
	final byte MASKS[] = {0xa, 5, 1, 20};
	for(int i = 0; i < MASKS.length; i++)
		if(code == MASKS[i])
			return Sprite.data.drawMasks[this.spriteSet][(4 * this.direction + i)][frame];

	return 0;
    }
    
    private boolean checkHit()
    {
        switch(this.mode)
        {
            case 100:
                return true;
            default:
                switch(type)
                {
                    case 10:
                        // Type 10 anchors count as hit only while they overlap the 240x320 camera
                        // view.
                        return Sprite.intersects(this.x, this.y, this.width, this.height, Sprite.game.cX1, Sprite.game.cY1, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
                }
                return true;
        }
    }
    
    void setListener(BoardActor entity){
        listener = entity;
    }
}
