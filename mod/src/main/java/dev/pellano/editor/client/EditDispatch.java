package dev.pellano.editor.client;

/** Chooses what to edit, by priority:
 *  1. a hovered item → that item;
 *  2. shift held → the held item, or your own inventory with an empty main hand;
 *  3. an entity / block entity under the crosshair → its data;
 *  4. otherwise → the held item, else the block under the crosshair, else your own inventory. */
public final class EditDispatch {
    private EditDispatch() {}

    public enum Hit { NONE, ENTITY, BLOCK_ENTITY, BLOCK_STATE }

    public enum Action {
        ITEM,
        SELF, ENTITY, BLOCK
    }

    /**
     * Shift with an empty hand picks SELF even over an entity. A block entity wins over the held
     * item, but a plain block does not.
     */
    public static Action decide(boolean hoveredItem, boolean shift, Hit hit, boolean mainHandEmpty) {
        if (hoveredItem) return Action.ITEM;
        if (shift) return mainHandEmpty ? Action.SELF : Action.ITEM;
        if (hit == Hit.ENTITY) return Action.ENTITY;
        if (hit == Hit.BLOCK_ENTITY) return Action.BLOCK;
        if (!mainHandEmpty) return Action.ITEM;
        if (hit == Hit.BLOCK_STATE) return Action.BLOCK;
        return Action.SELF;
    }
}
