/*
 * Builds interactive board objects whose kind selects which data table row supplies their position
 * and parameters, then steps them through a small command-driven state machine. The constructor
 * reads that row, sets the sprite set and starting command, and copies the row's first two values
 * into x,y whenever a row was read. update acts on boxes alone: it drops a target that stopped
 * overlapping and, once the current command's animation has finished, settles the frame and starts
 * or stops the linked creature. onInteract, setTarget and clearTarget move command between values,
 * and syncSwitch forwards a switch id to the game's slot and action handling.
 */
package act_02;

/**
 * Interactive object whose kind selects its data table, sprite set and behavior: switches,
 * damage zones, levers, pressure boxes, key pickups and drop boxes.
 */
public class Trigger extends Sprite{
    
    static final byte KIND_SWITCH = 1;
    static final byte KIND_HAZARD = 2;
    static final byte KIND_LEVER = 3;
    static final byte KIND_BOX = 4;
    static final byte KIND_PICKUP = 5;
    static final byte KIND_DROP_BOX =6 ;
    
    /**
     * Row index into the kind's table; getDrawMode rereads objectOwners with it for levers.
     */
    int index;
    
    /** Trigger type */
    byte kind;
    
    
    // switch id, -1 if none
    short switchId = -1;
    
    short range;
    
    // entity currently interacting with trigger
    Sprite target;
    
    // target and box indices passed to the game
    byte targetId;
    byte boxIndex;
    byte subType;
    
    static final byte STATE_IDLE = 0;
    static final byte STATE_ACTIVE = 1;
    
    static final byte PHASE_START  = 0;
    static final byte PHASE_MIDDLE = 1;
    static final byte PHASE_END    = 2;
    
    static final byte SLOT_0 = 0;
    
    static final byte SLOT_1 = 1;
    
    static final byte SLOT_2 = 2;
    static final byte SLOT_3 = 3;
    
    /**
     * Set to 1 for pickups in this constructor.
     */
    byte armed;
    /**
     * Drop box row value that onInteract maps to a command.
     */
    byte whichBox;
    
    Trigger(int idx,int type){
        
        // Stays null for levers and unmatched kinds, so the shared x,y copy below is skipped for
        // them; levers take x,y from objectOwners columns 2 and 3 instead.
        short[] tmp_dim = null;
        kind = (byte)type;
        index = idx;
        switch(kind){
            case KIND_SWITCH:
            {
                tmp_dim = Sprite.data.objectPositions[idx];
                spriteSet = 3;
                command = 1;
                targetId = (byte)tmp_dim[2];
                // A -1 in column 3 leaves boxIndex at its default 0.
                if(tmp_dim[3] != -1)
                    boxIndex = (byte)tmp_dim[3];
                switchId = tmp_dim[4];
            }
            break;
            case KIND_HAZARD:
            {
                tmp_dim = Sprite.data.objectTimers[idx];
                width = tmp_dim[2];
                height = tmp_dim[3];
                range = tmp_dim[4];
                
            }
            break;
            case KIND_LEVER:
            {
                x = Sprite.data.objectOwners[idx][2];
                y = Sprite.data.objectOwners[idx][3];
                // Column 0 picks sprite set 9 or 30; any other value leaves spriteSet unchanged.
                switch(Sprite.data.objectOwners[idx][0])
                {
                    case 0:
                        this.spriteSet = 9;
                        break;

                    case 1:
                        this.spriteSet = 30;
                        break;
                }
            }
            break;
            case KIND_BOX:{
                tmp_dim = Sprite.data.objectSizes[idx];
                targetId = (byte)tmp_dim[2];
                boxIndex = (byte)tmp_dim[3];
                switchId = tmp_dim[4];
                command = 0;
                spriteSet = 12;
            }
            break;
            case KIND_PICKUP:
            {
                command = 0;
                tmp_dim = Sprite.data.objectStates[idx];
                width = 9;
                height = 19;
                spriteSet = 22;
                armed = 1;
            }
            break;
            case KIND_DROP_BOX:{
                // last reached initialization step, reported on failure
                int step = 0;
                // On failure step names the last stage reached, e.g. a three-value row throws at
                // tmp_dim[3] with step 4; tmp_dim is already set then, so x,y are still copied
                // below.
                try{
                step = 1;
                tmp_dim = Sprite.data.objectLinks[idx];
                step = 2;
                width = 20;
                height = 19;
                command = (byte)tmp_dim[2];
                System.out.println("actionstate=  " + command + "index = " + idx);
                step = 4;
                whichBox = (byte)tmp_dim[3];
                step = 5;
                subType = (byte)tmp_dim[4];
                spriteSet = 31;
                }
                catch(Exception ex){
                    System.out.println("init func = " + ex+" aa = "+ step);
                }
            }
            break;
            default:
            break;
        
        }
        if(tmp_dim!=null){
            
            x = tmp_dim[0];
            y = tmp_dim[1];
        }
        active = true;
    }
    
    
    int[] getBounds(){
        switch(kind){
            case KIND_HAZARD:
                return new int[]{ x, y, width, height};
            case KIND_DROP_BOX:
                // The rectangle sits 10 left of and 21 above x,y, e.g. x=100, y=200 gives
                // 90,179,20,19.
                return new int[]{x-10,y-21,width,height};
            default:
                return super.getBounds();
        }   
    }
                  
    byte getDrawMode()
    {
        switch(kind)
        {
            case KIND_LEVER:
                // Returns 2 when both column 0 and column 1 of the lever's owner row are 1.
                if(Sprite.data.objectOwners[index][0] == 1 && Sprite.data.objectOwners[index][1] == 1)
                    return 2;
                else
                    return 0;
        }
        return 0;
    }
    
    void update(){
        if(kind == KIND_BOX){
            // Command 3 means a target rests on the box; once it no longer overlaps, clearTarget
            // drops it to 2. A Player2 is tested with getRect(false) instead of getBounds.
            if (target != null && command == 3) {
                boolean isPlayer = target instanceof Player2;
                if (isPlayer) {
                    if (!Sprite.intersects(getBounds(), ( (Player2) target).getRect(false))) clearTarget();
                }
                else if (!Sprite.intersects(getBounds(), target.getBounds()))
                    clearTarget();
            }
           
            // frameTick past the last entry of this command's mask row means the animation has
            // played out: command 1 ends on frame 3 and sets the creature moving, command 2 ends
            // on frame 0 and stops it.
            if(frameTick > Sprite.data.drawMasks[spriteSet][command].length - 1)
            {
                if(command == 1)
                {
                    setFrame(3);

                    Sprite.game.creaturesC[boxIndex].moving = true;
                    // The switch is reported when the target is a BoardActor.
                    if(target instanceof BoardActor)
                        syncSwitch();
                }
                else if (command == 2)
                {
                    setFrame(0);
                    Sprite.game.creaturesC[boxIndex].moving = false;
                }
            }
        }
    }
    
    void applyEffect(){
        // Hands both stored indices to the game, which decides what toggles.
        Sprite.game.toggleSwitch(targetId,boxIndex);
    }
    
    
    void onInteract(){
        // Interaction with switch toggles open/close state
        if (kind == KIND_SWITCH) {
            if (command == 0) {
                command = 1; // Switch to "ON" state
            } else {
                command = 0; // Switch to "OFF" state
            }
            // Notify game logic about state change
            syncSwitch();
        }
        // whichBox 1, 2, 3 gives command 1, 3, 5; any other value keeps the current command.
        switch(kind){
            case KIND_DROP_BOX:
                System.out.println("whichBox = " + whichBox);
                switch (whichBox) {
                    case 1:
                        command = 1;
                    break;
                    case 2:
                        command = 3;
                    break;
                    case 3:
                        command = 5;
                    break;
                }  
            break;
        }
    }
    
    void setTarget(Sprite sprite){
        target = sprite;
        // Only an idle box, command 0, is raised to 1; a target arriving during another command
        // leaves it unchanged.
        if(command == 0)
            command = 1;
    }
    
    void clearTarget(){
        target = null;
            // Only command 3 falls back to 2; other commands keep running.
            if(command == 3)
                command = 2;
    }

    void onDraw() {
	// When the scene's saved flag is 1, the drawn position is moved by cX1 - x + 212 and cY1 - y +
	// 15.
	if(kind == KIND_PICKUP && Sprite.data.saveDataB[Sprite.game.sceneId] == 1)
	{
		screenX = screenX - x + Sprite.game.cX1 + 212;
		screenY = screenY - y + Sprite.game.cY1 + 15;
	}
    }
    
   private void syncSwitch(){
        // -1 means this trigger has no switch.
        if(switchId == -1) return;

        // Switch ids are one-based, so id 3 selects slot 2; the slot is stored in game state
        // before the check below.
        Sprite.game.currentSlot = (short)(switchId - 1);

        // if the entry matches this switch and its saved flag is still 0, run action 8
        if(Sprite.data.cameraPans[Sprite.game.currentSlot][0] == switchId && 
            Sprite.data.saveDataE[Sprite.game.currentSlot] == 0
        ){
          Sprite.game.handleAction((byte)8);
        } 
    }
 
}
