/*
 * Button showing one bitmap normally and another while pressed, both over a transparent
 * background.
 */
package net.ixvatro.sqmk.android.lib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

// 通常時と押下時の画像を持つボタン
public class StateImageButton extends ImageButton {

    public StateImageButton(Context iContext) {
        super(iContext);
    }

    public void setStateImage(Bitmap iNormal, Bitmap iPressed) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getResources(), iPressed));
        // Added after the pressed entry because a state list uses the first entry that matches and
        // an empty state set matches every state; in the other order the pressed image would never
        // show.
        drawable.addState(new int[] {}, new BitmapDrawable(getResources(), iNormal));
        setImageDrawable(drawable);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
