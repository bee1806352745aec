/*
 * A distinct base.Wrapper type whose constructor only passes the object up.
 */
package app.types;

public final class ObjectWrapper extends base.Wrapper {
	public ObjectWrapper (final Object object) {
		super(object);
	}
}
