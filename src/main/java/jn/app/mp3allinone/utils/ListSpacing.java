package jn.app.mp3allinone.utils;

/**
 * The spacing shared by the lists.
 */
public class ListSpacing {

    /** Height in pixels of the divider drawn under each list row. */
    public static final int spacing = 1;
}
