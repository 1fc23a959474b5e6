/*
 * Declares an empty final marker class, holding no fields or methods.
 */
package net.dalrivik.portal.activity;

public final class ActivityMarkerC {}
