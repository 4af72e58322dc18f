/*
 * Shows a minimal screen with a media route button and opens its chooser automatically. The
 * activity finishes with RESULT_OK once a cast session starts or resumes, and with RESULT_CANCELED
 * if starting fails. It leaves at once without a result when native cast is unsupported or Cast
 * setup throws. The session listener is added in onCreate and removed in onDestroy.
 */
package net.velnetec.blackeye;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

public final class CastRouteActivity extends FragmentActivity {
    private SessionManager sessions;
    private final CastSessionEvents listener = new CastSessionEvents() {
        @Override public void onSessionStarted(CastSession session, String id) {
            setResult(Activity.RESULT_OK); finish();
        }
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
            setResult(Activity.RESULT_OK); finish();
        }
        @Override public void onSessionStartFailed(CastSession session, int error) {
            setResult(Activity.RESULT_CANCELED); finish();
        }
    };
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SecureWindow.protect(getWindow());
        if (!NativeCast.supported(this)) { finish(); return; }
        // The route chooser is shown as a DialogFragment, so its window gets the same protection
        // as the activity's; passing true also covers nested fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override public void onFragmentResumed(FragmentManager fm,
                    Fragment fragment) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null)
                    SecureWindow.protect(((DialogFragment) fragment).getDialog().getWindow());
            }
        }, true);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(24, 24, 24, 24);
        layout.setBackgroundColor(0xff02050c);
        TextView title = new TextView(this);
        title.setText("Selecciona una pantalla");
        title.setTextColor(0xffffffff);
        title.setTextSize(22);
        layout.addView(title);
        MediaRouteButton button = new MediaRouteButton(this);
        button.setContentDescription("Transmitir a una pantalla");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(72, 72);
        layout.addView(button, buttonParams);
        Button close = new Button(this);
        close.setText("VOLVER AL REPRODUCTOR");
        close.setOnClickListener(view -> finish());
        layout.addView(close);
        setContentView(layout);
        try {
            // getSharedInstance throws a RuntimeException when Cast cannot be used, and the catch
            // below ends the activity in that case.
            sessions = CastContext.getSharedInstance(this).getSessionManager();
            sessions.addSessionManagerListener(listener, CastSession.class);
            CastButtonFactory.setUpMediaRouteButton(this, button);
            // Runs only on first creation, so a recreated activity does not reopen the chooser;
            // post waits until the button is attached before clicking.
            if (state == null) button.post(button::performClick);
        } catch (RuntimeException error) { finish(); }
    }
    @Override protected void onDestroy() {
        // sessions stays null when onCreate finished early, so there is no listener to remove.
        if (sessions != null) sessions.removeSessionManagerListener(listener, CastSession.class);
        super.onDestroy();
    }
}
