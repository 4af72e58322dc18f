/*
 * Builds and drives a scrollable overlay that lists live channels or events parsed from a JSON
 * array, with a header clock, a category button, the list and a footer hint. The list has two
 * modes that share one adapter: channel mode shows the filtered channels, and category mode shows
 * the category names. Confirming a category rebuilds the filtered list and returns to channel
 * mode. Key-driven callers use move, movePage, confirmKey, back and showCategories, which update
 * selectedPosition or categoryPosition, rebind only the affected rows and scroll when needed. The
 * listener hears about selections, favorite requests and, after a 120 ms debounce, the focused
 * channel with the indices on screen; favoriteResult and markPlaying feed results back, and after
 * dispose most entry points return early.
 */
package net.velnetec.blackeye;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveChannelList extends FrameLayout {

    /**
     * Callbacks report the channel's "index" value from the JSON, not its row position. Only
     * onChannelSelected must be implemented, since the other two default to doing nothing;
     * visibleIndicesJson is a JSON array string of at most VISIBLE_ROWS indices.
     */
    interface Listener {
        void onChannelSelected(int index);

        default void onChannelFocused(int index, String id, String visibleIndicesJson) {
        }

        default void onFavoriteRequested(int index, String id) {
        }
    }

    /**
     * How long the confirm key must stay down before it toggles a favorite instead of selecting.
     * It is checked both by a posted callback and by the key-up timestamp.
     */
    private static final long FAVORITE_HOLD_MS = 650;
    /**
     * Rows the list is sized to show at once. It is also the page step for movePage, the cap on
     * reported visible indices and the threshold that lets a page up leave the category header in
     * move.
     */
    private static final int VISIBLE_ROWS = 15;

    /**
     * One entry of the JSON array. The same instance sits in both allChannels and channels, so
     * changes to active, favorite, favoritePending or startLabel show wherever it is listed.
     */
    private static final class Channel {
        final int index;
        final String title;
        final String category;
        final boolean event;
        final long startsAt;
        final String id;
        boolean active;
        boolean favorite;
        /**
         * True while a favorite request is outstanding; it blocks a second request for this
         * channel until favoriteResult clears it.
         */
        boolean favoritePending;
        /**
         * Formatted start time shown before the title for event entries, filled by
         * refreshEventTimes; it stays empty for non-events.
         */
        String startLabel = "";

        Channel(int index, String title, boolean active, String category,
                boolean event, long startsAt, String id, boolean favorite) {
            this.index = index;
            this.title = title;
            this.active = active;
            this.category = category;
            this.event = event;
            this.startsAt = startsAt;
            this.id = id;
            this.favorite = favorite;
        }
    }

    private final ListView list;
    private final ChannelAdapter adapter;
    private final TextView categoryButton;
    private final TextView positionLabel;
    /**
     * Every parsed channel in JSON order. The channels list below is the subset for
     * selectedCategory, and categories holds distinct names with "" first, meaning all.
     */
    private final ArrayList<Channel> allChannels = new ArrayList<>();
    private final ArrayList<Channel> channels = new ArrayList<>();
    private final ArrayList<String> categories = new ArrayList<>();
    private String selectedCategory = "";
    private boolean choosingCategory;
    /**
     * Row in channels that is highlighted; categoryPosition plays the same role in categories
     * while choosingCategory is true.
     */
    private int selectedPosition;
    private int categoryPosition;
    private int rowHeight;
    private int listViewportHeight;
    /**
     * Key code of the confirm key currently held, or -1 when no hold is tracked. confirmHeld turns
     * true once the hold has toggled a favorite, so the release does not also select.
     */
    private int heldConfirmKey = -1;
    private long confirmStartedAt;
    private boolean confirmHeld;
    private boolean categoryHeaderFocused;
    /**
     * Cached JSON of the filtered channel indices, cleared whenever channels is rebuilt or
     * disposed.
     */
    private String channelIndicesJson;
    private boolean disposed;
    private boolean eventList;
    private Listener listener;

    /**
     * Parses the array before building any views, so the title, event labels and widths can depend
     * on the parsed data. The hierarchy is a vertical panel holding the header (title and clock),
     * the category button, the list with weight 1 and the position label.
     */
    LiveChannelList(Context context, JSONArray channelArray, Listener listener) {
        // Wraps the context for the UI language and then reads it back, so every string and child
        // view below uses the localized context.
        super(UiLanguage.localizedContext(context));
        context = getContext();
        this.listener = listener;
        categories.add("");
        HashSet<String> seenCategories = new HashSet<>();
        seenCategories.add("");
        for (int i = 0; i < channelArray.length(); i++) {
            JSONObject item = channelArray.optJSONObject(i);
            if (item == null) continue;
            // A missing index defaults to the array position. Non-object entries and entries with
            // a negative index are skipped entirely.
            int index = item.optInt("index", i);
            if (index >= 0) {
                String title = item.optString("title", "").trim();
                boolean active = item.optBoolean("active");
                // With several active entries the last one wins; for example, active rows 2 and 5
                // give selectedPosition 5.
                if (active) selectedPosition = channels.size();
                String category = item.optString("category", "").trim();
                // Blank categories share one localized bucket, and the HashSet keeps each name
                // once, in first-seen order after the leading "" entry.
                if (category.isEmpty()) category = context.getString(R.string.live_channels_other);
                if (seenCategories.add(category)) categories.add(category);
                boolean event = item.optBoolean("event");
                eventList |= event;
                if (title.isEmpty()) {
                    // The fallback number is the array position plus one, so it can differ from
                    // index when entries were skipped or carry their own indices.
                    title = context.getString(
                            R.string.live_channel_fallback, i + 1);
                }
                Channel channel = new Channel(
                        index, title, active, category, event,
                        item.optLong("startsAt", 0),
                        item.optString("id", ""), item.optBoolean("favorite"));
                channels.add(channel);
                allChannels.add(channel);
            }
        }

        setBackgroundColor(0xb8111215);
        setElevation(0);
        setPadding(dp(10), dp(6), dp(10), dp(6));

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        addView(panel, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label(context.getString(eventList
                ? R.string.live_events_title : R.string.live_channels_title),
                14, 0xff8eeeff);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1));
        // The same pattern for both formats keeps the clock at 24-hour HH:mm whatever the device
        // setting.
        TextClock clock = new TextClock(context);
        clock.setFormat12Hour("HH:mm");
        clock.setFormat24Hour("HH:mm");
        clock.setTextSize(14);
        clock.setTypeface(null, Typeface.BOLD);
        clock.setTextColor(0xff8eeeff);
        clock.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        clock.setPadding(dp(8), 0, 0, 0);
        clock.setFocusable(false);
        clock.setContentDescription(context.getString(
                R.string.live_channels_local_time));
        header.addView(clock, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        panel.addView(header, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(24)));

        categoryButton = label("", 13, 0xff8eeeff);
        categoryButton.setPadding(dp(9), 0, dp(9), 0);
        // Focusable so move can hand focus to it when the highlight climbs above the first
        // channel.
        categoryButton.setFocusable(true);
        categoryButton.setOnClickListener(view -> showCategories());
        panel.addView(categoryButton, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(32)));

        list = new ListView(context);
        list.setDivider(null);
        // The highlight is painted by bindRow row backgrounds, not by the list selector.
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setVerticalScrollBarEnabled(true);
        list.setFastScrollEnabled(false);
        list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        // Rows never take focus; the highlighted row is tracked by selectedPosition and
        // categoryPosition instead.
        list.setItemsCanFocus(false);
        list.setFocusable(true);
        list.setFocusableInTouchMode(true);
        list.setContentDescription(
                context.getString(R.string.live_channels_accessibility));
        adapter = new ChannelAdapter();
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Notifications fire only once scrolling settles. Any movement cancels a pending
                // one, so a fling does not report intermediate rows.
                if (state == SCROLL_STATE_IDLE) scheduleFocusedChannelPreparation();
                else removeCallbacks(prepareFocusedChannel);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisible,
                                 int visibleCount, int totalCount) {
            }
        });
        // Taps set the row for the current mode and reuse confirm, so a tap in category mode
        // applies that category exactly as the confirm key does.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (disposed) return;
            categoryHeaderFocused = false;
            if (choosingCategory) categoryPosition = position;
            else selectedPosition = position;
            confirm();
        });
        // A long press always consumes the event; in category mode it does nothing.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            if (disposed) return true;
            if (!choosingCategory) {
                categoryHeaderFocused = false;
                selectedPosition = position;
                toggleSelectedFavorite();
            }
            return true;
        });
        panel.addView(list, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));

        positionLabel = label("", 10, 0xffc6c6c8);
        positionLabel.setSingleLine(false);
        positionLabel.setMaxLines(4);
        panel.addView(positionLabel, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(58)));
        // Fills event start labels before the first width measurement and row binding, so event
        // rows are not drawn with an empty time.
        refreshEventTimes();
        updatePositionLabel();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus drops any confirm hold, so a key-up delivered elsewhere cannot leave
        // the favorite timer running.
        if (!hasWindowFocus) {
            cancelConfirm();
            removeCallbacks(prepareFocusedChannel);
        } else if (!disposed) {
            scheduleFocusedChannelPreparation();
        }
        // Regaining focus recomputes the event labels against the current clock.
        if (hasWindowFocus && !disposed && adapter != null) refreshEventTimes();
    }

    /**
     * Kept as a field so removeCallbacks can cancel the pending notification by identity.
     */
    private final Runnable prepareFocusedChannel = this::notifyFocusedChannel;
    /**
     * Skipped in category mode, on the header, or when selectedPosition is out of range, for
     * instance after filtering to an empty list. The visible range is clamped to channels and
     * capped at VISIBLE_ROWS entries.
     */
    private void notifyFocusedChannel() {
        if (disposed || listener == null || choosingCategory
                || categoryHeaderFocused || selectedPosition < 0
                || selectedPosition >= channels.size()) {
            return;
        }
        Channel focused = channels.get(selectedPosition);
        JSONArray visible = new JSONArray();
        int first = Math.max(0, list.getFirstVisiblePosition());
        int last = Math.min(channels.size() - 1, list.getLastVisiblePosition());
        for (int i = first; i <= last && visible.length() < VISIBLE_ROWS; i++) {
            visible.put(channels.get(i).index);
        }
        listener.onChannelFocused(focused.index, focused.id, visible.toString());
    }
    private void scheduleFocusedChannelPreparation() {
        // Removing first means only the last change within the 120 ms window reaches the listener.
        removeCallbacks(prepareFocusedChannel);
        if (!disposed && !choosingCategory && !categoryHeaderFocused) {
            // Debounce rapid selection changes before notifying the listener.
            postDelayed(prepareFocusedChannel, 120);
        }
    }

    /**
     * Iterates allChannels rather than channels, so hidden events stay current if another category
     * is chosen later. The adapter is notified only when at least one event exists.
     */
    private void refreshEventTimes() {
        long now = System.currentTimeMillis();
        TimeZone timeZone = TimeZone.getDefault();
        for (Channel channel : allChannels) {
            if (!channel.event) continue;
            channel.startLabel = LiveEventTime.format(channel.startsAt, now, timeZone);
            if (channel.startLabel.isEmpty()) {
                channel.startLabel = getContext().getString(R.string.live_event_no_time);
            }
        }
        if (eventList) adapter.notifyDataSetChanged();
    }

    /**
     * Shared factory for single-line, end-ellipsized, vertically centered text, used for the
     * header, the footer and every list row.
     */
    private TextView label(String value, int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (!disposed) {
            // The subtracted dp(114) equals the fixed heights of header, category button and
            // footer (24 + 32 + 58). Example at density 1 with height 600: 600 - 6 - 6 - 114 =
            // 474, and 474 / 15 gives 31 px rows, never below dp(24).
            listViewportHeight = Math.max(
                    0, height - getPaddingTop() - getPaddingBottom() - dp(114));
            int nextRowHeight = Math.max(dp(24), listViewportHeight / VISIBLE_ROWS);
            // Rebinding and recentering happen only when the row height actually changes, since
            // every row's layout params depend on it.
            if (nextRowHeight != rowHeight) {
                rowHeight = nextRowHeight;
                adapter.notifyDataSetChanged();
                centerOnSelection();
            }
        }
    }

    /**
     * Hands focus to the list, centers the highlighted row and schedules the focus notification.
     */
    void focusCurrentChannel() {
        if (disposed) return;
        list.requestFocus();
        centerOnSelection();
        scheduleFocusedChannelPreparation();
    }

    private void centerOnSelection() {
        int target = choosingCategory ? categoryPosition : selectedPosition;
        // Offsets the row from the top by half the leftover viewport, e.g. (474 - 31) / 2 = 221
        // px, clamped at 0 when a row is taller than the viewport.
        list.setSelectionFromTop(target, Math.max(0, (listViewportHeight - rowHeight) / 2));
    }

    /**
     * delta is a row count: plus or minus 1 for single steps and plus or minus VISIBLE_ROWS for
     * pages. It cancels the confirm hold and pending notification first, because the highlighted
     * channel is about to change.
     */
    void move(int delta) {
        cancelConfirm();
        removeCallbacks(prepareFocusedChannel);
        if (disposed || channels.isEmpty()) return;
        boolean onHeader = categoryHeaderFocused;
        int previous;
        if (!choosingCategory && onHeader) {
            // On the header, single or partial upward steps stay there; only a full page up of
            // -VISIBLE_ROWS or less falls through and moves the selection.
            if (delta < 0 && delta > -VISIBLE_ROWS) return;
            categoryHeaderFocused = false;
            list.requestFocus();
            // Stepping down one row from the header returns the highlight to the current channel
            // without moving it; larger downward deltas continue and move from there.
            if (delta == 1) {
                updatePositionLabel();
                refreshVisibleRow(selectedPosition);
                scheduleFocusedChannelPreparation();
                return;
            }
        } else if (!choosingCategory && selectedPosition == 0 && delta == -1) {
            categoryHeaderFocused = true;
            categoryButton.requestFocus();
            updatePositionLabel();
            refreshVisibleRow(selectedPosition);
            return;
        }
        if (choosingCategory) {
            previous = categoryPosition;
            // Clamped to the list bounds, and if clamping leaves the position unchanged nothing is
            // redrawn or scrolled. Example: 10 channels, position 8, delta 15 gives min(9, 23) =
            // 9.
            categoryPosition = Math.max(0, Math.min(
                    categories.size() - 1, categoryPosition + delta));
            if (categoryPosition == previous) return;
        } else {
            previous = selectedPosition;
            selectedPosition = Math.max(0, Math.min(
                    channels.size() - 1, selectedPosition + delta));
            if (selectedPosition == previous) {
                // A page up from the header at row 0 clears the header flag without moving, so the
                // row and footer still need redrawing.
                if (onHeader != categoryHeaderFocused) {
                    refreshVisibleRow(selectedPosition);
                    updatePositionLabel();
                }
                return;
            }
        }
        scheduleFocusedChannelPreparation();
        refreshVisibleRow(previous);
        refreshVisibleRow(choosingCategory ? categoryPosition : selectedPosition);
        updatePositionLabel();
        int target = choosingCategory ? categoryPosition : selectedPosition;
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();
        // getChildAt returns null when the target is off screen, which falls through to scrolling.
        View targetView = list.getChildAt(target - first);
        if (targetView != null && targetView.getTop() >= 0
                && targetView.getBottom() <= list.getHeight()) {
            return;
        }
        // Scrolls just enough to reveal the target: pinned to the top when it lies above the
        // visible range, or one row above the bottom edge when it lies below.
        if (target <= first) list.setSelectionFromTop(target, 0);
        else if (target >= last) {
            list.setSelectionFromTop(target,
                    Math.max(0, list.getHeight() - rowHeight));
        }
    }

    /**
     * Acts as a toggle: calling it in category mode returns to channels without applying a choice.
     * Switching mode changes the adapter's count and rows, hence the full notify.
     */
    void showCategories() {
        cancelConfirm();
        if (disposed) return;
        if (choosingCategory) {
            back();
            return;
        }
        removeCallbacks(prepareFocusedChannel);
        choosingCategory = true;
        categoryHeaderFocused = false;
        // Starts on the current filter; max turns a not-found -1 into row 0.
        categoryPosition = Math.max(0, categories.indexOf(selectedCategory));
        adapter.notifyDataSetChanged();
        updatePositionLabel();
        list.requestFocus();
        centerOnSelection();
    }

    /**
     * In category mode a page moves a single row; in channel mode it moves VISIBLE_ROWS rows,
     * which also lets a page up leave the category header.
     */
    void movePage(int direction) {
        cancelConfirm();
        if (disposed || channels.isEmpty()) return;
        if (choosingCategory) {
            move(direction > 0 ? 1 : -1);
        } else {
            list.requestFocus();
            move(direction > 0 ? VISIBLE_ROWS : -VISIBLE_ROWS);
        }
    }

    /**
     * Returns true only if it left category mode; otherwise the list is untouched and the caller
     * decides what back means.
     */
    boolean back() {
        cancelConfirm();
        if (!choosingCategory) return false;
        choosingCategory = false;
        categoryHeaderFocused = false;
        adapter.notifyDataSetChanged();
        updatePositionLabel();
        list.requestFocus();
        centerOnSelection();
        scheduleFocusedChannelPreparation();
        return true;
    }

    /**
     * Three outcomes: on the header it opens categories, in category mode it applies the chosen
     * filter, and in channel mode it reports the highlighted channel's index.
     */
    void confirm() {
        if (disposed) return;
        if (categoryHeaderFocused) {
            showCategories();
            return;
        }
        if (choosingCategory) {
            // Remembers the channel highlighted before filtering, so the same channel stays
            // highlighted if the new category contains it.
            int playing = channels.isEmpty() ? -1
                    : channels.get(selectedPosition).index;
            selectedCategory = categories.get(categoryPosition);
            channels.clear();
            channelIndicesJson = null;
            selectedPosition = 0;
            for (Channel channel : allChannels) {
                // The empty category keeps every channel; any other keeps only exact category
                // matches.
                if (!selectedCategory.isEmpty()
                        && !selectedCategory.equals(channel.category)) {
                    continue;
                }
                // The last matching entry that is active or was highlighted wins; selectedPosition
                // stays 0 when neither is in the category.
                if (channel.active || channel.index == playing) {
                    selectedPosition = channels.size();
                }
                channels.add(channel);
            }
            back();
            return;
        }
        if (!disposed && listener != null && selectedPosition >= 0
                && selectedPosition < channels.size()) {
            listener.onChannelSelected(channels.get(selectedPosition).index);
        }
    }

    int channelCount() {
        return channels.size();
    }

    /**
     * Tracks a press-and-hold on the confirm key: a release before FAVORITE_HOLD_MS selects the
     * channel, while a longer hold toggles its favorite instead. Repeated ACTION_DOWN events are
     * ignored, so holding does not restart the timer.
     */
    void confirmKey(KeyEvent event) {
        if (disposed) return;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                cancelConfirm();
                heldConfirmKey = event.getKeyCode();
                confirmStartedAt = event.getEventTime();
                postDelayed(favoriteHold, FAVORITE_HOLD_MS);
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP
                && heldConfirmKey == event.getKeyCode()) {
            // A canceled release neither selects nor toggles.
            if (!event.isCanceled()) {
                // Fall back to the key event timing if the hold callback has not run yet.
                if (!confirmHeld && event.getEventTime() - confirmStartedAt
                        >= FAVORITE_HOLD_MS) {
                    favoriteHold.run();
                }
                if (!confirmHeld) confirm();
            }
            // Reset after every tracked release so the next press starts clean.
            cancelConfirm();
        }
    }

    /**
     * Clears any pending hold callback and hold state; calling it again has no further effect.
     */
    void cancelConfirm() {
        removeCallbacks(favoriteHold);
        heldConfirmKey = -1;
        confirmHeld = false;
    }

    /**
     * Runs on the view's handler after the hold delay, or directly from confirmKey. heldConfirmKey
     * below 0 means the hold was already cancelled.
     */
    private final Runnable favoriteHold = () -> {
        if (disposed || heldConfirmKey < 0) return;
        confirmHeld = true;
        toggleSelectedFavorite();
    };

    /**
     * Sends a request only for channels with a non-empty id and no request in flight; the answer
     * arrives later through favoriteResult.
     */
    private void toggleSelectedFavorite() {
        if (disposed || choosingCategory || categoryHeaderFocused
                || listener == null
                || selectedPosition < 0 || selectedPosition >= channels.size()) return;
        Channel channel = channels.get(selectedPosition);
        if (channel.id.isEmpty() || channel.favoritePending) return;
        channel.favoritePending = true;
        listener.onFavoriteRequested(channel.index, channel.id);
    }

    /**
     * Updates every channel sharing the id. A failed request clears the pending flag but keeps the
     * old favorite state.
     */
    void favoriteResult(String id, boolean success, boolean favorite) {
        if (disposed) return;
        for (Channel channel : allChannels) {
            if (channel.id.equals(id)) {
                channel.favoritePending = false;
                if (success) channel.favorite = favorite;
            }
        }
        refreshVisibleRows();
    }

    /**
     * Returns a panel width in pixels: at least dp(248) where the screen allows, at most dp(360),
     * 38% of a landscape width or 86% of a portrait one, and never more than screenWidth minus
     * dp(24). Example at density 1 on 1920x1080: 1920 * .38 = 729.6 rounds to 730, so the cap is
     * 360.
     */
    int preferredWidth(int screenWidth, int screenHeight) {
        Paint paint = new Paint();
        paint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        int available = Math.max(1, screenWidth - dp(24));
        int maximum = Math.min(available,
                Math.min(dp(360), Math.round(
                        screenWidth * (screenWidth > screenHeight ? .38f : .86f))));
        float widest = 0;
        for (Channel channel : allChannels) {
            // Measures each row as it can be drawn, with the play and heart markers and any event
            // time, at the row's 13 sp bold size, plus a fixed dp(42).
            widest = Math.max(widest,
                    paint.measureText("\u25b6  \u2665 "
                            + (channel.event ? channel.startLabel + " \u00b7 " : "")
                            + channel.title));
            // Stops measuring once any row already needs the maximum width.
            if (dp(42) + widest >= maximum) return maximum;
        }
        int fitted = Math.max(dp(248), (int) Math.ceil(widest) + dp(42));
        return Math.min(maximum, fitted);
    }
    /**
     * Marks every channel whose index equals the given one as playing and all others as not; an
     * unknown index clears the marker everywhere.
     */
    void markPlaying(int index) {
        if (disposed) return;
        for (Channel channel : allChannels) channel.active = channel.index == index;
        refreshVisibleRows();
    }

    /**
     * Built lazily from the current filtered channels and cached until the filter changes; returns
     * "[]" once disposed.
     */
    String channelIndicesJson() {
        if (disposed) return "[]";
        if (channelIndicesJson == null) {
            JSONArray indices = new JSONArray();
            for (Channel channel : channels) indices.put(channel.index);
            channelIndicesJson = indices.toString();
        }
        return channelIndicesJson;
    }

    /**
     * Rebinds a row in place without notifying the adapter, skipping positions that are off screen
     * or beyond the current count.
     */
    private void refreshVisibleRow(int position) {
        int visible = position - list.getFirstVisiblePosition();
        if (visible >= 0 && visible < list.getChildCount()
                && list.getChildAt(visible) instanceof TextView
                && position < adapter.getCount()) {
            adapter.bindRow((TextView) list.getChildAt(visible), position);
        }
    }

    private void refreshVisibleRows() {
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) refreshVisibleRow(first + i);
    }

    /**
     * Cancels pending callbacks, sets disposed, detaches all listeners and the adapter, and
     * empties the data, so later calls return early or see empty lists.
     */
    void dispose() {
        cancelConfirm();
        removeCallbacks(prepareFocusedChannel);
        disposed = true;
        listener = null;
        list.setOnItemClickListener(null);
        list.setOnScrollListener(null);
        list.setOnItemLongClickListener(null);
        list.setAdapter(null);
        categoryButton.setOnClickListener(null);
        channels.clear();
        channelIndicesJson = null;
        allChannels.clear();
        categories.clear();
    }

    /**
     * Serves either channels or categories depending on choosingCategory, so every mode switch
     * must be followed by notifyDataSetChanged.
     */
    private final class ChannelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return choosingCategory ? categories.size() : channels.size();
        }

        @Override
        public Object getItem(int position) {
            return choosingCategory ? categories.get(position) : channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across filtering.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView
                    ? (TextView) convertView : label("", 13, 0xffffffff);
            // Falls back to dp(28) until onSizeChanged has computed rowHeight.
            int height = rowHeight > 0 ? rowHeight : dp(28);
            ViewGroup.LayoutParams params = row.getLayoutParams();
            // Replaces layout params only when the height differs, so recycled rows do not trigger
            // a layout request each time.
            if (params == null || params.height != height) {
                row.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, height));
            }
            row.setPadding(dp(9), 0, dp(9), 0);
            row.setFocusable(false);
            bindRow(row, position);
            return row;
        }

        void bindRow(TextView row, int position) {
            // In category mode channel is null and the row shows the category name, with "" shown
            // as the localized all label.
            Channel channel = choosingCategory ? null : channels.get(position);
            boolean active = channel != null && channel.active;
            String label = channel != null ? channel.title
                    : (categories.get(position).isEmpty()
                        ? getContext().getString(R.string.live_channels_all)
                        : categories.get(position));
            if (channel != null && channel.event) {
                label = channel.startLabel + " \u00b7 " + label;
            }
            // While the header holds focus no row is drawn as selected, so the highlight appears
            // only on the category button.
            boolean selected = !categoryHeaderFocused && position == (
                    choosingCategory ? categoryPosition : selectedPosition);
            String rendered = getContext().getString(R.string.live_channel_row,
                    active ? "\u25b6" : "  ",
                    (channel != null && channel.favorite ? "\u2665\ufe0e " : "")
                            + label);
            // Skips setText when the text is unchanged, so moving the highlight mostly changes
            // only colors and typeface.
            if (!TextUtils.equals(row.getText(), rendered)) {
                row.setText(rendered);
            }
            row.setContentDescription(active
                    ? getContext().getString(R.string.live_channel_playing, label)
                    : label);
            row.setTextColor(selected ? 0xffffffff
                    : (active ? 0xff8eeeff : 0xffeeeeef));
            row.setBackgroundColor(selected ? 0xff700c1f
                    : (active ? 0x660a1730 : Color.TRANSPARENT));
            row.setTypeface(null, selected || active
                    ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Refreshes the category button's text and highlight and the footer. The footer shows a
     * 1-based position and the count, e.g. selectedPosition 4 of 20 channels gives 5 and 20, or 0
     * when the filtered list is empty.
     */
    private void updatePositionLabel() {
        String category = selectedCategory.isEmpty()
                ? getContext().getString(R.string.live_channels_all) : selectedCategory;
        String categoryText = getContext().getString(
                R.string.live_channels_category, category);
        if (!TextUtils.equals(categoryButton.getText(), categoryText)) {
            categoryButton.setText(categoryText);
        }
        categoryButton.setTextColor(categoryHeaderFocused ? 0xffffffff : 0xff8eeeff);
        categoryButton.setBackgroundColor(
                categoryHeaderFocused ? 0xff700c1f : 0x660a1730);
        positionLabel.setText(choosingCategory
                ? getContext().getString(R.string.live_categories_hint)
                : getContext().getString(R.string.live_channels_hint,
                        channels.isEmpty() ? 0 : selectedPosition + 1,
                        channels.size()));
    }

    /**
     * Converts dp to pixels with rounding, e.g. dp(9) at density 1.5 gives 13.5, rounded to 14.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
