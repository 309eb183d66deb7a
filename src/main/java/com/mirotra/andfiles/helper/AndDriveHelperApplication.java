/*
 * Application object that creates one SilentAudioDeviceModule and hands that same instance out
 * through functionBridge. It applies hidden API exemptions as the base context attaches and
 * installs a crash-logging default exception handler on creation.
 */
package com.mirotra.andfiles.helper;

import android.app.Application;
import android.content.Context;

import audio.SilentAudioDeviceModule;

import component.AppComponent;

import app.mirror.LoggingExceptionHandler;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

public final class AndDriveHelperApplication extends Application implements AppComponent
{
    public final SilentAudioDeviceModule helper;
    
    public AndDriveHelperApplication() {
        this.helper = new SilentAudioDeviceModule();
    }
    
    @Override
    public final void attachBaseContext(final Context context) {
        // The exemptions are applied here because the platform calls attachBaseContext before
        // onCreate.
        super.attachBaseContext(context);
        // add the "" prefix to the hidden API exemptions and apply them
        HiddenApiBypass.addHiddenApiExemptions("");
    }

    @Override
    public final MainFunction functionBridge() {
        return helper;
    }
    
    public final void onCreate() {
        super.onCreate();
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is read first and passed into the LoggingExceptionHandler,
        // so it is not lost when the new one is installed.
        Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler("AndDriveHelperCrash", "AndDriveHelperApplication", defaultUncaughtExceptionHandler));
    }
}
