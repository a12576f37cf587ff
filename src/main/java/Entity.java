/*
 * Base sprite: plain position, kind, state, flag and next-link fields, with empty update, paint
 * and dispose hooks and an isActive that answers true.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base sprite with no-op hooks. Positions are 8.8 fixed point.
 */
class Entity {
    int posX = 0;
    int posY = 0;
    int kind = 0;
    byte state;
    int flags;
    Entity next = null;

    void update() {
    }

    void paint(Graphics g) {
    }

    void dispose() {
    }

    /**
     * Always true here. Subclasses decide when a sprite is inactive.
     */
    boolean isActive(boolean is) {
        return true;
    }
}
