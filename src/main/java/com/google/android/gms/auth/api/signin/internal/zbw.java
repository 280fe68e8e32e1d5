/*
 * Loader callbacks for SignInHubActivity. onCreateLoader builds a zbc loader from the set of every
 * registered GoogleApiClient. When that loader finishes, onLoadFinished reads two values from the
 * activity through reflection, sets them as the activity result and finishes the activity.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Method;
import java.util.Set;

import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;

public final class zbw implements LoaderManager.LoaderCallbacks {
    public final SignInHubActivity zba;

    /**
     * The second argument is ignored; only the activity is kept.
     */
    public zbw(SignInHubActivity signInHubActivity, zbv ignored) {
        this.zba = signInHubActivity;
    }

    @Override
    public final Loader<Void> onCreateLoader(int i, Bundle bundle) {
        Set<GoogleApiClient> allClients = GoogleApiClient.getAllClients();
        return new zbc(this.zba, allClients);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        // The loader's own result is ignored. The casts throw ClassCastException if the reflected
        // methods return other types. setResult must run before finish, or the caller does not
        // receive the result.
        this.zba.setResult((Integer) accessor("zba", this.zba), (Intent) accessor("zbb", this.zba));
        this.zba.finish();
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    /** SignInHubActivity's static accessors zba (result code) and zbb (result data) are synthetic, so javac can't call them. */
    private static Object accessor(String name, SignInHubActivity activity) {
        try {
            // Looks up a static method declared on the activity class that takes the activity as
            // its only parameter; the null receiver passed to invoke works only because the method
            // is static.
            Method m = SignInHubActivity.class.getDeclaredMethod(name, SignInHubActivity.class);
            m.setAccessible(true);
            return m.invoke(null, activity);
        } catch (ReflectiveOperationException e) {
            // Lookup, access and invocation failures all surface as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
