/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package at.solmerel.bytebeasts.android;

public final class ReservedPlaceholder {
}
