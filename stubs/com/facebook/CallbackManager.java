// Stand-in for the Facebook SDK's CallbackManager: the type only, with the one method the game calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
