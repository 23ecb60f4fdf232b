package com.nornevan.clockwidgetsweather.Clocks;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the Blue Circle clock full screen. The BlueCircle view draws itself and reads its settings
 * from the "CWW" preferences; the manifest gives this screen its black full-screen theme.
 */
public class FullscreenBlueCircle extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new BlueCircle(this, null));
    }
}
