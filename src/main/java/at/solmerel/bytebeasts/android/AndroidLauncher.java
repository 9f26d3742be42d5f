/*
 * Hosts the libGDX BeastsGame in a full-screen frame and routes Android lifecycle and callback
 * events into the one AndroidWorldPlatform created in onCreate. That platform is passed to the
 * game, started on resume, stopped on pause, and handed every activity result and permission
 * result this activity receives. On API 35 and newer the root frame pads itself by system-bar and
 * cutout insets so the game view stays clear of them.
 */
package at.solmerel.bytebeasts.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import app.context.BeastsGame;

public class AndroidLauncher extends AndroidApplication {
    private AndroidWorldPlatform worldPlatform;
    private View gameView;
    private BeastsGame game;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the game because BeastsGame takes the platform in its constructor.
        worldPlatform = new AndroidWorldPlatform(this);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useImmersiveMode = false;
        config.useWakelock = false;

        game = new BeastsGame(worldPlatform);
        gameView = initializeForView(game, config);

        FrameLayout root = new FrameLayout(this);
        // Dark backdrop that shows in any padding the insets listener adds around the game view.
        root.setBackgroundColor(Color.rgb(11, 16, 20));
        root.addView(gameView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener(new LauncherInsetsListener());
            root.requestApplyInsets();
        }
    }

    /**
     * Pads the view by the union of system-bar and display-cutout insets, taking per side the
     * larger of the two, and returns the insets unconsumed so child views still receive them.
     */
    public static WindowInsets handleWindowInsets(View view, WindowInsets insets) {
        Insets safe = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return insets;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (worldPlatform != null) {
            worldPlatform.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        if (worldPlatform != null) {
            worldPlatform.stop();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (worldPlatform != null) {
            // Only the request code is forwarded; the grant results are not passed on.
            worldPlatform.onPermissionsResult(requestCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (worldPlatform != null) {
            worldPlatform.start();
        }
        if (gameView != null) {
            // Gives the game view focus again after each resume so key input reaches it.
            gameView.requestFocus();
        }
    }
}
