package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends FullCanvas implements Runnable
{

	private int keyRepeat;
	private int lastKey;
	
	public char[] textBuffer;
	
	public int width;
	public int height;
	private char[] playerName;
	
	public char[][] labels;
	
	private char[] labelChars;

	private boolean inputPending;
	public Thread gameThread;
	private boolean layoutReady;
	private Sprite[] menuPages;
	private int currentMenu;
	private long menuTimer;
	private boolean soundOn;
	private int lastInputFrame, loadingRepeatCounter;

	private long startTime;

	private long deadline;
	private int captionSet;
	public static int[] cardRanks;
	public static int[] cardSuits;
	public static int[] accelTable;
	public static int[] angleTable;
	private int aimActive;
	private short[] animStates;
	private int animIndex;
	public int[] levelIds;
	public byte[] frameBytes;

	public int cameraX;
	public int cameraY;

	public byte[] holeData;
	public byte[] ballData;
	public byte[] buffer;
	public int[] ballY;
	private int lastClub;
	private int bestScore;
	private Animator ballA;
	private int[] ballPos;
	private int[] animCodes;
	private int[] ballAcc;
	private int[] ballTmp;
	private int[] floorColors;
	private int[] tmpB;
	private int phase;
	private int deadlineTime;
	private boolean resetPending;
	private int effectTimer;

	private Animator[] ballList;

	private Animator[] effectsB;
	private Animator effectTarget;

	private int[] holeX;
	private int[] holeY;
	private int[] hazardX;
	private int[] hazardY;

	private Animator aimSprite;

	public int[] anchorPos;
	private int[] arrowVec;

	private int[] bunkerY;
	private int[] bunkerZ;

	public boolean paused;

	private int helpPage;
	private int helpPages;
	private int helpTimer;
	private int menuCursor;
	private int menuScroll;
	private int menuCount2;
	private boolean clubReady;
	private int cursorDir;
	private int optionCount;
	private int optionMax;
	private boolean bunkerFlag;
	public boolean aimMode;
	private Animator bounceSprite;
	private boolean canSteer;
	private boolean canMove;
	private int aimAngle2;
	private int confirmIndex;
	private int confirmTimer;
	private boolean[] flagsArray;
	private int angleIndex;
	public boolean gameOver;
	public boolean needsRefresh;
	public boolean finished;
	private int[] bestTimes;
	private int[] bestStrokes;
	private int[] bestHoles;
	private int viewX;
	private int viewY;
	private int[] dragOffset;
	private int[] dragVector;
	private boolean dragging;
	private int ballXFixed;
	private int ballYFixed;
	public int[][] courseScores;
	public int cursorCol;
	public  Animator activePlayer;
	public Sprite captionsSheet;
	public Sprite captionLayer;
	public int lastCaption;
	private int clubIndex2;
	private Sprite courseSprite;
	public int hitX;
	public int aimX2;
	public Image backBuffer;
	public Object iconNone;
	public Object iconBack;
	public Object iconNormal;
	public Object iconSelect;
	public Object effectHandle;
	public Object iconAltSelect;
	public boolean dirty;
	
	/**
	 * After this, the preview and aim methods throw until these arrays are rebuilt.
	 */
	private void releaseBuffers(){
		this.floorColors =null;
		this.tmpB=null;
		this.ballList=null;
	    this.effectsB=null;
		this.effectTarget=null;
		this.holeX=null;
		this.holeY=null;
		this.hazardX=null;
		this.hazardY=null;		
		this.aimSprite=null;
	    this.anchorPos=null;
		this.arrowVec=null;
		this.bunkerY=null;
		this.bunkerZ=null;
	}

	private void updateFrame(){
		// Cycles 0..5 and raises resetPending once every 6 calls.
		this.effectTimer=(effectTimer+1)%6;
		if (effectTimer==0){
			this.resetPending=true;
		}
		int clubIndex=this.clubIndex2;
		
		this.rotateBallPose(clubIndex);
		this.bunkerZ[0]=cardSuits[clubIndex];
		this.bunkerZ[2]=accelTable[clubIndex];
		
		//the aim direction changed since the last frame
		if (!GolfMidlet.equalVectors(bunkerY,arrowVec)) this.phase=2;
		
		// The clone detects a preview that did not move this frame; it is returned to the pool
		// right after.
		int[] tmpPos=GolfMidlet.cloneVector(effectTarget.buffer1);
		if ((this.phase==0) && (slideAlongPath(effectTarget.buffer1,effectTarget.buffer2,holeX,hazardX,hazardY,holeY,50,false,false,false))){
			this.helpPage++;
		}
		if ((this.helpPage>=2) || (this.isOutOfView(effectTarget.buffer1,effectTarget.buffer2)) || 
				(GolfMidlet.equalVectors(tmpPos,effectTarget.buffer1))){
			this.phase=1;
			this.effectTarget.setVisible(false);
			this.aimSprite.setVisible(false);
		}
		GolfMidlet.pushVector(tmpPos);		
		// A hidden preview restarts once getScoreX passes the value set in resetPlayer, or at once
		// when the direction changed.
		if (((this.phase==1) && (this.getScoreX()>this.deadlineTime)) || (this.phase==2)){
			this.phase=0;
			this.resetPlayer(clubIndex);
			this.effectTarget.setVisible(true);
			this.aimSprite.setVisible(true);
		}
		this.syncShadow();
	}
	
	private boolean isPlacementClear(int angle,int power){
		// Four vectors are taken from the pool here (one alloc, three pops) and four are pushed
		// back at the end. velocity is the tmp array after rotateXY and scaleVector write into it.
		int[] tmp=GolfMidlet.allocVector(4096,0,0);
		int[] push= GolfMidlet.popVector();
		int[] rot= GolfMidlet.popVector();
		int[] buff= GolfMidlet.popVector();
		this.effectTarget.setVisible(false);
		System.arraycopy(ballA.buffer1,0,effectTarget.buffer1,0,3);
		int[] dir=GolfMidlet.rotateXY(tmp,angle,tmp);
		// Speed is power / 100 * 1000 in fixed point; the probe's 2048 (0.5) gives 5.0 (20480)
		// along a unit heading.
		int[] velocity=GolfMidlet.scaleVector(dir,GolfMidlet.fixedMul(GolfMidlet.fixedDiv(power,409600),4096000),dir);
		System.arraycopy(velocity,0,effectTarget.buffer2,0,3);
		holeY[0]=1;
		int code=holeY[1]=animCodes[1];
		System.arraycopy(this.ballAcc,0,this.hazardX,0,3);
		System.arraycopy(this.ballTmp,0,this.hazardY,0,3);
		boolean solid= code!=2 &&  code!=11 &&  code!=12 &&  code!=13 && code!=14;
		// The sweep uses 100 steps where the per-frame preview in updateFrame uses 50. solid is
		// false for codes 2 and 11 to 14.
		boolean blocked=this.slideAlongPath(effectTarget.buffer1,effectTarget.buffer2,holeX,hazardX,hazardY,holeY,100,false,solid,true);			
		// For these codes the probe result is ignored and the direction always counts as clear.
		if (lastClub==2 || lastClub==11 || lastClub==12 || lastClub==13 || lastClub==14 || lastClub==88 || bestScore==26 ){
			blocked=false;
		}
		GolfMidlet.pushVector(velocity);
		GolfMidlet.pushVector(push);
		GolfMidlet.pushVector(rot);		
		GolfMidlet.pushVector(buff);
		return !blocked;
	}

	
	private void resetPlayer(int value){
		// Restart point for updateFrame: 1000 past the current getScoreX value.
		this.deadlineTime=this.getScoreX()+1000;
		System.arraycopy(arrowVec,0,effectTarget.buffer2,0,3);
		System.arraycopy(this.ballA.buffer1,0,effectTarget.buffer1,0,3);
		if (angleTable[value]==0){
				this.holeY[0]=1;
				this.resolveAim(this.effectTarget.buffer1,this.hazardX,this.hazardY,this.holeY);
		} else {
			this.holeY[0]=0;
		}		
		this.helpPage=0;
	}
	
	private void syncShadow(){
		System.arraycopy(this.effectTarget.buffer1,0,this.aimSprite.buffer1,0,3);
		aimSprite.buffer1[0]=effectTarget.buffer1[0];aimSprite.buffer1[1]=effectTarget.buffer1[1];
		int[] tmpVector=GolfMidlet.popVector();
		tmpVector=toTileCoords(effectTarget.buffer1,tmpVector);
		// The shadow copies x and y but sits on the ground level of the tile below, converted to
		// fixed point.
		aimSprite.buffer1[2]=findGroundLevel(tmpVector[0],tmpVector[1])<<12;
		GolfMidlet.pushVector(tmpVector);	
	}
	
	private void rotateBallPose(int value){
		//keep the previous direction to detect changes
		System.arraycopy(arrowVec,0,bunkerY,0,3);				
		arrowVec[0]=4096;arrowVec[1]=0;arrowVec[2]=0;
	
		arrowVec=GolfMidlet.rotateZX(arrowVec,angleTable[value],arrowVec);
		arrowVec=GolfMidlet.rotateXY(arrowVec,this.aimAngle2+6433,arrowVec);
		updateLimbs(arrowVec);
		// anchorPos and updateLimbs get the unit direction; only arrowVec is scaled by the club's
		// cardRanks value.
		System.arraycopy(arrowVec,0,anchorPos,0,3);		
		arrowVec=GolfMidlet.scaleVector(arrowVec,cardRanks[value],arrowVec);			
	}
	
	private void updateLimbs(int[] pose){
		int[] buff=GolfMidlet.popVector();		
		int[] offset;
		for(int i=0;i<this.effectsB.length;i++){
				// Dot i sits (i+1) * 1820 along the heading, so 1820, 3640, 5460 for the first
				// three (about 0.44 units apart).
				offset=GolfMidlet.scaleVector(pose,GolfMidlet.fixedMul(((i+1)<<12),1820),buff);
			    buff=GolfMidlet.addVectors(this.ballA.buffer1,offset,offset);
			    System.arraycopy(buff,0,this.ballList[i].buffer1,0,3);
				// The second set keeps the dot's x and y but takes the ball's height.
				buff[2]=this.ballA.buffer1[2];
				System.arraycopy(buff,0,this.effectsB[i].buffer1,0,3);
		}
		GolfMidlet.pushVector(buff);				
	}
	
	private void setActive(boolean value){
		this.paused=value;
		this.effectTarget.setVisible(value);
		this.aimSprite.setVisible(value);		
		if (this.paused){
			this.resetPending=false;
			this.effectTimer=0;
			
			this.rotateBallPose(clubIndex2);
			
			System.arraycopy(arrowVec,0,this.effectTarget.buffer2,0,3);						
			System.arraycopy(this.ballA.buffer1,0,this.effectTarget.buffer1,0,3);
		 	System.arraycopy(this.effectTarget.buffer1,0,this.aimSprite.buffer1,0,3);
		}		
	}
	
	private void setSwingState(int mode){
		this.cursorDir=mode;
		if (mode==0){
			// -4096 marks power and accuracy as not yet taken.
			this.menuCursor=-4096;
			this.helpTimer=-4096;
			this.menuCount2=0;
			this.menuScroll=0;
		} else if (mode==1){
			this.helpPages=0;
			this.optionMax=0;					
		} else if (mode==3){
			// The power reached in state 1 is kept in helpTimer before helpPages is reused as the
			// accuracy bar, which starts centred at 2048.
			this.helpTimer=this.helpPages;
			this.helpPages=2048;
			this.optionCount=4096;
			this.optionMax=0;
		} else if (mode==4){
			this.menuCursor=this.helpPages;
			this.clubReady=false;
		} else if (mode==5){
			this.helpTimer=this.helpPages;
			// With the accuracy bar skipped, the accuracy is the centre value, so the offset is
			// zero.
			this.menuCursor=2048;
			this.clubReady=false;			
			this.optionMax=0;						
		}
	}
	
	private boolean checkSwingStart(){
		boolean ret=false;
		  if ((isKeyActive(14)) || (isKeyActive(0) && (angleTable[clubIndex2]!=0))){
			if (this.cursorDir==0){
				this.setSwingState(1);
				ret=true;
			}
		}
	    if ((cursorDir==5) || (cursorDir==4)){
		    	this.menuScroll=this.helpTimer;
			//signed offset of the cursor from the centre, as a fraction
			this.menuCount2=(this.menuCursor>2048) ? 
					GolfMidlet.fixedDiv(this.menuCursor - 2048, 2048) : 
					-GolfMidlet.fixedDiv(2048 - this.menuCursor, 2048);
			ret=true;
		}
		if (this.cursorDir==2){
			this.setSwingState(3);
			ret=true;
		}
		return ret;
	  }
	
	private int getSwingAngle(){
		int ret=0;
		if (this.menuScroll!=0){
			ret=this.menuScroll;
		} else {
			// A power of zero becomes 205 (about 0.05), so the shot always has some strength.
			ret=205;
		}
		return ret;
	}
	
	private void advanceSwing(int delta){
		if (this.cursorDir==1){
			this.optionMax +=delta;
			this.optionMax %=2100;			
			// optionMax / 2100 scaled to half a turn (12867): the meter goes 0, up to 4096 at
			// optionMax 1050, and back to 0 at 2100.
			this.helpPages=GolfMidlet.fixedSin(GolfMidlet.fixedMul(GolfMidlet.fixedDiv(this.optionMax<<12,8601600),12867));
		} else  if (this.cursorDir==3){
		   // The bar moves 1.2 (4915) per 1000 of delta, so a delta of 100 moves it about 491.
		   // optionCount holds the direction as plus or minus 4096.
		   int steps=GolfMidlet.fixedMul(GolfMidlet.fixedDiv(delta<<12,4096000),4915);
		   this.helpPages+=GolfMidlet.fixedMul(steps,this.optionCount);
		   //bounce between both ends of the bar
		   if (this.helpPages>4096){
			this.optionCount=-4096;
			this.helpPages=4096;
		   } else if (this.helpPages<0){
			this.optionCount=4096;
			this.helpPages=0;
		   }
		}
	}
	
	private void paintPowerMeter(Graphics g,int percent){
		boolean burn=this.isPlayableCard();
		// The meter only advances while aimMode and isPlayableCard are both false and peekValue is
		// 12 or 13.
		if ((!this.aimMode) && (this.aimMode==burn) && 
				((peekValue()==12) || 
				(peekValue()==13))){
			boolean check=this.isKeyActive(134217742);
			boolean check2=this.isKeyActive(134217728);
			// With a key down, the time since deadline drives the step, clamped to at least 0;
			// otherwise it is a fixed 100.
			this.advanceSwing((check || check2) ? Math.max((int)(this.startTime-this.deadline),0) : 100);
			if ((check) || (check2)){
			    // From state 1, club 3 or the combined key mask skips the accuracy bar (state 5);
			    // any other press there goes to state 2. A press in any other state locks into
			    // state 4.
			    if (this.cursorDir==1){
			     if ((this.clubIndex2!=3) && (!check)){
				this.bunkerFlag=true;this.setSwingState(2);
			     } else {
				this.bunkerFlag=false;
				this.setSwingState(5);
			     }							        
			    } else this.setSwingState(4);
			}				
		} 
		this.aimMode=burn;
		Sprite spr=this.courseSprite;
		int width=this.ballXFixed;
		int height=this.ballYFixed;
	    int frameA;
		int frameB;
	    
		if ((this.cursorDir==3) || (this.cursorDir==4)){
			frameA=12;
			frameB=13;				        	
		} else {
			frameA=1;
			frameB=15;
		}

		short[] info=Sprite.shortPool;
		
		int base=spr.getInfo()[2];
		int off=base+(frameA*7);
		short w1=info[off+2];short h1=info[off+3];
		off=base+(frameB*7);
		// off still points at frameB's record here, so wx and h0 below are frameB's offsets
		// (info[off+0] and info[off+1]), not frameA's.
		short w2=info[off+2];short h2=info[off+3];
		int x;int y;int h;int w;
		if ((this.cursorDir==3) || (this.cursorDir==4)){
				//vertical bar sliding in from the bottom
				 int margin=height/20;
				 x=(width-w1)/2;
				 // percent 4096 puts the bar in place, and 0 pushes it fully off screen by margin
				 // plus size.
				 y=height-h1-margin+(GolfMidlet.fixedMul(4096-percent,(margin+h1)<<12)>>12);
			   	 h=h1;
			   	 // Fill width is |helpPages - 2048| / 4096 * w2, so an end of the bar fills half
			   	 // of w2 on one side of the centre.
			   	 w=GolfMidlet.fixedMul((this.helpPages>2048) ? GolfMidlet.fixedMul(this.helpPages-2048,2048) : GolfMidlet.fixedMul(2048-this.helpPages,2048),w2<<13)>>12;
				
		} else {
				//horizontal bar sliding in from the right
				 int margin=width/20;
			   	 // Example: width 176, margin 8, w1 20 and percent 0 give x = 176 - 20 - 8 + 28 =
			   	 // 176, just past the right edge.
			   	 x=width-w1-margin+(GolfMidlet.fixedMul(4096-percent,(margin+w1)<<12)>>12);
				 y=(height-h1)/2;				
			   	 // The red fill grows upward from the bottom of frameB's area in proportion to
			   	 // helpPages (0..4096).
			   	 h=GolfMidlet.fixedMul(this.helpPages,h2<<12)>>12;
			   	 w=w1;
		}		
		spr.drawSequence(g, frameA, frameA, x, y);	
		short wx=info[off+0];
		short h0=info[off+1];
		if ((this.cursorDir==3) || (this.cursorDir==4)){
			g.setColor(0x51AFFF);
			if (this.helpPages>2048) 
				g.fillRect(x+(w1/2)-w, y+h0,w,h2);
			else
				g.fillRect(x+(w1/2), y+h0,w,h2);
		} else {
			g.setColor(0xFF0000);
			g.fillRect(x+wx, y+h0+h2-h, w2,  h);
		}
	}
	
	private GameView(Object inputSounds,Object inputReadyOut,Object state1,Object state2,Object state3,Object astNone,Object astBack,Object astNormal,Object astSelect,Object altSelect){
		this(null,null,null,null,null,null,null,null);
	}
	
	private void initBall(int[] vector){		
		bounceSprite = new Animator(Sprite.load("/male.uspac","/male.png", null, null, false, false), 11, true, 25, false);
		bounceSprite.play(11, -1, 0,true);				
		System.arraycopy(vector,0,bounceSprite.buffer1,0,3);setBallCell(bounceSprite.buffer1);
		addSprite(bounceSprite);
		bounceSprite.setVisible(false);
		
		this.aimAngle2=9649;
		this.confirmIndex = 0; 
		this.confirmTimer = 0;
		
		short[] dataInfo=Sprite.shortPool;
		int count=dataInfo[bounceSprite.sprite.getInfo()[4]+22+1];
		//one flag per half step of the direction frames
		this.flagsArray = new boolean[count*2];
		
		bounceSprite.play(11, -1, this.computeAimIndex(),true);		
		this.angleIndex=0;
	}
	
	private int stepAim(){
		boolean shot=false;
		int ret=0;
		bounceSprite.advance();
		short[] dataInfo=Sprite.shortPool;
		int count=dataInfo[bounceSprite.sprite.getInfo()[4]+22+1]<<1;			
		// Probes the start angle of slot angleIndex. Slots split the full turn 25735 evenly into
		// flagsArray.length parts.
		boolean test=isPlacementClear(GolfMidlet.fixedMul(GolfMidlet.fixedDiv(25735,count<<12),(angleIndex)<<12),2048);
		flagsArray[(angleIndex)]=test;
		
		//probe one direction per call
		if ((angleIndex) < (flagsArray.length-1)) angleIndex++; else {
			angleIndex=0;shot=true;
		}
		// Only after a full sweep (one call per slot) is an angle chosen. Until then the method
		// returns 0.
		if (shot){
			int ang=aimAngle2;
			if (aimActive!=0){
				//aim towards the target point
				int[] tmp=GolfMidlet.popVector();
				int ang2=0;
				GolfMidlet.subtractVectors(ballY,bounceSprite.buffer1,tmp);
				int cx=tmp[0];
				int cy=tmp[1];				
				if (cx==0){					
					ang=cy>0 ? 0 : (12867);
				} else {
					int vec=GolfMidlet.fixedDiv(cy,cx);		
					// When the slope is steeper than 1, the angle is taken as a quarter turn minus
					// atan(1/slope), so fixedAtan only sees arguments within [-1, 1].
					if (vec>4096) { //cy is bigger
					   ang2=(6433 - GolfMidlet.fixedAtan(GolfMidlet.fixedDiv(4096, vec)));
					} else if (vec<-4096) { //cy is bigger negative
						ang2=(-6433 - GolfMidlet.fixedAtan(GolfMidlet.fixedDiv(4096, vec)));
					} else ang2=GolfMidlet.fixedAtan(vec);							
					// The quarter turn is removed and a half turn added for negative cx, which
					// maps the result into the same frame as aimAngle2.
					ang2-=6433;if (cx<0) ang2+=12867;										
					ang=wrapAngle(ang2);	
				}
				int len=GolfMidlet.vectorLength(tmp);
				GolfMidlet.pushVector(tmp);

				// Distance bands: at least 20.0 gives 2, at least 12.0 gives 1, at least 2.0 gives
				// 0, below that 3.
				setFrame((len >=  0x14000)  ? 2 : (len >=  0xc000)  ? 1 : (len >=  0x2000)  ? 0 : 3);				
			}
			ang=findValidAngle(ang,true);
			if (ang==-1){
				ret=-1;aimAngle2=0;
			} else {
				ret=1;aimAngle2=ang;
			}
		}
		return ret;
	}
	
    /**
     * Works for any int, but takes one loop per full turn away from [0, 25735).
     */
    private static int wrapAngle(int angle){
	while (angle>=25735) angle -= 25735;
	while (angle<0) angle += 25735;
	return angle;
}
	
	private boolean handleSteering(){
        boolean changed = false;
        
        if((canMove) && isKeyActive(16)){
            nextFrame();
            confirmTimer = 0;
        }else if((canMove) && isKeyActive(15)){
            previousFrame();
            confirmTimer = 0;
        }else{
        
	        if((canSteer)){
	        	if(isKeyActive(17)){
	                confirmTimer = -25735;
	            }else if(isKeyActive(18)){
	                confirmTimer = 25735;
	            }
	        }
	        
	        if(isKeyReleased(17) || 
	        		isKeyReleased(18)){
	            confirmTimer = 0;
	        }
	        
	        if(confirmTimer != 0){
	            if(confirmIndex < (12867) && confirmIndex > -(12867)){
	                // Turning speed grows by a tenth of confirmTimer per call, so 25735 adds 2573.
	                // The bound is checked before adding, so one step may overshoot half a turn.
	                confirmIndex += GolfMidlet.fixedDiv(GolfMidlet.fixedMul(confirmTimer,409600),4096000);
	            }            
	        }else{
	            //slow the turn down to a stop
	            if(confirmIndex>0){
	                // Eases back by 2573 per call; Math.min stops it at zero instead of crossing
	                // over.
	                confirmIndex -= Math.min(confirmIndex, GolfMidlet.fixedDiv(GolfMidlet.fixedMul(0x6487,409600),4096000));
	            }else if(confirmIndex<0){
	                confirmIndex += Math.min(-confirmIndex, GolfMidlet.fixedDiv(GolfMidlet.fixedMul(0x6487,409600),4096000));
	            }
	        }
	        
	        if(confirmIndex != 0){
	            int newAngle = aimAngle2 + (GolfMidlet.fixedDiv(GolfMidlet.fixedMul(confirmIndex,409600),4096000));
	            newAngle = wrapAngle(newAngle);
	            int tempNewAngle = newAngle;
	            int valideAngle = findValidAngle(newAngle, confirmIndex > 0);
	            short[] dataInfo=Sprite.shortPool;
	            int count=dataInfo[bounceSprite.sprite.getInfo()[4]+22+1]<<1;
	            int angles=GolfMidlet.fixedDiv(25735,count<<12);
	            int difference = Math.abs(valideAngle - tempNewAngle);
	
	            // Reports true when the aim jumped more than one slot past blocked directions.
	            if(difference > angles)changed = true;            
	            aimAngle2 = valideAngle;
	        }
	        int index = computeAimIndex();	        
	        bounceSprite.play(11, -1,index,true);
        }
        return changed;
	    }
		
	private void resetSteering(){
		this.confirmTimer = 0; 
		this.confirmIndex = 0;
	}

	private void prepareShot(){
		this.finished=true;this.needsRefresh=false;
		System.arraycopy(arrowVec,0,ballA.buffer2,0,3);
		System.arraycopy(bunkerZ,0,this.ballPos,0,3);			
		animCodes[0]=0;
		
		int[] pos=ballPos;
		int[] buff=ballA.buffer2;
		pos[2]=GolfMidlet.fixedMul(menuCount2,accelTable[clubIndex2]);
		int sstep=getSwingAngle();
		GolfMidlet.scaleVector(buff,sstep,buff);
		pos[0]=GolfMidlet.fixedMul(cardSuits[clubIndex2],sstep);
		int index=this.computeAimIndex();
		bounceSprite.play(index,0,0,true);
	}
	
	private boolean isAnimationDone(){
		boolean done=false;
		 int frame=bounceSprite.frameIndex;
		 if(frame>=2){
			 done=true;
		 }else{
			 bounceSprite.advance();
		 }
		 return done;
	}

	private void adjustShotPosition(){
		bounceSprite.advance();
		int xAxisMove=(isKeyHeld(17) ? -1 : 0)+(isKeyHeld(18) ? 1 : 0);
		int zAxisMove=(isKeyHeld(15) ? -1 : 0)+(isKeyHeld(16) ? 1 : 0);
        int moveSpeed = GolfMidlet.fixedMul(GolfMidlet.fixedDiv(409600,4096000),12288);
        int[] copy=ballPos;
        int velocity = GolfMidlet.vectorLength(ballA.buffer2);
        int barWidth=GolfMidlet.fixedDiv(velocity,cardRanks[clubIndex2]);
        if(xAxisMove != 0){
        	copy[2] += GolfMidlet.fixedMul(xAxisMove<<12,-moveSpeed);
            if(Math.abs(copy[2])>GolfMidlet.fixedMul(barWidth,20480))
            copy[2] = GolfMidlet.fixedMul(-20480,xAxisMove);
        }
        if(zAxisMove != 0){        	
            copy[0] += GolfMidlet.fixedMul(zAxisMove<<12,-moveSpeed);
            if(Math.abs(copy[0])>GolfMidlet.fixedMul(barWidth,20480))
            copy[0] = GolfMidlet.fixedMul(-20480,zAxisMove);
        }
        System.arraycopy(copy,0,ballPos,0,3);        		
	}
	
	private boolean isAtFinalFrame(){
		boolean atEnd=false;
		short[] dataInfo=Sprite.shortPool;
		int finalFrameIdx=dataInfo[this.bounceSprite.sprite.getInfo()[4]+18+1]-1;
		int frame=this.bounceSprite.frameIndex;
		if(frame==finalFrameIdx){
			 atEnd=true;
		 }else{
			this.bounceSprite.advance();
		 }
		return atEnd;
	}
	
	private int computeAimIndex(){
		int angle = this.aimAngle2;
		short[] dataInfo=Sprite.shortPool;
		short frames=dataInfo[bounceSprite.sprite.getInfo()[4]+22+1];
		//shift by half a frame step and a quarter turn before picking the frame
		int halfStep=GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(25735,frames<<12),8192);
	    angle = wrapAngle(angle + (halfStep+6433));
	    return GolfMidlet.fixedMul(GolfMidlet.fixedDiv(angle,25735),frames<<12)>>12;
	}
		
	/**
	 * With up, the search starts at the slot after the angle's slot and walks forward; otherwise
	 * it starts at the angle's own slot and walks backward. Both wrap around the ring. A hit in
	 * another slot returns that slot's start angle, and -1 means no slot is flagged.
	 */
	private int findValidAngle(int angle,boolean up){
		short[] dataInfo=Sprite.shortPool;
		int count=((dataInfo[bounceSprite.sprite.getInfo()[4]+22+1])<<1);	
		int angles=GolfMidlet.fixedDiv(25735,count<<12);
		int checkIndex=(GolfMidlet.fixedDiv(angle,angles)>>12);
		int holeIndex=(checkIndex+1);
		// An angle exactly at a full turn gives index count, so it wraps to slot 0.
		if (checkIndex>(flagsArray.length-1)) checkIndex=0;
		if (holeIndex>(flagsArray.length-1)) holeIndex=0;
		if(up){
			if(flagsArray[holeIndex]) return angle;
			int nextCheck = holeIndex;
			for(int k = 0; k<flagsArray.length;k++){
				if(flagsArray[nextCheck]){
					return GolfMidlet.fixedMul(angles,nextCheck<<12);
				}
				if(++nextCheck>(flagsArray.length-1))nextCheck = 0;
			}
		}
		else{			    
			if(flagsArray[checkIndex]) return angle;
			int nextCheck = checkIndex;
			for(int k = 0; k<flagsArray.length;k++){
				if(flagsArray[nextCheck]){
					return GolfMidlet.fixedMul(angles,nextCheck<<12);
				}
				if(--nextCheck<0)nextCheck=flagsArray.length-1;
			}
		}
		//no free direction at all
		return -1;
	}
	
	private void clearSprites(){
		this.bounceSprite=null;
		this.flagsArray=null;
	}
	
	private void initCamera(){
		this.dragVector=new int[3];
		this.dragOffset=new int[3];
		this.bestStrokes=new int[3];
		
		short[] dataInfo=Sprite.shortPool;
		short h=dataInfo[this.courseSprite.getInfo()[2]+0+3];
		this.ballXFixed=(this.width);
		// The view leaves room for the meter sprite's frame 0 height at the bottom.
		this.ballYFixed=(this.height-h);				
		setCameraPosition(-this.ballXFixed,-this.ballYFixed);
		syncCameraPosition();	
	}
	
	private void clearCamera(){
		this.dragOffset=null;
		this.dragVector=null;
		this.bestStrokes=null;
		this.bestTimes=null;
		this.bestHoles=null;
		this.dragging=false;
	}

	private void setCameraPosition(int x,int y){		
		// Pixels to world units of 24 pixels (98304 is 24.0); x = 240 gives 40960 (10.0).
		this.bestStrokes[0]=GolfMidlet.fixedDiv(x<<12,98304);
		this.bestStrokes[1]=GolfMidlet.fixedDiv(y<<12,98304);
	}
	
    /**
	 * Sets the point the camera follows; a null target switches to free
	 * scrolling with the keys.
	 */
	private void updateCameraTarget(int[] target,boolean cameraIdle,boolean measure){		
		this.bestTimes=null;
		if ((target!=null) && (measure)){
			this.dragging = true;
			// Camera corner that centres the target; height (target[2]) is drawn as screen up, so
			// it is subtracted from y.
			this.dragOffset[0]=target[0]-GolfMidlet.fixedDiv((ballXFixed/2)<<12,98304);
			this.dragOffset[1]=target[1]-target[2]-GolfMidlet.fixedDiv((ballYFixed/2)<<12,98304);
			// The camera is kept within 0..163840 (40.0) minus getBallX and getBallY.
			int maxX = 163840-getBallX();
			int maxY = 163840-getBallY();
			this.dragOffset[0]=Math.max(0,this.dragOffset[0]);
			this.dragOffset[1]=Math.max(0,this.dragOffset[1]);
			this.dragOffset[0]=Math.min(maxX,this.dragOffset[0]);
			this.dragOffset[1]=Math.min(maxY,this.dragOffset[1]);
			this.dragVector=GolfMidlet.subtractVectors(dragOffset,bestStrokes,dragVector);
			int mag =  GolfMidlet.vectorLength(dragVector);
			// Within 1.0 of the goal there is no glide; otherwise the camera moves 1.0 per update
			// toward it.
			if (mag <= (1<<12)) this.dragging = false;
			else {
				this.dragVector=GolfMidlet.normalizeVector(dragVector,dragVector);
				this.dragVector=GolfMidlet.scaleVector(dragVector,(1<<12),dragVector);
			}
		}
		if  (target==null){
			this.bestTimes=GolfMidlet.copyVector(this.bestStrokes);
			this.bestHoles=GolfMidlet.copyVector(this.bestTimes);
		}
		// With cameraIdle the target array is shared, so later changes to it are followed;
		// otherwise it is a snapshot.
		if (cameraIdle){
			this.bestHoles=target;
		} else {
			this.bestHoles=GolfMidlet.copyVector(target);
		}
	}
	
	private void updateCamera(){
		int xx=GolfMidlet.fixedDiv((ballXFixed/2)<<12,98304);
		int yy=GolfMidlet.fixedDiv((ballYFixed/2)<<12,98304);
		if (this.bestHoles!=null){
			if (this.dragging) {
				int[] tmp=GolfMidlet.popVector();
				int[] result;
				(result=GolfMidlet.subtractVectors(dragOffset,bestStrokes,tmp))[2]=0;
				int mag=GolfMidlet.vectorLength(result);
				GolfMidlet.pushVector(result);
				if (mag <= 4096) {
					this.clampCamera(this.bestHoles[0]-xx,this.bestHoles[1]-this.bestHoles[2]-yy);
					this.dragging=false;					
				}
				else{
					this.bestStrokes=GolfMidlet.addVectors(dragVector, bestStrokes, bestStrokes);	
				}
			} else { 
				this.clampCamera(this.bestHoles[0]-xx,this.bestHoles[1]-this.bestHoles[2]-yy);
			}
		}
		if (this.bestTimes!=null){
				//free scrolling with the keys
				int xAxisMove=(isKeyHeld(17) ? -1 : 0)+(isKeyHeld(18) ? 1 : 0);
				int zAxisMove=(isKeyHeld(15) ? -1 : 0)+(isKeyHeld(16) ? 1 : 0);
				// Free scroll is 0.1 * 8 = about 0.8 units per call, about 19 pixels.
				int moveSpeed=GolfMidlet.fixedMul(GolfMidlet.fixedDiv(100,1000),32768);
        			this.bestTimes[0] += GolfMidlet.fixedMul((xAxisMove<<12),moveSpeed);
        			this.bestTimes[1] += GolfMidlet.fixedMul((zAxisMove<<12),moveSpeed);				
        			
        			int maxX = 163840-getBallX();
            			int maxY = 163840-getBallY();
        			this.bestTimes[0]=Math.max(0,this.bestTimes[0]);
        			this.bestTimes[1]=Math.max(0,this.bestTimes[1]);
        			this.bestTimes[0]=Math.min(maxX,this.bestTimes[0]);
        			this.bestTimes[1]=Math.min(maxY,this.bestTimes[1]);
        			this.bestStrokes[0]=this.bestTimes[0];
        			this.bestStrokes[1]=this.bestTimes[1];
		}
		this.syncCameraPosition();
	}

	private void syncCameraPosition(){			
		viewX=(GolfMidlet.fixedMul(this.bestStrokes[0],98304)>>12);
		viewY=(GolfMidlet.fixedMul(this.bestStrokes[1],98304)>>12);
	}
	
	private void clampCamera(int x,int y){
		int maxX = 163840-getBallX();
		int maxY = 163840-getBallY();
		x=Math.max(0,x);
		y=Math.max(0,y);
		x=Math.min(maxX,x);
		y=Math.min(maxY,y);
        this.bestStrokes[0]=x;
        this.bestStrokes[1]=y;
	}
		
	private boolean isOutOfView(int[] pos,int[] size){
		boolean fix=false;
		final int x=GolfMidlet.fixedMul(pos[0],98304)>>12;
		final int y=GolfMidlet.fixedMul(pos[1]-pos[2],98304)>>12;
		//leaving the screen in the direction of movement
		if (((size[0]>0) && (x>(viewX+ballXFixed))) ||  ((size[0]<0) && ((x<viewX))) ||  
			  ((size[1]>0) && (y>(viewY+ballYFixed))) || ((size[1]<0) && (y<viewY))){
			fix=true;
		}
		return fix;
	}
	
	private void loadCaptions(){				
		this.courseScores=new int[5][4];
		this.cursorCol=0;
		// No real caption index can equal this, so the first caption never matches it.
		this.lastCaption=Integer.MIN_VALUE;
		this.captionsSheet=Sprite.load("/captions.uspac","/captions_es.png,/captions_en.png,/captions_de.png,/captions_fr.png,/captions_it.png", null,null,true,false);
		// Three sequences per caption set.
		int idx=captionSet*3;		
		this.captionsSheet.drawSequence(null,0+idx,-1,0,0);
		this.captionsSheet.drawSequence(null,1+idx,-1,0,0);
		this.captionsSheet.drawSequence(null,2+idx,-1,0,0);
		this.captionLayer=new Sprite(73, (Object) null);
	}
	
	
	private void releaseCaptions(){
		this.courseScores=null;
		this.activePlayer=null;
		this.captionsSheet=null;
		this.captionLayer=null;
	}
}
