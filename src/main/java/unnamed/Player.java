/*
 * A player sprite driven by a state number, which selects a frame sequence: 0 idle, 1 walk, 2
 * jump, 3 fall, 5 dying, 6 crouch, 7 attack, 8 shoot, 9 hurt, 10 action. Input methods such as
 * turnLeft, jump and setState request states. updateAndDraw, called once per frame, moves the
 * sprite from the curve tables, advances the animation, reads tile collisions, handles falls,
 * landings and damage, and paints the shots. A requested state takes over only after the running
 * sequence has played out and state has returned to -1. The static layer manager and map size,
 * plus map and shots, must be set before updateAndDraw runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class Player extends Sprite {

    // frame sequences, indexed by state
    private int[][] frameSequences = new int[][]{
        {0, 0, 0, 0, 0, 1, 1, 1, 1}, 
        {2, 2, 3, 4, 4, 3}, 
        {5, 5, 5, 5, 5, 5, 5}, 
        {5}, {0}, {10}, {6}, {7, 7, 7, 0}, 
        {0, 0, 8, 8, 8, 8}, 
        {9}, 
        {11, 11, 12, 12, 11, 11, 12, 12, 12, 12}
    };
    
    public int collisionOffset=10;
    
    public int curveSet = 0;
    /**
     * Each counter is capped by its setter: gems and coins at 99, points at 999, and health within
     * 0 to 99.
     */
    public int score, gems, health,coins,points,tokens,keys,bells=0;
    public boolean springJump,blocked,invulnerable,dying;
    private int animSpeed, frameDelay, frameTick,blinkTimer;
    public int state, previousState,fallSpeed = 0;
    private int fallDistance;
    public int facing = 1;
    public TiledLayer map;
    /**
     * These are static, so every Player shares one layer manager and one map size.
     */
    private static LayerManager lm;
    private static int mapWidth, mapHeight;
    
    public static int stepIndex,shotOffset;
    public static int doorIndex = -1;
    
    public int pendingAction;
    public  int spareSlot;
    public  EnemyListener soundPlayer;
    
    /**
     * curveSet picks the row in each table. JUMPHEIGHTS gives the vertical step for each jump
     * frame. WALKDISP and JUMPDISP give the horizontal step for each stepIndex, which grows while
     * the player keeps walking.
     */
    private static final int[][] 
    		JUMPHEIGHTS = {{-10, -7, -5, -3, -1, 0, 0},
        		{-11, -8, -6, -4, -2, -1, 0},
         		{-13, -9, -7, -4, -3, -1, 0}},
	WALKDISP = new int[][]{
        {0, 0, 0, 1, 1, 2, 2, 2, 3}, 
        {0, 0, 0, 1, 1, 2, 2, 2},
        {0, 0, 0, 1, 1, 2, 2, 2, 3, 4}},
        JUMPDISP = {{0, 0, 1, 1, 2, 2, 3, 3, 4, 5},
         		{0, 0, 1, 1, 2, 2, 3, 3, 4},
         		{0, 0, 1, 1, 2, 2, 3, 3, 4, 5, 6}};
    public boolean actionDone;
    public SpriteGroup shots;
    
    
    public Player(Image img,int stanceframes) {
        // Frames are stanceframes equal slices of the image width.
        super(img,img.getWidth()/stanceframes,img.getHeight());
         reset();
    }
    
        private void reset() {
            fallDistance=0;
            dying = false;
            // -1 means no state is running, so the first setState is accepted.
            state = -1; previousState = -1;
            frameDelay = animSpeed = 1;
            frameTick = 0;
            fallSpeed = 0;
            baseX = super.getX();
            baseY = super.getY();
            moveCount = 0;
            blocked = false;
            stepIndex=0;
            pendingAction =0;
            shotOffset=0;
        
    }
    
		 	 public static void setLayerManager(LayerManager lm) {
		 		Player.lm=lm;
	    		} 
		 	 public static  void setMapSize(int w,int h) {
		 		mapWidth=w;mapHeight=h;
	    		}
		 	 
		 	 public final void loadShots(String resName,int columns)
	    	  {
	    	     shots = new SpriteGroup(resName, columns);
	    	  }

	    	  public final void setWeapon(int level)
	    	  {
	    	     shots.setLevel(level);
	    	  }

	    	  public final void adjustWeapon(int delta)
	    	  {
	    	      if(delta>0)moveCount++;
	    	     shots.adjustLevel(delta);
	    	  }

	    	  public final void decreaseShotPeriod()
	    	  {
	    	      shots.decreasePeriod();
	    	  }
	    	  
	private boolean shoot(int dx, int dy, LayerManager lm,int yOffset) {
	
		// Shots start from the sprite's middle when moving right and from its left edge otherwise.
		// A dying player cannot shoot, and the sound plays only when the group accepts a new shot.
		int x=  getX();
		int y=  getY();
		
		// shooting to the right starts from the sprite's middle
			x+=dx >0? getWidth()>>1:0;
		
		if(dying==false)
		 		if(shots.spawn(x,y+yOffset, dx, dy, lm)==true){
		 			if (soundPlayer!=null)
	    		        	 soundPlayer.onShot();
		 			return true;
		 			}
		 		
		 	return false;
	 	}

	    public final void setSpeed(int n) {
	    	if(n==0)return;
	        animSpeed = n;
	        // frameDelay counts the extra calls each frame stays up, so speed 3 gives 8/3 = 2 and
	        // each frame lasts three calls. Speeds above 8 give 0, which is raised to 1 with the
	        // speed capped at 8.
	        frameDelay = 8 / animSpeed;
	        if (frameDelay == 0) {
	            frameDelay = 1;
	            animSpeed = 8;
	        }
	    }
	    
	    private byte moveCount;
	    private int baseX, baseY;
	    
	    // moves by (x, y), keeping the sprite inside the map
	    private void moveClamped(int x, int y) {
	    	// Shrinks the step so the sprite stays between 0 and the map's pixel size. On a
	    	// 320-pixel-wide map, a 24-pixel sprite at x 290 asked to move 10 moves only 6, to
	    	// 296.
	    	baseX = super.getX();
	    	baseY = super.getY();
	        if ((baseX + x) < 0) {
	            x = 0 - baseX;
	        }
	        if (((baseX + x) + super.getWidth()) >= (mapWidth * map.getCellWidth()) ) {
	            x = (mapWidth * map.getCellWidth()) - super.getWidth() - baseX;
	        }
	        if ((baseY + y) < 0) {
	            y = 0 - baseY;
	        }
	        if (((baseY + y) + super.getHeight()) >= (mapHeight * map.getCellHeight())) {
	            y = (mapHeight * map.getCellHeight()) - super.getHeight() - baseY;
	        }
	        super.setPosition(baseX + x, baseY + y);
	    }
	    
	    // only switches when the current animation has finished (state == -1)
	    public final void setState(int newState) {
	        // While a state is running the request is dropped, and previousState only records the
	        // running state. Callers set state to -1 first to force a switch.
	        if (state == -1) {
	            state = newState;

	            // Entering a fall starts it at speed 1, while staying in the fall keeps the speed
	            // built up so far.
	            if ((state == 3) &&
	                    (previousState != 3)) {
	                fallSpeed = 1;
	            }
	      
	            super.setFrameSequence(frameSequences[state]);
	            frameTick = 0;
	        } else {
	            previousState = state;
	        }
	    }
	    public final void changeState(int newState) {
	            // Unlike setState, this switches at once and restarts the animation.
	            frameTick = 0;
	            previousState = state;
	            state = newState;
	            super.setFrameSequence(frameSequences[newState]);
	    }

	    public final void startBlink() {
           // updateAndDraw toggles visibility on each call while counting this down, so the player
           // blinks for 21 calls before becoming vulnerable again.
           blinkTimer=20;
           invulnerable=true;
     }
	    
	    public final void setIdle(){      this.setState(0);}
	    public final void setCrouching(){this.setState(6);}
	    public final void setAttacking(){this.setState(7);}
	    public final void setShooting(){ this.setState(8);}
	    
   public final void turnLeft() {
	   // No turning is allowed while crouched. A reversal restarts the walk curve from its slow
	   // first step.
	   if(state==6)return;
	   if(facing>0)
	   { stepIndex=0;}
      facing=-1;
       super.setTransform(Sprite.TRANS_MIRROR);
        
        // Walking, jumping and falling keep running, so a mid-air turn keeps the jump. Any other
        // state is cut off so walking starts at once.
        if(state!=1 && state!=2 && state!=3)
            state=-1;
        
        setState(1);

        // Each call moves one step along the walk curve and stops at the last entry, which is
        // index 8 for curve 0.
        stepIndex++;
        if(stepIndex>WALKDISP[curveSet].length-1)
            stepIndex=WALKDISP[curveSet].length-1;
    }

    public final void turnRight() {
		   if(state==6)return;			
		   if(facing<0)
		   {stepIndex=0;}
           facing = 1;
        super.setTransform(Sprite.TRANS_NONE);
        if(state!=1 && state!=2 && state!=3)
            state=-1;
    setState(1);

        stepIndex++;
        if(stepIndex>WALKDISP[curveSet].length-1)
            stepIndex=WALKDISP[curveSet].length-1;
    }

    public final void jump() {
    		// The action state needs a pending action and at least one key. The sound plays only
    		// when entering state 10, not on repeated calls.
    		if(pendingAction>0&&keys>0)
    		{
    			stepIndex=0;
    			
    			if(state!=10&&soundPlayer!=null)
    	                	soundPlayer.onAction();
    			setState(10);
    		}
    		else
    setState(2);
    }
    
   public final boolean isJumping() 
   {
       if(state == 2)
           return true;
       
       return false;
   }
   
   public final boolean isFalling() {
       if(state == 3)
           return true;
       
       return false;
   }
   
   public final boolean isCrouching() 
   {
       if(state == 6)
           return true;
       
       return false;
   }

   public final boolean isHurt() 
   {
       if(state == 9)
           return true;
       
       return false;
   }
	    
	    public final int updateAndDraw(Graphics g, int xTrans, int yTrans) {
	        // A dying player is held on the last frame of state 5, nothing else is updated, and 0
	        // is returned.
	        if (dying==true) {
	        	changeState(5);
	            super.setFrame(super.getFrameSequenceLength() - 1);
	            return 0;
	        }
	        else
	        if(state!=3&&state!=2&&state!=1) {
	        	// Outside walking, jumping and falling, the walk index drops by one per call. The
	        	// player therefore slides to a stop on the zero entries at the start of the table.
	        	stepIndex--;
	    		if (stepIndex<0)stepIndex=0;
	    	}
	        
	        if (state == 2)
	        {
	            if (this.facing < 0) {
	                this.moveClamped(-JUMPDISP[curveSet][stepIndex],0);
	            }
	            else {
	                this.moveClamped(JUMPDISP[curveSet][stepIndex],0);
	            }
	            
	        } else {
	            if (this.facing < 0) {
	                this.moveClamped(-WALKDISP[curveSet][stepIndex],0);
	            } else {
	                this.moveClamped(WALKDISP[curveSet][stepIndex],0);
	            }
	        }
	        if (state == 2) {
	            // The rise follows the animation frame, slowing from -10 to 0 across the seven
	            // frames of curve 0. A spring jump multiplies each step by 8, so the first frame
	            // moves -80.
	            int moveTo = JUMPHEIGHTS[curveSet][super.getFrame()];
	            
	            if (springJump)
	            {moveTo=JUMPHEIGHTS[curveSet][super.getFrame()]*8;
	            }
	            
	            this.moveClamped(0, moveTo);
	            
	            if (super.getY() < 0) {
	                super.setPosition(super.getX(), 0);
	            }
	        }
	        if (state == 3) {
	        	// A fall speeds up by one pixel per call, up to two less than the cell height (14
	        	// for 16-pixel cells). fallDistance adds up the speeds for the landing check.
	        	moveClamped(0,fallSpeed);
	        	fallSpeed+=1;
	        	fallDistance+=fallSpeed;
	        	if(fallSpeed>map.getCellHeight()-2)
	        		fallSpeed=((map.getCellHeight()-2));
	        }

	        // The shooting state tries to fire on every call from its third frame on, and
	        // shots.spawn decides whether a shot appears.
	        if((state==8)&&(super.getFrame()>1))
	        	shoot(facing*10,0, lm,shotOffset);

	        
	        // Once the delay is reached the frame advances. On the last frame the state ends by
	        // going to -1, and state 10 also sets actionDone so the pending action is returned
	        // below. A tick in state 5 sets dying, which freezes the next call.
	        if (frameTick >= frameDelay) {
	                if (state == 2 && springJump) {
	                    springJump = false;
	                }
	             if(state==5)dying=true;

	            frameTick = 0;
	            if (super.getFrame() >= (super.getFrameSequenceLength() - 1)) {
	            	 if(state==10)actionDone=true;
	            	 	state = -1;
	            } else {
	                super.nextFrame();

	            }
	        
	        } else {
	            frameTick++;
	        }

	        // In the returned bits, 4 counts as support and 0x20 hurts when combined with it. The
	        // blocked flag, cleared at the end of each call, also counts as support.
	        int collision = Collision.checkTiles(this.map, this, collisionOffset, true);

	        if (this.blocked) {
	            collision |= 4;
	        }

	        // never sink below the last map row
	        if ((super.getY() + super.getHeight() + fallSpeed + map.getCellHeight()) >= (mapHeight * map.getCellHeight())) {
	            // The sprite is held one cell above the map's bottom edge with its fall speed
	            // stopped, so it stands there.
	            collision |= 4;
	            fallSpeed=0;
	           super.setPosition(super.getX(),(mapHeight * map.getCellHeight()) - super.getHeight()-map.getCellHeight());
	        }
       
	        // Touching a harmful tile while supported costs 1 health unless the player is
	        // blinking.
	        if ((collision&0x20)>0)
	            if ((collision&4)>0  )
	               if( invulnerable==false ) {
	                this.changeState(9);
	                this.damage(1);
	        }
	        
	        // Without support the player falls. If it was neither jumping nor falling, the running
	        // state is cut so the fall starts now, while a jump runs until its sequence ends.
	        if ((collision & 4) == 0)
	        { if((isJumping()==false)&&this.isFalling()==false)
	        	state=-1;
	            this.setState(3);
	        }
	        else if ((this.state != 6)&&(previousState==3)) {
	        	if(isCrouching()==false)
	        	{state=-1;
	        	previousState=-1;
	        	}
	        	// landing: a long fall hurts
	        	if(fallDistance<(map.getCellHeight()*10))
		     {fallDistance=0;
	        // A fall shorter than ten cells (160 pixels for 16-pixel cells) just lands in a
	        // crouch.
	        this.setState(6);
	        }
	        else
	        {
	        	this.changeState(9);
	        	// Damage is fallDistance/128, so a 300-pixel fall costs 2, and damage raises 0 to
	        	// 1.
	        	damage(fallDistance>>7);
	        	fallDistance=0;
	        			  if(soundPlayer!=null)
	        				  soundPlayer.onHardLanding();
	        }
	        }

	        if(invulnerable)
	        	if(blinkTimer>=0)
	        	{blinkTimer--;
	            super.setVisible(!super.isVisible());
	        	}
	        	else
	        	{invulnerable=false;
	        	super.setVisible(true);
	        	}
		// Only the shots are painted here; the sprite itself is not.
		shots.paint(g);
	        blocked = false;
	        
	        // pendingAction is returned once, when the action animation finishes, and it is reset
	        // to -1 on every call. jump therefore only sees an action set since the last
	        // updateAndDraw.
	        if (actionDone==true) {
		        actionDone=false;
		        int action= pendingAction;
			pendingAction = -1;
			return action;
	         } 
	        else 
	        {
	      		pendingAction = -1;
	      		return 0;
	        }
	}
	    
     
    public final void setGems(int n) {
      if(n<100) gems=n;
      else   gems=99;
    }
     
    public final void setHealth(int n) {
       // Health at or below 0 is clamped to 0, forces the dying state and sets the game-over
       // message.
       if ((health = n) <= 0)
      {
    	   health = 0;
    	   state=-1;
    	   previousState=-1;
    	   changeState(5);
    	   HellsBellsCanvas.levelMessage="^:GAME OVER";
      }
      if (health > 99)
          {health = 99;}
      
    }
    
        public final void damage(int q){
        	// Damage is halved if the player was crouching and is never below 1, so 3 becomes 1
        	// and 1 stays 1.
        	if(previousState==6)q=q>>1;
        	if(q<=0)q=1;
        this.setHealth(health-q);
        // A dying player does not blink.
        if(state!=5)startBlink();
        }
    
	public int attackPower=0;

	public final int setAttackPower (int n)
	{
		return attackPower=n;
	}
	     
    public final void setCoins(int n) {
        coins = n;
        if (coins > 99)
            coins = 99;
    }

    public final void setPoints(int n) {
        points = n;
        if (points > 999)
            points = 999;
    }
   
    public final void setTokens(int s) {
        this.tokens = s;
        // Ten tokens refill health to 99 and reset the token count.
        if (tokens >= 10) {
            this.health = 99;
            this.tokens = 0;
        }
    }
    
    private int killCount = 0;

    public final void tick()
    {
    	// Every third call adds a coin and three gems, through setters that cap them.
    	killCount++;
        if (killCount >= 3)
        {
            setCoins(coins + 1);
            setGems(gems + 3);
            killCount = 0;
        }
    }
}
