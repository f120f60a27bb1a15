/*
 * Holds one Player in a final public field, set once by the constructor, for use as a list row.
 */
package com.norvirex.streaming.model;

/**
 * A bench entry of a squad list (a player not in the playing XI).
 */
public class PlayerSection {
    public final Player player;

    public PlayerSection(Player player) {
        this.player = player;
    }
}
