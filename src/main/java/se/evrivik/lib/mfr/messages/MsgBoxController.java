package se.evrivik.lib.mfr.messages;

import android.animation.AnimatorSet;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import se.evrivik.lib.common.net.DataProvider;
import se.evrivik.lib.common.net.LoadListener;
import se.evrivik.lib.common.net.LoaderListener;
import se.evrivik.lib.messenger.AnimationUtils;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.mfr.plugin.MsgPlugin;
import se.evrivik.lib.mfr.plugin.Plugin;

/**
 * Shows urgent, not yet alerted, unread messages one at a time in a box view, taking the head of a
 * sorted queue as the current message.
 */
public class MsgBoxController {

    private final DataProvider<Message> messageCache;

    Message currentMsg;
    final ArrayList<Message> messages = new ArrayList<>();
    private final LoaderListener<Message> cacheListener;

    /**
     * The comparator currentl used for sorting the message queue.
     */
    private final Comparator<Message> comparator = new MessageComparator(this);

    /**
     * The helper utility used for filtering messages
     */
    private final MessageFilter helper;
    /**
     * The view containing the visual message box.
     */
    View boxView;
    /**
     * The view containing the click listener dismissing the alert.
     */
    private View dismissView;

    final MfrApplication host;
    final Plugin plugin;
    AnimatorSet showAnimator;
    AnimatorSet hideAnimator;
    /**
     * The initial translation X of the box view.
     */
    float savedTranslationX;

    /**
     * The initial alpha of the box view.
     */
    float savedAlpha;
    /**
     * The duration in ms of an animation
     */
    private int animDuration = 250;

    /**
     * The context argument is not used here; the loader comes from MsgPlugin.
     */
    MsgBoxController(Context context, MfrApplication host, Plugin plugin) {
        this.host = host;
        this.plugin = plugin;
        messageCache = MsgPlugin.createMessageLoader();
        helper = new MessageFilter();
        cacheListener = new SortedLoadListener(this);
    }

    /**
     * Start fetching messages from cache or server
     */
    private void fetchMessages() {
        final Uri uri = MsgPlugin.getLoadUrl();

        // A load already running for the same URI is left running, and only a load for a different
        // URI is cancelled first.
        if (messageCache.isLoading() && !uri.equals(messageCache.getUri())) {
            messageCache.cancel();
        }
        messageCache.load(uri, LoadListener.CacheOrServer);
        messageCache.addListener(cacheListener);
    }

    /**
     * Returns the box view to its initial translation X and alpha.
     */
    final void restoreViewState() {
        boxView.setTranslationX(savedTranslationX);
        boxView.setAlpha(savedAlpha);
    }

    /**
     * Only called when animations are enabled, so showAnimator and hideAnimator stay null
     * otherwise and updateView then toggles visibility directly.
     */
    private void createAnimators() {
        showAnimator = AnimationUtils.createFadeAnimator(boxView,
                animDuration, true);

        hideAnimator = AnimationUtils.createFadeAnimator(boxView,
                animDuration, false);

        showAnimator.addListener(new ShowAnimListener(this));
        hideAnimator.addListener(new HideAnimListener(this));
    }

    /**
     * Attaches the touch and click listeners for dismissing the alert box.
     */
    private void setupListeners() {
        // The same flag is shared by GestureHandler and SwipeTouchListener, so both see whether a
        // gesture has already been handled.
        final AtomicBoolean handled = new AtomicBoolean();
        final ViewConfiguration viewCfg
                = ViewConfiguration.get(boxView.getContext());

        final androidx.core.view.GestureDetectorCompat gestureDetector
                = new androidx.core.view.GestureDetectorCompat(boxView.getContext(),
                new GestureHandler(this, viewCfg, handled));

        // Long press detection is turned off so a held touch is left to the swipe handling.
        gestureDetector.setIsLongpressEnabled(false);
        boxView.setOnTouchListener(new SwipeTouchListener(this, gestureDetector, handled));
        dismissView.setOnClickListener(new MsgBoxDismissListener(this));
    }

    /**
     * Preload messages from cache
     */
    private void loadFromCache() {
        final List<Message> list = messageCache.getData();

        // An empty cache leaves the current queue as it is instead of clearing it.
        if (!list.isEmpty()) {
            updateQueue(list);
        }
    }

    /**
     * Attach a new message box view to this controller.
     * Setting the view to null detaches the current message box
     * view.
     *
     * @param view The new message box view or null.
     */
    public void attach(View view) {

        // A null view detaches the box, and updateView then only updates currentMsg.
        boxView = view;

        if (boxView != null) {

            // Saved at attach time, so restoreViewState returns the box to this view's own
            // starting translation and alpha.
            savedTranslationX = boxView.getTranslationX();
            savedAlpha = boxView.getAlpha();
            dismissView = boxView.findViewById(MfrViewIds.msg_box_dismiss);

            // Create the animations if enabled for the context.
            if (AnimationUtils.isAnimationEnabled(boxView.getContext())) {
                createAnimators();
            }
            // Attach click listeners to the box
            setupListeners();
            // Update the message box view
            updateView(false);
        }
    }

    /**
     * Apply a filter to the fetched set of messages to be displayed in the
     * message box and update the display.
     *
     * @param msgs A list of all fetched messages.
     */
    void updateQueue(List<Message> msgs) {

        filterQueue(helper.filterMessages(msgs));
        updateView(false);
    }

    /**
     * Update the visual appearance of the view.
     *
     * @param ignoreAnim If the update should be done immediately,
     *                   ignoring any set animations.
     */
    void updateView(boolean ignoreAnim) {

        // Records whether a message was showing before this update, which decides the show delay
        // below.
        final boolean prevVisible = (currentMsg != null);

        // currentMsg is set before the null view check so the queue head stays current even with
        // no view attached.
        if (messages.isEmpty()) {
            currentMsg = null;
        } else {
            currentMsg = messages.get(0);
        }

        if(boxView == null) {
            return;
        }

        if (currentMsg == null) {
            if (ignoreAnim) {
                boxView.setVisibility(View.GONE);
            } else if (hideAnimator != null) {
                // If the show fade is still running, the hide waits one animation length (250 ms)
                // so the two fades do not overlap.
                long delay = showAnimator != null
                        && showAnimator.isRunning()
                        ? animDuration : 0;

                boxView.postDelayed(new HideAnimationRunnable(this), delay);

            } else {
                boxView.setVisibility(View.GONE);
            }

        } else {

            if (showAnimator != null) {

                // Replacing a visible message waits 500 ms, plus 250 ms more if a hide fade is
                // running, so 750 ms when both apply.
                long delay = (prevVisible) ? 500 : 0;

                if (hideAnimator != null && hideAnimator.isRunning()) {
                    delay += animDuration;
                }

                boxView.postDelayed(new ShowAnimationRunnable(this), delay);

            } else {
                boxView.setVisibility(View.VISIBLE);
            }

            // The content is bound at once, even when the fade in is posted to run later.
            currentMsg.bindView(boxView, host, true, false, false);
        }
    }

    /**
     * Start fetching messages and displaying them in the alert box.
     */
    public void start() {

        loadFromCache();
        fetchMessages();
    }

    /**
     * Dismiss the current alert.
     */
    void dismissCurrent(boolean ignoreAnim) {

        // Does nothing when no message is showing.
        if (currentMsg == null) {
            return;
        }

        // Callers must call updateView afterwards to move on to the next message, as
        // MsgBoxDismissListener does.
        if (!ignoreAnim && hideAnimator != null) {
            hideAnimator.start();
        }

        // Marking it alerted keeps filterQueue from adding it back on the next load.
        currentMsg.markAlerted(host);
        messages.remove(currentMsg);
    }

    /**
     * Filter a list of messages into a set of messages to be
     * displayed as alert in the alert box and store these
     * in the list of messages maintained by this class.
     * <p/>
     *
     * @param msgs The list of all messages fetched from
     *             server using the plugin.
     */
    private void filterQueue(List<Message> msgs) {

        // The queue is rebuilt from scratch on every call, and an empty input leaves it empty.
        messages.clear();

        for (Message msg : msgs) {

            // Only handle messages marked as 'urgent'
            if (!msg.isUrgent()) {
                continue;
            }

            // URGENT messages are only displayed once.
            // Ignore already alerted messages.
            if (msg.isAlerted(host)) {
                continue;
            }

            // Messages which have already been read are not
            // to be displayed either. Viewing a message
            // marks that message as read.
            if (msg.isRead(host)) {
                continue;
            }

            boolean added = false;

            // Messages with the same ID are merged into the first entry kept, so the queue holds
            // each ID once, with the later copy's data.
            for (Message m : messages) {

                if (m.getId().equals(msg.getId())) {
                    m.copyFrom(msg);
                    added = true;
                    break;
                }
            }

            if (!added) {
                messages.add(msg);
            }
        }

        // The head of the sorted queue becomes the next message shown by updateView.
        Collections.sort(messages, comparator);
    }
}
