/*
 * Callback that takes a JSONObject of playback state. If the landscape activity has a session at
 * that moment, it runs a PlaybackUpdater on it with the session's current id and the state; with
 * no session, the update is dropped.
 */
package com.selvivia.dst;

import app.discovery.PeerConnection;
import app.discovery.PlaybackUpdater;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

/** Forwards a playback state update to the current session, if any. */
public final class StateUpdateAction extends Lambda implements Function1 {
    public final LandscapeMainActivity activity;

    public StateUpdateAction(LandscapeMainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override public final Object invoke(Object value) {
        JSONObject state = (JSONObject) value;
        PeerConnection session = activity.session;
        if (session != null) {
            String current = session.sessionId;
            session.execute(new PlaybackUpdater(session, current, state));
        }
        return Unit.INSTANCE;
    }
}
