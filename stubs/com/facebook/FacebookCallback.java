// Stand-in for the Facebook SDK (com.facebook), which is a sign-in service and not rebuilt here.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
