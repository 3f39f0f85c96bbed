/*
 * Stand-in for Google sign-in (play-services-auth, not served here): a plain sign-in service
 * stand-in, written from the app's calls. The sign-in intent starts nothing real; whoever answers it
 * returns a result intent carrying the server auth code under EXTRA_SERVER_AUTH_CODE.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The signed-in account from the sign-in result; fails (canceled) when the result has no code. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        if (code == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(new GoogleSignInAccount(code));
    }
}
