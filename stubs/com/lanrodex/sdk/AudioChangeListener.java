// Stand-in for the voice chat SDK's AudioChangeListener (not available here): receives each audio
// change as an Intent.
package com.lanrodex.sdk;

import android.content.Intent;

public interface AudioChangeListener {
    void a(Intent intent);
}
