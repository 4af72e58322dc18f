/*
 * Declares a public final class with no fields or methods.
 */
package net.velnetec.blackeye;

public final class PlaybackTimeline$$ExternalSyntheticBackport0 {}
