/*
 * Runs a falling, pushable ball on a 24-pixel tile grid, with x as its horizontal centre and y as
 * its bottom edge. Each update applies vertical speed, lands on solid tiles, passes itself to an
 * overlapping trigger, pushes out of walls and then clears dx. tryMove is the horizontal push that
 * runs between updates, and touchesSide tests side contact.
 */
package act_02;

public class Ball extends Sprite{
Ball(byte slot){ x=data.objectRanges[slot][0]; y=data.objectRanges[slot][1];width=48;height=49; spriteSet=4;  active=true;}
void update(){
	int[] viewport=getBounds();
	y+=dy;
	int headLeft=game.cellFloor(x-width/2+2);
	int headRight=game.cellFloor(x+width/2-2);
	int headRow=game.cellFloor(y);
	boolean blocked=false;
	// Scans each column under the ball, inset 2 px on each side so that merely grazing a
	// neighbouring column does not count; the first solid cell sets the bottom on that row's top
	// edge.
	for(int column=headLeft;column<=headRight;column++){
        int cell=game.tileAt(column,headRow);
        if(BoardActor.isSolidCell(cell)){
            blocked=true;
            y=headRow*24;
            dy=0;
            break;
        }
	}
	// falling speed grows until it reaches the cap
	if(!blocked){
		dy=dy+4;
		if(dy>=16) dy=16;
	}
	
		
	if(game.triggersB!=null){
		Trigger trigger=(Trigger)game.findActor(viewport,game.triggersB);
		if(trigger!=null){
			trigger.setTarget(this);
		}
	}
    int side=game.cellFloor(x+width/2);
    int row=game.cellIndex(y-height/2);
    int cell=game.tileAt(side,row);
    if(BoardActor.isWallCell(cell)) x=side*24-width/2;
    int left=game.cellFloor(x-width/2);
    cell=game.tileAt(left,row);
    if(BoardActor.isWallCell(cell)) x=(side-1)*24+width/2;
// dx only reports this tick's push from tryMove, so it is cleared after use.
dx=0;
}
boolean tryMove(int x){
// A ball that is falling cannot be pushed.
if(dy>0) return false;
int newX=this.x+x;
dx=x;
int step=0;
// Only the rows strictly between the top row and the bottom row are tested for walls, so floor and
// ceiling tiles do not block the move.
int yTop=game.cellIndex(this.y-this.height)+1;
int yBottom=game.cellIndex(this.y)-1;
if(x>0) step=game.cellFloor(newX+this.width/2);
else step=game.cellFloor(newX-this.width/2);
for(int i=yTop;i<=yBottom;i++){
if(BoardActor.isWallCell(game.tileAt(step,i))){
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
	// Tests ground at each pixel along the move; the first gap starts a fall and stops the scan,
	// and the move is still committed below.
	for(int i=minX;i<=maxX;i++){
	int cell=0;
    int headLeft=game.cellFloor(i-width/2+2);
    int headRight=game.cellFloor(i+width/2-2);
    int headRow=game.cellFloor(y);
    boolean blocked=false;
    for(int column=headLeft;column<=headRight;column++){
        cell=game.tileAt(column,headRow);
        if(cell==2||cell==4||cell==-2){
            blocked=true;
            break;
        }
    }
    if(!blocked){
        dy=dy+4;
        if(dy >= 16) dy = 16;
    	break;
    }
    else{
        y=headRow*24;
        dy=0;}
	}
}
    this.x=newX;
return true;

}


boolean touchesSide(int[] otherBox){
	int[] rightSensor={x-width/2,y-height+8,2,15};
	int[] rightSensor2={x+width/2-2,y-height+8,2,15};
    if(!intersects(otherBox,rightSensor)&&!intersects(otherBox,rightSensor2)) return false;
        return true;
}
}
