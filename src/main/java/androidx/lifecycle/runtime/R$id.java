/*
 * Holds a single generated integer resource id, view_tree_lifecycle_owner.
 */
package androidx.lifecycle.runtime;

/**
 * Resource id constant.
 */
public abstract class R$id {
    public static final int view_tree_lifecycle_owner = 2131296963;
}
