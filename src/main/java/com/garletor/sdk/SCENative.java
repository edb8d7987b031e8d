/*
 * Declares the native scan engine's entry points and loads the sce library when the class is first
 * initialised.
 */
package com.garletor.sdk;

public class SCENative {
    public native String[] sceExec(String file);

    public static native int sceGetDefVersion(String file);
    
    public static native int sceVerifyDef(String file);

    public native int sceInit(String vdbPath, String filesDir);

    public native void sceRelease();
    
    static {        
        System.loadLibrary("sce");
    }

}
