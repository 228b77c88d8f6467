/*
 * An item graphic placed at a world point and drawn relative to the camera. Kind 0 draws an 18x18
 * cell of spriteImage anchored bottom-centre. Kind 1 is drawn lifted by rise, which riseStep grows
 * and then shrinks until done. init takes an idle Popup from game.effects and shows it at once,
 * except for kind 1, which shows one when the rise ends. hide deactivates both the projectile and
 * its effect, and update hides it once its point leaves the view.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Projectile extends Sprite {

    byte itemId;
    Popup effect;
    byte kind;
    /**
     * Units by which a kind-1 graphic is drawn above its base point.
     */
    int rise;
    int timer;
    boolean done;

    Projectile() {
        this.effect = null;
        this.kind = 0;
        this.rise = 30;
        this.done = false;
        this.active = false;
    }

    /**
     * Must be called before use, because the constructor leaves the object inactive; it resets
     * every per-flight field so the object can be reused.
     */
    void init(final int n, final int n2, final byte b, final int n3) {
        this.x = n;
        this.y = n2;
        this.itemId = b;
        this.kind = (byte)n3;
        this.rise = 30;
        this.timer = 0;
        this.done = false;
        this.active = true;
        this.effect = (Popup) game.findIdleActor(game.effects);
        if (this.effect != null && n3 != 1) {
            this.effect.show(this.x + 2, this.y - 2, 23, 9, 2);
        }
    }

    public void riseStep() {
        // The first four calls (timer 0 to 3) add 2, taking rise from 30 to 38; then each call
        // takes away 6 (32, 26, 20, 14, 8, 2, -4), so the seventh fall ends it.
        if (this.timer++ <= 3) {
            this.rise += 2;
        }
        else {
            this.rise -= 6;
            if (this.rise <= 0) {
                --this.x;
                this.effect = (Popup) game.findIdleActor(game.effects);
                if (this.effect != null && this.active) {
                    this.effect.show(this.x + 2, this.y - 2, 23, 9, 2);
                }
                this.timer = 0;
                this.done = true;
            }
        }
    }

    void update() {
        // Hiding does not skip the switch, so riseStep can still run in the same tick.
        if (!this.isInView(this.x, this.y)) {
            this.hide();
        }
        switch (this.kind) {
            case 1: {
                if (!this.done) {
                    this.riseStep();
                    break;
                }
                break;
            }
        }
    }

    void paint(final Graphics graphics) {
        try {
            graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
            switch (this.kind) {
                default: {
                    break;
                }
                case 0: {
                    // itemId indexes a grid nine cells wide: itemId 11 is column 2, row 1, so the
                    // source is (36, 18).
                    graphics.drawRegion(game.spriteImage, this.itemId % 9 * 18, this.itemId / 9 * 18, 18, 18, 0, this.x - game.cX1, this.y - game.cY1, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                case 1: {
                    game.drawFrameRegion(graphics, this.x - game.cX1 - 7, this.y - game.cY1 - 23 - this.rise, 18, 18, this.itemId, game.spriteImage);
                    break;
                }
            }
        }
        catch (Exception ex) {
            System.out.println("11111111111111111111111  = " + ex + " meche = " + this.kind + " id=  " + this.itemId + " w   " + this.width + "h = " + this.height);
        }
    }

    /**
     * A 10x10 box centred on x with its bottom at y.
     */
    int[] getBounds() {
        return new int[] { this.x - 5, this.y - 10, 10, 10 };
    }

    /**
     * The comparisons are strict, so a point exactly on a screen edge counts as out of view.
     */
    boolean isInView(final int n, final int n2) {
        return n > game.cX1 && n < game.cX1 + GameCanvas.SCREEN_W && n2 > game.cY1 && n2 < game.cY1 + GameCanvas.SCREEN_H;
    }

    void hide() {
        this.active = false;
        if (this.effect != null) {
            this.effect.active = false;
        }
    }
}
