/*
 * Runs an enemy fighter each tick. update picks a target: the player while isAimedAt holds,
 * otherwise a downed type-33 comrade from its linked slots. It then dispatches on subState:
 * tickState and the knockdown sequencer handleAction handle 0, moveInState handles 1, and the
 * attack logic in chooseState handles 2. onEvent applies hits, and a kill locks the fighter into
 * state 70, where setState ignores every call until state is assigned directly. The shared meter,
 * GameMain.hasSpecialIntro and the per-difficulty tables steer most branches. saveState and
 * restoreState must keep health ahead of the base class's own values.
 */
package SCDA;

import javax.microedition.lcdui.Graphics;

public class Fighter extends GameEntity 
{
    /**
     * Static, so one array is shared by every Fighter; initFromType fills it.
     */
    static Fighter[] squad=new Fighter[3];
    static boolean squadActive=false;

    /**
     * Sets up a fighter from its spawn arguments. args[4] is the starting state and is kept in
     * savedState, so resetState and restoreState can fall back to it. Health starts at 100, which
     * a single full hit removes.
     */
    public void initFromType() {
        if(!GameMain.hasSpecialIntro) {
            // Outside the special intro the fighter is settled onto the floor both before and
            // after the base setup.
            dropToGround(); super.initFromType(); dropToGround();
        }
        else super.initFromType();
        setState(args[4]);
        savedState=state;
        health=100;
        attackRange=310;

        // A fighter spawned in state 3 claims the first null squad slot. With all three slots
        // taken, it is not recorded. resetState sends such fighters back to patrol state 11
        // instead of walking home.
        if(state==3) {
            byte b3=0;
            while(b3<3)
            {
                if(squad[b3]==null)
                {
                    squad[b3]=this;
                    break;
                }
                b3++;
            }
        }

        // drawMode depends on mode and level: the special intro or level 5 gives 1, level 3 gives
        // 2 and level 4 gives 3. Other levels keep the value set earlier.
        if(GameMain.hasSpecialIntro)
        {
            drawMode=1;
        }
        else if(GameMain.levelNumber==3)
        {
            drawMode=2;
        }
        else if(GameMain.levelNumber==4)
        {
            drawMode=3;
        }
        else if(GameMain.levelNumber==5)
        {
            drawMode=1;
        }
    }

    /**
     * Pushes the fighter off a solid tile at mid-height on either hitbox side. A tile value that
     * is nonzero after &-128 (any bit from 7 up) is treated as solid throughout this class. The
     * push direction depends on which side hit and on facingLeft.
     */
    private void avoidWall()
    {
        if((tileAhead(hitBox[0],hitBox[3]+hitBox[1]>>1)&-128)!=0)
        {
            if(facingLeft)
            {
                pushLeftOfTile();
            }
            else
            {
                pushRightOfTile();
            }
        }
        else if((tileAhead(hitBox[2],hitBox[3]+hitBox[1]>>1)&-128)!=0)
        {
            if(facingLeft)
            {
                pushRightOfTile();
            }
            else
            {
                pushLeftOfTile();
            }
        }
    }

    /**
     * Per-tick driver. A running script takes over entirely and state 180 freezes the fighter.
     * Otherwise alerts are raised first, then the per-mode handler runs, and move() applies
     * velocity only when no waitTicks countdown is pending.
     */
    public void update()
    {
        if(scriptSlot>=0 && GameMain.activeScript>=0)
        {
            playScript();
        }
        else
        {
            GameEntity other=null;
            if(state==180) return;
            // A full meter forces a fighter into attack mode 2, state 90, with its own position
            // kept as the search point. This does not apply in states 70, 230 or 81–83, or in
            // state 11 outside mode 0. A fighter already in 90 or cooldown 100 keeps its state, so
            // the attack cycle is not restarted every tick.
            if(state!=70 && state!=230 && (subState==0 || state!=11) && state!=81 && state!=82 && state!=83 && GameMain.meterFull)
            {
                targetX=(short)x;
                targetY=(short)y;
                if(subState!=2) setMode(2);
                if(state!=90 && state!=100) setState(90);
            }
            // Knocked-down (70) and state-8 fighters skip target acquisition. A player that passes
            // isAimedAt comes first. Only without one does a fighter inside the view look for a
            // downed comrade, and that result is also passed to moveInState.
            if(state!=70 && state!=8)
            {
                updateTarget();
                if(target!=null)
                {
                    // A blocked player only moves an idle fighter into the mode-1 waiting state
                    // 220. An unblocked one switches modes 0 and 1 straight to mode 2, state 40,
                    // where chooseState fills the meter.
                    if(target.isBlocked())
                    {
                        if(subState==0)
                        {
                            setMode(1);
                            setState(220);
                        }
                    }
                    else if(subState<2)
                    {
                        setMode(2);
                        setState(40);
                    }
                    targetX=(short)target.x;
                    targetY=(short)target.y;
                }
                else if(isInsideView(GameMain.cameraX,GameMain.cameraY))
                {
                    other=findTarget();
                    // Nothing happens when no comrade is found, or when one is found but the
                    // fighter is already alert and the meter is not full. Otherwise it walks over
                    // in state 81. If an earlier state-81 visit set flag 0x400000 and the meter
                    // has since emptied, it guards the body in state 83 instead.
                    if(other==null || subState!=0 && !GameMain.meterFull)
                        ;
                    else
                    {
                        if((flags&4194304)!=0 && !GameMain.meterFull)
                        {
                            setMode(1);
                            setState(83);
                            velocityY=0;
                            velocityX=0;
                            waitTicks=0;
                        }
                        else
                        {
                            setMode(1);
                            setState(81);
                        }
                        targetX=(short)other.x;
                        targetY=(short)other.y;
                    }
                }
            }
            // subState picks the handler: 0 for idle, scripted and knockdown states, 1 for
            // searching, 2 for attacking. In mode 2 the fighter faces the player before
            // chooseState, except in state 90, which sets its own facing.
            switch(subState)
            {
            case 0:
                tickState();
                // handleAction starts its own animations while knocked down, so updateAnimation is
                // skipped in state 70. It is also skipped when tickState changed subState this
                // tick.
                if(state!=70 && subState==0) updateAnimation();
                break;
            case 1:
                moveInState(other);
                break;
            case 2:
                if(state!=90) faceTarget(GameEntity.player);
                chooseState();
                break;
            }
            if(waitTicks==0)
                move();
        }
    }

    /**
     * Knockdown sequencer, run each tick in state 70. When the current animation finishes, frameId
     * picks the next animation in the fall, landing or recovery chain. Branches that set flag
     * report a landing. Frames in the final list at the end deactivate the body onto layer 2.
     */
    void handleAction()
    {
        if(GameMain.hasSpecialIntro)
        {
            // Special-intro knockdown: 23 continues to 25, 22 stops and goes to 3, and anything
            // else goes to 3. Once frameId is 3 or 25, the fighter is deactivated.
            if(animFinished)
            {
                if(frameId==23)
                {
                    playAnimation(25);
                }
                else if(frameId==22)
                {
                    playAnimation(3);
                    velocityY=0;
                    velocityX=0;
                }
                else
                {
                    playAnimation(3);
                }
                if(frameId==3 || frameId==25)
                {
                    deactivate(true);
                }
            }
        }
        else if(animFinished)
        {
            boolean flag=false;
            switch(frameId)
            {
            case 13:
                playAnimation(35);
                break;
            case 15:
                playAnimation(15);
                break;
            case 16:
                flags|=64;
                break;
            case 17:
                playAnimation(8);
                velocityX=0;
                break;
            case 18:
                // Animation 18 ends in 48 for a fighter spawned in state 22, or when the hit was
                // event 32 (lastHitType 2). Otherwise it lands in 69 on layer 2 and raises
                // scrollChanged.
                if(savedState==22 || lastHitType==2) playAnimation(48);
                else
                {
                    playAnimation(69);
                    dropToGround();
                    layer=2;
                    GameMain.scrollChanged=true;
                }
                break;
            // Animation 26 moves until it overlaps the linked entity args[6], which then receives
            // event 16 with 100. With no link, it moves until a solid tile lies 2 pixels past
            // hitBox[0] at the foot. Either stop counts as a landing.
            case 26:
                short s=args[6];
                if(s!=-1)
                {
                    if(flag=overlaps(GameEntity.entities[s]))
                    {
                        GameEntity.entities[s].onEvent(this, 16, 100);
                        playAnimation(35);
                    }
                }
                else if(flag=(tileAhead(hitBox[0]-2,hitBox[3])&-128)!=0) playAnimation(27);
                if(flag)
                {
                    velocityY=0;
                    velocityX=0;
                    dropToGround();
                }
                break;
            case 27:
                playAnimation(37);
                GameMain.shakeCamera(-5);
                break;
            // Snaps to targetX, the thrower's x recorded by event 12. fixedX is rewritten as well
            // because it holds x in 1/256-pixel units. updatesMotion stays off until the fall in
            // 33 lands.
            case 32:
                playAnimation(33);
                updatesMotion=false;
                x=targetX;
                fixedX=x<<8;
                break;
            // Falls at 4096, which is 16 pixels per tick in 1/256 units. When a solid tile is 2
            // pixels below the hitbox centre, it lands 20 pixels lower in animation 34, with a
            // camera shake.
            case 33:
                if(velocityY==0)
                {
                    velocityX=0;
                    velocityY=4096;
                    subVelX=0;
                    subVelY=0;
                }
                if((tileAhead(hitBox[2]+hitBox[0]>>1,hitBox[3]+2)&-128)!=0)
                {
                    playAnimation(34);
                    updatesMotion=true;
                    flag=true;
                    setPosition(x,y+20);
                    dropToGround();
                    GameMain.shakeCamera(-5);
                    subVelY=0;
                    subVelX=0;
                    velocityY=0;
                    velocityX=0;
                }
                break;
            case 39:
                playAnimation(69);
                velocityX=0;
                dropToGround();
                layer=2;
                GameMain.scrollChanged=true;
                break;
            case 43:
                playAnimation(46);
                GameMain.shakeCamera(-5);
                break;
            case 54:
                playAnimation(56);
                pushRightOfTile();
                break;
            case 55:
                playAnimation(37);
                break;
            case 56:
                // 12 shifted left by 8 is 3072, so this slides 12 pixels per tick. A solid tile 8
                // pixels past hitBox[0], at the foot or the top, ends the slide.
                velocityX=facingLeft?12:-12;
                velocityX<<=8;
                velocityY=0;
                if((tileAhead(hitBox[0]-8,hitBox[3])&-128)!=0 || (tileAhead(hitBox[0]-8,hitBox[1])&-128)!=0)
                {
                    playAnimation(37);
                    if(velocityX<0 && (tileAhead(hitBox[0],hitBox[3])&-128)==0)
                    {
                        x-=20;
                        pushRightOfTile();
                    }
                    velocityX=0;
                    playAnimation(55);
                }
                break;
            case 59:
                playAnimation(15);
                break;
            case 60:
                // timer++>2 first holds when timer is 3, so without solid ground 2 pixels below a
                // bottom corner this ends on the fourth finished tick.
                if((tileAhead(hitBox[0] - 2, hitBox[3] + 2) & -128) != 0 || (tileAhead(hitBox[2] + 2, hitBox[3] + 2)&-128) != 0 || timer++>2)
                {
                    velocityY=0;
                    velocityX=0;
                    subVelY=0;
                    subVelX=0;
                    playAnimation(61);
                }
                break;
            // Ends the knockback. Hits of type 28 or 40 lie down in 68; others turn and fall in 8.
            // A type-6 overlap or a solid or type-2 tile 18 pixels below the probe point prevents
            // the drop. Otherwise the fighter drops off the ledge in 64, and the probe point is 8
            // pixels to one side of centre, chosen by flag1.
            case 61:
            {
                boolean flag1=lastHitType==28 || lastHitType==40;
                if(flag1)
                {
                    playAnimation(68);
                    avoidWall();
                    velocityY=0;
                    velocityX=0;
                    flag=true;
                }
                else
                {
                    velocityX=0;
                    facingLeft=!facingLeft;
                    playAnimation(8);
                }
                int i=tileAhead((hitBox[0]+hitBox[2]>>1)+(flag1?8:-8),hitBox[3]+20-2);
                int j=tileAhead(hitBox[0]+hitBox[2]>>1,hitBox[3]+20-2);
                boolean flag2=false;
                int k=0;
                do
                {
                    if(k>=GameEntity.activeEntities.size())
                        break;
                    GameEntity other1=(GameEntity)GameEntity.activeEntities.elementAt(k);
                    if(other1.type==6 && overlaps(other1))
                    {
                        flag2=true;
                        break;
                    }
                    k++;
                } while(true);
                if(!flag2 && i!=2 && (i&-128)==0)
                {
                    playAnimation(64);
                    // If the ground right below the centre is solid, the fighter first shifts 8
                    // pixels (direction from facingLeft xor flag1). It then moves off walls and
                    // steps a further 8 pixels the way it faces.
                    if((j&-128)!=0) setPosition(x+((facingLeft^flag1)?8:-8),y);
                    avoidWall();
                    setPosition(facingLeft?x-8:x+8,y);
                }
                break;
            }
            case 63:
                playAnimation(64);
                break;
            // Falls at 16 pixels per tick, sending event 1 with 100 each tick to every overlapping
            // type-33 entity. It lands in 34 once either bottom corner is 1 pixel above a solid
            // tile.
            case 64:
                if(velocityY==0)
                {
                    velocityX=0;
                    velocityY=4096;
                    subVelX=0;
                    subVelY=0;
                }
                for(int l=0;l<GameEntity.activeEntities.size();l++)
                {
                    GameEntity other2=(GameEntity)GameEntity.activeEntities.elementAt(l);
                    if(other2.type==33 && overlaps(other2))
                        other2.onEvent(this, 1, 100);
                }

                if((tileAhead(hitBox[2],hitBox[3]+1)&-128)!=0 || (tileAhead(hitBox[0],hitBox[3]+1)&-128)!=0)
                {
                    playAnimation(34);
                    deactivate(false);
                    dropToGround();
                    subVelY=0;
                    subVelX=0;
                    velocityY=0;
                    velocityX=0;
                }
                break;
            // Knockback of 4 pixels per tick (1024). For event 40 it follows the facing direction;
            // otherwise it moves away from the player. Animation 61 then ends it.
            case 66:
                playAnimation(61);
                if(lastHitType==40)
                    velocityX=facingLeft?4:-4;
                else
                    velocityX=x<GameEntity.player.x?-4:4;
                velocityX<<=8;
                break;
            case 68:
                // Lies in 68 until timer passes 20, then moves to 69 on layer 2.
                timer++;
                if(timer>20)
                {
                    playAnimation(69);
                    timer=0;
                    layer=2;
                    GameMain.scrollChanged=true;
                }
                break;
            case 69:
                // The fighter rises only on difficulties whose timeouts entry is positive (2 and
                // 3), and not while flag 0x2000000 is set. For example, on difficulty 3 it starts
                // 74 once timer passes 80.
                if((flags&33554432)==0 && timeouts[GameMain.difficulty]>0)
                {
                    timer++;
                    if(timer>timeouts[GameMain.difficulty])
                    {
                        playAnimation(74);
                        layer=3;
                        GameMain.scrollChanged=true;
                    }
                }
                break;
            case 74:
                // state is assigned before setState because setState ignores every call while
                // state is 70. The fighter returns at full health in the mode-1 state 240.
                health=100;
                state=0;
                setMode(1);
                setState(240);
                break;
            default:
                if(frameId!=15) playAnimation(8);
                break;
            }

            // A landing wakes every overlapping type-9 entity still in state 0, scanning all
            // entities slots rather than the active list.
            if(flag)
            {
                for(int i1=0;i1<GameEntity.entities.length;i1++)
                {
                    GameEntity other3=GameEntity.entities[i1];
                    if(other3.type==9 && overlaps(other3) && other3.state==0)
                    {
                        other3.setState(1);
                        other3.activate();
                    }
                }

            }

            // Final resting animations deactivate the body onto layer 2 and, except for 37, move
            // it off walls. A fighter spawned in state 22 also sends event 48 to the player.
            if(frameId==8 || frameId==16 || frameId==47 || frameId==34 || frameId==28 || frameId==46 || frameId==35 || frameId==8 || frameId==48
               || frameId==37 || frameId==49 || frameId==67)
            {
                deactivate(true);
                layer=2;
                GameMain.scrollChanged=true;
                if(frameId!=37) avoidWall();
                if(savedState==22) GameEntity.player.handleInput(48,x,x,10);
            }
        }
    }

    /**
     * Mode-2 behaviour. State 40 fills the meter, 90 is the attack itself, and 100 is a cooldown.
     * After the cooldown the fighter returns to 90 while a target remains, or otherwise to the
     * mode-1 return state 230.
     */
    void chooseState()
    {
        switch(state)
        {
        case 40:
            GameMain.fillMeter();
            break;
        case 90:
            // Outside the special intro, the attack runs only while the fighter is fully inside
            // the camera view; otherwise it walks back toward the view.
            if(GameMain.hasSpecialIntro || isFullyInside(GameMain.cameraX,GameMain.cameraY))
            {
                if(GameMain.hasSpecialIntro)   
                {
                    // While the target is alive and not near-vertical, the fighter stands and
                    // alternates between animation 2 and a 50-tick pause in animation 1. Each time
                    // animation 2 finishes, one projectile is fired. Without a clear angle it
                    // re-flanks on every fifth tick, or at once when moving into a wall at both
                    // hitbox top and bottom.
                    if(target!=null && target.isInteractable())
                    {
                        GameMain.fillMeter();
                        if(isAimedAt(target))
                        {
                            velocityY=0;
                            velocityX=0;
                            faceTarget(GameEntity.player);
                            if(timer==0)
                            {
                                playAnimation(2);
                                if(animFinished)
                                {	
                                    GameEntity.fireProjectile(this,target);
                                    timer++;
                                }
                            }
                            else
                            {
                                playAnimation(1);
                                timer++;
                                if(timer>=50)
                                {
                                    timer=0;
                                }
                            }
                        }
                        else
                        {
                            if(timer++>3)
                            {
                                flankTarget(target);
                                timer=0;
                            }
                            if(velocityX!=0 && (tileAhead(hitBox[2]+2,hitBox[1])&-128)!=0 && (tileAhead(hitBox[2]+2,hitBox[3])&-128)!=0)
                                flankTarget(target);		
                        }
                    }
                    else if(GameMain.meterFull) setState(100);
                    else resetState();
                    break;
                }
                // j is the angle from the target to the fighter. A target within 10 pixels counts
                // as 0, or 270 when it is grabbing. Angles 31–149 pick attack animation 4, 211–329
                // pick 5, and all others pick 3; for example, 100 gives 4 and 0 gives 3.
                int j=0;
                if(target!=null)
                    if(isNear(target.x, target.y, 10 ))
                    {
                        j=0;
                        if(target.isGrabbing())
                            j=270;
                    }
                    else
                        j=GameMain.atan2Degrees(x - target.x, y - target.y);
                int k;
                if(j>30 && j<150)
                    k=4;
                else if(j>210 && j<330)
                    k=5;
                else
                    k=3;
                // l is the event code sent on a hit, and i1 its damage from the difficulty table.
                int l=5;
                int i1=damages[GameMain.difficulty];
                if(target!=null)
                {
                    GameMain.fillMeter();
                    if(target.health>0)
                    {
                        velocityX=0;
                        velocityY=0;
                        boolean flag=true;
                        // Too close means an approximate distance under 15, with no attack
                        // animation in progress and flag 32 clear. The fighter turns if
                        // isGroundAhead reports the way blocked, then steps toward a point 25
                        // pixels from the target. flag stays false until tryGrabLedge arrives or
                        // is blocked, so it does not attack meanwhile.
                        if((flags&32)==0 && (frameId!=k || animFinished) && GameMain.distanceApprox(x-target.x,y-target.y)<15)
                        {
                            if(isGroundAhead())
                                facingLeft = !facingLeft;
                            int j1 = facingLeft?target.x+25:target.x-25;
                            flag = tryGrabLedge(j1, y);
                        }
                        if(flag)
                        {
                            faceTarget(GameEntity.player);
                            // A linked type-51 entity in frame 7 that this fighter faces is turned
                            // to match it and started on animation 9 with an 8-tick wait.
                            if(args[6]!=-1)
                            {
                                GameEntity other1=GameEntity.entities[args[6]];
                                if(other1.type==51 && isFacing(other1) && other1.frameId==7)
                                {
                                    other1.facingLeft=facingLeft;
                                    other1.playAnimation(9);
                                    other1.waitTicks=8;
                                }
                            }
                            // When the player's own target is a type-33 entity and the player
                            // faces the same way as this fighter, the attack gives way to the
                            // cooldown.
                            if(target.target!=null && target.target.type==33 && target.facingLeft==facingLeft)
                            {
                                setState(100);
                                break;
                            }
                            playAnimation(k);
                            // Beyond 20 pixels, a shot is also aimed from 10 below the fighter's
                            // hitbox top to 10 below the target's.
                            if(GameMain.distanceApprox(x-target.x,y-target.y)>20)
                                shootTowards(x,y+hitBox[1]+10,target.x,target.y+target.hitBox[1]+10,10);
                            // The hit lands only on the last frame of the attack animation: event
                            // 5 is sent with the difficulty damage, then the cooldown starts.
                            if(animIndex==sprite.getFrameCount(k)-1)
                            {
                                GameMain.playSound(8);
                                target.onEvent(this, l, i1);
                                setState(100);
                            }
                        }
                    }
                    else
                        setState(0);
                    timer=0;
                }
                else if(GameMain.meterFull)
                    setState(100);
                else
                    resetState();
                // Horizontal movement left by the branches above, such as tryGrabLedge's
                // step-back, stops at an edge ahead. The fighter then shows 11 when the meter is
                // full and 0 otherwise, and timer advances.
                if(velocityX!=0 && facingLeft==velocityX<0 && isEdgeAhead())
                {
                    velocityX=0;
                    playAnimation(GameMain.meterFull?11:0);
                    timer++;
                }
            }
            else
            {
                // Off screen: walk back toward the visible area
                facingLeft=x>GameMain.cameraX+120;
                // The fighter faces left when it is right of cameraX+120, the middle of the
                // 240-pixel view width that isGroundAhead uses. 1024 is 4 pixels per tick.
                playAnimation(6);
                velocityX=facingLeft?-1024:1024;
                if(isEdgeAhead())
                {
                    playAnimation(11);
                    velocityX=0;
                }
                if(!GameMain.meterFull)
                    resetState();
            }
            break;
        case 100:
            // Cooldown: once timer passes 20, the fighter resumes the attack if a target remains,
            // or else walks back in mode 1, state 230.
            timer++;
            if(target!=null)
                GameMain.fillMeter();
            if(timer>(target!=null?20:20))
                if(target!=null)
                    setState(90);
                else
                {
                    setMode(1);
                    setState(230);
                }
            break;
        }
    }

    /**
     * Mode-1 search behaviour. entity is the downed comrade found by update this tick, or null.
     * Most branches switch to attack state 90 or waiting state 220 as soon as a target appears.
     * They call resetState when nothing is left to do and the meter is not full.
     */
    void moveInState(GameEntity entity)
    {
        switch(state)
        {
        case 11:
            if(target==null)
            {
                if(GameMain.hasSpecialIntro)
                {
                    timer++;
                    if(timer>15)
                    {
                        facingLeft=!facingLeft;
                        timer=0;
                    }
                }
                else
                {
                    // Without a target the fighter looks toward the player, using the attack's
                    // angle bands: 31–149 gives 19, 211–329 gives 20, and anything else gives 12.
                    int i = GameMain.atan2Degrees(x - GameEntity.player.x, y - GameEntity.player.y);
                    int j;
                    if(i>30 && i<150)
                        j=19;
                    else
                    if(i>210 && i<330)
                        j=20;
                    else
                        j=12;
                    playAnimation(j);
                    // With more than 100 pixels of vertical gap, it scans by turning every 16
                    // ticks; otherwise it faces the player.
                    if(Math.abs(y-GameEntity.player.y)>100)
                    {
                        timer++;
                        if(timer>15)
                        {
                            facingLeft=!facingLeft;
                            timer=0;
                        }
                    }
                    else
                    {
                        facingLeft=GameEntity.player.x<x;
                    }
                }
                if(!GameMain.meterFull)
                    resetState();
            }
            else
            {
                setMode(2);
                setState(90);
            }
            break;
        case 40:
            // Alert without a target: the fighter turns every 10 ticks and gives up once timer
            // passes 40.
            if(target!=null)
                setState(220);
            else
            {
                timer++;
                if(timer%10==0)
                    facingLeft=!facingLeft;
                if(timer>40)
                    resetState();
            }
            break;
        case 80:
            // Investigates the point set by event 49. It stands facing the point for 20 ticks,
            // then walks at 512 (2 pixels per tick) until within 5 pixels. There it makes the spot
            // home and turns at counts 15, 30 and 45, resetting at 45.
            if(target!=null)
            {
                GameMain.fillMeter();
                playAnimation(11);
                velocityX=0;
            }
            else
            if(timer++<20)
            {
                playAnimation(11);
                velocityX=0;
                facingLeft=targetX<x;
                counter=0;
            }
            else
            if(isNear(targetX,targetY,5))
            {
                velocityX=0;
                homeX=x;
                homeY=y;
                playAnimation(11);
                if(++counter%15==0)
                {
                    facingLeft=!facingLeft;
                }
                if(counter>=45)
                    resetState();
            }
            else
            {
                playAnimation(51);
                velocityX=targetX>x?512:-512;
            }
            break;
        case 81:
            // Walks to the downed comrade at targetX until within 5 pixels or at an edge. There it
            // keeps filling the meter, and once the meter is full it sets flag 0x400000, so update
            // later picks guarding state 83. Losing the comrade resets the fighter.
            if(Math.abs(targetX-x)>5 && !isEdgeAhead())
            {
                playAnimation(51);
                velocityX=targetX>x?512:-512;
            }
            else
            {
                velocityX=0;
                playAnimation(11);
                if(entity!=null)
                {
                    GameMain.fillMeter();
                    if(GameMain.meterFull)
                        flags|=0x400000;
                }
                else
                    resetState();
            }
            if(target!=null)
            {
                setMode(2);
                setState(90);
            }
            break;
        case 83:
            if(target!=null)
            {
                setState(220);
            }
            else
            {
                // The edge test is made toward the comrade by briefly facing it and then restoring
                // facingLeft. With no comrade, flag stays true, so the fighter stands and turns
                // every 31 ticks.
                boolean flag = true;
                if(entity!=null)
                {
                    boolean flag1 = facingLeft;
                    facingLeft=entity.x<x;
                    flag = isEdgeAhead();
                    facingLeft = flag1;
                }
                if(Math.abs(targetX-x)>5 && !flag)
                {
                    playAnimation(51);
                    velocityX=targetX>x?512:-512;
                }
                else
                {
                    playAnimation(11);
                    velocityX=0;
                    timer++;
                    if(timer>30)
                    {
                        facingLeft=!facingLeft;
                        timer=0;
                    }
                }
                // Guarding ends once the linked entity args[6] reports isInteractable.
                if(args[6]!=-1 && GameEntity.entities[args[6]].isInteractable())
                    resetState();
            }
            break;
        case 220:
            // Waiting on a target. In the special intro the meter fills every tick; otherwise it
            // fills only after waitLimits[difficulty] ticks, for example from the 9th tick on
            // difficulty 2.
            if(target==null)
                resetState();
            else
            {
                faceTarget(target);
                if(GameMain.hasSpecialIntro)
                GameMain.fillMeter();
                else {	
                timer++;
                if(timer>waitLimits[GameMain.difficulty])
                    GameMain.fillMeter();
                }
            }
            break;
        case 230:
            // Returns toward the player at 256 (1 pixel per tick), stopping at edges. Within 20
            // pixels it patrols in state 11.
            if(target==null)
            {
                if(Math.abs(GameEntity.player.x-x)>20)
                {
                    if(GameMain.hasSpecialIntro)
                    {
                        playAnimation(1);
                    }
                    else playAnimation(51);
                    velocityX=GameEntity.player.x>x?256:-256;
                    if(isEdgeAhead())
                    {
                        if(GameMain.hasSpecialIntro)
                        {
                            playAnimation(13);
                        }
                        else playAnimation(11);
                        velocityX=0;
                    }
                }
                else
                    setState(11);
                if(!GameMain.meterFull)
                    resetState();
            }
            else
            {
                setMode(2);
                setState(90);
            }
            break;
        case 240:
            // Recovered fighter: it stands, turns every 10 ticks and resets once timer passes 30.
            playAnimation(11);
            if(target!=null)
            {
                setState(220);
                break;
            }
            timer++;
            if(timer%10==0)
                facingLeft=!facingLeft;
            if(timer>30)
                resetState();
            break;
        }
    }

    /**
     * Mode-0 states, run each tick before updateAnimation.
     */
    void tickState()
    {
        switch(state)
        {
        case 11:
            timer++;
            // args[3] is the number of ticks between turns; with 40 the fighter turns on the 41st
            // tick.
            if(timer>args[3])
            {
                facingLeft=!facingLeft;
                timer=0;
            }
            break;
        case 23:
            if(animFinished && frameId==57)
            {
                playAnimation(0);
            }
            break;
        case 70:
            handleAction();
            break;
        case 86:
            // Walk home started by resetState. Arriving within 2 pixels, or reaching an edge,
            // stops the fighter in collidingFlag (the state resetState stored), facing
            // savedFacing.
            if(isNear(targetX,targetY,2) || isEdgeAhead())
            {
                velocityY=0;
                velocityX=0;
                setState(collidingFlag);
                facingLeft=savedFacing;
            }
            break;
        case 130:
            // Countdown for an action that applyAction deferred because waitTicks was nonzero; the
            // action runs when the count reaches zero.
            waitTicks--;
            if(waitTicks==0)
            {
                applyAction();
            }
            break;
        case 170:
            if(++timer>20)
            {
                resetState();
            }
            break;
        case 210:
            // Timed action 2 uses waitTicks as its duration. While soundId is not -1, its low
            // seven bits are passed to queueDraw each tick at hitbox-top height.
            if(soundId!=-1)
            {
                GameMain.queueDraw(4,soundId&0x7f,x,y+hitBox[1],facingLeft?1:0,0);
            }
            waitTicks--;
            if(waitTicks<=0)
            {
                waitTicks=0;
                setState(0);
            }
            break;
        }
    }

    /**
     * Runs the scripted action in the low byte of actionCode. A pending waitTicks defers every
     * action except 2 through state 130. Otherwise the code maps to a state; for example, 1, 12,
     * 13, 14 and 18 all enter walking state 1.
     */
    public void applyAction()
    {
        int i=actionCode&0xff;
        if(waitTicks!=0 && i!=2)
        {
            setState(130);
        }
        else
        {
            switch(i)
            {
            case 0:
                setState(0);
                break;
            case 1:
            case 12:
            case 13:
            case 14:
            case 18:
                setState(1);
                break;
            case 2:
                setState(210);
                break;
            case 4:
                // Stops, and sends event 25 with this fighter's index to the entity indexed by
                // soundId if that entity is type 21 in frame 0. Clearing soundId keeps the event
                // from being sent twice.
                velocityY=0;
                velocityX=0;
                if(soundId!=-1)
                {
                    GameEntity other=GameEntity.entities[soundId];
                    if(other.type==21 && other.frameId==0)
                    {
                        other.handleInput(25,x,y,index);
                        soundId=-1;
                    }
                }
                break;
            case 17:
                setState(11);
                break;
            case 20:
                facingLeft=false;
                setState(7);
                break;
            case 21:
                setState(7);
                break;
            case 23:
            case 24:
            case 25:
            {
                // Code 23 faces left, 24 faces right and 25 keeps the current facing; all three
                // enter state 6.
                if(i==24)
                    facingLeft=false;
                else if(i==23)
                    facingLeft=true;
                setState(6);
                break;
            }
            case 26:
                setState(12);
                break;
            case 190: 
                velocityY=0;
                velocityX=0;
                setState(21);
                break;
            case 191:
                setState(15);
                break;
            case 192: 
                setState(23);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Ends any alert. It clears a type-16 tile just above the feet, drops to mode 0, and sends the
     * fighter back to patrol (savedState 3) or into walk-home state 86. With args[0] set, it
     * reloads frame data and sets flag 8. Otherwise it walks to homeX/homeY and resumes savedState
     * on arrival.
     */
    public void resetState()
    {
        if(GameMain.getTileType(x,y-2)==16)
        {
            GameMain.setTileWithUndo(x, y-2, 1, 1, (byte)0);
        }
        subState=0;

        if(savedState==3)
        {
            setState(11);
            return;
        }
        if((savedFlags&16)==0)
            flags&=-17;
        if(args[0]!=-1)
        {
            recoverTicks=0;
            flags|=8;
            loadFrameData(animFrame);
            waitTicks=0;
            atBoundary=false;
            if(isNear(targetX,targetY, 6))
            {
                velocityX=0;
            }
            else
            {
                // This speed only decides the animation below; setState(86) sets the actual
                // velocity again.
                velocityX=targetX>x?512:-512;
            }
            if(GameMain.hasSpecialIntro)
            {
                playAnimation(1);
            }
            else if(velocityX!=0)
            {
                playAnimation(1);
            }
            else
            {
                playAnimation(0);
            }
        }
        else
        {
            targetX=(short)homeX;
            targetY=(short)homeY;
            // collidingFlag is the state tickState restores when state 86 arrives.
            collidingFlag=savedState;
        }
        setState(86);
    }

    public boolean isInteractable()
    {
        return health>0;
    }

    /**
     * Decides whether the fighter may shoot the player. Outside the special intro, and before the
     * meter is full, both must share a tile index. The player must have waterStatus 0 and be
     * alive. A range and angle test then gives flag1, and the result also needs clear line of
     * sight to one of two aim points.
     */
    public boolean canAttack(Player2 player)
    {
        if(!GameMain.hasSpecialIntro && !GameMain.meterFull && GameMain.getTileIndex(x,y)!=GameMain.getTileIndex(player.x,player.y+(player.hitBox[1]+player.hitBox[3]>>1)))
        {
            return false;
        }
        int i=player.waterStatus();
        boolean flag=player.isBlocked();
        if(i==0 && player.health>0)
        {
            boolean flag1=false;
            if(!GameMain.meterFull)
            {
                // ?: binds looser than ||, so this reads (hasSpecialIntro || frameId!=38) ?
                // isFacing(player) : true.
                boolean flag2 = GameMain.hasSpecialIntro || frameId!=38?isFacing(player):true;
                // Beyond 40 pixels of the player's feet, the angle to the feet is checked. In the
                // special intro, facing right rejects 141–309 and facing left rejects above 230 or
                // below 40. In normal play only angles within 15 degrees of 90 or 270 are
                // rejected.
                if(!isNear(player.x,player.y+player.hitBox[3], 40))
                {
                    int lowerLimit = 40;
                    int upperLimit = GameMain.atan2Degrees(player.x - x, player.y + player.hitBox[3] - y);
                    if(GameMain.hasSpecialIntro)
                    {
                        if(frameId==13 && !flag2)
                        {
                            return false;
                        }
                        if(!facingLeft)
                        {
                            if(upperLimit>180-lowerLimit && upperLimit<270+lowerLimit)
                                return false;
                        }
                        else if(upperLimit>270-lowerLimit || upperLimit<lowerLimit)
                            return false;
                    }
                    else if(Math.abs(upperLimit - 90) < 15 || Math.abs(upperLimit - 270)<15)
                        return false;
                }
                else if(GameMain.hasSpecialIntro && !flag2)
                {
                    return false;
                }
                // Range is 100 in the special intro, 42 against a blocked player and 310
                // otherwise.
                if(GameMain.hasSpecialIntro)
                {
                    attackRange=100;
                }

                else if(flag)
                {
                    if(subState==0)
                    {
                        attackRange=42; 
                    }
                    else
                    {
                        attackRange=42; 
                    }
                }
                else if(subState==0)
                {
                    attackRange=310; 
                }
                else
                {
                    attackRange=310;
                }
                if(!GameMain.hasSpecialIntro)
                {
                    flag1=isNear(player.x, player.y+player.hitBox[3], attackRange) && flag2;
                }
                else
                {
                    flag1 = isNear(player.x, player.y, attackRange);
                }
            }
            else if(flag)
            {
                // With the meter full, a blocked player must be within attackRanges[difficulty],
                // for example 200 on difficulty 2. An unblocked player counts as in range.
                flag1 = isNear(player.x, player.y+player.hitBox[3], attackRanges[GameMain.difficulty]);
            }
            else
            {
                flag1=true;
            }
            int j;
            int k;
            // For player frames 15, -29, 10 and 72, the player is snapped to the tile grid, which
            // moves the player. The aim points then use this fighter's collisionBox instead of the
            // player's hitbox.
            if(!GameMain.hasSpecialIntro && !GameMain.meterFull && (player.frameId==15 || player.frameId==-29 || player.frameId==10 || player.frameId==72))
            {
                player.snapToTileX();
                j=player.y+collisionBox[3];
                k=player.y+collisionBox[1]+20;
            }
            else
            {
                j=player.y+player.hitBox[3];
                k=player.y+player.hitBox[1]+(GameMain.hasSpecialIntro?0:20);
            }
            // The check passes when line of sight is clear, meaning traceTiles returns 0, to
            // either the lower or the upper aim point.
            return flag1 && (GameEntity.traceTiles(x,y+hitBox[1],player.x,j,100)==0 || GameEntity.traceTiles(x,y+hitBox[1],player.x,k,100)==0);
        }
        return false;
    }

    /**
     * Rejects an entity whose y is more than 40 less than this fighter's, one in frame 16, and any
     * that reports isInteractable or isBlocked, so only a downed entity can pass. It must also be
     * faced or overlapped, be inside the view, and have a clear trace to either side of its
     * hitbox.
     */
    public boolean isValidTarget(GameEntity entity)
    {
        if(entity.y<y-40)
            return false;
        if(entity.frameId==16 || entity.isInteractable() || entity.isBlocked())
            return false;
        if(isFacing(entity) || overlaps(entity))
            if(entity.isInsideView(GameMain.cameraX,GameMain.cameraY))
                return GameEntity.traceTiles(x,y+hitBox[1],entity.x+entity.hitBox[0],entity.y,-128)==0 || GameEntity.traceTiles(x,y+hitBox[1],entity.x+entity.hitBox[2],entity.y,-128)==0;
        return false;
    }

    /**
     * Tries linked slot args[6], then args[1], for a type-33 entity that passes isValidTarget. A
     * -1 or non-33 entry in args[6] ends the search without trying args[1].
     */
    public GameEntity findTarget()
    {
        if(args[6]==-1)
            return null;
        if(GameEntity.entities[args[6]].type!=33)
            return null;
        Fighter fighter=(Fighter)GameEntity.entities[args[6]];
        if(isValidTarget(fighter))
            return fighter;
        if(args[1]==-1)
            return null;
        if(GameEntity.entities[args[1]].type!=33)
            return null;
        fighter=(Fighter)GameEntity.entities[args[1]];
        if(isValidTarget(fighter))
            return fighter;
        return null;
    }

    /**
     * Reassigned every tick: the player while isAimedAt holds (beyond 30 pixels and not
     * near-vertical), otherwise null.
     */
    public void updateTarget()
    {	
		if(isAimedAt(GameEntity.player)) 
			target=GameEntity.player;
		else 
			target=null; 
	}

    /**
     * Reacts to notifications from other entities. Scripted fighters ignore them. A knocked-down
     * fighter accepts only event 30, unless it is in frame 15.
     */
    public void handleInput(int event, int x, int y, int sourceIndex)
    {
        if(scriptSlot>=0 && GameMain.scriptTicks>=0)
            return;
        if(event!=30 && state==70 && frameId!=15)
            return;
        switch(event)
        {
        // Event 50 is event 1 limited to 60 pixels; within range it falls through to the alert in
        // case 1.
        case 50:
            if(!isNear( x, y, 60)) break;
        case 1:
            if(isInteractable() && subState!=2 && state!=80)
            {
                setMode(1);
                setState(40);
            }
            break;
        // Event 2 records the source entity, then falls through to turn toward x like event 10.
        case 2:
            attacker=GameEntity.entities[sourceIndex];
        case 10:
            facingLeft=x<this.x;
            break;
        case 7:
            setState(180);
            break;
        case 8:
            setMode(0);
            setState(0);
            break;
        // Event 13 alerts only a fighter facing the point within 50 pixels that is not in state 8
        // or frame 38.
        case 13:
            if(state!=8 && frameId!=38 && ((!facingLeft && x>this.x) || (facingLeft && x<this.x)) && isNear( x,y,50))
            {
                setMode(2);
                setState(40);
            }
            break;
        case 15:
            if(subState!=2)
            {
                setMode(2);
                facingLeft = x<this.x;
                setState(40);
            }
            break;
        case 30:
            playAnimation(9);
            break;
        case 31:
            playAnimation(59);
            facingLeft=GameEntity.player.facingLeft;
            break;
        // Sends the fighter to investigate point (x, y) in state 80.
        case 49:
            setMode(1);
            setState(80);
            targetX=(short)x;
            targetY=(short)y;
            break;
        }
    }

    /**
     * Switches state, zeroes timer, and sets that state's starting animation and velocity. While
     * state is 70 every call is ignored, so a knocked-down fighter leaves that state only through
     * direct assignment, as in handleAction and restoreState.
     */
    public void setState(int state1)
    {
        if(state==70)
            return;
        state=state1;
        timer=0;
        switch(state1)
        {
        case 0:
        case 180:
            velocityX=0;
            velocityY=0;
            if(GameMain.hasSpecialIntro)
            {
                playAnimation(13);
            }
            else
            {
                playAnimation(0);
            }
            break;
        case 1:
            if(GameMain.hasSpecialIntro)
            {
                playAnimation(1);
                break;
            } 
            // Walking speed is 256 in mode 1 (animation 9), 1024 for action 1 (animation 6) and
            // 512 otherwise. The sign follows the old velocityX, and zero gives a leftward value.
            if(subState==1)
            {
                playAnimation(9);
                velocityX=velocityX>0?256:-256;
            } 
            else if((actionCode&0xff)==1)
            {
                playAnimation(6);
                velocityX=velocityX>0?1024:-1024;
            } 
            else
            {
                playAnimation(1);
                velocityX=velocityX>0?512:-512;
            }
            velocityY=0;
            break;

        case 3:
           // Flag 64 makes draw() skip the fighter.
           flags|=16;
           flags|=64;
           deactivate(false);
           break;

        case 6:
            velocityY=0;
            velocityX=0;
            playAnimation(36);
            break;

        case 7:
            velocityY=0;
            velocityX=0;
            playAnimation(42);
            break;

        case 21:
            playAnimation(41);
            break;

        case 12:
            // Moves onto the entity indexed by soundId before starting animation 38.
            if(soundId!=-1)
                setPosition(GameEntity.entities[soundId].x,GameEntity.entities[soundId].y);
            velocityY=0;
            velocityX=0;
            playAnimation(38);
            break;
        case 90:
            velocityY=0;
            velocityX=0;
            waitTicks=0;
            break;
        case 8:
            playAnimation(40);
            break;
        case 170: 
            playAnimation(22);
            velocityY=0;
            velocityX=0;
            break;
        case 17:
            playAnimation(22);
            break;
        case 18:
            playAnimation(0);
            break;
        case 23: 
            savedState=0;
            velocityY=0;
            velocityX=0;
            playAnimation(57);
            break;
        case 130:
            // Pose held while a deferred action waits, chosen from the same action codes that
            // applyAction uses.
            if(GameMain.hasSpecialIntro)
            {
                playAnimation(13);
                break;
            }
            int i = actionCode&0xff;
            switch(i)
            {
            case 22:
                playAnimation(9);
                break;

            case 23: 
            case 24: 
            case 25: 
                if(i==24) 
                    facingLeft=false;
                else if(i==23)
                    facingLeft=true;
                playAnimation(36);
                break;

            case 26: 
                playAnimation(38);
                break;

            case 190:
                playAnimation(41);
                break;

            case 20:
                facingLeft=false;
                playAnimation(42);
                break;
            case 21:
                playAnimation(42);
                break;
            default:
                playAnimation(0);
                break;
            }
            break;

        case 100: 
            velocityY=0;
            velocityX=0;
            // The cooldown pose follows the attack animation just used: 4 gives 19, 5 gives 20 and
            // anything else gives 12.
            if(frameId==4)
            {
                playAnimation(19);
            } else
            if(frameId==5)
            {
                playAnimation(20);
            } else
            {
                playAnimation(12);
            }
            break;
        case 40: 
            velocityY=0;
            velocityX=0;
            if(GameMain.hasSpecialIntro)
            {
                playAnimation(26);
            } 
            else
            {
                playAnimation(11);
            }
            break;
        case 210: 
            velocityY=0;
            velocityX=0;
            playAnimation(53);
            break;

        case 220:
            velocityY=0;
            velocityX=0;
            if(GameMain.hasSpecialIntro)
            {
                playAnimation(26);
            } 
            else
            {
                playAnimation(11);
            }
            break;

        case 240:
            playAnimation(11);
            break;
        case 86:
            // In the special intro the velocity covers the distance in about 10 ticks; for
            // example, dx 50 gives 50*256/10 = 1280. Otherwise the fighter walks at 512 unless it
            // is already within 2 pixels.
            if(GameMain.hasSpecialIntro)
            {
                velocityX=targetX-x<<8;
                velocityX/=10;
                velocityY=targetY-y<<8;
                velocityY/=10;
                playAnimation(1);
            } 
            else
            if(!isNear(targetX,targetY, 2))
            {
                velocityX=targetX>x?512:-512;
                facingLeft=velocityX<0;
                playAnimation(1);
            } else
            {
                velocityY=0;
                velocityX=0;
            }
            break;

        case 11: 
            velocityX=0;
            velocityY=0;
            if(GameMain.hasSpecialIntro)
            {
                playAnimation(13);
            } else
            {
                playAnimation(0);
            }
            break;

        case 81: 
            waitTicks=0;
            velocityY=0;
            velocityX=0;
            break;

        // Entering knockdown drops to mode 0 and clears flag 16 unless savedFlags has it.
        case 70:
            subState=0;
            if((savedFlags&16)==0)
                flags&=-17;
            break;

        default:
            break;
        }
    }

    /**
     * Takes a hit of type eventCode from entity. A lying fighter (frames 68 and 69) only restarts
     * or ends its lying animation. Otherwise health falls, and at zero a death animation is
     * chosen, the kill is counted once and the fighter is locked into state 70. broadcastEvent(13)
     * follows each applied hit.
     */
    public void onEvent(GameEntity entity, int eventCode, int damage)
    {
		if(frameId!=69 && frameId!=68)
		{
			// Dead fighters ignore hits, except in frames 15, 59 and 74.
			if(frameId!=15 && frameId!=59 && frameId!=74 && health<=0)
				return;

			// From full health, only a type-5 hit that takes 50 leaves the fighter alive.
			if(eventCode==5)
			{
				// player.fixedY is in 1/256 pixel units, so >>8 gives whole pixels. A player above
				// hitbox top + 10 always deals the full 100; otherwise only mode 0 takes 100 and
				// other modes take 50.
				if(GameEntity.player.fixedY>>8<y+hitBox[1]+10)
					health-=100;
				else
				{
					if(subState==0)
						health-=100;
					else 
						health-=50;
				}
			}
			else 
				health-=100;

			waitTicks=0;
			velocityY=0;
			velocityX=0;
			int newFrame;
            // newFrame defaults to 3 in the special intro and to 2 otherwise, for codes not listed
            // below.
            if(GameMain.hasSpecialIntro) newFrame=3;
			else newFrame=2;
			switch(eventCode)
			{
			// Event 32 records lastHitType 2, then uses event 1's animation 18.
			case 32:
				lastHitType=2;
			case 1:
				newFrame=18;
				GameMain.playSound(1);
				break;
			case 2:
				newFrame=17;
				GameMain.playSound(1);
				break;
			case 4:
				GameMain.playSound(1);
				newFrame=54;
				facingLeft=entity.velocityX>0;
				break;
			case 5:
			case 29:
				if(eventCode==29)
				{
					if(frameId==15)
						GameEntity.player.handleInput(51,x,y,0);
				}
				// Flag 0x100000 is set on entering state 70, so a later hit on the same body does
				// not count again.
				if(health<=0 && (flags&1048576)==0)
					GameMain.addStat(1);
				// A kill knocks the fighter back 4 pixels per tick away from the attacker; a
				// surviving hit makes it alert in mode 2.
				if(health<=0)
				{
					newFrame=61;
					velocityX=x<entity.x?-4:4;
					velocityX<<=8;
				}
				else
				{
					setMode(2);
					setState(40);
				}
				break;
			case 7:
				newFrame=15;
				GameMain.playSound(-1);
				break;
			case 8:
				newFrame=16;
				break;
			case 9:
				GameMain.playSound(-1);
				newFrame=15;
				break;
			case 11:
				newFrame=2;
				break;
			// Event 31 first turns the fighter away from a source it faces, then shares event 12's
			// animation 32 with targetX set to the source's x.
			case 31:
				if(isFacing(entity))
					facingLeft = !facingLeft;
			case 12:
				newFrame=32;
				targetX=(short)entity.x;
				GameMain.playSound(1);
				break;
			case 14:
				newFrame=63;
				// On a kill, the fighter shifts by the first of 5, 10, ... 25 for which
				// tileAhead(i, 4) is 0, or by 30 when none is, and then turns around.
				if(health<=0)
				{
					int i;
					for(i=5;i<=25;i+=5)
						if(tileAhead(i,4)==0)
							break;
					setPosition(x+(facingLeft?-i:i),y);
					velocityX=0;
					facingLeft=!facingLeft;
				}
				GameMain.playSound(1);
				break;
			case 16:
				// A fighter spawned in state 18 takes animation 26 facing the source; others turn
				// to face it and take 13.
				if(savedState==18)
				{
					newFrame=26;
					facingLeft=entity.x<x;
				}
				else
				{
					if(!isFacing(entity))
						facingLeft=!facingLeft;
					newFrame=13;
				}
				GameMain.playSound(1);
				break;
			case 18:
				newFrame=39;
				GameMain.playSound(1);
				break;
			case 19:
				if(health<=0 && (flags&1048576)==0)
					GameMain.addStat(1);
			case 23:
				GameMain.playSound(1);
				newFrame=22;
				velocityY=-512;
				break;
			case 20:
				if(health<=0 && (flags&1048576)==0)
					GameMain.addStat(1);
				newFrame=19;
				GameMain.playSound(1);
				break;
			case 22:
			{
				// Pushes the fighter away from entity at about 1024. If distanceApprox returned 50
				// for dx 30 and dy 40, the velocity is (614, 819).
				int j=GameMain.distanceApprox(x-entity.x,y-entity.y);
				int k=1024;
				velocityX=k*(x-entity.x)/j;
				velocityY=k*(y-entity.y)/j;
				newFrame=34;
				break;
			}
			case 24:
				newFrame=23;
				velocityY=-512;
				GameMain.playSound(1);
				break;
			case 28:
			case 30:
			case 40:
				// lastHitType keeps 28, 30 or 40 for handleAction's knockdown branches; only 28
				// and 30 add stat 1 here.
				lastHitType=eventCode;
				if(eventCode!=40)
				{
					if(health<=0 && (flags&1048576)==0)
						GameMain.addStat(1);
				}
				newFrame=66;
				GameMain.playSound(1);
				break;
			}
			if(health<=0)
			{
				if((flags&1048576)==0)
                    GameMain.addStat(0);
				playAnimation(newFrame);
				// Animation 26 moves 8 pixels per tick (2048): right when facing left, left
				// otherwise.
				if(frameId==26)
				{
					velocityX=facingLeft?8:-8;
					velocityX<<=8;
					velocityY=0;
				}
				// For a throw, the fighter briefly moves to targetX with animation 33 to test for
				// solid ground under its centre there, turning if it finds any. It then restores
				// its position and animation.
				if(eventCode==12)
				{
					targetX=(short)entity.x;
					if(isFacing(entity))
						facingLeft = !facingLeft;
					int l=x;
					int i1=frameId;
					setPosition(targetX,y);
					playAnimation(33);
					if((tileAhead(hitBox[0]+hitBox[2]>>1,hitBox[3])&-128)!=0)
						facingLeft = !facingLeft;
					setPosition(l,y);
					playAnimation(i1);
				}
				setMode(0);
				setState(70);
				flags|=16;
				flags|=1048576;
				// Events 18 and 2 probe with the animation the fall ends in (69 or 8). If the tile
				// 2 pixels below a bottom corner is 0, the fighter is pushed off it, and the push
				// becomes a velocity spread over 8 ticks; a 16-pixel push gives (16*256)/8 = 512.
				// Position and animation are then restored.
				if(eventCode==18 || eventCode==2)
				{
					int k=x;
					int j1=frameId;
					if(eventCode==18)
						playAnimation(69);
					else
					if(eventCode==2)
						playAnimation(8);
					boolean flag=false;
					if(tileAhead(hitBox[2],hitBox[3]+2)==0)
					{
						flag=true;
						if(facingLeft)
							pushRightOfTile();
						else
							pushLeftOfTile();
					}
					else if(tileAhead(hitBox[0], hitBox[3] + 2)==0)
					{
						flag=true;
						if(facingLeft)
							pushLeftOfTile();
						else
							pushRightOfTile();
					}
					if(flag)
						velocityX=(x-k<<8)/8;
					setPosition(k, y);
					playAnimation(j1);
				}
			}
			broadcastEvent(13);
		}
		else
		{
			// On events 29, 5 and 30 a lying fighter finishes in animation 8, which handleAction
			// treats as final. Other hits restart the 20-tick lie in 68.
			if(eventCode==29 || eventCode==5 || eventCode==30)
			{
				playAnimation(8);
			}
			else
			{
				playAnimation(68);
				timer=0;
			}
		}
    }

    /**
     * True when the way ahead is not walkable. In modes 1 and 2, an overlapping living type-33
     * fighter in front counts. Tile type 16 just above the feet also counts, as does a solid tile
     * at the hitbox top or foot 8 pixels past hitBox[2]. Below that point, a non-solid tile or
     * tile 2 counts as no ground.
     */
    public boolean isEdgeAhead()
    {
        if(subState!=0)
        {
            for(int i=0;i<GameEntity.activeEntities.size();i++)
            {
                GameEntity other=(GameEntity)GameEntity.activeEntities.elementAt(i);
                if(other.type==33 && other!=this && other.isInteractable() && overlaps(other) && ((!facingLeft && other.x>x) || (facingLeft && other.x<x)))
                    return true;
            }
        }
        boolean flag=tileAhead(hitBox[2]+8,hitBox[3]-2)==16 || (tileAhead(hitBox[2]+8,hitBox[1])&-128)!=0 || (tileAhead(hitBox[2]+8,hitBox[3])&-128)!=0?true:false;
        int j=tileAhead(hitBox[2]+8,hitBox[3]+8);
        return flag || (j&-128)==0 || j==2;
    }


    /**
     * Runs the same test 8 pixels past hitBox[0], plus a check that a point 4 pixels inside
     * hitBox[0] lies within the 240-pixel view starting at cameraX. True means the fighter should
     * not go that way.
     */
    public boolean isGroundAhead()
    {
        int i=tileAhead(hitBox[0]-8,hitBox[3]);
        int j=facingLeft?x-hitBox[0]+4:x+hitBox[0]-4;
        boolean flag=(tileAhead(hitBox[0]-8,hitBox[1])&-128)!=0 || (i&-128)!=0 || i==16 || j<GameMain.cameraX || j>GameMain.cameraX+240;
        int k=tileAhead(hitBox[0]-8,hitBox[3]+8);
        return flag || ((k&-128)==0 && k!=2);
    }

    /**
     * Stores the behaviour mode that update dispatches on; entering mode 1 plays sound -1.
     */
    public void setMode(int mode)
    {
        subState=mode;
        switch(mode)
        {
        case 0:
        default:
            break;

        case 1:
            GameMain.playSound(-1);
            break;

        case 2:
            break;
        }
    }

    /**
     * Steps toward x position i at 1024 with animation 7. It returns true, with velocity stopped,
     * once within 5 pixels or when isGroundAhead reports the way blocked.
     */
    boolean tryGrabLedge(int i, int j)
    {
        if(Math.abs(x-i)<5 || isGroundAhead())
        {
            velocityX=0;
            return true;
        }
        else
        {
            playAnimation(7);
            velocityX=i>x?1024:-1024;
            return false;
        }
    }

    /**
     * Frozen fighters (state 180) report not being at their target.
     */
    public boolean isAtTarget()
    {
        if(state==180)
            return false;
        return super.isAtTarget();
    }

    /**
     * False within 30 pixels, and for angles to the entity's feet within 30 degrees of 90 or 270;
     * for example, 100 gives false and 45 gives true.
     */
    public boolean isAimedAt(GameEntity entity)
    {
        if(isNear(entity.x,entity.y,30))
            return false;
        int i=GameMain.atan2Degrees(entity.x-x,entity.y+entity.hitBox[3]-y);
        int limit=30;
        if(Math.abs(i-90)<limit || Math.abs(i-270)<limit)
            return false;
        else
            return true;
    }

    /**
     * Picks a spot 40 pixels from entity to move to. The search starts from the current bearing
     * rounded down to 45 degrees (100 becomes 90), or from 0 or 180 by entity's velocityX when
     * within 30 pixels. It steps through 45-degree directions, skipping 90 and 270, and keeps the
     * first non-solid spot with clear traces from both hitbox sides. If none qualifies, the last
     * spot tried is used.
     */
    public void flankTarget(GameEntity entity)
    {
        int l;
        if(!isNear(entity.x, entity.y, 30))
            l=GameMain.atan2Degrees(entity.x-x,entity.y-y)/45*45;
        else
            l=entity.velocityX>0?180:0;
        int i=entity.x;
        int j=entity.y;
        for(int i1=l;i1<l+360;i1+=45)
        {
            if(i1%360==90 || i1%360==270)
                continue;
            int j1=40;
            i=entity.x+(j1*GameMain.sinDegrees(i1,false)>>8);
            j=entity.y+(j1*GameMain.sinDegrees(i1,true)>>8);
            if((GameMain.getTileType(i,j)&-128)==0 && GameEntity.traceTiles(x+mirrorOffset(hitBox[0]),y+(hitBox[1]+hitBox[3])/2,i,j,-128)==0 && GameEntity.traceTiles(x+mirrorOffset(hitBox[2]),y+(hitBox[1]+hitBox[3])/2,i,j,-128)==0)
                break;
        }

        // The velocity has a length of about 1024 (4 pixels per tick) toward the chosen spot, with
        // approxHypot as the divisor.
        int k=GameMain.approxHypot(x-i,y-j);
        velocityX=1024*(i-x)/k;
        velocityY=1024*(j-y)/k;
        playAnimation(1);
    }

    public void faceTarget(GameEntity entity)
    {
        facingLeft=entity.x<x;
    }

    /**
     * Skips drawing while flag 64 is set. Frame 66 adds an overlay from sprite 8 that cycles with
     * animFrame5. Living fighters in view are counted in visibleCount, and unscripted living
     * fighters get a mode icon above the head.
     */
    public void draw(Graphics g, int i, int j)
    {
        if((flags&64)!=0)
            return;
        super.draw(g, i, j);
        if(frameId==66)
        {
            Sprite sprite=Sprite.sprites[8];
            animFrame5%=sprite.getFrameCount(0);
            int f5=sprite.getFrameIndex(0,animFrame5);
            sprite.drawFrameFlipped(GameMain.currentGraphics,x-GameMain.cameraX+0,y-j,facingLeft,flippedVertical,f5,0,false);
            animFrame5++;
        }
        else
        {
            animFrame5=0;
        }
        if(isInteractable())
            if(isInsideView(GameMain.cameraX,GameMain.cameraY))
            {
                GameMain.visibleCount++;
            }
        if(scriptSlot<0 || GameMain.scriptTicks<0)
        {
            if(subState==1 && health>0)
            {
                int type;
                if(GameMain.hasSpecialIntro)
                {
                    type = 8;
                }
                else type=9;
                drawSprite(g,x-i-1,y-j+hitBox[1]-3,false,flippedVertical,sprite.getFrameIndex(type,0),0);
            }
            else
            if(subState==2 && health>0)
            { 
                // In mode 2 the icon is 10 while attacking, and 9 in state 230 or in cooldown 100
                // without a target. The special intro always uses 9.
                int i1;
                if(GameMain.hasSpecialIntro)
                {
                    i1 = 9;
                }
                else if(state!=230 && (state!=100 || target!=null))
                    i1=10;
                else
                    i1=9;
                drawSprite(g,x-i-1,y-j+hitBox[1]-3,false,flippedVertical,sprite.getFrameIndex(i1,0),0);
            }
            // On level 3, over a type-6 tile during falls 64 or 33, the loop climbs 20-pixel tile
            // rows from the hitbox top while they stay type 6. It then draws sprite 22's animation
            // 5 at the top of that column.
            if(GameMain.levelNumber==3 && tileAhead((hitBox[0] + hitBox[2])/2,0)==6)
                if(frameId==64 || frameId==33)
                {
                    int j1;
                    int k1;
                    for(j1=(y+hitBox[1])/20;GameMain.getTileType(x,j1*20)==6;j1--);
                    Sprite sprite1 = Sprite.sprites[22];
                    k1 = sprite1.getFrameIndex(5, (int)(GameMain.frameCount%sprite1.getFrameCount(5)));
                    sprite1.drawFrameFlipped(g, x + (hitBox[0] + hitBox[2])/2 - i, j1*20 + 20 - j, facingLeft, flippedVertical, k1, 0, false);
                }
        }
    }

    /**
     * Writes health first, then the base fields. A dead fighter saves health 0 and overwrites the
     * first value the base class wrote: 3 in the special intro, otherwise 69 after frames 15 or 59
     * and 8 for other frames. Frames 34, 35, 37, 68 and 69 keep their own value.
     */
    public void saveState()
    {
        int i=GameEntity.saveCursor;
        GameEntity.saveBuffer[GameEntity.saveCursor++]=health;
        super.saveState();
        if(!isInteractable())
        {
            if(GameMain.hasSpecialIntro)
            {
                GameEntity.saveBuffer[i+1]=3;
            }
            else
            if(frameId != 34 && frameId != 35 && frameId != 37 && frameId != 69 && frameId != 68)
            {
                if(frameId==15 || frameId==59)
                    GameEntity.saveBuffer[i+1]=69;
                else
                    GameEntity.saveBuffer[i+1]=8;
            }
            GameEntity.saveBuffer[i]=0;
        }
    }

    /**
     * Reads in the same order saveState wrote: health first, then the base fields. state is first
     * set directly, bypassing setState's state-70 guard. A restored non-zero mode is cancelled
     * through resetState, and velocityX is cleared unless resetState ran or flag 8 is set.
     */
    public void restoreState()
    {
        if(GameMain.getTileType(x,y-2)==16)
        {
            GameMain.setTileWithUndo(x, y-2, 1, 1, (byte)0);
        }
        state=savedState;
        health=GameEntity.saveBuffer[GameEntity.saveCursor++];
        super.restoreState();
        boolean flag=false;
        if(subState!=0)
        {
            resetState();
            flag=true;
        }
        if(isInteractable())
            resetAnimation();
        if(!GameMain.hasSpecialIntro)
        {
            dropToGround();
        }
        if(!flag && (flags&8)==0)
            velocityX=0;
    }

    /**
     * Per-difficulty tables, indexed by GameMain.difficulty from 0 to 3. They hold the range
     * against a blocked player with a full meter, the ticks before a waiting fighter fills the
     * meter, the damage sent with event 5, and the ticks before a lying fighter rises (-1 disables
     * rising).
     */
    public static final int attackRanges[]={80, 100, 200, 200};
    public static final int waitLimits[]={15, 12, 8, 4};
    public static final int damages[]={Player2.walkSpeed/4, Player2.walkSpeed/2, Player2.walkSpeed, Player2.walkSpeed};
    public static final int timeouts[]={-1, -1, 150, 80};
    /**
     * Frame counter for the animation-66 overlay; draw() zeroes it whenever another animation
     * shows.
     */
    int animFrame5;
    /**
     * Holds the last of hit codes 2, 28, 30 and 40, which select the knockdown branches in
     * handleAction.
     */
    int lastHitType;
    /**
     * Spot where state 80 settled; resetState walks back to it.
     */
    int homeX;
    int homeY;
    int subVelX;
    int subVelY;
    int recoverTicks;
    GameEntity attacker;
    /**
     * Range used by canAttack, recomputed there whenever the meter is not full.
     */
    public int attackRange;
    /**
     * Starts at 100; each hit removes 100, except a type-5 hit that may take 50.
     */
    public int health;
	/**
	 * Set to the player while isAimedAt holds and to null otherwise, refreshed by update each
	 * tick.
	 */
	Player2 target;
}
