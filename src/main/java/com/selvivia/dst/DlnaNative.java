/*
 * Bridges a native library to a Kotlin callback: the static initializer loads rpdlna, start, stop
 * and report are implemented natively, and onCommand hands each command, URI, metadata and two
 * long values to the five-argument callback given at construction.
 */
package com.selvivia.dst;

import kotlin.jvm.functions.Function5;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class DlnaNative {
    public static final Companion Companion = new Companion();
    private final Function5<String, String, String, Long, Long, Unit> callback;

    public DlnaNative(Function5<? super String, ? super String, ? super String, ? super Long, ? super Long, Unit> function5) {
        Intrinsics.checkNotNullParameter(function5, "callback");
        this.callback = (Function5<String, String, String, Long, Long, Unit>) function5;
    }

    public final void onCommand(String str, String str2, String str3, long j, long j2) {
        Intrinsics.checkNotNullParameter(str, "command");
        Intrinsics.checkNotNullParameter(str2, "uri");
        Intrinsics.checkNotNullParameter(str3, "metadata");
        this.callback.invoke(str, str2, str3, Long.valueOf(j), Long.valueOf(j2));
    }

    public final native void report(long j, String str, long j2, long j3, int i);

    public final native int start(String str, String str2);

    public final native void stop();

    static {
        // Runs once when the class is initialized, so the native methods are bound before any
        // instance can call them.
        System.loadLibrary("rpdlna");
    }

    public static final class Companion {
    }
}
