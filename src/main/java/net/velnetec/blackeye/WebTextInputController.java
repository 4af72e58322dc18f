/*
 * Mirrors typing for a text control drawn in the WebView through a transparent native EditText
 * placed over it. begin checks the ids, configures the editor, sizes it from a JSON rectangle
 * given as fractions of the WebView, and asks the input method for the keyboard several times.
 * Each text change is pushed to the page through a global JavaScript function. The single active
 * Session is the shared state, and every callback checks that it still owns it, so late posts from
 * a closed session do nothing. finish, back, cancel and abandonRenderer all end through detach,
 * which clears active, hides the keyboard and makes the WebView focusable again.
 */
package net.velnetec.blackeye;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONObject;

// Native soft-keyboard bridge for text controls drawn inside the WebView.
// A nearly invisible native EditText is placed over the control and its text
// is mirrored back to the page. Only one native field exists at a time.
final class WebTextInputController {
    private final Activity activity;
    private final FrameLayout root;
    private final WebView web;
    /**
     * The one open session, or null; begin refuses to start another while this is set.
     */
    private Session active;

    WebTextInputController(Activity activity, FrameLayout root, WebView web) {
        this.activity = activity;
        this.root = root;
        this.web = web;
    }

    boolean isActive() {
        return active != null;
    }

    void begin(String key, String elementId, String text, boolean secure,
               int maxLength, boolean rowInput, String rectJson) {
        // Keys may only hold 1 to 64 digits or hyphens; an invalid id or an already open session
        // makes begin return with no page callback.
        if (key == null || !key.matches("[0-9-]{1,64}")) return;
        if (elementId == null || !elementId.matches("[A-Za-z][A-Za-z0-9_:-]{0,79}") || active != null) return;
        Session session = new Session(key, elementId);
        EditText editor = session.editor;
        editor.setSingleLine(true);
        int type = InputType.TYPE_CLASS_TEXT;
        type |= secure ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        editor.setInputType(type);
        // maxLength is clamped to 1..4096, so 0 becomes 1 and 10000 becomes 4096.
        editor.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(Math.max(1, Math.min(4096, maxLength)))
        });
        int action = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        // Both NEXT and DONE end the session the same way in the action listener below; rowInput
        // only changes the key shown.
        action |= rowInput ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        editor.setImeOptions(action);
        if (Build.VERSION.SDK_INT >= 26) {
            editor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        editor.setText(text == null ? "" : text);
        // Puts the caret after any prefilled text.
        editor.setSelection(editor.length());
        editor.setTextColor(Color.TRANSPARENT);
        editor.setBackgroundColor(Color.TRANSPARENT);
        editor.setCursorVisible(false);
        // Keep the native field visible to Android's input stack while invisible
        // to the user.
        editor.setAlpha(0.01f);
        editor.setFocusableInTouchMode(true);
        session.watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // detach clears active and removes this watcher before its setText(""), so that
                // clearing never reaches the page.
                if (active == session) {
                    update(session, value.toString(), false, false);
                }
            }
            public void afterTextChanged(Editable value) {}
        };
        editor.addTextChangedListener(session.watcher);
        editor.setOnEditorActionListener((view, actionId, event) -> {
            if (active != session) return true;
            // A key-up is consumed without acting, so an Enter key commits only once, on its down
            // event.
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                finish(session, true);
                return true;
            }
            return false;
        });
        // The 320x48 px top-left default remains if rectJson fails to parse; any fields set before
        // the failure are kept.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(320, 48);
        try {
            JSONObject rect = new JSONObject(rectJson);
            // Rect values are fractions of the WebView size: w 0.25 on a 1080 px wide WebView
            // gives 270 px, with a floor of 48 wide and 32 high.
            params.width = Math.max(48, (int) (rect.optDouble("w", 0.4) * web.getWidth()));
            params.height = Math.max(32, (int) (rect.optDouble("h", 0.08) * web.getHeight()));
            // A missing x or y gives NaN from optDouble, and casting NaN to int yields 0.
            params.leftMargin = Math.max(0, (int) (rect.optDouble("x") * web.getWidth()));
            params.topMargin = Math.max(0, (int) (rect.optDouble("y") * web.getHeight()));
        } catch (Exception ignored) {}

        // active is set before addView and requestFocus so the editor's focus and input-connection
        // callbacks recognise the session.
        active = session;
        // Keep the WebView from taking focus while the native field is active.
        web.setFocusable(false);
        web.setFocusableInTouchMode(false);
        root.addView(editor, params);
        editor.requestFocus();
        editor.post(() -> show(session));
        // Delays in milliseconds; each retry clears requested so show calls showSoftInput again.
        long[] retries = {120, 320, 700, 1200};
        for (long delay : retries) {
            editor.postDelayed(() -> {
                if (active != session || !editor.hasFocus() || !editor.hasWindowFocus()) {
                    return;
                }
                // Retry showing the keyboard only while the IME window is absent.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowInsets insets = editor.getRootWindowInsets();
                    if (insets != null && insets.isVisible(WindowInsets.Type.ime())) return;
                }
                session.requested = false;
                show(session);
            }, delay);
        }
    }

    private void show(Session session) {
        // requested holds showSoftInput's last result, so repeat calls are skipped until something
        // resets it.
        if (active != session || session.requested ||
            !session.editor.isAttachedToWindow() || !session.editor.hasWindowFocus()) return;
        session.editor.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            session.requested = imm.showSoftInput(session.editor, 0);
        }
    }

    private void update(Session session, String text, boolean dismiss, boolean commit) {
        // Optional chaining makes the call a no-op when the page has not defined the function; key
        // and text become quoted JSON strings, and dismiss and commit become true or false
        // literals.
        String js = "window.__blackEyeNativeTextUpdate?.(" + JSONObject.quote(session.key) +
                "," + JSONObject.quote(text) + "," + dismiss + "," + commit + ")";
        web.evaluateJavascript(js, null);
    }

    private void finish(Session session, boolean commit) {
        if (active != session) return;
        // Read before detach, which empties the editor.
        String text = session.editor.getText().toString();
        detach(session);
        // Possible only because detach has just made the WebView focusable again.
        web.requestFocus();
        update(session, text, true, commit);
    }

    // Returns true when a text session was active and has been closed.
    boolean back() {
        Session session = active;
        if (session == null) return false;
        // The page still receives the final text with dismiss true, but commit false.
        finish(session, false);
        return true;
    }

    void cancel() {
        Session session = active;
        if (session == null) return;
        // Unlike finish, the page gets only the key through a separate cancel function, and
        // WebView focus is not requested.
        detach(session);
        web.evaluateJavascript(
                "window.__blackEyeCancelTextInput?.(" + JSONObject.quote(session.key) + ")", null);
    }

    void abandonRenderer() {
        Session session = active;
        // Closes the native field without calling into the page at all.
        if (session != null) detach(session);
    }

    private void detach(Session session) {
        // Cleared first so the watcher, editor action listener and any posted show or retry
        // runnables of this session stop acting.
        active = null;
        session.editor.removeTextChangedListener(session.watcher);
        session.editor.setOnEditorActionListener(null);
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hide asynchronously; once hidden, re-show the keyboard for any
            // newer session that has started in the meantime.
            imm.hideSoftInputFromWindow(session.editor.getWindowToken(), 0,
                    new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            Session current = active;
                            if (current != null && current != session) {
                                current.requested = false;
                                current.editor.post(() -> show(current));
                            }
                        }
                    });
        }
        // Removed only after the hide request, because getWindowToken above needs the editor still
        // attached.
        root.removeView(session.editor);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        session.editor.setText("");
    }

    /**
     * Pairs a page key with its own EditText and keyboard state; begin builds a new one each time.
     */
    private final class Session {
        final String key;
        final String elementId;
        final EditText editor;
        TextWatcher watcher;
        /**
         * True once the input method accepted a show request for this editor.
         */
        boolean requested;

        Session(String key, String elementId) {
            this.key = key;
            this.elementId = elementId;
            this.editor = new EditText(activity) {
                @Override
                public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                    InputConnection connection = super.onCreateInputConnection(outAttrs);
                    if (connection != null) {
                        // Request the keyboard again once an input connection exists.
                        post(() -> {
                            if (active == Session.this) {
                                requested = false;
                                show(Session.this);
                            }
                        });
                    }
                    return connection;
                }

                @Override
                public void onWindowFocusChanged(boolean hasWindowFocus) {
                    super.onWindowFocusChanged(hasWindowFocus);
                    if (hasWindowFocus) {
                        // requested is not reset here, so this asks for the keyboard only if no
                        // earlier request was accepted.
                        post(() -> show(Session.this));
                    }
                }

                @Override
                public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                    // While the session is active, Back is consumed on both down and up so it
                    // never reaches the activity; the session closes on the up event.
                    if (keyCode == KeyEvent.KEYCODE_BACK && active == Session.this) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            finish(Session.this, false);
                        }
                        return true;
                    }
                    // Other keys, and Back after the session ends, get default handling.
                    return super.onKeyPreIme(keyCode, event);
                }
            };
        }
    }
}
