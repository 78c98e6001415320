package POP3;

import javax.microedition.lcdui.Graphics;

/**
 * One pooled game object. x and y are 8.8 fixed point map pixels; y is the body's lowest row, or
 * the grip of a hang. Flag masks carry a selector in the top two bits: 0x80000000 for the low
 * byte kept in the def record (1 facing left, 8 drawn, 0x80 gone), 0x40000000 for the rest (0x100
 * shown, 0x800 held, 0x2000000 motion from the animation, 0x4000000 play once, 0x8000000
 * animation finished).
 */
public class Sprite {
    static int pushX;
    static int pushY;
    static short[] tmpRect = new short[4];
    static short[] boundsRect = new short[4];
    static short[] boundsA = new short[4];
    static short[] boundsB = new short[4];
    private static short[] rectA = new short[4];
    private static short[] rectB = new short[4];
    static int hitResult;
    static int hitCount;
    static int missCount;
    static boolean onGround;
    static boolean onEdge;
    static boolean touchingWall;
    static boolean touchingObstacle;
    static boolean blockedAbove;
    static boolean inHazard;
    static boolean ledgeFound;
    static boolean hangFound;
    static boolean climbable;
    static boolean canJump;
    static boolean canVault;
    static boolean frontBlocked;
    static boolean backBlocked;
    static int ledgeX;
    static int ledgeY;
    static int ledgeFacing;
    static int hangX;
    static int hangY;
    static int climbX;
    /**
     * Loading spinner: the lit square of a 2 x 2 grid, clockwise.
     */
    static final int[] loadingIcons = {0, 1, 3, 2};

    int x;
    int y;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int anim;
    int nextAnim;
    int frame;
    int state;
    int stateTime;
    int stamina;
    int health;
    int type;
    int modelIndex;
    int id = -1;
    int slot;
    int layer;
    int flags;
    /**
     * Script heading: 0 right, 1 left, -1 halted.
     */
    int heading;
    int mode;
    int scriptPos;
    int cutsceneIndex = -1;
    int collisionMask;
    int collisionType;
    boolean interactive;
    short[] props = new short[32];

    /**
     * Def record: type, flags, x, y, anim, health, then the bounds left, top, right, bottom, then
     * the extra fields. A def marked gone (0x80) is refused unless forced.
     */
    boolean init(int newSlot, int def, boolean force) {
        int at = def >= 0 ? GameCanvas.objectDefOffsets[def] : 0;
        if (def >= 0 && !force && (GameCanvas.objectDefs[at + 1] & 0x80) != 0) {
            return false;
        }
        slot = newSlot;
        id = def;
        flags = 0x2000100;
        health = layer = type = anim = frame = state = stateTime = mode = scriptPos = 0;
        velX = velY = accelX = accelY = 0;
        cutsceneIndex = -1;
        interactive = true;
        props = new short[32];
        if (def >= 0) {
            type = GameCanvas.objectDefs[at];
            flags |= GameCanvas.objectDefs[at + 1] & 0xff;
            x = GameCanvas.objectDefs[at + 2] << 8;
            y = GameCanvas.objectDefs[at + 3] << 8;
            anim = GameCanvas.objectDefs[at + 4];
            health = GameCanvas.objectDefs[at + 5];
        }
        heading = flags & 1;
        modelIndex = GameCanvas.spriteIds[type];
        collisionType = type;
        collisionMask = GameCanvas.spriteFlags[type];
        return true;
    }

    void init() {
        stamina = GameCanvas.spriteInfo[type];
        setAnimation(anim);
    }

    final void activate() {
        init();
    }

    /**
     * The kept flags go back to the def record, as saveCheckpoint stores them.
     */
    final void deactivate() {
        setAttr((short) 16385, flags & 0x300000ff);
    }

    /**
     * Cutscene actors stay while their scene runs.
     */
    final boolean release() {
        return cutsceneIndex < 0 || GameCanvas.cutscene < 0;
    }

    static final void resetAll() {
        for (int i = 0; i < 50; i++) {
            GameCanvas.objects[i].cutsceneIndex = -1;
        }
        hitResult = 0;
    }

    /**
     * A pool object with no def, not drawn until spawn marks it.
     */
    static final Sprite create(int type, int anim, int x, int y, boolean flip) {
        Sprite s = GameCanvas.spawnObject(-1, true);
        if (s != null) {
            s.type = type;
            s.modelIndex = GameCanvas.spriteIds[type];
            s.x = x;
            s.y = y;
            s.anim = anim;
            s.face(flip);
            s.activate();
        }
        return s;
    }

    /**
     * An effect drawn one layer above this sprite; dx is mirrored by flip.
     */
    final Sprite spawn(int type, int anim, boolean flip, int dx, int dy) {
        Sprite s = create(type, anim, x + (flip ? -dx : dx), y + dy, flip);
        if (s != null) {
            s.layer = layer + 1;
            s.flags |= 8;
        }
        return s;
    }

    static final void addParticle() {
        Sprite p = GameCanvas.objects[0];
        p.spawn(14, 0, false, GameCanvas.randomRange(-24, 24) << 8, GameCanvas.randomRange(-48, 0) << 8);
    }

    /**
     * Marks the def gone so it never spawns again, and leaves the pool.
     */
    final void kill() {
        flags |= 0x80;
        if (GameCanvas.removeObject(slot) != null) {
            deactivate();
        }
    }

    final boolean hasFlag(int mask) {
        return (flags & mask & 0x3fffffff) != 0;
    }

    final void setFlag(int mask) {
        flags |= mask & 0x3fffffff;
    }

    final void clearFlag(int mask) {
        flags &= ~(mask & 0x3fffffff);
    }

    /**
     * 0x4000 | n is field n of the def record, 0x2000 | n is props[n].
     */
    final short getAttr(short property) {
        if ((property & 0x4000) != 0) {
            return id < 0 ? 0 : GameCanvas.objectDefs[GameCanvas.objectDefOffsets[id] + (property & 0xff)];
        }
        return props[property & 0xff];
    }

    final void setAttr(short property, int value) {
        if ((property & 0x4000) == 0) {
            props[property & 0xff] = (short) value;
        } else if (id >= 0) {
            GameCanvas.objectDefs[GameCanvas.objectDefOffsets[id] + (property & 0xff)] = (short) value;
        }
    }

    final SpriteModel model() {
        return GameCanvas.sprites[modelIndex];
    }

    /**
     * groupFlags[anim] picks 4 signed bytes of motions: velX, velY, accelX, accelY in 1/16 px,
     * taken only with the motion flag and mirrored when facing left.
     */
    final void setAnimation(int newAnim) {
        anim = newAnim;
        frame = 0;
        clearFlag(1207959552);
        if (hasFlag(1107296256)) {
            SpriteModel m = model();
            int i = (m.groupFlags[newAnim] & 0xff) << 2;
            int dir = facing();
            velX = m.motions[i] * dir << 4;
            velY = m.motions[i + 1] << 4;
            accelX = m.motions[i + 2] * dir << 4;
            accelY = m.motions[i + 3] << 4;
        }
        refresh();
    }

    /**
     * Past the last frame the finished flag is set and the animation loops, or holds its last
     * frame with the play-once flag.
     */
    final void advanceFrame() {
        clearFlag(1207959552);
        if (++frame >= (model().groupCounts[anim] & 0xff)) {
            setFlag(1207959552);
            frame = hasFlag(1140850688) ? frame - 1 : 0;
        }
        refresh();
    }

    /**
     * Frame entry: part in bits 6 to 15, box in bits 0 to 5. props 22 and 23 are the part's two
     * partIds bytes (x shifts), 24 to 26 and 29, 31 the body box's left, top, right, top, bottom.
     */
    private final void refresh() {
        SpriteModel m = model();
        int part = (m.groupParts[anim][frame] >> 6 & 0x3ff) << 1;
        props[22] = m.partIds[part];
        props[23] = m.partIds[part + 1];
        props[24] = (short) box(1, 0);
        props[25] = props[29] = (short) box(1, 1);
        props[26] = (short) box(1, 2);
        props[31] = (short) box(1, 3);
    }

    /**
     * Value k of the frame's box: the body (kind 1) is 4 shorts of groupOffsets, the strike box
     * (kind 2) 4 signed bytes of strikeBoxes; left, top, right, bottom from the origin, facing right.
     */
    private final int box(int kind, int k) {
        SpriteModel m = model();
        int i = ((m.groupParts[anim][frame] & 63) << 2) + k;
        return kind == 2 ? m.strikeBoxes[i] : m.groupOffsets[i];
    }

    /**
     * Switches animation after moving by the current frame's x attr (mirrored) and y attr; -1
     * skips an axis.
     */
    final void configure(int newAnim, short xAttr, short yAttr) {
        if (xAttr >= 0) {
            x += getAttr(xAttr) * facing() << 8;
        }
        if (yAttr >= 0) {
            y += getAttr(yAttr) << 8;
        }
        setAnimation(newAnim);
    }

    final void preUpdate() {
        advanceFrame();
    }

    /**
     * spriteFlags of the type, low 3 bits: 1 enemy, 2 gem, 3 level end, 4 checkpoint, 5 cutscene
     * trigger, 6 effect that ends with its animation, 7 platform whose anim picks the player's
     * state, held for the frames in which the player touches it.
     */
    void update() {
        Sprite p = GameCanvas.objects[0];
        int kind = GameCanvas.spriteFlags[type] & 7;
        boolean touched = p.health > 0 && GameCanvas.intersects(getBounds(1, rectA), p.getBounds(1, rectB));
        switch (kind) {
            case 1:
                updateEnemy(p);
                break;
            case 2:
                if (touched) {
                    GameScreen.gems++;
                    GameCanvas.hudDirty = true;
                    kill();
                }
                break;
            case 3:
                if (touched) {
                    GameCanvas.setState(19);
                }
                break;
            case 4:
                // The player's def takes this spot, so a retry starts here.
                if (touched) {
                    p.setAttr((short) 16386, p.x >> 8);
                    p.setAttr((short) 16387, p.y >> 8);
                    kill();
                    GameCanvas.saveCheckpoint();
                }
                break;
            case 5:
                // The trigger must be an actor of its scene; endScript removes it afterwards.
                if (touched && GameCanvas.cutscene < 0 && (GameCanvas.cutscene = GameCanvas.findCutscene(id)) >= 0) {
                    GameCanvas.cutsceneTrigger = id;
                    GameCanvas.cutsceneFocus = this;
                }
                break;
            case 6:
                if (hasFlag(1207959552)) {
                    GameCanvas.removeObject(slot);
                }
                break;
            case 7:
                if (touched) {
                    GameScreen.interactTarget = this;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Anims as the player's: 1 stand, 5 advance, 94 strike, 35 hurt, 41 death. Within 96 px it
     * turns to the player, advances to 28 px and strikes every 12 frames.
     */
    private final void updateEnemy(Sprite p) {
        if (health <= 0) {
            if (hasFlag(1207959552)) {
                kill();
            }
            return;
        }
        if (hasFlag(1073743872) || anim == 35 && !hasFlag(1207959552)) {
            return;
        }
        // States that other sprites put it in last until their animation ends.
        if (state != 0) {
            if (!hasFlag(1207959552)) {
                return;
            }
            state = 0;
        }
        int dx = p.x - x >> 8;
        int next = 1;
        if (p.health > 0 && dx > -96 && dx < 96 && Math.abs(p.y - y) < 12288) {
            if (dx > 0) {
                GameScreen.leftSprite = this;
                GameScreen.leftNeighbour = this;
            } else {
                GameScreen.rightSprite = this;
                GameScreen.rightNeighbour = this;
            }
            if (anim == 94 && !hasFlag(1207959552)) {
                if (GameCanvas.intersects(getBounds(2, rectA), p.getBounds(1, rectB))) {
                    p.performAttack(this, GameCanvas.randomRange(2, 9));
                }
                next = 94;
            } else {
                faceDirection(dx);
                next = dx > 28 || dx < -28 ? 5 : ++stateTime > 12 ? 94 : 1;
            }
        }
        if (next != anim) {
            if (next == 94) {
                stateTime = 0;
                setFlag(1140850688);
            } else {
                clearFlag(1140850688);
            }
            setAnimation(next);
        }
        moveBy(velX, velY);
    }

    /**
     * Refused while dead or while the hurt animation plays; the hit stops the sprite.
     */
    boolean performAttack(Sprite source, int damage) {
        hitResult = -1;
        if (health <= 0 || anim == 35 && !hasFlag(1207959552)) {
            return false;
        }
        hitResult = 1;
        health -= damage;
        faceToward(source);
        setFlag(1140850688);
        if (health <= 0) {
            health = 0;
            hitResult = -1;
            GameCanvas.challengeKills++;
            setAnimation(41);
        } else {
            setAnimation(35);
        }
        stopMotion();
        return true;
    }

    /**
     * Entered by another sprite: plays nextAnim.
     */
    final void enterState(int newState) {
        state = newState;
        stateTime = 0;
        setAnimation(nextAnim);
    }

    /**
     * 8-byte script entries: start step (short), mode, anim (255 none), heading, velX and velY in
     * px per update, text id (-1 none, -2 clears the dialogue).
     */
    final void updateCutscene() {
        byte[] script = GameCanvas.cutsceneScripts[GameCanvas.cutscene][cutsceneIndex];
        for (int i = scriptPos << 3; i < script.length
                && GameCanvas.toShort(script[i], script[i + 1]) <= GameCanvas.cutsceneStep; i += 8) {
            mode = script[i + 2];
            if ((script[i + 3] & 0xff) != 255) {
                setAnimation(script[i + 3] & 0xff);
            }
            setHeading(script[i + 4]);
            velX = script[i + 5] << 8;
            velY = script[i + 6] << 8;
            if (script[i + 7] >= 0) {
                GameCanvas.dialogText = GameCanvas.levelTexts[script[i + 7]];
            } else if (script[i + 7] == -2) {
                GameCanvas.dialogText = null;
            }
            scriptPos++;
        }
        x += velX;
        y += velY;
    }

    /**
     * A trigger that ends its scene for good is gone.
     */
    final void endScript(boolean again) {
        if (!again) {
            kill();
        }
    }

    /**
     * -1 halts scripted motion; 0 and 1 face right and left.
     */
    final void setHeading(int newHeading) {
        if (newHeading < 0) {
            stopMotion();
        } else {
            face(newHeading != 0);
        }
        heading = newHeading;
    }

    private final void face(boolean left) {
        if (left) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        heading = left ? 1 : 0;
    }

    final int facing() {
        return hasFlag(-2147483647) ? -1 : 1;
    }

    final void faceDirection(int direction) {
        if (direction != 0) {
            face(direction < 0);
        }
    }

    final void faceToward(Sprite other) {
        faceDirection(other.x - x);
    }

    final void turnAround() {
        face(!hasFlag(-2147483647));
    }

    final boolean isFacing(Sprite other) {
        return other.x < x == hasFlag(-2147483647);
    }

    final boolean isAligned(Sprite other) {
        return Math.abs(grabPositionFor(other) - x) < 1024;
    }

    final int distanceTo(Sprite other) {
        return Math.abs(other.x - x) >> 8;
    }

    /**
     * Beside other on this sprite's side, the two bodies just touching.
     */
    final int grabPositionFor(Sprite other) {
        return other.x + (x < other.x ? -reach(other) : reach(other));
    }

    /**
     * In front of the carrier.
     */
    final int carryPositionFor(Sprite carrier) {
        return carrier.x + carrier.facing() * reach(carrier);
    }

    private final int reach(Sprite other) {
        getBounds(1, rectA);
        other.getBounds(1, rectB);
        return rectA[2] - rectA[0] + rectB[2] - rectB[0] << 7;
    }

    /**
     * The x that takes this body out of other's, on this sprite's side.
     */
    final int separateFrom(Sprite other) {
        getBounds(1, rectA);
        other.getBounds(1, rectB);
        if (!GameCanvas.intersects(rectA, rectB)) {
            return x;
        }
        return x < other.x ? x - (rectA[2] - rectB[0] << 8) : x + (rectB[2] - rectA[0] << 8);
    }

    /**
     * A live colliding sprite that the body, moved dx px, would overlap.
     */
    final Sprite findBlocker(int dx) {
        getBounds(1, rectA);
        rectA[0] += dx;
        rectA[2] += dx;
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextObject[i]) {
            Sprite other = GameCanvas.objects[i];
            if (other != this && other.health > 0 && (GameCanvas.spriteFlags[other.type] & 0x10) != 0
                    && GameCanvas.intersects(rectA, other.getBounds(1, rectB))) {
                return other;
            }
        }
        return null;
    }

    /**
     * The nearest sprite of the type (-1 any), alive if asked, within range px across and maxDy px
     * up or down (0 no limit), and in front when side is 1.
     */
    final Sprite findSprite(int wanted, int alive, int range, int maxDy, int side) {
        Sprite best = null;
        int bestDx = Integer.MAX_VALUE;
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextObject[i]) {
            Sprite other = GameCanvas.objects[i];
            int dx = other.x - x >> 8;
            int far = Math.abs(dx);
            if (other != this && (wanted < 0 || other.type == wanted) && (alive == 0 || other.health > 0)
                    && (range == 0 || far <= range) && (maxDy == 0 || Math.abs(other.y - y) >> 8 <= maxDy)
                    && (side != 1 || dx < 0 == hasFlag(-2147483647)) && far < bestDx) {
                best = other;
                bestDx = far;
            }
        }
        return best;
    }

    final void stopMotion() {
        velX = 0;
        velY = 0;
    }

    final void resetPhysics() {
        stopMotion();
        accelX = 0;
        accelY = 0;
    }

    final void engage() {
        stopMotion();
    }

    /**
     * Moves in steps of at most 8 px, so a fast fall cannot pass a 16 px tile; a push out of the
     * tiles ends the move on that axis.
     */
    final void moveBy(int dx, int dy) {
        for (int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 11) + 1; steps > 0; steps--) {
            int stepX = dx / steps;
            int stepY = dy / steps;
            x += stepX;
            y += stepY;
            dx -= stepX;
            dy -= stepY;
            collide(null, getBounds(1, rectA), true);
            if (pushX != 0) {
                x = x + pushX & ~0xff;
                dx = 0;
            }
            if (pushY != 0) {
                y = y + pushY & ~0xff;
                dy = 0;
            }
        }
    }

    /**
     * Kind 1 is the body, 2 the strike box, mirrored when facing left.
     */
    final short[] getBounds(int kind, short[] rect) {
        int left = box(kind, 0);
        int right = box(kind, 2);
        if (hasFlag(-2147483647)) {
            left = -right;
            right = -box(kind, 0);
        }
        rect[0] = (short) ((x >> 8) + left);
        rect[1] = (short) ((y >> 8) + box(kind, 1));
        rect[2] = (short) ((x >> 8) + right);
        rect[3] = (short) ((y >> 8) + box(kind, 3));
        return rect;
    }

    final int getCollisionLayer() {
        return 2;
    }

    /**
     * Layer 2 tile, 0 outside the map. 10 and above block, 11 also climbs, 1 hurts.
     */
    static final int tileAt(int tileX, int tileY) {
        if (tileX < 0 || tileY < 0 || tileX >= GameCanvas.layerWidths[2] || tileY >= GameCanvas.layerHeights[2]) {
            return 0;
        }
        return GameCanvas.layerTiles[2][tileY * GameCanvas.layerWidths[2] + tileX];
    }

    /**
     * Whether a tile in the pixel rect is solid (value 10) or equals value.
     */
    private static final boolean any(int left, int top, int right, int bottom, int value) {
        for (int ty = top >> 4; ty <= bottom >> 4; ty++) {
            for (int tx = left >> 4; tx <= right >> 4; tx++) {
                int tile = tileAt(tx, ty);
                if (value == 10 ? tile >= 10 : tile == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * pushX and pushY (8.8) move the rect out of another body or out of solid tiles: the feet row
     * (rect[3], the lowest body row) up above the tile, the head down below it, then the sides.
     */
    static final void collide(Sprite other, short[] rect, boolean tiles) {
        pushX = 0;
        pushY = 0;
        if (other != null && GameCanvas.intersects(rect, other.getBounds(1, rectB))) {
            pushX = (rect[0] + rect[2] < rectB[0] + rectB[2] ? rectB[0] - rect[2] : rectB[2] - rect[0]) << 8;
        }
        if (!tiles) {
            return;
        }
        int left = rect[0] + 2;
        int right = rect[2] - 3;
        boolean feet = any(left, rect[3], right, rect[3], 10);
        boolean head = any(left, rect[1], right, rect[1], 10);
        if (feet && !head) {
            pushY = (rect[3] & ~15) - 1 - rect[3] << 8;
        } else if (head && !feet) {
            pushY = (rect[1] & ~15) + 16 - rect[1] << 8;
        }
        int top = rect[1] + 2 + (pushY >> 8);
        int bottom = rect[3] - 4 + (pushY >> 8);
        if (any(rect[2] - 1, top, rect[2] - 1, bottom, 10)) {
            pushX = (rect[2] - 1 & ~15) - rect[2] << 8;
        } else if (any(rect[0], top, rect[0], bottom, 10)) {
            pushX = (rect[0] & ~15) + 16 - rect[0] << 8;
        }
    }

    /**
     * Contacts of the collider's body rect (grown by pad px) with the tiles of layer; the ground is
     * the row under the feet row. A ledge is the ground edge under the body's centre, a hang a
     * tile top ahead near the head; both give the y of standing on that edge.
     */
    static final void setArea(short[] rect, int layer, int pad) {
        int left = rect[0] - pad;
        int top = rect[1] - pad;
        int right = rect[2] + pad;
        int bottom = rect[3] + pad;
        int dir = GameCanvas.collider.facing();
        int front = dir > 0 ? right : left - 1;
        int back = dir > 0 ? left - 1 : right;
        int centre = left + right >> 1;
        onGround = any(left + 1, bottom + 1, right - 1, bottom + 1, 10);
        blockedAbove = any(left + 1, top - 1, right - 1, top - 1, 10);
        canJump = !any(left + 1, top - 32, right - 1, top - 1, 10);
        touchingWall = any(front, top, front, bottom - 1, 10);
        touchingObstacle = touchingWall || any(back, top, back, bottom - 1, 10);
        frontBlocked = any(front + dir * 8, top, front + dir * 8, bottom - 1, 10);
        backBlocked = any(back - dir * 8, top, back - dir * 8, bottom - 1, 10);
        canVault = touchingWall && any(front, top, front, top, 10);
        climbable = any(front, top + bottom >> 1, front, top + bottom >> 1, 11);
        climbX = (front & ~15) + (dir > 0 ? 0 : 16) << 8;
        inHazard = any(left, top, right, bottom, 1);
        ledgeFound = onGround && !any(centre, bottom + 1, centre, bottom + 1, 10);
        ledgeFacing = any(left + 1, bottom + 1, centre, bottom + 1, 10) ? -1 : 1;
        ledgeX = (centre & ~15) + (ledgeFacing < 0 ? 0 : 16) << 8;
        ledgeY = bottom << 8;
        onEdge = ledgeFound && dir != ledgeFacing;
        hangFound = false;
        for (int ty = top - 8 >> 4; !onGround && ty <= top + 16 >> 4; ty++) {
            if (tileAt(front >> 4, ty) >= 10 && tileAt(front >> 4, ty - 1) < 10) {
                hangFound = true;
                hangX = (front & ~15) + (dir > 0 ? 0 : 16) << 8;
                hangY = (ty << 4) - 1 << 8;
                break;
            }
        }
    }

    final void setPalette(int modelId, int palette) {
        GameCanvas.sprites[modelId].image = GameCanvas.spriteImages[modelId][palette];
    }

    /**
     * Drawn at the camera offset while shown.
     */
    void paint(Graphics graphics) {
        if (hasFlag(1073742080)) {
            SpriteModel m = model();
            m.drawParts(m.groupParts[anim][frame] >> 6 & 0x3ff, (x >> 8) - GameCanvas.cameraX, (y >> 8) - GameCanvas.cameraY,
                    hasFlag(-2147483647));
        }
    }

    /**
     * Frame 0 of anim in the model, repeated every step px from one map point to the other.
     */
    final void drawLine(int fromX, int fromY, int toX, int toY, int modelId, int lineAnim, int step) {
        SpriteModel m = GameCanvas.sprites[modelId];
        int count = GameCanvas.approxDistance(toX - fromX, toY - fromY) / step;
        if (count < 1) {
            count = 1;
        }
        for (int i = 0; i <= count; i++) {
            m.drawParts(m.groupParts[lineAnim][0] >> 6 & 0x3ff, fromX + (toX - fromX) * i / count - GameCanvas.cameraX,
                    fromY + (toY - fromY) * i / count - GameCanvas.cameraY, false);
        }
    }

    static final void drawIcon(Graphics graphics, int icon, int x, int y) {
        graphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < 4; i++) {
            graphics.setColor(i == icon ? 16777215 : 4210752);
            graphics.fillRect(x - 12 + (i & 1) * 16, y - 12 + (i >> 1) * 16, 8, 8);
        }
    }
}
