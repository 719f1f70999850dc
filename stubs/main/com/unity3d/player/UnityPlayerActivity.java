/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayerActivity (the activity that hosts the
 * Unity game). Here it only shows a FrameLayout holding one plain View, where the game's view would be.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(new View(this));
        setContentView(frame);
    }

}
