/*
 * Base for board actors that move on a grid of 24-unit cells. A subclass sets velocity (dx, dy)
 * and a pending position (nextX, nextY), and findMoveTarget clamps that pending position against
 * wall and solid cells located through getRect and getSearchRange. Boxes and draw pieces come from
 * per-sprite-set tables indexed by the current command, and bit 0 of flags (facing) mirrors them.
 * tryAttach links the actor to an Anchor and releases it once their boxes stop overlapping.
 * updateScript calls the subclass hooks onMoveEnd and onScriptStep each tick.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses must supply five methods: update, onMoveEnd, onScriptStep, isFinished and setState.
 */
public abstract class BoardActor extends Sprite {

    static final byte MODE_HOLD = (byte) 100;
    static final byte MODE_RUN = (byte) 101;
    static final byte DIR_LEFT = (byte) 0;
    static final byte DIR_RIGHT = (byte) 1;
    static final byte SIDE_A = (byte) 0;
    static final byte SIDE_B = (byte) 1;
    static final byte STEP_NONE = (byte) 0;
    static final byte STEP_ONE = (byte) 1;
    static final byte FACE_DOWN = (byte) 0;
    static final byte FACE_RIGHT = (byte) 1;
    static final byte FACE_UP = (byte) 2;
    static final byte FACE_LEFT = (byte) 3;
    static final byte STATE_IDLE = (byte) 0;
    static final byte STATE_ALT = (byte) 0;
    /**
     * Bit 0 is facing (1 draws unflipped and puts boxes to the right of x) and bit 1 is a second
     * flag; both are read and written only through getFlag and setFlag.
     */
    byte flags;
    /**
     * Selects the landing slack in findMoveTarget, the hurtFlash image in drawSprites and the
     * result of mapInput.
     */
    byte mode;
    byte kind;
    short spare;
    short speedX;
    boolean frozen;
    boolean hurtFlash;
    boolean visible2;
    /**
     * A non-null anchor means the actor is attached, and attach has registered this actor as that
     * anchor's listener.
     */
    Anchor anchor;
    short[] hitBox;
    short baseAttack;
    short baseDefense;
    short frameTime;
    /**
     * Zero means no wait is running; updateScript counts it up only while it is nonzero.
     */
    short waitTimer;
    short waitLimit;
    short scriptStep;
    short[] currentCmd;
    boolean blocked;
    /**
     * Only the rightward branch of findMoveTarget sets row and col, to the wall cell it hit.
     */
    int row;
    int col;

    /**
     * Both visibility flags start true, so paint draws the actor until one of them is cleared.
     */
    BoardActor() {
        frozen = false;
        anchor = null;
        this.frameTick = 0;
        this.visible2 = true;
        this.visible = true;
    }

    /**
     * Cells -1, -2 and 0 stop horizontal moves (0 is also what tileAt gives off the map); -2 is
     * also solid for vertical checks.
     */
    static boolean isWallCell(int t) {
        return t == -1 || t == -2 || t == 0;
    }

    /**
     * Only -2 is blocking on both axes; 2 blocks vertical moves only and -1 and 0 block horizontal
     * moves only.
     */
    static boolean isSolidCell(int t) {
        return t == -2 || t == 2;
    }

    /**
     * Axis 0 probes horizontally along dx, axis 1 vertically along dy; on a hit the pending
     * position (nextX or nextY) is snapped to the cell edge and true is returned.
     */
    boolean findMoveTarget(int n) {
        // Holds how many rows above the foot row are scanned when landing.
        int n2 = 0;
        if (n == 0) {
            // A frozen actor skips the horizontal check, so its nextX is left as given.
            if (this.frozen) {
                return false;
            }
            // Box width plus its offset for the current command; each command takes two
            // entries, so index is command * 2.
            final int n3 = (data.drawExtras[this.spriteSet][this.command << 1] + data.drawOrders[this.spriteSet][this.command << 1]);
            // Moving right, the right edge is probed from its top row (range 2) down to its bottom
            // row (range 3).
            if (this.dx > 0) {
                final int n4 = this.getSearchRange(2)[1];
                final int n5 = this.getSearchRange(3)[1];
                final int n6 = BoardActor.game.cellFloor(this.nextX + n3);
                int dx = BoardActor.game.cellFloor(this.x);
                // Below 12 units per tick only the destination column is scanned; faster moves
                // scan every column from the current one, so one long step cannot pass through a
                // wall column.
                if (this.dx < 12) {
                    dx = n6;
                }
                for (int i = dx; i <= n6; ++i) {
                    for (int j = n4; j <= n5; ++j) {
                        if (isWallCell(BoardActor.game.tileAt(i, j))) {
                            // The box's right edge is put on the wall's left edge: a wall in
                            // column 5 with n3 = 20 gives nextX = 120 - 20 = 100.
                            this.nextX = i * 24 - n3;
                            this.col = i;
                            this.row = j;
                            return true;
                        }
                    }
                }
            } else if (this.dx < 0) {
                final int n7 = this.getSearchRange(0)[1];
                final int n8 = this.getSearchRange(1)[1];
                final int n9 = BoardActor.game.cellFloor(this.nextX - n3);
                int velX2 = BoardActor.game.cellFloor(this.x);
                if (this.dx > -12) {
                    velX2 = n9;
                }
                for (int k = velX2; k >= n9; --k) {
                    for (int l = n7; l <= n8; ++l) {
                        if (isWallCell(BoardActor.game.tileAt(k, l))) {
                            // The box's left edge is put on the wall's right side: a wall in
                            // column 3 with n3 = 20 gives nextX = 96 + 20 = 116.
                            this.nextX = (k + 1) * 24 + n3;
                            return true;
                        }
                    }
                }
            }
        } else if (n == 1) {
            // While falling or at rest, the foot column is scanned from n2 rows above the foot row
            // down to the foot row.
            if (this.dy >= 0) {
                final int[] searchRange = this.getSearchRange(5);
                n2 = 2;
                // In mode 0 the window narrows to one row for commands 2 and 7, and for command 3
                // unless dy exceeds 26.
                if (this.mode == 0) {
                    switch (this.command) {
                        case 3: {
                            if (this.dy > 26) {
                                n2 = 2;
                                break;
                            }
                            n2 = 1;
                            break;
                        }
                        case 7:
                        case 2: {
                            n2 = 1;
                            break;
                        }
                        default: {
                            n2 = 2;
                            break;
                        }
                    }
                }
                final int n10 = searchRange[1] - n2;
                final int n11 = searchRange[1];
                final int n12 = searchRange[0];
                for (int n13 = n10; n13 <= n11; ++n13) {
                    if (isSolidCell(BoardActor.game.tileAt(n12, n13))) {
                        // Landing puts the feet on the cell's top, so a hit in row 4 gives nextY =
                        // 96.
                        this.nextY = n13 * 24;
                        return true;
                    }
                }
            } else {
                // Moving up, rows head+2 down to head are scanned; a hit in row 2 with a box
                // height of 30 gives nextY = 72 + 30 = 102, so the box top meets the cell's
                // bottom.
                final int[] searchRange2 = this.getSearchRange(6);
                final int n14 = searchRange2[1];
                final int n15 = searchRange2[1] + 1;
                final int n16 = searchRange2[0];
                for (int n17 = n15 + 1; n17 >= n14; --n17) {
                    if (isSolidCell(BoardActor.game.tileAt(n16, n17))) {
                        this.nextY = (n17 + 1) * 24 + data.drawExtras[this.spriteSet][this.command * 2 + 1];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the cell under probe point n of the pending box holds exactly n2.
     */
    boolean checkCell(final int n, final int n2) {
        final int[] searchRange = this.getSearchRange(n);
        if (BoardActor.game.tileAt(searchRange[0], searchRange[1]) == n2) {
            return true;
        }
        return false;
    }

    abstract void update();

    /**
     * frameTick advances only while the actor is drawn and gamePhase is 2 or 4.
     */
    void paint(final Graphics graphics) {
        if (this.visible2 && this.visible) {
            this.drawSprites(graphics);
            if (BoardActor.game.gamePhase == 2 || BoardActor.game.gamePhase == 4) {
                ++this.frameTick;
            }
        }
    }

    /**
     * Each layer entry has four shorts: an image index, a piece index plus one (the signs of these
     * two pick the quadrant), and an x and a y offset; the piece's third value is its width.
     */
    void drawSprites(final Graphics graphics) {
        final short[] array = data.drawLayers[this.spriteSet][this.frameIndex];
        Image image = null;
        final int cameraX = BoardActor.game.cX1;
        final int cameraY = BoardActor.game.cY1;
        for (int i = 0; i < array.length / 4; ++i) {
            final short[] array2 = data.drawPieces[this.spriteSet][Math.abs(array[i * 4 + 1]) - 1];
            if (this.getFlag((byte)0) == 1) {
                this.screenX = this.x + array[i * 4 + 2] - cameraX;
            }
            else {
                // When flipped, the x offset is measured leftward and the piece width is
                // subtracted, so the piece mirrors around x.
                this.screenX = this.x - array[i * 4 + 2] - array2[2] - cameraX;
            }
            this.screenY = this.y + array[i * 4 + 3] - cameraY;
            final byte quadrant = Sprite.getQuadrant(array[i * 4], array[i * 4 + 1]);
            image = null;
            image = BoardActor.game.images[Math.abs(array[i * 4])];
            // hurtFlash substitutes one image for a single draw, chosen by mode; it is cleared
            // after every piece has been drawn.
            if (this.hurtFlash) {
                switch (this.mode) {
                    default: {
                        break;
                    }
                    case 2: {
                        image = BoardActor.game.images[5];
                        break;
                    }
                    case 3: {
                        image = BoardActor.game.images[7];
                        break;
                    }
                    case 1: {
                        if (Math.abs(array[i * 4]) == 2) {
                            image = BoardActor.game.images[6];
                        }
                        break;
                    }
                }
            }
            // The onDraw hook runs once per piece, after screenX and screenY are set and before
            // the piece is drawn.
            this.onDraw();

            if (this.getFlag((byte)0) == 1) {
                data.drawSprite(graphics, array2, this.screenX, this.screenY, quadrant, image);
            }
            else {
                data.drawSpriteFlipped(graphics, array2, this.screenX, this.screenY, quadrant, image);
            }
        }
        this.hurtFlash = false;
    }

    abstract void onMoveEnd();

    abstract void onScriptStep(int n);

    void updateScript() {
        // When isFinished is true, onMoveEnd runs before onScriptStep in the same tick.
        if (this.isFinished()) {
            this.onMoveEnd();
        }
        this.onScriptStep(this.scriptStep);
        // A nonzero waitTimer counts up each tick; once past waitLimit both reset to 0, stopping
        // the count.
        if (this.waitTimer != 0 && this.waitTimer++ > this.waitLimit) {
            // Starting at 1 with waitLimit 3, the post-increment compares 1, 2, 3 and then 4, so
            // the reset happens on the fourth call.
            this.waitLimit = (this.waitTimer = 0);
        }
    }

    abstract boolean isFinished();

    abstract void setState(final byte p0);

    /**
     * The base version returns null, so callers must handle a missing box.
     */
    int[] getBounds() {
        return null;
    }

    /**
     * In modes 0 and 1 only input 0 passes through unchanged; every other input, and every input
     * in any other mode, maps to -1.
     */
    byte mapInput(byte b) {
        switch (this.mode) {
            default: {
                b = -1;
                break;
            }
            case 0: {
                switch (b) {
                    default: {
                        b = -1;
                        break;
                    }
                    case 0: {
                        b = 0;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (b) {
                    default: {
                        b = -1;
                        break;
                    }
                    case 0: {
                        b = 0;
                        break;
                    }
                }
                break;
            }
        }
        return b;
    }

    /**
     * Moves only the current x and y; nextX and nextY are not changed.
     */
    void shiftPosition(final int n, final int n2) {
        this.x += n;
        this.y += n2;
    }

    /**
     * With b true the rect uses the pending position nextX/nextY, else the current x/y; the
     * result is {left, top, width, height} with y at the box bottom.
     */
    int[] getRect(final boolean b) {
        int n = 0;
        final int n2 = b ? this.nextX : this.x;
        final int n3 = b ? this.nextY : this.y;
        // Facing right, the box starts drawOrders units right of x; facing left, it is mirrored so
        // that its right edge is at x minus drawOrders.
        if (this.getFlag((byte)0) == 1) {
            n = data.drawOrders[this.spriteSet][this.command << 1];
        }
        else {
            n = -(data.drawExtras[this.spriteSet][this.command << 1] + data.drawOrders[this.spriteSet][this.command << 1]);
        }
        final int n4 = n;
        // With x = 100, an offset of 4, a width of 20 and a height of 30, facing right gives {104,
        // y - 30, 20, 30} and facing left gives a left edge of 76.
        return new int[] { n2 + n4, n3 - data.drawExtras[this.spriteSet][(this.command << 1) + 1], data.drawExtras[this.spriteSet][this.command << 1], data.drawExtras[this.spriteSet][(this.command << 1) + 1] };
    }

    /**
     * The box depends on frameTick, and any exception while reading the tables is printed and
     * returns null.
     */
    int[] getAttackBox() {
        try {
            // -1 in drawFlags means this command has no collision box; a -1 animation frame
            // disables it for that frame.
            final byte b = data.drawFlags[this.spriteSet][this.command];
            if (b == -1) {
                return null;
            }
            if (data.drawAnimations[this.spriteSet][b][this.frameTick] == -1) {
                return null;
            }
            final int[] array = new int[4];
            array[0] = this.x + data.drawPalettes[this.spriteSet][b][0];
            array[1] = this.y + data.drawPalettes[this.spriteSet][b][1];
            array[2] = data.drawPalettes[this.spriteSet][b][2];
            array[3] = data.drawPalettes[this.spriteSet][b][3];
            if (this.getFlag((byte)0) == 0) {
                // Facing left mirrors the box: its right edge ends at x minus the table's x
                // offset.
                array[0] = this.x - data.drawPalettes[this.spriteSet][b][0] - array[2];
            }
            return array;
        }
        catch (Exception ex) {
            System.out.println("2222222222222222222222222222 ex = " + ex);
            return null;
        }
    }

    /**
     * Cases 0 to 3 are the pending box's corners (top-left, bottom-left, top-right, bottom-right),
     * with the bottom edge lowered by 1 so that it stays inside the box. Cases 4 to 7 use nextX at
     * one cell above the head, the foot, the head, and one cell above the foot. Any other n probes
     * point (0, 0). The result is {column, row}.
     */
    int[] getSearchRange(final int n) {
        final int[] rect = this.getRect(true);
        int n2 = 0;
        int n3 = 0;
        switch (n) {
            case 0: {
                n2 = rect[0];
                n3 = rect[1];
                break;
            }
            case 1: {
                n2 = rect[0];
                n3 = rect[1] + rect[3] - 1;
                break;
            }
            case 2: {
                n2 = rect[0] + rect[2];
                n3 = rect[1];
                break;
            }
            case 3: {
                n2 = rect[0] + rect[2];
                n3 = rect[1] + rect[3] - 1;
                break;
            }
            case 4: {
                n2 = this.nextX;
                n3 = this.nextY - data.drawExtras[this.spriteSet][(this.command << 1) + 1] - 24;
                break;
            }
            case 5: {
                n2 = this.nextX;
                n3 = this.nextY;
                break;
            }
            case 6: {
                n2 = this.nextX;
                n3 = this.nextY - data.drawExtras[this.spriteSet][(this.command << 1) + 1];
                break;
            }
            case 7: {
                n2 = this.nextX;
                n3 = this.nextY - 24;
                break;
            }
        }
        return new int[] { BoardActor.game.cellFloor(n2), BoardActor.game.cellIndex(n3) };
    }

    boolean tryAttach() {
        // Without an anchor list, nothing attaches and an attached actor is not checked for
        // release either.
        if (BoardActor.game.anchorsA == null) {
            return false;
        }
        if (!this.isAttached()) {
            final Anchor anchorAt = BoardActor.game.findAnchorAt(this.getRect(true));
            if (anchorAt != null) {
                // A landing needs all of the following: falling, no overlap at the current
                // position, and the anchor's top at or below y, so attaching happens only from
                // above.
                final boolean b = this.dy > 0;
                final boolean b2 = !intersects(anchorAt.getBounds(), this.getRect(false));
                final boolean b3 = this.y <= anchorAt.getBounds()[1];

                if (b && b2 && b3) {
                    this.attach(anchorAt);
                    // Passes 0 in modes 0 and 1 and -1 in any other mode.
                    this.setState(this.mapInput((byte) 0));
                    this.nextY = anchorAt.getBounds()[1] + 1;
                    return true;
                }
            }
        } else if (!intersects(this.getRect(false), this.anchor.getBounds()) || this.y > this.anchor.getBounds()[1] + 1) {
            this.detach();
        }
        return false;
    }

    /**
     * attach and detach keep the two-way link in step; detach dereferences anchor, so it is only
     * valid while the actor is attached.
     */
    void attach(final Anchor anchor) {
        this.anchor = anchor;
        anchor.setListener(this);
    }

    void detach() {
        this.anchor.setListener((BoardActor)null);
        this.anchor = null;
    }

    boolean isAttached() {
        return this.anchor != null;
    }

    /**
     * An even b reads bit 0 and an odd b reads bit 1; the result is always 0 or 1.
     */
    byte getFlag(final byte b) {
        if ((b & 0x1) == 0x0) {
            return (byte)(this.flags & 0x1);
        }
        return (byte)(this.flags >>> 1 & 0x1);
    }

    /**
     * b2 is expected to be 0 or 1, because larger values would spill into the other bit; a change
     * on the player also calls mirrorLean.
     */
    void setFlag(final byte b, final byte b2) {
        if ((b & 0x1) == 0x0) {
            this.flags &= 0x2;
            this.flags |= b2;
        }
        else {
            this.flags &= 0x1;
            this.flags |= b2 << 1;
        }
        if (this.equals(BoardActor.game.player)) {
            BoardActor.game.mirrorLean();
        }
    }

    /**
     * A linear scan; an empty array gives false.
     */
    boolean containsValue(final int n, final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (n == array[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the magnitude of n and takes the sign from facing: -5 gives 5 facing right and -5
     * facing left.
     */
    int toSigned(final int n) {
        int abs = Math.abs(n);
        if (this.getFlag((byte)0) == 1) {
            return abs;
        }
        return -abs;
    }
}
