package app.savedstate;

/**
 * View.setTag(int, Object) accepts only resource ids as keys, so ownerTagId must stay a valid id.
 */
public abstract class ViewTagIds {
    // Resource id used as the view tag key for the owner.
    public static int ownerTagId = 2131231063;
}
