// Stand-in for the Facebook SDK (com.facebook), which is a sign-in service and not rebuilt here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** The stand-in's login answers at once, so no activity result is ever waiting for it. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
