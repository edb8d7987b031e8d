/*
 * Empty final class; its instances carry nothing but their type.
 */
package com.dalbefen.privacyshield;

public final class Marker {}
