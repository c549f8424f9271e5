/*
 * Forwards each of Glide's app module hooks to one AudioGlideModule and supplies the factory that
 * RequestManagerRetriever uses for every new request manager. Each override only delegates, so
 * whatever order Glide calls them in reaches the module unchanged.
 */
package com.bumptech.glide;

import android.content.Context;

import com.android.mp3cutter.imageloader.AudioGlideModule;
import com.android.mp3cutter.imageloader.GlideRequests;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

/**
 * Glide looks this class up by name in place of the one its annotation processor would write. It
 * hands the module calls to AudioGlideModule, so AudioCoverLoader is registered, and its factory
 * builds GlideRequests, so Glide.with gives the RequestManager GlideHelper casts to.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One module instance serves every hook, so any state it keeps between applyOptions and
     * registerComponents is shared.
     */
    private final AudioGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl() {
        appGlideModule = new AudioGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // The module's answer decides whether Glide also reads modules declared in the manifest.
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * No library module is left out.
     */
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each build call makes a GlideRequests for the given lifecycle and tree node, so every
        // request manager Glide creates through this factory has that type.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                                        RequestManagerTreeNode treeNode, Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
