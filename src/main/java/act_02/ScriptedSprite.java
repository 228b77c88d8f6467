/*
 * Runs a scripted board actor in one of three modes chosen by the constructor: mode 1 reads its
 * script steps from personFrames, mode 2 from personPaths or its own patrolRoute, and mode 3 from
 * personSteps. Each update wraps the animation, then computeNextPosition and applyMove move the
 * actor and settle it against walls and floors, and runCommand then acts on the current step. When
 * a step ends, onMoveEnd loads the next one, sets wait timers and calls setCommand, which picks
 * the animation and the velocity. jumpToRoutine restarts the actor on another script. Bullet hits
 * go through onHit and applyDamage, which handle death, rewards and drops.
 */
package act_02;

import java.util.Vector;

public class ScriptedSprite extends BoardActor
{

	static final byte DIR_NONE =			0;
	static final byte DIR_LEFT2 =			1;
	static final byte DIR_UP =				2;
	static final byte DIR_RIGHT2 =			3;
	
	
	
	/**
	 * The OP_ values equal the mode 1 opcode numbers that runCommand, onMoveEnd and isFinished
	 * compare against (50, 51 and 53 to 58).
	 */
	static final byte OP_PAUSE =			50;
	static final byte OP_BRANCH =			51;
	static final byte OP_SPAWN =			53;
	static final byte OP_WAIT =				54;
	static final byte OP_MOVE =				55;
	static final byte OP_SKIP =				56;
	static final byte OP_RANDOM =			57;
	static final byte OP_FLASH =			58;
	static final byte SPEED_SLOW =			1;
	static final byte SPEED_MEDIUM =		2;
	static final byte SPEED_FAST =			3;
	static final byte STEP_FOUR =			4;
	static final byte STEP_FIVE =			5;
	static final byte STEP_SIX =			6;
	static final byte STEP_SEVEN =			7;
	static final byte STEP_EIGHT =			8;
	static final byte STEP_NINE =			9;
	static final byte STEP_TEN =			10;
	static final byte STEP_ELEVEN =			11;
	static final byte STEP_TWELVE =			12;
	/**
	 * PHASE_TWO and PHASE_THREE serve below as script numbers, and PHASE_THREE also as mode 3's
	 * formation and sprite-set index; STEP_SEVEN is mode 3's base speed.
	 */
	static final byte PHASE_ONE =			1;
	static final byte PHASE_TWO =			2;
	static final byte PHASE_THREE =			3;
	static final byte PHASE_FOUR =			4;
	static final byte PHASE_FIVE =			5;
	static final byte PHASE_SIX =			6;
	static final byte PHASE_SEVEN =			7;
	static final byte PHASE_EIGHT =			8;
	static final byte PHASE_NINE =			9;
	static final byte PHASE_TEN =			10;
	static final byte PHASE_ELEVEN =		11;

	static final byte LANE_TWO =			2;
	static final byte LANE_THREE =			3;
	static final byte LANE_FOUR =			4;
	static final byte LANE_FIVE =			5;
	static final byte FACE_ZERO =			0;
	static final byte FACE_ONE =			1;
	static final byte FACE_TWO =			2;
	
	
	
	/**
	 * formation indexes formationOffsets rows 0 to 3; variant picks the row of personPaths (mode
	 * 2) or personSteps (mode 3); rewardRow picks the personTable4 row for drop list, experience
	 * and gold; slot is the saveDataC entry cleared when a mode 1 actor dies.
	 */
	byte	formation,
	
			variant		=0,
			rewardRow	=0,
			slot				,phase;

	
	
	/**
	 * personRow selects the personKinds row that maps mode 1 commands to shapes; angle is the
	 * direction used by moveByAngle; dropList is a personBytes row, or -1 for no drop.
	 */
	byte	personRow			,
			angle		,
			touchDamage	,
			dropList	= -1;

	

	
	/**
	 * speed grows by acceleration on each moveByAngle call; gapLength and pendingDy hold opcode
	 * 7's horizontal speed and starting dy until command 7 takes them; stepSize is command 7's
	 * per-tick dy increase, 3 until an opcode 7 step sets it.
	 */
	short	acceleration	,
			speed		,
			gapLength	,
			pendingDy	,
			stepSize	= 3;
	
	
	
	/**
	 * Position before the current tick's move, used by mode 2's overshoot test in isFinished.
	 */
	int		prevX		,
			prevY		;

	
	
	/**
	 * targetX and targetY hold the player position last sampled by updateRelativeAngle; walkStartX
	 * is where a mode 2 command 2 walk began; savedX and savedY are written by opcodes 3 and 54,
	 * and opcode 54 later returns there.
	 */
	int		homeX		,
			homeY		,
			targetX		,
			targetY		,
			walkStartX		,
			savedX		,
			savedY		;

	
	
	/**
	 * Bullets spawned by opcode 58, kept so that the same step can speed them up later; emptied
	 * each time that step spawns a new set.
	 */
	Vector	sprites = new Vector();

	

	/**
	 * Steps of mode 2 script 3, one row per step with the opcode in column 0, read in place of
	 * personPaths.
	 */
	short[][] 
	
			patrolRoute = null;

	// x/y pairs; the -1 pairs make the sprite reappear next to the player
	static final short[] warpPoints = {	  79,100,
																		 250,100,
																		  79,192,
																		 250,192,
																		  -1, -1,
																		  -1, -1
																				};

	
	
	/**
	 * Bullet directions for opcode 53's fan: row 0 when facing flag 0 is 1, row 1 otherwise; entry
	 * i fires at tick shotTimes[i].
	 */
	byte[][]	shotAngles= { 					 { 36, 38,  0, 2, 4, 6, 8}
																 , { 24, 22, 20,18,16,14,12}
																						};

	byte[]	shotTimes=						  { 20, 20, 20,20,20,20,20};

	
	
	/**
	 * One row per formation; getFormationArea reads columns 0 to 3 as x offset, y offset, width
	 * and height.
	 */
	static final byte[][]	formationOffsets = {		  {   5, -43, 20, 14, 20}
																					, {  15, -43, 30, 14, 30}
																					, {  15, -43, 44, 24, 30}
																					, {  15, -43, 64, 14, 50}
																							};
 
	
	
	/**
	 * Rows of (from script, to script) pairs, indexed like the personTable2 rows; onMoveEnd
	 * applies them when a mode 1 script ends.
	 */
	static final byte[][]	routeSteps2 = { { 1, 2}
			                		, { 1, 3}

			                		, { 5, 4}
			                		, { 1, 6, 7, 6}
			                		, { 1, 2, 2, 3, 3, 4, 4, 2}
							};
	int pad=0;
	/**
	 * frame is the index of the loaded step in the current script, -1 before the first one; script
	 * is the current script number.
	 */
	short	frame, script, health, armor, lane, expReward;
	/**
	 * Set by mode 1 command 12, mode 2 command 4 and the end of mode 2 script 1; cleared when a
	 * mode 1 command 11 or mode 2 command 5 sequence ends.
	 */
	boolean	hurtsOnTouch;
			


	/**
	 * Builds the actor from table row k, where kind (1, 2 or 3) becomes mode and selects the
	 * table. kind must be one of those three, because the position reads after the switch use the
	 * row chosen there. The shared tail places the actor at the row's first two columns, sets
	 * frame to -1 and calls onMoveEnd so that step 0 of the starting script is loaded before the
	 * actor is marked active.
	 */
	public ScriptedSprite ( int kind, int k)
	{
		 short[] demoInfo = null;
		 
		 switch ( kind) {
		 
	        case 1:
			
	            mode = 1;
	            // Mode 1 row layout as read here: columns 0 and 1 give the start position, 2 the
	            // starting script, 3 health, 4 armor and 5 the saveDataC slot.
	            demoInfo = Sprite.data.personTable2[ k];
	            script = demoInfo[2];
	            health = demoInfo[3];
	            armor = demoInfo[4];
	            slot = ( byte) demoInfo[5];
	            // Facing starts opposite to the player's flags: 0 when the player's flags are
	            // nonzero, 1 when they are 0.
	            this.flags = Sprite.game.player.flags != 0 ? ( byte) 0 : ( byte) 1;
	            spriteSet = 2;
	            // personRow must be set before any setCommand call, since mode 1 looks up shapes
	            // through personKinds[personRow].
	            personRow = ( byte) k;
	            touchDamage = 10;
	            break;
			

			case 2:
			
	            mode = 2;
	            // Mode 2 row layout: 0 and 1 position, 2 health, 3 lane, 4 formation, 5 variant, 6
	            // rewardRow into personTable4, whose columns 0, 1 and 2 give dropList, expReward
	            // and the gold paid on death.
	            demoInfo	= Sprite.data.objectFlags [ k];
	            health		= demoInfo		[2];
	            lane		= demoInfo		[3];
	            formation	= (byte) demoInfo	[4];
	            variant		= ( byte) demoInfo	[5];
	            rewardRow 	= ( byte) demoInfo	[6];
	            dropList 	= ( byte) Sprite.data.personTable4[ rewardRow][0];
	            expReward 		= Sprite.data.personTable4		 [ rewardRow][1];
	            spriteSet = 1;
	            // Mode 2 keeps its own route rows; script 3 in onMoveEnd reads from patrolRoute instead
	            // of personPaths, so this must be set before the first onMoveEnd call.
	            patrolRoute	= Sprite.data.objectSprites		 [ k];

	            // setCommand reads mode, spriteSet and personRow, so it may only run after those are
	            // assigned above.
	            setCommand (( byte) 0);

	            // Script 3 is the starting routine; runCommand switches it to script 2 when the
	            // player enters the formation area.
	            script = 3;

	            phase = PHASE_TWO;

	            touchDamage = 8;
		    	break;
				
			case 3:

	            mode = 3;
	            // Mode 3 row layout: 0 and 1 position, 2 lane, 3 health, 5 expReward, 7 variant
	            // (the personSteps row).
	            demoInfo =	Sprite.data.personTable1[ k];

	            // The off-screen reset of routine 2 returns to this table position.
	            homeX =		demoInfo[ 0];
	            homeY =		demoInfo[ 1];
				lane =		demoInfo[ 2];
				health =	demoInfo[ 3];
				expReward =	demoInfo[ 5];
				variant =	( byte) demoInfo[ 7];
				// Mode 3 starts in script 0, idle until the player enters formation 3's area;
				// speed 7 and acceleration 6 are the same values restored by the off-screen reset.
				script =	0;
				formation =	PHASE_THREE;
				speed =		STEP_SEVEN;
				acceleration =	6;
				spriteSet =		PHASE_THREE;
	            phase =		PHASE_THREE;
	            setCommand (( byte) 0);
	            break;			

		}
      
		 
		 
		 
       // All three tables keep the start position in their first two columns.
       x = demoInfo[0];
       y = demoInfo[1];
       System.out.println("x = " + x + " y = " + y);
       

       // With frame at -1, the increment in onMoveEnd lands on step 0 of the starting script.
       frame = -1;
       onMoveEnd();

       active = true;
	}

	
	
	
	
	
	/**
	 * Switches the actor to command index: picks the shape whose sequence is played and sets the
	 * velocity for that command. In mode 1 the shape comes from personKinds[personRow][index], and
	 * a -1 entry returns at once, leaving the current command running; in modes 2 and 3 the shape
	 * is index itself. Commands that fall to a default case get dx and dy zeroed, so switching to
	 * 0 stops movement. Horizontal speeds go through toSigned, while vertical ones are set as
	 * given.
	 */
	void setCommand( byte index)
	{
		
		byte shape = 0;
		
	    switch( mode)
	      {
	        case 1:


					if( Sprite.data.personKinds[ personRow][ index] == -1) {
			               return;
					}
					
		            shape = Sprite.data.personKinds[ personRow][ index]; 

		            switch( index) 
		            {
		              // Command 12 only makes the actor harmful on contact, keeping its velocity;
		              // update returns it to command 0 when its sequence ends.
		              case 12:
		            	  
		                hurtsOnTouch = true;

		                break;


		              case 1:
					
		            	  dx = toSigned( 13);
		            	  dy = 0;
						break;
						
					
					// Command 7 consumes the values onMoveEnd stored for opcode 7: gapLength
					// becomes dx and pendingDy the starting dy, and both are cleared, so a later
					// command 7 without a fresh opcode 7 starts from zero. accelerate then adds
					// stepSize to dy on each tick.
					case 7:
						dx = toSigned( gapLength);
		            	  dy = pendingDy;
		                 pendingDy = 0;
		                 gapLength = 0;
		                 break;
						
					case 2:
						dx = toSigned( 6);
		            	  dy = 0;
						
						break;
							
					// Command 3 rises 6 per tick; isFinished ends the step once y reaches the
					// step's limit.
					case 3:
						dx = 0;
		            	  dy = -6;
						break;
					
					// Command 4 begins a fall at dy 2; accelerate then adds 6 per tick up to 24.
					case 4:
						dx = 0;
		            	  dy = 2;
						
						break;
		              
						default:
						dx = 0;
		            	  dy = 0;
		                 
						break;
		            }
		            break;

		            
		          // Mode 2 uses index directly as the shape.
		          case 2:                          

		              shape = index; 
		              
		              

		            switch( index) 
		            {

						// Command 2 records walkStartX, the point from which isFinished measures
						// the walk distance.
						case 2:
							dx = toSigned( 3);
			            	  dy = 0;
							walkStartX = x;
							break;
						
					
					case 3:
						dx = toSigned( 2);
		            	  dy = 0;
						
						break;
					
					
					// Command 4 only sets hurtsOnTouch; the previous velocity is kept.
					case 4: 
						hurtsOnTouch = true;
					
						break;
					// Command 6 sets dx but keeps the previous dy.
					case 6:
						dx = toSigned( 2);
					
						break;
 
					// Command 10 starts a fall at dy 1; accelerate adds 7 per tick, capped at 28.
					case 10:
						dx = 0;
		            	 dy = 1;

						break;

		                default:
		                	dx = 0;
			             	  dy = 0;                	
		                	break;
		            }
		            
	
		            break;
		         

		          case 3: 
		            shape = index;  
		            
		            switch( index) 
		            {
					// Mode 3 command 2 moves 1 right and 4 up per tick, with dx set directly
					// rather than through toSigned.
					case 2: 
						dx = 1;
		                  dy = -4;
						
						break;

					default:
						dx = 0;
		             	  dy = 0;
						break;
		            }


		            break;
		      }

		      // Done after the switches so every mode path, including the early-return-free ones,
		      // ends with command, sequence and frameIndex consistent.
		      command = index;
		      sequence = Sprite.data.drawShapes[ spriteSet][ shape];
		      frameTick = 0;
		      frameIndex = this.sequence[ frameTick];
	}

	
	
	
	
	
	/**
	 * Per-tick behaviour of the current script step, called last in update. In mode 1 it switches
	 * on the step's opcode (currentCmd[0]) and uses waitTimer, which onMoveEnd sets to 1 when the
	 * step loads, to time actions at fixed tick counts; a step whose limit has passed calls
	 * onMoveEnd to load the next one. Modes 2 and 3 instead switch on script and jump between
	 * routines when the player enters or leaves the formation area.
	 */
	void runCommand() 
	{

	    switch( mode) 
	    {
	   
	      case 1:


	        switch( currentCmd[ 0]) {


	        
	          // Opcode 55 fires one bullet aimed at the player from the muzzle point on every tick
	          // it runs, until waitTimer passes the limit taken from currentCmd[1].
	          case 55: 

	            Bullet.create( Sprite.data.directionIndex( Sprite.game.player.x - x, Sprite.game.player.y - y), 10, 0, x + toSigned( 13), y - 35, 28, Sprite.game.widgetsB);

	            if( waitTimer > waitLimit) {
	              onMoveEnd();
	            }


	            break;

	            
	          // Opcode 50 is instant: a three-bullet spread at speed currentCmd[1], then the next
	          // step loads in the same tick.
	          case 50: 

	            shootAtPlayer( 1, currentCmd[ 1]); 
	            onMoveEnd();

	            break;

	           // turns 
	          case 51: 
	        	  
	            // Opcode 51 turns toward the player (flag 1 when the player is to the right) and
	            // advances at once.
	            if( Sprite.game.player.x > x) {
	              
	            	setFlag( (byte) 0, (byte) 1);
	            	
	            } else {
	              
	            	setFlag( (byte) 0, (byte) 0);
	            }
	            
	            onMoveEnd();

	            break;

	          // Opcode 58 runs for 50 ticks: at tick 2 it replaces the tracked list with six new
	          // bullets, which the tick-15 case below releases.
	          case 58: 

	            switch( waitTimer) {

	              case 2:

	                int y, x;

	                // Clearing first means only this step's bullets are sped up later; a null
	                // result from Bullet.create is not tracked.
	                sprites.removeAllElements();
	              
	               for( int i = 0; i < 6; i++) {
			                  
	                	// random spawn points
	            	   
	            	   int ran = Sprite.data.randomBelow( GameCanvas.SCREEN_W);

	                  // Each spawn x is a random offset within the screen width from cX1, plus
	                  // i*30, so i = 5 adds 150; even i start at y 320 with direction 10, odd i at
	                  // y 0 with direction 30.
	                  x = ran + Sprite.game.cX1;
	                 Bullet effect=null;

	                  if( i % 2 == 0) {
	                    y = 320;
	                   effect = Bullet.create( 10, 0, 0, x + ( i * 30), y + 0, 28, Sprite.game.widgetsB);

	                  } else {
	                    y = 0;
	                    effect = Bullet.create( 30, 0, 0, x + ( i * 30), y + 0, 28, Sprite.game.widgetsB);
	                  }

	                  if( effect != null) {
	                    sprites.addElement( effect);
	                  }
			               }

	                break;

	                
	              // The tracked bullets sit still from tick 2 until tick 15, then all move at
	              // acceleration 20.
	              case 15:

	                for( int i = 0; i < sprites.size(); i++) {

	                  (( Bullet)sprites.elementAt( i)).acceleration = 20;
	                }
	                break;

	                
	              default: 
	                break;
	            }

	            if( waitTimer > waitLimit) {
	              onMoveEnd();
	            }

	            break;

	          // Opcode 56 (30 ticks) plays command 11 at tick 10, then at tick 20 jumps to the
	          // step's coordinates currentCmd[1], currentCmd[2] and plays command 12.
	          case 56: 
	        	  
	            switch( waitTimer) {

	              case 20: 
	                x = currentCmd[ 1];
	                y = currentCmd[ 2];
	                setCommand( ( byte) 12);

	                break;

	              case 10: 
	                
	            	  setCommand( ( byte) 11);
	                break;
	            }

	            if( waitTimer > waitLimit) {
	              onMoveEnd();
	            }


	            break;

	            
	          // Opcode 3 acts here only outside scene 40: at tick 20 it saves the position and
	          // plays command 11, at tick 25 it moves to 100,100, plays command 12 and advances;
	          // onMoveEnd gave this step a limit of 26.
	          case 3: 

	            if( Sprite.game.sceneId != 40) {

	            switch( waitTimer) {

	            
	                
	              case 25: 

	            	  x = 100;
	                y = 100;

	                setCommand( ( byte) 12);
	                onMoveEnd();
	                break;

	                
	              case 20:

	                savedX = x;
	                savedY = y;

	                setCommand( ( byte) 11);
	                break;

	            }

	            }
	            
	            break;


	         
	          // Opcode 54 (60 ticks): tick 10 saves the position and plays 11; tick 20 places the
	          // actor 30 to one side of the player and copies the player's facing flag, so a
	          // player at x 200 with flag 1 puts it at 170; tick 24 plays 9, tick 30 plays 11, and
	          // tick 36 returns to the saved position with command 12.
	          case 54:

	            switch( waitTimer) {

	             
	              case 36:

	               x = savedX;
	               y = savedY;
	               setCommand( ( byte) 12);
	                break;
	              case 30:
	            	  
	              
	            	  setCommand( ( byte) 11);
	            	  break;
	            	  
	              case 20:

	                if( Sprite.game.player.getFlag( ( byte) 0) == 1) {

	                 x = Sprite.game.player.x - 30;
	                setFlag( ( byte) 0, (byte)  1);

	                } else {

	                  x = Sprite.game.player.x + 30;
	              setFlag( ( byte) 0, (byte)  0);
	                }

	                y = Sprite.game.player.y;
	                setCommand( ( byte) 12);

	                break;
	               
	              case 24:
	            	  
	            	  setCommand( ( byte) 9);
	            	  
	                break;
	                
	              case 10:

	                savedX = x;
	                savedY = y;
	                setCommand( ( byte) 11);

	                break;
	            }

	            
	            if( waitTimer > waitLimit) 
	            {
	              onMoveEnd();
	            }


	            break;



	          // Opcode 53 (60 ticks) fires shot i when waitTimer equals shotTimes[i], using the
	          // angle row picked by facing; with every shotTimes entry at 20, all seven shots
	          // leave together at tick 20.
	          case 53: 

	            int i;
	            byte[] frames = ( getFlag( ( byte) 0) == 1) ? shotAngles[ 0] : shotAngles[ 1];

	            for( i = 0; i < shotTimes.length; i++)
	            {

	              if( waitTimer == shotTimes[ i]) {

	               Bullet.create( frames[ i], 6, 0, x + toSigned( 13), y - 35, 28, Sprite.game.widgetsB);
	              }
			       }

	            if( waitTimer > waitLimit) {

	              onMoveEnd();
	            }
	            break;


	          // Opcode 57 plays command 11 at tick 2 and, once its 15-tick limit passes, plays
	          // command 12 and warps to a random pair from warpPoints.
	          case 57: 

	            switch( waitTimer) {


	              case 2:
	                setCommand( ( byte) 11);
	                break;
	            }

	            if( waitTimer > waitLimit) {

	            	
	              setCommand( ( byte) 12);

	              // stepIndex is an even index 0..10 into warpPoints. Indexes 8 and 10 are the
	              // -1 pairs, which are never used as coordinates; they instead place the actor 30
	              // right of the player and switch to routine 7.
	              int stepIndex = Sprite.data.randomBelow( 6) * 2;

	              if( stepIndex != 8 && stepIndex != 10) {
	            	  
	                x = warpPoints[ stepIndex];
	                y = warpPoints[ stepIndex + 1];

	               onMoveEnd();

	              } else  {
	            	  
	                x = Sprite.game.player.x + 30;
	                y = Sprite.game.player.y;

	              jumpToRoutine( ( byte) 7);
	              }
			        
	            }

	            break;

	          default:

	            break;
	        }

	  
	        break;


	      // Mode 2 toggles between scripts 3 and 2 by the overlap of its formation area with the
	      // player's rectangle: entering turns 3 into 2, leaving turns 2 back into 3. Each jump
	      // restarts the new script at step 0.
	      case 2: 

	        
	        switch( script) 
	        {
	        
	          case 3:
	            if( Sprite.intersects( getFormationArea(), Sprite.game.player.getRect( true)))
	            {
	              jumpToRoutine( ( byte) 2);
	            }
	        	  break;
	          case 2:
	            if( !Sprite.intersects( getFormationArea(), Sprite.game.player.getRect( true)))
	            {
	              jumpToRoutine( ( byte) 3);
	            }
	        	  break;
	        }


	        break;

	      // Mode 3 turns toward the player on every tick before its script checks.
	      case 3: 

	        faceTarget();

	        switch( script) {

	          // Script 0 waits for the player to enter the formation area, then starts routine 1.
	          case 0: 

	            if( Sprite.intersects( getFormationArea(), Sprite.game.player.getRect( true)))
	            {
	              jumpToRoutine( ( byte) 1);
	            }

	            break;

	          // Script 2 ends only once the actor's rectangle no longer meets the viewport; it
	          // then restores speed and acceleration and restarts script 0.
	          case 2: 

	        	  if( !GameCanvas.intersects( getRect( true), Sprite.game.viewport())) 
	            {
	              x = homeX;
	              y = homeY;

	              speed = STEP_SEVEN;
	              acceleration = 6;

	              jumpToRoutine( ( byte) 0);
	            }

	            break;
	        }

	        break;
	    }
	}

	
	
	
	void onScriptStep( int interval)
	{

	}

	void setState( byte index)
	{
		setCommand( index);
	}

	
	
	
	/**
	 * Per-tick update. Does nothing once visible2 is false. Sequence wraps first, then movement,
	 * then the script step, so runCommand sees the moved position.
	 */
	void update()
	{
		// Once applyDamage hides the actor, none of this runs, so it neither moves nor takes hits.
		if( !visible2) return;
		
		  // c2 - 1 is the last valid frameTick, so frameTick is wrapped here before it indexes
		  // sequence; a setCommand call inside the wrap also resets frameTick to 0 for the new
		  // sequence.
		  int c2 = sequence.length;
		  
	    switch( mode) {

	      case 1: 

	        // When a mode 1 sequence has played out, command 11 ends contact damage and commands 9
	        // and 12 fall back to idle command 0; other commands loop.
	        if( frameTick > c2 - 1) {

		        frameTick = 0;

	          switch( command) 
	          {

	            case 11:

	              hurtsOnTouch = false;
	              break;
	              
	            case 9:
	            case 12:

	              setCommand( ( byte) 0);
	              break;

	          }
	        }

	        frameIndex = this.sequence[  frameTick];
	        
	        break;



	   case 2: 

	        // Mode 2 falls back to command 0 after one pass of commands 1, 4, 6, 7, 8, 9 and 11,
	        // and command 5 ends contact damage; others loop.
	        if( frameTick > c2 - 1) {

		        frameTick = 0;


	          switch( command)
	          {
					
					case 1:
					case 6:		
					case 9:
					case 7:
					case 8:
					case 4:
					case 11:
						
						setCommand( ( byte) 0);
						break;

	            case 5:

	              hurtsOnTouch = false;
	              break;

	          }
	          
	        }

	        frameIndex = this.sequence[ frameTick];
	        notifyTarget();
	        
	        break;


	      case 3: 

	        // Mode 3 sequences always loop.
	        if( frameTick > c2 - 1) {

		        frameTick = 0;
	        }
	        
	        frameIndex = this.sequence[ frameTick];
	        break;
	    }

	    
	    
	    notifyTarget();

	    computeNextPosition();
	    applyMove();
		updateScript();
		runCommand();

	}

	
	
	
	/**
	 * Proposes nextX and nextY from the current velocity and keeps the old position in prevX and
	 * prevY. It also looks for a bullet in the widgets list that overlaps this actor and applies
	 * that bullet's damage, before any movement this tick.
	 */
	void computeNextPosition()
	{

	   nextX = x + dx;
      nextY = y + dy;

      prevX = x;
      prevY = y;

	    Bullet image = ( Bullet) Sprite.game.findActor( getRect( true), Sprite.game.widgets);

	    if( image != null) {

	      onHit( image.damage);
	    }
	  
	}

	
	
	
	/**
	 * Commits the move only while the game's state is 5; otherwise the proposal is dropped and the
	 * actor stays put. accelerate runs after nextY was computed, so its velocity change shows in
	 * the next tick's move, while stepSubActions can still adjust nextX before it is copied to x.
	 */
	void applyMove()
	{

	    if( Sprite.game.state != 5) {
	      return;
	    }

	    accelerate();

	    stepSubActions();

	    x = nextX;
	    y = nextY;
	}

	
	
	
	/**
	 * Chooses the order of collision checks: a falling mode 1 actor (command 4) settles vertically
	 * first, other mode 1 commands horizontally first; mode 2 always goes horizontal then
	 * vertical; mode 3 checks vertically only during command 5.
	 */
	void stepSubActions() 
	{

	    switch( mode) 
	    {

	      case 1: 
	        
	    	  switch( command)
	          {
	    	  		case 4:
	              resolveVertical();
	
	              resolveHorizontal();
	              break;

	            default:
	            
	            	resolveHorizontal();
	              resolveVertical();
	              break;


	          }

	        break;


	      case 2: 

	        switch( command) 
	        {

              default:

	            resolveHorizontal();
              resolveVertical();

	            break;
	        }

	        break;

	      case 3: 

	        switch( command) {


	          case 5: 

	        	  resolveVertical();
	            break;

	        }

	        break;

	    }

	}

	
	
	
	/**
	 * Moving sideways looks for a target in direction 0, otherwise the axis is settled.
	 */
	void resolveHorizontal() 
	{

	    // Mode 3 has no horizontal check.
	    switch( mode) 
	    {

	      case 1: 
	      case 2: 

	        if ( dx != 0)
	        {
	          findMoveTarget( 0);
	        } 
	        else
	        {
	          settleAxis( 0);
	        }

	        break;

	    }

	}

	
	
	
	/**
	 * Rising in mode 1 only probes upward. Falling probes downward and, when findMoveTarget
	 * reports true, ends the fall with command 0; isFinished never ends opcode 7, so a landing
	 * from command 7 is also where that step advances. With dy 0 it checks for support below
	 * through settleAxis.
	 */
	void resolveVertical()
	{
	    switch( mode) 
	    {

	      case 1: 
	        if( dy < 0)
	        {
	          findMoveTarget( 1);
	        }
	        else if( dy > 0)
	        {
	          if( findMoveTarget( 1))
	          {
	            switch( command) 
	            {
	              case 7:

	                setCommand( ( byte) 0);
	                onMoveEnd();
	                break;

	              default:
	                setCommand( ( byte) 0);                	
	                break;
	            }
	          }
	        }
	        else {
              settleAxis( 1);
            }

	        break;

	      // Mode 2 probes only while falling, and only command 10 stops on a hit; dy of 0 or less
	      // goes to settleAxis.
	      case 2: 

	        if( dy > 0)
	        {
	          if( findMoveTarget( 1))
	          {
	            switch( command) {

	              case 10: 

	                setCommand( ( byte) 0);
	                break;

	            }
	          }
	        }

	        else
	        {

	         settleAxis( 1);
	        }

	        break;

	      // Mode 3 probes in whichever vertical direction it moves and ignores the result.
	      case 3: 

	              if( dy != 0)
	        {
	          findMoveTarget( 1);
	        }

	        break;
	    }
	}

	
	
	
	
	/**
	 * Axis 0 clamps nextX against walls; axis 1 starts a fall when nothing holds the actor up. The
	 * wall test walks column c1[0] from row c1[1]+1 to c2[1] and, for a wall cell, places nextX at
	 * that 24-wide column's edge adjusted by ox. Example with column 5 and ox 10: flag 1 gives
	 * 24*5-10+1 = 111, flag 0 gives 120+24+10-2 = 152. When c1[1]+1 exceeds c2[1], no cell is
	 * tested.
	 */
	void settleAxis( int direction) 
	{

	    switch( mode) 
	    {

	      case 1: 
	      
	    	  
	         if( direction == 0) 
	        {
	        	 
	            int[] c1 = null,
	                c2 = null;

	            // ox adds the first of the two drawExtras and drawOrders entries kept per command,
	            // hence the index command << 1.
	            int ox = Sprite.data.drawExtras[ spriteSet][ command << 1] + Sprite.data.drawOrders[ spriteSet][ command << 1];

	           if( getFlag( ( byte) 0) == 1) 
	           {

	              c1 = getSearchRange( 2);
	              c2 = getSearchRange( 3);

	            }
	           else
	            {

	              c1 = getSearchRange( 0);
	              c2 = getSearchRange( 1);

	            }

	           for( int k = c1[ 1] + 1; k <= c2[ 1]; k++) {

	              if( isWallCell( Sprite.game.tileAt( c1[ 0], k)))
	              {
	            	 
	            	  if( getFlag( ( byte) 0) == 1) {
	                  

	            		  nextX = 24 * c1[ 0] - ox + 1;

	                } else {
	                  
	                	  nextX = 24 * c1[ 0] + 24 + ox - 2;
	                }

	              }
	            }


	          } else if( direction == 1) {

	          switch( command) {

	              // Only idle command 0 can start a fall in mode 1, and all three tests must fail:
	              // no support found below, not blocked, not attached.
	              case 0:
	            	  
	                if( !findMoveTarget( 1) && !blocked && !isAttached()) {
	                	
	                  setCommand( ( byte) 4);
	                }

	                break;
	            }
	          }

	        break;

	      
	        case 2: 


	            if( direction == 0) {
		        	 
		            int[] c1 = null,
		                c2 = null;

		            int ox = Sprite.data.drawExtras[ spriteSet][ command << 1] + Sprite.data.drawOrders[ spriteSet][ command << 1];


	              if( getFlag( ( byte) 0) == 1)
	              {
	                c1 = getSearchRange( 2);
	                c2 = getSearchRange( 3);

	              }
	              else
	              {

	                c1 = getSearchRange( 0);
	                c2 = getSearchRange( 1);
	              }

	              for( int k = c1[ 1] + 1; k <= c2[ 1]; k++) {

	                if( isWallCell( Sprite.game.tileAt( c1[ 0], k))) {

	                  if( getFlag( ( byte) 0) == 1){
	                    nextX = 24 * c1[ 0] - ox + 1;
	                  } else {
	                    nextX = 24 * c1[ 0] + 24 + ox - 2; }
	                }
	              }


	            } else if( direction == 1) {

	              // Mode 2 starts falling with command 10 from commands 0, 2 and 3 under the same
	              // three tests.
	              switch( command) { case 3:
				  case 0:
	                case 2:

	                if( !findMoveTarget( 1) && !blocked && !isAttached()) {

	                  setCommand( ( byte) 10);
	                }
	                break;
	              }
	            }


	          break;
	    }

	  }



	
	
	/**
	 * Applies per-tick velocity changes for falls and jumps. Mode 1 command 4 adds 6 to dy up to
	 * 24, so from dy 2 the values run 8, 14, 20, then 24; mode 2 command 10 adds 7 up to 28, so
	 * from 1 they run 8, 15, 22, then 28.
	 */
	void accelerate() 
	{

	      int prev;

	    switch( this.mode) 
	    {


	      case 1: 

	        switch( this.command) {



	          case 4:

	            dy += 6;

	            if( dy >= 24) {

	              dy = 24;
	            }

	            break;

	            
	            
	            
	          // Command 7 adds stepSize to dy on each tick. In scenes 5 and 39, the tick where dy
	          // turns from negative to zero or more fires one shot at the player at speed 15; with
	          // pendingDy -6 and stepSize 3, dy goes -3 then 0, so the shot leaves on the second
	          // tick.
	          case 7: 

	            prev = dy;
	            dy += stepSize;


	            if(( Sprite.game.sceneId == 5 || Sprite.game.sceneId == 39) && prev < 0 && dy >= 0) {

	              shootAtPlayer( 3, 15);
	            }

	            
	            
	            if( dy >= 24) 
	            {
	              dy = 24;
	            }

	            break;

	        }

	        break;


	      case 2: 

	        switch( command)
	        {

	          case 10: 

	            dy += 7;

	            if(dy >= 28) {

	              dy = 28;
	            }


	            break;
	            
	            
				// Mode 2 command 11 zeroes dx on every tick, holding the actor still horizontally.
				case 11:
					
					dx = 0;
					
				break;

	          
			}

	        break;
	        
	    }

	  }


	
	
	void onDraw()
	{

	    switch( command) {

	      case 11: 

	        // Command 11 alternates screenX up and down with the sequence index, so over a full
	        // even-length sequence it returns to its start.
	        if( frameTick % 2 == 0) {

	          screenX++;

	        } else {

	          screenX--;

	        }

	        break;
	    }

	}


	
	
	/**
	 * Advances the current script by one step and prepares it; each step row holds an opcode in
	 * column 0 and its arguments after it. At the end of a script the actor either loops, by
	 * resetting frame to -1 and recursing, or moves to another script through jumpToRoutine, which
	 * calls back here with frame -1. The modes differ in which table holds the steps and where the
	 * end of a script leads.
	 */
	void onMoveEnd()
	{

	    switch( mode)
	    {

	     
	      case 1: 

	        frame += 1;

	        // At the end of a mode 1 script the first step is loaded again, then the scene's
	        // transitions in routeSteps2 may replace the script.
	        if( frame >= Sprite.data.personFrames[ script].length) {

	          frame = -1;
	          onMoveEnd();


	          // The personTable2 row whose column 6 matches the scene id (cut to a byte) picks the
	          // routeSteps2 row of (from, to) pairs; a match jumps once and stops scanning that
	          // row. Example: row {1, 2, 2, 3, 3, 4, 4, 2} sends script 1 to 2, 2 to 3, 3 to 4 and
	          // 4 back to 2. A matching row index must exist in routeSteps2.
	          for( int i = 0; i < Sprite.data.personTable2.length -1; i++) {

	            if( ( byte)Sprite.game.sceneId == Sprite.data.personTable2[ i][ 6]) 
	            {

	              for( int k = 0; k < ( routeSteps2[ i].length) / 2; k++) 
	    	      {

	                if( script == routeSteps2[ i][ k << 1]) 
	                {
	                  jumpToRoutine( routeSteps2[ i][( k << 1) + 1]);
	                  break;
	    	      }
			        }
	            }
	          }
	          break;
	        }

	        currentCmd = Sprite.data.personFrames[ script][ frame];

	        // A negative opcode loads no behaviour and leaves the previous command in place.
	        if( currentCmd[ 0] >= 0) {

	            switch( currentCmd[ 0]) 
	            {

	              // Opcodes 50, 51, 53 to 58, 100 and 101 are handled here without changing
	              // command, except 53, which idles with command 0; their timing lives in
	              // runCommand and isFinished. Each timed step resets waitTimer to 1 and sets its
	              // limit, fixed or from currentCmd[1].
	              case 100: 
	            	  
	                waitTimer = 1;
	                waitLimit = currentCmd[ 1];

	                break;

	                
	              case 101: 
	            	  
	            	setFlag( ( byte) 0, ( byte) currentCmd[ 1]);

	                break;

	                
	              case 53: 
	            	  
	                waitTimer = 1;
	                waitLimit = 60;

	               setCommand( ( byte) 0);
	              setFlag( ( byte) 0, ( byte) currentCmd[ 1]);

	               break;

	                
	              case 55: 
	            	  
	                waitTimer = 1;
	                waitLimit = currentCmd[ 1];

	                break;

	                
	              case 54: 

	                waitTimer = 1;
	                waitLimit = 60;

	                break;

	                
	              case 56: 

	                waitTimer = 1;
	                waitLimit = 30;

	                break;

	                
	              case 57: 

	                waitTimer = 1;
	                waitLimit = 15;

	                break;

	                
	              case 50: 
	                break;

	                
	              case 58:
	            	  
	                waitTimer = 1;
	                
	                waitLimit = 50;

	                break;

	                
	              case 51: 
	            	  
	                break;

	              // Any other opcode is also a command number: the inner switch sets its timing or
	              // parameters, then setCommand plays it. Opcode 1 faces toward target x
	              // currentCmd[1] (flag 1 when the actor is left of it); opcode 7 stores
	              // horizontal speed, starting dy and per-tick dy step for command 7; opcode 3
	              // gets a 26-tick limit. An exception in this block is printed and the script
	              // goes on with whatever was set.
	              default:

	          try {

	            switch( currentCmd[ 0]) 
	            {

	              default: break;

	              
	              case 5: 
	              case 10: 

	                waitTimer = 1;
	                waitLimit = currentCmd[ 1];

	                break;

	              
	              case 1: 
	            	  
	            	if( x < currentCmd[ 1]) {

	                  setFlag( ( byte) 0, ( byte) 1);

	                } else {

	                	setFlag( ( byte) 0, ( byte) 0);
	                }

	                break;

	                
	              case 7: 


	                gapLength = currentCmd[ 1];
	                pendingDy = currentCmd[ 2];
	                stepSize = currentCmd[ 3];
	                break;

	                
	              case 3: 

		                		waitTimer = 1;
	                
		                		waitLimit = 26;
						
	                 break;
	            }

	            setCommand( ( byte) currentCmd[ 0]);
				} catch( Exception e) 
				{

			            System.out.println("AAAAAAAAAAAAAAAAAAAAAAAAAAAA demoInfo[0] = " + currentCmd[0]);

				}
	                break;
	            }
	        }

	        break;


	      case 3: 

	        frame += 1;

	        if( frame >= Sprite.data.personSteps[ variant][ script].length) 
	        {
	          // Script 1 in mode 3 always continues to phase 2, aimed once at the player; every
	          // other script loops.
	          if( script == 1) { updateRelativeAngle(); jumpToRoutine( PHASE_TWO); 
	          
	          } else {

	            frame = -1;
	            onMoveEnd();
	          }

	        }
	        else 
	        {
	          // The first switch plays the opcode as a command, except 100, a pure wait, and 5,
	          // which takes one moveByAngle step along angle and restores speed 7 while leaving dx
	          // and dy as the velocity for later ticks; with speed 7 and acceleration 6 that step
	          // moves at speed 13. The second switch gives command 4 a wait limit too.
	          currentCmd = Sprite.data.personSteps[ variant][ script][ frame];


	          if( currentCmd[ 0] >= 0) 
	          {
					switch( currentCmd[ 0])
					{
					
						default: setCommand( ( byte) currentCmd[ 0]);
								break;
							
					   case 100:
		                waitTimer = 1;
		                waitLimit = currentCmd[ 1];
						
						break;
						
					   case 5:
					   	moveByAngle( angle);
		                speed = STEP_SEVEN;
						break;
						
					}
					
					switch( currentCmd[ 0]) 
					{
					   case 4:
		                waitTimer = 1;
		                waitLimit = currentCmd[ 1];
						break;

						
					}

	          }

	          
	        }

	        break;


	      case 2: 


	        frame += 1;

	        // Script 3 reads steps from patrolRoute; all other scripts use the personPaths table.
	        if(( script != 3 && frame >= Sprite.data.personPaths[ variant][ script].length) || (script == 3 && frame >= patrolRoute.length) )
	        {

	          // Mode 2 script ends chain 0 to 3, 3 to 1, and 1 to 0 while arming contact damage;
	          // any other script, including 2, loops.
	          switch( script) 
	    	  {

	            case 0:


	              jumpToRoutine( PHASE_THREE);
	              break;

	            case PHASE_THREE:


	              jumpToRoutine( (byte)1);
	              break;

	            case PHASE_ONE:

	  			    	hurtsOnTouch = true;
	             
	            	 jumpToRoutine(( byte) 0);

	              break;

	            default:


	              frame = -1;
	              onMoveEnd();
	              break;
	          }

	        }
	        else
	        {

	          currentCmd = ( script == 3) ? patrolRoute[ frame] :
	                                        Sprite.data.personPaths[ variant][ script][ frame];

	          
	          
	          switch( currentCmd[ 0])
	          {

	          
	            case 100: 

	              waitTimer = 1;
	              waitLimit = currentCmd[ 1];
	                break;

	              
	            case 101: 

	            	setFlag( ( byte) 0, ( byte) currentCmd[ 1]);
	                break;

	              
	            // Opcode 1 plays command 1 and marks its attack area at once rather than waiting
	            // for the next update.
	            case 1:

	                setCommand( ( byte) 1);
	                notifyTarget();

	                break;

	              
	            // Everything else, including negative opcodes, is passed to setCommand as a
	            // command number.
	            default:

	                setCommand( ( byte) currentCmd[ 0]);
	                break;
	          }

	        }
	        break;
	    }
	    
	  }


	
	
	/**
	 * Samples the player's position and stores the direction to it in angle, which mode 3's opcode
	 * 5 steps then follow.
	 */
	void updateRelativeAngle()
	{


	      targetX = Sprite.game.player.x; // find location of the player
	      targetY = Sprite.game.player.y;

	      
	      angle = ( byte)Sprite.data.directionIndex( targetX - x, targetY - y); // direction towards player
	    
	}


	
	
	
	/**
	 * Reports this actor's damaging area to the game through markArea with value 10 during attack
	 * commands: mode 1 commands 9 and 1, mode 2 commands 9, 8 and 1, mode 3 commands 5 and 3.
	 * Nothing is reported while the player's attackTimer is nonzero or the player is in
	 * STATE_ROLL.
	 */
	void notifyTarget() {


	    if( Sprite.game.player.attackTimer != 0 || Sprite.game.player.command == Player2.STATE_ROLL) {

	      return;
	    }

	    switch( mode) {

	        
	        
	      case 1: 

	        switch( command)
	        {


	          case 9:

	                Sprite.game.markArea( getAttackBox(), 10);

	            break;

	            
	            
	          case 1:

	                Sprite.game.markArea( getRect( false), 10);

	            break;
	        }

	        break;

	        
	        
	      case 2: 

	        switch( command) {

	          case 9:

	            
	            Sprite.game.markArea( getHitArea(), 10);
	            break;

	            
	          case 8:

	          case 1:

	            Sprite.game.markArea( getAttackBox(), 10);
	            break;
	        }


	        break;

	        
	        
	      case 3: 

	        switch( command) {

	          case 5:

	          case 3:

	            Sprite.game.markArea( getRect( true), 10);
	            break;
	        }

	        break;
	    }
	}


	
	
	
	/**
	 * Returns x, y, w, h for the current frame's hit area, or null when this command or frame has
	 * none. When facing left (flag 0) the box is mirrored: x = x - offset - width.
	 */
	int[] getHitArea()
	{

	    int ind;
	    

	    // drawFlags maps the command to a hit-box row, and the drawAnimations entry for the
	    // current frameTick is -1 on frames without a box. Example: x 100, offset 5 and width 20
	    // give area x 105 with flag 1 and 100-5-20 = 75 with flag 0.
	    ind = Sprite.data.drawFlags[ spriteSet][ command];

	    if( ind == -1 || Sprite.data.drawAnimations[ spriteSet][ ind][ frameTick] == -1 ) {

	      return null;
	    }

	    
	    
	    int area[] = new int[4];

	    
	    area[ 0] = this.x + Sprite.data.drawPalettes[ spriteSet][ ind][ 0];
	    area[ 1] = this.y + Sprite.data.drawPalettes[ spriteSet][ ind][ 1];
	    area[ 2] = Sprite.data.drawPalettes[ spriteSet][ ind][ 2];
	    area[ 3] = Sprite.data.drawPalettes[ spriteSet][ ind][ 3];

	    if( this.getFlag( (byte)0) == 0) {

	      area[ 0] = this.x - Sprite.data.drawPalettes[ spriteSet][ ind][ 0] - area[ 2];
	    }
	    
	    return area;
	  }

	
	
	
	
	/**
	 * Same mirroring as getHitArea using formationOffsets[formation]; formation must be
	 * 0..3.
	 */
	int[] getFormationArea() // constantly creates new objects
	{

	  

	    // Example with formation 3's row {15, -43, 64, 14}: at x 100, y 200 the box is x 115, y
	    // 157, 64 by 14 with flag 1, or starts at x 100-15-64 = 21 with flag 0.
	    int area[] = new int[4];

	    area[ 0] = this.x + formationOffsets[ formation][ 0];
	    area[ 1] = this.y + formationOffsets[ formation][ 1];
	    area[ 2] = formationOffsets[ formation][ 2];
	    area[ 3] = formationOffsets[ formation][ 3];

	    if( this.getFlag( ( byte) 0) == 0)
	    {
	      area[ 0] = this.x - formationOffsets[ formation][ 0] - area[ 2];

	    }


	    return area;
	  }


	
	
	
	
	/**
	 * Reports whether the current step's end condition holds, per mode, for the opcode in
	 * currentCmd[0]. Opcodes that runCommand advances itself always answer false. Timed steps end
	 * once waitTimer passes waitLimit, movement steps when a coordinate reaches the step's
	 * argument, and commands without a rule end on the last frame of their sequence. Some checks
	 * also snap the position or reset the command as they finish.
	 */
	boolean isFinished()
	{

	    switch( mode) {
	      case 1: 

	        switch( currentCmd[ 0])
	        {

	          case 53:
	          case 58:
	          case 57:
	          case 56:
	          case 51:
	          case 55:
	          case 54:
	          case 50: 

	            return false;

	            
	          case 100: 

	            if( waitTimer > waitLimit) {

	              return true;
	            }
	            break;

	            
	            
	          case 3:
	            
	            if( y <= currentCmd[ 1]) 
	            {
	              return true;
	            }
	            break;

	          case 10:
	          case 5: 


	            if( waitTimer > waitLimit) 
	            {
	              return true;
	            }

	            break;

	            
	            
	          // Walk steps end when x reaches the target on the side the actor faces, and x is
	          // snapped to the target so an overshoot does not carry into the next step; with flag
	          // 1, target 120 and x 123, x becomes 120.
	          case 1:
	          case 2:
	        	  
	              if( ( getFlag( ( byte) 0) == 1 && x >= currentCmd[ 1]) || ( getFlag( ( byte) 0) == 0 
	            		  && x <= currentCmd[ 1]))
	            {
	        	
	              x = currentCmd[ 1];
	              setCommand( ( byte) 0);
	              return true;
	            }
	            break;

	            
	            
	          // A fall ends on landing: the cells at rows ran[1]-1 and ran[1] of search range 5's
	          // column are tested for solid ground, together with blocked and isAttached.
	          case 4: 


	            if( dy >= 0) { // going down

	             
	              int[] ran = getSearchRange( 5);

	              int y;
	              int x;

	              y = ran[ 1] - 1;
	              while( y <= ran[ 1])
	              {

	                x = ran[ 0];

	                if( isSolidCell( Sprite.game.tileAt( x, y)) || blocked || isAttached()) {

	                  return true;
	                }
	                y++;
	              }
	            }

	            break;


	          case 7: 


	            break;

	          // Other commands end on the last frame of their sequence.
	          default: // while less than .length

	              if( frameTick < sequence.length - 1) 
	              {
	            	  
	              }
		    	
	              else {
	            	
	            	  return true; 
	              }

	            break;
			}

	        
	      // Reached only while the step is unfinished: if update dropped the actor back to idle
	      // command 0, the step's command is played again, except for pure waits (100) and flag
	      // steps (101).
	      if( command == 0 && command != currentCmd[ 0] && currentCmd[ 0] != 100 && currentCmd[ 0] != 101) {

	          setCommand( ( byte) currentCmd[ 0]);

	        }
	        break;
	        
	        
	    
	      case 2: 

	        switch( currentCmd[ 0]) {

	          
	          // Mode 2 opcode 3 walks to x = currentCmd[1]: it turns toward the target using
	          // prevX, starts command 3 when idle, and ends on an exact hit or an overshoot.
	          // Example of the overshoot test: target 100, prevX 98 and x 101 give (-2)*(1) = -2 <
	          // 0, so x snaps to 100.
	          case 3: 
	        	  
	            short limit3 = currentCmd[ 1];

	            if( x == limit3)
	            {
	              setCommand( ( byte) 0);
	              return true;
	            }

	            
	            if( prevX < limit3 && getFlag( ( byte) 0) != 1)
	            {

	              setFlag( ( byte) 0, ( byte) 1);
	            }
	            
	            
	            else if( prevX > limit3 && getFlag( ( byte) 0) != 0) 
	            {
	              setFlag( ( byte) 0, ( byte) 0);
	            }
	            

	                dx = toSigned( dx);


	            if( command == 0)
	            {
	            	setCommand((byte) 3);
	            }
	            

	            // passed the target between two frames
	            if(( prevX - limit3) * ( x - limit3) < 0) {

	             x = currentCmd[ 1];
	              setCommand( ( byte) 0);
	              return true;
	            }

	            break;

	                
	                    
	          case 2: 


	            // Example: with walkStartX 50 and limit 40, the walk ends once x is 90 or more, or
	            // 10 or less.
	            short limit2 = currentCmd[ 1];

	            // Finishes once the walk has gone limit2 from walkStartX in either direction.
	            if( Math.abs( x - walkStartX) >= limit2)
	            {
	              return true;
	            }

	            break;

	            
	            
	          case 100: 

	            if( waitTimer > waitLimit) 
	            {
	              return true;
	            }

	            break;

	            
	            
	          default:

	            if( frameTick < sequence.length - 1) {

	            } else {

	              return true; }

	            break;
	            
	            
	        }


	        break;

	        
	        
	      // Mode 3 opcodes 4 and 100 wait, opcode 2 rises until y is at most its argument, and
	      // anything else ends with its sequence.
	      case 3:


	        switch( currentCmd[ 0]) 
	    	  
	        {
	        
	          case 4:

	          case 100: 

	            if( waitTimer > waitLimit) 
	            {
	              return true;
	            }

	            break;


	           
	            
	          case 2: 

	            short limit = currentCmd[ 1];

	            if( y <= limit)
	            {
	              return true;
	            }

	            break;

	                
	                    
	          default:

	            if( frameTick < sequence.length - 1) {

	            } else {
	              return true; 
	            }
	            break;
	        }

	        break;
	    }

	    return false;
	  }

	
	
	
	/**
	 * Aims at the player's current position from a muzzle point toSigned(13) across and above the
	 * actor: eType 3 fires one bullet from 18 above, eType 1 a spread of three in directions
	 * dir-1, dir and dir+1 from 10 above, and any other eType fires nothing. The locals x and y
	 * hold the player's position, so the actor's own coordinates are read through this.
	 */
	void shootAtPlayer( int eType, int speed)
	{
		
		int x = Sprite.game.player.x;
		int y = Sprite.game.player.y;
		
		int dir = Sprite.data.directionIndex( x - this.x, y - this.y);

	    switch( eType) {

	      case 3: 
	    	  
	         Bullet.create( dir, speed, 0, this.x + toSigned( 13), this.y - 18, 28, Sprite.game.widgetsB);
	          break;

	       
	      case 1: 

	        Bullet.create( dir, speed, 0, this.x + toSigned( 13), this.y - 10, 28, Sprite.game.widgetsB);
	        Bullet.create( dir + 1, speed, 0, this.x + toSigned( 13), this.y - 10, 28, Sprite.game.widgetsB);
	        Bullet.create( dir - 1, speed, 0, this.x + toSigned( 13), this.y - 10, 28, Sprite.game.widgetsB);

	        break;
	        
	    }

	}


	
	
	/**
	 * Flag 0 becomes 1 when the player is strictly right of the actor, otherwise 0, including when
	 * both share the same x.
	 */
	void faceTarget()
	{

	    if( Sprite.game.player.x > this.x) {
	      setFlag( ( byte) 0, ( byte) 1);

	    } else {
	      setFlag( ( byte) 0, ( byte) 0); }
	}

	
	
	
	/**
	 * Adds acceleration to speed, then derives a velocity from sinTable: dx from the entry at
	 * angle, dy from the entry 10 further on, wrapped modulo 40, each multiplied by speed and
	 * shifted right by 6. The actor moves once by that velocity at once, and dx and dy stay set
	 * for later ticks. Example: speed 13 and a table entry of 32 give 13*32 >> 6 = 6.
	 */
	void moveByAngle( int angle)
	{

	    this.speed += this.acceleration;
	    dx = this.speed * Sprite.data.sinTable[ angle] >> 6;
	    dy = this.speed * Sprite.data.sinTable[ ( angle + 10) % 40] >> 6;

	    x += dx;
	    y += dy;
	}

	
	
	
	/**
	 * Restarts the actor on script newRoutine at step 0 by setting frame to -1 and calling
	 * onMoveEnd; mode 2 also switches to command 0 first, so no velocity from the old script
	 * remains.
	 */
	void jumpToRoutine( int newRoutine) {

	    switch( this.mode) {

	      case 1:

	        frame = -1;
	        this.script = ( short) newRoutine;

	        onMoveEnd();
	        break;


	      case 3: 

	        frame = -1;
	        this.script = ( short) newRoutine;
	        onMoveEnd();
	        break;


	      case 2:

	        frame = -1;

	        this.script = ( short) newRoutine;
	        setCommand( ( byte) 0);

	        onMoveEnd();
	        break;
	    }
	}

	
	
	

	/**
	 * Flashes and applies damage; when a mode 1 actor is hidden after the damage, its saveDataC
	 * slot is set to -1 and the game's onBossDefeated is called.
	 */
	void onHit( int damage) {

	    hurtFlash = true;
	    applyDamage( damage);

	    if( mode == 1) {

	      if( !visible2){ Sprite.data.saveDataC[ slot] = ( byte) -1;
	      Sprite.game.onBossDefeated();}

	    }

	}


	
	
	
	
	/**
	 * Subtracts value minus armor, with at least 1 point per hit: 10 against armor 4 costs 6, and
	 * 3 against armor 4 costs 1. At 0 health or below the actor is hidden, the player gains
	 * expReward, a free popup is shown at the actor if one exists, and a mode 2 actor also pays
	 * gold from personTable4 and may drop an item.
	 */
	void applyDamage( int value) {

	    int impact = value - armor > 0 ? value - armor : 1;
	  
	    health -= impact;

	    if( health <= 0) {

	      visible2 = false;
	      Sprite.game.player.gainExp( expReward);

	      Popup y = ( Popup)Sprite.game.findIdleActor( Sprite.game.effects);

	      if( y != null) {
	        y.show( x, this.y, 24, 1, 0);
	      }

	      if( mode == 2) 
	      {
	        Sprite.game.player.gold += Sprite.data.personTable4[ rewardRow][ 2];
	        byte type = -1;

	        if( dropList != -1) {

	          // Drops a random item from this actor's list; dropList -1 means no drop.
	          byte itemId = Sprite.data.personBytes[ dropList][Sprite.data.randomBelow( Sprite.data.personBytes[ dropList].length)];
	          // filterDropItem turns the rolled item id into the type handed to spawnProjectile at
	          // the actor's position.
	          type = Sprite.game.filterDropItem( itemId);
	          Sprite.game.spawnProjectile( x, this.y, type, 0);
	        }
	        
	      }
	      
	    }

	}



}
