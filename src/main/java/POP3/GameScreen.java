/*
 * Runs a player-controlled sprite as a state machine that advances once per frame. update ticks
 * cooldown and the click window, then updateState dispatches on state to a handler that reads keys
 * through GameCanvas and either picks nextAnim or calls setState; after that, updateFlags bits
 * choose the collision, blocker and movement work, and updateCamera aims the camera. Every change
 * of this sprite's own state goes through setState, which resets stateTime, updateFlags,
 * cameraPlacement and several flags before choosing an entry animation, and handlers often
 * overwrite nextAnim right after calling it. tryAction and findTargetInZone pick an actionSprite,
 * state 17 and handleAction play the chosen zone action out, and performAttack applies damage and
 * moves into state 16. All fields are static, and update nulls the side, neighbour, pending and
 * interact references at its end, so each frame sees only what is assigned before it runs.
 */
package POP3;

import javax.microedition.lcdui.Graphics;

/**
 * Every field below is static, so the player state is shared by every GameScreen instance.
 * Positions are fixed point with 8 fraction bits: x >> 8 is the pixel column, and 16384 is 64 px.
 */
public class GameScreen extends Sprite {
    // Hit boxes (left, top, right, bottom) for each action zone
    static final short[] zoneBoxes = {
        -64, -1, 64, 0, -136, -1, 136, 0, -48, -128, 48, -32, -16, -96, 16, 0, -56, -80, 56, 0, -80, 8, 80, 80
    };
    // Inner boxes for zones 0 and 1; a target inside them is too close
    static final short[] innerZoneBoxes = {
        -24, -1, 24, 1, -32, -1, 32, 1
    };

    static int timeLimit;
    static int gems;
    static int powerTime;
    /**
     * init copies this into health; performAttack clamps health at 0 from below, but nothing here
     * caps it above.
     */
    static final int maxHealth = 60;
    /**
     * Bit 1 lets a wall block horizontal movement, bit 2 does the same for obstacles, bit 4 runs
     * the hazard, ground and ledge checks, bit 8 separates this sprite from a blocker, and bit
     * 0x10 moves by plain addition instead of moveBy. setState resets it to 8 and each state adds
     * or clears bits.
     */
    static int updateFlags;
    /**
     * Set by state 1 and some attack paths, cleared for the secondary mode. It redirects
     * setState(0) to state 1 and makes changeState go through state 13.
     */
    static boolean attackMode;
    /**
     * Set to pendingSprite's id on entering state 25. findNearestTarget skips that id while
     * offGround and otherwise resets this to -1.
     */
    static int lastTargetId;
    static Sprite targetSprite;
    /**
     * Path point that moveToward steps 30 px at a time toward targetSprite. tryEngage sets both to
     * -1 so the next moveToward starts from the current position, and arrival sets both to 0;
     * drawPath draws only while both are at least 0.
     */
    static int pathStartX;
    static int pathStartY;
    static Sprite leftSprite;
    static Sprite rightSprite;
    static Sprite hitSprite;
    /**
     * Chosen by tryAction and kept through the action states; tryAction overwrites it on each
     * call, and handleAction clears it when an action ends.
     */
    static Sprite actionSprite;
    /**
     * Spawned once in init and moved over whichever sprite an action or prompt concerns; its flag
     * 1073742080 is set while a prompt or target is shown and cleared when it ends.
     */
    static Sprite cursorSprite;
    static Sprite pendingSprite;
    static boolean isSecondary;
    /**
     * Only read and reset here: key 1024 freezes the game only while this is positive.
     */
    static int pressTimer;
    static int spareCounter;
    /**
     * Packed like cameraOverride (low byte vertical, next byte horizontal); setState resets it to
     * 1549 and some state entries replace it.
     */
    static int cameraPlacement;
    static boolean offGround;
    static Sprite lastSprite;
    /**
     * Counted down by update. While positive, performAttack refuses hits from other sprites unless
     * the sprite is in state 12 or the source is type 23. States 12, 14 and handleBlock pin it
     * each frame.
     */
    static int cooldown;
    /**
     * Counts presses of key 16384 during anims 82 and 91 and state 36; three or more presses
     * choose the success branch when the animation ends.
     */
    static int pressCount;
    /**
     * Kept by setState so that processInput and update can stop an immediate return to the state
     * just left, such as waiting more than 3 frames before re-entering state 33, 27 or 10.
     */
    static int previousState;
    static int cameraOverride;
    /**
     * queueAction sets it to 6; update counts it down and turns a key 16384 press inside the
     * window into flag 1082130432, then sets it to -1 to close the window.
     */
    static int clickWindow;
    /**
     * True when the pending sprite's attr 16395 was 1 on entering state 25; in anim 53 it makes
     * the exit start on its own instead of waiting for key 97.
     */
    static boolean barrierFlag;
    static Sprite rightNeighbour;
    static Sprite leftNeighbour;
    static Sprite interactTarget;
    /**
     * Compared with actionSprite in tryAction and with a blocker in update; update clears it at
     * the end of each frame.
     */
    static Sprite interactSprite;

    /**
     * Order matters: setMode runs after super.init because it reads type, and setState(0) runs
     * before setAnimation because setState chooses nextAnim. updateCamera then places the camera
     * target before the first update.
     */
    final void init() {
        health = maxHealth;
        timeLimit = 60;
        lastTargetId = -1;
        clickWindow = -1;
        cursorSprite = spawn(9, 6, false, 0, 0);
        targetSprite = null;
        pendingSprite = null;
        interactTarget = null;
        rightNeighbour = null;
        leftNeighbour = null;
        cameraOverride = 0;
        super.init();
        // setMode rewrites type to 8 or 0, so after init only those two values remain.
        setMode(type == 8);
        resetPhysics();
        attackMode = false;
        setState(0);
        setAnimation(nextAnim);
        updateCamera();
    }

    /**
     * Runs once per update, between update's timers and its collision and movement work. When a
     * handler calls setState, stateTime is 0 for the rest of that frame and 1 on the next.
     */
    private final void updateState() {
        // Incremented before dispatch, so a handler checking stateTime == 1 fires on the first
        // full frame after setState.
        stateTime++;

        switch (state) {
            case 0:
                handleIdle();
                break;

            case 1:
                handleMove();
                break;

            case 2:
                handleRun();
                break;

            case 3:
                handleSwing();
                break;

            case 4:
                // A press inside the click window (flag 1082130432) goes to state 8. Otherwise bit
                // 4 keeps the ground checks on while keys choose the next move.
                if (anim == 13 || anim == 14) {
                    if (hasFlag(1082130432)) {
                        setState(8);
                    } else {
                        updateFlags |= 4;

                        // Key 97 leaves to state 0 only when resolveCollision reports nothing
                        // above.
                        if (GameCanvas.isKeyPressed(97)) {
                            GameCanvas.resolveCollision(0);

                            if (!Sprite.blockedAbove) {
                                setState(0);
                            }
                        } else if (GameCanvas.isKeyPressed(2 | directionKey(true))) {
                            // Forward or key 2 plays anim 20, whose end is handled in the anim 20
                            // branch below.
                            nextAnim = 20;
                            updateFlags |= 5;
                        } else if (GameCanvas.isKeyPressed(directionKey(false))) {
                            turnAround();
                        } else if (GameCanvas.isKeyPressed(16384)) {
                            GameCanvas.resolveCollision(0);

                            if (!Sprite.blockedAbove) {
                                setState(15);
                            }
                        }
                    }
                } else if (anim == 20) {
                    // When anim 20 ends, a present interactSprite is faced and taken through state
                    // 15 and then marked not interactive; without one, the anim returns to 13 or
                    // 14 by attackMode.
                    updateFlags |= 5;

                    if (hasFlag(1207959552)) {
                        if (interactSprite != null) {
                            faceToward(interactSprite);
                            setState(15);
                            interactSprite.interactive = false;
                        } else {
                            nextAnim = attackMode ? 14 : 13;
                        }
                    }
                }
                break;

            case 5:
                // processInput returning true means it already chose a landing, hang, vault,
                // platform or hazard outcome, so the rest of the case is skipped.
                if (processInput()) {
                    break;
                }

                if (anim == 16) {
                    if (isSecondary && GameCanvas.isKeyPressed(16384)) {
                        tryEngage(null);
                    }
                } else if (anim == 83 && hasFlag(1207959552)) {
                    // Anim 83 is set by handleAction's anim 82 when too few presses came; when it
                    // ends the fall continues with anim 15.
                    clearFlag(1107296256);
                    nextAnim = 15;
                }
                break;

            case 6:
                handleHang();
                break;

            case 7:
                if (anim == 18) {
                    // Saved so that the failure path returns to exactly these coordinates whatever
                    // the checks below do.
                    int savedX = x;
                    int savedY = y;

                    GameCanvas.resolveCollision(0);

                    if (!Sprite.touchingWall && !Sprite.blockedAbove) {
                        strikeNearby(-1);

                        // Looks 16 px ahead, or -16 px when the facing flag -2147483647 is set,
                        // and pushes any sprite found there away from this one.
                        Sprite blocker = findBlocker(hasFlag(-2147483647) ? -16 : 16);

                        if (blocker != null) {
                            blocker.x = blocker.separateFrom(this);
                        }

                        // Climb finished: state 0, with configure reading attr 8214 for the new
                        // animation.
                        if (hasFlag(1207959552)) {
                            setState(0);
                            configure(nextAnim, (short) 8214, (short) -1);
                        }
                        break;
                    }

                    x = savedX;
                    y = savedY;
                    nextAnim = 19;
                    setFlag(1073774592);
                    break;
                }

                if (anim == 19 && hasFlag(1207959552)) {
                    setState(6);
                }
                break;

            case 8:
                handleStrike();
                break;

            case 9:
                // Case 9 runs once the current animation sets flag 1207959552; it turns around and
                // shifts x to keep the body in place after the turn.
                if (hasFlag(1207959552)) {
                    turnAround();

                    // Worked example: attr 8214 = 10 and attr 8215 = 4 give offset 3, so x moves 3
                    // px (768 units) toward smaller x.
                    int offset = (getAttr((short) 8214) - getAttr((short) 8215)) / 2;
                    x += -offset << 8;

                    setFlag(1073742848);
                    setFlag(1073745920);

                    setState(3);
                    clearFlag(1090519040);

                    // Flag 1073742080 (set by handleHang) is one-shot and chooses anim 11 over
                    // anim 8 for the jump that follows.
                    if (hasFlag(1073742080)) {
                        clearFlag(1073742080);
                        nextAnim = 11;
                    } else {
                        nextAnim = 8;
                    }
                }
                break;

            case 10:
                handleTarget();
                break;

            case 11:
                handleJump();
                break;

            case 12:
                handleBlock();
                break;

            case 13:
                // Zones 1 and 5 (mask 34) for the secondary mode, zone 0 (mask 1) otherwise. An
                // action taking over ends this frame's work.
                if (tryAction(isSecondary ? 34 : 1)) {
                    return;
                }

                // State 13 is the detour changeState takes in attack mode; when its animation
                // ends, attackMode is cleared and the state saved in attr 8192 is entered.
                if (hasFlag(1207959552)) {
                    attackMode = false;
                    setState(getAttr((short) 8192));
                }
                break;

            case 14:
                // Pinned every frame so performAttack refuses hits from others throughout the
                // switch.
                cooldown = 5;

                if (hasFlag(1207959552)) {
                    // Anim 33 flips between the primary and secondary modes when it ends, then
                    // anim 34 plays; when that ends the sprite returns to state 0 with cooldown
                    // cleared.
                    if (anim == 33) {
                        setMode(!isSecondary);
                        nextAnim = 34;
                    } else {
                        setState(0);
                        cooldown = 0;
                        setFlag(-2147483584);
                    }
                }
                break;

            case 15:
                handleAim();
                break;

            case 16:
                handleRecovery();
                break;

            case 17:
                handleAction();
                break;

            case 18:
                handleFollow();
                break;

            case 19:
                handleClimb();
                break;

            case 20:
                // Bits 2 and 4: obstacle blocking plus the ground checks. Releasing the backward
                // key returns to state 1.
                updateFlags |= 6;

                if (!GameCanvas.isKeyDown(directionKey(false))) {
                    setState(1);
                }
                break;

            case 21:
                // handleIdle runs first, so input can end the landing early; if it left the state,
                // the flag check below may still call setState(0).
                handleIdle();

                if (hasFlag(1207959552)) {
                    setState(0);
                }
                break;

            case 23:
                moveToward(false);
                break;

            case 24:
                // A landing or other processInput outcome cancels the dive: flag 1107296256 is set
                // and the target dropped.
                if (processInput()) {
                    setFlag(1107296256);
                    targetSprite = null;
                    break;
                }

                // attr 8198 holds the frame count moveToward worked out for the trip; once it has
                // passed, the target becomes pendingSprite and state 25 snaps onto it.
                if (stateTime > getAttr((short) 8198)) {
                    pendingSprite = targetSprite;
                    targetSprite = null;

                    setState(25);
                }
                break;

            case 25:
                handleApproach();
                break;

            case 26:
                handleDrag();
                break;

            case 27:
                // A pending sprite takes priority. Otherwise touching a wall drops into state 5
                // and moves y down 64 px.
                if (pendingSprite != null) {
                    setState(25);
                } else {
                    GameCanvas.resolveCollision(0);

                    if (Sprite.touchingWall) {
                        setState(5);
                        y += 16384;
                    }
                }

                // Every 5th frame, and only while GameCanvas.level is below 2.
                if (stateTime % 5 == 0 && GameCanvas.level < 2) {
                    spawn(32, 1, hasFlag(-2147483647), 0, 0);
                }
                break;

            case 29:
                // targetSprite was set by tryEngageNearest before it entered this state; the state
                // ends when that sprite reaches anim 17 or 15, and setState also clears
                // targetSprite when leaving 29.
                if (targetSprite.anim == 17 || targetSprite.anim == 15) {
                    targetSprite = null;
                    setState(0);
                }
                break;

            case 30:
                if (hasFlag(1207959552)) {
                    setState(1);
                }
                break;

            case 31:
                // When the grab animation ends the hold is released. Until then the primary mode
                // pins x to the grab position every frame and, for a type 1 target, lets the
                // camera follow except on frame 13.
                if (hasFlag(1207959552)) {
                    setState(1);

                    actionSprite = null;
                    targetSprite = null;
                } else if (!isSecondary) {
                    x = grabPositionFor(actionSprite);

                    if (actionSprite.type == 1) {
                        GameCanvas.followCamera = frame != 13;
                    }
                } else if (frame >= 8) {
                    // In the secondary mode, from frame 8 on, targetSprite is the held sprite,
                    // which gives drawPath an end point.
                    targetSprite = actionSprite;
                }
                break;

            case 32:
                // Entered through tryAction's neighbour fallback (zone -1). Anim 5 approaches
                // until within 16 px, then a type 3 sprite starts the prompt sequence of state 26
                // and any other is grabbed with anim 61.
                if (anim == 5) {
                    if (distanceTo(actionSprite) <= 16) {
                        if (actionSprite.type == 3) {
                            setState(26);

                            nextAnim = 86;

                            actionSprite.setAttr((short) 8196, 3);
                            actionSprite.enterState(12);
                        } else {
                            // Bit 8 is cleared so the separation step in update does not push the
                            // two sprites apart while they overlap.
                            x = grabPositionFor(actionSprite);

                            nextAnim = 61;

                            updateFlags &= ~8;
                        }
                    }
                } else if (hasFlag(1207959552)) {
                    // Worked example: attrs 8214 = 10 and 8215 = 6 give (16 << 8) / 2 = 2048,
                    // moving x 8 px at the end of the grab.
                    setState(1);

                    x += (getAttr((short) 8214) + getAttr((short) 8215) << 8) / 2;
                } else if (frame == 5) {
                    // Frame 5 hands the other sprite over by writing its state field directly to
                    // 10 and dropping actionSprite, so the later frames of this state no longer
                    // touch it.
                    spawn(14, 11, hasFlag(-2147483647), 0, 0);

                    GameCanvas.playSound(9);

                    actionSprite.state = 10;
                    actionSprite = null;
                }
                break;

            case 33: {
                // Rail limits come from processInput, which stored the platform's left and right
                // bounds in attrs 8203 and 8204 and its y in attr 8206; this clamp runs every
                // frame.
                int minX = getAttr((short) 8203) << 8;
                int maxX = getAttr((short) 8204) << 8;

                if (x < minX) {
                    x = minX;
                } else if (x > maxX) {
                    x = maxX;
                }

                y = getAttr((short) 8206) << 8;

                updateFlags |= 1;

                // The secondary mode can leave the rail toward a target: it rises 16 px (4096) and
                // moveToward(true) goes straight to state 24.
                if (isSecondary && GameCanvas.isKeyPressed(16384) && tryEngage(null)) {
                    configure(nextAnim, (short) -1, (short) 8221);

                    y -= 4096;

                    moveToward(true);
                    break;
                }

                if (anim == 67) {
                    if (GameCanvas.isKeyPressed(directionKey(true)) || GameCanvas.isKeyDown(directionKey(true))) {
                        nextAnim = 68;
                    } else if (GameCanvas.isKeyPressed(directionKey(false))) {
                        turnAround();
                    } else if (GameCanvas.isKeyPressed(16384)) {
                        nextAnim = 63;
                    } else if (!GameCanvas.isKeyPressed(2) && interactTarget != null) {
                        // With a platform present and key 2 not pressed, key 1 plays anim 123.
                        if (GameCanvas.isKeyPressed(1)) {
                            nextAnim = 123;
                        }
                    } else {
                        // Key 2, or a missing platform, drops off: the fall starts (16 - attr
                        // 8221) px lower, for example 56 px when attr 8221 is -40.
                        setState(5);
                        setAnimation(nextAnim);

                        y += 16 - getAttr((short) 8221) << 8;

                        checkPlatformLost();
                    }
                } else if (anim == 68) {
                    // Checked every frame while moving, so walking off the platform turns into a
                    // fall at once.
                    checkPlatformLost();

                    if (!GameCanvas.isKeyDown(directionKey(true))) {
                        nextAnim = 67;
                    }

                    if (stateTime % 5 == 0 && GameCanvas.level < 2) {
                        spawn(32, 1, hasFlag(-2147483647), 0, 0);
                    }
                } else if (anim == 63) {
                    // Anim 63 strikes with damage 99 on every frame until it ends.
                    strikeNearby(99);

                    if (hasFlag(1207959552)) {
                        nextAnim = 67;
                    }
                } else if (anim == 123 && hasFlag(1207959552)) {
                    nextAnim = 67;
                }
                break;
            }

            case 34:
                // The cursor's flag 1073742080 is cleared each frame here and set again only while
                // anim 120 waits for the key press.
                updateFlags |= 6;

                cursorSprite.clearFlag(1073742080);

                cursorSprite.y = y - 16384;
                cursorSprite.x = x;
                cursorSprite.setAnimation(2);

                // The pair only holds while actionSprite exists and is alive; otherwise the state
                // ends in state 1.
                if (actionSprite != null && actionSprite.health > 0) {
                    if (anim == 116) {
                        x = carryPositionFor(actionSprite);

                        if (hasFlag(1207959552)) {
                            turnAround();
                            x += (getAttr((short) 8214) + getAttr((short) 8215) << 8) / 2;
                            setState(1);

                            actionSprite = null;
                        }
                    } else if (anim == 120) {
                        faceToward(actionSprite);
                        stopMotion();

                        x = grabPositionFor(actionSprite);

                        GameCanvas.resolveCollision(0);

                        if (Sprite.touchingObstacle) {
                            actionSprite.x = actionSprite.grabPositionFor(this);
                        }

                        // A press starts anim 116, and updateFlags 0 skips collision and
                        // separation for the rest of this frame.
                        if (GameCanvas.isKeyPressed(sideKey(true) | 1)) {
                            GameCanvas.showMessage(71);

                            actionSprite.setAnimation(33);

                            nextAnim = 116;
                            setFlag(1140850688);
                            updateFlags = 0;
                        } else {
                            cursorSprite.setFlag(1073742080);
                        }
                    }
                    break;
                }

                setState(1);
                break;

            case 35:
                // Flag 1073872896 set by handleApproach's exit turns into a jump: flag 1073745920
                // makes setState(3) take its off-ground branch, and the jump plays anim 8.
                if (hasFlag(1073872896)) {
                    clearFlag(1073872896);
                    setFlag(1073745920);

                    setState(3);

                    nextAnim = 8;
                } else if (anim == 94 || anim == 98) {
                    // Anims 94 and 98 strike each frame and return to anim 13 when they end.
                    if (hasFlag(1207959552)) {
                        nextAnim = 13;
                    } else {
                        strikeNearby(-1);
                    }
                } else if (GameCanvas.isKeyPressed(16384)) {
                    nextAnim = isSecondary ? 98 : 94;
                }
                break;

            case 36:
                // The first frames reset pressCount and show the cursor; presses are counted until
                // frame 20.
                if (stateTime <= 1) {
                    pressCount = 0;

                    cursorSprite.setFlag(1073742080);
                    cursorSprite.y = y - 16384;
                    cursorSprite.x = x;
                    cursorSprite.setAnimation(5);
                } else if (stateTime > 20) {
                    cursorSprite.clearFlag(1073742080);

                    Sprite partner = findSprite(44, 0, 0, 0, 0);

                    // Three or more presses: the call to setState(0) runs its entry work, then
                    // nextAnim is overwritten with 60 and state 38 entered, whose entry leaves
                    // nextAnim as set.
                    if (pressCount >= 3) {
                        setState(0);

                        partner.setAnimation(8);
                        partner.stateTime = 0;

                        nextAnim = 60;

                        setState(38);
                    } else {
                        nextAnim = 122;
                        setFlag(1140850688);

                        partner.setAnimation(20);
                        partner.setFlag(1140850688);
                    }
                } else if (GameCanvas.isKeyPressed(16384)) {
                    pressCount++;
                }

                if (anim == 122 && hasFlag(1207959552)) {
                    GameCanvas.playSound(1);

                    GameCanvas.setState(24);
                }
                break;

            case 38:
                if (anim == 131) {
                    // Top byte 3 of cameraOverride holds the horizontal camera target where it is
                    // (see updateCamera); once this sprite is more than 32 px left of cameraX,
                    // GameCanvas moves to state 24.
                    cameraOverride |= 0x3000000;
                    updateFlags = 0;

                    if (x >> 8 < GameCanvas.cameraX - 32) {
                        GameCanvas.setState(24);
                    }
                } else if (anim == 60 && hasFlag(1207959552)) {
                    setState(0);
                }
                break;

            case 39:
                updateFlags |= 6;

                // The pair holds while interactSprite shows anim 30. Its position follows this
                // sprite, and if the move hits an obstacle the other sprite is moved instead.
                if (interactSprite != null && interactSprite.anim == 30) {
                    faceToward(interactSprite);

                    x = grabPositionFor(interactSprite);

                    GameCanvas.resolveCollision(0);

                    if (Sprite.touchingObstacle) {
                        interactSprite.x = interactSprite.grabPositionFor(this);
                    }

                    // Key 2 goes to state 4, whose secondary entry plays anim 20 when facing
                    // interactSprite.
                    if (GameCanvas.isKeyPressed(2)) {
                        setState(4);
                    }
                    break;
                }

                if (interactSprite == null || interactSprite.anim != 30) {
                    clearFlag(1082130432);
                    setState(0);
                }
                break;

            case 40:
                // Anim 116 keeps the held sprite at the carry position and turns around when it
                // ends, like state 34; anims 60 and 119 simply end in state 0.
                updateFlags |= 2;

                if (anim == 116) {
                    updateFlags |= 4;
                    x = carryPositionFor(actionSprite);

                    if (hasFlag(1207959552)) {
                        turnAround();
                        x += (getAttr((short) 8214) + getAttr((short) 8215) << 8) / 2;
                        setState(1);

                        actionSprite = null;
                    }
                } else if ((anim == 60 || anim == 119) && hasFlag(1207959552)) {
                    setState(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Every change resets stateTime and cameraPlacement (to 1549), sets updateFlags to 8, sets flag
     * 1140850688 and clears flag -2147483584 and offGround. A case may call setState again, and
     * the outer case then carries on after that call. Callers that assign nextAnim or flags after
     * setState override what the case chose.
     */
    final void setState(int newState) {
        // Hides any hint tryAction showed for zone 2; the hint returns only if tryAction finds
        // that zone again.
        GameCanvas.setHint(false);

        // Leaving state 29 drops the target it was waiting on.
        if (state == 29) {
            targetSprite = null;
        }

        // The old offGround is kept only for case 23's choice of frame; every other state
        // starts with it false unless its case sets it.
        boolean wasOffGround = offGround;
        offGround = false;

        previousState = state;

        state = newState;
        stateTime = 0;

        // Each state starts with blocker separation only; the cases below add bits or zero it.
        updateFlags = 8;
        setFlag(1140850688);

        clearFlag(-2147483584);

        // 1549 is 0x60D: the vertical byte 13 places the camera target 60 px above y, and the
        // horizontal byte 6 leads 22 px in the facing direction.
        cameraPlacement = 1549;

        switch (newState) {
            case 0:
                GameCanvas.followCamera = true;
                clearFlag(1140850688);

                // In attack mode, state 0 becomes state 1. For the secondary mode, state 1 clears
                // attackMode and calls setState(0) again, so the recursion stops after one round
                // and nextAnim ends as 3.
                if (attackMode) {
                    setState(1);
                } else {
                    nextAnim = isSecondary ? 3 : 1;
                }

                updateFlags |= 6;
                break;

            case 1:
                // The secondary mode cannot stay in state 1; it falls back to state 0.
                if (isSecondary) {
                    attackMode = false;

                    setState(0);
                    return;
                }

                attackMode = true;

                clearFlag(1140850688);

                nextAnim = 2;
                updateFlags |= 6;
                break;

            case 2:
                nextAnim = attackMode ? 5 : 4;

                clearFlag(1140850688);
                clearFlag(1073807360);

                updateFlags |= 5;
                break;

            case 3: {
                // In attack mode the jump becomes anim 58 and returns before attr 8194 and the
                // scan are touched.
                if (attackMode) {
                    updateFlags |= 2;

                    nextAnim = 58;
                    return;
                }

                // attr 8194 keeps the starting pixel y; entering state 21 compares the landing y
                // against it for fall damage.
                setAttr((short) 8194, y >> 8);

                // Flag 1073745920 marks a jump started from the air; it is consumed here, and flag
                // 1090519040 is set for processInput's vault check.
                if (hasFlag(1073745920)) {
                    offGround = true;

                    setFlag(1090519040);
                    clearFlag(1073745920);
                    return;
                }

                clearFlag(1090519040);
                setFlag(1073742848);

                // scanNearby returns -1 or -3 for a plain jump (anim 6), a pixel x to line up on
                // (anim 7), or -2 after it has itself entered state 25, in which case nothing more
                // is done.
                int scan = scanNearby();

                if (scan == -1 || scan == -3) {
                    nextAnim = 6;
                } else if (scan >= 0) {
                    // Worked example: a scan result of 200 and attr 8214 = 12 put x at 188 px.
                    x = scan - getAttr((short) 8214) << 8;
                    nextAnim = 7;
                }
                break;
            }

            case 4:
                // The secondary mode always enters state 4 with attackMode false.
                attackMode = isSecondary ? false : attackMode;
                nextAnim = attackMode ? 14 : 13;

                if (isSecondary) {
                    // Facing interactSprite skips the click window; otherwise queueAction stores
                    // 107 in attr 8200, which state 8 plays if a press arrives in time.
                    if (interactSprite != null && isFacing(interactSprite)) {
                        nextAnim = 20;

                        engage();
                        break;
                    }

                    queueAction(107);
                }
                break;

            case 5:
                offGround = true;
                updateFlags = 0;

                nextAnim = 15;

                // Flag 1073742848 records whether the fall began with horizontal speed;
                // processInput requires it before vaulting.
                if (velX == 0) {
                    clearFlag(1073742848);
                } else {
                    setFlag(1073742848);
                }

                // The fall's reference height is y plus attr 8223, so fall damage in state 21 is
                // measured from there.
                setAttr((short) 8194, (y >> 8) + getAttr((short) 8223));
                break;

            case 6:
                offGround = true;
                updateFlags = 0;

                nextAnim = 17;
                break;

            case 7:
                cooldown = 15;

                updateFlags = 0;
                // Callers store 18 or 19 in attr 8193 before entering state 7, and the animation
                // starts at once. Anim 19 also sets flag 1073774592, which tryLeaveHang checks.
                nextAnim = getAttr((short) 8193);

                setFlag(1107296256);
                setAnimation(nextAnim);

                if (nextAnim == 19) {
                    setFlag(1073774592);
                }
                break;

            case 8:
                // attr 8200 was stored by queueAction when the click window opened.
                nextAnim = getAttr((short) 8200);

                updateFlags |= 1;
                clearFlag(1082130432);
                break;

            case 10:
                // The platform's top becomes attr 8203, and y is raised to it if it starts above.
                GameCanvas.getObjectBounds(interactTarget.id, Sprite.boundsA);

                setAttr((short) 8203, Sprite.boundsA[1]);

                if (y < Sprite.boundsA[1] << 8) {
                    y = Sprite.boundsA[1] << 8;
                }

                offGround = true;

                updateFlags = 0;

                configure(25, (short) -1, (short) 8221);

                nextAnim = 25;

                // 2055 is 0x807: the vertical byte 7 aims 12 px below y and the horizontal byte 8
                // gives no offset.
                cameraPlacement = 2055;
                clearFlag(1073742336);
                break;

            case 11:
                setAttr((short) 8194, y >> 8);
                offGround = true;

                nextAnim = 27;

                cameraPlacement |= 0x2000000;
                break;

            case 12:
                // Cooldown 15 plus state 12 lets performAttack block hits from sprites this one
                // faces.
                nextAnim = isSecondary ? 30 : 29;

                clearFlag(1140850688);
                clearFlag(1074266112);

                cooldown = 15;
                break;

            case 13:
                nextAnim = 32;
                break;

            case 14:
                cooldown = 15;
                setAnimation(33);

                nextAnim = 33;
                targetSprite = null;
                GameCanvas.playSound(0);
                break;

            case 15: {
                updateFlags |= 5;

                attackMode = !isSecondary;

                // Picks the neighbour behind this sprite (handleMove calls the other one ahead); a
                // type 2 neighbour not showing anim 30 or 31 plays anim 34 while this sprite plays
                // anim 117.
                Sprite neighbour = hasFlag(-2147483647) ? rightNeighbour : leftNeighbour;

                if (!isSecondary && neighbour != null && neighbour.type == 2 && neighbour.anim != 30 && neighbour.anim != 31) {
                    GameCanvas.playSound(7);

                    nextAnim = 117;

                    neighbour.setAnimation(34);
                } else {
                    nextAnim = isSecondary ? 98 : 94;
                }

                // The click window opens for the next anim in the chain; handleAim reads the
                // resulting press when the current animation ends.
                queueAction(nextAnim + 1);
                break;
            }

            case 16:
                updateFlags |= 2;

                cooldown = 15;
                break;

            case 17:
                updateFlags = 0;

                // Every zone action costs 10 stamina. handleAction restores it from
                // staminaByType when an action ends.
                stamina -= 10;

                // attr 8196 holds the zone tryAction just matched: 0 and 1 are ground actions, 2
                // closes in over 4 frames, 3 turns to match the target's facing, 4 is handled by
                // handleAction's anim 79, and 5 dives at the target.
                switch (getAttr((short) 8196)) {
                    case 0:
                        if (actionSprite.type == 3) {
                            nextAnim = 81;
                            break;
                        }
                        nextAnim = 77;
                        break;

                    case 1:
                        nextAnim = 90;
                        break;

                    case 2:
                        offGround = true;
                        nextAnim = 74;

                        setAnimation(nextAnim);

                        // One quarter of the gap per frame closes it in 4 frames. handleAction's
                        // anim 74 waits 4 frames (12 in slowMode).
                        velX = (actionSprite.x - x) / 4;
                        velY = (actionSprite.y - y + (actionSprite.getAttr((short) 8221) - getAttr((short) 8223) << 8)) / 4;
                        break;

                    case 3:
                        nextAnim = 80;

                        configure(nextAnim, (short) -1, (short) 8221);

                        cameraPlacement = 1543;

                        // Zone 3 makes this sprite face the same way as actionSprite.
                        if (hasFlag(-2147483647) != actionSprite.hasFlag(-2147483647)) {
                            turnAround();
                        }
                        break;

                    case 4:
                        nextAnim = 79;

                        clearFlag(1107296256);
                        break;

                    case 5:
                        // Zone 5 puts the target into state 24 and keeps it as targetSprite until
                        // handleAction's anim 42 snaps onto it.
                        actionSprite.enterState(24);

                        targetSprite = actionSprite;

                        nextAnim = 42;

                        // One fifth per frame, matched by attr 8198 = 5, which handleAction's
                        // anim 42 waits for.
                        velX = (actionSprite.x - x + (actionSprite.getAttr((short) 8215) << 8)) / 5;
                        velY = (actionSprite.y - y) / 5;

                        setAttr((short) 8198, 5);

                        clearFlag(1107296256);

                        faceDirection(actionSprite.x - x);
                        break;

                    default:
                        break;
                }
                break;

            case 18:
                // Spawned 24 px (6144) along the facing direction.
                spawn(14, 0, hasFlag(-2147483647), 6144, 0);

                nextAnim = 39;

                updateFlags |= 4;

                clearFlag(1073742336);
                break;

            case 19:
                cameraPlacement = 1549;
                offGround = true;

                // Lines up so that x plus attr 8214 px sits on Sprite.climbX.
                x = Sprite.climbX - (getAttr((short) 8214) << 8);

                configure(28, (short) 8214, (short) -1);
                break;

            case 20:
                clearFlag(1140850688);

                updateFlags |= 2;

                nextAnim = 40;
                break;

            case 21: {
                short originY = getAttr((short) 8194);

                int currentY = y >> 8;

                // Drops the 8 fraction bits (the mask keeps bits 8 to 23) so the landing sits on a
                // whole pixel.
                y &= 0xffff00;

                spawn(14, 1, hasFlag(-2147483647), 0, 0);

                // Worked example: attr 8194 = 100 and a landing at y 230 give a 130 px drop,
                // costing 15 health; since 130 is at most 144, the sprite survives with anim 12,
                // or anim 76 when handleAction's anim 79 set flag 1074790400.
                if (currentY - originY > 112) {
                    performAttack(this, 15);
                    GameCanvas.hudDirty = true;

                    GameCanvas.hudEntity.setFlag(1073758208);
                }

                // performAttack absorbs damage in state 21 and returns before changing state, so
                // the survivable hit above keeps this state.
                if (currentY - originY <= 144 && health > 0) {
                    if (hasFlag(1074790400)) {
                        nextAnim = 76;

                        clearFlag(1074790400);
                        break;
                    }

                    nextAnim = 12;
                    break;
                }

                // A drop over 144 px, or health already at 0, kills: performAttack calls
                // setState(16) inside this case, and the return keeps the rest of the state 21
                // entry from running afterwards.
                performAttack(this, health);

                nextAnim = 41;

                GameCanvas.hudEntity.setFlag(1073758208);
                return;
            }

            case 23:
                // wasOffGround decides between the angled dive frames and anim 50, which also
                // turns toward the target.
                if (wasOffGround) {
                    nextAnim = selectAttackFrame();
                } else {
                    nextAnim = selectRetreatFrame();
                }

                clearFlag(1107296256);
                break;

            case 24:
                offGround = true;

                setAttr((short) 8194, y >> 8);
                clearFlag(1107296256);

                nextAnim = selectAttackFrame();
                break;

            case 25:
                offGround = true;
                // Snaps onto pendingSprite and copies its attributes into flags: attr 16395 sets
                // barrierFlag, and attr 16396 sets flag 1073750016.
                cameraPlacement = 1545;

                lastTargetId = pendingSprite.id;

                clearFlag(1140850688);
                setFlag(1107296256);

                nextAnim = 53;
                x = pendingSprite.x;

                y = pendingSprite.y;

                clearFlag(1073742336);
                clearFlag(1073872896);

                setFlag(1090519040);

                barrierFlag = false;

                // Flag 1073742336 is set when the pending sprite's attr 16394 being 1 disagrees
                // with the facing flag, which makes anim 53 turn around on its frame 6.
                if (pendingSprite.getAttr((short) 16395) == 1) {
                    if (pendingSprite.getAttr((short) 16394) == 1 != hasFlag(-2147483647)) {
                        setFlag(1073742336);
                    } else {
                        clearFlag(1073742336);
                    }

                    barrierFlag = true;
                }

                if (pendingSprite.getAttr((short) 16396) == 1) {
                    setFlag(1073750016);
                } else {
                    clearFlag(1073750016);
                }

                // attr 8205 keeps the pending sprite's id so handleApproach can find it through
                // GameCanvas.objectSlots after pendingSprite is cleared.
                setAttr((short) 8205, pendingSprite.id);

                updateFlags = 0;
                break;

            case 26:
                startPrompt(true);
                updateFlags = 0;
                break;

            case 27:
                cameraPlacement = 1538;
                nextAnim = 56;

                setAnimation(nextAnim);
                clearFlag(1140850688);
                break;

            case 29:
                nextAnim = 57;
                break;

            case 30:
                nextAnim = 59;
                setAnimation(nextAnim);
                break;

            case 31:
                // Counts each entry into state 31 in GameCanvas.scores[2].
                GameCanvas.scores[2]++;
                updateFlags = 0;

                spawn(22, 0, false, 0, 0);
                break;

            case 32:
                nextAnim = 5;
                break;

            case 33: {
                int minX = getAttr((short) 8203) << 8;
                int maxX = getAttr((short) 8204) << 8;

                // Worked example: with minX at 100 px, an x of 99 px becomes 101 px, so the sprite
                // starts strictly inside the rail limits that state 33 then clamps to.
                if (x <= minX) {
                    x = minX + 256;
                } else if (x >= maxX) {
                    x = maxX - 256;
                }

                updateFlags |= 1;

                nextAnim = 67;

                setAnimation(nextAnim);
                clearFlag(1140850688);

                cameraPlacement = 1538;
                break;
            }

            case 34:
                nextAnim = 120;

                setAnimation(nextAnim);
                clearFlag(1140850688);
                break;

            case 35:
                nextAnim = 13;

                setAnimation(nextAnim);

                updateFlags = 0;
                break;

            case 38:
                updateFlags = 0;
                break;

            case 39:
                nextAnim = 120;

                setAnimation(nextAnim);
                clearFlag(1140850688);
                break;

            default:
                break;
        }
    }

    final void update() {
        // While a cutscene runs and its focus has attr 16394 of 0 or 3, the whole update is
        // skipped, including timers and the camera.
        if (GameCanvas.cutscene >= 0
                && (GameCanvas.cutsceneFocus.getAttr((short) 16394) == 0 || GameCanvas.cutsceneFocus.getAttr((short) 16394) == 3)) {
            return;
        }

        // Falling more than 266 px below the camera's y kills. This applies on indexed levels, or
        // when cameraOverride bit 0x80000000 is still set from before this update.
        if ((GameCanvas.cutscene >= 0 || (cameraOverride & 0x80000000) != 0) && y >> 8 > GameCanvas.cameraY + 266 && health > 0) {
            performAttack(this, health);
        }

        // Counting down before updateState means a cooldown of 15 refuses hits for the next 15
        // updates.
        if (cooldown > 0) {
            cooldown--;
        }

        // The window stays open for the six updates after queueAction; a press inside it sets flag
        // 1082130432 and closes it at -1.
        if (clickWindow > 0) {
            clickWindow--;

            if (GameCanvas.isKeyPressed(16384)) {
                clickWindow = -1;

                setFlag(1082130432);
            }
        }

        // Kept to detect a turn during updateState.
        boolean wasFlipped = hasFlag(-2147483647);
        // Handlers that set nothing keep the current animation.
        nextAnim = anim;

        // Key 1024 unfreezes a frozen game; freezing also needs pressTimer positive, and uses it
        // up.
        if (GameCanvas.isKeyPressed(1024)) {
            if (GameCanvas.frozen) {
                GameCanvas.setFreeze(false);
            } else if (pressTimer > 0) {
                pressTimer = 0;
                GameCanvas.setFreeze(true);
            }
        }

        updateState();

        // The animation restarts when nextAnim changed, or when a turn happened without flag
        // 1074003968 (or that flag is set without a turn). handleApproach sets the flag so that
        // turning on frame 6 of anim 53 keeps the frames it skipped.
        if (nextAnim != anim || (wasFlipped ^ hasFlag(-2147483647)) != hasFlag(1074003968)) {
            setAnimation(nextAnim);
        }

        boolean blocked = false;

        // Bits 1, 2 and 4 share one resolveCollision call. A wall under bit 1 or an obstacle under
        // bit 2 stops horizontal movement below.
        if ((updateFlags & 7) != 0) {
            GameCanvas.resolveCollision(0);

            if ((updateFlags & 1) != 0 && Sprite.touchingWall) {
                blocked = true;
            }

            if ((updateFlags & 2) != 0 && Sprite.touchingObstacle) {
                blocked = true;
            }

            // Bit 4: a hazard kills, no ground starts a fall, and a ledge moves the sprite onto it
            // through state 7 with attr 8193 = 19; changeState may first pass through state 13 in
            // attack mode.
            if ((updateFlags & 4) != 0) {
                if (Sprite.inHazard) {
                    performAttack(this, health);

                    setAnimation(41);
                } else if (!Sprite.onGround) {
                    setState(5);

                    setAnimation(15);
                } else if (Sprite.ledgeFound && !Sprite.onEdge) {
                    faceDirection(Sprite.ledgeFacing);

                    x = Sprite.ledgeX;
                    y = Sprite.ledgeY;

                    setAttr((short) 8193, 19);

                    changeState(7);
                    setAnimation(nextAnim);
                }
            }
        }

        if ((updateFlags & 8) != 0) {
            // Looks for a blocker in the direction of travel, using the whole pixels of velX, or
            // the facing when velX is under 1 px.
            int direction = velX >> 8;

            if (direction == 0) {
                direction = hasFlag(-2147483647) ? -1 : 1;
            }

            Sprite blocker = findBlocker(direction);

            // The blocker is ignored only when it is interactSprite, this sprite plays anim 20,
            // interactSprite is in state 15, and either the previous state was 39 or
            // interactSprite shows anim 12.
            if (blocker != null && (interactSprite == null || blocker != interactSprite || anim != 20
                    || previousState != 39 && interactSprite.anim != 12 || interactSprite.state != 15)) {
                // In state 10 or anim 72 the separation is vertical instead: the sprite sits on
                // top of the blocker when moving down from above, or below it when moving up from
                // underneath.
                if (state != 10 && anim != 72) {
                    // When a wall or obstacle already blocks this sprite, the blocker is pushed
                    // away instead, so the pair does not overlap.
                    if (blocked) {
                        blocker.x = blocker.separateFrom(this);
                    } else {
                        x = separateFrom(blocker);
                    }
                } else if (y < blocker.y && velY >= 0) {
                    y = blocker.y - (getAttr((short) 8223) << 8);
                } else if (y > blocker.y && velY <= 0) {
                    y = blocker.y + (blocker.getAttr((short) 8223) << 8);
                }

                blocked = true;
            }
        }

        // moveBy gets zero horizontal speed when blocked; bit 0x10 bypasses moveBy and adds both
        // speeds directly.
        if (velX != 0 || velY != 0) {
            if ((updateFlags & 0x10) == 0) {
                moveBy(blocked ? 0 : velX, velY);
            } else {
                x += velX;
                y += velY;
            }
        }

        // Acceleration is added after the move, so it first affects the next frame's motion.
        velX += accelX;
        velY += accelY;

        updateCamera();

        // These references last one frame; whatever sets them must do so again before the next
        // update.
        leftSprite = null;
        rightSprite = null;
        rightNeighbour = null;
        leftNeighbour = null;
        hitSprite = null;
        pendingSprite = null;
        interactTarget = null;
        interactSprite = null;
    }

    /**
     * Picks the camera target from this sprite's position. cameraPlacement (set per state) and
     * cameraOverride (set for one frame) are packed the same way: the low byte is vertical placement,
     * the next byte is horizontal placement, and the top byte holds mode bits.
     */
    private final void updateCamera() {
        // State 26 keeps the horizontal camera target still: the override's top byte 3 includes
        // bit 0x1000000, and clearing the neighbours sends updateCamera into its single-sprite
        // branch.
        if (state == 26) {
            cameraOverride = 50331648;

            rightNeighbour = null;
            leftNeighbour = null;
        }

        // A nonzero cameraOverride with a zero top byte replaces cameraPlacement entirely. Otherwise each
        // nonzero byte of cameraOverride overrides the same byte of cameraPlacement, and the top byte
        // comes from cameraOverride alone.
        int overrideMode = cameraOverride & ~0xffffff;

        int placement;

        if (cameraOverride != 0 && overrideMode == 0) {
            placement = cameraOverride;
        } else {
            // Worked example: an override of 0x3000000 with cameraPlacement 1549 gives 0x300060D,
            // while an override of 0x0A00 alone replaces the whole placement.
            placement = overrideMode | ((cameraOverride & 0xff) != 0 ? cameraOverride : cameraPlacement) & 0xff
                    | ((cameraOverride & 0xff00) != 0 ? cameraOverride : cameraPlacement) & 0xff00;
        }

        int targetY;

        // A top byte of exactly 2 leaves the vertical target where GameCanvas has it.
        if ((placement & ~0xffffff) == 33554432) {
            targetY = GameCanvas.cameraTargetY;
        } else {
            // A low byte of 8 centres on y, and each step away moves the target 12 px. cameraPlacement
            // 1549 (0x60D) has 13, giving 60 px above; 1538 (0x602) has 2, giving 72 px below.
            targetY = (y >> 8) - ((placement & 0xff) - 8) * 12;

            // Bit 0x80000000, which comes only from cameraOverride, stops the target from moving
            // down past GameCanvas's current target.
            if ((placement & 0x80000000) != 0 && GameCanvas.cameraTargetY < targetY) {
                targetY = GameCanvas.cameraTargetY;
            }
        }

        if (rightNeighbour == null && leftNeighbour == null || GameCanvas.cameraLocked) {
            // Bit 0x1000000 makes the offset cancel out so the target x stays at cameraTargetX.
            // Otherwise each step of the horizontal byte away from 8 moves the target 11 px: byte
            // 6 gives ((0x600 - 0x800) >> 8) * 11 = -22, so the target is 22 px ahead.
            int offset = (placement & 0x1000000) != 0 ? (x >> 8) - GameCanvas.cameraTargetX : ((placement & 0xff00) - 2048 >> 8) * 11;

            // The horizontal offset is mirrored by flag -2147483647 only when it came from
            // cameraPlacement, not when cameraOverride set it.
            if ((placement & 0x1000000) == 0 && (cameraOverride & 0xff00) == 0 && hasFlag(-2147483647)) {
                offset = -offset;
            }

            GameCanvas.setCameraTarget((x >> 8) - offset, targetY);
        } else {
            int targetX;

            // With one neighbour, the target is the midpoint: (neighbour.x + x) >> 9 averages the
            // two and drops the fraction, so 100 px and 140 px give 120. With both neighbours it
            // stays on this sprite.
            if (rightNeighbour == null) {
                targetX = leftNeighbour.x + x >> 9;
            } else if (leftNeighbour == null) {
                targetX = rightNeighbour.x + x >> 9;
            } else {
                targetX = x >> 8;
            }

            GameCanvas.setCameraTarget(targetX, targetY);
        }

        // cameraOverride lasts one frame, so anything that needs it must set it again before every
        // update.
        cameraOverride = 0;
    }

    /**
     * resolveCollision runs first so that the ledge and climb values read below are current.
     * tryAction takes priority over every key.
     */
    private final void handleIdle() {
        GameCanvas.resolveCollision(0);

        boolean hasNeighbour = rightNeighbour != null || leftNeighbour != null;

        // Zones 1 and 5 for the secondary mode, zone 0 otherwise.
        if (tryAction(isSecondary ? 34 : 1)) {
            return;
        }

        if (GameCanvas.isKeyPressed(2)) {
            // Key 2 next to a ledge, with at least one side clear, climbs onto it through state 7
            // with anim 19.
            if (Sprite.ledgeFound && (!Sprite.backBlocked || !Sprite.frontBlocked)) {
                faceDirection(Sprite.ledgeFacing);

                x = Sprite.ledgeX;
                y = Sprite.ledgeY;

                setAttr((short) 8193, 19);

                setState(7);
            } else {
                setState(4);
            }
        } else if (GameCanvas.isKeyPressed(directionKey(true)) || GameCanvas.isKeyDown(directionKey(true))) {
            setState(2);
        } else if (GameCanvas.isKeyPressed(directionKey(false))) {
            turnAround();
            updateFlags |= 1;
        } else if (GameCanvas.isKeyPressed(1 | sideKey(true))) {
            // Climbing needs the primary mode and no attack mode; otherwise flag 1073745920 is
            // cleared so setState(3) does a grounded jump with its scan.
            if (!isSecondary && !attackMode && Sprite.climbable) {
                setState(19);
            } else {
                clearFlag(1073745920);

                setState(3);
            }
        } else if (GameCanvas.isKeyPressed(sideKey(false))) {
            // With no neighbour this is a turn followed by a jump; with a neighbour it is an
            // attack-mode jump, which setState(3) turns into anim 58.
            if (!hasNeighbour) {
                turnAround();
                changeState(3);
            } else {
                attackMode = true;

                setState(3);
            }
        } else if (GameCanvas.isKeyPressed(16384)) {
            // The secondary mode first tries to engage a target; state 15 follows when that fails.
            if (isSecondary && tryEngageNearest()) {
                return;
            }

            setState(15);
        }
    }

    /**
     * Walking input for state 1. ahead and behind are the neighbours on the facing and opposite
     * sides, and several moves are allowed only when one is absent.
     */
    private final void handleMove() {
        boolean hasNeighbour = rightNeighbour != null || leftNeighbour != null;
        Sprite ahead = hasFlag(-2147483647) ? leftNeighbour : rightNeighbour;
        Sprite behind = hasFlag(-2147483647) ? rightNeighbour : leftNeighbour;

        if (tryAction(1)) {
            return;
        }

        // The forward key, held or pressed, runs (see the end of the method); everything else is
        // handled here.
        if (!GameCanvas.isKeyPressed(directionKey(true)) && !GameCanvas.isKeyDown(directionKey(true))) {
            // A back jump key, or a double tap backward, jumps only when nothing is ahead.
            if ((GameCanvas.isKeyPressed(sideKey(false)) || GameCanvas.isKeyDoubled(directionKey(false))) && ahead == null) {
                if (hasNeighbour) {
                    setState(3);
                } else {
                    changeState(3);
                }
            } else if (GameCanvas.isKeyPressed(directionKey(false))) {
                // Pressing backward with a neighbour behind enters state 20 to back toward it;
                // with one only ahead the sprite just turns; with none it turns and runs.
                if (behind != null) {
                    setState(20);
                } else if (ahead != null) {
                    turnAround();
                } else {
                    turnAround();
                    changeState(2);
                }
            } else if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyDown(1)) {
                // Key 1 blocks when a neighbour is present and jumps otherwise.
                if (hasNeighbour) {
                    setState(12);
                } else {
                    changeState(3);
                }
            } else {
                if (GameCanvas.isKeyPressed(sideKey(true)) && !hasNeighbour) {
                    changeState(3);
                }

                if (GameCanvas.isKeyPressed(16384)) {
                    setState(15);
                    return;
                }

                if (GameCanvas.isKeyPressed(2)) {
                    if (Sprite.ledgeFound && (!Sprite.backBlocked || !Sprite.frontBlocked)) {
                        faceDirection(Sprite.ledgeFacing);

                        x = Sprite.ledgeX;
                        y = Sprite.ledgeY;

                        setAttr((short) 8193, 19);

                        setState(7);
                    } else {
                        setState(4);
                    }
                }

                // Key 16 stays in state 1 when the nearer neighbour is type 28 or 44; otherwise it
                // returns to state 0, through state 13 in attack mode.
                if (GameCanvas.isKeyPressed(16)) {
                    if (hasNeighbour) {
                        Sprite neighbour = ahead == null ? behind : ahead;

                        if (neighbour != null && (neighbour.type == 28 || neighbour.type == 44)) {
                            return;
                        }
                    }

                    changeState(0);
                }
            }
        } else if (hasNeighbour) {
            setState(2);
        } else {
            changeState(2);
        }
    }

    /**
     * In attack mode the requested state is stored in attr 8192 and state 13 plays anim 32 first;
     * updateState's case 13 clears attackMode and enters the stored state when that ends.
     */
    private final void changeState(int newState) {
        if (attackMode) {
            setAttr((short) 8192, newState);

            setState(13);
        } else {
            attackMode = false;

            setState(newState);
        }
    }

    /**
     * Anims 29 and 30 hold the block while key 1 is down; any other anim here is a block reaction
     * set by performAttack, which ends in state 1.
     */
    private final void handleBlock() {
        cooldown = 5;

        // While blocking, cooldown is pinned at 5, so performAttack refuses hits from other
        // sprites except through the state 12 path.
        if (anim != 29 && anim != 30) {
            updateFlags |= 2;

            if (hasFlag(1207959552)) {
                setState(1);
            }
        } else if (!GameCanvas.isKeyDown(1)) {
            cooldown = 0;

            setState(0);
        }
    }

    // A key that ends the prompt's intro screen answers the prompt.
    final void startRun() {
        handleDrag();
    }

    /**
     * attr 8199 holds the prompt result: 0 while waiting, 1 for the right key, -1 for a wrong key,
     * -2 after the last step, and -3 after endAction.
     */
    final void handleDrag() {
        // While the result is 0 or 1, any key press decides again, so a later wrong key can turn a
        // 1 back into -1.
        if (getAttr((short) 8199) >= 0 && GameCanvas.anyKeyPressed()) {
            cursorSprite.clearFlag(1073742080);

            if (GameCanvas.isKeyPressed(getAttr((short) 8195))) {
                setAttr((short) 8199, 1);
            } else {
                setAttr((short) 8199, -1);
            }
        }

        // When the animation ends: -2 ends through endAction(false), 1 starts a new prompt and
        // advances, and every other value (including 0 and -1) ends through endAction(true).
        if (hasFlag(1207959552)) {
            short result = getAttr((short) 8199);

            if (result == -2) {
                endAction(false);

                GameCanvas.playSound(9);
            } else if (result == 1) {
                startPrompt(false);

                advanceAction();
            } else {
                endAction(true);
            }
        } else {
            if (anim == 86) {
                x = separateFrom(actionSprite);
            }

            if (anim == 89 && frame == 5) {
                velX = 0;
            }

            // Worked example: a 64 px gap gives (64 << 8) / 8 / 2 = 1024, so each sprite moves 4
            // px a frame toward the other.
            if (anim == 101 && frame == 3) {
                velX = (distanceTo(actionSprite) << 8) / 8;
                velX /= 2;

                if (actionSprite.x < x) {
                    velX = -velX;
                }

                // The other sprite gets the opposite speed, so the two close at twice that rate.
                actionSprite.velX = -velX;

                targetSprite = actionSprite;
            } else if (anim == 102) {
                x = grabPositionFor(actionSprite);
            } else if (anim == 103 || anim == 104) {
                actionSprite.x = actionSprite.carryPositionFor(this);
            }
        }
    }

    /**
     * Both outcomes set GameCanvas to state 10, clear the action references, set attr 8199 to -3,
     * hide the cursor and unfreeze the game.
     */
    private final void endAction(boolean accepted) {
        if (accepted) {
            actionSprite.setFlag(1073745920);
        } else {
            if (anim == 104) {
                x += (getAttr((short) 8214) + getAttr((short) 8215) << 8) / 2;
            }

            GameCanvas.playSound(9);
        }

        // accepted deals 4 damage to actionSprite and clears cooldown; the other outcome returns
        // to state 1, first stepping half the combined width forward when it ended in anim 104.
        GameCanvas.setState(10);

        if (accepted) {
            cooldown = 0;

            performAttack(actionSprite, 4);
        } else {
            setState(1);
        }

        actionSprite = null;
        targetSprite = null;

        setAttr((short) 8199, -3);

        cursorSprite.clearFlag(1073742080);
        GameCanvas.setFreeze(false);
    }

    /**
     * initial always asks for key 16384 with cursor anim 5 and sets GameCanvas to state 15; later
     * prompts pick randomly between that and the forward key.
     */
    private final void startPrompt(boolean initial) {
        if (initial) {
            cursorSprite.clearFlag(1073742080);
            GameCanvas.setState(15);
        } else {
            cursorSprite.setFlag(1073742080);
        }

        cursorSprite.x = x;
        cursorSprite.y = y - 16384;

        // Choice 0 asks for directionKey(true) and shows cursor anim 12 or 1 by facing; choice 1
        // asks for key 16384.
        int choice = initial ? 1 : GameCanvas.randomRange(0, 1);

        cursorSprite.setAnimation(choice == 0 ? hasFlag(-2147483647) ? 12 : 1 : 5);

        // attr 8195 is the expected key for handleDrag's comparison, and attr 8199 = 0 reopens the
        // answer.
        setAttr((short) 8195, choice == 0 ? directionKey(true) : 16384);
        setAttr((short) 8199, 0);
    }

    /**
     * Moves the chain to the next anim number and restarts stateTime, then repositions for that
     * step.
     */
    private final void advanceAction() {
        stateTime = 0;

        nextAnim++;
        setAnimation(nextAnim);

        if (anim == 87) {
            x = grabPositionFor(actionSprite);
        } else if (anim == 88) {
            x = grabPositionFor(actionSprite);
        } else if (anim == 89) {
            // A quarter of the gap, less attr 8215 px, per frame; handleDrag stops the motion on
            // frame 5.
            velX = actionSprite.x - x - (getAttr((short) 8215) << 8) >> 2;
        } else if (anim == 102) {
            targetSprite = null;

            x = grabPositionFor(actionSprite);
        } else if (anim == 103) {
            actionSprite.turnAround();

            x = grabPositionFor(actionSprite);
        } else if (anim == 104) {
            x = grabPositionFor(actionSprite);
        }

        // Anims 89 and 104 are the final steps, so attr 8199 = -2 makes handleDrag end through
        // endAction(false) when they finish.
        if (nextAnim == 89 || nextAnim == 104) {
            setAttr((short) 8199, -2);

            cursorSprite.clearFlag(1073742080);
        }
    }

    /**
     * Ground checks stay on while running. A climbable spot reached with forward held starts a
     * climb in the primary mode.
     */
    private final void handleRun() {
        GameCanvas.resolveCollision(0);

        updateFlags |= 5;

        if (tryAction(isSecondary ? 34 : 1)) {
            return;
        }

        if (!isSecondary && !attackMode && Sprite.climbable && GameCanvas.isKeyDown(directionKey(true))) {
            setState(19);
            return;
        }

        // Flag 1073807360 latches once the run animation sets flag 1207959552 outside attack mode;
        // setState(2) clears it.
        if (hasFlag(1207959552) && !attackMode) {
            setFlag(1073807360);
        }

        if (GameCanvas.isKeyDown(directionKey(true))) {
            return;
        }

        // Releasing forward goes to state 18 after a latched run, and to state 0 otherwise.
        if (!attackMode && hasFlag(1073807360)) {
            setState(18);
        } else {
            setState(0);
        }
    }

    /**
     * Platform movement for state 10. updateFlags starts at 0, and anims that move set it to 8 to
     * keep blocker separation.
     */
    private final void handleTarget() {
        updateFlags = 0;

        switch (anim) {
            // y is kept no higher than the platform top stored in attr 8203; a ceiling stops
            // vertical motion.
            case 23: {
                int minY = getAttr((short) 8203) << 8;

                if (y < minY) {
                    y = minY;
                }

                updateFlags = 8;

                if (hasFlag(1207959552) && !GameCanvas.isKeyDown(1)) {
                    nextAnim = 25;
                    return;
                }

                GameCanvas.resolveCollision(0);

                if (Sprite.blockedAbove) {
                    velY = 0;
                }
                break;
            }

            case 24:
                if (hasFlag(1207959552)) {
                    turnAround();
                    nextAnim = 25;
                }
                break;

            case 25:
                updateFlags = 8;

                // Zone 3 only (mask 8).
                if (tryAction(8)) {
                    return;
                }

                // Key 12 plays anim 24, which turns around when it ends.
                if (GameCanvas.isKeyPressed(12)) {
                    nextAnim = 24;
                    return;
                }

                // The side key behind, or a turn already latched in flag 1073742336, jumps off
                // backward: flag 1073745920 makes setState(3) skip its scan, and anim 11 is set
                // after.
                if (GameCanvas.isKeyPressed(sideKey(false)) || hasFlag(1073742336)) {
                    clearFlag(1073742336);

                    turnAround();

                    setFlag(1073745920);
                    setFlag(1073742848);

                    setState(3);

                    nextAnim = 11;

                    configure(nextAnim, (short) -1, (short) 8221);
                    return;
                }

                // The forward side key turns first (anim 24) and latches flag 1073742336, so the
                // jump above follows on a later frame.
                if (GameCanvas.isKeyPressed(sideKey(true))) {
                    nextAnim = 24;

                    setFlag(1073742336);
                    return;
                }

                if (GameCanvas.isKeyPressed(1)) {
                    nextAnim = 23;

                    clearFlag(1140850688);
                    return;
                }

                // Key 2 plays anim 26 unless the platform is gone, in which case checkPlatformLost
                // has already started a fall.
                if (GameCanvas.isKeyPressed(2)) {
                    if (checkPlatformLost()) {
                        return;
                    }

                    nextAnim = 26;

                    clearFlag(1140850688);
                    return;
                }

                if (GameCanvas.isKeyPressed(16384)) {
                    nextAnim = 63;
                }
                break;

            case 26:
                updateFlags = 8;

                if (stateTime % 5 == 0 && GameCanvas.level < 2) {
                    spawn(32, 1, hasFlag(-2147483647), 0, 0);
                }

                if (checkPlatformLost()) {
                    return;
                }

                if (!GameCanvas.isKeyDown(2)) {
                    nextAnim = 25;
                }
                break;

            case 63:
                strikeNearby(-1);

                if (hasFlag(1207959552)) {
                    nextAnim = 25;
                }
                break;

            // Anim 64 is set by performAttack; it waits for key 16384, then strikes with 10 damage
            // and plays anim 66.
            case 64:
                if (GameCanvas.isKeyPressed(16384)) {
                    strikeNearby(10);

                    cursorSprite.clearFlag(1073742080);
                    nextAnim = 66;
                }
                break;

            case 66:
                if (hasFlag(1207959552)) {
                    nextAnim = 25;
                }
                break;

            default:
                break;
        }
    }

    /**
     * interactTarget is null whenever nothing set it since the last update; that is read as having
     * left the platform, and a fall starts.
     */
    private final boolean checkPlatformLost() {
        if (interactTarget == null) {
            setState(5);

            configure(15, (short) 8214, (short) 8221);

            return true;
        }

        return false;
    }

    /**
     * After resolveCollision, a hang point takes priority, then a ceiling, which stops the climb
     * and falls; otherwise the climb ends in state 9 with anim 21.
     */
    private final void handleClimb() {
        GameCanvas.resolveCollision(0);

        if (Sprite.hangFound) {
            x = Sprite.hangX;
            y = Sprite.hangY;
            setState(6);
        } else if (Sprite.blockedAbove) {
            setFlag(1073742848);
            setState(5);
            configure(15, (short) 8214, (short) -1);
        } else if (hasFlag(1207959552)) {
            setState(9);
            nextAnim = 21;
        }
    }

    /**
     * attr 8197 records how long the jump has lasted. For its first 12 frames flag 1073758208 lets
     * tryAction take a zone 4 target without a key press.
     */
    private final void handleJump() {
        if (pendingSprite != null) {
            setState(25);
            return;
        }

        setAttr((short) 8197, stateTime);
        setFlag(1073758208);

        // An action starting ends the jump here.
        if (stateTime < 12 && tryAction(16)) {
            return;
        }

        clearFlag(1073758208);

        if (stateTime >= 12) {
            cursorSprite.clearFlag(1073742080);
        }

        // tryStartAttack returns false only while airborne with room to jump; otherwise it has
        // already chosen a new state.
        if (!tryStartAttack() && (!GameCanvas.isKeyDown(1 | sideKey(true)) || hasFlag(1207959552))) {
            // Halves velX in place; the fall then starts with that half speed and only downward
            // vertical speed, restored after setState and setAnimation.
            int savedVelX = velX >>= 1;
            int savedVelY = velY > 0 ? velY : 0;

            setState(5);

            updateFlags |= 8;
            setAnimation(nextAnim);

            velX = savedVelX;
            velY = savedVelY;
        }
    }

    /**
     * A platform under interactTarget with anim 2 is taken at once; otherwise an open jump gives
     * false while airborne, or state 21 once on ground; a blocked jump falls.
     */
    private final boolean tryStartAttack() {
        GameCanvas.resolveCollision(0);

        if (interactTarget != null && interactTarget.anim == 2) {
            x = interactTarget.x;
            y = interactTarget.y;

            setState(27);
        } else if (Sprite.canJump && !Sprite.blockedAbove && !Sprite.backBlocked) {
            // In the air with room to jump, no state changes and false comes back.
            if (!Sprite.onGround) {
                return false;
            }

            setState(21);

            configure(nextAnim, (short) -1, (short) 8223);
        } else {
            setState(5);
        }

        return true;
    }

    /**
     * Strike handling for state 15. target is the sprite on the facing side; a landed strike sets
     * flag 1074266112, which the combo below needs.
     */
    private final void handleAim() {
        Sprite target = hasFlag(-2147483647) ? leftSprite : rightSprite;

        updateFlags |= 1;

        // Sprite.hitResult is -1 after a refused hit, which against a type 2 target plays anim 31
        // instead.
        if (strikeNearby(-1)) {
            setFlag(1074266112);
        } else if (Sprite.hitResult == -1 && target != null && target.type == 2 && anim != 31) {
            nextAnim = 31;
            return;
        }

        // The primary mode reacts to the target: its anim 21, or anim 12 before frame 5, leads to
        // state 30; key 1 blocks; a back jump key jumps.
        if (!isSecondary && target != null) {
            if (target.anim == 21 || target.anim == 12 && target.frame < 5) {
                setState(30);
                return;
            }

            if (GameCanvas.isKeyPressed(1)) {
                setState(12);
                return;
            }

            if (GameCanvas.isKeyPressed(sideKey(false)) || GameCanvas.isKeyDoubled(directionKey(false))) {
                setState(3);
                return;
            }
        }

        // When the animation ends, the combo continues only with a press from the click window
        // (flag 1082130432) and a live target; each other path returns to state 1.
        if (hasFlag(1207959552)) {
            handled: {
                // The labelled block lets each branch skip the fallbacks while still reaching the
                // flag clearing below.
                if (hasFlag(1082130432) && target != null && target.health > 0) {
                    if (!isSecondary) {
                        if (anim == 94) {
                            nextAnim = anim + 1;

                            queueAction(nextAnim);
                        } else {
                            if (hasFlag(1074266112)) {
                                int grabAnim = -1;

                                // After a hit, type 1 and 3 targets are grabbed: actionSprite is
                                // set, state 31 starts, and the target enters state 27 with anim
                                // 12 or 27.
                                if (target.type == 1) {
                                    nextAnim = 96;
                                    grabAnim = 12;
                                } else if (target.type == 3) {
                                    nextAnim = 97;
                                    grabAnim = 27;
                                } else if (target.type == 2) {
                                    // A type 2 target goes 117 to 118 and then to 119, changing
                                    // its own animation as the chain goes on.
                                    if (anim == 117) {
                                        nextAnim = anim + 1;

                                        queueAction(119);

                                        target.setAnimation(35);
                                        break handled;
                                    }

                                    if (anim == 118) {
                                        nextAnim = anim + 1;

                                        target.nextAnim = 36;

                                        target.enterState(27);
                                        break handled;
                                    }
                                } else if (target.type == 44) {
                                    nextAnim = 97;
                                    break handled;
                                }

                                if (grabAnim >= 0) {
                                    actionSprite = target;

                                    actionSprite.clearFlag(1073742080);

                                    setState(31);

                                    GameCanvas.showMessage(69);
                                    actionSprite.nextAnim = grabAnim;

                                    actionSprite.enterState(27);

                                    actionSprite.setFlag(1140850688);
                                    break handled;
                                }
                            }

                            // Type 28 runs a chain 95, 117, 118, 119, opening a click window for
                            // each next step, and returns to state 1 after the last.
                            if (target.type == 28) {
                                if (anim == 95) {
                                    nextAnim = 117;
                                    queueAction(118);
                                } else if (nextAnim == 117) {
                                    nextAnim = 118;
                                    queueAction(119);
                                } else if (nextAnim == 118) {
                                    nextAnim = 119;
                                } else {
                                    setState(1);
                                    configure(nextAnim, (short) 8214, (short) -1);
                                    GameCanvas.clearMessage();
                                }
                            } else {
                                setState(1);
                                configure(nextAnim, (short) 8214, (short) -1);
                                GameCanvas.clearMessage();
                            }
                        }
                    } else if (hasFlag(1074266112)) {
                        // The secondary mode needs a landed strike: anim 98 advances to 99, and
                        // after that the target's type chooses the grab.
                        if (anim == 98) {
                            nextAnim = anim + 1;

                            queueAction(nextAnim);
                        } else if (hasFlag(1074266112)) {
                            if (target.type == 1 || target.type == 2) {
                                int subState;

                                // Types 1 and 2 are grabbed through state 31; the held sprite
                                // enters state 27 with anim 39 for type 2 and 26 for type 1.
                                if (target.type == 2) {
                                    subState = 39;
                                } else {
                                    subState = 26;
                                }

                                nextAnim = 100;

                                GameCanvas.showMessage(70);

                                actionSprite = target;

                                actionSprite.clearFlag(1073742080);
                                setState(31);

                                actionSprite.nextAnim = subState;

                                actionSprite.enterState(27);
                                actionSprite.setFlag(1140850688);
                            } else if (target.type == 3) {
                                actionSprite = target;
                                actionSprite.clearFlag(1073742080);

                                // A type 3 target under 20 health starts the prompt sequence of
                                // state 26 with anim 101; a stronger one gets anim 106 while it
                                // shows anim 29.
                                if (target.health < 20) {
                                    nextAnim = 101;

                                    actionSprite.setAttr((short) 8196, 7);

                                    actionSprite.enterState(12);

                                    setState(26);
                                } else {
                                    nextAnim = 106;

                                    updateFlags &= ~4;
                                    actionSprite.nextAnim = 29;

                                    actionSprite.enterState(27);
                                }
                            } else if (target.type == 44) {
                                nextAnim = 106;
                            } else {
                                setState(1);
                                configure(nextAnim, (short) 8214, (short) -1);

                                GameCanvas.clearMessage();
                            }
                        } else {
                            setState(1);
                            configure(nextAnim, (short) 8214, (short) -1);

                            GameCanvas.clearMessage();
                        }
                    } else {
                        setState(1);
                        configure(nextAnim, (short) 8214, (short) -1);

                        GameCanvas.clearMessage();
                    }
                } else {
                    setState(1);
                    configure(nextAnim, (short) 8214, (short) -1);

                    GameCanvas.clearMessage();
                }
            }

            // Both flags are cleared after any ending, so the next step needs a new hit and a new
            // press.
            clearFlag(1074266112);
            clearFlag(1082130432);
        }
    }

    /**
     * Checks the left side sprite first, then the right, and hits at most one per call. A negative
     * damage is replaced by a value from randomRange(2, 9).
     */
    private final boolean strikeNearby(int damage) {
        if (damage < 0) {
            damage = GameCanvas.randomRange(2, 9);
        }

        // Box 2 of this sprite is tested against box 1 of each side sprite.
        getBounds(2, Sprite.boundsA);

        if (leftSprite != null) {
            leftSprite.getBounds(1, Sprite.boundsB);

            // When the target's type has bit 8 in GameCanvas.spriteFlags, the hit also needs a
            // clear line from the target, offset by its attr 8221, to this sprite.
            if (GameCanvas.intersects(Sprite.boundsA, Sprite.boundsB)
                    && (0 == (8 & GameCanvas.spriteFlags[leftSprite.type])
                            || GameCanvas.lineClear(leftSprite.x >> 8, (leftSprite.y >> 8) + leftSprite.getAttr((short) 8221), x >> 8, y >> 8))) {
                hitSprite = leftSprite;
                return leftSprite.performAttack(this, damage);
            }
        }

        if (rightSprite != null) {
            rightSprite.getBounds(1, Sprite.boundsB);

            if (GameCanvas.intersects(Sprite.boundsA, Sprite.boundsB)
                    && (0 == (8 & GameCanvas.spriteFlags[rightSprite.type])
                            || GameCanvas.lineClear(rightSprite.x >> 8, (rightSprite.y >> 8) + rightSprite.getAttr((short) 8221), x >> 8, y >> 8))) {
                hitSprite = rightSprite;
                return rightSprite.performAttack(this, damage);
            }
        }

        return false;
    }

    /**
     * State 25. stateTime wraps every 10 frames, so the frame checks in anim 53 repeat instead of
     * passing once.
     */
    private final void handleApproach() {
        // Worked example: stateTime was set to 0 by setState, updateState raises it to 1, and the
        // modulo keeps it in 0 to 9.
        stateTime %= 10;

        switch (anim) {
            case 23:
            case 25:
            case 26: {
                GameCanvas.resolveCollision(0);

                // Anims 23, 25 and 26 end on landing in state 0; a zone 3 target can interrupt.
                if (Sprite.onGround) {
                    targetSprite = null;
                    setState(0);
                    break;
                }

                if (tryAction(8)) {
                    targetSprite = null;
                    return;
                }

                // Holding key 1 moves with anim 23; reaching the target's height re-enters state
                // 25 with it as the pending sprite.
                if (GameCanvas.isKeyDown(1)) {
                    nextAnim = 23;

                    if (y <= targetSprite.y) {
                        pendingSprite = targetSprite;
                        targetSprite = null;
                        setState(25);
                    }
                    break;
                }

                if (GameCanvas.isKeyDown(2)) {
                    nextAnim = 26;
                    break;
                }

                nextAnim = 25;
                break;
            }

            // Anim 53 strikes with damage 99 every frame, and flag 1074003968 is cleared each
            // frame so it lasts only for the frame that sets it.
            case 53: {
                strikeNearby(99);

                clearFlag(1074003968);

                // With barrierFlag, the exit starts by itself on frame 1 unless a turn is latched,
                // choosing by facing (attr 8195 = 1) and setting the linked sprite, found through
                // attr 8205, to anim 10.
                if (barrierFlag) {
                    if (stateTime == 1 && !hasFlag(1073742336)) {
                        setFlag(1073872896);
                        setAttr((short) 8195, 1);

                        if (hasFlag(1073750016)) {
                            Sprite linked = GameCanvas.objects[GameCanvas.objectSlots[getAttr((short) 8205)]];

                            linked.setFlag(1140850688);
                            linked.setAnimation(10);
                        }
                    }
                } else {
                    // Without a barrier, key 97 records the pressed key as the exit direction, and
                    // key 12 latches a turn.
                    if (GameCanvas.isKeyPressed(97)) {
                        setAttr((short) 8195, GameCanvas.lastPressed);
                        setFlag(1073872896);
                    }

                    if (GameCanvas.isKeyPressed(12)) {
                        setFlag(1073742336);
                    }
                }

                // With flag 1073750016, frame 3 switches to anim 62 and restarts the count, so the
                // frame 4 exit below happens only without that flag.
                if (hasFlag(1073872896)) {
                    if (stateTime == 3 && hasFlag(1073750016)) {
                        stateTime = 0;
                        clearFlag(1140850688);

                        nextAnim = 62;
                    }

                    // Frame 4 leaves with anim 54, stepping 24 px toward the exit side.
                    if (stateTime == 4) {
                        clearFlag(1140850688);

                        nextAnim = 54;

                        stateTime = 0;

                        short exitKey = getAttr((short) 8195);

                        // attr 8195 = 1 chooses by facing: 32 when the facing flag is set, 64
                        // otherwise.
                        if (exitKey == 1) {
                            exitKey = hasFlag(-2147483647) ? (short) 32 : (short) 64;
                        }

                        // Key 32 means facing toward smaller x: the sprite turns to match and
                        // moves -24 px; key 64 moves +24 px.
                        if (exitKey == 32 != hasFlag(-2147483647)) {
                            turnAround();
                        }

                        x += (exitKey == 32 ? -24 : 24) << 8;
                        setFlag(1073742848);
                    }
                }

                // A latched turn on frame 6 restarts anim 53 and skips 6 frames; flag 1074003968
                // stops update from restarting the animation again because of the turn.
                if (stateTime == 6 && hasFlag(1073742336)) {
                    clearFlag(1073742336);

                    turnAround();
                    setAnimation(53);

                    for (int step = 0; step < 6; step++) {
                        advanceFrame();
                    }

                    setFlag(1074003968);
                }

                // Key 2 without a barrier either follows the pending sprite down with anim 26,
                // when its attr 16397 is 1, or drops away (16 - attr 8221) px lower.
                if (GameCanvas.isKeyPressed(2) && !barrierFlag) {
                    if (pendingSprite.getAttr((short) 16397) == 1) {
                        targetSprite = pendingSprite;

                        y = targetSprite.y;

                        nextAnim = 26;
                        break;
                    }

                    clearFlag(1074003968);

                    setState(5);
                    setAnimation(15);

                    y += 16 - getAttr((short) 8221) << 8;
                }
                break;
            }

            case 54:
                // processInput runs only after frame 4 and, when it handled something, skips the
                // secondary mode's engage.
                if (!(stateTime > 4 && processInput()) && isSecondary && GameCanvas.isKeyPressed(16384)) {
                    tryEngage(null);
                }

                // When the exit animation ends, the sprite falls with bits 1 and 8 on and anim 16.
                if (hasFlag(1207959552)) {
                    setState(5);

                    updateFlags |= 9;

                    nextAnim = 16;

                    configure(nextAnim, (short) 8214, (short) -1);
                }
                break;

            case 62:
                if (!(stateTime > 3 && processInput()) && isSecondary && GameCanvas.isKeyPressed(16384)) {
                    tryEngage(null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Jump handling for state 3. Anims 6 and 7 take off: anim 6 goes to state 8 on a queued press,
     * and either one catches a hang point.
     */
    private final void handleSwing() {
        switch (anim) {
            case 6:
                // Anim 6 with a press from the click window becomes the strike of state 8;
                // otherwise it runs the take-off checks of anim 7.
                if (hasFlag(1082130432)) {
                    setState(8);
                    return;
                }
                // falls through
            case 7:
                GameCanvas.resolveCollision(0);

                if (Sprite.hangFound) {
                    x = Sprite.hangX;
                    y = Sprite.hangY;

                    setState(6);
                    return;
                }

                // Take-off continues into the flight anim, 8 after 6 and 9 after 7, restarting
                // stateTime and marking offGround.
                if (hasFlag(1207959552)) {
                    nextAnim = anim == 6 ? 8 : 9;

                    updateFlags |= 1;
                    stateTime = 0;

                    offGround = true;
                }
                break;

            // Flight anims: processInput handles landings and catches first. The primary mode can
            // chain into state 11 while key 1 or the forward side key is held and velY has not
            // turned downward.
            case 8:
            case 9:
            case 10:
            case 11:
            case 132:
                offGround = true;

                if (processInput()) {
                    break;
                }

                if (!isSecondary) {
                    if (GameCanvas.isKeyDown(1 | sideKey(true)) && Sprite.canJump && velY <= 0) {
                        setState(11);
                        return;
                    }

                    // Key 97 latches flag 1090519040, which lets processInput vault over a wall
                    // without a key press that frame.
                    if (GameCanvas.isKeyPressed(97)) {
                        setFlag(1090519040);
                    }
                    break;
                }

                if (GameCanvas.isKeyPressed(16384)) {
                    tryEngage(null);
                }
                break;

            // Attack-mode jump: when it ends it goes to state 1 on ground, or falls with
            // attackMode cleared.
            case 58:
                if (anim == 58) {
                    updateFlags |= 2;
                } else {
                    updateFlags |= 1;
                }

                if (hasFlag(1207959552)) {
                    GameCanvas.resolveCollision(0);

                    if (Sprite.onGround) {
                        setState(1);
                        break;
                    }

                    attackMode = false;

                    setState(5);
                    configure(15, (short) 8214, (short) -1);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns a pixel x to line up on, -2 after entering state 25 itself, -3 for a sprite ahead
     * within 80 px, and -1 otherwise.
     */
    private final int scanNearby() {
        Sprite nearby = findSprite(21, 0, 176, 0, -1);

        if (nearby != null) {
            int dx = Math.abs(nearby.x - x);
            int dy = Math.abs(nearby.y - y);

            // Near box: under 32 px across (8192) and 96 px down (24576).
            if (dx < 8192 && dy < 24576) {
                // A sprite with flag -2147483640 is taken as a pending sprite at once.
                if (nearby.hasFlag(-2147483640)) {
                    pendingSprite = nearby;

                    setState(25);
                    return -2;
                }

                // A sprite facing the same way as this one, and in front of it, gives its pixel x.
                if (nearby.facing() == facing() && isFacing(nearby)) {
                    return nearby.x >> 8;
                }
            } else if (hasFlag(-2147483647) == nearby.x < x && dx < 20480 && dy < 20480) {
                // Outside the near box, a sprite on the faced side within 80 px (20480) on both
                // axes gives -3.
                return -3;
            }
        }

        return -1;
    }

    /**
     * State 18, anim 39. Bit 1 and tryAction run first; forward momentum stops at a wall unless at
     * an edge.
     */
    private final void handleFollow() {
        GameCanvas.resolveCollision(0);
        updateFlags |= 1;

        if (tryAction(isSecondary ? 34 : 1)) {
            return;
        }

        if (anim == 39) {
            // velX is zeroed when blocked in front and not on an edge.
            if (velX != 0 && Sprite.frontBlocked && !Sprite.onEdge) {
                velX = 0;
            }

            if (GameCanvas.isKeyPressed(sideKey(true) | 1)) {
                if (!isSecondary && !attackMode && Sprite.climbable) {
                    setState(19);
                } else {
                    setFlag(1073745920);
                    setState(3);
                    nextAnim = 10;
                    updateFlags |= 1;
                }
                return;
            }

            if (GameCanvas.isKeyPressed(2)) {
                setState(4);
                nextAnim = 20;
                return;
            }

            if (GameCanvas.isKeyPressed(16384)) {
                if (!isSecondary || !tryEngageNearest()) {
                    setState(15);
                }
            } else if (hasFlag(1207959552)) {
                setState(0);
            }

            // Holding backward latches flag 1073742336 (cleared by setState); on frame 3 it turns
            // into a run the other way.
            if (GameCanvas.isKeyDown(directionKey(false))) {
                setFlag(1073742336);
            }

            // Only frame 3 checks the latch, so a later backward press does not turn.
            if (stateTime == 3 && hasFlag(1073742336)) {
                turnAround();
                setState(2);
            }
        }
    }

    /**
     * Each call with flag 1207959552 set moves the path point 30 px toward targetSprite, measured
     * from this sprite's x and y plus attr 8217 px; the dive in state 24 begins when a step
     * reaches the remaining gap, or at once when immediate.
     */
    private final void moveToward(boolean immediate) {
        if (hasFlag(1207959552) || immediate) {
            int destX = targetSprite.x;
            int destY = targetSprite.y;

            int startX = x;
            int startY = y + (getAttr((short) 8217) << 8);

            // Both coordinates at 0 or below (the -1 from tryEngage, or 0 after arrival) restart
            // the path from the current position.
            if (pathStartX <= 0 && pathStartY <= 0) {
                pathStartX = startX;
                pathStartY = startY;
            }

            int dx = destX - startX;
            int dy = destY - startY;

            int angle = GameCanvas.atan2(dx, dy);

            int stepLength = 30;

            // Steps are 30 px long, split by the angle from GameCanvas.atan2.
            int stepX = GameCanvas.cos(stepLength << 8, angle);
            int stepY = GameCanvas.sin(stepLength << 8, angle);

            // The dive starts when either step component reaches the gap left on its axis.
            if (Math.abs(stepX) >= Math.abs(pathStartX - destX) || Math.abs(stepY) >= Math.abs(pathStartY - destY) || immediate) {
                pathStartX = 0;
                pathStartY = 0;

                setState(24);

                if (hasFlag(-2147483647) != dx < 0) {
                    turnAround();
                }

                // The dive speed is 20 px per frame (5120) along the same angle.
                velX = GameCanvas.cos(5120, angle);
                velY = GameCanvas.sin(5120, angle);

                // attr 8198 is the trip length in frames, from the larger speed component: a 100
                // px horizontal gap at 20 px a frame gives 25600 / 5120 = 5.
                setAttr((short) 8198, Math.abs(velX) > Math.abs(velY) ? dx / velX : dy / velY);
                return;
            }

            pathStartX += stepX;
            pathStartY += stepY;
        }
    }

    /**
     * A type 24 sprite on the faced side within 64 px across and up to 160 px above is held in
     * state 29. If the faced sprite is closer than the nearest target, false comes back without
     * engaging.
     */
    private final boolean tryEngageNearest() {
        Sprite nearest = findNearestTarget();
        Sprite facingSprite = hasFlag(-2147483647) ? leftSprite : rightSprite;

        if (facingSprite != null) {
            // dx is made positive, but dy keeps its sign, so only a sprite above this one (dy > 0)
            // counts.
            if (facingSprite.type == 24) {
                int dx = x - facingSprite.x >> 8;
                int dy = y - facingSprite.y >> 8;

                if (dx < 0) {
                    dx = -dx;
                }

                if (dx < 64 && dy > 0 && dy < 160) {
                    targetSprite = facingSprite;

                    targetSprite.setFlag(1073742080);

                    if (targetSprite.anim == 14) {
                        targetSprite.setAnimation(14);
                    } else {
                        targetSprite.setAnimation(16);
                    }

                    setState(29);
                    return true;
                }
            } else if (nearest != null
                    && GameCanvas.approxDistance(x - facingSprite.x, y - facingSprite.y) < GameCanvas.approxDistance(x - nearest.x, y - nearest.y)) {
                return false;
            }
        }

        if (nearest == null) {
            return false;
        }

        return tryEngage(nearest);
    }

    /**
     * Scales atan2's 256 steps to degrees and subtracts from 360: an atan2 result of 64 gives 90,
     * so 270 comes back.
     */
    private final int angleDegrees(int dx, int dy) {
        return 360 - GameCanvas.atan2(dx, dy) * 360 / 256;
    }

    /**
     * Picks an anim from 42 to 47 for the dive by the angle to the target, in bands of 10 degrees.
     */
    private final int selectAttackFrame() {
        int dx = x - targetSprite.x >> 8;
        int dy = y - targetSprite.y >> 8;

        // A target less than 10 px above this sprite, or below it, gives anim 46 at once.
        if (dy < 10) {
            return 46;
        }

        // Mirroring dx makes the angle relative to the facing direction.
        if (hasFlag(-2147483647)) {
            dx = -dx;
        }

        int angle = angleDegrees(dx, dy);

        // Worked example: 275 degrees passes none of the checks for 300, 290 and 280 but passes
        // the one for 270, giving anim 44.
        if (angle > 300) {
            return 47;
        }

        if (angle > 290) {
            return 46;
        }

        if (angle > 280) {
            return 45;
        }

        if (angle > 270) {
            return 44;
        }

        if (angle > 260) {
            return 43;
        }

        return 42;
    }

    /**
     * Turns toward the target before returning anim 50.
     */
    private final int selectRetreatFrame() {
        faceDirection(-(x - targetSprite.x >> 8));
        return 50;
    }

    /**
     * Without a given target the nearest one is used. A blocked line of sight gives false with no
     * change.
     */
    private final boolean tryEngage(Sprite target) {
        if (target == null) {
            target = findNearestTarget();
        }

        if (target == null) {
            return false;
        }

        // Needs a clear line between the two sprites' positions.
        if (!GameCanvas.lineClear(target.x >> 8, target.y >> 8, x >> 8, y >> 8)) {
            return false;
        }

        faceDirection(target.x - x);

        // -1 makes the next moveToward start the path from the current position.
        pathStartX = -1;
        pathStartY = -1;

        targetSprite = target;
        setState(23);
        return true;
    }

    /**
     * Considers only type 21. With offGround the box is 112 px and may reach below, and the
     * last target id is skipped. Otherwise the box is 156 px, only targets above count, and
     * lastTargetId is reset to -1.
     */
    private final Sprite findNearestTarget() {
        Sprite nearest = null;
        int bestDistance = Integer.MAX_VALUE;
        int range = offGround ? 112 : 156;
        int maxBelow = offGround ? range : 0;

        lastTargetId = offGround ? lastTargetId : -1;

        // Walks GameCanvas's active object list through nextObject until a negative slot. On equal
        // distance the first one found is kept.
        for (int slot = GameCanvas.firstActive; slot >= 0; slot = GameCanvas.nextObject[slot]) {
            Sprite candidate = GameCanvas.objects[slot];

            if (candidate.type == 21 && candidate.id != lastTargetId) {
                int dx = candidate.x - x >> 8;
                int dy = candidate.y - y >> 8;

                // Worked example, on the ground: a candidate 50 px above has dy = -50 and counts;
                // one 10 px below has dy = 10, which is not under 0, and is skipped.
                if (dx > -range && dx < range && dy > -range && dy < maxBelow) {
                    int distance = GameCanvas.approxDistance(dx, dy);

                    if (distance < bestDistance) {
                        nearest = candidate;
                        bestDistance = distance;
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Only in states 0 and 1, and only the neighbour behind, when it sits in state 27; tryAction
     * uses it as zone -1.
     */
    private final Sprite findGrabbableNeighbour() {
        if (state != 0 && state != 1) {
            return null;
        }

        // Behind is rightNeighbour when the facing flag is set.
        Sprite neighbour = hasFlag(-2147483647) ? rightNeighbour : leftNeighbour;

        if (neighbour != null && neighbour.state == 27) {
            return neighbour;
        }

        return null;
    }

    /**
     * Worked example: forward while not flipped gives key 8, forward while flipped gives key 4,
     * and backward the reverse.
     */
    private final int directionKey(boolean forward) {
        return forward ^ hasFlag(-2147483647) ? 8 : 4;
    }

    /**
     * Same idea for the side keys: forward while not flipped gives 64, forward while flipped gives
     * 32.
     */
    private final int sideKey(boolean forward) {
        return forward != hasFlag(-2147483647) ? 64 : 32;
    }

    /**
     * Returns false only to keep hanging. With flag 1073774592 set and key 1 not pressed, the
     * sprite stays while key 2 is up and the tile 2 px ahead and 2 px below y has a value of 10 or
     * more; otherwise it drops. Without that flag, or with key 1, it climbs through state 7 with
     * anim 18.
     */
    private final boolean tryLeaveHang() {
        if (hasFlag(1073774592) && !GameCanvas.isKeyPressed(1)) {
            // The tile is read at ((x >> 8) ± 2) / 16 and ((y >> 8) + 2) / 16, in 16 px tiles.
            if (!GameCanvas.isKeyPressed(2)
                    && Sprite.tileAt(((x >> 8) + (hasFlag(-2147483647) ? -2 : 2)) / 16, ((y >> 8) + 2) / 16) >= 10) {
                return false;
            }

            setState(5);

            // Worked example: y at 100 px gives (100 + 64) / 16 * 16 = 160 px, a drop of 64 px
            // rounded down to a tile line.
            y = ((y >> 8) + 64) / 16 * 16 << 8;

            configure(15, (short) 8214, (short) -1);

            return true;
        }

        // Anim 18 climbs; if state 7 then finds no room, it switches to anim 19 and back to state
        // 6.
        setAttr((short) 8193, 18);

        setState(7);
        return true;
    }

    /**
     * Shared airborne handling; true means the frame is already handled. The order gives priority
     * to a zone 2 action, a platform, a pending sprite, a hazard, a hang point, a vault, and then
     * landing.
     */
    private final boolean processInput() {
        // Flag 1073758208 lets tryAction take a zone 2 target without a key press; it is cleared
        // again when nothing is taken.
        setFlag(1073758208);

        if (tryAction(4)) {
            return true;
        }

        clearFlag(1073758208);

        // Whenever a platform is present, true comes back even when none of the branches below
        // apply.
        if (interactTarget != null) {
            // Anim 0 is a rail (state 33), anim 2 a platform to ride (state 27) and anim 1 a
            // vertical platform (state 10); each branch waits more than 3 frames before
            // re-entering the state just left.
            if (interactTarget.anim == 0 && (previousState != 33 || stateTime > 3)) {
                y = interactTarget.y;
                GameCanvas.getObjectBounds(interactTarget.id, Sprite.boundsA);

                setAttr((short) 8203, Sprite.boundsA[0]);
                setAttr((short) 8204, Sprite.boundsA[2]);

                setAttr((short) 8206, interactTarget.y >> 8);

                if (x < Sprite.boundsA[0] << 8) {
                    x = Sprite.boundsA[0] << 8;
                } else if (x > Sprite.boundsA[2] << 8) {
                    x = Sprite.boundsA[2] << 8;
                }

                setState(33);
            } else if (interactTarget.anim == 2 && (previousState != 27 || stateTime > 3)) {
                x = interactTarget.x;
                y = interactTarget.y;

                faceDirection(interactTarget.facing());

                setState(27);
            } else if (interactTarget.anim == 1 && (previousState != 10 || stateTime > 3)) {
                x = interactTarget.x;

                setState(10);

                int minY = interactTarget.getAttr((short) 16391) << 8;

                if (y < minY) {
                    y = minY;
                }
            }

            // Returning true here stops the hazard, hang and landing checks for this frame.
            return true;
        }

        // In state 24 only the dive's own target may be taken as a pending sprite.
        if (pendingSprite != null && (state != 24 || pendingSprite == targetSprite)) {
            setState(25);
            return true;
        }

        GameCanvas.resolveCollision(0);

        if (Sprite.inHazard) {
            performAttack(this, health);
            nextAnim = 41;

            return true;
        }

        // A hang point is caught when falling under 32 px a frame (8192), and at least 6 frames
        // after leaving state 6.
        if (Sprite.hangFound && (previousState != 6 || stateTime > 5) && velY < 8192) {
            cursorSprite.clearFlag(1073742080);

            x = Sprite.hangX;
            y = Sprite.hangY;

            setState(6);

            return true;
        }

        if (Sprite.touchingWall) {
            velX = 0;

            // A vault needs the primary mode, a slow fall, a fall that began moving (flag
            // 1073742848), key 1, the back side key or the latched flag 1090519040, and
            // Sprite.canVault.
            if (!isSecondary && velY < 8192 && hasFlag(1073742848)
                    && (GameCanvas.isKeyPressed(1 | sideKey(false)) || hasFlag(1090519040)) && Sprite.canVault) {
                setState(9);

                configure(22, (short) 8214, (short) -1);

                return true;
            }
        }

        // Landing from a offGround state either takes a ledge or goes to state 21, where fall
        // damage is applied.
        if (offGround && Sprite.onGround) {
            // A ledge is taken when slow and either side is open; otherwise landing in state 21
            // applies fall damage.
            if (Sprite.ledgeFound && (!Sprite.backBlocked && !Sprite.onEdge || !Sprite.frontBlocked) && velY < 8192) {
                x = Sprite.ledgeX;
                y = Sprite.ledgeY;

                faceDirection(Sprite.ledgeFacing);

                setAttr((short) 8193, 19);

                setState(7);

                clearFlag(1073774592);
            } else {
                setState(21);
            }

            return true;
        }

        // A ceiling stops upward motion but does not end the state.
        if (Sprite.blockedAbove && velY < 0) {
            velY = 0;
        }

        return false;
    }

    /**
     * State 6. Key 97 while hanging jumps through state 9 with anim 21, setting flag 1073742080 so
     * case 9 picks anim 11.
     */
    private final void handleHang() {
        if (!tryLeaveHang()) {
            // Reached only when tryLeaveHang chose to keep hanging.
            if (GameCanvas.isKeyPressed(97)) {
                cameraPlacement = 1549;

                setState(9);
                configure(21, (short) -1, (short) 8223);

                setFlag(1073742080);
            }
        } else {
            clearFlag(1073774592);
        }
    }

    /**
     * Returns true only when health was taken. Sprite.hitResult becomes -1 when the hit is
     * refused, blocked or met an already dead sprite, and also on an ordinary death. Any hit that
     * gets through ends in state 16, with offGround kept.
     */
    final boolean performAttack(Sprite source, int damage) {
        Sprite.hitResult = 1;

        if (health <= 0) {
            Sprite.hitResult = -1;
            return false;
        }

        // During states 17 and 26 only actionSprite can hit this sprite.
        if (state != 17 && state != 26 || source == actionSprite) {
            boolean absorbed = false;

            // Type 23 sources skip both the block and the cooldown check.
            if (source.type != 23) {
                if (state == 12) {
                    if (isFacing(source)) {
                        // A blocked type 3 hit still deals 2 damage but never kills: health 2
                        // drops to 1, and health 1 takes 0.
                        if (source.type == 3) {
                            damage = 2;

                            if (damage >= health) {
                                damage = health - 1;
                            }
                        } else {
                            damage = 0;
                        }

                        GameCanvas.playSound(8);

                        setAnimation(isSecondary ? 124 : 31);

                        setFlag(1140850688);
                        spawn(14, 16, !hasFlag(-2147483647), 0, -9728);

                        absorbed = true;
                        Sprite.hitResult = -1;
                    }
                } else if (cooldown > 0 && source != this) {
                    // Outside state 12, an active cooldown refuses every hit from another sprite.
                    return false;
                }
            }

            // In state 21 or anim 120, damage still lands but the current state and animation are
            // kept.
            if (state == 21) {
                absorbed = true;
            } else if (anim == 120) {
                absorbed = true;
            }

            if (source != this) {
                faceToward(source);
            }

            // A type 16 source stops this sprite and pulls it to the grab position.
            if (source.type == 16) {
                stopMotion();
                x = grabPositionFor(source);
            }

            // Any damage restarts a 15-frame cooldown and clamps health at 0.
            if (damage > 0) {
                cooldown = 15;

                health -= damage;

                if (health < 0) {
                    health = 0;
                }

                GameCanvas.hudDirty = true;

                GameCanvas.hudEntity.setFlag(1073758208);
            }

            nextAnim = anim;

            if (health > 0) {
                if (absorbed) {
                    return damage > 0;
                }

                // Hits on a platform (state 10) play anim 72, except type 4 sources, which get
                // anim 64 when the source shows anim 17 and no new reaction while already in anim
                // 64.
                if (state == 10) {
                    if (source.type == 4) {
                        if (anim == 64) {
                            clearFlag(1140850688);

                            return true;
                        }

                        if (source.anim == 17) {
                            updateFlags &= ~8;

                            clearFlag(1140850688);

                            setAnimation(64);

                            return true;
                        }

                        nextAnim = 72;
                    } else {
                        nextAnim = 72;
                    }
                } else if (state != 26 && state != 40) {
                    // Rail hits play 70, hits in state 4 play 38, airborne hits 37, and ground
                    // hits 35 or 36 by mode; states 26 and 40 play 60.
                    if (state == 33) {
                        updateFlags &= ~2;

                        nextAnim = 70;
                    } else if (state == 4) {
                        nextAnim = 38;
                    } else if (offGround) {
                        nextAnim = 37;
                    } else {
                        nextAnim = !attackMode | isSecondary ? 35 : 36;

                        updateFlags |= 4;
                    }
                } else {
                    nextAnim = 60;
                }
            } else {
                // Death anim: 122 in state 36 or from a type 40 source, 71 on a platform or rail,
                // 41 otherwise; only that last case sets hitResult to -1.
                if (state == 36) {
                    nextAnim = 122;
                } else if (source.type == 40) {
                    nextAnim = 122;
                } else if (state == 10) {
                    nextAnim = 71;
                } else if (state == 33) {
                    nextAnim = 71;
                } else {
                    nextAnim = 41;

                    Sprite.hitResult = -1;
                }

                GameCanvas.playSound(1);

                setFlag(1107296256);
            }

            // A death uses configure with attr 8223; a survivable hit only changes the animation.
            if (health <= 0) {
                configure(nextAnim, (short) -1, (short) 8223);
            } else {
                setAnimation(nextAnim);
            }

            targetSprite = null;

            // setState clears offGround. Restoring it lets handleRecovery and processInput
            // still treat an airborne hit as airborne.
            boolean wasOffGround = offGround;

            setState(16);

            offGround = wasOffGround;
            GameCanvas.followCamera = true;

            return damage > 0;
        }

        Sprite.hitResult = -1;
        return false;
    }

    /**
     * State 16. flag 1207959552 ends most reactions; anim 60 also keeps the ground checks on.
     */
    private final void handleRecovery() {
        updateFlags |= 2;

        boolean finished = hasFlag(1207959552);

        switch (anim) {
            case 60:
                updateFlags |= 4;
                // falls through
            case 35:
            case 36:
                if (finished) {
                    setState(0);
                    return;
                }
                break;

            // Anim 37 is an airborne hit: landing alive goes to state 21, which measures fall
            // damage from the earlier attr 8194, and landing dead plays anim 41.
            case 37:
                GameCanvas.resolveCollision(0);

                if (Sprite.onGround) {
                    if (health > 0) {
                        setState(21);
                        break;
                    }

                    nextAnim = 41;
                    Sprite.hitResult = -1;
                    break;
                }

                // From frame 5 on, processInput can catch a ledge, hang point or platform during
                // the fall.
                if (health > 0 && stateTime > 4) {
                    processInput();
                }
                break;

            case 38:
                if (finished) {
                    setState(4);
                }
                break;

            case 70:
                if (hasFlag(1207959552)) {
                    setState(33);
                }
                break;

            case 72:
                if (hasFlag(1207959552)) {
                    setState(10);
                }
                break;

            // Any other anim is a death: motion stops, the sprite settles on the ground with anim
            // 41, and GameCanvas moves to state 24 only when flag 1207959552 is set on exactly
            // frame 30.
            default:
                accelX = 0;
                velX = 0;

                if (velY > 0) {
                    GameCanvas.resolveCollision(0);

                    if (Sprite.onGround) {
                        velY = 0;
                        accelY = 0;

                        nextAnim = 41;
                    }
                }

                if (finished && stateTime == 30) {
                    GameCanvas.setState(24);
                }

                // Top byte 3 of cameraOverride holds the horizontal camera target still for this
                // frame.
                cameraOverride |= 0x3000000;
                break;
        }
    }

    /**
     * Plays out the action chosen in state 17, keyed by anim; finished is flag 1207959552.
     */
    private final void handleAction() {
        boolean finished = hasFlag(1207959552);

        switch (anim) {
            case 42:
                // Zone 5: after the attr 8198 frames of the dive, the sprite lands on the target,
                // plays anim 85, and puts the target into state 12 with attr 8196 = 3.
                if (stateTime >= getAttr((short) 8198)) {
                    x = targetSprite.x;
                    y = targetSprite.y;

                    targetSprite = null;
                    nextAnim = 85;

                    setAnimation(nextAnim);

                    actionSprite.turnAround();
                    actionSprite.setAttr((short) 8196, 3);
                    actionSprite.enterState(12);

                    GameCanvas.playSound(9);
                }
                break;

            case 74:
                // Zone 2 waits 12 frames instead of 4 when GameCanvas.powerMode is set.
                if (stateTime >= (GameCanvas.powerMode ? 12 : 4)) {
                    // A type 3 target sets the flag and anim 81 directly and runs this method
                    // again, so the anim 81 ending below runs in the same frame.
                    if (actionSprite.type == 3) {
                        setFlag(1207959552);

                        anim = 81;

                        handleAction();
                        return;
                    }

                    nextAnim = 75;

                    setAnimation(nextAnim);

                    // Lines up vertically with the target's attr 8221 offset, deals 99 damage and
                    // counts it in scores[3].
                    y = actionSprite.y + (actionSprite.getAttr((short) 8221) << 8);

                    GameCanvas.playSound(9);

                    actionSprite.performAttack(this, 99);

                    GameCanvas.scores[3]++;
                }
                break;

            case 75:
                // When anim 75 ends, a sprite ahead (-3) leads to a jump, -2 means scanNearby
                // already entered state 25, and any other result settles with anim 76.
                if (finished) {
                    int scan = scanNearby();

                    if (scan == -3) {
                        setFlag(1073742848);

                        setFlag(1073745920);

                        setState(3);
                        nextAnim = 8;
                    } else if (scan != -2) {
                        nextAnim = 76;
                        resetPhysics();
                    }

                    GameCanvas.playSound(9);
                }
                break;

            // Stamina comes back to the per-type value in GameCanvas.spriteInfo once the action
            // ends.
            case 76:
                if (finished) {
                    stamina = GameCanvas.spriteInfo[type];

                    actionSprite = null;
                    setState(0);
                }
                break;

            // Zone 0: waits until lined up with the target or the animation ends, then plays anim
            // 78 at the grab position and puts the target into state 21.
            case 77:
                if (!isAligned(actionSprite) && !finished) {
                    break;
                }

                nextAnim = 78;

                setAnimation(nextAnim);

                x = grabPositionFor(actionSprite);

                actionSprite.enterState(21);
                GameCanvas.playSound(9);
                break;

            // When anim 78 ends, the target takes 99 damage and the sprite returns to state 1.
            case 78:
                if (finished) {
                    actionSprite.performAttack(this, 99);

                    GameCanvas.scores[3]++;

                    actionSprite = null;

                    setState(1);
                    configure(nextAnim, (short) 8214, (short) -1);
                }
                break;

            // Zone 4: tryStartAttack runs every frame and may already change state; frame 4
            // restores stamina and deals the hit.
            case 79: {
                boolean started = tryStartAttack();

                // The hit lands on exactly frame 4 and actionSprite is dropped then.
                if (stateTime == 4) {
                    stamina = GameCanvas.spriteInfo[type];

                    GameCanvas.playSound(9);

                    actionSprite.performAttack(this, 99);

                    GameCanvas.scores[3]++;

                    actionSprite = null;
                }

                // Ending still airborne falls with the same velX; flag 1074790400 makes the
                // landing in state 21 play anim 76.
                if (finished && !started) {
                    int savedVelX = velX;

                    setState(5);

                    setAnimation(nextAnim);

                    velX = savedVelX;

                    setFlag(1074790400);
                }
                break;
            }

            // Zone 3: the hit lands on frame 5, and the end falls with anim 15.
            case 80:
                if (stateTime == 5) {
                    GameCanvas.playSound(9);

                    actionSprite.performAttack(this, 99);

                    GameCanvas.scores[3]++;
                }

                if (finished) {
                    setState(5);

                    configure(15, (short) 8214, (short) 8223);
                }
                break;

            // Waits until lined up, holding the grab position; the end moves onto the target, puts
            // it into state 12 with attr 8196 = 2, and shows the cursor for the press count.
            case 81:
                if (!isAligned(actionSprite) && !finished) {
                    break;
                }

                if (finished) {
                    nextAnim = 82;

                    x = actionSprite.x;
                    y = actionSprite.y;

                    actionSprite.setAttr((short) 8196, 2);
                    actionSprite.enterState(12);

                    pressCount = 0;

                    cursorSprite.setFlag(1073742080);

                    // The cursor sits 102 px above (26214 >> 8) and half the combined attr 8214
                    // and 8215 width across.
                    cursorSprite.y = y - 26214;
                    cursorSprite.x = x + (getAttr((short) 8214) + getAttr((short) 8215) << 8) / 2;

                    cursorSprite.setAnimation(16);
                    break;
                }

                x = grabPositionFor(actionSprite);
                break;

            // Presses of key 16384 are counted until the animation ends.
            case 82:
                if (finished) {
                    cursorSprite.clearFlag(1073742080);

                    // Three presses set the target's health to -1 and release it; the follow-up
                    // uses scanNearby like anim 75.
                    if (pressCount >= 3) {
                        actionSprite.health = -1;
                        actionSprite = null;

                        int scan = scanNearby();

                        if (scan == -3) {
                            setFlag(1073742848);

                            setFlag(1073745920);

                            setState(3);

                            updateFlags &= ~8;

                            nextAnim = 8;
                        } else if (scan != -2) {
                            nextAnim = 84;
                        }

                        GameCanvas.playSound(9);
                    } else {
                        // Too few presses: this sprite falls with anim 83, and the target turns
                        // around, plays anim 21 in state 6 and loses flag 1073743872, which
                        // tryAction set.
                        setState(5);

                        nextAnim = 83;

                        actionSprite.turnAround();
                        actionSprite.nextAnim = 21;
                        actionSprite.enterState(6);

                        actionSprite.clearFlag(1073743872);
                    }

                    actionSprite = null;
                    break;
                }

                if (GameCanvas.isKeyPressed(16384)) {
                    pressCount++;
                }
                break;

            // Restores stamina and returns to state 0, passing through state 13 in attack mode.
            case 84:
                if (finished) {
                    stamina = GameCanvas.spriteInfo[type];

                    changeState(0);
                }
                break;

            // A new action can start straight from anim 85; otherwise the end returns to state 1.
            case 85:
                if (tryAction(isSecondary ? 34 : 1)) {
                    return;
                }

                if (finished) {
                    actionSprite = null;

                    setState(1);
                }
                break;

            // Zone 1: the end sets the target to anim 0, shows the cursor 76 px above (19660 >>
            // 8), and starts counting presses.
            case 90:
                if (finished) {
                    nextAnim = 91;

                    actionSprite.setAnimation(0);

                    pressCount = 0;

                    cursorSprite.setFlag(1073742080);
                    cursorSprite.x = x;
                    cursorSprite.y = y - 19660;

                    cursorSprite.setAnimation(16);

                    targetSprite = actionSprite;
                }
                break;

            // Three presses carry the target with anim 92; fewer release it, turned around, into
            // state 6 with anim 11.
            case 91:
                if (finished) {
                    cursorSprite.clearFlag(1073742080);

                    if (pressCount >= 3) {
                        nextAnim = 92;

                        actionSprite.enterState(20);

                        // The target covers a third of its distance to the carry position each
                        // frame.
                        actionSprite.velX = (actionSprite.carryPositionFor(this) - actionSprite.x) / 3;
                    } else {
                        setState(1);

                        actionSprite.turnAround();
                        actionSprite.nextAnim = 11;
                        actionSprite.enterState(6);

                        actionSprite.clearFlag(1073743872);

                        targetSprite = null;
                    }

                    GameCanvas.playSound(9);
                    break;
                }

                if (GameCanvas.isKeyPressed(16384)) {
                    pressCount++;
                }
                break;

            // On frame 2 the target enters state 12 with attr 8196 = 28, and it is held at the
            // carry position until the animation ends.
            case 92:
                if (frame == 2) {
                    targetSprite = null;

                    actionSprite.setAttr((short) 8196, 28);
                    actionSprite.enterState(12);
                }

                // When the animation ends, stamina is restored and the sprite returns to state 0
                // with attackMode cleared.
                if (!finished) {
                    actionSprite.x = actionSprite.carryPositionFor(this);
                }

                if (finished) {
                    stamina = GameCanvas.spriteInfo[type];

                    attackMode = false;

                    setState(0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns the live target that zone's rules and hit box accept, or null. Zones 3 and 5 search
     * with findSprite; the others use the side sprite being faced.
     */
    private final Sprite findTargetInZone(int zone) {
        Sprite candidate;

        // Zones 3 and 5 differ only in findSprite's last argument, 1 or -1.
        if (zone == 3) {
            candidate = findSprite(-1, 1, 264, 0, 1);
        } else if (zone == 5) {
            candidate = findSprite(-1, 1, 264, 0, -1);
        } else {
            candidate = hasFlag(-2147483647) ? leftSprite : rightSprite;
        }

        if (candidate == null) {
            return null;
        }

        if (candidate.health <= 0) {
            return null;
        }

        // Zone 1 accepts only type 3. A type 1 or 2 sprite within 3 px that does not face this one
        // is turned around and refused.
        if (zone == 1 && candidate.type != 3) {
            if (distanceTo(candidate) <= 3 && !candidate.isFacing(this) && (candidate.type == 1 || candidate.type == 2)) {
                candidate.turnAround();
            }

            return null;
        }

        // In zone 3, a type 4 sprite counts only while it shows anim 20 or 13.
        if (zone == 3 && candidate.type == 4 && candidate.anim != 20 && candidate.anim != 13) {
            return null;
        }

        // Zone 5 accepts only type 1 with its back to this sprite. Zones 0, 1, 2 and 4 accept
        // types 1, 2 and 3 facing the same way as this sprite and in front of it.
        if (zone == 5) {
            if (candidate.type != 1 || candidate.hasFlag(-2147483647) != x > candidate.x) {
                return null;
            }
        } else if (zone != 3 && (candidate.type != 1 && candidate.type != 3 && candidate.type != 2
                || candidate.hasFlag(-2147483647) != hasFlag(-2147483647)
                || candidate.hasFlag(-2147483647) != x > candidate.x)) {
            return null;
        }

        // Both ends of the line are raised by this sprite's attr 8221.
        if (!GameCanvas.lineClear(candidate.x >> 8, (candidate.y >> 8) + getAttr((short) 8221), x >> 8, (y >> 8) + getAttr((short) 8221))) {
            return null;
        }

        // This sprite's box 1 is shifted relative to the candidate's x and its y plus attr 8223,
        // so it can be compared with the zone's fixed box.
        getBounds(1, Sprite.boundsA);

        // top is the candidate's pixel y plus its attr 8223.
        int top = (candidate.y >> 8) + candidate.getAttr((short) 8223);

        Sprite.boundsA[0] -= candidate.x >> 8;
        Sprite.boundsA[1] -= top;
        Sprite.boundsA[2] -= candidate.x >> 8;
        Sprite.boundsA[3] -= top;

        System.arraycopy(zoneBoxes, zone << 2, Sprite.boundsB, 0, 4);

        if (GameCanvas.intersects(Sprite.boundsA, Sprite.boundsB)) {
            if (zone != 0 && zone != 1) {
                return candidate;
            }

            // innerZoneBoxes holds only zones 0 and 1, which the test above ensures. A target
            // overlapping the inner box is too close and is turned around instead of returned.
            System.arraycopy(innerZoneBoxes, zone << 2, Sprite.boundsB, 0, 4);

            if (!GameCanvas.intersects(Sprite.boundsA, Sprite.boundsB)) {
                return candidate;
            }

            candidate.turnAround();
        }

        return null;
    }

    /**
     * Each set bit of zones picks one hit box, bit n for zone n, tried from zone 0 upward; the
     * first live match wins. For example 1 is zone 0, 8 is zone 3, and 34 (2|32) is zones 1 and 5.
     * Zones run 0 to 5, the range zoneBoxes holds. actionSprite is overwritten on every
     * call, even when false comes back, so a caller that still needs an earlier actionSprite must
     * not call this first. True comes back only after a setState.
     */
    private final boolean tryAction(int zones) {
        // zone counts the bits shifted out, so it names the zone of the bit being tested.
        int zone = 0;

        for (; zones != 0; zones >>= 1) {
            if ((zones & 1) != 0) {
                actionSprite = findTargetInZone(zone);

                if (actionSprite != null) {
                    break;
                }
            }

            zone++;
        }

        // With no zone match, a grabbable neighbour gives zone -1.
        if (actionSprite == null) {
            actionSprite = findGrabbableNeighbour();
            zone = -1;
        }

        if (actionSprite == null) {
            // The cursor stays shown when its flag 1073742336 is set.
            if (!cursorSprite.hasFlag(1073742336)) {
                cursorSprite.clearFlag(1073742080);
            }

            GameCanvas.setHint(false);
            return false;
        }

        // interactSprite is never returned as an action here; false comes back with actionSprite
        // still set to it.
        if (actionSprite == interactSprite) {
            return false;
        }

        // A type 2 sprite found in a zone only turns to face this sprite and plays anim 29.
        if (actionSprite.type == 2 && zone != -1) {
            actionSprite.setAnimation(29);
            actionSprite.faceToward(this);
            return false;
        }

        // Zone 5 puts the cursor over this sprite; the others put it 64 px over the target.
        if (zone == 5) {
            cursorSprite.y = y - 16384;
            cursorSprite.x = x;
        } else {
            cursorSprite.y = actionSprite.y - 16384;
            cursorSprite.x = actionSprite.x;
        }

        cursorSprite.setFlag(1073742080);

        if (cursorSprite.anim != 5) {
            cursorSprite.setAnimation(5);
        }

        // Without key 16384 or flag 1073758208, the target is only shown; zone 2 also shows the
        // hint that setState hides.
        if (!GameCanvas.isKeyPressed(16384) && !hasFlag(1073758208)) {
            if (zone == 2) {
                GameCanvas.setHint(true);
            }

            return false;
        }

        clearFlag(1073758208);

        // The neighbour fallback runs through state 32 instead of state 17.
        if (zone == -1) {
            setState(32);
            return true;
        }

        // The target enters state 13 and gets flag 1073743872; attr 8196 passes the zone to state
        // 17's entry.
        cursorSprite.clearFlag(1073742080);
        actionSprite.enterState(13);
        actionSprite.setFlag(1073743872);

        setAttr((short) 8196, zone);
        setState(17);

        return true;
    }

    /**
     * Only the secondary mode draws, and only while a path exists (both coordinates at 0 or above)
     * with a target.
     */
    private final void drawPath() {
        if (isSecondary && pathStartX >= 0 && pathStartY >= 0 && targetSprite != null) {
            int endX;
            int endY;

            // During the walk the line ends at the path point; after arrival resets it to 0, it
            // ends at the target's attr 8218 or 8216 offset, picked by this sprite's facing.
            if (pathStartX > 0 && pathStartY > 0) {
                endX = pathStartX >> 8;
                endY = pathStartY >> 8;
            } else {
                endX = targetSprite.getAttr(hasFlag(-2147483647) ? (short) 8218 : (short) 8216) + (targetSprite.x >> 8);
                endY = targetSprite.getAttr((short) 8217) + (targetSprite.y >> 8);
            }

            // The start uses this sprite's attr 8216 or 8218, the reverse of the end's choice,
            // plus attr 8217 down.
            drawLine(getAttr(hasFlag(-2147483647) ? (short) 8216 : (short) 8218) + (x >> 8),
                    getAttr((short) 8217) + (y >> 8), endX, endY, modelIndex, 52, 5);
        }
    }

    /**
     * The path is drawn first, so the body appears over it.
     */
    final void paint(Graphics graphics) {
        drawPath();

        // Outside a cutscene, or for a negative layer, the sprite is drawn 6 px higher (1536); y
        // is restored afterwards so the game logic never sees the shift.
        boolean shifted = !(GameCanvas.cutscene >= 0 && layer >= 0);

        if (shifted) {
            y -= 1536;
        }

        SpriteModel model = GameCanvas.sprites[modelIndex];
        // The part index is bits 6 to 15 of the group entry for the current anim and frame.
        int part = model.groupParts[anim][frame] >> 6 & 0x3ff;

        // Palette 1 draws the secondary mode and palette 0 the primary, both on
        // GameCanvas.spriteIds[0].
        if (isSecondary) {
            setPalette(GameCanvas.spriteIds[0], 1);
        } else {
            setPalette(GameCanvas.spriteIds[0], 0);
        }

        // Screen position is the pixel position minus the camera, mirrored by the facing flag.
        model.drawParts(part, (x >> 8) - GameCanvas.cameraX, (y >> 8) - GameCanvas.cameraY, hasFlag(-2147483647));

        if (shifted) {
            y += 1536;
        }
    }

    /**
     * The mode is kept both in isSecondary and in type, 8 or 0, which init reads back through type
     * == 8.
     */
    private final void setMode(boolean secondary) {
        isSecondary = secondary;
        type = secondary ? 8 : 0;

        attackMode = false;

        // Asks the virtual machine for a garbage collection after the switch.
        System.gc();
    }

    /**
     * Opens a six-update click window for the given anim: attr 8200 holds it, and a press of key
     * 16384 during the window sets flag 1082130432, which the strike and aim states check when
     * their animation ends.
     */
    public final void queueAction(int action) {
        // update decrements before testing, so values 5 down to 0 give six updates that can take
        // the press.
        clickWindow = 6;
        // Clearing the flag drops any press left over from an earlier window.
        clearFlag(1082130432);

        stateTime = 0;

        setAttr((short) 8200, action);
    }

    /**
     * State 8, entered from queueAction's click window. A landed strike sets flag 1074266112,
     * which decides whether anim 107 continues.
     */
    public final void handleStrike() {
        if (strikeNearby(-1)) {
            setFlag(1074266112);
        }

        // During anim 108, a struck type 1 sprite is put into state 27 with anim 27.
        if (anim == 108 && hitSprite != null && hitSprite.type == 1) {
            hitSprite.nextAnim = 27;
            hitSprite.enterState(27);

            hitSprite.clearFlag(1073742080);
        }

        // When the animation ends, 107 continues to 108 only after a hit, and 108 continues to
        // 109; any other ending returns to state 1.
        if (hasFlag(1207959552)) {
            boolean handled = true;

            if (anim == 107) {
                if (hasFlag(1074266112)) {
                    nextAnim = 108;

                    GameCanvas.showMessage(72);
                } else {
                    handled = false;
                }
            } else if (anim == 108) {
                nextAnim = 109;
            } else {
                handled = false;
            }

            if (!handled) {
                clearFlag(1074266112);
                setState(1);
            }
        }
    }
}
