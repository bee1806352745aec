/*
 * A distinct base.Wrapper type whose constructor only passes the object up.
 */
package app.types;

public final class ObjectHolder extends base.Wrapper {
	public ObjectHolder (final Object object) {
		super(object);
	}
}
