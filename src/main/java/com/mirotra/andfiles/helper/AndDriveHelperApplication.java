package com.mirotra.andfiles.helper;

import android.app.Application;
import android.content.Context;

import audio.SilentAudioDeviceModule;

import component.AppComponent;

import java.util.Arrays;
import java.util.HashSet;

import app.mirror.LoggingExceptionHandler;

import org.lsposed.hiddenapibypass.h_2;
import org.lsposed.hiddenapibypass.i_2;

import sun.misc.Unsafe;

public final class AndDriveHelperApplication extends Application implements AppComponent
{
    public final SilentAudioDeviceModule helper;
    
    public AndDriveHelperApplication() {
        this.helper = new SilentAudioDeviceModule();
    }
    
    @Override
    public final void attachBaseContext(final Context context) {
        super.attachBaseContext(context);
        // add the "" prefix to the hidden API exemptions and apply them
        final String[] prefixes = { "" };
        final Unsafe unsafe = i_2.a;
        final HashSet exemptions = h_2.a;
        exemptions.addAll(Arrays.asList(prefixes));
        final String[] allPrefixes = new String[exemptions.size()];
        exemptions.toArray(allPrefixes);
        i_2.b(allPrefixes);
    }
    
    public final void onCreate() {
        super.onCreate();
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler("AndDriveHelperCrash", "AndDriveHelperApplication", defaultUncaughtExceptionHandler));
    }
}
