package androidx.lifecycle.runtime;

/**
 * Resource id constant; the value is fixed when the class initialises.
 */
public abstract class R$id {
    public static final int view_tree_lifecycle_owner;

    static {
        view_tree_lifecycle_owner = 2131296963;
    }
}
