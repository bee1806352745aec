/*
 * Abstract base for a hub screen whose role is "src" or "dst". It builds a toolbar, three stacked
 * pages (devices, cast or receive, settings) and a bottom tab bar, and links them to a core client
 * and a peer session. onCreate reads the device id and name suffix, builds the UI, then queues a
 * DispatchTask on the single-thread worker. CoreReadyAction later creates the session, and the
 * failure actions set coreFailed instead. Blocking calls run on worker and report back through
 * postToMain, which drops results once destroyed is set; while resumed, statusPoller queues a
 * status task every 5 seconds.
 */
package app.discovery

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.core.CoreClient
import app.dispatch.DispatchTask
import app.settings.BaseActivity
import app.system.SystemBars
import app.transfer.TransferManager
import app.ui.TextIconButton
import app.ui.ToolbarButton
import app.util.AppUtils
import app.util.DialogFactory
import com.selvivia.dst.R
import org.json.JSONException
import org.json.JSONObject
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

abstract class HubActivityBase : BaseActivity() {
    /**
     * Compared against "src" and "dst" throughout: "src" gets the pull-to-refresh device list and
     * device rows, while "dst" gets the storage permission request, the TransferManager pair, a
     * bottom spacer and an nsd refresh on restart.
     */
    abstract fun getRole(): String
    abstract fun getIconRes(): Int
    abstract fun getTitleRes(): Int
    /**
     * When true, selectTab does nothing, no settings sections are added, pages get no background
     * colour, and bindDeviceName shows the bare name.
     */
    open fun isReadOnly() = false
    @JvmField
    var coreClient: CoreClient? = null
    /**
     * Created in onCreate; onDestroy clears its request, detaches the activity and unregisters it
     * from the application's lifecycle callbacks.
     */
    lateinit var pairingPrompt: PairingPrompt
    @JvmField
    var discoverer: TransferManager? = null
    @JvmField
    var advertiser: TransfersView? = null
    lateinit var coreStatus: TextView
    lateinit var localIpView: TextView
    lateinit var connectionStatus: TextView
    var refreshHint: TextView? = null
    lateinit var toolbarTitle: TextView
    /**
     * The column that addInfoRow and addSettingsSection append to. buildUi points it at each new
     * page in turn, and addSettingsSection swaps it to a section body while its block runs.
     */
    lateinit var content: LinearLayout
    /**
     * One entry per page in creation order, so an index here matches the tab index. For "src",
     * entry 0 is the bare column; every other entry is the ScrollView that wraps a column.
     */
    val pages = ArrayList<View>()
    val tabButtons = ArrayList<TextView>()
    lateinit var devices: LinearLayout
    var selectedTab = DEFAULT_TAB
    @JvmField
    var session: PeerConnection? = null
    /**
     * Volatile because postToMain reads it on the worker thread while onDestroy writes it on the
     * main thread.
     */
    @Volatile var destroyed = false

    @JvmField
    val worker = Executors.newSingleThreadScheduledExecutor()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    var scrollView: ScrollView? = null
    var refreshLayout: SwipeRefreshLayout? = null
    lateinit var refresh: Button
    lateinit var disconnectButton: Button
    /**
     * Runs on the main thread, hands WorkerTask(…, 0) to the worker, then reposts itself 5000 ms
     * later; onResume starts the cycle and onPause stops it.
     */
    val statusPoller = object : Runnable {
        override fun run() {
            worker.execute(WorkerTask(this@HubActivityBase, 0))
            mainHandler.postDelayed(this, 5000)
        }
    }
    @JvmField
    var connecting = false
    @JvmField
    var pendingRequest = false
    /**
     * Set by the three failure actions; it blocks connectPeer and row clicks, stops
     * CoreReadyAction, and stops the reconnect after a disconnect.
     */
    @JvmField
    var coreFailed = false
    @JvmField
    var peers: List<LanPeer> = emptyList()
    /**
     * Peer id from the last session.status reply, or null when it reports not attached; the
     * matching row gets a checkmark and cannot be clicked.
     */
    @JvmField
    var attachedPeerId: String? = null
    /**
     * Kept separately from peers so renderDevices still lists the attached device after it drops
     * out of the discovered list.
     */
    @JvmField
    var attachedPeer: LanPeer? = null
    @JvmField
    var lastState: JSONObject? = null
    /**
     * Takes precedence over the attached peer's name in the status line; a non-null value also
     * lifts the pendingRequest block on connecting.
     */
    @JvmField
    var peerNameOverride: String? = null

    /** Shows a short toast with the formatted string. */
    fun showToast(resId: Int, vararg args: String) {
        Toast.makeText(this, getString(resId, *args), Toast.LENGTH_SHORT).show()
    }

    @Throws(URISyntaxException::class, UnknownHostException::class, JSONException::class)
    open fun handleControl(message: JSONObject) = false
    open fun onPairingChanged(paired: Boolean) {}
    open fun onStateChanged(state: JSONObject) {}
    /** The hooks under the names their callers and overrides use. */
    @Throws(URISyntaxException::class, UnknownHostException::class, JSONException::class)
    open fun onMessage(message: JSONObject) = handleControl(message)
    open fun onStateLoaded(state: JSONObject) = onStateChanged(state)
    fun setPairingChanged(paired: Boolean) = onPairingChanged(paired)
    fun getDevicesView() = devices

    /**
     * Order matters: checkNotNull throws IllegalStateException if "id" or "nameSuffix" is missing
     * from the "device" preferences, so both must be stored before this activity starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pairingPrompt = PairingPrompt(application, getRole())
        AppUtils.activityTracker.track(this)
        val prefs = getSharedPreferences("device", MODE_PRIVATE)
        val id = checkNotNull(prefs.getString("id", null))
        // The shown name is the display name plus "_" plus the suffix; a suffix "K7" yields
        // "<display name>_K7".
        val name = "${getString(R.string.app_display_name)}_${checkNotNull(prefs.getString("nameSuffix", null))}"
        buildUi(savedInstanceState, id, name)
        // Only the "dst" role, and only on API 23 to 28, asks for write access to external storage
        // at runtime.
        if (getRole() == "dst" && Build.VERSION.SDK_INT in 23..28 &&
            checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 705)
        }

        // Queued after buildUi, so the views already exist when the worker starts with the device
        // id and composed name.
        worker.execute(DispatchTask(this, id, name, 9))
    }

    /** Adds an action button to parent; buttons placed in row share its width. */
    fun addActionButton(row: LinearLayout, parent: LinearLayout, label: Int, iconRes: Int, fn:()->Unit): TextIconButton {
        // The background gradient is picked by role; the label and icon are resource ids.
        val btn = TextIconButton(this, label, iconRes, if (getRole() == "src") R.drawable.src_gradient_bg else R.drawable.dst_gradient_bg)
        btn.setOnClickListener { fn() }
        // Inside the row, a zero width with weight 1 makes all buttons share the row equally;
        // placed directly in a column, the button spans the full width below the row with an 8dp
        // top margin.
        val lp = if (parent == row) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = toPixels(R.dimen.dp8)
        }
        parent.addView(btn, lp)
        // addView has just stored lp as the button's params, so this edits those same params; both
        // cases get 8dp margins on each side.
        val lplp = btn.layoutParams as LinearLayout.LayoutParams
        lplp.marginEnd = toPixels(R.dimen.dp8)
        lplp.marginStart = toPixels(R.dimen.dp8)
        return btn
    }

    /** Shows the device name and lets the user rename the device on click. */
    fun setupNameEditor(textView: TextView, historyDir: String, initialName: String) {
        val prefs = getSharedPreferences("device", MODE_PRIVATE)
        val prefix = "${getString(R.string.app_display_name)}_"
        // Mutable boxes shared with EditNameClickListener and RenameDeviceAction, so a rename made
        // in one click is seen by later clicks and rebinds.
        val suffix = Ref.ObjectRef<String>()
        suffix.element = checkNotNull(prefs.getString("nameSuffix", null))
        val name = Ref.ObjectRef<String>()
        name.element = initialName
        // historyDir is passed on as the value whose first four characters bindDeviceName shows;
        // buildUi passes the device id here.
        bindDeviceName(textView, this, name, historyDir)
        textView.isFocusable = true
        textView.setOnClickListener(EditNameClickListener(this, prefix, suffix, name, prefs,
                textView, historyDir))
        }

    /**
     * Applies a confirmed rename: it updates both shared boxes, stores the new suffix under
     * "nameSuffix" (the key onCreate reads on the next launch) and redraws the label. The
     * preference write uses apply, so it is asynchronous.
     */
    class RenameDeviceAction(private val suffix: Ref.ObjectRef<String>, private val newSuffix: String,
                             private val name: Ref.ObjectRef<String>, private val newName: String,
                             private val prefs: SharedPreferences, private val textView: TextView,
                             private val delegate: HubActivityBase, private val selectedFile: String
    ) : (()->Unit){
        override fun invoke() {
            suffix.element = newSuffix
            name.element = newName
            prefs.edit().putString("nameSuffix", newSuffix).apply()
            bindDeviceName(textView, delegate, name, selectedFile)
        }
    }

    /** Connects to the peer, disconnecting the attached one first. */
    fun connectPeer(peer: LanPeer) {
        // Without a session there is nothing to connect through, so the click is ignored.
        val ok = session ?: return
        // These guards match the isEnabled rule of each row in renderDevices, so a click that
        // arrives after the list changed is still ignored.
        if (coreFailed || connecting || peer.id == attachedPeerId ||
            (pendingRequest && peerNameOverride == null)) return
        // Set before redrawing so every row is drawn disabled while the connect is pending.
        connecting = true
        renderDevices(this)
        // An attached peer is disconnected first; the connect loop is queued only from the
        // disconnect callback, and only if the core has not failed meanwhile.
        if (attachedPeerId != null) {
            ok.execute(DisconnectAction(ok) {
                if (!coreFailed) {
                    ok.execute(ConnectLoop(ok, peer))
                }
            })
        } else {
            ok.execute(ConnectLoop(ok, peer))
        }
    }

    /** Common: Tab switching and select color reflection. */
    fun selectTab(index: Int) {
        if (isReadOnly()) return
        // Only the upper bound is clamped: with three pages, a saved index of 5 becomes 2.
        val clamped = index.coerceAtMost(pages.lastIndex)
        selectedTab = clamped
        toolbarTitle.setText(when (clamped) {
            0 -> R.string.tab_devices
            // Tab 1 is titled "cast" for "src" and "receive" for "dst"; any index from 2 up is
            // titled "settings".
            1 -> if (getRole() == "src") R.string.tab_cast else R.string.tab_receive
            else -> R.string.tab_settings
        })
        // All pages are stacked in one host, so only the selected page is made visible.
        pages.forEachIndexed { i, view -> view.visibility = if (i == selectedTab) View.VISIBLE else View.INVISIBLE }
        tabButtons.forEachIndexed { i, button ->
            button.isSelected = i == selectedTab
            val color = ContextCompat.getColor(this, if (button.isSelected) R.color.selvivia_accent
            else R.color.selvivia_text_secondary)
            button.setTextColor(color)
            // Index 1 of compoundDrawables is the top drawable, which is the tab icon; it is
            // tinted to match the text colour.
            button.compoundDrawables[1]?.setTint(color)
        }
    }

    /** Whether the toolbar menu button is enabled. */
    open fun isMenuEnabled() = false

    /** Adds a collapsible card; views added while fn runs go into its body. The collapsed state is kept per title. */
    fun addSettingsSection(titleId: Int, fn: () -> Unit) {
        val page = content
        val section = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(toPixels(R.dimen.dp16), toPixels(R.dimen.dp12), toPixels(R.dimen.dp16), toPixels(R.dimen.dp12))
            background = GradientDrawable().apply {
                setColor(ContextCompat.getColor(this@HubActivityBase, R.color.selvivia_white))
                cornerRadius = toPixels(R.dimen.dp12).toFloat()
            }
            elevation = toPixels(R.dimen.dp4).toFloat()
        }
        page.addView(section, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(toPixels(R.dimen.dp6), toPixels(R.dimen.dp6),
                toPixels(R.dimen.dp6), toPixels(R.dimen.dp16))
        })
        // Collapse flags are stored in their own "settings_sections" preferences, keyed by the
        // title's resource entry name; the default is expanded.
        val prefs = getSharedPreferences("settings_sections", MODE_PRIVATE)
        val titleResName = resources.getResourceEntryName(titleId)
        var collapsed = prefs.getBoolean(titleResName, false)
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = toPixels(R.dimen.dp48)
            isFocusable = true
        }
        header.addView(TextView(this).apply {
            setText(titleId)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp18))
            setTextColor(ContextCompat.getColor(context, R.color.selvivia_text_primary))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val chevronView = ImageView(this)
        header.addView(chevronView, LinearLayout.LayoutParams(toPixels(R.dimen.dp24), toPixels(R.dimen.dp24)))
        section.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // body
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        section.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Each click flips the flag, stores it, and then updates the body and chevron.
        header.setOnClickListener { collapsed = !collapsed
            prefs.edit().putBoolean(titleResName, collapsed).apply()
            body.visibility = if (collapsed) View.GONE else View.VISIBLE
            chevronView.setImageResource(if (collapsed) R.drawable.ic_down else R.drawable.ic_up)
        }
        // Applies the stored state once when the section is built.
        body.visibility = if (collapsed) View.GONE else View.VISIBLE
        chevronView.setImageResource(if (collapsed) R.drawable.ic_down else R.drawable.ic_up)

        // Route views added by fn into the section body, then restore the page
        content = body
        // The finally restores the page column even if fn throws; a nested call adds into this
        // body and then restores it the same way.
        try { fn() } finally { content = page }
    }

    /** Adds an info line to the current content. */
    fun addInfoRow(text: String): TextView {
        val view = TextView(this).apply {
            setText(text)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
            setTextColor(ContextCompat.getColor(context, R.color.selvivia_text_primary))
            setPadding(0, toPixels(R.dimen.dp6), 0, toPixels(R.dimen.dp6))
        }
        // Goes into whatever content points to at call time: a page column or a section body.
        content.addView(view, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return view
    }

    /** Subclass hook: fills the Cast/Receive page. */
    abstract fun buildContent()
    /** Subclass hook: adds extra settings sections. */
    open fun addExtraSections() {}

    /** Builds the toolbar, the Devices, Cast/Receive and Settings pages and the bottom tab bar. */
    open fun buildUi(bundle: Bundle?, hashToken: String, initialName: String) {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.setBackgroundResource(R.color.selvivia_background)
        // Status bar matches the page background; the light status and navigation flags below ask
        // for dark system icons, each only from the API level that supports it.
        window.statusBarColor = resources.getColor(R.color.selvivia_background)
        if (Build.VERSION.SDK_INT >= 23) window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (Build.VERSION.SDK_INT >= 26) window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        if (Build.VERSION.SDK_INT >= 29)
            SystemBars.update(window)
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPaddingRelative(toPixels(R.dimen.dp16), 0, toPixels(R.dimen.dp8), 0)
            addView(ImageView(this@HubActivityBase).apply { setImageResource(getIconRes()) },
                LinearLayout.LayoutParams(toPixels(R.dimen.dp28), toPixels(R.dimen.dp28))
                    .apply { marginEnd = toPixels(R.dimen.dp12) })
            toolbarTitle = TextView(this@HubActivityBase).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp20))
                setTextColor(ContextCompat.getColor(context, R.color.selvivia_text_primary)) }
            addView(toolbarTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ToolbarButton(this@HubActivityBase).apply {
                setImageResource(R.drawable.ic_menu)
                // Read once at build time, so a later change to isMenuEnabled does not update the
                // button.
                isEnabled = isMenuEnabled()
                alpha = if (isMenuEnabled()) 1f else 0.4f
                setOnClickListener { onAnchor(it) }
            }, LinearLayout.LayoutParams(toPixels(R.dimen.dp48), toPixels(R.dimen.dp48)))
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, toPixels(R.dimen.dp56)))

        // Every page is added to this one host, stacked on top of each other; selectTab decides
        // which one shows.
        val scrollHost = FrameLayout(this)
        root.addView(scrollHost, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // First page, index 0: the devices page.
        content = createPage(scrollHost)
        val nameView = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp18))
            setTextColor(ContextCompat.getColor(context, R.color.selvivia_text_primary)); setPadding(0, toPixels(R.dimen.dp6), 0, toPixels(R.dimen.dp6)) }
        setupNameEditor(nameView, hashToken, initialName)
        content.addView(nameView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = toPixels(R.dimen.dp8)})
        localIpView = addInfoRow(getString(R.string.local_ip, "—"))
        coreStatus = addInfoRow(getString(R.string.core_starting))
        connectionStatus = addInfoRow(getString(R.string.status_idle))
        // Only "src" gets a hint line; for "dst" refreshHint stays null and the safe calls on it
        // do nothing.
        if (getRole() == "src") refreshHint = addInfoRow(getString(R.string.pull_to_refresh))
        devices = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        if (getRole() == "src") {
            // On the Sender, the device list sits in a ScrollView wrapped by a SwipeRefreshLayout for pull-to-refresh.
            val scroll = ScrollView(this).apply {
                isFillViewport = true; setBackgroundResource(R.color.selvivia_background)
                addView(devices, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            scrollView = scroll
            val swipe = SwipeRefreshLayout(this).apply {
                setColorSchemeColors(ContextCompat.getColor(context, R.color.selvivia_accent))
                // Only start a refresh when the list is scrolled to the top.
                setOnChildScrollUpCallback { _, _ -> scroll.scrollY > 0 }
                // Disabled until CoreReadyAction enables it, so no refresh can start before the
                // core is ready.
                setOnRefreshListener { refreshStatus() }; isEnabled = false
                addView(scroll, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            refreshLayout = swipe
            content.addView(swipe, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // Draws the empty-state text right away, since peers starts empty.
            renderDevices(this)
        } else content.addView(devices, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (getRole() == "dst") content.addView(Space(this), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)) // pushes the action buttons to the bottom
        // The action buttons go at the bottom of the devices page, after the list (and, for "dst",
        // after the spacer).
        val actions = content
        val actionRows = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(actionRows, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // First row: [Check status][Disconnect]
        refresh = addActionButton(actionRows, actionRows, R.string.check_status,
                R.drawable.ic_refresh) { refreshStatus() }.apply { isEnabled = false }
        disconnectButton = addActionButton(actionRows, actionRows, R.string.disconnect,
                R.drawable.ic_disconnect) { session?.let { it.execute(DisconnectAction(it, null)) } }
        disconnectButton.isEnabled = false
        // lower rows: other actions
        addActionButton(actionRows, actions, R.string.manage_pairing,
                R.drawable.ic_devices) { session?.let { it.execute(LoadPeersTask(it, PairingDialogTask(this))) } }
        // Page 1, filled by the subclass through buildContent.
        content = createPage(scrollHost)
        val castTabLabel = if (getRole() == "src") R.string.tab_cast else R.string.tab_receive
        buildContent()
        // Settings page
        content = createPage(scrollHost)
        if (!isReadOnly()) {
            addSettingsSection(R.string.general_settings, GeneralSettingsContent(this))
            addExtraSections()
            addSettingsSection(R.string.about) { AppUtils.showAbout(this, content, getIconRes(), getTitleRes()) }
        }

        val tabs = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(ContextCompat.getColor(context, R.color.selvivia_white)); elevation = toPixels(R.dimen.dp8).toFloat() }
        listOf(
            Pair(R.string.tab_devices, R.drawable.ic_devices),
            Pair(castTabLabel,
                if (getRole() == "src") R.drawable.ic_cast else R.drawable.ic_receive),
            Pair(R.string.tab_settings, R.drawable.ic_settings)
        ).forEachIndexed { i, (labelRes, iconRes) ->
            tabs.addView(TextView(this).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setText(labelRes)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16)); gravity = Gravity.CENTER
                minimumHeight = toPixels(R.dimen.dp64); setPadding(toPixels(R.dimen.dp8), toPixels(R.dimen.dp8), toPixels(R.dimen.dp8), toPixels(R.dimen.dp8))
                DialogFactory.styleTab(this, iconRes, R.dimen.dp24, R.dimen.dp4, 2, null); isFocusable = true
                val typedValue = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                setBackgroundResource(typedValue.resourceId)
                setOnClickListener { selectTab(i) }
                tabButtons.add(this)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
        root.addView(tabs, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        // Without a bundle, DEFAULT_TAB is used; a bundle lacking the key gives 0.
        selectTab(bundle?.getInt("selectedTab", 0) ?: DEFAULT_TAB)

        // Restore each page's saved scroll position once it is laid out.
        pages.forEachIndexed { index, view ->
            val target = if (getRole() == "src" && index == 0) scrollView else view
            // Posted so the position is set after layout, when the content height is known.
            target?.post {
                if (bundle != null) target.scrollY = bundle.getInt("scroll_$index", 0)
            }
        }
    }

    /** Page factory: a column with 24dp side padding, wrapped in a ScrollView except for the Sender's first page. */
    fun createPage(host: FrameLayout): LinearLayout {
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; if (!isReadOnly()) setBackgroundResource(R.color.selvivia_background); setPadding(toPixels(R.dimen.dp24), 0, toPixels(R.dimen.dp24), toPixels(R.dimen.dp16))
            clipToPadding = false; clipChildren = false }
        // The first "src" page is not wrapped, because its device list already scrolls inside its
        // own ScrollView under the SwipeRefreshLayout.
        if (getRole() == "src" && pages.isEmpty()) {
            view.setPadding(toPixels(R.dimen.dp24), 0, toPixels(R.dimen.dp24), toPixels(R.dimen.dp16))
            pages.add(view); host.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); return view
        }
        val scroll = ScrollView(this).apply {
            clipToPadding = false; clipChildren = false; if (!isReadOnly()) setBackgroundResource(R.color.selvivia_background); isFillViewport = true }
        scroll.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // pages records the scroll container, but the inner column is returned, so callers add
        // views to the column.
        pages.add(scroll); host.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); return view
    }
    /** Hook taking an anchor view; does nothing by default. */
    open fun onAnchor(anchor: View) {}

    /** Posts action to the main thread unless the activity is destroyed. */
    fun postToMain(action: () -> Unit) { if (!destroyed) mainHandler.post { if (!destroyed) action() } }

    /** Queries the session status and updates the device list and connection status. */
    fun refreshStatus() {
        // A disabled refresh button means a request is already in flight, so repeated pulls or
        // clicks do not queue duplicates.
        if (session != null && refresh.isEnabled) {
            session?.nsd?.refresh()
            refresh.isEnabled = false
            refreshLayout?.isRefreshing = true
            refreshHint?.setText(R.string.refreshing_devices)
            // Runs on the worker; checkOk turns a reply without "ok" into an exception, so only a
            // good "data" object reaches onStatus.
            val request: (CoreClient) -> JSONObject = {
                val response = it.request("session.status")
                response.checkOk()
                response.getJSONObject("data")
            }
            // Runs on the main thread and restores the button, spinner and hint before redrawing.
            val onStatus: (JSONObject) -> Unit = { status ->
                refresh.isEnabled = true
                refreshLayout?.isRefreshing = false
                refreshHint?.setText(R.string.pull_to_refresh)
                attachedPeerId = if (status.optBoolean("attached")) status.optString("peerId") else null
                attachedPeer = peers.firstOrNull { it.id == attachedPeerId }
                    ?: attachedPeer?.takeIf { it.id == attachedPeerId }
                renderDevices(this)
                connectionStatus.text = if (status.optBoolean("attached")) {
                    val name = peerNameOverride ?: attachedPeer?.name
                        ?: status.optString("peerId").take(4).uppercase(Locale.ROOT)
                    highlightName(getString(R.string.status_connected, name), name, isSelected = true)
                } else {
                    getString(if (pendingRequest) R.string.connecting else R.string.status_idle)
                }
            }
            val onFailure: () -> Unit = {
                refresh.isEnabled = true
                refreshLayout?.isRefreshing = false
                refreshHint?.setText(R.string.pull_to_refresh)
                connectionStatus.setText(R.string.operation_failed)
            }
            // Any failure, including a null coreClient caught by checkNotNull or an error code
            // from checkOk, ends in onFailure.
            worker.execute {
                try {
                    val status = request(checkNotNull(coreClient))
                    postToMain { onStatus(status) }
                } catch (e: Exception) {
                    postToMain(onFailure)
                }
            }
            return
        }
        // When no request is made, the spinner still has to be stopped, or a pull gesture would
        // leave it spinning.
        refreshLayout?.isRefreshing = false
    }

    class CoreReadyAction(private val delegate: HubActivityBase, private val coreVersion: String,
                          private val deviceId: String, private val deviceName: String, private val client:
                          CoreClient
    ) : (()->Unit){
        /** Sets up the peer connection once the core is ready. */
        override fun invoke() {
            // Once a failure has been recorded, a late ready signal does nothing.
            if (delegate.coreFailed) return
            delegate.coreStatus.text = delegate.getString(R.string.core_ready, coreVersion)
            delegate.refresh.isEnabled = true
            delegate.refreshLayout?.isEnabled = true
            // The connection shares the activity's worker, so its tasks are serialised with status
            // queries and lookups.
            val connection = PeerConnection(delegate, delegate.getRole(), deviceId, deviceName, client, delegate.worker, PacketHandler(delegate))
            // The start task is queued before session is assigned; both steps run on the main
            // thread, so no click can come between them.
            connection.execute(PeerConnectionInit(connection))
            delegate.session = connection
            // Only "dst" gets a discoverer and an advertiser, both TransferManager instances.
            if (delegate.getRole() == "dst") {
                delegate.discoverer = TransferManager(delegate, ListenerAdapter(delegate))
                delegate.advertiser = TransfersView(delegate, client, StateListener(delegate))
            }
        }
    }

    class CoreStartFailedAction(private val delegate: HubActivityBase) : (()->Unit){
        override fun invoke() {
            // Disables all connect paths; the core status line shows the failure text.
            delegate.coreFailed = true
            delegate.coreStatus.setText(R.string.core_failed)
        }
    }

    class SignatureRejectedAction(private val delegate: HubActivityBase) : (()->Unit){
        override fun invoke() {
            // Same blocking effect as a start failure, but with the signature rejection text.
            delegate.coreFailed = true
            delegate.coreStatus.setText(R.string.signature_rejected)
        }
    }

    class CoreErrorAction(private val delegate: HubActivityBase) : (()->Unit){
        override fun invoke() {
            delegate.coreFailed = true
            delegate.coreStatus.setText(R.string.core_failed)
        }
    }

    final override fun onResume() {
        // Removing first ensures only one poller cycle exists even if onResume runs twice without
        // an onPause.
        super.onResume(); mainHandler.removeCallbacks(statusPoller)
        mainHandler.post(statusPoller)
    }

    final override fun onPause() { mainHandler.removeCallbacks(statusPoller); super.onPause() }
    /**
     * Only "dst" asks the discovery channel to refresh after the activity restarts.
     */
    final override fun onRestart() { super.onRestart(); if (getRole() == "dst") session?.nsd?.refresh() }

    override fun onDestroy() {
        // Set first so that any worker result still in flight is dropped by postToMain.
        destroyed = true
        advertiser?.let { it.setAction(null); it.worker.shutdown() }
        discoverer?.close()
        val prompt = pairingPrompt
        prompt.clearRequest()
        prompt.activity = null
        prompt.application.unregisterActivityLifecycleCallbacks(prompt)
        // Removing everything with a null token clears both the poller and any pending postToMain
        // actions.
        session?.close(); mainHandler.removeCallbacksAndMessages(null)
        // The final task is queued before shutdown; shutdown still runs queued tasks but rejects
        // any new ones.
        worker.execute(WorkerTask(this, 1))
        worker.shutdown(); super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("selectedTab", selectedTab)
        // Keys "scroll_<index>" match what buildUi reads back; for "src", page 0 saves its inner
        // ScrollView's position.
        pages.forEachIndexed { index, view -> outState.putInt("scroll_$index", (if (getRole() == "src" && index == 0) scrollView else view)?.scrollY ?: 0) }
        super.onSaveInstanceState(outState)
    }

    fun JSONObject.checkOk() {
        // Throws IllegalStateException with the reply's error code, or with "CORE_ERROR" when
        // there is no "error" object.
        if (!optBoolean("ok")) throw IllegalStateException(optJSONObject("error")?.optString("code") ?: "CORE_ERROR") }

    /** Colors the first occurrence of name in text with the dst or src device color. */
    fun highlightName(text: String, name: String, isSelected: Boolean): SpannableString {
        val spannable = SpannableString(text)
        val start = text.indexOf(name)
        // Only the first match is coloured; an empty name or a name not found in text leaves the
        // text plain.
        if (name.length > 0 && start >= 0) {
            // Colour rule: the dst device colour for a selected name on "src" or an unselected
            // name on "dst", otherwise the src colour. The connected peer (selected) on a "src"
            // hub uses the dst colour; the hub's own name (unselected) uses the colour of its own
            // role.
            val dstColor = (getRole() == "dst" && !isSelected) || (getRole() == "src" && isSelected)
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, if (dstColor) R.color.selvivia_dst_device else R.color.selvivia_src_device)), start, start + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return spannable }

    /** Pixel size of a dimension resource. */
    fun toPixels(dimensionId: Int): Int {
        // Resource dimension converted to whole pixels for the current display.
        return resources.getDimensionPixelSize(dimensionId)
    }

    companion object {
        const val DEFAULT_TAB = 0

        @JvmStatic
        fun renderDevices(hub: HubActivityBase) {
        val group = hub.devices
        group.removeAllViews()
        // The list is cleared for every role, but only "src" fills it.
        if (hub.getRole() != "src") return
            // merge so connected device always appears
        val merged = (listOfNotNull(hub.attachedPeer) + hub.peers)
            .distinctBy { it.id }
        // Shows the empty-state text when no peer is attached and none has been discovered.
        if (merged.isEmpty()) {
                group.addView(TextView(hub).apply { setText(R.string.discovery_empty)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.sp16))
                    setTextColor(ContextCompat.getColor(hub, R.color.selvivia_text_primary)); setPadding(0,
                        hub.toPixels(R.dimen.dp6), 0, hub.toPixels(R.dimen.dp6)) })
            }
        merged.forEach { peer ->
            val connected = peer.id == hub.attachedPeerId
            group.addView(LinearLayout(hub).apply { orientation = LinearLayout.HORIZONTAL
                // Center vertically so the checkmark and text are vertically centered
                gravity = Gravity.CENTER_VERTICAL; setPadding(hub.toPixels(R.dimen.dp12), hub.toPixels(R.dimen.dp16), hub.toPixels(R.dimen.dp12), hub.toPixels(R.dimen.dp16))
                minimumHeight = hub.toPixels(R.dimen.dp72)
                val typedValue = TypedValue()
                hub.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                setBackgroundResource(typedValue.resourceId)
                // Same conditions as the early return in connectPeer; a disabled row is also not
                // focusable.
                isEnabled = !hub.coreFailed && !hub.connecting && !connected && (!hub.pendingRequest || hub.peerNameOverride != null); isFocusable = isEnabled
                setOnClickListener { hub.connectPeer(peer) }
                // device icon
                addView(ImageView(hub).apply { setImageResource(R.drawable.ic_receive) },
                    LinearLayout.LayoutParams(hub.toPixels(R.dimen.dp28), hub.toPixels(R.dimen.dp28)).apply {
                        marginEnd = hub.toPixels(R.dimen.dp12)
                    })
                // Short id: first four characters of the peer id, upper-cased.
                val hash = peer.id.take(4).uppercase(Locale.ROOT)
                // Each row shows name, host and short id; the name is coloured as selected.
                val identityText = hub.getString(R.string.discovered_device, peer.name, peer.host, hash)
                val annotated = hub.highlightName(identityText, peer.name, isSelected = true)
                addView(TextView(hub).apply {
                    text = annotated
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.sp16)
                    )
                    setTextColor(ContextCompat.getColor(hub, R.color.selvivia_text_primary))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Only the attached peer gets a trailing checkmark.
                if (connected) addView(ImageView(hub).apply{setImageResource(R.drawable.ic_connected)}, LinearLayout.LayoutParams(
                        hub.toPixels(R.dimen.dp24), hub.toPixels(R.dimen.dp24)).apply {marginStart=hub.toPixels(R.dimen.dp12)})
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
            // A 1dp divider follows every row, including the last.
            group.addView(View(hub).apply { setBackgroundColor(ContextCompat.getColor(hub, R.color.selvivia_divider)) }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, hub.toPixels(R.dimen.dp1)))
        }
        }

    /** Shows the device name; unless read-only, together with the short id and highlighted. */
    fun bindDeviceName(textView: TextView, hub: HubActivityBase, name: Ref.ObjectRef<String>, value: String) {
        // The short id is the first four characters of value, upper-cased, shown next to the name
        // from the shared box.
        textView.text = if (hub.isReadOnly()) name.element else hub.highlightName(hub.getString(
            R.string.device_identity, name.element, value.take(4).uppercase(Locale.ROOT)), name.element, isSelected = false) }

    }
} // HubActivityBase

// The names the hub uses for this package's classes and members.
private typealias WorkerTask = AddressLookupTask
/**
 * Queued by CoreReadyAction on each new PeerConnection.
 */
private typealias PeerConnectionInit = TransportStart
private typealias ListenerAdapter = StateUpdateAction
/**
 * advertiser is declared with this alias, so it is the same type as discoverer.
 */
typealias TransfersView = app.discovery.TransferManager
/**
 * Discovery channel of the session; null makes the refresh calls above do nothing.
 */
private val PeerConnection.nsd: NsdDiscovery? get() = channel
/**
 * Executor of a TransferManager, shut down by onDestroy for the advertiser.
 */
private val app.discovery.TransferManager.worker get() = executor
