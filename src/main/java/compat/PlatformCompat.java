package compat;

import android.os.Build;

import net.jalvovia.client.HttpSender;

public abstract class PlatformCompat {
    public static final Provider2 instance;

    static {
        // Chosen once at class load: HttpSender on API 24 and above, Tensor below.
        instance = Build.VERSION.SDK_INT >= 24 ? new HttpSender(11) : new Tensor();
    }
}
