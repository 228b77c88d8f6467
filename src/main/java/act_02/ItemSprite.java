package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * Static pickup whose start data comes from row n of objectAttrs and is always drawn with sprite
 * set 15.
 */
public class ItemSprite extends Sprite {

    byte typeIndex;
    byte level;
    short itemType;

    ItemSprite(final int n) {
        this.typeIndex = (byte)n;
        this.itemType = data.objectAttrs[n][0];
        this.x = data.objectAttrs[n][2];
        this.y = data.objectAttrs[n][3];
        this.command = (byte)data.objectAttrs[n][4];
        this.level = (byte)data.objectAttrs[n][5];
        this.spriteSet = 15;
        this.active = true;
    }

    void update() {
    }

    void paint(final Graphics graphics) {
        // Frame advances on every paint since update does nothing.
        this.advanceFrame2();
        super.paint(graphics);
    }
}
