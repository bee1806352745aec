/*
 * A landscape hub screen that gives HubActivityBase fixed title, role, icon and display settings,
 * owns one lazily built PlaybackSession, and routes incoming JSON messages. onMessage tries
 * CastFeature.handleOpenUrl, then CastManager.handleCastMessage, then starts local playback for
 * LOAD, OPEN_STREAM and LOAD_REMOTE, and passes every other type to the session's dispatch.
 * buildUi builds a header with a name editor and two navigation buttons, a strip of six tab
 * buttons, and three stacked panes: a device status card, a cast guide and a transfer list.
 * selectTab keeps one pane visible and records the tab in selectedTab2, which FilterWatcher reads
 * and onSaveInstanceState stores under "guideTab".
 */
package com.selvivia.dst;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.util.DialogFactory;

import kotlin.Unit;

import app.airplay.AirPlayPlayback;
import app.airplay.CastGuideView;
import app.airplay.CastManager;
import app.airplay.CastSession;
import app.airplay.DlnaController;
import app.airplay.NavClickListener;
import app.airplay.PlaybackSession;
import app.airplay.ReceiverMedia;
import app.airplay.TabClickListener;
import app.airplay.TransfersView;

import app.discovery.ActionClickListener;
import app.discovery.HubActivityBase;
import app.discovery.LoadPeersTask;
import app.discovery.PairingDialogTask;
import app.discovery.PeerConnection;

import app.transfer.CastFeature;

import app.ui.ExpandingButton;

/**
 * Every configuration getter returns a final field set in the constructor, so each instance
 * reports the same title, role, icon and flags.
 */
public final class LandscapeMainActivity extends HubActivityBase {
    public static final int DEFAULT_INDEX = 0;
    public static final int SCREEN_ID = DEFAULT_INDEX;
    /**
     * Index into the six tab buttons built in buildUi: 0 is the device card, 1 to 4 the guide
     * tabs, 5 the transfer list. selectTab sets it, FilterWatcher reads it, and it is saved under
     * "guideTab".
     */
    public int selectedTab2;
    /**
     * Assigned in buildUi; before that, onStateLoaded throws UninitializedPropertyAccessException
     * naming transfers.
     */
    public TransfersView transfersView;
    /**
     * Holds the PlaybackSession that ModelInitializer creates on the first getModel call.
     */
    public final Lazy lazyModel;
    /**
     * These five fields are returned unchanged by the overrides: keepScreenOn by isFullscreen,
     * showActionBar by isReadOnly, nameResId by getTitleRes, prefix by getRole and logoResId by
     * getIconRes.
     */
    public final boolean keepScreenOn;
    public final int nameResId;
    public final String prefix;
    public final boolean showActionBar;
    public final int logoResId;

    public LandscapeMainActivity() {
        prefix = "dst";
        logoResId = R.drawable.selvivia_dst_logo;
        nameResId = R.string.app_dst_name;
        showActionBar = true;
        keepScreenOn = true;
        // Builds this activity's PlaybackSession, wired to PlaybackStarter and PlaybackReporter.
        // getModel reads it through lazyModel.
        final class ModelInitializer extends Lambda implements Function0 {
            ModelInitializer() {
                super(0);
            }

            @Override
            public final Object invoke() {
                LandscapeMainActivity activity = LandscapeMainActivity.this;
                return new PlaybackSession(new PlaybackSessionLauncher(activity), new StateUpdateAction(activity));
            }
        }
        // kotlin.lazy with no mode is synchronized, so the session is built at most once even if
        // getModel is called from several threads, and nothing is built until first access.
        lazyModel = LazyKt.lazy(new ModelInitializer());
    }

    @Override
    public final int getTitleRes() {
        return this.nameResId;
    }

    @Override
    public final String getRole() {
        return this.prefix;
    }

    @Override
    public final boolean isReadOnly() {
        return this.showActionBar;
    }

    /**
     * After the first call, every call returns the same session instance.
     */
    public final PlaybackSession getModel() {
        return (PlaybackSession) this.lazyModel.getValue();
    }

    @Override
    public final boolean isFullscreen() {
        return this.keepScreenOn;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Set before super.onCreate so the flag is already true while the base class runs its
        // creation steps; onDestroy clears it again.
        CastFeature.verified = true;
        super.onCreate(bundle);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "outState");
        // buildUi reads this key back on recreation and caps it at the last tab index.
        bundle.putInt("guideTab", this.selectedTab2);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStateLoaded(JSONObject jSONObject) {
        Intrinsics.checkNotNullParameter(jSONObject, "state");
        // A null view means buildUi has not run yet; the call then throws instead of returning.
        TransfersView transferListView = this.transfersView;
        if (transferListView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("transfers");
            throw null;
        }
        transferListView.updateTransfer(jSONObject);
    }

    @Override
    public final int getIconRes() {
        return this.logoResId;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // PlaybackActivity is opened only for an intent whose playbackSession extra equals this
        // model's id, which is passed on as the session extra; Intrinsics.areEqual also counts two
        // nulls as equal.
        if (Intrinsics.areEqual(intent.getStringExtra("playbackSession"), getModel().id)) {
            startActivity(new Intent(this, PlaybackActivity.class).putExtra("session", getModel().id));
        }
    }

    @Override
    public final void onDestroy() {
        // Teardown shuts down the cast manager, clears the flag set in onCreate and releases the
        // model, all before the base onDestroy.
        CastManager.shutdown(CastManager.INSTANCE);
        CastFeature.verified = false;
        getModel().release();
        super.onDestroy();
    }

    @Override
    public final void onPairingChanged(boolean z) {
        JSONObject lastState = this.lastState;
        // When paired, the expected id is lastState's sessionId, or null if no state has arrived;
        // when unpaired it is always null. An active cast session whose id differs is stopped, so
        // after unpairing a session with a non-null id is stopped, while having no session leaves
        // both sides null and nothing is stopped.
        String sessionId = z ? lastState != null ? lastState.optString("sessionId") : null : null;
        CastSession session = CastManager.activeSession;
        if (!Intrinsics.areEqual(session != null ? session.sessionId : null, sessionId)) {
            CastManager.stopSession(null);
        }
        if (!z) {
            // Unpairing also asks the model to release with a zero delay.
            getModel().scheduleRelease(0L);
        }
    }

    @Override
    public final boolean onMessage(JSONObject jSONObject) throws URISyntaxException, UnknownHostException, JSONException {
        // Handlers run in order and the first non-null Boolean decides the result; null means that
        // handler did not claim the message.
        Boolean handleOpenUrl = CastFeature.handleOpenUrl(this, jSONObject);
        if (handleOpenUrl != null) {
            return handleOpenUrl.booleanValue();
        }
        Boolean handleCastMessage = CastManager.handleCastMessage(this, jSONObject, this.lastState);
        if (handleCastMessage != null) {
            return handleCastMessage.booleanValue();
        }
        // org.json getString and getJSONObject throw JSONException when type or payload is
        // missing, and that exception leaves onMessage.
        String string = jSONObject.getString("type");
        JSONObject jSONObject2 = jSONObject.getJSONObject("payload");
        if (CollectionsKt.listOf(new String[]{"LOAD", "OPEN_STREAM", "LOAD_REMOTE"}).contains(string)) {
            JSONObject lastState = this.lastState;
            // Without a received hub state the load is refused by returning false; fromLoad needs
            // lastState.
            if (lastState == null) {
                return false;
            }
            // OPEN_STREAM uses fromOpenStream, LOAD_REMOTE uses fromRemoteStorage, and plain LOAD
            // uses fromLoad with the payload plus lastState.
            ReceiverMedia media = Intrinsics.areEqual(string, "OPEN_STREAM") ? ReceiverMedia.Factory.fromOpenStream(jSONObject2) : Intrinsics.areEqual(jSONObject.getString("type"), "LOAD_REMOTE") ? ReceiverMedia.Factory.fromRemoteStorage(jSONObject2) : ReceiverMedia.Factory.fromLoad(jSONObject2, lastState);
            // The other output paths are dealt with first (the cast session and DLNA are stopped,
            // and AirPlayPlayback.restartIfIdle is called), and only then does the model start the
            // new media.
            CastManager.stopSession(null);
            AirPlayPlayback.restartIfIdle();
            DlnaController.stop();
            getModel().start(media);
            return true;
        }
        PlaybackSession model = getModel();
        Intrinsics.checkNotNullExpressionValue(string, "type");
        Intrinsics.checkNotNullExpressionValue(jSONObject2, "payload");
        // Any other type, unknown ones included, goes to the session, and its Boolean result is
        // what onMessage returns.
        return model.dispatch(string, jSONObject2);
    }

    @Override
    public final void buildContent() {
    }

    /**
     * Builds the whole view tree. bundle is null on first launch, str is the device id used for
     * the short id label and the name editor, and str2 is the initial name and the only argument
     * that is null-checked.
     */
    @Override
    public final void buildUi(Bundle bundle, String str, String str2) {
        Intrinsics.checkNotNullParameter(str2, "initialName");
        // Root layer: a full-size, center-cropped background image (-1 is MATCH_PARENT) under the
        // content column.
        FrameLayout frameLayout = new FrameLayout(this);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.default_bg);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout linearLayout = new LinearLayout(this);
        // Orientation 1 is VERTICAL: header row, tab strip, then the pane area.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(getDimensionPixels(R.dimen.dp32), getDimensionPixels(R.dimen.dp20), getDimensionPixels(R.dimen.dp32), getDimensionPixels(R.dimen.dp24));
        LinearLayout linearLayout2 = new LinearLayout(this);
        // Gravity 16 is CENTER_VERTICAL for the header row.
        linearLayout2.setGravity(16);
        // Name editor; its text also feeds the guide through FilterWatcher and selectTab.
        ExpandingButton expandingButton = new ExpandingButton(this, R.color.selvivia_accent, false, 0, null, false, 252);
        expandingButton.setMaxLines(1);
        expandingButton.setEllipsize(TextUtils.TruncateAt.END);
        expandingButton.setTextSize(0, expandingButton.getResources().getDimension(R.dimen.sp14));
        setupNameEditor(expandingButton, str, str2);
        FrameLayout frameLayout2 = new FrameLayout(this);
        frameLayout2.addView(expandingButton, new FrameLayout.LayoutParams(-2, -2));
        // Zero width with weight 1 lets the name area take the leftover width, which pushes the
        // two navigation buttons to the end of the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        layoutParams.setMarginEnd(getDimensionPixels(R.dimen.dp12));
        linearLayout2.addView(frameLayout2, layoutParams);
        ExpandingButton expandingButton2 = new ExpandingButton(this, 0, false, 0, Integer.valueOf(R.drawable.dst_gradient_bg), true, 158);
        expandingButton2.setText(R.string.files);
        DialogFactory.setIcon(expandingButton2, R.drawable.ic_folder, 0, 0, 0, null, 124);
        expandingButton2.setTextSize(0, expandingButton2.getResources().getDimension(R.dimen.sp14));
        expandingButton2.setOnClickListener(new NavClickListener(this, 0));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        layoutParams2.setMarginEnd(getDimensionPixels(R.dimen.dp12));
        linearLayout2.addView(expandingButton2, layoutParams2);
        ExpandingButton expandingButton3 = new ExpandingButton(this, 0, false, 0, Integer.valueOf(R.drawable.dst_gradient_bg), true, 158);
        expandingButton3.setText(R.string.tab_settings);
        DialogFactory.setIcon(expandingButton3, R.drawable.ic_settings, 0, 0, 0, null, 124);
        expandingButton3.setTextSize(0, expandingButton3.getResources().getDimension(R.dimen.sp14));
        expandingButton3.setOnClickListener(new NavClickListener(this, 1));
        linearLayout2.addView(expandingButton3, new LinearLayout.LayoutParams(-2, -2));
        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(-1, -2));
        // Devices tab, marked selected at build time; selectTab later sets the selection of every
        // tab again.
        ExpandingButton expandingButton4 = new ExpandingButton(this, 0, true, R.dimen.dp10, null, false, 242);
        expandingButton4.setText(R.string.tab_devices);
        expandingButton4.setSelected(true);
        Resources resources = expandingButton4.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        expandingButton4.setMinWidth(resources.getDimensionPixelSize(R.dimen.dp92));
        // Both TextView.setMinWidth and View.setMinimumWidth get the same pixel value, so the
        // minimum holds at both levels.
        expandingButton4.setMinimumWidth(expandingButton4.getMinWidth());
        ExpandingButton expandingButton5 = new ExpandingButton(this, 0, true, R.dimen.dp10, null, false, 242);
        expandingButton5.setText(R.string.send_files);
        Resources resources2 = expandingButton5.getResources();
        Intrinsics.checkNotNullExpressionValue(resources2, "resources");
        expandingButton5.setMinWidth(resources2.getDimensionPixelSize(R.dimen.dp92));
        expandingButton5.setMinimumWidth(expandingButton5.getMinWidth());
        // Label ids for the guide tabs, in tab order; tab k from 1 to 4 shows listOf[k - 1].
        // selectTab and FilterWatcher both index into this list.
        List listOf = CollectionsKt.listOf(new Integer[]{R.string.cast_album, R.string.rpp_cast_start, R.string.cast_apps, R.string.cast_cloud_drive});
        // collectionSizeOrDefault returns 4 here, used only as the initial capacity.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(listOf, 10));
        Iterator it = listOf.iterator();
        while (it.hasNext()) {
            int intValue = ((Number) it.next()).intValue();
            ExpandingButton expandingButton6 = new ExpandingButton(this, 0, true, R.dimen.dp10, null, false, 242);
            expandingButton6.setText(intValue);
            Resources resources3 = expandingButton6.getResources();
            Intrinsics.checkNotNullExpressionValue(resources3, "resources");
            expandingButton6.setMinWidth(resources3.getDimensionPixelSize(R.dimen.dp92));
            expandingButton6.setMinimumWidth(expandingButton6.getMinWidth());
            arrayList.add(expandingButton6);
        }
        // Tab order is devices, the four guide tabs, then send files: six buttons with indices 0
        // to 5. Index 5 is the last index, which selectTab ties to the transfer pane.
        ArrayList prepend = new ArrayList(CollectionsKt.plus((Collection) CollectionsKt.plus((Collection) CollectionsKt.listOf(expandingButton4), (Iterable) arrayList), expandingButton5));
        LinearLayout linearLayout3 = new LinearLayout(this);
        int i = 0;
        for (Object next : prepend) {
            int i2 = i + 1;
            // The index check can fail only after int overflow, which six items cannot reach.
            if (i >= 0) {
                ExpandingButton expandingButton7 = (ExpandingButton) next;
                android.widget.LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
                // Spacing goes before every tab except the first, so the strip starts flush.
                if (i > 0) {
                    layoutParams3.setMarginStart(getDimensionPixels(R.dimen.dp12));
                }
                linearLayout3.addView(expandingButton7, layoutParams3);
                i = i2;
            } else {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
        }
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        horizontalScrollView.addView(linearLayout3);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams4.topMargin = getDimensionPixels(R.dimen.dp12);
        layoutParams4.bottomMargin = getDimensionPixels(R.dimen.dp12);
        linearLayout.addView(horizontalScrollView, layoutParams4);
        LinearLayout linearLayout4 = new LinearLayout(this);
        linearLayout4.setOrientation(1);
        linearLayout4.setPadding(getDimensionPixels(R.dimen.dp24), getDimensionPixels(R.dimen.dp20), getDimensionPixels(R.dimen.dp24), getDimensionPixels(R.dimen.dp20));
        // Short id: the first four characters of the device id, upper-cased, as the hub shows it.
        String firstChars = StringsKt.take(str, 4);
        String shortId = firstChars.toUpperCase(Locale.ROOT);
        String string = getString(R.string.device_id_label, new Object[]{shortId});
        Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.devic…entity.shortId(deviceId))");
        addLabel(this, linearLayout4, string);
        // The IP, core and connection labels start with placeholder texts and are stored in
        // localIpView, coreStatus and connectionStatus; the device id label above is not stored.
        String string2 = getString(R.string.local_ip, new Object[]{"—"});
        Intrinsics.checkNotNullExpressionValue(string2, "getString(R.string.local_ip, \"—\")");
        this.localIpView = addLabel(this, linearLayout4, string2);
        String string3 = getString(R.string.core_starting);
        Intrinsics.checkNotNullExpressionValue(string3, "getString(R.string.core_starting)");
        this.coreStatus = addLabel(this, linearLayout4, string3);
        String string4 = getString(R.string.status_idle);
        Intrinsics.checkNotNullExpressionValue(string4, "getString(R.string.status_idle)");
        this.connectionStatus = addLabel(this, linearLayout4, string4);
        LinearLayout linearLayout5 = new LinearLayout(this);
        linearLayout5.setOrientation(1);
        // The devices container is assigned to the devices field before getDevicesView() is added
        // to the card.
        this.devices = linearLayout5;
        linearLayout4.addView(getDevicesView(), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout linearLayout6 = new LinearLayout(this);
        linearLayout6.setGravity(16);
        final class CheckStatusAction extends Lambda<Unit> implements Function0<Unit> {
            CheckStatusAction() {
                super(0);
            }

            @Override
            public final Unit invoke() {
                LandscapeMainActivity.this.refreshStatus();
                return Unit.INSTANCE;
            }
        }
        ExpandingButton checkButton = addButton(this, linearLayout6, R.string.check_status, new CheckStatusAction());
        // Check status starts disabled and is stored in refresh; nothing in buildUi enables it.
        checkButton.setEnabled(false);
        this.refresh = checkButton;
        final class DisconnectAction extends Lambda<Unit> implements Function0<Unit> {
            DisconnectAction() {
                super(0);
            }

            @Override
            public final Unit invoke() {
                // Does nothing without a current PeerConnection; otherwise the disconnect runs
                // through that connection's execute.
                PeerConnection connection = LandscapeMainActivity.this.session;
                if (connection != null) {
                    connection.execute(new app.discovery.DisconnectAction(connection, null));
                }
                return Unit.INSTANCE;
            }
        }
        ExpandingButton disconnect = addButton(this, linearLayout6, R.string.disconnect, new DisconnectAction());
        // Like check status, disconnect starts disabled and is kept in disconnectButton.
        disconnect.setEnabled(false);
        this.disconnectButton = disconnect;
        final class ManagePairingAction extends Lambda<Unit> implements Function0<Unit> {
            ManagePairingAction() {
                super(0);
            }

            @Override
            public final Unit invoke() {
                HubActivityBase hub = LandscapeMainActivity.this;
                PeerConnection connection = hub.session;
                if (connection != null) {
                    // LoadPeersTask runs on the connection and is given a PairingDialogTask as its
                    // one-argument callback.
                    connection.execute(new LoadPeersTask(connection, (Function1) new PairingDialogTask(hub)));
                }
                return Unit.INSTANCE;
            }
        }
        // Unlike the other two buttons, this one is neither stored nor disabled.
        addButton(this, linearLayout6, R.string.manage_pairing, new ManagePairingAction());
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -2);
        layoutParams5.topMargin = getResources().getDimensionPixelSize(R.dimen.dp16);
        linearLayout4.addView(linearLayout6, layoutParams5);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        // Rounded card background; setClipToOutline makes the children clip to the rounded
        // outline.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(this, R.color.selvivia_tv_card));
        gradientDrawable.setCornerRadius(scrollView.getResources().getDimension(R.dimen.dp20));
        scrollView.setBackground(gradientDrawable);
        scrollView.setClipToOutline(true);
        scrollView.addView(linearLayout4, new FrameLayout.LayoutParams(-1, -2));
        TransfersView transferListView = new TransfersView(this);
        transferListView.setPadding(getDimensionPixels(R.dimen.dp24), getDimensionPixels(R.dimen.dp20), getDimensionPixels(R.dimen.dp24), getDimensionPixels(R.dimen.dp20));
        // Assigned here, so the null check that follows passes.
        this.transfersView = transferListView;
        ScrollView scrollView2 = new ScrollView(this);
        // Visibility 8 is GONE; the transfer pane and the guide start hidden, and selectTab
        // decides which pane shows.
        scrollView2.setVisibility(8);
        scrollView2.setFillViewport(true);
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setColor(ContextCompat.getColor(this, R.color.selvivia_tv_card));
        gradientDrawable2.setCornerRadius(scrollView2.getResources().getDimension(R.dimen.dp20));
        scrollView2.setBackground(gradientDrawable2);
        scrollView2.setClipToOutline(true);
        TransfersView transferListView2 = this.transfersView;
        if (transferListView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("transfers");
            throw null;
        }
        scrollView2.addView(transferListView2, new FrameLayout.LayoutParams(-1, -2));
        CastGuideView castGuideView = new CastGuideView(this);
        castGuideView.setVisibility(8);
        int i3 = 0;
        // Each tab gets a TabClickListener that holds its own index plus the shared panes, editor
        // and both lists.
        for (Object next2 : prepend) {
            int i5 = i3 + 1;
            if (i3 >= 0) {
                ((ExpandingButton) next2).setOnClickListener(new TabClickListener(i3, scrollView, scrollView2, expandingButton, castGuideView, this, prepend, listOf));
                i3 = i5;
            } else {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
        }
        // Typing in the name editor re-renders the guide for the current tab through
        // FilterWatcher.
        expandingButton.addTextChangedListener(new FilterWatcher(listOf, this, castGuideView));
        // All three panes fill the same FrameLayout cell, and later children draw on top:
        // transfers above the guide, guide above the card. selectTab keeps one of them visible.
        FrameLayout frameLayout3 = new FrameLayout(this);
        frameLayout3.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        frameLayout3.addView(castGuideView, new FrameLayout.LayoutParams(-1, -1));
        frameLayout3.addView(scrollView2, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 gives the pane area all the height left after the header and the
        // tab strip.
        linearLayout.addView(frameLayout3, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        frameLayout.addView(linearLayout, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frameLayout);
        // The saved tab, or 0 without a bundle, is capped at the last index, 5; e.g. a saved 7
        // becomes 5.
        int selectedTab = RangesKt.coerceAtMost(bundle != null ? bundle.getInt("guideTab", 0) : 0, CollectionsKt.getLastIndex(prepend));
        // selectTab sets visibility and selection; focus then moves to the chosen tab button.
        selectTab(selectedTab, scrollView, scrollView2, expandingButton, castGuideView, this, prepend, listOf);
        ((ExpandingButton) prepend.get(selectedTab)).requestFocus();
    }

    /**
     * Makes a gradient action button labelled with string resource i, wires callback0 through
     * ActionClickListener, adds it to the row with an end margin, and returns it so callers can
     * keep or disable it.
     */
    public static final ExpandingButton addButton(LandscapeMainActivity landscapeMainActivity, LinearLayout linearLayout, int i, Function0<Unit> callback0) {
        ExpandingButton expandingButton = new ExpandingButton(landscapeMainActivity, 0, false, 0, Integer.valueOf(R.drawable.dst_gradient_bg), false, 222);
        expandingButton.setText(i);
        expandingButton.setOnClickListener(new ActionClickListener(1, callback0));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.setMarginEnd(landscapeMainActivity.getDimensionPixels(R.dimen.dp12));
        linearLayout.addView(expandingButton, layoutParams);
        return expandingButton;
    }

    /**
     * Adds a full-width text row in the primary text colour with small vertical padding, and
     * returns the TextView so callers can keep a reference.
     */
    public static final TextView addLabel(LandscapeMainActivity landscapeMainActivity, LinearLayout linearLayout, String str) {
        TextView textView = new TextView(landscapeMainActivity);
        textView.setText(str);
        textView.setTextSize(0, textView.getResources().getDimension(R.dimen.sp16));
        textView.setTextColor(ContextCompat.getColor(landscapeMainActivity, R.color.selvivia_text_primary));
        textView.setPadding(0, landscapeMainActivity.toPixels(R.dimen.dp6), 0, landscapeMainActivity.toPixels(R.dimen.dp6));
        linearLayout.addView(textView, new LinearLayout.LayoutParams(-1, -2));
        return textView;
    }

    /**
     * Applies tab i: i goes into selectedTab2 and only button i is marked selected. The card shows
     * for 0, the transfer pane for the last index of list, and the guide for 1 to list2.size,
     * built from list2[i - 1] and the editor text. With six buttons and four labels, i = 3 shows
     * the guide for list2[2] and i = 5 shows transfers.
     */
    public static final void selectTab(int i, ScrollView scrollView, ScrollView scrollView2, ExpandingButton expandingButton, CastGuideView castGuideView, LandscapeMainActivity landscapeMainActivity, List list, List list2) {
        landscapeMainActivity.selectedTab2 = i;
        int i2 = 0;
        for (Object next : list) {
            int i3 = i2 + 1;
            boolean z = false;
            if (i2 >= 0) {
                ExpandingButton expandingButton2 = (ExpandingButton) next;
                if (i2 == i) {
                    z = true;
                }
                expandingButton2.setSelected(z);
                i2 = i3;
            } else {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
        }
        boolean z2 = false;
        // 0 is VISIBLE and 8 is GONE.
        scrollView.setVisibility(i == 0 ? 0 : 8);
        if (i == CollectionsKt.getLastIndex(list)) {
            z2 = true;
        }
        scrollView2.setVisibility(z2 ? 0 : 8);
        boolean z3 = true;
        if (1 > i || i > list2.size()) {
            z3 = false;
        }
        castGuideView.setVisibility(z3 ? 0 : 8);
        if (z3) {
            castGuideView.showGuide(((Number) list2.get(i - 1)).intValue(), expandingButton.getText().toString());
        }
    }
}
