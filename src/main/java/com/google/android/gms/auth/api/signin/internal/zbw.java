package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Set;

import unnamed.Loader;
import unnamed.LoaderManager;

public final class zbw implements LoaderManager.LoaderCallbacks {
    public final SignInHubActivity zba;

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
        this.zba.setResult(SignInHubActivity.zba(this.zba), SignInHubActivity.zbb(this.zba));
        this.zba.finish();
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }
}
