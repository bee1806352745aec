/*
 * A Kotlin lambda that ignores any argument and returns Unit, usable as a one-argument or a
 * no-argument callback. The two shared instances behave identically.
 */
package app.player;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NoOpCallbacks extends Lambda implements Function1, Function0 {
	public static final NoOpCallbacks noOpCallback = new NoOpCallbacks();
	public static final NoOpCallbacks noOpAction = new NoOpCallbacks();

	public NoOpCallbacks() {
		super(1);
	}

	@Override
	public Object invoke(Object it) {
		return Unit.INSTANCE;
	}

	@Override
	public Object invoke() {
		return Unit.INSTANCE;
	}
}
