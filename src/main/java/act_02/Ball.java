package act_02;

public class Ball extends Sprite{
Ball(byte slot){ x=data.objectRanges[slot][0]; y=data.objectRanges[slot][1];width=48;height=49; spriteSet=4;  active=true;}
void update(){
	int[] viewport=getBounds();
	y+=velY;
	int headLeft=game.tileX(x-width/2+2);
	int headRight=game.tileX(x+width/2-2);
	int headRow=game.tileX(y);
	boolean blocked=false;
	for(int column=headLeft;column<=headRight;column++){
        int cell=game.tileType(column,headRow);
        if(BoardActor.isSolidCell(cell)){
            blocked=true;
            // Tiles are 24 pixels, so this snaps the ball onto the top of the blocking row.
            y=headRow*24;
            velY=0;
            break;
        }
	}
	// falling speed grows until it reaches the cap
	if(!blocked){
		// Gravity adds 4 per tick, capped at 16.
		velY=velY+4;
		if(velY>=16) velY=16;
	}
	
		
	if(game.actors!=null){
		Trigger trigger=(Trigger)game.findTouching(viewport,game.actors);
		if(trigger!=null){
			trigger.setTarget(this);
		}
	}
    int side=game.tileX(x+width/2);
    int row=game.tileY(y-height/2);
    int cell=game.tileType(side,row);
    // Pushes the ball back out of a free cell on its right edge, then on its left edge.
    if(BoardActor.isFreeCell(cell)) x=side*24-width/2;
    int left=game.tileX(x-width/2);
    cell=game.tileType(left,row);
    if(BoardActor.isFreeCell(cell)) x=(side-1)*24+width/2;
velX=0;
}
boolean tryMove(int x){
// There is no sideways movement while falling.
if(velY>0) return false;
int newX=this.x+x;
velX=x;
int step=0;
int yTop=game.tileY(this.y-this.height)+1;
int yBottom=game.tileY(this.y)-1;
if(x>0) step=game.tileX(newX+this.width/2);
else step=game.tileX(newX-this.width/2);
for(int i=yTop;i<=yBottom;i++){
if(BoardActor.isFreeCell(game.tileType(step,i))){
    if(x>0) newX=step*24-this.width/2;
    else if(x < 0) newX = (step + 1) * 24 + this.width / 2 - 1;
    this.x = newX;
    return false;
}
}
// walk the covered span and check for ground under the ball
if(x!=0){
	int maxX=Math.max(this.x,newX);
	int minX=Math.min(this.x,newX);
	for(int i=minX;i<=maxX;i++){
	int cell=0;
    int headLeft=game.tileX(i-width/2+2);
    int headRight=game.tileX(i+width/2-2);
    int headRow=game.tileX(y);
    boolean blocked=false;
    for(int column=headLeft;column<=headRight;column++){
        cell=game.tileType(column,headRow);
        // Tests literal cell values here rather than isSolidCell.
        if(cell==2||cell==4||cell==-2){
            blocked=true;
            break;
        }
    }
    if(!blocked){
        velY=velY+4;
        if(velY >= 16) velY = 16;
    	// It stops at the first unsupported x and starts falling.
    	break;
    }
    else{
        y=headRow*24;
        velY=0;}
	}
}
    this.x=newX;
return true;

}


boolean hitsTrigger(int[] otherBox){
	// These are narrow sensors on the left and right edges; either one touching counts.
	int[] rightSensor={x-width/2,y-height+8,2,15};
	int[] rightSensor2={x+width/2-2,y-height+8,2,15};
    if(!intersects(otherBox,rightSensor)&&!intersects(otherBox,rightSensor2)) return false;
        return true;
}
}
