package com.selvivia.core

import android.content.Context

/**
 * The project's JNI declaration of the app-signature verifier (CastFeature.verifySignature).
 * No verifier library exists here and none is loaded, so the call throws UnsatisfiedLinkError and
 * the check refuses: 0 would mean a verified signature.
 */
object NativeBindings {
    external fun nativeVerifySignature(context: Context): Int
}
