/*
 * Keeps the state of one race and advances it a step at a time. loadLevel reads a level from the
 * resource "/m0" into objectData and spawnData. spawnObjects turns those byte rows into
 * eight-corner boxes and pickup rows inside the RoadProjector held in ship. checkCollisions then
 * moves the car along z, x and height against those boxes, handling crashes, landings, falls, side
 * pushes, pickups and the finish. The values set by accelerate, jump, the bump methods and
 * updateSpeed form the next position that checkCollisions computes. reset and restart return the
 * level to its start, and computeLanes and checkCombo derive results from the fuel left and the
 * per-level flags.
 */
package BelnoZa;

import java.io.InputStream;
import java.util.Random;

/**
 * Racing game state, level loading and collision handling.
 */
class RaceGame {

    // track data
    int        xOffset =  0;  // track x centering offset
    /**
     * checkCollisions sets goalReached once ship.cullDistance, the car's z, reaches this value;
     * loadLevel reads it from header bytes 2 and 3.
     */
    int        finishY =  0;  // finish line distance
    int        gravity =  0;  // vertical speed lost per call while airborne
    int        level =    1;
    int        selectedTrack=1;
    int        difficulty=1;
    int        phase =    1;

    // car selection
    int        carType =  0;
    /**
     * Entry id, 0 to 5, that computeLanes fills with the fuel used and then looks for after
     * sorting.
     */
    int        selected=  0;

    int        scrollOffset=0;

    int        counter =  0;

    // game state flags
    boolean    crashed = false;
    /**
     * Set to 10 by each crash path and cleared by reset.
     */
    int        crashTimer=0;
    boolean    finished= false;
    /**
     * Set when a fall takes ship.altitude below -200; checkCollisions then returns without
     * advancing z.
     */
    boolean    exited =  false;
    boolean    goalReached=false;

    // object data arrays
    int        objectCapacity = 128;
    int        spawnCapacity  = 32;
    /**
     * One 14-byte row per level object, filled by loadLevel; spawnObjects reads bytes 0 to 11 as
     * state, type and pairs combined as first+128*second for x, z, width, depth and height.
     */
    byte       objectData[][] = new byte[objectCapacity][14];
    /**
     * One 7-byte row per pickup: pairs for x, height and z, then the kind passed to applyUpgrade.
     */
    byte       spawnData[][]  = new byte[spawnCapacity][7];
    /**
     * Pickup status: 0 collected, 1 waiting to be placed, 2 placed in ship.rows.
     */
    byte       spawnActive[]  = new byte[spawnCapacity];

    int        totalObjects=  0;
    int        spawnCount =   0;
    /**
     * Next objectData row that spawnObjects will place; reset and restart set it back to 0.
     */
    int        objectIndex=   0;

    // gameplay state
    boolean    accelerating = false;
    /**
     * Set by checkCollisions when a pickup is taken; neither reset nor restart clears it.
     */
    boolean    collected = false;

    // car stats: {startX, trackWidth, jumpPower, maxBoost, objectWidth, objectHeight}
    int        carStats[][]= {
                   {210, 48, 25, 3, 20, 20},
                   {130, 60, 25, 3, 20, 20},
                   {130, 48, 32, 3, 20, 20},
                   {280, 36, 20, 5, 20, 20}
               };

    // level fuel limits
    int        levelLimits[] = { 80, 100, 120, 120, 150, 150, 120, 120, 120, 150, 80, 80, 80 };

    int        timers[] =      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // per-level flags checked by checkCombo()
    boolean    levelDone[] =   { false, false, false, false, false, false, false, false, false, false, false, false, false, false };

    // resources
    int        fuel =     0;
    /**
     * Grows by 31 per fuel unit consumed and by 200 per pickup; reset and restart zero it.
     */
    int        ticks =    0;
    /**
     * Sorted position of the selected entry, written by computeLanes.
     */
    int        laneIndex= 6;
    /**
     * Row 0 holds the values computeLanes sorts and row 1 the entry ids, which move with their
     * values.
     */
    int        laneTable[][] = { {0,0,0,0,0,0}, {0,1,2,3,4,5} };

    // car systems
    int        gear =     0;
    /**
     * Upper bound for gear and the divisor of updateSpeed's target speed.
     */
    int        maxGear=   6;
    int        currentSpeed=0;
    int        stepSize=  0;
    /**
     * Acts as the top speed: updateSpeed's target is trackWidth*gear/maxGear. It is replaced by
     * carStats column 1 on reset and restart and moved by 12 by width upgrades.
     */
    int        trackWidth=30;
    int        startX =   0;
    int        boost =    0;
    int        maxBoost=  0;
    /**
     * Height change added to ship.altitude per checkCollisions call; positive while rising.
     */
    int        verticalSpeed=0;
    int        jumpPower= 0;
    /**
     * Lower clamp of verticalSpeed, as its negative, while airborne.
     */
    int        maxFallSpeed=0;

    // utility
    int        reserve =  0;
    /**
     * Sideways change added to ship.lateralOffset per checkCollisions call.
     */
    int        knockback=0;

    /**
     * Holds the car position (lateralOffset, altitude, cullDistance) and the live boxes and pickup
     * rows that spawnObjects fills and checkCollisions tests.
     */
    RoadProjector ship= null;

    boolean    airborne = false;
    boolean    bumped =  false;
    boolean    hit =     false;
    /**
     * Set when the car is inside an object's inner band; it blocks jump and enables the inner-edge
     * clamps in checkCollisions, and only reset and restart clear it.
     */
    boolean    onRamp =  false;
    /**
     * Slot index of the object that last set onRamp.
     */
    int        hitIndex =0;
    int        points =  0;
    /**
     * trackWidth before the last width upgrade.
     */
    int        savedTrack=0;
    /**
     * Set to 240 by each width upgrade.
     */
    int        cooldown= 0;

    Random random;

    public RaceGame()
    {
        // ship must exist before loadLevel and spawnObjects, since spawnObjects writes boxes into
        // its arrays.
        ship = new RoadProjector();
        ship.reset();

        // The level must be loaded before spawnObjects, which reads totalObjects. Car stats are
        // applied only by reset(), so until then trackWidth keeps 30 and jumpPower 0.
        loadLevel(1);
        spawnObjects();

        // Only computeLanes uses random, so it must exist before that is called.
        random = new Random();
    }

    /** resets all state and reloads the current level */
    public void reset()
    {
        int     i, j;

        // Counts are zeroed first, so if loadLevel fails before reading its header there are no
        // objects or pickups to place.
        xOffset = 0;
        finishY =0;
        gravity=0;
        totalObjects=0;
        objectIndex=0;
        spawnCount=0;
        gear =  0;
        currentSpeed=0;
        airborne = false;
        verticalSpeed=  0;

        // Rows are filled with -1 before loading, so rows that loadLevel does not rewrite hold -1
        // rather than an earlier level's bytes; spawnObjects skips pickups whose first byte is -1.
        for(i=0;i<objectCapacity;i++)
            for(j=0;j<14;j++)
                objectData[i][j]=-1;

        for(i=0;i<spawnCapacity;i++)
        {
            for(j=0;j<7;j++)
                spawnData[i][j]=-1;
            spawnActive[i]=0;
        }

        // level must be 1 to 13 to index levelLimits below. reset does not call spawnObjects, so
        // no boxes appear until that is called.
        loadLevel(level);

        ship.reset();

        // car-specific defaults
        startX=     carStats[carType][0];
        trackWidth= carStats[carType][1];
        // Integer division, e.g. 48/6 gives 8 and 36/6 gives 6.
        stepSize=   trackWidth/maxGear;
        jumpPower=   carStats[carType][2];
        // A fall is capped at the same speed a jump starts with.
        maxFallSpeed= jumpPower;
        maxBoost=   carStats[carType][3];
        boost=      0;

        // Fuel starts at the level's limit, e.g. 100 for level 2.
        fuel=   levelLimits[level-1];
        ticks=  0;
        crashed=false;
        crashTimer=0;
        onRamp= false;
        goalReached=false;
        finished=false;
        exited= false;

        ship.lateralOffset=    0;
        ship.altitude=    0;
        // The car starts at z 80.
        ship.cullDistance=80;
    }

    /** restarts the current level without reloading it */
    public void restart()
    {
        int i;

        // With objectIndex at 0 and every loaded pickup set back to 1, the spawnObjects call below
        // places boxes and pickups again from the start of the level data without rereading the
        // resource.
        objectIndex=0;
        ship.reset();

        gear =  0;
        currentSpeed=0;
        airborne = false;
        verticalSpeed=  0;
        fuel=   levelLimits[level-1];
        ticks=  0;
        crashed=false;
        ship.lateralOffset=    0;
        ship.altitude=    0;
        ship.cullDistance= 80;
        bumped= false;
        knockback=0;
        hit =   false;
        onRamp= false;
        // Only trackWidth, stepSize and boost are taken again from car stats, which undoes width
        // upgrades; jumpPower, maxFallSpeed and maxBoost keep their values from the last reset.
        trackWidth= carStats[carType][1];
        stepSize=   trackWidth/maxGear;
        boost=      0;

        for(i=0;i<spawnCount;i++)
            spawnActive[i]=1;

        spawnObjects();

        goalReached=false;
        finished=false;
        exited= false;
    }

    public void accelerate()
    {
        // gear stays within 0 to maxGear; currentSpeed follows it one unit per updateSpeed call.
        if(gear<maxGear)
            gear++;

        accelerating=true;
    }

    public void decelerate()
    {
        if(gear>0)
            gear--;

        accelerating=false;
    }

    public void bumpBackward()
    {
        bumped=true;

        // Speed bands: up to 20 gives -5, 21 to 40 gives -6, above 40 gives -8; e.g. speed 35
        // gives -6. The push moves the car on each checkCollisions call until updateSpeed clears
        // it on a call where airborne is false.
        if(currentSpeed<=20)
            knockback=-5;
        else if(currentSpeed<=40)
            knockback=-6;
        else
            knockback=-8;
    }

    public void bumpForward()
    {
        bumped=true;

        // Same bands with positive values; checkCollisions stops a positive push at an object's
        // lower-x face, corners[0][0].
        if(currentSpeed<=20)
            knockback= 5;
        else if(currentSpeed<=40)
            knockback= 6;
        else
            knockback= 8;
    }

    public void jump()
    {
        // A jump cannot start while onRamp is set.
        if(!onRamp)
        {
            // verticalSpeed starts at jumpPower, e.g. 25 for car types 0 and 1, and maxFallSpeed
            // is set to the same value so the descent is capped there.
            airborne=true;
            maxFallSpeed=jumpPower;
            verticalSpeed=maxFallSpeed;
        }
    }

    public void updateSpeed()
    {
        // Speed moves one unit per call toward trackWidth*gear/maxGear; with trackWidth 48 and
        // gear 3 the target is 24, so from 20 it takes 4 calls. With trackWidth 30 and gear 1 the
        // target is 5.
        if(currentSpeed<(trackWidth*gear)/maxGear)
            currentSpeed++;
        else if(currentSpeed>(trackWidth*gear)/maxGear)
            currentSpeed--;

        if(airborne)
        {
            // While airborne, verticalSpeed starts at jumpPower and falls by gravity each call,
            // clamped at -maxFallSpeed, so the height from curY rises and then falls. For example,
            // 25 with gravity 5 gives 25,20,...,0,-5,...,-25.
            if(verticalSpeed>0)
            {
                // The rise stops at 0 instead of going negative in the same call, so every arc has
                // one call at 0: with 25 and gravity 7 the values are 18, 11, 4, 0, then -7.
                verticalSpeed-=gravity;
                if(verticalSpeed<0)
                    verticalSpeed=0;
            }
            else
            {
                verticalSpeed-=gravity;
                // Descent is clamped, e.g. at -25 when maxFallSpeed is 25.
                if(verticalSpeed<(0-maxFallSpeed))
                    verticalSpeed=(0-maxFallSpeed);
            }
        }
        else if(bumped)
        {
            // bumped and knockback are cleared only on a call where airborne is false.
            bumped=false;
            knockback=0;
        }
    }

    /**
     * checkCollisions passes the type of the object the car lands on; values other than 2, 3 and 4
     * do nothing.
     */
    public void applyAction(int action)
    {
        switch(action)
        {
            case 2:
                if(gear<maxGear)
                    gear++;
                break;

            case 3:
                // Gear down stops at 1 here, while decelerate can reach 0.
                if(gear>1)
                    gear--;
                break;

            case 4:
                // boost counts these landings up to maxBoost, and one more when full crashes: with
                // maxBoost 3 and boost 0, three landings raise it to 3 and the fourth crashes.
                // applyUpgrade kind 1 sets it back to 0.
                if(boost<maxBoost)
                {
                    boost++;
                }
                else
                {
                    crashed=true;
                    crashTimer=10;
                    gear =0;
                    currentSpeed=0;
                    airborne=false;
                    verticalSpeed=  0;
                }
                break;
        }
    }

    public void applyUpgrade(int kind)
    {
        // Every pickup adds 200 to ticks whatever its kind, including kinds with no case below.
        ticks+=200;

        switch(kind)
        {
            case 0:
                // e.g. fuel 75 on level 1 becomes 85 and is capped to 80.
                fuel+=10;
                if(fuel>levelLimits[level-1])
                    fuel=levelLimits[level-1];
                break;

            case 1:
                boost=0;
                break;

            case 2:
                // e.g. 48 becomes 60 with stepSize 10; 80 becomes 92 and is capped to 84 with
                // stepSize 14.
                savedTrack = trackWidth;
                trackWidth += 12;
                if(trackWidth>84)
                    trackWidth=84;
                stepSize=trackWidth/maxGear;
                cooldown = 240;
                break;

            case 3:
                savedTrack = trackWidth;
                // e.g. 24 becomes 12 and is raised to 18 with stepSize 3.
                trackWidth -= 12;
                if(trackWidth<18)
                    trackWidth=18;
                stepSize=trackWidth/maxGear;
                cooldown = 240;
                break;
        }
    }

    public void checkCollisions()
    {
        int     i;
        int     curX;
        int     curY;
        int     curZ;
        // Set to 1 by each in-range object that does not carry the car, and back to 0 by a support
        // or landing that also ends the loop.
        int     unsupported=0;
        int     canBrakeLeft=0;
        // Set when a side push was clamped at a face; then curX is not applied.
        int     hitSide=0;

        // curZ, curY and curX are the positions this step would reach. curY adds the vertical
        // change held in verticalSpeed to ship.altitude, the car's height, which is compared
        // against corner heights.
        curZ=ship.cullDistance+currentSpeed;
        curY=ship.altitude+verticalSpeed;
        curX=ship.lateralOffset+knockback;

        // Zeroing knockback skips both side-push loops below for this call; curX was already
        // formed with the earlier value.
        if(curY<0)
            knockback=0;

        // First pass looks for front-face crashes. Only objects with nonzero state whose z span
        // lies within 100 of the car are tested, and setting i past maxObjects ends the loop at
        // the first crash.
        for(i=0;i<ship.maxObjects;i++)
        {
            if( ship.objects[i].state!=0)
            if( ship.cullDistance>(ship.objects[i].corners[0][2])-100 &&
                ship.cullDistance<(ship.objects[i].corners[4][2])+100   )
            {
                // Types above 4 have an inner band inset by one eighth of their width,
                // corners[3][0]-corners[2][0], from each side. With x0 100, x1 180 and car width
                // 20, crossing z0 crashes when lateralOffset is 91 to 119 or 161 to 189, while 120
                // to 160 passes, provided altitude is from the base up to below the top.
                if( ship.objects[i].type>4)
                {
                    if( ((ship.lateralOffset-carStats[carType][4]/2) < ship.objects[i].corners[0][0]+
                                    (ship.objects[i].corners[3][0]-
                                     ship.objects[i].corners[2][0])/8 ||
                         (ship.lateralOffset+carStats[carType][4]/2) > ship.objects[i].corners[1][0]-
                                    (ship.objects[i].corners[3][0]-
                                     ship.objects[i].corners[2][0])/8) &&
                         (ship.lateralOffset-(carStats[carType][4]/2)) <   ship.objects[i].corners[1][0] &&
                         (ship.lateralOffset+(carStats[carType][4]/2)) >   ship.objects[i].corners[0][0] &&
                                ship.altitude                      >=  ship.objects[i].corners[0][1] &&
                                ship.altitude                      <   ship.objects[i].corners[2][1] &&
                                ship.cullDistance                  <   ship.objects[i].corners[0][2] &&
                                curZ                               >=  ship.objects[i].corners[0][2]     )
                    {
                        // A crash zeroes gear, speed and vertical motion; the return near the end
                        // keeps cullDistance from advancing.
                        crashed=true;
                        crashTimer=10;
                        gear =0;
                        currentSpeed=0;
                        airborne=false;
                        verticalSpeed=  0;
                        i=ship.maxObjects+1000;
                    }
                    else if( (ship.lateralOffset-carStats[carType][4]/2) >=
                                ship.objects[i].corners[0][0]+(ship.objects[i].corners[3][0]-
                                                        ship.objects[i].corners[2][0])/8 &&
                                (ship.lateralOffset+carStats[carType][4]/2) <=
                                ship.objects[i].corners[1][0]-(ship.objects[i].corners[3][0]-
                                                        ship.objects[i].corners[2][0])/8 &&
                                        ship.altitude     >= ship.objects[i].corners[0][1] &&
                                        ship.altitude     <  ship.objects[i].corners[2][1] &&
                                        ship.cullDistance-carStats[carType][5]>=ship.objects[i].corners[0][2] &&
                                        ship.cullDistance-carStats[carType][5]<=(ship.objects[i].corners[4][2])+50)
                    {
                        // onRamp requires the car's x span inside the band, altitude below the
                        // top, and the car's rear, cullDistance minus carStats column 5, from z0
                        // to 50 past the back face.
                        onRamp=true;
                        hitIndex=i;

                    }
                }
                else    // other types
                {
                    // Other types have no band, so any x overlap while crossing the front face
                    // crashes.
                    if( (ship.lateralOffset-carStats[carType][4]/2) < ship.objects[i].corners[1][0] &&
                        (ship.lateralOffset+carStats[carType][4]/2) > ship.objects[i].corners[0][0] &&
                    ship.altitude>=ship.objects[i].corners[0][1] &&
                        ship.altitude<ship.objects[i].corners[2][1] &&
                        ship.cullDistance<ship.objects[i].corners[0][2] &&
                        curZ>=ship.objects[i].corners[0][2] )
                    {
                        crashed=true;
                        crashTimer=10;
                        gear =0;
                        currentSpeed=0;
                        airborne=false;
                        verticalSpeed=  0;
                        i=ship.maxObjects+1000;
                    }
                }
            }
        }

        // Second pass decides whether the car is carried, lands, is pushed off an edge or has
        // nothing under it.
        for(i=0;i<ship.maxObjects;i++)
        {
            if( ship.objects[i].state!=0)
            if( ship.cullDistance>(ship.objects[i].corners[0][2])-100 &&
                ship.cullDistance<(ship.objects[i].corners[4][2])+100   )
            {
                if(airborne==true)
                {
                    // A landing needs lateralOffset strictly between x0 and x1, the car's middle,
                    // cullDistance minus half of column 5, inside the z span, and a downward
                    // crossing of the top: with top 40, altitude 44 and curY 38 the car lands and
                    // altitude becomes 40.
                    if( ship.lateralOffset>ship.objects[i].corners[0][0] &&
                        ship.lateralOffset<ship.objects[i].corners[1][0] &&
                        ship.cullDistance-carStats[carType][5]/2>=(ship.objects[i].corners[0][2]) &&
                        ship.cullDistance-carStats[carType][5]/2<=(ship.objects[i].corners[4][2]) &&
                        ship.altitude>=ship.objects[i].corners[2][1] && curY<=ship.objects[i].corners[2][1])
                    {
                        // Only a landing with verticalSpeed above 0 or below -4 plays the
                        // hard-landing effect. Otherwise both branches do the same thing.
                        if(verticalSpeed>0||verticalSpeed<-4)
                        {
                            unsupported=0;
                            hit=false;
                            airborne=false;
                            verticalSpeed=  0;
                            SoundManager.vibrate();
                            // Landing on a type 2, 3 or 4 object changes gear or boost through
                            // applyAction.
                            applyAction(ship.objects[i].type);
                            ship.altitude=ship.objects[i].corners[2][1];
                            i=ship.maxObjects+1000;
                        }
                        else
                        {
                            unsupported=0;
                            hit=false;
                            airborne=false;
                            verticalSpeed=  0;
                            applyAction(ship.objects[i].type);
                            ship.altitude=ship.objects[i].corners[2][1];
                            i=ship.maxObjects+1000;
                        }
                    }
                    else if( ship.lateralOffset+carStats[carType][4]/2>ship.objects[i].corners[0][0]&&
                             ship.lateralOffset<ship.objects[i].corners[0][0]&&
                             ship.cullDistance-carStats[carType][5]/2>=(ship.objects[i].corners[0][2]) &&
                             ship.cullDistance-carStats[carType][5]/2<=(ship.objects[i].corners[4][2]) &&
                             ship.altitude>=ship.objects[i].corners[2][1])

                    {
                        // A car above the top that straddles the lower-x edge is moved clear of it
                        // and keeps falling; with x0 100 and width 20, lateralOffset 95 becomes
                        // 90.
                        unsupported=1;
                        ship.lateralOffset=ship.objects[i].corners[0][0]-carStats[carType][4]/2;
                        i=ship.maxObjects+1000;
                    }
                    else if( ship.lateralOffset-carStats[carType][4]/2<ship.objects[i].corners[1][0]&&
                             ship.lateralOffset>ship.objects[i].corners[1][0]&&
                             ship.cullDistance-carStats[carType][5]/2>=(ship.objects[i].corners[0][2]) &&
                             ship.cullDistance-carStats[carType][5]/2<=(ship.objects[i].corners[4][2]) &&
                             ship.altitude>=ship.objects[i].corners[2][1])

                    {
                        // Mirror of the previous case at the higher-x edge, x1.
                        unsupported=1;
                        ship.lateralOffset=ship.objects[i].corners[1][0]+carStats[carType][4]/2;
                        i=ship.maxObjects+1000;
                    }
                    else
                    {
                        unsupported=1;
                    }
                }
                else
                {
                    // When not airborne, the car counts as supported only when fully within the
                    // top's width, its z span is over the object and its height equals the top
                    // exactly. Any other in-range object sets unsupported and starts a fall.
                    if( ship.lateralOffset-carStats[carType][4]/2>ship.objects[i].corners[0][0] &&
                        ship.lateralOffset+carStats[carType][4]/2<ship.objects[i].corners[1][0] &&
                        ship.cullDistance-carStats[carType][5]/2>=(ship.objects[i].corners[0][2]) &&
                        ship.cullDistance-carStats[carType][5]   <=(ship.objects[i].corners[4][2]) &&
                                ship.altitude==ship.objects[i].corners[2][1])
                    {
                        unsupported=0;
                        airborne=false;
                        i=ship.maxObjects+1000;
                    }
                    else
                    {
                        unsupported=1;
                    }
                }
            }
        }

        // unsupported stays 0 when no active object is within 100 of the car, so open road never
        // starts a fall.
        if(unsupported!=0)
        {
            // A car on the ground that loses support starts falling from rest, so its height is
            // unchanged on this call.
            if(airborne==false)
            {
                airborne=true;
                verticalSpeed=0;
            }
            else
            {
                // Once the next height is negative, 100 more is taken off per call. From altitude
                // 0 with gravity 5, curY -5 gives -105, then verticalSpeed -10 gives curY -115 and
                // altitude -215, below -200, which sets exited.
                if(curY>=0)
                    ship.altitude=curY;
                else
                {
                    ship.altitude =curY;
                    ship.altitude-=100;
                }
                if(ship.altitude<-200)
                {
                    // This return skips side pushes, pickups and the z advance.
                    airborne=false;
                    gear =0;
                    currentSpeed=0;
                    verticalSpeed=  0;
                    exited= true;
                    return;
                }
            }
        }

        // A push toward higher x stops at the lower-x face of an object whose z span overlaps the
        // car's (cullDistance above z0, rear below z1) and whose height range holds altitude. With
        // x0 100, width 20, lateralOffset 85 and push 8: curX 93 puts the right edge at 103, so
        // the car is clamped to 90.
        if(knockback>0)
        {
            for(i=0;i<ship.maxObjects;i++)
            {
                if( ship.objects[i].state!=0)
                if( ship.cullDistance>(ship.objects[i].corners[0][2])-100 &&
                    ship.cullDistance<(ship.objects[i].corners[4][2])+100   )
                {
                    if( ship.objects[i].type>4)
                    {
                        if( (ship.lateralOffset+carStats[carType][4]/2)  <= ship.objects[i].corners[0][0] &&
                            (curX+carStats[carType][4]/2) >= ship.objects[i].corners[0][0] &&
                        ship.cullDistance>ship.objects[i].corners[0][2] &&
                        ship.cullDistance-carStats[carType][5]<ship.objects[i].corners[4][2] &&
                        ship.altitude>=ship.objects[i].corners[0][1] &&
                        ship.altitude<ship.objects[i].corners[2][1]                                    )
                        {
                            ship.lateralOffset=ship.objects[i].corners[0][0]-carStats[carType][4]/2;
                            knockback=0;
                            bumped=false;
                            hitSide=1;
                            i=ship.maxObjects+1000;
                        }
                        else if((ship.lateralOffset-carStats[carType][4]/2) >= ship.objects[i].corners[0][0]&&
                            (ship.lateralOffset+carStats[carType][4]/2) <= ship.objects[i].corners[1][0]-
                            (ship.objects[i].corners[3][0]-ship.objects[i].corners[2][0])/8&&
                            (curX+carStats[carType][4]/2) >= ship.objects[i].corners[1][0]-
                            (ship.objects[i].corners[3][0]-ship.objects[i].corners[2][0])/8&&
                        ship.cullDistance>ship.objects[i].corners[0][2] &&
                        ship.cullDistance-carStats[carType][5]<ship.objects[i].corners[4][2] &&
                        ship.altitude>=ship.objects[i].corners[0][1] &&
                        ship.altitude<ship.objects[i].corners[2][1] && onRamp==true                    )
                        {
                            ship.lateralOffset =ship.objects[i].corners[1][0]-carStats[carType][4]/2-
                                                (ship.objects[i].corners[3][0]-ship.objects[i].corners[2][0])/8;
                            knockback=0;
                            bumped=false;
                            hitSide=1;
                            i=ship.maxObjects+1000;
                        }
                    }
                    else
                    {
                        // Other types have only the outer face to stop at.
                        if( (ship.lateralOffset+carStats[carType][4]/2)  <=
                            ship.objects[i].corners[0][0] &&
                            (curX+carStats[carType][4]/2) >= ship.objects[i].corners[0][0] &&
                        ship.cullDistance>ship.objects[i].corners[0][2] &&
                        ship.cullDistance-carStats[carType][5]<ship.objects[i].corners[4][2] &&
                        ship.altitude>=ship.objects[i].corners[0][1] &&
                        ship.altitude<ship.objects[i].corners[2][1]                  )
                        {
                            ship.lateralOffset=ship.objects[i].corners[0][0]-carStats[carType][4]/2;
                            knockback=0;
                            bumped=false;
                            hitSide=1;
                            i=ship.maxObjects+1000;
                        }
                    }
                }
            }
        }
        else if(knockback<0)
        {
            // Mirror of the positive case for pushes toward lower x; this range test uses
            // inclusive bounds on both sides.
            for(i=0;i<ship.maxObjects;i++)
            {
                if( (ship.objects[i].state!=0 &&
                    (ship.objects[i].corners[4][2])>=ship.cullDistance-100) &&
                    ship.objects[i].corners[0][2]<=ship.cullDistance+100 )
                {
                    if( ship.objects[i].type>4)
                    {
                        // The car is held at the higher-x face, x1 plus half its width.
                        if( (ship.lateralOffset-carStats[carType][4]/2) >= ship.objects[i].corners[1][0] &&
                            (curX-carStats[carType][4]/2) <= ship.objects[i].corners[1][0] &&
                        ship.cullDistance>ship.objects[i].corners[0][2] &&
                        ship.cullDistance-carStats[carType][5]<ship.objects[i].corners[4][2] &&
                        ship.altitude>=ship.objects[i].corners[0][1] &&
                        ship.altitude<ship.objects[i].corners[2][1]                      )
                        {
                            ship.lateralOffset=ship.objects[i].corners[1][0]+carStats[carType][4]/2;
                            knockback=0;
                            bumped=false;
                            hitSide=1;
                            i=ship.maxObjects+1000;
                        }
                        else if( (ship.lateralOffset+carStats[carType][4]/2) <= ship.objects[i].corners[1][0] &&
                            (ship.lateralOffset-carStats[carType][4]/2) >= ship.objects[i].corners[0][0]+
                            (ship.objects[i].corners[3][0]-ship.objects[i].corners[2][0])/8 &&
                            (curX-carStats[carType][4]/2) <= ship.objects[i].corners[0][0]+
                            (ship.objects[i].corners[3][0]-ship.objects[i].corners[2][0])/8 &&
                        ship.cullDistance>ship.objects[i].corners[0][2] &&
                        ship.cullDistance-carStats[carType][5]<ship.objects[i].corners[4][2] &&
                        ship.altitude>=ship.objects[i].corners[0][1] &&
                        ship.altitude<ship.objects[i].corners[2][1] && onRamp==true )
                        {
                            // On a ramp, the car is held at the band's lower edge, x0 plus half
                            // its width plus the inset.
                            ship.lateralOffset=ship.objects[i].corners[0][0]+carStats[carType][4]/2+
                                    (ship.objects[i].corners[3][0]-
                                     ship.objects[i].corners[2][0])/8;
                            knockback=0;
                            bumped=false;
                            hitSide=1;
                            i=ship.maxObjects+1000;
                        }
                    }
                    else
                    {
                        if( (ship.lateralOffset-carStats[carType][4]/2) >= ship.objects[i].corners[1][0] &&
                            (curX-carStats[carType][4]/2) <= ship.objects[i].corners[1][0] &&
                        ship.cullDistance>ship.objects[i].corners[0][2] &&
                        ship.cullDistance-carStats[carType][5]<ship.objects[i].corners[4][2] &&
                        ship.altitude>=ship.objects[i].corners[0][1] &&
                        ship.altitude<ship.objects[i].corners[2][1]  )
                        {
                            ship.lateralOffset=ship.objects[i].corners[1][0]+carStats[carType][4]/2;
                            knockback=0;
                            bumped=false;
                            hitSide=1;
                            i=ship.maxObjects+1000;
                        }
                    }
                }
            }   // for i
        } // knockback

        // A clamp has already placed the car, so curX is used only when none happened.
        if(hitSide==0)
            ship.lateralOffset=curX;

        // A pickup is taken when its x is within the full car width, column 4, of lateralOffset on
        // either side, its height is 0 to 10 above altitude, and its z is from 10 behind
        // cullDistance to column 5 ahead. With width 20 and lateralOffset 100, x 80 to 120
        // qualifies. The break limits collection to one pickup per call.
        if(ship.activeRows>0)
            for(i=0;i<ship.maxRows;i++)
            {
                if( ship.rows[i][0]!=0)
                    if(ship.rows[i][2]>=ship.lateralOffset-carStats[carType][4]&&
                       ship.rows[i][2]<=ship.lateralOffset+carStats[carType][4]&&
                               ship.rows[i][3]>=ship.altitude   &&
                               ship.rows[i][3]<=ship.altitude+10   &&
                       ship.rows[i][4]>=ship.cullDistance-10&&
                       ship.rows[i][4]<=ship.cullDistance+carStats[carType][5] )
                    {
                        // rows[i][7] holds the spawnData index, so setting spawnActive to 0 keeps
                        // spawnObjects from placing this pickup again until restart sets it to 1.
                        applyUpgrade(ship.rows[i][1]);
                        ship.rows[i][0]=0;
                        spawnActive[ship.rows[i][7]]=0;
                        collected=true;
                        SoundManager.playMelodySecond();
                        break;
                    }
            }

        // crashed stays true until reset or restart, so z stays frozen until then.
        if(crashed||exited)
            return;

        ship.cullDistance=curZ;

        // Runs on each call at or past finishY, not only the first.
        if(ship.cullDistance>=finishY)
        {
            goalReached=true;
            SoundManager.playMelodyThird();
        }

        return;
    }

    public void spawnObjects()
    {
        int     i;
        int     j;

        ship.releaseInactive();

        // Free slots, those with state 0, are filled with the next rows in order. The slot index
        // must be below totalObjects, and objectIndex advances once per placed box, so each row is
        // placed once per reset or restart.
        if( ship.activeCount<ship.maxObjects&&objectIndex<totalObjects)
            for(j=0;j<ship.maxObjects;j++)
            {
                if( ship.objects[j].state==0&&j<totalObjects&&objectIndex<totalObjects)
                {
                    // State is 2 minus byte 0, e.g. byte 1 gives 1 and byte 0 gives 2.
                    ship.objects[j].state  =(byte)(2-objectData[objectIndex][0]);
                    ship.objects[j].type=             objectData[objectIndex][1];

                    // x from bytes 2 and 3 minus half of xOffset: bytes 20 and 1 with xOffset 100
                    // give 20+128-50=98.
                    ship.objects[j].corners[0][0]=    objectData[objectIndex][2]+
                                               128*objectData[objectIndex][3]-
                                                xOffset/2;
                    // Corners 0 and 1 are the front face at height 0, 2 and 3 the front at the
                    // top, 4 and 5 the back at 0, 6 and 7 the back at the top; even indices use x0
                    // and odd ones x1.
                    ship.objects[j].corners[0][1]=    0;
                    ship.objects[j].corners[0][2]=    objectData[objectIndex][4]+
                                               128*objectData[objectIndex][5];

                    // Width comes from bytes 6 and 7, e.g. width 40 with x0 98 gives x1 138.
                    ship.objects[j].corners[1][0]=    ship.objects[j].corners[0][0]+
                                               objectData[objectIndex][6]+
                                               128*objectData[objectIndex][7];
                    ship.objects[j].corners[1][1]=    0;
                    ship.objects[j].corners[1][2]=    ship.objects[j].corners[0][2];

                    ship.objects[j].corners[2][0]=    ship.objects[j].corners[0][0];
                    // Top height from bytes 10 and 11; checkCollisions compares altitude with
                    // corners[2][1].
                    ship.objects[j].corners[2][1]=    objectData[objectIndex][10]+
                                               128*objectData[objectIndex][11];
                    ship.objects[j].corners[2][2]=    ship.objects[j].corners[0][2];

                    ship.objects[j].corners[3][0]=    ship.objects[j].corners[1][0];
                    ship.objects[j].corners[3][1]=    ship.objects[j].corners[2][1];
                    ship.objects[j].corners[3][2]=    ship.objects[j].corners[0][2];

                    ship.objects[j].corners[4][0]=    ship.objects[j].corners[0][0];
                    ship.objects[j].corners[4][1]=    0;
                    // Depth from bytes 8 and 9 gives the back z.
                    ship.objects[j].corners[4][2]=    ship.objects[j].corners[0][2]+
                                               objectData[objectIndex][8]+
                                               128*objectData[objectIndex][9];

                    ship.objects[j].corners[5][0]=    ship.objects[j].corners[1][0];
                    ship.objects[j].corners[5][1]=    0;
                    ship.objects[j].corners[5][2]=    ship.objects[j].corners[4][2];

                    ship.objects[j].corners[6][0]=    ship.objects[j].corners[0][0];
                    ship.objects[j].corners[6][1]=    ship.objects[j].corners[2][1];
                    ship.objects[j].corners[6][2]=    ship.objects[j].corners[4][2];

                    ship.objects[j].corners[7][0]=    ship.objects[j].corners[1][0];
                    ship.objects[j].corners[7][1]=    ship.objects[j].corners[2][1];
                    ship.objects[j].corners[7][2]=    ship.objects[j].corners[4][2];

                    ship.activeCount++;
                    objectIndex++;
                }
            }

        if(ship.activeRows <ship.maxRows)
        {
            for(i=0;i<spawnCount;i++)
            {
                if(spawnActive[i]==1&&spawnData[i][0]!=-1)
                {
                    // A pickup is placed only when more than 100 ahead of the car: with
                    // cullDistance 80 its z must exceed 180.
                    if(ship.cullDistance+100<spawnData[i][4]+128*spawnData[i][5])
                    {
                        for(j=0;j<ship.maxRows;j++)
                            if(ship.rows[j][0]==0&&j<spawnCount)
                            {
                                ship.rows[j][0]=1;
                                ship.rows[j][1]= spawnData[i][6];
                                ship.rows[j][2]=    spawnData[i][0]+
                                             128*spawnData[i][1]-
                                              xOffset/2;
                                ship.rows[j][3]=    spawnData[i][2]+
                                             128*spawnData[i][3];
                                ship.rows[j][4]=    spawnData[i][4]+
                                             128*spawnData[i][5];
                                ship.rows[j][5]=    0;
                                ship.rows[j][6]=    0;
                                // The source index lets collection mark spawnActive.
                                ship.rows[j][7]= i;
                                // 2 marks the pickup as placed, so later calls skip it.
                                spawnActive[i]=2;
                                ship.activeRows++;
                                break;
                            }
                    }
                }
            }
        }
    }

    public void loadLevel(int levelIndex)
    {

        // The resource starts with a table of two-byte offsets, one per level, from byte 1 on;
        // level 3 reads bytes 5 and 6.
        int     addr=1+(levelIndex-1)*2;
        int         i,j,k;
        byte        bytes[]=new byte[8];

        try
        {
            // getResourceAsStream returns null for a missing resource; that exception, like any
            // read failure or array overrun, is caught at the end, and loading stops with fields
            // as far as they were set.
            InputStream in=getClass().getResourceAsStream("/m0");

            // two-byte offset of this level's data in the offset table
            in.skip(addr);

            // The two bytes form a high-byte-first absolute offset. After reading them the stream
            // is at addr+2, so skipping i-addr-2 lands on offset i; for level 3 the position is 7
            // and the skip is i-7.
            i=in.read();
            i=i*256+in.read();
            in.skip(i-addr-2);
            // read may return fewer bytes than asked, so this loop continues until the 8 header
            // bytes are filled or the stream ends.
            j=0;
            do
            {
                k=in.read(bytes,j,bytes.length-j);
                j+=k;
            } while(k!=-1&&j<bytes.length);

            // Header pairs combine as first+128*second, e.g. 10 and 2 give 266.
            xOffset    = bytes[0]+bytes[1]*128;
            finishY    = bytes[2]+bytes[3]*128;
            gravity  = bytes[4];
            totalObjects=(bytes[5]+bytes[6]*128);
            spawnCount = bytes[7];

            // totalObjects rows of 14 bytes follow the header, then spawnCount rows of 7 bytes, in
            // that order.
            for(i=0;i<totalObjects;i++)
            {
                j=0;
                do
                {
                    k=in.read(objectData[i],j,objectData[i].length-j);
                    j+=k;
                } while(k!=-1&&j<objectData[i].length);
            }

            for(i=0;i<spawnCount;i++)
            {
                j=0;
                do
                {
                    k=in.read(spawnData[i],j,spawnData[i].length-j);
                    j+=k;
                } while(k!=-1&&j<spawnData[i].length);
                // Each loaded pickup starts as waiting to be placed.
                spawnActive[i]=1;
            }

            in.close();
        }
        catch(Exception e)
        {
        }
    } // loadLevel()

    public boolean consumeFuel()
    {
        int     i=0;

        // With fuel 10 this leaves 7 and adds 93 to ticks; with fuel 2 it leaves 1 and adds 31. At
        // 0 nothing changes and false is returned.
        if(fuel>0)
        {
            if(fuel>3)
            {
                fuel-=3;
                ticks+=31*3;
            }
            else
            {
                fuel--;
                if(fuel<0)
                    fuel=0;
                ticks+=31;
            }
            return true;
        }
        return false;
    }

    public int checkCombo()
    {
        int     i=0;

        // Only levels 3, 6 and 9 can score.
        if(level!=3&&level!=6&&level!=9)
            return 0;

        // Checks flags level-2, level-1 and level, e.g. 4, 5 and 6 on level 6, and then returns 1,
        // 2 or 3.
        if( levelDone[level -2]!=true||
        levelDone[level -1]!=true||
        levelDone[level   ]!=true)
            return 0;

        return (level/3);
    }

    /** builds a randomized ranking of six entries and finds the position of the selected one */
    public void computeLanes()
    {
        int     i,
                jj,j,k;
        int     total=levelLimits[level-1];
        int d = 0;

        // Ids are reset on each call because the sort below permutes them.
        laneTable[1][0]=0;
        laneTable[1][1]=1;
        laneTable[1][2]=2;
        laneTable[1][3]=3;
        laneTable[1][4]=4;
        laneTable[1][5]=5;

        // Java's remainder keeps the sign of nextInt, so x%5 adds -4 to 4 and x%10 adds -9 to 9;
        // entry 4 uses Math.abs, so it adds only 0 to 9. With level 1's limit 80, entry 0 is 36 to
        // 44.
        d = total/2+random.nextInt()%5;
        laneTable[0][0]=d;

        laneTable[0][1]=(total/2)+random.nextInt()%10;
        laneTable[0][2]=(total*2)/3+random.nextInt()%10;
        laneTable[0][3]=(total*2)/3+random.nextInt()%20;
        laneTable[0][4]=(total/3)+Math.abs(random.nextInt()%10);
        laneTable[0][5]=total  +random.nextInt()%20;


        // The selected slot is replaced by the fuel used, e.g. 80-50=30.
        laneTable[0][selected]=levelLimits[level-1]-fuel;

        // bubble sort by value, keeping the entry ids in step
        for(int x=0; x<=5; x++)
        {
            for(int i2 = 0; i2<=5-x-1; i2++)
            {
                // Swapping only on strictly greater keeps equal values in order, so a tie puts the
                // lower id first.
                if(laneTable[0][i2] > laneTable[0][i2+1])
                {
                    int cur1 = laneTable[0][i2];
                    int cur2 = laneTable[1][i2];
                    laneTable[0][i2] = laneTable[0][i2+1];
                    laneTable[1][i2] = laneTable[1][i2+1];
                    laneTable[0][i2+1] = cur1;
                    laneTable[1][i2+1] = cur2;
                }
            }
        }

        // With selected 0 at 30 and the others 44, 50, 60, 28 and 85, the sorted order is 28, 30,
        // 44, 50, 60, 85, so laneIndex becomes 1.
        for(jj = 0; jj<6; jj++)
        {
            if(laneTable[1][jj]==selected)
            {
                laneIndex=jj;
                break;
            }
        }
    }
} // class RaceGame
